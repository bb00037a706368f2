/*
 * Opens smr.db for the life of the screen, fills the form from the first SmrMyContact row if one
 * exists, and on Save writes the fields back as that row before closing. hasRow chooses between
 * update and insert, so after the first save the table keeps a single row.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The user's own details, kept as the one row of SmrMyContact. LoginActivity mails a forgotten
 * PIN to its mail.
 */
public class SmrMyContactActivity extends Activity {

	DatabaseHelper db;
	SQLiteDatabase sdb;
	EditText myName, myNumber, myMail, myBirthday, myNotes;
	Button mySave, myBack;
	boolean hasRow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smr_my_contact);
		myName = (EditText) findViewById(R.id.myName);
		myNumber = (EditText) findViewById(R.id.myNumber);
		myMail = (EditText) findViewById(R.id.myMail);
		myBirthday = (EditText) findViewById(R.id.myBirthday);
		myNotes = (EditText) findViewById(R.id.myNotes);
		mySave = (Button) findViewById(R.id.mySave);
		myBack = (Button) findViewById(R.id.myBack);

		db = new DatabaseHelper(SmrMyContactActivity.this, "smr.db", null, 1);
		// Kept open until onDestroy, because the Save handler writes through sdb.
		sdb = db.getWritableDatabase();
		Cursor cursor = sdb.rawQuery("select * from SmrMyContact", null);
		if (cursor.moveToFirst()) {
			hasRow = true;
			myName.setText(cursor.getString(cursor.getColumnIndex("name")));
			myNumber.setText(cursor.getString(cursor.getColumnIndex("number")));
			myMail.setText(cursor.getString(cursor.getColumnIndex("mail")));
			// birdhday is the column name as the table has it; reads and writes both use it.
			myBirthday.setText(cursor.getString(cursor.getColumnIndex("birdhday")));
			myNotes.setText(cursor.getString(cursor.getColumnIndex("notes")));
		}
		cursor.close();

		mySave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();
				cv.put("name", myName.getText().toString());
				cv.put("number", myNumber.getText().toString());
				// Only the mail is trimmed; the other fields are saved as typed.
				cv.put("mail", myMail.getText().toString().trim());
				cv.put("birdhday", myBirthday.getText().toString());
				cv.put("notes", myNotes.getText().toString());
				if (hasRow) {
					// With no where clause every row is updated, which is the one row once it
					// exists.
					sdb.update("SmrMyContact", cv, null, null);
				} else {
					sdb.insert("SmrMyContact", null, cv);
				}
				Toast.makeText(getBaseContext(), "My Contact Saved", Toast.LENGTH_LONG).show();
				// The fields are not checked, so empty boxes save empty strings.
				finish();
			}
		});
		myBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closed here, after any Save has run.
		sdb.close();
		db.close();
		super.onDestroy();
	}
}
