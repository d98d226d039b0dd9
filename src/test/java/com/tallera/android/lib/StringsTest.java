/*
 * Checks StringManager's lookups: the device language picks the strings, placeholders are filled
 * from a JSON object, each language can be asked for directly, and an unknown or null key comes
 * back unchanged.
 */
package com.tallera.android.lib;

import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.TalleraStringManager;

import java.util.Locale;

import org.json.simple.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringsTest extends AppTest {

	@Test
	public void translatesIntoTheDeviceLanguageWithValues() {
		Locale.setDefault(Locale.GERMAN);
		try {
			// The manager is reset after changing the default locale so getInstance picks German;
			// the finally block resets it again under English for later tests.
			TalleraStringManager.resetInstance();
			JSONObject values = new JSONObject();
			values.put("time", "12:00");
			values.put("count", "3");
			assertEquals("Serverzeit 12:00, Anfrage 3", StringManager.getInstance().getString("remote_value_text", values));
			assertEquals("Warenkorb", StringManager.getStringManager("de").getString("tab_cart"));
			assertEquals("Cart", StringManager.getStringManager("en").getString("tab_cart"));
		} finally {
			Locale.setDefault(Locale.ENGLISH);
			TalleraStringManager.resetInstance();
		}
	}

	@Test
	public void missingStringStandsForItself() {
		assertEquals("no_such_string", StringManager.getInstance().getString("no_such_string"));
		assertEquals(null, StringManager.getInstance().getString(null));
		// a language without a database opens an empty one
		assertEquals("tab_cart", StringManager.getStringManager("fr").getString("tab_cart"));
	}
}
