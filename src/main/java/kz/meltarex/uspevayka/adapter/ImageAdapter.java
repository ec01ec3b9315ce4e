/*
 * Lists a fixed set of picture resources chosen by type (group-task samples, task pictures, or
 * prizes for any other type), optionally preceded by one user-supplied bitmap at position 0, and
 * tracks one selected row. Pictures are decoded off the UI thread at bind time through getItem,
 * which maps a row to the user bitmap or to a resource index shifted by one when that bitmap
 * exists. addItem and setSelectedPosition keep the selection mark in step with that shift. The
 * context must be an Activity, and the adapter must be attached to a RecyclerView before addItem.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.viewholder.ImageViewHolder;

public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    public static final String TYPE_GROUP_TASKS = "type_group_task";
    public static final String TYPE_PRIZE = "type_prize";
    public static final String TYPE_TASKS = "type_tasks";
    private Bitmap mBitmapImage;
    private Context mContext;
    /**
     * Picture lists per type; the array matching mType sets the row count and is the one getItem
     * indexes into.
     */
    private Integer[] mGroupTasksThumbIds = {R.drawable.grouptask_sample_day_tasks,R.drawable.grouptask_sample_before_school,
            R.drawable.grouptask_sample_kindergarten,R.drawable.grouptask_sample_before_go_to_bed};
    private LayoutInflater mInflater=null;
    private Integer[] mPrizeThumbIds = {R.drawable.prize_image_0,R.drawable.prize_image_1,R.drawable.prize_image_2,R.drawable.prize_image_3,
            R.drawable.prize_image_4,R.drawable.prize_image_5,R.drawable.prize_image_6,R.drawable.prize_image_7,R.drawable.prize_image_8,
            R.drawable.prize_image_9,R.drawable.prize_image_10,R.drawable.prize_image_11};
    private RecyclerView mRecyclerView;
    /**
     * Selected row in adapter positions, counting the user bitmap when present; -1 means none.
     */
    private int mSelectedPosition = -1;
    private Integer[] mTasksThumbIds = {R.drawable.task_do_homework,R.drawable.task_brush_shoes,R.drawable.task_wash_the_dishes,
            R.drawable.task_wipe_off_the_dust,R.drawable.task_clean_the_room,R.drawable.task_reading,R.drawable.task_cooking,R.drawable.task_wash_up,
            R.drawable.task_brush_teeth,R.drawable.task_make_the_bed,R.drawable.task_have_breakfast,R.drawable.task_get_dressed,
            R.drawable.task_comb_hair,R.drawable.task_put_down_pajamas,R.drawable.task_drink_cocoa,R.drawable.task_select_toy,
            R.drawable.task_collect_toys,R.drawable.task_get_dressed,R.drawable.task_medicine};
    private String mType;

    public ImageAdapter(Context c, String type) {
        this.mContext = c;
        this.mInflater = LayoutInflater.from(c);
        this.mType = type;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ImageViewHolder(this.mInflater.inflate(R.layout.item_image, viewGroup, false));
    }

    public void onBindViewHolder(final ImageViewHolder imageViewHolder, int position) {
        // Decoding runs on AsyncTask's background executor and the result is posted to the UI
        // thread through the Activity. The position is read again inside the worker, so a holder
        // unbound meanwhile gets -1, getItem returns null and the image is left as it was.
        AsyncTask.execute(new Runnable() {
            public void run() {
                final Bitmap bitmapImage = ImageAdapter.this.getItem(imageViewHolder.getAdapterPosition());
                if (ImageAdapter.this.mContext != null) {
                    ((Activity) ImageAdapter.this.mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            if (bitmapImage != null) {
                                imageViewHolder.ivImagePrizeView.setImageBitmap(bitmapImage);
                            }
                        }
                    });
                }
            }
        });
        // The selection mark is set right away, not in the background task.
        imageViewHolder.ivIsSelected.setVisibility(position == this.mSelectedPosition ? View.VISIBLE : View.GONE);
    }

    public int getItemCount() {
        int length;
        // Any type other than group tasks or tasks counts the prize pictures.
        switch (this.mType) {
            case TYPE_GROUP_TASKS:
                length = this.mGroupTasksThumbIds.length;
                break;
            case TYPE_TASKS:
                length = this.mTasksThumbIds.length;
                break;
            default:
                length = this.mPrizeThumbIds.length;
                break;
        }
        // The user bitmap adds one row; for example, the prize type gives 12 rows, or 13 once a
        // bitmap is added.
        return length + (this.mBitmapImage == null ? 0 : 1);
    }

    /**
     * Null is ignored. The first bitmap inserts a row at 0, and later ones replace that row in
     * place. Either way the bitmap becomes selected and the list scrolls to it, which needs the
     * RecyclerView from onAttachedToRecyclerView.
     */
    public void addItem(Bitmap bitmapImage) {
        if (bitmapImage != null) {
            boolean isFirst = this.mBitmapImage == null;
            this.mBitmapImage = bitmapImage;
            if (isFirst) {
                // The first one moves the samples, and a selected sample, down one place.
                if (this.mSelectedPosition != -1) this.mSelectedPosition++;
                notifyItemInserted(0);
            } else {
                notifyItemChanged(0);
            }
            setSelectedPosition(0);
            this.mRecyclerView.smoothScrollToPosition(0);
        }
    }

    public Bitmap getItem(int position) {
        Bitmap bitmapImage = null;
        if (position >= 0 && position < getItemCount()) {
            int minus;
            if (this.mBitmapImage != null) {
                minus = 1;
            }
            else {
                minus = 0;
            }
            // Position 0 is the user bitmap when one is set; other positions index the resource
            // array minus that offset. For example, with a bitmap and the prize type, position 3
            // decodes prize index 2.
            if (this.mBitmapImage != null && position == 0) {
                bitmapImage = this.mBitmapImage;
            } else {
                bitmapImage = BitmapFactory.decodeResource(this.mContext.getResources(),mType.equals(TYPE_GROUP_TASKS) ? mGroupTasksThumbIds[position - minus] : mType.equals(TYPE_TASKS) ? mTasksThumbIds[position - minus] : mPrizeThumbIds[position - minus]);
            }
        }
        return bitmapImage;
    }

    public void setSelectedPosition(int position) {
        int lastSelectedPosition = this.mSelectedPosition;
        this.mSelectedPosition = position;
        // Both the old and the new row are rebound so that a single mark moves; passing -1 clears
        // the selection.
        if (lastSelectedPosition != -1) {
            notifyItemChanged(lastSelectedPosition);
        }
        if (this.mSelectedPosition != -1) {
            notifyItemChanged(this.mSelectedPosition);
        }
    }

    public int getSelectedPosition() {
        return this.mSelectedPosition;
    }
}
