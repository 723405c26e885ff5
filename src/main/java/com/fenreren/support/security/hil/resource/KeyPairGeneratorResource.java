package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyPairGenerator;

/**
 * <p>
 * This class provides an access to an instance of a {@link KeyPairGenerator}. 
 * </p>
 *
 */
public class KeyPairGeneratorResource implements Closeable {

    /**
     * The instance of a {@link KeyPairGenerator}.
     */
    public final KeyPairGenerator instance;

    /**
     * The generator is stored as given, including any initialization it has already had.
     */
    public KeyPairGeneratorResource(KeyPairGenerator keyPairGenerator) {
        this.instance = keyPairGenerator;
    }

    /**
     * Nothing is released, so the generator stays usable after close.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
