package com.adventnet.zoho.db.onpremise.metrack.constants;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Constants of usage tracking. */
public final class ZROPMETrackConstants {

    /**
     * The integrations counted in usage tracking, by the key their counts are gathered under (the
     * cloud and local database services, with the database type for local and cloud databases,
     * spaces as underscores), to the field of the integrated-databases form.
     */
    public static final Map<String, String> INTEG_APP_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        for (int service = 0; service < CloudDBConstants.SERVICENAME_LIST.size(); service++) {
            String serviceName = CloudDBConstants.SERVICENAME_LIST.get(service).replaceAll(" ", "_");
            if (service == CloudDBConstants.AMAZONRDS || service == CloudDBConstants.OPLOCALDATABASE) {
                for (String dbType : CloudDBConstants.DBTYPE_LIST) {
                    map.put(serviceName + "_" + dbType, serviceName + "_" + dbType);
                }
            } else {
                map.put(serviceName, serviceName);
            }
        }
        map.put("DBIMP", "Database_Import");
        map.put("others", "Others");
        INTEG_APP_MAP = Collections.unmodifiableMap(map);
    }

    private ZROPMETrackConstants() {
    }
}
