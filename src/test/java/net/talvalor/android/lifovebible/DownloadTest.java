/*
 * Runs the add, update and audio-recovery download screens against a StubServer that serves a
 * temporary folder on loopback. setUp points Util.serverRoot and the lifovebible.audioServerRoot
 * property at that server, and tearDown restores both, because they are process-wide. Each test
 * lays out files with serve and serveList and starts a screen. It then calls waitForDialog, which
 * pumps the main looper while the app's own threads download, until the expected result dialog
 * shows. The files under Util.gDataRoot are checked afterwards. lfa builds readable translation
 * archives whose size the test sets through a padding entry.
 */
package net.talvalor.android.lifovebible;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The download jobs against the stand-in server (stubs/StubServer.java) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * A fresh folder for each test, so files served by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	StubServer stub;
	String defaultServerRoot;

	@Before
	public void setUp() throws IOException {
		TestBible.reset();
		stub = StubServer.start(served.getRoot(), 0);
		// Util.serverRoot is static. The default is kept so tearDown can put it back; otherwise
		// later tests would still use this server.
		defaultServerRoot = Util.serverRoot;
		Util.serverRoot = stub.getRoot();
		// The audio jobs get the server root through this system property rather than through
		// Util. tearDown clears it again.
		System.setProperty("lifovebible.audioServerRoot", stub.getRoot());
	}

	@After
	public void tearDown() {
		// Stops the server first, then restores the statics setUp changed.
		stub.stop();
		Util.serverRoot = defaultServerRoot;
		System.clearProperty("lifovebible.audioServerRoot");
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A valid .lfa of TestBible's text for code, padded with an incompressible entry to over size bytes. */
	static byte[] lfa(String code, int size) throws IOException {
		// The archive is first written to memory. Its entries are then copied one by one into a
		// new zip, so that one more entry can follow them.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		TestBible.writeLfa(code, text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(text.toByteArray()));
				ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(e.getName()));
				// transferTo copies only the current entry's data, because the zip stream ends at
				// each entry boundary. getNextEntry then moves to the next entry.
				in.transferTo(out);
			}
			// The padding entry is always added, even for size 0, in which case it is empty, as
			// for the audio-recovery archive.
			out.putNextEntry(new ZipEntry("padding"));
			byte[] padding = new byte[size];
			// Seeding with size makes the padding identical on every run for the same size, so two
			// lfa calls with equal arguments give equal bytes. Random bytes hardly compress, so
			// the archive grows by about size bytes.
			new Random(size).nextBytes(padding);
			out.write(padding);
		}
		return bytes.toByteArray();
	}

	File serve(String path, byte[] content) throws IOException {
		// path may contain folders: "data/engkjv.lfa" creates served/data before writing.
		File file = new File(served.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	void serveList(String... lines) throws IOException {
		// The list starts with its line count and has one line per translation. "ROOT/" is
		// replaced by stub.getRoot(), so "engkjv,ROOT/engkjv.lfa,English KJV" points at a served
		// file and gives the name the dialog shows.
		StringBuilder list = new StringBuilder().append(lines.length).append('\n');
		for (String line : lines)
			list.append(line.replace("ROOT/", stub.getRoot())).append('\n');
		serve("biblelist.txt", list.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs the main looper, letting the app's threads work, until a dialog with this title or message shows.
	 * The audio recovery asks the server about 2400 times, so the bound is generous for a loaded machine.
	 */
	static AlertDialog waitForDialog(String text) throws InterruptedException {
		// Polls every 20 ms for up to 60 s. Each pass runs what the download threads posted to the
		// main looper, then looks at the latest AlertDialog.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The title must match exactly, but the message only needs to start with text. This
			// lets a result message with counts appended be found by its opening words.
			if (dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
					|| String.valueOf(shadowOf(dialog).getMessage()).startsWith(text)))
				return dialog;
			// Fails with the awaited text once the deadline passes; until then the loop sleeps and
			// tries again.
			assertTrue("no dialog \"" + text + "\"", System.currentTimeMillis() < end);
		}
	}

	/** Taps a dialog button and runs what the tap posts. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static Activity start(Activity from, Class<? extends Activity> expected) {
		// Asserts that the requested screen is the expected class before building it. A wrong
		// navigation therefore fails here, with both class names shown.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume, so the returned screen is on show.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static View viewWithText(View view, String text) {
		// Depth-first search for the first TextView whose whole text equals text. The result is
		// null when nothing matches.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static Settings openSettings(BookList bookList) {
		// start below fails if this menu item does not lead to Settings.
		shadowOf(bookList).clickMenuItem(16);
		return (Settings) start(bookList, Settings.class);
	}

	/** Every text the lists of the screen show, each row built through its adapter. */
	static String shownText(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('\n');
		// An adapter's rows are built with getView rather than read from the children. Rows that
		// are not laid out, or off screen, are still included. Other groups are walked child by
		// child.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				text.append(shownText(list.getAdapter().getView(i, null, list)));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(shownText(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	@Test
	public void addBibleDataOpensByItselfDownloadsTheTickedTranslationWhichThenReads() throws Exception {
		// The same bytes are served and then compared with the installed file below.
		byte[] engkjv = lfa("engkjv", 700000);
		serve("data/engkjv.lfa", engkjv);
		serve("data/korktv.lfa", lfa("korktv", 700000));
		serveList("korktv,ROOT/data/korktv.lfa,Korean TV", "engkjv,ROOT/data/engkjv.lfa,English KJV");
		// No menu tap follows: BookList starts AddBibleData on its own, and start checks that.
		ActivityController<BookList> bookList = Robolectric.buildActivity(BookList.class).setup();

		AddBibleData add = (AddBibleData) start(bookList.get(), AddBibleData.class);
		AlertDialog list = waitForDialog(text(R.string.menu_download));
		assertArrayEquals(new CharSequence[] {"Korean TV", "English KJV"}, shadowOf(list).getItems());
		// Ticks only English KJV, so only engkjv must arrive and korktv.lfa must stay absent.
		shadowOf(list).clickOnItem(1);
		click(list, DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(text(R.string.txt_install_result_success)), DialogInterface.BUTTON_POSITIVE);

		assertTrue(add.isFinishing());
		assertEquals(100, ((ProgressBar) add.findViewById(R.id.progressBar)).getProgress());
		assertArrayEquals(engkjv, Files.readAllBytes(new File(Util.gDataRoot, "engkjv.lfa").toPath()));
		assertFalse(new File(Util.gDataRoot, "korktv.lfa").exists());

		// After the pause and resume, BookList starts no screen again now that a translation is
		// installed.
		bookList.pause().resume();
		assertNull(shadowOf(bookList.get()).getNextStartedActivity());
		AdapterView<?> books = bookList.get().findViewById(R.id.list);
		// Reading verse 1:1 through BookList, ChapterTable and VerseList shows that the downloaded
		// file actually opens.
		books.performItemClick(null, 0, 0);
		Activity chapters = start(bookList.get(), ChapterTable.class);
		viewWithText(chapters.findViewById(R.id.table), "1").performClick();
		Activity reader = start(chapters, VerseList.class);
		assertTrue(shownText(reader.getWindow().getDecorView()).contains(TestBible.verse("engkjv", 1, 1, 1)));
	}

	@Test
	public void addBibleDataFromTheMenuListsOnlyNewTranslationsAndCancels() throws Exception {
		// engkjv is already installed, so the list must offer only the translation not yet
		// present.
		Files.write(new File(Util.gDataRoot, "engkjv.lfa").toPath(), lfa("engkjv", 1400000));
		serveList("engkjv,ROOT/engkjv.lfa,English KJV", "korktv,ROOT/korktv.lfa,Korean TV");
		BookList bookList = Robolectric.setupActivity(BookList.class);
		assertNull(shadowOf(bookList).getNextStartedActivity());

		shadowOf(bookList).clickMenuItem(6);
		Activity add = start(bookList, AddBibleData.class);
		AlertDialog list = waitForDialog(text(R.string.menu_download));
		assertArrayEquals(new CharSequence[] {"Korean TV"}, shadowOf(list).getItems());
		// Cancelling finishes the screen and downloads nothing: the data folder still holds only
		// engkjv.lfa.
		click(list, DialogInterface.BUTTON_NEGATIVE);

		assertTrue(add.isFinishing());
		assertArrayEquals(new String[] {"engkjv.lfa"}, new File(Util.gDataRoot).list());
	}

	@Test
	public void addBibleDataTakesADownloadUnder684511BytesForAServerFault() throws Exception {
		// 684510 bytes is one below the bound named in the test, so a complete transfer of this
		// file still counts as a server fault.
		serve("engkjv.lfa", new byte[684510]);
		serveList("engkjv,ROOT/engkjv.lfa");
		// The data folder now differs from the default. The last check shows it exists after the
		// fault even though the short file was removed.
		Util.gDataRoot += "2"; // a data folder chosen in Settings
		Robolectric.setupActivity(AddBibleData.class);
		AlertDialog list = waitForDialog(text(R.string.menu_download));
		shadowOf(list).clickOnItem(0);
		click(list, DialogInterface.BUTTON_POSITIVE);
		waitForDialog(text(R.string.txt_sever_not_available));
		// the file cut short is not left behind to count as installed
		assertFalse(new File(Util.gDataRoot, "engkjv.lfa").exists());
		assertTrue(new File(Util.gDataRoot).exists());
	}

	@Test
	public void updateBibleDataFromSettingsDownloadsChangedTranslationsAgain() throws Exception {
		File engkjv = new File(Util.gDataRoot, "engkjv.lfa");
		File korktv = new File(Util.gDataRoot, "korktv.lfa");
		// The local engkjv has 1400000 bytes of padding and the served one 1500000, so engkjv has
		// changed and must be fetched again.
		Files.write(engkjv.toPath(), lfa("engkjv", 1400000));
		byte[] same = lfa("korktv", 1400000);
		serve("korktv.lfa", same);
		// korktv is byte-identical to the served copy. Its modification time is set to 1000, so a
		// rewrite would show as a changed time.
		Files.write(korktv.toPath(), same);
		korktv.setLastModified(1000);
		byte[] changed = lfa("engkjv", 1500000);
		serve("engkjv.lfa", changed);
		serveList("engkjv,ROOT/engkjv.lfa", "korktv,ROOT/korktv.lfa");

		Settings settings = openSettings(Robolectric.setupActivity(BookList.class));
		SettingsTest.click(settings, "bibledata_update");
		click(waitForDialog(text(R.string.alert_update_bible_data)), DialogInterface.BUTTON_POSITIVE);
		Activity update = start(settings, UpdateBibleData.class);
		click(waitForDialog(text(R.string.txt_update_result_success)), DialogInterface.BUTTON_POSITIVE);

		assertTrue(update.isFinishing());
		// The result line names engkjv at 100 percent, the translation that was fetched again.
		assertEquals(update.getString(R.string.text_updating_bible_data, "engkjv", 100),
				((TextView) update.findViewById(R.id.textResult)).getText().toString());
		assertArrayEquals(changed, Files.readAllBytes(engkjv.toPath()));
		assertEquals(1000, korktv.lastModified());
	}

	@Test
	public void updateAudioBibleDataFromSettingsRecoversMissingAndCorruptedFiles() throws Exception {
		TestBible.writeLfa("engkjv");
		// An archive with an empty padding entry. The recovery is expected to store it under
		// restrict/.
		byte[] lfa = lfa("kornkrv_hs", 0);
		serve("kornkrv_hs.lfa", lfa);
		File local = new File(Util.gDataRoot, "mp3/kornkrv_hs");
		local.mkdirs();
		for (int book = 0; book < 66; book++) {
			for (int chapter = 1; chapter <= Util.numOfChapters[book]; chapter++) {
				// Zero-padded book number and chapter: book index 18, chapter 117 gives
				// "19_117.mp3".
				String name = String.format("%02d_%d.mp3", book + 1, chapter);
				// Every served chapter file is empty except 19_117.mp3 at 230521 bytes, and every
				// local copy starts empty.
				serve("mp3/kornkrv_hs/" + name, new byte[name.equals("19_117.mp3") ? 230521 : 0]);
				new File(local, name).createNewFile();
			}
		}
		// Two faults are made: 01_1.mp3 missing and 19_117.mp3 at the wrong size. The result must
		// therefore count 2 corrupted, 2 fixed and 0 failed. 02_1.mp3 matches and must keep its
		// time of 1000.
		new File(local, "01_1.mp3").delete();
		Files.write(new File(local, "19_117.mp3").toPath(), new byte[10]);
		new File(local, "02_1.mp3").setLastModified(1000);

		Settings settings = openSettings(Robolectric.setupActivity(BookList.class));
		SettingsTest.click(settings, "bibleaudiodata_update");
		Activity audio = start(settings, UpdateAudioBibleData.class);
		click(waitForDialog(text(R.string.title_fix_audio_bible)), DialogInterface.BUTTON_POSITIVE);
		AlertDialog result = waitForDialog(text(R.string.txt_recovery_result_success));

		assertEquals(text(R.string.txt_recovery_result_success) + " " + text(R.string.txt_corrupted_file) + ": 2, "
				+ text(R.string.txt_success_cnt) + ": 2, " + text(R.string.txt_failure_cnt) + ": 0",
				shadowOf(result).getMessage().toString());
		NotificationManager nm = (NotificationManager) audio.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification under id 2 carries the same result text as its title.
		assertEquals(text(R.string.txt_recovery_result_success),
				shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertArrayEquals(lfa, Files.readAllBytes(new File(Util.gDataRoot, "restrict/kornkrv_hs.lfa").toPath()));
		assertEquals(230521, new File(local, "19_117.mp3").length());
		assertTrue(new File(local, "01_1.mp3").exists());
		assertEquals(1000, new File(local, "02_1.mp3").lastModified());

		// The intent is taken before closing, because closing the result clears every
		// notification, as the size 0 check shows.
		Intent fromNotification = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		click(result, DialogInterface.BUTTON_POSITIVE);
		assertTrue(audio.isFinishing());
		assertEquals(0, shadowOf(nm).size());

		// opened again from its notification in a new process, where BookList never loaded the book names
		Util.gArrayForBookNameOption1 = null;
		Util.act = null;
		audio = Robolectric.buildActivity(UpdateAudioBibleData.class, fromNotification).setup().get();
		click(waitForDialog(text(R.string.title_fix_audio_bible)), DialogInterface.BUTTON_POSITIVE);
		// Nothing is left to fix now, so the result opens with 0 corrupted files.
		waitForDialog(text(R.string.txt_recovery_result_success) + " " + text(R.string.txt_corrupted_file) + ": 0")
				.onBackPressed();
		shadowOf(getMainLooper()).idle();
		// the back key closes the result as the close button does, with the notification
		assertTrue(audio.isFinishing());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void serverDownShowsEachScreensMessage() throws Exception {
		File engkjv = new File(Util.gDataRoot, "engkjv.lfa");
		Files.write(engkjv.toPath(), lfa("engkjv", 1400000));
		long size = engkjv.length();
		// The server stops before any screen starts, so every request of every screen fails.
		stub.stop();

		Robolectric.setupActivity(AddBibleData.class);
		click(waitForDialog(text(R.string.txt_sever_not_available)), DialogInterface.BUTTON_POSITIVE);
		// Dismissing the add screen's fault dialog leaves Util.gInitialDownloadCancelled set.
		assertTrue(Util.gInitialDownloadCancelled);
		Robolectric.setupActivity(UpdateBibleData.class);
		click(waitForDialog(text(R.string.txt_cant_update)), DialogInterface.BUTTON_POSITIVE);
		// A failed update leaves the installed file at its old size.
		assertEquals(size, engkjv.length());
		Robolectric.setupActivity(UpdateAudioBibleData.class);
		waitForDialog(text(R.string.txt_sever_not_available));
		// A failed audio recovery creates no mp3 folder.
		assertFalse(new File(Util.gDataRoot, "mp3").exists());
	}
}
