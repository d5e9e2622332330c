package landator.blue.interior.design;

import android.app.Activity;
import android.content.Intent;

/**
 * The routes for setting a wallpaper: the export and ACTION_ATTACH_DATA chooser route, and the
 * system's wallpaper picker as a fallback when no app takes that chooser.
 */
public class WallpaperSupport
{
	/**
	 * True sends the user to the export and ACTION_ATTACH_DATA chooser route, on every release.
	 */
	public static boolean isSupported()
	{
		return true;
	}

	/**
	 * True when an app on the device answers ACTION_SET_WALLPAPER.
	 */
	public static boolean hasFallback()
	{
		return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
	}

	public static void openFallback(Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
