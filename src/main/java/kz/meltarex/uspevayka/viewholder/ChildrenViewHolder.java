/*
 * Resolves the views of one child row: a photo, a name, a circular image for today's finished
 * group tasks, and edit and delete icons tied to a constraint Group. The adapter fills and toggles
 * these public fields on each bind.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;

import kz.meltarex.uspevayka.R;

public class ChildrenViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivChildPhoto;
    public TextView tvName;
    public CircularImageView ivTodayGroupTasksDoneCount;
    public Group groupParentFunctions;
    public ImageView ivEdit, ivDelete;

    public ChildrenViewHolder(View view) {
        super(view);
        ivChildPhoto = (ImageView) view.findViewById(R.id.civChildPhoto);
        tvName = (TextView) view.findViewById(R.id.tvChildName);
        ivTodayGroupTasksDoneCount = (CircularImageView) view.findViewById(R.id.ivTodayGroupTasksDoneCount);
        // Group is a ConstraintLayout helper, so a single visibility change on it applies to every
        // view it references.
        groupParentFunctions = (Group) view.findViewById(R.id.groupParentFunctions);
        ivEdit = (ImageView) view.findViewById(R.id.btnEdit);
        ivDelete = (ImageView) view.findViewById(R.id.btnDelete);
    }
}
