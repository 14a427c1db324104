package com.zoho.gadgets.server.util.authorization.services;

import com.zoho.ear.common.util.EARException;

import org.json.JSONObject;

/**
 * Contract for an OAuth authorization-code flow. GadgetsOAuthHandlerImpl supplies defaults, and
 * each integration supplies endpoints, credentials, scope and state. The state returned by the
 * provider carries the suffix that the authorize URL appended, so verifyState receives that
 * combined value. Whatever getOAuthRedirectURI returns must be identical in the authorize request
 * and in the token request, or the provider rejects the code exchange.
 */
public interface GadgetsOAuthHandler {
	/**
	 * Must be service name like pulse for pulse gadget and should match with Server mapping (web.xml)
	 */
	String getIntegrationISRName();
	/**
	 * Get OAuth Authorize Endpoint as mentioned in provider
	 */
	String getOAuthAuthorizeEndpoint();
	/**
	 * Get OAuth Response Type as mentioned in provider (Mostly it is code)
	 */
	String getResponseType();
	/**
	 * Get Client Id
	 */
	String getClientId();
	/**
	 * Get Client Secret
	 */
	String getClientSecret();
	
	/**
	 * Return scope of this OAuth Process.
	 * Use space seperator for multiple scopes
	 */
	String getOAuthScope();
	/**
	 * Return additional query params as mentioned in the provider reference.
	 * Return content should not start or end with &
	 */
	String getAdditionalParamsAsQueryString();
	/**
	 * Gets some identifier of this Authorize Process for this service. Please note this should be unique across Authentication requests.
	 */
	String getOAuthState();
	/**
	 * Get OAuth Token Endpoint as mentioned in provider
	 */
	String getOAuthTokenEndpoint();
	/**
	 * Get Tokens using the code received in OAuth step. Return null token creation failed or some error occured.
	 * @param code the authorization code
	 */
	JSONObject getTokensUsingCode(String code);
	/**
	 *Used for checking if all required configuration params are added for backend.
	 */
	boolean verifyRequiredParams();

	/**
	 * Verifies the state param obtained from OAuth
	 */
	boolean verifyState(String state);
	/**
	 * Performs operations on Token like saving etc
	 * @param tokens
	 */
	boolean tokenOperations(JSONObject tokens) throws EARException;

	/**
	 * Construct html for service team.
	 * @param mode
	 * @return true if successful, false otherwise
	 */
	boolean constructHtmlForServiceTeam(String mode);

	/**
	 * Returns the success html content after OAuth callback completes.
	 * @return html string or null
	 */
	String getGetServiceTeamSuccessHtml();

	/**
	 * Returns the error html content after OAuth callback completes.
	 * @return html string or null
	 */
	String getGetServiceTeamErrorHtml();

	/**
	 * Returns the URL to redirect to after successful OAuth.
	 * @return redirect URL string or null
	 */
	String getServiceTeamRedirectUrl();

	/**
	 * Returns the URL to redirect to after OAuth error.
	 * @return redirect URL string
	 */
	String getErrorRedirectUrl();

	/**
	 * Returns the constructed OAuth authorize URL.
	 * @return authorize URL string
	 */
	String getOAuthAuthorizeUrl();

	/**
	 * Returns the OAuth redirect URI.
	 * @return redirect URI string
	 */
	String getOAuthRedirectURI(); 
}
