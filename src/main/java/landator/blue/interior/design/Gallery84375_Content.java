/*
 * A swipeable photo gallery screen: it pages through images listed in a string-array resource and
 * lets the user share the current photo, set it as wallpaper and toggle captions. onCreate builds
 * a PhotoPagerAdapter whose fragments load each image from an asset path. It opens at the page
 * given by the "index_position" extra when one is present. A wallpaper request always passes
 * through ensureStoragePermission, which calls setAsWallpaper at once if access is held, or later
 * from onRequestPermissionsResult. setAsWallpaper copies the asset into the public Pictures
 * folder, registers the copy with MediaStore and hands it to a "set as" chooser, with
 * WallpaperManager as the last resort. Caption visibility is one flag, saved under "CaptionState"
 * and pushed to live fragments through the adapter's weak-reference cache.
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

public class Gallery84375_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Label that the base activity reports to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Parent activity class names come from the activity_000_classes string-array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tells the base activity that this is a detail screen.
     */
    protected boolean isDetailActivity()
    {
        return true;
    }

    int selectedIndex = -1;
    /**
     * When true, onCreate moves the pager to the page named by the "index_position" intent extra.
     */
    private boolean openAtRequestedIndex = true;
    /**
     * Evaluated once per instance; when DeviceCapabilities reports wallpaper as unsupported, the
     * context menu and options menu leave out the wallpaper entries.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy. It turns the system wallpaper-changed
     * broadcast into a success toast.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private ContentAd adContent = null;

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Whether up navigation to the parent is offered is decided by the shared helper for the
     * "material" key.
     */
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    /**
     * Set to true just before WallpaperManager.setStream and cleared on failure or when the
     * wallpaper-changed broadcast arrives. As a result, only wallpaper changes started from this
     * screen produce the success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * This initial value is replaced in onCreate, and again in onRestoreInstanceState, from saved
     * state.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Copies the photo asset into the public Pictures folder and returns the file URI of the copy.
     */
    private Uri copyAssetToPictures(int photoIndex, boolean createNew)
    {
        // An empty path means the index has no photo, and the method then returns null without
        // touching storage.
        String filePath = getPhotoAssetPath(photoIndex);

        if (filePath != "")
        {
            Uri uri = Uri.parse(filePath);

            if (uri != null)
            {
                String filename = uri.getLastPathSegment();
                // The extension keeps its dot, so "room1.jpg" yields ".jpg".
                String filetype = filename.substring(filename.lastIndexOf("."));

                // With createNew the copy is renamed "wallpaper" but keeps the source extension. A
                // source "room1.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is
                // taken.
                if (createNew)
                {
                    if (filename != null && !"".equals(filename))
                        filetype = filename.substring(filename.lastIndexOf("."));
                    else
                        filetype = ".jpg";
                    filename = "wallpaper";
                }
                else
                {
                    if (filename != null && !"".equals(filename))
                        filetype = filename.substring(filename.lastIndexOf("."));
                    else
                    {
                        filename = "image";
                        filetype = ".jpg";
                    }
                }

                File dirs = null;
                // From API level 8 the public Pictures directory comes from the platform API.
                // Older versions build the same path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    dirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue İnterior Design");
                else
                    dirs = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue İnterior Design");
                // Creates the gallery folder and any missing parents on first use.
                if (!dirs.exists())
                    dirs.mkdirs();

                String path = dirs.getAbsolutePath();
                String uniqueFilePath = null;

                if (path != null)
                    uniqueFilePath = uniqueFileUri(path, filename, filetype);

                File dst = null;
                Uri dstUri = null;

                if (uniqueFilePath != null)
                {
                    dstUri = Uri.parse(uniqueFilePath);
                    if (dstUri != null)
                        dst = new File(dstUri.getPath());
                }

                if (dst != null)
                {
                    try
                    {
                        // openFd throws for assets that are stored compressed in the APK. That
                        // IOException ends in the catch below like any copy failure.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(filePath);
                        copyStream(afd, dst);

                        // Asks the media scanner to index the new file so that gallery apps can
                        // see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes the partly written copy before telling the user that the
                        // wallpaper could not be set.
                        dst.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return dstUri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String folderUri, String filename, String extension)
    {
        String tempFileName = filename + extension;
        File file = new File(folderUri, tempFileName);

        for (int i = 1; file.exists(); i++)
        {
            tempFileName = filename + i + extension;
            file = new File(folderUri, tempFileName);
        }

        // we have our file name, now build a file:// URI from the folder path and that name
        return "file://" + folderUri + File.separator + tempFileName;
    }

    /**
     * Copies the whole asset into dst in 8 KB chunks. IO errors are logged and rethrown, so the
     * caller can delete dst and show its toast.
     */
    private static void copyStream(AssetFileDescriptor afd, File dst) throws IOException
    {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            int bufferSize = 1024 * 8;
            byte[] buffer = new byte[bufferSize];

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            int length = 0;
            // read returns -1 at end of stream. Only the count actually read is written, so a
            // short final chunk does not copy stale buffer bytes.
            while ((length = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, length);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Both streams are closed even after a failed copy. Closing the output also flushes
            // its buffer, so an error there is rethrown too.
            try
            {
                if (in != null)
                    in.close();

                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * A single cache instance that the adapter hands to every photo fragment it creates.
     */
    private BitmapCache bitmapCache = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery84375_activity_title);

        // Reads the same key that onSaveInstanceState writes; a missing key defaults to visible.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionsVisible = captionsEnabled;

        bitmapCache = BitmapCache.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The 20 dp page gap is converted to pixels: 20 px at density 1.0, 60 px at 3.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        // Page callbacks keep caption visibility in sync on the pages a swipe reveals.
        pager.setOnPageChangeListener(this);

        // -1 means no extra was given, and the pager then stays on its first page. Passing false
        // jumps without a scroll animation.
        if (openAtRequestedIndex)
        {
            Bundle extras = getIntent().getExtras();
            int setIndex = -1;
            if (extras != null)
                setIndex = extras.getInt("index_position", -1);

            if (setIndex != -1)
            {
                pager.setCurrentItem(setIndex, false);
            }
        }

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the contentAdLayout container with the ad configured for the content placement.
        AdLoader.load(this, contentAdContainer, AdConfig.AdPlacement.CONTENT);
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Wallpaper changes not started from this screen leave wallpaperPending false and show
            // nothing.
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group ids chosen here decide the action in onContextItemSelected: 1 sets the
        // wallpaper and 3 shares.
        if (wallpaperEnabled)
            menu.add(MENU_GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Kept in a field so that the rationale dialog's click listener can send the same request code
     * later.
     */
    private int permissionRequestCode;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = pager.getCurrentItem();

        if (position != -1)
        {
            // Dispatch uses the group id, not the item id. Wallpaper goes through the permission
            // check, share starts the chooser, and unknown groups fall through to the superclass.
            // Handled groups return true.
            switch (item.getGroupId())
            {
            case MENU_GROUP_WALLPAPER:
                if (wallpaperEnabled)
                    ensureStoragePermission();
                break;
            case 2:
                // Group 2 is consumed without an action
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated menu may hold captions and set_as_wallpaper items, which are removed when
        // their feature is off. Share is added in code so that it can carry an icon and always sit
        // in the toolbar.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled)
        {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Wraps an image/jpeg ACTION_SEND in a chooser. The stream URI points at the app's
     * FileAssetProvider with the asset path appended, for example
     * ".../FileAssetProvider/Gallery84375/gallery_581625_182190_84375/a.jpg" for the file "a.jpg".
     * It returns null when sharing is off or the index has no file.
     */
    private Intent createShareIntent(int position)
    {
        Intent shareIntent = null;
        String filePath;

        if (shareEnabled)
        {
            if (shareEnabled)
            {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                filePath = getPhotoAssetPath(position);
                if (filePath != "")
                {
                    Uri uri = Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + filePath);
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                }
                else
                {
                    shareIntent = null;
                }
            }

            if (shareIntent != null)
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Maps a page index to its asset path under the gallery folder. It returns "" for an index
     * outside the array or a blank entry, so position 5 in a 5-entry array gives "".
     */
    private String getPhotoAssetPath(int position)
    {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery84375_photo_files);

        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position]))
            return "";
        else
            return "Gallery84375/gallery_581625_182190_84375/" + photoFiles[position];
    }

    /**
     * Runs only after storage permission is granted. From API level 9, or where WallpaperSupport
     * reports support, it copies the asset and offers a "set as" chooser. Otherwise it streams the
     * asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int position)
    {
        if (wallpaperEnabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSupported())
            {
                if (wallpaperEnabled)
                {
                    Uri targetUri = null;

                    String filePath = getPhotoAssetPath(position);
                    if (filePath != "")
                    {
                        // Copy the asset to public storage so that other apps can open it
                        targetUri = copyAssetToPictures(position, wallpaperEnabled);

                        File targetFile = new File(targetUri.getPath());
                        String fullPath = targetFile.getAbsolutePath();

                        // Retrieve the target path, to see if we actually have an entry for it in the 
                        // MediaStore DB
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[] { fullPath }, null);
                        // If MediaStore already has a row for this path, its content URI is built
                        // from the row id instead of inserting a duplicate.
                        if (cursor != null && cursor.moveToFirst())
                        {
                            // Yep, we already have an entry for this file
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (targetFile.exists())
                        {
                            // An unindexed file that exists gets a new MediaStore row holding only
                            // its path, and insert returns that row's content URI.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, fullPath);

                            targetUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        else
                        {
                            targetUri = null;
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        if (targetUri != null)
                        {
                            Intent externalIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            externalIntent.setDataAndType(targetUri, "image/*");
                            externalIntent.putExtra("mimeType", "image/*");

                            String title = getString(R.string.set_as_chooser_title);
                            Intent chooser = Intent.createChooser(externalIntent, title);
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try
                            {
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                // When no app handles the chooser, the WallpaperSupport fallback
                                // is preferred. Without it, the wallpaper is set directly from the
                                // asset.
                                if (WallpaperSupport.hasFallback())
                                {
                                    WallpaperSupport.openFallback(this);
                                }
                                else
                                {
                                    try
                                    {
                                        if (filePath != "")
                                        {
                                            try (InputStream inputStream = getResources().getAssets().open(filePath))
                                            {
                                                // Set before setStream so that the broadcast caused
                                                // by this call shows the success toast.
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                            }
                                            catch (IOException ioException)
                                            {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException e)
                                    {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Devices below API level 9 without WallpaperSupport skip the chooser and set the
                // wallpaper directly.
                String filePath = getPhotoAssetPath(position);
                if (filePath != "")
                {
                    try (InputStream inputStream = getResources().getAssets().open(filePath))
                    {
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    }
                    catch (IOException ioException)
                    {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only WRITE_PERMISSION_REQUEST_CODE is handled here. A grant sets the wallpaper for
        // whatever page is current when the result arrives.
        switch (requestCode)
        {
        case WRITE_PERMISSION_REQUEST_CODE:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsWallpaper(pager.getCurrentItem());
        }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Permission already granted leads straight to setAsWallpaper. Otherwise it requests the
     * permission, first showing a rationale dialog when the system asks for one. The outcome
     * arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission()
    {
        // Check if we have write permission
        final int managePermissionRequestCode = WRITE_PERMISSION_REQUEST_CODE;
        this.permissionRequestCode = managePermissionRequestCode;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                // Display the message in a Dialog
                final int messageId = R.string.file_save_permission_request;

                final Context context = this;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            final String[] accessStoragePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // Uses the stored field, which holds WRITE_PERMISSION_REQUEST_CODE, so
                            // the result handler recognises the reply.
                            ActivityCompat.requestPermissions(Gallery84375_Content.this, accessStoragePermissions, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel does nothing, so no wallpaper is set.
                            break;
                        }
                    }
                };

                // Show the rationale dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage(getString(messageId)).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                create().
                show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                final String[] accessStoragePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, accessStoragePermissions, managePermissionRequestCode);
            }
        }
        else
        {
            // Previously granted?
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu actions always act on the page currently shown.
        int position = pager.getCurrentItem();

        switch (item.getItemId())
        {
        case R.id.share:
            startActivity(createShareIntent(position));
            break;

        case R.id.set_as_wallpaper:
            // Ensure storage permission
            ensureStoragePermission();
            break;

        case R.id.captions:
            // The current page's caption animates. Other live pages change without animation so
            // that they are already right when swiped to.
            captionsVisible = !captionsVisible;

            int currentItem = pager.getCurrentItem();
            updateFragmentCaption(currentItem, captionsVisible, true);

            // Only fragments still reachable through the weak cache are updated. Pages created
            // later read captionsVisible in getItem.
            for (int i = 0; i < pagerAdapter.getCount(); i++)
            {
                WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                PhotoViewerFragment fragment = (PhotoViewerFragment) (reference != null ? reference.get() : null);
                if (i != currentItem && fragment != null)
                    fragment.setCaptionVisible(captionsVisible, false);
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Uses the same key and default as onCreate.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persists the caption toggle across recreation, such as a rotation.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * The page count equals the number of entries in the photo_files array. fragmentCache maps
     * each position to a weak reference to its live fragment, so captions can be toggled without
     * keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // Clears the reference so the cache stops reaching a destroyed page; the map key
            // itself stays.
            WeakReference<Fragment> entry = fragmentCache.get(position);
            if (entry != null)
                entry.clear();
        }

        @Override
        public final int getCount()
        {
            return getResources().getStringArray(R.array.Gallery84375_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            PhotoViewerFragment fragment = null;

            Resources resources = getResources();
            if (resources != null)
            {
                // files, titles and captions are parallel arrays indexed by the same position.
                // Titles or captions shorter than files throw ArrayIndexOutOfBoundsException.
                String[] files = resources.getStringArray(R.array.Gallery84375_photo_files);
                String[] names = resources.getStringArray(R.array.Gallery84375_photo_titles);
                String[] descriptions = resources.getStringArray(R.array.Gallery84375_photo_captions);

                if (files != null && names != null && descriptions != null)
                    fragment = PhotoViewerFragment.newInstance("Gallery84375/gallery_581625_182190_84375/" + files[position], names[position], descriptions[position], captionsVisible, bitmapCache);
            }

            return fragment;
        }

        /**
         * The superclass returns the existing fragment at this position or creates one through
         * getItem. Either way, a fresh weak reference replaces the old cache entry.
         */
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object object = super.instantiateItem(container, position);
            if (object != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> entry = fragmentCache.get(position);
                if (entry != null)
                    entry.clear();
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }

    /**
     * While swiping from page p, pages p and p+1 are visible, so both get the current caption
     * state. On the last page, p+1 equals the count and is ignored by the bounds check.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        updateFragmentCaption(position, captionsVisible, false);
        updateFragmentCaption(position + 1, captionsVisible, false);
    }

    /**
     * Positions outside 0..count-1 are ignored. instantiateItem returns the existing fragment or
     * builds one, so the call never leaves a page without the current caption state.
     */
    private void updateFragmentCaption(int position, boolean visible, boolean animate)
    {
        if (position >= 0 && position < pagerAdapter.getCount())
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null)
                fragment.setCaptionVisible(visible, animate);
        }
    }

    @Override
    public final void onPageSelected(int position)
    {
        pager.pendingTarget = null;
        updateFragmentCaption(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {

    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Context-menu group ids; group 2 is consumed without any action. The permission request code
     * shares the value 2 but is matched only in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_WALLPAPER = 1;
    private static final int MENU_GROUP_SHARE = 3;
    private static final int WRITE_PERMISSION_REQUEST_CODE = 2;
}
