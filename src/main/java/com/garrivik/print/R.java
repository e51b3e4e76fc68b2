package com.garrivik.print;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f010000;
	}
	public static final class layout {
		public static final int activity_main = 0x7f030000;
		public static final int activity_print = 0x7f030001;
		public static final int device_name = 0x7f030002;
	}
	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int bt_not_enabled = 0x7f040001;
		public static final int button_scan = 0x7f040002;
		public static final int close_print = 0x7f040003;
		public static final int connect_fail = 0x7f040004;
		public static final int connected_to = 0x7f040005;
		public static final int disconnect_faill = 0x7f040006;
		public static final int none_found = 0x7f040007;
		public static final int none_paired = 0x7f040008;
		public static final int not_connected = 0x7f040009;
		public static final int please_wait = 0x7f04000a;
		public static final int print_error = 0x7f04000b;
		public static final int retry_failed = 0x7f04000c;
		public static final int retry_print = 0x7f04000d;
		public static final int scanning = 0x7f04000e;
		public static final int select_device = 0x7f04000f;
		public static final int title_activity_main = 0x7f040010;
		public static final int title_activity_print = 0x7f040011;
		public static final int toast_bt_na = 0x7f040012;
		public static final int unknown_error = 0x7f040013;
		public static final int warn_timeout = 0x7f040014;
	}
	public static final class id {
		public static final int button_scan = 0x7f020000;
		public static final int close_print = 0x7f020001;
		public static final int devices = 0x7f020002;
		public static final int retry_print = 0x7f020003;
		public static final int status = 0x7f020004;
		public static final int textPrintStatus = 0x7f020005;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f050000;
		public static final int AppTheme = 0x7f050001;
	}
}
