/*
 * Shows bundled image assets as a grid of square thumbnails, opens a detail screen for a tapped
 * image, and offers a long-press menu to share an image or set it as wallpaper. onCreate sizes the
 * cells from the display and attaches the adapter. Its holders build the menu with group ids 1 and
 * 3 and the grid position as item id, and onContextItemSelected dispatches on those ids. Setting
 * wallpaper needs storage write permission, so selectedIndex carries the position across the
 * request. The asset is copied to the public pictures folder, registered with the media store and
 * offered to a chooser, and the receiver reports direct WallpaperManager sets.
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

public class Gallery84375 extends AndromoActivity {
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set to -1 here and not read or written anywhere else in this class.
     */
    private int pendingIndex = -1;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    ThumbnailAdapter adapter;
    int storagePermissionRequest;
    /**
     * -1 marks the color as not yet resolved, so onCreate resolves it only once.
     */
    int customWindowColor = -1;
    /**
     * Position chosen from the context menu, kept so onRequestPermissionsResult can set the same
     * image after the user answers the permission prompt.
     */
    private int selectedIndex;
    /**
     * Decides whether the wallpaper menu entry is offered at all, and is checked again before any
     * wallpaper work starts.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure, so the
     * receiver toasts only for changes this activity started.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED also arrives when another app changes the wallpaper, so the
            // pending flag gates the toast and is cleared afterwards to give one toast per set.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }

    }
    /**
     * Edge length in pixels of each square cell, computed in onCreate before the adapter creates
     * any holder that reads it.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a plain vertical list
     * without decoration.
     */
    private int layoutType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views are set up so a wallpaper change during this activity's life
        // is always caught.
        registerReceiver(wallpaperChangeReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        if (customWindowColor == -1) {
            customWindowColor = ColorResolver.resolve(this);
        }
        setToolbarTitle(R.string.Gallery84375_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = w.getDefaultDisplay();
            // Starts from a third of the shorter screen side, then rounds the column count up and
            // stretches cells to fill the width exactly. For 1000x1600: min(333, 533) = 333,
            // 1000/333 = 3, and since 3 < 3.003 the count becomes 4, giving 1000/4 = 250 pixel
            // cells. For 1080x1920 the division is exact: 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Integer division drops the remainder, so this compares against the exact quotient
            // and adds a column whenever a partial column would be left.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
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
            // The adapter reads thumbnailSize, so it is built only after the size is final.
            adapter = new ThumbnailAdapter(this);
            switch (layoutType) {
                case 1:
                    recyclerView.addItemDecoration(new GridSpacingDecoration(this));
                    break;
                default:
                    break;
            }
            recyclerView.setAdapter(adapter);
        }
        // Runs even when the recycler view is missing from the layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are named by a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key; the helper is shared by
        // every instance of this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Handled groups return true; ids of -1 and unknown groups are passed to the base class.
        boolean superResult = true;
        int itemId = aItem.getItemId();
        if (itemId != -1) {
            // Group ids match the ones set in onCreateContextMenu: 1 for wallpaper, 3 for share;
            // the item id is the grid position.
            switch (aItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The request code stored here is reused by the rationale dialog, and it
                        // must match case 2 in onRequestPermissionsResult.
                        storagePermissionRequest = 2;
                        selectedIndex = itemId;
                        // Without the permission the switch breaks out here, and
                        // onRequestPermissionsResult sets the wallpaper if the user grants the
                        // permission.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both dialog buttons share this listener, but only the
                                        // positive button goes on to ask for the permission.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery84375.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                                                break;
                                        }
                                    }
                                };
                                // Cancel also reaches the shared listener, but without a request
                                // the wallpaper is simply not set.
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionDialogListener).setNegativeButton(android.R.string.cancel, permissionDialogListener).create().show();
                            } else {
                                // Uses the literal 2 directly, the same code as
                                // storagePermissionRequest, so both paths end in case 2 of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                            break;
                        }
                        setAsWallpaper(selectedIndex);
                    }
                    break;
                case 2:
                    // Group 2 is never added to the menu, so it is accepted and ignored.
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareChooserIntent;
                        if (shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            // The shared stream points at a content URI built from the asset path,
                            // so the receiving app reads the image through this app's provider
                            // instead of a file on storage.
                            String assetPath = getAssetPath(itemId);
                            if (assetPath != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + assetPath));
                                shareChooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                // An empty path marks a position with no file name, and then no
                                // chooser is started.
                                shareChooserIntent = null;
                            }
                        } else {
                            shareChooserIntent = null;
                        }
                        if (shareChooserIntent != null) {
                            startActivity(shareChooserIntent);
                        }
                    }
                    break;
                default:
                    superResult = super.onContextItemSelected(aItem);
                    break;
            }
        } else {
            superResult = super.onContextItemSelected(aItem);
        }
        return superResult;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array, which happens when the prompt is interrupted, is
                // treated like a denial and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedIndex);
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Picks one of two routes by platform level and wallpaper support, and on both routes the
     * image comes from getAssetPath for the given position.
     */
    private void setAsWallpaper(int aSelectedIndex) {
        String[] projection;
        Uri photoUri;
        Intent wallpaperChooserIntent;
        if (wallpaperEnabled) {
            // Only below Gingerbread, and only when WallpaperSupport reports no support, does it
            // write the asset straight to WallpaperManager without copying it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSupported()) {
                String assetPath = getAssetPath(aSelectedIndex);
                if (assetPath != "") {
                    try (InputStream assetStream = getResources().getAssets().open(assetPath)) {
                        // The flag is raised before setStream so the change broadcast that follows
                        // finds it set; the IOException path lowers it again.
                        wallpaperSetPending = true;
                        WallpaperManager.getInstance(this).setStream(assetStream);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                String assetPath = getAssetPath(aSelectedIndex);
                if (assetPath != "") {
                    // The copy gives a real file that the media store can index, because other
                    // apps cannot open an asset inside this package.
                    Uri copiedFileUri = copyAssetToPictures(aSelectedIndex, wallpaperEnabled);
                    File copiedFile = new File(copiedFileUri.getPath());
                    String imageFilePath = copiedFile.getAbsolutePath();
                    String where = MediaStore.Images.Media.DATA + "=? ";
                    String[] selectionArgs = new String[]{imageFilePath};
                    ContentResolver contentResolver = getContentResolver();
                    projection = new String[]{MediaStore.Images.Media._ID};
                    // Looks up an existing media row whose DATA column equals the copied file's
                    // absolute path, so repeated sets reuse one row instead of inserting
                    // duplicates.
                    Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
                    if (imageCursor == null || !imageCursor.moveToFirst()) {
                        // A row is inserted only when the copy actually exists on disk; a failed
                        // copy leaves photoUri null and no chooser is shown.
                        if (copiedFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imageFilePath);
                            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            photoUri = null;
                        }
                    } else {
                        // Builds a content URI by appending the found row's _ID to the external
                        // images URI, for example the images URI plus "/42".
                        photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID))));
                    }
                    if (imageCursor != null) {
                        imageCursor.close();
                    }
                    if (photoUri != null) {
                        // ACTION_ATTACH_DATA with an image type lets the user pick any app that
                        // can use the picture, such as a wallpaper setter.
                        wallpaperChooserIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperChooserIntent.setDataAndType(photoUri, "image/*");
                        wallpaperChooserIntent.putExtra("mimeType", "image/*");
                        wallpaperChooserIntent = Intent.createChooser(wallpaperChooserIntent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK is added so the chosen app starts in its own task.
                        wallpaperChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(wallpaperChooserIntent);
                        } catch (ActivityNotFoundException e2) {
                            // When no app can take the image, WallpaperSupport is tried first, and
                            // only without its fallback is the asset written directly.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.openFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try (InputStream assetStream = getResources().getAssets().open(assetPath)) {
                                            wallpaperSetPending = true;
                                            WallpaperManager.getInstance(this).setStream(assetStream);
                                        } catch (IOException e3) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException np) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a file URI in the pictures folder for the asset at the given position, or null when
     * the position has no file name. Wallpaper copies are always named "wallpaper" plus the
     * asset's extension, so "room.png" becomes "wallpaper.png", or "wallpaper1.png" if that
     * exists.
     */
    private Uri copyAssetToPictures(int aSelectedIndex, boolean aForWallpaper) {
        String assetPath = getAssetPath(aSelectedIndex);
        if (assetPath == "") {
            return null;
        }
        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) {
            return null;
        }
        File picturesDir;
        String fileName = assetUri.getLastPathSegment();
        // The extension is everything from the last dot onward, dot included, for example ".png".
        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (aForWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                extension = ".jpg";
                fileName = "wallpaper";
            } else {
                extension = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else if (fileName == null || "".equals(fileName)) {
            extension = ".jpg";
            fileName = "image";
        }
        // From Froyo on the platform's public pictures directory is used; older versions build the
        // same Pictures path under the external storage root by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Blue \u0130nterior Design");
        } else {
            picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Blue \u0130nterior Design");
        }
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        String picturesPath = picturesDir.getAbsolutePath();
        if (picturesPath != null) {
            picturesPath = uniqueFileUri(picturesPath, fileName, extension);
        }
        Uri fileUri = null;
        File file = null;
        if (picturesPath != null) {
            fileUri = Uri.parse(picturesPath);
            if (fileUri != null) {
                file = new File(fileUri.getPath());
            }
        }
        if (file != null) {
            try {
                AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                copyStream(afd, file);
                // The media scanner broadcast asks the system to index the new file so it appears
                // in the device's image lists.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException ec) {
                ec.printStackTrace();
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        // The URI is returned even when the copy fails with an IOException, after the partial file
        // is deleted. Callers check that the file exists before they use it.
        return fileUri;
    }

    // Streams are closed on failure before the error is rethrown, and after a successful copy.
    private static void copyStream(AssetFileDescriptor afd, File output) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            try {
                // Copies in 8192-byte chunks until read returns -1 at end of stream, writing only
                // the bytes actually read in each pass.
                byte[] buffer = new byte[8192];
                in = new BufferedInputStream(afd.createInputStream());
                out = new BufferedOutputStream(new FileOutputStream(output));
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable th) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ec2) {
                ec2.printStackTrace();
                throw ec2;
            }
            throw th;
        }
        try {
            // The success path closes the input before the output, and the buffered output writes
            // its remaining bytes when it is closed.
            in.close();
            out.close();
        } catch (IOException ec) {
            ec.printStackTrace();
            throw ec;
        }
    }

    // Appends a counter to the file name until no file with that name exists.
    private static String uniqueFileUri(String aHomeDirStr, String aDefaultFileName, String aFileSuffix) {
        boolean bFoundUniqueName = false;
        int i = 0;
        String fileName = aDefaultFileName + aFileSuffix;
        File file = new File(aHomeDirStr, fileName);
        // Counting starts at 1 after the bare name: if "wallpaper.jpg" and "wallpaper1.jpg" exist,
        // the result ends in "wallpaper2.jpg". The loop stops at the first free name, so a full
        // folder means more passes, not failure.
        while (!bFoundUniqueName) {
            if (file.exists()) {
                i++;
                fileName = aDefaultFileName + i + aFileSuffix;
                file = new File(aHomeDirStr, fileName);
            } else {
                bFoundUniqueName = true;
            }
        }
        return "file://" + aHomeDirStr + File.separator + fileName;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    public final class ThumbnailAdapter extends RecyclerView.Adapter {
        /**
         * Thumbnails come from this index array, while getAssetPath reads a separate photo-files
         * array by the same position, so both arrays must list entries in matching order.
         */
        int photoArrayRes = R.array.Gallery84375_photo_index_files;
        Resources resources = Gallery84375.this.getResources();
        String[] photoFiles = this.resources.getStringArray(this.photoArrayRes);
        private final LayoutInflater inflater;
        private Context context;
        private BitmapCache bitmapCache = null;

        /**
         * Each holder handles taps and long presses for one cell and reads the current position at
         * event time, not at bind time.
         */
        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when one of its two entries would be
                // shown.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Every thumbnail gets square layout params of thumbnailSize, so cells line up
                    // with the column count set in onCreate.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                // getAdapterPosition can return -1 while the list is being laid out, and that
                // value is passed on unchanged.
                int elementPos = getAdapterPosition();
                try {
                    // The detail screen is found by class name at run time; if it cannot be found
                    // the tap does nothing.
                    Intent intent = new Intent(Gallery84375.this, Class.forName("landator.blue.interior.design.Gallery84375_Content"));
                    // The detail screen receives the tapped position as "index_position".
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", elementPos);
                    IntentLauncher.launch(Gallery84375.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int elementPos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The position becomes the menu item id, which onContextItemSelected reads
                    // back through getItemId to know which photo was chosen.
                    menu.add(1, elementPos, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, elementPos, 0, R.string.photo_context_menu_share);
                }
            }
        }

        public ThumbnailAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(this.context);
            // All adapters take the cache from BitmapCache.getInstance rather than building their
            // own.
            this.bitmapCache = BitmapCache.getInstance(this.context);
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            if (thumbHolder != null) {
                if (!(thumbHolder == null || thumbHolder.thumbnail == null)) {
                    // Each thumbnail's asset path is the gallery's asset folder plus the file name
                    // at this position.
                    String assetPath = "Gallery84375/gallery_581625_182190_84375/" + this.photoFiles[position];
                    ImageLoadRequest loadRequest = new ImageLoadRequest(thumbHolder.thumbnail, assetPath);
                    // The view is tagged with the path before loading. If loadDrawable returns a
                    // drawable at once it is shown and the tag is cleared; otherwise the view
                    // keeps the tag and the request that was passed holds the view and path.
                    thumbHolder.thumbnail.setTag(assetPath);
                    BitmapDrawable thumbnailImage = this.bitmapCache.loadDrawable(assetPath, loadRequest);
                    if (thumbnailImage != null) {
                        thumbHolder.thumbnail.setImageDrawable(thumbnailImage);
                        thumbHolder.thumbnail.setTag(null);
                    }
                }
            }
        }
    }

    /**
     * Maps a grid position to an asset path, returning "" for an empty entry; every caller treats
     * "" as no image. A position outside the array throws ArrayIndexOutOfBoundsException.
     */
    private String getAssetPath(int aPosition) {
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery84375_photo_files);
        return !"".equals(photoFileNames[aPosition]) ? "Gallery84375/gallery_581625_182190_84375/" + photoFileNames[aPosition] : "";
    }
}
