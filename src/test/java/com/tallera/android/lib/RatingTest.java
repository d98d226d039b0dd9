/*
 * Drives the rating component "rating1": its bar first shows the average of the backend's votes, a
 * click opens a RatingDialog whose stars are set and confirmed, and the vote goes to the backend.
 * The static helpers, which find a row view by component id, a component's JSON by id and build a
 * URL to a closed port, are shared with RemoteValueTest. After each confirmation the test settles,
 * then compares the backend's vote list, the bar and RatingManager's stored user rating.
 */
package com.tallera.android.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.rating.RatingDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends UiTest {

	/**
	 * Matches rows by the Component stored as their view tag, so rows without one are skipped;
	 * returns null when no row has the id.
	 */
	static View componentView(Activity activity, String id) {
		ViewGroup list = activity.findViewById(R.id.componentList);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof Component && id.equals(((Component) tag).getId()))
				return list.getChildAt(i);
		}
		return null;
	}

	static JSONObject json(JSONObject page, String id) {
		for (Object c : (JSONArray) page.get("components"))
			if (id.equals(((JSONObject) c).get("id")))
				return (JSONObject) c;
		return null;
	}

	/**
	 * The port comes from binding port 0 and is released when the try block closes the socket, so
	 * requests to the URL are refused.
	 */
	static String closedUrl(String path) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}
	}

	private float bar() {
		return ((RatingBar) componentView(main, "rating1").findViewById(R.id.crating_rbrRating)).getRating();
	}

	private float userRating() {
		return RatingManager.getInstance().getUserRating(context, "rating1");
	}

	/** Clicks the row, sets the dialog's stars and clicks OK. */
	private void rate(float value) {
		componentView(main, "rating1").performClick();
		settle();
		RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
		((RatingBar) find(dialog.getWindow().getDecorView())).setRating(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search that returns the first RatingBar in the dialog's view tree, or null if
	 * there is none.
	 */
	private static View find(View view) {
		if (view instanceof RatingBar)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void showsTheAverageAndSendsTheUsersRating() {
		startSettled();
		// The backend's votes 4, 5 and 3 average to 4.
		assertEquals(4f, bar(), 0);

		rate(2);
		assertEquals(Arrays.asList(4f, 5f, 3f, 2f), backend.getVotes("rating1"));
		// Once the user has voted, the bar shows their own rating instead of the average.
		assertEquals(2f, bar(), 0);
		assertEquals(2f, userRating(), 0);

		rate(5);
		// A second vote replaces the user's earlier one, so the list still has four entries.
		assertEquals(Arrays.asList(4f, 5f, 3f, 5f), backend.getVotes("rating1"));
		assertEquals(5f, bar(), 0);
		assertEquals(5f, userRating(), 0);
	}

	@Test
	public void wholeNumberRatingsAreRead() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The rating is sent as the whole number 3, not 3.0.
			byte[] body = "{\"rating1\":3}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			RatingManager.getInstance().loadData(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/ratings");
		} finally {
			// The server stops as soon as loadData returns, so the check below passes only if
			// loadData has read the reply before returning.
			server.stop(0);
		}
		assertEquals(3f, RatingManager.getInstance().getRating("rating1"), 0);
	}

	@Test
	public void failedRatingShowsConnectionUnavailable() throws Exception {
		String url = closedUrl("/rate/rating1");
		writePage("home.jsonn", page -> json(page, "rating1").put("url", url));
		startSettled();

		rate(2);
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A refused request stores no user rating and leaves the bar at the average.
		assertEquals(RatingManager.NO_VALUE, userRating(), 0);
		assertEquals(4f, bar(), 0);
	}
}
