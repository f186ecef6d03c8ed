/*
 * Tests the underline and memo list screens under Robolectric against a database that setUp fills
 * with two underlines and two memos in engkjv. setUp first writes the engkjv translation as an
 * .lfa file, so the reader can open it. Each test opens a list screen through Screens and then
 * reads it in one of two ways. row() reads the adapter items' text, and shown() reads the row
 * views. After each action, the test checks the count again through its own BibleDbAdapter. The
 * list's worker thread must be joined, and the main looper idled, before its results are read.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

/** Exodus 2:3 underlined and given a memo first, Genesis 1:2 second, both in engkjv. */
@RunWith(RobolectricTestRunner.class)
public class UnderlineMemoListTest {

	/**
	 * Opened and closed around each use, both to seed data and to check what the screens wrote.
	 */
	BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		// Runs first, so the data folder exists before writeLfa writes into it.
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		db.open();
		// Book indexes here are 0-based while TestBible.verse is 1-based. So index 1, chapter 2,
		// verse 3 is paired with verse("engkjv", 2, 2, 3), and the same holds for the Genesis
		// line.
		db.createUnderline(1, 2, 3, "3 " + TestBible.verse("engkjv", 2, 2, 3), 1, "engkjv");
		db.createUnderline(0, 1, 2, "2 " + TestBible.verse("engkjv", 1, 1, 2), 1, "engkjv");
		db.createMemo(1, 2, 3, "Exodus memo", 1, "engkjv");
		db.createMemo(0, 1, 2, "Genesis memo", 1, "engkjv");
		db.close();
	}

	static UnderlineList underlines() {
		return Screens.fromBookList(UnderlineList.class, R.string.menu_underline_list);
	}

	static MemoList memos() {
		return Screens.fromBookList(MemoList.class, R.string.menu_memo_list);
	}

	static String row(ListActivity list, int position) {
		return list.getListView().getAdapter().getItem(position).toString();
	}

	/**
	 * Idles first so the rows are laid out. getChildAt counts visible children, which matches list
	 * positions only while the list fits on screen, as these short lists do.
	 */
	static String shown(ListActivity list, int row, int id) {
		Screens.idle();
		return ((TextView) list.getListView().getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The options menu's delete-all, confirmed; the delete runs on the list's worker thread. */
	static void deleteAll(ListActivity list) throws InterruptedException {
		Screens.clickOption(list, R.string.menu_delete_all);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// The worker field is picked by the list's runtime type. join waits for the delete to
		// finish, and the second idle runs whatever that left queued on the main looper before
		// counts are read.
		Thread worker = list instanceof MemoList ? ((MemoList) list).worker : ((UnderlineList) list).worker;
		worker.join();
		Screens.idle();
	}

	/**
	 * Only the first row is clicked, so the expected verse must be row 0 in the list's default
	 * order. book is a 0-based index into gArrayForBookNameOption1, and the verse button's text
	 * must start with the verse number and a newline.
	 */
	static void assertReaderAt(ListActivity list, int book, int chapter, int verse) {
		shadowOf(list.getListView()).performItemClick(0);
		VerseList reader = Screens.next(list, VerseList.class);
		assertEquals("engkjv", Util.BibleVer);
		assertEquals(Util.gArrayForBookNameOption1[book], ((Button) reader.findViewById(R.id.book_select)).getText().toString());
		assertEquals("" + chapter, ((Button) reader.findViewById(R.id.chapter_select)).getText().toString());
		assertTrue(((Button) reader.findViewById(R.id.verse_select)).getText().toString().startsWith(verse + "\n"));
	}

	@Test
	public void underlinesListInTheOrderMadeThenInBookOrder() {
		UnderlineList list = underlines();
		assertEquals(2, list.getListView().getCount());
		// The default underline order is the order made, so Exodus 2:3, created first, is row 0.
		// Book order then moves Genesis 1:2 to the top.
		assertEquals(Util.gArrayForBookNameOption1[1] + " 2:3", shown(list, 0, R.id.verse_num));
		assertTrue(shown(list, 0, R.id.verse_content).startsWith(TestBible.verse("engkjv", 2, 2, 3) + "("));

		Screens.clickOption(list, R.string.menu_book_order);
		assertTrue(row(list, 0).startsWith(Util.gArrayForBookNameOption1[0] + " 1:2 "));
	}

	@Test
	public void contextMenuDeletesOneUnderline() {
		UnderlineList list = underlines();
		// Row 0 is the Exodus underline, and the context menu's first item deletes it, leaving
		// only Genesis.
		shadowOf(Screens.longPress(list.getListView(), 0)).clickOnItem(0);
		assertEquals(1, list.getListView().getCount());
		assertTrue(row(list, 0).startsWith(Util.gArrayForBookNameOption1[0] + " 1:2 "));
		db.open();
		assertEquals(1, db.fetchAllUnderlines(1).getCount());
		db.close();
	}

	@Test
	public void deleteAllEmptiesTheUnderlineList() throws Exception {
		UnderlineList list = underlines();
		deleteAll(list);
		assertEquals(0, list.getListView().getCount());
		db.open();
		assertEquals(0, db.fetchAllUnderlines(1).getCount());
		db.close();
	}

	@Test
	public void tapOnAnUnderlineOpensTheReaderAtThatVerse() {
		assertReaderAt(underlines(), 1, 2, 3);
	}

	@Test
	public void memosListInBookOrderThenInTheOrderMade() {
		db.open();
		// Books 2 and 3 follow Genesis and Exodus in book order, so these become rows 2 and 3. The
		// empty memo must still show as a row with empty text.
		db.createMemo(2, 1, 1, "", 1, "engkjv"); // a memo saved empty
		db.createMemo(3, 1, 1, "two\nlines", 1, "engkjv");
		db.close();
		MemoList list = memos();
		assertEquals(4, list.getListView().getCount());
		assertEquals(Util.gArrayForBookNameOption1[0] + " 1:2", shown(list, 0, R.id.verse_num));
		assertEquals("Genesis memo", shown(list, 0, R.id.verse_content));
		assertEquals("", shown(list, 2, R.id.verse_content));
		assertEquals("two\nlines", shown(list, 3, R.id.verse_content));

		// Timely order puts the Exodus memo first because setUp created it first.
		Screens.clickOption(list, R.string.menu_timely_order);
		assertEquals(Util.gArrayForBookNameOption1[1] + " 2:3\nExodus memo", row(list, 0));
	}

	@Test
	public void contextMenuDeletesOneMemo() {
		MemoList list = memos();
		// Memos default to book order, so row 0 is Genesis; deleting it leaves the Exodus row.
		shadowOf(Screens.longPress(list.getListView(), 0)).clickOnItem(0);
		assertEquals(1, list.getListView().getCount());
		assertEquals(Util.gArrayForBookNameOption1[1] + " 2:3\nExodus memo", row(list, 0));
		db.open();
		assertEquals(1, db.fetchAllMemos(1).getCount());
		db.close();
	}

	@Test
	public void deleteAllEmptiesTheMemoList() throws Exception {
		MemoList list = memos();
		deleteAll(list);
		assertEquals(0, list.getListView().getCount());
		db.open();
		assertEquals(0, db.fetchAllMemos(1).getCount());
		db.close();
	}

	@Test
	public void tapOnAMemoOpensTheReaderAtThatVerse() {
		// The first memo row in book order is Genesis 1:2, which is book index 0.
		assertReaderAt(memos(), 0, 1, 2);
	}

	@Test
	public void shareSendsEveryMemoAsText() throws Exception {
		MemoList list = memos();
		Screens.clickOption(list, R.string.menu_memo_backup);
		// The share runs on the worker, so it is joined, and the looper idled, before the started
		// chooser is read.
		list.worker.join();
		Screens.idle();

		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is each row's text followed by a newline, in the list's current order.
		assertEquals(row(list, 0) + "\n" + row(list, 1) + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
