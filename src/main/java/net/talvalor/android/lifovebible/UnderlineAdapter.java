package net.talvalor.android.lifovebible;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Each item string is "Book chapter:verse text(Translation)", on one line. It is shown as
 * MemoAdapter shows "number\ncontent": the part up to the first space after the colon
 * ("Book chapter:verse") as the number, the rest as the content.
 */
public class UnderlineAdapter extends MemoAdapter {

public UnderlineAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects) {
	super(context, textViewResourceId, objects);
}

@Override
void setItemStyle(View item, String verse) {
	// Book names may hold spaces, so the cut is the first space after the colon. Without one the
	// whole item is the content.
	int cut = verse.indexOf(' ', verse.indexOf(':') + 1);
	super.setItemStyle(item, cut < 0 ? "\n" + verse : verse.substring(0, cut) + "\n" + verse.substring(cut + 1));
}
}
