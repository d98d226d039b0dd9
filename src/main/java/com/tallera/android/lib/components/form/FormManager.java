package com.tallera.android.lib.components.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds, per form id, the values of the form's inputs and which inputs are required or uploads.
 */
public class FormManager {

	private static FormManager instance = null;

	private Map<String, Map<String, Serializable>> values = new HashMap<>();
	private Map<String, Set<String>> requiredInputs = new HashMap<>();
	private Map<String, Set<String>> uploadInputs = new HashMap<>();
	/** The inputs marked by the last highlightMissingInputs, per form. */
	private Map<String, Set<String>> highlightedInputs = new HashMap<>();

	private FormManager() {
	}

	/**
	 * Made lazily on the first call; synchronized so two threads cannot make two instances.
	 */
	public static synchronized FormManager getInstance() {
		if (instance == null) {
			instance = new FormManager();
		}
		return instance;
	}

	/**
	 * @return the form's values by input id; the live map, so changes to it are the form's
	 */
	public synchronized Map<String, Serializable> getFormValues(String formID) {
		// A form never seen gets an empty map here, so this never returns null.
		Map<String, Serializable> formValues = values.get(formID);
		if (formValues == null) {
			formValues = new HashMap<>();
			values.put(formID, formValues);
		}
		return formValues;
	}

	/**
	 * Declares an input of the form.
	 * @param required the form is not sent while this input has no value
	 * @param upload the input's value is the URI of a file uploaded before the form is sent
	 */
	public synchronized void registerInput(String formID, String inputID, boolean required, boolean upload) {
		// Registering again adds nothing, and passing false never removes an earlier registration.
		if (required)
			getSet(requiredInputs, formID).add(inputID);
		if (upload)
			getSet(uploadInputs, formID).add(inputID);
	}

	/**
	 * Marks the required inputs that have no value (none, or an empty text).
	 * @return the marked inputs; empty when the form is complete
	 */
	public synchronized Set<String> highlightMissingInputs(String formID) {
		Map<String, Serializable> formValues = getFormValues(formID);
		Set<String> missing = new HashSet<>();
		for (String inputID : getSet(requiredInputs, formID)) {
			Serializable value = formValues.get(inputID);
			// Uses toString, so a Boolean false or a 0 counts as a value; only null or "" is
			// missing.
			if (value == null || value.toString().isEmpty())
				missing.add(inputID);
		}
		highlightedInputs.put(formID, missing);
		return missing;
	}

	public synchronized void cancelHighlighting() {
		// Drops the marks of every form, not just one.
		highlightedInputs.clear();
	}

	public synchronized Set<String> getUploadInputs(String formID) {
		return getSet(uploadInputs, formID);
	}

	/**
	 * Empties the form's values; the inputs stay declared.
	 */
	public synchronized void clearForm(String formID) {
		// Clears the same map object, so anyone holding the map from getFormValues sees it empty.
		getFormValues(formID).clear();
	}

	private Set<String> getSet(Map<String, Set<String>> map, String formID) {
		Set<String> set = map.get(formID);
		if (set == null) {
			set = new HashSet<>();
			map.put(formID, set);
		}
		return set;
	}
}
