/*
 * Covers how the native side takes in an extra JCA provider. initializeNative installs the class
 * named by a system property, after which transformations only that provider offers can be looked
 * up and used. A class that is not a provider makes initialization throw.
 */
package com.fenreren.support.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bravetor.support.security.secretkey.NativeSecretKey;
import com.fenreren.support.security.cipher.NativeCipherSpi;

import ej.sni.NativeException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NativeSecurityProviderTest {

	private static final byte[] CCM = "AES/CCM/NoPadding\0".getBytes();

	@Test
	void addsTheConfiguredProvider() {
		// Before initialization the CCM lookup fails with -1, so the success below comes from the
		// added provider.
		assertEquals(-1, NativeCipherSpi.nativeGetTransformationDescription(CCM, new byte[12]));
		// The property is still set when this test ends; only the second test clears it.
		System.setProperty(NativeSecurityProvider.PROVIDER_CLASS_PROPERTY, "org.bouncycastle.jce.provider.BouncyCastleProvider");
		NativeSecurityProvider.initializeNative();
		int transformationId = NativeCipherSpi.nativeGetTransformationDescription(CCM, new byte[12]);
		assertEquals(3, transformationId);

		int keyId = NativeSecretKey.nativeCreate(new byte[16], 16, "AES\0".getBytes());
		byte[] nonce = new byte[12];
		byte[] text = "counter with CBC-MAC".getBytes();
		// The encrypted length is the text plus 16 bytes, the same 16 passed as the last argument
		// of nativeInit.
		byte[] encrypted = new byte[text.length + 16];
		// false opens an encrypting session and true a decrypting one; each session is closed
		// before the next init.
		int id = NativeCipherSpi.nativeInit(transformationId, false, keyId, nonce, nonce.length, 16);
		assertEquals(encrypted.length,
				NativeCipherSpi.nativeEncrypt(transformationId, id, text, 0, text.length, encrypted, 0, true));
		NativeCipherSpi.nativeClose(transformationId, id);
		byte[] decrypted = new byte[encrypted.length];
		id = NativeCipherSpi.nativeInit(transformationId, true, keyId, nonce, nonce.length, 16);
		// Decryption returns the plain length, which trims the oversized buffer.
		int length = NativeCipherSpi.nativeDecrypt(transformationId, id, encrypted, 0, encrypted.length, decrypted, 0, true);
		NativeCipherSpi.nativeClose(transformationId, id);
		assertArrayEquals(text, Arrays.copyOf(decrypted, length));
	}

	@Test
	void refusesAClassThatIsNotAProvider() {
		System.setProperty(NativeSecurityProvider.PROVIDER_CLASS_PROPERTY, "java.lang.String");
		try {
			assertThrows(NativeException.class, NativeSecurityProvider::initializeNative);
		} finally {
			System.clearProperty(NativeSecurityProvider.PROVIDER_CLASS_PROPERTY);
		}
	}
}
