/*
 * Holds 538 public static final int IDs and declares no methods, so class initialization is the
 * class's only behaviour. Most fields take their value from a literal and are compile-time
 * constants. The 103 KSCSDK_ fields and the 3 folder_ fields are declared blank and get their
 * values from one static block, which the language runs once when the class is first initialized.
 * Together the values cover every integer from 2131034112 to 2131034649 with none repeated:
 * 2131034112 to 2131034217 for the static-block fields, 2131034218 to 2131034247 for error_msg_,
 * 2131034248 to 2131034275 for gd_, and 2131034276 upward for the rest. No field is computed from
 * another, so each ID stands on its own.
 */
package cn.sybedor.android;

/**
 * String resource IDs.
 */
public final class SybedorResourceIds {
    /**
     * Because this field is initialized with a literal, it is a compile-time constant, so any
     * class that reads it gets 2131034276 copied into its own bytecode when that class is
     * compiled. Changing the number here has no effect on such a class until it is recompiled, and
     * old and new builds would then disagree about which ID this name means. The same holds for
     * every literal-initialized field in the class, but not for the fields the static block
     * assigns.
     */
    public static final int about_sybedor = 2131034276;

    /**
     * From about_sybedor at 2131034276, the values rise by one per field in declaration order
     * through zero at 2131034647, which makes 372 names. Nothing in this class depends on that
     * pattern. A field inserted mid-run with a fresh number only breaks the sequence, while
     * reusing an existing number makes two names indistinguishable.
     */
    public static final int about_url_bbs = 2131034277;

    public static final int acount_is_null = 2131034278;

    public static final int actionbutton_signin = 2131034279;

    public static final int advanced_settings = 2131034280;

    public static final int already_signin = 2131034281;

    public static final int already_signin_description = 2131034282;

    public static final int app_name = 2131034283;

    /**
     * This ID, 2131034284, is distinct from error_msg_authorization_expired at 2131034230 and from
     * KSCSDK_MSG401_AUTH_EXPIRED at 2131034199, even though the three names read alike. No field
     * here is defined from another, so changing one of these values leaves the other two
     * untouched, and code that wants to treat them as one message has to name each of them.
     */
    public static final int auth_expired = 2131034284;

    public static final int auto_backup = 2131034285;

    public static final int auto_backup_description = 2131034286;

    public static final int auto_backup_off = 2131034287;

    public static final int auto_backup_on = 2131034288;

    public static final int auto_backup_set = 2131034289;

    public static final int autobackup_self_content = 2131034290;

    public static final int autobackup_sys_content = 2131034291;

    public static final int back = 2131034292;

    public static final int backup_add_custom_folder = 2131034293;

    public static final int backup_add_custom_folder_description = 2131034294;

    public static final int backup_add_success = 2131034295;

    public static final int backup_exist = 2131034296;

    public static final int backup_folder_no_selected = 2131034297;

    public static final int backup_in_root = 2131034298;

    public static final int backup_only_wifi = 2131034299;

    public static final int backup_only_wifi_description = 2131034300;

    public static final int backup_select_net = 2131034301;

    public static final int beifen = 2131034302;

    public static final int button_select_download_path = 2131034303;

    public static final int can_not_share_to_self = 2131034304;

    public static final int cancel = 2131034305;

    public static final int cannot_switch_camera = 2131034306;

    /**
     * The six category_ fields run from 2131034307 to 2131034312 with no other field between them,
     * so category_all + 5 currently equals category_video. That adjacency exists only because the
     * names sort next to each other in the main run. Nothing in the class keeps them together, and
     * a field inserted among them, whether it renumbers its neighbours or breaks the sequence,
     * makes offset arithmetic over this range land on the wrong ID.
     */
    public static final int category_all = 2131034307;

    public static final int category_apk = 2131034308;

    public static final int category_document = 2131034309;

    public static final int category_music = 2131034310;

    public static final int category_picture = 2131034311;

    public static final int category_video = 2131034312;

    public static final int change_password_success = 2131034313;

    public static final int check_code_already_send = 2131034314;

    public static final int check_version = 2131034315;

    public static final int choose_dir = 2131034316;

    public static final int choose_send_type = 2131034317;

    public static final int clear_all_task = 2131034318;

    public static final int clear_cache = 2131034319;

    public static final int clear_cache_question = 2131034320;

    public static final int clearing = 2131034321;

    public static final int close = 2131034322;

    public static final int close_secret_success = 2131034323;

    public static final int confirm = 2131034324;

    public static final int cover_current_file = 2131034325;

    public static final int create_new = 2131034326;

    public static final int create_new_folder = 2131034327;

    public static final int current_version = 2131034328;

    public static final int cut = 2131034329;

    public static final int default_download_path = 2131034330;

    public static final int delete = 2131034331;

    public static final int delete_confirm_message = 2131034332;

    public static final int delete_failed = 2131034333;

    public static final int delete_multi_files = 2131034334;

    public static final int delete_multi_files_confirm_message = 2131034335;

    public static final int des_check_account = 2131034336;

    public static final int des_mobile_reg_code = 2131034337;

    public static final int des_not_receive_reg_code = 2131034338;

    public static final int des_remove_all_finished_task = 2131034339;

    public static final int des_remove_all_runing_task = 2131034340;

    public static final int des_upload_confirm = 2131034341;

    public static final int dialog_message_delete_file = 2131034342;

    public static final int dialog_message_delete_files = 2131034343;

    public static final int dialog_message_download = 2131034344;

    public static final int download = 2131034345;

    public static final int download_and_open = 2131034346;

    public static final int download_file_dlg_title = 2131034347;

    public static final int download_link_completed = 2131034348;

    public static final int download_link_failed = 2131034349;

    public static final int edit = 2131034350;

    public static final int eight = 2131034351;

    public static final int email = 2131034352;

    public static final int empty_folder = 2131034353;

    public static final int enter_password = 2131034354;

