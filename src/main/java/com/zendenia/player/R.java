package com.zendenia.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_dark = 2131034145;
        public static int black = 2131034146;
        public static int watermark_bg = 2131034882;
        public static int white = 2131034883;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_background = 2131165305;
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {
        public static int badge_youtube_mask = 2131230807;
        public static int custom_view_container = 2131230857;
        public static int main_container = 2131230961;
        public static int shield_pin_mask = 2131231112;
        public static int tv_watermark = 2131231195;
        public static int webview = 2131231210;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZendeniaPlayer = 2131755633;

        private style() {
        }
    }
}
