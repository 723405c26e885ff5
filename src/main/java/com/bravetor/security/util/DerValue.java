package com.bravetor.security.util;

/**
 * One DER encoded value: a tag and its content.
 */
public class DerValue {

	private final byte tag;
	private final byte[] value;

	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		// The array is kept as given, not copied.
		this.value = value;
	}

	/**
	 * Returns the whole encoding: tag, length and content.
	 */
	public byte[] toByteArray() {
		DerOutputStream out = new DerOutputStream();
		// The encoding is built again on each call.
		out.write(this.tag, this.value);
		return out.toByteArray();
	}
}
