/*
 * Opens the app's SQLite database "h.db" for account history and hands table creation and upgrades
 * to AccountHistory. One shared instance is built lazily from the SDK context, so that context
 * must exist before the first getInstance call.
 */
package com.q1.sdk.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.database.bean.AccountHistory;

public class HistoryDatabaseHelper extends SQLiteOpenHelper {
	private final static int VERSION = 1;

	private static volatile HistoryDatabaseHelper instance = null;

	public static HistoryDatabaseHelper getInstance() {
		if (instance == null) {
			synchronized (HistoryDatabaseHelper.class) {
				// The second null check under the lock stops two threads that both saw null from
				// each building a helper.
				if (instance == null) {
					instance = new HistoryDatabaseHelper(SdkInternal.getInstance().getContext());
				}
			}
		}
		return instance;
	}

	private HistoryDatabaseHelper(Context context) {
		super(context, "h.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AccountHistory.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any change of VERSION reaches here, and AccountHistory rebuilds its table empty.
		AccountHistory.upgradeTable(db, oldVersion, newVersion);
	}
}
