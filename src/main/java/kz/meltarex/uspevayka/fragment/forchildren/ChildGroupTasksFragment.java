/*
 * Lists the active group tasks of one child inside ChildActivity. newInstance stores the child id
 * in the arguments, onCreate reads it back, and onCreateView hands it to a ChildGroupTasksAdapter
 * that fills the RecyclerView. onCreateView then shows either the list or a placeholder with a
 * character image. Taps on list rows go to the adapter's clickedOn, and onViewCreated adjusts the
 * host activity's own controls for this screen.
 */
package kz.meltarex.uspevayka.fragment.forchildren;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.adapter.ChildGroupTasksAdapter;
import kz.meltarex.uspevayka.helper.ItemClickSupport;

import pl.droidsonroids.gif.GifImageView;

public class ChildGroupTasksFragment extends Fragment {

    public static final String TAG = "ChildGroupTasksFragment";
    public static final String ARG_CHILD_ID = "child_id";

    private ChildGroupTasksAdapter mChildGroupTasksAdapter;

    private TextView mNoAvailableGroupTasks;
    private LinearLayout mLlNoActiveTask;
    private GifImageView mMainCharacter;
    private RecyclerView mRvGroupTasks;
    private ChildActivity mChildActivity;
    private int mChildId;

    /**
     * The id travels in the arguments Bundle rather than a field, because Android keeps a
     * fragment's arguments when it recreates the fragment, so onCreate can still read the id
     * afterwards.
     */
    public static ChildGroupTasksFragment newInstance(int childId) {
        ChildGroupTasksFragment childGroupTasksFragment = new ChildGroupTasksFragment();
        // Pass arguments to the fragment
        Bundle args = new Bundle();
        args.putInt(ARG_CHILD_ID, childId);
        childGroupTasksFragment.setArguments(args);
        // Return the newly created fragment
        return childGroupTasksFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ChildActivity, because onViewCreated calls its hideFab,
        // getSelectedCharacterView and getChildPicker; any other host makes this cast throw
        // ClassCastException.
        mChildActivity = (ChildActivity) getActivity();
        Bundle args = getArguments();
        // Without the key, mChildId keeps its default of 0, and that 0 is what the adapter
        // receives.
        if (args.containsKey(ARG_CHILD_ID)) {
            mChildId = args.getInt(ARG_CHILD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_child_active_grouptasks, container, false);

        mNoAvailableGroupTasks = (TextView) view.findViewById(R.id.tvNoAvailableGroupTasks);
        mLlNoActiveTask = (LinearLayout) view.findViewById(R.id.llNoActiveTask);
        mMainCharacter = (GifImageView) view.findViewById(R.id.givWaitingMainCharacter);

        mRvGroupTasks = (RecyclerView) view.findViewById(R.id.childGroupTasks);
        mRvGroupTasks.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvGroupTasks.setItemAnimator(new DefaultItemAnimator());
        // The adapter is built here, after onCreate has set mChildId, so it is made for the right
        // child each time a new view is created.
        mChildGroupTasksAdapter = new ChildGroupTasksAdapter(this, mChildId);
        mRvGroupTasks.setAdapter(mChildGroupTasksAdapter);

        // forwards item clicks to the adapter
        ItemClickSupport.addTo(mRvGroupTasks).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        mChildGroupTasksAdapter.clickedOn(position);
                    }
                }
        );

        // The choice between list and placeholder is made once, from the item count the adapter
        // has right after it is built. This method does not switch views if the count changes
        // later.
        if (mChildGroupTasksAdapter.getItemCount() == 0) {
            setupNoTasksView();
        } else {
            setupTasksView();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView returns, so the host's fab and character view are hidden
        // and the child picker is shown each time this view is created.
        mChildActivity.hideFab();
        mChildActivity.getSelectedCharacterView().setVisibility(View.GONE);
        mChildActivity.getChildPicker().setVisibility(View.VISIBLE);
    }

    // Shows the list of group tasks
    private void setupTasksView() {
        mRvGroupTasks.setVisibility(View.VISIBLE);
        mLlNoActiveTask.setVisibility(View.GONE);
    }

    // Shows that there are no group tasks at the moment
    private void setupNoTasksView(){
        mRvGroupTasks.setVisibility(View.GONE);
        mLlNoActiveTask.setVisibility(View.VISIBLE);
        mNoAvailableGroupTasks.setText(R.string.no_tasks);
        mMainCharacter.setImageResource(R.drawable.character_snail_prize);
    }

}