    /**
     * The error_msg_ names are listed alphabetically but their values are not. They fill
     * 2131034218 through 2131034247 in a different order: error_msg_account_server is 2131034218,
     * error_msg_unknown is 2131034242 and error_msg_same_email_registered_before is 2131034247.
     * These 30 values lie below about_sybedor and do not overlap the run that starts there.
     */
    public static final int error_msg_account_server = 2131034218;

    /**
     * Because the error_msg_ values do not follow this list, a new entry cannot take its number
     * from its neighbours. error_msg_api_daily_limit holds 2131034231, yet it sits between
     * error_msg_account_server at 2131034218 and error_msg_authorization_expired at 2131034230.
     * Every number from 2131034218 to 2131034247 is already taken, so a new ID cannot go inside
     * that band without colliding with an existing field.
     */
    public static final int error_msg_api_daily_limit = 2131034231;

    public static final int error_msg_authorization_expired = 2131034230;

    public static final int error_msg_authorization_failed = 2131034235;

    public static final int error_msg_bad_consumer_key = 2131034228;

    public static final int error_msg_bad_openid = 2131034222;

    public static final int error_msg_bad_parameters = 2131034223;

    public static final int error_msg_bad_request = 2131034224;

    public static final int error_msg_bad_signature = 2131034226;

    public static final int error_msg_bad_verifier = 2131034234;

    public static final int error_msg_cannot_create_app_folder = 2131034219;

    public static final int error_msg_client_not_login = 2131034246;

    /**
     * Several names describe a file that already exists, each with its own ID:
     * KSCSDK_MSG200_FILE_EXIST at 2131034149, KSCSDK_MSG202_FILE_EXIST at 2131034163,
     * KSCSDK_MSG403_FILE_EXIST at 2131034204, this field at 2131034236 and file_already_exist at
     * 2131034363. The class gives no rule that picks one over another.
     */
    public static final int error_msg_file_exist = 2131034236;

    public static final int error_msg_file_not_exist = 2131034238;

    public static final int error_msg_forbidden = 2131034237;

    public static final int error_msg_io_error = 2131034245;

    public static final int error_msg_login_fail = 2131034220;

    public static final int error_msg_net_error = 2131034241;

    public static final int error_msg_no_right_to_call_this_api = 2131034232;

    public static final int error_msg_no_such_api_implemented = 2131034225;

    public static final int error_msg_not_supported_auth_mode = 2131034229;

    public static final int error_msg_reg_fail = 2131034221;

    public static final int error_msg_request_expired = 2131034227;

    public static final int error_msg_reused_nonce = 2131034233;

    public static final int error_msg_same_email_registered_before = 2131034247;

    public static final int error_msg_server_error = 2131034240;

    public static final int error_msg_socket_error = 2131034244;

    public static final int error_msg_socket_timeout = 2131034243;

    public static final int error_msg_too_many_files = 2131034239;

    public static final int error_msg_unknown = 2131034242;

    /**
     * The main run resumes here at 2131034355, one above enter_password at 2131034354. The thirty
     * error_msg_ fields therefore sit between these two in declaration order without taking any
     * value from the run. Moving the error_msg_ block elsewhere in the class changes no value,
     * since the position of a literal-initialized constant has no effect on its value.
     */
    public static final int exit_logout = 2131034355;

    public static final int exit_logout_info = 2131034356;

    public static final int exit_logout_question = 2131034357;

    public static final int exiting = 2131034358;

    public static final int feed_back_empty = 2131034359;

    public static final int feed_back_head = 2131034360;

    public static final int feedback = 2131034361;

    public static final int feedback_title = 2131034362;

    public static final int file_already_exist = 2131034363;

    public static final int file_already_exist_dlg_message = 2131034364;

    public static final int file_already_exist_dlg_title = 2131034365;

    public static final int file_loading = 2131034366;

    public static final int file_need_download_to_open = 2131034367;

    public static final int file_not_exists = 2131034368;

    public static final int file_option_delete = 2131034369;

    public static final int file_option_share = 2131034370;

    public static final int file_too_large = 2131034371;

    public static final int files = 2131034372;

    public static final int finished_task = 2131034373;

    public static final int five = 2131034374;

    public static final int folder_exist = 2131034375;

    public static final int forget_password = 2131034376;

    public static final int four = 2131034377;

    public static final int gallery_empty = 2131034378;

    public static final int gallery_loading = 2131034379;

    public static final int gallery_onloading = 2131034380;

    public static final int gallery_share_image = 2131034381;

    public static final int gallery_title = 2131034382;

    public static final int gallery_title_selectednumber = 2131034383;

    public static final int gallery_title_selectfile = 2131034384;

    public static final int galleryitem_action_clearselect = 2131034385;

    public static final int galleryitem_action_edit = 2131034386;

    public static final int galleryitem_action_refresh = 2131034387;

    /**
     * The four galleryitem_action_ fields occupy 2131034385 to 2131034388.
     * galleryitem_action_selectall at 2131034388 is a different ID from select_all at 2131034542,
     * and galleryitem_action_edit at 2131034386 is a different ID from edit at 2131034350, so a
     * comparison against one of a pair never matches the other.
     */
    public static final int galleryitem_action_selectall = 2131034388;

    public static final int get_additional_live_space_failed = 2131034389;

    public static final int grid_view = 2131034390;

    public static final int guide_fourth_page = 2131034391;

    public static final int guide_fourth_page_des = 2131034392;

    public static final int hint_uploadlog = 2131034393;

    public static final int home = 2131034394;

    public static final int i_am_sybedor_user = 2131034395;

    public static final int ignore = 2131034396;

    public static final int image_file_name_format = 2131034397;

    public static final int imageview_pageindex = 2131034398;

    public static final int init_camera_error = 2131034399;

    public static final int input_feedbeck = 2131034400;

    public static final int input_friend_mail = 2131034401;

    public static final int input_mobile_num = 2131034402;

    public static final int input_new_name = 2131034403;

    public static final int invalid_file_name = 2131034404;

    public static final int invite_friends_content = 2131034405;

    public static final int invite_friends_prompt = 2131034406;

    public static final int sybedor_upgrade = 2131034407;

