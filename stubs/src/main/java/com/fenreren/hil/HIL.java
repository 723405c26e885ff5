/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package com.fenreren.hil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * The host as the natives see it. Here the natives get the caller's own arrays, so refresh and flush
 * have nothing to copy and suspend start and end have nothing to do; resources are kept in a real
 * registry under new positive ids.
 */
public class HIL implements NativeInterface {

	/** The id of the host's close function, the same for every resource. */
	private static final int CLOSE_FUNCTION_ID = 1;

	private static final HIL INSTANCE = new HIL();

	private final Map<Integer, NativeResource<?>> resources = new HashMap<>();
	private int lastId;

	private HIL() {
	}

	public static HIL getInstance() {
		return INSTANCE;
	}

	@Override
	public void refreshContent(byte[] array) {
	}

	@Override
	public void refreshContent(byte[] array, int offset, int length) {
	}

	@Override
	public void refreshContent(char[] array) {
	}

	@Override
	public void flushContent(byte[] array) {
	}

	@Override
	public void flushContent(byte[] array, int offset, int length) {
	}

	@Override
	public void notifySuspendStart() {
	}

	@Override
	public void notifySuspendEnd() {
	}

	@Override
	public synchronized <T extends Closeable> NativeResource<T> registerNativeResource(T resource) {
		NativeResource<T> nativeResource = new NativeResource<>(++this.lastId, resource);
		this.resources.put(nativeResource.getResourceId(), nativeResource);
		return nativeResource;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T extends Closeable> NativeResource<T> getNativeResource(int resourceId) {
		NativeResource<T> nativeResource = (NativeResource<T>) this.resources.get(resourceId);
		if (nativeResource == null) {
			throw new IllegalArgumentException("No native resource " + resourceId);
		}
		return nativeResource;
	}

	/**
	 * Drops the resource without closing it: every caller closes it first.
	 */
	@Override
	public synchronized void unregisterNativeResource(int resourceId) {
		this.resources.remove(resourceId);
	}

	@Override
	public int getNativeResourceCloseFunctionId() {
		return CLOSE_FUNCTION_ID;
	}
}
