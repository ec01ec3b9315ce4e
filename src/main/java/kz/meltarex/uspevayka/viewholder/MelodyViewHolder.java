/*
 * Caches a melody row's radio button and title label; the adapter checks the radio button to show
 * which melody is chosen.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class MelodyViewHolder extends RecyclerView.ViewHolder {
    public RadioButton rbIsMelodySelected;
    public TextView tvMelodyName;

    public MelodyViewHolder(View itemView) {
        super(itemView);
        rbIsMelodySelected = (RadioButton) itemView.findViewById(R.id.rbIsSelected);
        tvMelodyName = (TextView) itemView.findViewById(R.id.tvMelodyTitle);
    }
}
