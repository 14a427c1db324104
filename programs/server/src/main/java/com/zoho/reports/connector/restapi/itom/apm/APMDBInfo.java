/*
 * Gives typed access to one APM connection's detail row, which the parent class loads through the
 * named query into connDBInfoDetails. Indexes come from APMConstants. The previous-build setters
 * and the last-fetch setter persist the value before changing the in-memory slot.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.restapi.RESTAPIConnDBInfo;

public class APMDBInfo extends RESTAPIConnDBInfo {


    public APMDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception {
        super(connectorDBInfoId, req);
    }

    @Override
    public String getDBInfoQuery() {
        return "GetAPMConnectionDetails";
    }


    public Integer getBuildNumber(){
        // The slot must hold an Integer or be null, or the cast throws ClassCastException.
        return (Integer)(this.connDBInfoDetails[APMConstants.CONN_DB_APM_BUILDNUMBER]);
    }
    public void setBuildNumber(int version){
        // This updates only the in-memory slot; nothing is written to storage here.
        this.connDBInfoDetails[APMConstants.CONN_DB_APM_BUILDNUMBER]=version;
    }
    public String getAccessToken(){
        return (String)(this.connDBInfoDetails[APMConstants.CONN_DB_APM_APIKEY]);
    }

    @Override
    public void setLastSuccessfulFetchTime(long lastSuccessfulFetchTime) throws Exception {
        // Persist first: if the update throws, the in-memory slot keeps its old value.
        APMIntegUtil.updateConnLastSuccessfulTime(getConnectorDBInfoId(), lastSuccessfulFetchTime);
        // slot of the last successful fetch time
        this.connDBInfoDetails[10] = lastSuccessfulFetchTime;
    }

    public Integer getPreviousApmBuild(){
        return (Integer)(this.connDBInfoDetails[APMConstants.CONN_DB_PREVIOUS_APM_BUILDNUMBER]);
    }
    public void setPreviousApmBuild(Integer previousApmBuild) throws Exception {
        // Written to storage before the slot changes, so a failed update leaves the cached value
        // unchanged.
        APMIntegUtil.updatePreviousAPMBuildNo(this.getConnectorDBInfoId(), previousApmBuild);
        this.connDBInfoDetails[APMConstants.CONN_DB_PREVIOUS_APM_BUILDNUMBER] = previousApmBuild;
    }

    public Integer getPreviousAplusBuild(){
        return (Integer)(this.connDBInfoDetails[APMConstants.CONN_DB_PREVIOUS_APLUS_BUILDNUMBER]);
    }
    public void setPreviousAplusBuild(Integer previousAplusBuild) throws Exception {
        APMIntegUtil.updatePreviousAPlusBuildNo(this.getConnectorDBInfoId(), previousAplusBuild);
        this.connDBInfoDetails[APMConstants.CONN_DB_PREVIOUS_APLUS_BUILDNUMBER] = previousAplusBuild;
    }

}
