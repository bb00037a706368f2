/*
 * Drives MainActivity under Robolectric and checks the conversation list and the side menu against
 * the app's database, which each test fills through the inherited helpers before it calls start.
 * The list tests ask the adapter for rows and check the contact name, the last message, the unread
 * count and the smiley's image span. The menu tests click entries on menuView and check which
 * activity or dialog follows. The list only changes once the looper runs, so each step that
 * changes data is followed by idle, idleFor or frame before anything is read.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.service.AutoStartService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J7 conversation list, J8 side menu. */
public class MainActivityTest extends AppTest {

	/**
	 * Builds and sets up the activity, then lets queued work run with idleFor(1), so the list load
	 * it starts has finished before a test reads the adapter.
	 */
	MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(1);
		return main;
	}

	/**
	 * Asks the adapter for a fresh view of the position instead of reading the list's children, so
	 * a row can be checked even if the list has not laid it out.
	 */
	static View row(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.mainListView);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEachContactsLastMessageAndUnreadCount() {
		// Alice's two messages carry "0" in the fourth argument and Bob's carries "1", and the
		// rows expect an unread count of 2 for Alice and an empty count for Bob; Alice's newest
		// time is later than Bob's, so she comes first.
		long alice = contact("5551111111");
		long bob = contact("5552222222");
		phoneContact("Alice", "5551111111", "7");
		message(alice, "first", "1", "0", "1700000000000");
		message(bob, "from bob", "1", "1", "1700000000001");
		message(alice, "last :-)", "1", "0", "1700000000002");

		MainActivity main = start();
		// The spinner shown for the first load must be a TransparentProgressDialog and must
		// already be closed once start returns.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof TransparentProgressDialog);
		assertFalse(spinner.isShowing());
		// After start, exactly one settings row with mask=0 and deleteinbox=1 is expected.
		assertEquals(1, count("select * from settings where mask=0 and deleteinbox=1"));
		assertEquals(AutoStartService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		ListView list = main.findViewById(R.id.mainListView);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(main, 0);
		assertEquals("Alice", text(first, R.id.contactName));
		assertEquals("last :-)", text(first, R.id.contactNumber));
		assertEquals("2", text(first, R.id.listCount));
		// The ":-)" in the last message is expected to become exactly one ImageSpan, which is why
		// the row text is read as Spanned.
		Spanned shown = (Spanned) ((TextView) first.findViewById(R.id.contactNumber)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		View second = row(main, 1);
		assertEquals("5552222222", text(second, R.id.contactName));
		assertEquals("", text(second, R.id.listCount));

		// Clicking the second row opens SmrDisplayMessage for Bob; his id travels as an int extra,
		// so comparing it with the long id only holds while ids fit in an int.
		shadowOf(list).performItemClick(1);
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(SmrDisplayMessage.class.getName(), conversation.getComponent().getClassName());
		assertEquals(bob, conversation.getIntExtra("contactId", 0));

		// A newer message for Bob plus an OK result from the conversation must make the activity
		// reload, which moves Bob to the top with "new" as his last text.
		message(bob, "new", "1", "0", "1700000000003");
		shadowOf(main).receiveResult(conversation, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("new", text(row(main, 0), R.id.contactNumber));

		// After the reload the first child is Bob's thread, so deleting it must remove all his
		// messages and leave one row.
		contextMenu(list.getChildAt(0));
		pick("Delete Thread", true);
		assertEquals(0, count("select * from SmrMessages where ContactId=?", String.valueOf(bob)));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aThreadWithoutItsContactTakesNoOtherThreadsName() {
		// Contact id 99 has no contact row, yet its thread must be listed with an empty name
		// rather than with Alice's name from the other row.
		message(99, "orphan", "1", "1", "1700000000000");
		long alice = contact("5551111111");
		phoneContact("Alice", "5551111111", "7");
		message(alice, "hi", "1", "1", "1700000000001");
		MainActivity main = start();
		assertEquals("Alice", text(row(main, 0), R.id.contactName));
		assertEquals("", text(row(main, 1), R.id.contactName));
	}

	@Test
	public void aReloadSwapsTheListInWhenDoneAndClosesEachSpinner() {
		MainActivity main = start();
		ListView list = main.findViewById(R.id.mainListView);
		message(contact("5551111111"), "hi", "1", "1", "1700000000000");
		// Two reload requests arrive through the static callback before the looper runs; the
		// adapter must keep the old, empty list until idle and then show the one new thread, and
		// neither request may leave its spinner showing.
		MainActivity.callback.handleMessage(null);
		MainActivity.callback.handleMessage(null);
		assertEquals(0, list.getAdapter().getCount());
		idle();
		assertEquals(1, list.getAdapter().getCount());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}

	@Test
	public void sideMenuSlidesOutAndBack() {
		MainActivity main = start();
		View menuView = main.menuView;
		int menuWidth = menuView.getWidth();
		assertTrue(menuWidth > 0);
		// At rest the scroll view is scrolled by the menu's full width, which hides the menu; a
		// scroll of 0 means the menu is fully out.
		assertEquals(menuWidth, main.scrollView.getScrollX());

		// The menu button, back while the menu is open, the hardware menu key and the home entry
		// each toggle the slide; frame follows each one so the scroll view reaches its end
		// position.
		click(main, R.id.menubutton);
		frame(main);
		assertEquals(0, main.scrollView.getScrollX());
		main.onBackPressed();
		frame(main);
		assertEquals(menuWidth, main.scrollView.getScrollX());

		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		frame(main);
		assertEquals(0, main.scrollView.getScrollX());
		menuView.findViewById(R.id.homeButton).performClick();
		frame(main);
		assertEquals(menuWidth, main.scrollView.getScrollX());

		// Back with the menu closed asks to exit instead of sliding anything.
		main.onBackPressed();
		idle();
		assertEquals("Are you sure to exit?", shadowOf(dialog()).getMessage());
	}

	@Test
	public void sideMenuEntriesOpenTheirScreens() {
		MainActivity main = start();
		shadowOf(main).getNextStartedService();
		// Contacts is reached through both its text and its button, and both must open
		// SmrContactActivity.
		menuEntry(main, R.id.textViewContact);
		assertEquals(SmrContactActivity.class.getName(), started(main));
		menuEntry(main, R.id.buttonContact);
		assertEquals(SmrContactActivity.class.getName(), started(main));
		menuEntry(main, R.id.ButtonSettings);
		assertEquals(SmrSettingsActivity.class.getName(), started(main));
		menuEntry(main, R.id.buttonFaq);
		assertEquals(Faq.class.getName(), started(main));
		menuEntry(main, R.id.textViewTC);
		// Terms opened from the menu carry key 2, the case TermsAndFaqTest checks only shows the
		// page and closes.
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(Terms.class.getName(), terms.getComponent().getClassName());
		assertEquals(2, terms.getIntExtra("key", 0));
		menuEntry(main, R.id.buttonAbout);
		assertEquals("   About Us", shadowOf(dialog()).getTitle());
		menuEntry(main, R.id.buttonExit);
		assertEquals("Are you sure to exit?", shadowOf(dialog()).getMessage());
		// Confirming the exit dialog must finish the activity.
		dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void newMessageNeedsAnSmrContact() {
		MainActivity main = start();
		// With no SMR contact the new-message entry only toasts; once a contact exists, the text
		// entry opens a "Message to" chooser whose first item opens that contact's conversation.
		menuEntry(main, R.id.buttonNewMsg);
		assertEquals("You don't hava SMR Contacts", toast());

		long alice = contact("5551111111");
		menuEntry(main, R.id.textViewNewMsg);
		assertEquals("Message to", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(0);
		idle();
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(SmrDisplayMessage.class.getName(), conversation.getComponent().getClassName());
		assertEquals(alice, conversation.getIntExtra("contactId", 0));
	}

	@Test
	public void maskIsStoredAndHidesTheText() {
		message(contact("5551111111"), "secret", "1", "1", "1700000000000");
		MainActivity main = start();
		// Each click toggles the stored mask, and while it is on the last-message text of every
		// row is blank.
		menuEntry(main, R.id.maskSwitch);
		assertEquals(1, count("select * from settings where mask=1"));
		assertEquals("", text(row(main, 0), R.id.contactNumber));
		menuEntry(main, R.id.maskSwitch);
		assertEquals(1, count("select * from settings where mask=0"));
		assertEquals("secret", text(row(main, 0), R.id.contactNumber));
	}

	/** Lets the slide run its course and draws a frame, where the scroll view takes its steps. */
	static void frame(MainActivity main) {
		idleFor(1);
		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor's own size, so the window must already be laid out; a width
		// or height of 0 would make createBitmap throw.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void menuEntry(MainActivity main, int id) {
		// Clicks the entry on the menu view whether the menu is slid out or not, then idles so the
		// dialog, toast or started activity it leads to is in place.
		main.menuView.findViewById(id).performClick();
		idleFor(1);
	}

	static String started(Activity from) {
		// Takes the next started activity off the queue; if nothing was started this throws a
		// NullPointerException instead of failing an assertion.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}
}
