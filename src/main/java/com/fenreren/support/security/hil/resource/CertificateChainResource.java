package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.Certificate;

/**
 * <p>
 * This class provides an access to a chain of certificates
 * as part of the BraveTor to native communication.
 */

public class CertificateChainResource implements Closeable {

    /**
     * Chain of X.509 certificate.
     */
    private final Certificate[] chain;

    /**
     * Instantiate the array of Certificate.
     *
     * @param chain The certificate chain of certificate to initialize.
     */
    public CertificateChainResource(Certificate[] chain) {
        // The array is stored as given, so the caller and this resource share it.
        this.chain = chain;
    }

    /**
     * Return the size of the certificate chain.
     *
     * @return size of the certificate chain.
     */
    public int getSize() {
        // Throws NullPointerException if the resource was built with a null chain.
        return this.chain.length;
    }

    /**
     * Return the certificate as a {@link Certificate}.
     *
     * @param i The index of the element of the chain.
     */
    public Certificate getCertificate(int i) {

        // Indexes outside 0 to getSize()-1 throw ArrayIndexOutOfBoundsException.
        return this.chain[i];
    }

    /**
     * Holds only object references, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {

    }
}
