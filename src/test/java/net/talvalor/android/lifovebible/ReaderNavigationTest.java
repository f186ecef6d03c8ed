/*
 * Robolectric tests that drive the readers through chapter arrows, swipes, the book, chapter and
 * verse pickers, a chapter opened in a new window, the history arrows, re-creation, the volume key
 * and a pinch. Each test opens a reader with ReaderTest.openFromChapterTable and reads what it
 * shows through ReaderTest.rows, mostly the first row, whose text ends in book:chapter:verse. The
 * static helpers pick, newWindow, shownList, touch and pinch are reused by ReaderRulesTest. Every
 * test starts from the same engkjv data, written and selected in setUp.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.ReaderTest.openFromChapterTable;
import static net.talvalor.android.lifovebible.ReaderTest.prefs;
import static net.talvalor.android.lifovebible.ReaderTest.rows;
import static net.talvalor.android.lifovebible.ReaderTest.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import dalvik.system.CloseGuard;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewFlipper;

/** Moving around in the reader: arrows, swipes, the three pickers, a new window, keys and pinch. */
@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest {

	/**
	 * Runs before each test: the TestBible state is reset before the engkjv data is written, and
	 * engkjv is then chosen through the BibleVer preference, so settings a test changes do not
	 * leak into the next one.
	 */
	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		prefs().putString("BibleVer", "engkjv").commit();
	}

	/**
	 * Uses the row text built by ReaderTest.rows; an empty list makes get(0) throw, which fails
	 * the test.
	 */
	static String firstRow(Activity reader) {
		return rows(reader).get(0);
	}

	static ListView shownList(Activity reader) {
		// Reads the flipper's current child on every call rather than keeping a list, so callers
		// see whichever list is shown after an arrow, swipe or picker.
		return (ListView) ((ViewFlipper) reader.findViewById(R.id.flipper)).getCurrentView();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0; a swipe in the tests is a DOWN
		// and an UP 200 px apart across and 10 px apart down.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A two-finger event on the view: finger 0 at (100,100), finger 1 at the given x. */
	static void pinch(View view, int action, float x1) {
		// Finger 0 keeps the default id 0 and finger 1 gets id 1; only finger 1 moves, so the gap
		// between the fingers is x1 minus 100.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 100;
		coords[0].y = 100;
		coords[1].x = x1;
		coords[1].y = 100;
		long now = SystemClock.uptimeMillis();
		// Built with pointer count 2, precision 1 on both axes and zero for meta state, buttons,
		// device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Taps a header button, picks a cell in the dialog it opens, and returns to the reader. */
	static Activity pick(ActivityController<? extends Activity> reader, int button, Class<? extends Activity> dialogClass, String cell) {
		// The header button must start the dialog for a result; the class-name check fails when a
		// button opens a different dialog.
		reader.get().findViewById(button).performClick();
		IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
		assertEquals(dialogClass.getName(), request.intent.getComponent().getClassName());
		// Pausing before the dialog runs and resuming only after receiveResult keeps the order of
		// a real return: the result arrives while the reader is paused, before it resumes.
		reader.pause();
		Activity dialog = Robolectric.buildActivity(dialogClass, request.intent).setup().get();
		tapCell(dialog, cell);
		// A tap that did not finish the dialog would leave no result to deliver, so the test stops
		// here.
		assertTrue(dialog.isFinishing());
		shadowOf(reader.get()).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		reader.resume();
		return dialog;
	}

	@Test
	public void nextAndPreviousChapterByArrowsAndSwipes() {
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		reader.findViewById(R.id.nextCh).performClick();
		// Nothing follows the separator because only engkjv is selected; text 1:2:1 is verse 1 of
		// chapter 2 of the first book.
		assertEquals("1 engkjv text 1:2:1 | ", firstRow(reader));
		reader.findViewById(R.id.prevCh).performClick();
		assertEquals("1 engkjv text 1:1:1 | ", firstRow(reader));

		// A swipe from x 300 to 100, right to left, moves to the next chapter; the opposite swipe
		// below moves back.
		touch(shownList(reader), MotionEvent.ACTION_DOWN, 300, 100);
		touch(shownList(reader), MotionEvent.ACTION_UP, 100, 110);
		assertEquals("1 engkjv text 1:2:1 | ", firstRow(reader));
		touch(shownList(reader), MotionEvent.ACTION_DOWN, 100, 100);
		touch(shownList(reader), MotionEvent.ACTION_UP, 300, 110);
		assertEquals("1 engkjv text 1:1:1 | ", firstRow(reader));
	}

	@Test
	public void bookChapterAndVerseButtonsGoThroughTheirDialogs() {
		ActivityController<VerseList> reader = openFromChapterTable(VerseList.class, 0, 1);
		// Picking Exod moves to the second book, chapter 1, and the book button then shows the
		// full name.
		pick(reader, R.id.book_select, DialogBookSelectionTable.class, "Exod");
		assertEquals("1 engkjv text 2:1:1 | ", firstRow(reader.get()));
		assertEquals("Exodus", ((Button) reader.get().findViewById(R.id.book_select)).getText().toString());

		pick(reader, R.id.chapter_select, DialogChapterSelectionTable.class, "4");
		assertEquals("1 engkjv text 2:4:1 | ", firstRow(reader.get()));

		pick(reader, R.id.verse_select, DialogVerseSelectionTable.class, "3");
		// The verse button shows the picked verse over the chapter's verse count, 3 of the 3
		// verses TestBible gives a chapter by default.
		assertEquals("3\n3", ((Button) reader.get().findViewById(R.id.verse_select)).getText().toString());
		// Picking a verse leaves the same chapter loaded, so its first row is unchanged.
		assertEquals("1 engkjv text 2:4:1 | ", firstRow(reader.get()));
	}

	/** The reader's chapter dialog with "new window" ticked: the window that the chapter opens. */
	static ActivityController<VerseListForNewWindow> newWindow(VerseList reader, String chapter) {
		// The reader's own chapter dialog; once the box is ticked, tapping a chapter makes the
		// dialog start VerseListForNewWindow itself instead of returning to the reader.
		reader.findViewById(R.id.chapter_select).performClick();
		Intent request = shadowOf(reader).getNextStartedActivity();
		DialogChapterSelectionTable dialog = Robolectric.buildActivity(DialogChapterSelectionTable.class, request).setup().get();
		((CheckBox) dialog.findViewById(R.id.new_window_check)).setChecked(true);
		tapCell(dialog, chapter);

		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertEquals(VerseListForNewWindow.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(VerseListForNewWindow.class, next).setup();
	}

	@Test
	public void theChapterDialogOpensANewWindow() {
		VerseListForNewWindow window = newWindow(openFromChapterTable(VerseList.class, 0, 1).get(), "5").get();
		// The rows carry no separator, so the new window's list items are not MatchedVerses and
		// are shown by toString.
		assertEquals("[1 engkjv text 1:5:1, 2 engkjv text 1:5:2, 3 engkjv text 1:5:3]", rows(window).toString());
	}

	/** Files of the data folder with that name that this process holds open. */
	static int openFiles(String name) throws Exception {
		int open = 0;
		// Lists this process's descriptors under /proc/self/fd, so the count only works where that
		// directory exists, as on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Counts a descriptor whose link target ends with the name.
				if (Files.readSymbolicLink(fd.toPath()).endsWith(name))
					open++;
			} catch (IOException e) {
				// closed while listed
			}
		}
		return open;
	}

	@Test
	public void theNewWindowClosesTheFileAndCursorsOfEachChapter() throws Exception {
		// The second translation, korktv, is read from korktv1.bdf, whose open handles are counted
		// before and after.
		Screens.useTranslations("engkjv", "korktv");
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		// Counted after the reader opens, so only handles left by the new window can raise the
		// count.
		int openBefore = openFiles("korktv1.bdf");
		// Records every CloseGuard open whose stack passes through
		// VerseListForNewWindow.setReadCheck and drops it again on close; whatever remains was
		// never closed.
		Set<Throwable> cursors = ConcurrentHashMap.newKeySet();
		CloseGuard.Tracker tracker = CloseGuard.getTracker();
		CloseGuard.setTracker(new CloseGuard.Tracker() {
			public void open(Throwable site) {
				if (Arrays.toString(site.getStackTrace()).contains("VerseListForNewWindow.setReadCheck"))
					cursors.add(site);
			}

			public void close(Throwable site) {
				cursors.remove(site);
			}
		});
		try {
			// Opens chapter 2 in a new window and moves to chapter 3, so cursors of both chapters
			// are counted.
			newWindow(reader, "2").get().findViewById(R.id.nextCh).performClick();
		} finally {
			// The old tracker is restored even if the window throws, so later tests do not record
			// into this set.
			CloseGuard.setTracker(tracker);
		}
		assertEquals(0, cursors.size());
		assertTrue(openFiles("korktv1.bdf") <= openBefore);
	}

	/** At Genesis 50 with Exodus 1 missing, the next arrow fails and the previous one still reaches Genesis 49. */
	static void failToEnterExodus(Activity reader) {
		// Exodus 1 cannot be read, so the next arrow must leave Genesis 50 on screen rather than
		// an empty or half-changed chapter.
		reader.findViewById(R.id.nextCh).performClick();
		assertTrue(firstRow(reader).startsWith("1 engkjv text 1:50:1"));
		// Reaching Genesis 49 shows the failed move left the book and chapter the reader holds
		// unchanged.
		reader.findViewById(R.id.prevCh).performClick();
		assertTrue(firstRow(reader).startsWith("1 engkjv text 1:49:1"));
	}

	@Test
	public void aFailedMoveIntoTheNextBookStaysInTheBookRead() throws Exception {
		// Rewrites the engkjv data with engkjv02_1.lfb, the file that holds Exodus 1, left out.
		TestBible.writeLfa("engkjv", "engkjv02_1.lfb");
		VerseList reader = openFromChapterTable(VerseList.class, 0, 50).get();
		failToEnterExodus(reader);
		// Repeats the same check in the new window opened on Genesis 50 and in the one-column
		// reader.
		failToEnterExodus(newWindow(reader, "50").get());
		prefs().putBoolean("one_column_preference", true).commit();
		failToEnterExodus(openFromChapterTable(VerseListOneColumn.class, 0, 50).get());
	}

	@Test
	public void historyArrowsStoreAndShowTheVerseOnTop() throws Exception {
		// three translations take two rows a verse side by side and three in one column
		TestBible.verses = 30;
		Screens.useTranslations("engkjv", "korktv", "korhrv");
		for (Class<? extends Activity> screen : Arrays.asList(VerseList.class, VerseListOneColumn.class)) {
			// Rows a verse: two in the side-by-side reader, three in the one-column reader.
			int rowsAVerse = screen == VerseList.class ? 2 : 3;
			prefs().putBoolean("one_column_preference", screen == VerseListOneColumn.class).commit();
			ActivityController<? extends Activity> reader = openFromChapterTable(screen, 0, 1);
			// Verse 11 of chapter 1 is picked first, so history holds chapter 1 with verse 11 on
			// top.
			pick(reader, R.id.verse_select, DialogVerseSelectionTable.class, "11");
			Screens.idle();
			pick(reader, R.id.chapter_select, DialogChapterSelectionTable.class, "2");
			// Scrolls chapter 2 so verse 6 is on top, row 5 times rowsAVerse, e.g. row 10 side by
			// side.
			shownList(reader.get()).setSelection(5 * rowsAVerse);
			Screens.idle();
			Button verse = (Button) reader.get().findViewById(R.id.verse_select);
			reader.get().findViewById(R.id.prevHistory).performClick();
			Screens.idle();
			// Back in chapter 1 the list returns to verse 11, row 10 times rowsAVerse, and the
			// button shows 11 of 30.
			assertEquals(10 * rowsAVerse, shownList(reader.get()).getFirstVisiblePosition());
			assertEquals("11\n30", verse.getText().toString());
			// the entry left holds the verse on top
			assertEquals("0,2,6", Util.historyLines.get(0));
			reader.get().findViewById(R.id.nextHistory).performClick();
			Screens.idle();
			// Forward returns to chapter 2 with verse 6 on top, row 5 times rowsAVerse.
			assertEquals(5 * rowsAVerse, shownList(reader.get()).getFirstVisiblePosition());
			assertEquals("6\n30", verse.getText().toString());
		}
	}

	/** Re-creates the reader, as a rotation does, and finds the same row on top. */
	static void recreateKeeps(ActivityController<? extends Activity> reader, int row) {
		// Screens.idle is called before each position check, both before and after recreate.
		Screens.idle();
		assertEquals(row, shownList(reader.get()).getFirstVisiblePosition());
		reader.recreate();
		Screens.idle();
		assertEquals(row, shownList(reader.get()).getFirstVisiblePosition());
	}

	@Test
	public void aRecreatedReaderKeepsTheVerseOnTop() throws Exception {
		// two translations: a row a verse side by side, two rows in one column and in a new window
		TestBible.verses = 30;
		Screens.useTranslations("engkjv", "korktv");
		ActivityController<VerseList> reader = openFromChapterTable(VerseList.class, 0, 2);
		// Row 10 is verse 11 here, since two translations side by side take one row a verse.
		shownList(reader.get()).setSelection(10);
		Screens.idle();
		// Pausing the reader leaves verse 11 of chapter 2 as the place the recent-history shortcut
		// reopens.
		reader.pause();
		// the shortcut's tap leaves the screen in touch mode, where a list keeps the row it is sent to before its first layout
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		for (Class<? extends Activity> screen : Arrays.asList(VerseList.class, VerseListOneColumn.class)) {
			prefs().putBoolean("one_column_preference", screen == VerseListOneColumn.class).commit();
			BookList books = Robolectric.buildActivity(BookList.class).setup().get();
			// The shortcut must open the reader that one_column_preference selects, checked by
			// class name.
			books.findViewById(R.id.recentHistory).performClick();
			Intent next = shadowOf(books).getNextStartedActivity();
			assertEquals(screen.getName(), next.getComponent().getClassName());
			// The same verse 11 sits on row 10 side by side and row 20 in one column, two rows a
			// verse.
			recreateKeeps(Robolectric.buildActivity(screen, next).setup(), screen == VerseList.class ? 10 : 20);
		}
		ActivityController<VerseListForNewWindow> window = newWindow(reader.get(), "3");
		// In the new window two translations also take two rows a verse, so row 20 is verse 11 of
		// chapter 3.
		shownList(window.get()).setSelection(20);
		recreateKeeps(window, 20);
	}

	@Test
	public void volumeDownReachesTheEndThenTheNextChapter() {
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The first press is handled, returning true, and shows the next-chapter toast while
		// chapter 1 stays on screen.
		assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		assertEquals(reader.getString(R.string.text_vol_down_next_chapter), ShadowToast.getTextOfLatestToast());
		assertEquals("1 engkjv text 1:1:1 | ", firstRow(reader));
		// A second press moves on to chapter 2.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		assertEquals("1 engkjv text 1:2:1 | ", firstRow(reader));
	}

	@Test
	public void aPinchOutEnlargesTheText() {
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		ListView list = shownList(reader);
		// Finger 0 goes down at (100,100) first; finger 1 joins 50 px away, then moves to 100 px
		// and 150 px away before lifting.
		touch(list, MotionEvent.ACTION_DOWN, 100, 100);
		pinch(list, MotionEvent.ACTION_POINTER_2_DOWN, 150);
		pinch(list, MotionEvent.ACTION_MOVE, 200);
		pinch(list, MotionEvent.ACTION_MOVE, 250);
		pinch(list, MotionEvent.ACTION_POINTER_2_UP, 250);
		// The size is stored as a string preference; a missing key parses as 0 and fails the
		// check.
		float size = Float.parseFloat(android.preference.PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("textsize_preferences", "0"));
		assertEquals(20.2f, size, 0.01f);
	}
}
