/*
 * Robolectric tests for the conversation screen of a single SMR contact, covering message bubbles,
 * marking messages read, the saved draft, the character counter, the smiley popup, the message
 * context menu and text masking. They also follow sending through SendSmsService and its sent and
 * delivery PendingIntents. open() creates the contact once and starts the screen with its id.
 * startSendService installs the fake SMS binder from radio(), runs the service intent the screen
 * started, and returns the send that ShadowSmsManager recorded, which the tests then answer by
 * firing its PendingIntents.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellavex.service.SendSmsService;
import com.vellavex.wrapper.SmrMessageWrapper;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;

/** J9 conversation, J10 sending. */
public class ConversationTest extends AppTest {

	/**
	 * Contact id, where 0 means not yet created; open() reuses it so a second open shows the same
	 * conversation.
	 */
	long alice;

	ActivityController<SmrDisplayMessage> open(String unread) {
		alice = alice == 0 ? contact("5551234567") : alice;
		// The id goes in as an int extra, and "unread" is passed through as given ("1" or "").
		Intent intent = new Intent(app, SmrDisplayMessage.class).putExtra("contactId", (int) alice)
				.putExtra("unread", unread);
		ActivityController<SmrDisplayMessage> controller = Robolectric.buildActivity(
				SmrDisplayMessage.class, intent).setup();
		idle();
		return controller;
	}

	static ListView list(Activity conversation) {
		return conversation.findViewById(R.id.messageListView);
	}

	static View row(Activity conversation, int position) {
		// A fresh view is built from the adapter rather than taken from the list, so any position
		// can be checked whether it is laid out or not.
		return list(conversation).getAdapter().getView(position, null, list(conversation));
	}

	static String counter(Activity conversation) {
		return ((TextView) conversation.findViewById(R.id.textWatcher)).getText().toString();
	}

	@Test
	public void conversationShowsBubblesMarksReadAndKeepsTheDraft() {
		contact("5550000000");
		alice = contact("5551234567");
		phoneContact("Alice", "5551234567", "7");
		// The arguments are text, type, status and time: type 1 is drawn on the left, type 2 on
		// the right, and status "0" is unread until the screen opens.
		message(alice, "hello", "1", "0", "1700000000000");
		message(alice, "hi back", "2", "1", "1700000000001");
		smr.execSQL("insert into SmrDraftMsg(ContactId, DraftMessage) values(?, 'draft')",
				new Object[] { alice });
		ActivityController<SmrDisplayMessage> controller = open("1");
		SmrDisplayMessage conversation = controller.get();

		assertEquals("Alice<5551234567>",
				((TextView) conversation.findViewById(R.id.smsHeader)).getText().toString());
		assertEquals(2, list(conversation).getAdapter().getCount());
		assertEquals(Gravity.LEFT, gravity(row(conversation, 0)));
		assertEquals(Gravity.RIGHT, gravity(row(conversation, 1)));
		assertEquals(0, count("select * from SmrMessages where smsStatus='0'"));

		EditText box = conversation.findViewById(R.id.sendMessage);
		View send = conversation.findViewById(R.id.messageSend);
		assertEquals("draft", box.getText().toString());
		// The counter reads remaining/parts: "draft" has 5 characters, so 160 - 5 = 155 are left
		// in part 1, and an empty box shows 160/0 with send disabled.
		assertEquals("155/1", counter(conversation));
		assertTrue(send.isEnabled());
		box.setText("");
		assertEquals("160/0", counter(conversation));
		assertFalse(send.isEnabled());

		click(conversation, R.id.buttonSmileys);
		PopupWindow smileys = shadowOf((Application) app).getLatestPopupWindow();
		assertTrue(smileys.isShowing());
		ViewGroup grid = (ViewGroup) smileys.getContentView();
		// The smiley grid has 4 rows of 5, and tapping one inserts ":-) " with a single ImageSpan
		// over it, then closes the popup.
		assertEquals(4, grid.getChildCount());
		assertEquals(5, ((ViewGroup) grid.getChildAt(0)).getChildCount());
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(":-) ", box.getText().toString());
		assertEquals(1, box.getText().getSpans(0, 4, ImageSpan.class).length);
		assertFalse(smileys.isShowing());
		click(conversation, R.id.buttonSmileys);
		// With the popup open, back only closes the popup and leaves the screen running.
		conversation.onBackPressed();
		assertFalse(shadowOf((Application) app).getLatestPopupWindow().isShowing());
		assertFalse(conversation.isFinishing());

		// Destroying the screen saves the box's text as the draft in place of the old one, and
		// reopening shows it again.
		controller.pause().stop().destroy();
		assertEquals(1, count("select * from SmrDraftMsg where DraftMessage=':-) '"));
		conversation = open("").get();
		assertEquals(":-) ", ((EditText) conversation.findViewById(R.id.sendMessage)).getText().toString());
	}

