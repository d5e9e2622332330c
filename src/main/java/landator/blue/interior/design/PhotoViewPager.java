package landator.blue.interior.design;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The viewers' pager, inflated from R.layout.photo_main.
 */
public class PhotoViewPager extends ViewPager
{
	/**
	 * What the pager is waiting to show; the viewers clear it once a page is selected.
	 */
	Object pendingTarget;

	public PhotoViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