    public static final int list_view = 2131034408;

    public static final int livespace = 2131034409;

    public static final int load_err = 2131034410;

    public static final int loading = 2131034411;

    public static final int loading_camera = 2131034412;

    public static final int local_cache = 2131034413;

    public static final int lock_code_off = 2131034414;

    public static final int lock_code_on = 2131034415;

    public static final int lock_screen = 2131034416;

    public static final int lock_screen_description = 2131034417;

    public static final int login = 2131034418;

    public static final int login_description = 2131034419;

    public static final int login_failed = 2131034420;

    public static final int login_failed_description = 2131034421;

    public static final int login_sybedor = 2131034422;

    public static final int login_password_empty = 2131034423;

    public static final int login_success = 2131034424;

    public static final int login_username_empty = 2131034425;

    public static final int message_add_downloadtask_fail = 2131034426;

    public static final int message_add_task_fail = 2131034427;

    public static final int message_add_task_success = 2131034428;

    public static final int message_delete_end = 2131034429;

    public static final int message_delete_fail = 2131034430;

    public static final int message_delete_image_ongoing = 2131034431;

    public static final int message_delete_image_start = 2131034432;

    public static final int message_file_deleted = 2131034433;

    public static final int message_first_image = 2131034434;

    public static final int message_last_image = 2131034435;

    public static final int message_nofile_select_delete = 2131034436;

    public static final int message_only_one_image = 2131034437;

    public static final int message_refresh_fail = 2131034438;

    public static final int message_sharelink_fail = 2131034439;

    public static final int message_title_delete = 2131034440;

    public static final int message_title_sharelink = 2131034441;

    public static final int mobile_num_check = 2131034442;

    public static final int mobile_photo = 2131034443;

    public static final int mobile_photo_desc = 2131034444;

    public static final int more = 2131034445;

    public static final int my_app = 2131034446;

    public static final int my_app_desc = 2131034447;

    /**
     * The twelve my_ fields, from my_app at 2131034446 to my_video_desc at 2131034457, alternate a
     * name with its _desc partner, so each _desc value is its partner plus one; for example,
     * my_bak is 2131034448 and my_bak_desc is 2131034449. This pairing comes only from
     * alphabetical order and consecutive numbering, and no code in this class relies on it or
     * protects it.
     */
    public static final int my_bak = 2131034448;

    public static final int my_bak_desc = 2131034449;

    public static final int my_doc = 2131034450;

    public static final int my_doc_desc = 2131034451;

    public static final int my_music = 2131034452;

    public static final int my_music_desc = 2131034453;

    public static final int my_photo = 2131034454;

    public static final int my_photo_desc = 2131034455;

    public static final int my_video = 2131034456;

    public static final int my_video_desc = 2131034457;

    public static final int name_rootpath = 2131034458;

    public static final int need_upload = 2131034459;

    public static final int network_time_out = 2131034460;

    public static final int network_unavailable = 2131034461;

    public static final int new_folder_failed = 2131034462;

    public static final int new_folder_name = 2131034463;

    public static final int new_folder_success = 2131034464;

    public static final int new_version_downloading = 2131034465;

    public static final int next_step = 2131034466;

    public static final int nine = 2131034467;

    public static final int no_application_can_open_this_file = 2131034468;

    public static final int no_more_space = 2131034469;

    public static final int no_search_data = 2131034470;

    public static final int no_upgrade = 2131034471;

    public static final int normal_register_result_toast = 2131034472;

    public static final int not_equal_please_reinput = 2131034473;

    public static final int notify_next = 2131034474;

    public static final int obtain_additional_space = 2131034475;

    /**
     * The ten digit-word fields are scattered by alphabet, not ordered by number: zero is
     * 2131034647, one 2131034476, two 2131034603, three 2131034592, four 2131034377, five
     * 2131034374, six 2131034567, seven 2131034552, eight 2131034351 and nine 2131034467. So one +
     * 1 gives 2131034477, which is only_backup, not two. A digit's ID can only be reached by
     * naming its field, not by adding to another digit's ID.
     */
    public static final int one = 2131034476;

    public static final int only_backup = 2131034477;

    public static final int only_download = 2131034478;

    public static final int only_upload = 2131034479;

    public static final int open_by_sybedor = 2131034480;

    public static final int open_by_sybedor_falied = 2131034481;

    public static final int open_camera_fail = 2131034482;

    public static final int open_changed_file_message = 2131034483;

    public static final int open_changed_file_title = 2131034484;

    public static final int opening = 2131034485;

    public static final int operation_copy = 2131034486;

    public static final int operation_copying = 2131034487;

    public static final int operation_copying_detail = 2131034488;

    public static final int operation_deleting = 2131034489;

    public static final int operation_deleting_detail = 2131034490;

    public static final int operation_failed = 2131034491;

    public static final int operation_moving = 2131034492;

    public static final int operation_moving_detail = 2131034493;

    public static final int operation_new_folder_creating = 2131034494;

    public static final int operation_renaming = 2131034495;

    public static final int operation_share_link_generating = 2131034496;

    public static final int password_error_reinput = 2131034497;

    public static final int paste = 2131034498;

    public static final int paste_retry_dlg_title = 2131034499;

    public static final int pause = 2131034500;

    public static final int pause_all = 2131034501;

    public static final int please_input_new_password = 2131034502;

    public static final int please_input_new_password_again = 2131034503;

    public static final int please_input_old_password = 2131034504;

    public static final int please_input_password = 2131034505;

    public static final int please_input_search_info = 2131034506;

    public static final int please_input_user_account = 2131034507;

    public static final int pls_choose_files = 2131034508;

    public static final int press_register_agree_legal = 2131034509;

    public static final int qq_user = 2131034510;

    public static final int reget_code = 2131034511;

    public static final int register = 2131034512;

    public static final int register_by_email = 2131034513;

    public static final int register_by_mobile = 2131034514;

    public static final int register_description = 2131034515;

    public static final int register_failed = 2131034516;

    public static final int register_immediately = 2131034517;

