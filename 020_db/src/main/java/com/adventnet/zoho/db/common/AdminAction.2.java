package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.backup.ZRUserDataBackupScheduleTask;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduler;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZRDKIMConfigurationUtil;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.DataMigrationDailyTask;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.qa.SlowQueryLogFetcher;
import com.adventnet.zoho.db.qa.TableInfo;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.db.rdb.RemoteDBCachingManager;
import com.adventnet.zoho.db.redis.AutoDowngradeTask;
import com.adventnet.zoho.db.redis.RedisCharts;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.redis.UserMovementTask;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.SecurityAction;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.sqltable.ZopeInteg;
import com.adventnet.zoho.db.srl.ZDBSRLUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.accounts.AccountsConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBSyncStatusFetcher;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.desktopcentral.ZRDCCommonInfo;
import com.zoho.reports.connector.gad.ZRGADCommonInfo;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsCommonInfo;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsMigUtil;
import com.zoho.reports.connector.hspot.HSCommonInfo;
import com.zoho.reports.connector.jira.JIRAConnCommInfo;
import com.zoho.reports.connector.mailchimp.MChimpCommonInfo;
import com.zoho.reports.connector.mscrm.ZRMSCRMCommonInfo;
import com.zoho.reports.connector.pmp.PMPCommonInfo;
import com.zoho.reports.connector.qbdesktop.ZRQBDesktopCommonInfo;
import com.zoho.reports.connector.quickbooks.ZRQBooksCommonInfo;
import com.zoho.reports.connector.salesforce.SFCommonInfo;
import com.zoho.reports.connector.servicenow.SNowCommonInfo;
import com.zoho.reports.connector.stripe.ZRStripeCommonInfo;
import com.zoho.reports.connector.teamwork.TWCommonInfo;
import com.zoho.reports.connector.twdesk.ZRTWDeskCommonInfo;
import com.zoho.reports.connector.xero.ZRXeroCommonInfo;
import com.zoho.reports.connector.zendesk.ZRZendeskCommonInfo;
import com.zoho.reports.framework.modeling.lookup.PhysicalLookupMigrationTask;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Struts action that runs administrative operations selected by the ZDBACTION request parameter.
 */
public class AdminAction  extends TxnAction implements ZDBSecurityConstants,ZDBMetaDataErrorCodes,SQLQueryColConstants,ZDBPricingConstants, ZRGeocodingConstants, ZRGeoRedisConstants {
	public static Logger logger = Logger.getLogger(AdminAction.class.getName());
	
