/*
 * Lets the user reorder the installed translations by drag and drop and pick a text color for each
 * one, saving the result when the activity stops. The displayed names live in one list shared with
 * the adapter, so reordering that list and notifying the adapter updates the screen. A drop only
 * moves an item after a drag has been reported, and onStop rewrites the whole stored order from
 * the list.
 */
package net.talvalor.android.lifovebible.dndlist;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.talvalor.android.lifovebible.BibleDbAdapter;
import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * This activity is to set translation order for drag & drop
 */
public class DndTransActivity extends ListActivity implements DndListView.DragListener, DndListView.DropListener {
    /**
     * Set on each row click to the clicked translation's version code; it is static so it can be
     * read outside this instance.
     */
    public static String mClickedVerCode;
    DndListView dndListView;
    private ArrayList<String> data = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
    private BibleDbAdapter mDbHelper;
    private boolean isDnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dndlist);

        dndListView = (DndListView) findViewById(android.R.id.list);

        Util.setTitle(this, getResources().getString(R.string.text_ver_setting));

        mDbHelper = new BibleDbAdapter(this);

        // The row order follows the order returned here, with one name per existing version code.
        ArrayList<String> arrBibleCode = Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(this));
        for (String bibleVerCode : arrBibleCode) {
            data.add(Util.getBibleVerName(getResources(), bibleVerCode));
        }

        mAdapter = new DndAdapter(this, R.layout.dnd_list_item, data);
        setListAdapter(mAdapter);
        dndListView.setDragListener(this);
        dndListView.setDropListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void refreshListView() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void drag(int from, int to) {
        if (!isDnd) {
            isDnd = true;
        }
    }

    @Override
    public void drop(int from, int to) {
        if (isDnd) {
            if (from != to) {
                // Moves one item: with [A, B, C], drop(0, 2) removes A to leave [B, C], then
                // inserts it at 2 to give [B, C, A]. If from equals to, isDnd stays set.
                data.add(to, data.remove(from));
                isDnd = false;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDbHelper.open();
        // The stored order is cleared before rewriting, so only the current list remains.
        mDbHelper.deleteAllVerSetting();
        ArrayList<String> arrBibleCode = new ArrayList<String>();
        for (String verName : data) {
            arrBibleCode.add(Util.getVersionCode(getResources(), Util.getBibleIndex(getResources(), verName)));
        }
        mDbHelper.createVerOrder(arrBibleCode, Util.gVerTextColor);
        mDbHelper.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mClickedVerCode = Util.getVersionCode(getResources(), Util.getBibleIndex(getResources(), data.get(position)));
        // dialog for the translation's text color
        showDialog(Util.VER_TEXT_COLOR_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return Util.getDialog(this, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Removing the dialog means the next showDialog builds a fresh one through onCreateDialog.
        removeDialog(id);
    }
}
