/*
 * Shows a grid of chapter numbers for the book at Util.gSelectedBookIndex, five cells per row, and
 * lets the user pick one. onCreate finds the views, creates the database helper and loads nine
 * notice strings, while onResume rebuilds the whole grid on each resume from shared Util state and
 * the read-check rows. A chapter cell gets Util.gColorForChecked when that chapter is read in
 * every selected Bible version. Cells past the last chapter show a heart that pops up a random
 * notice. A tap either stores the chapter in Util.gSelectedChapter or saves the reading position
 * and opens VerseListForNewWindow, then the dialog finishes.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class DialogChapterSelectionTable extends Activity {

/**
 * Holds the "open in new window" checkbox; its visibility also decides whether a long press does
 * anything.
 */
private LinearLayout mNewWindowCheckLayout;
TextView tvBookName;
int bookPosition;
Activity act;
private BibleDbAdapter mDbHelper;
ArrayList<Integer> mReadChapterList;
/**
 * Nine notice strings; a heart cell shows one of them at random.
 */
String[] message;

ArrayList<TextView> mTextViewList;
TableLayout mTableLayout;
final int MAX_NUM_ROW_ITEM = 5;
String bookName;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.chaptertable_for_dialog);

	mNewWindowCheckLayout=(LinearLayout) findViewById(R.id.new_window_open_layout);
		
	// Both listeners set this flag when they open a new window, so after that the option stays
	// hidden and long presses on chapter cells fall through.
	if(Util.openedNewWindowWhenSelectingChapter)
		mNewWindowCheckLayout.setVisibility(View.GONE);
	else 
		mNewWindowCheckLayout.setVisibility(View.VISIBLE);
	
	tvBookName= (TextView) findViewById(R.id.bookName);
	
	mTableLayout= (TableLayout) findViewById(R.id.table);
	act=this;
	
	bookPosition=Util.gSelectedBookIndex;
	bookName= Util.gArrayForBookNameOption1[bookPosition];
	
	mTextViewList= new ArrayList<TextView>();
	mDbHelper = new BibleDbAdapter(this);
	
	mReadChapterList= new ArrayList<Integer>();
	
	String holyFruit1= getResources().getString(R.string.text_holy_fruit_1);
	String holyFruit2= getResources().getString(R.string.text_holy_fruit_2);
	String holyFruit3= getResources().getString(R.string.text_holy_fruit_3);
	String holyFruit4= getResources().getString(R.string.text_holy_fruit_4);
	String holyFruit5= getResources().getString(R.string.text_holy_fruit_5);
	String holyFruit6= getResources().getString(R.string.text_holy_fruit_6);
	String holyFruit7= getResources().getString(R.string.text_holy_fruit_7);
	String holyFruit8= getResources().getString(R.string.text_holy_fruit_8);
	String holyFruit9= getResources().getString(R.string.text_holy_fruit_9);	
	
	String[] message_temp= {holyFruit1,holyFruit2,holyFruit3,holyFruit4,holyFruit5,holyFruit6,holyFruit7,holyFruit8,holyFruit9};
	message= message_temp;
	
	Util.fromChapterSelectorDialog=true;
}

