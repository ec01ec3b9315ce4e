/*
 * Shows one group's tasks for a child as an abstract RecyclerView adapter, with not-done tasks
 * first and done tasks after. It also works out the map geometry and flag positions that
 * subclasses use to draw the map. The constructor loads the tasks through DBHelper and sorts them.
 * It then measures the screen and either restores saved flag coordinates or generates random ones
 * and stores them, and finally calls setupMap. Binding loads each task image on a background
 * thread, then styles the row on the UI thread and attaches a click handler. That handler toggles
 * the task's done state, picks the row's new index and, 400 ms later, moves the row and calls
 * moveCharacter. The context must be a ChildActivity, because the constructor casts it both to
 * Activity and to ChildActivity.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.Task;
import kz.meltarex.uspevayka.viewholder.ChildTasksViewHolder;

public abstract class ChildTasksAdapter extends RecyclerView.Adapter<ChildTasksViewHolder> {
    protected boolean mIsInPortraitOrientation;
    /**
     * Shared by every row. It is cleared when a click starts a toggle and set again only after the
     * delayed move has run, so any further click in the list during those 400 ms is ignored.
     */
    private boolean mAvailableToClick = true;
    private Context mContext;
    private DBHelper mDBHelper;

    protected int mMapAbsoluteWidthPx, mMapAbsoluteHeightPx, mCharacterXPosition, mCharacterYPosition,
            mFlagSize, mCharacterWidthPx, mCharacterHeightPx, mStatusBarHeightPx;
    protected ArrayList<Task> mTasks = new ArrayList<>();
    /**
     * Flag coordinates in map pixels, one pair for each task after the first, so with n tasks each
     * list holds n - 1 entries; index k of both lists belongs to the same flag.
     */
    protected ArrayList<Float> mXPositions = new ArrayList<>();
    protected ArrayList<Float> mYPositions = new ArrayList<>();
    protected ArrayList<ImageView> mFlagsImageViews = new ArrayList<>();

    protected ChildTasksAdapter(Context context, int groupTaskId) {
        mContext = context;
        mDBHelper = new DBHelper(mContext);
        // The group's tasks come back ordered by task_order, and the stable sort below keeps that
        // order inside the not-done block and inside the done block.
        mTasks.addAll(mDBHelper.query().getTasks("task_group_task_id = ?",
                new String[]{String.valueOf(groupTaskId)}, "task_order"));

        //Sort by done or not
        Collections.sort(mTasks, new Comparator<Task>() {
            @Override
            public int compare(Task t1, Task t2) {
                return t1.isDone() && !t2.isDone() ? 1 : !t1.isDone() && t2.isDone() ? -1 : 0;
            }
        });

        int orientation = mContext.getResources().getConfiguration().orientation;

        // определяем ширину и высоту экрана
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // высота статусбара
        mStatusBarHeightPx = mContext.getResources().getDimensionPixelSize(
                mContext.getResources().getIdentifier("status_bar_height", "dimen", "android"));

        int marginPx = (int) mContext.getResources().getDimension(R.dimen.margin_extra_short);

        // Width and height are taken in portrait terms, so in landscape the shorter screen side
        // becomes the width. For a 1920x1080 landscape screen with an 8 px margin, the width is
        // 1080 - 16 = 1064 and the height is 1920 - status bar - 16.
        mMapAbsoluteWidthPx = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                dm.widthPixels - marginPx * 2 : dm.heightPixels - marginPx * 2;
        mMapAbsoluteHeightPx = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                dm.heightPixels - mStatusBarHeightPx - marginPx * 2 :
                dm.widthPixels - mStatusBarHeightPx - marginPx * 2;

        mFlagSize = (int) mContext.getResources().getDimension(R.dimen.flagSize);

        // Uses the character view's current size to keep flags half a character away from the
        // map's side edges.
        mCharacterWidthPx = ((ChildActivity) mContext).getCharacterOnMap().getWidth();
        mCharacterHeightPx = ((ChildActivity) mContext).getCharacterOnMap().getHeight();

        // Saved coordinates are colon-separated floats. String.split drops the empty element after
        // the final colon, so "10.0:20.0:" yields two entries.
        String[] savedFlagsXPositions = mDBHelper.query().getFlagsXPositions(groupTaskId) != null ?
                mDBHelper.query().getFlagsXPositions(groupTaskId).split(":") : null;
        String savedFlagsYPositionsString = mDBHelper.query().getFlagsYPositions(groupTaskId);
        String[] savedFlagsYPositions = savedFlagsYPositionsString != null ?
                savedFlagsYPositionsString.split(":") : null;

        // Saved values are reused only when both strings exist and hold exactly one entry for each
        // task after the first. Any other count, for example after the number of tasks changed,
        // discards them and new positions are generated. A value that is not a float makes
        // parseFloat throw.
        if (savedFlagsXPositions != null && savedFlagsYPositions != null &&
                savedFlagsXPositions.length == savedFlagsYPositions.length &&
                savedFlagsXPositions.length == mTasks.size() - 1) {
            for (int i = 0; i < savedFlagsXPositions.length; i++) {
                mXPositions.add(Float.parseFloat(savedFlagsXPositions[i]));
                mYPositions.add(Float.parseFloat(savedFlagsYPositions[i]));
            }
        } else {
            String positionX = "";
            String positionY = "";

            // Integer division cuts the map height into size + 1 horizontal bands; for example
            // 1000 px with 4 tasks gives 200 px bands.
            float differentY = mMapAbsoluteHeightPx / (mTasks.size() + 1);

            // Starts at 1, so no flag is made for the first task and one flag is made for each
            // task after it.
            for (int i = 1; i < mTasks.size(); i++) {
                float xPosition = (float) (Math.random() * mMapAbsoluteWidthPx / 2);
                // Odd i adds half the width and lands in the right half, even i stays in the left
                // half, so consecutive flags alternate sides.
                if ((i + 1) % 2 == 0) {
                    xPosition += mMapAbsoluteWidthPx / 2;
                }

                // Shifts x by half the character width, computed with integer division, when the
                // character would overflow the right or the left edge.
                if (xPosition + mCharacterWidthPx / 2 > mMapAbsoluteWidthPx) {
                    xPosition -= mCharacterWidthPx / 2;
                }
                if (xPosition - mCharacterWidthPx / 2 < 1) {
                    xPosition += mCharacterWidthPx / 2;
                }

                // Flag i falls in band i, between differentY * i and differentY * (i + 1). With
                // 200 px bands, flag 1 lies in [200, 400), so flags descend the map in order.
                float yPosition = (float) (Math.random() * differentY + differentY * i);

                //Now we should remember randon position;
                positionX += xPosition + ":";
                positionY += yPosition + ":";

                mXPositions.add(xPosition);
                mYPositions.add(yPosition);
            }

            //Now we should remember randon position;
            mDBHelper.removeMapPositions(groupTaskId);
            mDBHelper.saveMapPositions(groupTaskId, positionX, positionY);
        }

        // setupMap runs while this base constructor is still executing, so field initializers
        // declared in the subclass have not run yet when it is called.
        setupMap(orientation);
    }

    @Override
    public ChildTasksViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_child, parent, false);

        return new ChildTasksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChildTasksViewHolder holder, final int position) {
        final Task task = mTasks.get(position);

        holder.tvTaskName.setText(task.getTitle());

        // The image comes from the file named "task" plus the task id; if no image is loaded, the
        // bundled task_sample drawable is decoded instead.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap taskImage = new ImageHelper(mContext).setFileName("task" + task.getId()).load();
                if (taskImage == null)
                    taskImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.task_sample);

                final Bitmap finalTaskImage = taskImage;

                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The click listener is attached only after the image has loaded, so
                            // the row does not react to taps before then.
                            customizeView(holder, finalTaskImage, task.isDone());

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // getAdapterPosition gives the row's current index, which can
                                    // differ from the bound position after earlier moves. It gives
                                    // -1 when the row is no longer in the list, and the check
                                    // below rejects that.
                                    final int currentPosition = holder.getAdapterPosition();

                                    if (mAvailableToClick && currentPosition >= 0 && currentPosition <= getItemCount() - 1) {
                                        mAvailableToClick = false;

                                        // The new state is the inverse of the stored one;
                                        // updateDoneStatus sets it on the task here and writes it
                                        // to the database on a background thread.
                                        final boolean isTaskDone = !mTasks.get(currentPosition).isDone();
                                        updateDoneStatus(currentPosition, isTaskDone);
                                        customizeView(holder, finalTaskImage, isTaskDone);

                                        int newPosition = -1;
                                        int minMaxDifference = -1;

                                        int lastNotDoneIndex = -1;

                                        boolean hasChanged = false;

                                        // Ищем новую позицию задания по ближайшему порядковому номеру
                                        for (int j = 0; j < mTasks.size(); j++) {
                                            if (j != currentPosition) {

                                                if (!mTasks.get(j).isDone())
                                                    lastNotDoneIndex = j;

                                                // Among the other tasks already in the new state,
                                                // the one with the nearest larger task_order is
                                                // chosen, and the row goes just before it. A task
                                                // that becomes done finds j after itself, and j
                                                // shifts left by one once the row is removed, hence
                                                // j - 1. A reopened task finds j before itself,
                                                // which keeps its index. Example: with orders 3, 1
                                                // (done), 2 (done), reopening order 1 picks order 3
                                                // at j = 0 and gives 1, 3, 2.
                                                int difference = mTasks.get(j).getOrder() - mTasks.get(currentPosition).getOrder();
                                                if (mTasks.get(j).isDone() == isTaskDone && difference > 0 && (difference < minMaxDifference || minMaxDifference == -1)) {
                                                    minMaxDifference = difference;

                                                    newPosition = isTaskDone ? j - 1 : j;
                                                    hasChanged = true;
                                                }
                                            }
                                        }

                                        // When no such task exists, a done task goes to the end,
                                        // and a reopened task goes right after the last other
                                        // not-done task, or to the top if there is none. Example:
                                        // with orders 1, 2, 3 all not done, finishing order 1
                                        // gives newPosition 2 and the list 2, 3, 1.
                                        if (!hasChanged) {
                                            newPosition = isTaskDone ? mTasks.size() - 1 : lastNotDoneIndex != -1 ? lastNotDoneIndex + 1 : 0;
                                        }

                                        final int finalNewPosition = newPosition;

                                        // During the 400 ms the row keeps its place with its new
                                        // styling. Clicks stay blocked until the move and
                                        // moveCharacter have both run.
                                        holder.itemView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses the index captured at click time, and
                                                // newPosition counts in the list after this row is
                                                // removed.
                                                swapTasks(currentPosition, finalNewPosition);

                                                moveCharacter(isTaskDone, true);

                                                mAvailableToClick = true;
                                            }
                                        }, 400);
                                    }

                                }
                            });
                        }

                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    // Обновляем в БД информацию с выполнено задание или нет
    private void updateDoneStatus(final int position, final boolean isDone) {
        // Positions outside the list are ignored. The in-memory flag changes at once so the
        // reordering code sees the new state, while the database write runs later on a background
        // thread.
        if (position >= 0 && position < mTasks.size()) {
            final Task task = mTasks.get(position);
            task.setDone(isDone);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mDBHelper.update().taskDone(task.getId(), isDone);
                }
            });
        }
    }

    // Перересовываем изображение и его задний фона цвет (если задание выполнено)
    private void customizeView(final ChildTasksViewHolder holder, final Bitmap taskImage, final boolean isTaskDone) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A blank bitmap of the same size is created every time, but it is filled with a
                // grey copy only for done tasks; for not-done tasks the original image is shown.
                final Bitmap bmpMonochrome = Bitmap.createBitmap(taskImage.getWidth(), taskImage.getHeight(), Bitmap.Config.ARGB_8888);

                if (isTaskDone) {
                    Canvas canvas = new Canvas(bmpMonochrome);
                    ColorMatrix ma = new ColorMatrix();
                    // Saturation 0 maps every colour to grey.
                    ma.setSaturation(0);

                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(ma));
                    canvas.drawBitmap(taskImage, 0, 0, paint);
                }

                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.ivTaskImage != null)
                                holder.ivTaskImage.setImageBitmap(isTaskDone ? bmpMonochrome : taskImage);
                        }
                    });
                }
            }
        });

        // These steps run at once on the calling thread, while the image swap arrives later from
        // the background task. The check mark's drawable must implement Animatable, or the cast
        // throws.
        holder.ivCheckMark.setVisibility(isTaskDone ? View.VISIBLE : View.GONE);
        if (isTaskDone)
            ((Animatable) holder.ivCheckMark.getDrawable()).start();

        // Transparent clears the done highlight.
        holder.itemView.setBackgroundColor(isTaskDone ? ContextCompat.getColor(mContext, R.color.doneTaskBackground) : Color.TRANSPARENT);
    }

    // Меняем таски местами
    private void swapTasks(int position1, int position2) {
        // position2 is an index into the list after the removal. Separate remove and insert
        // notifications make RecyclerView animate the row out of its old slot and into its new
        // one.
        if (position1 != position2) {
            Task movedTask = mTasks.get(position1);
            mTasks.remove(position1);
            notifyItemRemoved(position1);
            mTasks.add(position2, movedTask);
            notifyItemInserted(position2);
        }
    }

    // Возвращает кол-во выполненных заданий
    protected int getDoneTasksCount() {
        int doneTasksCount = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (mTasks.get(i).isDone())
                doneTasksCount++;
        }

        return doneTasksCount;
    }

    public abstract void showPrize();

    /**
     * Called once from the constructor with the current orientation.
     */
    public abstract void setupMap(int orientation);

    /**
     * Called after each toggle, once the row has been moved, with the task's new done state and
     * animation requested.
     */
    public abstract void moveCharacter(boolean isTaskDone, boolean withAnimation);

    public abstract void findPositionToCharacter();
}
