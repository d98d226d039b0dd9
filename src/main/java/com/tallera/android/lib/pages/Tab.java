package com.tallera.android.lib.pages;

import android.content.Context;
import android.util.Log;

import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.Components;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.files.FileLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A page: {"title": string id (optional), "type": "cart" for the cart page, "components": [...]}.
 */
public class Tab {

	private static final String TAG = "TalleraLib Tab";

	public static final String TYPE_CART = "cart";

	private static final String PAGE_KEY_TITLE = "title";
	private static final String PAGE_KEY_TYPE = "type";
	private static final String PAGE_KEY_COMPONENTS = "components";

	private String title;
	private String type;
	private List<Component> components = new ArrayList<>();

	/**
	 * Makes the page's components, skipping unknown types, and tells each what lies next to it.
	 */
	public Tab(JSONObject pageJson) {
		title = (String) pageJson.get(PAGE_KEY_TITLE);
		type = (String) pageJson.get(PAGE_KEY_TYPE);

		JSONArray jsonComponents = (JSONArray) pageJson.get(PAGE_KEY_COMPONENTS);
		if (jsonComponents != null) {
			for (Object jsonComponent : jsonComponents) {
				// Components.create gives null for an unknown type; that entry is logged and
				// dropped, so the list holds only the known components.
				Component component = Components.create((JSONObject) jsonComponent, this);
				if (component != null)
					components.add(component);
				else
					Log.w(TAG, "Unknown component type: " + ((JSONObject) jsonComponent).get("type"));
			}
		}

		// Siblings are set only after the loop, once every entry has been kept or dropped. A
		// dropped entry leaves no gap: with three entries and an unknown middle one, the first
		// gets NONE/COMPONENT and the last COMPONENT/NONE.
		for (int i = 0; i < components.size(); i++) {
			components.get(i).setPreviousSiblingType(i > 0 ? Sibling.COMPONENT : Sibling.NONE);
			components.get(i).setNextSiblingType(i < components.size() - 1 ? Sibling.COMPONENT : Sibling.NONE);
		}
	}

	/**
	 * Reads the page file "<pageId>.jsonn".
	 * @return the page's JSON, or null when it is missing or not valid
	 */
	public static JSONObject loadPage(Context context, String pageId) {
		// The loader gives null when no source has the file.
		InputStream in = FileLoader.getInstance().loadPage(context, pageId + ".jsonn", null);
		if (in == null) {
			Log.e(TAG, "Page not found: " + pageId);
			return null;
		}
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			JSONObject page = (JSONObject) new JSONParser().parse(reader);
			reader.close();
			return page;
		} catch (Exception ex) {
			Log.e(TAG, "Page could not be read: " + pageId + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * @return the string id of the page's title, or null
	 */
	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	/**
	 * This is the list itself, so changes made by callers stay in the page.
	 */
	public List<Component> getComponents() {
		return components;
	}
}
