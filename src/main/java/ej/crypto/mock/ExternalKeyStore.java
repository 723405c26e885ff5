package ej.crypto.mock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Centralized hook between SNI methods and Java keystore.
 * 
 */
public class ExternalKeyStore {

	private static final String PROPERTY_PREFIX = "ej.crypto.mock.";
	private static final String EXTERNALKS_PATH_PROPERTY = PROPERTY_PREFIX + "externalks.path";
	private static final String EXTERNALKS_TYPE_PROPERTY = PROPERTY_PREFIX + "externalks.type";
	private static final String EXTERNALKS_PUBLIC_KEY_PROPERTY = PROPERTY_PREFIX + "externalks.pub";
	private static final String EXTERNALKS_TYPE_DEFAULT = "PKCS12";

	/**
	 * Created lazily by getInstance and never reset, so property changes after first use have no
	 * effect.
	 */
	private static ExternalKeyStore instance;

	private final KeyStore keyStore;
	private final Path keyStorePath;

	private ExternalKeyStore(String keyStoreType, Path keyStorePath) throws KeyStoreException {
		keyStore = KeyStore.getInstance(keyStoreType);
		this.keyStorePath = keyStorePath;
		// With no path the store is never loaded; reads return empty results and most operations
		// throw.
		if (keyStorePath == null) {
			System.out.println("WARNING: No External KeyStore configured for simulation. Defaults to empty keystore");
		}
	}

	/**
	 * Loads the external keystore.
	 * 
	 * @param password
	 *             the password used to check the integrity of the keystore
	 * @throws NoSuchAlgorithmException
	 *             when algorithm to check the integrity of the keystore cannot be found
	 * @throws CertificateException
	 *             if certificates in key store could not be loaded
	 * @throws IOException
	 *             if there is an I/O or format problem with the keystore data, if a password is required but not given,
	 *             or if the given password was incorrect. If the error is due to a wrong password, the cause field of
	 *             the IOException should be an UnrecoverableKeyException.
	 */
	public void login(char[] password) throws NoSuchAlgorithmException, CertificateException, IOException {
		// With no path configured login does nothing, leaving the keystore unloaded.
		if (keyStorePath == null) {
			return;
		}

		// The stream is closed even when load fails, for example on a wrong password.
		try (InputStream is = Files.newInputStream(keyStorePath)) {
			keyStore.load(is, password);
		}

	}

	/**
	 * Gets the aliases.
	 * 
	 * @return the aliases
	 * @throws KeyStoreException
	 *             if the keystore has not been loaded
	 */
	public List<String> aliases() throws KeyStoreException {
		// An unconfigured store reports no aliases instead of throwing; a configured one that was
		// never loaded throws here.
		return keyStorePath == null ? new ArrayList<>() : Collections.list(keyStore.aliases());
	}

	/**
	 * Gets Key from the keystore.
	 * 
	 * @param keyAlias
	 *             the alias of the key
	 * @param password
	 *             the password for recovering the key
	 * @return the retrieved key
	 * @throws UnrecoverableKeyException
	 *             if the key cannot be recovered
	 * @throws KeyStoreException
	 *             if no keystore is configured or it has not been loaded
	 * @throws NoSuchAlgorithmException
	 *             if the algorithm for recovering the key cannot be found
	 */
	public Key getKey(String keyAlias, char[] password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Fails with a KeyStoreException when no keystore path is configured.
		checkKeyStorePath();

		// as getKey() retrieves both secret and private keys, null is the expected value if no key matching alias is
		// available
		Key key = null;
		
		// A key that cannot be recovered with this password is treated as absent, so the
		// public-key fallback below can still run.
		try {
			key = keyStore.getKey(keyAlias, password);
		} catch (UnrecoverableKeyException e) {
			// No Key Found
		}

		// retrieve public key if it has been previously stored in keystore and property EXTERNALKS_PUBLIC_KEY_PROPERTY
		// is set.
		// note : keystore typically stores private keys (or secret keys) but is not practical for storing only public
		// keys.
		if (key == null && Boolean.getBoolean(EXTERNALKS_PUBLIC_KEY_PROPERTY)) {
			Certificate certificate = getCertificate(keyAlias);
			// An alias with no certificate leaves the result null.
			key = (certificate == null) ? null : certificate.getPublicKey();
		}
		return key;
	}

	/**
	 * Gets Certificates from the keystore.
	 * 
	 * @param alias
	 *             the alias of the certificate
	 * @return the retrieved certificate
	 * @throws KeyStoreException
	 *             if the keystore has not been loaded
	 */
	public Certificate getCertificate(String alias) throws KeyStoreException {
		// Unlike the other accessors this skips the path check, so without a configured path it
		// fails as an unloaded keystore.
		return keyStore.getCertificate(alias);
	}

