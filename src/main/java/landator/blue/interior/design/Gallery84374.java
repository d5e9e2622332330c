/*
 * Shows a grid of thumbnails for images packaged in the app's assets and lets the user open one,
 * set it as wallpaper or share it. onCreate sizes square thumbnails from the display, picks a
 * layout manager and attaches PhotoAdapter, whose view holders handle taps and build a per-item
 * context menu. Choosing the wallpaper entry stores the item's position, asks for external-storage
 * write permission if needed, and then runs setAsWallpaper either directly or from
 * onRequestPermissionsResult. setAsWallpaper either streams the asset to WallpaperManager or
 * copies it into Pictures, finds its MediaStore URI and offers a "set as" chooser. The
 * wallpaperPending flag is shared with a broadcast receiver so that a success toast appears only
 * for wallpaper changes this screen started.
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
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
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

public class Gallery84374 extends AndromoActivity {

    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it through ColorResolver only while it still holds
     * -1.
     */
    int themeColor = -1;
    private int selectedIndex = -1;
    /**
     * Fixed when the activity is constructed; it gates the wallpaper context-menu entry, its
     * handling in onContextItemSelected and all of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set to true just before WallpaperManager.setStream and back to false if opening the asset
     * fails; WallpaperSetReceiver clears it after showing its toast.
     */
    private boolean wallpaperPending = false;
    private final WallpaperSetReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Both stay 0 until onCreate derives them from the display, and PhotoViewHolder reads
     * thumbnailSize when it is built, so the adapter must be attached after that calculation.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * Selects the layout manager in onCreate: 0 is a vertical list, 1 is a grid with a spacing
     * decoration, and any other value falls back to the list.
     */
    private int layoutType = 1;
    
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    
    /**
     * The request code that the rationale dialog passes to requestPermissions;
     * onContextItemSelected sets it to 2, the value onRequestPermissionsResult matches.
     */
    int permissionRequestCode;
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    public final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * The thumbnail names come from the photo_index_files array, while getAssetPath resolves
         * menu positions against the separate photo_files array.
         */
        int photoFilesArrayId = R.array.Gallery84374_photo_index_files;

        Resources resources = getResources();

        /**
         * Read once when the adapter is constructed; its length is the item count, and each entry
         * is appended to the asset folder path in onBindViewHolder.
         */
        String[] photoFiles = resources.getStringArray(photoFilesArrayId);

        private BitmapCache imageLoader = null;

        public PhotoAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
            imageLoader = BitmapCache.getInstance(context);
        }

        private Context context;

        private final LayoutInflater inflater;

        @Override
        public int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder == null || viewHolder.thumbnail == null) {
                return;
            }
            // For example, an entry "a.jpg" gives the asset path
            // "Gallery84374/gallery_581625_182190_84374/a.jpg", the same prefix getAssetPath uses.
            String assetPath = "Gallery84374/gallery_581625_182190_84374/" + photoFiles[position];
            ImageLoadRequest imageLoadRequest = new ImageLoadRequest(viewHolder.thumbnail, assetPath);
            // The view is tagged with its path before loading. If BitmapCache returns a drawable
            // right away, it is shown and the tag is cleared. A null result leaves the tag set,
            // and the ImageLoadRequest passed in holds both the view and the path.
            viewHolder.thumbnail.setTag(assetPath);
            BitmapDrawable drawable = imageLoader.loadDrawable(assetPath, imageLoadRequest);
            if (drawable != null) {
                viewHolder.thumbnail.setImageDrawable(drawable);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(layout);
        }

        /**
         * @brief The holder that is used by the grid of the index
         */
        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            /**
             * Stays null if the inflated entry has no view with the thumbnail id; onBindViewHolder
             * then skips binding.
             */
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                // The long-press menu is attached only when at least one of its entries can be
                // offered, so with both features off a long press opens nothing.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is sized as a square of thumbnailSize, which onCreate set so
                    // that columnCount squares fill the display width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                try {
                    // The detail screen is looked up by class name at tap time; if that class
                    // cannot be loaded, the exception is swallowed and the tap does nothing.
                    Class contentClass = Class.forName("landator.blue.interior.design.Gallery84374_Content");
                    Intent intent = new Intent(Gallery84374.this, contentClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The detail screen receives the adapter position under "index_position";
                    // CLEAR_TOP reuses an existing instance of it in the task instead of stacking
                    // another.
                    intent.putExtra("index_position", position);
                    IntentLauncher.launch(Gallery84374.this, intent);
                } catch (ClassNotFoundException e) { }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position is used as the menu item id, and the group id marks the
                // action (1 wallpaper, 3 share). onContextItemSelected reads both, and a position
                // of -1 (no position) is passed to the superclass.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
    
    private Uri copyAssetToPictures(int itemId, boolean wallpaperCopy) {
        String assetPath = getAssetPath(itemId);
        if (assetPath == "") {
            return null;
        }
        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) {
            return null;
        }

        // File name of the asset
        String fileName = assetUri.getLastPathSegment();
        // The extension keeps its leading dot, e.g. ".png", because uniqueFileUri appends it
        // directly after the base name and sequence number.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (wallpaperCopy) {
            if (fileName == null || "".equals(fileName)) {
                fileName = "wallpaper";
                extension = ".jpg";
            } else {
                extension = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                extension = ".jpg";
            }
        }

        // Construct the directory
        File directory = null;
        // From API 8 the public Pictures directory is asked for directly; older releases build the
        // same "Pictures" path under external storage by hand.
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= android.os.Build.VERSION_CODES.FROYO){
            directory = new File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_PICTURES),
                            File.separator + "Blue İnterior Design"
            );
        } else {
            directory = new File(android.os.Environment.getExternalStorageDirectory() 
                    + File.separator + "Pictures" + File.separator + "Blue İnterior Design");
        }
        
        // mkdirs creates any missing parent folders too, so the copy has a place to land on first
        // use.
        if(!directory.exists()) {
            directory.mkdirs();
        }
        String directoryPath = directory.getAbsolutePath();
        String outUriString = null;
        if (directoryPath != null) {
            outUriString = uniqueFileUri(directoryPath, fileName, extension); 
        }
        Uri outUri = null;
        File outFile = null;
        if (outUriString != null) {
            outUri = Uri.parse(outUriString);
            if (outUri != null) {
                outFile = new File(outUri.getPath());
            }
        }
        if (outFile != null) {
            try {
                // After a successful copy, the media-scanner broadcast asks the system to index
                // the new file, so gallery apps and the MediaStore query in setAsWallpaper can
                // find it.
                AssetFileDescriptor af = getResources().getAssets().openFd(assetPath);
                copyAssetToFile(af, outFile);
                
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri);
                sendBroadcast(scanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy deletes the partly written file and shows the failure toast, but
                // the URI is still returned to the caller.
                outFile.delete();
                Toast.makeText(Gallery84374.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        
        return outUri;
    }
    
    /**
     * Maps a menu position to its asset path through the photo_files array. An empty array entry
     * returns the empty string, which callers treat as nothing to act on. A position past the end
     * of the array throws ArrayIndexOutOfBoundsException.
     */
    private String getAssetPath(int itemId) {
        String[] photoNames = getResources().getStringArray(R.array.Gallery84374_photo_files);
        String assetPath = "";
        if (!"".equals(photoNames[itemId])) {
            assetPath = "Gallery84374/gallery_581625_182190_84374/" + photoNames[itemId];
        }
        return assetPath;
    }
    
    /**
     * Streams the asset to the file in 8 KB chunks. Both streams are closed in finally, and an
     * IOException from copying or closing is logged and rethrown, so copyAssetToPictures can
     * remove the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor af, File file) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(af.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int len;
            // read returns -1 at end of stream; only the len bytes actually read are written, so a
            // short final chunk is not padded.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the chosen image as wallpaper by one of two routes. When the release is below
     * Gingerbread and WallpaperSupport.isSupported() is false, the asset is streamed straight to
     * WallpaperManager. Otherwise it is copied to Pictures, and the user picks an app from an
     * ATTACH_DATA chooser. Only the direct route sets wallpaperPending, so only it leads to the
     * success toast.
     */
    private void setAsWallpaper(int itemId) {
        if (wallpaperEnabled) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSupported()) {
                String assetPath = getAssetPath(itemId);
                if (assetPath != "") {
                    try (InputStream in = getResources().getAssets().open(assetPath)) {
                        // The flag is raised before setStream so that a wallpaper-changed
                        // broadcast from this call finds it set; try-with-resources closes the
                        // asset stream afterwards.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(Gallery84374.this).setStream(in);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery84374.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                String assetPath = getAssetPath(itemId);
                if(assetPath != "") {
                    Uri assetCopyUri = copyAssetToPictures(itemId, wallpaperEnabled);
                    File inImage = new File(assetCopyUri.getPath());
                    boolean uriReady = false;
                    Uri mediaStoreUri = null;

                    String filePath = inImage.getAbsolutePath();
                    Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
                        Media._ID
                    }, Media.DATA + "=? ", new String[] {
                        filePath
                    }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                        mediaStoreUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        uriReady = true;
                    } else if (inImage.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(Media.DATA, filePath);
                        mediaStoreUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                        uriReady = true;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uriReady && mediaStoreUri != null) {
                        // ATTACH_DATA with an image type lets the user choose which installed app
                        // sets the picture. NEW_TASK starts the chooser in its own task.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaStoreUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException resolveError) {
                            // When no app can take the intent, WallpaperSupport's fallback screen
                            // is opened if it reports one. Otherwise the asset is streamed
                            // directly to WallpaperManager, as on the older-release path.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.openFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try (InputStream in = getResources().getAssets().open(assetPath)) {
                                            wallpaperPending = true;
                                            WallpaperManager.getInstance(Gallery84374.this).setStream(in);
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery84374.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e) { }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the context-menu entries added in PhotoViewHolder: the group id picks the action
        // and the item id is the grid position. Entries with item id -1, and any unknown group, go
        // to the superclass.
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        // The position is stored in a field because, when permission has to be
                        // requested, setAsWallpaper runs later from onRequestPermissionsResult.
                        pendingItemPosition = itemId;
                        if (ContextCompat.checkSelfPermission(Gallery84374.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // If the user denied the permission before, a dialog explains why it
                            // is needed, and only its OK button triggers the request; Cancel
                            // leaves the wallpaper unset.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery84374.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery84374.this, new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(Gallery84374.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                                // This break leaves the switch, so setAsWallpaper is not called
                                // now. It waits for the permission result.
                                break;
                            } else {
                                ActivityCompat.requestPermissions(this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 2);
                                break;
                            }
                        }
                        // Reached only when write permission is already granted.
                        setAsWallpaper(pendingItemPosition);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            // The image is shared through a content URI on the app's
                            // FileAssetProvider authority with the asset path appended, so the
                            // receiving app reads it from the assets without a copy. An empty
                            // asset path cancels the share.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String assetPath = getAssetPath(itemId);
                            if (assetPath != "") {
                                Uri uri = Uri.parse("content://landator.blue.interior.design.provider.FileAssetProvider/" + assetPath);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The grid position of the last wallpaper request, read again by onRequestPermissionsResult
     * after the user answers the permission prompt.
     */
    private int pendingItemPosition;

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver is active for the whole
        // life of this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, filter);
        
        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }
        setToolbarTitle(R.string.Gallery84374_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if(recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Thumbnails start at a third of the shorter side, then columns are rounded up and the
            // size is recomputed to fill the width exactly. For a 1080x1920 display: min(360, 640)
            // = 360, 1080/360 = 3.0, so there are 3 columns of 360. For 1920x1080: 360 gives 5.33,
            // which rounds up to 6 columns of 320.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            double requiredColumns = (double) display.getWidth() / thumbnailSize;
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < requiredColumns) {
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
            adapter = new PhotoAdapter(this);
            // Spacing between cells is added only for the grid layout.
            if(layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes made elsewhere also send this broadcast; the flag check keeps the
            // toast limited to changes this activity started through setStream.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Request code 2 is the wallpaper request; if permission is granted, the stored
                // position is used again. A denial or an empty result array, which the system
                // sends when the request is cancelled, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    private static String uniqueFileUri(String directoryPath, String fileName, String extension) {
        File file = new File(directoryPath, fileName + extension);
        int sequence = 0;
        while (file.exists()) {
            ++sequence;
            file = new File(directoryPath, fileName + sequence + extension);
        }
        return "file://" + directoryPath + File.separator + file.getName();
    }
 }
