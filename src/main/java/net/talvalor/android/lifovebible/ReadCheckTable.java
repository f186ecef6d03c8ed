/*
 * Shows reading progress for one Bible version as a list: three summary rows (total, Old
 * Testament, New Testament) followed by one row per book. Each row shows chapters read out of the
 * chapter count, with a whole-number percentage. The version spinner is rebuilt on every resume.
 * Its selection listener sets mSelectedBibleVer and calls fillList, and that listener is the only
 * place besides the reset menu that refills the list. Tapping a book row opens its chapter table.
 * Choosing a menu item deletes every read check of the selected version.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ReadCheckTable extends ListActivity {
	/**
	 * Arrays of Bible names 
	 */
	private String[] mBibleVers;
	private Spinner mBibleVerSpinner;
	/**
	 * A version code rather than a display name. It comes from Util.BibleVer on resume, or from
	 * the ordered code list at the spinner position.
	 */
	private String mSelectedBibleVer;
	Activity act;
	Button mOverflowBtn;
	Button mOverflowLBtn;
	/**
	 * Order option
	 */
	int mOrderOption = BOOK_ORDER;
	private static final int BOOK_ORDER = 2;	
	
	/**
	 * Menu
	 */
	private static final int DELETE_ID = Menu.FIRST;
	
	/**
	 * Adapter for list view.
	 */
	private ArrayAdapter<String> mBookListAdapter;
	/**
	 * Adapter for bible version spinner.
	 */
	private ArrayAdapter<String> mBibleVersAdapter;
	/**
	 * Data structure for bible book information.
	 */	
    private ArrayList<String> mReadBookList = new ArrayList<String>();
    private BibleDbAdapter mDbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.readchecktable);
        mDbHelper = new BibleDbAdapter(this);		
		mBibleVerSpinner = (Spinner) findViewById(R.id.bible_ver_spinner);
		mBibleVerSpinner.setOnItemSelectedListener(listenerForBibleVerSpinner);
		
		mOverflowBtn = (Button)findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		mOverflowLBtn = (Button)findViewById(R.id.overflowL);
		mOverflowLBtn.setOnClickListener(overflowButtonClickListener);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Util.setTitle(this);

		// Names are built from the same ordered code list the spinner listener indexes, so spinner
		// position i maps to the i-th code.
		mBibleVers = Util.getBibleNames(Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(this))); // get bible version names in bible texts
		mBibleVersAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item, mBibleVers);				
		mBibleVerSpinner.setAdapter(mBibleVersAdapter);  

		mBookListAdapter = new ArrayAdapter<String>(this, R.layout.read_check_table_item, mReadBookList);
		setListAdapter(mBookListAdapter);  
		
		mSelectedBibleVer = Util.BibleVer; //default bible version

		if(mBibleVers.length == 0)
			Util.showMessage(this,
					getResources().getString(R.string.text_notice),
					getResources().getString(R.string.txt_no_bible));
		// Matches by display name, because the spinner holds names while mSelectedBibleVer is a
		// code. If no name matches, the spinner selection is left unchanged.
		for(int i=0; i < mBibleVers.length; i++)
			if(mBibleVers[i].equals(Util.getBibleVerName(getResources(), mSelectedBibleVer))){
				mBibleVerSpinner.setSelection(i); // set state of spinner to the selected bible version
				break;
			}
		Util.setMenuButtonPreference(this, mOverflowLBtn, mOverflowBtn);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows 0 to 2 are the summaries and are ignored. Row 3 is book 0, so row 10 opens the book
		// at index 7.
		if(position > 2){
			Intent i = new Intent(act, ChapterTable.class);
			// pass book name and its index to chapter activity
			i.putExtra("bookPosition", position-3); // book position starts with 0 
			// When the second name array is loaded, its name is added in parentheses after the
			// first.
			i.putExtra("bookName", Util.gArrayForBookNameOption1[position-3]
					+(Util.gArrayForBookNameOption2 == null? "" :"("+Util.gArrayForBookNameOption2[position-3]+")"));	
			act.startActivity(i);
		}
	}
	
    void fillList(){
    	mBookListAdapter.clear();

    	for(String bookName : getReadBookList())
    		mBookListAdapter.add(bookName);
		setSelection(0);
    }
	
	/**
	 * Counts read checks for the selected version and builds the display rows: three summary
	 * lines, then one per entry of gArrayForBookNameOption1.
	 */
	ArrayList<String> getReadBookList(){
		ArrayList<int[]> readCheckPosition = new ArrayList<int[]>();
		ArrayList<String> temp = new ArrayList<String>();
		
        mDbHelper.open();
        Cursor readCheckCursor = mDbHelper.fetchAllReadCheckOfOneBibleVer(mSelectedBibleVer);
        while(readCheckCursor.moveToNext()){
        	int[] bookIndexAndChapter = {0, 0};
        	bookIndexAndChapter[0] = readCheckCursor.getInt(readCheckCursor.getColumnIndex("book_id"));
        	bookIndexAndChapter[1] = readCheckCursor.getInt(readCheckCursor.getColumnIndex("chapter_no"));
        	
        	readCheckPosition.add(bookIndexAndChapter);
        }
        readCheckCursor.close();
        mDbHelper.close();
        
        // Index 0 counts Old Testament chapters and index 1 counts New Testament chapters. Index 2
        // to 67 count each of the 66 books.
        int[] readChapters = new int[68]; // Initialize list. 0th is OT number of read chapters and 1st is NT number of read chapters.
		Arrays.fill(readChapters, 0); // Set all counters to 0
		
		// Each read-check row adds 1. Books 0 to 38 count as Old Testament and 39 to 65 as New
		// Testament. For example, book_id 40 increments readChapters[1] and readChapters[42].
		for(int[] currentReadCheck : readCheckPosition){
			if(currentReadCheck[0] < 39 )
				readChapters[0] += 1;
			if(39 <= currentReadCheck[0] && currentReadCheck[0] < 66)
				readChapters[1] += 1;
			readChapters[currentReadCheck[0]+2] += 1; // start with 2 because OT and NT occupy 0th and 1th table index.
		}
		
		/**
		 * Make statistical numbers and returns them
		 */
		DecimalFormat format = new DecimalFormat("#");
		// The displayed totals 1189, 929 and 260 are literals, while each percentage divides by
		// the matching Util constant.
		temp.add(getResources().getString(R.string.text_total)+": "+(readChapters[0]+readChapters[1])+" / 1189 "
		+getResources().getString(R.string.text_chapter)+"("+
		 format.format(((float)(readChapters[0]+readChapters[1])/Util.NUM_OF_CHAPTERS)*100)
		 +"%)");
		temp.add(getResources().getString(R.string.text_ot)+": "+readChapters[0]+" / 929 "+
				getResources().getString(R.string.text_chapter)+"("+
				format.format(((float)readChapters[0]/Util.NUM_OF_CHAPTERS_OT)*100)
				+"%)");
		temp.add(getResources().getString(R.string.text_nt)+": "+readChapters[1]+" / 260 "+
				getResources().getString(R.string.text_chapter)+"("+
				format.format(((float)readChapters[1]/Util.NUM_OF_CHAPTERS_NT)*100)
				+"%)");
		// Row i uses readChapters[i+2] and Util.numOfChapters[i], so those arrays must hold at
		// least as many books as the name array.
		for(int i=0; i<Util.gArrayForBookNameOption1.length; i++)
			temp.add(Util.gArrayForBookNameOption1[i]+": "+readChapters[i+2]+" / "+Util.numOfChapters[i]
					+" "+getResources().getString(R.string.text_chapter)+"("+
				 format.format((float)readChapters[i+2]/Util.numOfChapters[i]*100)
				+"%)");
		
		return temp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, DELETE_ID, 0, R.string.menu_init_read_check).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Runs for any menu item, not only DELETE_ID. The list is refilled and the notice shown
        // only when the delete reports success.
        mDbHelper.open();
        if(mDbHelper.deleteAllReadCheckOfOneBibleVer(mSelectedBibleVer)){
    		fillList();
    		Util.showMessage(this,
    				getResources().getString(R.string.text_notice),
    				getResources().getString(R.string.text_initiated_reading_statistics));    		
        }
        mDbHelper.close();
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Listener to process Bible version selection
	 */		
	AdapterView.OnItemSelectedListener listenerForBibleVerSpinner = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Recomputes the ordered code list and takes the code at the spinner position, then
			// reloads the statistics and announces the version.
			mSelectedBibleVer = Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(act)).get(position);
			fillList();
			Util.showMessage(act,
					getResources().getString(R.string.text_notice),
					mBibleVers[position]+
					getResources().getString(R.string.text_read_statistics));
		}

		public void onNothingSelected(AdapterView<?> arg0) { // do nothing for this case
			
		}		
	};
	
	View.OnClickListener overflowButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openOptionsMenu();			
		}
	};
}