	/**
	 * Gets CertificateChain from the keystore.
	 * 
	 * @param certificateAlias
	 *             the alias of the certificate chain
	 * @return the retrieved certificate chain
	 * @throws KeyStoreException
	 *             if no keystore is configured or it has not been loaded
	 */
	public Certificate[] getCertificateChain(String certificateAlias) throws KeyStoreException {
		checkKeyStorePath();
		return keyStore.getCertificateChain(certificateAlias);
	}

	/**
	 * Writes a Key to the keystore.
	 * 
	 * @param keyAlias
	 *             the alias of the key
	 * @param key
	 *             the protected key
	 * @param chain
	 *             the certificate chain
	 * @throws KeyStoreException
	 *             if no keystore is configured or the operation fails
	 */
	public void setKeyEntry(String keyAlias, byte[] key, Certificate[] chain) throws KeyStoreException {
		checkKeyStorePath();
		// Changes stay in memory; nothing here writes the keystore back to its file.
		keyStore.setKeyEntry(keyAlias, key, chain);
	}

	/**
	 * Writes a Key to the keystore.
	 * 
	 * @param keyAlias
	 *             the alias of the key
	 * @param key
	 *             the key
	 * @param password
	 *             the password protecting the key
	 * @param chain
	 *             the certificate chain
	 * @throws KeyStoreException
	 *             if no keystore is configured or the operation fails
	 */
	public void setKeyEntry(String keyAlias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		checkKeyStorePath();
		keyStore.setKeyEntry(keyAlias, key, password, chain);
	}

	/**
	 * Writes a Certificate to the keystore
	 * 
	 * @param certificateAlias
	 *             the alias of the certificate
	 * @param cert
	 *             the certificate
	 * @throws KeyStoreException
	 *             if no keystore is configured or the operation fails
	 */
	public void setCertificateEntry(String certificateAlias, Certificate cert) throws KeyStoreException {
		checkKeyStorePath();
		keyStore.setCertificateEntry(certificateAlias, cert);
	}

	/**
	 * Deletes the keystore entry that belongs to the given alias.
	 * 
	 * @param alias
	 *             the alias of the entry
	 * @throws KeyStoreException
	 *             if no keystore is configured or the entry cannot be removed
	 */
	public void deleteEntry(String alias) throws KeyStoreException {
		checkKeyStorePath();
		keyStore.deleteEntry(alias);
	}

	/**
	 * Determines if the keystore entry that belongs to the given alias is a key entry.
	 * 
	 * @param alias
	 *             the alias of the entry
	 * @throws KeyStoreException
	 *             if no keystore is configured or it has not been loaded
	 * @return true if the given alias exists and contains a key
	 */
	public boolean isKeyEntry(String alias) throws KeyStoreException {
		checkKeyStorePath();
		return keyStore.isKeyEntry(alias);
	}

	/**
	 * Determines if the keystore entry that belongs to the given alias is a certificate entry.
	 * 
	 * @param alias
	 *             the alias of the entry
	 * @return true if the given alias exists and contains a certificate
	 * @throws KeyStoreException
	 *             if no keystore is configured or it has not been loaded
	 */
	public boolean isCertificateEntry(String alias) throws KeyStoreException {
		checkKeyStorePath();
		return keyStore.isCertificateEntry(alias);
	}

	/**
	 * Gets the shared instance, created from the system properties on first use.
	 * 
	 * @return the shared instance
	 * @throws KeyStoreException
	 *             if the configured keystore type is not available
	 */
	public static ExternalKeyStore getInstance() throws KeyStoreException {
		// Not synchronized, so concurrent first calls may each build an instance and only the last
		// one is kept.
		if (instance == null) {
			// The type defaults to PKCS12 when the property is unset.
			String keyStoreType = System.getProperty(EXTERNALKS_TYPE_PROPERTY, EXTERNALKS_TYPE_DEFAULT);

			String keyStorePathProp = System.getProperty(EXTERNALKS_PATH_PROPERTY, null);

			// An unset path property yields a null path, the unconfigured mode checked in the
			// methods above.
			instance = new ExternalKeyStore(keyStoreType, (keyStorePathProp == null ? null : Paths.get(keyStorePathProp)));
		}
		return instance;
	}

	/**
	 * Guard for operations that need a configured keystore; without a path they throw this
	 * KeyStoreException.
	 */
	private void checkKeyStorePath() throws KeyStoreException {
		if (keyStorePath == null) {
			throw new KeyStoreException("No External KeyStore configured for simulation");
		}
	}
}
