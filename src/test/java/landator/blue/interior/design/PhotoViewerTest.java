package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoViewerTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries()
	{
		return Arrays.asList(new Object[][] { { "Gallery84372" }, { "Gallery84373" }, { "Gallery84374" },
				{ "Gallery84375" }, { "Gallery84376" }, { "Gallery84377" } });
	}

	private final String gallery;
	private String[] files;
	private String[] titles;
	private String[] captions;

	public PhotoViewerTest(String gallery)
	{
		this.gallery = gallery;
	}

	@Before
	public void readGallery()
	{
		files = array("photo_files");
		titles = array("photo_titles");
		captions = array("photo_captions");
	}

	private String[] array(String name)
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		return resources.getStringArray(resources.getIdentifier(gallery + "_" + name, "array", RuntimeEnvironment.getApplication().getPackageName()));
	}

	private ActivityController<? extends Activity> open(Integer index) throws Exception
	{
		Intent intent = new Intent();
		if (index != null) {
			intent.putExtra("index_position", index);
		}
		return Screens.open(gallery + "_Content", intent);
	}

	private static PhotoViewPager pager(Activity viewer)
	{
		return viewer.findViewById(R.id.pager);
	}

	/** The live page that shows photo i. */
	private View page(Activity viewer, int i)
	{
		String path = gallery + "/gallery_581625_182190_" + gallery.substring(7) + "/" + files[i];
		for (Fragment fragment : ((FragmentActivity) viewer).getSupportFragmentManager().getFragments()) {
			if (path.equals(fragment.getArguments().getString("assetPath"))) {
				return fragment.getView();
			}
		}
		return null;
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
		View page = page(viewer, 1);
		assertEquals(titles[1], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
		assertEquals(captions[1], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
		assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
		assertTrue(captionShown(page));

		pager.pendingTarget = page;
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pager.pendingTarget);
		assertEquals(titles[2], ((TextView) page(viewer, 2).findViewById(R.id.photo_title)).getText().toString());
		assertEquals(files.length, pager.getAdapter().getCount());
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

		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertFalse(captionShown(page(viewer, 1)));
		assertNotNull(page(viewer, 1).findViewById(R.id.caption_block).getAnimation());
		assertFalse(captionShown(page(viewer, 0)));
		assertNull(page(viewer, 0).findViewById(R.id.caption_block).getAnimation());
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertTrue(captionShown(page(viewer, 2)));
		shadowOf(viewer).clickMenuItem(R.id.captions);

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
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}
}
