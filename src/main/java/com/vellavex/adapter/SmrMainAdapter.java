/*
 * Shows one row per SmrMessageWrapper, reusing the contact row layout for a photo, a title, a red
 * count and a one-line message. The title falls back from contact name to number, and the message
 * line gets smiley spans only when mask is 0. The constructor initialises SmileyParser so getView
 * can use its instance.
 */
package com.vellavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenradex.android.smiley.SmileyParser;
import com.vellavex.smr.full.R;
import com.vellavex.wrapper.SmrMessageWrapper;

import java.util.List;

public class SmrMainAdapter extends BaseAdapter
{


	Context context;
	List<SmrMessageWrapper> smrMessageWrappers;
	private LayoutInflater inflater;
	/**
	 * Only 0 fills the message line; any other value skips setting it.
	 */
	int mask;

	public SmrMainAdapter(Context context,List<SmrMessageWrapper> smrMessageWrappers, ListView mListView, int mask) 
	{
		this.mask = mask;
		this.context=context;
		this.smrMessageWrappers = smrMessageWrappers;
		inflater = LayoutInflater.from(mListView.getContext());
		// Must run before getView calls SmileyParser.getInstance().
		SmileyParser.init(context);
	}

	@Override
	public int getCount() 
	{
		return smrMessageWrappers.size();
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_smr_contact, null);
			// Set only when a row is inflated; reused rows keep it.
			convertView.setBackgroundResource(R.drawable.bottom_black);
			holder = new ViewHolder();
			holder.contactImage = (ImageView)convertView.findViewById(R.id.contactImage);
			holder.contact = (TextView)convertView.findViewById(R.id.contactName);
			// The layout's number view holds the message text in this list.
			holder.message = (TextView)convertView.findViewById(R.id.contactNumber);
			holder.messageCount = (TextView)convertView.findViewById(R.id.listCount);
			holder.contactSelect = (CheckBox)convertView.findViewById(R.id.contactSelect);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden on every row, since this list has no selection.
		holder.contactSelect.setVisibility(View.INVISIBLE);
		holder.contactImage.setImageBitmap(smrMessageWrappers.get(position).getSmrImage()); 
		// A null or empty name falls back to the number, so the title is never blank when a number
		// exists.
		if(smrMessageWrappers.get(position).getContactName() == null || smrMessageWrappers.get(position).getContactName().equals("") == true)
		{
			holder.contact.setText(smrMessageWrappers.get(position).getContactNumber()); 
		}
		else
		{
			holder.contact.setText(smrMessageWrappers.get(position).getContactName()); 
		}	
		// An empty count clears the view, so a reused row does not keep the count of the row it
		// last showed.
		if(smrMessageWrappers.get(position).getSmrCount() == null || smrMessageWrappers.get(position).getSmrCount().equals("") == true)
		{
			holder.messageCount.setText("");
		}
		else
		{
			holder.messageCount.setText(smrMessageWrappers.get(position).getSmrCount()); 
			holder.messageCount.setTextColor(Color.RED);

		}
		if(mask == 0)
		{
			holder.message.setText(SmileyParser.getInstance().addSmileySpans(smrMessageWrappers.get(position).getSmrMessage()));
		}
		return convertView;
	}


	static class ViewHolder
	{
		TextView contact;
		TextView message;
		TextView messageCount;
		CheckBox contactSelect;
		ImageView contactImage;
	}
}
