package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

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
	public void listsTheSignedInUsersSessions() throws Exception {
		JSONObject listed = call("GET", "TASK", "listZropUsers");
		assertEquals(1, listed.getInt("NoOfUsers"));
		JSONObject session = new JSONArray(listed.getString("usersList")).getJSONObject(0);
		assertEquals("admin-ticket", session.getString("TICKET"));
		assertEquals("1700000000000", session.getString("TIME_MILLIS"));
		assertEquals("Firefox", session.getString("BROWSER"));

		assertEquals(2, call("GET", "TASK", "listZropUsers", "ISPUBLISH", "true").getInt("NoOfUsers"));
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
}
