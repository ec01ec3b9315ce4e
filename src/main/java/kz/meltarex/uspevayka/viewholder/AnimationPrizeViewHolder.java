/*
 * Caches one prize row's GIF view and its selection marker image, found once when the holder is
 * built, so an adapter can bind them without repeated lookups.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import kz.meltarex.uspevayka.R;

import pl.droidsonroids.gif.GifImageView;

public class AnimationPrizeViewHolder extends RecyclerView.ViewHolder {
    public GifImageView givAnimationPrizeView;
    public ImageView ivIsSelected;

    public AnimationPrizeViewHolder(View itemView) {
        super(itemView);
        givAnimationPrizeView = (GifImageView) itemView.findViewById(R.id.givAnimationPrize);
        ivIsSelected = (ImageView) itemView.findViewById(R.id.ivIsSelected);
    }
}
