/*
 * Pages through a fixed list of bundled photo assets in a ViewPager and lets the user toggle
 * captions, share the current photo, or set it as wallpaper. Three parallel string arrays (file
 * names, titles, captions) feed PhotoPagerAdapter, which builds one PhotoViewerFragment per page
 * and keeps weak references to live pages so a caption toggle can reach them. The wallpaper path
 * is menu item, then requestWallpaperPermission, then onRequestPermissionsResult when a prompt is
 * needed, then setAsWallpaper. That either streams the asset into WallpaperManager or exports it
 * through exportPhoto and hands a MediaStore Uri to a "set as" chooser. The wallpaperPending flag
 * is shared with WallpaperSetReceiver, and captionsShown survives recreation under the
 * "CaptionState" key.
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
import android.support.v4.view.ViewPager;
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

/**
 * Implements the pager listener so that every page the user swipes to or drags into view gets the
 * current caption state.
 */
public class Gallery84376_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; the shown code only uses it in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created in onCreate and null before it; setCaptionVisibility and the caption toggle go
     * through it to reach page fragments.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    /**
     * Set to 2 just before a permission request; the rationale dialog passes it to
     * requestPermissions, and onRequestPermissionsResult handles only code 2.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" extra, if one
     * is present.
     */
    private boolean useIntentIndex = true;
    /**
     * Worked out once when the activity is constructed; when false, the wallpaper menu entries are
     * removed and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for exactly the life of
     * the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private ContentAd contentAd = null;
    /**
     * Set to true just before an asset is streamed into WallpaperManager and set back to false on
     * failure, or by the receiver once the change is seen, so each direct set shows at most one
     * success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts equal to captionsEnabled; onCreate and onRestoreInstanceState replace it with the
     * saved value, and getItem passes it to every newly built page.
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Null until onCreate fills it, which must happen before the pager asks the adapter for a
     * page.
     */
    private BitmapCache bitmapCache = null;

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Builds the page at the given position from the same index in all three arrays. It
         * returns null when the Resources or any array is missing. The title and caption arrays
         * need at least as many entries as the files array, because getCount counts only the files
         * array.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            final Resources resources = getResources();

            if (resources != null) {

                final String[] photos = resources.getStringArray(R.array.Gallery84376_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery84376_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery84376_photo_captions);

                if (photos != null &&
                        photoTitles != null &&
                        photoCaptions != null) {

                    // Uses the same asset folder prefix as getPhotoAssetPath, so the path a page
                    // shows matches the one used for sharing and wallpaper.
                    fragment = PhotoViewerFragment.newInstance("Gallery84376/gallery_581625_182190_84376/" + photos[position], photoTitles[position], photoCaptions[position], captionsShown, bitmapCache);
                }
            }

            return fragment;
        }

        /**
         * Maps page position to a weak reference to that page's live fragment, so the map never
         * keeps a destroyed page in memory; onOptionsItemSelected reads it to update captions on
         * pages other than the current one.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {

            final Resources resources = getResources();
            return resources.getStringArray(R.array.Gallery84376_photo_files).length;
        }

        /**
         * Clears the reference but leaves the map entry in place; get() then returns null, so the
         * caption loop skips that position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> curRef = fragmentRefs.get(position);
            if (curRef != null) {
                curRef.clear();
            }
        }

        /**
         * super either returns the fragment the manager already holds for this position or makes
         * one through getItem. Any older reference is cleared before the new one is stored, so
         * each position points to at most one fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment newFragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> oldFragment = fragmentRefs.get(position);
                if (oldFragment != null) {
                    oldFragment.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(newFragment));
            }
            return object;
        }
    }

    private Uri exportPhoto(int pageIndex, boolean forWallpaper) {

        String assetPath = getPhotoAssetPath(pageIndex);
        Uri photoUri = null;
        String photoPath = "";
        String photoName = "";
        String ext = "";

        if (assetPath != "") {
            photoUri = Uri.parse(assetPath);

            if (photoUri != null) {

                photoName = photoUri.getLastPathSegment();
                // The extension keeps its dot, so "room.jpg" yields ".jpg".
                ext = photoName.substring(photoName.lastIndexOf("."));

                if (forWallpaper) {

                    if (photoName != null && !"".equals(photoName)) {

                        ext = photoName.substring(photoName.lastIndexOf("."));
                        photoName = "wallpaper";
                    } else {
                        photoName = "wallpaper";
                        ext = ".jpg";
                    }

                } else { // save image

                    if (photoName == null || "".equals(photoName)) {
                        photoName = "image";
                        ext = ".jpg";
                    }
                }

                File publicDir = null;
                // From API 8 onward the platform supplies the public Pictures directory; older
                // builds put together the same location from the external storage root. Both use
                // the same subfolder name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue \u0130nterior Design");
                } else {
                    publicDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue \u0130nterior Design");
                }

                // On the first export this creates the subfolder and any missing parents.
                if (!publicDir.exists()) {
                    publicDir.mkdirs();
                }

                photoPath = publicDir.getAbsolutePath();
                if (photoPath != null) {
                    photoPath = uniqueFilePath(photoPath, photoName, ext);
                }

                File file = null;

                if (photoPath != null) {

                    photoUri = Uri.parse(photoPath);
                    if (photoUri != null) {
                        file = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }

                if (file != null) {

                    try {
                        // The asset is opened with openFd, and copyAssetToFile streams it into the
                        // target file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);

                        copyAssetToFile(afd, file);

                        // The scan broadcast lets MediaStore index the new file, which
                        // setAsWallpaper then looks up by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));

                    } catch (IOException e) {
                        // The partially written file is deleted so that no truncated image stays
                        // in the public folder.
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

        return photoUri;
    }

    private static String uniqueFilePath(String folder, String baseName, String ext) {
        File file;
        String fileName = baseName + ext;
        int n = 0;
        for (file = new File(folder, fileName); file.exists(); file = new File(folder, fileName)) {
            fileName = baseName + (++n) + ext;
        }

        return "file://" + folder + File.separator + fileName;
    }

    /**
     * If storage write permission is already granted, this sets the current page as wallpaper at
     * once. Otherwise it asks for the permission, either after a rationale dialog or directly, and
     * setAsWallpaper runs later from onRequestPermissionsResult if the permission is granted.
     */
    private void requestWallpaperPermission() {

        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                // Show an explanation to the user *asynchronously*

                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            // Only OK sends the request; Cancel matches no case, so nothing
                            // happens and the wallpaper is left unchanged.
                            case DialogInterface.BUTTON_POSITIVE: {

                                ActivityCompat.requestPermissions(Gallery84376_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                            break;

                        }
                    }
                };

                android.support.v7.app.AlertDialog permissionAlertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, actionListener)
                        .setNegativeButton(android.R.string.cancel, actionListener)
                        .create();

                permissionAlertDialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }

        } else {

            // Permission granted.

            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Indexes outside the adapter's range are ignored, which onPageScrolled relies on when it
     * passes index + 1 while on the last page. instantiateItem is used to fetch the page's
     * fragment, and it also records the fragment in fragmentRefs.
     */
    private void setCaptionVisibility(int pageIndex, boolean visible, boolean animate) {
        if (pageIndex < 0 || pageIndex >= pagerAdapter.getCount()) {
            return;
        }

        PhotoViewerFragment fragment =
                (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pageIndex);

        if (fragment != null) {
            fragment.setCaptionVisible(visible, animate);
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1, then closes both streams in finally.
     * Errors are logged and rethrown so that exportPhoto can delete the file and tell the user.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dest) throws IOException {

        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8 * 1024];

            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));

            int length;

            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

        } catch (IOException e) {

            e.printStackTrace();
            throw e;

        } finally {

            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    private Intent createShareIntent(int index) {

        Intent shareIntent = null;

        if (shareEnabled) {

            Intent share = null;

            if (shareEnabled) {
                share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                String assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    share.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + assetPath));
                    // Assign null to share so as to signal caller failure
                } else {
                    share = null;
                }
            }

            if (share != null) {
                shareIntent = Intent.createChooser(share, getString(R.string.share_using));
            }

        }

        return shareIntent;
    }

    /**
     * Returns "" for an index out of range or an empty array entry, and callers treat "" as "no
     * photo". Example: index 0 with entry "a.jpg" gives
     * "Gallery84376/gallery_581625_182190_84376/a.jpg".
     */
    private String getPhotoAssetPath(int index) {
        final String[] assetFiles = getResources().getStringArray(R.array.Gallery84376_photo_files);
        return index >= 0 && index < assetFiles.length && !"".equals(assetFiles[index]) ?
                "Gallery84376/gallery_581625_182190_84376/" + assetFiles[index] : "";
    }

    /**
     * Takes one of two routes. The direct route streams the asset into WallpaperManager and relies
     * on WallpaperSetReceiver for the success toast. The export route writes the photo to public
     * storage, resolves it to a MediaStore content Uri, and opens an ACTION_ATTACH_DATA chooser,
     * which never sets wallpaperPending.
     */
    private void setAsWallpaper(int index) {

        Uri photoUri = null;
        if (wallpaperEnabled) {
            // Below API 9, unless WallpaperSupport.isSupported() says otherwise, the asset is
            // streamed straight to WallpaperManager without exporting a file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSupported()) {

                /* Set the wallpaper directly from the asset */

                String assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(is);

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {

                String assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {

                    // wallpaperEnabled is true on this branch, so the exported file is named
                    // wallpaper, wallpaper1 and so on.
                    photoUri = exportPhoto(index, wallpaperEnabled);
                    File photoFile = new File(photoUri.getPath());

                    String pathToImage = photoFile.getAbsolutePath();

                    String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{pathToImage},
                            null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        int id = cursor.getInt(idIndex);

                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        photoUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                    } else if (photoFile.exists()) {

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, pathToImage);
                        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        photoUri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (photoUri != null) {

                        // ACTION_ATTACH_DATA inside a chooser lets the user pick any app that can
                        // use the image, such as a wallpaper setter. The "mimeType" extra repeats
                        // the type for receivers that read it.
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                        wallpaperIntent.setDataAndType(photoUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");

                        Intent openInChooser = Intent.createChooser(wallpaperIntent,
                                getString(R.string.set_as_chooser_title));
                        openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(openInChooser);
                        } catch (ActivityNotFoundException e) {

                            /* No activity handles the chooser, fall back to another approach */

                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.openFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try (InputStream is = getResources().getAssets().open(assetPath)) {
                                            wallpaperPending = true;
                                            WallpaperManager.getInstance(this).setStream(is);

                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the pager's pendingTarget, then applies the current caption state to the newly
     * selected page without animation.
     */
    @Override
    public void onPageSelected(int index) {
        pager.pendingTarget = null;

        setCaptionVisibility(index, captionsShown, false);
    }

    /**
     * While a drag is in progress, both the page at index and the page coming in at index + 1 may
     * be visible, so both are brought up to date; index + 1 past the end is ignored.
     */
    @Override
    public void onPageScrolled(int index, float offset, int positionOffsetPixels) {

        setCaptionVisibility(index, captionsShown, false);
        setCaptionVisibility(index + 1, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Items are told apart by group id (1 for wallpaper, 3 for share), because every item uses id
     * 0; onContextItemSelected switches on the group.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Acts on the pager's current page. Group 2 is accepted and does nothing, and unknown groups
     * go to super, as does the case where the index is -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = pager.getCurrentItem();
        if (index != -1) {

            switch (item.getGroupId()) {

                case 1: { /* Set As... */

                    if (wallpaperEnabled) {
                        requestWallpaperPermission();
                    }
                    break;
                }

                case 2: {

                    /* Empty */
                    break;
                }

                case 3: { /* Share */

                    if (shareEnabled) {

                        Intent shareIntent = createShareIntent(index);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only code 2, the wallpaper request, is handled here. An empty result array (a cancelled
     * request) or a denial leaves the wallpaper unchanged, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsWallpaper(pager.getCurrentItem());
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Shows a confirmation when the wallpaper changes after being set from here. */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        /**
         * Runs on every system wallpaper change, including ones made by other apps; the pending
         * flag limits the toast to changes this activity started by streaming.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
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

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return true;
    }

    /**
     * The parent is reachable only when activityHelper reports "material" support.
     */
    @Override
    protected boolean isParentReachable() {

        // Passes this activity and the "material" key to the shared helper.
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

    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery84376_activity_title);

        // A saved bundle that lacks the key falls back to showing captions.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }

        // Must be set before the adapter builds any page, since each page fragment receives
        // bitmapCache in getItem.
        bitmapCache = BitmapCache.getInstance(this);

        // Paired with unregisterReceiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 20 dp into pixels for the gap between pages; at a density of 2.0 this is 40 px,
        // and the cast truncates any fraction.
        float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20.0F, getResources().getDisplayMetrics());
        pager.setPageMargin((int) pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // -1 means no index was supplied, and the pager then stays on its first page; otherwise it
        // jumps to that page without a smooth scroll.
        if (useIntentIndex) {
            Bundle args = getIntent().getExtras();
            int index = -1;
            if (args != null) {
                index = args.getInt("index_position", -1);
            }

            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // The content ad is placed into the layout's contentAdLayout container.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adContainer, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Removes inflated entries for disabled features, then adds the share item in code as an
     * always-shown action with an icon; the base class then gets the finished menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {

            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {

            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Toggling captions animates the current page and updates every other live page at once
     * through the weak references. Pages built later pick up the new state because getItem passes
     * captionsShown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            }

            case R.id.captions: {
                captionsShown = !captionsShown;

                int currentItem = pager.getCurrentItem();
                setCaptionVisibility(currentItem, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> weakFragment = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment fragment = weakFragment != null ?
                            (PhotoViewerFragment) weakFragment.get() :
                            null;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }

                break;
            }

            case R.id.set_as_wallpaper: {

                requestWallpaperPermission();
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the caption state before calling super, using the same key and default as onCreate, so
     * pages restored during super see the saved value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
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

    /**
     * The layout must provide R.id.pager as a PhotoViewPager and R.id.contentAdLayout as a
     * LinearLayout, because onCreate finds both by id and casts them to those types.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.photo_main);
    }
}
