package com.mivorio.dev628627.app649760;

import java.util.Arrays;

/**
 * Hash code helpers.
 */
public final class HashCodes {
    /** Combines a seed with the hash of the items, so equal seeds and equal items give equal codes. */
    public static int combine(int seed, Object[] items) {
        return 31 * seed + Arrays.hashCode(items);
    }
}
