package com.adventnet.zoho.db.mail.postprocess;

/** The addresses and domain that the failure mails of a mail schedule are sent with. */
public class ZDBMailSchFailureMailDetails {
    private final String domainName;
    private final String eMailSuffix;
    private final String supMailId;
    private final String zrSupMailId;

    public ZDBMailSchFailureMailDetails(String domainName, String eMailSuffix, String supMailId, String zrSupMailId) {
        this.domainName = domainName;
        this.eMailSuffix = eMailSuffix;
        this.supMailId = supMailId;
        this.zrSupMailId = zrSupMailId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getEMailSuffix() {
        return eMailSuffix;
    }

    public String getSupMailId() {
        return supMailId;
    }

    public String getZrSupMailId() {
        return zrSupMailId;
    }
}
