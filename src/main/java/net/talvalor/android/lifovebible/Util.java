/*
 * Keeps the reader's shared static state (current and selected version codes, colors, history,
 * data folder) and the helpers that read and change it. getBibleCodes builds and caches the
 * version code list from the version_code resource plus .lfa/.bdf files in gDataRoot, and
 * getVersionNames builds the matching name list so names and codes share indices.
 * getExistingBibleCode narrows those codes to versions whose data files are present, and
 * getOrderedVerCodeAndTextColor reorders them by the order stored in the database before dialogs
 * show them. Selections live in two code-to-boolean maps that are saved to and read from
 * SharedPreferences as comma-terminated lists. Many helpers read the static act field, which
 * setTitle and getDialog assign, so one of those must have run before helpers that use act.
 */
package net.talvalor.android.lifovebible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.zip.ZipFile;

import net.talvalor.android.lifovebible.database.ExportDBTask;
import net.talvalor.android.lifovebible.database.ImportDBTask;
import net.talvalor.android.lifovebible.dndlist.DndTransActivity;
import net.talvalor.android.lifovebible.util.DeleteAudioBible;
import net.talvalor.android.lifovebible.util.StrArrayListCaseInsensitive;

/**
 * Holds only static members, so every screen reads and writes the same values; nothing here is
 * tied to an instance.
 */
public class Util {
	final static float gDefaultWidgetTextSize = 15f; 

	/* the translation server; the system property lifovebible.serverRoot points it elsewhere */
	static String serverRoot = System.getProperty("lifovebible.serverRoot", "https://downloads.example/data/");
	
	/**
	 * Name of the subfolder of gDataRoot that getExistingBibleCode also searches for .lfa files.
	 */
	final static String subFolderNameForNonFreeData = "restrict";
	
	/* external storage - lfa (zip file) folder */
	public static String gDataRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bible";
	
	/* external storage - audio folder */
	public static String gMP3Root = gDataRoot + File.separator + "mp3";
	
	final static int GET_BOOK_INDEX = 0;
	final static int GET_CHAPTER = 1;
	final static int GET_VERSE = 2;

	/* Underline type */
	final static int ONLY_UNDERLINE = 0;
	/**
	 * Values of gUnderlineType; readStylePreferences parses the stored "underline_preferences"
	 * string into one of these.
	 */
	final static int ONLY_HIGHLIGHT = 1;
	final static int BOTH_UNDERLINE_HIGHLIGHT = 2;
	final static int ONLY_FONTCOLOR = 3;
	final static int BOTH_HIGHLIGHT_FONTCOLOR = 4;
	/**
	 * Defaults for gUnderlineColor, gHighlightColor, gMemoColor and gTextColor;
	 * readStylePreferences falls back to the current values, which start from these.
	 */
	final static int DEFAULT_UNDERLINE_COLOR = Color.rgb(235,200,61);
	final static int DEFAULT_HIGHTLINE_COLOR = Color.rgb(51,51,0);
	final static int DEFAULT_MEMO_COLOR = Color.GREEN;
	final static int DEFAULT_TEXT_COLOR = Color.LTGRAY;
	
	static int gUnderlineColor = DEFAULT_UNDERLINE_COLOR;
	static int gHighlightColor = DEFAULT_HIGHTLINE_COLOR;
	/**
	 * Alpha used when gColorForChecked and gColorForReading are built at class load; changing it
	 * later does not recolor those two values.
	 */
	static int gTransparentOffset = 255; // 255 - opaque, 50 - almost transparent
	static int gColorForChecked = Color.argb(gTransparentOffset,158,55,55);
	static int gColorForReading = Color.argb(gTransparentOffset,186,87,87);

	/* Text View Option */
	public static  int gTextColor = Color.LTGRAY;
	public static  int gMemoColor = DEFAULT_MEMO_COLOR;
	public static  int gBackgroundColor = Color.BLACK;
	public static  int gVerseDividerColor = Color.DKGRAY;
		
	/* Underline and Highlight Option */
	public static HashMap<String,Integer> gVerTextColor = new HashMap<String,Integer>();
	/**
	 * Starts as both underline and highlight; replaced by the stored preference in
	 * readStylePreferences.
	 */
	static int gUnderlineType = BOTH_UNDERLINE_HIGHLIGHT;
	
	/* Dialog ids */
	final static int SEL_VER = 0;
	/**
	 * Dialog ids are the case labels of getDialog; each color id is also handed to ColorDialog
	 * with the color it edits.
	 */
	final static int SET_DIR = 1;
	final static int HELP = 3;
	final static int FONTCOLOR_ID = 5;
	final static int BACKGROUND_ID = 6;
	final static int SEL_ONE_VER = 7;
	final static int UNDERLINE_ID = 9;
	final static int HIGHLIGHT_ID = 10;
	final static int DATAROOT_ID = 11;
	static final int WIDGET_TEXTCOLOR_ID = 12;
	final static int DB_BACKUP = 13;
	final static int DB_RESTORE = 14;
	final static int READCOLOR_ID = 15;
	final static int READINGCOLOR_ID = 16;
	public static final int VER_TEXT_COLOR_ID = 17;
	final static int VERSEDIVIDERCOLOR_ID = 18;
	final static int SEARCH_DEFAULT_ID = 19;
	final static int DEL_VER = 20;
	final static int UPDATE_BIBLE_DATA = 21;
	static final int WIDGET_TEXTSIZE_ID = 22;
	final static int MEMOCOLOR_ID = 101;
	final static int DEL_BIBLEAUDIO = 201;
	
	/**
	 * Widget display modes: a random verse or a chosen one.
	 */
	static final int WIDGET_RANDOM_DISPLAY = 0;
	static final int WIDGET_SELECTED_DISPLAY = 1;
	
	/* Search range option */
	final static int SEARCH_DEFAULT_OPTION_CURRENT_SELECTED = 0;
	/**
	 * Indices into the search-range list built in getDialog for SEARCH_DEFAULT_ID; the stored
	 * "DefaultSearchOption" value is one of these or a single-book index at 18 and above.
	 */
	final static int SEARCH_DEFAULT_OPTION_RECENT = 1;
	final static int SEARCH_DEFAULT_OPTION_ALL = 2;
	final static int SEARCH_DEFAULT_OPTION_OT = 3;
	final static int SEARCH_DEFAULT_OPTION_NT = 4;
	final static int SEARCH_DEFAULT_OPTION_MOSES = 5;
	final static int SEARCH_DEFAULT_OPTION_HIST = 6;
	final static int SEARCH_DEFAULT_OPTION_POET = 7;
	final static int SEARCH_DEFAULT_OPTION_MAJ_PROPHET = 8;
	final static int SEARCH_DEFAULT_OPTION_MNR_PROPHET = 9;
	final static int SEARCH_DEFAULT_OPTION_GOSPEL = 10;
	final static int SEARCH_DEFAULT_OPTION_NT_HIST = 11;
	final static int SEARCH_DEFAULT_OPTION_PAUL_LETTER = 12;
	final static int SEARCH_DEFAULT_OPTION_GEN_LETTER = 13;
	final static int SEARCH_DEFAULT_OPTION_PRISON_LETTER = 14;
	final static int SEARCH_DEFAULT_OPTION_PASTOR_LETTER = 15;
	final static int SEARCH_DEFAULT_OPTION_COM_LETTER = 16;
	final static int SEARCH_DEFAULT_OPTION_REV = 17;
	/**
	 * First list index of the single books: 18 fixed entries (indices 0 to 17) come before them,
	 * so book index b sits at 18 + b.
	 */
	final static int SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET = 18;
	/**
	 * The first book-category entry (SEARCH_DEFAULT_OPTION_MOSES) is at index 5; indices 0 to 4
	 * are the general ranges before the categories.
	 */
	final static int SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET_FOR_BEFORE_CATEGORY = 5;
	
	/* Settings option */
	final static int SETTINGS_HIDE_NAVIGATION_BAR = 1;
	/**
	 * Navigation bar layouts, numbered from 1; each value names which of the verse, chapter and
	 * history bars are shown.
	 */
	final static int SETTINGS_ONLY_VERSE_BAR = 2;
	final static int SETTINGS_ONLY_CHAPTER_BAR = 3;
	final static int SETTINGS_BOTH_VERSE_CH_BAR = 4;
	final static int SETTINGS_ONLY_HISTORY_BAR = 5;
	final static int SETTINGS_BOTH_VERSE_HISTORY_BAR = 6;
	final static int SETTINGS_BOTH_CH_HISTORY_BAR = 7;
	final static int SETTINGS_ALL_CH_VERSE_HISTORY_BAR = 8;
	/**
	 * Volume key behaviors: move one verse, one screen, one chapter, or nothing.
	 */
	final static int SETTINGS_VOLUME_KEY_ONE_VERSE = 1;
	final static int SETTINGS_VOLUME_KEY_ONE_SCREEN = 2;
	final static int SETTINGS_VOLUME_KEY_NONE = 3;
	final static int SETTINGS_VOLUME_KEY_ONE_CHAPTER = 4;
	
	static Boolean[] checked;

	public static boolean openedNewWindowWhenSelectingChapter = false;
	
	/* for multi_chapter_list_preference */
	public static int numOfViewerColumns = 2;
	/**
	 * Flags shared between screens; they are read and reset outside these helpers.
	 */
	static boolean isFromVerseTable = false;
	
	static boolean isPopmenuEnabled = true;
	
	/**
	 * Activity used by most helpers here for resources, assets, preferences and starting
	 * activities; it stays null until setTitle or getDialog assigns it, and helpers that read it
	 * need it set first.
	 */
	static Activity act;
	
	/* Book name Option */
	final static int BOOKNMAEOPT2_KOR = 1;
	/**
	 * The second book-name option uses its own numbering: ENG is 0 and KOR is 1 here, the reverse
	 * of the first option, and NONE (6) gives no second name.
	 */
	final static int BOOKNMAEOPT2_ENG = 0;
	final static int BOOKNMAEOPT2_CATH = 2;
	static final int BOOKNMAEOPT2_KOR_ACM = 3;
	final static int BOOKNMAEOPT2_ENG_ACM = 4;
	final static int BOOKNMAEOPT2_CATH_ACM = 5;
	final static int BOOKNMAEOPT2_NONE = 6;
	final static int BOOKNMAEOPT2_CHN_SIMP = 7;
	final static int BOOKNMAEOPT2_CHN_TRAD = 8;
	final static int BOOKNMAEOPT2_RUS = 9;
	final static int BOOKNMAEOPT2_FIN = 10;
	final static int BOOKNMAEOPT2_ARB =11;
	final static int BOOKNMAEOPT2_ARB_ACM =12;
	
