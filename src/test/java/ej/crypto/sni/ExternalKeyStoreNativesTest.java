/*
 * Exercises the external key store natives over a test store whose path is set as a system
 * property before any test. After login with the password, aliases, keys, certificates and chains
 * are looked up by NUL-terminated alias and handed out as integer ids. Key entries are written by
 * opening an entry, inserting certificates into its chain and closing it. Certificate entries are
 * set and deleted in one call each.
 */
package ej.crypto.sni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.support.security.TestKeyStore;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The key store is read from its system properties once, on first use: this class is the only one
 * that uses it, and sets them first.
 */
class ExternalKeyStoreNativesTest {

	/**
	 * When this property is "true", a certificate-only entry such as trusted yields a public key
	 * id; without it, getKeyId gives -1 for that entry.
	 */
	private static final String PUBLIC_KEY_PROPERTY = "ej.crypto.mock.externalks.pub";

	@BeforeAll
	static void configure() throws Exception {
		// The path must be set before the first native call, because the store reads its
		// properties only then.
		System.setProperty("ej.crypto.mock.externalks.path", TestKeyStore.path().toString());
	}

	/** Each test starts from the file's content: writes stay in memory. */
	@BeforeEach
	void login() throws Exception {
		// Passes a copy, so whatever login does with its array, the shared PASSWORD constant stays
		// as it is for later calls.
		ExternalKeyStoreNatives.login(TestKeyStore.PASSWORD.clone());
	}

	@Test
	void refusesAWrongPassword() {
		// A wrong password fails with NativeIOException instead of a negative return value.
		assertThrows(NativeIOException.class, () -> ExternalKeyStoreNatives.login("wrong".toCharArray()));
	}

	@Test
	void listsAliases() {
		Set<String> aliases = new HashSet<>();
		byte[] alias = new byte[32];
		for (int i = 0; i < ExternalKeyStoreNatives.size(); i++) {
			// getAlias returns 0 on success and writes the alias as a NUL-terminated string into
			// the 32-byte buffer.
			assertEquals(0, ExternalKeyStoreNatives.getAlias(i, alias));
			aliases.add(SNI.toJavaString(alias));
		}
		// The store file holds exactly these six aliases.
		assertEquals(Set.of("ca", "leaf", "expired", "future", "secret", "trusted"), aliases);
		assertTrue(ExternalKeyStoreNatives.containsAlias(cString("leaf")));
	}

	@Test
	void loadsKeysWithTypeAndAlgorithm() {
		// Type codes as these tests see them: 1 for leaf's private key, 3 for the secret key, and
		// 2 for trusted's public key.
		assertKey("leaf", 1, "EC");
		assertKey("secret", 3, "AES");
		assertEquals(-1, ExternalKeyStoreNatives.getKeyId(cString("trusted"), TestKeyStore.PASSWORD.clone()));
		System.setProperty(PUBLIC_KEY_PROPERTY, "true");
		try {
			assertKey("trusted", 2, "EC");
		} finally {
			System.clearProperty(PUBLIC_KEY_PROPERTY);
		}
	}

	@Test
	void readsCertificatesAndChains() throws Exception {
		byte[] ca = TestKeyStore.certificate("ca");
		// The trusted entry holds the ca certificate, so its data must equal ca's bytes.
		int certificateId = ExternalKeyStoreNatives.getCertificateHandle(cString("trusted"));
		assertArrayEquals(ca, certificateData(certificateId));

		int chainId = ExternalKeyStoreNatives.getCertificateChainHandle(cString("leaf"));
		// The leaf chain has two certificates: index 0 is leaf and index 1 is its issuer, ca.
		assertEquals(2, ExternalKeyStoreNatives.getCertificateChainLength(chainId));
		assertArrayEquals(TestKeyStore.certificate("leaf"), certificateData(ExternalKeyStoreNatives.getCertificateFromChain(chainId, 0)));
		assertArrayEquals(ca, certificateData(ExternalKeyStoreNatives.getCertificateFromChain(chainId, 1)));
		assertEquals(0, ExternalKeyStoreNatives.closeCertificateChainHandle(chainId));
		// A certificate-only entry has no chain, so -1.
		assertEquals(-1, ExternalKeyStoreNatives.getCertificateChainHandle(cString("trusted")));
	}

