/*
 * Reads a country's id and its tax map from JSON once, in the constructor; getAllTaxes then
 * returns that same map on each call.
 */
package com.tallera.android.lib.pages.cart;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A country of the cart page with its taxes (tax id -> rate).
 */
public class Country {

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_TAXES = "taxes";

	private final String id;
	private final Map<String, Float> taxes = new HashMap<String, Float>();

	public Country(JSONObject json) {
		id = (String) json.get(JSON_KEY_ID);
		JSONObject taxesObject = (JSONObject) json.get(JSON_KEY_TAXES);
		if (taxesObject != null) {
			for (Object taxId : taxesObject.keySet()) {
				// Any JSON number is accepted and narrowed to float, so 21 becomes 21.0f; a value
				// that is not a number throws ClassCastException.
				taxes.put(taxId.toString(),
						((Number) taxesObject.get(taxId)).floatValue());
			}
		}
	}

	public String getId() {
		return id;
	}

	public Map<String, Float> getAllTaxes() {
		return taxes;
	}
}
