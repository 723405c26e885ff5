package com.fenreren.support.security.signature;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.KeyPairResource;
import com.bravetor.security.util.DerOutputStream;
import com.bravetor.security.util.DerValue;

import ej.sni.NativeException;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * Static signature entry points that take digests already computed by the caller and sign or
 * verify them with a digest-less algorithm.
 */
public class NativeSignatureSpi {

	/**
	 * Each constant registers itself as a native resource when the enum is initialized, so its id
	 * is fixed for the enum's lifetime.
	 */
	enum SignatureAlgorithm implements Closeable {

		/**
		 * For RSA the digest is wrapped in a DER DigestInfo carrying this OID before raw signing;
		 * for ECDSA the OID is null and the bare digest is signed.
		 */
		SHA256WITH_RSA("SHA256withRSA", "NONEwithRSA", "SHA-256", com.bravetor.security.util.ObjectIdentifier.newInternal(new int[] { 2, 16, 840, 1, 101, 3, 4, 2, 1 })),
		SHA256WITH_ECDSA("SHA256withECDSA", "NoneWithECDSA", "SHA-256", null);

		final int id;
		final String digest;
		final String algorithm;
		final String skipDigestSignatureAlg;
		final com.bravetor.security.util.ObjectIdentifier digestOid;

		SignatureAlgorithm(String algorithm, String skipDigestSignatureAlg, String digest, com.bravetor.security.util.ObjectIdentifier digestOid) {
			this.algorithm = algorithm;
			this.skipDigestSignatureAlg = skipDigestSignatureAlg;
			this.digestOid = digestOid;
			this.digest = digest;
			id = HIL.getInstance().registerNativeResource(this).getResourceId();
		}

		@Override
		public void close() throws IOException {
			// Closing a constant unregisters its id, after which nativeGetAlgorithmDescription
			// still returns that stale id. The constant is its own resource, so it holds nothing
			// else to close.
			HIL.getInstance().unregisterNativeResource(id);
		}

		protected boolean verify(PublicKey pubKey, byte[] sigBytes, int sigLen, byte[] tbsBytes)
				throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
			Signature sig = Signature.getInstance(skipDigestSignatureAlg);
			sig.initVerify(pubKey);
			byte[] _tbsBytes = tbsBytes;

			// Only RSA needs DigestInfo encoding; ECDSA signs the digest bytes directly.
			if (digestOid != null) {
				_tbsBytes = encodeDigest(digestOid, _tbsBytes);
			}

			sig.update(_tbsBytes, 0, _tbsBytes.length); // the input is already a digest

			return sig.verify(sigBytes, 0, sigLen);
		}

		protected byte[] sign(PrivateKey privateKey, byte[] tbsBytes)
				throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
			Signature sig = Signature.getInstance(skipDigestSignatureAlg);
			sig.initSign(privateKey);

			byte[] _tbsBytes = tbsBytes;

			if (digestOid != null) {
				_tbsBytes = encodeDigest(digestOid, _tbsBytes);
			}

			sig.update(_tbsBytes, 0, _tbsBytes.length); // the input is already a digest

