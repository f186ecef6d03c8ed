/*
 * Shows the 66 Bible books as two lists, 39 Old Testament and 27 New Testament, on two pages of a
 * ViewFlipper, with tab-like buttons to switch between them. Each resume rebuilds the book names
 * from preferences, recomputes each book's read state from the database for every selected Bible
 * version, and hands those states to fresh BookAdapters. A long press on a book marks all its
 * chapters read or unread across the selected versions, and the in-memory state is updated without
 * a new query. A tap opens the chapter table, and the options menu starts the other screens or
 * version dialogs. The chosen book is kept in the shared Util.gSelectedBookIndex.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Iterator;

public class BookList extends Activity{

	private static final int BOOKMARK_ID = 1;
	private static final int HISTORY_ID = 2;
	private static final int SEL_VER_ID = 3;
	private static final int HELP_ID = 5;
	private static final int DOWNLOAD_ID = 6;
	private static final int SEARCH_ID = 7;
	private static final int SEL_ONE_VER_ID = 9;
	private static final int MY_UNDERLINE_LIST_ID = 10;
	private static final int MY_MEMO_LIST_ID = 12;
	private static final int MY_READ_CHECK_ID = 13;
	private static final int READBOOK_CHECK_ID = 14;
	private static final int READBOOK_UNCHECK_ID = 15;
	private static final int SETTINGS_ID = 16;
	private static final int REPORTISSUE_ID = 18;

	/**
	 * Which testament tab is highlighted; setButtonStyle reads it, and the two tab listeners set
	 * it before restyling.
	 */
	boolean mIsSelectedOT = true;
	ArrayAdapter<String> bookAdapter;
	TextView selection;
	ListView mOldList;
	ListView mNewList;
	BookAdapter mAdapterForOld;
	BookAdapter mAdapterForNew;
	private BibleDbAdapter mDbHelper;
	private TextView mOTBtn;
	private TextView mNTBtn;
	private Button mOverflowBtn;
	private Button mOverflowLBtn;
	private TextView mMoveToRecentHistory;
	ViewFlipper vf;
	Activity act;
	/**
	 * Per-book read states indexed by book position: 0..38 for the Old Testament, and position
	 * minus 39 for the New. They are filled by setReadBooks and patched in place by
	 * onContextItemSelected.
	 */
	int[] mIsBookReadCheckedForOld;
	int[] mIsBookReadCheckedForNew;
	/**
	 * Versions used for every read-state query in this screen; refreshed in onResume before
	 * setReadBooks runs, which depends on it being non-null.
	 */
	ArrayList<String> selectedBibleVer;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.readPreferenceOfIsSelectedBibles(this);
		setContentView(R.layout.tabs);
		vf = (ViewFlipper) findViewById(R.id.flipper);

		mOldList = (ListView) findViewById(R.id.list);
		mNewList = (ListView) findViewById(R.id.list2);

		mOTBtn = (TextView) findViewById(R.id.old_testament);
		mOTBtn.setOnClickListener(otButtonClickListener);
		mNTBtn = (TextView) findViewById(R.id.new_testament);
		mNTBtn.setOnClickListener(ntButtonClickListener);
		mOverflowBtn = (Button) findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		mOverflowLBtn = (Button) findViewById(R.id.overflowL);
		mOverflowLBtn.setOnClickListener(overflowButtonClickListener);
		mMoveToRecentHistory = (TextView)findViewById(R.id.recentHistory);
		mMoveToRecentHistory.setOnClickListener(mMoveToRecentHistoryListener);
		setButtonStyle();
		mOldList.setTextFilterEnabled(true);
		mNewList.setTextFilterEnabled(true);
		mOldList.setOnItemClickListener(listener);
		mNewList.setOnItemClickListener(listener);

		// Kept so that the anonymous listeners can start activities and read preferences with this
		// activity as the context.
		act = this;

		registerForContextMenu(mOldList);
		registerForContextMenu(mNewList);

		mDbHelper = new BibleDbAdapter(this);

		// Reset on each creation so the automatic download screen in onResume can open again on a
		// fresh launch, even if it was cancelled before.
		Util.gInitialDownloadCancelled = false;
	}

	/**
	 * Highlights the selected tab as bold white on black and shows the other as normal black on
	 * dark gray. Passing the current typeface with BOLD keeps its family, while null with NORMAL
	 * falls back to the default typeface.
	 */
	void setButtonStyle() {
		if (mIsSelectedOT) {
			mOTBtn.setTypeface(mOTBtn.getTypeface(), Typeface.BOLD);
			mOTBtn.setTextColor(Color.WHITE);
			mOTBtn.setBackgroundColor(Color.BLACK);
			mNTBtn.setTypeface(null, Typeface.NORMAL);
			mNTBtn.setTextColor(Color.BLACK);
			mNTBtn.setBackgroundColor(Color.DKGRAY);
		} else {
			mNTBtn.setTypeface(mNTBtn.getTypeface(), Typeface.BOLD);
			mNTBtn.setTextColor(Color.WHITE);
			mNTBtn.setBackgroundColor(Color.BLACK);
			mOTBtn.setTypeface(null, Typeface.NORMAL);
			mOTBtn.setTextColor(Color.BLACK);
			mOTBtn.setBackgroundColor(Color.DKGRAY);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		String callingPackage = getCallingPackage();
		if(callingPackage !=null)
			Log.d("log",getCallingPackage());
		else
			Log.d("log","!!!");

		Util.setTitle(this);

		Util.readStylePreferences(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Empty means nothing has been read yet, so the shortcut stays hidden; INVISIBLE still
		// keeps its space in the layout.
		String recentHistory = settings.getString("recent_history", "");
		if(!recentHistory.equals(""))
			mMoveToRecentHistory.setVisibility(View.VISIBLE);
		else
			mMoveToRecentHistory.setVisibility(View.INVISIBLE);

		int i;
		String[] oldTastament = new String[39];
		String[] newTastament = new String[27];

		String bookNameOption1Preference = settings.getString("booknameoption1_preference", 
				getResources().getString(R.string.default_book_name_option_1));
		Util.gArrayForBookNameOption1= Util.getArrayForBookNameOption1(bookNameOption1Preference);
		String bookNameOption2Preference = settings.getString("booknameoption2_preference", 
				getResources().getString(R.string.default_book_name_option_2));
		Util.gArrayForBookNameOption2= Util.getArrayForBookNameOption2(bookNameOption2Preference);

		// Each row text is the option-1 name, plus the option-2 name in parentheses when that
		// array is non-null, for example "X (Y)". Books 39..65 go to the New Testament array
		// shifted down by 39.
		for(i=0; i<39; i++)
		{
			oldTastament[i] =Util.gArrayForBookNameOption1[i] +
			(Util.gArrayForBookNameOption2==null?"":" (" + Util.gArrayForBookNameOption2[i] +")");
		}
		for(i=39; i<66; i++)
			newTastament[i-39] =Util.gArrayForBookNameOption1[i]+
			(Util.gArrayForBookNameOption2==null?"":" (" + Util.gArrayForBookNameOption2[i] +")");

		Util.setMenuButtonPreference(settings, mOverflowLBtn, mOverflowBtn); 

		// Adapters are rebuilt on every resume, so the read states must be set on them again
		// below, after setReadBooks has recomputed the arrays.
		mAdapterForOld = new BookAdapter(this, R.layout.book_list_item, oldTastament,0);
		mAdapterForNew = new BookAdapter(this, R.layout.book_list_item, newTastament,1);

		mOldList.setAdapter(mAdapterForOld);
		mNewList.setAdapter(mAdapterForNew);

		mOldList.clearTextFilter();
		mNewList.clearTextFilter();

		selectedBibleVer = 	Util.getSelectedBibleVerions();

		setReadBooks();

		mAdapterForOld.setReadStates(mIsBookReadCheckedForOld);
		mAdapterForNew.setReadStates(mIsBookReadCheckedForNew);

		refreshListView();

		// Scrolls the list that holds the last selected book to that book, converting a global
		// index of 39 or more to its New Testament row.
		if(Util.gSelectedBookIndex>=39)
			mNewList.setSelectionFromTop(Util.gSelectedBookIndex-39, 0);
		else
			mOldList.setSelectionFromTop(Util.gSelectedBookIndex, 0);

		// When no Bible data is installed, the download screen opens automatically unless the user
		// cancelled it earlier in this run.
		if(Util.getExistingBibleCode(act).size()==0 && ! Util.gInitialDownloadCancelled)
		{
			startActivity(new Intent(this, AddBibleData.class));
		}

		// The preference defaults to true, so book names follow the global text size unless it has
		// been turned off.
		if (settings.getBoolean("booknamesize_preference",
				true) == true) {
			mAdapterForOld.setTextSize(Util.gTextSize);
			mAdapterForNew.setTextSize(Util.gTextSize);
		}
	}

	/**
	 * initialize mIsBookReadCheckedForOld & mIsBookReadCheckedForNew arrays
	 * (0: all chapters read, 2: partly read, 3: nothing read)
	 */
	void setReadBooks(){

		mDbHelper.open();
		mIsBookReadCheckedForOld = new int[39];
		mIsBookReadCheckedForNew = new int[27];

		// For each book, every selected version is checked in turn. A version with no read rows
		// makes the book READ_NOTHING and stops the loop. A version with fewer rows than the book
		// has chapters gives READING. Otherwise the rows must run 1, 2, 3... in cursor order. For
		// a 3-chapter book, rows 1,2,3 keep READ_ALL, while rows 1,3,4 fail at the second row and
		// give READING. A later version can still turn READING into READ_NOTHING, but never back
		// into READ_ALL.
		for (int i = 0; i < 39; i++) {
			int AllcheckedOfBook = Util.READ_ALL;
			Iterator<String> iter = selectedBibleVer.iterator();
			while (iter.hasNext()) {
				Cursor mRead_Cursor = mDbHelper.fetchAllReadCheckOfChapter(
						iter.next(), i);
				int checkNo = mRead_Cursor.getCount();
				if (checkNo == 0) {
					AllcheckedOfBook = Util.READ_NOTHING;
					mRead_Cursor.close();
					break;
				} else if (checkNo < Util.numOfChapters[i]) {
					AllcheckedOfBook = Util.READING;
				} else {
					int j = 1;
					while (mRead_Cursor.moveToNext()) {
						if (j != mRead_Cursor.getInt(mRead_Cursor
								.getColumnIndex("chapter_no"))) {
							AllcheckedOfBook = Util.READING;
							break;
						}
						j++;
					}
				}
				mRead_Cursor.close();
			}

			mIsBookReadCheckedForOld[i] = AllcheckedOfBook;
		}

		// Same rule as the loop above, for books 39..65, stored at index i - 39.
		for (int i = 39; i < 66; i++) {
			int AllcheckedOfBook = Util.READ_ALL;
			Iterator<String> iter = selectedBibleVer.iterator();
			while (iter.hasNext()) {
				Cursor mRead_Cursor = mDbHelper.fetchAllReadCheckOfChapter(
						iter.next(), i);
				int checkNo = mRead_Cursor.getCount();

				if (checkNo == 0) {
					AllcheckedOfBook = Util.READ_NOTHING;
					mRead_Cursor.close();
					break;
				} else if (checkNo < Util.numOfChapters[i]) {
					AllcheckedOfBook = Util.READING;
				} else {
					int j = 1;
					while (mRead_Cursor.moveToNext()) {
						if (j != mRead_Cursor.getInt(mRead_Cursor
								.getColumnIndex("chapter_no"))) {
							AllcheckedOfBook = Util.READING;
							break;
						}
						j++;
					}
				}
				mRead_Cursor.close();
			}
			mIsBookReadCheckedForNew[i - 39] = AllcheckedOfBook;
		}

		mDbHelper.close();
	}

	/**
	 * Returns true only if, for every selected version, the book has at least as many read rows as
	 * chapters and they run 1, 2, 3... from the start. It reads the version list fresh from Util
	 * instead of using the field filled in onResume.
	 */
	boolean isBookReadChecked(int position){

		ArrayList<String> selectedBibleVer = 	Util.getSelectedBibleVerions();

		mDbHelper.open();
		// 현재 등록된 bible version을 읽어와 체크한다.

		boolean AllcheckedOfBook = true;

		Iterator<String> iter = selectedBibleVer.iterator();

		while(iter.hasNext())
		{
			Cursor mRead_Cursor=mDbHelper.fetchAllReadCheckOfChapter(iter.next(), position);

			int checkNo = mRead_Cursor.getCount();

			if(checkNo<Util.numOfChapters[position]) {
				AllcheckedOfBook = false;
				mRead_Cursor.close();
				break;
			} else {
				int i=1;
				while(mRead_Cursor.moveToNext())
				{
					if(i!=mRead_Cursor.getInt(mRead_Cursor.getColumnIndex("chapter_no"))) {
						AllcheckedOfBook = false;
						break;
					}
					i++;
				}
			}
			mRead_Cursor.close();
		}

		mDbHelper.close();
		return AllcheckedOfBook;
	}

	View.OnClickListener otButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mIsSelectedOT = true;
			setButtonStyle();

			// Flips only when the New Testament page (child 1) is showing, so tapping the tab that
			// is already active only restyles.
			if (vf.getDisplayedChild() == 1) {
				vf.setInAnimation(AnimationUtils.loadAnimation(BookList.this,
						R.anim.slide_right_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(BookList.this,
						R.anim.slide_right_out));
				vf.showNext();
			}
		}
	};

	View.OnClickListener ntButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mIsSelectedOT = false;
			setButtonStyle();

			// Mirror of the Old Testament listener: flips only from child 0, with left-slide
			// animations.
			if (vf.getDisplayedChild() == 0) {
				vf.setInAnimation(AnimationUtils.loadAnimation(BookList.this,
						R.anim.slide_left_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(BookList.this,
						R.anim.slide_left_out));
				vf.showNext();
			}
		}
	};

	View.OnClickListener overflowButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	View.OnClickListener mMoveToRecentHistoryListener = new View.OnClickListener(){

		public void onClick(View view) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);

			Class<?> targetClass ;

			// The one-column preference decides which verse screen opens the recent-history
			// position.
			if(settings.getBoolean("one_column_preference", false) == true) {
				targetClass = VerseListOneColumn.class;
			} else {
				targetClass = VerseList.class;
			}

			Intent i=new Intent(act, targetClass);
			i.putExtra("type", "history");

			String recentHistory =settings.getString("recent_history", "");

			String[] tempHistory;
			// The stored value is expected to hold three comma-separated integers; "0,1,1" stands
			// in when nothing is stored yet. The first field is passed on plus one, so "0,1,1" is
			// saved as 1, 1, 1.
			if(recentHistory.equals(""))
				tempHistory = "0,1,1".split(",");
			else
				tempHistory = recentHistory.split(",");

			int[] recentReadPosition = new int[3];
			recentReadPosition[0] = Integer.parseInt(tempHistory[0]);
			recentReadPosition[1] = Integer.parseInt(tempHistory[1]);
			recentReadPosition[2] = Integer.parseInt(tempHistory[2]);

			Util.saveCurentReadingPosition(BookList.this, recentReadPosition[0]+1, recentReadPosition[1], recentReadPosition[2]);

			act.startActivity(i);
		}


	};

	/**
	 * Every item is in group 0 with order 0, so menu order follows the order in which the items
	 * are added; onMenuItemSelected dispatches on these IDs.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, BOOKMARK_ID, 0, R.string.menu_bookmark)
		.setIcon(android.R.drawable.ic_input_get);
		menu.add(0, HISTORY_ID, 0, R.string.menu_history)
		.setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0, SEARCH_ID, 0, R.string.label_search)
		.setIcon(android.R.drawable.ic_search_category_default);
		menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver)
		.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver)
		.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, REPORTISSUE_ID, 0, R.string.menu_report_issue)
		.setIcon(android.R.drawable.ic_dialog_alert);
		menu.add(0, MY_UNDERLINE_LIST_ID, 0, R.string.menu_underline_list)
		.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, MY_MEMO_LIST_ID, 0, R.string.menu_memo_list)
		.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MY_READ_CHECK_ID, 0, R.string.menu_read_check_table)
		.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, DOWNLOAD_ID, 0, R.string.menu_download)
		.setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, HELP_ID, 0, R.string.menu_help)
		.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The chosen book is kept in the shared Util.gSelectedBookIndex so
		// onContextItemSelected can act on it later. As for a tap, it is looked up from the
		// row's text, which stays right while the list is filtered.
		Util.gSelectedBookIndex = Util.getBookPositionByBookName(((ListView) v).getItemAtPosition(
				((AdapterView.AdapterContextMenuInfo) menuInfo).position).toString());

		// Uses the same all-versions, complete-and-consecutive chapter test as isBookReadChecked
		// to decide whether the menu offers "check" or "uncheck".
		mDbHelper.open();
		Iterator<String> iter = selectedBibleVer.iterator();
		boolean AllcheckedOfBook = true;
		while (iter.hasNext()) {
			Cursor mRead_Cursor = mDbHelper.fetchAllReadCheckOfChapter(iter
					.next(), Util.gSelectedBookIndex);

			if (mRead_Cursor.getCount() < Util.numOfChapters[Util.gSelectedBookIndex]) {
				AllcheckedOfBook = false;
				mRead_Cursor.close();
				break;
			} else {
				int i = 1;
				while (mRead_Cursor.moveToNext()) {
					if (i != mRead_Cursor.getInt(mRead_Cursor
							.getColumnIndex("chapter_no"))) {
						AllcheckedOfBook = false;
						break;
					}
					i++;
				}
			}
			mRead_Cursor.close();
		}

		mDbHelper.close();

		// The label is the book's option-1 name followed by the action text; the item ID tells
		// onContextItemSelected which branch to run.
		if(!AllcheckedOfBook) {
			String temp = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " "
			+ getResources().getString(R.string.menu_readbook_check);
			menu.add(0, READBOOK_CHECK_ID, 0, temp);
		} else {
			String temp = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " "
			+ getResources().getString(R.string.menu_readbook_uncheck);
			menu.add(0, READBOOK_UNCHECK_ID, 0, temp);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case READBOOK_CHECK_ID:
			// The book's read rows are deleted and then created for every selected version. The
			// in-memory state is then set to READ_ALL directly, so no new read-state query is
			// needed before the list refreshes.
			mDbHelper.open();
			Util.showMessage(act,
					getResources().getString(R.string.text_notice),
					Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ getResources().getString(
									R.string.text_checked_as_read));
			mDbHelper.deleteReadCheckOfBookForManyVers(
					Util.gSelectedBookIndex, 1, selectedBibleVer);
			mDbHelper.createReadCheckOfBookForManyVers(
					Util.gSelectedBookIndex, 1, selectedBibleVer);
			mDbHelper.close();

			// Global book index to testament array: below 39 it indexes the Old Testament array,
			// otherwise index minus 39 the New.
			if (Util.gSelectedBookIndex < 39) {
				mIsBookReadCheckedForOld[Util.gSelectedBookIndex] = Util.READ_ALL;
			} else {
				mIsBookReadCheckedForNew[Util.gSelectedBookIndex
						- 39] = Util.READ_ALL;
			}

			refreshListView();
			handled = true;
			break;
		// Only deletes the book's rows for the selected versions and marks it READ_NOTHING in
		// memory.
		case READBOOK_UNCHECK_ID:
			mDbHelper.open();
			Util.showMessage(act, "알림", Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
					+ getResources().getString(R.string.text_release_as_unread));
			mDbHelper.deleteReadCheckOfBookForManyVers(
					Util.gSelectedBookIndex, 1, selectedBibleVer);
			mDbHelper.close();

			if (Util.gSelectedBookIndex < 39) {
				mIsBookReadCheckedForOld[Util.gSelectedBookIndex] = Util.READ_NOTHING;
			} else {
				mIsBookReadCheckedForNew[Util.gSelectedBookIndex
						- 39] = Util.READ_NOTHING;
			}

			refreshListView();
			handled = true;
			break;
		}
		// IDs this method does not handle fall through to the framework's default handling.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;

		// Each case either opens a dialog built by Util.getDialog through showDialog, starts
		// another activity, or sends an issue report; any other ID goes to the superclass below.
		switch (item.getItemId()) {
		case REPORTISSUE_ID:
			Util.sendIssueReport();
			handled = true;
			break;
		case SEL_ONE_VER_ID:
			// 1개 버전을 선택
			showDialog(Util.SEL_ONE_VER);
			handled = true;
			break;
		case SEL_VER_ID:
			// 버전 선택 누를시,
			showDialog(Util.SEL_VER);
			handled = true;
			break;

		case HELP_ID:
			// 도움말 표시
			showDialog(Util.HELP);
			handled = true;
			break;
		case BOOKMARK_ID:
			// 즐겨찾기 선택누를경우 즐겨찾기 창으로
			Intent bookmarkIntent = new Intent(this, HistoryList.class);
			bookmarkIntent.putExtra("selectedMenu", "bookmark");
			startActivity(bookmarkIntent);
			handled = true;
			break;
		case HISTORY_ID:
			// 히스토리 선택누를경우 히스토리 창으로
			Intent historyIntent = new Intent(this, HistoryList.class);
			historyIntent.putExtra("selectedMenu", "history");
			startActivity(historyIntent);
			handled = true;
			break;
		case DOWNLOAD_ID:
			startActivity(new Intent(this, AddBibleData.class));
			handled = true;
			break;
		case MY_UNDERLINE_LIST_ID:
			// 내 언더라인 목록
			startActivity(new Intent(this, UnderlineList.class));
			handled = true;
			break;
		case MY_MEMO_LIST_ID:
			// 내 메모 목록
			startActivity(new Intent(this, MemoList.class));
			handled = true;
			break;
		case MY_READ_CHECK_ID:
			// 내 읽은 목록
			startActivity(new Intent(this, ReadCheckTable.class));
			handled = true;
			break;
		case SEARCH_ID:
			startActivity(new Intent(this, SearchView.class));
			handled = true;
			break;
		case SETTINGS_ID:
			startActivity(new Intent(this, Settings.class));
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onMenuItemSelected(featureId, item);
		}

		return handled;
	}

	OnItemClickListener listener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			ListView temp;

			// Sends both the global book index and the row text; the index is found from the text,
			// so it matches the tapped row.
			Intent i =new Intent(act, ChapterTable.class);
			if(a.equals(mOldList)){
				temp = mOldList;
			} else {
				temp = mNewList;

			}

			i.putExtra("bookPosition", Util.getBookPositionByBookName(temp.getItemAtPosition(position).toString()));
			i.putExtra("bookName", temp.getItemAtPosition(position).toString());

			act.startActivity(i);
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog this screen shows is built by Util from its ID.
		return Util.getDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// version selection dialogs are rebuilt every time they are shown
		switch (id) {
		case Util.SEL_VER:
			// removeDialog drops the cached instance, so the next showDialog for these IDs calls
			// onCreateDialog again.
			removeDialog(id);
			break;
		case Util.SEL_ONE_VER:
			removeDialog(id);
			break;
		}
	}

	/**
	 * Only notifies the adapters; callers must update the read-state arrays, which the adapters
	 * were given in onResume, beforehand.
	 */
	void refreshListView() {

		mAdapterForOld.notifyDataSetChanged();
		mAdapterForNew.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {

		// Opens the app's own search screen with the last selected book index. It returns false,
		// so this call does not report starting the platform search UI.
		Intent i = new Intent(this, SearchView.class);
		i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
		startActivity(i);
		return false;

	}
}
