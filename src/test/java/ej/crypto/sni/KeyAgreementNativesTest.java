/*
 * Checks the key agreement natives with key pairs held as host resource ids: ECDH pairs come from
 * the native generator, and DH pairs come from the JDK and are registered straight with the host.
 * Each case gets an algorithm id from a NUL-terminated name, sizes its buffers with getMaxSize and
 * lets generateSecret write the secret and return its length.
 */
package ej.crypto.sni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bravetor.support.security.keypairgen.NativeKeyPairGeneratorSpi;
import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyAgreementNativesTest {

	@Test
	void agreesOnOneEcdhSecretFromBothSides() throws Exception {
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm("EC\0".getBytes());
		// Key size and exponent are 0, since the secp256r1 curve name fixes the size.
		int alice = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 0, 0, "secp256r1\0".getBytes());
		int bob = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 0, 0, "secp256r1\0".getBytes());
		int algorithmId = KeyAgreementNatives.getAlgorithmId("ECDH\0".getBytes());
		int maxSize = KeyAgreementNatives.getMaxSize(algorithmId, alice, bob);
		// A P-256 ECDH secret is the 32-byte x coordinate of the shared point.
		assertEquals(32, maxSize);

		byte[] aliceSecret = new byte[maxSize];
		byte[] bobSecret = new byte[maxSize];
		assertEquals(maxSize, KeyAgreementNatives.generateSecret(algorithmId, alice, bob, aliceSecret));
		// Swapping the two key pair ids must give the same secret, as the two sides of an
		// agreement do.
		assertEquals(maxSize, KeyAgreementNatives.generateSecret(algorithmId, bob, alice, bobSecret));
		assertArrayEquals(aliceSecret, bobSecret);
		// An all-zero secret would mean nothing was written.
		assertFalse(Arrays.equals(new byte[maxSize], aliceSecret));
	}

	/** A 3072-bit DH secret needs 384 bytes, more than a 2048-bit one. */
	@Test
	void sizesDhByItsPrimeAndRefusesUnknownNames() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		generator.initialize(3072);
		// DH pairs made by the JDK are wrapped in KeyPairResource and registered directly, which
		// yields ids that the natives use like generated ones.
		int alice = HIL.getInstance().registerNativeResource(new KeyPairResource(generator.generateKeyPair())).getResourceId();
		int bob = HIL.getInstance().registerNativeResource(new KeyPairResource(generator.generateKeyPair())).getResourceId();
		int algorithmId = KeyAgreementNatives.getAlgorithmId("DH\0".getBytes());
		int maxSize = KeyAgreementNatives.getMaxSize(algorithmId, alice, bob);
		assertEquals(384, maxSize);
		assertEquals(maxSize, KeyAgreementNatives.generateSecret(algorithmId, alice, bob, new byte[maxSize]));
		// -1 marks a name for which no agreement algorithm exists.
		assertEquals(-1, KeyAgreementNatives.getAlgorithmId("ECMQV\0".getBytes()));
	}
}
