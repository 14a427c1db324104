/*
 * Serves an administrative HTTP endpoint: each request names one operation in the ZDBACTION
 * parameter, and the two dispatchers (execute, and executeInTxn, the override of the TxnAction
 * hook) compare it against a long chain of literals and run the matching branch. Most branches
 * write plain text, JSON or CSV straight to the response and return null, so no Struts forward
 * follows. Actions that execute does not match go to super.execute; the last branch of
 * executeInTxn handles system and logger property edits and rejects any other name with
 * UNKNOWN_ACTION. Branches that work on one database, object or organization save the thread-local
 * routing value, point it at that target, and restore the saved value in finally so later work on
 * the thread is routed as before. The static helpers below build named SQL through SQLQueryAPI and
 * manage indexes, IP ranges, columnar node records, sample and template databases and scheduled
 * tasks.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.backup.ZRUserDataBackupScheduleTask;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduler;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dcm.DCMExportUtil;
import com.adventnet.zoho.db.dcm.DCMImportUtil;
import com.adventnet.zoho.db.domain.CustomDomainErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZRDKIMConfigurationUtil;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.importutil.ZDBImportMailAttachmentConstants;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.metadata.DataMigrationDailyTask;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.nlp.ZANLPPropMigrationUtil;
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
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBPersistenceTxnReq;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sas.query.ProcessResultAndAddColumnHandler;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.SecurityAction;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPublicPermissionsController;
import com.adventnet.zoho.db.security.ZDBRevokeShareToSupportTask;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.sqltable.QueryTableUpdateConvQueryHandler;
import com.adventnet.zoho.db.sqltable.UpdateQtMetaData;
import com.adventnet.zoho.db.sqltable.ZopeInteg;
import com.adventnet.zoho.db.srl.ZDBSRLUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.google.common.primitives.Longs;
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
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.desktopcentral.ZRDCCommonInfo;
import com.zoho.reports.connector.gad.ZRGADCommonInfo;
import com.zoho.reports.connector.gad.ZRGADUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsCommonInfo;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsMigUtil;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsUtil;
import com.zoho.reports.connector.hspot.HSCommonInfo;
import com.zoho.reports.connector.hspot.HSUtil;
import com.zoho.reports.connector.jira.JIRAConnCommInfo;
import com.zoho.reports.connector.mailchimp.MChimpCommonInfo;
import com.zoho.reports.connector.mscrm.ZRMSCRMCommonInfo;
import com.zoho.reports.connector.mscrm.ZRMSCRMUtil;
import com.zoho.reports.connector.pmp.PMPCommonInfo;
import com.zoho.reports.connector.qbdesktop.ZRQBDesktopCommonInfo;
import com.zoho.reports.connector.quickbooks.ZRQBooksCommonInfo;
import com.zoho.reports.connector.quickbooks.ZRQBooksUtil;
import com.zoho.reports.connector.salesforce.SFCommonInfo;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.connector.servicenow.SNowCommonInfo;
import com.zoho.reports.connector.stripe.ZRStripeCommonInfo;
import com.zoho.reports.connector.teamwork.TWCommonInfo;
import com.zoho.reports.connector.twdesk.ZRTWDeskCommonInfo;
import com.zoho.reports.connector.xero.ZRXeroCommonInfo;
import com.zoho.reports.connector.zendesk.ZRZendeskCommonInfo;
import com.zoho.reports.framework.modeling.lookup.PhysicalLookupMigrationTask;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.sas.container.AppResources;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Struts action that runs administrative operations selected by the ZDBACTION request parameter.
 */
