/*
 * Rebuilds a table each time the activity resumes, after loading the short-name array chosen by
 * the first book-name preference. Cells go into mTextViewList in row-major order, five per row, so
 * a cell's index there is its book index, and cells past the last book show a heart. One click
 * listener maps a tapped cell back to that index. It then either stores the book or shows a random
 * notice from message.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows the 66 books as a grid of five cells per row, with their short names. A tap sets
 * Util.gSelectedBookIndex and closes this dialog. Like DialogChapterSelectionTable it returns no
 * result: the reader that started it reloads from the global.
 */
public class DialogBookSelectionTable extends Activity {

TextView tvBookName;
Activity act;
/**
 * The nine notice strings that a heart cell picks from at random; loaded once in onCreate.
 */
String[] message;
/**
 * Rebuilt together with the table in onResume, so indexOf only ever sees the current cells.
 */
ArrayList<TextView> mTextViewList;
TableLayout mTableLayout;
/**
 * Cells per row; the index arithmetic in onResume and in the click listener both depend on it.
 */
final int MAX_NUM_ROW_ITEM = 5;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Must come before setContentView, because a window feature cannot be requested after the
	// content is set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.booktable);

	tvBookName= (TextView) findViewById(R.id.bookName);
	
	mTableLayout= (TableLayout) findViewById(R.id.table);
	act=this;
	
	mTextViewList= new ArrayList<TextView>();
	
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
	
	// The header names the current book, as the chapter dialog does. The cells use the short
	// names that go with the first book-name option.
	tvBookName.setText(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + (Util.gArrayForBookNameOption2==null?"":"(" + Util.gArrayForBookNameOption2[Util.gSelectedBookIndex]+")"));
	
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	String bookNameOption1 = settings.getString("booknameoption1_preference", getResources().getString(R.string.default_book_name_option_1));
	// Reloaded on every resume, so a changed preference shows the next time the dialog appears.
	Util.gArrayForBookNameOption1ForDialogBookList = Util.getArrayForBookNameOption1ForDialogBookList(bookNameOption1);
	
	// The book count comes from the length of the chapter table, not from the short-name array.
	int numOfBook= Util.numOfChapters.length;
	
	// Counts full rows, rounding up. For 66 books, 65/5 = 13, giving 14 rows, and the last row
	// has 1 book and 4 hearts.
	int indexOfLastRow=(numOfBook-1)/(MAX_NUM_ROW_ITEM);
	
	// Both are cleared before rebuilding; otherwise a second resume would append a second table
	// and shift every indexOf result.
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
			// The cell's place in mTextViewList is its 0-based book index.
			if(numOfBook<j+1+i*MAX_NUM_ROW_ITEM)
				newTextView.setText("♥");	
			else
				newTextView.setText(Util.gArrayForBookNameOption1ForDialogBookList[j+i*MAX_NUM_ROW_ITEM]);
			
			newTextView.setTextSize(18);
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
			// Views do not override equals, so indexOf finds this exact cell, and its position is
			// the book index.
			int bookIndex = mTextViewList.indexOf(v);
			// Indexes 66 and up belong to heart cells.
			if(Util.numOfChapters.length<=bookIndex)
			{				
			   Random r= new Random();
			   Util.showMessage(act,getResources().getString(R.string.text_notice), message[r.nextInt(message.length)]);
			}
			else
			{
				// The reader reloads from this global when it resumes.
				Util.gSelectedBookIndex=bookIndex;
				finish();
			}
		}
	};
	
}

}
