package com.github.renrelor;

/** Resource identifiers for this package. */
public final class R {

    private R() {
    }

    /** Theme colors exposed by the application resource identifiers. */
    public static final class color {
        public static int colorAccent=0x7f05002f;
        public static int colorPrimary=0x7f050030;
        public static int colorPrimaryDark=0x7f050031;

        private color() {
        }

    }

    /** Layout dimensions exposed by the application resource identifiers. */
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f060051;
        public static int activity_vertical_margin=0x7f060052;

        private dimen() {
        }

    }

    /** Media controller icons exposed by the application resource identifiers. */
    public static final class drawable {
        public static int ic_pause=0x7f070084;
        public static int ic_play_arrow=0x7f070085;
        public static int ic_skip_next_off=0x7f070086;
        public static int ic_skip_next_on=0x7f070087;
        public static int ic_skip_prev_off=0x7f070088;
        public static int ic_skip_prev_on=0x7f070089;

        private drawable() {
        }

    }

    /** View identifiers exposed by the application resource identifiers. */
    public static final class id {
        public static int button=0x7f080076;
        public static int progress=0x7f08012d;

        private id() {
        }

    }

    /** Layout resources exposed by the application resource identifiers. */
    public static final class layout {
        public static int activity_main=0x7f0b001d;

        private layout() {
        }

    }

    /** Launcher icon resources exposed by the application resource identifiers. */
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;

        private mipmap() {
        }

    }

    /** String resources exposed by the application resource identifiers. */
    public static final class string {
        public static int app_name=0x7f0f0021;

        private string() {
        }

    }

    /** Theme identifiers exposed by the application resource identifiers. */
    public static final class style {
        public static int AppTheme=0x7f100005;

        private style() {
        }

    }

}
