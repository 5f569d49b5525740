package com.pelravan.loopy.sdk;

public final class R {

	public static final class layout {
		public static final int st_share_dialog_list = 0x7f030074;
		public static final int st_share_dialog_row = 0x7f030075;
	}

	public static final class style {
		public static final int STAppLabelTheme = 0x7f0d0013;
		public static final int STDialogTheme = 0x7f0d0014;
	}
	public final static class id{
		public static final int left_item = 0x7f0b019d;
		public static final int right_item = 0x7f0b01a0;
		public static final int left_item_icon = 0x7f0b019e;
		public static final int left_item_text = 0x7f0b019f;
		public static final int right_item_icon = 0x7f0b01a1;
		public static final int right_item_text = 0x7f0b01a2;

	}

}
