/*
 * Checks, once for each gallery that Screens.galleries supplies, three ways of sharing a photo: a
 * long press on the grid's third thumbnail, the viewer's share menu item, and a long press on the
 * viewer's photo. Each must send an ACTION_SEND for a JPEG whose content URI names the photo's
 * asset path. The bytes read back through that URI must equal the asset's own bytes. WallpaperTest
 * reuses read.
 */
package landator.blue.interior.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries()
	{
		return Screens.galleries();
	}

	private final String gallery;

	public ShareTest(String gallery)
	{
		this.gallery = gallery;
	}

	/**
	 * Reads the stream into memory in chunks of 8192 bytes and closes it even when a read fails.
	 * An empty stream gives an empty array.
	 */
	static byte[] read(InputStream in) throws IOException
	{
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Only -1 ends the loop. A read that returns 0 writes nothing and the loop reads
			// again.
			for (int n; (n = stream.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	/** The chooser that the screen started shares photo i of the gallery, which a receiving app reads whole. */
	private void assertSharesPhoto(Activity screen, int i) throws IOException
	{
		Intent share = Screens.chosen(screen, R.string.share_using);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());

		String path = Screens.photoPath(gallery, i);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider's authority followed by the asset path, so for i = 2 it ends
		// with photoPath(gallery, 2).
		assertEquals("content://landator.blue.interior.design.provider.FileAssetProvider/" + path, stream.toString());
		// Comparing whole byte arrays proves that the provider serves the same asset, not only a
		// URI that looks right.
		assertArrayEquals(read(screen.getAssets().open(path)), read(screen.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void theGridSharesTheLongPressedPhoto() throws Exception
	{
		Activity grid = Screens.open(gallery, new Intent()).get();
		// The third child view holds photo 2 while the list still starts at its first item, as it
		// does just after opening.
		Screens.choose(((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2), grid.getString(R.string.photo_context_menu_share));
		assertSharesPhoto(grid, 2);
	}

	@Test
	public void theViewersShareActionSharesTheCurrentPhoto() throws Exception
	{
		// The viewer screen is named after the gallery plus _Content, and index_position picks the
		// photo it opens on.
		Activity viewer = Screens.open(gallery + "_Content", new Intent().putExtra("index_position", 1)).get();
		shadowOf(viewer).clickMenuItem(R.id.share);
		assertSharesPhoto(viewer, 1);
	}

	@Test
	public void theViewersLongPressSharesTheCurrentPhoto() throws Exception
	{
		Activity viewer = Screens.open(gallery + "_Content", new Intent().putExtra("index_position", 2)).get();
		Screens.choose(Screens.page(viewer, Screens.photoPath(gallery, 2)).findViewById(R.id.photo), viewer.getString(R.string.photo_context_menu_share));
		assertSharesPhoto(viewer, 2);
	}
}
