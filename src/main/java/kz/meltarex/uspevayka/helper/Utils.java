package kz.meltarex.uspevayka.helper;

import android.content.Context;

public class Utils {

    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    public static float convertDpToPixel(float dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
