package net.talvalor.android.lifovebible;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import net.talvalor.android.lifovebible.dndlist.DndTransActivity;

// -----------------------------------------------------------------------------------------------------------------------
// settings: the preferences the screens read on resume, plus entries that open Util's dialogs
// and the data screens
// -----------------------------------------------------------------------------------------------------------------------
public class Settings extends PreferenceActivity {
	/* keys of the entries in res/xml/preferences.xml that open a Util dialog, and its id */
	static final String[] DIALOG_KEYS = { "fontcolor", "bgcolor", "underlinecolor",
			"highlightcolor", "memocolor", "versedividercolor", "allreadcheckedcolor",
			"readingcolor", "change_data_root", "search_default", "bibledata_update",
			"bibledata_del", "bibleaudiodata_delete", "db_backup", "db_restore" };
	static final int[] DIALOG_IDS = { Util.FONTCOLOR_ID, Util.BACKGROUND_ID, Util.UNDERLINE_ID,
			Util.HIGHLIGHT_ID, Util.MEMOCOLOR_ID, Util.VERSEDIVIDERCOLOR_ID, Util.READCOLOR_ID,
			Util.READINGCOLOR_ID, Util.DATAROOT_ID, Util.SEARCH_DEFAULT_ID, Util.UPDATE_BIBLE_DATA,
			Util.DEL_VER, Util.DEL_BIBLEAUDIO, Util.DB_BACKUP, Util.DB_RESTORE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		for (int i = 0; i < DIALOG_KEYS.length; i++) {
			if (DIALOG_KEYS[i].equals(key)) {
				showDialog(DIALOG_IDS[i]);
				return true;
			}
		}
		Class<?> screen = null;
		if ("order_translations".equals(key)) {
			screen = DndTransActivity.class;
		} else if ("bibledata_download".equals(key)) {
			screen = AddBibleData.class;
		} else if ("bibleaudiodata_update".equals(key)) {
			screen = UpdateAudioBibleData.class;
		}
		if (screen != null) {
			startActivity(new Intent(this, screen));
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return Util.getDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Colour, data folder, translation list and search range dialogs take their values when
		// built, so they are rebuilt each time they are shown.
		if (id != Util.DB_BACKUP && id != Util.DB_RESTORE && id != Util.UPDATE_BIBLE_DATA
				&& id != Util.DEL_BIBLEAUDIO) {
			removeDialog(id);
		}
	}
}
