package com.melderix;

public final class R {

    public static final class attr {
        public static int clipRadius = 2130772172;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int gray = 2131099750;
        public static int ic_launcher_background = 2131099753;
        public static int purple_200 = 2131100419;
        public static int purple_500 = 2131100420;
        public static int purple_700 = 2131100421;
        public static int red = 2131100422;
        public static int teal_200 = 2131100435;
        public static int teal_700 = 2131100436;
        public static int white = 2131100439;

        private color() {
        }
    }

    public static final class dimen {
        public static int category_item_margin_start = 2131165269;
        public static int channel_logo_size = 2131165270;
        public static int channel_row_height = 2131165271;
        public static int channel_text_size = 2131165272;
        public static int dashboard_item_spacing = 2131165281;
        public static int player_start_margin = 2131166019;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230842;
        public static int bg_glow_real = 2131230843;
        public static int bg_icon_square = 2131230844;
        public static int bg_item_focus = 2131230845;
        public static int bg_poster_round = 2131230846;
        public static int bg_sunset = 2131230847;
        public static int button_focus_yellow = 2131230856;
        public static int category_item_selector = 2131230857;
        public static int channel_focus_glow = 2131230858;
        public static int channel_item_selector = 2131230859;
        public static int channel_selector = 2131230860;
        public static int dialog_item_focus_yellow = 2131230866;
        public static int exo_btn_focus = 2131230867;
        public static int exo_btn_focus_big = 2131230868;
        public static int focus_outline = 2131230950;
        public static int focus_yellow_border = 2131230951;
        public static int focus_yellow_button = 2131230952;
        public static int ic_channel = 2131230960;
        public static int ic_delete = 2131230963;
        public static int ic_exo_audio = 2131230964;
        public static int ic_exo_ffwd = 2131230965;
        public static int ic_exo_pause = 2131230966;
        public static int ic_exo_play = 2131230967;
        public static int ic_exo_rew = 2131230968;
        public static int ic_exo_settings = 2131230969;
        public static int ic_exo_subtitle = 2131230970;
        public static int ic_launcher_background = 2131230972;
        public static int ic_launcher_foreground = 2131230973;
        public static int ic_live_tv = 2131230974;
        public static int ic_movies = 2131230978;
        public static int ic_series = 2131230984;
        public static int ic_settings = 2131230985;
        public static int ic_tv = 2131230986;
        public static int id_background = 2131230987;
        public static int item_background = 2131230989;
        public static int item_focus_border = 2131230990;
        public static int item_focus_border_solid = 2131230991;
        public static int item_series = 2131230992;
        public static int placeholder_film = 2131231141;
        public static int poster_placeholder = 2131231142;
        public static int preview_epg_bg = 2131231143;
        public static int preview_frame = 2131231144;
        public static int scroll_rail_bg = 2131231145;
        public static int scroll_thumb_bg = 2131231146;
        public static int search_icon_selector = 2131231147;
        public static int selector_setting_item = 2131231148;
        public static int setting_item_bg = 2131231149;
        public static int title_background = 2131231151;

        private drawable() {
        }
    }

