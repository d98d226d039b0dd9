/*
 * Checks the remote value component: the text filled from the backend's value, its color, the
 * error text for an unreachable or missing source, and how long a fetched value is reused. The
 * cache test reads the request counter at the end of the shown text to tell a fresh fetch from a
 * reused one.
 */
package com.tallera.android.lib;

import android.graphics.Color;
import android.widget.TextView;

import com.tallera.android.lib.fragments.ComponentPageFragment;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import static com.tallera.android.lib.RatingTest.json;
import static com.tallera.android.lib.RatingTest.componentView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemoteValueTest extends UiTest {

	private TextView text(String id) {
		return (TextView) componentView(main, id).findViewById(android.R.id.text1);
	}

	private String shown(String id) {
		return text(id).getText().toString();
	}

	@Test
	public void showsTheBackendsValues() {
		startSettled();
		assertTrue(shown("value1"), shown("value1").matches("Server time \\d\\d:\\d\\d:\\d\\d, request \\d+"));
		assertEquals(Color.parseColor("#1565C0"), text("value1").getCurrentTextColor());
	}

	@Test
	public void showsErrorsAndCachesForTtl() throws Exception {
		String closed = RatingTest.closedUrl("/value");
		writePage("home.jsonn", page -> {
			JSONObject value = json(page, "value1");
			value.put("ttl", 2L);
			// The ttl is set before cloning so both copies inherit it; clone() is shallow, but
			// only top-level keys are replaced.
			JSONObject down = (JSONObject) value.clone(), missing = (JSONObject) value.clone();
			down.put("id", "down");
			down.put("url", closed);
			missing.put("id", "missing");
			missing.put("url", backend.url("/missing"));
			((JSONArray) page.get("components")).add(down);
			((JSONArray) page.get("components")).add(missing);
		});
		startSettled();
		for (String id : new String[] {"down", "missing"}) {
			assertEquals("Value unavailable", shown(id));
			assertEquals(Color.parseColor("#C62828"), text(id).getCurrentTextColor());
		}

		// fetched after ttl, kept within ttl of the fetch, fetched again after it
		ComponentPageFragment page = (ComponentPageFragment) main.getFragmentManager().findFragmentById(R.id.container);
		// Waiting 2100 ms exceeds the 2-second ttl, so this showPage fetches anew, and fetched,
		// taken just after it, marks that fetch.
		Thread.sleep(2100);
		page.showPage();
		settle();
		long fetched = System.currentTimeMillis();
		int count = Integer.parseInt(shown("value1").replaceAll(".*request ", ""));
		Thread.sleep(1000);
		page.showPage();
		settle();
		assertTrue(shown("value1").endsWith("request " + count));
		// Sleeping until 2300 ms after the recorded fetch puts the next showPage past the 2000 ms
		// ttl; Math.max keeps the sleep from going negative, which Thread.sleep rejects.
		Thread.sleep(Math.max(0, fetched + 2300 - System.currentTimeMillis()));
		page.showPage();
		settle();
		assertTrue(shown("value1").endsWith("request " + (count + 1)));
	}
}
