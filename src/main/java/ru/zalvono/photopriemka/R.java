package ru.zalvono.photopriemka;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 2131165292;
        public static int launcher_art = 2131165299;
        public static int nav_archive = 2131165300;
        public static int nav_camera = 2131165301;
        public static int nav_package = 2131165302;
        public static int nav_settings = 2131165303;
        public static int settings_images = 2131165317;
        public static int settings_palette = 2131165318;
        public static int settings_users = 2131165319;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int on_accent = 2131034191;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int SheetMotion = 2131624125;
        public static int WinterTheme = 2131624288;

        private style() {}
    }

    public static final class anim {
        public static int sheet_enter = 2130771993;
        public static int sheet_exit = 2130771994;

        private anim() {}
    }
}
