/*
 * Tests the native X.509 helpers on certificates from TestKeyStore. It covers key ids read from
 * certificates, signature checks against an issuer key, issuer and subject names, validity dates,
 * and path validation against a single trust anchor.
 */
package com.fenreren.support.security.natives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenreren.support.security.TestKeyStore;

import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class X509CertSupportNativesTest {

	@Test
	void verifiesASignedCertificateUnderItsIssuerOnly() throws Exception {
		byte[] ca = TestKeyStore.certificate("ca");
		byte[] leaf = TestKeyStore.certificate("leaf");
		// getKeyData gives a key id for the public key inside each certificate.
		int caKey = X509CertSupportNatives.getKeyData(ca, ca.length);
		int leafKey = X509CertSupportNatives.getKeyData(leaf, leaf.length);
		assertEquals(0, X509CertSupportNatives.verify(leaf, leaf.length, caKey));
		// ca signed the leaf, so the leaf's own key does not verify it and the result is -1.
		assertEquals(-1, X509CertSupportNatives.verify(leaf, leaf.length, leafKey));
	}

	@Test
	void readsIssuerAndSubject() throws Exception {
		byte[] leaf = TestKeyStore.certificate("leaf");
		byte[] name = new byte[256];
		// true reads the issuer and false the subject into the same buffer; the returned length
		// trims it for X500Principal.
		int length = X509CertSupportNatives.getX500PrincipalData(leaf, leaf.length, name, name.length, true);
		assertEquals(new X500Principal("CN=Test CA"), new X500Principal(Arrays.copyOf(name, length)));
		length = X509CertSupportNatives.getX500PrincipalData(leaf, leaf.length, name, name.length, false);
		assertEquals(new X500Principal("CN=Leaf"), new X500Principal(Arrays.copyOf(name, length)));
	}

	@ParameterizedTest
	@CsvSource({ "leaf, 0", "expired, -11", "future, -12" })
	void checksValidityDates(String alias, int expected) throws Exception {
		byte[] certificate = TestKeyStore.certificate(alias);
		assertEquals(expected, X509CertSupportNatives.checkValidity(certificate, certificate.length));
	}

	@Test
	void validatesAPathToItsAnchorOnly() throws Exception {
		assertEquals(0, validate("ca"));
		// expired did not sign the leaf, so with expired as the only anchor the path fails with
		// -1.
		assertEquals(-1, validate("expired"));
	}

	private static int validate(String anchor) throws Exception {
		// Each validator collects anchors and path certificates, is validated once, and is closed
		// after its result is read.
		int validator = X509CertSupportNatives.newCertPathValidator();
		X509CertSupportNatives.appendTrustedCertificate(validator, TestKeyStore.certificate(anchor));
		X509CertSupportNatives.appendCertToPath(validator, TestKeyStore.certificate("leaf"));
		int result = X509CertSupportNatives.validateCertPath(validator);
		X509CertSupportNatives.closeCertPathValidator(validator);
		return result;
	}
}
