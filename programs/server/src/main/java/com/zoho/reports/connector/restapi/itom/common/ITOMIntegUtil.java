/*
 * Shared helpers for the IT-operations connectors. A static block loads the combined view names
 * once, and addCombinedViews later uses them to pick the valid views from a template. The mail
 * helpers build localized subjects and bodies from the database config and route every message
 * through sendMailForZROPUsers, which appends a footer and sends only when mail is configured.
 * Other helpers format fetch times in the current user's time zone, test TCP reachability, read
 * schedule choices from the request and look up connector rows through SQL templates. The only
 * state is the combinedViews array, which is written only during class initialization.
 */
package com.zoho.reports.connector.restapi.itom.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.XMLDefaultLoader;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ITOMIntegUtil
{
    private static final Logger LOGGER = Logger.getLogger(ITOMIntegUtil.class.getName());
    /**
     * Holds the keys of the combined views in the map's iteration order. It stays null if loading
     * in the static block fails.
     */
    private static String[] combinedViews;

    static
    {
        try
        {
            XMLDefaultLoader xmlLoader = new XMLDefaultLoader(ITOMIntegConstants.ITOM_DEFAULT_XML_FILE).setService("combined");
            Map<String, Element> COMBINED_VIEWS_MAP = xmlLoader.getCombinedViewDetails();
            int i = 0;
            combinedViews = new String[COMBINED_VIEWS_MAP.size()];
            for (String key : COMBINED_VIEWS_MAP.keySet())
            {
                combinedViews[i] = key;
                i++;
            }
        }
        catch (Exception e)
        {
            // The failure is only logged, so class loading still succeeds and getCombinedViews
            // then returns null.
            LOGGER.log(Level.INFO, "Combined data Static initialization for fields failed----> " + e.toString());
        }
    }

    public static String[] getCombinedViews()
    {
        return combinedViews;
    }

    private static void sendMailForZROPUsers(String subject, String message, ZDBRequest req) throws Exception
    {
        // Every exception is caught and logged below, including the one thrown when mail is not
        // configured. So no exception reaches callers even though the method declares throws
        // Exception.
        try
        {
            if (APIFactoryProvider.getZRMailAPI().isMailConfigured())
            {
                String fromAddress = APIFactoryProvider.getZRMailAPI().getSupportMailId(req.getDomainMap(),req);
                String eMailSuffix = getEMailSuffix(req);
                String footer = I18NAPI.get(req).f("zrop.connector.mail.footer");
                // The localized footer goes after the caller's body, so every mail sent through
                // here ends with it.
                message += footer;
                ZDBMailUtil.send(subject, message, req.getEmailId(), fromAddress, fromAddress, true, true, eMailSuffix, null, "system_generated", null, null);
            }
            else
            {
                LOGGER.severe("Mail not sent: [" + subject + "] --> because mail settings not configured!");
                throw new Exception("zrpt.javaerr.mailerr.noconfigerr");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    private static String getEMailSuffix(ZDBRequest req)
    {
        return (I18NAPI.get(req).f("zrop.connector.mail.suffix"));
    }

    /**
     * Renders epoch milliseconds as a date-time without a zone suffix, in the current user's time
     * zone. For example, 0 for a UTC user gives 1970-01-01T00:00:00. A null argument fails at the
     * log call.
     */
    public static String formatLastFetchedTime(Long lastFetchedTime) throws Exception
    {
        LOGGER.log(Level.INFO, "Last Fetched Time Stored in ZReports :: {0}", lastFetchedTime.toString());
        String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
        Date zrDate = new Date(lastFetchedTime);
        sdf.setTimeZone(TimeZone.getTimeZone(IAMUtil.getCurrentUser().getTimezone()));
        return sdf.format(zrDate);
    }

    /**
     * Returns true only when a TCP connection to host:port completes within timeout milliseconds,
     * where 0 means wait indefinitely. The socket is closed at once by try-with-resources. Any
     * IOException, including a timeout or an unresolvable host, yields false.
     */
    public static boolean isHostPortReachable(String host, int port, int timeout)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static void sendInitialFailureMail(ZDBRequest req, Exception ex, ConnectorDBInfo dbInfo, String integName) throws Exception
    {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req);
        String link = ConnectorUtil.getDBURL(req, dbInfo.getDBID());
        String subject = I18NAPI.get(req).f("zrop.integ.initial.sync.failedmail.subject", integName);
        // This timestamp records when the mail is built, not when the sync failed.
        String dateString = ConnectorUtil.getTimeInStr(System.currentTimeMillis());
        String message = I18NAPI.get(req).f("zrop.integ.initial.sync.failedmail.msg", dbConfig.getDBName(), dateString, ZDBDomainAPI.getDomainMap(req).getProductName(req), ZDBUtil.getContactPage(req), integName, link);
        sendMailForZROPUsers(subject, message, req);
    }

    public static void sendZROPInitialSuccessMail(ZDBRequest req, ConnectorDBInfo dbInfo, String integName) throws Exception
    {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req);
        String link = ConnectorUtil.getDBURL(req, dbInfo.getDBID());
        String subject = I18NAPI.get(req).f("zrop.integ.initial.sync.successmail.subject", integName);
        String message = I18NAPI.get(req).f("zrop.integ.initial.sync.successmail.msg", dbConfig.getDBName(), link, ZDBDomainAPI.getDomainMap(req).getProductName(req), integName);
        sendMailForZROPUsers(subject, message, req);
    }

    /**
     * Sends up to two mails per call. With minimum 1, warning 3 and maximum 5: a count of 2 sends
     * only the failed mail, 3 sends the warning mail plus the failed mail, and 5 or more sends the
     * stopped mail plus the failed mail.
     */
    public static void sendSyncErrorMail(ZDBRequest req, int newFailureCount, ConnectorDBInfo dbInfo, ConnectorCommonInfo info, String integName, String service) throws Exception
    {
        int maxFailureCnt = info.getMaxFailureCnt(service);
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req);
        String dateString = ConnectorUtil.getTimeInStr(System.currentTimeMillis());
        String subject = null;
        String message = null;
        String link = ConnectorUtil.getDBURL(req, dbInfo.getDBID());
        String prodName = ZDBDomainAPI.getDomainMap(req).getProductName(req);
        // The stopped mail takes precedence, so when the warning and maximum counts coincide only
        // the stopped mail goes out from this pair.
        if (newFailureCount >= maxFailureCnt)
        {
            subject = I18NAPI.get(req).f("zrop.integ.sync.stoppedmail.subject", integName);
            message = I18NAPI.get(req).f("zrop.integ.sync.stoppedmail.msg", dbConfig.getDBName(), dateString, newFailureCount, prodName, ZDBUtil.getContactPage(req), integName, link);
        }
        else if (newFailureCount == info.getWarningFailureCount(service))
        {
            subject = I18NAPI.get(req).f("zrop.integ.sync.warningmail.subject", integName);
            message = I18NAPI.get(req).f("zrop.integ.sync.warningmail.msg", dbConfig.getDBName(), dateString, newFailureCount, prodName, ZDBUtil.getContactPage(req), integName, link);
        }

        if (subject != null && message != null)
        {
            sendMailForZROPUsers(subject, message, req);
            // Resetting both values lets the check below decide on its own whether a second mail
            // is sent. Without the reset, the first mail would be sent again.
            message = null;
            subject = null;
        }

        if (newFailureCount >= info.getMinFailureCount(service))
        {
            subject = I18NAPI.get(req).f("zrop.integ.sync.failedmail.subject", integName);
            message = I18NAPI.get(req).f("zrop.integ.sync.failedmail.msg", dbConfig.getDBName(), dateString, prodName, ZDBUtil.getContactPage(req), integName, link);
        }

        if (subject != null && message != null)
        {
            sendMailForZROPUsers(subject, message, req);
        }
    }

    /**
     * Sets the zdb.system.table property to false only when exactly one connector is registered
     * for the database. Zero or several connectors leave the property unchanged.
     */
    public static void updateSystemDBStatus(Long dbId, ZDBRequest req) throws Exception
    {

        String sql = SQLQueryAPI.getSQLString("GetConnectorsForDB", new Object[][]{{"DBID", dbId}});
        List connectorIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        if (connectorIds.size() == 1)
        {
            AdminAction.addDBProps("zdb.system.table", "false", dbId, req);
        }
    }

    /**
     * Uppercases only the first character, so "opm" becomes "Opm". Null and empty strings come
     * back unchanged.
     */
    public static String firstLettertoUpperCase(String str)
    {
        if (str != null && !str.isEmpty())
        {
            String firstChar = Character.valueOf(str.charAt(0)).toString();
            return firstChar.toUpperCase() + str.substring(1);
        }
        else
        {
            return str;
        }
    }

    /**
     * Looks up, as the share-info namespace user, which combined views exist in the template. It
     * returns a new list with the given IDs followed by those view IDs. When none match, it
     * returns the input list instance itself, not a copy.
     */
    public static ArrayList<Long> addCombinedViews(ArrayList<Long> dependentViews, Long templateId) throws Exception
    {
        Long zuid = ZDBZIDUtil.getZUIDFromUserName(ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, true);
        Map<Long, String> validViews = ZDBCopyReportAPI.getValidViews(templateId, getCombinedViews(), zuid);
        if (validViews.size() > 0)
        {
            ArrayList<Long> dependentViewList = new ArrayList<>();
            dependentViewList.addAll(dependentViews);
            dependentViewList.addAll(validViews.keySet());
            return dependentViewList;
        }
        return dependentViews;
    }

    /**
     * Reads the global setting named after the key, falling back to defaultValue. For example,
     * connector key opm reads opm.least.supported.build.number.
     */
    public static String getLeastCompatibleBuild(String connectorKey, String defaultValue)
    {
        return ZDBGlobalSettings.get(connectorKey + ".least.supported.build.number", defaultValue);
    }

    /**
     * Builds a fresh map on each call. Insertion order keeps the labels in ascending minutes, and
     * each label maps to its minute count.
     */
    public static LinkedHashMap<String, String> getScheduleIntervalOptions()
    {
        LinkedHashMap<String, String> schOptions = new LinkedHashMap<>();
        schOptions.put("15_Minutes", "15");
        schOptions.put("30_Minutes", "30");
        schOptions.put("45_Minutes", "45");
        schOptions.put("60_Minutes", "60");
        return schOptions;
    }

    public static String getScheduleTimeFromReq(ZDBRequest req)
    {
        // Defaults to 60_Minutes when the request has no SyncInterval.
        String schTime = req.getParam("SyncInterval", "60_Minutes");
        if (APIFactoryProvider.getZRGeneralUtil().isFreeEd())
        {
            Calendar calendar = Calendar.getInstance();
            // Free editions ignore the request and get a daily schedule at the current JVM-zone
            // time, counted in minutes since midnight with minutes rounded down to a multiple of
            // five. For example, 14:37 gives 14*60 + 35 = 875, so "875_daily".
            schTime = ((calendar.get(Calendar.HOUR_OF_DAY) * 60) + (calendar.get(Calendar.MINUTE) / 5 * 5)) + "_daily";
        }
        return schTime;
    }
    
    public static boolean checkIfConnectionAlreadyExists(String clientName, long zuid) throws Exception 
    {
    	String sql = SQLQueryAPI.getSQLString("GetConnectorClientNames", new Object[][] {
			{ "OWNER_ZUID", zuid } });
		ArrayList<String> connNames = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		for(String connName : connNames) 
		{
			// Matching is by substring, so clientName abc also matches existing names abc2 or
			// xabc. An empty clientName matches whenever the owner has any connection.
			if(connName.indexOf(clientName) >= 0) 
			{
				return true;
			}
		}
		return false;
    }

}
