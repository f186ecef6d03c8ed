/*
 * Wraps one SQLite database of four tables behind create, delete, fetch and update calls for each
 * feature. Callers must call open before any other method, since every query goes through mDb and
 * only open sets it. open and close count the users of one process-wide DatabaseHelper under
 * sLock, so the helper's database closes only when that count drops to zero. The bulk read-mark
 * and translation-order calls run their inserts or deletes in one transaction, so a failure part
 * way through leaves no partial set. The fetch methods return live cursors that the caller must
 * close.
 */
package net.talvalor.android.lifovebible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's SQLite store: read marks, underlines, memos and the order and text colour of the
 * translations.
 *
 * Book ids are 0-based, chapter and verse numbers 1-based. Every instance works on one helper
 * shared by the whole process, so several instances and worker threads may be open at once. The
 * database itself is closed when the last open instance closes, so a backup file can be copied
 * over it.
 */
public class BibleDbAdapter {

	/** File name of the database; the backup tasks copy this file. */
	public static final String DATABASE_NAME = "bible.db";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade, which changes
	 * nothing.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_READ_CHECK = "read_check";
	private static final String TABLE_UNDERLINE = "underline";
	private static final String TABLE_MEMO = "memo";
	private static final String TABLE_VER_SETTING = "ver_setting";

	/** Order 2 of fetchAllUnderlines and fetchAllMemos; any other order is the order of making. */
	private static final String BOOK_ORDER = "book_id, chapter_no, verse_no, _id";
	/**
	 * Ascending row id, which autoincrement keeps in insertion order, so this order lists the
	 * oldest rows first.
	 */
	private static final String TIMELY_ORDER = "_id";

