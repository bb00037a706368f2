/*
 * Opens SmrSettingsActivity and SmrMyContactActivity under Robolectric and checks that each
 * switch, dialog and restore step lands in the settings, SmrMessages, phone SMS and SmrMyContact
 * tables. Each test seeds the settings row it needs, clicks a view and answers the AlertDialog
 * that follows with answer. It then reads one column back with setting or counts rows.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vellavex.adapter.SmrSentSmsObserver;
import com.vellavex.service.AutoStartService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J15 settings and restore, J16 My Contact. */
public class SettingsTest extends AppTest {

	SmrSettingsActivity open() {
		SmrSettingsActivity settings = Robolectric.buildActivity(SmrSettingsActivity.class).setup().get();
		// Running the looper here means the activity's own load has finished before any click.
		idle();
		return settings;
	}

	static void answer(int button) {
		// Presses one button of the latest dialog and runs the looper, so the next dialog or toast
		// that button leads to can be read.
		dialog().getButton(button).performClick();
		idle();
	}

	int setting(String column) {
		// Reads the column from the first settings row; simpleQueryForLong throws
		// SQLiteDoneException when the table is empty, and the column name is spliced into the
		// SQL, so only literal column names fit.
		return (int) smr.compileStatement("select " + column + " from settings").simpleQueryForLong();
	}

	@Test
	public void switchesAreStoredAndDeleteInboxAsksFirst() {
		smr.execSQL("insert into settings(mask, deleteinbox, vibrate, notification, notificationtone) values(0, 0, 0, 0, 0)");
		SmrSettingsActivity settings = open();
		// Turning deleteinbox on asks first: Cancel leaves the box unchecked and 0 stored, OK
		// stores 1, and turning it off again stores 0 without a dialog.
		click(settings, R.id.DeleteInboxSwitch);
		assertEquals("Delete Inbox Messages", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(((CheckBox) settings.findViewById(R.id.DeleteInboxSwitch)).isChecked());
		assertEquals(0, setting("deleteinbox"));
		click(settings, R.id.DeleteInboxSwitch);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, setting("deleteinbox"));
		click(settings, R.id.DeleteInboxSwitch);
		assertEquals(0, setting("deleteinbox"));

		// vibrate and notification are stored straight away, with no dialog.
		click(settings, R.id.vibrateSwitch);
		click(settings, R.id.notifSwitch);
		assertEquals(1, setting("vibrate"));
		assertEquals(1, setting("notification"));
	}

	@Test
	public void notificationToneIsPickedAndSet() {
		smr.execSQL("insert into settings(notificationtone) values(0)");
		SmrSettingsActivity settings = open();
		// Choosing a tone runs through two dialogs: OK on the first only toasts a prompt, then the
		// chooser plays the picked item and its OK stores the item's index, here 3.
		click(settings, R.id.textViewNotification);
		assertEquals("Notification Tone", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Choose Notification Tone", toast());
		// A ShadowMediaPlayer can only prepare a data source that has media info registered; a
		// duration of 500 and a preparation delay of 0 let isPlaying be true right after idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.vellavex.smr.full/"
				+ R.raw.demonstrative), new ShadowMediaPlayer.MediaInfo(500, 0));
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertTrue(settings.mediaPlayer.isPlaying());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, setting("notificationtone"));
	}

	@Test
	public void restoreCopiesMessagesBackWithoutTakingThemAgain() {
		smr.execSQL("insert into settings(deleteinbox) values(1)");
		// The service is started first, so the sent-SMS watcher is running while the restore
		// writes to the phone.
		Robolectric.buildService(AutoStartService.class).create().startCommand(0, 1);
		SmrSettingsActivity settings = open();
		// Restore needs a contact and then at least one SMR message; each missing piece ends in
		// its own toast.
		click(settings, R.id.textViewRestore);
		assertEquals("You don't hava SMR Contacts", toast());
		long alice = contact("5551234567");
		click(settings, R.id.buttonRestore);
		assertEquals("SMR Inbox is Empty", toast());

		message(alice, "received", "1", "1", "1700000000000");
		// The second message has the text "Failed to Sent" where a time would be, and it is still
		// expected back on the phone as type 2.
		message(alice, "never went", "2", "1", "Failed to Sent");
		click(settings, R.id.buttonRestore);
		assertEquals("Restore from", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(0);
		// The first source is chosen and confirmed, then removing the SMR inbox is confirmed; both
		// messages must then be on the phone and SmrMessages must be empty.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Remove SMR Inbox Messages", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Restored successfully", toast());
		assertEquals(2, phoneCount("address='5551234567' and date='1700000000000'"));
		assertEquals(1, phoneCount("type='2' and body='never went'"));
		assertEquals(0, count("select * from SmrMessages"));
		// isRestore must end up true, the state in which the watcher test shows it takes new sends
		// again.
		assertTrue(SmrSentSmsObserver.isRestore);
		settings.onBackPressed();
		// Leaving settings returns RESULT_OK, the result MainActivityTest shows makes the list
		// reload.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void myContactIsKeptAsOneRowAndShownAgain() {
		SmrSettingsActivity settings = open();
		// Both the text and the button open My Contact; saving finishes it, and a second save must
		// update the one row rather than add another.
		click(settings, R.id.textViewMyContact);
		SmrMyContactActivity mine = next(settings, SmrMyContactActivity.class);
		((EditText) mine.findViewById(R.id.myName)).setText("Me");
		((EditText) mine.findViewById(R.id.myMail)).setText("me@mail.example");
		click(mine, R.id.mySave);
		assertTrue(mine.isFinishing());

		click(settings, R.id.buttonMyContact);
		mine = next(settings, SmrMyContactActivity.class);
		assertEquals("me@mail.example", ((EditText) mine.findViewById(R.id.myMail)).getText().toString());
		((EditText) mine.findViewById(R.id.myMail)).setText("new@mail.example");
		click(mine, R.id.mySave);
		assertEquals(1, count("select * from SmrMyContact where name='Me' and mail='new@mail.example'"));
		assertEquals(1, count("select * from SmrMyContact"));
	}
}
