/*
 * Serves a user's API usage in three forms: view attributes with allowed, spent and remaining API
 * units; a ZIP export of three CSV files; and JSON pages of request logs fetched 20 rows at a
 * time. A view name (SHOWDETAILS_DAY, _WEEK or _MONTH) picks a day offset of 0, -6 or -29, which
 * is passed to named SQL queries. Each query runs through an RptSQLAdapter built from the
 * service-org id found for the user. The fetch methods return rows as Object arrays and can
 * replace API ids with names in place. The write methods turn those rows into CSV, and
 * processEventInTxn dispatches on the ZDBACTION parameter.
 */
package com.adventnet.zoho.payments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import za.org.apache.commons.csv.CSVPrinter;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updateViewModel fills the page attributes and processEventInTxn handles the export and scroll
 * actions. Both get the request through the TxnViewController hooks they override.
 */
public class ZDBPricingAPILogs extends TxnViewController
{
    /**
     * The match ignores case. Any name other than the three known views falls back to 0, the same
     * as the day view. A null name throws NullPointerException.
     */
    private static int getNumOfDaysForViewName(String viewName) {
        int num_of_days=0;
        if(viewName.equalsIgnoreCase("SHOWDETAILS_DAY")){
            num_of_days=0;
        }
        else if(viewName.equalsIgnoreCase("SHOWDETAILS_MONTH")){
             num_of_days=-29;
        }
        else if(viewName.equalsIgnoreCase("SHOWDETAILS_WEEK")){
            num_of_days=-6;
        }
        return num_of_days;
    }
    
    /**
     * Counts the log rows for the period chosen by VIEWNAME. Any failure, such as a missing
     * VIEWNAME parameter or a failing query, is logged at SEVERE, and the method returns the
     * string "-1" rather than a number.
     */
    private static Object getNumberOfRowsInResultSet(ZDBRequest req){
       try{
            String viewName = req.getRequiredParam("VIEWNAME");
            int day = getNumOfDaysForViewName(viewName);
            Long zuId = req.getZUID();
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            String userAPILogsCountQry = SQLQueryAPI.getSQLString("ZDBGetUserAPILogsCount", new Object[][]{{"OWNER", zuId}, {"DAY", day}}, true);
            Object count = SQLQueryAPI.getFirstValue(userAPILogsCountQry, new RptSQLAdapter(zsoId.toString()));
            return count;
        }
        catch (Exception ex)
        {
            Logger.getLogger(ZDBPricingAPILogs.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "-1";
    }
    
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        long zuId = (long) ZDBSecurityAPI.getZUID();
        HttpServletRequest request = viewCtx.getRequest();
        String zdbAction = req.getRequiredParam("ZDBACTION");
        // The allowed units are a long and the spent units are a float. Both are formatted for
        // display before the remaining value is derived from them.
        long allowedUnits = ZDBPaymentAPI.getAllowedNoOfAPIUnitsPerDay(zuId, req);
        float spentUnits = ZDBFrequencyAPI.getAPIUnitsSpent(zuId, req);
        DecimalFormat df = new DecimalFormat("#,###.0");
        request.setAttribute("ALLOWEDAPIUNITS", ZDBPaymentUtil.getFormattedNumber(allowedUnits));
        request.setAttribute("SPENTAPIUNITS", ZDBPaymentUtil.getFormattedNumber(spentUnits));
        // Builds the BigDecimal from the float's string form, so 0.1f becomes exactly 0.1 rather
        // than its binary expansion. With allowed 1000 and spent 12.5, the remaining value is
        // 987.5, which the "#,###.0" format shows as "987.5". With nothing spent it shows
        // "1,000.0".
        BigDecimal sUnits = new BigDecimal(spentUnits + "");
        BigDecimal aUnits = new BigDecimal(allowedUnits + "");            
        request.setAttribute("REMAININGUNITS", df.format(aUnits.subtract(sUnits)));
        // The day offset here comes from ZDBACTION, not VIEWNAME, so DAY is nonzero only when the
        // action value itself is SHOWDETAILS_WEEK or SHOWDETAILS_MONTH.
        request.setAttribute("DAY", getNumOfDaysForViewName(zdbAction));
    }
   
    /**
     * The CSV writer reads each row as [0] timestamp in milliseconds, [1] units used and [2]
     * request count.
     */
    public static ArrayList<Object[]> getAPIUsageOverView(Long zuId) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userAPIHistoryQry = SQLQueryAPI.getSQLString("ZDBGetUserAPIOverView", new Object[][]{{"OWNER", zuId}}, true);
        ArrayList<Object[]> userAPIUsage = SQLQueryAPI.getAsListOfArray(userAPIHistoryQry, new RptSQLAdapter(zsoId.toString()));
 
        return userAPIUsage;
    }
    
    
    
