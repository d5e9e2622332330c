/*
 * Serves files bundled in the app's assets through a content provider, turning each URI path into
 * an asset name. onCreate caches the AssetManager that openAssetFile, openTypedAssetFile and query
 * read from, so it must run before them. The open methods return the asset's descriptor or throw
 * FileNotFoundException with a localized message, and query builds a one-row cursor describing the
 * asset. Insert returns null, delete and update return 0, and openFile returns null.
 */
package landator.blue.interior.design;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
  private AssetManager assetManager;

  private static String buildUnableToOpenMessage(Uri uri)
  {
    return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
  }

  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  public String getType(Uri uri)
  {
    // Every URI gets this type, whatever the asset actually holds.
    return "image/jpeg";
  }

  public Uri insert(Uri uri, ContentValues values)
  {
    return null;
  }

  public boolean onCreate()
  {
    // Returning true reports that the provider loaded.
    this.assetManager = getContext().getAssets();
    return true;
  }

  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
    throws FileNotFoundException
  {

    // The URI path starts with a slash that asset names lack. For example, the path "/img/a.jpg"
    // becomes the asset name "img/a.jpg". A URI without a path names no asset.
    String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
    if (fileName == null)
      throw new FileNotFoundException(buildUnableToOpenMessage(uri));
    try
    {
        // openFd throws IOException for a missing asset or one stored compressed, which is
        // rethrown as FileNotFoundException.
        return assetManager.openFd(fileName);
    } catch (IOException e) {
        throw new FileNotFoundException(buildUnableToOpenMessage(uri));
    }
  }

  public ParcelFileDescriptor openFile(Uri uri, String mode) {
    return null;
  }

  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
    throws FileNotFoundException
  {
    // Same path-to-name rule as openAssetFile; mimeTypeFilter and opts are ignored.
    String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
    if (fileName == null)
      throw new FileNotFoundException(buildUnableToOpenMessage(uri));
    try
    {
        return assetManager.openFd(fileName);
    } catch (IOException e) {
        throw new FileNotFoundException(buildUnableToOpenMessage(uri));
    }
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

    // Stays 0 when the path is empty, the asset cannot be opened, or it has no bytes; the _size
    // column is then left out.
    long size = 0L;
    if (fileName != null)
    {
        try 
        {
            AssetFileDescriptor assetFd = assetManager.openFd(fileName);
            if (assetFd != null)
            {
                size = assetFd.getLength();
                // The descriptor is opened only to read its length, so it is closed here.
                assetFd.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
    String[] columnNames = { "_display_name", "mime_type", "_data" };
    // For example, a 2048-byte asset at "/img/a.jpg" yields the row ("a.jpg", 2048, "image/jpeg",
    // "a.jpg").
    if (size != 0L)
      columnNames = new String[] { "_display_name", "_size", "mime_type", "_data" };
    MatrixCursor cursor = new MatrixCursor(columnNames);
    if (size == 0L)
      cursor.addRow(new Object[] { uri.getLastPathSegment(),"image/jpeg", 
              uri.getLastPathSegment() });
    else
      cursor.addRow(new Object[] { uri.getLastPathSegment(), size,"image/jpeg", 
              uri.getLastPathSegment() });
    return cursor;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    return 0;
  }
}
