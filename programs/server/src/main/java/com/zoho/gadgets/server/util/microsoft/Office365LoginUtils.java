/*
 * Builds the sign-in redirect URLs and the result pages for an Office 365 login flow, reading
 * query parameters and the SERVERURL attribute from the one HttpServletRequest each instance
 * holds. Before login, getLoginRedirectUrl picks a target, either a teams or task-module route or
 * getServiceRedirectUrl's per-service URL, and wraps it in /office365 when a user is already
 * signed in. After the identity server returns, handleIAMLogin resolves the service keys, takes
 * any pToken out of the URL and returns the raw URL, null or a /tpa/office365 wrapper.
 * handleIAMLogin rewrites the shared fields zservice, zohoServiceInIAM, isSsoUser and
 * transactbleAPPToken, so getters that read them see full values only after it has run.
 */
package com.zoho.gadgets.server.util.microsoft;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zc.server.util.ServiceUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.zoho.conf.Configuration;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.gadgets.server.util.microsoft.model.MSIntegrationDetails;
import com.zoho.integrations.server.util.DCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Office365LoginUtils {
    /**
     * The single request this instance serves; every URL built here draws its parameters and the
     * SERVERURL attribute from it.
     */
    HttpServletRequest request;
    /**
     * Starts as the zservice query parameter and may be null. getLoginRedirectUrl replaces null
     * with a default key, and handleIAMLogin re-reads and may rewrite it from several sources.
     */
    String zservice;
	/**
	 * Resolved lazily by getZohoService from a property, or set directly by handleIAMLogin from
	 * from_iam_servicename or checkServiceForVerticalCRM.
	 */
	String zohoServiceInIAM= null;
	/**
	 * Stays false until handleIAMLogin asks Office365Utils for the real value.
	 */
	boolean isSsoUser;
	/**
	 * Set by handleIAMLogin only when a pToken is found for a gadgets or teamsTab login.
	 */
	String transactbleAPPToken = null;

    /**
     * getLoginRedirectUrl branches on this: with no current user the target URL is returned
     * directly, otherwise it is wrapped in /office365.
     */
    public boolean noActiveLogin()
    {
        return ZAAccountsUtil.getCurrentUser() == null;
    }
    
    public boolean isSsoUser()  
    {  
        return isSsoUser;   
    }

    /**
     * zservice may be null here; getServiceRedirectUrl calls zservice.equals, so callers must go
     * through getLoginRedirectUrl or handleIAMLogin, which fill it first.
     */
    public Office365LoginUtils(HttpServletRequest req)
    {
        request = req;
        zservice = req.getParameter("zservice");
    }

    public String getIAMOffice365LoginUrl()
    {
        return IAMProxy.getIAMServerURL() + "/accounts/fsr";
    }

    /**
     * The lookup runs once: after it succeeds, or after handleIAMLogin has set the field from
     * from_iam_servicename, the stored value is returned unchanged. For zservice "abc" the
     * property key is "ZohoService.abc", and a missing property throws SER5001. With zservice null
     * the current field value is returned, which may be null.
     */
    public String getZohoService() {
		if (zohoServiceInIAM == null && zservice != null) {
			zohoServiceInIAM = GadgetsUtil.getProperty("ZohoService." + zservice);
			if (zohoServiceInIAM == null) {
				throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5001);
			}
		}
		return zohoServiceInIAM;
	}
    
	public JSONObject taskModuleSignInUrls() {
		// The return URL is encoded once and then used as a single parameter value in both URLs
		// below, so its own query string survives as one value.
		String signInUrl = encodeURIComponent(request.getAttribute("SERVERURL") + "/taskmodulelogin?auth=success&fromDc="+DCUtils.getCurrentDCName());
		String iamUrl = IAMProxy.getIAMServerURL() + "/signin?hide_signup=true&servicename="+Configuration.getString("service.name")+"&serviceurl=" +signInUrl ;
		String signInO365Url = request.getAttribute("SERVERURL") + "/office365login/" + zservice+"?redirectFrom=teamsTaskModule&serurl=" + signInUrl;
		// url sends the user through the identity server's sign-in page; o365url goes through this
		// server's /office365login route for the same service.
		return new JSONObject().put("url", iamUrl).put("o365url", signInO365Url);
	}
	
    public String getTransactbleAppPaymentToken()
    {
        return transactbleAPPToken;
    }

    public String getZservice()
    {
        return zservice;
    }

    /**
     * redirectFrom and gadgetsState are appended as given, with no encoding, while the zservice
     * field supplies the service key.
     */
    public String getMicrosoftIntegrationSerURl(String redirectFrom, String gadgetsState)
    {
        String gadgetsUrl = (String) request.getAttribute("SERVERURL");
        String serUrl = gadgetsUrl + "/microsoftIntegration" +"?zservice=" +zservice + "&redirectFrom=" + redirectFrom;
        if(gadgetsState != null){
            serUrl += "&gadgetsState="+gadgetsState;
        }
        return serUrl;
    }

    public String getServiceName()
    {
        return Configuration.getString("service.name", "ZohoGadgets");
    }
    
    /**
     * Starts from the property redirectUrl.office365.<zservice>, falling back to the default
     * service's property, then lets one branch per service key append that service's query values.
     * Each value read through getEncodedParameter is URL-encoded first. zservice must be non-null,
     * since every branch test calls equals on it.
     */
    private String getServiceRedirectUrl() {
        String redirectUrl = GadgetsUtil.getProperty("redirectUrl.office365." + zservice);
        if (redirectUrl == null) {
            redirectUrl = GadgetsUtil.getProperty("redirectUrl.office365.ZohoGadgets");
        }
        
        // The first group also catches any key containing vertical_, which is the form
        // checkServiceForVerticalCRM gives to zservice.
        if (zservice.equals("zcrm") || zservice.equals("ZohoBigin") || zservice.contains("vertical_")) {
            String redirectFrom = request.getParameter("redirectFrom");
            if (redirectFrom != null && redirectFrom.equals("teamsTab")) {
                String tempUrl = request.getParameter("serurl");
                // From a teamsTab login the base is replaced by serurl, but only when
                // ServiceUtil.isValidUrl accepts it; otherwise the property URL stays.
                if (tempUrl != null && ServiceUtil.isValidUrl(tempUrl)) {
                    redirectUrl = tempUrl;
                }
            }
            String az = getEncodedParameter("az");
            // az is joined with '&' without checking for '?', and userId is appended only when az
            // is present.
            if (az != null) {
                redirectUrl = redirectUrl + "&az=" + az;
                String userId = getEncodedParameter("userId");
                if (userId != null) {
                    redirectUrl = redirectUrl + "&userId=" + userId;
                }
            }
            String tenantId = getEncodedParameter("tid");
            // Picks the separator by whether a query already exists: base /p with tid x gives
            // /p?tid=x, while /p?a=1 gives /p?a=1&tid=x.
            if (tenantId != null && !tenantId.isEmpty()) {
            	if(redirectUrl.contains("?")) {
        			redirectUrl = redirectUrl + "&tid=" + tenantId;
        		}else {
        			redirectUrl = redirectUrl + "?tid=" + tenantId;
        		}
            }
        }

        else if (zservice.equals("zcampaigns")) {
            String from = getEncodedParameter("from");
            String t = getEncodedParameter("t");
            String n = getEncodedParameter("n");
            String i = getEncodedParameter("i");
            String od = getEncodedParameter("od");
            // from is appended by itself, but t, n, od and i are added only when all four are
            // present, so a partial set adds none of them.
            if (from != null) {
                redirectUrl = redirectUrl + "&from=" + from;
            }
            if (t != null && n != null && od != null && i != null) {
                redirectUrl = redirectUrl + "&t=" + t + "&n=" + n + "&od=" + od + "&i=" + i;
            }
        } else if (zservice.equals("ZohoBooks") || zservice.equals("ZohoExpense") || zservice.equals("ZohoInvoice") || zservice.equals("ZohoSubscriptions") || zservice.equals("ZohoInventory")) {
            String digest = getEncodedParameter("digest");
            String zsid = getEncodedParameter("zsid");
            // A digest sends the user to AcceptInvitation and ignores zsid; without one the URL
            // goes to OtherAppIntegration.do, with zsid appended when present.
            if (digest != null) {
                redirectUrl = redirectUrl + "/AcceptInvitation?digest=" + digest;
            } else {
                redirectUrl = redirectUrl + "/OtherAppIntegration.do?from_source=microsoft";
                if (zsid != null) {
                    redirectUrl = redirectUrl + "&zsid=" + zsid;
                }
            }
        } else if (zservice.equals("zpeople")) {
            String digest = getEncodedParameter("digest");
            if (digest != null) {
                // The lowercase digest parameter is passed on under the uppercase name DIGEST.
                redirectUrl = redirectUrl + "?DIGEST=" + digest;
            }
        } else if (zservice.equals("MDMOnDemand")) {
            String gerid = getEncodedParameter("gerid");
            if (gerid != null) {
                redirectUrl = redirectUrl + "?gerid=" + gerid; 
            }
        } else if(zservice.equals("Site24x7")){
        	String tab = request.getParameter("tab");
            // Boolean.parseBoolean accepts only "true" in any letter case, so tab=1 or tab=yes
            // keeps the normal redirect URL.
            if (tab != null && Boolean.parseBoolean(tab)) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.Site24x7.tab");
            }
        } else if(zservice.equals("sdp")){
        	String tab = request.getParameter("tab");
            if (tab != null && Boolean.parseBoolean(tab)) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.sdp.tab");
            }
            String from_domain = getEncodedParameter("from_domain");
            // An empty or missing from_domain adds nothing; otherwise the separator depends on
            // whether the URL already has '?'.
            redirectUrl = redirectUrl + ((from_domain != null && !from_domain.equals(""))?(redirectUrl.contains("?") ?"&from_domain="+from_domain:"?from_domain="+from_domain) :"");
        } else if(zservice.equals("zprojects")){
        	String tab = request.getParameter("tab");
            if (tab != null && Boolean.parseBoolean(tab)) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.zprojects.tab");
            }
            String from_domain = getEncodedParameter("from_domain");
            redirectUrl = redirectUrl + ((from_domain != null && !from_domain.equals(""))?(redirectUrl.contains("?") ?"&from_domain="+from_domain:"?from_domain="+from_domain) :"");
            String tenantId = getEncodedParameter("tid");
            // tid is forwarded here only when the property office365.<zservice>.tenantId parses as
            // true.
            if (tenantId != null && !tenantId.isEmpty()&& Boolean.parseBoolean(GadgetsUtil.getProperty("office365." + zservice + ".tenantId"))) {
            	if(redirectUrl.contains("?")) {
        			redirectUrl = redirectUrl + "&tid=" + tenantId;
        		}else {
        			redirectUrl = redirectUrl + "?tid=" + tenantId;
        		}
            }
        } else if(zservice.equals("ZohoSign")){
        	// This branch reads the uppercase DIGEST parameter. The tab switch happens before the
        	// digest is added, so the digest ends up on the tab URL.
        	String digest = getEncodedParameter("DIGEST");
        	String tab = request.getParameter("tab");
        	if (tab != null && Boolean.parseBoolean(tab)) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.ZohoSign.tab");
            }
        	if (digest != null) {
        		if(redirectUrl.contains("?")) {
        			redirectUrl = redirectUrl + "&DIGEST=" + digest;
        		}else {
        			redirectUrl = redirectUrl + "?DIGEST=" + digest;
        		}
            }
        } else if(zservice.equals("zohosupport")){
        	String tab = request.getParameter("tab");
            if (tab != null && Boolean.parseBoolean(tab)) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.zohosupport.tab");
            }
            String from_domain = getEncodedParameter("from_domain");
            redirectUrl = redirectUrl + ((from_domain != null && !from_domain.equals(""))?(redirectUrl.contains("?") ?"&from_domain="+from_domain:"?from_domain="+from_domain) :"");
            String token = request.getParameter("token");
            // Any token parameter replaces the whole URL with the transactable property, so a
            // from_domain added just above is not kept.
            if(token != null) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.zohosupport.transactable");
            }
        } else if(zservice.equals("ZohoSprints")){
        	String portalid = getEncodedParameter("portalid");
            if (portalid != null) {
                if (redirectUrl.contains("?")) {
                    redirectUrl = redirectUrl + "&portalid=" + portalid;
                } else {
                    redirectUrl = redirectUrl + "?portalid=" + portalid;
                }
            }
            // Here any non-null tab switches the URL, with no boolean parse. The switch replaces a
            // portalid appended above, then tab and digest are added to the tab URL.
            String tab = getEncodedParameter("tab");
            if (tab != null) {
            	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.ZohoSprints.tab");
            	String digest = getEncodedParameter("digest");
                if (redirectUrl.contains("?")) {
                    redirectUrl = redirectUrl + "&tab=" + tab + "&digest=" + digest;
                } else {
                    redirectUrl = redirectUrl + "?tab=" + tab + "&digest=" + digest;
                }
            }
        }
        return redirectUrl;
    }

    /**
     * Picks the pre-login target from redirectFrom. Teams sources other than teamsTab and
     * teamsTaskModule go to /microsoftIntegration, teamsTaskModule goes to /taskmodulelogin, and
     * all others use getServiceRedirectUrl. The result is then wrapped or tagged depending on
     * whether a user is signed in.
     */
    public String getLoginRedirectUrl()
    {
    	// This default has to be set before getServiceRedirectUrl runs, because that method calls
    	// equals on zservice.
    	if (zservice == null) {
			zservice = "ZohoGadgets";
		}
		
        String redirectUrl = null;
        
        String redirectFrom = request.getParameter("redirectFrom");
       
        String serverURL = (String) request.getAttribute("SERVERURL");
        
        // contains("teams") matches values such as teamsBot or teamsExtn; these are sent back with
        // auth=true and their source encoded.
        if (redirectFrom != null && redirectFrom.contains("teams") && !redirectFrom.equals("teamsTab") && !redirectFrom.equals("teamsTaskModule") )
        {
            redirectUrl = serverURL + "/microsoftIntegration" + "?zservice=" + zservice + "&auth=true&redirectFrom=" + encodeURIComponent(redirectFrom);

            if(request.getParameter("gadgetsState") != null)
            {
                redirectUrl+="&gadgetsState="+getEncodedParameter("gadgetsState");
            }
        }	else if(redirectFrom != null && redirectFrom.equals("teamsTaskModule")) {
        	// serurl is re-encoded into one parameter so /taskmodulelogin receives it whole.
        	redirectUrl = serverURL + "/taskmodulelogin?zservice=" + zservice + "&serurl="+encodeURIComponent(request.getParameter("serurl"));
        } else
        {
            redirectUrl = getServiceRedirectUrl();
        }
        
        // This default comes after the target has been chosen, so it only affects the tagging
        // below.
        if(redirectFrom== null) {
        	redirectFrom = "gadgets" ;
        }
        
        if(noActiveLogin())
            {
            	// Teams sources other than teamsTab were routed above and are not tagged again.
            	// For example, gadgets with target /p?x=1 becomes /p?x=1&redirectFrom=gadgets.
            	if(redirectFrom.equals("teamsTab") || !redirectFrom.contains("teams")) {
            		if(redirectUrl.contains("?")) {
                		redirectUrl = redirectUrl + "&redirectFrom="+encodeURIComponent(redirectFrom);
                	}else {
                		redirectUrl = redirectUrl + "?redirectFrom="+encodeURIComponent(redirectFrom);
                	}
                }
            }
        else{
            // A signed-in user goes through /office365, which receives the chosen target as an
            // encoded serurl.
            redirectUrl = serverURL + "/office365" + "?zservice=" +zservice+ "&serurl=" +encodeURIComponent(redirectUrl) + "&redirectFrom=" + encodeURIComponent(redirectFrom);
        }

        if ("outlookAddin".equals(redirectFrom))
        {
            // outlookAddin overrides any earlier choice; only gadgetsState is encoded here.
            redirectUrl = serverURL + "/office365" + "?zservice=" + zservice + "&redirectFrom=" + redirectFrom + "&gadgetsState=" + getEncodedParameter("gadgetsState");
        }
		if(request.getParameter("token") != null) {
			// The token is always joined with '&'. handleIAMLogin later looks for this pToken,
			// either as a parameter or inside the returned redirect URL.
			redirectUrl +="&pToken="+encodeURIComponent(request.getParameter("token"));
		} 
        return redirectUrl;
    }
    
    /**
     * Applies only when the office365.datapush.services property contains zservice. The check is a
     * substring match, so a key contained in a longer listed key also matches. Only gadgets and
     * teamsTab map to a loginSource value; other sources leave the URL unchanged.
     */
    private String appendRequiredParamsToServiceTeamRedirectURL(String redirectUrl, String redirectFrom)
	{
		String office365SignUpManagedServices = GadgetsUtil.getProperty("office365.datapush.services", "");
		if (office365SignUpManagedServices.contains(zservice))
		{
			String loginSource = null;
			if (redirectUrl != null && redirectFrom != null)
			{
				switch (redirectFrom)
				{
					case "gadgets":
						loginSource = "microsoft_appSource";
						break;
					case "teamsTab":
						loginSource = "microsoft_teamsTab";
						break;
				}
			}
			if (loginSource != null)
			{
					// The separator depends on whether the URL already has '?'.
					redirectUrl += (redirectUrl.contains("?") ?"&":"?") +"loginSource="+loginSource ;
			}
		}
		return redirectUrl;
	}

	/**
	 * Runs when the identity server sends the user back. It rebuilds zservice, zohoServiceInIAM
	 * and the redirect URL from the from_iam_* parameters, then returns one of four things: null,
	 * the URL as it is, a validated URL, or a relative /tpa/office365 URL that carries the target
	 * as serurl.
	 */
	public String handleIAMLogin()
	{
		boolean addinFlag = false;
        String fsUser = null;
        // These fields are overwritten from this request's parameters, replacing anything the
        // constructor or getLoginRedirectUrl stored earlier.
        zservice = request.getParameter("zservice");
        String redirectFrom = request.getParameter("redirectFrom");
        zohoServiceInIAM =  request.getParameter("from_iam_servicename");
        String redirectUrl = request.getParameter("from_iam_redirectUrl");
        String serverURL = (String) request.getAttribute("SERVERURL");
        if(redirectUrl == null)
        {
        	redirectUrl=GadgetsUtil.getProperty("redirectUrl.office365.ZohoAccounts");
        }
        if (redirectFrom == null)
        {
            // With no redirectFrom parameter, the source is read from the redirect URL's own text
            // and falls back to "iam", so redirectFrom is never null after this step.
            redirectFrom = parseRedirectFromFromURI(redirectUrl);
        }
        else if("gadgets".equals(redirectFrom) || "teamsBot".equals(redirectFrom)
					|| "teamsExtn".equals(redirectFrom) || "teamsAppManager".equals(redirectFrom))
        {
            redirectUrl = request.getParameter("serurl");
            if (redirectUrl == null)
            {
                redirectUrl = request.getParameter("from_iam_redirectUrl");
            }
            // A serurl or from_iam_redirectUrl that ServiceUtil.isValidUrl rejects is replaced by
            // the identity server root.
            if(!ServiceUtil.isValidUrl(redirectUrl))
            {
                redirectUrl= IAMProxy.getIAMServerURL();
            }
            GadgetsLogger.LOGGER.log(Level.INFO, "User from another app");
        }
        // Runs only for its side effect of filling zohoServiceInIAM. It throws SER5001 when
        // zservice is set, from_iam_servicename is absent and no mapping property exists.
        getZohoService();

        Office365Utils officeUtils = new Office365Utils();
        // This step comes before assignZserviceFromZohoService. When from_iam_zaid is present,
        // zservice is already non-null, so the later property lookup is skipped.
        checkServiceForVerticalCRM();
        assignZserviceFromZohoService();
        
        if("teamsTab".equals(redirectFrom))
        	  GadgetsLogger.setTrackerFields((ZAAccountsUtil.getCurrentUser() != null) ? ZAAccountsUtil.getCurrentUser().getZuid() : "" ,null , zservice, redirectFrom,"teamsTabLogin");
        
        HashMap<String, String> paramMap = null;
        if (redirectFrom.equals("gadgets") || redirectFrom.equals("teamsTab"))
        {
        	String token = null;
        	if(request.getParameter("pToken") != null) {
            	token = request.getParameter("pToken");
            }
			else {
				// When pToken is not a direct parameter, it is looked for among the redirect URL's
				// parameters. If found, the URL is rebuilt without it: a map holding a=1 and
				// pToken=k gives the base path plus ?a=1. The rebuilt order follows HashMap
				// iteration, not the original order.
				paramMap = officeUtils.parseParamsFromRedirectUri(redirectUrl);
				if (paramMap != null && paramMap.containsKey("pToken"))
				{
					token = paramMap.get("pToken");
					StringBuilder queryString = new StringBuilder();
					for(Map.Entry<String,String> entry : paramMap.entrySet())
					{
						if(entry.getKey().equals("pToken"))
						{
							continue;
						}
						queryString.append("&").append(entry.getKey()).append("=").append(entry.getValue());
					}
					redirectUrl = redirectUrl.split("\\?")[0] + (queryString.length() > 0 ? "?" + queryString.substring(1) : "");
				}
			}			
			if (token != null) {
				transactbleAPPToken = token;
				if (redirectUrl != null) {
					GadgetsLogger.setZuidFieldWithIntegration((ZAAccountsUtil.getCurrentUser() != null) ? ZAAccountsUtil.getCurrentUser().getZuid() : "" , zservice,redirectFrom );
					GadgetsLogger.setFeatureField("transactableApp");
					if(!zservice.equals("zohosupport")) {
						// The paymentSource marker is added for every service except zohosupport.
						redirectUrl += (redirectUrl.contains("?") ?"&":"?") +"paymentSource="+"msAppSource" ;
					}
				}
			}
        }
        // addinFlag makes the URL return early below, after the SecurityUtil check.
        if ("outlookAddin".equals(redirectFrom) && !(redirectUrl.startsWith(serverURL + "/microsoftIntegration")))
        {
            addinFlag = true;
            String jwt = request.getParameter("jwt");
            // jwt is added only when the URL carries neither jwt nor gadgetsState.
            if (!redirectUrl.contains("jwt") && !redirectUrl.contains("gadgetsState"))
            {
                redirectUrl = redirectUrl + (redirectUrl.contains("?") ? "&" : "?") + "jwt=" + jwt;
            }
            if (!redirectUrl.contains("zservice"))
            {
                redirectUrl += "&zservice=" + zservice;
            }
            try
            {
                // zservice is read back from the URL, and the last zservice= parameter wins. A URL
                // with no '?' throws here; the error is logged and the current zservice is kept.
                String[] paramArray = redirectUrl.split("\\?")[1].split("&");
                for(String param : paramArray)
                {
                    if(param.contains("zservice="))
                    {
                        zservice = param.split("zservice=")[1];
                    }
                }
            }
            catch (Exception e)
            {
                GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception in getting zservice in addin", e);
            }
            if (zservice == null)
			{
				zservice = "ZohoGadgets";
			}
        }

        // Office365Utils needs the final service key before isSsoUser is asked.
        officeUtils.setZservice(zservice);
        isSsoUser = officeUtils.isSsoUser();
        
        if(!isSsoUser)
        {
        	// A non-SSO login keeps only /microsoftIntegration targets; every other target gives
        	// null.
        	if(redirectUrl.startsWith(serverURL + "/microsoftIntegration"))
            {
                return redirectUrl;
            }
            return null;
        }
        officeUtils.getUserEmail();
        // When fsuser is present, checkFSUser reads the current user's zuid, so a signed-in user
        // is expected at this point.
        fsUser = checkFSUser(redirectFrom);

        // These routes return without any loginSource or /tpa wrapping, and only after
        // SecurityUtil.isValid approves them; otherwise the configured error URL is returned.
        if (addinFlag || redirectUrl.startsWith(serverURL + "/microsoftIntegration") || redirectFrom.equals("teamsTaskModule"))
        {
            if (!SecurityUtil.isValid(redirectUrl))
            {
                redirectUrl = GadgetsUtil.getErrorRedirectUrl();
            }
            return redirectUrl;
        }
        else if ("new".equals(fsUser))
        {
            redirectUrl =appendRequiredParamsToServiceTeamRedirectURL(redirectUrl, redirectFrom);
        }

        MSIntegrationDetails integrationDetails = officeUtils.getIntegrationDetails();

        // isSsoUser is always true at this point, since non-SSO logins returned above. So this
        // branch is chosen by the app and scope settings alone, and the URL is only checked for
        // validity.
        if ((integrationDetails.isV2App() && (integrationDetails.getDefaultScopes() == null || integrationDetails.getDefaultScopes().isEmpty()))||
                (!integrationDetails.isIntegratedService() && isSsoUser)){
            if(!ServiceUtil.isValidUrl(redirectUrl)) {
                redirectUrl = IAMProxy.getIAMServerURL();
            }
        }
        
        else if(integrationDetails.isIntegratedService() && isSsoUser) {
            
            // When the target equals the service's configured default URL, it is replaced by the
            // service-specific URL built from this request's parameters, falling back to the
            // accounts property if that URL is invalid.
            if(checkDefaultUrlForCustomizedRedirection(zohoServiceInIAM, redirectUrl))
			{
				redirectUrl = getServiceRedirectUrl();
				if (!ServiceUtil.isValidUrl(redirectUrl))
				{
					redirectUrl = GadgetsUtil.getProperty("redirectUrl.office365.ZohoAccounts");
				}				
			}
			redirectUrl = "/tpa/office365?zservice=" + zservice + "&serurl=" + encodeURIComponent(redirectUrl);
		}
        return redirectUrl;
	}

    /**
     * Returns an empty object when no user is signed in. Any exception is logged and the fields
     * added so far are returned, so callers read values with optString.
     */
    public JSONObject getUserInfo()
    {
        JSONObject userInfo = new JSONObject();
        User user = ZAAccountsUtil.getCurrentUser();
        String serviceUrl = null;
        try
        {
            if (user != null)
            {
                userInfo.put("email", user.getContactEmail());
                // The user id is escaped with encodeJavaScript, and the thumbnail parameter
                // follows a literal &amp; so the URL can be placed in HTML as it is.
                userInfo.put("photoUrl", IAMProxy.getContactsServerURL(true) + "/file" + "?ID=" + IAMEncoder.encodeJavaScript(String.valueOf(user.getZUID())) + "&amp;" + "fs=thumb");
                serviceUrl = request.getAttribute("SERVERURL") + "/office365login" + "/" + zservice;
                // After logout the user returns to /office365login/<zservice>, with the pending
                // pToken passed on as token.
                if (request.getParameter("pToken") != null)
                {
                    serviceUrl = serviceUrl + "?token=" + request.getParameter("pToken");
                }
                serviceUrl = appendBotParamsInUrl(serviceUrl);
                userInfo.put("logOutUrl", IAMUtil.getLogoutURL(Configuration.getString("service.name", "ZohoGadgets"), serviceUrl));
                userInfo.put("displayName", user.getFirstName() + " " + user.getLastName());
            }
        }
        catch (Exception e)
        {
            GadgetsLogger.logException(e);
        }
        return userInfo;
    }

	/**
	 * For teamsBot, teamsAppManager and teamsExtn, copies redirectFrom and gadgetsState out of the
	 * serurl parameter so the logout return keeps the teams context. Other sources return the URL
	 * unchanged.
	 */
	public String appendBotParamsInUrl(String serviceUrl)
	{
		String redirectFrom = request.getParameter("redirectFrom");
		if (redirectFrom != null && (redirectFrom.equals("teamsBot") || redirectFrom.equals("teamsAppManager") || redirectFrom.equals("teamsExtn")))
		{
			HashMap<String, String> paramMap = new Office365Utils().parseParamsFromRedirectUri(request.getParameter("serurl"));
			serviceUrl += (serviceUrl.contains("?") ? "&" : "?") + "redirectFrom" + "=" + paramMap.get("redirectFrom");
			serviceUrl += "&" + "gadgetsState" + "=" + paramMap.get("gadgetsState");
		}
		return serviceUrl;
	}

	/**
	 * Returns the fsuser parameter unchanged, or null when it is absent. When it is present, the
	 * signup and zuid log fields are set first, which expects a current user to exist.
	 */
	private String checkFSUser(String integration)
    {
        String fsuser = request.getParameter("fsuser");
        if (fsuser != null)
        {
            GadgetsLogger.setSignupField("sso");
            GadgetsLogger.setZuidFieldWithIntegration(ZAAccountsUtil.getCurrentUser().getZuid(), zservice, integration);
            GadgetsLogger.LOGGER.log(Level.INFO, "fsuser {0}", new Object[]{fsuser});
            return fsuser;
        }
        return null;
    }

	private String getIamEncodedUrl(String iamUrl)
	{
		String[] paramSplit;
		try
		{
			String[] iamUrlSplit = iamUrl.split("\\?");
			if (iamUrlSplit.length > 1)
			{
				String queryString = "";
				String[] params = iamUrlSplit[1].split("&");
				for (String param : params)
				{
					paramSplit = param.split("=");
					if (paramSplit.length > 1)
					{
						queryString += paramSplit[0] + "=" + URLEncoder.encode(paramSplit[1], "UTF-8") + "&";
					}
				}
				queryString = queryString.substring(0, queryString.length() - 1);
				iamUrl = iamUrlSplit[0] + "?" + queryString;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		return iamUrl;
	}

	/**
	 * Decodes the URL once, then tests the redirectFrom= markers in a fixed order, and the first
	 * match wins. A decoded URL containing redirectFrom=teamsAppManager gives "teamsBot". These
	 * are substring tests, so any value that starts with gadgets also counts as gadgets. If
	 * decoding fails, the raw URL is tested instead.
	 */
	private String parseRedirectFromFromURI(String redirectUrl)
	{
		String redirectFrom;
		try
		{
			redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		if (redirectUrl.contains("redirectFrom=" + "outlookAddin"))
		{
			redirectFrom = "outlookAddin";
		}
		else if (redirectUrl.contains("redirectFrom=" + "gadgets"))
		{
			redirectFrom = "gadgets";
		}
		else if (redirectUrl.contains("redirectFrom=" + "teamsTab"))
		{
			redirectFrom = "teamsTab";
		}
		else if (redirectUrl.contains("redirectFrom=" + "teamsBot")|| redirectUrl.contains("redirectFrom=" + "teamsAppManager"))
		{
			redirectFrom = "teamsBot";
		}
		else if (redirectUrl.contains("redirectFrom=" + "teamsExtn"))
		{
			redirectFrom = "teamsExtn";
		}
		else if (redirectUrl.contains("redirectFrom=" + "teamsConnector"))
		{
			redirectFrom = "teamsConnector";
		}
		else
		{
			redirectFrom = "iam";
		}
		return redirectFrom;
	}

	private HashMap<String, String> parseParamsFromRedirectUri(String redirectUri)
	{
		HashMap<String, String> paramMap;
		try
		{
			redirectUri = URLDecoder.decode(redirectUri, "UTF-8");
			String[] redirectUrlSplit = redirectUri.split("\\?");
			if (redirectUrlSplit.length <= 1)
			{
				return null;
			}
			paramMap = new HashMap<>();
			String[] params = redirectUrlSplit[1].split("&");
			for (String param : params)
			{
				String[] paramSplit = param.split("=");
				if (paramSplit.length > 1)
				{
					paramMap.put(paramSplit[0], paramSplit[1]);
				}
			}

		}
		catch (UnsupportedEncodingException e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
			return null;
		}
		return paramMap;
	}

	/**
	 * Compares against the property defaultUrl.office365.<zohoService> using exact string
	 * equality. For zcampaigns, the .secondary property can also match. The service branch tests
	 * the zservice field, not the zohoService argument.
	 */
	private boolean checkDefaultUrlForCustomizedRedirection(String zohoService, String redirectUrl)
	{
		String defaultUrl=null;
		boolean defaultUrlFlag= false;
		defaultUrl=GadgetsUtil.getProperty("defaultUrl.office365." + zohoService);
		if(defaultUrl != null && defaultUrl.equals(redirectUrl))
		{
			defaultUrlFlag=true;
		}
		if(zservice.equals("zcampaigns"))
		{
			defaultUrl=GadgetsUtil.getProperty("defaultUrl.office365." + zohoService+".secondary");
			if(defaultUrl != null && defaultUrl.equals(redirectUrl))
			{
				defaultUrlFlag=true;
			}
		}
		return defaultUrlFlag;
	}

	/**
	 * URLEncoder applies form encoding, so a space becomes '+'. The null return can occur only on
	 * UnsupportedEncodingException, which is logged.
	 */
	private String encodeURIComponent(String value)
	{
		try
		{
			return (URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Gives null for a missing parameter, so the service branches treat absent and empty values
	 * differently.
	 */
	private String getEncodedParameter(String name)
	{
		String value = request.getParameter(name);
		return value != null ? encodeURIComponent(value) : null;
	}

	/**
	 * A from_iam_zaid parameter switches the service to the vertical_ form, with the identity-side
	 * name fixed, and this takes priority over any zservice parameter.
	 */
	private void checkServiceForVerticalCRM()
	{
		 String zaid = request.getParameter("from_iam_zaid");
	        if (zaid != null)
	        {
	            zservice = "vertical_" + zaid;
	            zohoServiceInIAM = "ZohoCRM";
	        }
	}

	/**
	 * Runs only when zservice is still null. It tries serviceName.<name>, then maps the name
	 * through originalZohoService.<name> and tries again, and finally uses the default key. For
	 * example, name X with no serviceName.X but originalZohoService.X=Y gives serviceName.Y, and
	 * zohoServiceInIAM becomes Y.
	 */
	private void assignZserviceFromZohoService()
	{
        if (zservice == null)
        {
            zservice = GadgetsUtil.getProperty("serviceName." + zohoServiceInIAM);
            if (zservice == null)
            {
                zohoServiceInIAM = GadgetsUtil.getProperty("originalZohoService." + zohoServiceInIAM);
                zservice = GadgetsUtil.getProperty("serviceName." + zohoServiceInIAM);
                if(zservice == null) {
                    zservice = "ZohoGadgets";
                }
            }
        }
	}
	
	/**
	 * Produces a fixed loading page whose script closes the popup and calls sharepointAuth on the
	 * opener window. The BUILDTYPE attribute, first letter capitalized, becomes the logo title.
	 */
	public String getSuccessHtml(String redirectUri, String zservice)
	{
        String zoho=GadgetsUtil.capitalizeFirstLetter((String)request.getAttribute("BUILDTYPE"));
        StringBuilder html = new StringBuilder("<html>")
        		.append("<head>")
                .append("<title>")
                .append("Share Point")
                .append("</title>")
                .append("</head>")
                .append("<body>")
                .append("<div id='loadingArea' class='loading'>")
                .append("<div class='block'></div>")
                .append("<div class='block'></div>")
                .append("<div class='block'></div>")
                .append("<div class='block'></div>")
                .append("</div>")
                .append("<span class='loading_off'></span>")
                .append("<a href='#' class='zoho_footerlogo' title='")
                .append(zoho)
                .append("' style='background:no-repeat center/100% url();'></a>")
                .append("<script>")
                .append("window.close();opener.sharepointAuth()")
                .append("</script>")
                .append("</body>")
                .append("</html>");
        return html.toString();
    }
	/**
	 * Only the teams sources get the teams icon; null and unknown values fall back to the Outlook
	 * icon.
	 */
	public String getMSServiceIcon(String service) {
		if (service != null) {
			if (service.equals("outlookAddin") || service.equals("outlookActionableEmail")) {
				return "/microsoft/outlook.png";
			} else if (service.equals("teamsConnector") || service.equals("teamsBot") || service.equals("teamsExtn")) {
				return "/microsoft/teams32.png";
			}
		}
		return "/microsoft/outlook.png";
	}

	/**
	 * outlookActionableEmail maps to "Outlook", and null or unknown values map to "Microsoft".
	 */
	public String getMSServiceName(String service)
	{
		if (service != null)
		{
			if (service.equals("outlookAddin"))
			{
				return "Outlook Addin";
			}
			else if (service.equals("teamsConnector") || service.equals("teamsBot") || service.equals("teamsExtn"))
			{
				return "Microsoft teams";
			}
			else if (service.equals("outlookActionableEmail"))
			{
				return "Outlook";
			}
		}
		return "Microsoft";
	}
	
	/**
	 * Retrieves an HTML response for error pages based on the provided parameters.
	 *
	 * @param msService  The Microsoft service for which the error occurred.
	 * @param errorText  The error message to be displayed.
	 * @param redirectUrl The URL to redirect the user to after an error.
	 * @return HTML content for the error page.
	 */

	public String getErrorHtml(String msService, String errorText, String redirectUrl, String zservice)
	{
		// User details come from getUserInfo, so with no signed-in user the name, email and photo
		// show as empty strings.
		JSONObject userInfo=getUserInfo();
		String zoho=GadgetsUtil.capitalizeFirstLetter((String)request.getAttribute("BUILDTYPE"));
		// A null errorText is replaced by a privilege message, which then appears in both the page
		// and the support-form description.
		if (errorText == null)
		{
			errorText = "The Microsoft account that you've authenticated doesn't have sufficient privileges to authorize Office365.";
		}
		// This config is serialized into the page script, and ZGSupport.includeSupportForm reads
		// it after DOMContentLoaded. The trace id lets a support ticket be matched to the server
		// logs.
		JSONObject sData = new JSONObject();
		sData.put("lName", userInfo.optString("displayName"));
		sData.put("email", userInfo.optString("email"));
		sData.put("subject", "Share Point" + " | " + getMSServiceName(msService) + " integration not working");
		sData.put("description", "Hi, \nGot the below message   .\n\n" + errorText);
		sData.put("extraMetaInfo", "\n\nTrace ID:" + GadgetsLogger.getTraceId());
		JSONObject conf = new JSONObject();
		conf.put("data", sData);
		conf.put("id", "sform");
		conf.put("hideUserInfo", true);
		conf.put("closeCallback", "true");
		conf.put("dc", DCUtils.getCurrentDCName());

		StringBuilder html = new StringBuilder();
		// The Go back button is shown only when redirectUrl is neither null nor the literal text
		// "null", and the URL is escaped with encodeJavaScript before it goes into the onclick
		// handler.
		html.append("<html>")
		.append("<head>")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />")
				.append("<title>")
				.append(zoho)
				.append("</title>")
				.append("<link href='")
				.append("' rel='stylesheet' type='text/css'/>")
				.append("<link href='")
				.append("' rel='stylesheet' type='text/css'/>")
				.append("<script type='text/javascript' src='")
				.append("' defer></script>")
				.append("</head>")
				.append("<body>")
				.append("<p class='headerText bg-cover'>")
				.append("<span style=\"text-transform: capitalize;\">")
				.append("Share Point")
				.append(" &amp; ")
				.append(getMSServiceName(msService))
				.append(" </span>")
				.append("</p>")
				.append("<section class='userData clearfix'>")
				.append("<section class='data'>")
				.append("<section class='signon' style='position: relative;'>")
				.append("<section class='userImageWide'>")
				.append("<span class='userImageWideBg'></span>")
				.append("</section>")
				.append("<img class='userImageCircle' src='")
				.append(userInfo.optString("photoUrl"))
				.append("' title='")
				.append(userInfo.optString("displayName"))
				.append("' alt='User Image' />")
				.append("<p class='head'>")
				.append("<span>Hey ")
				.append(userInfo.optString("displayName"))
				.append(" ! </span>")
				.append("</p>")
				.append("<section id='errMsgContainer'>")
				.append("<p id='errorContainer' class='txt'>")
				.append(errorText)
				.append("</p>")
				.append((redirectUrl != null && !redirectUrl.equals("null")) ?
						"<button id='errorButton' class='errorButton' onclick='window.location.href=\"" + IAMEncoder.encodeJavaScript(redirectUrl) + "\"'> <i class='back_arrow'></i>Go back</button>" : "")
				.append("<p class='quieries' style='font-size: 14px;'>For any queries please do contact us at")
				.append(DCUtils.getSupportAnchorTag())
				.append("</p>")
				.append("</section>")
				.append("</section>")
				.append("</section>")
				.append("</section><section id='sform'></section>")
				.append("<script> document.addEventListener(\"DOMContentLoaded\", function(){ZGSupport.includeSupportForm(")
				.append(conf)
				.append(");});</script>")
				.append("</body>")
				.append("</html>");
		return html.toString();
	}
	
	
	/**
	 * Builds the same layout and support form as getErrorHtml, but the button reads Re-Authorize
	 * and errorText gets no default.
	 */
	public String getReAuthorizeHtml(String msService, String errorText, String redirectUrl, String zservice)
	{
		JSONObject userInfo=getUserInfo();
		String zoho=GadgetsUtil.capitalizeFirstLetter((String)request.getAttribute("BUILDTYPE"));
		
		JSONObject sData = new JSONObject();
		sData.put("lName", userInfo.optString("displayName"));
		sData.put("email", userInfo.optString("email"));
		sData.put("subject", "Share Point" + " | " + getMSServiceName(msService) + " integration not working");
		sData.put("description", "Hi, \nGot the below message   .\n\n" + errorText);
		sData.put("extraMetaInfo", "\n\nTrace ID:" + GadgetsLogger.getTraceId());
		JSONObject conf = new JSONObject();
		conf.put("data", sData);
		conf.put("id", "sform");
		conf.put("hideUserInfo", true);
		conf.put("closeCallback", "true");
		conf.put("dc", DCUtils.getCurrentDCName());

		StringBuilder html = new StringBuilder();
		// As in getErrorHtml, the button is left out when redirectUrl is null or the literal text
		// "null".
		html.append("<html>")
		.append("<head>")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />")
				.append("<title>")
				.append(zoho)
				.append("</title>")
				.append("<link href='")
				.append("' rel='stylesheet' type='text/css'/>")
				.append("<link href='")
				.append("' rel='stylesheet' type='text/css'/>")
				.append("<script type='text/javascript' src='")
				.append("' defer></script>")
				.append("</head>")
				.append("<body>")
				.append("<p class='headerText bg-cover'>")
				.append("<span style=\"text-transform: capitalize;\">")
				.append("Share Point")
				.append(" &amp; ")
				.append(getMSServiceName(msService))
				.append(" </span>")
				.append("</p>")
				.append("<section class='userData clearfix'>")
				.append("<section class='data'>")
				.append("<section class='signon' style='position: relative;'>")
				.append("<section class='userImageWide'>")
				.append("<span class='userImageWideBg'></span>")
				.append("</section>")
				.append("<img class='userImageCircle' src='")
				.append(userInfo.optString("photoUrl"))
				.append("' title='")
				.append(userInfo.optString("displayName"))
				.append("' alt='User Image' />")
				.append("<p class='head'>")
				.append("<span>Hey ")
				.append(userInfo.optString("displayName"))
				.append(" ! </span>")
				.append("</p>")
				.append("<section id='errMsgContainer'>")
				.append("<p id='errorContainer' class='txt'>")
				.append(errorText)
				.append("</p>")
				.append((redirectUrl != null && !redirectUrl.equals("null")) ?
						"<button id='errorButton' class='errorButton' onclick='window.location.href=\"" + IAMEncoder.encodeJavaScript(redirectUrl) + "\"'> <i class='back_arrow'></i>Re-Authorize</button>" : "")
				.append("<p class='quieries' style='font-size: 14px;'>For any queries please do contact us at")
				.append(DCUtils.getSupportAnchorTag())
				.append("</p>")
				.append("</section>")
				.append("</section>")
				.append("</section>")
				.append("</section><section id='sform'></section>")
				.append("<script> document.addEventListener(\"DOMContentLoaded\", function(){ZGSupport.includeSupportForm(")
				.append(conf)
				.append(");});</script>")
				.append("</body>")
				.append("</html>");
		return html.toString();
	}
	
}
