package com.tallera.android.lib.cart;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Country;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * An order: the cart while it is not sent. The items are loaded with the order together with
 * their prices, taxes, names and units.
 */
@DatabaseTable(tableName = "saved_orders")
public class SavedOrder {

	/**
	 * Public so queries can name the columns; changing a value changes the schema.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LAST_CHANGE = "last_change";
	public static final String COLUMN_SENT = "sent";

	@DatabaseField(generatedId = true, columnName = COLUMN_ID)
	private Integer id;

	/**
	 * Level 2 also loads each item's own eager prices, taxes, names and units; at level 1 those
	 * would stay lazy.
	 */
	@ForeignCollectionField(eager = true, maxEagerLevel = 2)
	private ForeignCollection<OrderItem> items;

	/**
	 * Read in full together with the order.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Customer customer;

	/**
	 * Not refreshed: after a read, only its id field is set.
	 */
	@DatabaseField(foreign = true)
	private Currency currency;

	@DatabaseField(columnName = COLUMN_LAST_CHANGE)
	private Date lastChange;

	@DatabaseField(columnName = COLUMN_SENT)
	private boolean sent;

	public ForeignCollection<OrderItem> getItems() {
		return items;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * The total in the given currency: for each item its quantity times its price plus tax, plus
	 * the prices of the selected and the text options. A price, tax or option without a value in
	 * that currency adds nothing. Country taxes are not added here: SubmitTask sends them with
	 * add_country_tax for the server to apply.
	 */
	public float getPrice(Currency currency, CartPage cartPage,
			List<Country> countries, Set<CartOptionItem> selectedOptions,
			Set<CartOptionItem> textOptions) {
		String currencyID = currency.getCurrencyID();
		float total = 0;
		for (OrderItem item : items) {
			float price = 0;
			// If several rows share the currency, the last one wins; with none the price stays 0.
			for (Price p : item.getPrices())
				if (currencyID.equals(p.getCurrency().getCurrencyID()))
					price = p.getPrice();
			float tax = 0;
			for (Tax t : item.getTaxes())
				if (currencyID.equals(t.getCurrency().getCurrencyID()))
					tax = t.getTax();
			// E.g. quantity 3, price 2.00 and tax 0.40 add 3 × 2.40 = 7.20; an option at 1.50 then
			// makes the total 8.70.
			total += item.getQuantity() * (price + tax);
		}
		total += getOptionsPrice(selectedOptions, currencyID);
		total += getOptionsPrice(textOptions, currencyID);
		return total;
	}

	private static float getOptionsPrice(Set<CartOptionItem> options,
			String currencyID) {
		float total = 0;
		for (CartOptionItem option : options) {
			Float price = option.getPrices().get(currencyID);
			if (price != null)
				total += price;
		}
		return total;
	}
}
