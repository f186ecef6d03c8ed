/*
 * Lists either the reading history or a bookmark file, picked by the "selectedMenu" extra. History
 * lives in the app's files directory and bookmarks under Util.gDataRoot, in a file named after
 * selectedMenu. getHistories first moves a same-named file from the cache directory into the
 * target file, then readFile parses the target into display strings and matching raw field arrays.
 * Tapping a row saves that book, chapter and verse as the reading position and opens VerseList or
 * VerseListOneColumn. In bookmark mode only, a context-menu delete rewrites the file without that
 * line and reloads the list.
 */
package net.talvalor.android.lifovebible;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class HistoryList extends ListActivity {
	private static final int DELETE_ID = Menu.FIRST;
	TextView tvTitle;
	/**
	 * Stays true while only a placeholder row is shown, and then list taps are ignored.
	 */
	boolean isNoData = true;
	ArrayList<String> histories = new ArrayList<String>();
	/**
	 * Raw comma-split fields of each line, kept at the same index as the matching display string
	 * in histories.
	 */
	ArrayList<String[]> historyIndex = new ArrayList<String[]>();
	String selectedMenu = "";
	File dirPath;
	String filePath = "";

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historylist);
		
		Util.setTitle(this);
		tvTitle = (TextView) findViewById(R.id.history);
		selectedMenu = this.getIntent().getExtras().getString("selectedMenu");

		if (selectedMenu.equals("history")) {
			tvTitle.setText(this.getResources().getString(R.string.menu_history));
			filePath = Util.historyFileNameWOExt+".txt";
			dirPath = getFilesDir();
		} else {
			// The context menu, and with it deletion, is registered only in bookmark mode.
			registerForContextMenu(getListView());
			tvTitle.setText(this.getResources().getString(R.string.menu_bookmark));
			filePath = selectedMenu + ".txt";
			dirPath = new File(Util.gDataRoot);
		}

		fillHistories();
	}

	void fillHistories() {
		getHistories(); 

		ArrayAdapter<String> notes =
		new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				histories);
		setListAdapter(notes);
	}

	

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		// open the selected position
		if (!isNoData) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The "one_column_preference" setting switches the target to the one-column verse
			// list.
			Class targetClass = VerseList.class;
			if (settings.getBoolean("one_column_preference", false))
				targetClass = VerseListOneColumn.class;

			Intent i = new Intent(HistoryList.this, targetClass);

			// Field 0 is a zero-based book index, hence the +1 when saving; field 1 is the
			// chapter, and field 2, when present, is the verse, which otherwise defaults to 1.
			int bookPosition = Integer.parseInt(historyIndex.get(position)[0]);
			if (selectedMenu.equals("history")) {
				i.putExtra("type", "history");
			} else {
				i.putExtra("type", "bookmark");
			}
			int versePos=1;
			if(historyIndex.get(position).length>2)
			versePos=Integer.parseInt(historyIndex.get(position)[2]);
			// save current reading position
			Util.saveCurentReadingPosition(HistoryList.this, bookPosition + 1,
					Integer.parseInt(historyIndex.get(position)[1]),
					versePos);
			startActivity(i);

			finish();
		}
	}

	void getHistories() {
		// Move an old file from the cache dir to the target file
		histories.clear();
		historyIndex.clear();
		
		File cacheDir= getCacheDir();
		// The cache file is always named selectedMenu + ".txt", so in history mode its name can
		// differ from the target name built from Util.historyFileNameWOExt.
		File historyFile= new File(cacheDir, selectedMenu
				+ ".txt");

		String allRawLines="";
		try {
			allRawLines = readFile(historyFile);
			
			// Write old history to target file
			if (histories.size() > 0) {
				File targetFileInSD = new File(dirPath, filePath);
				try {
					FileOutputStream fos = new FileOutputStream(targetFileInSD);
					fos.write(allRawLines.getBytes());
					fos.close();
					// delete old file, only once its lines are written
					historyFile.delete();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {

				}
			}
		} catch (FileNotFoundException e) {
			if (selectedMenu.equals("bookmark"))
				histories.add(this.getResources().getString(R.string.text_no_bookmark));
			else
				histories.add(this.getResources().getString(R.string.text_no_history));
		}
		
		
		
		// clear histories/historyIndexes
		histories.clear();
		// Cleared so cache entries are not listed twice; the list shown is rebuilt from the target
		// file only.
		historyIndex.clear();
		
		File targetFileInSD = new File(dirPath, filePath);
		try {
		allRawLines=readFile(targetFileInSD);
		} catch (FileNotFoundException e) {
			isNoData = true;
			if (selectedMenu.equals("bookmark"))
				histories.add(this.getResources().getString(R.string.text_no_bookmark));
			else
				histories.add(this.getResources().getString(R.string.text_no_history));
		}
	}
	
	/**
	 * Turns each "book,chapter[,verse]" line into a label: "0,3,16" becomes the first book name
	 * plus " 3:16", while a two-field line gets the chapter word after the number. It returns all
	 * raw lines, each ending in a newline, and the Scanner throws FileNotFoundException when the
	 * file is missing. Each line's first field must parse as a valid index into
	 * Util.gArrayForBookNameOption1.
	 */
	String readFile(File historyFile) throws FileNotFoundException{
		String strAllRawLines="";
		Scanner scanner = new Scanner(historyFile);
		String currentLine = "";		

		while (scanner.hasNextLine()) {
			currentLine = scanner.nextLine();	
			strAllRawLines+= currentLine+"\n";
			String[] fields = currentLine.split(",");

			String infoString="";
			
			if (fields.length == 3) {
				infoString = Util.gArrayForBookNameOption1[Integer.parseInt(fields[0])]
						+ " " + fields[1] + ":" + fields[2];
			} else {
				infoString = Util.gArrayForBookNameOption1[Integer
						.parseInt(fields[0])]
						+ " "
						+ fields[1]
						+ " "
						+ this.getResources().getString(R.string.text_chapter);
			}
			histories.add(infoString);
			historyIndex.add(fields);
		}

		scanner.close();
		
		// Set before the placeholder is added, so the placeholder never counts as data; an empty
		// history file adds no placeholder here.
		isNoData = (histories.size() == 0);
		if (selectedMenu.equals("bookmark") && (histories.size()==0)) {
			histories.add(this.getResources().getString(R.string.text_no_bookmark));
		}
		return strAllRawLines;
	}

	/**
	 * Expects a zero-based line index, and ArrayAdapter item ids equal positions. It copies every
	 * other line and overwrites the file, so a missing file ends up created empty.
	 */
	void deleteHistory(int id) {
		String oldLines="";
		File targetFile = new File(dirPath, filePath);

		try {

			Scanner scanner = new Scanner(targetFile);
			String currentLine = "";
			
			int i=0;

			while (scanner.hasNextLine()) {
				currentLine = scanner.nextLine();		
				
				if(i!=id){
					oldLines+= currentLine+"\n";										
				}
				i++;				
			}

			scanner.close();
		} catch (FileNotFoundException e) {

		}
		try {
		FileOutputStream fos = new FileOutputStream(targetFile); 
		fos.write(oldLines.getBytes());                         
		fos.close();                                            
		} catch (FileNotFoundException e) {}                      
		catch (IOException e) {}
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
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Reloads after rewriting so that positions in historyIndex line up with the shortened
			// file again.
			deleteHistory((int) info.id);
			fillHistories();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
}
