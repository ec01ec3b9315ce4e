// Stand-in for the com.roughike bottom-bar library (not served by any registry): callback for a tap on the selected tab.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    void onTabReSelected(@IdRes int tabId);
}
