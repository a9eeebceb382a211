package com.zenrelix.remote;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_netbar = 0x7f080001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int netbar_app_icon = 0x7f040006;

        private drawable() {}
    }

    public static final class xml {
        public static int transfer_paths = 0x7f0c0000;

        private xml() {}
    }
}
