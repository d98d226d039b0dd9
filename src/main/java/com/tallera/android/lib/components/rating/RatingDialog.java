package com.tallera.android.lib.components.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

/**
 * A dialog asking for a rating of one to five stars. It counts as canceled unless its positive
 * button sets it otherwise.
 */
public class RatingDialog extends AlertDialog {

	private RatingBar ratingBar;
	/**
	 * True until setCanceled(false) is called, so any close without that call reads as canceled.
	 */
	private boolean canceled = true;

	public RatingDialog(Context context) {
		super(context);

		ratingBar = new RatingBar(getContext());
		ratingBar.setNumStars(5);
		// Whole stars only, so getRatingValue returns whole numbers.
		ratingBar.setStepSize(1);

		// Wrapped so the bar keeps its own width and shows exactly five stars
		FrameLayout frame = new FrameLayout(getContext());
		// 16 dp in pixels: at density 2.0 this is 32 px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		frame.setPadding(padding, padding, padding, padding);
		frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setView(frame);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public float getRatingValue() {
		return ratingBar.getRating();
	}
}
