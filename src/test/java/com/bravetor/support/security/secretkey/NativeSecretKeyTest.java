/*
 * Checks that a native secret key keeps only keySize bytes of the buffer it is given.
 */
package com.bravetor.support.security.secretkey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NativeSecretKeyTest {

	@Test
	void keepsTheKeyBytesCutToKeySize() {
		byte[] key = "sixteen key bytes and more".getBytes();
		int id = NativeSecretKey.nativeCreate(key, 16, "AES\0".getBytes());
		// The max size must also be 16, because the whole buffer is compared with the first 16 key
		// bytes.
		byte[] encoded = new byte[NativeSecretKey.nativeGetEncodedMaxSize(id)];
		assertEquals(16, NativeSecretKey.nativeGetEncoded(id, encoded, encoded.length));
		assertArrayEquals(Arrays.copyOf(key, 16), encoded);
	}
}
