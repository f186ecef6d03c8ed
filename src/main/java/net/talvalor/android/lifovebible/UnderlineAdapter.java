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

/**
 * Each item string is "Book chapter:verse text(Translation)", on one line. The part up to the first
 * space after the colon ("Book chapter:verse") is shown as the number, the rest as the content.
 */
public class UnderlineAdapter extends ArrayAdapter<String> {
Context mContext;
int mTextViewResourceId;
ArrayList<String> mVerses;
float mTextSize=20;
float mLineSpacing=0;
int mFontColor=Color.LTGRAY;
int mBackgroundColor=Color.BLACK;

public UnderlineAdapter(Context context, int textViewResourceId,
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
		// The context must be an Activity.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		item = inflater.inflate(mTextViewResourceId, null);
	}
	
	// The global style is re-read on every call, as in MemoAdapter.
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

	// Book names may hold spaces, so the cut is the first space after the colon. Without one the
	// whole item is the content.
	int cut = verse.indexOf(' ', verse.indexOf(':') + 1);
	if (verse.indexOf(':') < 0 || cut < 0) {
		num.setText("");
		label.setText(verse);
	} else {
		num.setText(verse.substring(0, cut));
		label.setText(verse.substring(cut + 1));
	}

	// The number is shown at 75% of the text size, as in MemoAdapter.
	num.setTextSize(mTextSize* 0.75f);
	num.setTextColor(mFontColor);
	num.setBackgroundColor(mBackgroundColor);
	label.setTextSize(mTextSize);
	label.setLineSpacing(mLineSpacing, 1f); 
	label.setTextColor(mFontColor);
	label.setBackgroundColor(mBackgroundColor);
}
}
