/*
 * Lists the app's characters with a name, an image, a premium badge and a buy button, and tracks
 * one selected position. The context must be a ChildActivity, because premium status is checked
 * and purchases are started through its billing processor. A character counts as premium when it
 * has a purchase id, and as usable when it is free or already bought. Selection updates rebind the
 * old and new rows, and only the selected one is highlighted and animated.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.model.Character;
import kz.meltarex.uspevayka.viewholder.CharacterWheelViewHolder;

import pl.droidsonroids.gif.GifDrawable;

public class CharacterSelectorAdapter extends RecyclerView.Adapter<CharacterWheelViewHolder> {

    private Context mContext;
    private ArrayList<Character> mCharacters = new ArrayList<>();
    private int mSelectedPosition = -1;

    public CharacterSelectorAdapter(Context context) {
        mContext = context;
        // The characters are copied in once here, so the adapter shows whatever getAppCharacters
        // returned when it was built.
        mCharacters.addAll(Character.getAppCharacters(mContext));
    }

    @Override
    public CharacterWheelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_character, parent, false);
        return new CharacterWheelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CharacterWheelViewHolder holder, int position) {
        boolean isCharacterSelected = position == mSelectedPosition;
        Character character = mCharacters.get(holder.getAdapterPosition());

        boolean isCharacterPremium = character.getPurchaseId() != null;
        // The && short-circuit means free characters, whose purchase id is null, are never passed
        // to isPurchased.
        boolean isCharacterPurchased = isCharacterPremium &&
                ((ChildActivity) mContext).getBillingProcessor().isPurchased(character.getPurchaseId());

        holder.tvCharacterName.setText(character.getCharacterName());
        holder.tvCharacterName.setTextColor(position == mSelectedPosition ?
                ContextCompat.getColor(mContext, R.color.colorAccent) : Color.GRAY);

        holder.givCharacterView.setImageResource(character.getDefaultResourceId());

        holder.ivPremiumIcon.setVisibility(isCharacterPremium ? View.VISIBLE : View.GONE);
        // The buy button appears only for premium characters that are not yet bought; every other
        // row hides it.
        holder.btnBuyCharacter.setVisibility(!isCharacterPremium || isCharacterPurchased ?
                View.GONE : View.VISIBLE);
        // The click listener is set only in the premium-and-unbought case, which is also the only
        // case where the button is visible.
        if (isCharacterPremium && !isCharacterPurchased) {
            holder.btnBuyCharacter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ChildActivity) mContext).getBillingProcessor().purchase((Activity) mContext, character.getPurchaseId());
                }
            });
        }


        // GIFs are stopped before the selection check so a recycled view does not keep animating;
        // only the selected character plays.
        if (holder.givCharacterView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) holder.givCharacterView.getDrawable()).stop();
            if (isCharacterSelected)
                ((GifDrawable) holder.givCharacterView.getDrawable()).start();
        }
    }

    /**
     * Does a linear search by character id and returns the index of the first match, or 0 when no
     * id matches, so an unknown id lands on the first character.
     */
    public int getPositionById(String id){
        for (Character character:mCharacters){
            if(character.getCharacterId().equals(id))
                return mCharacters.indexOf(character);
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return mCharacters.size();
    }

    public Character getItem(int position) {
        return position >= 0 && position < mCharacters.size() ? mCharacters.get(position) : null;
    }

    /**
     * Ignores positions outside the list. Otherwise it rebinds the previously selected row, if
     * there is one, and the new row, so the name color and the animation move.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < mCharacters.size()) {
            int previousSelectedPosition = mSelectedPosition;
            mSelectedPosition = position;
            if (previousSelectedPosition != -1)
                CharacterSelectorAdapter.this.notifyItemChanged(previousSelectedPosition);
            CharacterSelectorAdapter.this.notifyItemChanged(mSelectedPosition);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * True for free characters and for purchased premium ones. The position must be in range,
     * because the list is read without a check.
     */
    public boolean isCharacterEnabled(int position) {
        return mCharacters.get(position).getPurchaseId() == null ||
                ((ChildActivity) mContext).getBillingProcessor().isPurchased(mCharacters.get(position).getPurchaseId());
    }
}
