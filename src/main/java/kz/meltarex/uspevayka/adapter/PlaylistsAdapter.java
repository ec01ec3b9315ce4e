/*
 * Lists the fixed YouTube playlists and lets the user pick several through per-row checkboxes plus
 * a shared select-all checkbox. Selections are stored as adapter positions in mSelectedPositions.
 * Row listeners and selectAll both update that list and keep the select-all box in step.
 * getPlaylistsIdsInString then turns the selection into one delimited string of playlist ids.
 */
package kz.meltarex.uspevayka.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.model.YouTubeContent;
import kz.meltarex.uspevayka.viewholder.PlaylistViewHolder;

public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Positions into YouTubeContent.PLAYLIST_ITEMS, kept in the order they were picked, not
     * sorted.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();
    private CheckBox mSelectAll;

    public PlaylistsAdapter(Context context, CheckBox selectAll) {
        mContext = context;
        mSelectAll = selectAll;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, int position) {
        // A recycled holder still carries its previous listener here. The contains checks inside
        // it make this setChecked a no-op when it only restores the stored state.
        holder.cbIsPlaylistSelected.setChecked(mSelectedPositions.contains(position));
        holder.cbIsPlaylistSelected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking any row always clears select-all. Checking one sets it only when that
                // completes the selection, e.g. the third of three rows.
                if (!isChecked && mSelectedPositions.contains(holder.getAdapterPosition())) {
                    mSelectedPositions.remove(Integer.valueOf(holder.getAdapterPosition()));
                    mSelectAll.setChecked(false);
                } else if (isChecked && !mSelectedPositions.contains(holder.getAdapterPosition())) {
                    mSelectedPositions.add(holder.getAdapterPosition());
                    if (isAllSelected())
                        mSelectAll.setChecked(true);
                }
            }
        });

        YouTubeContent.YouTubePlaylist item = YouTubeContent.PLAYLIST_ITEMS.get(position);
        Picasso.with(mContext).load(item.previewUrl).into(holder.ivPlaylistPreview);
        holder.tvPlaylistTitle.setText(item.title);
    }

    @Override
    public int getItemCount() {
        return YouTubeContent.PLAYLIST_ITEMS.size();
    }

    /**
     * Acts only when the request differs from the current state. For example, with 3 items and [0,
     * 2] selected, selectAll(false) changes nothing, because not every item was selected.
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
     * Returns true when there are no items, since the loop never runs.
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

    public YouTubeContent.YouTubePlaylist getItem(int position) {
        return YouTubeContent.PLAYLIST_ITEMS.get(position);
    }

    public ArrayList<Integer> getSelectedPositions() {
        return mSelectedPositions;
    }

    /**
     * Each id is followed by ":", so ids a and b picked in that order give "a:b:", with a trailing
     * colon.
     */
    public String getPlaylistsIdsInString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            builder.append(getItem(mSelectedPositions.get(i)).id)
                    .append(":");
        }
        return builder.toString();
    }
}
