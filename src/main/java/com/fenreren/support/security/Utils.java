/*
 * Holds a byte-packing helper that NativeCipherSpi uses to fill transformation descriptions.
 */
package com.fenreren.support.security;

public class Utils {
	
	/** Writes the value in little-endian byte order. */
	public static void writeInt(byte[] array, int offset, int value) {
		// Each shift brings one byte down and the mask keeps its eight bits; 0x01020304 is stored
		// as 04 03 02 01 from offset, so offset + 3 must lie inside the array.
		byte b3 = (byte)(value >> 24 & 0xFF);
		byte b2 = (byte)(value >> 16 & 0xFF);
		byte b1 = (byte)(value >> 8 & 0xFF);
		byte b0 = (byte)(value >> 0 & 0xFF);
		array[offset] = b0;
		array[offset + 1] = b1;
		array[offset + 2] = b2;
		array[offset + 3] = b3;
	}

}
