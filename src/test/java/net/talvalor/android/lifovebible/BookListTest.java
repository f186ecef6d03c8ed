package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/** BookList with the default translation korktv, whose marks the book colours show. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

	static final ArrayList<String> KORKTV = new ArrayList<String>(Arrays.asList("korktv"));
	BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeBdf("korktv");
	}

	static int colour(ListView list, int row) {
		TextView name = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.book_name);
		return ((ColorDrawable) name.getBackground()).getColor();
	}

	static String title(AlertDialog contextMenu) {
		return ((MenuItem) shadowOf(contextMenu).getAdapter().getItem(0)).getTitle().toString();
	}

	@Test
	public void listsBothTestamentsInTheirReadColours() {
		db.open();
		db.createReadCheckOfBookForManyVers(0, 1, KORKTV);
		db.createReadCheck(1, 1, 1, "korktv");
		db.createReadCheckOfBookForManyVers(39, 1, KORKTV);
		db.close();

		BookList books = Robolectric.setupActivity(BookList.class);
		ListView ot = (ListView) books.findViewById(R.id.list);
		ListView nt = (ListView) books.findViewById(R.id.list2);
		assertEquals(39, ot.getCount());
		assertEquals(27, nt.getCount());
		assertTrue(ot.getAdapter().getItem(0).toString().startsWith(Util.gArrayForBookNameOption1[0]));
		assertTrue(nt.getAdapter().getItem(0).toString().startsWith(Util.gArrayForBookNameOption1[39]));
		assertEquals(Util.gColorForChecked, colour(ot, 0));
		assertEquals(Util.gColorForReading, colour(ot, 1));
		assertEquals(Color.TRANSPARENT, colour(ot, 2));
		assertEquals(Util.gColorForChecked, colour(nt, 0));
		assertEquals(Color.TRANSPARENT, colour(nt, 1));
	}

	@Test
	public void aBookIsReadInEveryTranslationInBothTestaments() throws Exception {
		Screens.useTranslations("korktv", "engkjv");
		db.open();
		db.createReadCheck(0, 1, 1, "korktv");
		db.createReadCheck(39, 1, 1, "korktv");
		db.close();

		BookList books = Screens.bookList();
		assertEquals(Color.TRANSPARENT, colour((ListView) books.findViewById(R.id.list), 0));
		assertEquals(Color.TRANSPARENT, colour((ListView) books.findViewById(R.id.list2), 0));
	}

	@Test
	public void testamentLabelsFlipBetweenTheLists() {
		BookList books = Robolectric.setupActivity(BookList.class);
		ViewFlipper flipper = (ViewFlipper) books.findViewById(R.id.flipper);
		books.findViewById(R.id.new_testament).performClick();
		assertEquals(books.findViewById(R.id.list2), flipper.getCurrentView());
		books.findViewById(R.id.old_testament).performClick();
		assertEquals(books.findViewById(R.id.list), flipper.getCurrentView());
	}

	@Test
	public void typedNameFiltersTheListAndTapOpensThatBook() throws Exception {
		BookList books = Robolectric.setupActivity(BookList.class);
		books.findViewById(R.id.new_testament).performClick();
		ListView nt = (ListView) books.findViewById(R.id.list2);
		String acts = nt.getAdapter().getItem(4).toString();

		// What typing on the focused list hands to the list's text filter.
		nt.setFilterText(acts);
		for (int i = 0; i < 200 && nt.getCount() != 1; i++) {
			Thread.sleep(10);
			Screens.idle();
		}
		assertEquals(1, nt.getCount());
		// the long-press menu names the book shown, not the first row's
		assertTrue(title(Screens.longPress(nt, 0)).startsWith(Util.gArrayForBookNameOption1[43] + " "));
		shadowOf(nt).performItemClick(0);

		ChapterTable chapters = Screens.next(books, ChapterTable.class);
		assertEquals(43, chapters.getIntent().getIntExtra("bookPosition", -1));
		assertTrue(((Button) chapters.findViewById(R.id.book_name)).getText().toString()
				.startsWith(Util.gArrayForBookNameOption1[43]));
	}

	@Test
	public void longPressMarksABookReadThenUnread() {
		BookList books = Robolectric.setupActivity(BookList.class);
		ListView ot = (ListView) books.findViewById(R.id.list);

		AlertDialog menu = Screens.longPress(ot, 2);
		assertTrue(title(menu).endsWith(books.getString(R.string.menu_readbook_check)));
		shadowOf(menu).clickOnItem(0);
		Screens.idle();
		assertEquals(Util.gColorForChecked, colour(ot, 2));
		db.open();
		assertEquals(Util.numOfChapters[2], db.fetchAllReadCheckOfChapter("korktv", 2).getCount());
		db.close();

		menu = Screens.longPress(ot, 2);
		assertTrue(title(menu).endsWith(books.getString(R.string.menu_readbook_uncheck)));
		shadowOf(menu).clickOnItem(0);
		Screens.idle();
		assertEquals(Color.TRANSPARENT, colour(ot, 2));
		db.open();
		assertEquals(0, db.fetchAllReadCheckOfChapter("korktv", 2).getCount());
		db.close();
	}

	@Test
	public void recentHistoryShortcutOpensTheLastPlaceRead() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("recent_history", "1,3,2").commit();
		BookList books = Robolectric.setupActivity(BookList.class);
		books.findViewById(R.id.recentHistory).performClick();

		VerseList reader = Screens.next(books, VerseList.class);
		assertEquals(Util.gArrayForBookNameOption1[1], ((Button) reader.findViewById(R.id.book_select)).getText().toString());
		assertEquals("3", ((Button) reader.findViewById(R.id.chapter_select)).getText().toString());
	}
}
