/*
 * Draws each message as a bubble: smiley spans and clickable web and phone links in the text, the
 * time beneath, and a right-aligned sent background for type "2" or a left-aligned received one
 * otherwise. With mask 1 the text is drawn transparent on every draw, and a click listener uses
 * the counter i, shared across all rows, to find two taps within 250 ms.
 */
package com.vellavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenradex.android.smiley.SmileyParser;
import com.vellavex.smr.full.R;
import com.vellavex.wrapper.SmrMessageWrapper;

import java.util.List;

public class SmrMessageAdapter extends BaseAdapter
{

	Context context;
	List<SmrMessageWrapper> smrMessageWrappers;
	private LayoutInflater inflater;
	int mask;
	/**
	 * Tap counter for double-tap detection, shared by every row of this adapter.
	 */
	int i=0;
	public SmrMessageAdapter(Context context,List<SmrMessageWrapper> smrMessageWrappers, ListView mListView, int mask)
	{
		this.context=context;
		this.smrMessageWrappers = smrMessageWrappers;
		inflater = LayoutInflater.from(mListView.getContext());
		this.mask = mask;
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.sms_row, null);
			holder = new ViewHolder();
			holder.messageLayout = (LinearLayout)convertView.findViewById(R.id.message_layout);
			holder.message = (TextView)convertView.findViewById(R.id.message_text);
			holder.messageBottom = (TextView)convertView.findViewById(R.id.message_bottom_text);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.message.setText(SmileyParser.getInstance().addSmileySpans(smrMessageWrappers.get(position).getSmrMessage()));
		// Copied into a SpannableString so Linkify adds link spans on top of the smiley spans; the
		// movement method set next lets taps on those links be handled.
		SpannableString s = new SpannableString(holder.message.getText());
		Linkify.addLinks( s, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		holder.message.setText(s);
		holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		holder.messageBottom.setText(smrMessageWrappers.get(position).getSmrTime());
		// Gravity is changed on this object and applied by setLayoutParams further down.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
		// "2" picks the sent background and right alignment; every other value is drawn as
		// received.
		if(smrMessageWrappers.get(position).getSmrType().equals("2"))
		{
			holder.messageLayout.setBackgroundResource(R.drawable.sentmsgicon);
			lp.gravity=Gravity.RIGHT;
		}
		else
		{
			holder.messageLayout.setBackgroundResource(R.drawable.receivedmsgicon);
			lp.gravity=Gravity.LEFT;
		}
		final ViewHolder holder1 = holder;
		// In masked mode a double tap reveals the hidden text for ten seconds, or hides it again
		holder.message.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(mask==1)
				{
					i++;
					final Handler handler = new Handler();
					Runnable r = new Runnable()
					{
						@Override
						public void run() 
						{
							i=0;			
						}
					};	
					// Trace: the first tap sets i to 1 and schedules a reset at 250 ms; a second
					// tap before then makes i 2 and toggles; a tap after the reset finds i at 0
					// and counts as a new first tap.
					if(i==1)
					{
						handler.postDelayed(r, 250);

					}
					else if(i==2)
					{
						i=0;
						// Transparent text marks the hidden state, so the colour itself is the
						// toggle.
						if(holder1.message.getCurrentTextColor()==Color.TRANSPARENT)
						{
							holder1.message.setTextColor(Color.BLACK);
							holder1.message.setLinkTextColor(Color.BLUE);
							handler.removeCallbacksAndMessages(null);
							handler.postDelayed(new Runnable() 
							{
								@Override
								public void run() 
								{
									// Re-hides only if still shown, so text hidden again by hand
									// within the ten seconds is left alone.
									if(holder1.message.getCurrentTextColor()==Color.BLACK)
									{
										holder1.message.setTextColor(Color.TRANSPARENT);
										holder1.message.setLinkTextColor(Color.TRANSPARENT);
									}
								}
							},10000);
						}
						else
						{
							holder1.message.setTextColor(Color.TRANSPARENT);
							holder1.message.setLinkTextColor(Color.TRANSPARENT);
						}
					}
				}
			}
		});

		holder.messageLayout.setLayoutParams(lp);
		// Colours are reset on every draw, so a reused row that was revealed starts hidden again.
		if(mask==1)
		{

			holder.message.setTextColor(Color.TRANSPARENT);
			holder.message.setLinkTextColor(Color.TRANSPARENT);
		}
		else
		{
			holder.message.setTextColor(Color.BLACK);
			holder.message.setLinkTextColor(Color.BLUE);
		}
		holder.messageBottom.setTextColor(Color.BLACK);

		return convertView;
	}


	/**
	 * Caches the three child views found once per inflated row.
	 */
	static class ViewHolder
	{
		TextView messageBottom;
		TextView message;
		LinearLayout messageLayout;
	}
}
