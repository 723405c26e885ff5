package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;

import javax.crypto.Mac;

/**
 * <p>
 * This class provides an access to an instance of a {@link Mac}. The container allows it to manage lifecyle, create and close it. 
 * </p> 
 *
 */
public class MacNativeResource implements Closeable {

    /**
     * The instance of a Mac.
     */
    public final Mac instance;

    /**
     * The Mac is stored as given; its key and state are whatever the caller set up.
     */
    public MacNativeResource(Mac mac) {
        instance = mac;
    }

    /**
     * Closing does not reset the Mac.
     */
    @Override
    public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
    }
}
