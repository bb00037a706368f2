/*
 * Shows a frameless, see-through dialog whose only content is one image, and turns that image once
 * a second for as long as the dialog is up. Callers show it before their work starts and dismiss
 * it themselves.
 */
package com.vellavex.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A dialog with no frame or title that shows one image turning, while a task works.
 */
public class TransparentProgressDialog extends Dialog {

	private ImageView imageView;

	public TransparentProgressDialog(Context context, int resourceIdOfImage) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside taps do not close it, so the owner must call dismiss.
		setCancelable(false);
		imageView = new ImageView(context);
		imageView.setImageResource(resourceIdOfImage);
		setContentView(imageView);
	}

	@Override
	public void show() {
		super.show();
		// The pivot is the image's center, at half its own width and height; linear timing and
		// endless repeats give a steady 1000 ms turn.
		RotateAnimation rotation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setDuration(1000);
		imageView.startAnimation(rotation);
	}
}
