// Stand-in for the com.amulyakhare TextDrawable library (not served by any registry): draws a text
// centred on a round shape of one colour; font, size and text colour come from the builder.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Extends Drawable directly, whereas the library's TextDrawable extends ShapeDrawable, so
 * ShapeDrawable methods such as getPaint do not exist here.
 */
public class TextDrawable extends Drawable {
    private final String mText;
    private final int mFontSize;
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color) {
        mText = text;
        mFontSize = builder.mFontSize;
        mShapePaint.setColor(color);
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setTypeface(builder.mFont);
        mTextPaint.setFakeBoldText(builder.mBold);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawOval(new RectF(bounds), mShapePaint);
        // Without a font size the text takes half of the shorter side.
        mTextPaint.setTextSize(mFontSize < 0 ? Math.min(bounds.width(), bounds.height()) / 2 : mFontSize);
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The whole chain: builder().beginConfig() ... endConfig().buildRound(text, color).
     */
    public static class Builder {
        private Typeface mFont = Typeface.DEFAULT;
        private int mFontSize = -1;
        private int mTextColor = 0xffffffff;
        private boolean mBold;

        public Builder beginConfig() {
            return this;
        }

        public Builder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        public Builder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder bold() {
            mBold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
