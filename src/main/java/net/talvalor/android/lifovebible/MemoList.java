/*
 * Shows the user's verse memos from BibleDbAdapter as a list, with a header row naming book,
 * chapter and verse above each memo's text. fillList rebuilds three parallel lists from the
 * database on every resume, order change or delete: memoCoordinate, memoContent and memoBibVer. A
 * row's position indexes all three. Tapping a row makes that memo's Bible version current and
 * opens a verse list at its location. The options menu switches sort order, shares every memo as
 * plain text and deletes all memos; the last two run on a worker thread behind a progress dialog.
 */
package net.talvalor.android.lifovebible;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class MemoList extends ListActivity {
	/**
	 * Menu options
	 */
	private static final int DELETE_ID = Menu.FIRST;
	/**
	 * Menu.FIRST is 1, so DELETE_ID is 1 and these ids run from 2 to 5.
	 */
	private static final int TIMELY_ORDER_ID = Menu.FIRST + 1;
	private static final int BOOK_ORDER_ID = Menu.FIRST + 2;
	private static final int MEMO_BACKUP_ID = Menu.FIRST + 3;
	private static final int MEMO_DELETE_ALL_ID = Menu.FIRST + 4;
	
    /**
     * Passed straight to fetchAllMemos. onMenuItemSelected toggles it between TIMELY_ORDER_ID (2)
     * and the literal 1, and onPrepareOptionsMenu offers the item for whichever value is set.
     */
    int mOrderOption = TIMELY_ORDER_ID;
    /**
     * Process bar to show progress
     */
	ProgressDialog mPDialog;
	
	ListActivity activity;
	LinearLayout mLinearLayout;
	ArrayAdapter<String> adapter;
	TextView tvTitle;
	Button mOverflowBtn;
	
	View.OnClickListener overflowButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openOptionsMenu();			
		}
	};
	
	/**
	 * Each entry is {book id, chapter, verse, memo _id}. The context-menu delete reads index 3 to
	 * remove the row.
	 */
	ArrayList<Integer[]> memoCoordinate;
	/**
	 * Backs the MemoAdapter directly, so clearing and refilling it in fillList changes what the
	 * list shows once notifyDataSetChanged runs.
	 */
	ArrayList<String> memoContent;
	/**
	 * The version code stored with each memo, at the same position as its row. A tap makes it the
	 * current Bible version.
	 */
	ArrayList<String> memoBibVer;
	ArrayList<String> histories = new ArrayList<String>();
	ArrayList<String[]> historyIndex = new ArrayList<String[]>();

    private BibleDbAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.underlinelist);

		activity = this;
		
        mDbHelper = new BibleDbAdapter(this);
		
		mLinearLayout = (LinearLayout)findViewById(R.id.body_layout);
		tvTitle = (TextView)findViewById(R.id.history);
		mOverflowBtn = (Button)findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		
		memoCoordinate = new ArrayList<Integer[]>();
		memoContent = new ArrayList<String>();
		memoBibVer = new ArrayList<String>();
		
		adapter = new MemoAdapter(this, R.layout.search_verse_list_item, memoContent);
		setListAdapter(adapter);  
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// fillList also sets the title, whose text depends on whether memoBibVer is empty.
		mLinearLayout.setBackgroundColor(Util.gBackgroundColor);
		Util.setTitle(this);
		fillList();
		tvTitle.setBackgroundColor(Util.gBackgroundColor);
		tvTitle.setTextColor(Util.gTextColor);
	}
	
	/**
	 * Reloads every memo from the database in the current order, then refreshes the adapter that
	 * wraps memoContent, and the title.
	 */
	void fillList(){
        mDbHelper.open();
        memoCoordinate.clear();
    	memoContent.clear();
    	memoBibVer.clear();
        // The cursor is read to the end before the helper is closed, so no rows are read from a
        // closed database.
        Cursor memoCursor = mDbHelper.fetchAllMemos(mOrderOption);
        while(memoCursor.moveToNext()){
        	// Holds book id, chapter, verse and the memo's _id, in that order.
        	Integer[] coordinate = {0,0,0,0};
        	coordinate[0] = memoCursor.getInt(memoCursor.getColumnIndex("book_id"));
        	coordinate[1] = memoCursor.getInt(memoCursor.getColumnIndex("chapter_no"));
        	coordinate[2] = memoCursor.getInt(memoCursor.getColumnIndex("verse_no"));
        	coordinate[3] = memoCursor.getInt(memoCursor.getColumnIndex("_id"));
        	
        	String bibVer = memoCursor.getString(memoCursor.getColumnIndex("ver"));
        	
			// Loaded lazily from the "booknameoption1_preference" setting, falling back to the
			// default string resource. It is then shared through Util, so later passes and other
			// screens reuse it.
			if (Util.gArrayForBookNameOption1 == null) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				String bookNameOption1Preference = settings.getString(
						"booknameoption1_preference",
						getResources().getString(
								R.string.default_book_name_option_1));
				Util.gArrayForBookNameOption1 = Util
						.getArrayForBookNameOption1(bookNameOption1Preference);
			}
			
        	// book_id indexes the name array directly, so it is 0-based. For book_id 0, chapter 3,
        	// verse 16 the header reads "<first book name> 3:16", followed by a newline and the
        	// memo text.
        	String content = Util.gArrayForBookNameOption1[coordinate[0]] + " " + coordinate[1] + ":" + coordinate[2] + "\n"
        				+ memoCursor.getString(memoCursor.getColumnIndex("memo"));
        	
        	memoCoordinate.add(coordinate);
        	memoContent.add(content);
        	memoBibVer.add(bibVer);
        }
        memoCursor.close();
        mDbHelper.close();
        
        adapter.notifyDataSetChanged();
		// The title depends only on the list being empty, and is set after the lists are refilled.
		if(memoBibVer.size() == 0)
			tvTitle.setText(getResources().getString(R.string.text_my_memo_list_none));
		else
			tvTitle.setText(getResources().getString(R.string.text_my_memo_list));
	}

    @Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Class targetClass =VerseList.class;
		if(settings.getBoolean("one_column_preference", false))
			targetClass =VerseListOneColumn.class;
			
		Intent i = new Intent(this, targetClass);
		
		// Stored book ids are 0-based, and the saved reading position gets bookPosition + 1. A
		// memo on book_id 0 is therefore saved as book 1.
		int bookPosition = memoCoordinate.get(position)[0];
		i.putExtra("type", "search");
		Util.saveCurentReadingPositionInSpecialCase(this, 
		bookPosition + 1, memoCoordinate.get(position)[1], memoCoordinate.get(position)[2]);
		// The memo's version becomes the global current version and is persisted under "BibleVer".
		// It is also marked as a selected Bible before the verse list starts.
		Util.BibleVer = memoBibVer.get(position);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BibleVer", Util.BibleVer);
		editor.commit();

		Util.initIsSelectedBibles(getResources());
		Util.isSelectedBibles.put(Util.BibleVer, true);
		Util.savePreferenceOfSelectedBibleVers(this);

		startActivity(i);
	}

	/**
	 * Remove deleted history.
	 * @param index indicate the history to be removed.
	 */
	void deleteHistory(int index){
		String oldLines = "";
		File dir = this.getCacheDir();
		File toBeDeleted = new File(dir, selectedMenu + ".txt");

		try {
			Scanner in = new Scanner(toBeDeleted);
			int count = 0;
			while (in.hasNextLine()) {
				String line = in.nextLine();
				if (count != index)
					oldLines += line+"\n";
				count++;
			}
			in.close();
		} catch (FileNotFoundException e) {
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(toBeDeleted);
			fos.write(oldLines.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {}
		catch (IOException e) {}
	}
	String selectedMenu = "";
	String backUpContent = "";
	/**
	 * Holds the most recently started backup or delete-all thread.
	 */
	Thread worker;	
	
	/**
	 * Backup memos
	 */
	void backUpMemos(){
		for(String memo : memoContent){
			backUpContent = backUpContent + memo + "\n";
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				mPDialog.dismiss();
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_TEXT, backUpContent);
				it.setType("text/plain");
				
				startActivity(Intent.createChooser(it, 
						getResources().getString(R.string.menu_verse_send)));
				// Reset after sending, because the next backup appends onto this field.
				backUpContent = "";
			}
		});
	}
	
	/**
	 * Delete all memos
	 */
	void deleteAllMemos(){
    	mDbHelper.open();
    	mDbHelper.deleteAllMemo();
    	mDbHelper.close();
		runOnUiThread(new Runnable() {
			public void run() {
				mPDialog.dismiss();				
				fillList();
				Util.showMessage(
						MemoList.this,
						getResources().getString(R.string.text_notice),
						getResources().getString(R.string.text_deleted_all_my_memo));
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it opens, so items follow the current order option and
		// memo count.
		menu.clear();
    	if(mOrderOption == TIMELY_ORDER_ID)
			menu.add(0, TIMELY_ORDER_ID, 0, R.string.menu_timely_order).setIcon(
					android.R.drawable.ic_menu_sort_alphabetically);
		if(mOrderOption == 1)
			menu.add(0, BOOK_ORDER_ID, 0, R.string.menu_book_order).setIcon(
					android.R.drawable.ic_menu_sort_alphabetically);

        // Backup is offered only when there is at least one memo; delete-all is always shown.
        if(memoContent.size()>0)
			menu.add(0, MEMO_BACKUP_ID, 0, R.string.menu_memo_backup).setIcon(
					android.R.drawable.ic_menu_upload);
        menu.add(0, MEMO_DELETE_ALL_ID, 0, R.string.menu_delete_all).setIcon(
        		android.R.drawable.ic_delete);
        return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case TIMELY_ORDER_ID:
			// Switches to the other order and reloads. The next menu then offers BOOK_ORDER_ID,
			// which switches back to TIMELY_ORDER_ID.
			mOrderOption = 1;
			fillList();
			return true;
		case BOOK_ORDER_ID:
			mOrderOption = TIMELY_ORDER_ID;
			fillList();
			return true;
		case MEMO_BACKUP_ID:
			mPDialog = new ProgressDialog(activity);
			mPDialog.setIndeterminate(true);
			mPDialog.setCancelable(true);
			mPDialog.setMessage(getResources().getString(R.string.txt_generate_data));
			mPDialog.show();
			worker = new Thread(new Runnable() {
				public void run() {	            	
					backUpMemos();
				}
			});
			worker.start();
			return true;
        case MEMO_DELETE_ALL_ID:
        	// The progress dialog appears before the confirmation. Cancel dismisses it, and
        	// confirm leaves it up until deleteAllMemos dismisses it on the UI thread.
        	mPDialog = new ProgressDialog(activity);
			mPDialog.setIndeterminate(true);
			mPDialog.setCancelable(true);
			mPDialog.setMessage(getResources().getString(R.string.txt_delete_all_data));
			mPDialog.show();        	
        	new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getResources().getString(R.string.text_delete_all_memos))
            .setMessage(getResources().getString(R.string.text_ask_to_delete_all_my_memos))
            .setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	worker = new Thread(new Runnable() {
    					public void run() {	            	
    						deleteAllMemos();
    					}
    				});
    				worker.start();
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mPDialog.dismiss();
                }
            })
            .create().show();    
        	return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID:
			 AdapterView.AdapterContextMenuInfo info =
	                 (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	             mDbHelper.open();
	             // info.position is the row's index in memoContent, which matches memoCoordinate,
	             // so [3] is that memo's database _id.
	             mDbHelper.deleteMemo(memoCoordinate.get(info.position)[3]);
	             mDbHelper.close();
			fillList();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
