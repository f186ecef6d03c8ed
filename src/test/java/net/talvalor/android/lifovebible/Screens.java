/*
 * Drives the app's activities under Robolectric the way a user moves between them, so a test
 * reaches a screen by taps instead of hand-built intents. Each step that starts an activity or
 * clicks a view then runs the main looper with idle, so posted work has landed before the caller
 * looks. next takes the intent the previous screen queued and builds that activity, which chains
 * bookList, chapterTable and reader from BookList to ChapterTable to VerseList. useTranslations
 * must run before the first screen starts, since screens read those preferences as they are
 * created.
 */
package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

/** Steps through the app's own screens, as a user takes them. */
final class Screens {

	private Screens() {
	}

	/** Writes the translations (engkjv as .lfa, korktv as .bdf) and selects them, the first current. */
	static void useTranslations(String... codes) throws Exception {
		// Each code is followed by a comma, so ("engkjv", "korktv") gives "engkjv,korktv," with a
		// trailing comma; codes must not be empty, or codes[0] below throws.
		String selected = "";
		for (String code : codes) {
			if (code.equals("engkjv"))
				TestBible.writeLfa(code);
			else
				TestBible.writeBdf(code);
			selected += code + ",";
		}
		// commit writes at once, so a screen started right after reads both keys.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("BibleVer", codes[0]).putString("isSelectedBibles", selected).commit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible; idle
		// then drains what those steps posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	static BookList bookList() {
		return start(BookList.class, null);
	}

	/** Starts the screen that the previous one started last. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// followed once; null means the last action started nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Builds the activity's options menu, then selects the item with that title. */
	static void clickOption(Activity activity, int titleRes) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(activity.getString(titleRes));
		assertNotNull(activity.getString(titleRes), item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** BookList, the app's first screen, then the list its options menu opens. */
	static <T extends Activity> T fromBookList(Class<T> list, int menuTitleRes) {
		BookList books = bookList();
		clickOption(books, menuTitleRes);
		return next(books, list);
	}

	/** Taps a book (0-based) in BookList's first list. */
	static ChapterTable chapterTable(BookList books, int book) {
		shadowOf((ListView) books.findViewById(R.id.list)).performItemClick(book);
		return next(books, ChapterTable.class);
	}

	static TextView cell(ChapterTable chapters, int chapter) {
		// Chapters are 1-based and laid out five to a row: chapter 7 gives row (7-1)/5 = 1 and
		// column (7-1)%5 = 1, the second cell of the second row.
		ViewGroup row = (ViewGroup) ((TableLayout) chapters.findViewById(R.id.table)).getChildAt((chapter - 1) / 5);
		return (TextView) row.getChildAt((chapter - 1) % 5);
	}

	/** Taps a chapter cell and opens the reader it starts. */
	static VerseList reader(ChapterTable chapters, int chapter) {
		cell(chapters, chapter).performClick();
		return next(chapters, VerseList.class);
	}

	static int colour(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** The background of a book's name in BookList's first list. */
	static int bookColour(BookList books, int book) {
		ListView list = (ListView) books.findViewById(R.id.list);
		// A null convert view makes the adapter build a fresh row, so this reads the colour the
		// adapter gives now, not a row already on screen.
		View row = list.getAdapter().getView(book, null, list);
		return colour(row.findViewById(R.id.book_name));
	}

	/** Long press on a view (a list row is given as the list and its position). */
	static void longPress(View view) {
		view.performLongClick();
		idle();
	}

	/** Returns the context menu that the long press on a visible row opens. */
	static AlertDialog longPress(ListView list, int position) {
		idle();
		// Only visible rows are children of the list, so the position is shifted by the first
		// visible one; the idle before lets a pending layout place the rows.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the item of the open context menu whose title ends with the text. */
	static void choose(String text) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// The first item whose text ends with the text is clicked; with no match the loop
			// falls through to the AssertionError.
			if (items.getAdapter().getItem(i).toString().endsWith(text)) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** The rows a list screen shows. */
	static ArrayList<String> rows(ListActivity screen) {
		// Idling first lets adapter changes the screen posted come in before the rows are read.
		idle();
		ListAdapter adapter = screen.getListView().getAdapter();
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}
}
