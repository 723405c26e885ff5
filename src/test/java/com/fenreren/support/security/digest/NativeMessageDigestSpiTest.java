/*
 * Checks a native SHA-256 digest session against the JDK. A name lookup gives the id and a 4-byte
 * description; the session is then opened, updated, finished into a buffer and closed.
 */
package com.fenreren.support.security.digest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ej.sni.NativeException;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class NativeMessageDigestSpiTest {

	@Test
	void digestsLikeTheJdk() throws Exception {
		byte[] description = new byte[4];
		int algorithm = NativeMessageDigestSpi.nativeGetAlgorithmDescription("SHA-256\0".getBytes(), description);
		// The description is the digest length, 32, as a little-endian int.
		assertArrayEquals(new byte[] { 32, 0, 0, 0 }, description);
		int id = NativeMessageDigestSpi.nativeInit(algorithm);
		byte[] text = "xabcx".getBytes();
		// Offset 1 and length 3 digest only "abc" out of "xabcx".
		NativeMessageDigestSpi.nativeUpdate(algorithm, id, text, 1, 3);
		byte[] digest = new byte[32];
		NativeMessageDigestSpi.nativeDigest(algorithm, id, digest, 0, 32);
		NativeMessageDigestSpi.nativeClose(algorithm, id);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()), digest);
	}

	@Test
	void refusesUnknownNamesAndIds() {
		assertEquals(-1, NativeMessageDigestSpi.nativeGetAlgorithmDescription("SHA-999\0".getBytes(), new byte[4]));
		// An id that no lookup returned makes nativeInit throw.
		assertThrows(NativeException.class, () -> NativeMessageDigestSpi.nativeInit(1000));
	}
}
