/*
 * Holds the views of one group-task row for a child: its image and name, a timer area with an
 * hourglass and a countdown view, and a progress bar. All are resolved once in the constructor and
 * then reused by the adapter each time the row is rebound.
 */
package kz.meltarex.uspevayka.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.github.anastr.flattimelib.HourGlassView;

import kz.meltarex.uspevayka.R;

public class ChildGroupTasksViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivGroupTaskImage;
    public TextView tvGroupTaskName;
    public LinearLayout llTimer;
    public HourGlassView hourGlassView;
    public CountdownView countDownView;
    public ProgressBar pbTimeLeft;

    public ChildGroupTasksViewHolder(View itemView) {
        super(itemView);
        ivGroupTaskImage = (ImageView) itemView.findViewById(R.id.ivGroupTaskImage);
        tvGroupTaskName = (TextView) itemView.findViewById(R.id.tvGroupTaskName);
        // The field name differs from the layout id: llTimer is the view with id llTimeToStart.
        llTimer = (LinearLayout) itemView.findViewById(R.id.llTimeToStart);
        hourGlassView = (HourGlassView) itemView.findViewById(R.id.hgTimer);
        countDownView = (CountdownView) itemView.findViewById(R.id.cdTimer);
        pbTimeLeft = (ProgressBar) itemView.findViewById(R.id.pbTimeLeft);
    }
}
