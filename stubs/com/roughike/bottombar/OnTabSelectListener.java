// Stand-in for the com.roughike bottom-bar library (not served by any registry): tab selection callback.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
