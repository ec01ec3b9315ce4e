// Stand-in for the q.rorbin VerticalTabLayout library (not served by any registry): what a tab
// shows, an icon (one for selected, one for not) and a title.
package q.rorbin.verticaltablayout.widget;

public interface ITabView {

    void setIcon(TabIcon icon);

    void setTitle(TabTitle title);

    class TabIcon {
        final int mSelectedIcon;
        final int mNormalIcon;

        private TabIcon(int selectedIcon, int normalIcon) {
            mSelectedIcon = selectedIcon;
            mNormalIcon = normalIcon;
        }

        public static class Builder {
            private int mSelectedIcon;
            private int mNormalIcon;

            public Builder setIcon(int selectedIconRes, int normalIconRes) {
                mSelectedIcon = selectedIconRes;
                mNormalIcon = normalIconRes;
                return this;
            }

            public TabIcon build() {
                return new TabIcon(mSelectedIcon, mNormalIcon);
            }
        }
    }

    class TabTitle {
        final String mContent;

        private TabTitle(String content) {
            mContent = content;
        }

        public static class Builder {
            private String mContent;

            public Builder setContent(String content) {
                mContent = content;
                return this;
            }

            public TabTitle build() {
                return new TabTitle(mContent);
            }
        }
    }
}
