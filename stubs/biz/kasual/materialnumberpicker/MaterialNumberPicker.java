// Stand-in for the biz.kasual MaterialNumberPicker library (not served by any registry): a plain
// NumberPicker wheel. Layouts take no custom attributes, so the range is set here: 1 to 18, the
// child ages the age picker offers.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    private static final int MIN_VALUE = 1;
    private static final int MAX_VALUE = 18;

    public MaterialNumberPicker(Context context) {
        this(context, null);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(MIN_VALUE);
        setMaxValue(MAX_VALUE);
    }
}
