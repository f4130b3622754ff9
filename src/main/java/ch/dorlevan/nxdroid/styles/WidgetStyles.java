package ch.dorlevan.nxdroid.styles;

import bo.com.viva.velocimetro.R;

/**
 * The attribute sets (declare-styleable in res/values/attrs.xml) that the app's custom widgets
 * read. The widgets read each attribute by its index in the set, which is its place in attrs.xml.
 */
public final class WidgetStyles {

	private WidgetStyles() {
	}

	public static final class WidgetStyleable {

		private WidgetStyleable() {
		}

		/** Bar gauge of a data plan (app.ui.widget.WidgetDataConsumed). */
		public static final int[] WidgetDataConsumed = R.styleable.WidgetDataConsumed;

		/** Ring gauge of a data plan (app.ui.widget.WidgetDataConsumedCircular). */
		public static final int[] WidgetDataConsumedCircular = R.styleable.WidgetDataConsumedCircular;

		/** Settings row with a checkbox: description, title. */
		public static final int[] SettingOptionCheckbox = R.styleable.SettingOptionCheckbox;

		/** Settings row with a button: description, title, button title. */
		public static final int[] SettingOptionButton = R.styleable.SettingOptionButton;

		/** Settings row with a seek bar: description, title, value, format, min, max, step. */
		public static final int[] SettingOptionSeekbar = R.styleable.SettingOptionSeekbar;
	}
}
