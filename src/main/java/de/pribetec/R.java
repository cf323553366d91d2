package de.pribetec;

/**
 * Resource ids of the switch library.
 */
public final class R {

	/**
	 * The attributes
	 */
	public static final class attr {
		public static final int backgroundDrawable = 0x7f010007;
		public static final int colorChecked = 0x7f010006;
		public static final int colorUnChecked = 0x7f010005;
		public static final int innerPadding = 0x7f010009;
		public static final int isChecked = 0x7f01000a;
		public static final int switchDrawable = 0x7f010008;
		public static final int switchMinWidth = 0x7f010003;
		public static final int switchPadding = 0x7f010004;
		public static final int switchStyle = 0x7f010000;
		public static final int textLeft = 0x7f010001;
		public static final int textRight = 0x7f010002;
	}

	/**
	 * The colors
	 */
	public static final class color {
		public static final int transparent = 0x7f050000;
	}

	/**
	 * The drawables
	 */
	public static final class drawable {
		public static final int switch_background_holo_dark = 0x7f02006b;
		public static final int switch_background_holo_light = 0x7f02006c;
		public static final int switch_bg_holo_dark = 0x7f02006d;
		public static final int switch_bg_holo_light = 0x7f02006e;
		public static final int switch_thumb_activated_holo_dark = 0x7f02006f;
		public static final int switch_thumb_activated_holo_light = 0x7f020070;
		public static final int switch_thumb_holo_dark = 0x7f020071;
		public static final int switch_thumb_holo_light = 0x7f020072;
	}

	public static final class style {
		public static final int SwitchThemeDark = 0x7f060000;
		public static final int SwitchThemeLight = 0x7f060001;
		public static final int switch_dark = 0x7f060002;
		public static final int switch_light = 0x7f060003;
	}

	/**
	 * The styleable attributes
	 */
	public static final class styleable {
		public static final int[] Switch = { 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
				0x7f01000a };
		public static final int Switch_backgroundDrawable = 6;
		public static final int Switch_colorChecked = 5;
		public static final int Switch_colorUnChecked = 4;
		public static final int Switch_innerPadding = 8;
		public static final int Switch_isChecked = 9;
		public static final int Switch_switchDrawable = 7;
		public static final int Switch_switchMinWidth = 2;
		public static final int Switch_switchPadding = 3;
		public static final int Switch_textLeft = 0;
		public static final int Switch_textRight = 1;
	}
}
