/*
 * Turns a category's "customers" array into CommonCustomer objects in the constructor; a missing
 * array leaves the list empty.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.cart.Customer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of common customers given by the cart page; each is a CommonCustomer.
 */
public class CustomersCategory {

	private static final String JSON_KEY_CUSTOMERS = "customers";

	/**
	 * Holds CommonCustomer objects but exposes them as Customer, so callers that need getCommonID
	 * must cast.
	 */
	private final List<Customer> customers = new ArrayList<Customer>();

	public CustomersCategory(JSONObject json) {
		JSONArray customersArray = (JSONArray) json.get(JSON_KEY_CUSTOMERS);
		if (customersArray != null) {
			for (Object customer : customersArray) {
				customers.add(new CommonCustomer((JSONObject) customer));
			}
		}
	}

	public List<Customer> getCustomers() {
		return customers;
	}
}
