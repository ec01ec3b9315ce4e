// Stand-in for the com.yarolegovich discrete-scrollview library (not served by any registry): the
// point of an item that ScaleTransformer scales about.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class Pivot {

    /**
     * Only CENTER exists in this stub; the library also offers LEFT and RIGHT, and TOP and BOTTOM.
     */
    public enum X {
        CENTER;

        void setOn(View view) {
            view.setPivotX(view.getWidth() / 2f);
        }
    }

    public enum Y {
        CENTER;

        void setOn(View view) {
            view.setPivotY(view.getHeight() / 2f);
        }
    }
}
