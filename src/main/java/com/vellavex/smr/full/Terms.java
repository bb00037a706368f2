package com.vellavex.smr.full;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The terms, shown on Faq's screen. With key 1 (a new PIN, or a login before they were accepted)
 * the user accepts them: a row in the terms table records it and MainActivity opens, so later
 * logins go straight to the list. With key 2 (the side menu) they are only shown.
 */
public class Terms extends Faq {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tv.loadData("<html><body><font color='white'>" + getString(R.string.Terms)
				+ "</font></body></html>", "text/html", "utf-8");
		if (key == 1) {
			ok.setText("Accept");
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DatabaseHelper db = new DatabaseHelper(getApplicationContext(),
							"smr.db", null, 1);
					ContentValues cv = new ContentValues();
					cv.put("term", "accepted");
					db.getWritableDatabase().insert("terms", null, cv);
					db.close();
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					finish();
				}
			});
		}
	}
}