    public static final int register_sybedor = 2131034518;

    public static final int register_only_email = 2131034519;

    public static final int register_password_length_error = 2131034520;

    public static final int register_result_toast = 2131034521;

    public static final int register_userid_not_email = 2131034522;

    public static final int register_userid_not_valid_email = 2131034523;

    public static final int register_userid_not_valid_mobile = 2131034524;

    public static final int remove_all_task_doing = 2131034525;

    public static final int remove_all_task_done = 2131034526;

    public static final int rename = 2131034527;

    public static final int rename_failed = 2131034528;

    public static final int rename_retry_paste = 2131034529;

    public static final int rename_succeed = 2131034530;

    public static final int reset_password = 2131034531;

    public static final int reset_password_description = 2131034532;

    public static final int resume = 2131034533;

    public static final int resume_all = 2131034534;

    public static final int retry = 2131034535;

    public static final int retry_failed = 2131034536;

    public static final int running_task = 2131034537;

    public static final int sd_full = 2131034538;

    public static final int sdcard_invalid = 2131034539;

    public static final int search = 2131034540;

    public static final int searching = 2131034541;

    public static final int select_all = 2131034542;

    public static final int selected_files_size = 2131034543;

    public static final int send_weibo = 2131034544;

    public static final int set_bottom = 2131034545;

    public static final int set_top = 2131034546;

    public static final int setting = 2131034547;

    public static final int setting_items_recommand = 2131034548;

    public static final int setting_lock_screen = 2131034549;

    public static final int setting_soft_recommand = 2131034550;

    public static final int setting_soft_recommand_description = 2131034551;

    public static final int seven = 2131034552;

    public static final int share_file_failed = 2131034553;

    public static final int share_link = 2131034554;

    public static final int share_succeed = 2131034555;

    public static final int share_to_other_after_downloaded = 2131034556;

    public static final int shared_by_sybedor = 2131034557;

    public static final int shared_by_parent = 2131034558;

    public static final int shared_in_livespace = 2131034559;

    public static final int shared_to_others = 2131034560;

    public static final int sign_description = 2131034561;

    public static final int signin_error = 2131034562;

    public static final int signin_getspace_description = 2131034563;

    public static final int signin_success = 2131034564;

    public static final int sina_login_weibo_content0 = 2131034565;

    public static final int sina_weibo_user = 2131034566;

    public static final int six = 2131034567;

    public static final int sort = 2131034568;

    /**
     * sort at 2131034568 is followed directly by the five sort_by_ fields at 2131034569 to
     * 2131034573, in the order name, path, size, time and type. sort_by_type minus sort_by_name is
     * 4 today, but that gap changes if a field whose name sorts between them is added with
     * renumbering.
     */
    public static final int sort_by_name = 2131034569;

    public static final int sort_by_path = 2131034570;

    public static final int sort_by_size = 2131034571;

    public static final int sort_by_time = 2131034572;

    public static final int sort_by_type = 2131034573;

    public static final int space_expansion = 2131034574;

    public static final int space_expansion_description = 2131034575;

    public static final int special_version_register_info = 2131034576;

    public static final int start_sybedor = 2131034577;

    public static final int submit_failed = 2131034578;

    public static final int submit_success = 2131034579;

    public static final int submitting = 2131034580;

    public static final int task_paused = 2131034581;

    /**
     * text_cancel at 2131034582 and cancel at 2131034305 are separate IDs, as are text_ok at
     * 2131034583 and confirm at 2131034324. Code that checks for one of a pair does not match the
     * other.
     */
    public static final int text_cancel = 2131034582;

    public static final int text_ok = 2131034583;

    public static final int textview_download_header = 2131034584;

    public static final int textview_loginByotherWay = 2131034585;

    public static final int textview_password = 2131034586;

    public static final int textview_password_register = 2131034587;

    public static final int textview_qqlogin = 2131034588;

    public static final int textview_sinalogin = 2131034589;

    public static final int textview_username = 2131034590;

    public static final int textview_username_register = 2131034591;

    public static final int three = 2131034592;

    public static final int title_backup = 2131034593;

    public static final int title_close_secret = 2131034594;

    public static final int title_download = 2131034595;

    public static final int title_set_secret = 2131034596;

    public static final int title_unlock_screen = 2131034597;

    public static final int title_upload = 2131034598;

    public static final int to_learn_sybedor = 2131034599;

    public static final int trans_all = 2131034600;

    public static final int trans_failed = 2131034601;

    public static final int transmit = 2131034602;

    public static final int two = 2131034603;

    public static final int type_advice = 2131034604;

    public static final int type_bug = 2131034605;

    public static final int type_not_understand = 2131034606;

    public static final int type_other = 2131034607;

    /**
     * The thirteen ui_main_menu_ fields occupy 2131034608 to 2131034620. Each _tip or _tip1 field
     * is one above the field it follows, such as ui_main_menu_settings at 2131034613 and
     * ui_main_menu_settings_tip at 2131034614. The three option_ fields, at 2131034610 to
     * 2131034612, have no tip partner.
     */
    public static final int ui_main_menu_backup_share = 2131034608;

    public static final int ui_main_menu_backup_share_tip1 = 2131034609;

    public static final int ui_main_menu_option_exit = 2131034610;

    public static final int ui_main_menu_option_help = 2131034611;

    public static final int ui_main_menu_option_recommend = 2131034612;

    public static final int ui_main_menu_settings = 2131034613;

    public static final int ui_main_menu_settings_tip = 2131034614;

    public static final int ui_main_menu_show_backup_files = 2131034615;

    public static final int ui_main_menu_show_backup_files_tip1 = 2131034616;

    public static final int ui_main_menu_transport = 2131034617;

    public static final int ui_main_menu_transport_tip = 2131034618;

    public static final int ui_main_menu_view_by_type = 2131034619;

    public static final int ui_main_menu_view_by_type_tip = 2131034620;

    public static final int unavailable_new_folder_name = 2131034621;

    public static final int upgrade = 2131034622;

    public static final int upgrade_never_warning = 2131034623;

