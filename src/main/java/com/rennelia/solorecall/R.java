package com.rennelia.solorecall;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034183;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int solorecall_tasks_logo = 2131165318;
        public static int splash = 2131165319;
    }

    public static final class id {
        private id() {}

        public static int quick_task_widget_1x1_root = 2131230854;
        public static int quick_task_widget_compact_root = 2131230855;
        public static int quick_task_widget_root = 2131230856;
        public static int quick_task_widget_voice_button = 2131230857;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int quick_task_widget = 2131427371;
        public static int quick_task_widget_1x1 = 2131427372;
        public static int quick_task_widget_compact = 2131427373;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_link_host = 2131623964;
        public static int app_name = 2131623965;
        public static int custom_url_scheme = 2131623992;
        public static int package_name = 2131623998;
        public static int quick_task_widget_description = 2131623999;
        public static int quick_task_widget_description_1x1 = 2131624000;
        public static int quick_task_widget_description_compact = 2131624001;
        public static int quick_task_widget_subtitle = 2131624002;
        public static int quick_task_widget_title = 2131624003;
        public static int quick_task_widget_title_1x1 = 2131624004;
        public static int quick_task_widget_title_compact = 2131624005;
        public static int quick_task_widget_title_medium = 2131624006;
        public static int quick_task_widget_voice_label = 2131624007;
        public static int title_activity_main = 2131624010;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int Theme_QuickTaskWidget_Transparent = 2131689748;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int quick_task_widget_info = 2131820548;
        public static int quick_task_widget_info_1x1 = 2131820549;
        public static int quick_task_widget_info_compact = 2131820550;
    }
}