	@Test
	void writesKeyAndCertificateEntries() throws Exception {
		byte[] leaf = TestKeyStore.certificate("leaf");
		byte[] ca = TestKeyStore.certificate("ca");
		int keyId = ExternalKeyStoreNatives.getKeyId(cString("leaf"), TestKeyStore.PASSWORD.clone());
		// Opens a key entry named copy from an existing native key id; the last argument is 2
		// here, where two certificates are inserted, and 1 below, where one is.
		int entryId = ExternalKeyStoreNatives.openKeyEntryWithNativeId(cString("copy"), keyId, TestKeyStore.PASSWORD.clone(), 2);
		assertEquals(0, ExternalKeyStoreNatives.insertCertificateInChain(entryId, 0, leaf));
		assertEquals(0, ExternalKeyStoreNatives.insertCertificateInChain(entryId, 1, ca));
		// Three bytes are not a certificate, so the insert is refused with -1.
		assertEquals(-1, ExternalKeyStoreNatives.insertCertificateInChain(entryId, 1, new byte[] { 1, 2, 3 }));
		// Closing the entry completes it; from then on getEntryType reports 1 and the key is
		// readable like any stored key.
		assertEquals(0, ExternalKeyStoreNatives.closeKeyEntry(entryId));
		assertEquals(1, ExternalKeyStoreNatives.getEntryType(cString("copy")));
		assertKey("copy", 1, "EC");

		// Here the key arrives as encrypted private-key data instead of a native key id.
		entryId = ExternalKeyStoreNatives.openKeyEntryWithData(cString("protected"), protect(TestKeyStore.load()), 1);
		assertEquals(0, ExternalKeyStoreNatives.insertCertificateInChain(entryId, 0, leaf));
		assertEquals(0, ExternalKeyStoreNatives.closeKeyEntry(entryId));
		assertEquals(1, ExternalKeyStoreNatives.getEntryType(cString("protected")));
		assertKey("protected", 1, "EC");

		assertEquals(0, ExternalKeyStoreNatives.setCertificateEntry(cString("another"), ca));
		// Type 0 is what a certificate entry reports, and -1 after deletion means the alias is
		// gone.
		assertEquals(0, ExternalKeyStoreNatives.getEntryType(cString("another")));
		assertEquals(0, ExternalKeyStoreNatives.deleteEntry(cString("another")));
		assertEquals(-1, ExternalKeyStoreNatives.getEntryType(cString("another")));
		assertEquals(-1, ExternalKeyStoreNatives.setCertificateEntry(cString("bad"), new byte[] { 1, 2, 3 }));
	}

	/** The leaf's private key, encrypted under the store password as PKCS#12 keeps it. */
	private static byte[] protect(KeyStore keyStore) throws Exception {
		PrivateKey key = (PrivateKey) keyStore.getKey("leaf", TestKeyStore.PASSWORD);
		String algorithm = "PBEWithSHA1AndDESede";
		Cipher cipher = Cipher.getInstance(algorithm);
		// The PBE parameters are an 8-byte all-zero salt and 1000 iterations;
		// cipher.getParameters() carries them into EncryptedPrivateKeyInfo, so the reader can
		// derive the same key from the password.
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(TestKeyStore.PASSWORD)),
				new PBEParameterSpec(new byte[8], 1000));
		return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
	}

	private static void assertKey(String alias, int type, String algorithm) {
		// Each lookup gets a fresh copy of the password.
		int keyId = ExternalKeyStoreNatives.getKeyId(cString(alias), TestKeyStore.PASSWORD.clone());
		assertEquals(type, ExternalKeyStoreNatives.getKeyType(keyId));
		byte[] name = new byte[16];
		ExternalKeyStoreNatives.getKeyAlgorithm(keyId, name);
		assertEquals(algorithm, SNI.toJavaString(name));
	}

	private static byte[] certificateData(int certificateId) {
		// Asks for the size first, so getCertificateData fills an array of exactly the
		// certificate's length and the result can be compared whole.
		byte[] data = new byte[ExternalKeyStoreNatives.getCertificateSize(certificateId)];
		ExternalKeyStoreNatives.getCertificateData(certificateId, data);
		return data;
	}

	private static byte[] cString(String alias) {
		// Appends the NUL the natives expect; getBytes uses the platform default charset, which is
		// enough for these ASCII aliases.
		return (alias + '\0').getBytes();
	}
}
