package com.tallera.android.lib.application;

import com.tallera.android.lib.cart.Currency;

public class AppCurrency {

	private String id;

	public AppCurrency(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/**
	 * The currency as the cart stores it.
	 */
	public Currency toSavedCurrency() {
		return new Currency(id);
	}
}
