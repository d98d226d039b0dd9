package com.tallera.android.lib.components;

/**
 * What lies next to a component on its page; decides the shape of its background.
 */
public enum Sibling {
	/**
	 * CButton treats NONE and HR alike as an open edge.
	 */
	NONE, HR, COMPONENT
}
