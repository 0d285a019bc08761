package talderel.droid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int backround=0x7f020000;
        public static final int backround_2=0x7f020001;
        public static final int backround_g=0x7f020002;
        public static final int backround_selector=0x7f020003;
        public static final int ic_action_search=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int info=0x7f020006;
        public static final int metz_logo=0x7f020007;
    }
    public static final class id {
        public static final int ImageView1=0x7f070004;
        public static final int LinearLayout1=0x7f070005;
        public static final int LinearLayout2=0x7f070007;
        public static final int LinearLayout4=0x7f07000b;
        public static final int LinearLayout6=0x7f07000f;
        public static final int LinearLayout7=0x7f070013;
        public static final int RelativeLayout1=0x7f070001;
        public static final int TextView=0x7f070003;
        public static final int mentes=0x7f070016;
        public static final int menu_info=0x7f070017;
        public static final int tableLayout=0x7f070000;
        public static final int textAcuracy=0x7f070011;
        public static final int textAltitude=0x7f070010;
        public static final int textAltitude2=0x7f070015;
        public static final int textLatEOV=0x7f07000c;
        public static final int textLatitude=0x7f070008;
        public static final int textLonEOV=0x7f07000e;
        public static final int textLongitude=0x7f07000a;
        public static final int textLongitude_x=0x7f070009;
        public static final int textLongitude_y=0x7f07000d;
        public static final int textSat_db=0x7f070012;
        public static final int textSeb=0x7f070014;
        public static final int textTime=0x7f070006;
        public static final int textinfo=0x7f070002;
    }
    public static final class layout {
        public static final int terepdroid=0x7f030000;
    }
    public static final class menu {
        public static final int terepdroid=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_long=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
