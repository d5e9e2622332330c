package landator.blue.interior.design;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo viewer: the photo, loaded through the BitmapCache it is handed, with its
 * title and caption over it. A long press on the photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment
{
	private BitmapCache cache;
	private View captionBlock;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, BitmapCache cache)
	{
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString("assetPath", assetPath);
		args.putString("title", title);
		args.putString("caption", caption);
		args.putBoolean("captionsVisible", captionsVisible);
		fragment.setArguments(args);
		fragment.cache = cache;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString("caption"));
		captionBlock = view.findViewById(R.id.caption_block);
		captionBlock.setVisibility(args.getBoolean("captionsVisible") ? View.VISIBLE : View.GONE);

		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		registerForContextMenu(photo);
		String assetPath = args.getString("assetPath");
		// A page restored by the pager after recreation was not handed the cache.
		if (cache == null) {
			cache = BitmapCache.getInstance(getActivity());
		}
		photo.setTag(assetPath);
		BitmapDrawable drawable = cache.loadDrawable(assetPath, new ImageLoadRequest(photo, assetPath));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			photo.setTag(null);
		}
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		captionBlock = null;
	}

	/**
	 * Shows or hides the caption block, fading it when animate is set. A page without a view yet
	 * takes the state when its view is made.
	 */
	public void setCaptionVisible(boolean visible, boolean animate)
	{
		getArguments().putBoolean("captionsVisible", visible);
		if (captionBlock == null) {
			return;
		}
		captionBlock.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (animate) {
			AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(300);
			captionBlock.startAnimation(fade);
		}
	}
}
