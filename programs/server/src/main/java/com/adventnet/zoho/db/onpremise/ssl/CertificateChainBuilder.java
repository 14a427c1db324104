package com.adventnet.zoho.db.onpremise.ssl;

import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Represents a CertificateChainBuilder, which consists of the certificate,private key,intermediate CA certificate and RootCA certificate that builds a basic certificate chain.
 * 
 */
public abstract class CertificateChainBuilder {
    
    /** The logger. */
    static final Logger LOGGER = Logger.getLogger(CertificateChainBuilder.class.getName());
    /**
     * <code>certificateUtil</code> holds the instance for Certificate Util class
     */
    CertificateUtil certificateUtil = null;
    /**
     * <code>zropFileUtil</code> holds the instance for the file util class
     */
    ZROPFileUtil zropFileUtil = null;
    /**
     * <code>uploadedCertificateFilePath</code> holds the uploaded certificate file path.
     */
    String uploadedCertificateFilePath = null;
    /**
     * <code>uploadFolder</code> upload folder where certificates kept temporarily.
     */
    String uploadFolder = null;
    /**
     * <code>storePassword</code> holds the keystore password.
     */
    String storePassword = null;
    /**
     * <code>userConfigProperties</code> holds the user configurable parameters.
     */
    Properties userConfigProperties = null;
    /**
     * <code>certificateResponseObject</code> holds the intermediate cerificate certificates and keys.
     */
    CertificateChainObject certificateResponseObject = null;
    
    /**
     * Instantiates a new certificate chain builder.
     *
     * @param uploadedCertificateFilePath the uploaded certificate file path
     * @param userConfigProperties the user config properties
     * @param password the password
     */
    public CertificateChainBuilder(String uploadedCertificateFilePath,Properties userConfigProperties,String password) {
        this.certificateUtil = CertificateUtil.getInstance();
        this.zropFileUtil    = ZROPFileUtil.getInstance();
        // The folder keeps its trailing separator. For "/up/server.pfx" it is "/up/", and with no
        // separator in the path it is the empty string.
        this.uploadFolder    = uploadedCertificateFilePath.substring(0,uploadedCertificateFilePath.lastIndexOf(File.separator)+1);
        this.uploadedCertificateFilePath = uploadedCertificateFilePath;
        this.userConfigProperties = userConfigProperties;
        this.storePassword = password;
    }
    
    /**
     * <p>
     * Initializes, validate and processes the user specified certificate that is to be decomposed to a certificate, private key and a CA Chain.
     * 
     * @return CertificateChainObject that consists of certificate, private key and a valid CA Chain.
     * @throws ZAOPSSLException if error occurs while processing the user specified certificate.
     */
    public CertificateChainObject processRequest() throws ZAOPSSLException{
    	// The file name must carry an extension, because this substring runs before the try and an
    	// exception here is not mapped to an error code. For "/up/server.pfx" it gives "server",
    	// which is used only in the 80001 message.
    	String currentFile = uploadedCertificateFilePath.substring(uploadedCertificateFilePath.lastIndexOf(File.separator)+1,uploadedCertificateFilePath.lastIndexOf("."));
        try {
            // The order matters: processCertificate fills certificateResponseObject, and
            // validateCertificates reads it, so validation cannot run first.
            validateUploadedFiles();
            Boolean isInitialized = initialize();
            if(!isInitialized){
                throw new ZAOPSSLException(80000, "Initialize Failed",new Exception());
            }
            processCertificate();
            validateCertificates();
        } catch (Exception ex) {
            // Every failure is logged before it is mapped, including ZAOPSSLExceptions thrown
            // inside the try.
            LOGGER.log(Level.SEVERE, "Exception in import certificate ", ex);
            int errorCode = 80025;
            // Validity failures return at once with code 80001 and the file name, before the
            // ZAOPSSLException pass-through is checked.
            if(ex instanceof CertificateNotYetValidException || ex instanceof CertificateExpiredException){
                errorCode = 80001;
                throw new ZAOPSSLException(errorCode,"",currentFile,ex );
            }
            if(ex instanceof NoSuchAlgorithmException || ex instanceof NoSuchProviderException){
                errorCode = 80002;
            }
            // ZAOPSSLExceptions thrown by the steps above keep their own code; only other
            // exceptions are wrapped below.
            if(ex instanceof ZAOPSSLException){
                throw (ZAOPSSLException)ex;
            }
            throw new ZAOPSSLException(errorCode,ex);
        }
        return certificateResponseObject;
    }
    
