/*
 * Supplies the rows of a book list. Each row inflates the given layout, shows the item's name, and
 * paints its background from the matching entry of mReadStates. setReadStates and setTextSize
 * store the value and call notifyDataSetChanged, so the visible rows are rebuilt through getView.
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

import java.util.Arrays;
import java.util.List;

/**
 * Book names of one testament. Each row is coloured by how much of the book is read.
 * getItem returns the shown name, also while the list is filtered by typing.
 */
public class BookAdapter extends ArrayAdapter<String> {
Context mContext;
int mTextViewResourceId;
List<String> mBookNames;
int mTestament; // 0: Old Testament, 1: New Testament
int[] mReadStates;
/**
 * 0 keeps the layout's own size; only positive values are applied.
 */
float mTextSize=0;

public BookAdapter(Context context, int textViewResourceId,
			String[] objects, int testament) {
	super(context, textViewResourceId, R.id.book_name, objects);
	
	mTextViewResourceId=textViewResourceId;
	mContext=context;
	// Arrays.asList keeps the full original list for indexOf in getView, whatever the adapter's
	// filter currently shows.
	mBookNames=Arrays.asList(objects);
	mTestament=testament;
}

/**
 * One state per book of this testament, in book order: Util.READ_ALL, Util.READING or
 * Util.READ_NOTHING.
 */
public void setReadStates(int[] states) {
	mReadStates=states;
	notifyDataSetChanged();
}

public void setTextSize(float size) {
	mTextSize=size;
	notifyDataSetChanged();
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	View item=convertView;
	if (item == null) {
		// The context must be an Activity.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		item = inflater.inflate(mTextViewResourceId, null);
	}
	
	TextView name = (TextView) item.findViewById(R.id.book_name);
	String bookName = getItem(position);
	name.setText(bookName);
	if (mTextSize > 0)
		name.setTextSize(mTextSize);

	// The state is found by name, because a filtered list shows fewer rows than books.
	int state = Util.READ_NOTHING;
	// With duplicate names, indexOf returns the first one, so both rows get that book's state.
	int bookIndex = mBookNames.indexOf(bookName);
	// A missing or too short state array leaves the row transparent instead of throwing.
	if (mReadStates != null && bookIndex >= 0 && bookIndex < mReadStates.length)
		state = mReadStates[bookIndex];

	if (state == Util.READ_ALL)
		name.setBackgroundColor(Util.gColorForChecked);
	else if (state == Util.READING)
		name.setBackgroundColor(Util.gColorForReading);
	else
		name.setBackgroundColor(Color.TRANSPARENT);
	
	return item;
}
}