    public static final int upgrade_progress_tip = 2131034624;

    public static final int upload = 2131034625;

    public static final int upload_file_path_illegal = 2131034626;

    public static final int upload_files = 2131034627;

    public static final int upload_photo_fail = 2131034628;

    public static final int upload_photos = 2131034629;

    public static final int upload_take_photo = 2131034630;

    public static final int upload_to = 2131034631;

    public static final int upload_to_sybedor = 2131034632;

    public static final int upload_videos = 2131034633;

    public static final int use_sybedor_first_time = 2131034634;

    public static final int used_space = 2131034635;

    public static final int user_info = 2131034636;

    public static final int version_checking = 2131034637;

    public static final int view = 2131034638;

    public static final int wait_login = 2131034639;

    public static final int wait_net = 2131034640;

    public static final int wait_sdcard = 2131034641;

    public static final int wait_wifi = 2131034642;

    public static final int waitting = 2131034643;

    public static final int web_open_file_failed = 2131034644;

    public static final int with_log = 2131034645;

    public static final int your_phone_number = 2131034646;

    public static final int zero = 2131034647;

    /**
     * These two fields come after zero, outside alphabetical order, and continue the numbering at
     * 2131034648 and 2131034649, the two highest values in the class. No field holds 2131034650,
     * so that is the first number above the whole set. As these two show, where a field sits by
     * name in the list does not tell you its number.
     */
    public static final int promotion_error = 2131034648;
    /**
     * At 2131034649 this field is the top of the contiguous block that starts with
     * KSCSDK_UNKNOW_ERR_RUNTIME at 2131034112.
     */
    public static final int promotion_not_exist = 2131034649;

    /**
     * The gd_ entries take 2131034248 through 2131034275, one per field in declaration order,
     * which fills exactly the gap between the last error_msg_ value and about_sybedor at
     * 2131034276. With them, the literal-initialized fields form one unbroken range from
     * 2131034218 to 2131034649.
     */
    public static final int gd_go_home = 2131034248;

    /**
     * The gd_ names are not declared in alphabetical order, yet their values follow declaration
     * order, so gd_sort_by_size at 2131034261 comes before gd_sort_alpha at 2131034262. gd_search
     * at 2131034249 is a different ID from search at 2131034540, and gd_edit at 2131034258 is a
     * different ID from edit at 2131034350.
     */
    public static final int gd_search = 2131034249;

    public static final int gd_talk = 2131034250;

    public static final int gd_compose = 2131034251;

    public static final int gd_export = 2131034252;

    public static final int gd_share = 2131034253;

    public static final int gd_refresh = 2131034254;

    public static final int gd_take_photo = 2131034255;

    public static final int gd_pick_photo = 2131034256;

    public static final int gd_locate = 2131034257;

    public static final int gd_edit = 2131034258;

    public static final int gd_add = 2131034259;

    public static final int gd_star = 2131034260;

    public static final int gd_sort_by_size = 2131034261;

    public static final int gd_sort_alpha = 2131034262;

    public static final int gd_locate_myself = 2131034263;

    public static final int gd_compass = 2131034264;

    public static final int gd_help = 2131034265;

    public static final int gd_info = 2131034266;

    public static final int gd_settings = 2131034267;

    public static final int gd_list = 2131034268;

    public static final int gd_trashcan = 2131034269;

    public static final int gd_eye = 2131034270;

    public static final int gd_all_friends = 2131034271;

    public static final int gd_group = 2131034272;

    public static final int gd_gallery = 2131034273;

    public static final int gd_slideshow = 2131034274;

    public static final int gd_mail = 2131034275;

