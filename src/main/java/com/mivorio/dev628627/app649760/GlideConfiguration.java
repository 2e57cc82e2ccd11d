package com.mivorio.dev628627.app649760;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that has bitmaps decoded as ARGB_8888.
 */
public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Asks for full 32-bit colour.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
