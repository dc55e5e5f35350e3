package hu.gardaria.inf.ONLINE_DEMO.main;

public final class R {
    public static final class array {
        public static final int empty_array=0x7f090000;
        public static final int listArray=0x7f090001;
        public static final int listValues=0x7f090002;
        public static final int ip_names=0x7f090003;
        public static final int ips=0x7f090004;
    }
    public static final class attr {
        public static final int show_fps=0x7f010000;
        public static final int camera_id=0x7f010001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int arrow_right=0x7f020000;
        public static final int arrow_rotate_anticlockwise_32=0x7f020001;
        public static final int arrow_undo_32=0x7f020002;
        public static final int arrowg=0x7f020003;
        public static final int arrowr=0x7f020004;
        public static final int blueb=0x7f020005;
        public static final int bullet_magnify_32=0x7f020006;
        public static final int control_repeat_blue_32=0x7f020007;
        public static final int cross=0x7f020008;
        public static final int disk_32=0x7f020009;
        public static final int error=0x7f02000a;
        public static final int greenb=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int lock_32=0x7f02000d;
        public static final int lock_open_32=0x7f02000e;
        public static final int szurke=0x7f02000f;
        public static final int tick_32=0x7f020010;
        public static final int transform_rotate_32=0x7f020011;
        public static final int zoom_fit_32=0x7f020012;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f08004f;
        public static final int accuracy=0x7f080014;
        public static final int any=0x7f080000;
        public static final int avgroll=0x7f080023;
        public static final int back=0x7f080001;
        public static final int busyLinearLayout=0x7f080048;
        public static final int buttonZoomIn=0x7f080051;
        public static final int buttonZoomOut=0x7f080050;
        public static final int button_connect=0x7f08002f;
        public static final int button_deleteLastPoint=0x7f080057;
        public static final int button_drop=0x7f080029;
        public static final int button_finishPainting=0x7f08005d;
        public static final int button_optionsMenuButton=0x7f080026;
        public static final int button_reconstruction=0x7f080030;
        public static final int button_restartPainting=0x7f08005a;
        public static final int button_save=0x7f080028;
        public static final int button_savePainting=0x7f080060;
        public static final int button_settings=0x7f080032;
        public static final int button_show_map=0x7f08002d;
        public static final int button_show_map2=0x7f08002e;
        public static final int button_switchOrientationButton=0x7f080025;
        public static final int button_takephoto=0x7f08002c;
        public static final int button_test=0x7f080031;
        public static final int button_zoom=0x7f080054;
        public static final int camera_preview=0x7f080005;
        public static final int camera_preview_layout=0x7f080004;
        public static final int capture_button=0x7f080006;
        public static final int deleteLastPointTextView=0x7f080058;
        public static final int displaysize=0x7f080009;
        public static final int finishPaintingLayout=0x7f08005c;
        public static final int finishPaintingTextView=0x7f08005e;
        public static final int frame=0x7f080052;
        public static final int front=0x7f080002;
        public static final int horiz=0x7f080020;
        public static final int imageView1=0x7f08004e;
        public static final int imageView2=0x7f080066;
        public static final int image_preview=0x7f080027;
        public static final int incl=0x7f08001d;
        public static final int latitude=0x7f080012;
        public static final int layout1=0x7f08002b;
        public static final int layout_angleInformation=0x7f08001e;
        public static final int layout_coordsInformation=0x7f080015;
        public static final int layout_displayInformation=0x7f080007;
        public static final int layout_gpsInformation=0x7f08000e;
        public static final int layout_main_angleInformation=0x7f080042;
        public static final int layout_main_coordsInformation=0x7f080039;
        public static final int layout_main_gpsInformation=0x7f080033;
        public static final int layout_optionsMenuButtonLayout=0x7f080024;
        public static final int linearLayout2=0x7f08004c;
        public static final int lockUnlockTextView=0x7f080055;
        public static final int logTextView=0x7f080053;
        public static final int longitude=0x7f080010;
        public static final int lowerLayout=0x7f080062;
        public static final int lv=0x7f080067;
        public static final int main_accuracy=0x7f080038;
        public static final int main_avgroll=0x7f080047;
        public static final int main_horiz=0x7f080044;
        public static final int main_incl=0x7f080041;
        public static final int main_latitude=0x7f080037;
        public static final int main_layout=0x7f080003;
        public static final int main_longitude=0x7f080035;
        public static final int main_pitch=0x7f08003b;
        public static final int main_roll=0x7f08003d;
        public static final int main_vert=0x7f080046;
        public static final int main_yaw=0x7f08003f;
        public static final int matchingSizeTextView=0x7f08004d;
        public static final int menu_infoVisibility=0x7f08006b;
        public static final int menu_orientation=0x7f080068;
        public static final int menu_sensor=0x7f08006a;
        public static final int menu_settings=0x7f080069;
        public static final int paintLayout=0x7f080056;
        public static final int picturesize=0x7f08000d;
        public static final int pitch=0x7f080017;
        public static final int previewsize=0x7f08000b;
        public static final int reconstructionTextView=0x7f080064;
        public static final int restartPaintingLayout=0x7f080059;
        public static final int restartPaintingTextView=0x7f08005b;
        public static final int roll=0x7f080019;
        public static final int savePaintingLayout=0x7f08005f;
        public static final int savePaintingTextView=0x7f080061;
        public static final int scrollView1=0x7f08002a;
        public static final int startOverTextView=0x7f080065;
        public static final int textView1=0x7f080049;
        public static final int textView2=0x7f08004a;
        public static final int textView3=0x7f08004b;
        public static final int text_displaysize=0x7f080008;
        public static final int text_horiz=0x7f08001f;
        public static final int text_incl=0x7f08001c;
        public static final int text_latitude=0x7f080011;
        public static final int text_longitude=0x7f08000f;
        public static final int text_main_accuracy=0x7f080013;
        public static final int text_main_horiz=0x7f080043;
        public static final int text_main_incl=0x7f080040;
        public static final int text_main_latitude=0x7f080036;
        public static final int text_main_longitude=0x7f080034;
        public static final int text_main_pitch=0x7f08003a;
        public static final int text_main_roll=0x7f08003c;
        public static final int text_main_vert=0x7f080045;
        public static final int text_main_yaw=0x7f08003e;
        public static final int text_picturesize=0x7f08000c;
        public static final int text_pitch=0x7f080016;
        public static final int text_previewsize=0x7f08000a;
        public static final int text_roll=0x7f080018;
        public static final int text_vert=0x7f080021;
        public static final int text_yaw=0x7f08001a;
        public static final int touchImageView=0x7f080063;
        public static final int vert=0x7f080022;
        public static final int yaw=0x7f08001b;
    }
    public static final class layout {
        public static final int activity_camera_view=0x7f030000;
        public static final int activity_image_preview=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_matching=0x7f030003;
        public static final int activity_noavailablecamera=0x7f030004;
        public static final int activity_nocamera=0x7f030005;
        public static final int activity_patch_view=0x7f030006;
        public static final int activity_reconstruction=0x7f030007;
        public static final int activity_rectification=0x7f030008;
        public static final int activity_segmentation=0x7f030009;
        public static final int demo_dev1=0x7f03000a;
        public static final int demo_main=0x7f03000b;
        public static final int demo_main_listitem=0x7f03000c;
        public static final int list=0x7f03000d;
    }
    public static final class menu {
        public static final int camera_activity=0x7f0a0000;
        public static final int main=0x7f0a0001;
        public static final int main_menu=0x7f0a0002;
        public static final int main_menu_disabled_sensors=0x7f0a0003;
        public static final int patchviewermenu=0x7f0a0004;
    }
    public static final class string {
        public static final int accuracy=0x7f060026;
        public static final int action_settings=0x7f060001;
        public static final int app_is_busy=0x7f06006c;
        public static final int app_name=0x7f060000;
        public static final int button_connect=0x7f060050;
        public static final int button_disconnect=0x7f060051;
        public static final int button_drop=0x7f060040;
        public static final int button_options=0x7f060053;
        public static final int button_reconstruction=0x7f060052;
        public static final int button_save=0x7f06003f;
        public static final int button_settings=0x7f060055;
        public static final int button_show_map=0x7f06004f;
        public static final int button_takephoto=0x7f06004e;
        public static final int button_test=0x7f060054;
        public static final int capture=0x7f060041;
        public static final int connection_interrupted=0x7f060006;
        public static final int delete_last_point=0x7f060046;
        public static final int dialog_continue=0x7f06000e;
        public static final int dialog_create=0x7f060072;
        public static final int dialog_finish=0x7f06000f;
        public static final int dialog_load=0x7f060071;
        public static final int dialog_reconstruction_message=0x7f060070;
        public static final int dialog_reconstruction_title=0x7f06006f;
        public static final int dialog_segmentation_message=0x7f06000d;
        public static final int dialog_segmentation_title=0x7f06000c;
        public static final int displaysize=0x7f060021;
        public static final int empty=0x7f06000b;
        public static final int error_occurred=0x7f060005;
        public static final int explored_folders=0x7f06004d;
        public static final int finish=0x7f06004a;
        public static final int finish_contentDescription=0x7f060049;
        public static final int garbage_contentDescription=0x7f060045;
        public static final int hello_world=0x7f060002;
        public static final int horiz=0x7f06002b;
        public static final int image_not_found=0x7f060008;
        public static final int incl=0x7f06002a;
        public static final int latitude=0x7f060024;
        public static final int longitude=0x7f060025;
        public static final int menu_hideInfo=0x7f06001a;
        public static final int menu_landscape=0x7f060020;
        public static final int menu_orientation=0x7f06001e;
        public static final int menu_portrait=0x7f06001f;
        public static final int menu_sensor_start=0x7f06001b;
        public static final int menu_sensor_stop=0x7f06001c;
        public static final int menu_settings=0x7f06001d;
        public static final int menu_showInfo=0x7f060019;
        public static final int nan=0x7f06000a;
        public static final int no_available_camera=0x7f06003d;
        public static final int no_camera=0x7f06003c;
        public static final int none=0x7f06003e;
        public static final int picturesize=0x7f060023;
        public static final int pitch=0x7f060027;
        public static final int please_wait=0x7f06006e;
        public static final int pref_category_app_info=0x7f06003a;
        public static final int pref_category_calc_match=0x7f06005e;
        public static final int pref_category_camera_preview=0x7f06002d;
        public static final int pref_category_image_reduction=0x7f060030;
        public static final int pref_category_local_pipeline=0x7f060059;
        public static final int pref_category_network_info=0x7f060035;
        public static final int pref_category_open_viewer=0x7f060069;
        public static final int pref_category_parallel_patchfinder=0x7f060063;
        public static final int pref_category_save_obj=0x7f060066;
        public static final int pref_category_sensor_data=0x7f060056;
        public static final int pref_summary_auto_camera_preview_rotation=0x7f06002f;
        public static final int pref_summary_auto_sensor=0x7f060058;
        public static final int pref_summary_calc_kp=0x7f060062;
        public static final int pref_summary_calc_match=0x7f060060;
        public static final int pref_summary_half_size=0x7f060032;
        public static final int pref_summary_local_pipeline=0x7f06005b;
        public static final int pref_summary_open_viewer=0x7f06006b;
        public static final int pref_summary_parallel_patchfinder=0x7f060065;
        public static final int pref_summary_quarter_size=0x7f060034;
        public static final int pref_summary_save_obj=0x7f060068;
        public static final int pref_summary_send_data=0x7f06005d;
        public static final int pref_title_auto_camera_preview_rotation=0x7f06002e;
        public static final int pref_title_auto_sensor=0x7f060057;
        public static final int pref_title_build_time=0x7f06003b;
        public static final int pref_title_calc_kp=0x7f060061;
        public static final int pref_title_calc_match=0x7f06005f;
        public static final int pref_title_device_id=0x7f060039;
        public static final int pref_title_half_size=0x7f060031;
        public static final int pref_title_local_ip_address=0x7f060036;
        public static final int pref_title_local_pipeline=0x7f06005a;
        public static final int pref_title_mac_address=0x7f060038;
        public static final int pref_title_open_viewer=0x7f06006a;
        public static final int pref_title_parallel_patchfinder=0x7f060064;
        public static final int pref_title_quarter_size=0x7f060033;
        public static final int pref_title_save_obj=0x7f060067;
        public static final int pref_title_send_data=0x7f06005c;
        public static final int pref_title_wifi_ip_address=0x7f060037;
        public static final int previewsize=0x7f060022;
        public static final int restart=0x7f060048;
        public static final int restart_contentDescription=0x7f060047;
        public static final int roll=0x7f060028;
        public static final int save=0x7f06004c;
        public static final int save_contentDescription=0x7f06004b;
        public static final int save_fault=0x7f060007;
        public static final int several_minutes=0x7f06006d;
        public static final int toast_activity_not_found=0x7f060073;
        public static final int toast_exposure=0x7f060012;
        public static final int toast_image_save_failed=0x7f060014;
        public static final int toast_image_saved=0x7f060013;
        public static final int toast_ip_config_not_found=0x7f060010;
        public static final int toast_matchings_saved=0x7f060018;
        public static final int toast_out_of_memory=0x7f060015;
        public static final int toast_process_failed=0x7f060011;
        public static final int toast_reconstruction_finished=0x7f060016;
        public static final int toast_sensordata_saved=0x7f060017;
        public static final int toggle_camera_n=0x7f060004;
        public static final int toggle_patch_n=0x7f060003;
        public static final int unknown=0x7f060009;
        public static final int vert=0x7f06002c;
        public static final int yaw=0x7f060029;
        public static final int zoom_contentDescription=0x7f060042;
        public static final int zoom_locked=0x7f060043;
        public static final int zoom_unlocked=0x7f060044;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int OverlayText=0x7f070002;
        public static final int MenuButtonText=0x7f070003;
        public static final int MenuButtonTextGreen=0x7f070004;
    }
    public static final class styleable {
        /** Attributes that can be used with a CameraBridgeViewBase.
           @see #CameraBridgeViewBase_camera_id
           @see #CameraBridgeViewBase_show_fps
         */
        public static final int[] CameraBridgeViewBase = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link hu.gardaria.inf.ONLINE_DEMO.main.R.attr#camera_id}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
          @see #CameraBridgeViewBase
        */
        public static final int CameraBridgeViewBase_camera_id = 1;
        /**
          <p>This symbol is the offset where the {@link hu.gardaria.inf.ONLINE_DEMO.main.R.attr#show_fps}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
          @see #CameraBridgeViewBase
        */
        public static final int CameraBridgeViewBase_show_fps = 0;
    }
    public static final class xml {
        public static final int cam_preference=0x7f040000;
        public static final int preference=0x7f040001;
    }
}
