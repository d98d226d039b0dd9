/*
 * Shows a page component as a text row whose content comes from a JSON object fetched from a
 * configured URL. The constructor reads the text ids, colors, URL and ttl from the component's
 * JSON. getView inflates a text layout and picks a background from the neighbouring siblings. It
 * then starts an AsyncTask that shows the loading text, fetches or reuses a cached result off the
 * main thread, and shows either the error text or text built from the result. Two static
 * synchronized maps cache results and their fetch times per URL for every instance, so a cached
 * value outlives the view that fetched it.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CRemoteValue extends Component {

	public static final int VERSION = 1;

	private static final String COMPONENT_KEY_TEXT = "text";
	private static final String COMPONENT_KEY_LOADING_TEXT = "loading_text";
	private static final String COMPONENT_KEY_ERROR_TEXT = "error_text";
	private static final String COMPONENT_KEY_URL = "url";
	private static final String COMPONENT_KEY_LOADING_COLOR = "loading_color";
	private static final String COMPONENT_KEY_ERROR_COLOR = "error_color";
	private static final String COMPONENT_KEY_COLOR = "color";
	/**
	 * The ttl is in seconds and is compared against millisecond timestamps after multiplying by
	 * 1000.
	 */
	private static final String COMPONENT_KEY_TTL = "ttl";

	private String textID;
	private String loadingTextID;
	private String errorTextID;
	private String url;
	private String loadingColor;
	private String errorColor;
	private String color;
	private long ttl;

	/**
	 * Both maps are keyed by the configured URL without the lang parameter, are shared across
	 * instances and threads, and entries are only replaced, never removed.
	 */
	private static Map<String, JSONObject> resultsMap = Collections.synchronizedMap(new HashMap<>());
	private static Map<String, Long> resultsTimestampMap = Collections.synchronizedMap(new HashMap<>());

	public CRemoteValue(JSONObject jsonComponent, Tab tab) {
		super(jsonComponent, tab);

		setText((String) jsonComponent.get(COMPONENT_KEY_TEXT));
		setLoadingTextID((String) jsonComponent.get(COMPONENT_KEY_LOADING_TEXT));
		setErrorTextID((String) jsonComponent.get(COMPONENT_KEY_ERROR_TEXT));
		setUrl((String) jsonComponent.get(COMPONENT_KEY_URL));
		setLoadingColor((String) jsonComponent.get(COMPONENT_KEY_LOADING_COLOR));
		setErrorColor((String) jsonComponent.get(COMPONENT_KEY_ERROR_COLOR));
		setColor((String) jsonComponent.get(COMPONENT_KEY_COLOR));

		// json-simple parses integral numbers as Long, so the ttl must be a whole number. When the
		// key is absent the ttl is 0, which makes the cache check in doInBackground fail unless
		// the clock goes backwards.
		if (jsonComponent.containsKey(COMPONENT_KEY_TTL))
			setTtl((Long) jsonComponent.get(COMPONENT_KEY_TTL));
		else
			setTtl(0);
	}

	/**
	 * @return the textID
	 */
	public String getText() {
		return textID;
	}

	/**
	 * @return the loadingTextID
	 */
	public String getLoadingTextID() {
		return loadingTextID;
	}

	/**
	 * @return the errorTextID
	 */
	public String getErrorTextID() {
		return errorTextID;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the loadingColor
	 */
	public String getLoadingColor() {
		return loadingColor;
	}

	/**
	 * @return the errorColor
	 */
	public String getErrorColor() {
		return errorColor;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @return the ttl
	 */
	public long getTtl() {
		return ttl;
	}

	/**
	 * @param textID the textID to set
	 */
	public void setText(String textID) {
		this.textID = textID;
	}

	/**
	 * @param loadingTextID the loadingTextID to set
	 */
	public void setLoadingTextID(String loadingTextID) {
		this.loadingTextID = loadingTextID;
	}

	/**
	 * @param errorTextID the errorTextID to set
	 */
	public void setErrorTextID(String errorTextID) {
		this.errorTextID = errorTextID;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Turns a "0x" prefix into "#", e.g. "0xFF0000" becomes "#FF0000", the form Color.parseColor
	 * accepts. A null input is returned unchanged.
	 */
	private String trimColorString(String color) {
		if (color != null && color.startsWith("0x"))
			return color.replace("0x", "#");
		return color;
	}

	/**
	 * @param loadingColor the loadingColor to set
	 */
	public void setLoadingColor(String loadingColor) {
		this.loadingColor = trimColorString(loadingColor);
	}

	/**
	 * @param errorColor the errorColor to set
	 */
	public void setErrorColor(String errorColor) {
		this.errorColor = trimColorString(errorColor);
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(String color) {
		this.color = trimColorString(color);
	}

	/**
	 * @param ttl the ttl to set
	 */
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	@Override
	public View getView(Context context, ViewGroup parent, ComponentPageFragment componentPageFragment) {

		// Returns null when the component is hidden or when its required compatibility is above
		// VERSION.
		if (isVisible() && isCompatible()) {
			View view = LayoutInflater.from(Components.getContext()).inflate(R.layout.ctext, parent, false);
			final TextView textView = (TextView) view.findViewById(android.R.id.text1);

			// NONE and HR both count as a boundary, so a component next to a rule is styled like
			// one at the edge of the list.
			if ((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType())
					&& (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())) {
				// this is the only component
				view.setBackgroundResource(R.drawable.component_background_single);

			} else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
				// this is the first component
				view.setBackgroundResource(R.drawable.component_background_first);

			} else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
				// this is the last component
				view.setBackgroundResource(R.drawable.component_background_last);

			} else {
				// this is a middle component
				view.setBackgroundResource(R.drawable.component_background_middle);
			}

			// Each getView call starts its own task, so every inflation does a fresh cache lookup
			// and possibly a fetch.
			MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {

				// This is read when the task object is built, before onPreExecute applies the
				// loading color, so it keeps the layout's own color as the fallback.
				private int defaultColor = textView.getTextColors().getDefaultColor();

				@Override
				protected void onPreExecute() {
					if (getLoadingColor() != null)
						textView.setTextColor(Color.parseColor(getLoadingColor()));
					else
						textView.setTextColor(defaultColor);
					textView.setText(StringManager.getInstance().getString(getLoadingTextID()));
					super.onPreExecute();
				}

				@Override
				protected Object doInBackground(Object... args) {
					try {
						String url = getUrl();
						Long time = resultsTimestampMap.get(url);
						// Example: with a ttl of 60 and a result stored at time t, a run at
						// t+59999 ms returns the cached object, while a run at t+60000 ms fetches
						// again.
						if (time != null && System.currentTimeMillis() - time < getTtl() * 1000) {
							JSONObject jsonObject = resultsMap.get(url);
							if (jsonObject != null)
								return jsonObject;
						}

						// The language code is added only to the request, using "?" or "&"
						// depending on whether a query already exists; the cache key stays the
						// plain URL.
						if (url.indexOf("?") == -1)
							url += "?lang=" + AppConfig.getInstance().getApplicationLanguage().getCode();
						else
							url += "&lang=" + AppConfig.getInstance().getApplicationLanguage().getCode();

						// Connection and socket reads each time out after 10 seconds, and a
						// timeout ends up in the catch below.
						BasicHttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
				        HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
						DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
						HttpGet httpget = new HttpGet(new URI(url));
						HttpResponse response = httpclient.execute(httpget);

						JSONParser parser = new JSONParser();
						InputStream in = response.getEntity().getContent();
						InputStreamReader reader = new InputStreamReader(in);
						// The body must be a JSON object; an array or a non-JSON body throws here
						// and is reported as an error.
						JSONObject jsonObject = (JSONObject) parser.parse(reader);
						reader.close();
						in.close();
						return jsonObject;

					} catch (Throwable t) {
						t.printStackTrace();
						return t;
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					// Runs on the main thread, so the TextView can be updated directly.
					if (result instanceof Throwable) {
						if (getErrorColor() != null)
							textView.setTextColor(Color.parseColor(getErrorColor()));
						else
							textView.setTextColor(defaultColor);
						textView.setText(StringManager.getInstance().getString(getErrorTextID()));

					} else if (result instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) result;
						// Stores the result under getUrl(), not the local url with lang appended,
						// so the key matches the lookup in doInBackground. A cache hit is not
						// stored again, so its time stays that of the request and it expires
						// after ttl.
						if (resultsMap.get(getUrl()) != jsonObject) {
							resultsMap.put(getUrl(), jsonObject);
							resultsTimestampMap.put(getUrl(), System.currentTimeMillis());
						}

						// A configured color starting with "#" is parsed directly. Any other value
						// is used as a key into the result, e.g. color "state" with a result
						// holding "state":"0x00FF00" gives #00FF00. A missing key or an unparsable
						// value keeps the default color.
						int color = defaultColor;
						if (getColor() != null) {
							String trimmedColor = trimColorString(getColor());
							if (!trimmedColor.startsWith("#")) {
								// the color names a key in the remote result
								if (jsonObject.containsKey(getColor()))
									try {
										color = Color.parseColor(trimColorString((String) jsonObject.get(getColor())));
									} catch (Exception e) {
										color = defaultColor;
									}
							} else
								color = Color.parseColor(trimmedColor);
						}
						textView.setTextColor(color);
						// The result object is handed to StringManager together with the text id
						// to produce the shown text.
						textView.setText(StringManager.getInstance().getString(getText(), jsonObject));
					}

					super.onPostExecute(result);
				}
			});

			view.setTag(this);
			return view;

		} else {
			return null;
		}
	}

	@Override
	public String receiveCommand(final Context context, String command) {
		// This component handles no commands and always answers null.
		return null;
	}

	@Override
	public boolean isCompatible() {
		// For example, a component requiring compatibility 1 passes and one requiring 2 is not
		// shown.
		return VERSION >= getCompatibility();
	}

}
