package tw.com.branovel.pl2303gmodemstatus;

public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_off = 0x7f020001;
        public static final int ic_off1 = 0x7f020002;
        public static final int ic_on = 0x7f020003;
    }

    public static final class id {
        public static final int LinearLayout1 = 0x7f090000;
        public static final int action_settings = 0x7f090013;
        public static final int btnGetModemStatus = 0x7f090008;
        public static final int btnOpen = 0x7f090001;
        public static final int imageCTS = 0x7f09000a;
        public static final int imageDCD = 0x7f09000c;
        public static final int imageDSR = 0x7f09000e;
        public static final int imageRI = 0x7f090010;
        public static final int mTvResponse = 0x7f090012;
        public static final int radioDTR_ON = 0x7f090003;
        public static final int radioDTR_Off = 0x7f090004;
        public static final int radioGroupDTR = 0x7f090002;
        public static final int radioGroupRTS = 0x7f090005;
        public static final int radioRTS_ON = 0x7f090006;
        public static final int radioRTS_Off = 0x7f090007;
        public static final int svText = 0x7f090011;
        public static final int textView1 = 0x7f090009;
        public static final int textView2 = 0x7f09000b;
        public static final int textView3 = 0x7f09000d;
        public static final int textView4 = 0x7f09000f;
    }

    public static final class layout {
        public static final int activity_pl2303_hxdmodem_status = 0x7f030000;
    }

    public static final class menu {
        public static final int pl2303_hxdmodem_status = 0x7f080000;
    }

    public static final class string {
        public static final int Open_Button = 0x7f060003;
        public static final int action_settings = 0x7f060002;
        public static final int app_name = 0x7f060000;
        public static final int hello_world = 0x7f060001;
        public static final int s_CTS = 0x7f06000e;
        public static final int s_DCD = 0x7f06000c;
        public static final int s_DSR = 0x7f06000b;
        public static final int s_DSR_OFF = 0x7f06000a;
        public static final int s_DSR_ON = 0x7f060009;
        public static final int s_DTR = 0x7f06000f;
        public static final int s_DTR_OFF = 0x7f060006;
        public static final int s_DTR_ON = 0x7f060005;
        public static final int s_GetModemStatus = 0x7f060004;
        public static final int s_RI = 0x7f06000d;
        public static final int s_RTS = 0x7f060010;
        public static final int s_RTS_OFF = 0x7f060008;
        public static final int s_RTS_ON = 0x7f060007;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }

    public static final class xml {
        public static final int device_filter = 0x7f040000;
    }
}
