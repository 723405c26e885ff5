package com.fenreren.support.security;

import ej.sni.NativeException;

import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;

/**
 * The {@code NativeSecurityProvider} class initializes the native layer for security (crypto) providers.
 * <p>
 * This implementation registers a custom {@link java.security.Security} provider by its class name,
 * specified via the {@code ej.crypto.mock.security.provider} system property.
 * The provider must be available on the classpath.
 * </p>
 *
 * @see java.security.Security#addProvider(java.security.Provider)
 */
public class NativeSecurityProvider {

	/** Enables debug output. */
	private static final boolean DEBUG = Boolean.getBoolean("ej.crypto.mock.init.debug");

	/**
	 * System property key for the fully qualified security provider class name.
	 * <p>
	 * Example (on command line):
	 * <pre>{@code
	 * -Dej.crypto.mock.security.provider=com.example.crypto.MySecurityProvider
	 * }</pre>
	 */
	public static final String PROVIDER_CLASS_PROPERTY = "ej.crypto.mock.security.provider";

	/**
	 * Private constructor to prevent instantiation.
	 */
	private NativeSecurityProvider() {
		// No instances allowed
	}

	/**
	 * Initializes the native part of the security provider.
	 * <p>
	 * If the system property {@code ej.crypto.mock.security.provider} is set,
	 * the corresponding class is loaded and registered as a new security provider
	 * using {@link Security#addProvider(Provider)}.
	 * </p>
	 *
	 * @throws NativeException If the configured class could not be loaded or instantiated.
	 */
	public static void initializeNative() throws NativeException {
		// An unset or empty property leaves the provider list untouched and raises no error.
		String providerClassName = System.getProperty(PROVIDER_CLASS_PROPERTY);
		if (providerClassName == null || providerClassName.isEmpty()) {
			return; // No provider configured, skip initialization
		}

		try {
			// Load the provider class dynamically
			Class<?> clazz = Class.forName(providerClassName);
			// A class that is not a Provider fails at this cast, hence the ClassCastException
			// branch; the no-argument constructor must be accessible.
			Provider provider = (Provider) clazz.getDeclaredConstructor().newInstance();
			// Security.addProvider appends at the lowest preference and returns -1, without error,
			// if a provider of the same name is already installed.
			Security.addProvider(provider);
		} catch (ClassNotFoundException e) {
			// Every failure becomes a NativeException with RET_ERROR that keeps the original
			// cause.
			throw new NativeException(RET_ERROR,
					"Security provider class not found: " + providerClassName, e);
		} catch (ClassCastException e) {
			throw new NativeException(RET_ERROR,
					"Class does not extend java.security.Provider: " + providerClassName, e);
		} catch (NoSuchMethodException e) {
			throw new NativeException(RET_ERROR,
					"Security provider has no public no-argument constructor: " + providerClassName, e);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new NativeException(RET_ERROR,
					"Failed to instantiate security provider: " + providerClassName, e);
		}

		// Printed only after the provider was added.
		if (DEBUG) {
			System.out.println("Security Provider added: " + providerClassName);
		}
	}

	/** Error code. */
	private static final int RET_ERROR = -1;
}
