/*
 * Two nulls count as equal; otherwise the first argument's equals decides, so null never equals
 * non-null.
 */
package com.mivorio.dev628627.app649760;

/**
 * Null-safe equality tests.
 */
public final class Equality {
    public static boolean equal(int a, int b) {
        return a == b;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
