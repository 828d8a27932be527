package org.norvozo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130771972;
        public static int ic_launcher_foreground = 2130771973;
        public static int ic_launcher_monochrome = 2130771974;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }
}
