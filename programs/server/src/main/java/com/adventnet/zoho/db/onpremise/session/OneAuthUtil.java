/*
 * Tracks logged-in user sessions in static in-memory maps and in database tables, and ends them on
 * logout. saveSessionDetails turns the request's User-Agent and forwarding headers into a Session.
 * It files that Session under the user's ZUID and device key in userMap, and under the device type
 * in deviceUserMap, then writes a mapping row and a details row. getAllSessionDetails rebuilds the
 * same maps from the database and seeds ZROPSessionFilter.allowedTickets up to the session limit.
 * The logout overloads clear one ticket from the identity layer, the database, both maps and the
 * filter's lists, while the bulk methods collect tickets and loop over single logout. Anonymous
 * publish-view sessions skip the maps and are stored only in the database, under user id -20.
 */
package com.adventnet.zoho.db.onpremise.session;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.filters.ZROPSessionFilter;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.me.aplus.meprime.admin.MEPrimeCAPUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.connector.pmp.PMPConnector;
import com.zoho.reports.connector.pmp.PMPDBInfo;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class OneAuthUtil
{
    
    /**
     * Caps how many tickets per user getAllSessionDetails places in
     * ZROPSessionFilter.allowedTickets; it is read once from app resources when the class loads.
     */
    private static final int SESSION_LIMIT = (int) AppResources.getInteger("zdb.session.limit");
    private static final Logger LOGGER = Logger.getLogger(OneAuthUtil.class.getName());
    /**
     * getInstance reads this field but never assigns it, so each call returns a new instance;
     * instances hold no state of their own.
     */
    private static OneAuthUtil oneAuthutil = null;

    /**
     * The last factor is long, so 30*24*60*60 = 2,592,000 is widened before the final multiply,
     * giving 2,592,000,000, which is beyond int range.
     */
    public static final long MILLISECS_IN_30_DAYS = 30 * 24 * 60 * 60 * 1000L;
    public static final long MILLISECS_IN_7_DAYS = 7 * 24 * 60 * 60 * 1000L;
    public static final long MILLISECS_IN_1_DAYS = 24 * 60 * 60 * 1000L;
    public static final long MILLISECS_IN_30_MINUTES = 30 * 60 * 1000L;

    private OneAuthUtil() {

    }

    public static OneAuthUtil getInstance()
    {
        if(oneAuthutil == null)
            return new OneAuthUtil();
        return oneAuthutil;
    }

    /**
     * Working directory at startup; userSessionYamlFile resolves from it to sessions.txt in the
     * sibling conf directory.
     */
    private static String home=System.getProperty("user.dir");
    
    /**
     * Besides holding a user's ticket-to-Session map, this is used as a scratch variable by
     * saveSessionDetails and getAllSessionDetails, so after each call it points at the last user's
     * map they touched.
     */
    public static Map<String,Session> ticketMap = new HashMap<String,Session>();
    /**
     * ZUID string to (device key or ticket to Session); logout reads a session's platform from
     * here to pick the device bucket.
     */
    public static Map<String,Map<String,Session>> userMap = new LinkedHashMap<String,Map<String,Session>>();
    /**
     * Scratch lists and maps, reassigned on each save or reload; the real data lives inside
     * deviceUserMap.
     */
    public static List<String> ticektList=new ArrayList<String>();
    public static Map<String,List<String>> userTicketListMap=new HashMap<String,List<String>>();
    /**
     * Device label (ANDROID, IOS or WEB) to ZUID to that user's tickets on that device; the
     * logout-all methods read their ticket lists from here.
     */
    public static Map<String, Map<String,List<String>>> deviceUserMap=new HashMap<String, Map<String,List<String>>>();
    public static String userSessionYamlFile = home+File.separator+".."+File.separator+"conf"+File.separator+"sessions.txt";

    public static final String TICKET = "TICKET";
    /**
     * Device labels serve as deviceUserMap keys and as the stored platform for native app
     * sessions; logout maps a stored platform back to these.
     */
    public static final String ANDROID = "Android App";
    public static final String IOS = "IOS App";
    public static final String WEB = "web client";

    /**
     * Loads persisted sessions into memory; a failure is printed and swallowed, leaving the maps
     * partly filled or empty.
     */
    public static void initialze()
    {
        try {
            OneAuthUtil.getAllSessionDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UPDATE means the user already had a Session under this device key, so saveSessionDetails
     * deletes the old rows before inserting new ones.
     */
    public enum DBACTION
    {
        INSERT,
        UPDATE
    }

    /**
     * Platform is MOBILE only when the raw User-Agent contains "Mobile" with that exact case, else
     * DESKTOP, and the native app flags override both.
     */
    public static void saveSessionDetails(HttpServletRequest request, String deviceKey)
    {
        LOGGER.log(Level.INFO, "SM--->Going to Update session details --->");
        DBACTION dbAction = DBACTION.INSERT;
        User iam_user = ZAAccountsUtil.getCurrentUser();
        String browserDetails = request.getHeader("User-Agent");
        
        // A missing User-Agent becomes empty, so no check below matches and os and browser keep
        // their "UnKnown, More-Info: " default with nothing appended.
        String userAgent = browserDetails != null ? browserDetails : "";
        String user = userAgent.toLowerCase();
        String os =  "UnKnown, More-Info: "+userAgent;
        String browser = "UnKnown, More-Info: "+userAgent;
        String osCss = "ap-unknown";
        String browserCss = "ap-unknown";
        String platform = userAgent.indexOf("Mobile") != -1 ? "MOBILE" : "DESKTOP";
        String platformCss = platform.equalsIgnoreCase("MOBILE") ? "ap-mobile" : "ap-desktop";
        // The native app flags are thread-locals set by ZROPSessionFilter for this request;
        // Android wins over iOS, and the result selects the deviceUserMap bucket.
        String device = ZROPSessionFilter.isAndriodApp.get() ? ANDROID : ZROPSessionFilter.isIOSApp.get() ? IOS : WEB;

        LOGGER.info("User Agent for the request is===>"+browserDetails);
        if (ZROPSessionFilter.isAndriodApp.get()) {
            os = "Android";
            osCss = "ap-android";
            platform = ANDROID;
            platformCss = "ap-googlestore";
        } else if (ZROPSessionFilter.isIOSApp.get()) {
            os = "IPhone";
            osCss = "ap-apple";
            platform = IOS;
            platformCss = "ap-appstore";
        } else if (userAgent.toLowerCase().indexOf("windows") >= 0 ) {
            os = "Windows";
            osCss = "ap-windows";
        } else if(userAgent.toLowerCase().indexOf("android") >= 0 ) {
            os = "Android";
            osCss = "ap-android";
        } else if(userAgent.toLowerCase().indexOf("iphone") >= 0 ) {
            os = "IPhone";
            osCss = "ap-apple";
        } else if(userAgent.toLowerCase().indexOf("mac") >= 0 ) {
            os = "Mac";
            osCss = "ap-mac";
        } else if(userAgent.toLowerCase().indexOf("x11") >= 0 ) {
            os = "Unix";
            osCss = "ap-linux";
        }

        // Branch order matters: the safari branch needs both "safari" and "version", so other
        // agents containing "safari" fall through to the opera and chrome checks, and Edge agents,
        // which contain "chrome", are split out by "edg".
        if (!ZROPSessionFilter.isAndriodApp.get() && !ZROPSessionFilter.isIOSApp.get()) {
            if (user.contains("msie")) {
                // Example: "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)" cuts to "MSIE 8.0"
                // at the semicolon, then becomes "IE" + "-" + "8.0" = "IE-8.0".
                String substring = userAgent.substring(userAgent.indexOf("MSIE")).split(";")[0];
                browser = (substring.split(" ")[0]).replace("MSIE", "IE")+"-"+substring.split(" ")[1];
                browserCss="ap-ie";
            } else if (user.contains("safari") && user.contains("version")) {
                // Example: an agent holding "Version/14.0 Safari/605.1.15" yields the name
                // "Safari" and the version "14.0", giving "Safari-14.0".
                browser = (userAgent.substring(userAgent.indexOf("Safari")).split(" ")[0]).split("/")[0]+"-"+
                       (userAgent.substring(userAgent.indexOf("Version")).split(" ")[0]).split("/")[1];
                browserCss = "ap-safari";
            } else if (user.contains("opr") || user.contains("opera")) {
                if(user.contains("opera"))
                    browser = (userAgent.substring(userAgent.indexOf("Opera")).split(" ")[0]).split("/")[0]+"-"+
                           (userAgent.substring(userAgent.indexOf("Version")).split(" ")[0]).split("/")[1];
                else if (user.contains("opr"))
                    browser = ((userAgent.substring(userAgent.indexOf("OPR")).split(" ")[0]).replace("/", "-")).replace("OPR", "Opera");
                browserCss = "ap-opera";
            } else if (user.contains("chrome")) {
                if((user.indexOf("edg")) > -1){
                    // The index comes from the lowercased text but the cut is taken from the
                    // original, so "Edg/120.0" keeps its case and becomes "Edg-120.0".
                    browser = (userAgent.substring(userAgent.toLowerCase().indexOf("edg")).split(" ")[0]).replace("/", "-");
                    browserCss = "ap-edge";
                } else {
                    browser = (userAgent.substring(userAgent.indexOf("Chrome")).split(" ")[0]).replace("/", "-");
                    browserCss = "ap-chrome";
                }
            } else if (user.indexOf("mozilla/7.0") > -1 || user.indexOf("netscape6") != -1  || user.indexOf("mozilla/4.7") != -1 || user.indexOf("mozilla/4.78") != -1 || user.indexOf("mozilla/4.08") != -1 || user.indexOf("mozilla/3") != -1) {
                browser = "Netscape-?";
                browserCss = "ap-netscape";
            } else if (user.contains("firefox")) {
                browser = (userAgent.substring(userAgent.indexOf("Firefox")).split(" ")[0]).replace("/", "-");
                browserCss = "ap-firefox ";
            } else if (user.contains("rv")) {
                browser = "IE";
                browserCss = "ap-ie";
            }
        } else {
            // getAllSessionDetails relies on this "ME App" label to recover the device type of
            // stored native sessions.
            browser = "ME App";
            browserCss = "ap-me-icon";
        }
        // The first non-empty value that is not "unknown" wins, in the order X-Forwarded-For,
        // Proxy-Client-IP, WL-Proxy-Client-IP, then the socket address; a comma-separated
        // forwarding chain is stored as it is.
        String ip = request.getHeader("x-forwarded-for");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}
        // The created time is the servlet session's creation time, and the auth token is the
        // native app's token or the literal "WEB Request" for browsers.
        Session newSession = new Session(deviceKey,String.valueOf(request.getSession().getCreationTime()),ip,os, osCss, browser,browserCss,platform,platformCss,request.getSession().getId(),ZROPSessionFilter.nativeApp.get() ? ZROPSessionFilter.authToken.get() : "WEB Request",true);
        try
        {
            // Anonymous publish-view sessions are stored under the reserved user id -20
            if(deviceKey == null && iam_user == null && (OneAuthUtil.isPublishView(request) || request.getParameter("SLIDEID") != null && !ZDBSlideshow.needsLogin(new ZDBRequestHttpImpl(request)) )) {
                // When the PUBLISH_USER_SESSIONID cookie is present it replaces the servlet
                // session id, so a returning anonymous viewer keeps one id; that id is stored as
                // both the ticket and the session id.
                String publishUserSessionid = SecurityUtil.getCookie(request, "PUBLISH_USER_SESSIONID");
                if(publishUserSessionid != null) {
                    newSession.setSessionId(publishUserSessionid);
                }
                try
                {

                    String addUserSessionQry = SQLQueryAPI.getSQLString("AddZROPUserSessionMap",
                    new Object[][] {{"USERID",String.valueOf(-20)},{"TICKET",newSession.getSessionId()},{"SESSIONID",newSession.getSessionId()}});

                    // Unlike the logged-in path, the created time here is the current time;
                    // clearOlderPublishSession passes now minus 30 minutes as its cutoff.
                    String addSessionDetailsQry = SQLQueryAPI.getSQLString("AddZROPSessionDetails",
                    new Object[][] {{"SESSIONID",newSession.getSessionId()},{"CREATEDTIME",System.currentTimeMillis()},{"IP",newSession.getIp()},{"OS",newSession.getOs()},{"OSCSS",newSession.getOsCss()},{"BROWSER",newSession.getBrowser()},{"BROWSERCSS",newSession.getBrowserCss()},{"PLATFORM",newSession.getPlatform()},{"PLATFORMCSS",newSession.getPlatformCss()}});
                    SQLQueryAPI.executeUpdate(addUserSessionQry,getSQLAdapter(null));
                    SQLQueryAPI.executeUpdate(addSessionDetailsQry,getSQLAdapter(null));
                    // License usage is synced after the session rows are added; removeTicketFromDB
                    // does the same after deleting.
                    MEPrimeCAPUtil.syncLicenseUsageInfo();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE,"Error while executing the query");
                }
                // Returning keeps anonymous sessions out of the in-memory maps. When the condition
                // is false or throws, control falls through to the logged-in path, which needs
                // iam_user to be non-null.
                return;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO,"Exception while adding a publish user session");
        }


        LOGGER.info("Operating System======>"+ os);
        LOGGER.info("Browser Name==========>"+ browser);

        
        // One class-wide lock covers the shared maps and scratch fields, which logout also updates
        // under the same lock.
        synchronized (OneAuthUtil.class) {
        if( userMap.get(String.valueOf(iam_user.getZUID())) == null) {
            ticketMap = new HashMap<String,Session>();
            ticketMap.put(deviceKey,newSession);
            userMap.put(String.valueOf(iam_user.getZUID()),ticketMap);

        } else {
            ticketMap = userMap.get(String.valueOf(iam_user.getZUID()));
            // A known device key means the same device logged in again: its Session is replaced
            // and the UPDATE action deletes the old rows below.
            if(ticketMap.containsKey(deviceKey)) {
                dbAction = DBACTION.UPDATE;
            }
            ticketMap.put(deviceKey,newSession);
        }

        if(deviceUserMap.get(device) == null) {
            userTicketListMap=new HashMap<String,List<String>>();
            ticektList = new ArrayList<String>();
            ticektList.add(deviceKey);
            userTicketListMap.put(String.valueOf(iam_user.getZUID()), ticektList);

            deviceUserMap.put(device, userTicketListMap);
        } else {
            userTicketListMap = deviceUserMap.get(device);
            ticektList = userTicketListMap.get(String.valueOf(iam_user.getZUID()));
            if(ticektList == null) {
                ticektList = new ArrayList<String>();
                ticektList.add(deviceKey);
                userTicketListMap.put(String.valueOf(iam_user.getZUID()), ticektList);
            } else if (!ticektList.contains(deviceKey)) {
                ticektList.add(deviceKey);
            }
        }
        }

        try {
        // Old rows are deleted first so that re-inserting the same key does not leave a second
        // mapping row; removeTicketFromDB finds the session id through the ticket.
        if (dbAction == DBACTION.UPDATE) {
            LOGGER.log(Level.INFO, "SM--->Deleting session ,Ticekt-->");
            removeTicketFromDB(deviceKey);
          }

        String addUserSessionQry = SQLQueryAPI.getSQLString("AddZROPUserSessionMap",
                new Object[][] {{"USERID",String.valueOf(iam_user.getZUID())},{"TICKET",deviceKey},{"SESSIONID",request.getSession().getId()}});

        String addSessionDetailsQry = SQLQueryAPI.getSQLString("AddZROPSessionDetails",
                new Object[][] {{"SESSIONID",request.getSession().getId()},{"CREATEDTIME",newSession.getCreatedTime()},{"IP",newSession.getIp()},{"OS",newSession.getOs()},{"OSCSS",newSession.getOsCss()},{"BROWSER",newSession.getBrowser()},{"BROWSERCSS",newSession.getBrowserCss()},{"PLATFORM",newSession.getPlatform()},{"PLATFORMCSS",newSession.getPlatformCss()},{"AUTHTOKEN",newSession.getAuthToken()}});
        // Both inserts use the adapter of the user's service org. A failure is only logged, and
        // the maps still hold the new Session.
        SQLQueryAPI.executeUpdate(addUserSessionQry,getSQLAdapter(iam_user.getZUID()));
        SQLQueryAPI.executeUpdate(addSessionDetailsQry,getSQLAdapter(iam_user.getZUID()));
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Error while executing the query");
        }

    }

    /**
     * Column use as read below: 0 user id, 1 ticket, 3 validity flag, 4 session id, 5 created
     * time, 6 IP, 7 to 12 os, browser and platform with their CSS classes, and 13 the auth token,
     * which falls back to the session id when null.
     */
    public static void getAllSessionDetails() {

        try{

            String installedAgentPropsListQry = SQLQueryAPI.getSQLString("GetZROPUserSessionDetails",new Object[0][]);
            List<Object[]>  agentObjList = SQLQueryAPI.getAsListOfArray(installedAgentPropsListQry,getSQLAdapter(null));
            for(Object[] obj : agentObjList) {
                String user = (String) obj[0];
                String deviceKey = (String) obj[1];
                Session newSession = new Session(deviceKey,(String) obj[5],(String) obj[6],(String) obj[7], (String) obj[8], (String) obj[9],(String) obj[10],(String) obj[11],(String) obj[12],(String) obj[4], obj[13] != null ? (String) obj[13] : (String) obj[4], (Boolean) obj[3]);
                String browserType = (String) obj[9];
                String os = (String) obj[7];
                // Rebuilt from stored values: an "ME App" browser with Android OS maps to ANDROID,
                // any other "ME App" maps to IOS, and everything else maps to WEB.
                String device = browserType.contains("ME App") ? (os.equalsIgnoreCase("Android") ? ANDROID : IOS) : WEB;

                if(userMap.get(user) == null) {
                    ticketMap = new HashMap<String,Session>();
                    ticketMap.put(deviceKey,newSession);
                    userMap.put(user,ticketMap);

                } else {
                    ticketMap = userMap.get(user);
                    ticketMap.put(deviceKey,newSession);
                }

                if (deviceUserMap.get(device) == null) {
                    userTicketListMap=new HashMap<String,List<String>>();
                    ticektList=new ArrayList<String>();
                    ticektList.add(deviceKey);
                    userTicketListMap.put(user, ticektList);

                    deviceUserMap.put(device, userTicketListMap);
                } else {
                    userTicketListMap = deviceUserMap.get(device);
                    ticektList = userTicketListMap.get(user);
                    if(ticektList == null) {
                        ticektList = new ArrayList<String>();
                        ticektList.add(deviceKey);
                        userTicketListMap.put(user, ticektList);
                    } else {
                        ticektList.add(deviceKey);
                    }
                }
                // Tickets are allowed in query order until the cap is reached; for example, with a
                // limit of 3 and five rows for a user, the first three rows are allowed and the
                // other two are not added.
                List<String> allowedTicketList = ZROPSessionFilter.allowedTickets.get(user) != null ? ZROPSessionFilter.allowedTickets.get(user) : new CopyOnWriteArrayList<String>();
                if(allowedTicketList.size() < SESSION_LIMIT) {
                  allowedTicketList.add(deviceKey);
                  ZROPSessionFilter.allowedTickets.put(user,allowedTicketList);

                }

            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both shorter overloads lead to the three-argument form, with the current user and isFromAPI
     * false.
     */
    public static Boolean logout(String ticket) {
        return logout(ticket,null);
    }
    public static Boolean logout(String ticket,String zuid) {
        return logout(ticket, zuid, false);
    }
    /**
     * When zuid is null the current user's ZUID is used. Android app sessions have their stored
     * auth token deleted, while other devices delete the token named by the ticket itself. Returns
     * false when the ticket is skipped or the identity-layer calls fail.
     */
    public static Boolean logout(String ticket,String zuid, boolean isFromAPI) {
        zuid = zuid != null ? zuid : String.valueOf(ZAAccountsUtil.getCurrentUser().getZUID());
        Map<String,Session> sessions = userMap.get(zuid);
        Session session = sessions != null && ticket != null ? sessions.get(ticket) : null;
        String platform = session != null ? session.getPlatform() : null;
        String device = ANDROID.equalsIgnoreCase(platform) ? ANDROID : IOS.equalsIgnoreCase(platform) ? IOS : WEB;
        String authToken =  device.equalsIgnoreCase("Android App") ? session.getAuthToken() : ticket;
        // Null, empty and the text "null" are skipped, and so is the current request's own device
        // key unless isFromAPI is set.
        if(ticket != null && !ticket.equalsIgnoreCase("null") && !ticket.equalsIgnoreCase("") && (!ticket.equalsIgnoreCase(ZROPSessionFilter.deviceKey.get()) || isFromAPI)) {
            LOGGER.log(Level.INFO,"SM---> logging out ticekt for zuid {0}",new Object[]{zuid});
            try {
                InitialSetup.logout(ticket);
                InitialSetup.deleteAuthToken(authToken);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Database rows and maps are cleared only after the identity-layer logout succeeds, so
            // a failure there leaves every local record in place.
            removeTicketFromDB(ticket);
            synchronized (OneAuthUtil.class) {
                Map<String,List<String>> deviceTickets = deviceUserMap.get(device);
                if(deviceTickets != null && deviceTickets.get(zuid) != null) {
                    deviceTickets.get(zuid).remove(ticket);
                }
                if(sessions != null) {
                    sessions.remove(ticket);
                }
            }
            // Marking the ticket invalid lets the filter reject it, and taking it out of
            // allowedTickets frees a slot under the session limit.
            ZROPSessionFilter.invalidTickets.add(ticket);
            if(ZROPSessionFilter.allowedTickets.get(zuid) != null) {
            ZROPSessionFilter.allowedTickets.get(zuid).remove(ticket);
                
            }
            LOGGER.log(Level.INFO,"SM---> Removed Ticket");
            try{
                I18NAPI.get(new ZDBRequestHttpImpl(IAMUtil.getCurrentRequest()));

            }catch(Exception e)
            {
                e.printStackTrace();

            }
            return true;
        }
        return false;
    }

    /**
     * Takes the ticket from the TICKET parameter and logs it out for the current user.
     */
    public static Boolean logout(ZDBRequest req) {
        return logout(req.getParam("TICKET"));
    }
    
    /**
     * Collects the user's tickets from every device bucket into a separate list first, because
     * each logout removes entries from those bucket lists. isFromAPI is true, so the caller's own
     * device key is logged out as well.
     */
    public static void logoutUser(String userEmail) throws Exception {

        String device = ZROPSessionFilter.isAndriodApp.get() ? ANDROID : ZROPSessionFilter.isIOSApp.get() ? IOS : WEB;
        User iamUser = Util.USERAPI.getUser(userEmail);
        String zuid = String.valueOf(iamUser.getZUID());
        List<String> ticketToBeDeletedList =  new ArrayList<String>();
        for(Map<String,List<String>> userTickets : deviceUserMap.values()) {
            if(userTickets.get(zuid) != null) {
                ticketToBeDeletedList.addAll(userTickets.get(zuid));
            }
        }
        for(String tickets : ticketToBeDeletedList) {
            OneAuthUtil.logout(tickets,zuid,true);
        }
    }

    /**
     * Limit 0 means every other session of the current user on this device type is logged out.
     */
    public static void logout()
    {
        OneAuthUtil.logout(0);
    }

    /**
     * The current user must have a ticket list in the bucket for this request's device type. The
     * loop stops once the remaining others plus the current session fit within limit. Example:
     * with a limit of 3 and 5 others, three are logged out, leaving 2 others plus the current
     * session.
     */
    public static void logout(int limit) {

        String device = ZROPSessionFilter.isAndriodApp.get() ? ANDROID : ZROPSessionFilter.isIOSApp.get() ? IOS : WEB;
        User iamUser = ZAAccountsUtil.getCurrentUser();
        LOGGER.log(Level.INFO, "SM--->!!!Logout all called for ticket"+ IAMUtil.getCurrentTicket());

        String zuid = String.valueOf(iamUser.getZUID());
            LOGGER.log(Level.INFO, "SM--->!!!Logout all called for user zuid {0}", new Object[]{zuid});
            List<String> ticketToBeDeletedList =  new ArrayList<String>();
            for(String tickets: deviceUserMap.get(device).get(zuid)) {
                ticketToBeDeletedList.add(tickets);
            }
            // The caller's own key is dropped so that the size count matches what single logout
            // will actually remove.
            ticketToBeDeletedList.remove(ZROPSessionFilter.deviceKey.get());
            int size = ticketToBeDeletedList.size();
            for(String tickets : ticketToBeDeletedList) {
                if(limit >= size + 1 && limit != 0)
                {
                    break;
                }
                OneAuthUtil.logout(tickets);
                size--;
            }
    }
    
    
    /**
     * With a ZUID, the adapter is resolved from the user's service org id; with null, no org is
     * passed. Each call requests the NEW_TXN_SUSPEND_IFEXISTING transaction option.
     */
    private static Adapter getSQLAdapter(Long zuId) throws Exception {
        return AdapterUtil.getResourceMetaDataAdapter( zuId != null ? ZDBServiceOrgAPI.getServiceZSOID(zuId).toString() : null, true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING);
    }

    /**
     * Publish mode lists the anonymous sessions under id -20; otherwise it lists the current
     * user's sessions, using an empty id when no user is present. Sets the NoOfUsers request
     * attribute to the row count. Errors are printed, and the rows built so far are returned.
     */
    public List<Map<String,Object>> showUsersSessionListForAdmin(ZDBRequest zdbRequest,boolean isPublish) throws ZROPUserMgmtException {
        long usrCount = 0;

        List<Map<String,Object>> usersList = new ArrayList<>();

        User user = ZAAccountsUtil.getCurrentUser();
        String zuid ;

        if(isPublish){
            zuid = String.valueOf(-20);
        }
        else{
            zuid = user != null ? String.valueOf(user.getZUID()) : "";
        }
        try
        {
            // The allow.concurrent.viewer.browsermode setting, default "false", picks which stored
            // query lists the sessions.
            String userSesDetQueryName = ZDBGeneralUtil.getPropFromConfiguration("allow.concurrent.viewer.browsermode","false").equals("true")?"GetZROPUserSessionDetailsForUserBrowserMode" : "GetZROPUserSessionDetailsForUser";
            String userSesDetQuery = SQLQueryAPI.getSQLString(userSesDetQueryName,
                new Object[][] {{"USERID", zuid}});

            List<Object[]>  agentObjList = SQLQueryAPI.getAsListOfArray(userSesDetQuery,getSQLAdapter(zuid.isEmpty() ?  null : Long.valueOf(zuid)));
            for(Object[] obj : agentObjList) {
                Map<String,Object> map = new LinkedHashMap<String,Object>();
                map.put("TICKET", (String) obj[1]);

                // Column 5 holds epoch milliseconds as text; a non-numeric value throws, ending
                // the loop with a partial list.
                Date time = new Date(Long.parseLong(((String) obj[5])));
                // The format is applied in the server's default time zone, for example "Mar
                // 05,2024 14:30:00".
                SimpleDateFormat sdfr = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
                map.put("TIME_MILLIS",(String) obj[5]);
                map.put("CREATED_TIME", sdfr.format(time));
                map.put("IP_ADDRESS",(String) obj[6]);
                map.put("OS",(String) obj[7]);
                map.put("OS_CSS",(String) obj[8]);
                map.put("BROWSER",(String) obj[9]);
                map.put("BROWSER_CSS",(String) obj[10]);
                map.put("PLATFORM",(String) obj[11]);
                map.put("PLATFORM_CSS",(String) obj[12]);
                // Only the first row whose ticket matches the current ticket gets "true": once the
                // list's text contains ISCURRENT=true, every later row gets "false".
                if(usersList.toString().contains("ISCURRENT=true")) {
                    map.put("ISCURRENT","false");
                }
                else {
                    map.put("ISCURRENT",((String) obj[1]).equalsIgnoreCase(IAMUtil.getCurrentTicket()) ? "true" : "false");

                }

                usersList.add(map);
            }
            usrCount = usersList.size();
            zdbRequest.setAttribute("NoOfUsers",usrCount);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return usersList;
    }

    /**
     * When a user is logged in, that user's org adapter is used, else the default one. The session
     * id is read before the mapping row that holds it is deleted, and then the mapping row and the
     * details row are removed. Errors are printed only.
     */
    public static void removeTicketFromDB(String currentTicket)
    {
        Long zuid = null;
        if(ZAAccountsUtil.getCurrentUser()!=null){
            zuid = ZAAccountsUtil.getCurrentUser().getZUID();   
        }
        try {
        String getSessionIdQuery = SQLQueryAPI.getSQLString("GetZROPUserSessionForTicket",
                new Object[][]{{"TICKET",currentTicket}});
        String sessionID =(String) SQLQueryAPI.getFirstValue(getSessionIdQuery,getSQLAdapter(zuid));  
        String getUserSesMapDelQuery = SQLQueryAPI.getSQLString("DelZROPUserSessionMapForTicket",
                new Object[][]{{"TICKET",currentTicket}});
        String getSesDetDelQuery = SQLQueryAPI.getSQLString("DelZROPUserSessionDetailsForTicket",
                new Object[][]{{"SESSIONID",sessionID}});
        SQLQueryAPI.executeUpdate(getUserSesMapDelQuery,getSQLAdapter(zuid));
        SQLQueryAPI.executeUpdate(getSesDetDelQuery,getSQLAdapter(zuid));
        MEPrimeCAPUtil.syncLicenseUsageInfo();
        }
        catch(Exception e){
           e.printStackTrace();
        }
    }
    /**
     * Acts only for org admins. Each EMAILIDS value is resolved to a ZUID, and its tickets are
     * read through the admin's org adapter and logged out one by one. A failure for one email is
     * printed and the loop moves on to the next.
     */
    public static void signoutUsersByZDBRequest(ZDBRequest zdbRequest) {
        Long orgAdminUserId = ZAAccountsUtil.getCurrentUser().getZUID();
        if(ZDBUtil.isOrgAdminUser())
        {
        String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");
        for (String emailid : commaSeparatedEmailIds) {
            try{
            String zuId = String.valueOf(ZDBZIDUtil.getIamUser(emailid).getZUID());
            String getUserTicketListQuery = SQLQueryAPI.getSQLString("GetZROPUserTicketForUser",
                new Object[][] {{"USERID",zuId}});
            List<Object[]>  userTicketList = SQLQueryAPI.getAsListOfArray(getUserTicketListQuery,getSQLAdapter(orgAdminUserId));
            for(Object[] obj : userTicketList) {
            String ticektToBeLogout =(String) obj[0];
            OneAuthUtil.logout(ticektToBeLogout, zuId);
            }
           }catch(Exception e){
               e.printStackTrace();
           }
        }
       }
        
    }
    
    /**
     * A null or failing lookup throws inside the try, either in the query or when unboxing the
     * result, so the method returns false.
     */
    public static boolean isSessionValid(String sessionID)
    {
        // Stays false when the lookup fails, so a query error never passes a session as valid.
        boolean isSessionValid = false;
        try{
        String isSessionValidQuery = SQLQueryAPI.getSQLString("GetIsSessionValid",
                new Object[][]{{"SESSIONID",sessionID}});
        isSessionValid =(boolean) SQLQueryAPI.getFirstValue(isSessionValidQuery,AdapterUtil.getResourceMetaDataAdapter( true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));   
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return isSessionValid;
    }

    /**
     * Stores timeInMillis as the session row's ACCESSTIME through the default adapter; errors are
     * printed only.
     */
    public static void updateSessionCreatedTime(long timeInMillis,String sessionID){

        try{
            String updateLastAccessedTime = SQLQueryAPI.getSQLString("UpdatePublishUserAccessTime",
                new Object[][]{{"ACCESSTIME",timeInMillis},{"SESSIONID",sessionID}});
            SQLQueryAPI.executeUpdate(updateLastAccessedTime,AdapterUtil.getResourceMetaDataAdapter( true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Sets the ISVALID flag for the session; clearInvalidSessions later deletes the rows that the
     * GetInValidSessions query returns.
     */
    public static void setSessionValidityStatus(boolean validityStatus,String sessionID)
    {
        try{
        String updateSessionValidity = SQLQueryAPI.getSQLString("UpdateSessionValidityStatus",
                new Object[][]{{"ISVALID",validityStatus},{"SESSIONID",sessionID}});
        SQLQueryAPI.executeUpdate(updateSessionValidity,AdapterUtil.getResourceMetaDataAdapter( true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));   
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the in-memory property and writes the same value to conf/app.properties under
     * server.home, so the setting survives a restart.
     */
    public static void updateEmbedOptionAppProp(Boolean value){

        AppResources.setProperty("show.embed.access.permission.option",value.toString());
        ZDBFileUtil.updateKeyValuePair(System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"app.properties", "show.embed.access.permission.option", value.toString());

    }

    /**
     * Example: with now = 10,000,000 ms the cutoff is 8,200,000. Column 1 of each returned row is
     * treated as a ticket and deleted only from the database.
     */
    public static void clearOlderPublishSession()
    {
        long minTime = System.currentTimeMillis() - MILLISECS_IN_30_MINUTES;
        try{
            String getOlderSessionTicketQuery = SQLQueryAPI.getSQLString("ZROPClearOldPUserSessions",
                new Object[][]{{"CREATEDTIME",minTime}});
             List oldSessionTickets = SQLQueryAPI.getAsList(getOlderSessionTicketQuery, 1, AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
             for(Object ticket : oldSessionTickets)
             {
                OneAuthUtil.removeTicketFromDB((String)ticket);
             }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "EXception while clearing a year old sessions");
            e.printStackTrace();
        }
    }

    /**
     * Passes each stored ZUID and ticket pair to logout, which still skips the current request's
     * device key and returns false on identity-layer errors without stopping the loop.
     */
    public static void clearPreviousSessions()
    {
        try{
            String getZDBUserSessionMapQuery = SQLQueryAPI.getSQLString("GetZDBUserSessionMap");
            ArrayList<Object[]> userSessions = SQLQueryAPI.getAsListOfArray(getZDBUserSessionMapQuery, AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            for(int i = 0 ; i < userSessions.size() ; i++) {
                Object[] session = userSessions.get(i);
                String zuid = (String)session[0];
                String ticket = (String)session[1];
                OneAuthUtil.logout(ticket,zuid);

            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO,"Exception while clearing previous sessions",e);
        }

    }

    /**
     * Only database rows are removed; the in-memory maps and the filter's ticket lists keep these
     * tickets.
     */
    public static void clearInvalidSessions()
    {
        try {
            String getInvalidSessionsQuery = SQLQueryAPI.getSQLString("GetInValidSessions");
            List invalidSessions = SQLQueryAPI.getAsList(getInvalidSessionsQuery, 1 , AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            for(Object ticket : invalidSessions) {
                OneAuthUtil.removeTicketFromDB((String)ticket);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "EXception while clearing invalid sessions");
            e.printStackTrace();
        }
    }

    /**
     * The URI matches /open-view/ plus digits, optionally followed by one lowercase alphanumeric
     * segment: "/a/open-view/12/xy" matches, but "/open-view/12/XY" does not. The datasheet and
     * chart embed URIs qualify with privatelink, unless the PAM key token matches, or with
     * RSCONFIG.
     */
    public static boolean isPublishView(HttpServletRequest httprequest)
    {
        String requestURI = httprequest.getRequestURI();
        String regex = ".*/open-view/[0-9]+(/[a-z0-9]*)?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(requestURI);
        Boolean isPAMPublishView = false;
        // If the key token equals the connection's PAM key token, privatelink alone no longer
        // marks a publish view. Parse or connector failures are logged, and the flag stays false.
        if(httprequest.getParameter("ANALYTICS_KEYTOKEN")!=null && httprequest.getParameter("ANALYTICS_CONNDBINFOID")!=null) {
            try{
                String keyToken = (httprequest.getParameter("ANALYTICS_KEYTOKEN"));
                Long connDBInfoId = Long.parseLong(httprequest.getParameter("ANALYTICS_CONNDBINFOID"));
                PMPConnector pmp = new PMPConnector(connDBInfoId,new ZDBRequestHttpImpl(httprequest));
                String pamKeyToken = ((PMPDBInfo)pmp.dbInfo).getPAMKeyToken();
                if(keyToken.equals(pamKeyToken)){
                    isPAMPublishView = true;
                }
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while checking the view is PAM publish view.");
            }
        }

        if(matcher.matches() || ((requestURI.equals("/ZDBDataSheetView.cc") || requestURI.equals("/ZDBChartEmbed.png")) && ((httprequest.getParameter("privatelink") != null && !isPAMPublishView) || httprequest.getParameter("RSCONFIG") != null))) {
            return true;
        }
        return false;
    }
    
}
