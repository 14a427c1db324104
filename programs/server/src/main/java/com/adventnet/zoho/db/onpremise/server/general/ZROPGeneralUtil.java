/*
 * Implements the server's general-utility contract for the on-premise installation. It answers
 * edition, license, mail, user-management, high-availability, add-on, column-store and login-URL
 * questions, mostly by delegating to the license singleton, the IAM handler, the settings managers
 * and the distributed-server services. Many contract methods return a fixed value here (null,
 * false, an empty string, or nothing at all), so callers get neutral answers. State shared across
 * methods is small: a static logger, the instance i18n map that turns license keys and password
 * messages into text, and stored settings such as the alias URL, which handleAliasUrl writes and
 * getServerURL reads. compress and deCompress must read the same snappy flag, and several flags in
 * addClientRelatedInfoToJSON come from the registered general util rather than directly from this
 * instance.
 */
package com.adventnet.zoho.db.onpremise.server.general;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.db.adapter.postgres.ZRPostgresRestoreSanityChecker;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zc.server.util.GadgetsUtil;
import com.zoho.gadgets.server.util.google.GoogleUtils;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.clouddb.DbTypeUtil;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.general.DRResponseFetcher;
import com.adventnet.zoho.db.framework.server.general.ZRGeneralUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.nlp.ZRNLPMetaDataPatterns;
import com.adventnet.zoho.db.onpremise.distributedserver.DSInitializer;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.duplicatereq.DuplicateRequestProcessor;
import com.adventnet.zoho.db.onpremise.global_notification.ZROPInProductNotification;
import com.adventnet.zoho.db.onpremise.global_notification.ZROPServiceNotification;
import com.adventnet.zoho.db.onpremise.ha.HATakeOverHandler;
import com.adventnet.zoho.db.onpremise.ha.OPHATopicListener;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseCache;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.servlets.UserManagementServlet;
import com.adventnet.zoho.db.onpremise.servlets.ZDBSnapshotImageFetchForOnpremise;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPSamlHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPZDBException;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.onpremise.settings.mail.MailConfiguration;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.za.streamanalytics.StreamAnalyticsUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.nlp.insights.trace.stats.DiagnosticsStatsType;
import com.zoho.nlp.insights.trace.stats.InsightsStatsType;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.response.handler.cache.AgentTaskResponseCache;
import com.zoho.reports.agent.response.handler.cache.ZROPAgentTaskResponseCache;
import com.zoho.reports.agent.servlet.requestprocessor.AgentLogsHandler;
import com.zoho.reports.agent.servlet.requestprocessor.ZROPAgentLogsHandler;
import com.zoho.reports.agent.task.AgentTaskHandler;
import com.zoho.reports.agent.task.ZRAgentTaskHandler;
import com.zoho.reports.agent.task.ZROPAgentTaskHandler;
import com.zoho.reports.connector.gad.ZRGADUtil;
import com.zoho.reports.global_notification.ZRAbstractNotification;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.ChangeHostPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xerial.snappy.Snappy;

/**
 * Besides the general-util contract, the class implements two error-code interfaces. Their
 * constants can therefore be used unqualified, as the user-API methods do when they build
 * ZDBException instances such as REST_API_FAILURE_DUETO_UNKNOWN_ERR.
 */
public class ZROPGeneralUtil implements ZRGeneralUtil,ZDBImportErrorCodes,ZDBReportAPIErrorCodes{
	private static final Logger LOGGER = Logger.getLogger(ZROPGeneralUtil.class.getName());
	private static String slash = File.separator;
        /**
         * Primary email that the administrator account carries in a prepackaged install.
         * modifyPrePkgAdministratorMailAddr swaps it for the install-file address, and only acts
         * while the current user still has this address.
         */
        public static final String PRE_PKG_EMAIL_ID = "temp@temp.com";
	private static final HashMap<String,Logger> ZOHODBLOGGERS = new HashMap<>();
	/**
	 * Built once at class load from the server.home property read through AppResources, so that
	 * property must be loaded before this class initializes. handleAliasUrl writes
	 * SERVER_ALIAS_URL into this file.
	 */
	private static final String ZA_DOMAIN_PROPS =
    		AppResources.getProperty("server.home")+ File.separator + "conf" +
    		  		File.separator + "domain"+ File.separator +"zadomain.properties";
	/**
	 * YAML file under the IAM home whose zrop section supplies the url that handleAliasUrl copies
	 * into settings and into the domain properties file.
	 */
	private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
	/**
	 * Per-instance i18n map obtained with all-null arguments. getEdition, getLicenseType and
	 * changePassword resolve their keys through it, so those texts come from this one map rather
	 * than from the request's locale.
	 */
	I18NMap i18n = I18NAPI.get(null,null,null, null);

