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
 * Watches the phone's SMS store. When its newest message is one sent to an SMR contact from
 * another SMS app, it is taken into SmrMessages as a sent message, the way ContactMessageTask
 * imports messages; its SMS id goes into SmrSentSms so a change reported twice takes it once.
 */
public class SmrSentSmsUpserver extends ContentObserver {

	/**
	 * False while SmrSettingsActivity restores messages to the phone's store, so they are not
	 * taken back.
	 */
	public static boolean isRestore = true;
	Context context;

	public SmrSentSmsUpserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (!isRestore) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		Uri smsUri = Uri.parse("content://sms");
		Cursor c = cr.query(smsUri, new String[] { "_id", "address", "body", "date", "type" },
				null, null, "_id desc");
		if (c == null) {
			return;
		}
		if (c.moveToFirst() && "2".equals(c.getString(c.getColumnIndexOrThrow("type")))
				&& c.getString(c.getColumnIndexOrThrow("address")) != null) {
			String id = c.getString(c.getColumnIndexOrThrow("_id"));
			// The same separator stripping and suffix match as SmsReceiver.
			String address = c.getString(c.getColumnIndexOrThrow("address")).replaceAll("[-.() ]", "");
			DatabaseHelper db = new DatabaseHelper(context, "smr.db", null, 1);
			SQLiteDatabase sdb = db.getWritableDatabase();
			Cursor contact = sdb.rawQuery(
					"select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)",
					new String[] { address, address, "%" + address });
			Cursor taken = sdb.rawQuery("select * from SmrSentSms where id=?", new String[] { id });
			if (address.length() > 7 && contact.moveToFirst() && taken.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("ContactId", contact.getInt(contact.getColumnIndex("sno")));
				values.put("message", c.getString(c.getColumnIndexOrThrow("body")));
				values.put("smstime", c.getString(c.getColumnIndexOrThrow("date")));
				values.put("smstype", "2");
				values.put("smsStatus", "1");
				sdb.insert("SmrMessages", null, values);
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
			taken.close();
			db.close();
		}
		c.close();
	}
}
