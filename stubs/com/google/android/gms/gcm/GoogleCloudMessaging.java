package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's GCM client, which is not served by any package registry. It hands out a
 * registration token made per install from the sender id, as the real client does, without
 * contacting Google: the token is the sender id joined with an install id kept in this app's
 * preferences.
 */
public class GoogleCloudMessaging {

	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_INSTALL_ID = "install_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String installId = prefs.getString(KEY_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
		}
		// Unlike the real client, this never contacts Google and builds the token locally.
		return String.join(",", senderIds) + ":" + installId;
	}
}
