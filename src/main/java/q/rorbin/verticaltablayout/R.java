package q.rorbin.verticaltablayout;

public final class R {
    public static final class id {
        public static final int fill=0x7f080099;
        public static final int fixed=0x7f08009d;
        public static final int left=0x7f0800d1;
        public static final int right=0x7f08012b;
        public static final int scrollable=0x7f080150;
    }
    public static final class layout {
        public static final int item_qtabview=0x7f0a005e;
    }
    public static final class styleable {
        public static final int[] VerticalTabLayout={0x7f0300f5, 0x7f0300f6, 0x7f0300f7, 0x7f0300f8, 0x7f03026d, 0x7f03026e, 0x7f03026f};
        public static final int VerticalTabLayout_indicator_color=0;
        public static final int VerticalTabLayout_indicator_corners=1;
        public static final int VerticalTabLayout_indicator_gravity=2;
        public static final int VerticalTabLayout_indicator_width=3;
        public static final int VerticalTabLayout_tab_height=4;
        public static final int VerticalTabLayout_tab_margin=5;
        public static final int VerticalTabLayout_tab_mode=6;
    }
    public static final class attr {
        public static final int indicator_color=0x7f0300f5;
        public static final int indicator_corners=0x7f0300f6;
        public static final int indicator_gravity=0x7f0300f7;
        public static final int indicator_width=0x7f0300f8;
        public static final int tab_height=0x7f03026d;
        public static final int tab_margin=0x7f03026e;
        public static final int tab_mode=0x7f03026f;
    }
    public static final class color {
        public static final int colorAccent=0x7f050032;
        public static final int colorPrimary=0x7f050034;
        public static final int colorPrimaryDark=0x7f050035;
    }
    public static final class drawable {
        public static final int man_01_none=0x7f0700d5;
        public static final int man_01_pressed=0x7f0700d6;
        public static final int man_02_none=0x7f0700d7;
        public static final int man_02_pressed=0x7f0700d8;
        public static final int man_03_none=0x7f0700d9;
        public static final int man_03_pressed=0x7f0700da;
        public static final int man_04_none=0x7f0700db;
        public static final int man_04_pressed=0x7f0700dc;
    }
    public static final class string {
        public static final int app_name=0x7f0e0042;
    }
}
