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

import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * What ExportDBTask and ImportDBTask share: a progress dialog while the database file is copied,
 * then a message. doInBackground returns the id of the message that tells the outcome.
 */
abstract class DBCopyTask extends AsyncTask<Void, Void, Integer> {

	/** Name of the backup file in the data folder. */
	static final String BACKUP_NAME = "bible_backup.db";

	private ProgressDialog dialog = null;
	Activity act;

	/** The id of the message shown while the task runs. */
	abstract int inProgressMessage();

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
			dialog.setMessage(act.getResources().getString(inProgressMessage()));
			dialog.show();
		}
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
