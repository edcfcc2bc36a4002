package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alpha = 2130903081;
        public static final int font = 2130903173;
        public static final int fontProviderAuthority = 2130903175;
        public static final int fontProviderCerts = 2130903176;
        public static final int fontProviderFetchStrategy = 2130903177;
        public static final int fontProviderFetchTimeout = 2130903178;
        public static final int fontProviderPackage = 2130903179;
        public static final int fontProviderQuery = 2130903180;
        public static final int fontStyle = 2130903181;
        public static final int fontVariationSettings = 2130903182;
        public static final int fontWeight = 2130903183;
        public static final int ttcIndex = 2130903384;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2131034189;
        public static final int notification_icon_bg_color = 2131034190;
        public static final int ripple_material_light = 2131034200;
        public static final int secondary_text_default_material_light = 2131034202;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int compat_notification_large_icon_max_height = 2131099730;
        public static final int compat_notification_large_icon_max_width = 2131099731;
        public static final int notification_action_icon_size = 2131099743;
        public static final int notification_action_text_size = 2131099744;
        public static final int notification_big_circle_margin = 2131099745;
        public static final int notification_content_margin_start = 2131099746;
        public static final int notification_large_icon_height = 2131099747;
        public static final int notification_large_icon_width = 2131099748;
        public static final int notification_main_column_padding_top = 2131099749;
        public static final int notification_media_narrow_margin = 2131099750;
        public static final int notification_right_icon_size = 2131099751;
        public static final int notification_right_side_padding_top = 2131099752;
        public static final int notification_small_icon_background_padding = 2131099753;
        public static final int notification_small_icon_size_as_large = 2131099754;
        public static final int notification_subtext_size = 2131099755;
        public static final int notification_top_pad = 2131099756;
        public static final int notification_top_pad_large_text = 2131099757;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131165354;
        public static final int notification_bg = 2131165355;
        public static final int notification_bg_low = 2131165356;
        public static final int notification_bg_low_normal = 2131165357;
        public static final int notification_bg_low_pressed = 2131165358;
        public static final int notification_bg_normal = 2131165359;
        public static final int notification_bg_normal_pressed = 2131165360;
        public static final int notification_icon_background = 2131165361;
        public static final int notification_template_icon_bg = 2131165362;
        public static final int notification_template_icon_low_bg = 2131165363;
        public static final int notification_tile_bg = 2131165364;
        public static final int notify_panel_notification_icon_bg = 2131165365;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 2131230733;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_text = 2131230742;
        public static final int actions = 2131230743;
        public static final int async = 2131230752;
        public static final int blocking = 2131230758;
        public static final int chronometer = 2131230794;
        public static final int forever = 2131230847;
        public static final int icon = 2131230867;
        public static final int icon_group = 2131230874;
        public static final int info = 2131230882;
        public static final int italic = 2131230887;
        public static final int line1 = 2131230894;
        public static final int line3 = 2131230895;
        public static final int normal = 2131230909;
        public static final int notification_background = 2131230910;
        public static final int notification_main_column = 2131230911;
        public static final int notification_main_column_container = 2131230912;
        public static final int right_icon = 2131230937;
        public static final int right_side = 2131230938;
        public static final int tag_transition_group = 2131230984;
        public static final int tag_unhandled_key_event_manager = 2131230985;
        public static final int tag_unhandled_key_listeners = 2131230986;
        public static final int text = 2131230988;
        public static final int text2 = 2131230989;
        public static final int time = 2131231004;
        public static final int title = 2131231005;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131296261;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131361835;
        public static final int notification_action_tombstone = 2131361836;
        public static final int notification_template_custom_big = 2131361837;
        public static final int notification_template_icon_group = 2131361838;
        public static final int notification_template_part_chronometer = 2131361839;
        public static final int notification_template_part_time = 2131361840;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131558517;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131624179;
        public static final int TextAppearance_Compat_Notification_Info = 2131624180;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624181;
        public static final int TextAppearance_Compat_Notification_Time = 2131624182;
        public static final int TextAppearance_Compat_Notification_Title = 2131624183;
        public static final int Widget_Compat_NotificationActionContainer = 2131624287;
        public static final int Widget_Compat_NotificationActionText = 2131624288;
    }

    public static final class styleable {
        private styleable() {}

        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130903081};
        public static final int[] FontFamily = new int[]{2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903173, 2130903181,
                2130903182, 2130903183, 2130903384};
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
    }
}
