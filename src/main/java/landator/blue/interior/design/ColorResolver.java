package landator.blue.interior.design;

import android.content.Context;
import android.util.TypedValue;

/**
 * The colour of a screen: its theme's colorPrimary.
 */
public class ColorResolver
{
	public static int resolve(Context context)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}
}
