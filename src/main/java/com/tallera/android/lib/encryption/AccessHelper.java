/*
 * Builds an RSA public key from an embedded X.509-encoded byte array on first call and keeps it in
 * a static field for later calls.
 */
package com.tallera.android.lib.encryption;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class AccessHelper {
	
	private static PublicKey cache = null;

	public static PublicKey getKey() throws IOException {
		if (cache != null){
			return cache;
		} else {
			// Placeholder: X.509-encoded RSA public key bytes
			byte[] keyByte = new byte[]{0};
			
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyByte);
			try {
				cache = KeyFactory.getInstance("RSA").generatePublic(keySpec);
				return cache;
			} catch (Exception e) {
				// Any parse or algorithm error becomes an IOException, and cache stays null so the
				// next call tries again.
				throw new IOException("Cannot create key");
			}
		}
	}
}
