/*
 * Checks native key pair generation by reading each public key back through the JDK. The generator
 * returns a key pair id, NativePublicKey exports it as X.509, and the JDK's KeyFactory parses that
 * encoding, so the asserts see the modulus, exponent or curve exactly as the JDK reads them.
 */
package com.bravetor.support.security.keypairgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenreren.support.security.NativePublicKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class NativeKeyPairGeneratorSpiTest {

	@Test
	void generatesRsaWithTheRequestedSizeAndExponent() throws Exception {
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm("RSA\0".getBytes());
		// RSA takes a 1024-bit size and public exponent 3 with no curve name; the returned id
		// stands for the whole pair.
		int keyPairId = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 1024, 3, null);
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec(keyPairId));
		assertEquals(1024, key.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(3), key.getPublicExponent());
	}

	@Test
	void generatesEcOnTheNamedCurve() throws Exception {
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm("EC\0".getBytes());
		// For EC the size and exponent are 0, and the curve comes as a NUL-terminated name
		// instead.
		int keyPairId = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 0, 0, "secp384r1\0".getBytes());
		ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(publicKeySpec(keyPairId));
		assertEquals(384, key.getParams().getCurve().getField().getFieldSize());
	}

	@Test
	void refusesUnknownNames() {
		assertEquals(-1, NativeKeyPairGeneratorSpi.nativeGetAlgorithm("DSA\0".getBytes()));
	}

	private static X509EncodedKeySpec publicKeySpec(int keyPairId) {
		// The max-size call sizes the buffer, and the whole buffer goes into the spec.
		byte[] encoded = new byte[NativePublicKey.nativeGetEncodedMaxSize(keyPairId)];
		NativePublicKey.nativeGetEncoded(keyPairId, encoded, encoded.length);
		return new X509EncodedKeySpec(encoded);
	}
}
