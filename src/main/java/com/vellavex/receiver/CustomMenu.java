/*
 * Builds a PopupWindow holding a table of image-and-caption items, takes the number per row from
 * the current orientation, and places the popup so its lower edge meets the anchor's top. Items
 * are set before show, and a menu that is showing refuses new ones. mPopupWindow is the shared
 * state: it is non-null from show until hide, and isShowing reads it. Each item click calls the
 * listener first, then hides the popup when hide-on-select is on.
 */
package com.vellavex.receiver;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vellavex.smr.full.R;

import java.util.ArrayList;

/**
 * A popup grid of items, each an image over its caption, so many to a line by orientation. It
 * shows just above its anchor; tapping an item tells the listener and, with hide-on-select,
 * closes the popup.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private final Context mContext;
	private final OnMenuItemSelectedListener mListener;
	private final LayoutInflater mLayoutInflater;
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	private boolean mHideOnSelect = true;
	private int mItemsPerLineInPortraitOrientation = 3;
	private int mItemsPerLineInLandscapeOrientation = 6;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener,
			LayoutInflater layoutInflater) {
		mContext = context;
		mListener = listener;
		mLayoutInflater = layoutInflater;
	}

	/**
	 * Reads mPopupWindow, which show sets and hide clears.
	 */
	public boolean isShowing() {
		return mPopupWindow != null;
	}

	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortraitOrientation = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscapeOrientation = count;
	}

	public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (isShowing()) {
			throw new Exception("Menu items may not be changed while the menu is showing.");
		}
		mMenuItems = items;
	}

	public void show(View anchor) {
		// itemsPerLine must be above zero, since i % itemsPerLine below divides by it.
		int itemsPerLine = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? mItemsPerLineInLandscapeOrientation : mItemsPerLineInPortraitOrientation;
		TableLayout table = new TableLayout(mContext);
		table.setBackgroundColor(Color.DKGRAY);
		table.setStretchAllColumns(true);
		TableRow row = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			// A new row starts at every multiple of itemsPerLine: seven items at three a line give
			// rows of 3, 3 and 1.
			if (i % itemsPerLine == 0) {
				row = new TableRow(mContext);
				table.addView(row);
			}
			final CustomMenuItem item = mMenuItems.get(i);
			// Inflated with row as parent but not attached, so the layout params suit a TableRow;
			// row.addView attaches it below.
			View itemView = mLayoutInflater.inflate(R.layout.custom_menu_item, row, false);
			((ImageView) itemView.findViewById(R.id.custom_menu_item_icon))
					.setImageResource(item.getImageResourceId());
			((TextView) itemView.findViewById(R.id.custom_menu_item_caption))
					.setText(item.getCaption());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(item);
					if (mHideOnSelect) {
						hide();
					}
				}
			});
			row.addView(itemView);
		}
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		mPopupWindow = new PopupWindow(table, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// With BOTTOM gravity, y counts up from the bottom: a root height of 1920 and an anchor
		// top at 1800 give y = 120, so the popup's lower edge sits on the anchor's top.
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM,
				0, anchor.getRootView().getHeight() - location[1]);
	}

	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
}
