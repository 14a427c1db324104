package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import com.adventnet.zoho.db.onpremise.filters.ZROPSessionFilter;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserSessionManagementServletTest {

	private static final String PUBLISH_USER = "-20";

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	@Before
	public void sessions() throws Exception {
		update("DELETE FROM ZDBSESSIONDETAILS WHERE SESSIONID = 'browser-session'");
		for (String user : new String[] {String.valueOf(ADMIN_ZUID), PUBLISH_USER}) {
			update("DELETE FROM ZDBSESSIONDETAILS WHERE SESSIONID IN (SELECT SESSIONID FROM ZDBUSERSESSIONMAP WHERE USERID = ?)", user);
			update("DELETE FROM ZDBUSERSESSIONMAP WHERE USERID = ?", user);
		}
		session(String.valueOf(ADMIN_ZUID), "admin-ticket", "admin-session", 1700000000000L);
		session(PUBLISH_USER, "guest-1", "guest-1", 1700000001000L);
		session(PUBLISH_USER, "guest-2", "guest-2", 1700000002000L);
	}

	private static void session(String user, String ticket, String sessionId, long created) throws Exception {
		update("INSERT INTO ZDBUSERSESSIONMAP (USERID, TICKET, SESSIONID, ISVALID) VALUES (?, ?, ?, true)", user, ticket, sessionId);
		update("INSERT INTO ZDBSESSIONDETAILS (SESSIONID, CREATEDTIME, IP, OS, OSCSS, BROWSER, BROWSERCSS, PLATFORM, PLATFORMCSS) VALUES (?, ?, '127.0.0.1', 'Linux', 'linux', 'Firefox', 'firefox', 'Desktop', 'desktop')", sessionId, created);
	}

	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(serve(new UserSessionManagementServlet(), request(method, ADMIN_ZUID, ADMIN_EMAIL, params)).body.toString());
	}

	private static int sessionsOf(String user) throws Exception {
		return Integer.parseInt(queryOne("SELECT COUNT(*) FROM ZDBUSERSESSIONMAP m JOIN ZDBSESSIONDETAILS d ON d.SESSIONID = m.SESSIONID WHERE m.USERID = ?", user));
	}

	@Test
	public void browserSessionIsRecordedAndListed() throws Exception {
		ZROPSessionFilter filter = new ZROPSessionFilter();
		filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterConfig.class}, (proxy, m, args) -> null));
		HttpServletRequest browser = fromBrowser(request("GET", ADMIN_ZUID, ADMIN_EMAIL), "browser-ticket", "browser-session", 1700000005000L,
				"Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
		behindSignIn(browser, (rq, rs) -> filter.doFilter(rq, rs, (r, s) -> { }));

		JSONObject listed = call("GET", "TASK", "listZropUsers");
		assertEquals(2, listed.getInt("NoOfUsers"));
		JSONObject session = new JSONArray(listed.getString("usersList")).getJSONObject(0);
		assertEquals("browser-ticket", session.getString("TICKET"));
		assertEquals("1700000005000", session.getString("TIME_MILLIS"));
		assertEquals("Firefox-120.0", session.getString("BROWSER"));
		assertEquals("DESKTOP", session.getString("PLATFORM"));

		assertEquals(2, call("GET", "TASK", "listZropUsers", "ISPUBLISH", "true").getInt("NoOfUsers"));
	}

	@Test
	public void requestWithAnEndedTicketGoesNoFurther() throws Exception {
		ZROPSessionFilter filter = new ZROPSessionFilter();
		filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterConfig.class}, (proxy, m, args) -> null));
		ZROPSessionFilter.invalidTickets.add("ended-ticket");
		HttpServletRequest browser = fromBrowser(request("GET", ADMIN_ZUID, ADMIN_EMAIL), "ended-ticket", "ended-session", 1700000006000L,
				"Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
		boolean[] served = {false};
		behindSignIn(browser, (rq, rs) -> filter.doFilter(rq, rs, (r, s) -> served[0] = true));
		assertFalse(served[0]);
	}

	/** Another user's request passing the filter meanwhile leaves the closing request's own session signed in. */
	@Test
	public void closingTheOtherSessionsKeepsOwnSessionWhileAnotherUserIsServed() throws Exception {
		ZROPSessionFilter filter = new ZROPSessionFilter();
		filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterConfig.class}, (proxy, m, args) -> null));
		String firefox = "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0";
		HttpServletRequest own = fromBrowser(request("POST", ADMIN_ZUID, ADMIN_EMAIL), "own-ticket", "own-session", 1700000007000L, firefox);
		HttpServletRequest other = fromBrowser(request("GET", PARTNER_ZUID, "hidden+partner+admin@op.com"), "partner-ticket", "partner-session", 1700000008000L, firefox);
		HttpServer signIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		signIn.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("RESULT=TRUE".getBytes());
			exchange.close();
		});
		signIn.start();
		System.setProperty("iam.url", "http://127.0.0.1:" + signIn.getAddress().getPort() + "/accounts");
		try {
			behindSignIn(own, (rq, rs) -> filter.doFilter(rq, rs, (r, s) -> {
				Thread otherRequest = new Thread(() -> {
					try {
						behindSignIn(other, (orq, ors) -> filter.doFilter(orq, ors, (or, os) -> { }));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				otherRequest.start();
				try {
					otherRequest.join();
					assertEquals("success", call("POST", "TASK", "closeAllUserSession").getString("status"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}));
		} finally {
			System.clearProperty("iam.url");
			signIn.stop(0);
		}
		assertNull(queryOne("SELECT TICKET FROM ZDBUSERSESSIONMAP WHERE TICKET = 'admin-ticket'"));
		assertEquals("own-ticket", queryOne("SELECT TICKET FROM ZDBUSERSESSIONMAP WHERE TICKET = 'own-ticket'"));
	}

	@Test
	public void guestSessionsAreEndedOneByOneOrAllTogether() throws Exception {
		assertEquals("success", call("POST", "TASK", "deletepublishUserSession", "SESSION", "guest-1").getString("status"));
		assertEquals(1, sessionsOf(PUBLISH_USER));
		assertNull(queryOne("SELECT SESSIONID FROM ZDBSESSIONDETAILS WHERE SESSIONID = 'guest-1'"));

		assertEquals("success", call("POST", "TASK", "closeAllUserSession", "ISPUBLISH", "true").getString("status"));
		assertEquals(0, sessionsOf(PUBLISH_USER));
		assertEquals(1, sessionsOf(String.valueOf(ADMIN_ZUID)));
	}

	@Test
	public void storedAppSessionIsLoadedAsAppSession() throws Exception {
		update("INSERT INTO ZDBUSERSESSIONMAP (USERID, TICKET, SESSIONID, ISVALID) VALUES (?, 'app-ticket', 'app-session', true)", String.valueOf(ADMIN_ZUID));
		update("INSERT INTO ZDBSESSIONDETAILS (SESSIONID, CREATEDTIME, IP, OS, OSCSS, BROWSER, BROWSERCSS, PLATFORM, PLATFORMCSS, AUTHTOKEN) VALUES ('app-session', 1700000003000, '127.0.0.1', 'Android', 'ap-android', 'ME App', 'ap-app', 'Android App', 'ap-googlestore', 'app-token')");
		OneAuthUtil.getAllSessionDetails();
		assertTrue(OneAuthUtil.deviceUserMap.get(OneAuthUtil.ANDROID).get(String.valueOf(ADMIN_ZUID)).contains("app-ticket"));
		// Its sign-out revokes the stored auth token.
		assertEquals("app-token", OneAuthUtil.userMap.get(String.valueOf(ADMIN_ZUID)).get("app-ticket").getAuthToken());
	}

	/** A session id that has no row is not valid. */
	@Test
	public void sessionWithoutARowIsNotValid() throws Exception {
		assertFalse(OneAuthUtil.isSessionValid("no-such-session"));
		assertTrue(OneAuthUtil.isSessionValid("guest-1"));
	}
}
