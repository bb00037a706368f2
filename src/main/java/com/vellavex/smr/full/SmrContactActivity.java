/*
 * Keeps a list of phone numbers in the local SQLite table SmrContacts and copies the device's SMS
 * history for each added number into SmrMessages and SmrDraftMsg. onCreate opens the database and
 * starts CollectNumberTask, which reads every stored number and resolves a contact name and image
 * id for it. New numbers come from the picker activity, the call log activity or a manual dialog.
 * Each source ends in ContactMessageTask, which stores the numbers, imports their messages and
 * then calls CollectNumber again to reload the list. The four parallel lists, the shared progress
 * dialog field and isChanged are shared by the tasks, the menus and the back handling, and
 * isChanged decides the result code returned to the caller.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.adapter.ContactPickerAdapter;
import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.service.UtilService;

import java.util.ArrayList;

public class SmrContactActivity extends Activity implements
		DialogInterface.OnShowListener {
	/**
	 * The list of stored numbers, the add button and the back button, all bound in onCreate.
	 */
	ImageButton smrAddButton;
	ImageButton backButton;
	ListView smrListView;
	/**
	 * Shared by both tasks: each task constructor replaces it with a new spinner, and that task's
	 * onPostExecute dismisses whatever dialog the field holds then.
	 */
	private TransparentProgressDialog transparentProgressDialog;
	SQLiteDatabase sdb;
	DatabaseHelper db;
	/**
	 * Holds the sno key of each row, at the same position as the name, number and image id in the
	 * lists below, which the adapter shows.
	 */
	ArrayList<Integer> contactId = new ArrayList<Integer>();
	ArrayList<String> contactName = new ArrayList<String>();
	ArrayList<String> contactNumber = new ArrayList<String>();
	ArrayList<String> contactImageId = new ArrayList<String>();
	/**
	 * Replaced by the lists returned in onActivityResult, which are passed on to
	 * ContactMessageTask.
	 */
	ArrayList<String> returnName = new ArrayList<String>();
	ArrayList<String> returnNumber = new ArrayList<String>();
	String src = "";
	String conbm = "";
	ContactPickerAdapter pickerAdapter;
	int height;
	/**
	 * Output fields of getcontactid, read by CollectNumberTask right after each call.
	 */
	String mName = "";
	String mId = "";
	/**
	 * Set when messages are imported or a contact is removed, so the back paths return RESULT_OK
	 * and the caller knows to refresh.
	 */
	boolean isChanged = false;
	/**
	 * Saved by onCreateContextMenu so the later removal dialog still knows which row was
	 * long-pressed.
	 */
	AdapterView.AdapterContextMenuInfo info;
	/**
	 * Text of the manual entry dialog, kept between reopenings of the dialog and cleared once a
	 * number is accepted.
	 */
	String mobileNumber = "";
	Handler handler = new Handler();
	/**
	 * Posted by AdBanner to retry itself while no network is available.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			AdBanner();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to run before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smr_contact);
		smrListView = (ListView) findViewById(R.id.smrListView);
		smrAddButton = (ImageButton) findViewById(R.id.smrAddButton);
		backButton = (ImageButton) findViewById(R.id.backButton);

		smrListView.setCacheColorHint(Color.TRANSPARENT);
		// The adapter is built on the live list objects, so the tasks must refill these same
		// instances and not assign new ones.
		pickerAdapter = new ContactPickerAdapter(this, contactName,
				contactNumber, contactImageId, smrListView, "ShowMode");
		smrListView.setAdapter(pickerAdapter);
		registerForContextMenu(smrListView);
		AdBanner();
		try {
			// Database Connection
			db = new DatabaseHelper(SmrContactActivity.this, "smr.db", null, 1);
			sdb = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Starts the first load; it depends on sdb having been opened just above.
		CollectNumber();
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent returnIntent = new Intent();
				// Same result logic as onBackPressed, so both ways of leaving report changes
				// alike.
				if (isChanged) {
					setResult(RESULT_OK, returnIntent);
				} else {
					setResult(RESULT_CANCELED, returnIntent);
				}
				finish();

			}
		});

		smrAddButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				GetContactAlert();

			}
		});

	}

	/**
	 * Offers three sources, and the selected index maps in order: 0 opens the contact picker, 1
	 * the call log, and 2 the manual dialog.
	 */
	public void GetContactAlert() {
		ArrayList<String> mContactFrom = new ArrayList<String>();
		mContactFrom.add("Contact");
		mContactFrom.add("Call Register");
		mContactFrom.add("Manual");
		ArrayAdapter<String> mContactFromAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_single_choice,
				mContactFrom);
		final AlertDialog mContactFromSelect = new AlertDialog.Builder(SmrContactActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("Pick Contact from")
				.setCancelable(false)
				.setSingleChoiceItems(mContactFromAdapter, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									Intent intent = new Intent(
											getBaseContext(),
											SmrContactPicker.class);
									// Both activities use request code 1, and onActivityResult
									// handles their results the same way.
									startActivityForResult(intent, 1);
								} else if (which == 1) {
									Intent intent = new Intent(
											getBaseContext(),
											SmrCallLogActivity.class);
									startActivityForResult(intent, 1);
								} else if (which == 2) {
									ContactManualEntry();
								}
								// Closes the source dialog whichever row was picked.
								dialog.dismiss();
							}
						}).setNegativeButton("Cancel", null).create();
		mContactFromSelect.setOnShowListener(this);
		// The dialog is shown before its button is styled, because AlertDialog creates its buttons
		// only when it is first shown, and getButton returns null before that.
		mContactFromSelect.show();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button contactNegative = mContactFromSelect
				.getButton(DialogInterface.BUTTON_NEGATIVE);
		contactNegative.setBackgroundResource(R.drawable.button_border_enabled);
		contactNegative.setTextColor(Color.WHITE);
		contactNegative.setLayoutParams(params);

	}

	/**
	 * Builds a dialog with one phone-type input field, prefilled from mobileNumber. On Add it
	 * validates the input, checks for duplicates and hands a valid number to ContactMessageTask.
	 */
	public void ContactManualEntry() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView msg = new TextView(SmrContactActivity.this);
		msg.setText("Enter Mobile Number");
		linearLayout.addView(msg);
		final EditText input = new EditText(SmrContactActivity.this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint("Mobile Number");
		input.setText(mobileNumber);
		input.setSingleLine();
		input.setSelection(input.getText().toString().length());
		linearLayout.addView(input);

		final AlertDialog mManualEntry = new AlertDialog.Builder(SmrContactActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("SMR Number")
				.setView(linearLayout)
				.setCancelable(false)
				.setPositiveButton("Add",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mobileNumber = input.getText().toString();
								// Fewer than 8 characters is rejected and the dialog is reopened
								// with the text kept in mobileNumber, so the user can correct it
								// instead of retyping.
								// Stripped as ContactMessageTask stores it, so "555-123-4567"
								// counts as the stored "5551234567" and the length is that of
								// the number kept.
								String strippedNumber = mobileNumber.replaceAll("[-.() ]", "");
								// Requires at least 8 characters after stripping, the same limit
								// ContactMessageTask uses: "555-1234" becomes "5551234", which has
								// 7 characters and is rejected.
								if (strippedNumber.length() > 7) {
									// Treats the entry as a duplicate when either number ends with
									// the other. With "5551234567" stored, an entry of
									// "+15551234567" gives substr(entry, 12-10+1), which is
									// "5551234567" and matches. An entry of "1234567" stored with
									// "5551234567" matches through the LIKE '%1234567' pattern.
									Cursor mCheck = sdb.rawQuery(
											"select * from SmrContacts where (number=substr(?,length(?)-length(number)+1) or number like ?)",
											new String[] { strippedNumber,
													strippedNumber,
													"%" + strippedNumber });
									if (mCheck.getCount() == 0) {
										mCheck.close();
										// The raw text goes into both the name list and the number
										// list; the task uses only the number list and strips it
										// again.
										ArrayList<String> manualList = new ArrayList<String>();
										manualList.add(mobileNumber);
										ArrayList<String> manualListName = new ArrayList<String>();
										manualListName.add(mobileNumber);
										ContactMessageTask contactMessageTask = new ContactMessageTask(
												manualListName, manualList);
										contactMessageTask.execute((Void[]) null);
										// Cleared only on success, so a rejected entry reappears
										// in the reopened dialog.
										mobileNumber = "";
									} else {
										mCheck.close();
										Toast.makeText(getBaseContext(),
												"Mobile Number already exists",
												Toast.LENGTH_LONG).show();
										ContactManualEntry();
									}
								} else {
									Toast.makeText(getBaseContext(),
											"Invalid Mobile Number",
											Toast.LENGTH_LONG).show();
									ContactManualEntry();
								}
							}
						}).setNegativeButton("Cancel", null).create();
		mManualEntry.setOnShowListener(this);
		mManualEntry.show();


		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);


		Button negative = mManualEntry.getButton(DialogInterface.BUTTON_NEGATIVE);
		negative.setBackgroundResource(R.drawable.button_border_enabled);
		negative.setTextColor(Color.WHITE);
		negative.setLayoutParams(params);

		// Styled after show() for the same reason as in GetContactAlert.
		Button positive = mManualEntry.getButton(DialogInterface.BUTTON_POSITIVE);
		positive.setBackgroundResource(R.drawable.button_border_enabled);
		positive.setTextColor(Color.WHITE);
		positive.setLayoutParams(params);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the picker and the call log return their picks under "result" (names) and "result1"
		// (numbers); a cancelled result is ignored.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				returnName = data.getStringArrayListExtra("result");
				returnNumber = data.getStringArrayListExtra("result1");
				ContactMessageTask contactMessageTask = new ContactMessageTask(
						returnName, returnNumber);
				contactMessageTask.execute((Void[]) null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each call builds a fresh task, because an AsyncTask instance can be executed only once.
	 */
	public void CollectNumber() {
		CollectNumberTask collectNumberTask = new CollectNumberTask();
		collectNumberTask.execute((Void[]) null);
	}

	/**
	 * Sets mName, mId and src for a number. It first queries the phone filter URI and then
	 * PhoneLookup. Within each query the last row wins, and a second query that finds rows
	 * overwrites the first. src becomes the contact id, or conbm when neither query matched.
	 */
	private void getcontactid(String number) {
		Uri uri;
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };

		ContentResolver contentResolver = getContentResolver();

		uri = Uri
				.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
						Uri.encode(number));

		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		mName = "";
		mId = "";
		if (cursor != null) {

			while (cursor.moveToNext()) {

				mName = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

				mId = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

			}

			cursor.close();

		}
		uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		cursor = contentResolver.query(uri, projection, null, null, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				mName = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

				mId = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

			}

			cursor.close();

		}
		if (mId.equals("")) {
			src = conbm;

		} else {
			src = mId;
		}
	}

	/**
	 * Loads every SmrContacts row off the UI thread and then swaps the results into the shown
	 * lists on the UI thread.
	 */
	public class CollectNumberTask extends AsyncTask<Void, Void, Void> {

		ArrayList<Integer> loadedId = new ArrayList<Integer>();
		ArrayList<String> loadedName = new ArrayList<String>();
		ArrayList<String> loadedNumber = new ArrayList<String>();
		ArrayList<String> loadedImageId = new ArrayList<String>();

		/**
		 * Runs on the thread that creates the task, here always the UI thread, so the spinner can
		 * be shown here.
		 */
		CollectNumberTask() {
			transparentProgressDialog = new TransparentProgressDialog(
					SmrContactActivity.this, R.drawable.spinner);
			transparentProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Cursor cursor = sdb.rawQuery("select * from SmrContacts", null);
			// The four lists are filled in parallel and must stay the same length, because the
			// adapter and the context menu index them all by the same list position. They are
			// built here and only replace the shown lists in onPostExecute, on the UI thread.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					// Runs the contact lookup for this row's number first, so the mName and src
					// added below belong to this row.
					getcontactid(cursor.getString(cursor
							.getColumnIndex("number")));

					loadedId.add(cursor.getInt(cursor.getColumnIndex("sno")));
					loadedNumber.add(cursor.getString(cursor
							.getColumnIndex("number")));
					loadedName.add(mName);
					loadedImageId.add(src);
					cursor.moveToNext();
				}

			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Skips UI work when the activity finished while the query was running.
			if (isDestroyed()) {
				return;
			}
			if (transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			// Cleared and refilled in the same order, so the four lists stay aligned by position
			// for the adapter and the context menu.
			contactNumber.clear();
			contactName.clear();
			contactImageId.clear();
			contactId.clear();
			contactId.addAll(loadedId);
			contactNumber.addAll(loadedNumber);
			contactName.addAll(loadedName);
			contactImageId.addAll(loadedImageId);
			pickerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * For each number of 8 or more characters after stripping, inserts a row in SmrContacts and
	 * finds its sno. It copies every matching SMS into SmrMessages and stores a draft row in
	 * SmrDraftMsg. Shorter numbers are skipped without a message.
	 */
	public class ContactMessageTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> returnName;
		ArrayList<String> returnNumber;

		ContactMessageTask(ArrayList<String> returnName,
				ArrayList<String> returnNumber) {
			this.returnName = returnName;
			this.returnNumber = returnNumber;
			transparentProgressDialog = new TransparentProgressDialog(
					SmrContactActivity.this, R.drawable.spinner);
			transparentProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			for (int i = 0; i < returnNumber.size(); i++) {
				// Removes dashes, dots, parentheses and spaces, so "(555) 123-4567" is stored as
				// "5551234567".
				String resultNumber = returnNumber.get(i).toString()
						.replaceAll("[-.() ]", "");
				if (resultNumber.length() >= 8) {
					ContentValues cv = new ContentValues();
					try {
						cv.put("number", resultNumber);
						// SQLiteDatabase.insert returns -1 on a constraint error instead of
						// throwing, so the sno lookup below runs either way.
						sdb.insert("SmrContacts", null, cv);

					} catch (Exception e) {
						e.printStackTrace();
					}
					cv.clear();
					int contactID = 0;
					// Looks up the stored row by its exact stripped number to get the sno that
					// links messages and drafts; it stays 0 when no row is found.
					Cursor cursor = sdb
							.rawQuery(
									"select * from SmrContacts where number=?",
									new String[] { resultNumber });
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						contactID = cursor.getInt(cursor
								.getColumnIndex("sno"));
					}
					cursor.close();
					Uri inboxURI = Uri.parse("content://sms/");
					String[] reqCols = new String[] { "_id", "address", "body",
							"date", "read", "type" };
					ContentResolver cr = getContentResolver();

					// Strips the same characters from each provider address before matching, so
					// "555-123-4567" matches; the leading % lets stored numbers without a country
					// code match "+1..." addresses.
					Cursor c = cr
							.query(inboxURI,
									reqCols,
									"replace(replace(replace(replace(replace(address, ' ', '' ),'-',''),'.',''),'(',''),')','')"
											+ " like ?",
									new String[] { "%" + resultNumber },
									"date asc");

					try {
						String draft = "";
						if (c.moveToFirst()) {
							do {
								if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
									c.moveToNext();
								} else if (!c.getString(
										c.getColumnIndexOrThrow("type"))
										.toString().equals("3")) {
									ContentValues contentValues = new ContentValues();
									String date = c.getString(
											c.getColumnIndexOrThrow("date"))
											.toString();
									String Body = c.getString(
											c.getColumnIndexOrThrow("body"))
											.toString();
									String status = c.getString(
											c.getColumnIndexOrThrow("read"))
											.toString();
									String type = c.getString(
											c.getColumnIndexOrThrow("type"))
											.toString();

									contentValues.put("ContactId", contactID);
									contentValues.put("smstime", date);

									contentValues.put("message", Body);

									contentValues.put("smsStatus", status);

									contentValues.put("smstype", type);

									sdb.insert("SmrMessages", null,
											contentValues);
									// Set only when a message is copied; adding a number that has
									// no SMS leaves it unchanged.
									isChanged = true;
								} else {
									// type 3 is a draft; keep its text
									draft = c.getString(
											c.getColumnIndexOrThrow("body"))
											.toString();
								}

							} while (c.moveToNext());
							// Settings are read only when at least one message matched. A
							// deleteinbox value of 1 in the first settings row removes the
							// matching messages from the device provider with the same address
							// filter.
							Cursor settingscursor = sdb.rawQuery(
									"select * from settings", null);
							if (settingscursor.getCount() != 0) {
								settingscursor.moveToFirst();

								if (settingscursor.getInt(settingscursor
										.getColumnIndex("deleteinbox")) == 1) {

									cr.delete(
											inboxURI,
											"replace(replace(replace(replace(replace(address, ' ', '' ),'-',''),'.',''),'(',''),')','')"
													+ " like ?",
											new String[] { "%" + resultNumber });

								}
							}
							settingscursor.close();
						}
						// One draft row is written for each processed number, with an empty text
						// when no draft was found.
						ContentValues values = new ContentValues();
						values.put("ContactId", contactID);
						values.put("DraftMessage", draft);
						sdb.insert("SmrDraftMsg", null, values);

						c.close();

					} catch (Exception e) {
						c.close();
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (isDestroyed()) {
				return;
			}
			if (transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			// Reloads the list from the database so new contacts show with resolved names.
			CollectNumber();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending ad retry so AdBanner does not run on a destroyed activity.
		handler.removeCallbacks(runnable);
		// Closed after any task that still uses the database.
		db.closeAfterTasks();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		if (isChanged) {
			setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_CANCELED, returnIntent);
		}

		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The position indexes all four parallel lists; rows without a contact name show the
		// number as the header.
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (contactName.get(info.position).equals("")) {
			menu.setHeaderTitle(contactNumber.get(info.position));
		} else {
			menu.setHeaderTitle(contactName.get(info.position));
		}
		menu.add("Remove Smr Contact");
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matched by title, because the item is added without an id.
		if (item.getTitle().equals("Remove Smr Contact")) {
			final AlertDialog mRemoveDialog = new AlertDialog.Builder(SmrContactActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("Remove Smr Contact")
					.setMessage("Are you sure to remove?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Deletes by the row's sno from all three tables, then removes
									// the same position from every list so they stay aligned.
									sdb.execSQL("DELETE FROM SmrMessages WHERE ContactId="
											+ String.valueOf(contactId
													.get(info.position)));
									sdb.execSQL("DELETE FROM SmrContacts WHERE sno="
											+ String.valueOf(contactId
													.get(info.position)));
									sdb.execSQL("DELETE FROM SmrDraftMsg WHERE ContactId="
											+ String.valueOf(contactId
													.get(info.position)));
									contactId.remove(info.position);
									contactName.remove(info.position);
									contactNumber.remove(info.position);
									contactImageId.remove(info.position);
									isChanged = true;
									pickerAdapter.notifyDataSetChanged();
									Toast.makeText(getBaseContext(),
											"Contact Removed",
											Toast.LENGTH_LONG).show();

								}
							}).setNegativeButton("No", null).create();
			mRemoveDialog.setOnShowListener(this);
			mRemoveDialog.show();

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(5, 5, 5, 5);

			Button negative = mRemoveDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			negative.setBackgroundResource(R.drawable.button_border_enabled);
			negative.setTextColor(Color.WHITE);
			negative.setLayoutParams(params);

			// Styled after show() for the same reason as in GetContactAlert.
			Button positive =mRemoveDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positive.setBackgroundResource(R.drawable.button_border_enabled);
			positive.setTextColor(Color.WHITE);
			positive.setLayoutParams(params);

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Dialog d = (Dialog) dialog;
        // Looks up the platform title divider by its resource name. When that id is absent,
        // getIdentifier returns 0, findViewById yields null, and the tint is skipped.
        int divierId = d.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(Color.parseColor("#008080"));
        }
	}

	/**
	 * Adds one smart banner to the layout when the network is up; otherwise it polls every 5
	 * seconds until the network is up or the activity is destroyed.
	 */
	public void AdBanner() {
		boolean netstatus = new UtilService()
				.isNetworkAvailable(getBaseContext());

		if (netstatus) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayoutSmrContact);
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adViewLayout.addView(adView);

		} else {
			// retry once the network may be back
			handler.postDelayed(runnable, 5000);
		}
	}
}