    static {
        // The static block assigns each blank final exactly once when the class is initialized.
        // Assigning to a field by its simple name before its declaration is allowed, so the block
        // may stay ahead of the declarations, whereas reading one of them here before its
        // assignment would not compile. Dropping a line, or assigning a field twice, is also a
        // compile error for a blank static final. Unlike the literal fields, these are not
        // constant expressions: callers read them at run time, reading one triggers class
        // initialization, and none of them can serve as a switch case label.
        KSCSDK_BAD_DATA_PARSER = 2131034125;
        // The assignments are sorted by name, so their values jump around: KSCSDK_DATA_IS_EMPTY
        // gets 2131034129 and the next line gets 2131034126. To find which numbers are free, look
        // at the whole set rather than at neighbouring lines. Within the block every number from
        // 2131034112 to 2131034217 is used exactly once.
        KSCSDK_DATA_IS_EMPTY = 2131034129;
        KSCSDK_DATA_IS_NOT_JSON = 2131034126;
        KSCSDK_DATA_MISS_PARSER = 2131034124;
        KSCSDK_DATA_TYPE_INVALID = 2131034128;
        KSCSDK_DATA_UNSCHEDULE = 2131034127;
        KSCSDK_FRAMEWORK_UNSUPPORT = 2131034123;
        KSCSDK_INVALID_PARAM = 2131034121;
        KSCSDK_IOERR_FILE_CHANGED = 2131034213;
        KSCSDK_IOERR_MISS_FILE = 2131034212;
        KSCSDK_IOERR_NO_PROMISSION = 2131034214;
        KSCSDK_LIMIT_NO_SPACE = 2131034122;
        KSCSDK_MISS_USER_TOKEN = 2131034119;
        KSCSDK_MSG200_BAD_PARAMS = 2131034150;
        KSCSDK_MSG200_COMMIT_FAIL = 2131034156;
        KSCSDK_MSG200_FILE_EXIST = 2131034149;
        KSCSDK_MSG200_INVALID_CUSTOMERID = 2131034152;
        KSCSDK_MSG200_INVALID_STOID = 2131034153;
        KSCSDK_MSG200_SERVER_EXCEPTION = 2131034151;
        KSCSDK_MSG200_STORAGE_REQUEST_ERROR = 2131034154;
        KSCSDK_MSG200_STORAGE_REQUEST_FAILED = 2131034155;
        KSCSDK_MSG202_ACCOUNT_BINDED = 2131034174;
        KSCSDK_MSG202_ACCOUNT_CONFLICT = 2131034158;
        KSCSDK_MSG202_BAD_ACCESS_CODE = 2131034171;
        KSCSDK_MSG202_BAD_ACCOUNT_FORMAT = 2131034157;
        KSCSDK_MSG202_BAD_OPENID = 2131034160;
        KSCSDK_MSG202_CANNOT_MKROOT = 2131034162;
        KSCSDK_MSG202_COMMIT_FAIL = 2131034168;
        KSCSDK_MSG202_CYCLE_SHARE = 2131034173;
        KSCSDK_MSG202_FILE_EXIST = 2131034163;
        KSCSDK_MSG202_FILE_NOT_EXIST = 2131034164;
        KSCSDK_MSG202_FILE_TOO_LARGE = 2131034166;
        KSCSDK_MSG202_FILE_TOO_MANY = 2131034165;
        KSCSDK_MSG202_FORBIDDEN = 2131034169;
        KSCSDK_MSG202_LOGIN_FAIL = 2131034159;
        KSCSDK_MSG202_LONG_ACCESS_CODE = 2131034172;
        KSCSDK_MSG202_OVER_SPACE = 2131034167;
        KSCSDK_MSG202_SERVER_DOWN = 2131034170;
        KSCSDK_MSG202_WRONG_CODE = 2131034161;
        KSCSDK_MSG400_ACCOUNT_SERVER_ERR = 2131034179;
        KSCSDK_MSG400_BAD_API = 2131034177;
        KSCSDK_MSG400_BAD_PARAMS = 2131034175;
        KSCSDK_MSG400_BAD_REQEST = 2131034176;
        KSCSDK_MSG400_CANNOT_SET_PWD = 2131034191;
        KSCSDK_MSG400_EMPTY_PASSWORD = 2131034188;
        KSCSDK_MSG400_FILE_NOT_EXIST = 2131034193;
        KSCSDK_MSG400_FREQ_REQUEST = 2131034185;
        KSCSDK_MSG400_INVALID_CODE = 2131034186;
        KSCSDK_MSG400_INVALID_MOBILE = 2131034187;
        KSCSDK_MSG400_LONG_PASSWORD = 2131034189;
        KSCSDK_MSG400_MANY_REQUEST = 2131034184;
        KSCSDK_MSG400_MOBILE_BINDED = 2131034182;
        KSCSDK_MSG400_NOT_FOUND_USER = 2131034190;
        KSCSDK_MSG400_NOT_REQUEST = 2131034192;
        KSCSDK_MSG400_REQUEST_FAIL = 2131034181;
        KSCSDK_MSG400_SEND_MSG_ERR = 2131034183;
        KSCSDK_MSG400_SERVER_ERR = 2131034178;
        KSCSDK_MSG400_UNKNOW_ERR = 2131034180;
        KSCSDK_MSG401_APICALL_LIMIT = 2131034200;
        KSCSDK_MSG401_AUTHMODE_UNSUPPORT = 2131034198;
        KSCSDK_MSG401_AUTH_EXPIRED = 2131034199;
        KSCSDK_MSG401_AUTH_FAILED = 2131034203;
        KSCSDK_MSG401_BAD_CONSUMER = 2131034196;
        KSCSDK_MSG401_BAD_SIGN = 2131034194;
        KSCSDK_MSG401_BAD_VERIFER = 2131034202;
        KSCSDK_MSG401_NOAPI_PERMISSION = 2131034201;
        KSCSDK_MSG401_REQUEST_EXPIRED = 2131034197;
        KSCSDK_MSG401_REUSED_NONCE = 2131034195;
        KSCSDK_MSG403_FILE_EXIST = 2131034204;
        KSCSDK_MSG403_FORBIDDEN = 2131034205;
        KSCSDK_MSG404_FILE_NOT_EXIST = 2131034206;
        KSCSDK_MSG406_FILE_TOO_MANY = 2131034207;
        KSCSDK_MSG413_FILE_TOO_LARGE = 2131034208;
        KSCSDK_MSG500_SERVER_API_ERR = 2131034210;
        KSCSDK_MSG500_SERVER_ERR = 2131034209;
        KSCSDK_MSG507_OVER_SPACE = 2131034211;
        // The eight KSCSDK_NET_ assignments use 2131034141 to 2131034148. By name
        // KSCSDK_NET_ECONNREFUSED comes first, with 2131034144, but KSCSDK_NET_SOCKET_EINVAL holds
        // the lowest value of the group.
        KSCSDK_NET_ECONNREFUSED = 2131034144;
        KSCSDK_NET_ERROR_HTTP_PROTOCOL = 2131034147;
        KSCSDK_NET_ERROR_UNKNOW_HOST = 2131034148;
        KSCSDK_NET_SOCKET_EHOSTUNREACH = 2131034145;
        KSCSDK_NET_SOCKET_EINVAL = 2131034141;
        KSCSDK_NET_SOCKET_ENETUNREACH = 2131034142;
        KSCSDK_NET_SOCKET_ETIMEDOUT = 2131034143;
        KSCSDK_NET_SOCKET_TIMEOUT = 2131034146;
        KSCSDK_NULL_PARAM = 2131034120;
        // The numeric suffixes in the KSCSDK_SERV_ERR_ names are not encoded in the values. 202
        // maps to 2131034130 and 400 to 2131034131, so the IDs step by one while the suffixes
        // jump. KSCSDK_SERV_ERR_404 minus KSCSDK_SERV_ERR_400 is 3, not 4, so an ID cannot be
        // derived from a status number by arithmetic.
        KSCSDK_SERV_ERR_202 = 2131034130;
        KSCSDK_SERV_ERR_400 = 2131034131;
        KSCSDK_SERV_ERR_401 = 2131034132;
        KSCSDK_SERV_ERR_403 = 2131034133;
        KSCSDK_SERV_ERR_404 = 2131034134;
        KSCSDK_SERV_ERR_406 = 2131034135;
        KSCSDK_SERV_ERR_413 = 2131034136;
        KSCSDK_SERV_ERR_500 = 2131034137;
        KSCSDK_SERV_ERR_504 = 2131034138;
        KSCSDK_SERV_ERR_507 = 2131034139;
        KSCSDK_SERV_ERR_5xx = 2131034140;
        KSCSDK_UNKNOW_ERR = 2131034118;
        KSCSDK_UNKNOW_ERR_DATA = 2131034113;
        KSCSDK_UNKNOW_ERR_LOCAL_IO = 2131034117;
        KSCSDK_UNKNOW_ERR_NETWORK = 2131034114;
        KSCSDK_UNKNOW_ERR_RUNTIME = 2131034112;
        KSCSDK_UNKNOW_ERR_SERVER = 2131034115;
        KSCSDK_UNKNOW_ERR_SERV_MSG = 2131034116;
        // The three folder_ fields take 2131034215 to 2131034217. That places them right after the
        // highest KSCSDK_ value, 2131034214, and right below error_msg_account_server at
        // 2131034218, which joins the static-block IDs to the literal-initialized ones with no
        // gap.
        folder_camera = 2131034215;
        folder_screenshots = 2131034216;
        folder_sound = 2131034217;
    }

