package com.bravetor.support.security.secretkey;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.SNI;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Native side of SecretKey.
 * 
 */
public class NativeSecretKey {

	private NativeSecretKey() {
		// private constructor
	}

	/**
	 * Returns the maximum size of the encoded data.
	 * 
	 * @param nativeId
	 *            Identifier of the resource.
	 * @return the maximum size of the encoded data.
	 */
	public static int nativeGetEncodedMaxSize(int nativeId) {
		SecretKeyResource res = (SecretKeyResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		byte[] encoded = res.instance.getEncoded();
		return encoded.length;
	}

	/**
	 * Returns the encoded data, filled in output and return the length.
	 * 
	 * @param nativeId
	 *            Identifier of the resource.
	 * @param output
	 *            Destination array.
	 * @param outputLength
	 *            Length of destination array.
	 * @return the encoded data, filled in output and return the length.
	 */
	public static int nativeGetEncoded(int nativeId, byte[] output, int outputLength) {
		SecretKeyResource res = (SecretKeyResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		byte[] encoded = res.instance.getEncoded();
		// Copies the whole encoding with no check against outputLength; the caller sizes output
		// from nativeGetEncodedMaxSize, which returns the same length.
		System.arraycopy(encoded, 0, output, 0, encoded.length);
		// Pushes the bytes written from this side back to the native array so the caller sees the
		// copy.
		HIL.getInstance().flushContent(output);
		return encoded.length;
	}

	/**
	 * Instantiate a new SecretKey.
	 * 
	 * @param key
	 *            The key material of the secret key.
	 * @param keySize
	 *            The length of the key material.
	 * @param algorithm
	 *            The name of the secret-key algorithm to be associated with the given key material.
	 * @return the Id of the created resource.
	 */
	public static int nativeCreate(byte[] key, int keySize, byte[] algorithm) {
		NativeInterface ni = HIL.getInstance();

		// Only the first keySize bytes are pulled in from the native side before they are read.
		ni.refreshContent(key, 0, keySize);

		// Truncates to keySize, so extra capacity in the key buffer never becomes key material;
		// SecretKeySpec rejects an empty key.
		final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(key, keySize), SNI.toJavaString(algorithm));

		// The returned id is the handle later passed to nativeGetEncoded and the close function.
		return ni.registerNativeResource(new SecretKeyResource(secretKey)).getResourceId();
	}

	/**
	 * Returns the close function id.
	 * 
	 * @return the close function id
	 */
	public static int nativeGetCloseId() {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

}
