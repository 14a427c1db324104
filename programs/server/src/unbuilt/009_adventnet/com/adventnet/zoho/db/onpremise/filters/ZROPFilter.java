/*
 * Servlet filter that gates requests on the license state and records user sessions for counting.
 * doFilter first sets the session locale from the user's language or the request, records the
 * session, and may switch the current user using a zrauthkey parameter. It then passes excluded
 * URLs and requests under a stable license down the chain, redirects other non-API pages to a
 * license page, and sends API calls to the report servlet's license-violation handler.
 * totalSessionMap is static and shared by all instances: trackUserSession fills it, and the count
 * methods read and prune it. init must run first, because the URL lists come from its parameters.
 */
package com.adventnet.zoho.db.onpremise.filters;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import javax.servlet.http.HttpSession;

public class ZROPFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(ZROPFilter.class.getName());

    /**
     * Entries come from comma-split init parameters with surrounding spaces kept. They are matched
     * as substrings of the full request URL, so an entry such as "/login" matches any URL that
     * contains it.
     */
    private String[] excludedUrls;
    private String[] notifyLicViolToUrls;

    private static final String REDIRECTTO = "RedirectTo";

    private static final String ADMINREDIRECTURL = "/ZROPSettingsNew.cc#licencetab";
    private static final String NONADMINREDIRECTURL = "/ZROPLicenseViolation.cc";

    private static final String EXCLUDEDURLS = "excludedUrls";
    private static final String NOTIFYLICVIOLURLS = "notifyLicViolUrls";
    private static final String SEPARATOR = ",";

    private static final String MESSAGE = "Message";
    private static final String SHOWPOPOVER = "showPopOver";
    private static final String ISLICENSESTABLE = "isLicenseStable";
    private static final String LICENSESTATE = "licenseState";
    private static final String TRACKSESSION = "TRACKSESSION";
    private static final String JIRA_LIC_LOCK_PAGE = "/zrop/session/JiraPluginLock.html";
    private static final String JIRA_OUTSIDE_IFRAME_PAGE = "/zrop/session/JiraPluginLock.html";

    private boolean trackUserSession= true;
     /**
      * Maps "zuid_ticket" keys to sessions. Being a ConcurrentHashMap, it can be iterated and
      * pruned while other requests add and remove entries without a
      * ConcurrentModificationException.
      */
     public static Map<String, HttpSession> totalSessionMap=new ConcurrentHashMap<>();

     final HashMap matchMap = new HashMap();

    @Override
    public void init(final FilterConfig fc) throws ServletException {

        // Both URL-list parameters must be present, because calling split on a missing value
        // throws NullPointerException and init fails.
        String param = fc.getInitParameter(EXCLUDEDURLS);
        this.excludedUrls = param.split(SEPARATOR);

        param = fc.getInitParameter(NOTIFYLICVIOLURLS);
        this.notifyLicViolToUrls = param.split(SEPARATOR);

        // Tracking defaults to on when TRACKSESSION is absent; any value other than "true"
        // (case-insensitive) turns it off.
        trackUserSession = fc.getInitParameter(TRACKSESSION)!=null?Boolean.parseBoolean( fc.getInitParameter(TRACKSESSION)):true;
    }

    @Override
    @SuppressWarnings({"UseSpecificCatch", "ThrowableResultIgnored"})
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain fc) throws IOException, ServletException {

        Locale locale = null;

        final HttpServletRequest httprequest = (HttpServletRequest) request;
        final User usr = ZAAccountsUtil.getCurrentUser();
        String lang = null;

        if (usr != null) {
            lang = usr.getLanguage();
        }

        if (locale == null && lang != null && !"".equals(lang)) {
            locale = new Locale(lang);
        }

        if (locale == null) {
            // The user's language takes precedence. Otherwise the servlet request supplies a
            // locale from Accept-Language, or the server default when that header is absent.
            locale = request.getLocale();
        }

        // getSession() creates a session when none exists, so every request that passes through
        // here ends up with one.
        final HttpSession session = httprequest.getSession();
        if (locale != null) {
            session.setAttribute("org.apache.struts.action.LOCALE", locale);
        }
        
        String path = httprequest.getRequestURL().toString();
        final HttpServletResponse httpresponse = (HttpServletResponse) response;
        httprequest.getRequestURI();
        
        // Tracking runs before the zrauthkey switch below, so the session is recorded under the
        // user who was current before any switch.
        trackUserSession(httprequest);
        
        // If resolving the key fails, the error is printed and the request continues under the
        // previous user.
        try {
            setCurrentUserForAppFromZRAuthKey(httprequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ZDBUtil.isJIRASW_OP_PLUGIN) {
            //Check if analytics are being accessed inside JIRA Plugin iFrame
            boolean isWorkspace = path.contains("/workspace/");
            boolean isZDBHomeCC = path.contains("/ZDBHome.cc");
            boolean isSettingsPage = path.contains("/ZROPSettingsNew.cc");
            // This check runs before the exclusion and license checks, so in plugin mode even
            // excluded URLs that hit these pages are redirected.
            if((isWorkspace || isZDBHomeCC || isSettingsPage) &&
                !"true".equals(httprequest.getParameter("isjirasw_op_plugin"))){
                LOGGER.log(Level.SEVERE, "Analytics being accessed outside of JIRA PLUGIN iframe.  Redirecting to lock screen as the user tried to access the page: {0}", new Object[]{path});
                httpresponse.sendRedirect(JIRA_OUTSIDE_IFRAME_PAGE);
                return;
            }
        }

        // Excluded URLs are tested first, so they pass through even when the license is not
        // Stable.
        if (isExcludedUrl(path)) {
            fc.doFilter(request, response);
        } else if (ZROPLicense.getInstance().getLicenseState().equals(ZROPLicenseConstants.LicenseState.Stable)) {
            fc.doFilter(request, response);
        } else if (!path.contains("/api/")) { // No I18N
            String redirectURL = null;
            if(ZDBUtil.isJIRASW_OP_PLUGIN){
                redirectURL = JIRA_LIC_LOCK_PAGE;
            }else if (ZDBUtil.isOrgAdminUser() || usr.getUserRole() == 5) {
                redirectURL = ZROPLicense.getInstance().getLicenseState().getAdminUrl();
            } else {
                redirectURL = ZROPLicense.getInstance().getLicenseState().getNonadminUrl();
            }
           httpresponse.sendRedirect(redirectURL);
           return;
        } else {
            try {
                ZDBReportAPIServlet.licenseViolated(httprequest, httpresponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The redirect branch has already returned, so this is reached only for excluded URLs,
        // stable-license requests, or API calls, and it adds headers only when the state is not
        // Stable.
        if (isLicViolToBeNotifiedUrl(path) && !ZROPLicense.getInstance().getLicenseState().equals(ZROPLicenseConstants.LicenseState.Stable)) {

            httpresponse.addHeader(ISLICENSESTABLE, Boolean.toString(false));
            httpresponse.addHeader(LICENSESTATE, ZROPLicense.getInstance().getLicenseState().toString());
            httpresponse.addHeader(MESSAGE, ZROPLicense.getInstance().getLicenseState().getMsgI18NKey());
            httpresponse.addHeader(SHOWPOPOVER, Boolean.toString(ZROPLicense.getInstance().getLicenseState().showPopOver()));
            httpresponse.addHeader(REDIRECTTO, (ZDBUtil.isOrgAdminUser() || usr.getUserRole() == 5) ? ZROPLicense.getInstance().getLicenseState().getAdminUrl() : ZROPLicense.getInstance().getLicenseState().getNonadminUrl());
        }
    }

    /**
     * The user is switched only on the three listed pages and only when the key resolves to a user
     * id; otherwise the current user is unchanged.
     */
    private void setCurrentUserForAppFromZRAuthKey(HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        String key = req.getParam("zrauthkey");
        if(key!=null && (req.getRequestURI().contains("/ZDBDataSheetView.cc") || req.getRequestURI().contains("/workspace/") || req.getRequestURI().contains("/ZDBTableDataAction.ma"))) {
            Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, req);
            if (zuId != null) {
                User user = ZDBZIDUtil.getIamUser(zuId);
                ZAAccountsUtil.setCurrentUser(user);
            }
        }
    }

    @Override
    public void destroy() {
    }

    private boolean isLicViolToBeNotifiedUrl(final String url) {
        return isUrlMatched(url, notifyLicViolToUrls);
    }

    private boolean isExcludedUrl(final String url) {
        return isUrlMatched(url, excludedUrls);
    }

    private boolean isUrlMatched(final String url, final String[] urlSet) {

        // Returns true on the first entry that is a substring of the URL; an empty list returns
        // false.
        for (String weburl : urlSet) {
            if (url.contains(weburl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts sessions accessed within the last 24 hours (86,400,000 ms). Older entries stay in the
     * map while their session is valid and still count toward the total.
     */
    public static int getActiveSessionCount() {
        int activeSessionCount =0;

       for(Map.Entry<String,HttpSession> entry: totalSessionMap.entrySet())
       {
          try {
          // getLastAccessedTime throws IllegalStateException for an invalidated session, so such
          // entries are dropped here instead of being counted.
          if(System.currentTimeMillis()-entry.getValue().getLastAccessedTime()<1000*60*60*24){
           activeSessionCount=activeSessionCount+1;
          }
          } catch (IllegalStateException e) {
           totalSessionMap.remove(entry.getKey(), entry.getValue());
          }
       }
        return activeSessionCount;
    }
    /**
     * The total can include invalidated sessions that have not been pruned yet. Pruning happens
     * only in getActiveSessionCount and when a new key is tracked.
     */
    public static int getTotalSessionCount() {
       return totalSessionMap.size();
    }

    /**
     * Probing each session's last-access time detects invalidated ones. remove(key, value) deletes
     * an entry only if it still maps to that same session, so a session re-added concurrently is
     * kept.
     */
    private static void removeInvalidSessions() {
        for (Map.Entry<String, HttpSession> entry : totalSessionMap.entrySet()) {
            try {
                entry.getValue().getLastAccessedTime();
            } catch (IllegalStateException e) {
                totalSessionMap.remove(entry.getKey(), entry.getValue());
            }
        }
    }

     /**
     * Replaces the placeholder primary administrator mail address of the prepackaged on premise database with the mail address of the actual admin.
     * 
     * @param httprequest 
     */
    private void modifyPrePackagedAdministratorMailId(HttpServletRequest httprequest)
    {
        try {
            User user = ZAAccountsUtil.getCurrentUser();
            if(ZDBUtil.IS_ONPREMISE_BUILD && user != null && user.isOrgAdmin() && "temp@temp.com".equalsIgnoreCase(user.getPrimaryEmail())){
                APIFactoryProvider.getZRGeneralUtil().modifyPrePkgAdministratorMailAddr(httprequest);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void trackUserSession(final HttpServletRequest httprequest) {
         // Runs only when tracking is on and METrackUtil is enabled. Users whose ZUID is excluded
         // by ZROPLicenseUtil are never recorded.
         if(trackUserSession && METrackUtil.isEnabled())
         {
              final String path = httprequest.getRequestURL().toString();
              final User user = ZAAccountsUtil.getCurrentUser();
              
             
              if(path!=null && user!=null && !ZROPLicenseUtil.isExcludedUser(user.getZUID()))
              {

                 // The key combines the ZUID with the current ticket, so one user holding two
                 // tickets produces two entries.
                 final String userSessionId =user.getZUID()+"_"+IAMUtil.getCurrentTicket();
                 

                // Any URL containing "logout" removes this user's entry for the current ticket.
                if(path.contains("logout"))
                {
                 totalSessionMap.remove(userSessionId);
                }
                else if(!totalSessionMap.containsKey(userSessionId))
                 {
                   // Invalid sessions are pruned only when a new key is about to be added;
                   // requests for an already tracked key skip the scan.
                   removeInvalidSessions();
                   totalSessionMap.put(userSessionId,httprequest.getSession());
                 }
              }
         }
    }
}
