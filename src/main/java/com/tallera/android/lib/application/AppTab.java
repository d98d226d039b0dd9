package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

/**
 * One of the app's top pages: the page id and the string id of its title.
 */
public class AppTab {

	private String page;
	private String title;

	public AppTab(JSONObject json) {
		page = (String) json.get("page");
		title = (String) json.get("title");
	}

	public String getPage() {
		return page;
	}

	public String getTitle() {
		return title;
	}
}
