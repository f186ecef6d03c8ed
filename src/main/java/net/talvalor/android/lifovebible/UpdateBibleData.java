package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads again every installed translation whose data file on the server differs in size from
 * the one in Util.gDataRoot. Started by Util's UPDATE_BIBLE_DATA dialog.
 */
public class UpdateBibleData extends Activity {

	final int UPDATE_SUCCESS = 0;
	final int UPDATE_FAIL = 1;

	ProgressBar progressBar;
	TextView textResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatebibledata);
		// Keeps the screen on so it does not turn off during a long download.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textResult = (TextView) findViewById(R.id.textResult);

		new UpdateJob().execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setTitle(R.string.alert_dialog_notice)
				.setMessage(id == UPDATE_SUCCESS ? R.string.txt_update_result_success : R.string.txt_cant_update)
				.setPositiveButton(R.string.alert_dialog_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();
	}

	private class UpdateJob extends AsyncTask<Void, Integer, Boolean> {

		/* code, url, code, url, ... */
		ArrayList<String> toUpdate;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Util.getBibleCodeToBeUpdated gives an empty list when the server is down too.
			if (!Util.isSeverAlive())
				return false;
			toUpdate = Util.getBibleCodeToBeUpdated(UpdateBibleData.this);

			byte[] buffer = new byte[2048];
			for (int i = 0; i < toUpdate.size(); i += 2) {
				InputStream fin = null;
				FileOutputStream save = null;
				try {
					URLConnection connection = new URL(toUpdate.get(i + 1)).openConnection();
					long size = connection.getContentLength();
					fin = connection.getInputStream();
					save = new FileOutputStream(new File(Util.gDataRoot, toUpdate.get(i) + ".lfa"));
					long downloaded = 0;
					int nReadByte;
					while ((nReadByte = fin.read(buffer)) != -1) {
						save.write(buffer, 0, nReadByte);
						downloaded += nReadByte;
						publishProgress(i, (int) (size > 0 ? downloaded * 100 / size : 0));
					}
				} catch (IOException e) {
					return false;
				} finally {
					// a failure partway still closes both streams
					Util.close(save, fin);
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[1]);
			textResult.setText(getResources().getString(R.string.text_updating_bible_data,
					toUpdate.get(progress[0]), progress[1]));
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			showDialog(updated ? UPDATE_SUCCESS : UPDATE_FAIL);
		}
	}
}
