/*
 * Runs the viewer checks for each gallery from Screens.galleries. open() starts the gallery's
 * "_Content" screen through Screens.open, so photos are already decoded. Pages are located by
 * asset path through Screens.page, not by pager position. The tests cover the starting page and
 * its texts, paging, the caption toggle across live pages and across recreation, the long-press
 * menu, and Up.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoViewerTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries()
	{
		return Screens.galleries();
	}

	private final String gallery;

	public PhotoViewerTest(String gallery)
	{
		this.gallery = gallery;
	}

	private ActivityController<? extends Activity> open(Integer index) throws Exception
	{
		Intent intent = new Intent();
		// A null index leaves the extra out, which tests the viewer's default starting page.
		if (index != null) {
			intent.putExtra("index_position", index);
		}
		return Screens.open(gallery + "_Content", intent);
	}

	private static PhotoViewPager pager(Activity viewer)
	{
		return viewer.findViewById(R.id.pager);
	}

	private String[] array(Activity viewer, String name)
	{
		// Looks up a resource array named after the gallery, for example
		// "Gallery84372_photo_titles".
		return viewer.getResources().getStringArray(viewer.getResources().getIdentifier(gallery + "_" + name, "array", viewer.getPackageName()));
	}

	/** The live page that shows photo i. */
	private View page(Activity viewer, int i)
	{
		return Screens.page(viewer, Screens.photoPath(gallery, i));
	}

	private static boolean captionShown(View page)
	{
		return page.findViewById(R.id.caption_block).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsTheTappedPhotoWithItsTitleAndCaptionAndPagesOn() throws Exception
	{
		Activity viewer = open(1).get();
		PhotoViewPager pager = pager(viewer);
		assertEquals(1, pager.getCurrentItem());
		String[] titles = array(viewer, "photo_titles");
		String[] captions = array(viewer, "photo_captions");
		View page = page(viewer, 1);
		assertEquals(titles[1], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
		assertEquals(captions[1], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
		assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
		assertTrue(captionShown(page));

		// Any non-null target works here. Selecting page 2 must clear it, as the viewer does once
		// a page is selected.
		pager.pendingTarget = page;
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pager.pendingTarget);
		assertEquals(titles[2], ((TextView) page(viewer, 2).findViewById(R.id.photo_title)).getText().toString());
		// The adapter holds one page for each entry in photo_files.
		assertEquals(array(viewer, "photo_files").length, pager.getAdapter().getCount());
	}

	@Test
	public void opensAtTheFirstPhotoWithoutAnIndex() throws Exception
	{
		assertEquals(0, pager(open(null).get()).getCurrentItem());
	}

	@Test
	public void captionsToggleOnEveryLivePageAndSurviveRecreation() throws Exception
	{
		ActivityController<? extends Activity> controller = open(1);
		Activity viewer = controller.get();
		Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.captions));
		assertNotNull(menu.findItem(R.id.set_as_wallpaper));
		assertNotNull(menu.findItem(R.id.share).getIcon());

		// The first click hides captions on every live page. Only the current page 1 fades, while
		// its neighbour page 0 changes without an animation.
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertFalse(captionShown(page(viewer, 1)));
		assertNotNull(page(viewer, 1).findViewById(R.id.caption_block).getAnimation());
		assertFalse(captionShown(page(viewer, 0)));
		assertNull(page(viewer, 0).findViewById(R.id.caption_block).getAnimation());
		// The second click shows captions again, including on page 2. The third click hides them
		// before recreation.
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertTrue(captionShown(page(viewer, 2)));
		shadowOf(viewer).clickMenuItem(R.id.captions);

		// After recreation, the captions stay hidden on the restored page. One click then shows
		// them, which proves the toggle state was restored rather than reset to shown.
		viewer = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(captionShown(page(viewer, 1)));
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertTrue(captionShown(page(viewer, 1)));
	}

	@Test
	public void longPressOnThePhotoOpensTheContextMenu() throws Exception
	{
		Activity viewer = open(0).get();
		ListView menu = Screens.longPress(page(viewer, 0).findViewById(R.id.photo));
		// The context menu has exactly two entries, wallpaper first and share second.
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals(viewer.getString(R.string.photo_context_menu_wallpaper), ((MenuItem) menu.getAdapter().getItem(0)).getTitle());
		assertEquals(viewer.getString(R.string.photo_context_menu_share), ((MenuItem) menu.getAdapter().getItem(1)).getTitle());
	}

	@Test
	public void upReturnsToTheGrid() throws Exception
	{
		Activity viewer = open(0).get();
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		assertTrue(viewer.isFinishing());
		// The viewer is a detail screen, so Up only finishes it and starts no activity.
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}
}
