/*
 * Describes a data source backed by an access database file, loading its details once, in the
 * constructor, into accessdbprops. Index 0 is read as a location code, indexes 1 (after
 * decryption) and 3 as URLs, and index 2 as a cloud storage code. The getters read this array for
 * the connector label, file type and sync-now flag, and the file name taken from the URL feeds
 * getWorkBookDispName.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

class ZRMSAccessSBImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants{

    private static final Logger LOGGER = Logger.getLogger(ZRMSAccessSBImportCommonInfo.class.getName());

    Long accessDbId;
    /**
     * Three nulls by default, so the getters can read indexes 0 to 2 without failing when the load
     * does not complete.
     */
    Object[] accessdbprops= {null,null,null};
    String accessdbname = null;

    public ZRMSAccessSBImportCommonInfo(Long accessDbId) {
        this.accessDbId = accessDbId;
        // Any failure is logged and swallowed. If it happens before accessdbprops is assigned, the
        // array keeps its nulls; if it happens after, only accessdbname stays null.
        try {
            String sql= SQLQueryAPI.getSQLString("ZDBSourceInfoForAccessDB",new Object[][]{{"MSACCESSDBID",this.accessDbId}});
            Object[] obj = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(accessDbId));
            obj[1]=EARUtil.decrypt(obj[1]);
            accessdbprops = obj;
            // Cloud storage sources take the name from column 3 and others from the decrypted
            // column 1. The last path segment loses its final extension, so dir/Sales.accdb gives
            // Sales.
            String url =   CLOUDSTORAGENAMES.contains(accessdbprops[2])?(String)accessdbprops[3]:((String)accessdbprops[1]);
            if(url!=null){
                Pattern pattern = Pattern.compile("([\\\\/=])");
                String[] arr  = pattern.split(url);
                accessdbname   = arr[arr.length-1].substring(0, ((arr[arr.length-1].lastIndexOf(".") != -1) ? (arr[arr.length-1].lastIndexOf(".")) : (arr[arr.length-1].length())));
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load source info for MS Access DB id " + accessDbId, e);
        };
    }

    @Override
    public Long getConnectorInfoId() {
        return accessDbId;
    }

    @Override
    public String getFileType() {
        if(accessdbprops[2]!=null) {
            return accessdbprops[2].toString();
        }
        return "";
    }

    @Override
    public String getGroupName() {
        return "msaccessconnector";
    }

    @Override
    public boolean issubnameavbl() {
        return true;
    }

    @Override
    public boolean isRefetchDataAvailable() {
        return false;
    }

    @Override
    public boolean isNotCloudDBIntegConnector() {
        return false;
    }

    @Override
    public String getConnectorDispName() {
        String url = (String)accessdbprops[1];
        // A cloud storage code in column 2 wins. Otherwise column 0 is labelled when it is a known
        // location, and any other value, possibly null, is returned unchanged.
        if(CLOUDSTORAGENAMES.contains(accessdbprops[2]) && SOURCELOCATION.indexOf(accessdbprops[2])!=-1) {
            return SOURCELOCATIONDISPLAYNAMES.get(SOURCELOCATION.indexOf(accessdbprops[2]));
        }
        else if(SOURCELOCATION.indexOf(accessdbprops[0])!=-1) {
            return SOURCELOCATIONDISPLAYNAMES.get(SOURCELOCATION.indexOf(accessdbprops[0]));
        }
        return (String)accessdbprops[0];
    }

    @Override
    public boolean moduleSubNameNeeded() {
        return true;
    }

    public String getWorkBookDispName()
    {
        if(accessdbname!=null) {
            return MSACCESSDISPNAME+" - "+accessdbname;
        }
        return MSACCESSDISPNAME;
    }

    @Override
    public boolean isModSyncNeeded() {
        return true;
    }

    @Override
    public boolean modEditNeeded() {
        return true;
    }

    @Override
    public boolean isScheduleCheckNeeded() {
        return true;
    }

    @Override
    public boolean isSyncNowAllowed() {
        return true;
    }

    @Override
    public boolean issyncnowavbl() {
        // Sync-now is offered for every location except LOCALDRIVE, including when the load failed
        // and column 0 is null.
        return !"LOCALDRIVE".equals(accessdbprops[0]);
    }

}
