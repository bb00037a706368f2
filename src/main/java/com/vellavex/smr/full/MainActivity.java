/*
 * Shows a list of message threads kept in the local SQLite database "smr.db", inside a
 * horizontally scrolling container whose left pane is a slide-out menu. onCreate opens the
 * database and seeds a default settings row when none exists. It starts a background service,
 * builds the list and the menu, then calls CollectMessage. CollectMessage runs an AsyncTask that
 * reads the newest message per ContactId, looks up the name and photo in the device Contacts
 * provider, and swaps the rows into the list the adapter shows. A reload also happens through the
 * static callback, after a child screen returns RESULT_OK, and after a thread is deleted.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.adapter.SmrMainAdapter;
import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.receiver.SmsReceiver;
import com.vellavex.service.UtilService;
import com.vellavex.smr.full.HorizontalSideScrollView.SizeCallback;
import com.vellavex.wrapper.SmrMessageWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every menu icon and label, and as the show listener for every
 * dialog it builds, so all dialogs get the same divider colour.
 */
public class MainActivity extends Activity implements OnClickListener, OnShowListener {
	HorizontalSideScrollView scrollView;
	ImageButton home, menu, ButtonSettings, buttonFaq, buttonTC, buttonAbout,
			buttonExit, buttonMask, buttonContact, buttonNewMsg;
	View menuView, applicationView;
	TextView textViewContact, textViewSettings, textViewFaq, textViewTC,
			textViewAbout, textViewExit, textViewMask, textViewNewMsg;
	DatabaseHelper db;
	/**
	 * Writable database opened in onCreate; it is used both on the UI thread and inside
	 * CollectMessageTask.doInBackground.
	 */
	SQLiteDatabase sdb;
	/**
	 * Either 0 or 1, kept equal to settings.mask; every SmrMainAdapter built here receives it in
	 * its constructor.
	 */
	int mask;
	CheckBox maskSwitch;
	/**
	 * Backing list of the adapter; click and context-menu positions index into it, and it is only
	 * replaced on the UI thread in onPostExecute.
	 */
	private List<SmrMessageWrapper> smrMessageWrappers = new ArrayList<SmrMessageWrapper>();
	private SmrMainAdapter smrMainAdapter;
	/**
	 * Static so code outside this activity can ask for a reload; onCreate assigns it, so it holds
	 * the reload of the most recently created instance.
	 */
	public static Callback callback;
	ListView mainListView;
	/**
	 * Saved in onCreateContextMenu and read later by the delete confirmation, so the deleted row
	 * is the one the menu was opened on.
	 */
	AdapterContextMenuInfo info;
	/**
	 * conbm is the placeholder thumbnail, src is the photo chosen for the row being built (set by
	 * getcontactid), and bm and bm1 hold intermediate decoded bitmaps.
	 */
	Bitmap conbm, src, bm1, bm;
	/**
	 * Side length in pixels of every square thumbnail, a tenth of screen height; a 1920 px tall
	 * screen gives 192.
	 */
	int height;
	/**
	 * Outputs of getcontactid, read by doInBackground right after that call returns.
	 */
	String mName = "", mId = "";
	/**
	 * Used only to post the delayed AdBanner retry that onDestroy removes.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		scrollView = (HorizontalSideScrollView) inflater.inflate(
				R.layout.horz_sidemenu_activity_layout, null);
		setContentView(scrollView);

		// Both panes are inflated without a parent because scrollView.initViews attaches them
		// later.
		menuView = inflater.inflate(R.layout.custom_menu, null);
		applicationView = inflater.inflate(R.layout.activity_main, null);

		mainListView = (ListView) applicationView
				.findViewById(R.id.mainListView);
		mainListView.setCacheColorHint(Color.TRANSPARENT);

		// Tells SmsReceiver this screen is showing; onPause sets it back to false and onResume
		// to true again.
		SmsReceiver.SmrMainActivty = true;
		AdBanner();

		try {
			db = new DatabaseHelper(MainActivity.this, "smr.db", null, 1);
			sdb = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Settings is treated as a single row: the first row's mask is used, and an empty table
		// gets one default row with mask 0, so later launches read the stored row.
		Cursor settCursor = sdb.rawQuery("select * from settings", null);
		if (settCursor.getCount() != 0) {
			settCursor.moveToFirst();
			mask = settCursor.getInt(settCursor.getColumnIndex("mask"));
		} else {
			mask = 0;
			ContentValues values = new ContentValues();
			values.put("mask", 0);
			values.put("deleteinbox", 1);
			values.put("vibrate", 1);
			values.put("notification", 1);
			values.put("notificationtone", 0);
			sdb.insert("settings", null, values);
		}
		settCursor.close();

		Intent in = new Intent(MainActivity.this.getBaseContext(),
				com.vellavex.service.AutoStartService.class);
		startService(in);

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Computed before the placeholder thumbnail and before any reload, since conbm and
		// loadContactPhoto both size to it.
		height = metrics.heightPixels / 10;

		bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.contctimg);
		// Centre-crops the default contact image to a height by height square used whenever no
		// contact photo is found.
		conbm = ThumbnailUtils.extractThumbnail(bm, height, height, 3);

		// The adapter must exist before CollectMessage, because onPostExecute calls
		// notifyDataSetChanged on it.
		smrMainAdapter = new SmrMainAdapter(MainActivity.this.getBaseContext(),
				smrMessageWrappers,mainListView, mask);
		mainListView.setAdapter(smrMainAdapter);
		mainListView.setFocusable(true);
		CollectMessage();
		registerForContextMenu(mainListView);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ContactId is stored as text and parsed to int here; request code 1 means a
				// RESULT_OK return triggers a reload in onActivityResult, and unread is the count
				// string, empty when zero.
				int contactId = Integer.parseInt(smrMessageWrappers.get(position).getContactId());
				Intent intent = new Intent(MainActivity.this.getBaseContext(),SmrDisplayMessage.class);
				intent.putExtra("contactId", contactId);
				intent.putExtra("unread", smrMessageWrappers.get(position).getSmrCount());
				startActivityForResult(intent, 1);
			}
		});

		home = (ImageButton) menuView.findViewById(R.id.homeButton);
		menu = (ImageButton) applicationView.findViewById(R.id.menubutton);

		// The home icon in the menu and the menu icon in the app pane share the static menuOut
		// flag, so either one toggles the same open or closed state.
		home.setOnClickListener(new ClickListenerForScrolling(scrollView,
				menuView));
		menu.setOnClickListener(new ClickListenerForScrolling(scrollView,
				menuView));
		final View[] children = new View[] { menuView, applicationView };

		// Scroll to app (view[1]) when layout finished.
		int scrollToViewIdx = 1;
		// SizeCallbackForMenu narrows the menu pane so part of the app pane stays visible when the
		// menu is open.
		scrollView.initViews(children, scrollToViewIdx,
				new SizeCallbackForMenu(menu));
		buttonContact = (ImageButton) menuView
				.findViewById(R.id.buttonContact);
		ButtonSettings = (ImageButton) menuView
				.findViewById(R.id.ButtonSettings);
		buttonFaq = (ImageButton) menuView.findViewById(R.id.buttonFaq);
		buttonTC = (ImageButton) menuView.findViewById(R.id.buttonTC);
		buttonAbout = (ImageButton) menuView.findViewById(R.id.buttonAbout);
		buttonExit = (ImageButton) menuView.findViewById(R.id.buttonExit);
		maskSwitch = (CheckBox) menuView.findViewById(R.id.maskSwitch);
		buttonMask = (ImageButton) menuView.findViewById(R.id.buttonMask);
		buttonNewMsg = (ImageButton) menuView.findViewById(R.id.buttonNewMsg);

		buttonNewMsg.setOnClickListener(this);
		buttonMask.setOnClickListener(this);
		buttonContact.setOnClickListener(this);
		ButtonSettings.setOnClickListener(this);
		buttonFaq.setOnClickListener(this);
		buttonTC.setOnClickListener(this);
		buttonAbout.setOnClickListener(this);
		buttonExit.setOnClickListener(this);

		textViewContact = (TextView) menuView
				.findViewById(R.id.textViewContact);
		textViewSettings = (TextView) menuView
				.findViewById(R.id.textViewSettings);
		textViewFaq = (TextView) menuView.findViewById(R.id.textViewFaq);
		textViewTC = (TextView) menuView.findViewById(R.id.textViewTC);
		textViewAbout = (TextView) menuView.findViewById(R.id.textViewAbout);
		textViewExit = (TextView) menuView.findViewById(R.id.textViewExit);
		textViewMask = (TextView) menuView.findViewById(R.id.textViewMask);
		textViewNewMsg = (TextView) menuView.findViewById(R.id.textViewNewMsg);

		textViewNewMsg.setOnClickListener(this);
		textViewContact.setOnClickListener(this);
		textViewMask.setOnClickListener(this);
		textViewSettings.setOnClickListener(this);
		textViewFaq.setOnClickListener(this);
		textViewTC.setOnClickListener(this);
		textViewAbout.setOnClickListener(this);
		textViewExit.setOnClickListener(this);
		// The checkbox is set from the stored mask before its listener is attached, so this
		// initial setChecked does not fire the toggle.
		if (mask == 0) {
			maskSwitch.setChecked(false);
		} else {
			maskSwitch.setChecked(true);
		}
		maskSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Flips on the mask field rather than isChecked; the setChecked calls
						// match the state the box has already reached, so CompoundButton does not
						// notify again. The flag is persisted before the field changes.
						if (mask == 0) {
							maskSwitch.setChecked(true);
							sdb.execSQL("update settings set mask=1");
							mask = 1;
						} else {
							maskSwitch.setChecked(false);
							sdb.execSQL("update settings set mask=0");
							mask = 0;
						}
						// A fresh adapter is built because mask is only taken in the constructor;
						// notifyDataSetChanged alone would not apply the new value.
						smrMainAdapter = new SmrMainAdapter(
								MainActivity.this.getBaseContext(),
								smrMessageWrappers,mainListView, mask);
						mainListView.setAdapter(smrMainAdapter);

					}
				});

		// Any message delivered to this callback starts a reload.
		callback = new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				CollectMessage();
				return false;
			}
		};

	}

	// ASYNCTASK
	public class CollectMessageTask extends AsyncTask<Void, Void, Void> {
		// Each reload keeps its own spinner, so one that starts while another runs can't leave the
		// first on screen.
		private TransparentProgressDialog transparentProgressDialog;
		/**
		 * Each task fills its own list in the background, so the list the adapter shows is never
		 * touched off the UI thread.
		 */
		private List<SmrMessageWrapper> collected = new ArrayList<SmrMessageWrapper>();

