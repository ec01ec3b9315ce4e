// Stand-in for the co.ceryle RadioRealButton library (not served by any registry): a row of the
// RadioRealButton children declared in the layout, one of them selected (the first at start).
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RadioRealButtonGroup extends LinearLayout {
    private static final float UNSELECTED_ALPHA = 0.5f;

    private OnClickedButtonListener mOnClickedButtonListener;

    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPosition(position);
                    if (mOnClickedButtonListener != null) {
                        mOnClickedButtonListener.onClickedButton((RadioRealButton) view, position);
                    }
                }
            });
        }
        setPosition(0);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        mOnClickedButtonListener = listener;
    }

    /**
     * Shows the button at the position as selected, without reporting it.
     */
    public void setPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
    }
}
