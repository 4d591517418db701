package com.renlenor.erp;

@SuppressWarnings("all")
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2130968576;
        public static int brand = 2130968579;
        public static int muted = 2130968593;
        public static int on_accent = 2130968596;
        public static int page = 2130968597;
        public static int progress = 2130968598;
        public static int quiet = 2130968599;
        public static int text = 2130968600;
        public static int white = 2130968601;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_alert = 2131099669;
    }

    public static final class id {
        private id() {}
        public static int connect = 2131165228;
        public static int connect_scan = 2131165229;
        public static int connect_type = 2131165230;
        public static int content = 2131165231;
        public static int offline = 2131165251;
        public static int offline_connect = 2131165252;
        public static int offline_retry = 2131165253;
        public static int offline_text = 2131165254;
        public static int progress = 2131165255;
        public static int refresh = 2131165256;
        public static int root = 2131165260;
        public static int status_scrim = 2131165263;
        public static int web = 2131165286;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131296256;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int alerts_channel = 2131492864;
        public static int app_name = 2131492866;
        public static int connect = 2131492892;
        public static int connect_bad_link = 2131492893;
        public static int connect_confirm = 2131492894;
        public static int connect_hint = 2131492895;
        public static int connect_not_a_code = 2131492896;
        public static int connect_scan = 2131492897;
        public static int connect_text = 2131492898;
        public static int connect_type = 2131492899;
        public static int download_failed = 2131492900;
        public static int downloading = 2131492901;
        public static int no_app_for_link = 2131492903;
        public static int no_viewer = 2131492904;
        public static int offline_connect = 2131492905;
        public static int offline_retry = 2131492906;
        public static int offline_text = 2131492907;
        public static int offline_text_link = 2131492908;
        public static int offline_title = 2131492909;
        public static int scanner_problem = 2131492910;
        public static int share_book_tcs = 2131492911;
        public static int share_failed = 2131492912;
        public static int share_preparing = 2131492913;
        public static int update_later = 2131492915;
        public static int update_now = 2131492916;
        public static int update_text = 2131492917;
        public static int update_title = 2131492918;
    }

    public static final class style {
        private style() {}
        public static int Erp_Body = 2131558400;
        public static int Erp_Button = 2131558401;
        public static int Erp_Button_Primary = 2131558402;
        public static int Erp_Button_Quiet = 2131558403;
        public static int Erp_Hint = 2131558404;
        public static int Erp_Title = 2131558405;
        public static int Theme_Erp = 2131558411;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131689472;
    }
}
