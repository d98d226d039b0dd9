package com.tallera.android.lib.strings;

import org.json.simple.JSONObject;

/**
 * Translates string ids into the texts of one language. Pages name files and literal texts
 * through it too, so an id without a row stands for itself.
 */
public class StringManager {

	private TalleraStringManager manager;

	private StringManager(TalleraStringManager manager) {
		this.manager = manager;
	}

	/**
	 * The strings of the application language; follows TalleraStringManager.resetInstance().
	 */
	public static StringManager getInstance() {
		return new StringManager(TalleraStringManager.getInstance());
	}

	/**
	 * The strings of this language, from a database of their own: close it after use.
	 */
	public static StringManager getStringManager(String lang) {
		return new StringManager(TalleraStringManager.getManager(lang));
	}

	public void close() {
		manager.close();
	}

	/**
	 * @return the text, the id itself when no row has it, null for null
	 */
	public String getString(String id) {
		if (id == null) {
			return null;
		}
		TalleraString string = manager.getString(id);
		// A row whose value is null gives null, not the id.
		return string != null ? string.getValue() : id;
	}

	/**
	 * The text with each {key} replaced by that key's value from the JSON object.
	 */
	public String getString(String id, JSONObject values) {
		String result = getString(id);
		if (result != null && values != null) {
			for (Object key : values.keySet()) {
				// Keys are replaced one after another in key-set order, so a value that contains
				// "{other}" can be replaced by a later key. A null value is inserted as "null".
				// For example, "Hi {name}" with {"name": "Ann"} gives "Hi Ann".
				result = result.replace("{" + key + "}", String.valueOf(values.get(key)));
			}
		}
		return result;
	}
}
