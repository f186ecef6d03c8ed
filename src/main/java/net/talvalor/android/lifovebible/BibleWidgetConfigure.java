/*
 * Holds the widget text colour in one process-wide static field that starts at the default text
 * colour.
 */
package net.talvalor.android.lifovebible;

/**
 * The home screen widget itself is not in this program. Only its text colour is kept, because
 * Util's widget text colour dialog (WIDGET_TEXTCOLOR_ID) starts from it and ColorDialog stores
 * into it.
 */
public class BibleWidgetConfigure {
	public static int gTextColor = Util.DEFAULT_TEXT_COLOR;
}
