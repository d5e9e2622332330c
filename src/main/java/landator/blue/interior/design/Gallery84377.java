/*
 * Shows the app's bundled photos as a grid of thumbnails and lets the user open, share or set one
 * as wallpaper. The adapter builds one square thumbnail per entry of a string-array resource, and
 * a tap starts a detail activity with the tapped position. A long press opens a context menu whose
 * item id is that position and whose group id picks the action, which onContextItemSelected reads
 * back. Setting a wallpaper may first need the storage-write permission, so the position is kept
 * in pendingItemId until onRequestPermissionsResult resumes. setWallpaper then exports the asset
 * to the public Pictures folder and offers it to other apps, or writes it straight to
 * WallpaperManager, with wallpaperPending and the broadcast receiver together showing the success
 * toast.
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
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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

/**
 * The small overrides below answer configuration questions declared by the parent activity class,
 * and the rest of the class runs the photo grid and its menu actions.
 */
public class Gallery84377 extends AndromoActivity {

    /**
     * A value of -1 means no color has been resolved yet, so onCreate resolves it only on the
     * first pass.
     */
    int themeColor = -1;

    /**
     * One static helper is shared by every instance of this screen and is used here only for the
     * parent reachability check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper ();

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Photo Index";
    }

    @Override
    protected boolean isParentReachable () {
        // Parent reachability is delegated to the shared static helper with the fixed argument
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    private Uri exportPhoto(int index, boolean forWallpaper) {
        Uri uri = null;
        String filename = "";
        String extension = "";
        Uri imageUri = null;
        File imageFile = null;

        // getPhotoPath returns an empty string for an empty array entry, which leaves imageUri
        // null and skips the whole export.
        String filePath = getPhotoPath(index);

        if(filePath != ""){
            imageUri = Uri.parse(filePath);
        }

        if(imageUri != null){
            filename = imageUri.getLastPathSegment();
            // The extension keeps its dot, so a last path segment of "room.png" gives ".png".
            extension = filename.substring(filename.lastIndexOf("."));

            if(forWallpaper){
                if(filename == null || "".equals(filename)){
                    filename = "wallpaper";
                    extension = ".jpg";
                } else {
                    // For a wallpaper only the extension survives: "room.png" becomes "wallpaper"
                    // and ".png", and uniqueFileUri turns that into wallpaper1.png if
                    // wallpaper.png already exists.
                    extension = filename.substring(filename.lastIndexOf("."));
                    filename = "wallpaper";
                }
            } else {
                if(filename == null || "".equals(filename)){
                    filename = "image";
                    extension = ".jpg";
                }
            }

            File exportsPath;

            // Froyo and later ask the system for the public Pictures directory; older builds
            // assemble the same location from the storage root and a literal "Pictures" folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                exportsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue \u0130nterior Design");
            } else {
                exportsPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue \u0130nterior Design");
            }

            // mkdirs also creates any missing parent folders, so the first export on a device
            // works even before the Pictures folder exists.
            if(!exportsPath.exists()){
                exportsPath.mkdirs();
            }

            String path = exportsPath.getAbsolutePath();
            String imageFilePath = path;

            if(path != null){
                imageFilePath = uniqueFileUri(path, filename, extension);
            }

            if(imageFilePath != null){
                imageUri = Uri.parse(imageFilePath);

                if(imageUri != null){
                    imageFile = new File(imageUri.getPath());
                }
            } else {
                imageUri = null;
            }

            if(imageFile != null){
                try {
                    AssetFileDescriptor fd = getResources().getAssets().openFd(filePath);
                    copyAsset(fd, imageFile);
                    // The media-scanner broadcast asks the system to index the new file, which
                    // lets setWallpaper later find it in MediaStore by its path.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                    sendBroadcast(scanIntent);
                    uri = imageUri;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The partial copy is removed before the user is told the wallpaper could not
                    // be set.
                    imageFile.delete();
                    Toast.makeText(Gallery84377.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    uri = imageUri;
                }
            } else {
                uri = imageUri;
            }
        }

        return uri;
    }

    /**
     * Builds an asset-relative path from the full-size photo array at index, which must lie inside
     * that array. Thumbnails are listed in a different array, so both arrays must hold the photos
     * in the same order for a grid position to match its full photo.
     */
    private String getPhotoPath(int index){
        String galleryPath = "Gallery84377/gallery_581625_182190_84377/";
        String filePath = "";
        String[] names = getResources().getStringArray(R.array.Gallery84377_photo_files);

        if(!"".equals(names[index])){
            filePath = galleryPath + names[index];
        }

        return filePath;
    }

    private static String uniqueFileUri(String path, String filename, String extension)
    {
        // path = path that we will save to.
        // filename = our new filename.
        // extension = our new extension.
        // Let's create our new File(Uri) with the original.
        String uniqueName = filename + extension;
        File destinationDuplicate = new File(path, uniqueName);
        int count = 0;
        while ( destinationDuplicate.exists() )
        {
            // If we enter a loop here our file destination
            // already exist, we then have to apply a new filename.
            count++;
            uniqueName = filename + count + extension;
            destinationDuplicate = new File(path, uniqueName);
        }
        // Now we just return our unique path uri.
        return "file://" + path + File.separator + uniqueName;
    }

