/*
 * Shows a gallery's photos in a swipeable pager and lets the user toggle captions, share a photo
 * or set it as wallpaper. File names, titles and captions come from three parallel string-array
 * resources indexed by page position, and asset paths are built by putting a fixed folder prefix
 * before the file name. The wallpaper action first passes through checkStoragePermission.
 * setAsWallpaper then copies the asset into the public Pictures folder via saveToPictures, finds
 * or registers the copy in MediaStore and asks another app to apply it, with WallpaperManager as a
 * fallback. The captionsVisible flag is shared by the adapter, the page-change callbacks and saved
 * state, and wallpaperPending links a WallpaperManager call to the receiver that reports success.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.ViewPager;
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

public class Gallery84377_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code reused by checkStoragePermission and matched in onRequestPermissionsResult, so
     * the wallpaper action resumes once write access is granted.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE = 2;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * When false, onCreateOptionsMenu removes the captions item; on a fresh start it also seeds
     * captionsVisible.
     */
    private boolean captionsAvailable = true;
    int currentIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Global caption toggle applied to every live page fragment; it is saved under the
     * "CaptionState" key so it survives recreation.
     */
    private boolean captionsVisible = captionsAvailable;
    private ContentAd contentAd = null;
    private BitmapCache bitmapCache;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean restoreIndexEnabled = true;
    /**
     * Computed once when the activity is constructed; it gates the wallpaper menu entries and all
     * work in setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Code used by the rationale dialog's permission request; checkStoragePermission sets it
     * before the dialog can be shown.
     */
    private int permissionRequestCode;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream, so the receiver reports success only for
     * wallpapers set that way here, not for changes made through the chooser or by other apps.
     */
    private boolean wallpaperPending = false;

    /**
     * Entry point for the wallpaper action: it runs setAsWallpaper at once when external-storage
     * write permission is already held; otherwise it requests the permission, first showing a
     * rationale dialog when the platform says one is due, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        this.permissionRequestCode = FILE_SAVE_PERMISSION_REQUEST_CODE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons; only the positive button issues the request,
                // so Cancel just dismisses the dialog and the wallpaper action is dropped.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery84377_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                }
                            }
                        };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        FILE_SAVE_PERMISSION_REQUEST_CODE
                );
            }
        } else {
            // Permission is already held, so the wallpaper flow runs for the page currently shown.
            setAsWallpaper(pager.getCurrentItem());
        }
    }


    /**
     * Shows or hides the caption on one page and ignores positions outside 0..count-1, so
     * onPageScrolled may pass position + 1 on the last page; instantiateItem returns the fragment
     * already held for that position or creates one, and the override also refreshes
     * fragmentCache.
     */
    private void applyCaptionState(int position, boolean visible, boolean fade) {
        int count = pagerAdapter.getCount();
        if (position >= 0 && position < count) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, fade);
            }
        }
    }

    /**
     * Streams an asset's bytes into destinationFile through an 8 KB buffer, overwriting any
     * existing file; I/O errors are logged and rethrown so saveToPictures can delete the partial
     * file.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            byte buffer[] = new byte[8 * 1024];
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int numRead = 0;
            // read returns -1 at end of stream, and each chunk writes only numRead bytes, so a
            // short final read such as 3000 of 8192 bytes adds no stale buffer data.
            while ((numRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed whether copying succeeded or not; closing the buffered
            // output also flushes its last bytes to disk, which is why a close failure is rethrown
            // as well.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent for the photo at currentIndex, or null when
     * sharing is off or the index yields no asset path.
     */
    private Intent createShareIntent(int currentIndex) {
        Intent intent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String assetPath = getAssetPath(currentIndex);
                if (assetPath != "") {
                    // The image is exposed through a content URI of the app's asset provider
                    // rather than as a file, with the asset path appended as the URI path.
                    Uri uri = Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + assetPath);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent = null;
                }
            }
        }
        if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a page index to its asset path by putting the gallery folder in front of the matching
     * photo-files entry; an out-of-range index or a blank entry gives the empty string, which
     * callers treat as no asset.
     */
    private String getAssetPath(int index) {
        String[] fileNames = getResources().getStringArray(R.array.Gallery84377_photo_files);
        String assetPath = "";

        if (index >= 0 && index < fileNames.length) {
            if (!"".equals(fileNames[index]))
                assetPath = "Gallery84377/gallery_581625_182190_84377/" + fileNames[index];
        }

        return assetPath;
    }

    /**
     * Sets the photo at currentItem as wallpaper. On the main branch it copies the asset to
     * Pictures, resolves a MediaStore URI for the copy and offers an ACTION_ATTACH_DATA chooser;
     * if no app handles that, it opens the fallback or streams the asset into WallpaperManager.
     * The else branch only streams the asset directly.
     */
    private void setAsWallpaper(int currentItem) {
        if (wallpaperEnabled) {
            String wallpaperAssetPath = null;
            Uri contentImageUri = null;

            // The copy-and-attach path runs on Gingerbread and later, or on older releases when
            // WallpaperSupport reports support.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSupported()) {
                if (wallpaperEnabled) {
                    wallpaperAssetPath = getAssetPath(currentItem);

                    if (wallpaperAssetPath != "") {
                        Uri uri = saveToPictures(currentItem, wallpaperEnabled);
                        File imageFile = new File(uri.getPath());
                        String absPath = imageFile.getAbsolutePath();

                        // Check to see if the image URI is available from the MediaStore database
                        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absPath}, null);

                        // An existing MediaStore row for this path is reused through its _ID;
                        // otherwise, if the file exists, a new row is inserted so the chooser
                        // receives a content URI.
                        if (cur != null && cur.moveToFirst()) {
                            int idx = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int id = cur.getInt(idx);
                            contentImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.ImageColumns.DATA, absPath);
                            contentImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed on both branches once any ID has been read.
                        if (cur != null) {
                            cur.close();
                        }

                        if (contentImageUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentImageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // With no app to receive ACTION_ATTACH_DATA, a WallpaperSupport
                                // fallback is preferred over setting the wallpaper here.
                                if (WallpaperSupport.hasFallback())
                                    WallpaperSupport.openFallback(this);
                                else
                                    try {
                                        if (wallpaperAssetPath != "") {
                                            try (InputStream stream = getResources().getAssets().open(wallpaperAssetPath)) {
                                                // The flag is raised before setStream so
                                                // WallpaperChangedReceiver recognises the broadcast
                                                // that follows; it is lowered again if opening or
                                                // streaming the asset throws.
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(stream);
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException n) {

                                    }
                            }
                        }
                    }
                }
            } else {
                // Without the copy-and-attach path, the asset is streamed into WallpaperManager
                // directly and no storage copy is made.
                if (wallpaperEnabled) {
                    wallpaperAssetPath = getAssetPath(currentItem);

                    if (wallpaperAssetPath != "") {
                        try (InputStream stream = getResources().getAssets().open(wallpaperAssetPath)) {
                            wallpaperPending = true;
                            WallpaperManager.getInstance(this).setStream(stream);
                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private Uri saveToPictures(int position, boolean forWallpaper) {
        File targetFile = null;
        Uri assetUri = null;

        String assetPath = getAssetPath(position);
        if (assetPath != "") {
            assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension keeps its dot: for "room.jpg", lastIndexOf gives 4 and the
                // extension is ".jpg".
                String extension = filename.substring(filename.lastIndexOf("."));

                // Wallpaper copies are named "wallpaper" plus the original extension, so repeated
                // saves become wallpaper.jpg, wallpaper1.jpg and so on through uniqueFileUrl;
                // other copies keep the asset's own name.
                if (forWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }

                File path = null;
                // getExternalStoragePublicDirectory needs Froyo, so older releases build the same
                // Pictures path from the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue İnterior Design");
                else
                    path = new File(Environment.getExternalStorageDirectory() + (File.separator + "Pictures") + (File.separator + "Blue İnterior Design"));

                // A failed mkdirs shows up later as an IOException from copyAsset, which takes the
                // delete-and-toast branch.
                if (!path.exists())
                    path.mkdirs();

                String uniqueUrl = path.getAbsolutePath();

                if (uniqueUrl != null) {
                    uniqueUrl = uniqueFileUrl(uniqueUrl, filename, extension);
                }

                if (uniqueUrl != null) {
                    assetUri = Uri.parse(uniqueUrl);
                    if (assetUri != null)
                        targetFile = new File(assetUri.getPath());
                } else {
                    assetUri = null;
                }

                AssetManager assets = getResources().getAssets();
                if (targetFile != null) {
                    try {
                        AssetFileDescriptor assetfd = assets.openFd(assetPath);
                        copyAsset(assetfd, targetFile);
                        // Asks the media scanner to index the new file; setAsWallpaper inserts its
                        // own MediaStore row when the scan has not yet produced one.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, assetUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return assetUri;
    }

    // Appends a counter to the file name until no file with that name exists
    private static String uniqueFileUrl(String directoryUrl, String filename,
                                        String extension) {
        File file = null;

        String uniqueUrl = filename + extension;
        int n = 0;

        file = new File(directoryUrl, uniqueUrl);
        while (file.exists()) {
            n++;
            uniqueUrl = filename + n + extension;
            file = new File(directoryUrl, uniqueUrl);
        }
        return "file://" + directoryUrl + File.separator + uniqueUrl;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group IDs match those set in onCreateContextMenu: 1 is wallpaper and 3 is share, while group
     * 2, which that method never adds, is consumed without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        intent = createShareIntent(currentItem);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery84377_activity_title);

        // A saved state takes priority over the captionsAvailable default, so a caption toggle
        // survives rotation.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAvailable;
        }
        bitmapCache = BitmapCache.getInstance(this);


        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole lifetime, not only while it is visible.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // A 20 dp gap converted to pixels, e.g. 60 px at 3x density, separates the pages while
        // swiping.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (restoreIndexEnabled) {
            int position = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                position = extras.getInt("index_position", -1);
            // Only -1 counts as absent; any other index from the extra goes to setCurrentItem
            // without animation.
            if (position != -1)
                pager.setCurrentItem(position, false);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group IDs 1 and 3 are what onContextItemSelected dispatches on; every item ID is 0.
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for disabled features are removed from the inflated menu, and a share item with
        // the fixed R.id.share ID is added and always shown in the action bar, where
        // onOptionsItemSelected handles it.
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        // Share starts the chooser from createShareIntent; captions flips the global flag;
        // set-as-wallpaper goes through the permission check.
        switch (item.getItemId()) {
            case R.id.share:
                int currentItem = pager.getCurrentItem();
                intent = createShareIntent(currentItem);
                startActivity(intent);
                result = true;
                break;
            case R.id.captions:
                captionsVisible = !captionsVisible;

                currentItem = pager.getCurrentItem();
                // Only the visible page fades; every other cached page switches instantly in the
                // loop below.
                applyCaptionState(currentItem, captionsVisible, true);

                // Walks fragmentCache instead of calling instantiateItem, so pages without a live
                // fragment are not created; those pages read captionsVisible in getItem when they
                // are built.
                for (int i = 0, count = pagerAdapter.getCount(); i < count; ++i) {
                    WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
                    Fragment fragment = ref != null ? ref.get() : null;
                    if (i == currentItem) {
                        continue;
                    }
                    if (fragment != null) {
                        PhotoViewerFragment pvFragment = (PhotoViewerFragment) fragment;
                        pvFragment.setCaptionVisible(captionsVisible, false);
                    }
                }

                result = true;
                break;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, both the page at position and the page entering from the right are set
        // to captionsVisible without fading; applyCaptionState drops position + 1 past the last
        // page.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.pendingTarget = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only FILE_SAVE_PERMISSION_REQUEST_CODE is handled here: a grant resumes the wallpaper
        // flow on the page shown now, and a denial or a cancelled request with empty grantResults
        // does nothing.
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Uses the same key and default as onCreate, so both restore paths agree.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back in onCreate and onRestoreInstanceState.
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Supplies one PhotoViewerFragment per photo-files entry and tracks live fragments by position
     * in fragmentCache, so caption toggles can reach them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let destroyed fragments be collected; destroyItem clears entries but
         * keeps their keys, so get can return a reference whose target is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            // Clearing the cached reference makes caption toggling skip the removed page.
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the photo-files array on each call; titles and captions are indexed by the
            // same position, so those arrays need at least as many entries.
            return getResources().getStringArray(R.array.Gallery84377_photo_files).length;
        }

        @Override
        public final Fragment getItem(final int position) {
            Fragment result = null;

            Resources res = getResources();

            if (res != null) {
                String[] fileNames = res.getStringArray(R.array.Gallery84377_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery84377_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery84377_photo_captions);

                if (fileNames != null && titles != null && captions != null) {
                    String assetName = "Gallery84377/gallery_581625_182190_84377/" + fileNames[position];

                    result = PhotoViewerFragment.newInstance(assetName, titles[position], captions[position], captionsVisible, bitmapCache);
                }
            }

            return result;
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            // The base call returns an existing or newly created fragment; any older reference for
            // the slot is cleared before the new one is stored.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment pvFragment = (PhotoViewerFragment) result;

                WeakReference<Fragment> ref = fragmentCache.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(pvFragment));
            }
            return result;
        }
    }

    /**
     * Receives every ACTION_WALLPAPER_CHANGED broadcast while the activity exists, but reports
     * success only when wallpaperPending was set before a setStream call here, then clears the
     * flag.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
