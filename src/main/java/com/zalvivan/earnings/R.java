package com.zalvivan.earnings;

public final class R {
    private R() {}
    public static final class xml {
        public static int accessibility_service_config = 2131558400;
        private xml() {}
    }
    public static final class style {
        public static int Theme_ZalviVan = 2131427338;
        private style() {}
    }
    public static final class string {
        public static int app_name = 2131361793;
        public static int service_description = 2131361889;
        public static int service_name = 2131361890;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class drawable {
        public static int logo_mark = 2130968603;
        private drawable() {}
    }
}
