/*
 * Picks the one banner JSON, if any, to show a user from a JSON configuration string, or returns
 * null. Read-only mode and public users get their own sections straight away. Other users get a
 * banner only after their first day: the general, trial, free or paid section is chosen, then
 * dropped if it is not enabled or if the user prop records that this banner version was already
 * closed. For trial users, getTrialJSON chooses between a common and a connector-specific section,
 * and getConnectorConfig keeps the connector section only when the connector's service status
 * allows it.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import org.json.JSONObject;

public class ZRConnectorPostConstants
{
	public static final String ZRCP_VERSION = "BannerVersion";
	public static final String COMMON_CONFIG_KEY = "common";
	public static final String CONNECTOR_CONFIG_KEY = "connectorsp";
	public static final String CONNECTOR_KEY = "connector";
	public static JSONObject getResultBannerJSON(ZDBRequest req, String currentConfiguration, Long zuId, boolean isCRMPlusUserActive) throws Exception {
		
		// An empty string means no configuration, so the method returns null. Any other text must
		// parse as JSON, or the constructor throws.
		JSONObject currentConfigurationJSON = currentConfiguration.equals("") ? null : new JSONObject(currentConfiguration);
		String paidOrFree = ZDBPaymentAPI.isFreePlan(zuId, req) ? "Free" : "Paid";
		boolean isTrial = ZDBTrialUser.isTrialUser(zuId, req);
		
		JSONObject resultBannerJSON = null; //by default
		
		if( currentConfigurationJSON != null ) {
			// This is read before the mode checks, so a configuration without the key throws even
			// in read-only mode or for a public user.
			boolean bannersDisabled = currentConfigurationJSON.getBoolean("disableAllBanners");
			boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
			// The read-only and public-user sections skip the enabled flag, disableAllBanners and
			// the closed-version check.
			if(ZDBGeneralUtil.READONLYMODE) {
				resultBannerJSON = currentConfigurationJSON.getJSONObject("readonly");
			} else if (isPublicUser) {
				resultBannerJSON = currentConfigurationJSON.getJSONObject("publicuser");
			} else {
				// When this returns false, no banner is shown at all, whatever the configuration
				// says.
				boolean notFirstDaySignUp = ZDBGlobalSettings.daysPassedSinceSignUp(1, zuId, req);
				if(notFirstDaySignUp) {
					if( !bannersDisabled )
					{
						JSONObject generalBannerJSON = currentConfigurationJSON.getJSONObject("general");
						// Sections are tried in this order: showgeneral, then trial, then free,
						// then paid. paidOrFree holds only "Free" or "Paid", so a non-trial user
						// always reaches one of the last two.
						if( currentConfigurationJSON.getBoolean("showgeneral"))
						{
							resultBannerJSON = generalBannerJSON;
						}
						else if(isTrial)
						{
							 resultBannerJSON = getTrialJSON(currentConfigurationJSON.getJSONObject("trialusers"), zuId, req, isCRMPlusUserActive);
						}
						else if (paidOrFree.equals("Free")) {
							resultBannerJSON = currentConfigurationJSON.getJSONObject("freeusers");
						} else if (paidOrFree.equals("Paid")) {
							resultBannerJSON = currentConfigurationJSON.getJSONObject("paidusers");
						}
						
						// getTrialJSON can return null, so this guard is needed before reading
						// enabled.
						if(resultBannerJSON != null)
						{
							resultBannerJSON = resultBannerJSON.getBoolean("enabled") ? resultBannerJSON : null;
						}

						if(resultBannerJSON != null) {
							String bannerName = resultBannerJSON.getString("name");
							Long bannerCurVersion = resultBannerJSON.getLong("curVersion");
							// The prop holds a JSON object that maps each banner name to the
							// version the user last closed. With no prop, canShow starts true.
							String closedVersionData = ZDBUserProps.getUserProp(ZRCP_VERSION, req, null);
							JSONObject closedVersionJSON = ( closedVersionData != null ) ? new JSONObject(closedVersionData) : null;
							boolean canShow = (closedVersionJSON == null);
						
							if(closedVersionJSON != null) {
								// With curVersion 4, a stored 3 gives 3 < 4, so the banner is
								// shown. A stored 4 gives 4 < 4, which is false, so the result
								// becomes null.
								Long userClosedVersion = closedVersionJSON.has(bannerName) ? closedVersionJSON.getLong(bannerName) : (bannerCurVersion-1);
								canShow = (userClosedVersion < bannerCurVersion); //a banner the user never closed counts as one version behind, so it is shown
							}
							resultBannerJSON = canShow ? resultBannerJSON : null;
						}
					}
				}
			}
		}
		return resultBannerJSON;
	}
	
	/**
	 * Common wins when it is enabled and either overrideConnectorConfig is true or no connector
	 * section survives. Otherwise the surviving connector section wins. Example: common enabled
	 * with override false and the connector section kept returns the connector section. With
	 * neither section enabled, the result is null.
	 */
	public static JSONObject getTrialJSON(JSONObject trialusersJSON, Long zuId, ZDBRequest req, boolean isCRMPlusUserActive) throws Exception
	{
		JSONObject commonConfig = trialusersJSON.getJSONObject(COMMON_CONFIG_KEY);
		commonConfig = commonConfig.getBoolean("enabled") ? commonConfig : null;
		Boolean overrideCommonOverConnector = commonConfig != null ? commonConfig.getBoolean("overrideConnectorConfig") : false;
		JSONObject connectorConfig = trialusersJSON.getJSONObject(CONNECTOR_CONFIG_KEY);
		connectorConfig = connectorConfig.getBoolean("enabled") ? connectorConfig : null;
		// The connector section counts only if it is enabled and getConnectorConfig also keeps it.
		connectorConfig = connectorConfig != null ? getConnectorConfig(connectorConfig, zuId, req, isCRMPlusUserActive) : null;
		if(commonConfig != null) {
			return ( overrideCommonOverConnector || connectorConfig == null ) ? commonConfig : connectorConfig;
		} else if(connectorConfig != null) {
			return connectorConfig;
		} else {
			return null;
		}
	}
	
	/**
	 * For connector "crmplus", an active CRM Plus user short-circuits before the plan cache is
	 * read. In every other case the section is kept only when the service status for that
	 * connector name is non-zero.
	 */
	public static JSONObject getConnectorConfig(JSONObject connectorJSON, Long zuId, ZDBRequest req, boolean isCRMPlusUserActive) throws Exception
	{
		String connector = connectorJSON.getString(CONNECTOR_KEY);
		if(connector.equals("crmplus") && isCRMPlusUserActive) {
			return connectorJSON;
		}
		UserPlanConfig userConfig = ZDBPaymentCache.getUserPlanLimits(zuId, req, true);
		Integer status = userConfig.getZServiceStatus(connector);
		return status.intValue() != 0 ? connectorJSON : null;
	}
}
