/*
 * Stores the tax on one piece of an order item in one currency, in the taxes table. It is linked
 * through the shared order item id column and a Currency row.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The tax on one piece of an ordered item in one currency.
 */
@DatabaseTable(tableName = "taxes")
public class Tax {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(foreign = true, columnName = OrderItem.COLUMN_ORDER_ITEM)
	private OrderItem item;

	/**
	 * SavedOrder.getPrice adds this tax only when this currency id equals the requested one. With
	 * no match, the tax counts as 0.
	 */
	@DatabaseField(foreign = true, columnName = Currency.COLUMN_CURRENCY_ID)
	private Currency currency;

	@DatabaseField
	private float tax;

	public void setItem(OrderItem item) {
		this.item = item;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public float getTax() {
		return tax;
	}

	public void setTax(float tax) {
		this.tax = tax;
	}
}
