// Stand-in for the com.yarolegovich discrete-scrollview library (not served by any registry):
// scales an item from the maximum scale in the centre down to the minimum one item away.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {
    private float mMaxScale = 1f;
    private float mMinScale = 0.8f;
    private Pivot.X mPivotX = Pivot.X.CENTER;
    private Pivot.Y mPivotY = Pivot.Y.CENTER;

    /**
     * @param position the item's distance from the centre in item widths, clamped to -1..1
     */
    public void transformItem(View item, float position) {
        mPivotX.setOn(item);
        mPivotY.setOn(item);
        float scale = mMaxScale - (mMaxScale - mMinScale) * Math.abs(position);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer mTransformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            mTransformer.mMaxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            mTransformer.mMinScale = scale;
            return this;
        }

        public Builder setPivotX(Pivot.X pivotX) {
            mTransformer.mPivotX = pivotX;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivotY) {
            mTransformer.mPivotY = pivotY;
            return this;
        }

        public ScaleTransformer build() {
            return mTransformer;
        }
    }
}
