package com.adventnet.zoho.db.sar;

/** Works through the recorded requests of users for the data kept about them. */
public interface SARRequestProcessorInterface {
    void processRequest() throws Exception;
}
