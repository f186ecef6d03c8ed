/*
 * Renders each string as a verse-number view and a content view, split at the first newline. Text
 * size, line spacing and colours come from Util globals, which getView reads again on every call,
 * so later style changes reach rows when they are redrawn. The context must be an Activity,
 * because its inflater is used for new rows.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MemoAdapter extends ArrayAdapter<String> {
Context mContext;
int mTextViewResourceId;
ArrayList<String> mVerses;
float mTextSize=20;
float mLineSpacing=0;
int mFontColor=Color.LTGRAY;
int mBackgroundColor=Color.BLACK;

public MemoAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects) {
	super(context, textViewResourceId, objects);
	
	mTextViewResourceId=textViewResourceId;
	mContext=context;
	mVerses=objects;		
	
	mTextSize=Util.gTextSize;
	mLineSpacing=Util.gLineSpacing;
	mBackgroundColor= Util.gBackgroundColor;
	mFontColor= Util.gTextColor;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	View item=convertView;
	if (item == null) {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		// Rows are inflated only when no recycled view is handed in; recycled rows are restyled in
		// full by setItemStyle.
		item = inflater.inflate(mTextViewResourceId, null);
	}
	
	// Read again on every call so that rows drawn after a settings change pick up the new values.
	mTextSize=Util.gTextSize;
	mLineSpacing=Util.gLineSpacing;
	mBackgroundColor= Util.gBackgroundColor;
	mFontColor= Util.gTextColor;
	
	setItemStyle(item, mVerses.get(position));
	
	return item;
}

void setItemStyle(View item, String verse) {
	
	TextView num = (TextView) item.findViewById(R.id.verse_num);
	TextView label = (TextView) item.findViewById(R.id.verse_content);

	// Needs at least one newline, otherwise parts[1] does not exist; the text after it may be empty.
	String[] parts = verse.split("\n", 2);
	num.setText(parts[0]);
	label.setText(parts[1]);

	// The number is drawn at three quarters of the text size, so a size of 20 gives 15.
	num.setTextSize(mTextSize* 0.75f);
	num.setTextColor(mFontColor);
	num.setBackgroundColor(mBackgroundColor);
	label.setTextSize(mTextSize);
	// The first argument adds extra spacing on top of the normal height, and the multiplier of 1
	// leaves that height unscaled.
	label.setLineSpacing(mLineSpacing, 1f); 
	label.setTextColor(mFontColor);
	label.setBackgroundColor(mBackgroundColor);
}
}
