package landator.blue.interior.design;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one memory cache of photos decoded from its assets, for the grids' thumbnails and the
 * viewers' pages. It holds up to an eighth of the app's memory class, counted in bytes.
 */
public class BitmapCache
{
	private static BitmapCache instance;

	private final LruCache<String, BitmapDrawable> cache;

	private BitmapCache(Context context)
	{
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		cache = new LruCache<String, BitmapDrawable>(memoryClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String assetPath, BitmapDrawable drawable)
			{
				return drawable.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized BitmapCache getInstance(Context context)
	{
		if (instance == null) {
			instance = new BitmapCache(context);
		}
		return instance;
	}

	/**
	 * Returns the cached drawable at once. Otherwise returns null and decodes the asset on a
	 * background thread into the request's view.
	 */
	public BitmapDrawable loadDrawable(String assetPath, ImageLoadRequest request)
	{
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null) {
			new DecodeTask(request).execute();
		}
		return drawable;
	}

	private final class DecodeTask extends AsyncTask<Void, Void, BitmapDrawable>
	{
		private final ImageLoadRequest request;

		DecodeTask(ImageLoadRequest request)
		{
			this.request = request;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params)
		{
			try (InputStream in = request.imageView.getContext().getAssets().open(request.assetPath)) {
				return new BitmapDrawable(request.imageView.getResources(), BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				// A path that names no asset leaves the view empty.
				return null;
			}
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable)
		{
			if (drawable == null || drawable.getBitmap() == null) {
				return;
			}
			cache.put(request.assetPath, drawable);
			// A recycled view that now waits for another path keeps its tag and is left alone.
			if (request.assetPath.equals(request.imageView.getTag())) {
				request.imageView.setImageDrawable(drawable);
				request.imageView.setTag(null);
			}
		}
	}
}
