package com.tallera.android.lib.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The login the app asks for before it shows its pages. Without a url the credentials of the
 * config are checked on the device.
 */
public class AppLogin {

	public enum LoginType {
		CODE,
		PASSWORD
	}

	private JSONObject json;
	private List<AppCredentials> credentials = new ArrayList<AppCredentials>();

	public AppLogin(JSONObject json) {
		this.json = json;
		JSONArray array = (JSONArray) json.get("credentials");
		if (array != null) {
			for (Object credential : array) {
				credentials.add(new AppCredentials((JSONObject) credential));
			}
		}
	}

	public LoginType getType() {
		return LoginType.valueOf(((String) json.get("type")).toUpperCase(Locale.US));
	}

	/**
	 * @return null for a client-side login
	 */
	public String getUrl() {
		return (String) json.get("url");
	}

	public List<AppCredentials> getCredentials() {
		return credentials;
	}

	/**
	 * The symbols set by every successful login.
	 */
	public Map<String, String> getSetSymbols() {
		return AppConfig.toStringMap((JSONObject) json.get("set_symbols"));
	}

	public boolean isPermanent() {
		return Boolean.TRUE.equals(json.get("permanent"));
	}

	public boolean isCancellable() {
		return Boolean.TRUE.equals(json.get("cancellable"));
	}

	public String getTextTitle() {
		return (String) json.get("text_title");
	}

	public String getTextIntro() {
		return (String) json.get("text_intro");
	}

	public String getTextButton() {
		return (String) json.get("text_button");
	}

	public String getTextCancel() {
		return (String) json.get("text_cancel");
	}

	public String getTextLogin() {
		return (String) json.get("text_login");
	}

	public String getTextPassword() {
		return (String) json.get("text_password");
	}

	public String getTextCode() {
		return (String) json.get("text_code");
	}

	public String getTextError() {
		return (String) json.get("text_error");
	}

	public String getTextConnectionError() {
		return (String) json.get("text_connection_error");
	}
}
