/*
 * Lists the fixed YouTube videos with checkboxes and keeps a selection of adapter positions along
 * with a shared select-all checkbox. Row clicks go through clickedOn, and the select-all box
 * drives selectAll. getVideoIdsInString turns the selection into one delimited string of video
 * ids.
 */
package kz.meltarex.uspevayka.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.model.YouTubeContent;
import kz.meltarex.uspevayka.viewholder.VideoPrizeViewHolder;

public class VideoAdapter extends RecyclerView.Adapter<VideoPrizeViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();
    private CheckBox mSelectAll;

    public VideoAdapter(Context context, CheckBox selectAll) {
        mContext = context;
        mSelectAll = selectAll;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public VideoPrizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_video, parent, false);
        return new VideoPrizeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoPrizeViewHolder holder, int position) {
        // The checkbox only reflects stored state; nothing here listens to it, so selection
        // changes must come through clickedOn.
        holder.cbIsVideoSelected.setChecked(mSelectedPositions.contains(position));

        YouTubeContent.YouTubeVideo item = YouTubeContent.VIDEO_ITEMS.get(position);
        Picasso.with(mContext).load(item.previewUrl).into(holder.ivVideoPreview);
        holder.tvVideoDuration.setText(item.duration);
        holder.tvVideoTitle.setText(item.title);
    }

    @Override
    public int getItemCount() {
        return YouTubeContent.VIDEO_ITEMS.size();
    }

    /**
     * Toggles one position. With 3 videos and [0, 1] selected, clicking 2 selects all and checks
     * select-all, while removing any position always unchecks it.
     */
    public void clickedOn(int position) {
        boolean isAllSelected = false;
        if (mSelectedPositions.contains(position)) {
            mSelectedPositions.remove(Integer.valueOf(position));
            isAllSelected = false;
        } else {
            mSelectedPositions.add(position);
            if (isAllSelected())
                isAllSelected = true;
        }
        // The select-all box is optional, and a null one is simply skipped.
        if (mSelectAll != null)
            mSelectAll.setChecked(isAllSelected);
        // Rebinding only this row refreshes its checkbox from the selection.
        notifyItemChanged(position);
    }

    /**
     * Acts only when the request differs from the current state, so unchecking select-all with a
     * partial selection leaves that selection in place.
     */
    public void selectAll(boolean isChecked) {
        if (isAllSelected() && !isChecked) {
            mSelectedPositions.clear();
        } else if (!isAllSelected() && isChecked) {
            mSelectedPositions.clear();
            for (int i = 0; i < getItemCount(); i++)
                mSelectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true when there are no videos, since the loop never runs.
     */
    private boolean isAllSelected() {
        boolean isAllSelected = true;
        for (int i = 0; i < getItemCount(); i++) {
            if (!mSelectedPositions.contains(i)) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    public YouTubeContent.YouTubeVideo getItem(int position) {
        return YouTubeContent.VIDEO_ITEMS.get(position);
    }

    public ArrayList<Integer> getSelectedPositions() {
        return mSelectedPositions;
    }

    /**
     * Ids are written in the order they were picked, each followed by ":", e.g. "x:y:".
     */
    public String getVideoIdsInString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            builder.append(getItem(mSelectedPositions.get(i)).id)
                    .append(":");
        }
        return builder.toString();
    }
}
