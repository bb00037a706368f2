/*
 * Serves every authority it is registered under from one in-memory SQLite database with three
 * tables, and picks the table by the URI's authority. Lookup and filter paths are answered by
 * matching the number in the last path segment against data1 of the phones table. Photo paths get
 * no cursor, and every other query runs the caller's selection and sort unchanged. Inserts and
 * deletes notify observers of the URI, so content observers can react; updates send no
 * notification.
 */
package com.vellavex.smr.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's SMS, contacts and call-log stores, which Robolectric lacks: one in-memory SQLite
 * database behind the three authorities, queried with the app's own selections.
 */
public class PhoneProvider extends ContentProvider {

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms(_id integer primary key autoincrement, address text, body text,"
				+ " date text, read text, type text, protocol text)");
		db.execSQL("create table calls(_id integer primary key autoincrement, number text, date integer)");
		db.execSQL("create table phones(_id integer primary key autoincrement, display_name text,"
				+ " data1 text, contact_id text)");
		return true;
	}

	private String table(Uri uri) {
		// Any authority other than sms and call_log falls to the phones table.
		switch (uri.getAuthority()) {
		case "sms":
			return "sms";
		case "call_log":
			return "calls";
		default:
			return "phones";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		// The caller's selection is ignored here and the number must equal data1 exactly, so how
		// the caller formats the number decides whether a contact is found.
		if (path.contains("/filter/") || path.startsWith("/phone_lookup/")) {
			return db.query("phones", projection, "data1=?", new String[] { uri.getLastPathSegment() },
					null, null, null);
		}
		if (path.endsWith("/photo")) {
			return null;
		}
		return db.query(table(uri), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The returned URI ends with the new row id; if the insert fails, SQLiteDatabase returns
		// -1 and the URI ends in -1.
		long id = db.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes on conversation paths change nothing, report zero rows and send no notification.
		if (uri.getPath().startsWith("/conversations")) {
			return 0;
		}
		int count = db.delete(table(uri), selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