    /**
     * The writer reads each row as [0] API id, which becomes a name when idsAsName is set, [1]
     * rows processed, [2] units used and [3] request count.
     */
    public static ArrayList<Object[]> getApiUsageLogSummary(Long zuId, boolean idsAsName, int day) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userAPIHistoryQry = SQLQueryAPI.getSQLString("ZDBGetUserAPIUsageForDay", new Object[][]{{"OWNER", zuId},{"REQDATE",day}}, true);
        ArrayList<Object[]> userAPIUsage = SQLQueryAPI.getAsListOfArray(userAPIHistoryQry, new RptSQLAdapter(zsoId.toString()));
        if(idsAsName)
        {
            for (Object[] userAPIObj : userAPIUsage)
            {
                // Replaces the Long id in the row array itself, so the returned list holds names
                // in column 0.
                userAPIObj[0] = ZDBFrequencyAPI.getAPINameFromId((Long) userAPIObj[0]);
            }
        }
        return userAPIUsage;
    }
    
    /**
     * Runs the export variant of the query, which takes no INDEX, so it returns every row for the
     * period. Rows are [0] timestamp, [1] API id or name, [2] request count.
     */
    public static ArrayList<Object[]> getApiUsageLogs(Long zuId, boolean idsAsName, int day) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userAPIHistoryQry = SQLQueryAPI.getSQLString("ZDBGetUserAPIRequestFrequencyForDayExport", new Object[][]{{"OWNER", zuId},{"REQTIMESTAMP",day}}, true);
        ArrayList<Object[]> userAPIUsage = SQLQueryAPI.getAsListOfArray(userAPIHistoryQry, new RptSQLAdapter(zsoId.toString()));
        if(idsAsName)
        {
            for (Object[] userAPIObj : userAPIUsage)
            {
                userAPIObj[1] = ZDBFrequencyAPI.getAPINameFromId((Long) userAPIObj[1]);
            }
        }
        return userAPIUsage;
    }
    
    /**
     * The paged variant passes INDEX to the query. processEventInTxn sets it to the page number
     * times 20.
     */
    public static ArrayList<Object[]> getApiUsageLogs(Long zuId, boolean idsAsName, int day, int index) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userAPIHistoryQry = SQLQueryAPI.getSQLString("ZDBGetUserAPIRequestFrequencyForDay", new Object[][]{{"OWNER", zuId},{"REQTIMESTAMP",day},{"INDEX",index}}, true);
        ArrayList<Object[]> userAPIUsage = SQLQueryAPI.getAsListOfArray(userAPIHistoryQry, new RptSQLAdapter(zsoId.toString()));
        if(idsAsName)
        {
            for (Object[] userAPIObj : userAPIUsage)
            {
                userAPIObj[1] = ZDBFrequencyAPI.getAPINameFromId((Long) userAPIObj[1]);
            }
        }
        return userAPIUsage;
    }
    
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        Long zuId= req.getZUID();
        ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(zdbreq);
        String action = req.getRequiredParam("ZDBACTION");
        int day = 0 ;
        String fName = null;
        // EXPORTVIEW maps the view to a day offset and to a localized label that is used in the
        // CSV entry names.
        if(action.equalsIgnoreCase("EXPORTVIEW"))
        {
            String viewName= req.getRequiredParam("VIEWNAME");
             if(viewName.equalsIgnoreCase("SHOWDETAILS_DAY"))
            {
                day=0 ;
                fName   = i18n.g("zrpt.filter.date.js.today") ;
            }
            else if(viewName.equalsIgnoreCase("SHOWDETAILS_MONTH"))
            {
                day = -29 ;
                fName = i18n.g("zrpt.pricing.apilogs.lastmonth");
            }
            else if(viewName.equalsIgnoreCase("SHOWDETAILS_WEEK"))
            {
                day = -6 ; 
                fName = i18n.g("zrpt.pricing.apilogs.lastweek");
            }
            // Clears any buffered output and headers so that the ZIP headers set next are the only
            // ones sent.
            response.reset();
            SimpleDateFormat formatter =new SimpleDateFormat("dd MMMM yyyy");
            response.setHeader("Content-Type", "application/zip");
            ZDBExportServlet.fix_IE_ExportIssue(response, request);
            // Spaces in the dated name become underscores, giving a name of the form
            // dd_MMMM_yyyy_APILogs.zip.
            ZDBExportServlet.setContentDisposition(request, response, (formatter.format(new Date()) +" APILogs.zip").replaceAll(" ", "_"));
            ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
            // One writer and one CSVPrinter serve all three ZIP entries in turn.
            Writer out = new BufferedWriter(new OutputStreamWriter(zos));
            String fileName = "APIusageOverview.csv";
            zos.putNextEntry(new ZipEntry(fileName));
            final CSVPrinter export = ZDBPricingController.getCSVFileWriter(out);
            writeApiUsageOverview(export,i18n,zuId);
            // Flushes the buffered writer before closeEntry. Without this, CSV bytes still in the
            // buffer would land in the next entry or be lost.
            out.flush();
            zos.closeEntry();
            fileName = "APIusageLogDetails_"+fName+".csv";
            zos.putNextEntry(new ZipEntry(fileName));
            writeApiUsageLogs(export,day,i18n,zuId);
            out.flush();
            zos.closeEntry();
            fileName = "APIusageLogSummary_"+fName+".csv";
            zos.putNextEntry(new ZipEntry(fileName));
            writeApiUsageLogSummary(export,day,i18n,zuId);
            out.flush();
            zos.closeEntry();
            // finish writes the ZIP directory but leaves the servlet output stream open. Control
            // then reaches the final return null.
            zos.finish();
        }
        else if(action.equalsIgnoreCase("SHOWDLOGS_SCROLL_COUNT"))
        {
            response.setContentType("application/json");
            JSONObject jsonresponse = new JSONObject();
            // COUNT is whatever the count query returns, or the string "-1" on failure.
            jsonresponse.put("COUNT", getNumberOfRowsInResultSet(req));
            response.getWriter().println(jsonresponse.toString());
            return null;
        }
        else if (action.equalsIgnoreCase("SHOWDLOGS_SCROLL"))
        {
            response.setContentType("application/json");
            String viewName = req.getRequiredParam("VIEWNAME");
            int index = Integer.parseInt(req.getRequiredParam("OFFSET"));
            day = getNumOfDaysForViewName(viewName);
            // OFFSET is a page number, and each page is 20 rows, so OFFSET 3 becomes row index 60.
            index = index * 20;
            JSONObject jsonresponse = new JSONObject();
            jsonresponse.put("VIEWNAME", viewName);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
            // K is the hour from 0 to 11, so 12:30 PM prints as "0:30 PM", followed by a comma and
            // the time zone.
            SimpleDateFormat formatter1 = new SimpleDateFormat("K:mm a, z");
            // The day view sends three fields per row (time, API, count). Longer periods send four
            // fields (date, time, API, count).
            if (day == 0)
            {
                ArrayList<Object[]> tem3 = getApiUsageLogs(zuId, true, day, index);
                ArrayList<String> temp = new ArrayList<>();
                if (!tem3.isEmpty())
                {
                    for (int i = 0; i < tem3.size(); i++)
                    {
                        Object[] objArray = tem3.get(i);
                        // Overwrites the fetched row in place. Column 0 turns from milliseconds
                        // into the time string.
                        objArray[0]= formatter1.format(new Date(((Long)objArray[0])));
                        objArray[1]=objArray[1].toString();
                        objArray[2]=objArray[2].toString();
                        // Each row becomes one string such as "[time, api, count]", so DATA is a
                        // JSON array of strings, not nested arrays. The time itself contains ", ",
                        // so the string has one more comma than it has fields.
                        temp.add( Arrays.toString(objArray));
                    }
                }
                jsonresponse.put("DATA", new JSONArray(temp));
            }
            else
            {
                ArrayList<Object[]> tem3 = getApiUsageLogs(zuId, true, day, index);
                ArrayList<String> temp = new ArrayList<>();
                if (!tem3.isEmpty())
                {
                    for (int i = 0; i < tem3.size(); i++)
                    {
                        // Builds a new four-slot array because the date and time are both taken
                        // from the single timestamp in column 0.
                        Object[] objArray = new Object [4];
                        objArray[1]= formatter1.format(new Date(((Long)tem3.get(i)[0])));
                        objArray[0]= formatter.format(new Date(((Long)tem3.get(i)[0])));
                        objArray[2]=tem3.get(i)[1].toString();
                        objArray[3]=tem3.get(i)[2].toString();
                        temp.add(Arrays.toString(objArray));
                    }
                }
                jsonresponse.put("DATA", new JSONArray(temp));
            }
            response.getWriter().println(jsonresponse.toString());
            return null;
        }
        // Any other ZDBACTION writes nothing and returns null.
        return null;
    }
    
    /**
     * The columns are date, request count and units used. The request count is printed from row
     * index 2 and the units from index 1.
     */
    private static void writeApiUsageOverview(final CSVPrinter export,I18NMap i18n,long userZUID) throws Exception
    {
        SimpleDateFormat formatter =new SimpleDateFormat("dd MMMM yyyy");
        String[] colHeader = new String[]{i18n.g("zrpt.home.import.step2.date"),i18n.g("zrpt.pricing.apilogs.requestcount"),i18n.g("zrpt.pricing.apilogs.unitused")};
        for(String cName:colHeader){export.print(cName);}export.println();
        ArrayList<Object[]> tem3 = getAPIUsageOverView(userZUID);
        if (!tem3.isEmpty()){
            for (int i = 0; i < tem3.size(); i++){
                Object[] objArray=tem3.get(i);
                export.print(""+formatter.format(new Date(((Long)objArray[0]))));
                export.print(objArray[2].toString());
                // Rounds units to at most four decimals, then parses the result back to a double.
                // For example, 3.14159265 prints as "3.1416", and a whole value of 5 prints as
                // "5.0".
                export.print(""+Double.parseDouble(new DecimalFormat("####.####").format(objArray[1])));
                export.println();
            }
        }
    }
    
    private static void writeApiUsageLogs(final CSVPrinter export, int day,I18NMap i18n,long userZUID) throws Exception
    {
        SimpleDateFormat formatter =new SimpleDateFormat("dd MMMM yyyy");
        SimpleDateFormat formatter1 =new SimpleDateFormat("K:mm a, z");
        // The day view shows only the time of each request. Longer periods add a leading date
        // column taken from the same timestamp.
        if(day == 0)
        {
            String[] colHeader = new String[]{i18n.g("zrpt.schsettings.time"),i18n.g("zrpt.pricing.apilogs.apiname"),i18n.g("zrpt.pricing.apilogs.requestcount")};
            for(String cName:colHeader){export.print(cName);}export.println();
            // Uses the unpaged fetch, so the export holds every row for the period, not only one
            // scroll page.
            ArrayList<Object[]> tem3 = getApiUsageLogs(userZUID,true,day);
            if(!tem3.isEmpty())
            {
                for (int i = 0; i < tem3.size(); i++)
                {
                    Object[] objArray=tem3.get(i);
                    export.print(""+formatter1.format(new Date(((Long)objArray[0]))));
                    export.print(objArray[1].toString());
                    export.print(objArray[2].toString());
                    export.println();
                }
            }
        }
        else
        {
            String[] colHeader = new String[]{i18n.g("zrpt.home.import.step2.date"),i18n.g("zrpt.schsettings.time"),i18n.g("zrpt.pricing.apilogs.apiname"),i18n.g("zrpt.pricing.apilogs.requestcount")};
            for(String cName:colHeader){export.print(cName);}export.println();
            ArrayList<Object[]> tem3 = getApiUsageLogs(userZUID,true,day);
            if(!tem3.isEmpty())
            {
                for (int i = 0; i < tem3.size(); i++)
                {
                    Object[] objArray=tem3.get(i);
                    export.print(""+formatter.format(new Date(((Long)objArray[0]))));
                    export.print(""+formatter1.format(new Date(((Long)objArray[0]))));
                    export.print(objArray[1].toString());
                    export.print(objArray[2].toString());
                    export.println();
                }
            }
        } 
    }
    
    /**
     * The columns are API name, request count, rows processed and units used. They are printed
     * from row indexes 0, 3, 1 and 2, in that order.
     */
    private static void writeApiUsageLogSummary(final CSVPrinter export, int day,I18NMap i18n,long userZUID) throws Exception
    {
        String[] colHeader = new String[]{i18n.g("zrpt.pricing.apilogs.apiname"),i18n.g("zrpt.pricing.apilogs.requestcount"),i18n.g("zrpt.pricing.apilogs.rowsprocessed"),i18n.g("zrpt.pricing.apilogs.unitused")};
        for(String cName:colHeader){export.print(cName);}export.println();
        ArrayList<Object[]> tem3 = getApiUsageLogSummary(userZUID,true,day);
        if(!tem3.isEmpty())
        {
            for (int i = 0; i < tem3.size(); i++)
            {
                Object[] objArray=tem3.get(i);
                export.print(objArray[0].toString());
                export.print(objArray[3].toString());
                export.print(objArray[1].toString());
                // Units are rounded to at most four decimals and shown through a double, so 2
                // prints as "2.0".
                export.print(""+Double.parseDouble(new DecimalFormat("####.####").format(objArray[2])));
                export.println();
            }
        }
    }
}
