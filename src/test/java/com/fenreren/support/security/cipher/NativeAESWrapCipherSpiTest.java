/*
 * Runs the RFC 3394 key-wrap vector through the native AES wrap cipher. The key-encryption key and
 * the key both become native secret keys. One session wraps the key into bytes, and a second
 * session unwraps those bytes into a new secret key id, which is then read back.
 */
package com.fenreren.support.security.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.support.security.secretkey.NativeSecretKey;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NativeAESWrapCipherSpiTest {

	/** RFC 3394, 4.1: a 128-bit key wrapped with a 128-bit key-encryption key. */
	@Test
	void wrapsAndUnwrapsTheRfc3394Vector() {
		HexFormat hex = HexFormat.of();
		byte[] keyEncryptionKey = hex.parseHex("000102030405060708090A0B0C0D0E0F");
		byte[] key = hex.parseHex("00112233445566778899AABBCCDDEEFF");
		int transformationId = NativeAESWrapCipherSpi.nativeGetTransformation("AESWrap\0".getBytes());
		int kekId = NativeSecretKey.nativeCreate(keyEncryptionKey, 16, "AES\0".getBytes());
		int keyId = NativeSecretKey.nativeCreate(key, 16, "AES\0".getBytes());

		// false opens a wrapping session and true, below, an unwrapping one, both under the same
		// key-encryption key.
		int id = NativeAESWrapCipherSpi.nativeInit(transformationId, false, kekId);
		byte[] wrapped = new byte[24];
		// Wrapping adds one 8-byte block, so a 16-byte key gives 24 bytes.
		assertEquals(24, NativeAESWrapCipherSpi.nativeWrap(transformationId, id, keyId, wrapped, 0, 0, "AES\0".getBytes()));
		NativeAESWrapCipherSpi.nativeClose(transformationId, id);
		assertArrayEquals(hex.parseHex("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"), wrapped);

		id = NativeAESWrapCipherSpi.nativeInit(transformationId, true, kekId);
		// The wrapped key is given as a slice of a longer buffer.
		byte[] buffer = new byte[30];
		System.arraycopy(wrapped, 0, buffer, 3, 24);
		// Offset 3 and length 24 select the wrapped bytes inside the larger buffer; the name sets
		// the algorithm of the unwrapped key.
		int unwrappedId = NativeAESWrapCipherSpi.nativeUnWrap(transformationId, id, buffer, 3, 24, "AES\0".getBytes());
		NativeAESWrapCipherSpi.nativeClose(transformationId, id);
		byte[] unwrapped = new byte[16];
		NativeSecretKey.nativeGetEncoded(unwrappedId, unwrapped, 16);
		assertArrayEquals(key, unwrapped);
	}

	@Test
	void refusesUnknownNames() {
		assertEquals(-1, NativeAESWrapCipherSpi.nativeGetTransformation("AESWrapPad\0".getBytes()));
	}
}
