package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyPair;

/**
 * <p>
 * This class provides an access to an instance of a {@link KeyPair}.
 * </p>
 *
 */
public class KeyPairResource implements Closeable {

    /**
     * The instance of a {@link KeyPair}.
     */
    public final KeyPair instance;

    /**
     * nativeInit in the RSA cipher casts registered resources to this type to get at the key pair.
     */
    public KeyPairResource(KeyPair keyPair) {
        this.instance = keyPair;
    }

    /**
     * The keys are not destroyed on close.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
