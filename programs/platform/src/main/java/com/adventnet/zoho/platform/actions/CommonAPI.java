/*
 * Struts action that answers marketplace app-install requests with a JSON status string, and
 * offers a developer-flag endpoint that answers with an XML-like fragment. The servlet-request
 * interceptor calls setServletRequest before the action method runs, which captures the request
 * and the current IAM ticket. The setters bind canvasurl, ownername and callbackUrl from the
 * request. Each action method then resolves the app and user through ApiDao, Util and CreatorUser
 * and leaves its response in content for getContent. getInstalledAppUrl reports where a user's
 * installed copy lives, and installApp either points to an existing copy or schedules an install
 * once checkForNoOfApps allows it.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.dao.ApiDao;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.Patch;
import com.adventnet.zoho.platform.util.Util;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonAPI extends ActionSupport implements ServletRequestAware
{
	protected static final String STATUS_SUCCESS = "Success"; 
	protected static final String STATUS_FAILURE = "Failure";
	protected static final String JSON = "jsonresponse";		
	protected static final String HTML_RESPONSE = "htmlresponse";
	
	/**
	 * Built once when the class loads; every app URL returned is this prefix, a screen name, a
	 * slash and the installed callback URL.
	 */
	protected static final String SERVER_URL = "https://" + BusinessUtil.getRebrandValForKey("creatorservername") + "/";
	
	private static Logger logger = Logger.getLogger(CommonAPI.class.getName());
	
	protected HttpServletRequest request = null;

	private String content = null;
	
	/**
	 * The app is named either by canvasurl alone or by ownername plus callbackUrl; the action
	 * methods check canvasurl first and use the pair only when it is null.
	 */
	private String canvasurl = null;
	private String ownername = null;
	private String callbackUrl = null;
	private String agenttoken = null;
	
	public void setServletRequest(HttpServletRequest request) 
	{
		this.request = request;
		// Kept so install tasks and ISC ticket setup act with the caller's ticket; it stays null
		// until this method has run.
		this.agenttoken = IAMUtil.getCurrentTicket();
	}
	
	public Long getRemoteUserId() 
	{
		// Null here means nobody is signed in, which installApp turns into a login message.
		if (CreatorIAMUtil.getCurrentUser() == null) 
		{
			return null;
		}
		return CreatorIAMUtil.getCurrentUser().getZUID();
	}
	
	public String getRemoteUserName() 
	{
		if (CreatorIAMUtil.getCurrentUser() == null) 
		{
			return null;
		}
		else 
		{
			String name = CreatorIAMUtil.getCurrentUser().getDisplayName();
			if (name == null) 
			{
				// Falls back to the screen name looked up from the ZUID when the user has no
				// display name.
				name = Util.getScreenName(this.getRemoteUserId());
			}
			return name;
		}
	}	
	
	public void setCanvasurl(String canvasurl) 
	{
		this.canvasurl = canvasurl;
	}

	public void setOwnername(String ownername)
	{
		this.ownername = ownername;
	}
	
	public void setCallbackUrl(String callbackUrl)
	{
		this.callbackUrl = callbackUrl;
	}
	
	public Object getParam(String key) 
	{
		ActionContext ctx = ActionContext.getContext();
		// The callers read a parameter as its String values, or null when it is absent.
		org.apache.struts2.dispatcher.Parameter param = ctx.getParameters().get(key);
		return param.isDefined() ? param.getMultipleValues() : null;
	}
	
	public String getParamValue(String key) 
	{
		// Only the first value is used, e.g. ?domain=a&domain=b gives "a".
		return getParam(key) != null ? ((String[]) getParam(key))[0] : null;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	/**
	 * Finds the caller's latest installed copy of the named app and writes
	 * {"status":"Success","url":...} or {"status":"Failure"} into content; exceptions are logged
	 * rather than thrown.
	 */
	public String getInstalledAppUrl() {
		String status = STATUS_FAILURE;
		String url = null;
		try 
		{
			Long userZUID = this.getRemoteUserId();
			String username = userZUID == null ? null : Util.getScreenName(userZUID);
			try
			{
				String userEmailId = getParamValue("userEmailId");
				CreatorUser creatorUser = CreatorUser.getUserByEmail(userEmailId);
				userZUID = creatorUser.getZUID();
				username = Util.getScreenName(userZUID);
			}
			catch(Exception exp)
			{
				logger.log(Level.SEVERE, "Exception in getting username ", exp);
			}
			
			if(userZUID != null)
			{
				ApiDao dao = ApiDao.getInstance();
				
				Row installedApp;
				
				// The canvas URL alone identifies the app; otherwise the owner's screen name is
				// turned into a ZUID and paired with the callback URL.
				if(canvasurl != null)
				{
					installedApp = dao.getLatestInstalledAppRow(userZUID, canvasurl);
				}
				else
				{
					Long ownerzuid = Util.getZUID(ownername);
					installedApp = dao.getLatestInstalledAppRow(userZUID,ownerzuid,callbackUrl);
				}
				
				if(installedApp != null)
				{	
					// The installed copy's own callback URL is what the returned URL points to.
					String newCallbackUrl = (String)installedApp.get("CALLBACK_URL");
					
					String userEmailId = getParamValue("userEmailId");
					if(userEmailId != null)
					{
						String domainName = userEmailId.substring(userEmailId.lastIndexOf("@")+1);
						
						Object updateGAppDomain = request.getAttribute("updateGAppDomain");
						logger.log(Level.SEVERE,"getInstalledAppUrl :: Installing app for domain :: "+ domainName);
						// Google Apps domain setup runs only when the request attribute is Boolean
						// true; a non-Boolean value fails the cast and ends in the outer catch.
						if(updateGAppDomain != null && (Boolean)updateGAppDomain)
						{
							logger.log(Level.SEVERE,"getInstalledAppUrl :: Inside updateGAppDomain");
							// The help-desk sample app from sampleowner also needs an ISC ticket
							// set up with the target ZUID, the caller's ZUID, ticket and IP.
							if("sampleowner".equals(ownername) && "help-desk".equals(callbackUrl))
							{
								dao.initISCTicketForGApps(userZUID, getRemoteUserId(), agenttoken, AppCreatorUtil.getIPAddress(request));
							}
							
							if(domainName != null)
							{
								dao.setGAppAsDefaultSignIn(userZUID, newCallbackUrl, domainName);
								dao.rebrandAsExternalService(userZUID);
							}
						}
					}
					
					status = STATUS_SUCCESS;
					// E.g. username "user1" and callback "help-desk-1" give SERVER_URL +
					// "user1/help-desk-1".
					url = SERVER_URL + username + "/" + newCallbackUrl;
				}
			}
		}
		catch (Exception excp) 
		{
			logger.log(Level.SEVERE, "Problem while getting install app status in API", excp);
		}
		
		//constructing and setting the content via JSONObject
		try 
		{
			JSONObject json = new JSONObject();
			json.put("status", status);
			if (url != null)
			{
				json.put("url", url);
			}
			
			setContent(json.toString());
		} 
		catch (JSONException jsonExp) 
		{
			logger.log(Level.SEVERE,"Problem while constructing JSON string in getInstalledAppUrl",jsonExp);
		}
		return JSON;
	}
	
	/**
	 * Installs the named app for the signed-in user, or returns the URL of a copy they already
	 * have; the JSON holds Failure with a message, InProgress with a taskId, or Success with a
	 * url.
	 */
	public String installApp() 
	{
		String status = STATUS_FAILURE;
		String msg = null;
		String url = null;
		Long taskId = null;
		
		try 
		{
			ApiDao dao = ApiDao.getInstance();
			ApplicationInfo appInfo = null;
			if(canvasurl != null)
			{
				appInfo = dao.getAppInfoFromDB(canvasurl, null, false, false, false, false, true);
				if(appInfo != null)
				{
					// Fills in the identifiers the request left out, because the sample-app check
					// and the installed-copy lookup below read ownername and callbackUrl.
					this.callbackUrl = appInfo.getCallbackUrl();
					this.ownername = appInfo.getOwnername();
				}
			}
			else
			{
				Long ownerzuid = Util.getZUID(ownername);
				appInfo = dao.getAppInfoFromDB(ownerzuid, callbackUrl, null, false, false, false, false, true);
				if(appInfo != null)
				{
					this.canvasurl = appInfo.getCanvasurl();
				}
			}
			
			if(appInfo == null)
			{
				msg = this.getText("zc.home.nosuchapplicationexists");
			}
			else
			{
				Long userZUID = this.getRemoteUserId();
				String username = userZUID == null ? null : Util.getScreenName(userZUID);
				
				if(userZUID == null)
				{
					msg = this.getText("marketplace.login.message");
				}
				else if(appInfo.getOwnerzuid().equals(userZUID))
				{
					// Owners are not allowed to install their own app.
					msg = this.getText("zc.app.installedalreadymsg");
				}
				else
				{
					// Licence type 2 with a positive evaluation period skips the app-count limit;
					// every other app must fit under the plan's maximum.
					if(appInfo.getLicenseType() == 2 && appInfo.getEvaluationPeriod() > 0)
					{
					}
					else
					{
						msg = checkForNoOfApps(userZUID);
					}
					
					if(msg == null)
					{
						if("sampleowner".equals(ownername) && "help-desk".equals(callbackUrl))
						{
							dao.initISCTicketForGApps(userZUID, this.getRemoteUserId(), this.agenttoken, AppCreatorUtil.getIPAddress(request));
						}
						
						String domainName = getParamValue("domain");
						if(domainName !=  null)
							appInfo.setGAppDomain(domainName);
						
						
						Patch patch = Patch.getInstance();
						String newCallbackUrl = patch.getInstalledAppCallbackUrl(userZUID, appInfo.getOwnerzuid(), callbackUrl);
						// A null callback URL means the user has no installed copy yet.
						if(newCallbackUrl == null)
						{
							ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup(ApplicationBean.class.getSimpleName(), userZUID+"");
							// The bean is looked up by the user's ZUID; the returned task id goes
							// into the JSON with status InProgress.
							taskId = appBean.scheduleInstallAppTask(appInfo, appInfo.isWithData(), userZUID, this.agenttoken);
							status = "InProgress";
							
							UpdatePlanBean upb = UpdatePlanImpl.getInstance(userZUID+"");
							upb.enableBetaFeature(19,1);
						}
						else
						{
							// Already installed: the existing copy gets the domain as default
							// sign-in and its URL is returned instead of installing again.
							if(domainName != null)
							{
								dao.setGAppAsDefaultSignIn(userZUID, newCallbackUrl, domainName);
								dao.rebrandAsExternalService(userZUID);
							}
							
							url = SERVER_URL + username + "/" + newCallbackUrl;
							status = STATUS_SUCCESS;
						}
					}
				}
			}
		}
		catch (Exception excp) 
		{
			logger.log(Level.SEVERE, "Problem while installing application in API", excp);
		}
		
		//constructing and setting the content via JSONObject
		try 
		{
			JSONObject json = new JSONObject();
			json.put("status", status);
			if (url != null)
			{
				json.put("url", url);
			}
			if (msg != null)
			{
				json.put("message", msg);
			}
			if (taskId != null)
			{
				json.put("taskId", taskId);
			}		
			setContent(json.toString());
		} 
		catch (JSONException jsonExp) 
		{
			logger.log(Level.SEVERE,"Problem while constructing JSON string in installApp",jsonExp);
		}
		
		return JSON;
	}
	
	/**
	 * Marks the user with the given emailId as a marketplace developer or not; parseBoolean gives
	 * true only for "true" in any case, so a missing value passes false.
	 */
	public String makeDeveloperApi()
	{		
		try
		{
			String emailId = request.getParameter("emailId");
			Boolean makeDev = Boolean.parseBoolean(request.getParameter("makeDeveloper"));
			Long ownerZUID = AppCreatorUtil.getZUIDfromEmailID(emailId);
			Long spaceID = SpaceUtil.getSpaceIdForAdminZuid(ownerZUID);	
			String screenName = SpaceUtil.getScreenNameFromZid(spaceID);
			
			// Both the admin's space and its screen name must resolve, otherwise an error fragment
			// is returned without calling the DAO.
			if ( spaceID != null && screenName != null )
			{
				ApplicationDao dao = ApplicationDao.getInstance();
				dao.makeDeveloper ( spaceID, screenName, makeDev);
				setContent("<result>SUCCESS</result><successmsg>Requested user added as a Developer in Marketplace</successmsg>");
			}
			else
			{
				setContent("<result>ERROR</result><errormsg>Problem while add a Developer in Marketplace</errormsg>");
			}
		}
		catch (Exception excp)
		{
			logger.log (Level.SEVERE, "Error", excp);
			this.setContent ("<error>" + excp.getMessage ()+ "</error>");
		}
		
		return HTML_RESPONSE;
	}
	
	/**
	 * Returns null when the user may add another app, or else the localised upgrade message; a max
	 * of -1 means no limit, e.g. limit 5 with 5 unpublished apps gives the message and 4 gives
	 * null.
	 */
	public String checkForNoOfApps(Long wsOwnerZuid) throws Exception
	{
		String 	msg 					= null;
		String wsOwnerZuidStr = wsOwnerZuid +"";
		int 	noOfApplications 		= AppCreatorUtil.getNoOfUnPublishedAppsCount(wsOwnerZuidStr);
		long maxNoOfApps = UpdatePlanImpl.getInstance(wsOwnerZuidStr).getMaxLimit(Limit.APPS); 
		
		if(maxNoOfApps != -1 && noOfApplications >= maxNoOfApps)
		{
			// The arguments wrap link markup around the message text and supply the limit, e.g.
			// "5".
			msg = this.getText("zc.app.upgradetoinstall",new String[]{"<a href='/upgradeplan'><b>", "</b></a>" , maxNoOfApps+""});
		}
		
		return msg;
	}
}
