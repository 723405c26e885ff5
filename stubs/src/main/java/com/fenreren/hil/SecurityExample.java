/*
 * Example: plays the simulator's part (the host) and calls the natives as it would, with
 * NUL-terminated names and resource ids handed from one native to the next.
 */
package com.fenreren.hil;

import com.bravetor.support.security.keypairgen.NativeKeyPairGeneratorSpi;
import com.bravetor.support.security.secretkey.NativeSecretKey;
import com.fenreren.support.security.cipher.NativeCipherSpi;
import com.fenreren.support.security.digest.NativeMessageDigestSpi;
import com.fenreren.support.security.signature.NativeSignatureSpi;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Digests a text with SHA-256, signs and verifies the digest with SHA256withRSA, and encrypts and
 * decrypts the text with AES/GCM/NoPadding.
 */
public class SecurityExample {

	public static void main(String[] args) throws Exception {
		byte[] text = args[0].getBytes();

		int digestAlgorithm = NativeMessageDigestSpi.nativeGetAlgorithmDescription(cString("SHA-256"), new byte[4]);
		int digestId = NativeMessageDigestSpi.nativeInit(digestAlgorithm);
		NativeMessageDigestSpi.nativeUpdate(digestAlgorithm, digestId, text, 0, text.length);
		byte[] digest = new byte[32];
		NativeMessageDigestSpi.nativeDigest(digestAlgorithm, digestId, digest, 0, digest.length);
		NativeMessageDigestSpi.nativeClose(digestAlgorithm, digestId);
		System.out.println("SHA-256: " + HexFormat.of().formatHex(digest));

		int generatorId = NativeKeyPairGeneratorSpi.nativeGetAlgorithm(cString("RSA"));
		int keyPairId = NativeKeyPairGeneratorSpi.nativeGenerateKeyPair(generatorId, 2048, 65537, null);
		System.out.println("RSA key pair: id " + keyPairId);

		int signatureId = NativeSignatureSpi.nativeGetAlgorithmDescription(cString("SHA256withRSA"), new byte[16], 16);
		byte[] signature = new byte[256];
		int signatureSize = NativeSignatureSpi.nativeSign(signatureId, signature, signature.length, keyPairId, digest,
				digest.length);
		boolean verified = NativeSignatureSpi.nativeVerify(signatureId, signature, signatureSize, keyPairId, digest,
				digest.length);
		System.out.println("SHA256withRSA signature: " + (verified ? "verified" : "not verified"));

		byte[] key = new byte[16];
		byte[] iv = new byte[12];
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		random.nextBytes(iv);
		int keyId = NativeSecretKey.nativeCreate(key, key.length, cString("AES"));
		int transformationId = NativeCipherSpi.nativeGetTransformationDescription(cString("AES/GCM/NoPadding"),
				new byte[12]);
		byte[] encrypted = new byte[text.length + 16];
		int cipherId = NativeCipherSpi.nativeInit(transformationId, false, keyId, iv, iv.length, 16);
		int encryptedSize = NativeCipherSpi.nativeEncrypt(transformationId, cipherId, text, 0, text.length, encrypted, 0,
				true);
		NativeCipherSpi.nativeClose(transformationId, cipherId);
		System.out.println("AES/GCM/NoPadding: " + HexFormat.of().formatHex(encrypted, 0, encryptedSize));

		byte[] decrypted = new byte[text.length];
		cipherId = NativeCipherSpi.nativeInit(transformationId, true, keyId, iv, iv.length, 16);
		int decryptedSize = NativeCipherSpi.nativeDecrypt(transformationId, cipherId, encrypted, 0, encryptedSize,
				decrypted, 0, true);
		NativeCipherSpi.nativeClose(transformationId, cipherId);
		System.out.println("decrypted: " + new String(decrypted, 0, decryptedSize));
	}

	private static byte[] cString(String name) {
		return (name + '\0').getBytes();
	}
}
