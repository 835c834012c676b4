package com.q1.sdk.internal.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of a table of the history database.
 */
public interface IEntity<T> {
    /**
     * Column values for an insert. Their keys must match the table's column names.
     */
    ContentValues toContentValues();

    /**
     * Fills this object from the cursor's current row and returns it.
     */
    T fromCursor(Cursor cursor);
}
