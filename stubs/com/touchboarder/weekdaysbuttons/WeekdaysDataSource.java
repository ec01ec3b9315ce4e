// Stand-in for the TouchBoarder weekdays-buttons-bar library (not served by any registry): puts
// seven day buttons into the ViewGroup with the given id; a tap toggles a day and calls the
// Callback. Each button's picture comes from the TextDrawableListener.
package com.touchboarder.weekdaysbuttons;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class WeekdaysDataSource {
    private final AppCompatActivity mActivity;
    private final int mAttachId;
    private final View mParentView;
    private final ArrayList<WeekdaysDataItem> mItems = new ArrayList<>();
    private int mViewWidth;
    private int mViewHeight;
    private int mViewMargin;
    private TextDrawableListener mTextDrawableListener;
    private Callback mCallback;
    private ViewGroup mContainer;

    public interface Callback {
        void onWeekdaysItemClicked(int attachId, WeekdaysDataItem item);

        void onWeekdaysSelected(int attachId, ArrayList<WeekdaysDataItem> items);
    }

    public interface TextDrawableListener {
        Drawable onDrawTextDrawable(int position, int calendarDayID, String label, boolean isSelected);
    }

    public WeekdaysDataSource(AppCompatActivity activity, int attachId, View parentView) {
        mActivity = activity;
        mAttachId = attachId;
        mParentView = parentView;
        setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
    }

    /**
     * Orders the seven days starting with the given Calendar day; selections are kept.
     */
    public WeekdaysDataSource setFirstDayOfWeek(int calendarDayId) {
        boolean[] selected = new boolean[8];
        for (WeekdaysDataItem item : mItems) {
            selected[item.mCalendarDayId] = item.mSelected;
        }
        String[] labels = new DateFormatSymbols().getShortWeekdays();
        mItems.clear();
        for (int i = 0; i < 7; i++) {
            int day = (calendarDayId - 1 + i) % 7 + 1;
            mItems.add(new WeekdaysDataItem(day, labels[day], selected[day]));
        }
        return this;
    }

    public WeekdaysDataSource setViewWidth(int width) {
        mViewWidth = width;
        return this;
    }

    public WeekdaysDataSource setViewHeight(int height) {
        mViewHeight = height;
        return this;
    }

    public WeekdaysDataSource setViewMargin(int margin) {
        mViewMargin = margin;
        return this;
    }

    public WeekdaysDataSource setOnTextDrawableListener(TextDrawableListener listener) {
        mTextDrawableListener = listener;
        return this;
    }

    /**
     * Selects exactly the given Calendar days (Calendar.MONDAY ...).
     */
    public WeekdaysDataSource setSelectedDays(int... calendarDayIds) {
        for (WeekdaysDataItem item : mItems) {
            item.mSelected = false;
            for (int day : calendarDayIds) {
                if (item.mCalendarDayId == day) {
                    item.mSelected = true;
                }
            }
        }
        redraw();
        return this;
    }

    /**
     * One flag per button in display order; missing flags count as not selected.
     */
    public WeekdaysDataSource setSelectedDays(boolean[] days) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).mSelected = i < days.length && days[i];
        }
        redraw();
        return this;
    }

    public void selectAll(boolean select) {
        for (WeekdaysDataItem item : mItems) {
            item.mSelected = select;
        }
        redraw();
    }

    public boolean isAllDaysSelected() {
        for (WeekdaysDataItem item : mItems) {
            if (!item.mSelected) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<WeekdaysDataItem> getWeekdaysItems() {
        return mItems;
    }

    /**
     * (Re)builds the buttons inside the view with the attach id.
     */
    public WeekdaysDataSource start(Callback callback) {
        mCallback = callback;
        mContainer = (ViewGroup) (mParentView != null ? mParentView.findViewById(mAttachId)
                : mActivity.findViewById(mAttachId));
        mContainer.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            final WeekdaysDataItem item = mItems.get(i);
            ImageView button = new ImageView(mActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mViewWidth, mViewHeight);
            params.setMargins(mViewMargin, mViewMargin, mViewMargin, mViewMargin);
            button.setLayoutParams(params);
            button.setContentDescription(item.mLabel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.mSelected = !item.mSelected;
                    redraw();
                    mCallback.onWeekdaysItemClicked(mAttachId, item);
                    mCallback.onWeekdaysSelected(mAttachId, mItems);
                }
            });
            mContainer.addView(button);
        }
        redraw();
        return this;
    }

    private void redraw() {
        if (mContainer == null) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            WeekdaysDataItem item = mItems.get(i);
            ImageView button = (ImageView) mContainer.getChildAt(i);
            button.setSelected(item.mSelected);
            button.setImageDrawable(mTextDrawableListener.onDrawTextDrawable(
                    i, item.mCalendarDayId, item.mLabel, item.mSelected));
        }
    }
}
