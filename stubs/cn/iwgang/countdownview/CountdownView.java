// Stand-in for the cn.iwgang CountdownView library (not served by any registry): shows the time
// left as HH:mm:ss, counts down each second and calls OnCountdownEndListener.onEnd at zero.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountdownView extends TextView {
    private long mEndTime;
    private OnCountdownEndListener mOnCountdownEndListener;

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long left = mEndTime - SystemClock.elapsedRealtime();
            if (left > 0) {
                show(left);
            } else {
                setText(format(0));
                if (mOnCountdownEndListener != null) {
                    mOnCountdownEndListener.onEnd(CountdownView.this);
                }
            }
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts down from the given milliseconds. Even from zero the end is reported by a posted
     * tick, not within this call.
     */
    public void start(long millis) {
        removeCallbacks(mTick);
        mEndTime = SystemClock.elapsedRealtime() + millis;
        show(Math.max(millis, 0));
    }

    public void stop() {
        removeCallbacks(mTick);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        mOnCountdownEndListener = listener;
    }

    /**
     * Shows the seconds left, rounded up, and ticks again when that number changes.
     */
    private void show(long left) {
        long seconds = (left + 999) / 1000;
        setText(format(seconds));
        postDelayed(mTick, left - Math.max(seconds - 1, 0) * 1000);
    }

    private static String format(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
