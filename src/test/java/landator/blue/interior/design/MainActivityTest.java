/*
 * Opens the main screen and checks that the list shows six rows in MainActivity's order, from
 * "Blues" to "Neutrals". It also checks that a tap on row 2 starts that row's gallery.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheSixGalleriesAndOpensTheTappedOne()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(6, list.getChildCount());
		assertEquals("Blues", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Neutrals", ((TextView) list.getChildAt(5)).getText().toString());

		// Row 2 indexes galleries[2], which is Gallery84374. The started intent is the one
		// Robolectric recorded.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery84374.class.getName(), started.getComponent().getClassName());
	}
}
