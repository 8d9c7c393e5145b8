package com.renlania.gateway;

/**
 * R — Android resource identifiers.
 */
public final class R {

    private R() {} // Non-instantiable

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground    = 0x7f040006;
        public static int ic_nav_dashboard          = 0x7f040007;
        public static int ic_nav_history            = 0x7f040008;
        public static int ic_nav_settings           = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher               = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_SmsQueueGateway    = 0x7f0a0009;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background   = 0x7f020004;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config  = 0x7f0c0001;
        public static int data_extraction_rules    = 0x7f0c0000;
    }
}
