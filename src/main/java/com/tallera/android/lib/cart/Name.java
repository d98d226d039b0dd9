/*
 * Stores one language's name for an order item as a row of the names table. The item link shares
 * the order item id column, so the eager names collection of an OrderItem loads these rows.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The name of an ordered item in one language.
 */
@DatabaseTable(tableName = "names")
public class Name {

	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * Reuses the order item id column name, so the foreign key here matches the key that OrderItem
	 * generates.
	 */
	@DatabaseField(foreign = true, columnName = OrderItem.COLUMN_ORDER_ITEM)
	private OrderItem item;

	@DatabaseField
	private String language;

	@DatabaseField
	private String name;

	public void setItem(OrderItem item) {
		this.item = item;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
