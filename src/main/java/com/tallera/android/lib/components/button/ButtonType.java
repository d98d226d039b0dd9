package com.tallera.android.lib.components.button;

/**
 * How a button's second line is filled: a text, a date (range), a distance to a place, or the
 * availability of an item.
 */
public enum ButtonType {
	/**
	 * Found by upper-casing the JSON "type"; renaming a constant breaks that lookup.
	 */
	TEXT, DATE, DISTANCE, AVAILABILITY
}
