package com.ralmelin.imagecompressor;

/** Application resources. */
public final class R {

    private R() {}

    // COLOR: brand colors
    public static final class color {
        private color() {}
        public static int brand_peach = 0x7F020002;
        public static int brand_plum = 0x7F020003;
    }

    // DRAWABLE: launcher icon layers and splash logo
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7F040009;
        public static int ic_launcher_foreground = 0x7F04000A;
        public static int ic_launcher_monochrome = 0x7F04000B;
        public static int ic_splash_logo = 0x7F04000C;
    }

    // STRING: text resources
    public static final class string {
        private string() {}
        public static int app_name = 0x7F090003;
    }

    // STYLE: theme resources
    public static final class style {
        private style() {}
        public static int Theme_App = 0x7F0A0010;
        public static int Theme_App_Starting = 0x7F0A0011;
    }

    // MIPMAP: launcher icon resources
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    // XML: file path and backup rule resources
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7F0C0002;
        public static int backup_rules = 0x7F0C0000;
        public static int data_extraction_rules = 0x7F0C0001;
    }
}
