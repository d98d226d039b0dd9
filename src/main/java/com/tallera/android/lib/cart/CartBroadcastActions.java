package com.tallera.android.lib.cart;

import android.content.Intent;

import com.tallera.android.lib.TalleraApplication;

/**
 * Broadcasts about the cart, sent within the app.
 */
public class CartBroadcastActions {

	public static final String INTENT_ACTION_CART_CONTENT_CHANGED = "com.tallera.android.lib.cart.CART_CONTENT_CHANGED";

	public static void sendBroadcast(String action) {
		TalleraApplication application = TalleraApplication.getInstance();
		Intent intent = new Intent(action);
		intent.setPackage(application.getPackageName());
		application.sendBroadcast(intent);
	}
}
