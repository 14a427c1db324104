/*
 * Resolves per-service feature flags and default OAuth scopes for a Microsoft integration from one
 * JSON configuration property. getInstance loads that property into a static cache on first use,
 * then builds a fresh instance whose flags say whether the given service name appears in each
 * configured list. Callers read the result through the getters. The constructor is private, so
 * getInstance is the only way to obtain an instance, and only some setters are public for
 * adjusting a returned object.
 */
package com.zoho.gadgets.server.util.microsoft.model;

import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.integrations.server.util.DCUtils;

import org.json.JSONObject;

public class MSIntegrationDetails {

	private boolean isIntegratedService;
	private boolean canLinkMultipleAccount;
	private boolean isSeparateAppforNonSSOUsers;
	private boolean isV2App;
	private boolean forceWorkAccountForSSO;
	private boolean backwardCompatible;
	private boolean forceBackwardCompatableAccount;
	private boolean deleteMigratedAccount;
	private boolean oldResponse;
	/**
	 * Static cache of the configuration property, shared by every call. Once it is loaded,
	 * getInstance does not read the property again.
	 */
	private static JSONObject dbProps = null;
	public String getDefaultScopes() {return defaultScopes;}
	public MSIntegrationDetails setDefaultScopes(String defaultScopes) {
		this.defaultScopes = defaultScopes;
        return this;
    }
	public String getDefaultScopeNonSSO() {return defaultScopeNonSSO;}
	public MSIntegrationDetails setDefaultScopeNonSSO(String defaultScopeNonSSO) {
		this.defaultScopeNonSSO = defaultScopeNonSSO;
        return this;
    }
	/**
	 * Stay null unless the scope configuration has an entry for the service.
	 */
	private String defaultScopes = null;
	private String defaultScopeNonSSO = null;

	/**
	 * Each flag is a plain substring test on the configured string, which falls back to a default
	 * string when the key is absent. With a list "ServiceA,ServiceB", zservice "ServiceB" gives
	 * true, and any substring of a listed name also matches.
	 */
	public static  MSIntegrationDetails getInstance(String zservice) {
		if (dbProps == null) {
			dbProps = GadgetsUtil.getJSONProperty("microsoft.properties.msintegration", new JSONObject());
		}
		MSIntegrationDetails integrationDetails = new MSIntegrationDetails();
		integrationDetails.setIntegratedService(dbProps.optString("office365.integratedServices", "ZohoGadgets").contains(zservice));
		// Multiple accounts are allowed when the service appears under either of the two keys.
		integrationDetails.setLinkMultipleAccount(dbProps.optString("microsoft.oauth.multipleaccounts", "ZohoGadgets").contains(zservice) ||
				dbProps.optString("office365.nonsso.multipleaccounts", "ZohoGadgets").contains(zservice));
		integrationDetails.setSeparateAppforNonSSOUsers(dbProps.optString("microsoft.services.separateappfornonsso", "ZohoGadgets").contains(zservice));
		integrationDetails.setForceWorkAccountForSSO(dbProps.optString("microsoft.services.workaccountforsso", "ZohoGadgets").contains(zservice));
		integrationDetails.setBackwardCompatible(dbProps.optString("microsoft.services.backwardcompatability", "ZohoGadgets").contains(zservice));
		integrationDetails.setForceBackwardCompatableAccount(dbProps.optString("microsoft.services.forcebackwardcompatability", "ZohoGadgets").contains(zservice));
		integrationDetails.setDeleteMigratedAccount(dbProps.optString("microsoft.services.deletemigratedaccount", "ZohoGadgets").contains(zservice));
		integrationDetails.setOldResponse(dbProps.optString("microsoft.services.oldresponse", "ZohoGadgets").contains(zservice));
		// isV2App stays false when the v2 map is missing. Otherwise the key read inside it is the
		// lowercased current DC name for the CT deployment, and the lowercased deployment name for
		// any other deployment.
		if (dbProps.has("microsoft.services.v2enabled")){
			JSONObject v2Enabled = dbProps.getJSONObject("microsoft.services.v2enabled");
			if (DCUtils.getCurrentDCMap().getDeployment().equals("CT")) {
				integrationDetails.setV2App(v2Enabled.optString(DCUtils.getCurrentDCName().toLowerCase(), "ZohoGadgets").contains(zservice));
			} else {
				integrationDetails.setV2App(v2Enabled.optString(DCUtils.getCurrentDCMap().getDeployment().toLowerCase(), "ZohoGadgets").contains(zservice));
			}
		}

		JSONObject defaultScopes=null;
		if(dbProps.has("microsoft.services.scope.default")) {
			defaultScopes = dbProps.getJSONObject("microsoft.services.scope.default");
			if(defaultScopes.has(zservice)){
				JSONObject zserviceScopes = defaultScopes.getJSONObject(zservice);
				// optString without a default returns an empty string, so a service entry lacking
				// "sso" or "nonSso" gets "" rather than null.
				integrationDetails.setDefaultScopes(zserviceScopes.optString("sso"));
				integrationDetails.setDefaultScopeNonSSO(zserviceScopes.optString("nonSso"));

			}
		}
		return integrationDetails;
	}
	private MSIntegrationDetails() {

	}

	public boolean isIntegratedService() {
		return isIntegratedService;
	}

	public boolean isV2App() {
		return isV2App;
	}

	private MSIntegrationDetails setIntegratedService(boolean integratedService) {
		isIntegratedService = integratedService;
		return this;
	}

	public boolean canLinkMultipleAccount() {
		return canLinkMultipleAccount;
	}

	private MSIntegrationDetails setLinkMultipleAccount(boolean canLinkMultipleAccount) {
		this.canLinkMultipleAccount = canLinkMultipleAccount;
		return this;
	}

	public boolean isSeparateAppforNonSSOUsers() {
		return isSeparateAppforNonSSOUsers;
	}

	private MSIntegrationDetails setSeparateAppforNonSSOUsers(boolean separateAppforNonSSOUsers) {
		isSeparateAppforNonSSOUsers = separateAppforNonSSOUsers;
		return this;
	}

	private MSIntegrationDetails setV2App(boolean v2App) {
		isV2App = v2App;
		return this;
	}

	public boolean isForceWorkAccountForSSO() {return forceWorkAccountForSSO;}

	/**
	 * Public, unlike most setters here, so a caller can override this flag on the returned
	 * instance. The change touches only that instance and not the cached configuration.
	 */
	public MSIntegrationDetails setForceWorkAccountForSSO(boolean forceWorkAccountForSSO) {
		this.forceWorkAccountForSSO = forceWorkAccountForSSO;
		return this;
	}

	public boolean isBackwardCompatible() {
		return backwardCompatible;
	}

	public MSIntegrationDetails setBackwardCompatible(boolean backwardCompatible) {
		this.backwardCompatible = backwardCompatible;
		return this;
	}

	public boolean forceBackwardCompatablebleAccount() {
		return forceBackwardCompatableAccount;
	}

	private MSIntegrationDetails setForceBackwardCompatableAccount(boolean forceBackwardCompatableAccount) {
		this.forceBackwardCompatableAccount = forceBackwardCompatableAccount;
		return this;
	}

	public boolean deleteMigratedAccount() {
		return deleteMigratedAccount;
	}

	private MSIntegrationDetails setDeleteMigratedAccount(boolean deleteMigratedAccount) {
		this.deleteMigratedAccount = deleteMigratedAccount;
		return this;
	}

	public boolean isOldResponse() {return oldResponse;}

	public MSIntegrationDetails setOldResponse(boolean oldResponse) {
		this.oldResponse = oldResponse;
		return this;
	}
}
