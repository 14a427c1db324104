package com.adventnet.zoho.db.onpremise.ssl;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certification path of a certificate from the given certificates: the self-signed ones
 * are the trust anchors, the others the intermediates. Revocation is not checked.
 */
public final class CertificateVerifier {

    private CertificateVerifier() {
    }

    public static void verifyCertificate(Certificate certificate, Set<?> additionalCertificates) throws CertificateVerificationException {
        try {
            X509Certificate cert = (X509Certificate) certificate;
            if (CertificateUtil.isCertificateSelfSigned(cert)) {
                throw new CertificateVerificationException("The certificate is self-signed", null);
            }
            Set<TrustAnchor> anchors = new HashSet<>();
            List<X509Certificate> intermediates = new ArrayList<>();
            for (Object other : additionalCertificates) {
                X509Certificate x509 = (X509Certificate) other;
                if (CertificateUtil.isCertificateSelfSigned(x509)) {
                    anchors.add(new TrustAnchor(x509, null));
                } else {
                    intermediates.add(x509);
                }
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            intermediates.add(cert);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
            params.setRevocationEnabled(false);
            CertPathBuilder.getInstance("PKIX").build(params);
        } catch (CertificateVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateVerificationException("No certification path for " + ((X509Certificate) certificate).getSubjectX500Principal() + ": " + e.getMessage(), e);
        }
    }
}