	 public static final String[] AUTO_REFRESH_QT_SCHEDULER = {"ZDBAutoRefreshQTScheduler", "com.adventnet.zoho.db.sqltable.ZDBAutoRefreshQTScheduler","CLUSTERIP"};
	
	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");
		if(action.equals("ZROPIAMUSERCOUNT")){
			InitialSetup.throwIfNotInitialSetupAdminUser(req.getZUID());
			int userCount=0;
			try{
				userCount = APIFactoryProvider.getZRGeneralUtil().getActiveUserCount();
			}
			catch (Exception e) {
				logger.log(Level.INFO, "ZUID : "+req.getZUID()+" : Exception occured while getting Active user count : "+e.getMessage());
			}
			response.getWriter().println(userCount);
			return null;
		}
		if(action.equals("ADDSAMPLEDBPROP") || action.equals("DELETESAMPLEDBPROP")) {
			String connectorKey = req.getRequiredParam("CONNECTORKEY");
			String sql = null;
			try {
				if(action.equals("ADDSAMPLEDBPROP")) {
					Long dbId = req.getRequiredLongParam("SAMPLEDBID");
					JSONObject objIds = new JSONObject(req.getParam("OBJIDS"));
					boolean isEnabled = req.getRequiredBooleanParam("ISENABLED");
					boolean dateColUpdNeeded = req.getRequiredBooleanParam("DATECOLUMNUPDATENEEDED");
					String domainList = req.getRequiredParam("DOMAINLIST");
					Long zuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
					sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][] {{"CONNECTORKEY", connectorKey}, {"DBID", dbId}, {"OBJIDS", objIds.toString()}, {"ISENABLED", isEnabled}, {"OWNER_ZUID", zuid}, {"DATECOLUMNUPDATENEEDED", dateColUpdNeeded}, {"DOMAINLIST", domainList}}, true);
				} else {
					sql = SQLQueryAPI.getSQLString("ZRDeleteSampleDB", new Object[][] {{"CONNECTORKEY", connectorKey}});
				}
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
				logger.log(Level.INFO, "Connector Key:"+connectorKey+"   Modified By ZUID : "+req.getZUID());
				response.getWriter().println("SampleDB: "+connectorKey+" has been add/updated");
			} catch (JSONException e) {
				response.getWriter().println("OBJIDS should be a JSON Object");
			}
			return null;
		} else if(action.equals("SARREQUESTGENERATION")) {
			APIFactoryProvider.getSARRequestGenerator().generateSARRequest(req);
			response.getWriter().println("request submitted successfully");
			return null;
		} else if(action.equals("SETSAMPLEDBINFOCOLUMN")) {
			String valueToSet = req.getRequiredParam("COLUMNVALUE");
			String columnName = req.getRequiredParam("COLUMNNAME");
			JSONArray connectorKeys = new JSONArray(req.getRequiredParam("CONNECTORKEYS"));
			List<String> connectorKeysList = new ArrayList<String>();
			for(int i=0; i<connectorKeys.length(); i++) {
				connectorKeysList.add(connectorKeys.getString(i));
			}
			
			String sql = SQLQueryAPI.getSQLString("ZRSetValueForSampleDBConnectorKeys", new Object[][]{{"CONNECTORKEYS", connectorKeysList}, {"COLUMNNAME", columnName}, {"COLUMNVALUE", valueToSet} });
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
			logger.log(Level.INFO, "Connector Keys List:"+connectorKeysList+"   Modified By ZUID : "+req.getZUID());
			response.getWriter().println("Successfully updated Connector Keys="+connectorKeysList.toString());
			return null;
		} else if(action.equals("SAMPLEDBDATEUPDATE")) {
			try {
				long dbId = req.getRequiredLongParam("DBID");
				int days = req.getRequiredIntParam("DAYS");
				ZRSampleDBColumnUpdateTask.updateDateColsInSampleDB(null, false, dbId, days);
				response.getWriter().println("Date columns successfully modified in the DBID: "+dbId);
			} catch(Exception e){
				response.getWriter().println("Exception: "+e);
			}
			return null;
		} else if(action.equals("ZROPINTEGRATEDDBCOUNT")) {
			InitialSetup.throwIfNotInitialSetupAdminUser(req.getZUID());
			String toReturn =  APIFactoryProvider.getZRGeneralUtil().getMETrackIntegDBMapJson();
			response.getWriter().println(toReturn);
			return null;
		} else if(action.equals("CREATEMARKETINGTABLE")) {
			InitialSetup.checkIfMarketingUser();
			createMarketingTable(req);
			response.getWriter().println("Successfully created the marketing table");
			return null;
		} else if(action.equals("GETTABLEINFO")) {
			Long objId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " to get the table details");
			response.setContentType("text/plain; charset=UTF-8");
			TableInfo.writeInfoForTable(objId,  req, response.getWriter(), null);
			return null;
		} else if(action.equals("CREATETABLEFORCOLDBTEMPLATE")) {
			InitialSetup.checkIfColDBUser(req.getZUID());
			createSalesDBForColDB(req);
			if(ZDBGeneralUtil.isPGBuild()){
				String xmlFile = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "ZohoDB" + File.separator + "postgresColDBSyncTables.xml";
				createAndLoadFromXML(req, xmlFile);
				if(ZDBUtil.IS_ONPREMISE_BUILD) {
					String xmlFile_op = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "ZohoDB" + File.separator + "postgresColDB_OP_Synctables.xml";
					createAndLoadFromXML(req, xmlFile_op);
				}
			}
			response.getWriter().println("Successfully created test table for coldb template");
			return null;
		} else if(action.equals("ADDTABLEZIAPROPS")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(req.getRequiredLongParam("DBID"));
				ZDBReportClientAPIUtil.updateTablePropsForNLP(req.getRequiredLongParam("DBID"), req);
				response.getWriter().println("Success");
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
			return null;
		} else if(action.equals("USERMOVEMENT")){
			UserMovementTask.updateNodeIdValues();
			Integer defaultController = null, fallbackController = null;
			StringBuilder sb = new StringBuilder();
			boolean dBOnly = req.getRequiredBooleanParam("DBONLY");
			Integer dBType = req.getParam("TYPE") != null ? Integer.valueOf(Integer.parseInt(req.getParam("TYPE"))) : null;
			boolean isCompliant = req.getBooleanParam("SKIPANSICHECK", false);
			if(req.getParam("NODE1") != null && req.getParam("NODE2") !=null) {
				defaultController = req.getOptionalIntParam("NODE1");
				fallbackController = req.getOptionalIntParam("NODE2");
			}
			if(dBOnly){
				Long dBId = req.getRequiredLongParam("DBID");
				sb.append(UserMovementTask.getResultAsHTMLTable(dBId, dBType, defaultController, fallbackController, isCompliant));
			} else {
				Long zuId = req.getRequiredLongParam("ZUID");
				UserMovementTask.isMoved(zuId, sb, dBType, defaultController, fallbackController);
			}
			response.getWriter().println(sb);
		} else if(action.equals("FETCHCONVSQLFORHASHKEY")) {
			String redisKey = "CONV_SQL_" + req.getRequiredParam("REDISKEY");
			response.getWriter().println(RedisAPI.get(RedisConstants.COLUMNARDB,redisKey));
		}else if(action.equals("DOWNGRADEDBFROMCOLSTOREBYUSER")) {
			long zuId = req.getRequiredLongParam("ZUID");
			String downgradedList = AutoDowngradeTask.downgradeDBForUser(zuId);
			response.getWriter().println(downgradedList);
		}else if(action.equals("FORMULACOLUMNRESAVE")) {
			long colId = req.getRequiredLongParam("FORMULAID");
			long objId = req.getRequiredLongParam("OBJID");
			long zuId = req.getRequiredLongParam("ZUID");
			String displayExpression = req.getParam("DISPLAYEXPR");
			response.getWriter().println(ZDBCustomFormula.resaveFormula(colId, objId, zuId, displayExpression));
		}else if(action.equals("CREATEDBFROMTEMPLATEXML")){
			long dbID=0;
			InitialSetup.throwIfNotInitialSetupAdminUser(req.getZUID());
			String filePath = req.getRequiredParam("FILEPATH");
			File xmlFile = new File(filePath);
			if(xmlFile.exists())
			{
				String dbName=req.getRequiredParam("DBNAME");				
					DataObject dd =  ZDBImportAPI.createDBFromXMLSource(req, filePath,false);
					dbID=(Long)dd.getFirstRow("ZDBDatabase").get(1);
					try{
					dbName=dbName.replace(" ", "_");
					if("true".equals(ZDBUtil.getZdbSysProbValue(dbName+"_Show_Template"))){
						ZDBMetaDataUtil.makeDBAsTemplate(dbID);
					} 
					    ZRUserAnalyticsAPI.updateSysProp(dbName+"_Template_DBID", dbID+"");
						ZRUserAnalyticsAPI.updateSysProp(dbName+"_Template_Populated", "true");
						if(dbName.equals("ManageEngine_IT_Operational_Analytics")){
							String apmConnKey = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.APM.getGroup()).getTemplateDBIdKey("apm");
							String opmConnKey = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.OPM.getGroup()).getTemplateDBIdKey("opm");
							ZDBUtil.updateAppProps(apmConnKey, dbID+"");
							ZDBUtil.updateAppProps(opmConnKey, dbID+"");
						} else if(dbName.equals("ME_SupportCenter_Plus_Analytics")){
							String templateKey = "scp.template.dbid";
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Google_Analytics_Analysis")) {
							String templateKey = GoogleAnalyticsCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.GOOGLE_ANALYTICS.getService()); 
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Salesforce")) {
							String templateKey = SFCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.SF.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Microsoft_Dynamics_CRM")) {
							String templateKey = ZRMSCRMCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.MSCRM.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Xero")) {
							String templateKey = ZRXeroCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.XERO.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Quickbooks")) {
							String templateKey = ZRQBooksCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.QUICKBOOKS.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Zendesk")) {
							String templateKey = ZRZendeskCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.ZENDESK.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("MailChimp")) { 
							String templateKey = MChimpCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.MCHIMP.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Teamwork")){
							String templateKey = TWCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.TW.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("TWDesk")){
							String templateKey = ZRTWDeskCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.TWDESK.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Hubspot")){
							String templateKey = HSCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.HUBSPOT.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Stripe")){
							String templateKey = ZRStripeCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.STRIPE.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Desktop_Central")){
							String templateKey = ZRDCCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.DESKTOP_CENTRAL_OP.getGroup());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("ServiceNow")){
							String templateKey = SNowCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.SNOW.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");	
						} else if(dbName.equals("Jira_Software_Server")){
							String templateKey = JIRAConnCommInfo.getInstance().getTemplateDBIdKey(ConnectorService.JIRASOFT_OP.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("Jira_Software_Cloud")){
							String templateKey = JIRAConnCommInfo.getInstance().getTemplateDBIdKey(ConnectorService.JIRASOFT_CLOUD.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("JIRA_ServiceDesk")){
							String templateKey = JIRAConnCommInfo.getInstance().getTemplateDBIdKey(ConnectorService.JIRASD_OP.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
							templateKey = JIRAConnCommInfo.getInstance().getTemplateDBIdKey(ConnectorService.JIRASD_CLOUD.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						}else if(dbName.equals("Google_AdWords")){
							String templateKey = ZRGADCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.GAD.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("PasswordManagerPro")) {
							String templateKey = PMPCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.PASSWORDMANAGERPRO.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");
						} else if(dbName.equals("QuickBooks_Desktop"))	{
							String templateKey = ZRQBDesktopCommonInfo.getInstance().getTemplateDBIdKey(ConnectorService.QBDESKTOP.getService());
							ZDBUtil.updateAppProps(templateKey, dbID+"");   
						}
					}			
					catch(Exception ex){
						logger.log(Level.INFO,"###Exception while updating database :"+ex);
					}
					response.getWriter().println("Successfully created "+ req.getRequiredParam("DBNAME")+" template database ## DBID :"+dbID+" ###ZUID :"+req.getZUID());	
					return null;
				
			}
		}else if(action.equals("CREATEDBFROMSDPTEMPLATE")){
			long dbID=0;			
			 String ddXml = AppResources.getProperty("server.dir")+"/conf/Templates/ME_ServiceDesk_Plus_Analytics.xml";
			 File  xmlFile = new File(ddXml);
			 if(xmlFile.exists())
			 {
					DataObject dd =  ZDBImportAPI.createDBFromXMLSource(req, ddXml,false);
					dbID=(Long)dd.getFirstRow("ZDBDatabase").get(1);
					try{
						ZRUserAnalyticsAPI.updateSysProp(req.getRequiredParam("DBNAME").replace(" ", "_")+"_Template_DBID", dbID+"");
						ZRUserAnalyticsAPI.updateSysProp(req.getRequiredParam("DBNAME").replace(" ", "_")+"_Template_Populated", "true");
						String templateKey = "sdp.template.dbid";
						ZDBUtil.updateAppProps(templateKey, dbID+"");
					}			
					catch(Exception ex){
						logger.log(Level.INFO,"###Exception while updating database :"+ex);
					}
					response.getWriter().println("Successfully created sdp template ### "+ req.getRequiredParam("DBNAME")+"### DBID :"+dbID+" ###ZUID :"+req.getZUID());	
				 
			 }
		}else if(action.equals("CREATEAPIMODULEDB")) {
			long dbID=0;
			try {
				long zdbID =ImportBackUpZipController.importCrossServiceXml(request, response);
				dbID = zdbID;
				logger.log(Level.INFO, "### Database created successfully dbId:" + (zdbID));
		    }catch(Exception ex){
				logger.log(Level.INFO,"### Exception while updating database :"+ex);
				
			}
			response.getWriter().println("Successfully created REST-API module database. DBName"+ req.getRequiredParam("DBNAME")+"### DBID : "+dbID+" ###ZUID :"+req.getZUID());
		} else if(action.equals("CREATEDBFROMSDPMSPTEMPLATE")){
			long dbID=0;			
			 String ddXml = AppResources.getProperty("server.dir")+"/conf/Templates/ME_ServiceDesk_Plus_MSP_Analytics.xml";
			 File  xmlFile = new File(ddXml);
			 if(xmlFile.exists())
			 {
					DataObject dd =  ZDBImportAPI.createDBFromXMLSource(req, ddXml,false);
					dbID=(Long)dd.getFirstRow("ZDBDatabase").get(1);
					try{
						ZRUserAnalyticsAPI.updateSysProp(req.getRequiredParam("DBNAME").replace(" ", "_")+"_Template_DBID", dbID+"");
						ZRUserAnalyticsAPI.updateSysProp(req.getRequiredParam("DBNAME").replace(" ", "_")+"_Template_Populated", "true");
						String templateKey = "sdpmsp.template.dbid";
						ZDBUtil.updateAppProps(templateKey, dbID+"");
					}			
					catch(Exception ex){
						logger.log(Level.INFO,"###Exception while updating database :"+ex);
					}
					response.getWriter().println("Successfully created sdp msp template ### "+ req.getRequiredParam("DBNAME"));	
				 
			 }
		}else if(action.equals("ZAGENREFFILE")) {
			Long objId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " to generate chart reference File");
			ZAImageChecker.generateRefFile(req);
			return null;
		} else if(action.equals("SASQUERY")) {
			new QueryAllSchema(response, req);
			return null;
		} else if(action.equals("SASQUERY_CONVQUERY_PARSE_CHECK")) {
			sasQuery_ConvQuery_Parse_Check(response, req);
			return null;
		} else if(action.equals("ADDCOLUMNFORADMINUSER")) {
			String dbName = req.getParameter("DBNAME");
			String tableName = req.getParameter("TABLENAME");
			String columnName = req.getParameter("COLUMNNAME");
			String subTypeName = req.getParameter("SUBTYPE");
			addNewColumn(req, req.getZUID(), dbName, tableName, columnName, subTypeName);
			return null;
		}
		else if(action.equals("ADDDBPROP") || action.equals("DELDBPROP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String key = req.getRequiredParam("KEY");
			Long dbId = req.getRequiredLongParam("DBID");
			key = key.trim();
			String value = action.equals("ADDDBPROP") ? req.getRequiredParam("VALUE").trim() : null;
			String sqlName = "ZDBDBPropsDel";
			if(action.equals("ADDDBPROP")) {
				sqlName = "ZDBDBPropsAdd";
				if(key.equals("USE_WEEK_MODE")) {
					if(value.equals("1")) {
						sqlName = "ZDBDBPropsDel";
					}
				} else if (key.equals("FISCAL_START_MONTH")) {
					if (value.equals("1")) {
						sqlName = "ZDBDBPropsDel";
						String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", "FISCAL_YEAR_FORMAT"}, {"DBID", dbId.toString()}});
						SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
					}
				} else if (key.equals("FISCAL_YEAR_FORMAT")) {
					if (value.equals("1")) {
						sqlName = "ZDBDBPropsDel";
					}
				}
			}
			boolean isDataSourceCheckRequired = sqlName.equals("ZDBDBPropsAdd");
			String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", key},{"VALUE", value},{"DBID", dbId.toString()}}, isDataSourceCheckRequired);
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
			ZDBCacheAPI.setDBConfigModified(dbId, req);
			ZDBCacheAPI.setConfigModifiedWhenChangeInDBProps(dbId,key);
			return null;
		}
		else if(action.equals("ADDUSERPROP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String key = req.getRequiredParam("KEY");
			String value = req.getRequiredParam("VALUE");
			Long zuid = Long.parseLong(req.getRequiredParam("ZUID"));
			ZDBZIDUtil.getEmailIdFromZUID(zuid.longValue());
			ZDBUserProps.updateUserProp(key, value, zuid, req);
			return null;
		}
		else if(action.equals("DELETEUSERPROP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String key = req.getRequiredParam("KEY");
			Long zuid = Long.parseLong(req.getRequiredParam("ZUID"));
			ZDBUserProps.deleteUserProps(key, zuid);
			return null;			
		}
		else if(action.equals("GETALLUSERPROPS")){		
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String userZuId = req.getRequiredParam("ZUID");
			String sql = SQLQueryAPI.getSQLString("ZDBGetUserProps", new String[][] {{"USER", userZuId}});
		    String nameSpace = null;
		    if(!ZRDefaultOrgSpaceUtil.isCommonSpaceModel()) {
		    	nameSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(new Long(userZuId));
		    }else {
		    	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(new Long(userZuId));
				if(zsoId.longValue() == -9753L) {
					nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
				}else{
					nameSpace = zsoId.toString();
				}
		    }
			ArrayList<Object[]> data = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
			JSONArray dataAsArray = new JSONArray();
			for(int i = 0; i < data.size(); i++){
				JSONArray dataObj = new JSONArray();
				dataObj.put((String)data.get(i)[0]);
				dataObj.put((String)data.get(i)[1]);
				dataAsArray.put(dataObj);
			}
			response.setContentType("application/json");
    		response.getWriter().println(dataAsArray.toString());
    		return null;
		}
		else if(action.equals("SHOWSUPPORTDBS")) {
			String key = req.getRequiredParam("ID");
			int type = req.getRequiredIntParam("TYPE");
			response.setContentType("application/json");
			response.getWriter().println(showSupportDatabases(key, type, req).toString());
			return null;
		}
		else if(action.equals("REVOKESHARETOSUPPORT")) {
			Long dbId = req.getRequiredLongParam("DBID");
    		Long userZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
			User currentUser = IAMUtil.getCurrentUser();
		    User dummyUser = ZDBZIDUtil.getIamUser(userZuid);
		    IAMUtil.setCurrentUser(dummyUser);
    		SecurityAction.revokeShareToSupport(dbId, req);
		    IAMUtil.setCurrentUser(currentUser);
    		response.getWriter().println(showSupportDatabases(userZuid.toString(), 1, req).toString());
    		return null;
		}
		else if (action.equals("TRANSFERVIEWSTOADMINFORSUPPORTSHAREDDB")) {
			Long dbId = req.getRequiredLongParam("DBID");
			Long userZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
			User currentUser = IAMUtil.getCurrentUser();
			User dummyUser = ZDBZIDUtil.getIamUser(userZuid);
			IAMUtil.setCurrentUser(dummyUser);
			SecurityAction.transferViewToAdminForShareSupportDB(dbId, req);
			IAMUtil.setCurrentUser(currentUser);
			response.getWriter().println("Success");
			return null;
		}
		else if(action.equals("ADDFRMTFORMULACOL") || action.equals("DELFRMTFORMULACOL")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			if(action.equals("ADDFRMTFORMULACOL")) {
				Long formulaId = req.getRequiredLongParam("FORMULAID");
				Long colId = req.getRequiredLongParam("COLUMNID");
				ZDBAggregateFormula.updFormulaFrmtDepColumn(formulaId, colId);
			} else {
				Long formulaId = req.getRequiredLongParam("FORMULAID");
				ZDBAggregateFormula.delFormulaFrmtDepColumn(formulaId);
			}
			return null;
		}
		else if(action.equals("CLEANGLOBALNOTIFICATIONS")){
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZRDeleteNotifications","com.zoho.reports.global_notification.ZRDeleteNotifications"};
    		String repetitionInfo = "18,00_daily";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		}
		else if(action.equals("ADDOBJPROP") || action.equals("DELOBJPROP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String key = req.getRequiredParam("KEY");
			Long objId = req.getRequiredLongParam("OBJID");
			key = key.trim();
			String value = action.equals("ADDOBJPROP") ? req.getRequiredParam("VALUE").trim() : null;
			String sqlName = action.equals("ADDOBJPROP") ? "ZDBOBJPropsAdd" : "ZDBOBJPropsDel";
			boolean isDataSourceCheckRequired = action.equals("ADDOBJPROP") ? true : false;
			String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", key},{"VALUE", value},{"OBJID", objId.toString()}}, isDataSourceCheckRequired);
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
			ZDBCacheAPI.setConfigModified(objId, req);
			return null;
		}
		else if(action.equals("EnableCopyDB") || action.equals("DisableCopyDB") || action.equals("CheckCopyDBStatus")) {
			String dbName = req.getRequiredParam("DBNAME");
			String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME",dbName},{"OWNER_ZUID",ZDBSecurityAPI.getZUID()}});
			Long dbId = (Long) SQLQueryAPI.getFirstValue(sql, null);
			if(dbId == null) {
				throw new ZDBException(DB_NOT_PRESENT, null, null);
			}
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, "to change Copy DB  settings");
			Object[] dbDetails = ZDBCacheAPI.getDBConfig(dbId,req).getDBDetails();
			Boolean value = (Boolean)dbDetails[9];
			if(!action.equals("CheckCopyDBStatus")){
				value = action.equals("EnableCopyDB");
				updateDBFeatureStatus(value, dbId, req);
			}
			String resp = "Copy Database "+((!action.equals("CheckCopyDBStatus"))? "has been" : "is");
			resp += (value) ? " enabled" : " disabled";
			resp += " for shared/public users";
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("MIGRATEGA")) {
			String option = req.getRequiredParam("OPTION");
			long keyid = req.getRequiredLongParam("KEYID");
			long zuid= req.getRequiredLongParam("ZUID");
			Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuid), req);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
				if("CONNDBINFOID".equals(option)) {
					GoogleAnalyticsMigUtil.upgradeGAConnector(keyid, req);
					response.getWriter().println("Successfully Migrated");
				} else if ("DBID".equals(option)) {
					GoogleAnalyticsMigUtil.upgradeAllGAConnectorsInDB(keyid, req);
					response.getWriter().println("Successfully Migrated");
				} else if ("DOWNGRADE".equals(option)) {
					String msg = GoogleAnalyticsMigUtil.downgradeGA(req, zuid);
					response.getWriter().println(msg);
				}
			}catch (Exception ex) {
				throw ex;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
			}
			return null;
		}
		else if("MIGRATEZOHODESK".equals(action)) {
			String type = req.getRequiredParam("TYPE");
			String conndbInfoIds = req.getRequiredParam("CONNDBINFOIDS");
			Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				Long currTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Zoho Desk Migration started for conndbInfoIds" + conndbInfoIds);
				String[] connIds = conndbInfoIds.split(",");
				for(int i = 0; i < connIds.length; i++)	{
					Long connDBInfoId = Long.parseLong(connIds[i]);
					Long zuid = ConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
					Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid, req);
					ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
						
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
							String service = ConnectorUtil.getServiceName(connDBInfoId);
							Connector zc = ZRConnectorFactory.getConnector(ConnectorService.getByService(service).getGroup(), connDBInfoId, req);
							if("DOWNGRADEDESK".equals(type)) {
								zc.deleteConnector(2, req);
								ZServiceIntegUtil.addZServiceEntry(zuid,zc.dbInfo.getConnServiceName(),2,currTime);
							} else if ("ADDVALIDSERVICEENTRY".equals(type)) {
								ZServiceIntegUtil.addZServiceEntry(zuid,zc.dbInfo.getConnServiceName(),1,currTime);
							} else if ("ADDEXPIREDSERVICEENTRY".equals(type)) {
								ZServiceIntegUtil.addZServiceEntry(zuid,zc.dbInfo.getConnServiceName(),2,currTime);
							}
							return true;
						}
					}, null);
				}
			}
			catch(Exception ex) {
				logger.log(Level.SEVERE, "Zoho Desk Migration failed for conndbInfoIds "+conndbInfoIds+" for Exception {0}", new Object[] { ex });
				throw ex;
			}finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
			}
		}
		else if(action.equals("MIGRATECRM")) {
			String option = req.getRequiredParam("OPTION");
			long keyid = req.getRequiredLongParam("KEYID");
			long zuid= req.getRequiredLongParam("ZUID");
			Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuid), req);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
				if("CONNDBINFOID".equals(option)) {
					APIFactoryProvider.getZRGeneralUtil().doCRMConnMigration(keyid, req);
					response.getWriter().println("Successfully Migrated");
				} else if ("ZUID".equals(option)) {
					APIFactoryProvider.getZRGeneralUtil().changeZCRMV1toV2(req,zuid);
					response.getWriter().println("Successfully Migrated");
				}
			}catch (Exception ex) {
				throw ex;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
			}
			return null;
		}
		else if(action.equals("EnableDomainDB") || action.equals("DisableDomainDB") || action.equals("CheckDomainDBStatus")) {
			String resp = ZDBDomainAPI.enableDisableDBDomain(req, action);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CLEARSPECIFICCACHE")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long objId = req.getRequiredLongParam("OBJID");
			String msg = ZDBCacheAPI.removeFromCache(objId,req) ? "Successfully removed config from cache" : " No such config present";
			response.getWriter().println(msg);
			return null;
		}
		else if(action.equals("RELOADI18N")) {
			if(I18NAPI.initialize()) {
				response.getWriter().println("Successfully reloaded the I18N Messages");
			} else {
				response.getWriter().println("Check the devmode system property!!");
			}
			return null;
		}
		else if(action.equals("CLEARALLCACHE")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			ZDBCacheAPI.clearCache();
			response.getWriter().println("Successfully cleared all cache");
			return null;
		}
		else if(action.equals("KILLQUERY")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = killQuery(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("KILLRDBQUERY")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = killRDBQuery(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CONVERTTOREMOTE")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			StringBuilder sb = new StringBuilder();
			Long LocalDBID = Long.parseLong(req.getParameter("DBID"));
			Long conID = Long.parseLong(req.getParameter("CONID"));
			String rdbName = req.getParameter("RDBNAME");
			SQLQueryAPI.executeUpdate("ZDBUpdateServiceName", new Object[][] {{"DBID",LocalDBID},{"SERVICE","zdbintegremotedb"}}, null);
			sb.append("Service updated successfully <BR>");

			SQLQueryAPI.executeUpdate("ZDBAddDynamicFormulaProp", new Object[][] {{"DBID",LocalDBID}}, null);
			sb.append("DBProp for dynamic formula added. <BR>");
			ZDBCacheAPI.setDBConfigModified(LocalDBID,req);
			response.getWriter().println(sb.toString());
			return null;
		}
		else if(action.equals("EXPLAINRDBQUERY")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = explainRDBQuery(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CREATEINDEX")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = indexManipulation(req, true);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("DELETESRLMETAFORDBID")) {
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				new ZDBRequestHttpImpl(request);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				ZDBSRLUtil.deleteEntryFromSRLTableForDbId(dbId);
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Error while deleting srl meta for dbid::"+dbId, e);
				throw e;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);				
			}
			response.getWriter().println("SRL database entry from ZDBSRLTable is deleted for DBID");
		}
		else if(action.equals("DELETESRLMETAFORZUID")) {
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			RedisAPI.sadd(RedisConstants.GENERAL, "SRL_BLACKLIST_ZUIDS", zuid.toString());
			ArrayList<Long> completedDbIdList = new ArrayList<Long>();
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String qry = SQLQueryAPI.getSQLString("ZDBGetDBIDsFromZUID", new Object[][]{{"ZUID",zuid}});
				ArrayList<Long> dbIds = SQLQueryAPI.getAsList(qry, 1, new RptSQLAdapter(zsoid.toString()) );
				for(Long dbId : dbIds) {
					new ZDBRequestHttpImpl(request);
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
					ZDBSRLUtil.deleteEntryFromSRLTableForDbId(dbId);
					completedDbIdList.add(dbId);
					Thread.sleep(100);
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Error while deleting srl meta for zuid::"+zuid + " \nCompleted DBIDs so far::" + completedDbIdList.toString(), e);
				throw e;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);				
			}
			response.getWriter().println("SRL database entry from ZDBSRLTable is deleted for ZUID \nCompleted DBIDs so far::" + completedDbIdList.toString());
		}
		else if(action.equals("SRLREMZUIDFROMBLACKLIST")) {
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			try {
				RedisAPI.srem(RedisConstants.GENERAL, "SRL_BLACKLIST_ZUIDS", zuid.toString());
				response.getWriter().println("Removed ZUID Successfully");
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Error while deleting srl black list dbid from redis ZUID::"+zuid, e);
				throw e;
			}
		}
		else if(action.equals("COMPUTEMETADBID")) {
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				new ZDBRequestHttpImpl(request);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				ZDBSRLUtil.updateColTypeBasedOnSubType(dbId);
			} catch(Exception e) {
				throw e;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);				
			}
			response.getWriter().println("SRL meta computed successfully for the DBID");
		}
		else if(action.equals("CREATEUSERPKCOL")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long colId = req.getOptionalLongParam("COLUMNID");
			Long tableObjid = req.getOptionalLongParam("TABLEOBJID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(tableObjid);
				DesignViewController.addNewPKColumn(colId, tableObjid, req);
			} catch(Exception e) {
				throw e;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);				
			}
			response.getWriter().println("Created User PK Column Successfully");
		}
		else if(action.equals("REMOVEUSERPKCOL")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long colId = req.getOptionalLongParam("COLUMNID");
			Long tableObjid = req.getOptionalLongParam("TABLEOBJID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(tableObjid);
				DesignViewController.removePKColumn(colId, tableObjid, req);
			} catch(Exception e) {
				throw e;
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);				
			}
			response.getWriter().println("Removed User PK Column Successfully");
		}
		else if(action.equals("PKFKCHECKPHYSICALLOOKUP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = newPhysicalLookupPossibilityCheck(req);
			response.getWriter().println(resp);
			return null;
			}
		else if(action.equals("PHYLOOKUPCONVCHECK")) {
				ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
				String resp = physicalLookupConversionCheckForUsers(req);
				response.getWriter().println(resp);
				return null;
			}
		else if(action.equals("RESTOREMULTIPLEDB")) {
			String[] dbIds = req.getParameterValues("DBIDS");
			long zuId = Long.parseLong(req.getRequiredParam("ZRZUID"));
			ZDBMetaDataAPI.restoreMultipleDBs(dbIds, zuId, req);
			response.getWriter().println("DB's restored successfully !!!");
		}
		else if(action.equals("RESTOREMULTIPLEOBJECTS")) {
			String[] objIds = req.getParameterValues("OBJECTIDS");
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBMetaDataAPI.restoreMultipleViews(objIds, dbId, req, true);
			response.getWriter().println("Views restored successfully !!!");
		}
		else if(action.equals("REMOVEINDEX")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = indexManipulation(req, false);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("ADDPARTITIONCOL")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = ColDBAdminUtil.addVWPartitioningData(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("REMOVEPARTITIONCOL")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = ColDBAdminUtil.removeVWPartitioningData(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("TABLEINFOFETCH")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = tableInfoForIndex(req);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CREATEMULTICOLUMNINDEX")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = multiIndexManipulation(req, true);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("REMOVEMULTICOLUMNINDEX")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = multiIndexManipulation(req, false);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CONTENTCACHEINFO")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			ZDBContentCacheAPI.printInfo(response.getWriter());
			return null;
		}
		else if(action.equals("SERVICEQUALITY")) {
			RedisStats.serviceQuality(response.getWriter());
			return null;
		}
		else if(action.equals("OVERALLSTATS")) {
			RedisStats.overallStats(response.getWriter());
			return null;
		}
		else if(action.equals("TOPUSERS")) {
			int limit = Integer.parseInt(req.getRequiredParam("LIMIT"));
			RedisStats.topUsersDisplay(response.getWriter(), limit);
			return null;
		}
		else if(action.equals("PREGENSTATUS")) {
			long min = Long.parseLong(req.getRequiredParam("MIN"));
			long max = Long.parseLong(req.getRequiredParam("MAX"));
			RedisStats.printPregenStatus(response.getWriter(), min, max);
			return null;
		}
		else if(action.equals("PREGENEXCEPTIONS")) {
			RedisStats.printPregenExceptions(response.getWriter());
			return null;
		}
		else if(action.equals("PREGENSPEEDSTATS")) {
			String date = req.getRequiredParam("DATE");
			response.getWriter().append(RedisStats.printPregenSpeedStats(date));
			return null;
		}
		else if(action.equals("INFO")) {
			RedisStats.info(response.getWriter());
			return null;
		}
		else if(action.equals("GETDATES")) {
			RedisStats.getDates(response.getWriter());
			return null;
		}
		else if(action.equals("AVAILABLEDATES")) {
			RedisStats.availableDates(response.getWriter());
			return null;
		}
		else if(action.equals("CLUSTERBASEDSTATS")) {
			String date = req.getRequiredParam("DATE");
			RedisStats.printClusterBasedStats(response.getWriter(),date);
			return null;
		}
		else if(action.equals("ZUIDBASEDSTATS")) {
			String id = req.getRequiredParam("ZUID");
			int type = Integer.parseInt(req.getRequiredParam("TYPE"));
			if(type == 0) {
				response.getWriter().append(RedisStats.zuIdOrDBIDBasedStats(id,"_ZUIDBASED_"));
			} else {
				response.getWriter().append(RedisStats.zuIdOrDBIDBasedStats(id,"_DBIDBASED_"));
			}
			return null;
		}
		else if(action.equals("REDISCHARTS")) {
			response.getWriter().append(RedisCharts.process(req.getParam("ACTION"), req.getParam("INPUT")));
			return null;
		}
		else if(action.equals("DATEBASEDSTATS")) {
			String date = req.getRequiredParam("DATE");
			RedisStats.dateBasedStats(response.getWriter(),date);
			return null;
		}
		else if(action.equals("APPSERVERBASEDSTATS")) {
			String date = req.getRequiredParam("DATE");
			RedisStats.appServerBasedStats(response.getWriter(),date);
			return null;
		}
		else if(action.equals("HOURBASEDSTATS")) {
			String date = req.getRequiredParam("DATE");
			RedisStats.hourBasedStats(response.getWriter(),date);
			return null;
		}
		else if(action.equals("SLOWQUERYSTATS")) {
			String date = req.getRequiredParam("DATE");
			RedisStats.printSlowQueryStats(response.getWriter(),date);
			return null;
		}
		else if(action.equals("LONGTHREADS")) {
			String input = req.getRequiredParam("INPUT");
			RedisStats.displayPendingThreads(response.getWriter(), input);
			return null;
		}
		else if(action.equals("DELETEABANDONEDTHREADS")) {
			String appConstant = req.getRequiredParam("APPCONSTANT");
			response.getWriter().append(RedisStats.deleteAppServerConstant(appConstant));
			return null;
		}
		else if(action.equals("REDISCONSOLE")) {
			String input = req.getRequiredParam("INPUT");
			response.getWriter().append(RedisStats.console(input));
			return null;
		}
		else if(action.equals("BUILDDETAILS")) {
			ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
			response.getWriter().append(RedisStats.buildDetails(zdbreq));
			return null;
		}
		else if(action.equals("REDISCACHESTATS")) {
			String buildVersion = req.getRequiredParam("BUILDVERSION");
			ZDBContentCacheAPI.printInfoUsingRedis(req, response.getWriter(),buildVersion);
			return null;
		}
		else if(action.equals("CLEARALLREDISCACHE")) {
			response.getWriter().append(RedisStats.clearCache(true,true));
			return null;
		}
		else if(action.equals("CLEAROLDREDISCACHE")) {
			boolean isForce = req.getBooleanParam("ISFORCE",false);
			response.getWriter().append(RedisStats.clearCache(false,isForce));
			return null;
		}
		else if(action.equals("CLEARDATESTATS")) {
			String key = req.getRequiredParam("KEY");
			response.getWriter().append(RedisStats.clearStats(key));
			return null;
		}
		else if(action.equals("REDIS_CACHE_MANIPULATION")) {
			response.getWriter().append(RedisStats.cacheManipulations(req.getRequiredParam("ACTION"),req.getRequiredParam("INPUT")));
			return null;
		}
		else if(action.equals("REMOTEDBCACHINGMANAGER")) {
			response.getWriter().append(RemoteDBCachingManager.changeCacheSettings(req,req.getRequiredLongParam("DBID"),req.getRequiredBooleanParam("CACHING_STATUS").booleanValue(),req.getOptionalIntParam("TTL")));
			return null;
		}
		else if(action.equals("ADVENGINEUSERMOVEMENTTASK"))
		{
			Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				Object cid = SQLQueryAPI.getFirstValue("GetCustomeridFromzsoid", new Object[][] {{"ZSOID", Long.valueOf(Long.parseLong(SHAREINFONAMESPACEZSOID))}}, null);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal((cid));
				DefaultTaskInputParams dtIp = null;				
	    		String[] task_name_class = {"UserMovementTask","com.adventnet.zoho.db.redis.UserMovementTask"};
	    		String repetitionInfo = "5,30_daily";
	    		OptCalendarProps ocrp=null;
    	    	MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true, Long.valueOf(Long.parseLong(SHAREINFONAMESPACE)), ocrp);
    	    	OptJobProps ojp = APIFactoryProvider.getOptJobProps();
    	    	ojp.setTxnTimeOut(-1);
    	    	ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    			return null;
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Error While performing ADVENGINEUSERMOVEMENTTASK", e);
			}
			finally {
    			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
    		}
			return null;
			
		}
		else if(action.equals("ADDOLDDFSFILEENCRYPTIONSCHEDULE")){
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZREncryptOldDFSFiles","com.adventnet.zoho.db.dfs.ZREncryptOldDFSFiles"};
    		String repetitionInfo = "30_Minutes";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} 
		else if(action.equals("ADDCURRENTDATEMIGRATIONSCHEDULE")){
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZRMaterializedCurDtColToOnTheFly","com.adventnet.zoho.db.importutil.ZRMaterializedCurDtColToOnTheFly"};
    		String repetitionInfo = "1_hours";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} else if(action.equals("ADDEMAILINDEXINGDETAILSSCHEDULE")){
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZREmailIndexingDetailsSchedule","com.adventnet.zoho.db.sqltable.ZREmailIndexingDetailsSchedule"};
    		String repetitionInfo = "6_hours";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} 
		else if(action.equals("GETOFFLINECUSTOMERSTASK")){
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZDBOfflineCustomerInfo","com.adventnet.zoho.db.offline.ZDBOfflineCustomerInfo"};
    		String repetitionInfo = "9,0_monthly_1";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} else if(action.equals("UPDATELASTACCESSTIMEOFNONPAIDACCOUNTS")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZRNonPaidUsers","com.adventnet.zoho.db.nonpaidusers.ZRNonPaidUsers"};
    		String repetitionInfo = "6,00_daily";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} else if(action.equals("MARKINACTIVEUSERSTASK")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZRMarkInactiveUsersTask","com.adventnet.zoho.db.delete.ZRMarkInactiveUsersTask"};
    		String repetitionInfo = "720_weekly_7";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		}
		else if(action.equals("GETCLUSTERS")) {
			RedisStats.getClusters(response.getWriter(),req.getParam("ACTION"));
			return null;
		}
		else if(action.equals("DELETEPATTERN")) {
			String pattern = req.getRequiredParam("PATTERN");
			response.getWriter().append(RedisStats.patternManipulations(pattern));
			return null;
		}
		else if(action.equals("GETSLOWMETAQUERIES")) {
			String date = req.getRequiredParam("DATE");
			response.getWriter().append(RedisAPI.get(RedisConstants.STATS, date + "SLOW_METADATA_QUERIES_PROCESSED"));
			return null;
		}
		else if(action.equals("GETPHANTOMINFO")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"PhantomStatsSchedule","com.zoho.reports.framework.phantomjs.PhantomStatsSchedule"};
    		String repetitionInfo = "6,00_daily";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			return null;
		} 
		else if(action.equals("GETLOGFILE")) {
			String fileName = request.getParameter("FILENAME");
			int lastSubDirIndex = fileName.lastIndexOf('/');
			String subDirPath = "";
			if(lastSubDirIndex > 0) {
				subDirPath = "/" + fileName.substring(0, lastSubDirIndex);
				fileName = fileName.substring(lastSubDirIndex + 1);
			}
			File parentFile = new File(ZDBContentCacheAPI.CACHEDIFF_FILE_DIR+subDirPath);
			String fname = ZDBContentCacheAPI.CACHEDIFF_FILE_DIR+subDirPath+"/"+fileName;
			File f = new File(fname);
			if(! f.getParentFile().getCanonicalPath().equals(parentFile.getCanonicalPath())) {
				throw new ZDBException(ZDBCommonErrorCodes.ACCESS_DENIED, null, null);
			}
			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
			ZDBFileUtil.sendFile(request, response, fname);
			return null;
		}
		else if(action.equals("GETFULLPROCLIST")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			req.setAttribute("SCHEMANAME","mysql");
			ZopeInteg zi = new ZopeInteg(req);
			String res = zi.getFullProcessList();
			response.getWriter().println(res);
			return null;
		}
		else if(action.equals("ANALYZETABLE")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			req.setAttribute("TABLENAME",req.getRequiredLongParam("TABLENAME"));
			String sql = SQLQueryAPI.getSQLString("ZDBGetDBIDFromTableId",null, new Object[][]{{"TABLEID", req.getRequiredLongParam("TABLENAME")}});
			Object dbId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(req.getRequiredLongParam("TABLENAME")));
			ZopeInteg zi = new ZopeInteg(req);
			String res = zi.analyzeTable(dbId);
			response.getWriter().println(res);
			return null;
		}
		else if(action.equals("ENABLEAUTOREFQUERYTABLE")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String masterIdAndCluster = req.getRequiredParam("MASTERIDANDCLUSTER");
			if(masterIdAndCluster.equalsIgnoreCase("enable")) {
				String qryToReqDetToConctMastOrSlave = SQLQueryAPI.getSQLString("ZDBQryToGetMasterIdAndClusterIp", new Object[][] {{}}, true);
				ArrayList<Object[]> zuIdsAndClusterDetInQueueForRefresh = SQLQueryAPI.getAsListOfArray(qryToReqDetToConctMastOrSlave,SQLQueryAPI.getJbossDBAdapter());
				for(Object[] masterIdAndclusterDet :zuIdsAndClusterDetInQueueForRefresh) {
					String clusterDet = String.valueOf(masterIdAndclusterDet[0]);
					String masterId = String.valueOf(masterIdAndclusterDet[1]);
					ZDBSchedulerUtil.updateSchedule(masterId.concat("_").concat(clusterDet), "java.lang.String", "2_Minutes", AUTO_REFRESH_QT_SCHEDULER, true, Long.valueOf(req.getZUID()),null);
				}
			}
			else {
				ZDBSchedulerUtil.updateSchedule(masterIdAndCluster, "java.lang.String", "2_Minutes", AUTO_REFRESH_QT_SCHEDULER, true, Long.valueOf(req.getZUID()),null);
			}
			return null;
		}
		else if(action.equals("ENABLESRLUPDATERSCHEDULER")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String[] SRL_UPDATER_SCHEDULER = {"ZDBSRLUpdaterScheduler", "com.adventnet.zoho.db.srl.ZDBSRLUpdaterTask", "CLUSTERIP"};
			String qryToReqDetToConctMastOrSlave = SQLQueryAPI.getSQLString("ZDBQryToGetMasterIdAndClusterIp", new Object[][] {{}}, true);
			ArrayList<Object[]> zuIdsAndClusterDetInQueueForRefresh = SQLQueryAPI.getAsListOfArray(qryToReqDetToConctMastOrSlave,SQLQueryAPI.getJbossDBAdapter());
			for(Object[] masterIdAndclusterDet :zuIdsAndClusterDetInQueueForRefresh) {
				String clusterDet = String.valueOf(masterIdAndclusterDet[0]);
				String masterId = String.valueOf(masterIdAndclusterDet[1]);
				ZDBSchedulerUtil.updateSchedule(masterId.concat("_").concat(clusterDet), "java.lang.String", "720_weekly_7", SRL_UPDATER_SCHEDULER, true, Long.valueOf(req.getZUID()),null);
			}
			return null;
		}
		else if(action.equals("PREGENCLUSTERSQUEUETASK")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			PregenUtil.addPregenClusterQueueTasks();
			return null;
		}
		else if(action.equals("PHYSICALLOOKUPMIGCLUSTERADDITION")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			PhysicalLookupMigrationTask.addPhyLookupMigSchedulerForCluster();
			return null;
		}
		else if(action.equals("DATAMIGCLUSTERADDITION")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			DataMigrationDailyTask.addDataMigrationDailySchedulerForCluster();
			return null;
		}
		else if(action.equals("HITSELECTQUERY")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			req.setAttribute("SCHEMANAME",req.getRequiredParam("SCHEMANAME"));
			req.setAttribute("SELQRY",req.getRequiredParam("SELQRY"));
			req.setAttribute("KILLTIME",req.getRequiredLongParam("KILLTIME"));
			ZopeInteg zi = new ZopeInteg(req);
			String res = zi.hitSelectIntoOutFileQuery();
			response.getWriter().println(res);
			return null;
		}
		else if(action.equals("HITVWSELECTQUERY")){
			ColDBAdminUtil.getResultAsHTML(req, response);
			return null;
		}
		else if (action.equals("VERSIONCHECK")){
			response.getWriter().println(checkVersionChange(req));
			return null;
		} else if ("SLOWQUERIESFETCH".equals(action)){
			SlowQueryLogFetcher.sendLogs(req, response);
			return null;
		} else if(action.equals("UPDZDBQTTABLE")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String resp = updateZDBQtTable(req);
			response.getWriter().println(resp);
			return null;
		} else if(action.equals("ADDSAMPLEDBCOLUPDSCHEDULER")) {
			addSampleDBDateColUpdateScheduler(req);
			response.getWriter().println("Successfully sample DB column update scheduler added!!");
			return null;
		} else if(action.equals("ADDINSTANTSYNCMONITOR")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ZRINSTSYNCMONITOR","com.zoho.reports.connector.instantsync.ZRInstantSyncMonitor"};
    		String repetitionInfo = "1_Minutes";
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			response.getWriter().println("Successfully Instant Sync Monitor scheduler added!!");
			return null;
		}
		else if("CRMINSTANTOFFSETRESET".equals(action)) {
			int partition = req.getRequiredIntParam("PARTITION");
			Long offSet = req.getRequiredLongParam("OFFSET");
			APIFactoryProvider.getZRGeneralUtil().commitOffset("ZCrmToReports", "reports", partition, offSet);
		} else if(action.equals("ADDCONNFAILALERTSCH")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ConnectorFailAlertSchTask","com.zoho.reports.connector.ConnectorFailAlertSchTask"};
    		String repetitionInfo = req.getParam("SCHNAME") == null ? "1_hours" : req.getParam("SCHNAME");
			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, false);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			response.getWriter().println("Successfully ADDCONNFAILALERTSCH scheduler added!!");
			return null;
		} else if(action.equals("RESERVE_IFMA_COMMON_SPACE")) {
			InitialSetup.createImportFromEmailNameSpace();
			response.getWriter().println("Successfully Import From Email common space created");
			return null;
		} else if(action.equals("ADDRECEIVEMAILATTCHMENT_SCHEDULER")) {
			addReceiveMailAttchmentScheduler();
			response.getWriter().println("Successfully Import From Email Attachment Monitor scheduler added!!");
			return null;
		}
		else if(action.equals("ADDDKIMRECORD_REFRESH_SCHEDULER")) {
			ZRDKIMConfigurationUtil.addDKIMStatusRefreshScheduler();
			response.getWriter().println("Successfully DKIMRECORD_REFRESH_SCHEDULER added!!");
			return null;
		}else if(action.equals("GETOBJINFO")){
			String dbids = req.getParameter("DBIDS");
			Long zuid = req.getRequiredLongParam("ZUID");
			if(dbids == null) {
				dbids = getDBIdsFromZUIds(zuid);
			}
			if(!dbids.equals("")) {
				String[] dbIdsStrArr = dbids.split(",");
			    Long[] dbIdsLongArr = new Long[dbIdsStrArr.length];
			    for(int i=0;i<dbIdsStrArr.length;i++)
			    {
			    	dbIdsLongArr[i]= Long.valueOf(dbIdsStrArr[i]);
			    }
			    String objlist = getOBJListForAnUser(dbIdsLongArr, zuid, req);
				response.getWriter().println(objlist);
			}
			else {
					response.getWriter().println("Databases are not found");
					}
			return null;
			}else if(action.equals("ADMINTAKEOVER")) {
				Long dbId = req.getRequiredLongParam("DBTOCOPY");
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()), req);
				if(zsoId.longValue() == -9753L){
					throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED);
				}
				ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req); 
				ArrayList<Connector> connList = ZDBCopyDBUtil.handleAdminTakeOverSchForAllConnsInDB(req,dbId);
				ZDBAdminTakeOverScheduler adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
				try{
				adminTakeOverScheduler.validate(req);
				adminTakeOverScheduler.schedule(req);
				addDBProps("ENABLE_ADMINTAKEOVER", "false", dbId, req);
				response.getWriter().print("Admin Take-over successfully scheduled!");
				}catch(ZDBException e1){
					adminTakeOverScheduler.adminTakeOverScheduleFailureOperations(req);
					for(Connector connNew : connList){
						connNew.adminTakeOverScheduleFailureOperations(req);
					}
				response.getWriter().print(e1.getMsgForClient(req));
				}
				return null;
			}else if(action.equals("ADMINTAKEOVERFROMEXP")) {
				Object oldThreadLocal = null;
				Long dbId = req.getRequiredLongParam("DBTOCOPY");
				Long zuId = req.getZUID();
				Long adminZuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
				try{
				if(ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)){
					ArrayList<Object[]> oldAdminUsers = ZRDBUserUtil.getUserSharedUserDetails(dbId, adminZuId, zuId, req);
					ArrayList<String> emailIds = new ArrayList<String>();
					for(Object[] userDetail : oldAdminUsers){
						emailIds.add(userDetail[0].toString());
					}
					ZohoSuiteHandlerUtil.throwIfUserNotAllowedToAdd(zuId, emailIds, req);
				}
				}catch(ZDBException e){
					response.getWriter().print(e.getMsgForClient(req));
					throw e;
				}
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
				if(zsoId.longValue() == -9753L){
					throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED);
				}
				if(!ZDBCopyDBUtil.isAdminTakeOverAllowedForUser(dbId, req)){
					throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED, null, null);
				}
				ArrayList<Connector> connList = ZDBCopyDBUtil.handleAdminTakeOverSchForAllConnsInDB(req,dbId);
				ZDBAdminTakeOverScheduler adminTakeOverScheduler = null;
				try{
				oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
				adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
				adminTakeOverScheduler.schedule(req);
				addDBProps("ENABLE_ADMINTAKEOVER", "false", dbId, req);
				if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
					ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
					ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "WORKSPACENAME", ZDBCacheAPI.getDBConfig(dbId, req).getDBName());				
				}
				response.getWriter().print("Admin Take-over successfully scheduled. It will take some time and you will be notified through e-mail once completed.");
				}
				catch(ZDBException e1){
					adminTakeOverScheduler.adminTakeOverScheduleFailureOperations(req);
					for(Connector connNew : connList){
						connNew.adminTakeOverScheduleFailureOperations(req);
					}
					response.getWriter().print(e1.getMsgForClient(req));
				}
				finally{
		    		try {
		    			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
		    		}
		    		catch (Exception e) {
					}
				}
				return null;
			}else if(action.equals("ACCOUNTTAKEOVER")) {
				Long oldZuId=req.getRequiredLongParam("OLDZUID");
				Long newZuId=req.getRequiredLongParam("NEWZUID");
				Long confirm=req.getOptionalLongParam("confirm");
				Long oldZsoId=ZDBServiceOrgAPI.getSuperAdminsZsoid(oldZuId);
				Long newZsoId= ZDBServiceOrgAPI.getSuperAdminsZsoid(newZuId);
				boolean noSchemaUser = (newZsoId==null || newZsoId.longValue() == -9753L);
				if(confirm==null){
					Map<String, Object> oldUserPlanDetails=ZDBPaymentAPI.getCurrentPlanDetails(oldZuId, req);
					Object newUserPlan="- No Schema User -";
					Object newUserPlanIsTrail = false;
					boolean isNewOwnerInPaidPlan=false;
					boolean isNewOwnerHasWorkspace=false;
					if(!noSchemaUser){
						Map<String, Object> newUserPlanDetails=ZDBPaymentAPI.getCurrentPlanDetails(newZuId, req);
						newUserPlan=newUserPlanDetails.get("USERPLAN");
						newUserPlanIsTrail = newUserPlanDetails.get("ISTRIAL");
						boolean newUserIsInFree= ZDBPaymentAPI.isFreePlan(newZuId, req);
						isNewOwnerInPaidPlan=(newUserIsInFree || (Boolean)newUserPlanIsTrail)?Boolean.FALSE:Boolean.TRUE;
						String dbIdsSQL=SQLQueryAPI.getSQLString("ZDBGetAllActiveDBsForUser", new Object[][]{{"OWNER_ZUID", newZuId}});
						List dbIds= SQLQueryAPI.getAsList(dbIdsSQL, 1, new RptSQLAdapter(newZsoId.toString()));
						isNewOwnerHasWorkspace=dbIds.size()>0;
					}
					String oldAdminIntegServiceListQry= SQLQueryAPI.getSQLString("ZAIntegrationServiceAvailableForUser", new Object[][]{{"INTEGLIST", ZDBMetaDataAPI.integServiceList()}, {"ZUID", oldZuId}});
					List integServiceDBs=SQLQueryAPI.getAsList(oldAdminIntegServiceListQry, 1, new RptSQLAdapter(oldZsoId.toString()));
					boolean isOldOwnerHasIntegService=integServiceDBs.size()>0;
					Object oldUserPlan=oldUserPlanDetails.get("USERPLAN");
					Object oldUserPlanIsTrail = oldUserPlanDetails.get("ISTRIAL");
					HashMap<Object,Object> hm=new HashMap<Object,Object>();
					if(noSchemaUser){
						hm.put("NEWZSOID","-----");
					}else{
						hm.put("NEWZSOID",newZsoId);
					}
					hm.put("OLDZUID",oldZuId);
					hm.put("OLDZSOID",oldZsoId);
					hm.put("NEWZUID",newZuId);
					hm.put("NEWUSERPLAN",newUserPlan);
					hm.put("NEWUSERPLANISTRIAL",newUserPlanIsTrail);
					hm.put("OLDUSERPLAN",oldUserPlan);
					hm.put("STATUS","true");
					if(isNewOwnerInPaidPlan){
						hm.put("STATUS","false");
						hm.put("ErrorMessage","New Admin is in Paid Plan");
					}
					if(oldZuId.equals(newZuId)){
						hm.put("STATUS","false");
						hm.put("ErrorMessage","New Admin and Old admin have same ZuIds");
					} else if(isNewOwnerHasWorkspace){
						hm.put("STATUS","false");
						hm.put("ErrorMessage","New Admin contains workspace");
					}else if(isOldOwnerHasIntegService){
							hm.put("STATUS","false");
							hm.put("ErrorMessage","Old Admin contains integ service.");
					}
					if((Boolean)oldUserPlanIsTrail){
						boolean isOwnerInZohoOneOrg = ZohoSuiteHandlerUtil.isZohoSuiteUser(oldZuId);
						if(!isOwnerInZohoOneOrg){
							hm.put("STATUS","false");
							hm.put("ErrorMessage", "Old admin cannot be in Trial Plans");
						}
					}
					return WebViewAPI.sendResponse(request, response, true, null, hm);
				}
				else{
					if(!noSchemaUser){
						boolean isNewOwnerInTrial = ZDBTrialUser.isTrialUser(newZuId, req);
						if(isNewOwnerInTrial){
							boolean isTrialCancelled = ZDBStoreActions.cancelTrial(newZuId, newZsoId, req);
							if(!isTrialCancelled){
								response.getWriter().print("Error occurred - Check support mail or logs for more info");
								return null;
							}	
						}
					}
					ZDBSecurityAPI.accountTakeOver(oldZuId,newZuId);
					response.getWriter().print("Account Take Over done");
				}
			} else if(action.equals("QARESULTUPLOADSCHEDULE")) {
				DefaultTaskInputParams dtIp = null;
    		    String[] task_name_class = {"QAResultUploadSchedule","com.adventnet.zoho.db.qa.QAResultUploadSchedule"};
    			String repetitionInfo = "5_Minutes";
    			MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
    			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
    			ojp.setTxnTimeOut(-1);
    			ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			} else if(action.equals("SYNCUSER")) {
				Long zsoId = req.getRequiredLongParam("ZSOID");
				ZDBServiceOrgAPI.syncUserList(zsoId);
			}else if(action.equals("GETORGUSERINFO")) {
				Long zsoId = req.getRequiredLongParam("ZSOID");
				boolean isZuId = false;
				isZuId = (zsoId.longValue()==ZDBServiceOrgAPI.getAndValidateZuid(zsoId).longValue())?true:false;
				zsoId = isZuId?ZDBServiceOrgAPI.getIfZsoIdExist(zsoId):zsoId;
				Boolean status = ZDBServiceOrgAPI.isServiceOrgExist(zsoId);
				String orgName = ZDBServiceOrgAPI.getServiceOrgName(zsoId);
				Iterator<ServiceOrgMember> memberIterator = ZDBServiceOrgAPI.getMembers(zsoId);
				long adminsZuId=ZDBServiceOrgAPI.getSuperAdmin(zsoId);
				String adminsEmailId = ZDBZIDUtil.getEmailIdFromZUID(adminsZuId);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("orgName",orgName);
				hm.put("SuperAdminsEmailId",adminsEmailId);
				hm.put("SuperAdminsEmailIdZuId",adminsZuId);
				JSONArray jsonArray = new JSONArray();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				while(memberIterator.hasNext()) {
					ServiceOrgMember member = memberIterator.next();
					Long userZuid = member.getZUID();
					JSONObject jsobj = new JSONObject();
					jsobj.put("userEmail",ZDBZIDUtil.getEmailIdFromZUID(userZuid.longValue()));
					jsobj.put("userZuid",userZuid);
					jsobj.put("isAdmin",member.isAdmin());
					jsobj.put("isActive",member.isActive());
					jsobj.put("userRole",member.getUserRole());
					jsobj.put("createdTime",dateFormat.format(new Date(member.getCreatedTime())));
					jsonArray.put(jsobj);
				}
				hm.put("OrgList", jsonArray);
				adminsEmailId = ZDBZIDUtil.getEmailIdFromZUID(adminsZuId);
				String sql = SQLQueryAPI.getSQLString("ZDBUserListInfo", new Object[][]{{"ZUID", Long.valueOf(adminsZuId)}});
				List usrlst = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
				JSONArray userList = new JSONArray();
				for(int i=0 ; i<usrlst.size() ; i++){
					Object[] lst = (Object[]) usrlst.get(i);
					JSONObject jsobj = new JSONObject();
					jsobj.put("userEmail",lst[0]);
	                jsobj.put("Status",lst[1]);
	                jsobj.put("ZuId",lst[2]);
	                String zaidstr = (String) lst[3];
	                String dmn = ZDBDomainAPI.getDomainNameFromZAID(zaidstr);
	                if(dmn == null){
	                	dmn = req.getDomainName();
	              	}
	                jsobj.put("DomainName",dmn);
	                userList.put(jsobj);
	              }
				hm.put("UserList", userList);
				return WebViewAPI.sendResponse(request, response, true, null, hm);
			}else if(action.equals("GETMULTIPLEORGINFO")) {
				JSONArray jsonArray = new JSONArray();
				HashMap<String, Object> respMap = new HashMap<String, Object>();
				Long zsoId = req.getRequiredLongParam("ZSOID");
				boolean isZuId = false;
				isZuId = (zsoId.longValue()==ZDBServiceOrgAPI.getAndValidateZuid(zsoId).longValue())?true:false;
				if(isZuId) {
					List<ServiceOrg> serviceOrgs = ZDBServiceOrgAPI.getOrgListForUSer(zsoId);
					for(int org=0; org<serviceOrgs.size(); org++) {
						long orgAdminZuid = serviceOrgs.get(org).getCreatedBy();
						if(zsoId.longValue() == orgAdminZuid) {
							long serviceOrgZsoId = serviceOrgs.get(org).getZSOID();
							jsonArray.put(serviceOrgZsoId);
						}
					}
				}
				respMap.put("ORGLIST",jsonArray);
				return WebViewAPI.sendResponse(request, response, true, null, respMap);
			}else if(action.equals("CLOSEORG")) {
				Long zsoId = req.getRequiredLongParam("ZSOID");
				ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance();
				serviceOrgAPI.closeServiceOrg(AccountsConstants.ServiceOrgType.REPORTS.getType(), zsoId);
				response.getWriter().print("Success");
				return null;
			}else if(action.equals("GETUSERDEFAULTORGSPACE")) {
				Long userZuId = req.getRequiredLongParam("ZUID");
				String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(userZuId);
				response.getWriter().print(defaultSpace);
				return null;
			}else if(action.equals("GETORGSDEFSPACEUSERS")) {
				Long zsoId = req.getRequiredLongParam("ZSOID");
				String propVal = ZRDefaultOrgSpaceUtil.getServiceOrgProperties(zsoId, "zreports_soid_defaultnamespaceusers_prop");
				response.getWriter().print(propVal);
				return null;
			}else if(action.equals("UPDATEDEFAULTSPACEFORUSER")) {
				Long zsoId = req.getRequiredLongParam("ZSOID");
				Long zuId = req.getRequiredLongParam("ZUID");
				boolean moveData = req.getRequiredBooleanParam("MOVEDATA");
				if(moveData) {
					ZRDefaultOrgSpaceUtil.updateDefaultSpaceForUser(zuId, zsoId);
				}else {
					ZRDefaultOrgSpaceUtil.setDefaultSpaceForUser(zuId, zsoId);
				}
				response.getWriter().print("Success");
				return null;
			}else if(action.equals("CLEARTICKETCACHE")) {
				String sName = IAMProxy.getInstance().getCurrentServiceName();
				IAMUtil.clearTicketCache(req.request, sName);
				response.getWriter().println("cache cleared for "+sName);
			}
			else if(action.equals("REMOVEUSERFROMORGPROP")) {
	    		Long zsoId=req.getRequiredLongParam("ZSOID");
	    		Long zuId=req.getRequiredLongParam("ZUID");
	    		ZRDefaultOrgSpaceUtil.removeUserFromServiceOrgProps(zsoId, zuId, "zreports_soid_defaultnamespaceusers_prop");
	    		response.getWriter().print("Success");
	    		return null;
	    	}
			else if(action.equals("UPDATESERVICEORGPROP")) {
				Long zsoId=req.getRequiredLongParam("ZSOID");
				String propValue = req.getRequiredParam("PROPVALUES");
				ZRDefaultOrgSpaceUtil.updateServiceOrgProperties(zsoId,"zreports_soid_defaultnamespaceusers_prop",propValue);
				response.getWriter().print("Success");
				return null;
			}
			else if(action.equals("SHOWSTOREDDETAILSINORG")){ 
				HashMap<String, Object> respMap = new HashMap<String, Object>();
				Long zsoId = req.getRequiredLongParam("ZSOID");
				Long zuId = req.getRequiredLongParam("ZUID");
				String dbListQry = SQLQueryAPI.getSQLString("ZDBListFromZUID", null, new Object[][]{{"OWNER_ZUID",zuId}});
				ArrayList<Object[]> dbList  = SQLQueryAPI.getAsListOfArray(dbListQry, new RptSQLAdapter(zsoId+""));
				JSONArray dbListArray = new JSONArray();
				for(int i =0; i< dbList.size(); i++) {
					Object[] dbDet = dbList.get(i);
					String dbidstr = String.valueOf(dbDet[0]);
					JSONObject jsobj = new JSONObject();
					jsobj.put("databasename", dbDet[1]);
					jsobj.put("createdtime", dbDet[2]);
					jsobj.put("status", dbDet[3]);
					jsobj.put("id", dbidstr);
					dbListArray.put(jsobj);
				}
				String userListQry = SQLQueryAPI.getSQLString("ZDBUserListInfo", new Object[][]{{"ZUID", zuId}});
				ArrayList<Object[]> usrlst = SQLQueryAPI.getAsListOfArray(userListQry, new RptSQLAdapter(zsoId.toString()));
				JSONArray userListArray = new JSONArray();
				for(int i =0; i< usrlst.size(); i++) {
					Object[] dbDet = usrlst.get(i);
					JSONObject jsobj = new JSONObject();
					jsobj.put("mailid", dbDet[0]);
					jsobj.put("status", dbDet[1]);
					jsobj.put("userzuid", dbDet[2]);
					userListArray.put(jsobj);
				}
				respMap.put("DBINFOLIST",dbListArray);
				respMap.put("USERINFORLIST",userListArray);
				return WebViewAPI.sendResponse(request, response, true, null, respMap);
			}
			else if(action.equals("EDITCONTROLLERIP")) {
				int nodeId = req.getRequiredIntParam("CONTROLLERID");
				String controllerIP = req.getParameter("CONTROLLERIP");
				String res = editControllerIP(controllerIP,nodeId);
				response.getWriter().print(res);
			}
			else if(action.equals("ADDNEWCONTROLLERIP")) {
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String controllerType  = req.getRequiredParam("CONTROLLERTYPE");
				String res = addNewController(controllerIP,controllerType);
				response.getWriter().print(res);
			}
			else if(action.equals("ADDNEWCONTROLLERID")) {
				String controllerName = req.getRequiredParam("CONTROLLERNAME");
				Object[][] data = {{"NAME",controllerName}};
				String[] queryNames = {"ColDBSelectControllerName","ColDBAddControllerID"};
				String errorMsg = "Controller Name is already registered. Try some other Name.";
				String res = addNewControllerOrGridOrNodeMapping(data,queryNames,errorMsg);
				response.getWriter().print(res);
			}
			else if(action.equals("EDITCONTROLLERNAME")) {
				String controllerName = req.getRequiredParam("CONTROLLERNAME");
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				Object[][] data = {{"CONTROLLERNAME",controllerName},{"CONTROLLERID",controllerId}};
				String updateQry = SQLQueryAPI.getSQLString("ColDBUpdateControllerName", data);
				SQLQueryAPI.executeUpdate(updateQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
				response.getWriter().print("Successfully Updated !!");
			}
			else if(action.equals("ADDNEWCOLUMNARGRID")) {
				String gridName = req.getRequiredParam("GRIDNAME");
				Object[][] data = {{"NAME",gridName}};
				String[] queryNames = {"ColDBSelectGridName","ColDBAddGridID"};
				String errorMsg = "GRID Name is already registered. Try some other Name.";
				String res = addNewControllerOrGridOrNodeMapping(data,queryNames,errorMsg);
				response.getWriter().print(res);
			}
			else if(action.equals("EDITCOLUMNARGRID")) {
				String gridName = req.getRequiredParam("GRIDNAME");
				int gridId = req.getRequiredIntParam("GRIDID");
				Object[][] data = {{"GRIDNAME",gridName},{"GRIDID",gridId}};
				String updateQry = SQLQueryAPI.getSQLString("ColDBUpdateGridName", data);
				SQLQueryAPI.executeUpdate(updateQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
				response.getWriter().print("Successfully Updated !!");
			}
			else if(action.equals("ADDNEWCONTROLLERNODEMAP")) {
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				int gridId = req.getRequiredIntParam("GRIDID");
				int nodeId = req.getRequiredIntParam("NODEID");
				Object[][] data = {{"CONTROLLERID",controllerId},{"GRIDID",gridId},{"NODEID",nodeId}};
				String[] queryNames = {"ColDBSelectControllerMap","ColDBAddControllerMap"};
				String errorMsg = "Some NODE is already registered for this Controller Id "+controllerId+" & Grid Id "+gridId+" Or Node Id "+nodeId+" is already registered with some other Controller";
				String res = addNewControllerOrGridOrNodeMapping(data,queryNames,errorMsg);
				response.getWriter().print(res);
			}
			else if(action.equals("DELETECONTROLLERNODEMAP")) {
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				int gridId = req.getRequiredIntParam("GRIDID");
				int nodeId = req.getRequiredIntParam("NODEID");
				Object[][] data = {{"CONTROLLERID",controllerId},{"GRIDID",gridId},{"NODEID",nodeId}};
				String delQry = SQLQueryAPI.getSQLString("ColDBDeleteControllerMapDetails", data);
				SQLQueryAPI.executeUpdate(delQry,new RptSQLAdapter(COLDBNAMESPACEZSOID));
				response.getWriter().print("Successfully Deleted Controller Node Mapping !!");
			}
			else if(action.equals("EDITCONTROLLERSTATUS")) {
				String readOnlyStatus = "SetReadOnly";
				int nodeId = req.getRequiredIntParam("CONTROLLERID");
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String readRes ="";
				try {
					readRes = ColDBSyncStatusFetcher.setGlobalProperties(controllerIP,readOnlyStatus);
				} catch(Exception ex) {
					readRes = "Error while change Controller into Read only mode -- ";
				}
				String res = editControllerStatus(controllerIP,nodeId);
				response.getWriter().print(readRes+res);
			}
			else if(action.equals("READONLYMODE")) {
				String readOnlyStatus = "SetReadOnly";
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String res = ColDBSyncStatusFetcher.setGlobalProperties(controllerIP,readOnlyStatus);
				response.getWriter().print(res);
			}
			else if(action.equals("SETVWTEXTCOLDETAILS")) {
				String UpdateTextColSize = "UpdateTextColSize";
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String res = ColDBSyncStatusFetcher.setGlobalProperties(controllerIP,UpdateTextColSize);
				response.getWriter().print(res);
			}
			else if(action.equals("UPDATECOLDBPROPS")) {
				String updateColDBProps = "UpdateColDBProps";
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String res = ColDBSyncStatusFetcher.setGlobalProperties(controllerIP,updateColDBProps);
				response.getWriter().print(res);
			}
			else if(action.equals("STOPANSIPROCESS")) {
				String actionStr = "StopAnsiProcess";
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(nodeId);
				String res = ColDBSyncStatusFetcher.setGlobalProperties(vwIP,actionStr);
				response.getWriter().print(res);
			}
			else if(action.equals("REMOVESYNCLOCK")) {
				int nodeId = req.getRequiredIntParam("CONTROLLERID");
				String controllerIP = req.getRequiredParam("CONTROLLERIP");
				String res = removeSyncLock(controllerIP,nodeId);
				response.getWriter().print(res);
			}
			else if(action.equals("INVOKESYNC")) {
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = invokeDBIDSync(dbId,nodeId);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = invokeZUIDSync(zuId,nodeId);
				}
				response.getWriter().print(res);
			}
			else if(action.equals("ADDORDELIPRANGE")) {
				String[] delIpAddr = req.getParameterValues("DELIPADRESSES");
				Long dbId = req.getRequiredLongParam("DBID");
				if(delIpAddr != null && delIpAddr.length > 0 && !"".equals(delIpAddr[0])){
					delIPRange(req);
				}
				String[] addIpAddr = req.getParameterValues("ADDIPADRESSES");
				if(addIpAddr != null && addIpAddr.length > 0 && !"".equals(addIpAddr[0])){
					addIPRange(req);
				}
				updateIPConfig(req, dbId);
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				response.getWriter().print("IP addresses successfully updated !");
			}
			else if(action.equals("DELIPDETINDB")) {
				Long dbId = Long.valueOf(req.getRequiredParam("DBID"));
				SQLQueryAPI.executeUpdate("ZDBDelIPDetailsInDB", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter());
				SQLQueryAPI.executeUpdate("ZDBDelIPConfigDet", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter());
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				response.getWriter().print("Successfully deleted !");
			}
			else if(action.equals("DROPTMPTBL")) {
                                    ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID()); 
				int days = req.getRequiredIntParam("DAYS");
				PrintWriter pw = response.getWriter();
				if(days>1) {
                                    String qry = SQLQueryAPI.getSQLString("ZDBShowTmpTables", new Object[][]{{"DAYS", Integer.valueOf(days)}});
                                    QueryAllSchema qryAllSchema=new QueryAllSchema(qry,req);
                                    pw.println("Result : <BR>");
                                    qryAllSchema.doDropTmpTables(pw);
				} else {
                                    pw.println("Operation failure. Exclude days need to more than 1 count");
				}
			}
			else if(action.equals("NONREPLICATEDINDEX")) {
                                    ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
				PrintWriter pw = response.getWriter();
				long createdTime = req.getRequiredLongParam("CREATEDTIME");
				long dataModifiedTime = req.getRequiredLongParam("DATAMODIFIEDTIME");
                                String qry = SQLQueryAPI.getSQLString("ZDBGetTableList", new Object[][]{{"CREATEDTIME", Long.valueOf(createdTime)},{"DATAMODTIME",Long.valueOf(dataModifiedTime)}});
                                QueryAllSchema qryAllSchema=new QueryAllSchema(qry,req);
                                qryAllSchema.findnonReplicatedIndexes(pw);
			}
			else if(action.equals("MIGRATESCHEDULEZUID")) {
                                ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
				PrintWriter pw = response.getWriter();
                                String qry = "Select INSTANCE_ID from ZR_Task_Input where OWNERZUID = 0";
                                QueryAllSchema qryAllSchema=new QueryAllSchema(qry,req);
                                qryAllSchema.updateZuidforInstanceIds(pw);
			}
			else if(action.equals("REMOVESYNC")) {
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = ColDBAdminUtil.removeDBIDSyncEntry(dbId,nodeId);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = ColDBAdminUtil.removeZUIDSyncEntry(zuId,nodeId);
				}
				response.getWriter().print(res);
			}
			else if(action.equals("ANSIQUERYCHECK")) {
				String actionStr = "ANSIQUERYCHECK";
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = checkANSIStandardForDB(dbId,controllerId,actionStr);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = checkANSIStandardForUser(zuId,controllerId,actionStr);
				}
				response.getWriter().print(res);
			}
			else if(action.equals("ANSIQUERYANALYSIS")) {
				String actionStr = "ANSIQUERYANALYSIS";
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = checkANSIStandardForDB(dbId,controllerId,actionStr);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = checkANSIStandardForUser(zuId,controllerId,actionStr);
				}
				response.getWriter().print(res);
			}
			else if(action.equals("GETANSIUSERQUERY")) {
				String actionStr = "GETANSIUSERQUERY";
				int controllerId = req.getRequiredIntParam("CONTROLLERID");
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = checkANSIStandardForDB(dbId,controllerId,actionStr);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = checkANSIStandardForUser(zuId,controllerId,actionStr);
				}
				response.getWriter().print(res);
			}
			else if(action.equals("SWISSQLFORMULAVALIDATION")) {
				Long dbId = req.getRequiredLongParam("DBID");
				RptSQLAdapter rpt = new RptSQLAdapter(dbId);
				String sql = "";
				String res = "No Formulas in DB";
				sql = SQLQueryAPI.getSQLString("ZDBGetAggregateFormulasForGivenDB",new Object[][]{{"DBID",dbId}});
				ArrayList<Object[]> values = SQLQueryAPI.getAsListOfArray(sql, rpt);
				sql = SQLQueryAPI.getSQLString("ZDBGetCustomFormulasForGivenDB",new Object[][]{{"DBID",dbId}});
				values.addAll(SQLQueryAPI.getAsListOfArray(sql, rpt));
				res = validateFormulasInSwisSQLParser(values,res);
				response.getWriter().print(res);
			}
			else if(action.equals("CDCTABLECLEANUP")) {
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					res = invokeCDCTableCleanup(dbId,0L,nodeId);
				}
				else if(option==2) {
					long zuId = req.getRequiredLongParam("ZUID");
					res = invokeCDCTableCleanup(0L,zuId,nodeId);
				}
				response.getWriter().print(res);
			}
			else if ("GAENABLEDB".equals(action)){
				ZRGAUtil.enableDBForEmail(req);
			}
			else if(action.equals("ADDCOLDBPROP")){
				String sql = null;
				String key = req.getRequiredParam("KEY");
				String nodeId = req.getRequiredParam("NODEID");
				key = key.trim();
				String value = request.getParameter("VALUE");
				if(value != null){
					value = value.trim();
				}
				sql = SQLQueryAPI.getSQLString("ColDBAdminPropAddQuery", new String[][]{{"PROPKEY", key},{"PROPVALUE", value},{"NODEID", nodeId}}, true);
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(COLDBNAMESPACEZSOID));
				response.getWriter().print("Updated/added Successfully");
			} 
			else if(action.equals("RESTOREBACKUPDATA")) {
				Long objId = Long.valueOf(request.getParameter("OBJID"));
				String ipAddress = request.getParameter("IPADDRESS");
				String userName = request.getParameter("USERNAME");
				String password = request.getParameter("PASSWORD");
				String schemaName = request.getParameter("SCHEMA");
				RptSQLAdapter rptSqlAdpat = new RptSlaveAdapter(new DBServerIpCred(ipAddress, userName, password, schemaName));
				if(request.getParameter("RESTORATIONTYPE").equals("DFS")) {
					Long restorationReqId = Long.parseLong(request.getParameter("RESTORATIONREQID"));
					Long ownerZuid;
					Long dbId ;
					if(restorationReqId.longValue() == -1L)	{
						Object[] objDetails = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetDBIDandOwnerForAnObject", new Object[][] { { "ID", objId } }), new RptSQLAdapter(objId));
						ownerZuid = Long.parseLong(objDetails[1].toString());
						dbId = Long.parseLong(objDetails[0].toString());
						Object[] callbackData = new Object[1];
						ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
							@Override
							public boolean executeCode(Object callBackData) throws Exception {
								((Object[])callBackData)[0] = ZDBMetaDataAPI.addBackupRestorationRequestRow(objId, dbId, ownerZuid, System.currentTimeMillis());
								return true;
							}
						};
						ZDBPackageAccessUtil.invokeInNewTransaction(iit, callbackData);
						restorationReqId = (Long)callbackData[0];
					} else {
						Object[] details = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRBackupRestorationDeailsQuery", new Object[][] { { "ID", restorationReqId } }), new RptSQLAdapter(objId));
						ownerZuid = Long.parseLong(details[0].toString());
						dbId = Long.parseLong(details[1].toString());
					}
					ZDBExportAPI.exportRawDataofViewToDFS(dbId, objId, req, ownerZuid, ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuid), Boolean.TRUE, rptSqlAdpat, restorationReqId);
					SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZRBackupRestorationStatusUpdate", new Object[][] { { "ID", restorationReqId } }), new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				} else {
					response.setHeader("Content-Type", "text/csv;charset=UTF-8");
					response.setHeader("Content-Disposition","attachment;filename=\"BackupData.csv\"");
					request.setAttribute("RPTSQLADAPTER", rptSqlAdpat);
					ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
					ZDBExportAPI.exportViewAsCSVWithDefaultParams(response.getWriter(), objId, zdbreq);
				}
			}
			else if(action.equals("CONNECTORANALYSIS")) {
				DefaultTaskInputParams dtIp = null;
	    		String[] task_name_class = {"ConnectorAnalysisScheduler","com.zoho.reports.connector.ConnectorAnalysis"};
	    		String repetitionInfo = req.getParameter("REPETITIONINFO");
				MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
				OptJobProps ojp = APIFactoryProvider.getOptJobProps();
				ojp.setTxnTimeOut(-1);
				ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			}
			else if (action.equals("GETFULLBACKUP") || action.equals("EDGETFULLBACKUP")){
				boolean edNewImp = (action.equals("EDGETFULLBACKUP")) ? true : false ;
				String req_id = null ;
				try{
					req_id = (edNewImp) ? req.getParam("req_id") : "" ;
					String user = (edNewImp) ? req.getParam("zuid") : req.getParam("USER");
					String reason = (edNewImp) ? req.getParam("reason") : req.getParam("REASON");
					String subject = "Complete Data Backup requested by Legal Admin" ;
					String emailBody = "Dear Team,\n\nLegal Admin has requested for a Complete Backup for the user "+user+".\n\n Reason:\n"+reason+"\n\nBackup link will be sent to the Legal Admin Shortly.\n\nRegards,\nZoho Reports Team" ;
					long twoMins = 120000L;
					String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(twoMins);
					Long zuId = null;
					try{
						zuId = Long.parseLong(user);
					} catch(Exception e){
						zuId =  ZDBZIDUtil.getZUIDFromEmailId(user) ;
					}
					if(checkIfValidUser(zuId)) {
						HashMap<String,String[]>addtnlParamsMap = new HashMap<String,String[]>();
						addtnlParamsMap.put("ZUID" , new String[]{String.valueOf(zuId),"java.lang.Long"});
						if(edNewImp){
							addtnlParamsMap.put("ISEDNEWIMP", new String[]{"true","java.lang.Boolean"});
							addtnlParamsMap.put("EDREQID", new String[]{req_id,"java.lang.Long"});
						}
						else{
							addtnlParamsMap.put("ISEDNEWIMP", new String[]{"false","java.lang.Boolean"});
						}
						String completeBackupTaskInfo[] = new String[]{"ZRUserDataBackupScheduleTask", ZRUserDataBackupScheduleTask.class.getName(), "TASK"};
						long scheduleID = ZDBSchedulerUtil.updateScheduleWithAddtnlParams("FULLBACKUP", "java.lang.String", schedulerName, completeBackupTaskInfo, true, null, addtnlParamsMap, false, null, ZRNewSchedulerConstants.ZR_TASK_DEFAULT_THREADPOOL_NAME);
						String toAddr = ZDBGlobalSettings.get("ediscovery.email","ediscovery@corp.example");
						if(!edNewImp){
							try{
								ZDBMailUtil.send(subject, emailBody,toAddr, "reports-noreply@corp.example", "system_generated", null);
							}
							catch(Exception e){
								logger.log(Level.INFO, "Exception in sending mail to e-discovery team for auditing full backup !");
							}
						}
						else{
							response.getWriter().write("{status : 0, msg: \"Sedeule Id "+scheduleID+"\"}");
							return null ;
						}
					}
					else{
						response.getWriter().write("{status : 1, msg: \""+URLEncoder.encode(user, "UTF-8") +" is not a valid Zoho Reports user.\"}");
						return null;
					}
				} catch(Exception e){
					if(!edNewImp){
						logger.log(Level.INFO, "Exception occured in e-discovery action", e);
						throw e;
					}
					logger.log(Level.INFO, "Exception occured in e-discovery action for requestID: "+req_id, e);
					response.getWriter().write("{status : 1, msg: \"An exception occurred while requesting user data for e-discovery.\"}");
					return null;
				}
			}
			else if(action.equals("DELCOLDBPROP")){
				String sql = null;
				String key = req.getRequiredParam("KEY");
				String nodeId = req.getRequiredParam("NODEID");
				key = key.trim();
				String value = request.getParameter("VALUE");
				if(value != null){
					value = value.trim();
				}
				sql = SQLQueryAPI.getSQLString("ColDBAdminPropSelectQuery", new String[][]{{"PROPKEY", key},{"NODEID", nodeId}});
				String keyValue = (String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(COLDBNAMESPACEZSOID));
				if(keyValue==null){
					throw new ZDBException(ZDBCommonErrorCodes.SYS_PROP_KEY_INVALIED, null, null);
				}
				if(!keyValue.equals("")){
					throw new ZDBException(ZDBCommonErrorCodes.SYS_PRO_KEY_VALUE_FOUND, null, null);
				}
				sql = SQLQueryAPI.getSQLString("ColDBAdminPropDelQuery", new String[][]{{"PROPKEY", key},{"PROPVALUE", value},{"NODEID", nodeId}});
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(COLDBNAMESPACEZSOID));
				response.getWriter().println("Successfully Deleted");
			}
			else if(action.equals("FORMULACOLMETERIALIZATION")) {
				Long objId = req.getOptionalLongParam("OBJID");
				Long colId = req.getOptionalLongParam("COLID");
				response.getWriter().print(ZDBCustomFormula.changeDerivedFieldToMaterialized(objId, colId, req));
			}
			else if(action.equals("MATERIALIZEDCOLUMNTOONTHEFLY")) {
				Long objId = req.getOptionalLongParam("OBJID");
				Long colId = req.getOptionalLongParam("COLID");
				response.getWriter().print(ZDBCustomFormula.changeMaterializedFieldToOnTheFly(objId, colId, req) ? "Formula Column Changed To OnTheFly" : "Given Formula is Already a Materialized One");
			}
			else if(action.equals("UPDATECOLDBUSERCONFIG")) {
				String configAction = req.getParam("CONFIGOPTION");
				if(configAction != null){
					Long dbId = req.getRequiredLongParam("DBID");
					Long zuId = req.getRequiredLongParam("ZUID");
					Long defaultNodeId = req.getRequiredLongParam("DEFAULTNODEID");
					Long fallbackNodeId = req.getRequiredLongParam("FALLBACKNODEID");
					Integer statusFlag = req.getRequiredIntParam("STATUSFLAG");
					if(dbId != null && zuId != null){
						if(configAction.equals("ADDDB") && defaultNodeId!=null && fallbackNodeId!=null){
							ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
	        					@Override
	        					public boolean executeCode(Object callBackData) throws Exception {
	        						ColDBAdminUtil.addVWDBUserAloneDatabase(dbId, zuId, defaultNodeId, fallbackNodeId, statusFlag);
	        						ZDBCacheAPI.setDBConfigModified(dbId);
	        						return true;
	        					}
							};
	        			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	        			response.getWriter().print("DB Added as VW alone database sucessfully !!  DBID = "+dbId);
						}else if(configAction.equals("DELETEDB")){
							ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
        								@Override
        								public boolean executeCode(Object callBackData) throws Exception {
        									ColDBAdminUtil.removeVWDBUserAloneDatabase(dbId.longValue(),zuId.longValue());
        									ColDBAdminUtil.stopVWSync(dbId.longValue(),zuId.longValue());
        									ZDBCacheAPI.setDBConfigModified(dbId);
        									return true;
        								}
							};
	        			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	        			response.getWriter().print("DB Removed from VW alone database sucessfully !!  DBID = "+dbId);
						}else if(configAction.equals("EDITDBUPDATE") && defaultNodeId!=null && fallbackNodeId!=null){
							ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
        						@Override
        						public boolean executeCode(Object callBackData) throws Exception {
        							ColDBAdminUtil.updateVWDBUserAloneDatabase(dbId, zuId, defaultNodeId, fallbackNodeId, statusFlag);
        							ZDBCacheAPI.setDBConfigModified(dbId);
        							return true;
        						}
	        			};
	        			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	        			response.getWriter().print("Node ID updated for VW alone database sucessfully !!  DBID = "+dbId);
						}
					}
				}
			}
			else if(action.equals("UPDATEMODIFIEDTIME")){
				String dbId = request.getParameter("DBID");
				String objIds = request.getParameter("OBJIDS");
				String radioOption = request.getParameter("OPTION");
				if(radioOption != null && !radioOption.isEmpty()) {
					if(dbId !=null && !dbId.isEmpty()){
						long dbID = Long.parseLong(dbId);
						if(radioOption.equalsIgnoreCase("DDLMODIFY")) {
							ZDBCacheAPI.setDBDDLModified(dbID,req);
							
						}else {
							ZDBCacheAPI.setDBConfigModified(Long.valueOf(dbID));
						}
					}
					else if(objIds != null && !objIds.isEmpty())
					{
						String[] objIdArr = objIds.split(",");
	            if (objIdArr != null && objIdArr.length > 0) {
	                for (String objId : objIdArr) {
	                    long objID = Long.parseLong(objId);
	                    if(radioOption.equalsIgnoreCase("DDLMODIFY")) {
							ZDBCacheAPI.setDDLModified(objID,req,false);
						}else {
							String sql = SQLQueryAPI.getSQLString("UpdateZDBDBObjectDataMod_WithoutZUID", new Object[][]{{"MODTIME", Long.valueOf(System.currentTimeMillis())},{"OBJID", new Long[]{Long.valueOf(objID)}}});
							SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(Long.valueOf(objID)));
						}
	                }
	            }
			}
				response.getWriter().print(System.currentTimeMillis());
				}
			}
			else if(action.equals("UPDATEALLOBJTIME")){
				String dbId = request.getParameter("DBID");
				long dbID = Long.parseLong(dbId);
				String zuId = request.getParameter("ZUID");
				long zuID = Long.parseLong(zuId);
				ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(Long.valueOf(dbID),Long.valueOf(zuID));
				response.getWriter().print("Successful");
			}
			else if(action.equals("UPDATECOLDBSETTINGS")){
				String nodeId = request.getParameter("NODEID");
				int selectedOption = (request.getParameter("TOCONFIGURE")==null) ? 0 : Integer.parseInt(request.getParameter("TOCONFIGURE"));
				String actionparam = (request.getParameter("ACTION")==null) ? "NEW" : request.getParameter("ACTION");
				boolean userActiveTimeUpdateStatus = (request.getParameter("USERSTATUS")!=null);
				String updateStatus="";
				String queryName = "";
				Object[][] argArray = null;
				if(actionparam.equals("DELETE")){
					switch(selectedOption){
						case 1:
							argArray = new Object[][]{{"NODEID",Long.parseLong(nodeId)}};
							queryName = "ColDBDeleteSyncThreadConf";
							break;
						case 2:
							argArray = new Object[][]{{"NODEID",Long.parseLong(nodeId)},{"CLUSTERIP", request.getParameter("CLUSTERIP")}};
							queryName = "ColDBDeleteClusterConf";
							break;
						case 3:
							argArray = new Object[][]{{"ID",Long.parseLong(request.getParameter("ID"))}};
							queryName = "ColDBDeleteMaterializationConf";
							break;
						case 4:
							argArray = new Object[][]{{"ERRORID",Long.parseLong(request.getParameter("ERRORID"))}};
							queryName = "ColDBDeleteQTErrorTypes";
							break;
						case 5:
							argArray = new Object[][]{{"ZUID",Long.parseLong(request.getParameter("ZUID"))}};
							queryName = "ColDBDeleteUserActiveHours";
							break;
						case 6:
						case 7:
							argArray = new Object[][]{{"ZUID",Long.parseLong(request.getParameter("ZUID"))},{"ID",Long.parseLong(request.getParameter("ID"))},{"TYPEID",Integer.parseInt(request.getParameter("TYPEID"))}};
							queryName = "ColDBDeleteAutoMaterializationConf";
							break;
					}
					ColDBAdminUtil.updateConfigurationDetails(queryName,argArray);
					updateStatus  = "1 Record deleted successfully !!!";
				}
				else if(selectedOption!=0){
					long zuid = (req.getParam("ZUID")==null) ? 0L : Long.parseLong(req.getParam("ZUID"));
					long id = (req.getParam("ID")==null) ? 0L : Long.parseLong(req.getParam("ID"));
					int typeId = (req.getParam("TYPEID")==null) ? -1 : Integer.parseInt(req.getParam("TYPEID"));
					int level = (req.getParam("LEVEL")==null) ? -1 : Integer.parseInt(req.getParam("LEVEL"));
					int killTime = (req.getParam("KILLTIME")==null) ? 0 : Integer.parseInt(req.getParam("KILLTIME"));
					switch(selectedOption){
						case 1:
							int maxCore = (request.getParameter("MAXCORE")==null) ? 0 : Integer.parseInt(request.getParameter("MAXCORE"));
							int maxRunnable = (request.getParameter("MAXRUNNABLE")==null) ? 0 : Integer.parseInt(request.getParameter("MAXRUNNABLE"));
							if((maxCore!=0 && maxRunnable!=0) && maxCore<=maxRunnable){
								queryName = "ColDBUpdateSyncThreadConf";
								argArray = new Object[][]{{"NODEID",Long.parseLong(nodeId)},{"MAXCORE",maxCore},{"MAXRUNNABLE",maxRunnable}};
							}
							break;
						case 2:
							String clusterIp = request.getParameter("CLUSTERIP");
							int maxConnection = (request.getParameter("MAXCONNECTION")==null) ? 0 : Integer.parseInt(request.getParameter("MAXCONNECTION"));
							if(clusterIp!=null && maxConnection!=0) { 
								argArray = new Object[][]{{"NODEID",Long.parseLong(nodeId)},{"CLUSTERIP",clusterIp},{"MAXCONNECTION",maxConnection}};
								queryName = "ColDBUpdateClusterConf";
							}
							break;
						case 3:
							if(zuid!=0 && id!=0 && level!=-1 && killTime!=0){
								argArray = new Object[][]{{"ZUID",zuid},{"ID",id},{"LEVEL",level},{"KILLTIME",killTime}};
								queryName = "ColDBUpdateMaterializationConf";
							}
							break;
						case 4:
							long errorId = 0;
							String qtErrorType = request.getParameter("ERRORTYPE");
							if((request.getParameter("ERRORID")!=null) && !(request.getParameter("ERRORID").equals(""))){
								errorId =  Long.parseLong(request.getParameter("ERRORID"));
							}
							if(qtErrorType != null){
								argArray = new Object[][]{{"ERRORID",errorId},{"ERRORTYPE",qtErrorType}};
								if(errorId==0) {
									queryName = "ColDBInsertQTErrorTypes";
								}
								else {
								queryName = "ColDBUpdateQTErrorTypes";
								}
							}
							break;
						case 5:
							String activeHours = request.getParameter("ACTIVEHOURS");
							if(activeHours!=null && !activeHours.equals("") && zuid!=0) {
								argArray = new Object[][]{{"ZUID",zuid},{"ACTIVEHOURS",activeHours}};
								queryName = "ColDBUpdateUserActiveHours";
							}
							break;
						case 6:
							if(zuid!=0 && id!=0 &&typeId!=-1){
								argArray = new Object[][]{{"ZUID",zuid},{"ID",id},{"TYPEID",typeId}};
								queryName = "ColDBUpdateAutoMaterializationExcluded";
							}
							break;
						case 7:
							int maxTableCount = (request.getParameter("MAXTABLECOUNT")==null) ? 1 : Integer.parseInt(request.getParameter("MAXTABLECOUNT"));
							if(zuid!=0 && id!=0 &&typeId!=-1 && level!=-1 && killTime!=0 && maxTableCount!=0){
								argArray = new Object[][]{{"ZUID",zuid},{"ID",id},{"TYPEID",typeId},{"LEVEL",level},{"KILLTIME",killTime},{"MAXTABLECOUNT",maxTableCount}};
								queryName = "ColDBUpdateAutoMaterializationIncluded";
							}
							break;
					}
					if(selectedOption==8 || selectedOption==9){
						String ipAddress = ColDBAdminUtil.getColDBIPfromNodeId(Integer.parseInt(nodeId));
						userActiveTimeUpdateStatus = false;
						updateStatus = ColDBSyncStatusFetcher.updateConfigurationInfo(ipAddress, userActiveTimeUpdateStatus);
					}else {
						if(!queryName.equals("") && argArray!=null){
							ColDBAdminUtil.updateConfigurationDetails(queryName,argArray);
							updateStatus  = "1 Record inserted/updated successfully !!!";
						}
					}
				}
				response.getWriter().print(updateStatus);
			}
			else if(action.equals("DELETECOLUMNQA")) {
				if("true".equals(request.getParameter("ISCREATOR"))) {
					DesignViewController.moveColToTrash(req, response);
				}
				String colName = req.getParam("COLUMNNAME");
				Long objId = req.getOptionalLongParam("OBJID");
				ViewConfig vc  = ZDBCacheAPI.getConfig(objId,req);
				Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
				if(viewCol==null) {
					throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] {colName}, null);
				}
				Long colId = (Long) viewCol[0];
				long time = System.currentTimeMillis();
				ArrayList<Long> list =  new ArrayList<Long>();
				list.add(colId);
				String xml = "<data><T FIELDID=\""+colId+"\" ___oper=\"3\"/></data>";
				InputSource source = new InputSource(new StringReader(xml));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "placeOfCall", req);
				DesignViewController.modifyTable(req, null, Long.valueOf(time), objId.longValue(),doc, true, true);
			}
			else if(action.equals("CREATECOLUMNQA")) {
				String colName = req.getParam("COLUMNNAME");
				String datatype = req.getParam("DATATYPE");
				Long objId = req.getOptionalLongParam("OBJID");
				long time = System.currentTimeMillis();
				String xml = "<data  tablename=\"\"><T FIELDID=\"AUTOID:1\" FIELDNAME=\""+colName+"\" ___oper=\"1\" DATATYPE=\""+datatype+"\"/></data>";
				InputSource source = new InputSource(new StringReader(xml));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "placeOfCall", req);
				DesignViewController.modifyTable(req, null, Long.valueOf(time), objId.longValue(),doc, true, true);
			}
			else if(action.equals("DELETETABLEQA")) {
				Long objId = req.getRequiredLongParam("OBJID");
				ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
				if(vc == null) {
					throw new ZDBException(OBJECT_NOT_PRESENT, null, null);
				}
				long dbId = vc.getDBID();
				ArrayList<Long> tableIds = new ArrayList<Long>();
				tableIds.add(objId);
				ConnectorUtil.deleteDependViews(tableIds, dbId, req);
			}
			else if(action.equals("RENIEWPUSHNOTIFICATION")) {
				DefaultTaskInputParams dtIp = new DefaultTaskInputParams(SHAREINFONAMESPACE, "PUSHNOTIFY", "java.lang.String");
	    		String[] task_name_class = {"GPushNotificationSync","com.adventnet.zoho.db.integ.GDriveRenewPushNotification"};
	    		String repetitionInfo = "6_hours";
				MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
				OptJobProps ojp = APIFactoryProvider.getOptJobProps();
				ojp.setTxnTimeOut(-1);
				ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			}
			else if(action.equals("UPDATEZSERVICEINTEGINFO")) {
				long zuId = req.getRequiredLongParam("ZUID");
				String serviceName = req.getRequiredParam("ZSERVICE");
				int status = req.getRequiredIntParam("STATUS");
				ZServiceIntegUtil.updateZServiceStatus(zuId, serviceName, status);
			}
			else if(action.equals("INSUPDCPYDBKEY")){
				Long dbid = req.getRequiredLongParam("DBID");
				String copyDbKey = req.getRequiredParam("COPYDBKEY");
				String encCopyDbKey = EARUtil.encrypt(copyDbKey);
				SQLQueryAPI.executeUpdate("ZDBUpdateCopyDBKey", new Object[][]{{"DBID",dbid}, {"MODTTIME",Long.valueOf(System.currentTimeMillis())}, {"ENCRYPTED_COPYDBKEY",encCopyDbKey}}, new RptSQLAdapter(dbid));
				ZDBCacheAPI.setDBConfigModified(dbid);
			} else if(action.equals("REMOVEFROMCONN")) {
				Long objId = req.getRequiredLongParam("OBJID");
				String sql = SQLQueryAPI.getSQLString("ZDBRemoveConnTable", new Object[][]{{"OBJID",objId}});
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
				sql = SQLQueryAPI.getSQLString("ZDBUpdateImportConnectionID", new Object[][]{{"OBJID",objId},{"CONNECTIONID",TemplateAPI.NULL_OBJECT}});
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
			} else if(action.equals("UPDATEIMPORTCSVPROPS")) {
				String objId = req.getParameter("OBJID");
				String DateFormat = req.getParameter("DATE");
				String Imp_Sep = req.getParameter("IMP_SEP");
				String Text_Qual = req.getParameter("TXT_QUAL");
				String Skip_Rows = req.getParameter("SKIP");
				String Comm_char = req.getParameter("COMMENT");
				String Thousand_sep = req.getParameter("THOUSAND");
				String Decimal_sep = req.getParameter("DECIMAL");
				String Retain_cols = req.getParameter("RETAIN");
				String sql = SQLQueryAPI.getSQLString("ZDBUpdateImportCSVProps", new String[][] { { "OBJID", objId }, 
					{ "DATEFORMAT", DateFormat },{ "IMP_SEPARATOR", Imp_Sep} , {"TEXTQUALIFIER" , Text_Qual } ,{"SKIPROWS", Skip_Rows} ,
					{"COMMENTCHAR", Comm_char} , {"THOUSANDSEPSYMBOL", Thousand_sep} , {"DECIMALSEPSYMBOL", Decimal_sep} , 
					{"RETAIN_COLNAMES", Retain_cols}});
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(Long.valueOf(Long.parseLong(objId))));
			}else if(action.equals("UPDATEHASHJSON")) {
				String version = req.getParam("VERSION", null);
				String hashJSONFileName = req.getRequiredParam("HASHJSONFILEHASH");
				if(version!=null && !version.isEmpty())
					RedisAPI.set(RedisConstants.GENERAL, "STATIC_VERSION", version);
				RedisAPI.set(RedisConstants.GENERAL, "HASHJSON_FILEHASH", hashJSONFileName);
			}
			else if(action.equals("GETCURVERSIONOFALLAPPSERVERS")) {
				Map<String, String> ipToStaticVersion = RedisAPI.hgetAll(RedisConstants.GENERAL, "IP_TO_STATIC_VERSION");
				JSONObject jo = new JSONObject();
				ipToStaticVersion.keySet().forEach((key)-> {
					String value = ipToStaticVersion.get(key);
					jo.put(key,value);
				});
				response.getWriter().write(jo.toString());
			}
			else {
				String sql = null;
				String key = req.getRequiredParam("KEY");
				key = key.trim();
				String value = request.getParameter("VALUE");
				if(value != null){
					value = value.trim();
				}
				if(action.equals("ADDPROP")){
					sql = addProp(key, value);
					if(ZDBGeneralUtil.isDevelopmentMode()) {
						ZDBGlobalSettings.addSettings(key, value);
					}
					response.getWriter().println("Property "+IAMEncoder.encodeHTML(key) +" has been add/updated as : "+IAMEncoder.encodeHTML(value));
				}
				else if(action.equals("ADDLOG")){
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][]{{"PROPKEY", key},{"TABLE", "ZDBLogger"},{"PROPVALUE", value},{"KEY", "NAME"},{"VALUE", "LEVEL"}}, true);
				}
				else if(action.equals("DELPROP")){
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropSelectQuery", new String[][]{{"PROPKEY", key}});
					String keyValue = (String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					if(keyValue==null){
						throw new ZDBException(ZDBCommonErrorCodes.SYS_PROP_KEY_INVALIED, null, null);
					}
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropDelQuery", new String[][]{{"PROPKEY", key},{"TABLE", "ZDBSysProp"},{"KEY", "PROPKEY"}});
					response.getWriter().println("Property "+key +" deleted "+keyValue+" is the Value before delete!");
				}
				else if(action.equals("DELLOG")){
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropDelQuery", new String[][]{{"PROPKEY", key},{"TABLE", "ZDBLogger"},{"KEY", "NAME"}});
				}
				else {
					throw new ZDBException(ZDBCommonErrorCodes.UNKNOWN_ACTION, new Object[]{action}, null);
				}
				logger.log(Level.FINEST,"Admin action SQL : {0}", sql);
				if(sql != null){
					SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					response.getWriter().println("Successfully Updated");
				}
			}

		return null;
	}


	
}
