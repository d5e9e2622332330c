package landator.blue.interior.design;

import android.app.WallpaperManager;

/**
 * What this device allows the app to do.
 */
public class DeviceCapabilities
{
	/**
	 * True where the device has no wallpaper or does not let this user set it; every wallpaper
	 * action is then turned off.
	 */
	public static boolean isWallpaperUnsupported()
	{
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
		return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
	}
}