    /**
     * The folder_ fields are declared before the KSCSDK_ fields, while the block assigns them
     * last. Either order works, because the values of blank finals come only from the block's
     * assignments, not from where the fields are declared.
     */
    public static final int folder_camera;
    public static final int folder_screenshots;
    public static final int folder_sound;

    /**
     * This first group spans 2131034112 to 2131034129 but is declared out of value order.
     * KSCSDK_UNKNOW_ERR_RUNTIME holds 2131034112, the next seven fields hold 2131034123 to
     * 2131034129, and the remaining ten fill 2131034113 to 2131034122.
     */
    public static final int KSCSDK_UNKNOW_ERR_RUNTIME;
    public static final int KSCSDK_FRAMEWORK_UNSUPPORT;
    public static final int KSCSDK_DATA_MISS_PARSER;
    public static final int KSCSDK_BAD_DATA_PARSER;
    public static final int KSCSDK_DATA_IS_NOT_JSON;
    public static final int KSCSDK_DATA_UNSCHEDULE;
    public static final int KSCSDK_DATA_TYPE_INVALID;
    public static final int KSCSDK_DATA_IS_EMPTY;
    public static final int KSCSDK_UNKNOW_ERR_DATA;
    public static final int KSCSDK_UNKNOW_ERR_NETWORK;
    public static final int KSCSDK_UNKNOW_ERR_SERVER;
    public static final int KSCSDK_UNKNOW_ERR_SERV_MSG;
    public static final int KSCSDK_UNKNOW_ERR_LOCAL_IO;
    public static final int KSCSDK_UNKNOW_ERR;
    public static final int KSCSDK_MISS_USER_TOKEN;
    public static final int KSCSDK_NULL_PARAM;
    public static final int KSCSDK_INVALID_PARAM;
    public static final int KSCSDK_LIMIT_NO_SPACE;

    // network
    public static final int KSCSDK_NET_SOCKET_EINVAL;
    /**
     * Together with KSCSDK_NET_SOCKET_EINVAL, the network fields are declared in value order from
     * 2131034141 to 2131034148; KSCSDK_NET_SOCKET_ENETUNREACH is 2131034142.
     */
    public static final int KSCSDK_NET_SOCKET_ENETUNREACH;
    public static final int KSCSDK_NET_SOCKET_ETIMEDOUT;
    public static final int KSCSDK_NET_ECONNREFUSED;
    public static final int KSCSDK_NET_SOCKET_EHOSTUNREACH;
    public static final int KSCSDK_NET_SOCKET_TIMEOUT;
    public static final int KSCSDK_NET_ERROR_HTTP_PROTOCOL;
    public static final int KSCSDK_NET_ERROR_UNKNOW_HOST;

    // 200
    public static final int KSCSDK_MSG200_FILE_EXIST;
    /**
     * The eight MSG200 fields, KSCSDK_MSG200_FILE_EXIST included, are declared in value order from
     * 2131034149 to 2131034156.
     */
    public static final int KSCSDK_MSG200_BAD_PARAMS;
    public static final int KSCSDK_MSG200_SERVER_EXCEPTION;
    public static final int KSCSDK_MSG200_INVALID_CUSTOMERID;
    public static final int KSCSDK_MSG200_INVALID_STOID;
    public static final int KSCSDK_MSG200_STORAGE_REQUEST_ERROR;
    public static final int KSCSDK_MSG200_STORAGE_REQUEST_FAILED;
    public static final int KSCSDK_MSG200_COMMIT_FAIL;

    // 202
    public static final int KSCSDK_MSG202_ACCOUNT_CONFLICT;
    /**
     * The eighteen MSG202 fields fill 2131034157 to 2131034174, but their declaration order swaps
     * two pairs. ACCOUNT_CONFLICT (2131034158) is declared before BAD_ACCOUNT_FORMAT (2131034157),
     * and BAD_OPENID (2131034160) before LOGIN_FAIL (2131034159).
     */
    public static final int KSCSDK_MSG202_BAD_ACCOUNT_FORMAT;
    public static final int KSCSDK_MSG202_BAD_OPENID;
    public static final int KSCSDK_MSG202_LOGIN_FAIL;
    public static final int KSCSDK_MSG202_WRONG_CODE;
    public static final int KSCSDK_MSG202_CANNOT_MKROOT;
    public static final int KSCSDK_MSG202_FILE_EXIST;
    public static final int KSCSDK_MSG202_FILE_NOT_EXIST;
    public static final int KSCSDK_MSG202_FILE_TOO_MANY;
    public static final int KSCSDK_MSG202_FILE_TOO_LARGE;
    public static final int KSCSDK_MSG202_OVER_SPACE;
    public static final int KSCSDK_MSG202_COMMIT_FAIL;
    public static final int KSCSDK_MSG202_FORBIDDEN;
    public static final int KSCSDK_MSG202_SERVER_DOWN;
    public static final int KSCSDK_MSG202_BAD_ACCESS_CODE;
    public static final int KSCSDK_MSG202_LONG_ACCESS_CODE;
    public static final int KSCSDK_MSG202_CYCLE_SHARE;
    public static final int KSCSDK_MSG202_ACCOUNT_BINDED;

