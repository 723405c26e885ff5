package com.fenreren.support.security.digest;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.Utils;
import com.fenreren.support.security.hil.resource.MessageDigestResource;

import ej.sni.NativeException;

import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Native Services of the message digest.
 * </p>
 * 
 */

public class NativeMessageDigestSpi {

	/**
	 * The index of a name in this list is the algorithm id handed to the native side. Names are
	 * only added, never removed, so ids stay stable for the life of the process.
	 */
	private static List<String> digestsNames = new ArrayList<String>();

	/**
	 * Writes the output size of this JAVA digest into out and registers the algorithm.
	 *
	 * @param algorithm Name of the algorithm requested.
	 * @param out A byte array containing the digest length
	 * @return The id of the algorithm, or -1 if the algorithm is not available.
	 *
	 */
	public static int nativeGetAlgorithmDescription(byte[] algorithm, byte out[]) {
		// We assume out has a length of 4
		try {
			// The name is trimmed so that trailing padding from the native buffer does not make a
			// different algorithm name.
			String algo = new String(algorithm).trim();
			final MessageDigest messageDigest = MessageDigest.getInstance(algo);
			// Duplicate requests reuse the existing index. For example, asking for "SHA-256" twice
			// returns the same id both times.
			if (!digestsNames.contains(algo)) {
				digestsNames.add(algo);
			}
			// Only 4 bytes are written: the digest length, for example 32 for SHA-256.
			Utils.writeInt(out, 0, messageDigest.getDigestLength());
			HIL.getInstance().flushContent(out);
			// Nothing is registered and -1 is returned for unknown names, because getInstance
			// throws before the list is touched.
			return digestsNames.indexOf(algo);
		} catch (NoSuchAlgorithmException e) {
			return -1;
		}
	}

	/**
	 * The method intialize a MessageDigest in the Native, and associate this native DigestSpi to a nativeId on the Java side.
	 *
	 * @param digId the algorithm Id
	 * @return A unique id associated to this instance of the native message Digest Spi
	 *
	 */
	public static int nativeInit(int digId) throws NativeException {
		try {
			// A digId that was never issued causes an IndexOutOfBoundsException, which is reported
			// as a NativeException.
			final MessageDigest nativeMessageDigest = MessageDigest.getInstance(digestsNames.get(digId));
			return HIL.getInstance().registerNativeResource(new MessageDigestResource(nativeMessageDigest)).getResourceId();
		} catch (NoSuchAlgorithmException | IndexOutOfBoundsException e) {
			throw new NativeException(0, e.getMessage(), e);
		}
	}

	/**
	 * Release the Native Digest
	 * @param digId the algorithm Id
	 * @param nativeId the identifier associated to this instance of the native digest.
	 * @exception IOException
	 * @exception IllegalArgumentException
	 *
	 */
	public static void nativeClose(int digId, int nativeId) throws NativeException, IllegalArgumentException, IOException {
		try {
			// Same order as the cipher close: close first, then always unregister in finally.
			HIL.getInstance().getNativeResource(nativeId).getResource().close();
		} catch (IOException exception) {
			throw new NativeException(0, exception.getMessage(), exception);
		}
		finally {
			HIL.getInstance().unregisterNativeResource(nativeId);
		}
	}

	/**
	 * The message given is used to update the digest from the java side.
	 * @param nativeId the Id provide during the initialization of the Native Digest. The Id is used to retrieve the digest.
	 * @param data Data to hash, as a byte tab
	 * @param offset offset in data (as bytes)
	 * @param len amount of data to use (as bytes)
	 *
	 *
	 */
	public static void nativeUpdate(int digId, int nativeId, byte[] data, int offset, int len) throws NativeException {
		
		// digId is unused; the digest instance is found through nativeId only.
		MessageDigestResource res = (MessageDigestResource) HIL.getInstance().getNativeResource(nativeId).getResource();
		HIL.getInstance().refreshContent(data, offset, len);
		res.instance.update(data, offset, len);
	}



	/**
	 * Writes in out on the java side the hash
	 * of the message digested since the last initialization.
	 *
	 * @param digId the algorithm Id
	 * @param nativeId the identifier associated at the instance of the native digest.
	 * @param out array of bytes to write the result in (as bytes)
	 * @param ofs offset in out (as bytes)
	 * @param len amount of data written (as bytes)
	 * @exception NativeException
	 *
	 */
	public static void nativeDigest(int digId, int nativeId, byte[] out, int ofs, int len) throws NativeException {

			try {
					MessageDigestResource res = (MessageDigestResource) HIL.getInstance().getNativeResource(nativeId).getResource();
					// digest also resets the instance, so it can be reused for a new message
					// without calling nativeInit again. A len shorter than the digest length
					// causes a DigestException.
					res.instance.digest(out, ofs, len);
					// The flush covers the full len requested rather than the exact digest length.
					HIL.getInstance().flushContent(out, ofs, len);
				} catch (DigestException e) {
					throw new NativeException(0, null, e);
				}

		}



	/**
	 * Used by the HIL to perform Native Resource automatic deletion
	 * @param digId the algorithm Id
	 * @return Return the number of the Native Resource automatic deletion method.
	 * @throws NativeException This exception is thrown by the HIL in case of error.
	 */
	public static int nativeGetCloseId(int digId) throws NativeException {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

}
