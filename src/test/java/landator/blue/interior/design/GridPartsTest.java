/*
 * Tests BitmapCache with a paused executor, so each test decides when the background decode runs.
 * decode() first runs the queued DecodeTasks, then idles the main looper, so onPostExecute fills
 * the view. Before each test the static instance is reset through reflection, giving every test an
 * empty cache.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GridPartsTest
{
	private static final String PHOTO = "Gallery84372/gallery_581625_182190_84372/navy.jpg";

	private final PausedExecutorService decoder = new PausedExecutorService();
	private BitmapCache cache;
	private ImageView view;

	@Before
	public void emptyCache() throws Exception
	{
		// The cache lives as long as the process; each test starts with an empty one.
		Field instance = BitmapCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The executor is swapped before any load, so each DecodeTask waits in decoder instead of
		// running at once.
		ShadowPausedAsyncTask.overrideExecutor(decoder);
		cache = BitmapCache.getInstance(RuntimeEnvironment.getApplication());
		view = new ImageView(RuntimeEnvironment.getApplication());
	}

	private BitmapDrawable load(String path)
	{
		// The tag is set to the path, as the screens do. Without it, onPostExecute would cache the
		// photo but would not fill the view.
		view.setTag(path);
		return cache.loadDrawable(path, new ImageLoadRequest(view, path));
	}

	private void decode()
	{
		decoder.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void decodesInTheBackgroundThenAnswersFromMemory()
	{
		assertNull(load(PHOTO));
		assertNull(view.getDrawable());
		decode();
		assertNotNull(view.getDrawable());
		assertNull(view.getTag());
		// 320 is the width of this asset after decoding.
		assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The second call hits the cache and returns the same drawable instance without starting
		// another task.
		assertSame(view.getDrawable(), cache.loadDrawable(PHOTO, new ImageLoadRequest(view, PHOTO)));
	}

	@Test
	public void leavesAViewThatNowWaitsForAnotherPhotoAlone()
	{
		load(PHOTO);
		// The view now waits for another path, as a recycled view would. The decode still caches
		// the photo, so a later load returns it.
		view.setTag("another photo");
		decode();
		assertNull(view.getDrawable());
		assertEquals("another photo", view.getTag());
		assertNotNull(load(PHOTO));
	}

	@Test
	public void leavesTheViewEmptyForAPathThatIsNoAsset()
	{
		String missing = "Gallery84372/gallery_581625_182190_84372/missing.jpg";
		assertNull(load(missing));
		decode();
		assertNull(view.getDrawable());
		// A failed decode caches nothing, so the second load misses again and returns null.
		assertNull(load(missing));
	}

	@Test
	public void theGridTakesItsThemesPrimaryColour()
	{
		Gallery84372 grid = Robolectric.buildActivity(Gallery84372.class).setup().get();
		assertEquals(0xFF1565C0, grid.themeColor);
	}
}