		/**
		 * Runs where the task is created, on the UI thread, so the spinner appears before execute
		 * starts the background work.
		 */
		CollectMessageTask() {
			transparentProgressDialog = new TransparentProgressDialog(
					MainActivity.this, R.drawable.spinner);
			transparentProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the whole thread rebuild off the UI thread into collected; smrMessageWrappers,
			// the list the adapter shows, only takes it over in onPostExecute.
			Cursor cursor = sdb
					.rawQuery(
							"select * from SmrMessages where sno in(select max(sno) from SmrMessages group by ContactId) order by sno desc",
							null);
			// The subquery keeps, for each ContactId, the row with the largest sno, newest first;
			// rows sno 1 and 2 for contact 5 and sno 3 for contact 7 give sno 3, then sno 2.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					SmrMessageWrapper smrMessageWrapper = new SmrMessageWrapper();
					// A thread's ContactId is matched against the sno key of SmrContacts to find
					// its phone number.
					Cursor conCursor = sdb.rawQuery(
							"select * from SmrContacts where sno="
									+ Integer.parseInt(cursor.getString(cursor
											.getColumnIndex("ContactId"))),
							null);
					// Stays empty when no SmrContacts row has sno equal to this ContactId, and
					// then the thread shows no name and the placeholder photo.
					String cNumber = "";
					// The shared fields are reset for each row so an unmatched row cannot inherit
					// the previous row's name or photo.
					mName = "";
					src = conbm;
					if (conCursor.getCount() != 0) {
						conCursor.moveToFirst();
						cNumber = conCursor.getString(conCursor
								.getColumnIndex("number"));
						// Sets mName, mId and src as side effects; the wrapper setters below read
						// them.
						getcontactid(cNumber);
					}
					conCursor.close();
					// Unread means smsStatus '0'; three such rows give "3", and none give an empty
					// string rather than "0".
					Cursor countCursor = sdb.rawQuery(
							"select * from SmrMessages where ContactId='"
									+ cursor.getString(cursor
											.getColumnIndex("ContactId"))
									+ "' and smsStatus='0'", null);
					String cCount = "";
					if (countCursor.getCount() != 0) {
						cCount = String.valueOf(countCursor.getCount());
					}
					countCursor.close();
					smrMessageWrapper.setId(cursor.getInt(cursor
							.getColumnIndex("sno")));

					smrMessageWrapper.setContactName(mName);
					smrMessageWrapper.setContactNumber(cNumber);
					smrMessageWrapper.setSmrImage(src);

					smrMessageWrapper.setSmrCount(cCount);
					smrMessageWrapper.setContactId(cursor.getString(cursor
							.getColumnIndex("ContactId")));
					smrMessageWrapper.setSmrMessage(cursor.getString(cursor
							.getColumnIndex("message")));
					smrMessageWrapper.setSmrTime(cursor.getString(cursor
							.getColumnIndex("smstime")));
					collected.add(smrMessageWrapper);

					cursor.moveToNext();
				}
			}
			cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissing a dialog whose activity is already destroyed is avoided by checking
			// isDestroyed first.
			if (!isDestroyed() && transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			// The contents are replaced in place so the adapter keeps the same list reference it
			// was built with.
			smrMessageWrappers.clear();
			smrMessageWrappers.addAll(collected);
			smrMainAdapter.notifyDataSetChanged();
		}
	}

	public void CollectMessage() {
		// A new task is created each time because an AsyncTask instance can be executed only once.
		CollectMessageTask collectMessageTask = new CollectMessageTask();
		collectMessageTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending ad retry so AdBanner does not run on a destroyed activity.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * Sizes the panes for HorizontalSideScrollView, using the menu button's measured width to
	 * decide how much of the app pane peeks out.
	 */
	static class SizeCallbackForMenu implements SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		@Override
		public void onGlobalLayout() {
			// The width is only known after layout, so it is captured here for getViewSize to use.
			btnWidth = btnSlide.getMeasuredWidth();
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			if (idx == menuIdx) {
				dims[0] = w - btnWidth * 2;
			}
		}
	}

	/**
	 * Toggles the menu by scrolling the container to x 0 (menu shown) or to the menu's width (app
	 * pane shown).
	 */
	static class ClickListenerForScrolling implements OnClickListener {
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Menu must NOT be out/shown to start with.
		 */
		static boolean menuOut = false;

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// Measured at click time so the scroll target follows the current menu width.
			int menuWidth = menu.getMeasuredWidth();

			menu.setVisibility(View.VISIBLE);

			if (!menuOut) {
				int left = 0;
				scrollView.smoothScrollTo(left, 0);
			} else {
				int left = menuWidth;
				scrollView.smoothScrollTo(left, 0);
			}
			menuOut = !menuOut;
		}

	}

	/**
	 * Back closes the menu, through the menu button, while any part of the menu pane is on screen;
	 * otherwise it asks whether to exit.
	 */
	public void onBackPressed() {
		Rect r = new Rect();
		boolean visible = menuView.getGlobalVisibleRect(r);
		if (visible) {
			menu.performClick();
		} else {
			confirmclose();
		}
	}

	/**
	 * "Yes" sends the task to the background and then finishes this activity; "No" only closes the
	 * dialog.
	 */
	public void confirmclose() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher).setTitle("Closing Activity")
				.setMessage("Are you sure to exit?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.moveTaskToBack(true);
						MainActivity.this.finish();
					}
				}).setNegativeButton("No", null).create();
		dialog.setOnShowListener(this);
		dialog.show();
		// The buttons are styled after show(), when AlertDialog has created them.
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button b = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		b.setBackgroundResource(R.drawable.button_border_enabled);
		b.setTextColor(Color.WHITE);
		b.setLayoutParams(params);
		Button b1 = dialog.getButton(Dialog.BUTTON_POSITIVE);
		b1.setBackgroundResource(R.drawable.button_border_enabled);
		b1.setTextColor(Color.WHITE);
		b1.setLayoutParams(params);

	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		// The hardware menu key toggles the slide-out menu and is consumed.
		case KeyEvent.KEYCODE_MENU:
			menu.performClick();
			return true;
		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	protected void onPause() {
		SmsReceiver.SmrMainActivty = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SmsReceiver.SmrMainActivty = true;
	}

	@Override
	public void onClick(View v) {
		if ((v.getId() == R.id.buttonContact)
				|| (v.getId() == R.id.textViewContact)) {
			Intent intent = new Intent(MainActivity.this.getBaseContext(),
					SmrContactActivity.class);
			startActivityForResult(intent, 1);
			menu.performClick();
		} else if ((v.getId() == R.id.ButtonSettings)
				|| (v.getId() == R.id.textViewSettings)) {
			Intent intent = new Intent(MainActivity.this.getBaseContext(),
					SmrSettingsActivity.class);
			startActivityForResult(intent, 1);
			menu.performClick();

		} else if ((v.getId() == R.id.buttonFaq)
				|| (v.getId() == R.id.textViewFaq)) {
			Intent intent = new Intent(MainActivity.this.getBaseContext(),
					Faq.class);
			intent.putExtra("key", 2);
			startActivity(intent);
			menu.performClick();
		} else if ((v.getId() == R.id.buttonTC)
				|| (v.getId() == R.id.textViewTC)) {
			Intent intent = new Intent(MainActivity.this.getBaseContext(),
					Terms.class);
			intent.putExtra("key", 2);
			startActivity(intent);
			menu.performClick();
		} else if ((v.getId() == R.id.buttonAbout)
				|| (v.getId() == R.id.textViewAbout)) {
			AboutMe();
			menu.performClick();
		} else if ((v.getId() == R.id.buttonExit)
				|| (v.getId() == R.id.textViewExit)) {
			confirmclose();
			menu.performClick();
		}

		else if ((v.getId() == R.id.buttonNewMsg)
				|| (v.getId() == R.id.textViewNewMsg)) {
			CallNewMessage();
			menu.performClick();
		}

	}
	/**
	 * Tries the phone filter and then PhoneLookup; within each query the last row wins, and a
	 * later query with rows overrides the earlier one. Returns an empty string when neither
	 * matches.
	 */
	private String getContactName(final String phoneNumber) {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = new String[]{Phone.DISPLAY_NAME};
		Cursor cursor = cr.query(uri, projection, null, null, null);
		String mCName = "";
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mCName = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
			}
			cursor.close();
			}
			uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			cursor = cr.query(uri, projection, null, null, null);
			if (cursor != null) {
			while (cursor.moveToNext()) {
					mCName = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
					}
			cursor.close();
		}
			return mCName;
	 }

	/**
	 * Lists every SmrContacts row as "name\nnumber"; mId and mContactFrom are filled in step so a
	 * dialog index maps back to that contact's sno. An empty table shows a toast instead.
	 */
	private void CallNewMessage() {
		Cursor cursor = sdb.rawQuery("select * from SmrContacts", null);
		if (cursor.getCount() != 0) {
			// SELECTING CONTACTS
			String mContactName;
			final ArrayList<Integer> mId = new ArrayList<Integer>();
			final ArrayList<String> mContactFrom = new ArrayList<String>();
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String mNumber = cursor.getString(cursor
						.getColumnIndex("number"));
				mId.add(cursor.getInt(cursor.getColumnIndex("sno")));
				mContactName = getContactName(mNumber);
				mContactFrom.add(mContactName + "\n" + mNumber);
				cursor.moveToNext();
			}
			final ArrayAdapter<String> mContactFromAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_single_choice,
					mContactFrom);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("Message to")
					.setCancelable(false)
					.setSingleChoiceItems(mContactFromAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Counts unread messages for the chosen contact the same way
									// CollectMessageTask does, so SmrDisplayMessage receives the
									// same kind of value.
									Cursor countCursor = sdb
											.rawQuery(
													"select * from SmrMessages where ContactId='"+ mId.get(which) + "' and smsStatus='0'", null);
									String cCount = "";
									if (countCursor.getCount() != 0) {
										cCount = String.valueOf(countCursor
												.getCount());
									}
									countCursor.close();
									Intent intent = new Intent(MainActivity.this.getBaseContext(),SmrDisplayMessage.class);
									intent.putExtra("contactId", mId.get(which));
									intent.putExtra("unread", cCount);
									MainActivity.this.startActivityForResult(
											intent, 1);
									dialog.dismiss();

								}
							}).setNegativeButton("Cancel", null).create();
			dialog.setOnShowListener(this);
			dialog.show();
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(5, 5, 5, 5);
			// A single-choice list dialog has only a negative button here, so only that one is
			// styled.
			Button b = dialog.getButton(Dialog.BUTTON_NEGATIVE);
			b.setBackgroundResource(R.drawable.button_border_enabled);
			b.setTextColor(Color.WHITE);
			b.setLayoutParams(params);
		} else {
			Toast.makeText(MainActivity.this.getBaseContext(),
					"You don't hava SMR Contacts", Toast.LENGTH_LONG).show();

		}
		cursor.close();

	}

	@Override
	public void onShow(DialogInterface dialog) {
		Dialog d = (Dialog) dialog;

		// Get the divider's id for the alert dialog custom title
		int divierId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);

		// Get the divider view from the alert dialog
		View divider = d.findViewById(divierId);

		// Change the divider color; newer platform themes have no title divider
		if (divider != null) {
			divider.setBackgroundColor(Color.parseColor("#008080"));
		}
	}

	/**
	 * Runs the same two lookups as getContactName but also reads _ID, so the last matching row
	 * sets both mName and mId. With no id, src stays the placeholder; otherwise loadContactPhoto
	 * supplies it.
	 */
	private void getcontactid(final String phoneNumber) {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		String[] projection = new String[] { Phone.DISPLAY_NAME, Phone._ID };
		Cursor cursor = cr.query(uri, projection, null, null, null);
		mName = "";
		mId = "";
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mName = cursor.getString(cursor
						.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
				mId = cursor.getString(cursor
						.getColumnIndexOrThrow(Contacts._ID));
			}
			cursor.close();
		}
		uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		cursor = cr.query(uri, projection, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				mName = cursor.getString(cursor
						.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
				mId = cursor.getString(cursor
						.getColumnIndexOrThrow(Contacts._ID));
			}
			cursor.close();
		}
		if (mId.equals("")) {
			src = conbm;
		} else {
			src = loadContactPhoto(mId);
		}

	}

	/**
	 * Builds the contact URI from the id, which must be numeric for Long.valueOf; no photo stream
	 * returns the placeholder, otherwise the decoded image is centre-cropped to a height by height
	 * square.
	 */
	public Bitmap loadContactPhoto(String id) {

		ContentResolver cr = this.getContentResolver();
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
		        cr, uri);
		if (input == null)
			return conbm;
		bm = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bm1 = ThumbnailUtils.extractThumbnail(bm, height, height, 3);
		return bm1;
	}

	/**
	 * Shows an information dialog whose OK handler does nothing beyond the default close; its
	 * button is styled like the others.
	 */
	public void AboutMe() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher).setTitle("   About Us")
				.setMessage(
						"Developed by Sample Developer \n \n \n"
								+ "Email : developer@mail.example")
				.setInverseBackgroundForced(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.setOnShowListener(this);
		dialog.show();
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		Button b1 = dialog.getButton(Dialog.BUTTON_POSITIVE);
		b1.setBackgroundResource(R.drawable.button_border_enabled);
		b1.setTextColor(Color.WHITE);
		b1.setLayoutParams(params);

	}

	/**
	 * Every startActivityForResult here uses request code 1, and only a RESULT_OK return reloads
	 * the threads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				CollectMessage();
			}
			break;
		}
	}

	/**
	 * The header shows the contact name, or the number when the name is empty; info is kept for
	 * the delete confirmation.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (smrMessageWrappers.get(info.position).getContactName().equals("")) {
			menu.setHeaderTitle(smrMessageWrappers.get(info.position)
					.getContactNumber());
		} else {
			menu.setHeaderTitle(smrMessageWrappers.get(info.position)
					.getContactName());
		}
		menu.add("Delete Thread");
		
		 super.onCreateContextMenu(menu, v, menuInfo); 
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item is matched by its title, so this string must stay identical to the one added in
		// onCreateContextMenu.
		if (item.getTitle().equals("Delete Thread")) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("Delete Thread")
					.setMessage("Are you sure to delete?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Removes every message of that contact, then reloads so the
									// thread disappears from the list.
									sdb.execSQL("DELETE FROM SmrMessages WHERE ContactId="
											+ Integer.parseInt(smrMessageWrappers
													.get(info.position)
													.getContactId()));
									CollectMessage();
									Toast.makeText(
											MainActivity.this.getBaseContext(),
											"Thread Deleted", Toast.LENGTH_LONG)
											.show();

								}
							}).setNegativeButton("No", null).create();
			dialog.setOnShowListener(this);
			dialog.show();
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(5, 5, 5, 5);
			Button b = dialog.getButton(Dialog.BUTTON_NEGATIVE);
			b.setBackgroundResource(R.drawable.button_border_enabled);
			b.setTextColor(Color.WHITE);
			b.setLayoutParams(params);
			Button b1 = dialog.getButton(Dialog.BUTTON_POSITIVE);
			b1.setBackgroundResource(R.drawable.button_border_enabled);
			b1.setTextColor(Color.WHITE);
			b1.setLayoutParams(params);
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Posted by AdBanner when the network is down, so the banner is tried again later.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			AdBanner();
		}
	};

	/**
	 * With a network, adds a new smart banner to the ad layout; without one, retries after 5000 ms
	 * and keeps retrying until a network is found or onDestroy removes the callback.
	 */
	public void AdBanner() {
		UtilService util = new UtilService();
		boolean netAvail = util.isNetworkAvailable(MainActivity.this
				.getBaseContext());
		if (netAvail) {
			LinearLayout adViewLayout = (LinearLayout) applicationView.findViewById(R.id.adViewLayoutMain);
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adViewLayout.addView(adView);

		} else {
            handler.postDelayed(runnable, 5000);
		}
	}
}
