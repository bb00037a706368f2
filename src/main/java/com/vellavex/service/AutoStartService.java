/*
 * Registers an SmrSentSmsObserver on the phone's SMS store when the service is created and removes
 * it when the service is destroyed.
 */
package com.vellavex.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.vellavex.adapter.SmrSentSmsObserver;

/**
 * Keeps SmrSentSmsObserver registered on the phone's SMS store while the app runs.
 */
public class AutoStartService extends Service {

	SmrSentSmsObserver smrSentSmsObserver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The constructor records the highest SMS id present now, so only messages stored
		// afterwards are imported.
		smrSentSmsObserver = new SmrSentSmsObserver(new Handler(), this);
		// True also reports changes under child URIs of the SMS store.
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
				smrSentSmsObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate a killed service, and onCreate then registers a new
		// observer.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(smrSentSmsObserver);
		super.onDestroy();
	}
}
