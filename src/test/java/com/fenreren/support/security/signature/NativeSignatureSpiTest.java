/*
 * Tests the signature natives against the JDK. Key pairs come from the native key-pair generator
 * as ids, and a signature algorithm id comes from its NUL-terminated name. nativeSign and
 * nativeVerify take both ids plus a SHA-256 digest computed in Java. RSA output is compared byte
 * for byte with the JDK's, ECDSA output is checked by JDK verification, and the key encodings the
 * natives export are fed to the JDK key factories.
 */
package com.fenreren.support.security.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.support.security.keypairgen.NativeKeyPairGeneratorSpi;
import com.fenreren.hil.HIL;
import com.fenreren.support.security.NativePrivateKey;
import com.fenreren.support.security.NativePublicKey;

import ej.sni.SNI;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NativeSignatureSpiTest {

	private static final byte[] TEXT = "signed text".getBytes();

	@Test
	void signsRsaLikeTheJdkOverTheMessage() throws Exception {
		int keyPairId = generate("RSA", 2048, null);
		byte[] digestName = new byte[16];
		// The return value is the signature algorithm id, and the native writes the name of its
		// digest into digestName, which holds up to 16 bytes.
		int signatureId = NativeSignatureSpi.nativeGetAlgorithmDescription("SHA256withRSA\0".getBytes(), digestName, 16);
		assertEquals("SHA-256", SNI.toJavaString(digestName));
		byte[] signature = signAndVerify(signatureId, keyPairId);

		byte[] privateKey = new byte[NativePrivateKey.nativeGetEncodedMaxSize(keyPairId)];
		NativePrivateKey.nativeGetEncoded(keyPairId, privateKey, privateKey.length);
		Signature reference = Signature.getInstance("SHA256withRSA");
		reference.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
		reference.update(TEXT);
		// PKCS#1 v1.5 RSA signatures are deterministic, so equality with the JDK signature over
		// the whole message shows nativeSign, given only the digest, produces the same
		// SHA256withRSA signature.
		assertArrayEquals(reference.sign(), signature);
	}

	@Test
	void signsEcdsaThatTheJdkVerifies() throws Exception {
		int keyPairId = generate("EC", 0, "secp256r1\0".getBytes());
		// The digest name is not checked here, so a throwaway buffer receives it.
		int signatureId = NativeSignatureSpi.nativeGetAlgorithmDescription("SHA256withECDSA\0".getBytes(), new byte[16], 16);
		byte[] signature = signAndVerify(signatureId, keyPairId);

		byte[] publicKey = new byte[NativePublicKey.nativeGetEncodedMaxSize(keyPairId)];
		NativePublicKey.nativeGetEncoded(keyPairId, publicKey, publicKey.length);
		// ECDSA signatures use a random nonce and cannot be compared byte for byte, so the JDK
		// verifies the native one with the exported X.509 public key instead.
		Signature reference = Signature.getInstance("SHA256withECDSA");
		reference.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
		reference.update(TEXT);
		assertTrue(reference.verify(signature));

		// Closing the constant, as the host may, releases its id; no other test here uses it.
		NativeSignatureSpi.SignatureAlgorithm.SHA256WITH_ECDSA.close();
		// The host throws IllegalArgumentException for an unregistered id, so this shows close
		// released signatureId.
		assertThrows(IllegalArgumentException.class, () -> HIL.getInstance().getNativeResource(signatureId));
	}

	@Test
	void refusesUnknownNamesAndGivesOids() throws Exception {
		// -1 marks a name for which no signature algorithm exists.
		assertEquals(-1, NativeSignatureSpi.nativeGetAlgorithmDescription("SHA1withDSA\0".getBytes(), new byte[16], 16));
		byte[] oid = new byte[32];
		NativeSignatureSpi.getAlgOID("SHA256withRSA\0".getBytes(), oid, oid.length);
		// The OID comes back as a NUL-terminated dotted string; 1.2.840.113549.1.1.11 is the
		// standard OID of sha256WithRSAEncryption.
		assertEquals("1.2.840.113549.1.1.11", SNI.toJavaString(oid));
	}

	/**
	 * Signs the SHA-256 digest of TEXT, checks that the signature verifies and that a changed digest
	 * does not, and returns the signature.
	 */
	private static byte[] signAndVerify(int signatureId, int keyPairId) throws Exception {
		// The natives sign a digest, not the message, so the digest is computed in Java first.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEXT);
		// 512 bytes leaves room for up to a 4096-bit RSA signature; 2048-bit RSA needs 256, and a
		// P-256 ECDSA signature in DER needs at most 72. nativeSign returns the length it wrote.
		byte[] signature = new byte[512];
		int size = NativeSignatureSpi.nativeSign(signatureId, signature, signature.length, keyPairId, digest, digest.length);
		assertTrue(NativeSignatureSpi.nativeVerify(signatureId, signature, size, keyPairId, digest, digest.length));
		// Flipping the lowest bit of the first digest byte must make verification fail, which
		// shows verify really checks the digest.
		digest[0] ^= 1;
		assertFalse(NativeSignatureSpi.nativeVerify(signatureId, signature, size, keyPairId, digest, digest.length));
		// Trims the buffer to the length nativeSign returned, so the result can be compared with a
		// JDK signature.
		return Arrays.copyOf(signature, size);
	}

	/**
	 * keySize is 0 for EC, where the curve name sets the size, and curve is null for RSA; 65537 is
	 * the RSA public exponent and is passed for EC too.
	 */
	private static int generate(String algorithm, int keySize, byte[] curve) throws Exception {
		// The native expects a NUL-terminated algorithm name, hence the appended '\0'.
		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm((algorithm + '\0').getBytes());
		return NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, keySize, 65537, curve);
	}
}
