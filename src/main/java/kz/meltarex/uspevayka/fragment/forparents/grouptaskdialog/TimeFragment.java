/*
 * Collects a start time, an end time and a set of weekdays for a group task, checks them and
 * copies them into a GroupTask. newInstance puts the task in the arguments, onCreate reads it
 * back, and onCreateView builds two time fields that open TimePickerDialogs, the weekday buttons
 * and a select-all checkbox, then fills them from the task. Weekdays travel as a comma-separated
 * string of booleans, written by getSelectedDaysFromWeekdaysData and read by setSelectedDays. That
 * writer also recomputes mIsAllDaysInactive, which setInfoAt reads right after calling it.
 * Rotation keeps the entered values through onSaveInstanceState and onViewStateRestored.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.touchboarder.weekdaysbuttons.WeekdaysDataItem;
import com.touchboarder.weekdaysbuttons.WeekdaysDataSource;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.model.GroupTask;

/**
 * Used as one page of the group-task dialog: the dialog calls setInfoAt through the
 * GroupTaskDialog interface to pull this page's values into the task it is building.
 */
public class TimeFragment extends Fragment
        implements GroupTaskMainInformationFragment.GroupTaskDialog,
        Serializable {

    public static final String TAG = "TimeFragment";

    /**
     * Public because it is the argument key newInstance and onCreate share; the three private keys
     * below are used only in the saved-state bundle.
     */
    public static final String ARG_GROUPTASK = "arg_grouptask";
    private static final String ARG_START_TIME = "arg_start_time";
    private static final String ARG_END_TIME = "arg_end_time";
    private static final String ARG_WEEKDAYS = "arg_weekdays";

    /**
     * Read only when the view is built, to pre-fill the fields; setInfoAt writes into the task it
     * is given, not into this field.
     */
    private GroupTask mGroupTask;
    private EditText mStartAtTime;
    private EditText mEndAtTime;
    private CheckBox mCheckBox;
    private WeekdaysDataSource mWeekdaysDataSource;
    /**
     * True when no weekday button is selected; it is correct only right after
     * getSelectedDaysFromWeekdaysData has run.
     */
    private boolean mIsAllDaysInactive;

    /**
     * With a null task the key is simply left out, so onCreate leaves mGroupTask null and the page
     * opens with empty times and the default Monday–Friday selection.
     */
    public static TimeFragment newInstance(GroupTask groupTask) {
        Bundle args = new Bundle();
        if(groupTask != null) {
            args.putSerializable(ARG_GROUPTASK, groupTask);
        }
        TimeFragment timeFragment = new TimeFragment();
        timeFragment.setArguments(args);
        return timeFragment;
    }

    /**
     * Times are saved as the displayed "HH:mm" text and weekdays as the boolean string, the same
     * formats the GroupTask fields use, so restoring can reuse setSelectedDays.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_START_TIME, mStartAtTime.getText().toString());
        outState.putString(ARG_END_TIME, mEndAtTime.getText().toString());
        outState.putString(ARG_WEEKDAYS, getSelectedDaysFromWeekdaysData());
    }

    /**
     * Runs after onCreateView, so values restored here replace the ones just pre-filled from
     * mGroupTask; each key is checked on its own so a partial bundle still restores what it has.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARG_START_TIME)) {
                mStartAtTime.setText(savedInstanceState.getString(ARG_START_TIME));
            }
            if(savedInstanceState.containsKey(ARG_END_TIME)) {
                mEndAtTime.setText(savedInstanceState.getString(ARG_END_TIME));
            }
            if(savedInstanceState.containsKey(ARG_WEEKDAYS)) {
                setSelectedDays(savedInstanceState.getString(ARG_WEEKDAYS));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments lack this key when newInstance got a null task.
        if(getArguments() != null && getArguments().containsKey(ARG_GROUPTASK)) {
            mGroupTask = (GroupTask) getArguments().getSerializable(ARG_GROUPTASK);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_task_time, container, false);

        mStartAtTime = (EditText) view.findViewById(R.id.etTimeStart);
        mStartAtTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog opens at the field's current value; with an empty field it
                        // falls back to the current clock time.
                        Calendar currentTime = Calendar.getInstance();

                        int hour;
                        if(mStartAtTime.getText().toString().length() != 0) {
                            // The text is always "HH:mm" when set by this class, so split(":")
                            // gives hour then minute, e.g. "09:45" opens the picker at 9 and 45.
                            hour = Integer.parseInt(mStartAtTime.getText().toString().split(":")[0]);
                        } else {
                            hour =  currentTime.get(Calendar.HOUR_OF_DAY);
                        }
                        int minute;
                        if(mStartAtTime.getText().toString().length() != 0) {
                            minute = Integer.parseInt(mStartAtTime.getText().toString().split(":")[1]);
                        } else {
                            minute =  currentTime.get(Calendar.MINUTE);
                        }

                        // A fresh title view is inflated for every dialog because a view can
                        // belong to only one dialog window.
                        View dialogViewStartAtTime = inflater.inflate(R.layout.time_picker_title, null);

                        TextView dialogTitleStartAtTime = (TextView) dialogViewStartAtTime.findViewById(
                                R.id.timePickerTitle);
                        dialogTitleStartAtTime.setText(R.string.start_at_time);

                        // The last constructor argument true puts the picker in 24-hour mode,
                        // matching the "HH:mm" text.
                        TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour,
                                                          int selectedMinute) {

                                        String hour = String.valueOf(selectedHour);
                                        String minute = String.valueOf(selectedMinute);

                                        // Pads single digits so the text is always two digits
                                        // each, e.g. 7 and 5 become "07:05".
                                        if(hour.length() == 1) {
                                            hour = "0" + hour;
                                        }

                                        if(minute.length() == 1) {
                                            minute = "0" + minute;
                                        }

                                        String startTime = hour + ":" + minute;
                                        mStartAtTime.setText(startTime);

                                        // Move the end time 30 minutes past the start if it is empty or earlier
                                        int endHour;
                                        // The end time is replaced when it is empty, its hour is
                                        // earlier, or its hour matches the padded start hour and
                                        // its minute is earlier; an end time equal to the start is
                                        // left unchanged.
                                        if(mEndAtTime.getText().toString().length() == 0
                                                || Integer.valueOf(mEndAtTime.getText()
                                                .toString().split(":")[0]) < selectedHour
                                                || (mEndAtTime.getText()
                                                .toString().split(":")[0].equals(hour)
                                                && Integer.valueOf(mEndAtTime.getText()
                                                .toString().split(":")[1]) < selectedMinute)) {

                                            // Proposes an end 30 minutes after the start, carrying
                                            // into the hour: 10:20 gives 10:50, 23:45 gives minute
                                            // 75, so hour 24 wraps to 0 and minute becomes 15,
                                            // i.e. "00:15".
                                            if (selectedMinute + 30 > 59) {
                                                endHour = selectedHour + 1;
                                            } else {
                                                endHour = selectedHour;
                                            }
                                            if (endHour >= 24) {
                                                endHour = endHour - 24;
                                            }
                                            int endMinute;
                                            if (selectedMinute + 30 > 59) {
                                                endMinute = selectedMinute + 30 - 60;
                                            } else {
                                                endMinute = selectedMinute + 30;
                                            }
                                            String endHourString = String.valueOf(endHour);
                                            String minuteString = String.valueOf(endMinute);
                                            if (endHourString.length() == 1) {
                                                endHourString = "0" + endHourString;
                                            }
                                            if (minuteString.length() == 1) {
                                                minuteString = "0" + minuteString;
                                            }
                                            String endTime = endHourString + ":" + minuteString;
                                            mEndAtTime.setText(endTime);
                                            // Opens the end-time picker at the proposed time so
                                            // the user can confirm or adjust it straight away.
                                            mEndAtTime.callOnClick();
                                        }
                                        // Clears the error that setInfoAt puts on an empty start
                                        // field.
                                        mStartAtTime.setError(null);
                                    }
                                },
                                hour, minute, true);
                        timePicker.setCustomTitle(dialogViewStartAtTime);
                        // The window can be null, so the transparent background is set only when
                        // it exists.
                        if (timePicker.getWindow() != null) {
                            timePicker.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        timePicker.show();
                    }
                });

        // Same picker flow as the start field, but choosing an end time never changes the start
        // time.
        mEndAtTime = (EditText) view.findViewById(R.id.etTimeEnd);
        mEndAtTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar currentTime = Calendar.getInstance();

                        int hour;
                        if(mEndAtTime.getText().toString().length() != 0) {
                            hour = Integer.parseInt(mEndAtTime.getText().toString().split(":")[0]);
                        } else {
                            hour =  currentTime.get(Calendar.HOUR_OF_DAY);
                        }
                        int minute;
                        if(mEndAtTime.getText().toString().length() != 0) {
                            minute = Integer.parseInt(mEndAtTime.getText().toString().split(":")[1]);
                        } else {
                            minute =  currentTime.get(Calendar.MINUTE);
                        }

                        View dialogViewEndAtTime = inflater.inflate(R.layout.time_picker_title, null);

                        TextView dialogTitleEndAtTime = (TextView) dialogViewEndAtTime.findViewById(
                                R.id.timePickerTitle);
                        dialogTitleEndAtTime.setText(R.string.end_at_time);

                        TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour,
                                                          int selectedMinute) {

                                        String hour = String.valueOf(selectedHour);
                                        String minute = String.valueOf(selectedMinute);

                                        if(hour.length() == 1) {
                                            hour = "0" + hour;
                                        }

                                        if(minute.length() == 1) {
                                            minute = "0" + minute;
                                        }

                                        String endTime = hour + ":" + minute;
                                        mEndAtTime.setText(endTime);
                                        mEndAtTime.setError(null);
                                    }
                                },
                                hour, minute, true);
                        timePicker.setCustomTitle(dialogViewEndAtTime);
                        if (timePicker.getWindow() != null) {
                            timePicker.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        timePicker.show();
                    }
                });

        // Must run before the pre-fill below, because setSelectedDays calls into
        // mWeekdaysDataSource, which is created here.
        setupWeekdaysButtons(view);

        mCheckBox = (CheckBox) view.findViewById(R.id.cbCheckAll);
        // Clicking selects or clears every day at once; the weekday callback keeps the box in step
        // when single days are toggled.
        mCheckBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWeekdaysDataSource.selectAll(mCheckBox.isChecked());
                    }
                });

        // Fills the page from the task passed to newInstance; each field is set only when the task
        // holds a value for it.
        if(mGroupTask != null) {
            if (mGroupTask.getStartAtTime() != null) {
                mStartAtTime.setText(mGroupTask.getStartAtTime());
            }
            if (mGroupTask.getEndAtTime() != null) {
                mEndAtTime.setText(mGroupTask.getEndAtTime());
            }
            if (mGroupTask.getDaysOfWeek() != null) {
                setSelectedDays(mGroupTask.getDaysOfWeek());
            }
        }

        return view;
    }

    /**
     * Checks run in order and stop at the first failure: an empty start marks only the start
     * field, an empty end then marks the end field, and the times must pass before days are
     * checked. Failure is shown through field errors and toasts only, and the task is then left
     * untouched.
     */
    @Override
    public void setInfoAt(GroupTask groupTask) {
        boolean isSetTimeCorrect = true;
        if(mStartAtTime.getText().toString().length() == 0) {
            mStartAtTime.setError(getString(R.string.enter_error));
            isSetTimeCorrect = false;
        }
        if(isSetTimeCorrect && mEndAtTime.getText().toString().length() == 0) {
            mEndAtTime.setError(getString(R.string.enter_error));
            isSetTimeCorrect = false;
        }
        if(isSetTimeCorrect) {
            // Both times parse onto the same day, so the end must be strictly later: 09:00–09:30
            // passes, while 23:45–00:15 gives a negative difference and shows the toast. On a
            // ParseException the trace is printed and the flag keeps its value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            try {
                Date start = dateFormat.parse(mStartAtTime.getText().toString());
                Date end = dateFormat.parse(mEndAtTime.getText().toString());
                isSetTimeCorrect = end.getTime() - start.getTime() > 0;
                if (!isSetTimeCorrect) {
                    Toast.makeText(getActivity(), R.string.end_time_has_to_be, Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Called before mIsAllDaysInactive is read, because this call is what recomputes the flag.
        String selectedDays = getSelectedDaysFromWeekdaysData();
        if(isSetTimeCorrect && mIsAllDaysInactive) {
            Toast.makeText(getActivity(), R.string.days_not_selected, Toast.LENGTH_SHORT).show();
            isSetTimeCorrect = false;
        }

        // All three fields are written together, and only when every check passed.
        if(isSetTimeCorrect) {
            groupTask.setStartAtTime(mStartAtTime.getText().toString());
            groupTask.setEndAtTime(mEndAtTime.getText().toString());
            groupTask.setDaysOfWeek(selectedDays);
        }
    }

    /**
     * Keeps the select-all checkbox in step with the individual day buttons.
     */
    private WeekdaysDataSource.Callback callback = new WeekdaysDataSource.Callback() {
        @Override
        public void onWeekdaysItemClicked(int attachId, WeekdaysDataItem weekdaysDataItem) {
            // mCheckBox is assigned only after setupWeekdaysButtons has run, so this check guards
            // calls made before then.
            if(mCheckBox != null) {
                mCheckBox.setChecked(mWeekdaysDataSource.isAllDaysSelected());
            }
        }

        @Override
        public void onWeekdaysSelected(int attachId, ArrayList<WeekdaysDataItem> arrayList) {

        }
    };

    /**
     * Casts the host to AppCompatActivity, so the fragment must sit in one. Weeks start on Monday,
     * buttons are square (width and height use the same dimension) and Monday to Friday are
     * selected until stored days replace them.
     */
    public void setupWeekdaysButtons(View parentView) {
        mWeekdaysDataSource = new WeekdaysDataSource((AppCompatActivity) getActivity(), R.id.rvSetupWeekdays, parentView)
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setViewHeight((int) getActivity().getResources().getDimension(R.dimen.weekdays_button_default_height))
                .setViewWidth((int) getActivity().getResources().getDimension(R.dimen.weekdays_button_default_height))
                .setViewMargin((int) getActivity().getResources().getDimension(R.dimen.weekdays_button_default_margin))
                .setSelectedDays(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)
                .setOnTextDrawableListener(new WeekdaysDataSource.TextDrawableListener() {
                    @Override
                    public Drawable onDrawTextDrawable(int position, int calendarDayID, String label, boolean isSelected) {
                        String resultLabel;
                        // Maps each Calendar day constant to a string resource; any other ID keeps
                        // the label the library supplies.
                        switch (calendarDayID) {
                            case Calendar.SUNDAY:
                                resultLabel = getString(R.string.sunday);
                                break;
                            case Calendar.MONDAY:
                                resultLabel = getString(R.string.monday);
                                break;
                            case Calendar.TUESDAY:
                                resultLabel = getString(R.string.tuesday);
                                break;
                            case Calendar.WEDNESDAY:
                                resultLabel = getString(R.string.wednesday);
                                break;
                            case Calendar.THURSDAY:
                                resultLabel = getString(R.string.thursday);
                                break;
                            case Calendar.FRIDAY:
                                resultLabel = getString(R.string.friday);
                                break;
                            case Calendar.SATURDAY:
                                resultLabel = getString(R.string.saturday);
                                break;
                            default:
                                resultLabel = label;
                        }

                        // Draws each day as a round white bold label, filled with the accent
                        // colour when selected and light gray otherwise.
                        return TextDrawable.builder()
                                .beginConfig()
                                .useFont(Typeface.DEFAULT)
                                .fontSize(getActivity().getResources().getDimensionPixelSize(R.dimen.weekdays_text_size))
                                .textColor(Color.WHITE)
                                .bold()
                                .endConfig()
                                .buildRound(resultLabel, isSelected ? ContextCompat.getColor(
                                        getActivity(), R.color.colorAccent) : Color.LTGRAY);
                    }
                }).start(callback);
    }

    /**
     * Turns a string such as "true,false,true" into the array {true,false,true}, one entry per
     * comma-separated part. Boolean.parseBoolean yields false for any part other than "true",
     * ignoring case, and a null string changes nothing. Positions follow the order in which
     * getSelectedDaysFromWeekdaysData wrote them.
     */
    public void setSelectedDays(String s) {
        if(s != null) {
            String[] days = s.split(",");
            boolean[] daysOfWeek = new boolean[days.length];
            for (int i = 0; i < days.length; i++) {
                daysOfWeek[i] = Boolean.parseBoolean(days[i]);
            }
            mWeekdaysDataSource.setSelectedDays(daysOfWeek);
        }
    }

    /**
     * Writes one boolean per weekday item in the data source's order, using the format
     * setSelectedDays reads, and sets mIsAllDaysInactive as a side effect.
     */
    private String getSelectedDaysFromWeekdaysData() {
        mIsAllDaysInactive = true;
        StringBuilder stringBuilder = new StringBuilder();
        for(WeekdaysDataItem dataItem : mWeekdaysDataSource.getWeekdaysItems()) {
            if(mIsAllDaysInactive && dataItem.isSelected()) {
                mIsAllDaysInactive = false;
            }
            stringBuilder.append(Boolean.toString(dataItem.isSelected()));
            stringBuilder.append(",");
        }
        String result = stringBuilder.toString();
        // Each value is followed by a comma, so cutting at the last comma removes the trailing
        // one: "true,false," becomes "true,false".
        return result.substring(0, result.lastIndexOf(","));
    }

}
