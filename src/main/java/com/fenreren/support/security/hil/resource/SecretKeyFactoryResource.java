package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;

import javax.crypto.SecretKeyFactory;

/**
 * <p>
 * This class provides an access to an instance of a {@link SecretKeyFactory}. The container allows it to manage lifecyle, create and close it. 
 * </p>
 *
 */
public class SecretKeyFactoryResource implements Closeable {

    /**
     * The instance of a {@link SecretKeyFactory}.
     */
    public final SecretKeyFactory instance;

    /**
     * The factory is wrapped without any check on its algorithm.
     */
    public SecretKeyFactoryResource(SecretKeyFactory secretKeyFactory) {
        this.instance = secretKeyFactory;
    }

    /**
     * Closing releases nothing, so the factory stays usable afterwards.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
