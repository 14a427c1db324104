package com.adventnet.zoho.db.domainmap;

public class PluginDomainMap {
    public String INVALID_DFS_ID;

    public Object I18NAPI;

    public PluginDomainMap(String name) {
        throw new UnsupportedOperationException("PluginDomainMap constructor not written yet");
    }
}
