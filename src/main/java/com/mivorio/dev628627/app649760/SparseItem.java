package com.mivorio.dev628627.app649760;

/**
 * A value that SparseItemArray stores; two items are equal when their values are.
 */
public final class SparseItem {
    public final Object value;

    public SparseItem(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SparseItem && Equality.equal(value, ((SparseItem) obj).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
