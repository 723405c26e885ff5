package com.bravetor.support.security.keypairgen;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.KeyPairGeneratorResource;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.NativeException;
import ej.sni.SNI;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Static key-pair entry points; generator and key-pair handles are native resource ids.
 */
public class NativeKeyPairGeneratorSpi {

	enum Algorithm {
		RSA,
		EC;
	}

	/**
	 * @param alg the algorithm name as an array of bytes.
	 * @return the native resource id, or -1 if the algorithm is unsupported.
	 */
	public static int nativeGetAlgorithm(byte[] alg) {
		try {
			String algorithm = new String(alg).trim();
			KeyPairGenerator keyPairGen = null;
			// Only the exact upper-case names RSA and EC are accepted; any other name gives -1.
			if (Algorithm.RSA.name().equals(algorithm)) {
				keyPairGen = KeyPairGenerator.getInstance(Algorithm.RSA.name());
			} else if (Algorithm.EC.name().equals(algorithm)) {
				keyPairGen = KeyPairGenerator.getInstance(Algorithm.EC.name());
			} else {
				return -1;
			}
			return HIL.getInstance().registerNativeResource(new KeyPairGeneratorResource(keyPairGen)).getResourceId();
		} catch (NoSuchAlgorithmException e) {
			return -1;
		}
	}

	/**
	 * Generates a key pair.
	 * @param id             the native resource id.
	 * @param keySize        the requested RSA keySize (in bits).
	 * @param publicExponent the RSA public exponent.
	 * @param name           the EC curve name.
	 * @return the native handle of the newly generated key pair.
	 * @throws InvalidAlgorithmParameterException when the generation parameters
	 *                                            are invalid.
	 */
	public static int nativeGenerateKeyPair(int id, int keySize, int publicExponent, byte[] name)
			throws InvalidAlgorithmParameterException {
		NativeInterface ni = HIL.getInstance();
		KeyPair newKeyPair = null;

		KeyPairGeneratorResource res = (KeyPairGeneratorResource) ni.getNativeResource(id).getResource();
		KeyPairGenerator kpg = res.instance;
		AlgorithmParameterSpec genParams;
		// Upper-cased because the provider may report the name in a different case than the
		// Algorithm constants.
		String algorithm = kpg.getAlgorithm().toUpperCase();
		if (Algorithm.RSA.name().equals(algorithm)) {
			// The exponent comes as an int, so only values up to Integer.MAX_VALUE, such as 65537,
			// can be requested.
			genParams = new RSAKeyGenParameterSpec(keySize, BigInteger.valueOf(publicExponent));
		} else if (Algorithm.EC.name().equals(algorithm)) {
			String curve = SNI.toJavaString(name);
			genParams = new ECGenParameterSpec(curve);
		} else {
			throw new NativeException(-1, "unsupported algorithm " + kpg.getAlgorithm());
		}
		// Re-initialized on every call, so one generator handle can produce keys of different
		// sizes or curves.
		ni.notifySuspendStart();
		try {
			kpg.initialize(genParams);
			newKeyPair = kpg.generateKeyPair();
		} finally {
			// Suspension ends also when initialize or generateKeyPair throws.
			ni.notifySuspendEnd();
		}
		// Each generated pair gets its own resource id, which native code must close separately
		// from the generator.
		return ni.registerNativeResource(new KeyPairResource(newKeyPair)).getResourceId();
	}

	/**
	 * @return the close function id.
	 * @param resourceId the resource id.
	 * @throws NativeException on error.
	 */
	public static int nativeGetCloseId(int resourceId) {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}
}