	/**
	 * onCreate runs these in order on a new database file. Only read_check has a unique key, on
	 * (book_id, chapter_no, type, ver), and createReadCheck relies on it to skip duplicates.
	 * Underline and memo rows can repeat the same verse.
	 */
	private static final String[] CREATE_TABLES = {
		"create table " + TABLE_READ_CHECK + " (_id integer primary key autoincrement, "
				+ "book_id integer not null, chapter_no integer not null, type integer not null, "
				+ "ver text not null, unique (book_id, chapter_no, type, ver));",
		"create table " + TABLE_UNDERLINE + " (_id integer primary key autoincrement, "
				+ "book_id integer not null, chapter_no integer not null, verse_no integer not null, "
				+ "verse_content text, type integer, ver text);",
		"create table " + TABLE_MEMO + " (_id integer primary key autoincrement, "
				+ "book_id integer not null, chapter_no integer not null, verse_no integer not null, "
				+ "memo text, type integer, ver text);",
		"create table " + TABLE_VER_SETTING + " (_id integer primary key autoincrement, "
				+ "ver text not null, text_color integer);"
	};

	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * The application context this helper was made for; open compares it to decide whether the
		 * shared helper can be reused.
		 */
		final Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
			// Committed data must be in the database file itself, where the backup copies it from.
			if (Build.VERSION.SDK_INT >= 16)
				setWriteAheadLoggingEnabled(false);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_TABLES)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}
	}

	/**
	 * Guards sHelper and sOpenCount. open and close both take it, so the count always matches the
	 * instances that hold sHelper.
	 */
	private static final Object sLock = new Object();
	private static DatabaseHelper sHelper;
	/**
	 * Number of open instances using sHelper; close shuts the helper when it reaches 0. open
	 * resets it to 0 when it replaces the helper, because instances of the old helper no longer
	 * count toward it.
	 */
	private static int sOpenCount;

	private final Context mCtx;
	/** The shared helper while this instance is open, null while it is closed. */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public BibleDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Opens the store. Opening an open instance does nothing more; opening after close reopens.
	 */
	public BibleDbAdapter open() {
		synchronized (sLock) {
			if (mDbHelper == null) {
				Context app = mCtx.getApplicationContext();
				// A different application context gets a new helper, and the old helper is closed
				// first.
				if (sHelper == null || sHelper.mContext != app) {
					if (sHelper != null)
						sHelper.close();
					sHelper = new DatabaseHelper(app);
					sOpenCount = 0;
				}
				mDbHelper = sHelper;
				sOpenCount++;
			}
			// Runs on every open, even for an instance that is already open, so mDb always refers
			// to the helper's current database. On first use, getWritableDatabase creates the
			// tables through onCreate.
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	/** Closes this instance; closing a closed instance does nothing. */
	public void close() {
		synchronized (sLock) {
			if (mDbHelper == null)
				return;
			// Only an instance that still holds the current helper lowers the count. An instance
			// whose helper was replaced in open just lets go of it.
			if (mDbHelper == sHelper && --sOpenCount == 0)
				sHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Turns each value into its String.valueOf text for the ? placeholders of a where clause; for
	 * example, args(0, 3) gives {"0", "3"}.
	 */
	private static String[] args(Object... values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++)
			strings[i] = String.valueOf(values[i]);
		return strings;
	}

	/* ---- read marks ---- */

	public long createReadCheck(int book_id, int chapter_no, int type, String ver) {
		// Returns the new row id. When the same mark already exists, CONFLICT_IGNORE inserts
		// nothing and the result is -1.
		ContentValues values = new ContentValues();
		values.put("book_id", book_id);
		values.put("chapter_no", chapter_no);
		values.put("type", type);
		values.put("ver", ver);
		// A chapter is marked at most once per type and translation.
		return mDb.insertWithOnConflict(TABLE_READ_CHECK, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * True when a row matched all four columns; the unique key means at most one row can.
	 */
	public boolean deleteReadCheck(int book_id, int chapter_no, int type, String ver) {
		return mDb.delete(TABLE_READ_CHECK, "book_id=? and chapter_no=? and type=? and ver=?",
				args(book_id, chapter_no, type, ver)) > 0;
	}

	/**
	 * The cursor has one row when the chapter is marked for that type and translation, and is
	 * empty otherwise.
	 */
	public Cursor fetchReadCheck(int book_id, int chapter_no, int type, String ver) {
		return mDb.query(TABLE_READ_CHECK, new String[] {"_id", "book_id", "chapter_no", "ver"},
				"book_id=? and chapter_no=? and type=? and ver=?",
				args(book_id, chapter_no, type, ver), null, null, null);
	}

	/**
	 * All translations share one transaction: each createReadCheck joins it, so the marks are
	 * committed together and a thrown error rolls them all back.
	 */
	public void createReadCheckForManyVers(int book_id, int chapter_no, int type, ArrayList<String> vers) {
		mDb.beginTransaction();
		try {
			for (String ver : vers)
				createReadCheck(book_id, chapter_no, type, ver);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Same single transaction as createReadCheckForManyVers, so either every listed translation
	 * loses the mark or none does.
	 */
	public void deleteReadCheckForManyVers(int book_id, int chapter_no, int type, ArrayList<String> vers) {
		mDb.beginTransaction();
		try {
			for (String ver : vers)
				deleteReadCheck(book_id, chapter_no, type, ver);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/** Marks chapters 1 to Util.numOfChapters[book_id] in each translation. */
	public void createReadCheckOfBookForManyVers(int book_id, int type, ArrayList<String> vers) {
		// For a book of 50 chapters and 2 translations this tries 100 inserts in one transaction,
		// and rows that already exist are skipped.
		mDb.beginTransaction();
		try {
			for (String ver : vers)
				for (int chapter_no = 1; chapter_no <= Util.numOfChapters[book_id]; chapter_no++)
					createReadCheck(book_id, chapter_no, type, ver);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public void deleteReadCheckOfBookForManyVers(int book_id, int type, ArrayList<String> vers) {
		mDb.beginTransaction();
		try {
			// Deletes every chapter of the book at once, so the chapter count is not needed.
			for (String ver : vers)
				mDb.delete(TABLE_READ_CHECK, "book_id=? and type=? and ver=?", args(book_id, type, ver));
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/** The read chapters of one book in one translation, column chapter_no, in chapter order. */
	public Cursor fetchAllReadCheckOfChapter(String ver, int book_id) {
		// distinct is true, so each chapter comes back once even when marks of more than one type
		// exist for it.
		return mDb.query(true, TABLE_READ_CHECK, new String[] {"chapter_no"},
				"ver=? and book_id=?", args(ver, book_id), null, null, "chapter_no", null);
	}

	/** Every read chapter of one translation, columns book_id and chapter_no. */
	public Cursor fetchAllReadCheckOfOneBibleVer(String ver) {
		// Also distinct, because type is not part of the filter and the same chapter may be marked
		// under several types.
		return mDb.query(true, TABLE_READ_CHECK, new String[] {"book_id", "chapter_no"},
				"ver=?", args(ver), null, null, "book_id, chapter_no", null);
	}

	/** Returns true when any mark was deleted. */
	public boolean deleteAllReadCheckOfOneBibleVer(String ver) {
		return mDb.delete(TABLE_READ_CHECK, "ver=?", args(ver)) > 0;
	}

	/* ---- underlines ---- */

	/** Returns the new row id, or -1 on failure. */
	public long createUnderline(int book_id, int chapter_no, int verse_no, String verse_content, int type, String ver) {
		ContentValues values = new ContentValues();
		values.put("book_id", book_id);
		values.put("chapter_no", chapter_no);
		values.put("verse_no", verse_no);
		values.put("verse_content", verse_content);
		values.put("type", type);
		values.put("ver", ver);
		// Nothing prevents a second underline on the same verse and translation, and
		// deleteUnderline then removes all of them together.
		return mDb.insert(TABLE_UNDERLINE, null, values);
	}

	public boolean deleteUnderline(int book_id, int chapter_no, int verse_no, String ver) {
		return mDb.delete(TABLE_UNDERLINE, "book_id=? and chapter_no=? and verse_no=? and ver=?",
				args(book_id, chapter_no, verse_no, ver)) > 0;
	}

	/** The underlines of one chapter in every translation, columns ver and verse_no. */
	public Cursor fetchUnderlinesInToChapter(int book_id, int chapter_no) {
		// Sorted by verse, then by making order within the same verse.
		return mDb.query(TABLE_UNDERLINE, new String[] {"_id", "ver", "verse_no"},
				"book_id=? and chapter_no=?", args(book_id, chapter_no), null, null, "verse_no, _id");
	}

	/** Every underline; order 2 is book order, otherwise the order they were made. */
	public Cursor fetchAllUnderlines(int order) {
		// Any order other than 2, including 0 or a negative value, falls back to TIMELY_ORDER.
		return mDb.query(TABLE_UNDERLINE,
				new String[] {"_id", "book_id", "chapter_no", "verse_no", "ver", "verse_content"},
				null, null, null, null, order == 2 ? BOOK_ORDER : TIMELY_ORDER);
	}

	public boolean deleteAllUnderline() {
		return mDb.delete(TABLE_UNDERLINE, null, null) > 0;
	}

	/* ---- memos ---- */

	public long createMemo(int book_id, int chapter_no, int verse_no, String memo, int type, String ver) {
		ContentValues values = new ContentValues();
		values.put("book_id", book_id);
		values.put("chapter_no", chapter_no);
		values.put("verse_no", verse_no);
		values.put("memo", memo);
		values.put("type", type);
		values.put("ver", ver);
		return mDb.insert(TABLE_MEMO, null, values);
	}

	public boolean updateMemo(long rowId, String memo) {
		ContentValues values = new ContentValues();
		values.put("memo", memo);
		// rowId is the _id from createMemo or fetchMemo; the result is false when no row has it.
		return mDb.update(TABLE_MEMO, values, "_id=?", args(rowId)) > 0;
	}

	/** Deletes one memo; a row id of -1 (no memo) deletes nothing. */
	public boolean deleteMemo(long rowId) {
		return mDb.delete(TABLE_MEMO, "_id=?", args(rowId)) > 0;
	}

	/** The memo of one verse, columns _id and memo, already on its first row if there is one. */
	public Cursor fetchMemo(int book_id, int chapter_no, int verse_no) {
		// Sorted by _id, so when a verse has several memos the first row is the oldest.
		Cursor cursor = mDb.query(TABLE_MEMO, new String[] {"_id", "memo"},
				"book_id=? and chapter_no=? and verse_no=?", args(book_id, chapter_no, verse_no),
				null, null, "_id");
		// With no memo the cursor is empty, and moveToFirst leaves it with no current row.
		cursor.moveToFirst();
		return cursor;
	}

	/** The memos of one chapter, columns verse_no and memo. */
	public Cursor fetchMemosInToChapter(int book_id, int chapter_no) {
		return mDb.query(TABLE_MEMO, new String[] {"_id", "verse_no", "memo"},
				"book_id=? and chapter_no=?", args(book_id, chapter_no), null, null, "verse_no, _id");
	}

	/** Every memo; order 2 is book order, otherwise the order they were made. */
	public Cursor fetchAllMemos(int order) {
		return mDb.query(TABLE_MEMO,
				new String[] {"_id", "book_id", "chapter_no", "verse_no", "ver", "memo"},
				null, null, null, null, order == 2 ? BOOK_ORDER : TIMELY_ORDER);
	}

	public boolean deleteAllMemo() {
		return mDb.delete(TABLE_MEMO, null, null) > 0;
	}

	/* ---- translation order and text colour ---- */

	/** Stores the codes in the given order, each with its colour from colors (none is null). */
	public void createVerOrder(ArrayList<String> codes, HashMap<String, Integer> colors) {
		// Only appends rows, and the order survives only through increasing _id. To replace the
		// stored order, deleteAllVerSetting must run first.
		mDb.beginTransaction();
		try {
			for (String code : codes) {
				ContentValues values = new ContentValues();
				values.put("ver", code);
				values.put("text_color", colors.get(code));
				mDb.insert(TABLE_VER_SETTING, null, values);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public boolean deleteAllVerSetting() {
		return mDb.delete(TABLE_VER_SETTING, null, null) > 0;
	}

	/** The stored translations in their order, columns ver and text_color. */
	public Cursor fetchAllVerOrder() {
		// Sorting by _id gives back the order in which createVerOrder inserted the codes.
		return mDb.query(TABLE_VER_SETTING, new String[] {"_id", "ver", "text_color"},
				null, null, null, null, "_id");
	}
}
