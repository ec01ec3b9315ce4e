/*
 * Caches the photo and name views of one child item, mapping the layout ids childPhoto and
 * childName to ivChildImage and tvChildName.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class ChildWheelViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivChildImage;
    public TextView tvChildName;

    public ChildWheelViewHolder(View itemView) {
        super(itemView);
        ivChildImage = (ImageView) itemView.findViewById(R.id.childPhoto);
        tvChildName = (TextView) itemView.findViewById(R.id.childName);
    }
}
