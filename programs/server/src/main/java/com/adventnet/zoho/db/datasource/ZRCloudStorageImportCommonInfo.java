/*
 * Describes a cloud storage data source whose behaviour depends on the fileType code set through
 * the inherited setFileType. That code picks the listing label, the storage label returned by
 * getFileType, whether the source is the GSHEET or ZDOCS type or an external-drive file, and how
 * getLocalFileName fetches the data. External-drive files go through the integration helper;
 * everything else goes through the web download helper, with the current ticket added for GSHEET
 * gadget URLs.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.ZipImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;

import java.util.ArrayList;

class ZRCloudStorageImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants
{
    public ZRCloudStorageImportCommonInfo(String name)
    {
        conName = name;
    }

    @Override
    public String getHelpLink(ZDBRequest req)
    {
        return I18NAPI.getValForRequest(req,"zrpt.links.js.cldimphelp");
    }

    @Override
    public Long getConnectorInfoId()
    {
        return CLOUDSTORAGECONNINFOID;
    }

    @Override
    public boolean issubnameavbl()
    {
        return true;
    }

    @Override
    public boolean ismodstatusreq()
    {
        return false;
    }

    @Override
    public String getGroupName()
    {
        return "cloudstorageconnector";
    }

    @Override
    public String getConnectorDispName()
    {
        // An unset fileType of "" is not in SOURCELOCATION, so it falls through to the generic
        // cloud storage label.
        if(SOURCELOCATION.indexOf(fileType)!=-1)
        {
            return SOURCELOCATIONDISPLAYNAMES.get(SOURCELOCATION.indexOf(fileType));
        }
        else
        {
            return CLOUDSTORAGECONNECTORDISPNAME;
        }
    }

    @Override
    public boolean isNotCloudDBIntegConnector() {
        return false;
    }

    @Override
    public boolean isModSyncNeeded()
    {
        return true;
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
    public boolean isSyncNowAllowed() {
        return true;
    }

    @Override
    public String getFileType()
    {
        // fileType must be one of CLOUDSTORAGENAMES. Any other value, including the default "",
        // gives index -1, and get then throws IndexOutOfBoundsException.
        return CLOUDSTORAGESUBNAMES.get(CLOUDSTORAGENAMES.indexOf(fileType));
    }

    @Override
    public boolean moduleSubNameNeeded() {
        return true;
    }

    @Override
    public boolean isGSheet() {
        if("GSHEET".equals(fileType)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isZDocs() {
        if("ZDOCS".equals(fileType)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isExtDrive() {
        return ZDBIntegrationUtil.isExternalFile(fileType);
    }

    @Override
    public String getFileExt(String impSchUrl, String gSheetName, boolean isFromGDrive) {
        String fileExtn = "";
        // Only the GSHEET code yields an extension. It is taken from the sheet name and kept only
        // when the file came from the drive listing; every other case returns "".
        if(isGSheet()) {
            fileExtn    = ZipImportUtil.getExtension(gSheetName);
            fileExtn    = isFromGDrive?fileExtn:"";
        }
        return fileExtn;
    }

    @Override
    public boolean isFromGDrive(String impSchUrl) {
        // Upper-casing the URL makes the marker test case-insensitive. impSchUrl is read only when
        // the type matches, so a null URL with any other type returns false.
        if(("GSHEET".equals(fileType) || "GOOGLE_TEAMDRIVE".equals(fileType)) && !impSchUrl.toUpperCase().contains("&DOCTYPE=SPREADSHEET") && !impSchUrl.toUpperCase().contains("MIMETYPE=APPLICATION/VND.GOOGLE-APPS.SPREADSHEET")) {
            return true;
        }
        return false;
    }

    @Override
    public String getLocalFileName(ZDBRequest req, String url, Long objId, String fileType, boolean isFromGDrive, String fileExtn, boolean isGsheet, String sheetName, String fileSubtype) throws Exception
    {
        // Uses the fileType field, not the parameter of the same name, to choose the
        // external-drive path; the URL itself is passed on as the document id.
        if(isExtDrive()) {
            String docId = url;
            ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(req, docId, sheetName, fileType, false, req.getZUID(), null);
            return ZDBIntegrationUtil.storeIntegFileInServer(req,url,false,objId,fileType,fileSubtype,"FETCHSHEET_"+objId,false,sheetName,urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
        }
        // The ticket is appended only for GSHEET gadget URLs, and before the download call so that
        // the request carries it. The stored file is named FETCHSHEET_ plus the object id, e.g.
        // FETCHSHEET_42.
        url = url+(isGsheet && ZDBImportUtil.isGadgetsURL(url)?"&ticket="+IAMUtil.getCurrentTicket():"");
        return ZDBImportUtil.storeWebFileInServer(req,url,false,objId,fileType,"FETCHSHEET_"+objId,true,isFromGDrive,fileExtn);
    }
}
