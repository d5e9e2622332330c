package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collection;

/**
 * Opens the app's screens as a user reaches them, with the photo decoding run to its end.
 */
final class Screens
{
	private Screens()
	{
	}

	/** The six galleries, each as a test's one parameter. */
	static Collection<Object[]> galleries()
	{
		return Arrays.asList(new Object[][] { { "Gallery84372" }, { "Gallery84373" }, { "Gallery84374" },
				{ "Gallery84375" }, { "Gallery84376" }, { "Gallery84377" } });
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

	/** The asset path of photo i of a gallery ("Gallery84372"), as its screens name it. */
	static String photoPath(String gallery, int i)
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int files = resources.getIdentifier(gallery + "_photo_files", "array", RuntimeEnvironment.getApplication().getPackageName());
		return gallery + "/gallery_581625_182190_" + gallery.substring(7) + "/" + resources.getStringArray(files)[i];
	}

	/** The viewer's live page that shows the photo at that asset path. */
	static View page(Activity viewer, String photoPath)
	{
		for (Fragment fragment : ((FragmentActivity) viewer).getSupportFragmentManager().getFragments()) {
			if (photoPath.equals(fragment.getArguments().getString("assetPath"))) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no live page shows " + photoPath);
	}

	/** The intent offered by the chooser that the screen started last, after checking the chooser's title. */
	static Intent chosen(Activity screen, int title)
	{
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(screen.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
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
