/*
 * Persists one line of a saved order: the item id, page, quantity and language, plus four eager
 * child collections (prices, taxes, names and units) in their own tables. The child tables point
 * back through the shared COLUMN_ORDER_ITEM column. SavedOrder.getPrice multiplies the quantity by
 * the matching price and tax. CartFragment reads the names and units in the app language.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One item of an order with its quantity. The prices, taxes, names and units are loaded with
 * the item; clearing one of these collections deletes its rows.
 */
@DatabaseTable(tableName = "order_items")
public class OrderItem {

	/**
	 * Used both as this table's generated key column and as the foreign key column of Name, Price,
	 * Tax and Unit. Renaming it changes all five tables.
	 */
	public static final String COLUMN_ORDER_ITEM = "order_item_id";
	public static final String COLUMN_ORDER = "order_id";

	/**
	 * ORMLite fills this in when the row is created, so it stays null for an item that is not
	 * saved yet.
	 */
	@DatabaseField(generatedId = true, columnName = COLUMN_ORDER_ITEM)
	private Integer databaseID;

	@DatabaseField(foreign = true, columnName = COLUMN_ORDER)
	private SavedOrder order;

	@DatabaseField(columnName = "item_id")
	private String itemID;

	@DatabaseField
	private String page;

	/**
	 * Multiplied by the per-piece price plus tax in SavedOrder.getPrice, for example 3 × (1.50 +
	 * 0.30) = 5.40.
	 */
	@DatabaseField
	private int quantity;

	@DatabaseField
	private String language;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Price> prices;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Tax> taxes;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Name> names;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Unit> units;

	public Integer getDatabaseID() {
		return databaseID;
	}

	public void setOrder(SavedOrder order) {
		this.order = order;
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public ForeignCollection<Price> getPrices() {
		return prices;
	}

	public ForeignCollection<Tax> getTaxes() {
		return taxes;
	}

	public ForeignCollection<Name> getNames() {
		return names;
	}

	public ForeignCollection<Unit> getUnits() {
		return units;
	}
}
