/*
 * Exports both halves of one native RSA key pair and checks that the JDK parses them as a matching
 * X.509 public key and PKCS#8 private key. One key pair id serves both NativePublicKey and
 * NativePrivateKey.
 */
package com.fenreren.support.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.support.security.keypairgen.NativeKeyPairGeneratorSpi;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class NativeKeyEncodingsTest {

	@Test
	void encodesBothHalvesOfAPairAndSizesRsaOutput() throws Exception {
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm("RSA\0".getBytes());
		int keyPairId = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 2048, 65537, null);
		byte[] publicEncoding = new byte[NativePublicKey.nativeGetEncodedMaxSize(keyPairId)];
		// Each encode call must fill its max-size buffer exactly, so the arrays handed to the key
		// specs carry no unused tail.
		assertEquals(publicEncoding.length, NativePublicKey.nativeGetEncoded(keyPairId, publicEncoding, publicEncoding.length));
		byte[] privateEncoding = new byte[NativePrivateKey.nativeGetEncodedMaxSize(keyPairId)];
		assertEquals(privateEncoding.length,
				NativePrivateKey.nativeGetEncoded(keyPairId, privateEncoding, privateEncoding.length));

		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(publicEncoding));
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(privateEncoding));
		// A shared modulus and public exponent show that the two encodings come from one pair.
		assertEquals(publicKey.getModulus(), privateKey.getModulus());
		assertEquals(publicKey.getPublicExponent(), privateKey.getPublicExponent());
		// A 2048-bit modulus gives 2048 / 8 = 256 output bytes for either key.
		assertEquals(256, NativePublicKey.nativeGetOutputSize(keyPairId));
		assertEquals(256, NativePrivateKey.nativeGetOutputSize(keyPairId));
	}
}
