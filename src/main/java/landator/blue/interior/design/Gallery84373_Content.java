/*
 * Shows a swipeable photo gallery whose pages come from parallel string arrays of file names,
 * titles and captions, each page a PhotoViewerFragment built by the inner pager adapter. Caption
 * visibility is one activity-wide flag that survives recreation through the saved-state bundle and
 * is pushed to live pages through weak references the adapter keeps per position. Wallpaper and
 * share actions, reached from the options and context menus, act on the pager's current item.
 * Sharing sends a content URI for the asset. Setting a wallpaper first needs write-storage
 * permission, then copies the asset into the public Pictures folder, finds or adds its media store
 * row and opens a "set as" chooser, with WallpaperManager as a fallback.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery84373_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	int selectedIndex = -1;
	
	/**
	 * Both are assigned in onCreate, and every menu and permission callback reads
	 * pager.getCurrentItem(), so nothing may use them before onCreate has run.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	
	/**
	 * When true, onCreate jumps to the page given by the "index_position" intent extra.
	 */
	private boolean useIntentIndex = true;
	/**
	 * Evaluated once per instance; it gates the wallpaper menu entries and all of
	 * setWallpaperFromPhoto.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	
	/**
	 * Set true just before this activity streams a wallpaper and cleared by the receiver after its
	 * toast, or at once on an IOException, so that wallpaper changes made elsewhere show no toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Only a starting value; onCreate overwrites it from the saved bundle (default true) or from
	 * captionsEnabled.
	 */
	private boolean captionsVisible = captionsEnabled;

	/**
	 * Filled in onCreate and passed to every fragment the adapter creates.
	 */
	private BitmapCache imageCache = null;
	
	private Uri exportPhoto(int photoIndex, boolean asWallpaper)
	{
		File f = null;
		String fileName = "";
		
		Uri imageUri = null;
		String physicalDir = "";
		String physicalFilePrefix = "";
		String physicalFileExtension = "";
		
		String photoPath = this.getPhotoAssetPath(photoIndex);
		
		if (photoPath != "")
		{
			imageUri = Uri.parse(photoPath);
		
			// we always start from the asset / provider path
			if (imageUri != null)
			{
				String fileSegmentName = imageUri.getLastPathSegment();
				// The extension keeps its leading dot, so "room.jpg" gives ".jpg".
				String sourceFileExtension = fileSegmentName.substring(fileSegmentName.lastIndexOf("."));
			
				if (asWallpaper)
				{
					// set wallpaper to default name
					if (fileSegmentName == null || "".equals(fileSegmentName))
					{
						physicalFilePrefix = "wallpaper";
						physicalFileExtension =  ".jpg";
					}
					else
					{
						physicalFileExtension = sourceFileExtension;
						physicalFilePrefix = "wallpaper";
					}
				}
				else
				{
					// share image with default name
					if (fileSegmentName == null || "".equals(fileSegmentName))
					{
						physicalFilePrefix = "image";
						physicalFileExtension =  ".jpg";
					}
					else
					{
						physicalFileExtension = sourceFileExtension;
						physicalFilePrefix = fileSegmentName;
					}
				}
				
				
				// getExternalStoragePublicDirectory exists only from API 8; older builds assemble
				// the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					physicalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue İnterior Design").toString();
				}
				else
				{
					physicalDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue İnterior Design").toString();
				}
				
				// create the 'physical directory' if necessary
				File physicalDirFolder = new File(physicalDir);
				if (!physicalDirFolder.exists())
				{
					physicalDirFolder.mkdirs();
				}
				
				// try to create unique file name
				fileName = physicalDirFolder.getAbsolutePath();
				if (fileName != null)
				{
					fileName = uniqueFileUri(fileName, physicalFilePrefix, physicalFileExtension);
				}
				
				if (fileName != null)
				{
					imageUri = Uri.parse(fileName);
					
					if (imageUri != null)
					{
						f = new File(imageUri.getPath());
					}
				}
				else
				{
					imageUri = null;
				}
			
				// copy image
				if (f != null)
				{
					try
					{
						// openFd works only for assets stored uncompressed in the package;
						// otherwise it throws an IOException that lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), f);
						// tell the scanner to scan the image
						Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);  
						sendBroadcast(intent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						f.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return imageUri;
	}

	private static String uniqueFileUri(String baseDir, String fileName, String ext)
	{
		int number = 0;
		File existenceCheckFile = new File(baseDir, fileName + ext);
		while (existenceCheckFile.exists())
		{
			number++;
			existenceCheckFile = new File(baseDir, fileName + number + ext);
		}
		return "file://" + baseDir + File.separator + fileName + (number > 0 ? number : "") + ext;
	}
	
	/**
	 * Set to 2 before a request; onRequestPermissionsResult handles the grant under case 2.
	 */
	private int storageRequestCode;
	
	/**
	 * Sets the wallpaper at once when storage permission is already held. Otherwise it asks for
	 * it, first showing a rationale dialog when the platform advises one. A grant resumes the work
	 * through onRequestPermissionsResult.
	 */
	private void setWallpaperWithPermission()
	{
		storageRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogButtonListener =
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
							switch (which)
							{
								// Only OK goes on to the request; Cancel falls to default and
								// simply dismisses the dialog.
								case DialogInterface.BUTTON_POSITIVE:
								// actually ask for the permission
								ActivityCompat.requestPermissions(Gallery84373_Content.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
								break;
								default:
								break;
							}
                        }
                    };
            
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Gallery84373_Content.this);
				
                dialogBuilder
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, dialogButtonListener)
					.setNegativeButton(android.R.string.cancel, dialogButtonListener)
					.create()
					.show();
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			// we were granted the permission, do the work
			this.setWallpaperFromPhoto(pager.getCurrentItem());
		}
	}
	
	/**
	 * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, so the wallpaperPending flag
	 * limits the toast to changes this activity started.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			// show toast msg only if we set the wallpaper ourselves
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();
	private ContentAd contentAd = null;

	/**
	 * FragmentStatePagerAdapter drops off-screen fragments and keeps only their state.
	 * fragmentRefs maps each position to a weak reference so the caption toggle can reach pages
	 * still alive without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// The page count comes from the file array alone; getItem indexes the title and
			// caption arrays with the same position, so those must be at least as long.
			return getResources().getStringArray(R.array.Gallery84373_photo_files).length;
		}

		@Override
		public Fragment getItem(int position)
		{
			PhotoViewerFragment pvf = null;
			Resources res = getResources();
		
			if (res != null)
			{
				String photoFiles[] = res.getStringArray(R.array.Gallery84373_photo_files);
				String photoTitles[] = res.getStringArray(R.array.Gallery84373_photo_titles);
				String photoCaptions[] = res.getStringArray(R.array.Gallery84373_photo_captions);
				
				if (photoFiles != null && photoTitles != null && photoCaptions != null)
				{
					// Uses the same asset folder prefix as getPhotoAssetPath, so the page shown
					// and the file shared or exported are the same asset.
					pvf = PhotoViewerFragment.newInstance("Gallery84373/gallery_581625_182190_84373/" + photoFiles[position], photoTitles[position], 
						photoCaptions[position], captionsVisible, imageCache);
				}
			}
	
			return pvf;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// The map entry stays, but its cleared reference makes get() return null, which the
			// caption loop treats as "no live fragment".
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
			{
				ref.clear();
			}
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass returns the fragment already added for this position or creates one
			// through getItem; either way the weak reference is replaced with the current object.
			Object fragment = super.instantiateItem(container, position);
			if(fragment != null)
			{
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null)
				{
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
			}
			return fragment;
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
    
	/**
	 * Copies in 8 KB blocks until read returns -1. On success both streams are closed after the
	 * finally block. On failure the finally block closes whatever was opened, and the original
	 * exception is rethrown.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File f) throws IOException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean copied = false;
		
		try
		{
			byte[] block = new byte[8192];
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(f));
			int numBytes = 0;
			
			while ((numBytes = in.read(block)) != -1)
			{
				out.write(block, 0, numBytes);
			}
			copied = true;
		}
		catch (IOException io)
		{
			io.printStackTrace();
			throw io;
		}
		finally
		{
			// on failure close whatever was opened
			if (!copied)
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					throw ioe;
				}
			}
		}
		
		// Reached only after a full copy, when copied is true and both streams are non-null.
		try
		{
			in.close();
			out.close();
		}
		catch (IOException io)
		{
			io.printStackTrace();
			throw io;
		}
	}
	
	/**
	 * Returns "" for an index outside the array or an empty file entry, and callers treat "" as
	 * "no photo". With 10 files, indexes -1 and 10 both give "".
	 */
	private String getPhotoAssetPath(int photoIndex)
	{
		String path = "";
		String photoFiles[] = getResources().getStringArray(R.array.Gallery84373_photo_files);
		if (photoIndex >= 0 && photoIndex < photoFiles.length && !"".equals(photoFiles[photoIndex]))
		{
			path = "Gallery84373/gallery_581625_182190_84373/" + photoFiles[photoIndex];
		}
		return path;
	}
	
	/**
	 * Wraps an ACTION_SEND for the asset's content URI, served under the app's FileAssetProvider
	 * authority, in a chooser. Returns null when sharing is off or the index has no asset. The
	 * MIME type is always image/jpeg.
	 */
	private Intent createShareIntent(int selectedIndex)
	{
		Intent result = null;
		if (this.shareEnabled)
		{
			String photoPath = this.getPhotoAssetPath(selectedIndex);
			Intent shareIntent = null;
			
			if (this.shareEnabled)
			{
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				
				if (photoPath != "")
				{
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + photoPath));
				}
				else
				{
					shareIntent = null;
				}
			}
	
			if (shareIntent != null)
			{
				result = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return result;
	}
	
	/**
	 * Two routes. Before Gingerbread, when WallpaperSupport is unsupported, the asset is streamed
	 * straight into WallpaperManager. Otherwise the asset is exported to a file, matched to a
	 * media store row, and offered to "set as" handlers through ACTION_ATTACH_DATA.
	 */
	private void setWallpaperFromPhoto(int selectedIndex)
	{
		if (wallpaperEnabled)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSupported())
			{
				// set the wallpaper directly from the asset
				String photoPath = this.getPhotoAssetPath(selectedIndex);
				if (photoPath != "")
				{
					try (InputStream in = getResources().getAssets().open(photoPath))
					{
						// Set before setStream so the change broadcast it triggers finds the flag
						// already on.
						wallpaperPending = true;
						WallpaperManager.getInstance(this).setStream(in);
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperEnabled)
			{
				String photoPath = this.getPhotoAssetPath(selectedIndex);
				if (photoPath != "")
				{
					// The flag passed is true on this branch, so the exported copy is named
					// wallpaper, wallpaper1 and so on.
					Uri photoUri = exportPhoto(selectedIndex, this.wallpaperEnabled);
					File photoFile = new File(photoUri.getPath());
					String photoFileName = photoFile.getAbsolutePath();
					Uri imageContentUri = null;
					
					// Looks up the media store row whose DATA column equals the exported file's
					// absolute path.
					Cursor c = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", 
						new String[] { photoFileName }, null);
	
					if (c != null && c.moveToFirst())
					{
						int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
						Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						imageContentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
					}
					else if (photoFile.exists())
					{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, photoFileName);
						imageContentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (c != null)
					{
						c.close();
					}
	
					if (imageContentUri != null)
					{
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageContentUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						
						String title = getString(R.string.set_as_chooser_title);
						
						Intent chooser = Intent.createChooser(intent, title);
						// NEW_TASK lets the chosen wallpaper app start in its own task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try
						{
							startActivity(chooser);
						}
						catch (ActivityNotFoundException anf)
						{
							//Failed to set wallpaper, fallback to user's preference if available, otherwise attempt to set as built-in.  
							if (WallpaperSupport.hasFallback())
							{
								WallpaperSupport.openFallback(this);
							}
							else
							{
								try
								{
									if (photoPath != "")
									{
										try (InputStream in = getResources().getAssets().open(photoPath))
										{
											wallpaperPending = true;
											WallpaperManager.getInstance(this).setStream(in);
										}
										catch (IOException e)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException npe) { }
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
	 * is consumed with no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int selectedIndex =  pager.getCurrentItem();
		if (selectedIndex != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (this.wallpaperEnabled)
				{
					setWallpaperWithPermission();
				}
				break;
			case 2:
				break;
			case 3:
				if (this.shareEnabled)
				{
					Intent shareIntent = createShareIntent(selectedIndex);
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
		
	}
	
	/**
	 * The caption flag is restored before the adapter exists, so the first fragments are created
	 * with the right visibility. The receiver registered here is removed in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery84373_activity_title);
		
		//restore any state
		if (savedInstanceState != null)
		{
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			this.captionsVisible = this.captionsEnabled;
		}

		imageCache = BitmapCache.getInstance(this);
		
		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, wallpaperIntentFilter);

		this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		this.pager = (PhotoViewPager) this.findViewById(R.id.pager);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 20 dp converted to pixels for the current density; at a density of 2.0 this is 40 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
		
		this.pager.setPageMargin(pageMargin);
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);
		
		if (this.useIntentIndex)
		{
			Bundle params = getIntent().getExtras();
			int startIndex = -1;
			if (params != null)
			{
				startIndex = params.getInt("index_position", -1);
			}
			
			if (startIndex != -1)
			{
				// false jumps straight to the page without a smooth-scroll animation.
				this.pager.setCurrentItem(startIndex, false);
			}
		}

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

		AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (this.wallpaperEnabled)
		{
			// Group ids 1 and 3 are what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (this.shareEnabled)
		{
			menu.add(3, 0 , 0, R.string.photo_context_menu_share);
		}
	}
	
	/**
	 * Removes the caption and wallpaper items from the inflated menu when those features are off,
	 * then adds the share action in code, shown in the toolbar with its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
	
		MenuItem shareMenuItem = null;
		
		if (menu!= null)
		{
			if (!this.captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}
			if (!this.wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (this.shareEnabled)
		{
			shareMenuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case R.id.set_as_wallpaper:
			setWallpaperWithPermission();
			break;
		case R.id.captions:
			// The current page changes with animation; other live pages reached through the weak
			// references change without it. Pages already destroyed pick up the new flag when
			// getItem recreates them from captionsVisible.
			this.captionsVisible = !this.captionsVisible;
			
			int selectedIndex = this.pager.getCurrentItem();
			refreshFragmentCaption(selectedIndex, this.captionsVisible, true);
			
			for(int index = 0; index < this.pagerAdapter.getCount(); index++)
			{
				WeakReference<Fragment> ref = this.pagerAdapter.fragmentRefs.get(index);
				PhotoViewerFragment fragment = null;
				if (ref != null)
				{
					fragment = (PhotoViewerFragment) ref.get(); 
				}
				
				if (index != selectedIndex && fragment != null)
				{
					fragment.setCaptionVisible(this.captionsVisible, false);
				}
			}
			break;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// During a drag the pages at position and position + 1 are both visible. On the last page
		// position + 1 is out of range, which refreshFragmentCaption ignores.
		refreshFragmentCaption(position, this.captionsVisible, false);
		refreshFragmentCaption(position + 1, this.captionsVisible, false);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageSelected(int position)
	{
		pager.pendingTarget  = null;
		
		refreshFragmentCaption(position, this.captionsVisible, false);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Ignores pages outside 0..count-1. instantiateItem returns the existing fragment or creates
	 * one, and it also refreshes that page's weak reference.
	 */
	private void refreshFragmentCaption(int page, boolean visible, boolean animated)
	{
		if (page >= 0 && page < this.pagerAdapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, page);
			if (fragment != null)
			{
				fragment.setCaptionVisible(visible, animated);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Restores the same "CaptionState" key that onSaveInstanceState writes, with the same
			// default of true that onCreate uses.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setWallpaperFromPhoto(pager.getCurrentItem());
			}
			break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean("CaptionState", this.captionsVisible);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