    public static final class font {
        public static int roboto_regular = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static int backdropImage = 2131361875;
        public static int backgroundImage = 2131361876;
        public static int backgroundLayout = 2131361877;
        public static int btnContinue = 2131361885;
        public static int btnRestart = 2131361886;
        public static int btn_0 = 2131361887;
        public static int btn_1 = 2131361888;
        public static int btn_2 = 2131361889;
        public static int btn_3 = 2131361890;
        public static int btn_4 = 2131361891;
        public static int btn_5 = 2131361892;
        public static int btn_6 = 2131361893;
        public static int btn_7 = 2131361894;
        public static int btn_8 = 2131361895;
        public static int btn_9 = 2131361896;
        public static int btn_backspace = 2131361897;
        public static int btn_cancel = 2131361898;
        public static int btn_change_pin = 2131361899;
        public static int castText = 2131361903;
        public static int categoryTitle = 2131361904;
        public static int category_icon = 2131361905;
        public static int category_item_layout = 2131361906;
        public static int category_layout = 2131361907;
        public static int category_name = 2131361908;
        public static int category_progress = 2131361909;
        public static int category_recycler = 2131361910;
        public static int channelLogo = 2131361918;
        public static int channelName = 2131361919;
        public static int channel_icon = 2131361920;
        public static int channel_name = 2131361921;
        public static int channel_number = 2131361922;
        public static int clockText = 2131361930;
        public static int dashboardRecyclerView = 2131361946;
        public static int dashboard_icon = 2131361947;
        public static int dashboard_title = 2131361948;
        public static int deleteIcon = 2131361954;
        public static int epgNext = 2131361988;
        public static int epgPercentText = 2131361989;
        public static int epgProgress = 2131361990;
        public static int epgTitle = 2131361991;
        public static int episodeCard = 2131361992;
        public static int episode_title = 2131361993;
        public static int exo_audio = 2131361998;
        public static int exo_player_view = 2131362029;
        public static int imdbContainer = 2131362090;
        public static int imdbStar = 2131362091;
        public static int imgPoster = 2131362092;
        public static int infoBar = 2131362095;
        public static int infoText = 2131362096;
        public static int leftPanel = 2131362107;
        public static int listRow = 2131362114;
        public static int loadingCircle = 2131362116;
        public static int loadingOverlay = 2131362117;
        public static int loadingPercent = 2131362118;
        public static int mac_address = 2131362121;
        public static int main_layout = 2131362122;
        public static int movieCast = 2131362159;
        public static int movieDate = 2131362160;
        public static int movieInfo = 2131362161;
        public static int moviePlot = 2131362162;
        public static int moviePoster = 2131362163;
        public static int movieRating = 2131362164;
        public static int movieTitle = 2131362165;
        public static int movie_progress = 2131362166;
        public static int numberInputOverlay = 2131362205;
        public static int overlayChannelName = 2131362225;
        public static int overlayNumber = 2131362226;
        public static int pin_1 = 2131362239;
        public static int pin_2 = 2131362240;
        public static int pin_3 = 2131362241;
        public static int pin_4 = 2131362242;
        public static int pin_container = 2131362243;
        public static int pin_dialog_layout = 2131362244;
        public static int pin_message = 2131362245;
        public static int pin_numpad = 2131362246;
        public static int playButton = 2131362247;
        public static int playerPreviewContainer = 2131362248;
        public static int playerView = 2131362249;
        public static int player_root = 2131362250;
        public static int plotText = 2131362251;
        public static int posterContainer = 2131362255;
        public static int posterImage = 2131362256;
        public static int previewClipContainer = 2131362258;
        public static int previewEpgLayout = 2131362259;
        public static int previewEpgNext = 2131362260;
        public static int previewEpgProgress = 2131362261;
        public static int previewEpgTitle = 2131362262;
        public static int progressBar = 2131362263;
        public static int recyclerView = 2131362269;
        public static int recyclerViewChannels = 2131362270;
        public static int recyclerViewEpisodes = 2131362271;
        public static int recyclerViewSeasons = 2131362272;
        public static int resolutionText = 2131362274;
        public static int resumeMessage = 2131362276;
        public static int resumeTitle = 2131362277;
        public static int rightScrollRail = 2131362281;
        public static int rightScrollThumb = 2131362282;
        public static int rootLayout = 2131362286;
        public static int scrollBarColumn = 2131362295;
        public static int searchIcon = 2131362300;
        public static int searchInput = 2131362301;
        public static int seasonCard = 2131362312;
        public static int seasonText = 2131362313;
        public static int series_cover = 2131362317;
        public static int series_title = 2131362318;
        public static int textDescription = 2131362371;
        public static int textTitle = 2131362376;
        public static int titleText = 2131362391;
        public static int txtExpire = 2131362408;
        public static int txtMovieTitle = 2131362409;
        public static int txtResolution = 2131362410;
        public static int txtUpdate = 2131362411;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_category_list = 2131558428;
        public static int activity_channel_list = 2131558429;
        public static int activity_dashboard = 2131558430;
        public static int activity_episode_list = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_movie_detail = 2131558433;
        public static int activity_player = 2131558434;
        public static int activity_season_list = 2131558435;
        public static int activity_settings = 2131558436;
        public static int activity_vod_series_list = 2131558437;
        public static int dialog_resume = 2131558454;
        public static int dialog_track_item = 2131558455;
        public static int exo_player_controller = 2131558461;
        public static int include_vod_infobar = 2131558469;
        public static int item_category = 2131558470;
        public static int item_channel = 2131558471;
        public static int item_dashboard = 2131558472;
        public static int item_episode = 2131558473;
        public static int item_movie = 2131558474;
        public static int item_season = 2131558475;
        public static int item_series = 2131558476;
        public static int item_setting = 2131558477;
        public static int pin_lock_dialog = 2131558552;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int melderix_intro = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static int about = 2131886107;
        public static int account_info = 2131886108;
        public static int app_name = 2131886110;
        public static int audio_track = 2131886112;
        public static int backdrop = 2131886113;
        public static int language = 2131886209;
        public static int parental = 2131886316;
        public static int poster = 2131886322;
        public static int settings = 2131886327;
        public static int subtitle = 2131886331;
        public static int ui_settings = 2131886332;

        private string() {
        }
    }

    public static final class style {
        public static int GoldExoButton = 2131951938;
        public static int GoldExoButtonBig = 2131951939;
        public static int GoldTvChoiceDialog = 2131951940;
        public static int PinBoxStyle = 2131951961;
        public static int PinPadButton = 2131951962;
        public static int PreviewShape = 2131951977;
        public static int Theme_MeldeRix = 2131952210;
        public static int YellowFocus = 2131952786;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] RoundedClipFrameLayout = {2130772172};
        public static int RoundedClipFrameLayout_clipRadius = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082691;

        private xml() {
        }
    }

    private R() {
    }
}
