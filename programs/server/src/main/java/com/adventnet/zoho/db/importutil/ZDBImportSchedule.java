/*
 * Runs scheduled and on-demand data imports into a view from web URLs, FTP servers, cloud document
 * sources, on-premise databases and mail attachments. updateImportProps checks and saves a view's
 * import settings, then replaces its scheduler job through updateSchedule. A scheduler run or
 * refreshNow calls scheduleImport(request, objId), which downloads the source, converts it to CSV,
 * asks continueImportProcess whether anything changed, and runs the four-argument scheduleImport
 * inside a new transaction. Settings travel as the positional Object[] from
 * ViewConfig.getScheduleSet, and many values pass between steps as request attributes, so several
 * methods need certain attributes set before they run.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseConstants;
import com.adventnet.zoho.db.database.ZDBOnPremiseDatabase;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.GDriveIntegHandler;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.FileCheck;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.DataTruncation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

public class ZDBImportSchedule implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBReportAPIConstants, ZDBPricingConstants, ZDBIntegErrorCodes, ZDBIntegConstants, LocalDatabaseConstants {

    /**
     * Positions in the Object[] that getScheduleType returns; getSchedulerName reads the same
     * slots by literal index: periodic count (0), periodic unit (1), calendar frequency (2),
     * calendar time in minutes after midnight (3), calendar unit (4, not read in this class),
     * weekday (5) and day of month (6).
     */
    public static final int IMP_SCH_PERODICTIME = 0;
    public static final int IMP_SCH_PERODICUNIT = 1;
    public static final int IMP_SCH_CALENDARFREQ = 2;
    public static final int IMP_SCH_CALENDARTIME = 3;
    public static final int IMP_SCH_CALENDARUNIT = 4;
    public static final int IMP_SCH_CALENDARDAY = 5;
    public static final int IMP_SCH_CALENDARDATE = 6;

    /**
     * One logger shared by all static methods here, including the anonymous transaction callbacks.
     */
    private static Logger logger = Logger.getLogger(ZDBFileUtil.class.getName());

    /**
     * Position of the Date inside the one-element array that getNextFetchTime returns.
     */
    public static final int IMP_SCH_NEXTFETCHTIME = 0;

    /**
     * Saves the import and schedule settings posted for view objid. It reads the stored settings
     * from the cached ViewConfig, checks the URL host, probes plain web URLs live to learn which
     * authentication they need, checks the plan when no schedule exists yet, and writes the import
     * property, FTP, URL-parameter and auth detail rows. Last, it replaces the scheduler job or
     * the cloud sync schedule. The order matters: the auth type found by the probe is the value
     * stored, and the schedule is touched only after every property row is written.
     */
    public static void updateImportProps(ZDBRequest req, Long objid) throws Exception {
        String fileType = null;
        String location = null;
        // A missing ISFTP parameter is read as a non-FTP source.
        boolean isFTP = req.getParam("ISFTP") != null ? Boolean.parseBoolean(req.getParam("ISFTP")) : false;
        String path = null, sftpAuthType = null;
        // Default FTP port; whenever isFTP is true it is replaced by FTPPORT, so for FTP sources
        // that parameter must parse as an int or a NumberFormatException escapes before any row is
        // written.
        int port = 21;
        String host = null;

        String url = null;
        String ftpProtocol = null;
        url = req.getParam("ZDBSCHURL");
        req.getParam("ISFTP");
        Long cloudDBConnectionId = req.getOptionalLongParam("CONNECTIONID");
        // getOptionalBooleanParam may return null, which counts as a non-cloud table.
        boolean isCloudDBTbl = req.getOptionalBooleanParam("ISCLOUDSOURCE") == null ? false : req.getOptionalBooleanParam("ISCLOUDSOURCE");
        // The URL parameters gathered here are persisted only near the end, by setURLProps, once
        // the main property row has been updated.
        ArrayList<Object[]> urlParamsList = (ArrayList<Object[]>) ZDBImportUtil.getUrlParamList(req);
        // Stays 0 when the view has no stored settings. Otherwise AUTHTYPE from the request wins
        // over stored slot 25, and the live probe below can still change it to 1 (Basic) or 4
        // (Digest) before it is saved.
        int authType = 0;
        Object[] params = ZDBCacheAPI
                .getConfig(objid, req)
                .getScheduleSet();
        // Slots read from the stored settings: 1 is the file type, 2 the location, 25 the auth
        // type. FILETYPE is also put on the request for the helpers called later.
        if (params != null) {
            fileType = (String) params[1];
            authType = req.getParameter("AUTHTYPE") != null ? Integer.parseInt(req.getParameter("AUTHTYPE")) : (Integer) params[25];
            location = (String) params[2];
            req.setAttribute("FILETYPE", fileType);
        }

        // The host check runs before any connection is opened; a null url makes checkSSRF return
        // at once.
        checkSSRF(location, url, fileType);

        Object userName = null;
        Object password = null;

        if (isFTP) {
            String portString = req.getParam("FTPPORT");
            ftpProtocol = req.getParam("FTPPROTOCOL");
            sftpAuthType = req.getParam("SFTPAUTHTYPE");
            path = req.getParam("FTPPATH");
            host = req.getParam("FTPHOST");
            port = Integer.parseInt(portString);
            userName = req.getParam("FTPUSERNAME");
            password = req.getParam("FTPPASSWORD");
            // An absent FTP password becomes an empty string so that updateSchedule, which stores
            // credentials only when both values are non-null, still records them with the job.
            if (password == null) {
                password = "";
            }
        } else {
            userName = req.getParam("USERNAME");
            password = req.getParam("PASSWORD");
        }

        String schedulerName = req.getRequiredParam("SCHEDULERNAME");

        // When the request carries no SCHEDULETIMEZONE, the time zone of the user whose email owns
        // objid is used.
        String scheduleTimeZone = req.getParam("SCHEDULETIMEZONE", ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getUserEMailFromObjId(objid, req)));

        // The catch blocks after this try map failures to import error codes; IOException subtypes
        // must come before IOException itself, and ZDBException is rethrown unchanged so the
        // specific codes thrown inside keep their meaning instead of turning into
        // URL_UNKNOWN_ERROR.
        try {
            // Only a plain web URL with a real schedule is probed live. GSHEET, GOOGLE_TEAMDRIVE,
            // ZDOCS, ZWORKDRIVE, external file types, GADWORDS, DATABASE, FTP, cloud database
            // tables and the "none" scheduler all go to the else branch.
            if (!fileType.equalsIgnoreCase("GSHEET") && !("GOOGLE_TEAMDRIVE".equals(fileType))
                    && !("ZDOCS".equals(fileType)) && !("ZWORKDRIVE".equals(fileType)) && !ZDBIntegrationUtil.isExternalFile(fileType)
                    && !fileType.equalsIgnoreCase("GADWORDS") && !schedulerName.equals("none") && !fileType.equalsIgnoreCase("DATABASE") && !isFTP && !isCloudDBTbl) {
                // The URL is checked against private addresses before the first request is sent.
                ZDBImportUtil.checkPrivateIPAndThrowException_WL(url);
                boolean useURLWrapper = ZDBImportUtil.canUseWrapper(url);
                URLConnection conn = ZDBImportUtil.setParamInfo(req, url, false, null, useURLWrapper);
                ZDBImportUtil.setConnectionTimeout(url, conn, req);
                if (conn instanceof HttpURLConnection) {

                    // Without the URL wrapper, automatic redirects are switched off so that a 301
                    // or 302 comes back to this code and its target can be checked for a private
                    // address before it is followed.
                    if (!useURLWrapper) {
                        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                    }
                    int code = ((HttpURLConnection) conn).getResponseCode();

                    // Outcome by status: 301 and 302 follow one hop, 401 retries with credentials,
                    // and any other code that is not 200 throws NON_200_STATUS_CODE_ERROR.
                    if (code != 200) {
                        if (code == 301 || code == 302) {
                            // getRedirectURL resolves the Location header against the original
                            // url. Only this single hop is followed, with redirects off again, so
                            // a second redirect or any other non-200 reply from the target throws
                            // with the original url in the error.
                            String redirectURL = ZDBImportUtil.getRedirectURL(conn.getHeaderField("Location"), url);
                            ZDBImportUtil.checkPrivateIPAndThrowException_WL(redirectURL);
                            useURLWrapper = ZDBImportUtil.canUseWrapper(redirectURL);
                            conn = ZDBImportUtil.setParamInfo(req, redirectURL, false, null, useURLWrapper);
                            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);

                            ZDBImportUtil.setConnectionTimeout(redirectURL, conn, req);
                            code = ((HttpURLConnection) conn).getResponseCode();
                            if (code != 200) {
                                throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                            }
                        } else if (code == 401) {
                            // The WWW-Authenticate challenge picks the scheme: Basic sets authType
                            // 1, Digest sets 4, a missing header throws UNAUTHORIZED_ACCESS, and
                            // any other scheme leaves authType as it was and carries on without an
                            // error.
                            String authHeader = ((HttpURLConnection) conn).getHeaderField("WWW-Authenticate");
                            if (authHeader != null && authHeader.startsWith("Basic")) {
                                authType = 1;
                                if (userName != null && password != null) {
                                    // Basic credentials are user:password in Base64; for user a
                                    // and password b the string a:b encodes to YTpi and the header
                                    // becomes "Basic YTpi". No retry happens when either value is
                                    // null, so the status stays 401.
                                    byte[] encodedbytes = Base64.encodeBase64((userName + ":" + password).getBytes());
                                    String encodedstring = new String(encodedbytes);
                                    String authenticationHeader = "Basic " + encodedstring;
                                    conn = ZDBImportUtil.setParamInfo(req, url, false, authenticationHeader, useURLWrapper);
                                    if (!useURLWrapper) {
                                        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                                    }
                                    ZDBImportUtil.setConnectionTimeout(url, conn, req);
                                    code = ((HttpURLConnection) conn).getResponseCode();
                                }
                                // After the retry, a 401 with both credentials present means they
                                // were rejected, a 401 without them means none were given, and 404
                                // is reported as a status error. Only these three outcomes raise
                                // an error here.
                                if (userName != null && password != null && code == 401) {
                                    throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL, new Object[]{code}, null, url);
                                } else if ((userName == null || password == null) && code == 401) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS, new Object[]{code}, null, url);
                                } else if (code == 404) {
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            } else if (authHeader == null) {
                                throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS, new Object[]{code}, null, url);
                            } else if (authHeader.startsWith("Digest") || authHeader.startsWith("DIGEST")) {
                                authType = 4;
                                if (userName != null && password != null) {
                                    // The digest response is computed from the request method and
                                    // path of the challenged URL, so both are read from the
                                    // current connection before it is replaced by the
                                    // authenticated one.
                                    URL reqURL = ((HttpURLConnection) conn).getURL();
                                    String urlMethod = ((HttpURLConnection) conn).getRequestMethod();
                                    String urlPath = reqURL.getPath();
                                    String digestAuthHeader = ZAWebAuthenticationUtil.getDigestAuthHeader(userName.toString(), password.toString(), authHeader, urlMethod, urlPath);
                                    conn = ZDBImportUtil.setParamInfo(req, url, false, digestAuthHeader, useURLWrapper);
                                    ZDBImportUtil.setConnectionTimeout(url, conn, req);
                                    code = ((HttpURLConnection) conn).getResponseCode();
                                }
                                // Same outcome mapping as the Basic case, but using the DIGEST
                                // variants of the credential error codes.
                                if (userName != null && password != null && code == 401) {
                                    throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL_DIGEST, new Object[]{code}, null, url);
                                } else if ((userName == null || password == null) && code == 401) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS_DIGEST, new Object[]{code}, null, url);
                                } else if (code == 404) {
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            }
                        } else {
                            throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                        }
                    }
                }
            } else {

                if (isFTP) {
                    // For FTP, storeFTPFileInServer is called once under the FETCHSHEET_ prefix
                    // with CHECKFORFILE set; any exception it throws is mapped by the catch blocks
                    // before any row is written, and the URL attribute read back afterwards
                    // replaces url and is what gets stored as ENCRYPTED_URL.
                    req.setAttribute("CHECKFORFILE", true);
                    ZDBImportUtil.storeFTPFileInServer(req, false, objid, fileType, "FETCHSHEET_" + objid, false);
                    url = (String) req.getAttribute("URL");
                }
            }
        } catch (MalformedURLException mex) {
            throw new ZDBException(ZDBImportErrorCodes.INVALID_URL, null, mex, url);
        } catch (UnknownHostException e) {
            throw new ZDBException(ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, url);
        } catch (FileNotFoundException e) {
            throw new ZDBException(ZDBImportErrorCodes.RESOURCE_NOT_FOUND, null, e, url);
        } catch (SocketTimeoutException e) {
            throw new ZDBException(ZDBImportErrorCodes.URL_CONNECTION_TIMEOUT, null, e, url);
        } catch (IOException e) {
            throw new ZDBException(ZDBImportErrorCodes.URL_THROW_500_ERROR, null, e, url);
        } catch (ZDBException e) {
            throw e;
        } catch (Exception e) {
            throw new ZDBException(ZDBImportErrorCodes.URL_UNKNOWN_ERROR, null, e, url);
        }

        // The existing schedule is looked up by OBJID for ordinary views and by the cloud
        // connection id under CLOUDDB_IMP_SCHEDULE_DETAILS for cloud tables.
        Object schType = null;
        if (!isCloudDBTbl) {
            schType = getScheduleType(objid, "OBJID");
        } else {

            schType = getScheduleType(cloudDBConnectionId, "CLOUDDB_IMP_SCHEDULE_DETAILS");
        }
        // No schedule exists yet: verify the owner's plan allows scheduled import
        if (schType == null) {
            long zuId = ZDBZIDUtil.getZUIDFromObjId(objid, req);
            ViewConfig config = ZDBCacheAPI.getConfig(objid, req);
            // viewDet[6] holds the database id, which decides whether the requester counts as
            // database owner for the plan check.
            boolean isDBOwner = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin((Long) config.viewDet[6], req);
            // Turning the schedule off with "none" needs no plan check; for any other scheduler
            // name isScheduledImportAllowed is called and its return value is not used.
            if (!schedulerName.equals("none")) {
                ZDBPaymentAPI.isScheduledImportAllowed(true, req, zuId, isDBOwner);
            }
        }

        String matchCols = "";

        // A URL in CSV export mode is saved without the "&expFormat=csv" flag, and in the same
        // step the view's DATEFORMAT is set to the fixed pattern 'dd MMM yyyy HH:mm:ss'.
        if (url != null && url.contains("&expFormat=csv")) {
            url = url.replace("&expFormat=csv", "");
            SQLQueryAPI.executeUpdate("Update ZDBImportProps set DATEFORMAT = 'dd MMM yyyy HH:mm:ss' where OBJID = " + objid, null);
        }
        Integer sheetNum = req.getOptionalIntParam("SHEETNO");
        if (url != null) {
            // getModifiedCreatorURL may rewrite the URL; the rewritten value is the one stored.
            url = ImportDataController.getModifiedCreatorURL(url);
        }
        String matchColsId = "";
        int schFailWarnCount = req.getRequiredIntParam("ZDBSCHFAILWARNCOUNT");

        if (req.getParam("MATCHINGCOLS") != null) {
            matchCols = req.getParam("MATCHINGCOLS");
        }
        if (params != null) {
            // Runs only when stored settings exist; it makes sure the ticket or refresh token that
            // the file type needs is on record before the settings are saved.
            checkAndGenerateTokenForCloudStorage(req, url, fileType);
        }

        Object fileSubtype = params[26];
        // Sheet choice precedence: SHEETNO from the request, then stored slot 15, then
        // TemplateAPI.NULL_OBJECT, the same marker passed for an empty FILESUBTYPE below.
        Object sheetId = (sheetNum != null) ? (int) sheetNum : (params != null && params[15] != null) ? params[15] : TemplateAPI.NULL_OBJECT;

        if (fileType.equals("DATABASE")) {
            // Database imports store the literal ONPREMISEDATABASEDATA as their URL, which also
            // makes url non-null so the update below takes the first branch.
            url = "ONPREMISEDATABASEDATA";
            // FROMEDIT is required for database imports; the connection and table settings are
            // rewritten only when it is true.
            boolean fromEdit = req.getRequiredBooleanParam("FROMEDIT");
            if (fromEdit) {
                ZDBOnPremiseDatabase zdbOnPremiseDB = new ZDBOnPremiseDatabase();
                List<Object> connParam = zdbOnPremiseDB.getRequestParamInMap(req);
                zdbOnPremiseDB.castIntegers(connParam);
                long connectionId = Long.parseLong(req.getParameter("CONNECTIONID"));
                long genConnId = -10;

                // A CONNECTIONID of -10 asks for a new connection: a fresh id comes from the
                // UserLocalDatabase.CONNECTIONID sequence and the properties are inserted; any
                // other id updates that connection in place. The id is put on the request first
                // because the update arguments below read it back from the request.
                if (connectionId == -10) {
                    genConnId = ZDBMetaDataUtil.getNextSeqGenValue("UserLocalDatabase.CONNECTIONID");
                    req.setAttribute(CONNINFO.get(0), genConnId);
                } else {
                    req.setAttribute(CONNINFO.get(0), connectionId);
                }
                if (connectionId == -10) {
                    zdbOnPremiseDB.addConnPropInTbl(req, connParam);
                } else {
                    zdbOnPremiseDB.updateConnProp(connParam, req);
                }

                // The remote table name and custom query are stored encrypted, alongside the
                // connection id, database name and query type.
                Object[][] updateArgs = {
                    {"OBJID", objid},
                    {CONNINFO.get(0), req.getAttribute(CONNINFO.get(0))},
                    {"ONPREMISEDBNAME", req.getParameter("ONPREMISEDBNAME")},
                    {"ONPREMISEQUERYTYPE", req.getParameter("ONPREMISEQUERYTYPE")},
                    {"ENCRYPTED_ONPREMISETBNAME", EARUtil.encrypt(req.getParameter("ONPREMISETBNAME"), false)},
                    {"ENCRYPTED_ONPREMISECUSTOMQUERY", EARUtil.encrypt(req.getParameter("ONPREMISECUSTOMQUERY"), false)}
                };

                SQLQueryAPI.executeUpdate("ZDBUpdateOnPremiseImportTypeProps", updateArgs, null);

            }
        }

        // IMP_PROPERTIES carries a JSON list of string arrays. Only the first array is used, and
        // it must pass the regex and host checks of checkSSRF(Object[]) before setImportProps
        // saves it.
        if (req.getParam("IMP_PROPERTIES") != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<String[]>>() {
            }
                    .getType();
            ArrayList<Object[]> importProps = gson.fromJson(req.getParam("IMP_PROPERTIES"), listType);
            if (importProps != null && importProps.size() > 0) {
                checkSSRF(importProps.get(0));
                ZDBImportUtil.setImportProps(importProps.get(0));
            }

        }

        // Views tied to a workbook or an MSACCESS database keep import type, matching columns and
        // the new-column flag from stored slots 4, 5 and 17; all other imports must send
        // IMPORTTYPE and NEWCOLUMN in the request.
        String importType = (req.getParam("WORKBOOKID") == null && req.getParam("MSACCESSDBID") == null) ? req.getRequiredParam("IMPORTTYPE") : params[4].toString();
        matchCols = (req.getParam("WORKBOOKID") == null && req.getParam("MSACCESSDBID") == null) ? matchCols : params[5].toString();
        Object newCol = (req.getParam("WORKBOOKID") == null && req.getParam("MSACCESSDBID") == null) ? req.getRequiredParam("NEWCOLUMN") : params[17];

        // With a url the new value is stored encrypted; without one the stored slot 3 URL is
        // written back, so the other columns can change while the source stays the same.
        if (url != null) {

            SQLQueryAPI.executeUpdate("ZDBUpdateImportTypeProps", new Object[][]{
                {"IMPORTTYPE", importType},
                {"MATCHCOLS", matchCols},
                {"OBJID", objid},
                {"CANADDNEWCOLUMN", newCol},
                {"SHEETNO", sheetId},
                {"SCHFAILUREWARNMAILCOUNT", schFailWarnCount},
                {"AUTHENTICATIONTYPE", authType},
                {"FILESUBTYPE", fileSubtype == null ? TemplateAPI.NULL_OBJECT : fileSubtype},
                {"ENCRYPTED_URL", EARUtil.encrypt(url)}
            }, null);
            // FTP host, port and path are saved encrypted in their own row together with protocol
            // and SSH auth type; the port is written as text and getFTPDetails parses it back to a
            // Long.
            if (isFTP) {
                SQLQueryAPI.executeUpdate("ZDBSetFTPImportProps", new Object[][]{
                    {"OBJID", objid},
                    {"PROTOCOL", ftpProtocol},
                    {"SSHAUTHENTICATIONTYPE", sftpAuthType},
                    {"ENCRYPTED_HOSTNAME", EARUtil.encrypt(host)},
                    {"ENCRYPTED_PORT", EARUtil.encrypt(port + "")},
                    {"ENCRYPTED_FILEPATH", EARUtil.encrypt(path)}}, null, true);
            }
        } else {
            url = (String) params[3];

            SQLQueryAPI.executeUpdate("ZDBUpdateImportTypeProps", new Object[][]{
                {"IMPORTTYPE", importType},
                {"MATCHCOLS", matchCols},
                {"OBJID", objid},
                {"CANADDNEWCOLUMN", newCol},
                {"SHEETNO", sheetId},
                {"SCHFAILUREWARNMAILCOUNT", schFailWarnCount},
                {"AUTHENTICATIONTYPE", authType},
                {"FILESUBTYPE", fileSubtype == null ? TemplateAPI.NULL_OBJECT : fileSubtype},
                {"ENCRYPTED_URL", EARUtil.encrypt(url)}
            }, null);
        }

        // Stores the URL parameter list gathered at the start under objid.
        ZDBImportUtil.setURLProps(urlParamsList, objid);

        // Auth details follow the final authType: 2 and 3 store OAuth info keyed by objid in slot
        // 0, 5 stores Hawk info keyed by objid, and 6 stores AWS signature info keyed by the
        // required S3CONNECTIONID, which scheduleImport later reads back through settings slot 39.
        // Types 0, 1 and 4 store nothing extra here.
        if (authType == 2 || authType == 3) {
            Object[] impOAuthProps = ZRWebOAuthUtil.getOAuthInfo(req);
            impOAuthProps[0] = objid;
            ZDBImportUtil.storeWebOAuthImportDetails(impOAuthProps);
        } else if (authType == 5) {
            Object[] impHawkProps = ZAWebAuthenticationUtil.getHawkInfo(req);
            impHawkProps[0] = objid;
            ZDBImportUtil.storeWebHawkImportDetails(impHawkProps);
        } else if (authType == 6) {
            Object[] impAWSSignatureProps = ZAWebAuthenticationUtil.getAWSSignatureInfo(req);
            impAWSSignatureProps[0] = req.getRequiredParam("S3CONNECTIONID");
            ZDBImportUtil.storeWebAWSImportDetails(impAWSSignatureProps);
        }
        ZDBCacheAPI.setConfigModified(objid, req);

        // Permanent copies are kept only by TRUNCATEADD imports. When the schedule is turned off,
        // or the type is not TRUNCATEADD and slot 13 still names a previous file, that file in
        // IMPORTED_PERM_FILE_DIR is deleted and PREVFILENAME is reset to an empty string.
        if (schedulerName.equals("none") || (!(importType.equals("TRUNCATEADD")) && params != null && params[13] != null)) {
            String perviousFileName = ZDBImportUtil.IMPORTED_PERM_FILE_DIR + params[13];
            deleteExistingFile(perviousFileName);

            updatePermanFileName(false, null, objid);
        }

        // Cloud tables keep their schedule and failure-mail count with the cloud connection
        // instead of a per-view scheduler job.
        if (isCloudDBTbl) {
            ZRCloudDBAPI.updateCloudDBSyncSchedule(cloudDBConnectionId, schedulerName, scheduleTimeZone, req.getZUID());
            ZRCloudDBAPI.updateSchFailWarnMailCnt(cloudDBConnectionId, schFailWarnCount);
        } else if (fileType.equals("DATABASE") && isCloudDBTbl) {
            updateScheduleLocaldb(objid, schedulerName, scheduleTimeZone);
        } else if (req.getParam("WORKBOOKID") == null && params[33] == null && req.getParam("MSACCESSDBID") == null && params[35] == null) {
            // Reached only when neither the request nor stored slots 33 and 35 name a workbook or
            // an MSACCESS database; views tied to one of those get no per-view job here.
            updateSchedule(objid, schedulerName, userName, password, scheduleTimeZone);
        }
    }

    /**
     * Makes sure the ticket or OAuth refresh token that fileType needs is on record for the
     * current user: GSHEET, ZDOCS and external types use ISC tickets, while GOOGLE_TEAMDRIVE,
     * ZWORKDRIVE and the two ONEDRIVE types use refresh tokens. Other types need nothing. fileType
     * must not be null, and for GSHEET url must not be null either.
     */
    public static void checkAndGenerateTokenForCloudStorage(ZDBRequest req, String url, String fileType) throws Exception {
        if (fileType.equalsIgnoreCase("GSHEET")) {
            // The ISC scope depends on whether the URL contains the cloudpicker.do? path.
            String iscScope = url.contains("cloudpicker.do?") ? "cloudSync" : ZDBIntegConstants.GSHEET_DOWNLOAD_ISCSCOPE;
            String iscServiceName = url.contains("cloudpicker.do?") ? "ZohoGadgets" : "ZohoGadgets";
            ZDBGeneralUtil.getISCTicketAndStoreIfNotAdded(req, iscScope, iscServiceName);
        } else if (fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE")) {
            ConnectorUtil.getOAuthRefreshTokenByScopeForUser(req, ZDBGlobalSettings.get("teamdrive.client.id"),
                    "ZohoGadgets", "ZohoGadgets.google.drive.ALL", req.getZUID());
        } else if ("ZDOCS".equals(fileType)) {
            ZDBGeneralUtil.getISCTicketAndStoreIfNotAdded(req, "docsdownloadapi", "ZohoPC");
        } else if ("ZWORKDRIVE".equals(fileType)) {
            // A sync is created first only when no refresh token with the WORKDRIVE read scope
            // exists yet; an existing token ends the branch without any call.
            String oAuthRefreshToken = ConnectorUtil.getUserOAuthRefreshTokenByScope("ZohoGadgets", req.getZUID(), "cloudpicker.workdrive.READ");
            if (oAuthRefreshToken == null) {
                String createSyncURL = GADGETS_NEW_API + "zoho/v1/workdrive/sync/create?"
                        + "zservice=" + "zreports" + "&ticket=" + IAMUtil.getCurrentTicket();
                // Commons HttpClient with a SimpleHttpConnectionManager built with alwaysClose
                // true, so the connection is closed after the call, and a 15-second connect
                // timeout.
                HttpClient client = new HttpClient();
                HttpConnectionManager con = new SimpleHttpConnectionManager(true);
                con.getParams().setConnectionTimeout(15000);
                client.setHttpConnectionManager(con);
                HttpMethodBase urlMeth = new PostMethod(createSyncURL);
                int status = client.executeMethod(urlMeth);
                // The response body is read and discarded; only the status code decides the next
                // step.
                urlMeth.getResponseBodyAsString();
                // Any status other than 200 is logged and reported as
                // ZWORKDRIVE_CREATE_SYNC_FAILED, and no token is requested.
                if (status != 200) {
                    logger.log(Level.INFO, "Gadgets Create Sync API failed. status :: {0}", status);
                    throw new ZDBException(ZWORKDRIVE_CREATE_SYNC_FAILED, null, null);
                } else {
                    ConnectorUtil.getOAuthRefreshTokenByScopeForUser(req, ZDBGlobalSettings.get("zworkdrive.client.id"),
                            "ZohoGadgets", "ZohoGadgets.cloudpicker.workdrive.READ", req.getZUID());
                }
            }
        } else if (("ONEDRIVE".equals(fileType) || "ONEDRIVE_OFFICE365".equals(fileType)) && !ZDBUtil.IS_ONPREMISE_BUILD) {
            // The ONEDRIVE and ONEDRIVE_OFFICE365 branch is skipped on on-premise builds, which
            // then fall through to nothing.
            ConnectorUtil.getOAuthRefreshTokenForUser(req, ZDBGlobalSettings.get("zo365.client.id"),
                    "ZohoGadgets", new String[]{"ZohoGadgets.evernoteSync.CREATE", "ZohoGadgets.officeSync.READ"}, req.getZUID());
        } else {
            if (ZDBIntegrationUtil.isExternalFile(fileType)) {
                ZDBGeneralUtil.getISCTicketAndStoreIfNotAdded(req, "cloudSync", "ZohoGadgets");
            }
        }
    }

    /**
     * Returns the scheduler instance id from the first ZR_Default_Task_Input row filtered on
     * VARIABLE_NAME "OBJID" and VARIABLE_VALUE objId, or null when there is no such job. This
     * instance id is what getCredentials takes.
     */
    public static Object isScheduled(Long objId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_VALUE"), objId, 0);
        c = c.and(new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_NAME"), "OBJID", 0));
        sql.setCriteria(c);
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj = persistence.get(sql);
        Row r = dobj.getRow("ZR_Default_Task_Input");
        if (r != null) {
            return (Long) r.get("INSTANCE_ID");
        }
        return null;
    }

    /**
     * Same lookup as isScheduled, filtered on the WORKBOOKID task input of a multi-sheet workbook.
     */
    public static Object isMultiSheetScheduled(Long id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_VALUE"), id, 0);
        c = c.and(new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_NAME"), "WORKBOOKID", 0));
        sql.setCriteria(c);
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj = persistence.get(sql);
        Row r = dobj.getRow("ZR_Default_Task_Input");
        if (r != null) {
            return (Long) r.get("INSTANCE_ID");
        }
        return null;
    }

    /**
     * Same lookup as isScheduled, filtered on the MSACCESSDBID task input.
     */
    public static Object isMSAccessScheduled(Long id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_VALUE"), id, 0);
        c = c.and(new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_NAME"), "MSACCESSDBID", 0));
        sql.setCriteria(c);
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj = persistence.get(sql);
        Row r = dobj.getRow("ZR_Default_Task_Input");
        if (r != null) {
            return (Long) r.get("INSTANCE_ID");
        }
        return null;
    }

    /**
     * Rebuilds the job's user name and password from its ENCRYPTED_USERNAME and ENCRYPTED_PASSWORD
     * task inputs, which updateSchedule writes with EARUtil, and returns them decrypted as {user,
     * password}. Returns null when there is no user name row.
     */
    public static Object[] getCredentials(Long instanceId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("ZR_Default_Task_Input", "INSTANCE_ID"), instanceId, 0);
        c = c.and(new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_NAME"), "ENCRYPTED_USERNAME", 0));
        sql.setCriteria(c);
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj = persistence.get(sql);
        String credentials = null;
        Row r = dobj.getRow("ZR_Default_Task_Input");
        if (r != null) {
            credentials = r.get("VARIABLE_VALUE").toString();
        }
        SelectQueryImpl sql1 = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
        sql1.addSelectColumn(new Column(null, "*"));
        Criteria c1 = new Criteria(new Column("ZR_Default_Task_Input", "INSTANCE_ID"), instanceId, 0);
        c1 = c1.and(new Criteria(new Column("ZR_Default_Task_Input", "VARIABLE_NAME"), "ENCRYPTED_PASSWORD", 0));
        sql1.setCriteria(c1);
        persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj1 = persistence.get(sql1);
        Row r1 = dobj1.getRow("ZR_Default_Task_Input");
        if (r1 != null) {
            // The two stored ciphertexts are joined with ':' and split again below, which relies
            // on neither encrypted value containing ':'.
            credentials = credentials + ":" + r1.get("VARIABLE_VALUE").toString();
        }
        String[] usernamepwd = null;
        if (credentials != null) {
            usernamepwd = credentials.split(":");
            usernamepwd[0] = EARUtil.decrypt(usernamepwd[0]);
            usernamepwd[1] = EARUtil.decrypt(usernamepwd[1]);
        }
        return usernamepwd;
    }

    /**
     * Loads the stored OAuth row for objId and decrypts slots 1 and 2 (consumer key and secret, or
     * client id and secret) and 7 and 8 (access and refresh tokens). Slots 14 and 15, the OAuth
     * user name and password, are decrypted only when the grant type in slot 12 is 2. Slot
     * meanings follow how scheduleImport copies them to the request. Returns null when no row
     * exists.
     */
    public static Object[] getOAuthDetails(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetOAuthDetails", new Object[][]{{"OBJID", objId}});
        Object[] oAuthDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
        if (oAuthDetails != null) {
            oAuthDetails[1] = EARUtil.decrypt(oAuthDetails[1].toString());
            oAuthDetails[2] = EARUtil.decrypt(oAuthDetails[2].toString());
            oAuthDetails[7] = EARUtil.decrypt(oAuthDetails[7].toString());
            oAuthDetails[8] = EARUtil.decrypt(oAuthDetails[8].toString());

            if ((int) oAuthDetails[12] == 2) {
                oAuthDetails[14] = EARUtil.decrypt(oAuthDetails[14].toString());
                oAuthDetails[15] = EARUtil.decrypt(oAuthDetails[15].toString());
            }
        }
        return oAuthDetails;
    }

    /**
     * Same decryption as getOAuthDetails for an OAuth row keyed by workbook id.
     */
    public static Object[] getOAuthDetailsByWorkBookId(Long workbookid) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetOAuthDetailsByWorkbookId", new Object[][]{{"WORKBOOKID", workbookid}});
        Object[] oAuthDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(workbookid));
        if (oAuthDetails != null) {
            oAuthDetails[1] = EARUtil.decrypt(oAuthDetails[1].toString());
            oAuthDetails[2] = EARUtil.decrypt(oAuthDetails[2].toString());
            oAuthDetails[7] = EARUtil.decrypt(oAuthDetails[7].toString());
            oAuthDetails[8] = EARUtil.decrypt(oAuthDetails[8].toString());
            if ((int) oAuthDetails[12] == 2) {
                oAuthDetails[14] = EARUtil.decrypt(oAuthDetails[14].toString());
                oAuthDetails[15] = EARUtil.decrypt(oAuthDetails[15].toString());
            }
        }
        return oAuthDetails;
    }

    /**
     * Same decryption as getOAuthDetails for an OAuth row keyed by MSACCESS database id.
     */
    public static Object[] getOAuthDetailsByAccessDBId(Long accessDBId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetOAuthDetailsByAccessDBId", new Object[][]{{"MSACCESSDBID", accessDBId}});
        Object[] oAuthDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(accessDBId));
        if (oAuthDetails != null) {
            oAuthDetails[1] = EARUtil.decrypt(oAuthDetails[1].toString());
            oAuthDetails[2] = EARUtil.decrypt(oAuthDetails[2].toString());
            oAuthDetails[7] = EARUtil.decrypt(oAuthDetails[7].toString());
            oAuthDetails[8] = EARUtil.decrypt(oAuthDetails[8].toString());
            if ((int) oAuthDetails[12] == 2) {
                oAuthDetails[14] = EARUtil.decrypt(oAuthDetails[14].toString());
                oAuthDetails[15] = EARUtil.decrypt(oAuthDetails[15].toString());
            }
        }
        return oAuthDetails;
    }

    /**
     * Decrypts the Hawk id and key in slots 1 and 2; slot 3, the algorithm, is returned as stored.
     * Null when no row exists.
     */
    public static Object[] getHawkDetails(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZAGetHawkDetails", new Object[][]{{"OBJID", objId}});
        Object[] hawkDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
        if (hawkDetails != null) {
            hawkDetails[1] = EARUtil.decrypt(hawkDetails[1].toString());
            hawkDetails[2] = EARUtil.decrypt(hawkDetails[2].toString());
        }
        return hawkDetails;
    }

    /**
     * Decrypts access key, secret key and session token in slots 1, 2 and 4; slot 0 (connection
     * id), 3 (region) and 5 (IS_FROM_WEB_AWS) are returned as stored. Null when no row exists.
     */
    public static Object[] getAWSDetails(Long s3ConnectionId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZAGetAWSDetails", new Object[][]{{"S3CONNECTIONID", s3ConnectionId}});
        Object[] awsDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(s3ConnectionId));
        if (awsDetails != null) {
            awsDetails[1] = EARUtil.decrypt(awsDetails[1].toString());
            awsDetails[2] = EARUtil.decrypt(awsDetails[2].toString());
            awsDetails[4] = EARUtil.decrypt(awsDetails[4].toString());
        }
        return awsDetails;
    }

    public static Long getS3ConnectionID(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZAGetAWSDetails", new Object[][]{{"S3CONNECTIONID", objId}});
        SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
        return null;
    }

    /**
     * Replaces the on-premise database import job of objId, keyed by the OBJID task input, in the
     * given time zone and without credential inputs. For schedulerName "none" a null owner zuid is
     * passed.
     */
    public static void updateScheduleLocaldb(Long objId, String schedulerName, String scheduleTimeZone) throws Exception {
        DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(objId.toString(), "OBJID", "java.lang.Long");
        OptCalendarProps ocrp = APIFactoryProvider.getOptCalendarProps();
        ocrp.setTimeZone(scheduleTimeZone);

        Long zuId = schedulerName.equals("none") ? null : ZDBZIDUtil.getObjectOwnerZUID(objId, null);

        MandatoryJobProps mjp = null;
        mjp = ZDBSchedulerUtil.getMandatoryJobProps(LOCALDB_SCH_CLASS_DETAILS, uniqDtIp, null, schedulerName, false, zuId, ocrp);
        OptJobProps ojp = null;
        ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }

    /**
     * Replaces the import job of objId, keyed by the OBJID task input. When both credentials are
     * given they are added twice: encrypted with CryptoUtil and the TP secret key as USERNAME and
     * PASSWORD, and with EARUtil as ENCRYPTED_USERNAME and ENCRYPTED_PASSWORD, the pair
     * getCredentials reads back. On-premise builds also record the owner ZUID as an input.
     */
    public static void updateSchedule(Long objId, String schedulerName, Object userName, Object password, String scheduleTimeZone) throws Exception {
        DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(objId.toString(), "OBJID", "java.lang.Long");
        ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<DefaultTaskInputParams>();
        if ((userName != null) && (password != null)) {
            String encryptionKey = ZDBSecurityAPI.SECRET_KEY.get("TP");
            String encryptedUserName = CryptoUtil.encrypt(encryptionKey, userName.toString());
            DefaultTaskInputParams dtIp1 = new DefaultTaskInputParams(encryptedUserName, "USERNAME", "java.lang.String");
            additionaldtIpList.add(dtIp1);
            String encryptedPassword = CryptoUtil.encrypt(encryptionKey, password.toString());
            DefaultTaskInputParams dtIp2 = new DefaultTaskInputParams(encryptedPassword, "PASSWORD", "java.lang.String");
            additionaldtIpList.add(dtIp2);
            DefaultTaskInputParams dtIp3 = new DefaultTaskInputParams(EARUtil.encrypt(userName.toString()), "ENCRYPTED_USERNAME", "java.lang.String");
            additionaldtIpList.add(dtIp3);
            DefaultTaskInputParams dtIp4 = new DefaultTaskInputParams(EARUtil.encrypt(password.toString()), "ENCRYPTED_PASSWORD", "java.lang.String");
            additionaldtIpList.add(dtIp4);
        }
        OptCalendarProps ocrp = APIFactoryProvider.getOptCalendarProps();
        ocrp.setTimeZone(scheduleTimeZone);

        // The owner is resolved only for a real schedule; "none" passes a null zuid, which also
        // keeps the ZUID input out on on-premise builds.
        Long zuId = schedulerName.equals("none") ? null : ZDBZIDUtil.getObjectOwnerZUID(objId, null);
        if (ZDBUtil.IS_ONPREMISE_BUILD && zuId != null) {
            additionaldtIpList.add(new DefaultTaskInputParams(zuId.toString(), "ZUID", "java.lang.Long"));
        }

        MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(ZDBImportConstants.IMPORT_SCH_CLASS_DETAILS, uniqDtIp, additionaldtIpList, schedulerName, false, zuId, ocrp);
        OptJobProps ojp = null;
        // No optional job properties are set; deleteIfExistAndCreateNewSchedule receives only the
        // mandatory properties built above.
        ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }

    /**
     * Imports the OBJID view at once, outside the scheduler. The start time goes into
     * SCHEDULETIME, where the audit writers read it. Credentials typed into the request are copied
     * to attributes first, because scheduleImport loads stored credentials only when USERNAME and
     * PASSWORD attributes are both absent. On failure a zero-count audit row carrying the client
     * message is written before the exception is rethrown.
     */
    public static void refreshNow(ZDBRequest req) throws Exception {

        Long objId = req.getRequiredLongParam("OBJID");
        Long schTime = System.currentTimeMillis();

        req.setAttribute("SCHEDULETIME", schTime);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        vc.getScheduleSet();

        if (req.getParam("USERNAME") != null) {
            req.setAttribute("USERNAME", req.getParam("USERNAME"));
        }
        if (req.getParam("PASSWORD") != null) {
            req.setAttribute("PASSWORD", req.getParam("PASSWORD"));
        }
        if (req.getParam("SFTPAUTHTYPE") != null) {
            req.setAttribute("SFTPAUTHTYPE", req.getParam("SFTPAUTHTYPE"));

        }
        if (req.getParam("DBUSERNAME") != null) {
            req.setAttribute("DBUSERNAME", req.getParam("DBUSERNAME"));
        }
        // DBPASSWORD is copied under the PASSWORD attribute, so when both parameters are sent the
        // database password is the one kept.
        if (req.getParam("DBPASSWORD") != null) {
            req.setAttribute("PASSWORD", req.getParam("DBPASSWORD"));
        }

        try {
            scheduleImport(req, objId);
        } catch (Exception exc) {
            String message = RequestLogUtil.logException(req, exc, false).getMsgForClient(req);
            Long endTime = System.currentTimeMillis();
            try {
                if (exc instanceof ZDBException) {
                    ZDBException zdbexc = (ZDBException) exc;
                    // A ZDBException with error code 7254 is rethrown before any audit row is
                    // written.
                    if ((zdbexc.errCode.errorCode) == 7254) {
                        throw exc;
                    }
                }
                // A failed run is audited with every count at 0 and the client-facing message as
                // the report, using the EXISTING_OR_CREATE_TXN transaction option.
                SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                    {"OBJID", objId},
                    {"IMPORTEDTIME", schTime},
                    {"TOTCOLS", 0},
                    {"SUCCESSCOLS", 0},
                    {"TOTROWS", 0},
                    {"SUCCESSROWS", 0},
                    {"WARNROWS", 0},
                    {"FAILROWS", 0},
                    {"ERRORREPORT", message},
                    {"IMPORTTIMEEND", endTime},
                    {"IMPORT_STR", TemplateAPI.NULL_OBJECT},
                    {"IMPORTTYPE", TemplateAPI.NULL_OBJECT},
                    {"ZUID", req.getZUID()}
                }, (new RptSQLAdapter(null)).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
                if (exc instanceof ZDBException) {
                    ZDBException zdbexc = (ZDBException) exc;
                    // Error code 1009 reaches the caller as GSHEETS_REFETCH_FAILED; every other
                    // failure is rethrown unchanged once the audit row is written.
                    if ((zdbexc.errCode.errorCode) == 1009) {
                        throw new ZDBException(GSHEETS_REFETCH_FAILED, null, null);
                    }
                }
                throw exc;
            } catch (DataTruncation e) {
                // If the message does not fit the audit column, the truncation is printed and the
                // original failure is still rethrown.
                System.err.println("Data Truncation Error. While Store ErrorReport " + e.getMessage());
                throw exc;
            }
        }
    }

    /**
     * True when getModViews, asked for changes since lastFetchTime, includes viewId in its result;
     * false otherwise.
     */
    private static boolean checkViewModAfterLastSch(ZDBRequest request, Long viewId, Long lastFetchTime, ViewConfig vc) throws Exception {
        List result = ZDBContentCacheAPI.getModViews(vc, request, viewId, lastFetchTime);

        if (result.contains(viewId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the source file of view objId and imports it. It builds the download URL and
     * credentials from the stored settings and request attributes, downloads the file unless
     * STOREDFILENAME already names one, converts sheet, JSON, XML, sav, sas7bdat and Access files
     * to CSV, and then, in a new transaction with the import timeout, either records an unchanged
     * run or calls the four-argument scheduleImport. A view with no schedule settings returns
     * without doing anything.
     */
    public static void scheduleImport(ZDBRequest request, Long objId) throws Exception {
        IAMUtil.getCurrentUser();
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        RequestLogUtil.addToAddtnlLogParams(request, "FROM_SCHEDULE IMPORT");
        Object[] params = ZDBCacheAPI
                .getConfig(objId, request)
                .getScheduleSet();
        if (params == null) {
            return;
        }

        Object[] lastImpDetails = getLastImportReport(objId);

        ImportConfig ic = new ImportConfig();
        // TRUNCATEADD imports keep their file in IMPORTED_PERM_FILE_DIR under the SCH_ prefix so
        // that the next run can compare against it in continueImportProcess; other types use
        // IMPORTED_FILE_DIR and the TEMPSCH_ prefix.
        boolean isPermanStore = params[4].equals("TRUNCATEADD");

        ic.impFileDir = isPermanStore ? ZDBImportUtil.IMPORTED_PERM_FILE_DIR : ZDBImportUtil.IMPORTED_FILE_DIR;
        String fileNamePrefix = "TEMPSCH_" + objId;
        if (isPermanStore) {
            fileNamePrefix = "SCH_" + objId;
        }
        String fileType = params[1].toString();
        request.setAttribute("FILETYPE", fileType);
        request.setAttribute("LASTIMPORTDETAILS", lastImpDetails);
        String url = params[3].toString();
        // For STATISTICAL imports the real format is taken from the URL's extension.
        if (fileType.equalsIgnoreCase("STATISTICAL")) {
            fileType = ZipImportUtil.getExtension(url);
        }
        String location = params[2].toString();
        int authType = (int) params[25];

        // GINTEG sources are read through the gadgets gdrive readDoc endpoint with the document id
        // stored in slot 3. Scheduled runs send a one-hour OAuth token of the ZDB_OWNER_ZU_ID user
        // as an Authorization header in URLPARAMSINFO; interactive runs append the current session
        // ticket to the URL.
        if ("GINTEG".equals(location)) {
            url = ZDBUtil.GADGETS_SERVER_URL + "/gdrive" + "?mode=readDoc&gdocId=" + url + "&zservice=" + GADGETS_ZSERVICE;
            if (request.getAttribute("ZDB_IS_SCHEDULED") != null && (boolean) request.getAttribute("ZDB_IS_SCHEDULED")) {
                String oAuthToken = GDriveIntegHandler.getOneHourValidOAuthToken(request, (Long) request.getAttribute("ZDB_OWNER_ZU_ID"));
                ArrayList<Object[]> urlParams = new ArrayList<Object[]>();
                urlParams.add(new Object[]{"Authorization", "Zoho-oauthtoken " + oAuthToken, "HEADER", "GET", 0});
                request.setAttribute("URLPARAMSINFO", urlParams);
            } else {
                String ticketId = IAMUtil.getCurrentTicket();
                url += "&ticket=" + ticketId;
            }
        }
        boolean isFTP = false;
        if ("FTP".equals(location)) {
            isFTP = true;
        }
        // MSACCESS and rdata files are stored with the URL's own extension; every other type uses
        // the file type as the stored file's type.
        String fileIndex = ZipImportUtil.getExtension(url);
        String resultFileExtn = fileType;

        if (fileType.equals("MSACCESS") || fileType.equalsIgnoreCase("rdata")) {
            resultFileExtn = fileIndex;
        }
        Object isScheduled = null;
        boolean isGoogleDrive = fileType.equals("GSHEET") || fileType.equals("GOOGLE_TEAMDRIVE");
        // A GSHEET or GOOGLE_TEAMDRIVE item whose URL has neither the spreadsheet doctype nor the
        // spreadsheet mime type counts as a drive file, and its real format comes from the
        // extension of the file name in slot 16.
        boolean isFromGDrive = (!url.toUpperCase().contains("&DOCTYPE=SPREADSHEET&")) && (!url.toUpperCase().contains("MIMETYPE=APPLICATION/VND.GOOGLE-APPS.SPREADSHEET")) && isGoogleDrive;
        String fileExtn = isGoogleDrive && isFromGDrive ? ZipImportUtil.getExtension((String) params[16]) : "";

        String filesubtype = null;
        boolean isGDriveCSV = Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS).contains(fileExtn.toUpperCase());
        boolean isJSONImp = ImportConfig.isJSONFileType(request);

        // A spreadsheet URL in CSV export mode is imported as CSV of a single sheet: the sheet
        // index from getSheetNumberList is appended as gid.
        if ((url.contains("&expFormat=csv")) && (fileType.equals("GSHEET"))) {
            fileType = "CSV";
            request.setAttribute("GSHEETSCHORREFETCH", true);
            isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
            int sheetNo = ZDBImportUtil.getSheetNumberList(objId);
            boolean isInternalDomain = ZDBImportUtil.isGadgetsURL(url);
            url = url + "&gid=" + sheetNo;
            // Scheduled runs use the ISC ticket of the ZDB_OWNER_ZU_ID user when that user has
            // one, else the view owner, or the current user when no view owner is set; the ticket
            // is appended only for gadgets-domain URLs. Interactive runs append the session ticket
            // instead.
            if (isScheduled != null && (boolean) isScheduled) {
                String iscscope = url.contains("cloudpicker.do?") ? "cloudSync" : ZDBIntegConstants.GSHEET_DOWNLOAD_ISCSCOPE;
                long iscDBOwnerzuid = (long) request.getAttribute("ZDB_OWNER_ZU_ID");
                long iscOBJOwnerzuid = request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null ? (long) request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") : request.getZUID();
                long isczuid = ZDBGeneralUtil.getISCTicket(iscDBOwnerzuid, iscscope) != null ? iscDBOwnerzuid : iscOBJOwnerzuid;
                String ticket = (String) (ZDBGeneralUtil.getISCTicket(isczuid, iscscope)[0]);
                if (isInternalDomain) {
                    url += "&iscticket=" + ticket + "&iscscope=" + iscscope + "&isczuid=" + isczuid;
                }
            } else if (isInternalDomain) {
                url += "&ticket=" + IAMUtil.getCurrentTicket();
            }
        } else if (isGoogleDrive) {
            request.setAttribute("GSHEETSCHORREFETCH", true);
            boolean isInternalDomain = ZDBImportUtil.isGadgetsURL(url);
            isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
            if (isScheduled != null && (boolean) isScheduled) {
                if (fileType.equalsIgnoreCase("GSHEET")) {
                    String iscscope = url.contains("cloudpicker.do?") ? "cloudSync" : ZDBIntegConstants.GSHEET_DOWNLOAD_ISCSCOPE;
                    long iscDBOwnerzuid = (long) request.getAttribute("ZDB_OWNER_ZU_ID");
                    long iscOBJOwnerzuid = request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null ? (long) request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") : request.getZUID();
                    // Here the order is reversed: the view owner's ticket is tried first and the
                    // database owner's is the fallback. Scheduled GOOGLE_TEAMDRIVE runs append
                    // nothing.
                    long isczuid = ZDBGeneralUtil.getISCTicket(iscOBJOwnerzuid, iscscope) != null ? iscOBJOwnerzuid : iscDBOwnerzuid;
                    String ticket = (String) (ZDBGeneralUtil.getISCTicket(isczuid, iscscope)[0]);
                    if (isInternalDomain) {
                        url += "&iscticket=" + ticket + "&iscscope=" + iscscope + "&isczuid=" + isczuid;
                    }
                }
            } else if (isInternalDomain) {
                url += "&ticket=" + IAMUtil.getCurrentTicket();
            }

        }

        Long multiSheetScheduled = null;
        if (params[33] != null) {
            multiSheetScheduled = (Long) isMultiSheetScheduled((Long) params[33]);
        }
        Long instanceId;
        // MSACCESS imports share one job found by the MSACCESSDBID in slot 35; all others look up
        // the job by OBJID. The instance id found is where stored credentials come from.
        if (params[35] != null) {
            instanceId = (Long) isMSAccessScheduled((Long) params[35]);
        } else {
            instanceId = (Long) isScheduled(objId);
        }

        Object[] credentials = getCredentials(instanceId);

        request.setAttribute("AUTHTYPE", authType);

        // Stored credentials fill USERNAME and PASSWORD only when the caller has set neither, so
        // values supplied through refreshNow take precedence.
        if (instanceId != null && request.getAttribute("USERNAME") == null && request.getAttribute("PASSWORD") == null && credentials != null) {
            request.setAttribute("USERNAME", credentials[0]);
            request.setAttribute("PASSWORD", credentials[1]);
        }
        // authType chooses the stored secret set copied to the request: 2 and 3 OAuth (2 with
        // consumer key and token URLs, 3 with client, scope, expiry, grant type and OAuth user
        // fields), 5 Hawk, 6 AWS signature for the connection in slot 39. Both OAuth types also
        // get access and refresh token, header prefix and parameter type.
        if (authType == 2 || authType == 3) {
            Object[] oAuthDetails = getOAuthDetails(objId);
            if (oAuthDetails != null) {
                if (authType == 2) {
                    request.setAttribute("CONSUMERKEY", oAuthDetails[1]);
                    request.setAttribute("CONSUMERSECRET", oAuthDetails[2]);
                    request.setAttribute("REQUESTTOKENURL", oAuthDetails[3]);
                    request.setAttribute("AUTHORIZATIONURL", oAuthDetails[4]);
                    request.setAttribute("ACCESSTOKENURL", oAuthDetails[5]);
                } else {
                    request.setAttribute("CLIENTID", oAuthDetails[1]);
                    request.setAttribute("CLIENTSECRET", oAuthDetails[2]);
                    request.setAttribute("REFRESHTOKENURL", oAuthDetails[3]);
                    request.setAttribute("ZRAUTHORIZATIONURL2", oAuthDetails[4]);
                    request.setAttribute("ACCESSTOKENURL2", oAuthDetails[5]);
                    request.setAttribute("SCOPE", oAuthDetails[6]);
                    request.setAttribute("EXPIRY", oAuthDetails[9]);
                    request.setAttribute("GRANTTYPE", oAuthDetails[12]);
                    request.setAttribute("CLIENTAUTHTYPE", oAuthDetails[13]);
                    request.setAttribute("OAUTHUSERNAME", oAuthDetails[14]);
                    request.setAttribute("OAUTHPASSWORD", oAuthDetails[15]);
                }
                request.setAttribute("ACCESSTOKEN", oAuthDetails[7]);
                request.setAttribute("REFRESHTOKEN", oAuthDetails[8]);
                request.setAttribute("HEADERPREFIX", oAuthDetails[10]);
                request.setAttribute("PARAMTYPE", oAuthDetails[11]);
            }
        } else if (authType == 5) {
            Object[] hawkDetails = getHawkDetails(objId);
            if (hawkDetails != null) {
                request.setAttribute("HAWKID", hawkDetails[1]);
                request.setAttribute("HAWKKEY", hawkDetails[2]);
                request.setAttribute("HAWKALGORITHM", hawkDetails[3]);
            }
        } else if (authType == 6) {
            Object[] awsSignatureDetails = getAWSDetails((Long) params[39]);
            if (awsSignatureDetails != null) {
                request.setAttribute("S3CONNECTIONID", awsSignatureDetails[0]);
                request.setAttribute("AWSACCESSKEY", awsSignatureDetails[1]);
                request.setAttribute("AWSSECRETKEY", awsSignatureDetails[2]);
                request.setAttribute("AWSREGION", awsSignatureDetails[3]);
                request.setAttribute("AWSSESSIONTOKEN", awsSignatureDetails[4]);
                request.setAttribute("IS_FROM_WEB_AWS", awsSignatureDetails[5]);
            }
        }
        // The same stored credentials also fill the FTP attributes when neither of those is set.
        if (instanceId != null && request.getAttribute("FTPUSERNAME") == null && request.getAttribute("FTPPASSWORD") == null && credentials != null) {
            request.setAttribute("FTPUSERNAME", credentials[0]);
            request.setAttribute("FTPPASSWORD", credentials[1]);

        }
        // FTP details must exist as a six-column row, otherwise a bare Exception stops the run. An
        // SFTPAUTHTYPE already on the request is kept over the stored one.
        if (isFTP) {
            Object[] impFTPDetails = getFTPDetails(objId);
            if ((impFTPDetails == null) || (impFTPDetails.length != 6)) {
                throw new Exception();
            }
            request.setAttribute("FTPHOST", impFTPDetails[1]);
            request.setAttribute("FTPPORT", impFTPDetails[2]);
            request.setAttribute("FTPPROTOCOL", impFTPDetails[3]);
            request.setAttribute("FTPPATH", impFTPDetails[4]);
            if (request.getAttribute("SFTPAUTHTYPE") == null) {

                request.setAttribute("SFTPAUTHTYPE", impFTPDetails[5]);
            }

        }
        // GINTEG runs keep the Authorization header set above instead of the view's stored URL
        // parameters.
        if (!"GINTEG".equals(location)) {
            ArrayList<Object[]> urlParams = vc.getURLProps();
            request.setAttribute("URLPARAMSINFO", urlParams);
        }

        String storedFileName;
        storedFileName = (request.getAttribute("STOREDFILENAME") != null) ? request.getAttribute("STOREDFILENAME").toString() : null;
        boolean isIntegFile = ZDBIntegrationUtil.isIntegFile(fileType);
        boolean isOnPremiseDB = isOnPremiseDB(vc);
        // A caller that has already stored the file passes STOREDFILENAME and no download happens;
        // otherwise the file is fetched according to its source, and its name and folder are put
        // on the request for the converters and the import.
        if (request.getAttribute("STOREDFILENAME") == null) {
            if (isIntegFile) {
                Long zuid = (Long) request.getAttribute("ZDB_OWNER_ZU_ID");
                String iscScope = "ZDOCS".equals(fileType) ? "docsdownloadapi" : "cloudSync";
                // The ZDB_OWNER_ZU_ID user is used when they hold a ticket for the scope,
                // otherwise the view owner; that user is passed on only for scheduled runs,
                // interactive runs use the current user.
                zuid = ((ZDBGeneralUtil.getISCTicket(zuid, iscScope)) != null ? zuid : (Long) request.getAttribute("ZDB_VIEW_OWNER_ZU_ID"));
                isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
                String docId = url;
                filesubtype = params[26].toString();
                request.setAttribute("ZDBFILESUBTYPE", filesubtype);
                String fileName1 = params[16].toString();
                boolean isSchedule = isScheduled != null ? Boolean.valueOf(isScheduled.toString()) : false;
                ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(request, docId, fileName1, fileType, isSchedule, isSchedule ? zuid : request.getZUID(), null);
                storedFileName = ZDBIntegrationUtil.storeIntegFileInServer(request, url, isPermanStore, objId, fileType, filesubtype, fileNamePrefix, true, fileName1, urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
                // Evaluated again because ZDBFILESUBTYPE has just been put on the request.
                isJSONImp = ImportConfig.isJSONFileType(request);
            } else if (isOnPremiseDB) {
                String sql = SQLQueryAPI.getSQLString("ZRSelectPropsForSchImp", new Object[][]{
                    {"OBJID", objId}
                });
                Object[] obj = SQLQueryAPI.getFirstResultAsArray(sql, null);
                List<Object> connInfo = Arrays.asList(obj);
                ZDBOnPremiseDatabase.getObjectAsBoolean(connInfo.get(10));
                ZDBOnPremiseDatabase zdbOnPremiseDB = new ZDBOnPremiseDatabase();
                // importDataInServer writes the database result to a file and returns its name,
                // using the connection row read for this view.
                storedFileName = zdbOnPremiseDB.importDataInServer(fileNamePrefix, isPermanStore, connInfo, request);

            } else if (isFTP) {
                storedFileName = ZDBImportUtil.storeFTPFileInServer(request, isPermanStore, objId, resultFileExtn, fileNamePrefix, true);
            } else {
                storedFileName = ZDBImportUtil.storeWebFileInServer(request, url, isPermanStore, objId, resultFileExtn, fileNamePrefix, true, isFromGDrive, fileExtn);
            }
            request.setAttribute("STOREDFILENAME", storedFileName);
            request.setAttribute("PARENTDIR", ic.impFileDir);
        } else if (isIntegFile) {
            isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
            filesubtype = params[26].toString();
            request.setAttribute("ZDBFILESUBTYPE", filesubtype);
        }
        // PARENTDIR, when set, is the folder of storedFileName; otherwise the directory chosen at
        // the start is used.
        String filePath = (request.getAttribute("PARENTDIR") != null) ? (String) request.getAttribute("PARENTDIR") + storedFileName : ic.impFileDir + storedFileName;
        boolean isIntegAccessFile = (isIntegFile && ("ACCDB".equals(filesubtype) || "MDB".equals(filesubtype)));
        // Workbook-like inputs are reduced to one CSV: the sheet from getSheetNumberList is
        // converted with the hidden-row and hidden-column options of slots 18 and 19. Drive files
        // first switch fileType to their real extension. A non-integration URL in CSV export mode
        // is already CSV and is not converted.
        if ("HTML".equalsIgnoreCase(fileType) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType) || (isGoogleDrive && !isGDriveCSV) || (isIntegFile && ("XLS".equals(filesubtype) || "HTML".equals(filesubtype) || "XLSX".equals(filesubtype)))) {
            int tableNo = ZDBImportUtil.getSheetNumberList(objId);
            request.setAttribute("IMPORTHIDDENROWS", params[18]);
            request.setAttribute("IMPORTHIDDENCOLS", params[19]);
            request.setAttribute("ZDBFILENAME", params[3].toString());
            request.setAttribute("ISFROMGDRIVE", isFromGDrive);
            request.setAttribute("ZDBGDRIVEFORMAT", fileExtn);
            request.setAttribute("ZDBFILESUBTYPE", filesubtype);
            fileType = isFromGDrive ? fileExtn : fileType;
            String filePathDirectory = (isPermanStore ? ZDBImportUtil.IMPORTED_PERM_FILE_DIR : ZDBImportUtil.IMPORTED_FILE_DIR);
            if (isIntegFile) {
                storedFileName = ZDBImportUtil.getCSVFileName(request, filePath, tableNo, filesubtype, isPermanStore, filePathDirectory);
            } else if (!url.contains("&expFormat=csv")) {
                storedFileName = ZDBImportUtil.getCSVFileName(request, filePath, tableNo, fileType, isPermanStore, filePathDirectory);
            }
        } else if (isGoogleDrive && isGDriveCSV) {
            request.setAttribute("ZDBFILENAME", params[3].toString());
        } else if (isJSONImp || ImportConfig.isXMLFileType(request) || fileType.equalsIgnoreCase("sav") || fileType.equalsIgnoreCase("sas7bdat")) {
            // For JSON, XML, sav and sas7bdat sources, each stored node-to-column mapping whose
            // column still exists in the view adds its node to allowedNodes and maps it to the
            // column's display name; mappings to removed columns are dropped.
            String sql = SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][]{
                {"OBJID", objId}
            });
            ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
            ArrayList<String> allowedNodes = new ArrayList<String>();
            Map<String, String> nodeDispNameMap = new HashMap<String, String>();
            for (int i = 0; i < result.size(); i++) {
                Object[] jsonNodeColMap = result.get(i);
                Long colId = (Long) jsonNodeColMap[0];
                String jsonNodeString = (String) jsonNodeColMap[1];
                Object[] colDet = vc.viewColsMap.get(colId);
                if (colDet != null) {
                    String colDispName = (String) colDet[2];
                    nodeDispNameMap.put(jsonNodeString, colDispName);
                    allowedNodes.add(jsonNodeString);
                }
            }

            Boolean retainColNames = (Boolean) params[23];
            request.setAttribute("RETAIN_COLNAMES", retainColNames);
            boolean newCol = (boolean) params[17];

            String parentDir = ((request.getAttribute("PARENTDIR") != null) ? (String) request.getAttribute("PARENTDIR") : ic.impFileDir);
            // When new columns are not allowed and at least one mapped node remains, JSON and XML
            // conversion is limited to those nodes; otherwise every node is converted. sav and
            // sas7bdat files convert the same way in both branches.
            if (!newCol && allowedNodes.size() > 0) {
                if (fileType.equalsIgnoreCase("sav")) {
                    storedFileName = SPSSUtil.convertSPSSToCSV(parentDir, storedFileName, request);
                } else if (fileType.equalsIgnoreCase("sas7bdat")) {
                    storedFileName = ZDBImportUtil.convertSASToCSV(parentDir, storedFileName, request);
                } else {
                    storedFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(parentDir, storedFileName, request, retainColNames, allowedNodes, nodeDispNameMap) : ZDBImportUtil.convertXMLToCSV(parentDir, storedFileName, allowedNodes, request, nodeDispNameMap, retainColNames.booleanValue());
                }
            } else if (fileType.equalsIgnoreCase("sav")) {
                storedFileName = SPSSUtil.convertSPSSToCSV(parentDir, storedFileName, request);
            } else if (fileType.equalsIgnoreCase("sas7bdat")) {
                storedFileName = ZDBImportUtil.convertSASToCSV(parentDir, storedFileName, request);
            } else {
                storedFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(parentDir, storedFileName, request, retainColNames, null, nodeDispNameMap) : ZDBImportUtil.convertXMLToCSV(parentDir, storedFileName, null, request, nodeDispNameMap, retainColNames);
            }
        } else if (fileType.equals("MSACCESS") || fileType.equalsIgnoreCase("rdata") || (isFromGDrive && (fileExtn.toUpperCase().contains("MDB") || fileExtn.toUpperCase().contains("ACCDB"))) || isIntegAccessFile) {
            // getCSVFileforTable turns the stored file into CSV using slot 36 as table name (mode
            // 1 when it is set, 2 otherwise) and slot 37.
            storedFileName = ZRMSAccessDatabaseAction.getCSVFileforTable((String) params[36], (params[36] != null) ? 1 : 2, (String) params[37], storedFileName, request, false, isPermanStore);
        }
        String fileName = storedFileName;
        // Decided before the transaction opens; for TRUNCATEADD this step also deletes the
        // previous permanent file.
        boolean isContinue = continueImportProcess(request, fileName, objId, params, lastImpDetails, vc, isPermanStore);
        logger.log(Level.SEVERE, "Import process skipped since there is no difference since last import :: " + isContinue);

        boolean isScheduleReq = request.getAttribute("ZDB_IS_SCHEDULED") == null ? false : (Boolean) request.getAttribute("ZDB_IS_SCHEDULED");
        // Runs in a new transaction with the import timeout. An unchanged file gets an audit row
        // with every count at -1 and a message naming the last import time, resets the failure
        // count and skips the import. Otherwise the import runs, PREVFILENAME is updated so the
        // next run compares with this file, and the failure count is reset only for
        // scheduler-triggered runs.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                if (!isContinue) {
                    ZDBCacheAPI.setConfigModified(objId, request);
                    updatePermanFileName(isPermanStore, fileName, objId);

                    String msg = I18NAPI.get(request).f("zrpt.importutil.sch.nochangeprevioussch", new Date((long) lastImpDetails[9]));
                    SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                        {"OBJID", objId},
                        {"IMPORTEDTIME", (Long) request.getAttribute("SCHEDULETIME")},
                        {"TOTCOLS", -1},
                        {"SUCCESSCOLS", -1},
                        {"TOTROWS", -1},
                        {"SUCCESSROWS", -1},
                        {"WARNROWS", -1},
                        {"FAILROWS", -1},
                        {"ERRORREPORT", msg},
                        {"IMPORTTIMEEND", System.currentTimeMillis()},
                        {"IMPORT_STR", TemplateAPI.NULL_OBJECT},
                        {"IMPORTTYPE", TemplateAPI.NULL_OBJECT},
                        {"ZUID", (request.getAttribute("ZDB_OWNER_ZU_ID") != null) ? request.getAttribute("ZDB_OWNER_ZU_ID") : Long.valueOf(request.getZUID())}
                    }, null);

                    updateFailureCnt(objId, 0);
                    return true;
                }
                scheduleImport(request, vc, fileName, ic);

                updatePermanFileName(isPermanStore, fileName, objId);
                if (isScheduleReq) {
                    updateFailureCnt(objId, 0);
                }

                return true;
            }
        };
        int timeOut = ImportDataController.getImportTransactionTimeOut();
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, timeOut);
    }

    /**
     * Loads the FTP row of objId and decrypts host (slot 1), port (slot 2, parsed to a Long) and
     * path (slot 4); protocol and SFTP auth type in slots 3 and 5 stay as stored. Returns null
     * when no row exists.
     */
    public static Object[] getFTPDetails(Long objId) throws Exception {
        Object[][] obj = {{
            "OBJID",
            objId
        }};
        String query = SQLQueryAPI.getSQLString("ZDBGetFTPDetails", null, obj);
        Object[] impFTPDetails = SQLQueryAPI.getFirstResultAsArray(query, new RptSQLAdapter(objId));
        if (impFTPDetails != null) {
            impFTPDetails[1] = EARUtil.decrypt(impFTPDetails[1]);
            impFTPDetails[2] = Long.parseLong(EARUtil.decrypt(impFTPDetails[2]));
            impFTPDetails[4] = EARUtil.decrypt(impFTPDetails[4]);
        }
        return impFTPDetails;
    }

    /**
     * Returns false only to skip a TRUNCATEADD import whose new file matches the previous one
     * while the view is unchanged since the last import. With no previous file name in slot 13, no
     * audit row or no time in audit slot 9, or for any non-permanent import, it returns true. The
     * previous file is deleted once compared, whatever the result.
     */
    public static boolean continueImportProcess(ZDBRequest request, String fileName, Long objId, Object[] params, Object[] lastImpDetails, ViewConfig vc, boolean isPermanStore) throws Exception {
        if (isPermanStore) {
            if (params[13] == null || lastImpDetails == null || lastImpDetails[9] == null) {
                return true;
            }

            String perviousFileName = ZDBImportUtil.IMPORTED_PERM_FILE_DIR + params[13];
            String curFileName = ZDBImportUtil.IMPORTED_PERM_FILE_DIR + fileName;
            // Example: if dataMatches reports true for the new and old files and getModViews does
            // not list the view since the last import time, the run is skipped; if the view was
            // modified since, the same data is imported again.
            boolean isDiff = FileCheck.dataMatches(curFileName, perviousFileName);
            Long lastImportTime = (Long) lastImpDetails[9];
            deleteExistingFile(perviousFileName);

            if (isDiff) {
                if (!checkViewModAfterLastSch(request, objId, lastImportTime, vc)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * PREVFILENAME gets the file name for a permanent store and an empty string otherwise.
     */
    public static void updatePermanFileName(boolean isPermanStore, String fileName, Long objId) throws Exception {
        String permanFileName = (isPermanStore) ? fileName : "";
        SQLQueryAPI.executeUpdate("ZDBUpdateImportFileName", new Object[][]{
            {"PREVFILENAME", permanFileName},
            {"OBJID", objId}
        }, null);
    }

    /**
     * Same import step as the four-argument scheduleImport, exposed under the batch name.
     */
    public static ImportResult batchImport(ZDBRequest request, ViewConfig vc, String fileName, ImportConfig ic) throws Exception {
        return scheduleImport(request, vc, fileName, ic);
    }

    /**
     * Imports an already prepared CSV into view vc. Settings come from the view or, when present,
     * the IMPORTPROPS attribute; an IMPORTCONFIG attribute replaces ic. After setImportConfig and
     * restoring the original column subtypes it runs existImportCSVFile, updates user resources on
     * success, marks the configuration modified and writes the audit row.
     */
    public static ImportResult scheduleImport(ZDBRequest request, ViewConfig vc, String fileName, ImportConfig ic) throws Exception {
        HashMap hm = new HashMap();
        hm.put("FILENAME", fileName);
        request.setAttribute("FILENAME", hm.get("FILENAME"));

        Object[] params = vc.getScheduleSet();
        // IMPORTPROPS overrides the view's own settings even when both exist.
        if (params == null || request.getAttribute("IMPORTPROPS") != null) {
            params = (Object[]) request.getAttribute("IMPORTPROPS");
        }

        ArrayList<String> originalFields = new ArrayList<String>();
        ArrayList<String> dateFormatArr = new ArrayList<String>();
        ArrayList<Long> originalTypes = new ArrayList<Long>();

        ImportResult ir = null;
        boolean newColumn = false;
        Long objId = vc.viewId;
        request.setAttribute("OBJID", objId);
        Long dbId = (Long) vc.viewDet[6];

        request.setAttribute("ZDBEXIMPORTTYPE", params[4].toString());
        request.setAttribute("LOCATION", params[2]);

        String tableId = String.valueOf(ZDBMetaDataUtil.getTableIdForObjectId(objId));
        request.setAttribute("TABLEID", tableId);
        request.setAttribute("ZDBFILENAME", params[3].toString());
        ZDBReportAPIServlet.getActualFieldsAndTypesForView(objId, vc.viewCols, originalFields, originalTypes, dateFormatArr);
        Boolean isBatchImportFramework = request.getAttribute("ISBATCHIMPORTFRAMEWORK") != null;
        // When new columns are not allowed, IMPORTCOLS lists the table's current display names, so
        // setImportConfig gives every file field missing from it the type -2.
        boolean newCol = (boolean) params[17];
        if (!newCol) {
            ArrayList colInfo = ImportDataController.getColumnInfo(objId, request);
            String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);

            ArrayList<String> collist = new ArrayList<String>();
            for (int i = 0; i < colDisplayNames.length; i++) {
                collist.add(colDisplayNames[i]);
            }
            request.setAttribute("IMPORTCOLS", collist);
        }
        if ((request.getAttribute("IMPORTCONFIG") != null)) {
            ic = (ImportConfig) request.getAttribute("IMPORTCONFIG");
        }

        setImportConfig(request, objId, params, ic, vc);
        ZDBReportAPIServlet.restoreSubTypesToOriginal(ic, originalFields, originalTypes, dateFormatArr, true);
        ir = ImportDataController.existImportCSVFile(request, ic, dbId);
        // existImportCSVFile reports some failures in unknownExceptionInExistImport instead of
        // throwing; those are audited in their own transaction by
        // handleUnknownExceptionInExistImport, which returns the result here.
        if (ir.unknownExceptionInExistImport != null) {
            return handleUnknownExceptionInExistImport(params[4].toString(), ir, ic, request);
        }
        if (!ir.isError) {
            ImportDataController.updateUserResourcesInfo(ir, request);
            ir.userResourceUpdated = true;
        } else {
            // Inside the batch import framework a failed import aborts with its report message;
            // elsewhere the result with isError set is still audited and returned.
            if (ir.isError && isBatchImportFramework) {
                throw new ZDBException(IMPORT_ABORTED, new Object[]{ir.reportMsg.toString()}, null);
            }
        }

        // The global setting import.update.dependenttable.modtime, false by default, selects the
        // single-id overload of setConfigModified instead of the array overload.
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("import.update.dependenttable.modtime", "false"))) {
            ZDBCacheAPI.setConfigModified(objId, request);
        } else {
            ZDBCacheAPI.setConfigModified(new Long[]{objId}, request);
        }
        setImportAuditDuringExistImp(params[4].toString(), ir, ic, request);

        return ir;
    }

    /**
     * Returns the batch detail rows for impStr, or the view's sync details when impStr is null.
     * With batch.import.enable.UI set to false (it defaults to true) the list stays empty.
     */
    public static List getBatchImportDetail(Long objId, String impStr) throws Exception {
        List<Object[]> result = new ArrayList<Object[]>();
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("batch.import.enable.UI", "true"))) {
            if (impStr != null) {
                String sql = SQLQueryAPI.getSQLString("GetBatchImportDetail", new Object[][]{{"IMPSTR", impStr}}, true);
                result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
            } else {
                String sql = SQLQueryAPI.getSQLString("GetViewSyncDetails", new Object[][]{{"OBJID", objId}}, true);
                result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
            }
        }
        return result;
    }

    /**
     * A null path is ignored; File.delete returns false instead of throwing when the file is
     * absent, so a missing file is not an error here.
     */
    public static void deleteExistingFile(String filePath) {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Fills ic from the positional settings: delimiter, quote, date format, rows to skip, error
     * handling, header flag, comment character and number separators, then per-field nullability,
     * matching columns and the selected-column type mask. Slots 8, 9, 20 and 21 are indexes into
     * fixed symbol tables and must be in range.
     */
    public static void setImportConfig(ZDBRequest request, Long objId, Object[] params, ImportConfig ic, ViewConfig viewConfig) throws Exception {
        ArrayList<String> fieldNames = new ArrayList<String>();
        ArrayList<Long> dataTypes = new ArrayList<Long>();
        ArrayList<Boolean> isFieldNullble = new ArrayList<Boolean>(); //nullable
        // Slot 8 indexes these delimiters: 0 comma, 1 tab, 2 semicolon, 3 space, 4 pipe, so 2
        // gives ';'. Slot 9 picks no quote (char 0), a single quote or a double quote.
        char[] DELIMITERS = {',', '\t', ';', ' ', '|'};
        char[] QUOTED = {(char) 0, '\'', '"'};
        String dateFormat = params[7].toString();
        String importType = params[4].toString();
        ic.onImError = (int) params[12];
        ic.delimChar = DELIMITERS[(int) params[8]];
        ic.quoteChar = QUOTED[(int) params[9]];
        ic.dateFormat = dateFormat;
        ic.skipTop = (int) params[10];

        boolean isScheduledImport = request.getAttribute("ZDB_IS_SCHEDULED") != null ? (boolean) request.getAttribute("ZDB_IS_SCHEDULED") : false;

        // Fresh initialisation is skipped only for a scheduled run of a LOCALDATABASE import that
        // has a job under the OBJID in slot 0; every other case initialises ic for the uploaded
        // file.
        if (!String.valueOf(params[2]).equalsIgnoreCase("LOCALDATABASE") || isScheduled(ZDBOnPremiseDatabase.getObjectAsLong((params[0]))) == null || !isScheduledImport) {
            ic.initializeForFileUploaded(request);
        }
        ic.headerPresent = Boolean.parseBoolean(params[6].toString());
        // A blank comment setting keeps ic's current comment character; otherwise the first
        // character of the trimmed value is used.
        String commentStr = params[11].toString().trim();
        ic.commentChar = (commentStr == null || commentStr.equalsIgnoreCase("")) ? ic.commentChar : commentStr.charAt(0);

        ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[(int) params[20]];
        ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[(int) params[21]];

        // A caller-supplied IMPORTCONFIG already carries the schema, so the file is analysed only
        // when none is set.
        if (request.getAttribute("IMPORTCONFIG") == null) {
            ic.identifyTableSchema(false, null, request);
        }
        boolean isNullable = true;
        // Builds one nullable flag per file field: a view column whose display name (slot 2)
        // equals the field supplies its slot 5 flag, scanning from index 1 with the last match
        // winning; fields with no match default to true.
        for (int j = 0; j < ic.fieldNames.size(); j++) {
            for (int i = 1; i < viewConfig.viewCols.size(); i++) {
                if (viewConfig.viewCols.get(i)[2].equals(ic.fieldNames.get(j))) {
                    isNullable = Boolean.parseBoolean(viewConfig.viewCols.get(i)[5].toString());
                }

            }
            isFieldNullble.add(isNullable);
            isNullable = true;
        }
        ic.fieldnullable = isFieldNullble;

        Object[] impProps = viewConfig.getScheduleSet();
        if (impProps == null || request.getAttribute("IMPORTPROPS") != null) {
            impProps = (Object[]) request.getAttribute("IMPORTPROPS");
        }
        String fileType = (String) impProps[1];

        if (ImportConfig.isJSONFileType(request) || ImportConfig.isXMLFileType(request)) {
            ic.allowedNodes = (ArrayList) request.getAttribute("NODELIST");
        }

        // Column types may be widened only for APPEND imports.
        ic.typeUpgradable = importType.equals("APPEND");
        String matchCols = params[5].toString();
        String existCols = "";
        // For UPDATEADD and DELETEUPDATEADD, slot 5 holds comma-separated column ids, each turned
        // into the matching view column's display name; ids must parse as long and view column ids
        // (slot 0) must be Long values to match. Example: "101,205" gives MATCHINGCOLS
        // "Region,Amount" and ZDBEXCOLLIST {Region, Amount}. An id no longer in the view throws
        // DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT.
        if ((importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD")) && (((matchCols != null) && (!matchCols.trim().equals(""))))) {
            StringTokenizer tokenizer = new StringTokenizer(matchCols, ",");
            int count = tokenizer.countTokens();
            String[] existColsArr = new String[count];
            int colExists = 0;
            int counter = 0;
            while (tokenizer.hasMoreTokens()) {
                String matchCold = tokenizer.nextToken();
                colExists = 0;
                for (int i = 0, j = viewConfig.viewCols.size(); i < j; i++) {
                    if (viewConfig.viewCols.get(i)[0].equals(Long.parseLong(matchCold))) {
                        if (counter > 0) {
                            existCols = existCols + ",";
                        }
                        String colName = viewConfig.viewCols.get(i)[2].toString();
                        existCols = existCols + colName;
                        existColsArr[counter++] = colName;
                        colExists = 1;
                        break;
                    }
                }
                if (colExists == 0) {
                    throw new ZDBException(DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT, new Object[0], null);
                }
            }
            request.setAttribute("MATCHINGCOLS", existCols);
            request.setAttribute("ZDBEXCOLLIST", existColsArr);
        }

        ArrayList<String> selCols = new ArrayList<String>();
        // With a non-empty IMPORTCOLS list, every file field stays in order, but a field whose
        // trimmed name matches no list entry (ignoring case) gets type -2 instead of its detected
        // type.
        if ((request.getAttribute("IMPORTCOLS") != null) && ((ArrayList<String>) request.getAttribute("IMPORTCOLS")).size() > 0) {
            selCols = (ArrayList<String>) request.getAttribute("IMPORTCOLS");
        }
        if ((selCols != null) && (selCols.size() > 0)) {

            for (int j = 0; j < ic.fieldNames.size(); j++) {
                String actCol = ic.fieldNames.get(j);
                boolean isSelected = false;
                for (int i = 0; i < selCols.size(); i++) {
                    String impCol = selCols.get(i);
                    if (actCol.trim().equalsIgnoreCase(impCol)) {
                        isSelected = true;
                    }
                }
                fieldNames.add(ic.fieldNames.get(j));
                if (isSelected) {
                    dataTypes.add(ic.dataTypes.get(j));
                } else {
                    dataTypes.add(new Long(-2));
                }
            }
            ic.fieldNames = fieldNames;
            ic.dataTypes = dataTypes;
        } else {
            for (int i = 0; i < ic.fieldNames.size(); i++) {
                fieldNames.add(ic.fieldNames.get(i));
                dataTypes.add(ic.dataTypes.get(i));
            }
        }
    }

    /**
     * Returns the last audit row of the view. When its slot 10 holds a batch IMPORT_STR, the batch
     * audit row is returned instead, with the first row's error message copied into slot 8. Null
     * when the view has no audit row.
     */
    public static Object[] getLastImportReport(long objID) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetImportAudit", new Object[][]{{"OBJID", objID}});
        Object[] params = SQLQueryAPI.getFirstResultAsArray(sql, null);

        if (params != null && params[10] != null) {
            String errorMsg = (String) params[8];
            sql = SQLQueryAPI.getSQLString("GetBatchImpAudit", new Object[][]{{"IMPORT_STR", params[10]}}, true);
            params = SQLQueryAPI.getFirstResultAsArray(sql, null);
            params[8] = errorMsg;
        }
        return params;
    }

    /**
     * Maps a batch status to localized text: 0 in queue, 1 in progress, 2 query error, failure or
     * partial success, 3 and 8 paused, 4 canceled, 7 resumed, 5 finished with success, partial
     * success or failure. Any other code gives an empty string.
     */
    public static String getStatusTest(Long batchImportStatus, String impStr, Long successPercentage, ZDBRequest req, Long objid) throws Exception {
        String sql = SQLQueryAPI.getSQLString("GetBatchImpAudit", new Object[][]{{"IMPORT_STR", impStr}}, true);
        Object[] param = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objid));
        String statusText = "";
        // Status 1 is tested first, so an in-progress row shows in-progress text even with
        // QUERYFAILED in impStr; for later statuses QUERYFAILED wins. With status 2, a success
        // percentage of 0 reads as failed and any other value as partial success.
        if (batchImportStatus.equals(1L)) {
            statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.inprogress");
        } else if (batchImportStatus.equals(2L) || impStr.contains("QUERYFAILED")) {
            if (impStr.contains("QUERYFAILED")) {
                statusText = I18NAPI.get(req).f("zrpt.databasedataerr.query.executeerror", "");
            } else if (successPercentage == 0) {
                statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.failed");
            } else {
                statusText = I18NAPI.g(req, "zrpt.table.importdetails.partialsuccess");
            }
        } else if (batchImportStatus.equals(3L) || batchImportStatus.equals(8L)) {
            statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.paused");
        } else if (batchImportStatus.equals(0L)) {
            statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.inqueue");
        } else if (batchImportStatus.equals(4L)) {
            statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.canceled");
        } else if (batchImportStatus.equals(7L)) {
            statusText = I18NAPI.g(req, "zrpt.conn.js.modstatus.resumed");
        } else if (batchImportStatus.equals(5L)) {
            // For status 5, audit slots 4 and 5 are compared: equal values with no message in slot
            // 8 mean success, e.g. 100 and 100. Slot 5 below slot 4 (say 80 of 100), or a positive
            // slot 6 or 7, means partial success; anything else means failure.
            if (((Long.parseLong(param[5].toString()) == Long.parseLong(param[4].toString()))) && ((param[8] == null || (param[8]).equals("")))) {
                statusText = I18NAPI.g(req, "zrpt.table.importdetails.success");
            } else if (((Long.parseLong(param[5].toString()) >= 0) && (Long.parseLong(param[5].toString()) < Long.parseLong(param[4].toString()))) || (Long.parseLong(param[6].toString()) > 0) || (Long.parseLong(param[7].toString()) > 0)) {
                statusText = I18NAPI.g(req, "zrpt.table.importdetails.partialsuccess");
            } else {
                statusText = I18NAPI.g(req, "zrpt.table.importdetails.failure");
            }
        }

        return statusText;
    }

    /**
     * Parses the stored repetition info of the job found by VARNAME and VARVALUE into the array
     * laid out by the IMP_SCH_ constants; null when there is no job.
     */
    public static Object[] getScheduleType(long varVal, String varName) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetScheduleType", new Object[][]{{"VARVALUE", varVal}, {"VARNAME", varName}});
        Object repInfo = SQLQueryAPI.getFirstValue(sql, null);
        if (repInfo != null) {
            return ZDBSchedulerUtil.getRepInfoAsObjectArray(repInfo.toString());
        }
        return null;
    }

    /**
     * First job id found for the given variable name and value, or null.
     */
    public static Object getScheduleID(long varVal, String varName) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetScheduleID", new Object[][]{{"VARVALUE", varVal}, {"VARNAME", varName}});
        return SQLQueryAPI.getFirstValue(sql, null);
    }

    /**
     * Stored time zone of the job, or null so callers can fall back to the user's own zone.
     */
    public static String getScheduleTimeZone(long varVal, String varName) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetScheduleTimeZone", new Object[][]{{"VARVALUE", varVal}, {"VARNAME", varName}});
        Object timeZoneInfo = SQLQueryAPI.getFirstValue(sql, null);
        if (timeZoneInfo != null) {
            return timeZoneInfo.toString();
        }
        return null;
    }

    /**
     * Finds the view's import job and returns its next run time in slot IMP_SCH_NEXTFETCHTIME;
     * null when there is no job or the scheduler gives no next time.
     */
    public static Object[] getNextFetchTime(long objID) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetImportScheduleId", new Object[][]{{"OBJID", objID}});
        Object instanceId = SQLQueryAPI.getFirstValue(sql, null);
        if (instanceId != null) {
            Date dat = ZDBSchedulerUtil.getNextFetchTime((Long) instanceId);
            if (dat != null) {
                return new Object[]{dat};
            }
        }
        return null;
    }

    /**
     * Instance ids of the jobs found for the given task input name and value; the value is passed
     * to the query as text.
     */
    public static List getSchIdListFromVarNameAndVal(String varName, Long varVal) throws Exception {

        String sql = SQLQueryAPI.getSQLString("ZDBGetScheduleIDWithVarNameAndVal", new Object[][]{{"NAME", varName}, {"VALUE", varVal.toString()}});
        List instanceIdList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(varVal));

        return instanceIdList;
    }

    /**
     * Puts everything the schedule settings screen shows on the request: schedule text, next and
     * last run, time zone, source flags, FTP and database connection details, stored credentials
     * and auth secrets, and for sheet-based files a sheet list from a fresh download. Free
     * on-premise editions are refused before anything else.
     */
    public static void setScheduleImportDetails(ZDBRequest req) throws Exception {

        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            if (ZDBUtil.isFreeEdition()) {
                throw new ZDBException(ZDBPaymentErrorCodes.SCH_IMPORT_NOT_ALLOWED, null, null);
            }
        }

        // OBJID comes from the parameter when present, otherwise from the request attribute.
        Long objId = req.getParam("OBJID") != null ? req.getRequiredLongParam("OBJID") : Long.parseLong(req.getAttribute("OBJID").toString());

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Object[] schSettings = vc.getScheduleSet();

        ArrayList<Object[]> urlParams = (ArrayList) vc.getURLProps();

        if (urlParams != null) {
            req.setAttribute("URLPARAMSINFO", urlParams);
        }

        String schMode = "";
        String VARIABLE_NAME = "OBJID";
        Long varVal = objId;
        // The job key is chosen in order, later matches overriding earlier ones: OBJID, then
        // CONNECTIONID, then the workbook id in slot 33, then the MSACCESS id in slot 35.
        if (req.getOptionalLongParam("CONNECTIONID") != null) {
            VARIABLE_NAME = "CLOUDDB_IMP_SCHEDULE_DETAILS";
            req.setAttribute("CONNECTIONID", req.getOptionalLongParam("CONNECTIONID"));
            varVal = req.getOptionalLongParam("CONNECTIONID");
        }

        if (schSettings[33] != null) {
            VARIABLE_NAME = "WORKBOOKID";
            varVal = (Long) (schSettings[33]);
        }
        if (schSettings[35] != null) {
            VARIABLE_NAME = "MSACCESSDBID";
            varVal = (Long) (schSettings[35]);
        }

        Object[] scheduleType = getScheduleType(varVal, VARIABLE_NAME);
        String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getUserEMailFromObjId(objId, req));
        String scheduleTimeZone = getScheduleTimeZone(varVal, VARIABLE_NAME);

        // The stored schedule time zone wins; the owner's zone is used only when none is stored.
        scheduleTimeZone = (scheduleTimeZone == null) ? userTimeZone : scheduleTimeZone;

        req.setAttribute("SCHEDULETIMEZONE", scheduleTimeZone);
        String schNext = ZDBSchedulerUtil.getNextScheduleTime(VARIABLE_NAME, varVal.toString(), req);
        Object[] lastImportedTime = getLastImportReport(objId);
        TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
        // Short standard-time name of the zone, e.g. "EST" for America/New_York, used in the
        // schedule text.
        String diaplayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);

        String schLast = I18NAPI.getValForRequest(req, "zrpt.importutil.sch.notknown");
        // The last run time is audit slot 1, formatted in the schedule's zone rather than the
        // server's; without an audit row the not-known text stays.
        if (lastImportedTime != null) {
            Date lastDate = new Date((Long) lastImportedTime[1]);
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a z");

            formatter.setTimeZone(TimeZone.getTimeZone(scheduleTimeZone));
            schLast = formatter.format(lastDate);
        }

        String schType = I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
        // Without a job the text stays the localized not-scheduled label and SCH_ENABLED is false.
        if (scheduleType != null) {
            schType = getSchedulerName(scheduleType, req, diaplayTimeZone);
        }

        req.setAttribute("SCH_URL", schSettings != null ? schSettings[3] : null);
        req.setAttribute("SCH_TYPE", schType);
        req.setAttribute("SCH_NEXT", schNext);
        req.setAttribute("SCH_LAST", schLast);
        req.setAttribute("SCH_ENABLED", scheduleType != null);

        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            req.setAttribute("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", Boolean.toString(AppResources.getBoolean("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES")));
        } else {
            /* checking the user check check and sending it to client for ui control */
            req.setAttribute("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", ZDBUserProps.getUserProp("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", req, "false"));
        }

        boolean isGSheet = isGoogleSheet(vc);
        String fileType = (String) schSettings[1];
        String location = (String) schSettings[2];
        int authType = (int) schSettings[25];

        req.setAttribute("AUTHTYPE", authType);
        req.setAttribute("LOCATION", location);
        req.setAttribute("isGSheet", isGSheet);

        boolean isZDocs = isZohoDocs(vc);
        req.setAttribute("isZDocs", isZDocs);

        boolean isExtDriveFile = isExtDriveFile(vc);
        req.setAttribute("isExtDrive", isExtDriveFile);

        boolean isZWorkDrive = isZohoWorkDrive(vc);
        req.setAttribute("isZWorkDrive", isZWorkDrive);

        // Cloud document sources expose the stored file name from slot 16; only views for which
        // isGoogleSheet holds set SCHMODE.
        if (isGSheet || isZDocs || isExtDriveFile || isZWorkDrive) {
            req.setAttribute("gSheetName", schSettings[16]);
            if (isGSheet) {
                schMode = "GSHEET";
            }
        }
        req.setAttribute("FILESUBTYPE", getFilesubtypeFromViewConfig(vc));
        req.setAttribute("TABLENAME", vc.viewDet[1]);
        req.setAttribute("SCHMODE", schMode);
        req.setAttribute("FILETYPE", fileType);

        boolean isOnPremiseDB = isOnPremiseDB(vc);
        req.setAttribute("isOnPremiseDB", isOnPremiseDB);

        // Database imports copy the stored connection row to attributes named by CONNINFO, except
        // slots 6, 17, 18 and 19, which carry the database name, query type, table name and custom
        // query under fixed names.
        if (isOnPremiseDB) {
            String sql = SQLQueryAPI.getSQLString("ZRSelectPropsForSchImp", new Object[][]{
                {"OBJID", objId}
            });
            Object[] obj = SQLQueryAPI.getFirstResultAsArray(sql, null);
            req.setAttribute(CONNINFO.get(0), obj[0]);
            req.setAttribute(CONNINFO.get(1), obj[1]);
            req.setAttribute(CONNINFO.get(2), obj[2]);
            req.setAttribute(CONNINFO.get(3), obj[3]);
            req.setAttribute(CONNINFO.get(4), obj[4]);
            req.setAttribute(CONNINFO.get(5), obj[5]);
            req.setAttribute("ONPREMISEDBNAME", obj[6]);
            req.setAttribute(CONNINFO.get(7), obj[7]);
            req.setAttribute(CONNINFO.get(8), obj[8]);
            req.setAttribute(CONNINFO.get(9), obj[9]);
            req.setAttribute(CONNINFO.get(10), obj[10]);
            req.setAttribute(CONNINFO.get(11), obj[11]);
            req.setAttribute(CONNINFO.get(12), obj[12]);
            req.setAttribute(CONNINFO.get(13), obj[13]);
            req.setAttribute(CONNINFO.get(14), obj[14]);
            req.setAttribute(CONNINFO.get(15), obj[15]);
            req.setAttribute(CONNINFO.get(16), obj[16]);
            req.setAttribute("ONPREMISEQUERYTYPE", obj[17]);
            req.setAttribute("ONPREMISETBNAME", obj[18]);
            req.setAttribute("ONPREMISECUSTOMQUERY", obj[19]);
        }

        // File sources only: decide whether a sheet choice applies and load the credentials and
        // auth secrets the form needs.
        if (schSettings != null && !"ZPROJECTS".equalsIgnoreCase(schMode) && !isOnPremiseDB) {
            String fileExtn = "";
            boolean isFromGDrive = false;
            // Same drive-file test as in scheduleImport: only an item that is not a native
            // spreadsheet keeps the extension of its stored file name.
            if ("GSHEET".equalsIgnoreCase(schMode)) {
                fileExtn = ZipImportUtil.getExtension((String) schSettings[16]);
                isFromGDrive = (!(((String) schSettings[3]).toUpperCase().contains("&DOCTYPE=SPREADSHEET")) && !(((String) schSettings[3]).toUpperCase().contains("MIMETYPE=APPLICATION/VND.GOOGLE-APPS.SPREADSHEET")) && (fileType.equals("GSHEET") || fileType.equals("GOOGLE_TEAMDRIVE")));
                fileExtn = isFromGDrive ? fileExtn : "";
            } else if (!(isExtDriveFile) && !(isZDocs) && !(isZWorkDrive)) {
                fileExtn = ZipImportUtil.getExtension((String) schSettings[3]);
            }
            boolean isCSVFormat = false;
            // CSV-like extensions or file types, and JSON, need no sheet choice, so the list is
            // hidden.
            if (Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS).contains(fileExtn.toUpperCase()) || Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS).contains(fileType.toUpperCase()) || "JSON".equalsIgnoreCase(fileType)) {
                isCSVFormat = true;
            }

            req.setAttribute("ZDBHIDESHEETLIST", isCSVFormat);
            req.setAttribute("ISREFETCH", false);

            String fileSubtype = (String) schSettings[26];
            if ("JSON".equalsIgnoreCase(fileType) || ZDBIntegrationUtil.isIntegJSONFile(fileType, fileSubtype) || ImportConfig.isXMLFileType(req) || "MSACCESS".equals(fileType) || "rdata".equalsIgnoreCase(fileExtn) || "sav".equalsIgnoreCase(fileExtn) || "sas7bdat".equalsIgnoreCase(fileExtn)) {
                req.setAttribute("ZDBHIDESHEETLIST", true);
                isCSVFormat = true;
            }

            if ("FTP".equals(location)) {
                Object[] impFTPDetails = getFTPDetails(objId);
                if ((impFTPDetails != null) && (impFTPDetails.length == 6)) {
                    req.setAttribute("FTPHOST", impFTPDetails[1]);
                    req.setAttribute("FTPPORT", impFTPDetails[2]);
                    req.setAttribute("FTPPROTOCOL", impFTPDetails[3]);
                    req.setAttribute("FTPPATH", impFTPDetails[4]);
                    req.setAttribute("SFTPAUTHTYPE", impFTPDetails[5]);
                }
            }

            // Stored credentials are loaded only for sources with an auth type. The job is tried
            // by workbook id, then MSACCESS id, then OBJID; credentials go under FTP names for FTP
            // locations. When a job is missing or attributes are already set, request parameters
            // are copied instead.
            if (authType != 0) {
                Long instanceId;
                if (schSettings[33] != null) {
                    instanceId = (Long) isMultiSheetScheduled((Long) (schSettings[33]));
                } else if (schSettings[35] != null) {
                    instanceId = (Long) isMSAccessScheduled((Long) (schSettings[35]));
                } else {
                    instanceId = (Long) isScheduled(objId);
                }
                if (instanceId != null && (req.getAttribute("USERNAME") == null && req.getAttribute("PASSWORD") == null)) {
                    Object[] credentials = getCredentials(instanceId);
                    if (credentials != null) {
                        if ("FTP".equals(location)) {
                            req.setAttribute("FTPUSERNAME", credentials[0]);
                            req.setAttribute("FTPPASSWORD", credentials[1]);
                        } else {
                            req.setAttribute("USERNAME", credentials[0]);
                            req.setAttribute("PASSWORD", credentials[1]);
                        }
                    }
                } else if (req.getParam("USERNAME") != null && req.getParam("PASSWORD") != null) {
                    req.setAttribute("USERNAME", req.getParam("USERNAME"));
                    req.setAttribute("PASSWORD", req.getParam("PASSWORD"));
                } else if (req.getParam("FTPUSERNAME") != null && req.getParam("FTPPASSWORD") != null) {
                    req.setAttribute("FTPUSERNAME", req.getParam("FTPUSERNAME"));
                    req.setAttribute("FTPPASSWORD", req.getParam("FTPPASSWORD"));
                }

                if (authType == 2 || authType == 3) {

                    Object[] oAuthDetails = getOAuthDetails(objId);
                    if (oAuthDetails != null) {
                        if (authType == 2) {
                            req.setAttribute("CONSUMERKEY", oAuthDetails[1]);
                            req.setAttribute("CONSUMERSECRET", oAuthDetails[2]);
                            req.setAttribute("REQUESTTOKENURL", oAuthDetails[3]);
                            req.setAttribute("AUTHORIZATIONURL", oAuthDetails[4]);
                            req.setAttribute("ACCESSTOKENURL", oAuthDetails[5]);
                        } else if (authType == 3) {
                            req.setAttribute("CLIENTID", oAuthDetails[1]);
                            req.setAttribute("CLIENTSECRET", oAuthDetails[2]);
                            req.setAttribute("REFRESHTOKENURL", oAuthDetails[3]);
                            req.setAttribute("ZRAUTHORIZATIONURL2", oAuthDetails[4]);
                            req.setAttribute("ACCESSTOKENURL2", oAuthDetails[5]);
                            req.setAttribute("SCOPE", oAuthDetails[6]);
                            req.setAttribute("EXPIRY", oAuthDetails[9]);
                            req.setAttribute("GRANTTYPE", oAuthDetails[12]);
                            req.setAttribute("CLIENTAUTHTYPE", oAuthDetails[13]);
                            req.setAttribute("OAUTHUSERNAME", oAuthDetails[14]);
                            req.setAttribute("OAUTHPASSWORD", oAuthDetails[15]);
                        }
                        req.setAttribute("ACCESSTOKEN", oAuthDetails[7]);
                        req.setAttribute("REFRESHTOKEN", oAuthDetails[8]);
                        req.setAttribute("HEADERPREFIX", oAuthDetails[10]);
                        req.setAttribute("PARAMTYPE", oAuthDetails[11]);

                    }
                } else if (authType == 5) {
                    Object[] hawkDetails = getHawkDetails(objId);
                    if (hawkDetails != null) {
                        req.setAttribute("HAWKID", hawkDetails[1]);
                        req.setAttribute("HAWKKEY", hawkDetails[2]);
                        req.setAttribute("HAWKALGORITHM", hawkDetails[3]);
                    }
                } else if (authType == 6) {
                    Object[] awsDetails = getAWSDetails((Long) (schSettings[39]));
                    if (awsDetails != null) {
                        req.setAttribute("S3CONNECTIONID", awsDetails[0]);
                        req.setAttribute("AWSACCESSKEY", awsDetails[1]);
                        req.setAttribute("AWSSECRETKEY", awsDetails[2]);
                        req.setAttribute("AWSREGION", awsDetails[3]);
                        req.setAttribute("AWSSESSIONTOKEN", awsDetails[4]);
                        req.setAttribute("IS_FROM_WEB_AWS", awsDetails[5]);
                    }
                }

            }

            // Sheet-based files are fetched again to list their sheets. A URL in CSV export mode
            // is switched to xlsx export for this fetch, and ISCSVMODEGSHEET tells the screen that
            // CSV mode was saved.
            if (!isCSVFormat) {
                String url = (String) schSettings[3];

                if (url.contains("&expFormat=csv")) {
                    url = url.replace("&expFormat=csv", "&expFormat=xlsx");
                    req.setAttribute("ISCSVMODEGSHEET", true);
                } else {
                    req.setAttribute("ISCSVMODEGSHEET", false);
                }
                String fileName = null, sheetList = null;
                if (ZDBIntegrationUtil.isIntegFile(fileType)) {
                    // Integration files list sheets only for XLS, HTML or XLSX subtypes outside a
                    // workbook; every other case hides the list.
                    if ((fileSubtype.equals("XLS") || fileSubtype.equals("HTML") || fileSubtype.equals("XLSX")) && schSettings[33] == null) {
                        String docId = url;
                        String docName = schSettings[16].toString();
                        ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(req, docId, docName, fileType, false, req.getZUID(), null);

                        fileName = ZDBIntegrationUtil.storeIntegFileInServer(req, url, false, objId, fileType, fileSubtype, "FETCHSHEET_" + objId, false, docName, urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
                        sheetList = ZDBHTMLImportUtil.getSheetNames(fileType, false, fileName, fileSubtype, req);
                        req.setAttribute("ZDBHIDESHEETLIST", false);
                    } else {
                        req.setAttribute("ZDBHIDESHEETLIST", true);
                    }
                } else if (schSettings[33] == null) {
                    // Gadgets-domain spreadsheet URLs get the session ticket; workbook views hide
                    // the list instead of downloading.
                    url = url + ((isGSheet) && ZDBImportUtil.isGadgetsURL(url) ? "&ticket=" + IAMUtil.getCurrentTicket() : "");

                    if ("FTP".equals(location)) {
                        fileName = ZDBImportUtil.storeFTPFileInServer(req, false, objId, fileType, "FETCHSHEET_" + objId, true);
                    } else {
                        fileName = ZDBImportUtil.storeWebFileInServer(req, url, false, objId, fileType, "FETCHSHEET_" + objId, true, isFromGDrive, fileExtn);
                    }
                    sheetList = ZDBHTMLImportUtil.getSheetNames(fileType, isFromGDrive, fileName, fileExtn, req);
                } else {
                    req.setAttribute("ZDBHIDESHEETLIST", true);
                }

                req.setAttribute("ZDBSHEETLIST", sheetList);
                req.setAttribute("ZDBLOCALFILE", fileName);
            }
            req.setAttribute("ISFROMGDRIVE", isFromGDrive);
            req.setAttribute("GDRIVE_FORMAT", fileExtn);

        }

    }

    /**
     * Downloads the source of the settings row again under the FETCHSHEET_ prefix and returns its
     * sheet names, taking the view id from slot 0. Integration files with other subtypes, or
     * inside a workbook, return null without a download.
     */
    public static String getSheetList(Object[] schSettings, ZDBRequest req) throws Exception {
        Long objId = (Long) (schSettings[0]);

        String fileType = (String) schSettings[1];
        String url = (String) schSettings[3];
        String fileSubtype = (String) schSettings[26];
        String location = (String) schSettings[2];
        String fileName = null, sheetList = null;
        Boolean isGSheet = fileType.equals("GSHEET") || fileType.equals("GOOGLE_TEAMDRIVE");
        String fileExtn = "";
        boolean isFromGDrive = false;
        boolean isExtDriveFile = ZDBIntegrationUtil.isExternalFile(fileType);
        boolean isZDocs = ("ZDOCS".equals(fileType));
        boolean isZWorkDrive = ("ZWORKDRIVE".equals(fileType));

        if (isGSheet) {
            fileExtn = ZipImportUtil.getExtension((String) schSettings[16]);
            isFromGDrive = (!(((String) schSettings[3]).toUpperCase().contains("&DOCTYPE=SPREADSHEET")) && !(((String) schSettings[3]).toUpperCase().contains("MIMETYPE=APPLICATION/VND.GOOGLE-APPS.SPREADSHEET")) && (isGSheet));
            fileExtn = isFromGDrive ? fileExtn : "";
        } else if (!(isExtDriveFile) && !(isZDocs) && !(isZWorkDrive)) {
            fileExtn = ZipImportUtil.getExtension((String) schSettings[3]);
        }
        if (ZDBIntegrationUtil.isIntegFile(fileType)) {
            if ((fileSubtype.equals("XLS") || fileSubtype.equals("HTML") || fileSubtype.equals("XLSX")) && schSettings[33] == null) {
                String docId = url;
                String docName = schSettings[16].toString();
                ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(req, docId, docName, fileType, false, req.getZUID(), null);
                fileName = ZDBIntegrationUtil.storeIntegFileInServer(req, url, false, objId, fileType, fileSubtype, "FETCHSHEET_" + objId, false, docName, urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
                sheetList = ZDBHTMLImportUtil.getSheetNames(fileType, false, fileName, fileSubtype, req);
            }
        } else {
            url = url + ((isGSheet) && ZDBImportUtil.isGadgetsURL(url) ? "&ticket=" + IAMUtil.getCurrentTicket() : "");
            if ("FTP".equals(location)) {
                fileName = ZDBImportUtil.storeFTPFileInServer(req, false, objId, fileType, "FETCHSHEET_" + objId, true);
            } else {
                fileName = ZDBImportUtil.storeWebFileInServer(req, url, false, objId, fileType, "FETCHSHEET_" + objId, true, isFromGDrive, fileExtn);
            }
            sheetList = ZDBHTMLImportUtil.getSheetNames(fileType, isFromGDrive, fileName, fileExtn, req);
        }

        return sheetList;
    }

    /**
     * 1 for XLS or HTML sources with no fixed sheet, 2 otherwise; e.g. ("XLS", null) gives 1 and
     * ("XLS", "0") gives 2.
     */
    public static int canShowScheduleMenu(String fileType, String sheetNo) {
        return ((!("XLS".equals(fileType) || "HTML".equals(fileType))) || sheetNo != null) ? 2 : 1;
    }

    /**
     * 0 when the view has no settings, otherwise 2 when the source can be scheduled and 1 when
     * not. For a menu item, a schedulable XLS or HTML source with no sheet in slot 15 drops to 1.
     */
    public static int canScheduleImport(ViewConfig vc, boolean menuItem) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        int impType = 0;
        if (impProps != null) {
            impType = canScheduleImport((String) impProps[2], (String) impProps[6], impProps[27]);
        }

        if (menuItem) {
            if (impType == 2) {
                impType = canShowScheduleMenu(impProps[1].toString(), impProps[15] != null ? impProps[15].toString() : null);
            }
        }
        return impType;
    }

    /**
     * For GINTEG views, true only when the stored content flag is Boolean.TRUE; views from any
     * other location count as modified.
     */
    public static boolean isDataModified(ViewConfig vc, Long objID) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null && "GINTEG".equals((String) impProps[2])) {
            Object isDataModified = SQLQueryAPI.getFirstValue("GetDataMoInfo", new Object[][]{{"VIEWID", objID}, {"NOTIFYTYPE", "Content"}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            if (isDataModified != null && isDataModified.equals(Boolean.TRUE)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the data update for GINTEG views only; other views are left untouched.
     */
    public static void updateDataModified(ViewConfig vc, Long objID) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null && "GINTEG".equals((String) impProps[2])) {
            SQLQueryAPI.executeUpdate("SetDataUpdated", new Object[][]{{"VIEWID", objID}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        }
    }

    /**
     * GSHEET and GOOGLE_TEAMDRIVE both count; a view without settings does not.
     */
    public static boolean isGoogleSheet(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null) {
            String fileType = (String) impProps[1];
            if (fileType.equals("GSHEET") || fileType.equals("GOOGLE_TEAMDRIVE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null workbook id in slot 33 marks the view as part of a multi-sheet workbook.
     */
    public static boolean isMultiSheet(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null) {
            Object workbookid = impProps[33];
            if (workbookid != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * File type DATABASE marks an on-premise database import; a view without settings is not one.
     */
    public static boolean isOnPremiseDB(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null) {
            String fileType = (String) impProps[1];
            if (fileType.equals("DATABASE")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZohoDocs(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null) {
            String fileType = (String) impProps[1];
            if ("ZDOCS".equals(fileType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZohoWorkDrive(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        if (impProps != null) {
            String fileType = (String) impProps[1];
            if ("ZWORKDRIVE".equals(fileType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the checks above this reads the settings without a null guard, so callers must use it
     * only for views that have schedule settings; getFilesubtypeFromViewConfig has the same
     * precondition.
     */
    public static boolean isExtDriveFile(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        String fileType = (String) impProps[1];

        return ZDBIntegrationUtil.isExternalFile(fileType);
    }

    public static String getFilesubtypeFromViewConfig(ViewConfig vc) throws Exception {
        Object[] impProps = vc.getScheduleSet();
        return (String) impProps[26];
    }

    /**
     * With the NULL_OBJECT connection id, LOCALDATABASE and CLOUDDATABASE locations always give 1.
     */
    public static int canScheduleImport(String fileLocation, String isHeader) {
        return canScheduleImport(fileLocation, isHeader, TemplateAPI.NULL_OBJECT);
    }

    /**
     * 2 when the location is WEB or FTP, or LOCALDATABASE or CLOUDDATABASE with a connection id
     * other than the NULL_OBJECT marker, and isHeader is exactly "true"; else 1. ("FTP", "true",
     * x) gives 2 and ("WEB", "false", x) gives 1. The marker is compared by identity.
     */
    public static int canScheduleImport(String fileLocation, String isHeader, Object connId) {
        return ((("WEB".equals(fileLocation) || "FTP".equals(fileLocation)) || (("LOCALDATABASE".equals(fileLocation) && connId != TemplateAPI.NULL_OBJECT) || ("CLOUDDATABASE".equals(fileLocation) && connId != TemplateAPI.NULL_OBJECT))) && "true".equals(isHeader)) ? 2 : 1;
    }

    /**
     * Stores the failure count of the view's schedule; the import paths here pass 0 after a
     * successful or unchanged run.
     */
    public static void updateFailureCnt(Long objId, int count) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBUpdateSchFailureCnt", new Object[][]{
            {"OBJID", objId},
            {"FAILURECOUNT", count}
        }, null);
    }

    /**
     * Labels calendar times with GMT.
     */
    public static String getSchedulerName(Object[] scheduleType, ZDBRequest req) throws Exception {
        return getSchedulerName(scheduleType, req, "GMT");
    }

    /**
     * Builds the localized schedule text. A null calendar frequency means a periodic schedule;
     * daily, weekly and monthly format calTime, minutes after midnight, as zero-padded hours and
     * minutes. Any other frequency keeps the not-scheduled label.
     */
    public static String getSchedulerName(Object[] scheduleType, ZDBRequest req, String diaplayTimeZone) {

        String schType = I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
        Long perTime = scheduleType[0] == null ? null : Long.parseLong(String.valueOf(scheduleType[0]));
        String calFreq = (String) (scheduleType[2]);
        Long calTime = scheduleType[3] == null ? null : Long.parseLong(String.valueOf(scheduleType[3]));
        Integer calDay = (Integer) (scheduleType[5]);
        Integer calDate = (Integer) (scheduleType[6]);
        // Index 0 holds the none label, so calDay 1 is Sunday and 7 is Saturday.
        String[] days = {
            I18NAPI.getValForRequest(req, "zrpt.common.none"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.sunday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.monday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.tuesday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.wednesday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.thursday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.friday"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.saturday")
        };
        // dates[n] is the label for day n of the month, n from 1 to 30, and index 31 holds the
        // last-day label; calDate 99 is handled separately below.
        String[] dates = {
            I18NAPI.getValForRequest(req, "zrpt.common.none"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.1"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.2"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.3"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.4"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.5"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.6"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.7"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.8"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.9"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.10"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.11"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.12"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.13"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.14"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.15"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.16"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.17"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.18"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.19"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.20"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.21"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.22"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.23"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.24"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.25"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.26"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.27"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.28"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.29"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.30"),
            I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.last")
        };

        if (calFreq == null) {
            schType = I18NAPI.getValForRequest(req, "zrpt.importutil.sch.evry") + " " + perTime;
            String periodicUnit = (String) (scheduleType[1]); // Hours or Minutes
            // Minutes take the minutes label for any count; hours take the singular label only
            // when perTime is 1, giving e.g. "Every 1 hour" and "Every 6 hours".
            schType = schType + (periodicUnit.equals("MINUTES") ? (" " + I18NAPI.getValForRequest(req, "zrpt.importutil.sch.minutes")) : (perTime == 1 ? " " + I18NAPI.getValForRequest(req, "zrpt.analysis.filter.hour") : " " + I18NAPI.getValForRequest(req, "zrpt.importutil.sch.hours")));
        } else if (calFreq.equalsIgnoreCase("daily")) {
            // calTime counts minutes after midnight: 545 gives hr 9 and min 5, shown as "09" and
            // "05".
            int hr = (int) Math.floor(calTime / 60);
            int min = ((int) calTime.longValue() % 60);
            String hrStr = (hr < 10 ? "0" : "") + String.valueOf(hr);
            String minStr = (min < 10 ? "0" : "") + String.valueOf(min);

            schType = I18NAPI.get(req).f("zrpt.importutil.sch.daily", hrStr, minStr, diaplayTimeZone);
        } else if (calFreq.equalsIgnoreCase("weekly")) {
            int hr = (int) Math.floor(calTime / 60);
            int min = ((int) calTime.longValue() % 60);
            String hrStr = (hr < 10 ? "0" : "") + String.valueOf(hr);
            String minStr = (min < 10 ? "0" : "") + String.valueOf(min);

            schType = I18NAPI.get(req).f("zrpt.importutil.sch.weekly", days[calDay], hrStr, minStr, diaplayTimeZone);
        } else if (calFreq.equalsIgnoreCase("monthly")) {
            int hr = (int) Math.floor(calTime / 60);
            int min = ((int) calTime.longValue() % 60);
            String hrStr = (hr < 10 ? "0" : "") + String.valueOf(hr);
            String minStr = (min < 10 ? "0" : "") + String.valueOf(min);
            // calDate 99 selects the last-day label; any other value indexes dates and must lie
            // between 0 and 31.
            String dateStr = (calDate == 99) ? I18NAPI.g(req, "zrpt.common.emailsch.lastday") : dates[calDate];

            schType = I18NAPI.get(req).f("zrpt.importutil.sch.monthly", dateStr, hrStr, minStr, diaplayTimeZone);
        }
        return schType;
    }

    /**
     * Imports a file received as a mail attachment into view objId. Settings from the mail
     * configuration override stored ones, sheet files and JSON or XML are converted to CSV from
     * storedFilePath, and the import runs in a new transaction through mailImport, whose audit
     * rows also record the sender address.
     */
    public static void importFromEmailAttachment(ZDBRequest request, Long objId, String storedFilePath, String storedFileName, Object[] mailAttachConfImportPropsArray) throws Exception {

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        RequestLogUtil.addToAddtnlLogParams(request, "FROM_EMAIL_ATTACHMENT");
        Object[] params = ZDBCacheAPI.getConfig(objId, request).getScheduleSet();
        // Both the view's import settings and the mail configuration must be present, otherwise
        // IFMA_NOT_DONE is thrown.
        if (params == null || mailAttachConfImportPropsArray == null) {
            throw new ZDBException(IFMA_NOT_DONE, new Object[]{}, null);
        }

        Object[] lastImpDetails = getLastImportReport(objId);
        ImportConfig ic = new ImportConfig();
        ic.impFileDir = storedFilePath;
        // Mail files are never kept as permanent copies, so no earlier file is compared.
        boolean isPermanStore = false;

        String fileType = params[1].toString();
        String filesubtype = null;
        if (!ImportMailAttachment.canDoMailAttachConf(vc, request)) {
            fileType = filesubtype;
        }
        request.setAttribute("FILETYPE", fileType);
        // The ZUID from mail configuration slot 2 is the one written to the audit rows.
        request.setAttribute("ZUID", mailAttachConfImportPropsArray[2]);
        boolean isJSONImp = ImportConfig.isJSONFileType(request);
        // Override the stored import props with those of the mail attachment configuration
        params[17] = mailAttachConfImportPropsArray[4];
        params[4] = mailAttachConfImportPropsArray[5];
        params[5] = mailAttachConfImportPropsArray[6];
        // Mail slots 4 to 8 replace settings slots 17, 4, 5, 6 and 12. Slot 6 is stored as the
        // text "true" or "false" because setImportConfig parses the header flag from its string
        // form, and mail slot 7 must be a Boolean.
        params[6] = ((Boolean) mailAttachConfImportPropsArray[7]) ? "true" : "false";
        params[12] = mailAttachConfImportPropsArray[8];

        String filePath = null;
        if ("HTML".equalsIgnoreCase(fileType) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType)) {
            // The sheet from getSheetNumberList is converted to CSV with the hidden-row and
            // hidden-column options, written under IMPORTED_FILE_DIR.
            int tableNo = ZDBImportUtil.getSheetNumberList(objId);
            filePath = ic.impFileDir + storedFileName;
            request.setAttribute("IMPORTHIDDENROWS", params[18]);
            request.setAttribute("IMPORTHIDDENCOLS", params[19]);
            request.setAttribute("ZDBFILENAME", params[3].toString());
            request.setAttribute("ISFROMGDRIVE", false); // Mail attachments never come from Google Drive
            request.setAttribute("ZDBGDRIVEFORMAT", null);
            request.setAttribute("ZDBFILESUBTYPE", filesubtype);

            String filePathDirectory = ZDBImportUtil.IMPORTED_FILE_DIR;
            storedFileName = ZDBImportUtil.getCSVFileName(request, filePath, tableNo, fileType, false, filePathDirectory);
        } else if (isJSONImp || ImportConfig.isXMLFileType(request)) {
            // Node mapping as in scheduleImport: only nodes whose column still exists in the view
            // are allowed, and the restriction applies only when new columns are not allowed.
            String sql = SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][]{
                {"OBJID", objId}
            });
            ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
            ArrayList<String> allowedNodes = new ArrayList<String>();
            Map<String, String> nodeDispNameMap = new HashMap<String, String>();
            for (int i = 0; i < result.size(); i++) {
                Object[] jsonNodeColMap = result.get(i);
                Long colId = (Long) jsonNodeColMap[0];
                String jsonNodeString = (String) jsonNodeColMap[1];
                Object[] colDet = vc.viewColsMap.get(colId);
                if (colDet != null) {
                    String colDispName = (String) colDet[2];
                    nodeDispNameMap.put(jsonNodeString, colDispName);
                    allowedNodes.add(jsonNodeString);
                }
            }
            boolean retainColNames = (Boolean) params[23];
            request.setAttribute("RETAIN_COLNAMES", retainColNames);
            boolean newCol = (boolean) params[17];
            if (!newCol && allowedNodes.size() > 0) {
                storedFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ic.impFileDir, storedFileName, request, retainColNames, allowedNodes, nodeDispNameMap) : ZDBImportUtil.convertXMLToCSV(ic.impFileDir, storedFileName, allowedNodes, request, nodeDispNameMap, retainColNames);
            } else {
                storedFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ic.impFileDir, storedFileName, request, retainColNames, null, nodeDispNameMap) : ZDBImportUtil.convertXMLToCSV(ic.impFileDir, storedFileName, null, request, nodeDispNameMap, retainColNames);
            }

        }
        // From here the import reads from IMPORTED_FILE_DIR rather than storedFilePath.
        ic.impFileDir = ZDBImportUtil.IMPORTED_FILE_DIR;
        String fileName = storedFileName;
        // With isPermanStore false, continueImportProcess returns true without comparing any
        // files.
        boolean isContinue = continueImportProcess(request, fileName, objId, params, lastImpDetails, vc, false);
        boolean isScheduleReq = request.getAttribute("ZDB_IS_SCHEDULED") == null ? false : (Boolean) request.getAttribute("ZDB_IS_SCHEDULED");
        // The transaction body follows scheduleImport but audits through
        // ZDBSetImportAuditMailAttachDet, adding the sender email and the configured ZUID, and
        // stores an empty PREVFILENAME.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                if (!isContinue) {
                    ZDBCacheAPI.setConfigModified(objId, request);
                    updatePermanFileName(false, fileName, objId);

                    String msg = I18NAPI.get(request).f("zrpt.importutil.sch.nochangeprevioussch", new Date((long) lastImpDetails[9]));
                    SQLQueryAPI.executeUpdate("ZDBSetImportAuditMailAttachDet", new Object[][]{
                        {"OBJID", objId},
                        {"IMPORTEDTIME", System.currentTimeMillis()},
                        {"TOTCOLS", -1},
                        {"SUCCESSCOLS", -1},
                        {"TOTROWS", -1},
                        {"SUCCESSROWS", -1},
                        {"WARNROWS", -1},
                        {"FAILROWS", -1},
                        {"ERRORREPORT", msg},
                        {"IMPORTTIMEEND", System.currentTimeMillis()},
                        {"IMPORT_STR", TemplateAPI.NULL_OBJECT},
                        {"IMPORTTYPE", TemplateAPI.NULL_OBJECT},
                        {"ZUID", request.getAttribute("ZUID")},
                        {"SENT_FROM_EMAIL", request.getAttribute("SENT_FROM_EMAIL")}
                    }, null);

                    updateFailureCnt(objId, 0);
                    return true;
                }
                mailImport(request, vc, fileName, ic, params);
                updatePermanFileName(false, fileName, objId);
                if (isScheduleReq) {
                    updateFailureCnt(objId, 0);
                }

                return true;
            }
        };
        int timeOut = ImportDataController.getImportTransactionTimeOut();
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, timeOut);
    }

    /**
     * Import step for mail attachments: like the four-argument scheduleImport, but it takes the
     * overridden settings as a parameter, ignores IMPORTPROPS, has no separate handling of unknown
     * import exceptions, and writes its own audit row with the sender email.
     */
    public static ImportResult mailImport(ZDBRequest request, ViewConfig vc, String fileName, ImportConfig ic, Object[] params) throws Exception {
        HashMap hm = new HashMap();
        hm.put("FILENAME", fileName);
        request.setAttribute("FILENAME", hm.get("FILENAME"));
        ArrayList<String> originalFields = new ArrayList<String>();
        ArrayList<Long> originalTypes = new ArrayList<Long>();
        ArrayList<String> dateFormatArr = new ArrayList<String>();
        ImportResult ir = null;
        boolean newColumn = false;
        Long objId = vc.viewId;
        request.setAttribute("OBJID", objId);
        Long dbId = (Long) vc.viewDet[6];

        request.setAttribute("ZDBEXIMPORTTYPE", params[4].toString());
        request.setAttribute("LOCATION", params[2]);

        String tableId = String.valueOf(ZDBMetaDataUtil.getTableIdForObjectId(objId));
        request.setAttribute("TABLEID", tableId);
        request.setAttribute("ZDBFILENAME", params[3].toString());
        ZDBReportAPIServlet.getActualFieldsAndTypesForView(objId, vc.viewCols, originalFields, originalTypes, dateFormatArr);
        boolean newCol = (boolean) params[17];
        if (!newCol) {
            ArrayList colInfo = ImportDataController.getColumnInfo(objId, request);
            String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);

            ArrayList<String> collist = new ArrayList<String>();
            for (int i = 0; i < colDisplayNames.length; i++) {
                collist.add(colDisplayNames[i]);
            }
            request.setAttribute("IMPORTCOLS", collist);
        }
        if ((request.getAttribute("IMPORTCONFIG") != null)) {
            ic = (ImportConfig) request.getAttribute("IMPORTCONFIG");
        }
        setImportConfig(request, objId, params, ic, vc);
        ZDBReportAPIServlet.restoreSubTypesToOriginal(ic, originalFields, originalTypes, dateFormatArr, true);
        ir = ImportDataController.existImportCSVFile(request, ic, dbId);
        if (!ir.isError) {
            ImportDataController.updateUserResourcesInfo(ir, request);
        }

        if (Boolean.parseBoolean(ZDBGlobalSettings.get("import.update.dependenttable.modtime", "false"))) {
            ZDBCacheAPI.setConfigModified(objId, request);
        } else {
            ZDBCacheAPI.setConfigModified(new Long[]{objId}, request);
        }

        HashMap impDet = new HashMap();
        ic.setInfoAsAttrs(impDet);
        ir.setInfoAsAttrs(impDet);

        Long schTime = System.currentTimeMillis();
        // The recorded end time is 100 ms after the recorded start time.
        Long endTime = System.currentTimeMillis() + 100;

        try {
            SQLQueryAPI.executeUpdate("ZDBSetImportAuditMailAttachDet", new Object[][]{
                {"OBJID", objId},
                {"IMPORTEDTIME", schTime},
                {"TOTCOLS", impDet.get("IM_TOTALCOL")},
                {"SUCCESSCOLS", impDet.get("IM_SUCCESSCOL")},
                {"TOTROWS", impDet.get("IM_TOTAL")},
                {"SUCCESSROWS", impDet.get("IM_SUCCESS")},
                {"WARNROWS", impDet.get("IM_WARN")},
                {"FAILROWS", impDet.get("IM_FAIL")},
                {"ERRORREPORT", ir.reportMsg},
                {"IMPORTTIMEEND", endTime},
                {"IMPORT_STR", request.getAttribute("IMPORT_STR") != null ? request.getAttribute("IMPORT_STR") : TemplateAPI.NULL_OBJECT},
                {"IMPORTTYPE", params[4].toString()},
                {"ZUID", request.getAttribute("ZUID")},
                {"SENT_FROM_EMAIL", request.getAttribute("SENT_FROM_EMAIL")}
            }, null);
        } catch (DataTruncation e) {
            // A report too long for its audit column is logged, and the import result is still
            // returned.
            logger.log(Level.SEVERE, "Data Truncation Error. While Store ErrorReport {0}", e.getMessage());
        }
        return ir;
    }

    /**
     * Checks the host of a source URL before use: FTP locations check the host name, other URLs
     * get the whitelist-aware check. A null URL passes; a malformed one throws
     * MalformedURLException from new URL.
     */
    public static void checkSSRF(String location, String urlString, String fileType) throws Exception {
        URL url = null;
        if (urlString == null) {
            return;
        }
        url = new URL(urlString);
        if (url != null && "FTP".equals(location)) {
            ZDBImportUtil.checkPrivateIPAndThrowException(url.getHost());
        } else if (url != null && (!("GSHEET".equals(fileType)) && !("GOOGLE_TEAMDRIVE".equals(fileType)) || !url.getHost().equals(new URL(EXT_FILE_DWLD_URL).getHost()))) {
            // Reached when the type is neither GSHEET nor GOOGLE_TEAMDRIVE, or when the host
            // differs from that of EXT_FILE_DWLD_URL; only those two types on that host skip the
            // check.
            ZDBImportUtil.checkPrivateIPAndThrowException_WL(urlString);
        }
    }

    /**
     * The URL must match the whole pattern from import.url.regex; the default accepts only http,
     * https, ftp and ftps schemes followed by host characters and an optional path.
     */
    public static void checkURLRegex(String url) throws MalformedURLException {
        boolean matches = url.matches(ZDBGlobalSettings.get("import.url.regex",
                "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\(\\)\\:\\'\\/\\\\+=&amp;%\\$#_@]*)?$"));
        if (!matches) {
            throw new MalformedURLException(url);
        }
    }

    /**
     * Validates the URL in settings slot 3 with the regex, then the host check. A URL failing the
     * regex is accepted only for ZDOCS or external file types at WEB location, which then skip the
     * host check as well; anything else throws URL_COMMUNICATION_FAILURE_UNKNOWNHOST.
     */
    public static void checkSSRF(Object[] impProps) throws Exception {
        String location = (String) impProps[2];
        String urlString = (String) impProps[3];
        String fileType = (String) impProps[1];
        try {
            checkURLRegex(urlString);
        } catch (MalformedURLException e) {
            if (doNotCheckForProperURL(fileType, location)) {
                logger.log(Level.INFO, "URL sent: " + urlString + " for fileType: " + fileType + " and location: " + location);
                return;
            } else {
                throw new ZDBException(ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, urlString);
            }
        }
        checkSSRF(location, urlString, fileType);
    }

    /**
     * True for ZDOCS or external file types whose location is WEB.
     */
    public static boolean doNotCheckForProperURL(String fileType, String location) {
        return (("ZDOCS".equals(fileType)) || (ZDBIntegrationUtil.isExternalFile(fileType))) && ("WEB".equals(location));
    }

    /**
     * Called when existImportCSVFile reported an unknown exception. User resources and the audit
     * row are still written, in a new transaction, and the result is flagged as having updated
     * resources. The callback receives its values through callBackData in the fixed order import
     * type, result, config, request.
     */
    public static ImportResult handleUnknownExceptionInExistImport(String importType, ImportResult ir, ImportConfig ic, ZDBRequest request) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                Object[] obj = (Object[]) callBackData;
                String importType = (String) obj[0];
                ImportResult ir = (ImportResult) obj[1];
                ImportConfig ic = (ImportConfig) obj[2];
                ZDBRequest request = (ZDBRequest) obj[3];
                ImportDataController.updateUserResourcesInfo(ir, request);
                setImportAuditDuringExistImp(importType, ir, ic, request);
                ir.userResourceUpdated = true;
                logger.log(Level.SEVERE, "User resource updated for objid :: {0} even after exception occured since table swap completed in truncate add case", ir.objId);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, new Object[]{importType, ir, ic, request});
        return ir;
    }

    /**
     * Writes one audit row from the counters that ic and ir store under the IM_ keys of impDet.
     * The start time is the SCHEDULETIME attribute, the end time now plus 100 ms, and ZUID the
     * ZDB_OWNER_ZU_ID user when set, else the current user. A report too long for its column is
     * logged instead of failing the import.
     */
    public static void setImportAuditDuringExistImp(String importType, ImportResult ir, ImportConfig ic, ZDBRequest request) throws Exception {
        HashMap impDet = new HashMap();
        ic.setInfoAsAttrs(impDet);
        ir.setInfoAsAttrs(impDet);

        Long schTime = (Long) request.getAttribute("SCHEDULETIME");
        Long endTime = System.currentTimeMillis() + 100;
        try {
            SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                {"OBJID", ir.objId},
                {"IMPORTEDTIME", schTime},
                {"TOTCOLS", impDet.get("IM_TOTALCOL")},
                {"SUCCESSCOLS", impDet.get("IM_SUCCESSCOL")},
                {"TOTROWS", impDet.get("IM_TOTAL")},
                {"SUCCESSROWS", impDet.get("IM_SUCCESS")},
                {"WARNROWS", impDet.get("IM_WARN")},
                {"FAILROWS", impDet.get("IM_FAIL")},
                {"ERRORREPORT", ir.reportMsg},
                {"IMPORTTIMEEND", endTime},
                {"IMPORT_STR", request.getAttribute("IMPORT_STR") != null ? request.getAttribute("IMPORT_STR") : TemplateAPI.NULL_OBJECT},
                {"IMPORTTYPE", importType},
                {"ZUID", request.getAttribute("ZDB_OWNER_ZU_ID") != null ? request.getAttribute("ZDB_OWNER_ZU_ID") : Long.valueOf(request.getZUID())}
            }, null);
        } catch (DataTruncation e) {
            logger.log(Level.INFO, "Data Truncation Error. While Store ErrorReport ", e.getMessage());
        }
    }
}
