/*
 * Checks that a drag and a tap in DndTransActivity, reached from Settings, reorder the
 * translations and set one's text colour, and that the chapter table's translation dialog and
 * Util.gVerTextColor then show both. Two translations are written, Settings is opened, and the
 * order screen is built from the intent Settings started. Gestures are sent as raw MotionEvents
 * through touch, placed on rows with middle. DndListView.dndTabWidth is a static set before the
 * drag, so it stays set for the rest of the process.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.SettingsTest.click;
import static net.talvalor.android.lifovebible.SettingsTest.dialog;
import static net.talvalor.android.lifovebible.SettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.talvalor.android.lifovebible.dndlist.DndListView;
import net.talvalor.android.lifovebible.dndlist.DndTransActivity;

/** Translation order and colours from Settings, seen in the translation dialog. */
@RunWith(RobolectricTestRunner.class)
public class DndTransActivityTest {

	@Before
	public void setUp() {
		TestBible.reset();
	}

	/**
	 * Sends one single-pointer event straight to the list, with the down time equal to the event
	 * time and no meta state. The event is recycled right after dispatch, so it must not be kept.
	 * idle then runs whatever the gesture posted, so the next event sees the updated list.
	 */
	static void touch(ListView list, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/**
	 * The vertical centre of a row in list coordinates: a row from top 48 to bottom 96 gives 72.
	 * Touching there hits that row and not an edge it shares with its neighbour.
	 */
	static float middle(View row) {
		return (row.getTop() + row.getBottom()) / 2f;
	}

	@Test
	public void dragMovesATranslationAndTapSetsItsColour() throws Exception {
		TestBible.writeLfa("korktv");
		TestBible.writeLfa("engkjv");
		Settings settings = SettingsTest.openSettings();
		click(settings, "order_translations");
		ActivityController<DndTransActivity> order = Robolectric.buildActivity(DndTransActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		ListView list = order.get().getListView();
		// Rows show the code without its language prefix, so korktv appears as ktv. It is listed
		// first before the drag.
		assertEquals("ktv", list.getAdapter().getItem(0));

		// DndAdapter measures the grab handle's glyphs, which Robolectric's graphics leave 0 wide;
		// on a device the "≡" handle is some 20 pixels
		DndListView.dndTabWidth = 20;
		// drag the first row by its grab area below the second
		touch(list, MotionEvent.ACTION_DOWN, 1, middle(list.getChildAt(0)));
		// x = 1 is inside the 20-pixel grab width, so the down starts a drag. The move and up over
		// row 1 drop the first row below the second, which puts kjv on top.
		touch(list, MotionEvent.ACTION_MOVE, 1, middle(list.getChildAt(1)));
		touch(list, MotionEvent.ACTION_UP, 1, middle(list.getChildAt(1)));
		assertEquals("kjv", list.getAdapter().getItem(0));

		// a tap beside the grab area opens the colour of that translation
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, middle(list.getChildAt(0)));
		// Half the list width is well past the grab width, so the same down and up count as a tap
		// on the row and open its colour dialog.
		touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2f, middle(list.getChildAt(0)));
		// pick answers the open colour dialog and returns the colour it chose; the row's name must
		// now be drawn in that colour.
		int colour = ColorDialogTest.pick(120, 100, 100);
		assertEquals(colour, ((TextView) list.getChildAt(0).findViewById(R.id.version_name)).getCurrentTextColor());
		// The order screen is paused and stopped before the chapter table opens, so the checks
		// below read what it left behind, not its live list.
		order.pause().stop();

		ChapterTable table = SettingsTest.openChapterTable(0);
		table.showDialog(0);
		// The dialog items follow the dragged order, and the colour is stored under the full code
		// engkjv, not the shown kjv.
		assertEquals(Arrays.asList("kjv", "ktv"), Arrays.asList(shadowOf(dialog()).getItems()));
		assertEquals(colour, (int) Util.gVerTextColor.get("engkjv"));
	}
}
