/*
 * Checks ReadCheckTable's per-translation chapter counts, the link from a book row to its
 * ChapterTable, and the menu item that clears marks. setUp installs engkjv as an archive and
 * korktv as a bdf file. It then stores marks through BibleDbAdapter: every chapter of book 0 for
 * engkjv, and chapters 1 and 2 of book 39 for korktv. Row 0 holds the whole count, rows 1 and 2
 * the two parts whose totals 929 + 260 make 1189, and book b sits at row 3 + b.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/** Genesis read in engkjv; Matthew 1 and 2 read in korktv, the default translation. */
@RunWith(RobolectricTestRunner.class)
public class ReadCheckTableTest {

	/**
	 * One adapter is shared by setUp and the clearing test; it is opened only around each use.
	 */
	BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		TestBible.writeBdf("korktv");
		db.open();
		// Marks chapter 1 onward of book 0 for engkjv only; the rows below show this as 50 of 50.
		db.createReadCheckOfBookForManyVers(0, 1, new ArrayList<String>(Arrays.asList("engkjv")));
		db.createReadCheck(39, 1, 1, "korktv");
		db.createReadCheck(39, 2, 1, "korktv");
		db.close();
	}

	static String row(ReadCheckTable table, int position) {
		// The row text is the adapter item's toString, which is how the counts are read.
		return table.getListView().getAdapter().getItem(position).toString();
	}

	static ReadCheckTable open() {
		ReadCheckTable table = Screens.fromBookList(ReadCheckTable.class, R.string.menu_read_check_table);
		Screens.idle();
		return table;
	}

	@Test
	public void showsTheFiguresOfTheTranslationChosen() {
		ReadCheckTable table = open();
		// Only korktv's two marks count here: 2 of 1189 overall, 2 of 260 in row 2, and 2 of 28 in
		// book 39's row.
		assertTrue(row(table, 0), row(table, 0).contains(": 2 / 1189 "));
		assertTrue(row(table, 2), row(table, 2).contains(": 2 / 260 "));
		assertTrue(row(table, 3 + 39), row(table, 3 + 39).contains(": 2 / 28 "));

		Spinner spinner = (Spinner) table.findViewById(R.id.bible_ver_spinner);
		String engkjv = Util.getBibleVerName(table.getResources(), "engkjv");
		// Picks the spinner entry whose shown name is engkjv's. If several matched, the last one
		// would win.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(engkjv))
				spinner.setSelection(i);
		Screens.idle();
		// With engkjv chosen, all 50 marked chapters of book 0 count in row 0, in row 1 and in
		// book 0's own row.
		assertTrue(row(table, 0), row(table, 0).contains(": 50 / 1189 "));
		assertTrue(row(table, 1), row(table, 1).contains(": 50 / 929 "));
		assertTrue(row(table, 3), row(table, 3).contains(": 50 / 50 "));
	}

	@Test
	public void tapOnABookOpensItsChapterTable() {
		ReadCheckTable table = open();
		// Row 3 + 39 is book 39, so its chapter table must open.
		shadowOf(table.getListView()).performItemClick(3 + 39);

		ChapterTable chapters = Screens.next(table, ChapterTable.class);
		assertTrue(((Button) chapters.findViewById(R.id.book_name)).getText().toString()
				.startsWith(Util.gArrayForBookNameOption1[39]));
		TableRow first = (TableRow) ((TableLayout) chapters.findViewById(R.id.table)).getChildAt(0);
		// One cell of the first row has the checked colour and the next does not, so the table
		// shows korktv's two marks, not a full row.
		assertEquals(Util.gColorForChecked, ((ColorDrawable) ((TextView) first.getChildAt(1)).getBackground()).getColor());
		assertTrue(Util.gColorForChecked != ((ColorDrawable) ((TextView) first.getChildAt(2)).getBackground()).getColor());
	}

	@Test
	public void menuClearsTheMarksOfThatTranslationOnly() {
		ReadCheckTable table = open();
		// The clear removes korktv's marks only: the table shows 0, the database holds none for
		// korktv, and engkjv keeps its 50.
		Screens.clickOption(table, R.string.menu_init_read_check);
		assertTrue(row(table, 0), row(table, 0).contains(": 0 / 1189 "));
		db.open();
		assertEquals(0, db.fetchAllReadCheckOfOneBibleVer("korktv").getCount());
		assertEquals(50, db.fetchAllReadCheckOfOneBibleVer("engkjv").getCount());
		db.close();
	}
}
