/*
 * Loads the phone's numbers in the background, leaves out any that already match an SmrContacts
 * number, and shows the rest in a selectable list that a search box can narrow. Three parallel
 * lists hold name, number and contact id at the same index; LoadContactTask fills them once, and
 * the search builds filtered copies. Choices live in the static ContactPickerAdapter.SelectedName
 * and SelectedNumber lists, which the Pick button returns. An ad banner is added when the network
 * is up and retried every five seconds otherwise.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

/**
 * Multi-select list of the phone's contacts that are not SMR contacts yet, SmrCallLogActivity's
 * twin. Pick returns the chosen names as "result" and numbers as "result1".
 */
public class SmrContactPicker extends Activity {

	Button buttonPick, buttonCancel;
	ListView listView;
	EditText searchView;
	ContactPickerAdapter pickerAdapter;
	/**
	 * Index i of each list is one phone entry, and the adapter made in onCreate shows these same
	 * list objects.
	 */
	ArrayList<String> contactName = new ArrayList<String>();
	ArrayList<String> contactNumber = new ArrayList<String>();
	ArrayList<String> contactImageId = new ArrayList<String>();
	private TransparentProgressDialog transparentProgressDialog;
	Handler handler = new Handler();
	/**
	 * AdBanner posts this again while there is no network; onDestroy removes it.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			AdBanner();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_picker);
		listView = (ListView) findViewById(R.id.pickListView);
		buttonPick = (Button) findViewById(R.id.pickButton);
		buttonCancel = (Button) findViewById(R.id.cancelButton);
		searchView = (EditText) findViewById(R.id.searchView);
		AdBanner();
		listView.setCacheColorHint(Color.TRANSPARENT);
		// These static lists outlive a screen, so each opening starts them empty; the Pick button
		// reads them.
		ContactPickerAdapter.SelectedName = new ArrayList<String>();
		ContactPickerAdapter.SelectedNumber = new ArrayList<String>();
		pickerAdapter = new ContactPickerAdapter(getBaseContext(), contactName,
				contactNumber, contactImageId, listView, "SelectMode");
		listView.setAdapter(pickerAdapter);

		new LoadContactTask().execute();

		buttonPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing picked, a toast shows and the screen stays open.
				if (ContactPickerAdapter.SelectedNumber.size() != 0) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", ContactPickerAdapter.SelectedName);
					returnIntent.putExtra("result1", ContactPickerAdapter.SelectedNumber);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Select atleast one Contact", Toast.LENGTH_LONG).show();
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Filters by name or number; the whole list shows again when the box is empty.
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String search = s.toString().toLowerCase();
				ArrayList<String> filterName = new ArrayList<String>();
				ArrayList<String> filterNumber = new ArrayList<String>();
				ArrayList<String> filterImageId = new ArrayList<String>();
				for (int i = 0; i < contactName.size(); i++) {
					if (contactName.get(i).toLowerCase().contains(search)
							|| contactNumber.get(i).contains(search)) {
						filterName.add(contactName.get(i));
						filterNumber.add(contactNumber.get(i));
						filterImageId.add(contactImageId.get(i));
					}
				}
				// Each keystroke makes a new adapter over filtered copies, so pickerAdapter still
				// holds the full lists. An empty box matches every entry, since every string
				// contains the empty string. Names match regardless of case; numbers are compared
				// as stored.
				listView.setAdapter(new ContactPickerAdapter(getBaseContext(), filterName,
						filterNumber, filterImageId, listView, "SelectMode"));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public class LoadContactTask extends AsyncTask<Void, Void, Void> {
		// Built off the UI thread and handed to the shown lists in onPostExecute.
		ArrayList<String> loadedName = new ArrayList<String>();
		ArrayList<String> loadedNumber = new ArrayList<String>();
		ArrayList<String> loadedImageId = new ArrayList<String>();

		/**
		 * Runs where execute is called, on the UI thread, so the spinner is up before
		 * doInBackground starts.
		 */
		LoadContactTask() {
			transparentProgressDialog = new TransparentProgressDialog(
					SmrContactPicker.this, R.drawable.spinner);
			transparentProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID },
					null, null, Phone.DISPLAY_NAME + " ASC");
			DatabaseHelper db = new DatabaseHelper(SmrContactPicker.this, "smr.db", null, 1);
			SQLiteDatabase sdb = db.getWritableDatabase();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Separators are stripped only for the check: "(987) 654-3210" becomes
					// "9876543210". The list keeps the number as the phone stores it.
					String phNumber = cursor.getString(1).replaceAll("[-.() ]", "");
					// skip numbers already stored in SmrContacts (suffix match either way), as
					// SmrCallLogActivity does
					Cursor mCheck = sdb.rawQuery(
							"select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)",
							new String[] { phNumber, phNumber, "%" + phNumber });
					// Suffix match from the query above: a stored "9876543210" checked against
					// "+919876543210" takes substr from position 13 - 10 + 1 = 4, which is
					// "9876543210". The like pattern covers the reverse case, a stored
					// "+919876543210" that ends in the phone's "9876543210".
					int checkCount = mCheck.getCount();
					mCheck.close();
					if (checkCount != 0) {
						continue;
					}
					String name = cursor.getString(0);
					// A missing name becomes "" so the search's toLowerCase has a string to work
					// on.
					loadedName.add(name == null ? "" : name);
					loadedNumber.add(cursor.getString(1));
					// The contact id goes into the image-id list.
					loadedImageId.add(cursor.getString(2));
				}
				cursor.close();
			}
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Once the activity is destroyed, the dialog and lists are left alone.
			if (isDestroyed())
				return;
			if (transparentProgressDialog.isShowing())
				transparentProgressDialog.dismiss();
			// Appended to the lists the adapter already holds; notifyDataSetChanged then redraws
			// it on the UI thread.
			contactName.addAll(loadedName);
			contactNumber.addAll(loadedNumber);
			contactImageId.addAll(loadedImageId);
			pickerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	public void AdBanner() {
		if (new UtilService().isNetworkAvailable(getBaseContext())) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayoutContact);
			AdView adview = new AdView(this);
			adview.setAdSize(AdSize.SMART_BANNER);
			adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			adview.loadAd(adRequest);
			adViewLayout.addView(adview);
		} else {
			// With no network, tries again in 5000 ms, and keeps doing so until a banner is added.
			handler.postDelayed(runnable, 5000);
		}
	}
}