    /**
     * Streams the asset into destFile in 8 KB chunks and closes both streams. Any IOException is
     * printed and rethrown so that exportPhoto can delete the partial file and tell the user.
     */
    private static void copyAsset(AssetFileDescriptor sourceFd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            byte[] buffer = new byte[1024 * 8];
            in = new BufferedInputStream(sourceFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }

            // Each stream is set to null right after a successful close, so the finally block
            // closes only what an exception left open.
            in.close();
            in = null;

            out.close();
            out = null;

        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            throw ioe;
        }
        finally
        {
            try {
                // Always close the stream
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }

            catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * thumbnailSize and columnCount stay 0 until onCreate measures the display; layoutType 1
     * selects the grid and 0 a single-column list.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType = 1;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    PhotoAdapter photoAdapter;

    private int selectedIndex = -1;
    /**
     * Evaluated once when the activity is constructed, so a capability change while the screen is
     * open is not picked up.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast,
     * so that the success toast appears for that write alone.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * permissionRequestCode and pendingItemId are stored before an asynchronous permission request
     * so that the result callback can resume the same photo.
     */
    int permissionRequestCode;
    private int pendingItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver registered here must be unregistered in onDestroy, or the activity leaks
        // it.
        IntentFilter wallpaperChangeIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperChangeIntentFilter);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery84377_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Fit a whole number of columns across the screen width
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            // Integer division rounds down. Example: width 1000, height 1800
            // gives size min(333, 600) = 333 and 1000/333 = 3.
            columnCount = display.getWidth() / thumbnailSize;

            // When the width is not an exact multiple, one extra column is added so that
            // thumbnails shrink rather than leave a gap: 1000 / 333.0 = 3.003 > 3, so columnCount
            // becomes 4.
            if (columnCount < display.getWidth() / (double) thumbnailSize) {
                columnCount += 1;
            }

            // The size is recomputed from the final column count, so that columns times size fill
            // the width: 1000 / 4 = 250 pixels per thumbnail.
            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            // layoutType is fixed at 1 in this class, so the grid branch is the one that runs.
            switch(layoutType){
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            photoAdapter = new PhotoAdapter(Gallery84377.this);
            if(layoutType == 1){
                // Spacing between cells is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        // Hands the contentAdLayout container from the layout to AdLoader.
        AdLoader.load(Gallery84377.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean menuHandled = true;
        int index = item.getItemId();

        if (index != -1) {

            Intent startActivityIntent = null;

            switch (item.getGroupId()) {
                case 3:
                    if(shareEnabled){
                        if(shareEnabled){
                            startActivityIntent = new Intent(android.content.Intent.ACTION_SEND);
                            startActivityIntent.setType("image/jpeg");
                            String filePath = getPhotoPath(index);
                            if(filePath != ""){
                                // Sharing passes a content URI that points into the app's own
                                // asset provider, so the file is not exported first and no storage
                                // permission is needed; the MIME type is always image/jpeg.
                                startActivityIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + filePath));
                                startActivityIntent = Intent.createChooser(startActivityIntent, getString(R.string.share_using));
                            } else {
                                startActivityIntent = null;
                            }
                        }
                        if(startActivityIntent != null){
                            startActivity(startActivityIntent);
                        }
                    }
                    break;

                case 1:
                    if(wallpaperEnabled){
                        // These fields are written before any permission request, because the
                        // grant arrives later in onRequestPermissionsResult, which reads
                        // pendingItemId.
                        permissionRequestCode = 2;
                        pendingItemId = index;

                        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // When a rationale is due, a dialog explains the request first; only
                            // its OK button triggers the request, and Cancel leaves the wallpaper
                            // unset.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery84377.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                // The literal 2 matches the code stored in permissionRequestCode
                                // and the case handled in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // With the permission already granted, the wallpaper is set at once
                            // for the stored position.
                            setWallpaper(pendingItemId);
                        }
                    }
                    break;
                case 2:break;
                default:
                    menuHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            menuHandled = super.onContextItemSelected(item);

        }

        return menuHandled;
    }

