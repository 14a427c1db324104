package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dcm.DCMExportUtil;
import com.adventnet.zoho.db.dcm.DCMImportUtil;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.nlp.ZANLPPropMigrationUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPublicPermissionsController;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.srl.ZDBSRLUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.google.common.primitives.Longs;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.gad.ZRGADUtil;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsUtil;
import com.zoho.reports.connector.hspot.HSUtil;
import com.zoho.reports.connector.mscrm.ZRMSCRMUtil;
import com.zoho.reports.connector.quickbooks.ZRQBooksUtil;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.framework.modeling.lookup.PhysicalLookupMigrationTask;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBPricingConstants, ZRGeocodingConstants, ZRGeoRedisConstants {

	public static Logger logger = Logger.getLogger(AdminAction.class.getName());
	public static Logger coldbLogger = Logger.getLogger("com.zoho.reports.columnardb.AdminAction");
	private static String separator = File.separator;
	public static final String[] AUTO_REFRESH_QT_SCHEDULER = {"ZDBAutoRefreshQTScheduler","com.adventnet.zoho.db.sqltable.ZDBAutoRefreshQTScheduler", "CLUSTERIP"};
	public static final String CREATE_INDEX = "CREATE_INDEX";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");

		if(action.equals("BACKUPDB")) {
			Long dbid = req.getRequiredLongParam("DBID");
			ZDBBackupUtil.takeBackupForDB(dbid,false,req);
		} else if(action.equals("COMPUTESRLDBID")) {
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				boolean isComputed = ZDBSRLUtil.lockAndComputeSRL(dbId,ZERO,zdbreq);
				if(isComputed)	
				{
					response.getWriter().println("SRL computed successfully for the DBID");
				}
				else
				{
					response.getWriter().println("No tables are modified and SRL tables are up to date");
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
		} else if(action.equals("COMPUTESRLZUID")) {
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String qry = SQLQueryAPI.getSQLString("ZDBGetDBIDsFromZUID", new Object[][] {{"ZUID", zuid}});
				ArrayList<Long> dbIds = SQLQueryAPI.getAsList(qry,1,new RptSQLAdapter(zsoid.toString()));
				for(Long dbId : dbIds)
				{
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
					ZDBSRLUtil.lockAndComputeSRL(dbId,ZERO,zdbreq);
					Thread.sleep(100);
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
			response.getWriter().println("SRL computed successfully for the ZUID");
		} else if(action.equals("CHANGELOOKUPFORDB")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				ZRLookupAPI.processPhyLookupMigForDbId(dbId,req);
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
			response.getWriter().println("Converted all RelIds successfully for the database");
		} else if(action.equals("CHANGELOOKUPFORUSER")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			try {
				PhysicalLookupMigrationTask.updateZUIDInColDBPropForAdvanceEngineUsers(zuid);
				ZRLookupAPI.processPhyLookupMigForZUID(zuid,req);
			} finally {
				PhysicalLookupMigrationTask.removeZUIDInColDBPropForAdvanceEngineUsers(zuid);
			}
			response.getWriter().println("Converted all RelIds successfully for the User");
		} else if(action.equals("SYNONYMNMIGFORDBID")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			boolean res = false;
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				res = ZANLPPropMigrationUtil.updateSynonymsForDatabaseFromTemplate(dbId,req);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while migrating synonyms for DBID::"+dbId, e);
				throw e;
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
			if(res) {
				response.getWriter().println("Success");
			} else {
				response.getWriter().println("No connector present for the database");
			}
		} else if(action.equals("SYNONYMNMIGFORUSER")) {
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			ArrayList<Long> errorDbIds = new ArrayList<Long>();
			ArrayList<Long> successDbIds = new ArrayList<Long>();
			Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
			if(!(zsoid.equals(-9753l))) {
				try {
					String qry = "select distinct d.ID from ZDBDatabase d join ConnectorDBInfo c on c.DBID = d.ID where d.STATUS = 1 and c.DELETESTATUS = 0 and d.OWNER_ZUID = "+zuid;
					ArrayList<Long> dbIds = SQLQueryAPI.getAsList(qry,1,new RptSQLAdapter(zsoid.toString()));
					for(Long dbId : dbIds)
					{
						try
						{
							APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
							logger.log(Level.INFO,"Starting synonymn migration for DBID:: {0}", dbId);
							ZANLPPropMigrationUtil.updateSynonymsForDatabaseFromTemplate(dbId,req);
							logger.log(Level.INFO,"Completed synonymn migration for DBID:: {0}", dbId);
							successDbIds.add(dbId);
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Error while migration the synonyms for DBID:: "+dbId, e);
							errorDbIds.add(dbId);
						}
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while migrating synonyms for user "+zuid, e);
					throw e;
				}
				finally
				{
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
				}
			}
			response.getWriter().println("Action Success \nError DBIDs::"+errorDbIds+"\nSuccess DBIDs::"+successDbIds);
		} else if(action.equals("LOADGEODBTABLES") || action.equals("LOADGEODBTABLESFORZROP") || action.equals("LOADGEOZIPCODETABLES") || action.equals("LOADGEOZIPCODETABLESFORZROP") || action.equals("LOADGEOPOLYGONTABLES") || action.equals("LOADGEOPOLYGONTABLESFORZROP")) {
			createGeoDBUserIfnotExists();
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			File uploadFile = filesList.get(0).getUploadedFile();
			GeoDBDumpController.loadGeodataByAction(req, response, uploadFile, action);
		} else if("REDISGEOINSERTION".equals(action)) {
			GeoDBDumpController.updateRedisDump(req, response);
			return null;
		} else if("GETEMAILSFORZUIDS".equals(action)) {
			String[] zuIDSArr = req.getParameterValues("ZUIDS");
			Long[] zuIDSLongArr = new Long[zuIDSArr.length];
			for(int i=0; i<zuIDSArr.length; i++) {
				zuIDSLongArr[i] = Long.parseLong(zuIDSArr[i]);
			}
			HashMap<Long,String> EmailsMap = ZDBZIDUtil.getEmailIdsFromZuIds(zuIDSLongArr, true, true, true);
			org.json.JSONArray emailJSONArray = new org.json.JSONArray();
			Iterator it = EmailsMap.keySet().iterator();
			while(it.hasNext())
			{
				org.json.JSONArray temp = new org.json.JSONArray();
				Long zuid = (Long) it.next();
				String email = (String) EmailsMap.get(zuid);
				temp.put(zuid);
				temp.put(email);
				emailJSONArray.put(temp);
			}
			response.getWriter().println(emailJSONArray.toString());
		} else if(action.equals("CHECKIFVALUEPRESENT")) {
			String key = ConnectorUtil.getConnOAuthValueForKey(req.getRequiredParam("SETPROPERTYNAME"));
			HashMap<Object,Object> hm = new HashMap<Object,Object>();	
			String valuePresent = key.equalsIgnoreCase("") ? "false" : "true";
			hm.put("ID_VAL_PRESENT", valuePresent.toString());
			return WebViewAPI.sendResponse(request, response, true, null, hm);
		} else if(action.equals("GETURLFORAUTH")) {
			String url = "";
			String clientID = req.getRequiredParam("CLIENTID");
			String secretKey = req.getOptionalParameter("CLIENTSECRET",2000);
			String type = req.getRequiredParam("TYPE");
			
			switch(type) {
				case "QUICKBOOKS":
					ZRQBooksUtil.op_CLIENTID = clientID;
					ZRQBooksUtil.op_CLIENTSECRET = secretKey;
					break;
				
				case "GANALYTICS":
					GoogleAnalyticsUtil.op_CLIENTID = clientID;
					GoogleAnalyticsUtil.op_CLIENTSECRET = secretKey;
					break;
				
				case "MSCRM":
					ZRMSCRMUtil.op_CLIENTID = clientID;
					ZRMSCRMUtil.op_CLIENTSECRET = secretKey;
					break;
				
				case "SALESFORCE":
					SFUtil.op_CLIENTID = clientID;
					SFUtil.op_CLIENTSECRET = secretKey;
					break;
					
				case "HUBSPOT":
					HSUtil.op_CLIENTID = clientID;
					HSUtil.op_CLIENTSECRET = secretKey;
					break;
				case "GADWORDS" :
					ZRGADUtil.op_CLIENTID = clientID;
					ZRGADUtil.op_CLIENTSECRET = secretKey;
					break;
			} 
			response.getWriter().println(url);
		} else if(action.equals("UPDATEUSERTABLESIZE")) {
			QueryAllSchema.updateUserTableSize(response,req);
			response.getWriter().println("Updated Successfully");
		} else if(action.equals("STARTSARPROCESSING"))	{
			response.getWriter().println("SAR processing started. running ...");
			APIFactoryProvider.getSARRequestProcessor().processRequest();
		} else if(action.equals("MARKCANDELETESTATUSTRUE"))	{
			QueryAllSchema.markCanDeleteStatusTrue();
			response.getWriter().println("Updated Successfully");
		} else if(action.equals("MARKCLOSEDUSERANDUSEROLDSCHEMAS"))	{
			QueryAllSchema.markClosedUserAndUserOldSchemas(response,req);

		} else if(action.equals("GETURLDETAILS")) {
			final int byteReadReaset = 4096;
			InputStream is = null;
			OutputStream os =null;
			try{
				try(CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build()){
					String url = request.getParameter("URL");
					String method = request.getParameter("METHOD");
					String type = request.getParameter("TYPE");
					String params[] = request.getParameterValues("param");
					String values[] = request.getParameterValues("value");
					String headers[] = request.getParameterValues("header");
					String headerValues[] = request.getParameterValues("headerValue");
					boolean addISCSignature = req.getBooleanParam("ADDISCSIGN", false);

					URIBuilder ub = new URIBuilder(url);
					if(params!=null){
						for (int i=0; i<params.length; i++) {
							ub=ub.addParameter(params[i],values[i]);
						}
					}
					if(addISCSignature) {
						ub.addParameter("iscsignature", SecurityUtil.sign());
					}
					URI uri = ub.build();
					HttpRequestBase httpmethod = null;
					if(method.equals("GET")) {
						httpmethod = new HttpGet(uri.toString());
					} else if(method.equals("POST")) {
						httpmethod = new HttpPost(uri.toString());
					} 

					if(headers!=null){
						for (int i=0; i<headers.length; i++) {
							httpmethod.addHeader(headers[i], headerValues[i]);
						}
					}
					CloseableHttpResponse httpResponse = httpClient.execute(httpmethod);
					is = httpResponse.getEntity().getContent();
					String contentType = "";
					List<Header> httpHeaders = Arrays.asList(httpResponse.getAllHeaders());
					if( httpHeaders != null ){
						for( Iterator<Header> it = httpHeaders.iterator(); it.hasNext(); ){
							Header headerObj = it.next();
							String header = headerObj.getName();
							if( header.equalsIgnoreCase("Content-type" ) ){
								contentType = headerObj.getValue();
							}
						}}
					String ext = "";
					if(type.equals("auto")) {
						if(contentType.contains("text/javascript")) {
							ext = ".js";}
						else if(contentType.contains("application/zip")) {
							ext = ".zip";}
						else if(contentType.contains("application/xml")) {
							ext = ".xml";}
						else if(contentType.contains("text/csv")) {
							ext = ".csv";}
						else if(contentType.contains("text/html")) {
							ext = ".html";}
						else if(contentType.contains("text/tab-separated-values")) {
							ext = ".tsv";}
						else if(contentType.contains("application/json")) {
							ext = ".json";	}
					}
					else{
						ext = "."+type;}
					response.setContentType("application/x-download");
					response.setHeader("Content-Disposition", "attachment; filename=\""+"download"+ext+"\"");
					os = response.getOutputStream();
					byte [] ba = new byte[byteReadReaset];
					int byteRead = -1;
					while((byteRead = is.read(ba))!=-1) {
						os.write(ba,0,byteRead);
					}
				}

			} catch (Exception e) {
				throw e;
			}
			finally
			{
				try
				{
					if(is!=null)
					{
						is.close();
					}
					if(os!=null)
					{
						os.close();
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"Error while closing the response ",e);
				}
			}
		} else if(action.equals("CREATEDBFROMXML")) {
			if("true".equals(ZDBGlobalSettings.get("zdb.createdbfromxml.date.as.date.enable", "false"))) {
				request.setAttribute("dateTypeChangeAllowed",true);
				request.setAttribute("dateTypeChangeAllowedCreateDBfromXML",true);
			}
			ImportBackUpZipController.importCrossServiceXml(request, response);
			ZRResource.updateUserResourcesInfo(new ZDBRequestHttpImpl(request).getZUID());
			response.getWriter().println("Successfully DB created");
		} else if(action.equals("ZROPSAMPLEDEMODATA")) {
			long zdbID = ImportBackUpZipController.importCrossServiceXml(request, response);
			ZDBUtil.updateRowCount(zdbID);
			String dbName = request.getParameter("DBNAME");
			String srcDbName = dbName;
			logger.log(Level.FINE, "importSampleDataForZROP: DBNAME : "+dbName+" *** zdbDBID :"+zdbID);
			dbName = dbName.replace(" ", "_");
			ZRUserAnalyticsAPI.updateSysProp(dbName+"_SampleDB_DBID",zdbID+"");
			ZRUserAnalyticsAPI.updateSysProp(dbName+"_SampleDB_Populated","true");
			String dbServiceKey = ZDBTemplateAPIUtil.getServiceKey(srcDbName);
			if(dbServiceKey != "") {
				ZDBUtil.updateAppProps(dbServiceKey+".sample.dbid",zdbID+"");
			}
			if(dbName.equals("ManageEngine_IT_Operational_Analytics")) {
				ZDBUtil.updateAppProps("apm.sample.dbid",zdbID+"");
				ZDBUtil.updateAppProps("opm.sample.dbid",zdbID+"");
			}
			logger.log(Level.INFO,"update in zdbsysProp file : "+dbName+"_DBID *** zdbDBID :"+zdbID);
			makeAsPublicDB(zdbID,req.getZUID(),req);
			insertOrUpdateFeatureSampleDBList(dbName,"default",zdbID,zdbID+"",true,ZDBZIDUtil.getZUIDFromUserName(ZROP_SAMPLE_DATA_USERNAME,true),true);
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					updateDBFeatureStatus(true,zdbID,req);
					return true;
				}
			},null);
			response.getWriter().println("Successfully populated sample data ### "+req.getRequiredParam("DBNAME")+"### DBID :"+zdbID+" ###ZUID :"+req.getZUID());
		} else if(action.contentEquals("GRIDSHIFT")) {
			String email = request.getParameter("EMAIL");
			String dbName = URLEncoder.encode(request.getParameter("EXISTINGDBNAME"),"UTF-8");
			String authToken =request.getParameter("AUTHTOKEN");
			String url = request.getParameter("URL");
			String withData = request.getParameter("WITHDATA");

			String newDBName = req.getParameter("DBNAME");

			Long dbId = doGridShiftProcess(email,dbName,url,authToken,withData,request,response,newDBName,false);
			if(dbId != null) {
				response.getWriter().println("Successfully created");
			} else {
				response.getWriter().println("Export as ZIP Failed");
			}
		} else if(action.equals("SAMPLEDBSGRIDSHIFT")) {
			String userAuthToken = req.getRequiredParam("USERAUTHTOKEN");
			String userEmail = req.getRequiredParam("USEREMAIL");
			String successDbNames = "";

			JSONArray connectorKeys = new JSONArray(req.getRequiredParam("CONNECTORKEYS"));
			String withData = req.getRequiredParam("WITHDATA");
			JSONArray apiResponseArray = getSampleDBListFromTemplateUsingAPI(req);

			JSONArray currentSampleDBs = new JSONArray();
			boolean enableCopyDB = req.getRequiredBooleanParam("ENABLECOPYDB");
			boolean makeViewsPublic = req.getRequiredBooleanParam("MAKEVIEWSPUBLIC");
			for(int i = 0; i < apiResponseArray.length(); i++) {
				JSONObject sampleDBObject = apiResponseArray.getJSONObject(i);
				for(int j = 0; j < connectorKeys.length(); j++) {
					if(ConnectorUtil.getStringFrmJSONObj(sampleDBObject, "CONNECTORKEY").equals(connectorKeys.getString(j))) {
						currentSampleDBs.put(sampleDBObject);
						break;
					}
				}
			}

			//Validate all selected SampleDBs of user, then do the gridshift
			for(int i = 0; i < currentSampleDBs.length(); i++) {
				JSONObject sampleDBObject = currentSampleDBs.getJSONObject(i);
				String dbName = sampleDBObject.getString("DBNAME");
				ZDBMetaDataUtil.validateDBName(dbName,Long.valueOf(req.getZUID()));
			}

			String endPointURL = req.getRequiredParam("ENDPOINTURL");
			for(int i = 0; i < currentSampleDBs.length(); i++) {
				JSONObject sampleDBObject = currentSampleDBs.getJSONObject(i);
				String connectorKey = sampleDBObject.getString("CONNECTORKEY");
				String dateColUpdNeeded = sampleDBObject.getString("DATECOLUMNUPDATENEEDED");
				String domainList = sampleDBObject.getString("DOMAINLIST");
				String dbName = sampleDBObject.getString("DBNAME");

				Long dbID = doGridShiftProcess(userEmail,dbName,endPointURL,userAuthToken,withData,request,response,dbName,true);
				if(dbID == null) {
					throw new ZDBException(ZDBCommonErrorCodes.GRIDSHIFT_ERROR);
				}
				Map<String,Object> idMap = (Map)req.getAttribute("IDMAP");

				JSONObject objIDs = new JSONObject(sampleDBObject.getString("OBJIDS"));
				Iterator<String> keys = objIDs.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					String dashBoardOBJID = objIDs.getString(key);
					Long objid = (Long)idMap.get("ZDBDBObject_"+dashBoardOBJID);
					objIDs.put(key, objid);
				}
				final String sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][] {{"CONNECTORKEY", connectorKey},{"DOMAINLIST", domainList},{"DBID",dbID},{"OBJIDS",objIDs.toString()},{"ISENABLED",false},{"OWNER_ZUID",req.getZUID()},{"DATECOLUMNUPDATENEEDED",dateColUpdNeeded}}, true);
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
							SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
							if(enableCopyDB) {
								updateDBFeatureStatus(true,dbID,req);
							}
							if(makeViewsPublic) {
								List<Long> objIdsList = new ArrayList<>();
								Set<String> idKeys = idMap.keySet();
								for(String key:idKeys) {
									if(key.contains("ZDBDBObject")) {
										long objid = (Long)idMap.get(key);
										objIdsList.add(objid);
									}
								}
								ZDBPublicPermissionsController.makeViewsPublic(Longs.toArray(objIdsList), dbID, ZDBPermissionConstants.READONLY_PERMS, null, false, false, req);
							}
							return true;
					}
				}, null);
				successDbNames = successDbNames+dbName+",";
			}
			response.getWriter().println("Successfully created "+successDbNames.toString());
		} else if(action.equals("GETSAMPLEDBLISTFROMTEMPLATE")) {
			JSONArray responseArray = getSampleDBListFromTemplateUsingAPI(req);
			if(responseArray == null) {
				throw new ZDBException(ZDBCommonErrorCodes.CROSSGRIDSAMPLEDBLIST_ERROR);
			}
			response.getWriter().println(responseArray.toString());
		} else if(action.equals("TEMPLATEDBSGRIDSHIFT")) {
			String successDbNames = "";
			JSONArray connectorKeys = new JSONArray(req.getRequiredParam("CONNECTORKEYS"));
			String withData = req.getRequiredParam("WITHDATA");
			String endPointURL = req.getRequiredParam("ENDPOINTURL");
			String email = req.getRequiredParam("USEREMAIL");
			String authToken = req.getRequiredParam("USERAUTHTOKEN");
			JSONObject templateDBSResponseObject = getTemplateDBSListUsingAPI(req);

			for(int i = 0; i < connectorKeys.length(); i++) {
				String connectorKey = connectorKeys.getString(i);
				JSONObject templateDBObject = templateDBSResponseObject.getJSONObject(connectorKey);
				String dbName = templateDBObject.getString("DBNAME");
				ZDBMetaDataUtil.validateDBName(dbName,Long.valueOf(req.getZUID()));
			}

			for(int i = 0; i < connectorKeys.length(); i++) {
				String connectorKey = connectorKeys.getString(i);
				JSONObject templateDBObject = templateDBSResponseObject.getJSONObject(connectorKey);
				templateDBObject.getString("TEMPLATEKEY");
				String dbName = templateDBObject.getString("DBNAME");
				Long dbID = doGridShiftProcess(email,dbName,endPointURL,authToken,withData,request,response,dbName,false);
				if(dbID == null) {
					throw new ZDBException(ZDBCommonErrorCodes.GRIDSHIFT_ERROR);
				}
				successDbNames = successDbNames+dbName+",";
			}
			response.getWriter().println("Successfully created "+successDbNames.toString());
		} else if(action.equals("GETTEMPLATEDBSLIST")) {
			JSONObject responseObjsArray = getTemplateDBSListUsingAPI(req);
			if(responseObjsArray == null) {
				throw new ZDBException(ZDBCommonErrorCodes.CROSSGRIDTEMPLATEDBSLIST_ERROR);
			}
			response.getWriter().println(responseObjsArray.toString());
		} else if(action.equals("EXPORTDBASXML")) {
			if("true".equals(ZDBGlobalSettings.get("zdb.createdbfromxml.date.as.date.enable", "false"))) {
				request.setAttribute("dateTypeChangeAllowed",true);
			}
			Long dbId=req.getRequiredLongParam("DBID");
			boolean copyConnectors = req.getBooleanParam("COPYCONNECTORS",Boolean.FALSE);
			String password=req.getParameter("PASSWORD");
			ZDBExportAPI.storeDBAsXML(dbId,request,response,false,copyConnectors,password);
		} else if(action.equals("CREATETEMPLATEID")) {
			ZDBTemplateAPIUtil.updateTemplateIdAndVersion(request,response);
		} else if(action.equals("DCMRESET")) {
			if("EXPORT".equals(req.getRequiredParam("TABLE"))) {
				DCMExportUtil.resetExportDbEntries(req.getRequiredLongParam("ZUID"));
			} else if("IMPORT".equals(req.getRequiredParam("TABLE"))) {
				DCMImportUtil.resetImportDbEntries(req.getRequiredLongParam("ZUID"));
			}
		} else if(action.equals("ADMINCHANGEDATATYPE")) {
			final String fieldId = req.getRequiredParam("FIELDID");
			final String  dataType = req.getRequiredParam("DATATYPE");
			List<String> fieldList = new ArrayList<String>(Arrays.asList(fieldId.split(",")));
			JSONArray respArr = new JSONArray();
			final Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			for(final String field : fieldList) {
			ZDBPackageAccessUtil.invokeInTransaction(callback -> {
				JSONObject resp = new JSONObject();
				try {
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(Long.valueOf(field));
					String sql = SQLQueryAPI.getSQLString("ZAGetTabObjIdsByColIDs", new Object[][] {{"COLUMNIDS",field}});
					List<Object[]> columnObjId = SQLQueryAPI.getAsListOfArray(sql, null);
					StringBuilder modColXml = new StringBuilder();
					modColXml.append("<T FIELDID=\"").append(columnObjId.get(0)[0]).append("\" DATATYPE=\"").append(dataType).append("\" ___oper=\"").append(2).append("\" />");
					InputSource source = new InputSource(new StringReader("<data>" + modColXml.toString() + "</data>"));
					Document doc =  ZDBGeneralUtil.parseXMLFromRequest(source,"placeOfCall",req);
					Long objId1 = (Long)columnObjId.get(0)[1];
					DesignViewController.modifyTable(req,null,System.currentTimeMillis(), objId1, doc, false, false);
					if(request.getAttribute("REFERRORS") != null) {
						resp=(JSONObject) request.getAttribute("REFERRORS");
						respArr.put(resp);
					}
					else {
						resp.put("COLID", field);
						resp.put("STATUS", "SUCCESS");
						respArr.put(resp);
					}
				} catch (Exception e2) {
					resp.put("COLID", field);
					resp.put("STATUS", e2);
					respArr.put(resp);
					return true;
				} finally {
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
				}
				return true;
			}, null);
		}
		PrintWriter writer = response.getWriter();
		writer.append(respArr.toString());
	}
		else if (action.equals("GETDEPENDENTVIEWSASCSV")) {
			String idType = req.getRequiredParam("IDTYPE");
			String[] jsonStr = req.getParameterValues("IDS");
			List<Long> idsList = new ArrayList<>();
			for (int i = 0; i < jsonStr.length; i++) {
				idsList.add(Long.parseLong(jsonStr[i]));
			}
			List<ConnectorUtil.DeleteInfo> deleteInfoList = null;
			if ("OBJID".equals(idType)) {
				deleteInfoList = ConnectorUtil.getDependentViewsOfTables(req, idsList);
			} else {
				deleteInfoList = ConnectorUtil.getDependentViewsOfColumns(req, idsList);
			}
			response.setHeader("Content-Type", "text/csv;charset=UTF-8");
			response.setHeader("Content-Disposition","attachment;filename=\"" + "DependentViews_" + System.currentTimeMillis() + ".csv\"");
			CSVPrinter csvPrinter = new CSVPrinter(response.getWriter());
			csvPrinter.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
			csvPrinter.print("Parent ID");
			csvPrinter.print("Parent Name");
			csvPrinter.print("Parent Type");
			csvPrinter.print("Table Name (If column)");
			csvPrinter.print("Child ID");
			csvPrinter.print("Child Name");
			csvPrinter.print("Child Type");
			csvPrinter.println();
			for (ConnectorUtil.DeleteInfo deleteInfo : deleteInfoList) {
				for (ConnectorUtil.DeleteInfo.DeleteView deleteView : deleteInfo.deleteViews) {
					csvPrinter.print(deleteInfo.getId() + "");
					csvPrinter.print(deleteInfo.getName());
					csvPrinter.print(deleteInfo.getType());
					csvPrinter.print(deleteInfo.getParentViewName());
					csvPrinter.print(deleteView.getId() + "");
					csvPrinter.print(String.valueOf(deleteView.getName()));
					csvPrinter.print(String.valueOf(deleteView.getType()));
					csvPrinter.println();
				}
			}
			response.getWriter().close();
			return super.execute(mapping, form, request, response);
		}
		else if ("FETCHTABLEZIAPROPS".equals(action)) {
			Long dbId = req.getRequiredLongParam("DBID");
			String fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForGivenDB", new Object[][] {{"DBID",dbId}});
			List<Object[]> tablePropsList = SQLQueryAPI.getAsListOfArray(fetchTablePropsSql,new RptSQLAdapter(dbId));

			HashMap<String, JSONObject> respMap = new HashMap<>();
			for (Object[] tableProps : tablePropsList) {
				JSONObject tablePropsJSON = convertTablePropsArrayToJSON(tableProps);
				respMap.put(tableProps[0].toString(),tablePropsJSON);
			}

			JSONObject jsonResp = new JSONObject();
			jsonResp.put("status","success");
			jsonResp.put("data",respMap);
			
			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHTABLEZIAPROPS.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if ("FETCHCOLZIAPROPS".equals(action)) {
			String[] objIds = req.getParameterValues("OBJIDS");
			String fetchColumnPropsSql = SQLQueryAPI.getSQLString("ZAFetchColumnPropsForGivenObjs", new Object[][] {{"OBJIDS",objIds}});
			List<Object[]> colPropsList = SQLQueryAPI.getAsListOfArray(fetchColumnPropsSql,new RptSQLAdapter(req.getRequiredLongParam("DBID")));
					
			JSONObject jsonResp = new JSONObject();
			HashMap<String, Map<String,JSONObject>> respMap = new HashMap<>();
			for (String objID : objIds) {
				Long objId = Long.valueOf(objID);
				Map<String,JSONObject> respColPropsMap = new HashMap<>();
				for (Object[] colProps : colPropsList) {
					if (objId.equals(colProps[0])) {
						JSONObject colPropsJSON = convertColPropsArrayToJSON(colProps);
						respColPropsMap.put(colProps[1].toString(),colPropsJSON);
					}
				}
				respMap.put(objID,respColPropsMap);
				colPropsList.removeIf(colProps -> objId.equals(colProps[0]));
			}
			jsonResp.put("status","success");
			jsonResp.put("data",respMap);
			
			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHCOLZIAPROPS.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if ("FETCHTABLEANDCOLZIAPROPS".equals(action)) {
			Long dbId = req.getRequiredLongParam("DBID");
			String fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForGivenDB", new Object[][] {{"DBID", dbId}});
			List<Object[]> tablePropsList= SQLQueryAPI.getAsListOfArray(fetchTablePropsSql,new RptSQLAdapter(dbId));

			HashMap<String,JSONObject> tablePropsMap = new HashMap<>();
			ArrayList<Long> objIdList = new ArrayList<>();
			for (Object[] tableProps : tablePropsList) {
				JSONObject tablePropJSON = convertTablePropsArrayToJSON(tableProps);
				tablePropsMap.put(tableProps[1].toString(),tablePropJSON);
				objIdList.add(Long.parseLong(tableProps[1].toString()));
			}
			String fetchColumnPropsSql = SQLQueryAPI.getSQLString("ZAFetchColumnPropsForGivenObjs", new Object[][] {{"OBJIDS", objIdList.toArray()}});
			List<Object[]> colPropsList = SQLQueryAPI.getAsListOfArray(fetchColumnPropsSql,new RptSQLAdapter(dbId));
			JSONObject respDataJSON = new JSONObject();
			for (Long objId : objIdList) {
				Map<String,JSONObject> respColPropsMap = new HashMap<>();
				for (Object[] colProps : colPropsList) {
					if (objId.equals(colProps[0])) {
						JSONObject colPropMap = convertColPropsArrayToJSON(colProps);
						respColPropsMap.put(colProps[1].toString(),colPropMap);
					}
				}
				JSONObject tableAndColDetailsJSON = new JSONObject();
				tableAndColDetailsJSON.put("tableprops",tablePropsMap.get(objId.toString()));
				tableAndColDetailsJSON.put("columnprops",respColPropsMap);
				respDataJSON.put(objId.toString(),tableAndColDetailsJSON);
				colPropsList.removeIf(colProps -> objId.equals(colProps[0]));
			}
			JSONObject jsonResp = new JSONObject();
			jsonResp.put("status","success");
			jsonResp.put("data",respDataJSON);

			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHTABLEANDCOLZIAPROPS.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if ("ADMINRUNSCHNOW".equals(action)) {
			Long instanceId = req.getRequiredLongParam("INSTANCEID");
			Long dbId = req.getRequiredLongParam("DBID");
			String schName = req.getRequiredParam("SCHNAME");
			String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null,new Object[][] {{"INSTANCE_ID", instanceId}});
			ArrayList objList=SQLQueryAPI.getAsList(schObjsStr,1,null);
			if(objList.size()==0)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1);
			}
			ZDBMailScheduleTask.runSchedule(instanceId,dbId,schName,false,response,true);
			JSONObject jsonResp = new JSONObject();
			jsonResp.put("status","success");
			ZDBReportClientAPIUtil.setJSONContentType(response,"ADMINRUNSCHNOW.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if (action.equals("FETCHIMPORTPROPS")) {
			JSONObject obj = new JSONObject();
			Long objId = req.getRequiredLongParam("OBJID");
			final Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(objId);
				Object[] impProps= ZDBImportUtil.getAdminImportProps(objId);
				obj.put("impProps", impProps);
				response.getWriter().write(obj.toString());
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
		}
		else if (action.equals("FETCHCONNINFO"))  {
			JSONObject obj = new JSONObject();
			Long objId = req.getRequiredLongParam("OBJID");
			String loc= req.getRequiredParam("LOC");
			String wId = "";
			if(loc.contains("_")) {
				wId = loc.split("_")[1];
				loc = loc.split("_")[0];
			}
			final Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(objId);
			Object cId = ZRCloudDBAPI.cloudDBTblConnId(objId);
			if(loc.equals("WEB")) {
				Object[] info = ZDBImportUtil.getLocalInfo(objId, req);
				obj.put("connInfo", info);
				String var ="OBJID";
				Object[] connInfo = ZDBImportUtil.getScheduleInfo(var, objId.toString(), req);
				obj.put("connInfo1", connInfo);
				response.getWriter().write(obj.toString());
			} else if(loc.equals("CLOUDDATABASE") && cId != null) {
				Object[] connInfo = ZDBImportUtil.getConnInfo(objId, req);
				obj.put("connInfo", connInfo);
				Long connId = Long.parseLong(connInfo[0].toString());
				ArrayList<Object[]> connTables =ZDBImportUtil.getAdminConnTables(connId);
				obj.put("connTables", connTables);
				response.getWriter().write(obj.toString());
			} else if(loc.equals("WORKBOOK")) {
				ArrayList<Object[]> details = new ArrayList<>();
				String sql = SQLQueryAPI.getSQLString("ZDBGetWorksheetNames", new Object[][] {{"WORKBOOKID", wId}});
				ArrayList<Object[]> ids = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(Long.valueOf(Long.parseLong(wId))));
				for(Object[] array : ids) {
					Object[] info = ZDBImportUtil.getLocalInfo(Long.parseLong(array[0].toString()), req);
					Object[] props = Arrays.copyOf(info, info.length + 2);
					int n = info.length + 2;
					props[n - 2] = array[1];
					props[n - 1] = array[0].toString();
					details.add(props);
				}
				obj.put("connTables", details);
				Object[] info = ZDBImportUtil.getWorkbookInfo(Long.parseLong(wId));
				obj.put("connInfo", info);
				Object[] connInfo = ZDBImportUtil.getScheduleInfo("WORKBOOKID", wId, req);
				obj.put("connInfo1", connInfo);
				response.getWriter().write(obj.toString());
			} else if(!loc.equals("CLOUDDATABASE")) {
				Object[] info = ZDBImportUtil.getLocalInfo(objId, req);
				obj.put("connInfo", info);
				response.getWriter().write(obj.toString());
			}
		}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
		}
		else if (action.equals("FETCHIMPORTAUDITS")) {
			JSONObject obj = new JSONObject();
			Long objId = req.getRequiredLongParam("OBJID");
			final Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(objId);
				ArrayList<Object[]> impAudit= ZDBImportUtil.getAdminImportAudit(objId);
				obj.put("impAudit", impAudit);
				response.getWriter().write(obj.toString());
			}
			finally
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
		}
		else
		{
			return super.execute(mapping, form, request, response);
		}
		return null;
			}

}
