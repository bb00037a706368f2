/*
 * Shows one SMS conversation stored in a local SQLite database, lets the user write and send
 * replies through SendSmsService, and offers actions on each message. onCreate reads the contact
 * id and unread flag from the intent and restores the saved draft. It then starts
 * CollectMessageTask, which reads the contact and its messages off the UI thread and swaps them
 * into the list shared with SmrMessageAdapter. Three static Handler.Callback fields are assigned
 * in onCreate so that code holding them can trigger a full reload, append one message, or update
 * one message's status. Each of those callbacks acts only when the bundle's contact id equals this
 * screen's. isChanged records any change and decides whether leaving returns RESULT_OK, and
 * onDestroy writes the compose box back as the draft.
 */
package com.vellavex.smr.full;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenradex.android.smiley.SmileyParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vellavex.adapter.SmrMessageAdapter;
import com.vellavex.adapter.TransparentProgressDialog;
import com.vellavex.receiver.CustomMenu;
import com.vellavex.receiver.CustomMenuItem;
import com.vellavex.receiver.SmsReceiver;
import com.vellavex.service.SendSmsService;
import com.vellavex.service.UtilService;
import com.vellavex.wrapper.SmrMessageWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides being the screen, the activity serves as the show listener that tints dialog title
 * dividers and as the selection listener for the smiley grid menu.
 */
