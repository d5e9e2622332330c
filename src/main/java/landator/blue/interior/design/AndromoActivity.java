package landator.blue.interior.design;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lays out the screen through the setContentView() hook and, when
 * the screen wants one, makes R.id.toolbar its action bar with an Up arrow while the parent is
 * reachable. Up finishes a detail screen back to its grid, and brings any other screen back to the
 * first class named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether an activity runs under the given style, by the entry name of its theme. For
	 * example, an activity whose theme is @style/Material is reachable for "material".
	 */
	public static class ActivityHelper
	{
		public boolean isReachable(Activity activity, String style)
		{
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return style.equalsIgnoreCase(activity.getResources().getResourceEntryName(theme));
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				return false;
			}
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != android.R.id.home || !isParentReachable()) {
			return super.onOptionsItemSelected(item);
		}
		if (!isDetailActivity()) {
			try {
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		finish();
		return true;
	}
}
