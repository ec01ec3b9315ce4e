// Stand-in for the q.rorbin VerticalTabLayout library (not served by any registry): one tab of a
// VerticalTabLayout, its title with its icon above; the icon follows the selection.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class TabView extends TextView implements ITabView {
    private TabIcon mIcon;

    public TabView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setIcon(TabIcon icon) {
        mIcon = icon;
        showIcon();
    }

    @Override
    public void setTitle(TabTitle title) {
        setText(title.mContent);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showIcon();
    }

    private void showIcon() {
        if (mIcon != null) {
            setCompoundDrawablesWithIntrinsicBounds(0, isSelected() ? mIcon.mSelectedIcon : mIcon.mNormalIcon, 0, 0);
        }
    }
}
