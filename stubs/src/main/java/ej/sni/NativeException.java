/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package ej.sni;

/**
 * An error that a native reports to the application. The stand-in
 * does not keep the error code: nothing here reads it.
 */
public class NativeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NativeException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	public NativeException(int errorCode, String message, Throwable cause) {
		super(message, cause);
	}
}
