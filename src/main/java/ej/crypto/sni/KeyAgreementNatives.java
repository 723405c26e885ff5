package ej.crypto.sni;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.SNI;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;

/**
 * Harness natives for key agreement.
 * <p>
 * The API is defined in the class {@link javax.crypto.KeyAgreement}.
 */
public class KeyAgreementNatives {

	private static final int ERROR = -1;

	private static final boolean DEBUG = Boolean.getBoolean("ej.crypto.mock.keyagreement.debug"); //$NON-NLS-1$

	/**
	 * Maps an algorithm name to its index, which is the id handed to native code. Entries are only
	 * ever appended, so an id stays valid for the life of the class.
	 */
	private static final List<String> ALGORITHMS = new ArrayList<>();

	private KeyAgreementNatives() {
	}

	// ------------------------------------------------------------------------
	// Common methods
	// ------------------------------------------------------------------------

	/**
	 * Gets the ID of the algorithm.
	 * <p>
	 * If the algorithm is not registered yet and is supported, it is registered.
	 *
	 * @param algorithmNameData
	 *            the algorithm name.
	 *
	 * @return the algorithm ID or <code>-1</code> if the algorithm is not
	 *         supported.
	 */
	public static int getAlgorithmId(byte[] algorithmNameData) {
		final String algorithmName = SNI.toJavaString(algorithmNameData);
		// Lookup and registration run under one lock, so two callers cannot register the same name
		// at two indices.
		synchronized (ALGORITHMS) {

			// if the algorithm is already registered returns its ID
			final int size = ALGORITHMS.size();
			for (int i = 0; i < size; i++) {
				final String current = ALGORITHMS.get(i);
				if (current.equals(algorithmName)) {
					return i;
				}
			}

			try {
				// Registers the name only if a provider supports it; the instance is created only
				// to probe for support.
				KeyAgreement.getInstance(algorithmName);
				ALGORITHMS.add(algorithmName);
				// size was read before add, so it equals the index of the new entry.
				return size;
			} catch (NoSuchAlgorithmException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				return ERROR;
			}
		}
	}

	/**
	 * Gets the maximum byte size of the secret generated for a specified
	 * algorithm.
	 *
	 * @param algorithmNameID
	 *            the ID of the algorithm name.
	 * @param privateKeyResourceID
	 *            the private key resource ID.
	 * @param publicKeyResourceID
	 *            the public key resource ID.
	 * 
	 * @return the maximum byte size of the secret for the specified algorithm.
	 */
	public static int getMaxSize(int algorithmNameID, int privateKeyResourceID, int publicKeyResourceID) {
		// This read is outside the lock; ids only come from getAlgorithmId, and an unknown id
		// throws IndexOutOfBoundsException.
		final String algorithm = ALGORITHMS.get(algorithmNameID);
		switch (algorithm) {
			case "ECDH": { //$NON-NLS-1$
				final ECPrivateKey key = (ECPrivateKey) getPrivateKey(privateKeyResourceID);
				// Rounds the curve order's bit length up to whole bytes, for example 256 bits
				// gives (256 + 7) / 8 = 32 and 521 bits gives 66.
				return (key.getParams().getOrder().bitLength() + Byte.SIZE - 1) / Byte.SIZE;
			}
			case "DH": { //$NON-NLS-1$
				final DHPrivateKey key = (DHPrivateKey) getPrivateKey(privateKeyResourceID);
				// The secret is as long as the prime p, for example 384 bytes for 3072 bits.
				return (key.getParams().getP().bitLength() + Byte.SIZE - 1) / Byte.SIZE;
			}
			default:
				// Any other algorithm gets 256 bytes, which is 2048 bits.
				return 256;
		}
	}

	/**
	 * Generates the shared secret.
	 *
	 * @param algorithmNameID
	 *            the ID of the algorithm name.
	 * @param privateKeyResourceID
	 *            The private key resource ID.
	 * @param publicKeyResourceID
	 *            The public key resource ID.
	 * @param dest
	 *            The array where the secret will be copied.
	 * 
	 * @return The size of the secret, or {@link KeyAgreementNatives#ERROR}
	 *         when the key exchange is not possible.
	 */
	public static int generateSecret(final int algorithmNameID,
			final int privateKeyResourceID,
			final int publicKeyResourceID,
			final byte[] dest) {
		// Only the private half of the first resource and the public half of the second are used.
		// Both ids must refer to KeyPairResource, or the cast throws before suspend starts.
		final PrivateKey privateKey = getPrivateKey(privateKeyResourceID);
		final KeyPairResource publicKeyPairResource = (KeyPairResource) HIL.getInstance()
				.getNativeResource(publicKeyResourceID)
				.getResource();
		final PublicKey publicKey = publicKeyPairResource.instance.getPublic();
		final String algorithm = ALGORITHMS.get(algorithmNameID);

		HIL.getInstance().notifySuspendStart();
		try {
			final KeyAgreement keyAgreement = KeyAgreement.getInstance(algorithm);
			keyAgreement.init(privateKey);
			keyAgreement.doPhase(publicKey, true);
			// dest must hold at least getMaxSize bytes; if it is too short, generateSecret throws
			// a ShortBufferException, which is caught and returns ERROR.
			final int length = keyAgreement.generateSecret(dest, 0);
			// Only the bytes that were written are flushed.
			HIL.getInstance().flushContent(dest, 0, length);
			return length;
		} catch (GeneralSecurityException | IllegalStateException | ProviderException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Returns the private half of the key pair registered under the id; any other resource throws
	 * ClassCastException.
	 */
	private static PrivateKey getPrivateKey(int keyPairResourceID) {
		final KeyPairResource keyPairResource = (KeyPairResource) HIL.getInstance().getNativeResource(keyPairResourceID).getResource();
		return keyPairResource.instance.getPrivate();
	}
}
