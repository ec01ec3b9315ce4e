/*
 * Shows a fixed set of thirteen drawable animations as rows, with at most one row marked as
 * selected. Binding reads the selection index, so every selection change goes through
 * setSelectedPosition, which rebinds the old and new rows. Only the selected row shows its mark
 * and plays its GIF.
 */
package kz.meltarex.uspevayka.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.viewholder.AnimationPrizeViewHolder;

import pl.droidsonroids.gif.GifDrawable;

public class AnimationAdapter extends RecyclerView.Adapter<AnimationPrizeViewHolder> {


    /**
     * Each adapter position is an index into this array, and getItem returns these resource ids,
     * so reordering the array changes what each position selects.
     */
    private int[] mThumbIds = {
            R.drawable.prize_anim_0,
            R.drawable.prize_anim_1,
            R.drawable.prize_anim_2,
            R.drawable.prize_anim_3,
            R.drawable.prize_anim_4,
            R.drawable.prize_anim_5,
            R.drawable.prize_anim_6,
            R.drawable.prize_anim_7,
            R.drawable.prize_anim_8,
            R.drawable.prize_anim_9,
            R.drawable.prize_anim_10,
            R.drawable.prize_anim_11,
            R.drawable.prize_anim_12
    };

    private LayoutInflater mInflater;
    /**
     * -1 means nothing is selected. setSelectedPosition only ever replaces it with a valid index.
     */
    private int mSelectedPosition = -1;

    public AnimationAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public AnimationPrizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_animation, parent, false);
        return new AnimationPrizeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AnimationPrizeViewHolder holder, int position) {
        holder.givAnimationPrizeView.setImageResource(mThumbIds[position]);
        holder.ivIsSelected.setVisibility(position == mSelectedPosition ?
                View.VISIBLE : View.GONE);
        // Every bound GIF is stopped first, because a recycled view can still be running from its
        // previous row. Only the selected row is started again.
        if (holder.givAnimationPrizeView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) holder.givAnimationPrizeView.getDrawable()).stop();
            if (position == mSelectedPosition)
                ((GifDrawable) holder.givAnimationPrizeView.getDrawable()).start();
        }
    }

    @Override
    public int getItemCount() {
        return mThumbIds.length;
    }

    /**
     * Out-of-range positions are ignored. Selecting 3 after 1 notifies rows 1 and 3, so row 1
     * hides its mark and stops, and row 3 shows its mark and plays.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < mThumbIds.length) {
            int previousSelectedPosition = mSelectedPosition;
            mSelectedPosition = position;
            if (previousSelectedPosition != -1)
                AnimationAdapter.this.notifyItemChanged(previousSelectedPosition);
            AnimationAdapter.this.notifyItemChanged(position);
        }
    }

    /**
     * Returns the drawable resource id at the position, or null outside 0..12.
     */
    public Integer getItem(int position) {
        return position >= 0 && position < mThumbIds.length ? mThumbIds[position] : null;
    }

    public int getSelectedPosition(){
        return mSelectedPosition;
    }
}
