/*
 * Declares one service contract with no state or method bodies. It groups edition, license and
 * plan checks, mail configuration, user activation and lookup, encryption helpers, log-enablement
 * flags, notifications, agent handlers, add-on status and lifecycle hooks such as setup, shutdown
 * and consumer startup. Callers reach an implementation through
 * APIFactoryProvider.getZRGeneralUtil(), as ZDBDBImportOpts does when it asks about plugin builds,
 * the standard edition and the plugin connector allow-list. Which implementation answers, and how,
 * is decided outside this interface.
 */
package com.adventnet.zoho.db.framework.server.general;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.zoho.ear.common.util.EARException;
import com.zoho.reports.agent.response.handler.cache.AgentTaskResponseCache;
import com.zoho.reports.agent.servlet.requestprocessor.AgentLogsHandler;
import com.zoho.reports.agent.task.AgentTaskHandler;
import com.zoho.reports.global_notification.ZRAbstractNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZDBDBImportOpts calls APIFactoryProvider.getZRGeneralUtil() again for each query instead of
 * keeping a reference, so whatever that provider returns at call time is the implementation that
 * answers.
 */
public interface ZRGeneralUtil {

	public abstract void updateMailConfigurationInIAM(Properties mailProperties);

	public abstract boolean isMultiLanguageSupported();

	public abstract String[] getDefaultLocaleInfo();

	public abstract boolean isPersonalEdition();

	/**
	 * Combined with isPluginBuild by the import-options builder: on an on-premise build, a true
	 * value here hides every connector not on the plugin allow-list, even when the build is not a
	 * plugin build.
	 */
	public abstract boolean isStandardEdition();

	public abstract int getScheduleImportCount() throws Exception;

	/**
	 * Like getZROPResourcesInfo and isSSOEnabledDomain, this returns an untyped Object[], so the
	 * meaning and type of each position is fixed only by the implementation, and callers must cast
	 * each element.
	 */
	public abstract Object[] getUserPlan();

	public abstract Object[] getZROPResourcesInfo() throws Exception;

	public abstract void initialSetup() throws Exception;

	public abstract void shutdown();

	public abstract void registerLicense(HttpServletRequest request, Long userId) throws Exception;

	public abstract void checkNSaveMailServerConfig(Persistence persistenceInstance, HashMap<String, String> mailConfig,
			Long userId) throws Exception;

	/**
	 * Unlike the neighbouring mail methods, which throw DataAccessException or Exception, failures
	 * here surface as ZRSimpleException.
	 */
	public abstract Properties loadMailConfigfromDB(Persistence pers, String value) throws ZRSimpleException;

	public abstract void deleteMailConfig(Persistence persistenceInstance, String type) throws DataAccessException;

	public abstract int getActiveUserCount() throws Exception;

	public abstract String licenseExpiryTopBarHTML(I18NMap i18n);

	public abstract boolean sendMailFromCommon();

	public abstract void addSASUserIdToTrackerData(long userId);

	public abstract boolean serviceEnabled(String servicename);

	public abstract void modifyPrePkgAdministratorMailAddr(HttpServletRequest req);

	public abstract boolean isSampleDBPopulated();

	public abstract void handleAliasUrl();

	public abstract String getMETrackIntegDBMapJson();

	public abstract boolean isLicenseTrialOrExtended();

	public abstract String fetchUsersList(ZDBRequest request) throws Exception;

	public abstract boolean isFreeEd();

	public abstract boolean isChatEnabled();

	public abstract String getLicenseType();

	public abstract String getEdition();

	public abstract Properties getProductInfo();

	public abstract void getPostNotifications();

	public abstract String getZROPServiceOrgID();

	public abstract boolean isPublishUserLicense();

	public abstract boolean isMailConfigured();

	public abstract boolean isConsumeListenerInitialized()throws Exception;

	public abstract boolean isSnapshotsEnabled();

