/*
 * Runs before each page handler and tags the request for the views: skip-listed and static URIs
 * pass straight through, and all others are sorted by host and path into boolean flags, a tab
 * index and CSRF values, all stored as request attributes. Some requests are redirected here and
 * never reach the chain. init must run first. It fills the two static domain lists and the
 * per-instance nice-URL map from rebranding values and a config file, and puts site-wide settings
 * into servlet context attributes. A failure while tagging is logged and the request still goes
 * down the chain.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.ConfigUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.StaticResUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.config.util.PropertiesUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionFilter implements Filter {

    private static Logger logger = Logger.getLogger(VersionFilter.class.getName());
    /**
     * Exact request URIs, without the query string, that mark a request as marketplace whatever
     * the host. Matching uses List.contains, so a trailing slash or any extra path segment does
     * not match.
     */
    private static final List<String> MP_URLS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("/platform/buyers/index");
        add("/platform/buyers/myProfile");
        add("/platform/buyers/services");
        add("/platform/buyers/products");
        add("/platform/buyers/apps");
        add("/platform/developers/index");
        add("/platform/developers/showPublishService");
        add("/platform/developers/publishService");
        add("/platform/developers/makeDeveloper");
    }});

    public void destroy() {
    }

    private boolean isProduction = false;

    /**
     * Static, so each instance's init writes it and every request on any instance reads it. It
     * stays null unless the rebranding key exists, which is why doFilter checks for null before
     * calling contains.
     */
    private static List crmdomainnameArrList = null;
    /**
     * Filled once in init and then replaced by a read-only view, so every request gets the same
     * map as the NiceUrlPatten attribute.
     */
    private Map niceurlpattenmap = new HashMap();
    private static List intranetdomainnameArrList = null;

    /**
     * The chat flag published here is always false. The IAM host goes into a JVM-wide system
     * property, so it affects the whole process and not just this filter.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        boolean isChatEnabled = false;

        String iamserver = IAMProxy.getIAMServerURL();
        System.setProperty("ZOHOCLIENT_IAM_HOST", iamserver);

        filterConfig.getServletContext().setAttribute("isChatEnabled", isChatEnabled);

        String websiteLink = DataModelConstants.HelpUrlConstants.SCRIPTURL;
        String workspaceLink = "http://workspace.example";

        // Only production sets the image server and production attributes, and the static
        // Util.isProduction switch. Other setups get only the websiteurl attribute.
        if (PropertiesUtil.SASProperties.isProduction()) {
            filterConfig.getServletContext().setAttribute("img_static_server", PropertiesUtil.StaticResource.getImageServer());
            filterConfig.getServletContext().setAttribute("production", true);
            filterConfig.getServletContext().setAttribute("websiteurl", websiteLink);
            isProduction = true;
            Util.isProduction = true;
        } else {
            filterConfig.getServletContext().setAttribute("websiteurl", workspaceLink);
        }

        String imgUrl = BusinessUtil.getRebrandValForKey("importLogo");
        if (imgUrl != null) {
            filterConfig.getServletContext().setAttribute("imgUrl", imgUrl);
        }

        // The value is split on commas and not trimmed, so "a.host, b.host" yields " b.host" with
        // a leading space. That entry can never equal getServerName in doFilter.
        String crmdomainnames = BusinessUtil.getRebrandValForKey("domain.layout1");
        if (crmdomainnames != null) {
            String[] crmdomainnameStrList = crmdomainnames.split(",");
            crmdomainnameArrList = Arrays.asList(crmdomainnameStrList);
            filterConfig.getServletContext().setAttribute("CRM_DOMAINNAME", crmdomainnameArrList);
        }
        String intranetdomainnames = BusinessUtil.getRebrandValForKey("domain.layout2");
        if (intranetdomainnames != null) {
            String[] intranetdomainnameStrList = intranetdomainnames.split(",");
            intranetdomainnameArrList = Arrays.asList(intranetdomainnameStrList);
            filterConfig.getServletContext().setAttribute("INTRANET_DOMAINNAME", intranetdomainnameArrList);
        }
        FileReader freader = null;
        LineNumberReader lnreader = null;
        // Each line containing '=' is split at the first '=' only and both sides are trimmed, so
        // "a = b=c" maps "a" to "b=c". A missing file or a read error is logged and not thrown.
        // The map keeps whatever lines were read before the failure.
        try {
            String urlpattenfilepath = ConfigUtil.getCreatorConfDir() + File.separator;
            String urlpattenfile = urlpattenfilepath + "NiceUrlPatten.txt";
            freader = new FileReader(urlpattenfile);
            lnreader = new LineNumberReader(freader);
            String strLine = null;
            while ((strLine = lnreader.readLine()) != null) {
                if (strLine.indexOf("=") != -1 && !strLine.equals("")) {
                    String[] urlvalues = strLine.split("=", 2);
                    niceurlpattenmap.put(urlvalues[0].trim(), urlvalues[1].trim());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (freader != null) {
                    freader.close();
                }
                if (lnreader != null) {
                    lnreader.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        // The map is wrapped even after a failed load, so init always leaves a non-null, read-only
        // map.
        niceurlpattenmap = Collections.unmodifiableMap(niceurlpattenmap);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

        // Both early exits pass the request on without any of the attributes below. The cast
        // expects an HTTP request.
        if (SpaceUtil.SKIP_URLS.contains(((HttpServletRequest) req).getRequestURI())) {
            chain.doFilter(req, res);
            return;
        }
        if (StaticResUtil.isStaticResourceOrExcludeURI((HttpServletRequest) req)) {
            chain.doFilter(req, res);
            return;
        }

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            String zc_signup = request.getParameter("zc_signup");
            // loginUserZuid is later parsed with Long.parseLong. In the showDeveloperZone branch a
            // null or non-numeric value throws to the outer catch, and the flag attributes are
            // then never set.
            String loginUserZuid = AppCreatorUtil.getLoginUserZuid(request);
            String loginUserDisp = AppCreatorUtil.getLoginUserName(request);
            response.setCharacterEncoding("UTF-8");
            String requestURI = request.getRequestURI();

            String reqSerName = request.getServerName();

            // Hosts are compared exactly and case-sensitively with the configured names.
            if (crmdomainnameArrList != null && crmdomainnameArrList.contains(reqSerName)) {
                request.setAttribute("isCRM", true);
            }
            // isINTRANET is set either by a host match or by a sharedBy parameter equal to one of
            // the two fixed values.
            if (intranetdomainnameArrList != null && intranetdomainnameArrList.contains(reqSerName)) {
                request.setAttribute("isINTRANET", true);
            } else if (request.getParameter("sharedBy") != null && (request.getParameter("sharedBy").equals("ZS_9000500") || request.getParameter("sharedBy").equals("9000500"))) {
                request.setAttribute("isINTRANET", true);
            }

            request.setAttribute("NiceUrlPatten", niceurlpattenmap);

            int tabSelectedIndex = -1;
            boolean isDeveloperZone = false;
            boolean isCreateApp = false;
            boolean isMetaTag = false;
            boolean isSettings = false;
            boolean isGallery = false;
            boolean isPublic = false;
            boolean isHome = false;
            boolean isMarketplace = false;
            
            // The host check is a substring test, so any host with "marketplace." or "mp."
            // anywhere in its name counts. Only the bare root path is redirected. Other paths go
            // on with the marketplace flag set.
            if (reqSerName.contains("marketplace.") || reqSerName.contains("mp.")) {// No I18N
                if (requestURI.equals("/")) {// No I18N
                    response.sendRedirect(AppCreatorUtil.getServerPrefix(request) + "/platform/buyers/index");// No I18N
                    return;
                }
                isMarketplace = true;
            }
            if (MP_URLS.contains(requestURI)) {
                isMarketplace = true;
            }
            // The chain below picks only the first matching branch, so order matters.
            // "/platform/public/showDeveloperInfo" is caught here before the "/platform/public/"
            // branch, so it never gets isPublic or isGallery.
            if (requestURI.contains("/public/showDeveloperInfo")) {
                String ownername = request.getParameter("ownername");
                if (ownername != null && ownername.equals(loginUserDisp)) {
                    isHome = true;
                } else {
                    isDeveloperZone = true;
                }
            } else if (requestURI.contains("/public/requirements") || requestURI.contains("/developers/")) {
                isDeveloperZone = true;
            } else if (requestURI.contains("/home/showDeveloperZone")) {
                isDeveloperZone = true;
                isHome = true;
                // With zc_signup=true, the logged-in user is registered as a developer during this
                // same request.
                if (zc_signup != null && zc_signup.equals("true")) {
                    ApplicationDao dao = ApplicationDao.getInstance();
                    dao.makeDeveloper(Long.parseLong(loginUserZuid), loginUserDisp, true);

                }
            } else if (requestURI.startsWith("/platform/public/") || requestURI.startsWith("/platform/buyers/")) {
                // accessibleApps is a home page whose T&C strip flag falls back to true if the
                // lookup fails. Other public and buyer pages are public with meta tags. Every page
                // here except showAppInfo is flagged as gallery, accessibleApps included.
                if (requestURI.startsWith("/platform/public/accessibleApps")) {
                    isHome = true;
                    boolean showTCStrip = true;
                    try {
                        showTCStrip = Util.showTCStrip(Long.parseLong(loginUserZuid));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                    request.setAttribute("showTCstrip", showTCStrip);
                } else {
                    isPublic = true;
                    isMetaTag = true;
                }
                if (!requestURI.startsWith("/platform/public/showAppInfo")) {
                    isGallery = true;
                }
            } else if (requestURI.startsWith("/platform/home/") || requestURI.startsWith("/newhomepage.do")) {
                isHome = true;
                if (requestURI.startsWith("/platform/home/index") || requestURI.startsWith("/platform/home/createApp") || requestURI.startsWith("/newhomepage.do")) {
                    // The login name zcadmin is sent to the admin page from these entry URIs. The
                    // return skips the chain.
                    if("zcadmin".equals(loginUserDisp)) {
                        response.sendRedirect(AppCreatorUtil.getServerPrefix(request)+"/zcadmin.do");
                        return;
                    }
                    if (requestURI.startsWith("/platform/home/createApp")) {
                        isCreateApp = true;
                    }
                } else if (requestURI.startsWith("/platform/home/settings")) {
                    isSettings = true;
                }
            }
            request.setAttribute("isDeveloperZone", isDeveloperZone);
            request.setAttribute("isCreateApp", isCreateApp);
            request.setAttribute("isMetaTag", isMetaTag);
            request.setAttribute("isSettings", isSettings);
            request.setAttribute("isGallery", isGallery);
            request.setAttribute("isPublic", isPublic);
            request.setAttribute("isHome", isHome);

            String csrfParamName = SecurityUtil.getCSRFParamName(request);
            String csrfToken = SecurityUtil.getCSRFCookie(request);

            request.setAttribute("csrfParamName", csrfParamName);
            request.setAttribute("csrfToken", csrfToken);

            try {
                // A non-null isMarketplace parameter overrides the host and path result.
                // Boolean.valueOf gives true only for "true" in any case, so "yes" turns the flag
                // off. Any exception here is ignored so that tagging continues.
                if (request.getParameter("isMarketplace") != null && request.getParameter("isMarketplace") != "") {
                    isMarketplace = Boolean.valueOf(request.getParameter("isMarketplace"));
                }
            } catch (Exception e) {
            }

            // The order gives public priority, then developer zone, then home. For example,
            // showDeveloperZone sets both isDeveloperZone and isHome and gets tab 3. A request
            // with none of these flags keeps -1.
            if (isPublic) {
                tabSelectedIndex = 2;
            } else if (isDeveloperZone) {
                tabSelectedIndex = 3;
            } else if (isHome) {
                tabSelectedIndex = 1;
            }
            request.setAttribute("tabSelectedIndex", tabSelectedIndex);
            request.setAttribute("isMarketplace", isMarketplace);

            // endsWith lets any prefix match, so "/platform/home/index" qualifies. Settings uses
            // contains, so its sub-pages count as well.
            boolean isNewHomePage = false;
            if (requestURI.endsWith("/home/index")
                    || requestURI.endsWith("/home/createApp")
                    || requestURI.endsWith("/home/support")
                    || requestURI.contains("/home/settings")
                    || requestURI.endsWith("/newhomepage.do")) {
                isNewHomePage = true;
            }
            request.setAttribute("isNewHomePage", isNewHomePage);

            // home.do always redirects: zcadmin goes to the admin page, and everyone else to the
            // dashboard, or to the signup thank-you page if a signup_campaign attribute is already
            // on the request.
            if (requestURI.endsWith("/home.do")) {
                if("zcadmin".equals(loginUserDisp)) {
                    response.sendRedirect(AppCreatorUtil.getServerPrefix(request)+"/zcadmin.do");
                    return;
                }
                String redirectURL = "/userhome/dashboard";
                if (request.getAttribute("signup_campaign") != null) {
                    redirectURL = "/signup-thankyou";
                }
                response.sendRedirect(AppCreatorUtil.getServerPrefix(request) + redirectURL);
                return;
            }
            // viewHome always sends a redirect, so the chain must be skipped.
            if (requestURI.endsWith("/viewhome.do")) {
                viewHome(request, response);
                return;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        chain.doFilter(req, res);
    }

    /**
     * A sharer who views their own shared page, where sharedBy equals the login zuid, is
     * redirected as home.do does. Anyone else goes to the sharer's public developer page, whose
     * owner name is taken from the sharedByDisp request attribute and appended to the query string
     * as given.
     */
    private void viewHome(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String sharedBy = request.getParameter("sharedBy");
        if (sharedBy != null && sharedBy.equals(AppCreatorUtil.getLoginUserZuid(request))) {

            String redirectURL = "/userhome/dashboard";
            if (request.getAttribute("signup_campaign") != null) {
                redirectURL = "/signup-thankyou";
            }
            response.sendRedirect(AppCreatorUtil.getServerPrefix(request) + redirectURL);
        } else {
            response.sendRedirect(AppCreatorUtil.getServerPrefix(request) + "/public/showDeveloperInfo?ownername=" + request.getAttribute("sharedByDisp") + "&showPublicApps=true");// No I18N
        }
    }
}
