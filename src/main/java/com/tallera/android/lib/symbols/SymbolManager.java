/*
 * Keeps string symbols in two layers: an in-memory map for temporary ones and the "symbols" shared
 * preferences for permanent ones. Each write removes the key from the other layer, so a key lives
 * in at most one of them. Reads check memory first. Every public method is synchronized on the
 * singleton. A change can be announced with a SYMBOLS_CHANGED broadcast sent through the
 * application.
 */
package com.tallera.android.lib.symbols;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tallera.android.lib.TalleraApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value symbols that logins, forms and pages set. Permanent symbols are kept in the shared
 * preferences, the others only while the app runs.
 */
public class SymbolManager {

	public static final String INTENT_ACTION_SYMBOLS_CHANGED = "com.tallera.android.lib.SYMBOLS_CHANGED";

	/** Setting this key to "CLEAR;key1,key2," logs out: it removes those keys. */
	private static final String LOGOUT_KEY = "TALLERA:LOGOUT";
	/**
	 * Removed on every CLEAR logout, even when the value does not list it.
	 */
	private static final String LOGOUT_SYMBOL = "__TALLERA_LOGOUT_SYMBOL";

	private static final String SHARED_PREFERENCES_SYMBOLS = "symbols";

	public enum LogoutType {
		CLEAR
	}

	private static SymbolManager instance = null;

	private Map<String, String> symbols = new HashMap<String, String>();

	private SymbolManager() {
	}

	public static synchronized SymbolManager getInstance() {
		if (instance == null) {
			instance = new SymbolManager();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_SYMBOLS, Context.MODE_PRIVATE);
	}

	public synchronized String getSymbol(String key) {
		if (symbols.containsKey(key)) {
			return symbols.get(key);
		}
		return getPreferences().getString(key, null);
	}

	public synchronized Map<String, String> getSymbols() {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			result.put(entry.getKey(), (String) entry.getValue());
		}
		result.putAll(symbols);
		return result;
	}

	/**
	 * @return whether any symbol changed
	 */
	public synchronized boolean setSymbol(String key, String value, boolean permanent, boolean broadcast) {
		boolean changed = false;
		if (LOGOUT_KEY.equals(key)) {
			// The split limit of 2 keeps the key list whole: "CLEAR;a,,b" gives "CLEAR" and
			// "a,,b", and the empty entry between the commas is skipped below.
			String[] parts = value.split(";", 2);
			// Any other logout type changes nothing, and the logout key itself is never stored.
			if (LogoutType.CLEAR.name().equals(parts[0])) {
				if (parts.length > 1) {
					for (String clearedKey : parts[1].split(",")) {
						if (!clearedKey.isEmpty()) {
							changed = remove(clearedKey) || changed;
						}
					}
				}
				changed = remove(LOGOUT_SYMBOL) || changed;
			}
		} else {
			// Compares against the current value in either layer, so moving "x"="1" from temporary
			// to permanent reports no change even though its storage moves.
			changed = value == null ? getSymbol(key) != null : !value.equals(getSymbol(key));
			if (permanent) {
				symbols.remove(key);
				// commit writes synchronously, so the new value is on disk before the broadcast
				// goes out.
				getPreferences().edit().putString(key, value).commit();
			} else {
				getPreferences().edit().remove(key).commit();
				symbols.put(key, value);
			}
		}
		if (broadcast && changed) {
			sendBroadcast();
		}
		return changed;
	}

	/**
	 * @return whether the symbol existed
	 */
	public synchronized boolean removeSymbol(String key, boolean broadcast) {
		boolean changed = remove(key);
		if (broadcast && changed) {
			sendBroadcast();
		}
		return changed;
	}

	private boolean remove(String key) {
		// Existence is checked in both layers before the key is deleted from both.
		boolean existed = symbols.containsKey(key) || getPreferences().contains(key);
		symbols.remove(key);
		getPreferences().edit().remove(key).commit();
		return existed;
	}

	private void sendBroadcast() {
		TalleraApplication.getInstance().sendBroadcast(new Intent(INTENT_ACTION_SYMBOLS_CHANGED));
	}
}
