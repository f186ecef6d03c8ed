/*
 * Shows one chapter of one or more Bible versions as a single list, with one row for each version
 * of each verse, interleaved verse by verse. It also handles navigation, read marks, underlines,
 * memos and per-verse MP3 playback. Verses are parsed from per-version data files, falling back to
 * zipped archives, into the hidden or shown list of a two-list ViewFlipper. Chapter changes load
 * the off-screen list and then flip to it. Book, chapter and history state live in static fields
 * of Util, which the move methods change before calling readVerses and restore when loading fails.
 * Touch, volume keys, an accelerometer listener and the MediaController all lead to the same move
 * methods, so each path also restarts or resets audio the same way.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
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
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

import net.talvalor.android.lifovebible.database.ExportDBTask;
import net.talvalor.android.lifovebible.util.KillNotificationService;

/**
 * Implements MediaPlayerControl so the MediaController drives playback through this activity's own
 * start, pause and seek methods, and OnAudioFocusChangeListener so focus changes can pause, duck
 * or stop the player.
 */
public class VerseListOneColumn extends Activity implements OnPreparedListener, OnCompletionListener,
		MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener {
	/**
	 * Backing rows for the two adapters. Rows interleave versions as (verse - 1) * versionCount +
	 * versionIndex, so with three versions the second version's verse 2 is row 4.
	 */
	ArrayList<String> verses = new ArrayList<String>();
	ArrayList<String> verses2 = new ArrayList<String>();
	private Button mOverflowBtn, mOverflowLBtn, mOverflowCurrentBtn;
	/**
	 * Holds a 0-based verse in some paths and a row index in others, for example after the verse
	 * dialog it is (verse - 1) * versionCount; readVerses resets it to 0 once it has been used.
	 */
	int versePosition = 0;
	ListView lvFirst;
	ListView lvSecond;
	VerseAdapter aaForLV1;
	VerseAdapter aaForLV2;
	String mBibleVer;
	String mBibleVerForListDoalog;
	HashMap<String, Boolean> mIsSelectedBibles;
	/**
	 * Child 0 is lvFirst and child 1 is lvSecond; a chapter move fills the hidden child and then
	 * calls showNext.
	 */
	ViewFlipper vf;
	/**
	 * Rebuilt by each readVerses in display order; its size is the rows-per-verse divisor used
	 * throughout, so readVerses and getVersePositionInfo add a fallback version rather than leave
	 * it empty.
	 */
	ArrayList<String> selectedBibleVer;
	/**
	 * Item ids are offsets from Menu.FIRST; onMenuItemSelected and onContextItemSelected switch on
	 * them, so each value has to stay distinct from the others.
	 */
	private static final int BOOKMARK_ADD_ID = Menu.FIRST;
	private static final int BOOKMARK_ID = Menu.FIRST + 9;
	private static final int HISTORY_ID = Menu.FIRST + 10;
	private static final int SEL_VER_ID = Menu.FIRST + 3;
	private static final int SEND = Menu.FIRST + 5;
	private static final int SEARCH_ID = Menu.FIRST + 4;
	private static final int COPY_VERSE = Menu.FIRST + 6;
	private static final int REPORTISSUE_ID = Menu.FIRST + 27;
	private static final int HELP_ID = Menu.FIRST + 30;
	private static final int MY_READ_CHECK_ID = Menu.FIRST + 12;
	private static final int BULK_ID = Menu.FIRST + 15;
	private static final int CLEAR_CHECK_ID = Menu.FIRST + 14;
	private static final int SEL_ONE_VER_ID = Menu.FIRST + 16;
	private static final int MY_UNDERLINE_ID = Menu.FIRST + 17;
	private static final int MY_UNDERLINE_REMOVE_ID = Menu.FIRST + 18;
	private static final int MY_UNDERLINE_LIST_ID = Menu.FIRST + 19;
	private static final int MY_UNDERLINE_PRESSED_ID = Menu.FIRST + 21;
	private static final int MY_UNDERLINE_REMOVE_PRESSED_ID = Menu.FIRST + 22;
	private static final int MY_MEMO_ID = Menu.FIRST + 20;
	private static final int MY_MEMO_LIST_ID = Menu.FIRST + 23;
	private static final int HYMNS_ID = Menu.FIRST + 24;
	/**
	 * These four values are used both as startActivityForResult request codes and as the type
	 * argument of readVerses, which uses them to pick the list that receives the verses.
	 */
	static final int CHANGE_VERSION = 0;
	static final int CHANGE_CHAPTER = 1;
	static final int MOVE_TO_OTHER = 2;
	static final int FIRST_READ = 3;
	private static final int RECENT_HISTORY_1 = Menu.FIRST + 31;
	private static final int RECENT_HISTORY_2 = Menu.FIRST + 32;
	private static final int COPY_CHAPTER = Menu.FIRST + 7;
	private static final int SEND_CHAPTER = Menu.FIRST + 8;
	private static final int SETTINGS_ID = Menu.FIRST + 26;
	private static final int LAUNCHMUSICPLAYER_ID = Menu.FIRST + 28;
	private static final int LAUNCHMUSICPLAYER_FOR_A_VERSE_ID = Menu.FIRST + 29;

	private Button mBookSelectBtn;
	private Button mChapterSelectBtn;
	private Button mVerseSelectBtn;
	private Button mAudioButton;
	private TextView mNextNavigator;
	private TextView mPrevNavigator;
	private TextView mNextHistoryNavigator;
	private TextView mPrevHistoryNavigator;
	private LinearLayout mNavigationBarLayout;

	private Activity act;
	private CheckBox cb;
	/**
	 * Pinch state: the distance between two fingers at the second pointer down is kept in
	 * previousDistance and compared with each move's distance.
	 */
	float currentDistance;
	float previousDistance;
	float xMove1;
	float xMove2;
	float yMove1;
	float yMove2;
	private BibleDbAdapter mDbHelper;
	/**
	 * Version count of the previous load, so a change in how many versions are shown can keep the
	 * same verse at the top.
	 */
	int previousRowsPerVerse;
	/**
	 * Row indexes of underlined rows, one per version row, filled by readVerses and kept in step
	 * by the underline add and remove methods.
	 */
	ArrayList<Integer> underlinePostions;
	/**
	 * Row indexes whose MP3 file exists, computed as versionCount * verseIndex + versionIndex.
	 */
	ArrayList<Integer> mp3Positions;
	/**
	 * Memo positions are 0-based verse numbers, not row indexes, and memoContents is a parallel
	 * list: the same index in both refers to one memo.
	 */
	ArrayList<Integer> memoPositions;
	ArrayList<String> memoContents;

	boolean isMultitouchPossible = true;
	int mVolumeKeyOption = 1;
	boolean isFromSearch = false;
	boolean isFromSomeWhere = false;
	boolean isFromHistory = false;
	/**
	 * Previous accelerometer readings, used by updateTV to offset the current sample.
	 */
	private float oldX;
	private float oldY = 0;

	/**
	 * Feeds accelerometer samples to updateTV only while auto scroll is enabled; the listener is
	 * unregistered while menus or the read-check change are active and registered again
	 * afterwards.
	 */
	private final SensorEventListener mySensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (autoScrollEnabled)
				updateTV(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};
	/**
	 * True from a user's touch until its release; updateTV skips synthetic scrolling while it is
	 * set.
	 */
	boolean myTouching = false;

	/**
	 * Interval in milliseconds between synthetic scroll steps in manual speed mode, moved in steps
	 * of 40 between 40 and 200 by vertical swipes.
	 */
	int mAutoScrollSpeed = 200;

	private SensorManager myManager;
	private Sensor accSensor;
	private List<Sensor> sensors;

	SharedPreferences settings;

	/**
	 * Three equal gradient stops, so the divider is a solid line; the first entry is compared with
	 * Util.gVerseDividerColor to detect a setting change.
	 */
	private int[] mDividerColors = new int[] { Util.gVerseDividerColor, Util.gVerseDividerColor, Util.gVerseDividerColor };
	private boolean mUseDivider = true;
	LinearLayout mHeader;
	private View.OnTouchListener touchListner;

	private boolean mIsAutoReadCheck = false;
	private boolean mIsAutoAudioReadCheck = false;
	private boolean mIsBold = false;
	ListView currentListView;
	float xAtDown;
	float yAtDown;
	float xAtUp;
	float yAtUp;
	private TextView mUpNavigator;
	private TextView mDownNavigator;

	/**
	 * The gesture detector only relabels the verse button while scrolling; its result decides
	 * whether the list touch listener stops early.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(new MyGestureDetector());

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Recomputes "current verse / verse count" from the first visible row while the list
			// scrolls.
			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
			// Returns whatever the base listener returns for scrolls, so the list touch listener
			// goes on to its own handling.
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	OnClickListener bookButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent i = new Intent(VerseListOneColumn.this, DialogBookSelectionTable.class);
			// CHANGE_VERSION here marks a book change; onActivityResult resets the chapter to 1
			// when it exceeds the new book's chapter count.
			startActivityForResult(i, CHANGE_VERSION);
		}
	};

	OnClickListener chapterButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent i = new Intent(VerseListOneColumn.this, DialogChapterSelectionTable.class);
			// CHANGE_CHAPTER only marks the request; any result from this dialog still sets
			// isInternalChange so onResume reloads.
			startActivityForResult(i, CHANGE_CHAPTER);
		}
	};

	OnClickListener overflowButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	/**
	 * Set by onActivityResult so onResume reloads through moveToOther instead of restoring the
	 * paused state or doing a first read.
	 */
	boolean isInternalChange = false;
	boolean selectVerse = false;
	/**
	 * Cleared while setReadCheck sets the checkbox programmatically, so the change listener does
	 * not write read marks for a state that came from the database.
	 */
	boolean isCheckedByUser = true;
	/**
	 * Set by saveState in onPause; onResume then copies the saved globals back into Util once and
	 * clears it.
	 */
	boolean isSaved = false;

	/**
	 * Writes read marks for the current chapter when the user toggles the checkbox; the sensor
	 * listener is paused during the write and re-registered after.
	 */
	CheckBox.OnCheckedChangeListener checkBoxListener = new CheckBox.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The adapter is opened and closed within this callback, as in every other database
			// use here.
			mDbHelper.open();
			if (autoScrollEnabled)
				myManager.unregisterListener(mySensorListener, accSensor);
			if (isChecked) {
				if (isCheckedByUser) {
					if (selectedBibleVer == null) {
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_error_happens));
					} else if (selectedBibleVer.size() == 1) {
						// With one version, a single mark is written for that version.
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_checked_as_read_in_chapter_list));
						mDbHelper.createReadCheck(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer.get(0));
					} else {
						// With several versions, existing marks are deleted first and then
						// recreated, so each version ends with exactly one mark for the chapter.
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_checked_all_trans));
						mDbHelper.deleteReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
						mDbHelper.createReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
					}
				}
			} else {
				if (isCheckedByUser) {
					if (selectedBibleVer.size() == 1) {
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_release_as_unread_in_chapter_list));
						mDbHelper.deleteReadCheck(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, Util.BibleVer);
					} else {
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_ubchecked_all_trans));
						mDbHelper.deleteReadCheckForManyVers(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, selectedBibleVer);
					}

				}
			}

			mDbHelper.close();

			// Restores the default so the next toggle, if it comes from the user, writes to the
			// database again.
			isCheckedByUser = true;

			if (autoScrollEnabled)
				myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		 // When the one-column preference is off, the two-column activity is started instead;
		 // finish does not return early, so the rest of onCreate still runs.
		 if(!settings.getBoolean("one_column_preference", false)){
             Intent i = new Intent(this, VerseList.class);
             startActivity(i);
             finish();             
         }

		// Starts the helper service named for clearing notifications, before any playback
		// notification can be posted.
		Intent intent = new Intent(this, KillNotificationService.class);
		startService(intent);

		String barPreference = settings.getString("statustitlebar_preference", "status");

		// Window features have to be requested before setContentView, which is why this choice
		// comes ahead of it.
		if (barPreference.equals("status")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else if (barPreference.equals("title")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (barPreference.equals("hidden")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		mDbHelper = new BibleDbAdapter(this);
		Util.setTitle(this);

		// One row per verse is assumed until the first load records the real version count.
		previousRowsPerVerse = 1;
		setContentView(R.layout.verselist);
		Bundle extras = getIntent().getExtras();
		// A search origin sets both flags: isFromSomeWhere switches position storage to the
		// special-case slot, and isFromSearch makes readVerses treat versePosition as a verse.
		if (extras != null && extras.getString("type") != null) {
			if (extras.getString("type").equals("search")) {
				isFromSearch = true;
				isFromSomeWhere = true;
			}
		}
		if (extras != null) {
			if ((extras.getString("type").equals("history")) || (extras.getString("type").equals("bookmark"))) {
				isFromHistory = true;
			}
		}

		int[] currentPosition = null;

		// Stored positions are 1-based for book, chapter and verse; the book and verse are
		// converted to 0-based indexes just below.
		if (isFromSomeWhere) {
			currentPosition = Util.getCurrentReadingPositionInSpecialCase(this);
		} else {
			currentPosition = Util.getCurrentReadingPosition(this);
		}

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

		// navigators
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

		// Both adapters share the same item layout; the list filled depends on which child the
		// flipper is showing.
		aaForLV1 = new VerseAdapter(this, R.layout.verse_list_item, verses);
		lvFirst.setAdapter(aaForLV1);

		aaForLV2 = new VerseAdapter(this, R.layout.verse_list_item, verses2);
		lvSecond.setAdapter(aaForLV2);

		// Multiple choice mode lets rows be checked, and the checked rows are what copy, send and
		// underline act on.
		lvFirst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvSecond.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Redraws the list on each tap so the checked state of the tapped row is shown.
		lvFirst.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView lv = (ListView) parent;
				lv.invalidateViews();
			}
		});

		lvSecond.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView lv = (ListView) parent;
				lv.invalidateViews();
			}
		});

		underlinePostions = new ArrayList<Integer>();
		memoPositions = new ArrayList<Integer>();
		memoContents = new ArrayList<String>();
		mp3Positions = new ArrayList<Integer>();

		// Both lists share one touch listener, which handles swipes between chapters and pinch
		// zoom.
		touchListner = getOnTouchListener();

		lvFirst.setOnTouchListener(touchListner);
		lvSecond.setOnTouchListener(touchListner);

		cb.setOnCheckedChangeListener(checkBoxListener);

		// The stored divider color replaces the default before the first divider is drawn.
		Util.gVerseDividerColor = settings.getInt("currentVerseDividerColor", Util.gVerseDividerColor);
		setVerseDivider(Util.gVerseDividerColor);

		myManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// accSensor stays null when the device reports no accelerometer.
		sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0)
			accSensor = sensors.get(0);

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvFirst);
		registerForContextMenu(lvSecond);

		act = this;

		// The controller stays hidden until audio starts; it is shown and anchored in onPrepared
		// and audioStart.
		mMediaController = new MediaController(this);
		mMediaController.setVisibility(View.GONE);
		mAudioButton = (Button) findViewById(R.id.book_audio);
		mAudioButton.setOnClickListener(audioButtonClickListener);
		mAudioButton.setOnLongClickListener(audioButtonLongClickListener);

	}

	float currentTextSize = 20;
	int currentBackgroundColor = Color.BLACK;
	int currentVerseDividerColor = Color.DKGRAY;
	int currentFontColor = Color.LTGRAY;
	boolean mCameToLast = false;
	long scrollStartTime = 0;
	boolean autoScrollEnabled = false;

	boolean autoScrollAutoSpeed = true;

	boolean autoScrolling = false;

	@Override
	protected void onPause() {
		super.onPause();

		// The reading state is saved for onResume only when audio is not playing.
		if (!audioIsPlaying()) {
			saveState();
		}

		if (autoScrollEnabled) {
			myManager.unregisterListener(mySensorListener, accSensor);
		}

		// Restores the normal ringer mode that onResume switched to vibrate, then forgets it.
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (ringerModeBeforeResume == AudioManager.RINGER_MODE_NORMAL)
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			ringerModeBeforeResume = 0;
		}

		// Converts the first visible row to a verse index by dividing by the version count; with 3
		// versions and row 7 this gives 2, stored below as verse 3.
		if (this.vf.getDisplayedChild() == 0)
			versePosition = this.lvFirst.getFirstVisiblePosition() / selectedBibleVer.size();
		else
			versePosition = this.lvSecond.getFirstVisiblePosition() / selectedBibleVer.size();

		Util.saveHistoryNavi(versePosition + 1);

		// Positions opened from search, history or bookmarks are kept in a separate slot from the
		// normal reading position.
		if (isFromSomeWhere) {
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition + 1);
		} else {
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition + 1);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Same redirect as onCreate, so changing the preference in settings takes effect when this
		// activity returns.
		if(!settings.getBoolean("one_column_preference", false)){
            Intent i = new Intent(this, VerseList.class);
            startActivity(i);
            finish();             
        }

		// Util picks which of the two overflow buttons is in use; the result can be null, as the
		// checks below allow for.
		mOverflowCurrentBtn = Util.setMenuButtonPreference(settings, mOverflowLBtn, mOverflowBtn);

		// Clears the per-message counts kept by Util, so limited notices can show again after
		// resuming.
		Util.cntToastMessageShowedUp.clear();

		if (mBookSelectBtn == null) {
			mBookSelectBtn = (Button) findViewById(R.id.book_select);
			mBookSelectBtn.setOnClickListener(bookButtonClickListener);
		}
		if (mChapterSelectBtn == null) {
			mChapterSelectBtn = (Button) findViewById(R.id.chapter_select);
			mChapterSelectBtn.setOnClickListener(chapterButtonClickListener);
		}

		// After a pause that was not caused by one of this activity's own dialogs, the globals
		// saved by saveState are copied back.
		if (isSaved && !isInternalChange) {
			Util.BibleVer = mBibleVer;
			Util.isSelectedBibles = mIsSelectedBibles;
			Util.BibleVerForListDialog = mBibleVerForListDoalog;
			Util.gSelectedChapter = mSelectedChapter;
			Util.gSelectedBookIndex = mSelectedBookIndex;

			// With several versions, the multi-version selection is rebuilt from selectedBibleVer;
			// with one, the list dialog version follows the single version.
			if (selectedBibleVer.size() > 1) {
				Util.initIsSelectedBiblesForMultiList(getResources());
				Util.setIsSelecrtedBibleForMultiList(this, selectedBibleVer);
			} else {
				Util.BibleVerForListDialog = Util.BibleVer;
			}

			isSaved = false;
			setReadCheck();
		}

		// No reload after the verse table or an internal change, since onActivityResult and
		// moveToOther handle those cases.
		if (Util.isFromVerseTable || isInternalChange) {
			Util.isFromVerseTable = false;
		} else {
			if (isFromSomeWhere || isFromSearch) {
				// readVerses clears versePosition, so the target verse is kept aside and restored
				// for the verse button, which takes its row.
				int versePositionTemp = versePosition;
				readVerses(FIRST_READ);
				versePosition = versePositionTemp;
				mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition * selectedBibleVer.size()));
				versePosition = 0;
			} else {
				readVerses(FIRST_READ);
				mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
			}
		}

		String bookNameOption1Preference = settings.getString("booknameoption1_preference", getResources().getString(R.string.default_book_name_option_1));

		Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(bookNameOption1Preference);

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

		String orientationPreference = settings.getString("new_orientation_preference", "system");

		if (orientationPreference.equals("true")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientationPreference.equals("false")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		if (settings.getBoolean("popupmenu_preference", true)) {
			Util.isPopmenuEnabled = true;
		} else {
			Util.isPopmenuEnabled = false;
		}

		// Volume key modes: 1 scrolls one row, 2 scrolls a page, 3 leaves the keys to the system,
		// and 4 changes chapter.
		mVolumeKeyOption = Integer.parseInt(settings.getString("volumekey_preference", "2"));

		// Auto scroll ties the accelerometer listener to this preference; unregistering is
		// harmless when it was not registered.
		if (settings.getBoolean("autoscroll_preference", false)) {
			autoScrollEnabled = true;
			myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);
		} else {
			autoScrollEnabled = false;
			myManager.unregisterListener(mySensorListener, accSensor);
		}

		// The speed preference being on means manual speed, taken from mAutoScrollSpeed rather
		// than from tilt.
		if (settings.getBoolean("autoscroll_speed_preference", false)) {
			autoScrollAutoSpeed = false;
		} else {
			autoScrollAutoSpeed = true;
		}

		String navigationBarOption = settings.getString("navigation_bar_preference_new", "7");

		// Option 1 hides the bar. Option 8 shows all six controls, 4 shows verse and chapter
		// moves, 7 shows chapter and history moves, and 6 shows verse and history moves. Options
		// 2, 3 and 5 each show one pair, and any other value shows none.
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

			// History lines are "book,chapter,verse" strings, newest at index 0; currentHistory
			// indexes the entry being viewed.
			if (navigationBarOption.equals("8") || navigationBarOption.equals("7") || navigationBarOption.equals("6") || navigationBarOption.equals("5")) {
				Util.getTargetHistory(0);
				// When viewing the newest entry and it is for another chapter, this chapter is
				// added in front and the list is trimmed to 20 entries.
				if (Util.currentHistory == 0 && (Util.historyLines.size() <= 0 || !Util.historyLines.get(Util.currentHistory).startsWith(Util.gSelectedBookIndex + "," + Util.gSelectedChapter + ","))) {
					Util.historyLines.add(0, Util.gSelectedBookIndex + "," + Util.gSelectedChapter + ",1");
					if (20 < Util.historyLines.size())
						Util.historyLines.remove(Util.historyLines.size() - 1);
				}

				// Picking a chapter from the selector while viewing an older entry drops all newer
				// entries and makes this chapter the new head.
				if (Util.fromChapterSelectorDialog && Util.currentHistory > 0) {
					Util.historyLines.subList(0, Util.currentHistory).clear();
					Util.historyLines.add(0, Util.gSelectedBookIndex + "," + Util.gSelectedChapter + ",1");
					Util.currentHistory = 0;
					Util.fromChapterSelectorDialog = false;
				}

				// With one entry, both history arrows are hidden; at either end, the arrow
				// pointing past that end is hidden.
				if (Util.historyLines.size() == 1) {
					mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
					mNextHistoryNavigator.setVisibility(View.INVISIBLE);
				}

				if (Util.currentHistory == 0) {
					mNextHistoryNavigator.setVisibility(View.INVISIBLE);
				}

				if (Util.currentHistory == Util.historyLines.size() - 1) {
					mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			mNavigationBarLayout.setVisibility(View.GONE);
		}

		mIsAutoReadCheck = settings.getBoolean("autoreadcheck_preference", false);
		mIsAutoAudioReadCheck = settings.getBoolean("autoaudioreadcheck_preference", false);

		// Sizes and spacings are stored as strings in preferences, so they are parsed here and can
		// throw on a malformed value.
		Util.gTextSize = Float.parseFloat(settings.getString("textsize_preferences", "20.0F"));

		Util.gMemoSizeRate = Float.parseFloat(settings.getString("memosize_preferences", "0.8F"));

		Util.gSmallVerseNum = settings.getBoolean("vernumsize_preferences", true);

		Util.gVerseItemSapcing = Float.parseFloat(settings.getString("versespacing_preferences", "0.0F"));
		aaForLV1.setLineSpacing(Util.gVerseItemSapcing);
		aaForLV2.setLineSpacing(Util.gVerseItemSapcing);

		Util.gLineSpacing = Float.parseFloat(settings.getString("linespacing_preferences", "0.0F"));
		aaForLV1.setLineSpacing(Util.gLineSpacing);
		aaForLV2.setLineSpacing(Util.gLineSpacing);

		mIsBold = settings.getBoolean("bold_preferences", false);
		aaForLV1.setIsBold(mIsBold);
		aaForLV2.setIsBold(mIsBold);

		mChapterSelectBtn.setText(Util.gSelectedChapter + getResources().getString(R.string.text_chapter));

		Util.savePreferenceOfSelectedBibleVers(this);
		Util.readStylePreferences(this);

		this.currentTextSize = Util.gTextSize;
		this.currentFontColor = Util.gTextColor;
		this.currentBackgroundColor = Util.gBackgroundColor;
		this.currentVerseDividerColor = Util.gVerseDividerColor;

		// The navigators use the text color's hue, saturation and value with an alpha of 100 out
		// of 255, so they show fainter than the verse text.
		float[] hsv = new float[3];

		Color.colorToHSV(Util.gTextColor, hsv);
		int finalColor = Color.HSVToColor(100, hsv);

		mUpNavigator.setTextColor(finalColor);
		mDownNavigator.setTextColor(finalColor);
		mNextNavigator.setTextColor(finalColor);
		mPrevNavigator.setTextColor(finalColor);
		mNextHistoryNavigator.setTextColor(finalColor);
		mPrevHistoryNavigator.setTextColor(finalColor);

		// Night mode paints the header buttons with the reading colors and swaps in the night
		// checkbox drawable at a fixed size.
		if (settings.getBoolean("nightmode_preference", false)) {
			mBookSelectBtn.setBackgroundColor(this.currentBackgroundColor);
			mBookSelectBtn.setTextColor(this.currentFontColor);
			mChapterSelectBtn.setBackgroundColor(this.currentBackgroundColor);
			mChapterSelectBtn.setTextColor(this.currentFontColor);
			mVerseSelectBtn.setBackgroundColor(this.currentBackgroundColor);
			mVerseSelectBtn.setTextColor(this.currentFontColor);

			if (mOverflowCurrentBtn != null) {
				mOverflowCurrentBtn.setBackgroundColor(this.currentBackgroundColor);
				mOverflowCurrentBtn.setTextColor(this.currentFontColor);
			}

			mAudioButton.setBackgroundColor(this.currentBackgroundColor);
			mAudioButton.setTextColor(this.currentFontColor);

			cb.setBackgroundColor(Color.DKGRAY);
			cb.setButtonDrawable(R.drawable.night_checkbox);
			cb.setWidth(25);
			cb.setHeight(25);
		}

		// With the beep option on, normal ringer mode is switched to vibrate while the activity is
		// shown, and onPause switches it back.
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				ringerModeBeforeResume = AudioManager.RINGER_MODE_NORMAL;
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}

		}

		// The divider is rebuilt only when its color or the on/off preference differs from what
		// was last applied.
		if (isVerseDividerSettingChanged())
			setVerseDivider(Util.gVerseDividerColor);

		mBookSelectBtn.setTextColor(this.currentFontColor);
		mChapterSelectBtn.setTextColor(this.currentFontColor);
		mVerseSelectBtn.setTextColor(this.currentFontColor);

		if (mOverflowCurrentBtn != null) {
			mOverflowCurrentBtn.setBackgroundColor(this.currentBackgroundColor);
			mOverflowCurrentBtn.setTextColor(this.currentFontColor);
		}

		mAudioButton.setTextColor(this.currentFontColor);

		aaForLV1.setTextSize(currentTextSize);
		aaForLV2.setTextSize(currentTextSize);
		aaForLV1.setTextColor(currentFontColor);
		aaForLV2.setTextColor(currentFontColor);
		aaForLV1.setBackgroundColor(currentBackgroundColor);
		aaForLV2.setBackgroundColor(currentBackgroundColor);
		// The header takes whatever background the adapter derives from the chosen color, so it
		// matches the list.
		mHeader.setBackgroundColor(aaForLV1.getBackgroundColor(currentBackgroundColor));

		// After a dialog result, the shown list is reloaded from verse 0 and the new position is
		// announced.
		if (isInternalChange) {
			versePosition = 0;
			moveToOther();
			Util.showMessage(act, getResources().getString(R.string.text_notice), Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " "
					+ getResources().getString(R.string.text_current_chapter1) + Util.gSelectedChapter + " " + getResources().getString(R.string.text_current_chapter2));
			setInitiateItemChecked();
			isInternalChange = false;
		} else {
			setShourtCut();
		}

		// After the verse dialog, versePosition already holds the target row, computed in
		// onActivityResult, so the shown list is scrolled there directly.
		if (selectVerse) {
			((ListView) vf.getCurrentView()).setSelectionFromTop(versePosition, 0);

			mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));
			selectVerse = false;
			versePosition = 0;
		}

		// The end-of-chapter state is cleared on each resume, so the next volume-down first
		// scrolls again instead of changing chapter.
		mCameToLast = false;
	}

	public VerseListOneColumn() {
		// DEFAULT_AUDIO_SPEED is final and not initialised at its declaration, so it has to be
		// assigned here.
		DEFAULT_AUDIO_SPEED = 1.001f;
		currentAudioSpeed = DEFAULT_AUDIO_SPEED;
		this.mPausedByPhoneCall = false;
	}

	int ringerModeBeforeResume = 0;

	String getVersePositionInfo(boolean useSpecifiedPosition, int specifiedPosition) {
		// Returns "verse\ncount" for the verse button. The first visible row, or the given row,
		// becomes 1-based and is divided by the version count using integer division. With 2
		// versions and row 5 this gives (6 - 1) / 2 + 1 = 3, and 62 rows give 31, so the text is
		// "3\n31".
		ListView targetListView = (ListView) vf.getCurrentView();

		// Adds a fallback version when the list is empty, so the division below has a non-zero
		// divisor.
		if (selectedBibleVer.size() <= 0)
			selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());
		int currentVerseInTheFirstOnScreen = targetListView.getFirstVisiblePosition() + 1;
		if (useSpecifiedPosition)
			currentVerseInTheFirstOnScreen = specifiedPosition + 1;

		int numOfVerses = targetListView.getCount();

		return (int) Math.floor((currentVerseInTheFirstOnScreen - 1) / selectedBibleVer.size()) + 1 + "\n" + numOfVerses / selectedBibleVer.size();
	}

	boolean isVerseDividerSettingChanged() {
		// The divider counts as changed when either its stored color or the on/off preference
		// differs from the values last applied.
		if (mDividerColors[0] != Util.gVerseDividerColor || mUseDivider != settings.getBoolean("versedivider_preference", true)) {
			return true;
		} else {
			return false;
		}
	}

	void setVerseDivider(int dividerColor) {
		// All three gradient stops get the same color, and mDividerColors[0] is what
		// isVerseDividerSettingChanged compares later.
		mDividerColors[0] = dividerColor;
		mDividerColors[1] = dividerColor;
		mDividerColors[2] = dividerColor;
		lvFirst.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mDividerColors));
		lvSecond.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mDividerColors));

		// Turning dividers off sets their height to 0 but keeps the drawable; mUseDivider records
		// the state for the change check.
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
	 * Builds the list touch listener. The full listener handles pinch zoom, swipes for chapter
	 * changes and auto-scroll speed. When creating it throws VerifyError, a simpler listener
	 * handles only the swipes.
	 */
	View.OnTouchListener getOnTouchListener() {
		View.OnTouchListener listener;

		try {
			listener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// When the gesture detector consumes an event, the listener stops here.
					if (mGestureDetector.onTouchEvent(event))
						return true;

					// Events sent by updateTV arrive while autoScrolling is set and are ignored,
					// so synthetic drags never count as swipes or pinches.
					if (!autoScrolling) {
						myTouching = true;

						int currentTouchEvent = event.getAction();

						if (multiTouching) {
							// multi touch
							if (currentTouchEvent == MotionEvent.ACTION_POINTER_1_UP || currentTouchEvent == MotionEvent.ACTION_POINTER_2_UP) {
								// Lifting either pointer ends the pinch and saves the reached size
								// as the text-size preference, so later resumes keep it.
								multiTouching = false;
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("textsize_preferences", "" + currentTextSize);
								editor.commit();
								Util.gTextSize = currentTextSize;
							} else if (currentTouchEvent == MotionEvent.ACTION_MOVE) {
								// Each move compares the finger distance with the distance at
								// pointer down, which is not updated here. Every move event while
								// wider than at the start adds 0.1, and every one while narrower
								// subtracts 0.1. For example, fingers 100 px apart moving to 150
								// px grow the text by 0.1 each event, clamped to 10..30.
								xMove1 = event.getX(0);
								yMove1 = event.getY(0);

								xMove2 = event.getX(1);
								yMove2 = event.getY(1);

								currentDistance = (xMove1 - xMove2) * (xMove1 - xMove2) + (yMove1 - yMove2) * (yMove1 - yMove2);

								currentDistance = (float) Math.sqrt(currentDistance);

								if (previousDistance < currentDistance) {
									// zoom in
									currentTextSize += 0.1f;
									if (currentTextSize > 30.0f)
										currentTextSize = 30.0f;
									aaForLV1.setTextSize(currentTextSize);
									aaForLV2.setTextSize(currentTextSize);
								} else if (previousDistance > currentDistance) {
									// zoom out
									currentTextSize -= 0.1f;
									if (currentTextSize < 10.0f)
										currentTextSize = 10.0f;
									aaForLV1.setTextSize(currentTextSize);
									aaForLV2.setTextSize(currentTextSize);
								}

							} else if (currentTouchEvent == MotionEvent.ACTION_UP) {
								myTouching = false;
							}

							return false;
						}

						// A second pointer starts a pinch only when the multitouch preference
						// allows it; its distance becomes the reference for every later move.
						if (isMultitouchPossible && currentTouchEvent == MotionEvent.ACTION_POINTER_2_DOWN) {
							xMove1 = event.getX(0);
							yMove1 = event.getY(0);

							xMove2 = event.getX(1);
							yMove2 = event.getY(1);

							previousDistance = (xMove1 - xMove2) * (xMove1 - xMove2) + (yMove1 - yMove2) * (yMove1 - yMove2);

							previousDistance = (float) Math.sqrt(previousDistance);
							multiTouching = true;
							return true;
						}

						// Keeps the down point so the release can be measured as a swipe.
						if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
							xAtDown = event.getX();
							yAtDown = event.getY();
							return false;
						}

						// On release, the end of the chapter is noted when the adapter's last row
						// is visible; volume-down uses this to go to the next chapter.
						if (currentTouchEvent == MotionEvent.ACTION_UP) {
							xAtUp = event.getX();
							yAtUp = event.getY();

							currentListView = vf.getDisplayedChild() == 0 ? lvFirst : lvSecond;

							int currentLastPosition = currentListView.getLastVisiblePosition();

							if (currentListView.getAdapter().getCount() == currentLastPosition + 1) {
								mCameToLast = true;
							} else {
								mCameToLast = false;
							}

							// In manual auto-scroll mode, a vertical swipe of more than 7 mm
							// changes the step interval. Upward swipes shorten it by 40 ms down to
							// 40, and downward swipes lengthen it up to 200. For example, one
							// upward swipe from 200 gives 160.
							int maxSpeed = 40, minSpeed = 200, unitInterval = 40, yCoordinateThresholdInMM = 7;

							if (autoScrollEnabled && !autoScrollAutoSpeed) {
								if ((yAtDown - yAtUp) > Util.getPixelsFromMM(yCoordinateThresholdInMM) && mAutoScrollSpeed > maxSpeed) {
									mAutoScrollSpeed -= unitInterval;
									if (mAutoScrollSpeed == maxSpeed) {
										Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_autoscroll_fastest_speed));
									} else {
										Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_autoscroll_faster_speed));
									}
								} else if ((yAtDown - yAtUp) < -Util.getPixelsFromMM(yCoordinateThresholdInMM) && mAutoScrollSpeed < minSpeed) {
									mAutoScrollSpeed += unitInterval;
									if (mAutoScrollSpeed == minSpeed) {
										Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_autoscroll_slowest_speed));
									} else {
										Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_autoscroll_slower_speed));
									}
								}

							}

							// Slope is |dy/dx|. When dx is 0 this is infinite, but the
							// horizontal-distance check below returns before the slope is used.
							float slope = Math.abs((yAtUp - yAtDown) / (xAtUp - xAtDown));

							// Less than 30 px of horizontal travel is not a swipe, so the list
							// keeps its normal behaviour.
							if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
								myTouching = false;
								return false;
							}

							// A slope under 0.35 counts as horizontal. A leftward swipe goes to
							// the next chapter and a rightward one to the previous. For example,
							// dx = -100 and dy = 20 gives 0.2, so the next chapter loads.
							// wasFileExist false blocks moves after a failed load.
							if (slope < slopeOffset) {
								if (!wasFileExist)
									return false;

								if (xAtUp < xAtDown) {
									moveToNextChapter();
								} else if (xAtUp > xAtDown) {
									moveToPreChapter();
								}

								// Checked rows are cleared after a chapter change, since the
								// positions belonged to the old chapter.
								setInitiateItemChecked();
								myTouching = false;
								return false;
							}

							myTouching = false;
						}

						return false;
					}
					return false;
				}
			};

		} catch (VerifyError e) {
			// Fallback listener: records the down point and, on release, applies the same
			// horizontal-swipe rule without zoom or speed handling.
			listener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// do some default things when VerifyError occurs
					int currentTouchEvent = event.getAction();
					if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
						xAtDown = event.getX();
						yAtDown = event.getY();
					} else if (currentTouchEvent == MotionEvent.ACTION_UP) {
						xAtUp = event.getX();
						yAtUp = event.getY();

						currentListView = vf.getDisplayedChild() == 0 ? lvFirst : lvSecond;

						int currentLastPosition = currentListView.getLastVisiblePosition();

						if (currentListView.getAdapter().getCount() == currentLastPosition + 1) {
							mCameToLast = true;
						} else {
							mCameToLast = false;
						}

						float slope = Math.abs((yAtUp - yAtDown) / (xAtUp - xAtDown));

						if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
							return false;
						} else if (slope < slopeOffset) {
							if (wasFileExist) {
								if (xAtUp < xAtDown) {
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

	boolean multiTouching = false;

	/**
	 * Minimum horizontal travel in pixels before a release counts as a swipe.
	 */
	float horizontalDragOffset = 30;

	/**
	 * Largest |dy/dx| that still counts as horizontal, used by both touch listeners.
	 */
	float slopeOffset = 0.35f;

	View.OnClickListener verseButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			selectVerse = false;
			Intent i = new Intent(VerseListOneColumn.this, DialogVerseSelectionTable.class);
			// The dialog gets the verse count, which is rows divided by versions with a divisor of
			// at least 1; for example, 62 rows and 2 versions give 31.
			i.putExtra("numOfVerse", ((((ListView) vf.getCurrentView()))).getCount() / (selectedBibleVer.size() == 0 ? 1 : selectedBibleVer.size()));
			startActivityForResult(i, MOVE_TO_OTHER);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that arrives after the chapter selector opened a new window is consumed here,
		// and only the flag is cleared.
		if (Util.openedNewWindowWhenSelectingChapter) {
			Util.openedNewWindowWhenSelectingChapter = false;
		} else {
			isInternalChange = true;

			Log.d("log", "backresult");

			if (requestCode == CHANGE_VERSION) {
				// After a book change, a chapter beyond the new book's count falls back to 1.
				if (Util.gSelectedChapter > Util.numOfChapters[Util.gSelectedBookIndex]) {
					Util.gSelectedChapter = 1;
				}
			} else if (requestCode == MOVE_TO_OTHER) {
				// The verse dialog clears isInternalChange, so onResume scrolls through
				// selectVerse instead of reloading through moveToOther.
				isInternalChange = false;
				if (data != null) {
					selectVerse = true;
					// The result's action string carries the chosen 1-based verse, which is turned
					// into a row; verse 5 with 2 versions becomes row 8.
					versePosition = (Integer.parseInt(data.getAction()) - 1) * selectedBibleVer.size();
				}
			}

			if (isFromSomeWhere) {
				Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
			} else {
				Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
			}
		}
	}

	private void setReadCheck() {
		mDbHelper.open();
		cb.setVisibility(View.VISIBLE);

		boolean Allchecked = true;

		// The box is checked only when every shown version has a read mark for this chapter; any
		// version without one leaves it unchecked.
		for (String biblever : selectedBibleVer) {
			Cursor dbCursor = mDbHelper.fetchReadCheck(Util.gSelectedBookIndex, Util.gSelectedChapter, 1, biblever);
			// Cleared before setChecked so the change listener does not write read marks back to
			// the database.
			isCheckedByUser = false;
			if (dbCursor.getCount() <= 0) {
				Allchecked = false;
			}
			dbCursor.close();
		}

		cb.setChecked(Allchecked);

		isCheckedByUser = true;

		mDbHelper.close();

	}

	private void setShourtCut() {
		// Refreshes the book and chapter button labels, loading the book-name array from
		// preferences if it has not been built yet.
		if (mBookSelectBtn != null) {
			if (Util.gArrayForBookNameOption1 == null) {
				String bookNameOption1Preference = settings.getString("booknameoption1_preference", getResources().getString(R.string.default_book_name_option_1));
				Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(bookNameOption1Preference);
			}
			mBookSelectBtn.setText(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]);
		}

		if (mChapterSelectBtn != null) {
			mChapterSelectBtn.setText(Util.gSelectedChapter + "");
		}
	}

	private int mSelectedBookIndex;
	private int mSelectedChapter;
	String[] mArrayForBookNameOption1;

	private void saveState() {
		// Keep the current reading state so it can be restored on resume
		isSaved = true;
		mBibleVer = Util.BibleVer;
		mBibleVerForListDoalog = Util.BibleVerForListDialog;
		// A cloned map, so later changes to Util.isSelectedBibles do not alter the saved
		// selection.
		mIsSelectedBibles = (HashMap<String, Boolean>) Util.isSelectedBibles.clone();
		mArrayForBookNameOption1 = Util.gArrayForBookNameOption1;
		mSelectedBookIndex = Util.gSelectedBookIndex;
		mSelectedChapter = Util.gSelectedChapter;
	}

	void setInitiateItemChecked() {
		// Clears the checked rows of the shown list; getCheckedItemPositions can return null,
		// which is allowed for here.
		ListView targetLV = this.vf.getDisplayedChild() == 0 ? lvFirst : lvSecond;

		SparseBooleanArray sparseBooleanArray = targetLV.getCheckedItemPositions();

		if (sparseBooleanArray != null) {
			sparseBooleanArray.clear();
		}
	}

	/** The one-based verse of the first row on screen: each version has a row of its own. */
	int firstVisibleVerse() {
		// With 3 versions and first visible row 7, this gives 7 / 3 + 1 = 3.
		return ((ListView) vf.getCurrentView()).getFirstVisiblePosition() / selectedBibleVer.size() + 1;
	}

	/**
	 * Prepends "book,chapter,verse" to the named file under the data root. The verse is 1-based
	 * and the book is a 0-based index. Returns false when the file cannot be written.
	 */
	boolean saveCurrentPosition(String filename) {
		int versePos = firstVisibleVerse();

		String historyLog = Util.gSelectedBookIndex + "," + Util.gSelectedChapter + "," + versePos;

		// Lines of an older copy in the cache directory are merged in first, and that copy is then
		// deleted, so the file under the data root holds everything.
		String oldLines = "";
		File cacheDir = getCacheDir();
		File targetFile = new File(cacheDir, filename);
		try {
			Scanner scanner = new Scanner(targetFile);
			// A first line equal to the new entry is dropped so it is not repeated. For the
			// history file, reading stops once the line at index untilLine has been kept; the
			// index is 20, or 21 after the drop. Other files are read in full.
			int untilLine = 20;
			for (int i = 0; scanner.hasNextLine(); i++) {
				String line = scanner.nextLine();
				if (i == 0 && line.equals(historyLog)) {
					untilLine++;
				} else {
					oldLines += line + "\n";
					if (i == untilLine && filename.equals(Util.historyFileName))
						break;
				}
			}
			scanner.close();
			targetFile.delete();
		} catch (FileNotFoundException e) {
		}

		// The file under the data root is read the same way, and a missing file counts as empty.
		File targetFileInSD = new File(Util.gDataRoot + File.separator + filename);
		try {
			Scanner scanner = new Scanner(targetFileInSD);
			int untilLine = 20;
			for (int i = 0; scanner.hasNextLine(); i++) {
				String line = scanner.nextLine();
				if (i == 0 && line.equals(historyLog)) {
					untilLine++;
				} else {
					oldLines += line + "\n";
					if (i == untilLine && filename.equals(Util.historyFileName))
						break;
				}
			}
			scanner.close();
		} catch (FileNotFoundException e) {
		}

		// The new entry goes on top, and the whole file is rewritten with the platform default
		// encoding.
		historyLog += "\n" + oldLines;

		try {
			FileOutputStream fos = new FileOutputStream(targetFileInSD);
			fos.write(historyLog.getBytes());
			fos.close();

		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Loads the current chapter for each selected version, interleaves the rows into one adapter,
	 * and rebuilds underline, memo and MP3 positions. It then sets the scroll position and returns
	 * false when no data can be read.
	 */
	boolean readVerses(int type) {
		mDbHelper.open();
		String bibleName = "";

		VerseAdapter targetAdapter = null;

		int fileindex = 0;

		// Maps the 0-based book index to the data file number 1..7: books 0-3 give 1, 4-9 give 2,
		// 10-16 give 3, 17-22 give 4, 23-38 give 5, 39-42 give 6 and 43-65 give 7. For example,
		// index 18 gives file 4. An index of 66 or more leaves 0.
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

		// decide a selected bible version(s)
		selectedBibleVer = new ArrayList<String>();
		// One verse list per version, in the same order as selectedBibleVer, merged into rows
		// after all versions are read.
		ArrayList<ArrayList<String>> selectedBibleVerses = new ArrayList<ArrayList<String>>();
		// With no version selected, the default version is used and given its own verse list.
		if (!Util.isSelectedBibles.containsValue(true)) {
			Util.setDefaultBibleVer(this);
			selectedBibleVer.add(Util.BibleVer);

			selectedBibleVerses.add(new ArrayList<String>());
		} else {
			// Versions are taken in the order Util returns existing codes, so the row order within
			// each verse follows that order.
			for (String bibleCode : Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(act))) {
				if (Util.isSelectedBibles.get(bibleCode)) {
					selectedBibleVer.add(bibleCode);
					selectedBibleVerses.add(new ArrayList<String>());
				}
			}

			if (selectedBibleVer.size() <= 0)
				selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());
		}

		// The audio button's visibility is refreshed for the new chapter before any verses are
		// parsed.
		resetAudioButton();

		for (int i = 0; i < selectedBibleVer.size(); i++) {
			// With several versions, each row is prefixed "Name," so rows can be told apart; copy,
			// send and underline later strip text up to that comma.
			if (1 < selectedBibleVer.size())
				bibleName = Util.getBibleVerName(getResources(), selectedBibleVer.get(i)) + ",";
			else
				bibleName = "";
			// The book number is two digits and the chapter key is " chapter:"; for book index 4
			// and chapter 3 the keys are "05" and " 3:".
			String searchWordForBook = (Util.gSelectedBookIndex < 9 ? "0" : "") + (Util.gSelectedBookIndex + 1);
			String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";

			boolean isFinished = false;
			String currentLine = null;
			int verseIndex = 0;

			try {
				File datafile = new File(Util.gDataRoot + File.separator + selectedBibleVer.get(i) + fileindex + ".bdf");
				FileInputStream fis = new FileInputStream(datafile);

				String[] charsetsToBeTested = { "MS949", "UTF8", "UTF-16", "ISO-8859-7" };
				CharsetDetector cd = new CharsetDetector();
				// The file's charset is chosen from these candidates before decoding.
				Charset charset = cd.detectCharset(datafile, charsetsToBeTested);

				InputStreamReader isr = new InputStreamReader(fis, charset);
				BufferedReader br = new BufferedReader(isr, 8192);

				while (true) {
					currentLine = br.readLine();

					if (currentLine == null)
						break;

					// A line belongs to the chapter when it starts with the book number and its
					// first " chapter:" ends at the line's first colon, so a " 3:" later in the
					// verse text does not match.
					if (currentLine.startsWith(searchWordForBook) && currentLine.contains(seachWordForChAndVerses) && currentLine.indexOf(seachWordForChAndVerses) < currentLine.indexOf(":") + 1) {
						// currentLine contains a chapter
						isFinished = true;

						// After the colon, the text starts with the verse number followed by a
						// space.
						String numberedVerse = currentLine.substring(currentLine.indexOf(":") + 1);
						// When the number is not the expected next one, a placeholder row for the
						// expected verse is added before this line. For example, if 4 is expected
						// and the line is verse 5, rows 4 (placeholder) and 5 are added.
						if (Integer.parseInt(numberedVerse.substring(0, numberedVerse.indexOf(" "))) != verseIndex + 1) {
							// 말씀 없음 case
							selectedBibleVerses.get(i).add(bibleName + (verseIndex + 1) + " " + getResources().getString(R.string.text_not_exist_verses));
							verseIndex++;
						}

						selectedBibleVerses.get(i).add(bibleName + currentLine.substring(currentLine.indexOf(":") + 1));
						verseIndex++;
					} else if (isFinished) {
						// all verses of the chapter have been added
						break;
					}
				}// end of while loop for reading verses
				// Reading stops at the first non-matching line after the chapter starts, since a
				// chapter's lines are contiguous.
				br.close();
			} catch (Throwable e) {
				// fall back to the optimized archive files
				File optimizedFile = new File(Util.gDataRoot + File.separator + selectedBibleVer.get(i) + ".lfa");
				// Any failure on the plain data file, whether missing or unparsable, falls back to
				// a whole-version archive. Versions ending in "_hs" skip the archive in the data
				// root and use only the one in the restrict folder.
				File nonFreeOptimizatedFile = new File(Util.gDataRoot + File.separator + "restrict" + File.separator + selectedBibleVer.get(i) + ".lfa");

				if (optimizedFile.exists() && !selectedBibleVer.get(i).endsWith("_hs")) {
					if (!readVersesFromOptimizedFile(optimizedFile, selectedBibleVer.get(i), bibleName, selectedBibleVerses, i)) {
						mDbHelper.close();
						return false;
					}
				} else if (nonFreeOptimizatedFile.exists()) {
					if (!readVersesFromOptimizedFile(nonFreeOptimizatedFile, selectedBibleVer.get(i), bibleName, selectedBibleVerses, i)) {
						
						mDbHelper.close();
						return false;
					}
				} else {
					// When a default version can be set, the whole load is retried from the start
					// and its outcome is reported as success.
					if (Util.setDefaultBibleVer(act)) {
						readVerses(type);
						return true;
					} else {
						// when there is no bible data
						if (vf.getDisplayedChild() == 0) {
							// With no data at all, the shown list is emptied and an error is
							// shown.
							aaForLV1.clear();
						} else if (vf.getDisplayedChild() == 1) {
							aaForLV2.clear();
						}

						// Blocks swipe chapter changes until a version menu sets this back to
						// true.
						wasFileExist = false;

						Util.showMessage(this, getResources().getString(R.string.text_error), getResources().getString(R.string.text_no_bible_data_change_translation), Toast.LENGTH_LONG);
						setShourtCut();
						mDbHelper.close();
						return false;
					}
				}
			}

		}// end of for loop for selected bible versions

		// A chapter change fills the hidden list, because the caller flips to it next; the other
		// types refill the list already shown.
		if (type == CHANGE_CHAPTER) {
			if (this.vf.getDisplayedChild() == 1) {
				targetAdapter = aaForLV1;
			} else if (this.vf.getDisplayedChild() == 0) {
				targetAdapter = aaForLV2;
			}
		} else if (type == CHANGE_VERSION || type == MOVE_TO_OTHER) {
			if (this.vf.getDisplayedChild() == 0) {
				targetAdapter = aaForLV1;
			} else if (this.vf.getDisplayedChild() == 1) {
				targetAdapter = aaForLV2;
			}
		} else if (type == FIRST_READ) {
			if (this.vf.getDisplayedChild() == 0) {
				targetAdapter = aaForLV1;
			} else if (this.vf.getDisplayedChild() == 1) {
				targetAdapter = aaForLV2;
			}
		}

		// start for underline
		underlinePostions.clear();
		// Underlines, memos and MP3 positions are cleared and handed to the adapter before they
		// are refilled, so the adapter reads the new values.
		memoPositions.clear();
		memoContents.clear();
		mp3Positions.clear();

		targetAdapter.setUnderlinePositions(underlinePostions);
		targetAdapter.setMemoPositions(memoPositions);
		targetAdapter.setMemoContents(memoContents);
		targetAdapter.setMp3Positions(mp3Positions);

		// Underlines of versions not shown are skipped. The others become rows: (verse - 1) *
		// count + versionIndex, so verse 3 of version index 1 with 2 versions is row 5.
		Cursor dbCursor = mDbHelper.fetchUnderlinesInToChapter(Util.gSelectedBookIndex, Util.gSelectedChapter);

		while (dbCursor.moveToNext()) {
			String ver = dbCursor.getString(dbCursor.getColumnIndex("ver"));
			if (selectedBibleVer.contains(ver)) {
				underlinePostions.add((dbCursor.getInt(dbCursor.getColumnIndex("verse_no")) - 1) * selectedBibleVer.size() + selectedBibleVer.indexOf(ver));
			}
		}
		dbCursor.close();

		// start for memo
		dbCursor = mDbHelper.fetchMemosInToChapter(Util.gSelectedBookIndex, Util.gSelectedChapter);

		// Memos are keyed by 0-based verse only, so one memo applies to every version row of that
		// verse.
		while (dbCursor.moveToNext()) {
			memoPositions.add(dbCursor.getInt(dbCursor.getColumnIndex("verse_no")) - 1);
			memoContents.add(dbCursor.getString(dbCursor.getColumnIndex("memo")));
		}
		dbCursor.close();

		// The adapter is cleared before setVersionCount and before the rows are added.
		targetAdapter.clear();

		targetAdapter.setVersionCount(selectedBibleVer.size());

		// The longest version sets the row count, so shorter versions get placeholder rows and the
		// interleaving stays aligned.
		int maxSize = 0;
		for (int i = 0; i < selectedBibleVerses.size(); i++) {
			if (maxSize < selectedBibleVerses.get(i).size())
				maxSize = selectedBibleVerses.get(i).size();
		}

		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "") + (Util.gSelectedBookIndex + 1);

		// For verse i and version j the row is i * count + j, the same formula used for underline
		// and MP3 positions.
		for (int i = 0; i < maxSize; i++) {
			for (int j = 0; j < selectedBibleVer.size(); j++) {
				try {
					targetAdapter.add(selectedBibleVerses.get(j).get(i));
				} catch (Exception e) {
					// A version without verse i throws on get, and that slot becomes a
					// "name,number" placeholder row.
					targetAdapter.add(Util.getBibleVerName(getResources(), selectedBibleVer.get(j)) + "," + (i + 1) + " " + getResources().getString(R.string.text_not_exist_verses));
				}

				// mp3 position check
				String mp3FilePath = Util.gMP3Root + File.separator + selectedBibleVer.get(j) + File.separator + strSelectedBookIndex + "_" + Util.gSelectedChapter + "_" + (i + 1) + ".mp3";

				// Looks for version/BB_chapter_verse.mp3 under the MP3 root; for example, book
				// index 4, chapter 3, verse 7 gives "05_3_7.mp3".
				if (new File(mp3FilePath).exists()) {
					mp3Positions.add(selectedBibleVer.size() * i + j);
				}
			}
		}

		setShourtCut();

		setReadCheck();

		// For explicit targets the same row is set on both lists. A search or history target
		// arrives as a verse and is multiplied into a row first.
		if ((type == CHANGE_CHAPTER) || isFromSearch || isFromHistory || (type == MOVE_TO_OTHER)) {
			if (isFromSearch || isFromHistory) {
				versePosition *= selectedBibleVer.size();
			}
			lvFirst.setSelectionFromTop(versePosition, 0);
			lvSecond.setSelectionFromTop(versePosition, 0);

			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
		} else {
			// Otherwise the top verse is kept when the version count changes; with row 10 and a
			// change from 2 to 3 versions, the new row is 10 / 2 * 3 = 15.
			int currentRowsPerVerse = selectedBibleVer.size();
			if (currentRowsPerVerse != previousRowsPerVerse) {
				ListView targetListView;
				if (this.vf.getDisplayedChild() == 0)
					targetListView = lvFirst;
				else
					targetListView = lvSecond;

				targetListView.setSelectionFromTop((targetListView.getFirstVisiblePosition() / previousRowsPerVerse) * currentRowsPerVerse, 0);
			}
		}

		// The origin flags and versePosition are consumed by this load, so later loads do not
		// scroll to the same target again.
		isFromSearch = false;
		isFromHistory = false;

		versePosition = 0;

		// Recorded for the next load's rows-per-verse conversion.
		previousRowsPerVerse = selectedBibleVer.size();

		mDbHelper.close();

		// Reaching chapter 1 of any book announces the book name.
		if (Util.gSelectedChapter == 1)
			Util.showMessage(act, getResources().getString(R.string.text_notice), Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " "
					+ getResources().getString(R.string.text_current_chapter1) + Util.gSelectedChapter + " " + getResources().getString(R.string.text_current_chapter2));

		return true;

	}

	boolean readVersesFromOptimizedFile(File optimizedFile, String bibleVer, String bibleName, ArrayList<ArrayList<String>> selectedBibleVerses, int selectedBibleIndex) {
		// Reads one chapter from the zip entry version + BB + "_" + chapter + ".lfb" using the
		// same line rules as readVerses. It appends into the given version's list and returns
		// false, after showing an error, on any throwable, such as a missing entry.
		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "") + (Util.gSelectedBookIndex + 1);

		String searchWordForBook = strSelectedBookIndex;
		String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";

		boolean isFinished = false;
		String currentLine = null;
		int verseIndex = 0;

		// Closing the archive also closes the entry stream and its readers.
		try (ZipFile zf = new ZipFile(optimizedFile)) {
			InputStream is = zf.getInputStream(zf.getEntry(bibleVer + strSelectedBookIndex + "_" + Util.gSelectedChapter + ".lfb"));
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr, 8129);

			while (true) {
				currentLine = br.readLine();

				if (currentLine == null)
					break;

				if (currentLine.startsWith(searchWordForBook) && currentLine.contains(seachWordForChAndVerses) && currentLine.indexOf(seachWordForChAndVerses) < currentLine.indexOf(":") + 1) {
					// currentLine contains a chapter
					isFinished = true;

					String numberedVerse = currentLine.substring(currentLine.indexOf(":") + 1);
					// Same gap rule as readVerses: one placeholder row is added for the expected
					// verse before a line whose number differs.
					if (Integer.parseInt(numberedVerse.substring(0, numberedVerse.indexOf(" "))) != verseIndex + 1) {
						// 말씀 없음 case
						selectedBibleVerses.get(selectedBibleIndex).add(bibleName + (verseIndex + 1) + " " + getResources().getString(R.string.text_not_exist_verses));
						verseIndex++;
					}

					selectedBibleVerses.get(selectedBibleIndex).add(bibleName + currentLine.substring(currentLine.indexOf(":") + 1));
					verseIndex++;
				} else if (isFinished) {
					// all verses of the chapter have been added
					break;
				}
			}// end of while loop for reading verses

			is.close();
			isr.close();
			br.close();
			zf.close();

			return true;
		} catch (Throwable t) {
			// The failure is logged and the user is shown which version's data file failed.
			t.printStackTrace();
			Util.showMessage(this, getResources().getString(R.string.text_error), bibleName + " " + getResources().getString(R.string.text_problem_on_data_files), Toast.LENGTH_LONG);
			return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No menu appears while popups are disabled or during a pinch; the sensor is paused and
		// onContextMenuClosed resumes it.
		if (Util.isPopmenuEnabled && !multiTouching) {

			if (autoScrollEnabled)
				myManager.unregisterListener(mySensorListener, accSensor);

			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int position = info.position;
			int i = position / selectedBibleVer.size() + 1;

			String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "") + (Util.gSelectedBookIndex + 1);

			menu.add(0, MY_UNDERLINE_ID, 0, R.string.menu_verse_underline);
			menu.add(0, MY_UNDERLINE_REMOVE_ID, 0, R.string.menu_verse_underline_remove);
			menu.add(0, MY_MEMO_ID, 0, R.string.menu_memo);
			menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver).setIcon(android.R.drawable.ic_menu_agenda);
			menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver).setIcon(android.R.drawable.ic_menu_preferences);

			menu.add(0, SEND, 0, R.string.menu_verse_send);
			menu.add(0, SEND_CHAPTER, 0, R.string.menu_chapter_send);
			menu.add(0, COPY_VERSE, 0, R.string.menu_copy_verse);
			menu.add(0, COPY_CHAPTER, 0, R.string.menu_copy_chapter);

			// The clear item appears only when at least one row is checked.
			if (getSelectedVersePositions().size() > 0)
				menu.add(0, CLEAR_CHECK_ID, 0, R.string.menu_check_clear);

		}
	}

	@Override
	public void onContextMenuClosed(android.view.Menu menu) {
		super.onContextMenuClosed(menu);

		if (autoScrollEnabled)
			myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Auto scroll stops while the options menu is open; onOptionsMenuClosed registers it
		// again.
		if (autoScrollEnabled)
			myManager.unregisterListener(mySensorListener, accSensor);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The hymn item appears when either of two external components resolves to an activity,
		// and the first one found is used.
		String strPackageName = "net.talvalor.android.hymns";
		String strPackageName2 = "org.lifovebible.android.lifovehymns";

		Intent i = new Intent();

		boolean hymnsMenuShown = false;

		i.setComponent(new ComponentName(strPackageName, strPackageName + ".Main"));

		if (isCallable(i)) {
			menu.add(0, HYMNS_ID, 0, getResources().getString(R.string.text_hymns)).setIcon(android.R.drawable.ic_menu_gallery);
			hymnsMenuShown = true;
		} else {
			i.setComponent(new ComponentName(strPackageName2, strPackageName2 + ".Main"));
			if (isCallable(i)) {
				menu.add(0, HYMNS_ID, 0, getResources().getString(R.string.text_hymns)).setIcon(android.R.drawable.ic_menu_gallery);
				hymnsMenuShown = true;
			}
		}

		// When opened from search, history or bookmarks, the history, search, underline-list and
		// memo-list items are left out, and bookmark-add appears only together with the hymn item.
		if (!isFromSomeWhere) {

			if (!hymnsMenuShown)
				menu.add(0, BOOKMARK_ADD_ID, 0, R.string.menu_add_bookmark).setIcon(android.R.drawable.ic_menu_add);

			menu.add(0, HISTORY_ID, 0, R.string.menu_history).setIcon(android.R.drawable.ic_menu_recent_history);

			menu.add(0, SEARCH_ID, 0, R.string.label_search).setIcon(android.R.drawable.ic_search_category_default);

		}

		menu.add(0, SEL_ONE_VER_ID, 0, R.string.menu_sel_one_ver).setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(0, SEL_VER_ID, 0, R.string.menu_sel_ver).setIcon(android.R.drawable.ic_menu_agenda);

		menu.add(0, REPORTISSUE_ID, 0, R.string.menu_report_issue).setIcon(android.R.drawable.ic_dialog_alert);

		menu.add(0, BOOKMARK_ID, 0, R.string.menu_bookmark).setIcon(android.R.drawable.ic_input_get);

		if (hymnsMenuShown)
			menu.add(0, BOOKMARK_ADD_ID, 0, R.string.menu_add_bookmark).setIcon(android.R.drawable.ic_menu_add);

		if (!isFromSomeWhere) {
			menu.add(0, MY_UNDERLINE_LIST_ID, 0, R.string.menu_underline_list).setIcon(android.R.drawable.ic_menu_sort_by_size);
			menu.add(0, MY_MEMO_LIST_ID, 0, R.string.menu_memo_list).setIcon(android.R.drawable.ic_menu_edit);
		}

		menu.add(0, MY_READ_CHECK_ID, 0, R.string.menu_read_check_table).setIcon(android.R.drawable.ic_menu_edit);

		menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);

		menu.add(0, SETTINGS_ID, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

		if (autoScrollEnabled)
			myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ClipboardManager clipboard;
		String targetText = "";

		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		ArrayList<Integer> selectedVersePositions = getSelectedVersePositions();

		int pressedPosition = -1;

		// Checked rows take precedence over the pressed row as the text to send or copy.
		if (item.getItemId() == SEND || item.getItemId() == COPY_VERSE) {
			if (selectedVersePositions.size() > 0) {
				targetText = this.getCheckedVerseText();
			} else {
				targetText = ((ListView) vf.getCurrentView()).getItemAtPosition(info.position).toString();

				int commaIndex = targetText.indexOf(",");
				int cutIndex = targetText.indexOf(" ");

				// The version prefix is removed only when its comma comes before the first space;
				// for "KJV,1 In" the comma is at 3 and the space at 5, so "1 In" remains.
				if (commaIndex > 0 && commaIndex < cutIndex) {
					targetText = targetText.substring(commaIndex + 1);
				}

				targetText = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + ":" + targetText;
			}
		} else if (item.getItemId() == SEND_CHAPTER || item.getItemId() == COPY_CHAPTER)
			targetText = getWholeChapterText();

		// With no checked rows, the underline actions act on the pressed row alone.
		if (selectedVersePositions.size() == 0)
			selectedVersePositions.add(info.position);

		switch (item.getItemId()) {
		case MY_UNDERLINE_REMOVE_PRESSED_ID:
			removeFromDB(selectedVersePositions, pressedPosition);
			return true;
		case MY_UNDERLINE_REMOVE_ID:
			removeFromDB(selectedVersePositions, pressedPosition);
			return true;
		case MY_UNDERLINE_ID:
			inputSelectedVersesToDB(selectedVersePositions, pressedPosition);
			return true;
		case MY_UNDERLINE_PRESSED_ID:
			inputSelectedVersesToDB(selectedVersePositions, pressedPosition);
			return true;
		case CLEAR_CHECK_ID:
			setInitiateItemChecked();
			VerseAdapter targetAdapter = this.vf.getDisplayedChild() == 0 ? aaForLV1 : aaForLV2;
			targetAdapter.notifyDataSetChanged();
			return true;
		case BULK_ID:
			return true;
		case SEND:
		case SEND_CHAPTER:
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, targetText);
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, getResources().getString(R.string.menu_verse_send)));
			return true;
		case COPY_VERSE:
			clipboard.setText(targetText);
			Util.showMessage(this, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_copied_selected_verses));
			return true;
		case COPY_CHAPTER:
			clipboard.setText(targetText);
			Util.showMessage(this, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_copied_this_chapter));
			return true;
		case MY_MEMO_ID:
			mDbHelper.open();
			View editTextView = LayoutInflater.from(this).inflate(R.layout.memo_edit, null);

			final EditText editText = (EditText) editTextView.findViewById(R.id.memo);

			// The memo belongs to the verse of the pressed row, whichever version that row shows.
			final int selctedVerse_no = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position / selectedBibleVer.size() + 1;

			final Cursor memoCursor = mDbHelper.fetchMemo(Util.gSelectedBookIndex, Util.gSelectedChapter, selctedVerse_no);

			long rowId = -1;
			// An existing memo supplies its row id and text; otherwise the id stays -1 and saving
			// creates a new memo.
			if (memoCursor != null && memoCursor.getCount() > 0) {
				rowId = memoCursor.getLong(memoCursor.getColumnIndex("_id"));
				editText.setText(memoCursor.getString(memoCursor.getColumnIndex("memo")));
			}
			final Long rowIdfoListener = rowId;

			Dialog memoDialog = new AlertDialog.Builder(act)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(selctedVerse_no + getResources().getString(R.string.text_verse_memo))
					.setView(editTextView)
					.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDbHelper.open();

							int book_id = Util.gSelectedBookIndex;
							int chapter_no = Util.gSelectedChapter;
							int verse_no = selctedVerse_no;
							int type = 1;
							String memo = editText.getText().toString();
							String ver = Util.BibleVer;
							// A new memo is created in the database; an existing one is updated
							// there and in memoContents at the matching index.
							if (memoCursor == null || memoCursor.getCount() == 0) {
								mDbHelper.createMemo(book_id, chapter_no, verse_no, memo, type, ver);
							} else {
								mDbHelper.updateMemo(rowIdfoListener, memo);
								memoContents.set(memoPositions.indexOf(verse_no - 1), memo);
							}
							mDbHelper.close();

							// The local lists gain the memo only when this verse had none, so the
							// adapter can show it without reloading.
							if (!memoPositions.contains(verse_no - 1)) {
								memoPositions.add(verse_no - 1);
								memoContents.add(memo);
							}

							ListView targetLV = (ListView) VerseListOneColumn.this.vf.getCurrentView();
							((VerseAdapter) targetLV.getAdapter()).notifyDataSetChanged();
						}
					}).setNeutralButton(R.string.alert_dialog_del, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDbHelper.open();
							mDbHelper.deleteMemo(rowIdfoListener);
							mDbHelper.close();

							int verse_no = selctedVerse_no;

							if (memoPositions.contains(verse_no - 1)) {
								// Contents are removed by index before positions are removed by
								// value; Integer.valueOf makes remove act on the object, not on
								// the index.
								memoContents.remove(memoPositions.indexOf(verse_no - 1));
								memoPositions.remove(Integer.valueOf(verse_no - 1));
							}

							ListView targetLV = (ListView) VerseListOneColumn.this.vf.getCurrentView();
							((VerseAdapter) targetLV.getAdapter()).notifyDataSetChanged();
						}
					}).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();

			memoCursor.close();

			mDbHelper.close();

			memoDialog.show();

			return true;
		case LAUNCHMUSICPLAYER_FOR_A_VERSE_ID:
			Util.launchMusicPlayer(mMp3FilePathForAVerse);
			return true;
		case LAUNCHMUSICPLAYER_ID:
			audioStart();
			return true;

		}
		return super.onContextItemSelected(item);
	}

	String mMp3FilePath;
	String mMp3FilePathForAVerse;

	void playMP3(int position) {
		// Splits a row into verse and version; row 5 with 2 versions gives verse 3 and version
		// index 1.
		int sizeOfSelectedVer = selectedBibleVer.size();
		int verse = position / sizeOfSelectedVer + 1;
		int versionIndex = position % sizeOfSelectedVer;

		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "") + (Util.gSelectedBookIndex + 1);

		String mp3FilePath = Util.gMP3Root + File.separator + selectedBibleVer.get(versionIndex) + File.separator + strSelectedBookIndex + "_" + Util.gSelectedChapter + "_" + verse + ".mp3";

		// The same setup as the audio button's, which audioStop and the media controls rely on.
		createMediaPlayerNotifier();
		this.mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		audioStop();
		audioStart(mp3FilePath);
	}

	void showMemo(final int position) {
		mDbHelper.open();
		View editTextView = LayoutInflater.from(this).inflate(R.layout.memo_edit, null);

		final EditText editText = (EditText) editTextView.findViewById(R.id.memo);

		// Same memo dialog as the context menu's memo item, keyed by the verse of the given row.
		final int selctedVerse_no = position / selectedBibleVer.size() + 1;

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
				.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDbHelper.open();
						int book_id = Util.gSelectedBookIndex;
						int chapter_no = Util.gSelectedChapter;
						int verse_no = selctedVerse_no;
						int type = 1;
						String memo = editText.getText().toString();
						String ver = Util.BibleVer;
						if (memoCursor == null || memoCursor.getCount() == 0)
							mDbHelper.createMemo(book_id, chapter_no, verse_no, memo, type, ver);
						else {
							// The in-memory text is replaced before the database update, at the
							// index where this verse's memo already sits.
							memoContents.set(memoPositions.indexOf(verse_no - 1), memo);
							mDbHelper.updateMemo(rowIdfoListener, memo);
						}
						mDbHelper.close();

						if (!memoPositions.contains(verse_no - 1)) {
							memoPositions.add(verse_no - 1);
							memoContents.add(memo);
						}

						ListView targetLV = (ListView) vf.getCurrentView();
						((VerseAdapter) targetLV.getAdapter()).notifyDataSetChanged();
					}
				}).setNeutralButton(R.string.alert_dialog_del, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDbHelper.open();
						mDbHelper.deleteMemo(rowIdfoListener);
						mDbHelper.close();

						int verse_no = selctedVerse_no;

						if (memoPositions.contains(verse_no - 1)) {
							memoContents.remove(memoPositions.indexOf(verse_no - 1));
							memoPositions.remove(Integer.valueOf(verse_no - 1));
						}

						ListView targetLV = (ListView) vf.getCurrentView();
						((VerseAdapter) targetLV.getAdapter()).notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		memoCursor.close();
		mDbHelper.close();

		memoDialog.show();
	}

	void removeFromDB(ArrayList<Integer> selectedVersePositions, int pressedPosition) {
		mDbHelper.open();

		for (int position : selectedVersePositions) {
			// Each row maps to a 1-based verse and its version for the database key; rows that are
			// not underlined are skipped.
			int absolutePosition = position / selectedBibleVer.size();
			String ver = selectedBibleVer.get(position % selectedBibleVer.size());

			if (underlinePostions.contains(position)) {
				mDbHelper.deleteUnderline(Util.gSelectedBookIndex, Util.gSelectedChapter, absolutePosition + 1, ver);
				// Removal is by index, so the Integer position is not confused with an index.
				underlinePostions.remove(underlinePostions.indexOf(position));
			}
		}

		ListView targetLV = (ListView) vf.getCurrentView();
		((VerseAdapter) targetLV.getAdapter()).notifyDataSetChanged();

		mDbHelper.close();
	}

	void inputSelectedVersesToDB(ArrayList<Integer> selectedVersePositions, int pressedPosition) {
		mDbHelper.open();

		int book_id = Util.gSelectedBookIndex;
		int chapter_no = Util.gSelectedChapter;
		int type = 1;
		String verse_content;
		ListView targetListView = (ListView) vf.getCurrentView();

		for (int position : selectedVersePositions) {
			// Already underlined rows are skipped, so repeating the action does not add
			// duplicates.
			int absolutePosition = (position / selectedBibleVer.size());
			String ver = selectedBibleVer.get(position % selectedBibleVer.size());

			if (!underlinePostions.contains(position)) {
				int verse_no = absolutePosition + 1;
				verse_content = targetListView.getItemAtPosition(position).toString();

				// With several versions, the "Name," prefix is removed before the text is stored.
				if (selectedBibleVer.size() > 1) {
					verse_content = verse_content.substring(verse_content.indexOf(",") + 1, verse_content.length());
				}

				Long rowId = mDbHelper.createUnderline(book_id, chapter_no, verse_no, verse_content, type, ver);
				// The row is marked only when the insert reports a row id, which keeps local state
				// in step with the database.
				if (rowId != -1) {
					underlinePostions.add(position);
				}
			}
		}

		((VerseAdapter) targetListView.getAdapter()).notifyDataSetChanged();

		mDbHelper.close();
	}

	String getCheckedVerseText() {
		String TargetText = "";
		String verse;
		ListView targetListView = (ListView) vf.getCurrentView();

		SparseBooleanArray sparseBoolean = targetListView.getCheckedItemPositions();
		// Checked item positions can hold keys whose value is false, so each entry is tested. Each
		// kept row becomes "(Version) Book chapter:text" on its own line.
		for (int i = 0; i < sparseBoolean.size(); i++) {
			verse = targetListView.getItemAtPosition(sparseBoolean.keyAt(i)).toString();

			int commaIndex = verse.indexOf(",");
			int cutIndex = verse.indexOf(" ");

			String bibleName = "";
			if (commaIndex > 0 && commaIndex < cutIndex) {
				bibleName = "(" + verse.substring(0, commaIndex) + ") ";
				verse = verse.substring(commaIndex + 1);
			}

			if (sparseBoolean.valueAt(i) == true) {
				TargetText += bibleName + Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + ":" + verse + "\n";
			}

		}

		return TargetText;
	}

	ArrayList<Integer> getSelectedVersePositions() {
		ListView targetLV = (ListView) this.vf.getCurrentView();

		ArrayList<Integer> selectedVersePositions = new ArrayList<Integer>();

		// Returns only rows whose checked value is true, in ascending key order.
		SparseBooleanArray sparseBoolean = targetLV.getCheckedItemPositions();
		if (sparseBoolean != null) {
			for (int i = 0; i < sparseBoolean.size(); i++) {
				if (sparseBoolean.valueAt(i) == true) {
					selectedVersePositions.add(sparseBoolean.keyAt(i));
				}
			}
		}

		return selectedVersePositions;
	}

	String getWholeChapterText() {

		ArrayList<String> TargetList;

		// Uses the backing list of the shown child, which holds every row including version
		// prefixes.
		if (this.vf.getDisplayedChild() == 0) {
			TargetList = verses;
		} else {
			TargetList = verses2;
		}

		// The header names the book, the chapter and the version in Util.BibleVer, and each row
		// follows on its own line.
		String contents = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + "장(" + Util.getBibleVerName(getResources(), Util.BibleVer) + ")\n";
		for (String verse : TargetList) {
			contents += "\n" + verse;
		}
		return contents;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		case BOOKMARK_ID:
			i = new Intent(this, HistoryList.class);
			i.putExtra("selectedMenu", "bookmark");
			startActivity(i);

			// Leaving for the bookmark or history list stops audio, removes the notification and
			// finishes this activity.
			audioStop();
			cancelMediaPlayerNotifier();
			finish();

			return true;
		case BOOKMARK_ADD_ID:

			// Bookmarks are prepended to bookmark.txt through saveCurrentPosition, and the message
			// reflects whether the write worked.
			if (this.saveCurrentPosition("bookmark.txt"))
				Util.showMessage(this, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_bookmark_added));
			else
				Util.showMessage(this, getResources().getString(R.string.text_error), getResources().getString(R.string.text_error_happens));

			return true;
		case HISTORY_ID:

			i = new Intent(this, HistoryList.class);
			i.putExtra("selectedMenu", "history");
			startActivity(i);

			audioStop();
			cancelMediaPlayerNotifier();
			finish();

			return true;
		case SEL_VER_ID:
			// Choosing versions re-enables swipe chapter changes that a failed load had blocked.
			wasFileExist = true;
			showDialog(Util.SEL_VER);
			return true;
		case SEL_ONE_VER_ID:
			wasFileExist = true;
			showDialog(Util.SEL_ONE_VER);
			return true;
		case SEARCH_ID:
			i = new Intent(this, SearchView.class);
			i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
			startActivity(i);
			return true;

		case MY_READ_CHECK_ID:
			i = new Intent(this, ReadCheckTable.class);
			startActivity(i);
			return true;
		case MY_UNDERLINE_LIST_ID:
			i = new Intent(this, UnderlineList.class);
			startActivity(i);
			return true;
		case MY_MEMO_LIST_ID:
			i = new Intent(this, MemoList.class);
			startActivity(i);
			return true;
		case HYMNS_ID:
			i = new Intent();
			String strPackageName = "net.talvalor.android.hymns";
			String strPackageName2 = "org.lifovebible.android.lifovehymns";

			i.setComponent(new ComponentName(strPackageName, strPackageName + ".Main"));
			if (isCallable(i))
				startActivity(i);
			else {
				i.setComponent(new ComponentName(strPackageName2, strPackageName2 + ".Main"));
				if (isCallable(i))
					startActivity(i);
			}
			return true;
		case SETTINGS_ID:
			i = new Intent(this, Settings.class);
			startActivity(i);

			// Opening settings stops playback and resets the audio button.
			audioStopBatch();

			return true;
		case REPORTISSUE_ID:
			Util.sendIssueReport();
			return true;
		case HELP_ID:
			showDialog(Util.HELP);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);

	}

	private boolean isCallable(Intent intent) {
		// True when at least one activity answers the intent, so startActivity will not fail for a
		// missing component.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	boolean wasFileExist = true;

	@Override
	protected Dialog onCreateDialog(int id) {
		return Util.getDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// These two dialogs are dropped from the managed-dialog cache, so the next showDialog
		// builds them from scratch.
		if (id == Util.SEL_VER || id == Util.SEL_ONE_VER)
			removeDialog(id);
	}

	boolean moveToPreChapter() {
		mCameToLast = false;

		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int chapterBeforeMove = currentChapter;

		// From chapter 1 the move crosses to the last chapter of the previous book: the index is
		// decremented and the chapter set to its count + 1, then 1 is subtracted below. The first
		// book's chapter 1 stops with a notice.
		if (currentChapter == 1) {
			if (Util.gSelectedBookIndex == 0) {
				Util.showMessage(this, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_already_first_chapter));
				setShourtCut();
				return false;
			} else {
				currentChapter = Util.numOfChapters[--Util.gSelectedBookIndex] + 1;
			}
		}

		Util.gSelectedChapter = currentChapter - 1;

		// The flip happens only when the load worked; otherwise the book and chapter are restored
		// to where they were.
		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			vf.showNext();
		} else {
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}

		// The position is saved and the verse button updated even when the load failed, using the
		// restored values.
		if (isFromSomeWhere) {
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		} else {
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		}

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		// Audio restarts for the new chapter when it was playing, and is otherwise just reset with
		// the button updated.
		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else
			audioReset();

		return true;
	}

	boolean moveToNextChapter() {
		mCameToLast = false;
		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int chapterBeforeMove = currentChapter;

		// At a book's last chapter the move goes to chapter 1 of the next book. The last book,
		// index 65, stops with a notice.
		if (currentChapter >= Util.numOfChapters[Util.gSelectedBookIndex]) {
			if (Util.gSelectedBookIndex == 65) {
				if (currentChapter >= Util.numOfChapters[Util.gSelectedBookIndex])
					Util.showMessage(this, getResources().getString(R.string.text_notice), getResources().getString(R.string.text_already_last_chapter));
				setShourtCut();
				return false;
			} else {
				currentChapter = 0;
				Util.gSelectedBookIndex++;
			}
		}

		Util.gSelectedChapter = currentChapter + 1;

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
			vf.showNext();
		} else {
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}

		if (isFromSomeWhere) {
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		} else {
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		}

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else
			audioReset();

		return true;
	}

	/**
	 * Moves to an older history entry at a higher index, after storing the current chapter and top
	 * verse in the entry being left.
	 */
	boolean moveToPrevHistory() {
		mCameToLast = false;
		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int currentVerse = versePosition;

		// 현재 위치를 히스토리에 저장
		Util.historyLines.set(Util.currentHistory, currentBookIndex + "," + currentChapter + "," + firstVisibleVerse());

		// When the target is the last entry, the older-history arrow is hidden, and the
		// newer-history arrow is shown again.
		if (Util.historyLines.size() - 1 == Util.currentHistory + 1) {
			mPrevHistoryNavigator.setVisibility(View.INVISIBLE);
		}

		if (mNextHistoryNavigator.getVisibility() == View.INVISIBLE)
			mNextHistoryNavigator.setVisibility(View.VISIBLE);

		int[] historyInfo = Util.getTargetHistory(++Util.currentHistory);

		Util.gSelectedBookIndex = historyInfo[0];
		Util.gSelectedChapter = historyInfo[1];
		// The stored 1-based verse becomes a row for the current version count; verse 4 with 2
		// versions is row 6.
		versePosition = (historyInfo[2] - 1) * selectedBibleVer.size();
		int versePositionTemp = versePosition;

		// On a failed load, the position and the verse for the button both go back to what was
		// shown before.
		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			vf.showNext();
		} else {
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = currentChapter;
			versePosition = currentVerse;
			versePositionTemp = currentVerse;
		}

		if (isFromSomeWhere) {
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		} else {
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		}

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePositionTemp));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else
			audioReset();

		return true;
	}

	/**
	 * Moves to a newer history entry at a lower index; arriving at index 0 hides the newer-history
	 * arrow.
	 */
	boolean moveToNextHistory() {
		mCameToLast = false;
		int currentBookIndex = Util.gSelectedBookIndex;
		int currentChapter = Util.gSelectedChapter;
		int currentVerse = versePosition;

		// 현재 위치를 히스토리에 저장
		Util.historyLines.set(Util.currentHistory, currentBookIndex + "," + currentChapter + "," + firstVisibleVerse());

		if (Util.currentHistory == 1) {
			mNextHistoryNavigator.setVisibility(View.INVISIBLE);
		}

		if (mPrevHistoryNavigator.getVisibility() == View.INVISIBLE)
			mPrevHistoryNavigator.setVisibility(View.VISIBLE);

		int[] historyInfo = Util.getTargetHistory(--Util.currentHistory);

		Util.gSelectedBookIndex = historyInfo[0];
		Util.gSelectedChapter = historyInfo[1];
		versePosition = (historyInfo[2] - 1) * selectedBibleVer.size();
		int versePositionTemp = versePosition;

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
			vf.showNext();
		} else {
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = currentChapter;
			versePosition = currentVerse;
			versePositionTemp = currentVerse;
		}

		if (isFromSomeWhere) {
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		} else {
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		}

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePositionTemp));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else
			audioReset();

		return true;
	}

	/**
	 * Reloads the shown list without a flip, used after dialogs in onResume, then resets or
	 * restarts audio.
	 */
	void moveToOther() {
		mCameToLast = false;
		readVerses(MOVE_TO_OTHER);

		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));

		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else
			audioReset();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys scroll only when option 3 is not chosen and no audio is playing;
			// otherwise they keep their normal volume role.
			if (mVolumeKeyOption != 3 && !audioIsPlaying())
				return movingUP();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mVolumeKeyOption != 3 && !audioIsPlaying())
				return movingDown();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	boolean movingUP() {
		ListView currentListView;
		if (this.vf.getDisplayedChild() == 0)
			currentListView = lvFirst;
		else
			currentListView = lvSecond;

		int currentFirstPosition = currentListView.getFirstVisiblePosition();

		int positionForVerseBtn = 0;

		// Option 1 moves up one row. Option 2 places the current top row at the bottom of the
		// view, one page up. Option 4 goes straight to the previous chapter.
		if (mVolumeKeyOption == 1) {
			positionForVerseBtn = currentFirstPosition - 1;
			currentListView.setSelectionFromTop(currentFirstPosition - 1, 0);
		} else if (mVolumeKeyOption == 2) {
			positionForVerseBtn = currentFirstPosition;
			currentListView.setSelectionFromTop(currentFirstPosition, currentListView.getHeight());
		} else if (mVolumeKeyOption == 4) {
			moveToPreChapter();
			return true;
		}

		// Pressing up while already at the top loads the previous chapter.
		if (currentFirstPosition == 0) {
			moveToPreChapter();
		}
		mCameToLast = false;

		mVerseSelectBtn.setText(getVersePositionInfo(true, positionForVerseBtn));
		return true;
	}

	boolean movingDown() {
		ListView currentListView;
		if (this.vf.getDisplayedChild() == 0)
			currentListView = lvFirst;
		else
			currentListView = lvSecond;

		// The first press at the end only sets mCameToLast and shows a notice; the next press
		// changes chapter, marking it read first if auto read check is on.
		if (mCameToLast) {
			mCameToLast = false;
			if (mIsAutoReadCheck)
				cb.setChecked(true);
			moveToNextChapter();
		} else {
			int currentLastPosition = currentListView.getLastVisiblePosition();

			int positionForVerseBtn = 0;

			// Option 1 moves down one row, and option 2 puts the last visible row at the top, one
			// page down.
			if (mVolumeKeyOption == 1) {
				positionForVerseBtn = currentListView.getFirstVisiblePosition();
				currentListView.setSelectionFromTop(currentListView.getFirstVisiblePosition() + 1, 0);
			} else if (mVolumeKeyOption == 2) {
				positionForVerseBtn = currentLastPosition;
				currentListView.setSelectionFromTop(currentLastPosition, 0);
			} else if (mVolumeKeyOption == 4) {
				moveToNextChapter();
				return true;
			}

			// Reaching the end arms mCameToLast and shows a notice whose display count Util
			// limits.
			if (currentListView.getAdapter().getCount() == currentLastPosition + 1 && !mCameToLast) {
				mCameToLast = true;
				if (mIsAutoReadCheck)
					Util.showMessage(this, Util.COUNTLIMIT_text_vol_down_next_chapter, getResources().getString(R.string.text_notice),
							getResources().getString(R.string.text_vol_down_next_chapter) + " " + getResources().getString(R.string.text_auto_read_check), Toast.LENGTH_SHORT);
				else
					Util.showMessage(this, Util.COUNTLIMIT_text_vol_down_next_chapter, getResources().getString(R.string.text_notice),
							getResources().getString(R.string.text_vol_down_next_chapter), Toast.LENGTH_SHORT);
			}

			mVerseSelectBtn.setText(getVersePositionInfo(true, positionForVerseBtn));
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Releasing volume-up applies the option-2 nudge unless audio is playing.
			if (!audioIsPlaying())
				movingAdjust();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Auto backup starts the export task, then waits 500 ms on this thread before showing the
		// notice.
		if (settings.getBoolean("autobackup_preference", false)) {
			if (Util.isExternalStorageAvail()) {
				ExportDBTask runner = new ExportDBTask();
				runner.setContext(act);
				runner.execute();

				SystemClock.sleep(500);
				Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_backup_started));
			} else
				Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_no_available_sd));
		}

		audioStop();
		cancelMediaPlayerNotifier();

		finish();
	}

	void movingAdjust() {
		// Only option 2 uses this: after a page up, the list is moved one more row unless it is
		// already at the top.
		if (mVolumeKeyOption == 2) {
			int offset = 0;

			if (vf.getDisplayedChild() == 0) {
				if (lvFirst.getFirstVisiblePosition() == 0) {
					offset = 0;
				} else {
					offset = 1;
				}
			} else {
				if (lvSecond.getFirstVisiblePosition() == 0) {
					offset = 0;
				} else {
					offset = 1;
				}
			}

			if (vf.getDisplayedChild() == 0) {
				lvFirst.setSelectionFromTop(lvFirst.getFirstVisiblePosition() + offset, 0);
			} else {
				lvSecond.setSelectionFromTop(lvSecond.getFirstVisiblePosition() + offset, 0);
			}
		}
	}

	private void updateTV(float x, float y, float z) {
		// The sample is offset by ten times the previous reading; for y = 2 and oldY = 3 this
		// gives 2 - 30 = -28.
		float thisX = x - oldX * 10;
		float thisY = y - oldY * 10;

		float targetCordinate;

		// rotation 0 is the natural (portrait) orientation
		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		// The Y value is used in natural rotation and X otherwise.
		if (rotation == Surface.ROTATION_0) {
			targetCordinate = thisY;
		} else {
			// maybe landscape
			targetCordinate = thisX;
		}

		currentListView = this.vf.getDisplayedChild() == 0 ? lvFirst : lvSecond;

		long now = SystemClock.uptimeMillis();
		// The interval between synthetic drags comes from the tilt, or from mAutoScrollSpeed in
		// manual mode.
		int motionInerval = getMotionInterval(targetCordinate);

		float mmToMovePerTimeUnit = 1.5f;
		// Below -20, or always in manual mode, a drag of about 1.5 mm is sent at most once per
		// interval, and never while the user is touching.
		if ((targetCordinate < -20 || !autoScrollAutoSpeed) && now - scrollStartTime >= motionInerval && !myTouching) {
			// autoScrolling is set around the dispatch so the list touch listener ignores these
			// events.
			autoScrolling = true;
			scrollStartTime = now;

			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Util.getScaledPixel(10), Util.getScaledPixel(100), 0));
			currentListView
					.dispatchTouchEvent(MotionEvent.obtain(now + motionInerval, now + motionInerval, MotionEvent.ACTION_MOVE, Util.getScaledPixel(10),
							Util.getScaledPixel(100) - Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit, ViewConfiguration.get(this).getScaledTouchSlop()), 0));
			currentListView.dispatchTouchEvent(MotionEvent.obtain(now + motionInerval, now + motionInerval, MotionEvent.ACTION_UP, Util.getScaledPixel(10),
					Util.getScaledPixel(100) - Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit, ViewConfiguration.get(this).getScaledTouchSlop()), 0));

			autoScrolling = false;
		}

		// Above 20 in tilt mode, any gesture in progress is cancelled and a drag of the same
		// length is sent over 52 ms, without the interval check.
		if (targetCordinate > 20 && autoScrollAutoSpeed && !myTouching) {

			autoScrolling = true;

			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 + 2, MotionEvent.ACTION_CANCEL, 0, 0, 0));
			currentListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Util.getScaledPixel(10), Util.getScaledPixel(100), 0));

			currentListView
					.dispatchTouchEvent(MotionEvent.obtain(now + 50, now + 50, MotionEvent.ACTION_MOVE, Util.getScaledPixel(10),
							Util.getScaledPixel(100) - Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit, ViewConfiguration.get(this).getScaledTouchSlop()), 0));
			currentListView
					.dispatchTouchEvent(MotionEvent.obtain(now + 52, now + 52, MotionEvent.ACTION_UP, Util.getScaledPixel(10),
							Util.getScaledPixel(100) - Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit, ViewConfiguration.get(this).getScaledTouchSlop()), 0));

			autoScrolling = false;
		}

		// Current values become the reference for the next sample's offset.
		oldX = x;
		oldY = y;
	}

	/**
	 * Maps tilt to the step interval. Anything above -45 gives 200 ms, then 160, 120 and 80, and
	 * -60 or lower gives 50 ms. For example, -52 gives 120.
	 */
	int getMotionInterval(float yCoordinate) {
		// Tilt mode starts from 50 ms, so any value at or below -65 keeps 50.
		int motionInterval = 50;

		if (autoScrollAutoSpeed) {
			if (yCoordinate > -30) {
				motionInterval = 200;
			} else if (yCoordinate > -40)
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
			// In manual mode the tilt is ignored and the swipe-set interval is used.
			motionInterval = mAutoScrollSpeed;
		}

		return motionInterval;
	}

	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, SearchView.class);
		i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
		startActivity(i);
		// No system search UI is launched; the own search screen is opened instead.
		return false;
	}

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

	/**
	 * A touch listener, not a click listener, so press and release map to key down and key up and
	 * the nudge in movingAdjust still runs. During playback onKeyDown would ignore the key, so
	 * movingUP is called directly.
	 */
	OnTouchListener mUpNavigatorListener = new OnTouchListener() {

		public boolean onTouch(View arg0, MotionEvent event) {
			int currentTouchEvent = event.getAction();

			if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
				if (isPlaying()) {
					movingUP();
				} else
					onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
			}

			if (currentTouchEvent == MotionEvent.ACTION_UP) {
				onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null);
			}
			return true;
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

	OnClickListener mDownNavigatorListener = new OnClickListener() {

		public void onClick(View v) {
			movingDown();
		}
	};

	// media player
	private MediaController mMediaController;

	private AudioManager mAudioManager;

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
		// No audio session is exposed to the controller.
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// With no player, the controller sees position 0.
		int position = 0;

		if (mMediaPlayer != null) {
			position = mMediaPlayer.getCurrentPosition();
		}
		return position;
	}

	@Override
	public int getDuration() {
		return this.mMediaPlayer == null ? 0 : this.mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// isPlaying can throw in some player states, so a failure reads as not playing.
		boolean playing = false;

		if (mMediaPlayer != null) {
			try {
				playing = mMediaPlayer.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return playing;
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			// Pausing also changes the notification title to the paused text.
			pauseMediaPlayerNotifier();
		}

	}

	@Override
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
			// Showing with 0 keeps the controller visible until it is hidden.
			mMediaController.show(0);
		}

	}

	@Override
	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			// Starting again changes the notification back to the playing title.
			playMediaPlayerNotifier();
		}
	}

	private Handler mMediaHandler = new Handler();

	private MediaPlayer mMediaPlayer;

	OnClickListener audioButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (audioIsPlaying()) {
				// While playing on Android M or later, each tap steps the speed 1.0, 1.3, 1.6,
				// 1.8, 2.0 and back to 1.0. The button label also serves as the current speed.
				// Older versions stop playback instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (mAudioButton.getText().equals("1.0x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(1.3f));
						mAudioButton.setText("1.3x");
						currentAudioSpeed = 1.3f;
					} else if (mAudioButton.getText().equals("1.3x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(1.6f));
						mAudioButton.setText("1.6x");
						currentAudioSpeed = 1.6f;
					} else if (mAudioButton.getText().equals("1.6x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(1.8f));
						mAudioButton.setText("1.8x");
						currentAudioSpeed = 1.8f;
					} else if (mAudioButton.getText().equals("1.8x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(2f));
						mAudioButton.setText("2.0x");
						currentAudioSpeed = 2f;
					} else if (mAudioButton.getText().equals("2.0x")) {
						mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(DEFAULT_AUDIO_SPEED));
						mAudioButton.setText("1.0x");
						currentAudioSpeed = DEFAULT_AUDIO_SPEED;
					}
				} else {
					audioStopBatch();
				}
			} else if (!isPlaying() && getCurrentPosition() > 1) {
				// when audio player is pausing
				start();
			} else {
				// when audio player is stoped
				createMediaPlayerNotifier();
				// A paused player, with position above 1 ms, resumes. Otherwise the notification
				// is created first, since audioStart updates it through notificationBuilder and
				// nm.
				audioStart();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mAudioButton.setText("1.0x");
					currentAudioSpeed = DEFAULT_AUDIO_SPEED;
				}
			}
		}
	};

	private void audioStopBatch() {
		audioStop();
		cancelMediaPlayerNotifier();
		// Resets the label to its stopped text and the speed to default, so the next start plays
		// at normal speed.
		mAudioButton.setText("\u25b6|");
		currentAudioSpeed = DEFAULT_AUDIO_SPEED;
	}

	final float DEFAULT_AUDIO_SPEED;

	/**
	 * Speed applied to each new player in audioStart and changed by the speed button.
	 */
	private float currentAudioSpeed;

	/**
	 * Initialised in the constructor and not changed anywhere in this class.
	 */
	boolean mPausedByPhoneCall;

	OnLongClickListener audioButtonLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			// A long press only stops playback that is running; otherwise it does nothing but
			// consumes the event.
			if (VerseListOneColumn.this.audioIsPlaying()) {
				// 음악 재생 중
				VerseListOneColumn.this.audioStopBatch();
			}

			return true;
		}
	};

	@Override
	public void onPrepared(MediaPlayer arg0) {

		// The controller is bound to this activity and anchored to the media view. Its next and
		// previous buttons change chapters, with next listed first.
		mMediaController.setMediaPlayer(this);
		mMediaController.setAnchorView(findViewById(R.id.verse_media_view));
		mMediaController.setPrevNextListeners(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VerseListOneColumn.this.moveToNextChapter();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				VerseListOneColumn.this.moveToPreChapter();
			}
		});

		// Showing is posted to the handler, so it runs on the main looper after the current
		// callback.
		mMediaHandler.post(new Runnable() {

			@Override
			public void run() {

				mMediaController.setEnabled(true);
				mMediaController.setVisibility(View.VISIBLE);

				mMediaController.show(0);

			}
		});

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// At the end of a chapter's audio, the player is reset and the next chapter is loaded.
		// Audio starts again only when that move returns true, which fails at the last chapter.
		mMediaHandler.post(new Runnable() {

			@Override
			public void run() {

				audioReset();

				// With auto audio read check on, finishing the audio marks the chapter read
				// through the checkbox listener.
				if (mIsAutoAudioReadCheck)
					cb.setChecked(true);

				if (moveToNextChapter()) {
					audioStart();
				}
			}
		});

	}

	public void audioReset() {
		// Stops playback and then refreshes the button for the current chapter's MP3.
		audioStop();
		resetAudioButton();
	}

	private void resetAudioButton() {
		// Util supplies the MP3 path for the current position; the button is hidden when that file
		// does not exist.
		mMp3FilePath = Util.getMp3FilePath();
		if (new File(mMp3FilePath).exists()) {
			mAudioButton.setVisibility(View.VISIBLE);
		} else {
			mAudioButton.setVisibility(View.GONE);
		}

		mHeader.invalidate();
	}

	/**
	 * Requests audio focus before playing the MP3 for the current position, when that file
	 * exists. createMediaPlayerNotifier must have run first.
	 */
	public void audioStart() {
		this.mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

		// Focus is requested only when the file exists, so a missing file does not take focus from
		// other apps.
		if (new File(mMp3FilePath).exists())
			this.mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		audioStart(mMp3FilePath);
        // Needs notificationBuilder and nm from createMediaPlayerNotifier; both start paths here
        // create the notifier first.
        playMediaPlayerNotifier();
	}

	public void audioStart(String path) {

		// Does nothing when the file is missing. Otherwise a new player is built and started
		// synchronously. Callers in this class run audioStop first or start with no player.
		if (new File(path).exists()) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);

			try {
                mMediaPlayer.setDataSource(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Playback speed is set before prepare, so the saved speed holds from the
                    // first sample.
                    mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(currentAudioSpeed));
                }
                mMediaPlayer.prepare();
				mMediaPlayer.start();
            } catch (Exception e) {
				e.printStackTrace();
			}

			// The controller is shown even if preparing failed, since errors are only printed.
			mMediaController.setVisibility(View.VISIBLE);
			mMediaController.show(0);
		}
	}

	public void audioStop() {
		if (mMediaPlayer != null) {
			// Stop, reset and release run in that order before the field is cleared, so later
			// isPlaying checks see no player.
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

            // Uses the AudioManager stored by audioStart or playMP3, which runs before any player
            // exists.
            this.mAudioManager.abandonAudioFocus(this);
        }
	}

	public boolean audioIsPlaying() {
		boolean playing = false;

		if (mMediaPlayer != null) {
			try {
				// Exceptions from a player in a bad state are ignored, so the method answers false
				// instead.
				playing = mMediaPlayer.isPlaying();
			} catch (Exception e) {
			}
		}
		return playing;
	}

	NotificationManager nm;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * One fixed id, so each notify replaces the earlier notification and cancel removes it.
	 */
	int NOTIFICATION_ID = 1;

	void createMediaPlayerNotifier() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Class targetClass = VerseList.class;
		// Tapping the notification reopens whichever list activity the one-column preference
		// selects.
		if(settings.getBoolean("one_column_preference", false))
		{
			targetClass = VerseListOneColumn.class;
		}

		Intent notificationIntent = new Intent(this, targetClass);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT keeps one pending intent whose extras are refreshed on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + getResources().getString(R.string.notification_reading))
				.setContentText(getResources().getString(R.string.notification_return_to_main_text)).setSmallIcon(R.drawable.icon).setContentIntent(contentIntent).setAutoCancel(false)
				.setOngoing(true).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL);

		// On Lollipop and later the notification is high priority and public, so it shows on the
		// lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		}

		// Clearing the defaults after DEFAULT_ALL leaves the notification silent, with no sound or
		// vibration.
		notificationBuilder.setDefaults(0);

		nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	void playMediaPlayerNotifier() {
		// Updates only the title to the current book and chapter and reposts under the same id.
		notificationBuilder.setContentTitle(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + getResources().getString(R.string.notification_reading));
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	void pauseMediaPlayerNotifier() {
		// Same repost with the paused title.
		notificationBuilder.setContentTitle(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex] + " " + Util.gSelectedChapter + getResources().getString(R.string.notification_pause));
		nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	void cancelMediaPlayerNotifier() {
		// Safe to call before any notification exists, because nm is then null.
		if (nm != null)
			nm.cancel(NOTIFICATION_ID);
	}

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus starts audio if there is no player, resumes a paused one and
            // restores full volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer == null) audioStart();
                else if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            // Permanent loss stops the player and then does the full stop, which releases it,
            // cancels the notification and resets the button.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                audioStopBatch();
                break;

            // A short loss only pauses, keeping the player so a later gain can resume it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                break;

            // When ducking is allowed, playback continues at one tenth volume until focus is
            // regained.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer.isPlaying()) mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

}
