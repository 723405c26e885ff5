package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;

import javax.crypto.SecretKey;

/**
 * <p>
 * This class provides an access to an instance of a {@link SecretKey}. The container allows it to manage lifecyle, create and close it. 
 * </p>
 *
 */
public class SecretKeyResource implements Closeable {

    /**
     * The instance of a SecretKey.
     */
    public final SecretKey instance;

    /**
     * The SecretKey is kept by reference and is not copied.
     */
    public SecretKeyResource(SecretKey secretKey) {
        instance = secretKey;
    }

    /**
     * The key is not destroyed on close.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
