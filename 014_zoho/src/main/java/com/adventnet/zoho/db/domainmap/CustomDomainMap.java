package com.adventnet.zoho.db.domainmap;

public class CustomDomainMap {
    public String INVALID_DFS_ID;

    public CustomDomainMap(String name) {
        throw new UnsupportedOperationException("CustomDomainMap constructor not written yet");
    }
}
