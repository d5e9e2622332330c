package landator.blue.interior.design;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{
    @Override
  public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for full 32-bit colour, 4 bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
