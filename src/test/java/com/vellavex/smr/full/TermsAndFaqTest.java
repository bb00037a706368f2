/*
 * Starts Terms and Faq with the key extra they read, then checks the page each one loads into its
 * WebView and what its one button does. With key 1, accepting records a row in terms and opens
 * MainActivity; with key 2, the key the side menu sends, the button only closes the screen.
 */
package com.vellavex.smr.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J5 Terms, J6 FAQ. */
public class TermsAndFaqTest extends AppTest {

	<T extends Faq> T show(Class<T> type, int key) {
		// The bound T extends Faq lets Terms go through this helper too, so both share the tcc and
		// cancelbtn ids.
		return Robolectric.buildActivity(type, new Intent(app, type).putExtra("key", key)).setup().get();
	}

	static String page(Faq screen) {
		// Reads the data last passed to loadData on the tcc WebView.
		return shadowOf((WebView) screen.findViewById(R.id.tcc)).getLastLoadData().data;
	}

	@Test
	public void acceptingTheTermsIsRecordedAndOpensTheList() {
		Terms terms = show(Terms.class, 1);
		assertTrue(page(terms).contains("Terms and Conditions"));
		// Going back before accepting must record nothing.
		terms.onBackPressed();
		assertEquals(0, count("select * from terms"));

		terms = show(Terms.class, 1);
		// With key 1 the cancelbtn button reads Accept, and clicking it records one terms row and
		// opens MainActivity.
		Button accept = terms.findViewById(R.id.cancelbtn);
		assertEquals("Accept", accept.getText());
		click(terms, R.id.cancelbtn);
		assertEquals(1, count("select * from terms"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void termsFromTheMenuOnlyShowAndClose() {
		Terms terms = show(Terms.class, 2);
		click(terms, R.id.cancelbtn);
		assertTrue(terms.isFinishing());
		assertEquals(null, shadowOf(terms).getNextStartedActivity());
		assertEquals(0, count("select * from terms"));
	}

	@Test
	public void faqShowsItsTextAndOkCloses() {
		Faq faq = show(Faq.class, 2);
		assertTrue(page(faq).contains(app.getString(R.string.Faq)));
		click(faq, R.id.cancelbtn);
		assertTrue(faq.isFinishing());
		assertEquals(null, shadowOf(faq).getNextStartedActivity());
	}
}
