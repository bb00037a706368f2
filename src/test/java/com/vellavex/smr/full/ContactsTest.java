/*
 * Robolectric tests that drive the SMR contacts screen, the phone-contact picker and the call-log
 * picker through their views, then check the SmrContacts, SmrMessages and SmrDraftMsg tables and
 * the list adapters. Each test first seeds phone SMS, phone contacts, call-log rows or SMR
 * contacts, then opens a screen, because the screens read that data when they load. The shared
 * helpers press "+" and choose a source, type into the manual-entry dialog, and hold AsyncTasks in
 * a list so a test can run them at a moment it picks.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavex.adapter.ContactPickerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12 SMR contacts, J13 picking from the phone's contacts, J14 from the call log. */
public class ContactsTest extends AppTest {

	SmrContactActivity openContacts() {
		// The idle() call lets work queued while the screen starts finish before the caller reads
		// its list.
		SmrContactActivity contacts = Robolectric.buildActivity(SmrContactActivity.class).setup().get();
		idle();
		return contacts;
	}

	/** "+", then the source at index which of "Pick Contact from". */
	static void pickFrom(SmrContactActivity contacts, int which) {
		// As the tests use it, index 0 opens the phone-contact picker, 1 the call-log picker and 2
		// the manual-entry dialog.
		click(contacts, R.id.smrAddButton);
		assertEquals("Pick Contact from", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	static void enterManually(String number) {
		AlertDialog manual = dialog();
		((EditText) ((LinearLayout) shadowOf(manual).getView()).getChildAt(1)).setText(number);
		manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ListView list(Activity screen, int id) {
		return screen.findViewById(id);
	}

	/**
	 * Three SMS to one number in three spellings, with types 1, 2 and 3, show how an import splits
	 * them: types 1 and 2 go to SmrMessages and type 3 goes to SmrDraftMsg.
	 */
	@Test
	public void manualNumberIsCheckedAddedWithItsSmsAndRemoved() {
		// With deleteinbox set, the imported SMS are taken off the phone, so only the message from
		// the other number is left (phoneCount is 1).
		smr.execSQL("insert into settings(deleteinbox) values(1)");
		phoneSms("555-123-4567", "in the inbox", "1");
		phoneSms("5551234567", "sent earlier", "2");
		phoneSms("5551234567", "my draft", "3");
		phoneSms("5559999999", "someone else", "1");
		SmrContactActivity contacts = openContacts();

		pickFrom(contacts, 2);
		// Seven digits are rejected with a toast and nothing is stored.
		enterManually("1234567");
		assertEquals("Invalid Mobile Number", toast());
		enterManually("555-123-4567");
		// The dashes are stripped, so the number is stored as the ten digits 5551234567.
		assertEquals(1, count("select * from SmrContacts where number='5551234567'"));
		assertEquals(2, count("select * from SmrMessages"));
		assertEquals(1, count("select * from SmrMessages where message='sent earlier' and smstype='2'"));
		assertEquals(1, count("select * from SmrDraftMsg where DraftMessage='my draft'"));
		assertEquals(1, phoneCount(null));
		ListView list = list(contacts, R.id.smrListView);
		assertEquals(1, list.getAdapter().getCount());

		pickFrom(contacts, 2);
		// After "+91" and the dashes are dropped, the last ten digits equal the stored number, so
		// this counts as a duplicate and the row count stays at 1.
		enterManually("+91 555-123-4567");
		assertEquals("Mobile Number already exists", toast());
		assertEquals(1, count("select * from SmrContacts"));

		contextMenu(list.getChildAt(0));
		// Removing a contact also deletes its messages and drafts, so the sum of all three tables
		// drops to 0.
		pick("Remove Smr Contact", true);
		assertEquals(0, count("select * from SmrContacts") + count("select * from SmrMessages")
				+ count("select * from SmrDraftMsg"));
		assertEquals(0, list.getAdapter().getCount());
		click(contacts, R.id.backButton);
		// Leaving by the back button reports RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
	}

	@Test
	public void pickingFromThePhonesContactsImportsTheChosenOne() {
		phoneContact("Bob", "5552222222", "2");
		phoneContact("Alice", "5551111111", "1");
		phoneSms("5551111111", "hi from alice", "1");
		contact("5553333333");
		// After formatting is dropped, this number matches the existing SMR contact, so the picker
		// offers only the other two phone contacts.
		phoneContact("Carol", "+1 555-333-3333", "3");
		SmrContactActivity contacts = openContacts();
		pickFrom(contacts, 0);
		// The request is peeked before next() so the same intent can be handed back through
		// receiveResult below.
		Intent request = shadowOf(contacts).peekNextStartedActivityForResult().intent;
		SmrContactPicker picker = next(contacts, SmrContactPicker.class);

		ListView list = list(picker, R.id.pickListView);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.searchView)).setText("bo");
		assertEquals(1, list.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.searchView)).setText("");
		click(picker, R.id.pickButton);
		// Picking with nothing ticked is refused with a toast.
		assertEquals("Select atleast one Contact", toast());
		list.getChildAt(0).performClick();
		click(picker, R.id.pickButton);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Arrays.asList("Alice"), result.getStringArrayListExtra("result"));
		// Names and numbers come back in two parallel lists, "result" and "result1", with matching
		// indexes.
		assertEquals(Arrays.asList("5551111111"), result.getStringArrayListExtra("result1"));

