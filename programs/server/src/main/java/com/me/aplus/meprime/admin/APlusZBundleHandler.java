/*
 * Supplies the ZBundle framework with this installation's data once
 * MEPrimeCAPUtil.initCloudAdminPanelHandler registers the class through ZBundleInit.initialize.
 * Users, license usage and roles are delegated to MEPrimeCAPUtil. The license ID is read from the
 * LicenseDetails module properties, and setup details come from the product info properties plus
 * the company name. The token, app-registration and proxy methods keep no state and return false,
 * null or an empty map.
 */
package com.me.aplus.meprime.admin;

import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.zbsm.models.ZBundleLicense;
import com.zoho.zbsm.models.ZBundleRole;
import com.zoho.zbsm.models.ZBundleUser;
import com.zoho.zbsm.onpremise.core.ZBundleException;
import com.zoho.zbsm.onpremise.handlers.ZBundleHandler;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APlusZBundleHandler extends ZBundleHandler {
    
    private static final Logger LOGGER = Logger.getLogger(APlusZBundleHandler.class.getName());
    
    @Override
    public long getLicenseID() throws ZBundleException {
        // Throws NumberFormatException if LicenseID is missing or not numeric.
        // MEPrimeCAPUtil.getLicenseUsageInfo repeats the same lookup, so both report the same ID.
        return Long.parseLong(Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("LicenseID")); // No I18N
    }
    
    @Override
    public List<ZBundleUser> getAllUsersInfo() throws ZBundleException {
        return MEPrimeCAPUtil.getAllUsersInfo();
    }
    
    @Override
    public ZBundleLicense getLicenseUsageInfo() throws ZBundleException {
        return MEPrimeCAPUtil.getLicenseUsageInfo();
    }
    
    @Override
    public List<ZBundleRole> getRolesInfo() throws ZBundleException {
        return MEPrimeCAPUtil.getRolesInfo();
    }
    @Override
    public JSONObject getOnpremSetupDetails() throws ZBundleException {
        // VERSION and BUILDNUMBER are copied as read. If either property is absent, getProperty
        // returns null and the org.json put leaves that key out of the result.
        Properties productInfo = ZROPSupportUtil.getProductInfo();
        JSONObject setupDetails = new JSONObject();
        setupDetails.put("company_name", Wield.getInstance().getCompanyName());
        setupDetails.put("version", productInfo.getProperty("VERSION"));
        setupDetails.put("build", productInfo.getProperty("BUILDNUMBER"));
        return setupDetails;
    }
    
    @Override
    public boolean storeRegisterAppInfo(String refreshToken, String bundleOrgId, String bundleAppId, String dcLocation, String expiresIn) throws ZBundleException {
        return false;
    }
    
    @Override
    public JSONObject getRegisterAppInfo() throws ZBundleException {
        return null;
    }
    
    @Override
    public boolean storeAccessToken(String accessToken, String tokenGeneratedTime) throws ZBundleException {
      return false;
    }
    
    @Override
    public Map<String, Object> getAccessTokenDetails() throws ZBundleException {
        return Map.of();
    }
    
    @Override
    public JSONObject getProxySettings() throws ZBundleException {
        return null;
    }
    
    public String decryptString(String stringToBeDecyrpted) throws ZBundleException {
        return stringToBeDecyrpted;
    }
    
    @Override
    public String encryptString(String stringToBeEncrypted) throws ZBundleException {
        return stringToBeEncrypted;
    }
    
}
