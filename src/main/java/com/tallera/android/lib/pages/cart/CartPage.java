/*
 * Wraps the JSON object of a cart page: plain keys are read from the stored object on each getter
 * call, while the countries and the common customer categories are built once in the constructor
 * and the same lists are handed out afterwards. A getter for an absent key returns null, except
 * getSymbols, which then returns an empty map.
 */
package com.tallera.android.lib.pages.cart;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cart keys of a cart page: texts (string ids), the items database, where and how the order
 * is sent, the countries and the common customers.
 */
public class CartPage {

	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_TITLE_SEND = "title_send";
	private static final String JSON_KEY_FILE_ITEMS_DB = "file_items_db";
	private static final String JSON_KEY_PARAMS = "params";
	private static final String JSON_KEY_ADD_COUNTRY_TAX = "add_country_tax";
	private static final String JSON_KEY_SYMBOLS = "symbols";
	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_ORDER_ERROR = "order_error";
	private static final String JSON_KEY_COUNTRIES = "countries";
	private static final String JSON_KEY_CUSTOMER_CATEGORIES = "customer_categories";

	private final JSONObject pageJson;
	private final List<Country> countries = new ArrayList<Country>();
	private final List<CustomersCategory> customersCategories = new ArrayList<CustomersCategory>();

	public CartPage(JSONObject pageJson) {
		this.pageJson = pageJson;
		// A missing "countries" key leaves the list empty; each element must be a JSON object, or
		// the cast throws ClassCastException.
		JSONArray countriesArray = (JSONArray) pageJson.get(JSON_KEY_COUNTRIES);
		if (countriesArray != null) {
			for (Object country : countriesArray) {
				countries.add(new Country((JSONObject) country));
			}
		}
		// Same rule as for the countries: no "customer_categories" key gives an empty list, and
		// each element becomes one CustomersCategory.
		JSONArray categoriesArray = (JSONArray) pageJson
				.get(JSON_KEY_CUSTOMER_CATEGORIES);
		if (categoriesArray != null) {
			for (Object category : categoriesArray) {
				customersCategories.add(new CustomersCategory(
						(JSONObject) category));
			}
		}
	}

	public String getTitle() {
		return (String) pageJson.get(JSON_KEY_TITLE);
	}

	public String getTitleSend() {
		return (String) pageJson.get(JSON_KEY_TITLE_SEND);
	}

	public String getFileItemsDB() {
		return (String) pageJson.get(JSON_KEY_FILE_ITEMS_DB);
	}

	/**
	 * Sent with the order as they are.
	 */
	public JSONObject getParams() {
		return (JSONObject) pageJson.get(JSON_KEY_PARAMS);
	}

	/**
	 * Null when the key is absent, so unboxing the result straight into a boolean would throw
	 * NullPointerException.
	 */
	public Boolean getAddCountryTax() {
		return (Boolean) pageJson.get(JSON_KEY_ADD_COUNTRY_TAX);
	}

	/**
	 * Name sent with the order -> key of the symbol whose value is sent.
	 */
	public Map<String, String> getSymbols() {
		// A new map is built on each call, so callers may change it freely; each value is cast to
		// String, and a non-string value throws ClassCastException.
		Map<String, String> symbols = new HashMap<String, String>();
		JSONObject obj = (JSONObject) pageJson.get(JSON_KEY_SYMBOLS);
		if (obj != null) {
			for (Object name : obj.keySet()) {
				symbols.put(name.toString(), (String) obj.get(name));
			}
		}
		return symbols;
	}

	public String getUrl() {
		return (String) pageJson.get(JSON_KEY_URL);
	}

	public String getOrderError() {
		return (String) pageJson.get(JSON_KEY_ORDER_ERROR);
	}

	public List<Country> getCountries() {
		return countries;
	}

	public List<CustomersCategory> getCommonCustomerCategories() {
		return customersCategories;
	}
}
