/*
 * Smoke run of the app's start that prints what the first two screens show: BookList with one
 * translation written, then the chapter table of the first book it lists. The printed lines are
 * for a person to read; the asserts hold only the counts, 39 books in the first list and 50
 * numbered chapter cells.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * The app's start: Robolectric stands in for the device. Writes a small translation into the data
 * folder, launches BookList, prints the books it lists, taps the first and prints the chapter table.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launchBookListAndOpenABook() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("korktv");

		BookList books = Robolectric.buildActivity(BookList.class).setup().get();
		ListView oldTestament = (ListView) books.findViewById(R.id.list);
		System.out.println("== BookList: " + books.getTitle());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < oldTestament.getAdapter().getCount(); i++) {
			names.append(oldTestament.getAdapter().getItem(i)).append(" | ");
		}
		System.out.println(names);
		assertEquals(39, oldTestament.getAdapter().getCount());

		// Tapping position 0 should queue ChapterTable for the first book.
		shadowOf(oldTestament).performItemClick(0);
		Intent next = shadowOf(books).getNextStartedActivity();
		assertEquals(ChapterTable.class.getName(), next.getComponent().getClassName());

		ChapterTable chapters = Robolectric.buildActivity(ChapterTable.class, next).setup().get();
		System.out.println("== ChapterTable: " + ((TextView) chapters.findViewById(R.id.book_name)).getText());
		TableLayout table = (TableLayout) chapters.findViewById(R.id.table);
		int numbered = 0;
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < row.getChildCount(); c++) {
				CharSequence cell = ((TextView) row.getChildAt(c)).getText();
				// Each cell is right-aligned in four characters, so the rows print as columns.
				line.append(String.format("%4s", cell));
				// Only cells whose text is all digits count, so cells showing no chapter number
				// stay out of the 50.
				numbered += cell.toString().matches("\\d+") ? 1 : 0;
			}
			System.out.println(line);
		}
		assertEquals(50, numbered);
	}
}
