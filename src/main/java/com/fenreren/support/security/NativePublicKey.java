/*
 * Gives native callers the public key of a KeyPairResource, found by native id through HIL: its
 * encoded length, a copy of its encoded bytes, and the RSA output size it yields. Each method
 * looks the resource up again, so the id must stay registered between calls.
 * nativeGetEncodedMaxSize tells how large the output array for nativeGetEncoded has to be.
 */
package com.fenreren.support.security;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class NativePublicKey {

	public static int nativeGetEncodedMaxSize(int nativeId) {
		KeyPairResource res = (KeyPairResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		return res.instance.getPublic().getEncoded().length;
	}

	public static int nativeGetEncoded(int nativeId, byte[] output, int outputLength) {
		KeyPairResource res = (KeyPairResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		byte[] encoded = res.instance.getPublic().getEncoded();
		// The output array must hold encoded.length bytes from index 0, and the method returns
		// that same count.
		System.arraycopy(encoded, 0, output, 0, encoded.length);
		HIL.getInstance().flushContent(output);
		return encoded.length;
	}

	public static int nativeGetOutputSize(int nativeId) {
		KeyPairResource res = (KeyPairResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		int keySize = 0;
		Cipher rsa = null;
		try {
			rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.ENCRYPT_MODE, res.instance.getPublic());
			// With the public key set in encrypt mode, an input length of zero gives a size that
			// depends only on the key; a lookup or init failure returns 0 instead.
			keySize = rsa.getOutputSize(0);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			return 0;
		}
		return keySize;
	}

}
