/*
 * Serves native calls for a mock external key store. Each call turns C-string byte arrays into
 * Java strings and forwards them to the ExternalKeyStore singleton. Results go back as int codes,
 * as C strings written into caller buffers, or as resource ids. Keys, certificates, chains and key
 * entries being built are wrapped in Closeable resources registered with the HIL instance, and
 * later calls refer to them only by the returned id. Most store calls sit between
 * notifySuspendStart and a notifySuspendEnd in a finally block, so each start is paired with an
 * end even when an exception escapes. A key entry is opened from data or from a key id, filled
 * with certificates by index, and written to the store by closeKeyEntry.
 */
package ej.crypto.sni;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.CertificateChainResource;
import com.fenreren.support.security.hil.resource.CertificateResource;
import com.fenreren.support.security.hil.resource.KeyEntryResource;
import com.fenreren.support.security.hil.resource.KeyEntryResourceWithPassword;
import com.fenreren.support.security.hil.resource.KeyPairResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.crypto.mock.ExternalKeyStore;
import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Harness natives for external key stores.
 * <p>
 * The API is defined in the class {@code ej.crypto.mock.ExternalKeyStore}.
 */
public class ExternalKeyStoreNatives {

	// the type of the key
	private static final int KEY_TYPE_PRIVATE = 1;
	/**
	 * Codes returned by getKeyType; the private code wins when a key pair holds both halves.
	 */
	private static final int KEY_TYPE_PUBLIC = 2;
	private static final int KEY_TYPE_SECRET = 3;
	// the type of entry in the keystore
	private static final int ENTRY_TYPE_CERTIFICATE = 0;
	/**
	 * Codes returned by getEntryType; ERROR (-1) is kept distinct from both.
	 */
	private static final int ENTRY_TYPE_KEY = 1;
	// success code
	private static final int SUCCESS = 0;
	// error code
	private static final int ERROR = -1;

	/**
	 * Read once at class initialisation from a system property; when true, logException and the
	 * unsupported-key branch print to System.out.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("ej.crypto.mock.keystore.debug"); //$NON-NLS-1$

	/**
	 * Only static natives, so no instances are made.
	 */
	private ExternalKeyStoreNatives() {
	}

	// ------------------------------------------------------------------------
	// External Key Store Management
	// ------------------------------------------------------------------------