	/**
	 * Numbering for the first book-name option, parsed from the "booknameoption1_preference"
	 * string in getArrayForBookNameOption1.
	 */
	final static int BOOKNMAEOPT1_KOR = 0;
	final static int BOOKNMAEOPT1_ENG = 1;
	final static int BOOKNMAEOPT1_CATH = 2;
	final static int BOOKNMAEOPT1_KOR_ACM = 3;
	final static int BOOKNMAEOPT1_ENG_ACM = 4;
	final static int BOOKNMAEOPT1_CATH_ACM = 5;
	final static int BOOKNMAEOPT1_RUS = 6;
	final static int BOOKNMAEOPT1_CHN_SIMP = 7;
	final static int BOOKNMAEOPT1_CHN_TRAD = 8;
	final static int BOOKNMAEOPT1_FIN = 9;
	final static int BOOKNMAEOPT1_ARB = 10;
	final static int BOOKNMAEOPT1_ARB_ACM = 11;
	
	
	/**
	 * Boxed flags shared across screens for cancelled initial download/update and for showing
	 * restart alerts per panel layout.
	 */
	static Boolean gInitialDownloadCancelled = false;
	static Boolean gInitialDataUpdateCancelled = false;
	static Boolean gPhoneRestart = true; // for Alert status
	static Boolean gPhoneRestart3X2 = true; // for Alert status - three horizontal panel - two vertical panel
	static Boolean gPhoneRestart2X2 = true; // for Alert status - two horizontal panel - two vertical panel
	static Boolean gPhoneRestart2X1 = true; // for Alert status - two horizontal panel - one vertical panel
	static Boolean gPhoneRestart3X1 = true; // for Alert status - three horizontal panel - one vertical panel
	
	
 	/**
 	 * Chapter totals: 929 in the first part plus 260 in the second gives 1189; numOfChapters below
 	 * holds one count for each of the 66 books, in book order.
 	 */
 	final static int NUM_OF_CHAPTERS = 1189;
 	final static int NUM_OF_CHAPTERS_OT = 929;
 	final static int NUM_OF_CHAPTERS_NT = 260;
 	
 	
	/* number of chapters per book */
	public final static int[] numOfChapters = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25,
		29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7,
		3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4,
		4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};	
	
	/**
	 * Zero-based book index; getMp3FilePath adds 1 and pads to two digits, so index 0 becomes
	 * "01".
	 */
	static int gSelectedBookIndex = 0;
	/**
	 * One-based chapter number, written into audio file names without padding.
	 */
	static int gSelectedChapter = 1;
	
	/* history */
	static final int HISTORY_MAX_SIZE = 20;
	/**
	 * Plain separator between verses; VERSE_SEPERATOR_EXPR is the same text escaped for regex
	 * calls such as String.split, since "|" alone is alternation.
	 */
	static final String VERSE_SEPERATOR = "||";
	public final static String VERSE_SEPERATOR_EXPR = "\\|\\|";
	/**
	 * History entries as "book,chapter,verse" lines; getTargetHistory loads them from
	 * historyFileName when the list is empty and saveHistoryNavi writes them back.
	 */
	static ArrayList<String> historyLines = new ArrayList<String>();
	/**
	 * Index into historyLines of the entry being shown; saveHistoryNavi rewrites that entry and
	 * clamps this index into range.
	 */
	static int currentHistory = 0;
	static boolean navigatingHistory = false;
	static boolean fromOneSelect = false;
	static boolean fromChapterSelectorDialog = false;

	/* chapter view */
	static float gTextSize = 20;
	/* memo size rate */
	static float gMemoSizeRate = 0.8f;
	/* small verse numbers */
	static boolean gSmallVerseNum = true;	
	/* line spacing */
	static float gLineSpacing = 0;
	static float gVerseItemSapcing = 0;
	
	/**
	 * Typefaces are created from assets on first use and cached here, so each font file is read at
	 * most once per process.
	 */
	static Typeface fontHebrew = null;
	static Typeface fontArabic = null;
	static Typeface fontThai = null;
	
	/**
	 * Fallback version code; BibleVer starts from it and is replaced once preferences or installed
	 * data are read.
	 */
	static String initialBibleVer = "korktv";
	static String BibleVer = initialBibleVer;	
	/**
	 * Version picked in the single-choice dialog but not yet confirmed; the OK button copies it
	 * into BibleVer.
	 */
	static String selectingBibleVer;
	/**
	 * Version remembered by the single-choice dialog; it is preselected there and saved as
	 * "BibleVerForListDialog".
	 */
	static String BibleVerForListDialog = BibleVer;
	
	static String[] gArrayForBookNameOption1;
	static String[] gArrayForBookNameOption1ForDialogBookList;
	/**
	 * Second book-name array, or null when that option is NONE; getBookPositionByBookName adds it
	 * in parentheses when present.
	 */
	static String[] gArrayForBookNameOption2;
	// hashmap for bible selection
	static HashMap<String, Boolean> isSelectedBibles;
	/**
	 * Selection map for multi-column lists, kept apart from isSelectedBibles and saved under
	 * "isSelectedBiblesForMultiList".
	 */
	static HashMap<String, Boolean> isSelectedBiblesForMultiList;
	static String[] strList;
	static String[] strVerCodeList;
	static String[] existingBibleNames;
	/**
	 * Checked flags for the multi-choice dialogs, index-aligned with existingBibleNames and
	 * tempBibleCodes; the OK handlers read the checks from this array, since the item listeners do
	 * nothing.
	 */
	static boolean[] existingSelectedBibleFlag;

	/**
	 * Codes behind the current multi-choice dialog, in display order; index i here is row i of
	 * existingBibleNames.
	 */
	static ArrayList<String> tempBibleCodes;
	
	/**
	 * Cached code list; null forces getBibleCodes to rebuild it from the resource and a folder
	 * scan, so code that deletes data or moves gDataRoot sets it to null.
	 */
	protected static ArrayList<String> mBibleCodes = null;
	/**
	 * Cached names aligned by index with mBibleCodes; getBibleCodes clears it whenever it rebuilds
	 * the codes.
	 */
	protected static String[] mBibleNames = null;

	/**
	 * Search-range row picked in the SEARCH_DEFAULT_ID dialog; saved only when OK is pressed.
	 */
	static int selectingSearchRange = 0;
	static final int READ_ALL = 0;
	static final int READ_NOTHING = 3;
	static final int READING = 2;
	/**
	 * addRecentExceptions keeps at most this many entries, dropping the oldest first.
	 */
	final static int MAX_EXCEPTION_SIZE = 2;
	final static int NONE = 1;
	final static int NO_ADD = 2;
	final static int NUM_FILES = 7;
	final static int DEFAULT_CHECK_TABLE = 1;
	
	/* colors */
	final static int BLACK = 0;
	final static int WHITE = 2;
	final static int RED = 3;
	final static int ORANGE = 4;
	final static int YELLOW = 5;
	final static int GREEN = 6;
	final static int BLUE = 7;
	final static int NAVY = 8;
	final static int PURPLE = 9;
	final static int BLACK_FLEX = 10;
	final static int WHITE_FLEX = 11;
	final static int RED_FLEX = 12;
	final static int ORANGE_FLEX = 13;
	final static int YELLOW_FLEX = 14;
	final static int GREEN_FLEX = 15;
	final static int BLUE_FLEX = 16;
	final static int NAVY_FLEX = 17;
	final static int PURPLE_FLEX = 18;
	
	/**
	 * Minimum size in bytes of each of the seven .bdf files for alreadyExist to count a version as
	 * present.
	 */
	final static int SMALLEST_FILE_SIZE = 300000; 
	/**
	 * Lower size bound for .bdf files used by getExistingBibleCode and getExistingBDFBibleCode; a
	 * file must be larger than this.
	 */
	final static int ACCEPTABLE_FILE_SIZE = 40000;
	/**
	 * Minimum .lfa size in bytes for alreadyExist; the code "grestp" is accepted at any size.
	 */
	final static int ACCEPTABLE_LFA_FILE_SIZE = 1300000;

	final static int NO_INTERNET = 0;
	final static int NO_SERVER = 1;
	final static int NEW_DOWNLOADABLES = 3;
	final static int DOWNLOAD_VER = 4;
	final static int NO_SELECT = 4;
	final static int DOWNLOAD_FAIL = 5;
	final static int DOWNLOAD_SUCCESS = 6;
	final static int NO_FILE = 7;
	final static int CANCEL_DOWNLOAD = 8;
	/**
	 * 30 minutes in milliseconds: 30 x 60 x 1000 = 1800000.
	 */
	final static int THIRTY_MINUTES = 1800000;
	/**
	 * Same value as Android's key code for the Enter key.
	 */
	final static int ENTER = 66;
	
	/**
	 * Last toast shown; showMessage reuses it so a new message replaces the visible one instead of
	 * queuing another.
	 */
	static Toast lastToast = null;
	/**
	 * Times each message text has been shown, keyed by the message string, for the count-limited
	 * showMessage overloads.
	 */
	static HashMap<String, Integer> cntToastMessageShowedUp = new HashMap<String, Integer>();
	static Integer COUNTLIMIT_text_vol_down_next_chapter = 1;
	
	/**
	 * Stack traces of the latest exceptions, added to the text of sendIssueReport.
	 */
	static ArrayList<String> recentExceptions = new ArrayList<String>();
	public static String historyFileNameWOExt = "histories";
	public static String historyFileName = historyFileNameWOExt + ".txt";
	
	/**
	 * Matches by substring of the display name against localized resource strings, so the name
	 * must contain the word for Hebrew, Arabic or Thai; Hebrew is tested first, and anything else
	 * gets the default typeface.
	 */
	static Typeface getTypeFaceByBibleVerName(String bibleVerName) {
		Typeface typeface;
		if (bibleVerName.contains(act.getResources().getString(R.string.text_hebrew))
				|| bibleVerName.contains(act.getResources().getString(R.string.text_hebrewwlc))
				|| bibleVerName.contains(act.getResources().getString(R.string.text_hebrewbhs))) {
			if (fontHebrew == null) {
				fontHebrew = Typeface.createFromAsset(act.getAssets(), "fonts/hebrew.ttf");
			}
			typeface = fontHebrew;
		} else if (bibleVerName.contains(act.getResources().getString(R.string.text_arabic))) {
			if (fontArabic == null) {
				fontArabic = Typeface.createFromAsset(act.getAssets(), "fonts/arabic.ttf");
			}
			typeface = fontArabic;
		} else if (bibleVerName.contains(act.getResources().getString(R.string.text_thai))) {
			if (fontThai == null) {
				fontThai = Typeface.createFromAsset(act.getAssets(), "fonts/thai.ttf");
			}
			typeface = fontThai;
		} else {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}
	
	static Typeface getTypeFaceByBibleVerCode() {
		Typeface typeface;
		// Same font choice as above but from exact code matches on BibleVer, so it needs BibleVer
		// set and act assigned for the asset lookup.
		if (BibleVer.equals("hebmod") || BibleVer.equals("hebrewwlc") || BibleVer.equals("hebrewbhs")) {
			if (fontHebrew == null) {
				fontHebrew = Typeface.createFromAsset(act.getAssets(), "fonts/hebrew.ttf");
			}
			typeface = fontHebrew;
		} else if (BibleVer.equals("arabic")) {
			if (fontArabic == null) {
				fontArabic = Typeface.createFromAsset(act.getAssets(), "fonts/arabic.ttf");
			}
			typeface = fontArabic;
		} else if (BibleVer.equals("thai")) {
			if (fontThai == null) {
				fontThai = Typeface.createFromAsset(act.getAssets(), "fonts/thai.ttf");
			}
			typeface = fontThai;
		} else {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}
	
	/**
	 * Makes sure BibleVer names an installed version; returns false when no version data exists at
	 * all, leaving BibleVer unchanged.
	 */
	static boolean setDefaultBibleVer(Activity act) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);

		SharedPreferences.Editor editor = settings.edit();
		
		if (isSelectedBibles == null){
			initIsSelectedBibles(act.getResources());
		}
		// With no version selected, the first installed code (in getBibleCodes order) becomes the
		// current version.
		if (isSelectedBibles.containsValue(true) == false) { 
			/* nothing selected: fall back to the first existing bible */
			ArrayList<String> existingBibleCodes = getExistingBibleCode(act);
			if (existingBibleCodes.size() == 0 ) return false;
			
			editor.putString("BibleVer", existingBibleCodes.get(0));
			BibleVer = existingBibleCodes.get(0);
			BibleVerForListDialog = BibleVer;
		}
		
		// If BibleVer's data files fail the alreadyExist size checks, switch to the first
		// installed version and mark it selected.
		if (alreadyExist(BibleVer) == false && isSelectedBibles != null) {
			/* data of the current bible is missing: select the first existing bible */
			ArrayList<String> existingBibleCodes = getExistingBibleCode(act);
			if (existingBibleCodes.size() == 0 )return false;
			editor.putString("BibleVer", existingBibleCodes.get(0));
			BibleVer = existingBibleCodes.get(0);
			BibleVerForListDialog = BibleVer;
			isSelectedBibles.put(BibleVer, true);
		}
		// Committing first, then the two save calls write the selection lists along with BibleVer
		// again.
		editor.commit();
		savePreferenceOfSelectedBibleVers(act);
		savePreferenceOfSelectedBibleVersForMultiList(act);

		return true;
	}

	/**
	 * Shows the app version and the names of the selected bibles in the title.
	 * @param act
	 */
	public static void setTitle(Activity act) {
		// Stored before anything else because getBibleCodes, getSelectedBibleVerions and other
		// helpers read Util.act.
		Util.act = act;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		// The default argument is evaluated before getString runs, so
		// getOneExistingBibleVerWhenNothingSelected scans the data folder and sets BibleVer even
		// when a stored value exists; the stored value then overwrites it.
		BibleVer = settings.getString("BibleVer", Util.getOneExistingBibleVerWhenNothingSelected());
		BibleVerForListDialog = settings.getString("BibleVerForListDialog", BibleVerForListDialog);
		String strBibVer = BibleVer;
		int selectedBibleCount = 0;
		String[] bibleCodes = getBibleCodes(act);
		
		// Counts selected versions; if the map is missing or has no true value it is reloaded from
		// preferences first. The unboxing in the comparison needs every code from getBibleCodes to
		// be a key, which getBibleCodes ensures when it rebuilds the list.
		for (int i = 0; i < bibleCodes.length; i++) {
			if (isSelectedBibles == null || isSelectedBibles.containsValue(true) == false){
				readPreferenceOfIsSelectedBibles(act);
			}
			if(isSelectedBibles.get(bibleCodes[i]) == true) {
				selectedBibleCount++;
			}
		}
		
		if (isSelectedBiblesForMultiList == null ) {
			initIsSelectedBiblesForMultiList(act.getResources());
		}
		
		String strAddtionalInfo = "";
		String selectedBibleNames = "";
		// With more than three selected versions only three names are shown, plus a count: for 5
		// selected, three names and then " + 2" followed by the text_trans string.
		int maxLimitToShow = 3;
		if (maxLimitToShow < selectedBibleCount) {
			for (int i = 0; i < maxLimitToShow; i++) {
				String bibleVer = getSelectedBibleVerions().get(i);
				selectedBibleNames  += getBibleVerName(act.getResources(), bibleVer) + " ";
			}
			strAddtionalInfo = " " + act.getResources().getString(R.string.text_plus) + " " + 
					(selectedBibleCount - maxLimitToShow) + 
					act.getResources().getString(R.string.text_trans);
		} else {
			// fromOneSelect is set by the single-version dialog; the title then shows only that
			// version, BibleVer takes it, and the flag is reset so the next call lists all
			// selections again.
			if (fromOneSelect == true) {
				strAddtionalInfo = "";
				strBibVer = BibleVerForListDialog;
				selectedBibleNames  = getBibleVerName(act.getResources(), strBibVer);	
				BibleVer = strBibVer;
				fromOneSelect = false;
			} else {
				for (String bibleVer : getSelectedBibleVerions()) {
					selectedBibleNames  += getBibleVerName(act.getResources(), bibleVer) + " ";
				}

			}	
		}
		
		// Title is "Ver." plus the app_ver string, the version names, and any "+ n" suffix.
		act.setTitle("Ver." + act.getResources().getString(R.string.app_ver) +" "+selectedBibleNames + strAddtionalInfo);
	}

	/**
	 * Sets a given title and also records the activity for later helpers.
	 */
	public static void setTitle(Activity act, String title) {
		Util.act = act;
		act.setTitle(title);
	}

	/**
	 * @param activity
	 * @param id
	 * @return the dialog for the id, or null for an unknown id
	 */
	public static Dialog getDialog(final Activity activity, int id) {
		// Assigned first because the builders and click handlers below read the static act.
		act = activity;
		Dialog dialog = null;
		switch (id) {

		// Deletion lists only .lfa files directly in gDataRoot (getExistingFreeBibleCode), so data
		// in the subfolder and .bdf-only versions are not offered here.
		case DEL_VER:
			ArrayList<String> arrLstExistingBibleCode = getExistingFreeBibleCode(activity);
			tempBibleCodes = getOrderedVerCodeAndTextColor(arrLstExistingBibleCode);
			existingBibleNames = getBibleNames(tempBibleCodes);
			// A fresh all-false array, so every deletion starts with nothing checked.
			existingSelectedBibleFlag = new boolean[existingBibleNames.length];

			// No deletable data: a plain notice with a close button instead of a list.
			if (existingBibleNames.length == 0) {
				dialog = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_menu_manage)
						.setTitle(R.string.menu_sel_ver)
						.setMessage(R.string.txt_no_bible)
						.setPositiveButton(
								R.string.alert_dialog_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				return dialog;
			} else {
				dialog = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_menu_manage)
						.setTitle(R.string.text_pref_bibledata_del)
						.setMultiChoiceItems(existingBibleNames,
								existingSelectedBibleFlag,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface arg0,
											int selectedButton, boolean isSelected) {

									}
								})
						.setPositiveButton(
								R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Row i maps to tempBibleCodes.get(i); for each checked
										// row the .lfa file and the seven numbered .bdf files
										// ("code1.bdf" to "code7.bdf") are deleted, and files that
										// are absent are simply skipped by File.delete.
										int countSelected = 0;
										for (int i = 0; i < existingSelectedBibleFlag.length; i++) {
											if (existingSelectedBibleFlag[i] == true) {
												String bibleCodeToBeDeleted = tempBibleCodes.get(i);
												
												/* delete the data files */
												File lfaFile = new File( gDataRoot
														+ File.separator + bibleCodeToBeDeleted + ".lfa");
												lfaFile.delete();
												for (int bdfIndex = 1; bdfIndex <= 7; bdfIndex++) {
													File bdfFile = new File( gDataRoot
															+ File.separator + bibleCodeToBeDeleted + bdfIndex + ".bdf");
													bdfFile.delete();
												}
												countSelected++;
											}
										}
										
										Util.showMessage(Util.act, Util.act.getResources().getString(R.string.text_notice), 
												countSelected + " " + Util.act.getResources().getString(R.string.text_translations_deleted));
										
										// Drops the cached code list so the next lookup rescans
										// the folder and codes found only from deleted files
										// disappear.
										mBibleCodes = null;
									}

								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				return dialog;
			}

		// Each color case passes the color being edited and its own id to ColorDialog.
		case MEMOCOLOR_ID:
			dialog = new ColorDialog(act, gMemoColor, MEMOCOLOR_ID);
			return dialog;
			
		case FONTCOLOR_ID:
			dialog = new ColorDialog(act, gTextColor, FONTCOLOR_ID);
			return dialog;
		case BACKGROUND_ID:
			dialog = new ColorDialog(act, gBackgroundColor, BACKGROUND_ID);
			return dialog;
		case UNDERLINE_ID:
			dialog = new ColorDialog(act, gUnderlineColor, UNDERLINE_ID);
			return dialog;
		case HIGHLIGHT_ID:
			dialog = new ColorDialog(act, gHighlightColor, HIGHLIGHT_ID);
			return dialog;
		
		case READCOLOR_ID:
			dialog = new ColorDialog(act, gColorForChecked,READCOLOR_ID);
			return dialog;
		case READINGCOLOR_ID:
			dialog = new ColorDialog(act, gColorForReading, READINGCOLOR_ID);
			return dialog;

		case VERSEDIVIDERCOLOR_ID:
			dialog = new ColorDialog(act, gVerseDividerColor, VERSEDIVIDERCOLOR_ID);
			return dialog;
			
		case WIDGET_TEXTCOLOR_ID:
			dialog = new ColorDialog(act, BibleWidgetConfigure.gTextColor,
					Util.WIDGET_TEXTCOLOR_ID);
			return dialog;
			
		// Uses the color stored for the version clicked in DndTransActivity; no entry or a stored
		// 0 falls back to the general text color.
		case VER_TEXT_COLOR_ID:
			int verTextColor = gTextColor;
			if (Util.gVerTextColor.get(DndTransActivity.mClickedVerCode)!= null) {
				verTextColor = Util.gVerTextColor.get(DndTransActivity.mClickedVerCode);
				if (verTextColor == 0) {
					verTextColor = gTextColor;
				}
			}
			dialog = new ColorDialog(act, verTextColor, VER_TEXT_COLOR_ID);
			return dialog;

		// Clearing the cache first makes the list reflect the files on disk right now.
		case SEL_VER:
			mBibleCodes = null;
			tempBibleCodes = getOrderedVerCodeAndTextColor(getExistingBibleCode(act));
			existingBibleNames = getBibleNames(tempBibleCodes);
			existingSelectedBibleFlag = new boolean[existingBibleNames.length];

			if (existingBibleNames.length == 0) {
				dialog = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_menu_manage)
						.setTitle(R.string.menu_sel_ver)
						.setMessage(R.string.txt_no_bible)
						.setPositiveButton(
								R.string.alert_dialog_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				return dialog;
			} else if (existingBibleNames.length == 1) {
				// With a single installed version it is preselected, so pressing OK keeps one
				// version selected.
				selectingBibleVer = getOrderedVerCodeAndTextColor(getExistingBibleCode(act)).get(0);
				existingSelectedBibleFlag[0] = true;
			} else {
				getSelectedIndex(activity.getResources(),BibleVer, getOrderedVerCodeAndTextColor(getExistingBibleCode(act)));
				// Checks are copied from the multi-list map; each listed code must be a key there,
				// which the init/update helpers ensure for every code from getBibleCodes.
				for (int i = 0; i < tempBibleCodes.size(); i++){
					existingSelectedBibleFlag[i] = isSelectedBiblesForMultiList.get(tempBibleCodes.get(i)).booleanValue();
				}
			}
			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle(R.string.menu_sel_ver)
					.setMultiChoiceItems(existingBibleNames,
							existingSelectedBibleFlag,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface arg0,
										int selectedButton, boolean isSelected) {

								}
							})
					.setPositiveButton(
							R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
									
									SharedPreferences.Editor editor = settings.edit();

									// The test looks at the selection map before this dialog's
									// checks are applied; when it holds any true value, the first
									// checked row in list order becomes BibleVer, otherwise
									// BibleVer is saved unchanged.
									if (isSelectedBibles.containsValue(true) == true) {
									for (int i = 0;i < existingSelectedBibleFlag.length; i++) {
										if (existingSelectedBibleFlag[i] == true) {
											editor.putString("BibleVer", tempBibleCodes.get(i));
											BibleVer = tempBibleCodes.get(i);
											break;
										}
										
									}
									} else {
										editor.putString("BibleVer", BibleVer);
									}
									editor.commit();
									int countSelected = 0;
									// Writes every row's check into both maps and counts the
									// checked rows.
									for (int i = 0;i < existingSelectedBibleFlag.length; i++) {
										isSelectedBibles.put(tempBibleCodes.get(i), existingSelectedBibleFlag[i]);
										isSelectedBiblesForMultiList.put(tempBibleCodes.get(i), existingSelectedBibleFlag[i]);
										if (existingSelectedBibleFlag[i] == true) {
											countSelected++;
										}
									}
									// Nothing checked: the current version stays selected in both
									// maps so there is always at least one selection.
									if (countSelected == 0) {
										isSelectedBibles.put(BibleVer, true);
										isSelectedBiblesForMultiList.put(BibleVer, true);
										countSelected = 1;
									} 
									savePreferenceOfSelectedBibleVers(act);
									savePreferenceOfSelectedBibleVersForMultiList(act);
									// On VerseList or VerseListOneColumn the follow-up runs only
									// if readVerses(0) returns true; on any other activity it runs
									// directly.
									if ((false == (act instanceof VerseList) || ((VerseList) act).readVerses(0) == true)
											&& (false == (act instanceof VerseListOneColumn) || ((VerseListOneColumn) act).readVerses(0) == true)) {
											String strAddtionalInfo = "";
											// The notice names BibleVer and adds the rest as a
											// count: with 3 checked it reads "+ 2" and the
											// text_trans string.
											if (1 < countSelected) {
											 strAddtionalInfo = " " + 
														act.getResources().getString(R.string.text_plus) + " " + 
														(countSelected - 1)+ act.getResources().getString(R.string.text_trans);
											}									
											Util.showMessage(Util.act, Util.act.getResources().getString(R.string.text_notice), Util.act.getResources().getString(R.string.text_changed_into_prefix) + getBibleVerName(
											act.getResources(), Util.BibleVer) + strAddtionalInfo
													+ act.getResources().getString(R.string.text_changed_into_postfix));
										Util.setTitle(Util.act);
										// onResume is called directly so these screens rebuild
										// with the new selection without being restarted.
										if (Util.act instanceof ChapterTable) {
											((ChapterTable) Util.act).onResume();
										}
										 if (Util.act instanceof BookList){
											((BookList) Util.act).onResume();
										}
									}
								}
							}).setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;

		case HELP:
			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.menu_help)
					.setMessage(R.string.txt_help)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;

		// Lets the user type a data folder; the edit box starts with the current gDataRoot.
		case DATAROOT_ID:
			// custom layout with an edit box for the data folder
			LayoutInflater factory = LayoutInflater.from(act);
			final View textEntryView = factory.inflate(
					R.layout.dataroot_edit, null);
			final EditText editText = (EditText) textEntryView
					.findViewById(R.id.dataroot);
			editText.setText(gDataRoot);

			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.txt_set_dataroot).setView(textEntryView)
					.setPositiveButton(R.string.alert_dialog_save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Surrounding spaces are trimmed; the path is stored as typed,
									// without checking that it exists.
									gDataRoot = editText.getText().toString().trim();

									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
									
									SharedPreferences.Editor editor = settings.edit();

									// Saved under "dataRoot", which readStylePreferences reads
									// back into gDataRoot.
									editor.putString("dataRoot", gDataRoot);
									editor.commit();
									
									// Clearing the cached code list makes the next lookup scan the
									// new folder. The audio folder moves with it.
									mBibleCodes = null;
									// The audio folder is always derived from the data folder, so
									// both move together.
									gMP3Root = gDataRoot + File.separator + "mp3";

								}
							})
					.setNeutralButton(R.string.alert_dialog_basic,
							new DialogInterface.OnClickListener() {
								// Resets to the "bible" folder on external storage and saves it
								// the same way as the save button.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* back to the default data folder */
									gDataRoot = (Environment
											.getExternalStorageDirectory()).getAbsolutePath()
											+ File.separator + "bible";

									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);

									SharedPreferences.Editor editor = settings.edit();

									editor.putString("dataRoot", gDataRoot);
									editor.commit();
									mBibleCodes = null;
									gMP3Root = gDataRoot + File.separator + "mp3";

								}

							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;

		case UPDATE_BIBLE_DATA:
			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(
							R.string.alert_update_bible_data)
					.setMessage(R.string.text_update_bible_data)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Starts the UpdateBibleData screen only after the user
									// confirms.
									Intent i = new Intent(act, UpdateBibleData.class);
								    act.startActivity(i);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;

		// The braces give this case its own scope, so its selectedIndex does not clash with the
		// one declared in the SEARCH_DEFAULT_ID case.
		case SEL_ONE_VER: {
			
			mBibleCodes = null;
			existingBibleNames = getBibleNames(getOrderedVerCodeAndTextColor(getExistingBibleCode(act)));

			if (existingBibleNames.length == 0) {
				dialog = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_menu_manage)
						.setTitle(R.string.menu_sel_one_ver)
						.setMessage(R.string.txt_no_bible)
						.setPositiveButton(
								R.string.alert_dialog_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				return dialog;
			} 
			
			int selectedIndex;
			// A single installed version is preselected and becomes the pending choice.
			if (existingBibleNames.length == 1) {
				selectingBibleVer = getOrderedVerCodeAndTextColor(getExistingBibleCode(act)).get(0);
				selectedIndex = 0;				
			} else {
				// getSelectedIndex returns -1 when BibleVerForListDialog is not installed, which
				// leaves no row checked; the pending choice still starts as BibleVerForListDialog,
				// so OK without tapping keeps it.
				selectedIndex = getSelectedIndex(activity.getResources(),BibleVerForListDialog, getOrderedVerCodeAndTextColor(getExistingBibleCode(act)));
				selectingBibleVer = BibleVerForListDialog;
			}
				
			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle(R.string.menu_sel_one_ver)
					.setSingleChoiceItems(existingBibleNames, selectedIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Maps the tapped display name back to a code through the full
									// name list: its index in getVersionNames is looked up in the
									// code list, which relies on names and codes sharing indices;
									// duplicate names resolve to the first.
									selectingBibleVer = getVersionCode(act.getResources(),getBibleIndex(act.getResources(),existingBibleNames[whichButton]));
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirms the pending choice as both the current and the
									// remembered single version, then persists it.
									BibleVer = selectingBibleVer;
									BibleVerForListDialog = BibleVer;
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
									
									SharedPreferences.Editor editor = settings.edit();
	
									editor.putString("BibleVer", selectingBibleVer);
									editor.commit();
	
									// Resets every selection to false so only the chosen version
									// ends up selected.
									Util.initIsSelectedBibles(act.getResources());
									isSelectedBibles.put(BibleVer, true);
									savePreferenceOfSelectedBibleVers(act);
									// Tells the next setTitle call to show just this version.
									fromOneSelect = true;
									if (false == (act instanceof VerseList) || ((VerseList) act).readVerses(0) == true) {
										if (false == (act instanceof VerseListOneColumn) || ((VerseListOneColumn) act).readVerses(0) == true) {
											Util.showMessage(Util.act,
													Util.act.getResources().getString(R.string.text_notice),
													Util.act.getResources().getString(R.string.text_changed_into_prefix) + getBibleVerName(
															act.getResources(), Util.selectingBibleVer)
															+ act.getResources().getString(R.string.text_changed_into_postfix));
											Util.setTitle(Util.act);
											if (Util.act instanceof ChapterTable) {
												((ChapterTable) Util.act).onResume();
											}
											 if (Util.act instanceof BookList){
												((BookList) Util.act).onResume();
											}
											 // Audio playback state is reset on the verse screens
											 // after a version change.
											 if (Util.act instanceof VerseList){
											((VerseList) Util.act).audioReset();
											 }
											 if (Util.act instanceof VerseListOneColumn){
												((VerseListOneColumn) Util.act).audioReset();
											 }
										}
									}
								}
								
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;
		}

		// Backup, restore and audio deletion share one pattern: check storage is mounted, start
		// the task with act as its context, pause the calling thread 500 ms, then show a notice.
		case DB_BACKUP:
			dialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.menu_db_backup)
				.setMessage(R.string.txt_db_backup)
				.setPositiveButton(R.string.menu_db_backup_run, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(isExternalStorageAvail()){
							ExportDBTask runner = new ExportDBTask();
							runner.setContext(act);
				            runner.execute();
				            SystemClock.sleep(500);
				    	Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_backup_started));
						}else{
							Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_no_available_sd));
						}
						}
					
					})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
					})
				
				.create();
				return dialog;
		case DB_RESTORE:
			dialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.menu_db_restore)
			.setMessage(R.string.txt_db_restore)
			.setPositiveButton(R.string.menu_db_restore_run, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(isExternalStorageAvail()){
						ImportDBTask runner = new ImportDBTask();
						runner.setContext(act);
						runner.execute();
						SystemClock.sleep(500);
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_resotre_started));
					}else{
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_no_available_sd));
					}
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
		
		.create();
		return dialog;
		case DEL_BIBLEAUDIO:
			dialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.text_pref_bibleaudiodata_delete)
			.setMessage(R.string.text_pref_bibleaudiodata_delete_summary)
			.setPositiveButton(R.string.menu_delete_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(isExternalStorageAvail()){
						DeleteAudioBible runner = new DeleteAudioBible();
						runner.setContext(act);
						runner.execute();
						SystemClock.sleep(500);
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.txt_delete_all_data));
					}else{
						Util.showMessage(act, act.getResources().getString(R.string.text_notice), act.getResources().getString(R.string.text_no_available_sd));
					}
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
		
		.create();
		return dialog;
		case SEARCH_DEFAULT_ID:

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
			
			// Sized for the 18 fixed range entries plus one entry per book: 18 + 66 = 84.
			String[] arrOptionList = new String[84];
			arrOptionList[0] = act.getResources().getString(R.string.text_pref_search_default_first_option);
			arrOptionList[1] = act.getResources().getString(R.string.text_pref_recent_search_range);
			arrOptionList[2] = act.getResources().getString(R.string.text_total);
			arrOptionList[3] = act.getResources().getString(R.string.text_ot);
			arrOptionList[4] = act.getResources().getString(R.string.text_nt);
			
			arrOptionList[5] = act.getResources().getString(R.string.text_moses);
			arrOptionList[6] = act.getResources().getString(R.string.text_hist);
			arrOptionList[7] = act.getResources().getString(R.string.text_poet);
			arrOptionList[8] = act.getResources().getString(R.string.text_maj_prophet);
			arrOptionList[9] = act.getResources().getString(R.string.text_mnr_prophet);
			
			arrOptionList[10] = act.getResources().getString(R.string.text_gospel);
			arrOptionList[11] = act.getResources().getString(R.string.text_nt_hist);
			arrOptionList[12] = act.getResources().getString(R.string.text_paul_letter);
			arrOptionList[13] = act.getResources().getString(R.string.text_gen_letter);
			arrOptionList[14] = act.getResources().getString(R.string.text_prison_letter);
			
			arrOptionList[15] = act.getResources().getString(R.string.text_pastor_letter);
			arrOptionList[16] = act.getResources().getString(R.string.text_com_letter);
			arrOptionList[17] = act.getResources().getString(R.string.text_rev);

			// the single books follow the categories
			final String bookNameOption1Preference = settings.getString("booknameoption1_preference", act.getResources().getString(R.string.default_book_name_option_1));
			// The book names follow the user's first book-name option and are also kept in
			// gArrayForBookNameOption1.
			gArrayForBookNameOption1 = getArrayForBookNameOption1(	bookNameOption1Preference);
			
			// Copies book b into row 18 + b, so the first book lands at index 18 and the 66th at
			// 83.
			for(int i = SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET;i < gArrayForBookNameOption1.length + SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET; i++) {
				arrOptionList[i] = gArrayForBookNameOption1[i-SEARCH_DEFAULT_OPTION_SPINNER_INDEX_OFFSET];
			}

			// The stored index is preselected and becomes the pending choice, so OK without
			// tapping saves it unchanged.
			int selectedIndex = settings.getInt("DefaultSearchOption", SEARCH_DEFAULT_OPTION_CURRENT_SELECTED);
			selectingSearchRange = selectedIndex;

			dialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle(R.string.text_pref_search_default_preference)
					.setSingleChoiceItems(arrOptionList, selectedIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// whichButton is the row index, which is also the value stored
									// under "DefaultSearchOption".
									selectingSearchRange = whichButton;
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
									
									SharedPreferences.Editor editor = settings.edit();
									/* search range */
									editor.putInt("DefaultSearchOption", selectingSearchRange);
									editor.commit();
	
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;

		// Unknown ids give null.
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * The server counts as reachable only if biblelist.txt opens and its first line parses as an
	 * integer; any failure, including an empty file where readLine gives null, yields false.
	 */
	static boolean isSeverAlive() {
		try (InputStream fin = new URL(serverRoot + "biblelist.txt").openStream()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fin));
			String thisLine = br.readLine();
			// the first line holds the number of files
			Integer.parseInt(thisLine);
			fin.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Reads biblelist.txt: the first line is the number N of entries and each following line is
	 * "code,url" or "code,url,name", the name defaulting to the code.
	 */
	static ArrayList<DownloadableBibleData> getDownloadableList(Resources res) {
		ArrayList<DownloadableBibleData> arrList = new ArrayList<DownloadableBibleData>();
		try (InputStream fin = new URL(serverRoot + "biblelist.txt").openStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(fin))) {
			String thisLine = br.readLine();
			// A bad count line throws and is caught below, giving an empty list.
			int numOfAvailableFiles = Integer.parseInt(thisLine);
			int i = 0;
			while ((thisLine = br.readLine()) != null) {
				/* code,url[,name] */
				String[] arrBibleData = thisLine.split(",");
				// A line with fewer than two fields throws; the catch below ends parsing and
				// returns the entries gathered so far.
				String bibleVer = arrBibleData[0];
				String dataURL = arrBibleData[1];
				String bibleName = arrBibleData.length < 3 ? bibleVer : arrBibleData[2];
				// Versions already installed (alreadyExist) are left out of the download list.
				if (!alreadyExist(bibleVer)) {
					arrList.add(new DownloadableBibleData(bibleVer, dataURL, bibleName));
				}
				// Every line read counts toward N, skipped ones included, so at most N entry lines
				// are read.
				if (numOfAvailableFiles == ++i) {
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrList;
	}
	
	/* closes each stream that was opened; the downloads call it on every way out */
	static void close(Closeable... streams) {
		// Null entries are skipped and an IOException on one stream is ignored so the remaining
		// streams still get closed.
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Count-limited toast keyed by the message text: the first call records 1 and shows it, later
	 * calls show it again until the count reaches countLimit. With a limit of 1 it appears once;
	 * with 3 it appears three times.
	 */
	public static void showMessage(final Activity activity, final Integer countLimit, final String title,
			final String message) {
		if (cntToastMessageShowedUp.get(message) == null) {
			cntToastMessageShowedUp.put(message, 1);
		} else {
			Integer count = cntToastMessageShowedUp.get(message);

			if (count >= countLimit) {
				return;
			} else {
				cntToastMessageShowedUp.put(message, count + 1);
			}
		}
		// The title argument is not displayed; only the message goes into the toast.
		Util.showMessage(activity, title, message, Toast.LENGTH_SHORT);
	}
	/**
	 * Same counting as above, with a caller-chosen toast duration.
	 */
	public static void showMessage(final Activity activity,final Integer countLimit, final String title,
			final String message, final int showtime) {
		if (cntToastMessageShowedUp.get(message) == null) {
			cntToastMessageShowedUp.put(message, 1);
		} else {
			Integer count = cntToastMessageShowedUp.get(message);

			if (count >= countLimit) {
				return;
			} else {
				cntToastMessageShowedUp.put(message,
						cntToastMessageShowedUp.get(message) + 1);
			}
		}
		Util.showMessage(activity, title, message, showtime);
	}	
	public static void showMessage(final Activity activity, final String title,
			final String message) {
		Util.showMessage(activity, title, message, Toast.LENGTH_SHORT);
	}
	/**
	 * Only the message text is shown; the title is ignored.
	 */
	static void showMessage(final Activity activity, final String title,
			final String message, final int showtime) {
		// An existing toast is given the new text and shown again; if touching it throws, a new
		// toast is made for this activity and shown in its place.
		if (lastToast != null) { // reuse the last toast
			try {
				lastToast.getView().isShown();
				lastToast.setText(message);
			} catch (Exception ex) {
				lastToast = Toast.makeText(activity, message, showtime);
			}
			lastToast.show();
		} else {
			lastToast = Toast.makeText(activity, message, showtime);
			lastToast.show();
		}
	}
	
	/* "01".."66" -> 0..65 */
	static int getBookPosition(String bookPosition) {
		int position;
		// Takes the text as a 1-based number: with a leading zero only the second character is
		// parsed, e.g. "07" gives 7 and returns 6; "12" returns 11.
		if (bookPosition.charAt(0) == '0') {
			position = Integer.parseInt(bookPosition.substring(1, 2));
		} else {
			position = Integer.parseInt(bookPosition);
		}
		return position - 1;
	}
	
	/**
	 * Compares against the displayed label, "name1" or "name1 (name2)" when a second name array is
	 * set, and returns 0, the first book, when nothing matches.
	 */
	static int getBookPositionByBookName(String bookName) {
		for (int i = 0; i < gArrayForBookNameOption1.length; i++) {
			String name = gArrayForBookNameOption1[i]
					+ (gArrayForBookNameOption2 == null ? "" : " (" + gArrayForBookNameOption2[i] + ")");
			if (bookName.equals(name)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * All version names, index-aligned with getBibleCodes.
	 */
	public static String[] getBibleVerName(final Resources res) {
		return getVersionNames(res);
	}
	public static String getBibleVerName(final Resources res, String strBibVer) {
		final String[] strVertionNames = getVersionNames(res);
		// The code's index (case-insensitive, 0 when unknown) selects the name, so an unknown code
		// gets the first version's name.
		return strVertionNames[getSelectedIndex(res,strBibVer)];
	}
	
	/**
	 * Exact match against getVersionNames; returns 0 when the name is not found.
	 */
	public static int getBibleIndex(final Resources res, String strBibleName) {
		final String[] strBibleNames = getVersionNames(res);
		for (int i = 0; i < strBibleNames.length; i++) {
			if (strBibleName.equals(strBibleNames[i]))
				{
					return i;
				}
		}
		return 0;
	}
	
	/**
	 * Uses the cached code list when present, otherwise builds it; an index outside the list
	 * throws.
	 */
	public static String getVersionCode(final Resources res, int selectedIndex) {
		String[] existingCodes;
		if (mBibleCodes != null) {
		existingCodes = mBibleCodes.toArray(new String[mBibleCodes.size()]);
		} else {
			existingCodes = getBibleCodes(res);
		}
		return existingCodes[selectedIndex];
	}

	static int getSelectedIndex(final Resources res, String strBibVer) {
		String[] strVerstions = getBibleCodes(res);

		for (int i = 0; i < strVerstions.length; i++) {
			// Case-insensitive match over all known codes; 0 when absent.
			if (strBibVer.toLowerCase().equals(strVerstions[i].toLowerCase())) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * Same match within a given list, but returns -1 when absent so callers can tell "not listed"
	 * from the first entry.
	 */
	static int getSelectedIndex(final Resources res, String strBibVer, ArrayList<String> listBibleVer) {

		Object[] strVerstions = listBibleVer.toArray();

		for (int i = 0; i < strVerstions.length; i++) {
			if (strBibVer.toLowerCase().equals(((String)strVerstions[i]).toLowerCase())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds false for codes not yet in the map and keeps existing values; entries for codes no
	 * longer listed are not removed.
	 */
	static void updateSelectedBibles(final Resources res) {
		String[] bibleCodes = getBibleCodes(res);
		if (isSelectedBibles == null)
		isSelectedBibles = new HashMap<String, Boolean>();
		
		for (String bibleCode : bibleCodes) {
			isSelectedBibles.put(bibleCode, isSelectedBibles.containsKey(bibleCode) ? isSelectedBibles.get(bibleCode).booleanValue() : false);
		}
	}	
	
	static void updateSelectedBiblesForMultiList(final Resources res) {
		String[] bibleCodes = getBibleCodes(res);
		if (isSelectedBiblesForMultiList == null)
			isSelectedBiblesForMultiList = new HashMap<String, Boolean>();
		
		for (String bibleCode : bibleCodes) {
			isSelectedBiblesForMultiList.put(bibleCode, isSelectedBiblesForMultiList.containsKey(bibleCode) ? isSelectedBiblesForMultiList.get(bibleCode).booleanValue() : false);
		}
	}
	/**
	 * Sets every known code to false, clearing any selection; keys not in the code list are left
	 * as they are.
	 */
	static void initIsSelectedBibles(final Resources res) {
		String[] bibleCodes = getBibleCodes(res);
		if (isSelectedBibles == null)
			isSelectedBibles = new HashMap<String, Boolean>();
		
		for (String bibleCode : bibleCodes) {
			isSelectedBibles.put(bibleCode, false);
		}
	}
	
	static void initIsSelectedBiblesForMultiList(final Resources res) {
		String[] bibleCodes = getBibleCodes(res);
		if (isSelectedBiblesForMultiList == null)
			isSelectedBiblesForMultiList = new HashMap<String, Boolean>();
		
		for (String bibleCode : bibleCodes) {
			isSelectedBiblesForMultiList.put(bibleCode, false);
		}
	}

	/**
	 * Marks the given codes without unmarking others, then saves the multi-list selection.
	 */
	static void setIsSelecrtedBibleForMultiList(final Activity act, ArrayList<String> selectedBibleVer) {
		for (String bibleVerCode : selectedBibleVer) {
			isSelectedBiblesForMultiList.put(bibleVerCode, true);
		}
		Util.savePreferenceOfSelectedBibleVersForMultiList(act);
	}
	
	/**
	 * A version counts as installed when its seven .bdf files are each larger than
	 * ACCEPTABLE_FILE_SIZE, or else when its .lfa is in gDataRoot, or else when its .lfa is in the
	 * subfolder.
	 */
	public static ArrayList<String> getExistingBibleCode(final Activity act) {
			ArrayList<String> existingBibleCodes = new ArrayList<String>();
	
			String[] BibleCode = getBibleCodes(act);
			if (isSelectedBibles == null) {
				initIsSelectedBibles(act.getResources());
			}	
			if (isSelectedBiblesForMultiList == null) {
				initIsSelectedBiblesForMultiList(act.getResources());
			}
			for (String strBibleVer : BibleCode) {
	
				File targetFile = new File(gDataRoot + File.separator
						+ strBibleVer + "1" + ".bdf");
	
				/* bdf data: all 7 files must be there */
				if (targetFile.exists() && targetFile.length() > ACCEPTABLE_FILE_SIZE) {
					// When the first .bdf file passes but a later one is missing or small, the
					// version is not added and the .lfa checks are not tried.
					boolean doesExist = true;
					for (int i = 2; i <= 7; i++) {
						targetFile = new File(gDataRoot + File.separator + strBibleVer + i
								+ ".bdf");
						if (!targetFile.exists() || targetFile.length() <= ACCEPTABLE_FILE_SIZE) {
							doesExist = false;
							break;
						}
	
					}
					if (doesExist) {
						existingBibleCodes.add(strBibleVer);
					}
				} else {
					/* lfa data */
					targetFile = new File(gDataRoot + File.separator
							+ strBibleVer + ".lfa");
					// Subfolder data is looked up by the scanned code, but the fixed code
					// kornkrv_hs is what gets added to the result.
					File nonFreeTargetFile = new File(gDataRoot + File.separator + Util.subFolderNameForNonFreeData + File.separator
							+ strBibleVer + ".lfa");
					if (targetFile.exists()) {
						existingBibleCodes.add(strBibleVer);
					} else if (nonFreeTargetFile.exists()){
						existingBibleCodes.add("kornkrv_hs");
					} else {
						// Versions with no data are unselected, so selection maps cannot keep
						// pointing at missing data.
						isSelectedBibles.put(strBibleVer, false);
					}
				}
			}
			return existingBibleCodes;
	}
	
	/**
	 * Counts only .lfa files directly in gDataRoot; versions without one are unselected.
	 */
	public static ArrayList<String> getExistingFreeBibleCode(final Activity act) {
		ArrayList<String> existingBibleCodes = new ArrayList<String>();

		String[] BibleCode = getBibleCodes(act); 
		if (isSelectedBibles == null) {
			initIsSelectedBibles(act.getResources());
		}	
		if (isSelectedBiblesForMultiList == null) {
			initIsSelectedBiblesForMultiList(act.getResources());
		}
		for (String strBibleVer : BibleCode) {
			File targetFile = new File(gDataRoot + File.separator
					+ strBibleVer + ".lfa");

			if (targetFile.exists()) {
				existingBibleCodes.add(strBibleVer);
			} else {
				isSelectedBibles.put(strBibleVer, false);
			}
		}
		return existingBibleCodes;
	}
	
	/**
	 * True when PackageManager knows an installed package of that name; NameNotFoundException
	 * means false.
	 */
	public static boolean nonFreeDataExist(String packageName){
		boolean packagefound=false;
		try{
			act.getPackageManager().getApplicationInfo(packageName, 0);
			packagefound = true;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return packagefound;
	}
	/**
	 * Returns a flat list of pairs, code then URL, e.g. [c1, u1, c2, u2], for installed versions
	 * whose .lfa size differs from the server's; any error ends the read and returns what was
	 * gathered.
	 */
	public static ArrayList<String> getBibleCodeToBeUpdated(Activity act){
		ArrayList<String> codesAndUrls = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(serverRoot+"biblelist.txt").openStream()))) {
			String thisLine;
			int i = 0;
			int numOfAvailableFiles = Integer.parseInt(in.readLine());

			String[] arrBibleData = new String[2];
			while ((thisLine = in.readLine()) != null) {
				// updatible opens a connection per candidate line, so this costs one request for
				// the list plus one per installed version listed.
				arrBibleData = thisLine.split(",");
				/* existing bibles whose data differs from the server: code and url */
				if (alreadyExist(arrBibleData[0]) && updatible(arrBibleData[0], arrBibleData[1])) {
					codesAndUrls.add(arrBibleData[0]);
					codesAndUrls.add(arrBibleData[1]);
				} 
				if (numOfAvailableFiles == ++i) {
					break;
				}
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return codesAndUrls;
	}
	
	/**
	 * Only versions complete as seven .bdf files above ACCEPTABLE_FILE_SIZE; uses act for the code
	 * list.
	 */
	static ArrayList<String> getExistingBDFBibleCode() {
		ArrayList<String> existingBibleCodes = new ArrayList<String>();

		String[] BibleCode = getBibleCodes(act);
		if (isSelectedBibles == null)
			initIsSelectedBibles(act.getResources());
		if (isSelectedBiblesForMultiList == null)
			initIsSelectedBiblesForMultiList(act.getResources());

		for (String strBibleVer : BibleCode) {

			File targetFile = new File(gDataRoot + File.separator
					+ strBibleVer + "1" + ".bdf");

			if (targetFile.exists() && targetFile.length() > ACCEPTABLE_FILE_SIZE) {
				boolean doesExist = true;
				for (int i = 2; i <= 7; i++) {
					targetFile = new File(gDataRoot + File.separator + strBibleVer + i
							+ ".bdf");
					if (!targetFile.exists() || targetFile.length() <= ACCEPTABLE_FILE_SIZE) {
						doesExist = false;
						break;
					}

				}
				if (doesExist) {
					existingBibleCodes.add(strBibleVer);
				}
			}
		}
		return existingBibleCodes;
	}

	static String[] getBibleNames(ArrayList<String>  existingBibleCodes) {  
		String[] objBibleCodes  = existingBibleCodes .toArray(new String[existingBibleCodes.size()]);
		
		String[] bibleNames = new String[objBibleCodes.length];
		String[] originalNames = getBibleVerName(act.getResources());
		for (int i = 0; i < objBibleCodes.length; i++) {
			// Each code's name comes from its index in the full lists; an unknown code gets the
			// name at index 0.
			bibleNames[i] = originalNames[getSelectedIndex(act.getResources(),
					objBibleCodes[i])];
		}
		return bibleNames;
	}
	
	/**
	 * Saves the selected codes as a comma-terminated list, e.g. "a,b,", together with BibleVer and
	 * BibleVerForListDialog; isSelectedBibles must already exist.
	 */
	static void savePreferenceOfSelectedBibleVers(final Activity act) { 
		String[] BibleCode = getBibleCodes(act);
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(act);

		final SharedPreferences.Editor editor = settings.edit();
		String selectedBiblVers = "";
		
		for (int i = 0; i < BibleCode.length; i++) {
			if ( isSelectedBibles.containsKey(BibleCode[i]) && isSelectedBibles.get(BibleCode[i]) == true ) {
				selectedBiblVers += BibleCode[i] + ",";
			}
		}
		editor.putString("BibleVer", BibleVer);
		editor.putString("BibleVerForListDialog", BibleVerForListDialog);
		editor.putString("isSelectedBibles", selectedBiblVers);
		editor.commit();
		
	}
	
	static void savePreferenceOfSelectedBibleVersForMultiList(final Activity act) {
		String[] BibleCode = getBibleCodes(act);
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(act);

		final SharedPreferences.Editor editor = settings.edit();
		String selectedBiblVers = "";
		
		for (int i = 0; i < BibleCode.length; i++) {
			// The unboxing needs each code to be a key in the multi-list map.
			if (isSelectedBiblesForMultiList.get(BibleCode[i]) == true) {
				selectedBiblVers += BibleCode[i] + ",";
			}
		}
		editor.putString("isSelectedBiblesForMultiList", selectedBiblVers);
		editor.commit();
		
	}
	
	/**
	 * Rebuilds both maps from the stored lists; a missing preference defaults to BibleVer, so the
	 * current version counts as selected.
	 */
	static void readPreferenceOfIsSelectedBibles(final Activity act) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(act);
		
		String selectedBibleVers = settings.getString("isSelectedBibles", BibleVer);
		String selectedBibleVersForMultiList = settings.getString("isSelectedBiblesForMultiList", BibleVer);

		// String.split drops the trailing empty piece, so "a,b," gives ["a", "b"].
		String[] bibleVers = selectedBibleVers.split(",");
		String[] bibleVersForMultiList = selectedBibleVersForMultiList.split(",");
		if (isSelectedBibles == null)
			initIsSelectedBibles(act.getResources());
		
		// Only sets entries to true for known codes; selections already in the map are not cleared
		// and unknown codes are ignored.
		for (String bibleVer : bibleVers) {
			if (isSelectedBibles.containsKey(bibleVer)) {
				isSelectedBibles.put(bibleVer, true);
			}
		}
		
		if (isSelectedBiblesForMultiList == null)
			initIsSelectedBiblesForMultiList(act.getResources());
		
		for (String bibleVer : bibleVersForMultiList) {
			if (isSelectedBiblesForMultiList.containsKey(bibleVer)) {
				isSelectedBiblesForMultiList.put(bibleVer, true);
			}
		}
		
	}
	
	/**
	 * True only when external storage reports the mounted state.
	 */
	static boolean isExternalStorageAvail() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

	static String[] getArrayForBookNameOption1(String option) {
		String[] arrayForBookResources;
		// The option is a numeric string; text that is not a number throws NumberFormatException,
		// and an unknown number falls back to the KOR array.
		switch (Integer.parseInt(option)) {

		case BOOKNMAEOPT1_KOR:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR) ;
			break;
		case BOOKNMAEOPT1_ENG:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG) ;
			break;
		case BOOKNMAEOPT1_CATH:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH) ;
			break;
		case BOOKNMAEOPT1_KOR_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR_ACM);
			break;
		case BOOKNMAEOPT1_ENG_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG_ACM);
			break;
		case BOOKNMAEOPT1_CATH_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH_ACM);
			break;
		case BOOKNMAEOPT1_RUS:
			arrayForBookResources = act.getResources().getStringArray(R.array.RUS);
			break;
		case BOOKNMAEOPT1_CHN_SIMP:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_SIMP);
			break;
		case BOOKNMAEOPT1_CHN_TRAD:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_TRAD);
			break;
		case BOOKNMAEOPT1_FIN:
			arrayForBookResources = act.getResources().getStringArray(R.array.FIN);
			break;
		case BOOKNMAEOPT1_ARB:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB);
			break;
		case BOOKNMAEOPT1_ARB_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB_ACM);
			break;
		default:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR) ;
		
		}
		return arrayForBookResources;
	}

	/**
	 * Same mapping, taking resources from the given context so it does not depend on act.
	 */
	static String[] getArrayForBookNameOption1(Context ctx, String option) {
		String[] arrayForBookResources;
		switch (Integer.parseInt(option)) {

		case BOOKNMAEOPT1_KOR:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.KOR) ;
			break;
		case BOOKNMAEOPT1_ENG:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.ENG) ;
			break;
		case BOOKNMAEOPT1_CATH:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.CATH) ;
			break;
		case BOOKNMAEOPT1_KOR_ACM:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.KOR_ACM);
			break;
		case BOOKNMAEOPT1_ENG_ACM:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.ENG_ACM);
			break;
		case BOOKNMAEOPT1_CATH_ACM:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.CATH_ACM);
			break;
		case BOOKNMAEOPT1_RUS:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.RUS);
			break;
		case BOOKNMAEOPT1_CHN_SIMP:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.CHN_SIMP);
			break;
		case BOOKNMAEOPT1_CHN_TRAD:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.CHN_TRAD);
			break;
		case BOOKNMAEOPT1_FIN:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.FIN);
			break;
		case BOOKNMAEOPT1_ARB:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.ARB);
			break;
		case BOOKNMAEOPT1_ARB_ACM:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.ARB_ACM);
			break;
		default:
			arrayForBookResources = ctx.getResources().getStringArray(R.array.KOR) ;
		
		}
		return arrayForBookResources;
	}

	static String[] getArrayForBookNameOption2(String option) {
		String[] arrayForBookResources;
		switch (Integer.parseInt(option)) {
		case BOOKNMAEOPT2_KOR:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR) ;
			break;
		case BOOKNMAEOPT2_ENG:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG) ;
			break;
		// NONE returns null, meaning no second name; unknown numbers fall back to ENG.
		case BOOKNMAEOPT2_NONE:
			arrayForBookResources = null;
			break;
		case BOOKNMAEOPT2_CATH:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH) ;
			break;
		case BOOKNMAEOPT2_FIN:
			arrayForBookResources = act.getResources().getStringArray(R.array.FIN);
			break;	
		case BOOKNMAEOPT2_KOR_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR_ACM);
			break;
		case BOOKNMAEOPT2_ENG_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG_ACM);
			break;
		case BOOKNMAEOPT2_CATH_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH_ACM);
			break;
		case BOOKNMAEOPT2_RUS:
			arrayForBookResources = act.getResources().getStringArray(R.array.RUS);
			break;
		case BOOKNMAEOPT2_CHN_SIMP:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_SIMP);
			break; 
		case BOOKNMAEOPT2_CHN_TRAD:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_TRAD);
			break;
		case BOOKNMAEOPT2_ARB:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB);
			break;
		case BOOKNMAEOPT2_ARB_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB_ACM);
			break;
		default: arrayForBookResources = act.getResources().getStringArray(R.array.ENG) ;
		
		}
		return arrayForBookResources;
	}

	/**
	 * Shorter name arrays for the book-list dialog, keyed by the first option's numbering; KOR and
	 * KOR_ACM both use KOR_ACM_PARTIAL, FIN uses the full FIN array, and unknown numbers fall back
	 * to ENG_ACM.
	 */
	static String[] getArrayForBookNameOption1ForDialogBookList(String option) {
		String[] arrayForBookResources;
		
		switch (Integer.parseInt(option)) {
		case BOOKNMAEOPT1_KOR:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR_ACM_PARTIAL);
			break;
		case BOOKNMAEOPT1_ENG:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG_ACM);
			break;
		case BOOKNMAEOPT1_CATH:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH_ACM);
			break;
		case BOOKNMAEOPT1_KOR_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.KOR_ACM_PARTIAL);
			break;
		case BOOKNMAEOPT1_ENG_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ENG_ACM);
			break;
		case BOOKNMAEOPT1_CATH_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.CATH_ACM);
			break;
		case BOOKNMAEOPT1_RUS:
			arrayForBookResources = act.getResources().getStringArray(R.array.RUS_ACM);
			break;
		case BOOKNMAEOPT1_CHN_SIMP:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_SIMP_ACM);
			break;
		case BOOKNMAEOPT1_CHN_TRAD:
			arrayForBookResources = act.getResources().getStringArray(R.array.CHN_TRAD_ACM);
			break;
		case BOOKNMAEOPT1_FIN:
			arrayForBookResources = act.getResources().getStringArray(R.array.FIN);
			break;
		case BOOKNMAEOPT1_ARB:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB_ACM);
			break;
		case BOOKNMAEOPT1_ARB_ACM:
			arrayForBookResources = act.getResources().getStringArray(R.array.ARB_ACM);
			break;	
		default: arrayForBookResources = act.getResources().getStringArray(R.array.ENG_ACM);
		
		}
		return arrayForBookResources;
	}
	
		/**
		 * With no selected entry the result is just BibleVer; otherwise the selected codes in
		 * getBibleCodes order. isSelectedBibles must not be null.
		 */
		static ArrayList<String> getSelectedBibleVerions() {
			ArrayList<String> selectedBibleVer = new ArrayList<String>();
			if (isSelectedBibles.containsValue(true) == false) {
				selectedBibleVer.add(BibleVer);
			} else {
				String[] bibleCodes = getBibleCodes(act);
				for (String bibleCode :bibleCodes) {
					if (isSelectedBibles.get(bibleCode) == true) {
						selectedBibleVer.add(bibleCode);
					}
				}
			}
			return selectedBibleVer;
		}
		
		/*
		 * Orders the bible codes by the order stored in the DB and reads their text colors.
		 */
		public static ArrayList<String> getOrderedVerCodeAndTextColor(ArrayList<String> initialBibleVer) {
			/* Reading Order and Color in DB */
			BibleDbAdapter dbHelper = new BibleDbAdapter(act);
			// Opens the database adapter for one query; both return paths close the cursor and the
			// adapter.
			dbHelper.open();
			ArrayList<String> orderedBibleVer = new ArrayList<String>();
			Cursor verCursor = dbHelper.fetchAllVerOrder();
			// Cleared on every call, so the color map covers only the versions passed in the
			// latest call.
			gVerTextColor.clear();
			// With no stored order the input list is returned unchanged and every color is null.
			if (verCursor.getCount() <= 0) {
				for(String bibleVer : initialBibleVer) {
					gVerTextColor.put(bibleVer, null);
				}
				verCursor.close();
				dbHelper.close();
				return initialBibleVer;
			}
		
			while(verCursor.moveToNext()) {
				String bibleVer = verCursor.getString(verCursor.getColumnIndex("ver"));
				// Database rows for versions not in the input are skipped; a stored color read as
				// 0 is treated as unset by the VER_TEXT_COLOR_ID dialog.
				Integer textColor = verCursor.getInt(verCursor.getColumnIndex("text_color"));
				
				if (initialBibleVer.contains(bibleVer)) {
					orderedBibleVer.add(bibleVer);
					gVerTextColor.put(bibleVer, textColor);
				}
			}
			// bibles not stored in the DB are appended
			for(String bibleVer : initialBibleVer) {
				// Input [a, b, c] with stored order c, a gives [c, a, b]; b, having no row, gets a
				// null color.
				if (orderedBibleVer.contains(bibleVer) == false) {
					orderedBibleVer.add(bibleVer);
					gVerTextColor.put(bibleVer, null);
				}
			}
			verCursor.close();
			dbHelper.close();
			return orderedBibleVer;
		}
		
		/**
		 * This also sets BibleVer. A stored version that is not installed gives way to the first
		 * installed one; with no installed version, it falls back to the initial_bible_ver resource.
		 */
		public static String getOneExistingBibleVerWhenNothingSelected() {
			String storedBibleVer;
			ArrayList<String> existingBibleCodes = getExistingBibleCode(act);
			if (existingBibleCodes.size()>0) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
				storedBibleVer = settings.getString("BibleVer", act.getResources().getString(R.string.initial_bible_ver));
				// A stored version that is installed is kept; otherwise the first installed code
				// is used.
				BibleVer = existingBibleCodes.contains(storedBibleVer) ? storedBibleVer : existingBibleCodes.get(0);
			} else {
				// With nothing installed, the initial_bible_ver resource is used even though it
				// has no data.
				BibleVer = act.getResources().getString(R.string.initial_bible_ver);
			}
			return BibleVer;
		}
	
	/**
	 * Stores the position under three keys; getCurrentReadingPosition returns it as [book,
	 * chapter, verse].
	 */
	public static void saveCurentReadingPosition(Activity act, int currentBookNumber, int currentChapterNumber, int crrentVerseNumber){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("currentBookNumber", currentBookNumber);
		editor.putInt("currentChapterNumber", currentChapterNumber);		
		editor.putInt("crrentVerseNumber", crrentVerseNumber);
		editor.commit();
		
	}
	/**
	 * Each part defaults to 1 when never saved.
	 */
	public static int[] getCurrentReadingPosition(Activity act){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		int[] currentPosition ={
		settings.getInt("currentBookNumber", 1),
			settings.getInt("currentChapterNumber", 1),
			settings.getInt("crrentVerseNumber", 1)
		};
		return currentPosition;

	}
	
	/**
	 * Same layout under separate keys, so this position does not overwrite the regular one.
	 */
	public static void saveCurentReadingPositionInSpecialCase(Activity act, int currentBookNumber, int currentChapterNumber, int crrentVerseNumber){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("currentBookNumberInSpecialCase", currentBookNumber);
		editor.putInt("currentChapterNumberInSpecialCase", currentChapterNumber);		
		editor.putInt("crrentVerseNumberInSpecialCase", crrentVerseNumber);
		editor.commit();
		
	}
	public static int[] getCurrentReadingPositionInSpecialCase(Activity act){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		int[] currentPosition ={
		settings.getInt("currentBookNumberInSpecialCase", 1),
			settings.getInt("currentChapterNumberInSpecialCase", 1),
			settings.getInt("crrentVerseNumberInSpecialCase", 1)
		};
		return currentPosition;

	}
	
	static void addRecentExceptions(Exception e) {
		recentExceptions.add(exceptionToString(e));
		// With one entry too many, subList(0, 1).clear() drops the oldest, leaving the two newest.
		if (recentExceptions.size() > MAX_EXCEPTION_SIZE) {
			recentExceptions
					.subList(0, recentExceptions.size() - MAX_EXCEPTION_SIZE)
					.clear();
		}
	}
	
	/**
	 * @param e
	 * @return the exception with its stack trace
	 */
	private static String exceptionToString(Exception e) {
		// The exception's toString line followed by one line per stack frame.
		String strStackTrace = e.toString();
		for (StackTraceElement trace : e.getStackTrace()) {
			strStackTrace += "\n" + trace.toString();
		}
		return strStackTrace;
	}

	public static void sendIssueReport() {
		Intent intentForSendingMail = new Intent(Intent.ACTION_SEND);
        // "message/rfc822" limits the chooser to apps that handle mail.
        intentForSendingMail.setType("message/rfc822");
        intentForSendingMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intentForSendingMail.putExtra(Intent.EXTRA_SUBJECT, act.getResources().getString(R.string.text_sending_issue_subject));
        String sysInfo = "\n\nSystem Information";
        sysInfo += "\nModel: " + android.os.Build.MODEL;
        sysInfo += "\nOS version: " + android.os.Build.VERSION.RELEASE;
        sysInfo += "\nApp version: " +  act.getResources().getString(R.string.app_ver);
        sysInfo += "\nVersion Code: 87";
        sysInfo += "\nActivity: " + act.getComponentName().getShortClassName();
        sysInfo += "\nData Path: " + gDataRoot;
        // Free space on internal and external storage, or "ERROR" when external storage is not
        // mounted.
        sysInfo += "\nStorage: " + Util.getAvailableInternalMemorySize() + "(I) " + Util.getAvailableExternalMemorySize() + "(E)\n";
        // Each stored exception is appended under its own "Error logs:" heading.
        for (String recentException: recentExceptions) {
        	sysInfo +="\nError logs:\n" + recentException + "\n";
        }
        intentForSendingMail.putExtra(Intent.EXTRA_TEXT, sysInfo);
        act.startActivity(Intent.createChooser(intentForSendingMail, act.getResources().getString(R.string.text_mail_app_option)));
	}
	
	public static void launchMusicPlayer(String mp3Path) {
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(mp3Path);

		// The file is passed as a file Uri with an audio type so a player app can open it.
		intent.setDataAndType(Uri.fromFile(file), "audio/*");
		act.startActivity(intent);
	}

	public static String getMp3FilePath() {
		String path = "";
		// Per-version audio: with BibleVer "abc", book index 0 and chapter 3 the path is
		// gDataRoot/tts/abc/01/01_3.mp3; the chapter is not zero-padded.
		if (BibleVer.compareTo("kornkrv_hs") != 0 && !getSelectedBibleVerions().contains("kornkrv_hs")) {
			path = gDataRoot + File.separator + "tts" + File.separator +
					BibleVer + File.separator +
					String.format("%02d", gSelectedBookIndex + 1) + File.separator +
					String.format("%02d", gSelectedBookIndex + 1) + "_"+ 
					gSelectedChapter + ".mp3";
		} else {
			// When kornkrv_hs is current or among the selected versions:
			// gDataRoot/mp3/kornkrv_hs/01_3.mp3 for the same book and chapter.
			path = gDataRoot + File.separator + "mp3" + File.separator +
					"kornkrv_hs" + File.separator +
					String.format("%02d",gSelectedBookIndex + 1) + "_"+ 
					gSelectedChapter + ".mp3";
		}
		return path;
	}
	
	/**
	 * Same layout as the per-version audio path with ".info", or an empty string when BibleVer is
	 * kornkrv_hs.
	 */
	public static String getMp3InfoPath() {
		String path = "";
		if (BibleVer.compareTo("kornkrv_hs") != 0) {
			path = gDataRoot + File.separator + "tts" + File.separator +
					BibleVer + File.separator +
					String.format("%02d", gSelectedBookIndex + 1) + File.separator +
					String.format("%02d", gSelectedBookIndex + 1) + "_"+ 
					gSelectedChapter + ".info";
		}
		return path;
	}

