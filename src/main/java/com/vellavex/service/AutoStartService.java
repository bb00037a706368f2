package com.vellavex.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.vellavex.adapter.SmrSentSmsUpserver;

/**
 * Keeps SmrSentSmsUpserver registered on the phone's SMS store while the app runs.
 */
public class AutoStartService extends Service {

	SmrSentSmsUpserver smrSentSmsUpserver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		smrSentSmsUpserver = new SmrSentSmsUpserver(new Handler(), this);
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
				smrSentSmsUpserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(smrSentSmsUpserver);
		super.onDestroy();
	}
}
