// Stand-in for the pl.droidsonroids android-gif-drawable library, whose native code cannot load
// under Robolectric: a still bitmap drawable, so start and stop have no frames to play. The
// stand-in GifImageView never makes one; the callers' instanceof checks find plain drawables.
package pl.droidsonroids.gif;

import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    /**
     * Does nothing in this stub, unlike the library, where start plays the animation.
     */
    public void start() {
    }

    public void stop() {
    }
}
