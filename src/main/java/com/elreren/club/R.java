package com.elreren.club;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int club_logo = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }
}
