package com.tallera.android.lib.components;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.components.form.CFormSubmit;
import com.tallera.android.lib.components.rating.CRating;
import com.tallera.android.lib.pages.Tab;

import org.json.simple.JSONObject;

/**
 * Makes components from their JSON and holds the themed context they inflate their views with.
 */
public class Components {

	private static final String COMPONENT_KEY_TYPE = "type";

	/**
	 * These are the values of the JSON "type" key; each maps to one component class in create.
	 */
	private static final String TYPE_BUY = "buy";
	private static final String TYPE_REMOTE_VALUE = "remote_value";
	private static final String TYPE_RATING = "rating";
	private static final String TYPE_FORM_SUBMIT = "form_submit";

	/**
	 * Holds the context of whoever set it last; setting null falls back to the application.
	 */
	private static Context context = null;

	/**
	 * The context set by the activity showing the pages, else the application.
	 */
	public static Context getContext() {
		return context != null ? context : TalleraApplication.getInstance();
	}

	public static void setContext(Context context) {
		Components.context = context;
	}

	/**
	 * @return the component for the JSON's "type", or null for an unknown type
	 */
	public static Component create(JSONObject jsonObject, Tab tab) {
		// A missing type is null and matches no case, so it also yields null.
		String type = (String) jsonObject.get(COMPONENT_KEY_TYPE);
		if (TYPE_BUY.equals(type))
			return new CBuy(jsonObject, tab);
		if (TYPE_REMOTE_VALUE.equals(type))
			return new CRemoteValue(jsonObject, tab);
		if (TYPE_RATING.equals(type))
			return new CRating(jsonObject, tab);
		if (TYPE_FORM_SUBMIT.equals(type))
			return new CFormSubmit(jsonObject, tab);
		return null;
	}
}
