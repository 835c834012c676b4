/*
 * Maps one saved login, an account and its password, to a row of the AccountHistory table, where
 * account is the primary key and dt holds milliseconds. toContentValues builds a row to write, and
 * fromCursor fills this object back from a row.
 */
package com.q1.sdk.internal.database.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AccountHistory implements IEntity<AccountHistory> {
	public static final String tableName = "AccountHistory";

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (account text primary key, pwd text, dt INTEGER)");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old and new versions are ignored: the table is dropped and recreated, so stored history
		// is lost, not migrated.
		db.execSQL("drop table if exists " + tableName);
		createTable(db);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("account", account);
		cv.put("pwd", password);
		// dt is stamped at conversion time rather than taken from the timestamp field, so each
		// write records when it was saved.
		cv.put("dt", System.currentTimeMillis());
		return cv;
	}

	@Override
	public AccountHistory fromCursor(Cursor cursor) {
		account = cursor.getString(cursor.getColumnIndex("account"));
		password = cursor.getString(cursor.getColumnIndex("pwd"));
		timestamp = cursor.getLong(cursor.getColumnIndex("dt"));
		return this;
	}

	private String account;
	private String password;
	private long timestamp;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
