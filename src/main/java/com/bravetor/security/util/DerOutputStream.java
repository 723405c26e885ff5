package com.bravetor.security.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER encoded values: each is written as its tag, its definite length and its content.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	private static final byte TAG_OCTET_STRING = 0x04;
	private static final byte TAG_NULL = 0x05;
	private static final byte TAG_OBJECT_IDENTIFIER = 0x06;

	public void putOID(ObjectIdentifier oid) {
		write(TAG_OBJECT_IDENTIFIER, oid.getEncoded());
	}

	public void putNull() {
		// Encodes as 0x05 0x00: the tag and a zero length, with no content.
		write(TAG_NULL, new byte[0]);
	}

	public void putOctetString(byte[] octets) {
		write(TAG_OCTET_STRING, octets);
	}

	/**
	 * Writes what out holds as the content of a value with the given tag, for example a SEQUENCE
	 * (0x30).
	 */
	public void write(byte tag, DerOutputStream out) {
		write(tag, out.toByteArray());
	}

	/**
	 * Writes the tag, the length (in short form below 128, else 0x80 plus the count of the length
	 * bytes that follow, high byte first) and the content.
	 */
	void write(byte tag, byte[] content) {
		write(tag);
		int length = content.length;
		if (length < 0x80) {
			write(length);
		} else {
			// Counts the bytes the length needs: 300 has 9 significant bits, so (9 + 7) / 8 = 2
			// and the header becomes 0x82 0x01 0x2C.
			int count = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
			write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				// write(int) keeps only the low 8 bits, so each shifted value needs no mask.
				write(length >>> (8 * i));
			}
		}
		write(content, 0, length);
	}
}
