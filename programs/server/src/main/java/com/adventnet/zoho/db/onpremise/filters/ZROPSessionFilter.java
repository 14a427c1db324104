/*
 * Enforces a per-user limit on concurrent signed-in sessions and a licensed seat count for
 * anonymous viewers of published views. Each request first sets thread-local client flags, then
 * registers or removes the caller's token-pair cookie in the shared static maps held here and in
 * OneAuthUtil. Unauthenticated published-view requests go through an IP rule and a guest-seat
 * check. Tokens listed in invalidTickets get a logout redirect; users whose web or Android token
 * list exceeds the limit pass with warning headers, trigger an automatic logout, or are redirected
 * to the session settings tab. The client flags must be set before trackUserSession reads them,
 * and toLockPage tells doFilter that a redirect was already sent.
 */
package com.adventnet.zoho.db.onpremise.filters;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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

public class ZROPSessionFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(ZROPSessionFilter.class.getName());

    public static Map<String, String> totalSessionMap = new HashMap<String, String>();

	/** The current request's auth token and device key (one filter instance serves all requests at once). */
	public static final ThreadLocal<String> authToken = new ThreadLocal<String>();
	/**
	 * Set from the token-pair cookie near the start of each doFilter call and never cleared here,
	 * so between requests it holds the thread's last value.
	 */
	public static final ThreadLocal<String> deviceKey = new ThreadLocal<String>();

    /**
     * Read once at class load; a token list larger than this triggers the violation path, while
     * new tokens are admitted to allowedTickets only while the list holds fewer than this many.
     */
    private static final int SESSIONLIMIT = AppResources.getInteger("zdb.session.limit");
    /**
     * Sent as the Message response header whenever the sessionStable header is set to false.
     */
    public static final String SESSIONVIOLATEDMSG = "zrop.session.limit.js.violated";
    private static final String REDIRECTSESSIONURL = "/ZROPSettingsNew.cc#sessiontab";

    /**
     * Init parameter whose value is a comma-separated list of URL substrings that bypass session
     * tracking and the limit redirect.
     */
    private static final String EXCLUDEDURLS = "excludedUrls";

    /**
     * Stays null when the init parameter is absent; each use checks for null before matching.
     */
    private String[] excludedUrls = null;

    private static final String SEPARATOR = ",";
    /**
     * True only when the app-user-agent header equals a fixed value, ignoring case; native-app
     * requests bypass the limit redirect and are always admitted to allowedTickets.
     */
    public static final ThreadLocal<Boolean> nativeApp = ThreadLocal.withInitial(() -> false);
	public static final ThreadLocal<Boolean> isAndriodApp = ThreadLocal.withInitial(() -> false);
	public static final ThreadLocal<Boolean> isIOSApp = ThreadLocal.withInitial(() -> false);
    /**
     * Set to true by trackPublishUsers after it sends a redirect; doFilter resets it per request
     * and, when it is true on the under-limit path, returns without calling the chain.
     */
    private static final ThreadLocal<Boolean> toLockPage = ThreadLocal.withInitial(() -> false);

    /**
     * Keyed by the user's ZUID as a string; the values are token-pair cookies admitted while under
     * the limit. A concurrent map and copy-on-write lists are used because one filter serves all
     * threads.
     */
    public static Map<String, List<String>> allowedTickets = new ConcurrentHashMap<String, List<String>>();

    /**
     * Tokens whose logout URL was seen in trackUserSession; nothing here removes them, so every
     * later request that carries one is sent to logout.
     */
    public static List<String> invalidTickets = new CopyOnWriteArrayList<String>();

    /**
     * Entries are split on commas without trimming, so "a.jsp, b.jsp" yields " b.jsp" with a
     * leading space as the second substring.
     */
    public void init(FilterConfig fc) throws ServletException {
        String params = fc.getInitParameter(EXCLUDEDURLS);
        if (params != null) {
            excludedUrls = params.split(SEPARATOR);
        }
        OneAuthUtil.initialze();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {

        HttpServletRequest httprequest = (HttpServletRequest) request;
        HttpServletResponse httpresponse = (HttpServletResponse) response;

        String path = httprequest.getRequestURL().toString();

        StringBuilder logoutUrl = new StringBuilder();

        // Null for anonymous requests; each user-specific step below checks for null first.
        User user = ZAAccountsUtil.getCurrentUser();

        // Must run before trackUserSession, which reads isAndriodApp to choose between the Android
        // and web device lists.
        isRequestFromNatvieApp(httprequest);

        trackUserSession(httprequest, user);
		String deviceKey = IAMUtil.GET_TOKENPAIR_COOKIE(httprequest);
		ZROPSessionFilter.deviceKey.set(deviceKey);
		// Thread-locals outlive a request on pooled threads, so the lock flag is cleared before
		// trackPublishUsers may set it.
		toLockPage.set(false);

        try{
            // Only anonymous visitors of a published view, or of a slide that needs no login, are
            // counted as guests; any failure is logged and the request goes on.
            if(OneAuthUtil.isPublishView(httprequest) || (request.getParameter("SLIDEID")!=null && !ZDBSlideshow.needsLogin(new ZDBRequestHttpImpl((HttpServletRequest) request)))){
            if(user==null)
            trackPublishUsers(request, response);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while checking for publish session");
        }

        // An invalidated token from a non-excluded user is sent to logout, except on the login and
        // logout pages themselves, which would otherwise redirect to themselves in a loop.
        if (httprequest != null && invalidTickets.contains(deviceKey) && user != null && !ZROPLicenseUtil.isExcludedUser(user.getZUID())) {
			if (path.indexOf("/logout.jsp") == -1 && path.indexOf("/login.jsp") == -1) {
				try {
                    // On-premise builds prefix the configured redirect path with the server path;
                    // if the property is missing, serviceurl is left empty.
                    String reportsUrl = ZDBUtil.IS_ONPREMISE_BUILD ? ZDBUtil.getServerPath(new ZDBRequestHttpImpl(httprequest)) : "";
					String seriveUrl = AppResources.getProperty("zdb.logout.redirect.url") != null ? (reportsUrl + AppResources.getProperty("zdb.logout.redirect.url")) : "";
					logoutUrl.append("/login/logout.jsp?serviceurl=").append(seriveUrl);
					if(!httpresponse.isCommitted()) {
                   		httpresponse.sendRedirect(logoutUrl.toString());
                   	}
					// Returns even when the response was already committed, so the chain is not
					// called; an exception instead falls through to the checks below.
					return;
					
				} catch (Exception e) {
					LOGGER.severe("Error in OneAutFilter" + e.getMessage());
					e.printStackTrace();
				}
			}
		}

        // To check whether the current session exceeds the session count
        if(user != null&&((OneAuthUtil.deviceUserMap.get("web client") != null && OneAuthUtil.deviceUserMap.get("web client").get(String.valueOf(user.getZUID())) != null && OneAuthUtil.deviceUserMap.get("web client").get(String.valueOf(user.getZUID())).size() > SESSIONLIMIT) ||(isAndriodApp.get()&&(OneAuthUtil.deviceUserMap.get("Android App") != null && OneAuthUtil.deviceUserMap.get("Android App").get(String.valueOf(user.getZUID())) != null && OneAuthUtil.deviceUserMap.get("Android App").get(String.valueOf(user.getZUID())).size() > SESSIONLIMIT)))) {
                // Reached when the user's web-client list, or on Android the Android list, holds
                // more than SESSIONLIMIT tokens; with a limit of 3, a fourth token enters here.
                // Excluded URLs and tokens already in allowedTickets still pass through the chain.
                if ((excludedUrls != null && isExcludedUrl(path)) || (allowedTickets.get(String.valueOf(user.getZUID())) != null && allowedTickets.get(String.valueOf(user.getZUID())).contains(deviceKey))) {
					// The warning headers are added only for an excluded URL whose token is not
					// admitted while the user's list exists, and only when automatic logout is
					// off.
					if (allowedTickets.get(String.valueOf(user.getZUID())) != null && !allowedTickets.get(String.valueOf(user.getZUID())).contains(deviceKey)) {
						if(!ZDBUtil.SESSION_LOGOUT_AUTO){
                        httpresponse.setHeader("sessionStable", "false");
                        httpresponse.setHeader("Message", SESSIONVIOLATEDMSG);
						}
                    }
                    fc.doFilter(request, response);
                } else {
					// With automatic logout or a native app, OneAuthUtil.logout is called with the
					// limit unless this token is already invalid; the request proceeds either way.
					if(ZDBUtil.SESSION_LOGOUT_AUTO || nativeApp.get()){
						if(invalidTickets.contains(deviceKey)){
							fc.doFilter(request, response);
						} else {
							OneAuthUtil.logout(SESSIONLIMIT);
							fc.doFilter(request, response);
						}
					} else {
                    // Otherwise the user is redirected to the session settings tab; if the
                    // response is already committed, the code falls through and continues the
                    // chain.
                    if (!httpresponse.isCommitted()) {
                        httpresponse.setHeader("sessionStable", "false");
                        httpresponse.setHeader("Message", SESSIONVIOLATEDMSG);
                        httpresponse.sendRedirect(REDIRECTSESSIONURL);

                        return;
                    }

                    if (allowedTickets.get(String.valueOf(user.getZUID())) == null || !allowedTickets.get(String.valueOf(user.getZUID())).contains(deviceKey)) {
                        httpresponse.setHeader("sessionStable", "false");
                        httpresponse.setHeader("Message", SESSIONVIOLATEDMSG);
                    }
					fc.doFilter(request, response);
				}
                }
        } 
		else {
			// Under the limit, a non-excluded user's token is admitted if it is neither already
			// admitted nor invalid. With a limit of 2 and list [a, b], token c from a web client
			// is not added, but it is added for a native app.
			if(user !=null && httprequest.getSession()!=null && !ZROPLicenseUtil.isExcludedUser(user.getZUID()) && ((allowedTickets.get(String.valueOf(user.getZUID())) == null || !(allowedTickets.get(String.valueOf(user.getZUID()))).contains(deviceKey)) && (!invalidTickets.contains(deviceKey)))){
				// A new list is created when the user has none; put stores it, and for an existing
				// list it stores the same object again.
				List<String> allowedTicketList= allowedTickets.get(String.valueOf(user.getZUID())) != null ? allowedTickets.get(String.valueOf(user.getZUID())) : new CopyOnWriteArrayList<String>();
				if (!(allowedTicketList.size() >= SESSIONLIMIT) || nativeApp.get() ) {
					allowedTicketList.add(deviceKey);
					allowedTickets.put(String.valueOf(user.getZUID()),allowedTicketList);
				}
			}
			// trackPublishUsers has already redirected, so continuing the chain would write to a
			// redirected response.
			if(toLockPage.get()) {
				return;
			}
            fc.doFilter(request, response);
        }
    }

    /**
     * The iOS flag is the native-app header without "Android" or "android" in the User-Agent;
     * Android needs either spelling plus a fixed app token. Exceptions are logged, and flags not
     * yet set keep their previous values.
     */
    private void isRequestFromNatvieApp(HttpServletRequest httprequest) {
		try {
			nativeApp.set((httprequest != null) && (httprequest.getHeader("app-user-agent") != null) && (httprequest.getHeader("app-user-agent").equalsIgnoreCase("ZROP_iPad_v1.0")));
			String userAgent = httprequest.getHeader("User-Agent") != null ? httprequest.getHeader("User-Agent") : "";
			isAndriodApp.set((userAgent.contains("Android")|| userAgent.contains("android")) && userAgent.contains("ZohoReports/1.0"));
			isIOSApp.set(nativeApp.get() && (!userAgent.contains("Android") && !userAgent.contains("android")));
		} catch (Exception e) {
			LOGGER.severe("Error in isRequestFromNatvieApp" + e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Splits the Cookie header on ';' and loads each piece as a Properties line, so
	 * "IAMAUTHTOKEN=xyz" becomes a key and value, and leading spaces are skipped. A later
	 * duplicate cookie overwrites an earlier one; null is returned when there is no Cookie header
	 * or no such cookie.
	 */
	private String getAuthtoken(HttpServletRequest httprequest) {
		Properties p = new Properties();
		String str = httprequest.getHeader("cookie");
		if (str != null && str.split(";") != null) {
			List<String> cookieList = Arrays.asList(str.split(";"));
			for (String s : cookieList) {
				try {
					p.load(new StringReader(s));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return p.getProperty("IAMAUTHTOKEN");
		}
		return null;
	}


    /**
     * Takes a millisecond timestamp string and returns true when more than 122000 ms have passed;
     * a value of now minus 130000 gives true. Long.parseLong throws on null or non-numeric input.
     */
    private boolean isSessionNotActive(String oldestSessionTime) {
        long currentTime = System.currentTimeMillis();
        long timeDuration = currentTime - Long.parseLong(oldestSessionTime);

        if (timeDuration > 122000)
            return true;
        else
            return false;
    }

    /**
     * Runs in two phases, an IP restriction taken from the encrypted criteria and then a
     * guest-seat check against the publish-user license.
     */
    private void trackPublishUsers(ServletRequest request, ServletResponse response) {
        HttpServletRequest httprequest = (HttpServletRequest) request;
        HttpServletResponse httpresponse = (HttpServletResponse) response;
       ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest)request,false);
        try {
            long curTime = System.currentTimeMillis();
            // A missing RSCONFIG throws, and the catch below logs it; the seat check still runs.
            String rsConfig = req.getRequiredParam("RSCONFIG");
            Boolean isNewEncryption = req.getBooleanParam("NEW_ENCRYPTION", false);//No I18N
            String[] det = ZDBSecurityAPI.getRSConfigDet(rsConfig, curTime, isNewEncryption);

            if(req.getParam("ZOHO_CRITERIA") != null) {
                String decCriteria = ZDBSecurityAPI.getDecryptedCriteria(det,req.getParam("ZOHO_CRITERIA"),true);
                // Exactly two ';' parts means the second part carries an IP rule. The substring
                // starts at the prefix length, 14, plus 1, which is index 15, and the rest must
                // equal the remote address exactly.
                String[] crit = decCriteria.split(";");
                if(crit.length == 2) {
                    decCriteria = crit[0];
                    String ipCondition = crit[1];
                    String allowedIP = ipCondition.substring("ALLOW_FROM_IP=".length()+1);
                    String remoteIP = ((ZDBRequestHttpImpl)req).request.getRemoteAddr();
                    if(!allowedIP.equals(remoteIP))
                    {
                    LOGGER.log(Level.SEVERE,"IPADDRESS MISMATCH.  The requestor IP {0} is not allowed to access this view", new Object[]{remoteIP});//No I18N
                   httpresponse.sendRedirect(req.getReportsContextName()+"/zrop/session/IPRestricted.jsp");//No I18N
                   // Tells doFilter that a redirect was sent, so the chain is skipped.
                   toLockPage.set(true);
                   return ;
                    }
                }
            }
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"Cannot redirect to publish user page : {0}",new Object[]{e.getMessage()});
        }

        // Without a publish-user license, the visitor is redirected to the login page at the end
        // of this method.
        if (ZROPLicenseUtil.isPublishUserLicense()) {
            String sessionID = httprequest.getSession().getId();
            // Identifies a guest across server sessions; when missing, it is created from the
            // current session id with a max-age of 31536000 seconds, one year.
            String publishUserSessionid = SecurityUtil.getCookie(httprequest, "PUBLISH_USER_SESSIONID");
            try{
                // A failure here is logged and ignored, so the seat counts are still read.
                this.invalidateOldSession();
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception while invalidate 2 minutes old session",e);
            }
            long allowedGuestCount = ((ZROPLicense.ZROPLicenseCategory) ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getLicenseCount();
            long currentGuestCount = ((ZROPLicense.ZROPLicenseCategory) ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getUsedCount();
            if (publishUserSessionid == null) {
                IAMUtil.addCookie(httpresponse, "PUBLISH_USER_SESSIONID", sessionID, null, 31536000, true, true, false, -1L);
                publishUserSessionid = sessionID;
            }
            // A new guest is saved only while seats remain; with 5 allowed and 5 used, the visitor
            // is sent to the no-seats page with the original URL in the fragment.
            if (!publishSessionAlreadyTracked(publishUserSessionid)) {
                if (allowedGuestCount <= currentGuestCount) {
                    try {
                        String dashboardUrl = ZDBUtil.getZROPServerPath(httprequest) + httprequest.getRequestURI() + (httprequest.getQueryString() != null ? ("?" + httprequest.getQueryString()) : "");//No I18N
                        toLockPage.set(true);
                        httpresponse.sendRedirect(req.getReportsContextName()+"/zrop/session/cvNoSeats.jsp#" + dashboardUrl);//No I18N
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Cannot redirect to publish user lockout page" + e.getMessage());//No I18N
                        e.printStackTrace();
                    }
                    return;

                } else {
                    OneAuthUtil.saveSessionDetails(httprequest,null);
                }
            } else {
                // A known guest is locked out only when seats are full and its stored time is more
                // than 122 s old; otherwise it is marked valid and its stored time is set to now.
                String sessionCreatedTime = null ;
               try{
                    String sessionCreatedTimeQuery = SQLQueryAPI.getSQLString("GetSessionCreatedTime",new Object[][]{{"SESSIONID",publishUserSessionid}});//No I18N
                    Object[] currentSessionDetails = SQLQueryAPI.getFirstResultAsArray(sessionCreatedTimeQuery,AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    sessionCreatedTime = (String)currentSessionDetails[0];
                }catch(Exception e){
                   LOGGER.log(Level.WARNING,"Problem while retrieving the created time of the current Session {0}",e.getMessage());//No I18N
               }
                if (allowedGuestCount <= currentGuestCount && isSessionNotActive(sessionCreatedTime)) {
                    try {
                        OneAuthUtil.setSessionValidityStatus(false, publishUserSessionid);
                        String dashboardUrl = ZDBUtil.getZROPServerPath(httprequest) + httprequest.getRequestURI() + (httprequest.getQueryString() != null ? ("?" + httprequest.getQueryString()) : "");//No I18N
                        toLockPage.set(true);
                        httpresponse.sendRedirect(req.getReportsContextName()+"/zrop/session/cvNoSeats.jsp#" + dashboardUrl);//No I18N
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Cannot redirect to publish user lockout page {0}", e.getMessage());//No I18N
                    }
                    return;
                }
                try {
                    OneAuthUtil.setSessionValidityStatus(true, publishUserSessionid);
                    OneAuthUtil.updateSessionCreatedTime(System.currentTimeMillis(),publishUserSessionid);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Cannot update the last accessed time of a  publish url {0}", e.getMessage());//No I18N
                }
            }
        } else {
            // toLockPage is not set on this path, so doFilter still continues the chain after this
            // redirect.
            try {
                httpresponse.sendRedirect(req.getReportsContextName()+"/login/login.jsp");//No I18N
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot redirect to login page when accessing publish url with no publish license" + e.getMessage());//No I18N
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the query yields a non-empty session id; any failure counts as
     * untracked, so the caller treats the visitor as a new guest.
     */
    private boolean publishSessionAlreadyTracked(String sessionID) {
        String sessionPresenceCheckQuery = null;
        try {
            sessionPresenceCheckQuery = SQLQueryAPI.getSQLString("GetPublishUserSession", new Object[][]{{"SESSIONID", sessionID}});
            String matchedSessionID = (String) SQLQueryAPI.getFirstValue(sessionPresenceCheckQuery,AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            if (matchedSessionID == null || matchedSessionID.isEmpty() || matchedSessionID.length()<=0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
    *  This method is called to invalidate older session from the session table.
    * */
   public void invalidateOldSession() throws Exception{
      // Each ticket in the query's first column is marked invalid through
      // setSessionValidityStatus(false); exceptions propagate to trackPublishUsers, which logs
      // them.
      Long curTime = System.currentTimeMillis()+(120000/10);
       String getOlderSessionTicketQuery = SQLQueryAPI.getSQLString("ZROPGetOldPUserSessions");//No I18N
        List oldSessionTickets  = SQLQueryAPI.getAsList(getOlderSessionTicketQuery,1,AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        for(Object ticket : oldSessionTickets){
            OneAuthUtil.setSessionValidityStatus(false,String.valueOf(ticket));
        }
    }

    public void destroy() {
    }

    /**
     * Only meaningful when excludedUrls is non-null; callers check that first.
     */
    private boolean isExcludedUrl(String url) {
        return isUrlMatched(url, excludedUrls);
    }

    /**
     * Uses substring matching and returns on the first hit, so "/api/" matches any URL containing
     * it, and an empty entry from ",," matches every URL.
     */
    private boolean isUrlMatched(String url, String[] urlSet) {
        for (String weburl : urlSet) {
            if (url.contains(weburl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips anonymous requests, excluded users and excluded URLs. A logout URL removes the token
     * everywhere; any other URL saves session details for a token not yet known for this session.
     */
    private void trackUserSession(HttpServletRequest httprequest, User user) {
		String device = (isAndriodApp.get()) ? "Android App" : "web client";
		String path = httprequest.getRequestURL().toString();
        // getSession() creates a session when none exists, so every request passing through here
        // gets one, anonymous ones included.
        HttpSession session = httprequest.getSession();
        String sessionId = session.getId();
        String zuId = user != null ? String.valueOf(user.getZUID()) : "";
        if (path != null && user != null && !ZROPLicenseUtil.isExcludedUser(user.getZUID()) && (excludedUrls == null || !isExcludedUrl(path))) {
			// Set only for tracked users, so other requests keep the thread's previous value.
			authToken.set(getAuthtoken(httprequest));
			String deviceKey = IAMUtil.GET_TOKENPAIR_COOKIE(httprequest);
			// Drops the token from allowedTickets, the device map and the user map, marks it
			// invalid, and deletes it from the database.
			if (path.contains("logout")) {
				if(allowedTickets.get(String.valueOf(user.getZUID()))!= null){
						allowedTickets.get(String.valueOf(user.getZUID())).remove(deviceKey);
				}
				invalidTickets.add(deviceKey);
				if((OneAuthUtil.deviceUserMap != null && OneAuthUtil.deviceUserMap.get(device) != null && OneAuthUtil.deviceUserMap.get(device).get(zuId) != null)){
					OneAuthUtil.deviceUserMap.get(device).get(zuId).remove(deviceKey);
				}
				if ((OneAuthUtil.userMap != null && OneAuthUtil.userMap.get(zuId) != null)) {
					OneAuthUtil.userMap.get(zuId).remove(deviceKey);
				}
				OneAuthUtil.removeTicketFromDB(deviceKey);
			} else {
				// True when the user has no tokens for this device, when userMap lacks this token,
				// or when the token's stored session ids do not contain the current session id.
				if ((OneAuthUtil.deviceUserMap.get(device) == null || OneAuthUtil.deviceUserMap.get(device).get(zuId) == null || OneAuthUtil.deviceUserMap.get(device).get(zuId).isEmpty()) || (OneAuthUtil.userMap.get(zuId) == null || OneAuthUtil.userMap.get(zuId).get(deviceKey) == null ) || ((OneAuthUtil.userMap.get(zuId) != null && OneAuthUtil.userMap.get(zuId).get(deviceKey) != null && !((OneAuthUtil.userMap.get(zuId)).get(deviceKey).getSessionId().contains(sessionId)))) ) {
					if(deviceKey != null && !invalidTickets.contains(deviceKey)) {
						// Saving is skipped for tokens already admitted or already in the device
						// list, which also excludes null and invalidated tokens.
						if ((!(allowedTickets.get(String.valueOf(user.getZUID()))!= null && allowedTickets.get(String.valueOf(user.getZUID())).contains(deviceKey))) && (!(OneAuthUtil.deviceUserMap.get(device) != null && OneAuthUtil.deviceUserMap.get(device).get(zuId) != null && (OneAuthUtil.deviceUserMap.get(device).get(zuId)).contains(deviceKey)))) {
							OneAuthUtil.saveSessionDetails(httprequest, deviceKey);
						}
					}
				}
			}
		}
	}
}
