/*
 * Collects every notification, alarm and ringtone sound, plus device music when storage can be
 * read, on a worker thread at construction, and keeps each URI once under the first category it
 * was found in. updateType filters that collection into the visible list for one category and
 * moves the spinner to match, and the new list is swapped in on the UI thread. Checking a row
 * plays its sound, and getSelectedItem returns the chosen URI as a string. A sound already stored
 * on the group task, when found among the scanned sounds, reopens its category with that row
 * checked. Results are posted through runOnUiThread, so the context must be an Activity.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kevalpatel.ringtonepicker.RingtoneUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.viewholder.MelodyViewHolder;

/**
 * Lists sounds of one category at a time: RingtoneManager notification, alarm and ringtone types,
 * and TYPE_MUSIC for device music.
 */
public class MelodyAdapter extends RecyclerView.Adapter<MelodyViewHolder> {
    /**
     * Category code for device music, used alongside the RingtoneManager type constants.
     */
    public static final int TYPE_MUSIC = 100;
    /**
     * Scan order matters: a sound found under several types keeps the first one, so a sound that
     * is both a notification and an alarm is listed only under notifications.
     */
    private int[] mAllMelodiesTypes = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, TYPE_MUSIC};
    /**
     * Maps each found sound URI to its category; together with mAlarmsUriList, which keeps the
     * order found, it is filled by the constructor's scan and afterwards only read.
     */
    private HashMap<Uri,Integer> mAlarmsUri = new HashMap<>();
    private ArrayList<Uri> mAlarmsUriList = new ArrayList<>();
    /**
     * The list on screen, one category filtered from mAlarmsUriList; it is replaced whole on the
     * UI thread, not edited in place.
     */
    private ArrayList<Uri> mCurrentAlarms = new ArrayList<>();
    /**
     * Category being shown, or -1 before any has been applied.
     */
    private int mCurrentAlarmType = -1;
    private Context mContext;
    private GroupTask mGroupTask;
    private Ringtone mSelectedMelodyRingtone;
    /**
     * Row in mCurrentAlarms that is checked, or -1.
     */
    private int mSelectedPosition = -1;
    private AppCompatSpinner mSpinner;
    private ProgressBar mProgressBar;

    public MelodyAdapter(Context c, GroupTask groupTask, AppCompatSpinner spinner, final ProgressBar progressBar) {
        mContext = c;
        mGroupTask = groupTask;
        mSpinner = spinner;
        mProgressBar = progressBar;
        // The bar stays visible until the scan of all four categories ends.
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask.execute(new Runnable() {
            public void run() {
                for (int type : MelodyAdapter.this.mAllMelodiesTypes) {
                    MelodyAdapter.this.findMelodiesByType(type);
                }
                if (MelodyAdapter.this.mContext != null) {
                    ((Activity) MelodyAdapter.this.mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            // With no saved sound, the list is built for the current category;
                            // otherwise the saved URI decides both the category and the checked
                            // row.
                            if (mGroupTask == null || mGroupTask.getNotificationSound() == null) {
                                MelodyAdapter.this.updateType(MelodyAdapter.this.mCurrentAlarmType);
                            } else {
                                setPreviousMelody(Uri.parse(mGroupTask.getNotificationSound()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the spinner and progress bar of a recreated view, which then show the current
     * category and loading state.
     */
    public void setViews(AppCompatSpinner spinner, ProgressBar progressBar) {
        // The new bar copies the old bar's visibility, so a scan that is still running keeps
        // showing progress.
        progressBar.setVisibility(mProgressBar.getVisibility());
        mSpinner = spinner;
        mProgressBar = progressBar;
        mSpinner.setSelection(getPositionFromSoundType(mCurrentAlarmType));
    }

    public MelodyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MelodyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_melody, viewGroup, false));
    }

    public void onBindViewHolder(final MelodyViewHolder holder, int position) {
        // Row names load asynchronously; the text is cleared first so a recycled row does not show
        // the previous name, and a name is set only while the row still shows its sound.
        final Uri melodyUri = this.mCurrentAlarms.get(holder.getAdapterPosition());
        final boolean isCheck = position == this.mSelectedPosition;
        holder.tvMelodyName.setText("");
        holder.tvMelodyName.setTag(melodyUri);
        AsyncTask.execute(new Runnable() {
            public void run() {
                final String name = RingtoneUtils.getRingtoneName(MelodyAdapter.this.mContext, melodyUri);
                ((Activity) MelodyAdapter.this.mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (name != null && melodyUri.equals(holder.tvMelodyName.getTag())) {
                            holder.tvMelodyName.setText(name);
                        }
                    }
                });
            }
        });
        // A checked row is drawn with the primary colour and white text; other rows are
        // transparent with the normal text colour.
        holder.rbIsMelodySelected.setChecked(isCheck);
        holder.itemView.setBackgroundColor(isCheck ? ContextCompat.getColor(this.mContext, R.color.colorPrimary) : ContextCompat.getColor(this.mContext, R.color.transparent));
        holder.tvMelodyName.setTextColor(isCheck ? ContextCompat.getColor(this.mContext, R.color.white) : ContextCompat.getColor(this.mContext, R.color.textColorPrimary));
    }

    public int getItemCount() {
        return this.mCurrentAlarms.size();
    }

    public void stopMelody() {
        if (this.mSelectedMelodyRingtone != null) {
            this.mSelectedMelodyRingtone.stop();
        }
    }

    /**
     * Runs on the worker thread started by the constructor. It adds each newly seen URI of the
     * given category to the map and to the ordered list, and a URI already present keeps its
     * earlier category.
     */
    private void findMelodiesByType(int type) {
        if (this.mContext != null) {
            Cursor cursor = null;
            RingtoneManager ringtoneMgr = null;
            Uri alarm;
            if (type == TYPE_MUSIC) {
                // Music is listed only with storage read permission.
                if (ContextCompat.checkSelfPermission(this.mContext, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    // Only entries flagged as music are read, sorted by title; each URI is the
                    // external audio content URI followed by the row id.
                    cursor = this.mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_id"}, "is_music!= 0", null, "title ASC");
                    if (cursor != null && cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            alarm = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getString(cursor.getColumnIndex("_id")));
                            if (!this.mAlarmsUri.containsKey(alarm)) {
                                this.mAlarmsUri.put(alarm, type);
                                this.mAlarmsUriList.add(alarm);
                            }
                        }
                    }
                }
            } else {
                ringtoneMgr = new RingtoneManager(this.mContext);
                ringtoneMgr.setType(type);
                cursor = ringtoneMgr.getCursor();
                if (cursor != null && cursor.getCount() != 0) {
                    // The cursor position after each move, 0 for the first row, is the index
                    // RingtoneManager uses to return that sound's URI.
                    while (!cursor.isAfterLast() && cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        alarm = ringtoneMgr.getRingtoneUri(position);
                        if (!this.mAlarmsUri.containsKey(alarm)) {
                            this.mAlarmsUri.put(alarm, type);
                            this.mAlarmsUriList.add(alarm);
                        }
                    }
                }
            }
            // Both branches close their cursor here; a music scan without permission leaves the
            // cursor null.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The type is taken at once on the UI thread; the list is built on a worker thread and put in
     * place on the UI thread, where the list view reads it, with the notification.
     */
    public void updateType(final int type) {
        // Playback stops and the spinner follows the new type before the new list is ready.
        stopMelody();
        mSpinner.setSelection(getPositionFromSoundType(type));
        // The check is cleared only when the category actually changes, so re-applying the same
        // type keeps the checked row.
        final boolean changed = type != this.mCurrentAlarmType;
        this.mCurrentAlarmType = type;
        AsyncTask.execute(new Runnable() {
            public void run() {
                final ArrayList<Uri> currentAlarms = new ArrayList<>();
                for (Uri alarm : MelodyAdapter.this.mAlarmsUriList) {
                    // Keeps only URIs whose stored category equals the type; a type with no
                    // sounds, such as -1, gives an empty list.
                    if (!(MelodyAdapter.this.mAlarmsUri.get(alarm) == null || MelodyAdapter.this.mAlarmsUri.get(alarm).intValue() != type)) {
                        currentAlarms.add(alarm);
                    }
                }
                if (MelodyAdapter.this.mContext != null) {
                    ((Activity) MelodyAdapter.this.mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            MelodyAdapter.this.mCurrentAlarms = currentAlarms;
                            if (changed) {
                                MelodyAdapter.this.mSelectedPosition = -1;
                            }
                            MelodyAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks for the saved URI among the scanned sounds; if it is not found, neither the category
     * nor the check changes.
     */
    private void setPreviousMelody(Uri uri) {
        Uri currentUri = null;
        for (Uri melodyUri : this.mAlarmsUriList) {
            if (melodyUri.equals(uri)) {
                currentUri = melodyUri;
                break;
            }
        }
        if (currentUri != null) {
            updateType(this.mAlarmsUri.get(currentUri).intValue());
            // Selected only after updateType's background rebuild (queued before this one on the
            // serial executor), which would otherwise clear the selection.
            final Uri previousUri = currentUri;
            AsyncTask.execute(new Runnable() {
                public void run() {
                    ((Activity) MelodyAdapter.this.mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            MelodyAdapter.this.mSelectedPosition = MelodyAdapter.this.mCurrentAlarms.indexOf(previousUri);
                            notifyItemChanged(MelodyAdapter.this.mSelectedPosition);
                        }
                    });
                }
            });
        }
    }

    private void playMelody(int position) {
        stopMelody();
        // The previous sound is stopped first, so at most one ringtone started here plays at a
        // time.
        this.mSelectedMelodyRingtone = RingtoneManager.getRingtone(this.mContext, this.mCurrentAlarms.get(position));
        this.mSelectedMelodyRingtone.play();
    }

    /**
     * Tapping a new row moves the check to it and plays it; tapping the checked row again only
     * stops playback and leaves it checked.
     */
    public void setCheckedPosition(int position) {
        if (position != this.mSelectedPosition) {
            int lastPosition = this.mSelectedPosition;
            this.mSelectedPosition = position;
            if (lastPosition != -1) {
                notifyItemChanged(lastPosition);
            }
            notifyItemChanged(this.mSelectedPosition);
            playMelody(this.mSelectedPosition);
            return;
        }
        stopMelody();
    }

    /**
     * Names follow the spinner order, which getPositionFromSoundType matches.
     */
    public ArrayList<String> getSoundTypeNames() {
        ArrayList<String> soundTypeNames = new ArrayList<>();
        soundTypeNames.add(mContext.getString(R.string.notifications));
        soundTypeNames.add(mContext.getString(R.string.alarm));
        soundTypeNames.add(mContext.getString(R.string.ringtone));
        soundTypeNames.add(mContext.getString(R.string.music));
        return soundTypeNames;
    }

    private int getPositionFromSoundType(int soundType) {
        // Notifications and any other value, -1 included, map to position 0.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return 2;
            case RingtoneManager.TYPE_ALARM:
                return 1;
            case TYPE_MUSIC:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Stops playback and returns the checked sound's URI as a string, or null when no row is
     * checked.
     */
    public String getSelectedItem() {
        stopMelody();
        return this.mSelectedPosition != -1 ? mCurrentAlarms.get(mSelectedPosition).toString() : null;
    }

    public int getCurrentAlarmType() {
        return this.mCurrentAlarmType;
    }
}
