package net.talvalor.android.lifovebible.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;

import net.talvalor.android.lifovebible.BibleDbAdapter;
import net.talvalor.android.lifovebible.R;
import net.talvalor.android.lifovebible.Util;

/**
 * Copies the backup file made by ExportDBTask over the app's database file; the store opens the
 * restored file the next time it is opened. The result is the id of the message that tells the
 * outcome.
 */
public class ImportDBTask extends AsyncTask<Void, Void, Integer> {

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
		if (!act.isFinishing()) {
			dialog.setMessage(act.getResources().getString(R.string.text_restore_in_progress));
			dialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... args) {
		File backup = new File(Util.gDataRoot, ExportDBTask.BACKUP_NAME);
		if (!backup.exists())
			return R.string.text_cant_be_restored;
		if (ExportDBTask.copy(backup, act.getDatabasePath(BibleDbAdapter.DATABASE_NAME)))
			return R.string.text_restore_successfully;
		return R.string.text_restore_failed;
	}

	@Override
	protected void onPostExecute(Integer message) {
		if (dialog.isShowing())
			dialog.dismiss();
		Util.showMessage(act, act.getResources().getString(R.string.text_notice),
				act.getResources().getString(message));
	}
}
