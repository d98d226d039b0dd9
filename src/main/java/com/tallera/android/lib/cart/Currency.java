package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A currency that saved prices and taxes refer to, identified by its code.
 */
@DatabaseTable(tableName = "currencies")
public class Currency {

	public static final String COLUMN_CURRENCY_ID = "currency_id";

	@DatabaseField(id = true, columnName = COLUMN_CURRENCY_ID)
	private String currencyID;

	public Currency() {
	}

	public Currency(String currencyID) {
		this.currencyID = currencyID;
	}

	public String getCurrencyID() {
		return currencyID;
	}
}
