/*
 * A PIN lock screen driven by four mode flags, one of which is true at a time. Digit buttons
 * append to pw and add an asterisk to pass. A TextWatcher on pass acts when the field becomes four
 * characters long, and the current mode decides what the four digits mean: log in, first entry of
 * a new PIN, confirmation, or old-PIN check before a change. The database is opened in onCreate,
 * and the shared cursor cur is re-queried before each read. A long press on the lock image offers
 * to email the stored PIN, and the ad banner retries every five seconds while there is no network.
 */
package com.vellavex.smr.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.service.GMailSender;
import com.vellavex.service.UtilService;

/**
 * LoginActivity - PIN lock screen. Creates a new 4 digit PIN on first use,
 * checks the entered PIN afterwards and lets the user change it.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Opened in onCreate and used by the watcher, the context menu and sendmail; closed before
	 * finishing after a successful login or PIN creation, and again in onDestroy.
	 */
	DatabaseHelper db;
	SQLiteDatabase sdb;
	/**
	 * temp1 holds the first entry of a new PIN until the confirmation is typed; temp2 is only
	 * cleared.
	 */
	String temp1 = "", temp2 = "";

	TextView pass;
	ImageView animationView;
	/**
	 * Each assignment sets all four flags, so exactly one is true: login compares with the stored
	 * PIN, next takes a new PIN, confirm takes its repeat, and change checks the old PIN.
	 */
	boolean next, login, change, confirm;
	/**
	 * The real digits typed so far; pass shows only asterisks, and onClick keeps both the same
	 * length.
	 */
	String pw = "";
	AnimationDrawable rocketAnimation;
	/**
	 * Shared across methods; readers close it and query again so they see rows inserted or updated
	 * earlier in this screen, and onPrepareOptionsMenu reads its row count.
	 */
	Cursor cur = null;

  	// The menu button
	ImageButton optionMenu;

	// The pin buttons
	Button pinButton1;
	Button pinButton2;
	Button pinButton3;
	Button pinButton4;
	Button pinButton5;
	Button pinButton6;
	Button pinButton7;
	Button pinButton8;
	Button pinButton9;
	Button pinButton0;
	Button pinClearButton;
	ImageButton pinBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.loginscreen);

		pass = (TextView) findViewById(R.id.txt_password);
		pass.setOnClickListener(LoginActivity.this);

		pinButton1 = (Button) findViewById(R.id.btn_input01);
		pinButton1.setOnClickListener(LoginActivity.this);
		pinButton2 = (Button) findViewById(R.id.btn_input02);
		pinButton2.setOnClickListener(LoginActivity.this);
		pinButton3 = (Button) findViewById(R.id.btn_input03);
		pinButton3.setOnClickListener(LoginActivity.this);
		pinButton4 = (Button) findViewById(R.id.btn_input04);
		pinButton4.setOnClickListener(LoginActivity.this);
		pinButton5 = (Button) findViewById(R.id.btn_input05);
		pinButton5.setOnClickListener(LoginActivity.this);
		pinButton6 = (Button) findViewById(R.id.btn_input06);
		pinButton6.setOnClickListener(LoginActivity.this);
		pinButton7 = (Button) findViewById(R.id.btn_input07);
		pinButton7.setOnClickListener(LoginActivity.this);
		pinButton8 = (Button) findViewById(R.id.btn_input08);
		pinButton8.setOnClickListener(LoginActivity.this);
		pinButton9 = (Button) findViewById(R.id.btn_input09);
		pinButton9.setOnClickListener(LoginActivity.this);
		pinClearButton = (Button) findViewById(R.id.btn_clear);
		pinClearButton.setOnClickListener(LoginActivity.this);
		pinButton0 = (Button) findViewById(R.id.btn_input00);
		pinButton0.setOnClickListener(LoginActivity.this);
		pinBackButton = (ImageButton) findViewById(R.id.btn_back);
		pinBackButton.setOnClickListener(LoginActivity.this);

		AdBanner();	
		optionMenu = (ImageButton) findViewById(R.id.optionMenu);

		// The on-screen menu button is hidden before Honeycomb and on devices with a hardware menu
		// key, where the options menu is already reachable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			optionMenu.setVisibility(View.INVISIBLE);
		} else {
			if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
				optionMenu.setVisibility(View.INVISIBLE);
			}
		}
		
		optionMenu.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				openOptionsMenu();
			}
		});
		

		animationView = (ImageView) findViewById(R.id.lockView);
		animationView.setBackgroundResource(R.drawable.lock_animation);
		rocketAnimation = (AnimationDrawable) animationView.getBackground();
		// An AnimationDrawable started directly in onCreate may not play because the view is not
		// attached yet, so the start is posted to run after layout.
		animationView.post(new Runnable() {

			@Override
			public void run() {

				rocketAnimation.start();

			}
		});

		try {
			db = new DatabaseHelper(getApplicationContext(), "smr.db", null, 1);
			sdb = db.getWritableDatabase();
			cur = sdb.query("password", null, null, null, null, null, null);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// A long press on the lock image calls onCreateContextMenu, which shows the forgotten-PIN
		// dialog.
		registerForContextMenu(animationView);

		// An empty password table means no PIN exists yet, so the screen starts in new-PIN mode;
		// otherwise it starts in login mode.
		if (cur.getCount() == 0) {
			pass.setHint("New 4 Digit PIN");
			next = true;
			login = false;
			change = false;

			confirm = false;

		} else {
			pass.setHint("Enter 4 Digit PIN");
			next = false;
			login = true;
			change = false;

			confirm = false;
		}

		pass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// count is the number of new characters that replaced old ones; setText swaps the
				// whole text, so going from "***" to "****" gives 4, while resets through
				// setText("") give 0 and do not trigger this again.
				if (count == 4) {

					if (login == true) {

						cur.close();
						cur = sdb.query("password", null, null, null, null,
								null, null);
						cur.moveToFirst();
						if (cur.getString(cur.getColumnIndex("pass"))
								.toString().equals(pw)) {
							Cursor curs = sdb.query("terms", null, null, null,
									null, null, null);
							// An empty terms table sends the user to Terms with key 1; otherwise
							// MainActivity opens. The database is closed before finish in both
							// cases.
							if (curs.getCount() == 0) {
								Intent i = new Intent(getApplicationContext(),
										Terms.class);
								i.putExtra("key", 1);
								startActivity(i);
								curs.close();
								db.close();
								sdb.close();
								finish();
							} else {
								Intent i = new Intent(getApplicationContext(),
										MainActivity.class);
								startActivity(i);
								curs.close();
								db.close();
								sdb.close();
								finish();
							}

						} else {

							Toast.makeText(getApplicationContext(),
									"Wrong PIN", Toast.LENGTH_SHORT).show();

							pw = "";
							pass.setText("");
							pass.setHint("Enter 4 Digit PIN");

						}
					} else if (next == true) {

						// The first entry is saved and the field cleared, so the next four digits
						// go to the confirm branch.
						temp1 = pw;
						pw = "";

						pass.setText("");
						pass.setHint("Confirm PIN");

						confirm = true;
						login = false;
						next = false;
						change = false;
					} else if (confirm == true) {

						cur.close();
						cur = sdb.query("password", null, null, null, null,
								null, null);
						cur.moveToFirst();

						// No stored row means first-time creation: insert, then Terms. An existing
						// row means a change: update, then back to login. After a mismatch, the
						// flow restarts from new-PIN entry or from the old-PIN check.
						if (cur.getCount() == 0) {

							if (temp1.equals(pw)) {
								ContentValues cv = new ContentValues();
								cv.put("pass", pw);
								sdb.insert("password", null, cv);

								Intent i = new Intent(getApplicationContext(),
										Terms.class);
								i.putExtra("key", 1);
								startActivity(i);
								db.close();
								sdb.close();
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										"PIN does not match", Toast.LENGTH_SHORT)
										.show();

								pw = "";
								temp1 = "";

								pass.setText("");
								pass.setHint("New 4 Digit PIN");

								next = true;
								login = false;
								confirm = false;
								change = false;
							}

						} else {

							if (temp1.equals(pw)) {
								// The update has no where clause, so it rewrites the pass column
								// in every row of the password table.
								sdb.execSQL("update password set pass=?",
										new Object[] { pw });

								Toast.makeText(getApplicationContext(),
										"PIN Changed Successfully",
										Toast.LENGTH_SHORT).show();

								pw = "";
								temp1 = "";

								pass.setText("");
								pass.setHint("Enter 4 Digit PIN");

								next = false;
								login = true;
								confirm = false;
								change = false;
							} else {
								Toast.makeText(getApplicationContext(),
										"PIN does not match", Toast.LENGTH_SHORT)
										.show();

								pw = "";
								temp1 = "";

								pass.setText("");
								pass.setHint("Old PIN");

								next = false;
								login = false;
								confirm = false;
								change = true;
							}

						}
					} else if (change == true) {
						cur.close();
						cur = sdb.query("password", null, null, null, null,
								null, null);
						cur.moveToFirst();

						if (cur.isAfterLast() == false) {
							if (cur.getString(cur.getColumnIndex("pass"))
									.toString().equals(pw)) {
								// A correct old PIN enters next mode, so the new PIN goes through
								// entry and confirmation and ends in the update branch, because a
								// row exists.
								next = true;
								change = false;
								login = false;
								confirm = false;

								pass.setText("");
								pass.setHint("New 4 Digit PIN");

								pw = "";
							} else {

								Toast.makeText(getApplicationContext(),
										"Wrong PIN", Toast.LENGTH_SHORT).show();

								pw = "";
								pass.setText("");
								pass.setHint("Old PIN");
							}
						}
					}
				}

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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		String email;
		Cursor cursor = sdb.query("SmrMyContact", null, null, null, null, null,
				null);
		// The dialog appears only when a SmrMyContact row exists, and it uses the mail column of
		// the first row.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			email = cursor.getString(cursor.getColumnIndex("mail"));

			AlertDialog.Builder alb = new AlertDialog.Builder(LoginActivity.this);
			alb.setIcon(R.drawable.ic_launcher);
			alb.setInverseBackgroundForced(true);
			alb.setTitle("Forget PIN");
			alb.setMessage("It looks like you forget your\nPIN! Would you like to have \nit send to you?");

			alb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					sendmail(email);
				}
			});
			alb.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			AlertDialog alt = alb.create();
			alt.show();
		}
		cursor.close();
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Reads the first column of the first password row, or sends an empty PIN if the table has no
	 * rows, then sends the mail off the UI thread. The result toasts go through runOnUiThread, and
	 * an exception during sending is only printed, with no toast.
	 */
	public void sendmail(String email) {
		String pin = "";

		cur.close();
		cur = sdb.query("password", null, null, null, null, null, null);
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			pin = cur.getString(0);
		}
		cur.close();
		// The mail account's password is the setting smr.smtp.password, not part of the app.
		final GMailSender m = new GMailSender("pin.sender@mail.example",
				System.getProperty("smr.smtp.password", ""));

		String[] toArr = { email };
		m.setTo(toArr); // load array to setTo function

		m.setFrom("pin.sender@mail.example");

		m.setSubject("SMR PIN");
		m.setBody("SMR PIN : " + pin);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (m.send()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(LoginActivity.this,
										"PIN was sent your registered Email address",
										Toast.LENGTH_LONG).show();
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(LoginActivity.this,
										"Failed to sent", Toast.LENGTH_LONG)
										.show();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		thread.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Change PIN");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Change PIN is disabled when the last password query found no rows, as on first run
		// before any PIN is saved.
		if (cur.getCount() == 0) {
			menu.getItem(0).setEnabled(false);
		} else {
			menu.getItem(0).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Selecting the only menu item clears all buffers and puts the screen in old-PIN mode.
		pw = "";
		temp1 = "";
		temp2 = "";

		pass.setText("");
		pass.setHint("Old PIN");

		change = true;
		login = false;
		next = false;
		confirm = false;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) 
	{
		// Each digit updates pw and pass together; the setText call is what fires the TextWatcher.
		switch (v.getId()) {
		case R.id.btn_input01:
			pw += "1";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input02:
			pw += "2";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input03:
			pw += "3";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input04:
			pw += "4";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input05:
			pw += "5";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input06:
			pw += "6";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input07:
			pw += "7";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input08:
			pw += "8";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_input09:
			pw += "9";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_clear:			
			pass.setText("");
			pw = "";
			break;
		case R.id.btn_input00:
			pw += "0";
			pass.setText(pass.getText() + "*");
			break;
		case R.id.btn_back:
			// On empty text, substring(0, -1) throws and the catch leaves both pw and pass
			// unchanged; otherwise one character is removed from each.
			try {
				String txt = String.valueOf(pass.getText());
				txt = txt.substring(0, txt.length() - 1);
				pass.setText(txt);
				txt = pw;
				txt = txt.substring(0, txt.length() - 1);
				pw = txt;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}
	/**
	 * With network, adds a smart banner ad to the login layout; without it, posts runnable to call
	 * this again in 5000 ms, which repeats until the network is available or onDestroy removes the
	 * callback.
	 */
	public void AdBanner()
	{
		
		
			UtilService sr=new UtilService();
			if (sr.isNetworkAvailable(getBaseContext()) == true) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayoutLogin);

			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");

			AdRequest adRequest =  new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adViewLayout.addView(adView);
			}

			else {
				handler.postDelayed(runnable, 5 * 1000);

			}
	

}
	
	/**
	 * Created while the activity is constructed on the main thread, so the retries also run on the
	 * main thread and can touch views.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			AdBanner();
		}
	};

	@Override
	protected void onDestroy() {
		// Removing the pending retry stops AdBanner from running after the activity is gone.
		handler.removeCallbacks(runnable);
		cur.close();
		db.close();
		super.onDestroy();
	}
}
