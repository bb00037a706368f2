package com.vellavex.smr.full;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that lays the given views side by side, sized through a SizeCallback
 * once the layout is known, and then scrolls to one of them. MainActivity puts its side menu
 * left of the app view and slides between the two.
 */
public class HorizontalSideScrollView extends HorizontalScrollView {

	public HorizontalSideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Adds children to this view's only child, a horizontal LinearLayout. They stay invisible until
	 * the first layout has given this view its size; then each gets the size that sizeCallback
	 * asks for, and the view at scrollToViewIdx is scrolled into sight.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx,
			final SizeCallback sizeCallback) {
		final ViewGroup parent = (ViewGroup) getChildAt(0);
		for (View child : children) {
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sizeCallback.onGlobalLayout();
				parent.removeViewsInLayout(0, children.length);
				int[] dims = new int[2];
				int scrollToX = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
					children[i].setVisibility(View.VISIBLE);
					parent.addView(children[i], dims[0], dims[1]);
					if (i < scrollToViewIdx) {
						scrollToX += dims[0];
					}
				}
				final int x = scrollToX;
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(x, 0);
					}
				});
			}
		});
	}

	public interface SizeCallback {
		/** Called once the layout is known, before any getViewSize. */
		void onGlobalLayout();

		/** Puts the width and height of view idx into dims, given this view's w and h. */
		void getViewSize(int idx, int w, int h, int[] dims);
	}
}
