package com.tallera.android.lib.pages.cart;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An option that can be ordered with the cart: one that is selected (and priced) or one that
 * takes a text.
 */
public class CartOptionItem {

	public enum Type {
		SELECT, TEXT
	}

	private static final String JSON_KEY_ITEM_ID = "item_id";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_PRICES = "prices";

	private final JSONObject json;

	public CartOptionItem(JSONObject json) {
		this.json = json;
	}

	public String getItemID() {
		return (String) json.get(JSON_KEY_ITEM_ID);
	}

	/**
	 * Locale.US keeps the upper-casing independent of the device locale. A type other than
	 * "select" or "text" throws IllegalArgumentException; a missing type throws
	 * NullPointerException.
	 */
	public Type getType() {
		return Type.valueOf(((String) json.get(JSON_KEY_TYPE))
				.toUpperCase(Locale.US));
	}

	/**
	 * String id of the title.
	 */
	public String getTitle() {
		return (String) json.get(JSON_KEY_TITLE);
	}

	/**
	 * Currency code -> price; empty when the option has no prices.
	 */
	public Map<String, Float> getPrices() {
		// A new map on each call, so changing it leaves the option alone. Any JSON number is taken
		// as a float; a non-number throws ClassCastException.
		Map<String, Float> prices = new HashMap<String, Float>();
		JSONObject obj = (JSONObject) json.get(JSON_KEY_PRICES);
		if (obj != null) {
			for (Object code : obj.keySet()) {
				prices.put(code.toString(), ((Number) obj.get(code)).floatValue());
			}
		}
		return prices;
	}
}
