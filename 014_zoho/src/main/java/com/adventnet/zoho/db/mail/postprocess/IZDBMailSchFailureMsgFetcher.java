package com.adventnet.zoho.db.mail.postprocess;

public class IZDBMailSchFailureMsgFetcher {
    public int getFailureAuditCount() {
        throw new UnsupportedOperationException("IZDBMailSchFailureMsgFetcher.getFailureAuditCount not written yet");
    }

    public String getFailureMsgForCustomer(ZDBMailSchFailureMailDetails zDBMailSchFailureMailDetails) {
        throw new UnsupportedOperationException("IZDBMailSchFailureMsgFetcher.getFailureMsgForCustomer not written yet");
    }
}
