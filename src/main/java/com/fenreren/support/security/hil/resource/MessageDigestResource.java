package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * <p>
 * This class provides an access to an instance of a {@link MessageDigest}. The container allows it to manage lifecyle, create and close it.
 * </p>
 *
 */
public class MessageDigestResource implements Closeable {

    /**
     * The instance of a MessageDigest.
     */
    public final MessageDigest instance;

    /**
     * NativeMessageDigestSpi registers this type and casts resources back to it on update and
     * digest.
     */
    public MessageDigestResource(MessageDigest md) {
        instance = md;
    }

    /**
     * Closing does not reset the digest, so pending data is just dropped along with the resource.
     */
    @Override
    public void close() throws IOException {
        // We don't use any I/O. Nothing to close here.
    }
}
