package com.adventnet.zoho.db.mail.postprocess;

public class ZDBMailSchFailureMailDetails {
    public String getDomainName() {
        throw new UnsupportedOperationException("ZDBMailSchFailureMailDetails.getDomainName not written yet");
    }

    public String getEMailSuffix() {
        throw new UnsupportedOperationException("ZDBMailSchFailureMailDetails.getEMailSuffix not written yet");
    }

    public String getSupMailId() {
        throw new UnsupportedOperationException("ZDBMailSchFailureMailDetails.getSupMailId not written yet");
    }

    public String getZrSupMailId() {
        throw new UnsupportedOperationException("ZDBMailSchFailureMailDetails.getZrSupMailId not written yet");
    }
}
