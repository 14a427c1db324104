/*
 * Security helper whose only configuration entry point is unimplemented and always throws
 * UnsupportedOperationException.
 */
package com.adventnet.zoho.db.onpremise.server.security;

import com.adventnet.zoho.db.security.ZRSecurityUtilAPI;

public class ZROPSecurityUtilImpl implements ZRSecurityUtilAPI   
    {
    @Override
    public void initSecurityConfigurations(String[] securityPropFiles) throws Exception
        {
        throw new UnsupportedOperationException("Not supported yet.");
        }
}
