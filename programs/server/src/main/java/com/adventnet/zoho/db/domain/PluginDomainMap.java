/*
 * Supplies the domain settings for an embedded plugin deployment and switches off most product
 * links, banners and branding options. Per-deployment values come from domainMap: status, trusted
 * iframe origins, logo file ids, the sign-up URL and the integer DMTYPE. A DMTYPE of 0 selects a
 * separate variant across several methods at once, changing the domain constant, SAML use, trial
 * add-ons, browser text, mail keys and Zia access. Logos come from stored files, and DomainUtils
 * resolves their paths from a file id and a domain id.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.payments.ZDBPricingConstants;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDomainMap extends ZDBDomainMap {

    protected PluginDomainMap(Map<String, Object> dMap) {
        super(dMap);
    }

    @Override
    public String getFavIcon(ZDBRequest req) throws Exception {
        return null;
    }

    @Override
    public String getProductIcon(ZDBRequest req) throws Exception {
        return null;
    }

    @Override
    public boolean isDomainAvailable() {
        // Unboxes the STATUS entry directly, so the map must hold a Boolean there; a missing entry
        // throws on unboxing rather than reading as false.
        return (Boolean) domainMap.get("STATUS");
    }

    @Override
    public boolean isTrustedDomainForIframeEmbed(String origin) {
        // TRUSTEDDOMAIN_LIST is a single comma-separated string. Each entry is trimmed and
        // compared ignoring case, so spaces after commas and letter case do not block a match.
        // With no list stored, every origin is refused.
        Object iframeTrustDomainList = domainMap.get("TRUSTEDDOMAIN_LIST");
        if( iframeTrustDomainList != null ) {
            String[] iframeTrustedDomains = iframeTrustDomainList.toString().split(",");
            for( String trustedDomain : iframeTrustedDomains) {
                if(trustedDomain.trim().equalsIgnoreCase(origin)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> getTrustedDomainListForIframeEmbed() {
        // Splits the same comma-separated list but keeps each entry as split, spaces included.
        // Returns null, not an empty list, when no list is stored.
        Object iframeTrustDomainList = domainMap.get("TRUSTEDDOMAIN_LIST");
        if( iframeTrustDomainList != null ) {
            String[] iframeTrustedDomains = iframeTrustDomainList.toString().split(",");
            return Arrays.asList(iframeTrustedDomains);
        }
        return null;
    }

    @Override
    public String getWhiteProductLogo(ZDBRequest req) throws Exception {
        // Both product logo getters return the user logo, which getUserLogo below defines as the
        // empty string.
        return getUserLogo(req);
    }
    

    @Override
    public String getProductLogo(ZDBRequest req) throws Exception {
        return getUserLogo(req);
    }

    @Override
    public boolean showPwdLogo(boolean standAlone, DBConfig dbConf, ZDBRequest req) throws Exception {
        return false;
    }

    @Override
    public boolean enableForgotPwdLink() throws Exception {
        return false;
    }

    @Override
    public Image getPwdLogoAsImg(int opt, ZDBRequest req) throws Exception {
        // Only option 2 produces an image; any other option returns null without fetching. The
        // logo path is built from LOGO_ID and this domain's id, and an empty path means no logo is
        // stored.
        Long dfsId = (Long) domainMap.get("LOGO_ID");
        String logoURL = DomainUtils.getDFSFilePath(dfsId, super.getDomainId(), req);

        Image img = null;
        if (opt == 2) {
            if(logoURL.equals("")){
                return null;
            }
            URL url = new URL(logoURL);
            img = java.awt.Toolkit.getDefaultToolkit().getImage(url);
            // Scales to a fixed 170 by 25 pixels and starts loading at once, because AWT loads
            // images asynchronously.
            img = img.getScaledInstance(170, 25, java.awt.Image.SCALE_SMOOTH);
            java.awt.Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
            // wait until the scaled image is fully loaded
            int status;
            // Polls every 100 ms until all bits are loaded. An error or abort flag ends the wait
            // with null instead of letting the loop continue.
            while (((status = Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null)) & java.awt.image.ImageObserver.ALLBITS) == 0) {
                if ((status & (java.awt.image.ImageObserver.ERROR | java.awt.image.ImageObserver.ABORT)) != 0) {
                    return null;
                }
                Thread.sleep(100);     //sleep for 100 milliseconds.
            }
        }
        return img;
    }

    @Override
    public String getPDFLogoURL(ZDBRequest req) throws Exception {
        // Takes the domain id from the DMID entry rather than from getDomainId. This overload
        // passes the request on to path resolution; the next one does not.
        return DomainUtils.getDFSFilePath((Long) domainMap.get("PDF_LOGO_ID"),(Long) domainMap.get("DMID"), req);
    }

    @Override
    public String getPDFLogoURL() throws Exception {
        return DomainUtils.getDFSFilePath((Long) domainMap.get("PDF_LOGO_ID"),(Long) domainMap.get("DMID"));
    }

    @Override
    public String getPwdByLogoURL(int opt, ZDBRequest req) throws Exception {
        Long dfsId = (Long) domainMap.get("LOGO_ID");
        String logoURL = DomainUtils.getDFSFilePath(dfsId, super.getDomainId(), req);

        // Turns an empty resolved path into null; opt is not read.
        return logoURL.equals("") ? null : logoURL;
    }

    @Override
    public String getPwdByLogoURL(ZDBRequest req) throws Exception {
        Long dfsId = (Long) domainMap.get("PWD_BY_LOGO_ID");
        // When the stored id equals INVALID_DFS_ID, no separate powered-by logo exists, so the
        // main LOGO_ID is used instead.
        if (dfsId.equals(INVALID_DFS_ID)) {
            dfsId = (Long) domainMap.get("LOGO_ID");
        }
        return DomainUtils.getDFSFilePath(req, dfsId);
    }

    @Override
    public boolean showZRLinks() throws Exception {
        return false;
    }

    @Override
    public int getHeaderOpt(ZDBRequest req) {
        return 0;
    }

    @Override
    public boolean isRebrandedSamlRequest() {
        return false;
    }    
  
    @Override
    public boolean isCustomDomain() throws Exception {
        return true;
    }

     @Override
    public boolean isShowNewUI() throws Exception {
        return true;
    }

    @Override
    public boolean useCustomStaticDomain() {
        // The global setting defaults to "true", and only that exact lowercase string enables the
        // custom static domain.
        return "true".equals(ZDBGlobalSettings.get("plugin.use.custom.static.domain", "true"));
    }

    @Override
    public String getRedirectURL(HttpServletRequest req) {
        return "";
    }

    @Override
    public boolean isZoho() {
        return false;
    }

    @Override
    public boolean isZohoUS() {
        return false;
    }

    @Override
    public boolean isFuji() {
        return false;
    }

    @Override
    public boolean isZohoCN() {
        return false;
    }

    @Override
    public boolean isZohoEU() {
        return false;
    }

    @Override
    public boolean isZohoIN() {
        return false;
    }

    @Override
    public String getDomainConstant() {
        
        // Unboxes DMTYPE, so it must be present as an Integer. A value of 0 gives SNOW and every
        // other value gives PLUGIN; the methods below repeat the same DMTYPE 0 test.
        if(((Integer) domainMap.get("DMTYPE")) == 0) {
            return "SNOW";
        }
        return "PLUGIN";
    }
    
    @Override
    public boolean showZRinPDF(Long dbId,ZDBRequest req) throws Exception {
        return false;
    }
    
    @Override
    public boolean isLogoOptAllowed(long zuId, ZDBRequest req) throws Exception {
        return true;
    }

    @Override
    public boolean isMultiUserSignUpAllowed() {
        return (Boolean) domainMap.get("ENABLE_MULTIUSER_SIGNUP");
    }
    
    @Override
    public boolean isShowTopBanner(){
        return false;
    }

    @Override
    public String getRedirectSignUpURL() throws Exception {
        return (String) domainMap.get("SIGNUPURL");
    }
  
    @Override
    public boolean isTrialCustomDomain() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getServerURL(ZDBRequest req) throws Exception {
        String urlString = req.getScheme() + "://" + this.getDomainName();
        int port = req.getServerPort();
        if (port != 80 && port != 443) {
            urlString = urlString + ":" + port;
        }
        return  urlString;
    }
    
    @Override
    public boolean isPluginDomain() {
        return true;
    }


     @Override
    public String getProductName(ZDBRequest req) {
        return I18NAPI.g(req, "zrpt.common.js.aplus.productName");
    }

    public boolean isZiaEnabledForPlugin() {
            if (((Integer) domainMap.get("DMTYPE")) == 0) { 
                return true;
            }
            return false;
    }

    @Override
    public String getExpPgBrowserTxt(ZDBRequest req)throws Exception {
        // A DMTYPE of 0 returns a fixed browser text; other types read EXP_BROWSER_TXT, which may
        // be absent.
        if (((Integer) domainMap.get("DMTYPE")) == 0) { 
              return "ServiceNow";
       }

        return (String) domainMap.get("EXP_BROWSER_TXT");
    }

    @Override
    public boolean isEnableHmeLink() {
        return false;
    }

    @Override
    public boolean isEnableWhtNewLink() {
        return false;
    }

    @Override
    public boolean isEnableSubsLink(ZDBRequest req) {
        return false;
    }

    @Override
    public boolean isEnableHelpLink() {
        return false;
    }

    @Override
    public boolean isEnableThemeLink() {
        return false; 
    }

    @Override
    public boolean isEnableZAppsLink() {
        return false; 
    }

    @Override
    public boolean isEnableFBackLink() {
        return false; 
    }

    @Override
    public boolean isEnableSoutLink() {
        return false; 
    }
    
    @Override
    public boolean isEnableZROPNotification() {
        return false; 
    }

    @Override
    public String getUserLogo(ZDBRequest req) throws Exception {
        return "";
    }

    @Override
    public String getHeaderTxt(ZDBRequest req) throws Exception {
        return "";
    }

    @Override
    public String setFont() {
        return "f2";
    }

    @Override
    public String getMailContent(ZDBRequest req,String key, Object... args) {

        // The resource key is the service prefix, which is non-empty only for DMTYPE 0, followed
        // by the caller's key.
        String service = "";
        if (((Integer) domainMap.get("DMTYPE")) == 0) {
            service = "servicenow.";
        }

        // The two short share-view keys are renamed to their full forms before the prefix is
        // added.
        if (key.equals("zrpt.invitemsg.shareselviews.msg")) {
            key = "zrpt.invitemsg.shareselectedviews.message";
        }

        if (key.equals("zrpt.invitemsg.shareselviews.subject")) {
            key = "zrpt.invitemsg.shareselectedviews.invitetoaccessview";
        }
        
        // The two instance-down sync failure keys are looked up without the prefix, even when
        // DMTYPE is 0.
        if(key.equals("zrpt.conn.mail.snow_sync_failure_due_to_instancedown") || key.equals("zrpt.conn.mail.snow_sync_failure_instancedown_sub")){
            service = "";
      }

        // Appends the support mail address as one extra format argument. Two caller arguments
        // become three, with the address at index 2, so messages can refer to it by that position.
        Object[] arguments = Arrays.copyOf(args, args.length+1);
        arguments[args.length] = getSupportMailId(req);
        return I18NAPI.get(req).f(service + key, arguments);
    }

    @Override
    public String getSupportMailId(ZDBRequest req) {
        return ZDBGlobalSettings.get("snow.client.portal.plugin.support.email");
     }

    @Override
    public String getEMailSuffix(ZDBRequest req) {
        // Passes no format arguments, so the suffix message sees the support address as its only
        // argument, at index 0.
        return getMailContent(req, "zrpt.welcomemail.suffix");
    }

    @Override
    public boolean isRemoveNote(){
        return true;
    }

    @Override
    public boolean isPublishOptionEnabledInUI() {
        return false;
    }

    @Override
    public boolean isMakePublicEnabled() {
        return false;
    }

    @Override
    public boolean enableManageWorkspaceAdmins() {
        return false;
    }

    @Override
    public JSONArray getTrialAddOns(){
       // For DMTYPE 0 the array holds one add-on with the trial-user product id and a total of
       // 749. Otherwise it is empty, never null.
       JSONArray addOns = new JSONArray();
        if (((Integer) domainMap.get("DMTYPE")) == 0) {
            JSONObject addOn = new JSONObject();
            addOn.put("id", ZDBPricingConstants.SNOW_PLUGIN_TRIALUSER_ADDON_PID);
            addOn.put("total", 749);
            addOns.put(addOn);
        }
        return addOns;
    }

    @Override
    public boolean isSAML() {
        boolean flag = false;
        if (((Integer) domainMap.get("DMTYPE")) == 0) {
            flag = true;
        }
        return flag;
    }

    @Override
    public String getCustomizedLogoutURL() {
        String logOutUrl = "";
        try {
            // A value of another type under this key raises a cast exception, which is caught and
            // returned as an empty string.
            logOutUrl = (String) domainMap.get("plugin.logout.url");
        } catch(Exception e) {
            logOutUrl = "";
        }
        return logOutUrl;
    }

}
