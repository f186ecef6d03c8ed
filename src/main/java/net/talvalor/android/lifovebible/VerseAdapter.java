/*
 * Turns raw verse strings into styled list rows, each with a number and optional memo, audio and
 * highlight markers. The owning screen passes in the verse strings and lists of row or verse
 * indexes for underlines, memos and audio. These lists must be set before the list is drawn,
 * because getView reads all of them. getView picks the text color, inverting it for checked rows,
 * and setItemStyle parses the string and styles each child view, resetting each one because rows
 * are recycled. When several versions are shown, each run of mVersionCount consecutive rows forms
 * one verse group.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class VerseAdapter extends ArrayAdapter<String>{  
	
	/**
	 * Must be an Activity: getView casts it to inflate rows, and the click listeners cast it to
	 * one of two screen classes.
	 */
	Context mContext;
	/**
	 * Same list handed to the superclass, so getView reads the rows the adapter counts.
	 */
	ArrayList<String> mVerses;
	ArrayList<Integer> mUnderlinePositions;
	/**
	 * Holds verse indexes, not row indexes, and mMemoContents runs parallel to it, so the memo for
	 * verse k sits at the same index as k does here.
	 */
	ArrayList<Integer> mMemoPositions;
	ArrayList<String> mMemoContents;
	/**
	 * Compared with the raw row position, unlike the memo list.
	 */
	ArrayList<Integer> mMp3Positions;
	
	float mTextSize = 20f;
	float mLineSpacing = 0f;
	boolean mIsBold = false;
	
	int mFontColor = Color.LTGRAY;
	int mBackgroundColor = Color.BLACK;
	/**
	 * Rows per verse group; 1 means a single version.
	 */
	int mVersionCount = 1;
	String currentBibleVer="korhrv";
	
	
	boolean isNoMarginLayout = false;
	boolean isDisplayMemo = true;

	/**
	 * Symbols put before the verse text in the no-margin layout to mark a hidden memo or an audio
	 * track.
	 */
	String mMemoString = "\u2605";
	String mMP3String = "\u266C";
	
	
	public VerseAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mVerses = objects;
	}

	public void setUnderlinePositions(ArrayList<Integer> underlinePositions){
		mUnderlinePositions = underlinePositions;
	}
	
	public void setMemoPositions(ArrayList<Integer> positions){
		mMemoPositions = positions;
	}

	public void setMemoContents(ArrayList<String> memoContents){
		mMemoContents = memoContents;
	}

	public void setMp3Positions(ArrayList<Integer> mp3Positions){
		mMp3Positions = mp3Positions;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null){
			LayoutInflater vi = ((Activity)mContext).getLayoutInflater();
			v = vi.inflate(R.layout.verse_list_item, null);
		}
		
		// Boxed so that a missing per-version color from the map shows up as null.
		Integer finalFontColor =  mFontColor;
		
		// In multi-version mode the text before the first comma names the version. It is mapped to
		// an index and then to a version code to look up that version's color, and the global text
		// color is used when the map has no entry or holds 0.
		if (mVersionCount>1){
		    String bibleVer=mVerses.get(position);
		    bibleVer=bibleVer.substring(0, bibleVer.indexOf(","));
		    int verIndex=Util.getBibleIndex(mContext.getResources(), bibleVer);
		    bibleVer=Util.getVersionCode(mContext.getResources(),verIndex);
		    
			finalFontColor = Util.gVerTextColor.get(bibleVer); 
			if ((finalFontColor==null)||(finalFontColor == 0))
			{
				finalFontColor = Util.gTextColor;
			}
		}

		// Checked rows swap the two colors, so the font color becomes the background and the
		// background color becomes the text color.
		if ((Util.isPopmenuEnabled) && (((ListView)parent).isItemChecked(position))){
			setItemStyle(v, mVerses.get(position), finalFontColor, mBackgroundColor, position, true);
		}else{
			setItemStyle(v, mVerses.get(position), mBackgroundColor, finalFontColor, position, false);
		}
				
		return v;
	}
	
	/**
	 * Expects an optional "name," prefix, then the verse number up to the first space, then the
	 * text. For "ab,12 text", bd is 2 and vd is 5, so the number view shows "12 ab" and nn is
	 * "12".
	 */
	void setItemStyle(View v, String verse, int backgroundColor, int fontColor, final int position, boolean isChecked){
		
		int bd, vd;

		LinearLayout verseStyleLayout = (LinearLayout)v.findViewById(R.id.verse_style);
		verseStyleLayout.setPadding(0,0,0, Util.convertSpToPixels(Util.gVerseItemSapcing, mContext) );
		
         LinearLayout intro = (LinearLayout)v.findViewById(R.id.verse_intro_line);
         ImageView memoImage = (ImageView)v.findViewById(R.id.memo_image);
         TextView memoInIntro = (TextView)v.findViewById(R.id.memo_in_intro_line);
         ImageView mp3Image = (ImageView)v.findViewById(R.id.mp3_image);

		 TextView vDivider = (TextView)v.findViewById(R.id.verse_devider); 

		 
         TextView num = (TextView)v.findViewById(R.id.verse_num);
         TextView numInVerse = (TextView)v.findViewById(R.id.verse_number_in_verse_line);
         TextView content = (TextView)v.findViewById(R.id.verse_content);
         TextView memo = (TextView)v.findViewById(R.id.memo);
         
         String savedStr = "";
         bd = verse.indexOf(","); // bible indicator	 		
         vd = verse.indexOf(" "); // verse number separator	 
		 
         // Reset first because a recycled row may still carry the typeface of another version.
         content.setTypeface(Typeface.DEFAULT);
		 
		 // A divider is drawn above the first row of each verse group, for example rows 0, 3 and 6
		 // with three versions. Other rows hide it so recycled views do not keep it.
		 if (((position % mVersionCount) == 0)&&(mVersionCount>1)){
		    	 vDivider.setVisibility(View.VISIBLE);
			     vDivider.setHeight(2);
			     vDivider.setBackgroundColor(Util.gVerseDividerColor);
		   	 	}else{
	   	 		vDivider.setVisibility(View.GONE);
		   	 	}
		 
		 
		 String bbk="";
		 String nn="";
		 String savedStrDisplay="";
		 
       // The comma only counts as a version marker when it comes before the first space, so a
       // comma inside the verse text falls to the else branch.
       if ((bd > 0)&&(bd<vd))
       {
    	   bbk = verse.substring(0, bd);		  // bible name
    	   savedStrDisplay =  verse.substring(bd+1, vd) + " " + bbk;
 	       num.setText(savedStrDisplay);
  	       nn= verse.substring(bd+1, vd);		 
  	       // Cleared so that only the memo and audio symbols added below end up in the prefix.
  	       savedStrDisplay = "";
  	       content.setTypeface(Util.getTypeFaceByBibleVerName(num.getText().toString()));
 	   }
       else
       {
    	   nn= verse.substring(0, vd);		 
    	   savedStr = "";
    	   num.setText(nn + " " + savedStr);
    	   content.setTypeface(Util.getTypeFaceByBibleVerCode());  
       }
       
       
       
       // Memos attach to the first row of a verse group. With two versions, rows 4 and 5 are both
       // verse 2, but only row 4 shows the memo.
       if(mMemoPositions.contains(position/mVersionCount) && ((position % mVersionCount) == 0)){

			if(isDisplayMemo){
				// The memo sits in the intro line only in the margin layout with one version.
				// Otherwise it uses the separate memo view, and the intro text is cleared.
				if((!isNoMarginLayout)&&(mVersionCount <= 1)){
					memo.setVisibility(View.GONE);
					memoInIntro.setText(mMemoContents.get(mMemoPositions.indexOf(position/mVersionCount)));
					memoInIntro.setTextSize(mTextSize*Util.gMemoSizeRate);
					memoInIntro.setTextColor(Util.gMemoColor);
				}else{
					memo.setTextColor(Util.gMemoColor);
					memo.setTextSize(mTextSize*Util.gMemoSizeRate);
					memo.setText(" " + mMemoContents.get(mMemoPositions.indexOf(position/mVersionCount)));
					memo.setVisibility(View.VISIBLE);
					memoInIntro.setText("");
				}
				memoImage.setVisibility(View.GONE);
				
			}else{
				// With memo display off, an icon opens the memo on tap, and the no-margin layout
				// gets the star prefix.
				memoImage.setVisibility(View.VISIBLE);
				memoImage.setOnClickListener(getOnClickListener(position));
				memo.setVisibility(View.GONE);
				memoInIntro.setText("");
				savedStrDisplay = savedStrDisplay + mMemoString + " ";
			}
		}else{
			memo.setVisibility(View.GONE);
			memoImage.setVisibility(View.GONE);
			memoInIntro.setText("");
		}	 
       
       
      // A trailing space separates the number from what follows it in the intro line.
      num.setText(num.getText() + " ");
      num.setTextSize(mTextSize*(Util.gSmallVerseNum?0.8f:1f));
      num.setTextColor(fontColor);
      num.setBackgroundColor(backgroundColor);
      
      // MP3 playing icon
      if (mMp3Positions.contains(position)){
    	  mp3Image.setVisibility(View.VISIBLE);
    	  mp3Image.setOnClickListener(getOnClickListenerForMP3(position));
    	  savedStrDisplay = savedStrDisplay + mMP3String + " ";
      }else{
    	  mp3Image.setVisibility(View.GONE);
      }
      
      // offset marks where the verse text starts after the symbol prefix, so that highlight spans
      // skip the symbols. A memo plus audio prefix of star, space, note, space gives 4. In the
      // margin layout the prefix is dropped and offset stays 0.
      String contentString = "";
      int offset = 0;
      if (isNoMarginLayout){
    		intro.setVisibility(View.GONE);
    		numInVerse.setVisibility(View.VISIBLE);
    		contentString = savedStrDisplay + verse.substring(vd + 1);
    		offset = savedStrDisplay.length();
          numInVerse.setText(nn);
    	}else{
   		intro.setVisibility(View.VISIBLE);
   		numInVerse.setVisibility(View.GONE);
        	contentString = verse.substring(vd + 1);
        }
       
       // The underline type picks which spans cover the text. Highlight adds a background span,
       // underline adds an underline plus a color span, and font color adds only a color span;
       // each combined type adds the spans of both its parts.
       if (mUnderlinePositions.contains(position)){
          content.setText(contentString, TextView.BufferType.SPANNABLE);
          Spannable sText = (Spannable)content.getText();
          if ((Util.gUnderlineType == Util.ONLY_HIGHLIGHT)||(Util.gUnderlineType == Util.BOTH_UNDERLINE_HIGHLIGHT)||(Util.gUnderlineType == Util.BOTH_HIGHLIGHT_FONTCOLOR)){
             sText.setSpan(new BackgroundColorSpan(Util.gHighlightColor), offset, contentString.length(), 0);	 		 
          }
          if ((Util.gUnderlineType == Util.ONLY_UNDERLINE)||(Util.gUnderlineType == Util.BOTH_UNDERLINE_HIGHLIGHT)){
              sText.setSpan(new UnderlineSpan(), offset, contentString.length(), 0);	 		 
              sText.setSpan(new ForegroundColorSpan(Util.gUnderlineColor), offset, contentString.length(), 0);	 
          }
          if ((Util.gUnderlineType == Util.ONLY_FONTCOLOR)||(Util.gUnderlineType == Util.BOTH_HIGHLIGHT_FONTCOLOR)){
              sText.setSpan(new ForegroundColorSpan(Util.gUnderlineColor), offset, contentString.length(), 0);	 		          
          }
          
          // This bold span is added only for underlined rows, while the paint flag below also
          // makes plain rows bold.
          if (mIsBold){
        	  sText.setSpan(new StyleSpan(Typeface.BOLD), offset, contentString.length(), 0);
          }
       }
       else
       {

    	   
      		// For the version whose code is "engkjv", square brackets become italic tags rendered
      		// through Html.fromHtml. A row with a version prefix uses that version's code, and a
      		// row without one uses the global Util.BibleVer.
      		if ((!bbk.equals(""))&&(Util.getVersionCode(mContext.getResources(),Util.getBibleIndex(mContext.getResources(), bbk)).toLowerCase().equals("engkjv")))
      		{
      			content.setText(Html.fromHtml(contentString.replace("[","<i>").replace("]","</i>")));
      		}
      		else if ((Util.BibleVer.toLowerCase().equals("engkjv"))&&(bbk.equals("")))  		
      		{
      			content.setText(Html.fromHtml(contentString.replace("[","<i>").replace("]","</i>")));
      		}
      		
      		else
      		{
      			content.setText(contentString);
      		}
      		
       }
       
       content.setTextSize(mTextSize);
		 content.setBackgroundColor(backgroundColor);
		 content.setTextColor(fontColor);
		 
		 content.setLineSpacing(mLineSpacing, 1);
		 // The flag is cleared as well as set because recycled views keep their paint flags.
		 if (mIsBold){
			 content.setPaintFlags(content.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		 }else{
			 content.setPaintFlags(content.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
		 }
		
		 numInVerse.setTextSize(mTextSize*(Util.gSmallVerseNum?0.8f:1f));
		 numInVerse.setBackgroundColor(backgroundColor);
		 numInVerse.setTextColor(fontColor);
        
        v.setBackgroundColor(backgroundColor);

        
	}

	
	/**
	 * The context must be a VerseListOneColumn or a VerseListForNewWindow. The row position is
	 * passed as is.
	 */
	View.OnClickListener getOnClickListenerForMP3(final int position) {
		// Captures the row position and passes it unchanged to the screen's playMP3.
		return new View.OnClickListener() {

			public void onClick(View v) {
				if (mContext instanceof VerseListForNewWindow)
					((VerseListForNewWindow)mContext).playMP3(position);
				else
					((VerseListOneColumn)mContext).playMP3(position);
			}
		};
	}

	
	/**
	 * Captures the row position, not the verse index, and passes it to the screen's showMemo.
	 */
	View.OnClickListener getOnClickListener(final int position) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				if (mContext instanceof VerseListForNewWindow)
					((VerseListForNewWindow)mContext).showMemo(position);
				else
					((VerseListOneColumn)mContext).showMemo(position);
			}
		};
	}
	

	public void setCurrentBibleVer(String ver)
	{
		currentBibleVer = ver;
	}
	
	/**
	 * Setters that call notifyDataSetChanged redraw the visible rows at once. setLineSpacing,
	 * setVersionCount and the flag setters below only store the value until the next redraw.
	 */
	public void setBackgroundColor(int backgroundColor){
		mBackgroundColor = backgroundColor;
		notifyDataSetChanged();
	}

	public void setTextSize(float textSize){
		mTextSize = textSize;
		notifyDataSetChanged();
	}

	public void setTextColor(int fontColor){
		mFontColor = fontColor;
		notifyDataSetChanged();
	}
	
	
	public void setLineSpacing(float lineSpacing){
		mLineSpacing = lineSpacing;
	}

	public int getBackgroundColor(){
		return mBackgroundColor;
	}

	public int getFontColor(){
		return mFontColor;
	}

	/**
	 * The argument is ignored. The result is the same as getBackgroundColor().
	 */
	public int getBackgroundColor(int color)
	{
		return mBackgroundColor;
	}
	
	/**
	 * Ignores its argument and returns the stored font color, like the one-argument
	 * getBackgroundColor.
	 */
	public int getFontColor(int color)
	{
		 return mFontColor; 
	}

	/**
	 * getView and setItemStyle read the verse strings and memo positions against this count, so
	 * they must be grouped by it.
	 */
	public void setVersionCount(int versionCount)
	{
		mVersionCount = versionCount;
	}
	public void setIsNoMargin(boolean value){
		isNoMarginLayout = value;
	}
	
	public void setIsMemoDisplaying(boolean value){
		isDisplayMemo = value;
	}
	
	public void setIsBold(boolean isBold){
		mIsBold = isBold;
	}
}
