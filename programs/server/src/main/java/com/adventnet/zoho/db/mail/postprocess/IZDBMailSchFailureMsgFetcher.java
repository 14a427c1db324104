package com.adventnet.zoho.db.mail.postprocess;

/** What a kind of mail schedule says about its failures: how often it has failed, and the message for its owner. */
public interface IZDBMailSchFailureMsgFetcher {
    int getFailureAuditCount() throws Exception;

    String getFailureMsgForCustomer(ZDBMailSchFailureMailDetails failureMailDetails) throws Exception;
}
