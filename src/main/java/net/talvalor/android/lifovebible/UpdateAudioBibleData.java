/*
 * Checks the local audio Bible files against a server and downloads again any file that is missing
 * or whose size differs, showing progress on screen and in an ongoing notification. onCreate
 * starts a worker thread that looks for any connected network and then probes the server with a
 * sample file; back on the UI thread it shows dialog 0 (no network), 1 (server down) or 3 (offer
 * to repair). Answering yes to dialog 3 runs DoComplecatedJob, which checks the .lfa file first
 * and then every chapter mp3, using updatible to decide and update to download with up to three
 * retries. The job and the activity share strCurrentChapter and the two counters, which feed the
 * notification title, the progress text and the final dialog 5, 6 or 7.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;

public class UpdateAudioBibleData extends Activity {

	/**
	 * Indeterminate and not cancelable; it is shown while the worker thread probes the server, and
	 * the worker reaches it only through runOnUiThread.
	 */
	ProgressDialog pDialog;

	ProgressBar progressBar; // progress bar for audio data
	TextView textResult; // progress text for audio data
	/**
	 * Null until the user agrees in dialog 3; it is kept so that the cancel dialog (8) can stop
	 * the running job.
	 */
	DoComplecatedJob mytask;
	Thread worker;
	/**
	 * nm and notificationBuilder are set only by createRecoveryNotifier, so the update methods
	 * that use them must not run before it.
	 */
	NotificationManager nm;
	NotificationCompat.Builder notificationBuilder;

	String currentFile = "";
	/**
	 * Either "lfa" while the .lfa file is checked, or a book name plus a chapter number; the value
	 * "lfa" leaves out the chapter word in the titles and the progress text.
	 */
	String strCurrentChapter = "";

	// counter for logging
	int numDownloadFailure = 0;
	int numCorruptedFiles = 0;

	// the audio server; the system property lifovebible.audioServerRoot points it elsewhere
	String audioDataDownloadPath = System.getProperty("lifovebible.audioServerRoot", "http://www.audiobible.example/data/") + "mp3/"
			+ "kornkrv_hs";

	/**
	 * Both URLs read the same system property, so one override moves both; unlike the mp3 folder,
	 * this path has no "mp3/" segment.
	 */
	String lfaDownloadPath = System.getProperty("lifovebible.audioServerRoot", "http://www.audiobible.example/data/")
			+ "kornkrv_hs" + ".lfa";

	/**
	 * One fixed id, so create, update and cancel all act on the same notification.
	 */
	int NOTIFICATION_ID = 2;

	/**
	 * Sets up the views, makes sure book names are loaded, then starts the server check; nothing
	 * is downloaded until the user accepts dialog 3.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onResume();

		setContentView(R.layout.updateaudiobibledata);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textResult = (TextView) findViewById(R.id.textResult);

		// The job labels chapters with these names; they are loaded from the name-option
		// preference only when nothing has loaded them yet.
		if (Util.gArrayForBookNameOption1 == null) {
			Util.act = this;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(settings.getString(
					"booknameoption1_preference", getResources().getString(R.string.default_book_name_option_1)));
		}

		pDialog = new ProgressDialog(this);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);

		// worker is a field of this instance, so it is null here on each new activity and the
		// check runs once per onCreate.
		if (worker == null) {
			worker = new Thread(new Runnable() {

				public void run() {

					// check network connection

					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo[] info = cm.getAllNetworkInfo();
					boolean isInternetConnected = false;

					// Any connected interface counts as online; the loop stops at the first one
					// found.
					for (int i = 0; i < info.length; i++) {
						if (info[i].isConnected()) {
							isInternetConnected = true;
							break;
						}
					}

					// Both failure paths set Util.gInitialDownloadCancelled before their dialog,
					// and closing either dialog finishes the activity.
					if (isInternetConnected == false) {
						// ask to connect network
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.cancel();
								Util.gInitialDownloadCancelled = true;
								showDialog(0);
							}
						});
					} else {
						// Check server connection
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.setTitle(getResources().getString(
										R.string.text_server_connecting));
								pDialog.setMessage(getResources().getString(
										R.string.text_waiting));
								pDialog.show();
							}
						});

						// isSeverAlive does network I/O, so it runs here on the worker thread
						// while the progress dialog is shown on the UI thread.
						if (isSeverAlive() == false) {
							runOnUiThread(new Runnable() {
								public void run() {
									pDialog.cancel();
									Util.gInitialDownloadCancelled = true;
									showDialog(1);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									pDialog.cancel();
									showDialog(3);
								}
							});
						}
					}
				}
			});

			worker.start();
		}
	}

	/**
	 * The notification is ongoing and not auto-cancelled, so it stays until cancelRecoveryNotifier
	 * runs; tapping it brings back this screen through a launcher-style intent, and
	 * FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0.
	 */
	void createRecoveryNotifier() {
		Intent notificationIntent = new Intent(this, UpdateAudioBibleData.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);

		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder
				.setContentTitle(getNotificationContentTitle())
				.setContentText(
						getResources()
								.getString(
										R.string.notification_return_to_audio_recovery_screen))
				.setSmallIcon(R.drawable.icon).setContentIntent(contentIntent)
				.setAutoCancel(false)
				.setOngoing(true).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL);

		// if lollipop, set lollipop notification style
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// with default you can show public message at lock-screen
			notificationBuilder
					.setCategory(Notification.CATEGORY_MESSAGE)
					.setPriority(Notification.PRIORITY_HIGH)
					.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		// This replaces the DEFAULT_ALL set above, so the notification is posted without default
		// sound, vibration or lights.
		notificationBuilder.setDefaults(0);

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Posting again with the same id changes the title of the existing notification in place.
	 */
	void updateRecoveryNotifier() {
		notificationBuilder.setContentTitle(getNotificationContentTitle());

		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * The null check lets the close buttons call this even when no job has run and no notification
	 * was ever created.
	 */
	void cancelRecoveryNotifier() {
		if (nm != null) {
			nm.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * For example, with strCurrentChapter set to a book name and "3" the title is the audio-data
	 * text, that label, the chapter word and the recovering text; for "lfa" the chapter word is
	 * left out.
	 */
	String getNotificationContentTitle() {
		return getResources().getString(R.string.text_audio_data)
				+ " "
				+ strCurrentChapter
				+ (strCurrentChapter.equals("lfa") ? "" : getResources()
						.getString(R.string.text_chapter)) + " "
				+ getResources().getString(R.string.text_recovering);
	}

	/**
	 * Dialogs 5, 6 and 7 call this to leave a final message in the notification, which stays
	 * ongoing until a close button or cancel removes it.
	 */
	void updateRecoveryNotifierWhenFinished(String contentTitle) {
		notificationBuilder.setContentTitle(contentTitle);
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity's managed-dialog mechanism calls this only the first time each id is shown,
		// so the notifier updates in cases 5, 6 and 7 and the counts in case 6 are taken at that
		// first creation; an unknown id gives null.
		AlertDialog dialog;

		switch (id) {
		case 0: // Ask to connect network
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_check_internet)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelRecoveryNotifier();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					}).create();
			break;
		case 1: // Connection failure message
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_sever_not_available)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelRecoveryNotifier();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {

							finish();
						}
					}).create();
			break;
		// Declining needs no notifier cleanup because the notification is only created once the
		// job starts.
		case 3: // ask corrupted audio data fix
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_set_as)
					.setTitle(R.string.title_fix_audio_bible)
					.setMessage(R.string.text_qeustion_fix_corrupted_audio_file)
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A new task object is made here because an AsyncTask instance
									// can be executed only once.
									mytask = new DoComplecatedJob();
									mytask.execute();
								}
							}).create();
			break;
		case 5: // installation result failure
			updateRecoveryNotifierWhenFinished(getResources().getString(
					R.string.txt_audio_install_result_fail));

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_audio_install_result_fail)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelRecoveryNotifier();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {

							cancelRecoveryNotifier();
							finish();
						}
					}).create();

			break;
		case 6: // installation result successful
			updateRecoveryNotifierWhenFinished(getResources().getString(
					R.string.txt_recovery_result_success));

			// Example: with 10 flagged files of which 2 still failed after their retries, the
			// message shows corrupted 10, success 8, failure 2.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(
							(getResources()
									.getString(R.string.txt_recovery_result_success)
									+ " "
									+ getResources().getString(
											R.string.txt_corrupted_file)
									+ ": "
									+ numCorruptedFiles
									+ ", "
									+ getResources().getString(
											R.string.txt_success_cnt) + ": "
									+ (numCorruptedFiles - numDownloadFailure)
									+ ", "
									+ getResources().getString(
											R.string.txt_failure_cnt) + ": " + numDownloadFailure))
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelRecoveryNotifier();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							cancelRecoveryNotifier();
							finish();
						}
					}).create();

			break;

		case 7: // Error message of audio file is not exist in the server
			updateRecoveryNotifierWhenFinished(getResources().getString(
					R.string.txt_audio_file_not_available));

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_audio_file_not_available)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelRecoveryNotifier();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {

							cancelRecoveryNotifier();
							finish();
						}
					}).create();

			break;

		case 8: // Cancel recovery
			// Yes cancels the job, interrupting its thread, removes the notification and finishes
			// the activity; no leaves the job running.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_cancel_recovery)
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									if (mytask != null) {
										mytask.cancel(true);
									}

									cancelRecoveryNotifier();
									finish();
								}
							}).create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onBackPressed() {
		showDialog(8);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key consumes it, so the default back handling does not
		// finish the activity; onBackPressed shows the same dialog for paths that reach it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(8);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The server counts as alive only when the sample file's reported content length equals the
	 * expected value; an exception, a missing length (-1) or any other length gives false. The
	 * connection is used only to read the headers.
	 */
	boolean isSeverAlive() {
		boolean result = false;

		// check with a sample file to see the server is alive
		try {
			// server is alive if the sample file has the expected length
			URL url = new URL(audioDataDownloadPath + File.separator
					+ "19_117.mp3");

			long length = url.openConnection().getContentLength();
			if (length == 230521) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	private class DoComplecatedJob extends AsyncTask<Void, Integer, Void> {

		boolean isFileNotFoundException = false;
		boolean isUnknownHostException = false;
		boolean isExcpetion = false;

		/**
		 * The same folder that doInBackground creates; update writes the chapter files here.
		 */
		String audioFileRoot = Util.gDataRoot + File.separator + "mp3"
				+ File.separator + "kornkrv_hs";

		@Override
		protected void onPreExecute() {
			textResult.setText(getResources().getString(R.string.text_recovering)
					+ "0"
					+ getResources().getString(R.string.text_downloading2));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// make audio data directory at local
			String internalPath = Util.gDataRoot + File.separator + "mp3"
					+ File.separator + "kornkrv_hs";

			// mkdirs also creates missing parent folders; its result is not checked, so a failure
			// shows up only later, when update cannot open the file for writing.
			boolean isExist = new File(internalPath).exists();

			if (isExist == false) {

				new File(internalPath).mkdirs();
			}

			// restricted (lfa path)
			String restrictPath = Util.gDataRoot + File.separator + "restrict";

			isExist = new File(restrictPath).exists();

			if (isExist == false) {

				new File(restrictPath).mkdirs();
			}

			// Check audio bible files upgrades
			updateAudioBibleFiles();

			return null;
		}

		/**
		 * Runs on the UI thread with the percentage passed to publishProgress; the label and the
		 * counters are read from the shared fields that the background thread writes.
		 */
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
			textResult.setText(strCurrentChapter
					+ (strCurrentChapter.equals("lfa") ? "" : getResources()
							.getString(R.string.text_chapter)) + " "
					+ getResources().getString(R.string.text_recovering) + " "
					+ progress[0]
					+ getResources().getString(R.string.text_downloading2)
					+ "\n(" + getResources().getString(R.string.txt_success_cnt)
					+ ": " + (numCorruptedFiles - numDownloadFailure) + ", "
					+ getResources().getString(R.string.txt_failure_cnt) + ": "
					+ numDownloadFailure + ")");
		}

		@Override
		protected void onPostExecute(Void result) {

			// isExcpetion is set by the catch blocks in update; a FileNotFoundException, which URL
			// streams raise when an HTTP server answers not found, picks the not-available dialog
			// over the general failure.
			if (isExcpetion) {
				if (isFileNotFoundException) {
					// Audio file not available at server
					showDialog(7);
				} else {
					// Audio recovery failures
					showDialog(5);
				}
			} else {
				// Audio recovery finished
				showDialog(6);
			}
		}

		@Override
		protected void onCancelled() {
			super.cancel(true);
		}

		/**
		 * Adds up the chapters of all books to get percentages, handles the .lfa file first, then
		 * walks the books and chapters in order. It returns early when a first download attempt
		 * throws or when the job is cancelled; in those cases no final progress update is
		 * published.
		 */
		void updateAudioBibleFiles() {

			// Create Notifier when recovery starts
			createRecoveryNotifier();

			// Count number of all chapters
			int allChapters = 0;
			for (int book = 0; book < Util.numOfChapters.length; book++) {
				allChapters = allChapters + Util.numOfChapters[book];
			}

			// Check whether LFA file is updatible and update if updatible
			String lfaFilePath = Util.gDataRoot + File.separator
					+ "restrict" + File.separator + "kornkrv_hs" + ".lfa";

			strCurrentChapter = "lfa";

			publishProgress(0); // update UI

			// Update Notifier for preparation
			updateRecoveryNotifier();

			// A failed first attempt at the .lfa file ends the whole run, and onPostExecute then
			// reports the flags that update set.
			if (updatible(lfaFilePath, lfaDownloadPath)) {
				// stop if the LFA file cannot be downloaded
				if (update(lfaFilePath, lfaDownloadPath, true) == false) {
					return;
				}
			}

			// Downloads chapter files
			String currentChapter;
			long currentProgress = 0;
			for (int book = 0; book < Util.numOfChapters.length; book++) {
				for (int chapter = 1; chapter <= Util.numOfChapters[book]; chapter++) {

					// generate download path

					String strAudioBibleFile = String.format("%02d", book + 1)
							+ "_" + chapter + ".mp3";

					// Example: book index 0 and chapter 3 give "01_3.mp3"; the book number is
					// zero-padded to two digits, the chapter number is not.
					String localFilePathAfterDownload = audioFileRoot
							+ File.separator + strAudioBibleFile;

					String dataFilePathInserver = audioDataDownloadPath
							+ File.separator + strAudioBibleFile;

					// count
					currentProgress++;

					currentChapter = Util.gArrayForBookNameOption1[book] + " "
							+ chapter;

					// Example: with 1000 chapters in total, the 250th gives 25; the int cast drops
					// any fraction.
					int progress = (int) ((((float) currentProgress / (float) allChapters) * 100.0));

					strCurrentChapter = currentChapter;
					publishProgress(progress); // update UI

					// Checked once per chapter before any network work, so a cancel takes effect
					// at the next chapter boundary unless the interrupt from cancel(true) stops
					// the current download first.
					if (isCancelled()) {
						return;
					}

					// Update Notifier for preparation
					updateRecoveryNotifier();

					if (updatible(localFilePathAfterDownload, dataFilePathInserver)) {
						if (update(localFilePathAfterDownload,
								dataFilePathInserver, true) == false) {
							return;
						}
						else
						{
							// Counted only when update returns true, which includes files still
							// wrong after their retries; those are also counted in
							// numDownloadFailure.
							numCorruptedFiles++;
						}
					}
				}
			}

			// update UI
			{
				// Publishes 100% again after the loop and refreshes the notification with the last
				// chapter label.
				currentProgress = allChapters;
				int progress = (int) ((((float) currentProgress / (float) allChapters) * 100.0));
				publishProgress(progress);

				// Update Notifier for preparation
				updateRecoveryNotifier();
			}
		}

		/**
		 * Update the audio files
		 * 
		 * @param strAudioBibleFile
		 *            The file in the internal memory
		 * @param dataFilePathInserver
		 *            The file in the external server
		 */
		private boolean update(String strAudioBibleFile,
				String dataFilePathInserver, boolean firstTry) {
			// On the first try an exception returns false and leaves flags set that end the run.
			// Otherwise, if the written file still fails updatible, up to three more attempts
			// follow. If all of them fail, numDownloadFailure grows but true is still returned, so
			// the scan goes on. FileOutputStream overwrites the local file from the start on each
			// attempt.
			currentFile = strAudioBibleFile;

			long curDownloadedSize = 0;
			long curIndividualDownloadedSize = 0;
			InputStream fin = null;
			FileOutputStream save = null;

			try {

				// open remote file
				URL mp3URL = new URL(dataFilePathInserver);
				fin = mp3URL.openStream();
				File resolvedFile = new File(strAudioBibleFile);

				// write to local file
				save = new FileOutputStream(resolvedFile);

				// read from remote file and write copy to loca file
				byte[] buffer = new byte[2048];
				int nReadByte = 0;
				// read returns -1 at the end of the stream; only nReadByte bytes are written,
				// since the last read may fill only part of the buffer.
				while ((nReadByte = fin.read(buffer)) != -1) {
					save.write(buffer, 0, nReadByte);
					curDownloadedSize = curDownloadedSize + nReadByte;
					curIndividualDownloadedSize = curIndividualDownloadedSize
							+ nReadByte;
				}

				// close stream
				save.flush();
				fin.close();
				save.close();

			} catch (FileNotFoundException e) {
				isFileNotFoundException = true;
				isExcpetion = true;
				return false;
			} catch (UnknownHostException e) {
				isUnknownHostException = true;
				isExcpetion = true;
				return false;
			} catch (IOException e) {
				isExcpetion = true;
				return false;
			} finally {
				// a failure partway still closes both streams
				Util.close(save, fin);
			}

			// Retries pass firstTry as false, so they never start retries of their own.
			if (firstTry && updatible(strAudioBibleFile, dataFilePathInserver)) {

				final int ADDITIONAL_TRY_COUNT = 3;
				// a retry that mends the file undoes the failures of the retries before it
				boolean failed = isExcpetion, fileNotFound = isFileNotFoundException;

				for (int i = 0; i < ADDITIONAL_TRY_COUNT; i++) {
					// download one more time
					update(strAudioBibleFile, dataFilePathInserver, false);

					// Retries are judged only by the size check after each attempt, not by their
					// return value; if none of the three matches, the flags set by failed retries
					// stay set and onPostExecute reports a failure even though the scan continued.
					if (!updatible(strAudioBibleFile, dataFilePathInserver)) {
						isExcpetion = failed;
						isFileNotFoundException = fileNotFound;
						return true;
					}
				}

				// if file is corrupted again, then mark it to corrupted
				// file

				numDownloadFailure++;
			}

			return true;
		}

		/**
		 * Check whether update is necessary or not
		 * 
		 * @param strAudioBibleFile
		 *            The file in the internal memory
		 * @param dataFilePathInserver
		 *            The file in the external server
		 * @return whether update is necessary or not
		 */
		boolean updatible(String strAudioBibleFile, String dataFilePathInserver) {
			// Returns true when the local file is missing or its length differs from the server's
			// Content-Length; a missing length header (-1) also counts as different. Each call
			// opens a new connection just to read the headers.
			boolean updateLocalAudioFile = true;

			// 1. check existence of internal file

			File f = new File(strAudioBibleFile);
			if (f.exists() == true) {
				// 2. check size consistency

				try {
					// compare the length of server file and local file
					URL url = new URL(dataFilePathInserver);
					long urllength = url.openConnection()
							.getContentLength();

					if (urllength != f.length()) {
						updateLocalAudioFile = true;
					} else {
						// if two values are same, then no update makes it
						updateLocalAudioFile = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// an existing file is kept when the server cannot be checked
					updateLocalAudioFile = false;
				}
			}

			return updateLocalAudioFile;
		}
	}
}
