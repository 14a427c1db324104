package com.adventnet.zoho.db.onpremise.ssl;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/** Reads the attributes of a certificate that the chain download follows. */
public final class CertificateAttributeManager {

    private static final CertificateAttributeManager INSTANCE = new CertificateAttributeManager();

    private CertificateAttributeManager() {
    }

    public static CertificateAttributeManager getInstance() {
        return INSTANCE;
    }

    /** The "CA issuers" links of the Authority Information Access extension, where the issuer can be downloaded. */
    public List<String> getAIALocations(X509Certificate certificate) throws IOException {
        List<String> locations = new ArrayList<>();
        byte[] value = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null) {
            return locations;
        }
        AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(value).getOctets());
        for (AccessDescription description : access.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            if (AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod()) && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                locations.add(location.getName().toString());
            }
        }
        return locations;
    }

    /** The chain ends at a self-signed certificate, or at one that names no issuer to download. */
    public boolean isCertificateChainEnd(X509Certificate certificate) throws IOException {
        return CertificateUtil.isCertificateSelfSigned(certificate) || getAIALocations(certificate).isEmpty();
    }
}
