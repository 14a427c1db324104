// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.onpremise.handlers;

import com.zoho.zbsm.models.ZBundleLicense;
import com.zoho.zbsm.models.ZBundleRole;
import com.zoho.zbsm.models.ZBundleUser;
import com.zoho.zbsm.onpremise.core.ZBundleException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** What the product hands to the bundle library: its licence, users, roles, setup and the storage of the app's tokens. */
public abstract class ZBundleHandler
{
	public abstract long getLicenseID() throws ZBundleException;

	public abstract List<ZBundleUser> getAllUsersInfo() throws ZBundleException;

	public abstract ZBundleLicense getLicenseUsageInfo() throws ZBundleException;

	public abstract List<ZBundleRole> getRolesInfo() throws ZBundleException;

	public abstract JSONObject getOnpremSetupDetails() throws ZBundleException;

	public abstract boolean storeRegisterAppInfo(String refreshToken, String bundleOrgId, String bundleAppId, String dcLocation, String expiresIn) throws ZBundleException;

	public abstract JSONObject getRegisterAppInfo() throws ZBundleException;

	public abstract boolean storeAccessToken(String accessToken, String tokenGeneratedTime) throws ZBundleException;

	public abstract Map<String, Object> getAccessTokenDetails() throws ZBundleException;

	public abstract JSONObject getProxySettings() throws ZBundleException;

	public abstract String encryptString(String stringToBeEncrypted) throws ZBundleException;
}
