package com.fenreren.support.security.securerandom;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.SecureRandomNativeResource;

import ej.sni.NativeException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Static entry points for native secure-random calls; each handle is a resource id returned by
 * nativeInit and must be released with nativeClose.
 */
public class NativeSecureRandomSpi {

	/**
	 * Starting point.
	 * @return the native resource id.
	 * @throws NativeException if error occurred.
	 * @throws NoSuchAlgorithmException if error occurred.
	 */
	public static int nativeInit() throws NativeException, NoSuchAlgorithmException {
		// Uses the platform's strong algorithm; fails with NoSuchAlgorithmException if none is
		// configured.
		SecureRandom instance = SecureRandom.getInstanceStrong();
		return HIL.getInstance().registerNativeResource(new SecureRandomNativeResource(instance)).getResourceId();
	}

	/**
	 * Seed the engine.
	 * @param id the native resource id.
	 * @param seedBytes the seed.
	 * @param seedSize the number of bytes.
	 * @throws Exception if error occurred.
	 */
	public static void nativeSetSeed(int id, byte[] seedBytes, int seedSize) throws Exception {
		// sync
		HIL.getInstance().refreshContent(seedBytes, 0, seedSize);
		// Only the first seedSize bytes are seed data, so they are copied out before seeding;
		// seedSize above the array length throws.
		byte[] _seedBytes = new byte[seedSize];
		System.arraycopy(seedBytes, 0, _seedBytes, 0, seedSize);
		// process
		SecureRandomNativeResource res = (SecureRandomNativeResource) HIL.getInstance().getNativeResource(id)
				.getResource();
		res.instance.setSeed(_seedBytes);
	}

	/**
	 * Generates a user-specified number of random bytes.
	 * @param id the native resource id.
	 * @param bytes the array to be filled in with random bytes.
	 * @param size the size of the random bytes to generate.
	 * @throws Exception if error occurred.
	 */
	public static void nativeNextBytes(int id, byte[] bytes, int size) throws Exception {
		// process
		SecureRandomNativeResource res = (SecureRandomNativeResource) HIL.getInstance().getNativeResource(id)
				.getResource();
		// Fills the whole array regardless of size, so the caller's buffer must be exactly the
		// requested length.
		res.instance.nextBytes(bytes);
		// sync
		HIL.getInstance().flushContent(bytes);
	}

	/**
	 * Generate a burst of seed bytes.
	 * @param id the native resource id.
	 * @param bytes the array to be filled in with seed bytes.
	 * @param size the size of the random bytes to generate.
	 * @throws Exception if error occurred.
	 */
	public static void nativeGenerateSeed(int id, byte[] bytes, int size) throws Exception {
		// process
		SecureRandomNativeResource res = (SecureRandomNativeResource) HIL.getInstance().getNativeResource(id)
				.getResource();
		// generateSeed returns exactly size bytes, which are copied into the caller's array; the
		// array must hold at least size bytes.
		byte[] seedResult = res.instance.generateSeed(size);
		System.arraycopy(seedResult, 0, bytes, 0, size);
		// sync
		HIL.getInstance().flushContent(bytes);
	}

	/**
	 * @return the close function id.
	 * @throws NativeException on error.
	 */
	public static int nativeGetCloseId() throws NativeException {
		// Same id for every resource; the native side calls it to release a handle.
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/**
	 * @param id the native resource id.
	 * @throws NativeException if error occurred.
	 */
	public static void nativeClose(int id) throws NativeException {
		try {
			// process
			HIL.getInstance().getNativeResource(id).getResource().close();
		} catch (IOException e) {
			// The IOException from closing is wrapped so it can cross the native boundary.
			throw new NativeException(0, e.getMessage(), e);
		} finally {
			// Runs even when close fails, so the id is never left registered.
			HIL.getInstance().unregisterNativeResource(id);
		}
	}

}
