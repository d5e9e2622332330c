/*
 * Runs three checks on each of the six gallery grids, one parameter row each: the class's simple
 * name and its expected toolbar title. openGrid uses Screens.open, which runs every queued photo
 * decode before returning. Thumbnails are therefore filled before any check runs.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryGridTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries()
	{
		// The name "{0}" labels each run with its gallery class name.
		return Arrays.asList(new Object[][] {
				{ "Gallery84372", "Blues" }, { "Gallery84373", "Reds" }, { "Gallery84374", "Greens" },
				{ "Gallery84375", "Earth Tones" }, { "Gallery84376", "Purples" }, { "Gallery84377", "Neutrals" } });
	}

	private final String gallery;
	private final String title;
	private Activity activity;
	private RecyclerView grid;

	public GalleryGridTest(String gallery, String title)
	{
		this.gallery = gallery;
		this.title = title;
	}

	@Before
	public void openGrid() throws Exception
	{
		activity = Screens.open(gallery, new Intent()).get();
		this.grid = activity.findViewById(R.id.recycler);
	}

	@Test
	public void opensWithItsTitleAndUpReturnsToTheMainScreen()
	{
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(title, toolbar.getTitle().toString());
		assertNotNull(toolbar.getNavigationIcon());

		// A grid is not a detail screen, so Up starts the first parent class with
		// FLAG_ACTIVITY_CLEAR_TOP and then finishes the grid. The test checks both steps.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsASquareThumbnailOfEachIndexPhoto()
	{
		// The array is looked up by a name built from the gallery, for example
		// "Gallery84375_photo_index_files".
		String[] files = activity.getResources().getStringArray(activity.getResources().getIdentifier(gallery + "_photo_index_files", "array", activity.getPackageName()));
		// One child per index file means the grid lays out every cell at once, so each can be
		// checked by its position.
		assertEquals(files.length, grid.getChildCount());
		for (int i = 0; i < files.length; i++) {
			ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
			assertNotNull(thumbnail.getDrawable());
			// A null tag shows that the load completed, since BitmapCache clears the tag once it
			// sets the drawable.
			assertEquals(null, thumbnail.getTag());
			assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
		}
		// GridSpacingDecoration keeps 1 dp on each side of every cell.
		assertEquals(2, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());
	}

	@Test
	public void tapOpensTheViewerAtTheTappedPhoto()
	{
		// Child 1 is the second photo, so the viewer should open with index_position 1. The viewer
		// class is named after the gallery plus "_Content".
		View second = grid.getChildAt(1);
		second.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("landator.blue.interior.design." + gallery + "_Content", started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("index_position", -1));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
