/*
 * Compares the native symmetric ciphers with the JDK's. Each transformation name resolves to an id
 * and a 12-byte description, then a native secret key and session are made. The input goes through
 * an update and a final call, and the result must equal a JDK Cipher's output for the same key and
 * IV. Decryption must then restore the text; for GCM the added data and the tag are checked as
 * well.
 */
package com.fenreren.support.security.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.support.security.secretkey.NativeSecretKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class NativeCipherSpiTest {

	/**
	 * 32 bytes is a whole number of both 16-byte and 8-byte blocks, as the NoPadding modes need.
	 */
	private static final byte[] TEXT = "thirty-two bytes of plain text!!".getBytes();

	/**
	 * Each row gives the transformation, key algorithm, key size and IV size (0 for none), then
	 * the block size, unit and mode the description must hold.
	 */
	@ParameterizedTest
	@CsvSource({ "AES/CBC/NoPadding, AES, 16, 16, 16, 16, 1", "AES/CTR/NoPadding, AES, 16, 16, 16, 1, 5",
			"AES/ECB/NoPadding, AES, 16, 0, 16, 16, 0", "DESede/CBC/NoPadding, DESede, 24, 8, 8, 8, 1" })
	void encryptsLikeTheJdk(String transformation, String algorithm, int keySize, int ivSize, int blockSize, int unit,
			int mode) throws Exception {
		int transformationId = describe(transformation, blockSize, unit, mode);
		byte[] key = random(keySize);
		byte[] iv = random(ivSize);
		int keyId = NativeSecretKey.nativeCreate(key, keySize, (algorithm + '\0').getBytes());
		Cipher reference = Cipher.getInstance(transformation);
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), ivSize == 0 ? null : new IvParameterSpec(iv));

		int id = NativeCipherSpi.nativeInit(transformationId, false, keyId, iv, ivSize, 0);
		// A session opened without an IV reports length -1, not 0.
		assertEquals(ivSize == 0 ? -1 : ivSize, NativeCipherSpi.nativeGetIVLength(transformationId, id));
		byte[] encrypted = run(transformationId, id, false, TEXT);
		assertArrayEquals(reference.doFinal(TEXT), encrypted);

		// A fresh session is needed for decryption, because run closed the previous one.
		id = NativeCipherSpi.nativeInit(transformationId, true, keyId, iv, ivSize, 0);
		assertArrayEquals(TEXT, run(transformationId, id, true, encrypted));
	}

	@Test
	void encryptsGcmWithAadAndChecksItsTag() throws Exception {
		int transformationId = describe("AES/GCM/NoPadding", 16, 1, 7);
		byte[] key = random(16);
		byte[] iv = random(12);
		int keyId = NativeSecretKey.nativeCreate(key, key.length, "AES\0".getBytes());
		Cipher reference = Cipher.getInstance("AES/GCM/NoPadding");
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		reference.updateAAD("aad".getBytes());

		// The last argument, 16, is the reference's 128-bit tag length expressed in bytes.
		int id = NativeCipherSpi.nativeInit(transformationId, false, keyId, iv, iv.length, 16);
		byte[] readIv = new byte[NativeCipherSpi.nativeGetIVLength(transformationId, id)];
		NativeCipherSpi.nativeGetIV(transformationId, id, readIv, readIv.length);
		assertArrayEquals(iv, readIv);
		// Offset 1 and length 3 pass "aad", the same added data the reference used.
		NativeCipherSpi.nativeUpdateAAD(transformationId, id, "xaady".getBytes(), 1, 3);
		byte[] encrypted = run(transformationId, id, false, TEXT);
		assertArrayEquals(reference.doFinal(TEXT), encrypted);

		id = NativeCipherSpi.nativeInit(transformationId, true, keyId, iv, iv.length, 16);
		NativeCipherSpi.nativeUpdateAAD(transformationId, id, "aad".getBytes(), 0, 3);
		assertArrayEquals(TEXT, run(transformationId, id, true, encrypted));

		// Flipping one ciphertext bit makes the final decrypt return -3 instead of a length.
		encrypted[0] ^= 1;
		id = NativeCipherSpi.nativeInit(transformationId, true, keyId, iv, iv.length, 16);
		NativeCipherSpi.nativeUpdateAAD(transformationId, id, "aad".getBytes(), 0, 3);
		assertEquals(-3, NativeCipherSpi.nativeDecrypt(transformationId, id, encrypted, 0, encrypted.length,
				new byte[encrypted.length], 0, true));
	}

	@Test
	void refusesUnknownTransformations() {
		assertEquals(-1, NativeCipherSpi.nativeGetTransformationDescription("AES/XTS/NoPadding\0".getBytes(), new byte[12]));
	}

	private static int describe(String transformation, int blockSize, int unit, int mode) {
		byte[] description = new byte[12];
		int transformationId = NativeCipherSpi.nativeGetTransformationDescription((transformation + '\0').getBytes(),
				description);
		// The description holds three little-endian ints: block size, unit and mode. For example,
		// AES/CTR gives 16, 1, 5.
		ByteBuffer expected = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(blockSize).putInt(unit).putInt(mode);
		assertArrayEquals(expected.array(), description);
		return transformationId;
	}

	/** Runs the input through an update of its first 8 bytes and a final of the rest, then closes. */
	private static byte[] run(int transformationId, int id, boolean decrypting, byte[] input) {
		// Sixteen spare bytes leave room for anything a final call adds beyond the input, such as
		// the GCM tag.
		byte[] output = new byte[input.length + 16];
		int length;
		if (decrypting) {
			length = NativeCipherSpi.nativeDecrypt(transformationId, id, input, 0, 8, output, 0, false);
			// The second call writes at offset length, so its output follows directly after
			// whatever the first call produced, and the sum is the total length.
			length += NativeCipherSpi.nativeDecrypt(transformationId, id, input, 8, input.length - 8, output, length, true);
		} else {
			length = NativeCipherSpi.nativeEncrypt(transformationId, id, input, 0, 8, output, 0, false);
			length += NativeCipherSpi.nativeEncrypt(transformationId, id, input, 8, input.length - 8, output, length, true);
		}
		NativeCipherSpi.nativeClose(transformationId, id);
		return Arrays.copyOf(output, length);
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