@Override
public void onResume(){
	super.onResume();
	
	// Re-read on every resume so the grid follows the current value of Util.gSelectedBookIndex
	// rather than the one seen in onCreate.
	bookPosition=Util.gSelectedBookIndex;
	bookName= Util.gArrayForBookNameOption1[bookPosition];
	
	// The second book name is added in parentheses only when the second name array has been
	// loaded.
	tvBookName.setText(bookName + (Util.gArrayForBookNameOption2==null?"":"(" + Util.gArrayForBookNameOption2[bookPosition]+")")	);
    int numOfChapter=0;
    
	numOfChapter= Util.numOfChapters[bookPosition];
	
	// Integer division gives the last zero-based row: 21 chapters gives (20)/5 = 4, so five rows,
	// with chapter 21 followed by four hearts. With 0 chapters, Java truncates -1/5 to 0, so one
	// row of five hearts is drawn.
	int indexOfLastRow=(numOfChapter-1)/(MAX_NUM_ROW_ITEM);
	
	mReadChapterList.clear();
	
	mDbHelper.open();
	// A chapter counts as read only if every selected Bible version has it checked
	ArrayList<Boolean> existCh= new ArrayList<Boolean>();
	ArrayList<String> selectedBibleVer= new ArrayList<String>();
	// With no version selected, one existing version stands in, so the read-state query always has
	// at least one version to check.
	if(!Util.isSelectedBibles.containsValue(true)){				
		selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());
	}
	else{
		String[] biblecodes=Util.getBibleCodes(act);
		for(String bibleCode: biblecodes){
			if(Util.isSelectedBibles.get(bibleCode)){
				selectedBibleVer.add(bibleCode);
			}
		}
	}
	Cursor readCheckCursor= null;
	// Every chapter starts as read, and each version then clears the chapters it lacks, which ANDs
	// the versions: if A has {1,2} and B has {2,3}, only chapter 2 stays marked.
	for(int i=0;i<Util.numOfChapters[Util.gSelectedBookIndex];i++){
		existCh.add(true);
	}
	for(String biblever: selectedBibleVer){						
		readCheckCursor= mDbHelper.fetchAllReadCheckOfChapter(biblever, Util.gSelectedBookIndex);
		// Reset for each version so one version's rows never count for another; chapter_no is
		// 1-based, so index i is checked against i+1.
		mReadChapterList.clear();
		while (readCheckCursor.moveToNext()) {
			mReadChapterList.add(readCheckCursor.getInt(readCheckCursor
					.getColumnIndex("chapter_no")));		
		}
		readCheckCursor.close();
		for(int i=0;i<Util.numOfChapters[Util.gSelectedBookIndex];i++){
			if(!mReadChapterList.contains(i+1))
				existCh.set(i, false);
		}				
	}
	mDbHelper.close();
					
	// Without clearing, each resume would append a second copy of the grid below the first.
	mTextViewList.clear();
	mTableLayout.removeAllViews();
	
	for(int i=0;i<=indexOfLastRow;i++) // row index
	{
		final TableRow newTableRow = new TableRow(this);	
		newTableRow.setBackgroundColor(Color.GRAY);
	
		for(int j=0;j<MAX_NUM_ROW_ITEM;j++) // column index
		{				
			TextView newTextView=new TextView(this);
			// The cell number is j+1+i*5, so row 2, column 3 is 14; its read flag sits at index 13
			// in existCh.
			if(numOfChapter<j+1+i*MAX_NUM_ROW_ITEM)
			{
				newTextView.setText("♥");
				newTextView.setBackgroundColor(Color.BLACK);
			}
			else
			{
				newTextView.setText(""+(j+1+i*MAX_NUM_ROW_ITEM));
				if(existCh.get(j+1+i*MAX_NUM_ROW_ITEM-1))
					newTextView.setBackgroundColor(Util.gColorForChecked);
				else
					newTextView.setBackgroundColor(Color.BLACK);
			}
			
			newTextView.setTextSize(21);
			newTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			newTextView.setPadding(3, 7, 3,7);
		
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.topMargin=1;
			params.bottomMargin=1;
			params.leftMargin=1;
			params.rightMargin=1;
			newTextView.setLayoutParams(params);
 		// Each cell gets its own listener, and the listener works out the chapter from the cell's
 		// text alone.
 		newTextView.setOnClickListener(getOnClickListener());
		newTextView.setOnLongClickListener(getOnLongClickListener());
			
			mTextViewList.add(newTextView);
			newTableRow.addView(newTextView);		
		}
		mTableLayout.addView(newTableRow);		
	}
	
    mTableLayout.setStretchAllColumns(true);
    
}

View.OnClickListener getOnClickListener() 
{
	return new View.OnClickListener() {
		public void onClick(View v) {		
			String chapter = ((TextView) v).getText().toString();
			
				// Heart cells carry no number, so they must be caught before Integer.parseInt runs
				// on the text.
				if(chapter.equals("♥"))
				{				
				   Random r= new Random();
				   Util.showMessage(act,getResources().getString(R.string.text_notice), message[r.nextInt(message.length)]);
				}
				else
				{
				    // If the box is checked, the chapter goes into the saved reading position for
				    // the new window; if not, it is only left in Util.gSelectedChapter. The dialog
				    // finishes in both cases.
				    CheckBox cb=(CheckBox) findViewById(R.id.new_window_check);
				    if(cb.isChecked())
				    {
				    	
				    	Intent i = new Intent(act,
								VerseListForNewWindow.class);
						i.putExtra("type", "search");

						// save current reading position
						Util.saveCurentReadingPositionInSpecialCase(act,
								bookPosition + 1, Integer.parseInt(chapter), 1);
						Util.openedNewWindowWhenSelectingChapter=true;
						act.startActivity(i);			
				    }
				    else
				    	Util.gSelectedChapter=Integer.parseInt(chapter);
					finish();
				}
		}
	};
}

View.OnLongClickListener getOnLongClickListener() 
{
return new View.OnLongClickListener() {
	
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed, so the ordinary click handler can
		// still run when the new-window option is hidden.
		boolean longClickAction=true;
		
		String chapter = ((TextView) v).getText().toString();
		
		
		if(chapter.equals("♥"))
		{		
		   Random r= new Random();
		   Util.showMessage(act,getResources().getString(R.string.text_notice), message[r.nextInt(message.length)]);
		}
		else
		{
		    if(mNewWindowCheckLayout.getVisibility()==View.GONE)
		    {
		    	longClickAction=false;
		    }
		    else
		    {
				CheckBox cb=(CheckBox) findViewById(R.id.new_window_check);
				// Ticks the box and then takes the same new-window path as a tap with the box
				// checked.
				cb.setChecked(true);
				
				Intent i = new Intent(act,VerseListForNewWindow.class);
				i.putExtra("type", "search");
		
				// save current reading position
				Util.saveCurentReadingPositionInSpecialCase(act,bookPosition + 1, Integer.parseInt(chapter), 1);
				Util.openedNewWindowWhenSelectingChapter=true;
				act.startActivity(i);			
				finish();
		    }
		}
		return longClickAction;
	}
};
}
}
