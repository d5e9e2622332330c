/*
 * Shows a swipeable pager of photos bundled as app assets, using three parallel string arrays of
 * file names, titles and captions that are indexed by page position. The pager adapter builds one
 * viewer fragment per position and keeps weak references to them, so the activity can push the
 * shared caption-visibility flag to live pages. That flag survives recreation through the saved
 * instance state. Context and options menus lead either to sharing, which uses a chooser with a
 * content URI built from the asset path, or to setting a wallpaper. The wallpaper path checks
 * storage permission, copies the asset into public Pictures, finds or inserts a MediaStore row and
 * offers an attach-data chooser, with a direct WallpaperManager fallback. A receiver registered in
 * onCreate and unregistered in onDestroy shows a toast on wallpaper change only while a direct set
 * is pending.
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery84372_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Because it is a state adapter, fragments for pages far from the current one are destroyed
     * and rebuilt later through getItem. For that reason every rebuilt page must take its caption
     * state from the activity's current flag.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a page position to the fragment last instantiated there. References are weak so
         * this map never keeps a destroyed page alive. Entries are cleared but never removed, so a
         * lookup can yield a reference whose get() returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // super has already removed the fragment. Clearing the cached reference lets the
            // caption toggle loop skip this position instead of touching a detached fragment.
            final WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-read from resources on each call. The titles and captions arrays must have at
            // least as many entries as this one, or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery84372_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null unless resources and all three arrays are available.
            PhotoViewerFragment display = null;
            Resources res = getResources();
            if (res != null) {
                String[] imageName = res.getStringArray(R.array.Gallery84372_photo_files);
                String[] captionTitles = res.getStringArray(R.array.Gallery84372_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery84372_photo_captions);

                if ((imageName != null) && (captionTitles != null) && (captions != null)) {
                    // Same folder prefix as getPhotoPath. Both must change together, or sharing
                    // and wallpaper would point at a different file than the one displayed.
                    String imageFile = "Gallery84372/gallery_581625_182190_84372/" + imageName[position];
                    String alt = captionTitles[position];
                    String captionText = captions[position];
                    // The current captionsVisible value and the shared bitmap cache are handed
                    // over at creation. A page rebuilt after a caption toggle therefore starts in
                    // the toggled state.
                    display = PhotoViewerFragment.newInstance(imageFile, alt, captionText, captionsVisible, bitmapCache);
                }
            }
            return display;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this position, or
            // creates one through getItem. That is why applyCaptionState can call this method just
            // to look a page up. Each call also replaces the cached weak reference.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                // Clear any existing weak reference
                WeakReference<Fragment> oldRef = fragmentCache.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                // Store the new weak reference
                final WeakReference<Fragment> wr = new WeakReference<Fragment>(photoFragment);
                fragmentCache.put(position, wr);
            }
            return fragment;
        }
    }

    /**
     * Fires for every wallpaper change, but toasts only while wallpaperPending is set by a direct
     * WallpaperManager call here. Resetting the flag keeps a later change from showing the message
     * again.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity. In the shown code only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    int lastIndex = -1;
    private boolean useIntentIndex = true;
    /**
     * Evaluated once when the activity object is built. It hides the wallpaper menu entries and
     * short-circuits setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Serves both as the initial caption state and as the switch that keeps the captions menu item
     * in the options menu.
     */
    private boolean captionsDefault = true;

    /**
     * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private ContentAd contentAd = null;
    /**
     * Set to true just before a direct setStream, back to false on failure or after the receiver
     * shows its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * One flag shared by all pages. It is replaced in onCreate and onRestoreInstanceState by the
     * saved value when one exists.
     */
    private boolean captionsVisible = captionsDefault;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Assigned in onCreate before the adapter is attached, because getItem passes it to every new
     * page.
     */
    private BitmapCache bitmapCache = null;
    /**
     * Set to 2 in ensureStoragePermission. onRequestPermissionsResult matches the literal 2, so
     * both must keep the same value.
     */
    private int permissionRequestCode;

    /**
     * Copies an image from the Blue Interior Design app assets, to the public Blue Interior Design image folder (make it accessible
     * from other apps, including any Pictures / Gallery app)
     */
    private Uri exportImage(int imagePosition, boolean asWallpaper) {
        File outputFile = null;
        // Empty when the position is out of range or the array entry is empty. In that case
        // nothing is exported and null is returned.
        final String imageFile = getPhotoPath(imagePosition);

        // If we know which image to show
        if (imageFile != "") {

            // Get a Uri pointing to the input resource file
            Uri imagePosUri = Uri.parse(imageFile);
            if (imagePosUri != null) {
                String imageFileName = imagePosUri.getLastPathSegment();
                // Everything from the last dot on. For example, "room.png" gives ".png", so the
                // exported copy keeps the asset's format.
                String extension = imageFileName.substring(imageFileName.lastIndexOf("."));

                // Change the output file name if the image is being exported as a wallpaper
                if (asWallpaper == true) {
                    if ((imageFileName != null) && !("".equals(imageFileName))) {
                        extension = imageFileName.substring(imageFileName.lastIndexOf("."));
                        // For example, "room.png" exported as a wallpaper becomes "wallpaper.png",
                        // or "wallpaper1.png" when that name is already taken.
                        imageFileName = "wallpaper";
                    } else {
                        imageFileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if ((imageFileName != null) && !("".equals(imageFileName))) {
                    } else {
                        imageFileName = "image";
                        extension = ".jpg";
                    }
                }

                // Make a directory to which the image will be copied
                File appImageDirectory;
                // The public Pictures directory API needs API level 8. Older builds compose the
                // same Pictures subfolder by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appImageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue \u0130nterior Design");
                } else {
                    appImageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue \u0130nterior Design");
                }
                if (!appImageDirectory.exists()) {
                    // The result of mkdirs is not checked. If the folder cannot be made, opening
                    // the output stream throws an IOException, which is handled below.
                    appImageDirectory.mkdirs();
                }

                // Make a pointer to the destination file
                String absFileNamePath = appImageDirectory.getAbsolutePath();
                if (absFileNamePath != null) {
                    absFileNamePath = uniqueFilePath(absFileNamePath, imageFileName, extension);
                }
                Uri outputUri = null;
                if (absFileNamePath != null) {
                    outputUri = Uri.parse(absFileNamePath);
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }

                // Open input and output file references
                if (outputFile != null) {
                    try {
                        AssetFileDescriptor inputFile = getResources().getAssets().openFd(imageFile);
                        copyAssetToFile(inputFile, outputFile);
                        // Tell the media scanner what we just did
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                        sendBroadcast(mediaScanIntent);
                        return outputUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy so the name probed by uniqueFilePath is
                        // free again.
                        outputFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Reached when the copy throws; the partial file is deleted, so the returned URI
                // points to a missing file.
                return outputUri;
            }
        }

        return null;
    }
    
    private static String uniqueFilePath(String destinationPath, String fileName, String fileExtension) {
        String newFileName = fileName + fileExtension;
        
        File file = new File(destinationPath, newFileName);
        
        int count = 0;
        while (true) {
            if (!file.exists()) { break; }
            count++;
            newFileName = fileName + count + fileExtension;
            file = new File(destinationPath, newFileName);
        }

        return "file://" + destinationPath + File.separator + newFileName;
    }
    
    private void ensureStoragePermission() {
        
        // Must match the case 2 in onRequestPermissionsResult, which resumes the wallpaper flow
        // once permission is granted.
        permissionRequestCode = 2;
        
        // If we lack permissions
        final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        
        // When already granted, the wallpaper is set for the current page at once. Otherwise the
        // flow continues asynchronously in onRequestPermissionsResult, and only if the user grants
        // the permission.
        if (ContextCompat.checkSelfPermission(Gallery84372_Content.this, perm) != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!
                // After the user sees the explanation, try again to request the permission asynchronously.

                final String explanation = getString(R.string.file_save_permission_request);
                // One listener serves both buttons. Only the positive button leads to a permission
                // request. Cancel leaves nothing pending, so the wallpaper is simply not set.
                final DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user agreed, so request the storage permission
                                ActivityCompat.requestPermissions(Gallery84372_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(explanation)
                        .setPositiveButton(android.R.string.ok, optionsListener)
                        .setNegativeButton(android.R.string.cancel, optionsListener)
                        .create().show();
            } else {
                // Asynchronously request the permission -- don't block this thread waiting for a response
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Uses the page shown now, not the one the menu was opened for. The two are the same
            // unless the pager moved in between.
            setAsWallpaper(pager.getCurrentItem());
        }        
    }
    
    private void applyCaptionState(int index, boolean showCaption, boolean animate) {
        
        // The bounds check lets onPageScrolled pass position + 1 on the last page without effect.
        // Negative indexes are ignored as well.
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment pagedImage = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (pagedImage != null) {
                pagedImage.setCaptionVisible(showCaption, animate);
            }
        }
    }
    
    /**
     * Copies in 8192-byte chunks until read returns -1. Any IOException is printed and rethrown,
     * so exportImage can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor sourceAssetFile, File destFile) throws IOException {

        InputStream input = null;
        OutputStream output = null;


        try {
            byte[] buf = new byte[8192];
            input = new BufferedInputStream(sourceAssetFile.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destFile));

            int numRead;
            while (true) {
                numRead = input.read(buf);
                if (numRead == -1) {
                    break;
                } else {
                    output.write(buf, 0, numRead);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {

            // Closing the buffered output stream flushes its last bytes. A failure at this point
            // is rethrown as well, so an incomplete copy still reaches the caller's error
            // handling.
            try {
                if (input != null) { input.close(); }
                if (output != null) { output.close(); }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Returns null when sharing is disabled or the position has no asset path. The MIME type is
     * always image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int position) {
        
        Intent chooser = null;
        
        if (shareEnabled) {
            Intent share = null;
            if (shareEnabled) {
                share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                String imagePathString = getPhotoPath(position);
                if (imagePathString != "") {
                    // The content URI is the provider authority followed by the asset-relative
                    // path, for example
                    // ".../FileAssetProvider/Gallery84372/gallery_581625_182190_84372/" plus the
                    // file name. The receiving app reads the image through that provider.
                    Uri imageUri = Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + imagePathString);
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                } else {
                    share = null;
                }
            }
            if (share != null) {
                chooser = Intent.createChooser(share, getString(R.string.share_using));
            }
        }
        
        return chooser;
    }
    
    /**
     * The empty string is the "no photo" result. Every caller checks for it before opening assets
     * or building URIs.
     */
    private String getPhotoPath(int position) {
        
        final String[] assetFileNames = getResources().getStringArray(R.array.Gallery84372_photo_files);
        
        String path = "";
        if ((position >= 0) &&
                (position < assetFileNames.length) &&
                (!"".equals(assetFileNames[position]))) {
            path = "Gallery84372/gallery_581625_182190_84372/" + assetFileNames[position];
        }
        return path;
    }

    /**
     * Takes one of two paths. Old platforms without wallpaper support write the asset straight
     * into WallpaperManager. All others export a copy, make sure it has a MediaStore row and let
     * the user pick an app through an attach-data chooser.
     */
    private void setAsWallpaper(int pos) {
        
        // If the platform supports wallpapers, this feature is enabled,
        if (wallpaperEnabled) {
            // On old platforms without a wallpaper chooser, set the wallpaper directly
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.isSupported()) {
                final String imageFile = getPhotoPath(pos);
                if (imageFile != "") {
                    try (InputStream imageInputStream = getResources().getAssets().open(imageFile)) {
                        // Set before setStream, so the receiver sees it as true when the resulting
                        // wallpaper-changed broadcast arrives.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(imageInputStream);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                final String imageFile = getPhotoPath(pos);
                
                // If we know which image to set as a wallpaper...
                if (imageFile != "") {

                    // Create a local copy of the image so that any Gallery / Media app can access it
                    Uri exportUri = exportImage(pos, wallpaperEnabled);
                    final File exportFile = new File(exportUri.getPath());
                    final String absFileNamePath = exportFile.getAbsolutePath();
                    // Get the Uri for the file inserted into the Media Store
                    Uri mediaUri = null;
                    // Get a Cursor for the Media Store
                    Cursor mediaStoreCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absFileNamePath}, null);
                    if ((mediaStoreCursor != null) && mediaStoreCursor.moveToFirst()) {
                        // Get a Uri pointing to the media store entry
                        final int id = mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (exportFile.exists()) {
                        // Add a media store entry for this image
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absFileNamePath);
                        mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // Closed on both branches, after the id has been read.
                    if (mediaStoreCursor != null) {
                        mediaStoreCursor.close();
                    }
                                    
                    // Convert it to an attach image Intent
                    if (mediaUri != null) {
                        final Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(mediaUri, "image/*");
                        // The type is also repeated as a "mimeType" extra next to the intent's own
                        // data type.
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // Present the chooser
                        final Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chosen app run in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // Offer the possibility to set the wallpaper
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // The chooser could not be started, so try the fallback first
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.openFallback(this);
                            } else try {
                                // Set the wallpaper using the core Android wallpaper manager
                                if (imageFile != "") {
                                    try (InputStream imageInputStream = getResources().getAssets().open(imageFile)) {
                                        wallpaperPending = true;
                                        WallpaperManager.getInstance(this).setStream(imageInputStream);
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            // Gracefully fail = don't try to do anything more right now, just give up
                            } catch (NullPointerException npex) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Apply the current caption state to the pages currently being on screen
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's pendingTarget field first, then syncs captions on the page that is
        // now current.
        pager.pendingTarget = null;
        // Apply the current caption state to the newly selected page
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the list of parent activity classes from resources instead of hard-coding it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeChecker.isReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Group ids 1 and 3 match the ones added in onCreateContextMenu. Group 2 is consumed
        // without any action.
        final int currImageIndex = pager.getCurrentItem();
        if (currImageIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The wallpaper entry only starts the permission check. The actual work
                    // happens there or after the permission result.
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareIntent(currImageIndex);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery84372_activity_title);
        // Restore captions state
        if (savedInstanceState != null) {
            // The same key and the same default of true are used in onRestoreInstanceState and
            // onSaveInstanceState.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);            
        } else {
            captionsVisible = captionsDefault;
        }
        // Obtain the cache shared with the photo pages
        bitmapCache = BitmapCache.getInstance(this);
        // Register the wallpaper receiver
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 20 dp to pixels. For example, a density of 2.0 gives a 40 px gap between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            int selectItem = -1;
            Bundle data = getIntent().getExtras();
            if (data != null) {
                // Check if we were passed an initial photo index
                selectItem = data.getInt("index_position", -1);
            }
            if (selectItem != -1) {
                pager.setCurrentItem(selectItem, false);
            }
        }
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group id 1 is the wallpaper action and group id 3 is sharing, as dispatched in
            // onContextItemSelected.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Hide the options not allowed..        
        if (menu != null) {
            // Drops the captions item when captions are off by default, so a menu with caption
            // toggling never appears in that configuration.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        MenuItem shareItem;
        if (shareEnabled) {
            // ActionBar Share button
            shareItem = menu.add(0, R.id.share, android.view.Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deregister the wallpaper receiver
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    Intent chooser = createShareIntent(pager.getCurrentItem());
                    startActivity(chooser);
                    handled = true;
                }
                break;
            case R.id.captions:
                // Toggle captions
                captionsVisible = !captionsVisible;
                // Apply the caption state to the current photo with an animation effect
                final int currImageIndex = pager.getCurrentItem();
                // Only the current page animates. The other pages are updated silently in the loop
                // below.
                applyCaptionState(currImageIndex, captionsVisible, true);
                // Update the remaining page instances
                for (int imageViewPosition = 0; imageViewPosition < pagerAdapter.getCount(); imageViewPosition++) {                    
                    // Pages whose references were cleared, or that were never built, are skipped.
                    // They pick up the new state from getItem when they are created again.
                    final WeakReference<android.support.v4.app.Fragment> fragRef = pagerAdapter.fragmentCache.get(imageViewPosition);
                    // Only update valid photos at other index values
                    if (fragRef != null) {
                        android.support.v4.app.Fragment frag = fragRef.get();
                        PhotoViewerFragment pagedImage = (PhotoViewerFragment) frag;
                        if ((imageViewPosition != currImageIndex) && pagedImage != null) {
                            pagedImage.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                // Runs without checking wallpaperEnabled, because onCreateOptionsMenu already
                // removed this item when wallpapers are disabled.
                ensureStoragePermission();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }


        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A denial or a cancelled request ends the wallpaper flow with no message.
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state!= null) {
            // Restore captions state
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preserve captions state
        if (outState != null) {
            // Read back under the same "CaptionState" key in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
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
        // The photo_main layout must provide the pager and contentAdLayout views that onCreate
        // looks up by id.
        setContentView(R.layout.photo_main);
    }
}
