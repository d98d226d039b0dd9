package com.tallera.android.push;

import android.content.Context;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.application.AppConfig;

public class TalleraPushReceiver {

	/**
	 * Registers the device for push messages with the sender id of the app config.
	 */
	public static void registerToGCM(Context context) {
		// The sender id is read from AppConfig at call time, so a reloaded config counts from the
		// next registration.
		MiscMethods.startTask(new RegistrationTask(context, AppConfig.getInstance().getPushSenderId()));
	}
}
