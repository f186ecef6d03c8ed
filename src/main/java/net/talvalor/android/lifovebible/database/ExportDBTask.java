package net.talvalor.android.lifovebible.database;

import java.io.File;

import net.talvalor.android.lifovebible.BibleDbAdapter;
import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * Copies the app's database file to the backup file in the data folder (Util.gDataRoot).
 */
public class ExportDBTask extends DBCopyTask {

	@Override
	int inProgressMessage() {
		return R.string.text_backup_in_progress;
	}

	@Override
	protected Integer doInBackground(Void... args) {
		File db = act.getDatabasePath(BibleDbAdapter.DATABASE_NAME);
		if (db.exists() && copy(db, new File(Util.gDataRoot, BACKUP_NAME)))
			return R.string.text_backup_successfully;
		return R.string.text_backup_failed;
	}
}
