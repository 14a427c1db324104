package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBRequest;

/** Reads the mail schedule to be created from a request. */
public interface IZDBMailSchCreationDetailsFetcher {
    ZDBMailSchCreationDetails getMailSchCreationDetails(ZDBRequest request) throws Exception;
}
