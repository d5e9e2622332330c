package landator.blue.interior.design;

import android.widget.ImageView;

/**
 * A view waiting for the photo at an asset path. BitmapCache fills the view once the photo is
 * decoded, if the view's tag still names that path.
 */
public class ImageLoadRequest
{
	final ImageView imageView;
	final String assetPath;

	public ImageLoadRequest(ImageView imageView, String assetPath)
	{
		this.imageView = imageView;
		this.assetPath = assetPath;
	}
}
