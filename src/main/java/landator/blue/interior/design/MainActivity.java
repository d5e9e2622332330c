/*
 * Fills the list from two parallel arrays and starts the gallery class at the tapped row's index.
 * onCreate must call the base onCreate first, because the base lays out R.layout.main and installs
 * the toolbar, so R.id.list only exists afterwards. The remaining overrides configure the base: a
 * toolbar without an Up arrow, and no parent.
 */
package landator.blue.interior.design;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's main screen, named by R.array.activity_000_classes: it lists the six galleries by
 * their titles, and a tap opens that gallery's grid.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Kept parallel with galleryTitles: row i shows galleryTitles[i] and opens galleries[i]. Both
	 * arrays need the same length and order. For example, a tap on row 2 starts Gallery84374.
	 */
	private static final Class<?>[] galleries = { Gallery84372.class, Gallery84373.class, Gallery84374.class,
			Gallery84375.class, Gallery84376.class, Gallery84377.class };
	private static final int[] galleryTitles = { R.string.Gallery84372_activity_title, R.string.Gallery84373_activity_title,
			R.string.Gallery84374_activity_title, R.string.Gallery84375_activity_title,
			R.string.Gallery84376_activity_title, R.string.Gallery84377_activity_title };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// ArrayAdapter shows each item's toString(), so the resource ids are resolved to strings
		// first, in array order.
		String[] titles = new String[galleryTitles.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(galleryTitles[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position is a row index, which matches the galleries index because the adapter was
		// built from galleryTitles in the same order.
		startActivity(new Intent(this, galleries[position]));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The array is never read, because isParentReachable() is false and Up returns before
		// indexing it.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
