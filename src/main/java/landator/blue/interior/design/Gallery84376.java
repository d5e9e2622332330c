/*
 * Shows a scrollable list or grid of photo thumbnails read from bundled assets, opens a detail
 * activity when one is tapped, and offers "set as wallpaper" and "share" on long press. The
 * wallpaper path runs from onContextItemSelected through a storage-permission check, or from
 * onRequestPermissionsResult, into applyWallpaper. That method calls copyToPictures to put a copy
 * in the public Pictures folder, finds or creates its MediaStore row and hands it to an
 * ATTACH_DATA chooser. If no app handles the chooser, it uses WallpaperSupport's fallback or sets
 * the wallpaper directly. pendingItemId carries the chosen item across the asynchronous permission
 * request, and wallpaperPending tells the receiver registered in onCreate whether to announce a
 * change.
 */
package landator.blue.interior.design;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery84376 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one helper; it is only consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Holds 2 once a wallpaper request starts, which is the code that onRequestPermissionsResult
     * matches when it resumes the action.
     */
    int permissionRequestCode;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorResolver's value only in that
     * case.
     */
    int themeColor = -1;


    /**
     * The adapter position of the item whose wallpaper was requested, kept because the permission
     * result arrives later in a separate callback.
     */
    private int pendingItemId;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for exactly the
     * activity's lifetime.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private Uri copyToPictures(int itemId, boolean isWallpaper) {
        String path = null;
        Uri uri = null;
        File file = null;
        File saveDirectory = null;
        String saveDirectoryPath = null;

        //Get the asset path
        path = getAssetPath(itemId);
        // An empty path means the item's entry in the photo file array is blank, so there is
        // nothing to copy.
        if (path != "") {

            uri = Uri.parse(path);
            if (uri != null) {
                String assetName = null;
                String assetExt = null;

                assetName = uri.getLastPathSegment();
                // The extension keeps its leading dot: a last segment of "room.jpg" gives ".jpg".
                assetExt = assetName.substring(assetName.lastIndexOf("."));

                // Wallpaper copies are renamed "wallpaper" with the original extension, so
                // repeated requests produce wallpaper.jpg, wallpaper1.jpg and so on, while
                // shared-style copies keep the asset's own name.
                if (isWallpaper) {
                    if (assetName != null && !"".equals(assetName)) {
                        assetExt = assetName.substring(assetName.lastIndexOf("."));
                        assetName = "wallpaper";
                    } else {
                        assetName = "wallpaper";
                        assetExt = ".jpg";
                    }
                } else {
                    if (assetName == null || "".equals(assetName)) {
                        assetName = "image";
                        assetExt = ".jpg";
                    }
                }
                //Get the images directory
                File imagesDir = null;
                // From API 8 the platform gives the public Pictures directory; earlier builds
                // assemble the same location by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    imagesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator+"Blue \u0130nterior Design");
                } else {
                    imagesDir = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Blue \u0130nterior Design");
                }





                // Creates the folder and any missing parents before a unique name is chosen inside
                // it.
                if (!imagesDir.exists()) {
                    imagesDir.mkdirs();
                }
                saveDirectory = imagesDir;
                if (saveDirectory != null) {
                    saveDirectoryPath = saveDirectory.getAbsolutePath();
                    if (saveDirectoryPath != null) {
                        saveDirectoryPath = uniqueFileUri(saveDirectoryPath, assetName, assetExt);
                    }


                    if (saveDirectoryPath != null) {
                        //Get the file URI from the path
                        uri = Uri.parse(saveDirectoryPath);
                        if (uri != null) {
                            file = new File(uri.getPath());
                        }
                    } else {
                        uri = null;
                    }
                }
            }

            if (file != null) {
                try {
                    copyAsset(getResources().getAssets().openFd(path), file);
                    // The scan broadcast lets the new image reach MediaStore, which applyWallpaper
                    // queries next.
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the partly written copy so no truncated image is left in Pictures.
                    file.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            return null;
        }

        return uri;
    }

    /**
     * Maps an item index to its asset path by prefixing the gallery asset folder to the matching
     * entry of the photo file array. Returns "" when that entry is blank, and callers treat "" as
     * no asset.
     */
    private String getAssetPath(int itemId) {
        String assetPath = "";
        Resources resources = getResources();
        String[] paths = resources.getStringArray(R.array.Gallery84376_photo_files);
        if (!"".equals(paths[itemId])) {
            assetPath = "Gallery84376/gallery_581625_182190_84376/" + paths[itemId];
        }
        return assetPath;
    }

    private static String uniqueFileUri(String dirPath, String nameStem, String nameExt) {
        String fileName = nameStem + nameExt;
        File file = new File(dirPath, fileName);
        int n = 0;
        while (file.exists()) {
            fileName = nameStem + (++n) + nameExt;
            file = new File(dirPath, fileName);
        }
        return "file://" + dirPath + File.separator + fileName;
    }

    /**
     * Streams the asset into the destination in 8 KB chunks. Errors are logged and rethrown so the
     * caller can delete the file and tell the user, and both streams are closed in finally whether
     * the copy succeeded or not.
     */
    private static void copyAsset(AssetFileDescriptor assetSource, File fileDestination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[8192];
        int readCount;
        try {
            in = new BufferedInputStream(assetSource.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(fileDestination));
            // read returns -1 at end of stream, and only readCount bytes are written so the last
            // short chunk is not padded with stale buffer data.
            while((readCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) in.close();
                // Closing the buffered output flushes its remaining bytes to the file.
                if (out != null) out.close();
            }
            catch (IOException e){
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the chosen item as wallpaper. When the platform is Gingerbread or later, or
     * WallpaperSupport reports support, it goes through a saved copy and a system chooser.
     * Otherwise it streams the asset straight into WallpaperManager.
     */
    private void applyWallpaper(int itemId) {
        if (!wallpaperAllowed) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSupported()) {
            if (wallpaperAllowed) {
                Uri wallpaperUri = null;

                String wallpaperPath = getAssetPath(itemId);
                if (wallpaperPath != "") {
                    // wallpaperAllowed is true at this point, so the copy is given the "wallpaper"
                    // name.
                    Uri destUri = copyToPictures(itemId, wallpaperAllowed);
                    File destFile = new File(destUri.getPath());
                    String destPath = destFile.getAbsolutePath();
                    ContentResolver resolver = getContentResolver();
                    // Looks for an existing MediaStore image row whose DATA column equals the
                    // copy's absolute path.
                    Cursor query = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{destPath}, null);
                    if (query != null && query.moveToFirst()) {
                        int id = query.getInt(query.getColumnIndex(MediaStore.MediaColumns._ID));
                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // Builds the content URI for that row by appending its _ID to the external
                        // images URI.
                        wallpaperUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                    } else if (destFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, destPath);
                        wallpaperUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (query != null) {
                        query.close();
                    }
                    if (wallpaperUri != null) {
                        // ATTACH_DATA with an image type lets the user pick which app applies the
                        // image, for example a launcher's wallpaper setter. The extra repeats the
                        // MIME type for receivers that read it from there.
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        Intent wallpaperChooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(wallpaperChooser);
                        } catch (ActivityNotFoundException e) {
                            // With no app to handle the chooser, WallpaperSupport's fallback is
                            // preferred; otherwise the original asset, not the copy, is written as
                            // the wallpaper.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.openFallback(this);
                            } else {
                                try {
                                    if (wallpaperPath != "") {
                                        try (InputStream wallpaperData = getResources().getAssets().open(wallpaperPath)) {
                                            // Set before setStream so the WALLPAPER_CHANGED
                                            // broadcast that follows shows the success toast; it
                                            // is cleared again on failure so a later unrelated
                                            // change shows nothing.
                                            wallpaperPending = true;
                                            WallpaperManager manager = WallpaperManager.getInstance(this);
                                            manager.setStream(wallpaperData);
                                        } catch (IOException ioe) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Older platforms without support skip the copy and MediaStore steps and set the asset
            // stream directly.
            if (wallpaperAllowed) {
                String wallpaperPath = getAssetPath(itemId);
                if (wallpaperPath != "") {
                    try (InputStream wallpaperData = getResources().getAssets().open(wallpaperPath)) {
                        wallpaperPending = true;
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(wallpaperData);
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private int lastIndex = -1;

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
        // Supplies the parent activity class names from a resource array for the base class to
        // use.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
     * Wallpaper is turned off whenever DeviceCapabilities.isWallpaperUnsupported() returns true. This also
     * hides the menu entry and the context menu when sharing is off.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareAllowed = true;
    private boolean wallpaperPending = false;

    /**
     * Dispatches long-press menu choices. The group id selects the action (1 wallpaper, 3 share)
     * and the item id is the adapter position set in onCreateContextMenu. An id of -1 (no adapter
     * position) and unknown groups go to the base class, and group 2 does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        if (id != -1){
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperAllowed) {
                        // Must stay equal to the case label in onRequestPermissionsResult, or a
                        // granted permission would never apply the wallpaper.
                        permissionRequestCode = 2;//WRITE_EXTERNAL_STORAGE permission
                        pendingItemId = id;
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears only when the platform says the user
                            // has declined before. OK re-requests the permission with the stored
                            // code, and Cancel drops the request while leaving pendingItemId
                            // unused.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String permissionRationaleMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery84376.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(permissionRationaleMessage)
                                        .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                                        .create()
                                        .show();


                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }

                        } else {
                            // Permission is already held, so the wallpaper is applied at once
                            // without waiting for a callback.
                            applyWallpaper(pendingItemId);
                        }
                    }
                    break;

                case 2:
                    break;

                case 3:
                    Intent shareIntent = null;
                    if (shareAllowed) {

                        if (shareAllowed) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            String assetPath = getAssetPath(id);
                            if (assetPath != "") {
                                // Shares through a content URI built from the asset path, so
                                // nothing is copied to storage and no permission is needed; the
                                // type is always declared as JPEG.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for any wallpaper change; the receiver itself decides, through wallpaperPending,
        // whether the change came from this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery84376_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (this.recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Aims for about three thumbnails across the shorter screen side and rounds the column
            // count up. Example: 1000x1920 gives a size of min(333, 640) = 333. 1000/333 = 3, but
            // 1000/333.0 is about 3.003, so it becomes 4 columns of 250 pixels. A 1080-wide screen
            // gives exactly 3 columns of 360.
            int defaultThumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            this.columnCount = display.getWidth() / defaultThumbnailSize;
            if (columnCount < ((double) display.getWidth()) / defaultThumbnailSize) {
                columnCount = columnCount + 1;
            }
            this.thumbnailSize = display.getWidth() / this.columnCount;

            // Item changes never resize the RecyclerView itself, which lets it skip relayout of
            // its parent.
            this.recyclerView.setHasFixedSize(true);

            // Only the grid mode gets spacing decoration.
            switch (this.layoutType)
            {
                // 0 gives a single-column list, 1 a grid with columnCount columns, and any other
                // value falls back to the list; the field starts at 1.
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;

                case 1:
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;

                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }

            this.recyclerView.setLayoutManager(this.layoutManager);


            // Created after thumbnailSize is computed because each PhotoHolder sizes its image
            // from that field.
            adapter = new PhotoAdapter(this);
            if (this.layoutType == 1) {
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            this.recyclerView.setAdapter(adapter);
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container with an ad.
        AdLoader.load(this, contentAdLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; an activity that stays registered after
        // destruction leaks the receiver.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only code 2, the wallpaper request, is handled here. An empty result array means the request
     * was interrupted and is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pendingItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Shows the success toast only when this activity set the wallpaper through setStream; changes
     * made through the chooser or by other apps leave the flag false, so they are ignored. It
     * clears the flag so a single request toasts once.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * thumbnailSize and columnCount stay 0 until onCreate computes them from the display.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType = 1;

    /**
     * Binds thumbnails from the photo index file array. The same position is later used with the
     * full photo file array for wallpaper and share, and passed to the detail activity.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {
        private BitmapCache cache = null;

        private final LayoutInflater inflater;

        private Context context;

        String[] photoFiles;

        int arrayRes = R.array.Gallery84376_photo_index_files;

        /**
         * Initialised from the enclosing activity when the adapter is constructed, before the
         * constructor body reads the array.
         */
        Resources resources = getResources();

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.photoFiles = resources.getStringArray(arrayRes);
            this.cache = BitmapCache.getInstance(context);
        }

        @Override
        public int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
            PhotoHolder photoHolder = (PhotoHolder) holder;
            if (photoHolder != null) {
                if (photoHolder.thumbnail != null) {
                    // Uses the same asset folder prefix as getAssetPath, with the index file list.
                    String file = "Gallery84376/gallery_581625_182190_84376/" + this.photoFiles[position];

                    // The request carries the target view and asset path for the cache to use when
                    // the bitmap is not already available.
                    ImageLoadRequest request = new ImageLoadRequest(photoHolder.thumbnail, file);

                    // Update the tag on the ImageView
                    photoHolder.thumbnail.setTag(file);

                    // Ask the bitmap cache to load the image
                    BitmapDrawable bitmapDrawable = cache.loadDrawable(file, request);

                    // Good case - it's already been drawn, set it and clear the tag
                    if (bitmapDrawable != null) {
                        photoHolder.thumbnail.setImageDrawable(bitmapDrawable);
                        photoHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, since RecyclerView attaches item views
            // itself.
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoHolder(view);
        }

        public final class PhotoHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            /**
             * Every holder handles taps. A context menu listener is added only when wallpaper or
             * sharing is enabled, and the thumbnail is forced to a square of thumbnailSize on each
             * side.
             */
            public PhotoHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                if (wallpaperAllowed || shareAllowed) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            /**
             * Opens the detail activity, found by class name, at this position. CLEAR_TOP brings
             * an existing instance forward instead of stacking another one, and if the class
             * cannot be loaded the tap does nothing.
             */
            public final void onClick(View v) {
                int position = getAdapterPosition();
                try {
                    Class contentClass = Class.forName("landator.blue.interior.design.Gallery84376_Content");
                    Intent intent = new Intent(Gallery84376.this, contentClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    IntentLauncher.launch(Gallery84376.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            /**
             * Menu items encode the action as the group id and the item position as the item id,
             * which is the pairing onContextItemSelected decodes.
             */
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperAllowed) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareAllowed) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
