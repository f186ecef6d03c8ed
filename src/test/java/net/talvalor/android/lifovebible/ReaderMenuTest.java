/*
 * Drives VerseList and its variants, opened from the chapter table, through their options and
 * context menus. It checks translation choice, copy and share, bookmarks and history, chapter and
 * verse audio with audio focus, and a damaged data file. setUp installs engkjv and stores it as
 * the chosen translation, and tests add translations or preferences before opening a reader.
 * ReaderTest.rows gives rows as text such as "1 engkjv text 1:1:1 | ". audioFile gives
 * Robolectric's player a duration for a file, and tests that need a playback speed swap in
 * ShadowSpeedMediaPlayer through @Config.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.ReaderNavigationTest.shownList;
import static net.talvalor.android.lifovebible.ReaderTest.openFromChapterTable;
import static net.talvalor.android.lifovebible.ReaderTest.prefs;
import static net.talvalor.android.lifovebible.ReaderTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/** The reader's menus and what they lead to: translations, copy and send, bookmarks, history, audio. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		TestBible.writeLfa("engkjv");
		// Committed before any screen starts, so the first reader already reads engkjv as its
		// translation.
		prefs().putString("BibleVer", "engkjv").commit();
	}

	/** Long-presses a row and picks the context-menu item with the given title. */
	static void chooseContextMenu(ListView list, int row, int title) {
		Screens.longPress(list, row);
		Screens.choose(list.getContext().getString(title));
	}

	@Test
	public void translationsAreChosenInUtilDialogsOneAndSeveral() throws Exception {
		// 30 verses per chapter make the list long enough to scroll to position 10.
		TestBible.verses = 30;
		// Written again because setUp wrote engkjv before the verse count changed.
		TestBible.writeLfa("engkjv");
		TestBible.writeBdf("korktv");
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		assertEquals("1 engkjv text 1:1:1 | ", rows(reader).get(0));
		String kor = Util.getBibleVerName(reader.getResources(), "korktv");

		Screens.clickOption(reader, R.string.menu_sel_one_ver);
		AlertDialog one = (AlertDialog) ShadowDialog.getLatestDialog();
		// Finds korktv by its shown name and clicks it in the single-choice dialog.
		for (int i = 0; i < one.getListView().getAdapter().getCount(); i++) {
			if (kor.equals(one.getListView().getAdapter().getItem(i).toString()))
				shadowOf(one).clickOnItem(i);
		}
		one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 korktv text 1:1:1 | ", rows(reader).get(0));

		shownList(reader).setSelection(10);
		Screens.idle();
		Screens.clickOption(reader, R.string.menu_sel_ver);
		AlertDialog several = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < several.getListView().getAdapter().getCount(); i++) {
			// Ticks every item not yet ticked, so all installed translations end up chosen.
			if (!several.getListView().isItemChecked(i))
				shadowOf(several).clickOnItem(i);
		}
		several.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String row = rows(reader).get(0);
		assertTrue(row, row.contains("1 korktv text 1:1:1") && row.contains("1 engkjv text 1:1:1"));
		// side by side a verse still takes one row: verse 11 stays on top
		assertEquals(10, shownList(reader).getFirstVisiblePosition());
	}

	@Test
	public void aVerseAndTheChapterAreCopiedAndSent() {
		VerseList reader = openFromChapterTable(VerseList.class, 0, 2).get();
		ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);

		// Row 1 is verse 2, so the clipboard gets "Genesis 2:2" followed by the verse text.
		chooseContextMenu(shownList(reader), 1, R.string.menu_copy_verse);
		assertEquals("Genesis 2:2 engkjv text 1:2:2", clipboard.getText().toString());
		assertEquals(reader.getString(R.string.text_copied_selected_verses), ShadowToast.getTextOfLatestToast());

		chooseContextMenu(shownList(reader), 0, R.string.menu_copy_chapter);
		String chapter = clipboard.getText().toString();
		assertTrue(chapter, chapter.contains("engkjv text 1:2:1") && chapter.contains("engkjv text 1:2:3"));

		chooseContextMenu(shownList(reader), 2, R.string.menu_verse_send);
		// Sharing goes through a chooser that wraps the ACTION_SEND intent holding the text.
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Genesis 2:3 engkjv text 1:2:3", send.getStringExtra(Intent.EXTRA_TEXT));

		chooseContextMenu(shownList(reader), 0, R.string.menu_chapter_send);
		send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing the chapter sends exactly the text that copying the chapter put on the
		// clipboard.
		assertEquals(chapter, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aBookmarkIsListedAndOpens() throws Exception {
		// two translations side by side, a row a verse, verse 11 on top
		TestBible.verses = 30;
		Screens.useTranslations("engkjv", "korktv");
		ActivityController<VerseList> reader = openFromChapterTable(VerseList.class, 0, 3);
		// Position 10 is verse 11, which is what the bookmark must record.
		shownList(reader.get()).setSelection(10);
		Screens.idle();
		Screens.clickOption(reader.get(), R.string.menu_add_bookmark);
		assertEquals(reader.get().getString(R.string.text_bookmark_added), ShadowToast.getTextOfLatestToast());
		reader.pause();
		// Pausing writes the reader's place as book index, chapter and verse: 0,3,11.
		assertEquals("0,3,11", PreferenceManager.getDefaultSharedPreferences(reader.get()).getString("recent_history", ""));

		ActivityController<VerseList> other = openFromChapterTable(VerseList.class, 4, 1);
		Screens.clickOption(other.get(), R.string.menu_bookmark);
		Intent next = shadowOf(other.get()).getNextStartedActivity();
		// Paused before the bookmark list is built, as a real screen change would do.
		other.pause();
		HistoryList bookmarks = Robolectric.buildActivity(HistoryList.class, next).setup().get();
		// The bookmark made in the other reader is listed by its reference.
		assertEquals("Genesis 3:11", bookmarks.getListAdapter().getItem(0));
		// a tap leaves the screen in touch mode, where a list keeps the row it is sent to before its first layout
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		shadowOf(bookmarks.getListView()).performItemClick(0);
		VerseList opened = Robolectric.buildActivity(VerseList.class, shadowOf(bookmarks).getNextStartedActivity()).setup().get();
		Screens.idle();
		// The opened reader has verse 11 on top, as when the bookmark was made.
		assertEquals(10, shownList(opened).getFirstVisiblePosition());
	}

	@Test
	public void anOldBookmarkFileStaysInTheCacheWhenTheDataFolderIsMissing() throws Exception {
		File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bookmark.txt");
		// A bookmark file left in the cache folder.
		Files.write(old.toPath(), "0,3,11\n".getBytes());
		BookList books = Screens.bookList();
		// The data root now names a folder that does not exist.
		Util.gDataRoot = new File(Util.gDataRoot, "missing").getPath();
		Screens.clickOption(books, R.string.menu_bookmark);
		HistoryList bookmarks = Screens.next(books, HistoryList.class);
		// The cache file is neither moved nor deleted when the data folder is missing, and the
		// list shows the no-bookmark notice.
		assertTrue(old.exists());
		assertEquals(bookmarks.getString(R.string.text_no_bookmark), bookmarks.getListAdapter().getItem(0));
		shadowOf(bookmarks.getListView()).performItemClick(0); // the notice opens no reader
		assertNull(shadowOf(bookmarks).getNextStartedActivity());
	}

	@Test
	public void historyListAndTheRecentHistoryShortcut() {
		ActivityController<VerseList> reader = openFromChapterTable(VerseList.class, 0, 2);
		// Moving to chapter 5 through the chapter picker gives the history two entries: chapter 2,
		// then chapter 5.
		ReaderNavigationTest.pick(reader, R.id.chapter_select, DialogChapterSelectionTable.class, "5");
		Screens.clickOption(reader.get(), R.string.menu_history);
		Intent next = shadowOf(reader.get()).getNextStartedActivity();
		reader.pause();

		HistoryList history = Robolectric.buildActivity(HistoryList.class, next).setup().get();
		assertEquals(2, history.getListAdapter().getCount());
		// Item 1 opens chapter 2, the first visited, so the latest place is listed first.
		shadowOf(history.getListView()).performItemClick(1);
		VerseList opened = Robolectric.buildActivity(VerseList.class, shadowOf(history).getNextStartedActivity()).setup().get();
		assertEquals("1 engkjv text 1:2:1 | ", rows(opened).get(0));

		BookList books = Robolectric.buildActivity(BookList.class).setup().get();
		View shortcut = books.findViewById(R.id.recentHistory);
		assertEquals(View.VISIBLE, shortcut.getVisibility());
		// The BookList shortcut opens chapter 5, the last place read.
		shortcut.performClick();
		opened = Robolectric.buildActivity(VerseList.class, shadowOf(books).getNextStartedActivity()).setup().get();
		assertEquals("1 engkjv text 1:5:1 | ", rows(opened).get(0));
	}

	/** Robolectric's MediaPlayer has no playback speed; the readers set one before they play. */
	@Implements(MediaPlayer.class)
	public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		protected PlaybackParams getPlaybackParams() {
			// A fresh default PlaybackParams for every call, so the readers' speed setting has
			// something to read from.
			return new PlaybackParams();
		}
	}

	@Test
	@Config(shadows = ShadowSpeedMediaPlayer.class)
	public void chapterAudioPlaysWithAnOngoingNotification() throws Exception {
		// The file that chapter audio looks for: Genesis 1 of engkjv under tts/.
		audioFile("tts/engkjv/01/01_1.mp3", 60000);

		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		Button audio = (Button) reader.findViewById(R.id.book_audio);
		assertEquals(View.VISIBLE, audio.getVisibility());
		audio.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reader.audioIsPlaying());
		// The audio button shows the current speed, 1.0x by default.
		assertEquals("1.0x", audio.getText().toString());
		NotificationManager nm = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(nm).getNotification(1);
		// The notification with id 1 must be ongoing while audio plays, and its title names the
		// chapter.
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Genesis 1" + reader.getString(R.string.notification_reading),
				playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/** An audio file in the data folder, which the stand-in player plays for the given time. */
	static void audioFile(String path, int millis) throws Exception {
		File mp3 = new File(Util.gDataRoot, path);
		mp3.getParentFile().mkdirs();
		// An empty file is enough for the app to find it; only the shadow's media info decides how
		// long it plays.
		new FileOutputStream(mp3).close();
		// Registers the file's path with a duration of millis and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	@Test
	public void chapterAudioChosenWhilePlayingInANewWindowReplacesThePlayer() throws Exception {
		audioFile("tts/engkjv/01/01_1.mp3", 60000);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, so the player replaced by a new one can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		VerseListForNewWindow window = ReaderNavigationTest.newWindow(openFromChapterTable(VerseList.class, 0, 1).get(), "1").get();
		window.findViewById(R.id.book_audio).performClick();
		// Starting chapter audio again from the context menu creates a second player and ends the
		// first.
		chooseContextMenu(shownList(window), 0, R.string.text_launch_music_player);
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(window.audioIsPlaying());
	}

	@Test
	@Config(shadows = ShadowSpeedMediaPlayer.class)
	public void noAudioFocusIsHeldForAChapterWithoutAudio() throws Exception {
		audioFile("tts/engkjv/01/01_1.mp3", 60000);
		prefs().putBoolean("one_column_preference", true).commit();
		VerseListOneColumn reader = openFromChapterTable(VerseListOneColumn.class, 0, 1).get();
		reader.findViewById(R.id.book_audio).performClick();
		AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
		// The focus request made for chapter 1's audio.
		ShadowAudioManager.AudioFocusRequest chapterOne = shadowOf(audio).getLastAudioFocusRequest();
		// playing on into chapter 2, which has no audio
		reader.findViewById(R.id.nextCh).performClick();
		assertFalse(reader.audioIsPlaying());
		ShadowAudioManager.AudioFocusRequest last = shadowOf(audio).getLastAudioFocusRequest();
		// another app takes the focus: the framework tells the reader if it asked for the focus again
		if (last != chapterOne)
			last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertSame(chapterOne, last);
	}

	@Test
	@Config(shadows = ShadowSpeedMediaPlayer.class)
	public void verseAudioInOneColumnIsReplacedThenStopsForTheNextChapter() throws Exception {
		// Verse audio is looked for under mp3/ as book_chapter_verse, here Genesis 1:1.
		audioFile("mp3/engkjv/01_1_1.mp3", 60000);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// One-column layout with margins, so each row has its own verse audio button.
		prefs().putBoolean("one_column_preference", true).putBoolean("nomargin_preferences", false).commit();
		VerseListOneColumn reader = openFromChapterTable(VerseListOneColumn.class, 0, 1).get();
		View verseAudio = shownList(reader).getChildAt(0).findViewById(R.id.mp3_image);
		verseAudio.performClick();
		// A second tap on the same verse creates a new player, and the first reaches END.
		verseAudio.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(reader.audioIsPlaying());
		reader.findViewById(R.id.nextCh).performClick();
		assertFalse(reader.audioIsPlaying());
	}

	@Test
	@Config(shadows = ShadowSpeedMediaPlayer.class)
	public void audioFocusChangesAfterTheAudioWentOnIntoAChapterWithoutAudio() throws Exception {
		// Only one second of audio, so idling for two seconds plays it to the end.
		audioFile("tts/engkjv/01/01_1.mp3", 1000);
		VerseList reader = openFromChapterTable(VerseList.class, 0, 1).get();
		reader.findViewById(R.id.book_audio).performClick();
		// chapter 1 plays to its end; chapter 2 has no audio file, so focus is asked with no player
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// When the audio ended, the reader moved on to chapter 2.
		assertEquals("1 engkjv text 1:2:1 | ", rows(reader).get(0));
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) reader.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// Loss, ducking, regain and loss are sent to a reader that holds no player; none of them
		// may start playback.
		for (int change : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
				AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS})
			focus.onAudioFocusChange(change);
		assertFalse(reader.audioIsPlaying());
	}

	@Test
	public void aChapterMissingFromTheDataIsReported() throws Exception {
		// Writes an engkjv archive holding only chapter 1's entry, so opening chapter 2 finds no
		// data.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Util.gDataRoot, "engkjv.lfa")))) {
			zip.putNextEntry(new ZipEntry("engkjv01_1.lfb"));
			zip.write("01Book 1:1 only verse\n".getBytes("UTF-8"));
			zip.closeEntry();
		}
		openFromChapterTable(VerseList.class, 0, 2);
		String toast = ShadowToast.getTextOfLatestToast();
		// The missing chapter is reported in a toast that contains the data-problem text.
		assertTrue(toast, toast.contains(RuntimeEnvironment.getApplication().getString(R.string.text_problem_on_data_files)));
	}
}
