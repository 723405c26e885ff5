/*
 * Compares native HMAC-SHA256 with the JDK's Mac, then checks that a session still works after a
 * final call and a reset.
 */
package com.fenreren.support.security.mac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class NativeMacSpiTest {

	@Test
	void macsLikeTheJdk() throws Exception {
		byte[] description = new byte[4];
		int algorithm = NativeMacSpi.nativeGetAlgorithmDescription("HmacSHA256\0".getBytes(), description);
		// The description holds the MAC length, 32, as a little-endian int.
		assertArrayEquals(new byte[] { 32, 0, 0, 0 }, description);
		byte[] key = "secret key".getBytes();
		byte[] text = "some text".getBytes();
		Mac reference = Mac.getInstance("HmacSHA256");
		reference.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] expected = reference.doFinal(text);

		// The key comes in a longer buffer, with its length.
		int id = NativeMacSpi.nativeInit(algorithm, "secret key and more".getBytes(), key.length);
		NativeMacSpi.nativeUpdate(algorithm, id, text, 0, text.length);
		byte[] mac = new byte[32];
		NativeMacSpi.nativeDoFinal(algorithm, id, mac, 0, mac.length);
		assertArrayEquals(expected, mac);

		// After doFinal the same id accepts new input. The reset drops these 4 bytes, so the next
		// MAC covers only the full text.
		NativeMacSpi.nativeUpdate(algorithm, id, text, 0, 4);
		NativeMacSpi.nativeReset(algorithm, id);
		NativeMacSpi.nativeUpdate(algorithm, id, text, 0, text.length);
		byte[] cut = new byte[16];
		// A 16-byte output buffer receives the first 16 bytes of the 32-byte MAC.
		NativeMacSpi.nativeDoFinal(algorithm, id, cut, 0, cut.length);
		NativeMacSpi.nativeClose(algorithm, id);
		assertArrayEquals(Arrays.copyOf(expected, 16), cut);
	}

	@Test
	void refusesUnknownNames() {
		assertEquals(-1, NativeMacSpi.nativeGetAlgorithmDescription("HmacSHA999\0".getBytes(), new byte[4]));
	}
}
