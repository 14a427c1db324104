/*
 * Collects server helpers for several jobs. It builds AuthSub Authorization headers signed with an
 * RSA key that is loaded lazily from a keystore, and runs SQL through connections from
 * ConnectionUtil, mapping the rows to JSON. It also decides whether a stored Google access token
 * needs refreshing, picks a non-Gmail OpenID email, checks URL hosts against per-data-center
 * suffix lists with a trusted-domain fallback, and reads a servlet request body. The private key
 * is cached in a shared static field after its first successful load. Each JDBC helper opens its
 * own connection and releases its resources in finally through the static close helpers.
 */
package com.adventnet.zc.server.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.gadgets.server.util.gadgets.GadgetsAPIHandler;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.integrations.server.util.DCUtils;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUtil {

    private String remoteAddr = null;
    /**
     * When set by the User constructor, getOpenIdEmail uses this user instead of the current
     * session user.
     */
    private User user = null;

    public ServiceUtil() {
    }

    public ServiceUtil(String remoteAddr) {
	super();
	this.remoteAddr = remoteAddr;
    }

    public ServiceUtil(User user) {
	this.user = user;
    }

    private static Logger logger = Logger.getLogger("com.adventnet.zc");

    /**
     * Shared generator for the nonces in AuthSub signatures.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getServiceURL(String serviceName) {
	ServiceAPI serviceAPI = IAMProxy.getInstance().getServiceAPI();
	return serviceAPI.getService(serviceName).getWebUrl();
    }

    /**
     * Stays null until getPrivateKey loads the key successfully; after that every caller gets the
     * same cached instance.
     */
    static PrivateKey pk = null;

    /**
     * Loads entry "asc" from the JKS file under server.home/conf, using the same password for the
     * store and the entry. If any step throws, the stack trace is printed and null is returned,
     * and pk stays null, so the next call tries the load again.
     */
    public static PrivateKey getPrivateKey() {
	if (pk == null) {
	    try {
		KeyStore ks = KeyStore.getInstance("jks");
		char[] password = "KEYSTORE_PASSWORD".toCharArray();
		FileInputStream fis = new FileInputStream(AppResources.getProperty("server.home") + "/conf/zgadgets.keystore");
		// The finally closes the file stream even when load fails, for example on a wrong password
		// or a corrupt store.
		try {
		    ks.load(fis, password);
		} finally {
		    fis.close();
		}
		KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry("asc", new KeyStore.PasswordProtection(password));
		pk = pke.getPrivateKey();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return pk;
    }

    /**
     * Returns a builder rather than a String so the signing method can append the sigalg, data and
     * sig fields to the same buffer.
     */
    public static StringBuilder getAuthSubTokenPrefix(String token) {
	return new StringBuilder("AuthSub token=\"").append(token).append('"');
    }

    /**
     * With a null key the result is just the token prefix; with an RSA key it adds a SHA1withRSA
     * signature over "method url timestamp nonce". Any other key algorithm throws
     * IllegalArgumentException before anything is signed.
     */
    public static String getAuthorizationHeaderValueForAuthSub(
	    String token, PrivateKey privateKey, String requestMethod,
	    String requestUrl) throws GeneralSecurityException, UnsupportedEncodingException {
	StringBuilder buf = getAuthSubTokenPrefix(token);
	if (privateKey != null) {
	    String algorithm = privateKey.getAlgorithm();
	    if (!"RSA".equals(algorithm)) {
		throw new IllegalArgumentException(
			"Only supported algorithm for private key is RSA: "
				+ algorithm);
	    }
	    // Timestamp is in whole seconds, so 12,345,678 ms gives 12345.
	    long timestamp = System.currentTimeMillis() / 1000;
	    long nonce = Math.abs(RANDOM.nextLong());
	    // For a GET of /feed at timestamp 12345 with nonce 987, the signed string is "GET /feed
	    // 12345 987".
	    String data = new StringBuilder().append(requestMethod).append(' ')
		    .append(requestUrl).append(' ').append(timestamp).append(' ')
		    .append(nonce).toString();
	    Signature signature = Signature.getInstance("SHA1withRSA");
	    signature.initSign(privateKey);
	    signature.update(data.getBytes("UTF-8"));
	    // The signature bytes are Base64-encoded with the URL-safe alphabet and no padding; the
	    // output is ASCII, so converting it to bytes and back leaves it unchanged.
	    String sig = new String(Base64.encodeBase64URLSafeString(
		    signature.sign()).getBytes(), "UTF-8");
	    // The exact signed string is sent in the data field so the receiver can rebuild it and
	    // verify sig.
	    buf.append(" sigalg=\"rsa-sha1\" data=\"").append(data).append(
		    "\" sig=\"").append(sig).append('"');
	}

	return buf.toString();
    }

    /**
     * Runs the query string exactly as given and turns each row into an object with keys wI, wN,
     * wV and status, taken from WIDID, WIDNAME, WIDVAL and STATUS. Prefixing "" makes a null WIDID
     * the text "null". A SQLException is printed and whatever rows were already collected are
     * returned; other exceptions propagate.
     */
    public JSONArray getJSONArrayFromExecuteQuery(String query) throws Exception {
	Connection con = null;
	ResultSet resultSet = null;
	Statement stmt = null;
	JSONArray ja = new JSONArray();
	try {
	    con = new ConnectionUtil().getConnection();
	    stmt = con.createStatement();
	    resultSet = stmt.executeQuery(query);
	    while (resultSet.next()) {
		JSONObject jb = new JSONObject();
		jb.put("wI", "" + resultSet.getString("WIDID"));
		jb.put("wN", resultSet.getString("WIDNAME"));
		jb.put("wV", resultSet.getString("WIDVAL"));
		jb.put("status", resultSet.getString("STATUS"));
		ja.put(jb);
	    }
	} catch (SQLException ex) {
	    ex.printStackTrace();
	} finally {
	    closeStatement(stmt);
	    closeConnection(con);
	    closeResultSet(resultSet);
	}

	return ja;
    }

    /**
     * Returns true only when at least one row was affected; it returns false for zero rows or when
     * a SQLException is printed.
     */
    public boolean executeUpdateQuery(String query) throws Exception {
	Connection con = null;
	Statement stmt = null;
	int rs = 0;
	try {
	    con = new ConnectionUtil().getConnection();
	    stmt = con.createStatement();
	    rs = stmt.executeUpdate(query);
	    if (rs > 0) {
		return true;
	    } else {
		return false;
	    }
	} catch (SQLException ex) {
	    ex.printStackTrace();
	}
	finally {
	    closeStatement(stmt);
	    closeConnection(con);
	}
	return false;
    }

    /**
     * Every row writes the same three keys, so the result holds the last row's values. With no
     * rows, or on a SQLException, it is an empty object.
     */
    public JSONObject getJSONObjectFromExecuteQuery(String query) throws Exception {
	Connection con = null;
	ResultSet resultSet = null;
	Statement stmt = null;
	JSONObject jb = new JSONObject();
	try {
	    con = new ConnectionUtil().getConnection();
	    stmt = con.createStatement();
	    resultSet = stmt.executeQuery(query);
	    while (resultSet.next()) {
		jb.put("wI", "" + resultSet.getString("WIDID"));
		jb.put("wN", resultSet.getString("WIDNAME"));
		jb.put("wV", resultSet.getString("WIDVAL"));
	    }
	} catch (SQLException ex) {
	    ex.printStackTrace();
	}

	finally {
	    closeStatement(stmt);
	    closeConnection(con);
	    closeResultSet(resultSet);
	}

	return jb;
    }

    /**
     * Returns the first column of the first row, or null when there are no rows or a SQLException
     * occurs; the finally block still closes everything after the early return.
     */
    public Object getValue(String query) throws Exception {
	Connection con = null;
	ResultSet resultSet = null;
	Statement stmt = null;
	try {
	    con = new ConnectionUtil().getConnection();
	    stmt = con.createStatement();
	    resultSet = stmt.executeQuery(query);
	    if (resultSet.next()) {
		return resultSet.getObject(1);
	    }
	} catch (SQLException ex) {
	    ex.printStackTrace();
	}

	finally {
	    closeStatement(stmt);
	    closeConnection(con);
	    closeResultSet(resultSet);
	}

	return null;
    }

    /**
     * Accepts null, and prints and swallows close failures so one failed close neither replaces
     * the caller's result nor stops the remaining closes.
     */
    public static void closeResultSet(ResultSet rs) {
	if (rs != null) {
	    try {
		rs.close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    public static void closeStatement(Statement stmt) {
	if (stmt != null) {
	    try {
		stmt.close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    public static void closeConnection(Connection conn) {
	if (conn != null) {
	    try {
		conn.close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Reads the GoogleToken row for this ZUID and service and returns sessionToken, refreshToken,
     * check and updatetable. check becomes true when there is no row, the access token is null, or
     * the token is older than 3,300,000 ms (55 minutes); a check passed in as true stays true.
     * When a row exists, updatetable becomes "googletoken"; otherwise the caller's value is
     * returned.
     */
    public JSONObject getAccessTokenFromDB(String serviceName, boolean check, String updateTable, String ZUID) throws Exception {
	logger.log(Level.INFO, "get aaaaacccessssToken from dddddbbbbbbb" + ZUID);
	JSONObject jo = new JSONObject();
	DataObject dataObj = null;
	String refreshToken = "";
	String sessionToken = "";
	long currentTime = new Date().getTime();
	dataObj = new ConnectionUtil().getUserWidget("ZROP").getGoogleaccessTokenForUser(ZUID, serviceName);
	if (!dataObj.isEmpty()) {
	    Row row = dataObj.getRow("GoogleToken");
	    sessionToken = (String) row.get("ACCESSTOKEN");
	    updateTable = "googletoken";
	    if (sessionToken != null) {
		// Example: with ACCTOKENTIME 1,000,000 and now 4,400,000 the age is 3,400,000, which
		// exceeds the limit, so check is true; at now 4,200,000 the age is 3,200,000 and the
		// caller's check is kept.
		long strtime = Long.parseLong(row.get("ACCTOKENTIME").toString());
		long fiftyfifve = 3300000;
		long timeBalance = currentTime - strtime;
		if (timeBalance > fiftyfifve) {
		    check = true;
		}
		refreshToken = (String) row.get("GTOKEN");
	    } else {
		check = true;
		refreshToken = (String) row.get("GTOKEN");
	    }

	    // A row without an access token reports "emptyAccessToken"; when no row exists at all,
	    // both tokens stay "".
	    if (sessionToken == null) {
		sessionToken = "emptyAccessToken";
	    }
	} else {
	    check = true;
	}

	jo.put("sessionToken", sessionToken);
	jo.put("refreshToken", refreshToken);
	jo.put("check", check);
	jo.put("updatetable", updateTable);
	logger.log(Level.FINE, "get aaaaacccessssToken from dddddbbbbbbb check=" + check + " updatetable=" + updateTable);
	return jo;
    }

    /**
     * The OpenID list is fetched for the ZUID argument, while the primary email comes from the
     * held or current user. It returns null when the list is null or empty, or when every entry
     * contains gmail.com or googlemail.com.
     */
    public String getOpenIdEmail(long ZUID) throws IAMException {
	User userObj = null;
	if (user != null) {
	    userObj = user;
	} else {
	    userObj = ZAAccountsUtil.getCurrentUser();
	}
	// String.valueOf turns a null primary email into "null", so the contains checks below do not
	// throw.
	String primaryEmail = String.valueOf(userObj.getPrimaryEmail());
	UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
	List<String> openEmailIds = userAPI.getOpenIDEmailList(ZUID, AccountsConstants.IdentityProvider.GOOGLE.dbValue());
	if (openEmailIds == null || openEmailIds.isEmpty()) {
	    return null;
	} else if (openEmailIds.contains(primaryEmail) && !primaryEmail.contains("gmail.com") && !primaryEmail.contains("googlemail.com")) {
	    // Prefer the primary email when it is a non-Gmail OpenID address;
	    // otherwise fall back to the first non-Gmail OpenID address.
	    return primaryEmail;
	} else {
	    String email = null;
	    for (String idpEmail : openEmailIds) {
		if (idpEmail != null && !idpEmail.contains("gmail.com") && !idpEmail.contains("googlemail.com")) {
		    email = idpEmail;
		    return idpEmail;
		}
	    }
	    if (email != null) {
		return email;
	    }
	}
	return null;
    }

    /**
     * A user is resolved only when IAM has a current user or the request carries a zuid parameter;
     * otherwise null is passed and the trusted-domain fallback is skipped.
     */
    public static boolean isValidUrl(String url) {
	User currentUser = null;
	if (IAMUtil.getCurrentUser() != null || SecurityUtil.getCurrentRequest().getParameter("zuid") != null) {
	    currentUser = GadgetsAPIHandler.getCurrentUser();
	}
	return isValidUrl(url, currentUser);
    }

    /**
     * Null or empty URLs return false. A malformed URL or any other exception is logged and yields
     * false, because validUrl becomes true only after the last call that can throw.
     */
    public static boolean isValidUrl(String url, User user) {
	boolean validUrl = false;
	if (url != null && !url.isEmpty()) {
	    try {
		String host = new URL(url).getHost();
		// Reject hosts containing a backslash, an encoded backslash or an encoded '#'
		if ((host != null && host.contains("\\")) || (host != null && Pattern.compile("%(25)*5[cC]").matcher(host).find()) || host.contains("%23")) {
		    return false;
		}
		// The data-center name is lowercased before matching; a name not listed here leaves
		// validUrl false, so only the trusted-domain check can accept the host.
		switch (DCUtils.getCurrentDCMap().getGadgetsDcName().toLowerCase()) {
		    case "us":
		    case "pre_us":
			// Suffixes start with a dot, so "a.suite.example" passes but the bare "suite.example"
			// does not.
			validUrl = host != null && (host.endsWith(".suite.example") 
				|| host.endsWith(".itmgmt.example") || host.endsWith(".suitepublic.example") || host.endsWith(".suitesites.example") || host.endsWith(".suiteforums.example") || host.endsWith(".suitecdn.example") || host.endsWith(".suitestatic.example"));
			break;
		    case "eu":
		    case "pre_eu":
			validUrl = host != null && (host.endsWith(".suite-eu.example") 
				|| host.endsWith(".itmgmt-eu.example") || host.endsWith(".suitepublic-eu.example") || host.endsWith(".suitesites-eu.example") || host.endsWith(".suitecdn.example") || host.endsWith(".suitestatic-eu.example"));
			break;
		    case "in":
		    case "pre_in":
			validUrl = host != null && (host.endsWith(".suite-in.example") || host.endsWith(".itmgmt-in.example") || host.endsWith(".suitepublic-in.example") || host.endsWith(".suitesites-in.example") || host.endsWith(".suitecdn.example") || host.endsWith(".suitestatic-in.example"));
			break;
		    case "jp":
		    case "pre_jp":
			validUrl = host != null && (host.endsWith(".suite-jp.example") || host.endsWith(".itmgmt-jp.example") || host.endsWith(".suitepublic-jp.example") || host.endsWith(".suitesites-jp.example") || host.endsWith(".suitecdn.example") || host.endsWith(".suitestatic-jp.example"));
			break;
		    case "au":
		    case "pre_au":
			validUrl = host != null && (host.endsWith(".suite-au.example") || host.endsWith(".itmgmt-au.example") || host.endsWith(".suitepublic-au.example") || host.endsWith(".suitesites-au.example") || host.endsWith(".suitecdn.example") || host.endsWith(".suitestatic-au.example"));
			break;
		    case "cn":
		    case "pre_cn":
			validUrl = host != null && (host.endsWith(".suite-cn.example") || host.endsWith(".itmgmt-cn.example") || host.endsWith(".suitepublic-cn.example") || host.endsWith(".suitesites-cn.example"));
			break;
		    case "skydesk":
		    case "pre_skydesk":
		    case "stage": // Same as skydesk
			validUrl = host != null && host.endsWith(".deskpartner.example");
			break;
		    case "dev":
			validUrl = host != null && (host.endsWith(".suitecorp-internal.example") || host.endsWith(".ngrok.io"));
			break;
		    case "localdev":
		    case "local":
		    case "localstage":
			validUrl = host != null && (host.endsWith(".localsuite.example") || host.endsWith(".localitmgmt.example") || host.endsWith(".localsuiteforums.example") || host.endsWith(".suitecorp.example")  || host.endsWith(".storagecdn.example") || host.endsWith(".suitestatic.example"));
			break;
		}
                // A host that fails the suffix lists can still pass when IAM lists it as a trusted
                // domain for the given user's ZUID.
                if (!validUrl && host != null && user != null) {
                    validUrl = IAMProxy.getInstance().getUserAPI().isTrustedDomain(user.getZUID(), host);
                }
	    } catch (Exception e) {
		GadgetsLogger.logException(e);
	    }
	}
	return validUrl;
    }
    
    /**
     * Turns an IOException from getBody into a logged SEVERE entry and a null result.
     */
    public static String getRequestBody(HttpServletRequest request) {
        try {
            return getBody(request);
        } catch (IOException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
        }
        return null;
    }
    
    /**
     * Reads the whole stream as characters in 128-char chunks, using InputStreamReader's default
     * platform charset. It returns "" when the stream is null or empty; the loop stops at end of
     * stream, where read returns -1.
     */
    public static String getBody(HttpServletRequest request) throws IOException {
        String body = null;
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = request.getInputStream();
            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                char[] charBuffer = new char[128];
                int bytesRead;
                while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, bytesRead);
                }
            } 
        } finally {
            // Closing the reader also closes the request's input stream, so the body cannot be
            // read again afterwards.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        body = stringBuilder.toString();
        return body;
    }    
}
