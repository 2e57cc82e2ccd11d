/*
 * Abstract ContentProvider base that keeps a private ThreadLocal Boolean, giving each thread its
 * own flag.
 */
package com.mivorio.dev628627.app649760;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
