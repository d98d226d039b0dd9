package com.tallera.android.lib.components.button;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * The second line of a button: {"type": "text|date|distance|availability", "data": ...,
 * "color": ..., "icon": ...}.
 */
public class ButtonDescription {

	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_DATA = "data";
	private static final String JSON_KEY_COLOR = "color";
	private static final String JSON_KEY_ICON = "icon";

	private JSONObject jsonObject;

	/**
	 * Every getter reads the JSON again; a missing key gives null.
	 */
	public ButtonDescription(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public ButtonType getType() {
		// Locale.US keeps the upper-casing of "i" the same in every locale; an unknown type makes
		// valueOf throw IllegalArgumentException.
		return ButtonType.valueOf(((String) jsonObject.get(JSON_KEY_TYPE)).toUpperCase(Locale.US));
	}

	/**
	 * A string id for text, Unix seconds ("A" or "A-B") for a date, "lat,lon" for a distance.
	 */
	public String getData() {
		return (String) jsonObject.get(JSON_KEY_DATA);
	}

	public String getColor() {
		return (String) jsonObject.get(JSON_KEY_COLOR);
	}

	public String getIcon() {
		return (String) jsonObject.get(JSON_KEY_ICON);
	}
}