    /**
     * <p>
     * Initializes, validate and loads the user specified certificate that is to be decomposed to a certificate, private key and a CA Chain.
     * 
     * @return CertificateChainObject that consists of certificate, private key and a valid CA Chain.
     * @throws ZAOPSSLException if error occurs while loading the keystore and reading the certificate.
     */
    public CertificateChainObject loadRequest() throws ZAOPSSLException{
        // This path skips validateUploadedFiles and validateCertificates, so the loaded parts are
        // returned unchecked. Here 80001 is wrapped without a file name.
        try {
            //Initializing the certificate chain builder objects
            Boolean isInitialized = initialize();
            if(!isInitialized){
                throw new ZAOPSSLException(80000, "Initialize Failed",new Exception());
            }
            //Reading certificate from the keystore.
            readCertificate();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in reading keystore ", ex);
            int errorCode = 80025;
            if(ex instanceof CertificateNotYetValidException || ex instanceof CertificateExpiredException){
                errorCode = 80001;
            }
            if(ex instanceof NoSuchAlgorithmException || ex instanceof NoSuchProviderException){
                errorCode = 80002;
            }
            if(ex instanceof ZAOPSSLException){
                throw (ZAOPSSLException)ex;
            }
            throw new ZAOPSSLException(errorCode,ex);
        }
        return certificateResponseObject;
    }
    
    /**
     * <p>
     * Validates that an uploaded certificate file path is present.
     * 
     * @throws Exception that represents exception while validating the certificate.
     */
    protected void validateUploadedFiles() throws Exception {
        if(this.uploadedCertificateFilePath == null) {
            // A null path is reported as 80004.
            throw new ZAOPSSLException(80004, "UploadedCertificateFilePath is null",new Exception());
        }
    }
    
    /**
     * <p>
     * Gets the private key.
     *
     * @return the private key
     * @throws Exception if it fails to construct the private key.
     */
    protected abstract PrivateKey obtainPrivateKey() throws Exception;
    
    /**
     * <p>
     * Gets the certificate alias of the server certificate.
     *
     * @return the server certificate alias
     * @throws Exception if it fails to construct the alias name for the server certificate.
     */
    protected abstract String obtainServerCertificateAlias() throws Exception;
    
    /**
     * <p>
     * Gets the server certificate.
     *
     * @param isImport the is import
     * @return the server certificate
     * @throws Exception when unable to construct the Certificate.
     */
    protected abstract Certificate obtainServerCertificate(Boolean isImport) throws Exception;
    
    /**
     * <p>
     * Gets the certificate chain.This chain consisits the intermediate certificates.
     *
     * @param isImport the is import
     * @return the certificate[]
     * @throws Exception the exception
     */
    protected abstract Certificate[] obtainCertificateChain(Boolean isImport) throws Exception;
    
    /**
     * <p>
     * Gets the root ca certificate.
     *
     * @param isImport the is import
     * @return the root certificate
     * @throws Exception if fails to construct the root certificate.
     */
    protected abstract Certificate obtainRootCACertificate(Boolean isImport) throws Exception;
    
    /**
     * <p>
     * Initializes the builder; subclasses may override it.
     *
     * @return true, if successfully initialized else false.
     * @throws ZAOPSSLException the zAOPSSL exception
     */
    protected Boolean initialize() throws ZAOPSSLException{
        // The default always succeeds. An override that returns false makes processRequest and
        // loadRequest fail with 80000.
        return Boolean.TRUE;
    }
    
    /**
     * <p>
     * Reads certificate,chain and stores in CertificateChainObject.
     *
     * @throws Exception certificate reading fails.
     */
    protected void processCertificate() throws Exception {
        // A new result object is built on every call, so a previous import's parts never leak into
        // this one.
        certificateResponseObject = new CertificateChainObject();
        certificateResponseObject.tempFoldersListToDeleteFinally = new ArrayList<String>();
        try{
            // The key is read first, so a password mismatch (80029) is reported before any
            // certificate is read. Other exceptions from obtainPrivateKey propagate unchanged.
            certificateResponseObject.serverKey  = obtainPrivateKey();
        }catch(UnrecoverableKeyException e){
            throw new ZAOPSSLException(80029,"Keystore password does not match with the private key password",e);
        }
        certificateResponseObject.certificateAlias = obtainServerCertificateAlias();
        // Passing true selects the import source for every obtain call on this path.
        certificateResponseObject.serverCertificate = obtainServerCertificate(true);
        certificateResponseObject.intermediateCertificate = obtainCertificateChain(true);
        certificateResponseObject.rootCACertificate = obtainRootCACertificate(true);
        // The upload folder is listed for deletion only after every obtain call has returned
        // without throwing.
        certificateResponseObject.tempFoldersListToDeleteFinally.add(uploadFolder);
    }
    
