/*
 * Displays one chapter of scripture text from local data files. The selected translations are
 * interleaved so each verse takes one ListView row per translation, and the reader moves between
 * chapters by swipes, volume keys, navigation labels, audio controls or accelerometer tilt. Two
 * ListViews in a ViewFlipper take turns: a chapter change fills the hidden list through readVerses
 * and then flips to it, while other loads refill the visible list. Book, chapter and translation
 * choices live in static Util fields that this activity reads and writes, and reading positions
 * are saved back on pause and after each move. Underlines and memos come from a database adapter
 * that each method opens and closes around its own work. Nearly every method maps a row position
 * to a verse by dividing by the number of selected translations.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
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

/**
 * The activity is its own MediaController.MediaPlayerControl, so the controller drives
 * mMediaPlayer through the methods near the end of this class, and the prepared and completion
 * callbacks also come back here.
 */
public class VerseListForNewWindow extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl{
	
	
	/**
	 * Item ids for the context and options menus, offset from Menu.FIRST. onContextItemSelected
	 * and onMenuItemSelected switch on them, so every value must stay distinct, which it currently
	 * is.
	 */
	private static final int 
		BOOKMARK_ADD_ID = Menu.FIRST,
		SEL_VER_ID = Menu.FIRST + 3,
		SEARCH_ID = Menu.FIRST + 4,
		SEND = Menu.FIRST + 5,
		COPY_VERSE = Menu.FIRST + 6,
		SEND_CHAPTER = Menu.FIRST + 8,
		COPY_CHAPTER = Menu.FIRST + 7,
		BOOKMARK_ID = Menu.FIRST + 9,
		HISTORY_ID = Menu.FIRST + 10,
		MY_READ_CHECK_ID = Menu.FIRST + 12,
		CLEAR_CHECK_ID = Menu.FIRST + 14,
		BULK_ID = Menu.FIRST + 15,
		SEL_ONE_VER_ID = Menu.FIRST + 16,
		MY_UNDERLINE_ID = Menu.FIRST + 17,
		MY_UNDERLINE_REMOVE_ID = Menu.FIRST + 18,
		MY_UNDERLINE_LIST_ID = Menu.FIRST + 19,
		MY_MEMO_ID = Menu.FIRST + 20,
		MY_MEMO_LIST_ID = Menu.FIRST + 23,
		MY_UNDERLINE_PRESSED_ID = Menu.FIRST + 21,
		MY_UNDERLINE_REMOVE_PRESSED_ID = Menu.FIRST + 22,
		HYMNS_ID = Menu.FIRST + 24,
		SETTINGS_ID = Menu.FIRST + 26,
		REPORTISSUE_ID = Menu.FIRST + 27,
		LAUNCHMUSICPLAYER_ID = Menu.FIRST + 28,
		LAUNCHMUSICPLAYER_FOR_A_VERSE_ID = Menu.FIRST + 29,
		HELP_ID = Menu.FIRST + 30,
		RECENT_HISTORY_1 = Menu.FIRST + 31,
		RECENT_HISTORY_2= Menu.FIRST + 32;
	
	/**
	 * Backing lists of aaForLV1 and aaForLV2. getWholeChapterText reads the one for the displayed
	 * child directly, so each must remain the list its adapter was built with.
	 */
	ArrayList<String> verses = new ArrayList<String>();
	ArrayList<String> verses2 = new ArrayList<String>();
	/**
	 * Codes of the translations on screen, in display order. Its size is the number of rows per
	 * verse and the divisor used everywhere to turn a row into a verse. It is null until the first
	 * readVerses call, which rebuilds it and adds a fallback version if it would be empty.
	 */
	ArrayList<String> selectedBibleVer;
	/**
	 * Row positions, not verse numbers, that carry an underline: (verse - 1) * translationCount +
	 * translationIndex. readVerses hands this list to the target adapter and then fills it.
	 */
	ArrayList<Integer> underlinePostions; 
	/**
	 * Zero-based verse numbers that have a memo, independent of translation. memoContents is
	 * parallel to it, entry for entry, so the two must always be added to and removed from
	 * together.
	 */
	ArrayList<Integer> memoPositions; 
	ArrayList<String> memoContents; 
	/**
	 * Row positions whose per-verse mp3 file exists, rebuilt by each readVerses call.
	 */
	ArrayList<Integer> mp3Positions; 
	/**
	 * Pending scroll target. Depending on the path it holds a verse index (from the saved position
	 * or search) or a row index (from the verse picker). readVerses resets it to 0 after use.
	 */
	int versePosition = 0;
	
	VerseAdapter 
		aaForLV1,
		aaForLV2;
	
	/**
	 * Snapshot of Util selection state, taken by saveState on pause and written back in onResume.
	 */
	String 
	    mArrayForBookNameOption1[],
		mBibleVerForListDoalog,
		mBibleVer,
		mMp3FilePath,
		mMp3FilePathForAVerse;
		
	/**
	 * Cloned copy of Util.isSelectedBibles from saveState, restored in onResume.
	 */
	HashMap<String, Boolean> mIsSelectedBibles;

	ViewFlipper vf;
	
	SharedPreferences settings;
	
	/**
	 * First accelerometer found in onCreate; it stays null on a device without one.
	 */
	private Sensor accSensor;
	private SensorManager myManager;
	/**
	 * The activity itself, used as context from inner listeners and dialogs.
	 */
	private Activity act;
	private MediaController mMediaController;
	private Button mAudioButton;
	private MediaPlayer mMediaPlayer;
	private List<Sensor> sensors;
	
	private BibleDbAdapter mDbHelper;
	
	/**
	 * Read from preferences in onResume; when false the pinch gesture is not started.
	 */
	boolean isMultitouchPossible = true;
	/**
	 * Volume key mode from preferences: 1 moves one row, 2 pages by the list height, 4 changes
	 * chapter, and 3 leaves the keys to the system.
	 */
	int mVolumeKeyOption = 1;
	/**
	 * Set from the launching intent's "type" extra. readVerses clears isFromSearch and
	 * isFromHistory after its load, while isFromSomeWhere lasts for the activity's life and picks
	 * which saved reading position is read and written.
	 */
	boolean isFromSearch = false;
	boolean isFromSomeWhere = false;
	boolean isFromHistory = false;
	/**
	 * True while a real finger is on a list; updateTV sends no synthetic drags while it is set.
	 */
	boolean myTouching = false;
	/**
	 * Milliseconds between synthetic scroll steps in manual speed mode. Vertical drags change it
	 * in steps of 40 between 40 and 200, so it always lands exactly on those bounds.
	 */
	int mAutoScrollSpeed = 200;
	
	ListView lvFirst, lvSecond, currentListView;
	
	private TextView mDownNavigator;
	private TextView mUpNavigator;
	private TextView mNextNavigator;
	private TextView mPrevNavigator;
	private LinearLayout mNavigationBarLayout;
	
	LinearLayout mHeader;
	
	private Button mBookSelectBtn;
	private Button mChapterSelectBtn;
	private Button mToMainViewBtn;
	private Button mVerseSelectBtn;
	
