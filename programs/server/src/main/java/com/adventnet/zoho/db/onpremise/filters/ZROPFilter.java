/*
 * Servlet filter that sets the session locale, records user sessions and may set the current user
 * from a zrauthkey parameter before it gates each request on license state. Excluded URLs skip the
 * license check. When the license is not Stable, page requests are redirected to an admin or
 * non-admin URL, or to a lock page in the JIRA plugin build, while /api/ requests get a
 * license-violation response; otherwise the chain continues. Afterwards, URLs on the notify list
 * get headers describing a non-stable license. A static concurrent session map, shared by all
 * instances, backs the active and total session counts.
 */
package com.adventnet.zoho.db.onpremise.filters;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.clientapi.CustomChart.ZACustomChartUtil;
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
	 * Filled in init from comma-separated init parameters; each entry is matched as a substring of
	 * the full request URL.
	 */
	private String[] excludedUrls;
	private String[] notifyLicViolToUrls;
	
	private static final String REDIRECTTO          = "RedirectTo";
	private static final String ADMINREDIRECTURL    = "/ZROPSettingsNew.cc#licencetab";
	private static final String NONADMINREDIRECTURL = "/ZROPLicenseViolation.cc";
	private static final String EXCLUDEDURLS        = "excludedUrls";
	private static final String NOTIFYLICVIOLURLS   = "notifyLicViolUrls";
	private static final String SEPARATOR           = ",";
	private static final String MESSAGE             = "Message";
	private static final String SHOWPOPOVER         = "showPopOver";
	private static final String ISLICENSESTABLE     = "isLicenseStable";
	private static final String LICENSESTATE        = "licenseState";
	private static final String TRACKSESSION        = "TRACKSESSION";
	
	private static final String JIRA_LIC_LOCK_PAGE = "/zrop/session/JiraPluginLock.html";
	private static final String JIRA_OUTSIDE_IFRAME_PAGE = "/zrop/session/JiraPluginLock.html";
	
	/**
	 * Stays true unless the TRACKSESSION init parameter is present and does not parse as "true"
	 * (case-insensitive).
	 */
	private boolean trackUserSession = true; //For user session tracking
	/**
	 * Keys are ZUID + "_" + current ticket. Entries whose session has been invalidated are pruned
	 * lazily when a getter touches them.
	 */
	public static Map<String, HttpSession> totalSessionMap = new ConcurrentHashMap<> (); //For user session tracking
	
	final HashMap matchMap = new HashMap();
	@Override
	public void init(FilterConfig fc) throws ServletException {
		final String params = fc.getInitParameter(EXCLUDEDURLS);
		// Split on commas with no trimming, so "a, b" yields "a" and " b" with its leading space
		// kept.
		excludedUrls = params.split(SEPARATOR);
		final String params1 = fc.getInitParameter(NOTIFYLICVIOLURLS);
		notifyLicViolToUrls = params1.split(SEPARATOR);
		
		trackUserSession = (fc.getInitParameter(TRACKSESSION) != null) ? Boolean.parseBoolean(fc.getInitParameter(TRACKSESSION)) : true;
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain fc)
			throws IOException, ServletException {
		final HttpServletRequest httprequest = (HttpServletRequest) request;
		
		Locale locale = null;
        String lang = null;
        
        // The user's language, when non-empty (e.g. "fr" gives new Locale("fr")), takes precedence
        // over the request locale.
        final User usr = ZAAccountsUtil.getCurrentUser();
        if(usr!=null)
        {
            lang = usr.getLanguage( );
        }
        if (locale == null && lang != null && !"".equals(lang))
        {
            locale = new Locale(lang);
        }
        if(locale == null)
        {
            locale = request.getLocale();
        }
    	// getSession() creates a session when none exists, so the locale attribute can always be
    	// stored.
    	final HttpSession session = httprequest.getSession();
        if (locale != null)
        {
            session.setAttribute("org.apache.struts.action.LOCALE", locale);
        }

		// This is the whole URL including scheme and host, so every substring match below applies
		// to all of it.
		final String path = httprequest.getRequestURL().toString();
		final HttpServletResponse httpresponse = (HttpServletResponse) response;
		httprequest.getRequestURI();
		// Tracking runs before the zrauthkey user is set, so a user established only from
		// zrauthkey is not tracked on this request.
		trackUserSession(httprequest);
        try{
        	// Errors are printed and the request goes on without the zrauthkey user.
        	setCurrentUserForAppFromZRAuthKey(httprequest);
        }catch (Exception e) {
			e.printStackTrace();
		}
        final ZDBRequest req = new ZDBRequestHttpImpl(httprequest); 
        if(req.getZDBAction().equals("createCustomChart.jsp")){
        	ZACustomChartUtil.getFilesSrcAndAppendInReqAttributes(req);
        }
        
		// In the JIRA plugin build, workspace, home and settings pages without
		// isjirasw_op_plugin=true are locked before any exclusion or license check.
		if(ZDBUtil.isJIRASW_OP_PLUGIN && (path.contains("/workspace/") || path.contains("/ZDBHome.cc") || path.contains("/ZROPSettingsNew.cc")) && !"true".equals(httprequest.getParameter("isjirasw_op_plugin"))) { //Plugin being accessed outside of Iframe
			LOGGER.log(Level.SEVERE, "Analytics being accessed outside of JIRA PLUGIN iframe.  Redirecting to lock screen as the user tried to access the page: {0}", new Object[]{path});
			httpresponse.sendRedirect(JIRA_LIC_LOCK_PAGE);
			return;
		}
		if (isExcludedUrl(path)) {
			fc.doFilter(request, response);
		} else if (!ZROPLicense.getInstance().getLicenseState().equals(ZROPLicenseConstants.LicenseState.Stable)) {
			// Page requests are redirected; /api/ requests get licenseViolated's response and
			// never reach the chain.
			if (!path.contains("/api/")) {
				final String redirectURL;
				if(ZDBUtil.isJIRASW_OP_PLUGIN) {
				 redirectURL = JIRA_LIC_LOCK_PAGE;
				} else if(ZDBUtil.isOrgAdminUser() || usr.getUserRole() == 5) {
				 redirectURL = ZROPLicense.getInstance().getLicenseState().getAdminUrl();
				} else {
				 redirectURL = ZROPLicense.getInstance().getLicenseState().getNonadminUrl();
				}
				httpresponse.sendRedirect(redirectURL);
				return;
			} else {
				try {
					// Exceptions are printed, and the request still does not continue down the
					// chain.
					ZDBReportAPIServlet.licenseViolated(httprequest, httpresponse);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			fc.doFilter(request, response);
		}
		// Runs after the chain or the violation response, so headers are added only for
		// notify-list URLs while the license is non-stable.
		if (isLicViolToBeNotifiedUrl(path)
				&& !ZROPLicense.getInstance().getLicenseState().equals(ZROPLicenseConstants.LicenseState.Stable)) {
			httpresponse.addHeader(ISLICENSESTABLE, Boolean.toString(false));
			httpresponse.addHeader(LICENSESTATE, ZROPLicense.getInstance().getLicenseState().toString());
			httpresponse.addHeader(MESSAGE, ZROPLicense.getInstance().getLicenseState().getMsgI18NKey());
			httpresponse.addHeader(SHOWPOPOVER,
					Boolean.toString(ZROPLicense.getInstance().getLicenseState().showPopOver()));
			// This uses the same admin or non-admin rule as the redirect above.
			httpresponse.addHeader(REDIRECTTO,
					ZDBUtil.isOrgAdminUser() || usr.getUserRole() == 5
							? ZROPLicense.getInstance().getLicenseState().getAdminUrl()
							: ZROPLicense.getInstance().getLicenseState().getNonadminUrl());
		}
	}

	/***
	 * Sets the current user context from the zrauthkey request parameter
	 * for workspace and data sheet view requests.
	 */
	private void setCurrentUserForAppFromZRAuthKey(final HttpServletRequest request) throws Exception{
		// The current user changes only on the three URI patterns with a zrauthkey present; a null
		// zuId leaves it as it was.
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		final String key = req.getParam("zrauthkey");
		if(key != null && (req.getRequestURI().contains("/ZDBDataSheetView.cc") || 
				req.getRequestURI().contains("/workspace/") || req.getRequestURI().contains("/ZDBTableDataAction.ma"))){
			final Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, req);
			if(zuId != null){
				final User user = ZDBZIDUtil.getIamUser(zuId);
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
		for (final String weburl : urlSet) {
			if (url.contains(weburl)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts sessions accessed within the last 24 hours (86,400,000 ms). Invalidated sessions
	 * throw IllegalStateException from getLastAccessedTime and are removed while iterating, which
	 * ConcurrentHashMap permits.
	 */
	public static int getActiveSessionCount() {
		int activeSessionCount = 0;
		for (Map.Entry<String, HttpSession> entry : totalSessionMap.entrySet()) { 
			try {
				if ((System.currentTimeMillis() - entry.getValue().getLastAccessedTime()) < (24 * 60 * 60 * 1000)) {  activeSessionCount++;  }
			} catch (IllegalStateException e) {
				totalSessionMap.remove(entry.getKey(), entry.getValue());
			}
		}
		return activeSessionCount;
	}
	
	/**
	 * The total includes invalidated sessions that no getter has pruned yet.
	 */
	public static int getTotalSessionCount() {
		return totalSessionMap.size();
	}
	
	/**
	 * Touching getLastAccessedTime is only a probe for invalidation; the value is discarded.
	 */
	private static void removeInvalidatedSessions() {
		for (Map.Entry<String, HttpSession> entry : totalSessionMap.entrySet()) {
			try {
				entry.getValue().getLastAccessedTime();
			} catch (IllegalStateException e) {
				totalSessionMap.remove(entry.getKey(), entry.getValue());
			}
		}
	}
	
	private void modifyPrePackagedAdministratorMailId(HttpServletRequest httprequest) {
		try {
			final User user = ZAAccountsUtil.getCurrentUser();
			if(ZDBUtil.IS_ONPREMISE_BUILD && user != null && user.isOrgAdmin() && "temp@temp.com".equalsIgnoreCase(user.getPrimaryEmail())){
				APIFactoryProvider.getZRGeneralUtil().modifyPrePkgAdministratorMailAddr(httprequest);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	
	private void trackUserSession(HttpServletRequest httprequest) {
		// Tracking is skipped when it is disabled, when METrack is off, when there is no user, or
		// when the user is excluded.
		if (!(trackUserSession && METrackUtil.isEnabled())) {
			return;
		}
		final String path = httprequest.getRequestURL().toString();
		final User user = ZAAccountsUtil.getCurrentUser();
		if (path == null || user == null || ZROPLicenseUtil.isExcludedUser(user.getZUID()) ) {
			return;
		}
		String userSessionId = user.getZUID() +"_"+IAMUtil.getCurrentTicket();
		// Any URL containing "logout" drops the key. A new key first prunes dead sessions, and an
		// existing key keeps its first stored session.
		if (path.contains("logout")) {
			totalSessionMap.remove(userSessionId);
		} else if (!totalSessionMap.containsKey(userSessionId)) {
			removeInvalidatedSessions();
			totalSessionMap.putIfAbsent(userSessionId, httprequest.getSession());
		}
	}
}