	public abstract String[] getValidUsers(String[] emailids) throws Exception;

	public abstract int activateUsersFromAPI(String[] emails, ZDBRequest request, Long orgId) throws Exception;

	public abstract int deActivateUsersFromAPI(String[] emails, ZDBRequest request, Long orgId) throws Exception;

	public abstract void deleteUsersFromAPI(String[] emails, ZDBRequest request, Long orgId) throws Exception;

	public abstract String getServerURL() throws Exception;

	public abstract void startMQConsumerThreads() throws Exception;

	public abstract void startLogging();

	public abstract void refreshUsers(long orgID, Long userId, ZDBRequest request) throws Exception;

	public abstract void commitOffset(String topic, String subTopic, int partition, Long userID) throws Exception;

	public abstract void loadNLPModels() throws Exception;

	public abstract String compress(String str);

	public abstract String deCompress(String str);

	public abstract Object getMetaDataPattern(Long tableId, ZDBRequest request) throws Exception;

	/**
	 * Returns nothing, so a denied edition can only be reported by throwing; a caller that
	 * finishes the call without an exception has its check passed.
	 */
	public abstract void isAPIAccessPrevillegesForEdition(String type) throws Exception;

	public abstract boolean handleOTAdminTask(ZDBRequest request) throws Exception;

	public abstract long getPartnerOrgId() throws Exception;

	/**
	 * The overload taking a domain string is picked by argument type alone; both can throw a
	 * checked Exception, which callers must handle.
	 */
	public abstract long getSamlOrgId() throws Exception;

	public abstract long getSamlOrgId(String domain) throws Exception;

	public abstract void addClientRelatedInfoToJSON(JSONObject existingJSON, ZDBRequestHttpImpl request) throws Exception;

	public abstract boolean isPublishView(HttpServletRequest request);

	public abstract void setEARAgent() throws Exception;

	public abstract void startKafkaConsumer();

	public abstract void setZRAuditLogEvent(ZDBRequest request, Long userId, long[] orgId, Long auditId)
			throws Exception;

	public abstract String getSASConfigurationUtilDecrypt(String url) throws Exception;

	public abstract String earEncrypt(String url, String schemaName) throws EARException;

	public abstract String earDecrypt(String data, String schemaName) throws EARException;

	public abstract String encryptWithCommonKeyForCrossService(String text, String zsoid, String serviceId,
			boolean isMandatory) throws EARException;

	public abstract String decryptWithCommonKeyForCrossService(String text, String zsoid, String serviceId,
			boolean type) throws EARException;

	public abstract String decrypt(String input) throws Exception;

	/**
	 * These log checks return boxed Boolean, so an implementation may return null, and a caller
	 * that unboxes the result into a boolean would then get a NullPointerException.
	 */
	public abstract Boolean isAccessLogEnabled(ZDBRequest request, Long userId) throws Exception;

	public abstract Boolean isAccessLogEnabledForClientUsersReq(ZDBRequest request, Long client)
			throws Exception;

	public abstract Boolean isActivityLogEnabled(ZDBRequest request, Long userId) throws Exception;

	public abstract Boolean isAuditLogEnabledForUser(Long userId, ZDBRequest request) throws Exception;

	public abstract Boolean isActivityLogEnabledForUser(Long userId, ZDBRequest request) throws Exception;

	public abstract Boolean isActivityLogEnabledForClientUsersReq(ZDBRequest request, Long client)
			throws Exception;

	public abstract AgentTaskHandler getAgentTaskHandler();

	public abstract AgentTaskResponseCache getAgentTaskResponseCache();

	public abstract AgentLogsHandler getAgentLogsHandler();

	public abstract String getFromMailId(ZDBRequest request) throws Exception;

	/**
	 * Overloaded with getAllOrgUsers(long): Java picks this one for a Long argument and the other
	 * for a primitive long, and the two return different types (a User collection here, an
	 * id-to-string map there).
	 */
	public abstract Collection<User> getAllOrgUsers(Long zoid) throws Exception;