    /**
     * <p>
     * Reads certificate, chain and stores in CertificateChainObject.
     *
     * @throws Exception certificate reading fails.
     */
    protected void readCertificate() throws Exception{
        certificateResponseObject = new CertificateChainObject();
        //No temporary folders to delete when reading an existing keystore.
        certificateResponseObject.tempFoldersListToDeleteFinally = null;
        try{
            certificateResponseObject.serverKey  = obtainPrivateKey();
        }catch(UnrecoverableKeyException e){
            throw new ZAOPSSLException(80029,"Keystore password does not match with the private key password",e);
        }
        certificateResponseObject.certificateAlias = obtainServerCertificateAlias();
        // Passing false selects the existing-keystore source for every obtain call on this path.
        certificateResponseObject.serverCertificate = obtainServerCertificate(false);
        certificateResponseObject.intermediateCertificate = obtainCertificateChain(false);
        certificateResponseObject.rootCACertificate = obtainRootCACertificate(false);
    }
    
    /**
     * <p>
     * Auto downloads all the intermediate certificates, following the chain from the server certificate until its end.
     *
     * @param baseDownloadFolder is the destination folder where all the downloaded intermediate certificates will be placed
     * @return the list
     * @throws IOException the IO exception
     * @throws CertificateNotYetValidException the certificate not yet valid exception
     * @throws CertificateExpiredException the certificate expired exception
     * @throws CertificateException the certificate exception
     * @throws Exception the exception
     */
    protected List<Certificate> autoDownloadIntermediateCerts(String baseDownloadFolder) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception{
        //This is where the entire chain will be fetched from the server certificate download link
        List<Certificate> certificateChainList = new ArrayList<>();
        // The walk starts at the server certificate. The returned list excludes it and runs from
        // its issuer upward.
        X509Certificate tempCertObject = (X509Certificate) obtainServerCertificate(true);
        int i=0;
        // Each successful download replaces tempCertObject, which moves the walk one issuer up
        // until isCertificateChainEnd holds.
        while(!CertificateAttributeManager.getInstance().isCertificateChainEnd(tempCertObject)){
            // For baseDownloadFolder "/tmp/dl", with "/" as the separator, the path is
            // "/tmp/dl/intemediate1.crt".
            String downloadPath = baseDownloadFolder + File.separator + "intemediate" + (i+1) + ".crt";
            DownloadStatus downloadStatus = null;
            //this is where each of the certificate in the chain will be downloaded temporarily
            Boolean downloadSuccess = Boolean.FALSE;
            HashMap resultMap = this.certificateUtil.downloadIntermediateFromServerCertificate(tempCertObject, downloadPath);
            // The map must hold a Boolean under "isSuccess"; a missing value fails on unboxing.
            downloadSuccess = (Boolean) resultMap.get("isSuccess");
            if(downloadSuccess){
                //A intermediate certificate is downloaded to the given downloadPath location.Now reading the intermediate certificate from file.
                tempCertObject = CertificateUtil.loadX509CertificateFromFile(new File(downloadPath));
                certificateChainList.add(tempCertObject);
            }else{
                //intermediate certificate was not downloaded from the link.Need to notify the cause to the user.
                downloadStatus = (DownloadStatus)resultMap.get("downloadStatus");
                // On failure the map must also hold "downloadLink" and "downloadStatus".
                String downloadLink = resultMap.get("downloadLink").toString();
                int downloadStatusCode = downloadStatus.getStatus();
                // Status mapping: 13 keeps code 13 and carries the link for the user, 3 becomes
                // 81010 (proxy), 4 stays 4 (no internet) and any other code becomes 81012.
                if(downloadStatusCode == 13){
                    throw new ZAOPSSLException(13,"Link not available",downloadLink,new  Exception());
                }else if(downloadStatusCode == 3){
                    throw new ZAOPSSLException(81010,"Internet Connection Needed for AutoDownload. Please configure proxy settings.",new  Exception());
                }else if(downloadStatusCode == 4){
                    throw new ZAOPSSLException(4,"Internet Connection Needed for AutoDownload. Unable to connect to the internet.",new  Exception());
                }else{
                    throw new ZAOPSSLException(81012,"Unable to download the intermediate certificates due to some internal error.",new  Exception());
                }
            }
        }
        return certificateChainList;
    }
    
