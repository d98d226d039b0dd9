package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

/**
 * Where remote files (rem://) are downloaded from, and how many megabytes of them are kept.
 */
public class AppRemote {

	private String baseUrl;
	private long maxCache;

	public AppRemote(JSONObject json) {
		baseUrl = (String) json.get("base_url");
		maxCache = ((Number) json.get("max_cache")).longValue();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public long getMaxCache() {
		return maxCache;
	}
}
