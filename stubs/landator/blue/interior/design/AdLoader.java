// Stand-in for the ad network, which is not rebuilt here: no ad is fetched or shown, and the ad
// layout that each screen hands in stays empty.
package landator.blue.interior.design;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader
{
	public static void load(Activity activity, LinearLayout adLayout)
	{
	}

	public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement)
	{
	}
}
