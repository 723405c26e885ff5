/*
 * Backs native MAC calls with javax.crypto.Mac. nativeGetAlgorithmDescription maps an algorithm
 * name to an index in a shared static list and writes the MAC length for the caller. nativeInit
 * uses that index to create a keyed Mac and registers it as a HIL resource. nativeUpdate,
 * nativeDoFinal and nativeReset look that Mac up by resource id, and nativeClose closes and
 * unregisters it.
 */
package com.fenreren.support.security.mac;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.Utils;
import com.fenreren.support.security.hil.resource.MacNativeResource;

import ej.sni.NativeException;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NativeMacSpi {

	/**
	 * The index in this list is the algorithm id, and names are only ever appended, so an id stays
	 * fixed. For example, registering HmacSHA256 and then HmacSHA1 gives ids 0 and 1, and asking
	 * for HmacSHA256 again returns 0.
	 */
	private static List<String> macsNames = new ArrayList<>();

	public static int nativeGetAlgorithmDescription(byte[] algorithmBytes, byte[] description) {
		try {
			String algorithm = new String(algorithmBytes).trim();
			Mac instance = Mac.getInstance(algorithm);
			if (!macsNames.contains(algorithm)) {
				macsNames.add(algorithm);
			}
			// Writes the MAC length as an int at offset 0, for example 32 for HmacSHA256, then
			// flushes the array.
			Utils.writeInt(description, 0, instance.getMacLength());
			HIL.getInstance().flushContent(description);
			return macsNames.indexOf(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// in case the provider for the given algorithm does not exist, return an
			// invalid algorithm identifier
			return -1;
		}
	}

	public static int nativeInit(int algorithmId, byte[] secretKey, int secretKeyLength) throws Exception {

		try {
			// An id that was never handed out makes get throw IndexOutOfBoundsException, which is
			// rethrown below as NativeException.
			Mac instance = Mac.getInstance(macsNames.get(algorithmId));
			// Only the first secretKeyLength bytes are refreshed and become the key.
			HIL.getInstance().refreshContent(secretKey, 0, secretKeyLength);
			Key key = new SecretKeySpec(secretKey, 0, secretKeyLength, macsNames.get(algorithmId));
			instance.init(key);
			return HIL.getInstance().registerNativeResource(new MacNativeResource(instance)).getResourceId();
		} catch (NoSuchAlgorithmException | IndexOutOfBoundsException e) {

			throw new NativeException(0, e.getMessage(), e);
		}

	}

	public static void nativeUpdate(int algorithmId, int id, byte[] buffer, int offset, int length) throws Exception {
		MacNativeResource res = (MacNativeResource) HIL.getInstance().getNativeResource(id).getResource();
		HIL.getInstance().refreshContent(buffer, offset, length);
		res.instance.update(buffer, offset, length);
	}

	public static void nativeDoFinal(int algorithmId, int id, byte[] out, int offset, int length) throws Exception {
		MacNativeResource res = (MacNativeResource) HIL.getInstance().getNativeResource(id).getResource();
		byte[] result = res.instance.doFinal();
		// Output is cut to the caller's length: with a 32-byte MAC and length 16, only the first
		// 16 bytes are copied and flushed. doFinal also resets the Mac, so the same resource can
		// take a new message.
		int len = Math.min(result.length, length);
		System.arraycopy(result, 0, out, offset, len);
		HIL.getInstance().flushContent(out, offset, len);
	}

	public static void nativeReset(int algorithmId, int id) throws Exception {
		MacNativeResource res = (MacNativeResource) HIL.getInstance().getNativeResource(id).getResource();
		res.instance.reset();
	}

	public static void nativeClose(int nativeAlgorithmId, int nativeId)
			throws NativeException, IllegalArgumentException {
		try {
			HIL.getInstance().getNativeResource(nativeId).getResource().close();
		} catch (IOException e) {
			throw new NativeException(0, e.getMessage(), e);
		} finally {
			// Unregistering is in finally, so the id is released even when close throws.
			HIL.getInstance().unregisterNativeResource(nativeId);
		}
	}

	public static int nativeGetCloseId(int nativeAlgorithmId) throws NativeException {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}
}
