/*
 * Runs AES key wrapping for native callers through JCE "AESWrap" ciphers kept as HIL resources.
 * nativeInit builds a cipher in wrap or unwrap mode from a registered secret key and returns the
 * id of a new CipherResource. nativeWrap and nativeUnWrap look that cipher up by id: wrap writes
 * the wrapped bytes of another registered key, and unwrap registers the recovered key as a new
 * resource. nativeClose ends the cipher's life, so the order is init, then wrap or unwrap, then
 * close.
 */
package com.fenreren.support.security.cipher;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.CipherResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.NativeException;
import ej.sni.SNI;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class NativeAESWrapCipherSpi {
	
	private static final String AES_WRAP = "AESWrap";
	private static final int AES_WRAP_ID = 0;
	private static final int RET_ERROR = -1;

	/**
	 * Only the exact name "AESWrap" maps to id 0; any other name, including other letter case,
	 * gives RET_ERROR (-1).
	 */
	public static int nativeGetTransformation(byte[] transformationBytes) {
		int transformationId = RET_ERROR;

		String transformation = SNI.toJavaString(transformationBytes);
		if (AES_WRAP.equals(transformation)) {
			transformationId = AES_WRAP_ID;
		}

		return transformationId;
	}

	public static int nativeInit(int nativeTransformationId,
								 boolean decrypting,
								 int keyEncryptionKeyId) throws NativeException {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		// The cast requires keyEncryptionKeyId to name a SecretKeyResource; any other type raises
		// ClassCastException, which is not turned into a NativeException.
		SecretKeyResource res = (SecretKeyResource) ni.getNativeResource(keyEncryptionKeyId).getResource();
		SecretKey key = res.instance;

		try {
			Cipher cipher = Cipher.getInstance(AES_WRAP); 
			// decrypting selects UNWRAP_MODE, so the resulting cipher id works only with
			// nativeUnWrap; otherwise WRAP_MODE serves nativeWrap.
			if (decrypting) {
				cipher.init(Cipher.UNWRAP_MODE, key);
			} else {
				cipher.init(Cipher.WRAP_MODE, key);
			}
			// The returned resource id is the nativeId that later wrap, unwrap and close calls
			// pass in.
			return HIL.getInstance().registerNativeResource(new CipherResource(cipher)).getResourceId();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new NativeException(RET_ERROR, null, e);
		}
	}
	
	public static int nativeWrap(int nativeTransformationId,
					     		 int nativeId,
					     		 int keyId,
							     byte[] output,
							     int outputOffset,
							     int outputLength,
							     byte[] algorithm)
			throws NativeException {
		try {
			NativeInterface ni = HIL.getInstance();
			CipherResource cipherRes = (CipherResource) ni.getNativeResource(nativeId).getResource();
			Cipher cipher = cipherRes.instance;
			SecretKeyResource keyRes = (SecretKeyResource) ni.getNativeResource(keyId).getResource();
			SecretKey key = keyRes.instance;
			// AES key wrap output is 8 bytes longer than the key, so a 16-byte AES key becomes 24
			// bytes.
			byte[] wrappedKey = cipher.wrap(key);
			if (wrappedKey != null) {
				// output must have room for wrappedKey.length bytes from outputOffset, and that
				// real length replaces the passed outputLength as the result.
				System.arraycopy(wrappedKey, 0, output, outputOffset, wrappedKey.length);
				outputLength = wrappedKey.length;
				HIL.getInstance().flushContent(output, outputOffset, wrappedKey.length);
			}
			return outputLength;
		} catch (IllegalStateException | IllegalBlockSizeException | InvalidKeyException e) {
			throw new NativeException(RET_ERROR, null, e);
		}
	}

	public static int nativeUnWrap(int nativeTransformationId,
						    	   int nativeId,
									byte[] buffer,
									int bufferOffset,
									int len,
									byte[] algorithm)
			throws NativeException {
		try {
			NativeInterface ni = HIL.getInstance();
			CipherResource cipherRes = (CipherResource) ni.getNativeResource(nativeId).getResource();
			Cipher cipher = cipherRes.instance;
			// Only the len bytes from bufferOffset are unwrapped, and the algorithm bytes name the
			// rebuilt key's algorithm, for example "AES".
			SecretKey unwrappedKey = (SecretKey) cipher.unwrap(Arrays.copyOfRange(buffer, bufferOffset, bufferOffset + len),
					SNI.toJavaString(algorithm), Cipher.SECRET_KEY);

			// The recovered key gets its own new resource id, separate from the cipher id.
			return ni.registerNativeResource(new SecretKeyResource(unwrappedKey)).getResourceId();
		} catch (	InvalidKeyException | NoSuchAlgorithmException e) {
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
		// The same close function id is returned whatever the transformation.
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/** Creates the {@link NativeAESWrapCipherSpi} class object. */
	private NativeAESWrapCipherSpi(){
	}
	
	/** The value indicating that method has been successfully passed. */
	private static final int RET_OK = 0;
}