		// Delivering the result imports the chosen number and its phone SMS, and the new contact
		// appears at row 1, after the SMR contact that was already there.
		shadowOf(contacts).receiveResult(request, Activity.RESULT_OK, result);
		idle();
		assertEquals(1, count("select * from SmrMessages where message='hi from alice'"));
		assertEquals("Alice", ((TextView) list(contacts, R.id.smrListView).getChildAt(1)
				.findViewById(R.id.contactName)).getText().toString());
	}

	@Test
	public void aContactTickedAgainIsPickedOnceAndUntickedWhole() {
		phoneContact("Alice", "5551111111", "1");
		SmrContactActivity contacts = openContacts();
		pickFrom(contacts, 0);
		SmrContactPicker picker = next(contacts, SmrContactPicker.class);
		ListView list = list(picker, R.id.pickListView);
		list.getChildAt(0).performClick();
		((EditText) picker.findViewById(R.id.searchView)).setText("al");
		idle();
		list.getChildAt(0).performClick();
		// A second tick must not add a second entry, and the untick that follows must remove the
		// number entirely; otherwise the pick below would not find an empty selection.
		list.getChildAt(0).performClick();
		click(picker, R.id.pickButton);
		assertEquals("Select atleast one Contact", toast());
		list.getChildAt(0).performClick();
		((EditText) picker.findViewById(R.id.searchView)).setText("");
		idle();
		list.getChildAt(0).performClick();
		click(picker, R.id.pickButton);
		// After a tick, a filter change and another click, the number comes back exactly once.
		assertEquals(Arrays.asList("5551111111"), shadowOf(picker).getResultIntent().getStringArrayListExtra("result1"));
	}

	void call(String... numbers) {
		for (String number : numbers) {
			ContentValues call = new ContentValues();
			call.put("number", number);
			// Each call-log row carries only a number, which is all the call-log picker reads in
			// these tests.
			app.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
		}
	}

	/** Holds each AsyncTask back until the test runs it. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask started from now on is only added to the list; nothing runs until
		// runTasks is called.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	static void runTasks(List<Runnable> held) {
		// Tasks are taken from the front, and emptiness is rechecked each time, so a task queued
		// by a running task also runs.
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
	}

	@Test
	public void listsTakeTheirRowsOnlyWhenTheLoadIsDone() {
		contact("5551111111");
		phoneContact("Bob", "5552222222", "2");
		call("5553333333");
		List<Runnable> held = holdTasks();
		ListView contacts = list(Robolectric.buildActivity(SmrContactActivity.class).setup().get(), R.id.smrListView);
		ListView picker = list(Robolectric.buildActivity(SmrContactPicker.class).setup().get(), R.id.pickListView);
		ListView callLog = list(Robolectric.buildActivity(SmrCallLogActivity.class).setup().get(), R.id.pickListViewCallLog);
		// Running only the background work leaves all three adapters empty, because the rows are
		// handed over in the part that is posted back to the main looper.
		runTasks(held);
		assertEquals(0, contacts.getAdapter().getCount() + picker.getAdapter().getCount()
				+ callLog.getAdapter().getCount());
		idle();
		// The total is 3: one SMR contact, one phone contact and one call-log number.
		assertEquals(3, contacts.getAdapter().getCount() + picker.getAdapter().getCount()
				+ callLog.getAdapter().getCount());
	}

	@Test
	public void screensClosedWhileTheirTaskRunsLetItFinish() {
		contact("5551111111");
		call("5553333333");
		List<Runnable> held = holdTasks();
		// The screens are destroyed before their held tasks run; the tasks must still finish
		// without error, and the SMR contact row stays.
		Robolectric.buildActivity(SmrContactActivity.class).setup().destroy();
		Robolectric.buildActivity(SmrCallLogActivity.class).setup().destroy();
		runTasks(held);
		idle();
		assertEquals(1, count("select * from SmrContacts"));
	}

	@Test
	public void pickerRowsCanBeDrawnInAnyOrder() {
		ListView list = list(Robolectric.buildActivity(SmrContactPicker.class).setup().get(), R.id.pickListView);
		ArrayList<String> numbers = new ArrayList<String>(Arrays.asList("5551111111", "5552222222", "5553333333"));
		// The adapter is built by hand with three numbers, three empty values in the fourth list,
		// and the picker's list as the parent.
		ContactPickerAdapter adapter = new ContactPickerAdapter(app, numbers, numbers,
				new ArrayList<String>(Arrays.asList("", "", "")), list, "SelectMode");
		// Row 2 is drawn before rows 0 and 1 have ever been drawn, and ticking it must select just
		// its own number in the static SelectedNumber list.
		CheckBox box = adapter.getView(2, null, list).findViewById(R.id.contactSelect);
		box.setChecked(true);
		assertEquals(Arrays.asList("5553333333"), ContactPickerAdapter.SelectedNumber);
		// A newly inflated view for the same row reads its ticked state back from the selection.
		box = adapter.getView(2, null, list).findViewById(R.id.contactSelect);
		assertTrue(box.isChecked());
	}

	@Test
	public void callLogOffersNumbersThatAreNotYetSmrContacts() {
		contact("5551111111");
		// The two spellings of 5553333333 are shown once, and 5551111111 is already an SMR
		// contact, so the list has 2 rows.
		call("555-333-3333", "5551111111", "5554444444", "5553333333");
		SmrContactActivity contacts = openContacts();
		pickFrom(contacts, 1);
		SmrCallLogActivity callLog = next(contacts, SmrCallLogActivity.class);
		ListView list = list(callLog, R.id.pickListViewCallLog);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) callLog.findViewById(R.id.searchViewCallLog)).setText("444");
		assertEquals(1, list.getAdapter().getCount());
		click(callLog, R.id.pickButtonCallLog);
		assertEquals("Select atleast one Contact", toast());
		list.getChildAt(0).performClick();
		click(callLog, R.id.pickButtonCallLog);
		assertEquals(Arrays.asList("5554444444"),
				shadowOf(callLog).getResultIntent().getStringArrayListExtra("result1"));
		// A successful pick returns the number and finishes the call-log screen.
		assertTrue(callLog.isFinishing());
	}
}
