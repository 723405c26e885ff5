/*
 * Tests the native random generator over one id's life: nativeInit returns an id, and that id is
 * passed to nextBytes, setSeed and generateSeed until nativeClose ends it.
 */
package com.fenreren.support.security.securerandom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NativeSecureRandomSpiTest {

	@Test
	void fillsBytesAndSeedsUntilClosed() throws Exception {
		int id = NativeSecureRandomSpi.nativeInit();
		byte[] unseeded = new byte[32];
		NativeSecureRandomSpi.nativeNextBytes(id, unseeded, unseeded.length);
		// The length argument is 4, so the call is told to use fewer bytes than the array holds.
		NativeSecureRandomSpi.nativeSetSeed(id, "seed and more".getBytes(), 4);
		byte[] seeded = new byte[32];
		NativeSecureRandomSpi.nativeNextBytes(id, seeded, seeded.length);
		byte[] seed = new byte[24];
		// Only 16 of the 24 bytes are requested, so the check below that the last 8 stay zero
		// shows generateSeed writes just the requested length.
		NativeSecureRandomSpi.nativeGenerateSeed(id, seed, 16);
		NativeSecureRandomSpi.nativeClose(id);

		// An all-zero result stands for "nothing written"; a real 32-byte fill matches it with
		// odds of 2^-256.
		assertFalse(Arrays.equals(new byte[32], unseeded));
		assertFalse(Arrays.equals(new byte[32], seeded));
		assertFalse(Arrays.equals(new byte[16], Arrays.copyOf(seed, 16)));
		assertArrayEquals(new byte[8], Arrays.copyOfRange(seed, 16, 24));
		// Once closed, the id no longer names a generator, so a further call throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> NativeSecureRandomSpi.nativeNextBytes(id, seeded, 32));
	}
}
