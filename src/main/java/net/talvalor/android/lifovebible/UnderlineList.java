/*
 * Shows the user's underlined verses, read from the database through BibleDbAdapter, and lets the
 * user sort them, open one for reading, or delete one or all of them. fillList rebuilds three
 * parallel lists (coordinates, display text, Bible version) in which index i always describes the
 * same row. The adapter shows the text list, so click and context-menu handlers turn a list
 * position back into coordinates and version through the other two lists. fillList runs again on
 * every resume, sort change and delete. Delete-all runs on a worker thread and returns to the UI
 * thread to dismiss the progress dialog and reload.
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

public class UnderlineList extends ListActivity {

	/**
	 * Opened just before and closed just after each database use in this class, never held open
	 * between calls.
	 */
	private BibleDbAdapter mDbHelper;

	LinearLayout mLinearLayout;
	TextView tvTitle;
	Button mOverflowBtn;
	Button mOverflowLBtn;

	/**
	 * Each entry is {book id, chapter, verse} and lines up by index with underlineContent and
	 * underlineBibVer.
	 */
	ArrayList<Integer[]> underlineCoordinate;
	ArrayList<String> underlineContent;
	ArrayList<String> underlineBibVer;

	/**
	 * Backed by the underlineContent instance itself, so clearing and refilling that list and then
	 * calling notifyDataSetChanged redraws the rows.
	 */
	ArrayAdapter<String> adapter;

	/**
	 * Passed to fetchAllUnderlines; the options menu offers only the order that is not currently
	 * active.
	 */
	int mOrderOption = 1;// 1:timely order, 2:book order

	private static final int DELETE_ID = Menu.FIRST;
	private static final int TIMELY_ORDER_ID = DELETE_ID + 1;
	private static final int BOOK_ORDER_ID = DELETE_ID + 2;
	private static final int DELETE_ALL_ID = DELETE_ID + 3;

	/**
	 * Both overflow buttons share this listener and open the same options menu.
	 */
	View.OnClickListener overflowButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.underlinelist);

		mDbHelper = new BibleDbAdapter(this);

		mLinearLayout = (LinearLayout) findViewById(R.id.body_layout);
		tvTitle = (TextView) findViewById(R.id.history);

		mOverflowBtn = (Button) findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		mOverflowLBtn = (Button) findViewById(R.id.overflowL);
		mOverflowLBtn.setOnClickListener(overflowButtonClickListener);

		underlineCoordinate = new ArrayList<Integer[]>();
		underlineContent = new ArrayList<String>();
		underlineBibVer = new ArrayList<String>();

		adapter = new UnderlineAdapter(this, R.layout.search_verse_list_item, underlineContent);
		this.setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();

		Util.setTitle(this);
		// Reloading here makes the list match the database each time the activity returns to the
		// front.
		fillList();

		// background color and text change
		mLinearLayout.setBackgroundColor(Util.gBackgroundColor);
		tvTitle.setBackgroundColor(Util.gBackgroundColor);
		tvTitle.setTextColor(Util.gTextColor);
		adapter.notifyDataSetChanged();

		Util.setMenuButtonPreference(UnderlineList.this, mOverflowLBtn, mOverflowBtn);

	}

	/**
	 * Clears all three lists before reading, so a reload never duplicates rows. An empty cursor
	 * leaves them empty and switches the title to the "none" text. A row whose first column is 0,
	 * chapter 3, becomes book name, " 3:", the verse text, then the version name in parentheses.
	 */
	void fillList() {
		mDbHelper.open();
		underlineCoordinate.clear();
		underlineContent.clear();
		underlineBibVer.clear();
		Cursor underlineCursor = mDbHelper.fetchAllUnderlines(mOrderOption);
		// The cursor starts before the first row, so moveToNext visits each row exactly once and
		// stops after the last.
		while (underlineCursor.moveToNext()) {
			Integer[] coordinate = { 0, 0, 0 };
			coordinate[0] = underlineCursor.getInt(underlineCursor.getColumnIndex("book_id"));
			coordinate[1] = underlineCursor.getInt(underlineCursor.getColumnIndex("chapter_no"));
			coordinate[2] = underlineCursor.getInt(underlineCursor.getColumnIndex("verse_no"));
			String bibVer = underlineCursor.getString(underlineCursor.getColumnIndex("ver"));
			// coordinate[0] indexes the book-name array as is, while onListItemClick passes it plus one
			// as the reading position.
			String content = Util.gArrayForBookNameOption1[coordinate[0]] + " " + coordinate[1] + ":"
					+ underlineCursor.getString(underlineCursor.getColumnIndex("verse_content")) + "("
					+ Util.getBibleVerName(getResources(), bibVer) + ")";

			underlineCoordinate.add(coordinate);
			underlineContent.add(content);
			underlineBibVer.add(bibVer);
		}
		// The cursor is closed before the database it reads from.
		underlineCursor.close();
		mDbHelper.close();

		adapter.notifyDataSetChanged();

		// Set on every reload, so the title reflects the freshly loaded count after a delete too.
		if (underlineBibVer.size() == 0)
			tvTitle.setText(getResources().getString(R.string.text_my_underline_list_none));
		else
			tvTitle.setText(getResources().getString(R.string.text_my_underline_list));
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);

		// read preference for layout
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Opens VerseList unless the one_column_preference setting is true.
		Class targetClass = VerseList.class;

		if (settings.getBoolean("one_column_preference", false))
			targetClass = VerseListOneColumn.class;

		Intent i = new Intent(this, targetClass);
		int bookPosition = underlineCoordinate.get(position)[0];
		// Marks the opening as a search-style jump to the saved position.
		i.putExtra("type", "search");
		Util.saveCurentReadingPositionInSpecialCase(this, bookPosition + 1, underlineCoordinate.get(position)[1],
				underlineCoordinate.get(position)[2]);
		// The global version is switched to the underline's own version and committed to
		// preferences, so the verse opens in the translation it was underlined in.
		Util.BibleVer = underlineBibVer.get(position);

		// to save preference
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BibleVer", Util.BibleVer);
		editor.commit();

		// mark the underline's bible version as the selected one
		Util.initIsSelectedBibles(getResources());
		Util.isSelectedBibles.put(Util.BibleVer, true);
		Util.savePreferenceOfSelectedBibleVers(this);

		startActivity(i);
	}

	ArrayList<String> histories = new ArrayList<String>();
	ArrayList<String[]> historyIndex = new ArrayList<String[]>();
	String selectedMenu = "";

	/**
	 * Rewrites the cache file named by selectedMenu without its line number id, counted from 0.
	 * With three lines and id 1, the first and third lines remain. If the file cannot be opened,
	 * oldLines stays empty and an empty file is written.
	 */
	void deleteHistory(int id) {
		String oldLines = "";

		// open the history file in the cache directory
		File historyFile;
		File cacheDir = getCacheDir();
		historyFile = new File(cacheDir, selectedMenu + ".txt");

		// reading existing histories, skipping the line to delete
		Scanner scanner;
		try {
			scanner = new Scanner(historyFile);
			int i = 0;
			while (scanner.hasNextLine()) {
				String currentLine = scanner.nextLine();
				if (i != id) {
					// Each kept line gets "\n" again, so the rewritten file always ends with a
					// newline.
					oldLines += currentLine + "\n";
				}
				i++;
			}
			scanner.close();
		} catch (FileNotFoundException e) {
		}

		try {
			FileOutputStream fos = new FileOutputStream(historyFile);
			fos.write(oldLines.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	ProgressDialog mPDialog;
	Thread worker;

	/**
	 * Called from the worker thread. The database work runs there, and the dialog and list updates
	 * are posted to the UI thread.
	 */
	void deleteAllUnderline() {
		mDbHelper.open();
		mDbHelper.deleteAllUnderline();
		mDbHelper.close();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mPDialog was assigned before the worker started, so it refers to the dialog
				// shown for this deletion.
				mPDialog.dismiss();
				Util.showMessage(UnderlineList.this, getResources().getString(R.string.text_notice),
						getResources().getString(R.string.text_deleted_all_my_underline));
				fillList();
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared before each display; without clearing, items would pile up on every
		// opening.
		menu.clear();// rebuild the menu on every call

		// The two conditions exclude each other, so exactly one sort item appears, the one that
		// switches away from the current order.
		if (mOrderOption == 2)
			menu.add(0, TIMELY_ORDER_ID, 0, R.string.menu_timely_order).setIcon(
					android.R.drawable.ic_menu_sort_alphabetically);
		if (mOrderOption == 1)
			menu.add(0, BOOK_ORDER_ID, 0, R.string.menu_book_order).setIcon(
					android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0, DELETE_ALL_ID, 0, R.string.menu_delete_all).setIcon(android.R.drawable.ic_delete);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case TIMELY_ORDER_ID:
			// Changing the order only affects the next query, so the list is reloaded right away.
			mOrderOption = 1;
			fillList();
			break;
		case BOOK_ORDER_ID:
			mOrderOption = 2;
			fillList();
			break;
		case DELETE_ALL_ID:

			// Re-confirm
			mPDialog = new ProgressDialog(UnderlineList.this);
			mPDialog.setIndeterminate(true);
			mPDialog.setCancelable(true);
			mPDialog.setMessage(getResources().getString(R.string.txt_delete_all_data));
			mPDialog.show();
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(getResources().getString(R.string.text_delete_all_underlines))
					.setMessage(getResources().getString(R.string.text_ask_to_delete_all_my_underlines))
					.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The deletion runs off the UI thread so the progress dialog can stay
							// on screen while it works.
							worker = new Thread(new Runnable() {
								public void run() {
									deleteAllUnderline();
								}
							});
							worker.start();
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mPDialog.dismiss();
						}
					}).create().show();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The row's book, chapter, verse and version pick the underline to delete.
			Integer[] coordinate = underlineCoordinate.get(info.position);
			mDbHelper.open();
			mDbHelper.deleteUnderline(coordinate[0], coordinate[1], coordinate[2], underlineBibVer.get(info.position));
			mDbHelper.close();
			// Reloading rebuilds the lists so later positions line up with the rows again.
			fillList();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
}
