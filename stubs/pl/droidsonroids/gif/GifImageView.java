// Stand-in for the pl.droidsonroids android-gif-drawable library, whose native code cannot load
// under Robolectric: a plain ImageView that shows the (still) image it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
