package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>
 * This class provides an access to the X.509 certificate
 * encoded as an array of byte, after their conversion as part of the BraveTor to native communication.
 * </p>
 *
 */
public class CertificateResource implements Closeable {

  /**
   * An X.509 certificate encoded as an array of byte.
   */
  private final byte[] encodedCertificate;

  /**
   * The byte array is kept by reference, not copied.
   */
  public CertificateResource(byte[] encodedCertificate) {
    this.encodedCertificate = encodedCertificate;
  }

  /**
   * This method gives the reference to the X.509 certificate encoded as an array of byte.
   */
  public byte[] getEncoded() {
    // Callers get the stored array itself, so changing it changes this resource.
    return this.encodedCertificate;
  }

  @Override
  public void close() throws IOException {

  }
}
