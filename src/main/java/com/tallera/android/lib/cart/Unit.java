/*
 * Stores one language's unit text for an order item in the units table. It is linked by the shared
 * order item id column.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The unit of an ordered item in one language.
 */
@DatabaseTable(tableName = "units")
public class Unit {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(foreign = true, columnName = OrderItem.COLUMN_ORDER_ITEM)
	private OrderItem item;

	/**
	 * CartFragment shows the unit whose language equals the app language code. Otherwise it shows
	 * an empty string.
	 */
	@DatabaseField
	private String language;

	@DatabaseField
	private String unit;

	public void setItem(OrderItem item) {
		this.item = item;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
