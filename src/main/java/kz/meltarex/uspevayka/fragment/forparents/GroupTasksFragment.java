package kz.meltarex.uspevayka.fragment.forparents;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.GroupTasksAdapter;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.SimpleItemTouchHelperCallback;
import kz.meltarex.uspevayka.model.GroupTask;

/**
 * One page of the tasks tab: the group task cards of one child in group_task_order. The list
 * starts with an empty header row as tall as the shell's header, and its scrolling is passed on
 * to MainActivity, which moves the shell's header.
 */
public class GroupTasksFragment extends Fragment implements ObservableScrollViewCallbacks {

    private static final String ARG_CHILD_ID = "arg_child_id";

    private int mChildId;
    private DBHelper mDBHelper;
    private ArrayList<GroupTask> mGroupTasks = new ArrayList<>();
    private GroupTasksAdapter mGroupTasksAdapter;
    private ObservableRecyclerView mRvGroupTasks;

    /**
     * An overload of setArguments(Bundle). It must be called before the fragment is added, because
     * onCreate reads the id from these arguments.
     */
    public void setArguments(int childId) {
        Bundle args = new Bundle();
        args.putInt(ARG_CHILD_ID, childId);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChildId = getArguments().getInt(ARG_CHILD_ID);
        mDBHelper = new DBHelper(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_tasks, container, false);

        loadGroupTasks();

        // A blank row as tall as the shell's header, so the first card starts just below the
        // header.
        View headerView = new View(getActivity());
        headerView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height)));

        mGroupTasksAdapter = new GroupTasksAdapter(getActivity(), getChildFragmentManager(), mGroupTasks, headerView);

        mRvGroupTasks = (ObservableRecyclerView) view.findViewById(R.id.rvGroupTasks);
        mRvGroupTasks.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvGroupTasks.setHasFixedSize(false);
        mRvGroupTasks.setAdapter(mGroupTasksAdapter);
        mRvGroupTasks.setScrollViewCallbacks(this);

        // The header row can be neither dragged nor swiped away.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(mGroupTasksAdapter) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Positions below the shift belong to the header row. Returning 0 allows neither
                // drag nor swipe.
                if (viewHolder.getAdapterPosition() < mGroupTasksAdapter.getPositionShift()) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }
        });
        itemTouchHelper.attachToRecyclerView(mRvGroupTasks);

        return view;
    }

    private void loadGroupTasks() {
        // The same list object the adapter was given is refilled in place, never replaced.
        mGroupTasks.clear();
        mGroupTasks.addAll(mDBHelper.query().getGroupTasks("group_task_child_id = ?",
                new String[]{String.valueOf(mChildId)}, "group_task_order"));
    }

    /**
     * Reads this child's group tasks again. position is the edited card's adapter position, or
     * null when a group task was added.
     */
    void onGroupTaskAddedOrEdited(Integer position) {
        // Before onCreateView there is no adapter yet. The list is read there anyway.
        if (mGroupTasksAdapter == null) {
            return;
        }
        loadGroupTasks();
        // A new group task can land anywhere in the order, so everything is redrawn. An edit
        // redraws only that card.
        if (position == null) {
            mGroupTasksAdapter.notifyDataSetChanged();
        } else {
            mGroupTasksAdapter.notifyItemChanged(position);
        }
    }

    void showDescription() {
        if (mGroupTasksAdapter != null) {
            mGroupTasksAdapter.showDescription();
        }
    }

    /**
     * Passes the back press to the task lists of the expanded cards; true when one of them left
     * edit mode.
     */
    boolean onBackPressed() {
        boolean result = false;
        if (isAdded()) {
            // Every task list is asked, without stopping at the first true, so all expanded cards
            // leave edit mode.
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof TasksFragment && ((TasksFragment) fragment).onBackPressed()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Scrolls the list to match a header moved up by headerScroll pixels out of at most
     * maxHeaderScroll: exactly there while the header is not fully up, otherwise at least there.
     */
    void scrollToHeader(int headerScroll, int maxHeaderScroll) {
        if (mRvGroupTasks == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRvGroupTasks.getLayoutManager();
        int scrollY;
        // With no rows laid out, the list counts as unscrolled.
        if (layoutManager.getChildCount() == 0) {
            scrollY = 0;
        } else {
            View header = layoutManager.findViewByPosition(0);
            // When the header row is off screen, the list is past any header position.
            scrollY = header == null ? Integer.MAX_VALUE : -header.getTop();
        }
        // For example, with max 300: header at 100 and list at 250 scrolls to 100. Header at 300
        // and list at 500 is left alone. Header at 300 and list at 120 scrolls to 300.
        if ((headerScroll < maxHeaderScroll && scrollY != headerScroll) || scrollY < headerScroll) {
            // A negative offset puts the header row's top headerScroll pixels above the list's
            // top.
            layoutManager.scrollToPositionWithOffset(0, -headerScroll);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Only MainActivity moves the shell's header. In any other host the scroll is not passed
        // on.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onScrollChanged(scrollY, mRvGroupTasks);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
