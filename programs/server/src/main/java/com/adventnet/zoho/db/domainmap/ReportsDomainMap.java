package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.domain.ZDBDomainAPI;

/**
 * The service's own domain, with the settings of zadomain.properties; holder reads them as kept
 * in Redis.
 */
public class ReportsDomainMap extends com.adventnet.zoho.db.domain.ReportsDomainMap {

    public ReportsDomainMap() {
        super(ZDBDomainAPI.getDefaultDomainMap(null));
        holder = new DomainMapRedisHolder(ZADomainMapUtil.reports_dm_map, domainMap);
    }
}