	static int gravity(View row) {
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.message_layout).getLayoutParams()).gravity;
	}

	@Test
	public void counterCountsPartsOf160Characters() {
		SmrDisplayMessage conversation = open("").get();
		EditText box = conversation.findViewById(R.id.sendMessage);
		// Worked numbers: 159 characters leave 1 in one part; 160 leave 0 in one part; 161 need a
		// second part, leaving 2 × 160 - 161 = 159.
		box.setText("a".repeat(159));
		assertEquals("1/1", counter(conversation));
		box.setText("a".repeat(160));
		assertEquals("0/1", counter(conversation));
		box.setText("a".repeat(161));
		assertEquals("159/2", counter(conversation));
	}

	@Test
	public void aResumedConversationShowsNewSms() {
		ActivityController<SmrDisplayMessage> controller = open("");
		controller.pause().resume();
		// An SMS from the number with a leading 1 still lands in this conversation while it is
		// resumed.
		SmsReceiverTest.receive("15551234567", "while paused");
		assertEquals(1, list(controller.get()).getAdapter().getCount());
	}

	@Test
	public void messageMenuAddsNumbersCopiesAndDeletes() {
		alice = contact("5551234567");
		message(alice, "call 98765432", "1", "1", "1700000000000");
		// A sent message whose time field is "Failed to Sent" is the only kind offered Resend.
		message(alice, "later", "2", "1", "Failed to Sent");
		SmrDisplayMessage conversation = open("").get();
		View first = list(conversation).getChildAt(0);

		assertFalse(contextMenu(first).contains("Resend"));
		pick("Copy Message Text", false);
		assertEquals("call 98765432", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		// The menu offers to add the digit run found in the text, and adding it again is refused
		// with a toast.
		assertTrue(contextMenu(first).contains("Add 98765432 to Contact"));
		pick("Add 98765432 to Smr Contact", false);
		assertEquals(1, count("select * from SmrContacts where number='98765432'"));
		contextMenu(first);
		pick("Add 98765432 to Smr Contact", false);
		assertEquals("Number already Exist", toast());

		assertTrue(contextMenu(list(conversation).getChildAt(1)).contains("Resend"));
		// Deleting removes the row from the table and from the list.
		pick("Delete Message", true);
		assertEquals(0, count("select * from SmrMessages where message='later'"));
		assertEquals(1, list(conversation).getAdapter().getCount());
	}

	@Test
	public void aReloadSwapsTheMessagesInWhenDoneAndClosesEachSpinner() {
		SmrDisplayMessage conversation = open("").get();
		message(alice, "new", "1", "0", "1700000000000");
		// Two reloads are queued through the static callback; the list keeps its old rows until
		// idle() delivers the new ones, and each reload's progress dialog must end up closed.
		SmrDisplayMessage.msgCallback.handleMessage(null);
		SmrDisplayMessage.msgCallback.handleMessage(null);
		assertEquals(0, list(conversation).getAdapter().getCount());
		idle();
		assertEquals(1, list(conversation).getAdapter().getCount());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}

	@Test
	public void aMessageWithItsContactImageCanBeSerialized() throws Exception {
		SmrMessageWrapper wrapper = new SmrMessageWrapper();
		wrapper.setSmrMessage("hi");
		// Bitmap is Parcelable, not Serializable, so this round trip shows the wrapper can be
		// serialized while an image is set.
		wrapper.setSmrImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(wrapper);
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("hi", ((SmrMessageWrapper) copy).getSmrMessage());
	}

	@Test
	public void maskedTextShowsOnDoubleTapForTenSeconds() {
		// With mask set, the text is drawn transparent; two taps show it in black, and after 11
		// seconds it is hidden again.
		smr.execSQL("insert into settings(mask) values(1)");
		alice = contact("5551234567");
		message(alice, "secret", "1", "1", "1700000000000");
		SmrDisplayMessage conversation = open("").get();
		TextView text = list(conversation).getChildAt(0).findViewById(R.id.message_text);
		assertEquals(Color.TRANSPARENT, text.getCurrentTextColor());
		text.performClick();
		text.performClick();
		assertEquals(Color.BLACK, text.getCurrentTextColor());
		idleFor(11);
		assertEquals(Color.TRANSPARENT, text.getCurrentTextColor());
	}

	@Test
	public void sendingRecordsTheMessageAndFollowsItsResult() throws Exception {
		SmrDisplayMessage conversation = open("").get();
		EditText box = conversation.findViewById(R.id.sendMessage);
		box.setText("hello there");
		click(conversation, R.id.messageSend);
		// Sending clears the box at once, before the service runs.
		assertEquals("", box.getText().toString());
		ShadowSmsManager.TextMultipartParams sent = startSendService(conversation);
		assertEquals("5551234567", sent.getDestinationAddress());
		assertEquals("hello there", sent.getParts().get(0));
		// The message is stored as type 2 with "Sending..." in its time field until the sent
		// intent fires.
		assertEquals(1, count("select * from SmrMessages where message='hello there' and smstype='2' and smstime='Sending...'"));
		assertEquals("Sending...", bottomText(conversation, 0));

		// A RESULT_OK on the sent intent shows a toast and replaces "Sending..." with a date of
		// the form dd-Month-yyyy followed by the time.
		sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
		idle();
		assertEquals("SMS Sent to 5551234567", toast());
		assertEquals(0, count("select * from SmrMessages where smstime='Sending...'"));
		assertTrue(bottomText(conversation, 0).matches("\\d\\d-\\w+-\\d{4} .*"));
		sent.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
		idle();
		assertEquals("SMS delivered to 5551234567", toast());

		box.setText("second");
		click(conversation, R.id.messageSend);
		sent = startSendService(conversation);
		// A generic failure marks the message "Failed to Sent", both in the row and in the table.
		sent.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();
		assertEquals("Failed to Sent 5551234567", toast());
		assertEquals("Failed to Sent", bottomText(conversation, 1));
		assertEquals(1, count("select * from SmrMessages where message='second' and smstime='Failed to Sent'"));

		contextMenu(list(conversation).getChildAt(1));
		// Resend puts "Sending..." back and starts the service again with type "Resend".
		pick("Resend", false);
		assertEquals(1, count("select * from SmrMessages where message='second' and smstime='Sending...'"));
		Intent resend = shadowOf(conversation).getNextStartedService();
		assertEquals("Resend", resend.getStringExtra("type"));
	}

	@Test
	public void oneSendResultGivesOneToastAndARestartSendsNothing() throws Exception {
		SmrDisplayMessage conversation = open("").get();
		EditText box = conversation.findViewById(R.id.sendMessage);
		radio();
		SendSmsService service = null;
		for (String text : new String[] { "one", "two" }) {
			box.setText(text);
			click(conversation, R.id.messageSend);
			Intent intent = shadowOf(conversation).getNextStartedService();
			// One service instance takes both start commands, so both sends share its state.
			service = service == null ? Robolectric.buildService(SendSmsService.class, intent).create().get() : service;
			service.onStartCommand(intent, 0, 1);
		}
		int toasts = ShadowToast.shownToastCount();
		// Only the last send's sent intent fires, and it must give exactly one toast and update
		// only "two", leaving "one" as "Sending...".
		shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
				.send(app, Activity.RESULT_OK, null);
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(1, count("select * from SmrMessages where smstime='Sending...'"));
		// A null intent is what Android passes when it restarts a service without redelivering its
		// intent; handling it must not add a row or send again.
		service.onStartCommand(null, 0, 2);
		assertEquals(1, count("select * from SmrMessages where message='two'"));
	}

	/** The phone's radio, which Robolectric lacks: an SMS service on subscription 1. */
	static void radio() {
		// Answers are chosen by return type because a proxy that returns null for an int or
		// boolean method throws NullPointerException when the value is unboxed.
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? (Object) false
						: method.getReturnType() == IBinder.class ? new Binder() : null);
		// The proxy is registered under the "isms" service name, so SmsManager finds a binder when
		// the service sends.
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	static ShadowSmsManager.TextMultipartParams startSendService(Activity conversation) {
		radio();
		Intent service = shadowOf(conversation).getNextStartedService();
		assertEquals(SendSmsService.class.getName(), service.getComponent().getClassName());
		// The service is created and given one start command with start id 1, then idle() lets the
		// send it posts run.
		Robolectric.buildService(SendSmsService.class, service).create().startCommand(0, 1);
		idle();
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	static String bottomText(Activity conversation, int position) {
		return ((TextView) row(conversation, position).findViewById(R.id.message_bottom_text)).getText().toString();
	}
}
