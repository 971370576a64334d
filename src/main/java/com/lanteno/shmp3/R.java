package com.lanteno.shmp3;

public final class R {
    private R() { }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_next = 0x7f040007;
        public static int ic_pause = 0x7f040008;
        public static int ic_play = 0x7f040009;
        public static int ic_prev = 0x7f04000a;
        public static int ic_stat_music = 0x7f04000b;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() { }
    }

    public static final class id {
        public static int webview = 0x7f050050;
        public static int root = 0x7f05003a;
        private id() { }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int channel_name = 0x7f09000a;
        public static int channel_desc = 0x7f090009;
        private string() { }
    }

    public static final class style {
        public static int Theme_ShMp3 = 0x7f0a0005;
        private style() { }
    }
}
