package com.tallera.android.lib.cart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.tallera.android.lib.files.FileLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads items from an items database: an SQLite file with the table
 * <pre>
 * CREATE TABLE items (id TEXT PRIMARY KEY, name TEXT, unit TEXT, icon TEXT, page TEXT,
 *     prices TEXT, taxes TEXT, country_tax_id TEXT, ean TEXT, custom_id TEXT)
 * </pre>
 * where name and unit are string ids and prices and taxes are JSON objects currency code ->
 * number. The file is found through FileLoader; a file in the assets is copied into the
 * databases dir once per process and read from there.
 */
public class CartItemsDBHelper {

	private static final String TAG = "Tallera CartItemsDBHelper";

	private static final String TABLE_ITEMS = "items";
	private static final String COLUMN_ID = "id";
	private static final String[] COLUMNS = { "name", "unit", "icon", "page",
			"prices", "taxes", "country_tax_id", "ean", "custom_id" };

	private static final Set<String> copiedAssets = new HashSet<String>();

	private final String path;
	private final SQLiteDatabase.CursorFactory factory;

	public static CartItemsDBHelper newInstance(Context context, String file,
			SQLiteDatabase.CursorFactory factory) {
		String path = FileLoader.getInstance().getPath(context, file, null);
		// getPath returns absolute paths for files on disk and bare names for assets
		if (path != null && !path.startsWith(File.separator)) {
			path = copyAsset(context, path);
		}
		return new CartItemsDBHelper(path, factory);
	}

	private static synchronized String copyAsset(Context context, String asset) {
		File copy = context.getDatabasePath(asset.replace(File.separatorChar, '_'));
		if (!copiedAssets.contains(asset) || !copy.exists()) {
			try (InputStream is = context.getAssets().open(asset)) {
				FileUtils.copyInputStreamToFile(is, copy);
				copiedAssets.add(asset);
			} catch (IOException e) {
				Log.e(TAG, "Cannot copy items database " + asset + ": " + e.getMessage());
				return null;
			}
		}
		return copy.getAbsolutePath();
	}

	private CartItemsDBHelper(String path, SQLiteDatabase.CursorFactory factory) {
		this.path = path;
		this.factory = factory;
	}

	/**
	 * The item with this id, or null when the database or the item is missing.
	 */
	public TalleraCartItem getItem(String id) {
		if (path == null) {
			Log.w(TAG, "Items database not found");
			return null;
		}
		TalleraCartItem item = null;
		try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path,
				factory, SQLiteDatabase.OPEN_READONLY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				Cursor cursor = database.query(TABLE_ITEMS, COLUMNS, COLUMN_ID
						+ " = ?", new String[] { id }, null, null, null)) {
			if (cursor.moveToFirst()) {
				item = new TalleraCartItem(cursor.getString(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), parseFloatMap(cursor.getString(4)),
						parseFloatMap(cursor.getString(5)), cursor.getString(6),
						cursor.getString(7), cursor.getString(8));
			}
		} catch (SQLiteException | ParseException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * A JSON object of code -> number as floats; NULL gives an empty map.
	 */
	private static Map<String, Float> parseFloatMap(String json)
			throws ParseException {
		Map<String, Float> map = new HashMap<String, Float>();
		if (json != null) {
			JSONObject obj = (JSONObject) new JSONParser().parse(json);
			for (Object code : obj.keySet()) {
				map.put(code.toString(), ((Number) obj.get(code)).floatValue());
			}
		}
		return map;
	}
}
