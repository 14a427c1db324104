package com.adventnet.zoho.db.onpremise.ssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Reads, checks and converts the certificates of an SSL import. */
public final class CertificateUtil {

    private static final Logger LOGGER = Logger.getLogger(CertificateUtil.class.getName());
    private static final CertificateUtil INSTANCE = new CertificateUtil();

    private CertificateUtil() {
    }

    public static CertificateUtil getInstance() {
        return INSTANCE;
    }

    /** The extension with its dot (".pfx" of "conf/server.pfx"), or "" when there is none. */
    public String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** A certificate in PEM or DER form. */
    public static X509Certificate loadX509CertificateFromFile(File file) throws CertificateException, IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Issued by itself: its issuer is its subject and its own key verifies its signature. */
    public static boolean isCertificateSelfSigned(X509Certificate certificate) {
        if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the private key signs what the certificate's public key verifies, i.e. they are one pair. */
    public static Boolean isValidCertificateAndPrivateKey(Certificate certificate, PrivateKey privateKey) {
        PublicKey publicKey = certificate.getPublicKey();
        if (!publicKey.getAlgorithm().equals(privateKey.getAlgorithm())) {
            return Boolean.FALSE;
        }
        String algorithm;
        switch (privateKey.getAlgorithm()) {
            case "EC":
                algorithm = "SHA256withECDSA";
                break;
            case "DSA":
                algorithm = "SHA256withDSA";
                break;
            default:
                algorithm = "SHA256withRSA";
        }
        try {
            byte[] data = new byte[64];
            new SecureRandom().nextBytes(data);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(data);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "The private key does not match the certificate", e);
            return Boolean.FALSE;
        }
    }

    /** The root certificates that this Java runtime trusts. */
    public static Collection<X509Certificate> getTrustedRootCACertificatesFromCACerts() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        List<X509Certificate> roots = new ArrayList<>();
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                roots.addAll(Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
            }
        }
        return roots;
    }

    /**
     * Downloads the issuer of the certificate from its first reachable "CA issuers" link. The map
     * holds "isSuccess", and on failure "downloadStatus" and "downloadLink" (the last link tried).
     */
    public HashMap<String, Object> downloadIntermediateFromServerCertificate(X509Certificate certificate, String downloadPath) throws IOException {
        HashMap<String, Object> result = new HashMap<>();
        List<String> links = CertificateAttributeManager.getInstance().getAIALocations(certificate);
        DownloadStatus status = new DownloadStatus();
        status.setStatus(13);
        String lastLink = "";
        for (String link : links) {
            lastLink = link;
            status = DownloadManager.getInstance().downloadFile(link, downloadPath);
            if (status.getStatus() == 11) {
                result.put("isSuccess", Boolean.TRUE);
                result.put("downloadLink", link);
                return result;
            }
        }
        result.put("isSuccess", Boolean.FALSE);
        result.put("downloadStatus", status);
        result.put("downloadLink", lastLink);
        return result;
    }

    /**
     * Writes each certificate of a PKCS#7 (.p7b) bundle as a PEM .crt file beside it and gives
     * their paths, the end-entity (non-CA) certificate first.
     */
    public static String[] p7BToCrtConvertor(String p7bFilePath) throws CertificateException, IOException {
        File p7b = new File(p7bFilePath);
        List<X509Certificate> certificates = new ArrayList<>();
        try (InputStream in = Files.newInputStream(p7b.toPath())) {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certificates.add((X509Certificate) certificate);
            }
        }
        certificates.sort((a, b) -> Boolean.compare(a.getBasicConstraints() != -1, b.getBasicConstraints() != -1));
        String baseName = p7b.getName().contains(".") ? p7b.getName().substring(0, p7b.getName().lastIndexOf('.')) : p7b.getName();
        String[] paths = new String[certificates.size()];
        for (int i = 0; i < certificates.size(); i++) {
            File crt = new File(p7b.getParentFile(), baseName + "_" + (i + 1) + ".crt");
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificates.get(i).getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
            Files.write(crt.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
            paths[i] = crt.getPath();
        }
        return paths;
    }

    /**
     * The root of a chain: a self-signed certificate of the chain, else the trusted root that
     * issued the chain's topmost certificate; null when there is none.
     */
    public static X509Certificate findRootCACertificate(List<X509Certificate> chain) throws Exception {
        for (X509Certificate certificate : chain) {
            if (isCertificateSelfSigned(certificate)) {
                return certificate;
            }
        }
        if (chain.isEmpty()) {
            return null;
        }
        X509Certificate top = chain.get(chain.size() - 1);
        for (X509Certificate root : getTrustedRootCACertificatesFromCACerts()) {
            if (root.getSubjectX500Principal().equals(top.getIssuerX500Principal())) {
                try {
                    top.verify(root.getPublicKey());
                    return root;
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Trusted root {0} did not sign the chain", root.getSubjectX500Principal());
                }
            }
        }
        return null;
    }
}
