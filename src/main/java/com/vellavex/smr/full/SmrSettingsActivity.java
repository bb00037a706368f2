/*
 * Shows and edits the app's settings, which are integer flags in a one-row "settings" table of a
 * local SQLite database opened in onCreate. Three check boxes switch the inbox-deletion, vibration
 * and notification flags. Tapping the other views opens a contact screen, a tone picker that plays
 * a preview and stores the chosen index, or a restore flow. Restore lists SmrContacts entries that
 * still have rows in SmrMessages, asks whether to remove them afterwards, then copies them into
 * the system SMS provider on a background task. A banner ad loads when the network is up;
 * otherwise the handler retries every five seconds until onDestroy removes the pending callback.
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
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.adapter.SmrSentSmsObserver;
import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.service.UtilService;

import java.util.ArrayList;

public class SmrSettingsActivity extends Activity implements View.OnClickListener, DialogInterface.OnShowListener{

	/**
	 * Helper for "smr.db" version 1. sdb is the writable handle that every query here uses,
	 * including the background restore task.
	 */
	DatabaseHelper db;
	SQLiteDatabase sdb;
	CheckBox DeleteInboxSwitch,notificationSwitch,vibrateSwitch;
	TextView textViewMyContact,textViewRestore,textViewNotification;
	ImageButton buttonMyContact,buttonRestore,buttonNotification;
	/**
	 * Becomes false for exactly one change event of DeleteInboxSwitch: the No button sets it just
	 * before unchecking the box in code, so the listener ignores that change instead of treating
	 * it as a user toggle.
	 */
	boolean isNotConfirm = true;
	/**
	 * Names shown by the tone picker. A name's index here is the value stored as notificationtone
	 * and the case number used for playback, so 0 is "Default" and 11 is "your_turn".
	 */
	ArrayList<String> tone = new ArrayList<String>();
	/**
	 * Preview player for the tone picker. The previous one is stopped and released before a new
	 * one is made, and a player releases itself when it finishes.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * These mirror the settings columns, with 0 meaning off. They stay 0 when the settings table
	 * has no row.
	 */
	int deleteInbox = 0;
	int vibrate=0;
	int notification=0;
	int notificationtone=0;
	/**
	 * Set only when a restore deleted SMR messages. onBackPressed reports it to the caller as
	 * RESULT_OK.
	 */
	boolean isChanged = false;
	/**
	 * Labels for the restore dialog, each "name\nnumber", in the same order as the sno list built
	 * alongside them.
	 */
	private static CharSequence[] mContactId;	
	private TransparentProgressDialog transparentProgressDialog;
	Handler handler= new Handler();
	/**
	 * Reruns AdBanner. It is posted only when AdBanner finds no network, so it retries until a
	 * banner loads.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			AdBanner();
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds the content, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smr_settings);
		vibrateSwitch = (CheckBox)findViewById(R.id.vibrateSwitch);
		DeleteInboxSwitch = (CheckBox)findViewById(R.id.DeleteInboxSwitch);
		buttonMyContact = (ImageButton) findViewById(R.id.buttonMyContact);
		buttonRestore = (ImageButton)findViewById(R.id.buttonRestore);
		buttonNotification = (ImageButton)findViewById(R.id.buttonNotification);
		notificationSwitch = (CheckBox)findViewById(R.id.notifSwitch);
		textViewMyContact = (TextView)findViewById(R.id.textViewMyContact);
		textViewRestore = (TextView)findViewById(R.id.textViewRestore);
		textViewNotification = (TextView)findViewById(R.id.textViewNotification);
		textViewNotification.setOnClickListener(this);
		buttonNotification.setOnClickListener(this);
		textViewMyContact.setOnClickListener(this);
		textViewRestore.setOnClickListener(this);
		buttonRestore.setOnClickListener(this);
		buttonMyContact.setOnClickListener(this);
		// Adds the banner or, with no network, schedules the five-second retry.
		AdBanner();
		FillToneList();
		try {
			db = new DatabaseHelper(SmrSettingsActivity.this, "smr.db", null, 1);
			sdb = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the first row is read. The update statements below have no WHERE clause, so they
		// change every row of the table.
		Cursor cursor = sdb.rawQuery("select * from settings", null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			deleteInbox = cursor.getInt(cursor.getColumnIndex("deleteinbox"));
			vibrate = cursor.getInt(cursor.getColumnIndex("vibrate"));
			notification = cursor.getInt(cursor.getColumnIndex("notification"));
			notificationtone = cursor.getInt(cursor.getColumnIndex("notificationtone"));
		}
		cursor.close();
		// The boxes are set before their listeners are attached, so showing the stored state
		// writes nothing back to the database.
		if (deleteInbox==0) {
			DeleteInboxSwitch.setChecked(false);
		}else{
			DeleteInboxSwitch.setChecked(true);
		}
		if (vibrate==0) {
			vibrateSwitch.setChecked(false);
		}else{
			vibrateSwitch.setChecked(true);
		}
		if (notification==0) {
			notificationSwitch.setChecked(false);
		}else{
			notificationSwitch.setChecked(true);
		}
		DeleteInboxSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning the box on writes nothing yet; the flag is saved only when the
						// user answers Yes in DeleteInboxConfirm. Turning it off writes 0 at once.
						if (isNotConfirm) {
							if (deleteInbox == 0) {
								DeleteInboxConfirm();
							} else {
								sdb.execSQL("update settings set deleteinbox=0");
								deleteInbox = 0;
							}
						} else {
							isNotConfirm = true;
						}
					}
				});
		vibrateSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The new value is taken by flipping the field, not from isChecked. Each
						// change event flips both the box and the field, so they stay in step.
						if (vibrate==0) {
							sdb.execSQL("update settings set vibrate=1");
							vibrate = 1;
						}else{
							sdb.execSQL("update settings set vibrate=0");
							vibrate = 0;
						}
					}
				});
		notificationSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Works like the vibrate listener: each change flips the stored 0/1 value
						// and the field together.
						if (notification==0) {
							sdb.execSQL("update settings set notification=1");
							notification = 1;
						}else{
							sdb.execSQL("update settings set notification=0");
							notification = 0;
						}
						
					}
				});
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Lets the calling screen know whether restore removed any SMR messages.
		if (isChanged) {
			setResult(RESULT_OK,returnIntent);
		}else{
			setResult(RESULT_CANCELED, returnIntent);
		}
		super.onBackPressed();
	}
	private void FillToneList() {
		// The order here must match the switch in ChooseNotificationTone and the R.raw resources.
		tone = new ArrayList<String>();
		tone.add("Default");
		tone.add("abduction");
		tone.add("alarm_frenzy");
		tone.add("demonstrative");
		tone.add("no_way");
		tone.add("pedantic");
		tone.add("served");
		tone.add("sorted");
		tone.add("springtime");
		tone.add("surprise_on_a_spring");
		tone.add("what_friends_are_for");
		tone.add("your_turn");
	}
	/**
	 * The dialog cannot be cancelled, so one of its two buttons must be pressed. Yes stores
	 * deleteinbox=1. No unchecks the box with the listener muted, so nothing is written.
	 */
	private void DeleteInboxConfirm() {
		AlertDialog alert = new AlertDialog.Builder(SmrSettingsActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("Delete Inbox Messages")
				.setMessage("Inbox Messages will be moved to SMR, "
						+ "SMR provide Restore back to inbox. "
						+ "Are you sure to move SMR contacts inbox messages?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sdb.execSQL("update settings set deleteinbox=1");
								deleteInbox = 1;
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isNotConfirm = false;
								DeleteInboxSwitch.setChecked(false);
							}
						}).create();
		alert.setOnShowListener(this);
		alert.show();
		// getButton gives the buttons only after show(), so styling comes last. The weight of 1.0f
		// gives both buttons an equal share of the row, with a 5-pixel margin on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button btn = alert.getButton(AlertDialog.BUTTON2);// for negative
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);
		btn = alert.getButton(AlertDialog.BUTTON1);// for positive
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textViewMyContact
				|| v.getId() == R.id.buttonMyContact) {
			Intent intent = new Intent(getBaseContext(),
					SmrMyContactActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.buttonRestore
				|| v.getId() == R.id.textViewRestore) {
			RestoreToInbox();
		}else if (v.getId() == R.id.buttonNotification || v.getId() == R.id.textViewNotification) {
			ChooseNotificationTone();
		}
	}
	
	private void ChooseNotificationTone() {
		// The list opens with the stored notificationtone checked.
		final ArrayAdapter<String> toneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, tone);
		AlertDialog alert = new AlertDialog.Builder(SmrSettingsActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("Notification Tone")
				.setCancelable(false)
				.setSingleChoiceItems(toneAdapter, notificationtone, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index is kept as the list view's tag so the Set button can
						// read it. It stays null until the user taps an item in this dialog, even
						// if a tone was already checked when it opened.
						ListView lv = ((AlertDialog)dialog).getListView();
						lv.setTag(new Integer(which));
						try {
							// Stop and release the current preview so two previews never play at
							// once.
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							mediaPlayer = new MediaPlayer();
							// Cases 1 to 11 play the bundled sound at that list index. Index 0
							// ("Default") and any other value play the system default notification
							// sound.
							switch (which) {
							case 1:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.abduction);
								break;
							case 2:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.alarm_frenzy);
								break;
							case 3:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.demonstrative);
								break;
							case 4:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.no_way);
								break;
							case 5:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.pedantic);
								break;
							case 6:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.served);
								break;
							case 7:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.sorted);
								break;
							case 8:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.springtime);
								break;
							case 9:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.surprise_on_a_spring);
								break;
							case 10:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.what_friends_are_for);
								break;
							case 11:
								mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.your_turn);
								break;
							default:
								mediaPlayer = MediaPlayer.create(getBaseContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
								break;
							}
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									// The player releases itself after playing and clears the
									// field, so the next tap starts from null.
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lv = ((AlertDialog)dialog).getListView();
						Integer tag = (Integer)lv.getTag();
						 if (tag != null) {
							 // Stores the list index. For example, tapping "served" and then Set
							 // saves notificationtone=6.
							 sdb.execSQL("update settings set notificationtone="+tag);
							 notificationtone = tag;
				              } else {
								Toast.makeText(getBaseContext(), "Choose Notification Tone", Toast.LENGTH_LONG).show();
								// No item was tapped in this dialog, so the picker opens again
								// with the toast until the user picks a tone or presses Cancel.
								ChooseNotificationTone();
							}
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
		alert.setOnShowListener(this);
		alert.show();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button btn = alert.getButton(AlertDialog.BUTTON2);
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);
		btn = alert.getButton(AlertDialog.BUTTON1);
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);
	} 
	/**
	 * Looks the number up through two filter URIs, the phone-data filter and then PhoneLookup. The
	 * last row of the second query wins if it has any; otherwise the last row of the first query.
	 * It returns "" when neither query matches.
	 */
	private String getContactName(String number) {
		String mCName = "";
		ContentResolver contentResolver = this.getContentResolver();
		Uri mUri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = contentResolver.query(mUri, mProjection, null, null,
				null);
		if (cur != null) {
			while (cur.moveToNext()) {
				mCName = cur
						.getString(cur
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			cur.close();
		}
		Uri mUri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor mCursor2 = contentResolver.query(mUri1, mProjection, null,
				null, null);
		if (mCursor2 != null) {
			while (mCursor2.moveToNext()) {
				mCName = mCursor2.getString(mCursor2
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			mCursor2.close();
		}
		return mCName;
	}
	private void RestoreToInbox() {
		Cursor cursor = sdb.rawQuery("select * from SmrContacts", null);
		if (cursor.getCount()!=0) {
			final ArrayList<String> mContactFrom = new ArrayList<String>();
			final ArrayList<Integer> mId = new ArrayList<Integer>();
			
			cursor.moveToFirst();
			// Contacts with no SmrMessages rows are skipped, so the labels and the mId list grow
			// together and stay index-aligned for the dialog.
			for (int i = 0; i < cursor.getCount(); i++) {				
				Cursor mCursor = sdb.rawQuery("select * from SmrMessages where ContactId="+cursor.getInt(0), null);
				if (mCursor.getCount()!=0) {
					String mNumber = cursor.getString(cursor.getColumnIndex("number"));
					mId.add(cursor.getInt(cursor.getColumnIndex("sno")));
					mContactFrom.add(getContactName(mNumber)+"\n"+mNumber);
				}
				mCursor.close();
				cursor.moveToNext();
			}
			// There are SMR contacts but none has messages, so the toast says the SMR inbox is
			// empty.
			if (mContactFrom.size() != 0) {
				mContactId = mContactFrom.toArray(new CharSequence[mContactFrom.size()]);
				// Every item starts unchecked, so mSelectedId starts empty and is built only from
				// the user's taps.
				final boolean[] checked = new boolean[mContactId.length];
				final ArrayList<Integer> mSelectedId = new ArrayList<Integer>();
				AlertDialog alert = new AlertDialog.Builder(SmrSettingsActivity.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("Restore from")
						.setCancelable(false)
						.setMultiChoiceItems(mContactId, checked, new DialogInterface.OnMultiChoiceClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								if (isChecked) {
									mSelectedId.add(mId.get(which));
								}else{
									// mId.get returns an Integer, so remove(Object) is called and
									// the sno value is removed, not an element at that index.
									mSelectedId.remove(mId.get(which));
								}								
							}
						})
						.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The selection can be empty. The task then loops zero times but
								// still shows its toast.
								RestoreConfirmation(mSelectedId);								
							}
						})
						.setNegativeButton("Cancel", null)
						.create();
				alert.setOnShowListener(this);
				alert.show();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
				params.setMargins(5, 5, 5, 5);
				Button btn = alert.getButton(AlertDialog.BUTTON2); // for negative
				btn.setBackgroundResource(R.drawable.button_border_enabled);
				btn.setTextColor(Color.WHITE);
				btn.setLayoutParams(params);
				btn = alert.getButton(AlertDialog.BUTTON1); // for positive
				btn.setBackgroundResource(R.drawable.button_border_enabled);
				btn.setTextColor(Color.WHITE);
				btn.setLayoutParams(params);
			} else {
				Toast.makeText(getBaseContext(), "SMR Inbox is Empty", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getBaseContext(), "You don't hava SMR Contacts", Toast.LENGTH_LONG).show();
		}
		cursor.close();
	}
	/**
	 * Both answers restore the messages. Yes passes confirm=1, which also deletes the copies from
	 * SmrMessages; No passes 0 and keeps them.
	 */
	protected void RestoreConfirmation(final ArrayList<Integer> mSelectedId) {
		AlertDialog alert = new AlertDialog.Builder(
				SmrSettingsActivity.this).setIcon(R.drawable.ic_launcher)
				.setTitle("Remove SMR Inbox Messages")
				.setMessage("Do you want to remove SMR Inbox messages?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								RestoreMessageTask messageTask = new RestoreMessageTask(mSelectedId, 1);
								messageTask.execute();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								RestoreMessageTask messageTask = new RestoreMessageTask(mSelectedId, 0);
								messageTask.execute();
							}
						})
				.create();
		alert.setOnShowListener(this);
		alert.show();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button btn = alert.getButton(AlertDialog.BUTTON2); // for negative
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);
		btn = alert.getButton(AlertDialog.BUTTON1); // for positive
		btn.setBackgroundResource(R.drawable.button_border_enabled);
		btn.setTextColor(Color.WHITE);
		btn.setLayoutParams(params);
		
	}
	
	/**
	 * Copies the SmrMessages rows of each selected contact sno into the SMS provider, then
	 * optionally deletes them locally.
	 */
	public class RestoreMessageTask extends AsyncTask<Void, Void, Void>{
		ArrayList<Integer> list;
		int confirm;
		/**
		 * Built on the UI thread from a dialog click, so the spinner can be shown here before the
		 * background work starts.
		 */
		RestoreMessageTask(ArrayList<Integer> list, int confirm) {
			this.list = list;
			this.confirm = confirm;
			// Cleared before inserting into the provider and set again in onPostExecute, so
			// SmrSentSmsObserver can tell these inserts apart from new messages while the task
			// runs.
			SmrSentSmsObserver.isRestore = false;
			transparentProgressDialog = new TransparentProgressDialog(
					SmrSettingsActivity.this,R.drawable.spinner);
			transparentProgressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < list.size(); i++) {
				
				// Messages are matched by ContactId, and the address comes from the SmrContacts
				// row whose sno is the same id. If that contact row is missing, the address stays
				// "".
				Cursor cursor = sdb.rawQuery("select * from SmrMessages where ContactId="+String.valueOf(list.get(i)), null);
				
				if (cursor.getCount()!=0) {
					cursor.moveToFirst();
					Cursor cCursor = sdb.rawQuery("select * from SmrContacts where sno="+String.valueOf(list.get(i)), null);
					String mAddress = "";
					if (cCursor.getCount()!=0) {
						cCursor.moveToFirst();
						mAddress = cCursor.getString(cCursor.getColumnIndex("number"));
					}
					cCursor.close();
					for (int j = 0; j < cursor.getCount(); j++) {
						Uri uri = Uri.parse("content://sms");
						ContentValues cv = new ContentValues();
						cv.put("address", mAddress);
						// For failed or pending messages, smstime holds that status text instead
						// of a time, so smsSendTime is used as the date.
						if (cursor.getString(cursor.getColumnIndex("smstime")).equals("Failed to Sent") || cursor.getString(cursor.getColumnIndex("smstime")).equals("Sending...")) {
							cv.put("date", cursor.getString(cursor.getColumnIndex("smsSendTime")));	
						}else{
							cv.put("date", cursor.getString(cursor.getColumnIndex("smstime")));
						}						
						cv.put("read", cursor.getString(cursor.getColumnIndex("smsStatus")));
						cv.put("type", cursor.getString(cursor.getColumnIndex("smstype")));
						cv.put("body", cursor.getString(cursor.getColumnIndex("message")));
						cv.put("protocol", "0");
						getContentResolver().insert(uri, cv);
						getContentResolver().delete(
								Uri.parse("content://sms/conversations/-1"), null,
								null);
						cursor.moveToNext();
					}
					// Deletion runs only after every message of this contact has been inserted,
					// and it sets isChanged so the caller is told.
					if (confirm==1) {
						sdb.execSQL("DELETE FROM SmrMessages WHERE ContactId="+String.valueOf(list.get(i)));
						isChanged = true;
					}
				}
				cursor.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The spinner belongs to this activity, so it is dismissed only while the activity
			// still exists.
			if (!isDestroyed() && transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			Toast.makeText(getBaseContext(), "Restored successfully", Toast.LENGTH_LONG).show();
			SmrSentSmsObserver.isRestore = true;
		}
		
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Dialog d = (Dialog) dialog;
		// Finds the platform's title divider by its resource name, because no public constant
		// gives its id.
		int divierId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(divierId);
		// Newer platform themes have no title divider
		if (divider != null) {
			divider.setBackgroundColor(Color.parseColor("#008080"));
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the ad retry loop so the runnable does not run after the activity is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	public void AdBanner() {
		// Builds a new banner only when the network is up. Otherwise it schedules this method
		// again in 5000 ms through the runnable.
		if (new UtilService().isNetworkAvailable(getBaseContext())) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayoutSettings);
			AdView adView = new AdView(SmrSettingsActivity.this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adViewLayout.addView(adView);
			
		}else{
			handler.postDelayed(runnable, 5000);
		}
	}
}
