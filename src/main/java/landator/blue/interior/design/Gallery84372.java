/*
 * Shows the app's bundled photos as a grid (or list) of thumbnails read from assets. Tapping a
 * thumbnail opens a detail screen at that position. A long press offers a context menu to set the
 * photo as wallpaper or to share it. onCreate sizes square thumbnails from the display and
 * attaches a PhotoAdapter that reads thumbnail names from one string array, while the wallpaper
 * and share actions take full-size asset paths from a second array at the same index. Setting a
 * wallpaper passes a storage permission check, copies the asset to the public Pictures folder,
 * registers it in the media store and opens a "set as" chooser, with a direct WallpaperManager
 * path as fallback.
 */
package landator.blue.interior.design;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery84372 extends AndromoActivity
{
	/**
	 * Shared by every instance; used here only to decide whether the parent screen is reachable
	 * under the "material" theme name.
	 */
	private static ActivityHelper themeChecker = new ActivityHelper();
	
	/**
	 * -1 means not yet resolved; onCreate fills it once from ColorResolver.
	 */
	int themeColor = -1;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Created in onCreate only when the layout contains the recycler view, otherwise it stays
	 * null.
	 */
	Gallery84372.PhotoAdapter adapter;

	private int selectedIndex = -1;
	/**
	 * The wallpaper action is offered only while DeviceCapabilities.isWallpaperUnsupported() returns false.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	/**
	 * Share entries are added to context menus, and handled, only while this is true.
	 */
	private boolean shareEnabled = true;
	/**
	 * Raised just before a direct WallpaperManager.setStream call and cleared on failure or when
	 * the change broadcast arrives, so the success toast appears only for wallpapers this activity
	 * set directly.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

	/**
	 * Side in pixels of each square thumbnail; PhotoHolder reads it, so onCreate must compute it
	 * before the adapter creates holders.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
	 */
	private int layoutType = 1;

	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id carries the adapter position and the group id carries the action (1 wallpaper, 3
	 * share), as set in PhotoHolder.onCreateContextMenu; an id of -1 goes straight to the
	 * superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean result = true;
		if (position == -1) {
			result = super.onContextItemSelected(item);
			return result;
		}
		switch (item.getGroupId()) {
			case 1: {
				if (this.wallpaperEnabled) {
					// Code and position are kept in fields so onRequestPermissionsResult can
					// resume setWallpaper for the same photo once the asynchronous permission
					// prompt answers.
					this.permissionRequestCode = 2;
					this.pendingItemId = position;
					// When the permission is already granted, the wallpaper is set immediately.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// After an earlier denial an explanation dialog is shown first; only its
						// positive button re-requests the permission, and cancelling leaves the
						// wallpaper unset.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);
							// Asks for the storage permission again once the user accepts the explanation
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery84372.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
											break;
										default:
											break;
									}
								}
							};
							new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
							break;
						}
						// Asks the system directly; the answer arrives in
						// onRequestPermissionsResult under code 2.
						ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
						break;
					}
					setWallpaper(this.pendingItemId);
				}
				break;
			}
			// Group 2 is consumed without any action and still reports the item as handled.
			case 2: {
				break;
			}
			case 3: {
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.shareEnabled) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						// An empty path means the full-size array has no file at this position, so
						// no chooser opens.
						String photoPath = getPhotoPath(position);
						if (photoPath != "") {
							// The stream URI names a content provider under this package's
							// authority with the asset-relative path appended, so receiving apps
							// read the photo through that provider rather than from a file copy.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + photoPath));
							shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						} else {
							shareIntent = null;
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The receiver lives for the whole activity lifetime: registered here, unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(this.wallpaperChangedReceiver, filter);
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}
		setToolbarTitle(R.string.Gallery84372_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (this.recyclerView != null) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Starts from a third of the shorter side, rounds the column count up, then shrinks
			// thumbnails to fill the width. Example 1000x1500: min(333, 500) = 333, 1000/333 = 3,
			// 3 < 3.003 so 4 columns, size 1000/4 = 250. For 1080x1920: 360, exactly 3 columns,
			// size stays 360.
			this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			this.columnCount = display.getWidth() / this.thumbnailSize;
			if (this.columnCount < ((double) display.getWidth()) / (double) this.thumbnailSize) {
				this.columnCount++;
			}
			this.thumbnailSize = display.getWidth() / this.columnCount;
			this.recyclerView.setHasFixedSize(true);
			switch (layoutType) {
				case 0 :
				{
					this.layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1 :
				{
					this.layoutManager = new GridLayoutManager(this, this.columnCount);
					break;
				}
				default:
				{
					this.layoutManager = new LinearLayoutManager(this);
				}
			}

			this.recyclerView.setLayoutManager(this.layoutManager);
			this.adapter = new Gallery84372.PhotoAdapter(this);
			// Spacing decoration applies only to the grid layout.
			if (layoutType == 1) {
				this.recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			this.recyclerView.setAdapter(this.adapter);
		}

		// Ad content loads into its own layout independently of whether the gallery was set up.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(this.wallpaperChangedReceiver);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Indexes the full-size photo array, which must line up position by position with the
	 * thumbnail array the adapter uses. Returns the asset path under the gallery folder, or "" for
	 * a blank entry; an index past the array end throws.
	 */
	private String getPhotoPath(int index)
	{
		String[] images = getResources().getStringArray(R.array.Gallery84372_photo_files);
		if (!"".equals(images[index])) {
			return "Gallery84372/gallery_581625_182190_84372/" + images[index];
		} else {
			return "";
		}
	}

	private Uri saveImage(int index, boolean forWallpaper)
	{
		Uri uri = null;
		File file = null;
		final String photoPath = getPhotoPath(index);
		if (photoPath != "") {
			uri = Uri.parse(photoPath);
			if (uri == null) {
				return null;
			}

			String nameAndExtension = uri.getLastPathSegment();

			String filename = nameAndExtension;
			String extension = nameAndExtension.substring(nameAndExtension.lastIndexOf("."));
			// Wallpaper copies are named "wallpaper" plus the asset's extension, so "room.png"
			// becomes wallpaper.png, or wallpaper1.png if that already exists.
			if (forWallpaper) {
				if (nameAndExtension == null || "".equals(nameAndExtension)) {
					filename = "wallpaper";
					extension = ".jpg";
				} else {
					filename = "wallpaper";
					extension = nameAndExtension.substring(nameAndExtension.lastIndexOf("."));
				}
			} else if (nameAndExtension == null || "".equals(nameAndExtension)) {
				filename = "image";
				extension = ".jpg";
			}

			File dir;

			// The public pictures directory call needs API 8; older releases build the same path
			// from the storage root.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue \u0130nterior Design");
			}else{
				dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue \u0130nterior Design");
			}

			// Creates the whole folder tree on first use.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String uniqueUriPath = dir.getAbsolutePath();
			if (uniqueUriPath != null) {
				uniqueUriPath = uniqueFileUri(uniqueUriPath, filename, extension);
			}

			if (uniqueUriPath == null) {
				return null;
			}

			uri = Uri.parse(uniqueUriPath);
			if (uri != null) {
				file = new File(uri.getPath());
			}

			if (file != null) {
				try {
					AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
					copyAsset(afd, file);

					// The scan runs asynchronously; setWallpaper does not wait for it and inserts
					// its own media row when its query finds none.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}

		return uri;
	}

	private static String uniqueFileUri(String dir, String filename, String extension)
	{
		String name = filename + extension;
		File file = new File(dir, name);
		int i = 0;
		while (file.exists()) {
			name = filename + (++i) + extension;
			file = new File(dir, name);
		}
		return "file://" + dir + File.separator + name;
	}

	/**
	 * Streams the asset into dst through an 8 KB buffer, overwriting any existing file; errors are
	 * printed and rethrown to the caller. The buffered output is flushed when it is closed in the
	 * finally block.
	 */
	private static void copyAsset(AssetFileDescriptor src, File dst)
		throws IOException
	{
		byte[] buf = new byte[8192];
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Pre-Gingerbread devices without wallpaper support stream the asset straight into
	 * WallpaperManager; all others export a copy and offer it through a "set as" chooser.
	 */
	private void setWallpaper(int index)
	{
		if (this.wallpaperEnabled) {
			String photoPath;
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperSupport.isSupported())) {
				photoPath = getPhotoPath(index);
				if (photoPath != "") {
					try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
						this.wallpaperPending = true;
						WallpaperManager.getInstance(this).setStream(inputStream);
					} catch (IOException e) {
						this.wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (this.wallpaperEnabled) {
				photoPath = getPhotoPath(index);
				if (photoPath != "") {
					// Passing true names the exported copy "wallpaper" instead of the asset's own
					// name.
					Uri uri = saveImage(index, this.wallpaperEnabled);
					Uri wallpaperUri = null;
					File file = new File(uri.getPath());
					String pathToImage = file.getAbsolutePath();
					// Looks up the media row by absolute path. A hit yields a content URI with
					// that row's id; otherwise, if the file exists, a row holding only the path is
					// inserted. The chooser is handed this content URI rather than the file URI.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { pathToImage }, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						long imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
						wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, pathToImage);
						wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (wallpaperUri != null) {
						// ACTION_ATTACH_DATA with an image type lets apps that accept a "set as"
						// image offer themselves; the mimeType extra repeats the type for
						// receivers that read it there.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(wallpaperUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							if (WallpaperSupport.hasFallback()) {
								WallpaperSupport.openFallback(this);
							} else {
								try {
									if (photoPath != "") {
										try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
											this.wallpaperPending = true;
											WallpaperManager.getInstance(this).setStream(inputStream);
										} catch (IOException ioException) {
											this.wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException nullPointerException) {
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pendingItemId);
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Package-visible so the rationale dialog's listener can reuse the same request code.
	 */
	int permissionRequestCode;
	private int pendingItemId;

	/**
	 * Binds thumbnail assets from the index array into square ImageViews. Positions match
	 * getPhotoPath's full-size array and the index_position extra sent to the detail screen.
	 */
	public final class PhotoAdapter
		extends RecyclerView.Adapter
	{
		private Context context;
		private final LayoutInflater inflater;
		private BitmapCache bitmapCache = null;
		int photoIndexArrayId;
		Resources resources;
		String[] photoFiles;

		public PhotoAdapter(Context paramContext)
		{
			this.context = paramContext;
			inflater = LayoutInflater.from(paramContext);
			// The cache comes from a getInstance call keyed by context rather than being created
			// per adapter.
			this.bitmapCache = BitmapCache.getInstance(paramContext);
			photoIndexArrayId = R.array.Gallery84372_photo_index_files;
			resources = getResources();
			photoFiles = resources.getStringArray(this.photoIndexArrayId);
		}

		public final int getItemCount()
		{
			return this.photoFiles.length;
		}

		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoHolder photoHolder = (PhotoHolder) holder;
			if ((photoHolder == null) || (photoHolder.thumbnail == null)) {
				return;
			}
			// The path is set as the view's tag before loading. A drawable returned at once is
			// shown and the tag cleared; a null return leaves the tag and the image to the request
			// object.
			String filename = "Gallery84372/gallery_581625_182190_84372/" + this.photoFiles[position];
			ImageLoadRequest request = new ImageLoadRequest(photoHolder.thumbnail, filename);
			photoHolder.thumbnail.setTag(filename);

			BitmapDrawable drawable = this.bitmapCache.loadDrawable(filename, request);
			if (drawable != null) {
				photoHolder.thumbnail.setImageDrawable(drawable);
				photoHolder.thumbnail.setTag(null);
			}
		}

		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoHolder(view);
		}

		public final class PhotoHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;

			/**
			 * The context menu listener is attached only when at least one action is enabled, and
			 * the thumbnail is forced to a thumbnailSize square.
			 */
			public PhotoHolder(View view)
			{
				super(view);
				view.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			/**
			 * Finds the detail activity by reflection from this class's simple name plus
			 * "_Content" and passes the tapped position; CLEAR_TOP brings an existing instance
			 * forward, and a missing class makes the tap do nothing.
			 */
			public final void onClick(View paramView)
			{
				int i = getAdapterPosition();
				Intent intent;
				try {
					Class<?> cls = Class.forName("landator.blue.interior.design." + Gallery84372.class.getSimpleName() + "_Content");
					intent = new Intent(Gallery84372.this, cls);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index_position", i);
					IntentLauncher.launch(Gallery84372.this, intent);
				} catch (ClassNotFoundException e) {
				}
			}

			/**
			 * Group ids encode the action and the item id encodes the position;
			 * onContextItemSelected decodes both.
			 */
			@Override public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
			{
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (Gallery84372.this.wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (Gallery84372.this.shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}

		}
	}

	/**
	 * Fires on any wallpaper change in the system, but toasts only when this activity raised
	 * wallpaperPending, then clears it.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Gallery84372.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery84372.this.wallpaperPending = false;
			}
		}
	}
}
