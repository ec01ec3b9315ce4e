/*
 * Shows a list of sample group tasks and passes the one the user taps to a listener supplied
 * through the fragment's arguments. A tap marks the row selected, and after a short delay the
 * listener gets the sample's GroupTask plus that row's image and title views.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.GroupTaskSampleAdapter;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.viewholder.GroupTaskSampleViewHolder;

public class GroupTasksSamplesFragment extends Fragment {
    public static final String TAG = "GroupTasksSamplesFragment";
    public static final String ARG_LISTENER = "arg_listener";
    private GroupTaskSampleAdapter mGroupTaskSampleAdapter;
    private SampleGroupTaskSelectedListener mSampleGroupTaskSelectedListener;
    /**
     * Set on the first tap and never cleared in this class, so later taps do nothing for the rest
     * of this fragment instance.
     */
    private boolean mIsCreating = false;

    /**
     * Extends Parcelable so the listener can be stored in the arguments bundle by newInstance.
     */
    public interface  SampleGroupTaskSelectedListener extends Parcelable{
        void onSampleGroupTaskSelected(GroupTask groupTask, View imageView, View itemView);
    }

    public static GroupTasksSamplesFragment newInstance(SampleGroupTaskSelectedListener sampleGroupTaskSelectedListener) {
        GroupTasksSamplesFragment groupTasksSamplesFragment = new GroupTasksSamplesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LISTENER, sampleGroupTaskSelectedListener);
        groupTasksSamplesFragment.setArguments(args);
        return groupTasksSamplesFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // If the arguments lack the listener, the field stays null.
        if (args!=null && args.containsKey(ARG_LISTENER)) {
            mSampleGroupTaskSelectedListener = getArguments().getParcelable(ARG_LISTENER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_task_samples, null);
        final RecyclerView rvGroupTasks = (RecyclerView) view.findViewById(R.id.rvGroupTasks);
        rvGroupTasks.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvGroupTasks.setItemAnimator(new DefaultItemAnimator());
        mGroupTaskSampleAdapter = new GroupTaskSampleAdapter(getActivity());
        rvGroupTasks.setAdapter(mGroupTaskSampleAdapter);
        // ItemClickSupport attaches click handling to the RecyclerView itself rather than to each
        // view holder.
        ItemClickSupport.addTo(rvGroupTasks).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                if (!mIsCreating){
                    mIsCreating = true;
                    // The adapter records the selected position, and notifyItemChanged redraws
                    // only that row so its selected state appears.
                    mGroupTaskSampleAdapter.setSelectedPosition(position);
                    mGroupTaskSampleAdapter.notifyItemChanged(position);
                    // The 400 ms delay lets the selection state show before switching. Nothing
                    // opens once the dialog has closed; a sample scrolled off screen by then has no
                    // view holder and opens without the shared views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            // The sample is looked up again by the position captured at tap time,
                            // after the delay has passed.
                            GroupTask groupTask = mGroupTaskSampleAdapter.getGroupTaskFromPosition(position);
                            GroupTaskSampleViewHolder groupTaskSampleViewHolder = (GroupTaskSampleViewHolder) rvGroupTasks.findViewHolderForAdapterPosition(position);
                            // The row's image and title views are handed over so the listener can
                            // use them for the switch, and either may be null as the existing note
                            // describes.
                            mSampleGroupTaskSelectedListener.onSampleGroupTaskSelected(groupTask,
                                    groupTaskSampleViewHolder != null ? groupTaskSampleViewHolder.ivGroupTaskImage : null,
                                    groupTaskSampleViewHolder != null ? groupTaskSampleViewHolder.tvTitle : null);
                        }
                    }, 400);
                }
            }
        });
        return view;
    }
}
