/*
 * Tests importing keys into the native side and using them with the native signature code.
 * JDK-generated keys come in as PKCS#8 and X.509, or an EC public key as raw coordinates. Each
 * imported key id must then sign a SHA-256 digest or verify a signature over one.
 */
package com.fenreren.support.security.keyfactory;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.support.security.signature.NativeSignatureSpi;

import ej.sni.NativeException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class NativeKeyFactorySpiTest {

	private static final byte[] TEXT = "signed text".getBytes();

	@ParameterizedTest
	@CsvSource({ "RSA, SHA256withRSA", "EC, SHA256withECDSA" })
	void importsKeysThatSignAndVerify(String algorithm, String signatureAlgorithm) throws Exception {
		KeyPair keyPair = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
		// The factory id comes from the key algorithm name, and the format name passed with each
		// key must match its encoding.
		int factoryId = NativeKeyFactorySpi.nativeGetAlgorithmDescription((algorithm + '\0').getBytes());
		byte[] pkcs8 = keyPair.getPrivate().getEncoded();
		byte[] x509 = keyPair.getPublic().getEncoded();
		int privateId = NativeKeyFactorySpi.nativeGetPrivateKeyData(factoryId, "PKCS#8\0".getBytes(), pkcs8, pkcs8.length);
		int publicId = NativeKeyFactorySpi.nativeGetPublicKeyData(factoryId, "X.509\0".getBytes(), x509, x509.length);

		int signatureId = NativeSignatureSpi.nativeGetAlgorithmDescription((signatureAlgorithm + '\0').getBytes(),
				new byte[16], 16);
		// The native calls take the digest, not the text, so the JDK computes it here.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEXT);
		byte[] signature = new byte[512];
		// nativeSign returns how many of the 512 bytes it wrote, and that count goes to verify.
		int size = NativeSignatureSpi.nativeSign(signatureId, signature, signature.length, privateId, digest, digest.length);
		assertTrue(NativeSignatureSpi.nativeVerify(signatureId, signature, size, publicId, digest, digest.length));

		// Swapping the format names makes both imports throw.
		assertThrows(NativeException.class,
				() -> NativeKeyFactorySpi.nativeGetPrivateKeyData(factoryId, "X.509\0".getBytes(), pkcs8, pkcs8.length));
		assertThrows(NativeException.class,
				() -> NativeKeyFactorySpi.nativeGetPublicKeyData(factoryId, "PKCS#8\0".getBytes(), x509, x509.length));
	}

	@Test
	void readsRawEcCoordinatesAsUnsigned() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair keyPair;
		byte[] x;
		// Generates pairs until the first byte of x has its top bit set, so a reader that took x
		// as signed would see a negative number.
		do {
			keyPair = generator.generateKeyPair();
			x = unsigned(((ECPublicKey) keyPair.getPublic()).getW().getAffineX());
		} while (x[0] >= 0);
		byte[] y = unsigned(((ECPublicKey) keyPair.getPublic()).getW().getAffineY());
		// The curve name and the two 32-byte coordinates build a public key id with no encoding
		// around them.
		int publicId = NativeKeyFactorySpi.ecPublicKeyFromRaw("secp256r1\0".getBytes(), x, y);

		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(TEXT);
		byte[] signature = signer.sign();
		int signatureId = NativeSignatureSpi.nativeGetAlgorithmDescription("SHA256withECDSA\0".getBytes(), new byte[16], 16);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEXT);
		assertTrue(NativeSignatureSpi.nativeVerify(signatureId, signature, signature.length, publicId, digest, digest.length));
	}

	/** The value as 32 unsigned big-endian bytes, the raw form of a P-256 coordinate. */
	private static byte[] unsigned(BigInteger value) {
		// toByteArray gives the shortest two's complement form: 33 bytes with a leading 0 when the
		// top bit is set, or fewer than 32 when the value is small.
		byte[] bytes = value.toByteArray();
		byte[] raw = new byte[32];
		int length = Math.min(bytes.length, 32);
		// The last bytes, up to 32, are copied right-aligned. From 33 bytes the copy starts at
		// index 1, dropping the sign byte; 31 bytes land at index 1 and leave index 0 zero.
		System.arraycopy(bytes, bytes.length - length, raw, 32 - length, length);
		return raw;
	}
}
