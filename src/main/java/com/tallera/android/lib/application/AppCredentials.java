package com.tallera.android.lib.application;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * One user of a client-side login, with the symbols that logging in as this user sets.
 */
public class AppCredentials {

	private String login;
	private String password;
	private String code;
	private Map<String, String> setSymbols;

	public AppCredentials(JSONObject json) {
		login = (String) json.get("login");
		password = (String) json.get("password");
		code = (String) json.get("code");
		setSymbols = AppConfig.toStringMap((JSONObject) json.get("set_symbols"));
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getCode() {
		return code;
	}

	public Map<String, String> getSetSymbols() {
		return setSymbols;
	}
}
