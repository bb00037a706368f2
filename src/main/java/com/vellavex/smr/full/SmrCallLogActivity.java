/*
 * Shows the distinct numbers from the device call log, newest first, that are not already stored
 * in the local SmrContacts table, lets the user filter and tick them, and returns the chosen names
 * and numbers to the caller. onCreate opens the database, resets the adapter's static selection
 * lists, binds the adapter to the shared contact lists and starts LoadContactTask. That task reads
 * the call log in the background, resolves each new number to a contact name and id through
 * getcontactid, then fills the shown lists on the UI thread. The search box rebuilds parallel
 * filter lists on each change, and AdBanner keeps retrying every five seconds until a network is
 * available.
 */
package com.vellavex.smr.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.adapter.ContactPickerAdapter;
import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.service.UtilService;

import java.util.ArrayList;

public class SmrCallLogActivity extends Activity {
	
	Button buttonPick, buttonCancel;
	ListView listView;
	EditText searchView;
	ContactPickerAdapter pickerAdapter;
	/**
	 * Parallel lists: index i of all three describes one call-log number. The adapter holds these
	 * same objects, so they are filled in place with addAll rather than replaced.
	 */
	ArrayList<String> contactName = new ArrayList<String>();
	ArrayList<String> contactNumber = new ArrayList<String>();
	ArrayList<String> contactImageId = new ArrayList<String>();
	/**
	 * Parallel filtered copies, cleared and refilled on every text change.
	 */
	ArrayList<String> filterName = new ArrayList<String>();
	ArrayList<String> filterNumber = new ArrayList<String>();
	ArrayList<String> filterImageId = new ArrayList<String>();
	SQLiteDatabase sdb;
	DatabaseHelper db;
	/**
	 * mName and mId are written by getcontactid and read straight after it returns; src takes mId,
	 * or conbm when no contact id was found.
	 */
	String mName = "", mId = "", src = "", conbm = "";
	int textlength = 0;
	private TransparentProgressDialog transparentProgressDialog;
	/**
	 * The runnable re-enters AdBanner, which is how the offline retry loops.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			AdBanner();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_contact);
		listView = (ListView) findViewById(R.id.pickListViewCallLog);
		buttonPick = (Button) findViewById(R.id.pickButtonCallLog);
		buttonCancel = (Button) findViewById(R.id.cancelButtonCallLog);
		listView.setTextFilterEnabled(true);
		searchView = (EditText) findViewById(R.id.searchViewCallLog);
		AdBanner();
		try {
			db = new DatabaseHelper(SmrCallLogActivity.this, "smr.db", null, 1);
			sdb = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Fresh static selection lists, so choices from an earlier opening of this screen do not
		// leak into this result.
		ContactPickerAdapter.SelectedName = new ArrayList<String>();
		ContactPickerAdapter.SelectedNumber = new ArrayList<String>();

		pickerAdapter = new ContactPickerAdapter(getBaseContext(), contactName,
				contactNumber, contactImageId, listView, "SelectMode");

		listView.setAdapter(pickerAdapter);

		// The task's constructor shows the progress spinner, so it is built here on the UI thread.
		LoadContactTask loadContactTask = new LoadContactTask();
		loadContactTask.execute();

		buttonPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> returnname = ContactPickerAdapter.SelectedName;
				ArrayList<String> returnnumber = ContactPickerAdapter.SelectedNumber;
				// Names and numbers go back as two parallel ArrayList extras under "result" and
				// "result1"; with nothing selected the screen stays open.
				if (returnnumber.size() != 0) {
					Toast.makeText(getApplicationContext(),
							"You've selected Total " + returnnumber.size()
									+ " Contact(s).", Toast.LENGTH_LONG).show();
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", returnname);
					returnIntent.putExtra("result1", returnnumber);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Select atleast one Contact", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A row matches when its name or number contains the typed text, ignoring case.
				// Typing "55" keeps number "5551234" and any name containing "55"; empty text
				// keeps every row, since contains("") is true.
				textlength = searchView.getText().length();
				filterName.clear();
				filterNumber.clear();
				filterImageId.clear();
				for (int i = 0; i < contactName.size(); i++) {
					if (contactName
							.get(i)
							.toLowerCase()
							.contains(
									searchView.getText().toString()
											.toLowerCase())
							|| contactNumber
									.get(i)
									.toLowerCase()
									.contains(
											searchView.getText().toString()
													.toLowerCase()))

					{
						filterName.add(contactName.get(i));
						filterNumber.add(contactNumber.get(i));
						filterImageId.add(contactImageId.get(i));
					}
				}

				// The filtered view gets its own adapter over the filter lists; pickerAdapter
				// stays bound to the full lists.
				listView.setAdapter(new ContactPickerAdapter(getBaseContext(),
						filterName, filterNumber, filterImageId, listView,
						"SelectMode"));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Drops any pending ad retry so AdBanner does not run on a destroyed activity.
		handler.removeCallbacks(runnable);
		// Closed after any task that still uses the database.
		db.closeAfterTasks();
		super.onDestroy();
	}

	/**
	 * get contact name and id from number
	 */
	private void getcontactid(String number) {
		// Two lookups run in turn. Within each, the last row read wins, and any row from the
		// second query overwrites the first.
		ContentResolver cr = getContentResolver();
		Uri uri1 = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };
		Cursor cursor = cr.query(uri1, projection, null, null, null);
		// Reset so that a number with no match gives empty values instead of the previous number's
		// name and id.
		mName = "";
		mId = "";
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mName = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				mId = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
			}
			cursor.close();
		}
		// also look the number up through PhoneLookup; a match here overrides the one above
		Uri uri2 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		cursor = cr.query(uri2, projection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mName = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				mId = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
			}
			cursor.close();
		}
		// An empty mId means neither lookup matched.
		if (mId.equals("")) {
			src = conbm;
		} else {
			src = mId;
		}
	}

	/**
	 * Loads call-log numbers off the UI thread into its own lists, then hands them to the shown
	 * lists in onPostExecute.
	 */
	public class LoadContactTask extends AsyncTask<Void, Void, Void> {
		// Built off the UI thread and handed to the shown lists in onPostExecute.
		ArrayList<String> loadedName = new ArrayList<String>();
		ArrayList<String> loadedNumber = new ArrayList<String>();
		ArrayList<String> loadedImageId = new ArrayList<String>();

		LoadContactTask() {
			transparentProgressDialog = new TransparentProgressDialog(
					SmrCallLogActivity.this, R.drawable.spinner);
			transparentProgressDialog.show();
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected Void doInBackground(Void... params) {
			// Sorted newest first, so when a number repeats, the first copy kept is its most
			// recent call.
			Cursor managedCursor = getContentResolver().query(
					CallLog.Calls.CONTENT_URI, null, null, null,
					CallLog.Calls.DATE + " DESC");
			int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
			while (managedCursor.moveToNext()) {
				// Strips dashes, dots, parentheses and spaces: "(555) 123-4567" becomes
				// "5551234567".
				String phNumber = managedCursor.getString(number).replaceAll("[-.() ]", "");
				// skip numbers already stored in SmrContacts (suffix match either way)
				Cursor mCheck = sdb
						.rawQuery(
								"select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)",
								new String[] { phNumber, phNumber, "%" + phNumber });
				// A stored number matches when it equals the tail of the dialed one, or when the
				// stored number ends with the dialed one. For stored "1234567" and dialed
				// "+15551234567", substr starts at 12-7+1=6 and yields "1234567".
				int checkCount = mCheck.getCount();
				mCheck.close();
				if (checkCount == 0
						&& !loadedNumber.contains(phNumber)) {
					// Runs on the background thread and sets mName and mId, which the next lines
					// read.
					getcontactid(phNumber);
					loadedName.add(mName);
					loadedNumber.add(phNumber);
					loadedImageId.add(mId);
				}
			}
			managedCursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips the update if the activity was destroyed while the task ran.
			if (isDestroyed())
				return;
			if (transparentProgressDialog.isShowing())
				transparentProgressDialog.dismiss();
			// The lists are copied here on the UI thread, and only then is the adapter notified.
			contactName.addAll(loadedName);
			contactNumber.addAll(loadedNumber);
			contactImageId.addAll(loadedImageId);
			pickerAdapter.notifyDataSetChanged();
		}
	}

	public void AdBanner() {
		// With no network, the runnable is posted after 5000 ms and calls this method again.
		// Polling continues until a banner is added or onDestroy removes the callback.
		if (new UtilService().isNetworkAvailable(getBaseContext())) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayoutCallLog);
			AdView adview = new AdView(this);
			adview.setAdSize(AdSize.SMART_BANNER);
			adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			adview.loadAd(adRequest);
			adViewLayout.addView(adview);
		} else {
			handler.postDelayed(runnable, 5000);
		}
	}
}
