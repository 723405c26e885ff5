package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.Certificate;

/**
 * <p>
 * This keystore entry class provides an access to a private key, encoded as an array of byte,
 * and the chain of certificate, as part of the BraveTor to native communication. The certificates
 * array used in this class must not be set manually, this class provides method to set the certificates
 * it contains.
 * This class implements a native entry (keystore entry).
 * </p>
 *
 */
public class KeyEntryResource implements Closeable {

    /**
     * The alias name of the KeyStore entry.
     */
    private final String alias;

    /**
     * Chain of X.509 certificate.
     */
    private final Certificate[] chain;

    /**
     * The private key, usable to protect data creating signature and decode data.
     */
    private final byte[] key;

    /**
     * Instantiate the array of certificate, the private key and the alias of the KeyStore entry.
     *
     * @param alias The alias name.
     * @param key The private key.
     * @param chainSize The size of the array of certificates.
     */
    public KeyEntryResource(String alias, byte[] key, int chainSize) {
        // The key array is kept by reference, not copied.
        this.alias = alias;
        this.key = key;
        // Every slot starts out null until it is filled with insertCertificateInChain. A negative
        // chainSize throws NegativeArraySizeException.
        this.chain = new Certificate[chainSize];
    }


    /**
     * Insert a Certificate at the index specified.
     *
     * @param index The index of the certificate array.
     * @param element The Certificate object to insert in the table.
     */
    public void insertCertificateInChain(int index, Certificate element){

        // The index must be between 0 and chainSize-1. Inserting at an index that is already
        // filled overwrites the previous certificate.
        this.chain[index] = element;

    }

    /**
     * Return the certificate chain. If there were no certificate, it will return the equivalent of the new Certificate[chainSize], chainSize defined at the instantiation.
     * 
     * The elements of the chain are expected to be set beforehand with {@link KeyEntryResource#insertCertificateInChain(int, Certificate)}.
     */
    public Certificate[] getCertificateChain(){

        // The internal array is returned directly, including any slots that are still null.
        return this.chain;
    }

    /**
     * Return the private key, usable to protect data encoding or creating signature. Prefer this method instead of getting the first certificate in the chain.
     */
    public byte[] getKey(){

        return this.key;
    }

    /**
     * Return the alias.
     */
    public String getAlias() {

        return this.alias;
    }

    /**
     * The key bytes are not cleared on close.
     */
    @Override
    public void close() throws IOException {

    }
}
