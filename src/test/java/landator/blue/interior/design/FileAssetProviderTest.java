/*
 * Checks, through the app's ContentResolver, the provider that serves gallery assets to other
 * apps. A URI is the PROVIDER prefix followed by an asset path. One test checks the name, size and
 * type of a real asset; the other checks the open error and the reduced row for a path that names
 * no asset.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest
{
	private static final String PROVIDER = "content://landator.blue.interior.design.provider.FileAssetProvider/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Test
	public void aReceivingAppQueriesTheNameSizeAndType() throws IOException
	{
		String path = "Gallery84375/gallery_581625_182190_84375/sand.jpg";
		Uri uri = Uri.parse(PROVIDER + path);
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals("sand.jpg", row.getString(row.getColumnIndex("_display_name")));
			// _size must equal the asset's full byte count as read from AssetManager.
			assertEquals(ShareTest.read(app.getAssets().open(path)).length, row.getLong(row.getColumnIndex("_size")));
			assertEquals("image/jpeg", row.getString(row.getColumnIndex("mime_type")));
		}
		assertEquals("image/jpeg", resolver.getType(uri));
	}

	@Test
	public void aUriThatNamesNoAssetFailsWithTheAppsMessage() throws IOException
	{
		Uri uri = Uri.parse(PROVIDER + "Gallery84375/gallery_581625_182190_84375/missing.jpg");
		try {
			resolver.openInputStream(uri);
			fail();
		} catch (FileNotFoundException e) {
			// The failure message is unable_to_open_file formatted with the whole URI.
			assertEquals(app.getString(R.string.unable_to_open_file, uri), e.getMessage());
		}
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			row.moveToFirst();
			// For a path that is no asset, the row has no _size column (index -1), but it still
			// gives the last path segment as the display name.
			assertEquals(-1, row.getColumnIndex("_size"));
			assertEquals("missing.jpg", row.getString(row.getColumnIndex("_display_name")));
		}
	}
}
