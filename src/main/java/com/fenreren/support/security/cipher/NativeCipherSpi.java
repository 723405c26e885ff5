/*
 * Serves native callers with symmetric ciphers built on JCE: six NoPadding transformation names
 * map to small ids, and each comes with a description of block size, alignment and mode.
 * nativeInit builds a Cipher for an id from a registered secret key plus IV or GCM parameters and
 * registers it as a CipherResource. Encrypt and decrypt both go through update, which refreshes
 * the input region, runs update or doFinal and flushes the bytes written. The expected order is
 * description, init, AAD for GCM or CCM, data calls, then nativeClose.
 */
package com.fenreren.support.security.cipher;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.Utils;
import com.fenreren.support.security.hil.resource.CipherResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.NativeException;
import ej.sni.SNI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class NativeCipherSpi {

	/**
	 * Read once at class load; when true, failed lookups and tag failures print stack traces to
	 * System.out.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("ej.crypto.mock.cipher.debug");

	private static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
	private static final int AES_CBC_ID = 0;

	private static final String AES_CTR_NO_PADDING = "AES/CTR/NoPadding";
	private static final int AES_CTR_ID = 1;

	private static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
	private static final int AES_GCM_ID = 2;

	private static final String AES_CCM_NO_PADDING = "AES/CCM/NoPadding";
	private static final int AES_CCM_ID = 3;

	private static final String DES_EDE_CBC_NO_PADDING = "DESede/CBC/NoPadding";
	private static final int DES_EDE_ID = 4;

	private static final String AES_ECB_NO_PADDING = "AES/ECB/NoPadding";
	private static final int AES_ECB_ID = 5;

	/**
	 * These mode values go at offset 8 of a description and differ from transformation ids; CTR,
	 * for example, has id 1 and mode 5.
	 */
	private static final int ECB_MODE = 0;
	private static final int CBC_MODE = 1;
	private static final int CTR_MODE = 5;
	private static final int GCM_MODE = 7;

	private static final int RET_OK = 0;
	private static final int RET_ERROR = -1;
	private static final int RET_OOM = -2;
	/**
	 * A tag mismatch is returned as this value instead of thrown, so callers can tell an
	 * authentication failure from the -1 carried by NativeException.
	 */
	private static final int RET_AEAD_AUTH = -3;

	/**
	 * Writes three little-endian ints at offsets 0, 4 and 8: block size, an alignment (16 for CBC
	 * and ECB, 8 for DESede, 1 for CTR, GCM and CCM) and a mode value. description must therefore
	 * hold at least 12 bytes.
	 */
	public static int nativeGetTransformationDescription(byte[] transformationBytes, byte[] description) {
		int transformationId = RET_ERROR;
		try {
			String transformation = SNI.toJavaString(transformationBytes);
			if (AES_CBC_NO_PADDING.equals(transformation)) {
				Cipher instance = Cipher.getInstance(AES_CBC_NO_PADDING);
				// For AES/CBC the twelve bytes are 10 00 00 00, 10 00 00 00, 01 00 00 00.
				Utils.writeInt(description, 0, instance.getBlockSize());
				Utils.writeInt(description, 4, 16);
				Utils.writeInt(description, 8, CBC_MODE);
				transformationId = AES_CBC_ID;
			} else if (AES_CTR_NO_PADDING.equals(transformation)) {
				Cipher instance = Cipher.getInstance(AES_CTR_NO_PADDING);
				Utils.writeInt(description, 0, instance.getBlockSize());
				Utils.writeInt(description, 4, 1); // aligned on 1 byte.
				Utils.writeInt(description, 8, CTR_MODE);
				transformationId = AES_CTR_ID;
			} else if (AES_GCM_NO_PADDING.equals(transformation)) {
				Cipher instance = Cipher.getInstance(AES_GCM_NO_PADDING);
				Utils.writeInt(description, 0, instance.getBlockSize());
				Utils.writeInt(description, 4, 1);
				Utils.writeInt(description, 8, GCM_MODE);
				transformationId = AES_GCM_ID;
			} else if (AES_CCM_NO_PADDING.equals(transformation)) {
				// If no installed provider supplies this transformation, getInstance throws and
				// the method returns RET_ERROR.
				Cipher instance = Cipher.getInstance(AES_CCM_NO_PADDING);
				Utils.writeInt(description, 0, instance.getBlockSize());
				Utils.writeInt(description, 4, 1);
				// CCM is reported with the GCM mode value.
				Utils.writeInt(description, 8, GCM_MODE);
				transformationId = AES_CCM_ID;
			} else if (AES_ECB_NO_PADDING.equals(transformation)) {
				Cipher instance = Cipher.getInstance(AES_ECB_NO_PADDING);
				Utils.writeInt(description, 0, instance.getBlockSize());
				Utils.writeInt(description, 4, 16);
				Utils.writeInt(description, 8, ECB_MODE);
				transformationId = AES_ECB_ID;
			} else if (DES_EDE_CBC_NO_PADDING.equals(transformation)) {
				Cipher instance = Cipher.getInstance(DES_EDE_CBC_NO_PADDING);
				Utils.writeInt(description, 0, instance.getBlockSize());
				// DESede has 8-byte blocks, so its description reads 8, 8, 1.
				Utils.writeInt(description, 4, 8);
				Utils.writeInt(description, 8, CBC_MODE);
				transformationId = DES_EDE_ID;
			} else {
				// An unknown name returns before flushContent, so description is not flushed.
				return RET_ERROR;
			}
			HIL.getInstance().flushContent(description);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return RET_ERROR;
		}
		return transformationId;
	}

	public static int nativeGetBufferedLength(int nativeTransformationId, int nativeId) {
		// Buffering is not supported.
		return 0;
	}

	/**
	 * Copies ivLength bytes of the cipher's IV, so ivLength must not exceed that IV's length. A
	 * cipher with no IV, such as ECB, leaves iv untouched and unflushed.
	 */
	public static void nativeGetIV(int nativeTransformationId, int nativeId, byte[] iv, int ivLength) {
		CipherResource res = HIL.getInstance().<CipherResource>getNativeResource(nativeId).getResource();
		byte[] cipherIv = res.instance.getIV();
		if (cipherIv != null) {
			System.arraycopy(cipherIv, 0, iv, 0, ivLength);
			HIL.getInstance().flushContent(iv);
		}
	}

	public static void nativeSetIV(int nativeTransformationId, int nativeId, byte[] iv, int ivLength) {
		// Setting the IV is not supported.
	}

	public static void nativeUpdateAAD(int nativeTransformationId, int nativeId, byte[] src, int offset, int len) {
		CipherResource res = HIL.getInstance().<CipherResource>getNativeResource(nativeId).getResource();
		HIL.getInstance().refreshContent(src, offset, len);
		// JCE requires AAD before any update or doFinal data on a GCM cipher; otherwise updateAAD
		// throws IllegalStateException.
		res.instance.updateAAD(src, offset, len);
	}

	public static int nativeGetIVLength(int nativeTransformationId, int nativeId) {
		CipherResource res = HIL.getInstance().<CipherResource>getNativeResource(nativeId).getResource();
		byte[] iv = res.instance.getIV();
		// Returns -1 when the cipher has no IV, such as AES/ECB.
		return iv != null ? iv.length : RET_ERROR;
	}

	public static int nativeInit(int nativeTransformationId, boolean decrypting, int nativeKeyId, byte[] ivBytes, int ivLength, int tagLength) throws NativeException {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		SecretKeyResource res = (SecretKeyResource) ni.getNativeResource(nativeKeyId).getResource();
		SecretKey key = res.instance;

		AlgorithmParameterSpec params;
		// GCM and CCM take the IV as nonce together with the tag length in bits.
		if (nativeTransformationId == AES_GCM_ID || nativeTransformationId == AES_CCM_ID) {
			// tagLength arrives in bytes and GCMParameterSpec wants bits, so 16 becomes 128; the
			// whole ivBytes array is the nonce.
			params = new GCMParameterSpec(tagLength * 8, ivBytes);
		} else {
			// Zero means no parameters, which is what ECB takes; CBC or CTR decryption without an
			// IV fails in init and surfaces as NativeException.
			if (ivLength == 0) {
				params = null;
			} else {
				// The whole ivBytes array is the IV, so for CBC its length must equal the block
				// size: 16 for AES, 8 for DESede.
				params = new IvParameterSpec(ivBytes);
			}
		}

		try {
			// An unknown id makes getTransformationName throw IllegalArgumentException, which is
			// not caught here.
			Cipher cipher = Cipher.getInstance(getTransformationName(nativeTransformationId));
			if (decrypting) {
				cipher.init(Cipher.DECRYPT_MODE, key, params);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key, params);
			}
			return HIL.getInstance().registerNativeResource(new CipherResource(cipher)).getResourceId();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new NativeException(RET_ERROR, null, e);
		}
	}

	public static int nativeDecrypt(int nativeTransformationId,
									int nativeId,
									byte[] buffer,
									int inputOffset,
									int len,
									byte[] output,
									int outputOffset,
									boolean doFinal)
			throws NativeException {
		// The direction comes from the mode chosen in nativeInit, not from which entry point is
		// called.
		return update(nativeTransformationId, nativeId, buffer, inputOffset, len, output, outputOffset, doFinal);
	}

	public static int nativeEncrypt(int nativeTransformationId,
							  		int nativeId,
							  		byte[] buffer,
							  		int inputOffset,
							  		int len,
							  		byte[] output,
							  		int outputOffset,
							  		boolean doFinal)
			throws NativeException {
		return update(nativeTransformationId, nativeId, buffer, inputOffset, len, output, outputOffset, doFinal);
	}

	private static int update(int nativeTransformationId,
							  int nativeId,
							  byte[] buffer,
							  int inputOffset,
							  int len,
							  byte[] output,
							  int outputOffset,
							  boolean doFinal)
			throws NativeException {
		try {
			CipherResource res = HIL.getInstance().<CipherResource>getNativeResource(nativeId).getResource();
			HIL.getInstance().refreshContent(buffer, inputOffset, len);
			// doFinal ends the operation and checks the GCM tag when decrypting; NoPadding CBC and
			// ECB need block-aligned totals or throw IllegalBlockSizeException. GCM encryption of
			// 32 bytes with a 16-byte tag returns 48, and decrypting those 48 returns 32.
			int ret = doFinal ? res.instance.doFinal(buffer, inputOffset, len, output, outputOffset) : res.instance.update(buffer, inputOffset, len, output, outputOffset);
			// Flushes exactly the ret bytes just written at outputOffset.
			HIL.getInstance().flushContent(output, outputOffset, ret);
			return ret;
		} catch (AEADBadTagException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return RET_AEAD_AUTH;
		} catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
			// ShortBufferException means output lacked room from outputOffset for the result.
			throw new NativeException(RET_ERROR, null, e);
		}
	}

	public static void nativeClose(int nativeTransformationId, int nativeId) throws NativeException {
		try {

			HIL.getInstance().getNativeResource(nativeId).getResource().close();

		} catch (IOException e) {

			throw new NativeException(RET_ERROR, e.getMessage(), e);

		} finally {
			// Unregistering sits in finally, so the id is released even when close throws.
			HIL.getInstance().unregisterNativeResource(nativeId);
		}
	}

	public static int nativeGetCloseId(int nativeTransformationId) throws NativeException {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/**
	 * Inverse of the name-to-id mapping in nativeGetTransformationDescription, so the two must
	 * list the same six pairs.
	 */
	private static String getTransformationName(int nativeTransformationId) {
		switch (nativeTransformationId) {
		case AES_CBC_ID:
			return AES_CBC_NO_PADDING;
		case AES_CTR_ID:
			return AES_CTR_NO_PADDING;
		case AES_GCM_ID:
			return AES_GCM_NO_PADDING;
		case AES_CCM_ID:
			return AES_CCM_NO_PADDING;
		case AES_ECB_ID:
			return AES_ECB_NO_PADDING;
		case DES_EDE_ID:
			return DES_EDE_CBC_NO_PADDING;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Creates the {@link NativeCipherSpi} class object.
	 */
	private NativeCipherSpi() {
	}
}
