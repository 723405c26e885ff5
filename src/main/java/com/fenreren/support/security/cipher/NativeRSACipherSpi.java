package com.fenreren.support.security.cipher;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.Utils;
import com.fenreren.support.security.hil.resource.CipherResource;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.NativeException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * <p>
 * Native Services of the RSA cipher.
 * </p>
 *
 */
public class NativeRSACipherSpi {

	/**
	 * String used to pass the algorithm name of the java RSA Algorithm
	 */
	private final static String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding"; //$NON-NLS-1$
	/**
	 * These strings must match exactly what the native side sends, after trimming; any other
	 * spelling makes nativeGetTransformationDescription return -1.
	 */
	private final static String RSA_ECB_OAEP_SHA1_AND_MGF1_PADDING = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"; //$NON-NLS-1$
	private final static String RSA_ECB_OAEP_SHA256_AND_MGF1_PADDING = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"; //$NON-NLS-1$

	/*
	 * Padding type identifiers exchanged with the native side.
	 */
	private final static int PAD_PKCS1_TYPE = 0;
	/**
	 * The PKCS1 and OAEP values are written into the description by
	 * nativeGetTransformationDescription and read back as the padding argument of nativeInit, so
	 * both ends must agree on them.
	 */
	private final static int PAD_OAEP_MGF1_TYPE = 1;

	/*
	 * OAEP hash algorithm identifiers exchanged with the native side.
	 */
	private final static int OAEP_HASH_SHA_1_ALGORITHM = 0;
	/**
	 * Only meaningful when the padding is PAD_OAEP_MGF1_TYPE; nativeInit rejects any other value
	 * in that case.
	 */
	private final static int OAEP_HASH_SHA_256_ALGORITHM = 1;

	/**
	 * Describes the transformation String given as parameter.
	 * This method fills the array with the padding type (at offset 0)
	 * and the OAEP hash algorithm (at offset 4) associated to the transformation.
	 *
	 * @param transformationBytes The transformation string encapsulate in a byte array.
	 * @param out given by Java.
	 * @return 0 if the transformation is supported, -1 otherwise.
	 */
	public static int nativeGetTransformationDescription(byte[] transformationBytes, byte out[]) {
		// We assume out has a length of 8
		String theTransformation = new String(transformationBytes).trim();
		// The string is built with the platform default charset and trimmed, so trailing spaces or
		// padding in the native buffer do not prevent a match.
		if (RSA_ECB_PKCS1_PADDING.equals(theTransformation)) {
			Utils.writeInt(out, 0, PAD_PKCS1_TYPE);
			// PKCS1 has no hash, so 0 is written only to fill the second int of the 8-byte
			// description.
			Utils.writeInt(out, 4, 0);
		} else if (RSA_ECB_OAEP_SHA1_AND_MGF1_PADDING.equals(theTransformation)) {
			Utils.writeInt(out, 0, PAD_OAEP_MGF1_TYPE); // padding
			Utils.writeInt(out, 4, OAEP_HASH_SHA_1_ALGORITHM); // hash algorithm enum
		} else if (RSA_ECB_OAEP_SHA256_AND_MGF1_PADDING.equals(theTransformation)) {
			Utils.writeInt(out, 0, PAD_OAEP_MGF1_TYPE); // padding
			Utils.writeInt(out, 4, OAEP_HASH_SHA_256_ALGORITHM ); // hash algorithm enum
		} else {
			// Returning early skips the flush, so out is left untouched for an unsupported
			// transformation.
			return -1;
		}

		// The Java-side writes into out are only seen by the native caller after this flush.
		HIL.getInstance().flushContent(out);
		return 0;
	}