			return sig.sign();
		}


		/**
		 * Builds SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING digest }, the DigestInfo layout
		 * expected inside an RSA signature.
		 */
		private static byte[] encodeDigest(com.bravetor.security.util.ObjectIdentifier objectIdentifier, byte[] digestedHash) throws IOException {
			DerOutputStream digestInfo = new DerOutputStream();
			try (DerOutputStream algorithmIdentifier = new DerOutputStream()) {
				DerOutputStream oidAndParameters = new DerOutputStream();
				oidAndParameters.putOID(objectIdentifier);
				oidAndParameters.putNull();
				// 0x30 is the DER SEQUENCE tag
				algorithmIdentifier.write((byte) 0x30, oidAndParameters);
				digestInfo.write(algorithmIdentifier.toByteArray());
			}
			digestInfo.putOctetString(digestedHash);
			return new DerValue((byte) 0x30, digestInfo.toByteArray()).toByteArray();
		}
	}

	/**
	 * @param algorithm      the algorithm name.
	 * @param digestBuf_ret  the digest name.
	 * @param digestBuf_size the digest size.
	 * @return the native resource id.
	 */
	public static int nativeGetAlgorithmDescription(byte[] algorithm, byte[] digestBuf_ret, int digestBuf_size) {
		int resourceId = -1;

		HIL.getInstance().refreshContent(algorithm);
		// The name arrives padded from a native buffer, so it is trimmed before exact matching.
		String alg = new String(algorithm).trim();
		for (SignatureAlgorithm signatureAlgorithm : SignatureAlgorithm.values()) {
			if (signatureAlgorithm.algorithm.equals(alg)) {
				resourceId = signatureAlgorithm.id;
				byte[] digest = signatureAlgorithm.digest.getBytes();
				// The copy is cut at digestBuf_size; with no terminator written, a "SHA-256" name
				// of 7 bytes in a 16-byte buffer leaves the rest unchanged.
				System.arraycopy(digest, 0, digestBuf_ret, 0, Math.min(digest.length, digestBuf_size));
				HIL.getInstance().flushContent(digestBuf_ret);
				break;
			}
		}
		// Stays -1 when no constant matches the name.
		return resourceId;
	}

	/**
	 * Verifies the specified signature for the given data hash.
	 * @param algorithmResourceId the algorithm resource id.
	 * @param signature           the signature to verify.
	 * @param signatureSize       the number of signature bytes.
	 * @param keyPairId           the id of the resource.
	 * @param digest              the digest content.
	 * @param digestSize          the digest content size.
	 * @return true if OK.
	 */
	public static boolean nativeVerify(int algorithmResourceId, byte[] signature, int signatureSize, int keyPairId,
			byte[] digest, int digestSize) {
		NativeInterface ni = HIL.getInstance();
		// Marks the call as suspended while verification runs; the finally block ends it on every
		// return path.
		ni.notifySuspendStart();
		KeyPairResource res = (KeyPairResource) ni.getNativeResource(keyPairId).getResource();
		PublicKey pubKey = res.instance.getPublic();
		SignatureAlgorithm sigAlg = (SignatureAlgorithm) ni.getNativeResource(algorithmResourceId).getResource();
		try {
			boolean result = true;

			try {
				// sigLen limits how many signature bytes are read; digestSize is not used, so the
				// whole digest array is signed over.
				result = sigAlg.verify(pubKey, signature, signatureSize, digest);
			} catch (NoSuchAlgorithmException | IOException e) {
				throw new NativeException(0, e.getMessage(), e);
			} catch (GeneralSecurityException e) {
				// Key or signature format errors count as a failed verification rather than an
				// exception.
				result = false;
			}

			return result;
		} finally {
			ni.notifySuspendEnd();
		}
	}

	/**
	 * Sign a digest with a native algorithm.
	 * @param algorithmResourceId the algorithm resource id used to sign in the
	 *                            implementation.
	 * @param signatureBytes      the signature to write to.
	 * @param signatureSize       the maximum number of bytes to write.
	 * @param keyPairId           the resource id.
	 * @param digest              the digest content.
	 * @param digestSize          the digest size.
	 * @return the number of bytes written.
	 */
	public static int nativeSign(int algorithmResourceId, byte[] signatureBytes, int signatureSize, int keyPairId,
			byte[] digest, int digestSize) {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		KeyPairResource res = (KeyPairResource) ni.getNativeResource(keyPairId).getResource();
		PrivateKey privKey = res.instance.getPrivate();
		SignatureAlgorithm sigAlg = (SignatureAlgorithm) ni.getNativeResource(algorithmResourceId).getResource();
		try {
			int ret = 0;
			try {
				byte[] sig = sigAlg.sign(privKey, digest);
				// The caller's buffer must hold the whole signature; signatureSize is not checked.
				System.arraycopy(sig, 0, signatureBytes, 0, sig.length);
				ret = sig.length;
				ni.flushContent(signatureBytes);
			} catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException | IOException e) {
				throw new NativeException(0, e.getMessage(), e);
			}
			return ret;
		} finally {
			ni.notifySuspendEnd();
		}

	}

	/**
	 * retrieve the native algorithm OID from the specified algorithm.
	 * @param algorithm the algorithm.
	 * @param oidBuf    the oid buffer to write in.
	 * @param oidSize   the expected OID buffer size.
	 * @throws NativeException          if error occurred.
	 * @throws NoSuchAlgorithmException when the specified algorithm is unknown.
	 */
	public static void getAlgOID(byte[] algorithm, byte[] oidBuf, int oidSize)
			throws NativeException, NoSuchAlgorithmException {
		HIL.getInstance().refreshContent(algorithm);
		String alg = new String(algorithm).trim();
		AlgorithmId algorithmId = AlgorithmId.get(alg);
		ObjectIdentifier oid = algorithmId.getOID();
		byte[] bytes = oid.toString().getBytes();
		System.arraycopy(bytes, 0, oidBuf, 0, bytes.length);
		// Writes a NUL terminator after the dotted OID string, so oidBuf needs one byte more than
		// the string length.
		oidBuf[bytes.length] = 0;
		HIL.getInstance().flushContent(oidBuf);

	}
}
