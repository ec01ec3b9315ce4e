// Stand-in for the com.race604 WaveDrawable library (not served by any registry): draws the given
// image faded to grey and, in full colour, filled from the bottom up to the level (0..10000) under
// a wavy surface; the wave moves on as the level changes.
package com.race604.drawable.wave;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class WaveDrawable extends Drawable {
    private static final int MAX_LEVEL = 10000;

    private final Drawable mDrawable;
    private final ColorFilter mGreyFilter;
    private final Path mWavePath = new Path();
    private int mWaveSpeed;
    private int mWaveAmplitude;
    private int mWaveLength = 1;
    private int mWaveOffset;

    public WaveDrawable(Drawable drawable) {
        mDrawable = drawable;
        ColorMatrix greyMatrix = new ColorMatrix();
        greyMatrix.setSaturation(0);
        mGreyFilter = new ColorMatrixColorFilter(greyMatrix);
    }

    /**
     * This stand-in always fills by the level, as its callers ask with false.
     */
    public void setIndeterminate(boolean indeterminate) {
    }

    /**
     * Pixels the wave moves on at each level change.
     */
    public void setWaveSpeed(int speed) {
        mWaveSpeed = speed;
    }

    public void setWaveAmplitude(int amplitude) {
        mWaveAmplitude = amplitude;
    }

    public void setWaveLength(int length) {
        mWaveLength = length;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        mWaveOffset += mWaveSpeed;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mDrawable.setColorFilter(mGreyFilter);
        mDrawable.draw(canvas);
        mDrawable.setColorFilter(null);

        float surface = bounds.bottom - (float) bounds.height() * getLevel() / MAX_LEVEL;
        mWavePath.reset();
        mWavePath.moveTo(bounds.left, bounds.bottom);
        for (int x = bounds.left; x <= bounds.right; x += 4) {
            mWavePath.lineTo(x, surface + mWaveAmplitude
                    * (float) Math.sin(2 * Math.PI * (x + mWaveOffset) / mWaveLength));
        }
        mWavePath.lineTo(bounds.right, bounds.bottom);
        mWavePath.close();

        canvas.save();
        canvas.clipPath(mWavePath);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
