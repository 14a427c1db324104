package com.adventnet.zoho.db.domainmap;

/**
 * A plugin domain by its id, with the settings of the loaded domain and its properties held in
 * Redis.
 */
public class PluginDomainMap extends com.adventnet.zoho.db.domain.PluginDomainMap {

    public PluginDomainMap(String dmid) {
        super(CustomDomainMap.settingsOf(dmid));
        holder = new DomainMapRedisHolder(ZADomainMapUtil.getAdvanceMapKey(dmid), domainMap);
    }
}
