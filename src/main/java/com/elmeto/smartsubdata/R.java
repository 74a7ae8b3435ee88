package com.elmeto.smartsubdata;

/**
 * Resource references for the app (auto-generated during build).
 */
public final class R {

    private R() { /* utility */ }

    public static final class string {
        public static int app_name              = 2131820572;
        public static int header_subtitle       = 2131820652;
        public static int nav_dashboard         = 2131820756;
        public static int nav_services          = 2131820758;
        public static int nav_fund              = 2131820757;
        public static int nav_transactions      = 2131820759;
        public static int splash_tagline        = 2131820777;
        public static int error_unable_to_load  = 2131820626;
        public static int error_check_connection = 2131820623;
        public static int error_title           = 2131820625;
        public static int btn_retry             = 2131820588;
        public static int no_app_can_open_link  = 2131820760;
        public static int default_notification_body = 2131820620;
        public static int offline_error         = 2131820763;
        public static int project_id            = 2131820769;
        public static int btn_biometric_login   = 2131820585;
        public static int btn_create_account    = 2131820586;
        public static int btn_login             = 2131820587;
        public static int fingerprint_icon_desc = 2131820640;
        public static int biometric_negative    = 2131820574;
        public static int biometric_subtitle    = 2131820577;
        public static int biometric_title       = 2131820578;
        public static int download_started      = 2131820621;
        public static int gcm_defaultSenderId   = 2131820644;
        public static int google_api_key        = 2131820648;
        public static int google_app_id         = 2131820649;
        public static int google_crash_reporting_api_key = 2131820650;
        public static int google_storage_bucket = 2131820651;
        public static int notification_channel_desc = 2131820761;
        public static int notification_channel_name = 2131820762;
        private string() { }
    }

    public static final class id {
        public static int webView       = 2131296734;
        public static int splashPanel   = 2131296651;
        public static int splashProgress = 2131296652;
        public static int errorPanel    = 2131296424;
        public static int errorMessage  = 2131296423;
        public static int btnRetry      = 2131296353;
        public static int swipeRefresh   = 2131296672;
        public static int navDashboard  = 2131296550;
        public static int navServices   = 2131296552;
        public static int navFund       = 2131296551;
        public static int navTransactions = 2131296553;
        public static int quickActions  = 2131296603;
        public static int btnLogin      = 2131296351;
        public static int authChoicePanel = 2131296336;
        public static int btnBiometric  = 2131296348;
        public static int btnCreateAccount = 2131296349;
        public static int imgFingerprintIcon = 2131296471;
        public static int btnFingerprintLogin = 2131296350;
        public static int btnRefresh    = 2131296352;
        public static int appShell      = 2131296332;
        public static int headerSubtitle = 2131296456;
        public static int headerTitle   = 2131296457;
        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() { }
    }

    public static final class color {
        public static int primary       = 2131100414;
        public static int primary_start = 2131100420;
        public static int primary_end   = 2131100417;
        public static int accent        = 2131099673;
        public static int surface       = 2131100431;
        public static int surface_soft  = 2131100432;
        public static int text_primary   = 2131100439;
        public static int text_secondary = 2131100440;
        public static int danger        = 2131099708;
        public static int ic_launcher_background = 2131099757;
        private color() { }
    }

    public static final class drawable {
        public static int bg_header_gradient = 2131230843;
        public static int bg_card            = 2131230841;
        public static int bg_pill            = 2131230844;
        public static int bg_error           = 2131230842;
        public static int ic_lock            = 2131230894;
        public static int ic_fingerprint     = 2131230890;
        public static int ic_refresh         = 2131230902;
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        private drawable() { }
    }

    public static final class style {
        public static int Theme_SmartSubData = 2131886708;
        private style() { }
    }

    public static final class mipmap {
        public static int ic_launcher            = 2131623936;
        public static int ic_launcher_round      = 2131623939;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_monochrome = 2131623938;
        private mipmap() { }
    }
}
