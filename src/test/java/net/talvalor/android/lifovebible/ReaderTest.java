/*
 * Robolectric tests of opening a chapter from ChapterTable into a reader, with one translation and
 * with two shown side by side or interleaved in one column. The static helpers here set
 * preferences, tap table cells, open a reader from the chapter table and turn its list into text;
 * ReaderNavigationTest and ReaderRulesTest use them too. openFromChapterTable must run after the
 * preferences a test sets, since one_column_preference decides which reader starts.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.talvalor.android.lifovebible.datamodel.MatchedVerses;

/** Reading a chapter: from the chapter table into the readers, with one or two translations. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Reset first, then engkjv written and chosen, the start every reader test shares.
	 */
	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		prefs().putString("BibleVer", "engkjv").commit();
	}

	static SharedPreferences.Editor prefs() {
		// Returns a new editor on each call, so every chain must end in commit for the value to be
		// stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** Taps the cell with the given text in a table of TextView cells. */
	static void tapCell(Activity activity, String text) {
		// Scans rows and cells in order and clicks only the first cell whose text matches; a cell
		// that is not a TextView makes the cast fail.
		TableLayout table = (TableLayout) activity.findViewById(R.id.table);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				if (((TextView) row.getChildAt(c)).getText().toString().equals(text)) {
					row.getChildAt(c).performClick();
					return;
				}
			}
		}
		// No match fails the test with the text asked for.
		throw new AssertionError("no cell " + text);
	}

	/** ChapterTable of a 0-based book, tap a chapter: the reader it starts. */
	static <T extends Activity> ActivityController<T> openFromChapterTable(Class<T> reader, int book, int chapter) {
		// The book is 0-based in the bookPosition extra, while the chapter is found by its 1-based
		// cell text.
		Intent start = new Intent().putExtra("bookPosition", book);
		ChapterTable table = Robolectric.buildActivity(ChapterTable.class, start).setup().get();
		tapCell(table, "" + chapter);
		Intent next = shadowOf(table).getNextStartedActivity();
		// Which reader starts depends on preferences; a different class fails here.
		assertEquals(reader.getName(), next.getComponent().getClassName());
		// setup has already created, started and resumed the reader when it is returned.
		return Robolectric.buildActivity(reader, next).setup();
	}

	/** The rows of the list the reader shows, a side-by-side row as "primary | secondary". */
	static List<String> rows(Activity reader) {
		ListView list = (ListView) ((ViewFlipper) reader.findViewById(R.id.flipper)).getCurrentView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// A side-by-side row is a MatchedVerses and becomes primary, separator, secondary;
			// other rows use toString.
			rows.add(item instanceof MatchedVerses
					? ((MatchedVerses) item).getPrimaryVerse() + " | " + ((MatchedVerses) item).getSecondaryVerse()
					: item.toString());
		}
		return rows;
	}

	@Test
	public void chapterTableOpensTheReaderOnThatChapter() {
		VerseList reader = openFromChapterTable(VerseList.class, 0, 3).get();
		// Book 0, chapter 3 reads as 1:3 in the text, and a chapter has three verses by default.
		assertEquals("[1 engkjv text 1:3:1 | , 2 engkjv text 1:3:2 | , 3 engkjv text 1:3:3 | ]", rows(reader).toString());
	}

	@Test
	public void twoTranslationsSideBySideOrInterleaved() throws Exception {
		TestBible.writeBdf("korktv");
		// korktv listed first becomes the primary, left-hand column.
		prefs().putString("isSelectedBibles", "korktv,engkjv,").commit();
		String kor = Util.getBibleVerName(RuntimeEnvironment.getApplication().getResources(), "korktv");
		String eng = Util.getBibleVerName(RuntimeEnvironment.getApplication().getResources(), "engkjv");

		VerseList sideBySide = openFromChapterTable(VerseList.class, 1, 2).get();
		List<String> rows = rows(sideBySide);
		assertEquals(3, rows.size());
		// Book 1, chapter 2 shows text 2:2:1, each verse prefixed by its translation name.
		assertEquals(kor + ",1 korktv text 2:2:1 | " + eng + ",1 engkjv text 2:2:1", rows.get(0));
		// a name holds no space: the column shows "NUM name", and a copied verse keeps its number
		String shown = DownloadTest.shownText(sideBySide.findViewById(R.id.flipper));
		assertTrue(shown, shown.contains("\n1 " + kor + " \n"));
		// Copies position 2, verse 3, which takes both translations, each line starting with its
		// name in brackets.
		ReaderMenuTest.chooseContextMenu(ReaderNavigationTest.shownList(sideBySide), 2, R.string.menu_copy_verse);
		// Index 1 of the book-name array is the second book, the one opened here.
		String exodus = Util.gArrayForBookNameOption1[1];
		assertEquals("(" + kor + ") " + exodus + " 2:3 korktv text 2:2:3\n(" + eng + ") " + exodus + " 2:3 engkjv text 2:2:3",
				((ClipboardManager) sideBySide.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		prefs().putBoolean("one_column_preference", true).commit();
		VerseListOneColumn interleaved = openFromChapterTable(VerseListOneColumn.class, 1, 2).get();
		rows = rows(interleaved);
		// Interleaved, each of the three verses takes two rows, korktv then engkjv, so rows 2 and
		// 3 are verse 2.
		assertEquals(6, rows.size());
		assertEquals(kor + ",2 korktv text 2:2:2", rows.get(2));
		assertEquals(eng + ",2 engkjv text 2:2:2", rows.get(3));
	}
}
