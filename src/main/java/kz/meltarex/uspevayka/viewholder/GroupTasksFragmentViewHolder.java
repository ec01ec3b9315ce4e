/*
 * Holds one expandable field row: a name label, an expand arrow, the clickable bar around them and
 * a FrameLayout meant to host content below it. The four views are found once here and then driven
 * by the adapter when the row is bound.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class GroupTasksFragmentViewHolder extends RecyclerView.ViewHolder {
    public TextView tvFieldName;
    public ImageView ivExpand;
    public LinearLayout llButtonField;
    public FrameLayout flFragmentFrame;

    public GroupTasksFragmentViewHolder(View itemView) {
        super(itemView);
        tvFieldName = (TextView) itemView.findViewById(R.id.tvFieldName);
        ivExpand = (ImageView) itemView.findViewById(R.id.ivExpand);
        llButtonField = (LinearLayout) itemView.findViewById(R.id.llButtonField);
        flFragmentFrame = (FrameLayout) itemView.findViewById(R.id.flFragmentFrame);
    }


}