	/**
	 * Looks the key up by label first and creates it only when the lookup returns null, so an
	 * existing key is never replaced or re-created with new parameters. A false return from
	 * creation is only logged, and the method returns normally either way.
	 */
	public static void createSecretKeyIfNotExists(String keyLabel, int validityPeriod, String keyAlgorithm, int keyLength)
	{
		try
		{
			IAMSecretKey sk = IAMProxy.getInstance().getCryptoAPI().getSecretKey(keyLabel);
			if(sk==null)
			{
				boolean isSecretKeyCreated = IAMProxy.getInstance().getCryptoAPI().createSecretKey(keyLabel, validityPeriod, keyAlgorithm, keyLength);
				if(isSecretKeyCreated)
				{
					LOGGER.log(Level.INFO, "Success while setting Secretkey for IAM.");
				}
				else
				{
					LOGGER.log(Level.INFO,"Error while setting Secretkey for IAM. working fine.");
				}
			}
		}
		catch(Exception e)
		{
			// Only an exception whose message equals this exact IAM error text is logged as the
			// key already existing. Every other exception is logged and its stack trace printed,
			// and none is rethrown, so callers cannot tell a failure from a success.
			if("IAMError:Z102:Z102".equals(e.getMessage()))
			{
				LOGGER.log(Level.INFO, "Secretkey is already available in IAM.", e.getMessage());
			}
			else{
				LOGGER.log(Level.INFO, "Exception while setting seecretkey for IAM", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public boolean isMultiLanguageSupported() {
		return ZROPLicense.getInstance().isMultiLanguageSupported();
	}


	/**
	 * The three edition checks below read the edition from the install file, whereas getEdition,
	 * isFreeEd and isLicenseTrialOrExtended read it from the license singleton. The two sources
	 * are compared independently, so they can disagree.
	 */
	@Override
	public boolean isPersonalEdition() {
		return InstallTxt.getEdition() == InstallTxt.Edition.personal;
	}

	@Override
	public boolean isStandardEdition() {
		return InstallTxt.getEdition() == InstallTxt.Edition.standard;
	}

	@Override
	public boolean isEnterpriseEdition() {
		return InstallTxt.getEdition() == InstallTxt.Edition.enterprise;
	}

	@Override
	public Properties getProductInfo() {
		return ZROPSupportUtil.getProductInfo();
	}

	/**
	 * Returns display text, not an enum name: the license edition's i18n key is resolved through
	 * the instance i18n map.
	 */
	@Override
	public String getEdition() {
		return i18n.g(ZROPLicense.getInstance().getEdition().getI18nKey());
	}

	public String[] getDefaultLocaleInfo() {
		return ZROPLicense.getInstance().getDefaultLocaleInfo();
	}

	/**
	 * Passes -1L in place of a user id, the same sentinel getZROPResourcesInfo() passes. The Long
	 * result is narrowed with intValue, which would wrap for counts beyond the int range.
	 */
	public int getScheduleImportCount() throws Exception{
		return (ZROPLicenseUtil.getSchImpcount(-1L)).intValue();
	}

	public Object[] getUserPlan() {
		return ZROPLicense.getInstance().getUserPlan();
	}

	public Object[] getZROPResourcesInfo(Long zuId) throws Exception {
		return ZROPLicenseUtil.getZROPResourcesInfo(zuId);
	}

	/** The installation's usage: the rows, like the other counts, of every owner's workspaces. */
	@Override
	public Object[] getZROPResourcesInfo() throws Exception {
		return getZROPResourcesInfo(-1L);
	}

	/** The mail settings, saved to the database and to the sign-in server's configuration. */
	@Override
	public void checkNSaveMailServerConfig(Persistence persistenceInstance, HashMap<String, String> mailConfig, Long userId) throws Exception {
		MailConfiguration.getInstance().verifyAndSaveMailConfig(persistenceInstance, new JSONObject(mailConfig), userId);
	}

	/** The stored mail settings; they describe one server, whatever the type asked for. */
	@Override
	public Properties loadMailConfigfromDB(Persistence pers, String value) throws ZRSimpleException {
		// Every value is converted with String.valueOf, so numbers and booleans become their text
		// forms and a JSON null becomes the text null. The value parameter plays no part in the
		// result.
		JSONObject mailConfig = MailConfiguration.getInstance().getMailConfigDeatailsfromDB(pers);
		Properties props = new Properties();
		for (String key : mailConfig.keySet()) {
			props.setProperty(key, String.valueOf(mailConfig.get(key)));
		}
		return props;
	}

	/** Removes the stored mail settings and their OAuth details; they describe one server, whatever the type. */
	@Override
	public void deleteMailConfig(Persistence persistenceInstance, String type) throws DataAccessException {
		// The OAuth rows are deleted before the configuration rows. The cached mail server
		// properties are dropped only after both deletes, so a failed delete throws
		// DataAccessException with the cache still in place.
		persistenceInstance.delete(new DeleteQueryImpl("ZROPMailOAuthInfo"));
		persistenceInstance.delete(new DeleteQueryImpl("ZROPMAILCONFIG"));
		OPMailUtil.removeMailServerPropsFromCache();
	}

	@Override
	public void updateMailConfigurationInIAM(Properties mailProperties) {
		CodeBlockExecutor.runAsUnchecked(() -> MailConfiguration.getInstance().updateMailConfigInIAM(new JSONObject(mailProperties)));
	}

	/** At a user's first sign-in, the user count of the account that shared with the user (when known) is counted again. */
	@Override
	public void refreshUsers(long orgID, Long userId, ZDBRequest request) throws Exception {
		// A null, zero or negative userId skips the refresh entirely.
		if (userId != null && userId > 0) {
			ZRResource.refreshUsersCountForUser(userId);
		}
	}

	/** The conversation mode of the natural-language queries is switched on for all users by configuration. */
	@Override
	public Boolean isNLPConversationEnabledForUser(String userName) throws Exception {
		return ZDBGeneralUtil.isPropEnabled("zrop.nlp.conversation.enabled", false);
	}

	public void initialSetup() throws Exception
	{
		// Global settings are initialized first, with the flags false and true. Then the
		// distributed-server initializer runs, and the initial setup runs last.
		ZDBGlobalSettings.initializeZDBGlobalSettings(false,true);
		DSInitializer.initialize();
		ZROPInitialSetup.setUp();
	}

	public void shutdown() {
		METrackUtil.shutdown();
	}

	public void registerLicense(HttpServletRequest request, Long zuId) throws Exception {
		ZROPLicenseUtil.registerLicense(request, zuId);

	}
	public long createSAML(ZDBRequestHttpImpl req) throws Exception
	{
		return ZROPSamlHandler.configureSAML(req);
	}
	public void removeSAML(ZDBRequestHttpImpl req)throws Exception
	{
		ZROPSamlHandler.removeSAML(req);
	}

	public boolean setSessionTimeout(long orgId,String timeInMins)throws Exception
	{
		// Updates the domain policy as the hidden partner administrator (the same address
		// getPartnerAdmin assembles), with -1L as the third argument. The timeout is passed on as
		// the caller's string, without any parsing here.
		return ZROPUtil.updateDomainPolicy(orgId, "hidden+partner+admin@op.com", -1L, timeInMins);
	}

	public void logOutUser(String userEmail) throws Exception
	{
		OneAuthUtil.logoutUser(userEmail);
	}
	public void updateSAML(ZDBRequestHttpImpl req)throws Exception
	{
		ZROPSamlHandler.updateSAML(req);
	}

	public void allowHttpsModeAlone(boolean allow) throws Exception {
		ZROPUtil.allowHttpsModeAlone(allow);
	}

	/**
	 * For every view that depends on sourceTable, repoints the view's path and related lookups
	 * from the source table's relation to the destination table's relation. It does this for two
	 * child tables, Assets and Request. For example, a view with path 12 has the Assets relation
	 * of the source replaced by the Assets relation of the destination, and then the same happens
	 * for Request.
	 */
	public void migratePathsForReports(long dbId, String sourceTable, String destinationTable) throws Exception {
		long sourceTableObjId = ZROPUtil.getObjIdFromDisplayName(dbId, sourceTable);
		long destinationTableObjId = ZROPUtil.getObjIdFromDisplayName(dbId, destinationTable);
		ArrayList<Object[]> listViews = ZDBMetaDataAPI.getDependentViews(sourceTableObjId);
		for (Object[] obj : listViews){
			// The first element of each dependent-view row is cast to a primitive long, so it must
			// be a non-null Long.
			long viewId = (long) obj[0];
			String getPathQuery = SQLQueryAPI.getSQLString("GetPathIdQuery",new Object[][]{{"VIEWID",viewId}});
			// The path id is read as the first value of the GetPathIdQuery result and parsed
			// through its string form, so the query must return a numeric value for every
			// dependent view.
			long pathId = Long.valueOf(SQLQueryAPI.getFirstValue(getPathQuery, null).toString());

			long childTable = ZROPUtil.getObjIdFromDisplayName(dbId, "Assets");
			long oldRelationId = ZROPUtil.getRelationIdForTables(sourceTableObjId, childTable);
			long newRelationId = ZROPUtil.getRelationIdForTables(destinationTableObjId, childTable);
			updatePathsForViews(oldRelationId, newRelationId, pathId, viewId);

			 childTable = ZROPUtil.getObjIdFromDisplayName(dbId, "Request");
			 oldRelationId = ZROPUtil.getRelationIdForTables(sourceTableObjId, childTable);
			 newRelationId = ZROPUtil.getRelationIdForTables(destinationTableObjId, childTable);
			updatePathsForViews(oldRelationId, newRelationId, pathId, viewId);
		}

		// The workspace configuration modification time is updated once, after all views are
		// rewritten, using the current wall-clock milliseconds.
		long modTime = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBDBConfigMod",new Object[][]{{"DBID",dbId},{"MODTIME",modTime}},null);
	}

	/**
	 * Runs two updates in order: first the relation ids inside the path's relation list, then the
	 * view's related-lookup entries. Both replace oldRelationId with newRelationId, and each
	 * update runs with a null second argument to executeUpdate.
	 */
	public void updatePathsForViews(long oldRelationId, long newRelationId, long pathId, long viewId) throws Exception{
		String query1 = SQLQueryAPI.getSQLString("UpdateRelationsInPathQuery",new Object[][]{{"NEW_RELATIONID",newRelationId},{"PATHID",pathId},{"OLD_RELATIONID",oldRelationId}});
		SQLQueryAPI.executeUpdate(query1, null);
		String query2 = SQLQueryAPI.getSQLString("UpdateZDBRelatedLookupQuery",new Object[][]{{"NEW_RELATIONID",newRelationId},{"VIEWID",viewId},{"OLD_RELATIONID",oldRelationId}});
		SQLQueryAPI.executeUpdate(query2, null);
	}

	@Override
	public boolean canShowUserID(long zuid) {
		// The flag defaults to true and is compared case-insensitively, so TRUE or True also
		// enable it. The zuid argument does not affect the answer.
		return ZDBGeneralUtil.getPropFromConfiguration("zrop.show.user.id.in.topbar","true").equalsIgnoreCase("true");
	}

	@Override
	public boolean canShowChangePassOpt(long zuid) {

     		// Shows the option only when the user's org display name matches one of the two org
     		// names, ignoring case. Any exception along the way, such as a missing user or a
     		// non-numeric org id, yields true, so the option is shown.
     		try {
     			String orgId = IAMProxy.getInstance().getUserAPI().getUser(zuid).getZaid();
     			String result = IAMProxy.getInstance().getOrgAPI().getOrg(Long.parseLong(orgId)).getDisplayName();
     			return (result.equalsIgnoreCase("OPORG") || result.equalsIgnoreCase("ZROPORG"))? true : false;
     		}catch(Exception e) {
     			return true;
     		}
	  }

	@Override
	public int getActiveUserCount() throws Exception {
		// The active count is the size of the list returned for the Manager filter with status
		// value 1. Each list entry counts once.
		return ZROPLicenseUtil.getUsersList("Manager",new Integer[]{1}).size();
	}

	public int getPossibleRoUserCountToBeAdded(Long zsoId, ZDBRequest request) throws Exception
	{
		return ZROPUserMgmtHandler.getPossibleActiveRoUsersCount(request);
	}

	public int getPossibleUserCountToBeAdded(Long zsoid,ZDBRequest request) throws Exception
	{
		return ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(zsoid, request);
	}

	/**
	 * Returns the same count as getPossibleRoUserCountToBeAdded, from the request alone; zsoid
	 * plays no part.
	 */
	public int getAllowedCountFromRWToRORole(Long zsoid, ZDBRequest request) throws Exception
	{
		return ZROPUserMgmtHandler.getPossibleActiveRoUsersCount(request);
	}

	/**
	 * Always 0.
	 */
	public int getAllowedCountFromROToRWRole(Long zsoid,ZDBRequest request) throws Exception
	{
		return 0;
	}

	public int getPossibleUserCountToBeAdded(ZDBRequest request) throws Exception
	{
		return ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(request);
	}

	/**
	 * Returns an HTML paragraph only for org administrators, and only in two cases. In the
	 * very-critical state with 0 days left, the message gets the settings license link alone. In
	 * the critical state, it gets the day count and the link. Every other state, and every
	 * non-admin user, gets an empty string.
	 */
	public String licenseExpiryTopBarHTML(I18NMap i18n){
		String html="";
		ZROPLicense.ZROPLicenseExpiryState expiryState = ZROPLicense.getInstance().getLicenseExpiryState();
		String serverUrl = ZDBUtil.getServerPath(true);
		// The day count carries a trailing space; for example, 5 days becomes "5 " before it is
		// formatted into the critical message.
		String daysString = expiryState.getDaysLeft()+" ";
		if(expiryState.getDaysLeft()==0 && expiryState.getState()==ZROPLicenseConstants.ExpiryState.VeryCritical && ZDBUtil.isOrgAdminUser()){
			  html +="<p id='licenseNotify' class='"+expiryState.getState().getCssClassName()+" licenseWarning'>";
			  html+=i18n.f(expiryState.getState().getMsgI18NKey(),new Object[]{serverUrl+"/ZROPSettingsNew.cc#licencetab"});
			  html+="</p>";
		}
		else if (expiryState.getState()==ZROPLicenseConstants.ExpiryState.Critical && ZDBUtil.isOrgAdminUser()){
			  html +="<p id='licenseNotify' class='"+expiryState.getState().getCssClassName()+" licenseWarning'>";
			  html+=i18n.f(expiryState.getState().getMsgI18NKey(), new Object[]{daysString,serverUrl+"/ZROPSettingsNew.cc#licencetab"});
			  html+="</p>";
		}
		return html;
	}

	@Override
	public boolean sendMailFromCommon() {
		// Boolean.parseBoolean gives true only for "true" in any case; a null or any other text
		// gives false.
		return Boolean.parseBoolean(OPMailUtil.getMailServerProps().getString("USEUSEREMAIL"));
	}

	@Override
	public boolean isChatEnabled() {
		return SettingsManager.getAdvSettingsManager().isChatEnabled();
	}

	public void addSASUserIdToTrackerData(long userid)
	{
	}

	public boolean serviceEnabled(String serviceName){
		return ZROPLicenseUtil.serviceEnabled(serviceName);
	}

	public boolean isFreeEd(){
		ZROPLicense zropLicense = ZROPLicense.getInstance();
		// True for license type F in any edition, or for the Personal edition with license type E.
		return ((zropLicense.getLicenseType().equals(ZROPLicenseConstants.LicenseType.F)) || ((zropLicense.getEdition() == ZROPLicenseConstants.Edition.Personal) && (zropLicense.getLicenseType() == ZROPLicenseConstants.LicenseType.E)));
	}

	@Override
	public void modifyPrePkgAdministratorMailAddr(HttpServletRequest request){
		try{
			User user = ZAAccountsUtil.getCurrentUser();
			if(ZDBUtil.IS_ONPREMISE_BUILD && user != null && PRE_PKG_EMAIL_ID.equalsIgnoreCase(user.getPrimaryEmail()) && !PRE_PKG_EMAIL_ID.equalsIgnoreCase(InstallTxt.getOrgAdminEmailId())){
				try{
					LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 1::::: Adding Install txt email as a primary verified email for the administrator user-> "+InstallTxt.getOrgAdminEmailId());
					printUser(user);
					// The install-file address is added before the placeholder is deleted. If
					// adding throws an IAMException, control jumps to the handler and the
					// placeholder stays on the account.
					IAMProxy.getInstance().getUserAPI().addEmail(user.getZUID(), InstallTxt.getOrgAdminEmailId(), true, true);
					LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 1 ENDS:::::");

				    LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 2::::: deleting the default prepackaged email-> "+PRE_PKG_EMAIL_ID);
				    IAMProxy.getInstance().getUserAPI().deleteEmail(PRE_PKG_EMAIL_ID);
				    LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 2 ENDS:::::");

				    LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 3::::: : clearing the cache-> ");
				    // Clears the IAM ticket cache for this request's ticket, so the refetch below
				    // reads the account after the email changes.
				    TicketManager.clearCache(IAMUtil.getTicket(request));
			    	LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 3 ENDS:::::");

			    	LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 4::::: : getUser using UserAPI and set current user-> ");
			    	user = ZDBZIDUtil.getIamUser(Long.valueOf(user.getZUID()));

			    	// If the refetched user still shows the placeholder, the cached current user
			    	// is cleared and the user is fetched once more. Whatever comes back is then
			    	// installed as the current user.
			    	if(PRE_PKG_EMAIL_ID.equalsIgnoreCase(user.getPrimaryEmail())){
				    	//setting the current user to null will fetch the user from IAM DB instead of cache
				    	ZAAccountsUtil.setCurrentUser(null);

				    	//have to fetch the user again
				    	user = ZDBZIDUtil.getIamUser(Long.valueOf(user.getZUID()));
			    	}
					printUser(user);
					ZAAccountsUtil.setCurrentUser(user);
			    	LOGGER.log(Level.INFO,"::::Modify Pre Pkg Administrator Mail ID Step 4 ENDS::::: : ");

			    	printCurrentUser();
				}
				catch (IAMException e) {
					LOGGER.log(Level.WARNING,"::::Modify Pre Pkg Administrator Mail ID IAMException occured: "+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"::::Modify Pre Pkg Administrator Mail ID Exception occured: "+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSampleDBPopulated() {
		try {
				String zdbSampleDB = ZDBUtil.getZdbSysProbValue("ZROP_SampleDB_changed");
			if (zdbSampleDB.equals("false")){
				return true;
			}
				else{
				String sampleDBPopulationQuery = SQLQueryAPI.getSQLString("ZDBSampleDBPopulationExist");
					return  (boolean) SQLQueryAPI.getFirstValue(sampleDBPopulationQuery, null);
				}
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE, "ERROR WHILE CHECKING IF SAMEPLE DBS ARE POPULATED :: MESSAGE :: {0} :: STACK :: {1}",new Object[]{e.getMessage(),Arrays.toString(e.getStackTrace())});
			return false;
		}
		}

	  /**
	   * Copies the zrop url from the IAM YAML into the advanced setting that getServerURL reads,
	   * and then into the domain properties file. If the file write fails, the setting is already
	   * saved. A missing zrop section throws inside the try and is only logged.
	   */
	  public void handleAliasUrl(){
         try{
			Map<String,Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);
			Map zropMap = (Map) iamConfMap.get("zrop");
			String zropUrl = (String) zropMap.get("url");
			SettingsManager.getAdvSettingsManager().addSetting("zrop.alias.url.value", zropUrl);
        	ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", zropUrl);
    	}
    	catch(Exception e){
            LOGGER.log(Level.WARNING,"Error while updating alias url : "+e.getMessage());
            e.printStackTrace();
        }
	  }

	  public String getMETrackIntegDBMapJson(){
        return METrackUtil.getIntegDBMapJson();
	  }

	@Override
	public boolean isLicenseTrialOrExtended() {
		// True only for the Professional edition whose license type is trial (T) or extended (E).
		// Other editions with those types give false.
		return ((ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.T || ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.E) && ZROPLicense.getInstance().getEdition()==ZROPLicenseConstants.Edition.Professional);
	}

	@Override
	public String getLicenseType() {
		// Resolves the license type's i18n key through the instance map, so the caller receives
		// display text.
		return i18n.g(ZROPLicense.getInstance().getLicenseType().getI18nKey());
	}

        public void getPostNotifications() {
            ZROPInitialSetup.getPostNotifications();
        }

	/**
	 * Lists partner-org users except the partner administrator. Emails are sorted in String order,
	 * so upper case sorts before lower case. Users whose status is 0 are skipped, the rest are
	 * joined with commas, and the requester's own email is removed last. For example, emails b, a
	 * and c with statuses 1, 0 and 1, requested by c, give "b". Any failure is rethrown as
	 * ZROP_GET_USERSLIST_FAILED.
	 */
	public String fetchUsersList(ZDBRequest zdbRequest)throws Exception
	{
		long orgId=ZROPUtil.getPartnerOrgId();
		String currUsrEmailId=zdbRequest.getEmailId();
		ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
		long usrCount=0;
		String usersList=null;
		try {
			Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(orgId);
			ArrayList<String> userEmails = new ArrayList<String>();
			// Keyed by email, so if two users share one primary email, the later user replaces the
			// earlier one while the sorted list keeps both entries.
			HashMap<String,User> userEmailVsUserObj = new HashMap<String,User>();
			for (User u : iamUsers) {
				String email = u.getPrimaryEmail();
				if (!email.equalsIgnoreCase(getPartnerAdmin())) {
					userEmails.add(email);
					userEmailVsUserObj.put(email, u);
				}
			}
			Collections.sort(userEmails);
			usersList = new String();
			for(int i=0; i < userEmails.size(); i++) {
				User u = userEmailVsUserObj.get(userEmails.get(i));
				if(u.getUserStatus() != 0) {
					if(!usersList.isEmpty()) {
						usersList += ",";
					}
					usersList +=u.getPrimaryEmail();
				}

			}//end for

			usersList = ZDBSecurityAPI.removeCurrentUserEmailId(usersList, currUsrEmailId);

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_GET_USERSLIST_FAILED,e);
		}
		return usersList;
	}
	
	private static void printCurrentUser(){
		printUser(ZAAccountsUtil.getCurrentUser());
	}
	
	/**
	 * Logs, at INFO, the user's ZUID, first name, org id, primary email and full toString in one
	 * block.
	 */
	private static void printUser(User user) {
		String log ="::::::::IAM USER DETAILS:::::"+Long.toString(user.getZUID())+"->"+user.getFirstName()+"::::::::::";
		log = log + "\nZSOID: "+ZDBUtil.getZSOID(user.getZUID());
		log = log + "\nPRIMARY EMAIL: "+user.getPrimaryEmail();
		log = log + "\n\n ALL DETAILS: "+user.toString();
		LOGGER.log(Level.INFO,log + "\n:::::::::::::::::::::::::::::::::::::::::");
	}

	@Override
	public String getZROPServiceOrgID() {
		return ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
	}

	/**
	 * The input array is copied into an ArrayList because Arrays.asList is fixed-size, and both
	 * removal helpers delete through the iterator. With the email-schedule license, inactive users
	 * are removed using the database query. Without it, emails are checked against IAM one by one.
	 * The survivors keep their original order.
	 */
	public String[] getValidUsers(String[] emailIds) throws Exception {
		ArrayList arrayList = new ArrayList<>((List<String>) Arrays.asList(emailIds));
		if(APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled()) {
			removeInActiveAccounts(arrayList);
		} else {
			removeInvalidAccounts(arrayList);
		}
		return ((String[]) arrayList.toArray(new String[arrayList.size()]));
	}

	/**
	 * The || short-circuits: an email that does not exist is removed without the deactivation
	 * lookup, and only existing emails are checked for deactivation.
	 */
	public static void removeInvalidAccounts (ArrayList mailList) throws Exception
	{
		Iterator<String> iter = mailList.iterator();
		while(iter.hasNext())
		{
			String emailId = iter.next();
			if(!(isEmailExist(emailId)) || (ZDBUtil.isDeActivatedInIAM(emailId)))
			{
				LOGGER.log(Level.INFO,"EMAIL NOT SENT TO :"+emailId+"SINCE HE/SHE IS DEACTIVATED");
				iter.remove();
			}
		}
	}

	/**
	 * Fetches, in one query, those of the given emails whose role is 4 or 0 and whose status is 0.
	 * Then every list entry equal to one of them, compared case-sensitively, is removed. If the
	 * query fails, getUserFromEmailIds returns an empty list and nothing is removed.
	 */
	public void removeInActiveAccounts(ArrayList mailList)throws Exception
	{
		ArrayList inActiveUsers = getUserFromEmailIds((String[]) mailList.toArray(new String[mailList.size()]), new Integer[]{4, 0}, new Integer[]{0});
		Iterator<String> iter = mailList.iterator();
		while(iter.hasNext())
		{
			String emailId = iter.next();
			for(int i=0;i<inActiveUsers.size();i++)
			{
				if(emailId.equals((String)inActiveUsers.get(i)))
				{
					iter.remove();
				}
			}
		}
	}

	/**
	 * Starts from true and turns false only when the handler reports the email as not existing. A
	 * ZROP_USER_EXIST_ALREADY exception also means the email exists, while other user-management
	 * exceptions are printed and rethrown.
	 */
	public static boolean isEmailExist(String emailId)throws Exception
	{
		ZROPIAMHandler.getInstance();
		boolean toReturn = true;
		try
		{
			if(!(ZROPIAMHandler.getInstance().isEmailExistsAlready(new String[]{emailId})))
				toReturn=false;
		}
		catch(ZROPUserMgmtException ex)
		{
			ex.printStackTrace();
			if(ex.getZropCodeMessage() == ZROPConstants.ZropCodeMessage.ZROP_USER_EXIST_ALREADY)
				toReturn=true;
			else
				throw ex;
		}
		return toReturn;
	}

	@Override
	public boolean isSnapshotsEnabled() {
		return SettingsManager.getAdvSettingsManager().isSnapshotsEnabled();
	}

	@Override
	public boolean isPublishUserLicense() {
		return ZROPLicenseUtil.isPublishUserLicense();
	}

	@Override
	public boolean isMailConfigured() {
		return OPMailUtil.isConfigured();
	}

	public boolean isConsumeListenerInitialized() throws Exception{
		return false;
	}

	/**
	 * On the on-premise build, only an org administrator or a user with role 5 may activate users.
	 * The remaining activation capacity must also cover every requested email. The return value is
	 * the length of the activatedUsersList array in the handler's response.
	 */
	public int activateUsersFromAPI(String[] commaSeparatedEmailIds, ZDBRequest req, Long zuId) throws Exception
	{
		int activatedUsersCount = 0;
		try {
			if(ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser() && ZAAccountsUtil.getCurrentUser().getUserRole() != 5)
			{
				throw new ZDBException(ZROP_UNAUTHORIZED_USER_TO_ACTIVATE,new Object[]{req.getEmailId()},null,new Object[0]);
			}
			if(ZDBUtil.IS_ONPREMISE_BUILD)
			{
				int countOfUsersCouldBeActivated = 0;
				countOfUsersCouldBeActivated = ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(req);
				// For example, 3 free seats with 4 emails throws ZROP_LICENSE_VIOLATED before
				// anything is activated. With 4 or more seats, the request goes through.
				if(countOfUsersCouldBeActivated < commaSeparatedEmailIds.length){//If still something is remaining to be activated
					throw new ZDBException(ZROP_LICENSE_VIOLATED);
				}
			}
			JsonObject jsonResponse = new JsonObject();
			jsonResponse = ZROPUserMgmtHandler.getInstance().activateUser(req,commaSeparatedEmailIds);
			JsonArray activateUsrListArray = jsonResponse.getAsJsonArray("activatedUsersList");
			if(activateUsrListArray.isJsonArray()){
				activatedUsersCount = activateUsrListArray.size();
			}
        } catch (Exception ex) {
			// Exceptions are normalized into three outcomes: user-management errors are wrapped in
			// ZROPZDBException, ZDBException passes through unchanged, and anything else becomes
			// REST_API_FAILURE_DUETO_UNKNOWN_ERR. A missing response array therefore surfaces as
			// the unknown-error code.
			if (ex instanceof ZROPUserMgmtException) {
				ZROPUserMgmtException zropUserMgmtException = (ZROPUserMgmtException) ex;
				throw new ZROPZDBException(zropUserMgmtException);
			} else if (ex instanceof ZDBException) {
				throw (ZDBException) ex;
			} else {
				throw new ZDBException(REST_API_FAILURE_DUETO_UNKNOWN_ERR);
			}
        }
		return activatedUsersCount;
	}

	/**
	 * Uses the same role check as activation. It also refuses the whole request when the list
	 * contains the administrator's email, compared case-sensitively. The count is the length of
	 * deActivateUserList in the handler's response, and exceptions are mapped as in
	 * activateUsersFromAPI.
	 */
	public int deActivateUsersFromAPI(String[] commaSeparatedEmailIds, ZDBRequest req, Long zuId) throws Exception
	{
		int deActivatedUsersCount = 0;
		try {
			if(ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser() && ZAAccountsUtil.getCurrentUser().getUserRole() != 5)
			{
				throw new ZDBException(ZROP_UNAUTHORIZED_USER_TO_DEACTIVATE,new Object[]{req.getEmailId()},null,new Object[0]);
			}
			if(ZDBUtil.IS_ONPREMISE_BUILD && Arrays.asList(commaSeparatedEmailIds).contains(ZROPUtil.getAdminUserEmail()))
			{
				throw new ZDBException(ZROP_NOT_ALLOW_TO_DEACTIVATE_USER,new Object[]{ZROPUtil.getAdminUserEmail()},null,new Object[0]);
			}
			JsonObject jsonResponse = new JsonObject();
			jsonResponse = ZROPUserMgmtHandler.getInstance().deActivateUser(req, commaSeparatedEmailIds);
			JsonArray deActivateUserListArray = (JsonArray) jsonResponse.get("deActivateUserList");
			if(deActivateUserListArray.isJsonArray()){
				deActivatedUsersCount = deActivateUserListArray.size();
			}
        } catch (Exception ex) {
			if (ex instanceof ZROPUserMgmtException) {
				ZROPUserMgmtException zropUserMgmtException = (ZROPUserMgmtException) ex;
				throw new ZROPZDBException(zropUserMgmtException);
			} else if (ex instanceof ZDBException) {
				throw (ZDBException) ex;
			} else {
				throw new ZDBException(REST_API_FAILURE_DUETO_UNKNOWN_ERR);
			}
        }
		return deActivatedUsersCount;
	}

	/**
	 * Every email is checked against IAM before deleteUsers runs. The first unknown email throws
	 * ZROP_USER_NOT_PRESENT, so a request with any unknown email deletes no one. The
	 * administrator's email is refused, and exceptions are mapped as in the other user APIs.
	 */
	public void deleteUsersFromAPI(String[] userEmails, ZDBRequest req, Long zuId) throws Exception
	{
		try {
			if(ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser() && ZAAccountsUtil.getCurrentUser().getUserRole() != 5)
			{
				throw new ZDBException(ZROP_UNAUTHORIZED_USER_TO_DELETEUSER,new Object[]{req.getEmailId()},null,new Object[0]);
			}
			if(ZDBUtil.IS_ONPREMISE_BUILD && Arrays.asList(userEmails).contains(ZROPUtil.getAdminUserEmail()))
			{
				throw new ZDBException(ZROP_NOT_ALLOW_TO_DELETE_USER,new Object[]{ZROPUtil.getAdminUserEmail()},null,new Object[0]);
			}
			
			for(String emailId: userEmails){
				if(!IAMProxy.getInstance().getUserAPI().isEmailExist(emailId)) {
					throw new ZDBException(ZROP_USER_NOT_PRESENT,new Object[]{},null,new Object[0]);
				}				
					
			}
			ZROPUserMgmtHandler.getInstance().deleteUsers(req,userEmails);
        } catch (Exception ex) {
			if (ex instanceof ZROPUserMgmtException) {
				ZROPUserMgmtException zropUserMgmtException = (ZROPUserMgmtException) ex;
				throw new ZROPZDBException(zropUserMgmtException);
			} else if (ex instanceof ZDBException) {
				throw (ZDBException) ex;
			} else {
				throw new ZDBException(REST_API_FAILURE_DUETO_UNKNOWN_ERR);
			}
        }
	}

    @Override
    public String getServerURL() throws Exception {
        // Reads the setting that handleAliasUrl stores, so it returns whatever url that method
        // last copied from the IAM YAML.
        return SettingsManager.getAdvSettingsManager().getStringValue("zrop.alias.url.value");
    }

	public void startMQConsumerThreads() throws Exception {
	}

	public void startLogging() {
	}

	/**
	 * Always returns null here.
	 */
	public DataObject getDataObjetFromRedis(String key, ZDBRequest req) throws Exception{
        return null;
	}

	public void commitOffset(String topic,String group, int partition,Long offset) throws Exception {

	}

	public void invokeNLPMapperModule(Long dbId, ZDBRequestHttpImpl request, HttpServletResponse resp,
			String responseType, Long zuId) throws Exception {
	}

	public void invokeNLPModule(Long dbId, Long baseTableId, ZDBRequestHttpImpl request, HttpServletResponse resp,
			String responseType) throws Exception {
	}

	public void invokeNLPModuleAndSetSuggestionToResponse(Long dbId,Long clusterId,Long tableId,HttpServletRequest request,HttpServletResponse response,Long start,String currentQueryJSON)throws Exception{
	}

	public void refreshDataModelForNLPQA(Long dbId,HttpServletRequest request,HttpServletResponse response,Long start) throws Exception {
	}

    public void nlpTracerCleanup() {
	}

	/**
	 * Models load only when nlp_properties.txt exists under server.home/conf/nlp_properties.
	 * Without it, the method returns without loading anything. Here server.home comes from the JVM
	 * system property rather than from AppResources.
	 */
	public void loadNLPModels() throws Exception{
        String serverHome = System.getProperty("server.home");
        String razPropsFile = new File(serverHome).getAbsolutePath() + File.separator + "conf" + File.separator + "nlp_properties" + File.separator + "nlp_properties.txt";
        if (new File(razPropsFile).exists()) {
            NLPResource nlpResource = NLPResourceManager.getNLPResource();
            nlpResource.loadModels(new File(serverHome).getAbsolutePath());
        }
	}

	/**
	 * Encodes the text's UTF-8 bytes with Snappy when zrop.can.snappy.compression is true (the
	 * default), or with a Deflater stream otherwise, and then Base64-encodes the result.
	 * deCompress reads the same flag, so changing it makes values compressed earlier undecodable.
	 * Any failure returns null instead of throwing.
	 */
	@Override
	public String compress(String value)
	{
		try {
			byte[] rawData = value.getBytes(StandardCharsets.UTF_8);

			if (Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.can.snappy.compression", "true"))) {
				byte[] compressedData = Snappy.compress(rawData);
				return ZDBGeneralUtil.objectToBase64String(compressedData);
			} else {
				try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					 DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream)) {

					deflaterOutputStream.write(rawData);
					// finish() flushes the remaining deflated data and the stream trailer into
					// outputStream. Without it, toByteArray would return incomplete data that the
					// inflater cannot read.
					deflaterOutputStream.finish();
					byte[] compressedData =  outputStream.toByteArray();
					return ZDBGeneralUtil.objectToBase64String(compressedData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in compression", e);
			return null;
		}
	}

	@Override
	public String deCompress(String value)
	{
		try{
			// A null from the Base64 helper fails requireNonNull, and a decoded value that is not
			// a byte array fails the cast. Both land in the catch and return null.
			byte[] compressedData = (byte[]) Objects.requireNonNull(ZDBGeneralUtil.base64StringToObject(value));

			if (Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.can.snappy.compression", "true"))) {
				byte[] rawData =  Snappy.uncompress(compressedData);
				return new String(rawData, StandardCharsets.UTF_8);
			}
			else{
				try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					 InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(outputStream)) {

					inflaterOutputStream.write(compressedData);
					// finish() writes out the last inflated bytes before toByteArray. Decoding as
					// UTF-8 then restores the text that compress started from.
					inflaterOutputStream.finish();
					byte[] rawData =  outputStream.toByteArray();
					return new String(rawData, StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in decompression", e);
			return null;
		}
	}

	public Object getMetaDataPattern(Long dbID,ZDBRequest req)throws Exception{
		return new ZRNLPMetaDataPatterns(dbID,req);
	}

	/**
	 * Reloads apiactions.properties on every call and splits excludeapiaction on commas. Only the
	 * Personal edition is restricted. An action equal to an entry, compared case-sensitively and
	 * without trimming, throws REST_API_ACCESS_NOT_AUTHORIZED_ERROR. For example, the list "a,b"
	 * blocks b, but the list "a, b" does not, because the entry keeps its space.
	 */
	public void isAPIAccessPrevillegesForEdition(String action) throws IOException {

		 AppResources.load(null, System.getProperty("server.home")+File.separator+"conf"+File.separator+"apiactions.properties");
	    String excludeActionNames = AppResources.getProperty("excludeapiaction");
	    
	    if(ZROPLicense.getInstance().getEdition() == ZROPLicenseConstants.Edition.Personal) {
	    	String[] actions =excludeActionNames.split(",");
	    	for (String actionName : actions) {
				if (actionName.equals(action)) {
					throw new ZDBException(REST_API_ACCESS_NOT_AUTHORIZED_ERROR);
				}
			}
	    }
	}

	/**
	 * Only a partner administrator triggers the product-structure creation. Its result is the
	 * return value, and every other caller gets false. The follow-up user verification runs in an
	 * existing or new transaction, and any failure there is only logged without changing the
	 * status returned.
	 */
	public boolean handleOTAdminTask(ZDBRequest zdbRequest) throws Exception{
		boolean status = false;
        if(ZDBUtil.isPartnerAdmin()) {
        	status = ZROPUtil.createProductStructure();
        	LOGGER.log(Level.INFO,"[ZDBHomeController-handleOTAdminTask]Product structure task status : "+status);
			try{
				String verifyUser = SQLQueryAPI.getSQLString("verifyUserInIAM",new Object[][]{{"EMAILID","op+admin@zaop.com"}});
                SQLQueryAPI.executeUpdate(verifyUser, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
			} catch (Exception e) {
					LOGGER.log(Level.INFO,"Exception in user verification {0}",new Object[]{e});
			}
        }

		return status;
	}

    public long getPartnerOrgId() throws Exception {
        return ZROPUtil.getPartnerOrgId();
    }
   
	@Override
    public long getSamlOrgId() throws Exception {
        return ZROPUtil.getSAMLOrgId();
    }

	@Override
	public long getSamlOrgId(String orgNmae) throws Exception {
		return ZROPUtil.getSAMLOrgId(orgNmae);
	}

	/**
	 * Maps ZUID to primary email for the org, leaving out the partner administrator, compared
	 * case-insensitively. A call with a primitive long resolves to this overload. A boxed Long
	 * resolves to getAllOrgUsers(Long) below, which returns the unfiltered IAM users instead.
	 */
	public HashMap<Long,String> getAllOrgUsers(long orgId) throws Exception
	{
		HashMap<Long,String> zuidEmailMap = new HashMap<Long, String>();
		Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(orgId);
		for (User u : iamUsers) {
			String email = u.getPrimaryEmail();
			if (!email.equalsIgnoreCase(getPartnerAdmin())) {
				zuidEmailMap.put(u.getZUID(), email);
			}
		}
		return zuidEmailMap;
	}

	@Override
	public void addClientRelatedInfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req) throws Exception
	{
		// The ZUID request attribute is cast to Long and unboxed, so the request must carry it.
		long zuid = (Long) req.getAttribute("ZUID");
       	ZADomainMap defDm = ZADomainAPI.getDefaultInst(req);
       	boolean isPersonalEdition = APIFactoryProvider.getZRGeneralUtil().isPersonalEdition();
       	boolean isLicenseTrial = APIFactoryProvider.getZRGeneralUtil().isLicenseTrialOrExtended();
       	boolean isCloudUtil = ((Object) APIFactoryProvider.getZRGeneralUtil()).getClass().getName().equals("CloudGeneralUtil");
       	boolean isGeneralUtil = isCloudUtil ? false : true;
			
		ZROPLicense.ZROPLicenseExpiryState expiryState = ZROPLicense.getInstance().getLicenseExpiryState();
		String serverUrl = ZDBUtil.getServerPath(true);
		boolean daysLeft=expiryState.getDaysLeft()!=0;
		boolean isVeryCritical=expiryState.getState()==ZROPLicenseConstants.ExpiryState.VeryCritical;
		boolean isCritical=expiryState.getState()==ZROPLicenseConstants.ExpiryState.Critical;
		// True only in the AMS very-critical state, and then only when
		// zrop.ams.flag.expiry.notification is unset or exactly "true".
		boolean isAMSVeryCritical= (expiryState.getState() == ZROPLicenseConstants.ExpiryState.AMSVeryCritical ? (ZDBGlobalSettings.getProp("zrop.ams.flag.expiry.notification") == null ? true : ZDBGlobalSettings.getProp("zrop.ams.flag.expiry.notification").equals("true")) : false);
		boolean isAMSCritical = expiryState.getState() == ZROPLicenseConstants.ExpiryState.AMSCritical;
		boolean isOrgAdminuser = ZDBUtil.isOrgAdminUser();
		int daysleftInAMS = Wield.getInstance().getRemainingDaysForModule("AMS");
		ZROPIAMHandler iamHandler = ZROPIAMHandler.getInstance();
		String languages = iamHandler.getLanguagesStrUnEncoded();
		String daysString = ""+expiryState.getDaysLeft();
		String cssClassName=expiryState.getState().getCssClassName();
		String msgKey=expiryState.getState().getMsgI18NKey();
		String upgradeLink="/ZROPSettingsNew.cc#licencetab";
		boolean isRebranded = ZADomainAPI.isRebranded();
		boolean isLogoRebranded = ZADomainAPI.isLogoRebranded();
		String isRebrandLoader = ZADomainAPI.getRebrandLoader();
		boolean isSampleDataAvailable = APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("sampledata");
		boolean isJIRASWOpPlugin = ZDBUtil.isJIRASW_OP_PLUGIN;
		// True only when the first-startup property exists and equals true, ignoring case. A
		// missing property gives false.
		boolean isFirstStartUpAfterPPM = ZDBUtil.getZdbSysProbValue("zrop.ppm.firststartup")!=null ? ZDBUtil.getZdbSysProbValue("zrop.ppm.firststartup").equalsIgnoreCase("true")?true:false:false;



		// The keys below are filled from the values gathered above. Several of them (edition,
		// trial, sample DB, chat, add-on state) are asked of the registered general util from
		// APIFactoryProvider rather than of this instance.
		responseJSON.put("LANGUAGES", languages);
		responseJSON.put("SERVICEURL", defDm.getLogoLinkURL(req));
		responseJSON.put("LOGOURL", ZDBRebrandUtil.getLogoURL(req, -1L, -1L));
		responseJSON.put("ISFREEEDITION", ZDBUtil.isFreeEdition());
		
		responseJSON.put("DATATYPEOPTIONSVALUE", ZDBUserDefinedTypeAPI.dataTypeOptionsValue);
		responseJSON.put("ISPERSONALEDITION",isPersonalEdition);
		responseJSON.put("ISSTANDARDEDITION",isStandardEdition());
		responseJSON.put("ISTRIALOREXTENDED",isLicenseTrial);
		responseJSON.put("ISCLOUDUTIL", isCloudUtil);
		responseJSON.put("ISGENERALUTIL", isGeneralUtil);
		responseJSON.put("SERVERURL", serverUrl);
		responseJSON.put("ISDAYSLEFT",daysLeft);
		responseJSON.put("ISVERYCRITICAL",isVeryCritical);
		responseJSON.put("ISCRITICAL",isCritical);
		responseJSON.put("ISAMSCRITICAL",isAMSCritical);
		responseJSON.put("DAYSLEFTINAMS",daysleftInAMS );
		responseJSON.put("ISAMSVERYCRITICAL",isAMSVeryCritical);
		responseJSON.put("ISORGADMINUSER",isOrgAdminuser);
		responseJSON.put("MSGKEY",msgKey);
		responseJSON.put("CSSCLASSNAME",cssClassName);
		responseJSON.put("DAYSSTRING",daysString);

		responseJSON.put("SHOWSAMPLEDB",AppResources.getBoolean("show.sample.db"));
		responseJSON.put("ISSAMPLEDBPOPULATED",APIFactoryProvider.getZRGeneralUtil().isSampleDBPopulated());
		responseJSON.put("CANSHOWCHAT",APIFactoryProvider.getZRGeneralUtil().isChatEnabled());
		responseJSON.put("ISREBRANDED",isRebranded);
		responseJSON.put("ISREBRANDLOADER",isRebrandLoader);
		responseJSON.put("IS_LOGO_REBRANDED",isLogoRebranded);

		responseJSON.put("TABLYER",ZDBUserProps.getUserProp("TABLAYER",req,"1"));
		responseJSON.put("IDLETIMEOUTENABLE",AppResources.getBoolean("zrop.idlelogout.enable"));
		responseJSON.put("ISSAMPLEDATAAVAILABLE",isSampleDataAvailable);
		responseJSON.put("UPGRADELINK",upgradeLink);

		responseJSON.put("ISJIRASWOPPLUGIN",isJIRASWOpPlugin);
		// The password-changed flag defaults to "false" and is compared case-sensitively with
		// "true".
		responseJSON.put("ISADMINPSWDCHANGED",ZDBUtil.getZdbSysProbValue("zrop.administrator.password.changed","false").equals("true") ?true:false);
		responseJSON.put("COUNTRYNAME",Locale.getDefault().getDisplayCountry());
		responseJSON.put("ISFIRSTSTARTAFTERPPM",isFirstStartUpAfterPPM);
		responseJSON.put("CANSHOWTOGGLEUIBTN",Boolean.parseBoolean(AppResources.getProperty("can.show.ui.toggle","false")));
	}

	public boolean isPublishView(HttpServletRequest request)
	{
		return OneAuthUtil.isPublishView(request);
	}

	@Override
	public void setEARAgent() throws Exception {

	}
	public void checkAndInitEARAuthToken(){

	}

	/**
	 * Returns the text unchanged, whereas checkAndDecrypt runs it through EARUtil.decrypt.
	 */
	public String decrypt(String text) throws Exception {
		return text;
	}

	public String checkAndDecrypt(String text) throws Exception
	{
		return EARUtil.decrypt(text);
	}
	/**
	 * Uses the requester's own email as the sender while the IAM handler reports the user active,
	 * and the mail administrator's address otherwise. getFromMailId follows the same rule.
	 */
	public String getFromEmailID(ZDBRequest req) throws Exception{
		String fromAddress=req.getEmailId();
                ZROPIAMHandler zropiamHandler = ZROPIAMHandler.getInstance();
                boolean isActive = zropiamHandler.getUserStatus(req.getEmailId());

                if(!isActive ){
                    fromAddress = OPMailUtil.getAdminEmailId();
                }
                return fromAddress;
        }

        public String getLanguagesStr() {
            return ZROPIAMHandler.getInstance().getLanguagesStr();
        }

	public void startKafkaConsumer(){

	}
	public void startAuditQueueThreads(){
		
	}

	public void startExportKafkaConsumer(){
		
	}

	public void startImportKafkaConsumer(){
		
	}

	/**
	 * Unlike the empty consumer starters around it, this one starts the stream analytics threads.
	 */
	public void initiateStreamAnalyticsThreads(){
		StreamAnalyticsUtil.startStreamAnalyticsThreads();
	}


	public void startCCEmbedInsSyncConsumer(){
		
	}

	public void setZRAuditLogEvent( ZDBRequest req, Long objId,long[] objIds, Long dbId ) throws Exception {
		
	}

	/**
	 * Returns the value unchanged.
	 */
	public String getSASConfigurationUtilDecrypt(String val) throws Exception{
		return val;
	}
	
	/**
	 * Both EAR methods use the EncryptAgent singleton with the given token, passing null and true
	 * as the last two arguments.
	 */
	public String earEncrypt(String earToken, String plainText) throws EARException {
		EncryptAgent earAgent = EncryptAgent.getInstance();
		return earAgent.encrypt(earToken, plainText, null, true);
	}

	public String earDecrypt(String earToken, String cipherText) throws EARException {
		EncryptAgent earAgent = EncryptAgent.getInstance();
		return earAgent.decrypt(earToken, cipherText, null, true);
	}

	public JSONObject getAESKey(long val) throws EARException {
		return null;
	}

	public boolean archiveKey(long val) throws EARException {
		return true;
	}

	/**
	 * The result depends only on plainText, through EARUtil.encrypt; the key, service and
	 * searchable arguments do not enter the call.
	 */
	public String encryptWithCommonKeyForCrossService(String commonKey, String service	, String plainText, boolean isSearchable) throws EARException {
		return  EARUtil.encrypt(plainText);
	}

	public String decryptWithCommonKeyForCrossService(String commonKey, String service, String cipherText, boolean isSearchable) throws EARException {
		return EARUtil.decrypt(cipherText);
	}

	@Override
	public Boolean isAccessLogEnabled(ZDBRequest request, Long zuId) throws Exception
	{
		// The user property defaults to "false"; only "true", ignoring case, enables the access
		// log.
		String status = ZDBUserProps.getUserProp("ACCESS_LOG_ENABLED", request, zuId, "false");
        return "true".equalsIgnoreCase(status)?true:false;
	}

	@Override
	public Boolean isActivityLogEnabled(ZDBRequest request, Long zuId) throws Exception
	{
		// Requires both the user's ACTIVITY_LOG_ENABLED property and the global activity-log
		// setting checked by isActivityLogEnabledForUser.
		String status = ZDBUserProps.getUserProp("ACTIVITY_LOG_ENABLED", request, zuId, "false");
        return ("true".equalsIgnoreCase(status)?true:false)  &&  (isActivityLogEnabledForUser(zuId, request));
	}

	public Boolean isSyncLogEnabled(ZDBRequest request, Long zuId, Long zsoId) throws Exception{
		// The import property must be true first. Then either a paid plan or membership in the
		// sync-log user list enables the log. isSyncLogEnabledForPlan checks the org plan's
		// sync-log allowance in place of the paid-plan test.
		boolean isSyncLogEnable = Boolean.parseBoolean(ZDBImportUtil.getPropValue(request, zuId, zsoId,"za.import.synclog.enable", "false"));
		return isSyncLogEnable  &&  (ZDBPaymentAPI.isPaidPlanUser(request, zsoId) || isSyncLogEnabledForUser(request, zuId));
	}

	public Boolean isSyncLogEnabledForPlan(ZDBRequest request, Long zuId, Long zsoId) throws Exception{
		boolean isSyncLogEnable = Boolean.parseBoolean(ZDBImportUtil.getPropValue(request, zuId, zsoId,"za.import.synclog.enable", "false"));
		return isSyncLogEnable  && (ZAOrgPlanAPI.isSyncLogAllowed(zsoId, request) || isSyncLogEnabledForUser(request, zuId));
	}

	public Boolean isSyncLogEnabledForUser(ZDBRequest request, Long zuId) throws Exception{
		boolean isSyncLogEnabledForUser = ZDBGlobalSettings.isNewImplmn(zuId, "za.synclogs.enabled.users");
		return isSyncLogEnabledForUser;
	}


	@Override 
	public Boolean isAuditLogEnabledForUser(Long zuId,ZDBRequest zdbRequest) throws Exception{
		// Answers from the global setting alone, so the result is the same for every user and
		// request.
		return ZDBGlobalSettings.isAuditLogEnabled();
	}

	@Override
	public Boolean isActivityLogEnabledForUser(Long zuId, ZDBRequest zdbRequest) throws Exception {
		return ZDBGlobalSettings.isActivityLogEnabled();
	}

	public Boolean isActivityLogEnabledForClientUsersReq(ZDBRequest request, Long zuId) throws Exception
	{
		return AppResources.getBoolean("ACTIVITY_LOG_WL_USER_REQ_ENABLED");
	}

	public Boolean isAccessLogEnabledForClientUsersReq(ZDBRequest request, Long zuId) throws Exception
	{
		return AppResources.getBoolean("ACCESS_LOG_WL_USER_REQ_ENABLED");
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case. When onpremisehandler is unset, the
	 * general agent task handler is returned.
	 */
	public AgentTaskHandler getAgentTaskHandler()
	{
		if(Boolean.valueOf(AppResources.getProperty("onpremisehandler", "false")))
		{
			return ZROPAgentTaskHandler.getInstance();
		}
		return ZRAgentTaskHandler.getInstance();
	}

	/**
	 * A new cache instance is created on every call.
	 */
	public AgentTaskResponseCache getAgentTaskResponseCache()
	{
		return new ZROPAgentTaskResponseCache();
	}

	public AgentLogsHandler getAgentLogsHandler()
	{
		return new ZROPAgentLogsHandler();
	}

	public void checkAndSendAgentOrgIdUpdateTask(Long agentId,Long zsoId,ZDBRequest  req){
	}


		public AgentTask chcekAndAddAgentOrgIdUpdateTask(ZRAgent agent, Long zsoId, List<AgentTask> agentTaskList , Boolean forceAttachTask,Boolean canSend){
		return null;
	}

    public String getFromMailId(ZDBRequest request) throws Exception {
       String fromAddress = request.getEmailId();
		ZROPIAMHandler zropiamHandler = ZROPIAMHandler.getInstance();
		boolean isActive = zropiamHandler.getUserStatus(request.getEmailId());
        if (!isActive) {
            fromAddress =  OPMailUtil.getAdminEmailId();
        } 
       return  fromAddress;
    }

	public Collection<User> getAllOrgUsers(Long orgId) throws ZROPUserMgmtException{
		ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
		return zropIamHandler.getAllOrgUsers(orgId);
	}

	public boolean updateSynonymsForDatabaseFromTemplate(long dbId,ZDBRequest req) throws Exception{
		return false;
	}

	/**
	 * Assembles the partner administrator's address from pieces. fetchUsersList and
	 * getAllOrgUsers(long) exclude this address, and setSessionTimeout uses the same address
	 * written out in one piece.
	 */
	public String getPartnerAdmin(){
		return "hidden" + "+" + "partner" + "+" + "admin" + "@op.com";
	}

	
        @Override
        public JSONObject getMailNotification () throws JSONException{
            return ZROPServiceNotification.getMailNotification();
        }
        
        @Override
        public JSONObject getLicenseNotification () throws JSONException{
            return ZROPServiceNotification.getLicenseNotification();
        }
        
         @Override
        public JSONArray getTemplateNotification () throws Exception{
            return ZROPServiceNotification.getTemplateNotification();
        }

		/**
		 * Appends one notification per entry to the caller's list and returns that same list.
		 * isRead and mustRead must be JSON booleans for the casts to work. A messageId of the text
		 * null becomes a null id, and any other text is parsed, so "42" becomes 42L. Every entry
		 * gets the current time as its creation time.
		 */
		public ArrayList<ZRAbstractNotification> addZROPServiceNotification(ArrayList<ZRAbstractNotification> userNotifications,ZDBRequest request) throws Exception{			
		JSONArray serviceNotifyMessages = ZROPServiceNotification.getServiceNotifications(request);
		for (int i = 0; i < serviceNotifyMessages.length(); i++) {			 
			JSONObject obj = (JSONObject) serviceNotifyMessages.get(i);
			String message = obj.get("message").toString();
			boolean isRead = (boolean) obj.get("isRead");
			boolean mustRead = (boolean) obj.get("mustRead");
			Long messageId = !"null".equals((String) obj.get("messageId")) ? Long.parseLong((String) obj.get("messageId")) : null;
			Date date = new Date();
			long createdTime = date.getTime();
			ZROPServiceNotification servNotify = new ZROPServiceNotification(new JSONObject(message),createdTime,isRead,mustRead,messageId);
			userNotifications.add(servNotify);
		}
		return userNotifications;
	}
	
	/**
	 * Each entry's startDateTime is parsed with one fractional-second digit before the creation
	 * time is chosen. A string in another format therefore throws even for entries that will not
	 * use it.
	 */
	public ArrayList<ZRAbstractNotification> addZROPInProductNotification(ArrayList<ZRAbstractNotification> userNotifications) throws Exception{			
		JSONArray inProductNotifyMessages = ZROPInProductNotification.getInProductNotification();
		for (int i = 0; i < inProductNotifyMessages.length(); i++) {			 
			JSONObject obj = (JSONObject) inProductNotifyMessages.get(i);
			String message = obj.get("message").toString();
			boolean isRead = (boolean) obj.get("isRead");
			boolean mustRead = (boolean) obj.get("mustRead");
			Long messageId = ((Long) obj.get("messageId") != null) ? (Long) obj.get("messageId") : null;
			String creatorId = obj.get("creator_id").toString();
			String dateTimeString = obj.get("startDateTime").toString();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
            LocalDateTime localDateTime = LocalDateTime.parse(dateTimeString, formatter);
			// Only entries with the one fixed creator_id use their own start time, read in the
			// system time zone. All others take the evaluation start time from the license
			// utility.
			Date date = (creatorId.equals("9996")) ? Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()) : new Date(ZROPLicenseUtil.getEvaluationStartTime());
			long createdTime = date.getTime();
			ZROPInProductNotification inProductNotify = new ZROPInProductNotification(new JSONObject(message),createdTime,isRead,mustRead,messageId);
			userNotifications.add(inProductNotify);
		}
		return userNotifications;
	}

	public Boolean isNLPTestingEnabled(long zuid) throws Exception{
		return false;
	}

	@Override
	public Boolean isNLPTestingEnabled() throws Exception {
		// Looks up the current request's ZUID and delegates, and the overload above returns false
		// for every id.
		return isNLPTestingEnabled(ZDBSecurityAPI.getZUID());
	}
	

	@Override
	public String getAdminUserEmail() throws IAMException {
		// IAMException passes through unchanged. Any other exception is wrapped in
		// IllegalStateException, because IAMException is the only checked exception this method
		// declares.
		try {
			return ZROPUtil.getAdminUserEmail();
		} catch (IAMException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override 
	public long getAdminUserId() throws IAMException
	{
		return ZROPUtil.getAdminUserId();
	}
	public void writeToPCSharedNode() {
		ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo("snapshots"));
	}

	/** The port of the primary column store controller. */
	@Override
	public String getColDBListenPort() {
		return getColDBListenPort(ZAOPColumnarService.getInstance().getControllerSettings().getPrimaryNode().getHost(), false);
	}

	/**
	 * Looks up the controller port configured for the given address and returns it as decimal
	 * text.
	 */
	public String getColDBListenPort(String connectionIP, boolean tlsEnabled) {
		int port = ZAOPColumnarService.getInstance().getControllerSettings().getControllerPort(connectionIP);
		return Integer.toString(port);
	}

	public Properties getColDBPropsForConnectionIP(String connectionIP) throws Exception {
		return ZAOPColumnarService.getInstance().getControllerSettings().getDBPropsForConnectionIP(connectionIP);
	}

	public String getActualConnectionIp(String controllerIp) {
		return ZAOPColumnarService.getInstance().getControllerSettings().getActualConnectionIp(controllerIp);
	}

	public Object[] getColDBDetails(Long zuid, Long dbId, Object[] defaultValue) {
		// A null result from the controller lookup is replaced with defaultValue, so callers get
		// their own fallback rather than null.
		Object[] colDBDetails = CodeBlockExecutor.executeSilently(() -> ZAOPColumnarService.getInstance().getColDBUserNodeMapping().getControllerNodeDetailsForUser(zuid, dbId));
		return NullSafeExecutor.getOrDefault(colDBDetails, defaultValue);
	}

	public List<Object[]> getAllColDBDetails(Long dbId) {
		// The lambda cannot declare checked exceptions, so any Throwable from the lookup goes
		// through sneakyThrow. It reaches the caller as the original object, not wrapped.
		return (List<Object[]>) CodeBlockExecutor.getWithUncheckedException(() -> {
			try {
				return ZAOPColumnarService.getInstance().getColDBUserNodeMapping().getAllControllerNodeDetails(dbId);
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
	}

	public ZDBErrorCode getColDBErrorCode(int errorCode) {
		return ZAOPColDBErrorCodes.getZdbErrorCode(errorCode);
	}

	/**
	 * Maps the boolean to ACTIVE or INACTIVE and reports that status for the controller node with
	 * this id to the reachability checker.
	 */
	public void updateColDBNodeActiveStatus(long nodeId, boolean isActive) throws Exception {
		ZAOPColumnarService columnarService = ZAOPColumnarService.getInstance();
		ControllerNode controllerNode = columnarService.getControllerSettings().getControllerNode(nodeId);
		ActiveStatus activeStatus = isActive ? ActiveStatus.ACTIVE : ActiveStatus.INACTIVE;
		columnarService.getNodeReachabilityChecker().updateActiveStatus(activeStatus, controllerNode);
	}

	public Map<String, DataSource> getColDBDataSourceMap() {
		return ZAOPColumnarService.getInstance().getControllerSettings().getDataSourceMap();
	}

	public void moveWorkspaceToColDB(long dbId) throws Exception {
		ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().moveWorkspaceToColDB(dbId);;
	}

	public List<Long> getColDBNodeIdsByDBID(long dbId) throws Exception {
		// The associated node ids are copied into a new ArrayList, so the caller may modify the
		// result without touching the namespace settings.
		return new ArrayList<>(ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNodeIdsByNamespaceId(dbId));
	}

	public void masLocalDfsFileSender(String fileId, String fileToWrite, String dfsFile){
		//intentionally empty
	}

	/**
	 * The current node is cast to PCAppNode, so this works only where the app distribution's
	 * current node is an app node.
	 */
	public String getAppName() {
		return ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getNodeName();
	}

	/**
	 * A serverId of -1 means the key without a server segment. For example, add-on x with server 3
	 * gives "is.x.server3.downloaded", and with -1 gives "is.x.downloaded". The two methods below
	 * follow the same pattern.
	 */
	public String getChildServerAddOnDownloadedKey(String addOn, Long serverId) { 	
		return (serverId == -1) ? ("is."+addOn+".downloaded") : ("is."+addOn+".server"+serverId+".downloaded");
		
	}

	public String getChildServerAddOnUpToDateKey(String addOn, Long serverId) {
		return (serverId == -1) ? ("is."+addOn+".uptodate") : ("is."+addOn+".server"+serverId+".uptodate");
	}

	public String getChildServerAddOnUpdatesAvailableKey(String addOn, Long serverId) {
		return (serverId == -1) ? ("is."+addOn+".updates.available") : ("is."+addOn+".server"+serverId+".updates.available");
	}

	public void backupAddOnDir() throws Exception{

	}

	@Override
	public void applyLicenseChangeToAllServers(){
		ZROPLicenseCache.getInstance().updateLicenseChange();
	}

	public JSONObject handleIfDuplicateAndGet(DRResponseFetcher responseFetcher,ZDBRequest  request,Long objId) throws Exception{


		return DuplicateRequestProcessor.handleIfDuplicateAndGetResp(responseFetcher,request,objId);
	}
	/**
	 * Resolves the pool's node id. A null id falls back to the default node, which throws if none
	 * is configured. Any exception is logged and yields "Unknown".
	 */
	public String getRedisInstanceName(String poolName) {
		try {
			Long nodeId = PCRedisAPI.INSTANCE().getRedisPoolManager().getNodeId(poolName);
			RedisNode node = nodeId == null ? PCRedisAPI.INSTANCE().getDefaultNodeOrElseThrow() : (RedisNode) PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getOrThrow(nodeId);
			return node.getNodeName();
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"",e);
		}
 		return "Unknown";
	}
	public void doCRMConnMigration(long keyId, ZDBRequest req) throws Exception{

	}
	public void changeZCRMV1toV2(ZDBRequest req,long zuid) throws Exception{

	}

    public String[] getStatsLabels() {
        return null;
    }

	public String[] getInsightsStatsLabels(InsightsStatsType statsType){
		return null;
	}

	public String[] getDiagnosticInsightsStatsLabels(DiagnosticsStatsType statsType) {
		return null;
	}

    public String redirectToAnalytics(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

	/**
	 * Always reports audit details as disabled.
	 */
	public JSONObject getAPIAuditDetails(long zsoId) throws Exception{
		return new JSONObject().put("isEnabled",false);
	}

	public boolean checkIfRequestNotFromAnalyticsDomain(ZDBRequest request){
		return false;
	}
	
	@Override
	public Boolean isAddOnDownloaded(String addOn) {
		// The add-on checks build the settings key from the add-on name and the action, then ask
		// the add-on settings manager whether that key is true.
		String key = ZropAddonUtil.getAddonDBEntryKey(addOn, KeyAction.IS_DOWNLOADED);
		return SettingsManager.getAddOnSettingsManager().isTrue(key);		
	}
	@Override
	public Boolean isAddOnUptodate(String addOn) {
		String key = ZropAddonUtil.getAddonDBEntryKey(addOn, KeyAction.IS_UPTO_DATE);
		return SettingsManager.getAddOnSettingsManager().isTrue(key);		
	}
	@Override
	public Boolean isAddOnUpdatesAvailable(String addOn) {
		String key = ZropAddonUtil.getAddonDBEntryKey(addOn, KeyAction.IS_UPDATE_AVAILABLE);
		return SettingsManager.getAddOnSettingsManager().isTrue(key);		
	}

	/**
	 * GenAI needs both the genai and the zia add-ons, downloaded and current: "READY" then,
	 * "DOWNLOAD_REQUIRED" while either is missing, else "UPDATE_REQUIRED".
	 */
	public static String checkGenAIReadiness(boolean isGenAIUpdateAvailable, boolean isZiaUpdateAvailable, boolean isGenAIUptodate,
			boolean isZiaUptodate, boolean isGenAIDownloaded, boolean isZiaDownloaded) {
		if (!isGenAIDownloaded || !isZiaDownloaded) {
			return "DOWNLOAD_REQUIRED";
		}
		// Downloads are checked first, so a missing add-on reports DOWNLOAD_REQUIRED even when
		// updates are pending. For example, both downloaded, GenAI up to date and a Zia update
		// available gives UPDATE_REQUIRED.
		if (isGenAIUpdateAvailable || isZiaUpdateAvailable || !isGenAIUptodate || !isZiaUptodate) {
			return "UPDATE_REQUIRED";
		}
		return "READY";
	}

	public Boolean isPluginBuild() {
		return ZROPLicenseUtil.getIsPluginEnabled();
	}

	@Override 
	  public Boolean isTrimmedBuild() {
		  // True only when is.trimmed.build is present and equals true, ignoring case.
		  return (InstallTxt.getProp("is.trimmed.build") != null) ? InstallTxt.getProp("is.trimmed.build").equalsIgnoreCase("true") : false;
	  }

	public ArrayList<String> getAllowedConnectorsForPlugin(){
		return ZROPLicenseUtil.getAllowedConnectorsList();
	}

	/**
	 * The blank check comes first, then the equality check, and only a new, different password
	 * reaches IAM. The outcome is written as JSON when ZOHO_OUTPUT_FORMAT is JSON, ignoring case,
	 * and as XML otherwise. Write failures are ignored, and the method returns true only when IAM
	 * confirms the change.
	 */
	public boolean changePassword(ZDBRequest req, Long zuid, String oldPw, String newPw,HttpServletResponse response) {
		 boolean result = false;
	     String respMsg = "";
	     try
	     {
	    	 if (newPw.trim().isEmpty())
	             respMsg = ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_INVALID.getMessage();
	    	 else if(!oldPw.equals(newPw))
	    	 {
	    		 result = ZROPIAMHandler.getInstance().changePassword(zuid,oldPw,newPw);
				 respMsg = result ? ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getMessage() : ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED.getMessage();
	    	 }
			 else
			 {
			 respMsg = ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_SAME.getMessage();
			 }
	     }
	     catch (Exception e)
	     {
	         LOGGER.log(Level.INFO, "Password change failed.  Reason : {0}", new String[] { e.getMessage() });
			 // On an exception, the exception's message is used as the i18n key for the response
			 // text.
			 respMsg = e.getMessage();
	       }
		  try{
	         if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT")))
	            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, i18n.g(respMsg)));
	      else
	          response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, i18n.g(respMsg)));
	     }
		 catch(Exception e){}
	     return result;
	   }
	   @Override
	   public Object[] isSSOEnabledDomain(String hostName) {
		   return ADImportUtil.isSSOEnabledDomain(hostName);
	   }
	   @Override
	   public boolean isROLicEnabled(Long zsoId, ZDBRequest request) throws Exception {
		  return (ZROPLicense.getInstance().isROLicEnabled());
	   }

	   @Override
	   public boolean isEmailSchLicEnabled() {
		   return ZROPLicense.getInstance().isEmailSchLicEnabled();
	   }
	   @Override
		public ArrayList getUserFromEmailIds(String[] emailIds,Integer[] userRole, Integer[] status) {
			ArrayList toReturn = new ArrayList();
			try {
					toReturn = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZROPGetEmailIDs",
					new Object[][]{
							{"EMAIL_IDS",emailIds},
							{"ROLE",userRole},
		                	{"STATUS",status},
			}), 1, null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Problem in getting current allowed count of active viewers from email ids :::"+e.toString());
			}
			return toReturn;
		}

		/**
		 * Returns the ids of those groups among grps that the query matches for role 4, converted
		 * to strings. A query failure is logged and leaves the list empty.
		 */
		public ArrayList<String> getROgrpFromGroupIds(String[] grps)  {
			ArrayList<String> toReturn = new ArrayList();
			try {
					ArrayList result = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZROPGetROUserGroupFromGrpIds",
					new Object[][]{
	                	{"ROLE",Integer.valueOf(4)},
	                	{"GROUPIDS",grps},
			}), 1, null);
			for (Object val : result)
				toReturn.add(String.valueOf(val));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Problem in getting current allowed count of active viewers from email ids :::"+e.toString());
			}
			return toReturn;
		}

	public String getWMSURL(String key) {
		return "";
	}
	
	public ArrayList<String> getArrayListOfNewUsers(String[] emailIds,Long zsoId,String zaId) throws Exception {
		return UserManagementServlet.getArrayListOfNewUsers(emailIds);
	}
	
	public int getPossibleActiveUsersCount(ZDBRequest req) throws Exception {
		return  ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(req);
	}
	
	public Boolean isDataprepImpIntegEnabled(ZDBRequest request, Long zuId) throws Exception{
		return false;
	}
	
	public String getRemoteUserIPSignature(HttpServletRequest request) throws Exception{
		return null;
	}
	
	public JSONObject getAuditLogDetails(ZDBRequest req) throws Exception {	  

		return null;
	}
		

	public void updateAuditLogPreferences(ZDBRequest req,JSONObject config) throws Exception{
		
	}
	
	public Boolean isHAEnabled() {
		return OPHAUtil.isHAEnabled();
	}
	/**
	 * Every IndexDefinition row selected by the POSITION criteria has POSITION set to 0 and is
	 * written back into the passed DataObject.
	 */
	public void updateIndexdefinition(ZDBRequest req,DataObject dd) throws Exception{
		java.util.Iterator cRowIterator = dd.getRows("IndexDefinition", new Criteria(new Column("IndexDefinition", "POSITION"), null, 0));
                while (cRowIterator.hasNext())
                {
                    Row cRow = (Row) cRowIterator.next();
                    cRow.set("POSITION", 0);
                    dd.updateRow(cRow);
                }
	}

	public Boolean isStandbyTakeOver() {	
		return HATakeOverHandler.isStandbyTakeover();
	}
	
	/**
	 * The properties reload runs after ChangeHostPort's update. A reload failure is logged, and
	 * AppResources then keeps its earlier values.
	 */
	public void updateAndReloadProperties() {
		ChangeHostPort.updateReportsAppProperties();
		try {
			AppResources.load(null, System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "[HA] Problem while reloading App Properties :: {0} ", new Object[]{e.getMessage()});
		}
	}
	
	public void initHAStartup() throws Exception {
		OPHAUtil.initializeHAStartup();
	}
	
	public void sendHAEmailNotification(String notifyon) {
		OPHAUtil.sendEmailNotification("standbyTakeOver");
	}
	
	public void loadHAConfigurations() throws IOException {
		OPHAUtil.loadHAProps();
	}

	public void enableHATask() {
	}
	
	public Object getHATopicListener() {
		return new OPHATopicListener();
	}
	
	@Override
	public Object getBackupListener() {
		// BackupListenerClass is an inner class, so each call creates a new sanity checker to
		// serve as the enclosing instance of the listener.
		return new ZRPostgresRestoreSanityChecker().new BackupListenerClass();
	}
	
	public void pushFilesToStandbyServer() throws Exception {
		OPHAUtil.pushFilesToStandby();
	}
	
	public String getOrgAdminEmailId() {
		return InstallTxt.getOrgAdminEmailId();
	}

	public boolean isZROPHeaderNotificationEnabled() { 
		return false;
	}

	/**
	 * Schedules the AMS expiry task monthly on the day of the month that falls 14 days from today.
	 * For example, if that day is the 3rd, the repetition string ends in _3. Returns true whenever
	 * scheduling does not throw.
	 */
	public boolean addAMSExpiryPostPoneTask() throws Exception{
		DefaultTaskInputParams dtIp = null;
		int dayOfMonth = LocalDate.now().plusDays(14).getDayOfMonth();
		String repInfo = "00,10_MONTHLY_".concat(String.valueOf(dayOfMonth));
		ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROP_LIC_AMSEXPIRY_TASK_NAME", "com.adventnet.zoho.db.onpremise.payments.ZROPAMSLicExpiryNotificationTask",repInfo);
		return true;
	}

	/**
	 * Always throws. When emails were given, the free capacity is non-zero and smaller than their
	 * number, the error carries the capacity and the excess: 2 free seats and 5 emails give {2,
	 * 3}. Otherwise the general exceeding error carries only the capacity.
	 */
	public void userCountExceeded(int allowedUsrCnt,ZDBRequest request, Long adminZuid,int role) throws Exception{
		int countOfNewUsersToBeAdded = ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(request);
		String[] emailParams = request.getParameterValues("ZOHO_EMAILS");
		int noOfUsers = ((emailParams != null) && (emailParams.length > 0)) ? emailParams.length : 0;
	        if( (noOfUsers > 0) &&  (countOfNewUsersToBeAdded != 0) &&  ((countOfNewUsersToBeAdded - noOfUsers) < 0 ))
            throw new ZDBException(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_USRCOUNT_REMOVE_OP,new Object[]{countOfNewUsersToBeAdded,(noOfUsers-countOfNewUsersToBeAdded)},null,null,null);
        
            throw new ZDBException(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_USRCOUNT, new Object[]{countOfNewUsersToBeAdded},null,null,null);
    }

	public boolean enableRebrand() {
		return ZROPRebrandUtil.enableRebrand();
	}
	public CloseableHttpClient getCloseableHttpClient(HttpClientBuilder builder,boolean skipHostNameVerificationForOP)
	{
		if(ZDBUtil.IS_ONPREMISE_BUILD && skipHostNameVerificationForOP)
		{
			try {
				// Create a new SSLContext
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());

				// Skip hostname verification
				builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).setSSLContext(sc);;
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, ">>>Exception while bypassing SSL Verification. Error trace: {0}<<<", e);
			}

		}
		return builder.build();
	}

	public Boolean isImportBackUpEnabled(ZDBRequest request, Long zuId) throws Exception
	{
		return null;
	}

	public void initZQ()  {
	}
	
	public HashMap<String, Object> getOrgPlanDetails() {
		return ZROPLicense.getInstance().getOrgPlanDetailsMap();
	}

	public void setMICSInfo(JSONObject micsObj){}

	public boolean isInfographicsEnabled(ZDBRequest req) throws Exception {
		return false;
	}

	public JSONArray getZWriterIntegSupportedOrgList(JSONArray allOrgList, ZDBRequest req) throws Exception {
		return null;
	}

public JSONObject getWorkspaceListResponse_old(ZDBRequest req) throws Exception {
     return null;
}
	public JSONObject getWorkspaceListResponse(ZDBRequest req) throws Exception {
	return null;
}
public JSONObject getViewListResponse(ZDBRequest req, Long workspaceId) throws Exception {
     return null;
}
	/**
	 * A new fetcher is created for each image request.
	 */
	public InputStream fetchSnapShotImage(Long fileId, String uniqueId, Long dbId, Long objId, ZDBRequest req) throws Exception {
        return new ZDBSnapshotImageFetchForOnpremise().getImage(fileId, uniqueId, dbId, objId, req);
	}

	 public void requestWLSSLCertificateAndScheduleForPollStatus(String domainName) throws Exception{
		
	}

	 /**
	  * Generates a password, resets the account found by email to it, and returns the generated
	  * password to the caller. An IAMException is rethrown as an unchecked RuntimeException.
	  */
	 @Override
	 public String resetPasswordForUserByAdmin(String emailId) {
		UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
		String newPassword = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
		try {
			long zuid = userAPI.getUser(emailId).getZUID();
			userAPI.resetPassword(zuid, newPassword, true, null, true);
			return newPassword;
		} catch (IAMException e) {
			throw new RuntimeException(e);
		}
	}
	public String getJSStaticVersion(){	
		return ZROPUtil.getJSStaticVersion();
	}

	public boolean getManageQTTabStatus(Long zsoId, ZDBRequest request) throws Exception {
		return ZROPLicense.getManageQTTabStatus();
	}

	public boolean isChildServer()
	{
		// A server counts as a child whenever the app distribution says it is not the primary app.
		return !PCAppDistribution.INSTANCE().isPrimaryApp();
	}

	public Long addUserInIAM(Long orgId, String emailId, String loginName, boolean status, ZDBRequest req, Map<String,Object[]> userNamePwdMap, List<Object> userADInfo) throws IAMException
	{
		return ZROPIAMHandler.getInstance().addUserInIAM(orgId.longValue(), emailId, loginName, true, req, userNamePwdMap, null);
	}

	/**
	 * Builds the OAuth authorization URL with offline access and forced approval. The redirect URI
	 * and the converted scopes are URL-encoded. The state joins the service, the redirect URL, the
	 * encoded scope and the multiple-accounts flag with "*|*" separators, for example
	 * "zreports*|*<redirect>*|*GADWORDS.ALL*|*true". The state is then encrypted and URL-encoded.
	 */
	public String getGoogleAdsAuthURL(ZDBRequest req,boolean isNewDB,Long connDBInfoId) throws Exception{
		// A blank configured client id is replaced by the {{clientid}} template text.
		String clientId = ZRGADUtil.op_CLIENTID.equalsIgnoreCase("") ? "{{clientid}}" : ZRGADUtil.op_CLIENTID;
		String authURL = "https://accounts.google.com/o/oauth2/auth?response_type=code&access_type=offline&approval_prompt=force&client_id=" + clientId;
		String gadgets_url = ZRGADUtil.getRedirectURL(req,isNewDB,connDBInfoId);
		String scope = "GADWORDS.ALL";
		String zservice = "zreports";
		GoogleUtils GoogUt = new GoogleUtils(null, zservice,null);
		String scopesConverted = GoogUt.getGoogleScopeValues(scope);
		String serURL = gadgets_url;
		String multipleAccounts = "true";
		authURL += ("&redirect_uri=" + URLEncoder.encode(gadgets_url, "UTF-8"));
		authURL += ("&scope=" + URLEncoder.encode(scopesConverted, "UTF-8"));
		String finalStateValue = zservice + "*|*" + serURL + "*|*" + URLEncoder.encode(scope, "UTF-8") + "*|*" + URLEncoder.encode(multipleAccounts, "UTF-8");
		authURL += ("&state=" + URLEncoder.encode(GadgetsUtil.encryptState(finalStateValue), "UTF-8"));
		LOGGER.log(Level.INFO,"authURL:",authURL);
		return authURL;
	}
	
	public void pullFromShareNode(String name) {
		ZAOPDistributedServerUtil.pullFromSharedNode(name);
	}
	
	public int startChromeDebugServer(List<JSONArray> poolDetails) {
		return ZROPUtil.runScriptToStartChrome(poolDetails);	
	}

	/**
	 * Chooses between a SAML request URL and the plain IAM login URL, then appends load_ifr, the
	 * service URL and hide_fp as needed. A customized login page with no LOGIN_MODE replaces the
	 * whole result with the accounts signin URL. Default credentials are hidden from the login
	 * page on every call.
	 */
	public String getIAMServerURLForLoginScreen(HttpServletRequest request, boolean isLoadIfr) throws Exception {
		String serviceName = AppResources.getProperty("service.name");
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String iamServerURL = ZDBUtil.getIAMServerPathFromRequest(new ZDBRequestHttpImpl(request), true);
		// The unmodified IAM server URL is kept for the customized-login-page branch, which
		// ignores every addition made below.
		String origIAMURL = iamServerURL;
		String serviceurl = req.getParameter("serviceurl");
		ZDBLoginUtil.hideDefCredFromLoginPage();
		String endUri = "/signin";
		if(isLoadIfr){
			endUri = "/login";
		}
		boolean loginPageCustomized = AppResources.getBoolean("zrop.loginpage.customized");
		String loginMode = request.getParameter("LOGIN_MODE");
		boolean isSaml = false;
		
		// Service URLs containing developerconsole have every "?serviceurl=" removed and are
		// URL-decoded once.
		if (serviceurl != null && serviceurl.contains("developerconsole")) {
		 serviceurl= URLDecoder.decode(serviceurl.replace("?serviceurl=", ""), "UTF-8");
		}
		
		String samlOrgId = request.getParameter("ORGID"); 
		String samlOrgName = null;
		// A decoded, lower-cased copy is used only to detect login_mode and orgid, so the checks
		// match any letter case.
		String tempServUrl = serviceurl != null ?URLDecoder.decode(serviceurl,"UTF-8").toLowerCase():null;
		long orgId = -1L;
		String samlUrl="";
		if(loginMode != null && (loginMode.equalsIgnoreCase("saml"))){

			
			// ORGID takes priority, and a non-numeric value throws NumberFormatException. Without
			// it, the default SAML org is used. ORGNAME is consulted only when the org id is still
			// -1.
			if( samlOrgId != null && !samlOrgId.isEmpty()) {
					orgId = Long.parseLong(samlOrgId);
				}else {
					orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId();
				}
				samlOrgName = request.getParameter("ORGNAME");
				if(orgId == -1 && samlOrgName != null) {
					orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId(samlOrgName);
				}
			samlUrl = iamServerURL + "/samlauthrequest/" + orgId;
			isSaml = true;
		}else if(tempServUrl != null && (tempServUrl.contains("&login_mode=saml") || tempServUrl.contains("?login_mode=saml"))){

			// Strips login_mode=saml from the service URL in all three positions, ignoring case.
			// For example, "/home?login_mode=saml&orgid=7" becomes "/home?orgid=7". The org id is
			// then read from the lower-cased copy as the text after "orgid=" up to the next &,
			// here 7.
			serviceurl = serviceurl.replaceAll("(?i)&login_mode=saml", "").replaceAll("(?i)\\?login_mode=saml&", "?").replaceAll("(?i)\\?login_mode=saml$", "");

			String[]  urlSplit = tempServUrl.split("orgid=");
			if(urlSplit.length > 1) {
				orgId = Long.parseLong(urlSplit[1].split("&")[0]);
			}
			if(orgId == -1) {
				orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId();
			}
			samlUrl = iamServerURL + "/samlauthrequest/" + orgId;
			isSaml = true;
		}else {
			String login = null;
			if(request.getParameter("LOGIN_PAGE")!= null){
				login = request.getParameter("LOGIN_PAGE");
			}else if(serviceurl!= null){
				// Splits on a question mark that is not followed by another question mark.
				// LOGIN_PAGE is then read from the query part when the request parameter is
				// absent.
				String[] arr = serviceurl.split("\\?(?!\\?)");
				if(arr.length>1 && arr[1]!= null && arr[1].contains("LOGIN_PAGE")){
					for(String param : arr[1].split("&")){
						if(param.startsWith("LOGIN_PAGE=")){
							login = param.substring("LOGIN_PAGE=".length());
						}
					}
				}
			}
			boolean loginpage;
			if(login != null){
				loginpage = Boolean.parseBoolean(login);
			}else{
				loginpage = false;
			}
			// Unless LOGIN_PAGE is true, the caller's address is resolved to a host name, which
			// can involve a reverse DNS lookup. The first element of the SSO result says whether
			// that host's domain is SSO-enabled, and the second is the org id used for the SAML
			// URL.
			if(!loginpage) {
				String remoteAddr = request.getRemoteAddr();
				InetAddress inetAddress = InetAddress.getByName(remoteAddr);
				String computerName = inetAddress.getHostName();
				String hostName = inetAddress.getCanonicalHostName();
				LOGGER.log(Level.INFO,"Host name from the request {0} ,ip address {1} and the computer name {2}",new Object[]{hostName,remoteAddr,computerName});

				Object obj[] = APIFactoryProvider.getZRGeneralUtil().isSSOEnabledDomain(hostName);
				LOGGER.log(Level.INFO,"sso enabled domain {0}",obj[0]);
				boolean flag = (boolean)obj[0];
				if(flag)
				{
					orgId = (long)obj[1];
					samlUrl = iamServerURL + "/samlauthrequest/" + orgId;
					isSaml = true;
				LOGGER.log(Level.INFO,"saml url with org id {0}",samlUrl);
				}
			}
		}
		// Any org id other than -1 selects the SAML URL. When every lookup leaves it at -1, even a
		// SAML request falls back to the plain login URL, although isSaml stays true.
		if(orgId != -1){
			iamServerURL = samlUrl;
		} else {
			iamServerURL += "/login?servicename="+serviceName+"&newtheme=true";
		}

		if(isLoadIfr){
			iamServerURL += (iamServerURL.contains("?") ? "&" : "?") + "load_ifr=true";
		}
		// For http and https requests, a missing service URL becomes the server URL. Any service
		// URL not starting with https is prefixed with the server URL, for example "/home" becomes
		// the server URL followed by "/home".
		if("https".equals(request.getScheme()) || request.getScheme().equals("http")){
			//prefix the server URL when serviceurl is missing or not https
			if((serviceurl == null)){
				serviceurl = req.getServerURL()+(serviceurl != null ? serviceurl : "");
			}else if(!serviceurl.startsWith("https")){
				serviceurl = req.getServerURL()+(serviceurl != null ? serviceurl : "");
			}
		}
		if((serviceurl != null) && serviceurl.length() > 0){
			// The SAML URL may lack a query, so the separator is chosen. The plain login URL
			// already has servicename, so & is always right there.
			if(isSaml) {
				iamServerURL += (iamServerURL.contains("?") ? "&" : "?") + "serviceurl="+URLEncoder.encode(serviceurl,"UTF-8");
			} else {
			iamServerURL += "&serviceurl="+URLEncoder.encode(serviceurl,"UTF-8");
			}
		}
		if(loginPageCustomized && loginMode == null){
			iamServerURL =  origIAMURL + "/accounts/signin?serviceurl=" + URLEncoder.encode(serviceurl,"UTF-8");
		}
		boolean adminPasswordChanged = ZDBUtil.getStatus();
		// When ZDBUtil.getStatus() returns false, &hide_fp=true is appended with an ampersand
		// whatever the URL already contains.
		iamServerURL = (!adminPasswordChanged) ? iamServerURL+"&hide_fp=true" : iamServerURL;
		LOGGER.log(Level.INFO,"Final IAM URL for login screen : {0}",iamServerURL);
		return iamServerURL;
	}

	public Long getDefaultOrgId() throws Exception{
		return ZROPUtil.getDefaultOrgId();
	}

	public String getPortalRenderedContent(JSONObject inputJson) throws Exception{
		return "";
	}

	/**
	 * Works in the default time zone. With isDSTOffsetAloneRequired, the result is the zone's DST
	 * saving regardless of the date. Otherwise the saving applies only when dateValue falls in
	 * daylight time. In a zone with a one-hour DST, that means 3600000 for a summer date and 0 for
	 * a winter date, and zones without DST always give 0.
	 */
	public long getDSTOffset(Date dateValue,boolean isDSTOffsetAloneRequired)
    {
    	long DSTOffset = 0;
		TimeZone timeZone=TimeZone.getTimeZone(TimeZone.getDefault().getID());
    	if(isDSTOffsetAloneRequired)
    	{
			DSTOffset = timeZone.getDSTSavings();
		}
    	else //DST offset only when the date falls in daylight time
    	{
			DSTOffset = timeZone.inDaylightTime(dateValue) ? timeZone.getDSTSavings() : 0;
		}
    	return DSTOffset;
    }

	public HashMap<String, List<String>> validateMailIds(String[] mailids)
	{
		return OPMailUtil.validateMailIds(mailids);
	}

	/**
	 * Takes the part after the first @ and then the text from its last dot, dot included, so a
	 * domain of a.b.org gives ".org". Domains without a dot, or ending in one, add nothing. The
	 * TreeSet removes duplicates and sorts the result, while letter case is kept, so .COM and .com
	 * stay distinct.
	 */
	public Set<String> extractUniqueTLDs(List<String> emailList) {
		Set<String> tldSet = new TreeSet<>();

		for (String email : emailList) {
			if (email != null && email.contains("@")) {
				String domain = email.split("@", 2)[1];
				int lastDotIndex = domain.lastIndexOf(".");
				if (lastDotIndex != -1 && lastDotIndex < domain.length() - 1) {
					String tld = domain.substring(lastDotIndex);
					tldSet.add(tld);
				}
			}
		}

		return tldSet;
	}

	/**
	 * Checks users in list order and throws for the first inactive one, naming that user. An email
	 * with no IAM user fails requireNonNull with a NullPointerException.
	 */
	public void throwIfAnyUserInactiveInIAM(ZDBRequest request, List<String> emailIdArr) throws Exception
	{
		for (String emailId: emailIdArr)
		{
			User user = ZDBZIDUtil.getIamUser(emailId);
			if(!Objects.requireNonNull(user).isActive())
			{
				throw new ZDBException(ZDBSecurityErrorCodes.USER_INACTIVE_IN_ACCOUNT_DOMAIN,
						new Object[]{user.getDisplayName()}, null, new Object[0]);
			}
		}
	}

	public boolean isOPOEM() {
		// A missing property parses as false.
		return Boolean.parseBoolean(InstallTxt.getProp("is.op.oem"));
	}

	/**
	 * Entries are copied only when both host and port are present and neither is JSON null.
	 * Otherwise an empty JSONObject is returned, even if other proxy keys exist.
	 */
	public JSONObject loadProxyData() throws Exception {
		JsonObject jsonObject = ProxyUtil.loadProxyData();
		JSONObject jsonResponse =  new JSONObject();
		if(jsonObject.size()>0) {
			if(jsonObject.get("host")!=JsonNull.INSTANCE && jsonObject.get("port")!=JsonNull.INSTANCE && jsonObject.get("host")!= null && jsonObject.get("port")!=null) {
				for ( String key : jsonObject.keySet() )
				{
					jsonResponse.put(key, jsonObject.get(key));
				}
			}
		}
		return jsonResponse;
	}

	@Override
	public boolean isPayLoadEncryptionEnabled(ServiceOrg serviceOrg) {
		return (boolean)AccountsConfiguration.getConfigurationTyped("enable.payload.encryption",false);
	}

	public String getPayloadEncryptionKeyId(ServiceOrg serviceOrg) {
		return AccountsConfiguration.getConfiguration("payload.encryption.keyId", "0");
	}

	/**
	 * Moves credentials out of CONNECTIONSTRING into the USERNAME and PASSWORD fields. An unknown
	 * database type leaves the data source untouched. The parameter names are the text before the
	 * first = in the type's USERNAME and PASSWORD templates, matched ignoring case.
	 */
	public void extractCredentials(JSONObject dataSource) throws Exception {
		JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dataSource.getInt("DATABASETYPE"));
		if(dbTypeObj == null) {
			return;
		}
		// Counts as present only when both fields are non-blank. With just one of them set, both
		// are overwritten from the connection string.
		boolean isCredentialsAlreadyPresent = !dataSource.optString("USERNAME","").trim().isEmpty() && !dataSource.optString("PASSWORD","").trim().isEmpty();
		String userNameKey = dbTypeObj.getString("USERNAME").split("=")[0];
		String passwordKey = dbTypeObj.getString("PASSWORD").split("=")[0];
		String connectionString = dataSource.optString("CONNECTIONSTRING","");
		String[] connectionVariables = connectionString.split(";");
		StringBuilder cleanConnStr = new StringBuilder();

		for(String variable : connectionVariables) {
			if (!variable.trim().isEmpty()) {
				String[] keyValue = variable.split("=", 2);
				if (keyValue.length == 2) {
					String key = keyValue[0].trim();
					String value = keyValue[1].trim();
					boolean isUsernameParam = userNameKey.equalsIgnoreCase(key);
					boolean isPasswordParam = passwordKey.equalsIgnoreCase(key);
					// Credential pairs are never copied back into the cleaned string. When
					// credentials are already present, they are simply dropped. For example,
					// "host=h;user=u;password=p;;ssl" with blank fields gives USERNAME u, PASSWORD
					// p and the string "host=h;ssl". Empty segments vanish, and other pieces keep
					// their original spacing.
					if (isUsernameParam && !isCredentialsAlreadyPresent) {
						dataSource.put("USERNAME", value);
					} else if (isPasswordParam && !isCredentialsAlreadyPresent) {
						dataSource.put("PASSWORD", value);
					} else if (!isUsernameParam && !isPasswordParam) {
						if (cleanConnStr.length() > 0) {
							cleanConnStr.append(";");
						}
						cleanConnStr.append(variable);
					}
				} else {
					if (cleanConnStr.length() > 0) {
						cleanConnStr.append(";");
					}
					cleanConnStr.append(variable);
				}
			}
		}
		dataSource.put("CONNECTIONSTRING", cleanConnStr.toString());
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
