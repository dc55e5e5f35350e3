package hu.gardaria.inf.library;

public final class R {

	public static final class string {

		public static final int app_name = 0x7f060000;
		public static final int error_occurred = 0x7f060005;
		public static final int connection_interrupted = 0x7f060006;
		public static final int save_fault = 0x7f060007;
		public static final int image_not_found = 0x7f060008;
		public static final int unknown = 0x7f060009;
		public static final int nan = 0x7f06000a;
		public static final int empty = 0x7f06000b;
    	public static final int dialog_segmentation_title = 0x7f06000c;
		public static final int dialog_segmentation_message = 0x7f06000d;
		public static final int dialog_continue = 0x7f06000e;
		public static final int dialog_finish = 0x7f06000f;
    	public static final int toast_ip_config_not_found = 0x7f060010;
		public static final int toast_process_failed = 0x7f060011;
		public static final int toast_exposure = 0x7f060012;
		public static final int toast_image_saved = 0x7f060013;
		public static final int toast_image_save_failed = 0x7f060014;
		public static final int toast_out_of_memory = 0x7f060015;
		public static final int toast_reconstruction_finished = 0x7f060016;
    	public static final int toast_sensordata_saved = 0x7f060017;
		public static final int toast_matchings_saved = 0x7f060018;
	}

	public static final class attr {

		public static final int show_fps = 0x7f010000;
		public static final int camera_id = 0x7f010001;
	}

	public static final class drawable {

		public static final int ic_launcher = 0x7f02000c;
		public static final int arrowr = 0x7f020004;
		public static final int arrowg = 0x7f020003;
	}
	
	public static final class id {
		
		public static final int any = 0x7f080000;
		public static final int back = 0x7f080001;
		public static final int front = 0x7f080002;
	}

	public static final class dimen {

		public static final int activity_horizontal_margin = 0x7f050000;
		public static final int activity_vertical_margin = 0x7f050001;
	}

	public static final class menu {

		public static final int main = 0x7f0a0001;
	}

	public static final class style {

		public static final int AppTheme = 0x7f070001;
		public static final int AppBaseTheme = 0x7f070000;
	}

	public static final class styleable {
		
		public static final int CameraBridgeViewBase_show_fps = 0;
		public static final int CameraBridgeViewBase_camera_id = 1;
		public static final int[] CameraBridgeViewBase = { R.attr.show_fps, R.attr.camera_id };
	}
}
