package com.alex.lavkavpn;

public final class R {
    public static final class drawable {
        public static final int ic_notification = 0x7f010000;
        public static final int ic_shield = 0x7f010001;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }

    public static final class id {
        public static final int main_scroll = 0x7f020017;
        public static final int power = 0x7f020019;
        public static final int country = 0x7f02000d;
        public static final int check = 0x7f020008;
        public static final int location = 0x7f020012;
        public static final int account = 0x7f020000;
        public static final int mode = 0x7f020018;
        public static final int details_toggle = 0x7f02000e;
        public static final int reconnect = 0x7f02001b;
        public static final int account_login = 0x7f020003;
        public static final int account_code = 0x7f020001;
        public static final int account_enroll = 0x7f020002;
        public static final int account_redeem = 0x7f020005;
        public static final int account_sign_in = 0x7f020006;
        public static final int account_password = 0x7f020004;
        public static final int comparison_start = 0x7f02000b;
        public static final int comparison_status = 0x7f02000c;
        public static final int comparison_results = 0x7f02000a;
        public static final int comparison_apply = 0x7f020009;
        public static final int servers_status = 0x7f02001e;
        public static final int servers_list = 0x7f02001c;
        public static final int servers_refresh = 0x7f02001d;
        public static final int logs = 0x7f020013;
        public static final int logs_clear = 0x7f020014;
        public static final int logs_recording = 0x7f020015;
        public static final int logs_status = 0x7f020016;
        public static final int apps = 0x7f020007;
        public static final int filter = 0x7f020010;
        public static final int updates = 0x7f02001f;
        public static final int feature_back = 0x7f02000f;
        public static final int language = 0x7f020011;
        public static final int protection = 0x7f02001a;
    }

    public static final class xml {
        public static final int locales_config = 0x7f050000;
    }
}
