/*
 * Checks that starting the app registers a push token with the backend for the app's language, and
 * that an empty push sender id registers nothing.
 */
package com.tallera.android.lib;

import android.content.Context;

import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushTest extends AppTest {

	private boolean registered() {
		// Registration counts as done once the push_last_checked key exists in the
		// push_preferences file.
		return context.getSharedPreferences("push_preferences", Context.MODE_PRIVATE).contains("push_last_checked");
	}

	@Test
	public void startRegistersTheDeviceForTheAppLanguage() {
		startMain();
		waitFor(this::registered);
		Set<String> tokens = backend.getPushTokens("en");
		// Starting once yields exactly one token under "en".
		assertEquals(1, tokens.size());
		assertTrue(tokens.iterator().next().startsWith("tallera-demo:"));
	}

	@Test
	public void withoutSenderIdNothingIsRegistered() throws Exception {
		writePage("config.jsonn", config -> {
			config.remove("login");
			config.put("push_sender_id", "");
		});
		startMain();
		// the update is done long after the registration has failed
		waitFor(() -> context.getSharedPreferences(LoadApplicationUpdateTask.SHARED_PREFERENCES_NAME_UPDATES,
				Context.MODE_PRIVATE).contains(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK));
		assertTrue(backend.getPushTokens("en").isEmpty());
		assertFalse(registered());
	}
}
