/*
 * Declares an on-premise implementation of both the SAR request processing and SAR request
 * generation interfaces. Every method, whether it processes, generates, stores, looks up or
 * handles a request, immediately throws UnsupportedOperationException. No method reads its
 * arguments, so no call through this class returns a value or has any side effect.
 */
package com.adventnet.zoho.db.onpremise.server.sar;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sar.SARRequestGenerationInterface;
import com.adventnet.zoho.db.sar.SARRequestProcessorInterface;

public class ZROPSARRequestProcessorImpl implements SARRequestProcessorInterface, SARRequestGenerationInterface {
    @Override
    public void processRequest() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String generateSARRequest(ZDBRequest req) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addSARRequest(String key, ZDBRequest req) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object[] getSARDetailsForKey(String key) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sarAPIHandler(ZDBRequest req) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
