package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A custom (white-label) domain by its id, with the settings of the loaded domain and its
 * properties held in Redis.
 */
public class CustomDomainMap extends com.adventnet.zoho.db.domain.CustomDomainMap {

    public CustomDomainMap(String dmid) {
        super(settingsOf(dmid));
        holder = new DomainMapRedisHolder(ZADomainMapUtil.getAdvanceMapKey(dmid), domainMap);
    }

    /** The settings of the loaded domain with this id; only the id when it is not loaded here. */
    static Map<String, Object> settingsOf(String dmid) {
        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(Long.valueOf(dmid));
        Map<String, Object> settings = new HashMap<>();
        if (dm != null) {
            settings.putAll(dm.domainMap);
        }
        settings.put("DMID", Long.valueOf(dmid));
        return settings;
    }
}
