package studio.bellelio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int afterglow = 2130968577;
        public static int account_replies = 2130968576;
        public static int onboard_faye = 2130968597;
        public static int onboard_misato = 2130968598;
        public static int onboard_motoko = 2130968599;
        public static int tab_chat = 2130968600;
        public static int tab_discover = 2130968601;
        public static int tab_game = 2130968602;
        public static int tab_settings = 2130968603;
        private drawable() {}
    }

    public static final class raw {
        public static int paper_rustle = 2131230720;
        public static int paper_tap = 2131230721;
        private raw() {}
    }
}
