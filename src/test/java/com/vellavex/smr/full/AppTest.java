/*
 * The base class for tests. Before each test it makes AsyncTasks run inline, routes the sms,
 * contacts and call log authorities to one PhoneProvider, opens the same smr.db the app opens, and
 * resets the app's static flags. The static helpers drive the main looper, dialogs and clicks; the
 * instance helpers put rows into smr.db or the phone stores and count them.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.vellavex.adapter.ContactPickerAdapter;
import com.vellavex.adapter.SmrSentSmsObserver;
import com.vellavex.receiver.SmsReceiver;
import com.vellavex.service.SendSmsService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What every test shares: the phone's stores (PhoneProvider), the app's database, AsyncTasks run
 * in place, and the app's static state as at a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Context app;
	SQLiteDatabase smr;
	PhoneProvider phone;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		// Each AsyncTask runs on the calling thread, so a task such as LoadContactTask finishes
		// before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		phone = Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		// One provider answers all three authorities, so SMS, contact and call log data share
		// phone.db.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", phone);
		ShadowContentResolver.registerProviderInternal("call_log", phone);
		smr = new DatabaseHelper(app, "smr.db", null, 1).getWritableDatabase();
		// Static fields outlive a single test, so each one is set back to the value the app starts
		// with.
		MainActivity.ClickListenerForScrolling.menuOut = false;
		SmsReceiver.SmrMainActivty = false;
		SmsReceiver.SmrDisplayMessageActivty = false;
		SendSmsService.isDisplayMessage = false;
		SmrSentSmsObserver.isRestore = true;
		ContactPickerAdapter.SelectedName = new ArrayList<String>();
		ContactPickerAdapter.SelectedNumber = new ArrayList<String>();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock forward, which fires delayed posts such as a 5000 ms retry
	 * when seconds is 5 or more.
	 */
	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idles after the click so any work the click posts has run before the test checks
		// anything.
		idle();
	}

	/** Opens the context menu of view, as a long press does, and returns its titles. */
	static List<String> contextMenu(View view) {
		view.performLongClick();
		// The context menu comes up as an AlertDialog list, which dialog() then returns.
		idle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < dialog().getListView().getAdapter().getCount(); i++) {
			titles.add(dialog().getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	/** Picks the item titled title from the open context menu, and, with yes, confirms it. */
	static void pick(String title, boolean yes) {
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				if (yes) {
					// The confirmation is the newest dialog, opened by the item click.
					dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					idle();
				}
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** The activity that from started last, started as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so the extras the caller set reach the new activity.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	long contact(String number) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		// Returns the new row id, or -1 if the insert fails.
		return smr.insert("SmrContacts", null, values);
	}

	void message(long contactId, String text, String type, String status, String time) {
		ContentValues values = new ContentValues();
		values.put("ContactId", contactId);
		values.put("message", text);
		values.put("smstype", type);
		values.put("smsStatus", status);
		values.put("smstime", time);
		// Same value as phoneSms's date. For a type "2" message with the same contact and text,
		// SmrSentSmsObserver's check gives abs(date - smsSendTime) = 0, inside its 60000 window.
		values.put("smsSendTime", "1700000000000");
		smr.insert("SmrMessages", null, values);
	}

	void phoneSms(String address, String body, String type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", "1700000000000");
		values.put("read", "1");
		values.put("type", type);
		// Inserted through the content resolver, so registered observers are notified.
		app.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	void phoneContact(String name, String number, String id) {
		// Written straight into the provider's phones table, bypassing the resolver.
		phone.db.execSQL("insert into phones(display_name, data1, contact_id) values(?,?,?)",
				new Object[] { name, number, id });
	}

	int count(String sql, String... args) {
		Cursor cursor = smr.rawQuery(sql, args);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	int phoneCount(String selection) {
		// Counts the rows in the provider's sms table that match selection; a null selection
		// counts all of them.
		Cursor cursor = phone.db.query("sms", null, selection, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
