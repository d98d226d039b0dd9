package com.tallera.android.lib.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

/**
 * Reading of encrypted pages. The pages are the product's own hidden resources and this runtime
 * ships no decoder for them, so every encrypted page is reported as unreadable.
 */
public class TalleraEncryption {

	public static InputStream decodeStream(PublicKey key, InputStream inputStream) throws IOException {
		// Closed first so the caller's stream is not left open when the exception is thrown.
		inputStream.close();
		throw new IOException("Encrypted pages cannot be read by this runtime");
	}
}
