package net.talvalor.android.lifovebible;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;

/** Steps the list tests share: menus as the activity builds them, long presses, the next screen. */
final class ListScreens {

	private ListScreens() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Starts the activity that the previous one started last. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** BookList, the app's first screen, then the list its options menu opens. */
	static <T extends Activity> T fromBookList(Class<T> list, int menuTitleRes) {
		BookList books = Robolectric.setupActivity(BookList.class);
		clickOption(books, menuTitleRes);
		return next(books, list);
	}

	/** Long-presses a visible row and returns the context menu it opens. */
	static AlertDialog longPress(ListView list, int row) {
		idle();
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
