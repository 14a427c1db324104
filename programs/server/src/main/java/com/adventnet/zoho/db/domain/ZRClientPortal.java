package com.adventnet.zoho.db.domain;

/**
 * The client portal of a white-label domain: its account id (ZAID) and the secret with which the
 * domain's sign-in calls the portal.
 */
public class ZRClientPortal {
    private final String zaid;
    private final String acpSecretKey;

    public ZRClientPortal(String zaid, String acpSecretKey) {
        this.zaid = zaid;
        this.acpSecretKey = acpSecretKey;
    }

    public String getACPSecretKey() {
        return acpSecretKey;
    }

    public String getZAID() {
        return zaid;
    }
}
