/*
 * Builds list rows from three parallel lists of contact names, numbers and photo ids, with a
 * checkbox shown only when mode is "SelectMode". Ticking a box records the position's state in
 * itemChecked and adds or removes the contact in the static SelectedName and SelectedNumber lists,
 * which every instance shares. Photos are loaded on each draw by loadContactPhoto, which scales
 * them to a square a tenth of the screen height; a default thumbnail built once in the constructor
 * is used when a contact has none.
 */
package com.vellavex.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavex.smr.full.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactPickerAdapter extends BaseAdapter
{


	/**
	 * Parallel lists: index i of each describes the same contact, and getCount uses
	 * ContactNumber's size, so the other two must be at least as long.
	 */
	ArrayList<String> ContactName = new ArrayList<String>();
	ArrayList<String> ContactNumber = new ArrayList<String>();
	ArrayList<String> contactImageId = new ArrayList<String>();
	/**
	 * Static, so a selection outlives this adapter; name and number are always added and removed
	 * in pairs, keeping equal indexes matched.
	 */
	public static ArrayList<String> SelectedName = new ArrayList<String>();
	public static ArrayList<String> SelectedNumber = new ArrayList<String>();
	/**
	 * Check state by row position, grown lazily in getView.
	 */
	ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

	Bitmap conbm;
	Bitmap bm1;
	Bitmap bm;
	Bitmap src;
	ListView listView;
	int height;
	String mode;
	Context context;
	LayoutInflater inflater;


	public ContactPickerAdapter(Context context, ArrayList<String> ContactName, ArrayList<String> ContactNumber, ArrayList<String> contactImageId, ListView listView, String mode)
	{
		this.ContactName = ContactName;
		this.ContactNumber = ContactNumber;
		this.contactImageId = contactImageId;
		this.listView = listView;
		this.context = context;
		this.mode = mode;
		inflater = LayoutInflater.from(listView.getContext());
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1920-pixel-tall screen gives 192, so every thumbnail is 192 by 192.
		height = metrics.heightPixels/10; 
		// Decoded once here; conbm is what rows get for an empty id or a contact without a photo.
		bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.contctimg);
		// 3 = scale up + recycle input
		conbm = ThumbnailUtils.extractThumbnail(bm,height,height,3); 
	}
	@Override
	public int getCount() 
	{
		return ContactNumber.size();
	}
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	@Override	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_smr_contact, null);
			holder = new ViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.contactName);
			holder.numberView = (TextView)convertView.findViewById(R.id.contactNumber);
			holder.selectBox = (CheckBox)convertView.findViewById(R.id.contactSelect);
			holder.contactImageView = (ImageView)convertView.findViewById(R.id.contactImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(ContactName.get(position).toString());
		holder.numberView.setText(ContactNumber.get(position).toString());
		// The photo is read and scaled on every draw, including for reused rows.
		holder.contactImageView.setImageBitmap((loadContactPhoto(contactImageId.get(position)))); 
		if(mode.equals("SelectMode"))
		{
			holder.selectBox.setVisibility(View.VISIBLE);
		}	
		else
		{
			holder.selectBox.setVisibility(View.INVISIBLE);
		}
		// One unchecked entry is appended for each position not drawn before, so the list holds
		// every position up to this one, as the set() and get() calls below need, and no more.
		while(itemChecked.size() <= position)
		{
			itemChecked.add(Boolean.valueOf(false));
		}
		// Attached before setChecked below, so a reused row's old listener, bound to its previous
		// position, is replaced before the state change fires.
		holder.selectBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				itemChecked.set(position, isChecked);
				if(isChecked)
				{
					// A number already selected, ticked again or redrawn checked, isn't added twice.
					if(SelectedNumber.contains(ContactNumber.get(position)))
						return;
					SelectedName.add(ContactName.get(position));
					SelectedNumber.add(ContactNumber.get(position));
				}
				else if(isChecked == false)
				{
					// Matches on number only, so every selected entry sharing that number is
					// dropped; the index steps back after a removal, so the entry that slides into
					// slot j is checked too.
					for(int j=0; j<SelectedNumber.size(); j++)
					{
						if(SelectedNumber.get(j).equals(ContactNumber.get(position)))
						{
							SelectedName.remove(j);
							SelectedNumber.remove(j);
							j--;
						}
					}
				}
			}
		});
		// Checking here fires the listener just attached; a contact redrawn checked is already
		// in the static selection lists and isn't added again.
		holder.selectBox.setChecked(itemChecked.get(position));
		// Tapping anywhere on the row flips the box, which runs the listener above.
		if(mode.equals("SelectMode"))
		{
			final ViewHolder holder1 = holder;
			convertView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					holder1.selectBox.setChecked(!holder1.selectBox.isChecked());
				}
			});
		}

		return convertView;
	}

	/**
	 * An empty id means no photo; any other id is parsed as a contact id, and a non-numeric one
	 * makes Long.valueOf throw NumberFormatException.
	 */
	public Bitmap loadContactPhoto(String id)
	{
		if(id.equals("") == true)
		{
			return conbm;
		}

		ContentResolver cr = context.getContentResolver(); 
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
		// Null when the contact has no photo, handled just below.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

		if(input == null)
		{
			return conbm; 
		}
		bm = BitmapFactory.decodeStream(input);  
		try
		{
			input.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Scaled to the same height-by-height square as the default image.
		bm1 = ThumbnailUtils.extractThumbnail(bm,height,height,3); 
		return bm1;
	}


	/**
	 * Caches the four child views found once per inflated row.
	 */
	static class ViewHolder 
	{
		TextView nameView;
		TextView numberView;
		CheckBox selectBox;
		ImageView contactImageView;
	}

	
}
