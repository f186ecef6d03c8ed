/*
 * Builds each row of the drag-and-drop list of translation names and colors each name from a
 * per-version color table. While inflating a new row, it also measures the drag tab's text and
 * publishes that width through a static field on DndListView.
 */
package net.talvalor.android.lifovebible.dndlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

public class DndAdapter extends ArrayAdapter<String> {
    int mTextViewResourceId;
    Context mContext;
    ArrayList<String> mVersions;

    public DndAdapter(Context context, int textViewResourceId, ArrayList<String> versions) {
        super(context, textViewResourceId, versions);
        mTextViewResourceId = textViewResourceId;
        mContext = context;
        mVersions = versions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            // The cast requires the context given to the constructor to be an Activity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            listItem = inflater.inflate(mTextViewResourceId, null);
            TextView tvDndTab = (TextView) listItem.findViewById(R.id.dnd_tab);
            Rect bounds = new Rect();
            Paint textPaint = tvDndTab.getPaint();
            // The width is measured only when a row is first inflated; recycled rows reuse the
            // value already stored.
            textPaint.getTextBounds(tvDndTab.getText().toString(), 0, tvDndTab.getText().length(), bounds);
            DndListView.dndTabWidth = bounds.width();
        }
        TextView tvVerName = (TextView) listItem.findViewById(R.id.version_name);
        listItem.setBackgroundColor(Util.gBackgroundColor);
        // The displayed name maps to a Bible index, then to a version code, and that code is the
        // key into Util.gVerTextColor.
        Integer textColor = Util.gVerTextColor.get(Util.getVersionCode(mContext.getResources(),
                Util.getBibleIndex(mContext.getResources(), mVersions.get(position))));
        // A missing or zero color falls back to the global text color.
        if(textColor != null && textColor != 0) {
            tvVerName.setTextColor(textColor);
        } else {
            tvVerName.setTextColor(Util.gTextColor);
        }
        tvVerName.setText(mVersions.get(position));

        return listItem;
    }
}
