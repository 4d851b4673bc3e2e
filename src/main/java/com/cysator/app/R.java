package com.cysator.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060044;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080072;
        public static int widget_bg = 0x7f080083;

        private drawable() {}
    }

    public static final class font {
        public static int nunito_bold = 0x7f090000;
        public static int nunito_medium = 0x7f090001;
        public static int nunito_regular = 0x7f090002;
        public static int nunito_semibold = 0x7f090003;

        private font() {}
    }

    public static final class id {
        public static int widget_floor = 0x7f0a00cf;
        public static int widget_name = 0x7f0a00d0;
        public static int widget_root = 0x7f0a00d1;
        public static int widget_status = 0x7f0a00d2;

        private id() {}
    }

    public static final class layout {
        public static int widget_park = 0x7f0d0032;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class plurals {
        public static int go_down = 0x7f0f0000;
        public static int go_up = 0x7f0f0001;

        private plurals() {}
    }

    public static final class string {
        public static int about = 0x7f11001b;
        public static int accuracy_m = 0x7f11001c;
        public static int add = 0x7f11001d;
        public static int add_first_vehicle = 0x7f11001e;
        public static int add_photo = 0x7f11001f;
        public static int add_spot_photo = 0x7f110020;
        public static int add_vehicle = 0x7f110021;
        public static int add_vehicle_first = 0x7f110022;
        public static int allow = 0x7f110023;
        public static int amount_paid = 0x7f110024;
        public static int app_name = 0x7f110026;
        public static int ar_hud_only = 0x7f110027;
        public static int ar_no_signal_hint = 0x7f110028;
        public static int ar_view = 0x7f110029;
        public static int arrived = 0x7f11002a;
        public static int background_detection = 0x7f11002b;
        public static int baro_floors_above = 0x7f11002c;
        public static int baro_floors_below = 0x7f11002d;
        public static int baro_same_floor = 0x7f11002e;
        public static int bay_detected = 0x7f11002f;
        public static int best_value = 0x7f110030;
        public static int brand = 0x7f110031;
        public static int cancel = 0x7f110039;
        public static int car_bt_hint = 0x7f11003b;
        public static int car_link = 0x7f11003c;
        public static int cat_bicycle = 0x7f11003d;
        public static int cat_car = 0x7f11003e;
        public static int cat_item = 0x7f11003f;
        public static int cat_motorbike = 0x7f110040;
        public static int change_photo = 0x7f110041;
        public static int choose = 0x7f110042;
        public static int clear_history = 0x7f110043;
        public static int clear_history_confirm_msg = 0x7f110044;
        public static int clear_history_confirm_title = 0x7f110045;
        public static int clear_parking = 0x7f110046;
        public static int clear_timer = 0x7f110047;
        public static int close = 0x7f110048;
        public static int cmp_everything = 0x7f11004b;
        public static int cmp_free_col = 0x7f11004c;
        public static int cmp_included = 0x7f11004d;
        public static int cmp_last5 = 0x7f11004e;
        public static int cmp_scan_free = 0x7f11004f;
        public static int cmp_unlimited = 0x7f110050;
        public static int cmp_vehicles = 0x7f110051;
        public static int color = 0x7f110052;
        public static int compass_calibrate = 0x7f110065;
        public static int compass_unavailable = 0x7f110066;
        public static int cost_hint = 0x7f110067;
        public static int delete = 0x7f11006a;
        public static int delete_all = 0x7f11006b;
        public static int delete_all_confirm_msg = 0x7f11006c;
        public static int delete_all_confirm_title = 0x7f11006d;
        public static int delete_vehicle = 0x7f11006e;
        public static int delete_vehicle_confirm_msg = 0x7f11006f;
        public static int delete_vehicle_confirm_title = 0x7f110070;
        public static int details = 0x7f110071;
        public static int diag_accelerometer = 0x7f110072;
        public static int diag_autopark = 0x7f110073;
        public static int diag_available = 0x7f110074;
        public static int diag_barometer = 0x7f110075;
        public static int diag_camera = 0x7f110076;
        public static int diag_compass = 0x7f110077;
        public static int diag_footer = 0x7f110078;
        public static int diag_gps_pin = 0x7f110079;
        public static int diag_granted = 0x7f11007a;
        public static int diag_na = 0x7f11007b;
        public static int diag_needs_perm = 0x7f11007c;
        public static int diag_no = 0x7f11007d;
        public static int diag_not_granted = 0x7f11007e;
        public static int diag_not_on_device = 0x7f11007f;
        public static int diag_notifications = 0x7f110080;
        public static int diag_open_settings = 0x7f110081;
        public static int diag_permissions = 0x7f110082;
        public static int diag_ready = 0x7f110083;
        public static int diag_sensors = 0x7f110084;
        public static int diag_status = 0x7f110085;
        public static int diag_unavailable = 0x7f110086;
        public static int diag_yes = 0x7f110087;
        public static int diagnostics = 0x7f110088;
        public static int directions_walk = 0x7f110089;
        public static int done = 0x7f11008a;
        public static int edit = 0x7f11008c;
        public static int empty_park_sub = 0x7f11008d;
        public static int empty_park_title = 0x7f11008e;
        public static int empty_subtitle = 0x7f11008f;
        public static int export_data = 0x7f110090;
        public static int feedback_subject = 0x7f110091;
        public static int find_it = 0x7f110092;
        public static int find_ready_gps = 0x7f110093;
        public static int find_ready_indoor = 0x7f110094;
        public static int floor = 0x7f110095;
        public static int floor_detected = 0x7f110096;
        public static int floor_how = 0x7f110097;
        public static int floor_how_body = 0x7f110098;
        public static int floor_how_title = 0x7f110099;
        public static int floor_trust_hint = 0x7f11009a;
        public static int floor_unavailable = 0x7f11009b;
        public static int follow_arrow = 0x7f11009c;
        public static int found_confirm = 0x7f11009d;
        public static int found_confirm_title = 0x7f11009e;
        public static int found_it = 0x7f11009f;
        public static int free_scans_left = 0x7f1100a0;
        public static int garage = 0x7f1100a1;
        public static int garage_empty = 0x7f1100a2;
        public static int granted = 0x7f1100a3;
        public static int heres_your = 0x7f1100a4;
        public static int history = 0x7f1100a5;
        public static int i_found_it = 0x7f1100a6;
        public static int iap_legal = 0x7f1100a7;
        public static int insight_floor = 0x7f1100aa;
        public static int insight_total = 0x7f1100ab;
        public static int insight_week = 0x7f1100ac;
        public static int lang_system = 0x7f1100ad;
        public static int language = 0x7f1100ae;
        public static int license_plate = 0x7f1100af;
        public static int manage_garage = 0x7f1100e8;
        public static int memo_delete = 0x7f1100e9;
        public static int memo_play = 0x7f1100ea;
        public static int memo_playing = 0x7f1100eb;
        public static int memo_record = 0x7f1100ec;
        public static int memo_recording = 0x7f1100ed;
        public static int meters_to = 0x7f1100ee;
        public static int model = 0x7f1100ef;
        public static int more_history = 0x7f1100f0;
        public static int name_item_hint = 0x7f1100f1;
        public static int name_label = 0x7f1100f2;
        public static int nickname_label = 0x7f1100f4;
        public static int nickname_optional = 0x7f1100f5;
        public static int no_gps_hint = 0x7f1100f6;
        public static int no_history = 0x7f1100f7;
        public static int no_history_sub = 0x7f1100f8;
        public static int no_note = 0x7f1100f9;
        public static int note_hint = 0x7f1100fb;
        public static int notif_reminder_body = 0x7f1100fc;
        public static int notif_reminder_default_body = 0x7f1100fd;
        public static int notif_reminder_title = 0x7f1100fe;
        public static int notif_saved_body = 0x7f1100ff;
        public static int notif_saved_title = 0x7f110100;
        public static int notif_timer_body = 0x7f110101;
        public static int notif_timer_title = 0x7f110102;
        public static int notifs_off_reminder = 0x7f110103;
        public static int noun_bicycle = 0x7f110104;
        public static int noun_car = 0x7f110105;
        public static int noun_item = 0x7f110106;
        public static int noun_motorbike = 0x7f110107;
        public static int ob_baro_hint = 0x7f110108;
        public static int ob_baro_live = 0x7f110109;
        public static int ob_body1 = 0x7f11010a;
        public static int ob_body2 = 0x7f11010b;
        public static int ob_continue = 0x7f11010c;
        public static int ob_continue_anyway = 0x7f11010d;
        public static int ob_get_started = 0x7f11010e;
        public static int ob_permissions = 0x7f11010f;
        public static int ob_privacy = 0x7f110110;
        public static int ob_title1 = 0x7f110111;
        public static int ob_title2 = 0x7f110112;
        public static int ocr_none = 0x7f110113;
        public static int on_device_note = 0x7f110116;
        public static int on_the_map = 0x7f110117;
        public static int parked = 0x7f110118;
        public static int parked_for = 0x7f110119;
        public static int parked_spot = 0x7f11011a;
        public static int parking_reminder = 0x7f11011b;
        public static int parking_timer = 0x7f11011c;
        public static int perk_ar_b = 0x7f11011d;
        public static int perk_ar_t = 0x7f11011e;
        public static int perk_history_b = 0x7f11011f;
        public static int perk_history_t = 0x7f110120;
        public static int perk_scan_b = 0x7f110121;
        public static int perk_scan_t = 0x7f110122;
        public static int perk_vehicles_b = 0x7f110123;
        public static int perk_vehicles_t = 0x7f110124;
        public static int perm_activity = 0x7f110125;
        public static int perm_activity_sub = 0x7f110126;
        public static int perm_location = 0x7f110127;
        public static int perm_location_sub = 0x7f110128;
        public static int photo = 0x7f110129;
        public static int photo_library = 0x7f11012a;
        public static int photo_load_failed = 0x7f11012b;
        public static int photo_take = 0x7f11012c;
        public static int pillar = 0x7f11012d;
        public static int premium_active = 0x7f11012e;
        public static int premium_subtitle = 0x7f11012f;
        public static int premium_tag = 0x7f110130;
        public static int premium_title = 0x7f110131;
        public static int prices_loading = 0x7f110132;
        public static int privacy_policy = 0x7f110133;
        public static int pt_action_find = 0x7f110193;
        public static int pt_channel_name = 0x7f110194;
        public static int pt_notif_saved = 0x7f110195;
        public static int pt_notif_watching = 0x7f110196;
        public static int qa_directions = 0x7f110138;
        public static int qa_share = 0x7f110139;
        public static int rate_app = 0x7f11013c;
        public static int recent = 0x7f11013d;
        public static int recur_hint = 0x7f11013e;
        public static int recur_notif_body = 0x7f11013f;
        public static int recur_notif_title = 0x7f110140;
        public static int recur_title = 0x7f110141;
        public static int reminder_custom = 0x7f110142;
        public static int reminder_hint = 0x7f110143;
        public static int restore_done = 0x7f110144;
        public static int restore_none = 0x7f110145;
        public static int restore_purchase = 0x7f110146;
        public static int same_floor = 0x7f110147;
        public static int save = 0x7f110148;
        public static int save_parking = 0x7f110149;
        public static int saved_spot_hint = 0x7f11014a;
        public static int saved_spot_title = 0x7f11014b;
        public static int sc_find_long = 0x7f11014c;
        public static int sc_find_short = 0x7f11014d;
        public static int sc_save_long = 0x7f11014e;
        public static int sc_save_short = 0x7f11014f;
        public static int scan_sign = 0x7f110150;
        public static int search = 0x7f110151;
        public static int see_all = 0x7f110153;
        public static int send_feedback = 0x7f110155;
        public static int sensing = 0x7f110156;
        public static int sensing_body = 0x7f110157;
        public static int sensing_needed = 0x7f110158;
        public static int set_timer = 0x7f110159;
        public static int settings = 0x7f11015a;
        public static int share_default = 0x7f11015b;
        public static int share_footer = 0x7f11015c;
        public static int share_location = 0x7f11015d;
        public static int share_parked = 0x7f11015e;
        public static int share_since = 0x7f11015f;
        public static int sign_schedule_detected = 0x7f110160;
        public static int spent_this_month = 0x7f110161;
        public static int spot_cleared = 0x7f110162;
        public static int spot_photo = 0x7f110163;
        public static int spot_photo_hint = 0x7f110164;
        public static int status_arrived = 0x7f110165;
        public static int status_finding = 0x7f110167;
        public static int status_gps = 0x7f110168;
        public static int status_indoor = 0x7f110169;
        public static int status_no_vehicles = 0x7f11016a;
        public static int status_not_parked = 0x7f11016b;
        public static int status_parked = 0x7f11016c;
        public static int stop = 0x7f11016d;
        public static int suggest_feature = 0x7f11016e;
        public static int suggest_subject = 0x7f11016f;
        public static int support = 0x7f110170;
        public static int tagline = 0x7f110173;
        public static int terms = 0x7f110175;
        public static int tier_lifetime = 0x7f110176;
        public static int tier_monthly = 0x7f110177;
        public static int tier_yearly = 0x7f110178;
        public static int time_hour_ago = 0x7f110179;
        public static int time_in_hour = 0x7f11017a;
        public static int time_in_min = 0x7f11017b;
        public static int time_just_now = 0x7f11017c;
        public static int time_label = 0x7f11017d;
        public static int time_min_ago = 0x7f11017e;
        public static int timer_expired = 0x7f11017f;
        public static int timer_expires_in = 0x7f110180;
        public static int to_your = 0x7f110181;
        public static int trial_days = 0x7f110184;
        public static int trust_line = 0x7f110185;
        public static int type = 0x7f110186;
        public static int unlock_premium = 0x7f110187;
        public static int upgrade_premium = 0x7f110188;
        public static int use_action = 0x7f110189;
        public static int use_query = 0x7f11018a;
        public static int vehicle_fallback = 0x7f11018b;
        public static int version = 0x7f11018c;
        public static int walk_to = 0x7f11018d;
        public static int weekday_initials = 0x7f11018e;
        public static int widget_no_vehicle = 0x7f11018f;
        public static int widget_not_parked = 0x7f110190;
        public static int widget_open = 0x7f110191;
        public static int widget_parked = 0x7f110192;

        private string() {}
    }

    public static final class style {
        public static int Theme_CysaTor = 0x7f120112;
        public static int Theme_CysaTor_TimePicker = 0x7f120113;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140002;
        public static int file_paths = 0x7f140003;
        public static int locales_config = 0x7f140004;
        public static int park_widget_info = 0x7f140005;
        public static int shortcuts = 0x7f140006;

        private xml() {}
    }
}
