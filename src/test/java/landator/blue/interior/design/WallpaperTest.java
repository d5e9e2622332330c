/*
 * Checks, for each gallery, setting a photo as wallpaper from the grid and from the viewer. With
 * WRITE_EXTERNAL_STORAGE granted, the photo's asset is copied into a folder under Pictures, a
 * media-scan broadcast names the copy, and a MediaStore row is inserted for it. An
 * ACTION_ATTACH_DATA chooser then offers that row. Further tests cover asking for the permission
 * with request code 2, the explanation dialog, denial, the fallbacks when no app takes the
 * chooser, and hiding the entry where the wallpaper cannot be set. The helpers grid, viewer,
 * thumbnail and photo locate the screens and views, while assertSetThroughChooser and grant hold
 * the shared checks.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WallpaperTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries()
	{
		return Screens.galleries();
	}

	/**
	 * Written as a literal, it is compared with what the screens request and is granted or denied
	 * through the shadow application.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final String gallery;
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Blue \u0130nterior Design");
	/**
	 * This menu title is what Screens.choose picks from a long press menu.
	 */
	private final String wallpaper = app.getString(R.string.photo_context_menu_wallpaper);

	public WallpaperTest(String gallery)
	{
		this.gallery = gallery;
	}

	private Activity grid() throws ClassNotFoundException
	{
		return Screens.open(gallery, new Intent()).get();
	}

	private Activity viewer(int index) throws ClassNotFoundException
	{
		return Screens.open(gallery + "_Content", new Intent().putExtra("index_position", index)).get();
	}

	/**
	 * Child i matches photo i only while the grid is unscrolled, as it is just after opening.
	 */
	private View thumbnail(Activity grid, int i)
	{
		return ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(i);
	}

	private View photo(Activity viewer, int i)
	{
		// The viewer's page is found by the photo's asset path, so i must also be the index the
		// viewer opened on.
		return Screens.page(viewer, Screens.photoPath(gallery, i)).findViewById(R.id.photo);
	}

	/** The copy named name holds photo i, and the screen offered it through the ATTACH_DATA chooser. */
	private void assertSetThroughChooser(Activity screen, String name, int i) throws IOException
	{
		File copy = new File(folder, name);
		// The copy must hold exactly the asset's bytes, not a re-encoded image.
		assertArrayEquals(ShareTest.read(app.getAssets().open(Screens.photoPath(gallery, i))), ShareTest.read(new FileInputStream(copy)));
		// Only the latest broadcast is checked, so the scan request must be the last broadcast
		// sent before this helper runs.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(copy.getAbsolutePath(), scan.getData().getPath());

		Intent attach = Screens.chosen(screen, R.string.set_as_chooser_title);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/*", attach.getType());
		// The MIME type is expected both as the intent type and as the mimeType extra.
		assertEquals("image/*", attach.getStringExtra("mimeType"));
		Uri row = attach.getData();
		assertTrue(row.toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		// The last insert's _data column must be the copy's absolute path, which ties the offered
		// MediaStore row to that file.
		assertEquals(copy.getAbsolutePath(), rows.get(rows.size() - 1).getContentValues().getAsString("_data"));
	}

	private void grant(Activity screen)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// A request code other than 2 fails here, even though the result below is delivered with
		// code 2.
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// The permission is granted in the shadow before the result arrives, so any check made
		// while handling the result agrees with it.
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// Runs whatever the result handler posted to the main looper before the caller asserts on
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theGridCopiesTheLongPressedPhotoAndOffersItNeverOverwriting() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Activity grid = grid();
		Screens.choose(thumbnail(grid, 1), wallpaper);
		assertSetThroughChooser(grid, "wallpaper.jpg", 1);
		// Within this test, wallpaper.jpg already exists at this point, so the second copy must
		// take the next name, wallpaper1.jpg.
		Screens.choose(thumbnail(grid, 2), wallpaper);
		assertTrue(new File(folder, "wallpaper1.jpg").exists());
	}

	@Test
	public void theViewerCopiesTheCurrentPhotoAndOffersIt() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Activity viewer = viewer(2);
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		assertSetThroughChooser(viewer, "wallpaper.jpg", 2);
	}

	@Test
	public void withoutThePermissionBothAskFirstAndSetTheSamePhotoOnceGranted() throws Exception
	{
		Activity grid = grid();
		Screens.choose(thumbnail(grid, 2), wallpaper);
		// This passes if the folder is missing or empty, meaning nothing was copied before the
		// permission was granted.
		assertFalse(folder.exists() && folder.list().length > 0);
		grant(grid);
		assertSetThroughChooser(grid, "wallpaper.jpg", 2);

		// The permission is withdrawn again so the viewer has to ask for it a second time.
		shadowOf(app).denyPermissions(STORAGE);
		Activity viewer = viewer(1);
		Screens.choose(photo(viewer, 1), wallpaper);
		// Clearing the started activities means the null check below sees only what the denied
		// result starts.
		shadowOf(viewer).clearNextStartedActivities();
		viewer.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(viewer).getNextStartedActivity());
		grant(viewer);
		// The grid's wallpaper.jpg from earlier in this test is still there, so the viewer's copy
		// is named wallpaper1.jpg.
		assertSetThroughChooser(viewer, "wallpaper1.jpg", 1);
	}

	@Test
	public void theExplanationAsksOnOkAndDoesNothingOnCancel() throws Exception
	{
		// With the rationale flag set, each screen must show the explanation dialog before it asks
		// for the permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Activity grid = grid();
		Activity viewer = viewer(0);
		// asks[s] is paired with screens[s]: a long press on the grid's first thumbnail, then the
		// viewer's menu item.
		Runnable[] asks = { () -> Screens.choose(thumbnail(grid, 0), wallpaper), () -> shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper) };
		Activity[] screens = { grid, viewer };
		for (int s = 0; s < 2; s++) {
			asks[s].run();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.file_save_permission_request), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Cancelling must not request the permission at all.
			assertNull(shadowOf(screens[s]).getLastRequestedPermission());

			asks[s].run();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// A second attempt, confirmed with OK, must request the permission with code 2.
			assertEquals(2, shadowOf(screens[s]).getLastRequestedPermission().requestCode);
		}
	}

	@Test
	public void whenNoAppTakesTheChooserThePhotoIsSetDirectlyOrByTheFallback() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		// Starting an intent that no activity resolves now fails, so the chooser finds no app to
		// take it.
		shadowOf(app).checkActivities(true);
		Activity grid = grid();
		Screens.choose(thumbnail(grid, 1), wallpaper);
		// A single pixel at (10, 10) of the decoded asset stands in for the whole bitmap when it
		// is compared with the system wallpaper.
		int expected = BitmapFactory.decodeStream(app.getAssets().open(Screens.photoPath(gallery, 1))).getPixel(10, 10);
		assertEquals(expected, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
		// The wallpaper-changed broadcast is sent by hand, and the toast is expected once the
		// looper has run the receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new android.content.pm.ActivityInfo();
		picker.activityInfo.packageName = "wallpaper.picker";
		picker.activityInfo.name = "Picker";
		// Registering an activity for ACTION_SET_WALLPAPER makes the viewer start that activity
		// instead of setting the bitmap itself. The package and class names can be any values.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
		Activity viewer = viewer(0);
		Screens.choose(photo(viewer, 0), wallpaper);
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(viewer).getNextStartedActivity().getAction());
	}

	@Test
	public void noWallpaperEntryWhereTheDeviceCannotSetOne() throws Exception
	{
		// Where wallpapers are unsupported, the grid's long press menu must hold only the share
		// entry.
		shadowOf(WallpaperManager.getInstance(app)).setIsWallpaperSupported(false);
		ListView menu = Screens.longPress(thumbnail(grid(), 0));
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals(app.getString(R.string.photo_context_menu_share), ((MenuItem) menu.getAdapter().getItem(0)).getTitle());

		// A device with a wallpaper that this user may not set
		shadowOf(WallpaperManager.getInstance(app)).setIsWallpaperSupported(true);
		// When wallpapers are supported but not allowed for this user, the viewer drops its
		// wallpaper toolbar item, keeps captions, and its long press menu has one entry.
		shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
		Activity viewer = viewer(0);
		assertNull(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.set_as_wallpaper));
		assertNotNull(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.captions));
		assertEquals(1, Screens.longPress(photo(viewer, 0)).getAdapter().getCount());
	}
}
