package com.adventnet.zoho.db.onpremise.ssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * A certificate chain from a keystore that holds the private key: a PKCS#12 (.pfx) file, or a Java
 * keystore when "jksUpload" or "keystoreUpload" is set. Intermediates missing from the keystore
 * come from the uploaded files, or are downloaded when "isAutoDownloadIntermediateCerts" is set.
 */
public class PFXorJKSCertificateChainBuilder extends CertificateChainBuilder {

    private final List<String> intermediateCertificateFiles;
    private KeyStore keyStore;
    private List<X509Certificate> intermediateCache;
    private String alias;

    public PFXorJKSCertificateChainBuilder(String keystorePath, String password, Properties userConfigProperties) {
        this(keystorePath, password, userConfigProperties, Collections.emptyList());
    }

    public PFXorJKSCertificateChainBuilder(String keystorePath, String password, Properties userConfigProperties, List<String> intermediateCertificateFiles) {
        super(keystorePath, userConfigProperties, password);
        this.intermediateCertificateFiles = new ArrayList<>(intermediateCertificateFiles);
    }

    @Override
    protected Boolean initialize() throws ZAOPSSLException {
        boolean javaKeyStore = Boolean.parseBoolean(userConfigProperties.getProperty("jksUpload"))
                || Boolean.parseBoolean(userConfigProperties.getProperty("keystoreUpload"));
        try (InputStream in = Files.newInputStream(Paths.get(uploadedCertificateFilePath))) {
            keyStore = KeyStore.getInstance(javaKeyStore ? "JKS" : "PKCS12");
            keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String candidate = aliases.nextElement();
                if (keyStore.isKeyEntry(candidate)) {
                    alias = candidate;
                    return Boolean.TRUE;
                }
            }
            throw new ZAOPSSLException(80009, "The keystore holds no private key", new Exception());
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ZAOPSSLException(80029, "The keystore password is wrong", "keystorepassword", e);
            }
            throw new ZAOPSSLException(80025, "Unable to read the keystore " + uploadedCertificateFilePath, e);
        } catch (ZAOPSSLException e) {
            throw e;
        } catch (Exception e) {
            throw new ZAOPSSLException(80025, "Unable to read the keystore " + uploadedCertificateFilePath, e);
        }
    }

    @Override
    protected PrivateKey obtainPrivateKey() throws Exception {
        return (PrivateKey) keyStore.getKey(alias, storePassword == null ? new char[0] : storePassword.toCharArray());
    }

    @Override
    protected String obtainServerCertificateAlias() {
        return alias;
    }

    @Override
    protected Certificate obtainServerCertificate(Boolean isImport) throws Exception {
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (isImport) {
            certificate.checkValidity();
        }
        return certificate;
    }

    private List<X509Certificate> intermediates(Boolean isImport) throws Exception {
        if (intermediateCache != null) {
            return intermediateCache;
        }
        List<X509Certificate> chain = new ArrayList<>();
        Certificate[] stored = keyStore.getCertificateChain(alias);
        for (int i = 1; stored != null && i < stored.length; i++) {
            chain.add((X509Certificate) stored[i]);
        }
        if (isImport) {
            for (String file : intermediateCertificateFiles) {
                chain.add(CertificateUtil.loadX509CertificateFromFile(new File(file)));
            }
            if (chain.isEmpty() && Boolean.parseBoolean(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts"))) {
                for (Certificate downloaded : autoDownloadIntermediateCerts(uploadFolder + "intermediates")) {
                    chain.add((X509Certificate) downloaded);
                }
            }
        }
        intermediateCache = chain;
        return chain;
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isImport) throws Exception {
        List<Certificate> chain = new ArrayList<>();
        for (X509Certificate certificate : intermediates(isImport)) {
            if (!CertificateUtil.isCertificateSelfSigned(certificate)) {
                chain.add(certificate);
            }
        }
        return chain.toArray(new Certificate[0]);
    }

    @Override
    protected Certificate obtainRootCACertificate(Boolean isImport) throws Exception {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add((X509Certificate) keyStore.getCertificate(alias));
        chain.addAll(intermediates(isImport));
        return CertificateUtil.findRootCACertificate(chain);
    }
}
