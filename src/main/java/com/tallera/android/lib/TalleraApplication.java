package com.tallera.android.lib;

import android.app.Application;

import com.tallera.android.lib.encryption.AccessHelper;

import java.io.IOException;
import java.security.PublicKey;

public class TalleraApplication extends Application {

	private static TalleraApplication instance = null;

	public static TalleraApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The key that encrypted pages are read with.
	 */
	public PublicKey getKey() throws IOException {
		return AccessHelper.getKey();
	}
}
