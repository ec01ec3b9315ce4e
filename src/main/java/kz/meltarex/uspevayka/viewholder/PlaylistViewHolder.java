/*
 * Caches a playlist row's preview image, title label and selection check box, found once when the
 * holder is created and reused each time the row is rebound.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class PlaylistViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivPlaylistPreview;
    public TextView tvPlaylistTitle;
    public CheckBox cbIsPlaylistSelected;

    public PlaylistViewHolder(View itemView) {
        super(itemView);
        ivPlaylistPreview = (ImageView) itemView.findViewById(R.id.ivPlaylistPreview);
        tvPlaylistTitle = (TextView) itemView.findViewById(R.id.tvPlaylistTitle);
        cbIsPlaylistSelected = (CheckBox) itemView.findViewById(R.id.cbIsSelected);
    }
}
