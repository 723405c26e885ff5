/*
 * Stand-in for the simulator's engine (the host), which is not in this repository: only the members
 * that the natives call.
 */
package com.fenreren.hil;

import java.io.Closeable;

/**
 * A resource registered with the host, and the id under which the natives find it again.
 */
public class NativeResource<T extends Closeable> {

	private final int resourceId;
	private final T resource;

	NativeResource(int resourceId, T resource) {
		this.resourceId = resourceId;
		this.resource = resource;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public T getResource() {
		return this.resource;
	}
}
