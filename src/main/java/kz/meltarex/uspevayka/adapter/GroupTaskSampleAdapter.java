/*
 * Shows four built-in sample routines in a RecyclerView, each with a localized title and a
 * picture, and marks one selected row with an animated check mark. The constructor builds the
 * fixed list once, and binding reads from it by position. Static helpers turn a routine title into
 * its sample tasks or a decoded image by comparing the title with the current locale's string
 * resources. A title that matches none of them gets an empty task list or a null image.
 */
package kz.meltarex.uspevayka.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;
import kz.meltarex.uspevayka.viewholder.GroupTaskSampleViewHolder;

/**
 * The item list is fixed after construction; only the selection can change later.
 */
public class GroupTaskSampleAdapter extends RecyclerView.Adapter<GroupTaskSampleViewHolder> {
    /**
     * Used to resolve string resources and to decode images during binding.
     */
    private Context mContext;
    private ArrayList<GroupTask> mGroupTasks = new ArrayList<>();
    /**
     * Index of the row that shows the check mark; NO_POSITION means no row shows it.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    /**
     * Titles come from string resources, so they follow the device locale. The static helpers
     * below recognise a routine only when it has one of these exact titles.
     */
    public GroupTaskSampleAdapter(Context mContext) {
        this.mContext = mContext;

        // Each routine takes seven comma-separated flags and two "HH:mm" time strings. Two
        // routines set the last two flags to false, and the other two set all seven to true.
        GroupTask dayTasksGroupTask = new GroupTask(mContext.getString(R.string.day_tasks),
                                                    "true,true,true,true,true,true,true",
                                                    "10:00",
                                                    "17:00");
        GroupTask beforeSchoolGroupTask = new GroupTask(mContext.getString(R.string.before_school),
                                                        "true,true,true,true,true,false,false",
                                                        "07:30",
                                                        "08:00");
        GroupTask beforeKindergartenGroupTask = new GroupTask(mContext.getString(R.string.before_kindergarten),
                                                              "true,true,true,true,true,false,false",
                                                              "08:15",
                                                              "08:30");
        GroupTask beforeGoToBedGroupTask = new GroupTask(mContext.getString(R.string.before_go_to_bed),
                                                         "true,true,true,true,true,true,true",
                                                         "21:30",
                                                         "21:45");
        // The order in which they are added sets the row order, so position 0 is the day-tasks
        // routine and position 3 is the bedtime routine.
        mGroupTasks.add(dayTasksGroupTask);
        mGroupTasks.add(beforeSchoolGroupTask);
        mGroupTasks.add(beforeKindergartenGroupTask);
        mGroupTasks.add(beforeGoToBedGroupTask);
    }

