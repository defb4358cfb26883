package com.drabevik.tv;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int headerBlock        = 0x7f0b0193;
        public static int headerTitle        = 0x7f0b0199;
        public static int headerSub          = 0x7f0b0197;
        public static int headerSubtitle     = 0x7f0b0198;
        public static int headerPlayerId     = 0x7f0b0194;
        public static int contentGrid        = 0x7f0b00ba;
        public static int contentTitle       = 0x7f0b00be;
        public static int contentMeta        = 0x7f0b00bc;
        public static int contentIcon        = 0x7f0b00bb;
        public static int tilesGrid          = 0x7f0b030b;
        public static int tileTitle          = 0x7f0b030a;
        public static int tileSubtitle       = 0x7f0b0309;
        public static int tileGlyph          = 0x7f0b0308;
        public static int actionsGrid        = 0x7f0b004f;
        public static int actionsLabel       = 0x7f0b0050;
        public static int playerView         = 0x7f0b0285;
        public static int playerRoot         = 0x7f0b0283;
        public static int playerStatus       = 0x7f0b0284;
        public static int loading            = 0x7f0b01ef;
        public static int loadingBar         = 0x7f0b01f0;
        public static int errorMsg           = 0x7f0b0120;
        public static int codeInput          = 0x7f0b00b0;
        public static int activateBtn        = 0x7f0b0051;
        public static int welcomeText        = 0x7f0b0349;
        public static int headerSettings     = 0x7f0b0196;
        public static int headerRefresh      = 0x7f0b0195;
        public static int infoPanel          = 0x7f0b01b4;
        public static int expiryText         = 0x7f0b0158;
        public static int cardAccount        = 0x7f0b0099;
        public static int cardDevice         = 0x7f0b009a;
        public static int infoProvider       = 0x7f0b01b5;
        public static int infoCustomer       = 0x7f0b01b0;
        public static int infoExpiry         = 0x7f0b01b2;
        public static int infoConnection     = 0x7f0b01af;
        public static int infoDevice         = 0x7f0b01b1;
        public static int infoServer         = 0x7f0b01b6;
        public static int infoVersion        = 0x7f0b01b9;
        public static int topPicker          = 0x7f0b0316;
        public static int topPickerAudioRow  = 0x7f0b0319;
        public static int topPickerSubsRow   = 0x7f0b031d;
        public static int topPickerAudioPrev = 0x7f0b0318;
        public static int topPickerAudioNext = 0x7f0b0317;
        public static int topPickerAudioValue= 0x7f0b031a;
        public static int topPickerSubsPrev  = 0x7f0b031c;
        public static int topPickerSubsNext  = 0x7f0b031b;
        public static int topPickerSubsValue = 0x7f0b031e;
        public static int playPauseIndicator = 0x7f0b027e;
        public static int notifContainer     = 0x7f0b0252;
        public static int notifTitle         = 0x7f0b0254;
        public static int notifBody          = 0x7f0b0251;
        public static int notifDismiss       = 0x7f0b0253;
        public static int loadingPercent     = 0x7f0b01f1;
        public static int loadingStage       = 0x7f0b01f2;
        public static int detailsTitle       = 0x7f0b00e8;
        public static int detailsLoading     = 0x7f0b00e4;
        public static int detailsBody        = 0x7f0b00e2;
        public static int detailsMeta        = 0x7f0b00e5;
        public static int detailsPlot        = 0x7f0b00e6;
        public static int detailsExtras      = 0x7f0b00e3;
        public static int detailsScroll      = 0x7f0b00e7;
        public static int btnTextSize        = 0x7f0b008f;
        public static int btnWatch           = 0x7f0b0091;
        public static int btnAutoStart       = 0x7f0b0085;
        public static int btnSpeedTest       = 0x7f0b008d;
        public static int btnSupport         = 0x7f0b008e;
        public static int btnSignOut         = 0x7f0b008c;
        public static int btnMaxQuality      = 0x7f0b0089;
        public static int btnConnectionProfile = 0x7f0b0087;
        public static int btnAutoStartState  = 0x7f0b0086;
        public static int btnPairDevice      = 0x7f0b008a;
        public static int btnEpisodes        = 0x7f0b0088;
        public static int btnUpdate          = 0x7f0b0090;
        public static int btnRefresh         = 0x7f0b008b;
        public static int categoryList       = 0x7f0b009d;
        public static int catName            = 0x7f0b009c;
        public static int rowTitle           = 0x7f0b029b;
        public static int rowFav             = 0x7f0b0299;
        public static int rowMeta            = 0x7f0b029a;
        public static int rowEpg             = 0x7f0b0298;
        public static int emptyMsg           = 0x7f0b010f;
        public static int scanQrBtn          = 0x7f0b02a5;
        public static int qrImage            = 0x7f0b028d;
        public static int epgOverlay         = 0x7f0b011a;
        public static int epgChannelName     = 0x7f0b0115;
        public static int epgNow             = 0x7f0b0119;
        public static int epgNext            = 0x7f0b0118;
        public static int epgProgressRow     = 0x7f0b011d;
        public static int epgStart           = 0x7f0b011e;
        public static int epgProgress        = 0x7f0b011c;
        public static int epgEnd             = 0x7f0b0117;
        public static int epgPercent         = 0x7f0b011b;
        public static int epgClock           = 0x7f0b0116;
        public static int vodOverlay         = 0x7f0b0343;
        public static int vodTitle           = 0x7f0b0348;
        public static int vodPlot            = 0x7f0b0345;
        public static int vodProgress        = 0x7f0b0347;
        public static int vodPosition        = 0x7f0b0346;
        public static int vodDuration        = 0x7f0b0341;
        public static int vodPercent         = 0x7f0b0344;
        public static int vodClock           = 0x7f0b0340;
        public static int vodHints           = 0x7f0b0342;
        public static int seasonTabs         = 0x7f0b02b8;
        public static int seasonScroll       = 0x7f0b02b7;
        public static int episodeList        = 0x7f0b011f;
        public static int closeBtn           = 0x7f0b00ae;
        public static int title              = 0x7f0b030d;
        public static int codeText           = 0x7f0b00b1;
        public static int homeFooter         = 0x7f0b019f;
    }

    public static final class layout {
        private layout() {}
        public static int activity_activation = 0x7f0e001c;
        public static int activity_browser    = 0x7f0e001d;
        public static int activity_details    = 0x7f0e001e;
        public static int activity_home       = 0x7f0e001f;
        public static int activity_loading    = 0x7f0e0020;
        public static int activity_pair_device= 0x7f0e0021;
        public static int activity_player     = 0x7f0e0022;
        public static int activity_settings   = 0x7f0e0023;
        public static int item_category       = 0x7f0e0040;
        public static int item_channel_row    = 0x7f0e0041;
        public static int item_content        = 0x7f0e0042;
        public static int item_home_tile      = 0x7f0e0043;
        public static int item_simple_row     = 0x7f0e0044;
        public static int view_notification_toast = 0x7f0e00c7;
    }

    public static final class string {
        private string() {}
        public static int app_name           = 0x7f12001f;
        public static int activation_code_hint = 0x7f12001d;
        public static int error_invalid_code = 0x7f12004c;
        public static int error_network      = 0x7f12004d;
        public static int error_wrong_panel  = 0x7f12004e;
        public static int error_customer_paused = 0x7f12004a;
        public static int activate_button    = 0x7f12001c;
        public static int connecting         = 0x7f120045;
        public static int enter_activation_code = 0x7f120048;
        public static int dismiss            = 0x7f120047;
    }

    public static final class color {
        private color() {}
        public static int bg_dark     = 0x7f060023;
        public static int accent      = 0x7f060019;
        public static int accent_dark = 0x7f06001a;
        public static int text        = 0x7f060352;
        public static int text_muted  = 0x7f060353;
        public static int success     = 0x7f06034b;
        public static int warning     = 0x7f060357;
        public static int danger      = 0x7f06003f;
        public static int border      = 0x7f060025;
        public static int bg_panel    = 0x7f060024;
        public static int toast_bg    = 0x7f060354;
    }

    public static final class drawable {
        private drawable() {}
        public static int tile_bg             = 0x7f080181;
        public static int settings_card_focus_red = 0x7f08017e;
        public static int settings_signout_focus = 0x7f08017f;
        public static int list_item_bg        = 0x7f080134;
        public static int details_watch_focus = 0x7f08009a;
        public static int season_tab_focus    = 0x7f08017d;
        public static int banner              = 0x7f080079;
        public static int ic_launcher         = 0x7f0800f8;
    }

    public static final class integer {
        private integer() {}
        public static int settings_columns = 0x7f0c0066;
    }

    public static final class style {
        private style() {}
        public static int Theme_OneAppTV        = 0x7f1302bc;
        public static int Theme_OneAppTV_Player = 0x7f1302bd;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f160001;
        public static int fileprovider_paths      = 0x7f160000;
    }
}
