/*
 * Sends one SMS per start command and tracks its outcome. For type "Send" it first records an
 * outgoing row in SmrMessages and takes the highest sno as lastRowId; otherwise lastRowId comes
 * from the intent extras. Every send adds a queuedSms row linking that message and contact. The
 * queuedSms sno rides in the sent and delivered broadcasts, so the sent receiver can map a result
 * back to its message and rewrite its smstime. Updates go to the message screen's handlers only
 * while isDisplayMessage is set.
 */
package com.vellavex.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.vellavex.smr.full.DatabaseHelper;
import com.vellavex.smr.full.SmrDisplayMessage;

import java.util.ArrayList;

public class SendSmsService extends Service {
	/**
	 * Gates both handler messages to the message screen.
	 */
	public static boolean isDisplayMessage=false;
	/**
	 * Hold the current command's extras, so each start overwrites the previous values; the
	 * receivers take number and sno from each broadcast rather than from these.
	 */
	int contactId=0,lastRowId=0;
	boolean receiversRegistered=false;
	String phoneNumber="",message="",type="";
	DatabaseHelper db;
	SQLiteDatabase sdb;
	@Override
	public IBinder onBind(Intent intent) {
		return null; }
	@Override
	public void onCreate() {
		try {
			// Opened once per service instance and shared by sendSMS and the receivers'
			// StatusUpdate calls.
			db = new DatabaseHelper(this, "smr.db", null, 1);
			sdb=db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate();}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Bundle bundle=intent.getExtras();
			// For a missing key, getInt returns 0 and getString returns null.
			contactId=bundle.getInt("contactId");
			phoneNumber=bundle.getString("phoneNumber");
			message=bundle.getString("message");
			type=bundle.getString("type");
			lastRowId=bundle.getInt("lastRowId");
		} catch (Exception e) {
			e.printStackTrace();
			// A restart without the intent or its extras has nothing to send, so the previous
			// command's message isn't sent again.
			return START_NOT_STICKY;}
		sendSMS();
		return super.onStartCommand(intent, flags, startId);}
	private void sendSMS() {
		if (type.equals("Send")) {
			ContentValues v=new ContentValues();
			v.put("ContactId", contactId);
			v.put("message", message);
			// smstime keeps the placeholder "Sending..." until the sent receiver writes the send
			// time or "Failed to Sent" into it.
			v.put("smstime", "Sending...");
			v.put("smstype", "2");
			v.put("smsStatus", "1");
			v.put("smsSendTime", String.valueOf(System.currentTimeMillis()));
			sdb.insert("SmrMessages", null, v);
			// Reads the highest sno, taken as the new row's id; for example, rows 1 to 41 give
			// lastRowId 41.
			Cursor cursor=sdb.rawQuery("select sno from SmrMessages order by sno desc limit 1", null);
			if (cursor.getCount()!=0) {	
				cursor.moveToFirst();
				lastRowId=cursor.getInt(0);
			}
			cursor.close();
			// Lets an open message screen show the pending message at once, with "Sending..." as
			// its time.
			NotifyWrapperSms(message, "Sending...", "2","1");								
		}
		ContentValues mValues=new ContentValues();
		mValues.put("smsId", lastRowId);
		mValues.put("contactId", contactId);
		// Each send gets its own queuedSms row, so results are tracked per attempt.
		sdb.insert("queuedSms", null, mValues);
		int queuedSmsNo = 0;
		Cursor mCursor=sdb.rawQuery("select sno from queuedSms order by sno desc limit 1", null);
		if (mCursor.getCount()!=0) {
			mCursor.moveToFirst();
			queuedSmsNo=mCursor.getInt(0);}
		mCursor.close();
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		Intent sentIntent = new Intent(SENT);
		sentIntent.putExtra("number", phoneNumber);
		sentIntent.putExtra("sno", queuedSmsNo);
		Intent deliveryIntent = new Intent(DELIVERED);
		deliveryIntent.putExtra("number", phoneNumber);
		deliveryIntent.putExtra("sno", queuedSmsNo);
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(message);
		int numParts = parts.size();
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < numParts; i++) {
			// The request code is the queuedSms sno, so sends with different snos get distinct
			// PendingIntents that keep their own extras, while all parts of one send share the
			// same one.
			sentIntents.add(PendingIntent.getBroadcast(this, queuedSmsNo,sentIntent, PendingIntent.FLAG_ONE_SHOT));
			deliveryIntents.add(PendingIntent.getBroadcast(this, queuedSmsNo,deliveryIntent, PendingIntent.FLAG_ONE_SHOT));}	
		// The receivers are registered once per service instance; each result carries its sno, so
		// the two serve every send.
		if (!receiversRegistered) {
		receiversRegistered=true;
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String mPhone="";
				int sno = 0;
				try {
					Bundle b=intent.getExtras();
					mPhone=b.getString("number");
					sno=b.getInt("sno");
				} catch (Exception e) {
					e.printStackTrace();}
				// Any result other than RESULT_OK, such as a radio or service error code, counts
				// as a failure.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS Sent to "+mPhone,Toast.LENGTH_SHORT).show();
					// Stores the send time in milliseconds as smstime, replacing "Sending...".
					StatusUpdate(String.valueOf(System.currentTimeMillis()),sno);
					break;
				default:
					Toast.makeText(getBaseContext(), "Failed to Sent "+mPhone,Toast.LENGTH_SHORT).show();
					StatusUpdate("Failed to Sent",sno);
					break;}}},new IntentFilter(SENT));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				String mPhone="";
				try {
					Bundle b=intent.getExtras();
					mPhone=b.getString("number");
				} catch (Exception e) {
					e.printStackTrace();}
				// Only OK and CANCELED produce a toast; other delivery codes show nothing.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS delivered to "+mPhone,Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), "SMS not delivered to "+mPhone,Toast.LENGTH_SHORT).show();
					break;}}},new IntentFilter(DELIVERED));}
		// Each part is paired with the entry at the same index in both intent lists.
		sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents,deliveryIntents);
	}
	/**
	 * Packs the message, time and type with the current lastRowId and contactId, and posts them
	 * only while isDisplayMessage is set.
	 */
	private void NotifyWrapperSms(String msg,String time,String type,String status) {
		Message message=new Message();
		Bundle b=new Bundle();
		b.putString("message", msg);
		b.putString("time", time);
		b.putString("type", type);
		b.putInt("lastRowId", lastRowId);
		b.putInt("mContactId", contactId);
		message.setData(b);
		if (isDisplayMessage) {
		new Handler(SmrDisplayMessage.notifyWrapperSmsCallback).sendMessage(message);}}
	private void StatusUpdate(String time,int sno) {
		// Finds which SmrMessages row and contact the result belongs to; if no queuedSms row has
		// that sno, nothing is updated or posted.
		Cursor cursor=sdb.rawQuery("select * from queuedSms where sno="+sno, null);
		if (cursor.getCount()!=0) {
			cursor.moveToFirst();
			// Matching both sno and ContactId changes a row only while it still belongs to the
			// queued contact.
			sdb.execSQL("update SmrMessages set smstime='"+time+"' "
			+"where sno="+cursor.getInt(cursor.getColumnIndex("smsId"))+""
			+" and ContactId="+cursor.getInt(cursor.getColumnIndex("contactId")));
			Message message=new Message();
			Bundle b=new Bundle();
			b.putInt("smsId", cursor.getInt(cursor.getColumnIndex("smsId")));
			b.putString("time", time);
			b.putInt("mContactId", cursor.getInt(cursor.getColumnIndex("contactId")));
			message.setData(b);
			if (isDisplayMessage) {
			new Handler(SmrDisplayMessage.statusUpdateCallback).sendMessage(message);}}
		cursor.close();}}
