/*
 * Tests the native PBKDF2 key factory. A name lookup gives the algorithm id, the derivation
 * returns a key id, and NativeSecretKey reads that key back.
 */
package com.bravetor.support.security.secretkey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NativeSecretKeyFactorySpiTest {

	/**
	 * PBKDF2-HMAC-SHA256 of "password" with salt "salt", 4096 iterations, 32 bytes; both come in
	 * longer buffers, with their lengths.
	 */
	@Test
	void derivesThePublishedVector() {
		int algorithmId = NativeSecretKeyFactorySpi.nativeGetAlgorithm("PBKDF2WithHmacSHA256\0".getBytes());
		byte[] password = "password and more".getBytes();
		byte[] salt = "salt and more".getBytes();
		// Only the first 8 password bytes and the first 4 salt bytes count, so the trailing " and
		// more" is ignored. 4096 iterations and 256 bits give the 32-byte key read below.
		int keyId = NativeSecretKeyFactorySpi.nativeGetKeyData(algorithmId, password, 8, salt, 4, 4096, 256);
		byte[] key = new byte[32];
		NativeSecretKey.nativeGetEncoded(keyId, key, key.length);
		assertArrayEquals(HexFormat.of().parseHex("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a"), key);
	}

	@Test
	void refusesUnknownNames() {
		assertEquals(-1, NativeSecretKeyFactorySpi.nativeGetAlgorithm("PBKDF2WithHmacMD5\0".getBytes()));
	}
}
