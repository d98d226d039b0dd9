/*
 * Registers the device with Google Cloud Messaging on a background thread and reports the
 * registration id to the app's push server. doInBackground gets the id for the given sender id and
 * signs it with SHA-1. It POSTs the id to the configured push URL with platform, language and
 * signature as query parameters, then records the success time in shared preferences. The id is
 * returned on success and null on any failure; onPostExecute only logs it.
 */
package com.tallera.android.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

public class RegistrationTask extends AsyncTask<Void, Void, String> {

	/**
	 * Prepended to the signed string, so the signature depends on it as well as on the platform
	 * and the registration id.
	 */
	private static final String SALT = "SALT_PLACEHOLDER";

	private static final String TAG = "LWIPushAndroidLib RegistrationTask";

	private static final String PLATFORM = "android";
	/**
	 * Passed to gcm.register as the sender id; the registration id comes back from that call.
	 */
	private String id;
	private Context context;

	public RegistrationTask(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;

		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);

			Log.d(TAG, "Original ID: " + id);

			result = gcm.register(id);

			// The signed string is salt, "android" and the trimmed registration id joined with no
			// separators.
			String signString = SALT + PLATFORM + result.trim();

			String sign = SHA1Simple.SHA1(signString);

			String url = AppConfig.getInstance().getPushURL() + "?platform="
					+ PLATFORM + "&lang="
					+ AppConfig.getInstance().getApplicationLanguage().getCode() + "&sign="
					+ sign;

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(result));
			HttpResponse response = httpClient.execute(httpPost);
			// The body is consumed before the status check, so the response is read out whether or
			// not the status is 200.
			response.getEntity().consumeContent();
			// Any status but 200, including other 2xx codes, is turned into an exception and
			// handled as a failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException("Status code " + response.getStatusLine().getStatusCode());
			}

			Log.d(TAG, "Registered ID: " + result);

			// Written only after the POST succeeds; any exception skips it and returns null.
			TalleraApplication.getInstance().getSharedPreferences("push_preferences", Context.MODE_PRIVATE)
					.edit().putLong("push_last_checked", System.currentTimeMillis()).commit();
		} catch (Exception ex) {
			Log.e(TAG, "Registration has failed: " + ex.getMessage());
			ex.printStackTrace();
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		Log.d(TAG, "Result: " + result);
	}
}
