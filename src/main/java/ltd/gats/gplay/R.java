package ltd.gats.gplay;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btnLogin = 2131361917;
        public static int btnTogglePassword = 2131361936;
        public static int editUsername = 2131362037;
        public static int editPassword = 2131362036;
        public static int progressBar = 2131362322;
        public static int playerRootLinear = 2131362315;
        public static int playerViewFrame = 2131362316;
        public static int vlcVideoLayout = 2131362521;
        public static int topBarMovieTitle = 2131362476;
        public static int playerErrorMessage = 2131362312;
        public static int playerLoadingSpinner = 2131362313;
        public static int episodeDuration = 2131362047;
        public static int item_episode_root = 2131362162;
        public static int scrollView = 2131362350;
        public static int playerMovieTitle = 2131362314;
        public static int btnPlayDownload = 2131361923;
        public static int downloadExpire = 2131362015;
        public static int btnGoBack = 2131361913;
        public static int btnDeleteDownload = 2131361908;
        public static int underlineUsername = 2131362504;
        public static int underlinePassword = 2131362503;
        public static int cardsColumn = 2131361945;
        public static int selectedCategoryTitle = 2131362369;
        public static int movieIcon = 2131362224;
        public static int favoriteIcon = 2131362105;
        public static int episodeSpinner = 2131362048;
        public static int favIcon = 2131362104;
        public static int seriesGenre = 2131362374;
        public static int seasonSpinner = 2131362364;
        public static int moviesCenter = 2131362227;
        public static int loginScroll = 2131362179;
        public static int leftPanel = 2131362169;
        public static int categoryRecyclerView = 2131361949;
        public static int categorySearchBox = 2131361950;
        public static int timePosition = 2131362469;
        public static int videoControlsBar = 2131362511;
        public static int btnSubtitles = 2131361935;
        public static int qualitySelectionBar = 2131362325;
        public static int btnBackward = 2131361906;
        public static int timeDuration = 2131362468;
        public static int seekBar = 2131362365;
        public static int btnForward = 2131361911;
        public static int seekBarVolume = 2131362366;
        public static int playerChannelTitle = 2131362310;
        public static int txtSpeed = 2131362501;
        public static int playerDateTime = 2131362311;
        public static int btnPrev = 2131361925;
        public static int btnNext = 2131361920;
        public static int btnPlayPause = 2131361924;
        public static int txtCurrentQuality = 2131362493;
        public static int btnFullScreen = 2131361912;
        public static int speedContainer = 2131362397;
        public static int speedIcon = 2131362398;
        public static int txtEta = 2131362495;
        public static int nav_host_fragment_content_serie_player = 2131362255;
        public static int btnCancel = 2131361907;
        public static int txtProgress = 2131362500;
        public static int btnQualityAuto = 2131361932;
        public static int btnQuality1080p = 2131361926;
        public static int btnQuality720p = 2131361931;
        public static int btnQuality576p = 2131361930;
        public static int btnQuality540p = 2131361929;
        public static int btnQuality480p = 2131361928;
        public static int btnQuality360p = 2131361927;
        public static int splashVlcVideoLayout = 2131362401;
        public static int userInfo = 2131362509;
        public static int btnLanguage = 2131361914;
        public static int btnVolume = 2131361937;
        public static int downloadStatus = 2131362017;
        public static int downloadTitle = 2131362018;
        public static int downloadPoster = 2131362016;
        public static int downloadDetails = 2131362014;
        public static int downloadsRecyclerView = 2131362020;
        public static int btnDownloads = 2131361910;
        public static int movieName = 2131362225;
        public static int btnMovies = 2131361919;
        public static int sortButton = 2131362393;
        public static int btnMovieRefresh = 2131361918;
        public static int seriesCover = 2131362372;
        public static int coverImage = 2131361988;
        public static int searchButton = 2131362352;
        public static int seriesCenter = 2131362371;
        public static int btnSeries = 2131361933;
        public static int checkboxRemember = 2131361967;
        public static int passwordRow = 2131362302;
        public static int iconMovies = 2131362146;
        public static int iconExpired = 2131362144;
        public static int lockIcon = 2131362178;
        public static int textMovies = 2131362447;
        public static int seriesTitle = 2131362376;
        public static int categoryIcon = 2131361947;
        public static int channelLogo = 2131361960;
        public static int categoryName = 2131361948;
        public static int channelName = 2131361961;
        public static int seriesPlot = 2131362375;
        public static int seriesFavoriteIcon = 2131362373;
        public static int channelNameOnly = 2131361962;
        public static int channelSearchBox = 2131361964;
        public static int searchChannelBox = 2131362353;
        public static int actualPlayerView = 2131361867;
        public static int downloadsTitle = 2131362021;
        public static int logo = 2131362181;
        public static int logoImage = 2131362182;
        public static int logoImageView = 2131362183;
        public static int menuTilesGrid = 2131362213;
        public static int loginTitle = 2131362180;
        public static int imgFlag = 2131362153;
        public static int txtLanguage = 2131362497;
        public static int gplayLogo = 2131362129;
        public static int headerBar = 2131362135;
        public static int appLogo = 2131361881;
        public static int rightPanel = 2131362335;
        public static int channelRecyclerView = 2131361963;
        public static int downloadsLastUpdated = 2131362019;
        public static int tvDateTime = 2131362492;
        public static int channelSidebar = 2131361965;
        public static int iconLive = 2131362145;
        public static int txtInternetSpeed = 2131362496;
        public static int txtMinVolume = 2131362499;
        public static int txtCurrentVolume = 2131362494;
        public static int txtMaxVolume = 2131362498;
        public static int FirstFragment = 2131361797;
        public static int SecondFragment = 2131361805;
        public static int action_FirstFragment_to_SecondFragment = 2131361846;
        public static int action_SecondFragment_to_FirstFragment = 2131361847;
        public static int announcementBanner = 2131361877;
        public static int announcementBannerText = 2131361878;
        public static int backIcon = 2131361889;
        public static int bannerContainer = 2131361890;
        public static int bannerPlayerRoot = 2131361891;
        public static int bannerVlcVideoLayout = 2131361892;
        public static int btnAddUser = 2131361904;
        public static int btnAspectRatio = 2131361905;
        public static int btnDownload = 2131361909;
        public static int btnLive = 2131361915;
        public static int btnLiveRefresh = 2131361916;
        public static int btnNotificationBell = 2131361921;
        public static int btnPiP = 2131361922;
        public static int btnSeriesRefresh = 2131361934;
        public static int button_first = 2131361939;
        public static int button_second = 2131361940;
        public static int channelListRecycler = 2131361959;
        public static int episodeTitle = 2131362049;
        public static int iconSeries = 2131362147;
        public static int moviePlot = 2131362226;
        public static int nav_graph = 2131362253;
        public static int notificationBadge = 2131362271;
        public static int playButton = 2131362309;
        public static int spinnerItem = 2131362400;
        public static int textLive = 2131362446;
        public static int textSeries = 2131362448;
        public static int textview_first = 2131362465;
        public static int textview_second = 2131362466;
        public static int topBarLayout = 2131362475;
        public static int topRightActions = 2131362478;
        public static int trailerButton = 2131362480;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131558431;
        public static int activity_notifications = 2131558436;
        public static int activity_movies = 2131558435;
        public static int activity_main_menu = 2131558432;
        public static int activity_splash = 2131558440;
        public static int activity_movie_player = 2131558434;
        public static int activity_live = 2131558430;
        public static int item_download = 2131558478;
        public static int activity_channel_player = 2131558428;
        public static int activity_downloads = 2131558429;
        public static int activity_movie = 2131558433;
        public static int activity_offline_player = 2131558437;
        public static int activity_series = 2131558438;
        public static int activity_series_details = 2131558439;
        public static int content_serie_player = 2131558441;
        public static int dialog_download_progress = 2131558458;
        public static int dialog_volume_control = 2131558459;
        public static int fragment_first = 2131558471;
        public static int fragment_second = 2131558472;
        public static int item_category = 2131558475;
        public static int item_channel = 2131558476;
        public static int item_channel_name = 2131558477;
        public static int item_episode = 2131558479;
        public static int item_language = 2131558480;
        public static int item_movie = 2131558481;
        public static int item_series = 2131558482;
        public static int spinner_dropdown_item = 2131558553;
        public static int spinner_item = 2131558554;
        public static int video_banner_player = 2131558558;
    }

    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int purple_200 = 2131100417;
        public static int purple_500 = 2131100418;
        public static int purple_700 = 2131100419;
        public static int teal_200 = 2131100432;
        public static int teal_700 = 2131100433;
        public static int white = 2131100436;
    }

    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 2131165363;
        public static int language_popup_width = 2131165377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_speed = 2131230990;
        public static int ic_delete = 2131230963;
        public static int ic_play_circle = 2131230986;
        public static int ic_warning_yellow = 2131230993;
        public static int spinner_background = 2131231084;
        public static int bg_quality_btn = 2131230846;
        public static int ic_lock = 2131230976;
        public static int ic_launcher_background = 2131230972;
        public static int ic_aspect_ratio = 2131230952;
        public static int bg_quality_selected = 2131230847;
        public static int bg_icon_round_dark = 2131230845;
        public static int adult_icon = 2131230840;
        public static int flag_es = 2131230944;
        public static int ic_visibility_off_24 = 2131230991;
        public static int flag_pt = 2131230946;
        public static int ic_warning_triangle = 2131230992;
        public static int movies = 2131231028;
        public static int bg_quality_selector = 2131230848;
        public static int ic_refresh = 2131230987;
        public static int banner_background = 2131230843;
        public static int bg_badge_red = 2131230844;
        public static int default_movie_icon = 2131230857;
        public static int download_icon = 2131230863;
        public static int flag_cd = 2131230943;
        public static int flag_fr = 2131230945;
        public static int flag_us = 2131230947;
        public static int focus_item_background = 2131230948;
        public static int ic_add_user = 2131230949;
        public static int ic_arrow_back = 2131230950;
        public static int ic_bell_outline = 2131230953;
        public static int ic_bell_outline_active = 2131230954;
        public static int ic_download_outline = 2131230964;
        public static int ic_favorite = 2131230965;
        public static int ic_favorite_border = 2131230966;
        public static int ic_favorite_heart = 2131230967;
        public static int ic_favorite_off = 2131230968;
        public static int ic_favorite_on = 2131230969;
        public static int ic_language = 2131230971;
        public static int ic_launcher_foreground = 2131230973;
        public static int ic_launcher_foreground_old = 2131230974;
        public static int ic_live_tv = 2131230975;
        public static int ic_movie_placeholder = 2131230980;
        public static int ic_movies = 2131230981;
        public static int ic_series = 2131230989;
        public static int ic_wmp_fullscreen = 2131230994;
        public static int ic_wmp_fullscreen_exit = 2131230995;
        public static int ic_wmp_pause = 2131230996;
        public static int ic_wmp_pip = 2131230997;
        public static int ic_wmp_play = 2131230998;
        public static int ic_wmp_play_ring = 2131230999;
        public static int ic_wmp_skip_next = 2131231000;
        public static int ic_wmp_skip_previous = 2131231001;
        public static int ic_wmp_subtitle = 2131231002;
        public static int ic_wmp_volume = 2131231003;
        public static int live = 2131231005;
        public static int logo = 2131231006;
        public static int poster_placeholder = 2131231080;
        public static int sample_cover = 2131231081;
        public static int series = 2131231082;
        public static int sort_icon = 2131231083;
        public static int spinner_dropdown_background = 2131231085;
        public static int volume = 2131231089;
        public static int wmp_control_bg = 2131231090;
    }

    public static final class raw {
        private raw() {}
        public static int splash_intro = 2131886080;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131951644;
        public static int first_fragment_label = 2131951724;
        public static int lorem_ipsum = 2131951728;
        public static int next = 2131951831;
        public static int previous = 2131951837;
        public static int second_fragment_label = 2131951842;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148226;
    }

    public static final class style {
        private style() {}

        // Standard Material Components resources
        public static int Theme_MaterialComponents_DayNight_NoActionBar = 2132017791;
        public static int Base_Theme_MaterialComponents_DayNight_NoActionBar = 2132017256;
        public static int QualityOption = 2132017509;
        public static int Theme_GPlay = 2132017742;
    }

    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131755008;
    }
}
