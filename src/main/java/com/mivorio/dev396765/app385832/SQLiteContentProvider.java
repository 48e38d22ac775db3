package com.mivorio.dev396765.app385832;

import android.content.ContentProvider;

/**
 * Extension of ContentProvider that uses SQLiteDatabase.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Kept per thread, so one thread's transaction flag never affects another's.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
