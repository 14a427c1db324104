/*
 * Wraps one domain's configuration map and answers branding, mail, login page, header link, home
 * page and feature flag questions by reading its keys, often combined with the current solution
 * from ZASolutionUtil or the build flags in ZDBUtil. The static compile method has to run on a raw
 * map first: it turns string settings into the Boolean, Integer and Long values that many getters
 * cast to, and fills in defaults, so an uncompiled map makes those getters throw. The map is
 * shared state, because page getters such as getLoginPage load HTML once and write it back under a
 * *_TXT key. Home page views flow from getHomePageViews through the criteria builders into the SQL
 * in getCustomDomainObjDet, whose rows _customOrderedViewList may reorder. The new UI user list is
 * edited as a "#id#" string and persisted through ZDBDomainAPI in a new transaction.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * Holds the configuration details of a domain in a map and implements the
 * basic operations on them. Subclasses extend it for customized behaviour.
 */
public abstract class ZDBDomainMap extends com.adventnet.zoho.db.domainmap.ZADomainMap implements ZDBDomainConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBDomainMap.class.getName());
    /**
     * Holds typed values once compile has run on it; the page getters also write loaded HTML back
     * into it, so its contents grow after construction.
     */
    public Map<String, Object> domainMap;
    /**
     * Group 2 captures the database name and group 3 the view name; the view's opening bracket is
     * optional but its closing one is not. Example: "[Sales].[Q1 Report]" yields database "Sales"
     * and view "Q1 Report".
     */
    private String homeViewsPattern = "(\\[([^\\]]+)\\]\\.\\[?([^\\]]+)\\])";

    /**
     * Constructs the DomainMap object with Map object.
     *
     * @param dMap Domain configurations.
     */
    public ZDBDomainMap(Map<String, Object> dMap) {
        // The given map itself is kept rather than copied, so later changes made through it or
        // through this object are visible to both, including the cached page text.
        this.domainMap = dMap;
    }

    /**
     * This function returns true if the domain is trusted domain for iframe embed.
     *
     * @param referrer
     * @return
     */
    public abstract boolean isTrustedDomainForIframeEmbed(String referrer);

    /**
     * This function returns the trusted domain list in the form of a List
     * @return
     */
    public abstract List<String> getTrustedDomainListForIframeEmbed();

    /**
     * This method returns the fav icon path of the domain
     *
     * @return path Returns the path of the icon file used for domain.
     */
    public abstract String getFavIcon(ZDBRequest request) throws Exception;

    public abstract String getProductIcon(ZDBRequest request) throws Exception;

    /**
     * This method returns the link to relocation on clicking the logo.
     *
     * @return URL Link to the page to which the user is redirected when clicked
     * on logo.
     */
    public String getLogoLinkURL(ZDBRequest request) throws Exception {
        // A configured LINKURL always wins; only when it is absent does the current solution
        // decide between its app URL (custom solution domain) and the request's server URL.
        String logoUrl = (String) this.domainMap.get("LINKURL");
        if (logoUrl == null) {
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
            if(zaSolution.isSolutionCustomDomain()){
                return zaSolution.getAppUrl();
            }else{
                return this.getServerURL(request);
            }
        }
        return logoUrl;
    }

    public String getMetaKeywords() throws Exception {
        return (String) this.domainMap.get("META_KEYWORDS");
    }

    public String getMetaDesc() throws Exception {
        return (String) this.domainMap.get("META_DESC");
    }

    public String getWelcomeMailSub(ZDBRequest request) {
        // The stored value is passed through I18NAPI.g for the request, and the three welcome mail
        // getters below do the same with their own keys.
        return I18NAPI.g(request,(String) this.domainMap.get("WELCOME_MAIL_SUB"));
    }

    public String getWelcomeMailContent(ZDBRequest request) {
        return I18NAPI.g(request,(String) this.domainMap.get("WELCOME_MAIL_BODY"));
    }

    public String getWelcomeMailContentForOtherRegion(ZDBRequest request) {
        return I18NAPI.g(request,(String) this.domainMap.get("WELCOME_MAIL_OTHER_REGION_BODY"));
    }

    public String getWelcomeMailContentForAURegion(ZDBRequest request) {
        return I18NAPI.g(request,(String) this.domainMap.get("WELCOME_MAIL_AU_REGION_BODY"));
    }

    public String getEMailSuffix(ZDBRequest request) {
        // Solution custom domains get null before MAIL_SUFFIX is read at all; otherwise compile
        // has defaulted MAIL_SUFFIX to "" when it was missing.
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
        if(zaSolution.isSolutionCustomDomain()){
            return null;
        }
        return I18NAPI.g(request,(String) this.domainMap.get("MAIL_SUFFIX"));
    }

    public abstract boolean isDomainAvailable();

    public String getTheme(ZDBRequest request) throws Exception {
        return (String) this.domainMap.get("THEME");
    }

    public String getLgnPgBrowserTxt(ZDBRequest request) throws Exception {
        return (String) this.domainMap.get("LOGIN_BROWSER_TXT");
    }

    public String getHmePgBrowserTxt(ZDBRequest request) throws Exception {
        return (String) this.domainMap.get("HOME_BROWSER_TXT");
    }

    public String getExpPgBrowserTxt(ZDBRequest request) throws Exception {
        return (String) this.domainMap.get("EXP_BROWSER_TXT");
    }

    public String getBrowserTxt(ZDBRequest request) throws Exception {
        return (String) this.domainMap.get("BROWSER_TXT");
    }

    public boolean isUseBrowserTxtAlone() {
        // Unboxes the Boolean that compile writes (default false); on a map compile has not
        // touched, the raw String here throws ClassCastException.
        return (Boolean) this.domainMap.get("IS_EXP_BROWSER_TXT_ALONE");
    }

    public String getUserLogo(ZDBRequest request) throws Exception {
        // An INVALID_DFS_ID logo id maps to "" so callers can test for an empty string; a missing
        // LOGO_ID throws NullPointerException at equals, as compile gives it no default.
        Long logoId = (Long) this.domainMap.get("LOGO_ID");
        return logoId.equals(INVALID_DFS_ID) ? "" : DomainUtils.getDFSFilePath(request, logoId);
    }

    public String getIpadLogo(ZDBRequest request) throws Exception {
        // Same rule as getUserLogo, applied to IPAD_LOGO_ID.
        Long logoId = (Long) this.domainMap.get("IPAD_LOGO_ID");
        return logoId.equals(INVALID_DFS_ID) ? "" : DomainUtils.getDFSFilePath(request, logoId);
    }

    public abstract String getWhiteProductLogo(ZDBRequest request) throws Exception;

    public abstract String getProductLogo(ZDBRequest request) throws Exception;

    public String getLargeSizeProductLogo(ZDBRequest request) throws Exception {
        String logo = (String) domainMap.get("LARGE_SIZE_LOGO");
        // The stored value is appended to "themes/common" with no separator added, so any leading
        // slash must be part of the stored value.
        return FilesListUtil.getHashedURL("themes/common" + logo, request, "CSS");
    }

    public String getServePwdByLogoURL() throws Exception {
        return (String) this.domainMap.get("SERVE_PWD_BY_LOGO");
    }

    public String getContactNumber() throws Exception {
        return (String) domainMap.get("CONTACT_NUMBER");
    }

    public String getInternalServiceName() throws Exception {
        return (String) domainMap.get("INTERNAL_SERVICENAME");
    }

    public String getSalesMailID() throws Exception {
        return (String) domainMap.get("SALES_MAIL_ID");
    }

    public abstract boolean showPwdLogo(boolean loginPg, DBConfig dmConf, ZDBRequest message) throws Exception;

    public int showPwdLogoOpt() throws Exception {
        // compile parses SHOW_PWD_BY_LOGO into an Integer and defaults it to 2 when absent.
        return (Integer) domainMap.get("SHOW_PWD_BY_LOGO");
    }

    public boolean isRebrandLogoPresent() throws Exception {
        // compile defaults REBRAND_LOGO_PRESENT to true when absent.
        return (Boolean) domainMap.get("REBRAND_LOGO_PRESENT");
    }

    public abstract boolean enableForgotPwdLink() throws Exception;

    public abstract Image getPwdLogoAsImg(int type, ZDBRequest message) throws Exception;

    public abstract String getPDFLogoURL(ZDBRequest message) throws Exception;

    public abstract String getPDFLogoURL() throws Exception;

    public abstract String getPwdByLogoURL(int type, ZDBRequest message) throws Exception;

    public abstract String getPwdByLogoURL(ZDBRequest request) throws Exception;

    public Image getPDFLogoAsImg(ZDBRequest message) throws Exception {
        // Uses the request-free getPDFLogoURL overload; a null URL means no PDF logo and returns
        // null before any image work starts.
        String pdfLogoUrl = getPDFLogoURL();

        if (pdfLogoUrl == null) {
            return null;
        }

        URL url = new URL(pdfLogoUrl);
        Image img = null;
        img = Toolkit.getDefaultToolkit().getImage(url);
        // The logo is forced to exactly 170 by 25 pixels with smooth scaling, whatever its
        // original aspect ratio.
        img = img.getScaledInstance(170, 25, Image.SCALE_SMOOTH);
        // Passing -1 for width and height starts loading the scaled image at its own size; the
        // polling below waits for that load to finish.
        Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
        // Toolkit loads images asynchronously. This polls every 100 ms until ALLBITS is set,
        // blocking the calling thread until the scaled image is complete, or returns null if
        // loading fails or is aborted.
        int flags;
        while (((flags = Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null)) & java.awt.image.ImageObserver.ALLBITS) == 0) { // wait loop
            if ((flags & (java.awt.image.ImageObserver.ERROR | java.awt.image.ImageObserver.ABORT)) != 0) {
                return null;
            }
            Thread.sleep(100);
        }
        return img;
    }

    /**
     * This method returns the Support Mail id to where feeds update details has
     * to be mailed.
     *
     * @return Mail Id of the Support Mail.
     */
    public String getSupportMailId(ZDBRequest request) {
        String supportEmail = (String) domainMap.get("SUPPORT_MAIL_ID");
        // A solution custom domain replaces the configured SUPPORT_MAIL_ID with the solution's own
        // support address; either one is then passed through I18NAPI.g.
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
        if (zaSolution.isSolutionCustomDomain()) {
            supportEmail = zaSolution.getSupportEmail();
        }
        return I18NAPI.g(request,supportEmail);
    }

    /**
     * This method returns the Mail id for integration admin to where integration expiry or errors should be mailed
     *
     * @return Mail Id of the integration admin.
     */
    public String getIntegAuditMailId(ZDBRequest request) {
        return I18NAPI.g(request,(String) domainMap.get("INTEG_AUDIT_MAIL_ID"));
    }

    public String getImportAuditMailId() {
        return (String) domainMap.get("IMPORT_AUDIT_MAIL_ID");
    }

    /**
     * This method returns the Mail id where emails will be sent for failed,
     * email requests or scheduled tasks.
     *
     * @return Mail Id of the Audit Mail.
     */
    public String getAuditMailId() {
        return (String) domainMap.get("AUDIT_MAIL_ID");
    }

    /**
     * This method returns the Mail ID from address that will be used while
     * sending mails from product for data export related feeds
     *
     * @return Notifications mail id of the domain
     */
    public String getEmailIdForDataExport() throws Exception {
        return (String) domainMap.get("NOTIFICATIONS_MAIL_ID");
    }

    /**
     * This method returns the Product name based on the domain settings.
     *
     * @return Product name to be used for named based settings.
     */
    public String getProductName(ZDBRequest request) {
        try {
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
            // Precedence: on-premise builds ask ZDBDomainAPI, then a solution custom domain uses
            // its app name, otherwise PRODUCT_NAME goes through I18NAPI.g. The solution is looked
            // up even on on-premise builds, and any exception is printed and turned into null.
            return ZDBUtil.IS_ONPREMISE_BUILD ? ZDBDomainAPI.getProductName(request) : zaSolution.isSolutionCustomDomain() ? zaSolution.getAppName() : I18NAPI.g(request, (String) this.domainMap.get("PRODUCT_NAME"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method returns the Zia name configured for the domain.
     *
     * @return Zia name
     */
    public String getZiaName(ZDBRequest request) {
        return (String) this.domainMap.get("ZIA_NAME");
    }

    /**
     * This method returns true if the homepage of the domain is custom
     *
     * @return boolean
     */
    public boolean isHomeDashboard() {
        // compile stores HOMEPAGE_VIEWS_CONFIG as a Boolean that defaults to false.
        return (Boolean) this.domainMap.get("HOMEPAGE_VIEWS_CONFIG");
    }

    public boolean isRemoveToolbar() {
        return (Boolean) this.domainMap.get("REMOVE_TOOLBAR");
    }

    /**
     * This method returns true if the view all report is enabled for the users
     * of the domain
     *
     * @return boolean
     */
    public boolean isEnableViewAllRpt(ZDBRequest request) throws Exception {
        // With HOMEPAGE_VIEWS_DISABLE_VALLRPT false (the compile default) everyone gets the
        // view-all option; once it is true, only the user whose ZUID equals ADMIN_ZUID keeps it,
        // and isAdminUser is only called in that case.
        return !(Boolean) this.domainMap.get("HOMEPAGE_VIEWS_DISABLE_VALLRPT") || isAdminUser(request);
    }

    /**
     * Returns the details of the views to be shown on the customized home page.
     *
     * @return
     */
    public List<Object[]> getCustomDomainObjDet(ZDBRequest request) throws Exception {
        String orderBy = (String) this.domainMap.get("HOMEPAGE_VIEWS_ORDERBY");
        // compile defaults the order to "custom"; custom order asks SQL for "asc" and is re-sorted
        // in Java afterwards, while any other value is passed through as the SQL sort order.
        String sortOrder = orderBy.equalsIgnoreCase("custom")?"asc":orderBy;
        // List contains Set/String with DB_NAME and OBJ Name
        List<Object[]> dbAndViewNamesAsArr = getHomePageViews();

        // No configured views means every object of the configured types is shown; example:
        // HOMEPAGE_VIEWS_TYPE "1,2,3" gives the criteria dbobj.TYPE in ('1','2','3').
        boolean selAllRpt = dbAndViewNamesAsArr.isEmpty();
        String criteria;
        if (selAllRpt) {
            criteria = ("dbobj.TYPE in (" + join(((String) this.domainMap.get("HOMEPAGE_VIEWS_TYPE")).split(","), ',', '\'') + ")");
        } else {
            // The criteria form is chosen from the request's domain map, while the view list
            // itself came from this object's map.
            if (request.getDomainMap().isMultiDBHomeDashboard()) {
                criteria = constructMultiDBCriteria(dbAndViewNamesAsArr);
            } else {
                criteria = constructMultiObjCriteria(dbAndViewNamesAsArr);
            }
        }
        String sql = null;
        // OP OEM builds use a query template that takes no DOMAINID or ZAID parameters; every
        // other build scopes the query by both.
        if(ZDBUtil.IS_OP_OEM){
            sql = SQLQueryAPI.getSQLString(
                "ZDBGetObjDetails_OP_OEM",
                new Object[][] {
                    { "CRITERIA", criteria},
                    {"ZUID",request.getZUID()},
                    {"EMAILID",request.getEmailId()},
                    {"SORT_ORDER",sortOrder}
                }
            );
        } else {
            sql = SQLQueryAPI.getSQLString(
                "ZDBGetObjDetails",
                new Object[][] {
                    {"CRITERIA", criteria},
                    {"DOMAINID",request.getDomainMap().getDomainId()},
                    {"ZAID",request.getDomainMap().getZAID()},
                    {"ZUID",request.getZUID()},
                    {"EMAILID",request.getEmailId()},
                    {"SORT_ORDER",sortOrder}
                }
            );
        }
        LOGGER.log(Level.INFO,"ZDBGetObjDetails sql :: "+sql);
        // Rows are read as arrays through an adapter built from the request's ZSOID turned into a
        // string.
        List<Object[]> listObj = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(request.getZSOID()+""));
        // Only the exact value "custom" triggers the Java reordering by configured order; any
        // other order keeps the SQL row order.
        return orderBy.equals("custom") ? _customOrderedViewList(dbAndViewNamesAsArr, listObj) : listObj;
    }

    /**
     * Constructs the criteria for views given along with their database names as
     * (db.NAME='db-1' AND dbobj.DISPLAYNAME IN ('obj-1')) OR (db.NAME='db-2' AND dbobj.DISPLAYNAME IN ('obj-2')) ...
     *
     * @param dbVsVal
     * @return
     */
    private String constructMultiDBCriteria(List<Object[]> dbVsVal) {
        // Each [database, views] pair becomes one OR branch. Example: ("Sales", "Q1") and ("HR",
        // {"Staff","Pay"}) give " (db.NAME='Sales' AND dbobj.DISPLAYNAME IN ('Q1')) OR
        // (db.NAME='HR' AND dbobj.DISPLAYNAME IN ('Staff','Pay'))". All names go through
        // EscapeUtil.escSplCharsAsSQL before being quoted.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dbVsVal.size(); i++) {
            Object[] idxArr = dbVsVal.get(i);
            String dbName = (String) idxArr[0];
            Object val = idxArr[1];
            // Element 1 may hold a Set of view names or a single String; both end up as a quoted,
            // comma-separated list.
            String viewNames = val instanceof Set ? join(((Set) val).toArray(), ',', '\'') : "'" + EscapeUtil.escSplCharsAsSQL((String) val) + "'";

            sb.append(" (db.NAME='").append(EscapeUtil.escSplCharsAsSQL(dbName)).append("' AND ");
            sb.append("dbobj.DISPLAYNAME IN (").append(viewNames).append("))").append(" OR");
        }
        // The regex strips only the final "OR" at the very end, leaving a trailing space; an empty
        // input list yields "".
        return sb.toString().replaceAll("OR$", "");
    }
    /** To construct a criteria as replacement for c.DISPLAYNAME IN (obj-1,obj-2, ... , obj-n)
     * This method construct the criteria as follows
     * c.DISPLAYNAME IN (obj-1,obj-2, ... , obj-n) OR ....
     *
     * @return
     */
    private String constructMultiObjCriteria(List<Object[]> dbVsVal) {
        // Reads only element 0 of each entry, which getHomePageViews fills with a Set of plain
        // view names. Example: {"A","B"} gives "dbobj.DISPLAYNAME IN ('A','B')".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dbVsVal.size(); i++) {
            Object[] idxArr = dbVsVal.get(i);
            Object val = idxArr[0];
            String viewNames = val instanceof Set ? join(((Set) val).toArray(), ',', '\'') : "'" + EscapeUtil.escSplCharsAsSQL((String) val) + "'";
            sb.append("dbobj.DISPLAYNAME IN (").append(viewNames).append(")").append(" OR");
        }
        return sb.toString().replaceAll("OR$", "");
    }

    /**
     * Orders the fetched views in the order in which they are configured for
     * the home page.
     *
     * @param origList
     * @param resultArray
     * @return
     */
    private List<Object[]> _customOrderedViewList(List<Object[]> origList, List<Object[]> resultArray) {
        // Rebuilds the result in configured order, reading the view name from column 1 and the
        // database name from column 3 of each row. Rows that match no configured entry are
        // dropped, and configured views with no row are skipped.
        List<Object[]> newViewsList = new ArrayList<>();
        // Reached from getCustomDomainObjDet when no views are configured and the order is custom,
        // so the rows keep the SQL "asc" order.
        if (origList.isEmpty()) {
            return resultArray;
        }

        for (Object[] dbviewArr : origList) {
            Object orig_viewnames = null;
            // A one-element entry holds a Set of plain names; a two-element entry holds a database
            // name and a view name.
            if (dbviewArr.length == 1) {
                orig_viewnames = dbviewArr[0];
            } else {
                orig_viewnames = dbviewArr[1];
            }

            if (orig_viewnames instanceof Set) {
                // Set entries are matched by view name alone, in the Set's order, and every
                // matching row is added, so the same view name in two databases contributes both
                // rows. Example: {"B","A"} against rows A, B gives B then A.
                for (Object orig_viewName : ((Set) orig_viewnames)) {
                    for (Object[] viewsArr : resultArray) {
                        String viewName = (String) viewsArr[1];
                        String dbName = (String) viewsArr[3];
                        if (viewName.equals(orig_viewName)) {
                            newViewsList.add(viewsArr);
                        }
                    }
                }
            } else {
                String orig_dbName = (String) dbviewArr[0];
                // A database and view pair keeps only the first row matching both names; the break
                // stops further matches being added for that entry.
                for (Object[] viewsArr : resultArray) {
                    String viewName = (String) viewsArr[1];
                    String dbName = (String) viewsArr[3];
                    if (orig_dbName.equals(dbName) && viewName.equals((String) orig_viewnames)) {
                        newViewsList.add(viewsArr);
                        break;
                    }
                }
            }
        }
        return newViewsList;
    }

    /**
     * Escapes each element, wraps it in enclosedBy and puts the delimiter only between elements.
     * Example: ["a","b"] with ',' and '\'' gives 'a','b'; an empty array gives "".
     */
    private String join(Object[] list, char delimiter, char enclosedBy) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            sb.append(enclosedBy).append(EscapeUtil.escSplCharsAsSQL(list[i])).append(enclosedBy);
            if (list.length - 1 > i) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * This method returns true if the home page views are configured by view ids
     * or as [DB Name].[View Name]
     *
     * @return boolean
     */
    public boolean isMultiDBHomeDashboard() {
        String viewStr = (String) this.domainMap.get("HOMEPAGE_VIEWS");
        String viewIds = (String) this.domainMap.get("HOMEPAGE_VIEWS_ID");

        // Any non-blank HOMEPAGE_VIEWS_ID counts as multi-database, since ids resolve to database
        // and view pairs; a value made only of commas, such as ",", splits to zero items and falls
        // through to the name check.
        if (viewIds != null && !viewIds.equals("") && viewIds.split(",").length > 0) {
            return true;
        }

        if (viewStr != null && !viewStr.equals("")) {
            // The pattern is compiled on every call; a single bracketed "[db].[view]" anywhere in
            // HOMEPAGE_VIEWS is enough to return true.
            Pattern p = Pattern.compile(homeViewsPattern);
            return p.matcher(viewStr).find();
        }
        return Boolean.FALSE;
    }

    /**
     * Returns a List of Object.
     *
     * @param homePageViews - the view str from domain map
     * @param viewIds - the comma separated view Ids from the domain map
     * @return
     */
    private List<Object[]> getHomePageViews(String homePageViews, String viewIds) throws Exception {
        List<Object[]> dbNameAndViewsList = new ArrayList();
        if (viewIds != null && !viewIds.equals("")) {
            // Ids are split on "," without trimming, and each one is parsed with Long.parseLong,
            // so a non-numeric or space-padded id such as " 7" throws NumberFormatException.
            String[] viewIdsStrArr = viewIds.split(",");
            String displayInfoFromObjIds = SQLQueryAPI.getSQLString("ZRDisplayInfoFromObjIds",
                    new Object[][]{{"OBJIDS", viewIdsStrArr}});
            Map<String, Object[]> hm = SQLQueryAPI.getResultAsHashmap(displayInfoFromObjIds, 2, null);
            if (hm != null && !hm.isEmpty()) {
                for (String objid : viewIdsStrArr) {
                    // Pairs are emitted in the configured id order, not the query's row order,
                    // taking the database name from column 1 and the view name from column 3; ids
                    // the query did not return are skipped.
                    Object[] listObj = hm.get(Long.parseLong(objid));
                    if (listObj != null) {
                        dbNameAndViewsList.add(new Object[]{(String) listObj[1], (String) listObj[3]});
                    }
                }
            }
        }
        // HOMEPAGE_VIEWS is consulted only when the ids produced no pair, so configured ids that
        // all resolve override the name string completely.
        if (!dbNameAndViewsList.isEmpty()) {
            return dbNameAndViewsList;
        } else {
            if (homePageViews != null && !homePageViews.equals("")) {
                Pattern pat = Pattern.compile(homeViewsPattern);
                Matcher mat = pat.matcher(homePageViews);

                // Views given as [DB Name].[View Name]
                while (mat.find()) {
                    String dbName = mat.group(2).trim();
                    String viewName = mat.group(3).trim();
                    dbNameAndViewsList.add(new Object[]{dbName, viewName});
                }
                // With no bracketed match, the whole string is read as "##"-separated view names
                // with no database. Example: "A ## B##A" becomes one entry holding {A, B}.
                if (dbNameAndViewsList.isEmpty()) {
                    // Return viewName as Set
                    Set<String> viewNames = _getTrimmedSetFromArray(homePageViews.split("##"));
                    dbNameAndViewsList.add(new Object[]{viewNames});
                }
                return dbNameAndViewsList;
            } else {
                // An empty list tells getCustomDomainObjDet to select every view of the configured
                // types.
                return dbNameAndViewsList;
            }
        }
    }

    /**
     * Returns a List of Object.
     *
     * @return
     */
    public List<Object[]> getHomePageViews() throws Exception {
        // Resolves the views from this object's own map; compile has defaulted both keys to "".
        String viewStr = (String) this.domainMap.get("HOMEPAGE_VIEWS");
        String viewIds = (String) this.domainMap.get("HOMEPAGE_VIEWS_ID");
        return getHomePageViews(viewStr, viewIds);
    }

    /**
     * Returns a List of Object.
     *
     * @return
     */
    public List<Object[]> getHomePageViews(Map domainMap) throws Exception {
        // Lets a caller resolve views from any map that uses the same keys, for example one that
        // has not been wrapped in this class.
        String viewStr = (String) domainMap.get("HOMEPAGE_VIEWS");
        String viewIds = (String) domainMap.get("HOMEPAGE_VIEWS_ID");
        return getHomePageViews(viewStr, viewIds);
    }

    private Set<String> _getTrimmedSetFromArray(String[] viewsArr) {
        // A LinkedHashSet keeps the first-seen order that _customOrderedViewList follows and drops
        // repeated names.
        Set<String> elSet = new LinkedHashSet<>();
        for (String el : viewsArr) {
            elSet.add(el.trim());
        }
        return elSet;
    }


    /**
     * This method returns true if the 'Created in' link in the report view has
     * to be displayed for custom domains
     *
     * @return boolean
     */
    public abstract boolean showZRLinks() throws Exception;

    public Long getDomainId() {
        return (Long) this.domainMap.get("DMID");
    }

    public String getDomainName() {
        return (String) this.domainMap.get("DMNAME");
    }

    public String getZAID() {
        return (String) this.domainMap.get("ZAID");
    }

    public String getACPSecretKey() {
        return (String) this.domainMap.get("ACPSECRETKEY");
    }
    
    public boolean isSSO() {
        // compile turns a missing DMTYPE into 0, so "0" or "" means not SSO and any other value
        // means SSO; toString also accepts a String stored here, but a null value throws.
        String test = this.domainMap.get("DMTYPE").toString();
        return !test.equalsIgnoreCase("") && !test.equalsIgnoreCase("0");
    }

    public boolean isSAML() {
        return (Boolean) this.domainMap.get("SAML_ENABLE");
    }

    public boolean isSAMLConfigUpdated() {
        // Unlike most flags here, a missing value is tolerated and read as false.
        return this.domainMap.get("IS_SAML_CONFIG_UPDATED") != null ? (boolean)this.domainMap.get("IS_SAML_CONFIG_UPDATED") : false;
    }

    public String setFont() {
        // Returns the stored FONT value; compile defaults it to "f2".
        return (String) this.domainMap.get("FONT");
    }

    public boolean retainOldCharts() {
        return (Boolean) this.domainMap.get("RETAIN_OLD_CHARTS");
    }

    public boolean isMapChartEnabled() {
        return (Boolean) this.domainMap.get("MAPCHARTS_ENABLED");
    }

    public abstract int getHeaderOpt(ZDBRequest request);

    public abstract boolean isRebrandedSamlRequest();

    public Map getDMFiles() {
        return (Map) this.domainMap.get("DFSFILES");
    }

    private String getTxt(ZDBRequest request, String key, String i18nKey) {
        // Only a null stored text falls back to the i18n key resolved for the request; an empty
        // string stored under the key is returned as is.
        String txt = (String) this.domainMap.get(key);
        if (txt == null) {
            txt = I18NAPI.getValForRequest(request, i18nKey);
        }
        return txt;
    }

    public String getHeaderHme(ZDBRequest request) {
        // Each header text getter below pairs its override key with the i18n key used when no
        // override is stored.
        return getTxt(request, "HEADER_HME_TXT", "zrpt.home.myhome");
    }

    public String getHeaderWhtNew(ZDBRequest request) {
        return getTxt(request, "HEADER_WHTNEW_TXT", "zrpt.login.whatsnew");
    }

    public String getHeaderSubs(ZDBRequest request) {
        return getTxt(request, "HEADER_SUBS_TXT", "zrpt.home.js.subscription");
    }

    public String getHeaderZApps(ZDBRequest request) {
        return getTxt(request, "HEADER_ZAPPS_TXT", "zrpt.home.js.zohoapps");
    }

    public String getHeaderHelp(ZDBRequest request) {
        return getTxt(request, "HEADER_HELP_TXT", "zrpt.common.js.help");
    }

    public String getHeaderFBack(ZDBRequest request) {
        return getTxt(request, "HEADER_FBACK_TXT", "zrpt.home.js.feedback");
    }

    public String getHeaderTheme(ZDBRequest request) {
        return getTxt(request, "HEADER_THEME_TXT", "zrpt.home.themes");
    }

    public String getHeaderSout(ZDBRequest request) {
        return getTxt(request, "HEADER_SIGNOUT_TXT", "zrpt.login.js.signout");
    }

    public String getHeaderSin(ZDBRequest request) {
        return getTxt(request, "HEADER_SIGNIN_TXT", "zrpt.login.signin");
    }

    public boolean isEnableHmeLink() {
        // The *_COM header flags are written by the loop at the end of compile, as Booleans set
        // from the HEADER_LINKS_POS positions.
        return (Boolean) this.domainMap.get("HEADER_LINKS_HME_COM");
    }

    public boolean isEnableWhtNewLink() {
        return (Boolean) this.domainMap.get("HEADER_LINKS_WHTNEW_COM");
    }

    public boolean isEnableSubsLink(ZDBRequest request) {
        // Both the stored flag and a non-custom current solution are required; the && means the
        // solution is looked up only when the flag is true.
        return (Boolean) this.domainMap.get("HEADER_LINKS_SUBS_COM") && !ZASolutionUtil.getCurrentZASolution(request).isSolutionCustomDomain();
    }

    public boolean isEnableHelpLink() {
        // Same rule as the subscription link, but the solution comes from the no-argument
        // ZASolutionUtil lookup rather than from a request.
        return (Boolean) this.domainMap.get("HEADER_LINKS_HELP_COM") && !ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain();
    }

    public boolean isEnableThemeLink() {
        return (Boolean) this.domainMap.get("HEADER_LINKS_THEME_COM");
    }

    public boolean isEnableZAppsLink() {
        return (Boolean) this.domainMap.get("HEADER_LINKS_ZAPPS_COM");
    }

    public boolean isEnableFBackLink() {
        return (Boolean) this.domainMap.get("HEADER_LINKS_FBACK_COM");
    }

    public boolean isEnableSoutLink() {
        return (Boolean) this.domainMap.get("HEADER_LINKS_SINOUT_COM");
    }
    
    public boolean isEnableZROPNotification(){
        return (Boolean) this.domainMap.get("HEADER_LINKS_ZROP_NOTIF_COM");
    }

    /**
     * This method returns true if the dashboard has to be customized:
     *      for SAS builds on custom domains, and for OP OEM builds for
     *      non org admins when the home dashboard is configured
     *
     * @return boolean
     */
    public boolean showCustomizedDashboard() {
        try {
            // Two independent cases: SAS builds on a custom domain, or OP OEM builds for a user
            // who is not an org admin when the home dashboard is configured. Any exception from
            // these checks is logged as a warning and treated as false.
            return (ZDBUtil.IS_SAS_BUILD && isCustomDomain())
                    || (ZDBUtil.IS_OP_OEM && !ZDBUtil.isOrgAdminUser() && isHomeDashboard());
            
        } catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while checking showCustomizedDashboard: " + e.getMessage());
        }
        return false;
    }

    /**
     * This method returns true if this is a custom domain.
     *
     * @return boolean
     */
    public abstract boolean isCustomDomain() throws Exception;

    /**
     * This method returns true if new UI rendering is enabled
     *
     * @return boolean
     */
    public abstract boolean isShowNewUI() throws Exception;

    public abstract boolean useCustomStaticDomain();

    /**
     * This method returns true if the user is domain admin
     *
     * @return boolean
     */
    public boolean isAdminUser(ZDBRequest request) throws Exception {
        Long adminUsrZUId = (Long) this.domainMap.get("ADMIN_ZUID");
        // A missing ADMIN_ZUID means no one is admin; longValue() compares by value rather than by
        // Long object identity.
        return (adminUsrZUId != null && (adminUsrZUId.longValue() == request.getZUID()));
    }

    /**
     * This method returns the Log in option of the domain
     *
     * @return login option
     */
    public String getLoginOpt() {
        return (String) this.domainMap.get("LOGIN_OPTION");
    }

    public String getFileContent(Long pkId, ZDBRequest request) throws Exception {
        Long dmId = (Long) this.domainMap.get("DMID");
        // Loads the HTML stored under pkId for this domain's DMID, then hands it and the DFSFILES
        // map to DomainUtils.replaceStrToURL along with the request.
        String fileCont = DomainUtils.getHTMLContentFromURL(pkId, dmId);

        Map domainFiles = getDMFiles();
        return DomainUtils.replaceStrToURL(fileCont, domainFiles, request);
    }

    public String getHeaderTxt(ZDBRequest request) throws Exception {
        String content = (String) this.domainMap.get("HEADER_FILE_TXT");
        // A cached HEADER_FILE_TXT is returned on every later call without another load.
        if (content != null) {
            return content;
        }
        // Only SAS builds load the header file; other builds return null while nothing is cached.
        // An invalid file id returns "" and nothing is cached, so the id is checked again on each
        // call.
        if (ZDBUtil.IS_SAS_BUILD) {
            Long headerFileDFSId = (Long) this.domainMap.get("HEADER_FILE_ID");
            if (headerFileDFSId.equals(INVALID_DFS_ID)) {
                return "";
            }
            content = getFileContent(headerFileDFSId, request);
            // Writing into the shared map makes the loaded header text persist for every later
            // request served by this map.
            this.domainMap.put("HEADER_FILE_TXT", content);
        }
        return content;
    }

    public String getLoginPage(ZDBRequest request) throws Exception {
        // Same lazy load and cache as the header, but on every build type.
        String content = (String) this.domainMap.get("LOGIN_FILE_TXT");
        if (content != null) {
            return content;
        }
        Long headerPkId = (Long) this.domainMap.get("LOGIN_FILE_ID");
        if (headerPkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(headerPkId, request);
        // The digest URL is inserted before caching, so the cached page keeps the scheme of the
        // first request that loaded it.
        content = replaceDigestURL(request,content);
        this.domainMap.put("LOGIN_FILE_TXT", content);
        return content;
    }

    /**
     * Adds the IAM captcha digest url as value of the ZDBIAMDigestURL element
     * 
     * @param request
     * @param content - The actual content of the html
     * @return html content
     */
    public String replaceDigestURL(ZDBRequest request , String content){
        // The URL is built from the request's scheme, the IAM server host from DomainUtils and the
        // captcha path ending in "digest=", left open for a digest value to be appended.
        String digestURL = request.getScheme() + "://" + DomainUtils.getIAMServerUrl() + "/static/showcaptcha?digest=";
        String digestId = "id=\"ZDBIAMDigestURL\"";
        String newDigestURL = digestId + " value=\"" + digestURL + "\"";
        // String.replace rewrites every occurrence, turning id="ZDBIAMDigestURL" into the same id
        // followed by a value attribute holding the digest URL; content without the marker comes
        // back unchanged.
        return content.replace(digestId,newDigestURL);
    }

    public String getSignUpPage(ZDBRequest request) throws Exception {
        // Signup, forgot-password, reset-password, signup prefix and suffix, and custom error
        // pages all use this pattern: a *_TXT cache hit first, "" for INVALID_DFS_ID, otherwise
        // load once and cache.
        String content = (String) this.domainMap.get("SIGNUP_FILE_TXT");
        if (content != null) {
            return content;
        }
        Long signupPkId = (Long) this.domainMap.get("SIGNUP_FILE_ID");
        if (signupPkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(signupPkId, request);
        this.domainMap.put("SIGNUP_FILE_TXT", content);
        return content;
    }

    public String getForgotPwdPage(ZDBRequest request) throws Exception {
        String content = (String) this.domainMap.get("FORGOTPWD_FILE_TXT");
        if (content != null) {
            return content;
        }
        Long forgotPwdPkId = (Long) this.domainMap.get("FORGOTPWD_FILE_ID");
        if (forgotPwdPkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(forgotPwdPkId, request);
        this.domainMap.put("FORGOTPWD_FILE_TXT", content);
        return content;
    }

    public String getResetPwdPage(ZDBRequest request) throws Exception {
        String content = (String) this.domainMap.get("RESETPWD_FILE_TXT");
        if (content != null) {
            return content;
        }
        Long resetPwdPkId = (Long) this.domainMap.get("RESETPWD_FILE_ID");
        if (resetPwdPkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(resetPwdPkId, request);
        this.domainMap.put("RESETPWD_FILE_TXT", content);
        return content;
    }

    /**
     * This method returns customized URL for login.
     *
     * @return URL
     */
    public String getCustomizedLoginURL() {
        return (String) this.domainMap.get("CUSTOMIZED_LOGINURL");
    }

    /**
     * This method returns customized URL for logout.
     *
     * @return URL
     */
    public String getCustomizedLogoutURL() {
        return (String) this.domainMap.get("CUSTOMIZED_LOGOUTURL");
    }

    /**
     * This method returns the customized change password URL, the SAML public
     * key and the SAML algorithm.
     *
     * @return SAML configuration
     */
    public String[] getSamlConfig() {
        // Fixed order: index 0 is the change-password URL, 1 the SAML public key and 2 the
        // algorithm; compile copies these without defaults, so any of them may be null.
        String[] samlConfig = {
            (String) this.domainMap.get("CUSTOMIZED_CHANGEPASSWORDURL"),
            (String) this.domainMap.get("SAML_PUBLICKEY"),
            (String) this.domainMap.get("SAML_ALGORITHM")
        };
        return samlConfig;
    }

    public boolean isCustomPageModel() {
        // Delegates to isSSO, so it follows the DMTYPE rule exactly.
        return isSSO();
    }

    /** The service's logo was replaced by the organisation's own (on-premise rebranding). */
    public boolean isLogoRebranded() {
        // String.valueOf accepts a Boolean, a String or null alike; null becomes "null" and so
        // reads as false.
        return Boolean.parseBoolean(String.valueOf(domainMap.get("IS_LOGO_REBRANDED")));
    }

    public boolean isZohoAU() {
        // The literal is the receiver of equals, so a missing DOMAIN_CONSTANT gives false instead
        // of an exception.
        return "AU".equals(domainMap.get("DOMAIN_CONSTANT"));
    }

    public boolean isAllowedIPsConfig() {
        return (Boolean) this.domainMap.get("IS_ALLOWED_IPS_CONFIG");
    }

    public String getRptsLoginPage() throws Exception {
        String fileName = (String) this.domainMap.get("LOGIN_PAGE");
        // A missing LOGIN_PAGE is returned as "" so callers can test for emptiness.
        return (fileName == null) ? "" : fileName;
    }

    public String getSignupPagePrefix(ZDBRequest request) throws Exception {
        String content = (String) this.domainMap.get("SIGNUP_PREFIX_TXT");
        if (content != null) {
            return content;
        }
        Long pkId = (Long) this.domainMap.get("SIGNUP_PREFIX_FILE_ID");
        if (pkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(pkId, request);
        this.domainMap.put("SIGNUP_PREFIX_TXT", content);
        return content;
    }

    public String getCustomErrorPage(ZDBRequest request) throws Exception {
        // Same cache pattern as getSignUpPage, for the custom error page.
        String content = (String) this.domainMap.get("CUSTOM_ERROR_PAGE_TXT");
        if (content != null) {
            return content;
        }
        Long pkId = (Long) this.domainMap.get("CUSTOM_ERROR_PAGE_FILE_ID");
        if (pkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(pkId, request);
        this.domainMap.put("CUSTOM_ERROR_PAGE_TXT", content);
        return content;
    }

    public String getSignupPageSuffix(ZDBRequest request) throws Exception {
        String content = (String) this.domainMap.get("SIGNUP_SUFFIX_TXT");
        if (content != null) {
            return content;
        }
        Long pkId = (Long) this.domainMap.get("SIGNUP_SUFFIX_FILE_ID");
        if (pkId.equals(INVALID_DFS_ID)) {
            return "";
        }
        content = getFileContent(pkId, request);
        this.domainMap.put("SIGNUP_SUFFIX_TXT", content);
        return content;
    }

    public String getForgotPwdMailId(ZDBRequest request) throws Exception {
        String mailId = (String) this.domainMap.get("FORGOT_PWD_MAILID");
        // Falls back to getSupportMailId, which itself prefers a solution custom domain's support
        // address.
        return mailId == null ? getSupportMailId(request) : mailId;
    }

    public String getForgotPwdMailContent(HashMap hm) throws Exception {
        String mailContent = (String) this.domainMap.get("FORGOT_PWD_MAIL_CONTENT");
        // Without a configured template the default one from ZDBDomainAPI is used; either is then
        // filled from hm.
        if (mailContent == null) {
            mailContent = ZDBDomainAPI.getDefaultForgotPwdMailContent();
        }
        return ZDBDomainAPI.getForgotPwdMailContent(mailContent, hm);
    }

    public String getSignupURL(ZDBRequest request, String referer) throws Exception {
        Boolean customizedSignUp = (Boolean) domainMap.get("CUSTOMIZED_SIGNUP");
        // compile stores CUSTOMIZED_SIGNUP as a Boolean defaulting to false, so it is safe to
        // unbox here only after compile; true sends users to the IAM register page.
        if (customizedSignUp) {
            return IAMProxy.getIAMServerURL()+"/register";
        } else {
            Long zuId = request.getZUID();
            String encryptionKey = ZDBSecurityAPI.SECRET_KEY.get("OZ");
            // The current user's ZUID is encrypted with the key stored under "OZ" and sent as the
            // OZ parameter of the register.cc URL, together with the given referer and plan 1.
            String encryptedZuId = CryptoUtil.encrypt(encryptionKey, zuId.toString());
            LOGGER.log(Level.INFO, "Content Mail : {0}" + getServerURL(request) + "/register.cc?REFERER=" + referer + "&PLANID=1&WEBSITETRYNOW=true&OZ=" + encryptedZuId);
            return getServerURL(request) + "/register.cc?REFERER=" + referer + "&PLANID=1&WEBSITETRYNOW=true&OZ=" + encryptedZuId;
        }
    }

    public String getServerAliasURL(ZDBRequest request) throws Exception {
        // On-premise builds ask ZDBDomainAPI for the alias URL; every other build uses the plain
        // server URL.
        return ZDBUtil.IS_ONPREMISE_BUILD?ZDBDomainAPI.getServerAliasUrl(request):getServerURL(request);        
    }

    public String getServerURL(ZDBRequest request) throws Exception {
        return request.getServerURL();
    }

    /**
     * Returns server host without https or http
     * @return
     * @throws Exception
     */
    public String getServerHost(ZDBRequest request) throws Exception {
        return getServerURL(request).replaceAll("https?://", "").replaceAll("http?://", "");
    }

    /**
     * Gets the apps TLD configured for the domain
     *
     * @return
     */
    public String getZAppsTLD() {
        return (String) domainMap.get("ZAPPS_TLD");
    }

    public abstract String getRedirectURL(HttpServletRequest request);

    public abstract boolean isZoho();

    public abstract boolean isZohoUS();

    public abstract boolean isFuji();

    public abstract boolean isZohoCN();

    public abstract boolean isZohoEU();
    
    public abstract boolean isZohoIN();

    public abstract String getDomainConstant();

    public boolean isEnableCurPlanBtns() {
        return (Boolean) this.domainMap.get("ENABLE_PRICING_CURPLAN_BUTTONS");
    }

    public boolean isEnableUpgradeTab() {
        return (Boolean) this.domainMap.get("ENABLE_UPGRADE_TAB");
    }

    public boolean isEnablePaymentDet() {
        return (Boolean) this.domainMap.get("ENABLE_PAYMENT_DET");
    }

    public boolean isEnableDocLinks() {
        return (Boolean) this.domainMap.get("ENABLE_DOC_LINKS");
    }

    public boolean isEnableGDrive() {
        return (Boolean) this.domainMap.get("GOOGLE_DRIVE");
    }

    public boolean isStaticUrlRebranded() {
        return (Boolean) this.domainMap.get("IS_STATICURL_REBRAND");
    }

    public boolean isEnableDeleteUser() {
        return (Boolean) this.domainMap.get("ENABLE_DEL_ACCOUNT");
    }

    public String getShareToSupportMailid() {
        return (String) this.domainMap.get("SHARETO_SUPPORT_MAILID");
    }

    public Long getDMAdminZuId() {
        return (Long) this.domainMap.get("ADMIN_ZUID");
    }

    public abstract boolean showZRinPDF(Long zuId, ZDBRequest request) throws Exception;

    public abstract boolean isLogoOptAllowed(long userZuId, ZDBRequest request) throws Exception;

    public abstract boolean isMultiUserSignUpAllowed();

    /**
     * Returns true if the note has to be removed from the footer.
     *
     * @return 
     */
    public boolean isRemoveNote() {
        return (Boolean) this.domainMap.get("IS_REM_NOTE_FROM_FOOTER");
    }
    
    public boolean isSignUpAllowed() {
        return (Boolean) this.domainMap.get("NEW_SIGNUP_ALLOWED");
    }

      public abstract boolean isShowTopBanner();

    public String getDMCreatedTime() {
        return (String) this.domainMap.get("CREATEDTIME");
    }

    public String getDMAdminMailId() {
        return (String) this.domainMap.get("ADMIN_EMAILID");
    }

    public String getAPIKey() {
        return (String) this.domainMap.get("API_KEY");
    }
    
    public String getDKIMRecordSelector() {
        // compile stores DKIM_RECORD_ID as a Long defaulting to 0, and 0 means no DKIM record, so
        // null is returned without any lookup.
        long dkimRecordId = (Long) this.domainMap.get("DKIM_RECORD_ID");
        String selector = null;
        if(dkimRecordId == 0) {
            return selector;
        }
        try {
            // A null property value makes toString throw, which the catch below logs so that null
            // is returned.
            selector = ZRDKIMConfigurationUtil.getValueForPropNameByDKIMRecordID("SELECTOR",dkimRecordId).toString();
        } catch (Exception ex) {
            Logger.getLogger(ZDBDomainMap.class.getName()).log(Level.SEVERE, null, ex);
        }
        return selector;
    }

    public boolean isConfiguredSignUpNotification() {
        return (Boolean) this.domainMap.get("SIGNUP_NOTIFICATION");
    }

    public boolean isEnableGoogleGadgets() {
        return (Boolean) this.domainMap.get("ENABLE_GOOGLE_GADGETS");
    }

    public boolean isShowDBName() {
        return (Boolean) this.domainMap.get("SHOW_DB_NAME");
    }

    public String getEmptyDBMsg(ZDBRequest request) throws Exception {
        // Admins always get ""; everyone else gets EMPTY_DB_MSG, which compile defaults to "".
        return this.isAdminUser(request) ? "" : (String) this.domainMap.get("EMPTY_DB_MSG");
    }

    public String getSubscriptionPlanUrl(ZDBRequest request) {
        // The first element of the locale info is used as the language code.
        String lang = I18NAPI.getLocaleInfo(request,null)[0];
        String planLink = (String) this.domainMap.get("SUBSCRIPTION_PLAN_LINK");
        String defLan = "en";
        // Only a configured link on a domain where isZoho() is false is returned, with every
        // "{CUST_LANG}" replaced by the language code; example: "plans?l={CUST_LANG}" with "fr"
        // gives "plans?l=fr". All other cases return "".
        if(planLink != null && !isZoho()) {
            if(lang.equals("ja")) defLan = "ja";
            return planLink.replaceAll("\\{CUST_LANG\\}",lang);
        }else{
            return "";
        }
    }

    public String constructServerURL( ZDBRequest request, String domainName ) {
		String urlString = request.getScheme() + "://" + domainName;
		int port = request.getServerPort();
		if ( port != 80 && port != 443 ) {
			urlString += ( ":" + port );
		}
		return urlString;
	}

    public Boolean isStorePaymentService() {
        // Expects a String here; a missing value parses to false.
        return Boolean.parseBoolean((String)domainMap.get("ISSTOREPAYMENTSERVICE"));
    }

    public abstract String getRedirectSignUpURL() throws Exception;

    public abstract boolean isTrialCustomDomain();

    public boolean isCaptchaEnabled() {
        return (Boolean) this.domainMap.get("IS_CAPTCHA_ENABLED");
    }

    public int captchaFailureCount() {
        // compile parses CAPTCHA_FAILURE_COUNT into an Integer defaulting to 5.
        return (Integer) this.domainMap.get("CAPTCHA_FAILURE_COUNT");
    }

    public boolean isNewCustImplmn(Long zuId, String newImplmnZuIds) {
        if(newImplmnZuIds == null || newImplmnZuIds == "") {
            return false;
        }
        int excludeIndex = newImplmnZuIds.indexOf("@EXCLUDE");
        int zuidIndex = newImplmnZuIds.indexOf("#"+zuId+"#");
        if(newImplmnZuIds.indexOf("*") != -1 && excludeIndex == -1) {
            return true;
        } else if (excludeIndex != -1) {
            return (zuidIndex < excludeIndex);
        }
        return (zuidIndex != -1);
    }

    public boolean getNewUICustDomValue() {
        return (Boolean) this.domainMap.get("ENABLE_NEW_UI_DOMAIN");
    }

    public String getNewUICustDomUser() {
        // Holds "none", "*" or a "#id#"-delimited list such as "#5#7#"; compile defaults it to
        // "none".
        return (String) this.domainMap.get("ENABLE_NEW_UI_USERS");
    }

    public boolean isOemAllowed() {
        return (Boolean) this.domainMap.get("IS_OEM_ALLOWED");
    }

    /**
     * Persists only ENABLE_NEW_UI_USERS through ZDBDomainAPI.updateDomainProps in its own
     * transaction, then updates the domain version and the modified time. It writes nothing into
     * any in-memory domainMap, and failures are only logged, never rethrown.
     */
    private static void updateDMprop(String value, Long dmId) {
        try {
            Map<String,String> props = new HashMap<>();
            props.put("ENABLE_NEW_UI_USERS", value);
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainAPI.updateDomainProps(dmId, props);
                    return true;
                }
            }, null);
            ZDBDomainAPI.updateDMVersion();
            ZDBDomainAPI.setDMModifiedTime(dmId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
        }
    }

    /**
     * "*" already covers everyone, so nothing is written; "none" is replaced by "#id#"; otherwise
     * "id#" is appended. Example: "#5#" plus 7 gives "#5#7#". Duplicates are not checked, and true
     * is returned even if persisting failed. A null list throws, which compile prevents by
     * defaulting to "none".
     */
    public boolean putNewUICustDomUser(Long userId, Long dmId) {
        String userList = (String) this.domainMap.get("ENABLE_NEW_UI_USERS");
        if(userList.equals("*"))
            return true;
        if(userList.equals("none"))
            userList = "#" + userId + "#";
        else
            userList = userList + userId + "#";

        updateDMprop(userList,dmId);
        return true;
    }

    /**
     * Every occurrence of the whole id between "#" separators is removed. Example: "#5#7#" without 5 gives "#7#". Removing the
     * last id leaves "#", which is reset to the "none" sentinel.
     */
    public boolean removeNewUICustDomUser(Long userId, Long dmId) {
        String userList = (String) this.domainMap.get("ENABLE_NEW_UI_USERS");
        // "*" and "none" contain no "#id" match and pass through unchanged, yet are still
        // persisted; the lookahead keeps the following "#", so neighbouring ids keep their
        // separators.
        userList = userList.replaceAll("#" + userId + "(?=#)","");
        if(userList.equals("#"))
            userList = "none";
        updateDMprop(userList,dmId);
        return true;
    }

    /**
     * This method populates the default values of the Header links and Domain properties.
     *
     * @param hm The domain map which holds the configurations.
     *
     * @throws java.lang.Exception If an error occurs
     */
    public static void compile(Map<String, Object> hm) throws Exception {
        // Converts the raw map in place; Boolean.parseBoolean treats anything other than "true",
        // ignoring case, as false. A non-numeric SHOW_PWD_BY_LOGO, DKIM_RECORD_ID or
        // CAPTCHA_FAILURE_COUNT throws NumberFormatException and leaves the map half converted.
        LOGGER.log(Level.INFO,"Domain initialized :: {0}",hm.get("DMNAME"));
        String isSignUpAllowed = (String) hm.get("NEW_SIGNUP_ALLOWED");
        // Example: "false" becomes Boolean false; a missing value becomes true.
        hm.put("NEW_SIGNUP_ALLOWED", isSignUpAllowed != null ? Boolean.parseBoolean(isSignUpAllowed) : Boolean.TRUE.booleanValue());
        
        String browserTxt = (String) hm.get("BROWSER_TXT");
        // An empty or missing BROWSER_TXT falls back to PRODUCT_NAME; the login and home texts
        // below then fall back to this resolved value, so this step must come first.
        browserTxt = browserTxt != null && !browserTxt.equals("") ? browserTxt : (String) hm.get("PRODUCT_NAME");

        hm.put("BROWSER_TXT", browserTxt);

        String metaKeys = (String) hm.get("META_KEYWORDS");
        hm.put("META_KEYWORDS", metaKeys == null ? "" : metaKeys);
        
        String metaDesc = (String) hm.get("META_DESC");
        hm.put("META_DESC", metaDesc == null ? "" : metaDesc);

        String mailSuffix = (String) hm.get("MAIL_SUFFIX");
        hm.put("MAIL_SUFFIX", mailSuffix == null ? "" : mailSuffix);
        
        String loginBrowserTxt = (String) hm.get("LOGIN_BROWSER_TXT");
        hm.put("LOGIN_BROWSER_TXT", loginBrowserTxt != null && !loginBrowserTxt.equals("") ? loginBrowserTxt : browserTxt);

        String homeBrowserTxt = (String) hm.get("HOME_BROWSER_TXT");
        hm.put("HOME_BROWSER_TXT", homeBrowserTxt != null && !homeBrowserTxt.equals("") ? homeBrowserTxt : browserTxt);

        String isExpBrowserTxtAlone = (String) hm.get("IS_EXP_BROWSER_TXT_ALONE");
        boolean isExpBrowserTxtAloneBoolean = isExpBrowserTxtAlone != null ? Boolean.parseBoolean(isExpBrowserTxtAlone) : Boolean.FALSE.booleanValue();
        hm.put("IS_EXP_BROWSER_TXT_ALONE", isExpBrowserTxtAloneBoolean);

        String expBrowserTxt = (String) hm.get("EXP_BROWSER_TXT");
        // When the alone flag is true, EXP_BROWSER_TXT keeps its own value even if null or empty;
        // otherwise an empty value takes the browser text.
        hm.put("EXP_BROWSER_TXT", (expBrowserTxt != null && !expBrowserTxt.equals("")) || isExpBrowserTxtAloneBoolean ? expBrowserTxt : browserTxt);
        
        String pwdByLogoOpt = (String) hm.get("SHOW_PWD_BY_LOGO");
        // A missing option becomes 2; the value is stored as an Integer for showPwdLogoOpt.
        hm.put("SHOW_PWD_BY_LOGO", pwdByLogoOpt != null ? Integer.parseInt(pwdByLogoOpt) : 2);
        
        String isLogo = (String) hm.get("REBRAND_LOGO_PRESENT");
        hm.put("REBRAND_LOGO_PRESENT", isLogo != null ? Boolean.parseBoolean(isLogo) : Boolean.TRUE.booleanValue());
        
        // DMTYPE is expected to be an Integer already; a String stored here throws
        // ClassCastException, and a missing one becomes 0.
        Integer isCustomPageModel = (Integer) hm.get("DMTYPE");
        hm.put("DMTYPE", isCustomPageModel == null ? 0 : isCustomPageModel);
        
        // Populate internal service name
        String internalServiceName = (String) hm.get("INTERNAL_SERVICENAME");
        hm.put("INTERNAL_SERVICENAME", internalServiceName != null ? internalServiceName : "");
        
        String allowedIps = (String) hm.get("IS_ALLOWED_IPS_CONFIG");
        hm.put("IS_ALLOWED_IPS_CONFIG", allowedIps == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(allowedIps));

        String headerLinksPos = (String) hm.get("HEADER_LINKS_POS");
        // HEADER_LINKS_POS is "$"-separated, such as "1$0$1", giving [1, 0, 1]; without it
        // DEFAULT_ZR_HEADER_LINKS is used. The array is read only in the final loop.
        int[] headerLinks = headerLinksPos != null ? ZDBParseUtil.splitAsInt(headerLinksPos, "$") : DEFAULT_ZR_HEADER_LINKS;

        String pricingCurPlanBtns = (String) hm.get("ENABLE_PRICING_CURPLAN_BUTTONS");
        hm.put("ENABLE_PRICING_CURPLAN_BUTTONS", pricingCurPlanBtns == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(pricingCurPlanBtns));

        String paymentDet = (String) hm.get("ENABLE_PAYMENT_DET");
        hm.put("ENABLE_PAYMENT_DET", paymentDet == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(paymentDet));

        String pricingUpgradeTab = (String) hm.get("ENABLE_UPGRADE_TAB");
        hm.put("ENABLE_UPGRADE_TAB", pricingUpgradeTab == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(pricingUpgradeTab));
        
        String docLinks = (String) hm.get("ENABLE_DOC_LINKS");
        hm.put("ENABLE_DOC_LINKS", docLinks == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(docLinks));
        
        String enableGDrive = (String) hm.get("GOOGLE_DRIVE");
        hm.put("GOOGLE_DRIVE", enableGDrive == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(enableGDrive));

        String custSignupURL = (String) hm.get("CUSTOMIZED_SIGNUP");
        hm.put("CUSTOMIZED_SIGNUP", custSignupURL == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(custSignupURL));

        String shareToSupport = (String) hm.get("SHARETO_SUPPORT_MAILID");
        hm.put("SHARETO_SUPPORT_MAILID", shareToSupport == null ? ZDBSecurityConstants.SUPPORT_MAIL_ID : shareToSupport);

        String rebrandUrl = (String) hm.get("IS_STATICURL_REBRAND");
        hm.put("IS_STATICURL_REBRAND", rebrandUrl == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(rebrandUrl));

        String deleteUser = (String) hm.get("ENABLE_DEL_ACCOUNT");
        hm.put("ENABLE_DEL_ACCOUNT", deleteUser == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(deleteUser));
        
        String isHomeViews = (String) hm.get("HOMEPAGE_VIEWS_CONFIG");
        hm.put("HOMEPAGE_VIEWS_CONFIG", isHomeViews == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isHomeViews));
        
        String customHomeToolbar = (String) hm.get("REMOVE_TOOLBAR");
        hm.put("REMOVE_TOOLBAR", customHomeToolbar == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(customHomeToolbar));

        String homepage_views = (String) hm.get("HOMEPAGE_VIEWS");
        hm.put("HOMEPAGE_VIEWS", homepage_views == null ? "" : homepage_views);

        String homepage_view_ids = (String) hm.get("HOMEPAGE_VIEWS_ID");
        hm.put("HOMEPAGE_VIEWS_ID", homepage_view_ids == null ? "" : homepage_view_ids);

        String custLoginURL = (String) hm.get("CUSTOMIZED_LOGINURL");
        hm.put("CUSTOMIZED_LOGINURL", custLoginURL == null ? "" : custLoginURL);
        
        String custLogoutURL = (String) hm.get("CUSTOMIZED_LOGOUTURL");
        // The logout URL, SAML key, SAML algorithm and change-password URL are put back as they
        // are and may stay null, unlike the login URL, which defaults to "".
        hm.put("CUSTOMIZED_LOGOUTURL", custLogoutURL);
        
        String samlPublicKey = (String) hm.get("SAML_PUBLICKEY");
        hm.put("SAML_PUBLICKEY", samlPublicKey);
        
        String samlAlgorithm = (String) hm.get("SAML_ALGORITHM");
        hm.put("SAML_ALGORITHM", samlAlgorithm);
        
        String isSamlConfigUpdate = (String) hm.get("IS_SAML_CONFIG_UPDATED");
        hm.put("IS_SAML_CONFIG_UPDATED", isSamlConfigUpdate == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isSamlConfigUpdate));

        String custChangePwdURL = (String) hm.get("CUSTOMIZED_CHANGEPASSWORDURL");
        hm.put("CUSTOMIZED_CHANGEPASSWORDURL", custChangePwdURL);

        String isSAMLEnable = (String) hm.get("SAML_ENABLE");
        hm.put("SAML_ENABLE", isSAMLEnable == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isSAMLEnable));
        
        String dkimRecordId = (String) hm.get("DKIM_RECORD_ID");
        hm.put("DKIM_RECORD_ID", dkimRecordId == null ? 0L : Long.parseLong(dkimRecordId));
        
         Object trustedDomainsList = hm.get("TRUSTEDDOMAIN_LIST");
        // Whatever type TRUSTEDDOMAIN_LIST holds is stored as its toString text, and a missing
        // list becomes "".
        hm.put("TRUSTEDDOMAIN_LIST", trustedDomainsList !=null ? trustedDomainsList.toString() : "");
        

        String topBanner = (String) hm.get("TOP_BANNER");
        hm.put("TOP_BANNER", topBanner == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(topBanner));
        
        String rmvVar = (String) hm.get("HOMEPAGE_VIEWS_DISABLE_VALLRPT");
        hm.put("HOMEPAGE_VIEWS_DISABLE_VALLRPT", rmvVar == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(rmvVar));
        
        String homePageViewTypes = (String) hm.get("HOMEPAGE_VIEWS_TYPE");
        // This default list feeds the TYPE criteria used when no home page views are configured.
        hm.put("HOMEPAGE_VIEWS_TYPE", homePageViewTypes == null ? "1,2,3,4,5,6,7" : homePageViewTypes);
        
        String homePageViewsOrderBy = (String) hm.get("HOMEPAGE_VIEWS_ORDERBY");
        // "custom" makes getCustomDomainObjDet follow the configured view order.
        hm.put("HOMEPAGE_VIEWS_ORDERBY", homePageViewsOrderBy == null ? "custom" : homePageViewsOrderBy);
        
        String rmvNote = (String) hm.get("IS_REM_NOTE_FROM_FOOTER");
        hm.put("IS_REM_NOTE_FROM_FOOTER", rmvNote == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(rmvNote));

        String defHomeCont = (String) hm.get("EMPTY_DB_MSG");
        hm.put("EMPTY_DB_MSG", defHomeCont == null ? "" : defHomeCont);

        String signUpNotify = (String) hm.get("SIGNUP_NOTIFICATION");
        hm.put("SIGNUP_NOTIFICATION", signUpNotify == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(signUpNotify));

        String isEnableGoogleGadget = (String) hm.get("ENABLE_GOOGLE_GADGETS");
        hm.put("ENABLE_GOOGLE_GADGETS", isEnableGoogleGadget == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(isEnableGoogleGadget));

        String isShowDBName = (String) hm.get("SHOW_DB_NAME");
        hm.put("SHOW_DB_NAME", isShowDBName == null ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(isShowDBName));

        String isShowNewUI = (String) hm.get("ENABLE_NEW_UI");
        // Boolean.valueOf parses exactly like parseBoolean but stores a Boolean object.
        hm.put("ENABLE_NEW_UI", isShowNewUI == null ? Boolean.FALSE : Boolean.valueOf(isShowNewUI));
        
        String useCustomStaticDomain = (String) hm.get("USE_CUSTOMSTATIC_DOMAIN");
        hm.put("USE_CUSTOMSTATIC_DOMAIN", useCustomStaticDomain == null ? Boolean.FALSE:Boolean.valueOf(useCustomStaticDomain));

        String isCustDomNewUI = (String) hm.get("ENABLE_NEW_UI_DOMAIN");
        hm.put("ENABLE_NEW_UI_DOMAIN", isCustDomNewUI == null ? Boolean.TRUE : Boolean.valueOf(isCustDomNewUI));

        String isCustDomNewUIUser = (String) hm.get("ENABLE_NEW_UI_USERS");
        // "none" is the sentinel that putNewUICustDomUser and removeNewUICustDomUser check for.
        hm.put("ENABLE_NEW_UI_USERS", isCustDomNewUIUser == null ? "none" : isCustDomNewUIUser);

        String isOemAllowedUser = (String) hm.get("IS_OEM_ALLOWED");
        hm.put("IS_OEM_ALLOWED", isOemAllowedUser == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isOemAllowedUser));
        
        String isRebrandedSamlReq = (String) hm.get("IS_REBRANDED_SAML_REQ");
        hm.put("IS_REBRANDED_SAML_REQ", isRebrandedSamlReq == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isRebrandedSamlReq));

        String zohoAppsTLD = (String) hm.get("ZAPPS_TLD");
        hm.put("ZAPPS_TLD", zohoAppsTLD == null ? "" : zohoAppsTLD);
        
        String retainOldCharts = (String) hm.get("RETAIN_OLD_CHARTS");
        hm.put("RETAIN_OLD_CHARTS", retainOldCharts == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(retainOldCharts));

        String isMapChartEnabled = (String) hm.get("MAPCHARTS_ENABLED");
        hm.put("MAPCHARTS_ENABLED", isMapChartEnabled == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isMapChartEnabled));
        
        String setFont = (String) hm.get("FONT");
        hm.put("FONT", setFont == null ? "f2" : setFont);

        String isCaptchaEnabled = (String) hm.get("IS_CAPTCHA_ENABLED");
        hm.put("IS_CAPTCHA_ENABLED", isCaptchaEnabled == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(isCaptchaEnabled));

        String captchaFailureCount = (String) hm.get("CAPTCHA_FAILURE_COUNT");
        hm.put("CAPTCHA_FAILURE_COUNT", captchaFailureCount == null ? 5 : Integer.parseInt(captchaFailureCount));

        // Each HEADER_LINKS_ARR entry gets a "<name>_COM" Boolean that is true only where its
        // position holds 1; a position list shorter than HEADER_LINKS_ARR throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < HEADER_LINKS_ARR.length; i++) {
            hm.put(HEADER_LINKS_ARR[i] + "_COM", headerLinks[i] == 1);
        }
    }

    public boolean isPluginDomain(){
        // Defaults to false here; subclasses may override it.
        return false;
    }
    
    public String getMailContent(ZDBRequest request, String templateName, Object...params) {
        // Formats the named i18n template with the given arguments for the request's locale.
        return I18NAPI.get(request).f(templateName, params);
    }
    
     public boolean isPublishOptionEnabledInUI()
    {
        // This and the two following flags default to true here, for subclasses to override.
        return true;
    }
     
     public boolean isMakePublicEnabled()
    {
        return true;
    }
    
     public boolean enableManageWorkspaceAdmins()
    {
        return true;
    }
     
     public JSONArray getTrialAddOns() {
         // A new empty array is returned on each call, so callers may change it without affecting
         // later calls.
         return new JSONArray();     
     }
}
