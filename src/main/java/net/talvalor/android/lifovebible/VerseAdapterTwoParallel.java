/*
 * Renders each row of a Bible verse list, where a row can hold two versions side by side: a
 * primary slot and a secondary slot ending in "P" ids. Each slot's text is parsed from a raw
 * string of an optional "name," prefix, a verse number, a space and the verse text. getView
 * inflates or reuses the row, shows the secondary slot only when more than one version is
 * displayed, and passes the row to setItemStyle. setItemStyle picks which text fills which slot
 * and sets the colors, then calls setItemStyleByMatchedVerses for the primary slot and then for
 * the secondary slot. Memo, mp3 and underline marks come from position lists that the host must
 * set before the list draws, and icon taps call back into the hosting VerseList.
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

import net.talvalor.android.lifovebible.datamodel.MatchedVerses;

public class VerseAdapterTwoParallel extends ArrayAdapter<MatchedVerses> {
	
	/**
	 * The same list object the ArrayAdapter superclass holds, so changes made through the adapter
	 * are seen here.
	 */
	ArrayList<MatchedVerses> mVerses;
	ArrayList<Integer> mUnderlinePositions;
	/**
	 * Holds verse indexes (row position / rows per verse), not row positions. The index of an
	 * entry here selects its text in mMemoContents, so the two lists must stay parallel.
	 */
	ArrayList<Integer> mMemoPositions;
	ArrayList<String> mMemoContents;
	/**
	 * Raw row positions that show the mp3 icon.
	 */
	ArrayList<Integer> mMp3Positions;
	
	float mTextSize = 20;
	float mLineSpacing = 0;
	boolean mIsBold = false;
	int mFontColor = Color.LTGRAY;
	int mBackgroundColor =  Color.BLACK;
	/**
	 * Number of Bible versions displayed. Each row holds up to two, so a verse spans ceil(count /
	 * 2) rows in setItemStyle.
	 */
	int mVersionCount = 1;

	String currentBibleVer = "korhrv";  //default Bible version

	boolean isNoMarginLayout = false;

	boolean isDisplayMemo = true;

	Context mContext;

	public VerseAdapterTwoParallel(Context context, int textViewResourceId,
								   ArrayList<MatchedVerses> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mVerses = objects;
	}

	public void setUnderlinePositions(ArrayList<Integer> underlinePositions)
	{
		mUnderlinePositions = underlinePositions;
	}
	
	public void setMemoPositions(ArrayList<Integer> memoPositions)
	{
		mMemoPositions = memoPositions;
	}

	public void setMemoContents(ArrayList<String> memoContents)
	{
		mMemoContents = memoContents;
	}

	public void setMp3Positions(ArrayList<Integer> mp3Positions)
	{
		mMp3Positions = mp3Positions;
	}
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if(item == null) {
			// Assumes the context is an Activity. A recycled view skips inflation, so every
			// visibility below is set in both branches to clear what the previous row left.
			LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
			item = inflater.inflate(R.layout.verse_list_item_two_parallel, null);
		}

		if(mVersionCount > 1)
		{
			LinearLayout parallelLayoutVerseIntro = (LinearLayout)item.findViewById(R.id.verse_intro_lineP);
			parallelLayoutVerseIntro.setVisibility(View.VISIBLE);
			
			LinearLayout parallelLayoutVerseContent = (LinearLayout)item.findViewById(R.id.verse_content_lineP);
			parallelLayoutVerseContent.setVisibility(View.VISIBLE);
		}
		else
		{
			LinearLayout parallelLayoutVerseIntro = (LinearLayout)item.findViewById(R.id.verse_intro_lineP);
			parallelLayoutVerseIntro.setVisibility(View.GONE);
			
			LinearLayout parallelLayoutVerseContent = (LinearLayout)item.findViewById(R.id.verse_content_lineP);
			parallelLayoutVerseContent.setVisibility(View.GONE);
		}


		// The checked state counts only when the pop menu is enabled. Otherwise rows are always
		// styled as unchecked.
		if(Util.isPopmenuEnabled) {
			if (((ListView) parent).isItemChecked(position)) {
				setItemStyle(item, mVerses.get(position), position, parent, true);
			} else {
				setItemStyle(item, mVerses.get(position), position, parent, false);
			}
		}else{
			setItemStyle(item, mVerses.get(position), position, parent, false);
		}
	    return item;
    }   
    
    void setItemStyle(View item, MatchedVerses matchedVerses, int position, ViewGroup parent, boolean isChecked)
    {
		String primaryVerse = "";
		String secondaryVerse = "";
		
		// With an odd version count, the last row of each verse group swaps the two texts.
		// Example: 3 versions give ceil(1.5) = 2 rows per verse, so rows 1, 3, 5 and so on render
		// getSecondaryVerse in the primary slot.
		if(mVersionCount > 1 && position % Math.ceil((double)mVersionCount / 2) == Math.ceil((double)mVersionCount / 2) - 1 && mVersionCount % 2 == 1)
		{
			primaryVerse = matchedVerses.getSecondaryVerse();
			secondaryVerse = matchedVerses.getPrimaryVerse();
		}
		else
		{
			primaryVerse = matchedVerses.getPrimaryVerse();
			secondaryVerse = matchedVerses.getSecondaryVerse();
		}
		
		
		int primaryFontColor = Color.LTGRAY;
		int secondaryFontColor = Color.LTGRAY;
		// With several versions, each text is colored by its own Bible name. In single mode both
		// slots use the color the user set.
		if(mVersionCount > 1)
		{
			primaryFontColor = getFontColorByBibleName(primaryVerse);
			secondaryFontColor = getFontColorByBibleName(secondaryVerse);
		}
		else //single Bible Mode
		{
			primaryFontColor = mFontColor;
			secondaryFontColor = mFontColor;
		}
		
		
		int primaryBackgroundColor = mBackgroundColor;
		int secondaryBackgroundColor = mBackgroundColor;
		
		if(Util.isPopmenuEnabled) { // if Pop menu is enabled
			// A checked row inverts its colors: the background takes the text color, and the text
			// takes the adapter background.
			if (((ListView) parent).isItemChecked(position)) {
				primaryBackgroundColor = primaryFontColor;
				secondaryBackgroundColor = secondaryFontColor;
				primaryFontColor = mBackgroundColor;
				secondaryFontColor = mBackgroundColor;
			}
		}


		// Order matters. Both calls set the shared R.id.memo view and the verse_style background,
		// so the secondary pass runs last and must not undo the primary pass's memo.
		setItemStyleByMatchedVerses(item, primaryVerse, primaryBackgroundColor, primaryFontColor, position, true, isChecked);
		setItemStyleByMatchedVerses(item, secondaryVerse, secondaryBackgroundColor, secondaryFontColor, position, false, isChecked);

		TextView ndivider = (TextView) item.findViewById(R.id.verse_devider);
		// The divider marks the first row of each verse group. Example: 4 versions give 2 rows per
		// verse, so rows 0, 2 and 4 show it. With 2 versions, every row does.
		if(position % Math.ceil((double)mVersionCount / 2) == 0 && mVersionCount > 1 )
		{
			ndivider.setVisibility(View.VISIBLE);

			// <Divider Line Style>
			ndivider.setHeight(2);
			ndivider.setBackgroundColor(Util.gVerseDividerColor);
		} else{
			ndivider.setVisibility(View.GONE);
		}
    }

	/**
	 * A non-empty verse must contain a comma, because the name is the text before the first comma.
	 * An empty verse, a name with no color, or a color of 0 returns Util.gTextColor.
	 */
	private int getFontColorByBibleName(String verse) {
		String BibleName;
		Integer FontColor = Util.gTextColor;

		if (verse.equals("") ) {
			BibleName = "";
		}
		else
			BibleName = verse.substring(0, verse.indexOf(","));

		if (!BibleName.equals("") ) {
			FontColor = Util.gVerTextColor.get(Util.getVersionCode(mContext.getResources(), Util.getBibleIndex(mContext.getResources(), BibleName)));
		}

		if(FontColor == null || FontColor == 0)
			FontColor = Util.gTextColor;  // fall back to the default text color
		return FontColor;
	}

	private void setItemStyleByMatchedVerses(View item, String currentVerse, int backgroundColor, int fontColor, int position, boolean isPrimaryBible, boolean isChecked)
	{
		LinearLayout verseTopLevelLayout = (LinearLayout) item.findViewById(R.id.verse_style);
		// The bottom padding converts the user's item spacing from sp to pixels. The secondary
		// call sets the same layout again, so its background color is the one that remains.
		verseTopLevelLayout.setPadding(0, 0, 0, Util.convertSpToPixels(Util.gVerseItemSapcing, mContext));
		verseTopLevelLayout.setBackgroundColor(backgroundColor);

		LinearLayout numberLine;
		if(isPrimaryBible)
			numberLine = (LinearLayout) item.findViewById(R.id.verse_intro_line);
		else
			numberLine = (LinearLayout) item.findViewById(R.id.verse_intro_lineP);

		ImageView memoImageIcon;
		if(isPrimaryBible)
			memoImageIcon = (ImageView) item.findViewById(R.id.memo_image);
		else
			memoImageIcon = (ImageView) item.findViewById(R.id.memo_imageP);


		TextView memoInIntroLine;
		if(isPrimaryBible)
			memoInIntroLine = (TextView) item.findViewById(R.id.memo_in_intro_line);
		else
			memoInIntroLine = (TextView) item.findViewById(R.id.memo_in_intro_lineP);

		ImageView mp3ImageIcon;
		if(isPrimaryBible)
			mp3ImageIcon = (ImageView) item.findViewById(R.id.mp3_image);
		else
			mp3ImageIcon = (ImageView) item.findViewById(R.id.mp3_imageP);

		TextView num;
		if(isPrimaryBible)
			num = (TextView) item.findViewById(R.id.verse_num);
		else
			num = (TextView) item.findViewById(R.id.verse_numP);

		LinearLayout verseContenxtLine;
		if(isPrimaryBible)
			verseContenxtLine = (LinearLayout) item.findViewById(R.id.verse_content_line);
		else
			verseContenxtLine = (LinearLayout) item.findViewById(R.id.verse_content_lineP);

		TextView numInVerseLine;
		if(isPrimaryBible)
			numInVerseLine = (TextView) item.findViewById(R.id.verse_number_in_verse_line);
		else
			numInVerseLine = (TextView) item.findViewById(R.id.verse_number_in_verse_lineP);

		TextView label;
		if(isPrimaryBible)
			label  = (TextView) item.findViewById(R.id.verse_content);
		else
			label  = (TextView) item.findViewById(R.id.verse_contentP);

		// There is no "P" variant of this view, so both slot passes write to the same memo view.
		TextView memoForMultiView = (TextView) item.findViewById(R.id.memo);

		String VerseNum = "";
		String VerseContent = "";
		String BibleName = "";
		String MemoString = "";

		// An empty text hides only this slot's two lines. Its icons and text keep whatever state
		// they had.
		if(currentVerse.equals(""))
		{
			numberLine.setVisibility(View.GONE);
			verseContenxtLine.setVisibility(View.GONE);
		}
		else
		{
			numberLine.setVisibility(View.VISIBLE);
			verseContenxtLine.setVisibility(View.VISIBLE);

			int iIndexV = currentVerse.indexOf(",");
			int iIndexBlank = currentVerse.indexOf(" ");

			label.setTypeface(Typeface.DEFAULT);
			//이 경우는 다른 Bible을 보는 경우,
			if(iIndexV > 0 && (iIndexV < iIndexBlank))
			{
				BibleName = currentVerse.substring(0, iIndexV);
				VerseNum = currentVerse.substring(iIndexV + 1, iIndexBlank) + " " + BibleName;
				num.setText(VerseNum);
				VerseNum = currentVerse.substring(iIndexV + 1, iIndexBlank);
				// The typeface is looked up from the shown number text, which includes the Bible
				// name.
				label.setTypeface(Util.getTypeFaceByBibleVerName(num.getText().toString()));

			}
			else
			{
				// Without a prefix, the text must contain a space to split the number from the
				// content. MemoString is still empty here, so the number view gets a trailing
				// space.
				VerseNum = currentVerse.substring(0, iIndexBlank);
				num.setText(VerseNum + " " + MemoString);
				label.setTypeface(Util.getTypeFaceByBibleVerCode());
			}

			num.setTextColor(fontColor);
			num.setBackgroundColor(backgroundColor);
			num.setTextSize(mTextSize * (Util.gSmallVerseNum ? 0.8f : 1.0f));

			int rowsPerVerse;
			if(mVersionCount > 1 ) {
				// Example: 3 versions in 2 viewer columns give 2 rows per verse. The divider test
				// above always divides by 2 instead of the column count.
				rowsPerVerse = (int)Math.ceil((float)(mVersionCount) / Util.numOfViewerColumns);
			} else {
				rowsPerVerse = 1;
			}
			// If there is a memo, show the memo icon or the memo content
			if (mMemoPositions.contains(position / rowsPerVerse) && position % rowsPerVerse == 0 && isPrimaryBible) // Memo를 표시하는 것은 다중 본문의 primary bible에서만.
			{
				if (isDisplayMemo) {

					// In the margin layout with a single version, the memo text goes in the intro
					// line. Otherwise it goes in the shared memo view, with a leading space.
					if(!isNoMarginLayout && mVersionCount <= 1) {

						memoForMultiView.setVisibility(View.GONE);
						// Reached only when mVersionCount <= 1, where the row count per
						// verse is 1.
						memoInIntroLine.setText(mMemoContents.get(mMemoPositions.indexOf(position / mVersionCount)));
						memoInIntroLine.setTextColor(Util.gMemoColor);
						memoInIntroLine.setTextSize(mTextSize * Util.gMemoSizeRate);
					} else {
						memoForMultiView.setTextColor(Util.gMemoColor);
						memoForMultiView.setTextSize(mTextSize * Util.gMemoSizeRate);
						memoForMultiView.setText(" " + mMemoContents.get(mMemoPositions.indexOf(position / rowsPerVerse)));
						memoForMultiView.setVisibility(View.VISIBLE);
						memoInIntroLine.setText("");
					}
					memoImageIcon.setVisibility(View.GONE);
				} else {
					memoImageIcon.setVisibility(View.VISIBLE);
					memoImageIcon.setOnClickListener(getOnClickListener(position));
					// These symbols reach the verse text only in the no-margin layout. In the
					// margin layout, only the icons show.
					MemoString += mMemoString + " ";

					memoForMultiView.setVisibility(View.GONE);
					memoInIntroLine.setText("");
				}
			} else {
				// The secondary pass of the same row also lands here. It must not hide the memo
				// view the primary pass just filled, so the view is hidden only when the verse has
				// no memo or this is not the verse's first row.
				if (!mMemoPositions.contains(position / rowsPerVerse) || position % rowsPerVerse != 0) {
					memoForMultiView.setVisibility(View.GONE);
				}
				memoImageIcon.setVisibility(View.GONE);
				memoInIntroLine.setText("");
				// 기본 1칸 붙이는 Padding
				num.setText(num.getText() + " ");
			}

			// Unlike memos, mp3 marks match the raw row position.
			if(mMp3Positions.contains(position)) {
				mp3ImageIcon.setVisibility(View.VISIBLE);
				mp3ImageIcon.setOnClickListener(getOnClickListenerForMP3(position));
				MemoString += mMP3String + " ";
			} else {
				mp3ImageIcon.setVisibility(View.GONE);
			}


			// in no margin layout
			String verseText = "";
			if (isNoMarginLayout) {
				//left line -- hide
				numberLine.setVisibility(View.GONE);
				//right line -- display
				numInVerseLine.setVisibility(View.VISIBLE);

				verseText = currentVerse.substring(iIndexBlank + 1);

				// Set the text of text view
				VerseContent = MemoString + verseText;
				// Spans start after the symbol prefix. Example: a memo and an mp3 give "★ ♬ ", so
				// spans start at index 4. In the margin layout they start at 0.
				iIndexBlank = MemoString.length();

				//Setting Verse Num
				numInVerseLine.setText(VerseNum);

			} else {
				//left line -- display
				numberLine.setVisibility(View.VISIBLE);
				//right line -- hide
				numInVerseLine.setVisibility(View.GONE);

				verseText = currentVerse.substring(iIndexBlank + 1);

				// Set the text of text view
				VerseContent = verseText;
				iIndexBlank = 0;
			}



			if(mUnderlinePositions.contains(position)) {
				label.setText(VerseContent, TextView.BufferType.SPANNABLE);
				Spannable sText = (Spannable)label.getText();

				// Each underline type adds its own combination of highlight, underline and
				// font-color spans, always covering the verse text from the computed start to the
				// end.
				if(Util.gUnderlineType == Util.ONLY_HIGHLIGHT || Util.gUnderlineType == Util.BOTH_UNDERLINE_HIGHLIGHT || Util.gUnderlineType == Util.BOTH_HIGHLIGHT_FONTCOLOR) {
					sText.setSpan(new BackgroundColorSpan(Util.gHighlightColor), iIndexBlank, VerseContent.length(), 0);
				}

				if(Util.gUnderlineType == Util.ONLY_UNDERLINE || Util.gUnderlineType == Util.BOTH_UNDERLINE_HIGHLIGHT) {
					sText.setSpan(new UnderlineSpan(), iIndexBlank, VerseContent.length(), 0);
					sText.setSpan(new ForegroundColorSpan(Util.gUnderlineColor), iIndexBlank, VerseContent.length(), 0);
				}

				if(Util.gUnderlineType == Util.ONLY_FONTCOLOR || Util.gUnderlineType == Util.BOTH_HIGHLIGHT_FONTCOLOR) {
					sText.setSpan(new ForegroundColorSpan(Util.gUnderlineColor), iIndexBlank, VerseContent.length(), 0);
				}

				if(mIsBold) {
					sText.setSpan(new StyleSpan(Typeface.BOLD), iIndexBlank, VerseContent.length(), 0);
				}

				// For a checked row, a span in the inverted font color is added after the
				// underline-color span, so it is drawn over it. The row backgrounds below then
				// take the underline color.
				if(isChecked && mUnderlinePositions.contains(position)) {
					if(Util.gUnderlineType == Util.ONLY_FONTCOLOR || Util.gUnderlineType == Util.ONLY_UNDERLINE) {
						if(Util.gUnderlineType == Util.ONLY_FONTCOLOR)
							sText.setSpan(new ForegroundColorSpan(fontColor), iIndexBlank, VerseContent.length(), 0);

						if(Util.gUnderlineType == Util.ONLY_UNDERLINE) {
							sText.setSpan(new UnderlineSpan(), iIndexBlank, VerseContent.length(), 0);
							sText.setSpan(new ForegroundColorSpan(fontColor), iIndexBlank, VerseContent.length(), 0);
						}
					}
				}
			}

			else if (!BibleName.equals("") && Util.getVersionCode(mContext.getResources(), Util.getBibleIndex(mContext.getResources(), BibleName)).toLowerCase().equals("engkjv")){
				label.setText(Html.fromHtml(VerseContent.replace("[","<i>").replace("]","</i>")));
			}

			else if (Util.BibleVer.toLowerCase().equals("engkjv") && BibleName.equals("")){
				label.setText(Html.fromHtml(VerseContent.replace("[","<i>").replace("]","</i>")));
			}
			else
			{
				label.setText(VerseContent);
			}

			label.setTextSize(mTextSize);


			if(isChecked && mUnderlinePositions.contains(position) && (Util.gUnderlineType == Util.ONLY_FONTCOLOR || Util.gUnderlineType == Util.ONLY_UNDERLINE)) {
				numberLine.setBackgroundColor(Util.gUnderlineColor);
				label.setBackgroundColor(Util.gUnderlineColor);
				numInVerseLine.setBackgroundColor(Util.gUnderlineColor);
				verseContenxtLine.setBackgroundColor(Util.gUnderlineColor);
			} else {
				numberLine.setBackgroundColor(backgroundColor);
				label.setBackgroundColor(backgroundColor);
				numInVerseLine.setBackgroundColor(backgroundColor);
				verseContenxtLine.setBackgroundColor(backgroundColor);
			}

			label.setTextColor(fontColor);
			numInVerseLine.setTextColor(fontColor);
			label.setLineSpacing(mLineSpacing, 1.0f);
			// The flag is cleared as well as set, because a recycled view keeps the paint flags of
			// its previous row.
			if(mIsBold) {
				label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			} else {
				label.setPaintFlags(label.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
			}
			// set font size for verse Number
			numInVerseLine.setTextSize(mTextSize * (Util.gSmallVerseNum ? 0.8f : 1.0f));

		}
	}


	/**
	 * Assumes the context is a VerseList. The row position is captured when the listener is built.
	 */
	View.OnClickListener getOnClickListener(final int position)
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				((VerseList)mContext).showMemo(position);
			}
		};
	}

	View.OnClickListener getOnClickListenerForMP3(final int position)
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				((VerseList)mContext).playMP3(position);
			}
		};
	}

	public void setCurrentBibleVer (String BibleVer) {
        this.currentBibleVer = BibleVer;
    }

 	/**
 	 * Only setBackgroundColor, setTextSize and setTextColor refresh the list. The other setters
 	 * need the host to refresh it or to change the setting before the list is drawn.
 	 */
 	public void setBackgroundColor (int color) {
 		mBackgroundColor = color;
 		notifyDataSetChanged();
	}
 	public void setTextSize (float size) {
 		mTextSize = size;
 		notifyDataSetChanged();
 	}
 	public void setTextColor (int color) {
 		mFontColor = color;
 		notifyDataSetChanged();
	}

	public void setLineSpacing (float size) { mLineSpacing = size; }
 	public int getBackgroundColor () {
		return mBackgroundColor;
	}
 	public int getFontColor () {
		return mFontColor;
	}
 	public int getBackgroundColor (int color) {
 		return mBackgroundColor;
	}
 	public int getFontColor (int color) {
		return mFontColor;
	}
 	public void setVersionCount(int versionCount) {
 		mVersionCount = versionCount;
 	}

	public void setIsNoMargin(boolean flagValue) {
		isNoMarginLayout = flagValue;
	}

	public void setIsMemoDisplaying(boolean flagValue) {
		isDisplayMemo = flagValue;
	}

	public void setIsBold(boolean flagValue){
		mIsBold = flagValue;
	}


	/**
	 * These symbols are prefixed to the verse text in the no-margin layout to mark a memo or an
	 * mp3.
	 */
	String mMemoString ="★";
	String mMP3String ="♬";

}
