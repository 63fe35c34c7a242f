package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130837504;
        public static int font = 2130837508;
        public static int fontProviderAuthority = 2130837509;
        public static int fontProviderCerts = 2130837510;
        public static int fontProviderFetchStrategy = 2130837511;
        public static int fontProviderFetchTimeout = 2130837512;
        public static int fontProviderPackage = 2130837513;
        public static int fontProviderQuery = 2130837514;
        public static int fontStyle = 2130837515;
        public static int fontVariationSettings = 2130837516;
        public static int fontWeight = 2130837517;
        public static int ttcIndex = 2130837521;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2130903051;
        public static int notification_icon_bg_color = 2130903052;
        public static int ripple_material_light = 2130903053;
        public static int secondary_text_default_material_light = 2130903054;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2130968576;
        public static int compat_button_inset_vertical_material = 2130968577;
        public static int compat_button_padding_horizontal_material = 2130968578;
        public static int compat_button_padding_vertical_material = 2130968579;
        public static int compat_control_corner_material = 2130968580;
        public static int compat_notification_large_icon_max_height = 2130968581;
        public static int compat_notification_large_icon_max_width = 2130968582;
        public static int notification_action_icon_size = 2130968583;
        public static int notification_action_text_size = 2130968584;
        public static int notification_big_circle_margin = 2130968585;
        public static int notification_content_margin_start = 2130968586;
        public static int notification_large_icon_height = 2130968587;
        public static int notification_large_icon_width = 2130968588;
        public static int notification_main_column_padding_top = 2130968589;
        public static int notification_media_narrow_margin = 2130968590;
        public static int notification_right_icon_size = 2130968591;
        public static int notification_right_side_padding_top = 2130968592;
        public static int notification_small_icon_background_padding = 2130968593;
        public static int notification_small_icon_size_as_large = 2130968594;
        public static int notification_subtext_size = 2130968595;
        public static int notification_top_pad = 2130968596;
        public static int notification_top_pad_large_text = 2130968597;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131034134;
        public static int notification_bg = 2131034135;
        public static int notification_bg_low = 2131034136;
        public static int notification_bg_low_normal = 2131034137;
        public static int notification_bg_low_pressed = 2131034138;
        public static int notification_bg_normal = 2131034139;
        public static int notification_bg_normal_pressed = 2131034140;
        public static int notification_icon_background = 2131034141;
        public static int notification_template_icon_bg = 2131034142;
        public static int notification_template_icon_low_bg = 2131034143;
        public static int notification_tile_bg = 2131034144;
        public static int notify_panel_notification_icon_bg = 2131034145;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131099681;
        public static int action_divider = 2131099682;
        public static int action_image = 2131099683;
        public static int action_text = 2131099684;
        public static int actions = 2131099685;
        public static int async = 2131099688;
        public static int blocking = 2131099690;
        public static int chronometer = 2131099691;
        public static int forever = 2131099694;
        public static int icon = 2131099695;
        public static int icon_group = 2131099696;
        public static int info = 2131099698;
        public static int italic = 2131099699;
        public static int line1 = 2131099701;
        public static int line3 = 2131099702;
        public static int normal = 2131099704;
        public static int notification_background = 2131099705;
        public static int notification_main_column = 2131099706;
        public static int notification_main_column_container = 2131099707;
        public static int right_icon = 2131099708;
        public static int right_side = 2131099709;
        public static int tag_transition_group = 2131099716;
        public static int tag_unhandled_key_event_manager = 2131099717;
        public static int tag_unhandled_key_listeners = 2131099718;
        public static int text = 2131099719;
        public static int text2 = 2131099720;
        public static int time = 2131099721;
        public static int title = 2131099722;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131165185;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131230721;
        public static int notification_action_tombstone = 2131230722;
        public static int notification_template_custom_big = 2131230723;
        public static int notification_template_icon_group = 2131230724;
        public static int notification_template_part_chronometer = 2131230725;
        public static int notification_template_part_time = 2131230726;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131296274;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131361793;
        public static int TextAppearance_Compat_Notification_Info = 2131361794;
        public static int TextAppearance_Compat_Notification_Line2 = 2131361795;
        public static int TextAppearance_Compat_Notification_Time = 2131361796;
        public static int TextAppearance_Compat_Notification_Title = 2131361797;
        public static int Widget_Compat_NotificationActionContainer = 2131361798;
        public static int Widget_Compat_NotificationActionText = 2131361799;

        private style() {}
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {
            16843173,
            16843551,
            2130837504
        };
        public static int ColorStateListItem_alpha = 0x00000002;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int[] FontFamily = {
            2130837509,
            2130837510,
            2130837511,
            2130837512,
            2130837513,
            2130837514
        };
        public static int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130837508,
            2130837515,
            2130837516,
            2130837517,
            2130837521
        };
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static int FontFamily_fontProviderPackage = 0x00000004;
        public static int FontFamily_fontProviderQuery = 0x00000005;
        public static int[] GradientColor = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int[] GradientColorItem = {
            16843173,
            16844052
        };
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;

        private styleable() {}
    }
}
