/*
 * Base for the connector descriptors: it gives default answers to the listing's capability
 * questions and the default way to fetch and inspect an imported file. Subclasses supply the
 * abstract id, label, group and sync flags, and override only the defaults that differ. The
 * per-instance state is fileType, filled by setFileType, and conName, filled by subclass
 * constructors. getFileExt, getLocalFileName, isZDBHideSheetList and getSheetList together take an
 * import URL to a stored local file and decide whether its sheet list is shown.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBHTMLImportUtil;
import com.adventnet.zoho.db.importutil.ZDBImportConstants;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.ZipImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.Arrays;

abstract class ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants
{
    /**
     * Starts as "" rather than null, so subclass lookups and equals checks can run before
     * setFileType is called.
     */
    String fileType = "";
    String conName;

    public boolean isCloudDBSrc()
    {
        return false;
    }

    public boolean isDisConnected()
    {
        return false;
    }

    public boolean ismodstatusreq()
    {
        return true;
    }

    public boolean isRefetchDataAvailable()
    {
        return true;
    }

    public boolean hasextrainfo()
    {
        return true;
    }

    public boolean issyncnowavbl()
    {
        return false;
    }

    public boolean isretryinitavbl()
    {
        return false;
    }

    public boolean delconn()
    {
        return false;
    }

    public boolean issuperadmin(Long dbId,ZDBRequest req) throws Exception
    {
        return ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
    }

    public boolean issubnameavbl()
    {
        return false;
    }

    public boolean isModSummaryNeeded()
    {
        return true;
    }

    public boolean isNotCloudDBIntegConnector()
    {
        return true;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getFileType()
    {
        return fileType;
    }

    abstract public Long getConnectorInfoId();
    abstract public String getConnectorDispName();
    abstract public boolean isModSyncNeeded();
    abstract public boolean modEditNeeded();
    abstract public boolean isScheduleCheckNeeded();
    abstract public boolean isSyncNowAllowed();
    abstract public String getGroupName();

    public boolean moduleSubNameNeeded()
    {
        return false;
    }

    public boolean isCleanupavbl()
    {
        return false;
    }

    public boolean isConncleanupallowed()
    {
        return false;
    }

    public boolean isGSheet()
    {
        return false;
    }

    public boolean isZDocs()
    {
        return false;
    }

    public String getLocation(String location) {
        return location;
    }

    public boolean isExtDrive()
    {
        return false;
    }

    /**
     * These four credential getters return the four-letter string "null", not a null reference, so
     * a null check on the result never matches.
     */
    public String getUsername()
    {
        return "null";
    }

    public String getPassword()
    {
        return "null";
    }

    public String getFTPUsername()
    {
        return "null";
    }

    public String getFTPPassword()
    {
        return "null";
    }

    public boolean isAuthReq()
    {
        return false;
    }

    /**
     * By default the extension is taken from the import URL itself; the sheet name and drive flag
     * are ignored here.
     */
    public String getFileExt(String impSchUrl, String gSheetName, boolean isFromGDrive)
    {
        return ZipImportUtil.getExtension(impSchUrl);
    }

    public boolean isFromGDrive(String impSchUrl)
    {
        return false;
    }

    public boolean isNotInteg()
    {
        return true;
    }

    /**
     * By default the URL is downloaded as a web file named FETCHSHEET_ plus objId; the spreadsheet
     * flag, sheet name and subtype are not used.
     */
    public String getLocalFileName(ZDBRequest req,String url,Long objId,String fileType,boolean isFromGDrive, String fileExtn,boolean isGsheet, String sheetName, String fileSubtype) throws Exception
    {
        return ZDBImportUtil.storeWebFileInServer(req,url,false,objId,fileType,"FETCHSHEET_"+objId,true,isFromGDrive,fileExtn);
    }

    /**
     * Integration files hide the sheet list unless their subtype is XLS, XLSX or HTML. Other files
     * hide it when the extension or type is in GDRIVE_CSV_EXTNS, or when the type is JSON or XML.
     * Both fileExtn and fileType are upper-cased, so they must be non-null. Example: a
     * non-integration type of JSON returns true whatever its extension.
     */
    public boolean isZDBHideSheetList(String fileType, String fileSubType, String fileExtn)
    {
        if(ZDBIntegrationUtil.isIntegFile(fileType)) {
            if("XLS".equals(fileSubType) || "XLSX".equals(fileSubType) || "HTML".equals(fileSubType)) {
                return false;
            }
            return true;
        }
        if( Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS).contains(fileExtn.toUpperCase()) || Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS).contains(fileType.toUpperCase()) || "JSON".equalsIgnoreCase(fileType) || "XML".equalsIgnoreCase(fileType)){
            return true;
        }
        return false;
    }

    /**
     * Rethrows any failure as an unchecked exception, so callers need not declare exceptions but
     * do get one instead of an empty list.
     */
    public String getSheetList(ZDBRequest req,String fileType,boolean isFromGDrive,String fileName,String fileExtn)
    {
        String sheetList = "";
        try
        {
            sheetList = ZDBHTMLImportUtil.getSheetNames(fileType,isFromGDrive,fileName,fileExtn,req);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        return sheetList;
    }

    /**
     * A case-sensitive substring test; a null URL throws.
     */
    public boolean isCSVModeGSheet(String importURL) {
        if(importURL.contains("&expFormat=csv")) {
            return true;
        }
        return false;
    }

    public String getHelpLink(ZDBRequest req)
    {
        return I18NAPI.getValForRequest(req,"zrpt.links.js.importhelp");
    }
}
