/*
 * Sends SMS_RECEIVED as an ordered broadcast carrying hand-built 3GPP PDUs and checks what the
 * app's receiver does with it. A message from a number matching an SMR contact must be stored in
 * SmrMessages, may raise a notification shaped by the settings row, and must not reach the
 * receiver registered in listenBelow. That receiver's passedOn count shows whether the broadcast
 * was aborted. Messages from other senders must pass through untouched.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** J11 receiving. */
public class SmsReceiverTest extends AppTest {

	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Counts broadcasts that got past the receivers above priority 0; it stays 0 when the app
	 * aborts them.
	 */
	int passedOn;

	/** An SMS-DELIVER PDU, as the radio hands it over, from an international number. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Written in order: an SMSC length of 0, meaning no SMSC address, a first octet of 4 for
		// SMS-DELIVER, the sender's length in digits rather than bytes, and type-of-address 0x91
		// for an international number.
		pdu.write(0);
		pdu.write(4);
		pdu.write(from.length());
		pdu.write(0x91);
		// Digits go in swapped pairs with F padding an odd count: "12345" becomes "12345F" and
		// then the bytes 0x21, 0x43 and 0xF5.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier 0 and data coding scheme 0 select the default 7-bit alphabet; a
		// fixed seven-byte timestamp follows.
		pdu.write(0);
		pdu.write(0);
		pdu.writeBytes(new byte[] { 0x42, 0x10, 0x11, 0x21, 0x43, 0x65, 0 });
		// The length counts characters, and each character's seven low bits are packed low bit
		// first: "Hi" needs (2*7+7)/8 = 2 bytes, 0x48 with the low bit of i (0x69) on top gives
		// 0xC8, and 0x69>>1 gives 0x34.
		pdu.write(text.length());
		byte[] septets = new byte[(text.length() * 7 + 7) / 8];
		for (int bit = 0; bit < text.length() * 7; bit++) {
			if ((text.charAt(bit / 7) >> (bit % 7) & 1) != 0) {
				septets[bit / 8] |= 1 << (bit % 8);
			}
		}
		pdu.writeBytes(septets);
		return pdu.toByteArray();
	}

	/** A receiver below SmsReceiver, which an aborted broadcast doesn't reach. */
	@Before
	public void listenBelow() {
		IntentFilter lower = new IntentFilter(SMS_RECEIVED);
		// Priority 0 places this receiver below the app's receiver, so an aborted broadcast leaves
		// passedOn unchanged.
		lower.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn++;
			}
		}, lower);
	}

	/** One SMS_RECEIVED broadcast with a PDU for each part. */
	static void receive(String from, String... parts) {
		// Each part becomes its own PDU in one intent, as a multipart message arrives, and the
		// format extra tells SmsMessage how to parse them.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		Intent sms = new Intent(SMS_RECEIVED).putExtra("pdus", pdus).putExtra("format", "3gpp");
		// The broadcast is ordered, so receivers run by priority and an abort stops every receiver
		// below.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		idle();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void smsFromAnSmrContactIsKeptNotifiedAndStopped() {
		// Vibrate, notification and tone are all 1, and Alice is stored with a plus, which matches
		// the international sender, so the notification can name her.
		smr.execSQL("insert into settings(mask, deleteinbox, vibrate, notification, notificationtone) values(0, 1, 1, 1, 1)");
		long alice = contact("5551234567");
		phoneContact("Alice", "+15551234567", "7");
		// The activity is taken through pause and resume before the SMS arrives, and its list must
		// show the new thread afterwards.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
		idle();

		receive("15551234567", "Hello there");
		assertEquals(1, count("select * from SmrMessages where ContactId=? and message='Hello there'"
				+ " and smstype='1' and smsStatus='0'", String.valueOf(alice)));
		assertEquals(0, passedOn);
		Notification notification = notifications().get(0);
		assertEquals("New Message Received", shadowOf(notification).getContentTitle());
		assertEquals("Message from Alice", shadowOf(notification).getContentText());
		assertEquals("android.resource://com.vellavex.smr.full/" + R.raw.abduction,
				notification.sound.toString());
		// Tone 1 must give the abduction sound and vibrate 1 a pattern of nine entries.
		assertEquals(9, notification.vibrate.length);
		assertEquals(1, ((ListView) main.findViewById(R.id.mainListView)).getAdapter().getCount());

		// The notification is expected to be cancelled again after idleFor(2).
		idleFor(2);
		assertEquals(0, notifications().size());
	}

	@Test
	public void everyPartOfALongSmsIsKept() {
		long alice = contact("5551234567");
		// Two parts in one broadcast become two stored messages, not one joined text.
		receive("15551234567", "part one", "part two");
		assertEquals(2, count("select * from SmrMessages where ContactId=?", String.valueOf(alice)));
		assertEquals(1, count("select * from SmrMessages where message='part two'"));
		assertEquals(0, passedOn);
	}

	@Test
	public void otherSendersAndShortCodesAreLeftAlone() {
		// Neither sender matches the stored contact, so nothing is stored or notified and both
		// broadcasts reach the lower receiver.
		contact("5550012345");
		receive("15559999999", "Not for SMR");
		receive("12345", "Short code");
		assertEquals(0, count("select * from SmrMessages"));
		assertEquals(2, passedOn);
		assertEquals(0, notifications().size());
	}

	@Test
	public void notificationFollowsTheSettings() {
		// With notification off nothing is shown; once it is on, the title counts the two messages
		// received, the text falls back to the number because no phone contact names it, and tone
		// 0 and vibrate 0 give the default sound and no vibration.
		smr.execSQL("insert into settings(mask, deleteinbox, vibrate, notification, notificationtone) values(0, 1, 0, 0, 0)");
		contact("5551234567");
		receive("15551234567", "Quiet");
		assertEquals(1, count("select * from SmrMessages"));
		assertEquals(0, notifications().size());

		smr.execSQL("update settings set notification=1");
		receive("15551234567", "Plain");
		Notification notification = notifications().get(0);
		assertEquals("2 New Message Received", shadowOf(notification).getContentTitle());
		assertEquals("Message from +15551234567", shadowOf(notification).getContentText());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		assertEquals(null, notification.vibrate);
	}
}
