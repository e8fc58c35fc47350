package ru.sellavik.app;

/**
 * Convenience references to application resources.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f060056;
        public static int ic_stat_sellavik = 0x7f060057;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f04000c;
    }

    public static final class style {
        private style() {}
        public static int Theme_SellaVik = 0x7f0e002d;
    }
}
