package tv.dorvolio.player;

public final class R {

    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f050001;
        public static int tv_banner = 0x7f050066;
        public static int win_kaptan_player_logo = 0x7f050067;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_DorvoLio = 0x7f0c002f;

        private style() {}
    }
}
