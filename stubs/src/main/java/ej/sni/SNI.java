/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package ej.sni;

/**
 * Conversions between Java strings and the NUL-terminated byte strings of the application.
 */
public class SNI {

	private SNI() {
	}

	/**
	 * Returns the bytes up to the first NUL, or all of them, as a string.
	 */
	public static String toJavaString(byte[] cString) {
		int length = 0;
		while (length < cString.length && cString[length] != 0) {
			length++;
		}
		return new String(cString, 0, length);
	}

	/**
	 * Writes the string's bytes into cString, then a NUL where there is room.
	 */
	public static void toCString(String javaString, byte[] cString) {
		byte[] bytes = javaString.getBytes();
		System.arraycopy(bytes, 0, cString, 0, bytes.length);
		if (bytes.length < cString.length) {
			cString[bytes.length] = 0;
		}
	}
}
