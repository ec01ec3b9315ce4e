/*
 * Callbacks an adapter implements to receive drag moves and swipe dismissals by list position.
 */
package kz.meltarex.uspevayka.helper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
