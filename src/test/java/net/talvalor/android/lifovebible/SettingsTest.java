/*
 * Tests the Settings screen end to end: it taps preference entries by key, answers the dialogs
 * they open, and checks the effect on other screens, preferences, files in the data folder and the
 * store. click finds the entry in the screen's list adapter and performs an item click. choose
 * does the same, then picks a ListPreference entry by its stored value, and press taps a button of
 * the latest alert dialog. Each of these advances the main looper by a second, so delayed posts
 * run too; work on other threads is awaited with waitForToast.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/** The Settings screen: its switches and lists, the data dialogs it opens, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		TestBible.reset();
	}

	static Settings openSettings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	static void idle() {
		// Advancing the clock one second runs tasks posted with a delay as well as those due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the entry with this key in the Settings list. */
	static void click(Settings settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items that are not Preference objects or carry another key are passed over; the
			// first match is clicked.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no entry " + key);
	}

	/** Opens a list setting and picks the entry that stores this value. */
	static void choose(Settings settings, String key, String value) {
		click(settings, key);
		// The dialog lists entries in the ListPreference's order, so the index of the stored value
		// is the row to tap; a value not in the list gives -1.
		int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Lets a task of a dialog run until it shows this message. */
	static void waitForToast(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		// Up to 200 rounds of 25 ms, about five seconds, give the dialog's task time to finish
		// while idle lets its toast show; if it never comes, the assert after reports the last
		// toast.
		for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static ChapterTable openChapterTable(int book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterTable.class)
				.putExtra("bookPosition", book);
		return Robolectric.buildActivity(ChapterTable.class, intent).setup().get();
	}

	@Test
	public void switchAndListSettingsChangeTheScreens() throws Exception {
		TestBible.writeLfa("engkjv");
		Settings settings = openSettings();
		// One tap turns the one-column switch on; the cell tap at the end checks it.
		click(settings, "one_column_preference");
		choose(settings, "textsize_preferences", "30.0");
		// Book name option 0 makes ChapterTable show names from the KOR array, as the title check
		// below compares.
		choose(settings, "booknameoption1_preference", "0");
		choose(settings, "booknameoption2_preference", "6");
		// Left shows overflowL and hides overflow.
		choose(settings, "menubutton_preference", "Left");

		ChapterTable table = openChapterTable(0);
		String genesis = table.getResources().getStringArray(R.array.KOR)[0];
		assertEquals(genesis, ((TextView) table.findViewById(R.id.book_name)).getText().toString());
		assertEquals(View.VISIBLE, table.findViewById(R.id.overflowL).getVisibility());
		assertEquals(View.GONE, table.findViewById(R.id.overflow).getVisibility());
		assertEquals(30f, Util.gTextSize, 0f);

		Screens.cell(table, 1).performClick();
		Intent next = shadowOf(table).getNextStartedActivity();
		assertEquals(VerseListOneColumn.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void dataFolderChangesAndReturnsToTheDefault() throws Exception {
		TestBible.writeLfa("engkjv");
		String defaultRoot = Util.gDataRoot;
		File other = new File(defaultRoot + "2");
		other.mkdirs();
		Settings settings = openSettings();

		click(settings, "change_data_root");
		EditText folder = (EditText) dialog().findViewById(R.id.dataroot);
		assertEquals(defaultRoot, folder.getText().toString());
		// The surrounding spaces check that the path is trimmed before it is stored.
		folder.setText(" " + other.getPath() + " ");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(other.getPath(), Util.gDataRoot);
		assertEquals(other.getPath(), prefs().getString("dataRoot", null));
		// The audio root follows the data root as its mp3 subfolder.
		assertEquals(new File(other, "mp3").getPath(), Util.gMP3Root);
		// The new folder holds no translation, so none is found.
		assertTrue(Util.getExistingBibleCode(settings).isEmpty());

		click(settings, "change_data_root");
		// The neutral button sets the default root back, and the translation written there is
		// found again.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(defaultRoot, Util.gDataRoot);
		assertEquals(defaultRoot, prefs().getString("dataRoot", null));
		assertEquals(Collections.singletonList("engkjv"), Util.getExistingBibleCode(settings));
	}

	@Test
	public void defaultSearchRangeIsWhereSearchStarts() throws Exception {
		TestBible.writeLfa("engkjv");
		Settings settings = openSettings();
		click(settings, "search_default");
		// The dialog's rows are in option order, so the option constant is also the row index.
		shadowOf(dialog()).clickOnItem(Util.SEARCH_DEFAULT_OPTION_OT);
		press(AlertDialog.BUTTON_POSITIVE);

		// Built with no intent, so the range comes from the stored default, not from a book.
		SearchView search = Robolectric.buildActivity(SearchView.class).setup().get();
		Spinner range = (Spinner) search.findViewById(R.id.SearchSpinner);
		assertEquals(search.getString(R.string.text_ot), range.getSelectedItem());
	}

	@Test
	public void deletesTheTickedTranslations() throws Exception {
		TestBible.writeLfa("korktv");
		TestBible.writeLfa("engkjv");
		Settings settings = openSettings();
		click(settings, "bibledata_del");
		// Translations are listed by short name in this order, so row 1 ticks kjv only.
		assertEquals(Arrays.asList("ktv", "kjv"), Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);

		assertFalse(new File(Util.gDataRoot, "engkjv.lfa").exists());
		assertTrue(new File(Util.gDataRoot, "korktv.lfa").exists());
		// The toast starts with the number of translations deleted.
		assertEquals("1 " + settings.getString(R.string.text_translations_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("korktv"), Util.getExistingBibleCode(settings));
	}

	@Test
	public void deletesTheAudio() throws Exception {
		// One file in a kornkrv_hs folder under the audio root gives the delete something to
		// remove.
		File audio = new File(Util.gMP3Root + File.separator + "kornkrv_hs", "01_1.mp3");
		audio.getParentFile().mkdirs();
		new FileOutputStream(audio).close();
		Settings settings = openSettings();
		click(settings, "bibleaudiodata_delete");
		press(AlertDialog.BUTTON_POSITIVE);

		// The delete runs as a task of the dialog, so the test waits for its toast before checking
		// that the whole folder is gone.
		waitForToast(R.string.text_delete_successfully);
		assertFalse(audio.getParentFile().exists());
	}

	@Test
	public void backupWithoutStorageSaysSo() {
		Settings settings = openSettings();
		// Storage is unmounted after the screen opens, so only the backup step meets it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(settings, "db_backup");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.text_no_available_sd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backsUpAndRestoresTheReadMarks() throws Exception {
		TestBible.writeLfa("korktv");
		BibleDbAdapter db = new BibleDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Marks chapter 2 of book 0 read for korktv before the backup.
		db.createReadCheck(0, 2, 1, "korktv");
		db.close();
		Settings settings = openSettings();
		click(settings, "db_backup");
		press(AlertDialog.BUTTON_POSITIVE);
		waitForToast(R.string.text_backup_successfully);

		db.open();
		// With the mark removed, only the restore can bring it back, which the cell colour then
		// shows.
		db.deleteReadCheck(0, 2, 1, "korktv");
		db.close();
		click(settings, "db_restore");
		press(AlertDialog.BUTTON_POSITIVE);
		waitForToast(R.string.text_restore_successfully);

		ChapterTable table = openChapterTable(0);
		assertEquals(Util.gColorForChecked, ((android.graphics.drawable.ColorDrawable) Screens.cell(table, 2).getBackground()).getColor());
	}

	@Test
	public void dataEntriesOpenTheirScreens() {
		Settings settings = openSettings();
		click(settings, "bibledata_download");
		assertEquals(AddBibleData.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings, "bibleaudiodata_update");
		assertEquals(UpdateAudioBibleData.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings, "bibledata_update");
		// This entry asks first; the update screen starts only after the positive button.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(UpdateBibleData.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
