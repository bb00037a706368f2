/*
 * Opens the app's SQLite database and, on creation, defines nine tables: the PIN table, contacts,
 * messages, drafts, queued and sent SMS, settings, and the terms table that LoginActivity checks.
 * Every statement uses "if not exists", so running onCreate again only adds tables that are
 * missing and keeps existing tables and their rows. closeAfterTasks lets callers close the
 * database without waiting for queued background work.
 */
package com.vellavex.smr.full;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public class DatabaseHelper extends SQLiteOpenHelper {

	Context con;

	// Constructor
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		con = context;
	}

	// creates Table
	@Override
	public void onCreate(SQLiteDatabase db) {
		// An SQLException in any statement skips the creates after it; the exception is only
		// printed, so the helper still opens with whatever tables were made.
		try {
				db.execSQL("create table if not exists password(pass text not null)");
				db.execSQL("create table if not exists SmrMyContact(name text,number text,mail text,birdhday text,notes text)");
				db.execSQL("create table if not exists terms(term text not null)");
				db.execSQL("create table if not exists settings(sno integer primary key autoincrement,mask integer,deleteinbox integer,vibrate integer,notification integer,notificationtone integer)");
				db.execSQL("create table if not exists queuedSms(sno integer primary key autoincrement,smsId integer,contactId integer)");
				db.execSQL("create table if not exists SmrContacts(sno integer primary key autoincrement,number text)");
				db.execSQL("create table if not exists SmrSentSms(sno integer primary key autoincrement,id text)");
				db.execSQL("create table if not exists SmrDraftMsg(sno integer primary key autoincrement,ContactId integer not null,DraftMessage text)");
				db.execSQL("create table if not exists SmrMessages(sno integer primary key autoincrement,ContactId integer not null,message text,smstime text,smstype text,smsStatus text,smsSendTime text)");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
		// Upgrading just reruns onCreate, so a newer version number adds new tables but leaves the
		// columns of existing tables unchanged.
		onCreate(db);
	}

	/**
	 * Closes the database on the AsyncTask executor, which runs tasks one after another, so a task
	 * started before this still has it open.
	 */
	public void closeAfterTasks() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// closeAfterTasks returns at once, and the close happens later on a background
				// thread.
				close();
				return null;
			}
		}.execute();
	}
}
