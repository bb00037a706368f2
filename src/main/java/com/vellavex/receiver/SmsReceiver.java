/*
 * Handles incoming SMS broadcasts: each PDU whose sender, stripped of separators, matches a row in
 * SmrContacts is saved to SmrMessages, the broadcast is aborted, and a notification shaped by the
 * settings row is posted. onReceive opens the database, and AlertNotification reuses it through
 * the sdb field, so AlertNotification must run while that connection is open. Static flags tell
 * whether the main or message screen is showing; when one is set, that screen's handler is pinged
 * and the notification is cleared two seconds later. getContactName supplies a display name from
 * the device contacts, with the number as fallback.
 */
package com.vellavex.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.vellavex.smr.full.DatabaseHelper;
import com.vellavex.smr.full.LoginActivity;
import com.vellavex.smr.full.MainActivity;
import com.vellavex.smr.full.R;
import com.vellavex.smr.full.SmrDisplayMessage;

public class SmsReceiver extends BroadcastReceiver {
	private SQLiteDatabase sdb;
	/**
	 * Static so the delayed runnables in AlertNotification cancel through the manager assigned
	 * most recently.
	 */
	public static  NotificationManager nm;
	/**
	 * Only read in this class; AlertNotification checks them to decide which open screen to ping.
	 */
	public static boolean SmrDisplayMessageActivty=false;
	public static boolean SmrMainActivty=false;
	public static Handler handlerDelay=new Handler();
	public static NotificationCompat.Builder builder;
	private DatabaseHelper db;
	final SmsManager sms = SmsManager.getDefault();
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		try {
			db=new DatabaseHelper(context, "smr.db", null, 1);
			sdb=db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != bundle) {
			try {
				// A long SMS arrives as several PDUs; each is parsed and matched on its own, so a
				// matched multi-part message yields one stored row per part.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					// Removes dashes, dots, parentheses and spaces, e.g. "+1 (555) 123-4567"
					// becomes "+15551234567".
					String phoneNumber = currentMessage.getDisplayOriginatingAddress().replaceAll("[-.() ]", "");
					// Senders of seven characters or fewer, such as short codes, are skipped.
					if (phoneNumber.length()>7) {
						String message = currentMessage.getDisplayMessageBody();
						// match a stored number against the end of the sender address, or the sender as a suffix of a stored number
						Cursor c=sdb.rawQuery("select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)", new String[] {phoneNumber, phoneNumber, "%"+phoneNumber});
						if (c.getCount()!=0) {
							// When several contacts match, only the first row is used.
							c.moveToFirst();
							ContentValues v = new ContentValues();
							v.put("ContactId", c.getInt(c.getColumnIndex("sno")));
							v.put("message", message);
							v.put("smstime", String.valueOf(System.currentTimeMillis()));
							// smstype 1 marks an incoming message; smsStatus 0 is the value the
							// count query below selects.
							v.put("smstype", "1");
							v.put("smsStatus", "0");
							sdb.insert("SmrMessages", null, v);
							// Looked up with the cleaned number; an empty result means no device
							// contact matched.
							String nString=getContactName(phoneNumber, context);
							if (nString.equals("")) {
								nString=phoneNumber;
							}
							// Counts rows with smsStatus 0 across all contacts, including the one
							// just inserted, so the title shows the total, e.g. "3 New Message
							// Received".
							Cursor cursor=sdb.rawQuery("select * from SmrMessages where smsStatus='0'", null);
							String cCount="1";
							if (cursor.getCount()!=0) {
								cCount=String.valueOf(cursor.getCount());
							}
							cursor.close();
							AlertNotification(context, nString,cCount);
							
							// Stops lower-priority receivers of the ordered SMS broadcast from
							// receiving this message.
							this.abortBroadcast();
						}
						c.close();
					}	
				}
				// Closed once all PDUs are stored, so every part of a long SMS is kept.
				sdb.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the first settings row; when its notification column is 1, it builds and posts
	 * notification id 0 with the tone and vibration that row selects. It relies on sdb being open,
	 * which holds because onReceive calls it before closing.
	 */
	public void AlertNotification(Context context,String nString,String count) {
		Cursor cursor=sdb.rawQuery("select * from settings", null);
		if (cursor.getCount()!=0) {
			cursor.moveToFirst();
			if (cursor.getInt(cursor.getColumnIndex("notification"))==1) {
				String msgString = "New Message Received";
				if (!count.equals("1")) {
					msgString=count+" "+msgString;
				}
				Intent notificationIntent = new Intent(context, LoginActivity.class);
		        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // Nine values alternating 500 ms pauses and vibrations, about 4.5 seconds in
		        // total.
		        long[] pattern = {500, 500, 500, 500, 500,500, 500, 500, 500};
		        builder= new NotificationCompat.Builder(context);
		        builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setTicker("New Message Received");
				builder.setContentIntent(pIntent);
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);
				builder.setContentTitle(msgString);
				// Tones 1 to 11 pick a bundled raw resource; any other value, including 0, uses
				// the system default notification sound.
				switch (cursor.getInt(cursor.getColumnIndex("notificationtone"))) {
				case 1:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.abduction));
					break;
				case 2:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.alarm_frenzy));
					break;
				case 3:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.demonstrative));
					break;
				case 4:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.no_way));
					break;
				case 5:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.pedantic));
					break;
				case 6:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.served));
					break;
				case 7:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.sorted));
					break;
				case 8:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.springtime));
					break;
				case 9:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.surprise_on_a_spring));
					break;
				case 10:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.what_friends_are_for));
					break;	
				case 11:
					builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.your_turn));
					break;	
				default:
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					break;
				}	        		
        	   	if (cursor.getInt(cursor.getColumnIndex("vibrate"))==1) {
        	   		builder.setVibrate(pattern);
				}	        	   
        	   	builder.setContentText("Message from "+nString);
	            Notification n = builder.build();
		        // The fixed id 0 makes each new notification replace the previous one instead of
		        // stacking.
		        nm.notify(0, n);
			}
		}
		cursor.close();
		// The main screen's callback handler gets an empty message so it can refresh; the
		// notification is then cleared after two seconds.
		if (SmrMainActivty) {
			new Handler(MainActivity.callback).sendEmptyMessage(0);
			handlerDelay.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// The catch covers nm still being null when no notification was ever
						// posted.
						nm.cancelAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 2*1000);
		}
		// Same refresh-and-clear step for the message screen; if both flags are set, both steps
		// run.
		if (SmrDisplayMessageActivty) {
			new Handler(SmrDisplayMessage.msgCallback).sendEmptyMessage(0);
			handlerDelay.postDelayed(new Runnable() {	
				@Override
				public void run() {
					try {
						nm.cancelAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 2*1000);
		}
	}
	/**
	 * Queries the phone filter and then PhoneLookup with the same number. Each loop keeps the last
	 * row's name, so a second lookup with rows overwrites the first. Returns an empty string when
	 * neither lookup finds a row.
	 */
	private String getContactName(String number, Context context) {
	    ContentResolver cr = context.getContentResolver();
	    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
	    String[] projection={ContactsContract.Data.DISPLAY_NAME,ContactsContract.Data._ID};
	    Cursor c = cr.query(uri, projection, null, null, null);
	    String mName = "";
	    if (c != null) {
	    	while (c.moveToNext()) {
	    		mName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
	    	}
	    	c.close();
	    }
	    Uri ur = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
	    c = cr.query(ur, projection, null, null, null);
	    if (c != null) {
	    	while (c.moveToNext()) {
	    		mName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
	    	}
	    	c.close();
        	return mName;
	    }
	    return mName;
	}
}