	/**
	 * Opens the book picker with the CHANGE_VERSION code; onActivityResult then clamps the chapter
	 * to the new book.
	 */
	OnClickListener bookButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent i = new Intent(VerseListForNewWindow.this, DialogBookSelectionTable.class); 
    		startActivityForResult(i, CHANGE_VERSION);    
		}
    	
    };
	
    /**
     * Request codes for onActivityResult, also passed to readVerses as its type, where they decide
     * which list is filled and how the scroll position is restored.
     */
    static final int CHANGE_VERSION = 0, CHANGE_CHAPTER = 1, MOVE_TO_OTHER = 2, FIRST_READ = 3;
    
	OnClickListener chapterButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent i = new Intent(VerseListForNewWindow.this, DialogChapterSelectionTable.class); 
    		startActivityForResult(i, CHANGE_CHAPTER);   
		}
    	
    };
    
    /**
     * Leaves this reading window and returns to the previous screen.
     */
    OnClickListener toMainViewButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
    		finish();   
	    }
    	
    };
    
    /**
     * isInternalChange is set by onActivityResult so onResume reloads through moveToOther, and
     * onResume clears it; selectVerse asks onResume to scroll to a picked verse; isSaved marks a
     * snapshot for onResume to restore once; multiTouching marks a pinch in progress.
     */
    boolean isInternalChange = false, selectVerse = false, isCheckedByUser = true, isSaved = false, multiTouching = false;
    	
    /**
     * Minimum horizontal travel in pixels for a touch release to count as a swipe.
     */
    float horizontalDragOffset = 30;
	/**
	 * Largest |dy/dx| a swipe may have; 0.35 keeps the path within about 19 degrees of horizontal.
	 */
	float slopeOffset = 0.35f;
	
    /**
     * Cleared when readVerses finds no data for any version; swipes are then ignored until a
     * version menu item sets it again.
     */
    boolean wasFileExist = true;

	/**
	 * The rows per verse (one per version) of the previous load, used to rescale the scroll
	 * position.
	 */
	int previousRowsPerVerse = 1;
    
    /**
     * Opens the verse picker with the number of verses in the chapter, which is rows divided by
     * translations.
     */
    OnClickListener verseButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			
			selectVerse = false;
			
			Intent i = new Intent(VerseListForNewWindow.this, DialogVerseSelectionTable.class); 
			int numOfSelectedBibleVer;
			// An empty selection counts as one translation so the division below cannot be by
			// zero.
			if(selectedBibleVer.size() == 0)
				numOfSelectedBibleVer = 1;
			else
				numOfSelectedBibleVer = selectedBibleVer.size(); 
			// For example, 93 rows with 3 translations sends 31 as the verse count.
			i.putExtra("numOfVerse", ((ListView)vf.getCurrentView()).getCount()/ numOfSelectedBibleVer);
    		startActivityForResult(i, MOVE_TO_OTHER);    
		}
    	
    };
    
    
    /**
     * Text size and pinch state: down and up points of a single touch, the two finger positions,
     * and the finger distance at pinch start and now.
     */
    float 
		currentTextSize = 20, 
		xAtDown, 
		xAtUp, 
		yAtDown, 
		yAtUp,
		xMove1,
		yMove1,
		previousDistance,
		currentDistance,
		xMove2,
		yMove2;   
    
    int
		currentBackgroundColor = Color.BLACK,
		currentVerseDividerColor = Color.DKGRAY,
		currentFontColor = Color.LTGRAY;
		
	
	/**
	 * Set when the last row has become visible; the next volume-down then turns the chapter
	 * instead of scrolling.
	 */
	boolean mCameToLast = false;
	/**
	 * Uptime in milliseconds of the last synthetic scroll step, compared with the motion interval
	 * in updateTV.
	 */
	long scrollStartTime = 0;
	/**
	 * autoScrollEnabled turns on tilt scrolling; autoScrollAutoSpeed chooses tilt-based speed over
	 * mAutoScrollSpeed; autoScrolling is raised while synthetic events are dispatched, so the
	 * touch listener ignores them.
	 */
	boolean 
		autoScrollEnabled = false, 
		autoScrollAutoSpeed = true, 
		autoScrolling = false;
    
    
    /**
     * Previous accelerometer x and y, used by updateTV to form its reading.
     */
    private float oldX = 0, oldY = 0;

	/**
	 * Forwards readings to updateTV only while auto-scroll is on. It is registered in onResume and
	 * unregistered on pause and while a menu is open.
	 */
	private final SensorEventListener mySensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se){
			if(autoScrollEnabled)
				updateTV(se.values[0], se.values[1], se.values[2]);
		}
		public void onAccuracyChanged(Sensor sn, int accuracy){

		}
	};
	
	/**
	 * Three stops for the divider gradient. setVerseDivider always gives them one color, so the
	 * divider draws as a flat line.
	 */
	private int[] mDividerColors = {Util.gVerseDividerColor, Util.gVerseDividerColor, Util.gVerseDividerColor}; 
	private boolean mUseDivider = true;
	/**
	 * Only changes the wording of the end-of-chapter notice in movingDown.
	 */
	private boolean mIsAutoReadCheck = false;
	private boolean mIsBold = false;
    
    /**
     * Used to refresh the verse button label while the list scrolls.
     */
    private GestureDetector mGestureDetector = new GestureDetector(new MyGestureDetector());
	
	/**
	 * Toggles chapter audio between playing and stopped.
	 */
	OnClickListener audioButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(audioIsPlaying())
				audioStop();
			else
				audioStart();
		}
    	
    };
    
    /**
     * Only onScroll is overridden, and it returns the default result, so the list's own touch
     * handling continues after the label update.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{

		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Relabels the verse button from the first visible row while scrolling.
			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
		
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
    	
    }
    
    /**
     * Maps a press and release on the up label to the volume-up key handlers, so the label behaves
     * like the key, including movingAdjust on release in mode 2.
     */
    View.OnTouchListener mUpNavigatorListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
        	
        	int currentTouchEvent = event.getAction();
        	
        	if (currentTouchEvent == MotionEvent.ACTION_DOWN)
        		onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,null);
        	
        	if (currentTouchEvent == MotionEvent.ACTION_UP)
        		onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,null);
        	
            return true;
        }
    };
    
	/**
	 * Only a click is mapped here; onKeyUp adjusts only after volume-up, so volume-down needs no
	 * release handling.
	 */
	View.OnClickListener mDownNavigatorListener = new OnClickListener() {

		public void onClick(View v) {
        	onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,null);
		}
    	
    };
    
    /**
     * Next-chapter label, the same action as a left swipe.
     */
    OnClickListener mNextNavigatorListener = new OnClickListener() {

		public void onClick(View v) {
        	moveToNextChapter();
		}
    	
    };
    
 /**
  * Previous-chapter label, the same action as a right swipe.
  */
 OnClickListener mPrevNavigatorListener = new OnClickListener() {

		public void onClick(View v) {
        	moveToPreChapter();
		}
    	
    };
    
    /**
     * Created on the main thread; posts controller updates and the chapter advance to a later pass
     * of the main looper instead of running them inside the media player callbacks.
     */
    private Handler mMediaHandler = new Handler();
	
    /**
     * One listener instance shared by both lists, built by getOnTouchListener.
     */
    private View.OnTouchListener touchListner;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window options below must be requested before setContentView, which is why this
        // block comes first.
        super.onCreate(savedInstanceState);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
     
		// setting statusbar/actionbar
		String statusTitlebarDispaly = settings.getString("statustitlebar_preference", "status");
		// "status" removes the title bar, "title" hides the status bar, and "hidden" does both;
		// any other value leaves the window as it is.
		if(statusTitlebarDispaly.equals("status"))
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		else if(statusTitlebarDispaly.equals("title"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else if(statusTitlebarDispaly.equals("hidden")){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		}
		
        mDbHelper = new BibleDbAdapter(this);

        Util.setTitle(this);
        
        setContentView(R.layout.verselist_for_new_window);
        
        // The launching intent's "type" extra marks where the reader came from: "search" uses the
        // special saved position, while "history" or "bookmark" only change how readVerses scales
        // the verse.
        Bundle extras = getIntent().getExtras();
        
 		if (extras != null && extras.getString("type") != null
 				&& extras.getString("type").equals("search")) {
 			isFromSearch = true;
 			isFromSomeWhere = true;
 		}
 		if (extras != null && extras.getString("type") != null
 				&& (extras.getString("type").equals("history") || extras
 						.getString("type").equals("bookmark"))) {
 			isFromHistory = true;
		} 
 
 		// The saved position is [1-based book, chapter, 1-based verse]; it is converted here to a
 		// 0-based book index and a 0-based verse index.
 		int[] currentPosition;
 		if(isFromSomeWhere)
 			currentPosition = Util.getCurrentReadingPositionInSpecialCase(this);
 		else
 			currentPosition = Util.getCurrentReadingPosition(this);
 		
 		Util.gSelectedBookIndex = currentPosition[0] - 1;
 		Util.gSelectedChapter = currentPosition[1]  ;
 		versePosition = currentPosition[2] - 1;
        
        vf = (ViewFlipper) findViewById(R.id.flipper);
        lvFirst = (ListView)findViewById(R.id.list);
        lvSecond = (ListView)findViewById(R.id.list2);
        mHeader = (LinearLayout)findViewById(R.id.header);
        
        mBookSelectBtn = (Button)findViewById(R.id.book_select);
        mBookSelectBtn.setOnClickListener(bookButtonClickListener);
        mChapterSelectBtn = (Button)findViewById(R.id.chapter_select);
        mChapterSelectBtn.setOnClickListener(chapterButtonClickListener);
        mToMainViewBtn = (Button)findViewById(R.id.to_main_view);
        mToMainViewBtn.setOnClickListener(toMainViewButtonClickListener);
        mVerseSelectBtn = (Button)findViewById(R.id.verse_select);
        mVerseSelectBtn.setOnClickListener(verseButtonClickListener);

        mNavigationBarLayout = (LinearLayout)findViewById(R.id.navigationbar_layout);
        mUpNavigator = (TextView)findViewById(R.id.up);
        mUpNavigator.setOnTouchListener(mUpNavigatorListener);
        mDownNavigator = (TextView)findViewById(R.id.down);
        mDownNavigator.setOnClickListener(mDownNavigatorListener);
        mNextNavigator = (TextView)findViewById(R.id.nextCh);
        mNextNavigator.setOnClickListener(mNextNavigatorListener);
        mPrevNavigator = (TextView)findViewById(R.id.prevCh);
        mPrevNavigator.setOnClickListener(mPrevNavigatorListener);
		
        // Each adapter wraps its own backing list, so the flipper can show one chapter while the
        // other list is being refilled.
        aaForLV1 = new VerseAdapter(this, R.layout.verse_list_item, verses);
        lvFirst.setAdapter(aaForLV1);
        aaForLV2 = new VerseAdapter(this, R.layout.verse_list_item, verses2);
        lvSecond.setAdapter(aaForLV2);
        
        // Multiple choice lets the user check several rows; getSelectedVersePositions and
        // getCheckedVerseText read those checks, and setInitiateItemChecked clears them.
        lvFirst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvSecond.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // The choice mode toggles the check itself; the click only forces a redraw so the checked
        // look appears.
        lvFirst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView lv = (ListView)parent;
				lv.invalidateViews();	
			}  	
        });
        lvSecond.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView lv = (ListView)parent;
				lv.invalidateViews();	
			}  	
        });
        
        underlinePostions = new ArrayList<Integer>();
        memoPositions = new ArrayList<Integer>();
        memoContents = new ArrayList<String>();
        mp3Positions = new ArrayList<Integer>();
        
        // The touch listener is installed on both lists, since either may be the displayed child.
        touchListner = getOnTouchListener();  
        lvFirst.setOnTouchListener(touchListner);  
        lvSecond.setOnTouchListener(touchListner);  
    
        // The stored divider color replaces the default before the first divider is drawn.
        Util.gVerseDividerColor = settings.getInt("currentVerseDividerColor", Util.gVerseDividerColor);
		setVerseDivider(Util.gVerseDividerColor);

		// Only the first accelerometer is used.
		myManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(sensors.size()>0)
  			accSensor = sensors.get(0);

	    // Long-pressing a row opens the menu built in onCreateContextMenu.
	    registerForContextMenu(lvFirst);
	    registerForContextMenu(lvSecond);
	    
	    act = this;

	    // The controller starts hidden; onPrepared and audioStart show it once a file plays.
	    mMediaController = new MediaController(this);
		mMediaController.setVisibility(View.GONE);
		mAudioButton = (Button)findViewById(R.id.book_audio);
		mAudioButton.setOnClickListener(audioButtonClickListener);
		
		// Sets the audio button's visibility from whether the current chapter has an mp3 file.
		audioReset();
        
	}
 
 	@Override
    protected void onPause(){
 		super.onPause();
 		
 		// Snapshots Util selection state so onResume can put it back if other screens change it.
 		saveState();
 
 		if(autoScrollEnabled)
 			myManager.unregisterListener(mySensorListener, accSensor);

		// Undoes onResume's switch to vibrate only when the ringer was normal before it; the
		// marker then returns to silent so a later pause without that switch restores nothing.
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = ((AudioManager) getSystemService(AUDIO_SERVICE));
			if (ringerModeBeforeResume == AudioManager.RINGER_MODE_NORMAL)
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			ringerModeBeforeResume = AudioManager.RINGER_MODE_SILENT;
		}

		// The first visible row is divided by the version count to get a verse index. For
		// example, row 14 with 3 versions gives 4, saved as verse 5.
		versePosition = vf.getDisplayedChild()==0 ? 
				( lvFirst.getFirstVisiblePosition() / selectedBibleVer.size() ) : 
				( lvSecond.getFirstVisiblePosition() / selectedBibleVer.size() );
 		
		// The book is saved 1-based and the verse 1-based, matching what onCreate reads back.
		if(isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition + 1);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition + 1);
    }
	
 	@Override
    protected void onResume(){
		super.onResume();
		
		// Clears the Util counter map at the start of each resume.
		Util.cntToastMessageShowedUp.clear();
		
		// Reattaches the picker buttons if the fields are null.
		if(mBookSelectBtn == null){
			mBookSelectBtn = (Button)findViewById(R.id.book_select);
			mBookSelectBtn.setOnClickListener(bookButtonClickListener);
		}
		
        if(mChapterSelectBtn == null){
   			mChapterSelectBtn = (Button)findViewById(R.id.chapter_select);
   			mChapterSelectBtn.setOnClickListener(chapterButtonClickListener);
   		}
   		
		// Puts back the snapshot from onPause. After a picker returns, onActivityResult has set
		// isInternalChange, and the picker's new Util choice must win over the snapshot, so the
		// restore is skipped.
		if(isSaved && !isInternalChange){ 
			Util.BibleVer = mBibleVer;
			Util.isSelectedBibles = mIsSelectedBibles;
			Util.BibleVerForListDialog = mBibleVerForListDoalog;
			
			// With several translations the multi-list selection is rebuilt from selectedBibleVer;
			// with one, the list-dialog version follows the main version.
			if(selectedBibleVer.size() >1){
  				Util.initIsSelectedBiblesForMultiList(this.getResources());
  				Util.setIsSelecrtedBibleForMultiList(this, selectedBibleVer);
			}
			else
				Util.BibleVerForListDialog = Util.BibleVer;
 		
	    	isSaved = false;	
 			setReadCheck();
		}
		
		// Util.isFromVerseTable skips the reload once and is then cleared. With isInternalChange
		// set, the reload happens further down through moveToOther instead.
		if (!Util.isFromVerseTable && !isInternalChange) {
			if (!isFromSomeWhere && !isFromSearch) {// from intent(not activity)

				// verseposition is updated in this method as current verse
				// position
				readVerses(FIRST_READ);
				mVerseSelectBtn.setText(getVersePositionInfo(false, -1));

			} else // from activity
			{
				int versePositionTemp = versePosition; // to replace

				// to set 0 position for search
				// verseposition is updated in this method as current verse
				// position
				readVerses(FIRST_READ);

				// readVerses resets versePosition to 0, so the saved value is put back to label
				// the verse button, then cleared.
				versePosition = versePositionTemp;

				mVerseSelectBtn.setText(getVersePositionInfo(true,
						versePosition));
				versePosition = 0;

			}
		} else {
			Util.isFromVerseTable = false;
		}  
		
     	// Book names are rebuilt from preferences on every resume, since the settings screen may
     	// have changed them.
     	String prefName1 = settings.getString("booknameoption1_preference", this.getResources().getString(R.string.default_book_name_option_1));
     	Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(prefName1);
     
     	// Keeps the screen on while reading when the preference is set.
     	if(settings.getBoolean("light_preference", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(settings.getBoolean("fastscroll_preference", false)){
			lvFirst.setFastScrollEnabled(true);
			lvSecond.setFastScrollEnabled(true);
		}	
		else{
			lvFirst.setFastScrollEnabled(false);
			lvSecond.setFastScrollEnabled(false);
		}
		
		isMultitouchPossible = settings.getBoolean("multitouch_preferences", true);
		aaForLV1.setIsNoMargin(settings.getBoolean("nomargin_preferences", true));
		aaForLV2.setIsNoMargin(settings.getBoolean("nomargin_preferences", true));
		
		aaForLV1.setIsMemoDisplaying(settings.getBoolean("directmemo_preferences", true));
		aaForLV2.setIsMemoDisplaying(settings.getBoolean("directmemo_preferences", true));
		       
		// "true" follows the sensor, "false" ignores it, and any other value lets the system
		// decide.
		String selected_orientation = settings.getString("new_orientation_preference", "system");
		if (selected_orientation.equals("true"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if (selected_orientation.equals("false"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		if (settings.getBoolean("popupmenu_preference", true))
			Util.isPopmenuEnabled = true;
		else
			Util.isPopmenuEnabled = false;
		
		// Stored as a string preference and parsed; the default is mode 2, paging by screen.
		mVolumeKeyOption = Integer.parseInt(settings.getString("volumekey_preference", "2"));
		
		// The sensor listener is registered or removed to match the auto-scroll preference each
		// time the activity resumes.
		if (settings.getBoolean("autoscroll_preference", false)){
			autoScrollEnabled = true;
			myManager.registerListener(mySensorListener, accSensor,	SensorManager.SENSOR_DELAY_GAME);
		}
		else{
			autoScrollEnabled = false;
			myManager.unregisterListener(mySensorListener, accSensor);
		}
			
		
		// The preference is inverted: when checked, manual speed is used, and vertical drags
		// adjust mAutoScrollSpeed.
		if(settings.getBoolean("autoscroll_speed_preference", false))
			autoScrollAutoSpeed = false;
		else
			autoScrollAutoSpeed = true;
		
		// "1" hides the bar, "2" shows only up and down, "3" only previous and next chapter, and
		// "4" all four; any other value shows the bar with all four labels hidden.
		String navigationBarOption = settings.getString("navigation_bar_preference_new", "4");

		if(navigationBarOption.equals("1")){//hidden
			mNavigationBarLayout.setVisibility(View.GONE);
		}
		else{
			mNavigationBarLayout.setVisibility(View.VISIBLE);
			
			if(navigationBarOption.equals("4")){
				mDownNavigator.setVisibility(View.VISIBLE);
				mUpNavigator.setVisibility(View.VISIBLE);
				mNextNavigator.setVisibility(View.VISIBLE);
				mPrevNavigator.setVisibility(View.VISIBLE);
		
			}else{
				if(navigationBarOption.equals("2")){
					mDownNavigator.setVisibility(View.VISIBLE);
					mUpNavigator.setVisibility(View.VISIBLE);
				}else{
					mDownNavigator.setVisibility(View.GONE);
					mUpNavigator.setVisibility(View.GONE);
				}
				
				if(navigationBarOption.equals("3")){
					mNextNavigator.setVisibility(View.VISIBLE);
					mPrevNavigator.setVisibility(View.VISIBLE);
				}else{
					mNextNavigator.setVisibility(View.GONE);
					mPrevNavigator.setVisibility(View.GONE);
				}
					
			}	
		}
				
		// The text sizes and spacing values are stored as strings and parsed as floats here.
		mIsAutoReadCheck = settings.getBoolean("autoreadcheck_preference", false);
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
		
		currentTextSize = Util.gTextSize;
		currentFontColor = Util.gTextColor;
		currentBackgroundColor = Util.gBackgroundColor;
		currentVerseDividerColor = Util.gVerseDividerColor;
		
		// The navigation labels use the text color at alpha 100 of 255, about 39 percent opaque.
		float[] hsv = new float[3];
		Color.colorToHSV(Util.gTextColor, hsv);		
		int finalColor = Color.HSVToColor(100, hsv);
		mUpNavigator.setTextColor(finalColor);
		mDownNavigator.setTextColor(finalColor);
		mNextNavigator.setTextColor(finalColor);
		mPrevNavigator.setTextColor(finalColor);
		
		// Night mode paints the header buttons in the reading background color.
		if(settings.getBoolean("nightmode_preference", false)){
			mBookSelectBtn.setBackgroundColor(currentBackgroundColor);
			mBookSelectBtn.setTextColor(currentFontColor);
			mChapterSelectBtn.setBackgroundColor(currentBackgroundColor);
			mChapterSelectBtn.setTextColor(currentFontColor);
			mVerseSelectBtn.setBackgroundColor(currentBackgroundColor);
			mVerseSelectBtn.setTextColor(currentFontColor);
			mToMainViewBtn.setBackgroundColor(currentBackgroundColor);
			mToMainViewBtn.setTextColor(currentFontColor);
			
		}
		
		// Switches a normal ringer to vibrate while reading and records in ringerModeBeforeResume
		// that it did so, for onPause to undo.
		if (settings.getBoolean("volumekeybeep_preference", false)) {
			AudioManager audio = ((AudioManager) getSystemService(AUDIO_SERVICE));
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				ringerModeBeforeResume = AudioManager.RINGER_MODE_NORMAL;
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
		}
		
		// The divider is rebuilt only when its color or on/off setting differs from what was last
		// applied.
		if(isVerseDividerSettingChanged())
			setVerseDivider(Util.gVerseDividerColor);
		
		mBookSelectBtn.setTextColor(currentFontColor);
		mChapterSelectBtn.setTextColor(currentFontColor);
		mVerseSelectBtn.setTextColor(currentFontColor);
		mToMainViewBtn.setTextColor(currentFontColor);
		
		aaForLV1.setTextSize(currentTextSize);
		aaForLV2.setTextSize(currentTextSize);
		aaForLV1.setTextColor(currentFontColor);
		aaForLV2.setTextColor(currentFontColor);
		aaForLV1.setBackgroundColor(currentBackgroundColor);
		aaForLV2.setBackgroundColor(currentBackgroundColor);
		
		// The header takes its color from the adapter, keeping it consistent with the rows below.
		mHeader.setBackgroundColor(aaForLV1.getBackgroundColor(currentBackgroundColor));

		// Reached after the book or chapter picker; the verse picker clears isInternalChange in
		// onActivityResult and is handled by selectVerse instead.
		if (isInternalChange) {
			// The new book or chapter opens at its top.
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
			
			// Checks from the old chapter would point at unrelated rows, so they are cleared.
			setInitiateItemChecked();
			
			isInternalChange = false;
		}
		else
			setShourtCut();
		
		// After the verse picker, versePosition already holds a row index. With 3 translations and
		// verse 5 it is (5 - 1) * 3 = 12, and the label computes 12 / 3 + 1 = 5.
		if(selectVerse){
			((ListView)vf.getCurrentView()).setSelectionFromTop(versePosition, 0);
			mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));
			selectVerse = false;
			versePosition = 0;
		}
		
		// A fresh screen never starts armed for the end-of-chapter volume-down turn.
		mCameToLast = false;

	}

	/**
	 * Builds the two-line verse button label "current\ntotal" in verses. The first visible row, or
	 * specifiedPosition when requested, is divided by the translation count. For example, with 2
	 * translations row 9 gives 9 / 2 + 1 = 5, and 84 rows give a total of 42. An empty selection
	 * is repaired first so the division cannot be by zero.
	 */
	String getVersePositionInfo(boolean useSpecifiedPosition, int specifiedPosition){

		ListView targetListView = (ListView)vf.getCurrentView();
		
		if(selectedBibleVer.size() <= 0)
			selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());
		
		int currentVerseInTheFirstOnScreen = targetListView.getFirstVisiblePosition() + 1;
		
		if(useSpecifiedPosition)
			currentVerseInTheFirstOnScreen = specifiedPosition + 1;
		
		int numOfVerses = targetListView.getCount();
		
		return 	(((int) Math.floor((currentVerseInTheFirstOnScreen - 1)/selectedBibleVer.size())) + 1) + "\n" 
				+ (numOfVerses / selectedBibleVer.size());
		
	}
	
	/**
	 * Compares the applied divider color and on/off flag with the current settings.
	 */
	boolean isVerseDividerSettingChanged(){
		return (mDividerColors[0] != Util.gVerseDividerColor || 
				mUseDivider != settings.getBoolean("versedivider_preference", true)); 
	}
	
	/**
	 * Records what it applies in mDividerColors and mUseDivider, which
	 * isVerseDividerSettingChanged compares against. A height of 1 pixel shows the divider; 0
	 * hides it but keeps the drawable.
	 */
	void setVerseDivider(int dividerColor){
		mDividerColors[0] = dividerColor;
		mDividerColors[1] = dividerColor;
		mDividerColors[2] = dividerColor;
			
		lvFirst.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mDividerColors));
		lvSecond.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mDividerColors));
		
		if(settings.getBoolean("versedivider_preference", true)){
			lvFirst.setDividerHeight(1);
			lvSecond.setDividerHeight(1);
			mUseDivider = true;
		}
		else{
			lvFirst.setDividerHeight(0);
			lvSecond.setDividerHeight(0);
			mUseDivider = false;
		}
	}

	
	/**
	 * Builds the list touch handler: swipes change chapter, a two-finger pinch changes text size,
	 * and in manual auto-scroll mode vertical drags change the scroll speed. If building the first
	 * handler raises VerifyError, a swipe-only handler that makes no pointer-index calls is
	 * returned instead.
	 */
	View.OnTouchListener getOnTouchListener(){
		
		View.OnTouchListener touchListener;
		
		try{
		
		  touchListener = new View.OnTouchListener()
	        {
			  public boolean onTouch(View view, MotionEvent event) 
	            {
				  	
				  	// A true result from the gesture detector ends handling here.
				  	if (mGestureDetector.onTouchEvent(event))
						return true;	
				  	
					// updateTV's synthetic events reach this same listener; returning here keeps
					// them from counting as swipes or setting myTouching.
					if(autoScrolling)
						return false;
					
					myTouching = true;
		
					int currentTouchEvent = event.getAction();
					
					if(!multiTouching){
						
						// Returning false on down lets the ListView keep the gesture for normal
						// scrolling and long-press.
						if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
							// was pressed
							xAtDown = event.getX();
	
							yAtDown = event.getY();
							
							return false;
						}
		
						if (currentTouchEvent == MotionEvent.ACTION_UP) {
							// was released
							// to know where to go, check the touch
							// up location
							xAtUp = event.getX();
							yAtUp = event.getY();
		
							currentListView = (vf
									.getDisplayedChild() == 0) ? lvFirst
									: lvSecond;
							
							// If the last row is visible on release, mCameToLast is armed for the
							// next volume-down.
							int currentLastPosition = currentListView.getLastVisiblePosition();
							
							if (currentListView.getAdapter().getCount() == currentLastPosition + 1)
								mCameToLast = true;
							else
								mCameToLast = false;
							
							// A vertical drag longer than 7 mm changes the manual interval.
							// Dragging up (yAtDown larger) lowers it by 40 ms and dragging down
							// raises it, within 40 to 200, with one notice at each step and
							// another at the limit.
							if (autoScrollEnabled){
								if (!autoScrollAutoSpeed) {
									int yCoordinateThresholdInMM = 7;
									int maxSpeed = 40;
									int minSpeed = 200;
									int unitInterval = 40;

									if (yAtDown - yAtUp > Util.getPixelsFromMM(yCoordinateThresholdInMM)
											&& mAutoScrollSpeed > maxSpeed) {
										mAutoScrollSpeed -= unitInterval;
										
										// Equality with the limits works because the speed always
										// moves in steps of 40 from 200.
										if (mAutoScrollSpeed == maxSpeed)
											Util.showMessage(act, act.getResources().getString(R.string.text_notice), 
													act.getResources().getString(R.string.text_autoscroll_fastest_speed));
										else
											Util.showMessage(act, act.getResources().getString(R.string.text_notice), 
													act.getResources().getString(R.string.text_autoscroll_faster_speed));
									} 
									else if (yAtDown
											- yAtUp < -Util.getPixelsFromMM(yCoordinateThresholdInMM)
											&& mAutoScrollSpeed < minSpeed) {
										mAutoScrollSpeed += unitInterval;
										
										if (mAutoScrollSpeed == minSpeed)
											Util.showMessage(act, act.getResources().getString(R.string.text_notice), 
													act.getResources().getString(R.string.text_autoscroll_slowest_speed));
										else
											Util.showMessage(act, act.getResources().getString(R.string.text_notice), 
													act.getResources().getString(R.string.text_autoscroll_slower_speed));	
									} 
								} 
							}
							
							// Computed before the distance check. A zero dx gives Infinity or NaN,
							// but that case never reaches the slope test because the distance
							// check returns first. Example: dx = -100 and dy = 20 give 0.2, below
							// 0.35, so it is a left swipe.
							float slope = Math.abs((yAtUp - yAtDown)
									/ (xAtUp - xAtDown));

							if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
								myTouching = false;
								return false;
							}

							if (slope < slopeOffset) {
								
								// With no data loaded, swipes do nothing until a version is chosen
								// again.
								if(!wasFileExist)
									return false;
								
								// A left swipe moves to the next chapter and a right swipe to the
								// previous one.
								if (xAtUp < xAtDown)// leftswipe
									moveToNextChapter();

								else if (xAtUp > xAtDown)// right swipe
									moveToPreChapter();
								
								// Checks belong to the old chapter's rows, so they are cleared
								// after the move.
								setInitiateItemChecked();
								
							} 
							
							myTouching = false;
	
						}
						// ACTION_POINTER_2_DOWN is the unmasked action for a second finger going
						// down. It records the starting finger distance and enters pinch mode,
						// consuming the event.
						if(isMultitouchPossible && currentTouchEvent == MotionEvent.ACTION_POINTER_2_DOWN){
						     xMove1 = event.getX(0);
						     yMove1 = event.getY(0);
						     xMove2 = event.getX(1);
						     yMove2 = event.getY(1);
	
						     // Euclidean distance between the two fingers, squared first and then
						     // rooted.
						     previousDistance = (xMove1-xMove2)*(xMove1-xMove2)+
						     (yMove1-yMove2)*(yMove1-yMove2);
						     previousDistance = (float)Math.sqrt(previousDistance);
						     multiTouching = true;
						     return true;
						} else
							return false;
					}
	
					// getAction() is not masked, so the second finger lifting arrives as
					// ACTION_POINTER_2_UP (pointer index 1 shifted by 8, plus ACTION_POINTER_UP). The
					// size is stored as a string because onResume reads it with Float.parseFloat.
					if (currentTouchEvent == MotionEvent.ACTION_POINTER_UP || 
							currentTouchEvent == MotionEvent.ACTION_POINTER_2_UP){
						// Ends the pinch and stores the final size, so the next resume and other
						// lists use it.
						multiTouching = false;
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("textsize_preferences", currentTextSize + "");
						editor.commit();
						Util.gTextSize = currentTextSize;
					} else if (currentTouchEvent == MotionEvent.ACTION_MOVE) {
						
						// Each move compares with the distance at pinch start, not with the last
						// move. Text grows or shrinks by 0.1 on every move event while the fingers
						// stay wider or closer, clamped to 10..30. For example, 50 moves wider
						// from 20 reach 25.
						xMove1 = event.getX(0);
					    yMove1 = event.getY(0);
					    xMove2 = event.getX(1);
					    yMove2 = event.getY(1);
					    
					    currentDistance = (xMove1-xMove2)*(xMove1-xMove2)+
					    (yMove1-yMove2)*(yMove1-yMove2);
					    currentDistance= (float)Math.sqrt(currentDistance);
					    
					    if(previousDistance < currentDistance){
					    	currentTextSize += 0.1f;
					    	
					    	if (currentTextSize > 30)
					    		currentTextSize = 30;
					    	
					    	aaForLV1.setTextSize(currentTextSize);
					    	aaForLV2.setTextSize(currentTextSize);
					    	
					    } else if(previousDistance > currentDistance){
					    	
					    	currentTextSize -= 0.1f;
					    
					    	if (currentTextSize < 10)
					    		currentTextSize = 10;
					    	
					    	aaForLV1.setTextSize(currentTextSize);
					    	aaForLV2.setTextSize(currentTextSize);
					    }
						
						return false;
					} else if(currentTouchEvent == MotionEvent.ACTION_UP){
						// The first finger's release after a pinch only clears the touching flag.
						myTouching = false;
					}
					
					return false;
	
	            }
	        };
	       
	    }catch(VerifyError ve){
			
		  // Fallback handler: swipe detection and last-row tracking only, with no pinch, speed
		  // drags, or touching flag.
		  touchListener = new View.OnTouchListener()
	        {
			  public boolean onTouch(View view, MotionEvent event) 
	            {
	
					int currentTouchEvent = event.getAction();

					if (currentTouchEvent == MotionEvent.ACTION_DOWN) {
						// was pressed
						xAtDown = event.getX();

						yAtDown = event.getY();
							
					}
	
					if (currentTouchEvent == MotionEvent.ACTION_UP) {
						// was released
						// to know where to go, check the touch
						// up location
						xAtUp = event.getX();
						yAtUp = event.getY();
	
						currentListView = (vf
								.getDisplayedChild() == 0) ? lvFirst
								: lvSecond;
						
						int currentLastPosition = currentListView.getLastVisiblePosition();
						
						if (currentListView.getAdapter().getCount() == currentLastPosition + 1)
							mCameToLast = true;
						else
							mCameToLast = false;
						
						float slope = Math.abs((yAtUp - yAtDown)
								/ (xAtUp - xAtDown));

						if (Math.abs(xAtDown - xAtUp) < horizontalDragOffset) {
							return false;
						}

						if (slope < slopeOffset) {
							
							if(!wasFileExist)
								return false;
							
							if (xAtUp < xAtDown)// leftswipe
								moveToNextChapter();

							else if (xAtUp > xAtDown)// right swipe
								moveToPreChapter();
							
							setInitiateItemChecked();
							
						} 
	
					}
					
					return false;
	
	            }
	        };
	    }
	    
		return touchListener;
	}
	
    /**
     * Runs before onResume. It sets isInternalChange so onResume reloads through moveToOther,
     * except for the verse picker, which returns the 1-based verse number as the Intent action
     * string. That number is converted to a row index: verse 7 with 2 translations gives row 12.
     */
    @Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	isInternalChange = true;
    	
    	Log.d("log", "backresult");
    	
    	if (requestCode == CHANGE_VERSION){
   			// The new book may have fewer chapters than the current chapter number; the chapter
   			// then restarts at 1.
   			if(Util.gSelectedChapter > Util.numOfChapters[Util.gSelectedBookIndex])
   				Util.gSelectedChapter = 1;
    	}else if(requestCode == MOVE_TO_OTHER){
    		isInternalChange = false;
    		
    		if (data != null) {
    			selectVerse = true;
    			versePosition = (Integer.parseInt(data.getAction()) - 1) * selectedBibleVer.size();
			}
    	
    	}

    	// The position is saved right away, with versePosition as it stands at this point.
    	if(isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
    	 
    	
  	}
    
    /**
     * For each selected version, queries the read-check rows of verse 1 of the current chapter,
     * with isCheckedByUser lowered during the queries and raised afterwards.
     */
    private void setReadCheck(){
   	
		mDbHelper.open();
		Cursor dbCursor;
		for (String biblever : selectedBibleVer) {
			dbCursor = mDbHelper.fetchReadCheck(Util.gSelectedBookIndex,
					Util.gSelectedChapter, 1, biblever);
			isCheckedByUser = false;
			if (dbCursor.getCount() <= 0){
			}
			dbCursor.close();
		}
		isCheckedByUser = true;

		mDbHelper.close();
   }
    
    /**
     * Refreshes the book and chapter button labels from Util, building the book-name array from
     * preferences first if it is missing. Here the chapter label is the bare number, while
     * onResume sets it with a suffix string, so whichever runs last decides the text.
     */
    private void setShourtCut(){
    	
    	if(mBookSelectBtn != null){
    		
    		if(Util.gArrayForBookNameOption1 == null)
    		{
    			String prefName1 = settings.getString("booknameoption1_preference", this.getResources().getString(R.string.default_book_name_option_1));
	    		Util.gArrayForBookNameOption1 = Util.getArrayForBookNameOption1(prefName1);
	    		
    		}
    		
    		mBookSelectBtn.setText(Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]);
    		
    	}
    	 
    	 if(mChapterSelectBtn != null)
    			mChapterSelectBtn.setText(Util.gSelectedChapter+"");

    }
    
    /**
     * The selection map is cloned, so later edits to Util.isSelectedBibles while away do not
     * change the snapshot.
     */
    private void saveState() { 

    	isSaved = true;
    	

		mBibleVer = Util.BibleVer;
		mBibleVerForListDoalog = Util.BibleVerForListDialog;
		mIsSelectedBibles = (HashMap<String, Boolean>) Util.isSelectedBibles.clone();
		mArrayForBookNameOption1 = Util.gArrayForBookNameOption1;
	}
    
    /**
     * Clears checks only in the displayed list; the null check covers a list that returns no
     * checked-position array.
     */
    void setInitiateItemChecked(){
        
        SparseBooleanArray sparseBooleanArray = (vf.getDisplayedChild()==0) ? lvFirst.getCheckedItemPositions() : lvSecond.getCheckedItemPositions();
        
        if(sparseBooleanArray != null)
		    sparseBooleanArray.clear();
        
    }
    
    
    /**
     * Writes "bookIndex,chapter,verse" at the top of the file under the data root, with a 0-based
     * book and 1-based verse. Older lines come from the cache copy, which is then deleted, and
     * from the data-root copy. A first line equal to the new entry is dropped. Returns false when
     * the file cannot be written.
     */
    boolean saveCurrentPosition(String filename){
		
    	int versePos;
    	
    	// The verse is the first visible row divided by the translation count, then made 1-based.
    	if(vf.getDisplayedChild()==0)
			versePos = ( lvFirst.getFirstVisiblePosition() / selectedBibleVer.size() );
		else
			versePos = ( lvSecond.getFirstVisiblePosition() / selectedBibleVer.size() );
    	
    	versePos++;
    	
		String historyLog = Util.gSelectedBookIndex + "," + Util.gSelectedChapter + "," + versePos;
		
		String oldLines = "";
		File cacheDir = getCacheDir();

		File targetFile = new File(cacheDir, filename);

		// If the first line equals the new entry it is skipped, and untilLine grows by one so the
		// same number of old lines is still kept. For history.txt, reading stops after the line at
		// index untilLine is kept, which is 21 old lines in either case; other file names keep
		// every line.
		try {
			Scanner scanner = new Scanner(targetFile);
			int i = 0;
			int untilLine = 20;
			while(scanner.hasNextLine()){
				String line = scanner.nextLine();
				if(i == 0 && line.equals(historyLog))
					untilLine++;
				else
				{
					oldLines += (line + "\n");
					
					if(i == untilLine && filename.equals("history.txt"))
						 break;
				}
				
				i++;
			}
			
			scanner.close();
			targetFile.delete();
			
		} catch (FileNotFoundException e) {
		} 
		
		// Lines from this file are appended after any from the cache copy, using the same skip and
		// cap rules.
		File targetFileInSD = new File(Util.gDataRoot + File.separator + filename);

		try {
			Scanner scanner = new Scanner(targetFileInSD);
			int i = 0;
			int untilLine = 20;
			while(scanner.hasNextLine()){
				String line = scanner.nextLine();
				if(i == 0 && line.equals(historyLog))
					untilLine++;
				else
				{
					oldLines += (line + "\n");
					
					if(i == untilLine && filename.equals("history.txt"))
						 break;
				}
				
				i++;
			}
			
			scanner.close();

		} catch (FileNotFoundException e) {
		}
		
		// The new entry goes first, followed by the kept lines, each ending in a newline.
		historyLog += ("\n" + oldLines);
		
		try {
			
			// The whole file is rewritten; failing to open or write it returns false.
			FileOutputStream fos = new FileOutputStream(targetFileInSD);
			fos.write(historyLog.getBytes());
			fos.close();
			
		} catch (FileNotFoundException e) {
			return false;
		}catch (IOException e){
			return false;
		}
		
		return true;
	}
  
	/*
	 * this will read all verses from the data files
	 */
	boolean readVerses(int type) {

		// Loads the current chapter for every selected translation into per-translation lists,
		// merges them row by row into one adapter, restores the scroll position and reloads
		// underlines, memos and audio markers. It returns false when an archive fails or no data
		// exists; moveToNextChapter and moveToPreChapter then restore the book and chapter.
		mDbHelper.open();
		
		VerseAdapter targetAdapter = null;

		int fileindex = 0;

		// Books are split across seven data files by 0-based index: 0-3 in file 1, 4-9 in 2, 10-16
		// in 3, 17-22 in 4, 23-38 in 5, 39-42 in 6, and 43-65 in 7. For example, index 18 reads
		// file 4; an index of 66 or more leaves 0.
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

		
		File optimizedFile;
		File nonFreeOptimizatedFile;
		
		// Rebuilt on every load, with one empty verse list per selected translation at the same
		// index.
		selectedBibleVer = new ArrayList<String>();
		ArrayList<ArrayList<String>> selectedBibleVerses =  new ArrayList<ArrayList<String>>();
		
		// When no version is flagged, a default is set in Util and used alone.
		if (!Util.isSelectedBibles.containsValue(true)){
			Util.setDefaultBibleVer(this);
			selectedBibleVer.add(Util.BibleVer);
			selectedBibleVerses.add(new ArrayList<String>());
		}
		else{
			// Versions are taken in the order Util gives for the existing codes, which sets the
			// row order within each verse.
			for(String bibleCode : 
				Util.getOrderedVerCodeAndTextColor(Util.getExistingBibleCode(act))){
				if (Util.isSelectedBibles.get(bibleCode)) {
					selectedBibleVer.add(bibleCode);
					selectedBibleVerses.add(new ArrayList<String>());
				}
			}
			
			if(selectedBibleVer.size() <= 0)
				selectedBibleVer.add(Util.getOneExistingBibleVerWhenNothingSelected());
		}
		
		for (int i = 0; i < selectedBibleVer.size(); i++) {
			// With several translations, each row is prefixed with the translation name and a
			// comma. The copy, send and underline code later strips text up to a comma that comes
			// before the first space.
			String bibleName = "";
			if (1 < selectedBibleVer.size())
				bibleName = Util.getBibleVerName(getResources(), selectedBibleVer.get(i)) + ",";
	
			// Two-digit 1-based book number that data lines start with: index 4 gives "05" and
			// index 42 gives "43".
			String searchWordForBook = (Util.gSelectedBookIndex < 9) ? "0"
					+ (Util.gSelectedBookIndex + 1) : (Util.gSelectedBookIndex + 1) + "";
			
			// Chapter marker such as " 3:" that separates the book number from the verse on each
			// line.
			String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";
			
			//read verses from the data file first
			try {
				File datafile = new File(Util.gDataRoot + File.separator
						+  selectedBibleVer.get(i) + fileindex + ".bdf");

				FileInputStream fis = new FileInputStream(datafile);

				// The charset is picked from these candidates for each data file before reading.
				String[] charsetsToBeTested = { "MS949", "UTF8", "UTF-16", "ISO-8859-7"};
				
				CharsetDetector cd = new CharsetDetector();
				
				Charset charset = cd.detectCharset(datafile, charsetsToBeTested);
				
				InputStreamReader isr = new InputStreamReader(fis, charset);
			
				BufferedReader br = new BufferedReader(isr, 8192);

				boolean isFinished = false;  
				
				int verseIndex = 0;
				
				// A line belongs to the chapter when it starts with the book number and "
				// chapter:" appears no later than the first colon. This rejects a match inside
				// verse text: for chapter 1, the line "05 2:1 text 1:5" has " 1:" only after its
				// first colon.
				for (String currentLine = br.readLine(); (currentLine != null); currentLine = br.readLine()) {
	
					if (currentLine.startsWith(searchWordForBook) && 
							currentLine.contains(seachWordForChAndVerses) &&
							currentLine.indexOf(seachWordForChAndVerses) < currentLine.indexOf(":") + 1) {
						// Matching lines are contiguous, so the first non-matching line after a
						// match ends the scan.
						isFinished = true;
							
						// The text after the first colon is "<verse> <text>"; the verse number is
						// parsed from its first word.
						String numberedVerse = currentLine.substring(currentLine.indexOf(":") + 1);
	
						int inputVerseInt = Integer.parseInt(numberedVerse.substring(0,numberedVerse.indexOf(" ")));
						
						// A gap in numbering adds a placeholder row: after verse 4, a line for
						// verse 6 adds a "5" placeholder first, so the verse 6 line becomes the
						// sixth row.
						if(inputVerseInt != verseIndex+1) {
							selectedBibleVerses.get(i).add(bibleName + (verseIndex+1) + " "
							+ getResources().getString(R.string.text_not_exist_verses));
							verseIndex ++;
						}
						
						// Stored from the verse number on, for example "3 text", behind any
						// translation prefix.
						selectedBibleVerses.get(i).add(bibleName + currentLine.substring(currentLine.indexOf(":") + 1));
						verseIndex ++;
						
					} else if (isFinished)
						break;
				}
				br.close();
			} catch (Throwable t) {
				
				optimizedFile = new File(Util.gDataRoot + File.separator + selectedBibleVer.get(i) + ".lfa");
				nonFreeOptimizatedFile = new File(Util.gDataRoot + File.separator +"restrict"+ File.separator + selectedBibleVer.get(i) + ".lfa");
				
				// data file not found, try to read verses from optimized
				// file
				if (optimizedFile.exists() && 
						!selectedBibleVer.get(i).endsWith("_hs")) {
					
					if(!readVersesFromOptimizedFile(optimizedFile,
							selectedBibleVer.get(i), bibleName, selectedBibleVerses, i))
							{
								mDbHelper.close();
								return false;
							}
					
				} else {
					
					if (nonFreeOptimizatedFile.exists()) {
						if(!readVersesFromOptimizedFile(nonFreeOptimizatedFile,
								selectedBibleVer.get(i), bibleName, selectedBibleVerses, i))
						{
							mDbHelper.close();
							return false;
						}
							
					} else
					{
						// no optimized file available
						
						if(Util.setDefaultBibleVer(this)){ //retry
							readVerses(type);
							return true;
						}
						
						// With no data anywhere, the displayed list is emptied and swipes are
						// disabled through wasFileExist.
						if(vf.getDisplayedChild()==0)
							aaForLV1.clear();
						else if(vf.getDisplayedChild()==1)
							aaForLV2.clear();
						
						wasFileExist = false;
						
						Util.showMessage(this, getResources().getString(R.string.text_error),
							getResources().getString(R.string.text_no_bible_data_change_translation), Toast.LENGTH_LONG);
						
						setShourtCut();
						
						mDbHelper.close();
						return false;
						
					}
						
				}		
					
			}
		}
		
		
		// Chapter changes fill the list that is not displayed, because the caller flips to it
		// afterwards with showNext; every other load refills the displayed list.
		if (type == CHANGE_CHAPTER) {
			if (vf.getDisplayedChild() == 1)
				targetAdapter = aaForLV1;
			else if (vf.getDisplayedChild() == 0)
				targetAdapter = aaForLV2;
		} else if (type == MOVE_TO_OTHER || type == CHANGE_VERSION) {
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

		// The marker lists are emptied and handed to the target adapter before they are refilled
		// from the database and the files.
		underlinePostions.clear();
		memoPositions.clear();
		memoContents.clear();
		mp3Positions.clear();
		targetAdapter.setUnderlinePositions(underlinePostions);
		targetAdapter.setMemoPositions(memoPositions);
		targetAdapter.setMemoContents(memoContents);
		targetAdapter.setMp3Positions(mp3Positions);
		
		// get underline positions of this chapter
		Cursor dbCursor = mDbHelper.fetchUnderlinesInToChapter(
				Util.gSelectedBookIndex, Util.gSelectedChapter);

		while (dbCursor.moveToNext()) {
			String ver = dbCursor
					.getString(dbCursor
							.getColumnIndex("ver"));
			
			// Underlines become row positions: (verse - 1) * count + translation index. With 3
			// translations, an underline on verse 4 of the second translation is row 10.
			// Underlines for versions not on screen are skipped.
			if(selectedBibleVer.contains(ver))
				underlinePostions.add((dbCursor.getInt(dbCursor
					.getColumnIndex("verse_no")) - 1)
					* selectedBibleVer.size()
					+ selectedBibleVer.indexOf(ver));
		}

		dbCursor.close();

		// get memo positions of this chapter
		dbCursor = mDbHelper.fetchMemosInToChapter(
				Util.gSelectedBookIndex, Util.gSelectedChapter);

		// Memos are collected for the whole chapter without a version filter, as 0-based verse
		// numbers.
		while (dbCursor.moveToNext()) {
			memoPositions
					.add((dbCursor.getInt(dbCursor
							.getColumnIndex("verse_no")) - 1));

			memoContents
					.add(dbCursor.getString(dbCursor
							.getColumnIndex("memo")));
		}

		dbCursor.close();

		targetAdapter.clear();
		
		targetAdapter.setVersionCount(selectedBibleVer.size());

		// The longest translation sets the row count, so shorter ones are padded.
		int maxSize = 0;
		
		for (int i = 0; i < selectedBibleVerses.size(); i++) {
			if (maxSize < selectedBibleVerses.get(i).size())
				maxSize = selectedBibleVerses.get(i).size();
		}
		
		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		
		// Rows are interleaved verse by verse: for translations A and B the order is A1, B1, A2,
		// B2. A translation with fewer verses gets a placeholder from the catch, so every verse
		// keeps exactly count rows.
		for (int i = 0; i < maxSize; i++) {
			
			for (int j = 0; j < selectedBibleVer.size(); j++) {
				try {
					targetAdapter.add(selectedBibleVerses.get(j).get(i));
				} catch (Exception e) {
					targetAdapter.add(Util.getBibleVerName(getResources(), selectedBibleVer.get(j)) + "," + (i + 1) + " "
							+ getResources().getString(R.string.text_not_exist_verses));
				}

				// Per-verse audio path <mp3 root>/<code>/<book>_<chapter>_<verse>.mp3; for
				// example, book index 0, chapter 3, verse 2 gives 01_3_2.mp3.
				String mp3FilePath = Util.gMP3Root + File.separator
						+ selectedBibleVer.get(j) + File.separator
						+ strSelectedBookIndex + "_" + Util.gSelectedChapter
						+ "_" + (i + 1) + ".mp3";

				if (new File(mp3FilePath).exists())
					mp3Positions.add((selectedBibleVer.size() * i) + j);
			}
		}


		
		setShourtCut();
	     
		setReadCheck();
		
		// keep the scroll position when the number of selected versions changes
		if (type != CHANGE_CHAPTER && !isFromSearch && !isFromHistory && type != MOVE_TO_OTHER) { 
								
			// Example: with 3 translations before and 2 now, first row 9 becomes verse 9 / 3 = 3,
			// then row 3 * 2 = 6.
			int currentRowsPerVerse = selectedBibleVer.size();
			
			if(currentRowsPerVerse != previousRowsPerVerse){
				
				ListView targetListView;
				if(vf.getDisplayedChild() == 0)
					targetListView = lvFirst;
				else
					targetListView = lvSecond;
				
				targetListView.setSelectionFromTop((targetListView.getFirstVisiblePosition() / previousRowsPerVerse) * currentRowsPerVerse,0);
			}
			
		} else {

			// Search and history give a verse index, which is scaled to a row here; the other
			// callers already pass a row. Both lists are positioned because either may be shown
			// after a flip.
			if (isFromSearch || isFromHistory)
				versePosition *= selectedBibleVer.size(); //adjust the versePosition for multi reading
			
			lvFirst.setSelectionFromTop(versePosition, 0);
			lvSecond.setSelectionFromTop(versePosition, 0);

			mVerseSelectBtn.setText(getVersePositionInfo(false, -1));
		}


		// These one-shot flags and versePosition are used up by this load; previousRowsPerVerse
		// keeps the count for the next rescale.
		isFromSearch = false;
		isFromHistory = false;
		versePosition = 0;
		previousRowsPerVerse = selectedBibleVer.size();
		
		mDbHelper.close();
		
		// Entering chapter 1 shows a notice naming the book and chapter.
		if(Util.gSelectedChapter == 1){
			Util.showMessage(act,
					getResources().getString(R.string.text_notice),
					Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
					+ " "
					+ getResources().getString(
							R.string.text_current_chapter1)
							+ Util.gSelectedChapter
							+ " "
							+ getResources().getString(
									R.string.text_current_chapter2));	
		}
		
		return true;

	}	
	
	/**
	 * Reads one chapter of one translation from a zip archive entry named <code><two-digit
	 * book>_<chapter>.lfb, appending rows to selectedBibleVerses at selectedBibleIndex. It uses
	 * the same line matching and gap placeholders as the plain data file in readVerses. Any
	 * exception, such as a missing entry or a bad line, shows an error naming the translation and
	 * returns false.
	 */
	boolean readVersesFromOptimizedFile(File optimizedFile, 
			String bibleVer, String bibleName, ArrayList <ArrayList<String>> selectedBibleVerses, int selectedBibleIndex){
		
		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		
		String searchWordForBook = strSelectedBookIndex;
		String seachWordForChAndVerses = " " + Util.gSelectedChapter + ":";
		
		// Closing the archive also closes the entry stream and its readers.
		try (ZipFile zf = new ZipFile(optimizedFile)) {
			
			InputStream is = zf.getInputStream(zf
					.getEntry(bibleVer + strSelectedBookIndex  + "_"
							+ Util.gSelectedChapter + ".lfb"));
			
			InputStreamReader isr = new InputStreamReader(is);
			
			BufferedReader br = new BufferedReader(isr, 8129);

			boolean isFinished = false;
			
			int verseIndex = 0;
			
			for (String currentLine = br.readLine(); (currentLine != null); currentLine = br
					.readLine()) {

				if (currentLine.startsWith(searchWordForBook)
						&& currentLine.contains(seachWordForChAndVerses)
						&& currentLine.indexOf(seachWordForChAndVerses) < currentLine
								.indexOf(":") + 1) {
					isFinished = true;

					String numberedVerse = currentLine.substring(currentLine
							.indexOf(":") + 1);

					int inputVerseInt = Integer.parseInt(numberedVerse.substring(0,
							numberedVerse.indexOf(" ")));

					if (inputVerseInt != verseIndex + 1) 
						{ 
						selectedBibleVerses.get(selectedBibleIndex).add(bibleName
								+ (verseIndex + 1)
								+ " "
								+ getResources().getString(
										R.string.text_not_exist_verses));
						verseIndex++;
						
					}

					selectedBibleVerses.get(selectedBibleIndex).add(
							bibleName + currentLine.substring(currentLine.indexOf(":") + 1));
					verseIndex++;

				} else if (isFinished)
					break;
			}
			
			is.close();
			isr.close();
			br.close();
			zf.close();
			
			return true;
			
		} catch (Throwable t) {

			t.printStackTrace();
			
			Util.showMessage(
					this,
					getResources().getString(R.string.text_error),
							bibleName
									+ " "
									+ getResources()
											.getString(
													R.string.text_problem_on_data_files), Toast.LENGTH_LONG);
		}
		
		return false;
		
	}
	
	/**
	 * Builds the long-press menu only when pop-up menus are enabled and no pinch is in progress.
	 * Tilt scrolling is paused while the menu is open and resumed in onContextMenuClosed.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo){
		
		if(Util.isPopmenuEnabled && !multiTouching){
			
			if (autoScrollEnabled)
				myManager.unregisterListener(mySensorListener, accSensor);
			
			super.onCreateContextMenu(menu, v, menuInfo);
		
			// The player item appears only when the current chapter's mp3 file exists.
			if (new File(mMp3FilePath).exists())
				menu.add(Menu.NONE, LAUNCHMUSICPLAYER_ID, Menu.NONE,
						R.string.text_launch_music_player);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int position = info.position;

			// The pressed row maps to verse row / count + 1 and translation row % count; with 2
			// translations, row 5 is verse 3 of the second translation. The path is kept in a
			// field for the item handler.
			int absolutePosition = (position / selectedBibleVer.size()) + 1;

			String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0"
					: "")
					+ (Util.gSelectedBookIndex + 1);
			
			mMp3FilePathForAVerse = Util.gMP3Root + File.separator
					+ selectedBibleVer.get(position % selectedBibleVer.size())
					+ File.separator + strSelectedBookIndex + "_"
					+ Util.gSelectedChapter + "_" + absolutePosition + ".mp3";

			if(new File(mMp3FilePathForAVerse).exists())
				menu.add(Menu.NONE, LAUNCHMUSICPLAYER_FOR_A_VERSE_ID, Menu.NONE,
						R.string.text_launch_music_player_for_a_verse);
			
			menu.add(Menu.NONE, MY_UNDERLINE_ID, Menu.NONE, R.string.menu_verse_underline);
			menu.add(Menu.NONE, MY_UNDERLINE_REMOVE_ID, Menu.NONE, R.string.menu_verse_underline_remove);		
			menu.add(Menu.NONE, MY_MEMO_ID, Menu.NONE, R.string.menu_memo);
			menu.add(Menu.NONE, SEND, Menu.NONE, R.string.menu_verse_send);
			menu.add(Menu.NONE, SEND_CHAPTER, Menu.NONE, R.string.menu_chapter_send);
			menu.add(Menu.NONE, COPY_VERSE, Menu.NONE, R.string.menu_copy_verse);
			menu.add(Menu.NONE, COPY_CHAPTER, Menu.NONE, R.string.menu_copy_chapter);
			// The clear-checks item is offered only when at least one row is checked.
			if(getSelectedVersePositions().size() > 0)
				menu.add(Menu.NONE, CLEAR_CHECK_ID, Menu.NONE, R.string.menu_check_clear);
		}

	}
	
	@Override
    public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		if(autoScrollEnabled)
			myManager.registerListener(mySensorListener, accSensor,	SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * Tilt scrolling stops while the options menu is shown and resumes in onOptionsMenuClosed.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if(autoScrollEnabled)
 			myManager.unregisterListener(mySensorListener, accSensor);
		
		return super.onPrepareOptionsMenu(menu);
    }

	
	/**
	 * Only the report and help items are added here; the other ids are handled in
	 * onMenuItemSelected.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
 
        menu.add(Menu.NONE, REPORTISSUE_ID, Menu.NONE, R.string.menu_report_issue)
        	.setIcon(android.R.drawable.ic_dialog_alert);
        
        menu.add(Menu.NONE, HELP_ID, Menu.NONE, R.string.menu_help)
			.setIcon(android.R.drawable.ic_menu_help);
     
        return true;
    }
	
	@Override
    public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		
		if(autoScrollEnabled)
 			myManager.registerListener(mySensorListener, accSensor,	SensorManager.SENSOR_DELAY_GAME);
		
	}
	
	/**
	 * Acts on the checked rows when there are any, otherwise on the pressed row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		
		String targetText = "";
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		ArrayList <Integer> selectedVersePositions = getSelectedVersePositions();
		
		int pressedPosition = -1;
		
		if(item.getItemId() == SEND || item.getItemId() == COPY_VERSE){
			
			if(selectedVersePositions.size() > 0)
			{
				  targetText = getCheckedVerseText();
			}
			else
			{
				 // For one pressed row, a translation prefix up to a comma before the first space
				 // is dropped, and the book and chapter are added in front, so "Name,16 text" in
				 // chapter 3 becomes "Book 3:16 text".
				 targetText = ((ListView)vf.getCurrentView()).getItemAtPosition(info.position).toString();
				 
				 int commaIndex = targetText.indexOf(",");
				 int cutIndex = targetText.indexOf(" ");
				 
				 if(commaIndex > 0 && commaIndex < cutIndex)
					 targetText = targetText.substring(commaIndex + 1);
				 
				 targetText = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
								+ " " + Util.gSelectedChapter + ":" + targetText;
			}
		}
		else if(item.getItemId() == SEND_CHAPTER || item.getItemId() == COPY_CHAPTER)
			targetText = getWholeChapterText();
		
		// without checked verses, the pressed verse is the target
		if(selectedVersePositions.size() == 0)
			selectedVersePositions.add(info.position);
		
    	switch(item.getItemId()){
    	
	    	case SEND: case SEND_CHAPTER:
	    	{
				Intent it = new Intent(
						android.content.Intent.ACTION_SEND);
				it.putExtra(android.content.Intent.EXTRA_TEXT, targetText);
		        it.setType("text/plain");
		         
		        startActivity(Intent.createChooser(it,getResources()
								.getString(R.string.menu_verse_send)));
	 	    	return true;
	    	}
	    	
	    	case COPY_VERSE:
	    		
				clipboard.setText(targetText);
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources().getString(
								R.string.text_copied_selected_verses));
	    		return true;
	    	
	    	case COPY_CHAPTER:
	    		
    			clipboard.setText(targetText);
				Util.showMessage(this, getResources().getString(R.string.text_notice),
						getResources().getString(R.string.text_copied_this_chapter));
	    		return true;
	    		
	    	// Both the menu and the pressed-row ids share one handler each for adding and removing
	    	// underlines.
	    	case MY_UNDERLINE_ID: case MY_UNDERLINE_PRESSED_ID:

		    	  inputSelectedVersesToDB(selectedVersePositions, pressedPosition);
		    	  return true;
		    	  
	    	case MY_UNDERLINE_REMOVE_ID: case MY_UNDERLINE_REMOVE_PRESSED_ID:

		    	  removeFromDB(selectedVersePositions, pressedPosition);
		    	  return true;
		    	  
	    	// The same memo dialog as showMemo, keyed by the pressed row's verse number.
	    	case MY_MEMO_ID:

	    		mDbHelper.open();
	    		View textEntryView = LayoutInflater.from(this).inflate(
	    				R.layout.memo_edit, null);
    			final EditText editText = (EditText) textEntryView
    					.findViewById(R.id.memo);
    			
    			final int selctedVerse_no = ((AdapterView.AdapterContextMenuInfo) item
    					.getMenuInfo()).position
    					/ selectedBibleVer.size() + 1;

    			final Cursor memoCursor = mDbHelper.fetchMemo(
    					Util.gSelectedBookIndex, Util.gSelectedChapter,
    					selctedVerse_no);

    			long rowId = -1;
    			// An existing memo fills the editor, and its row id is kept for update or delete;
    			// -1 means there was none.
    			if (memoCursor != null && memoCursor.getCount() > 0) {

    				rowId = memoCursor.getLong(memoCursor
    						.getColumnIndex("_id"));

    				editText.setText(memoCursor.getString(memoCursor
    						.getColumnIndex("memo")));
    			}

    			final Long rowIdfoListener = rowId;

    			AlertDialog memoDialog = new AlertDialog.Builder(act)
    					.setIcon(android.R.drawable.ic_dialog_info)
    					.setTitle(
    							selctedVerse_no
    									+ getResources().getString(
    											R.string.text_verse_memo))
    					.setView(textEntryView)
    					.setPositiveButton(R.string.alert_dialog_save,
    							new DialogInterface.OnClickListener() {

    								public void onClick(DialogInterface dialog,
    										int whichButton) {

    									mDbHelper.open();

    									int book_id = Util.gSelectedBookIndex;
    									int chapter_no = Util.gSelectedChapter;
    									int verse_no = selctedVerse_no;
    									int type = 1;
    									String memo = editText.getText()
    											.toString();
    									// The memo is saved under Util.BibleVer, not under the
    									// pressed row's translation.
    									String ver = Util.BibleVer;

    									// Inserts when no memo existed when the dialog opened;
    									// otherwise updates by row id and replaces the cached
    									// text.
    									if (memoCursor == null
    											|| memoCursor.getCount() == 0) { 
    										// insert
    										mDbHelper.createMemo(book_id, chapter_no,
    												verse_no, memo, type, ver);
    									} else {// update
    										
    										mDbHelper.updateMemo(rowIdfoListener, memo);
    										
    										memoContents.set(memoPositions.indexOf(verse_no-1), memo);
    									}

    									mDbHelper.close();

    									// The cached lists are updated directly, so the adapter
    									// redraw shows the memo without a reload.
    									if (!memoPositions.contains(verse_no-1)) {
    										memoPositions.add(verse_no-1);
    										memoContents.add(memo);
    									}

										ListView targetListView = (ListView)vf.getCurrentView();

										VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
    									verseAdapter.notifyDataSetChanged();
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
    									
    									// memoContents is removed by index first, while
    									// memoPositions still holds the verse, so the two stay
    									// aligned; the Integer cast picks remove(Object) over
    									// remove(int).
    									if (memoPositions.contains(verse_no-1)){
    										memoContents.remove(memoPositions.indexOf(verse_no-1));
    										memoPositions.remove((Integer)(verse_no-1));
    									}
    									
    									ListView targetListView = (ListView)vf.getCurrentView();

										VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
    									verseAdapter.notifyDataSetChanged();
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

		    	return true;
		    	
	    	// Restarts the chapter audio from the beginning.
	    	case LAUNCHMUSICPLAYER_ID:
	    		
	    		audioStop();
	    		audioStart();
	    		
	    		return true;
	    	
	    	case LAUNCHMUSICPLAYER_FOR_A_VERSE_ID:
	    		
	    		Util.launchMusicPlayer(mMp3FilePathForAVerse);
	    		
	    		return true;
	    		
	    	// This case has no break: it falls into BULK_ID, which returns true.
	    	case CLEAR_CHECK_ID:

	    		setInitiateItemChecked();
				if (vf.getDisplayedChild() == 0)
					aaForLV1.notifyDataSetChanged();
				else
					aaForLV2.notifyDataSetChanged();
	    		
	    	
	    	case BULK_ID: return (true);

			default:
				return super.onContextItemSelected(item);

    	}
	  
	}

	/**
	 * Plays the per-verse file of a row: row / count + 1 is the verse and row % count the
	 * translation. The old player is stopped first because audioStart always creates a new one.
	 */
	void playMP3(int position) {

		int sizeOfSelectedVer = selectedBibleVer.size();

		int verse = position / sizeOfSelectedVer + 1;

		int versionIndex = position % sizeOfSelectedVer;

		String strSelectedBookIndex = (Util.gSelectedBookIndex < 9 ? "0" : "")
				+ (Util.gSelectedBookIndex + 1);
		String mp3FilePath = Util.gMP3Root + File.separator
				+ selectedBibleVer.get(versionIndex) + File.separator
				+ strSelectedBookIndex + "_" + Util.gSelectedChapter + "_"
				+ verse + ".mp3";

		audioStop();
		audioStart(mp3FilePath);

	}

	/**
	 * Shows the memo dialog for the verse at the given list position.
	 */
	void showMemo(int position) {
		mDbHelper.open();
		
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.memo_edit, null);
		final EditText editText = (EditText) textEntryView
				.findViewById(R.id.memo);

		// The verse number comes from the row, as in the context-menu memo path.
		final int selctedVerse_no = position / selectedBibleVer.size() + 1;

		final Cursor memoCursor = mDbHelper.fetchMemo(
				Util.gSelectedBookIndex, Util.gSelectedChapter,
				selctedVerse_no);

		long rowId = -1;

		if (memoCursor != null && memoCursor.getCount() > 0) {

			rowId = memoCursor.getLong(memoCursor
					.getColumnIndex("_id"));

			editText.setText(memoCursor.getString(memoCursor
					.getColumnIndex("memo")));
		}

		final Long rowIdfoListener = rowId;

		AlertDialog memoDialog = new AlertDialog.Builder(act)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(
						selctedVerse_no
								+ getResources().getString(
										R.string.text_verse_memo))
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_save,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

								mDbHelper.open();

								int book_id = Util.gSelectedBookIndex;
								int chapter_no = Util.gSelectedChapter;
								int verse_no = selctedVerse_no;
								int type = 1;
								String memo = editText.getText()
										.toString();
								String ver = Util.BibleVer;

								if (memoCursor == null
										|| memoCursor.getCount() == 0) { // insert
									mDbHelper.createMemo(book_id, chapter_no,
											verse_no, memo, type, ver);
								} else {// update
									
									// Replaces the cached memo text at the verse's index before
									// updating the database row.
									memoContents.set(memoPositions.indexOf(verse_no-1), memo);
									
									mDbHelper.updateMemo(rowIdfoListener, memo);
								}

								mDbHelper.close();

								if (!memoPositions.contains(verse_no-1)) {
									memoPositions.add(verse_no-1);
									memoContents.add(memo);
								}

								ListView targetListView = (ListView)vf.getCurrentView();

								VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
								verseAdapter.notifyDataSetChanged();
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
								
								if (memoPositions.contains(verse_no-1)){
									memoContents.remove(memoPositions.indexOf(verse_no-1));
									memoPositions.remove((Integer)(verse_no-1));
								}
								
								ListView targetListView = (ListView)vf.getCurrentView();

								VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
								verseAdapter.notifyDataSetChanged();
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
	 * For each given row, deletes the underline of that verse and translation only if the row is
	 * underlined now, removes it from the cached positions, then redraws.
	 */
	void removeFromDB(ArrayList <Integer> selectedVersePositions, int pressedPosition){
  
		mDbHelper.open();
	  
		for(int position : selectedVersePositions){
	  
			// Zero-based verse index; the database uses it plus one.
			int absolutePosition = (position / selectedBibleVer.size());


			String ver = selectedBibleVer.get(position % selectedBibleVer.size());
			
			if(underlinePostions.contains(position))
			{
				mDbHelper.deleteUnderline(
						Util.gSelectedBookIndex, Util.gSelectedChapter,
						absolutePosition + 1, ver);
		
				underlinePostions.remove((Integer)position);
			}
		}	  

		ListView targetListView = (ListView)vf.getCurrentView();
		
		VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
		verseAdapter.notifyDataSetChanged();
	  
		mDbHelper.close();
	  
	}
  
	/**
	 * Stores an underline for each given row that is not underlined yet. A row joins
	 * underlinePostions only when the insert returns a row id other than -1.
	 */
	void inputSelectedVersesToDB(ArrayList <Integer> selectedVersePositions, int pressedPosition){
  
		mDbHelper.open();
		int book_id = Util.gSelectedBookIndex;
		int chapter_no = Util.gSelectedChapter;
		int type = 1;
		
		Long rowId;
		
		ListView targetListView = (ListView)vf.getCurrentView();

		for(int position : selectedVersePositions){

			int absolutePosition = (position / selectedBibleVer.size());

			String ver = selectedBibleVer.get(position % selectedBibleVer.size());
			
			if(!underlinePostions.contains(position)) {
				int verse_no = absolutePosition + 1;
			
				String verse_content = targetListView.getItemAtPosition(position).toString();
				
				// With several translations the stored text drops the "Name," prefix, so "Name,16
				// text" is saved as "16 text".
				if(selectedBibleVer.size() > 1)
					verse_content = verse_content.substring(verse_content.indexOf(",") + 1, verse_content.length());
		
				rowId = mDbHelper.createUnderline(book_id, chapter_no,
							verse_no, verse_content, type, ver);
			
				if (rowId != -1)
					underlinePostions.add(position);
			}
		}	
  
		VerseAdapter verseAdapter = (VerseAdapter)targetListView.getAdapter();
		verseAdapter.notifyDataSetChanged();
	  
		mDbHelper.close();
  
	}
  
	/**
	 * Joins the checked rows into lines "(Name) Book chapter:verse text". The array can hold
	 * entries whose value is false, and valueAt filters those out.
	 */
	String getCheckedVerseText(){
		
		String contents = "";
		
		ListView targetListView = (ListView)vf.getCurrentView();
		
		SparseBooleanArray sparseBoolean = targetListView.getCheckedItemPositions();
		
		for(int i=0; i<sparseBoolean.size();i++){
			
			String verse = targetListView.getItemAtPosition(sparseBoolean.keyAt(i)).toString();
			
			String bibleName = "";
			
			int commaIndex = verse.indexOf(",");
			int cutIndex = verse.indexOf(" ");
			
			if(commaIndex > 0 && commaIndex < cutIndex) {
				bibleName = "(" + verse.substring(0, commaIndex) + ") ";
				verse = verse.substring(commaIndex + 1);
			}
			
			if(sparseBoolean.valueAt(i)){
				contents += (bibleName + Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]
							+ " " + Util.gSelectedChapter + ":" + verse + "\n");
			}	  
	  }
	  
	  return contents;
	  
  }
  
	/**
	 * Returns checked row positions in ascending order, since SparseBooleanArray keeps its keys
	 * sorted.
	 */
	ArrayList<Integer> getSelectedVersePositions(){
	  
		ListView targetListView = (ListView)vf.getCurrentView();
	  
		ArrayList<Integer> selectedVersePositions = new ArrayList<Integer>();
	  
		SparseBooleanArray sparseBoolean = targetListView.getCheckedItemPositions();
	  
		if(sparseBoolean != null)
			for(int i=0; i< sparseBoolean.size();i++)
				if(sparseBoolean.valueAt(i))
					selectedVersePositions.add(sparseBoolean.keyAt(i));
	  
		return selectedVersePositions;
    
  	}
  
	/**
	 * Reads the displayed list's backing array directly, so with several translations every row is
	 * included with its name prefix, while the header names only Util.BibleVer.
	 */
	String getWholeChapterText(){
		
		String contents = "";
	  
		ArrayList<String> TargetList;
	  
		if (vf.getDisplayedChild() == 0) 
			TargetList = verses; 
		else 
			TargetList = verses2;
	  
		contents = Util.gArrayForBookNameOption1[Util.gSelectedBookIndex]+" "+Util.gSelectedChapter+"장" 
				+ "("+Util.getBibleVerName(getResources(), Util.BibleVer) + ")\n";
	  
		for(String verse : TargetList)
		  	contents += ("\n" + verse);   
				
		return contents;
	  
	}

  
	/**
	 * Handles ids from menus built elsewhere as well as the two added in onCreateOptionsMenu.
	 * Bookmark and history start their list screen and then finish this one.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
    	switch(item.getItemId()){

    	case BOOKMARK_ADD_ID:
    		
    		if (saveCurrentPosition("bookmark.txt"))
    			Util.showMessage(this, getResources().getString(R.string.text_notice),
    				getResources().getString(R.string.text_bookmark_added));
    		else
    			Util.showMessage(this, getResources().getString(R.string.text_error),
    				getResources().getString(R.string.text_error_happens));
    		return true;
    		
    	case SEL_VER_ID:
    		// Menu selections of a version clear the no-data state.
    		wasFileExist = true;
			// wasFileExist is set again so swipes work once a version is chosen. These dialogs
			// are built by Util.getDialog.
			showDialog(Util.SEL_VER);
			return (true);
		
		case SEARCH_ID:
			
			Intent i = new Intent(this, SearchView.class);
			i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
			startActivity(i);
			return true;
		
		case BOOKMARK_ID:
			
			Intent bookmarkIntent = new Intent(this, HistoryList.class);
			bookmarkIntent.putExtra("selectedMenu", "bookmark");
			startActivity(bookmarkIntent);
			finish();
			return true;
			
		case HISTORY_ID: 
			
			Intent historyIntent = new Intent(this, HistoryList.class);
			historyIntent.putExtra("selectedMenu", "history");
			startActivity(historyIntent);
			finish();
			return true;
			
		case MY_READ_CHECK_ID:	
			
			Intent readCheckIntent = new Intent(this, ReadCheckTable.class);
			startActivity(readCheckIntent);
			return true;
			

		case SEL_ONE_VER_ID:

			wasFileExist = true;
			showDialog(Util.SEL_ONE_VER);
			
			return (true);
			
		case MY_UNDERLINE_LIST_ID:
			
			Intent underlineListIntent = new Intent(this, UnderlineList.class);
			startActivity(underlineListIntent);
			return true;
			
		case MY_MEMO_LIST_ID:
			
			Intent memoListIntent = new Intent(this, MemoList.class);
			startActivity(memoListIntent);

			return true;
    			
		// Tries two package names in order and starts the first one whose ".Main" activity
		// resolves; if neither is installed, nothing happens.
		case HYMNS_ID:
			
			Intent hymnsIntent = new Intent();
			String strPackageName = "net.talvalor.android.hymns";
			String strPackageName2 = "org.lifovebible.android.lifovehymns";

			hymnsIntent.setComponent(new ComponentName(strPackageName, strPackageName
					+ ".Main"));

			if (isCallable(hymnsIntent)) {
				startActivity(hymnsIntent);
				return (true);
			}

			hymnsIntent.setComponent(new ComponentName(strPackageName2, strPackageName2
					+ ".Main"));

			if (isCallable(hymnsIntent))
				startActivity(hymnsIntent);

			return true;
						
		case HELP_ID:
			
			showDialog(Util.HELP);
			return true;
			
		case SETTINGS_ID:
			
			Intent settingIntent = new Intent(this, Settings.class);
  			startActivity(settingIntent);
    		return (true);
    		
    		
    	case REPORTISSUE_ID:
    		
    		Util.sendIssueReport();
    		
    		return (true);
    		
		default:
			
			return super.onMenuItemSelected(featureId, item);
    		
    		
    	}
	}

	/**
	 * True when at least one activity can handle the intent, so startActivity will not fail for
	 * lack of a target.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
 
	@Override
  	protected Dialog onCreateDialog(int id) {
    	
    	// All dialog ids are built by Util.getDialog.
    	return Util.getDialog(this, id);
  	}
  	
    @Override
  	protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	// Removing these two makes the next showDialog build them again through onCreateDialog
    	// instead of reusing a cached one.
    	if (id == Util.SEL_VER || id == Util.SEL_ONE_VER)
    		removeDialog(id);
  	}

  	/**
  	 * Steps back one chapter, crossing into the last chapter of the previous book from chapter 1.
  	 * It returns false only at the first chapter of the first book; a failed load restores the
  	 * previous book and chapter and still returns true.
  	 */
  	boolean moveToPreChapter() {

  		mCameToLast = false;
  		
  		int currentBookIndex = Util.gSelectedBookIndex;
  		int currentChapter = Util.gSelectedChapter;
  		int chapterBeforeMove = currentChapter;

		if (currentChapter == 1) {
			if (Util.gSelectedBookIndex == 0) {
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources()
								.getString(
										R.string.text_already_first_chapter));
				setShourtCut();
				return (false);
			} else {
				// Decrements the book index and sets the chapter one past that book's last
				// chapter, so the shared subtraction below lands on the last chapter. From book
				// index 1 chapter 1, it gives book 0 at numOfChapters[0].
				currentChapter = Util.numOfChapters[--Util.gSelectedBookIndex] + 1;
				
			}

		}
		
		Util.gSelectedChapter = currentChapter - 1;

		// The hidden list was filled by readVerses, so flipping to it with a slide-right animation
		// shows the new chapter.
		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			vf.showNext();
		} 
		else{
			// The read failed, so the book and chapter go back to their previous values.
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}
		
    	if(isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		
    	// Labels the verse button from versePosition, which readVerses has reset to 0.
    	mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));
		
		// Audio follows the chapter: playing audio restarts with the new chapter's file, and
		// otherwise only the button visibility is refreshed.
		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}
		
		return true;
	}

    /**
     * At or past the last chapter of a book, it moves to chapter 1 of the next book. At book index
     * 65, the last of 66, it shows a notice and returns false; a failed load restores book and
     * chapter and still returns true.
     */
    boolean moveToNextChapter() {
  		
    	mCameToLast = false;
  		
  		int currentBookIndex = Util.gSelectedBookIndex;
  		int currentChapter = Util.gSelectedChapter;
  		int chapterBeforeMove = currentChapter;

		if (currentChapter >= Util.numOfChapters[Util.gSelectedBookIndex]) {
			if (Util.gSelectedBookIndex == 65) {
				
				if(currentChapter > Util.numOfChapters[Util.gSelectedBookIndex]){
					currentChapter = Util.numOfChapters[Util.gSelectedBookIndex];
				}
				
				Util.showMessage(
						this,
						getResources().getString(R.string.text_notice),
						getResources()
								.getString(
										R.string.text_already_last_chapter));
				setShourtCut();
				return (false);
			} else {
				// Chapter 0 plus the shared increment below gives chapter 1 of the next book.
				currentChapter = 0;
				++Util.gSelectedBookIndex;
			}

		}
		
		Util.gSelectedChapter = currentChapter + 1;

		if (readVerses(CHANGE_CHAPTER)) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
			vf.showNext();
		} else{
			Util.gSelectedBookIndex = currentBookIndex;
			Util.gSelectedChapter = chapterBeforeMove;
		}
		
		if(isFromSomeWhere)
			Util.saveCurentReadingPositionInSpecialCase(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		else
			Util.saveCurentReadingPosition(this, Util.gSelectedBookIndex + 1, Util.gSelectedChapter, versePosition);
		
		mVerseSelectBtn.setText(getVersePositionInfo(true, versePosition));
		
		if (audioIsPlaying()) {
			audioReset();
			audioStart();
		} else {
			audioReset();
		}
		
		return true;
	}

    void moveToOther(){
    	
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
     * RINGER_MODE_SILENT here only marks that onResume did not switch the ringer.
     */
    int ringerModeBeforeResume = AudioManager.RINGER_MODE_SILENT;
    
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		
    	switch(keyCode){ 
	  	    case KeyEvent.KEYCODE_BACK:
	  	    	
	  	    	// With auto backup on, an export task starts before finishing, followed by a 500
	  	    	// ms sleep on the UI thread and a notice; without external storage only a notice
	  	    	// is shown.
	  	    	if (settings.getBoolean("autobackup_preference", false)) {
	  	    		if (Util.isExternalStorageAvail()) {
					ExportDBTask runner = new ExportDBTask();
					runner.setContext(act);
					runner.execute();
					
					SystemClock.sleep(500);
					Util.showMessage(act,
						act.getResources().getString(R.string.text_notice), act
								.getResources().getString(
										R.string.text_backup_started));
	  	    		} else {
	  	    			Util.showMessage(act,
									act.getResources().getString(
											R.string.text_notice), act
											.getResources()
											.getString(
													R.string.text_no_available_sd));
	  	    		}

	  	    	}

				audioStop();
	  	        
	  	        finish(); 
	  	        
	  	        return super.onKeyDown(keyCode, event);
	  	        
	  	    // Volume keys scroll unless mode 3 is set or audio is playing; then the key goes to
	  	    // the system and changes volume.
	  	    case KeyEvent.KEYCODE_VOLUME_UP:
	  	    	if(mVolumeKeyOption != 3 && !audioIsPlaying())
	  	    		return movingUP();
	  	    	break;
	
  	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
  	    		if(mVolumeKeyOption != 3 && !audioIsPlaying())
  	    			return movingDown();
  	    		break;

	  	    default:
	  	    	
	  	    	break;
	  	        
    	}
  	    return super.onKeyDown(keyCode, event);
  	}
    
    /**
     * Mode 1 scrolls up one row; mode 2 places the current first row at the list's bottom edge,
     * paging up; mode 4 goes straight to the previous chapter. With the top row already first,
     * modes 1 and 2 also move to the previous chapter.
     */
    boolean movingUP(){
    	
    	int currentFirstPosition;
    	ListView currentListView;
		
		if (vf.getDisplayedChild()==0)
			currentListView = lvFirst;
		else 
			currentListView = lvSecond;
			
		currentFirstPosition = currentListView.getFirstVisiblePosition();
		
		int positionForVerseBtn = 0;
		
		if (mVolumeKeyOption == 1){
			positionForVerseBtn = currentFirstPosition - 1;
			
			currentListView.setSelectionFromTop(currentFirstPosition - 1, 0);
			
		}else if (mVolumeKeyOption == 2){
			
			positionForVerseBtn = currentFirstPosition;
			
			currentListView.setSelectionFromTop(currentFirstPosition, currentListView.getHeight());
			
		}else if (mVolumeKeyOption == 4){
			moveToPreChapter();
			return (true);
		}	
		
		if (currentFirstPosition == 0) {
			moveToPreChapter();
		}
		
		mCameToLast = false;
		
		mVerseSelectBtn.setText(getVersePositionInfo(true, positionForVerseBtn));
		
		return true;
    }
    
    /**
     * A press after the last row was reached turns the chapter. Otherwise mode 1 moves down one
     * row, mode 2 brings the last visible row to the top, and mode 4 turns the chapter.
     */
    boolean movingDown(){
    	
    	int currentLastPosition;
    	ListView currentListView;
    	
    	if (vf.getDisplayedChild()==0)
			currentListView = lvFirst;
		else 
			currentListView = lvSecond;
			
		
		if (mCameToLast) {
			mCameToLast = false;
			moveToNextChapter();
		} else {
			currentLastPosition = currentListView.getLastVisiblePosition();
			
			int positionForVerseBtn = 0;
			
			if (mVolumeKeyOption == 1){
				
				positionForVerseBtn = currentListView.getFirstVisiblePosition();
				
				currentListView.setSelectionFromTop(currentListView.getFirstVisiblePosition() + 1, 0);
			}else if (mVolumeKeyOption == 2){
				
				positionForVerseBtn = currentLastPosition;
				
				currentListView.setSelectionFromTop(currentLastPosition, 0);
				
			}else if (mVolumeKeyOption == 4){
				moveToNextChapter();
				return (true);
			}
				
			// Uses the last row position from before this press: if the final row was already
			// visible, mCameToLast is armed and a notice says the next press changes chapter.
			if ((currentListView.getAdapter().getCount() == (currentLastPosition + 1) && !mCameToLast)) {
				mCameToLast = true;
				
				if(mIsAutoReadCheck)
					Util.showMessage(
							this,
							Util.COUNTLIMIT_text_vol_down_next_chapter,
							getResources().getString(R.string.text_notice),
							getResources().getString(R.string.text_vol_down_next_chapter)
									+ " "
									+ getResources().getString(
											R.string.text_auto_read_check), Toast.LENGTH_SHORT);
				else
					Util.showMessage(
							this,
							Util.COUNTLIMIT_text_vol_down_next_chapter,
							getResources().getString(R.string.text_notice),
							getResources().getString(
									R.string.text_vol_down_next_chapter), Toast.LENGTH_SHORT);
			}
				
			mVerseSelectBtn.setText(getVersePositionInfo(true, positionForVerseBtn));
		}
		
		return true;
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		 if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !audioIsPlaying())
				movingAdjust();
         
 		return super.onKeyUp(keyCode, event);
 	}

 	/**
 	 * In mode 2, after volume-up is released, the list is repositioned to start one row after its
 	 * first visible row, except at the very top.
 	 */
 	@SuppressWarnings("deprecation")
	void movingAdjust(){
 		
 		if (mVolumeKeyOption == 2){
 			
 			int offset;
 			
 			if (vf.getDisplayedChild()==0)
 				offset = (lvFirst.getFirstVisiblePosition() == 0) ? 0 : 1;
 			else
 				offset = (lvSecond.getFirstVisiblePosition() == 0) ? 0 : 1;
 			
 			if (vf.getDisplayedChild()==0)
 				lvFirst.setSelectionFromTop(lvFirst.getFirstVisiblePosition() + offset, 0);	
 			else
 				lvSecond.setSelectionFromTop(lvSecond.getFirstVisiblePosition() + offset, 0);
 		}
 	}
    
    /**
     * Turns accelerometer tilt into synthetic drags on the displayed list. The reading is y in
     * natural orientation and x otherwise, minus ten times the previous value of that axis. Below
     * -20, or always with manual speed, a down-move-up drag is sent at most once per motion
     * interval. Above 20 with automatic speed, a cancel and a quick drag are sent on every
     * reading.
     */
    private void updateTV(float x, float y, float z)
	{
		float newValue = 0;
		
		float thisX = x - oldX * 10;
		float thisY = y - oldY * 10;
		
		// ROTATION_0 means the natural orientation, where y is the tilt axis used.
		if(((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation() == Surface.ROTATION_0)
			newValue = thisY;
		else
			newValue = thisX;
		
		currentListView = (vf
				.getDisplayedChild() == 0) ? lvFirst
				: lvSecond;
		
		long now = SystemClock.uptimeMillis();
		
		int motionInerval = getMotionInterval(newValue);
		
		float mmToMovePerTimeUnit = 1.5f;
		
		if(newValue < -20 || !autoScrollAutoSpeed){
			
			// No step is sent while a real finger is down, so synthetic and real drags never mix.
			if(now - scrollStartTime >= motionInerval && !myTouching){
				
		    	// Raised while dispatching so the touch listener ignores these events.
		    	autoScrolling = true;
		        
				scrollStartTime = now;  
	  	        
		  		
		        // Each step presses at (10, 100) scaled pixels, then moves and releases 1.5 mm
		        // higher, adjusted for touch slop, motionInerval ms later.
		        currentListView.dispatchTouchEvent(
		        		MotionEvent.obtain(
		        				now, now, MotionEvent.ACTION_DOWN,
		        				Util.getScaledPixel(10),
		        				Util.getScaledPixel(100), 
		        				0
		        		)
		        );
		        currentListView.dispatchTouchEvent(
		        		MotionEvent.obtain(
		        				now + motionInerval, now + motionInerval, MotionEvent.ACTION_MOVE,
		        				Util.getScaledPixel(10),
		        ( Util.getScaledPixel(100) - 
		        		Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit,
		        				ViewConfiguration.get(this).getScaledTouchSlop())), 
		        				0 
		        		)
		        );
		        currentListView.dispatchTouchEvent(
		        		MotionEvent.obtain(
		        				now + motionInerval, now + motionInerval, MotionEvent.ACTION_UP,
		        				Util.getScaledPixel(10),
		        ( Util.getScaledPixel(100) - 
		        		Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit,
		        				ViewConfiguration.get(this).getScaledTouchSlop())), 
		        				0 
		        		)
		        );
		        
		        autoScrolling = false;
			}
		}
		
		if(newValue > 20 && autoScrollAutoSpeed && !myTouching){
			
			autoScrolling = true;
  	        
	        // ACTION_CANCEL ends any drag still in progress in the list before the new one begins.
	        currentListView.dispatchTouchEvent(
	        		MotionEvent.obtain(
	        				now, now + 50 + 2, MotionEvent.ACTION_CANCEL,
	        				0,
	        				0, 
	        				0 
	        		)
	        ); 
	        currentListView.dispatchTouchEvent(
	        		MotionEvent.obtain(
	        				now, now, MotionEvent.ACTION_DOWN,
	        				Util.getScaledPixel(10),
	        				Util.getScaledPixel(100), 
	        				0
	        		)
	        );
	        currentListView.dispatchTouchEvent(
	        		MotionEvent.obtain(
	        				now + 50, now + 50, MotionEvent.ACTION_MOVE,
	        				Util.getScaledPixel(10),
	        ( Util.getScaledPixel(100) - 
	        		Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit,
	        				ViewConfiguration.get(this).getScaledTouchSlop())), 
	        				0 
	        		)
	        );
	        currentListView.dispatchTouchEvent(
	        		MotionEvent.obtain(
	        				now + 52, now + 52, MotionEvent.ACTION_UP,
	        				Util.getScaledPixel(10),
	        ( Util.getScaledPixel(100) - 
	        		Util.getAcceptablePixelsForTouchMoveByConsideringTouchSlope(mmToMovePerTimeUnit,
	        				ViewConfiguration.get(this).getScaledTouchSlop())), 
	        				0 
	        		)
	        );
	        
	        autoScrolling = false;
			
		}
		
		// Stores this reading for the next call's difference.
		oldX = x;
		oldY = y;
	}
	 
	/**
	 * With automatic speed, a more negative reading gives a shorter interval, from 135 ms above
	 * -30 down to 50 ms at -65 or below; for example, -47 gives 90. Manual speed returns
	 * mAutoScrollSpeed.
	 */
	int getMotionInterval(float yCoordinate){
		
		int motionInterval = 50;
		
		if(autoScrollAutoSpeed)
		{
	
			if(yCoordinate > -30)
				motionInterval = 135;
			else if(yCoordinate > -40)
				motionInterval = 120;
			else if(yCoordinate > -45)
				motionInterval = 105;
			else if(yCoordinate > -50)
				motionInterval = 90;
			else if(yCoordinate > -55)
				motionInterval = 75;
			else if(yCoordinate > -60)
				motionInterval = 60;
			else if(yCoordinate > -65)
				motionInterval = 50;
		}
		else
			motionInterval = mAutoScrollSpeed;
		
		return motionInterval;
	}
    
    /**
     * The search key opens this app's search screen for the current book instead of the system
     * search dialog.
     */
    @Override
  	public boolean onSearchRequested() {
    	 Intent i = new Intent(this, SearchView.class);
		 i.putExtra("selectedBookIndex", Util.gSelectedBookIndex);
		 startActivity(i);
    	return(false);
  	}
    
	/**
	 * MediaPlayerControl methods called by mMediaController; each copes with a null player by
	 * doing nothing or returning 0 or false.
	 */
	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Always 0 for these files.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public int getCurrentPosition() {
		int position = 0;
		if ((mMediaPlayer != null)) {
			position = mMediaPlayer.getCurrentPosition();
		}

		return position;

	}

	public int getDuration() {
		return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
	}

	/**
	 * Any exception from the player is logged and reported as not playing.
	 */
	public boolean isPlaying() {

		boolean result = false;
		
		if (mMediaPlayer != null) {

			try {
				
				result = mMediaPlayer.isPlaying();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public void pause(){
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	/**
	 * show(0) keeps the controller visible until it is hidden explicitly.
	 */
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
			mMediaController.show(0);
		}
	}

	public void start() {
		if (mMediaPlayer != null)
			mMediaPlayer.start();
	}
	
	/**
	 * Connects the controller to this activity, anchors it, and maps its next and previous buttons
	 * to chapter moves, then shows it on a later main-loop pass.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {

		mMediaController.setMediaPlayer(this);
		mMediaController.setAnchorView(findViewById(R.id.verse_media_view));

		mMediaController.setPrevNextListeners(

				new View.OnClickListener() {
					public void onClick(View v) {
						moveToNextChapter();
					}
				},
				new View.OnClickListener() {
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
	 * At the end of a chapter's audio, it advances and plays the next chapter; at the last chapter
	 * of the last book moveToNextChapter returns false and playback stays stopped.
	 */
	public void onCompletion(MediaPlayer mp) {
		mMediaHandler.post(new Runnable() {

			public void run() {
				audioReset();
				if (moveToNextChapter())
					audioStart();
			}
		});

	}

	/**
	 * Stops playback and points mMp3FilePath at the current chapter's file from Util, showing the
	 * audio button only if that file exists.
	 */
	public void audioReset() {
		audioStop();

		mMp3FilePath = Util.getMp3FilePath();

		if (new File(mMp3FilePath).exists())
			mAudioButton.setVisibility(View.VISIBLE);
		else
			mAudioButton.setVisibility(View.GONE);

		mHeader.invalidate();

	}

	/**
	 * Plays the chapter file chosen by the last audioReset.
	 */
	public void audioStart() {
		
		audioStart(mMp3FilePath);
		
	}
	
	/**
	 * Does nothing for a missing file. A new player is created every call, so callers stop the old
	 * one first through audioStop or audioReset. A failed prepare is logged, and the controller is still shown.
	 */
	public void audioStart(String path) {	
			
			if (new File(path).exists()) {

				mMediaPlayer = new MediaPlayer();

				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setScreenOnWhilePlaying(true);

				try {

					mMediaPlayer.setDataSource(path);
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
	 * Releases the player and hides the controller; a null player means nothing is playing, so
	 * nothing happens.
	 */
	public void audioStop() {
		
		if (mMediaPlayer != null) {
			
			mMediaPlayer.setScreenOnWhilePlaying(false);
			
			try{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			mMediaController.setEnabled(false);
			mMediaController.hide();
			mMediaController.setVisibility(View.GONE);

		}

	}
	
	/**
	 * The same check as isPlaying but silent on errors. Key handlers and chapter moves use it to
	 * decide whether to scroll or restart audio.
	 */
	public boolean audioIsPlaying() {
		
		boolean result = false;
		
		if (mMediaPlayer != null) {
			
			try {
				
				result =  mMediaPlayer.isPlaying();
				
			} catch (Exception e) {
			}
			
		}
		
		return result;
	}

	/**
	 * Returns 0 for the controller's audio session query.
	 */
	public int getAudioSessionId() {
		return 0;
	}



}
