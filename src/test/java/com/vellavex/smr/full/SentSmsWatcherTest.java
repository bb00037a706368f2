/*
 * Checks the watcher that AutoStartService runs on the phone's SMS store. After startWatcher, sent
 * messages written to the phone provider must be copied into SmrMessages and recorded in
 * SmrSentSms. Each test writes phone SMS rows with phoneSms, idles so the change notification is
 * handled, and then counts rows on both sides.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.vellavex.adapter.SmrSentSmsObserver;
import com.vellavex.service.AutoStartService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J17 sent-SMS watcher. */
public class SentSmsWatcherTest extends AppTest {

	/** The watcher as MainActivity starts it through AutoStartService. */
	static void startWatcher() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(AutoStartService.class.getName(), service.getComponent().getClassName());
		// The service is started from the very intent the activity sent, so the test also fails if
		// MainActivity stops starting it.
		Robolectric.buildService(AutoStartService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void messagesSentFromThePhoneToAnSmrContactAreTakenOnce() {
		startWatcher();
		long alice = contact("5551234567");

		// A number written with a plus, a country code and spaces must still match the contact
		// stored as ten digits; with deleteinbox on, the copied message must also be gone from the
		// phone.
		phoneSms("+1 555 123 4567", "sent from the phone", "2");
		idle();
		assertEquals(1, count("select * from SmrMessages where ContactId=? and message='sent from the phone'"
				+ " and smstype='2' and smsStatus='1' and smstime='1700000000000'", String.valueOf(alice)));
		assertEquals(1, count("select * from SmrSentSms"));
		assertEquals(0, phoneCount(null));

		smr.execSQL("update settings set deleteinbox=0");
		phoneSms("5551234567", "kept on the phone", "2");
		idle();
		// A change notification with nothing new must not copy the same message a second time.
		app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		idle();
		assertEquals(1, count("select * from SmrMessages where message='kept on the phone'"));
		assertEquals(1, phoneCount(null));

		// A send to an unknown number and a received message are both ignored, so the count stays
		// at two.
		phoneSms("5559999999", "to someone else", "2");
		phoneSms("5551234567", "received on the phone", "1");
		idle();
		assertEquals(2, count("select * from SmrMessages"));
	}

	@Test
	public void onlyNewSendsAreTakenAndSmrsOwnOnlyOnce() {
		long alice = contact("5551234567");
		phoneSms("5551234567", "older, already imported", "2");
		startWatcher();
		smr.execSQL("update settings set deleteinbox=0");
		// A message already on the phone before the watcher started is not taken, even when a
		// change is reported.
		app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		idle();
		assertEquals(0, count("select * from SmrMessages"));

		// A send that SMR has already stored is recorded in SmrSentSms but not stored again, so
		// all three sends appear in SmrSentSms and each text once in SmrMessages.
		message(alice, "sent by SMR", "2", "1", "1700000000000");
		phoneSms("5551234567", "first", "2");
		phoneSms("5551234567", "second", "2");
		phoneSms("5551234567", "sent by SMR", "2");
		idle();
		assertEquals(1, count("select * from SmrMessages where message='first'"));
		assertEquals(1, count("select * from SmrMessages where message='second'"));
		assertEquals(1, count("select * from SmrMessages where message='sent by SMR'"));
		assertEquals(3, count("select * from SmrSentSms"));

		// While isRestore is false the watcher takes nothing; the later send, made with it back at
		// true, brings another check, and "restored" must still not appear.
		SmrSentSmsObserver.isRestore = false;
		phoneSms("5551234567", "restored", "2");
		idle();
		SmrSentSmsObserver.isRestore = true;
		phoneSms("5550000000", "elsewhere", "2");
		idle();
		assertEquals(0, count("select * from SmrMessages where message='restored'"));
	}
}
