package com.adventnet.zoho.db.onpremise.ssl;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * <p>
 * Represents the attribute types which represents a certificate chain.
 * 
 */
public class CertificateChainObject {
	
	/**
	 * The entry alias used to store the SSL private key and the certificate chain in the keystore
	 */
	public String certificateAlias;
	
    /** target reference for the server private key object that is used to identify the server in SSL communications
     */
    public PrivateKey serverKey;
    
    /** The server certificate. */
    public Certificate serverCertificate;
    
    /** Intermediate certificate is the CA certificate that establishes agreements with the end entity server certificate */
    public Certificate[] intermediateCertificate;
    
    /** RootCA Certificate is the top level CA certificate that establishes agreements with the intermediate certificate */
    public Certificate rootCACertificate;
    
    /**
     * <p>
     * <code>tempFoldersListToDeleteFinally</code> holds the value for temporary folders to be deleted if its not required.
     */
    public List<String> tempFoldersListToDeleteFinally;
}
