package com.braberio.app;

/** Application resource identifiers. */
public final class R {

    private R() {
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_classic_audio_close=0x7f070083;
        public static int launch_background=0x7f07008a;

        private drawable() {
        }

    }

    /** View identifiers. */
    public static final class id {
        public static int activity_in_logo=0x7f080048;
        public static int activity_open=0x7f080049;

        private id() {
        }

    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_in=0x7f0b001c;

        private layout() {
        }

    }

    /** Launcher icon resources. */
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_bg=0x7f0d0001;
        public static int ic_launcher_logo=0x7f0d0002;

        private mipmap() {
        }

    }

    /** String resources. */
    public static final class string {
        public static int app_name=0x7f0f0021;

        private string() {
        }

    }

    /** Application theme identifiers. */
    public static final class style {
        public static int AppThemes=0x7f100006;
        public static int LaunchTheme=0x7f1000a7;
        public static int NormalTheme=0x7f1000a8;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen=0x7f10013c;
        public static int Ucrop_CropTheme=0x7f100148;

        private style() {
        }

    }

    /** XML resources. */
    public static final class xml {
        public static int backup_rules=0x7f120000;
        public static int data_extraction_rules=0x7f120002;
        public static int file_paths=0x7f120003;
        public static int network_security_config=0x7f120008;
        public static int provider_paths=0x7f120009;

        private xml() {
        }

    }

}
