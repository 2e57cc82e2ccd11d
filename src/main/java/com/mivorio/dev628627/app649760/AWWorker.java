package com.mivorio.dev628627.app649760;

/**
 * Largest texture size that the GPU takes, as MaxTextureSizeLinearLayout records it.
 */
public final class AWWorker {
    public static int maxTextureWidth;
    public static int maxTextureHeight;
}
