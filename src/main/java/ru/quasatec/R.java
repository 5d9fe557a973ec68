package ru.quasatec;

public final class R {
	public static final class anim {
		public static final int fade_in = 0x7f040000;
		public static final int fade_out = 0x7f040001;
		public static final int gallery_grow = 0x7f040002;
		public static final int grid_fade = 0x7f040003;
		public static final int left_in = 0x7f040004;
		public static final int left_out = 0x7f040005;
		public static final int right_in = 0x7f040006;
		public static final int right_out = 0x7f040007;
		public static final int rotatator = 0x7f040008;
		public static final int spin = 0x7f040009;
		public static final int tray = 0x7f04000a;
		public static final int zoom_enter = 0x7f04000b;
		public static final int zoom_exit = 0x7f04000c;
		public static final int zoom_invert_enter = 0x7f04000d;
		public static final int zoom_invert_exit = 0x7f04000e;
	}
	public static final class array {
		public static final int genres_codes = 0x7f070002;
		public static final int genres_names = 0x7f070000;
		public static final int genres_upper_names = 0x7f070001;
	}
	public static final class attr {
		/**  ActionBar styles 
         */
        public static final int actionbarCompatItemHomeStyle = 0x7f010002;
		public static final int actionbarCompatItemStyle = 0x7f010001;
		public static final int actionbarCompatProgressIndicatorStyle = 0x7f010003;
		public static final int actionbarCompatTitleStyle = 0x7f010000;
		public static final int borderDrawable = 0x7f010005;
		public static final int centered = 0x7f01000c;
		/**  ================================================= Attrs for view pager title strip (tabs). 
         */
        public static final int clipPadding = 0x7f010014;
		/**  ==================================================== Attributes that should be used with com.viewpagerindicator.CirclePageIndicator. 
         */
        public static final int fillColor = 0x7f01000d;
        public static final int footerColor = 0x7f010015;
		public static final int footerIndicatorHeight = 0x7f010018;
		public static final int footerIndicatorStyle = 0x7f010017;
		public static final int footerIndicatorUnderlinePadding = 0x7f010019;
		public static final int footerLineHeight = 0x7f010016;
		public static final int footerPadding = 0x7f01001a;
		public static final int label = 0x7f010021;
		public static final int maskDrawable = 0x7f010004;
		public static final int orientation = 0x7f01000f;
		public static final int pageColor = 0x7f01000e;
		public static final int radius = 0x7f010010;
		public static final int selectedBold = 0x7f01001c;
		public static final int selectedColor = 0x7f01001b;
		public static final int snap = 0x7f010011;
		public static final int starEmpty = 0x7f010024;
		public static final int starFull = 0x7f010022;
		public static final int starHalf = 0x7f010023;
		public static final int strokeColor = 0x7f010012;
		public static final int strokeWidth = 0x7f010013;
		public static final int textColor = 0x7f01001d;
		public static final int textSize = 0x7f01001e;
		public static final int titlePadding = 0x7f01001f;
		public static final int topPadding = 0x7f010020;
		public static final int vpiActionPageIndicatorStyle = 0x7f01000a;
        public static final int vpiActionTextStyle = 0x7f01000b;
		public static final int vpiCirclePageIndicatorStyle = 0x7f010006;
        public static final int vpiTabPageIndicatorStyle = 0x7f010008;
		public static final int vpiTabTextStyle = 0x7f010009;
		public static final int vpiTitlePageIndicatorStyle = 0x7f010007;
	}
	public static final class bool {
		public static final int default_circle_indicator_centered = 0x7f0d0000;
		public static final int default_circle_indicator_snap = 0x7f0d0001;
		public static final int default_title_indicator_selected_bold = 0x7f0d0002;
	}
	public static final class color {
        public static final int actionbar_hint_color = 0x7f090002;
		public static final int actionbar_title_color = 0x7f090001;
		public static final int application_background = 0x7f090000;
		public static final int default_circle_indicator_fill_color = 0x7f09000f;
		public static final int default_circle_indicator_page_color = 0x7f090010;
		public static final int default_circle_indicator_stroke_color = 0x7f090011;
		public static final int default_title_indicator_footer_color = 0x7f090012;
		public static final int default_title_indicator_selected_color = 0x7f090013;
		public static final int default_title_indicator_text_color = 0x7f090014;
		public static final int film_list_background_color = 0x7f09000d;
		public static final int header_text = 0x7f09000c;
		public static final int my_film_background_color = 0x7f09000e;
		public static final int video_player_controls_background = 0x7f090003;
		public static final int vpi__background_holo_dark = 0x7f090004;
		public static final int vpi__background_holo_light = 0x7f090005;
		public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f090008;
		public static final int vpi__bright_foreground_disabled_holo_light = 0x7f090009;
		public static final int vpi__bright_foreground_holo_dark = 0x7f090006;
		public static final int vpi__bright_foreground_holo_light = 0x7f090007;
		public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f09000a;
		public static final int vpi__bright_foreground_inverse_holo_light = 0x7f09000b;
		public static final int vpi__dark_theme = 0x7f090015;
		public static final int vpi__light_theme = 0x7f090016;
	}
	public static final class dimen {
		public static final int actionbar_compat_button_home_width = 0x7f0a0002;
		public static final int actionbar_compat_button_width = 0x7f0a0001;
		public static final int actionbar_compat_height = 0x7f0a0000;
		public static final int default_circle_indicator_radius = 0x7f0a000f;
		public static final int default_circle_indicator_stroke_width = 0x7f0a0010;
		public static final int default_title_indicator_clip_padding = 0x7f0a0011;
		public static final int default_title_indicator_footer_indicator_height = 0x7f0a0013;
		public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f0a0014;
		public static final int default_title_indicator_footer_line_height = 0x7f0a0012;
		public static final int default_title_indicator_footer_padding = 0x7f0a0015;
		public static final int default_title_indicator_text_size = 0x7f0a0016;
		public static final int default_title_indicator_title_padding = 0x7f0a0017;
		public static final int default_title_indicator_top_padding = 0x7f0a0018;
		public static final int film_details_cover_height = 0x7f0a0004;
		public static final int film_details_cover_width = 0x7f0a0003;
        public static final int film_details_max_width = 0x7f0a0008;
		public static final int film_list_drop_zone_height = 0x7f0a0007;
		public static final int film_list_drop_zone_width = 0x7f0a0005;
		public static final int film_list_max_width = 0x7f0a0006;
		public static final int film_pending_height = 0x7f0a000d;
		public static final int film_pending_width = 0x7f0a000c;
		public static final int film_space_item_max_height = 0x7f0a000b;
		public static final int film_space_item_min_height = 0x7f0a000a;
		public static final int my_film_title_size = 0x7f0a000e;
		public static final int sub_menu_width = 0x7f0a0009;
	}
	public static final class drawable {
		public static final int actionbar_background = 0x7f020000;
		public static final int actionbar_compat_item = 0x7f020001;
		public static final int actionbar_compat_item_focused = 0x7f020002;
		public static final int actionbar_compat_item_pressed = 0x7f020003;
		public static final int actionbar_shadow = 0x7f020004;
		public static final int application_background = 0x7f020005;
		public static final int application_background_lighting = 0x7f020006;
		public static final int back = 0x7f020007;
		public static final int brown_shadow_down = 0x7f020008;
		public static final int brown_shadow_up = 0x7f020009;
		public static final int button_divider = 0x7f02000a;
		public static final int checkbox = 0x7f02000b;
		public static final int checkbox_ok = 0x7f02000c;
		public static final int checkbox_state = 0x7f02000d;
		public static final int download = 0x7f02000e;
		public static final int downloading_back = 0x7f02000f;
		public static final int drop_film_collapsed = 0x7f020010;
        public static final int drop_film_collapsed2 = 0x7f020011;
        public static final int drop_film_expanded = 0x7f020012;
        public static final int drop_film_expanded2 = 0x7f020013;
		public static final int dvd_box = 0x7f020014;
		public static final int fav_dis_large = 0x7f020015;
		public static final int fav_en_large = 0x7f020016;
		public static final int fav_state = 0x7f020017;
		public static final int film_details_background = 0x7f020018;
		public static final int film_details_lighting = 0x7f020019;
		public static final int film_details_wallpaper = 0x7f02001a;
		public static final int film_item_progress_back = 0x7f02001b;
		public static final int film_item_progress_background = 0x7f02001c;
		public static final int film_item_progress_front = 0x7f02001d;
		public static final int floor = 0x7f02001e;
		public static final int fs_shadow = 0x7f02001f;
		public static final int ic_action_clear = 0x7f020020;
		public static final int ic_action_list = 0x7f020021;
		public static final int ic_action_pause = 0x7f020022;
		public static final int ic_action_play = 0x7f020023;
		public static final int ic_action_play_btn = 0x7f020024;
		public static final int ic_action_play_video = 0x7f020025;
		public static final int ic_action_search = 0x7f020026;
		public static final int ic_action_settings = 0x7f020027;
		public static final int ic_action_share = 0x7f020028;
		public static final int ic_action_stop = 0x7f020029;
		public static final int ic_action_trash = 0x7f02002a;
		public static final int ic_action_vk = 0x7f02002b;
		public static final int ic_av_download = 0x7f02002c;
		public static final int ic_av_full_screen = 0x7f02002d;
		public static final int ic_av_make_available_offline = 0x7f02002e;
		public static final int ic_av_make_available_offline_orange = 0x7f02002f;
		public static final int ic_av_pause = 0x7f020030;
		public static final int ic_av_pause_over_video = 0x7f020031;
		public static final int ic_av_play = 0x7f020032;
		public static final int ic_av_play_over_video = 0x7f020033;
		public static final int ic_av_stop = 0x7f020034;
		public static final int ic_content_discard = 0x7f020035;
		public static final int ic_content_new = 0x7f020036;
		public static final int ic_content_remove = 0x7f020037;
		public static final int ic_download = 0x7f020038;
		public static final int ic_home = 0x7f020039;
		public static final int ic_launcher = 0x7f02003a;
		public static final int ic_navigation_previous_item = 0x7f02003b;
		public static final int ic_social_share = 0x7f02003c;
		public static final int main_background = 0x7f02003d;
		public static final int menu = 0x7f02003e;
		public static final int menu_background = 0x7f02003f;
		public static final int my_film_background = 0x7f020040;
		public static final int nocover = 0x7f020041;
		public static final int panel_back = 0x7f020042;
		public static final int play = 0x7f020043;
		public static final int progress = 0x7f020044;
		public static final int quality_divider = 0x7f020045;
		public static final int rating_color_large = 0x7f020046;
		public static final int rating_large = 0x7f020047;
		public static final int rotator01 = 0x7f020048;
		public static final int rotator02 = 0x7f020049;
		public static final int rotator03 = 0x7f02004a;
		public static final int search = 0x7f02004b;
		public static final int search_active = 0x7f02004c;
		public static final int search_active_mdpi = 0x7f02004d;
		public static final int search_clear = 0x7f02004e;
		public static final int search_mdpi = 0x7f02004f;
		public static final int searchbar_background = 0x7f020050;
		public static final int seekbar_thumb = 0x7f020051;
		public static final int seeker = 0x7f020052;
		public static final int shadow_common = 0x7f020053;
		public static final int shelf_glass = 0x7f020054;
		public static final int shelf_glass_details = 0x7f020055;
		public static final int star_empty = 0x7f020056;
		public static final int star_full = 0x7f020057;
		public static final int star_half = 0x7f020058;
		public static final int sub_menu_back = 0x7f020059;
		public static final int sub_menu_background = 0x7f02005a;
		public static final int sub_menu_divider = 0x7f02005b;
		public static final int sub_menu_mask = 0x7f02005c;
		public static final int tab_indicator_background = 0x7f02005d;
		public static final int tab_indicator_shadow = 0x7f02005e;
		public static final int test_img = 0x7f02005f;
		public static final int test_img_small = 0x7f020060;
		public static final int trash_btn_back = 0x7f020061;
		public static final int trash_btn_background = 0x7f020062;
		public static final int tray1 = 0x7f020063;
		public static final int tray2 = 0x7f020064;
		public static final int tray3 = 0x7f020065;
		public static final int tray4 = 0x7f020066;
		public static final int tray5 = 0x7f020067;
		public static final int tray6 = 0x7f020068;
		public static final int triangle = 0x7f020069;
		public static final int update_background = 0x7f02006a;
		public static final int updater_back = 0x7f02006b;
		public static final int updater_button = 0x7f02006c;
		public static final int vp_pause_shadow = 0x7f02006d;
		public static final int vp_play_shadow = 0x7f02006e;
		public static final int vpi__tab_indicator = 0x7f02006f;
		public static final int vpi__tab_selected_focused_holo = 0x7f020070;
		public static final int vpi__tab_selected_holo = 0x7f020071;
		public static final int vpi__tab_selected_pressed_holo = 0x7f020072;
		public static final int vpi__tab_unselected_focused_holo = 0x7f020073;
		public static final int vpi__tab_unselected_holo = 0x7f020074;
		public static final int vpi__tab_unselected_pressed_holo = 0x7f020075;
		public static final int watch_button = 0x7f020076;
		public static final int wood = 0x7f020077;
        public static final int xhdpi = 0x7f020078;
	}
	public static final class id {
		public static final int actionbar_compat = 0x7f080005;
		public static final int actionbar_compat_item_refresh = 0x7f080008;
		public static final int actionbar_compat_item_refresh_progress = 0x7f080007;
		public static final int actionbar_compat_title = 0x7f080006;
		public static final int category_item_text = 0x7f08000b;
		public static final int category_list = 0x7f08000a;
		public static final int draglayer = 0x7f080045;
		public static final int drop_film_panel_image = 0x7f08000c;
		public static final int film_details_actors = 0x7f080026;
		public static final int film_details_actors_header = 0x7f080025;
		public static final int film_details_background_container = 0x7f080010;
		public static final int film_details_bottom_divider = 0x7f08002d;
		public static final int film_details_container = 0x7f08000d;
		public static final int film_details_content = 0x7f080011;
		public static final int film_details_country = 0x7f080024;
		public static final int film_details_country_header = 0x7f080023;
		public static final int film_details_description = 0x7f08002c;
		public static final int film_details_description_header = 0x7f08002b;
		public static final int film_details_director = 0x7f080028;
		public static final int film_details_director_header = 0x7f080027;
		public static final int film_details_film_controls = 0x7f080017;
		public static final int film_details_genres = 0x7f08002a;
		public static final int film_details_genres_header = 0x7f080029;
		public static final int film_details_header = 0x7f08000e;
		public static final int film_details_image = 0x7f080013;
		public static final int film_details_item_play = 0x7f080030;
		public static final int film_details_item_resolution = 0x7f080031;
		public static final int film_details_item_size = 0x7f080032;
		public static final int film_details_item_voice = 0x7f080033;
		public static final int film_details_list = 0x7f08002e;
		public static final int film_details_loading = 0x7f080014;
		public static final int film_details_name = 0x7f080012;
		public static final int film_details_page_file_size_container = 0x7f080018;
		public static final int film_details_page_full_size = 0x7f080019;
		public static final int film_details_page_half_size = 0x7f08001a;
		public static final int film_details_page_size_progress = 0x7f08001b;
		public static final int film_details_page_torrent_control = 0x7f08001c;
		public static final int film_details_play = 0x7f080015;
		public static final int film_details_rating_header = 0x7f080020;
		public static final int film_details_rating_imdb = 0x7f080022;
		public static final int film_details_rating_kp = 0x7f080021;
		public static final int film_details_scroll = 0x7f08000f;
		public static final int film_details_short_info = 0x7f080016;
		public static final int film_details_top_divider = 0x7f08001d;
		public static final int film_details_year = 0x7f08001f;
		public static final int film_details_year_header = 0x7f08001e;
		public static final int film_item_exists_indicator = 0x7f080039;
		public static final int film_item_exists_indicator_back = 0x7f080038;
		public static final int film_item_image = 0x7f080034;
		public static final int film_list_anim_loading = 0x7f080035;
		public static final int film_list_empty = 0x7f080037;
		public static final int film_list_grid = 0x7f080036;
		public static final int film_list_header = 0x7f080047;
		public static final int film_list_main_panel = 0x7f080046;
		public static final int film_list_my_films = 0x7f08004c;
		public static final int film_list_pager = 0x7f080049;
		public static final int film_list_tab_indicator = 0x7f080048;
		public static final int film_pager = 0x7f08003b;
		public static final int film_pager_indicator = 0x7f08003a;
		public static final int film_pending_anim_loading = 0x7f08003c;
		public static final int film_space_btn_cancel = 0x7f08003f;
		public static final int film_space_btn_delete = 0x7f08003e;
		public static final int film_space_item_block = 0x7f080040;
		public static final int film_space_item_check = 0x7f080044;
		public static final int film_space_item_label = 0x7f080042;
		public static final int film_space_item_persist = 0x7f080043;
		public static final int film_space_item_size = 0x7f080041;
		public static final int film_space_list = 0x7f08003d;
		public static final int horizontal = 0x7f080000;
		public static final int indicator = 0x7f08005a;
		public static final int menu_refresh = 0x7f080009;
		public static final int menu_search = 0x7f080090;
		public static final int menu_share = 0x7f080091;
		public static final int my_film_controls = 0x7f08004f;
		public static final int my_film_current_title = 0x7f08004d;
		public static final int my_film_empty = 0x7f08004e;
		public static final int my_film_item_image = 0x7f080057;
		public static final int my_film_page_file_size_container = 0x7f080050;
		public static final int my_film_page_full_size = 0x7f080051;
		public static final int my_film_page_half_size = 0x7f080052;
		public static final int my_film_page_size_progress = 0x7f080053;
		public static final int my_film_page_torrent_control = 0x7f080054;
		public static final int my_film_page_trash_btn = 0x7f080055;
		public static final int my_films_triangle = 0x7f080056;
		public static final int none = 0x7f080002;
		public static final int rating_widget_label = 0x7f080059;
		public static final int rating_widget_rating = 0x7f080058;
		public static final int serial_details_action_container = 0x7f080067;
		public static final int serial_details_actors = 0x7f080074;
		public static final int serial_details_actors_header = 0x7f080073;
		public static final int serial_details_background_container = 0x7f080061;
		public static final int serial_details_bottom_divider = 0x7f08007b;
		public static final int serial_details_container = 0x7f08005e;
		public static final int serial_details_content = 0x7f080062;
		public static final int serial_details_country = 0x7f080072;
		public static final int serial_details_country_header = 0x7f080071;
		public static final int serial_details_description = 0x7f08007a;
		public static final int serial_details_description_header = 0x7f080079;
		public static final int serial_details_director = 0x7f080076;
		public static final int serial_details_director_header = 0x7f080075;
		public static final int serial_details_download = 0x7f08006a;
		public static final int serial_details_genres = 0x7f080078;
		public static final int serial_details_genres_header = 0x7f080077;
		public static final int serial_details_header = 0x7f08005f;
		public static final int serial_details_image = 0x7f080064;
		public static final int serial_details_list = 0x7f08007c;
		public static final int serial_details_loading = 0x7f080065;
		public static final int serial_details_name = 0x7f080063;
		public static final int serial_details_play = 0x7f080069;
		public static final int serial_details_rating_header = 0x7f08006e;
		public static final int serial_details_rating_imdb = 0x7f080070;
		public static final int serial_details_rating_kp = 0x7f08006f;
		public static final int serial_details_scroll = 0x7f080060;
		public static final int serial_details_short_info = 0x7f080066;
		public static final int serial_details_spinner = 0x7f080068;
		public static final int serial_details_top_divider = 0x7f08006b;
		public static final int serial_details_year = 0x7f08006d;
		public static final int serial_details_year_header = 0x7f08006c;
		public static final int serial_list_anim_loading = 0x7f08005b;
		public static final int serial_list_empty = 0x7f08005d;
		public static final int serial_list_grid = 0x7f08005c;
		public static final int sub_menu_image = 0x7f08007e;
		public static final int sub_menu_list = 0x7f08007d;
		public static final int sub_menu_text = 0x7f08007f;
		public static final int triangle = 0x7f080003;
		public static final int underline = 0x7f080004;
		public static final int update_message_text = 0x7f08004b;
		public static final int update_notification = 0x7f08004a;
		public static final int vertical = 0x7f080001;
		public static final int video_player_back = 0x7f080081;
		public static final int video_player_controls = 0x7f080085;
		public static final int video_player_current_time = 0x7f080086;
		public static final int video_player_film_title = 0x7f080082;
		public static final int video_player_hide_container = 0x7f080080;
		public static final int video_player_persistent_check = 0x7f080084;
		public static final int video_player_persistent_state = 0x7f080083;
		public static final int video_player_play = 0x7f08008a;
		public static final int video_player_progress = 0x7f080087;
		public static final int video_player_second_row = 0x7f080089;
		public static final int video_player_total_time = 0x7f080088;
		public static final int web_counter = 0x7f08002f;
		public static final int zona_actionbar_home = 0x7f08008b;
		public static final int zona_actionbar_list_btn = 0x7f08008f;
		public static final int zona_actionbar_search_btn = 0x7f08008e;
		public static final int zona_actionbar_search_container = 0x7f08008c;
		public static final int zona_actionbar_search_field = 0x7f08008d;
	}
	public static final class integer {
		public static final int default_circle_indicator_orientation = 0x7f0e0000;
		public static final int default_title_indicator_footer_indicator_style = 0x7f0e0001;
	}
	public static final class layout {
		public static final int action__tab = 0x7f030000;
		public static final int actionbar_compat = 0x7f030001;
		public static final int category_list = 0x7f030002;
		public static final int category_list_item = 0x7f030003;
		public static final int drop_film_panel = 0x7f030004;
		public static final int film_details = 0x7f030005;
		public static final int film_details_item = 0x7f030006;
		public static final int film_item = 0x7f030007;
		public static final int film_list_page = 0x7f030008;
		public static final int film_loading = 0x7f030009;
		public static final int film_pager = 0x7f03000a;
		public static final int film_pending_view = 0x7f03000b;
		public static final int film_space = 0x7f03000c;
		public static final int film_space_item = 0x7f03000d;
		public static final int main = 0x7f03000e;
		public static final int my_film = 0x7f03000f;
		public static final int my_film_item = 0x7f030010;
		public static final int my_film_page = 0x7f030011;
		public static final int rating_widget = 0x7f030012;
		public static final int sample = 0x7f030013;
		public static final int serial_list_page = 0x7f030014;
		public static final int series_details = 0x7f030015;
		public static final int sub_menu_container = 0x7f030016;
		public static final int sub_menu_item = 0x7f030017;
		public static final int video_player = 0x7f030018;
		public static final int video_player_controls = 0x7f030019;
		public static final int vpi__tab = 0x7f03001a;
		public static final int zona_actionbar = 0x7f03001b;
	}
	public static final class menu {
		public static final int main = 0x7f0f0000;
	}
	public static final class raw {
		public static final int create = 0x7f060000;
		public static final int upgrade_1_to_2 = 0x7f060001;
	}
	public static final class string {
		public static final int action_clear = 0x7f0b0018;
		public static final int action_settings = 0x7f0b0019;
		public static final int action_stop = 0x7f0b0017;
		public static final int action_vk = 0x7f0b001a;
		public static final int app_name = 0x7f0b0000;
		public static final int application_exit = 0x7f0b0010;
		public static final int btn_cancel = 0x7f0b001c;
		public static final int btn_delete = 0x7f0b001b;
		public static final int category_list_title = 0x7f0b002b;
		public static final int confirm_exit = 0x7f0b000f;
		public static final int couldnt_connect = 0x7f0b000b;
		public static final int download_file_progress = 0x7f0b000d;
		public static final int error_torrent_file_not_downloaded = 0x7f0b002d;
		public static final int film_actors = 0x7f0b0003;
		public static final int film_country = 0x7f0b0005;
		public static final int film_description = 0x7f0b0008;
		public static final int film_director = 0x7f0b0004;
		public static final int film_genres = 0x7f0b0007;
		public static final int film_rating = 0x7f0b0006;
		public static final int film_show = 0x7f0b0009;
		public static final int film_space_free = 0x7f0b001f;
		public static final int film_space_other = 0x7f0b001e;
		public static final int film_space_progress = 0x7f0b0020;
		public static final int film_year = 0x7f0b0002;
		public static final int free_space_available = 0x7f0b0013;
		public static final int getting_torrent_file = 0x7f0b000c;
		public static final int init_video = 0x7f0b000e;
		public static final int loading = 0x7f0b000a;
		public static final int my_film_empty_message = 0x7f0b002a;
		public static final int search_by_film = 0x7f0b0001;
		public static final int service_created = 0x7f0b0012;
		public static final int service_label = 0x7f0b0011;
		public static final int settings_download_limit = 0x7f0b0025;
		public static final int settings_download_limit_summary = 0x7f0b0026;
		public static final int settings_income_port = 0x7f0b0027;
		public static final int settings_income_port_summary = 0x7f0b0028;
		public static final int settings_upload_limit = 0x7f0b0023;
		public static final int settings_upload_limit_summary = 0x7f0b0024;
		public static final int settings_use_3g = 0x7f0b0021;
		public static final int settings_use_3g_summary = 0x7f0b0022;
		public static final int title_film_list = 0x7f0b0015;
		public static final int title_film_space = 0x7f0b001d;
		public static final int title_my_film = 0x7f0b0014;
		public static final int title_serial_list = 0x7f0b002c;
		public static final int video_controls_save_on_device = 0x7f0b0029;
		public static final int watch_film = 0x7f0b0016;
	}
	public static final class style {
        public static final int ActionBarCompat = 0x7f0c0001;
		public static final int ActionBarCompatHomeItem = 0x7f0c0007;
		public static final int ActionBarCompatItem = 0x7f0c0006;
		public static final int ActionBarCompatItemBase = 0x7f0c0002;
		public static final int ActionBarCompatProgressIndicator = 0x7f0c0003;
		public static final int ActionBarCompatTitle = 0x7f0c0005;
		public static final int ActionBarCompatTitleBase = 0x7f0c0004;
		/**  Application theme. 
         */
        public static final int AppTheme = 0x7f0c0000;
        public static final int Theme_PageIndicatorDefaults = 0x7f0c0008;
		public static final int Widget = 0x7f0c0009;
		public static final int Widget_ActionPageIndicator = 0x7f0c000e;
		public static final int Widget_ActionPageIndicator_Text = 0x7f0c000f;
		public static final int Widget_CirclePageIndicator = 0x7f0c000a;
		public static final int Widget_TabPageIndicator = 0x7f0c000c;
		public static final int Widget_TabPageIndicator_Text = 0x7f0c000d;
		public static final int Widget_TitlePageIndicator = 0x7f0c000b;
		public static final int TextAppearance_TabPageIndicator = 0x7f0c0010;
	}
	public static final class styleable {
		/**  ActionBar attributes 
         */
        public static final int[] AppTheme = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
		};
        public static final int AppTheme_actionbarCompatItemHomeStyle = 2;
        public static final int AppTheme_actionbarCompatItemStyle = 1;
		public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 3;
		public static final int AppTheme_actionbarCompatTitleStyle = 0;
		public static final int[] BezelImageView = {
			0x7f010004, 0x7f010005
		};
        public static final int BezelImageView_borderDrawable = 1;
		public static final int BezelImageView_maskDrawable = 0;
        public static final int[] CirclePageIndicator = {
			0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
			0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013
		};
		public static final int CirclePageIndicator_centered = 0;
        public static final int CirclePageIndicator_fillColor = 1;
		public static final int CirclePageIndicator_orientation = 3;
		public static final int CirclePageIndicator_pageColor = 2;
		public static final int CirclePageIndicator_radius = 4;
		public static final int CirclePageIndicator_snap = 5;
		public static final int CirclePageIndicator_strokeColor = 6;
		public static final int CirclePageIndicator_strokeWidth = 7;
		/**  RatingWidget attributes 
         */
        public static final int[] RatingWidget = {
			0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024
		};
		public static final int RatingWidget_label = 0;
		public static final int RatingWidget_starEmpty = 3;
        public static final int RatingWidget_starFull = 1;
		public static final int RatingWidget_starHalf = 2;
        public static final int[] TitlePageIndicator = {
			0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
			0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
			0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
			0x7f010020
		};
        public static final int TitlePageIndicator_clipPadding = 0;
        public static final int TitlePageIndicator_footerColor = 1;
		public static final int TitlePageIndicator_footerIndicatorHeight = 4;
		public static final int TitlePageIndicator_footerIndicatorStyle = 3;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 5;
		public static final int TitlePageIndicator_footerLineHeight = 2;
		public static final int TitlePageIndicator_footerPadding = 6;
		public static final int TitlePageIndicator_selectedBold = 8;
		public static final int TitlePageIndicator_selectedColor = 7;
		public static final int TitlePageIndicator_textColor = 9;
		public static final int TitlePageIndicator_textSize = 10;
		public static final int TitlePageIndicator_titlePadding = 11;
		public static final int TitlePageIndicator_topPadding = 12;
		public static final int[] ViewPagerIndicator = {
			0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
			0x7f01000a, 0x7f01000b
		};
		public static final int ViewPagerIndicator_vpiActionPageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiActionTextStyle = 5;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTabTextStyle = 3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 1;
	}
	public static final class xml {
		public static final int preferences = 0x7f050000;
	}
}
