package com.adventnet.zoho.db.onpremise.ssl;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * A certificate chain from a CA's reply (.cer, .crt, or the certificates of a .p7b) and the private
 * key it was issued for: a PEM key file, or the keystore (.jks, .keystore, .pfx) that made the
 * signing request. Intermediates come from the uploaded files, or are downloaded when
 * "isAutoDownloadIntermediateCerts" is set.
 */
public class CERorCRTCertificateChainBuilder extends CertificateChainBuilder {

    private static final String DEFAULT_ALIAS = "zaop";

    private final String keystoreOrPrivateKeyPath;
    private final List<String> intermediateCertificateFiles;
    private X509Certificate serverCertificate;
    private PrivateKey privateKey;
    private List<X509Certificate> intermediateCache;
    private String alias = DEFAULT_ALIAS;

    public CERorCRTCertificateChainBuilder(String certificatePath, String keystoreOrPrivateKeyPath, String password, Properties userConfigProperties) {
        this(certificatePath, keystoreOrPrivateKeyPath, password, userConfigProperties, Collections.emptyList());
    }

    public CERorCRTCertificateChainBuilder(String certificatePath, String keystoreOrPrivateKeyPath, String password, Properties userConfigProperties, List<String> intermediateCertificateFiles) {
        super(certificatePath, userConfigProperties, password);
        this.keystoreOrPrivateKeyPath = keystoreOrPrivateKeyPath;
        this.intermediateCertificateFiles = new ArrayList<>(intermediateCertificateFiles);
    }

    @Override
    protected void validateUploadedFiles() throws Exception {
        super.validateUploadedFiles();
        if (keystoreOrPrivateKeyPath == null) {
            throw new ZAOPSSLException(80005, "No private key or keystore was uploaded", "originalKeystoreOrPrivateKey", new Exception());
        }
    }

    @Override
    protected Boolean initialize() throws ZAOPSSLException {
        try {
            serverCertificate = CertificateUtil.loadX509CertificateFromFile(new File(uploadedCertificateFilePath));
        } catch (Exception e) {
            throw new ZAOPSSLException(80006, "Unable to read the certificate", "certificateEndReply", e);
        }
        String extension = CertificateUtil.getInstance().getExtension(keystoreOrPrivateKeyPath).toLowerCase();
        try {
            if (".jks".equals(extension) || ".keystore".equals(extension) || ".pfx".equals(extension) || ".p12".equals(extension)) {
                readKeyFromKeyStore(".pfx".equals(extension) || ".p12".equals(extension) ? "PKCS12" : "JKS");
            } else {
                privateKey = readPemKey();
            }
        } catch (ZAOPSSLException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw new ZAOPSSLException(80029, "The keystore password is wrong", "keystorepassword", e);
        } catch (Exception e) {
            throw new ZAOPSSLException(80007, "Unable to read the private key", "originalKeystoreOrPrivateKey", e);
        }
        return privateKey != null;
    }

    /** The key entry whose certificate carries the public key of the CA's reply. */
    private void readKeyFromKeyStore(String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(Paths.get(keystoreOrPrivateKeyPath))) {
            keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
        }
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String candidate = aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(candidate);
            if (keyStore.isKeyEntry(candidate) && certificate != null && certificate.getPublicKey().equals(serverCertificate.getPublicKey())) {
                alias = candidate;
                privateKey = (PrivateKey) keyStore.getKey(candidate, storePassword == null ? new char[0] : storePassword.toCharArray());
                return;
            }
        }
        throw new ZAOPSSLException(80013, "The keystore holds no private key for the certificate", "originalKeystoreOrPrivateKey", new Exception());
    }

    private PrivateKey readPemKey() throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(keystoreOrPrivateKeyPath), StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            }
            if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            }
            throw new ZAOPSSLException(80007, "The key file holds no unencrypted private key", "originalKeystoreOrPrivateKey", new Exception());
        }
    }

    @Override
    protected PrivateKey obtainPrivateKey() {
        return privateKey;
    }

    @Override
    protected String obtainServerCertificateAlias() {
        return alias;
    }

    @Override
    protected Certificate obtainServerCertificate(Boolean isImport) throws Exception {
        if (isImport) {
            serverCertificate.checkValidity();
        }
        return serverCertificate;
    }

    private List<X509Certificate> intermediates() throws Exception {
        if (intermediateCache != null) {
            return intermediateCache;
        }
        List<X509Certificate> chain = new ArrayList<>();
        for (String file : intermediateCertificateFiles) {
            chain.add(CertificateUtil.loadX509CertificateFromFile(new File(file)));
        }
        if (chain.isEmpty() && Boolean.parseBoolean(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts"))) {
            for (Certificate downloaded : autoDownloadIntermediateCerts(uploadFolder + "intermediates")) {
                chain.add((X509Certificate) downloaded);
            }
        }
        intermediateCache = chain;
        return chain;
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isImport) throws Exception {
        List<Certificate> chain = new ArrayList<>();
        for (X509Certificate certificate : intermediates()) {
            if (!CertificateUtil.isCertificateSelfSigned(certificate)) {
                chain.add(certificate);
            }
        }
        return chain.toArray(new Certificate[0]);
    }

    @Override
    protected Certificate obtainRootCACertificate(Boolean isImport) throws Exception {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(serverCertificate);
        chain.addAll(intermediates());
        return CertificateUtil.findRootCACertificate(chain);
    }
}
