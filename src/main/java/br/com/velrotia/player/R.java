package br.com.velrotia.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int tv_icon_background = 0x7f06008c;

        private color() {
        }
    }

    public static final class drawable {
        public static int live_team_logo = 0x7f080161;
        public static int tv_home_banner = 0x7f0801b9;
        public static int tv_launcher_foreground = 0x7f0801ba;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int tv_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;

        private style() {
        }
    }
}