	public static void login(char[] passwordContent) throws NativeIOException {
		// A non-null password array is passed to refreshContent before the store reads it; a null
		// password skips this and goes to login unchanged.
		if (passwordContent != null) {
			HIL.getInstance().refreshContent(passwordContent);
		}

		HIL.getInstance().notifySuspendStart();
		try {
			ExternalKeyStore.getInstance().login(passwordContent);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logException(e);
			// Unlike the other natives, login reports failure by throwing a NativeIOException
			// carrying ERROR rather than by returning a code.
			throw new NativeIOException(ERROR, "An error occurred with login", e); //$NON-NLS-1$
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	// ------------------------------------------------------------------------
	// Methods for listing keystore aliases
	// ------------------------------------------------------------------------

	public static int size() {
		try {
			// The count defines the index range 0 to size() - 1 that getAlias expects.
			return ExternalKeyStore.getInstance().aliases().size();
		} catch (KeyStoreException e) {
			// A store failure becomes an unchecked IllegalStateException, so the caller gets no
			// error code here.
			throw new IllegalStateException(e);
		}
	}

	public static int getAlias(int index, byte[] targetContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			// The index is not range-checked here, so a value outside 0 to size() - 1 fails inside
			// get rather than returning ERROR.
			final String alias = ExternalKeyStore.getInstance().aliases().get(index);
			// Returns SUCCESS when the alias fits, or ERROR when it does not; for example, the
			// alias "key1" needs a buffer of at least 5 bytes.
			return sniToCString(alias, targetContent);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	// ------------------------------------------------------------------------
	// Methods of KeyStore class
	// ------------------------------------------------------------------------

	public static boolean containsAlias(byte[] aliasBytes) {
		try {
			final String alias = SNI.toJavaString(aliasBytes);
			return ExternalKeyStore.getInstance().aliases().contains(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getKeyId(byte[] aliasBytes, char[] passwordContent) {
		if (passwordContent != null) {
			HIL.getInstance().refreshContent(passwordContent);
		}

		HIL.getInstance().notifySuspendStart();
		final Key key;
		try {
			// The password may be null; it is handed to the store as is.
			key = ExternalKeyStore.getInstance().getKey(SNI.toJavaString(aliasBytes), passwordContent);
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			logException(e);
			// Returning from inside the try still runs the finally block, so the suspend end
			// happens on this path too.
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}

		final Closeable nativeResource;
		// A private key is stored as a KeyPair with a null public half, and a public key with a
		// null private half. getKeyType, getKeyAlgorithm and getKey tell them apart by which half
		// is non-null.
		if (key instanceof PrivateKey) {
			nativeResource = new KeyPairResource(new KeyPair(/* PuKey= */ null, (PrivateKey) key));
		} else if (key instanceof PublicKey) {
			nativeResource = new KeyPairResource(new KeyPair((PublicKey) key, /* PrKey= */ null));
		} else if (key instanceof SecretKey) {
			nativeResource = new SecretKeyResource((SecretKey) key);
		} else {
			// Reached for a null key, for example an unknown alias, and for any key class other
			// than the three handled above.
			if (DEBUG) {
				System.out.println("Unsupported Key Type: " + ((key != null) ? key.getClass().getName() : "null")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return ERROR;
		}

		// The id returned is what getKeyType, getKeyAlgorithm and openKeyEntryWithNativeId accept.
		return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
	}

	public static int getKeyType(int keyResourceId) {
		final Closeable nativeResource = HIL.getInstance().getNativeResource(keyResourceId).getResource();
		if (nativeResource instanceof KeyPairResource) {
			final KeyPair keyPair = ((KeyPairResource) nativeResource).instance;
			if (keyPair.getPrivate() != null) {
				return KEY_TYPE_PRIVATE;
			} else if (keyPair.getPublic() != null) {
				return KEY_TYPE_PUBLIC;
			}
		} else if (nativeResource instanceof SecretKeyResource) {
			return KEY_TYPE_SECRET;
		}

		// Reached for a resource of another type, or for a pair whose halves are both null.
		throw new IllegalStateException();
	}

	public static void getKeyAlgorithm(int keyResourceId, byte[] targetContent) {
		final Closeable nativeResource = HIL.getInstance().getNativeResource(keyResourceId).getResource();

		String algoName = null;

		// Uses the same priority as getKeyType: the private half's algorithm is used before the
		// public one.
		if (nativeResource instanceof KeyPairResource) {
			final KeyPair keyPair = ((KeyPairResource) nativeResource).instance;
			PrivateKey privateKey;
			PublicKey publicKey;
			if ((privateKey = keyPair.getPrivate()) != null) {
				algoName = privateKey.getAlgorithm();
				sniToCString(algoName, targetContent);
				return;
			} else if ((publicKey = keyPair.getPublic()) != null) {
				algoName = publicKey.getAlgorithm();
				sniToCString(algoName, targetContent);
				return;
			}
		} else if (nativeResource instanceof SecretKeyResource) {
			final SecretKey key = ((SecretKeyResource) nativeResource).instance;
			algoName = key.getAlgorithm();
			sniToCString(algoName, targetContent);
			return;
		}

		throw new IllegalStateException();
	}

	public static int getCertificateHandle(byte[] aliasContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			final Certificate certificate;
			certificate = ExternalKeyStore.getInstance().getCertificate(SNI.toJavaString(aliasContent));
			if (certificate == null) {
				return ERROR;
			}

			// The resource holds the encoded bytes, so getCertificateSize and getCertificateData
			// read this copy rather than the store.
			final Closeable nativeResource = new CertificateResource(certificate.getEncoded());

			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (KeyStoreException | CertificateEncodingException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Callers use this length to size the buffer for getCertificateData.
	 */
	public static int getCertificateSize(int certificateResourceId) {
		return ((CertificateResource) HIL.getInstance().getNativeResource(certificateResourceId).getResource())
				.getEncoded().length;
	}

	public static void getCertificateData(int certificateResourceId, byte[] targetContent) {
		final byte[] encoded = ((CertificateResource) HIL.getInstance().getNativeResource(certificateResourceId)
				.getResource()).getEncoded();
		// Copies exactly encoded.length bytes; a target shorter than that makes arraycopy throw
		// before anything is flushed.
		System.arraycopy(encoded, 0, targetContent, 0, encoded.length);
		// flushContent runs only after the whole copy has succeeded.
		HIL.getInstance().flushContent(targetContent);
	}

	// ------------------------------------------------------------------------
	// Methods of CertificateChain class
	// ------------------------------------------------------------------------

	public static int getCertificateChainHandle(byte[] aliasContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			final Certificate[] chain = ExternalKeyStore.getInstance().getCertificateChain(SNI.toJavaString(aliasContent));
			// The store gives null when the alias has no chain, which is reported as ERROR.
			if (chain == null) {
				return ERROR;
			}

			final Closeable nativeResource = new CertificateChainResource(chain);

			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (KeyStoreException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	public static int getCertificateChainLength(int certificateChainResourceId) {
		return ((CertificateChainResource) HIL.getInstance().getNativeResource(certificateChainResourceId).getResource())
				.getSize();
	}

	public static int getCertificateFromChain(int certificateChainResourceId, int index) {
		// The certificate is looked up before suspend starts, so a bad id or index throws without
		// a suspend notification.
		final Certificate certificate = ((CertificateChainResource) HIL.getInstance()
				.getNativeResource(certificateChainResourceId).getResource()).getCertificate(index);
		HIL.getInstance().notifySuspendStart();

		// try-with-resources calls close on the new resource when the block exits, after its id
		// has been taken; the IOException catch is there because close may throw it.
		try (Closeable nativeResource = new CertificateResource(certificate.getEncoded())) {
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (CertificateEncodingException | IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	public static int closeCertificateChainHandle(int certificateChainResourceId) {
		// Always reports SUCCESS; nothing about the unregister outcome is checked here.
		HIL.getInstance().unregisterNativeResource(certificateChainResourceId);
		return SUCCESS;
	}

	// ------------------------------------------------------------------------
	// Methods of KeyEntry class
	// ------------------------------------------------------------------------

	public static int openKeyEntryWithData(byte[] aliasContent, byte[] keyContent, int chainLength) {
		HIL.getInstance().notifySuspendStart();
		// The key bytes and the chain length the caller announces are stored in the resource,
		// which insertCertificateInChain fills later. As in getCertificateFromChain, close runs
		// after the id is taken.
		try (Closeable nativeResource = new KeyEntryResource(SNI.toJavaString(aliasContent), keyContent, chainLength)) {
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	public static int openKeyEntryWithNativeId(byte[] aliasContent, int keyResourceId, char[] passwordContent, int chainLength) {
		// The key is resolved before the suspend starts, so a bad key id throws
		// IllegalStateException outside the suspend pair.
		final Key key = getKey(keyResourceId);
		HIL.getInstance().notifySuspendStart();
		try (Closeable nativeResource = new KeyEntryResourceWithPassword(SNI.toJavaString(aliasContent), key, passwordContent,
				chainLength)) {
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	public static int insertCertificateInChain(int keyEntryResourceId, int certificateIndex, byte[] certificateContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			// The lookup is inside the try, so the finally block still ends the suspend if the id
			// is unknown.
			final Closeable sniKeyEntry = HIL.getInstance().getNativeResource(keyEntryResourceId).getResource();
			// The entry's close runs when this block exits, on success and also after a parse
			// failure.
			try (Closeable keyEntry = sniKeyEntry) {
				final InputStream in = new ByteArrayInputStream(certificateContent);
				// The bytes must be one X.509 certificate; a parse failure is caught as
				// CertificateException and returns ERROR.
				final CertificateFactory certFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
				final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
				if (keyEntry instanceof KeyEntryResource) {
					final KeyEntryResource kEntry = (KeyEntryResource) keyEntry;
					kEntry.insertCertificateInChain(certificateIndex, cert);
				} else if (keyEntry instanceof KeyEntryResourceWithPassword) {
					final KeyEntryResourceWithPassword kEntry = (KeyEntryResourceWithPassword) keyEntry;
					kEntry.insertCertificateInChain(certificateIndex, cert);
				} else {
					// This exception is not caught below and reaches the caller, but the finally
					// block still ends the suspend.
					throw new IllegalStateException("Invalid key entry type"); //$NON-NLS-1$
				}
			}
		} catch (CertificateException | IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
		// Reached only when the parse and the insert both completed without an exception.
		return SUCCESS;
	}

	public static int closeKeyEntry(int keyEntryResourceId) {
		HIL.getInstance().notifySuspendStart();
		try {
			// Get the key entry
			final Closeable sniKeyEntry = HIL.getInstance().getNativeResource(keyEntryResourceId).getResource();
			try (Closeable keyEntry = sniKeyEntry) {
				if (keyEntry instanceof KeyEntryResource) {
					final KeyEntryResource kEntry = (KeyEntryResource) keyEntry;
					// The plain entry is stored without a password, while the variant below also
					// passes its stored password to the store.
					ExternalKeyStore.getInstance().setKeyEntry(kEntry.getAlias(), kEntry.getKey(),
							kEntry.getCertificateChain());
				} else if (keyEntry instanceof KeyEntryResourceWithPassword) {
					final KeyEntryResourceWithPassword kEntry = (KeyEntryResourceWithPassword) keyEntry;
					ExternalKeyStore.getInstance().setKeyEntry(kEntry.getAlias(), kEntry.getKey(), kEntry.getPassword(),
							kEntry.getCertificateChain());
				} else {
					throw new IllegalStateException("Invalid key entry type"); //$NON-NLS-1$
				}
				// Unregistering happens only after setKeyEntry succeeded, so a KeyStoreException
				// returns ERROR and leaves the entry registered under its id.
				HIL.getInstance().unregisterNativeResource(keyEntryResourceId);
			}
		} catch (KeyStoreException | IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
		return SUCCESS;
	}

	// ------------------------------------------------------------------------
	// Methods of CertificateEntry class
	// ------------------------------------------------------------------------

	public static int setCertificateEntry(byte[] aliasContent, byte[] certificateContent) {
		HIL.getInstance().notifySuspendStart();
		// The certificate is parsed before the alias is converted, so bad certificate bytes return
		// ERROR without touching the store.
		try (final InputStream in = new ByteArrayInputStream(certificateContent)) {
			final CertificateFactory certFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
			ExternalKeyStore.getInstance().setCertificateEntry(SNI.toJavaString(aliasContent), cert);
		} catch (CertificateException | KeyStoreException | IOException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
		return SUCCESS;
	}

	// ------------------------------------------------------------------------
	// Methods of KeyStore class
	// ------------------------------------------------------------------------

	public static int deleteEntry(byte[] aliasContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			// Any KeyStoreException from the delete is logged and returned as ERROR.
			ExternalKeyStore.getInstance().deleteEntry(SNI.toJavaString(aliasContent));
		} catch (KeyStoreException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
		return SUCCESS;
	}

	public static int getEntryType(byte[] aliasContent) {
		HIL.getInstance().notifySuspendStart();
		try {
			// Key entries are tested first, and the alias bytes are converted again for the second
			// test.
			if (ExternalKeyStore.getInstance().isKeyEntry(SNI.toJavaString(aliasContent))) {
				return ENTRY_TYPE_KEY;
			} else if (ExternalKeyStore.getInstance().isCertificateEntry(SNI.toJavaString(aliasContent))) {
				return ENTRY_TYPE_CERTIFICATE;
			} else {
				// An alias that is neither a key nor a certificate entry, including an unknown
				// one, gives ERROR.
				return ERROR;
			}
		} catch (KeyStoreException e) {
			logException(e);
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Example: "RSA" has 3 chars, so a 4-byte buffer passes the check (3 < 4) and a 3-byte buffer
	 * returns ERROR without writing.
	 */
	private static int sniToCString(final String value, byte[] targetContent) {
		// Compares the char count with the buffer size, keeping one byte for the terminator. Any
		// space needed for a multi-byte encoding is left to SNI.toCString.
		if (value == null || value.length() >= targetContent.length) {
			return ERROR;
		}
		SNI.toCString(value, targetContent);
		return SUCCESS;
	}

	/**
	 * Resolves a key resource id to one Key: the private half of a pair, else its public half,
	 * else the secret key. A pair with no halves, or any other resource type, throws
	 * IllegalStateException.
	 */
	private static Key getKey(int keyResourceId) {
		final Closeable nativeResource = HIL.getInstance().getNativeResource(keyResourceId).getResource();

		Key key = null;
		if (nativeResource instanceof KeyPairResource) {
			final KeyPair keyPair = ((KeyPairResource) nativeResource).instance;
			key = keyPair.getPrivate();
			if (key == null) {
				key = keyPair.getPublic();
				if (key == null) {
					throw new IllegalStateException();
				}
			}
		} else if (nativeResource instanceof SecretKeyResource) {
			key = ((SecretKeyResource) nativeResource).instance;
		} else {
			throw new IllegalStateException();
		}
		return key;
	}

	/**
	 * Exceptions are only printed when DEBUG is set; otherwise the caller sees just the ERROR
	 * code.
	 */
	private static void logException(Exception e) {
		if (DEBUG) {
			e.printStackTrace(System.out);
		}
	}
}