	/**
	 * It initialize the RSA Cipher in the Native by registering it
	 * @param transfId The id associated to the transformation
	 * @param decrypting The mode of the cipher (ENCRYPT or DECRYPT)
	 * @param keyId The native id of the RSA key pair.
	 * @param padding The padding : PKCS1 or OAEPMGF1
	 * @param hashAlgorithm If the padding is OAEPMGF1, the hash algorithm. Otherwise this value is ignored.
	 * @return The id of the Native Cipher register in NI.
	 */
	public static int nativeInit(int transfId, boolean decrypting, int keyId,
								 int padding, int hashAlgorithm) throws NativeException {

		// The keyId must name a KeyPairResource registered earlier; any other resource type fails
		// here with a ClassCastException.
		KeyPairResource keyPair = (KeyPairResource) HIL.getInstance().getNativeResource(keyId).getResource();
		// Always replaced below or the method throws, so the empty value never reaches
		// Cipher.getInstance.
		String stringTransf = ""; //$NON-NLS-1$
		if(padding == PAD_PKCS1_TYPE) {
			stringTransf = RSA_ECB_PKCS1_PADDING;
		}
		else if (padding == PAD_OAEP_MGF1_TYPE) {
			if (hashAlgorithm == OAEP_HASH_SHA_1_ALGORITHM) {
				stringTransf = RSA_ECB_OAEP_SHA1_AND_MGF1_PADDING;
			} else if (hashAlgorithm == OAEP_HASH_SHA_256_ALGORITHM) {
				stringTransf = RSA_ECB_OAEP_SHA256_AND_MGF1_PADDING;
			} else {
				throw new IllegalArgumentException("Bad hash algorithm"); //$NON-NLS-1$
			}
		}
		else {
			// Padding values other than the two known types are rejected before any Cipher is
			// created.
			throw new IllegalArgumentException("Bad padding"); //$NON-NLS-1$
		}
		try {
			Cipher javaCipher = Cipher.getInstance(stringTransf);

			// OAEP parameters are passed explicitly so that the MGF1 hash matches the digest hash;
			// SHA-256 OAEP uses SHA-256 for MGF1 as well.
			if (padding == PAD_OAEP_MGF1_TYPE){
				String hashName = "SHA-1"; //$NON-NLS-1$
				MGF1ParameterSpec mgfParams = MGF1ParameterSpec.SHA1;

				// SHA-1 is the default, so any hash id that passed the check above other than
				// SHA-256 stays on SHA-1.
				if (hashAlgorithm == OAEP_HASH_SHA_256_ALGORITHM) {
					hashName = "SHA-256"; //$NON-NLS-1$
					mgfParams = MGF1ParameterSpec.SHA256;
				}

				// Decryption uses the private key and encryption the public key of the same pair.
				if(decrypting) {
					javaCipher.init(Cipher.DECRYPT_MODE,
									keyPair.instance.getPrivate(),
									new OAEPParameterSpec(hashName,
											"MGF1", //$NON-NLS-1$
											mgfParams,
											PSource.PSpecified.DEFAULT));
				}
				else{
					javaCipher.init(Cipher.ENCRYPT_MODE,
									keyPair.instance.getPublic(),
									new OAEPParameterSpec(hashName,
											"MGF1", //$NON-NLS-1$
											mgfParams,
											PSource.PSpecified.DEFAULT));
				}
			}
			else { // padding == PAD_PKCS1_TYPE
				if(decrypting) {
					javaCipher.init(Cipher.DECRYPT_MODE, keyPair.instance.getPrivate());
				}
				else{
					javaCipher.init(Cipher.ENCRYPT_MODE, keyPair.instance.getPublic());
				}
			}
			// The returned id is the handle the native side passes back as nativeId to encrypt,
			// decrypt and close.
			return HIL.getInstance().registerNativeResource(new CipherResource(javaCipher)).getResourceId();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException |
				 InvalidKeyException | InvalidAlgorithmParameterException e) {
			// Every setup failure is reported as a NativeException with code -1, keeping the
			// original exception as the cause.
			throw new NativeException(-1, null, e);
		}
	}

	/**
	 * Encrypt or decrypt operation method.
	 * @param nativeId The id of the Native Cipher in the NI.
	 * @param msg The input data.
	 * @param msgOffset The offset of the input buffer.
	 * @param len The length of the input data.
	 * @param enc The buffer which will contain the result.
	 * @param encOffset The offset of the output buffer.
	 * @return The number of byte written in the buffer (if succeed)
	 * @throws NativeException Thrown when we got an exception with java Cipher.
	 */
	private static int nativeRSAOperation(int nativeId, byte[] msg, int msgOffset, int len,
								  byte[] enc, int encOffset) throws NativeException {
		NativeInterface ni = HIL.getInstance();
		// Marks the native caller as suspended for the length of the Java operation; the finally
		// block always ends it, even when doFinal throws.
		ni.notifySuspendStart();
		CipherResource res = (CipherResource) ni.getNativeResource(nativeId).getResource();
		int ret;
		try {
			// doFinal completes the operation in one call, so each encrypt or decrypt handles a
			// whole block; ret is the number of bytes written into enc.
			ret = res.instance.doFinal(msg, msgOffset, len, enc, encOffset);
			// Only the bytes actually written are flushed, starting at encOffset.
			ni.flushContent(enc, encOffset, ret);
		} catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
			throw new NativeException(-1, null, e);
		}
		finally {
			ni.notifySuspendEnd();
		}
		return ret;
	}

	/**
	 * Encrypt a message
	 *
	 * @see #nativeRSAOperation(int, byte[], int, int, byte[], int)
	 */
	public static int nativeEncrypt(int transfId, int nativeId, byte[] msg, int msgOffset, int len,
							  byte[] enc, int encOffset) throws NativeException {
		// transfId is not used; the cipher mode was fixed at nativeInit, so encrypting on a
		// decrypt-mode cipher is up to the Cipher itself.
		return nativeRSAOperation(nativeId, msg, msgOffset, len, enc, encOffset);
	}

	/**
	 * Decrypt a message
	 *
	 * @see #nativeRSAOperation(int, byte[], int, int, byte[], int)
	 */
	public static int nativeDecrypt(int transfId, int nativeId, byte[] enc, int encOffset, int len,
							  byte[] msg, int msgOffset) throws NativeException {
		// Same operation as encrypt with the buffers swapped; the mode set at nativeInit decides
		// what doFinal does.
		return nativeRSAOperation(nativeId, enc, encOffset, len, msg, msgOffset);
	}

	/**
	 * Release the Native Cipher
	 * @param transfId Transformation Id
	 * @param nativeId Native Cipher Id
	 * @throws NativeException Thrown when closing the resource fails.
	 */
	public static void nativeClose(int transfId, int nativeId) throws NativeException {
		try {
			// Closing happens before unregistering so that the resource can still be looked up by
			// nativeId.
			HIL.getInstance().getNativeResource(nativeId).getResource().close();
		} catch (IOException e) {
			throw new NativeException(0, e.getMessage(), e);
		} finally {
			// The id is unregistered even when close fails, so it is never left dangling.
			HIL.getInstance().unregisterNativeResource(nativeId);
		}
	}

	/**
	 * Used by the HIL to perform Native Resource automatic deletion
	 * @param transfId Unused
	 * @return Return the number of the Native Resource automatic deletion method.
	 * @throws NativeException This exception is thrown by the HIL in case of error.
	 */
	public static int nativeGetCloseId(int transfId) throws NativeException {
		// transfId is ignored; one shared close function serves all resources.
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

}
