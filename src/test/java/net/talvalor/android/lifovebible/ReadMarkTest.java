/*
 * Checks that a read mark set on one screen shows on the others. Chapter cells take the checked
 * colour, the BookList row takes the reading or checked colour, and ReadCheckTable updates its
 * count. Marks are set and cleared from ChapterTable's context menu, the reader's box and
 * BookList's context menu. Each check opens fresh screens through Screens' helpers, so the colours
 * come from stored marks.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

/** Read marks made on one screen and shown by the next: BookList, ChapterTable, the reader, ReadCheckTable. */
@RunWith(RobolectricTestRunner.class)
public class ReadMarkTest {

	@Before
	public void setUp() {
		TestBible.reset();
	}

	static String genesisRow(ReadCheckTable table) {
		return rows(table).get(3); // rows 0-2 are the totals
	}

	@Test
	public void chapterMarkedInChapterTableShowsInBookListAndReadCheckTable() throws Exception {
		useTranslations("engkjv");
		ChapterTable chapters = chapterTable(bookList(), 0);
		// Chapter 2 of Genesis; the same cell is long-pressed again below to clear it.
		TextView cell = cell(chapters, 2);
		longPress(cell);
		choose(chapters.getString(R.string.menu_read_check));
		assertEquals(Util.gColorForChecked, colour(cell));

		assertEquals(Util.gColorForChecked, colour(cell(chapterTable(bookList(), 0), 2)));
		assertEquals(Color.BLACK, colour(cell(chapterTable(bookList(), 0), 1)));
		// One marked chapter out of 50 gives Genesis the reading colour rather than the checked
		// colour. Clearing the mark below leaves the row transparent.
		assertEquals(Util.gColorForReading, bookColour(bookList(), 0));
		assertTrue(genesisRow(start(ReadCheckTable.class, null)).contains(": 1 / 50 "));

		// The first table's cell is used again, although other tables were opened on top of it
		// since.
		longPress(cell);
		choose(chapters.getString(R.string.menu_read_uncheck));
		assertEquals(Color.BLACK, colour(cell(chapterTable(bookList(), 0), 2)));
		assertEquals(Color.TRANSPARENT, bookColour(bookList(), 0));
		assertTrue(genesisRow(start(ReadCheckTable.class, null)).contains(": 0 / 50 "));
	}

	@Test
	public void readersBoxMarksAndUnmarksTheChapter() throws Exception {
		useTranslations("engkjv");
		ChapterTable chapters = chapterTable(bookList(), 0);
		// The box of a reader on chapter 3; each click toggles that chapter's mark.
		CheckBox box = (CheckBox) reader(chapters, 3).findViewById(R.id.read_check);
		assertFalse(box.isChecked());
		box.performClick();
		assertEquals(Util.gColorForChecked, colour(cell(chapterTable(bookList(), 0), 3)));
		// A new reader of chapter 3 shows the box already ticked.
		assertTrue(((CheckBox) reader(chapters, 3).findViewById(R.id.read_check)).isChecked());

		// The first reader's box is clicked again. It unmarks the chapter even though another
		// reader was opened in between.
		box.performClick();
		assertEquals(Color.BLACK, colour(cell(chapterTable(bookList(), 0), 3)));
		assertFalse(((CheckBox) reader(chapters, 3).findViewById(R.id.read_check)).isChecked());
	}

	@Test
	public void wholeBookMarkedInBookListAndUnmarkedInChapterTable() throws Exception {
		useTranslations("engkjv");
		BookList books = bookList();
		// Row 1 is book index 1, whose 40 chapters are all marked at once. ReadCheckTable shows
		// this in row 3 + 1.
		longPress((ListView) books.findViewById(R.id.list), 1);
		choose(books.getString(R.string.menu_readbook_check));
		assertEquals(Util.gColorForChecked, bookColour(books, 1));

		ChapterTable chapters = chapterTable(bookList(), 1);
		assertEquals(Util.gColorForChecked, colour(cell(chapters, 1)));
		assertEquals(Util.gColorForChecked, colour(cell(chapters, 40)));
		assertTrue(rows(start(ReadCheckTable.class, null)).get(4).contains(": 40 / 40 "));

		longPress(cell(chapters, 7));
		// The book-wide unmark from chapter 7 clears the whole book, down to chapter 40, and the
		// BookList row.
		choose(chapters.getString(R.string.menu_readbook_uncheck));
		assertEquals(Color.BLACK, colour(cell(chapterTable(bookList(), 1), 40)));
		assertEquals(Color.TRANSPARENT, bookColour(bookList(), 1));
	}
}
