/*
 * Backs native X.509 certificate calls with java.security.cert, parsing the encoded certificate
 * bytes again on each call. Results go back as status codes, byte counts or HIL resource ids.
 * getKeyData registers a certificate's public key as a public-only key pair, and verify checks a
 * certificate's signature against such a key by its id. Path validation keeps state:
 * newCertPathValidator creates a CPV resource, appendTrustedCertificate and appendCertToPath fill
 * it, validateCertPath runs PKIX on it, and closeCertPathValidator unregisters it.
 */
package com.fenreren.support.security.natives;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.NativeException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class X509CertSupportNatives {

	/**
	 * Negative status codes are returned in place of exceptions, and J_SEC_NO_ERROR (0) means
	 * success.
	 */
	private static final int SIGNATURE_EXCEPTION = -1;
	private static final int CERTIFICATE_EXCEPTION = -2;
	private static final int NO_SUCH_ALGORITHM_EXCEPTION = -3;
	private static final int INVALID_KEY_EXCEPTION = -4;

	private static final String X509 = "X.509";

	protected static final int J_SEC_NO_ERROR = 0;

	protected static final int J_UNKNOWN_ERROR = -202;

	/**
	 * checkValidity returns these two codes for the two time-window failures. J_UNKNOWN_ERROR is
	 * carried in the NativeException for any other parse or stream error.
	 */
	protected static final int J_X509_CERT_EXPIRED_ERROR = -11;

	protected static final int J_X509_CERT_NOT_YET_VALID_ERROR = -12;



	public static int parse(byte[] cert, int off, int len) {
		return J_SEC_NO_ERROR;
	}

	public static int getKeyData(byte[] cert, int certLen) throws NativeException {

		CertificateFactory certificateFactory;
		try {
			certificateFactory = CertificateFactory.getInstance(X509);
			// Only the public key of the parsed certificate is kept; it is wrapped as a key pair
			// with a null private half, the same resource type the key factory produces.
			Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
			PublicKey key = certificate.getPublicKey();
			return HIL.getInstance().registerNativeResource(new KeyPairResource(new KeyPair(key, null)))
					.getResourceId();
		} catch (CertificateException e) {
			throw new NativeException(0, null, e);
		}
	}

	/**
	 * nativeId has to name a KeyPairResource with a public half, such as one from getKeyData. Each
	 * checked failure maps to its own negative code, except NoSuchProviderException, which is
	 * thrown as NativeException with code -1.
	 */
	public static int verify(byte[] cert, int certLength, int nativeId) throws NativeException {
		CertificateFactory certificateFactory;
		try {
			certificateFactory = CertificateFactory.getInstance(X509);
			Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
			KeyPairResource res = (KeyPairResource) HIL.getInstance().getNativeResource(nativeId).getResource();
			certificate.verify(res.instance.getPublic());
			return J_SEC_NO_ERROR;
		} catch (SignatureException e) {
			return SIGNATURE_EXCEPTION;
		} catch (CertificateException e) {
			return CERTIFICATE_EXCEPTION;
		} catch (InvalidKeyException e) {
			return INVALID_KEY_EXCEPTION;
		} catch (NoSuchAlgorithmException e) {
			return NO_SUCH_ALGORITHM_EXCEPTION;
		} catch (NoSuchProviderException e) {
			throw new NativeException(-1, e.getMessage());
		}

	}

	public static int getX500PrincipalData(byte[] cert, int certLen, byte[] principalData, int principalDataLength,
			boolean getIssuer) throws NativeException {
		try {
			// Only the first certLen bytes are refreshed and parsed.
			HIL.getInstance().refreshContent(cert, 0, certLen);

			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509")
					.generateCertificate(new ByteArrayInputStream(cert, 0, certLen));
			X500Principal principal = getIssuer ? certificate.getIssuerX500Principal()
					: certificate.getSubjectX500Principal();
			// principalData has to hold the whole DER name, since a shorter buffer makes arraycopy
			// throw IndexOutOfBoundsException, which is rethrown as NativeException. The return
			// value is the number of bytes written, for example 52 for a 52-byte encoded name.
			byte[] der = principal.getEncoded();
			int length = der.length;
			System.arraycopy(der, 0, principalData, 0, length);
			HIL.getInstance().flushContent(principalData, 0, length);
			return length;
		} catch (CertificateException | IndexOutOfBoundsException e) {
			throw new NativeException(0, e.getMessage(), e);
		}
	}

	public static int nativeGetCloseKeyId() {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	public static int checkValidity(byte[] cert, int certLen) throws NativeException {
		// try-with-resources closes the stream, and an IOException from it takes the unknown-error
		// path.
		try (ByteArrayInputStream certificateIn = new ByteArrayInputStream(cert)) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("x509");
			Certificate certificate = certificateFactory.generateCertificate(certificateIn);
			X509Certificate x509Certificate = (X509Certificate) certificate;
			// The check runs against the current clock: an expired certificate yields -11 and a
			// not-yet-valid one yields -12.
			x509Certificate.checkValidity();
			return J_SEC_NO_ERROR;
		} catch (CertificateExpiredException e) {
			return J_X509_CERT_EXPIRED_ERROR;
		} catch (CertificateNotYetValidException e) {
			return J_X509_CERT_NOT_YET_VALID_ERROR;
		} catch (IOException | CertificateException e) {
			throw new NativeException(J_UNKNOWN_ERROR, e.getMessage(), e);
		}
	}

	public static int newCertPathValidator() {
		// Each call creates an empty validator with its own anchors and path, so several
		// validations can be built independently by id.
		return HIL.getInstance().registerNativeResource(new CPV()).getResourceId();
	}

	public static int appendTrustedCertificate(int cpv, byte[] x509) {
		try {
			((CPV) HIL.getInstance().getNativeResource(cpv).getResource())
					.appendTrustedCertificate(loadCertificate(x509));
			return J_SEC_NO_ERROR;
		} catch (CertificateException e) {
			return SIGNATURE_EXCEPTION;
		}
	}

	/**
	 * true means the path is appended starting from the target certificate and moving toward the
	 * trust anchor, which is the order a PKIX CertPath lists.
	 */
	public static boolean expectForwardCertPath() {
		return true;
	}

	/**
	 * Certificates are kept in call order, so the first one appended is the first in the CertPath.
	 */
	public static int appendCertToPath(int cpv, byte[] x509) {
		try {
			((CPV) HIL.getInstance().getNativeResource(cpv).getResource()).appendCertToPath(loadCertificate(x509));
			return J_SEC_NO_ERROR;
		} catch (CertificateException e) {
			return SIGNATURE_EXCEPTION;
		}
	}

	public static int validateCertPath(int cpv) throws GeneralSecurityException {
		// The lookup is outside the inner try, so a bad id fails before the suspend notification
		// starts.
		CPV certPathValidator = (CPV) HIL.getInstance().getNativeResource(cpv).getResource();
		try {
			// The suspend notification wraps only validate, and the inner finally ends it even
			// when validation throws.
			HIL.getInstance().notifySuspendStart();
			try {
				certPathValidator.validate();
			} finally {
				HIL.getInstance().notifySuspendEnd();
			}
			return J_SEC_NO_ERROR;
		} catch (CertPathValidatorException e) {
			return SIGNATURE_EXCEPTION;
		}
	}

	public static void closeCertPathValidator(int cpv) {
		HIL.getInstance().unregisterNativeResource(cpv);
	}

	private static X509Certificate loadCertificate(byte[] cert) throws CertificateException {
		// The whole array is refreshed before parsing, and the cast holds for certificates
		// returned by an X.509 factory.
		HIL.getInstance().refreshContent(cert);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("x509");
		Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
		return (X509Certificate) certificate;
	}

	/**
	 * Collects trust anchors and path certificates across separate native calls until validate
	 * reads them; close has nothing to release.
	 */
	private static class CPV implements Closeable {
		private final List<TrustAnchor> trustAnchors = new ArrayList<>();
		private final List<X509Certificate> certPath = new ArrayList<>();

		CPV() {
		}

		void appendTrustedCertificate(X509Certificate cert) {
			// The null second argument means the anchor carries no name constraints.
			this.trustAnchors.add(new TrustAnchor(cert, null));
		}

		void appendCertToPath(X509Certificate cert) {
			this.certPath.add(cert);
		}

		public void validate() throws GeneralSecurityException {

			CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

			CertificateFactory certificateFactory = CertificateFactory.getInstance("x509");
			CertPath certpath = certificateFactory.generateCertPath(this.certPath);
			PKIXParameters params = new PKIXParameters(new HashSet<>(this.trustAnchors));
			// Revocation checking is off, so no CRL or OCSP lookup is attempted; the other PKIX
			// checks still run.
			params.setRevocationEnabled(false);
			cpv.validate(certpath, params);

		}

		@Override
		public void close() throws IOException {
		}
	}

}
