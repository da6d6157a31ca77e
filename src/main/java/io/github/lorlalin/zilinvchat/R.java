package io.github.lorlalin.zilinvchat;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f010000;
        public static int module_description = 0x7f010001;

        private string() {}
    }
}
