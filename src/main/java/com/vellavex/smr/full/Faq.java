/*
 * Shows the FAQ string resource as white HTML text in a WebView with a black background, plus one
 * button that closes the screen. If the screen was started with the int extra "key" set to 1, the
 * button opens MainActivity before finishing. The lifecycle and key-event overrides only call the
 * superclass.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

public class Faq extends Activity {

	Button ok;
	WebView tv;

	/**
	 * key stays 0 when the intent carries no extras, because the failed lookup is caught, and the
	 * button then only finishes.
	 */
	int key = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faq);
		ok = (Button) findViewById(R.id.cancelbtn);

		tv = (WebView) findViewById(R.id.tcc);
		tv.setBackgroundColor(Color.BLACK);
		String text;
		// The white font tag keeps the text readable on the black WebView background; loadData
		// reads the string as utf-8 HTML.
		text = "<html><body><font color='white'>" + getString(R.string.Faq)
				+ "</font></body></html>";
		tv.loadData(text, "text/html", "utf-8");

		try {
			key = getIntent().getExtras().getInt("key");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (key == 1) {
					Intent i = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(i);
				}
				finish();

			}
		});

	}

	
	@Override
	protected void onPause() 
	{
	 super.onPause();	
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);

	}

	@Override
	protected void onUserLeaveHint() {
			super.onUserLeaveHint();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
}
