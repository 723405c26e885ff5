package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * <p>
 * This class provides an access to an instance of a {@link SecureRandom}. The container allows it to manage lifecyle, create and close it. 
 * </p>
 *
 */
public class SecureRandomNativeResource implements Closeable {

    /**
     * The instance of a SecureRandom.
     */
    public final SecureRandom instance;

    /**
     * The SecureRandom is wrapped as is, so its seeding is left to the caller.
     */
    public SecureRandomNativeResource(SecureRandom secureRandom) {
        instance = secureRandom;
    }

    /**
     * Closing releases nothing, and the generator stays usable afterwards.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
