package net.talvalor.android.lifovebible.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.talvalor.android.lifovebible.BibleDbAdapter;
import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * Copies the app's database file to the backup file in the data folder (Util.gDataRoot). The
 * result is the id of the message that tells the outcome.
 */
public class ExportDBTask extends AsyncTask<Void, Void, Integer> {

	/** Name of the backup file in the data folder; ImportDBTask restores from it. */
	static final String BACKUP_NAME = "bible_backup.db";

	private ProgressDialog dialog = null;
	private Activity act;

	/**
	 * Must be called before execute().
	 */
	public void setContext(Activity act) {
		this.act = act;
		dialog = new ProgressDialog(act);
	}

	@Override
	protected void onPreExecute() {
		// After a reader's back key the screen is already finishing, so only the outcome is shown.
		if (!act.isFinishing()) {
			dialog.setMessage(act.getResources().getString(R.string.text_backup_in_progress));
			dialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... args) {
		File db = act.getDatabasePath(BibleDbAdapter.DATABASE_NAME);
		if (db.exists() && copy(db, new File(Util.gDataRoot, BACKUP_NAME)))
			return R.string.text_backup_successfully;
		return R.string.text_backup_failed;
	}

	@Override
	protected void onPostExecute(Integer message) {
		if (dialog.isShowing())
			dialog.dismiss();
		Util.showMessage(act, act.getResources().getString(R.string.text_notice),
				act.getResources().getString(message));
	}

	/** Copies one file over another; false when it could not. */
	static boolean copy(File from, File to) {
		to.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