    @Override
    public GroupTaskSampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching here would
        // add the view to the parent twice.
        View groupTaskItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grouptask_with_image, parent, false);
        return new GroupTaskSampleViewHolder(groupTaskItemView);
    }

    @Override
    public void onBindViewHolder(GroupTaskSampleViewHolder holder, int position) {
        GroupTask currentGroupTask = mGroupTasks.get(position);
        holder.tvTitle.setText(currentGroupTask.getTitle());

        // The bitmap is decoded again on every bind at a 512 size argument. It is null only when
        // the title matches none of the four sample titles, and in that case the image view is
        // left unchanged.
        Bitmap bitmap = GroupTaskSampleAdapter.getSampleImage(mContext, currentGroupTask.getTitle());
        if (bitmap != null) {
            holder.ivGroupTaskImage.setImageBitmap(bitmap);
        }

        // Shared-element transition names exist only from Lollipop on. Adding the position makes
        // each row's names unique, for example the image prefix followed by 2 for the third row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.ivGroupTaskImage.setTransitionName(mContext.getString(R.string.group_task_image_transition_name) + position);
            holder.tvTitle.setTransitionName(mContext.getString(R.string.group_task_title_transition_name) + position);
        }

        // holder.getAdapterPosition is compared rather than the position parameter, so the check
        // appears only on the row the adapter currently places at the selected index.
        holder.ivCheckMark.setVisibility(mSelectedPosition == holder.getAdapterPosition() ? View.VISIBLE : View.GONE);
        // The check-mark drawable is cast to Animatable and restarted on each bind of the selected
        // row, so the check animation plays whenever that row is bound.
        if (holder.getAdapterPosition() == mSelectedPosition) {
            Animatable drawable = (Animatable)holder.ivCheckMark.getDrawable();
            drawable.start();
        }
    }

    /**
     * Callers pass a position from this adapter; any index outside 0 to 3 throws
     * IndexOutOfBoundsException.
     */
    public GroupTask getGroupTaskFromPosition(int position) {
        return mGroupTasks.get(position);
    }

    @Override
    public int getItemCount() {
        return mGroupTasks.size();
    }

    /**
     * Builds a new list of new Task objects on each call. The Task instances are created first and
     * then shared between branches, so one object such as washUp can appear in any branch that
     * needs it.
     */
    static ArrayList<Task> getTasksFromGroupTasksSample(Context context, String groupTaskTitle) {
        Task doHomework = new Task(context.getString(R.string.do_homework));
        Task brushShoes = new Task(context.getString(R.string.brush_shoes));
        Task washTheDishes = new Task(context.getString(R.string.wash_the_dishes));
        Task wipeOffTheDust = new Task(context.getString(R.string.wipe_off_the_dust));
        Task cleanTheRoom = new Task(context.getString(R.string.clean_the_room));
        Task reading = new Task(context.getString(R.string.read_a_book));
        Task helpWithCooking = new Task(context.getString(R.string.help_to_cook));

        Task washUp = new Task(context.getString(R.string.wash_up));
        Task brushTeeth = new Task(context.getString(R.string.brush_teeth));
        Task makeTheBed = new Task(context.getString(R.string.make_the_bed));
        Task haveBreakfast = new Task(context.getString(R.string.have_breakfast));
        Task getDressed = new Task(context.getString(R.string.get_dressed));
        Task combHair = new Task(context.getString(R.string.comb_hair));
        Task putDownPajamas = new Task(context.getString(R.string.put_down_pajamas));
        Task drinkCocoa = new Task(context.getString(R.string.drink_cocoa));
        Task selectToy = new Task(context.getString(R.string.select_toy));
        Task collectToys = new Task(context.getString(R.string.collect_toys));
        Task changeClothes = new Task(context.getString(R.string.change_clothes));

        ArrayList<Task> sampleTasks = new ArrayList<>();
        // The branches compare against localized strings. A title saved under another locale
        // matches none of them and returns an empty list.
        if (groupTaskTitle.equals(context.getString(R.string.day_tasks))) {
            sampleTasks.add(doHomework);
            sampleTasks.add(brushShoes);
            sampleTasks.add(washTheDishes);
            sampleTasks.add(wipeOffTheDust);
            sampleTasks.add(cleanTheRoom);
            sampleTasks.add(reading);
            sampleTasks.add(helpWithCooking);
        } else if(groupTaskTitle.equals(context.getString(R.string.before_kindergarten))) {
            sampleTasks.add(washUp);
            sampleTasks.add(brushTeeth);
            sampleTasks.add(makeTheBed);
            sampleTasks.add(drinkCocoa);

            sampleTasks.add(getDressed);
            sampleTasks.add(combHair);
            sampleTasks.add(putDownPajamas);
            sampleTasks.add(selectToy);
        } else if(groupTaskTitle.equals(context.getString(R.string.before_school))) {
            sampleTasks.add(washUp);
            sampleTasks.add(brushTeeth);
            sampleTasks.add(makeTheBed);
            sampleTasks.add(haveBreakfast);
            sampleTasks.add(getDressed);
            sampleTasks.add(combHair);
            sampleTasks.add(putDownPajamas);
        } else if(groupTaskTitle.equals(context.getString(R.string.before_go_to_bed))) {
            sampleTasks.add(collectToys);
            sampleTasks.add(changeClothes);
            sampleTasks.add(drinkCocoa);
            sampleTasks.add(brushTeeth);
            sampleTasks.add(washUp);
        }

        // Empty when no branch matched; it is never null.
        return sampleTasks;
    }

    public static Bitmap getSampleImage(Context context, String groupTaskTitle) {
        // Integer rather than int, so that null can mean "no title matched" apart from any real
        // resource id.
        Integer resId = null;

        if (groupTaskTitle.equals(context.getString(R.string.day_tasks))) {
            resId = R.drawable.grouptask_sample_day_tasks;
        } else if(groupTaskTitle.equals(context.getString(R.string.before_kindergarten))) {
            resId = R.drawable.grouptask_sample_kindergarten;
        } else if(groupTaskTitle.equals(context.getString(R.string.before_school))) {
            resId = R.drawable.grouptask_sample_before_school;
        } else if(groupTaskTitle.equals(context.getString(R.string.before_go_to_bed))) {
            resId = R.drawable.grouptask_sample_before_go_to_bed;
        }

        if (resId != null) {
            // Sample routine images are decoded with the larger 512 size argument. The per-task
            // images below use 128.
            return ImageHelper.decodeFile(context, resId, 512);
        }
        return null;
    }

    /**
     * Maps each sample task title to its own drawable. The day-tasks titles come first, and the
     * morning and bedtime titles come after them.
     */
    static Bitmap getSampleTaskImage(Context context, String taskTitle) {
        Integer resId = null;

        // day tasks
        if(taskTitle.equals(context.getString(R.string.do_homework))) {
            resId = R.drawable.task_do_homework;
        } else if(taskTitle.equals(context.getString(R.string.brush_shoes))) {
            resId = R.drawable.task_brush_shoes;
        } else if(taskTitle.equals(context.getString(R.string.wash_the_dishes))) {
            resId = R.drawable.task_wash_the_dishes;
        } else if(taskTitle.equals(context.getString(R.string.wipe_off_the_dust))) {
            resId = R.drawable.task_wipe_off_the_dust;
        } else if(taskTitle.equals(context.getString(R.string.clean_the_room))) {
            resId = R.drawable.task_clean_the_room;
        } else if(taskTitle.equals(context.getString(R.string.read_a_book))) {
            resId = R.drawable.task_reading;
        } else if(taskTitle.equals(context.getString(R.string.help_to_cook))) {
            resId = R.drawable.task_cooking;
        }

        else if(taskTitle.equals(context.getString(R.string.brush_teeth))) {
            resId = R.drawable.task_brush_teeth;
        } else if(taskTitle.equals(context.getString(R.string.make_the_bed))) {
            resId = R.drawable.task_make_the_bed;
        } else if(taskTitle.equals(context.getString(R.string.have_breakfast))) {
            resId = R.drawable.task_have_breakfast;
        } else if(taskTitle.equals(context.getString(R.string.get_dressed))) {
            resId = R.drawable.task_get_dressed;
        } else if(taskTitle.equals(context.getString(R.string.comb_hair))) {
            resId = R.drawable.task_comb_hair;
        } else if(taskTitle.equals(context.getString(R.string.put_down_pajamas))) {
            resId = R.drawable.task_put_down_pajamas;
        } else if(taskTitle.equals(context.getString(R.string.drink_cocoa))) {
            resId = R.drawable.task_drink_cocoa;
        } else if(taskTitle.equals(context.getString(R.string.select_toy))) {
            resId = R.drawable.task_select_toy;
        } else if(taskTitle.equals(context.getString(R.string.collect_toys))) {
            resId = R.drawable.task_collect_toys;
        } else if(taskTitle.equals(context.getString(R.string.change_clothes))) {
            // change_clothes has no drawable of its own here and reuses the get-dressed image.
            resId = R.drawable.task_get_dressed;
        } else if(taskTitle.equals(context.getString(R.string.wash_up))) {
            resId = R.drawable.task_wash_up;
        }

        // A title outside the sample set returns null, so callers must handle a missing image.
        if (resId != null) {
            return ImageHelper.decodeFile(context, resId, 128);
        }
        return null;
    }

    /**
     * Only stores the index. Rows change on screen only after the caller notifies the adapter and
     * they are bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }
}
