/*
 * Describes a multi-table workbook source, loading the workbook's row once in the constructor into
 * workbookprops and deriving a short workbook name from its URL. Column 0 is used as a location
 * code, columns 1 (after decryption) and 3 as URLs, and column 2 as a cloud storage code. The
 * label, display-name and sync-now methods all read these loaded values and never query again.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

class ZRMultiTableImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants
{
    Long workBookId;
    /**
     * Starts as three nulls, so after a failed load getConnectorDispName and issyncnowavbl read
     * nulls instead of failing.
     */
    Object[] workbookprops= {null,null,null};
    String workbookname = null;

    public ZRMultiTableImportCommonInfo(Long workBookId) {
        this.workBookId = workBookId;
        try {
            String sql=SQLQueryAPI.getSQLString("ZDBSourceInfoForWorkBookid",new Object[][]{{"WORKBOOKID",this.workBookId}});
            // The query is built from a named template with WORKBOOKID bound to the id. A failure
            // anywhere in this block is logged at WARNING, and the object is still usable
            // afterwards.
            Object[] obj = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(workBookId));
            obj[1]=EARUtil.decrypt(obj[1]);
            workbookprops = obj;
            String url =   CLOUDSTORAGENAMES.contains(workbookprops[2])?(String)workbookprops[3]:(String)workbookprops[1];
            if(url!=null){
                Pattern pattern = Pattern.compile("([\\\\/=])");
                String[] arr  = pattern.split(url);
                // Only the last dot is cut, so files/Q1.report.xlsx gives Q1.report, and a segment
                // after = such as name=Book1.xls gives Book1. A segment with no dot is kept whole.
                workbookname   = arr[arr.length-1].substring(0, ((arr[arr.length-1].lastIndexOf(".") != -1) ? (arr[arr.length-1].lastIndexOf(".")) : (arr[arr.length-1].length())));
            }
        }
        catch(Exception e) {
            Logger.getLogger(ZRMultiTableImportCommonInfo.class.getName()).log(Level.WARNING, "Unable to load workbook info for workbook " + workBookId, e);
        };
    }

    @Override
    public Long getConnectorInfoId()
    {
        return workBookId;
    }

    @Override
    public String getGroupName()
    {
        return "multitableconnector";
    }

    @Override
    public boolean issubnameavbl()
    {
        return true;
    }

    @Override
    public boolean isRefetchDataAvailable()
    {
        return false;
    }

    @Override
    public boolean isNotCloudDBIntegConnector() {
        return false;
    }

    @Override
    public String getConnectorDispName()
    {
        String url = (String)workbookprops[1];
        if(CLOUDSTORAGENAMES.contains(workbookprops[2]) && SOURCELOCATION.indexOf(workbookprops[2])!=-1)
        {
            return SOURCELOCATIONDISPLAYNAMES.get(SOURCELOCATION.indexOf(workbookprops[2]));
        }
        else if(SOURCELOCATION.indexOf(workbookprops[0])!=-1)
        {
            return SOURCELOCATIONDISPLAYNAMES.get(SOURCELOCATION.indexOf(workbookprops[0]));
        }
        else
        {
            return (String)workbookprops[0];
        }
    }

    @Override
    public boolean moduleSubNameNeeded() {
        return true;
    }

    public String getWorkBookDispName()
    {
        // For example, workbookname Q1 gives WorkBook - Q1; a null name leaves the plain label.
        if(workbookname!=null)
        {
            return MULTITABLEDISPNAME+" - "+workbookname;
        }
        else
        {
            return MULTITABLEDISPNAME;
        }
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
    public boolean isSyncNowAllowed()
    {
        return true;
    }

    @Override
    public boolean issyncnowavbl()
    {
        // False only when column 0 is LOCALDRIVE; a null column 0 gives true.
        return !"LOCALDRIVE".equals(workbookprops[0]);
    }
}
