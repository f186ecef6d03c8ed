/*
 * Lets the user pick Bible data files and download them. On each resume it lays out the screen; on
 * the first resume it also starts a worker thread. That thread checks for any connected network,
 * then checks the server, then fetches the downloadable list and fills parallel name, version-code
 * and tick arrays. Every outcome is shown as a dialog through showDialog ids, handled in
 * onCreateDialog. The download button starts an AsyncTask that writes each ticked file under
 * Util.gDataRoot with a progress bar. The task's flags then pick a success or failure dialog, and
 * most dialogs end the activity.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.ArrayList;

public class AddBibleData extends Activity {

	/**
	 * Created only while null, so later onResume calls on the same instance never start a second
	 * check.
	 */
	Thread worker;

	/**
	 * Set by the download button's handler to how many entries were ticked at that moment.
	 */
	int selectedCount;
	/**
	 * Lowercase version code of the file being written when a download failed or was cancelled;
	 * deleteFiles builds the path to remove from it.
	 */
	String currentBibleVer = "";
	static final String LIST_FILE = "biblelist.txt";
	ProgressBar progressBar;
	/**
	 * The three arrays below hold one slot per entry of listOfDownloadable, so index i in each
	 * refers to the same bible.
	 */
	String[] strList;
	String[] strVerCodeList;
	Boolean[] checked;
	ArrayList<DownloadableBibleData> listOfDownloadable;
	/**
	 * Kept so the cancel-confirmation dialog can stop the running download.
	 */
	DoComplecatedJob mytask;

	TextView textResult;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	final int NO_INTERNET = 0;
	final int NO_SERVER = 1;
	final int NO_ADD = 2;
	final int NEW_DOWNLOADABLES = 3;
	final int NO_SELECT = 4;
	final int DOWNLOAD_FAIL = 5;
	final int DOWNLOAD_SUCCESS = 6;
	final int NO_FILE = 7;
	final int CANCEL_DOWNLOAD = 8;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	ProgressDialog pDialog;
	
	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.addbibledata);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textResult = (TextView) findViewById(R.id.textResult);

		// A fresh non-cancellable spinner is built on each resume. The worker shows, retitles and
		// hides it only inside runOnUiThread, because views may be touched only on the UI thread.
		pDialog = new ProgressDialog(this);
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					int i;

					// Check Internet connection first
					boolean isInternetConnected = false;
					// Counts as online if any network reports itself connected; an empty array
					// leaves the flag false.
					ConnectivityManager cm = (ConnectivityManager) AddBibleData.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info[] = cm.getAllNetworkInfo();
					for(i=0; i<info.length;i++) {
						if (info[i].isConnected()){
							isInternetConnected = true;
							break;
						}
					}

					// Each early exit hides the spinner and sets Util.gInitialDownloadCancelled.
					// It then shows a notice whose button or cancel finishes the activity.
					if(isInternetConnected == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.cancel();
								Util.gInitialDownloadCancelled = true;
								showDialog(NO_INTERNET);
							}
						});
						return;
					}
					
					// Check server connection
					runOnUiThread(new Runnable() {
						public void run() {
							pDialog.setTitle(getResources().getString(R.string.text_server_connecting));
							pDialog.setMessage(getResources().getString(R.string.text_waiting));
							pDialog.show();
						}
					});

					// The server check runs here on the worker thread, not inside a UI runnable.
					if(Util.isSeverAlive() == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.cancel();
								Util.gInitialDownloadCancelled = true;
								showDialog(NO_SERVER);
							}
						});
						return;
					}

					runOnUiThread(new Runnable() {
						public void run() {
							pDialog.setTitle(getResources().getString(R.string.text_checking_data_files));
						}
					});
					
					// Names and version codes are copied into the parallel arrays, and checked
					// starts all false to mirror the dialog's ticks.
					listOfDownloadable = Util.getDownloadableList(getResources());
					int sizeOfDownloadable = listOfDownloadable.size();
					checked = new Boolean[sizeOfDownloadable];
					strList = new String[sizeOfDownloadable];
					strVerCodeList = new String[sizeOfDownloadable];
					for (i = 0; i < sizeOfDownloadable; i++) {
						strList[i] = listOfDownloadable.get(i).bibleName;
						strVerCodeList[i] = listOfDownloadable.get(i).bibleVer;
						checked[i] = false;
					}

					// With at least one entry the user chooses; with none the activity explains
					// and ends.
					if (sizeOfDownloadable > 0) {
						// Download New Bibles
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.cancel();
								showDialog(NEW_DOWNLOADABLES);
							}
						});
					}else {
						runOnUiThread(new Runnable() {
							public void run() {
								pDialog.cancel();
								Util.gInitialDownloadCancelled = true;
								showDialog(NO_ADD);
							}
						});
					}

				}
			});
			worker.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android builds a managed dialog once per id and reuses it on later showDialog calls with
		// that id. An id not listed here yields null.
		AlertDialog alertDialog;
		switch (id) {
		case NO_INTERNET:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_check_internet)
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
			return alertDialog;
			
		case NO_SERVER:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_sever_not_available)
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
			return alertDialog;

		case NO_ADD:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_cant_download)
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
			return alertDialog;
			
		case NEW_DOWNLOADABLES:
			// Initial ticks are all off. Because the dialog is reused, later shows keep the user's
			// ticks, which still match checked since the listener records every change.
			boolean[] selStatus = new boolean[listOfDownloadable.size()];
			for(int i=0; i<selStatus.length; i++) selStatus[i] = false;
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_set_as)
					.setTitle(R.string.menu_download)
					.setMultiChoiceItems(strList, selStatus, 
				            new DialogInterface.OnMultiChoiceClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton,
				                        boolean isChecked) {
				                    if (isChecked) {
				                    	// whichButton is the list position here, the same index
				                    	// used by checked and the other arrays.
				                    	checked[whichButton] = true;
				                    } else {
				                    	checked[whichButton] = false;
				                    }
				                }
				            })
					.setPositiveButton(R.string.menu_download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Example: ticks on items 0 and 2 of four give selectedCount 2
									// and start a download. No ticks shows NO_SELECT, which leads
									// back to this list.
									boolean anyChecked = false;
									selectedCount = 0;
									for (int i = 0; i < checked.length; i++)
										if (checked[i]) {
											anyChecked = true;
											selectedCount++;
										}

									if (anyChecked) {
										// to reset Util.mBibleCodes
										Util.mBibleCodes = null;
										
										// An AsyncTask instance can execute only once, so each
										// press creates a new one.
										mytask = new DoComplecatedJob();
										mytask.execute();
									} else {
										runOnUiThread(new Runnable() {
											public void run() {
									        	pDialog.cancel();
												showDialog(NO_SELECT);
											}
										});
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only the Cancel button records the abort in
									// Util.gInitialDownloadCancelled; dismissing with back just
									// finishes.
									Util.gInitialDownloadCancelled = true;
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			return alertDialog;

		case NO_SELECT:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_no_select)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Goes back to the selection list rather than finishing, so
									// the user can tick something.
									showDialog(NEW_DOWNLOADABLES);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showDialog(NEW_DOWNLOADABLES);
						}
					}).create();
			return alertDialog;

		case DOWNLOAD_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_install_result_fail)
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
			return alertDialog;

		case DOWNLOAD_SUCCESS:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_install_result_success)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// to reset Util.mBibleCodes
									Util.mBibleCodes = null;
									
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			return alertDialog;
			
		case NO_FILE:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_file_not_available)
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
			return alertDialog;

		case CANCEL_DOWNLOAD:
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.alert_dialog_notice)
					.setMessage(R.string.txt_cancel_download)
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
									// Yes interrupts the running task, if one exists, and closes
									// the screen; No only dismisses, and any download keeps going.
									if(mytask != null)
										mytask.cancel(true);
									finish();
								}
							}).create();
			return alertDialog;
			
		}

		return null;
	}

	/**
	 * Back never leaves directly; it asks for confirmation first.
	 */
	public void onBackPressed() {
		showDialog(CANCEL_DOWNLOAD);
	}

	/**
	 * Back asks for confirmation first; every other key gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(CANCEL_DOWNLOAD);
		}
		// Returning true for back consumes the key, so the system does not also finish the
		// activity.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Removes the .lfa file named by currentBibleVer; if it is missing, nothing happens. Called
	 * when a cancel is seen in the loop and after any failure in onPostExecute.
	 */
	void deleteFiles() {
		// delete file of failed
		File f = new File(Util.gDataRoot
				+ File.separator
				+ currentBibleVer
				+ ".lfa");
		if (f.exists())
			f.delete();
	}

	/**
	 * Downloads the ticked entries in list order, one file at a time, and reports a combined
	 * percentage. The first failure stops the batch and sets flags that onPostExecute turns into a
	 * dialog.
	 */
	private class DoComplecatedJob extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Written on the background thread and read in onPostExecute. isExcpetion is set alongside
		 * each specific flag, so it alone decides between success and failure.
		 */
		boolean isFileNotFoundException = false;
		boolean isUnknownHostException = false;
		boolean isExcpetion = false;
		boolean isLimitedTraffix = false;

		@Override
		protected void onPreExecute() {
			// Shows 0 percent before the first chunk arrives.
			textResult.setText(getResources().getString(R.string.text_downloading)+"0"+
					getResources().getString(R.string.text_downloading2));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			byte[] buffer = new byte[2048];

			// Creates the data folder and any missing parents.
			boolean bibleFolderExist = (new File(Util.gDataRoot)).exists();
			if (bibleFolderExist == false) {
				File bibleFolder = new File(Util.gDataRoot);
				bibleFolder.mkdirs();
			}
			
			long totalSizeOfFiles = 0, curDownloadedSize = 0;
			int bibleIdx;
			// First pass sums the server-reported sizes of all ticked files, so progress is a
			// share of the whole batch. A size that cannot be fetched is skipped after printing
			// the error.
			for (bibleIdx = 0; bibleIdx < strVerCodeList.length; bibleIdx++) {
				if (checked[bibleIdx] == true) {
					try {
						totalSizeOfFiles += new URL(listOfDownloadable.get(bibleIdx).dataURL).openConnection().getContentLength();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			for (int i = 0; i < strVerCodeList.length; i++) {
				if (checked[i] == true) {
					// Target is the lowercase version code plus .lfa; any existing copy is deleted
					// before writing.
					String filename = strVerCodeList[i].toLowerCase() + ".lfa";
					long curIndividualDownloadedSize = 0;
					InputStream fin = null;
					FileOutputStream save = null;
					try { 
						fin = new URL(listOfDownloadable.get(i).dataURL).openStream();						
	
						File newBible =new File(Util.gDataRoot+File.separator+filename);
						if(newBible.exists() == true)
							newBible.delete();
						
						save = new FileOutputStream(newBible);
	
						int nReadByte;
						
						// Reads up to 2048 bytes per call until read returns -1.
						for (;;) {
							nReadByte = fin.read(buffer);
	
							if (nReadByte == -1) {
								// download is complete
								if(curIndividualDownloadedSize < 684511)
								{
									isExcpetion = true;
									isLimitedTraffix = true;
									currentBibleVer = strVerCodeList[i].toLowerCase();
									return null;
								}
								
								// Normal end of one file; the loop then moves to the next ticked
								// entry.
								save.flush();							
								fin.close();
								save.close();
								break;
							}
	
							save.write(buffer, 0, nReadByte);
							
							// calculate completeness and display
							curDownloadedSize += nReadByte;
							curIndividualDownloadedSize += nReadByte;
							// Percent of the whole batch: with 3,000,000 bytes in total and
							// 750,000 received so far, this publishes 25.
							publishProgress((int)(((float)curDownloadedSize/(float)totalSizeOfFiles)*100.0));
							// Cancellation is polled after each chunk. onPostExecute does not run
							// for a cancelled task, so the partial file must be removed here.
							if(isCancelled()) {
								// remove the partially downloaded file
								currentBibleVer = strVerCodeList[i].toLowerCase();
								save.close();
								deleteFiles();
								return null;
							}
						}
					} catch (FileNotFoundException e) {
						isFileNotFoundException = true;
						isExcpetion = true;
						currentBibleVer = strVerCodeList[i].toLowerCase();
						return null;
					} catch (UnknownHostException e) {
						isUnknownHostException = true;
						isExcpetion = true;
						currentBibleVer = strVerCodeList[i].toLowerCase();
						return null;
					} catch (IOException e) {
						isExcpetion = true;
						currentBibleVer = strVerCodeList[i].toLowerCase();
						return null;
					} finally {
						// every way out of the download closes both streams
						Util.close(save, fin);
					}
				}
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with the latest percent, updating both the bar and the text.
			progressBar.setProgress(progress[0]);
			textResult.setText(getResources().getString(R.string.text_downloading)+progress[0]+
					getResources().getString(R.string.text_downloading2));
		}

		@Override
		protected void onPostExecute(Void result) {
			// The order sets priority: a missing file beats an unknown host, which beats the size
			// check; anything else is a generic failure. In each case the file that was in
			// progress is deleted.
			if (isExcpetion) {
				if (isFileNotFoundException)
					showDialog(NO_FILE);
				else if (isUnknownHostException)
					showDialog(NO_SERVER);
				else if (isLimitedTraffix)
					showDialog(NO_SERVER);
				else 
					showDialog(DOWNLOAD_FAIL);
				
				deleteFiles();
			} else
				showDialog(DOWNLOAD_SUCCESS);
		}
		
		
		@Override
		protected void onCancelled() {
			super.cancel(true);
		}
	}// end of class
}
