/*
 * Describes a web URL source with a fixed connector id, group and label, with sync, edit, schedule
 * checks and sync-now enabled, module sub names shown and module status turned off. Fetching uses
 * the base web download.
 */
package com.adventnet.zoho.db.datasource;

class ZRWebImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants
{
    public ZRWebImportCommonInfo(String name)
    {
        conName = name;
    }

    @Override
    public Long getConnectorInfoId()
    {
        return WEBCONNINFOID;
    }

    @Override
    public String getGroupName()
    {
        return "webconnector";
    }

    @Override
    public String getConnectorDispName()
    {
        return WEBCONNECTORDISPNAME;
    }

    @Override
    public boolean issubnameavbl()
    {
        return true;
    }

    @Override
    public boolean isModSyncNeeded()
    {
        return true;
    }

    @Override
    public boolean isNotCloudDBIntegConnector() {
        return false;
    }

    /**
     * Turns off the base class's default module status, as the FTP and cloud storage connectors
     * also do.
     */
    @Override
    public boolean ismodstatusreq() {
        return false;
    }

    @Override
    public boolean modEditNeeded()
    {
        return true;
    }

    @Override
    public boolean isScheduleCheckNeeded()
    {
        return true;
    }

    @Override
    public boolean isSyncNowAllowed()
    {
        return true;
    }
}
