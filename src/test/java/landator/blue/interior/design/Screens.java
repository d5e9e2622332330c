package landator.blue.interior.design;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens the app's screens as a user reaches them, with the photo decoding run to its end.
 */
final class Screens
{
	private Screens()
	{
	}

	/** Opens gallery's grid ("Gallery84372") or viewer ("Gallery84372_Content"), with an intent's extras. */
	static ActivityController<? extends Activity> open(String screen, Intent intent) throws ClassNotFoundException
	{
		PausedExecutorService decoder = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(decoder);
		Class<? extends Activity> type = Class.forName("landator.blue.interior.design." + screen).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		decoder.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Long-presses the view and returns the context menu that opens. */
	static ListView longPress(View view)
	{
		view.performLongClick();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Long-presses the view and chooses the context menu's entry with that title. */
	static void choose(View view, String title)
	{
		ListView menu = longPress(view);
		ListAdapter entries = menu.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
				menu.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}
}