	public abstract boolean updateSynonymsForDatabaseFromTemplate(long dbId, ZDBRequest request) throws Exception;

	public abstract String getPartnerAdmin();

	public abstract JSONObject getMailNotification() throws JSONException;

	public abstract JSONObject getLicenseNotification() throws JSONException;

	public abstract JSONArray getTemplateNotification() throws Exception;

	public abstract ArrayList<ZRAbstractNotification> addZROPServiceNotification(
			ArrayList<ZRAbstractNotification> existingArr, ZDBRequest request) throws Exception;

	public abstract ArrayList<ZRAbstractNotification> addZROPInProductNotification(
			ArrayList<ZRAbstractNotification> notifArray) throws Exception;

	public abstract String getLanguagesStr() throws Exception;

	public abstract String getFromEmailID(ZDBRequest request) throws Exception;

	public abstract HashMap<Long, String> getAllOrgUsers(long defaultOrgZUID) throws Exception;

	public abstract String redirectToAnalytics(HttpServletRequest request, HttpServletResponse response);

	public abstract boolean checkIfRequestNotFromAnalyticsDomain(ZDBRequest request);

	public abstract Boolean isNLPTestingEnabled() throws Exception;

	public abstract Boolean isNLPConversationEnabledForUser(String userName) throws Exception;

	public abstract String getAdminUserEmail() throws IAMException;

	public abstract String getColDBListenPort();

	public abstract void doCRMConnMigration(long dbId, ZDBRequest request) throws Exception;

	public abstract void changeZCRMV1toV2(ZDBRequest request, long dbId) throws Exception;

	public abstract String[] getStatsLabels();

	public abstract Boolean isAddOnDownloaded(String pluginName);

	public abstract Boolean isAddOnUptodate(String pluginName);

	public abstract Boolean isAddOnUpdatesAvailable(String pluginName);

	/**
	 * ZDBDBImportOpts unboxes this Boolean straight into a boolean, so a null return would throw a
	 * NullPointerException while the import options are being built.
	 */
	public abstract Boolean isPluginBuild();

	public abstract Boolean isTrimmedBuild();

	/**
	 * Consulted only when the import-options builder is not showing all connectors; its entries
	 * are matched against connector service names, connector group names and the literal names
	 * SDPInteg, SDPMSPInteg and SCPInteg. A null return would fail at the first contains() check.
	 */
	public abstract ArrayList<String> getAllowedConnectorsForPlugin();

	/**
	 * Declares no checked exception, so an implementation can report failure only through the
	 * false return or an unchecked exception, and it receives the response in case it needs to
	 * write to it.
	 */
	public abstract boolean changePassword(ZDBRequest request, Long zuid, String oldpass, String newpass,
			HttpServletResponse response);


	/**
	 * Members below omit the abstract modifier, but interface methods without bodies are still
	 * implicitly public and abstract, so every implementation must provide them.
	 */
	public void applyLicenseChangeToAllServers();
	public boolean canShowChangePassOpt(long zuid);
	public boolean canShowUserID(long zuid);
	public long getAdminUserId() throws IAMException;
	/** The listener of the backup status messages. */
	public Object getBackupListener();
	/**
	 * Returns a raw ArrayList, so its element type is not checked at compile time and callers must
	 * cast what they read from it.
	 */
	public ArrayList getUserFromEmailIds(String[] emailIds, Integer[] userRole, Integer[] status);
	public boolean isEmailSchLicEnabled();
	public boolean isEnterpriseEdition();
	public boolean isPayLoadEncryptionEnabled(ServiceOrg serviceOrg);
	public boolean isROLicEnabled(Long zsoId, ZDBRequest request) throws Exception;
	public Object[] isSSOEnabledDomain(String hostName);
	public String resetPasswordForUserByAdmin(String emailId);
}
