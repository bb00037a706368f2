/*
 * Robolectric tests of LoginActivity's keypad PIN flow: setting and confirming a new PIN, logging
 * in against the password table, the Change PIN menu, mailing a forgotten PIN through a local
 * GreenMail SMTP server, and an ad banner that waits for a network. type presses digit buttons
 * through DIGITS, hint reads the prompt shown in the PIN field, and storedPin reads the saved PIN
 * from the database. The SMTP host, port and password reach the app through system properties,
 * which are set before the screen is started.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/** J1 PIN setup, J2 login, J3 change PIN, J4 forgotten PIN by mail. */
public class LoginTest extends AppTest {

	/**
	 * Index i holds the button for digit i, so type() maps a character c to DIGITS[c - '0'], for
	 * example '7' to btn_input07.
	 */
	static final int[] DIGITS = { R.id.btn_input00, R.id.btn_input01, R.id.btn_input02,
			R.id.btn_input03, R.id.btn_input04, R.id.btn_input05, R.id.btn_input06,
			R.id.btn_input07, R.id.btn_input08, R.id.btn_input09 };

	LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void type(LoginActivity login, String pin) {
		for (char digit : pin.toCharArray()) {
			click(login, DIGITS[digit - '0']);
		}
	}

	static CharSequence hint(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.txt_password)).getHint();
	}

	String storedPin() {
		// simpleQueryForString reads the first column of the first row and throws
		// SQLiteDoneException if the table is empty.
		return smr.compileStatement("select pass from password").simpleQueryForString();
	}

	@Test
	public void newPinIsConfirmedStoredAndOpensTerms() {
		LoginActivity login = start();
		assertEquals("New 4 Digit PIN", hint(login));
		// Worked example: "19", then clear, then "15", then back leaves "1", and "234" completes
		// 1234, so the prompt turns to Confirm PIN.
		type(login, "19");
		click(login, R.id.btn_clear);
		type(login, "15");
		click(login, R.id.btn_back);
		type(login, "234");
		assertEquals("Confirm PIN", hint(login));
		type(login, "1234");
		assertEquals("1234", storedPin());
		Intent terms = shadowOf(login).getNextStartedActivity();
		assertEquals(Terms.class.getName(), terms.getComponent().getClassName());
		// After a first setup, the Terms screen is opened with key 1.
		assertEquals(1, terms.getIntExtra("key", 0));
	}

	@Test
	public void mismatchedConfirmationStartsOverAndChangePinIsDisabled() {
		LoginActivity login = start();
		RoboMenu menu = new RoboMenu(login);
		// The menu is built and prepared by hand; while no PIN is stored, its first item is
		// disabled.
		login.onCreateOptionsMenu(menu);
		login.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isEnabled());
		type(login, "1234");
		// A confirmation that differs returns to the New PIN prompt and stores nothing.
		type(login, "4321");
		assertEquals("PIN does not match", toast());
		assertEquals("New 4 Digit PIN", hint(login));
		assertEquals(0, count("select * from password"));
	}

	@Test
	public void loginOpensTermsUntilAcceptedThenTheList() {
		smr.execSQL("insert into password values('1234')");
		LoginActivity login = start();
		assertEquals("Enter 4 Digit PIN", hint(login));
		type(login, "9999");
		// A wrong PIN gives a toast and keeps the Enter prompt.
		assertEquals("Wrong PIN", toast());
		assertEquals("Enter 4 Digit PIN", hint(login));
		type(login, "1234");
		assertEquals(Terms.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// Once the terms are accepted, a correct PIN opens MainActivity and the login screen
		// finishes.
		smr.execSQL("insert into terms values('accepted')");
		login = start();
		type(login, "1234");
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void changePinAsksTheOldOneFirst() {
		smr.execSQL("insert into password values('1234')");
		LoginActivity login = start();
		RoboMenu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		login.onPrepareOptionsMenu(menu);
		assertEquals("Change PIN", menu.getItem(0).getTitle());
		assertTrue(menu.getItem(0).isEnabled());
		// Change PIN first asks for the old PIN, then a new one twice, then saves it and returns
		// to the Enter prompt.
		login.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Old PIN", hint(login));
		type(login, "4321");
		assertEquals("Wrong PIN", toast());
		type(login, "1234");
		assertEquals("New 4 Digit PIN", hint(login));
		type(login, "5678");
		type(login, "5678");
		assertEquals("PIN Changed Successfully", toast());
		assertEquals("5678", storedPin());
		assertEquals("Enter 4 Digit PIN", hint(login));
	}

	@Test
	public void adBannerWaitsForANetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back; a null active network means offline.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LinearLayout ads = start().findViewById(R.id.adViewLayoutLogin);
		idleFor(5);
		// After 5 seconds offline, no banner has been added.
		assertEquals(0, ads.getChildCount());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		idleFor(5);
		// Once a network is back, another 5 seconds is enough for the screen to add the AdView.
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}

	@Test
	public void closedScreensStopWaitingForANetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// After destroy, no network-wait runnable may still be pending on the screen's handler;
		// each screen below is checked the same way.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().destroy().get();
		assertFalse(login.handler.hasCallbacks(login.runnable));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
		assertFalse(main.handler.hasCallbacks(main.runnable));
		SmrContactActivity contacts = Robolectric.buildActivity(SmrContactActivity.class).setup().destroy().get();
		assertFalse(contacts.handler.hasCallbacks(contacts.runnable));
		SmrContactPicker picker = Robolectric.buildActivity(SmrContactPicker.class).setup().destroy().get();
		assertFalse(picker.handler.hasCallbacks(picker.runnable));
		SmrCallLogActivity callLog = Robolectric.buildActivity(SmrCallLogActivity.class).setup().destroy().get();
		assertFalse(callLog.handler.hasCallbacks(callLog.runnable));
		SmrSettingsActivity settings = Robolectric.buildActivity(SmrSettingsActivity.class).setup().destroy().get();
		assertFalse(settings.handler.hasCallbacks(settings.runnable));
		// The conversation screen needs a contact id to start.
		Intent open = new Intent(app, SmrDisplayMessage.class).putExtra("contactId", (int) contact("5551234567"));
		SmrDisplayMessage conversation = Robolectric.buildActivity(SmrDisplayMessage.class, open).setup().destroy().get();
		assertFalse(conversation.handler.hasCallbacks(conversation.runnable));
	}

	@Test
	public void forgottenPinIsMailedToMyContact() throws Exception {
		// The SMTP server accepts a user whose password matches smr.smtp.password.
		GreenMail mailServer = new GreenMail(ServerSetupTest.SMTP).withConfiguration(
				GreenMailConfiguration.aConfig().withUser("pin.sender@mail.example", "s3cret"));
		mailServer.start();
		System.setProperty("smr.smtp.host", "127.0.0.1");
		System.setProperty("smr.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("smr.smtp.password", "s3cret");
		try {
			smr.execSQL("insert into password values('2468')");
			smr.execSQL("insert into SmrMyContact(mail) values('me@mail.example')");
			LoginActivity login = start();
			login.findViewById(R.id.lockView).performLongClick();
			idle();
			AlertDialog forget = dialog();
			assertEquals("Forget PIN", shadowOf(forget).getTitle());
			forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The mail is sent off the main thread, so the test waits up to 10 seconds for it to
			// arrive.
			assertTrue(mailServer.waitForIncomingEmail(10000, 1));
			MimeMessage mail = mailServer.getReceivedMessages()[0];
			assertEquals("me@mail.example", mail.getAllRecipients()[0].toString());
			assertEquals("SMR PIN : 2468", GreenMailUtil.getBody(mail).trim());
			assertEquals("PIN was sent your registered Email address", awaitToast());

			// An address containing a space cannot be sent to, so a failure toast is shown.
			smr.execSQL("update SmrMyContact set mail='me@mail example'");
			login.findViewById(R.id.lockView).performLongClick();
			idle();
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Failed to sent", awaitToast());

			smr.execSQL("update SmrMyContact set mail='me@mail.example'");
			// With the server stopped, sending fails the same way.
			mailServer.stop();
			login.findViewById(R.id.lockView).performLongClick();
			idle();
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Failed to sent", awaitToast());
		} finally {
			// The server is stopped even when an assertion fails, which frees its port for other
			// tests.
			mailServer.stop();
		}
	}

	/** The toast that the mail thread shows next. */
	static String awaitToast() throws InterruptedException {
		int before = ShadowToast.shownToastCount();
		// Polls up to 200 × 50 ms = 10 seconds, running the main looper each time, because the
		// mail thread's toast only shows once its posted work runs there; if none appears, the
		// last toast shown is returned.
		for (int i = 0; i < 200 && before == ShadowToast.shownToastCount(); i++) {
			Thread.sleep(50);
			idle();
		}
		return toast();
	}
}
