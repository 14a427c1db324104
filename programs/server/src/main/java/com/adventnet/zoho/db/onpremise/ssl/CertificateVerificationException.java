package com.adventnet.zoho.db.onpremise.ssl;

/** No certification path from a certificate up to a trusted root could be built. */
public class CertificateVerificationException extends Exception {

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
