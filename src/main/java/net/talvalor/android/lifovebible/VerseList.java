/*
 * Shows one chapter of one or more Bible versions side by side and handles every way of moving
 * through the text: buttons, swipes, volume keys, a history bar, chapter audio and accelerometer
 * autoscroll. The current book and chapter live in shared statics on Util. Each navigation path
 * changes them and then calls readVerses, which reads the chapter from a plain data file or a zip
 * archive, pairs versions two per row into MatchedVerses, and loads underline and memo positions
 * from BibleDbAdapter. Two ListViews sit in a ViewFlipper: a chapter change fills the hidden list
 * and flips to it with a slide animation. onPause snapshots the selection and position, and
 * onResume restores them and re-reads every preference before reloading. Chapter audio runs
 * through a MediaPlayer tied to a MediaController, audio focus and an ongoing notification, and
 * finishing a track advances to the next chapter.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

import net.talvalor.android.lifovebible.database.ExportDBTask;
import net.talvalor.android.lifovebible.datamodel.MatchedVerses;
import net.talvalor.android.lifovebible.util.KillNotificationService;

/**
 * Bible verse screen class.
 */

public class VerseList extends Activity implements OnPreparedListener,
		OnCompletionListener, MediaController.MediaPlayerControl,
		OnAudioFocusChangeListener {

	/**
	 * Request codes for startActivityForResult, also passed to readVerses as the reason for a
	 * reload; FIRST_READ is used only as a readVerses type.
	 */
	final static int CHANGE_VERSION = 0;
	final static int CHANGE_CHAPTER = 1;
	final static int MOVE_TO_OTHER = 2;
	final static int FIRST_READ = 3;

	/**
	 * Item ids offset from Menu.FIRST for the options and context menus; they must stay distinct
	 * because onContextItemSelected and onMenuItemSelected switch on them.
	 */
	final private static int BOOKMARK_ADD_ID = Menu.FIRST;
	final private static int SEL_VER_ID = Menu.FIRST + 3;
	final private static int SEARCH_ID = Menu.FIRST + 4;
	final private static int SEND = Menu.FIRST + 5;
	final private static int COPY_VERSE = Menu.FIRST + 6;
	final private static int COPY_CHAPTER = Menu.FIRST + 7;
	final private static int SEND_CHAPTER = Menu.FIRST + 8;
	final private static int BOOKMARK_ID = Menu.FIRST + 9;
	final private static int HISTORY_ID = Menu.FIRST + 10;
	final private static int MY_READ_CHECK_ID = Menu.FIRST + 12;
	final private static int CLEAR_CHECK_ID = Menu.FIRST + 14;
	final private static int BULK_ID = Menu.FIRST + 15;
	final private static int SEL_ONE_VER_ID = Menu.FIRST + 16;
	final private static int MY_UNDERLINE_ID = Menu.FIRST + 17;
	final private static int MY_UNDERLINE_REMOVE_ID = Menu.FIRST + 18;
	final private static int MY_MEMO_ID = Menu.FIRST + 20;
	final private static int MY_UNDERLINE_LIST_ID = Menu.FIRST + 19;
	final private static int MY_UNDERLINE_PRESSED_ID = Menu.FIRST + 21;
	final private static int MY_UNDERLINE_REMOVE_PRESSED_ID = Menu.FIRST + 22;
	final private static int MY_MEMO_LIST_ID = Menu.FIRST + 23;

	final private static int HYMNS_ID = Menu.FIRST + 24;
	final private static int REPORTISSUE_ID = Menu.FIRST + 27;
	final private static int SETTINGS_ID = Menu.FIRST + 26;
	final private static int HELP_ID = Menu.FIRST + 30;

	final private static int LAUNCHMUSICPLAYER_ID = Menu.FIRST + 28;
	final private static int LAUNCHMUSICPLAYER_FOR_A_VERSE_ID = Menu.FIRST + 29;

	/**
	 * Filled by saveState with the book-name array current at pause time.
	 */
	String mArrayForBookNameOption1[] = null;
	/**
	 * verses backs aaForLV1 and verses2 backs aaForLV2; getWholeChapterText reads whichever
	 * belongs to the displayed list.
	 */
	ArrayList<MatchedVerses> verses = new ArrayList<MatchedVerses>();
	ArrayList<MatchedVerses> verses2 = new ArrayList<MatchedVerses>();
	ListView lvFirst;
	ListView lvSecond;
	VerseAdapterTwoParallel aaForLV1;
	VerseAdapterTwoParallel aaForLV2;
	private BibleDbAdapter mDbHelper;
	/**
	 * Scratch position passed between onActivityResult, the history moves, onResume and
	 * readVerses; depending on the caller it holds a zero-based verse or a list row, and
	 * readVerses sets it back to 0 when it finishes.
	 */
	int versePosition = 0;

	ViewFlipper vf;
	LinearLayout mHeader;
	private Button mBookSelectBtn;
	private Button mChapterSelectBtn;
	private Button mVerseSelectBtn;
	private Button mOverflowBtn;
	private Button mOverflowLBtn;
	private Button mOverflowCurrentBtn;
	private CheckBox cb;

	private TextView mUpNavigator;
	private TextView mDownNavigator;
	private TextView mNextNavigator;
	private TextView mPrevNavigator;
	private TextView mNextHistoryNavigator;
	private TextView mPrevHistoryNavigator;
	private LinearLayout mNavigationBarLayout;

	/**
	 * Set to this in onCreate and used as the context for toasts and dialogs inside the listeners.
	 */
	private Activity act;
	private int mSelectedBookIndex;
	private int mSelectedChapter;
	/**
	 * Finger positions from ACTION_DOWN and ACTION_UP, compared to detect a horizontal chapter
	 * swipe or a vertical speed fling.
	 */
	float xAtDown, xAtUp, yAtDown, yAtUp;
	boolean isMultitouchPossible = true;
	/**
	 * Volume-key mode from volumekey_preference: 1 scrolls one row, 2 scrolls a page, 4 changes
	 * chapter, and 3 leaves the keys to the system.
	 */
	int mVolumeKeyOption = 1;
	/**
	 * isFromSearch and isFromHistory tell readVerses to scroll to an incoming verse;
	 * isFromSomeWhere makes positions go to the special-case slot so a search visit does not
	 * overwrite the normal reading position.
	 */
	boolean isFromSearch = false;
	boolean isFromSomeWhere = false;
	boolean isFromHistory = false;
	/**
	 * True while a real finger is down; updateTV skips its synthetic scroll gestures while it is
	 * set.
	 */
	boolean myTouching = false;
	/**
	 * Milliseconds between synthetic scroll steps in manual-speed mode, moved in steps of 40
	 * between 40 and 200 by vertical flings in the touch listener.
	 */
	int mAutoScrollSpeed = 200;

	/**
	 * Codes of the versions shown, in display order, rebuilt by readVerses; its size decides how
	 * many list rows make up one verse.
	 */
	ArrayList<String> selectedBibleVer;
	/**
	 * Copies of the Util selection statics taken by saveState and written back in onResume.
	 */
	HashMap<String, Boolean> mIsSelectedBibles;
	String mBibleVer;
	String mMp3FilePath;
	String mMp3FilePathForAVerse;
	String mBibleVerForListDoalog;

	/**
	 * underlinePostions holds list rows; memoPositions holds zero-based verse numbers, and
	 * memoContents is parallel to it, so both must be added to and removed from at the same index.
	 */
	ArrayList<Integer> underlinePostions;
	ArrayList<Integer> memoPositions;
	ArrayList<String> memoContents;
	ArrayList<Integer> mp3Positions;

	/**
	 * Opens the book picker under CHANGE_VERSION, so onActivityResult clamps the chapter to the
	 * new book's chapter count.
	 */
	OnClickListener bookButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(VerseList.this,
					DialogBookSelectionTable.class);
			VerseList.this.startActivityForResult(i, CHANGE_VERSION);
		}
	};

	/**
	 * Any result from the chapter picker sets isInternalChange in onActivityResult, and onResume
	 * then reloads through moveToOther.
	 */
	OnClickListener chapterButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(VerseList.this,
					DialogChapterSelectionTable.class);
			VerseList.this.startActivityForResult(i, CHANGE_CHAPTER);
		}
	};

	OnClickListener overflowButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	/**
	 * isInternalChange makes onResume reload through moveToOther; selectVerse makes onResume
	 * scroll to a verse picked in the dialog; isCheckedByUser is false while setReadCheck changes
	 * the checkbox so the listener writes nothing; isSaved marks a snapshot from saveState.
	 */
	boolean isInternalChange = false;
	boolean selectVerse = false;
	boolean isCheckedByUser = true;
	boolean isSaved = false;

	private Button mAudioButton;
	private MediaController mMediaController;
	private MediaPlayer mMediaPlayer;

	/**
	 * Pinch state: the finger distance when the second finger landed and the latest distance,
	 * compared on each move.
	 */
	float xMove1, yMove1, xMove2, yMove2, previousDistance, currentDistance;
	boolean multiTouching = false;
	/**
	 * A swipe needs more than 30 px of horizontal travel and a |dy/dx| slope under 0.35.
	 */
	float horizontalDragOffset = 30;
	float slopeOffset = 0.35f;
	/**
	 * Cleared when no data file exists for the chapter; swipes do nothing until a version is
	 * chosen again from the menu.
	 */
	boolean wasFileExist = true;
	/**
	 * Rows per verse at the last load, so a version change can rescale the scroll position.
	 */
	int previousRowsPerVerse = 1;

	/**
	 * Opens the verse picker with the chapter's verse count, worked out from the row count of the
	 * displayed list.
	 */
	View.OnClickListener verseButtonClickListener = new OnClickListener() {

		public void onClick(View v) {

			selectVerse = false;

			Intent i = new Intent(VerseList.this,
					DialogVerseSelectionTable.class);
			int numOfSelectedBibleVer, denominator;

			// An empty selection counts as one version so the denominator is at least 1.
			if (selectedBibleVer.size() == 0)
				numOfSelectedBibleVer = 1;
			else
				numOfSelectedBibleVer = selectedBibleVer.size();

			// Rows per verse: three versions with numOfViewerColumns of 2 give ceil(1.5) = 2, so
			// 40 rows report 20 verses.
			denominator = (int) Math.ceil(numOfSelectedBibleVer
					/ (float) Util.numOfViewerColumns);
			if (numOfSelectedBibleVer == 1)
				denominator = 1;

			i.putExtra("numOfVerse", ((ListView) vf.getCurrentView()).getCount()
					/ denominator);

			VerseList.this.startActivityForResult(i, MOVE_TO_OTHER);

		}
	};

	/**
	 * Style currently applied to the adapters; a pinch changes currentTextSize within 10 to 30.
	 */
	float currentTextSize = 20;
	int currentBackgroundColor = Color.BLACK;
	int currentVerseDividerColor = Color.DKGRAY;
	int currentFontColor = Color.LTGRAY;

	ListView currentListView;
	/**
	 * Set once the last row is visible; the next volume-down press then moves to the next chapter.
	 */
	boolean mCameToLast = false;
	/**
	 * Uptime of the last synthetic scroll step in updateTV.
	 */
	long scrollStartTime = 0; // milliseconds

	/**
	 * autoScrolling is true while updateTV dispatches its own touch events, so the touch listener
	 * returns at once for them.
	 */
	boolean autoScrollEnabled = false;
	boolean autoScrollAutoSpeed = true;
	boolean autoScrolling = false;

	/**
	 * Writes or removes read-check rows for the current chapter when the user toggles the
	 * checkbox.
	 */
	CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			mDbHelper.open();

			// The accelerometer listener is detached during the database work and attached again
			// at the end.
			if (autoScrollEnabled)
				myManager.unregisterListener(mySensorListener, accSensor);

			if (isChecked) {
				// Programmatic changes from setReadCheck arrive with isCheckedByUser false and
				// skip the database.
				if (isCheckedByUser) {
					if (selectedBibleVer == null) { // in case of error
						Util.showMessage(
								act,
								act.getResources().getString(R.string.text_notice),
								act.getResources().getString(
										R.string.text_error_happens));
					} else {
						// One version gets a single read-check row; several versions get their
						// rows deleted first and then created again, so repeated checks leave no
						// duplicates.
						if (selectedBibleVer.size() == 1) {
							Util.showMessage(
									act,
									act.getResources()
											.getString(R.string.text_notice),
									act.getResources()
											.getString(
													R.string.text_checked_as_read_in_chapter_list));
							mDbHelper.createReadCheck(Util.gSelectedBookIndex,
									Util.gSelectedChapter, 1, selectedBibleVer.get(0));
						} else {
							Util.showMessage(
									act,
									act.getResources()
											.getString(R.string.text_notice),
									act.getResources()
											.getString(
													R.string.text_checked_all_trans));
							mDbHelper.deleteReadCheckForManyVers(
									Util.gSelectedBookIndex,
									Util.gSelectedChapter, 1, selectedBibleVer);
							mDbHelper.createReadCheckForManyVers(
									Util.gSelectedBookIndex,
									Util.gSelectedChapter, 1, selectedBibleVer);
						}
					}
				}
			} else {
				if (isCheckedByUser) {
					// With one version the row removed is the one for Util.BibleVer.
					if (selectedBibleVer.size() == 1) {
						Util.showMessage(
								act,
								act.getResources()
										.getString(R.string.text_notice),
								act.getResources()
										.getString(
												R.string.text_release_as_unread_in_chapter_list));
						mDbHelper.deleteReadCheck(Util.gSelectedBookIndex,
								Util.gSelectedChapter, 1, Util.BibleVer);
					} else {
						Util.showMessage(
								act,
								act.getResources()
										.getString(R.string.text_notice),
								act.getResources()
										.getString(
												R.string.text_ubchecked_all_trans));
						mDbHelper.deleteReadCheckForManyVers(
								Util.gSelectedBookIndex,
								Util.gSelectedChapter, 1, selectedBibleVer);
					}
				}
			}

			mDbHelper.close();
			// Reset after every callback so the next change counts as the user's.
			isCheckedByUser = true;
			if (autoScrollEnabled)
				myManager.registerListener(mySensorListener, accSensor,
						SensorManager.SENSOR_DELAY_GAME);
		}
	};

	/**
	 * accSensor stays null when the device reports no accelerometer.
	 */
	private SensorManager myManager;
	private List<Sensor> sensors;
	private Sensor accSensor;
	/**
	 * Previous accelerometer x and y, used by updateTV to form the tilt value.
	 */
	private float oldX;
	private float oldY = 0;

	/**
	 * Three equal stops make the gradient divider a solid line; index 0 is also compared by
	 * isVerseDividerSettingChanged.
	 */
	private int[] mDividerColors = { Util.gVerseDividerColor,
			Util.gVerseDividerColor, Util.gVerseDividerColor };
	private boolean mUseDivider = true;
	/**
	 * Preference flags refreshed in onResume: auto read-check after the last row or after audio
	 * ends, and bold text.
	 */
	private boolean mIsAutoReadCheck = false;
	private boolean mIsAutoAudioReadCheck = false;
	private boolean mIsBold = false;

	/**
	 * Forwards x, y and z to updateTV, but only while autoscroll is enabled.
	 */
	private final SensorEventListener mySensorListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (autoScrollEnabled)
				updateTV(event.values[0], event.values[1], event.values[2]);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded first because the one-column check and the bar mode both need
		// them.
		super.onCreate(savedInstanceState);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The one-column preference hands the screen over to VerseListOneColumn.
		if (settings.getBoolean("one_column_preference", false)) {
			Intent i = new Intent(this, VerseListOneColumn.class);
			startActivity(i);
			finish();
		}

		// turn on notification service in order to remove pause notification
		// icon when application closed.
		Intent intent = new Intent(this, KillNotificationService.class);
		startService(intent);

		// "status" hides the title bar, "title" goes fullscreen, "hidden" does both; these window
		// calls come before setContentView, as requestWindowFeature requires.
		String barPreference = settings.getString("statustitlebar_preference",
				"status");

		if (barPreference.equals("status")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else if (barPreference.equals("title")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (barPreference.equals("hidden")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		mDbHelper = new BibleDbAdapter(this);

		Util.setTitle(this);

		setContentView(R.layout.verselist);

		int[] currentPosition;
		// A "search" type sets both source flags; "history" or "bookmark" sets isFromHistory only.
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.getString("type") != null
				&& extras.getString("type").equals("search")) {
			isFromSearch = true;
			isFromSomeWhere = true;
		}

		if (extras != null && extras.getString("type") != null
				&& (extras.getString("type").equals("history") || extras
						.getString("type").equals("bookmark")))
			isFromHistory = true;

		// Search visits read from a separate stored position so the normal reading position
		// survives them.
		if (isFromSomeWhere) {
			currentPosition = Util.getCurrentReadingPositionInSpecialCase(this);
		} else {
			currentPosition = Util.getCurrentReadingPosition(this);
		}

		// The stored position is one-based; book and verse become zero-based here while the
		// chapter stays one-based, so {1, 3, 5} becomes book index 0, chapter 3, versePosition 4.
		Util.gSelectedBookIndex = currentPosition[0] - 1;
		Util.gSelectedChapter = currentPosition[1];
		versePosition = currentPosition[2] - 1;

		vf = (ViewFlipper) findViewById(R.id.flipper);
		lvFirst = (ListView) findViewById(R.id.list);
		lvSecond = (ListView) findViewById(R.id.list2);

		mHeader = (LinearLayout) findViewById(R.id.header);

		mBookSelectBtn = (Button) findViewById(R.id.book_select);
		mBookSelectBtn.setOnClickListener(bookButtonClickListener);
		mChapterSelectBtn = (Button) findViewById(R.id.chapter_select);
		mChapterSelectBtn.setOnClickListener(chapterButtonClickListener);
		mVerseSelectBtn = (Button) findViewById(R.id.verse_select);
		mVerseSelectBtn.setOnClickListener(verseButtonClickListener);
		mOverflowBtn = (Button) findViewById(R.id.overflow);
		mOverflowBtn.setOnClickListener(overflowButtonClickListener);
		mOverflowLBtn = (Button) findViewById(R.id.overflowL);
		mOverflowLBtn.setOnClickListener(overflowButtonClickListener);
		cb = (CheckBox) findViewById(R.id.read_check);

		mNavigationBarLayout = (LinearLayout) findViewById(R.id.navigationbar_layout);
		mUpNavigator = (TextView) findViewById(R.id.up);
		mUpNavigator.setOnTouchListener(mUpNavigatorListener);
		mDownNavigator = (TextView) findViewById(R.id.down);
		mDownNavigator.setOnClickListener(mDownNavigatorListener);
		mNextNavigator = (TextView) findViewById(R.id.nextCh);
		mNextNavigator.setOnClickListener(mNextNavigatorListener);
		mPrevNavigator = (TextView) findViewById(R.id.prevCh);
		mPrevNavigator.setOnClickListener(mPrevNavigatorListener);
		mPrevHistoryNavigator = (TextView) findViewById(R.id.prevHistory);
		mPrevHistoryNavigator.setOnClickListener(mPrevHistoryNavigatorListener);
		mNextHistoryNavigator = (TextView) findViewById(R.id.nextHistory);
		mNextHistoryNavigator.setOnClickListener(mNextHistoryNavigatorListener);

		// Two adapters over separate lists let the flipper fill the hidden list while the shown
		// one stays on screen.
		aaForLV1 = new VerseAdapterTwoParallel(this,
				R.layout.verse_list_item_two_parallel, verses);
		lvFirst.setAdapter(aaForLV1);

		aaForLV2 = new VerseAdapterTwoParallel(this,
				R.layout.verse_list_item_two_parallel, verses2);
		lvSecond.setAdapter(aaForLV2);

		// Checked rows are the verses that copy, send and underline act on.
		lvFirst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvSecond.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// below codes were needed to show the check seemlessly.
		lvFirst.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				lv.invalidateViews();
			}
		});

		lvSecond.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView lv = (ListView) parent;
				lv.invalidateViews();
			}
		});

		// Created once; readVerses clears these same lists and hands them to the adapter again.
		underlinePostions = new ArrayList<Integer>();
		memoPositions = new ArrayList<Integer>();
		memoContents = new ArrayList<String>();
		mp3Positions = new ArrayList<Integer>();

		// One listener instance serves both lists.
		touchListner = getOnTouchListener();

		lvFirst.setOnTouchListener(touchListner);
		lvSecond.setOnTouchListener(touchListner);

		cb.setOnCheckedChangeListener(checkBoxListener);

		// The stored divider color is loaded before setVerseDivider, which also records it for
		// later change checks.
		Util.gVerseDividerColor = settings.getInt("currentVerseDividerColor",
				Util.gVerseDividerColor);
		setVerseDivider(Util.gVerseDividerColor);

		// The first accelerometer, if any, drives autoscroll.
		myManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0)
			accSensor = sensors.get(0);

		registerForContextMenu(lvFirst);
		registerForContextMenu(lvSecond);

		act = this;

		// The controller stays hidden until audio is prepared.
		mMediaController = new MediaController(this);
		mMediaController.setVisibility(View.GONE);

		mAudioButton = (Button) findViewById(R.id.book_audio);
		mAudioButton.setOnClickListener(audioButtonClickListener);
		mAudioButton.setOnLongClickListener(audioButtonLongClickListener);
	}

	/**
	 * While playing, on Android M and later, each tap steps the speed 1.0x, 1.3x, 1.6x, 1.8x, 2.0x
	 * and back to 1.0x, keyed by the button text; on older releases a tap stops playback.
	 */
	View.OnClickListener audioButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (audioIsPlaying()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (mAudioButton.getText().equals("1.0x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer
								.getPlaybackParams().setSpeed(1.3f));
						mAudioButton.setText("1.3x");
						currentAudioSpeed = 1.3f;
					} else if (mAudioButton.getText().equals("1.3x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer
								.getPlaybackParams().setSpeed(1.6f));
						mAudioButton.setText("1.6x");
						currentAudioSpeed = 1.6f;
					} else if (mAudioButton.getText().equals("1.6x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer
								.getPlaybackParams().setSpeed(1.8f));
						mAudioButton.setText("1.8x");
						currentAudioSpeed = 1.8f;
					} else if (mAudioButton.getText().equals("1.8x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer
								.getPlaybackParams().setSpeed(2.0f));
						mAudioButton.setText("2.0x");
						currentAudioSpeed = 2.0f;
					} else if (mAudioButton.getText().equals("2.0x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer
								.getPlaybackParams().setSpeed(
										DEFAULT_AUDIO_SPEED));
						mAudioButton.setText("1.0x");
						currentAudioSpeed = DEFAULT_AUDIO_SPEED;
					}
				} else {
					audioStopBatch();
				}
			} else if (!isPlaying() && getCurrentPosition() > 1) {
				start();
			} else {
				createMediaPlayerNotifier();
				audioStart();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mAudioButton.setText("1.0x");
					currentAudioSpeed = DEFAULT_AUDIO_SPEED;
				}
			}
		}
	};

	/**
	 * Stops playback, removes the notification and resets the label and speed so the next start
	 * begins at default speed.
	 */
	private void audioStopBatch() {
		audioStop();
		cancelMediaPlayerNotifier();

		mAudioButton.setText("\u25B6|");
		currentAudioSpeed = DEFAULT_AUDIO_SPEED;
	}

	/**
	 * Consumes the long press so no click follows; it stops audio only when something is playing.
	 */
	View.OnLongClickListener audioButtonLongClickListener = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (audioIsPlaying()) {
				audioStopBatch();
			}
			return true;
		}
	};

	/**
	 * Mirrors a volume-up key on touch: on down it moves up directly during playback, since
	 * onKeyDown ignores volume keys while audio plays, and on up it calls onKeyUp for the page
	 * alignment.
	 */
	View.OnTouchListener mUpNavigatorListener = new OnTouchListener() {
		public boolean onTouch(View arg0, MotionEvent event) {
			int currentTouchEvent = event.getAction();
			if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
				if (isPlaying()) {
					movingUP();
				} else {
					onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
				}
			}

			if (currentTouchEvent == MotionEvent.ACTION_UP) {
				onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null);
			}

			return true;
		}

	};

	OnClickListener mDownNavigatorListener = new OnClickListener() {
		public void onClick(View v) {
			movingDown();
		}
	};

	OnClickListener mNextNavigatorListener = new OnClickListener() {
		public void onClick(View v) {
			moveToNextChapter();
		}
	};

	OnClickListener mPrevNavigatorListener = new OnClickListener() {
		public void onClick(View v) {
			moveToPreChapter();
		}
	};

	OnClickListener mNextHistoryNavigatorListener = new OnClickListener() {
		public void onClick(View v) {
			moveToNextHistory();
		}
	};

	OnClickListener mPrevHistoryNavigatorListener = new OnClickListener() {
		public void onClick(View v) {
			moveToPrevHistory();
		}
	};

	/**
	 * Saves the selection snapshot, restores the ringer mode, and stores the history and reading
	 * position.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The snapshot is taken only when no audio is playing.
		if (!audioIsPlaying())
			saveState();

		if (autoScrollEnabled)
			myManager.unregisterListener(mySensorListener, accSensor);

		// restore the ringer mode changed in onResume
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Ringer mode is restored only when onResume recorded that it had been normal.
			if (ringerModeBeforeResume == AudioManager.RINGER_MODE_NORMAL)
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			ringerModeBeforeResume = 0;
		}

		// The first visible row is converted to a zero-based verse index.
		versePosition = firstVisibleVerse() - 1;

		// History gets the one-based verse.
		Util.saveHistoryNavi(versePosition + 1);

		if (isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this,
					Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
					versePosition + 1);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1,
					Util.gSelectedChapter, versePosition + 1);
	}

	/**
	 * Re-applies every preference, restores the snapshot from onPause, and loads or reloads the
	 * chapter depending on how the screen was reached.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (settings.getBoolean("one_column_preference", false)) {
			Intent i = new Intent(this, VerseListOneColumn.class);
			startActivity(i);
			finish();
		}

		// Picks which overflow button is in use; the result may be null, which the color code
		// below checks.
		mOverflowCurrentBtn = Util.setMenuButtonPreference(settings,
				mOverflowLBtn, mOverflowBtn);

		// Clears the per-message counters so count-limited toasts can show again.
		Util.cntToastMessageShowedUp.clear();

		if (mBookSelectBtn == null) {
			mBookSelectBtn = (Button) findViewById(R.id.book_select);
			mBookSelectBtn.setOnClickListener(bookButtonClickListener);
		}

		if (mChapterSelectBtn == null) {
			mChapterSelectBtn = (Button) findViewById(R.id.chapter_select);
			mChapterSelectBtn.setOnClickListener(chapterButtonClickListener);
		}

		// restore the state saved in onPause
		if (isSaved && !isInternalChange) {
			// Other screens may have changed the Util statics, so the paused state is written back
			// before anything reads them.
			Util.BibleVer = mBibleVer;
			Util.isSelectedBibles = mIsSelectedBibles;
			Util.BibleVerForListDialog = mBibleVerForListDoalog;
			Util.gSelectedChapter = mSelectedChapter;
			Util.gSelectedBookIndex = mSelectedBookIndex;

			// With several versions the selection map is rebuilt from selectedBibleVer; with one,
			// the list-dialog version follows Util.BibleVer.
			if (selectedBibleVer.size() > 1) {
				Util.initIsSelectedBiblesForMultiList(getResources());
				Util.setIsSelecrtedBibleForMultiList(this, selectedBibleVer);
			} else {
				Util.BibleVerForListDialog = Util.BibleVer;
			}

			isSaved = false;
			setReadCheck();
		}

		// Util.isFromVerseTable skips the reload once and is cleared in the else branch.
		if (!Util.isFromVerseTable && !isInternalChange) {
			if (!isFromSomeWhere && !isFromSearch) {
				readVerses(FIRST_READ);
				mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
			} else {
				// readVerses resets versePosition to 0, so the incoming verse is kept for the
				// label, as its row, and then cleared.
				int versePositionTemp = versePosition;
				readVerses(FIRST_READ);
				versePosition = versePositionTemp;
				mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition * rowsPerVerse()));
				versePosition = 0;
			}
		} else {
			Util.isFromVerseTable = false;
		}

		String bookNameOption1Preference = settings.getString(
				"booknameoption1_preference", getResources().getString(
						R.string.default_book_name_option_1));
		Util.gArrayForBookNameOption1 = Util
				.getArrayForBookNameOption1(bookNameOption1Preference);

		if (settings.getBoolean("light_preference", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (settings.getBoolean("fastscroll_preference", false)) {
			lvFirst.setFastScrollEnabled(true);
			lvSecond.setFastScrollEnabled(true);
		} else {
			lvFirst.setFastScrollEnabled(false);
			lvSecond.setFastScrollEnabled(false);
		}

		isMultitouchPossible = settings.getBoolean("multitouch_preferences", true);

		aaForLV1.setIsNoMargin(settings.getBoolean("nomargin_preferences", true));
		aaForLV2.setIsNoMargin(settings.getBoolean("nomargin_preferences", true));

		aaForLV1.setIsMemoDisplaying(settings.getBoolean("directmemo_preferences", true));
		aaForLV2.setIsMemoDisplaying(settings.getBoolean("directmemo_preferences", true));

		// "true" follows the sensor, "false" ignores it, anything else leaves orientation to the
		// system.
		String orientationPreference = settings.getString(
				"new_orientation_preference", "system");

		if (orientationPreference.equals("true")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientationPreference.equals("false")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		if (settings.getBoolean("popupmenu_preference", true))
			Util.isPopmenuEnabled = true;
		else
			Util.isPopmenuEnabled = false;

		// The key mode is stored as a string preference, default "2" for page scrolling.
		mVolumeKeyOption = Integer.parseInt(settings.getString(
				"volumekey_preference", "2"));

		if (settings.getBoolean("autoscroll_preference", false)) {
			autoScrollEnabled = true;
			myManager.registerListener(mySensorListener, accSensor,
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			autoScrollEnabled = false;
			myManager.unregisterListener(mySensorListener, accSensor);
		}

		// A true autoscroll_speed_preference means manual speed set by flings, not speed from
		// tilt.
		if (settings.getBoolean("autoscroll_speed_preference", false))
			autoScrollAutoSpeed = false;
		else
			autoScrollAutoSpeed = true;

		// Bar modes: "1" hides the bar, "8" shows all six controls, "4" up/down and chapter, "7"
		// chapter and history, "6" up/down and history, while "2", "3" and "5" show only up/down,
		// chapter or history.
		String navigationBarOption = settings.getString(
				"navigation_bar_preference_new", "7");

		if (!navigationBarOption.equals("1")) {
			mNavigationBarLayout.setVisibility(View.VISIBLE);

			if (navigationBarOption.equals("8")) {
				mDownNavigator.setVisibility(View.VISIBLE);
				mUpNavigator.setVisibility(View.VISIBLE);
				mNextNavigator.setVisibility(View.VISIBLE);
				mPrevNavigator.setVisibility(View.VISIBLE);
				mPrevHistoryNavigator.setVisibility(View.VISIBLE);
				mNextHistoryNavigator.setVisibility(View.VISIBLE);
			} else if (navigationBarOption.equals("4")) {
				mDownNavigator.setVisibility(View.VISIBLE);
				mUpNavigator.setVisibility(View.VISIBLE);
				mNextNavigator.setVisibility(View.VISIBLE);
				mPrevNavigator.setVisibility(View.VISIBLE);
				mNextHistoryNavigator.setVisibility(View.GONE);
				mPrevHistoryNavigator.setVisibility(View.GONE);
			} else if (navigationBarOption.equals("7")) {
				mDownNavigator.setVisibility(View.GONE);
				mUpNavigator.setVisibility(View.GONE);
				mNextNavigator.setVisibility(View.VISIBLE);
				mPrevNavigator.setVisibility(View.VISIBLE);
				mPrevHistoryNavigator.setVisibility(View.VISIBLE);
				mNextHistoryNavigator.setVisibility(View.VISIBLE);
			} else if (navigationBarOption.equals("6")) {
				mDownNavigator.setVisibility(View.VISIBLE);
				mUpNavigator.setVisibility(View.VISIBLE);
				mNextNavigator.setVisibility(View.GONE);
				mPrevNavigator.setVisibility(View.GONE);
				mPrevHistoryNavigator.setVisibility(View.VISIBLE);
				mNextHistoryNavigator.setVisibility(View.VISIBLE);
			} else {
				if (navigationBarOption.equals("2")) {
					mDownNavigator.setVisibility(View.VISIBLE);
					mUpNavigator.setVisibility(View.VISIBLE);
				} else {
					mDownNavigator.setVisibility(View.GONE);
					mUpNavigator.setVisibility(View.GONE);
				}

				if (navigationBarOption.equals("3")) {
					mNextNavigator.setVisibility(View.VISIBLE);
					mPrevNavigator.setVisibility(View.VISIBLE);
				} else {
					mNextNavigator.setVisibility(View.GONE);
					mPrevNavigator.setVisibility(View.GONE);
				}

				if (navigationBarOption.equals("5")) {
					mPrevHistoryNavigator.setVisibility(View.VISIBLE);
					mNextHistoryNavigator.setVisibility(View.VISIBLE);
				} else {
					mPrevHistoryNavigator.setVisibility(View.GONE);
					mNextHistoryNavigator.setVisibility(View.GONE);
				}
			}

			// history navigation
			if (navigationBarOption.equals("8")
					|| navigationBarOption.equals("7")
					|| navigationBarOption.equals("6")
					|| navigationBarOption.equals("5")) {
				// Util.getTargetHistory(0) is called before Util.historyLines and
				// Util.currentHistory are checked.
				Util.getTargetHistory(0);

				// At the newest entry, if the top line is not for this book and chapter, a
				// "book,chapter,1" line is pushed and the list cut to 20; the trailing comma in
				// the prefix keeps "0,3," from matching "0,31,5".
				if (Util.currentHistory == 0
						&& (Util.historyLines.size() <= 0 || !Util.historyLines
								.get(Util.currentHistory).startsWith(
										Util.gSelectedBookIndex + ","
												+ Util.gSelectedChapter + ","))) {
					Util.historyLines.add(0, Util.gSelectedBookIndex + ","
							+ Util.gSelectedChapter + ",1");
					if (20 < Util.historyLines.size())
						Util.historyLines.remove(Util.historyLines.size() - 1);
				}

				// Picking a chapter while browsed back drops the newer entries: with
				// currentHistory 2, entries 0 and 1 are removed, the new chapter is pushed and the
				// index returns to 0.
				if (Util.fromChapterSelectorDialog && Util.currentHistory > 0) {
					Util.historyLines.subList(0, Util.currentHistory).clear();
					Util.historyLines.add(0, Util.gSelectedBookIndex + ","
							+ Util.gSelectedChapter + ",1");
					Util.currentHistory = 0;
					Util.fromChapterSelectorDialog = false;
				}

				// INVISIBLE rather than GONE keeps the bar layout stable while an arrow has
				// nowhere to go.
				if (Util.historyLines.size() == 1) {
					mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
					mNextHistoryNavigator.setVisibility(View.INVISIBLE);
				}

				if (Util.currentHistory == 0)
					mNextHistoryNavigator.setVisibility(View.INVISIBLE);

				if (Util.currentHistory == Util.historyLines.size() - 1)
					mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
			}
		} else {
			mNavigationBarLayout.setVisibility(View.GONE);
		}

		// Read-check preferences used by movingDown and onCompletion.
		mIsAutoReadCheck = settings.getBoolean("autoreadcheck_preference", false);
		mIsAutoAudioReadCheck = settings.getBoolean(
				"autoaudioreadcheck_preference", false);

		// Sizes are stored as strings such as "20.0F", which Float.parseFloat accepts with the
		// suffix.
		Util.gTextSize = Float.parseFloat(settings.getString(
				"textsize_preferences", "20.0F"));
		Util.gMemoSizeRate = Float.parseFloat(settings.getString(
				"memosize_preferences", "0.8F"));
		Util.gSmallVerseNum = settings.getBoolean("vernumsize_preferences", true);
		Util.gVerseItemSapcing = Float.parseFloat(settings.getString(
				"versespacing_preferences", "0.0F"));
		aaForLV1.setLineSpacing(Util.gVerseItemSapcing);
		aaForLV2.setLineSpacing(Util.gVerseItemSapcing);
		Util.gLineSpacing = Float.parseFloat(settings.getString(
				"linespacing_preferences", "0.0F"));
		aaForLV1.setLineSpacing(Util.gLineSpacing);
		aaForLV2.setLineSpacing(Util.gLineSpacing);

		mIsBold = settings.getBoolean("bold_preferences", false);
		aaForLV1.setIsBold(mIsBold);
		aaForLV2.setIsBold(mIsBold);

		mChapterSelectBtn.setText(Util.gSelectedChapter
				+ getResources().getString(R.string.text_chapter));

		Util.savePreferenceOfSelectedBibleVers(this);

		// Refreshes the Util style values, which are then copied into the current* fields used
		// below.
		Util.readStylePreferences(this);
		currentTextSize = Util.gTextSize;
		currentFontColor = Util.gTextColor;
		currentBackgroundColor = Util.gBackgroundColor;
		currentVerseDividerColor = Util.gVerseDividerColor;

		// translucent text color for the navigation bar
		float[] hsv = new float[3];
		Color.colorToHSV(Util.gTextColor, hsv);
		// The nav text keeps the text hue at alpha 100 of 255.
		int finalColor = Color.HSVToColor(100, hsv);

		mUpNavigator.setTextColor(finalColor);
		mDownNavigator.setTextColor(finalColor);
		mNextNavigator.setTextColor(finalColor);
		mPrevNavigator.setTextColor(finalColor);
		mNextHistoryNavigator.setTextColor(finalColor);
		mPrevHistoryNavigator.setTextColor(finalColor);

		// Night mode paints the header controls in the text background and font colors.
		if (settings.getBoolean("nightmode_preference", false)) {
			mBookSelectBtn.setBackgroundColor(currentBackgroundColor);
			mBookSelectBtn.setTextColor(currentFontColor);
			mChapterSelectBtn.setBackgroundColor(currentBackgroundColor);
			mChapterSelectBtn.setTextColor(currentFontColor);
			mVerseSelectBtn.setBackgroundColor(currentBackgroundColor);
			mVerseSelectBtn.setTextColor(currentFontColor);
			if (mOverflowCurrentBtn != null) {
				mOverflowCurrentBtn.setBackgroundColor(currentBackgroundColor);
				mOverflowCurrentBtn.setTextColor(currentFontColor);
			}
			mAudioButton.setBackgroundColor(currentBackgroundColor);
			mAudioButton.setTextColor(currentFontColor);

			cb.setBackgroundColor(Color.DKGRAY);
			cb.setButtonDrawable(R.drawable.night_checkbox);
			cb.setWidth(Util.convertSpToPixels(25.0f, this));
			cb.setHeight(Util.convertSpToPixels(25.0f, this));
		}

		// switch to vibrate so that volume keys make no beep
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The mode is recorded only when it was normal, so onPause puts back only what was
			// changed here.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				ringerModeBeforeResume = AudioManager.RINGER_MODE_NORMAL;
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
		}

		// The divider is rebuilt only when its color or on/off setting differs from what was last
		// applied.
		if (isVerseDividerSettingChanged())
			setVerseDivider(Util.gVerseDividerColor);

		mBookSelectBtn.setTextColor(currentFontColor);
		mChapterSelectBtn.setTextColor(currentFontColor);
		mVerseSelectBtn.setTextColor(currentFontColor);
		if (mOverflowCurrentBtn != null) {
			mOverflowCurrentBtn.setBackgroundColor(currentBackgroundColor);
			mOverflowCurrentBtn.setTextColor(currentFontColor);
		}
		mAudioButton.setTextColor(currentFontColor);

		aaForLV1.setTextSize(currentTextSize);
		aaForLV2.setTextSize(currentTextSize);
		aaForLV1.setTextColor(currentFontColor);
		aaForLV2.setTextColor(currentFontColor);
		aaForLV1.setBackgroundColor(currentBackgroundColor);
		aaForLV2.setBackgroundColor(currentBackgroundColor);

		// The header takes its color from the adapter so it matches the verse rows.
		mHeader.setBackgroundColor(aaForLV1.getBackgroundColor(currentBackgroundColor));

		// Back from a book or chapter picker: load from the top of the chapter, announce it and
		// clear checked rows.
		if (isInternalChange) {
			versePosition = 0;
			moveToOther();

			Util.showMessage(
					act,
					getResources().getString(R.string.text_notice),
					Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ " "
							+ getResources().getString(
									R.string.text_current_chapter1)
							+ Util.gSelectedChapter
							+ " "
							+ getResources().getString(
									R.string.text_current_chapter2));

			setInitiateItemChecked();
			isInternalChange = false;
		} else {
			// Otherwise only the book and chapter labels are refreshed.
			setShourtCut();
		}

		// versePosition was turned into a row in onActivityResult, so it is used here as it is.
		if (selectVerse) {
			((ListView) vf.getCurrentView()).setSelectionFromTop(versePosition, 0);
			mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));
			selectVerse = false;
			versePosition = 0;
		}

		mCameToLast = false;
	}

	/**
	 * Builds the verse label as "current\ntotal" in verses, not rows. With three versions and
	 * numOfViewerColumns of 2 the denominator is 2: first row 5 gives (6 - 1) / 2 + 1 = 3, and 40
	 * rows give 20.
	 */
	String getVersePositionInfo(boolean useSpecifiedPosition,
			int specifiedPosition) {
		ListView targetListView = (ListView) vf.getCurrentView();
		int currentVerseInTheFirstOnScreen;
		int numOfVerses;
		int denominator;

		// An empty selection would make the denominator ceil(0) = 0, so one existing version is
		// added first.
		if (selectedBibleVer.size() <= 0)
			selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());

		currentVerseInTheFirstOnScreen = targetListView
				.getFirstVisiblePosition() + 1;
		if (useSpecifiedPosition)
			currentVerseInTheFirstOnScreen = specifiedPosition + 1;

		numOfVerses = targetListView.getCount();
		denominator = (int) Math.ceil((selectedBibleVer.size() / (float) Util.numOfViewerColumns));
		if (selectedBibleVer.size() == 1)
			denominator = 1;

		// The division is on ints, so Math.floor only receives a whole number.
		return (int) Math
				.floor((currentVerseInTheFirstOnScreen - 1) / denominator + 1)
				+ "\n" + numOfVerses / denominator;
	}

	/**
	 * Only index 0 is compared because setVerseDivider always writes all three stops together.
	 */
	boolean isVerseDividerSettingChanged() {

		return (mDividerColors[0] == Util.gVerseDividerColor && mUseDivider == settings
				.getBoolean("versedivider_preference", true)) ? false : true;

	}

	/**
	 * Applies the same solid divider to both lists, 1 px high when dividers are on and 0 when off.
	 */
	void setVerseDivider(int dividerColor) {
		mDividerColors[0] = dividerColor;
		mDividerColors[1] = dividerColor;
		mDividerColors[2] = dividerColor;
		lvFirst.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT,
				mDividerColors));
		lvSecond.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT,
				mDividerColors));

		if (settings.getBoolean("versedivider_preference", true)) {
			lvFirst.setDividerHeight(1);
			lvSecond.setDividerHeight(1);
			mUseDivider = true;
		} else {
			lvFirst.setDividerHeight(0);
			lvSecond.setDividerHeight(0);
			mUseDivider = false;
		}
	}

	/**
	 * Built once in onCreate by getOnTouchListener and set on both lists.
	 */
	private View.OnTouchListener touchListner;

	/**
	 * Returns the full listener (swipe, speed fling and pinch); if building it raises VerifyError,
	 * a swipe-only listener is returned.
	 */
	View.OnTouchListener getOnTouchListener() {

		View.OnTouchListener listener;

		try {
			// swipe to change chapter, pinch to change text size
			listener = new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {

					// The gesture detector sees every event first; its onScroll only refreshes the
					// verse label.
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					}

					// Events dispatched by updateTV are left to the list.
					if (autoScrolling)
						return false;

					myTouching = true;
					int currentTouchEvent = event.getAction();
					if (!multiTouching) {
						// Returning false on down lets the list start its own scroll.
						if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
							xAtDown = event.getX();
							yAtDown = event.getY();

							return false;
						}

						if (currentTouchEvent == MotionEvent.ACTION_UP) {
							xAtUp = event.getX();
							yAtUp = event.getY();

							currentListView = vf.getDisplayedChild() == 0 ? lvFirst
									: lvSecond;

							int currentLastPosition = currentListView
									.getLastVisiblePosition();
							// Lifting the finger with the last row visible arms the next-chapter
							// step in movingDown.
							if (currentListView.getAdapter().getCount() == (currentLastPosition + 1)) {
								mCameToLast = true;
							} else {
								mCameToLast = false;
							}

							// In manual-speed mode a vertical fling over 7 mm changes the step
							// interval by 40 ms: up toward 40 (fastest), down toward 200
							// (slowest). From 200, four upward flings give 160, 120, 80 and then
							// 40 with the fastest notice.
							int yCoordinateThresholdInMM = 7;
							int maxSpeed = 40;
							int minSpeed = 200;
							int unitInterval = 40;

							if (autoScrollEnabled && !autoScrollAutoSpeed) {
								if (yAtDown - yAtUp > Util
										.getPixelsFromMM(yCoordinateThresholdInMM)) {
									if (mAutoScrollSpeed > maxSpeed) {
										mAutoScrollSpeed -= unitInterval;
										if (mAutoScrollSpeed == maxSpeed) {
											Util.showMessage(
													act,
													act.getResources()
															.getString(
																	R.string.text_notice),
													act.getResources()
															.getString(
																	R.string.text_autoscroll_fastest_speed));
										} else {
											Util.showMessage(
													act,
													act.getResources()
															.getString(
																	R.string.text_notice),
													act.getResources()
															.getString(
																	R.string.text_autoscroll_faster_speed));
										}
									}

								} else if (yAtDown - yAtUp < -Util
										.getPixelsFromMM(yCoordinateThresholdInMM)) {
									if (mAutoScrollSpeed < minSpeed) {
										mAutoScrollSpeed += unitInterval;
										if (mAutoScrollSpeed == minSpeed) {
											Util.showMessage(
													act,
													act.getResources()
															.getString(
																	R.string.text_notice),
													act.getResources()
															.getString(
																	R.string.text_autoscroll_slowest_speed));
										} else {
											Util.showMessage(
													act,
													act.getResources()
															.getString(
																	R.string.text_notice),
													act.getResources()
															.getString(
																	R.string.text_autoscroll_slower_speed));
										}
									}
								}
							}

							// Compute the slope
							float slope = Math.abs((yAtUp - yAtDown)
									/ (xAtUp - xAtDown));

							// Under 30 px of horizontal travel is a tap or vertical scroll.
							// Otherwise a slope under 0.35 counts as a swipe: dx -200 and dy 50
							// give 0.25, a leftward swipe to the next chapter.
							if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
								myTouching = false;
								return false;
							} else {
								if (slope < slopeOffset) {
									// With no data file loaded, swipes are ignored.
									if (!wasFileExist) {
										return false;
									}

									if (xAtUp < xAtDown) // go next
									{
										moveToNextChapter();
									} else if (xAtUp > xAtDown) {
										moveToPreChapter();
									}

									// Checked rows belong to the old chapter, so they are cleared
									// after the move.
									setInitiateItemChecked();
									myTouching = false;
									return false;
								}
								myTouching = false;
							}
						}

						// A second finger starts a pinch and records the starting distance between
						// the fingers.
						if (isMultitouchPossible == true
								&& currentTouchEvent == MotionEvent.ACTION_POINTER_2_DOWN) {

							xMove1 = event.getX(0);
							yMove1 = event.getY(0);
							xMove2 = event.getX(1);
							yMove2 = event.getY(1);

							previousDistance = (xMove1 - xMove2)
									* (xMove1 - xMove2) + (yMove1 - yMove2)
									* (yMove1 - yMove2);
							previousDistance = (float) Math
									.sqrt(previousDistance);

							multiTouching = true;
							return true;
						}

					}

					// When a finger lifts, the pinched size is saved as a string preference so
					// onResume reads the same value back.
					if (multiTouching == true) {
						if (currentTouchEvent == MotionEvent.ACTION_POINTER_UP
								|| currentTouchEvent == MotionEvent.ACTION_POINTER_2_UP) {
							multiTouching = false;

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("textsize_preferences", ""
									+ currentTextSize);
							editor.commit();

							Util.gTextSize = currentTextSize;
							return false;
						}

						// previousDistance is not updated while moving, so the size grows by 0.1
						// on every move event while the fingers are farther apart than at the
						// start, and shrinks while closer.
						if (currentTouchEvent == MotionEvent.ACTION_MOVE) {

							xMove1 = event.getX(0);
							yMove1 = event.getY(0);
							xMove2 = event.getX(1);
							yMove2 = event.getY(1);

							currentDistance = (xMove1 - xMove2)
									* (xMove1 - xMove2) + (yMove1 - yMove2)
									* (yMove1 - yMove2);

							currentDistance = (float) Math.sqrt(currentDistance);

							if (previousDistance < currentDistance) {

								currentTextSize += 0.1f;
								if (currentTextSize > 30) {
									currentTextSize = 30;
								}

								aaForLV1.setTextSize(currentTextSize);
								aaForLV2.setTextSize(currentTextSize);

							} else if (previousDistance > currentDistance) {

								currentTextSize -= 0.1f;
								if (currentTextSize < 10) {
									currentTextSize = 10;
								}

								aaForLV1.setTextSize(currentTextSize);
								aaForLV2.setTextSize(currentTextSize);
							}

							return false;
						}
					} else {
						// Without a pinch, lifting the finger ends the touch for updateTV.
						if (currentTouchEvent == MotionEvent.ACTION_UP) {
							myTouching = false;
						}
					}

					return false;
				}
			};
		} 
		// fallback listener that only handles swiping
		catch (VerifyError e) {
			// Same swipe rules as the full listener, without speed flings, pinch or the gesture
			// detector.
			listener = new View.OnTouchListener() { 
				public boolean onTouch(View view, MotionEvent event) {
					int currentTouchEvent = event.getAction();
					if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
						xAtDown = event.getX();
						yAtDown = event.getY();
					} else if (currentTouchEvent == MotionEvent.ACTION_UP) {
						xAtUp = event.getX();
						yAtUp = event.getY();

						currentListView = vf.getDisplayedChild() == 0 ? lvFirst
								: lvSecond;

						int currentLastPosition = currentListView
								.getLastVisiblePosition();
						if (currentListView.getAdapter().getCount() == (currentLastPosition + 1)) {
							mCameToLast = true;
						} else {
							mCameToLast = false;
						}

						// Compute the slope
						float slope = Math.abs((yAtUp - yAtDown)
								/ (xAtUp - xAtDown));

						if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
							return false;
						} else {
							if (slope < slopeOffset) {
								if (!wasFileExist) {
									return false;
								}

								if (xAtUp < xAtDown) // go next
								{
									moveToNextChapter();
								} else if (xAtUp > xAtDown) {
									moveToPreChapter();
								}

								setInitiateItemChecked();
							}
						}
					}

					return false;
				}
			};
		}

		return listener;
	}

	/**
	 * Results from the pickers: the book and chapter pickers mark an internal change, and the
	 * verse picker sets a row to scroll to.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The flag is consumed and the result ignored once, when the chapter picker opened a new
		// window.
		if (Util.openedNewWindowWhenSelectingChapter) {
			Util.openedNewWindowWhenSelectingChapter = false;
		} else {
			// refresh whole verses
			isInternalChange = true;
			Log.d("log", "backresult");

			if (requestCode == CHANGE_VERSION) {

				// Clamps to chapter 1 when the new book is shorter, for example chapter 30 chosen
				// and then a five-chapter book.
				if (Util.gSelectedChapter > Util.numOfChapters[Util.gSelectedBookIndex])
					Util.gSelectedChapter = 1;

			} else if (requestCode == MOVE_TO_OTHER) {
				// A verse jump is not an internal change; the action string holds the one-based
				// verse, so verse 7 with three versions over 2 columns becomes row (7 - 1) * 2 =
				// 12.
				isInternalChange = false;
				if (data != null) {
					int denominator;

					selectVerse = true;
					denominator = (int) Math.ceil(selectedBibleVer.size()
							/ (float) Util.numOfViewerColumns);
					versePosition = (Integer.parseInt(data.getAction()) - 1)
							* denominator;
				}
			}

			if (isFromSomeWhere)
				Util.saveCurentReadingPositionInSpecialCase(this,
						Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
						versePosition);
			else
				Util.saveCurentReadingPosition(this,
						Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
						versePosition);

		}
	}

	/**
	 * Checks the box only when every selected version has a read-check row for this chapter;
	 * isCheckedByUser is cleared so the listener writes nothing.
	 */
	private void setReadCheck() {

		mDbHelper.open();

		cb.setVisibility(View.VISIBLE);

		boolean Allchecked = true;

		Iterator<String> it = selectedBibleVer.iterator();
		Cursor dbCursor;
		while (it.hasNext()) {
			dbCursor = mDbHelper.fetchReadCheck(Util.gSelectedBookIndex,
					Util.gSelectedChapter, 1, it.next());

			isCheckedByUser = false;

			if (dbCursor.getCount() <= 0)
				Allchecked = false;
			dbCursor.close();
		}

		cb.setChecked(Allchecked);
		isCheckedByUser = true;

		mDbHelper.close();
	}

	/**
	 * Sets the book and chapter labels, loading the book-name array first if it is still null.
	 */
	private void setShourtCut() {

		if (mBookSelectBtn != null) {
			if (Util.gArrayForBookNameOption1 == null) {
				String bookNameOption1Preference = settings.getString(
						"booknameoption1_preference", getResources()
								.getString(R.string.default_book_name_option_1));
				Util.gArrayForBookNameOption1 = Util
						.getArrayForBookNameOption1(bookNameOption1Preference);
			}

			mBookSelectBtn.setText(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]);
		}

		if (mChapterSelectBtn != null) {
			mChapterSelectBtn.setText(Util.gSelectedChapter + "");
		}
	}

	/**
	 * Snapshot of the Util selection statics for onResume; the map is cloned so later changes to
	 * Util.isSelectedBibles leave it as it was.
	 */
	private void saveState() {
		isSaved = true;
		mBibleVer = Util.BibleVer;
		mBibleVerForListDoalog = Util.BibleVerForListDialog;
		mIsSelectedBibles = (HashMap<String, Boolean>) Util.isSelectedBibles
				.clone();
		mArrayForBookNameOption1 = Util.gArrayForBookNameOption1;
		mSelectedBookIndex = Util.gSelectedBookIndex;
		mSelectedChapter = Util.gSelectedChapter;

	}

	/**
	 * Clears the checked rows of the displayed list; the array may be null, hence the check.
	 */
	void setInitiateItemChecked() {
		SparseBooleanArray sparseBooleanArray = (vf.getDisplayedChild() == 0) ? lvFirst
				.getCheckedItemPositions() : lvSecond.getCheckedItemPositions();

		if (sparseBooleanArray != null)
			sparseBooleanArray.clear();
	}

	/** List rows per verse: a row shows one verse of up to numOfViewerColumns versions. */
	int rowsPerVerse() {
		// One version gives ceil(0.5) = 1 row; five versions with 2 columns give 3.
		return (int) Math.ceil(selectedBibleVer.size() / (float) Util.numOfViewerColumns);
	}

	/** The one-based verse of the first row on screen. */
	int firstVisibleVerse() {
		// With 2 rows per verse, first visible row 9 gives 9 / 2 + 1 = verse 5.
		return ((ListView) vf.getCurrentView()).getFirstVisiblePosition() / rowsPerVerse() + 1;
	}

	/**
	 * Prepends a "book,chapter,verse" line to the file in Util.gDataRoot after merging the old
	 * lines from a cache-directory copy (deleted once read) and the data-root file. A top line
	 * equal to the new entry is skipped. For the history file each source stops after 21 older
	 * lines; other files such as bookmarks are not cut. Returns false only when the write fails.
	 */
	boolean saveCurrentPosition(String filename) {
		// The position should start from 1.
		int versePos = firstVisibleVerse();

		String historyLog = Util.gSelectedBookIndex+","+Util.gSelectedChapter+","+versePos;

		String oldLines = "";

		File cacheDir = getCacheDir();
		File targetFile = new File(cacheDir, filename);
		try {
			Scanner scanner = new Scanner(targetFile);
			int i=0;
	        int untilLine = 20; 
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if(i==0&&line.equals(historyLog)) {
					untilLine++;
				} else {
					oldLines += line+"\n";
					if(i==untilLine&&filename.equals(Util.historyFileName))
						break;
				}
				i++;
			}
			scanner.close();	
			targetFile.delete();
		} catch (FileNotFoundException e) {
		}

		File targetFileInSD = new File(Util.gDataRoot + File.separator + filename);
		try {
			Scanner scanner = new Scanner(targetFileInSD);
			int i=0;
	        int untilLine = 20; 
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if(i==0&&line.equals(historyLog)) {
					untilLine++;
				} else {
					oldLines += line+"\n";
					if(i==untilLine&&filename.equals(Util.historyFileName))
						break;
				}
				i++;
			}
			scanner.close();
		} catch (FileNotFoundException e) {
		}

		historyLog = historyLog + "\n" + oldLines;

		// The file is rewritten whole with the merged text.
		try (FileOutputStream fos = new FileOutputStream(targetFileInSD)) {
			fos.write(historyLog.getBytes());
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Loads the current chapter for every selected version into one adapter, then sets labels, the
	 * read check, underlines, memos and scrolling. The book index picks a data file index by
	 * range, so index 20 gives file 4 and index 66 or more leaves 0. The database is open for the
	 * whole run and closed before the false returns and at the end. CHANGE_CHAPTER fills the
	 * hidden list; the other types fill the displayed one. Returns false when data cannot be read.
	 */
	boolean readVerses(int type) {
		VerseAdapterTwoParallel targetAdapter = null;
		int fileindex = 0;

		mDbHelper.open();

		// calculate file index
		if (Util.gSelectedBookIndex < 4)
			fileindex = 1;
		else if (Util.gSelectedBookIndex < 10)
			fileindex = 2;
		else if (Util.gSelectedBookIndex < 17)
			fileindex = 3;
		else if (Util.gSelectedBookIndex < 23)
			fileindex = 4;
		else if (Util.gSelectedBookIndex < 39)
			fileindex = 5;
		else if (Util.gSelectedBookIndex < 43)
			fileindex = 6;
		else if (Util.gSelectedBookIndex < 66)
			fileindex = 7;

		// Rebuilt on each load; the position arithmetic elsewhere depends on its size.
		selectedBibleVer = new ArrayList<String>();
		ArrayList<ArrayList<String>> selectedBibleVerses = new ArrayList<ArrayList<String>>();

		// With nothing selected the default version is used; otherwise the selected codes are
		// taken in the order given by getOrderedVerCodeAndTextColor.
		if (!Util.isSelectedBibles.containsValue(true)) { // no selected bible
															 // at all.
			Util.setDefaultBibleVer(this);
			selectedBibleVer.add(Util.BibleVer);
			selectedBibleVerses.add(new ArrayList<String>());
		} else {
			for (String bibleCode : Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(act))) {
				if (Util.isSelectedBibles.get(bibleCode)) {
					selectedBibleVer.add(bibleCode);
					selectedBibleVerses.add(new ArrayList<String>());
				}
			}
			if (selectedBibleVer.size() <= 0) {
				selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());

			}
		}

		// Shows the audio button only when an mp3 exists for this chapter.
		resetAudioButton();

		// get verses of every selected bible versions.
		for (int i = 0; i < selectedBibleVer.size(); i++) {
			// With several versions every verse is prefixed "Name,", which the copy and underline
			// code later split off at the first comma.
			String bibleName = 1 < selectedBibleVer.size() ? Util.getBibleVerName(
					getResources(), selectedBibleVer.get(i)) + "," : "";
			// Two-digit book key: index 0 gives "01" and index 9 gives "10".
			String searchWordForBook = (Util.gSelectedBookIndex < 9 ? "0" : "")
					+ (Util.gSelectedBookIndex + 1);
			// The " chapter:" match must end at the first colon, so a chapter reference inside the
			// verse text does not count; " 1:" does not match " 11:".
			String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";
			try {
				File datafile = new File(Util.gDataRoot + File.separator
						+ selectedBibleVer.get(i) + fileindex + ".bdf");

				FileInputStream fis = new FileInputStream(datafile);

				// CharsetDetector picks the file's encoding from these candidates.
				String[] charsetsToBeTested = { "MS949", "UTF8", "UTF-16",
						"ISO-8859-7" };

				CharsetDetector cd = new CharsetDetector();
				Charset charset = cd.detectCharset(datafile, charsetsToBeTested);

				InputStreamReader isr = new InputStreamReader(fis, charset);
				BufferedReader br = new BufferedReader(isr, 8 * 1024);

				String currentLine;
				boolean isFinished = false;
				int verseIndex = 0;

				while (true) {
					currentLine = br.readLine();
					if (currentLine == null)
						break;

					// if thoes conditions have correct values.
					if (currentLine.startsWith(searchWordForBook)
							&& currentLine.contains(seachWordForChAndVerses)
							&& currentLine
									.indexOf(seachWordForChAndVerses) < (currentLine
									.indexOf(":") + 1)) {

						// A chapter's lines are contiguous, so the first line that does not match
						// after a match ends the read.
						isFinished = true;
						String numberedVerse = currentLine.substring(currentLine
								.indexOf(":") + 1);

						// A skipped verse number gets one placeholder: with verses 1, 2, 4, the
						// line for 4 comes when verseIndex is 2, so "3" with the missing-verse
						// text goes in first.
						if (Integer.parseInt(numberedVerse.substring(0,
								numberedVerse.indexOf(" "))) != verseIndex + 1) {
							selectedBibleVerses.get(i).add(
									bibleName + (verseIndex + 1) + " "
											+ getResources().getString(
													R.string.text_not_exist_verses));

							verseIndex++;
						}

						// The stored text starts after the first colon, that is the verse number
						// and its text.
						selectedBibleVerses.get(i).add(
								bibleName
										+ currentLine.substring(currentLine
												.indexOf(":") + 1));
						verseIndex++;

					} else if (isFinished) {
						break;
					}
				}
				br.close();
			} catch (Throwable e) {
				// check optimized file
				File optimizedFile = new File(Util.gDataRoot + File.separator
						+ selectedBibleVer.get(i) + ".lfa");
				File nonFreeOptimizatedFile = new File(Util.gDataRoot
						+ File.separator + "restrict" + File.separator + selectedBibleVer.get(i)
						+ ".lfa");

				// Any failure with the plain file falls back to the .lfa archive in the data root,
				// except for codes ending in "_hs", which use the restrict directory.
				if (optimizedFile.exists() && !selectedBibleVer.get(i).endsWith("_hs")) {
					// read the optimized file in the data directory.
					if (!readVersesFromOptimizedFile(optimizedFile, selectedBibleVer.get(i), bibleName, selectedBibleVerses, i)) {
						mDbHelper.close();
						return false;
					}
				} else {
					// read the optimized file in the restrict directory.
					if (!nonFreeOptimizatedFile.exists()) {
						// the default Bible will be set.
						if (Util.setDefaultBibleVer(act)) {
							readVerses(type);
							return true;
						} else {
							// If showing screen is wiped out.
							if (vf.getDisplayedChild() == 0) {
								aaForLV1.clear();
							} else if (vf.getDisplayedChild() == 1) {
								aaForLV2.clear();
							}

							wasFileExist = false;

							Util.showMessage(
									this,
									getResources().getString(R.string.text_error),
									getResources()
											.getString(
													R.string.text_no_bible_data_change_translation),
									Toast.LENGTH_LONG);
							setShourtCut();
							mDbHelper.close();
							return false;
						}
					}

					if (!readVersesFromOptimizedFile(nonFreeOptimizatedFile, selectedBibleVer.get(i), bibleName, selectedBibleVerses, i)) {
						mDbHelper.close();
						return false;
					}
				}
			}
		}

		// CHANGE_CHAPTER fills the hidden child because the caller flips to it after the load.
		if (type == CHANGE_CHAPTER) {
			if (vf.getDisplayedChild() == 1)
				targetAdapter = aaForLV1;
			else if (vf.getDisplayedChild() == 0)
				targetAdapter = aaForLV2;

		} else if (type == CHANGE_VERSION || type == MOVE_TO_OTHER) {
			if (vf.getDisplayedChild() == 0)
				targetAdapter = aaForLV1;
			else if (vf.getDisplayedChild() == 1)
				targetAdapter = aaForLV2;

		} else if (type == FIRST_READ) {
			if (vf.getDisplayedChild() == 0)
				targetAdapter = aaForLV1;
			else if (vf.getDisplayedChild() == 1)
				targetAdapter = aaForLV2;
		}

		// These same list objects are handed to the adapter; the memo and underline handlers later
		// edit them and call notifyDataSetChanged.
		underlinePostions.clear();
		memoPositions.clear();
		memoContents.clear();
		mp3Positions.clear();

		targetAdapter.setUnderlinePositions(underlinePostions);
		targetAdapter.setMemoPositions(memoPositions);
		targetAdapter.setMemoContents(memoContents);
		targetAdapter.setMp3Positions(mp3Positions);

		// Underline updating

		Cursor dbCursor = mDbHelper.fetchUnderlinesInToChapter(
				Util.gSelectedBookIndex, Util.gSelectedChapter);
		while (dbCursor.moveToNext()) {
			String ver = dbCursor.getString(dbCursor.getColumnIndex("ver"));
			if (selectedBibleVer.contains(ver)) {
				int denominator = 1;
				if (selectedBibleVer.size() > 1)
					denominator = (int) Math.ceil((selectedBibleVer.size() / (float) Util.numOfViewerColumns));
				int rowInVerse = selectedBibleVer.size() > 1 ? (int) Math
						.floor(selectedBibleVer.indexOf(ver) / (float) Util.numOfViewerColumns) : 0;
				// Underlines are stored per verse but drawn per list row. row = (verse_no - 1) *
				// rowsPerVerse + row of that version within the verse. With three versions and
				// numOfViewerColumns of 2, rowsPerVerse is 2, so verse 5 of the third version goes
				// to row 4 * 2 + 1 = 9.
				// Side by side, two versions can map to the same row: it is added once.
				int row = (dbCursor.getInt(dbCursor.getColumnIndex("verse_no")) - 1) * denominator + rowInVerse;
				if (!underlinePostions.contains(row))
					underlinePostions.add(row);
			}
		}
		dbCursor.close();

		// Memo updating

		dbCursor = mDbHelper.fetchMemosInToChapter(Util.gSelectedBookIndex,
				Util.gSelectedChapter);
		// Memos are keyed by zero-based verse for every version, not by row.
		while (dbCursor.moveToNext()) {
			memoPositions.add(dbCursor.getInt(dbCursor
					.getColumnIndex("verse_no")) - 1);
			memoContents.add(dbCursor.getString(dbCursor
					.getColumnIndex("memo")));
		}
		dbCursor.close();

		// Mixing every bible verses with a verse.
		targetAdapter.clear();
		targetAdapter.setVersionCount(selectedBibleVer.size());

		// Verify the size of verses arraylist for every selected bible
		// version.
		int maxSize = 0;
		// The longest version sets the verse count; shorter ones get placeholders from the catch
		// below.
		for (int i = 0; i < selectedBibleVerses.size(); i++) {
			if (maxSize < selectedBibleVerses.get(i).size())
				maxSize = selectedBibleVerses.get(i).size();
		}

		String searchWordForBook = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		// Versions are paired in order into rows: j even starts a MatchedVerses as primary and j +
		// 1 fills the secondary. Three versions A, B, C give rows (A, B) and (C) for every verse.
		for (int i = 0; i < maxSize; i++) {

			MatchedVerses matchedVerses = null;

			for (int j = 0; j < selectedBibleVer.size(); j++) {

				if (j % 2 == 0)
					matchedVerses = new MatchedVerses();

				try {
					if (j % 2 == 0) {
						matchedVerses.setPrimaryVerse(selectedBibleVerses
								.get(j).get(i));
						// j is advanced here to consume the secondary, and the loop increment then
						// moves to the next even index.
						j += 1;
						if (j >= selectedBibleVer.size()) {
							targetAdapter.add(matchedVerses);
							break;
						}
					}

					matchedVerses.setSecondaryVerse(selectedBibleVerses
							.get(j).get(i));
					targetAdapter.add(matchedVerses);

				} catch (Exception e) {
					// A version without this verse throws an index error and gets a "Name,verse"
					// placeholder instead.
					if (j % 2 == 0) {
						matchedVerses.setPrimaryVerse(Util.getBibleVerName(
								getResources(), selectedBibleVer.get(j))
								+ ","
								+ (i + 1)
								+ " "
								+ getResources().getString(
										R.string.text_not_exist_verses));
						// A primary with no partner version makes the whole row.
						if (j + 1 >= selectedBibleVer.size())
							targetAdapter.add(matchedVerses);
					} else {
						matchedVerses.setSecondaryVerse(Util.getBibleVerName(
								getResources(), selectedBibleVer.get(j))
								+ ","
								+ (i + 1)
								+ " "
								+ getResources().getString(
										R.string.text_not_exist_verses));
						targetAdapter.add(matchedVerses);
					}
				}
			}
		}

		setShourtCut();

		setReadCheck();

		// First reads and version changes keep the current position; chapter moves, verse jumps,
		// search and history scroll both lists to versePosition.
		if ((type != CHANGE_CHAPTER && !isFromSearch && !isFromHistory && type != MOVE_TO_OTHER)) {

			int currentRowsPerVerse = rowsPerVerse();

			// When the rows per verse changed, the top row is rescaled so the same verse stays on
			// top. Top row 10 with 1 row per verse and now 2 (three versions) becomes 20.
			if (currentRowsPerVerse != previousRowsPerVerse) {
				ListView targetListView;

				if (vf.getDisplayedChild() == 0)
					targetListView = lvFirst;
				else
					targetListView = lvSecond;
				targetListView.setSelectionFromTop((targetListView
						.getFirstVisiblePosition() / previousRowsPerVerse)
						* currentRowsPerVerse, 0);
			}
		} else {
			// Flags and position are reset so they apply to this load only.
			if (isFromSearch || isFromHistory) {
				// Search and history hand over a verse index. It is converted into a row by
				// multiplying by the rows per verse before scrolling both lists.
				versePosition *= rowsPerVerse();
			}

			lvFirst.setSelectionFromTop(versePosition, 0);
			lvSecond.setSelectionFromTop(versePosition, 0);

			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
		}

		isFromSearch = false;
		isFromHistory = false;
		versePosition = 0;
		previousRowsPerVerse = rowsPerVerse();

		mDbHelper.close();

		// The chapter notice shows when the book's first chapter is loaded.
		if (Util.gSelectedChapter == 1)
			Util.showMessage(
					act,
					getResources().getString(R.string.text_notice),
					Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ " "
							+ getResources().getString(
									R.string.text_current_chapter1)
							+ Util.gSelectedChapter
							+ " "
							+ getResources().getString(
									R.string.text_current_chapter2));

		return true;
	}

	/**
	 * Reads one chapter from a zip archive whose entries are named code + two-digit book + "_" +
	 * chapter + ".lfb", for example "X01_3.lfb" for version X, book index 0, chapter 3. Parsing
	 * and gap filling match the plain-file path; any failure shows an error toast and returns
	 * false.
	 */
	boolean readVersesFromOptimizedFile(File optimizedFile, String bibleVer,
			String bibleName, ArrayList<ArrayList<String>> selectedBibleVerses,
			int selectedBibleIndex) {
		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		String searchWordForBook = strSelectedBookIndex;
		String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";

		try (ZipFile zf = new ZipFile(optimizedFile)) {

			InputStream is = zf.getInputStream(zf.getEntry(bibleVer
					+ strSelectedBookIndex + "_" + Util.gSelectedChapter
					+ ".lfb"));
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr, 8129);

			String currentLine;
			boolean isFinished = false;
			int verseIndex = 0;
			String numberedVerse;

			while (true) {
				currentLine = br.readLine();
				if (currentLine == null)
					break;

				// if thoes conditions have correct values.
				if (currentLine.startsWith(searchWordForBook)
						&& currentLine.contains(seachWordForChAndVerses)
						&& currentLine.indexOf(seachWordForChAndVerses) < (currentLine
								.indexOf(":") + 1)) {
					isFinished = true;

					numberedVerse = currentLine.substring(currentLine.indexOf(":") + 1);

					if (Integer.parseInt(numberedVerse.substring(0,
							numberedVerse.indexOf(" "))) != verseIndex + 1) {
						selectedBibleVerses.get(selectedBibleIndex).add(
								bibleName + (verseIndex + 1) + " "
										+ getResources().getString(
												R.string.text_not_exist_verses));

						verseIndex++;
					}

					selectedBibleVerses.get(selectedBibleIndex)
							.add(bibleName
									+ currentLine.substring(currentLine
											.indexOf(":") + 1));
					verseIndex++;

				} else if (isFinished)
					break;
			}

			is.close();
			isr.close();
			br.close();
			zf.close();

		} catch (Throwable t) {
			t.printStackTrace();
			Util.showMessage(
					this,
					getResources().getString(R.string.text_error),
					bibleName
							+ " "
							+ getResources().getString(
									R.string.text_problem_on_data_files),
					Toast.LENGTH_LONG);
			return false;
		}

		return true;
	}

	/**
	 * The verse menu opens only when popup menus are enabled and no pinch is under way; the
	 * accelerometer stays detached until onContextMenuClosed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		if (Util.isPopmenuEnabled && !multiTouching) {

			// disable sensor to select a verse on screen without unintentional
			// movement.
			if (autoScrollEnabled)
				myManager.unregisterListener(mySensorListener, accSensor);

			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int position = info.position;

			int i = position / rowsPerVerse() + 1;

			String searchWordForBook = (Util.gSelectedBookIndex < 9 ? "0" : "")
					+ (Util.gSelectedBookIndex + 1);
			menu.add(0, MY_UNDERLINE_ID, 0, R.string.menu_verse_underline);
			menu.add(0, MY_UNDERLINE_REMOVE_ID, 0,
					R.string.menu_verse_underline_remove);
			menu.add(0, MY_MEMO_ID, 0, R.string.menu_memo);
			menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver).setIcon(
					android.R.drawable.ic_menu_agenda);
			menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver)
					.setIcon(android.R.drawable.ic_menu_preferences);

			menu.add(0, SEND, 0, R.string.menu_verse_send);
			menu.add(0, SEND_CHAPTER, 0, R.string.menu_chapter_send);
			menu.add(0, COPY_VERSE, 0, R.string.menu_copy_verse);
			menu.add(0, COPY_CHAPTER, 0, R.string.menu_copy_chapter);

			// "Clear checks" appears only when at least one row is checked.
			if (getSelectedVersePositions().size() > 0)
				menu.add(0, CLEAR_CHECK_ID, 0, R.string.menu_check_clear);
		}
	}

	/**
	 * Re-attaches the accelerometer released when the menu opened.
	 */
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		if (autoScrollEnabled)
			myManager.registerListener(mySensorListener, accSensor,
					SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * Autoscroll pauses while the options menu is open; onOptionsMenuClosed resumes it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (autoScrollEnabled)
			myManager.unregisterListener(mySensorListener, accSensor);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds a hymns entry when either hymns package resolves, and then moves the add-bookmark entry
	 * after report-issue. Search, history and the underline and memo lists are left out for
	 * screens opened from somewhere else.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		Intent i = new Intent();
		String strPackageName="net.talvalor.android.hymns";
		String strPackageName2="org.lifovebible.android.lifovehymns";
		boolean hymnsMenuShown = false;
		
		i.setComponent(new ComponentName(strPackageName, strPackageName
				+ ".Main"));

		if (isCallable(i)) {
			menu.add(0, HYMNS_ID, 0,
					getResources().getString(R.string.text_hymns)).setIcon(
					android.R.drawable.ic_menu_gallery);
			hymnsMenuShown = true;

		}else {
			i.setComponent(new ComponentName(strPackageName2, strPackageName2
					+ ".Main"));
		
			if (isCallable(i)) {
				menu.add(0, HYMNS_ID, 0,
						getResources().getString(R.string.text_hymns)).setIcon(
						android.R.drawable.ic_menu_gallery);
				hymnsMenuShown = true;
			}
		}

		if (!isFromSomeWhere) {
			if(!hymnsMenuShown)
				menu.add(0, BOOKMARK_ADD_ID, 0, R.string.menu_add_bookmark)
				.setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, HISTORY_ID, 0, R.string.menu_history).setIcon(
					android.R.drawable.ic_menu_recent_history);
			menu.add(0, SEARCH_ID, 0, R.string.label_search).setIcon(
					android.R.drawable.ic_search_category_default);
		}

		menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0, REPORTISSUE_ID, 0, R.string.menu_report_issue).setIcon(
				android.R.drawable.ic_dialog_alert);

		if (hymnsMenuShown){
			menu.add(0, BOOKMARK_ADD_ID, 0, R.string.menu_add_bookmark)
			.setIcon(android.R.drawable.ic_menu_add);
		}

		menu.add(0, BOOKMARK_ID, 0, R.string.menu_bookmark).setIcon(
				android.R.drawable.ic_input_get);

		if (!isFromSomeWhere) {
			menu.add(0, MY_UNDERLINE_LIST_ID, 0, R.string.menu_underline_list)
					.setIcon(android.R.drawable.ic_menu_sort_by_size);
			menu.add(0, MY_MEMO_LIST_ID, 0, R.string.menu_memo_list).setIcon(
					android.R.drawable.ic_menu_edit);
		}

		menu.add(0, MY_READ_CHECK_ID, 0, R.string.menu_read_check_table)
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (autoScrollEnabled)
			myManager.registerListener(mySensorListener, accSensor,
					SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * Copy and send use the checked rows, or the pressed row when none are checked; underline
	 * actions also fall back to the pressed row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String targetText = "";
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ArrayList<Integer> selectedVersePositions = getSelectedVersePositions();
		int pressedPosition = -1;
		boolean returnValue = true;

		if (item.getItemId() == SEND || item.getItemId() == COPY_VERSE) {
			if (selectedVersePositions.size() > 0) {
				targetText = getCheckedVerseText();
			} else {
				String verse = ((MatchedVerses) ((ListView) vf
						.getCurrentView()).getItemAtPosition(info.position))
						.getPrimaryVerse();
				String bibleName = "";
				int commaIndex = verse.indexOf(",");
				int cutIndex = verse.indexOf(" ");

				// A comma before the first space marks a "Name," prefix, turned into "(Name) Book
				// chapter:verse"; a comma inside the text, as in "5 And, ...", is left alone.
				if (commaIndex > 0 && commaIndex < cutIndex) {
					bibleName = "(" + verse.substring(0, commaIndex) + ") ";
					verse = verse.substring(commaIndex + 1);
				}

				targetText = bibleName
						+ Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
						+ " " + Util.gSelectedChapter + ":" + verse;

				verse = ((MatchedVerses) ((ListView) vf.getCurrentView())
						.getItemAtPosition(info.position)).getSecondaryVerse();

				// The secondary is empty when the row holds a single version.
				if (!verse.equals("")) {
					commaIndex = verse.indexOf(",");
					cutIndex = verse.indexOf(" ");

					if (commaIndex > 0 && commaIndex < cutIndex) {
						bibleName = "(" + verse.substring(0, commaIndex) + ") ";
						verse = verse.substring(commaIndex + 1);
					}

					targetText += "\n"
							+ bibleName
							+ Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ " " + Util.gSelectedChapter + ":" + verse;
				}
			}
		} else if (item.getItemId() == SEND_CHAPTER
				|| item.getItemId() == COPY_CHAPTER) {
			targetText = getWholeChapterText();
		}

		if (selectedVersePositions.size() == 0)
			selectedVersePositions.add(info.position);

		switch (item.getItemId()) {
		case CLEAR_CHECK_ID:
			setInitiateItemChecked();
			((vf.getDisplayedChild() == 0) ? aaForLV1 : aaForLV2)
					.notifyDataSetChanged();
			break;
		case BULK_ID:
			break;
		case COPY_CHAPTER:
		case COPY_VERSE:
			clipboard.setText(targetText);

			if (item.getItemId() == COPY_CHAPTER) {
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources().getString(
								R.string.text_copied_this_chapter));
			} else {
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources().getString(
								R.string.text_copied_selected_verses));
			}
			break;
		case SEND:
		case SEND_CHAPTER:
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, targetText);
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, getResources().getString(R.string.menu_verse_send)));

			break;
		case MY_MEMO_ID:
			mDbHelper.open();

			LayoutInflater factory = LayoutInflater.from(this);
			final View editTextView = factory.inflate(R.layout.memo_edit, null);

			// The memo belongs to the verse the pressed row maps to, whatever version that row
			// shows, and is saved under Util.BibleVer.
			final EditText editText = (EditText) editTextView.findViewById(R.id.memo);

			int rowsPerVerse = selectedBibleVer.size() > 1 ? (int) Math
					.ceil((selectedBibleVer.size() / (float) Util.numOfViewerColumns)) : 1;

			final int selctedVerse_no = ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position / rowsPerVerse + 1;

			final Cursor memoCursor = mDbHelper.fetchMemo(
					Util.gSelectedBookIndex, Util.gSelectedChapter,
					selctedVerse_no);

			// -1 means no memo exists yet, so Save creates one instead of updating.
			long rowId = -1;

			if (memoCursor != null && memoCursor.getCount() > 0) {
				rowId = memoCursor.getLong(memoCursor.getColumnIndex("_id"));
				editText.setText(memoCursor.getString(memoCursor.getColumnIndex("memo")));
			}

			final Long rowIdfoListener = rowId;

			Dialog memoDialog = new AlertDialog.Builder(act)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(selctedVerse_no + getResources().getString(R.string.text_verse_memo))
					.setView(editTextView)
					.setPositiveButton(R.string.alert_dialog_save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDbHelper.open();

									int book_id = Util.gSelectedBookIndex;
									int chapter_no = Util.gSelectedChapter;
									int verse_no = selctedVerse_no;
									int type = 1;
									String memo = editText.getText().toString();
									String ver = Util.BibleVer;

									// On update, memoContents is set at the same index as the
									// verse in memoPositions to keep the two lists parallel.
									if (memoCursor == null
											|| memoCursor.getCount() == 0) {
										mDbHelper.createMemo(book_id,
												chapter_no, verse_no, memo,
												type, ver);
									} else {
										mDbHelper.updateMemo(rowIdfoListener,
												memo);
										memoContents.set(memoPositions
												.indexOf(verse_no - 1), memo);
									}

									mDbHelper.close();

									// A new memo is added to both lists so the adapter shows it
									// without a reload.
									if (!memoPositions.contains(verse_no - 1)) {
										memoPositions.add(verse_no - 1);
										memoContents.add(memo);
									}

									ListView targetListView = (ListView) vf
											.getCurrentView();
									((VerseAdapterTwoParallel) targetListView
											.getAdapter())
											.notifyDataSetChanged();
								}
							})
					.setNeutralButton(R.string.alert_dialog_del,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDbHelper.open();
									mDbHelper.deleteMemo(rowIdfoListener);
									mDbHelper.close();

									int verse_no = selctedVerse_no;

									if (memoPositions
											.contains((verse_no - 1))) {
										memoContents
												.remove(memoPositions
														.indexOf((verse_no - 1)));
										memoPositions
												.remove(((Integer) (verse_no - 1)));
									}

									ListView targetListView = (ListView) vf
											.getCurrentView();
									((VerseAdapterTwoParallel) targetListView
											.getAdapter())
											.notifyDataSetChanged();
								}
							})
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			memoCursor.close();
			mDbHelper.close();

			memoDialog.show();

			break;
		case MY_UNDERLINE_REMOVE_ID:
		case MY_UNDERLINE_REMOVE_PRESSED_ID:
			removeFromDB(selectedVersePositions, pressedPosition);
			break;
		case MY_UNDERLINE_ID:
		case MY_UNDERLINE_PRESSED_ID:
			inputSelectedVersesToDB(selectedVersePositions, pressedPosition);
			break;
		case LAUNCHMUSICPLAYER_ID:
			audioStart();
			break;
		case LAUNCHMUSICPLAYER_FOR_A_VERSE_ID:
			Util.launchMusicPlayer(mMp3FilePathForAVerse);
			break;
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Plays one verse file. With two versions, position 5 gives verse 5 / 2 + 1 = 3 and version
	 * index 1; the path is gMP3Root/code/BB_chapter_verse.mp3.
	 */
	void playMP3(int position) {
		int sizeOfSelectedVer = selectedBibleVer.size();
		int verse = position / sizeOfSelectedVer + 1;
		int versionIndex = position % sizeOfSelectedVer;
		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		String mp3FilePath = Util.gMP3Root + File.separator + selectedBibleVer.get(versionIndex)
				+ File.separator + strSelectedBookIndex + "_"
				+ Util.gSelectedChapter + "_" + verse + ".mp3";

		audioStart(mp3FilePath);
	}

	/**
	 * The same memo dialog as the context menu, opened for a row position passed in by the caller.
	 */
	void showMemo(final int position) {
		mDbHelper.open();
		LayoutInflater factory = LayoutInflater.from(this);
		final View editTextView = factory.inflate(R.layout.memo_edit, null);
		final EditText editText = (EditText) editTextView.findViewById(R.id.memo);
		final int selctedVerse_no = (int) (position / Math.ceil(selectedBibleVer.size() / (float) Util.numOfViewerColumns)) + 1;
		final Cursor memoCursor = mDbHelper.fetchMemo(Util.gSelectedBookIndex, Util.gSelectedChapter, selctedVerse_no);

		long rowId = -1;

		if (memoCursor != null && memoCursor.getCount() > 0) {
			rowId = memoCursor.getLong(memoCursor.getColumnIndex("_id"));
			editText.setText(memoCursor.getString(memoCursor.getColumnIndex("memo")));
		}

		final Long rowIdfoListener = rowId;

		Dialog memoDialog = new AlertDialog.Builder(act)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(selctedVerse_no + getResources().getString(R.string.text_verse_memo))
				.setView(editTextView)
				.setPositiveButton(R.string.alert_dialog_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mDbHelper.open();

								int book_id = Util.gSelectedBookIndex;
								int chapter_no = Util.gSelectedChapter;
								int verse_no = selctedVerse_no;
								int type = 1;
								String memo = editText.getText().toString();
								String ver = Util.BibleVer;

								if (memoCursor == null
										|| memoCursor.getCount() == 0) {
									mDbHelper.createMemo(book_id, chapter_no,
											verse_no, memo, type, ver);
								} else {
									memoContents.set(
											memoPositions.indexOf(verse_no - 1),
											memo);
									mDbHelper.updateMemo(rowIdfoListener, memo);
								}
								mDbHelper.close();

								if (!memoPositions.contains(verse_no - 1)) {
									memoPositions.add((verse_no - 1));
									memoContents.add(memo);
								}

								ListView targetListView = (ListView) vf
										.getCurrentView();
								((VerseAdapterTwoParallel) targetListView
										.getAdapter()).notifyDataSetChanged();
							}
						})
				.setNeutralButton(R.string.alert_dialog_del,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mDbHelper.open();
								mDbHelper.deleteMemo(rowIdfoListener);
								mDbHelper.close();
								int verse_no = selctedVerse_no;

								if (memoPositions.contains((verse_no - 1))) {
									memoContents.remove(memoPositions
											.indexOf((verse_no - 1)));
									memoPositions.remove(((Integer) (verse_no - 1)));
								}

								ListView targetListView = (ListView) vf
										.getCurrentView();
								((VerseAdapterTwoParallel) targetListView
										.getAdapter()).notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.alert_dialog_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

		memoCursor.close();
		mDbHelper.close();

		memoDialog.show();
	}

	/**
	 * Removes underlines for checked rows that are underlined. Row to verse is position /
	 * rowsPerVerse, and the row's versions are indexes (position % rowsPerVerse) * 2 and the one
	 * after, if it exists. With three versions and 2 columns, row 9 gives verse 5 and versions 2
	 * and 3, and index 3 is skipped.
	 */
	void removeFromDB(ArrayList<Integer> selectedVersePositions,
			int pressedPosition) {
		int position;

		mDbHelper.open();

		Iterator<Integer> it = selectedVersePositions.iterator();
		while (it.hasNext()) {
			position = it.next();
			int rowsPerVerse;
			if (selectedBibleVer.size() > 1) {
				rowsPerVerse = (int) Math.ceil((selectedBibleVer.size() / (float) Util.numOfViewerColumns));
			} else {
				rowsPerVerse = 1;
			}

			int absolutePosition = position / rowsPerVerse;

			String ver = selectedBibleVer.get((position % rowsPerVerse) * 2);

			if (underlinePostions.contains(position)) {
				mDbHelper.deleteUnderline(Util.gSelectedBookIndex,
						Util.gSelectedChapter, absolutePosition + 1, ver);

				underlinePostions.remove(Integer.valueOf(position));

				// deal with two columns.
				int secondColumnBibleVerIndex = (position % rowsPerVerse) * 2 + 1;
				if (secondColumnBibleVerIndex < selectedBibleVer.size()) {
					String verP = selectedBibleVer.get(secondColumnBibleVerIndex);
					mDbHelper.deleteUnderline(Util.gSelectedBookIndex,
							Util.gSelectedChapter, absolutePosition + 1, verP);
				}
			}
		}

		ListView targetListView = (ListView) vf.getCurrentView();
		((VerseAdapterTwoParallel) targetListView.getAdapter()).notifyDataSetChanged();

		mDbHelper.close();
	}

	/**
	 * Underlines checked rows that are not yet underlined, storing the text without its "Name,"
	 * prefix under each version in the row; the row is recorded only when the primary insert
	 * returns a row id other than -1.
	 */
	void inputSelectedVersesToDB(ArrayList<Integer> selectedVersePositions,
			int pressedPosition) {
		int position;

		mDbHelper.open();

		int book_id = Util.gSelectedBookIndex;
		int chapter_no = Util.gSelectedChapter;
		int type = 1;

		ListView targetListView = (ListView) vf.getCurrentView();

		Iterator<Integer> it = selectedVersePositions.iterator();
		while (it.hasNext()) {
			position = it.next();
			int rowsPerVerse;
			if (selectedBibleVer.size() > 1) {
				rowsPerVerse = (int) Math.ceil((selectedBibleVer.size() / (float) Util.numOfViewerColumns));
			} else {
				rowsPerVerse = 1;
			}

			int absolutePosition = position / rowsPerVerse;
			String ver = selectedBibleVer.get((position % rowsPerVerse) * 2);

			if (!underlinePostions.contains(position)) {
				int verse_no = absolutePosition + 1;

				String verse_content = ((MatchedVerses) targetListView.getItemAtPosition(position)).getPrimaryVerse();
				String verse_contentP = ((MatchedVerses) targetListView.getItemAtPosition(position)).getSecondaryVerse();

				if (selectedBibleVer.size() > 1) {
					verse_content = verse_content.substring(verse_content.indexOf(",") + 1, verse_content.length());

					if (!verse_contentP.equals("")) {
						verse_contentP = verse_contentP
								.substring(verse_contentP.indexOf(",") + 1,
										verse_contentP.length());
					}
				}

				Long rowId = mDbHelper.createUnderline(book_id, chapter_no,
						verse_no, verse_content, type, ver);

				if (rowId != -1)
					underlinePostions.add(Integer.valueOf(position));

				if (!verse_contentP.equals("")) {
					String verP = selectedBibleVer.get((position % rowsPerVerse) * 2 + 1);
					mDbHelper.createUnderline(book_id, chapter_no, verse_no,
							verse_contentP, type, verP);
				}
			}
		}
		((VerseAdapterTwoParallel) targetListView.getAdapter()).notifyDataSetChanged();

		mDbHelper.close();
	}

	/**
	 * Builds the copy/send text for checked rows; unchecked rows stay in the sparse array with
	 * false values and are skipped.
	 */
	String getCheckedVerseText() {
		String verse;
		String verseP;
		String bibleName;
		int commaIndex;
		int cutIndex;
		String contents = "";

		ListView targetListView = (ListView) vf.getCurrentView();
		SparseBooleanArray sparseBoolean = targetListView.getCheckedItemPositions();

		for (int i = 0; i < sparseBoolean.size(); i++) {
			verse = ((MatchedVerses) targetListView.getItemAtPosition(sparseBoolean.keyAt(i))).getPrimaryVerse();
			verseP = ((MatchedVerses) targetListView.getItemAtPosition(sparseBoolean.keyAt(i))).getSecondaryVerse();

			bibleName = "";
			commaIndex = verse.indexOf(",");
			cutIndex = verse.indexOf(" ");

			if (commaIndex > 0 && commaIndex < cutIndex) {
				bibleName = "(" + verse.substring(0, commaIndex) + ") ";
				verse = verse.substring(commaIndex + 1);
			}

			if (sparseBoolean.valueAt(i)) {
				contents += bibleName
						+ Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
						+ " " + Util.gSelectedChapter + ":" + verse + "\n";

				if (!verseP.equals("")) {
					commaIndex = verseP.indexOf(",");
					cutIndex = verseP.indexOf(" ");

					if (commaIndex > 0 && commaIndex < cutIndex) {
						bibleName = "(" + verseP.substring(0, commaIndex)
								+ ") ";
						verseP = verseP.substring(commaIndex + 1);
					}

					contents += bibleName
							+ Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ " " + Util.gSelectedChapter + ":" + verseP + "\n";
				}
			}
		}

		return contents;
	}

	/**
	 * Returns the checked row positions in key order, empty when the array is null.
	 */
	ArrayList<Integer> getSelectedVersePositions() {
		ListView targetListView = (ListView) vf.getCurrentView();
		ArrayList<Integer> selectedVersePositions = new ArrayList<Integer>();

		SparseBooleanArray sparseBoolean = targetListView.getCheckedItemPositions();

		if (sparseBoolean != null)
			for (int i = 0; i < sparseBoolean.size(); i++) {
				if (sparseBoolean.valueAt(i))
					selectedVersePositions.add(sparseBoolean.keyAt(i));
			}

		return selectedVersePositions;
	}

	/**
	 * Header line, then each primary and secondary text on its own line; empty secondaries give
	 * blank lines.
	 */
	String getWholeChapterText() {
		ArrayList<String> TargetList;

		if (vf.getDisplayedChild() == 0)
			TargetList = getStringArrayList(verses);
		else
			TargetList = getStringArrayList(verses2);

		String contents = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
				+ " "
				+ Util.gSelectedChapter
				+ "\uC7A5("
				+ Util.getBibleVerName(getResources(), Util.BibleVer)
				+ ")\n";

		String verse;
		Iterator<String> it = TargetList.iterator();

		while (it.hasNext()) {
			verse = it.next();
			verse = "\n" + verse;
			contents += verse;
		}

		return contents;
	}

	/**
	 * Options menu actions; history and bookmark stop audio, remove the notification and finish
	 * this screen after opening the list.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returnValue = true;
		Intent i;

		switch (item.getItemId()) {
		case HELP_ID:
			showDialog(Util.HELP);
			break;
		case MY_UNDERLINE_LIST_ID:
			i = new Intent(this, UnderlineList.class);
			startActivity(i);
			break;
		case MY_MEMO_LIST_ID:
			i = new Intent(this, MemoList.class);
			startActivity(i);
			break;
		case MY_READ_CHECK_ID:
			i = new Intent(this, ReadCheckTable.class);
			startActivity(i);
			break;
		case SEARCH_ID:
			Intent j = new Intent(this, SearchView.class);
			j.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
			startActivity(j);
			break;
		case HISTORY_ID:
			i = new Intent(this, HistoryList.class);
			i.putExtra("selectedMenu", "history");
			startActivity(i);

			audioStop();
			cancelMediaPlayerNotifier();
			finish();
			break;
		case BOOKMARK_ID:
			i = new Intent(this, HistoryList.class);
			i.putExtra("selectedMenu", "bookmark");
			startActivity(i);

			audioStop();
			cancelMediaPlayerNotifier();
			finish();
			break;
		case BOOKMARK_ADD_ID:
			// Bookmarks go to bookmark.txt without the history length limit.
			boolean added = saveCurrentPosition("bookmark.txt");

			Util.showMessage(
					this,
					getResources().getString(R.string.text_notice),
					getResources().getString(added ? R.string.text_bookmark_added : R.string.text_error_happens));
			break;
		case HYMNS_ID:
			i = new Intent();
			
			String strPackageName="net.talvalor.android.hymns";
			String strPackageName2="org.lifovebible.android.lifovehymns";
			
			i.setComponent(new ComponentName(strPackageName, strPackageName+ ".Main"));
			
			if (isCallable(i)){
				startActivity(i);
			}else {
				i.setComponent(new ComponentName(strPackageName2, strPackageName2+ ".Main"));
				if (isCallable(i)){
					startActivity(i);
				}
			}
			break;
		case SEL_ONE_VER_ID:
			wasFileExist = true;
			showDialog(Util.SEL_ONE_VER);
			break;
		case SEL_VER_ID:
			wasFileExist = true;
			showDialog(Util.SEL_VER);
			break;
		case SETTINGS_ID:
			i = new Intent(this, Settings.class);
			startActivity(i);

			audioStopBatch();
			break;
		case REPORTISSUE_ID:
			Util.sendIssueReport();
			break;
		default:
			returnValue = super.onMenuItemSelected(featureId, item);
			break;
		}
		return returnValue;
	}

	/**
	 * True when at least one activity resolves for the intent.
	 */
	private boolean isCallable(Intent intent) {
	      List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	      return list.size() > 0;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Util.getDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == Util.SEL_VER || id == Util.SEL_ONE_VER)
		{
			// These two dialogs are dropped from the managed cache so the next showDialog builds
			// them again through onCreateDialog.
			removeDialog(id);
		}
	}

	/**
	 * Goes back one chapter, or to the last chapter of the previous book. At chapter 1 of book 2
	 * the index drops to 1, currentChapter becomes numOfChapters[1] + 1, and the subtraction below
	 * gives that book's last chapter. A failed load puts book and chapter back. The position is
	 * saved, and audio restarts on the new chapter if it was playing. Returns false only at the
	 * very first chapter.
	 */
	boolean moveToPreChapter() {
		mCameToLast = false;

		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int chapterBeforeMove = currentChapter;

		if (currentChapter == 1) // if current chapter is first, then move to
		// pre chapter.
		{
			if (Util.gSelectedBookIndex == 0) {
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources().getString(
								R.string.text_already_first_chapter));
				setShourtCut();
				return false;
			}
			currentChapter = Util.numOfChapters[--Util.gSelectedBookIndex] + 1;
		}

		Util.gSelectedChapter = (currentChapter - 1);

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_right_out));
			vf.showNext();
		} else {
			// This statement is for not reading all file case.
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}

		if (isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this,
					Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
					versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1,
					Util.gSelectedChapter, versePosition);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}

		return true;
	}

	/**
	 * Advances one chapter; past a book's last chapter it goes to chapter 1 of the next book,
	 * since currentChapter 0 plus 1 gives 1. A failed load restores book and chapter, and the
	 * position, label and audio follow as in moveToPreChapter.
	 */
	boolean moveToNextChapter() {
		mCameToLast = false;

		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int chapterBeforeMove = currentChapter;

		if (currentChapter >= Util.numOfChapters[Util.gSelectedBookIndex]) {
			// Index 65 is the last book: past its last chapter the notice appears and the method
			// returns false.
			if (Util.gSelectedBookIndex == 65) {
				if (currentChapter >= Util.numOfChapters[Util.gSelectedBookIndex])
					Util.showMessage(
							this,
							getResources().getString(R.string.text_notice),
							getResources().getString(
									R.string.text_already_last_chapter));
				setShourtCut();
				return false;
			} else {
				currentChapter = 0;
				Util.gSelectedBookIndex++;
			}
		}

		Util.gSelectedChapter = (currentChapter + 1);
		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_left_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_left_out));
			vf.showNext();
		} else {
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}

		if (isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this,
					Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
					versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1,
					Util.gSelectedChapter, versePosition);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}

		return true;
	}

	/**
	 * Steps to an older history entry. The current entry is first rewritten with the first visible
	 * verse so that coming back returns to the same place. The target verse becomes a row using
	 * the current rows per verse, and readVerses scrolls both lists there.
	 */
	boolean moveToPrevHistory() {
		mCameToLast = false;

		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int currentVerse = versePosition;

		Util.historyLines
				.set(Util.currentHistory, currentBookIndex + ","
						+ currentChapter + "," + firstVisibleVerse());

		// The older arrow hides when the target will be the last entry.
		if (Util.historyLines.size() - 1 == Util.currentHistory + 1) {
			mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
		}

		if (mNextHistoryNavigator.getVisibility() == View.INVISIBLE)
			mNextHistoryNavigator.setVisibility(View.VISIBLE);

		int[] historyInfo = Util.getTargetHistory(++Util.currentHistory);

		Util.gSelectedBookIndex = historyInfo[0];
		Util.gSelectedChapter = historyInfo[1];
		versePosition = (historyInfo[2] - 1) * rowsPerVerse();
		int versePositionTemp = versePosition;

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_right_out));
			vf.showNext();
		} else {
			// This statement is for not reading all file case.
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = currentChapter;
			versePosition = currentVerse;
			versePositionTemp = currentVerse;
		}

		if (isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this,
					Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
					versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1,
					Util.gSelectedChapter, versePosition);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePositionTemp));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}

		return true;
	}

	/**
	 * Steps to a newer entry, toward index 0; the newer arrow hides when arriving at index 0.
	 */
	boolean moveToNextHistory() {
		mCameToLast = false;

		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int currentVerse = versePosition;

		Util.historyLines
				.set(Util.currentHistory, currentBookIndex + ","
						+ currentChapter + "," + firstVisibleVerse());

		if (Util.currentHistory == 1) {
			mNextHistoryNavigator.setVisibility(View.INVISIBLE);
		}

		if (mPrevHistoryNavigator.getVisibility() == View.INVISIBLE)
			mPrevHistoryNavigator.setVisibility(View.VISIBLE);

		int[] historyInfo = Util.getTargetHistory(--Util.currentHistory);

		Util.gSelectedBookIndex = historyInfo[0];
		Util.gSelectedChapter = historyInfo[1];
		versePosition = (historyInfo[2] - 1) * rowsPerVerse();
		int versePositionTemp = versePosition;

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_left_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_left_out));
			vf.showNext();
		} else {
			// This statement is for not reading all file case.
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = currentChapter;
			versePosition = currentVerse;
			versePositionTemp = currentVerse;
		}

		if (isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this,
					Util.gSelectedBookIndex + 1, Util.gSelectedChapter,
					versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1,
					Util.gSelectedChapter, versePosition);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePositionTemp));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}

		return true;
	}

	// change chapter
	void moveToOther() {

		// Reloads into the displayed list without a flip animation.
		mCameToLast = false;

		readVerses(MOVE_TO_OTHER);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}

	}

	/**
	 * Volume keys scroll only outside mode 3 and while no audio plays; otherwise they keep their
	 * normal volume function.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			if (mVolumeKeyOption != 3 && !audioIsPlaying()) {
				return movingDown();
			}
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:

			if (mVolumeKeyOption != 3 && !audioIsPlaying()) {
				return movingUP();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Mode 1 moves up one row; mode 2 puts the current top row at the bottom edge, a page up; mode
	 * 4 changes chapter. Already at row 0, the previous chapter is loaded.
	 */
	boolean movingUP() {

		ListView currentListView;
		currentListView = (vf.getDisplayedChild() == 0) ? lvFirst : lvSecond;
		int currentFirstPosition = currentListView.getFirstVisiblePosition();
		int positionForVerseBtn = 0;

		if (mVolumeKeyOption == 1) {
			positionForVerseBtn = currentFirstPosition - 1;
			currentListView.setSelectionFromTop(
					(currentFirstPosition - 1), 0);
		} else if (mVolumeKeyOption == 2) {
			positionForVerseBtn = currentFirstPosition;
			currentListView.setSelectionFromTop(
					currentFirstPosition, currentListView.getHeight());
		} else if (mVolumeKeyOption == 4) {
			moveToPreChapter();
			return true;
		}
		if (currentFirstPosition == 0) {
			moveToPreChapter();
		}

		mCameToLast = false;

		mVerseSelectBtn.setText(getVersePositionInfo(true, positionForVerseBtn));

		return true;
	}

	/**
	 * The end of a chapter takes two presses: the first with the last row visible sets mCameToLast
	 * and shows a notice, and the next checks the chapter as read when enabled and moves on. Mode
	 * 2 pages by putting the last visible row at the top.
	 */
	boolean movingDown() {

		ListView currentListView;
		currentListView = (vf.getDisplayedChild() == 0) ? lvFirst : lvSecond;

		if (mCameToLast) {
			mCameToLast = false;
			if (mIsAutoReadCheck)
				cb.setChecked(true);

			moveToNextChapter();
		} else {
			int currentLastPosition = currentListView
					.getLastVisiblePosition();
			int positionForVerseBtn = 0;

			if (mVolumeKeyOption == 1) {
				positionForVerseBtn = currentListView
						.getFirstVisiblePosition();
				currentListView.setSelectionFromTop((currentListView
						.getFirstVisiblePosition() + 1), 0);
			} else if (mVolumeKeyOption == 2) {
				positionForVerseBtn = currentLastPosition;
				currentListView.setSelectionFromTop(
						currentLastPosition, 0);
			} else if (mVolumeKeyOption == 4) {
				moveToNextChapter();
				return true;
			}

			if (currentListView.getAdapter().getCount() == (currentLastPosition + 1)
					&& !mCameToLast) {
				mCameToLast = true;
				if (mIsAutoReadCheck)
					Util.showMessage(
							this,
							Util.COUNTLIMIT_text_vol_down_next_chapter,
							getResources().getString(R.string.text_notice),
							getResources().getString(
									R.string.text_vol_down_next_chapter)
									+ " "
									+ getResources().getString(
											R.string.text_auto_read_check),
							Toast.LENGTH_SHORT);
				else
					Util.showMessage(
							this,
							Util.COUNTLIMIT_text_vol_down_next_chapter,
							getResources().getString(R.string.text_notice),
							getResources().getString(
									R.string.text_vol_down_next_chapter),
							Toast.LENGTH_SHORT);
			}

			mVerseSelectBtn.setText(getVersePositionInfo(true,
					positionForVerseBtn));

		}
		return true;
	}

	/**
	 * After a volume-up page step the top row is aligned by movingAdjust.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// method for adjust to firstView for volume up key.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !audioIsPlaying()) {
			movingAdjust();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Starts the database export when auto backup is on and storage is available, then stops audio
	 * and removes the notification.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(settings.getBoolean("autobackup_preference", false)){
			if(Util.isExternalStorageAvail()){
				ExportDBTask runner = new ExportDBTask();
				runner.setContext(act);
				runner.execute();
				SystemClock.sleep(500);
				Util.showMessage(act, act.getResources()
						.getString(R.string.text_notice), act.getResources()
						.getString(R.string.text_backup_started));
			}else{
				Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_no_available_sd));
			}
		}

		audioStop();
		cancelMediaPlayerNotifier();
		finish();
	}

	/**
	 * After a page-up in mode 2 the top row is usually cut off, so the view steps one row on to
	 * put a whole row at the top, unless it is at row 0.
	 */
	void movingAdjust() {
		if (mVolumeKeyOption == 2) {

			int offset;
			if (vf.getDisplayedChild() == 0) {
				offset = lvFirst.getFirstVisiblePosition() == 0 ? 0 : 1;
			} else {
				offset = lvSecond.getFirstVisiblePosition() == 0 ? 0 : 1;
			}

			if (vf.getDisplayedChild() == 0) {
				lvFirst.setSelectionFromTop(
						(lvFirst.getFirstVisiblePosition() + offset), 0);
			} else {
				lvSecond.setSelectionFromTop(
						(lvSecond.getFirstVisiblePosition() + offset), 0);
			}
		}

	}

	/**
	 * Turns tilt into synthetic drags on the displayed list. The tilt value is the reading minus
	 * ten times the previous one: y 2 after 8 gives -78. In portrait y is used, otherwise x. A
	 * value below -20 (or manual mode) fires a down-move-up drag once per motion interval. In auto
	 * mode a value above 20 sends a cancel and a quick drag.
	 */
	private void updateTV(float x, float y, float z) {
		float thisX = x - oldX * 10;
		float thisY = y - oldY * 10;
		float targetCordinate = 0;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		if (wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
			targetCordinate = thisY;
		} else {
			targetCordinate = thisX;
		}

		currentListView = (vf.getDisplayedChild() == 0) ? lvFirst : lvSecond;

		long now = SystemClock.uptimeMillis();
		int motionInerval = getMotionInterval(targetCordinate);
		float mmToMovePerTimeUnit = 1.5f;

		if ((targetCordinate < -20 || !autoScrollAutoSpeed)
				&& (now - scrollStartTime) >= motionInerval && !myTouching) {

			autoScrolling = true;
			scrollStartTime = now;

			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now,
					MotionEvent.ACTION_DOWN, Util.getScaledPixel(10),
					Util.getScaledPixel(100), 0));

			currentListView.dispatchTouchEvent(MotionEvent.obtain(
					(motionInerval + now),
					(motionInerval + now),
					MotionEvent.ACTION_MOVE,
					Util.getScaledPixel(10),
					Util.getScaledPixel(100)
							- Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(
									mmToMovePerTimeUnit,
									ViewConfiguration.get(this)
											.getScaledTouchSlop()), 0));

			currentListView.dispatchTouchEvent(MotionEvent.obtain(
					(motionInerval + now),
					(motionInerval + now),
					MotionEvent.ACTION_UP,
					Util.getScaledPixel(10),
					Util.getScaledPixel(100)
							- Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(
									mmToMovePerTimeUnit,
									ViewConfiguration.get(this)
											.getScaledTouchSlop()), 0));

			autoScrolling = false;
		}

		// The cancel ends any gesture in progress before the short drag.
		if ((targetCordinate > 20) && autoScrollAutoSpeed && !myTouching) {
			autoScrolling = true;

			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now
					+ 50 + 2,
					MotionEvent.ACTION_CANCEL, 0, 0, 0));

			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now,
					MotionEvent.ACTION_DOWN, Util.getScaledPixel(10),
					Util.getScaledPixel(100), 0));

			currentListView.dispatchTouchEvent(MotionEvent.obtain(
					50 + now,
					50 + now,
					MotionEvent.ACTION_MOVE,
					Util.getScaledPixel(10),
					Util.getScaledPixel(100)
							- Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(
									mmToMovePerTimeUnit,
									ViewConfiguration.get(this)
											.getScaledTouchSlop()), 0));
			currentListView.dispatchTouchEvent(MotionEvent.obtain(
					52 + now,
					52 + now,
					MotionEvent.ACTION_UP,
					Util.getScaledPixel(10),
					Util.getScaledPixel(100)
							- Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(
									mmToMovePerTimeUnit,
									ViewConfiguration.get(this)
											.getScaledTouchSlop()), 0));

			autoScrolling = false;
		}

		// The raw reading is kept for the next call.
		oldX = x;
		oldY = y;
	}

	/**
	 * In manual mode the interval is mAutoScrollSpeed; in auto mode readings of -65 or lower keep
	 * the 50 ms default.
	 */
	int getMotionInterval(float yCoordinate) {
		int motionInterval = 50;
		if (autoScrollAutoSpeed) {
			// The interval shortens as the reading drops: above -45 gives 200 ms, then 160, 120
			// and 80, and 50 ms from -60 down. A reading of -52 gives 120 ms.
			if (yCoordinate > -30)
				motionInterval = 200;
			else if (yCoordinate > -40)
				motionInterval = 200;
			else if (yCoordinate > -45)
				motionInterval = 200;
			else if (yCoordinate > -50)
				motionInterval = 160;
			else if (yCoordinate > -55)
				motionInterval = 120;
			else if (yCoordinate > -60)
				motionInterval = 80;
			else if (yCoordinate > -65)
				motionInterval = 50;
		} else {
			motionInterval = mAutoScrollSpeed;
		}

		return motionInterval;
	}

	/**
	 * Opens the search screen; returning false keeps the system search UI from showing.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, SearchView.class);
		i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
		startActivity(i);
		return false;
	}

	/**
	 * MediaPlayerControl for the MediaController: pause and both seeks are allowed, and session
	 * and buffer are reported as 0.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		int position = 0;

		if (mMediaPlayer != null) {
			// Without a player it returns 0, which the audio button uses to tell stopped from
			// paused.
			position = mMediaPlayer.getCurrentPosition();
		}

		return position;
	}

	@Override
	public int getDuration() {
		return (mMediaPlayer == null) ? 0 : mMediaPlayer.getDuration();
	}

	/**
	 * Like audioIsPlaying, but prints any exception from the player.
	 */
	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;

		if (mMediaPlayer != null) {
			try {
				isPlaying = mMediaPlayer.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isPlaying;
	}

	/**
	 * Controller pause and start also switch the notification title between paused and playing.
	 */
	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			pauseMediaPlayerNotifier();
		}
	}

	@Override
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
			// show(0) keeps the controller up until it is hidden explicitly.
			mMediaController.show(0);
		}
	}

	@Override
	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			playMediaPlayerNotifier();
		}
	}

	/**
	 * Created with the activity, so posted work runs on the UI thread.
	 */
	private Handler mMediaHandler = new Handler();

	/**
	 * Connects the controller to this activity, anchors it, and maps its next and previous buttons
	 * to chapter moves.
	 */
	@Override
	public void onPrepared(MediaPlayer arg0) {
		mMediaController.setMediaPlayer(this);
		mMediaController.setAnchorView(findViewById(R.id.verse_media_view));
		mMediaController.setPrevNextListeners(new OnClickListener() {
			public void onClick(View v) {
				moveToNextChapter();
			}
		}, new OnClickListener() {
			public void onClick(View v) {
				moveToPreChapter();
			}
		});

		mMediaHandler.post(new Runnable() {
			public void run() {
				mMediaController.setEnabled(true);
				mMediaController.setVisibility(View.VISIBLE);
				mMediaController.show(0);
			}
		});

	}

	/**
	 * When a chapter's audio ends: reset, check the chapter as read when enabled, and play the
	 * next chapter if the move succeeds.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mMediaHandler.post(new Runnable() {
			public void run() {
				audioReset();
				if (mIsAutoAudioReadCheck)
					cb.setChecked(true);

				if (moveToNextChapter()) {
					audioStart();
				}
			}
		});

	}

	public void audioReset() {
		audioStop();
		resetAudioButton();
	}

	/**
	 * The chapter's mp3 path comes from Util; the button shows only when that file exists.
	 */
	private void resetAudioButton() {
		mMp3FilePath = Util.getMp3FilePath();
		if ((new File(mMp3FilePath)).exists()) {
			mAudioButton.setVisibility(View.VISIBLE);
		} else {
			mAudioButton.setVisibility(View.GONE);
		}

		mHeader.invalidate();
	}

	private AudioManager mAudioManager;

	/**
	 * Requests audio focus before playing; focus changes arrive in onAudioFocusChange. The
	 * notification update expects createMediaPlayerNotifier to have built the builder.
	 */
	public void audioStart() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		audioStart(mMp3FilePath);
		playMediaPlayerNotifier();
	}

	/**
	 * A new player is created per start, and on Android M and later the speed is set before
	 * prepare; errors are printed and the controller is still shown. A missing file does nothing.
	 */
	public void audioStart(String path) {
		if ((new File(path)).exists()) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);

			try {
				mMediaPlayer.setDataSource(path);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mMediaPlayer.setPlaybackParams(mMediaPlayer
							.getPlaybackParams().setSpeed(currentAudioSpeed));
				}
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();

			}
			mMediaController.setVisibility(View.VISIBLE);
			mMediaController.show(0);
		}
	}

	/**
	 * Releases the player and sets it to null, hides the controller and gives up audio focus.
	 */
	public void audioStop() {

		if (mMediaPlayer != null) {

			mMediaPlayer.setScreenOnWhilePlaying(false);

			try {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMediaController.setEnabled(false);
			mMediaController.hide();
			mMediaController.setVisibility(View.GONE);

			mAudioManager.abandonAudioFocus(this);
		}

	}

	/**
	 * Exceptions from the player count as not playing.
	 */
	public boolean audioIsPlaying() {
		boolean playing = false;

		if (mMediaPlayer != null) {

			try {
				playing = mMediaPlayer.isPlaying();
			} catch (Exception e) {
			}
		}
		return playing;
	}

	SharedPreferences settings;
	NotificationManager nm;
	NotificationCompat.Builder notificationBuilder;

	/**
	 * Holds the ringer mode replaced in onResume; 0 means nothing to restore.
	 */
	int ringerModeBeforeResume = 0;

	/**
	 * Posts an ongoing notification whose tap opens whichever verse screen the one-column
	 * preference selects. setDefaults(0) at the end replaces DEFAULT_ALL, so it comes with no
	 * sound or vibration.
	 */
	void createMediaPlayerNotifier() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		Class targetClass = VerseList.class;

		if (settings.getBoolean("one_column_preference", false))
			targetClass = VerseListOneColumn.class;

		Intent notificationIntent = new Intent(this, targetClass);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder
				.setContentTitle(
						Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
								+ " " + Util.gSelectedChapter
								+ getResources()
										.getString(
												R.string.notification_reading))
				.setContentText(
						getResources().getString(
								R.string.notification_return_to_main_text))
				.setSmallIcon(R.drawable.icon).setContentIntent(contentIntent)
				.setAutoCancel(false).setOngoing(true)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE)
					.setPriority(Notification.PRIORITY_HIGH)
					.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		notificationBuilder.setDefaults(0);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Re-posting under the same id replaces the notification with the new title.
	 */
	void playMediaPlayerNotifier() {
		notificationBuilder.setContentTitle(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
				+ " " + Util.gSelectedChapter + getResources().getString(R.string.notification_reading));
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	void pauseMediaPlayerNotifier() {
		notificationBuilder.setContentTitle(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
				+ " " + Util.gSelectedChapter + getResources().getString(R.string.notification_pause));
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Flattens rows to texts, primary then secondary, so rows with one version add an empty
	 * string.
	 */
	public ArrayList<String> getStringArrayList(ArrayList<MatchedVerses> lstOfmatchedVerses) {
		ArrayList<String> verses = new ArrayList<String>();
		for (MatchedVerses mV : lstOfmatchedVerses) {
			verses.add(mV.getPrimaryVerse());
			verses.add(mV.getSecondaryVerse());
		}
		return verses;
	}

	int NOTIFICATION_ID = 1;
	/**
	 * Playback speed used when audio starts and after a reset; the button shows it as 1.0x.
	 */
	final float DEFAULT_AUDIO_SPEED = 1.001f;
	private float currentAudioSpeed = DEFAULT_AUDIO_SPEED;

	/**
	 * nm is null until the first notification has been posted.
	 */
	void cancelMediaPlayerNotifier() {
		if (nm != null)
			nm.cancel(NOTIFICATION_ID);
	}

	private GestureDetector mGestureDetector = new GestureDetector(
			new MyGestureDetector());

	/**
	 * Refreshes the verse label while the list scrolls; returning the default result leaves the
	 * event to the touch listener.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	boolean mPausedByPhoneCall = false;

	/**
	 * Gaining focus resumes or starts playback at full volume; permanent loss stops and releases;
	 * transient loss pauses; ducking drops the volume to 0.1.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			if (mMediaPlayer == null)
				audioStart();
			else if (!mMediaPlayer.isPlaying())
				mMediaPlayer.start();
			// audioStart leaves no player when the chapter's audio file is missing.
			if (mMediaPlayer != null)
				mMediaPlayer.setVolume(1.0f, 1.0f);
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time: stop playback and
			// release media player
			if (isPlaying())
				mMediaPlayer.stop();

			audioStopBatch();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media player because playback
			// is likely to resume
			if (isPlaying())
				mMediaPlayer.pause();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			if (isPlaying())
				mMediaPlayer.setVolume(0.1f, 0.1f);
			break;
		}
	}
}
