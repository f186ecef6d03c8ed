package net.talvalor.android.lifovebible.database;

import java.io.File;

import net.talvalor.android.lifovebible.BibleDbAdapter;
import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * Copies the backup file made by ExportDBTask over the app's database file; the store opens the
 * restored file the next time it is opened.
 */
public class ImportDBTask extends DBCopyTask {

	@Override
	int inProgressMessage() {
		return R.string.text_restore_in_progress;
	}

	@Override
	protected Integer doInBackground(Void... args) {
		File backup = new File(Util.gDataRoot, BACKUP_NAME);
		if (!backup.exists())
			return R.string.text_cant_be_restored;
		if (copy(backup, act.getDatabasePath(BibleDbAdapter.DATABASE_NAME)))
			return R.string.text_restore_successfully;
		return R.string.text_restore_failed;
	}
}
