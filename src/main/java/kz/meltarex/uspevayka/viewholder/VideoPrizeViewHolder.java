package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

/**
 * Caches a video prize row's preview image, title, duration label and selection check box, so the
 * adapter can show each video and its chosen state without repeated view lookups.
 */
public class VideoPrizeViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivVideoPreview;
    public TextView tvVideoTitle, tvVideoDuration;
    public CheckBox cbIsVideoSelected;

    public VideoPrizeViewHolder(View itemView) {
        super(itemView);
        ivVideoPreview = (ImageView) itemView.findViewById(R.id.ivVideoPreview);
        tvVideoTitle = (TextView) itemView.findViewById(R.id.tvVideoTitle);
        tvVideoDuration = (TextView) itemView.findViewById(R.id.tvVideoDuration);
        cbIsVideoSelected = (CheckBox) itemView.findViewById(R.id.cbIsSelected);
    }
}
