package com.tallera.android.lib.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;

import org.json.simple.JSONObject;

/**
 * One component of a page, described by its JSON object.
 */
public abstract class Component {

	private static final String COMPONENT_KEY_ID = "id";
	private static final String COMPONENT_KEY_VISIBLE = "visible";
	private static final String COMPONENT_KEY_COMPATIBILITY = "compatibility";

	/**
	 * Later edits to this object show through every getter, because nothing is cached.
	 */
	private JSONObject jsonObject;

	/**
	 * Both start as NONE, so a component whose neighbours are never set draws as a single block.
	 */
	private Sibling previousSiblingType = Sibling.NONE;
	private Sibling nextSiblingType = Sibling.NONE;

	public Component(JSONObject jsonObject, Tab parentTab) {
		this.jsonObject = jsonObject;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public String getId() {
		return (String) jsonObject.get(COMPONENT_KEY_ID);
	}

	/**
	 * A missing "visible" key means visible.
	 */
	public boolean isVisible() {
		// Only an explicit false hides the component.
		return !jsonObject.containsKey(COMPONENT_KEY_VISIBLE) || (Boolean) jsonObject.get(COMPONENT_KEY_VISIBLE);
	}

	/**
	 * The lowest component class version that can show this component; 0 when not given.
	 */
	public int getCompatibility() {
		// Read as Number because json-simple parses whole numbers as Long; intValue accepts any
		// numeric form.
		return jsonObject.containsKey(COMPONENT_KEY_COMPATIBILITY)
				? ((Number) jsonObject.get(COMPONENT_KEY_COMPATIBILITY)).intValue() : 0;
	}

	public Sibling getPreviousSiblingType() {
		return previousSiblingType;
	}

	public void setPreviousSiblingType(Sibling previousSiblingType) {
		this.previousSiblingType = previousSiblingType;
	}

	public Sibling getNextSiblingType() {
		return nextSiblingType;
	}

	public void setNextSiblingType(Sibling nextSiblingType) {
		this.nextSiblingType = nextSiblingType;
	}

	/**
	 * @return the component's view, or null when it is not shown
	 */
	public abstract View getView(Context context, ViewGroup parent, ComponentPageFragment fragment);

	public abstract boolean isCompatible();

	public abstract String receiveCommand(Context context, String command);
}
