/*
 * Checks BibleDbAdapter against rules the screens depend on: how lists are ordered, how memos and
 * read marks are fetched, deleted and kept unique, and how several adapter instances share the
 * store. setUp resets the test data and opens one adapter, db, for each test. column and count
 * read a cursor and close it, so no check leaves a cursor open. Positions are passed as book
 * index, chapter and verse.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

/** Rules of the store that the screens rely on, where a slip would not show in one screen's test. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	BibleDbAdapter db;

	@Before
	public void setUp() {
		TestBible.reset();
		db = new BibleDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	static String column(Cursor c, String name) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(c.getColumnIndexOrThrow(name))).append(' ');
		c.close();
		return s.toString().trim();
	}

	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void order1IsTheOrderOfMakingAndOrder2BookOrder() {
		db.createUnderline(65, 1, 1, "rev", 1, "engkjv");
		db.createUnderline(0, 2, 1, "gen2", 1, "engkjv");
		db.createUnderline(0, 1, 3, "gen1", 1, "engkjv");
		assertEquals("rev gen2 gen1", column(db.fetchAllUnderlines(1), "verse_content"));
		// Order 2 sorts by book, then chapter: gen1 in chapter 1 comes before gen2 in chapter 2,
		// and book 65 comes last.
		assertEquals("gen1 gen2 rev", column(db.fetchAllUnderlines(2), "verse_content"));

		db.createMemo(65, 1, 1, "rev", 1, "engkjv");
		db.createMemo(0, 1, 3, "gen", 1, "engkjv");
		assertEquals("rev gen", column(db.fetchAllMemos(1), "memo"));
		assertEquals("gen rev", column(db.fetchAllMemos(2), "memo"));
	}

	@Test
	public void memoCursorsAndDeletingNoMemo() {
		db.createMemo(0, 1, 2, "first", 1, "engkjv");
		db.createMemo(0, 1, 3, "second", 1, "korktv");
		// The readers read fetchMemo without moving it; the memo of any translation counts.
		Cursor memo = db.fetchMemo(0, 1, 3);
		assertEquals("second", memo.getString(memo.getColumnIndex("memo")));
		// The row id of the korktv memo, edited below.
		long rowId = memo.getLong(memo.getColumnIndex("_id"));
		memo.close();
		// A verse without memo gives the row id -1, which the readers' delete button passes on.
		assertEquals(0, count(db.fetchMemo(0, 1, 1)));
		// Deleting row -1 must pass without error and remove nothing; the chapter list after it
		// still holds both memos.
		db.deleteMemo(-1);
		// The chapter's memos are walked with moveToNext from the start: no row may be skipped.
		assertEquals("first second", column(db.fetchMemosInToChapter(0, 1), "memo"));
		db.updateMemo(rowId, "edited");
		memo = db.fetchMemo(0, 1, 2);
		// This deletes the memo of verse 2, leaving only the edited one.
		db.deleteMemo(memo.getLong(memo.getColumnIndex("_id")));
		memo.close();
		assertEquals("edited", column(db.fetchMemosInToChapter(0, 1), "memo"));
	}

	@Test
	public void readMarksBelongToOneTranslationAndAreNotDoubled() {
		ArrayList<String> both = new ArrayList<String>(Arrays.asList("engkjv", "korktv"));
		db.createReadCheck(0, 2, 1, "engkjv");
		db.createReadCheck(0, 2, 1, "engkjv"); // the readers' box marks without deleting first
		db.createReadCheckForManyVers(0, 1, 1, both);
		db.createReadCheckOfBookForManyVers(1, 1, new ArrayList<String>(Arrays.asList("korktv")));
		// The repeated mark is stored once, so engkjv's book 0 lists chapters 1 and 2, chapter 1
		// coming from the many-translations call.
		assertEquals("1 2", column(db.fetchAllReadCheckOfChapter("engkjv", 0), "chapter_no"));
		assertEquals("1", column(db.fetchAllReadCheckOfChapter("korktv", 0), "chapter_no"));
		assertEquals(0, count(db.fetchAllReadCheckOfChapter("engkjv", 1)));
		// The whole-book call marks every chapter of book 1 for korktv, 40 rows.
		assertEquals(40, count(db.fetchAllReadCheckOfChapter("korktv", 1)));
		assertEquals(0, count(db.fetchReadCheck(0, 2, 1, "korktv")));

		assertTrue(db.deleteAllReadCheckOfOneBibleVer("korktv"));
		// It returns true when rows were removed and false when none were left.
		assertFalse(db.deleteAllReadCheckOfOneBibleVer("korktv"));
		// The two engkjv marks of book 0 are untouched.
		assertEquals(2, count(db.fetchAllReadCheckOfOneBibleVer("engkjv")));
	}

	@Test
	public void translationOrderKeepsTheGivenOrderAndNoColourReadsZero() {
		HashMap<String, Integer> colors = new HashMap<String, Integer>();
		colors.put("korktv", 0xff00ff00);
		db.createVerOrder(new ArrayList<String>(Arrays.asList("korktv", "engkjv")), colors);
		// Clearing first keeps the second order from being added to the first.
		db.deleteAllVerSetting();
		db.createVerOrder(new ArrayList<String>(Arrays.asList("korktv", "engkjv", "niv")), colors);
		assertEquals("korktv engkjv niv", column(db.fetchAllVerOrder(), "ver"));
		Cursor order = db.fetchAllVerOrder();
		order.moveToFirst();
		assertEquals(0xff00ff00, order.getInt(order.getColumnIndex("text_color")));
		order.moveToNext();
		// engkjv has no colour in the map and reads back 0.
		assertEquals(0, order.getInt(order.getColumnIndex("text_color")));
		order.close();
	}

	@Test
	public void instancesOpenAndCloseIndependently() throws Exception {
		BibleDbAdapter other = new BibleDbAdapter(RuntimeEnvironment.getApplication());
		// ReadCheckTable opens and closes twice in a row; the readers reopen after close.
		other.open();
		// A second open and a second close in a row must not fail.
		other.open();
		other.close();
		other.close();
		db.createMemo(0, 1, 1, "kept", 1, "engkjv");
		other.open();
		// The memo written through db is seen by the other instance.
		assertEquals(1, count(other.fetchAllMemos(1)));
		// MemoList and UnderlineList delete on a worker thread while the screen's store is open.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				BibleDbAdapter onWorker = new BibleDbAdapter(RuntimeEnvironment.getApplication());
				onWorker.open();
				onWorker.deleteAllMemo();
				onWorker.close();
			}
		});
		worker.start();
		worker.join();
		other.close();
		// The worker's delete is seen by db, which stayed open through it, and again after db is
		// closed and reopened.
		assertEquals(0, count(db.fetchAllMemos(1)));
		db.close();
		db.open();
		assertEquals(0, count(db.fetchAllMemos(2)));
		db.close();
	}
}
