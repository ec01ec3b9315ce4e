/*
 * Caches a sample group task row's image, check mark and title so an adapter can show and mark
 * each entry without looking the views up again.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class GroupTaskSampleViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivGroupTaskImage;
    public ImageView ivCheckMark;
    public TextView tvTitle;

    public GroupTaskSampleViewHolder(View view) {
        super(view);
        ivGroupTaskImage = (ImageView) view.findViewById(R.id.ivGroupTaskImage);
        ivCheckMark = (ImageView) view.findViewById(R.id.ivCheckMark);
        tvTitle = (TextView) view.findViewById(R.id.tvGroupTaskName);
    }
}
