package com.adventnet.zoho.db.onpremise;

import com.adventnet.iam.security.SecurityFilter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** For the on-premise tests: a request of a signed-in user, handed through the sign-in filter as the container does. */
public final class OnPremRequests {

	public static final long ADMIN_ZUID = 1001L;
	public static final String ADMIN_EMAIL = "admin@example.com";
	public static final long ORG_ID = 5001L;
	/** The installation's hidden partner administrator, whose organisation the users are added to. */
	public static final long PARTNER_ZUID = 1002L;

	private OnPremRequests() {
	}

	/** The settings the on-premise classes read when they load, the signed-in admin, and the database layer as the start sets it up. */
	public static void start() throws Exception {
		String[][] settings = {{"SUPPORT_ZUID", "-30"}, {"coldb.grid.id", "1"}, {"zdb.session.limit", "20"},
				{"zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new java.security.SecureRandom().generateSeed(16))},
				{"iam.users", ADMIN_ZUID + ":admin:" + ADMIN_EMAIL + "," + PARTNER_ZUID + ":partner:hidden+partner+admin@op.com"},
				{"iam.orgs", ORG_ID + ":OPORG:example.com"}, {"iam.org.users", ADMIN_ZUID + ":" + ORG_ID + ":1," + PARTNER_ZUID + ":" + ORG_ID + ":1"},
				{"server.dir", System.getProperty("server.home")}};
		for (String[] setting : settings) {
			if (System.getProperty(setting[0]) == null) {
				System.setProperty(setting[0], setting[1]);
			}
		}
		com.adventnet.zoho.db.service.ServerTestSupport.startDatabaseLayer();
	}

	/** Parameters as name, value pairs; a repeated name gives several values. */
	public static HttpServletRequest request(String method, long zuid, String email, String... params) {
		return request(method, zuid, email, null, params);
	}

	/** A form posting the file (multipart/form-data, its part named "file"), with the parameters. */
	public static HttpServletRequest upload(long zuid, String email, String fileName, String content, String... params) {
		String boundary = "onpremadmin-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/xml\r\n\r\n"
				+ content + "\r\n--" + boundary + "--\r\n";
		return request("POST", zuid, email, new String[] {"multipart/form-data; boundary=" + boundary, body}, params);
	}

	private static HttpServletRequest request(String method, long zuid, String email, String[] typeAndBody, String... params) {
		byte[] body = typeAndBody == null ? new byte[0] : typeAndBody[1].getBytes(java.nio.charset.StandardCharsets.UTF_8);
		Map<String, String[]> map = new LinkedHashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			String[] old = map.getOrDefault(params[i], new String[0]);
			String[] values = java.util.Arrays.copyOf(old, old.length + 1);
			values[old.length] = params[i + 1];
			map.put(params[i], values);
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("X-ZUID", String.valueOf(zuid));
		headers.put("X-User-Name", email.substring(0, email.indexOf('@')));
		headers.put("X-User-Email", email);
		headers.put("X-Ticket", "ticket-" + zuid);
		Map<String, Object> attributes = new HashMap<>();
		String[] encoding = {null};
		return (HttpServletRequest) Proxy.newProxyInstance(OnPremRequests.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getMethod": return method;
			case "getParameter": return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
			case "getParameterValues": return map.get(args[0]);
			case "getParameterMap": return map;
			case "getParameterNames": return Collections.enumeration(map.keySet());
			case "getHeader": return headers.get(args[0]);
			case "getHeaderNames": return Collections.enumeration(headers.keySet());
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": attributes.put((String) args[0], args[1]); return null;
			case "removeAttribute": attributes.remove(args[0]); return null;
			case "getAttributeNames": return Collections.enumeration(attributes.keySet());
			case "getCharacterEncoding": return encoding[0];
			case "setCharacterEncoding": encoding[0] = (String) args[0]; return null;
			case "getLocale": return Locale.ENGLISH;
			case "getContentType": return typeAndBody == null ? null : typeAndBody[0];
			case "getContentLength": return body.length;
			case "getContentLengthLong": return (long) body.length;
			case "getParts": return Collections.emptyList();
			case "getInputStream": return new javax.servlet.ServletInputStream() {
				private final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body);

				@Override
				public int read() {
					return in.read();
				}

				@Override
				public boolean isFinished() {
					return in.available() == 0;
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setReadListener(javax.servlet.ReadListener listener) {
				}
			};
			case "getScheme": return "http";
			case "getServerName": return "localhost";
			case "getServerPort": return 8080;
			case "getRemoteAddr": return "127.0.0.1";
			case "getRequestURI": return "/";
			case "getContextPath": case "getServletPath": return "";
			case "getRequestURL": return new StringBuffer("http://localhost:8080/");
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			case "toString": return "request " + map.keySet();
			default:
				return none(m.getReturnType());
			}
		});
	}

	private static Object none(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return 0;
		}
		return type == long.class ? (Object) 0L : null;
	}

	/** Runs an insert, update or delete with the values as parameters. */
	public static void update(String sql, Object... values) throws Exception {
		try (java.sql.Connection connection = java.sql.DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/** The first column of the first row the query finds, as text; null for none. */
	public static String queryOne(String sql, Object... values) throws Exception {
		try (java.sql.Connection connection = java.sql.DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (java.sql.ResultSet rows = statement.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}

	/** The request as a browser sends it once signed in: its sign-in ticket in the cookie, its servlet session and its user agent. */
	public static HttpServletRequest fromBrowser(HttpServletRequest request, String ticket, String sessionId, long created, String userAgent) {
		javax.servlet.http.HttpSession session = (javax.servlet.http.HttpSession) Proxy.newProxyInstance(OnPremRequests.class.getClassLoader(),
				new Class<?>[] {javax.servlet.http.HttpSession.class}, (proxy, m, args) -> "getId".equals(m.getName()) ? sessionId
						: "getCreationTime".equals(m.getName()) ? (Object) created : none(m.getReturnType()));
		return new javax.servlet.http.HttpServletRequestWrapper(request) {
			@Override
			public javax.servlet.http.HttpSession getSession() {
				return session;
			}

			@Override
			public javax.servlet.http.Cookie[] getCookies() {
				return new javax.servlet.http.Cookie[] {new javax.servlet.http.Cookie(com.zoho.accounts.AuthHeaderManager.TOKENPAIR_COOKIE, ticket)};
			}

			@Override
			public String getHeader(String name) {
				return "User-Agent".equals(name) ? userAgent : super.getHeader(name);
			}
		};
	}

	/** What a call answered: its status and body. */
	public static final class Answer {
		public int status = 200;
		public final StringWriter body = new StringWriter();

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	public static HttpServletResponse response(Answer answer) {
		PrintWriter writer = new PrintWriter(answer.body, true);
		return (HttpServletResponse) Proxy.newProxyInstance(OnPremRequests.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getWriter": return writer;
			case "setStatus": case "sendError": answer.status = (Integer) args[0]; return null;
			case "getStatus": return answer.status;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default:
				return none(m.getReturnType());
			}
		});
	}

	/** The servlet's answer to the request, served behind the sign-in filter. */
	public static Answer serve(HttpServlet servlet, HttpServletRequest request) throws Exception {
		Answer answer = new Answer();
		new SecurityFilter().doFilter(request, response(answer), (rq, rs) -> servlet.service(rq, rs));
		return answer;
	}

	/** Runs the call as the request's user, behind the sign-in filter (as the REST host runs a resource's method). */
	public static void behindSignIn(HttpServletRequest request, FilterChain chain) throws Exception {
		new SecurityFilter().doFilter(request, response(new Answer()), chain);
	}
}
