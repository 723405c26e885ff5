/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package ej.sni;

import java.io.IOException;

/**
 * An I/O error that a native reports to the application. The stand-in
 * does not keep the error code: nothing here reads it.
 */
public class NativeIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public NativeIOException(int errorCode, String message, Throwable cause) {
		super(message, cause);
	}
}
