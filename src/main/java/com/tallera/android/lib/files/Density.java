/*
 * Six screen-density buckets, from LDPI up to XXXHDPI.
 */
package com.tallera.android.lib.files;

public enum Density {
	LDPI,
	MDPI,
	HDPI,
	XHDPI,
	XXHDPI,
	XXXHDPI
}
