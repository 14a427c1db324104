/*
 * Handles every Active Directory administration request for one servlet path, choosing an action
 * from the "task" request parameter and always answering through JSON text written to the
 * response. The actions cover saving, counting, listing and deleting domain connection records,
 * browsing a domain's OU tree and users, importing users by login name or by OU, managing
 * per-organisation SAML SSO settings, reading AD user attributes, and a reachability and license
 * check. Most domain actions load the stored domain row first, where index 1 is the domain name, 2
 * the server name, 3 the user name and 4 the password. The two import actions record import
 * progress before importing and hand the earlier status back when the import fails or hits the
 * license limit.
 */
package com.adventnet.adimport.servlet;

import com.adventnet.adimport.constants.ADImportConstants;
import com.adventnet.adimport.handler.ADHandler;
import com.adventnet.adimport.handler.OUHandler;
import com.adventnet.adimport.handler.OUImporter;
import com.adventnet.adimport.util.ADException;
import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.adimport.util.ADImporter;
import com.adventnet.adimport.util.ADUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.zoho.db.api.ZRSClientAPIRespConstructor;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.saml.util.SAMLIdpUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handling lives in doGet; doPost forwards to it, so both HTTP methods accept the same
 * tasks and parameters.
 */
public class ADImportConfigServlet extends HttpServlet implements ADImportConstants {
    private static final long    serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ADImportConfigServlet.class.getName());
    private static Persistence   persistence      = ADUtil.getPersistence(null);
    /**
     * Inside doGet a local variable with the same name shadows this field, so every i18NAPI.g(key)
     * call there goes through the map built for the current request, not through this static.
     */
    public static I18NMap i18NAPI =null;
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        LOGGER.log(Level.INFO, " called with the task: {0}", request.getParameter("task"));
        ZRSClientAPIRespConstructor respConstructor = new ZRSClientAPIRespConstructor();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JsonObject resultJson = new JsonObject();
        response.setContentType("text/json");
        // Built from the wrapped request, so the message keys passed to it resolve for that
        // request.
        I18NMap i18NAPI = I18NAPI.get(req);
    
        // The task parameter must be present, since the chain below calls equalsIgnoreCase or
        // equals on it directly. Most names match case-insensitively, but loadOUsUsers and
        // ImportADUsers use equals, so "importadusers" would fall through to the unknown-task
        // branch.
        String taskName = request.getParameter("task");
        ZAActivityLogInfo activityLogInfo = null;
        ZRAuditRule auditRule = null;
        // The audit objects come in as request attributes set before this servlet runs. They are
        // read only when the log-info attribute exists, and the import tasks use them only when
        // both are non-null.
        if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null )
        {
          activityLogInfo = (ZAActivityLogInfo)request.getAttribute("ACTIVITYLOGINFOOBJ");
          auditRule = (ZRAuditRule)request.getAttribute("AUDITRULEOBJ");
        }
    
        if (taskName.equalsIgnoreCase("saveADInfo")) {
            JsonObject json = new JsonObject();
            User user1 = null;
            boolean isZROPAdmin = false;
            // The original user is captured before any switch, so the finally block below can
            // restore it on success and on every caught exception.
            try{
                user1 = IAMProxy.getInstance().getUserAPI().getUser(req.getZUID());
                // role 5 saves through the hidden partner admin account
                if(user1.getUserRole() == 5)
                {
                  isZROPAdmin = true;
                  ZROPUtil.changeCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("hidden+partner+admin@op.com"));
                }
                response.setContentType("text/json");
                
                // Runs before anything is saved. An ADException raised here or in saveDomainInfo
                // carries an i18n key as its message, which the first catch block translates.
                ADImportUtil.getInstance().checkAndThrowConfigurationExists(request);
                
                DataObject dataObject = ADImportUtil.getInstance().saveDomainInfo(request);
                // The new or updated domain's id is taken from the first DomainInfo row of the
                // saved DataObject and returned, so the client can use it in later tasks.
                Long domainId = (Long) dataObject.getFirstRow("DomainInfo").get("DOMAINID");
                resultJson.addProperty("domainID", domainId);
                // A missing domainId parameter marks a new record and a present one marks an
                // update; only the message key differs between the two cases.
                if (request.getParameter("domainId") == null) {
                    resultJson.addProperty("status", "success");
                    resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.save.success"));
                }
                else {
                    resultJson.addProperty("status", "success");
                    resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.update.success"));
                }
            }
            catch (ADException ex) {
            	resultJson.addProperty("status", "error");
            	resultJson.addProperty("message", I18NAPI.g(req,ex.getMessage()));
            	
            }
            catch(Exception ex){
                if (request.getParameter("domainId") == null) {
                    resultJson.addProperty("status", "error");
                    resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.save.error"));
                }
                else {
                    resultJson.addProperty("status", "error");
                    resultJson.addProperty("message",  i18NAPI.g( "zrop.urmt.ad.update.failure"));
                }
            }
            finally {
                if(isZROPAdmin) {
                  ZROPUtil.changeCurrentUser(user1);
                }
            }
            response.getWriter().print(resultJson.toString());
        }
        else if (taskName.equalsIgnoreCase("getADCount")) {
        	try {
            LOGGER.log(Level.INFO, "Started the taskName :", taskName);
            // The query text is looked up by name, and its first result value is cast to Long and
            // returned as "count".
            String domainInfoQry = SQLQueryAPI.getSQLString("ZAOPGetDomainCount");
            Long count = (Long) SQLQueryAPI.getFirstValue(domainInfoQry, AdapterUtil.getResourceMetaDataAdapter());
            response.setContentType("text/json");
            resultJson.addProperty("count", count);
            response.getWriter().println(resultJson);
      	} catch (Exception e) {
      		LOGGER.log(Level.SEVERE, "Exception while performing task : {0}. Reason : {1}", new Object[] { taskName, e });
      		resultJson.addProperty("status", "error");
      		response.getWriter().println(resultJson.toString());
      	}
        }
        	else if (taskName.equalsIgnoreCase("listDomainInfo")) {
            String domainInfoQry = "";
            String whereCondition ="";
            Long domainId = null;
        	try {
            LOGGER.log(Level.INFO, "Started the taskName :", taskName);
            List<Object[]> domainInfoList = null;
            // With a domainId the named criteria query receives the WHERE fragment and the id as
            // substitution pairs, so one domain is listed; without one, all domains are listed
            // through a separate query.
            if((req.getParameter("domainId")) !=null) {
              domainId = req.getOptionalLongParam("domainId");
              whereCondition = "WHERE di.DOMAINID=";
             domainInfoQry = SQLQueryAPI.getSQLString("ZAOPGetDomainInfoUsingCriteria",new Object[][] { { "WHERECONDITION", whereCondition }, { "COLUMN_VALUE", domainId }});
            }
                else {
              domainInfoQry = SQLQueryAPI.getSQLString("ZAOPGetDomainInfo");
            }
            domainInfoList = SQLQueryAPI.getAsListOfArray(domainInfoQry, new RptSQLAdapter(null));
            response.setContentType("text/json");
            // Turning the raw rows into response JSON is left to
            // ADImportUtil.getDomainListResponse.
            JsonObject jsonData = ADImportUtil.getDomainListResponse(domainInfoList);
            response.getWriter().println(jsonData.toString());
           } catch (Exception e) {
        	  resultJson.addProperty("status", "error");
        	  resultJson.addProperty("message", i18NAPI.g("zrop.urmt.list.show.error"));
        	  LOGGER.log(Level.SEVERE, "Exception while performing task : {0}. Reason : {1}", new Object[] { taskName, e });
        	  response.getWriter().println(resultJson.toString());
        	}
        }
        	else if (taskName.equalsIgnoreCase("deleteDomainInfo")) {
            JsonObject json = new JsonObject();
            try {
              LOGGER.log(Level.INFO, "Started the taskName :", taskName);
              // This task reads "domainID" with a capital D, unlike saveADInfo's "domainId". A
              // missing or non-numeric value throws from the Long constructor and ends in the
              // delete error response.
              Long domainID =new Long(request.getParameter("domainID"));
              // OU records tied to the domain are removed first, then the domain itself through a
              // one-element id list, so the OU rows go before the domain row they belong to.
              ADImportUtil.getInstance().deleteOUInfoForDomain(domainID);
              ArrayList<Long> domainIDs = new ArrayList<>();
              domainIDs.add(domainID);
              ADImportUtil.getInstance().deleteDomains(domainIDs , req);
                    resultJson.addProperty("status", "success");
                    resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.delete.success"));
            } catch (Exception ex) {
		LOGGER.log(Level.SEVERE, "Exception while performing task : {0}. Reason : {1}", new Object[] { taskName, ex });
            	resultJson.addProperty("status", "error");
            	resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.delete.error"));
            }
            response.getWriter().print(resultJson.toString());
        } else if(taskName.equals("loadOUsUsers")) {
        	LOGGER.log(Level.INFO, "Started the taskName : {0}", taskName);
        	// Read outside the try block, so a missing or bad domainID throws out of doGet instead
        	// of producing the JSON error below.
        	Long domainID = req.getRequiredLongParam("domainID");
        	 try {
                 String[] ouUsersData = null;
                 JSONArray ouUsersJson = null;
                 String lastImportTime = "19700101000000";
                 OUHandler ouHandler = new OUHandler();
                 JSONObject jsonData =new JSONObject();
                 // Gathers every stored OU of the domain, so users are loaded from all of them
                 // rather than from a client selection.
                 List<Long> selectedOUs = ADImportUtil.fetchAllOUsListUsingDomain(domainID);
                 List<Object[]> domInfoList=ADImportUtil.getDomainInfoList(domainID);
                 // Only the first domain row is used; an empty result throws
                 // IndexOutOfBoundsException, which the generic catch turns into the load-users
                 // error.
                 Object[] domInfoObj = domInfoList.get(0);
                 // Credentials are checked before the user search, so a bad connection surfaces as
                 // an ADException with a translatable key instead of a failure deep inside the
                 // search.
                 ADImportUtil.checkADCredintialsAndthrowException(String.valueOf(domInfoObj[2]),String.valueOf(domInfoObj[1]), String.valueOf(domInfoObj[3]),String.valueOf(domInfoObj[4]));
                 ouUsersData = ouHandler.getADUsers(String.valueOf(domInfoObj[2]), String.valueOf(domInfoObj[1]), String.valueOf(domInfoObj[3]), String.valueOf(domInfoObj[4]), selectedOUs.toArray(new Long[0]), "19700101000000");
                 // Compares the loaded login names with what was already imported for this domain,
                 // so the client receives both the full list and the subset to mark as done.
                 String[] alreadyImported = ADImportUtil.getImportedUsers(ouUsersData,domainID);
                 jsonData.put("ADOUUSERSLIST", ouUsersData);
                 jsonData.put("ALREADYIMPORTEDUSERSLIST", alreadyImported);
                 jsonData.put("status", "success");
                 
                 response.getWriter().print(jsonData.toString());
        	 } catch (ADException ex) {
             resultJson.addProperty("status", "error");
             resultJson.addProperty("message", i18NAPI.g(ex.getMessage()));
             response.getWriter().print(resultJson.toString());
          } catch (Exception ex) {
             resultJson.addProperty("status", "error");
             resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.load.users.error"));
             response.getWriter().print(resultJson.toString());
             LOGGER.log(Level.INFO, "Exception :", ex);
          }
       }else if (taskName.equalsIgnoreCase("loadOUsTree")) {
            LOGGER.log(Level.INFO, "Started the taskName :", taskName);
            String valueOfOUTree = null;
            resultJson = new JsonObject();
            JsonObject ousData = new JsonObject();
            	// Declared as text/html with UTF-8, although the body written below is JSON text.
            	response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            Long domainID = req.getRequiredLongParam("domainID");
            // Boolean.valueOf gives true only for "true" in any letter case; a missing parameter
            // or any other text gives false.
            boolean isRefresh =  Boolean.valueOf(request.getParameter("isRefresh"));
            String objectType = request.getParameter("objectType");
            try {
                JSONObject jsonData = new JSONObject();
                List<Object[]> domInfoList = ADImportUtil.getDomainInfoList(domainID);
                // Each pass replaces ousData, so the response carries the result for the last
                // domain row. With no rows it stays the empty object created above, and "{}" is
                // printed.
                for(Object[] domInfoObj : domInfoList){
            	OUImporter ouImporter = new OUImporter(req, String.valueOf(domInfoObj[1]), String.valueOf(domInfoObj[2]), String.valueOf(domInfoObj[3]), String.valueOf(domInfoObj[4]), objectType, isRefresh, domainID);
                ousData = ouImporter.startOUImport();
                // ISIMPORTED holds the list as one string, for example "[3, 7]" for two imported
                // OU ids.
                ousData.addProperty("ISIMPORTED",Arrays.toString(ADImportUtil.getImportedOUIds(domainID).toArray()));
            }
                response.getWriter().print(ousData.toString());
            }
        	catch(Exception ex){
                resultJson.addProperty("status", "error");
                resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.load.ous.error"));
                response.getWriter().print(resultJson.toString());
                LOGGER.log(Level.SEVERE, "Exception while performing task : {0}. Reason : {1}", new Object[] { taskName, ex });
            }
        }
        	else if (taskName.equals("ImportADUsers")) {
            JsonObject json = new JsonObject();
            String[] loginNames = null;
            
            // A split failure is only logged, which leaves loginNames null; that null is then
            // passed on to processInformation.
            if (req.getRequiredParam("LOGIN_NAMES") != null) {
                try {
                    loginNames = ZDBParseUtil.splitString(req.getRequiredParam("LOGIN_NAMES"), ",");
                }
                catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception :", ex);
                }
            }
           
        // The id is optional here. When it is absent no import runs and the response is just the
        // empty object "{}".
        Long domainID =req.getOptionalLongParam("domainId");
        	List<String> licensedUserList = new ArrayList<>();
          if(domainID != null){
           String serverName = "";
        	String domainName = "";
        	String uName = "";
        	String  pwd= "";
        	String  lastImportStatus=null;
        	Hashtable<String, Object> additionDetails = null;
        	try {
        	   List<Object[]> domainInfoList=ADImportUtil.getDomainInfoList(domainID);
             Object[] domainInfoObj=domainInfoList.get(0);
             ADImportUtil.checkADCredintialsAndthrowException(String.valueOf(domainInfoObj[2]), String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]));
             // Marks the domain as importing and keeps the returned status, so the failure and
             // license paths can hand it back through the three-argument updateImportProgress.
             lastImportStatus= ADImportUtil.getInstance().updateImportProgress(domainID,false);
             additionDetails=ADHandler.processInformation(domainID, String.valueOf(domainInfoObj[2]),String.valueOf(domainInfoObj[1]),String.valueOf(domainInfoObj[3]),String.valueOf(domainInfoObj[4]), null, null, loginNames,req);
             // A LICENSECOUNT key in the result means the import stopped at the license limit;
             // when it is absent the import ran and the counts are valid.
             if (!additionDetails.containsKey("LICENSECOUNT")) {
            	// An empty SUMMARY_FILE string sends a "No Users" mail with no attachment.
            	// Otherwise the mail is marked "success" when ADDED is above zero, so a run with
            	// ADDED = 0 and a summary file is mailed as "Failure".
            	if(!additionDetails.get("SUMMARY_FILE").toString().equals("")){
 	               ADImportUtil.getInstance().sendMailtoCSV(
  	                  (((Integer) additionDetails.get("ADDED")).intValue() > 0) ? "success" : "Failure",
  	                  (File) additionDetails.get("FILE"), String.valueOf(domainInfoObj[1]),req);
	             }else{
	            	 ADImportUtil.getInstance().sendMailtoCSV("No Users", null, String.valueOf(domainInfoObj[1]),req);
	             }
	             if(activityLogInfo != null &&  auditRule!=null )
	             {
	                 // The audit entries read the ADDEDUSERS, FAILEDUSERS and EXISTUSERS keys,
	                 // which are separate from the ADDED, FAILED and EXISTUSER counts used for the
	                 // response and the domain record.
	                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ADDEDUSERS",additionDetails.get("ADDEDUSERS"));
	                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"FAILEDUSERS",additionDetails.get("FAILEDUSERS"));
	                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EXISTUSERS",additionDetails.get("EXISTUSERS"));
	             }
             resultJson.addProperty("status", "success");
             resultJson.addProperty("message",I18NAPI.g(req,"zrop.urmt.ad.import.success"));
             // Stores this run's added, failed and existing counts on the domain record before
             // they are copied into the response as numbers.
             ADImportUtil.getInstance().updateDomainInfoStatusAndTime(((Integer) additionDetails.get("ADDED")).intValue(),((Integer) additionDetails.get("FAILED")).intValue(),((Integer) additionDetails.get("EXISTUSER")).intValue(),domainID);
             resultJson.addProperty("ADDEDUSERS", (Integer) additionDetails.get("ADDED"));
             resultJson.addProperty("FAILEDUSERS", (Integer) additionDetails.get("FAILED"));
             resultJson.addProperty("EXISTUSER", (Integer) additionDetails.get("EXISTUSER"));
             resultJson.addProperty("TOTALUSERS", (Integer) additionDetails.get("TOTAL"));
             resultJson.addProperty("SUMMARY_FILE", additionDetails.get("SUMMARY_FILE").toString());
             LOGGER.log(Level.INFO, "User Imported successfully. :", Arrays.toString(loginNames));
            } else {
                        try {
                            // On the license-limit path the earlier status is restored. A failure
                            // while restoring is only logged, so the client still gets the license
                            // error and the count.
                            lastImportStatus = ADImportUtil.getInstance().updateImportProgress(domainID, true,lastImportStatus);
                        } catch (Exception ex) {
                         LOGGER.log(Level.SEVERE, "Error while reverting status{0}", ex.getCause());
                        }
                        resultJson.addProperty("status", "error");
                        resultJson.addProperty("message",  "License Limit exceded");
                        resultJson.addProperty("LICENSECOUNT", additionDetails.get("LICENSECOUNT").toString());
                    }
        	} catch(ADException ae) {
   		     resultJson.addProperty("status", "error");
             resultJson.addProperty("message", i18NAPI.g(ae.getMessage()));
        	}
        	catch (Exception e) {	
        		// The revert has its own try block, so an error while restoring the status cannot
        		// replace the import-failure response that follows.
        		try {
        			ADImportUtil.getInstance().updateImportProgress(domainID, true,lastImportStatus);
        		} catch (Exception ex) {
        			LOGGER.log(Level.SEVERE, "Error while reverting status{0}", ex.getCause());
                                }
	        		resultJson.addProperty("status", "error");
	        		resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.import.failure"));
	        		LOGGER.log(Level.INFO, "Error :", e);
        	}
        }
            response.getWriter().print(resultJson.toString());
        }
        	else if (taskName.equalsIgnoreCase("ImportNow")) {
            LOGGER.log(Level.INFO, "Started the taskName :", taskName);
            Long[] selectedOUs = null;
            try {
            	// selectedOU is a comma-separated list of numbers, for example "12,15" gives {12,
            	// 15}, boxed one by one into Long[] for the importer. Any parse failure answers
            	// with the parameter error and returns before a domain is looked up.
            	long[] selOU = ZDBParseUtil.splitAsLong(request.getParameter("selectedOU"), ",", "selectedOU");
            	 selectedOUs = new Long[selOU.length];
                 for (int i = 0; i < selectedOUs.length; i++) {
                	 selectedOUs[i] = selOU[i];
                 }
             } catch (Exception ex) {
            	 resultJson.addProperty("status", "error");
                 resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.import.ou.param.failure"));
                 LOGGER.log(Level.INFO, "Exception :", ex);
                 response.getWriter().print(resultJson.toString());
                 return;
             }
            Long domainID =req.getOptionalLongParam("domainId");
       
       	 List<Object[]> domainInfoList =null;
       	String  lastImportStatus=null;
       	try {
       	domainInfoList=ADImportUtil.getDomainInfoList(domainID);
       	Object[] domainInfoObj=domainInfoList.get(0);
                        // Gathers the connection settings the importer needs; the keys show which
                        // domain row index holds which value.
                        Properties serverProperty =new Properties();
            ADImportUtil.checkADCredintialsAndthrowException(String.valueOf(domainInfoObj[2]), String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]));
            String allOU ="yes";
           serverProperty.setProperty("domainName",String.valueOf(domainInfoObj[1]));
           serverProperty.setProperty("serverName",String.valueOf(domainInfoObj[2]));
           serverProperty.setProperty("userName", String.valueOf(domainInfoObj[3]));
            serverProperty.setProperty("userPassword", String.valueOf(domainInfoObj[4]));
            serverProperty.setProperty("domainId", domainID + "");
           
            HttpSession session = request.getSession();
            session.setAttribute("SERVER_PROPERTY", serverProperty);
            Properties serverProperty2 = (Properties) session.getAttribute("SERVER_PROPERTY");
            // The id is rebuilt from the string stored in the session copy, so 42 goes to "42" and
            // back to 42.
            domainID = Long.valueOf(serverProperty2.getProperty("domainId"));
            HttpSession httpsession = request.getSession();// getting details about session
            String[] loginNames ={"sampleuser1","sampleuser"};
            if (allOU.equalsIgnoreCase("yes")) {
            	ADImporter adImporter = null;
            	// When ADImportUtil.ouUsersList already holds a non-empty user list for this
            	// domain, those users are imported with an empty OU array. Otherwise the importer
            	// is built from the OUs chosen in this request.
            	if(ADImportUtil.ouUsersList.containsKey(domainID) && ADImportUtil.ouUsersList.get(domainID).length !=0){
            		adImporter = new ADImporter(serverProperty, new Long[0], ADImportUtil.ouUsersList.get(domainID));
            	} else {
            		adImporter = getADImporterInstance(serverProperty, selectedOUs);
            	}
            	// Progress is marked only after the importer exists, just before startImport, so a
            	// failure while building it never needs a revert.
            	lastImportStatus= ADImportUtil.getInstance().updateImportProgress(domainID,false);
	           Hashtable ht = adImporter.startImport(httpsession,req);
	           // A null result is treated as a failed import: the status is reverted and the OU
	           // import failure message is returned.
	           if(ht != null) {
                        if (!ht.containsKey("LICENSECOUNT")) {
                           if(!ht.get("SUMMARY_FILE").toString().equals("")){
   	         	            ADImportUtil.getInstance().sendMailtoCSV(
   		                        (((Integer) ht.get("ADDED")).intValue() > 0) ? "success" : "Failure", (File) ht.get("FILE"),
   		                        String.valueOf(domainInfoObj[1]),req);
   		                 }else{
   		                	   ADImportUtil.getInstance().sendMailtoCSV("No Users", null,String.valueOf(domainInfoObj[1]),req);
   		                 }
                           Hashtable<String, Object> additionDetails = ht;
   		             if(activityLogInfo != null &&  auditRule!=null ){
   		                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ADDEDUSERS",additionDetails.get("ADDEDUSERS"));
   		                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"FAILEDUSERS",additionDetails.get("FAILEDUSERS"));
   		                 activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EXISTUSERS",additionDetails.get("EXISTUSERS"));
   		             }
                           resultJson.addProperty("status", "success");
                           resultJson.addProperty("message",  I18NAPI.g(req,"zrop.urmt.ad.import.ou.suceess"));
                           ADImportUtil.getInstance().updateDomainInfoStatusAndTime(((Integer) ht.get("ADDED")).intValue(),((Integer) ht.get("FAILED")).intValue(),((Integer) ht.get("EXISTUSER")).intValue(),domainID);
                           // Unlike ImportADUsers, these counts go into the response as strings,
                           // so a client reading both tasks sees "5" here and 5 there.
                           resultJson.addProperty("ADDEDUSERS", ht.get("ADDED").toString());
        		resultJson.addProperty("FAILEDUSERS", ht.get("FAILED").toString());
        		resultJson.addProperty("EXISTUSER", ht.get("EXISTUSER").toString());
        		resultJson.addProperty("TOTALUSERS", ht.get("TOTAL").toString());
        		resultJson.addProperty("SUMMARY_FILE", ht.get("SUMMARY_FILE").toString());
        		LOGGER.log(Level.INFO, "User Imported successfully. :", Arrays.toString(loginNames));
        		// Only a completed, non-license-limited import marks the selected OUs as imported
        		// for the domain.
        		ADImportUtil.updateImportedStatus(new ArrayList(Arrays.asList(selectedOUs)), domainID);
	                    } else {
                                try {
                                    ADImportUtil.getInstance().updateImportProgress(domainID, true,lastImportStatus);
                                } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Error while reverting status{0}", ex.getCause());
                                }
                                resultJson.addProperty("status", "error");
                        resultJson.addProperty("message",  "License Limit exceded");
                        resultJson.addProperty("LICENSECOUNT", ht.get("LICENSECOUNT").toString());
                        String[] str = (String[]) ht.get("ADDUSERLIST");
                        // The user list is sent as one string in the form produced by
                        // Arrays.toString, for example "[a, b]".
                        resultJson.addProperty("ADDUSERLIST",Arrays.toString(str));
                    }
	           } else {
                        try {
                            ADImportUtil.getInstance().updateImportProgress(domainID, true,lastImportStatus);
                        } catch (Exception ex) {
                         LOGGER.log(Level.SEVERE, "Error while reverting status{0}", ex.getCause());
                        }
	        	resultJson.addProperty("status", "error");
                resultJson.addProperty("message",  I18NAPI.g(req,"zrop.urmt.ad.import.ou.failure"));
	           }
	           // The result table is cleared only after every value the response needs has been
	           // copied out of it.
	           if (ht != null) {
	               ht.clear();
	           }
            } else {
                session.setAttribute("singleUser", "true");
                ADImporter adImporter = new ADImporter(serverProperty, null, loginNames);
                adImporter.startImport(httpsession,req);
            }
            LOGGER.log(Level.INFO, "OU's import completed.");
       	} catch(ADException ae) {
  		     resultJson.addProperty("status", "error");
             resultJson.addProperty("message", i18NAPI.g(ae.getMessage()));
       	}catch (Exception e) {	
       		// As in ImportADUsers, a failure while reverting is logged so that the generic import
       		// error still reaches the client.
       		try {
       			ADImportUtil.getInstance().updateImportProgress(domainID, true,lastImportStatus);
       		} catch (Exception ex) {
       			LOGGER.log(Level.SEVERE, "Error while reverting status{0}", ex.getCause());
       		}
                resultJson.addProperty("status", "error");
                resultJson.addProperty("message",  I18NAPI.g(req,"zrop.urmt.ad.import.ou.failure"));
                LOGGER.log(Level.SEVERE, "error occurred {0}", e.getMessage());
       	}            
            response.getWriter().print(resultJson.toString());
        }
        	
        else if (taskName.equalsIgnoreCase("addADSSO")) {
            Properties props = new Properties();
            try {
            	Long domainId = req.getRequiredLongParam("DOMAINID");
                // The organisation is looked up from the DOMAINID parameter, which is read a
                // second time here.
                Long orgId = ADImportUtil.getInstance().getOrgIdFromDomainId(req.getRequiredLongParam("DOMAINID"));
                // The AD password policy is switched on for the organisation before the SSO
                // settings are saved, so it stays on even when addADSSOConfiguration returns
                // false.
                ADImportUtil.getInstance().enableOrDisablePassWordPolicyForAD(orgId,true);
	        	props.put("orgId",orgId.toString());
	        	
	   		    props.put("loginUrl",request.getParameter("LOGIN_URL"));
	   		    props.put("logoutUrl",request.getParameter("LOGOUT_URL"));
	        	
                // The public key is taken from the uploaded file; the change-password URL is left
                // blank and the algorithm is fixed to RSA.
                props.put("publicKey",ZROPUtil.getSAMLPublicKeyFromUploadedFile(request));
	        	props.put("changePasswordURL","");
	        	props.put("algorithm","RSA");
	        	boolean result = ADImportUtil.getInstance().addADSSOConfiguration(props, domainId);
	        	
	        	if(result)
	        	{
	        		resultJson.addProperty("status", "success");
	                resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.sso.configure.success"));
	        	}
	        	else
	        	{
	        		resultJson.addProperty("status", "error");
	                resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.sso.configure.failure"));
	        	}
	        	
	        }catch(Exception e)
	        {
	        	LOGGER.log(Level.SEVERE, "Error while updating Active directory SSO {0}", e.getMessage());
	        	resultJson.addProperty("status", "error");
                resultJson.addProperty("message", I18NAPI.g(req,"zrop.urmt.ad.sso.configure.failure"));
	        }
            response.getWriter().println(resultJson.toString());
        }
        
        else if (taskName.equalsIgnoreCase("updateADSSO")) {
            Properties props = new Properties();
            Long orgId = null;
            try {
	        	// ORGID is read directly; a missing or non-numeric value makes Long.valueOf throw
	        	// NumberFormatException, which ends in the update failure message.
	        	orgId = Long.valueOf(req.getParameter("ORGID"));
	        	
	        	props.put("orgId",orgId.toString());
	        	
	   		    props.put("loginUrl",request.getParameter("LOGIN_URL"));
	   		    props.put("logoutUrl",request.getParameter("LOGOUT_URL"));
	        	
	   		    // Holds the multipart upload items. An empty list stores a blank publicKey, while
	   		    // a missing attribute leaves filesList null and the size call throws into the
	   		    // failure branch.
	   		    ArrayList<UploadedFileItem> filesList =(ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
	   		    if(filesList.size() != 0){
	   		        props.put("publicKey",ZROPUtil.getSAMLPublicKeyFromUploadedFile(request));
	   		    }else{
	   		    	props.put("publicKey","");
	   		    }
	        	props.put("changePasswordURL","");
	        	props.put("algorithm","RSA");
	        	boolean result = ADImportUtil.getInstance().updateADSSOConfiguration(props);
	        	
	        	if(result)
	        	{
	        		resultJson.addProperty("status", "success");
	                resultJson.addProperty("message",  I18NAPI.g(req,"zrpt.urmt.ad.sso.update.success"));
	        	}
	        	else
	        	{
	        		resultJson.addProperty("status", "error");
	                resultJson.addProperty("message" , I18NAPI.g(req,"zrpt.urmt.ad.sso.update.failure"));
	        	}
	        	
	        }catch(Exception e)
	        {
	        	LOGGER.log(Level.SEVERE, "Error while updating Active directory SSO {0}", e.getMessage());
	        	resultJson.addProperty("status", "error");
                resultJson.addProperty("message", I18NAPI.g(req,"zrpt.urmt.ad.sso.update.failure"));
	        }
            response.getWriter().println(resultJson.toString());
        }
        
        else if (taskName.equalsIgnoreCase("listADSSO")) {
	        try {
		        JsonArray listOfADSSO = ADImportUtil.getInstance().getListOfADSSOInfo();
		        resultJson.add("ADSSOLIST", listOfADSSO);
		        // The count is simply the size of the returned array, so the client does not need
		        // to count the entries itself.
		        resultJson.addProperty("COUNTADSSO", Integer.valueOf(listOfADSSO.size()));
		        resultJson.addProperty("status", "success");
	        } catch(Exception e) {
	        	LOGGER.log(Level.SEVERE, "error while listing the AD SSO {0}", e.getMessage());
	        	resultJson.addProperty("status", "error");
                resultJson.addProperty("message", I18NAPI.g(req,"zrpt.urmt.ad.sso.list.failure"));
	        }
            response.getWriter().println(resultJson.toString());
        }
        
        else if (taskName.equalsIgnoreCase("deleteADSSO")) {
	        // Read outside the try block, so a missing ORGID throws out of doGet instead of
	        // returning the delete failure JSON.
	        Long orgId =req.getRequiredLongParam("ORGID");
	        try {
	        boolean result = ADImportUtil.getInstance().deleteSSOConfiguration(orgId);
	        if(result)
	        {
	           resultJson.addProperty("status", "success");
               resultJson.addProperty("message", I18NAPI.g(req,"zrpt.urmt.ad.sso.delete.success"));
	        }
	        else
	        {
	           resultJson.addProperty("status", "error");
               resultJson.addProperty("message", I18NAPI.g(req,"zrpt.urmt.ad.sso.delete.faliure"));
	        }
	        }catch(Exception e)
	        {
	        	LOGGER.log(Level.SEVERE, "error while deleting the AD SSO {0}", e.getMessage());
	        	resultJson.addProperty("status", "error");
                resultJson.addProperty("message", I18NAPI.g(req,"zrpt.urmt.ad.sso.delete.faliure"));
	        }
            response.getWriter().println(resultJson.toString());
        } else if (taskName.equalsIgnoreCase("enablesso")) {
        	try {
        		Long orgId = ADImportUtil.getInstance().getOrgIdFromDomainId(req.getRequiredLongParam("DOMAINID"));
        		ADImportUtil.getInstance().enableOrDisablePassWordPolicyForAD(orgId,true);
        		// The && short-circuits: enableConfiguredSSO runs only when changeStatus returns
        		// true, and the task succeeds only when both return true.
        		boolean result = ADImportUtil.getInstance().changeStatus(orgId, true) && ADImportUtil.getInstance().enableConfiguredSSO(req.getRequiredLongParam("DOMAINID"));
        		if (result) {
        			resultJson.addProperty("status", "success");
        			resultJson.addProperty("message",  i18NAPI.g("zrpt.urmt.ad.sso.enable.success"));
        		}
        		else {
        			resultJson.addProperty("status", "error");
        			resultJson.addProperty("message",  i18NAPI.g("zrpt.urmt.ad.sso.enable.failure"));
        			
        		}
        	}catch(Exception e) {
        		resultJson.addProperty("status", "error");
        		resultJson.addProperty("message",  i18NAPI.g("zrpt.urmt.ad.sso.enable.failure"));
        	}
            response.getWriter().println(resultJson.toString());
        } else if (taskName.equalsIgnoreCase("disablesso")) {
        	try {
        		Long orgId = ADImportUtil.getInstance().getOrgIdFromDomainId(req.getRequiredLongParam("DOMAINID"));
        		ADImportUtil.getInstance().enableOrDisablePassWordPolicyForAD(orgId,false);
        		boolean result = ADImportUtil.getInstance().changeStatus(orgId, false);
			// Runs whatever changeStatus returned; only the value of result decides the message.
			SAMLIdpUtil.addOrgForSAMLAuth(orgId);
        		if (result) {
        			resultJson.addProperty("status", "success");
        			resultJson.addProperty("message", i18NAPI.g("zrpt.urmt.ad.sso.disable.success"));
        		}
        		else {
        			resultJson.addProperty("status", "error");
        			resultJson.addProperty("message",  i18NAPI.g("zrpt.urmt.ad.sso.disable.failure"));
        		}
        	}catch(Exception e) {
        		resultJson.addProperty("status", "error");
        		resultJson.addProperty("message",  i18NAPI.g("zrpt.urmt.ad.sso.disable.failure"));
        	}
	        response.getWriter().println(resultJson.toString());
        } else if (taskName.equalsIgnoreCase("getADUserInfo")) {
        	Long domainID = req.getRequiredLongParam("domainId");
        	String[] loginNames = null;
        	// The required parameters and the split run outside the try, so their failures are not
        	// turned into the JSON error response.
        	loginNames = ZDBParseUtil.splitString(req.getRequiredParam("LOGIN_NAMES"), ",");
	      try {
	        List<Object[]> domainInfoList=ADImportUtil.getDomainInfoList(domainID);
            Object[] domainInfoObj=domainInfoList.get(0);
            ADImportUtil.checkADCredintialsAndthrowException(String.valueOf(domainInfoObj[2]), String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]));
        	// Each login name gets its own object keyed by that name. When a lookup throws midway,
        	// the entries added so far stay in the response next to the top-level error status.
        	for(String userLoginName:loginNames) {
        		JsonObject info = new JsonObject();
        		Properties userProps = WorkStationDiscoverUtil.getInstance().getADUserInfo(String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[2]), userLoginName, String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]),ADImportUtil.getADAttributeList(),"sAMAccountName");
        		info.addProperty("status", "success");
        		info.addProperty("message" , I18NAPI.g(req,"zrop.urmt.ad.getAdUser.info.success"));
        		info.addProperty("displayName", userProps.getProperty("displayName"));
        		info.addProperty("mail", userProps.getProperty("mail"));
        		info.addProperty("givenName", userProps.getProperty("givenName"));
        		info.addProperty("surname", userProps.getProperty("surname"));
        		info.addProperty("Name", userProps.getProperty("Name"));
        		resultJson.add(userLoginName, info);
        	} 
           }	catch(ADException ae) {
                resultJson.addProperty("status", "error");
                resultJson.addProperty("message", i18NAPI.g(ae.getMessage()));
           }
       		catch(Exception e) {
        		LOGGER.log(Level.SEVERE, "Error while fetching AD user info {0}", new Object[]{e.getMessage()});
        		resultJson.addProperty("status", "error");
        		resultJson.addProperty("message" , I18NAPI.g(req,"zrop.urmt.ad.getAdUser.info.failure"));
        		
        	}
        	response.getWriter().println(resultJson.toString());
        } else if (taskName.equalsIgnoreCase("checkADReachable")) {
        	// Long.parseLong runs before the try, so a missing or non-numeric domainID throws out
        	// of doGet.
        	Long domainID = Long.parseLong(req.getParam("domainID"));
        	try {
             List<Object[]> domainInfoList=ADImportUtil.getDomainInfoList(domainID);
             Object[] domainInfoObj=domainInfoList.get(0);
             ADImportUtil.checkADCredintialsAndthrowException(String.valueOf(domainInfoObj[2]), String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]));
             // After the connection check passes, this reports whether importing the domain's
             // users would exceed the license. A LICENSECOUNT key means it would, and the user
             // list is returned with it.
             Hashtable<String,Object> hashtable = ADImportUtil.checkLicenseViolationAndReturnResponse(req, domainInfoObj);
             if(!hashtable.containsKey("LICENSECOUNT")) {
        	resultJson.addProperty("status", "success");
             } else {
            resultJson.addProperty("status", "error");
            resultJson.addProperty("message", "License Limit exceded");
            resultJson.addProperty("LICENSECOUNT", hashtable.get("LICENSECOUNT").toString());
            String[] str = (String[]) hashtable.get("ADDUSERLIST");
            resultJson.addProperty("ADDUSERLIST",Arrays.toString(str));
             }
        	} catch(ADException ae) {
        	 resultJson.addProperty("status", "error");
             resultJson.addProperty("message", i18NAPI.g(ae.getMessage()));
             LOGGER.log(Level.SEVERE, "Error while check AD reachable or not {0}", ae.fillInStackTrace());
        	}
        	catch(Exception e) {
        		resultJson.addProperty("status", "error");
        		resultJson.addProperty("message", i18NAPI.g("zrop.urmt.ad.validate.failure"));
        		LOGGER.log(Level.SEVERE, "Error while check AD reachable or not {0}", e.fillInStackTrace());
        	}
        	response.getWriter().println(resultJson.toString());
        }
        else {
            // An unknown task is only logged, and the response is left with an empty body.
            LOGGER.info(ADImportConfigServlet.class.getName() + " called with invalid task");
        }
    }

    /**
     * Builds an importer for the given OUs with no explicit login names, the form ImportNow uses
     * when no cached user list exists for the domain.
     */
    private ADImporter getADImporterInstance(Properties serverProperty,Long[] selectedOUs){
    	  ADImporter adImporter = null;
    	  adImporter= new ADImporter(serverProperty,selectedOUs, null);
    	 return adImporter;
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        LOGGER.log(Level.INFO, "called post request.");
        // Passes the request to doGet, so POST bodies reach the same task dispatch and parameter
        // reads.
        doGet(request, response);
    }
}