    /**
     * On Gingerbread and later, or where WallpaperSupport reports support, the photo is exported,
     * mapped to a MediaStore content URI and offered through an attach-data chooser. Otherwise the
     * asset is written straight to WallpaperManager and the success toast waits for the change
     * broadcast.
     */
    private void setWallpaper(int index){
        if(wallpaperEnabled){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSupported()) {

                if(wallpaperEnabled){
                    Uri exportedPhoto = null;
                    String filePath = getPhotoPath(index);

                    if(filePath != ""){
                        // wallpaperEnabled is true inside this branch, so the export is always
                        // named "wallpaper" plus the original extension.
                        exportedPhoto = exportPhoto(index, wallpaperEnabled);
                        File wallpaperFile = new File(exportedPhoto.getPath());

                        String wallpaperFilePath = wallpaperFile.getAbsolutePath();
                        Uri wallpaperUri = null;
                        // Looks up the exported file's MediaStore row by its absolute path in the
                        // DATA column, to obtain a content URI that other apps can read.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] { wallpaperFilePath }, null);
                        // A found row gives a URI such as EXTERNAL_CONTENT_URI/42 for id 42.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (wallpaperFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, wallpaperFilePath);
                            wallpaperUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if(wallpaperUri != null){
                            // ACTION_ATTACH_DATA with an image MIME type, also repeated in a
                            // "mimeType" extra, lets the user choose which app should use the
                            // photo, for example as a wallpaper.
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(wallpaperUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            final String chooserTitle = getString(R.string.set_as_chooser_title);
                            final Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Offer the exported image to apps that can use it as a wallpaper.
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Resort to manually setting the device wallpaper
                                if(WallpaperSupport.hasFallback()){
                                    WallpaperSupport.openFallback(Gallery84377.this);
                                } else {
                                    try {
                                        String filePath2 = getPhotoPath(index);

                                        if(filePath2 != ""){
                                            // The flag is raised before setStream so that the
                                            // resulting change broadcast shows the success toast,
                                            // and it is lowered again on IOException so that a
                                            // later wallpaper change does not.
                                            wallpaperPending = true;
                                            // The stream reads the original asset, not the
                                            // exported copy, and try-with-resources closes it in
                                            // every case.
                                            try (InputStream inputStream = getResources().getAssets().open(filePath2)) {
                                                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(Gallery84377.this);
                                                myWallpaperManager.setStream(inputStream);
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery84377.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (java.lang.NullPointerException npe){
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                // Builds without attach-data support skip the export and MediaStore steps and set
                // the wallpaper from the asset directly.
                String filePath2 = getPhotoPath(index);

                if(filePath2 != ""){
                    wallpaperPending = true;
                    try (InputStream inputStream = getResources().getAssets().open(filePath2)) {
                        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(Gallery84377.this);
                        myWallpaperManager.setStream(inputStream);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery84377.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen adds no menu items of its own, so every selection goes to the parent class.
        boolean menuHandled = true;
        switch (item.getItemId()) {
            default:
                menuHandled = super.onOptionsItemSelected(item);
                break;
        }
        return menuHandled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Supplies one thumbnail cell per entry of the thumbnail array, loading images through the
     * shared BitmapCache. Its holders start the detail screen on a tap and build the context menu
     * on a long press.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        private BitmapCache imageCache = null;
        private Context context;
        int photoFilesResId = R.array.Gallery84377_photo_index_files;
        android.content.res.Resources resources = getResources();
        /**
         * Read once while the adapter is constructed, through the enclosing activity's resources.
         */
        String[] photoNames = resources.getStringArray(photoFilesResId);

        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public ThumbnailHolder(View v) {
                super(v);

                v.setOnClickListener(this);

                // The context menu is attached only when at least one of its actions is enabled.
                if(wallpaperEnabled || shareEnabled){
                    v.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Uses the square size computed in onCreate, which runs before the adapter is
                    // set, so it is already non-zero when holders are created.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                // The detail activity is resolved by class name and receives the position as
                // "index_position"; if the class cannot be found, the tap is ignored.
                int itemPos = getAdapterPosition();
                try {
                    Class photoContentClass = Class.forName("landator.blue.interior.design.Gallery84377_Content");
                    Intent intent = new Intent(Gallery84377.this, photoContentClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", itemPos);
                    IntentLauncher.launch(Gallery84377.this, intent);
                } catch (ClassNotFoundException e) {}
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes each menu item's id, and the group ids 1 and 3 are
                // what onContextItemSelected switches on.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if(wallpaperEnabled){
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if(shareEnabled){
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }

        }

        private final LayoutInflater inflater;

        public PhotoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // All adapters share one cache instance for this context.
            imageCache = BitmapCache.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return photoNames.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position) {
            final ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;

            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                // Uses the same folder prefix as getPhotoPath; the resulting path is both the
                // cache key and the view's tag.
                String galleryPath = "Gallery84377/gallery_581625_182190_84377/";
                String thumbnailFile = galleryPath + photoNames[position];
                ImageLoadRequest loadRequest = new ImageLoadRequest(thumbHolder.thumbnail, thumbnailFile);
                thumbHolder.thumbnail.setTag(thumbnailFile);

                BitmapDrawable cachedImage = imageCache.loadDrawable(thumbnailFile, loadRequest);

                // When the cache already holds the image, it is shown at once and the tag is
                // cleared; otherwise the image view keeps the path as its tag while the load
                // request is pending.
                if (cachedImage != null) {
                    thumbHolder.thumbnail.setImageDrawable(cachedImage);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching it, as RecyclerView requires; the
            // holder then applies the square size.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailHolder(itemView);
        }
    }

    /**
     * Shows the success toast only for a wallpaper written directly by this screen, then clears
     * the flag, so wallpaper changes made elsewhere stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
