/*
 * Shows a star rating for a JSON-described component and lets the user submit a vote. When the
 * view is built, LoadRatingTask fills the bar in the background, preferring the vote stored on the
 * device and otherwise using the shared rating from RatingManager. Tapping the row opens a
 * RatingDialog, and only a dismissal confirmed with OK starts RateTask. RateTask posts the value
 * with a SHA-1 hash to the component's URL, then stores the vote locally and paints the stars
 * black. The userRating flag, shared by both tasks and the dismiss listener, decides whether the
 * shown value counts as the user's previous vote.
 */
package com.tallera.android.lib.components.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.R;
import com.tallera.android.lib.RatingManager;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.Components;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.json.simple.JSONObject;

public class CRating extends Component {
	public static final int VERSION = 1;
	private static final String TAG = "TalleraLib CRating";

	/**
	 * JSON key whose value is the endpoint RateTask posts each vote to.
	 */
	private static final String COMPONENT_KEY_URL = "url";

	//Whether the shown rating is the user's own stored rating
	private boolean userRating = false;

	public CRating(JSONObject jsonObject, Tab parentTab) {
		super(jsonObject, parentTab);
	}

	/**
	 * A missing key yields null, and a non-string value throws ClassCastException at the cast.
	 */
	public String getUrl(){
		return (String)getJsonObject().get(COMPONENT_KEY_URL);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment fragment) {
		// Stays null when the component is hidden or needs a newer VERSION, so callers must cope
		// with no view.
		View v = null;
		if (isVisible()
				&& isCompatible()){
			v = LayoutInflater.from(Components.getContext()).inflate(R.layout.crating, parent, false);

			// Background depends on the neighbouring siblings
			if ((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) ||
					(Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())){
				// NONE and HR both count as no neighbour. A real sibling on both sides gives
				// middle, only before gives last, only after gives first, and none on either side
				// gives single.
				if (Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()){
					if (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()){
						v.setBackgroundResource(R.drawable.component_background_middle_selector);
					} else {
						v.setBackgroundResource(R.drawable.component_background_last_selector);
					}
				} else {
					v.setBackgroundResource(R.drawable.component_background_first_selector);
				}
			} else {
				v.setBackgroundResource(R.drawable.component_background_single_selector);
			}

			final RatingBar rbrRating = (RatingBar)v.findViewById(R.id.crating_rbrRating);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Each tap builds a fresh dialog, and the vote is driven by the dismiss
					// listener rather than by the button listeners.
					RatingDialog dialog = new RatingDialog(context);

					//No click listener; the buttons just dismiss the dialog
					DialogInterface.OnClickListener dialogClickListener = null;

					//Building Dialog
					dialog.setButton(
							DialogInterface.BUTTON_POSITIVE, 
							StringManager.getInstance().getString("dialog_ok"),
							dialogClickListener);
					dialog.setButton(
							DialogInterface.BUTTON_NEGATIVE, 
							StringManager.getInstance().getString("dialog_cancel"),
							dialogClickListener);

					// Only a dismissal with isCanceled false starts a RateTask; the positive
					// button clears that flag in the show listener below.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							RatingDialog ratingDialog = (RatingDialog)dialog;
							if (!ratingDialog.isCanceled()){
								// The current bar value is sent as the previous vote only when it
								// is the user's own stored rating, never when it is the shared
								// rating.
								Float oldValue = CRating.this.userRating ? rbrRating.getRating() : null;
								MiscMethods.startTask(new RateTask(context, rbrRating, oldValue, ratingDialog.getRatingValue()));
							}
						}
					});
					
					//Positive button marks the dialog as not canceled before dismissing it
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialog){
							final RatingDialog ratingDialog = (RatingDialog)dialog;
							// The button is fetched in onShow because it is available only once
							// the dialog is shown. Replacing its listener makes OK clear the flag
							// before dismissing.
							Button b = ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							
							b.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
							ratingDialog.setCanceled(false);
							ratingDialog.dismiss();
							}
							});
						}
						});
					
							
					dialog.show();
				}
			});

			// Lets code holding the view get back to this component.
			v.setTag(this);

			// The rating loads again each time the view is built and is applied later on the UI
			// thread.
			MiscMethods.startTask(new LoadRatingTask(rbrRating, getId()));
		}
		return v;
	}

	/**
	 * With VERSION 1, a compatibility of 0 or 1 is shown and 2 hides the component.
	 */
	@Override
	public boolean isCompatible() {
		// If component's compatibility is lower or equal to this Class' version, works
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// No commands are handled, so every command returns null.
		return null;
	}

	/**
	 * Tints layers 1 and 2 of the progress drawable, so it must be a LayerDrawable with at least
	 * three layers.
	 */
	private void paintRatingStars(RatingBar rbrRating, int color){
		if (rbrRating != null){ 
			LayerDrawable stars = (LayerDrawable) rbrRating.getProgressDrawable(); 
			stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP); 
			stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	private class LoadRatingTask extends AsyncTask<Void, Void, Float> {
		private static final String TAG = "TalleraLib LoadRatingTask";

		private RatingBar ratingBar;
		private String key;

		/**
		 * A null argument is logged and the task is cancelled, but the fields are still assigned.
		 */
		public LoadRatingTask(RatingBar ratingBar, String key){
			if (ratingBar == null){
				Log.e(TAG, "Invalid view passed to LoadRatingTask: null");
				cancel(true);
			}
			if (key == null){
				Log.e(TAG, "Invalid key passed to LoadRatingTask: null");
				cancel(true);
			}
			this.ratingBar = ratingBar;
			this.key = key;
		}

		@Override
		protected Float doInBackground(Void... params) {
			Float result;

			//Try to get user rating from device
			float userR = RatingManager.getInstance().getUserRating(ratingBar.getContext(), key);
			// NO_VALUE means no vote is stored on the device. The shared rating then follows, and
			// a null result is skipped in onPostExecute.
			if (userR != RatingManager.NO_VALUE){
				CRating.this.userRating = true;
				result = userR;
			} else {
				result = RatingManager.getInstance().getRating(key);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Float result) {
			super.onPostExecute(result);

			//Paint it if it comes from user rating
			if (CRating.this.userRating){
				CRating.this.paintRatingStars(ratingBar, Color.BLACK);
			}
			
			if (result != null){
				Log.d(TAG, "Result: " + result);
				ratingBar.setRating(result);
			}
		}
	}

	private class RateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Prepended to the hashed string, so the server needs the same value to check the hash.
		 */
		private static final String SALT = "SALT_PLACEHOLDER";
		
		private Context context;
		private RatingBar ratingBar;
		private float newValue;
		private Float oldValue;
		
		/**
		 * Set in doInBackground and read in onPostExecute on the UI thread.
		 */
		private boolean failed = false;
		
		public RateTask(Context context, RatingBar ratingBar, Float oldValue, float newValue){
			this.context = context;
			this.ratingBar = ratingBar;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//Get access to HTTP
				HttpClient client = new DefaultHttpClient();
				
				//Build URL
				String date = System.currentTimeMillis() + "";
				// The millisecond timestamp goes both into the sign parameter and into the hash,
				// so the receiver can recompute it.
				String url = getUrl() + "?sign=" + date;
				
				//Generate post parameters
				String postParams = "value=" + newValue;
				// For example, a new value of 4.0 with a previous vote of 3.5 gives
				// "value=4.0&prev=3.5", and "&hash=…" is appended after.
				if (oldValue != null){
					postParams += "&prev=" + oldValue;
				}
				
				//Hash over salt, component id, new value and timestamp
				String hash = SHA1Simple.SHA1(SALT + getId() + newValue + date);
				
				postParams += "&hash=" + hash;
				
				//Generate post
				Log.d(TAG, url);
				HttpPost post = new HttpPost(url);
				StringEntity se = new StringEntity(postParams);
				se.setContentType("application/x-www-form-urlencoded");
				post.setEntity(se);
				
				//Execute
				HttpResponse response = client.execute(post);
				// Any status other than 200 counts as failure, including other 2xx codes.
				if (response.getStatusLine().getStatusCode() != 200){
					failed = true;
				}
			} catch (Exception e){
				// Network, encoding and hashing exceptions all end up as the same failure alert.
				failed = true;
			}
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// On failure the bar keeps its old value and nothing is stored on the device.
			if (failed){
				//Alert fail
				StringManager sm = StringManager.getInstance();
				AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog))
				.setTitle(sm.getString("dialog_connection_unavailable_title"))
				.setMessage(sm.getString("dialog_connection_unavailable_message"))
				.setPositiveButton(sm.getString("dialog_ok"), null)
				.create();
				dialog.show();
			} else {
				// Setting userRating last means the next vote sends this value as prev.
				ratingBar.setRating(newValue);
				CRating.this.paintRatingStars(ratingBar, Color.BLACK);
				
				//Save rating to device
				RatingManager.getInstance().persistUserRating(ratingBar.getContext(), getId(), newValue);
				CRating.this.userRating = true;
			}
		}
	}
}
