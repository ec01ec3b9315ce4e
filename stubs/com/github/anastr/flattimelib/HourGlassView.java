// Stand-in for the com.github.anastr flattimelib library (not served by any registry): an
// hourglass whose sand runs from the upper bulb to the lower one over the time given to start().
package com.github.anastr.flattimelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class HourGlassView extends View {
    private static final long REDRAW_INTERVAL = 1000;

    private final Paint mGlassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private long mDuration;
    private long mEndTime;
    private long mLeftWhenStopped;
    private boolean mRunning;

    public HourGlassView(Context context) {
        this(context, null);
    }

    public HourGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGlassPaint.setStyle(Paint.Style.STROKE);
        mGlassPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mGlassPaint.setColor(Color.GRAY);
        mSandPaint.setColor(Color.YELLOW);
        mSandPaint.setStrokeWidth(mGlassPaint.getStrokeWidth());
    }

    /**
     * Fills the upper bulb and lets it run empty over the given milliseconds.
     */
    public void start(long millis) {
        mDuration = millis;
        mEndTime = SystemClock.elapsedRealtime() + millis;
        mRunning = true;
        invalidate();
    }

    /**
     * Keeps the sand where it is now.
     */
    public void stop() {
        mLeftWhenStopped = timeLeft();
        mRunning = false;
        invalidate();
    }

    public void setSandColor(int color) {
        mSandPaint.setColor(color);
        invalidate();
    }

    private long timeLeft() {
        return mRunning ? Math.max(mEndTime - SystemClock.elapsedRealtime(), 0) : mLeftWhenStopped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2;
        float cy = h / 2;
        long left = timeLeft();
        float leftShare = mDuration > 0 ? (float) left / mDuration : 0;
        // The part of a bulb (a triangle) next to the neck with height k * h/2 holds k*k of it,
        // so the upper sand and the empty top of the lower bulb both reach sqrt(share) from the neck.
        float k = (float) Math.sqrt(leftShare);
        float dy = k * cy;
        float dx = k * cx;

        mSandPaint.setStyle(Paint.Style.FILL);
        mPath.reset();
        mPath.moveTo(cx - dx, cy - dy);
        mPath.lineTo(cx + dx, cy - dy);
        mPath.lineTo(cx, cy);
        mPath.close();
        canvas.drawPath(mPath, mSandPaint);

        mPath.reset();
        mPath.moveTo(cx - dx, cy + dy);
        mPath.lineTo(cx + dx, cy + dy);
        mPath.lineTo(w, h);
        mPath.lineTo(0, h);
        mPath.close();
        canvas.drawPath(mPath, mSandPaint);

        if (mRunning && left > 0) {
            // The falling stream
            canvas.drawLine(cx, cy, cx, cy + dy, mSandPaint);
            postInvalidateDelayed(REDRAW_INTERVAL);
        }

        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(w, 0);
        mPath.lineTo(0, h);
        mPath.lineTo(w, h);
        mPath.close();
        canvas.drawPath(mPath, mGlassPaint);
    }
}
