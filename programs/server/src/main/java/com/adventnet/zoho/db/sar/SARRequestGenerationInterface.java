package com.adventnet.zoho.db.sar;

import com.adventnet.zoho.db.common.ZDBRequest;

/** Takes requests of users for the data kept about them. */
public interface SARRequestGenerationInterface {
    /** Records a request for the data of the requesting user; gives its key. */
    String generateSARRequest(ZDBRequest req) throws Exception;

    /** Answers the API call about such requests. */
    void sarAPIHandler(ZDBRequest req) throws Exception;
}
