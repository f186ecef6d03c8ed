package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Backing up the store from the reader's back key and restoring it; the Settings backup itself is
 * SettingsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		useTranslations("engkjv");
		// The tasks' work runs in the test's thread, their outcome when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable work) {
				work.run();
			}
		});
	}

	/** Taps an entry of Settings that opens one of Util's dialogs, and confirms the dialog. */
	static String confirmInSettings(String key) {
		Settings settings = start(Settings.class, null);
		ListView entries = settings.getListView();
		ListAdapter adapter = entries.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
				shadowOf(entries).performItemClick(i);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	void markChapter(int chapter, int item) {
		ChapterTable chapters = chapterTable(bookList(), 0);
		longPress(cell(chapters, chapter));
		choose(chapters.getString(item));
	}

	int chapterColour(int chapter) {
		return colour(cell(chapterTable(bookList(), 0), chapter));
	}

	@Test
	public void readersBackKeyBacksUpWhenAutobackupIsOn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autobackup_preference", true).commit();
		VerseList reader = reader(chapterTable(bookList(), 0), 3);
		((CheckBox) reader.findViewById(R.id.read_check)).performClick();
		reader.onBackPressed();
		idle();
		assertEquals(reader.getString(R.string.text_backup_successfully), ShadowToast.getTextOfLatestToast());

		markChapter(3, R.string.menu_read_uncheck);
		confirmInSettings("db_restore");
		assertEquals(Util.gColorForChecked, chapterColour(3));
	}

	@Test
	public void restoreWithoutBackupKeepsTheStore() {
		markChapter(4, R.string.menu_read_check);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_cant_be_restored),
				confirmInSettings("db_restore"));
		assertEquals(Util.gColorForChecked, chapterColour(4));
	}
}
