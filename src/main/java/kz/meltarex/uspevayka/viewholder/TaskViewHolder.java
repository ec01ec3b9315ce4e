/*
 * Holds an editable task row: an image, a name field and edit and delete icons. It also answers
 * item touch callbacks by shading the whole row while it is picked up and clearing the shade when
 * it is released.
 */
package kz.meltarex.uspevayka.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.siyamed.shapeimageview.CircularImageView;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.helper.ItemTouchHelperViewHolder;

public class TaskViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    public EditText etTaskName;
    public CircularImageView civTaskImage;
    public ImageView ivEdit, ivDelete;

    public TaskViewHolder(View itemView) {
        super(itemView);
        civTaskImage = (CircularImageView) itemView.findViewById(R.id.ivTaskImage);
        etTaskName = (EditText) itemView.findViewById(R.id.etTaskName);
        ivEdit = (ImageView) itemView.findViewById(R.id.btnEdit);
        ivDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
    }

    /**
     * Paired with onItemClear below: this one sets the light gray highlight, and the other removes
     * it.
     */
    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
        // Transparent clears the drag highlight; it does not restore any background set in the
        // layout.
        itemView.setBackgroundColor(Color.TRANSPARENT);
    }
}
