/*
 * Submits the start page's contact form to the backend and checks what the server received and
 * what the app does with the reply. Each test lays out the page with startSettled, fills
 * FormManager's values for "contact" and submits through the helper, which clicks the form's
 * component and waits for the alert dialog. The dialog's message is read before ok() dismisses it;
 * symbols, the emptied form and the page title are checked only after that dismissal has settled.
 */
package com.tallera.android.lib;

import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;

import com.tallera.android.lib.components.form.FormManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormTest extends UiTest {

	/**
	 * Index 4 is the fifth child of the component list, the same component whose parameters the
	 * clearing test edits in home.jsonn.
	 */
	private AlertDialog submit() {
		component(4).findViewById(R.id.overlayLayout).performClick();
		return awaitDialog();
	}

	/** The values of the backend's last submission, by input id. */
	private Map<Object, Object> submitted() {
		Map<Object, Object> values = new HashMap<>();
		// Only the backend's first recorded submission is read; if two entries share an input_id,
		// the later one wins.
		for (Object value : (JSONArray) backend.getSubmissions().get(0).get("values"))
			values.put(((JSONObject) value).get("input_id"), ((JSONObject) value).get("input_value"));
		return values;
	}

	@Test
	public void submitsTheFormAndAppliesTheResult() {
		startSettled();
		// the server's symbol changes nothing, the form's saved name does
		SymbolManager.getInstance().setSymbol("last_form", "contact", true, false);
		FormManager.getInstance().getFormValues("contact").put("name", "Bert");
		AlertDialog dialog = submit();
		assertEquals("contact", backend.getSubmissions().get(0).get("form_id"));
		// The backend received "Anna" and a next_page of "page_news", not the "Bert" just put into
		// the local form values.
		assertEquals(Map.of("name", "Anna", "next_page", "page_news"), submitted());
		assertEquals("Thank you, Anna", message(dialog));
		ok(dialog);
		assertEquals("contact", SymbolManager.getInstance().getSymbol("last_form"));
		assertEquals("Bert", SymbolManager.getInstance().getSymbol("contact_name"));
		assertTrue(shadowOf((Application) context).getBroadcastIntents().stream()
				.anyMatch(intent -> SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED.equals(intent.getAction())));
		assertEquals("News", main.getTitle().toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void missingInputOrRefusedUploadSendNothingAndClearEmptiesTheForm() throws Exception {
		writePage("home.jsonn", page -> {
			JSONArray components = (JSONArray) page.get("components");
			((JSONObject) ((JSONObject) components.get(4)).get("parameters")).put("clear", "true");
		});
		startSettled();
		FormManager forms = FormManager.getInstance();
		forms.registerInput("contact", "email", true, false);
		AlertDialog dialog = submit();
		assertEquals("Please fill in all required fields.", message(dialog));
		ok(dialog);

		File empty = new File(context.getCacheDir(), "empty.jpg");
		empty.createNewFile();
		forms.registerInput("contact", "photo", false, true);
		forms.getFormValues("contact").put("email", "anna@example.com");
		forms.getFormValues("contact").put("photo", Uri.fromFile(empty).toString());
		dialog = submit();
		assertEquals("The form could not be sent.", message(dialog));
		ok(dialog);
		// Neither refused attempt reached the backend, so submitted() below reads the one accepted
		// submission.
		assertTrue(backend.getSubmissions().isEmpty());

		forms.getFormValues("contact").remove("photo");
		ok(submit());
		assertEquals("anna@example.com", submitted().get("email"));
		// The "clear" parameter set above makes the accepted submission empty the form's values.
		assertTrue(forms.getFormValues("contact").isEmpty());
		assertEquals("News", main.getTitle().toString());
	}
}
