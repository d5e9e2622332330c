package landator.blue.interior.design;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the screens that the grids open.
 */
public class IntentLauncher
{
	public static void launch(Context context, Intent intent)
	{
		context.startActivity(intent);
	}
}
