/*
 * Looks up once per row the animated character view, its name label, a premium icon and a buy
 * button, and exposes them as public fields for an adapter to fill and wire on each bind. A view
 * id absent from the row layout leaves its field null.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

import pl.droidsonroids.gif.GifImageView;

public class CharacterWheelViewHolder extends RecyclerView.ViewHolder {
    public GifImageView givCharacterView;
    public TextView tvCharacterName;
    public ImageView ivPremiumIcon;
    public Button btnBuyCharacter;

    public CharacterWheelViewHolder(View itemView) {
        super(itemView);
        givCharacterView = (GifImageView) itemView.findViewById(R.id.gifCharacterView);
        tvCharacterName = (TextView) itemView.findViewById(R.id.tvCharacterName);
        ivPremiumIcon = (ImageView) itemView.findViewById(R.id.ivPremiumIcon);
        btnBuyCharacter = (Button) itemView.findViewById(R.id.btnBuy);
    }
}
