/*
 * Struts action that reads the ZDBACTION parameter and runs one matching domain operation. The
 * operations cover looking up domain properties and files, zipping domain files for download,
 * accepting uploads, and renaming or deleting files. Others update domain and trial details,
 * enable DB limits, and manage the client portal, SAML and password policy; one sends an enquiry
 * mail. Most write paths change data inside invokeInNewTransaction, then call updateDMVersion and
 * setDMModifiedTime after the transaction returns. Branches write their reply straight to the
 * response. Only the enquiry branch returns a forward; every other path returns null.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.FeedbackAction;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Stateless apart from the logger, so a single instance can serve concurrent requests.
 */
public class ZDBDomainAction extends Action implements ZDBDomainConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBDomainAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping actMapping, ActionForm actForm, HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        // Each branch compares this value exactly and case-sensitively. A value matching no branch
        // writes nothing and reaches the final return null.
        String action = req.getRequiredParam("ZDBACTION");

        if (action.equals("FETCHDMPROPS")) {
            JSONObject respObj = new JSONObject();
            response.setContentType("text/plain");
            String domainName = req.getParam("DMNAME");
            String emailId = req.getParam("EMAILID");
            // -4 marks a missing ZUID parameter
            Long zuId = req.getLongParam("ZUID", -4L);
            JSONObject jsonObj = null;
            // A domain name takes precedence over email and ZUID when several are sent.
            if (domainName != null) {
                jsonObj = ZDBDomainAPI.getDomainProps(domainName);
            } else if (emailId != null || zuId.longValue() != -4L) {
                Long getZuId;
                // An explicit ZUID wins over the email. The email is converted to a ZUID only when
                // ZUID carries the -4 default.
                if (zuId.longValue() == -4L) {
                    getZuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                } else {
                    getZuId = zuId;
                }
                List<String> domainNames = ZDBDomainAPI.getDomainsForZuid(getZuId);
                // An empty list leaves both jsonObj and respObj empty, so the not-found message
                // below applies.
                if (domainNames.size() == 1) {
                    jsonObj = ZDBDomainAPI.getDomainProps(domainNames.get(0));
                } else if (domainNames.size() > 1) {
                    // Example: domains "a" and "b" give "More than one Domain Name Found Such as
                    // a\nb\n", with each name followed by a newline.
                    String errorMsg = "More than one Domain Name Found Such as ";
                    for (String dn : domainNames) {
                        errorMsg += dn + "\n";
                    }
                    respObj.put("result", "failure").put("message", errorMsg);
                }
            }
            // Reached when the named domain has no props, when the ZUID owns no domain, or when
            // none of DMNAME, EMAILID and ZUID was sent.
            if (jsonObj == null && respObj.length() == 0) {
                respObj.put("result", "failure").put("message", "Domain is not found!!");
            }
            String result;
            // An empty respObj means the not-found branch did not fire, so jsonObj is non-null
            // here.
            if (respObj.length() == 0) {
                result = jsonObj.toString();
            } else {
                result = respObj.toString();
            }
            response.getWriter().println(result);
        } else if (action.equals("FETCHDMFILE")) {
            String domainName = req.getRequiredParam("DMNAME");
            // Writes the file-name-to-ID map for the domain exactly as the API returns it.
            JSONObject jsonObj = ZDBDomainAPI.getDomainFilesProps(domainName);
            response.setContentType("text/plain");
            response.getWriter().println(jsonObj.toString());
        } else if (action.equals("DOWNLOADASZIP")) {
            long domainid = req.getRequiredLongParam("DMID");
            // Headers and content disposition are set before getOutputStream, because headers
            // cannot change once body bytes are committed.
            response.setHeader("Content-Type", "application/zip");
            ZDBExportServlet.fix_IE_ExportIssue(response, request);
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainid);
            ZDBExportServlet.setContentDisposition(request, response, dm.getDomainName().toString() + ".zip");
            ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
            InputStream fis = null;
            try {
            JSONObject jsonObj = ZDBDomainAPI.getDomainFilesProps(dm.getDomainName().toString());
            // Each key becomes an entry name in the zip, and its value is the DFS file ID as a
            // string. A non-numeric value makes parseLong throw partway through the stream.
            final Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                final String fileName = keys.next();
                long fileID = Long.parseLong(jsonObj.getString(fileName));
                // The DFS fetch is scoped by both the file ID and this domain's ID.
                DataObject data = DFSUtil.fetchDFSDOByDMId(fileID, domainid);
                Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
                zos.putNextEntry(new ZipEntry(fileName));
                fis = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
                // Copies in 1 KB chunks until read returns -1 at end of stream; the > 0 test also
                // stops on a zero-length read.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                fis.close();
                // Set back to null so the finally block closes only a stream left open by an
                // exception in the middle of a copy.
                fis = null;
                zos.closeEntry();
            }
            // finish writes the zip central directory. close in the finally block also closes the
            // response output stream underneath.
            zos.finish();
            } finally {
                if (fis != null) {
                    fis.close();
                }
                zos.close();
            }
        } else if (action.equals("UPLOADASZIP")) {
            JSONObject respObj = new JSONObject();
            response.setContentType("text/plain");
            // Every failure is reported as JSON with result failure. ZDBException supplies a
            // client-facing message built from the request, and other exceptions supply their raw
            // getMessage.
            try {
                // On success the reply is whatever JSON the zip upload returns, replacing the
                // empty object.
                respObj = ZDBDomainAPI.uploadDMFilesAsZip(req);
            } catch (ZDBException ex) {
                respObj.put("result", "failure").put("message", ex.getMsgForClient(req));
            } catch (Exception ex) {
                respObj.put("result", "failure").put("message", ex.getMessage());
            }
            response.getWriter().println(respObj);
        } else if (action.equals("UPLOADFILE")) {
            JSONObject respObj = new JSONObject();
            response.setContentType("text/plain");
            try {
                ZDBDomainAPI.uploadDMFiles(req);
                respObj.put("result", "success").put("message", "Succesffully uploaded!!");
            } catch (ZDBException ex) {
                respObj.put("result", "failure").put("message", ex.getMsgForClient(req));
            } catch (Exception ex) {
                respObj.put("result", "failure").put("message", ex.getMessage());
            }
            response.getWriter().println(respObj);
        } else if (action.equals("RENAMEFILE")) {
            String fileName = req.getRequiredParam("FILENAME");
            Long dfsId = req.getRequiredLongParam("DFSID");
            Long dmId = req.getRequiredLongParam("DMID");
            // Unlike the upload branches, exceptions here are not caught, so they propagate out of
            // execute and no success text is written.
            ZDBDomainAPI.renameDMFile(fileName, dfsId, dmId);
            response.getWriter().print("Successfully renamed!!");
        } else if (action.equals("DELETEFILE")) {
            Long dfsId = req.getRequiredLongParam("DFSID");
            Long dmId = req.getRequiredLongParam("DMID");
            ZDBDomainAPI.deleteDMFile(dfsId, dmId);
            response.getWriter().print("Successfully deleted!!");

        } else if (action.equals("UPDATEDMPROPS")) {
            // Both update branches print Success only when their call returns normally.
            ZDBDomainAPI.updateDomainPropsByReports(req);
            response.getWriter().println("Success");
        } else if (action.equals("UPDATEDMINFO")) {
            updateDomainDetails(req);
            response.getWriter().println("Success");
        } else if (action.equals("UPDATEDMTRIALINFO")) {
            JSONObject respObj = new JSONObject();
            response.setContentType("text/plain");
            try {
                // DMID is read inside the try, so any exception from reading it is also reported
                // as failure JSON.
                updateTrialDomainDetailsInTxn(req, req.getRequiredLongParam("DMID"));
                respObj.put("result", "success").put("message", "Succesffully uploaded!!");
            } catch (Exception ex) {
                respObj.put("result", "failure").put("message", ex.getMessage());
            }
            response.getWriter().println(respObj);
        } else if (action.equals("DELETEDMTRIALDETAILS")) {
            // The domain ID and the admin ZUID are both required.
            deleteTrialDomainDetailsInTxn(req.getRequiredLongParam("DMID"), req.getRequiredLongParam("ADMINZUID"));
            response.getWriter().println("Success");
        } else if (action.equals("ENABLEDBLIMIT")) {
            // Writes no reply body; success shows only as the absence of an exception.
            final Long dbId = req.getRequiredLongParam("DBID");
            // Final alias captured by the anonymous transaction callback.
            final ZDBRequest req1 = req;
            // The owner ZUID is resolved before the transaction starts and is used for the
            // resource migration.
            final Long OwnerZuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // Resources are migrated before the limit is enabled, and the DB config is
                    // read before enableDbLimit runs.
                    ZRDBUserUtil.migrateDbResource(OwnerZuId, req1);
                    DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req1);
                    ZRDBUserUtil.enableDbLimit(req1,dbId);
                    // The first-visit DB property is a once-only flag. The admin joins the DB user
                    // list only while it is absent, and it is then set to true so later calls skip
                    // that step.
                    if(dbConf.getDBProp("zdb.db.resource.first.visit") == null) {
                        ZRDBUserUtil.addAdminToDbUserList(req1,dbId);
                        AdminAction.addDBProps("zdb.db.resource.first.visit", "true", dbId, req1);
                    }
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        }
        else if(action.equals("CREATECLIENTPORTAL"))
        {
            response.setContentType("text/plain");
            String domainName = req.getRequiredParam("DMNAME");
            // CREATECLIENTPORTAL is idempotent from the caller's view: an existing portal only
            // produces the Already Created message.
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
            boolean isClientPortalExist = ZRClientPortalAPI.isClientPortalExist(dm);
            if(!isClientPortalExist)
            {
                persistClientPortalInfo(dm);
                response.getWriter().print("Client Portal Created Successfully");
            }
            else
            {
                response.getWriter().print("Client Portal Already Created");
            }

        }
        else if(action.equals("CONFIGUREORUPDATESAMLCONFIG"))
        {
            response.setContentType("text/plain");
            String domainName = req.getRequiredParam("DMNAME");
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
            boolean isClientPortalExist = ZRClientPortalAPI.isClientPortalExist(dm);
            // Configuring SAML requires an existing client portal and a domain with isSAML set;
            // each unmet condition writes its own message.
            if(isClientPortalExist){
                if(dm.isSAML())
                {
                    try
                    {
                        // The IS_SAML_CONFIG_UPDATED flag picks the path: it is false until the
                        // first configureSAML succeeds, and later calls go to updateSAMLConfig.
                        if( !dm.isSAMLConfigUpdated() )
                        {
                            Boolean updateStatus = ZDBDomainAPI.configureSAML(dm);
                            // Only a TRUE status records the flag. A false status leaves it unset,
                            // so the next call tries configureSAML again.
                            if (Boolean.TRUE.equals(updateStatus)) {
                            Map<String,String> props = new HashMap<>();
                            props.put("IS_SAML_CONFIG_UPDATED","true");
                            Long dmId = dm.getDomainId();

                            // The flag write and the version bump share one new transaction; the
                            // modified time is set after that transaction returns.
                            ZDBPackageAccessUtil.invokeInNewTransaction((callBackData) -> {
                                ZDBDomainAPI.updateDomainProps(dmId, props);
                                ZDBDomainAPI.updateDMVersion();
                                return true;
                            },null);
                            ZDBDomainAPI.setDMModifiedTime(dmId);
                            }
                            response.getWriter().print("Saml Configuration status : " + updateStatus.toString());
                        }
                        else
                        {
                            Boolean updateStatus = ZDBDomainAPI.updateSAMLConfig(dm);
                            response.getWriter().print("Saml Configuration Updated Status : " + updateStatus.toString());
                        }

                    }
                    catch(IAMException ex)
                    {
                        LOGGER.log(Level.SEVERE, "SAML IAMException", ex);
                        response.getWriter().print("Saml Configuration Failed due to " + ex);
                    }
                }
                else
                {
                    response.getWriter().print("Saml configuration not possible");
                }
            }
            else
            {
                response.getWriter().print("Client Portal Not Created");
            }

        }
        else if(action.equals("DELETESAMLCONFIG"))
        {
            response.setContentType("text/plain");
            String domainName = req.getRequiredParam("DMNAME");
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
            boolean isClientPortalExist = ZRClientPortalAPI.isClientPortalExist(dm);
            // Deletion needs both the updated flag and an existing portal. Otherwise it reports
            // that no configuration exists.
            if(dm.isSAMLConfigUpdated() && isClientPortalExist)
            {
                try
                {
                    // The remote delete runs before the flag is cleared, so an IAMException here
                    // leaves IS_SAML_CONFIG_UPDATED true.
                    ZDBDomainAPI.deleteSAMLConfig(dm);
                    Map<String,String> props = new HashMap<>();
                    props.put("IS_SAML_CONFIG_UPDATED","false");
                    Long dmId = dm.getDomainId();
                    ZDBPackageAccessUtil.invokeInNewTransaction((callBackData) -> {
                        ZDBDomainAPI.updateDomainProps(dmId, props);
                        ZDBDomainAPI.updateDMVersion();
                        return true;
                    },null);
                    ZDBDomainAPI.setDMModifiedTime(dmId);
                    response.getWriter().print("Saml Configuration Deleted Successfully");
                }
                catch(IAMException ex)
                {
                    response.getWriter().print("Saml Configuration Failed due to " + ex);
                }
            }
            else
            {
                response.getWriter().print("Saml Configuration Doesn't Exist");
            }
        }
        else if(action.equals("WTENQUIRY"))
        {
            // The enquiry goes from the user's email to the support address looked up for the
            // request. The result is returned through WebViewAPI.sendResponse with success or
            // failure text from i18n keys, rather than as null.
            String htmlBody = FeedbackAction.constructHTML(req);
            String successText = I18NAPI.g(req,"zrpt.enquiry.enquiry_success");
            String errorLogText = I18NAPI.g(req,"zrpt.enquiry.enquiry_fail");
            String fromAddr = req.getEmailId();
            String toMailId = ZDBDomainAPI.getSupportMailId(req);
            HashMap hm = new HashMap();
            try
            {
                ZDBMailUtil.send(I18NAPI.g(req,"zrpt.enquiry.enquiry_subject"),htmlBody,toMailId,fromAddr,fromAddr, true, true, null, null, "user_generated", req.getDomainName(), Long.valueOf(req.getZSOID()));
                return WebViewAPI.sendResponse(request, response, true, successText, hm);
            }
            catch (Exception e)
            {
                // Any exception from building or sending the mail selects the failure text; the
                // empty map is passed in both cases.
                return WebViewAPI.sendResponse(request, response, false, errorLogText, hm);
            }
        }
        else if(action.equals("GETPASSWORDPOLICYCONFIG"))
        {
            // Read from the raw servlet request rather than through req, so an absent ZAID arrives
            // as null.
            String zaId = request.getParameter("ZAID");
            Map<String,Object> passwordPolicyConfig = ZDBDomainAPI.getPasswordPolicyConfiguration(zaId);
            // The config map's entries become the keys of the JSON reply.
            JSONObject dataAsJSON = new JSONObject(passwordPolicyConfig);
            response.getWriter().println(dataAsJSON.toString());
        }
        else if(action.equals("UPDATEPASSWORDPOLICYCONFIG"))
        {
            String zaId = request.getParameter("ZAID");
            ZRDomainActionController actionController = new ZRDomainActionController();
            try
            {
                // Errors are caught and printed with the exception's toString, so a failed update
                // still produces a normal reply.
                actionController.updatePasswordPolicy(zaId, req);
                response.getWriter().print("Password Policy updated successfully");
            }
            catch(Exception ex)
            {
                response.getWriter().print("Password Policy update failed. Error - " + ex);
            }
        }
        else if(action.equals("DISABLEPASSWORDPOLICY"))
        {
            String zaId = request.getParameter("ZAID");
            try
            {
                // A false status and a thrown exception both print a failure message, but only the
                // exception includes details.
                boolean disablePPStatus  = ZRClientPortalAPI.disablePasswordpolicy(zaId);
                if(disablePPStatus)
                {
                    response.getWriter().print("Password Policy disabled successfully");
                }
                else
                {
                    response.getWriter().print("Password Policy disabled failed.");
                }
            }
            catch(Exception ex)
            {
                response.getWriter().print("Password Policy disabled failed. Error - " + ex);
            }
        }
        // Returning null tells Struts that the response is already complete and no forward is
        // needed.
        return null;
    }
    
    /**
     * Creates the client portal through ZRClientPortalAPI, then stores its ZAID and encrypted
     * secret in the domain's ZRCustomDomain row, which is looked up by ID. It then bumps the
     * domain version and modified time.
     */
    private void persistClientPortalInfo(ZDBDomainMap dm) throws Exception
    {
        String domainName = dm.getDomainName();
        long dmId = dm.getDomainId();
        ZRClientPortal cp = ZRClientPortalAPI.createClientPortal(domainName);
        
        // Reads and writes through the persistence for the share-info namespace, not the
        // requesting user's.
        Persistence persistence = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
        DataObject dObj = persistence.get("ZRCustomDomain", new Criteria(new Column("ZRCustomDomain", "ID"), dmId, 0));
        Row domainRow = dObj.getFirstRow("ZRCustomDomain");
        // column 9 holds the portal ZAID, column 11 the encrypted portal secret
        domainRow.set(9, cp.getZAID());
        domainRow.set(11, EARUtil.encrypt(cp.getACPSecretKey(), false));
        // The changed row must be marked on the DataObject before persistence.update writes it
        // back.
        dObj.updateRow(domainRow);
        persistence.update(dObj);
        ZDBDomainAPI.updateDMVersion();ZDBDomainAPI.setDMModifiedTime(dmId);
    }
    /**
     * Runs the domain detail update in a new transaction. Once that returns, it bumps the version
     * and sets the modified time outside the transaction; a thrown exception skips both.
     */
    private static void updateDomainDetails(ZDBRequest req) throws Exception {
        final Long dmId = req.getRequiredLongParam("DMID");
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                ZDBDomainAPI.updateDomainDetails(req, dmId);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        ZDBDomainAPI.updateDMVersion();
        ZDBDomainAPI.setDMModifiedTime(dmId);
    }
    /**
     * Enabling the trial takes precedence over extending it. Example: CD_ENABLE_TRIAL=true with
     * CD_TRIAL_EXTEND_DAYS=10 only enables the trial. With neither parameter the transaction does
     * nothing, but the version and modified time are still updated.
     */
    private static void updateTrialDomainDetailsInTxn(ZDBRequest req,final Long domainId) throws Exception {
        final Integer trialEntendDays = req.getOptionalIntParam("CD_TRIAL_EXTEND_DAYS");
        final Boolean canEnableTrial = req.getOptionalBooleanParam("CD_ENABLE_TRIAL");
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                if (canEnableTrial != null && canEnableTrial) {
                    // Enabling twice is rejected, and extending requires an enabled trial. The
                    // state check and the change run in the same transaction.
                    if(ZDBDomainAPI.getDomainMap(domainId).isTrialCustomDomain()) {
                        throw new RuntimeException("Trial Enabled Already");
                    }
                    ZDBDomainAPI.enableCDMTrial(domainId);
                }
                else if (trialEntendDays != null) {
                    if(!ZDBDomainAPI.getDomainMap(domainId).isTrialCustomDomain()) {
                        throw new RuntimeException("Trial Not Enabled");
                    }
                    // Example: 30 days passes and 31 throws "Maximum 30 days are allowed". Only
                    // the upper bound is checked.
                    int maxDaysAllowed = 30;
                    if(trialEntendDays > maxDaysAllowed) {
                        throw new RuntimeException("Maximum "+maxDaysAllowed+" days are allowed");
                    }
                    ZDBDomainAPI.extendCDMTrialDays(domainId, trialEntendDays);
                }
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        ZDBDomainAPI.updateDMVersion();
        ZDBDomainAPI.setDMModifiedTime(domainId);
    }
    /**
     * Removes the trial entry and the admin's ENABLE_WL_TRIAL_FORM user property in one
     * transaction, then bumps the version and modified time.
     */
    private static void deleteTrialDomainDetailsInTxn(final Long domainId,final Long adminZuid) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                ZDBDomainAPI.deleteTrialCDMEntry(domainId);
                ZDBUserProps.deleteUserProps("ENABLE_WL_TRIAL_FORM", adminZuid);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        ZDBDomainAPI.updateDMVersion();
        ZDBDomainAPI.setDMModifiedTime(domainId);
    }
    /**
     * Maps each uploaded file to a key made of its form field name, a dot, and the type
     * DFSUtil.getFileType returns for the original file name. Two items that yield the same key
     * keep only the later file.
     */
    private Map<String, File> getFilesAsMap(ZDBRequest req) throws IOException {
        // The multipart items are read from the MULTIPART_FORM_REQUEST request attribute.
        ArrayList<UploadedFileItem> list = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
        int size = list.size();
        if (list != null && size >= 0) {
            Map<String, File> map = new HashMap<String, File>();
            for (int i = 0; i < size; i++) {
                UploadedFileItem item = list.get(i);
                String fileName = item.getFileName();
                String extn = DFSUtil.getFileType(fileName);
                File uploadFile = item.getUploadedFile();
                String name = (item.getFieldName() + "." + extn);
                map.put(name, uploadFile);
            }
            return map;
        }
        return null;
    }
    
    
}