    /**
     * <p>
     * Validates the certificate obtained from the user.This mainly checks whether the certificate in the chain can be verified by the Root CA.
     *
     * @throws Exception invalid certificate was read
     */
    protected void validateCertificates() throws Exception{
        // This keeps the part after the last "/": "/up/server.pfx" gives "server.pfx". It is used
        // only in the 80013 message.
        String certificateFileName = uploadedCertificateFilePath.substring(uploadedCertificateFilePath.lastIndexOf("/")+1);
        // Checks run in a fixed order: server certificate, key, self-signed, chain, path, root CA,
        // end entity, key match. The first failure decides the error code.
        if(certificateResponseObject.serverCertificate == null) {
            throw new ZAOPSSLException(80008, "Certificate processed but ServerCertificateObject is null", new Exception());
        }
        if(certificateResponseObject.serverKey == null) {
            throw new ZAOPSSLException(80009, "Certificate processed but ServerKeyObject is null",new Exception());
        }
        // The server certificate must be an X509Certificate, or this cast throws.
        if(CertificateUtil.isCertificateSelfSigned((X509Certificate)certificateResponseObject.serverCertificate)){
            throw new ZAOPSSLException(80024,"Self signed certificate cannot be imported from UI",new Exception());
        }
        // An empty chain is rejected like a null one.
        if(certificateResponseObject.intermediateCertificate == null || certificateResponseObject.intermediateCertificate.length == 0) {
            throw new ZAOPSSLException(80010 , "Certificate processed but intermediate chain is null",new Exception());
        }
        if(!CertificateUtil.isCertificateSelfSigned((X509Certificate)certificateResponseObject.serverCertificate)){
            // The path is built from the uploaded intermediates plus the trusted roots, not from
            // rootCACertificate. So a bad path reports 80021 even when the root CA is also
            // missing.
            verifyCertificatePath();
        }
        if(certificateResponseObject.rootCACertificate == null) {
            throw new ZAOPSSLException(80011 ,"Certificate processed but RootCA is null", new Exception());
        }
        // getBasicConstraints returns -1 only for a non-CA certificate. Any other value means a CA
        // certificate was given as the server certificate.
        if(((X509Certificate)certificateResponseObject.serverCertificate).getBasicConstraints() != -1) {
            throw new ZAOPSSLException(80012,"Given "+uploadedCertificateFilePath+"  is not a End entity Certificate",new Exception());
        }
        // The key pairing is checked last, once the certificate structure has passed.
        Boolean isVerified = CertificateUtil.isValidCertificateAndPrivateKey(certificateResponseObject.serverCertificate,certificateResponseObject.serverKey);
        if(!isVerified){
            throw new ZAOPSSLException(80013, "The signature of the certificate " + certificateFileName + " could not be verified using the given keyFile ", new Exception());
        }
    }
    
    /**
     * Verify the certificate path starting form the server certificate.
     * 
     * @throws com.adventnet.zoho.db.onpremise.ssl.ZAOPSSLException if it fails to build a path for the certificate using 
     *         the uploaded cert and the issuer certificates from the keystore/truststore.
     */
    private void verifyCertificatePath() throws ZAOPSSLException{
    	try{
    		// The set drops certificates that appear both in the uploaded chain and among the
    		// trusted roots.
    		Set intermediateChain = new HashSet(Arrays.asList(certificateResponseObject.intermediateCertificate));
    		//All trusted root certificates are added to the set.
    		intermediateChain.addAll(CertificateUtil.getTrustedRootCACertificatesFromCACerts());
    		CertificateVerifier.verifyCertificate(certificateResponseObject.serverCertificate, intermediateChain);
    	}catch(CertificateVerificationException ex){
    		// Only a failed path build gives 80021. Any other exception, from any source, gets
    		// 80025 with the trusted-root message.
    		throw new ZAOPSSLException(80021,"Path build failed.",ex);
    	}catch(Exception ex){
    		throw new ZAOPSSLException(80025 , "Exception in reading trusted root CA certificates from JKS", ex);
    	}
    }
    
    /**
     * Gets the all intermediate certificate urls.
     *
     * @return the all intermediate certificate urls
     * @throws Exception the exception
     */
    protected List<String> getAllIntermediateCertificateURLS() throws Exception{
        // This lists only the AIA locations of the server certificate itself, not of its issuers.
        X509Certificate certObject = (X509Certificate) obtainServerCertificate(true);
        return CertificateAttributeManager.getInstance().getAIALocations(certObject);
    }
    
    /**
     * The Method used to get the store password .
     * @return String The password of the Store
     */
    public String getStorePassword() 
	{
		// Returns the password as passed to the constructor, null included.
		return this.storePassword;
	}
}
