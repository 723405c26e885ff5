/*
 * Turns algorithm names and encoded or raw key bytes from native callers into Java key objects,
 * stores them as HIL resources and returns their integer ids. A caller first gets a key-factory id
 * for RSA or EC from nativeGetAlgorithmDescription. It then passes that id with PKCS#8 or X.509
 * bytes to get the id of a private-only or public-only key pair. The close-id methods report the
 * HIL close function id for such resources, and ecPublicKeyFromRaw builds an EC public key from a
 * curve name and coordinates without needing a factory id.
 */
package com.fenreren.support.security.keyfactory;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyFactoryResource;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.NativeException;
import ej.sni.SNI;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class NativeKeyFactorySpi {

	/**
	 * Returned in place of a resource id when the name is neither RSA nor EC, when no provider
	 * exists, or when an EC key can't be built.
	 */
	private static final int ERROR = -1;

	/**
	 * Read once when the class loads; it is true only when the system property is set to "true",
	 * and then ecPublicKeyFromRaw prints failure traces.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.bravetor.security.keyfactory.debug");

	private static final String EC = "EC";
	private static final String RSA = "RSA";
	private static final String PKCS8 = "PKCS#8";
	private static final String X509 = "X.509";

	public static int nativeGetAlgorithmDescription(byte[] algorithmBytes) {
		try {
			// trim drops trailing NUL and space padding, so a fixed-size buffer holding "EC"
			// followed by zero bytes still matches EC.
			String algorithm = new String(algorithmBytes).trim();
			KeyFactory keyFactory = null;

			if (RSA.equals(algorithm)) {
				keyFactory = KeyFactory.getInstance(RSA);
			} else if (EC.equals(algorithm)) {
				keyFactory = KeyFactory.getInstance(EC);
			} else {
				return ERROR;
			}
			// The factory stays on the Java side as a HIL resource, and only its id goes back to
			// the caller; the key methods below look it up by this id.
			return HIL.getInstance().registerNativeResource(new KeyFactoryResource(keyFactory)).getResourceId();

		} catch (NoSuchAlgorithmException e) {
			return ERROR;
		}
	}

	public static int nativeGetPrivateKeyData(int nativeAlgorithmId, byte[] formatBytes, byte[] encodedKey,
			int encodedKeyLength) {
		try {

			// The whole array is refreshed before it is parsed.
			HIL.getInstance().refreshContent(encodedKey);

			// The cast expects an id returned by nativeGetAlgorithmDescription; any other resource
			// type fails the cast, and the catch below reports that as NativeException.
			KeyFactoryResource res = (KeyFactoryResource) HIL.getInstance().getNativeResource(nativeAlgorithmId)
					.getResource();

			String format = new String(formatBytes).trim();
			if (!PKCS8.equals(format)) {
				// currently only format supported for private keys
				throw new NativeException(0, null);
			}
			PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec(encodedKey);
			PrivateKey key = res.instance.generatePrivate(pks);
			// Only the private half is set and the public half is null, so users of this resource
			// have to read getPrivate.
			KeyPair keyPair = new KeyPair(null, key);
			return HIL.getInstance().registerNativeResource(new KeyPairResource(keyPair)).getResourceId();
		} catch (Exception e) {
			// Every failure, including a wrong format, a bad encoding or a bad id, comes out as
			// one NativeException with the cause attached.
			throw new NativeException(0, null, e);
		}
	}

	public static int nativeGetPublicKeyData(int nativeAlgId, byte[] formatBytes, byte[] encodedKey,
			int encodedKeyLength) {
		try {

			HIL.getInstance().refreshContent(encodedKey);

			KeyFactoryResource res = (KeyFactoryResource) HIL.getInstance().getNativeResource(nativeAlgId)
					.getResource();

			String format = new String(formatBytes).trim();
			if (!X509.equals(format)) {
				// currently only format supported for public keys
				throw new NativeException(0, null);
			}
			X509EncodedKeySpec pks = new X509EncodedKeySpec(encodedKey);
			PublicKey key = res.instance.generatePublic(pks);
			// Mirrors the private path: the public half is set and the private half is null.
			KeyPair keyPair = new KeyPair(key, null);
			return HIL.getInstance().registerNativeResource(new KeyPairResource(keyPair)).getResourceId();
		} catch (Exception e) {
			throw new NativeException(0, null, e);
		}
	}

	/**
	 * The algorithm id is ignored, and the same HIL close function id is returned whatever it is.
	 */
	public static int nativeGetPublicKeyCloseId(int nativeAlgorithmId) {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	public static int nativeGetPrivateKeyCloseId(int nativeAlgorithmId) {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/**
	 * Builds an EC public key from raw affine coordinates on a named curve. Any security error,
	 * such as an unknown curve or an invalid point, returns -1. The coordinates are read as
	 * big-endian unsigned magnitudes, so {0x80} is 128.
	 */
	public static int ecPublicKeyFromRaw(byte[] curveName, byte[] x, byte[] y) {
		// The finally block ends the suspend notification on success and on failure.
		HIL.getInstance().notifySuspendStart();
		try {
			AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
			algorithmParameters.init(new ECGenParameterSpec(SNI.toJavaString(curveName)));
			// The named curve is resolved through AlgorithmParameters because ECPublicKeySpec
			// needs full domain parameters rather than a curve name.
			ECParameterSpec params = algorithmParameters.getParameterSpec(ECParameterSpec.class);

			HIL.getInstance().refreshContent(x);
			HIL.getInstance().refreshContent(y);
			ECPublicKeySpec keySpec = new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)),
					params);
			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			PublicKey key = keyFactory.generatePublic(keySpec);
			return HIL.getInstance().registerNativeResource(new KeyPairResource(new KeyPair(key, null)))
					.getResourceId();

		} catch (GeneralSecurityException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			// Only GeneralSecurityException becomes -1; runtime exceptions are not caught here and
			// propagate after the finally block runs.
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}
}
