package com.tallera.android.lib.cart;

import java.util.Map;

/**
 * An item of the items database (table "items"). Name and unit are string ids.
 */
public class TalleraCartItem {

	private final String name;
	private final String unit;
	private final String icon;
	private final String page;
	/**
	 * The maps are kept as passed, not copied, so later changes by the caller show here.
	 */
	private final Map<String, Float> prices;
	private final Map<String, Float> taxes;
	private final String countryTaxId;
	private final String ean;
	private final String customID;

	/**
	 * Any argument may be null; nothing is checked.
	 */
	public TalleraCartItem(String name, String unit, String icon,
			String page, Map<String, Float> prices, Map<String, Float> taxes,
			String countryTaxId, String ean, String customID) {
		this.name = name;
		this.unit = unit;
		this.icon = icon;
		this.page = page;
		this.prices = prices;
		this.taxes = taxes;
		this.countryTaxId = countryTaxId;
		this.ean = ean;
		this.customID = customID;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getIcon() {
		return icon;
	}

	public String getPage() {
		return page;
	}

	/**
	 * Currency code -> price of one piece.
	 */
	public Map<String, Float> getPrices() {
		// A currency without an entry gives null, not 0; unboxing that to float throws.
		return prices;
	}

	/**
	 * Currency code -> tax on one piece.
	 */
	public Map<String, Float> getTaxes() {
		return taxes;
	}

	public String getCountryTaxId() {
		return countryTaxId;
	}

	public String getEan() {
		return ean;
	}

	public String getCustomID() {
		return customID;
	}
}
