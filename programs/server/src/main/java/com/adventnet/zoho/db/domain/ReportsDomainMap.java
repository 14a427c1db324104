/*
 * Supplies the domain settings for standard reporting accounts, reading theme assets, region and
 * links from domainMap. Logo and link methods resolve in a fixed order: a solution on its own
 * custom domain wins first, then a rebranded logo held in the instance fields, then bundled theme
 * files whose URLs FilesListUtil builds. The powered-by logo depends on logoOpt. PDF and image
 * variants build absolute URLs from the request's server URL or from DomainUtils.LOCALHOSTURL.
 * Region checks all compare the DOMAIN_CONSTANT entry, and the help link getters map that region
 * to i18n keys.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.sas.container.AppResources;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates domain properties of Account for Reporting Tools.
 */
public class ReportsDomainMap extends ZDBDomainMap {

    /**
     * Rebranding state read by the logo methods. The defaults mean no rebranded logo, an empty
     * link URL and no stored logo path.
     */
    boolean showRebrandLogo = false;
    /**
     * A value of 0 hides the powered-by logo in showPwdLogo, 1 selects the bundled one and 2
     * selects the user's logo in getPwdByLogoURL.
     */
    int logoOpt = 1;
    String logoLinkUrl = "";
    String dfsLogoUrl = null;

    protected ReportsDomainMap(Map<String, Object> dMap) {
        super(dMap);
    }

    @Override
     public String getFavIcon(ZDBRequest req) throws Exception {
          return FilesListUtil.getHashedURL("themes/common/images/favicon.ico", req, "CSS");
     }

     @Override
     public String getProductIcon(ZDBRequest req) throws Exception {
         return FilesListUtil.getHashedURL("themes/common/images/ZRLogo.png", req, "CSS");
     }
    
