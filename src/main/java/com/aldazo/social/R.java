package com.aldazo.social;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_orion_social_notification = 2131230843;
        public static int orion_social_icon = 2131230860;

        private drawable() {
        }
    }

    public static final class style {
        public static int OrionSocialTheme = 2131689633;

        private style() {
        }
    }

    public static final class xml {
        public static int orion_social_file_paths = 2131820544;

        private xml() {
        }
    }
}
