/*
 * Configures Glide to prefer ARGB_8888 decoding, giving full colour and alpha at higher memory
 * cost, and registers no extra components.
 */
package landator.blue.interior.design;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{
    @Override
  public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
