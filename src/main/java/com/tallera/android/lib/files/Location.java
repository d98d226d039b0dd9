/*
 * Two places a file can live: the file system or the assets.
 */
package com.tallera.android.lib.files;

public enum Location {
	FILESYSTEM,
	ASSETS
}
