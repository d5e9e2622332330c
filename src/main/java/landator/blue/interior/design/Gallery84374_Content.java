/*
 * Shows the gallery's bundled asset photos in a swipeable pager, and lets the user toggle
 * captions, share the current photo or set it as wallpaper. The pager adapter builds one viewer
 * fragment per entry of the photo file array and keeps weak references to them by position, which
 * the caption toggle and page callbacks use to update captions on live pages. Setting a wallpaper
 * first passes a storage-permission check, then copies the asset into the public Pictures
 * directory, registers it with the media store and offers an attach-data chooser. When that cannot
 * run, the asset stream is written straight to the wallpaper manager. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast when the wallpaper-changed
 * broadcast arrives while such a direct write is pending.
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

public class Gallery84374_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent
     * instead of the first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once per instance at construction; it gates the wallpaper menu entries and the
     * whole of setPhotoAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private final class WallpaperReceiver extends BroadcastReceiver {
        
        /**
         * Toasts only while wallpaperPending is set, and only the direct WallpaperManager paths in
         * setPhotoAsWallpaper set it. Clearing the flag here keeps later wallpaper changes made
         * elsewhere from producing another toast.
         */
        @Override
        public final void onReceive(Context context, Intent data) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    /**
     * Feeds the pager one PhotoViewerFragment per photo and records each created fragment by
     * position, so the activity can reach fragments that are currently alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * Weak references let fragments dropped by the state pager adapter be garbage collected.
         * Any reader must therefore check get() for null, as onOptionsItemSelected does.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position,
                                      Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry stays, so a later lookup for this
            // position finds a reference whose get() returns null.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
        
        @Override
        public final int getCount() {
            // Re-read from resources on each call. The title and caption arrays are indexed by the
            // same positions in getItem, so they must be at least this long.
            return getResources().getStringArray(R.array.Gallery84374_photo_files).length;
        }
        
        @Override
        public final Fragment getItem(int position) {
            // Stays null if resources are unavailable or an array lookup returns null.
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles =
                        res.getStringArray(R.array.Gallery84374_photo_files);
                String[] photoTitles =
                        res.getStringArray(R.array.Gallery84374_photo_titles);
                String[] photoCaptions =
                        res.getStringArray(R.array.Gallery84374_photo_captions);
                if (photoFiles != null && photoTitles != null &&
                        photoCaptions != null) {
                    // Same folder prefix that getPhotoAssetPath builds, so the pager and the share
                    // and wallpaper actions resolve a position to the same asset.
                    String assetFile = "Gallery84374/gallery_581625_182190_84374/" +
                            photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    // The fragment gets the caption visibility current at creation time, so a page
                    // created after a toggle already shows the new state.
                    fragment =
                            PhotoViewerFragment.newInstance(assetFile, photoTitle, photoCaption,
                                    captionsVisible, bitmapCache);
                }
            }
            return fragment;
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached for this position or creates
            // one through getItem. The cast assumes every item is a PhotoViewerFragment.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment newFragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef =
                        fragmentRefs.get(position);
                // Any older reference for this position is cleared before being replaced, so the
                // map always points to the newest fragment.
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position,
                        new WeakReference<Fragment>(newFragment));
            }
            return obj;
        }
    }
    
    PhotoPagerAdapter pagerAdapter;
    
    PhotoViewPager pager;
    
    /**
     * Set to 2 by checkStoragePermission and sent with the permission request that the rationale
     * dialog starts; onRequestPermissionsResult handles code 2.
     */
    private int permissionRequestCode;
    
    private ContentAd contentAd = null;
    
    /**
     * True only between starting a direct WallpaperManager write and either its failure or the
     * wallpaper-changed broadcast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it with the saved
     * "CaptionState" value when there is one.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate, which fetches it before creating the adapter, so fragments built by
     * getItem receive the cache.
     */
    private BitmapCache bitmapCache = null;
    
    private static String buildUniqueFileUri(String fileDir, String fileName,
                                             String extension) {
        String fileUri = fileName + extension;
        File testFile = new File(fileDir, fileUri);
        for (int i = 1; testFile.exists(); ++i) {
            fileUri = fileName + i + extension;
            testFile = new File(fileDir, fileUri);
        }
        return "file://" + fileDir + File.separator + fileUri;
    }
    
    /**
     * Streams the asset into the file in 8192-byte chunks. If opening, reading or writing fails,
     * whichever streams were opened are closed and the original error is rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File file)
            throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream fileOutputStream = null;
        try {
            try {
                byte[] buffer = new byte[8192];
                inputStream =
                        new BufferedInputStream(assetFD.createInputStream());
                fileOutputStream =
                        new BufferedOutputStream(new FileOutputStream(file));
                while (true) {
                    // read returns -1 only at end of stream; any other count, including a short
                    // final chunk, is written exactly as read.
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            // Release whatever was opened before the failure, then rethrow it
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            throw t;
        }
        // On the success path both streams are closed here; closing the buffered output flushes
        // its remaining bytes, so the file is complete only after this step.
        try {
            inputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    private Uri copyPhotoToStorage(int position, boolean isWallpaper) {
        Intent intent;
        File targetFile;
        String fileAssetPath = getPhotoAssetPath(position);
        if (fileAssetPath != "") {
            Uri assetUri = Uri.parse(fileAssetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // Takes everything from the last dot, so "room.png" gives ".png".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                // Wallpaper copies are named "wallpaper" with the source extension, so repeated
                // copies become wallpaper.png, wallpaper1.png and so on. Other copies keep the
                // asset's own file name.
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
                File fileDir;
                String outputPath;
                // From API 8 on, the platform's public Pictures directory is used; older versions
                // build the same layout by hand from the external storage root. Both end in the
                // app's own subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Blue İnterior Design");
                } else {
                    fileDir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator +
                            "Blue İnterior Design");
                }
                if (!fileDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    fileDir.mkdirs();
                }
                outputPath = fileDir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = buildUniqueFileUri(outputPath, fileName,
                            fileExtension);
                }
                Uri fileUri = null;
                if (outputPath != null) {
                    fileUri = Uri.parse(outputPath);
                    if (fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                        if (targetFile != null) {
                            try {
                                // openFd works only for assets stored uncompressed in the package.
                                // A compressed asset makes it throw an IOException, which is
                                // reported here.
                                copyAssetToFile(getResources().getAssets().openFd(fileAssetPath),
                                        targetFile);
                                // Asks the media scanner to index the new file so it shows up in
                                // the media store and in gallery apps.
                                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        fileUri);
                                sendBroadcast(intent);
                            } catch (IOException e) {
                                e.printStackTrace();
                                targetFile.delete();
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return fileUri;
            }
        }
        return null;
    }
    
    /**
     * Has three outcomes. With permission already granted, the current page is set as wallpaper at
     * once. If a rationale should be shown, a dialog appears first and only its OK button requests
     * the permission. Otherwise the permission is requested directly. The results of both requests
     * arrive in onRequestPermissionsResult under code 2.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Uses whichever page is current at this moment, not the page at the time the menu
            // opened.
            setPhotoAsWallpaper(pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message =
                    getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery84374_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        default:
                            /* NOP */
                    }
                }
            };
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, permissionListener)
                    .setNegativeButton(android.R.string.cancel, permissionListener)
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }
    
    private Intent createShareIntent(int position) {
        Intent chooserIntent = null;
        if (shareEnabled) {
            Intent intent;
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String fileAssetPath = getPhotoAssetPath(position);
                if (fileAssetPath != "") {
                    Uri uri =
                            Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" +
                                    fileAssetPath);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                chooserIntent = Intent.createChooser(intent,
                        getString(R.string.share_using));
            }
        }
        return chooserIntent;
    }
    
    /**
     * Returns "" for a position outside the array or an empty entry; for example, -1 or
     * photoFiles.length both give "". Callers compare the result against "" to decide whether to
     * continue.
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery84374_photo_files);
        String assetPath = "";
        if (position >= 0 && position < photoFiles.length &&
                !"".equals(photoFiles[position])) {
            assetPath = "Gallery84374/gallery_581625_182190_84374/" +
                    photoFiles[position];
        }
        return assetPath;
    }
    
    /**
     * Setting a wallpaper takes one of two paths. On API 9+, or when WallpaperSupport reports
     * support, the photo is copied out, found or inserted in the media store, and offered to other
     * apps through an ACTION_ATTACH_DATA chooser. Otherwise the asset is streamed directly into
     * WallpaperManager.
     */
    private void setPhotoAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperSupport.isSupported()) {
                if (wallpaperEnabled) {
                    String fileAssetPath = getPhotoAssetPath(position);
                    if (fileAssetPath != "") {
                        // wallpaperEnabled is known to be true here, so the copy is always named
                        // as a wallpaper file.
                        Uri imageURI = copyPhotoToStorage(position,
                                wallpaperEnabled);
                        int id = 0;
                        Uri internalImageURI = null;
                        File imageFile = new File(imageURI.getPath());
                        String imageFilePath = imageFile.getAbsolutePath();
                        // Looks up a media store row whose DATA column equals the copy's path. If
                        // found, its id is appended to the images Uri; for example, id 42 gives
                        // the external images Uri followed by "/42".
                        Cursor cursor =
                                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                        new String[]{imageFilePath},
                                        null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            id = cursor.getInt(columnIndex);
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            internalImageURI = Uri.withAppendedPath(baseUri,
                                    String.valueOf(id));
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imageFilePath);
                            internalImageURI =
                                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (internalImageURI != null) {
                            Intent attachIntent =
                                    new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(internalImageURI, "image/*");
                            // The MIME type is passed both as the intent type and as a "mimeType"
                            // extra.
                            attachIntent.putExtra("mimeType", "image/*");
                            Intent chooserIntent = Intent.createChooser(attachIntent,
                                    getString(R.string.set_as_chooser_title));
                            // Starts the chooser's target in a new task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.openFallback(this);
                                } else {
                                    try {
                                        if (fileAssetPath != "") {
                                            try (InputStream is =
                                                        getResources().getAssets().open(fileAssetPath)) {
                                                // Set before setStream so the wallpaper-changed
                                                // broadcast it triggers finds the flag and shows the
                                                // success toast.
                                                wallpaperPending = true;
                                                WallpaperManager wallpaperManager =
                                                        WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(is);
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {
                                        /* NOP */
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                try {
                    String fileAssetPath = getPhotoAssetPath(position);
                    if (fileAssetPath != "") {
                        // Same direct write as the fallback above. The flag is raised before the
                        // stream is opened, so an IOException from either open or setStream clears
                        // it again in the catch block.
                        wallpaperPending = true;
                        try (InputStream is =
                                getResources().getAssets().open(fileAssetPath)) {
                            WallpaperManager wallpaperManager =
                                    WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(is);
                        }
                    }
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * instantiateItem returns the existing fragment for the position, or creates one, so an
     * in-range call always reaches a live fragment. The bounds check makes calls such as position
     * + 1 on the last page do nothing.
     */
    private void setPhotoCaptions(int position, boolean visible, boolean animate) {
        int fragmentCount = pagerAdapter.getCount();
        if (position > -1 && position < fragmentCount) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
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
        // Class names of the parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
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
     * Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is accepted as
     * handled without any action, and every other group goes to the superclass. The local
     * selectedIndex comes from the pager.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = pager.getCurrentItem();
        boolean handled;
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(selectedIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery84374_activity_title);
        // Caption state is settled before the adapter exists, so the first fragments are built
        // with the restored value. The default is true when the key is missing.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState",
                    true);
        } else {
            captionsVisible = captionsEnabled;
        }
        // Fetched before the adapter is created, because getItem hands this cache to every
        // fragment.
        bitmapCache = BitmapCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 20dp to pixels for the gap between pages; for example, at density 2.0 this
        // gives 40 pixels.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int imageIndex = -1;
            if (extras != null) {
                // A missing extra and an explicit -1 are treated alike and leave the pager on its
                // first page. When set, the jump is made without animation.
                imageIndex = extras.getInt("index_position", -1);
            }
            if (imageIndex != -1) {
                pager.setCurrentItem(imageIndex, false);
            }
        }
        
        LinearLayout bannerLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        
        // Fills the content ad placement into the layout's contentAdLayout container.
        AdLoader.load(this, bannerLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids here are the ones onContextItemSelected switches on; item id and order are
            // both 0.
            menu.add(1, 0, 0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0,
                    R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Items for disabled features are removed from the inflated menu, so only available
        // actions are shown.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code rather than inflated, and it is always shown as an
            // action with the share icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);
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
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page gets the change animated. Other live pages are updated without
                // animation, and pages whose fragment has been collected are
                // skipped.
                captionsVisible = !captionsVisible;
                int pagerItem = pager.getCurrentItem();
                setPhotoCaptions(pagerItem, captionsVisible, true);
                for (int position = 0; position < pagerAdapter.getCount(); ++position) {
                    WeakReference<Fragment> fragmentRef =
                            pagerAdapter.fragmentRefs.get(position);
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (fragmentRef != null ?
                            fragmentRef.get() :
                            null);
                    if (position != pagerItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;
            case R.id.share:
                // The share item exists only when shareEnabled is true, because
                // onCreateOptionsMenu adds it under that condition.
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                // The wallpaper item is removed in onCreateOptionsMenu when wallpaper is
                // unsupported, so this runs only when it is enabled.
                checkStoragePermission();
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
    public final void onPageScrollStateChanged(int state) {
        /* NOP */
    }
    
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the page leaving and the page entering get the current caption state
        // without animation, so neither appears in the old state. For the last page, position + 1
        // is out of range and ignored.
        setPhotoCaptions(position, captionsVisible, false);
        setPhotoCaptions(position + 1, captionsVisible, false);
    }
    
    @Override
    public final void onPageSelected(int position) {
        pager.pendingTarget = null;
        setPhotoCaptions(position, captionsVisible, false);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                
                // An empty result array means the request was interrupted, so nothing happens
                // unless the first result is a grant.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Acts on the page that is current when the result arrives.
                    setPhotoAsWallpaper(pager.getCurrentItem());
                }
                
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, and runs before the superclass restores
            // the view hierarchy.
            captionsVisible = savedInstanceState.getBoolean("CaptionState",
                    true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored under "CaptionState", which onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
        // This layout supplies the R.id.pager and R.id.contentAdLayout views that onCreate looks
        // up.
        setContentView(R.layout.photo_main);
    }
}
