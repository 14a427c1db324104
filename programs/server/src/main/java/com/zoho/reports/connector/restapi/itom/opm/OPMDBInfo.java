/*
 * Connection record for the OPM connector: it names the query the parent class uses to load the
 * connection row, and it reads the API key and build number from that row's cached array.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.restapi.RESTAPIConnDBInfo;

public class OPMDBInfo extends RESTAPIConnDBInfo{

    public OPMDBInfo(long CONNDBINFOID,ZDBRequest req) throws Exception {
        super(CONNDBINFOID,req);
    }

    @Override
    public String getDBInfoQuery() {
        return "GetOPMConnectionDetails";
    }

    public Integer getBuildNumber(){
        return (Integer)connDBInfoDetails[OPMConstants.CONN_DB_OPM_BUILDNUMBER];
    }

    public String getAccessToken() {
        return (String)connDBInfoDetails[OPMConstants.CONN_DB_OPM_APIKEY];
    }

    @Override
    public void setLastSuccessfulFetchTime(long lastSuccessFulTime) throws Exception {
        OPMIntegUtil.updateConnLastSuccessfulTime(getConnectorDBInfoId(),lastSuccessFulTime);
        (this.connDBInfoDetails)[10] = lastSuccessFulTime;
    }
}
