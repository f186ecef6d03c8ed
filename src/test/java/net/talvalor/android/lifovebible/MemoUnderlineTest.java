/*
 * Checks that underlines and memos set from the reader's context menu on Genesis 1 show in the
 * reader, in UnderlineList and in MemoList, and go away when removed. Screens' static helpers
 * drive every screen. Each onVerse call opens a new reader from the chapter table built in setUp,
 * so every later check reads stored data rather than the screen that made the change.
 */
package net.talvalor.android.lifovebible;

import static net.talvalor.android.lifovebible.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/** Underlines and memos made in the reader's context menu, read back by the reader, UnderlineList and MemoList. */
@RunWith(RobolectricTestRunner.class)
public class MemoUnderlineTest {

	ChapterTable chapters;

	@Before
	public void setUp() throws Exception {
		TestBible.reset();
		useTranslations("engkjv");
		// Book 0's chapter table. onVerse opens its readers from it, and a test that changes
		// translations must build it again, as the side-by-side test does.
		chapters = chapterTable(bookList(), 0);
	}

	/** Long-presses a verse of chapter 1 in a new reader and picks a context menu item. */
	VerseList onVerse(int verse, int item) {
		VerseList reader = reader(chapters, 1);
		// Verse numbers start at 1 and list positions at 0, so verse 2 is row 1.
		longPress((ListView) reader.findViewById(R.id.list), verse - 1);
		choose(reader.getString(item));
		return reader;
	}

	static boolean underlined(VerseList reader, int verse) {
		ListView list = (ListView) reader.findViewById(R.id.list);
		// getChildAt needs the row laid out on screen, so only verses near the top of the chapter
		// can be checked this way.
		CharSequence text = ((TextView) list.getChildAt(verse - 1).findViewById(R.id.verse_content)).getText();
		// Plain String text carries no spans, so only Spanned text can count as underlined.
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length > 0;
	}

	/** The memo dialog the reader opened: types the text (unless null) and presses a button. */
	static String memoDialog(String text, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText memo = (EditText) dialog.findViewById(R.id.memo);
		// Read before typing, so the return value is what the dialog opened with: "" for a new
		// memo, then the last saved text.
		String shown = memo.getText().toString();
		if (text != null)
			memo.setText(text);
		dialog.getButton(button).performClick();
		// Runs what the button posted before any list is read back.
		idle();
		return shown;
	}

	@Test
	public void underlineIsListedAndShownUntilRemoved() {
		onVerse(2, R.string.menu_verse_underline);
		String verse = TestBible.verse("engkjv", 1, 1, 2);
		ArrayList<String> listed = rows(start(UnderlineList.class, null));
		assertEquals(1, listed.size());
		assertTrue(listed.get(0).contains(verse));
		VerseList reader = reader(chapters, 1);
		assertTrue(underlined(reader, 2));
		assertFalse(underlined(reader, 1));

		onVerse(2, R.string.menu_verse_underline_remove);
		assertEquals(0, rows(start(UnderlineList.class, null)).size());
		assertFalse(underlined(reader(chapters, 1), 2));
	}

	@Test
	public void anUnderlineOfTwoTranslationsSideBySideIsRemovedAtOnce() throws Exception {
		useTranslations("korktv", "engkjv");
		chapters = chapterTable(bookList(), 0);
		onVerse(3, R.string.menu_verse_underline);
		// One underline on two translations shown side by side gives two rows, one per
		// translation; a single remove must clear both.
		assertEquals(2, rows(start(UnderlineList.class, null)).size());

		VerseList reader = onVerse(3, R.string.menu_verse_underline_remove);
		assertFalse(underlined(reader, 3));
		assertEquals(0, rows(start(UnderlineList.class, null)).size());
	}

	@Test
	public void memoIsAddedEditedAndDeleted() {
		onVerse(2, R.string.menu_memo);
		assertEquals("", memoDialog("first thought", DialogInterface.BUTTON_POSITIVE));
		ArrayList<String> listed = rows(start(MemoList.class, null));
		assertEquals(1, listed.size());
		// A row ends with chapter:verse and then the memo text on the next line.
		assertTrue(listed.get(0).endsWith(" 1:2\nfirst thought"));

		onVerse(2, R.string.menu_memo);
		assertEquals("first thought", memoDialog("second thought", DialogInterface.BUTTON_POSITIVE));
		listed = rows(start(MemoList.class, null));
		assertEquals(1, listed.size());
		assertTrue(listed.get(0).endsWith(" 1:2\nsecond thought"));

		onVerse(2, R.string.menu_memo);
		// The neutral button deletes the memo. The negative button saves nothing, as the empty
		// text in the next dialog shows.
		assertEquals("second thought", memoDialog(null, DialogInterface.BUTTON_NEUTRAL));
		assertEquals(0, rows(start(MemoList.class, null)).size());
		onVerse(2, R.string.menu_memo);
		assertEquals("", memoDialog(null, DialogInterface.BUTTON_NEGATIVE));
	}
}
