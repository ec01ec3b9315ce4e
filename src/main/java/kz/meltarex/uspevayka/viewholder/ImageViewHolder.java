/*
 * Caches an image prize row's picture and its selection marker so the adapter can swap the image
 * and show or hide the marker on each bind.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import kz.meltarex.uspevayka.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivImagePrizeView;
    public ImageView ivIsSelected;

    public ImageViewHolder(View itemView) {
        super(itemView);
        ivImagePrizeView = (ImageView) itemView.findViewById(R.id.ivImagePrize);
        ivIsSelected = (ImageView) itemView.findViewById(R.id.ivIsSelected);
    }
}
