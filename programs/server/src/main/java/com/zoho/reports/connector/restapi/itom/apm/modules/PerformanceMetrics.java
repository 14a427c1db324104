/*
 * Exports archived performance metrics from an APM server into a CSV file, at most once per sync
 * cycle. writeDataToCSV first calls updateDailySyncCycleCompletionStatusAndStartTime, which may
 * open a new cycle using the start time and completion flag that loadInfoFromDb keeps in the
 * database. If the current cycle is already complete, it returns at once. Otherwise it lists the
 * archive tables, downloads a translation properties file from the server, and splits the period
 * into time windows. It then queries each table for each window and writes one CSV row per record,
 * with a computed average, and marks the cycle complete on success.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMConnector;
import com.zoho.reports.connector.restapi.itom.apm.APMIntegUtil;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegConstants;
import com.zoho.reports.framework.query.TransactionOption;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class PerformanceMetrics extends APMModuleInfo
{

    private static final Logger LOGGER = Logger.getLogger(PerformanceMetrics.class.getName());
    /**
     * Cached database row: index 0 is the cycle start time in ms, 1 the starting resource ID, and
     * 2 the cycle completion flag. The setters update both this array and the stored row, so the
     * two stay in step.
     */
    private Object[] apmModInfo;

    public PerformanceMetrics(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception {
        super(conn, connModInfoDet, req);
        // Loading here means the getters have an array to read as soon as the object exists.
        loadInfoFromDb();
    }

    public void loadInfoFromDb() throws Exception
    {
        apmModInfo = APMIntegUtil.getAPMPerfModDetails(getModuleInfoId());
        // With no stored row for this module, a default row is inserted in its own transaction,
        // and the array is then read again on the next line.
        if(apmModInfo == null){
            APMIntegUtil.insDefPerfModDetails(getModuleInfoId(), TransactionOption.NEW_TXN_SUSPEND_IFEXISTING);
        }
        apmModInfo = APMIntegUtil.getAPMPerfModDetails(getModuleInfoId());
    }

    public Long getCycleStartTime(){
        return (Long)apmModInfo[0];
    }

    private void setCycleStartTime(long cycleStartTime) throws Exception{
        apmModInfo[0] = cycleStartTime;
        APMIntegUtil.updatePerfCycleStartTime(getModuleInfoId(), cycleStartTime);
    }

    public Long getStartingResID(){
        return (Long) apmModInfo[1];
    }

    private void setStartingResID(long startingResID) throws Exception{
        apmModInfo[1] = startingResID;
        APMIntegUtil.updatePerfStartingResID(getModuleInfoId(), startingResID);
    }

    public Boolean getCycleCompStatus(){
        return (Boolean)apmModInfo[2];
    }

    private void setCycleCompStatus(boolean status) throws Exception{
        apmModInfo[2] = status;
        APMIntegUtil.updatePerfCycleCompStatus(getModuleInfoId(), status);
    }

    @Override
    public boolean saveResponsesInFactory()
    {
        // Always false. This module writes its rows straight to the CSV file in writeDataToCSV.
        return false;
    }

    @Override
    public int writeDataToCSV(String modDir, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory) throws Exception
    {
        BufferedWriter fw = null;
        long cycleStartTime = getCycleStartTime();
        // This must run before the flag is read, because it may reset the flag to false to open a
        // new cycle.
        updateDailySyncCycleCompletionStatusAndStartTime(cycleStartTime);
        boolean isDailyCycleCompleted = getCycleCompStatus();
        if(isDailyCycleCompleted){
            LOGGER.info("Daily sync cycle completed for PM module : "+getModuleString());
            // A return of 2 means this cycle was already finished and nothing was fetched.
            return 2;
        }
        try
        {
            // Collects distinct archive table names for attributes with archiving on. It keeps
            // only resource types that have managed objects and drops the HAI, Network, Node and
            // OpManager types. The per-window query repeats the same filter.
            String tableListQuery = "select ARCHIVEDDATA_TABLENAME as TABLENAME from AM_ATTRIBUTES, AM_ATTRIBUTES_EXT where " +
                    "AM_ATTRIBUTES.ATTRIBUTEID=AM_ATTRIBUTES_EXT.ATTRIBUTEID and ISARCHIVEING='1' and "+
                                                    "RESOURCETYPE in (select TYPE from AM_ManagedObject, AM_ManagedResourceType where TYPE=RESOURCETYPE and " +
                                                    "TYPE not in ('HAI','Network','Node') and type not like '%OpManager%') group by ARCHIVEDDATA_TABLENAME";
            List<JSONObject> result = ((APMConnector)connInfo).getAPMQueryOutput(tableListQuery, null);
            if(result.size() > 0){
                String apmLocalFilePath = ZDBUtil.IAM_OPHOME + File.separator + "conf" + File.separator + "apmenmsgs_" + getConnDBInfoId() + ".properties";
                // A failed download throws and aborts the run through the catch below. A failed
                // load only yields null, and raw attribute names are then written.
                downloadApmEnPropertiesFile(apmLocalFilePath);
                Properties enProps = loadApmEnPropertiesFile(apmLocalFilePath);
                // The millisecond timestamp in the name keeps the file of each run apart from
                // earlier ones.
                File file = ZDBFileUtil.createNewFile(modDir,"APM Performance Metrics"+System.currentTimeMillis()+".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                csvOut.println(new String[]{"Resource ID","Attribute","Average Value","Minimum Value","Maximum Value","Polled Time"});

                // The last fetch time only matters when mode is not 1; see
                // getPerfDataArchivePeriod.
                Long lastFetchTime = getLastFetchTime(getConnDbInfo().getConnServiceName());
                List<Long> archivedTimeValues =  getPerfDataArchivePeriod(mode, lastFetchTime, restapiDataFactory);
                LOGGER.log(Level.INFO, "APM_PERFORMANCE_METRICS_FETCH_START_TIME: {0}", new Date(System.currentTimeMillis()));
                for(JSONObject row : result){
                    String tableName = String.valueOf(row.get("TABLENAME"));
                    // N boundaries give N-1 windows, each running from one boundary to the next.
                    for(int i=0; i<archivedTimeValues.size()-1;i++){
                        LOGGER.log(Level.INFO,"Going to fetch APM PerformanceMetrics from {0} to {1} of {2}",new Object[] {new Date(archivedTimeValues.get(i+1)),new Date(archivedTimeValues.get(i)),tableName});
                        // Each window is half-open, with ARCHIVEDTIME above boundary i and at most
                        // boundary i+1, so a record that falls exactly on a shared boundary is
                        // written once. Only rows with DURATION=2 are read. The table name comes
                        // from the first query's result.
                        String query = "select arch.RESID as RESOURCEID, attr.DISPLAYNAME as ATTRIBUTENAME, arch.MINVALUE as MINVALUE, " +
                                "arch.MAXVALUE as MAXVALUE, arch.TOTAL as TOTAL, arch.TOTALCOUNT as TOTALCOUNT, arch.ARCHIVEDTIME as POLLEDTIME " +
                                "from " + tableName + " arch left join AM_ATTRIBUTES attr on arch.ATTRIBUTEID=attr.ATTRIBUTEID left join AM_ATTRIBUTES_EXT ext on " +
                                "attr.ATTRIBUTEID=ext.ATTRIBUTEID where attr.RESOURCETYPE in (select DISTINCT(mo.TYPE) from AM_ManagedObject mo " +
                                "inner join AM_ManagedResourceType restype on mo.TYPE=restype.RESOURCETYPE and mo.TYPE not in ('HAI','Network','Node') " +
                                "and type not like '%OpManager%') and ARCHIVEDDATA_TABLENAME='" + tableName + "' and DURATION=2 and ARCHIVEDTIME > "+archivedTimeValues.get(i)+" and ARCHIVEDTIME <= "+archivedTimeValues.get(i+1);
                        List<JSONObject> resultObj = ((APMConnector)connInfo).getAPMQueryOutput(query,null);
                        for (JSONObject eachObj : resultObj) {
                            String resId = String.valueOf(eachObj.get("RESOURCEID"));
                            // String.valueOf turns a missing value into the text "null", which is
                            // why that text is checked. Rows without a resource ID are skipped.
                            if(resId != null && !resId.isEmpty() && !resId.equals("null")){
                                csvOut.print(resId);
                                String attributeName = String.valueOf(eachObj.get("ATTRIBUTENAME"));
                                // Display names are mapped through the downloaded properties and
                                // fall back to the name itself when no key matches.
                                String attributeValue = enProps != null ? enProps.getProperty(attributeName, attributeName) : attributeName;
                                csvOut.print(attributeValue);
                                String total = String.valueOf(eachObj.get("TOTAL"));
                                String totalCount = String.valueOf(eachObj.get("TOTALCOUNT"));
                                float averageValue = 0;
                                // Average is TOTAL divided by TOTALCOUNT. For example, 150 and 4
                                // give 37.50. A count of 0 gives Infinity, or NaN for 0/0, and
                                // either is replaced by 0. A missing total or count also leaves 0.
                                if(total != null && !total.isEmpty() && !total.equals("null") && totalCount != null && !totalCount.isEmpty() && !totalCount.equals("null")) {
                                    averageValue = Float.parseFloat(total) / Float.parseFloat(totalCount);
                                    if (Float.isNaN(averageValue) || Float.isInfinite(averageValue)) {
                                        LOGGER.log(Level.INFO, "Invalid values to calculate average value. total: {0}, totalCount {1}, connector: {2}", new Object[]{total, totalCount, getConnDBInfoId()});
                                        averageValue = 0;
                                    }
                                }
                                // The average is rounded to two decimals. Min and max are written
                                // as returned.
                                csvOut.print(String.format("%.2f", averageValue));
                                csvOut.print(String.valueOf(eachObj.get("MINVALUE")));
                                csvOut.print(String.valueOf(eachObj.get("MAXVALUE")));
                                String polledTime = String.valueOf(eachObj.get("POLLEDTIME"));
                                csvOut.print(getDateString(polledTime,null));
                                csvOut.println();
                            }
                        }
                    }
                }
                LOGGER.log(Level.INFO, "APM_PERFORMANCE_METRICS_FETCH_END_TIME: {0}", new Date(System.currentTimeMillis()));
                LOGGER.info("Completed fetching performance metrics data.");
            }else{
                LOGGER.info("There is no performance metrics to fetch.");
            }
        }
        catch (Exception e)
        {
            // Because of the rethrow, the completion flag stays false. On the next call the cycle
            // is not restarted, and the fetch runs again, which retries the same cycle.
            LOGGER.severe("Error in getting performance monitors for apm : "+getConnDBInfoId());
            throw e;
        }
        finally
        {
            if (fw != null){
                fw.close();
            }
        }
        // The flag is set only after every table and window was written, so this returns 0.
        setCycleCompStatus(true);
        return getCycleCompStatus() ? 0 : 3;
    }

    private void updateDailySyncCycleCompletionStatusAndStartTime(long cycleStartTime) throws Exception {
        // The defaults give a window from 00:30 to 01:35 today.
        long fromTime = getMilliSecond(ZDBGlobalSettings.get("apm.perf.data.fetch.start.time", "0030"));
        long toTime = getMilliSecond(ZDBGlobalSettings.get("apm.perf.data.fetch.end.time", "0135"));
        boolean timeToSync = System.currentTimeMillis() > fromTime && System.currentTimeMillis() < toTime;
        // A new cycle opens in three cases: more than one hour has passed since the last start and
        // the time is inside the daily window, no cycle has ever started (start time 0), or more
        // than 108,000,000 ms (30 hours) have passed.
        if((System.currentTimeMillis() - cycleStartTime > ITOMIntegConstants.ONE_HOUR_IN_MILLIS && timeToSync) || cycleStartTime == 0L || (System.currentTimeMillis() - cycleStartTime) > 108000000L) //executed every thirty hours
        {
            // A cycle that is still running is never reset. Its start time is kept, so the
            // unfinished fetch goes on.
            if (getCycleCompStatus()) {
                setCycleCompStatus(false);
                setCycleStartTime(System.currentTimeMillis());
            } else {
                LOGGER.info("Cancelling data fetch of performance metrics for connector " + getConnDBInfoId() + ", as last schedule is not yet finished");
            }
        }
    }

    // Converts an "HHmm" string to today's time at that hour and minute
    private long getMilliSecond(String timeToConvert)
    {
        // Reads two digits each for hour and minute. For example, "0135" gives 1 hour and 35
        // minutes.
        int hours = Character.digit(timeToConvert.charAt(0), 10) * 10 + Character.digit(timeToConvert.charAt(1), 10);
        int mins = Character.digit(timeToConvert.charAt(2), 10) * 10 + Character.digit(timeToConvert.charAt(3), 10);
        // Only the hour and minute are set. Today's date and the current seconds and milliseconds
        // are kept.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, hours);
        today.set(Calendar.MINUTE, mins);
        return today.getTimeInMillis();
    }

    private List<Long> getPerfDataArchivePeriod(int mode, Long perfDataLastFetchTime, RESTAPIDataFactory restapiDataFactory)
    {
        List<Long> archivedTimeValues = new ArrayList<Long>();
        Long currentTime = System.currentTimeMillis();
        // Mode 1 covers the span from the initial sync date to now, in chunks of the configured
        // interval. Any other mode covers one window from the last fetch time to now.
        if (mode == 1) {
            Long initialSyncDateInLong = (Long) restapiDataFactory.getObjFromFactory("INITIALSYNCFROMDATE");
            Long currentDateInLong = System.currentTimeMillis();
            // Integer division truncates to whole days.
            Long days = (currentDateInLong - initialSyncDateInLong) / (24 * 60 * 60 * 1000);
            long interval = Long.parseLong(ZDBGlobalSettings.get("connector.apm.performance.metrics.fetch.interval", "90"));
            if (days > interval) {
                // Boundaries step back by the interval. For example, with 200 days and an interval
                // of 90, val runs 200, 110, 20, giving now minus 200, 110 and 20 days. With now
                // added, that makes three windows.
                for (long val = days; val > 0 && ((val / interval) >= 0); val = val - interval) {
                    archivedTimeValues.add(currentTime - (val * 24 * 60 * 60 * 1000));
                }
            } else {
                // Within one interval, a single window from the start date to now is used. With 0
                // days, start equals now and the window is empty.
                archivedTimeValues.add(currentTime - (days * 24 * 60 * 60 * 1000));
            }
        } else {
            archivedTimeValues.add(perfDataLastFetchTime);
        }
        // The current time always closes the last window.
        archivedTimeValues.add(currentTime);
        return archivedTimeValues;
    }

    private Properties loadApmEnPropertiesFile(String apmLocalFilePath){
        FileInputStream input = null;
        try {
            input = new FileInputStream(apmLocalFilePath);
            Properties enProps = new Properties();
            enProps.load(input);
            return enProps;
        } catch (Exception e) {
            // Returns null on any failure. The caller then writes untranslated attribute names.
            LOGGER.log(Level.SEVERE,"Problem in loading the apmenmsgs.properties");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void downloadApmEnPropertiesFile(String apmLocalFilePath) throws Exception {
        // The translation file is fetched from a fixed path under the connector's base URL.
        String apmFileDownloadUrl = getConnDbInfo().getBaseURL()+"/html/en/EnglishToNative.properties";
        LOGGER.log(Level.FINE, "urlStr: " + apmFileDownloadUrl + ", targetPath: " + apmLocalFilePath);
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(getUrlResponse(apmFileDownloadUrl, apmLocalFilePath));
            fout = new FileOutputStream(apmLocalFilePath);
            // Copies the response to the local file in 1 KB chunks until read returns -1.
            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    public InputStream getUrlResponse(String urlStr, String apmLocalFilePath) throws Exception {
        LOGGER.log(Level.FINE, "urlStr: " + urlStr);
        URLConnection con = null;
        InputStream in = null;
        try {
            con = openConnection(urlStr);
            in = con.getInputStream();
            // The old local copy is deleted only after the stream has opened, so a failed
            // connection leaves the previous file in place.
            ZDBFileUtil.deleteFile(apmLocalFilePath);
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, "unable to open connection due to " + e1.getMessage());
            e1.printStackTrace();
            throw e1;
        }
        return in;
    }

    /**
     * Connect and read timeouts, 15 and 30 minutes, are set only for HTTPS. Plain HTTP keeps the
     * connection defaults.
     */
    public HttpURLConnection openConnection(String urlStr) throws Exception {
        HttpURLConnection connection;
        URL urlObj = new URL(urlStr);
        if("https".equalsIgnoreCase(urlObj.getProtocol())){
            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(15 * 60000);
            connection.setReadTimeout(30 * 60000);
            LOGGER.log(Level.SEVERE, "ssl connection with connection timeout - 2 mins has been established");
        }else{
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            LOGGER.log(Level.SEVERE, "Unsecured connection established");
        }
        return connection;
    }

    TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager(){
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers(){ return new X509Certificate[0]; }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
    };

    class TrustAllHostNameVerifier implements HostnameVerifier{
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }
}
