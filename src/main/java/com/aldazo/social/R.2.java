package com.aldazo.social;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int orion_social_icon = 2131230859;
    }

    public static final class style {
        private style() {
        }

        public static int OrionSocialTheme = 2131624097;
    }

    public static final class xml {
        private xml() {
        }

        public static int orion_social_file_paths = 2131755008;
    }
}
