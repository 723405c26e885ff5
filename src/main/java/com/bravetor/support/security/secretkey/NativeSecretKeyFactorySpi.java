package com.bravetor.support.security.secretkey;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.SecretKeyFactoryResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.NativeException;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Native side of SecretKeyFactory.
 * 
 */
public class NativeSecretKeyFactorySpi {

	private static final String PBKDF2_HMAC_SHA1 = "PBKDF2WithHmacSHA1";
	private static final String PBKDF2_HMAC_SHA224 = "PBKDF2WithHmacSHA224";
	private static final String PBKDF2_HMAC_SHA256 = "PBKDF2WithHmacSHA256";
	private static final String PBKDF2_HMAC_SHA384 = "PBKDF2WithHmacSHA384";
	private static final String PBKDF2_HMAC_SHA512 = "PBKDF2WithHmacSHA512";

	/**
	 * Returns the Id of the SecretKeyFactory resource of the specified algorithm.
	 * 
	 * @param algorithmBytes
	 *            The algorithm, as a byte array.
	 * @return the Id of the SecretKeyFactory resource of the specified algorithm.
	 */
	public static int nativeGetAlgorithm(byte[] algorithmBytes) {
		try {
			// trim() drops padding or trailing blanks, so a name followed by spaces or NULs still
			// matches a case below.
			String algorithm = new String(algorithmBytes).trim();
			final SecretKeyFactory secretKeyGen;
			// Only the five PBKDF2 names are accepted; any other name returns -1 without asking
			// the provider.
			switch (algorithm) {
			case PBKDF2_HMAC_SHA1:
				secretKeyGen = SecretKeyFactory.getInstance(PBKDF2_HMAC_SHA1);
				break;
			case PBKDF2_HMAC_SHA224:
				secretKeyGen = SecretKeyFactory.getInstance(PBKDF2_HMAC_SHA224);
				break;
			case PBKDF2_HMAC_SHA256:
				secretKeyGen = SecretKeyFactory.getInstance(PBKDF2_HMAC_SHA256);
				break;
			case PBKDF2_HMAC_SHA384:
				secretKeyGen = SecretKeyFactory.getInstance(PBKDF2_HMAC_SHA384);
				break;
			case PBKDF2_HMAC_SHA512:
				secretKeyGen = SecretKeyFactory.getInstance(PBKDF2_HMAC_SHA512);
				break;
			default:
				return -1;
			}

			// The factory is kept as a native resource so nativeGetKeyData can find it again by
			// id.
			return HIL.getInstance().registerNativeResource(new SecretKeyFactoryResource(secretKeyGen)).getResourceId();

		} catch (NoSuchAlgorithmException e) {
			// A listed name the running provider lacks is reported the same way as an unknown
			// name, as -1.
			return -1;
		}
	}

	/**
	 * Derives data from the given parameters.
	 * 
	 * @param algorithmId
	 *            The algorithm resource ID to be used for deriving the data.
	 * @param password
	 *            The password.
	 * @param passwordLen
	 *            The password length.
	 * @param salt
	 *            The salt.
	 * @param saltLen
	 *            The salt length.
	 * @param iterations
	 *            The number of iterations.
	 * @param keyLen
	 *            The size of the key.
	 * @return the Id of the SecretKey containing the data.
	 */
	public static int nativeGetKeyData(int algorithmId, byte[] password, int passwordLen, byte[] salt, int saltLen,
			int iterations, int keyLen) {
		NativeInterface ni = HIL.getInstance();
		// Marks the native caller as suspended while the derivation, which can take long for high
		// iteration counts, runs here.
		ni.notifySuspendStart();

		// Only the first passwordLen and saltLen bytes are refreshed and used.
		ni.refreshContent(password, 0, passwordLen);
		ni.refreshContent(salt, 0, saltLen);
		SecretKeyFactoryResource res = (SecretKeyFactoryResource) ni.getNativeResource(algorithmId).getResource();

		// The password bytes become chars through the default charset; keyLen is given in bits as
		// PBEKeySpec expects.
		final PBEKeySpec spec = new PBEKeySpec(new String(password, 0, passwordLen).toCharArray(),
				Arrays.copyOf(salt, saltLen), iterations, keyLen);
		try {
			final SecretKey secretKey = res.instance.generateSecret(spec);
			return ni.registerNativeResource(new SecretKeyResource(secretKey)).getResourceId();
		} catch (Exception e) {
			// Every failure, including a bad spec, reaches the caller as a NativeException with
			// error code 0.
			throw new NativeException(0, e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike, so the suspend started above is always ended.
			ni.notifySuspendEnd();
		}
	}

	/**
	 * Returns the close function id.
	 * 
	 * @param nativeId
	 *            the native id
	 * 
	 * @return the close function id
	 */
	public static int nativeGetCloseId(int nativeId) {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}
}
