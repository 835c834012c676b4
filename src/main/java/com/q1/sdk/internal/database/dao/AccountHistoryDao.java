/*
 * Stores saved logins in the shared history database through a single DAO instance. Rows are
 * converted by AccountHistory's toContentValues and fromCursor. insert replaces a row that
 * collides with an existing one, delete removes rows by account, and getAll reads every row back
 * ordered by the dt column.
 */
package com.q1.sdk.internal.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.q1.sdk.internal.database.HistoryDatabaseHelper;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved logins in the history database, one row per account.
 */
public class AccountHistoryDao {
    /**
     * volatile lets double-checked locking in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AccountHistoryDao instance;

    private AccountHistoryDao() {
    }

    public static AccountHistoryDao getInstance() {
        if (instance == null) {
            synchronized (AccountHistoryDao.class) {
                if (instance == null) {
                    instance = new AccountHistoryDao();
                }
            }
        }
        return instance;
    }

    /**
     * Saving an account again replaces its row (password and time).
     */
    public void insert(AccountHistory history) {
        SQLiteDatabase db = HistoryDatabaseHelper.getInstance().getWritableDatabase();
        // CONFLICT_REPLACE drops the old row that conflicts on the table's unique key and inserts
        // the new values in its place.
        db.insertWithOnConflict(AccountHistory.tableName, null, history.toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String account) {
        SQLiteDatabase db = HistoryDatabaseHelper.getInstance().getWritableDatabase();
        // An account with no row deletes nothing. The value is bound as an argument, not spliced
        // into the SQL.
        db.delete(AccountHistory.tableName, "account = ?", new String[]{account});
    }

    /**
     * Every saved account, the most recent login first; empty when there is none.
     */
    public List<AccountHistory> getAll() {
        List<AccountHistory> list = new ArrayList<>();
        SQLiteDatabase db = HistoryDatabaseHelper.getInstance().getReadableDatabase();
        // Null column, selection and grouping arguments read all columns of all rows.
        Cursor cursor = db.query(AccountHistory.tableName, null, null, null, null, null, "dt DESC");
        try {
            while (cursor.moveToNext()) {
                // Uses a new object per row, because fromCursor fills and returns the object it is
                // called on.
                list.add(new AccountHistory().fromCursor(cursor));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }
}
