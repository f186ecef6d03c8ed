/*
 * Shows a five-column grid of verse numbers, with the verse count taken from the starting Intent's
 * "numOfVerse" extra. Cells past the last verse show a heart that pops up one of nine notice
 * strings at random. Tapping a number finishes the dialog with RESULT_OK and passes the number as
 * the action string of the result Intent. onCreate sets the title and Util.isFromVerseTable, and
 * onResume rebuilds the grid each time. All cells are black, with no read-state colouring.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class DialogVerseSelectionTable extends Activity {

TextView tvChapterName;
Activity act;
ArrayList<Integer> mReadChapterList;
String[] message;
ArrayList<TextView> mTextViewList;
TableLayout mTableLayout;
final int MAX_NUM_ROW_ITEM = 5;
String bookName;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);
	// Uses the same layout as the chapter dialog, and its book-name view serves as the title here.
	setContentView(R.layout.chaptertable_for_dialog);

	tvChapterName= (TextView) findViewById(R.id.bookName);
	
	mTableLayout= (TableLayout) findViewById(R.id.table);
	act=this;
		
	tvChapterName.setText(getResources().getString(R.string.text_go_to_the_seelcted_verse));
	
	mTextViewList= new ArrayList<TextView>();	
	mReadChapterList= new ArrayList<Integer>();
	
	Util.isFromVerseTable=true;
	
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
}

@Override
public void onResume(){
	super.onResume();
	
	// The starting Intent must carry extras; if "numOfVerse" is absent, getInt returns 0 and the
	// grid is a single row of hearts.
	int numOfVerse= getIntent().getExtras().getInt("numOfVerse");
	
	// Same row arithmetic as the chapter table: 12 verses gives (11)/5 = 2, so three rows, with
	// the last row holding 11, 12 and three hearts.
	int indexOfLastRow=(numOfVerse-1)/(MAX_NUM_ROW_ITEM);
	

	int numOfSelectedBibleVer=0;
	if(!Util.isSelectedBibles.containsValue(true)){				
		numOfSelectedBibleVer++;
	}
	else{
		String[] biblecodes=Util.getBibleCodes(act);
		for(String bibleCode: biblecodes){
			if(Util.isSelectedBibles.get(bibleCode)){
				numOfSelectedBibleVer++;
			}
		}
	}
	
		
	mTextViewList.clear();
	mTableLayout.removeAllViews();
	
	for(int i=0;i<=indexOfLastRow;i++) // row index
	{
		final TableRow newTableRow = new TableRow(this);	
		newTableRow.setBackgroundColor(Color.GRAY);
	
		for(int j=0;j<MAX_NUM_ROW_ITEM;j++) // column index
		{				
			TextView newTextView=new TextView(this);
			newTextView.setBackgroundColor(Color.BLACK);
			// A cell's number is j+1+i*5, and any number above numOfVerse becomes a heart instead.
			if(numOfVerse<j+1+i*MAX_NUM_ROW_ITEM)
				newTextView.setText("♥");	
			else
				newTextView.setText(""+(j+1+i*MAX_NUM_ROW_ITEM));
			
			newTextView.setTextSize(21);
			newTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);			
			newTextView.setPadding(3, 7, 3,7);
		
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.topMargin=1;
			params.bottomMargin=1;
			params.leftMargin=1;
			params.rightMargin=1;
			newTextView.setLayoutParams(params);
 		newTextView.setOnClickListener(getOnClickListener());
		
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
			String verse = ((TextView) v).getText().toString();					
			// Heart cells are caught first, so only numeric text ever reaches the result.
			if(verse.equals("♥"))
			{				
			   Random r= new Random();
			   Util.showMessage(act,getResources().getString(R.string.text_notice), message[r.nextInt(message.length)]);
			}
			else
			{
				// The verse number travels as the Intent action string rather than as an extra.
				setResult(RESULT_OK, new Intent().setAction(verse));			
				finish();
			}
		}
	};
	
}

}
