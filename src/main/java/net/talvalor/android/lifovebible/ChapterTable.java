/*
 * Shows the chapters of one book as a grid of cells, five per row, and colors each cell by whether
 * that chapter is marked read. A chapter only counts as read when every selected Bible version has
 * it checked. The book comes from the starting intent and is kept in the shared Util index.
 * onResume rebuilds the whole grid from the database on every return to the screen. Tapping a cell
 * opens that chapter for reading; long-pressing it opens a context menu that checks or unchecks
 * the chapter or the whole book and recolors the grid in place.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

// -----------------------------------------------------------------------------------------------------------------------
// chapter table
// -----------------------------------------------------------------------------------------------------------------------
public class ChapterTable extends Activity {
	/**
	 * Menu item ids for the options menu and the context menu; each value is distinct, so the
	 * switch statements dispatch on them without overlap.
	 */
	private static final int SETTINGS_ID = 14;
	private static final int SEARCH_ID = 7;
	private static final int SEL_VER_ID = 3;
	private static final int SEL_ONE_VER_ID = 4;
	private static final int HISTORY_ID = 2;
	private static final int BOOKMARK_ID = 1;
	private static final int REPORTISSUE_ID = 15;
	private static final int MY_MEMO_LIST_ID = 9;
	private static final int MY_UNDERLINE_LIST_ID = 8;
	private static final int MY_READ_CHECK_ID 	= 16;
	private static final int READ_CHECK_ID  	= 10;
	private static final int READ_UNCHECK_ID 	= 11;
	private static final int BOOKREAD_CHECK_ID 	= 12;
	private static final int BOOKREAD_UNCHECK_ID 	= 13;
	
	/**
	 * Cells per row; the row count and each cell's chapter number are both derived from it.
	 */
	final int MAX_NUM_ROW_ITEM = 5;
	/**
	 * Pool of notices; one is picked at random when a filler heart cell is tapped.
	 */
	String[] message;
	TableLayout mTableLayout;
	Button mOverflowBtn, mOverflowLBtn;
	Activity act;
	Button tvBookName;
	int bookPosition;
	String bookName;
	ArrayList<String> selectedBibleVer;
	/**
	 * The cell that was long-pressed; onContextItemSelected recolors it after a chapter check or
	 * uncheck.
	 */
	TextView textViewForCheck;
	private BibleDbAdapter mDbHelper;
	/**
	 * Scratch list of chapter numbers checked in a single version; it is refilled for each
	 * version.
	 */
	ArrayList<Integer> mReadChapterList;
	/**
	 * Every grid cell in row-major order, so index i holds chapter i+1 for real chapters, followed
	 * by filler cells; the book-level recolor loops depend on this order.
	 */
	ArrayList<TextView> mTextViewList; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chaptertable);
		tvBookName = (Button) findViewById(R.id.book_name);
		tvBookName.setOnClickListener(getOnBookNameClickListener());
		mOverflowBtn = (Button)findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		mOverflowLBtn = (Button)findViewById(R.id.overflowL);
		mOverflowLBtn.setOnClickListener(overflowButtonClickListener);
		
		mTableLayout = (TableLayout) findViewById(R.id.table);
		// The index goes into the shared Util field because the context menu, the read-check
		// queries and the search intent all read it from there.
		Util.gSelectedBookIndex = getIntent().getExtras().getInt("bookPosition");
		act = this;
		bookPosition = Util.gSelectedBookIndex;
		
		mTextViewList = new ArrayList<TextView>();
		mDbHelper = new BibleDbAdapter(this);
		mReadChapterList = new ArrayList<Integer>();
		
		// Nine notice strings, one per text_holy_fruit resource.
		String[] init_message = {getResources().getString(R.string.text_holy_fruit_1), 
				getResources().getString(R.string.text_holy_fruit_2),
				getResources().getString(R.string.text_holy_fruit_3),
				getResources().getString(R.string.text_holy_fruit_4),
				getResources().getString(R.string.text_holy_fruit_5),
				getResources().getString(R.string.text_holy_fruit_6),
				getResources().getString(R.string.text_holy_fruit_7),
				getResources().getString(R.string.text_holy_fruit_8),
				getResources().getString(R.string.text_holy_fruit_9)};	
		
		message = init_message;
	}

	/**
	 * Tapping the book name closes this activity.
	 */
	View.OnClickListener getOnBookNameClickListener() {
		return new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		};
	}
	
	/**
	 * Rebuilds everything on each resume, so changes to versions, name options or read checks made
	 * on other screens show here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Util.setTitle(this);
		Util.readStylePreferences(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Util.setMenuButtonPreference(settings, mOverflowLBtn, mOverflowBtn);
		// The stored option strings choose which name arrays are used; the resource defaults apply
		// when nothing is stored.
		String bookNameOption1 = settings.getString("booknameoption1_preference", getResources().getString(R.string.default_book_name_option_1));	
		Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(bookNameOption1);
		String bookNameOption2 = settings.getString("booknameoption2_preference", getResources().getString(R.string.default_book_name_option_2));	
		Util.gArrayForBookNameOption2 = Util.getArrayForBookNameOption2(bookNameOption2);
		bookName = Util.gArrayForBookNameOption1[bookPosition];		
		
		selectedBibleVer = Util.getSelectedBibleVerions();
		
		// bookPosition is refreshed from the shared index before it is used for the title and the
		// grid.
		bookPosition = Util.gSelectedBookIndex;
		bookName = Util.gArrayForBookNameOption1[bookPosition];
		// The second name is appended in parentheses only when its array is non-null, giving text
		// such as "Name(Other)".
		tvBookName.setText(bookName + (Util.gArrayForBookNameOption2 == null  ? "" : "(" + Util.gArrayForBookNameOption2[bookPosition] + ")"));
		
		int numOfChapter = Util.numOfChapters[bookPosition];
		// Rows needed for five cells each: 23 chapters give (23-1)/5 = 4, so rows 0 to 4 hold 25
		// cells.
		int indexOfLastRow = (numOfChapter - 1)/MAX_NUM_ROW_ITEM;

		mReadChapterList.clear();
		mDbHelper.open();
		
		// existCh[j] stands for chapter j+1. Each entry starts true and is cleared by any version
		// lacking that chapter. With versions A and B, a chapter checked only in A ends up false.
		ArrayList<Boolean> existCh = new ArrayList<Boolean>();
		Cursor readCheckCursor = null;

		// a chapter counts as read only if it is checked in every selected version
		for(int i=0; i<Util.numOfChapters[Util.gSelectedBookIndex]; i++){
			existCh.add(true);
		}
		
		for(String biblever : selectedBibleVer){
			readCheckCursor = mDbHelper.fetchAllReadCheckOfChapter(biblever, Util.gSelectedBookIndex);
			// Cleared per version so contains() only sees the current version's chapters.
			mReadChapterList.clear();
			while (readCheckCursor.moveToNext()) {
				mReadChapterList.add(readCheckCursor.getInt(readCheckCursor.getColumnIndex("chapter_no")));
			}
			readCheckCursor.close();

 			for(int j=0; j<Util.numOfChapters[Util.gSelectedBookIndex]; j++){
				if(!mReadChapterList.contains(j+1)){
					existCh.set(j, false);
				}
			}
		}
 		
 		// With no selected versions the cursor stays null and every chapter counts as read.
 		if(readCheckCursor != null && !readCheckCursor.isClosed()){
			readCheckCursor.close();
		}
 		mDbHelper.close();
 		mTextViewList.clear();
 		// The grid and mTextViewList are emptied together, so list indices keep matching the new
 		// cells.
 		mTableLayout.removeAllViews();
 		
		// add table row
		for(int row = 0; row <= indexOfLastRow; row++){
			
			TableRow newTableRow = new TableRow(this);
			newTableRow.setBackgroundColor(Color.DKGRAY);
			
			// add table column
			for(int col=0; col<MAX_NUM_ROW_ITEM; col++){
				TextView newTextView = new TextView(this);
				// The cell number is n = col+1+row*5. Past the last chapter the cell becomes a
				// black heart filler with no long-click or context menu. Example: with 23
				// chapters, row 4 col 3 gives n = 24 > 23, so it is a heart.
				if(numOfChapter < (col+1) + (row * MAX_NUM_ROW_ITEM)){
					newTextView.setText("♥");
					newTextView.setBackgroundColor(Color.BLACK);
				}else{
					newTextView.setText((col+1) + (row * MAX_NUM_ROW_ITEM)+"");
					// existCh is zero-based, so chapter n is read from index n-1.
					if(existCh.get((col+1) + (row * MAX_NUM_ROW_ITEM) -1)){
						newTextView.setBackgroundColor(Util.gColorForChecked);
					}else{
						newTextView.setBackgroundColor(Color.BLACK);
					}
					newTextView.setOnLongClickListener(getOnLongClickListener());
					registerForContextMenu(newTextView);
				}
				
				newTextView.setTextSize(22.9f);
				newTextView.setGravity(Gravity.CENTER);
				newTextView.setPadding(3, 6, 3, 6);
				TableRow.LayoutParams params =  new TableRow.LayoutParams();
				params.topMargin = 1;
				params.bottomMargin = 1;
				params.leftMargin = 1;
				params.rightMargin = 1;
				newTextView.setLayoutParams(params);
				// Filler cells also get this listener; it tells them apart by their heart text.
				newTextView.setOnClickListener(getOnClickListener());
				
				mTextViewList.add(newTextView);
				newTableRow.addView(newTextView);
			}
			
			 //Add the TableRow to the TableLayout
			mTableLayout.addView(newTableRow);	
		}
		
		mTableLayout.setStretchAllColumns(true);
	}
	
	/**
	 * A heart cell shows a random notice. A numbered cell stores the reading position (1-based
	 * book, the chapter, verse 1) before starting the verse screen. The one-column preference
	 * picks which verse activity opens.
	 */
	View.OnClickListener getOnClickListener(){
		return  new View.OnClickListener(){
			public void onClick(View v) {
				String chapter = ((TextView)v).getText().toString();
				if(chapter.equals("♥")){
					Util.showMessage(act, getResources().getString(R.string.text_notice) ,
							message[new Random().nextInt(message.length)]);
				}else{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChapterTable.this);
					Class targetClass = VerseList.class;
					if(settings.getBoolean("one_column_preference", false)){
						targetClass = VerseListOneColumn.class;
					}
 					Intent i = new Intent(act, targetClass);
 					
 					Util.saveCurentReadingPosition(ChapterTable.this, bookPosition + 1, Integer.parseInt(chapter), 1);
 					act.startActivity(i);
				}
			}
		};
	}	
	
	/**
	 * Returning true consumes the long press, so no click fires after the menu opens.
	 */
	View.OnLongClickListener getOnLongClickListener(){
		return  new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				openContextMenu(v);
				return true;
			}
		};
	}	
	
	
	  /**
	   * Only numbered cells are registered for the context menu, so the cell text always parses as
	   * a chapter number.
	   */
	  public void onCreateContextMenu(ContextMenu menu, View v,
              ContextMenu.ContextMenuInfo menuInfo) {
		    super.onCreateContextMenu(menu, v, menuInfo);
		    textViewForCheck = (TextView)v;
		    mDbHelper.open();
			Util.gSelectedChapter = Integer.parseInt(((TextView)v).getText().toString());	
			
			boolean Allchecked = true;
			
			for(String biblever : selectedBibleVer){
				// The chapter counts as checked in a version when the query returns any row. One
				// version with no rows makes Allchecked false.
				Cursor dbCursor = mDbHelper.fetchReadCheck(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, biblever);
				if(dbCursor.getCount() <= 0){
					Allchecked = false;
				}
				dbCursor.close();
			}
			
			boolean AllcheckedOfBook = true;
			
			for(String biblever : selectedBibleVer){
				Cursor dbCursor = mDbHelper.fetchAllReadCheckOfChapter(biblever, Util.gSelectedBookIndex);
				
				// Per version, the book is fully read only if there are at least as many rows as
				// chapters and the rows run 1, 2, 3 in order. Example: a 3-chapter book with rows
				// 1, 2, 4 fails at i=3 on seeing 4. The inner break leaves only the while loop,
				// but the flag stays false.
				if(dbCursor.getCount() < Util.numOfChapters[Util.gSelectedBookIndex]){
					AllcheckedOfBook = false;
					dbCursor.close();
					break;
				}else{
					int i = 1;
					while(dbCursor.moveToNext()){
						if(i != dbCursor.getInt(dbCursor.getColumnIndex("chapter_no"))){
							AllcheckedOfBook = false;
							break;
						}
						i++;
					}
				}
				dbCursor.close();
			}
			
			String temp;
			// Each menu offers the opposite of the current state: check if not all checked,
			// uncheck otherwise.
			if(!Allchecked){
				temp = Util.gSelectedChapter + " " + getResources().getString(R.string.menu_read_check);
			    menu.add(0, READ_CHECK_ID, 0, temp);
			}else{
				temp = Util.gSelectedChapter + " " + getResources().getString(R.string.menu_read_uncheck);
			    menu.add(0, READ_UNCHECK_ID, 0, temp);
			}			
			
			if(!AllcheckedOfBook){
				temp = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + getResources().getString(R.string.menu_readbook_check);
			    menu.add(0, BOOKREAD_CHECK_ID, 0, temp);
			}else{
				temp = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + getResources().getString(R.string.menu_readbook_uncheck);
			    menu.add(0, BOOKREAD_UNCHECK_ID, 0, temp);
			}
			mDbHelper.close();
	  }
	
	  public boolean onContextItemSelected(MenuItem item) {
		    // For a chapter check, existing checks in the selected versions are removed before new
		    // ones are created.
		    switch (item.getItemId()) {
		    case READ_CHECK_ID:
		    	mDbHelper.open();
		    	Util.showMessage(act, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_checked_as_read_in_chapter_list));
		    	mDbHelper.deleteReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
		    	mDbHelper.createReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
		    	mDbHelper.close();
		    	// Only the pressed cell is recolored, so the grid is not rebuilt.
		    	textViewForCheck.setBackgroundColor(Util.gColorForChecked);
		    	return true;
		    case READ_UNCHECK_ID:
		    	mDbHelper.open();
		    	Util.showMessage(act, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_release_as_unread_in_chapter_list));
		    	mDbHelper.deleteReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
		    	mDbHelper.close();
		    	textViewForCheck.setBackgroundColor(Color.BLACK);
		    	return true;
		    case BOOKREAD_CHECK_ID:
		    	mDbHelper.open();
		    	
		    	Util.showMessage(act, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_checked_as_read_whole_book_in_chapter_list));
		    	
		    	mDbHelper.deleteReadCheckOfBookForManyVers(Util.gSelectedBookIndex, 1, selectedBibleVer);
		    	mDbHelper.createReadCheckOfBookForManyVers(Util.gSelectedBookIndex, 1, selectedBibleVer);
		    	mDbHelper.close();
		    	
		    	// The first numOfChapters entries of mTextViewList are exactly the chapter cells,
		    	// so filler cells keep their color.
		    	for(int i=0; i<Util.numOfChapters[Util.gSelectedBookIndex]; i++){
		    		mTextViewList.get(i).setBackgroundColor(Util.gColorForChecked);
				}
		    	return true;
		    case BOOKREAD_UNCHECK_ID:
		    	mDbHelper.open();
		    	Util.showMessage(act, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_release_as_unread_whole_book_in_chapter_list));
		    	mDbHelper.deleteReadCheckOfBookForManyVers(Util.gSelectedBookIndex, 1, selectedBibleVer);
		    	mDbHelper.close();
		    	
		    	for(int i=0; i<Util.numOfChapters[Util.gSelectedBookIndex]; i++){
		    			mTextViewList.get(i).setBackgroundColor(Color.BLACK);
		    	}
		    	return true;
		    }
		    return super.onContextItemSelected(item);
	  }	  
	  
	/**
	 * Shared by both overflow buttons; each one opens the options menu.
	 */
	View.OnClickListener overflowButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openOptionsMenu();
		}
	};
	
    /**
     * Items are added in display order, and their ids are handled in onMenuItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, BOOKMARK_ID, 0, R.string.menu_bookmark).setIcon(android.R.drawable.ic_input_get);
        menu.add(0, HISTORY_ID, 0, R.string.menu_history).setIcon(android.R.drawable.ic_menu_recent_history);
        menu.add(0, SEARCH_ID, 0, R.string.label_search).setIcon(android.R.drawable.ic_search_category_default);
        
        menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, REPORTISSUE_ID, 0, R.string.menu_report_issue).setIcon(android.R.drawable.ic_dialog_alert);        
        menu.add(0, MY_UNDERLINE_LIST_ID, 0, R.string.menu_underline_list).setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, MY_MEMO_LIST_ID, 0, R.string.menu_memo_list).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MY_READ_CHECK_ID, 0, R.string.menu_read_check_table).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // The HistoryList intent serves history and bookmarks, told apart by the "selectedMenu"
	    // extra; the other cases replace it.
	    Intent i = new Intent(this, HistoryList.class);
		switch (item.getItemId()) {
			case HISTORY_ID:
				i.putExtra("selectedMenu", "history");
				startActivity(i);
				break;
			case BOOKMARK_ID:
				i.putExtra("selectedMenu", "bookmark");
				startActivity(i);
				break;
		    case SETTINGS_ID:
                i = new Intent(this, Settings.class);
                startActivity(i);
                break;
			case SEARCH_ID:
				i = new Intent(this, SearchView.class);
				i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);  
				startActivity(i);
				break;
			case SEL_ONE_VER_ID:
				// one-version selection dialog
				this.showDialog(Util.SEL_ONE_VER);	
				break;
			case REPORTISSUE_ID:
		    	Util.sendIssueReport();
				break;
			case SEL_VER_ID:
				// multi-version selection dialog
				this.showDialog(Util.SEL_VER);	
				break;	
			case MY_MEMO_LIST_ID:
				i = new Intent(this, MemoList.class);
				startActivity(i);
				break;	
			case MY_UNDERLINE_LIST_ID:
				i = new Intent(this, UnderlineList.class);
				startActivity(i);
				break;	
			case MY_READ_CHECK_ID:
				i = new Intent(this, ReadCheckTable.class);
				startActivity(i);
				break;				
			default:
				// Unknown ids go to the superclass, and the method returns its result.
				return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog construction by id is delegated to Util.
		return Util.getDialog(this, id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
		// version selection dialogs are rebuilt each time they are shown
		if(Util.SEL_VER == id || Util.SEL_ONE_VER == id){
			removeDialog(id);
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{
	    // The search key opens the same book-scoped search screen as the menu item, then returns
	    // false.
	    Intent i = new Intent(this, SearchView.class);
	    i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);  
	    startActivity(i);

	    return false;
	}	
	
}
