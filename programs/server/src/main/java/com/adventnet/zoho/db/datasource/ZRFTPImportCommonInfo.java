/*
 * Describes an FTP data source with a fixed connector id and label, with sync, edit, schedule
 * checks and sync-now enabled and module status turned off. Its file fetch replaces the base web
 * download with the FTP helper.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;

class ZRFTPImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants
{
    public ZRFTPImportCommonInfo(String name)
    {
        conName = name;
    }

    @Override
    public Long getConnectorInfoId()
    {
        return FTPCONNINFOID;
    }

    @Override
    public String getGroupName()
    {
        return "ftpconnector";
    }

    @Override
    public String getConnectorDispName()
    {
        return FTPCONNECTORDISPNAME;
    }

    @Override
    public boolean isModSyncNeeded()
    {
        return true;
    }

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
    public boolean isNotCloudDBIntegConnector() {
        return false;
    }

    @Override
    public boolean issubnameavbl() {
        return true;
    }

    @Override
    public boolean isSyncNowAllowed() {
        return true;
    }

    /**
     * Ignores url, the drive flag, the extension, the sheet name and the subtype; the FTP helper
     * receives only the object id, the type and the name FETCHSHEET_ plus objId.
     */
    @Override
    public String getLocalFileName(ZDBRequest req,String url,Long objId,String fileType, boolean isFromGDrive, String fileExtn,boolean isGsheet, String sheetName, String fileSubtype) throws Exception
    {
        return ZDBImportUtil.storeFTPFileInServer(req,false,objId,fileType,"FETCHSHEET_"+objId,true);
    }
}
