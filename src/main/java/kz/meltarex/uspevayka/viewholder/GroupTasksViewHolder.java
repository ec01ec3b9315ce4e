/*
 * Builds the views of one group-task card: title, start and end times, an active switch, a menu
 * icon, a frame for its tasks and a row of weekday buttons. The weekday row is configured entirely
 * in the constructor, with Monday first, square buttons sized from dimension resources and a
 * listener that draws each day as a round text label. The adapter then sets the public fields for
 * each item.
 */
package kz.meltarex.uspevayka.viewholder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.touchboarder.weekdaysbuttons.WeekdaysDataSource;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;

public class GroupTasksViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout llGroupTask;
    public FrameLayout flTasksFrame;
    public SwitchCompat scIsActive;
    public WeekdaysDataSource wdWDaysOfWeek;
    public TextView tvTitle, tvTimeStart, tvTimeEnd;
    public ImageView ivMenu;

    public GroupTasksViewHolder(View itemView) {
        super(itemView);
        llGroupTask = (LinearLayout) itemView.findViewById(R.id.llParent);
        flTasksFrame = (FrameLayout) itemView.findViewById(R.id.flTasksFrame);
        scIsActive = (SwitchCompat) itemView.findViewById(R.id.scGroupIsActive);
        // The item view's context is cast to AppCompatActivity, so the row must be inflated with
        // such an activity's context or this cast throws ClassCastException.
        wdWDaysOfWeek = new WeekdaysDataSource((AppCompatActivity) itemView.getContext(), R.id.weekdays, itemView).
                setFirstDayOfWeek(Calendar.MONDAY).
                setViewHeight((int) itemView.getContext().getResources().getDimension(R.dimen.weekdays_button_default_height)).
                setViewWidth((int) itemView.getContext().getResources().getDimension(R.dimen.weekdays_button_default_height)).
                setViewMargin((int) itemView.getContext().getResources().getDimension(R.dimen.weekdays_button_default_margin)).
                setOnTextDrawableListener(new WeekdaysDataSource.TextDrawableListener() {
                    @Override
                    public Drawable onDrawTextDrawable(int position, int calendarDayID, String label, boolean isWeekday) {
                        String resultLabel;
                        // Maps each Calendar day constant to this app's string resource, so the
                        // day names follow the app's own translations rather than the library's
                        // labels.
                        switch (calendarDayID) {
                            case Calendar.MONDAY:
                                resultLabel = itemView.getContext().getString(R.string.monday);
                                break;
                            case Calendar.TUESDAY:
                                resultLabel = itemView.getContext().getString(R.string.tuesday);
                                break;
                            case Calendar.WEDNESDAY:
                                resultLabel = itemView.getContext().getString(R.string.wednesday);
                                break;
                            case Calendar.THURSDAY:
                                resultLabel = itemView.getContext().getString(R.string.thursday);
                                break;
                            case Calendar.FRIDAY:
                                resultLabel = itemView.getContext().getString(R.string.friday);
                                break;
                            case Calendar.SATURDAY:
                                resultLabel = itemView.getContext().getString(R.string.saturday);
                                break;
                            case Calendar.SUNDAY:
                                resultLabel = itemView.getContext().getString(R.string.sunday);
                                break;
                            // Any ID outside the seven Calendar days falls back to the label the
                            // library supplied.
                            default:
                                resultLabel = label;
                                break;
                        }
                        // Draws the label bold in the default typeface on a transparent round
                        // background, in the accent colour when isWeekday is true and light gray
                        // otherwise.
                        return TextDrawable.builder().beginConfig().useFont(Typeface.DEFAULT).fontSize(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.weekdays_text_size)).textColor(isWeekday ? ContextCompat.getColor(itemView.getContext(), R.color.colorAccent) : Color.LTGRAY).bold().endConfig().buildRound(resultLabel, Color.TRANSPARENT);
                    }
                });
        tvTitle = (TextView) itemView.findViewById(R.id.tvGroupTaskName);
        tvTimeStart = (TextView) itemView.findViewById(R.id.tvTimeStart);
        tvTimeEnd = (TextView) itemView.findViewById(R.id.tvTimeEnd);
        ivMenu = (ImageView) itemView.findViewById(R.id.ivMenu);
    }
}
