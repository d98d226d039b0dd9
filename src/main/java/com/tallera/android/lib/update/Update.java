package com.tallera.android.lib.update;

import org.json.simple.JSONObject;

/**
 * The update server's answer: where the update package is, how large it is and, when only a
 * newer app can apply it, the engine it needs.
 */
public class Update {

	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_SIZE = "size";
	private static final String JSON_KEY_ENGINE = "engine";

	private String url;
	private long size;
	private String engine;

	public Update(JSONObject json) {
		url = (String) json.get(JSON_KEY_URL);
		// A missing size is 0, and a fractional one is truncated. A "size" key present with a null
		// value throws NullPointerException.
		size = json.containsKey(JSON_KEY_SIZE) ? ((Number) json.get(JSON_KEY_SIZE)).longValue() : 0;
		// Any JSON type is kept as its text, so a number 3 becomes "3". A missing or null engine
		// stays null.
		engine = json.get(JSON_KEY_ENGINE) != null ? json.get(JSON_KEY_ENGINE).toString() : null;
	}

	public String getURL() {
		return url;
	}

	public long getSize() {
		return size;
	}

	public String getEngine() {
		return engine;
	}
}
