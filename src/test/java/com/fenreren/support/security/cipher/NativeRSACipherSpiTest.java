/*
 * Checks the native RSA cipher against the JDK. One natively generated 2048-bit pair serves every
 * test. Each transformation name yields an id plus a padding and hash description. Text encrypted
 * natively must decrypt both natively and with the JDK, which uses the pair's exported PKCS#8
 * private key.
 */
package com.fenreren.support.security.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bravetor.support.security.keypairgen.NativeKeyPairGeneratorSpi;
import com.fenreren.support.security.NativePrivateKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class NativeRSACipherSpiTest {

	/**
	 * Set once by generateKeyPair before any test runs, then shared by all of them.
	 */
	private static int keyPairId;

	@BeforeAll
	static void generateKeyPair() throws Exception {
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm("RSA\0".getBytes());
		keyPairId = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 2048, 65537, null);
	}

	@ParameterizedTest
	@CsvSource({ "RSA/ECB/PKCS1Padding, 0, 0,", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding, 1, 0, SHA-1",
			"RSA/ECB/OAEPWithSHA-256AndMGF1Padding, 1, 1, SHA-256" })
	void encryptsAndDecrypts(String transformation, int padding, int hash, String hashName) throws Exception {
		byte[] description = new byte[8];
		int transformationId = NativeRSACipherSpi.nativeGetTransformationDescription((transformation + '\0').getBytes(),
				description);
		// All three names resolve to transformation id 0; the padding and hash reach nativeInit as
		// separate arguments.
		assertEquals(0, transformationId);
		assertArrayEquals(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(padding).putInt(hash).array(),
				description);
		byte[] text = "a short secret".getBytes();

		int id = NativeRSACipherSpi.nativeInit(transformationId, false, keyPairId, padding, hash);
		byte[] encrypted = new byte[256];
		// With a 2048-bit key the 14-byte text encrypts to 256 bytes.
		assertEquals(256, NativeRSACipherSpi.nativeEncrypt(transformationId, id, text, 0, text.length, encrypted, 0));
		NativeRSACipherSpi.nativeClose(transformationId, id);

		id = NativeRSACipherSpi.nativeInit(transformationId, true, keyPairId, padding, hash);
		byte[] decrypted = new byte[256];
		int length = NativeRSACipherSpi.nativeDecrypt(transformationId, id, encrypted, 0, encrypted.length, decrypted, 0);
		NativeRSACipherSpi.nativeClose(transformationId, id);
		assertArrayEquals(text, Arrays.copyOf(decrypted, length));

		Cipher reference = Cipher.getInstance(transformation);
		if (hashName == null) {
			reference.init(Cipher.DECRYPT_MODE, privateKey());
		} else {
			// The JDK's default OAEP parameters use SHA-1 for MGF1, so this spec names the same
			// hash for both the digest and MGF1 to match the native encryption.
			reference.init(Cipher.DECRYPT_MODE, privateKey(), new OAEPParameterSpec(hashName, "MGF1",
					new MGF1ParameterSpec(hashName), PSource.PSpecified.DEFAULT));
		}
		assertArrayEquals(text, reference.doFinal(encrypted));
	}

	@Test
	void refusesUnknownPaddingsAndTransformations() {
		// Padding 2 lies outside the 0 and 1 used above and is refused when the session opens; an
		// unsupported transformation name returns -1.
		assertThrows(IllegalArgumentException.class, () -> NativeRSACipherSpi.nativeInit(0, false, keyPairId, 2, 0));
		assertEquals(-1, NativeRSACipherSpi.nativeGetTransformationDescription("RSA/ECB/NoPadding\0".getBytes(),
				new byte[8]));
	}

	private static PrivateKey privateKey() throws Exception {
		byte[] encoded = new byte[NativePrivateKey.nativeGetEncodedMaxSize(keyPairId)];
		NativePrivateKey.nativeGetEncoded(keyPairId, encoded, encoded.length);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}
}