    @Override
    public boolean isTrustedDomainForIframeEmbed(String origin){
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public List<String> getTrustedDomainListForIframeEmbed(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
	public String getLogoLinkURL(ZDBRequest req) throws Exception {
        String url;
        // With a rebrand logo, the stored link URL is used as is; if it is blank, the guard below
        // replaces it with the server URL.
        if(showRebrandLogo) {
            url = logoLinkUrl;
        } else {
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
            // A solution on its own custom domain links to its app URL and skips the fallbacks
            // below.
            if(zaSolution.isSolutionCustomDomain()){
                return zaSolution.getAppUrl();
            }

            String logoUrl = (String) domainMap.get("LINKURL");
            // A non-blank LINKURL gets the request scheme and :// prefixed; a blank or missing one
            // falls back to the server URL.
            url = logoUrl != null && !logoUrl.trim().equals("") ? req.getScheme() + "://" + logoUrl : getServerURL(req);
        }
        url = url != null && !url.trim().isEmpty() ? url : getServerURL(req);
        return url;
    }
    @Override
	public String getTheme(ZDBRequest req) throws Exception {
		return "common";
    }
    @Override
    public int getHeaderOpt(ZDBRequest req) {
        // REMOVEHEADER=true gives option 0; anything else, including a missing parameter, gives 1.
        boolean opt = req.getBooleanParam("REMOVEHEADER", false);
        return opt ? 0 : 1;
    }

    @Override
    public boolean isRebrandedSamlRequest() {
        return false;
    }

    @Override
    public boolean isDomainAvailable() {
        return Boolean.TRUE;
    }

    @Override
    public String getLgnPgBrowserTxt(ZDBRequest req) throws Exception {
        return I18NAPI.get(req).f("zrpt.title.onlineservicezrpt", getProductName(req));
    }

    @Override
    public String getHmePgBrowserTxt(ZDBRequest req) throws Exception {
        // Unlike the login text, this resolves the product name through ZDBDomainAPI rather than
        // through this instance.
        return I18NAPI.get(req).f("zrpt.title.welcomemsg", ZDBDomainAPI.getProductName(req));
    }

    @Override
    public String getExpPgBrowserTxt(ZDBRequest req) throws Exception {
        return getProductName(req);
    }

    @Override
    public String getUserLogo(ZDBRequest req) throws Exception {
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
        // Resolution order is the solution's app logo, then the stored rebrand path, then the
        // bundled product logo.
        if(zaSolution.isSolutionCustomDomain()) {
            return zaSolution.getAppLogoURL();
        }

        String url = "";
        if(showRebrandLogo) {
            url = dfsLogoUrl;
        } else {
            url = this.getProductLogo(req);
        }
        return url;
    }

    @Override
    public boolean isRebrandLogoPresent() throws Exception {
        return showRebrandLogo;
    }

    @Override
    public String getWhiteProductLogo(ZDBRequest req) throws Exception {
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
        if(zaSolution.isSolutionCustomDomain()) {
            return zaSolution.getAppLogoURL();
        }
        String logo = (String) domainMap.get("LOGO_WHITE");
        // LOGO_WHITE is appended to themes/common with no separator, so a value of /images/w.png
        // gives themes/common/images/w.png.
        return FilesListUtil.getHashedURL("themes/common" + logo, req, "CSS");
    }

    @Override
    public String getProductLogo(ZDBRequest req) throws Exception {
        // On-premise builds use a fixed logo path and skip the hashed theme URL.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            return "/themes/common/images/Rebrandzdblogo.png";
        }
        String logo = (String) domainMap.get("LOGO");
        return FilesListUtil.getHashedURL("themes/common" + logo, req, "CSS");
    }

    @Override
    public String getPwdByLogoURL(ZDBRequest req) throws Exception {

        String url = "";
        // The bundled powered-by logo is used when logoOpt is 1, and on on-premise builds unless
        // show.custom.poweredby.logo is set, whatever logoOpt is. Otherwise option 2 gives the
        // user logo, and any other option, such as 0, leaves the empty string.
        if(logoOpt != 1 && !(ZDBUtil.IS_ONPREMISE_BUILD && !AppResources.getBoolean("show.custom.poweredby.logo"))) {
            if(logoOpt == 2) {
                url = getUserLogo(req);
            }
        }
        else {
            String logo = (String) domainMap.get("PWD_BY_LOGO");
            url = FilesListUtil.getHashedURL("themes/common" + logo, req, "CSS");
        }
        return url;
    }

    @Override
    public String getPwdByLogoURL(int opt, ZDBRequest req) throws Exception {
        String url;
        switch(opt) {
            case 1 :
                String logo = (String) domainMap.get("PWD_BY_LOGO");
                url = FilesListUtil.getHashedURL("themes/common" + logo, req, "CSS");
                break;
            case 2 :
                // Option 2 yields an absolute URL only when a rebrand logo exists, by prefixing
                // the server URL; otherwise it returns null. Any option other than 1 or 2 also
                // returns null.
                url = showRebrandLogo ? dfsLogoUrl : null;
                if(url != null) {
                    url = this.getServerURL(req) + url;
                }
                break;
            default :
                url = null;
        }
        return url;
    }

    @Override
    public boolean showPwdLogo(boolean standAlone, DBConfig dbConf, ZDBRequest req) throws Exception {
        // All conditions must hold: logoOpt is not 0, the view is standalone, POWERED_BY_ZDB is
        // not "false", no integration service created the database, the request is not from the
        // app, and no solution custom domain is in use.
        boolean showLogo = logoOpt == 0 ? Boolean.FALSE : Boolean.TRUE;
        return showLogo && standAlone && !("false".equals(dbConf.getDBProp("POWERED_BY_ZDB"))) && !ZDBMetaDataAPI.INTEGSERVICELIST.contains(dbConf.getCreatedByService()) && !req.fromApp() && !ZASolutionUtil.getCurrentZASolution(req).isSolutionCustomDomain();
    }

    @Override
    public int showPwdLogoOpt() throws Exception {
        return logoOpt;
    }

    @Override
    public Image getPwdLogoAsImg(int opt, ZDBRequest req) throws Exception {
        Image img = null;
        if(opt == 1) {
            // Option 1 returns the shared image held by MashupImageServlet; options other than 1
            // and 2 return null.
            img = MashupImageServlet.image;
        }
        else if(opt == 2) {
            String logoUrl = showRebrandLogo ? dfsLogoUrl : null;
            if(logoUrl == null) {
                return null;
            }
            // Fetches the rebrand logo through the local host URL, scales it to 170 by 25 and
            // polls every 100 ms until AWT reports all bits loaded.
            logoUrl = DomainUtils.LOCALHOSTURL + logoUrl;
            img = Toolkit.getDefaultToolkit().getImage(new URL(logoUrl));
            img = img.getScaledInstance(170, 25, java.awt.Image.SCALE_SMOOTH);
            Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
            // wait until the scaled image is fully loaded
            while((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & java.awt.image.ImageObserver.ALLBITS) == 0) {
                Thread.sleep(100);  //sleep for 100 milliseconds
            }
        }
        return img;
    }

    @Override
    public String getPDFLogoURL(ZDBRequest req) throws Exception {
        if(showRebrandLogo) {
            String url = dfsLogoUrl;
            // Prefixes the request's server URL here, while the overload without a request uses
            // the local host URL. Both return null when no rebrand logo exists.
            return req.getServerURL() + url;
        }
        return null;
    }

    @Override
    public String getPDFLogoURL() throws Exception {
        if(showRebrandLogo) {
            String url = dfsLogoUrl;
            return DomainUtils.LOCALHOSTURL + url;
        }
        return null;
    }

    @Override
    public boolean showZRinPDF(Long dbId, ZDBRequest req) throws Exception {
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
        // Databases created by integration services never show the mark; this check comes first,
        // so their owner is not looked up.
        if (ZDBMetaDataAPI.INTEGSERVICELIST.contains(dbConf.getCreatedByService())) {
            return false;
        }
        // The owner's user id is read from the fifth element of the database details.
        long zuId = (Long) dbConf.getDBDetails()[4];
        // The mark is hidden for users in the disable list, when the global export setting is
        // "false", or when the owner may rebrand. It is shown only when none of these apply.
        if(ZDBGlobalSettings.isNewImplmn(zuId, "disable.pwdbylogo.users")) {
            return false;
        }
        if("false".equalsIgnoreCase(ZDBGlobalSettings.get("enable.export.pdf.poweredby"))){
            return false;
        }
        return !ZDBPaymentAPI.isRebrandAllowed(zuId, false, req);
    }

    @Override
    public boolean showZRLinks() {
        return ZDBUtil.IS_OP_OEM ? Boolean.FALSE : Boolean.TRUE;
    }

    public boolean isAdminUser() throws Exception {
        return Boolean.TRUE;
    }

    @Override
    public boolean isCustomDomain() throws Exception {
        return Boolean.FALSE;
    }

    @Override
    public boolean isLogoOptAllowed(long zuId, ZDBRequest req) throws Exception {
        // Users in the same disable list always get logo options; other users need rebrand rights.
        if(ZDBGlobalSettings.isNewImplmn(zuId, "disable.pwdbylogo.users")){
            return true;
        }
        return ZDBPaymentAPI.isRebrandAllowed(zuId, false, req);
    }

    @Override
    public boolean isMultiUserSignUpAllowed() {
        return Boolean.FALSE;
    }

    @Override
    public boolean enableForgotPwdLink() throws Exception {
        return Boolean.FALSE;
    }

    /**
     * Returns the redirect url, localized to the browser language for English and Japanese.
     */
    @Override
    public String getRedirectURL(HttpServletRequest req) {
        String browserLang = req.getLocale().getLanguage();
        String redirectURL = (String)domainMap.get("REDIRECTURL");
        if(redirectURL == null) {
            return "";
        }

        if(isZoho()) {
            return redirectURL;
        }
        else if(browserLang.equals("en") || browserLang.equals("ja")) {
            return redirectURL.replaceAll("\\{CUST_LANG\\}", browserLang);
        }
        return "";
    }

    @Override
    public boolean isZoho() {
        // Boolean.valueOf returns true only for the string "true" in any letter case; a missing
        // entry gives false.
        return Boolean.valueOf((String)domainMap.get("ZOHO"));
    }

    @Override
    public boolean isZohoUS() {
        // The region checks call equals on DOMAIN_CONSTANT, so that entry must be present.
        return getDomainConstant().equals("US");
    }

    @Override
    public boolean isZohoIN() {
        return getDomainConstant().equals("IN");
    }

    @Override
    public boolean isFuji() {
        return getDomainConstant().equals("FUJI");
    }

    @Override
    public boolean isZohoCN() {
        return getDomainConstant().equals("CN");
    }

    @Override
    public boolean isZohoEU() {
        return getDomainConstant().equals("EU");
    }

    @Override
    public String getDomainConstant() {
        return  (String)domainMap.get("DOMAIN_CONSTANT");
    }

    @Override
    public boolean isShowTopBanner(){
        // TOP_BANNER is unboxed, so it must hold a Boolean.
        return (Boolean)domainMap.get("TOP_BANNER");
    }

    @Override
    public boolean isShowNewUI() {
        return Boolean.TRUE;
    }

    @Override
    public boolean useCustomStaticDomain() {
        return Boolean.FALSE;
    }

    @Override
    public String getRedirectSignUpURL() {
        return (String)domainMap.get("SIGNUPURL"); // No I18N
    }
    
    @Override
    public boolean isTrialCustomDomain() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getVideoDemosLink(){
        // Returns an i18n key, not a URL. The US, FUJI and CN regions share the base key, EU uses
        // the .eu. variant, and any other region gives an empty string.
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.videodemo";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.videodemo";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.videodemo";
        }
        return i18nKey;
    }

    public String getWebinarLink(){
        // Uses the same region-to-key mapping as the video demo link; the getters below repeat it
        // for their own keys.
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.webinar";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.webinar";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.webinar";
        }
        return i18nKey;
    }

    public String getAPIDocLink(){
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.apidoc";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.apidoc";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.apidoc";
        }
        return i18nKey;
    }

    public String getHelpDocLink(){
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.helpdoc";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.helpdoc";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.helpdoc";
        }
        return i18nKey;
    }

    public String getFAQLink(){
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.faq";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.faq";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.faq";
        }
        return i18nKey;
    }

    public String getWhatsNewLink(){
        // Callers of these link getters must handle the empty key returned for unlisted regions
        // such as IN.
        String i18nKey = "";
        if( isZohoUS() || isFuji() ){
            i18nKey = "zrpt.links.js.whatsnew";
        }else if( isZohoEU() ){
            i18nKey = "zrpt.links.eu.js.whatsnew";
        }else if( isZohoCN() ){
            i18nKey = "zrpt.links.js.whatsnew";
        }
        return i18nKey;
    }

}
