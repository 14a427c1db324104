package com.adventnet.zoho.db.mail.postprocess;

public class IZDBUserTriggeredMailSchFailureMsgFetcher {
    public String getFailureMsgForCustomer(ZDBMailSchFailureMailDetails zDBMailSchFailureMailDetails) {
        throw new UnsupportedOperationException("IZDBUserTriggeredMailSchFailureMsgFetcher.getFailureMsgForCustomer not written yet");
    }
}