public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBPricingConstants, ZRGeocodingConstants, ZRGeoRedisConstants {

	/**
	 * The <code>Logger</code> variable defines the logger object to log the exceptions.
	 */
	public static Logger logger = Logger.getLogger(AdminAction.class.getName());
	/**
	 * A second logger, named under the columnar-db package rather than after this class, so
	 * java.util.logging applies that package's handler and level settings to what it logs.
	 */
	public static Logger coldbLogger = Logger.getLogger("com.zoho.reports.columnardb.AdminAction");
	private static String separator = File.separator;
	/**
	 * Task descriptor passed as a whole to ZDBSchedulerUtil.updateSchedule by
	 * ENABLEAUTOREFQUERYTABLE: entry 0 is the schedule's task name, entry 1 the class that runs
	 * it, and entry 2 is passed on unchanged. Any change here changes the identity of every
	 * auto-refresh schedule created afterwards.
	 */
	public static final String[] AUTO_REFRESH_QT_SCHEDULER = {"ZDBAutoRefreshQTScheduler","com.adventnet.zoho.db.sqltable.ZDBAutoRefreshQTScheduler", "CLUSTERIP"};
	/**
	 * Holds the same text as the tag that executeCreateIndex passes to RptSQLAdapter when it
	 * creates an index.
	 */
	public static final String CREATE_INDEX = "CREATE_INDEX";

	/**
	 * First dispatcher. It wraps the servlet request, requires ZDBACTION, and walks an if/else
	 * chain of action names. A matching branch writes its own output and, in most cases, falls
	 * through to the final return null. GETDEPENDENTVIEWSASCSV and unmatched names return
	 * super.execute instead, and a few branches (CHECKIFVALUEPRESENT, REDISGEOINSERTION) return
	 * early. A missing ZDBACTION fails in getRequiredParam before any branch runs.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");

		if(action.equals("BACKUPDB")) {
			// The backup helper takes the database id, false for its flag and the request; nothing
			// is written to the response.
			Long dbid = req.getRequiredLongParam("DBID");
			ZDBBackupUtil.takeBackupForDB(dbid,false,req);
		} else if(action.equals("COMPUTESRLDBID")) {
			// DBIDZUID is read as optional, so it may be null; the thread-local value saved next
			// is put back in finally whether or not the computation throws.
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
				// Routes the persistence calls that follow to the store that holds this database
				// id; without it lockAndComputeSRL would run against whatever the thread was
				// routed to before.
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				// ZERO comes from one of the implemented constant interfaces. The boolean result
				// separates a real recomputation from the case where nothing changed, and each
				// case prints its own message.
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
			// Same work as COMPUTESRLDBID, repeated for every database the user owns. The database
			// list is read from the user's organization store, found through getIfZsoIdExist.
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				// The named query ZDBGetDBIDsFromZUID takes the user id. getAsList with column 1
				// collects the first column of each row as the list of database ids.
				String qry = SQLQueryAPI.getSQLString("ZDBGetDBIDsFromZUID", new Object[][] {{"ZUID", zuid}});
				ArrayList<Long> dbIds = SQLQueryAPI.getAsList(qry,1,new RptSQLAdapter(zsoid.toString()));
				for(Long dbId : dbIds)
				{
					// Routing is switched per database inside the loop because each database may
					// live in a different store; the value saved before the loop is restored once,
					// in finally.
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
					ZDBSRLUtil.lockAndComputeSRL(dbId,ZERO,zdbreq);
					// Pauses 100 ms between databases, so a user with 50 databases spends at least
					// five seconds in this loop.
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
			// Printed only after every database has been processed; an exception from any of them
			// propagates before this line runs.
			response.getWriter().println("SRL computed successfully for the ZUID");
		} else if(action.equals("CHANGELOOKUPFORDB")) {
			// Only admin users may run the lookup conversion; the check throws before any
			// parameter is read.
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long dbId = req.getOptionalLongParam("DBIDZUID");
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
				// Converts the relation ids of one database while routing points at it; the
				// success line further down is printed only when this returns normally.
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
				// Marks the user for the advanced-engine handling before the migration. The
				// matching removal sits in finally, so the mark never outlives the call, even when
				// processPhyLookupMigForZUID throws.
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
				// res is true when the update finds a connector to migrate; false leads to the "No
				// connector present" message below.
				res = ZANLPPropMigrationUtil.updateSynonymsForDatabaseFromTemplate(dbId,req);
			}
			catch(Exception e)
			{
				// The failure is logged with the database id and then rethrown, so the request
				// still fails and routing is restored in finally.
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
			// The routing value is saved before the admin check, but only the try block below
			// restores it.
			Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long zuid = req.getOptionalLongParam("DBIDZUID");
			// Per-database outcomes are collected here, so one failing database does not stop the
			// rest; both lists are printed at the end.
			ArrayList<Long> errorDbIds = new ArrayList<Long>();
			ArrayList<Long> successDbIds = new ArrayList<Long>();
			Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
			// When getIfZsoIdExist returns -9753 for this user, the whole migration is skipped and
			// both lists are printed empty.
			if(!(zsoid.equals(-9753l))) {
				try {
					// Selects the ids of databases with STATUS 1 that have at least one connector
					// row with DELETESTATUS 0 and are owned by this user; DISTINCT keeps a
					// database with several connectors from being migrated twice.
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
							// The exception is only logged here; the database id goes to the error
							// list and the loop moves on to the next database.
							logger.log(Level.SEVERE, "Error while migration the synonyms for DBID:: "+dbId, e);
							errorDbIds.add(dbId);
						}
					}
				}
				catch(Exception e)
				{
					// Reached only when the database list query itself fails; that failure is
					// rethrown after logging.
					logger.log(Level.SEVERE, "Exception while migrating synonyms for user "+zuid, e);
					throw e;
				}
				finally
				{
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
				}
			}
			// Example output for one success (10) and one failure (11): "Action Success", then
			// "Error DBIDs::[11]", then "Success DBIDs::[10]", each on its own line.
			response.getWriter().println("Action Success \nError DBIDs::"+errorDbIds+"\nSuccess DBIDs::"+successDbIds);
		} else if(action.equals("LOADGEODBTABLES") || action.equals("LOADGEODBTABLESFORZROP") || action.equals("LOADGEOZIPCODETABLES") || action.equals("LOADGEOZIPCODETABLESFORZROP") || action.equals("LOADGEOPOLYGONTABLES") || action.equals("LOADGEOPOLYGONTABLESFORZROP")) {
			// Reserves the geo data space when it does not exist yet, so the load below has a
			// target.
			createGeoDBUserIfnotExists();
			// The multipart upload is read from the MULTIPART_FORM_REQUEST request attribute; only
			// the first uploaded file is passed on, and the action name tells the controller which
			// geo tables to load.
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			File uploadFile = filesList.get(0).getUploadedFile();
			GeoDBDumpController.loadGeodataByAction(req, response, uploadFile, action);
		} else if("REDISGEOINSERTION".equals(action)) {
			GeoDBDumpController.updateRedisDump(req, response);
			// Returns at once, so the response is left entirely to updateRedisDump.
			return null;
		} else if("GETEMAILSFORZUIDS".equals(action)) {
			// Every ZUIDS value must parse as a long; a non-numeric value throws
			// NumberFormatException before any lookup.
			String[] zuIDSArr = req.getParameterValues("ZUIDS");
			Long[] zuIDSLongArr = new Long[zuIDSArr.length];
			for(int i=0; i<zuIDSArr.length; i++) {
				zuIDSLongArr[i] = Long.parseLong(zuIDSArr[i]);
			}
			// The three true flags are passed as they stand to the email lookup, which returns a
			// map from user id to email.
			HashMap<Long,String> EmailsMap = ZDBZIDUtil.getEmailIdsFromZuIds(zuIDSLongArr, true, true, true);
			org.json.JSONArray emailJSONArray = new org.json.JSONArray();
			// Builds one two-element array per user, [zuid, email]; the outer order follows
			// HashMap iteration, not the order of ZUIDS. Example: ZUIDS=5 and 7 may give
			// [[7,"y"],[5,"x"]].
			Iterator it = EmailsMap.keySet().iterator();
			while(it.hasNext())
			{
				org.json.JSONArray temp = new org.json.JSONArray();
				Long zuid = (Long) it.next();
				String email = EmailsMap.get(zuid);
				temp.put(zuid);
				temp.put(email);
				emailJSONArray.put(temp);
			}
			response.getWriter().println(emailJSONArray.toString());
		} else if(action.equals("CHECKIFVALUEPRESENT")) {
			// Looks up the stored OAuth value for the property name; only whether it is empty
			// matters, and the value itself is never sent back.
			String key = ConnectorUtil.getConnOAuthValueForKey(req.getRequiredParam("SETPROPERTYNAME"));
			HashMap<Object,Object> hm = new HashMap<Object,Object>();	
			// An empty stored value gives "false"; any other text gives "true". The map is sent
			// through WebViewAPI, which writes the response in its own format.
			String valuePresent = key.equalsIgnoreCase("") ? "false" : "true";
			hm.put("ID_VAL_PRESENT", valuePresent.toString());
			return WebViewAPI.sendResponse(request, response, true, null, hm);
		} else if(action.equals("GETURLFORAUTH")) {
			// url is never reassigned, so this action answers with an empty line; its effect is
			// the static assignment below.
			String url = "";
			String clientID = req.getRequiredParam("CLIENTID");
			String secretKey = req.getOptionalParameter("CLIENTSECRET",2000);
			String type = req.getRequiredParam("TYPE");
			
			// Stores the client id and secret in static fields of the chosen connector utility.
			// The fields are shared by the whole process, so the next call for the same TYPE
			// overwrites them, and an unknown TYPE changes nothing.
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
			// updateUserTableSize writes to the response itself; the "Updated Successfully" line
			// is appended after it returns.
			QueryAllSchema.updateUserTableSize(response,req);
			response.getWriter().println("Updated Successfully");
		} else if(action.equals("STARTSARPROCESSING"))	{
			// The start message is written before processing begins, so it reaches the writer even
			// if processRequest later throws.
			response.getWriter().println("SAR processing started. running ...");
			APIFactoryProvider.getSARRequestProcessor().processRequest();
		} else if(action.equals("MARKCANDELETESTATUSTRUE"))	{
			QueryAllSchema.markCanDeleteStatusTrue();
			response.getWriter().println("Updated Successfully");
		} else if(action.equals("MARKCLOSEDUSERANDUSEROLDSCHEMAS"))	{
			// This action writes no message of its own; the QueryAllSchema call handles the
			// response.
			QueryAllSchema.markClosedUserAndUserOldSchemas(response,req);

		} else if(action.equals("GETURLDETAILS")) {
			// Fetches a URL given in the request and streams its body back as a download. The
			// fetch is a GET or POST with optional query parameters and headers, and the file name
			// extension comes from TYPE or from the returned content type.
			final int byteReadReaset = 4096;
			InputStream is = null;
			OutputStream os =null;
			try{
				// The HTTP client is created with system properties (proxy and similar settings)
				// and is closed by try-with-resources; the body and output streams are closed
				// separately in the outer finally.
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
					// param and value arrays are matched by index, so every param needs a value at
					// the same position; a shorter value array throws
					// ArrayIndexOutOfBoundsException.
					if(params!=null){
						for (int i=0; i<params.length; i++) {
							ub=ub.addParameter(params[i],values[i]);
						}
					}
					// The iscsignature parameter is added after the caller's parameters, so it is
					// the last one in the built query string.
					if(addISCSignature) {
						ub.addParameter("iscsignature", SecurityUtil.sign());
					}
					URI uri = ub.build();
					HttpRequestBase httpmethod = null;
					// Only GET and POST are handled; any other METHOD leaves httpmethod null.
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
					// Scans every response header. When several Content-Type headers exist, the
					// last one read wins.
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
					// With TYPE=auto the extension follows the content type; for example
					// "application/json; charset=UTF-8" contains application/json and gives
					// download.json, and an unlisted type gives a name with no extension. Any
					// other TYPE is used as the extension directly, so TYPE=csv gives
					// download.csv.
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
					// Copies the remote body to the client in 4096-byte chunks until read returns
					// -1, so the whole body is never held in memory.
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
				// Close failures are only logged, so they cannot replace an exception already
				// thrown from the try block.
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
			// When the global setting is "true", two request attributes tell the XML import to
			// allow changing column types to date; without the setting they are absent.
			if("true".equals(ZDBGlobalSettings.get("zdb.createdbfromxml.date.as.date.enable", "false"))) {
				request.setAttribute("dateTypeChangeAllowed",true);
				request.setAttribute("dateTypeChangeAllowedCreateDBfromXML",true);
			}
			// Imports the uploaded cross-service XML and then refreshes the caller's resource
			// counts so usage figures include the new database.
			ImportBackUpZipController.importCrossServiceXml(request, response);
			ZRResource.updateUserResourcesInfo(new ZDBRequestHttpImpl(request).getZUID());
			response.getWriter().println("Successfully DB created");
		} else if(action.equals("ZROPSAMPLEDEMODATA")) {
			// Imports the sample database, records its row count, then records the new id under
			// keys derived from the database name.
			long zdbID = ImportBackUpZipController.importCrossServiceXml(request, response);
			ZDBUtil.updateRowCount(zdbID);
			String dbName = request.getParameter("DBNAME");
			String srcDbName = dbName;
			logger.log(Level.FINE, "importSampleDataForZROP: DBNAME : "+dbName+" *** zdbDBID :"+zdbID);
			// Spaces become underscores before the name is used in property keys; for example
			// "Sales Data" gives the keys Sales_Data_SampleDB_DBID and
			// Sales_Data_SampleDB_Populated.
			dbName = dbName.replace(" ", "_");
			ZRUserAnalyticsAPI.updateSysProp(dbName+"_SampleDB_DBID",zdbID+"");
			ZRUserAnalyticsAPI.updateSysProp(dbName+"_SampleDB_Populated","true");
			// The service key is looked up with the original, unmodified name, and an app property
			// "<serviceKey>.sample.dbid" is written when a key comes back.
			String dbServiceKey = ZDBTemplateAPIUtil.getServiceKey(srcDbName);
			if(dbServiceKey != "") {
				ZDBUtil.updateAppProps(dbServiceKey+".sample.dbid",zdbID+"");
			}
			// One fixed sample name also writes two further app properties that point at the same
			// new database.
			if(dbName.equals("ManageEngine_IT_Operational_Analytics")) {
				ZDBUtil.updateAppProps("apm.sample.dbid",zdbID+"");
				ZDBUtil.updateAppProps("opm.sample.dbid",zdbID+"");
			}
			logger.log(Level.INFO,"update in zdbsysProp file : "+dbName+"_DBID *** zdbDBID :"+zdbID);
			// Publishes the caller's views in the new database read-only, then lists the database
			// as a featured sample whose connector key is the name, with category "default" and
			// the database id as its object-id text.
			makeAsPublicDB(zdbID,req.getZUID(),req);
			insertOrUpdateFeatureSampleDBList(dbName,"default",zdbID,zdbID+"",true,ZDBZIDUtil.getZUIDFromUserName(ZROP_SAMPLE_DATA_USERNAME,true),true);
			// Turns on the featured flag for the database inside a transaction and invalidates its
			// cached configuration.
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					updateDBFeatureStatus(true,zdbID,req);
					return true;
				}
			},null);
			response.getWriter().println("Successfully populated sample data ### "+req.getRequiredParam("DBNAME")+"### DBID :"+zdbID+" ###ZUID :"+req.getZUID());
		} else if(action.contentEquals("GRIDSHIFT")) {
			// EXISTINGDBNAME is URL-encoded because doGridShiftProcess puts it into the export URL
			// path; DBNAME, used for the local copy, is passed unencoded.
			String email = request.getParameter("EMAIL");
			String dbName = URLEncoder.encode(request.getParameter("EXISTINGDBNAME"),"UTF-8");
			String authToken =request.getParameter("AUTHTOKEN");
			String url = request.getParameter("URL");
			String withData = request.getParameter("WITHDATA");

			String newDBName = req.getParameter("DBNAME");

			// A null result means the remote export did not answer with status 200;
			// doGridShiftProcess has already written its own failure line by then.
			Long dbId = doGridShiftProcess(email,dbName,url,authToken,withData,request,response,newDBName,false);
			if(dbId != null) {
				response.getWriter().println("Successfully created");
			} else {
				response.getWriter().println("Export as ZIP Failed");
			}
		} else if(action.equals("SAMPLEDBSGRIDSHIFT")) {
			// Copies sample databases from another grid. Steps: fetch the remote sample list, keep
			// entries whose CONNECTORKEY is in CONNECTORKEYS, validate every name, import each
			// one, then register it locally as a disabled sample with its object ids remapped.
			String userAuthToken = req.getRequiredParam("USERAUTHTOKEN");
			String userEmail = req.getRequiredParam("USEREMAIL");
			String successDbNames = "";

			JSONArray connectorKeys = new JSONArray(req.getRequiredParam("CONNECTORKEYS"));
			String withData = req.getRequiredParam("WITHDATA");
			JSONArray apiResponseArray = getSampleDBListFromTemplateUsingAPI(req);
			// A null list means the remote call returned a non-200 status; the action fails before
			// any database is created.
			if(apiResponseArray == null) {
				throw new ZDBException(ZDBCommonErrorCodes.CROSSGRIDSAMPLEDBLIST_ERROR);
			}

			JSONArray currentSampleDBs = new JSONArray();
			boolean enableCopyDB = req.getRequiredBooleanParam("ENABLECOPYDB");
			boolean makeViewsPublic = req.getRequiredBooleanParam("MAKEVIEWSPUBLIC");
			for(int i = 0; i < apiResponseArray.length(); i++) {
				JSONObject sampleDBObject = apiResponseArray.getJSONObject(i);
				for(int j = 0; j < connectorKeys.length(); j++) {
					// The break stops the inner loop at the first matching key, so a sample listed
					// once is added once even when its key repeats in CONNECTORKEYS.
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

				// true asks the remote export to include only the owner's views. The local name is
				// the same as the remote one.
				Long dbID = doGridShiftProcess(userEmail,dbName,endPointURL,userAuthToken,withData,request,response,dbName,true);
				if(dbID == null) {
					throw new ZDBException(ZDBCommonErrorCodes.GRIDSHIFT_ERROR);
				}
				// The import leaves IDMAP on the request, mapping "<table>_<old id>" keys to the
				// ids created here; it is read right after each import, because the next import
				// replaces it.
				Map<String,Object> idMap = (Map)req.getAttribute("IDMAP");

				JSONObject objIDs = new JSONObject(sampleDBObject.getString("OBJIDS"));
				Iterator<String> keys = objIDs.keys();
				// Rewrites each OBJIDS value from the remote object id to the local one. Example:
				// {"main":"100"} with IDMAP entry ZDBDBObject_100 -> 200 becomes {"main":200}. An
				// id missing from the map becomes null.
				while(keys.hasNext()) {
					String key = keys.next();
					String dashBoardOBJID = objIDs.getString(key);
					Long objid = (Long)idMap.get("ZDBDBObject_"+dashBoardOBJID);
					objIDs.put(key, objid);
				}
				// The listing row is added with ISENABLED false, so a newly copied sample stays
				// hidden until it is enabled separately.
				final String sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][] {{"CONNECTORKEY", connectorKey},{"DOMAINLIST", domainList},{"DBID",dbID},{"OBJIDS",objIDs.toString()},{"ISENABLED",false},{"OWNER_ZUID",req.getZUID()},{"DATECOLUMNUPDATENEEDED",dateColUpdNeeded}}, true);
				// Each database gets its own transaction. A failure in a later database leaves the
				// earlier ones imported and listed.
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
							SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
							if(enableCopyDB) {
								updateDBFeatureStatus(true,dbID,req);
							}
							if(makeViewsPublic) {
								// Every IDMAP key containing ZDBDBObject counts as an imported
								// view, so all of the database's views, not only those named in
								// OBJIDS, are made public read-only.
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
				// Names accumulate with a trailing comma, for example "Sales,Support,".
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
			// Copies template databases from another grid. The remote TEMPLATEDBS object maps each
			// connector key to its template entry, and every requested key must be present.
			String successDbNames = "";
			JSONArray connectorKeys = new JSONArray(req.getRequiredParam("CONNECTORKEYS"));
			String withData = req.getRequiredParam("WITHDATA");
			String endPointURL = req.getRequiredParam("ENDPOINTURL");
			String email = req.getRequiredParam("USEREMAIL");
			String authToken = req.getRequiredParam("USERAUTHTOKEN");
			JSONObject templateDBSResponseObject = getTemplateDBSListUsingAPI(req);
			if(templateDBSResponseObject == null) {
				throw new ZDBException(ZDBCommonErrorCodes.CROSSGRIDTEMPLATEDBSLIST_ERROR);
			}

			for(int i = 0; i < connectorKeys.length(); i++) {
				String connectorKey = connectorKeys.getString(i);
				// getJSONObject throws JSONException for a connector key that the remote list
				// lacks, which stops the action during validation, before any import.
				JSONObject templateDBObject = templateDBSResponseObject.getJSONObject(connectorKey);
				String dbName = templateDBObject.getString("DBNAME");
				ZDBMetaDataUtil.validateDBName(dbName,Long.valueOf(req.getZUID()));
			}

			for(int i = 0; i < connectorKeys.length(); i++) {
				String connectorKey = connectorKeys.getString(i);
				JSONObject templateDBObject = templateDBSResponseObject.getJSONObject(connectorKey);
				// The value is discarded, but the lookup makes an entry without TEMPLATEKEY fail
				// with JSONException before its import starts.
				templateDBObject.getString("TEMPLATEKEY");
				String dbName = templateDBObject.getString("DBNAME");
				// false: unlike sample copies, the template export is not limited to the owner's
				// views.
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
			// Same date-type setting as CREATEDBFROMXML, but here only the dateTypeChangeAllowed
			// attribute is set.
			if("true".equals(ZDBGlobalSettings.get("zdb.createdbfromxml.date.as.date.enable", "false"))) {
				request.setAttribute("dateTypeChangeAllowed",true);
			}
			Long dbId=req.getRequiredLongParam("DBID");
			// COPYCONNECTORS defaults to false; PASSWORD may be absent, and storeDBAsXML receives
			// null then.
			boolean copyConnectors = req.getBooleanParam("COPYCONNECTORS",Boolean.FALSE);
			String password=req.getParameter("PASSWORD");
			ZDBExportAPI.storeDBAsXML(dbId,request,response,false,copyConnectors,password);
		} else if(action.equals("CREATETEMPLATEID")) {
			ZDBTemplateAPIUtil.updateTemplateIdAndVersion(request,response);
		} else if(action.equals("DCMRESET")) {
			// TABLE selects which entries to reset for the given ZUID; any value other than EXPORT
			// or IMPORT does nothing.
			if("EXPORT".equals(req.getRequiredParam("TABLE"))) {
				DCMExportUtil.resetExportDbEntries(req.getRequiredLongParam("ZUID"));
			} else if("IMPORT".equals(req.getRequiredParam("TABLE"))) {
				DCMImportUtil.resetImportDbEntries(req.getRequiredLongParam("ZUID"));
			}
		} else if(action.equals("ADMINCHANGEDATATYPE")) {
			// Changes the data type of one or more columns. FIELDID is a comma-separated list, and
			// each column is changed in its own transaction and reported in a JSON array.
			final String fieldId = req.getRequiredParam("FIELDID");
			final String  dataType = req.getRequiredParam("DATATYPE");
			List<String> fieldList = new ArrayList<String>(Arrays.asList(fieldId.split(",")));
			JSONArray respArr = new JSONArray();
			final Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			for(final String field : fieldList) {
			// The callback returns true on both success and failure, so one failing column never
			// stops the loop; the failure is only recorded in the response array.
			ZDBPackageAccessUtil.invokeInTransaction(callback -> {
				JSONObject resp = new JSONObject();
				try {
					// The column id itself is the routing key here, and routing is restored in
					// finally after each column.
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(Long.valueOf(field));
					String sql = SQLQueryAPI.getSQLString("ZAGetTabObjIdsByColIDs", new Object[][] {{"COLUMNIDS",field}});
					// Row 0 of the result gives the column id to modify (index 0) and the id of
					// the table that owns it (index 1); an unknown column id makes get(0) throw,
					// which is recorded as that column's failure.
					List<Object[]> columnObjId = SQLQueryAPI.getAsListOfArray(sql, null);
					StringBuilder modColXml = new StringBuilder();
					// Builds one modify element, oper 2, for example <T FIELDID="55" DATATYPE="9"
					// ___oper="2" />, wrapped in <data> for the XML parser.
					modColXml.append("<T FIELDID=\"").append(columnObjId.get(0)[0]).append("\" DATATYPE=\"").append(dataType).append("\" ___oper=\"").append(2).append("\" />");
					InputSource source = new InputSource(new StringReader("<data>" + modColXml.toString() + "</data>"));
					Document doc =  ZDBGeneralUtil.parseXMLFromRequest(source,"placeOfCall",req);
					Long objId1 = (Long)columnObjId.get(0)[1];
					DesignViewController.modifyTable(req,null,System.currentTimeMillis(), objId1, doc, false, false);
					// When modifyTable leaves a REFERRORS attribute on the request, that JSON
					// object is reported in place of a success entry.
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
					// The exception object is stored as STATUS; org.json writes it with its
					// toString text.
					resp.put("STATUS", e2);
					respArr.put(resp);
					return true;
				} finally {
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
				}
				return true;
			}, null);
		}
		// The array is written only after every column has been tried, as one JSON text.
		PrintWriter writer = response.getWriter();
		writer.append(respArr.toString());
	}
		else if (action.equals("GETDEPENDENTVIEWSASCSV")) {
			// IDTYPE OBJID means IDS are table ids; any other value treats them as column ids.
			// Each IDS value must parse as a long.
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
			// The CSV is sent as an attachment named with the current time in milliseconds, for
			// example DependentViews_1700000000000.csv.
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
			// Writes one row per dependent view, repeating the parent's id, name, type and table
			// name on each row, so a parent with three dependents gives three rows and a parent
			// with none gives no row.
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
			// The writer is closed before super.execute runs, so nothing that follows can add to
			// the CSV body.
			response.getWriter().close();
			return super.execute(mapping, form, request, response);
		}
		else if ("FETCHTABLEZIAPROPS".equals(action)) {
			Long dbId = req.getRequiredLongParam("DBID");
			// Reads the table properties of one database from its own store; each row becomes a
			// JSON object through convertTablePropsArrayToJSON.
			String fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForGivenDB", new Object[][] {{"DBID",dbId}});
			List<Object[]> tablePropsList = SQLQueryAPI.getAsListOfArray(fetchTablePropsSql,new RptSQLAdapter(dbId));

			HashMap<String, JSONObject> respMap = new HashMap<>();
			for (Object[] tableProps : tablePropsList) {
				JSONObject tablePropsJSON = convertTablePropsArrayToJSON(tableProps);
				// Keyed by element 0 of the row, the Table Id slot in
				// convertTablePropsArrayToJSON's key list; FETCHTABLEANDCOLZIAPROPS keys by
				// element 1 instead.
				respMap.put(tableProps[0].toString(),tablePropsJSON);
			}

			JSONObject jsonResp = new JSONObject();
			jsonResp.put("status","success");
			jsonResp.put("data",respMap);
			
			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHTABLEZIAPROPS.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if ("FETCHCOLZIAPROPS".equals(action)) {
			// OBJIDS are table object ids; the store is chosen by DBID, so all ids must belong to
			// that database.
			String[] objIds = req.getParameterValues("OBJIDS");
			String fetchColumnPropsSql = SQLQueryAPI.getSQLString("ZAFetchColumnPropsForGivenObjs", new Object[][] {{"OBJIDS",objIds}});
			List<Object[]> colPropsList = SQLQueryAPI.getAsListOfArray(fetchColumnPropsSql,new RptSQLAdapter(req.getRequiredLongParam("DBID")));
					
			JSONObject jsonResp = new JSONObject();
			HashMap<String, Map<String,JSONObject>> respMap = new HashMap<>();
			for (String objID : objIds) {
				Long objId = Long.valueOf(objID);
				Map<String,JSONObject> respColPropsMap = new HashMap<>();
				// Groups column rows by table: a row belongs to the table whose id equals element
				// 0. The match uses Long.equals, so the query must return that element as a Long.
				for (Object[] colProps : colPropsList) {
					if (objId.equals(colProps[0])) {
						JSONObject colPropsJSON = convertColPropsArrayToJSON(colProps);
						respColPropsMap.put(colProps[1].toString(),colPropsJSON);
					}
				}
				respMap.put(objID,respColPropsMap);
				// Rows already grouped are removed, so each later table scans a shorter list; with
				// 3 tables of 10 columns the scans cover 30, 20 and then 10 rows.
				colPropsList.removeIf(colProps -> objId.equals(colProps[0]));
			}
			jsonResp.put("status","success");
			jsonResp.put("data",respMap);
			
			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHCOLZIAPROPS.txt");
			response.getWriter().println(jsonResp.toString());
		}
		else if ("FETCHTABLEANDCOLZIAPROPS".equals(action)) {
			// Returns, per table of the database, its properties and a map of its column
			// properties, all keyed by table object id.
			Long dbId = req.getRequiredLongParam("DBID");
			String fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForGivenDB", new Object[][] {{"DBID", dbId}});
			List<Object[]> tablePropsList= SQLQueryAPI.getAsListOfArray(fetchTablePropsSql,new RptSQLAdapter(dbId));

			HashMap<String,JSONObject> tablePropsMap = new HashMap<>();
			ArrayList<Long> objIdList = new ArrayList<>();
			for (Object[] tableProps : tablePropsList) {
				JSONObject tablePropJSON = convertTablePropsArrayToJSON(tableProps);
				// Keyed by element 1, the table's object id, which is also what column rows carry
				// in element 0.
				tablePropsMap.put(tableProps[1].toString(),tablePropJSON);
				objIdList.add(Long.parseLong(tableProps[1].toString()));
			}
			// One query fetches the columns of every table in the database, instead of one query
			// per table.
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
				// Same shrinking as in FETCHCOLZIAPROPS: rows already placed are removed so later
				// tables scan less.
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
			// Counts the active objects of the schedule instance first; an instance with none
			// fails with VIEW_NOT_PRESENT1 and is not run.
			String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null,new Object[][] {{"INSTANCE_ID", instanceId}});
			ArrayList objList=SQLQueryAPI.getAsList(schObjsStr,1,null);
			if(objList.size()==0)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1);
			}
			// Runs the mail schedule at once for the given instance, database and name; the JSON
			// success line is added after runSchedule returns.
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
				// Routing is pointed at the object before the lookup and restored in finally.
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
			// LOC may carry a workbook id after an underscore; "WORKBOOK_555" gives loc WORKBOOK
			// and wId 555. A LOC without an underscore leaves wId empty.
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
			// Looks up the object's cloud-database connection id; only the CLOUDDATABASE branch
			// uses it, and a null id sends that location to no branch.
			Object cId = ZRCloudDBAPI.cloudDBTblConnId(objId);
			// WEB returns the object's local import info plus its schedule info keyed by OBJID.
			if(loc.equals("WEB")) {
				Object[] info = ZDBImportUtil.getLocalInfo(objId, req);
				obj.put("connInfo", info);
				String var ="OBJID";
				Object[] connInfo = ZDBImportUtil.getScheduleInfo(var, objId.toString(), req);
				obj.put("connInfo1", connInfo);
				response.getWriter().write(obj.toString());
			} else if(loc.equals("CLOUDDATABASE") && cId != null) {
				// Element 0 of the connection info is the connection id, used to list that
				// connection's tables.
				Object[] connInfo = ZDBImportUtil.getConnInfo(objId, req);
				obj.put("connInfo", connInfo);
				Long connId = Long.parseLong(connInfo[0].toString());
				ArrayList<Object[]> connTables =ZDBImportUtil.getAdminConnTables(connId);
				obj.put("connTables", connTables);
				response.getWriter().write(obj.toString());
			} else if(loc.equals("WORKBOOK")) {
				ArrayList<Object[]> details = new ArrayList<>();
				String sql = SQLQueryAPI.getSQLString("ZDBGetWorksheetNames", new Object[][] {{"WORKBOOKID", wId}});
				// Each worksheet row gives the worksheet id at index 0 and its name at index 1;
				// the workbook id also selects the store.
				ArrayList<Object[]> ids = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(Long.valueOf(Long.parseLong(wId))));
				for(Object[] array : ids) {
					Object[] info = ZDBImportUtil.getLocalInfo(Long.parseLong(array[0].toString()), req);
					// Copies the local info into a longer array and adds the worksheet name and
					// then the id text as its last two elements; info of length 5 gives a props
					// array of length 7 with those two at indexes 5 and 6.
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
				// Same routing pattern as FETCHIMPORTPROPS, returning the import audit rows under
				// impAudit.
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

	/**
	 * Second dispatcher, the override of the TxnAction hook. Branches either return null on their
	 * own or fall through to the single return null at the end. The final else handles ADDPROP,
	 * ADDLOG, DELPROP and DELLOG and throws UNKNOWN_ACTION for any other name.
	 */
	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");
		if(action.equals("ZROPIAMUSERCOUNT")){
			// Only the initial-setup admin may read the count; a failure while counting is logged,
			// and 0 is printed instead of an error.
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
					// OBJIDS must be a JSON object; otherwise JSONException is caught below and
					// answered with a message instead of a failure.
					JSONObject objIds = new JSONObject(req.getParam("OBJIDS"));
					boolean isEnabled = req.getRequiredBooleanParam("ISENABLED");
					boolean dateColUpdNeeded = req.getRequiredBooleanParam("DATECOLUMNUPDATENEEDED");
					String domainList = req.getRequiredParam("DOMAINLIST");
					// The sample's owner is resolved from the database, not taken from the caller.
					Long zuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
					sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][] {{"CONNECTORKEY", connectorKey}, {"DBID", dbId}, {"OBJIDS", objIds.toString()}, {"ISENABLED", isEnabled}, {"OWNER_ZUID", zuid}, {"DATECOLUMNUPDATENEEDED", dateColUpdNeeded}, {"DOMAINLIST", domainList}}, true);
				} else {
					sql = SQLQueryAPI.getSQLString("ZRDeleteSampleDB", new Object[][] {{"CONNECTORKEY", connectorKey}});
				}
				// Both add and delete run against the shared namespace store, where the sample
				// list lives.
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
			// Sets one column, given by COLUMNNAME, to COLUMNVALUE on every sample-list row whose
			// connector key is listed.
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
				// Shifts date columns of one sample database by DAYS; failures are printed as
				// "Exception: ..." and not rethrown.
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
			// The marketing-user check throws for any other caller before the template table is
			// imported.
			InitialSetup.checkIfMarketingUser();
			createMarketingTable(req);
			response.getWriter().println("Successfully created the marketing table");
			return null;
		} else if(action.equals("GETTABLEINFO")) {
			Long objId = req.getRequiredLongParam("OBJID");
			// The caller must own the database that holds the object; the table info is then
			// written as plain UTF-8 text.
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " to get the table details");
			response.setContentType("text/plain; charset=UTF-8");
			TableInfo.writeInfoForTable(objId,  req, response.getWriter(), null);
			return null;
		} else if(action.equals("CREATETABLEFORCOLDBTEMPLATE")) {
			InitialSetup.checkIfColDBUser(req.getZUID());
			// Imports the sales template first; on a PostgreSQL build it then runs the SQL blocks
			// from the sync-table XML, and an on-premise build also runs a second XML file.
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
				// DBID routes persistence and is passed again to the NLP table-property update.
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(req.getRequiredLongParam("DBID"));
				ZDBReportClientAPIUtil.updateTablePropsForNLP(req.getRequiredLongParam("DBID"), req);
				response.getWriter().println("Success");
			} finally {
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
			}
			return null;
		} else if(action.equals("USERMOVEMENT")){
			// Node id values are refreshed first, so the report below works from current node
			// data.
			UserMovementTask.updateNodeIdValues();
			Integer defaultController = null, fallbackController = null;
			StringBuilder sb = new StringBuilder();
			boolean dBOnly = req.getRequiredBooleanParam("DBONLY");
			// TYPE is optional and stays null when absent; NODE1 and NODE2 are used only when both
			// are present, otherwise both controllers stay null.
			Integer dBType = req.getParam("TYPE") != null ? Integer.valueOf(Integer.parseInt(req.getParam("TYPE"))) : null;
			boolean isCompliant = req.getBooleanParam("SKIPANSICHECK", false);
			if(req.getParam("NODE1") != null && req.getParam("NODE2") !=null) {
				defaultController = req.getOptionalIntParam("NODE1");
				fallbackController = req.getOptionalIntParam("NODE2");
			}
			// DBONLY true reports one database as an HTML table; false checks the move state of a
			// whole user and appends its report to the same builder.
			if(dBOnly){
				Long dBId = req.getRequiredLongParam("DBID");
				sb.append(UserMovementTask.getResultAsHTMLTable(dBId, dBType, defaultController, fallbackController, isCompliant));
			} else {
				Long zuId = req.getRequiredLongParam("ZUID");
				UserMovementTask.isMoved(zuId, sb, dBType, defaultController, fallbackController);
			}
			response.getWriter().println(sb);
		} else if(action.equals("FETCHCONVSQLFORHASHKEY")) {
			// The Redis key is CONV_SQL_ followed by REDISKEY; REDISKEY=abc reads CONV_SQL_abc
			// from the columnar-db Redis space.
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
			// DISPLAYEXPR is optional; resaveFormula's result is printed as is.
			response.getWriter().println(ZDBCustomFormula.resaveFormula(colId, objId, zuId, displayExpression));
		}else if(action.equals("CREATEDBFROMTEMPLATEXML")){
			long dbID=0;
			// Creates a template database from an XML file on the server. When FILEPATH does not
			// exist nothing happens and nothing is printed; the branch falls through to the final
			// return null.
			InitialSetup.throwIfNotInitialSetupAdminUser(req.getZUID());
			String filePath = req.getRequiredParam("FILEPATH");
			File xmlFile = new File(filePath);
			if(xmlFile.exists())
			{
				String dbName=req.getRequiredParam("DBNAME");				
					DataObject dd =  ZDBImportAPI.createDBFromXMLSource(req, filePath,false);
					// Column 1 of the first ZDBDatabase row of the created data object holds the
					// new database id.
					dbID=(Long)dd.getFirstRow("ZDBDatabase").get(1);
					try{
					dbName=dbName.replace(" ", "_");
					// Whether the database is shown as a template is read from the system property
					// <name>_Show_Template, with spaces in the name replaced by underscores.
					if("true".equals(ZDBUtil.getZdbSysProbValue(dbName+"_Show_Template"))){
						ZDBMetaDataUtil.makeDBAsTemplate(dbID);
					} 
					    // The template id and populated flag are recorded under the underscored
					    // name, for example My_DB_Template_DBID.
					    ZRUserAnalyticsAPI.updateSysProp(dbName+"_Template_DBID", dbID+"");
						ZRUserAnalyticsAPI.updateSysProp(dbName+"_Template_Populated", "true");
						// For known template names, the connector's own template-id key is set to
						// the new database, so that connector picks this database as its template.
						// A name not in the chain only gets the two system properties.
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
							// One template name serves two connector services, so both of their
							// template-id keys point at the same database.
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
			 // Uses a fixed template file under server.dir; when it is missing, nothing is created
			 // and nothing is printed.
			 String ddXml = AppResources.getProperty("server.dir")+"/conf/Templates/ME_ServiceDesk_Plus_Analytics.xml";
			 File  xmlFile = new File(ddXml);
			 if(xmlFile.exists())
			 {
					DataObject dd =  ZDBImportAPI.createDBFromXMLSource(req, ddXml,false);
					dbID=(Long)dd.getFirstRow("ZDBDatabase").get(1);
					try{
						// The property keys come from DBNAME with spaces replaced by underscores,
						// and the fixed key sdp.template.dbid is set to the new id.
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
				// The import reads the uploaded XML from the request; a failure is logged and
				// rethrown, so the success line is not printed.
				long zdbID =ImportBackUpZipController.importCrossServiceXml(request, response);
				dbID = zdbID;
				logger.log(Level.INFO, "### Database created successfully dbId:" + (zdbID));
		    }catch(Exception ex){
				logger.log(Level.INFO,"### Exception while updating database :"+ex);
				throw ex;
				
			}
			response.getWriter().println("Successfully created REST-API module database. DBName"+ req.getRequiredParam("DBNAME")+"### DBID : "+dbID+" ###ZUID :"+req.getZUID());
		} else if(action.equals("CREATEDBFROMSDPMSPTEMPLATE")){
			long dbID=0;			
			 // Same steps as the SDP template action, with its own file and the fixed key
			 // sdpmsp.template.dbid.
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
			// The caller must own the object's database before the reference file is generated.
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " to generate chart reference File");
			ZAImageChecker.generateRefFile(req);
			return null;
		} else if(action.equals("SASQUERY")) {
			// The QueryAllSchema constructor runs the query across schemas and writes the response
			// itself.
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
			// The table is looked up by database and table name under the caller's own ZUID, so
			// only the caller's tables can be reached.
			addNewColumn(req, req.getZUID(), dbName, tableName, columnName, subTypeName);
			return null;
		}
		else if(action.equals("ADDDBPROP") || action.equals("DELDBPROP")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			String key = req.getRequiredParam("KEY");
			Long dbId = req.getRequiredLongParam("DBID");
			// KEY and VALUE are trimmed; VALUE is required only for ADDDBPROP, and DELDBPROP
			// deletes by key alone.
			key = key.trim();
			String value = action.equals("ADDDBPROP") ? req.getRequiredParam("VALUE").trim() : null;
			String sqlName = "ZDBDBPropsDel";
			if(action.equals("ADDDBPROP")) {
				sqlName = "ZDBDBPropsAdd";
				// For these three keys, "1" is stored by deleting the row rather than inserting
				// it. Example: ADDDBPROP KEY=FISCAL_START_MONTH VALUE=1 deletes FISCAL_YEAR_FORMAT
				// and then FISCAL_START_MONTH.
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
			// The data-source check flag is true only when the add query is used, including adds
			// that were not turned into deletes.
			boolean isDataSourceCheckRequired = sqlName.equals("ZDBDBPropsAdd");
			String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", key},{"VALUE", value},{"DBID", dbId.toString()}}, isDataSourceCheckRequired);
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
			// Both invalidations are needed: the first marks the whole database configuration
			// modified, the second handles caches that depend on the specific key.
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
			// Stores the pair for the given user, not for the caller.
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
		    // The user-props query runs in the user's default space when the space model is not
		    // common; otherwise it runs in the user's organization, or in the shared namespace
		    // when getIfZsoIdExist returns -9753.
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
				// Each row becomes a [key, value] pair; both columns are cast to String.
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
			// TYPE selects how ID is read; see showSupportDatabases.
			int type = req.getRequiredIntParam("TYPE");
			response.setContentType("application/json");
			response.getWriter().println(showSupportDatabases(key, type, req).toString());
			return null;
		}
		else if(action.equals("REVOKESHARETOSUPPORT")) {
			Long dbId = req.getRequiredLongParam("DBID");
    		Long userZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
			// The current IAM user is switched to the database owner around the revoke and set
			// back afterwards; the refreshed list for that owner is then printed.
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
			// Same user switch as the revoke action, around the transfer of views to the admin.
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
			// ADD links a format column to a formula; DEL removes the link by formula id alone.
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
			// deleteIfExistAndCreateNewSchedule replaces any existing schedule of this task, so
			// repeating the action does not add duplicates; the -1 passed as transaction timeout
			// is the same in every schedule branch here.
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
			// The data-source check is requested only for the add query.
			String sqlName = action.equals("ADDOBJPROP") ? "ZDBOBJPropsAdd" : "ZDBOBJPropsDel";
			boolean isDataSourceCheckRequired = action.equals("ADDOBJPROP") ? true : false;
			String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", key},{"VALUE", value},{"OBJID", objId.toString()}}, isDataSourceCheckRequired);
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
			// Invalidates the object's cached configuration so the new property takes effect.
			ZDBCacheAPI.setConfigModified(objId, req);
			return null;
		}
		else if(action.equals("EnableCopyDB") || action.equals("DisableCopyDB") || action.equals("CheckCopyDBStatus")) {
			String dbName = req.getRequiredParam("DBNAME");
			// The database is looked up by name under the caller's own ZUID, so callers can change
			// only their own databases; an unknown name throws DB_NOT_PRESENT.
			String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME",dbName},{"OWNER_ZUID",ZDBSecurityAPI.getZUID()}});
			Long dbId = (Long) SQLQueryAPI.getFirstValue(sql, null);
			if(dbId == null) {
				throw new ZDBException(DB_NOT_PRESENT, null, null);
			}
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, "to change Copy DB  settings");
			Object[] dbDetails = ZDBCacheAPI.getDBConfig(dbId,req).getDBDetails();
			// Element 9 of the cached database details holds the current copy flag;
			// CheckCopyDBStatus only reports it.
			Boolean value = (Boolean)dbDetails[9];
			if(!action.equals("CheckCopyDBStatus")){
				value = action.equals("EnableCopyDB");
				updateDBFeatureStatus(value, dbId, req);
			}
			// Example: EnableCopyDB prints "Copy Database has been enabled for shared/public
			// users"; a status check of a disabled database prints "...is disabled...".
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
				// Routes by the owner's organization domain for the migration and restores the
				// saved value in finally.
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
				// OPTION selects the scope: one connector, all connectors of a database, or a
				// downgrade for the user whose message is printed; any other option prints
				// nothing.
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
				// One timestamp is taken before the loop and used for every service entry written
				// in this request.
				Long currTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Zoho Desk Migration started for conndbInfoIds" + conndbInfoIds);
				String[] connIds = conndbInfoIds.split(",");
				for(int i = 0; i < connIds.length; i++)	{
					Long connDBInfoId = Long.parseLong(connIds[i]);
					Long zuid = ConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
					Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid, req);
					// Each connector id runs in its own new transaction, so ids already processed
					// stay committed when a later one fails; the failure is logged and rethrown.
					ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
						
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							// Routing is set per connector to its owner's organization inside the
							// new transaction; the value saved before the loop is restored in
							// finally.
							APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
							String service = ConnectorUtil.getServiceName(connDBInfoId);
							Connector zc = ZRConnectorFactory.getConnector(ConnectorService.getByService(service).getGroup(), connDBInfoId, req);
							// TYPE chooses the work: delete the connector and record the service
							// with status 2, or only record the service with status 1 or 2; an
							// unknown TYPE writes nothing.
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
				// CONNDBINFOID migrates one connector given by KEYID; ZUID converts all of the
				// user's integration versions.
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
			// The domain API reads its own parameters and returns the text to print.
			String resp = ZDBDomainAPI.enableDisableDBDomain(req, action);
			response.getWriter().println(resp);
			return null;
		}
		else if(action.equals("CLEARSPECIFICCACHE")) {
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			Long objId = req.getRequiredLongParam("OBJID");
			// Removes one object's configuration from the cache; the message says whether an entry
			// was present.
			String msg = ZDBCacheAPI.removeFromCache(objId,req) ? "Successfully removed config from cache" : " No such config present";
			response.getWriter().println(msg);
			return null;
		}
		else if(action.equals("RELOADI18N")) {
			// initialize returns false when the messages could not be reloaded, and the printed
			// hint points to the devmode system property.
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
			// DBID and CONID must parse as longs; a bad value throws before any update.
			Long LocalDBID = Long.parseLong(req.getParameter("DBID"));
			Long conID = Long.parseLong(req.getParameter("CONID"));
			String rdbName = req.getParameter("RDBNAME");
			// Marks the local database as a remote integration, then adds the dynamic-formula
			// property, and invalidates the cached configuration so both changes are seen.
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
				// Routing points at the database before its SRL table entry is deleted; a failure
				// is logged and rethrown.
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
			// The user is added to the Redis blacklist set before any deletion and stays there
			// afterwards; SRLREMZUIDFROMBLACKLIST removes it.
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
					// Ids are recorded only after a successful deletion, so the log and the
					// response show how far the loop got.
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
				// Removes the user from the SRL blacklist set kept in Redis; a failure is logged
				// and rethrown.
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
				// Updates column types from their sub types for one database while routing points
				// at it.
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
				// The table object id is both the routing key and the target; the column becomes a
				// user primary key column.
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
			// Lists object,column pairs whose column can serve as a primary key; see
			// newPhysicalLookupPossibilityCheck.
			String resp = newPhysicalLookupPossibilityCheck(req);
			response.getWriter().println(resp);
			return null;
			}
		else if(action.equals("PHYLOOKUPCONVCHECK")) {
				ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
				// Reports, per user, whether physical lookups can be converted; see
				// physicalLookupConversionCheckForUsers.
				String resp = physicalLookupConversionCheckForUsers(req);
				response.getWriter().println(resp);
				return null;
			}
		else if(action.equals("RESTOREMULTIPLEDB")) {
			String[] dbIds = req.getParameterValues("DBIDS");
			// Restores every database listed in DBIDS for the user in ZRZUID.
			long zuId = Long.parseLong(req.getRequiredParam("ZRZUID"));
			ZDBMetaDataAPI.restoreMultipleDBs(dbIds, zuId, req);
			response.getWriter().println("DB's restored successfully !!!");
		}
		else if(action.equals("RESTOREMULTIPLEOBJECTS")) {
			String[] objIds = req.getParameterValues("OBJECTIDS");
			Long dbId = req.getRequiredLongParam("DBID");
			// Restores the listed views of one database; the last argument is passed as true.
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
			// Partition changes for the columnar store read their own parameters and return the
			// text to print.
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
			// Prints the id of the database that holds the given table or object; see
			// tableInfoForIndex.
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
			// Prints the content cache details straight to the writer.
			ZDBContentCacheAPI.printInfo(response.getWriter());
			return null;
		}
		else if(action.equals("SERVICEQUALITY")) {
			// The following stats actions write Redis-held statistics to the response, each
			// reading at most a DATE, LIMIT, range or input parameter.
			RedisStats.serviceQuality(response.getWriter());
			return null;
		}
		else if(action.equals("OVERALLSTATS")) {
			RedisStats.overallStats(response.getWriter());
			return null;
		}
		else if(action.equals("TOPUSERS")) {
			// LIMIT must parse as an int; it caps how many users are shown.
			int limit = Integer.parseInt(req.getRequiredParam("LIMIT"));
			RedisStats.topUsersDisplay(response.getWriter(), limit);
			return null;
		}
		else if(action.equals("PREGENSTATUS")) {
			// MIN and MAX bound the range of pregen status shown.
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
			// TYPE 0 reads stats keyed by ZUID; any other TYPE treats the id as a database id.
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
			// ACTION and INPUT are required here, unlike REDISCHARTS where both may be null.
			response.getWriter().append(RedisStats.cacheManipulations(req.getRequiredParam("ACTION"),req.getRequiredParam("INPUT")));
			return null;
		}
		else if(action.equals("REMOTEDBCACHINGMANAGER")) {
			// Changes caching for one remote database; CACHING_STATUS is required, and TTL is
			// optional and may be null.
			response.getWriter().append(RemoteDBCachingManager.changeCacheSettings(req,req.getRequiredLongParam("DBID"),req.getRequiredBooleanParam("CACHING_STATUS").booleanValue(),req.getOptionalIntParam("TTL")));
			return null;
		}
		else if(action.equals("ADVENGINEUSERMOVEMENTTASK"))
		{
			Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
			try
			{
				// The customer id of the shared namespace organization becomes the routing value,
				// so the schedule is created under that organization.
				Object cid = SQLQueryAPI.getFirstValue("GetCustomeridFromzsoid", new Object[][] {{"ZSOID", Long.valueOf(Long.parseLong(SHAREINFONAMESPACEZSOID))}}, null);
				APIFactoryProvider.getThreadLocalAPI().setThreadLocal((cid));
				DefaultTaskInputParams dtIp = null;				
	    		String[] task_name_class = {"UserMovementTask","com.adventnet.zoho.db.redis.UserMovementTask"};
	    		String repetitionInfo = "5,30_daily";
	    		OptCalendarProps ocrp=null;
    	    	// This overload also takes the shared namespace id and a null calendar property.
    	    	MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true, Long.valueOf(Long.parseLong(SHAREINFONAMESPACE)), ocrp);
    	    	OptJobProps ojp = APIFactoryProvider.getOptJobProps();
    	    	ojp.setTxnTimeOut(-1);
    	    	ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    			return null;
			}
			catch (Exception e) {
				// Errors are logged and not rethrown; the saved routing value is restored in
				// finally either way.
				logger.log(Level.SEVERE, "Error While performing ADVENGINEUSERMOVEMENTTASK", e);
			}
			finally {
    			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
    		}
			return null;
			
		}
		else if(action.equals("ADDOLDDFSFILEENCRYPTIONSCHEDULE")){
			DefaultTaskInputParams dtIp = null;
    		// Each schedule action below replaces any existing schedule of its task with a fresh
    		// one using the repetition string given, through deleteIfExistAndCreateNewSchedule.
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
			// ACTION is optional and passed through, possibly null.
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
			// Reads the value stored under the date followed by SLOW_METADATA_QUERIES_PROCESSED in
			// the stats space.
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
			// FILENAME is split at its last '/': "a/b/x.log" gives subDirPath "/a/b" and fileName
			// "x.log". A name whose only slash is its first character keeps that slash in
			// fileName.
			String fileName = request.getParameter("FILENAME");
			int lastSubDirIndex = fileName.lastIndexOf('/');
			String subDirPath = "";
			if(lastSubDirIndex > 0) {
				subDirPath = "/" + fileName.substring(0, lastSubDirIndex);
				fileName = fileName.substring(lastSubDirIndex + 1);
			}
			String fname = ZDBContentCacheAPI.CACHEDIFF_FILE_DIR+subDirPath+"/"+fileName;
			File f = new File(fname);
			// The canonical path of the target must start with the canonical cache-diff directory
			// plus a separator; a name that resolves elsewhere, for example through "..", fails
			// with ACCESS_DENIED before any bytes are sent.
			if(! f.getCanonicalPath().startsWith(new File(ZDBContentCacheAPI.CACHEDIFF_FILE_DIR).getCanonicalPath() + File.separator)) {
				throw new ZDBException(ZDBCommonErrorCodes.ACCESS_DENIED, null, null);
			}
			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
			ZDBFileUtil.sendFile(request, response, fname);
			return null;
		}
		else if(action.equals("GETFULLPROCLIST")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			// Sets the schema to "mysql" before ZopeInteg reads the request attributes in its
			// constructor.
			req.setAttribute("SCHEMANAME","mysql");
			ZopeInteg zi = new ZopeInteg(req);
			String res = zi.getFullProcessList();
			response.getWriter().println(res);
			return null;
		}
		else if(action.equals("ANALYZETABLE")){
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			req.setAttribute("TABLENAME",req.getRequiredLongParam("TABLENAME"));
			// TABLENAME is read as a long table id; it is stored for ZopeInteg, used to find the
			// owning database, and used as the routing key.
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
			// "enable" schedules every master and cluster pair from the jboss database; any other
			// value is used directly as the schedule variable.
			if(masterIdAndCluster.equalsIgnoreCase("enable")) {
				String qryToReqDetToConctMastOrSlave = SQLQueryAPI.getSQLString("ZDBQryToGetMasterIdAndClusterIp", new Object[][] {{}}, true);
				ArrayList<Object[]> zuIdsAndClusterDetInQueueForRefresh = SQLQueryAPI.getAsListOfArray(qryToReqDetToConctMastOrSlave,SQLQueryAPI.getJbossDBAdapter());
				for(Object[] masterIdAndclusterDet :zuIdsAndClusterDetInQueueForRefresh) {
					String clusterDet = String.valueOf(masterIdAndclusterDet[0]);
					String masterId = String.valueOf(masterIdAndclusterDet[1]);
					// The schedule variable is "<masterId>_<cluster>", for example "12_hostA",
					// with a 2_Minutes repetition and the caller's ZUID.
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
				// Same pattern as the auto-refresh action, but for the SRL updater task with a
				// 720_weekly_7 repetition.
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
			// The schema, SELECT text and kill time are set as request attributes before ZopeInteg
			// is constructed, because it reads them from the request.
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
			// Prints true when the client's _ZVER_ is lower than the server's configured version.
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
			// Commits the given offset for the partition of a fixed topic and consumer group;
			// nothing is printed.
			APIFactoryProvider.getZRGeneralUtil().commitOffset("ZCrmToReports", "reports", partition, offSet);
		} else if(action.equals("ADDCONNFAILALERTSCH")) {
			DefaultTaskInputParams dtIp = null;
    		String[] task_name_class = {"ConnectorFailAlertSchTask","com.zoho.reports.connector.ConnectorFailAlertSchTask"};
    		// SCHNAME sets the repetition and defaults to 1_hours; unlike the other schedule
    		// actions, false is passed as the fourth argument.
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
			// When DBIDS is absent, the databases are looked up from the user; an empty result
			// prints "Databases are not found".
			String dbids = req.getParameter("DBIDS");
			Long zuid = req.getRequiredLongParam("ZUID");
			if(dbids == null) {
				dbids = getDBIdsFromZUIds(zuid);
			}
			if(!dbids.equals("")) {
				// A comma-separated id list such as "1,2" becomes the array {1,2}; every entry
				// must parse as a long.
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
				// Admin take-over needs the caller to belong to an organization; a -9753 result
				// from getIfZsoIdExist throws ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED.
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()), req);
				if(zsoId.longValue() == -9753L){
					throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED);
				}
				ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req); 
				// Connector schedules are prepared before the take-over is scheduled, so each
				// connector can be rolled back if scheduling fails.
				ArrayList<Connector> connList = ZDBCopyDBUtil.handleAdminTakeOverSchForAllConnsInDB(req,dbId);
				ZDBAdminTakeOverScheduler adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
				try{
				adminTakeOverScheduler.validate(req);
				adminTakeOverScheduler.schedule(req);
				// After a successful schedule, ENABLE_ADMINTAKEOVER is set to false on the
				// database.
				addDBProps("ENABLE_ADMINTAKEOVER", "false", dbId, req);
				response.getWriter().print("Admin Take-over successfully scheduled!");
				}catch(ZDBException e1){
					// On a ZDBException the scheduler and every prepared connector run their
					// failure operations, and the client message is printed instead of rethrowing.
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
				// For suite users the former admin's shared users are collected by email and
				// checked against the caller's allowance; a failure is printed and rethrown.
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
				// Routing is set to the caller's organization only around scheduling; the finally
				// block restores the saved value and ignores any error from doing so.
				oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
				adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
				adminTakeOverScheduler.schedule(req);
				addDBProps("ENABLE_ADMINTAKEOVER", "false", dbId, req);
				// When the request carries activity-log objects, the workspace name is added to
				// the audit entry for this action.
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
				// Without confirm this is a dry run that returns the plan details and a STATUS;
				// with confirm set, the take-over runs.
				Long confirm=req.getOptionalLongParam("confirm");
				Long oldZsoId=ZDBServiceOrgAPI.getSuperAdminsZsoid(oldZuId);
				Long newZsoId= ZDBServiceOrgAPI.getSuperAdminsZsoid(newZuId);
				// A null or -9753 organization for the new owner counts as a user without a
				// schema, and that owner's plan and workspace checks are skipped.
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
						// The new owner counts as paid only when neither on the free plan nor on a
						// trial.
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
					// Checks run in a fixed order, and a later failing check overwrites
					// ErrorMessage. Example: a paid new owner with the same ZUID reports "same
					// ZuIds", and a trial old admin outside a suite org overrides all of them.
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
						// A new owner on trial has the trial cancelled first; if cancellation
						// fails, an error is printed and nothing is transferred.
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
				// ZSOID may hold a user id: when validating it as a user returns the same number,
				// it is treated as a user and replaced by that user's organization id.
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
				// Member creation times are formatted as "dd MMM yyyy HH:mm:ss", for example "05
				// Mar 2024 14:07:09".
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
	                // Element 3 of each user row is the account id used to look up a domain name;
	                // when none is found, the request's domain is used.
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
				// Only a user id yields results: the list holds the organizations whose creator is
				// that user; an organization id gives an empty list.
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
				// Closes the organization as the reports service-org type.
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
				// MOVEDATA true moves the user's data into the new default space; false only
				// records the new default.
				if(moveData) {
					ZRDefaultOrgSpaceUtil.updateDefaultSpaceForUser(zuId, zsoId);
				}else {
					ZRDefaultOrgSpaceUtil.setDefaultSpaceForUser(zuId, zsoId);
				}
				response.getWriter().print("Success");
				return null;
			}else if(action.equals("CLEARTICKETCACHE")) {
				String sName = IAMProxy.getInstance().getCurrentServiceName();
				// Clears the ticket cache of the current service for this request and prints the
				// service name.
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
				// Lists, from the organization's store, the databases the user owns and the
				// user-list rows for that user.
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
				// See editControllerIP: the IP changes only when no node uses it yet.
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
				// Registers a controller name; addNewControllerOrGridOrNodeMapping inserts only
				// when the select query finds no match.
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
				// Renames a controller in the columnar-db namespace store, without an existence
				// check.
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
				// A node mapping is refused when the select query finds an existing row for this
				// controller and grid or for this node.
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
				// Tries to switch the controller to read-only first; a failure there is replaced
				// by a message, and the status edit below still runs. The two results are printed
				// together.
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
				// The controller id is mapped to its node id and then to the node's IP, which
				// receives the stop command.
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
				// DBORZUID 1 syncs one database, 2 syncs every active database of the user; any
				// other value prints an empty string.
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
				// Deletions run before additions, so a range sent in both lists ends up present. A
				// first element that is empty counts as no list.
				if(delIpAddr != null && delIpAddr.length > 0 && !"".equals(delIpAddr[0])){
					delIPRange(req);
				}
				String[] addIpAddr = req.getParameterValues("ADDIPADRESSES");
				if(addIpAddr != null && addIpAddr.length > 0 && !"".equals(addIpAddr[0])){
					addIPRange(req);
				}
				// The public-view restriction is updated after the ranges, and the cached database
				// configuration is invalidated so the new rules apply.
				updateIPConfig(req, dbId);
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				response.getWriter().print("IP addresses successfully updated !");
			}
			else if(action.equals("DELIPDETINDB")) {
				Long dbId = Long.valueOf(req.getRequiredParam("DBID"));
				// Removes both the IP ranges and the IP configuration row of the database.
				SQLQueryAPI.executeUpdate("ZDBDelIPDetailsInDB", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter());
				SQLQueryAPI.executeUpdate("ZDBDelIPConfigDet", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter());
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				response.getWriter().print("Successfully deleted !");
			}
			else if(action.equals("DROPTMPTBL")) {
                                    ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID()); 
				int days = req.getRequiredIntParam("DAYS");
				PrintWriter pw = response.getWriter();
				// DAYS must be more than 1; a smaller value prints a failure and drops nothing.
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
                                // Finds tables created and modified after the given times, then
                                // reports indexes that are not replicated.
                                String qry = SQLQueryAPI.getSQLString("ZDBGetTableList", new Object[][]{{"CREATEDTIME", Long.valueOf(createdTime)},{"DATAMODTIME",Long.valueOf(dataModifiedTime)}});
                                QueryAllSchema qryAllSchema=new QueryAllSchema(qry,req);
                                qryAllSchema.findnonReplicatedIndexes(pw);
			}
			else if(action.equals("MIGRATESCHEDULEZUID")) {
                                ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
				PrintWriter pw = response.getWriter();
                                // Selects task inputs whose owner is 0 so QueryAllSchema can fill
                                // in their owner ids.
                                String qry = "Select INSTANCE_ID from ZR_Task_Input where OWNERZUID = 0";
                                QueryAllSchema qryAllSchema=new QueryAllSchema(qry,req);
                                qryAllSchema.updateZuidforInstanceIds(pw);
			}
			else if(action.equals("REMOVESYNC")) {
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				// Same DBORZUID choice as INVOKESYNC, but removes sync entries instead.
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
				// The three ANSI actions differ only in the action string sent with the check;
				// each takes a database or every active database of a user.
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
				// Collects aggregate and then custom formulas of the database into one list; every
				// row must hold id, column, table and display formula in that order.
				sql = SQLQueryAPI.getSQLString("ZDBGetAggregateFormulasForGivenDB",new Object[][]{{"DBID",dbId}});
				ArrayList<Object[]> values = SQLQueryAPI.getAsListOfArray(sql, rpt);
				sql = SQLQueryAPI.getSQLString("ZDBGetCustomFormulasForGivenDB",new Object[][]{{"DBID",dbId}});
				values.addAll(SQLQueryAPI.getAsListOfArray(sql, rpt));
				// The starting message stays only if the list is null; an empty list still gives
				// "Success".
				res = validateFormulasInSwisSQLParser(values,res);
				response.getWriter().print(res);
			}
			else if(action.equals("CDCTABLECLEANUP")) {
				int nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(req.getRequiredIntParam("CONTROLLERID").intValue()).intValue();
				int option = req.getRequiredIntParam("DBORZUID");
				String res = "";
				if(option==1) {
					long dbId = req.getRequiredLongParam("DBID");
					// Database mode passes 0 as the user id and user mode passes 0 as the database
					// id; invokeCDCTableCleanup resolves the owner when a database is given.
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
				// VALUE is optional and trimmed when present; ColDBAdminPropAddQuery adds or
				// updates the key for the node.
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
				// The backup is read through an adapter that connects to the server given by the
				// IP and credentials, not the normal store.
				RptSQLAdapter rptSqlAdpat = new RptSlaveAdapter(new DBServerIpCred(ipAddress, userName, password, schemaName));
				if(request.getParameter("RESTORATIONTYPE").equals("DFS")) {
					Long restorationReqId = Long.parseLong(request.getParameter("RESTORATIONREQID"));
					Long ownerZuid;
					Long dbId ;
					// A request id of -1 creates a new restoration request row in its own
					// transaction; the id comes back through element 0 of the callback array.
					if(restorationReqId.longValue() == -1L)	{
						Object[] objDetails = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetDBIDandOwnerForAnObject", new Object[][] { { "ID", objId } }), new RptSQLAdapter(objId));
						// This query returns [dbId, owner], while the existing-request query below
						// returns [owner, dbId]; the indexes differ for that reason.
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
					// The status update runs in a new transaction that suspends any current one,
					// so it commits on its own once the export returns.
					SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZRBackupRestorationStatusUpdate", new Object[][] { { "ID", restorationReqId } }), new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				} else {
					// Any RESTORATIONTYPE other than DFS streams the view as BackupData.csv, with
					// the backup adapter passed through the RPTSQLADAPTER request attribute.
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
	    		// REPETITIONINFO is read without a default, so it must be given.
	    		String repetitionInfo = req.getParameter("REPETITIONINFO");
				MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
				OptJobProps ojp = APIFactoryProvider.getOptJobProps();
				ojp.setTxnTimeOut(-1);
				ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
			}
			else if (action.equals("GETFULLBACKUP") || action.equals("EDGETFULLBACKUP")){
				// EDGETFULLBACKUP reads lower-case req_id, zuid and reason; GETFULLBACKUP reads
				// USER and REASON.
				boolean edNewImp = (action.equals("EDGETFULLBACKUP")) ? true : false ;
				String req_id = null ;
				try{
					req_id = (edNewImp) ? req.getParam("req_id") : "" ;
					String user = (edNewImp) ? req.getParam("zuid") : req.getParam("USER");
					String reason = (edNewImp) ? req.getParam("reason") : req.getParam("REASON");
					String subject = "Complete Data Backup requested by Legal Admin" ;
					String emailBody = "Dear Team,\n\nLegal Admin has requested for a Complete Backup for the user "+user+".\n\n Reason:\n"+reason+"\n\nBackup link will be sent to the Legal Admin Shortly.\n\nRegards,\nZoho Reports Team" ;
					long twoMins = 120000L;
					// The one-time schedule is named for a run 120000 ms, two minutes, from now.
					String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(twoMins);
					Long zuId = null;
					try{
						// USER may be a numeric id or an email; when it does not parse as a long,
						// it is looked up as an email.
						zuId = Long.parseLong(user);
					} catch(Exception e){
						zuId =  ZDBZIDUtil.getZUIDFromEmailId(user) ;
					}
					if(checkIfValidUser(zuId)) {
						HashMap<String,String[]>addtnlParamsMap = new HashMap<String,String[]>();
						// Extra task parameters are name -> [value, Java type]; the
						// new-implementation flag and, when set, the request id are passed to the
						// backup task this way.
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
						// The older flow mails a notice about the request, and a mail failure is
						// only logged; the new flow answers with a status-0 line holding the
						// schedule id.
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
						// An invalid user gets a status-1 line with the URL-encoded input.
						response.getWriter().write("{status : 1, msg: \""+URLEncoder.encode(user, "UTF-8") +" is not a valid Zoho Reports user.\"}");
						return null;
					}
				} catch(Exception e){
					// The older flow logs and rethrows; the new flow logs with the request id and
					// answers with a status-1 line.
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
				// A key with no row fails with SYS_PROP_KEY_INVALIED; a key whose value is not
				// empty fails with SYS_PRO_KEY_VALUE_FOUND. So a property is deleted only after
				// ADDCOLDBPROP has set its value to an empty string.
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
				// Prints a fixed message: one when the column was changed to on-the-fly, another
				// when changeMaterializedFieldToOnTheFly returns false.
				response.getWriter().print(ZDBCustomFormula.changeMaterializedFieldToOnTheFly(objId, colId, req) ? "Formula Column Changed To OnTheFly" : "Given Formula is Already a Materialized One");
			}
			else if(action.equals("UPDATECOLDBUSERCONFIG")) {
				String configAction = req.getParam("CONFIGOPTION");
				if(configAction != null){
					// All five parameters are required before CONFIGOPTION is checked, so DELETEDB
					// also needs node ids and a status flag.
					Long dbId = req.getRequiredLongParam("DBID");
					Long zuId = req.getRequiredLongParam("ZUID");
					Long defaultNodeId = req.getRequiredLongParam("DEFAULTNODEID");
					Long fallbackNodeId = req.getRequiredLongParam("FALLBACKNODEID");
					Integer statusFlag = req.getRequiredIntParam("STATUSFLAG");
					if(dbId != null && zuId != null){
						if(configAction.equals("ADDDB") && defaultNodeId!=null && fallbackNodeId!=null){
							// Each change runs in a new transaction together with the cache
							// invalidation for the database; an unknown CONFIGOPTION does nothing.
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
				// Nothing happens without OPTION. DBID takes priority over OBJIDS. DDLMODIFY marks
				// a DDL change, and any other option marks a data or configuration change.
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
							// Each object's data modification time is set to the current time, one
							// update per object, routed by that object.
							String sql = SQLQueryAPI.getSQLString("UpdateZDBDBObjectDataMod_WithoutZUID", new Object[][]{{"MODTIME", Long.valueOf(System.currentTimeMillis())},{"OBJID", new Long[]{Long.valueOf(objID)}}});
							SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(Long.valueOf(objID)));
						}
	                }
	            }
			}
				// The current time in milliseconds is printed only when OPTION was given.
				response.getWriter().print(System.currentTimeMillis());
				}
			}
			else if(action.equals("UPDATEALLOBJTIME")){
				String dbId = request.getParameter("DBID");
				long dbID = Long.parseLong(dbId);
				String zuId = request.getParameter("ZUID");
				long zuID = Long.parseLong(zuId);
				// Marks the configuration of every object in the database modified for the given
				// user.
				ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(Long.valueOf(dbID),Long.valueOf(zuID));
				response.getWriter().print("Successful");
			}
			else if(action.equals("UPDATECOLDBSETTINGS")){
				String nodeId = request.getParameter("NODEID");
				// TOCONFIGURE selects the setting group 1 to 9 (0 when absent); ACTION defaults to
				// NEW, and DELETE removes a row from the chosen group.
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
							// Thread settings are saved only when both values are non-zero and
							// core is not above runnable; 4 and 8 are saved, 8 and 4 leave
							// updateStatus empty.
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
								// An absent or empty ERRORID inserts a new error type; any other
								// id updates that row.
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
							// MAXTABLECOUNT defaults to 1, and every other listed value must be
							// set for the included-auto-materialization row to be written.
							int maxTableCount = (request.getParameter("MAXTABLECOUNT")==null) ? 1 : Integer.parseInt(request.getParameter("MAXTABLECOUNT"));
							if(zuid!=0 && id!=0 &&typeId!=-1 && level!=-1 && killTime!=0 && maxTableCount!=0){
								argArray = new Object[][]{{"ZUID",zuid},{"ID",id},{"TYPEID",typeId},{"LEVEL",level},{"KILLTIME",killTime},{"MAXTABLECOUNT",maxTableCount}};
								queryName = "ColDBUpdateAutoMaterializationIncluded";
							}
							break;
					}
					// Options 8 and 9 push configuration to the node's IP instead of writing a
					// row; the user status flag is forced to false first.
					if(selectedOption==8 || selectedOption==9){
						String ipAddress = ColDBAdminUtil.getColDBIPfromNodeId(Integer.parseInt(nodeId));
						userActiveTimeUpdateStatus = false;
						updateStatus = ColDBSyncStatusFetcher.updateConfigurationInfo(ipAddress, userActiveTimeUpdateStatus);
					}else {
						// A group whose required values were missing leaves queryName empty, so
						// nothing is written and the response is empty.
						if(!queryName.equals("") && argArray!=null){
							ColDBAdminUtil.updateConfigurationDetails(queryName,argArray);
							updateStatus  = "1 Record inserted/updated successfully !!!";
						}
					}
				}
				response.getWriter().print(updateStatus);
			}
			else if(action.equals("DELETECOLUMNQA")) {
				// ISCREATOR true first moves the column to trash through moveColToTrash; the
				// delete below runs in either case.
				if("true".equals(request.getParameter("ISCREATOR"))) {
					DesignViewController.moveColToTrash(req, response);
				}
				String colName = req.getParam("COLUMNNAME");
				Long objId = req.getOptionalLongParam("OBJID");
				ViewConfig vc  = ZDBCacheAPI.getConfig(objId,req);
				// The column is found by display name, case-insensitively, through the lower-cased
				// name map of the cached view config; an unknown name throws COLUMN_NOT_PRESENT.
				Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
				if(viewCol==null) {
					throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] {colName}, null);
				}
				Long colId = (Long) viewCol[0];
				long time = System.currentTimeMillis();
				ArrayList<Long> list =  new ArrayList<Long>();
				list.add(colId);
				// Operation 3 on the field id removes the column, for example <T FIELDID="77"
				// ___oper="3"/>.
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
				// Operation 1 with FIELDID AUTOID:1 adds a new column with the given name and data
				// type.
				String xml = "<data  tablename=\"\"><T FIELDID=\"AUTOID:1\" FIELDNAME=\""+colName+"\" ___oper=\"1\" DATATYPE=\""+datatype+"\"/></data>";
				InputSource source = new InputSource(new StringReader(xml));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "placeOfCall", req);
				DesignViewController.modifyTable(req, null, Long.valueOf(time), objId.longValue(),doc, true, true);
			}
			else if(action.equals("DELETETABLEQA")) {
				Long objId = req.getRequiredLongParam("OBJID");
				ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
				// A missing view config throws OBJECT_NOT_PRESENT before any deletion; otherwise
				// the table and the views that depend on it are deleted.
				if(vc == null) {
					throw new ZDBException(OBJECT_NOT_PRESENT, null, null);
				}
				long dbId = vc.getDBID();
				ArrayList<Long> tableIds = new ArrayList<Long>();
				tableIds.add(objId);
				ConnectorUtil.deleteDependViews(tableIds, dbId, req);
			}
			else if(action.equals("RENIEWPUSHNOTIFICATION")) {
				// Input params are built from the shared namespace with PUSHNOTIFY as a String, so
				// the schedule has a fixed identity.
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
				// The copy key is encrypted with EARUtil before it is stored, and the database's
				// cached config is invalidated.
				String encCopyDbKey = EARUtil.encrypt(copyDbKey);
				SQLQueryAPI.executeUpdate("ZDBUpdateCopyDBKey", new Object[][]{{"DBID",dbid}, {"MODTTIME",Long.valueOf(System.currentTimeMillis())}, {"ENCRYPTED_COPYDBKEY",encCopyDbKey}}, new RptSQLAdapter(dbid));
				ZDBCacheAPI.setDBConfigModified(dbid);
			} else if(action.equals("REMOVEFROMCONN")) {
				Long objId = req.getRequiredLongParam("OBJID");
				// Removes the table from its connection, then sets the import's connection id to
				// the template null value.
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
				// All CSV import settings are written as given; a missing parameter becomes a null
				// value in the template.
				String sql = SQLQueryAPI.getSQLString("ZDBUpdateImportCSVProps", new String[][] { { "OBJID", objId }, 
					{ "DATEFORMAT", DateFormat },{ "IMP_SEPARATOR", Imp_Sep} , {"TEXTQUALIFIER" , Text_Qual } ,{"SKIPROWS", Skip_Rows} ,
					{"COMMENTCHAR", Comm_char} , {"THOUSANDSEPSYMBOL", Thousand_sep} , {"DECIMALSEPSYMBOL", Decimal_sep} , 
					{"RETAIN_COLNAMES", Retain_cols}});
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(Long.valueOf(Long.parseLong(objId))));
			}else if(action.equals("UPDATEHASHJSON")) {
				// STATIC_VERSION is updated only when VERSION is non-empty; the hash is always
				// stored.
				String version = req.getParam("VERSION", null);
				String hashJSONFileName = req.getRequiredParam("HASHJSONFILEHASH");
				if(version!=null && !version.isEmpty())
					RedisAPI.set(RedisConstants.GENERAL, "STATIC_VERSION", version);
				RedisAPI.set(RedisConstants.GENERAL, "HASHJSON_FILEHASH", hashJSONFileName);
			}
			else if(action.equals("GETCURVERSIONOFALLAPPSERVERS")) {
				// Reads the IP -> static version hash from Redis and returns it as one JSON
				// object.
				Map<String, String> ipToStaticVersion = RedisAPI.hgetAll(RedisConstants.GENERAL, "IP_TO_STATIC_VERSION");
				JSONObject jo = new JSONObject();
				ipToStaticVersion.keySet().forEach((key)-> {
					String value = ipToStaticVersion.get(key);
					jo.put(key,value);
				});
				response.getWriter().write(jo.toString());
			}
			else {
				// Final branch: KEY is required and trimmed, and VALUE is optional and trimmed.
				// Each action builds one SQL statement, run below in the shared namespace store.
				String sql = null;
				String key = req.getRequiredParam("KEY");
				key = key.trim();
				String value = request.getParameter("VALUE");
				if(value != null){
					value = value.trim();
				}
				if(action.equals("ADDPROP")){
					sql = addProp(key, value);
					// In development mode the in-memory settings are also updated, so the new
					// value takes effect without reloading.
					if(ZDBGeneralUtil.isDevelopmentMode()) {
						ZDBGlobalSettings.addSettings(key, value);
					}
					// Key and value are HTML-encoded in the reply, which may be shown as a page.
					response.getWriter().println("Property "+IAMEncoder.encodeHTML(key) +" has been add/updated as : "+IAMEncoder.encodeHTML(value));
				}
				else if(action.equals("ADDLOG")){
					// Logger rows use NAME as the key column and LEVEL as the value column of
					// ZDBLogger.
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][]{{"PROPKEY", key},{"TABLE", "ZDBLogger"},{"PROPVALUE", value},{"KEY", "NAME"},{"VALUE", "LEVEL"}}, true);
				}
				else if(action.equals("DELPROP")){
					sql = SQLQueryAPI.getSQLString("ZDBAdminPropSelectQuery", new String[][]{{"PROPKEY", key}});
					String keyValue = (String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					// DELPROP fails with SYS_PROP_KEY_INVALIED when the key has no row, and
					// otherwise reports the value it is about to delete.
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
				// Every recognised property action sets sql; the success line follows the update.
				if(sql != null){
					SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					response.getWriter().println("Successfully Updated");
				}
			}

		return null;
	}

    public void insertOrUpdateFeatureSampleDBList(String connectorKey, String categoryKey, long dbID, String objIDs, boolean isEnabled, Long ownerZUID, boolean dateColUpdNeeded){
    	try {
        	// Writes the sample-list row in the shared namespace store inside a transaction; any
        	// failure is printed and rethrown as RuntimeException, so callers need not declare
        	// checked exceptions.
        	final String sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][]{
        		{"CONNECTORKEY", connectorKey}, {"DBID", dbID}, {"OBJIDS", objIDs.toString()},
        		{"ISENABLED", isEnabled}, {"OWNER_ZUID", ownerZUID}, {"DATECOLUMNUPDATENEEDED", dateColUpdNeeded} }, true);
        	logger.log(Level.INFO,"sql query :"+sql);
        	ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(final Object callBackData) throws Exception {
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                    return true;
                }
            }, null);
        	logger.log(Level.INFO,"Successfully added to feature sample db list - dbId : "+dbID);
    	} catch (Exception e ) {
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }

	public static void addSampleDBDateColUpdateScheduler(final ZDBRequestHttpImpl req) throws Exception {
		// Input params are keyed by the caller's ZUID, so each user gets its own schedule, and
		// repeating the action replaces it.
		final DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(req.getZUID()+"" , "SAMPLEDBDATECOLUMNUPDATESCHEDULE", "java.lang.String");
    	String[] task_name_class = {"ZRSampleDBColUpdTask", "com.adventnet.zoho.db.common.ZRSampleDBColumnUpdateTask"};
    	String repetitionInfo = req.getParameter("REPETITIONINFO");
    	if(repetitionInfo == null || repetitionInfo.isEmpty()) {
    		// Without REPETITIONINFO the schedule uses "06,00_daily".
    		repetitionInfo = "06,00_daily";
    	}
    	final MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, uniqDtIp, repetitionInfo, true);
    	final OptJobProps ojp = APIFactoryProvider.getOptJobProps();
    	ojp.setTxnTimeOut(-1);
    	ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }

    /**
     * Exports the given database from another grid as a zip and imports it here under newDBName.
     */
    private Long doGridShiftProcess(String email,String dbName, String endPointUrl, String authToken, String withData, HttpServletRequest request, HttpServletResponse response, String newDBName,boolean dbOwnerCheckNeeded) throws Exception {
    	// Returns the new database id, or null when the remote export did not answer with status
    	// 200.
    	Long DBID = null;
		// The export URL is <endpoint>/api/<email>/<dbName>; dbName is expected URL-encoded by the
		// caller.
		String url = endPointUrl+"/api/"+email+"/"+dbName;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDDBEXPORT", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		// authtoken is the only parameter added with true as the third argument; the others pass
		// false.
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		targetURL.addParam("WITHDATA", withData, false);
		// Passes the owner-views-only choice as "true" or "false".
		targetURL.addParam("FETCHDBOWNERVIEWSONLY", dbOwnerCheckNeeded+"", false);
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		// Uses the shared timeouts from gethttpClientRequestConfig: 60 s to connect, 60 s for a
		// pooled connection, 300 s between socket reads.
		httpMethod.setConfig(gethttpClientRequestConfig());
		      
        try(CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build(); CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)){
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200)
		{
		    response.getWriter().println("DB export as zip failed");
		}
		else
		{
			InputStream is = httpResponse.getEntity().getContent();
			// The import reads the zip from the FILE_INPUT_STREAM request attribute and sees
			// GRIDSHIFT set to "true"; both must be set before importCrossServiceXml runs.
			request.setAttribute("GRIDSHIFT", "true");
		    request.setAttribute("FILE_INPUT_STREAM", is);
		    DBID = ImportBackUpZipController.importCrossServiceXml(request, response,newDBName);
			// Resource counts of the caller are refreshed after the import so usage includes the
			// new database.
			ZRResource.updateUserResourcesInfo(new ZDBRequestHttpImpl(request).getZUID());
			return DBID;
		}		
		}
        catch(Exception e){
        	throw e;
        }
		return DBID;
    }

    /**
     * This method gets sampleDBlist from the templateDB's owner in different grid
     * @param req request holding EMAIL, AUTHTOKEN and ENDPOINTURL
     * @return the sample db list, or null if the remote call fails
     */
    JSONArray getSampleDBListFromTemplateUsingAPI(ZDBRequestHttpImpl req) throws Exception {
		String email = req.getRequiredParam("EMAIL");
		String authToken = req.getRequiredParam("AUTHTOKEN");
		String gridUrl = req.getRequiredParam("ENDPOINTURL");
		String url = gridUrl+"/api/"+email;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		// Asks the remote grid for its sample database list as JSON; a non-200 answer is logged
		// with the loggable URL form and gives null.
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDSAMPLEDBLIST", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		httpMethod.setConfig(gethttpClientRequestConfig());
		      
        try(CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build(); CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)){
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				String resp = IOUtils.toString(httpResponse.getEntity().getContent());
				logger.log(Level.INFO,"Failed to Get Sample DB list from Template & URL="+targetURL.getURLForLogging()+"\nResponse="+resp);
			} else {
                JSONObject responseObj = new JSONObject(IOUtils.toString(httpResponse.getEntity().getContent()));
                // The list is read from response.result.SAMPLEDBS; a reply missing any of these
                // levels throws JSONException.
                return responseObj.getJSONObject("response").getJSONObject("result").getJSONArray("SAMPLEDBS");
			}		
		} catch(Exception e) {
        	throw e;
        }
		return null;
    }

    /**
     * This method gets template list from the authToken owner in different grid
     * @param req request holding EMAIL, AUTHTOKEN and ENDPOINTURL
     * @return the template dbs, or null if the remote call fails
     */
    JSONObject getTemplateDBSListUsingAPI(ZDBRequestHttpImpl req) throws Exception {
		String email = req.getRequiredParam("EMAIL");
		String authToken = req.getRequiredParam("AUTHTOKEN");
		String gridUrl = req.getRequiredParam("ENDPOINTURL");
		String url = gridUrl+"/api/"+email;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		// Same request as the sample list, but for CROSSGRIDTEMPLATEDBSLIST; the result object at
		// response.result.TEMPLATEDBS is keyed by connector key.
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDTEMPLATEDBSLIST", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		httpMethod.setConfig(gethttpClientRequestConfig());
		JSONObject responseObjsArray = null;
        try(CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build(); CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)) { 
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				String resp = IOUtils.toString(httpResponse.getEntity().getContent());
				logger.log(Level.INFO,"Failed to Get Template DB'S List & URL="+targetURL.getURLForLogging()+"\nResponse="+resp);
			} else {
                JSONObject responseObj = new JSONObject(IOUtils.toString(httpResponse.getEntity().getContent()));
                responseObjsArray = responseObj.getJSONObject("response").getJSONObject("result").getJSONObject("TEMPLATEDBS");
			}		
		} catch(Exception e) {
        	throw e;
        }
		return responseObjsArray;
    }

	static RequestConfig gethttpClientRequestConfig(){
		// Values are in milliseconds: connect 60000, waiting for a pooled connection 60000, and
		// 300000 allowed between data packets once connected.
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(60000);
		requestConfig.setConnectionRequestTimeout(60000);
		requestConfig.setSocketTimeout(300000);	
    	return requestConfig.build();
	}

    private void updateDBFeatureStatus(boolean value, long dbId, ZDBRequestHttpImpl req) throws Exception {
        // Sets the database's featured flag, the one EnableCopyDB reports as element 9 of its
        // details, and invalidates the cached config so it is seen.
        String sqlName = "ZDBDBFeatured";
        String sql = SQLQueryAPI.getSQLString(sqlName, new Object[][] { { "VALUE", value }, { "DBID", dbId } });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, req);
    }

    public static void createAdminTables(ZDBRequest req) throws Exception{
        // Imports the error, slow-query and client-error table templates, in that order.
        createErrorTable(req);
        createSlowQueriesTable(req);
        createClientErrorTable(req);                    
   }

    public static void createErrorTable(ZDBRequest req) throws Exception{
        // Each table helper imports a fixed XML template from the server's conf/ZohoUserDB
        // directory; true is passed as the third argument.
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/ErrorTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public String explainRDBQuery(ZDBRequest req){
        StringBuilder sb = new StringBuilder();
        try {
            // The queryText is prefixed with "Explain " and run in the database's own store; the
            // result is rendered as an HTML table.
            String query = req.getParameter("queryText");
            Long dbId = Long.parseLong(req.getParameter("DBID"));
            String sql = "Explain " + query;
            ArrayList<Object[]> tableDet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getAdapter(dbId, false, null, -1L, null, null));
                sb.append("<table class=\"remotetablemap\" border=\"1\" >");
                sb.append("<tr>");
                sb.append("<th>ID</th>");
                sb.append("<th>Select_Type</th>");
                sb.append("<th>Table</th>");
                sb.append("<th>Type</th>");
                sb.append("<th>Possible Keys</th>");
                sb.append("<th>Key</th>");
                sb.append("<th>Key Length</th>");
                sb.append("<th>Reference</th>");
                sb.append("<th>Rows</th>");
                sb.append("<th>Extra</th>");
                sb.append("</tr>");
                for (int i = 0; i < tableDet.size(); i++) {
                    sb.append("<tr onmouseover=\"this.style.backgroundColor='#ffff66';\" onmouseout=\"this.style.backgroundColor='#d4e3e5';\">>");
                    Object[] TableRow = tableDet.get(i);
                    for (int j = 0; j < TableRow.length; j++) {
                        String TD = (String.valueOf(TableRow[j]));
                        // '<' and '>' in each cell become spaces, so returned text cannot change
                        // the table markup.
                        sb.append("<td> " + TD.replace('<', ' ').replace('>', ' ') + "</td>");
                    }
                    sb.append("</tr>");
                }
            sb.append("</table>");
        } catch (Exception ex) {
                // Any failure is returned inline as text, using the cause's message when a cause
                // exists.
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    }

    public String killRDBQuery(ZDBRequest req){
        StringBuilder sb = new StringBuilder();
        try {
        	// KILLID is a comma-separated list, and each id is killed in the database's store in
        	// order. Because the catch is outside the loop, the first failure stops the rest, and
        	// earlier kills stay done.
        	String[] killIdDetails = req.getParameter("KILLID").split(",");
            Long dbId = Long.parseLong(req.getParameter("DBID"));
            if(killIdDetails!=null && killIdDetails.length>0){
                for(int i=0;i<killIdDetails.length;i++) {
                    String tableColumn = killIdDetails[i];
                    // only numeric query ids may reach the SQL text
                    String sql = "Kill "+ Long.parseLong(tableColumn.trim());
                    SQLQueryAPI.execute(sql, SQLQueryAPI.getAdapter(dbId, false, null, -1L, null, null));
                    sb.append("Success for kill query id " + tableColumn+"<BR>");
                }
            }
        } catch (Exception ex) {
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    }

    public String killQuery(ZDBRequest req) throws Exception{
        StringBuilder sb = new StringBuilder();
        try {
        	// Kills query ids on a given database server, fetching that server's user name and
        	// password for each id.
        	String dbServerIp = req.getParameter("DBSERVERIP");
        	Object[] killIdDetails = req.getParameterValues("KILLID");
            if(killIdDetails!=null && killIdDetails.length>0){
                for(int i=0;i<killIdDetails.length;i++) {
                    String getCredQry = SQLQueryAPI.getSQLString("ZDBGetCredQryForGvnDBIP",new Object[][]{{"DBSERVERIP",dbServerIp}});
                    Object[] userNameAndPassWd=SQLQueryAPI.getFirstResultAsArray(getCredQry,SQLQueryAPI.getJbossDBAdapter());
                    String tableColumn = (String) killIdDetails[i];
                    // only numeric query ids may reach the SQL text
                    long queryId = Long.parseLong(tableColumn.trim());
                    String sql = null;
                    // PostgreSQL builds end the backend with pg_terminate_backend(id); other
                    // builds run "Kill id".
                    if(!ZDBGeneralUtil.isPGBuild()){
                       	sql = "Kill "+ queryId;
                    }else{
                    	sql = "SELECT pg_terminate_backend("+queryId+")";
                    }
                    // Connects to the server's "mysql" schema with the fetched credentials for
                    // each kill.
                    DBServerIpCred ipCred=new DBServerIpCred(dbServerIp,userNameAndPassWd[0].toString(),userNameAndPassWd[1].toString(),"mysql");
                    SQLQueryAPI.execute(sql, new RptSlaveAdapter(ipCred));
                    sb.append("Success for kill query id " + tableColumn+"<BR>");
                }
            }
        } catch (Exception ex) {
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    
    }

    public static void createSlowQueriesTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/SlowQueryLogs.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public static void createClientErrorTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/ClientErrorTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public static void createNLPQueryLogTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/NLPQueryLogTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public static void createNLPFeedbackTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/NLPFeedbackTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public static void createMarketingTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/MarketingTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    /**
     * Appends a value to the current value of the given system property
     * (read from 'ZDBGlobalSettings') and stores the result in the database.
     * 
     * @param key - the key for which you need to update the value
     * @param value - the value which needs to be appended
     * @param delimiter - the delimiter that which used to separate the values
     */
	public static void appendSysProp(String key, String value, String delimiter) throws Exception {
		String oldVal = ZDBGlobalSettings.get(key);
		// Example: old value "a", delimiter ",", value "b" stores "a,b"; a null or empty old value
		// stores just "b". The old value is read from the in-memory settings, not the table.
		String newVal = (oldVal == null || oldVal.equals("")) ? value : oldVal + delimiter + value;
		String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][] { { "PROPKEY", key }, { "TABLE", "ZDBSysProp" }, { "PROPVALUE", newVal }, { "KEY", "PROPKEY" }, { "VALUE", "PROPVALUE" } }, true);
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}

    public static void addSysProp(String key, String value) throws Exception{
        // Writes the key and value to ZDBSysProp in the shared namespace store, with the
        // data-source check flag true; the InTxn form does the same inside a transaction.
        String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery",new String[][] {{"PROPKEY",key},{"TABLE","ZDBSysProp"},{"PROPVALUE",value},{"KEY","PROPKEY"},{"VALUE","PROPVALUE"}},true);
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
    }

    public static void addSysPropInTxn(final String key,final String value) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(final Object callBackData) throws Exception {
          
            String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery",new String[][] {{"PROPKEY",key},{"TABLE","ZDBSysProp"},{"PROPVALUE",value},{"KEY","PROPKEY"},{"VALUE","PROPVALUE"}},true);
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
            return true;
            }
        }, new Object[]{});
    }

    public static void addColDBProp(String key,String value,long nodeId) throws Exception
    {
        // The node id is passed as text to the add-or-update query.
        String sql = SQLQueryAPI.getSQLString("ColDBAdminPropAddQuery",new String[][]{{"PROPKEY",key},{"PROPVALUE",value},{"NODEID",""+nodeId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(COLDBNAMESPACEZSOID));

    }

    public static void delDBProps(String key,long dbId,ZDBRequest req) throws Exception
    {
        // Property changes here invalidate the cached database configuration after the update, so
        // readers reload the new value.
        String sql = SQLQueryAPI.getSQLString("ZDBDBPropsDel",new Object[][]{{"KEY",key},{"DBID",dbId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId,req);
    }

    public static void addDBProps(String key,String value,long dbId,ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBDBPropsAdd",new Object[][]{{"KEY",key},{"VALUE",value},{"DBID",dbId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId,req);

    }

    public static void addDBPropInTxn(final String key, final String value, final long dbId,final ZDBRequest req) throws Exception
    {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Runs addDBProps, update and cache invalidation together, inside a transaction.
                AdminAction.addDBProps(key,value,dbId,req);
                return true;
            }
        },null);

    }

    /**
     * Sets a property of a connection (as addDBProps does for a database), in a transaction, in the
     * store of the organization.
     */
    public static void addOrUpdateConnectionPropsInTxn(final Long zsoId, final Long connId, final String key, final String value) throws Exception
    {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Runs in the organization's store because connection properties are kept per
                // organization.
                String sql = SQLQueryAPI.getSQLString("ZADCConnectionPropsAddOrUpdate", new Object[][]{{"KEY", key}, {"VALUE", value}, {"CONNID", connId}}, true);
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId));
                return true;
            }
        },null);
    }

    public static void addViewProps(String key,String value,long objId,ZDBRequest req) throws Exception
    {
        // The object-level counterpart of addDBProps: it writes the object property and
        // invalidates that object's config.
        String sql = SQLQueryAPI.getSQLString("ZDBOBJPropsAdd",new Object[][]{{"KEY",key},{"VALUE",value},{"OBJID",objId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(objId));
        ZDBCacheAPI.setConfigModified(objId,req);
    }

    public static void createUserDataLimitTable(ZDBRequest req) throws Exception
    {
        String ddXml = AppResources.getProperty("server.dir")+"/conf/ZohoUserDB/UserDataLimit.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml);        
    }

    public static String createGeoDBUserIfnotExists() throws Exception{

        // Reserves the geo data space only when it does not exist, so repeated calls are harmless.
        // The success text is returned in both cases.
        if(!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(CURRENT_GEODBUSER)){

            APIFactoryProvider.getPersistenceAPI().reserveDataSpace(CURRENT_GEODBUSER);

        }

        return "GeoUser schema created successfully!!!";
    }

     public static void createPostgresUDF(ZDBRequest req) throws Exception
    {
        String xmlFile = AppResources.getProperty("server.dir")+File.separator+"conf"+File.separator+"ZohoDB"+File.separator+"postgresUDF.xml";
        createAndLoadFromXML(req, xmlFile);        
    }

    public static void createAndLoadFromXML(ZDBRequest req, String xmlFile) throws Exception
    {
        // Each <sql> element may hold several child nodes; only CDATA sections (DOM node type 4)
        // are run as DDL.
        DocumentBuilder bld = SecurityUtil.getDocumentBuilder();
        Document doc = bld.parse(xmlFile);

        NodeList nodes = doc.getElementsByTagName("sql");
	for (int j=0; j< nodes.getLength(); j++)
        {
            Element sqlEl = (Element)nodes.item(j);
            String function = null;

            NodeList ChildNodes = sqlEl.getChildNodes();
            int nodes_length = ChildNodes.getLength();
            for (int i=0;i<nodes_length;i++)
            {
                Node node = ChildNodes.item(i);

                if( node.getNodeType()==4 )
                {
                    function = node.getNodeValue();
                    try
                    {
                        // Each block runs in a new transaction that suspends any current one. A
                        // failing block is logged and the next one still runs.
                        DDLApi.executeDDLUpdate(function, new RptSQLAdapter((Long)null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, "Postgres UDF Exception:"+e);
                    }
                }
            }
        }
    }

    public static void addNewColumn(final ZDBRequest req,Long zuId, String dbName, String tableName, final String columnName,String subTypeName) throws Exception
    {
        // Element 0 of the table details is the object id and element 2 the database id; the
        // column is added in a user transaction of that database.
        Object[] td = ZDBReportAPIServlet.getTableDetails(req,true,false,zuId,dbName,tableName);
        final Long objId = (Long)td[0];
        final Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(subTypeName);
        final Long dbid = (Long)td[2];

        ZDBPersistenceTxnReq pers = ZDBPersistenceUtil.getZDBPersistenceTxnReq(dbid);
        pers.invokeInTransactionForUser(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object callBackData) throws Exception
                {
                    ZDBMetaDataAPI.addNewColumn(objId, columnName, subType, null,req,true);
                    return true;
                }
        
            },null);
        
    }

    public static String tableInfoForIndex(ZDBRequest req) throws Exception
    {
        String sql = "";
        Object dbId = null;
        // TABLEOROBJECT 1 reads a table id and 2 reads an object id, whose table row gives the
        // database id at index 1. The result reads like "dbId = 42".
        if(req.getRequiredIntParam("TABLEOROBJECT").intValue() == 1)
        {
            long tableId = req.getRequiredLongParam("TABLEID");
            sql = SQLQueryAPI.getSQLString("ZDBGetDBIDFromTableId",null,new Object[][]{{"TABLEID",tableId}});
            dbId = SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(tableId));
        }
        else if(req.getRequiredIntParam("TABLEOROBJECT").intValue() == 2)
        {
            long objId = req.getRequiredLongParam("OBJID");
            sql = SQLQueryAPI.getSQLString("ZDBGetTableID",null,new Object[][]{{"OBJID",objId}});
            Object[] tableDet = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(objId));
            if(tableDet != null)
            {
                dbId = tableDet[1];
            }
        }
        return "dbId = " + dbId.toString();
    }

    public static String physicalLookupConversionCheckForUsers(ZDBRequest req) throws Exception
    {
        StringBuilder res = new StringBuilder();
        // For each ZUID, decides whether its lookups may become physical, and appends per-table
        // findings and the running lists of users to convert or to mail.
        if(req.getParam("ZUIDOROBJID") != null)
        {
            String[] zuidArr = req.getParameterValues("ZUIDOROBJID");
            Set<Long> zuidToConvert = new HashSet<Long>();
            Set<Long> zuidToSendMail = new HashSet<Long>();
            boolean canZUIDBeConverted = true;
            Long dbIdForStats = 3253000036697005l;
            for(String zuid : zuidArr)
            {
                // The flag is reset per user; one blocking column marks only that user for mail.
                canZUIDBeConverted = true;
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(zuid),req);
                // Collects the parent table object ids recorded for this ZUID whose millisecond
                // timestamp falls within the last 60 days; the empty case is reported as no delete
                // actions in two months.
                String sql = "select distinct C_3253000037879009 from T_3253000037879001 where FROM_UNIXTIME(C_3253000037879006/1000) between DATE_SUB(now(), interval 60 day)  and  now() and  C_3253000037879007="+zuid;
                ArrayList<Long> parentTabObjIds = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(dbIdForStats));
                res.append("\nZUID::"+zuid+" \n\n");
                if(parentTabObjIds.isEmpty())
                {
                   res.append("Can convert the lookup. No del action present for the last 2 months");  
                   zuidToConvert.add(Long.parseLong(zuid));
                }
                else
                {
                    sql = SQLQueryAPI.getSQLString("ZDBGetChildTablesForGivenParentObjIds",new Object[][]{{"PARENTOBJIDS",parentTabObjIds}});
                    ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
                    HashMap<Long,String> childObjIdVsCountQuery = new HashMap<Long,String>();
                    HashMap<Long,ArrayList<Long>> childObjIdColIdList = new HashMap<Long,ArrayList<Long>>();
                    HashMap<Long,String> childColIdVsNullCheckQuery = new HashMap<Long,String>();
                    Set<Long> childObjIds = new HashSet<Long>();
                    Long dbId = null;

                    for(Object[] resArr : result)
                    {
                        // Each row gives the child column id at index 0 as text, then the child
                        // table id, child object id, parent table id, parent object id and
                        // database id.
                        Long childColId = Long.parseLong((String)resArr[0]);
                        Long childTableId = (Long)resArr[1];
                        Long childObjId = (Long)resArr[2];
                        Long parentTableId = (Long)resArr[3];
                        Long parentObjId = (Long)resArr[4];
                        dbId = (Long)resArr[5];

                        // A child that is itself one of the collected parents is reported as
                        // convertible and skipped.
                        if(parentTabObjIds.contains(childObjId))
                        {
                            res.append("Child OBJID::"+childObjId+" is a parent of another and also involved in del/import operations. Can convert this OBJID\n");
                            continue;
                        }
                        if(!childObjIdVsCountQuery.containsKey(childObjId))
                        {
                            childObjIdVsCountQuery.put(childObjId,"select count(1) from T_"+childTableId);
                        }
                        if(!childObjIds.contains(childObjId))
                        {
                            childObjIds.add(childObjId);
                        }
                        if(!childObjIdColIdList.containsKey(childObjId))
                        {
                          ArrayList<Long> colIds = new ArrayList<Long>();
                          childObjIdColIdList.put(childObjId,colIds);
                        }
                        childObjIdColIdList.get(childObjId).add(childColId);
                        if(!childColIdVsNullCheckQuery.containsKey(childColId))
                        {
                            // Null counts are prepared once per child column, for example select
                            // count(1) from T_<table> where C_<col> is NULL.
                            childColIdVsNullCheckQuery.put(childColId,"select count(1) from T_"+childTableId+" where C_"+childColId+" is NULL");
                        }

                    }
                    for(Iterator it = childObjIdVsCountQuery.entrySet().iterator(); it.hasNext(); ) 
                    {
                        Integer importDetails = 0;
                        Map.Entry pair = (Map.Entry)it.next();
                        Long objId = (Long)pair.getKey();
                        String countQuery = (String)pair.getValue();
                        Long rowCount = (Long)SQLQueryAPI.getFirstValue(countQuery,new RptSQLAdapter(dbId));

                        sql = SQLQueryAPI.getSQLString("ZDBCheckIfImportDoneForObject",new Object[][]{{"OBJID",objId}});
                        ArrayList<String> importVals = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(dbId));
                        // importDetails is 0 when no import exists, 1 when an import used
                        // TRUNCATEADD, and 2 for any other import type.
                        if(importVals != null && importVals.size() > 0)
                        {
                            if(importVals.contains("TRUNCATEADD")){
                                importDetails = 1;
                            }else 
                            {
                                importDetails = 2;
                            }
                        }
                        res.append("Child OBJID::"+objId+" import details option is ::"+importDetails);
                        // An empty child table is convertible without checking columns.
                        if(rowCount == 0)
                        {
                            res.append("Child OBJID::"+objId+" has ZERO rows Can convert this OBJID\n");
                            continue;
                        }
                        else
                        {
                          res.append("Child OBJID::"+objId+" has "+rowCount+" rows\n");  
                          for(Iterator it1 = childColIdVsNullCheckQuery.entrySet().iterator(); it1.hasNext(); )
                          {
                              Map.Entry pair1 = (Map.Entry)it1.next();
                              Long colId = (Long)pair1.getKey();
                              if(!childObjIdColIdList.get(objId).contains(colId))
                              {
                                  continue;
                              }
                              String nullCheckQuery = (String)pair1.getValue();
                              Long nullCount = (Long)SQLQueryAPI.getFirstValue(nullCheckQuery,new RptSQLAdapter(dbId)); 
                              // Example for a child of 100 rows: 100 nulls means the relation can
                              // change; 40 nulls with a TRUNCATEADD import can also change; 40
                              // nulls otherwise blocks the user, who goes to the mail list.
                              if(rowCount.equals(nullCount))
                              {
                                  res.append("\tChild COLID::"+colId+" has all values as null. Rel pertaining to this id can be changed\n");  
                              }
                              else
                              {
                                  if(importDetails.equals(1)){
                                    res.append("\tChild COLID::"+colId+" has "+nullCount+" values as null. And the import is TRUNCATEADD Rel pertaining to this id can be changed\n");  
                                  }
                                  else
                                  {
                                    res.append("\tChild COLID::"+colId+" has "+nullCount+" values as null. Rel pertaining to this id should not be changed\n");  
                                    canZUIDBeConverted = false;
                                  }
                              }
                          }
                        }   
                    }
                    if(canZUIDBeConverted)
                    {
                       zuidToConvert.add(Long.parseLong(zuid));
                    }
                    else
                    {
                        zuidToSendMail.add(Long.parseLong(zuid));
                    }
                    // Both lists are cumulative, so each user's summary also shows the users
                    // handled before it.
                    res.append("\n\nZUID to change :: \n" + zuidToConvert);
                    res.append("\n\nZUID to Mail :: \n" + zuidToSendMail);
                }
            }
        }
        return res.toString();    
    }

    public static String newPhysicalLookupPossibilityCheck(ZDBRequest req) throws Exception
    {
        String resp = "";
        if(req.getParam("ZUIDOROBJID") != null)
        {
            String[] objidArr = req.getParameterValues("ZUIDOROBJID");
            // Column ids already checked are kept across all objects, so a column shared by
            // several objects is tested once.
            Set processedColIds = new HashSet();
            for(String objId : objidArr)
            {
                RptSQLAdapter adapter = new RptSQLAdapter(Long.parseLong(objId));
                String sql = SQLQueryAPI.getSQLString("ZDBGetChildTablesFK",new Object[][]{{"OBJID",objId}});             
               ArrayList<Object[]>  lookupInfo = SQLQueryAPI.getAsListOfArray(sql,adapter);
               for(Object[] arr : lookupInfo)
               {
                  Long colId = (Long)arr[2];
                  Long tableId = (Long)arr[4];
                  if(!processedColIds.contains(colId))
                  {
                     // Checks whether column C_<colId> of table T_<tableId> could be a primary key
                     // and adds "objId,colId" lines for those that can.
                     if(DesignViewController.checkIfColumnCanBePK("C_"+colId, "T_"+tableId, Long.parseLong(objId)))
                     {
                        resp += objId+","+colId+"\n"; 
                     } 
                     // Waits one second after each checked column, so 30 distinct columns take at
                     // least 30 seconds.
                     Thread.sleep(1000);
                     processedColIds.add(colId);
                  }
               }            
            }
        }
        return resp;
    }

     public static String indexManipulation(ZDBRequest req, boolean isCreateIndex) throws Exception
    {
        long ownerId = Long.parseLong(req.getParameter("DBID"));
        Object[] tableColDetails = req.getParameterValues("TableColumnDetails");
        String indexedCols = "";
        String notIndexedCols = "";
        if(tableColDetails != null && tableColDetails.length > 0)
        {
            for(int i=0;i<tableColDetails.length;i++)
            {
                String tableColumn = (String)tableColDetails[i];
                // Each TableColumnDetails entry is "tableName.tableId.columnName.columnId", for
                // example "T_10.10.C_20.20"; fewer than four parts throws NoSuchElementException.
                StringTokenizer str = new StringTokenizer(tableColumn,".");
                String zTableName = str.nextToken();
                long zTableId = Long.parseLong(str.nextToken());
                String zColumnName = str.nextToken();
                long zColumnId = Long.parseLong(str.nextToken());
                if(isCreateIndex)
                {
                    // A non-empty index status means the column is already indexed, so it is
                    // listed as skipped instead of indexed again.
                    ArrayList resultSet = ZDBMetaDataUtil.getIndexStatus(zTableId,zColumnId);
                    if(resultSet.size() > 0)
                    {
                        notIndexedCols = notIndexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                    else
                    {
                        AdminAction.createIndex(zTableId,zColumnId,zTableName,zColumnName);
                        indexedCols = indexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                }
                else
                {
                    // When dropping, a non-empty result means an index was removed; an empty one
                    // lists the column as not indexed.
                    ArrayList resultSet = ZDBMetaDataUtil.dropIndexFromAdmin(zTableId,zColumnId,zTableName);
                    if(resultSet.size() > 0)
                    {
                        indexedCols = indexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                    else
                    {
                        notIndexedCols = notIndexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                }
            }
            if(isCreateIndex)
            {
                if(!indexedCols.equalsIgnoreCase(""))
                {
                    indexedCols = "The following column(s) are successfully indexed : <BR>" + indexedCols;
                }
                if(!notIndexedCols.equalsIgnoreCase(""))
                {
                    notIndexedCols = "<BR>The following column(s) are not indexed as they are already indexed : <BR>" + notIndexedCols;
                }
            }
            else
            {
                if(!indexedCols.equalsIgnoreCase(""))
                {
                    indexedCols = "Successfully dropped the index on the following column(s): <BR>" + indexedCols;
                }
                if(!notIndexedCols.equalsIgnoreCase(""))
                {
                    notIndexedCols = "<BR>The following column(s) are not indexed : <BR>" + notIndexedCols;
                }
            }
            // Both lists are joined with a newline; either part may be empty.
            return indexedCols + "\n" + notIndexedCols;
        }
        else
        {
            return "Kindly select atleast one column to perform the required operation";
        }
    }

    public static String multiIndexManipulation(ZDBRequest req,boolean isIndex)throws Exception{
        long dbId = req.getRequiredLongParam("DBID");
        long tableId = req.getRequiredLongParam("TABLEID");
        String tableName = req.getRequiredParam("TABLENAME");
        String result = "";
        if(isIndex)
        {
            // ColumnDetails lists "id.name" pairs separated by commas, for example
            // "20.C_20,21.C_21"; n counts them for the existing-index check.
            String colDetails = req.getRequiredParam("ColumnDetails");
            StringTokenizer str = new StringTokenizer(colDetails,",");
            ArrayList<Long>colIds = new ArrayList<>();
            ArrayList colName = new ArrayList(); 
            int n=0;
            n=0;
            while(str.hasMoreTokens()){
                StringTokenizer colIdAndName = new StringTokenizer(str.nextToken(),".");
                colIds.add(Long.parseLong(colIdAndName.nextToken()));
                 colName.add(colIdAndName.nextToken());
                 n++;
                 }
            // An index already covering these n columns is reported with its name, taken from
            // element 1 of the first row, and no new index is made.
            ArrayList resultSet = ZDBMetaDataUtil.getIndexStatus(null, colIds, n);
            if(!resultSet.isEmpty()){
                Object [] name = (Object[])resultSet.get(0);
                 result = "Given columns already Indexed <br> Index id =" +(String)name[1];
            }
            else {
                AdminAction.createMultiIndex(tableId, colIds, tableName,colName);
                result = "<Blink> Index created for the Given Column </blink>";
            }
           
        }
        else
        {
           // Removal reads lower-case columnDetails, a comma-separated list of index ids, not the
           // ColumnDetails used for creation.
           StringTokenizer idxName = new StringTokenizer(req.getRequiredParam("columnDetails"),",");
           ArrayList indexList = new ArrayList();
           ArrayList idxIds = new ArrayList();
           int i=0;
           while(idxName.hasMoreTokens()){
           Long indexId = Long.parseLong(idxName.nextToken());
           idxIds.add(indexId);
           i++;
           }
           String sql = SQLQueryAPI.getSQLString("ZDBGetIndexDetailsByIds",new Object[][]{{"IDXIDS",idxIds.toArray()}});
           // The details query is routed by the first index id, so every listed id must live in
           // the same store.
           indexList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter((Long)idxIds.get(0)));
           ZDBMetaDataUtil.dropIndex(indexList, tableName);
           int len=indexList.size();
           for(int i1=0; i1<len; i1++){
               Object[] idxDetails = (Object[])indexList.get(i1);
               result = result + "<br><br>" +String.valueOf(idxDetails[0])+"_"+tableName;
               // remove is given a Long, so it removes by value; ids left afterwards were not
               // found and are listed as such.
               idxIds.remove(Long.valueOf(Long.parseLong(idxDetails[0].toString())));
           }
           result = "<br>Index Droped for the following Table Columns<br>" + result + "<br><br> Following Index Id  are not Found :<br>";
           int len1 = idxIds.size();
           for(int i1=0; i1<len1; i1++)
           {
               result=result+"<br><br>"+idxIds.get(i1);
           }
        }
        return "<center><h1>Multi Column Indexing </h1>DB Id = "+dbId+"<br><br>Table ID ="+tableId+"<br><br>"+result+"</center>";
    }

    public static void createMultiIndex(long tableId, ArrayList<Long> columnIds, String zTableName,ArrayList columnName)throws Exception{
      // Creates index metadata and the index itself; the other overload can reuse an existing name
      // instead.
      AdminAction.createMultiIndex(tableId, columnIds, zTableName,columnName,false,null);  
    }

	public static void createMultiIndex(long tableId, ArrayList<Long> columnIds, String zTableName, ArrayList columnName, boolean createAlreadyPresentIndex, ArrayList indexDetails) throws Exception{
		WritableDataObject dao = null;
		Row constRow = null;
		if(!createAlreadyPresentIndex){
			dao = new WritableDataObject();
			// New indexes get a metadata row in dao, whose element 2 holds the generated index
			// name; reused ones take the name from element 1 of the first indexDetails row.
			constRow = ZDBMetaDataUtil.createIndexDetails(dao, tableId, columnIds, columnIds.size());
		}
		String zColumnName= "";
		if (!ZDBGeneralUtil.isPGBuild()) {
			HashMap<String, String> colsMap = getTableDescMap(zTableName);
			
			// On non-PostgreSQL builds at most the first 16 columns are used, each back-quoted,
			// and text columns get a key length. Example: C_1 int and C_2 text give
			// `C_1`,`C_2`(100) with the default length.
			int maxColsSize = columnName.size() < 16 ? columnName.size() : 16;
			for (int i = 0; i < maxColsSize; i++) {
				zColumnName =  zColumnName + (zColumnName.equals("") ? "`" + (String) columnName.get(i) + "`" : ",`" + (String) columnName.get(i) + "`");
				if (colsMap.containsKey(columnName.get(i)) && colsMap.get(columnName.get(i)).contains("text")) {
						zColumnName =  zColumnName + "(" + getTextColumnIndexKeyLength() + ")";
				}
			}
		} else {
			// PostgreSQL builds list every column, unquoted and comma-separated.
			for (int i = 0; i < columnName.size(); i++) {
				zColumnName =  zColumnName + (zColumnName.equals("") ? (String) columnName.get(i) : "," + (String) columnName.get(i));
			}
		}
		String idxName;
		if(!createAlreadyPresentIndex){
			idxName = (String)constRow.get(2);
		}
		else{
			idxName = (String)((Object[])indexDetails.get(0))[1];
		}
		
		String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][] {

			{ "IDXNAME", idxName }, { "ZTABNAME", zTableName }, { "ZCOLNAME", zColumnName } }, true);

		try {
			// DDL runs in a new transaction routed by the table id; when reusing a name, a failure
			// is recorded in the Redis sorted set ERROR_INDEXES as "id::name::table", scored by
			// time, and rethrown.
			DDLApi.executeDDLUpdate( createIndexQuery, new RptSQLAdapter(new Long(tableId)).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));

		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "Error While Creating MultiCol Index", ex);
			if (createAlreadyPresentIndex) {
				String errorIndexString = ((Object[])indexDetails.get(0))[0] + "::" + ((Object[])indexDetails.get(0))[1] + "::" + zTableName;
				logger.log(Level.INFO, "Error Index Details: " + errorIndexString);

				RedisAPI.zadd(RedisConstants.GENERAL, "ERROR_INDEXES", errorIndexString, System.currentTimeMillis());

			}
			throw ex;

		}
		// Metadata is stored only after the DDL succeeded, so a failed create leaves no index row
		// behind.
		if(!createAlreadyPresentIndex){
			DataAccess.add(dao);
		}
	}

	public static void createIndex(long tableId, long columnId, String zTableName, String zColumnName ) throws Exception {
		// Defaults: not killable, no kill message, and 1000 passed as the maximum time.
		createIndex(tableId, columnId, zTableName, zColumnName, false, null, new Long(1000).longValue());
	}

	public static void createIndex(long tableId, long columnId, String zTableName, String zColumnName, boolean killable, String killablemsg, long maxtime) throws Exception {

		// Returns early when the index already exists in metadata or in the table, so nothing is
		// created twice.
		if (ZDBMetaDataUtil.idxPresentInMetaOrTbl(zTableName, zColumnName, killable, killablemsg, maxtime)) {
			return;
		}
		WritableDataObject dao = new WritableDataObject();
		Row constRow = ZDBMetaDataUtil.createIndexDetails(dao, tableId, columnId);
		String idxName = (String) constRow.get(2);
		// The DDL runs before the metadata row is added, so a failure leaves no metadata.
		executeCreateIndex(tableId,zTableName, zColumnName,  idxName, killable, killablemsg, maxtime);
		DataAccess.add(dao);
	}

	public static void executeCreateIndex(long tableId,String zTableName, String zColumnName,  String idxName ) throws Exception {
		executeCreateIndex(tableId,zTableName, zColumnName,  idxName, false, null, new Long(1000).longValue());
	}

		public static void executeCreateIndex(long tableId,String zTableName, String zColumnName,  String idxName, boolean killable, String killablemsg, long maxtime) throws Exception {
			
			// Text columns need an index key length, so they use the text index template instead
			// of ZDBCreateIndex.
			boolean isTextColumn = checkIfColumnIsTextType(zColumnName, zTableName);

			String createIndexQuery;
			if (isTextColumn) {
				createIndexQuery = getCreateIndexQueryForTextColumn(idxName, zTableName, zColumnName);
			} else {
				createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][] { { "IDXNAME", idxName }, { "ZTABNAME", zTableName }, { "ZCOLNAME", zColumnName } }, true);
			}
			// The adapter carries the kill settings and the CREATE_INDEX tag, and the DDL runs in
			// a new transaction that suspends any current one.
			DDLApi.executeDDLUpdate( createIndexQuery,  new RptSQLAdapter(new Long(tableId), killable, killablemsg, maxtime, "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		}

		public static boolean checkIfColumnIsTextType(String columnName, String tblName) {
			try {
				// A column counts as text when its type string contains "text", which also matches
				// types like mediumtext; any lookup error yields false.
				HashMap<String, String> colsMap = getTableDescMap(tblName);
				if(colsMap != null && colsMap.containsKey(columnName)){
					return colsMap.get(columnName).contains("text");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "error in columnTypeCheck:" + columnName , e);
			}			
			return false;
		}

		public static HashMap<String, String> getTableDescMap(String tblName)
				throws Exception {
			HashMap<String, String> colsMap = new HashMap<String, String>();
			// Maps column name (result column 1) to type (column 2) for the table, read without a
			// transaction while any current one is suspended.
			String columnTypeQry = SQLQueryAPI.getSQLString("ZDBGetFieldsName", new Object[][] { {"TABLENAME", tblName} }, true);
			SQLQueryAPI.getAsHashmap(columnTypeQry, colsMap, 1, 2, false, new RptSQLAdapter().txnOpt(TransactionOption.NO_TXN_SUSPEND_IFEXISTING));
			return colsMap;
		}

		public static String getCreateIndexQueryForTextColumn(String idxName, String tblName, String colName) throws Exception {
			// The key length comes from text.index.key.length, default "100", and fills the
			// KEYLENGTH slot of the text index template.
			String idxKeyLength = getTextColumnIndexKeyLength();
			return SQLQueryAPI.getSQLString("ZDBCreateIndexForText", new Object[][] { { "IDXNAME", idxName }, { "ZTABNAME", tblName }, { "ZCOLNAME", colName }, {"KEYLENGTH", idxKeyLength} }, true);
		}

		public static String getTextColumnIndexKeyLength() {
			return ZDBGlobalSettings.get("text.index.key.length", "100");
		}

	/**
	 * Checks whether the version sent by the client is older than the server version.
	 */
	public static Object checkVersionChange(ZDBRequestHttpImpl req) throws IOException {
		// Both versions default to 0, so a request without _ZVER_ against a configured version 7
		// gives true, and equal versions give false.
		int curZVersion = req.getIntParam("_ZVER_", 0);
		int defZVersion = AppResources.getInteger("zdb.server.version", 0);
		return (curZVersion < defZVersion);// True only when the server version is higher.
	}

	/**
	 * To update the query table metadata of the database.
	 */ 
	public static String updateZDBQtTable(ZDBRequest req) throws Exception 
	{
		long dbId = req.getRequiredLongParam("DBID");
		// QUERYTABLEDETAILS is passed on as a list along with the seconds value and the fetch
		// option.
		Object[] queryTableDetails = req.getParameterValues("QUERYTABLEDETAILS");
		int val = req.getRequiredIntParam("NOOFSECONDS");
		int opt = req.getRequiredIntParam("FETCHQUERYTABLESOPT");
	
		return UpdateQtMetaData.updateZDBQueryTable(dbId, Arrays.asList(queryTableDetails), val, opt);	
	}

	/**
	 * 
	 * @param zuid
	 * @return String -- Database Id's related to the requested zuid
	 *  represented in the format <DBID>,<DBID>,<DBID> ....
	 */

	private String getDBIdsFromZUIds(Long zuid) throws Exception{
		// Joins the user's database ids with commas, for example [1,2,3] gives "1,2,3"; an empty
		// list gives "", which GETOBJINFO reports as not found.
		ArrayList al = ZDBUserDBDetails.getDBListForAnUser(zuid.longValue());
		StringBuilder sb = new StringBuilder();
		int len =  al.size();
		for(int i = 0 ; i < len ; i++){
			sb.append(String.valueOf(al.get(i)));
			if(i != len - 1){
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param dbids -- Database Ids
	 * @param zuId -- requested zuid
	 * @return The Object details
	 */
	public String getOBJListForAnUser(Long[] dbids , Long zuId , ZDBRequest req) throws Exception{
		Long zsoId =  ZDBServiceOrgAPI.getIfZsoIdExist(zuId , req);
		// The object query runs in the user's organization store for all given databases at once;
		// no rows gives the not-found text.
		String dbObjQry = SQLQueryAPI.getSQLString("ZDBObjInfo", new Object[][] {{"DBIDS", dbids}}, true);
		ArrayList<Object[]>  dbList =  SQLQueryAPI.getAsListOfArray(dbObjQry, new RptSQLAdapter(zsoId.toString()));
		if(dbList.isEmpty()){
			return "Databases are not found";
		}
		return constructListData(dbList , req);
	}

	//constructs the string with database,view,user and role information for a zuid in csv format
	private String constructListData(ArrayList< Object[]> al , ZDBRequest req) throws Exception{
		// Fixed positions in each row: 0 database name, 1 database id, 2 view name, 4 creator
		// ZUID, 6 user role.
		final int  DATABASE_NAME = 0 ,DATABASE_ID = 1,VIEW_NAME = 2 ,ZU_ID_LOC = 4 , USR_ROLE = 6; 
		StringBuilder sb = new StringBuilder();
		HashMap<Long , String> zuIdvsUsername = new HashMap<Long, String>();
		HashMap<String , String> usrRole = new HashMap<String, String>();
		sb.append("\"Database Name\",\"DB Id\",\"View Name\",\"View Id\",\"Created By\",\"Created Time\",\"User Role\"\n");
		String username;
		int len = al.size();
		for(int i  = 0 ; i < len ; i++){
			Object[] objArr  = al.get(i);
			int arrLen  = objArr.length;
			// The ZUID and database id are read before the inner loop rewrites the row, because
			// position 4 is overwritten with the creator's quoted name.
			long zuid =     (Long)objArr[ZU_ID_LOC];
			long dbid =  new Long(objArr[DATABASE_ID].toString());
			for(int j = 0 ; j < arrLen ; j++){
				if(j == ZU_ID_LOC){
					// Names and roles are cached per request, so each ZUID and each dbid_zuid pair
					// is looked up once.
					username = zuIdvsUsername.get((Long)objArr[ZU_ID_LOC]);
					if(username == null){
						username = ZDBZIDUtil.getUserFullName((Long)objArr[ZU_ID_LOC], req);
						zuIdvsUsername.put((Long)objArr[ZU_ID_LOC], username);
					}
					objArr[ZU_ID_LOC] = '"'+username+'"';
				}else if(j==VIEW_NAME || j==DATABASE_NAME){
					// Name fields are wrapped in double quotes, for example "Sales"; quotes inside
					// a name are not escaped.
					objArr[j]='"'+(String)objArr[j]+'"';
				}
				else if(j==USR_ROLE){
					String key = dbid+"_"+zuid;
					String role = usrRole.get(key);
					if(role == null){
						role =  getUserRole(dbid,zuid,req);
						usrRole.put(key, role);
					}
					objArr[j]= '"' + role + '"';
				}
				sb.append(objArr[j]);
				if(j != arrLen - 1){
					sb.append(',');
				}
			}
			// Rows are joined with newlines, with none after the last row.
			if(i != len - 1){
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	private String getUserRole(long dbId, long zuId,ZDBRequest req) throws Exception{
		// The owner is ADMIN, an admin member is DBOwner, and anyone else is USER.
		if(ZDBSecurityAPI.getDBOwnerZUID(Long.valueOf(dbId),req) == zuId){
			return "ADMIN";
		}
		else if(ZDBSecurityAPI.isAdminMember(dbId, zuId,req)){
			return "DBOwner";
		}
		return "USER";
	}

	public static void sasQuery_ConvQuery_Parse_Check(HttpServletResponse response, final ZDBRequestHttpImpl req) throws Exception
	{
		// For each result row the handler replaces element 2 (the user query) with its column list
		// and the last element with the column count.
		ProcessResultAndAddColumnHandler prch = new QueryTableUpdateConvQueryHandler(){
			
			@Override
			public void doOperation(Object callback){
				if(callback instanceof ArrayList){
					ArrayList<Object[]> al = (ArrayList)callback;
					int size = al.size();
					// The loop starts at index 1, so the first row of the result list is left
					// unchanged.
					for(int i=1;i<size;i++)
					{
						Object[] ob = al.get(i);
						Long dbId = (Long)ob[0]; 
						Long id = (Long)ob[1];
						String userQuery = ob[2].toString(); 
						// A one-element array lets getColumnListOfToMysqlSelect return the count
						// alongside the string.
						int[] colCount = {0};
						String colListStr = getColumnListOfToMysqlSelect(dbId, id, userQuery, req,colCount);
						ob[2] = colListStr;
						ob[ob.length -1] = colCount[0];
					}
				}
				
			}
		};
		new QueryAllSchema(response, req, prch);

	}

	private String addNewController(String nodeIP,String type) throws Exception
	{
		String res = "";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String nodeType = type == null ? null : type.replace("\\", "\\\\").replace("'", "''");
		// Adds the IP as a new node of the given type only when no node has it yet; otherwise
		// returns the failure text.
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if (selVIP == null) {
			String insQry = "insert into ColDBNode(IPADDRESS,TYPE) values ('" + ip + "','"+ nodeType + "')";
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "IP added sucessfully:";
		} else {
			res = "Failluare to ADD VirualIP : NodeIP already Found :";
		}
		return res;
	}

	/*
	 * Changes the IP of the controller with the given node id
	 */
	private String editControllerIP(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP == null)
		{
			// The new IP is written only when no node uses it; status is reset to 0 and
			// ACTIVE_INSTANCE_ID cleared, so the node starts without an active instance.
			String insQry = "update ColDBNode set IPADDRESS = '" + ip +"',status=0,ACTIVE_INSTANCE_ID=NULL  where IPADDRESS <>'"+ip+"' and NODE_ID ="+nodeId;
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "IP Change sucessfully:";
		}else
		{
			res="Failluare to modify IP : controller ip already exist :";
		}
		return res;
	}

	/*
	 * Resets the controller status and clears the last failure time of its active instance
	 */
	private String editControllerStatus(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP != null)
		{
			// Updates the node and its active instance together: status 0 and LAST_FAILURE_TIME
			// cleared, only for the matching IP and node.
			String insQry = "UPDATE ColDBNode cd inner join ColDBInstance ci on ci.INSTANCE_ID=cd.ACTIVE_INSTANCE_ID set cd.STATUS = 0,ci.LAST_FAILURE_TIME=NULL where cd.IPADDRESS='"+ip+"' and cd.NODE_ID ="+nodeId;
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "Controller status changed sucessfully:";
		}else
		{
			res="Failluare to Edit Status : NodeIP NOT Found :";
		}
		return res;
	}

	/*
	 * Remove SyncLock from Controller  
	 */
	private String removeSyncLock(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the query
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		// The IP must belong to the given node id; only then is the node's SyncLock row deleted.
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"' and NODE_ID ="+nodeId;
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP != null)
		{
			String delQry = "delete from SyncLock where NODE_ID ="+ nodeId;
			SQLQueryAPI.executeUpdate(delQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "SyncLock Remove sucessfully:";
		}else
		{
			res="Failluare to Remove SyncLock : NodeID NOT Found :";
		}
		return res;
	}

	/*
	 * Invoke Object Sync for ZUID s DBIDs
	 */
	public static String invokeZUIDSync(long zuId, int insId) throws Exception {
		String result = "";
		
		// Runs a sync for each active database of the user and joins the results with commas;
		// three databases give "r1,r2,r3", and none gives "".
		List dbList = getDBListFromZUID(zuId);
		for (int i = 0; i < dbList.size(); i++) {
			result += invokeDBIDSync(((Long) dbList.get(i)).longValue(), insId) + ",";
		}
		if (result.isEmpty()) {
			return result;
		}
		return result.substring(0, result.length() - 1);
	}

	/*
	 * Invoke Object Sync for DBID
	 */
	public static String invokeDBIDSync(long dbId, int node_id) throws Exception {
		// The owner is looked up from the database, and the node id is mapped to the columnar
		// node's IP before the sync status is requested with the admin request id.
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		return ColDBSyncStatusFetcher.getDBSyncStatus(new Long(dbId), zuId, vwIP, ColDBSyncStatusFetcher.DUMMY_VWREQID_ADMIN);
	}

	/*
	 * Get the ids of the active databases owned by the ZUID
	 */
	public static List getDBListFromZUID(long zuId) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
		// Only databases with STATUS 1 owned by the user are returned, read from the user's
		// organization store.
		String selQry = "select ID from ZDBDatabase where OWNER_ZUID ="+ zuId +" and STATUS=1";
		return SQLQueryAPI.getAsList(selQry, 1, new RptSQLAdapter(zsoId + ""));
	}

	/*
	 * Check all dbid's are optimally build with ANSI standards 
	 */
	private String checkANSIStandardForUser(long zuId, int controllerId, String actionStr) throws Exception {
		StringBuilder res = new StringBuilder();
		List dbList = getDBListFromZUID(zuId);
		for (int i = 0; i < dbList.size(); i++) {
			// Results for each database are appended with no separator.
			res.append(checkANSIStandardForDB(((Long) dbList.get(i)).longValue(), controllerId, actionStr));
		}
		return res.toString();
	}

	/*
	 * Check dbid is optimally build with ANSI standards 
	 */
	public static String checkANSIStandardForDB(long dbId, int controllerId, String actionStr) throws Exception {
		// This overload asks for the complete analysis.
		return  checkANSIStandardForDB(dbId,controllerId,actionStr,true);
	}

	/*
	 * Check dbid is optimally build with ANSI standards 
	 */
	public static String checkANSIStandardForDB(long dbId, int controllerId, String actionStr,boolean returnCompleteAnalysis) throws Exception {
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		// The database owner is resolved before the check is passed to ColDBAdminUtil.
		return ColDBAdminUtil.checkDBANSIStandard(dbId, zuId, controllerId, actionStr,returnCompleteAnalysis);
	}

	/*
	 * Invoke ColDB Disk Usage
	 */
	public static String getDiskUsage(int node_id) throws Exception {
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		// Asks the node at the mapped IP for disk usage, passing empty strings for the other
		// arguments.
		return ColDBSyncStatusFetcher.getColDBFileName(vwIP, "","DISKUSAGE","","");
	}

	/*
	 * Imports the SalesDB template
	 */
	public static void createSalesDBForColDB(ZDBRequest req) throws Exception {
		String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/SalesDB.xml";
		ZDBImportAPI.importTemplateDDXML(req, ddXml);
	}

	public static void addIPRange(ZDBRequest req) throws Exception{
		String dbId = req.getRequiredParam("DBID");
		String[] addIps = req.getParameterValues("ADDIPADRESSES");
		int renageValsLen = addIps.length;
		// Rejects the whole request when any two entries are identical, before validating or
		// writing anything.
		for(int i=0;i<renageValsLen;i++){
			String fromToIp = addIps[i];
			for(int j=i+1;j<renageValsLen;j++){
				if(addIps[j].equals(fromToIp)){
					throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE);
				}
			}
		}
		Object[][] ipDet = new Object[addIps.length][3];
		for(int i  = 0 ; i < addIps.length ; i++){
			// Each entry is "start-end"; both parts must be valid addresses, and start must not be
			// after end (isIPRangeValid). The pair is stored as two longs.
			String[] range = addIps[i].split("-");
			boolean isIPAddressesValid = IPUtil.isIPAddressesValid(range);
			if(!isIPAddressesValid){
				throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_INVALID);
			}
			boolean isIPAddressRangeCorrect = IPUtil.isIPRangeValid(range[0], range[1]);
			if(!isIPAddressRangeCorrect){
				throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_RANGE_INVALID);
			}
			ipDet[i] = new Object[]{dbId,IPUtil.IP_LONG(range[0]), IPUtil.IP_LONG(range[1])};
		}
		// All ranges go in one insert; an SQL failure there is reported as a duplicate range.
		try{
			SQLQueryAPI.executeUpdate("ZDBInsertIPDetails", new Object[][]{{"IPDETAILS",ipDet}}, null);
		}catch(ZDBSQLException e){
			logger.log(Level.SEVERE,"Exception while adding ip address"+ dbId + e.getCause(),e);
			throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE); 
		}
	}

	public static void updateIPConfig(ZDBRequest req, long dbId) throws Exception {
		String isPubRest = req.getParameter("PUBLIC_VIEW_RESTRICT");
		// The restriction is written only when the parameter is non-empty; Boolean.valueOf treats
		// any text other than "true" (case-insensitive) as false.
		if(isPubRest != null && !isPubRest.equals("")){
			boolean publicRest = Boolean.valueOf(isPubRest);
			SQLQueryAPI.executeUpdate("ZDBInsertIPConfigDet",new Object[][]{{"DBID",dbId},{"PUBLIC_VIEW_RESTRICT",publicRest}},null, true);
		}
	}

	public static void delIPRange(ZDBRequest req) throws Exception {
		String dbId = req.getRequiredParam("DBID");
		String[] delIps = req.getParameterValues("DELIPADRESSES");
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<delIps.length;i++){
			String[] range = delIps[i].split("-");
			// Builds an OR list of exact matches; two ranges give "( DBID=.. AND START_IP=.. AND
			// END_IP=.. ) OR ( ... )", each range stored as its long form.
			sb.append(" ( DBID=").append(Long.parseLong(dbId)).append(" AND ").append("START_IP=").append(IPUtil.IP_LONG(range[0])).append(" AND ").append("END_IP=").append(IPUtil.IP_LONG(range[1])).append(" ) ");
			if(i < delIps.length-1){
				sb.append(" OR ");
			}
		}
		SQLQueryAPI.executeUpdate("ZDBDeleteIPDetails",new Object[][] {{"DELIPDETAILS",sb.toString()}},null);
	}

	private String invokeCDCTableCleanup(long dbId,long zuId,int node_id) throws Exception{
		// A non-zero database id replaces the passed user id with the database owner; with dbId 0
		// the given user id is used.
		if (dbId!=0){
			zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		}
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		return ColDBSyncStatusFetcher.cleanupCDCTables(dbId, zuId, vwIP);
	}

	private String addNewControllerOrGridOrNodeMapping(Object[][] data,String[] queryNames,String errorMsg) throws Exception {
		String res="";
		// queryNames[0] checks for an existing row and queryNames[1] inserts; the same data array
		// fills both templates.
		String selQry = SQLQueryAPI.getSQLString(queryNames[0],data);
		Object selController = SQLQueryAPI.getFirstValue(selQry,new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
		if(selController==null){
			String insQry = SQLQueryAPI.getSQLString(queryNames[1],data);
			SQLQueryAPI.executeUpdate(insQry,new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
			res="Added Successfully :";
		}else{
			res = errorMsg;
		}
		return res;
	}

	public static void makeAsPublicDB(long dbID,long zuid,ZDBRequest req)
	{
		try{
		// Collects the user's object ids in the database, turns the list text "[1, 2]" into "1,
		// 2", and splits it into longs before publishing the views read-only.
		String sql1 = SQLQueryAPI.getSQLString("GetZDBObjIds",new Object[][]{{"DBID",dbID},{"ZUIDS",zuid}});
		ArrayList<Long> objIdsList = SQLQueryAPI.getAsList(sql1,1,null);
		
		String objIdsString = objIdsList.toString();
		objIdsString=objIdsString.substring(1, objIdsString.length()-1);
		long objIds[] = ZDBParseUtil.splitAsLong(objIdsString, ",", "OBJIDS");
		int permsArr[] = ZDBPermissionConstants.READONLY_PERMS;
		String filterCriteria=null;
		boolean inheritParentFilterCriteria=false;
		boolean isListed = false;
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
            	ZDBPublicPermissionsController.makeViewsPublic(objIds,dbID,permsArr,filterCriteria,inheritParentFilterCriteria,isListed, req);
                return true;
            }
		}, null);
		logger.log(Level.INFO,"Successfully made as public views :dbId"+dbID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateGeoDumpStatus(final String propKey, final String propVal,final HttpServletResponse response) throws Exception {
		// Builds the property SQL through addProp and runs it in the shared namespace store inside
		// a transaction.
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String sql = addProp(propKey, propVal);
                if (sql != null) {
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                }
                return true;
            }
		}, new Object[]{});
	}

	private String addProp(String key,String value) throws Exception {
        String sql = null;
        // Only builds the statement; the caller runs it. The old value is read from the in-memory
        // settings just for the log.
        String keyValue = ZDBGlobalSettings.get(key);
        if (keyValue == null) {
            logger.log(Level.INFO, "New Key!!");
        }
        else {
            logger.log(Level.INFO, "Before Adding Prop: \nKey: " + key + "\n Value: " + keyValue);
        }
        sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][] { { "PROPKEY", key }, { "TABLE", "ZDBSysProp" }, { "PROPVALUE", value }, { "KEY", "PROPKEY" }, { "VALUE", "PROPVALUE" } }, true);
        logger.log(Level.INFO, "After Adding Prop: \nKey: " + key + "\n Value: " + value);
        return sql;
	}

	private boolean checkIfValidUser(Long zuId) throws Exception {
		// Rejects negative ids, ids unknown to IAM, and users for whom getIfZsoIdExist returns
		// -9753.
		if(zuId<0){
			return false;
		}
		User user = IAMProxy.getInstance().getUserAPI().getUser(zuId);
		if(user == null ){
			return false;
		}
		if(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).longValue() == -9753L ){
			return false;
		}
		return true;
	}

	public static void addUserResourceInfo(ZDBRequest req) throws Exception{
		// The setting holds a JSON array of arrays, one per user; each user is processed in turn
		// with a five-second pause after each.
		JSONArray usersInfo = new JSONArray(ZDBGlobalSettings.get("resource.info.userslist"));
		for(int i=0;i<usersInfo.length();i++){
			JSONArray userDet = usersInfo.getJSONArray(i);
			addResourceInfo(userDet,req);
			Thread.sleep(5000);
		}
	}

	private static void addResourceInfo(JSONArray userDet,ZDBRequest req)throws Exception{
		// Each entry is [email, domain, portal id, table name]; the table name becomes the last
		// path part of the target URL.
		String email = userDet.getString(0);
		String dmName = userDet.getString(1);
		String portId = userDet.getString(2);
		String tabName = userDet.getString(3);
		try{
			Long zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
			ZRResource.updateUserResourcesInfo(zuId);
			Object[] resourceInfo = ZRResource.getUserResourcesInfo(zuId);

			// Positions in the resource array: 0 rows (Long), 1 query tables, 2 users, 3
			// databases, 5 mail schedules, 6 reports. Index 4 is not read. The counts of
			// 1, 5 and 6 are Long on-premise (Integer in the cloud's array).
			String usersCount = Integer.toString((Integer)resourceInfo[2]);
			String databasesCount = Integer.toString((Integer)resourceInfo[3]);
			String rowsCount = Long.toString((Long)resourceInfo[0]);
			String querytablesCount = String.valueOf(resourceInfo[1]);
			String reportsCount = String.valueOf(resourceInfo[6]);
			String mailschedulesCount = String.valueOf(resourceInfo[5]);
			String apiUnitsCount = Float.toString(ZDBFrequencyAPI.getAPIUnitsSpent(zuId,req));

			// Form body example: Email=a%40b.c&DomainName=...&Users=3&Databases=2&Rows=1000&...;
			// only email and domain are URL-encoded.
			String columns = "Email="+URLEncoder.encode(email,"UTF-8")+"&DomainName="+URLEncoder.encode(dmName,"UTF-8")+"&PortalID="+portId+"&Users="+usersCount+"&Databases="+databasesCount+"&Rows="+rowsCount+"&QueryTables="+querytablesCount+"&Reports="+reportsCount+"&Mailschedules="+mailschedulesCount+"&ApiUnits="+apiUnitsCount;
			String url = ZDBGlobalSettings.get("user.resource.dburl")+"/"+tabName+"?"+ZDBGlobalSettings.get("user.resource.params");
			url =url+"&authtoken="+ZDBGlobalSettings.get("user.resource.authtoken");

			connectReports(url,columns,email,req);

		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in AdminAction.addResourceInfo while getting resource info : ", ex);
			String sub = "Exception in AdminAction.addResourceInfo";
			String msg = "Exception in AdminAction.addResourceInfo while getting user resource info : "+email+ex.getMessage();
			// Any failure for one user is logged and mailed to support; the loop in
			// addUserResourceInfo goes on to the next user.
			ZDBMailUtil.sendToSupport(sub, msg, req);
		}
	}

	private static void connectReports(String connectURL,String data,String email,ZDBRequest req) throws Exception{
		OutputStreamWriter osw = null;
		BufferedReader br = null;
		StringBuilder response = new StringBuilder();
		try
		{
			URL url = new URL(connectURL);
			HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
			// The content length is passed in properties so initConnection can set up the POST
			// with the body size.
			byte bytes[] = data.getBytes("UTF-8");
			Properties extProp = new Properties();
			extProp.setProperty("ContentLength",""+bytes.length);
			 
			ZDBPaymentUtil.initConnection(urlCon,extProp);	
			osw = new OutputStreamWriter(urlCon.getOutputStream());
			osw.write(data);
			osw.flush();
			br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			String line;
			// The whole reply is read before the status is checked; a non-200 status mails support
			// with the reply body.
			while ((line = br.readLine()) != null) {
				response.append(line);
			}
			if(urlCon.getResponseCode()!=200){
				String sub = "Error in AdminAction.connectReports";
				String msg = "Error in AdminAction.connectReports while adding user resource info in reports: "+email+response.toString();
				ZDBMailUtil.sendToSupport(sub, msg, req);
			}
			else {
				logger.log(Level.INFO, "Response for add user resource info : "+email+" :: "+response.toString());
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in AdminAction.connectReports while adding user resource info : "+email+" :: "+ex);
			String sub = "Exception in AdminAction.connectReports";
			String msg = "Exception in AdminAction.connectReports while adding user resource info in reports: "+email+ex.getMessage();
			ZDBMailUtil.sendToSupport(sub, msg, req);
		}
		finally{
			// Both streams are closed when they were opened, including after an exception.
			if (osw != null)
				osw.close();
			if (br != null)
				br.close();
		}
	}

	public static JSONArray showSupportDatabases(String key,int type,ZDBRequest req) {
		JSONArray dbsList = new JSONArray();
		try {
			// TYPE 1 reads the key as a ZUID and TYPE 2 as an email; TYPE 4 reads it as an object
			// id whose view details give the database at index 6; any other TYPE reads it as a
			// database id.
			if(type==1||type==2)
			{
				Long zuid = type==2? ZDBZIDUtil.getZUIDFromEmailId(key).longValue():Long.parseLong(key);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String email = type==1?ZDBZIDUtil.getEmailIdFromZUID(zuid):key;

				// Users for whom getIfZsoIdExist returns -9753 get an empty list.
				if(zsoid.longValue() != -9753L)
				{
					String sql = SQLQueryAPI.getSQLString("ZDBGetSupportDBS",new String[][]{{"OWNER_ZUID",zuid+""}});
					ArrayList <Object[]> data = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoid+""));
					String schsql = SQLQueryAPI.getSQLString("ZDBGetDBRevokeSchDetailsForUser",new String[][]{{"OWNERZUID",zuid+""},{"TASK_NAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[0]}});
					ArrayList <Object[]> schdetails= SQLQueryAPI.getAsListOfArray(schsql,new RptSQLAdapter(zsoid+""));
					HashMap<Object,Object> dbVsSchInfo = new HashMap<>();
					
					for(int k=0,l=schdetails.size();k<l;k++) {
						// Each schedule row holds JSON in column 0 with a DBID field and schedule
						// info in column 1, collected into a DBID -> info map.
						JSONObject schDb = new JSONObject((String)schdetails.get(k)[0]);
						dbVsSchInfo.put(schDb.get("DBID"),schdetails.get(k)[1]);
					}

					for(int j=0,i=data.size();j<i;j++)
					{
						// Each entry is [dbId text, database name, owner ZUID, owner email,
						// schedule info or null].
						JSONArray dbDetails = new JSONArray();
						dbDetails.put(data.get(j)[0].toString());
						dbDetails.put(data.get(j)[1]);
						dbDetails.put(zuid);
						dbDetails.put(email);
						dbDetails.put(dbVsSchInfo.get(data.get(j)[0]));
						dbsList.put(dbDetails);
					}
				}
			}
			else {
				Long dbId=null;
				if(type==4)
				{
					ViewConfig vc = ZDBCacheAPI.getConfig(Long.parseLong(key),req);
					dbId= (Long) vc.viewDet[6];
				}
				else dbId=Long.parseLong(key);
				Long zuid  = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String email = ZDBZIDUtil.getEmailIdFromZUID(zuid);
				
					String sql = SQLQueryAPI.getSQLString("ZDBGetSupportDBDetails",new String[][]{{"ID",dbId+""}});
					ArrayList <Object[]> data = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoid.toString()));
					String schsql = SQLQueryAPI.getSQLString("ZDBGetDBRevokeSchDetails",new String[][]{{"OWNERZUID",zuid+""},{"TASK_NAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[0]},{"VARNAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[2]},{"DBID",dbId+""}});
					ArrayList <Object[]> schdetails= SQLQueryAPI.getAsListOfArray(schsql,new RptSQLAdapter(zsoid+""));
					for(int j=0,i=data.size();j<i;j++)
					{
						JSONArray dbDetails = new JSONArray();
						dbDetails.put(data.get(j)[0].toString());
						dbDetails.put(data.get(j)[1]);
						dbDetails.put(zuid);
						dbDetails.put(email);
						// Every row takes its schedule info from the first schedule row, or null when there is none.
						dbDetails.put(schdetails.isEmpty() ? null : schdetails.get(0)[1]);
						dbsList.put(dbDetails);
					}
				
			}
		}
		catch(Exception exe) {
			// Errors are only logged; the list built so far, possibly empty, is returned.
			logger.log(Level.INFO,"Error in getting shared dbs to support",exe);
		}
		return dbsList;
	}

	public static void addReceiveMailAttchmentScheduler() throws Exception{
		Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		// Schedules the attachment monitor under the common space domain, with a 15_Minutes
		// repetition, then sets the routing value back.
		APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER);
		DefaultTaskInputParams dtIp = null;
		String repetitionInfo = "15_Minutes";
		MandatoryJobProps mjp  = ZDBSchedulerUtil.getMandatoryJobProps(ZDBImportMailAttachmentConstants.IFMA_MAIN_SCH_DETAILS, dtIp, repetitionInfo, true);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		ojp.setTxnTimeOut(-1);
		ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
		APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
	}

	public static JSONObject convertTablePropsArrayToJSON(Object[] tableProps) throws Exception {
		JSONObject tablePropMap = new JSONObject();
		// Values map by position to these keys; null becomes "". A row may have at most six
		// values.
		String keys[] = {"Table Id","Object Id","Table Name","Synonyms","Table Priority","Isneededforzia"};
		for(int i=0;i<tableProps.length;i++){
			if(null!=tableProps[i]) {
				tablePropMap.put(keys[i], tableProps[i].toString());
			} else {
				tablePropMap.put(keys[i],"");
			}
		}
		return tablePropMap;
	}

	public static JSONObject convertColPropsArrayToJSON(Object[] colProps) throws Exception {
		JSONObject colPropMap = new JSONObject();
		String keys[] = {"Object Id","Column Id","Display Name","Datatype","Synonyms","Default Function","Column Priority"};
		// The loop starts at 1, so Object Id is left out; the caller already keys the map by that
		// id.
		for(int i=1;i<colProps.length;i++){
			if(null!=colProps[i]) {
				colPropMap.put(keys[i], colProps[i].toString());
			} else {
				colPropMap.put(keys[i],"");
			}
		}
		return colPropMap;
	}

	public static String validateFormulasInSwisSQLParser(ArrayList<Object []> values, String res) throws Exception {
		ArrayList<Object []> resObject = new ArrayList<>();
		int index = 0;
		long formulaId = 0L;
		// A null list keeps the caller's text. Otherwise the result is "Success" unless some
		// formula fails validation; each failing row is rendered as its own one-row HTML table.
		if(values != null) {
			res = "Success" ;
			for(; index < values.size(); index++) {
				Object[] tblColValues = values.get(index);
				formulaId = (Long)tblColValues[0];
				String columnName = (String)tblColValues[1];
				String tableName = (String)tblColValues[2];
				String dispFormula = (String)tblColValues[3];
				try {
					// Only whether validation throws matters; the returned object is not kept.
					ZDBCustomFormula.validateAndGetSQSObjForFormulas(dispFormula);
				} catch (Exception e) {
					resObject.add(tblColValues);
				}
			}
		}
		
		if(resObject.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<resObject.size();i++) {
				Object[] details = resObject.get(i);
				sb.append("<table>");
				sb.append("<tr>");
				for(int j=0;j<details.length;j++) {
					sb.append("<td>").append(details[j].toString()).append("</td>");
				}
				sb.append("</tr>");
				sb.append("</table>");
			}
			res = sb.toString();
		}
		return res;
	}
}