/**
 * @param i index of the history entry, clamped to the stored entries
 * @return book index, chapter and verse of the entry
 */
public static int[] getTargetHistory(int i) {

	// Defaults are book index 0, chapter 1, verse 1, returned when there is no history.
	int[] historyInfo = { 0, 1, 1 };
	// The list is read from the history file only when empty; a missing file leaves it empty and
	// the defaults are returned.
	if (historyLines.size() == 0) {
		File historyFile = new File(act.getFilesDir(), historyFileName);
		try {
			Scanner scanner = new Scanner(historyFile);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				historyLines.add(line);
			}
			scanner.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	if (historyLines.size() > 0) {
		// Out-of-range indices are clamped: with 5 entries, 9 becomes 4 and -2 becomes 0.
		if (i >= historyLines.size()) {
			i = historyLines.size() - 1;
		}
		if (i < 0) i = 0;
		// Each line must hold three comma-separated integers; anything else throws
		// NumberFormatException.
		String[] strHistoryInfo = historyLines.get(i).split(",");
		historyInfo[0] = Integer.parseInt(strHistoryInfo[0]);		
		historyInfo[1] = Integer.parseInt(strHistoryInfo[1]);
		historyInfo[2] = Integer.parseInt(strHistoryInfo[2]);
	}
	return historyInfo;
}

/**
 * @param verse - verse is set after reading.
 */
public static void saveHistoryNavi(int verse) {
	// Rebuilds the history file text, with the entry at currentHistory updated from the current
	// book, chapter and the given verse.
	String movedHistory = "";
	for( int i = 0; i < historyLines.size(); i++) {
		// At most HISTORY_MAX_SIZE (20) entries go into the file; the in-memory list keeps any
		// beyond that.
		if (i == HISTORY_MAX_SIZE) {
			break;
		}
		// Only the entry at currentHistory is rewritten in memory and in the file text; the others
		// are copied as they are.
		if (i == currentHistory) {
			String[] naviInfo = historyLines.get(i).split(",");
			if (naviInfo[0] != gSelectedBookIndex+"") {
				naviInfo[0] = gSelectedBookIndex+"";
			}
			if (naviInfo[1] != gSelectedChapter + "") {
				
			}
				naviInfo[1] = gSelectedChapter + "";
			
			historyLines.set(i, naviInfo[0] + "," + naviInfo[1] + "," + verse);
			movedHistory += naviInfo[0] + "," + naviInfo[1] + "," + (verse) +  "\n";

		} else {
			movedHistory += historyLines.get(i)+"\n";
		}
	}
	// write in a file
	File historyFile = new File(act.getFilesDir(), historyFileName);
	// Overwrites the whole file; a write failure is only recorded in recentExceptions.
	try {
		FileOutputStream fos = new FileOutputStream(historyFile);
		fos.write(movedHistory.getBytes());
		fos.close();
	} catch (Exception e) {
		addRecentExceptions(e);
	}
	
	try {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		final SharedPreferences.Editor editor = settings.edit();
		// currentHistory is clamped into the list range before its entry is saved as
		// "recent_history"; an empty list saves an empty string.
		if (currentHistory >= historyLines.size()) {
			currentHistory = historyLines.size() - 1;
		}
		if (currentHistory < 0) {
			currentHistory = 0;
		}
		editor.putString("recent_history",historyLines.size() > 0 ? historyLines.get(currentHistory) : "");
		editor.commit();
	} catch (Exception e) {
		e.printStackTrace();
		addRecentExceptions(e);
	}
}

	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
		
	/**
	 * @return available internal memory, formatted
	 */
	public static String getAvailableInternalMemorySize() {
		// Block count times block size as longs, then formatted by formatSize.
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}
	/*
	 * Determines the total internal memory.
	 */
	public static String getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return formatSize(totalBlocks * blockSize);
	}
	/*
	 * Determines the available external memory.
	 *
	 * @return Return the a formatted string representing the available number
	 *         of bytes in memory. If there is no memory found, "ERROR" will be
	 *         returned.
	 */
	public static String getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return formatSize(availableBlocks * blockSize);
		} else {
			// Returned in place of a size when external storage is not mounted.
			return "ERROR";
		}
	}
	public static String getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return formatSize(totalBlocks * blockSize);
		} else {
			return "ERROR";
		}
	}
	/**
	 * @param size file size in bytes
	 * @return Formatted String
	 */
	public static String formatSize(long size) {
		// Divides down to KB or MB with truncation and groups digits with commas: 5,000,000 bytes
		// gives 4882 KB, then 4MB; 1,500,000,000 gives 1464843 KB, then "1,430MB"; under 1024
		// bytes the bare number, e.g. "512".
		String suffix = null;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		int commaOffset = resultBuffer.length() - 3;
		// Inserts a comma every three digits from the right: "1430" has offset 1, giving "1,430".
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	/*
	 * transform fonts
	 */
	public static float getScaledPixel(float p) {
		// Multiplies by scaledDensity, converting sp to pixels with the user's font scale
		// included.
		float scaledPixel = p*act.getResources().getDisplayMetrics().scaledDensity;
		return scaledPixel;
	}
	/*
	 * transform pixel
	 */
	public static float getPixelsFromMM(float mm) {
		// densityDpi is dots per inch and 0.0393701 is inches per millimeter: 5 mm at 160 dpi
		// gives about 31.5 pixels.
		float pixels = act.getResources().getDisplayMetrics().densityDpi*0.0393701f*mm;
		return pixels;
	}
	
	/**
	 * @param mm
	 * @param touchSlope
	 * @return pixels for mm, but at least touchSlope + 1
	 */
	public static float getAcceptablePixelsForTouchMoveByConsideringTouchSlope(float mm, int touchSlope) {
		
		float pixels = getPixelsFromMM(mm);
		// Forces the result above the touch slop: 2 mm at 160 dpi is about 12.6, so with a slop of
		// 16 the result is 17.
		if (!(pixels > touchSlope)) {
			pixels = touchSlope + 1;
		}
		return pixels;
	}
	
	static void readStylePreferences(Activity act) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		
		// Text size and underline type are stored as strings and parsed; unparsable stored text
		// throws NumberFormatException.
		Util.gTextSize = Float.parseFloat(settings
				.getString("textsize_preferences", "20.0"));		
		Util.gBackgroundColor = settings.getInt("currentBackgroundColor", Color.BLACK);
		Util.gTextColor = settings.getInt("currentFontColor", gTextColor);
		Util.gMemoColor = settings.getInt("currentMemoColor", gMemoColor);
	
		Util.gUnderlineColor = settings.getInt("currentUnderlineColor", gUnderlineColor);
		Util.gHighlightColor = settings.getInt("currentHighlightColor", gHighlightColor);
		
		Util.gColorForChecked = settings.getInt("currentReadColor", gColorForChecked);
		Util.gColorForReading = settings.getInt("currentReadingColor",gColorForReading);
		
		Util.gUnderlineType = Integer.parseInt(settings.getString("underline_preferences", "" +gUnderlineType));		
		// The data folder comes from preferences and the audio folder is derived from it again.
		Util.gDataRoot = settings.getString("dataRoot", gDataRoot);
		Util.gMP3Root = Util.gDataRoot + File.separator + "mp3";
	}
	
	/**
	 * True only when the local .lfa exists and the server's Content-Length differs from its size;
	 * URLConnection reports -1 when the length is unknown, which also counts as different, and an
	 * IOException gives false.
	 */
	static boolean updatible(String strBibleVer, String dataFilePathInserver){
			File targetFile = new File(gDataRoot + File.separator
	          + strBibleVer + ".lfa");
			
			  if (targetFile.exists()){
				  try {
					  long urllength = new URL(dataFilePathInserver).openConnection().getContentLength();	  
					
					  if(urllength != targetFile.length()) {
						     return true;
					  }
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			  }
			return false;
		}
	
	static boolean alreadyExist(String strBibleVer){
		
		boolean isExistedFile = true;
		
		// The .bdf set passes only if all seven files exist and each is at least
		// SMALLEST_FILE_SIZE bytes.
		for (int i = 1; i <= 7; i++) {
			File targetFile = new File(gDataRoot + File.separator
					+ strBibleVer + i + ".bdf");
			if (!targetFile.exists())
			{
				isExistedFile = false;
				break;
			} else if (targetFile.length() < Util.SMALLEST_FILE_SIZE) {
				// A small file fails the set but the loop goes on; only a missing file stops it
				// early.
				isExistedFile = false;
			}
		}
		
		File targetFile = new File(gDataRoot + File.separator
				+ strBibleVer + ".lfa");
		// Grouping is (lfa exists and (big enough or grestp)) or the .bdf set passed, so either
		// form of data is enough.
		if (targetFile.exists() && (targetFile.length() >= Util.ACCEPTABLE_LFA_FILE_SIZE || strBibleVer.equals("grestp")) || isExistedFile) // grestp is accepted regardless of its size
			isExistedFile = true;

		return isExistedFile;
	}
	
	public static String[] getBibleCodes(Activity act) {
		return getBibleCodes(act.getResources());
	}
	
	public static String[] getBibleCodes(Resources res) {
		String[] bibleCodes;
		// Returns the cached list when present; the cache stays until something sets mBibleCodes
		// to null.
		if (mBibleCodes != null) {
			bibleCodes = mBibleCodes.toArray(new String[mBibleCodes.size()]);
		} else {
			// Resource codes come first, so their indices line up with the versions name resource;
			// codes found only as files are appended after them.
			StrArrayListCaseInsensitive allDataCodes = new StrArrayListCaseInsensitive();
			String[] bibleCodesFromResource = res.getStringArray(R.array.version_code);
			for (String code : bibleCodesFromResource) {
				allDataCodes.add(code);
			}
			/* codes of data files in the data folder that are not in the resource */
			File bibleDir = new File(gDataRoot);
			// Lists .lfa and .bdf files by lower-cased name; listFiles gives null when the folder
			// is missing or unreadable, which is checked below.
			File[] listOfFiles = bibleDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".lfa") || name.toLowerCase().endsWith(".bdf");
				}
			});
			if (listOfFiles != null) {
				for (File file : listOfFiles) {
					// Files whose names contain "versicle" or "hymns" are not taken as versions.
					if (file.isFile() && !file.getName().contains("versicle") && !file.getName().contains("hymns")) {
						String bibleCode = file.getName().replace(".lfa", "").replace("bdf", "");
						// "abc.lfa" becomes "abc"; "abc3.bdf" becomes "abc3." after the replace
						// and then "abc" after dropping the digit and dot, which assumes a
						// one-digit file number.
						if (file.getName().endsWith("bdf")) {
							// drop the file number and the dot
							bibleCode = bibleCode.substring(0, bibleCode.length() - 2);
						}
						if (!allDataCodes.contains(bibleCode)) {
							allDataCodes.add(bibleCode);
						}
					}
				}
			}
			bibleCodes = allDataCodes.toArray(new String[allDataCodes.size()]);
			// The cache is set before the selection maps are updated, so their getBibleCodes calls
			// return this list instead of rebuilding it again.
			mBibleCodes = allDataCodes;
			mBibleNames = null;
			// Adds the new codes to both selection maps as unselected, keeping existing choices.
			updateSelectedBibles(res);
			updateSelectedBiblesForMultiList(res);
		}
		return bibleCodes;
	}
	
	public static String[] getVersionNames(Resources res) {
		String[] versionNames;
		if (mBibleNames != null) {
			versionNames = mBibleNames;
		} else {
			ArrayList<String> allVersionNames = new ArrayList<String>();
			String[] versionNamesFromResource = res.getStringArray(R.array.versions);
			for (String versionName : versionNamesFromResource) {
				// Resource names are stored lower-cased; names read from data files keep their
				// case.
				allVersionNames.add(versionName.toLowerCase());
			}
			String[] bibleCodes;
			if (mBibleCodes == null) {
				bibleCodes = getBibleCodes(res);
			} else {
				bibleCodes = mBibleCodes.toArray(new String[mBibleCodes.size()]);
			}
			/* names of codes found only in the data folder are read from their files */
			for (int i = allVersionNames.size(); i < bibleCodes.length; i++) {
				// Codes past the resource names get names from their data files: with 40 resource
				// names and 42 codes, entries 40 and 41 come from getBibleNameInMetaFile.
				allVersionNames.add(getBibleNameInMetaFile(bibleCodes[i]));
			}
			versionNames = allVersionNames.toArray(new String[allVersionNames.size()]);
			// Cached until getBibleCodes rebuilds the codes and clears it.
			mBibleNames = versionNames;
		}
		return versionNames;
	}
	
	/* first line of the "biblename" entry in the lfa file, or the code itself */
	private static String getBibleNameInMetaFile(String bibleCode) {
		File lfaFile = new File(gDataRoot + File.separator + bibleCode + ".lfa");
		if (lfaFile.exists()) {
			try (ZipFile zf = new ZipFile(lfaFile)) {
				// Any failure, including a missing "biblename" entry or an unreadable archive, is
				// caught and leaves the code as the result.
				InputStream is = zf.getInputStream(zf.getEntry("biblename"));
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr, 8129);
				String currentLine = br.readLine();
				if (currentLine != null) {
					is.close();
					isr.close();
					br.close();
					zf.close();
					// Only a non-null first line replaces the code, so an empty entry also returns
					// the code.
					bibleCode = currentLine;
				}
			} catch (Exception e) {
			}
		}
		return bibleCode;
	}
	
	/* shows the menu button on the chosen side; returns the visible button or null */
	public static Button setMenuButtonPreference(SharedPreferences settings, Button overflowLBtn, Button overflowBtn) {
		// "Right" (the default) shows the right button and returns it; "Left" shows and returns
		// the left one.
		String menuOptionPreference = settings.getString("menubutton_preference", "Right");
		if (menuOptionPreference.equals("Right")) {
			overflowBtn.setVisibility(View.VISIBLE);
			overflowLBtn.setVisibility(View.GONE);
		} else if (menuOptionPreference.equals("Left")) {
			overflowBtn.setVisibility(View.GONE);
			overflowLBtn.setVisibility(View.VISIBLE);
			overflowBtn = overflowLBtn;
		} else {
			// "Hide" hides both; any other value leaves visibility as it was. Both return null.
			if (menuOptionPreference.equals("Hide")) {
				overflowBtn.setVisibility(View.GONE);
				overflowLBtn.setVisibility(View.GONE);
			}
			overflowBtn = null;
		}
		return overflowBtn;
	}
	
	public static Button setMenuButtonPreference(Activity activity, Button overflowLBtn, Button overflowBtn) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return setMenuButtonPreference(settings, overflowLBtn, overflowBtn);
	}
	
	public static int convertSpToPixels(float sp, Context context) {
		// Converts sp to pixels and truncates toward zero: 15 sp at a scaled density of 2 gives
		// 30.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
		return px;
	}
}
