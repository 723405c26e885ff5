package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;
import java.security.Key;
import java.security.cert.Certificate;

/**
 * <p>
 * This keystore entry class provides an access to a private key, the password used to protect it
 * and the chain of certificate, as part of the BraveTor to native communication. The certificates
 * array used in this class must not be set manually, this class provides method to set the certificates
 * it contains.
 * This class implements a native entry (keystore entry).
 * </p>
 *
 */
public class KeyEntryResourceWithPassword implements Closeable {
    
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
    private final Key key;

    /**
     * The password used to protect the private key.
     */
    private final char[] password;

    /**
     * Instantiate the array of certificate, the private key and the alias of the KeyStore entry.
     *
     * @param alias The alias name.
     * @param key The private key.
     * @param password The password protecting the private key.
     * @param chainSize The size of the array of certificates.
     */
    public KeyEntryResourceWithPassword(String alias, Key key, char[] password, int chainSize) {
        // The key and password are kept by reference; the password array is not copied or cleared.
        this.alias = alias;
        this.key = key;
        this.password = password;
        // The slots are null until they are filled, and the length is fixed at chainSize.
        this.chain = new Certificate[chainSize];
    }


    /**
     * Insert a Certificate at the index specified.
     *
     * @param index The index of the certificate array.
     * @param element The Certificate object to insert in the table.
     */
    public void insertCertificateInChain(int index, Certificate element){

        // The index must be below chainSize, or an ArrayIndexOutOfBoundsException is thrown.
        this.chain[index] = element;

    }

    /**
     * Return the private key. Prefer this method instead of getting the PrivateKey in the first certificate in the chain.
     */
    public Key getKey(){

        return this.key;
    }

    /**
     * Return the password used to protect the private key.
     */
    public char[] getPassword(){

        // The stored array itself is returned, so a caller that clears it also clears it here.
        return this.password;
    }

    /**
     * Return the certificate chain.
     * If there were no certificate inserted,
     * it will return the equivalent of the new Certificate[chainSize], chainSize defined at the instantiation.
     * 
     * The elements of the chain are expected to be set beforehand with {@link KeyEntryResourceWithPassword#insertCertificateInChain(int, Certificate)}.
     */
    public Certificate[] getCertificateChain() {

        // The internal array is returned directly, so changes to it affect this entry.
        return this.chain;
    }

    /**
     * Return the alias.
     */
    public String getAlias() {

        return this.alias;
    }

    /**
     * The password is not wiped when the resource is closed.
     */
    @Override
    public void close() throws IOException {

    }
}
