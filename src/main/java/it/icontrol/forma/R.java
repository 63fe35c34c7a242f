package it.icontrol.forma;

public final class R {
    private R() {}

    public static final class array {
        public static int android_wear_capabilities = 0x7f010000;
        private array() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050015;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
