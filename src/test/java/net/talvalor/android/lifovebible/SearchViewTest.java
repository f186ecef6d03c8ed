/*
 * Tests the search screen against translation files that TestBible writes, counting one result per
 * verse of the range searched. Each test writes a translation, sets the current version in the
 * default preferences and opens SearchView on a starting book. search then fills the input, sets
 * the range spinner, taps the button and idles the main looper before reading the result line.
 * Spinner positions are range options minus SEARCH_DEFAULT_OPTION_ALL, with single books placed
 * after SPINNER_INDEX_OFFSET. Later tests follow a result tap into the reader and check which
 * range a new screen starts on.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		// the search task runs at once; its result still waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Sets only the current version; the list of selected translations is left as it is.
	 */
	private static void useVersion(String code) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("BibleVer", code).commit();
	}

	private static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Only Boolean and Integer values are handled; any other type fails the cast to Integer.
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putInt(key, (Integer) value);
		e.commit();
	}

	private static SearchView open(int bookIndex) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchView.class);
		i.putExtra("selectedBookIndex", bookIndex);
		return Robolectric.buildActivity(SearchView.class, i).setup().get();
	}

	/** Types the keyword, picks the spinner position (or keeps it when -1), taps search. */
	private static String search(SearchView a, String keyword, int spinnerPosition) {
		((EditText) a.findViewById(R.id.input)).setText(keyword);
		if (spinnerPosition >= 0)
			((Spinner) a.findViewById(R.id.SearchSpinner)).setSelection(spinnerPosition);
		a.findViewById(R.id.btn).performClick();
		// The task ran on the executor set in setUp, but its result arrives through the main
		// looper, so idle is needed before the result line is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) a.findViewById(R.id.textResult)).getText().toString();
	}

	private static int spinnerPosition(SearchView a) {
		return ((Spinner) a.findViewById(R.id.SearchSpinner)).getSelectedItemPosition();
	}

	private static int resultCount(SearchView a) {
		return a.getListAdapter().getCount();
	}

	@Test
	public void searchesOneBookThenTheNewTestamentOfAnLfaTranslation() throws Exception {
		TestBible.writeLfa("engkjv");
		useVersion("engkjv");
		SearchView a = open(0);
		// Opened on book 0, the spinner starts on the entry for that book.
		assertEquals(Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET - Util.SEARCH_DEFAULT_OPTION_ALL, spinnerPosition(a));

		// Genesis: 50 chapters of 3 verses
		String shown = search(a, "text", -1);
		assertEquals(150, resultCount(a));
		assertEquals(a.getString(R.string.text_search_results, 150), shown);
		// A result reads book name, chapter:verse, a line break, then the verse text; the name
		// array is indexed from 0 while TestBible.verse takes book 1.
		assertEquals(Util.gArrayForBookNameOption1[0] + " 1:1\n" + TestBible.verse("engkjv", 1, 1, 1),
				a.getListAdapter().getItem(0));

		// New Testament: 260 chapters
		search(a, "text", Util.SEARCH_DEFAULT_OPTION_NT - Util.SEARCH_DEFAULT_OPTION_ALL);
		// 260 chapters times 3 verses gives 780.
		assertEquals(780, resultCount(a));
	}

	@Test
	public void aTranslationThatIsNotInstalledGivesWayToOneThatIs() throws Exception {
		TestBible.writeLfa("engkjv");
		BookList books = Screens.bookList(); // fresh preferences
		String title = books.getTitle().toString();
		assertTrue(title, title.contains(" " + Util.getBibleVerName(books.getResources(), "engkjv") + " ")
				&& !title.contains(Util.getBibleVerName(books.getResources(), "korktv")));

		useVersion("korktv"); // read before, deleted since
		SearchView a = open(0);
		search(a, "text", 0);
		// korktv is not installed, so search falls back to engkjv and finds every verse of it:
		// each chapter times TestBible.verses.
		assertEquals(1189 * TestBible.verses, resultCount(a));
	}

	@Test
	public void searchesTheBdfFilesOfARangeSpreadOverBooks() throws Exception {
		TestBible.writeBdf("korktv");
		useVersion("korktv");
		SearchView a = open(0);
		// Ephesians 6, Philippians 4, Colossians 4 and Philemon 1 chapters, all in file 7
		search(a, "text", Util.SEARCH_DEFAULT_OPTION_PRISON_LETTER - Util.SEARCH_DEFAULT_OPTION_ALL);
		// 6 + 4 + 4 + 1 = 15 chapters of 3 verses give 45; result 44 is the last, Philemon 1:3,
		// index 56 in the names and book 57 in TestBible.verse.
		assertEquals(45, resultCount(a));
		assertEquals(Util.gArrayForBookNameOption1[56] + " 1:3\n" + TestBible.verse("korktv", 57, 1, 3),
				a.getListAdapter().getItem(44));
	}

	@Test
	public void emptyKeywordIsRefusedAndNoMatchIsShown() throws Exception {
		TestBible.writeLfa("engkjv");
		useVersion("engkjv");
		SearchView a = open(0);

		// A keyword of spaces only counts as empty: the result line stays blank and the hint comes
		// up as a toast.
		assertEquals("", search(a, "   ", -1));
		assertEquals(a.getString(R.string.txt_hint_search), ShadowToast.getTextOfLatestToast());

		search(a, "text", -1);
		// Searching after a run that found results shows that a miss clears the old list instead
		// of leaving it on screen.
		assertEquals(a.getString(R.string.text_no_search_result), search(a, "nowhere", -1));
		assertEquals(0, resultCount(a));
	}

	@Test
	public void tappingAResultOpensTheReaderAtThatVerse() throws Exception {
		TestBible.writeLfa("engkjv");
		useVersion("engkjv");
		// Book index 42 is 0-based, the same book is 43 in TestBible.verse; the verse's whole text
		// as keyword matches that verse alone.
		SearchView a = open(42);
		search(a, TestBible.verse("engkjv", 43, 3, 2), -1);
		assertEquals(1, resultCount(a));

		ListView list = a.getListView();
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VerseList.class.getName(), next.getComponent().getClassName());
		assertEquals("search", next.getStringExtra("type"));
		// The tap stores the position 1-based, book 43, chapter 3, verse 2, for the reader to open
		// at.
		assertArrayEquals(new int[] {43, 3, 2}, Util.getCurrentReadingPositionInSpecialCase(a));
		Robolectric.buildActivity(VerseList.class, next).setup();
		// The reader turns it back into the 0-based book index 42.
		assertEquals(42, Util.gSelectedBookIndex);
		assertEquals(3, Util.gSelectedChapter);

		setPref("one_column_preference", true);
		// The same tap now opens the one-column reader, so the screen reads the preference at each
		// tap.
		list.performItemClick(null, 0, 0);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(VerseListOneColumn.class.getName(), next.getComponent().getClassName());
		assertEquals("search", next.getStringExtra("type"));
	}

	@Test
	public void aResultOpenedWithSeveralTranslationsShowsItsVerseOnTheButton() throws Exception {
		// three translations take two rows a verse side by side and three in one column
		TestBible.verses = 30;
		Screens.useTranslations("engkjv", "korktv", "korhrv");
		BookList books = Screens.bookList();
		books.onSearchRequested();
		SearchView a = Screens.next(books, SearchView.class);
		search(a, TestBible.verse("korktv", 1, 2, 11), -1);
		// the result's tap leaves the screen in touch mode, where a list keeps the row it is sent to before its first layout
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		for (Class<? extends Activity> screen : Arrays.asList(VerseList.class, VerseListOneColumn.class)) {
			// Each pass sets the preference before its tap: the first goes to VerseList, the
			// second to VerseListOneColumn.
			setPref("one_column_preference", screen == VerseListOneColumn.class);
			a.getListView().performItemClick(null, 0, 0);
			Activity reader = Screens.next(a, screen);
			// Verse 11 has ten verses before it: at two rows each the list starts at 20, at three
			// rows each at 30.
			assertEquals(screen == VerseList.class ? 20 : 30, ReaderNavigationTest.shownList(reader).getFirstVisiblePosition());
			// The button shows the verse over the chapter's verse count, 11 of 30.
			assertEquals("11\n30", ((Button) reader.findViewById(R.id.verse_select)).getText().toString());
		}
	}

	@Test
	public void bookListSearchStartsOnTheCurrentBook() throws Exception {
		TestBible.writeLfa("engkjv");
		useVersion("engkjv");
		BookList b = Robolectric.buildActivity(BookList.class).setup().get();
		// Set after setup, so onSearchRequested reads 5 whatever BookList set while opening.
		Util.gSelectedBookIndex = 5;

		b.onSearchRequested();
		Intent next = shadowOf(b).getNextStartedActivity();
		assertEquals(SearchView.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("selectedBookIndex", -1));
		SearchView a = Robolectric.buildActivity(SearchView.class, next).setup().get();
		assertEquals(5 + Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET - Util.SEARCH_DEFAULT_OPTION_ALL,
				spinnerPosition(a));

		// the menu passes no book: the current one is used
		Util.gSelectedBookIndex = 7;
		// clickMenuItem takes a menu item id, 7 here, and returns true when the item was handled.
		assertTrue(shadowOf(b).clickMenuItem(7));
		next = shadowOf(b).getNextStartedActivity();
		a = Robolectric.buildActivity(SearchView.class, next).setup().get();
		assertEquals(7 + Util.SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET - Util.SEARCH_DEFAULT_OPTION_ALL,
				spinnerPosition(a));
	}

	@Test
	public void defaultSearchOptionPicksTheRecentOrAFixedRange() throws Exception {
		TestBible.writeLfa("engkjv");
		useVersion("engkjv");
		setPref("DefaultSearchOption", Util.SEARCH_DEFAULT_OPTION_RECENT);
		// With the recent option, this search's range is stored, and a later screen opened on book
		// 3 starts on that range instead of book 3.
		search(open(0), "text", Util.SEARCH_DEFAULT_OPTION_GOSPEL - Util.SEARCH_DEFAULT_OPTION_ALL);
		assertEquals(Util.SEARCH_DEFAULT_OPTION_GOSPEL - Util.SEARCH_DEFAULT_OPTION_ALL, spinnerPosition(open(3)));

		setPref("DefaultSearchOption", Util.SEARCH_DEFAULT_OPTION_OT);
		// A fixed option wins over the book passed in.
		assertEquals(Util.SEARCH_DEFAULT_OPTION_OT - Util.SEARCH_DEFAULT_OPTION_ALL, spinnerPosition(open(3)));
	}
}
