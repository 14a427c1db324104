/*
 * Runs report and dashboard exports over HTTP, either as a file download, as an email to a list of
 * addresses, or as a QA response. service stores a refresh flag on the request and calls
 * serviceExport. serviceExport checks permissions, add-ons and recipients, records activity-log
 * details and then calls doExport, which asks ZRExportFactory for an Exporter and runs its QA,
 * download or email handler. When the export leaves an EXPORTSETTINGS request attribute, the
 * inherited TxnServlet service runs, and serviceInTxn writes that value to storage. The static
 * helpers send mail, turn style blocks into inline styles, and build the settings map and the
 * drill and filter text that exporters write.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnServlet;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.dashboard.ZDBDashboardConstants;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.SQLTableController;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.drilldown.DrillCritDetails;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.phantomjs.ExportErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ZDBExportServlet extends TxnServlet implements SQLQueryColConstants, ZAQueryConstants, ZAChartTypes,
                                                      ZDBReportAPIConstants, ZDBSecurityConstants,
                                                      ZDBSecurityErrorCodes, ZDBMailErrorCodes, ZAUIConstants,
                                                      ZDBExportConstants, ExportErrorCodes {
    private static final Logger LOGGER = Logger.getLogger(ZDBExportServlet.class.getName());

    /**
     * Order matters: the refresh flag is set before the export runs so the export path can read
     * it. Settings are saved only after a successful serviceExport, because an exception there
     * skips the save.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // checkIfRefreshNeededForExport decides whether query tables should be refreshed before
        // their data is exported; the answer travels to the export code as a request attribute.
        request.setAttribute("__ISQTREFRESHNEEDEDFOREXPORT", checkIfRefreshNeededForExport());

        serviceExport(request, response);

        // Settings are persisted only for signed-in, non-public users, only when the export set
        // EXPORTSETTINGS, and never for the TABLEDESIGN view.
        if ((request.getAttribute("EXPORTSETTINGS") != null) && (!ZDBSecurityAPI.isPublicUser()) && (!"TABLEDESIGN".equals(request.getParameter("WHICHVIEW")))) {
            super.service(request, response);
        }
    }

    /**
     * Resolves the service org that owns the settings row and writes the EXPORTSETTINGS attribute
     * to it through the ZDBUpdateExportProps query.
     */
    public void serviceInTxn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            Long zuId = ZDBSecurityAPI.getZUID();
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            // When the lookup for the calling user returns -9753, the org is looked up again from
            // the owner of the DBID workspace, so DBID becomes a required parameter on that path.
            if(zsoId == -9753) {
                ZDBRequest req = new ZDBRequestHttpImpl(request);
                Long dbId = req.getRequiredLongParam("DBID");
                Long dbOwnerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerZuid);
            }
            // The adapter is bound to the resolved org id, and any failure, including a missing
            // DBID, reaches the caller as a ServletException.
            SQLQueryAPI.executeUpdate("ZDBUpdateExportProps", new Object[][]{{"VALUESTR", request.getAttribute("EXPORTSETTINGS")}}, new RptSQLAdapter(zsoId.toString()), true);
        } catch(Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Validates the request, prepares the response or the recipient list, and hands off to
     * doExport. Each check throws before any file is produced, so a refused export writes nothing.
     */
    public void serviceExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ZDBRequest req = new ZDBRequestHttpImpl(request);
            String isMultiView = req.getParam("MULTIVIEW", "false");
            // MULTIVIEW is compared with the exact string "false". Any other value, including a
            // differently cased "FALSE", takes SELECTOBJID as the object whose export permission
            // is checked.
            Long permCheckObjId = isMultiView.equals("false") ? req.getRequiredLongParam("OBJID") : req.getRequiredLongParam("SELECTOBJID");
            ZDBSecurityAPI.validateIfOperationAllowed( permCheckObjId, req, "CANEXPORT", " " + I18NAPI.getValForRequest(req, "zrpt.java.api.to_export"));
            String exportType = request.getParameter("EXPORTTYPE");

            // On on-premise Linux builds, a dashboard PDF needs the wkhtmltopdf binary in one of
            // the two listed locations. The error carries the product name and the support address
            // for the message.
            if (ZDBUtil.IS_ONPREMISE_BUILD && System.getProperty("os.name").startsWith("Linux") && req.getParameter("WHICHVIEW").equals("DASHBOARD") && exportType.equals("PDF") && (!new File("/usr/local/bin/wkhtmltopdf").exists()) && (!new File("/usr/bin/wkhtmltopdf").exists())) {
            	throw new ZDBException(WKHTML_NOT_INSTALLED, new Object[]{ZDBDomainAPI.getProductName(req), ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)}, null);
            }
            // The export type selects the dashboard setting key that must permit this operation.
            // Types without an entry in the map pass null as the key.
            String dashSettingsProp = ZDBDashboardConstants.EXPORT_TYPE_VS_DASH_SETTINGS_KEY.get(exportType);
            ZDBDashboardUtils.checkDashboardSettingsForOperationPermission(req, dashSettingsProp, I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.export_report"));
            // OUTFILE is required and is cleaned before use. The cleaned name is kept as
            // EXPFILENAME for the exporters and is later given an extension by setExportHeaders.
            String outFile = ZDBExportUtil.getValidFileName(req.getRequiredParam("OUTFILE"));
            boolean isQA = TestEngineServlet.isQAEnabledForClient(request);

            // Trimmed on-premise builds ship without some add-ons. PDF, IMG and HTML need the
            // phantom add-on to be current, and PDF also needs wkhtml. These comparisons ignore
            // case, unlike the PDF check above.
            if(ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild()){
                if( (exportType.equalsIgnoreCase("pdf") || exportType.equalsIgnoreCase("img") ||
                        exportType.equalsIgnoreCase("html")) && !APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("phantom")){
                    throw new ZDBException(PHANTOM_UNAVAILABLE, null, null);
                }
                if( exportType.equalsIgnoreCase("pdf") && !APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("wkhtml")){
                    throw new ZDBException(WKHTML_UNAVAILABLE, null, null);
                }
            }

            req.setAttribute("EXPFILENAME", outFile);
            boolean isEmail = req.getBooleanParam("ISEMAIL", false);
            String[] emailIds = null;
            // The shared export directory is created on demand so exporters can write their files
            // there.
            File exportDir = new File(ZDBExportUtil.EXPORT_DIR);
            if(!exportDir.exists()){
                exportDir.mkdirs();
            }

            // Only one branch runs. When both QA and email are requested, the email branch wins
            // and no download headers are set.
            if (!isQA && !isEmail) {
                setExportHeaders(request, response, outFile);
            } else if (isEmail) {
                // Emailing permission is checked against the owner of the object, not against the
                // current user alone.
                Long zuId = ZDBZIDUtil.getZUIDFromObjId(permCheckObjId, req);
                boolean isEmailingAllowed = ZDBPermissionsHandler.isEmailingAllowed(permCheckObjId, zuId, req, false);
                if(!isEmailingAllowed){
                    throw new ZDBException(NO_PERMISSION, null, null);
                }

                ViewConfig vc = ZDBCacheAPI.getConfig(permCheckObjId, req);
                // The workspace id is taken from slot 6 of the cached view details and is used to
                // read the recipients and to check ownership.
                Long dbId = (Long) vc.viewDet[6];
                List<String> emailIdList = ZDBMailScheduleAction.getEmailIdsFromReq(dbId, req);
                emailIds = emailIdList.stream().toArray(String[]::new);

                emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);

                Boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA",false);

                // With share criteria applied, the first address is exposed as EMAILADD. The count
                // check that follows allows only one address by default, so this is normally the
                // only recipient.
                if(isAplyShrCrFrEmail){
                    String emailadd = emailIds[0];
                    req.setAttribute("EMAILADD", emailadd);
                }

                throwExcepifSendMailIdCountExceeded(emailIds.length, req);

                boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
                for (String email : emailIds) {
                    // Every recipient must pass the trusted-domain check. One failing address
                    // aborts the whole send.
                    ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainEmailView(email, req, isWorkspaceCreator);
                }

                if(ZDBUtil.IS_ONPREMISE_BUILD){
                  // On-premise builds drop addresses of disabled accounts. If none remain, the
                  // method returns without exporting and without raising an error.
                  emailIds = APIFactoryProvider.getZRGeneralUtil().getValidUsers(emailIds);
                  if(emailIds.length == 0){
                      LOGGER.log(Level.INFO, "All THE EMAILIDS ENTERED BELONG TO DISABLED ACCOUNTS SO NOT SENDING THEM EMAIL");
                      return;
                  }
                }
            } else if (isQA) {
                // QA callers receive the export as HTML text in the response body instead of a
                // download.
                String contentType = "text/html;";
                response.setHeader("Content-Type", contentType);
            }

            // Activity log details
            if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                // The audit objects are supplied by earlier request processing. On this path
                // AUDITRULEOBJ must be present whenever ACTIVITYLOGINFOOBJ is, unless the request
                // is an email.
                ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                if (isEmail) {
                    activityLogInfo.setActions("SENDEMAILNOW");
                }
                else {

                    activityLogInfo.setActions(auditRule.getAuditLogAction());
                }
                if ("false".equals(isMultiView)) {
                    // VIEWNAMES holds one display name for a single view. For a multi-view it
                    // holds the names of every SELECTOBJID joined by commas, for example
                    // "Sales,Costs".
                    activityLogInfo.setActivityAdditionalInfo(isEmail ? "SENDEMAILNOW" : auditRule.getAuditLogAction(), "VIEWNAMES", ZDBCacheAPI.getConfig(permCheckObjId, req).getDisplayName());
                }
                else {
                    StringBuffer viewNameBuff = new StringBuffer();
                    for(int i=0,j=req.getRequiredParamValues("SELECTOBJID").length;i<j;i++){
                        long viewId=Long.valueOf(req.getRequiredParamValues("SELECTOBJID")[i]);
                        if(i>0){
                            viewNameBuff.append(",");
                        }
                        viewNameBuff.append(ZDBCacheAPI.getConfig(Long.valueOf(viewId), req).getDisplayName());
                    }
                    activityLogInfo.setActivityAdditionalInfo(isEmail ? "SENDEMAILNOW" : auditRule.getAuditLogAction(), "VIEWNAMES", viewNameBuff);
                }
            }
            doExport(exportType, req, response, isQA, isEmail, outFile, emailIds);

        } catch (ZDBException e) {
            // ZDBException passes through unchanged so callers keep its error code; everything
            // else is wrapped as a ServletException.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns {"SUCCESS"} when the exporter finishes. When ZDBMAILSCHTST is true, errors are not
     * thrown but returned as {message, outFile}, which lets scheduled-mail tests collect the
     * failure text.
     */
    public static String[] doExport(String exportType, ZDBRequest req, HttpServletResponse response,
                                    boolean isQA, boolean isEmail, String outFile, String[] emailIds)
            throws IOException, Exception {
        try {
            Exporter exporter = ZRExportFactory.getExporter(exportType, req, response, isQA, outFile);
            // The grid thread-local is set for the export and always cleared in the finally block,
            // so the setting cannot leak into the next request served by the same thread.
            ZDBGrid.setIndianSubContTL();
            boolean isSchMail = req.getBooleanParam("ZDBMAILSCHTST", false);
            // Scheduled-mail tests skip the file-type marker. A plain QA run first writes a marker
            // such as "$fileType_PDF$" to the response, then runs the QA handler.
            if (isQA && isSchMail) {
                exporter.handleQA();
            } else if (isQA) {
                response.getWriter().append("$fileType_" + exportType + "$");
                exporter.handleQA();
            } else if (!isEmail) {
                exporter.handleExport();
            } else {
                exporter.handleEmail(emailIds);
            }
        } catch (ZDBException e) {
            if (!req.getBooleanParam("ZDBMAILSCHTST", false)) {
                throw e;
            }
            return new String[]{e.getMessage(), outFile};
        } catch (Exception e) {
            if (!req.getBooleanParam("ZDBMAILSCHTST", false)) {
                // The stack trace is logged only when the error is rethrown; in test mode only the
                // message is returned.
                LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                throw new ServletException(e);
            }
            return new String[]{e.getMessage(), outFile};
        } finally {
            ZDBGrid.resetIndianSubContTL();
        }
        return new String[]{"SUCCESS"};
    }

    /**
     * Refresh is forced on SAS builds, otherwise when any query table needs it, and otherwise it
     * follows the zdb.schedule.qt.refresh.and.show.data setting, which defaults to false.
     */
    private static Boolean checkIfRefreshNeededForExport() {
        if (ZDBUtil.IS_SAS_BUILD) {
            return true;
        }
        if (SQLTableController.isRefreshNeededForQt(null)) {
            return true;
        }

        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.schedule.qt.refresh.and.show.data", "false"));
    }

    public static void sendMail(ZDBRequest req, File newFile, String[] emailIds, String outFile, String fileExt)
            throws Exception {
        // Sends an exported file, inline or as an attachment, then saves the mail settings for the
        // workspace. DBID is required even when the domain map comes from the request.
        long dbId = req.getRequiredLongParam("DBID");
        String subject = req.getParam("SUBJECT");
        boolean setMailTime = req.getBooleanParam("SETMAILTIME", false);
        Integer sendFromZREmailId = req.getIntParam("ZREMAILFROM", 0);

        if (setMailTime) {
            // The timestamp uses TIMEZONE when it is given, else the time zone of the workspace
            // owner. It is appended to the subject in the pattern dd MMM yyyy HH:mm z after " - ".
            String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(ZDBZIDUtil.getZUIDFromDBId(dbId, req)));
            String timeZone = req.getParam("TIMEZONE", userTimeZone);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm z");
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 0);
            String currentTime = dateFormat.format(cal.getTime());
            subject = subject + " - " + currentTime;
        }

        String message = req.getParam("MESSAGE");
        ZDBDomainMap dm = null;
        // Requests from internal threads carry no domain map of their own, so the map is resolved
        // from the workspace id instead.
        if (req instanceof ZDBRequestInternalThreadImpl) {
            dm = ZDBDomainAPI.getDomainMap(dbId, req);
        } else {
            dm = req.getDomainMap();
        }
        boolean sendCopy = req.getBooleanParam("SENDCOPY", false);
        if (sendCopy) {
            // SENDCOPY adds one more recipient, so three addresses become four. Internal-thread
            // requests take the copy ZUID from MAILCOPYZUID and default to the request ZUID; HTTP
            // requests always use the requesting user.
            String[] dummyEmailIds = new String[emailIds.length + 1];
            System.arraycopy(emailIds, 0, dummyEmailIds, 0, emailIds.length);
            Long copyZuid = (req instanceof ZDBRequestInternalThreadImpl) ? new Long(req.getParam("MAILCOPYZUID", Long.toString(req.getZUID()))) : new Long(req.getZUID());
            dummyEmailIds[emailIds.length] = ZDBZIDUtil.getEmailIdFromZUID(copyZuid);
            emailIds = dummyEmailIds;
        }

        String fromEmailId = APIFactoryProvider.getZRGeneralUtil().getFromEmailID(req);

        // ZREMAILFROM=1 switches the sender to the domain's data-export address, but only on
        // non-custom domains.
        if(sendFromZREmailId.equals(1) && !dm.isCustomDomain()) {
            fromEmailId = dm.getEmailIdForDataExport();
        }

        // Inline mail needs EMAILASINLINE and also the absence of the
        // FOR_NEW_DASHBOARD_INLINE_SKIPPED attribute. Otherwise the file goes as an attachment.
        if (req.getBooleanParam("EMAILASINLINE", false) && (req.getAttribute("FOR_NEW_DASHBOARD_INLINE_SKIPPED") == null)) {
            sendEmailInInline(subject, message, dm.getEMailSuffix(req), req, newFile, emailIds, outFile, fileExt, dm.getDomainName(), fromEmailId);
        } else {
            try {
                try {
                    ZDBMailUtil.sendAttachment(subject, message, newFile, emailIds, req.getEmailId(), fromEmailId, dm.getEMailSuffix(req), outFile, fileExt, 0, dm.getDomainName(), req.getZSOID());

                } catch (Exception e) {
                    throw e;
                }
            } catch (Throwable e) {
                // On a failed send, the temporary file is deleted unless this is an alert, and the
                // original error is rethrown. Errors from the delete are swallowed so they cannot
                // replace it.
                if (newFile != null) {
                    try {
                        if( !req.getBooleanParam("ISALERT",false) ){
                            newFile.delete();
                        }
                    } catch (Exception ess) {}
                }
                throw e;
            }
            try {
                // After a successful attachment send, the same rule applies: alert files are kept
                // and all others are removed.
                if (newFile != null && !req.getBooleanParam("ISALERT",false)) {
                    newFile.delete();
                }
            } catch (Exception e) {}
        }
        // Runs after either delivery path but is skipped when sending throws.
        ZDBMailUtil.checkNSaveMailSettingsForDB(req, dbId);
    }

    /**
     * Builds the HTML body with styles moved inline and sends it with an optional extra
     * attachment. The size check runs first, so an oversized file fails before any parsing.
     */
    private static void sendEmailInInline(String subject, String message, String eMailSuffix, ZDBRequest req, File newFile, String[] emailIds, String outFile, String fileExt, String domainName, String fromEmailId) throws Exception {
        ZDBMailUtil.throwsExceptionIfFileSizeExceed(newFile);
        String htmlContent = "";
        String attachments = null;
        if (req.getAttribute("ATTACHMENTS") != null) {
            // ATTACHMENTS holds a name relative to the export directory and is turned into a full
            // path here.
            attachments = ZDBExportUtil.EXPORT_DIR + (String) req.getAttribute("ATTACHMENTS");
        }
        // An .html export uses the file itself as the body. Other types use the HTMLCONTENT
        // attribute if present, else an empty body.
        if (fileExt.equals(".html")) {
            htmlContent = ZDBFileUtil.getFileAsString(newFile.getAbsolutePath());
        } else if (req.getAttribute("HTMLCONTENT") != null) {
            htmlContent = (String) req.getAttribute("HTMLCONTENT");
        }

        htmlContent = inlineCss(htmlContent, req);
        ZDBMailUtil.sendReportInInline(subject, message, newFile, emailIds, req.getEmailId(), fromEmailId, eMailSuffix, outFile, fileExt, htmlContent, attachments, domainName, req.getZSOID());
    }

    /**
     * Maps EXPORTTYPE to a content type and file extension. An unmatched type keeps its raw value
     * as the content type and gets ".csv" as the extension.
     */
    private void setExportHeaders(HttpServletRequest request, HttpServletResponse response, String fileName) throws Exception {
        String contentType = request.getParameter("EXPORTTYPE");
        String fileExt = ".csv";
        Boolean isPasswordProtected = Boolean.parseBoolean(request.getParameter("SETPASSWORD"));
        if ("CSV".equals(contentType)) {
            String isMultiView = request.getParameter("MULTIVIEW");
            isMultiView = isMultiView == null ? "false" : isMultiView;
            // CSV stays plain text only for a single, unprotected view. A multi-view or
            // password-protected export is zipped.
            if (isMultiView.equals("false") && !isPasswordProtected) {
                contentType = "text/csv;charset=UTF-8";
                fileExt = ".csv";
            } else {
                contentType = "application/zip";
                fileExt = ".zip";
            }
        } else if ("XLS".equals(contentType)) {
            // XLSEXPFORMAT 1 means .xlsx and any other number means .xls. The parameter must be
            // present and numeric, or parsing throws.
            int exportFormat = Integer.parseInt(request.getParameter("XLSEXPFORMAT"));
            fileExt = (exportFormat == 1) ? ".xlsx" : ".xls";
            contentType = (exportFormat == 1) ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/vnd.ms-excel";
        } else if ("PDF".equals(contentType)) {
            contentType = "application/pdf";
            fileExt = ".pdf";
        } else if ("IMG".equals(contentType)) {
            contentType = "application/zip";
            fileExt = ".zip";
        } else if ("HTML".equals(contentType)) {
            String isMultiView = request.getParameter("MULTIVIEW");
            isMultiView = isMultiView == null ? "false" : isMultiView;
            if ("false".equalsIgnoreCase(isMultiView) && !isPasswordProtected) {
                String whatto = request.getParameter("WHATTO");
                String whichView = request.getParameter("WHICHVIEW");
                // HTML dashboards are zipped. A chart is a single .html file only when its type
                // equals STRGRAPH[8], and is zipped otherwise. Every other single-view HTML export
                // is a plain .html file.
                if (whichView.equals("DASHBOARD")) {
                    contentType = "application/zip";
                    fileExt = ".zip";
                }
                else if (whatto.equals("chart")) {
                    ZDBRequest req = new ZDBRequestHttpImpl(request);
                    Long viewId = req.getRequiredLongParam("OBJID");
                    AnalysisViewConfig viewConfig = (AnalysisViewConfig) ZDBCacheAPI.getConfig(viewId, req);
                    String chartType = req.getParameter("VIEWTYPE");
                    // VIEWTYPE overrides the stored chart type, which is read from slot 1 of the
                    // analysis details.
                    chartType = (chartType == null) ? (String) viewConfig.getAnalysisDetails()[1] : chartType;
                    if (chartType.equals(STRGRAPH[8])) {
                        contentType = "text/html;charset=UTF-8";
                        fileExt = ".html";
                    }
                    else {
                        contentType = "application/zip";
                        fileExt = ".zip";
                    }
                }
                else {
                    contentType = "text/html;charset=UTF-8";
                    fileExt = ".html";
                }
            } else {
                contentType = "application/zip";
                fileExt = ".zip";
            }
        }
        // The name is adjusted for the browser and then given its extension, for example "Sales"
        // becomes "Sales.xlsx" for format 1.
        fileName = ZDBExportUtil.getValidFilename(fileName, ZDBGeneralUtil.getBrowser(request));
        fileName += fileExt;
        response.setHeader("Content-Type", contentType);
        fix_IE_ExportIssue(response, request);
        setContentDisposition(request, response, fileName);
    }

    /**
     * URLEncoder encodes for form data, so spaces become '+': "Q1 Sales.pdf" is sent as
     * "Q1+Sales.pdf". Firefox gets the filename* form and other browsers get a quoted filename.
     */
    public static void setContentDisposition(HttpServletRequest req, HttpServletResponse resp, String filename) throws Exception {
        String encodedFileName = URLEncoder.encode(filename, "UTF-8");
        String browser = ZDBGeneralUtil.getBrowser(req);

        if (browser.equals("FIREFOX")) {
            resp.setHeader("Content-Disposition", "attachment;filename*=" + encodedFileName + ";");
        } else {
            resp.setHeader("Content-Disposition", "attachment;filename=\"" + encodedFileName + "\";");
        }
    }

    public static void fix_IE_ExportIssue(HttpServletResponse response, HttpServletRequest request) {
        String scheme = request.getScheme();
        if ("https".equals(scheme)) {
            response.setHeader("Pragma", "");
            response.setHeader("Cache-Control", "");
        } else {
            response.setHeader("Cache-Control", "private");
            response.addHeader("Cache-Control", "max-age=0");
        }
    }

    /**
     * Gathers the export options from request parameters into one map that exporters read by key.
     * Values stay strings, and absent parameters are stored as null.
     */
    public static HashMap getExportSettings(ZDBRequest request) throws Exception {
        HashMap<Object, String> conf = new HashMap<>();
        conf.put("FDELIM", ZDBGeneralUtil.convertClientValues(request.getParameter("FIELDDELIM")));
        conf.put("RDELIM", ZDBGeneralUtil.convertClientValues(request.getParameter("RECORDDELIM")));
        conf.put("QUALIFIER", ZDBGeneralUtil.convertClientValues(request.getParameter("QUALIFIER")));
        String whichView = request.getParameter("WHICHVIEW");
        conf.put("HEADER", request.getParameter("HEADER"));
        conf.put("HIDDEN", request.getParameter("HIDDEN"));
        conf.put("ROWIDS", request.getParameter("ROWIDS"));
        conf.put("PIICOL", request.getParam("PIICOL", "false"));
        conf.put("ADDCOMMENTS", request.getParameter("ADDCOMMENTS"));
        conf.put(ZDBUserDefinedTypeAPI.CURRENCY, request.getParameter("CURRENCY"));
        conf.put(ZDBUserDefinedTypeAPI.PERCENT, request.getParameter("PERCENT"));
        // Date and time formats are joined with one space and stored under both the DATE and
        // DATE_AS_DATE keys.
        String dateFormat = request.getParameter("DATEF") + " " + request.getParameter("TIMEF");
        conf.put(ZDBUserDefinedTypeAPI.DATE, dateFormat);
        // SURROGATE is fixed to "true" for every export.
        conf.put("SURROGATE", "true");
        conf.put("WHATTO", request.getParameter("WHATTO"));
        conf.put("SHOWUFCR", request.getParam("SHOWUFCR", "false"));
        conf.put("SHOWDRILLFLOW", request.getParam("SHOWDRILLFLOW", "false"));
        conf.put("XLSEXPFORMAT", String.valueOf(request.getIntParam("XLSEXPFORMAT",0)));
        conf.put("CANCELMAILONNODATA", request.getParam("CANCELMAILONNODATA", "false"));
        conf.put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, dateFormat);

        Boolean isPasswordProtect=request.getBooleanParam("SETPASSWORD", false);
        conf.put("SETPASSWORD", isPasswordProtect.toString());
        // EXPPASSWORD is copied only when SETPASSWORD is true, so unprotected exports never carry
        // a password entry.
        if(isPasswordProtect){
            conf.put("EXPPASSWORD", request.getParameter("EXPPASSWORD"));
        }

        boolean isMultiView = request.getParam("MULTIVIEW", "false").equals("true");
        String[] selectedCols = request.getParameterValues("SELECTCOL");
        // Column selection applies only to a single SHEET or REPORT view. The values are joined
        // with commas, for example "c1,c2". WHICHVIEW must be present when SELECTCOL is sent.
        if (!isMultiView && selectedCols != null && (whichView.equals("SHEET") || whichView.equals("REPORT")) ) {
            conf.put("SELECTEDCOLUMNS", StringUtils.join(selectedCols,","));
        }

        conf.put("ISRTL", String.valueOf(request.getBooleanParam("ISRTL", false)));
        return conf;
    }

    public static void writeDrillFlowToWriter(Writer writer, HashMap<Object, String> conf, ZDBRequest req) throws Exception {
        // Writes nothing unless SHOWDRILLFLOW is exactly "true". A non-blank drill text is
        // followed by two CRLFs so a blank line separates it from the data.
        Boolean showdrillFlow = "true".equals(conf.get("SHOWDRILLFLOW"));
        if (!showdrillFlow) {
            return;
        }
        Boolean isXlsExport = "XLS".equals(req.getParameter("EXPORTTYPE"));
        String df = getDrillFLowAsStr(req, isXlsExport);
        if (df != null && (df.trim()).length() > 0) {
            writer.write(df);
            writer.write("\r\n");
            writer.write("\r\n");
        }
    }

    public static void writeUFCritToWriter(Writer writer, HashMap<Object, String> conf, ZDBRequest req) throws Exception {
        // Same pattern as the drill flow: the user-filter text is written only when SHOWUFCR is
        // "true" and the text is non-blank.
        Boolean showUf = "true".equals(conf.get("SHOWUFCR"));
        if (!showUf) {
            return;
        }
        Map<String, List> criteriaObject = ZDBExportUtil.getDFCrList(req);
        Boolean isXlsExport = "XLS".equals(req.getParameter("EXPORTTYPE"));
        String ufCrit = getUfCriteria(criteriaObject, req, isXlsExport);
        if (ufCrit != null && (ufCrit.trim()).length() > 0) {
            writer.write(ufCrit);
            writer.write("\r\n");
            writer.write("\r\n");
        }
    }

    public static String getDrillFLowAsStr(ZDBRequest req, boolean isXlsExp) {
        // Returns "" when there is no drill path. Otherwise it returns the localized label
        // followed by the path; for XLS a comma is added after the label and double quotes in the
        // path become single quotes.
        String crit = getDrillDetAsStr(req);
        if (crit != null && crit.trim().length() >= 1) {
            String crStr = I18NAPI.get(req).f("zrpt.export.pdf.drill_flow", "");
            StringBuilder dfCr = new StringBuilder(crStr);
            if (isXlsExp) {
                dfCr.append(",");
            }
            crit = isXlsExp ? crit.replaceAll("\"", "'") : crit;
            return dfCr.append(crit).toString();
        }
        return "";
    }

    public static String getDrillDetAsStr(ZDBRequest req) {
        String drillPth = req.getParameter("DRILLPATH");
        return getDrillDetAsStr(req, drillPth);
    }

    /**
     * Joins the criteria in the map's iteration order with " > ". Three criteria give "A > B > C",
     * because the separator is skipped only after index size-1.
     */
    public static String getDrillDetAsStr(ZDBRequest req, String drillPth) {
        StringBuilder dfCr = new StringBuilder("");
        int i = 0;
        DrillCritDetails dcd = new DrillCritDetails(drillPth);
        Map<Integer, DrillCritDetails.DrillCriteria> critDet = dcd.getCritDetMap();
        for (Map.Entry<Integer, DrillCritDetails.DrillCriteria> entry : critDet.entrySet()) {
            String crit = DrillDownUtil.getCritAsStringForHTML(entry.getValue().getCriteria());
            dfCr.append(crit);
            if ((critDet.keySet().size() - 1) != i) {
                dfCr.append(" > ");
            }
            i++;
        }
        return dfCr.toString();
    }

    /**
     * Returns null, not "", when the filter list is empty. Each entry is a {name, value} pair. For
     * XLS, each pair is quoted and inner quotes in the value become single quotes, giving "Region:
     * East" ; "Zone: North".
     */
    public static String getUfCriteria(Map<String, List> criteriaObject, ZDBRequest req, boolean isXlsExp) {
        List crList = criteriaObject.get("UF_CRITERIA_FOR_EXPORT");
        if (crList.isEmpty()) {
            return null;
        }
        String crStr = I18NAPI.get(req).f("zrpt.export.pdf.user_filter_crit", "");
        StringBuilder ufCr = new StringBuilder(crStr);
        if (isXlsExp) {
            ufCr.append(",");
        }
        for (int i = 0; i < crList.size(); i++) {
            if (isXlsExp) {
                ufCr.append("\"");
            }
            String[] str = (String[]) crList.get(i);
            String ufVal = isXlsExp ? str[1].replaceAll("\"", "'") : str[1];
            String ufValue = str[0] + ": " + ufVal;
            ufCr.append(ufValue);
            if(isXlsExp){
                ufCr.append("\"");
            }
            if (i != (crList.size() - 1)) {
                ufCr.append(" ; ");
            }
        }
        return ufCr.toString();
    }

    public static Map<String, String> getDrillDetForViewInDashBrd(Long objId, ZDBRequest req) {
        Map<String, String> viewDrillDet = null;
        // DRILLDOWNDET is JSON keyed by object id as a string. Returns the inner map for objId, or
        // null when the parameter is blank or the id has no entry.
        String drilldet = req.getParameter("DRILLDOWNDET");
        if (drilldet != null && !drilldet.trim().equals("")) {
            Type token = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            Gson gson1 = new GsonBuilder().create();
            Map<String, Map> drillDt = gson1.fromJson(drilldet, token);
            viewDrillDet = drillDt.get(objId.toString());
        }
        return viewDrillDet;
    }

    public static String inlineCss(String html, ZDBRequest req){
        try {
            // Border declarations are dropped from the merged styles unless
            // INCLUDEBORDERFORINLINEEMAIL is true.
            Boolean includeBoreder = req.getBooleanParam("INCLUDEBORDERFORINLINEEMAIL", false);

            String style = "style";

            Document doc = Jsoup.parse(html);

            // In multi-view mail, link targets are stripped, leaving the anchor text in place.
            if(req.getBooleanParam("MULTIVIEW", false)) {
                Elements links = doc.select("a[href]");
                for(Element e:links){
                    e.removeAttr("href");
                }
            }

            Elements els = doc.select(style); // to get all the style elements

            // The selector map is created once and shared by every style element. Each element
            // processed later re-applies all rules gathered so far, and elements are processed
            // from last to first.
            LinkedHashMap<String,String> map = new LinkedHashMap<String, String>();
            //iterate on CSS rules in reverse order
            for (ListIterator elIt = els.listIterator(els.size()); elIt.hasPrevious(); ){
                Element e = (Element)elIt.previous();
                // Newlines are removed so the selector and property tokens split cleanly on the
                // braces.
                String styleRules = e.getAllElements().get(0).data().replaceAll("\n", "").trim();
                String delims = "{}";

                createLinkedHashmapForCSS(styleRules, delims, map);

                /* Add properties to the existing inline styles for the CSS Selector, iterating the rules in reverse order */
                for (ListIterator<Map.Entry<String, String>> iter = new ArrayList<Map.Entry<String, String>>(map.entrySet()).listIterator(map.size()); iter.hasPrevious(); ) {
                    // Rules are applied from last to first in map order. A rule applied earlier
                    // wins a property conflict, because the style already present overrides the
                    // incoming properties in concatenateProperties.
                    Map.Entry<String, String> entry = iter.previous();
                    String selector = entry.getKey();
                    // Pseudo-element selectors are skipped and never written inline.
                    if(selector.contains("::after") || selector.contains("::before") ){
                        continue;
                    }
                    String properties = entry.getValue();
                    Elements selectedElements = doc.select(selector);
                    for(Element selElem: selectedElements)
                    {
                        String inlineStyles = selElem.attr("style");
                        String newStyles = concatenateProperties(inlineStyles, properties,includeBoreder);
                        // An empty merge result, for example when only border properties were
                        // removed, leaves the existing attribute untouched.
                        if(!newStyles.trim().isEmpty())
                        {
                            selElem.attr("style", newStyles);
                        }
                    }
                }
                // Each style element is removed after its rules are applied, so the returned HTML
                // carries inline styles only.
                e.remove();
            }
            return doc.toString();

        } catch (Exception e) {
            // Any parse or selector error returns the input unchanged, so mail is still sent
            // without inlined styles.
            return html;
        }

    }

    /* Splits the style rules into selector and properties pairs */
    private static void createLinkedHashmapForCSS(String styleRules, String delims, LinkedHashMap<String, String> map) {
        // Tokens alternate between selector and properties. "a{color:red}b{x:y}" yields a to
        // "color:red" and b to "x:y". A trailing odd token is ignored, and a repeated selector
        // replaces its value but keeps its first position.
        StringTokenizer st = new StringTokenizer(styleRules, delims);
        while (st.countTokens() > 1) {
            // this contains a CSS selector
            String selector = st.nextToken();
            // this contains the properties
            String properties = st.nextToken();
            map.put(selector, properties);
        }
    }

    private static String concatenateProperties(String oldProp, String newProp,boolean includeBorder)
    {
        // Adds a trailing semicolon when one is missing, so the last inline declaration still
        // splits as its own entry.
        oldProp = oldProp.trim();
        boolean endswithSemiColon = oldProp.endsWith(";");
        if (!endswithSemiColon){
            oldProp = oldProp + ";";
        }

        HashMap<String, String> propertiesMap = new HashMap<String, String>();

        // existing inline properties override the ones from the style rules
        splitToMap(newProp,propertiesMap,includeBorder);
        splitToMap(oldProp,propertiesMap,includeBorder);
        return convertMapToString(propertiesMap);
    }

    private static String convertMapToString(HashMap<String, String> propertiesMap) {

        // Writes each pair as key:value; with a trailing semicolon. An empty map yields "", which
        // callers treat as nothing to set.
        String properties="";
        for (Map.Entry<String, String> pair : propertiesMap.entrySet())
        {
            String Key = pair.getKey();
            String value = pair.getValue();
            properties = properties+Key+":"+value+";";
        }
        return properties;
    }
    /**
     * Split the string based on ; and : into the given map
     * @param source CSS declarations
     * @param propertiesMap map to fill
     * @param includeBorder whether border properties are kept
     */
    public static void splitToMap(String source,HashMap propertiesMap,boolean includeBorder){
        // Entries without a colon are dropped. Splitting with limit 2 keeps later colons in the
        // value, so "content:'a:b'" stores content to 'a:b'. Any key containing "border", such as
        // border-left, is skipped unless includeBorder is true.
        String entriesSeparator = ";";
        String keyValueSeparator = ":";
        String[] entries = source.split(entriesSeparator);
        for(String entry : entries){
            if(entry.contains(keyValueSeparator)){
                String[] keyValue = entry.split(keyValueSeparator, 2);
                if(includeBorder || !keyValue[0].contains("border")){
                    propertiesMap.put(keyValue[0].trim(),keyValue[1].trim());
                }
            }
        }
    }

    /**
     * Check the EmailIds count and throw exception if it was greater than specific count
     * @param mailIdCount EmailIds count
     * @param req
     */
    public static void throwExcepifSendMailIdCountExceeded(int mailIdCount, ZDBRequest req) {
        // The checks run in order: the default-filter limit (5), then the share-criteria limit
        // (1), then the general limit (25). Only the first limit exceeded is reported. The limits
        // are read from global settings on each call and must parse as integers.
        if (req.getBooleanParam("APPLYDEFAULTUF", false) && (mailIdCount > (Integer.parseInt(ZDBGlobalSettings.get("default.uf.max.email.count", "5"))))) {
            throw new ZDBException(EMAIL_ID_MAX_COUNT_FOR_DEFAULTUF, null, null);
        }
        if (req.getBooleanParam("APPLYSHARECRITERIA", false) && (mailIdCount > (Integer.parseInt(ZDBGlobalSettings.get("share.fc.max.email.count", "1"))))) {
            throw new ZDBException(EMAIL_ID_MAX_COUNT_FOR_SHAREFC, null, null);
        }
        if (mailIdCount > (Integer.parseInt(ZDBGlobalSettings.get("send.email.max.count", "25")))) {
            throw new ZDBException(MAX_EMAILIDS_COUNT_EXCEEDED, new Object[]{ZDBGlobalSettings.get("send.email.max.count", "25")}, null);
        }
    }
}
