/*
 * Shows the photos bundled as assets in a thumbnail grid, opens a detail screen on tap, and offers
 * a long-press menu to set a photo as wallpaper or share it. onCreate sizes the square thumbnails
 * and the column count from the display, then attaches GalleryAdapter, whose holders build the
 * context menu with the adapter position as item id. onContextItemSelected acts on that menu: for
 * wallpaper it stores the position in pendingItemId and either calls applyWallpaper at once or
 * after onRequestPermissionsResult grants storage access. applyWallpaper copies the asset to
 * public storage through buildWallpaperUri and hands it to a "Set as" chooser, and the
 * wallpaperPending flag lets WallpaperReceiver toast only for wallpaper changes started here.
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
import android.provider.MediaStore.Images;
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

public class Gallery84373 extends AndromoActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * reads it.
	 */
	private static ActivityHelper themeHelper= new ActivityHelper();
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	GalleryAdapter adapter;
	/**
	 * Set to 2 before a storage permission request so onRequestPermissionsResult can route the
	 * answer back to the wallpaper action.
	 */
	int storageRequestCode;
	/**
	 * Keeps the chosen position while the permission dialog is open, since the menu item is gone
	 * by the time the result arrives.
	 */
	private int pendingItemId;

	int themeColor= -1;
	private int pendingPosition= -1;
	/**
	 * Read once when the activity is constructed; it decides both whether the wallpaper menu entry
	 * appears and whether applyWallpaper does anything.
	 */
	private boolean wallpaperEnabled= !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled= true;
	/**
	 * Raised just before WallpaperManager.setStream and lowered on failure or by the receiver, so
	 * wallpaper changes from elsewhere show no toast.
	 */
	private boolean wallpaperPending= false;
	private final BroadcastReceiver wallpaperReceiver= new WallpaperReceiver();
	
	/**
	 * thumbnailSize and columnCount stay zero until onCreate computes them; holders read
	 * thumbnailSize, which is safe because the adapter is only attached after that step.
	 * layoutType 1 selects the grid.
	 */
	private int thumbnailSize= 0, columnCount= 0, layoutType= 1;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy for ACTION_WALLPAPER_CHANGED.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending= false;
			}
		}
	}
	
	public final class GalleryAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private Context context;
		private BitmapCache imageCache= null;
		int fileArrayRes= R.array.Gallery84373_photo_index_files;
		Resources resources= getResources();
		/**
		 * The same position indexes this array here and R.array.Gallery84373_photo_files in
		 * getPhotoAssetPath, so both arrays must list the photos in the same order for the
		 * wallpaper and share actions to hit the tapped thumbnail.
		 */
		String[] photoFiles= resources.getStringArray(fileArrayRes);

		public GalleryAdapter(final Context context) {
			this.context= context;
			inflater= LayoutInflater.from(context);
			imageCache= BitmapCache.getInstance(context);
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			final ThumbnailHolder thumbnailHolder= ((ThumbnailHolder) holder);


			if ((thumbnailHolder != null) && (thumbnailHolder.thumbnail != null)) {
				// Path is relative to the assets folder and also serves as the cache key.
				final String fileName= "Gallery84373/gallery_581625_182190_84373/" + photoFiles[position];
				final ImageLoadRequest request= new ImageLoadRequest(thumbnailHolder.thumbnail, fileName);

				// The tag records which file this view is waiting for. When the cache returns a
				// drawable at once it is shown and the tag cleared; otherwise the tag stays set
				// and the request object, which carries the view and name, is left with the cache.
				thumbnailHolder.thumbnail.setTag(fileName);

				final BitmapDrawable cachedDrawable= imageCache.loadDrawable(fileName, request);

				if (cachedDrawable != null) {
					thumbnailHolder.thumbnail.setImageDrawable(cachedDrawable);
					thumbnailHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final int gridElementLayout= R.layout.index_grid_entry;
			// attachToRoot is false because RecyclerView adds the item view to the parent itself.
			final View view= LayoutInflater.from(parent.getContext()).inflate(gridElementLayout, parent, false);
			return new ThumbnailHolder(view);
		}

		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail= null;

			public ThumbnailHolder(final View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				// The context menu listener is attached only if at least one action is enabled, so
				// with both off a long press opens no menu.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail= (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Square thumbnails whose side comes from onCreate, so the columns fill the
					// screen width.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(final View view) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
				// changing; it is passed on unchanged.
				final int position= getAdapterPosition();

				try {
					// The detail activity is looked up by name; if it cannot be found the tap is
					// swallowed and nothing opens.
					final Class<?> contentActivityClass= Class.forName("landator.blue.interior.design.Gallery84373_Content");
					final Intent intent= new Intent(Gallery84373.this, contentActivityClass);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index_position", position);
					
					IntentLauncher.launch(Gallery84373.this, intent);
				} catch (final ClassNotFoundException e) {
				}
			}

			@Override
			public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
				final int position= getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled) {
					// The item id carries the adapter position and the group id picks the action,
					// 1 for wallpaper and 3 for share; onContextItemSelected decodes both.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}



	private Uri buildWallpaperUri(int position, boolean wallpaper) {
		final String fileName= getPhotoAssetPath(position);
		Uri targetFileUri, sourceFileUri= (fileName != "" ? Uri.parse(fileName) : null);
		String destinationFileName= null, generatedExtension= null, targetFilePath= null;

			if (sourceFileUri != null) {
				final String sourceLastPathSegment= sourceFileUri.getLastPathSegment();
				final String sourceFileExtension= sourceLastPathSegment.substring(sourceLastPathSegment.lastIndexOf("."));
	
				if (wallpaper && (sourceLastPathSegment != null) && !"".equals(sourceLastPathSegment)) {
					generatedExtension= sourceLastPathSegment.substring(sourceLastPathSegment.lastIndexOf("."));
					destinationFileName= "wallpaper";
				}
				else if (!wallpaper && sourceLastPathSegment != null && !"".equals(sourceLastPathSegment)) {
					generatedExtension= sourceFileExtension;
					destinationFileName= sourceLastPathSegment;
				}
				else {
					destinationFileName= wallpaper ? "wallpaper" : "image";
					generatedExtension= ".jpg";
				}
	
				// Before Froyo there is no public-directory API, so the Pictures path is built by
				// hand under external storage.
				File externalDirPath= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO? Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES)
								: new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures"));
				File wallpaperDir= new File(externalDirPath + File.separator + "Blue İnterior Design");
	
				if (!wallpaperDir.exists()) {
					// mkdirs also creates any missing parent folders.
					wallpaperDir.mkdirs();
				}
	
				targetFilePath= wallpaperDir.getAbsolutePath();
	
				if (targetFilePath != null) {
					targetFilePath= uniqueFileUri(targetFilePath, destinationFileName, generatedExtension);
				}
	
				targetFileUri= targetFilePath != null? Uri.parse(targetFilePath) : null;
				File targetFile= targetFileUri != null? new File(targetFileUri.getPath()) : null;
	
				if (targetFile != null) {
					try {
						// AssetManager.openFd needs the asset stored uncompressed. On an
						// IOException the partial copy is deleted and a toast shown, but the Uri
						// is still returned.
						copyAssetToFile(getResources().getAssets().openFd(fileName), targetFile);
						// The media scanner broadcast lets MediaStore index the copy, which the
						// path query in applyWallpaper relies on.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetFileUri));
					} catch (IOException e) {
						e.printStackTrace();
						targetFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
	
			}
			else {
				targetFileUri= null;
			}

		return targetFileUri;
	}

	private static String uniqueFileUri(String targetPath, String fileBaseName, String extension) {
		StringBuilder builder= new StringBuilder().append(fileBaseName).append(extension);
		int counter= 0;
		File file= new File(targetPath, builder.toString());

		while (file.exists()) {
			builder.setLength(0);
			builder.append(fileBaseName).append(++counter).append(extension);
			file= new File(targetPath, builder.toString());
		}

		return "file://" + targetPath + File.separator + builder.toString();
	}
	
	/**
	 * An empty array entry yields "", which callers treat as no photo for that position.
	 */
	private String getPhotoAssetPath(int position) {
		final String[] fileNames= getResources().getStringArray(R.array.Gallery84373_photo_files);
		String sourceFilePath= (!"".equals(fileNames[position])? ("Gallery84373/gallery_581625_182190_84373/" + fileNames[position]) : "");

		return sourceFilePath;
	}

	/**
	 * Copies in 8192-byte chunks. Any IOException is printed and rethrown, and the caller deletes
	 * the partial file.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor source, File targetFile) throws IOException {
		BufferedOutputStream bufOutStream= null;
		InputStream inStream= null;

		try {
			int bytesRead;
			final byte[] data= new byte[8192];

			inStream= new BufferedInputStream(source.createInputStream());
			bufOutStream= new BufferedOutputStream(new FileOutputStream(targetFile));

			// read returns -1 only at the end of the stream; each pass writes just the bytes
			// actually read.
			while ((bytesRead= inStream.read(data)) != -1) {
				bufOutStream.write(data, 0, bytesRead);
			}

			// cleared first so a failing close is not retried in the finally block
			final InputStream openedInput= inStream;
			final BufferedOutputStream openedOutput= bufOutStream;
			inStream= null;
			bufOutStream= null;
			// Closing the buffered output flushes the last bytes; an IOException here reaches the
			// catch and is rethrown.
			openedInput.close();
			openedOutput.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (bufOutStream != null) {
					bufOutStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Before Gingerbread, when WallpaperSupport reports no support, the asset stream goes straight
	 * to WallpaperManager. Otherwise the photo is saved to public storage, matched to a MediaStore
	 * entry and offered through an ACTION_ATTACH_DATA chooser, with WallpaperSupport's fallback or
	 * a direct setStream used when no activity can take it.
	 */
	private void applyWallpaper(final int position) {
			if (wallpaperEnabled) {
			Uri targetFileUri= null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSupported()) {
				final String assetPath= getPhotoAssetPath(position);
	
				if (assetPath != "") {
					try (InputStream inputStream= getResources().getAssets().open(assetPath)) {
						// Raised before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows finds it set.
						wallpaperPending= true;
						WallpaperManager.getInstance(this).setStream(inputStream);
					}
					catch (final IOException e) {
						wallpaperPending= false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperEnabled) {
				String sourceFilePath= getPhotoAssetPath(position);
	
				if (sourceFilePath != "") {
					final Uri savedFileUri= buildWallpaperUri(position, wallpaperEnabled);
	
					final File targetFile= new File(savedFileUri.getPath());
					final String path= targetFile.getAbsolutePath();
					// Looks up an existing MediaStore row by file path so a repeated save reuses
					// its content Uri; only when none exists and the file is present is a new row
					// inserted.
					final Cursor cursor= getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.Media._ID }, Images.Media.DATA + "=? ", new String[] { path }, null);
	
					if (cursor != null && cursor.moveToFirst()) {
						final int imageId= cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
						targetFileUri= Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					}
					else if (targetFile.exists()) {
						final ContentValues values= new ContentValues();
						values.put(Images.Media.DATA, path);
						targetFileUri= getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
	
					if (targetFileUri != null) {
						final Intent intent= new Intent(Intent.ACTION_ATTACH_DATA);
						// The "mimeType" extra repeats the type for receivers that read it from
						// the extras.
						intent.setDataAndType(targetFileUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						final Intent intentChooser= Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// NEW_TASK is added so the chooser starts as its own task.
						intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
						try {
							startActivity(intentChooser);
						}
						catch (final ActivityNotFoundException anfe) {
							// When no "Set as" handler exists, WallpaperSupport's fallback is
							// tried first, then a direct setStream from the asset.
							if (WallpaperSupport.hasFallback()) {
								WallpaperSupport.openFallback(this);
							}
							else
								try {
									if (sourceFilePath != "") {
										try (InputStream inputStream= getResources().getAssets().open(sourceFilePath)) {
											wallpaperPending= true;
											WallpaperManager.getInstance(this).setStream(inputStream);
										}
										catch (final IOException e) {
											wallpaperPending= false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (final NullPointerException npe) {
								}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int groupId= item.getGroupId();
		final int position= item.getItemId();
		boolean retVal= true;

		// An item id of -1 carries no position, so the superclass handles it.
		if (position == -1) {
			retVal= super.onContextItemSelected(item);
		}
		else {
			switch (groupId) {
			case 1:
				if (wallpaperEnabled) {
					// Both the rationale dialog and the direct request use code 2, matched in
					// onRequestPermissionsResult.
					storageRequestCode = 2;
					pendingItemId = position;

					int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
						// The rationale dialog asks only after OK; Cancel leaves pendingItemId set
						// and does nothing else.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							final String message= getString(R.string.file_save_permission_request);
							final DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery84373.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storageRequestCode);
										break;
									default:
										break;
									}
								}
							};
							new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
						}
						else {
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
						}
						// Leaves the switch with retVal already true; the wallpaper runs later
						// once the permission result arrives.
						break;
					}
					else {
						applyWallpaper(pendingItemId);
					}

					retVal= true;
				}
				break;

			case 2:
				break;
			case 3:
				if (shareEnabled) {
					Intent intent, intentChooser= null;

					if (shareEnabled) {
						intentChooser= null;

						intent= new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");

						String fileUriStr= getPhotoAssetPath(position);
						if (fileUriStr != "") {
							// Shares through the app's FileAssetProvider with the asset path
							// appended, declared as image/jpeg whatever the file's extension; an
							// empty path leaves the chooser null and nothing starts.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + fileUriStr));
							intentChooser= Intent.createChooser(intent, getString(R.string.share_using));
						}
					}

					if (intentChooser != null) {
						startActivity(intentChooser);
					}

					retVal= true;
				}
				break;
			default:
				retVal= super.onContextItemSelected(item);
				break;
			}
		}

		return retVal;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter filter= new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		// -1 marks the color as not yet resolved.
		if (themeColor == -1) {
			themeColor= ColorResolver.resolve(this);
		}
		setToolbarTitle(R.string.Gallery84373_activity_title);

		recyclerView= (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Width 1080 by height 1920 gives min(360, 640) = 360, 3 columns, size 360. Width 1000
			// by 1800 gives 333, then 1000/333 = 3 but 1000/333.0 ≈ 3.003, so columns round up to
			// 4 and the size becomes 1000/4 = 250.
			thumbnailSize= Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount= display.getWidth() / thumbnailSize;
			if (columnCount < ((double) display.getWidth() / thumbnailSize)) {
				columnCount++;
			}
			thumbnailSize= display.getWidth() / columnCount;
			
			// Item count changes never resize the list, so RecyclerView can skip remeasuring
			// itself.
			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
			case 0:
				layoutManager= new LinearLayoutManager(this);
			break;
			case 1:
				layoutManager= new GridLayoutManager(this, columnCount);
			break;
			default:
				layoutManager= new LinearLayoutManager(this);
			break;
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter= new GalleryAdapter(this);

			if (layoutType == 1) {
				// Spacing between cells is added only for the grid layout.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}

			recyclerView.setAdapter(adapter);
		}

		LinearLayout adLayout= (LinearLayout) findViewById(R.id.contentAdLayout);
		// Fills the ad container declared in the layout.
		AdLoader.load(this, adLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: 
			// A denial or an empty result array leaves the wallpaper unapplied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(pendingItemId);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		// The layout set here must contain R.id.recycler and R.id.contentAdLayout, which onCreate
		// looks up.
		setContentView(R.layout.photo_index_main);
	}

}
