/*
 * Sends domain update and delete requests to an IAM server and checks the JSON reply. Each public
 * operation puts its operation name, API key and a fresh signature into a Properties map, turns
 * the map into a query string, and appends the caller's ticket. The target is the SSO URL or the
 * domain-login URL, chosen by the isSSO flag. A reply whose result is failure becomes a
 * ZDBException; any other reply is logged and reported as true.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBException;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDBDomainAPIKeyUtil implements ZDBDomainConstants {

	private static final String UPD_DOMAIN = "updatedomain";
	private static final String DEL_DOMAIN = "deletedomain";
	private static final Logger LOGGER = Logger.getLogger(ZDBDomainAPIKeyUtil.class.getName());

	/**
	 * Returns true on every normal return, because a failure reply throws instead of returning
	 * false. The ticket is appended after the encoded properties, so it never goes through
	 * getURLFromProps.
	 */
	public static boolean updateDomain(boolean isSSO, String apiKey, String domainName, String adminMailId, String ips, HttpServletRequest req) throws IOException, JSONException, Exception {
		Properties props = new Properties();
		props.setProperty("operation", UPD_DOMAIN);
		props.setProperty("domain", domainName);
		props.setProperty("owneremail", adminMailId);
		props.setProperty("apikey", apiKey);
		props.setProperty("ips", ips);
		props.setProperty("iscsignature", SecurityUtil.sign());
		String URL = getDMServerURL(isSSO) + "?" + DomainUtils.getURLFromProps(props) + "&ticket=" + IAMUtil.getTicket(req);
		JSONObject respObj = DomainUtils.getConnectionResultAsJSON(URL);
		throwExceptionIfResultFalse(respObj);
		LOGGER.log(Level.INFO, "Successfully domain {0} updated.", domainName );
		return true;
	}

	/**
	 * Same update with ips sent as an empty string.
	 */
	public static boolean updateDomain(boolean isSSO, String apiKey, String domainName, String adminMailId, HttpServletRequest req) throws IOException, JSONException, Exception {
		return updateDomain( isSSO, apiKey, domainName, adminMailId, "", req);
	}

	public static boolean deleteDomain(boolean isSSO, String apiKey, HttpServletRequest req) throws IOException, JSONException, Exception {
		Properties props = new Properties();
		props.setProperty("operation", DEL_DOMAIN);
		props.setProperty("apikey", apiKey);
		props.setProperty("iscsignature", SecurityUtil.sign());	
		// Only the operation, API key and signature are sent, so the API key alone picks what is
		// removed.
		String URL = getDMServerURL(isSSO) + "?" + DomainUtils.getURLFromProps(props) + "&ticket=" + IAMUtil.getTicket(req);
		JSONObject respObj = DomainUtils.getConnectionResultAsJSON(URL);
		throwExceptionIfResultFalse(respObj);
		LOGGER.log(Level.INFO, "Successfully apikey {0} removed from accounts server", apiKey);
		return true;
	}

	/**
	 * Only an explicit result of "failure" raises; a reply with no result key, or any other result
	 * value, passes silently. The cause goes into the APIKEY_GEN_FAILED error as its single
	 * argument. A missing cause makes get throw JSONException, and a non-string cause fails the
	 * cast.
	 */
	private static void throwExceptionIfResultFalse(JSONObject jsonObj) throws JSONException {
		if(jsonObj.has("result")) {
			String error = (String) jsonObj.get("result");
			if("failure".equals(error)) {
				String cause = (String) jsonObj.get("cause");
				throw new ZDBException(CustomDomainErrorCodes.APIKEY_GEN_FAILED, new Object[]{cause}, null);
			}
		}
	}

	private static String getDMServerURL(boolean isSSO) {
		// true selects the SSO URL and false the domain-login URL.
		return isSSO ? DomainUtils.getIAMSSOUrl() : DomainUtils.getIAMDomainLoginUrl();
	}
}
