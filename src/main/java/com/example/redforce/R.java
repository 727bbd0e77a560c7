package com.example.redforce;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f050288;
        public static int ic_launcher_background = 0x7f050060;
        public static int purple_200 = 0x7f050273;
        public static int purple_500 = 0x7f050274;
        public static int purple_700 = 0x7f050275;
        public static int teal_200 = 0x7f050282;
        public static int teal_700 = 0x7f050283;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    public static final class id {
        private id() {}

        public static int fullscreen_container = 0x7f0800b0;
        public static int gesture_card = 0x7f0800b2;
        public static int gesture_icon = 0x7f0800b3;
        public static int gesture_progress = 0x7f0800b4;
        public static int gesture_text = 0x7f0800b5;
        public static int logo = 0x7f0800dc;
        public static int main_browser_container = 0x7f0800de;
        public static int progressBar = 0x7f080139;
        public static int webview = 0x7f0801c9;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_RedForce = 0x7f100267;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
