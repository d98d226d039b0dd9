/*
 * Builds a Customer from one JSON object of the cart page, copying each contact field through the
 * inherited setters and keeping "common_id" in a field of its own.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.cart.Customer;

import org.json.simple.JSONObject;

/**
 * A customer given by the cart page, known to the server by its common id.
 */
public class CommonCustomer extends Customer {

	private final String commonID;

	public CommonCustomer(JSONObject json) {
		// Each key is read as a String: an absent key gives null, and a value that is not a string
		// throws ClassCastException.
		commonID = (String) json.get("common_id");
		setName((String) json.get("name"));
		setEmail((String) json.get("email"));
		setStreet((String) json.get("street"));
		setCity((String) json.get("city"));
		setZip((String) json.get("zip"));
		setState((String) json.get("state"));
		setCountry((String) json.get("country"));
		setCompany((String) json.get("company"));
		setCompanyId((String) json.get("company_id"));
		setVatId((String) json.get("vat_id"));
		setPhone((String) json.get("phone"));
	}

	public String getCommonID() {
		return commonID;
	}
}
