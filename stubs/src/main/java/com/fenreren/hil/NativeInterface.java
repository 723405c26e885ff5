/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package com.fenreren.hil;

import java.io.Closeable;

/**
 * What the natives ask of the host: the content of the caller's arrays, suspend notifications and a
 * registry of resources handed out as integer ids.
 */
public interface NativeInterface {

	void refreshContent(byte[] array);

	void refreshContent(byte[] array, int offset, int length);

	void refreshContent(char[] array);

	void flushContent(byte[] array);

	void flushContent(byte[] array, int offset, int length);

	void notifySuspendStart();

	void notifySuspendEnd();

	<T extends Closeable> NativeResource<T> registerNativeResource(T resource);

	/**
	 * @throws IllegalArgumentException
	 *             if no resource is registered under the id.
	 */
	<T extends Closeable> NativeResource<T> getNativeResource(int resourceId) throws IllegalArgumentException;

	void unregisterNativeResource(int resourceId);

	int getNativeResourceCloseFunctionId();
}
