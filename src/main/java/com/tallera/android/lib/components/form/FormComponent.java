package com.tallera.android.lib.components.form;

import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.pages.Tab;

import org.json.simple.JSONObject;

/**
 * A component that belongs to a form, named by its "form_id".
 */
public abstract class FormComponent extends Component {

	private static final String COMPONENT_KEY_FORM_ID = "form_id";
	private static final String COMPONENT_KEY_LABEL = "label";

	public FormComponent(JSONObject jsonObject, Tab parentTab) {
		super(jsonObject, parentTab);
	}

	/**
	 * Inputs with the same form id share one value map in FormManager.
	 */
	public String getFormID() {
		return (String) getJsonObject().get(COMPONENT_KEY_FORM_ID);
	}

	/**
	 * @return the string id of the component's label
	 */
	public String getLabel() {
		return (String) getJsonObject().get(COMPONENT_KEY_LABEL);
	}

	/**
	 * Always the one shared instance, so all form components see the same values.
	 */
	public FormManager getFormManager() {
		return FormManager.getInstance();
	}
}
