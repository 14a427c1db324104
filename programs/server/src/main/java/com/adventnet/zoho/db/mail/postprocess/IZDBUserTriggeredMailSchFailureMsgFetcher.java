package com.adventnet.zoho.db.mail.postprocess;

/** The message for the owner of a mail schedule that failed when a user ran it. */
public interface IZDBUserTriggeredMailSchFailureMsgFetcher {
    String getFailureMsgForCustomer(ZDBMailSchFailureMailDetails failureMailDetails) throws Exception;
}
