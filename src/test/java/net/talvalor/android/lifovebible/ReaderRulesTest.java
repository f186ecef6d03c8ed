/*
 * Robolectric tests of rules the readers depend on: which charset CharsetDetector picks for a data
 * file, which verse a memo icon opens, how recycled rows show or hide memos, and how opening a
 * chapter puts it on top of the saved history. Memos are written through BibleDbAdapter before a
 * reader opens, then found through the reader's list rows or the dialog a memo icon shows. The
 * helpers come from ReaderTest and ReaderNavigationTest, and setUp gives each test the same engkjv
 * data.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.ReaderTest.openFromChapterTable;
import static net.talvalor.android.lifovebible.ReaderTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/** Rules the readers rest on: the data file charset, the memo icon's verse, the history head. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

	/**
	 * Same start as the other reader tests: reset, engkjv written, engkjv chosen.
	 */
	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		prefs().putString("BibleVer", "engkjv").commit();
	}

	static File file(byte[] bytes) throws Exception {
		// Written and closed by try-with-resources before the detector reads it; the .bdf suffix
		// matches the data files readers open.
		File file = File.createTempFile("data", ".bdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	@Test
	public void charsetIsTheFirstThatDecodesTheWholeFile() throws Exception {
		CharsetDetector detector = new CharsetDetector();
		// "é" in UTF-8 is no ASCII; a lone 0xE9 is no UTF-8 but is Greek iota in ISO-8859-7.
		File utf8 = file("caf\u00e9".getBytes("UTF-8"));
		// The first candidate, US-ASCII, fails on the two bytes of é, so the next one, UTF8, is
		// returned as the UTF-8 charset.
		assertEquals(Charset.forName("UTF-8"), detector.detectCharset(utf8, new String[] {"US-ASCII", "UTF8", "ISO-8859-7"}));
		// When no candidate decodes the whole file the result is null.
		assertNull(detector.detectCharset(utf8, new String[] {"US-ASCII"}));
		File greek = file(new byte[] {'a', (byte) 0xE9, 'b'});
		assertEquals(Charset.forName("ISO-8859-7"), detector.detectCharset(greek, new String[] {"UTF8", "ISO-8859-7"}));
		// An unknown name does not stop the search; UTF8 then fails on the lone 0xE9, so the
		// result is null.
		assertNull(detector.detectCharset(greek, new String[] {"no-such-charset", "UTF8"}));

		// A character cut by the read buffer still decodes; one cut by the end of the file does not.
		byte[] long8 = Arrays.copyOf(new byte[8191], 8193);
		Arrays.fill(long8, 0, 8191, (byte) 'a');
		long8[8191] = (byte) 0xC3;
		long8[8192] = (byte) 0xA9;
		assertEquals(Charset.forName("UTF-8"), detector.detectCharset(file(long8), new String[] {"UTF8"}));
		// Cut to 8192 bytes, the file ends on a lone 0xC3, which does not decode.
		assertNull(detector.detectCharset(file(Arrays.copyOf(long8, 8192)), new String[] {"UTF8"}));
	}

	@Test
	public void theMemoIconOpensItsOwnVerseBesideASecondTranslation() throws Exception {
		TestBible.writeBdf("korktv");
		// korktv is listed first, while the memo below is written for engkjv; false for
		// directmemo_preferences shows memos as icons.
		prefs().putString("isSelectedBibles", "korktv,engkjv,").putBoolean("directmemo_preferences", false).commit();
		BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createMemo(0, 1, 3, "memo on verse 3", 1, "engkjv");
		db.close();

		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		ListView list = ReaderNavigationTest.shownList(reader);
		// Child 2 is the row of verse 3; its icon must open the engkjv memo even though korktv is
		// the first translation.
		list.getChildAt(2).findViewById(R.id.memo_image).performClick();
		Dialog memo = ShadowDialog.getLatestDialog();
		assertEquals("memo on verse 3", ((EditText) memo.findViewById(R.id.memo)).getText().toString());
	}

	@Test
	public void aRecycledSecondRowOfAVerseHidesTheMemoOfItsFirstRow() throws Exception {
		Screens.useTranslations("engkjv", "korktv", "korhrv");
		BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createMemo(0, 1, 1, "memo on verse 1", 1, "engkjv");
		db.close();

		// three translations take two rows a verse; the memo shows on the first
		ListView list = ReaderNavigationTest.shownList(openFromChapterTable(VerseList.class, 0, 1).get());
		// getView with no view builds the first row of verse 1, which shows the memo.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.memo).getVisibility());
		// Reusing that view for position 1, the second row of verse 1, must hide the memo it
		// showed before.
		row = list.getAdapter().getView(1, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.memo).getVisibility());
	}

	@Test
	public void aRecycledRowDropsTheMemoTextWhenMemosTurnToIcons() throws Exception {
		prefs().putBoolean("nomargin_preferences", false).commit();
		BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createMemo(0, 1, 1, "memo on verse 1", 1, "engkjv");
		db.close();

		ActivityController<VerseList> reader = openFromChapterTable(VerseList.class, 0, 1);
		ListView list = ReaderNavigationTest.shownList(reader.get());
		// With the default memo setting the memo text appears in the intro line of the row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("memo on verse 1", ((TextView) row.findViewById(R.id.memo_in_intro_line)).getText().toString());
		reader.pause();
		// The setting changes while the reader is paused, so the reader must pick it up on resume.
		prefs().putBoolean("directmemo_preferences", false).commit();
		reader.resume();
		// The recycled row now shows the icon and must clear the text it held.
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.memo_image).getVisibility());
		assertEquals("", ((TextView) row.findViewById(R.id.memo_in_intro_line)).getText().toString());
	}

	@Test
	public void theNewWindowsMemoIconOpensTheMemo() throws Exception {
		prefs().putBoolean("directmemo_preferences", false).putBoolean("nomargin_preferences", false).commit();
		BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createMemo(0, 1, 2, "memo on verse 2", 1, "engkjv");
		db.close();

		// The window opens chapter 1 from a reader on chapter 2; child 1 is the row of verse 2.
		VerseListForNewWindow window = ReaderNavigationTest.newWindow(openFromChapterTable(VerseList.class, 0, 2).get(), "1").get();
		ReaderNavigationTest.shownList(window).getChildAt(1).findViewById(R.id.memo_image).performClick();
		Dialog memo = ShadowDialog.getLatestDialog();
		assertEquals("memo on verse 2", ((EditText) memo.findViewById(R.id.memo)).getText().toString());
	}

	@Test
	public void chapterOneIsPushedOnHistoryHeadedByChapterTen() throws Exception {
		File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), Util.historyFileName);
		// The history file starts with chapter 10 of book 0 as its only line.
		try (FileOutputStream out = new FileOutputStream(history)) {
			out.write("0,10,1\n".getBytes("UTF-8"));
		}
		openFromChapterTable(VerseList.class, 0, 1);
		// The chapter opened goes to the head, ahead of chapter 10.
		assertEquals("[0,1,1, 0,10,1]", Util.historyLines.toString());

		// Only the in-memory list is cleared; the one-column reader must give the same two lines,
		// without a second 0,1,1.
		Util.historyLines.clear();
		prefs().putBoolean("one_column_preference", true).commit();
		openFromChapterTable(VerseListOneColumn.class, 0, 1);
		assertEquals("[0,1,1, 0,10,1]", Util.historyLines.toString());
	}
}