    // 400
    public static final int KSCSDK_MSG400_SERVER_ERR;
    /**
     * The nineteen MSG400 fields fill 2131034175 to 2131034193, and several are declared out of
     * value order. SERVER_ERR, declared first, holds 2131034178. UNKNOW_ERR at 2131034180 comes
     * after REQUEST_FAIL at 2131034181. The last two, FILE_NOT_EXIST at 2131034193 and NOT_REQUEST
     * at 2131034192, are also reversed.
     */
    public static final int KSCSDK_MSG400_BAD_PARAMS;
    public static final int KSCSDK_MSG400_BAD_REQEST;
    public static final int KSCSDK_MSG400_BAD_API;
    public static final int KSCSDK_MSG400_ACCOUNT_SERVER_ERR;
    public static final int KSCSDK_MSG400_REQUEST_FAIL;
    public static final int KSCSDK_MSG400_UNKNOW_ERR;
    public static final int KSCSDK_MSG400_MOBILE_BINDED;
    public static final int KSCSDK_MSG400_SEND_MSG_ERR;
    public static final int KSCSDK_MSG400_MANY_REQUEST;
    public static final int KSCSDK_MSG400_FREQ_REQUEST;
    public static final int KSCSDK_MSG400_INVALID_CODE;
    public static final int KSCSDK_MSG400_INVALID_MOBILE;
    public static final int KSCSDK_MSG400_EMPTY_PASSWORD;
    public static final int KSCSDK_MSG400_LONG_PASSWORD;
    public static final int KSCSDK_MSG400_NOT_FOUND_USER;
    public static final int KSCSDK_MSG400_CANNOT_SET_PWD;
    public static final int KSCSDK_MSG400_FILE_NOT_EXIST;
    public static final int KSCSDK_MSG400_NOT_REQUEST;

    // 401
    public static final int KSCSDK_MSG401_BAD_SIGN;
    /**
     * The ten MSG401 fields are declared in value order, from KSCSDK_MSG401_BAD_SIGN at 2131034194
     * to KSCSDK_MSG401_AUTH_FAILED at 2131034203.
     */
    public static final int KSCSDK_MSG401_REUSED_NONCE;
    public static final int KSCSDK_MSG401_BAD_CONSUMER;
    public static final int KSCSDK_MSG401_REQUEST_EXPIRED;
    public static final int KSCSDK_MSG401_AUTHMODE_UNSUPPORT;
    public static final int KSCSDK_MSG401_AUTH_EXPIRED;
    public static final int KSCSDK_MSG401_APICALL_LIMIT;
    public static final int KSCSDK_MSG401_NOAPI_PERMISSION;
    public static final int KSCSDK_MSG401_BAD_VERIFER;
    public static final int KSCSDK_MSG401_AUTH_FAILED;

    // 403
    public static final int KSCSDK_MSG403_FILE_EXIST;
    /**
     * KSCSDK_MSG403_FILE_EXIST and KSCSDK_MSG403_FORBIDDEN take 2131034204 and 2131034205. The
     * 404, 406 and 413 fields that follow hold one value each: 2131034206, 2131034207 and
     * 2131034208.
     */
    public static final int KSCSDK_MSG403_FORBIDDEN;

    // 404
    public static final int KSCSDK_MSG404_FILE_NOT_EXIST;

    // 406
    public static final int KSCSDK_MSG406_FILE_TOO_MANY;

    // 413
    public static final int KSCSDK_MSG413_FILE_TOO_LARGE;

    // 500
    public static final int KSCSDK_MSG500_SERVER_ERR;
    /**
     * KSCSDK_MSG500_SERVER_ERR is 2131034209 and KSCSDK_MSG500_SERVER_API_ERR is 2131034210, with
     * KSCSDK_MSG507_OVER_SPACE following at 2131034211. No message group exists for 504, although
     * KSCSDK_SERV_ERR_504 does.
     */
    public static final int KSCSDK_MSG500_SERVER_API_ERR;

    // 507
    public static final int KSCSDK_MSG507_OVER_SPACE;

    // local io error
    public static final int KSCSDK_IOERR_MISS_FILE;
    /**
     * The three local IO fields hold 2131034212 to 2131034214 in declaration order. These are the
     * highest KSCSDK_ values, even though the server error group is declared after them with lower
     * ones.
     */
    public static final int KSCSDK_IOERR_FILE_CHANGED;
    public static final int KSCSDK_IOERR_NO_PROMISSION;

    // server error codes
    public static final int KSCSDK_SERV_ERR_202;
    /**
     * Although declared last, the eleven KSCSDK_SERV_ERR_ fields hold 2131034130 to 2131034140,
     * between the first group and the network group. Their suffixes are 202, 400, 401, 403, 404,
     * 406, 413, 500, 504, 507 and 5xx, while the message groups include 200 but not 504, so the
     * two sets of suffixes do not pair one to one.
     */
    public static final int KSCSDK_SERV_ERR_400;
    public static final int KSCSDK_SERV_ERR_401;
    public static final int KSCSDK_SERV_ERR_403;
    public static final int KSCSDK_SERV_ERR_404;
    public static final int KSCSDK_SERV_ERR_406;
    public static final int KSCSDK_SERV_ERR_413;
    public static final int KSCSDK_SERV_ERR_500;
    public static final int KSCSDK_SERV_ERR_504;
    public static final int KSCSDK_SERV_ERR_507;
    /**
     * KSCSDK_SERV_ERR_5xx holds 2131034140, one above KSCSDK_SERV_ERR_507, and is the highest
     * value in this group. Its suffix is part of the name only and is not matched against anything
     * in this class.
     */
    public static final int KSCSDK_SERV_ERR_5xx;
}
