/*
 * Caches a task row's image, check mark and name label, and switches the label to a font bundled
 * in the app assets.
 */
package kz.meltarex.uspevayka.viewholder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class ChildTasksViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivTaskImage;
    public ImageView ivCheckMark;
    public TextView tvTaskName;

    public ChildTasksViewHolder(View itemView) {
        super(itemView);
        ivTaskImage = (ImageView) itemView.findViewById(R.id.ivTaskImage);
        ivCheckMark = (ImageView) itemView.findViewById(R.id.ivCheckMark);
        tvTaskName = (TextView) itemView.findViewById(R.id.tvTaskName);
        // createFromAsset runs for every holder created, so the font file is loaded again for each
        // new row view; it throws if the asset path is absent.
        tvTaskName.setTypeface(Typeface.createFromAsset(tvTaskName.getContext().getAssets(),"fonts/mavick.ttf"));
    }
}
