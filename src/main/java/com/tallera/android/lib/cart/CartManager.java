package com.tallera.android.lib.cart;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads and writes the cart in the app database. Called from the UI thread and from background
 * tasks.
 */
public class CartManager {

	private static final String TAG = "Tallera CartManager";

	private static CartManager instance = null;

	public static synchronized CartManager getInstance() {
		if (instance == null) {
			instance = new CartManager();
		}
		return instance;
	}

	private CartManager() {
	}

	private <T, ID> Dao<T, ID> getDao(Class<T> clazz) throws SQLException {
		return CartDatabaseHelper.getInstance().getDao(clazz);
	}

	/**
	 * The newest order that is not sent; a new empty one is stored when there is none.
	 */
	public synchronized SavedOrder getCart() {
		SavedOrder cart = null;
		try {
			cart = queryCart();
			if (cart == null) {
				SavedOrder order = new SavedOrder();
				order.setLastChange(Calendar.getInstance().getTime());
				getDao(SavedOrder.class).create(order);
				// read back so that the items collection is set up
				cart = queryCart();
			}
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return cart;
	}

	private SavedOrder queryCart() throws SQLException {
		Dao<SavedOrder, Integer> dao = getDao(SavedOrder.class);
		return dao.queryBuilder()
				.orderBy(SavedOrder.COLUMN_LAST_CHANGE, false)
				.orderBy(SavedOrder.COLUMN_ID, false).where()
				.eq(SavedOrder.COLUMN_SENT, false).queryForFirst();
	}

	public OrderItem getOrderItem(Integer databaseID) {
		try {
			Dao<OrderItem, Integer> dao = getDao(OrderItem.class);
			return dao.queryForId(databaseID);
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	public void createOrUpdateOrder(SavedOrder order) {
		createOrUpdate(SavedOrder.class, order);
	}

	/**
	 * Stores the changes of an order that is already in the database.
	 */
	public void saveOrder(SavedOrder order) {
		try {
			getDao(SavedOrder.class).update(order);
		} catch (SQLException e) {
			Log.w(TAG, "Update has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void createOrUpdateItem(OrderItem item) {
		createOrUpdate(OrderItem.class, item);
	}

	public void createOrUpdateCurrency(Currency currency) {
		createOrUpdate(Currency.class, currency);
	}

	public void createOrUpdatePrice(Price price) {
		createOrUpdate(Price.class, price);
	}

	public void createOrUpdateTax(Tax tax) {
		createOrUpdate(Tax.class, tax);
	}

	public void createOrUpdateName(Name name) {
		createOrUpdate(Name.class, name);
	}

	public void createOrUpdateUnit(Unit unit) {
		createOrUpdate(Unit.class, unit);
	}

	private <T> void createOrUpdate(Class<T> clazz, T data) {
		try {
			getDao(clazz).createOrUpdate(data);
		} catch (SQLException e) {
			Log.w(TAG, "Update has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the item with its prices, taxes, names and units. An item that was never stored
	 * has nothing to delete.
	 */
	public void deleteItem(OrderItem item) {
		if (item.getDatabaseID() == null) {
			return;
		}
		try {
			deleteItemRows(Price.class, item);
			deleteItemRows(Tax.class, item);
			deleteItemRows(Name.class, item);
			deleteItemRows(Unit.class, item);
			getDao(OrderItem.class).delete(item);
		} catch (SQLException e) {
			Log.w(TAG, "Delete has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private <T> void deleteItemRows(Class<T> clazz, OrderItem item)
			throws SQLException {
		DeleteBuilder<T, Object> deleteBuilder = this.<T, Object> getDao(clazz)
				.deleteBuilder();
		deleteBuilder.where().eq(OrderItem.COLUMN_ORDER_ITEM,
				item.getDatabaseID());
		deleteBuilder.delete();
	}

	/**
	 * The saved customers that are not temporary.
	 */
	public List<Customer> getCustomers() {
		List<Customer> customers = new ArrayList<Customer>();
		try {
			Dao<Customer, Integer> dao = getDao(Customer.class);
			customers = dao.queryForEq(Customer.COLUMN_TEMPORARY, false);
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return customers;
	}

	public void createCustomer(Customer customer) {
		try {
			getDao(Customer.class).create(customer);
		} catch (SQLException e) {
			Log.w(TAG, "Create has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
