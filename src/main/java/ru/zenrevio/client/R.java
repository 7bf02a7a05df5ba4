package ru.zenrevio.client;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_activity = 2131034134;
        public static int ic_play = 2131034161; public static int ic_pause = 2131034159;
        public static int ic_history = 2131034152;
        public static int ic_layoutdashboard = 2131034154; public static int ic_receipt = 2131034163;
        public static int ic_gamepad2 = 2131034151; public static int ic_users = 2131034174;
        public static int ic_menu = 2131034157; public static int ic_messagesquare = 2131034158;
        public static int ic_logout = 2131034156; public static int ic_refreshcw = 2131034164;
        public static int ic_circlecheck = 2131034147; public static int ic_circlealert = 2131034146;
        public static int ic_circlehelp = 2131034148; public static int ic_smartphone = 2131034169;
        public static int ic_timer = 2131034172; public static int ic_clock = 2131034149;
        public static int ic_keyround = 2131034153; public static int ic_wallet = 2131034175;
        public static int ic_plus = 2131034162; public static int ic_search = 2131034165;
        public static int ic_chevronright = 2131034145; public static int ic_pencil = 2131034160;
        public static int ic_arrowleft = 2131034136; public static int ic_arrowright = 2131034137;
        public static int ic_check = 2131034144; public static int ic_lockkeyhole = 2131034155;
        public static int ic_tags = 2131034171; public static int ic_x = 2131034176;
        public static int ic_trash2 = 2131034173; public static int ic_shieldcheck = 2131034167;
        public static int ic_send = 2131034166; public static int ic_slidershorizontal = 2131034168;
        public static int app_icon = 2131034112; public static int ic_eye = 2131034150; public static int ic_arrowdownup = 2131034135;
        public static int workspace_art = 2131034190; public static int ic_sunmoon = 2131034170;
        private drawable() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 2131361819; public static int google_api_key = 2131361820;
        public static int google_app_id = 2131361821; public static int google_crash_reporting_api_key = 2131361822;
        public static int google_storage_bucket = 2131361823; public static int project_id = 2131361824;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;
        public static int AppThemeDark = 2131427329;
        private style() {}
    }
}
