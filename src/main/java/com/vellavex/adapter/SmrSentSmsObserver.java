package com.vellavex.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.vellavex.smr.full.DatabaseHelper;

/**
 * Watches the phone's SMS store. Each message that comes into it after this observer is made and
 * was sent to an SMR contact from another SMS app is taken into SmrMessages as a sent message, the
 * way ContactMessageTask imports messages, and its SMS id is recorded in SmrSentSms. The lastId
 * marker makes each message looked at once.
 */
public class SmrSentSmsObserver extends ContentObserver {

	/**
	 * False while SmrSettingsActivity restores messages to the phone's store, so they are not
	 * taken back.
	 */
	public static boolean isRestore = true;
	Context context;
	Uri smsUri = Uri.parse("content://sms");
	/** The highest SMS _id looked at; only rows above it are new. */
	long lastId = 0;

	public SmrSentSmsObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
		Cursor c = context.getContentResolver().query(smsUri, new String[] { "_id" }, null, null, "_id desc");
		if (c != null) {
			if (c.moveToFirst()) {
				lastId = c.getLong(0);
			}
			c.close();
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(smsUri, new String[] { "_id", "address", "body", "date", "type" },
				"_id>?", new String[] { String.valueOf(lastId) }, "_id asc");
		if (c == null) {
			return;
		}
		DatabaseHelper db = new DatabaseHelper(context, "smr.db", null, 1);
		SQLiteDatabase sdb = db.getWritableDatabase();
		while (c.moveToNext()) {
			lastId = c.getLong(c.getColumnIndexOrThrow("_id"));
			String address = c.getString(c.getColumnIndexOrThrow("address"));
			if (!isRestore || !"2".equals(c.getString(c.getColumnIndexOrThrow("type"))) || address == null) {
				continue;
			}
			String id = String.valueOf(lastId);
			String body = c.getString(c.getColumnIndexOrThrow("body"));
			String date = c.getString(c.getColumnIndexOrThrow("date"));
			// The same separator stripping and suffix match as SmsReceiver.
			address = address.replaceAll("[-.() ]", "");
			Cursor contact = sdb.rawQuery(
					"select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)",
					new String[] { address, address, "%" + address });
			if (address.length() > 7 && contact.moveToFirst()) {
				String contactId = contact.getString(contact.getColumnIndex("sno"));
				// The phone's copy of a message SMR itself sent (SendSmsService) within a minute
				// is not stored a second time.
				Cursor own = sdb.rawQuery("select * from SmrMessages where ContactId=? and smstype='2'"
						+ " and message=? and abs(?-smsSendTime)<=60000", new String[] { contactId, body, date });
				if (own.getCount() == 0) {
					ContentValues values = new ContentValues();
					values.put("ContactId", contactId);
					values.put("message", body);
					values.put("smstime", date);
					values.put("smstype", "2");
					values.put("smsStatus", "1");
					sdb.insert("SmrMessages", null, values);
				}
				own.close();
				ContentValues sent = new ContentValues();
				sent.put("id", id);
				sdb.insert("SmrSentSms", null, sent);
				Cursor settings = sdb.rawQuery("select deleteinbox from settings", null);
				if (settings.moveToFirst() && settings.getInt(0) == 1) {
					cr.delete(smsUri, "_id=?", new String[] { id });
				}
				settings.close();
			}
			contact.close();
		}
		db.close();
		c.close();
	}
}
