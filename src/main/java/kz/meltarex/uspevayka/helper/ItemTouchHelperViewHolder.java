/*
 * Callbacks a view holder implements to react when a drag or swipe starts and ends.
 */
package kz.meltarex.uspevayka.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
