package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.SettingsTest.click;
import static net.talvalor.android.lifovebible.SettingsTest.dialog;
import static net.talvalor.android.lifovebible.SettingsTest.press;
import static net.talvalor.android.lifovebible.SettingsTest.prefs;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.SeekBar;

/** Colours picked in Settings: where the screens take them from, also after a new start. */
@RunWith(RobolectricTestRunner.class)
public class ColorDialogTest {

	@Before
	public void setUp() {
		TestBible.reset();
	}

	/** Moves the three bars of the shown colour dialog, presses OK and returns the colour shown. */
	static int pick(int hue, int saturation, int value) {
		AlertDialog picker = dialog();
		((SeekBar) picker.findViewById(R.id.hue)).setProgress(hue);
		((SeekBar) picker.findViewById(R.id.saturation)).setProgress(saturation);
		((SeekBar) picker.findViewById(R.id.value)).setProgress(value);
		press(AlertDialog.BUTTON_POSITIVE);
		return Color.HSVToColor(new float[] { hue, saturation / 100f, value / 100f });
	}

	@Test
	public void eachColourIsKeptWhereItsScreensReadIt() throws Exception {
		TestBible.writeLfa("korktv");
		Settings settings = SettingsTest.openSettings();
		String[] entries = { "fontcolor", "bgcolor", "underlinecolor", "highlightcolor", "memocolor",
				"allreadcheckedcolor", "readingcolor", "versedividercolor" };
		String[] keys = { "currentFontColor", "currentBackgroundColor", "currentUnderlineColor",
				"currentHighlightColor", "currentMemoColor", "currentReadColor", "currentReadingColor",
				"currentVerseDividerColor" };
		int[] picked = new int[entries.length];
		for (int i = 0; i < entries.length; i++) {
			click(settings, entries[i]);
			picked[i] = pick(40 * i, 50 + i, 90 - i);
			assertEquals(entries[i], picked[i], prefs().getInt(keys[i], 0));
		}
		assertEquals(picked[0], Util.gTextColor);
		assertEquals(picked[7], Util.gVerseDividerColor);

		// a new start: the fields back at their first values, then a screen loads the preferences
		Util.gTextColor = Util.DEFAULT_TEXT_COLOR;
		Util.gBackgroundColor = Color.BLACK;
		Util.gUnderlineColor = Util.DEFAULT_UNDERLINE_COLOR;
		Util.gHighlightColor = Util.DEFAULT_HIGHTLINE_COLOR;
		Util.gMemoColor = Util.DEFAULT_MEMO_COLOR;
		Util.gColorForChecked = 0;
		Util.gColorForReading = 0;
		SettingsTest.openChapterTable(0);
		int[] loaded = { Util.gTextColor, Util.gBackgroundColor, Util.gUnderlineColor, Util.gHighlightColor,
				Util.gMemoColor, Util.gColorForChecked, Util.gColorForReading };
		for (int i = 0; i < loaded.length; i++) {
			assertEquals(entries[i], picked[i], loaded[i]);
		}
	}
}
