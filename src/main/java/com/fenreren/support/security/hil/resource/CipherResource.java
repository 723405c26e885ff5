package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;

import javax.crypto.Cipher;

/**
 * <p>
 * This class provide an access to an instance of a {@link Cipher}. 
 * </p>
 *
 */
public class CipherResource implements Closeable {

    /**
     * The instance of a cipher.
     */
    public final Cipher instance;

    /**
     * Stores the given Cipher as is; its mode and key come from whoever registers it.
     */
    public CipherResource(Cipher cipher) {
        this.instance = cipher;
    }
    
    /**
     * Closing does not reset or clear the Cipher.
     */
    @Override
	public void close() throws IOException {
    	// We don't use any I/O. Nothing to close here.
	}
}
