/*
 * Stores and retrieves SparseItem values by integer index.
 */
package com.mivorio.dev628627.app649760;

public interface SparseItemMap {
    SparseItem get(int n);

    void put(int n, SparseItem value);
}
