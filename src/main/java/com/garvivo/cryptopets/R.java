package com.garvivo.cryptopets;

/**
 * Hand-written resource ids for the resources this project references.
 */
public final class R {
    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class attr {}
    public static final class drawable {
        public static final int ic_stat_pet = 0x7f020000;
    }
}
