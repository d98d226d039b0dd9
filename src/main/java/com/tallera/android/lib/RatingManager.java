package com.tallera.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Singleton holding remote ratings in memory, mirrored in the "ratings" preferences. The user's
 * own ratings live separately in "ratings-local".
 */
public class RatingManager {

	/**
	 * Also the missing marker, so a stored rating of -1 reads as absent.
	 */
	public static final float NO_VALUE = -1;
	
	private static final String TAG = "TalleraLib RatingManager";

	/** The names of the SharedPreferences files holding the ratings */
	private static final String SHARED_PREFERENCES_RATINGS = "ratings";
	private static final String SHARED_PREFERENCES_RATINGS_LOCAL = "ratings-local";
	
	private Map<String, Float> ratings = null;
	private static RatingManager instance = null;

	private RatingManager() {
	} 

	public static RatingManager getInstance() {
		if (instance == null) {
			instance = new RatingManager();
		}
		return instance;
	}

	/** 
	 * Read data from shared preferences and the remote data source.
	 * @param remoteDataURL is the remote data location that is used to load the ratings
	 */
	public void loadData(Context context, String remoteDataURL) {
		// Cached ratings load first, so they stay in use if the remote request fails.
		if (loadLocalData()) {
			Log.d(TAG, "Loaded local data");
		}
		if (loadRemoteData(context, retrieveRemoteData(remoteDataURL))) {
			Log.d(TAG, "Loaded remote data");
		}
	}

	/** 
	 * Retrieves the rating by the rating key. 
	 * @param ratingKey
	 * @return RatingManager.NO_VALUE if there is no such value
	 */
	public float getRating(String ratingKey) {
		// The map stays null until some data has loaded.
		if (ratings == null || ratings.get(ratingKey) == null) {
			return NO_VALUE;
		}
		return ratings.get(ratingKey);
	}
	
	/**
	 * Retrieves the locally stored user rating.
	 * @param ratingKey
	 * @return the user rating if found, otherwise {@link #NO_VALUE}
	 */
	public float getUserRating(Context context, String ratingKey) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_RATINGS_LOCAL, Context.MODE_PRIVATE);
		return prefs.getFloat(ratingKey, NO_VALUE);
	}
	
	/**
	 * Persists the user rating into shared preferences.
	 * @param context
	 * @param ratingKey
	 * @return true if the value persists correctly, false otherwise
	 */
	public boolean persistUserRating(Context context, String ratingKey, float value) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_RATINGS_LOCAL, Context.MODE_PRIVATE);
		return prefs.edit().putFloat(ratingKey, value).commit();
	}

	/** 
	 * Load ratings from the shared preferences. 
	 * @return true if there was data and loading was successful, false otherwise
	 */
	private boolean loadLocalData() {
		boolean isLoaded = false;
		
		Context context = TalleraApplication.getInstance().getApplicationContext();
		
		// get data from shared preferences
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_RATINGS, Context.MODE_PRIVATE);

		Map<String, ?> rawRatings = preferences.getAll();
		if (!rawRatings.isEmpty()) {
			isLoaded = true;
			
			// map to float values
			ratings = new HashMap<String, Float>();
			for (String identifier : rawRatings.keySet()) {
				Float value = preferences.getFloat(identifier, NO_VALUE);
				// A stored -1 becomes null, which getRating reports as NO_VALUE.
				ratings.put(identifier, value != NO_VALUE ? value : null);
			}
		}

		return isLoaded;
	}
	
	/**
	 * Parse the remote data and update local data. This means reading the ratings and writing them to the shared preferences. 
	 * @param data is the data which is used to update the local data
	 * @return true if the remote ratings were loaded
	 */
	private boolean loadRemoteData(Context context, String data) {
		boolean isLoaded = false;
		
		if (data != null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject obj = (JSONObject) parser.parse(data);

				isLoaded = true;
				// The whole map is replaced. Preference keys absent from this response remain and
				// return on the next local load.
				ratings = new HashMap<String, Float>();
				for (String key : (Set<String>) obj.keySet()) {
					float value;
					try {
						// Null or non-numeric values throw here and are skipped.
						value = ((Number) obj.get(key)).floatValue();
					} catch (Exception e) {
						// we have to tolerate no-value
						continue;
					}
					ratings.put(key, value);
					
					// save to shared preferences
					context.getSharedPreferences(SHARED_PREFERENCES_RATINGS, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
					
					Log.d(TAG, "Adding remote data: ("+key+", "+value+")");
				}
				
			} catch (Exception ex) {
				Log.e(TAG, "Ratings parser has failed: "+ex.getMessage());
				ex.printStackTrace();
				isLoaded = false;
			} 
		}
		
		return isLoaded;
	}

	private String retrieveRemoteData(String remoteDataURL) {
		String data = null;
		HttpClient httpclient = null;
		InputStream is = null;
		HttpResponse response = null;
		try {
			// retrieve remote data
			httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(remoteDataURL);
			response = httpclient.execute(httpget);
			// Any other status leaves data null, so loadRemoteData returns false.
			if (response.getStatusLine().getStatusCode() == 200) {
				is = response.getEntity().getContent();
				data = IOUtils.toString(is, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {}
			}
			// Consuming the entity releases the connection.
			if (response != null && response.getEntity() != null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException ex) {}
			}
		}
		
		return data;
	}
}
