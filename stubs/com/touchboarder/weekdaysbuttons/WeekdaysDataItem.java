// Stand-in for the TouchBoarder weekdays-buttons-bar library (not served by any registry): one day
// button's state.
package com.touchboarder.weekdaysbuttons;

public class WeekdaysDataItem {
    final int mCalendarDayId;
    final String mLabel;
    boolean mSelected;

    WeekdaysDataItem(int calendarDayId, String label, boolean selected) {
        mCalendarDayId = calendarDayId;
        mLabel = label;
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
