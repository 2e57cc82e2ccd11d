/*
 * Stores SparseItems at integer indexes in a fixed-capacity array that is allocated on the first
 * in-range put. size is one past the highest index that has ever been given a non-null value.
 */
package com.mivorio.dev628627.app649760;

import java.util.Arrays;

public final class SparseItemArray implements SparseItemMap {

    private int capacity;
    private int size;
    private SparseItem[] items;

    public SparseItemArray() {
        this(10);
    }

    public SparseItemArray(int length) {
        this.capacity = length;
    }

    @Override
    public final SparseItem get(int n) {
        if (n >= 0 && n < size && this.items != null) {
            return this.items[n];
        }
        return null;
    }

    @Override
    public final void put(int n, SparseItem value) {
        // Indexes outside 0..capacity-1 are dropped without notice. With capacity 10, put(3, x)
        // makes size 4 and get(1) returns null; a later put(3, null) keeps size at 4.
        if (n >= 0 && n < this.capacity) {
            if (this.items == null) {
                this.items = new SparseItem[this.capacity];
            }
            this.items[n] = value;
            if (value != null && n >= this.size) {
                this.size = n + 1;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        }
        final SparseItemArray sparseArray = (SparseItemArray)obj;
        // Capacity is not compared, and an array that was never allocated differs from an
        // allocated one.
        return Equality.equal(this.size, sparseArray.size) && Arrays.equals(this.items, sparseArray.items);
    }

    @Override
    public final int hashCode() {
        return HashCodes.combine(this.size + 851, this.items);
    }

    @Override
    public final String toString() {
        String s = this.getClass().getName() + "{";
        // If items was never allocated, size is 0, so the loop never reads it.
        for (int i = 0; i < this.size; ++i) {
            if (i > 0) {
                s += ", ";
            }
            if (this.items[i] == null) {
                s = s + i + ":" + "null";
            } else {
                s = s + i + ":" + this.items[i].toString();
            }
        }
        return s + "}";
    }
}
