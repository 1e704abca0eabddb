package org.garlevik.buildermarket;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886108;

        public static int asset_statements = 2131886110;

        public static int gcm_defaultSenderId = 2131886211;

        public static int google_api_key = 2131886212;

        public static int google_app_id = 2131886213;

        public static int google_crash_reporting_api_key = 2131886214;

        public static int google_storage_bucket = 2131886215;

        public static int project_id = 2131886346;

        public static int reconnect_title = 2131886348;

        public static int reconnect_body = 2131886347;

        public static int retry = 2131886349;

        public static int back = 2131886111;

        public static int more_options = 2131886266;

        public static int back_symbol = 2131886112;

        public static int menu_symbol = 2131886265;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_BuilderMarket = 2131952329;

        public static int Base_Theme_BuilderMarket = 2131951704;

        public static int BmNavigationLabel = 2131951916;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131230983;

        public static int ic_launcher_foreground = 2131230984;

        public static int builder_icon = 2131230849;

        public static int ic_back = 2131230958;

        public static int ic_camera = 2131230965;

        public static int ic_chat = 2131230966;

        public static int ic_discover = 2131230969;

        public static int ic_edit = 2131230971;

        public static int ic_eye = 2131230974;

        public static int ic_follow = 2131230976;

        public static int ic_following = 2131230977;

        public static int ic_gallery = 2131230978;

        public static int ic_globe = 2131230979;

        public static int ic_heart = 2131230980;

        public static int ic_home = 2131230981;

        public static int ic_flag = 2131230975;

        public static int ic_money = 2131230988;

        public static int ic_more = 2131230989;

        public static int ic_music = 2131230995;

        public static int ic_notifications = 2131230996;

        public static int ic_person = 2131230998;

        public static int ic_plus = 2131230999;

        public static int ic_repost = 2131231000;

        public static int ic_search = 2131231001;

        public static int ic_send = 2131231003;

        public static int ic_share = 2131231004;

        public static int ic_spaces = 2131231006;

        public static int ic_verified = 2131231007;

        public static int ic_video = 2131231008;

        public static int ic_volume_off = 2131231009;

        public static int ic_volume_on = 2131231010;

        public static int ic_shop = 2131231005;

        public static int ic_work = 2131231011;

        public static int ic_overview = 2131230997;

        public static int ic_draft = 2131230970;
    }

    public static final class id {
        private id() {
        }

        public static int audience_first = 2131361879;

        public static int audience_second = 2131361880;

        public static int audience_third = 2131361881;

        public static int nav_home = 2131362176;

        public static int nav_explore = 2131362175;

        public static int nav_account = 2131362174;

        public static int nav_messages = 2131362177;

        public static int nav_workspaces = 2131362178;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_round = 2131689473;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132082688;

        public static int capture_paths = 2132082689;

        public static int data_extraction_rules = 2132082690;
    }
}
