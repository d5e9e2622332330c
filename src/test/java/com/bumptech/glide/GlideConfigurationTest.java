package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In Glide's package, where Glide shows the decode format it was built with.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void theManifestsGlideModuleAsksForFullColour()
	{
		assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
	}
}
