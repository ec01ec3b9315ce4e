/*
 * Shows the children stored in the database as selectable rows, each with a photo and a name
 * colored by gender, and tracks one selected position. The child list is read once when the
 * adapter is built. Photos load on a background thread on each bind and are posted back through
 * the context, which therefore has to be an Activity. Lookups by id or position return -1 or null
 * instead of failing when nothing matches.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.viewholder.ChildWheelViewHolder;

public class ChildSelectorAdapter extends RecyclerView.Adapter<ChildWheelViewHolder> {

    private Context mContext;
    private List<Child> mChildrenList;
    private int mSelectedPosition = -1;

    public ChildSelectorAdapter(Context context) {
        mContext = context;
        // Read once here, so children added or removed later are not shown until a new adapter is
        // created.
        mChildrenList = new DBHelper(mContext).query().getChildren();
    }

    @Override
    public ChildWheelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_child_selector, parent, false);
        return new ChildWheelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChildWheelViewHolder holder, int position) {
        final Child child = mChildrenList.get(position);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Each child's photo file is named by the child's id alone; if none is found, a
                // bundled sample photo is used.
                Bitmap bitmap = new ImageHelper(mContext)
                        .setFileName(child.getId() + "")
                        .load();
                final Bitmap finalChildPhoto;

                if (bitmap == null)
                    finalChildPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sample_child_photo);
                else finalChildPhoto = bitmap;

                // The photo is set on the main thread, because views may only be touched there.
                if(mContext!=null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.ivChildImage != null)
                                holder.ivChildImage.setImageBitmap(finalChildPhoto);
                        }
                    });
                }
            }
        });
        holder.tvChildName.setText(child.getName());
        holder.tvChildName.setBackgroundColor(ContextCompat.getColor(mContext,
                child.isGenderMale() ? R.color.boyColor : R.color.girlColor));
    }

    @Override
    public int getItemCount() {
        return mChildrenList.size();
    }

    /**
     * Scans linearly and returns the first index whose id matches, or -1 when none does.
     */
    public int getPositionFromChildId(int childId) {
        int result = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (mChildrenList.get(i).getId() == childId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns null for positions outside the list rather than throwing.
     */
    public Child getChildFromPosition(int position) {
        return position >= 0 && position < mChildrenList.size() ? mChildrenList.get(position) : null;
    }

    /**
     * Out-of-range positions are ignored. Otherwise the previous row, if there is one, and the new
     * row are rebound.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < mChildrenList.size()) {
            int previousSelectedPosition = mSelectedPosition;
            mSelectedPosition = position;
            if (previousSelectedPosition != -1)
                ChildSelectorAdapter.this.notifyItemChanged(previousSelectedPosition);
            ChildSelectorAdapter.this.notifyItemChanged(mSelectedPosition);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }
}