@SuppressLint("NewApi")
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class SmrDisplayMessage extends Activity implements OnShowListener,CustomMenu.OnMenuItemSelectedListener 
{
	/**
	 * Reassigned on every onCreate, so each callback acts on the most recently created instance of
	 * this screen.
	 */
	public static Handler.Callback msgCallback;
	public static Handler.Callback notifyWrapperSmsCallback;
	public static Handler.Callback statusUpdateCallback;
	DatabaseHelper db;
	SQLiteDatabase sdb;
	TextView smsHeader;
	ListView messageListView;
	EditText sendMessage;
	Button messageSend;
	/**
	 * Set when a list row is long-pressed; the item handler, the delete dialog and
	 * ShowMessageDetails all use its position to find that row's wrapper.
	 */
	AdapterContextMenuInfo info;
	/**
	 * Shared by reference with the adapter, so every refresh changes this list in place and then
	 * calls notifyDataSetChanged.
	 */
	List<SmrMessageWrapper> smrMessageWrappers=new ArrayList<SmrMessageWrapper>();
	SmrMessageAdapter smrMessageAdapter;
	/**
	 * Unread extra from the intent; any non-empty value makes the back action report RESULT_OK.
	 */
	String mCount;
	/**
	 * Filled by getcontactid and CollectMessageTask; an empty mName means no phone contact
	 * matched, and headers fall back to the bare number.
	 */
	String mName="",mId="",mNumber="";
	int contactId = 0;
	ImageButton contactImage;
	/**
	 * src is the image shown in contactImage after a load; conbm is the default placeholder
	 * already cut to a square thumbnail.
	 */
	Bitmap src,conbm,bm,bm1;
	/**
	 * Side of the square contact thumbnail: one tenth of the screen height, so a 1920-pixel-tall
	 * screen gives 192 by 192.
	 */
	int height;
	/**
	 * Any change made while this screen is open sets it, for example a send, a delete, an import
	 * or a callback for this contact.
	 */
	boolean isChanged = false;
	/**
	 * Read from the first row of the settings table and passed unchanged to the adapter; it stays
	 * 0 when that table is empty.
	 */
	int mask=0;
	private CustomMenu mMenu;
	ImageButton buttonSmileys;
	EditText dummyMessage;
	TextView textWatcher;
	/**
	 * Cleared just before the watcher calls setText itself, so the nested text change that follows
	 * is ignored once and re-arms the flag.
	 */
	boolean isMsgBoxChanged=true;
	boolean isKeyboardHide=true;
	Handler handler=new Handler();
	
	/**
	 * Retry step for AdBanner. AdBanner posts it again every time the network is still down, and
	 * onDestroy removes it.
	 */
	Runnable runnable=new Runnable() {
		public void run() {
			AdBanner();
		}
	};
	
	private final TextWatcher mTextEditorWatcher = new TextWatcher()
	{
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void onTextChanged(CharSequence s, int start, int before, int count) 
	    {
	    	// The false branch swallows exactly the one event caused by the watcher's own setText
	    	// below.
	    	if (isMsgBoxChanged)
	    	{
		    	String smsNo;
		    	// An empty box disables and greys out the send button.
		    	if (s.length() == 0)
		    	{
		    		smsNo = "0";
		    		messageSend.setEnabled(false);
		    		messageSend.setBackgroundResource(R.drawable.button_border_disabled);
		    	}
		    	else
		    	{
		    		messageSend.setEnabled(true);
		    		messageSend.setBackgroundResource(R.drawable.button_border_enabled);
		    		// Parts of 160 characters: 1 to 160 characters are 1 part, 161 to 320 are 2.
		    		smsNo = String.valueOf((s.length() - 1) / 160 + 1);
		    		
		    		String msg=s.toString();
		    		// A trailing space triggers smiley conversion of the whole text. setText moves
		    		// the cursor to the start, so the selection is put back at the end.
		    		if (msg.substring(msg.length()-1, msg.length()).equals(" "))
		    		{
		    			isMsgBoxChanged = false;
		    			sendMessage.setText(SmileyParser.getInstance().addSmileySpans(s));
		    			sendMessage.setSelection(s.length());
		    		}
		    	}
		    	
		    	// Characters left in the current 160-character part, with the part count after the
		    	// slash. Example: 170 characters gives 2 parts and 159-(169%160) = 150 left, shown
		    	// as "150/2"; 160 characters show "0/1". An empty box shows "160/0", as -1%160 is -1.
		    	String smsLength = String.valueOf(159 - (s.length() - 1) % 160);
		    	textWatcher.setText(smsLength + "/" + smsNo);
	    	}
	    	else
	    		isMsgBoxChanged = true;
	    }
	    
	    public void afterTextChanged(Editable arg0) { }
	};
	
	/**
	 * All later steps depend on the view lookups and on sdb, so the views are found and the
	 * database is opened before any query or load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smr_display_message);
		
		smsHeader=(TextView) findViewById(R.id.smsHeader);
		textWatcher=(TextView) findViewById(R.id.textWatcher);
		messageListView=(ListView) findViewById(R.id.messageListView);
		sendMessage=(EditText) findViewById(R.id.sendMessage);
		messageSend=(Button) findViewById(R.id.messageSend);
		contactImage=(ImageButton) findViewById(R.id.contactImage);
		buttonSmileys = (ImageButton) findViewById(R.id.buttonSmileys);
		dummyMessage = (EditText) findViewById(R.id.dummyMessage);
		
		messageSend.setEnabled(false);
		messageSend.setBackgroundResource(R.drawable.button_border_disabled);
		// Stays true while this activity exists and is cleared in onDestroy.
		SendSmsService.isDisplayMessage=true;
		
		//loading smileys
		SmileyParser.init(SmrDisplayMessage.this);
		
		AdBanner();
		
		// The smiley menu shows five icons per row in both orientations; loadMenuItems fills it
		// before first use.
		mMenu=new CustomMenu(this,this,getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(5);
        mMenu.setItemsPerLineInLandscapeOrientation(5);
        loadMenuItems();
        
        // A tap on the compose box moves focus to the hidden dummyMessage box, and that box's
        // focus listener hands focus back to the compose box after 200 ms.
        sendMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dummyMessage.requestFocus();
			}
		});
        
        dummyMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					Handler handler=new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sendMessage.requestFocus();
						}
					},200);
				}
			}
		});
        
        buttonSmileys.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doMenu();
			}
		});
		
		//getting database values
		try
		{
			// Opens smr.db at schema version 1. If opening throws, the error is only printed and
			// sdb stays null for the queries below.
			db=new DatabaseHelper(SmrDisplayMessage.this, "smr.db", null, 1);
			sdb=db.getWritableDatabase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Only the first settings row is read.
		Cursor cursor=sdb.rawQuery("select * from settings", null);
		if (cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			mask=cursor.getInt(cursor.getColumnIndex("mask"));
		}
		cursor.close();
		
		//set adapter
		messageListView.setCacheColorHint(Color.TRANSPARENT);
		smrMessageAdapter=new SmrMessageAdapter(getBaseContext(), smrMessageWrappers, messageListView, mask);
		messageListView.setAdapter(smrMessageAdapter);
		
		sendMessage.addTextChangedListener(mTextEditorWatcher);
		// Tells SmsReceiver that a conversation screen is showing; onPause and onResume toggle it
		// later.
		SmsReceiver.SmrDisplayMessageActivty=true;
		
		registerForContextMenu(messageListView);
		
		try
		{
			// If there are no extras, getInt is called on null and throws. The catch keeps
			// contactId at 0 and mCount at null.
			Bundle bundle=getIntent().getExtras();
			contactId=bundle.getInt("contactId");
			mCount=bundle.getString("unread");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (mCount!=null && !mCount.equals(""))
		{
			isChanged=true;
		}
		
		// Restores the draft for this contact from the first matching row; if there is no row, the
		// box stays empty and the send button stays disabled.
		Cursor mCursor=sdb.rawQuery("select * from SmrDraftMsg where ContactId="+contactId, null);
		
		if (mCursor.getCount() != 0)
		{
			mCursor.moveToFirst();
			sendMessage.setText(mCursor.getString(mCursor.getColumnIndex("DraftMessage")));
		}
		mCursor.close();
		
		//Contact Image
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		height = metrics.heightPixels / 10;
		bm=BitmapFactory.decodeResource(getResources(), R.drawable.contctimg);
        // Built once here and reused whenever a contact has no photo.
        conbm=ThumbnailUtils.extractThumbnail(bm, height, height,3);
		
		// The first load runs here; msgCallback repeats the same load on request.
		CollectMessage(contactId);
		
		messageSend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// New messages are sent with type "Send" and row id 0. Clearing the box right
				// after makes the watcher disable the button again.
				sendSMS(mNumber,sendMessage.getText().toString(),"Send",0);
				
				sendMessage.setText("");
			}
		});
		
		// Reloads the whole conversation. Returning false lets the Handler's own handleMessage run
		// as well.
		msgCallback=new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				CollectMessage(contactId);
				isChanged=true;
				return false;
			}
		};
		
		// Appends one message built from the bundle keys mContactId, message, time, type and
		// lastRowId, without reading the database again.
		notifyWrapperSmsCallback=new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) 
			{
				String message="",time="",type="";
				int lastRowId=0,mContactId=0;
				try
				{
					Bundle bundle=msg.getData();
					mContactId=bundle.getInt("mContactId");
					message=bundle.getString("message");
					time=bundle.getString("time");
					type=bundle.getString("type");
					lastRowId=bundle.getInt("lastRowId");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				if (contactId==mContactId)
				{
					SmrMessageWrapper messageWrapper=new SmrMessageWrapper();
					messageWrapper.setId(lastRowId);
					messageWrapper.setSmrMessage(message);
					messageWrapper.setSmrTime(time);
					messageWrapper.setSmrType(type);
					smrMessageWrappers.add(messageWrapper);
					smrMessageAdapter.notifyDataSetChanged();
					
					isChanged=true;
				}
				return false;
			}
		};
		
		// Updates the time text of the message whose id equals smsId, then stops at the first
		// match.
		statusUpdateCallback=new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				String time="";
				int mContactId=0,smsId=0;
				try
				{
					Bundle bundle=msg.getData();
					mContactId=bundle.getInt("mContactId");
					smsId=bundle.getInt("smsId");
					time=bundle.getString("time");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if (contactId==mContactId)
				{
					for(int i=0;i<smrMessageWrappers.size();i++)
					{
						if (smrMessageWrappers.get(i).getId()==smsId)
						{
							// The two status texts are shown as they are. Any other value must be
							// a decimal count of epoch milliseconds, formatted as day-month-year
							// with a 12-hour clock and AM/PM.
							if (time.equals("Sending...") || time.equals("Failed to Sent"))
							{
								smrMessageWrappers.get(i).setSmrTime(time);
							}
							else
							{
								String date="";
								// Long.valueOf here is outside the try, so a time that is neither
								// status text nor a number throws from the callback.
								Long mTime=Long.valueOf(time).longValue();
								Date d = new Date(mTime);
								try{
									SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa",Locale.getDefault());
									date=sdf.format(d);}catch(Exception e){e.printStackTrace();}
								
								smrMessageWrappers.get(i).setSmrTime(date);
							}
							
							smrMessageAdapter.notifyDataSetChanged();
							
							break;
						}
					}
					
					isChanged=true;
				}
				
				return false;
			}
		};
	}
	
	/**
	 * The task's constructor shows a spinner dialog, so this must be called on the UI thread.
	 */
	public void CollectMessage(int contact_ID)
	{
		CollectMessageTask collectMessageTask=new CollectMessageTask(contact_ID);
		collectMessageTask.execute();
	}
	
	/**
	 * Runs from CollectMessageTask's background step. It resets mName and mId, tries a phone
	 * filter lookup and then a PhoneLookup query, and keeps the last row returned. A result from
	 * the second query overwrites one from the first. It then picks the photo or the placeholder
	 * as src.
	 */
	private void getcontactid(String number)
	  {
	     	ContentResolver contentResolver = getContentResolver();
	        Uri uri1 = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
	        Uri.encode(number));
	        String[] projection={ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID};
	        Cursor mCursor = contentResolver.query(uri1, projection, null, null, null);
	        mName="";
	        mId="";
	        if(mCursor!=null)
	        {
		        while (mCursor.moveToNext())
		        {
		           mName = mCursor.getString(mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		           mId = mCursor.getString(mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
		        }
		        mCursor.close();
	        }
	        Uri uri2 = Uri.withAppendedPath(
	        	      ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	        	      Uri.encode(number));
	        mCursor = contentResolver.query(uri2, projection, null, null, null);
	        if (mCursor != null)
	        {
	            while (mCursor.moveToNext())
	            {
	               mName = mCursor.getString(mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	               mId = mCursor.getString(mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
	            }
	            mCursor.close();
	        }
	        // An empty mId means neither query matched, so the default thumbnail is used.
	        if (mId.equals(""))
	        {
	        	src=conbm;
	        }
	        else
	        {
	        	src=loadContactPhoto(mId);
	        }
	  }
	
	/**
	 * Parses the contact id as a long and opens the contact's photo stream. With no photo it
	 * returns the shared placeholder; otherwise it decodes the stream, closes it and crops the
	 * image to a height-by-height square. It also overwrites the bm and bm1 fields.
	 */
	public Bitmap loadContactPhoto(String id) 
	{
        ContentResolver cr = getContentResolver();
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(id));
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        Bitmap mBitmap;
        if (input == null) 
        {
            mBitmap=conbm;
        }
        else
        {
        	bm=BitmapFactory.decodeStream(input);
        	try
        	{
        		input.close();
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        	}
    	    bm1=ThumbnailUtils.extractThumbnail(bm, height, height,3);
    	    mBitmap=bm1;
        }
		return mBitmap;
    }
	
	/**
	 * Hands everything to SendSmsService as intent extras. rowId is 0 for a new message and the
	 * existing sno for a resend, so the service can match the row.
	 */
	private void sendSMS(String phoneNumber,String message,String type,int rowId)
	{
		Intent sendSmsService=new Intent(getBaseContext(),SendSmsService.class);
		sendSmsService.putExtra("contactId", contactId);
		sendSmsService.putExtra("phoneNumber", phoneNumber);
		sendSmsService.putExtra("message", message);
		sendSmsService.putExtra("type", type);
		sendSmsService.putExtra("lastRowId", rowId);
		startService(sendSmsService);
    }
	
	/**
	 * Back first closes an open smiley menu; only a second back finishes the screen with the
	 * result flag.
	 */
	@Override
	public void onBackPressed() 
	{
		if (mMenu.isShowing()) 
		{
			mMenu.hide();
		}
		else 
		{
			Intent returnIntent = new Intent();
			if (isChanged)
				setResult(RESULT_OK,returnIntent);
			else
				setResult(RESULT_CANCELED,returnIntent);
			
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() 
	{
		// Cleared on pause and set again in onResume, so SmsReceiver refreshes only a showing
		// conversation.
		SmsReceiver.SmrDisplayMessageActivty=false;
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		SmsReceiver.SmrDisplayMessageActivty=true;
	}
	
	/**
	 * Stops the ad retry and saves the compose text as the draft. The text is bound as a
	 * parameter, and the statement only updates an existing SmrDraftMsg row, so nothing is saved
	 * if no row exists.
	 */
	@Override
	protected void onDestroy() 
	{
		handler.removeCallbacks(runnable);
		SendSmsService.isDisplayMessage=false;
		if (!sendMessage.getText().toString().isEmpty())
		{
			sdb.execSQL("update SmrDraftMsg set DraftMessage=? where ContactId="+contactId, new Object[] { sendMessage.getText().toString() });
		}
		else
		{
			sdb.execSQL("update SmrDraftMsg set DraftMessage='' where ContactId="+contactId);
		}
		super.onDestroy();
	}
	
	/**
	 * Builds the long-press menu from the chosen message. Resend appears only for a failed send,
	 * two contact entries appear for each long number in the text, and four fixed actions follow.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) 
	{
		info = (AdapterContextMenuInfo)menuInfo;
		
		if (mName.equals(""))
			menu.setHeaderTitle(mNumber);
		else
			menu.setHeaderTitle(mName);
		
		if (smrMessageWrappers.get(info.position).getSmrTime().equals("Failed to Sent"))
			menu.add("Resend");
		
		// Finds runs of digits, each with an optional leading minus. Only runs longer than 7
		// characters count: "Call 98765432" gives "98765432" (8 characters) and two entries, while
		// "12345" gives none.
		Pattern p = Pattern.compile("-?\\d+");  
		Matcher m = p.matcher(smrMessageWrappers.get(info.position).getSmrMessage());  
		while (m.find()) 
		{
			String str=String.valueOf(m.group());
			if (str.length()>7)
			{
				menu.add("Add "+str+" to Contact");
				menu.add("Add "+str+" to Smr Contact");
			}
		}
		
		menu.add("Delete Message");
		menu.add("Forward");
		menu.add("Copy Message Text");
		menu.add("Message Details");
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Dispatches on the item's title text, so these strings must match those added in
	 * onCreateContextMenu. Any other title is treated as one of the "Add ..." entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getTitle().equals("Delete Message"))
		{
			AlertDialog dialog=new AlertDialog.Builder(SmrDisplayMessage.this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle("Delete Message")
			.setMessage("Are you sure to delete?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Deletes the database row by its sno, then removes the list entry at the same
					// position the menu was opened for.
					sdb.execSQL("DELETE FROM SmrMessages WHERE sno="+smrMessageWrappers.get(info.position).getId());
					smrMessageWrappers.remove(info.position);
					isChanged=true;
					smrMessageAdapter.notifyDataSetChanged();
					Toast.makeText(getBaseContext(), "Message Deleted", Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton("No", null).create();
			// The buttons are styled after show() because AlertDialog lays out its buttons when
			// the dialog is first shown.
			dialog.setOnShowListener(SmrDisplayMessage.this);
			dialog.show();
			
			// Weight 1 with MATCH_PARENT gives each button an equal share of the button row.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
			params.setMargins(5, 5, 5, 5);
			Button mButton=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			mButton.setBackgroundResource(R.drawable.button_border_enabled);
			mButton.setTextColor(Color.WHITE);
			mButton.setLayoutParams(params);
			mButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			mButton.setBackgroundResource(R.drawable.button_border_enabled);
			mButton.setTextColor(Color.WHITE);
			mButton.setLayoutParams(params);
		}
		else if (item.getTitle().equals("Forward"))
		{
			// Opens any app that handles an empty sms: address, with the message text prefilled
			// through the sms_body extra.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra("sms_body", smrMessageWrappers.get(info.position).getSmrMessage()); 
			sendIntent.setData(Uri.parse("sms:"));  
			startActivity(sendIntent);
		}
		else if (item.getTitle().equals("Message Details"))
		{
			ShowMessageDetails();
		}
		else if (item.getTitle().equals("Copy Message Text"))
		{
			// Older releases only have the text-only clipboard class; newer ones take a ClipData
			// labelled "Message".
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(smrMessageWrappers.get(info.position).getSmrMessage());
		    } 
			else 
		    {
		        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		        ClipData clip = ClipData.newPlainText("Message", smrMessageWrappers.get(info.position).getSmrMessage());
		        clipboard.setPrimaryClip(clip);
		    }
			Toast.makeText(getBaseContext(), "Message Copied", Toast.LENGTH_LONG).show();
		}
		else if (item.getTitle().equals("Resend"))
		{
			// Marks the row as "Sending..." in both the database and the list before the service
			// starts. The row's existing id is passed so a later status update finds this entry.
			sdb.execSQL("update SmrMessages set smstime='Sending...' where sno="+smrMessageWrappers.get(info.position).getId());
			smrMessageWrappers.get(info.position).setSmrTime("Sending...");
			smrMessageAdapter.notifyDataSetChanged();
			sendSMS(mNumber, smrMessageWrappers.get(info.position).getSmrMessage(), "Resend", smrMessageWrappers.get(info.position).getId());
		}
		else
		{
			AddContactDetails(item.getTitle().toString());
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Recovers the number by removing the fixed words of the menu title. " to Smr Contact" does
	 * not contain " to Contact", so the two branches never both match.
	 */
	public void AddContactDetails(String title)
	{
		String mContactString;
		if (title.contains("Add ") && title.contains(" to Contact"))
		{
				mContactString=title.replace("Add ", "");
				mContactString=mContactString.replace(" to Contact", "");
				
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, mContactString);
				startActivity(intent);
		}else if (title.contains("Add ") && title.contains(" to Smr Contact"))
		{
			mContactString=title.replace("Add ", "");
			mContactString=mContactString.replace(" to Smr Contact", "");
			
			// Checks for duplicates two ways: a stored number equal to the same-length tail of the
			// new one, or a stored number ending with the new one. For example, stored "98765432"
			// and new "+9198765432" give substr from 11-8+1=4, which is "98765432", a match.
			Cursor mCheck=sdb.rawQuery("select * from SmrContacts where (number=substr('"+mContactString+"',length('"+mContactString+"')-length(number)+1) or number like '%"+mContactString+"')", null);
			if (mCheck.getCount() == 0)
			{
				ContentValues cv = new ContentValues();
				try
				{
					cv.put("number", mContactString);
					sdb.insert("SmrContacts", null, cv);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				cv.clear();
				
				int contactID=0;
				
				// Reads back the sno just given to the new row by matching the exact number; if
				// nothing is found, contactID stays 0.
				Cursor cursor=sdb.rawQuery("select * from SmrContacts where number='"+mContactString+"'", null);
				
				if (cursor.getCount()!=0)
				{
					cursor.moveToFirst();
					contactID=cursor.getInt(cursor.getColumnIndex("sno"));
				}
				
				// Starts importing the provider's messages for this number under the new contact
				// id.
				ContactDisplayMessageTask displayMessageTask=new ContactDisplayMessageTask(mContactString, contactID);
				displayMessageTask.execute();
			}
			else
			{
				Toast.makeText(getBaseContext(), "Number already Exist", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Builds a three-line text of type, sender and the row's time text, and shows it in a dialog
	 * with one styled Ok button.
	 */
	public void ShowMessageDetails()
	{
		String mString,type,received,fString;
		
		if (mName.equals(""))
			mString="From : "+mNumber;
		else
			mString="From : "+mName;
		
		type="Type : Text Message";
		received="Received : "+smrMessageWrappers.get(info.position).getSmrTime();
		
		fString=type+"\n"+mString+"\n"+received;
		
		AlertDialog dialog=new AlertDialog.Builder(SmrDisplayMessage.this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("Message Details")
		.setMessage(fString)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		}).create();
		dialog.setOnShowListener(SmrDisplayMessage.this);
		dialog.show();
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
		params.setMargins(5, 5, 5, 5);
		Button mButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		mButton.setBackgroundResource(R.drawable.button_border_enabled);
		mButton.setTextColor(Color.WHITE);
		mButton.setLayoutParams(params);
	}
	
	/**
	 * Looks up the platform's title divider by name; getIdentifier returns 0 when no such id
	 * exists, and then findViewById finds nothing.
	 */
	@Override
	public void onShow(DialogInterface dialog) 
	{
		Dialog d=(Dialog)dialog;
		int divierId=d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider=d.findViewById(divierId);
		// Newer platform themes have no title divider.
		if (divider!=null)
		{
			divider.setBackgroundColor(Color.parseColor("#008080"));
		}
	}
	
	public class CollectMessageTask extends AsyncTask<Void, Void, Void>
	{
		int contact_ID;
		// Each task keeps its own spinner and list; the list replaces the shown one in
		// onPostExecute, on the UI thread.
		private TransparentProgressDialog transparentProgressDialog;
		private List<SmrMessageWrapper> collected=new ArrayList<SmrMessageWrapper>();
		
		/**
		 * Shows its spinner while being built, so it must be created on the UI thread.
		 */
		CollectMessageTask(int contact_ID)
		{
			this.contact_ID=contact_ID;
			transparentProgressDialog=new TransparentProgressDialog(SmrDisplayMessage.this, R.drawable.spinner);
			transparentProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			//Getting Contact ID
			
			Cursor cursor=sdb.rawQuery("select * from SmrContacts where sno="+contact_ID, null);
				// Marks every message of this contact as read, with smsStatus '1', before loading
				// them.
				sdb.execSQL("update SmrMessages set smsStatus='1' where ContactId="+contact_ID);
			
			if (cursor.getCount()!=0)
			{
				cursor.moveToFirst();
				
				// Also resolves the display name and loads the photo into src for onPostExecute.
				getcontactid(cursor.getString(cursor.getColumnIndex("number")));
				mNumber=cursor.getString(cursor.getColumnIndex("number"));
				
				Cursor messageCursor=sdb.rawQuery("select * from SmrMessages where ContactId="+contact_ID, null);
				
				if (messageCursor.getCount()!=0)
				{
					messageCursor.moveToFirst();
					for(int i=0;i<messageCursor.getCount();i++)
					{
						SmrMessageWrapper wrapper=new SmrMessageWrapper();
						wrapper.setSmrMessage(messageCursor.getString(messageCursor.getColumnIndex("message")));
						wrapper.setContactId(messageCursor.getString(messageCursor.getColumnIndex("ContactId")));
						
						String date="";
						// Uses the same time rule as statusUpdateCallback: status texts are kept,
						// and any other value is parsed as milliseconds.
						if (messageCursor.getString(messageCursor.getColumnIndex("smstime")).equals("Sending...") || messageCursor.getString(messageCursor.getColumnIndex("smstime")).equals("Failed to Sent"))
						{
							date=messageCursor.getString(messageCursor.getColumnIndex("smstime"));
						}
						else
						{
							Long mTime=Long.valueOf(messageCursor.getString(messageCursor.getColumnIndex("smstime"))).longValue();
							Date d = new Date(mTime);
							try{
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa",Locale.getDefault());
							date=sdf.format(d);}catch(Exception e){e.printStackTrace();}
						}
						
						wrapper.setId(messageCursor.getInt(messageCursor.getColumnIndex("sno")));
						wrapper.setSmrTime(date);
						wrapper.setSmrType(messageCursor.getString(messageCursor.getColumnIndex("smstype")));
						collected.add(wrapper);
						messageCursor.moveToNext();
					}
				}
				messageCursor.close();
			}
			cursor.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (!isDestroyed() && transparentProgressDialog.isShowing())
				transparentProgressDialog.dismiss();
			
			// Fills the shared list in place instead of assigning a new one, because the adapter
			// holds a reference to it.
			smrMessageWrappers.clear();
			smrMessageWrappers.addAll(collected);
			smrMessageAdapter.notifyDataSetChanged();
			contactImage.setImageBitmap(src);
			
			// The header shows "Name<number>" when a contact matched, otherwise just the number.
			if (mName.equals(""))
				smsHeader.setText(mNumber);
			else
				smsHeader.setText(mName+"<"+mNumber+">");
			
			smsHeader.setSelected(true);
		}
	}
	
	/**
	 * Copies the SMS provider's messages for a newly added number into SmrMessages under the given
	 * contact id. It creates the contact's empty draft row first and can then delete the copied
	 * messages from the provider.
	 */
	public class ContactDisplayMessageTask extends AsyncTask<Void, Void, Void>
	{
		String number;
		int id;
		private TransparentProgressDialog transparentProgressDialog;
		ContactDisplayMessageTask(String number,int id)
		{
			this.number=number;
			this.id=id;
			transparentProgressDialog=new TransparentProgressDialog(SmrDisplayMessage.this, R.drawable.spinner);
			transparentProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			// Removes dashes, dots, brackets and spaces: "(987) 654-3210" becomes "9876543210", 10
			// characters, which is long enough. Anything under 8 characters imports nothing.
			String resultNumber=number.replaceAll("[-.() ]", "");
			
			if (resultNumber.length()>=8)
			{
				ContentValues values = new ContentValues();
				values.put("ContactId", id);
				values.put("DraftMessage", "");
				// Gives the new contact a draft row, which the draft update in onDestroy needs.
				sdb.insert("SmrDraftMsg", null, values);
				
				//Reading the matching messages from the SMS provider
		        Uri inboxURI = Uri.parse("content://sms/");
		        
		        String[] reqCols = new String[] { 
		                "_id", "address", "body", "date", "read", "type" };
		        
		        // Strips the same characters from each stored address in SQL and matches by
		        // suffix. For example, "+91 98765-43210" becomes "+919876543210", which ends with
		        // "9876543210".
		        String filter="replace(replace(replace(replace(replace(address, ' ', '' ),'-',''),'.',''),'(',''),')','') like '%"+resultNumber+"'";
		        
		        ContentResolver cr = getContentResolver();
		        
		        // Oldest first, so rows are inserted in the order they arrived.
		        Cursor c = cr.query(inboxURI, reqCols, filter, null, "date asc");
		        
		        try
				{
		        if (c.moveToFirst()) {
		            do {
		            	if (c.getString(c.getColumnIndexOrThrow("address"))==null)
		            	{
		            		c.moveToNext();
		            		continue;
		            	}
		            	
		                ContentValues contentValues = new ContentValues();
		                
		                // Copies the provider's values as they are: the millisecond date goes to
		                // smstime, the read flag to smsStatus and the type code to smstype.
		                String date = c.getString(c.getColumnIndexOrThrow("date")).toString();
		                
		                String Body = c.getString(c.getColumnIndexOrThrow("body")).toString();
		                
		                String status = c.getString(c.getColumnIndexOrThrow("read")).toString();
		                
		                String type = c.getString(c.getColumnIndexOrThrow("type")).toString();
		                
		                contentValues.put("ContactId", id);
						contentValues.put("smstime", date);
						contentValues.put("message", Body);
						contentValues.put("smsStatus", status);
						contentValues.put("smstype",type);
						sdb.insert("SmrMessages", null, contentValues);
						isChanged = true;
					}
		            while(c.moveToNext());
				
		            // A deleteinbox value of 1 in the first settings row removes the provider rows
		            // that match the same filter, after they have been copied.
		            Cursor settingscursor = sdb.rawQuery("select * from settings", null);
					if(settingscursor.getCount() != 0)
					{
						settingscursor.moveToFirst();
						if(settingscursor.getInt(settingscursor.getColumnIndex("deleteinbox")) == 1)
						{
							cr.delete(inboxURI, filter, null);
						}
					}
					settingscursor.close();
		            
		        }
		        
		        c.close();
				
				}catch(Exception e){c.close();e.printStackTrace();}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (!isDestroyed() && transparentProgressDialog.isShowing())
				transparentProgressDialog.dismiss();
			Toast.makeText(getBaseContext(), "Contact Saved", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Pairs the 20 icons with the strings of default_smiley_texts by index, and uses the index as
	 * the item id. That array must hold at least 20 entries, or the loop throws.
	 */
	private void loadMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        int[] mIconIds = new int[] {
                R.drawable.emo_im_happy, R.drawable.emo_im_sad, R.drawable.emo_im_winking,
                R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_surprised,
                R.drawable.emo_im_kissing, R.drawable.emo_im_yelling, R.drawable.emo_im_cool,
                R.drawable.emo_im_money_mouth, R.drawable.emo_im_foot_in_mouth,
                R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel, R.drawable.emo_im_undecided,
                R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed,
                R.drawable.emo_im_laughing, R.drawable.emo_im_wtf, R.drawable.love,
                R.drawable.love_over, R.drawable.laughing
        };
        
        final String[] smileysName = getResources().getStringArray(R.array.default_smiley_texts);
        
        CustomMenuItem cmi;
        for (int i = 0; i < mIconIds.length; i++) {
            cmi = new CustomMenuItem();
            cmi.setCaption(smileysName[i]);
            cmi.setImageResourceId(mIconIds[i]);
            cmi.setId(i);
            menuItems.add(cmi);
        }

        // Items are only set while the menu is hidden; an error from setMenuItems is shown in an
        // alert instead of being thrown.
        if (!mMenu.isShowing()) {
            try {
                mMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }
	
	/**
	 * Toggles the smiley grid, anchored to the compose box.
	 */
	private void doMenu() {
        if (mMenu.isShowing()) {
            mMenu.hide();
        } else {
            mMenu.show(findViewById(R.id.sendMessage));
        }
    }

	/**
	 * Appends the smiley text for the chosen id followed by a space. The space makes the watcher
	 * turn the text into smiley images.
	 */
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		String[] smileysText = getResources().getStringArray(R.array.default_smiley_texts);
		sendMessage.append(smileysText[selection.getId()]+" ");
	}
	
	/**
	 * With a network connection, adds a new smart banner to the ad layout each time it is called.
	 * Without one, it tries again after 5000 ms through runnable and keeps retrying until a
	 * connection appears or the activity is destroyed.
	 */
	public void AdBanner()
	{
		if (new UtilService().isNetworkAvailable(getBaseContext()))
		{
		    LinearLayout adViewLayout=(LinearLayout) findViewById(R.id.adViewLayoutDisplay);
		    AdView adView = new AdView(this);
		    adView.setAdSize(AdSize.SMART_BANNER);
		    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    AdRequest adRequest=new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    adViewLayout.addView(adView);
		}
		else
		{
			handler.postDelayed(runnable, 5000);
		}
	}
}
