package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyFactory;

/**
 * <p>
 * This class provides an access to the {@link KeyFactory}. It is expected to be used to allow the communication between the native layer and BraveTor. An instance of this {@link KeyFactory} is 
 * expected to be provided to the user, compatible with the algorithm and the execution of the code.
 * </p>
 *
 */
public class KeyFactoryResource implements Closeable {

    /**
     * The instance of a {@link KeyFactory}.
     */
    public final KeyFactory instance;

    /**
     * Wraps the KeyFactory unchanged; the algorithm it supports is fixed by whoever creates it.
     */
    public KeyFactoryResource(KeyFactory keyfactory) {
        this.instance = keyfactory;
    }

    /**
     * The factory keeps no native state here, so closing does nothing.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
