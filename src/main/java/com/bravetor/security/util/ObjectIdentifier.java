package com.bravetor.security.util;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 object identifier, kept as the DER content octets of its arcs.
 */
public final class ObjectIdentifier {

	private final byte[] encoded;

	private ObjectIdentifier(byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Creates an object identifier from its arcs, for example { 2, 16, 840, 1, 101, 3, 4, 2, 1 } for
	 * SHA-256. The first two arcs are joined as 40 * a + b; each arc is written in base 128, high
	 * digits first, with the top bit set on all but the last byte.
	 */
	public static ObjectIdentifier newInternal(int[] arcs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Needs at least two arcs, or the index fails; 2 and 16 join as 96, written as the single
		// byte 0x60.
		putArc(out, 40 * arcs[0] + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			putArc(out, arcs[i]);
		}
		return new ObjectIdentifier(out.toByteArray());
	}

	private static void putArc(ByteArrayOutputStream out, int arc) {
		int shift = 28;
		// Skips leading zero digits but stops at shift 0, so an arc of 0 still writes one byte.
		// For 840 it stops at 7, giving 0x86 0x48.
		while (shift > 0 && (arc >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | ((arc >>> shift) & 0x7F));
		}
		out.write(arc & 0x7F);
	}

	/**
	 * The DER content octets, without tag and length.
	 */
	byte[] getEncoded() {
		return this.encoded;
	}
}
