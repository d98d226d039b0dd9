package com.tallera.android.lib.application;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.pages.Tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The app's configuration, read from config.jsonn like a page, so an update in the external
 * files dir replaces the one in assets.
 */
public class AppConfig {

	/** Read as the page file config.jsonn. */
	private static final String CONFIG_PAGE = "config";

	private static AppConfig instance = null;

	private JSONObject json;
	private List<AppLang> langs = new ArrayList<AppLang>();
	private List<AppCurrency> currencies = new ArrayList<AppCurrency>();
	private List<AppTab> tabs = new ArrayList<AppTab>();
	private AppLogin login = null;
	private AppRemote remote = null;

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig(TalleraApplication.getInstance());
		}
		return instance;
	}

	/**
	 * Reads the configuration again, after an update has replaced it.
	 */
	public static void reload(Context context) {
		instance = new AppConfig(context);
	}

	private AppConfig(Context context) {
		json = Tab.loadPage(context, CONFIG_PAGE);
		if (json == null) {
			json = new JSONObject();
		}

		for (Object code : list("languages")) {
			langs.add(new AppLang((String) code));
		}
		for (Object code : list("currencies")) {
			currencies.add(new AppCurrency((String) code));
		}
		for (Object tab : list("tabs")) {
			tabs.add(new AppTab((JSONObject) tab));
		}
		if (json.get("login") != null) {
			login = new AppLogin((JSONObject) json.get("login"));
		}
		if (json.get("remote") != null) {
			remote = new AppRemote((JSONObject) json.get("remote"));
		}
	}

	private JSONArray list(String key) {
		JSONArray array = (JSONArray) json.get(key);
		return array != null ? array : new JSONArray();
	}

	/**
	 * Reads a JSON object of strings, such as a set of symbols; a missing object gives an empty map.
	 */
	static Map<String, String> toStringMap(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			for (Object key : object.keySet()) {
				map.put(key.toString(), (String) object.get(key));
			}
		}
		return map;
	}

	/**
	 * The device language when the config lists it, else the default language.
	 */
	public AppLang getApplicationLanguage() {
		String deviceLanguage = Locale.getDefault().getLanguage();
		for (AppLang lang : langs) {
			if (lang.getCode().equals(deviceLanguage)) {
				return lang;
			}
		}
		return new AppLang((String) json.get("default_language"));
	}

	public List<AppLang> getLangs() {
		return langs;
	}

	/**
	 * @return null when the config has no currency with this code
	 */
	public AppCurrency getCurrency(String code) {
		for (AppCurrency currency : currencies) {
			if (currency.getID().equals(code)) {
				return currency;
			}
		}
		return null;
	}

	public AppCurrency getApplicationCurrency() {
		return getCurrency((String) json.get("currency"));
	}

	/**
	 * @return null when the app needs no login
	 */
	public AppLogin getLogin() {
		return login;
	}

	public String getUpdateURL() {
		return (String) json.get("update_url");
	}

	public String getPushURL() {
		return (String) json.get("push_url");
	}

	public String getPushSenderId() {
		return (String) json.get("push_sender_id");
	}

	public String getRatingsURL() {
		return (String) json.get("ratings_url");
	}

	public AppRemote getRemote() {
		return remote;
	}

	/**
	 * The app's top pages; the first one is the start page.
	 */
	public List<AppTab> getTabs() {
		return tabs;
	}
}
