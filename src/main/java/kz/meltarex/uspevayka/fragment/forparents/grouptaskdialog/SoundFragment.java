/*
 * Lets a parent choose the notification sound for a group task. A spinner selects the sound
 * category and passes it to a MelodyAdapter, which fills the list below. Tapping a row marks it as
 * checked in the adapter. setInfoAt copies the adapter's selected item into a GroupTask, and
 * onPause tells the adapter to stop any playing melody.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.io.Serializable;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.MelodyAdapter;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.model.GroupTask;

public class SoundFragment extends Fragment
        implements
        GroupTaskMainInformationFragment.GroupTaskDialog,
        Serializable {
    public static final String TAG = "SoundFragment";

    private MelodyAdapter mMelodyAdapter;
    private GroupTask mGroupTask;

    public static final String ARG_GROUPTASK = "arg_grouptask";

    /**
     * Request code for the storage permission requested when the music category is chosen. The
     * request goes through ActivityCompat with the host activity, so the result is delivered to
     * that activity.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1000;

    /**
     * Stores the task as a serializable argument for onCreate to read back into mGroupTask.
     */
    public static SoundFragment newInstance(GroupTask groupTask) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUPTASK, groupTask);
        SoundFragment soundFragment = new SoundFragment();
        soundFragment.setArguments(args);
        return soundFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, mGroupTask stays null and is passed to the MelodyAdapter as null.
        if (getArguments() != null && getArguments().containsKey(ARG_GROUPTASK)) {
            mGroupTask = (GroupTask) getArguments().getSerializable(ARG_GROUPTASK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_task_sound, container, false);

        AppCompatSpinner spSoundType = (AppCompatSpinner) view.findViewById(R.id.spMelodyType);
        // The adapter is kept across view recreation, so the selection survives. It takes this
        // view's spinner and progress bar once the spinner has its entries.
        if (mMelodyAdapter == null) {
            mMelodyAdapter = new MelodyAdapter(getActivity(), mGroupTask, spSoundType, (ProgressBar) view.findViewById(R.id.pbLoading));
        }
        // Spinner entries come from the adapter, so positions 0 to 3 in the listener below must
        // line up with the order of getSoundTypeNames.
        ArrayAdapter<String> soundAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_style, mMelodyAdapter.getSoundTypeNames());
        soundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSoundType.setAdapter(soundAdapter);
        mMelodyAdapter.setViews(spSoundType, (ProgressBar) view.findViewById(R.id.pbLoading));
        spSoundType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The default is the adapter's current type, or TYPE_NOTIFICATION when the adapter
                // reports -1. This default survives only for a position outside 0 to 3, because
                // each listed position overwrites it; for example, position 1 always yields
                // TYPE_ALARM.
                int type;
                if (mMelodyAdapter.getCurrentAlarmType() != -1) {
                    type = mMelodyAdapter.getCurrentAlarmType();
                } else {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                }
                switch (position) {
                    case 0:
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    case 1:
                        type = RingtoneManager.TYPE_ALARM;
                        break;
                    case 2:
                        type = RingtoneManager.TYPE_RINGTONE;
                        break;
                    case 3:
                        type = MelodyAdapter.TYPE_MUSIC;
                        // Music needs read access to storage. The permission request is
                        // asynchronous, so updateType below still runs with TYPE_MUSIC before the
                        // user answers.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                        break;
                }
                mMelodyAdapter.updateType(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RecyclerView rvMelodies = (RecyclerView) view.findViewById(R.id.rvMelodies);
        rvMelodies.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMelodies.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        rvMelodies.addItemDecoration(dividerItemDecoration);
        rvMelodies.setAdapter(mMelodyAdapter);
        rvMelodies.addOnItemTouchListener(ItemClickSupport.getItemTouchListener());
        // A tap only moves the checked position in the adapter; setInfoAt later reads that choice
        // through getSelectedItem.
        ItemClickSupport.addTo(rvMelodies).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mMelodyAdapter.setCheckedPosition(position);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before onCreateView has created the adapter. Stopping here
        // keeps a melody from playing on after the fragment is paused.
        if (mMelodyAdapter != null) {
            mMelodyAdapter.stopMelody();
        }
    }

    /**
     * Writes the adapter's selected item with no null check, so it always replaces the sound
     * already stored on the task.
     */
    @Override
    public void setInfoAt(GroupTask groupTask) {
        // Retrieve selected sound
        groupTask.setNotificationSound(mMelodyAdapter.getSelectedItem());
    }
}
