/*
 * Struts action that runs the install flow for published applications: confirmation pages,
 * scheduling the install as a background task, polling that task, and approving or rejecting
 * install requests for apps that need the owner's approval. It also starts and polls patch tasks,
 * mails invitations and adds developers. The framework binds request parameters onto the shared
 * ApplicationInfo model before an action method runs. Many methods then replace that model with a
 * fresh database lookup, so later steps in the same call read the reloaded object. Results come
 * back either as XML fragments passed to setContent under an xmlresponse or htmlresponse result,
 * or as value-stack and request attributes that a view renders.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.dao.ApiDao;
import com.adventnet.zoho.platform.dao.AppInstallation;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.Patch;
import com.adventnet.zoho.platform.util.Util;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.util.ValueStack;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.developer.util.DeveloperUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.ZCPackage;
import com.zoho.creator.metaobject.ZCUsers;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.util.FeatureStatusUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is model driven, so request parameters such as callbackUrl, ownerzuid or appId land on
 * info, and most methods take their inputs from there or from request attributes set before the
 * action runs.
 */
public class ApplicationInstallation extends ZohoAction implements
		ModelDriven<ApplicationInfo> {
	private static final Logger LOGGER = Logger
			.getLogger(ApplicationInstallation.class.getName());
	/**
	 * Cache filled by getScreenShots. It is filled at most once per action instance, and a failed
	 * lookup leaves it null so the next call tries again.
	 */
	private Map screenShots = null;
	/**
	 * The framework populates this model from the request. Several methods then overwrite it with
	 * a database lookup, and getModel returns whichever object is current.
	 */
	private ApplicationInfo info = new ApplicationInfo();
	/**
	 * Both fields start null and are set on the first addToValueStack call.
	 */
	private ValueStack stack = null;
	private HashMap<String, Object> context = null;

	/**
	 * The first call takes the value stack from the current ActionContext and pushes one new map
	 * onto it. Later calls only add to that same map, so every key stays visible to the view. A
	 * repeated key overwrites the earlier value, e.g. putting "a"=1 then "a"=2 leaves one map
	 * holding 2.
	 */
	protected void addToValueStack(String key, Object value) {
		stack = stack == null ? ActionContext.getContext().getValueStack()
				: stack;
		if (context == null) {
			context = new HashMap<String, Object>();
			stack.push(context);
		}
		context.put(key, value);
	}

	private String appUniqueName = "";

	public void setAppUniqueName(String appUniqueName) {
		this.appUniqueName = appUniqueName;
	}

	public String getAppUniqueName() {
		return this.appUniqueName;
	}
	
	/**
	 * Returns the current info, which may be the database copy that replaced the bound parameters.
	 */
	public ApplicationInfo getModel() {
		return info;
	}

	/**
	 * Escapes the five XML-special characters so text can go into the XML response bodies; null
	 * stays null. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String encodeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * An appId of -1 marks an unset id. The real id is then resolved from the canvas url, and if
	 * that lookup throws, null is returned without caching anything. The help-doc map for the
	 * resolved id is cached for the rest of the request.
	 */
	public Map getScreenShots() {
		if (screenShots == null) {
			Long appid = info.getAppId();
			ApplicationDao dao = ApplicationDao.getInstance();
			if (appid == -1) {
				try {
					appid = dao.getActualAppId(info.getCanvasurl());
				} catch (Exception e) {
					return null;
				}
			}
			screenShots = dao.getHelpDocs(appid, true);
		}
		return screenShots;
	}

	/**
	 * Reloads info by owner zuid and callback url. A missing app adds a localized action message
	 * and returns false. An exception is logged and also returns false, and info may already hold
	 * the reloaded object by then. The isAdded flag marks the case where the caller owns the app.
	 */
	private boolean initInfoForConfirmation() {
		try {
			ApplicationDao dao = ApplicationDao.getInstance();
			info = dao.getAppInfoFromDB(info.getOwnerzuid(), info
					.getCallbackUrl(), null, null, false, false, false, true,
					true);
			if (info == null) {
				addActionMessage(getText("zc.home.nosuchapplicationexists"));
				return false;
			}
			if (info.getOwnerzuid().equals(getRemoteUserId())) {
				info.setIsAdded(true);
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
		}

		return false;
	}

	/**
	 * Needs a logged-in caller and a successful reload. For license type 2, the app is shown as
	 * type 1 when it has a positive evaluation period, or when an installation request with status
	 * 2 already exists for this caller. Status 2 is the value approveAppRequest writes. Otherwise
	 * type 2 stays, and the page can offer a request instead of a direct install.
	 */
	public String showInstallAppConfirmation() {
		if (getRemoteUserId() != null && initInfoForConfirmation()) {
			try {
				ApplicationDao dao = ApplicationDao.getInstance();
				if (info.getLicenseType() == 2) {
					if (info.getEvaluationPeriod() > 0) {
						info.setLicenseType(1);
					} else {
						DataObject dobj = dao.getInstallationRequest(info.getAppId(),
								getOrigUserId(getRemoteUserId()), 2);
						if (!dobj.isEmpty()) {
							info.setLicenseType(1);
						}
					}
				}
				return "showInstallAppConfirmation";
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error", e);
			}
		}

		return "error";
	}

	/**
	 * Redirects to the app's show page with triggerInstall=true so that page starts the install.
	 * The owner name and callback url are copied from the bound model.
	 */
	public String showInstallApp() {
		location = "/demo/showApp?ownername=" + info.getOwnername()
				+ "&callbackUrl=" + info.getCallbackUrl()
				+ "&triggerInstall=true";
		return "redirect";
	}

	/**
	 * Fills the value stack for the install confirmation page. The new-account path looks the app
	 * up by package id in the owner's space; the old-account path uses the package id when no
	 * callbackUrl is given, and otherwise resolves the published app. Problems that are handled
	 * return success with errorMessage set. Only exceptions outside the inner try return error.
	 */
	public String installConfirmation() {
		String loginUserEmail = AppCreatorUtil.getLoginUserEmail();
		try {
			
			String sharedBy=(String)request.getAttribute("sharedBy");
			// sharedBy must be a numeric request attribute. Long.parseLong on null or non-numeric
			// text throws, and the outer catch then returns error.
			String remoteUserName = AppCreatorUtil.getScreenNameFromZuid(Long.parseLong(sharedBy));
			boolean isNewPopulationEnabled = BusinessUtil.isNewPopulation();
			boolean isCreator5 = false;
			
			addToValueStack("remoteUserName", remoteUserName);
			addToValueStack("loginUserEmailId", loginUserEmail);
			addToValueStack("callbackUrl", request.getParameter("callbackUrl"));
			addToValueStack("showScreenShot", request.getParameter("showScreenShot"));
			addToValueStack("urlFrom", request.getParameter("urlFrom"));
			addToValueStack("sharedBy", request.getParameter("sharedBy"));
			String packageId = request.getParameter("packageId");
			String appLinkName = request.getParameter("callbackUrl");
			String ndz_ownername = request.getParameter("ndz_ownername");
			String urlFrom = request.getParameter("urlFrom");
			
			String cancelRedirectUrl = request.getScheme() + "://";
			if(urlFrom != null && urlFrom.equals("zohomarketplace")) {
				cancelRedirectUrl += "marketplace" + PropertiesUtil.ZCProperties.getCreatorDomain() + "/creator";
			} else {
				cancelRedirectUrl += "www" + PropertiesUtil.ZCProperties.getCreatorDomain() + "/creator/apps";
			}
			addToValueStack("cancelRedirectUrl", cancelRedirectUrl);
			// For these accounts or sharers, the c5 parameters replace packageId and
			// ndz_ownername, but only when c5ownername is present. The flag then forces the
			// new-account branch below.
			if( (ZohoCreatorUtil.isAccountCreator5() || SpaceUtil.isNoSpaceUser(sharedBy)) && request.getParameter("c5ownername") != null) {
				LOGGER.log(Level.INFO, "[APPLICATION_INSTALL_CONFIRMATION] Installing application from C5 Account");
				isCreator5 = true;
				packageId = request.getParameter("c5packageId");
				ndz_ownername = request.getParameter("c5ownername");
			}
			
			// && binds tighter than ||, so the branch runs when isCreator5 is true, or when both
			// the new-population and new-share-module checks pass.
			if(isCreator5 || isNewPopulationEnabled && FeatureStatusUtil.isNewShareModuleEnabled() ) {
				LOGGER.log(Level.INFO, "[APPLICATION_INSTALL_CONFIRMATION] (New_Account)Installing Application to : {0,e} with Package Id : {1}", new Object[] {loginUserEmail, packageId});
				if(packageId != null) {
					// The owner is resolved by screen name, and the owner's zuid is the space id
					// used to look up the per-space bean. An unknown owner adds nothing but still
					// returns success.
					ZCUsers zcUser = PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByScreenName(ndz_ownername);
					if(zcUser != null) {
						String spaceId = zcUser.getZuid().toString();
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", spaceId);
						ZCPackage zcPackage = zohoCreatorBean.getPackage(Long.parseLong(packageId));
						Long appId = zcPackage.getApplicationId();
						ZCApplication zcApp = zohoCreatorBean.getApplication(appId);
						addToValueStack("ownername", ndz_ownername);
						// The latest published version id of the package is passed to the view as
						// a string.
						addToValueStack("versionId", zohoCreatorBean.getLatestPublishedVersionId(Long.valueOf(Long.parseLong(packageId)))+"");
						addToValueStack("applicationName", zcApp.getApplicationName());
						addToValueStack("packageId",packageId);
						addToValueStack("isNewDevReq", true);
						addToValueStack("scrShotImgsrc", DeveloperUtil.getScreenshotsUrl(spaceId, Long.parseLong(packageId)));
					}
				} else {
					LOGGER.log(Level.SEVERE,"[APPLICATION_INSTALL_CONFIRMATION][PackageID_NULL] for New Share Module Enabled User (Login_User_EmailId) : {0,e}", new Object[] {loginUserEmail});
					addToValueStack("errorMessage", getText("zc.edit.generalerrmsg"));
				}
				return "success";
			} else {
				// Old accounts without a callbackUrl go through the package lookup, but the
				// versionId key is never set. A null packageId makes Long.parseLong throw here,
				// which lands in the outer catch.
				if(appLinkName == null) {
					LOGGER.log(Level.INFO,"[APPLICATION_INSTALL_CONFIRMATION] (Old_Account)Installing Application to : {0,e} with Package Id : {1}", new Object[] {loginUserEmail, packageId});
					ZCUsers zcUser = PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByScreenName(ndz_ownername);
					if(zcUser != null) {
						String spaceId = zcUser.getZuid().toString();
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", spaceId);
						ZCPackage zcPackage = zohoCreatorBean.getPackage(Long.parseLong(packageId));
						Long appId = zcPackage.getApplicationId();
						ZCApplication zcApp = zohoCreatorBean.getApplication(appId);
						addToValueStack("ownername", ndz_ownername);
						addToValueStack("applicationName", zcApp.getApplicationName());
						addToValueStack("packageId",packageId);
						addToValueStack("isNewDevReq", true);
						addToValueStack("scrShotImgsrc", DeveloperUtil.getScreenshotsUrl(spaceId, Long.parseLong(packageId)));
					}
					return "success";
				} else {
					LOGGER.log(Level.INFO,"[APPLICATION_INSTALL_CONFIRMATION] (Old_Account)Installing Application to : {0,e} with appLinkName : {1,e}", new Object[] {loginUserEmail, appLinkName});
					addToValueStack("isNewDevReq", false);
					addToValueStack("ownername", request.getParameter("ownername"));
					
					// Failures in this block become errorMessage on the page rather than an error
					// result.
					try {
						Long ownerzuid = info.getOwnerzuid();
						String callbackUrl = info.getCallbackUrl();
						String canvasurl = info.getCanvasurl();
						Long appId = info.getAppId();
						
						ApplicationDao dao = ApplicationDao.getInstance();
						// The app is located by the first field that is set on the model: canvas
						// url, then callback url, then an appId other than -1. If none is set,
						// info stays as bound.
						if (canvasurl != null) {
							info = dao.getAppInfoFromDB(canvasurl, true);
							ownerzuid = info.getOwnerzuid();
							callbackUrl = info.getCallbackUrl();
						} else if (callbackUrl != null) {
							Long origUserId = getOrigUserId(getRemoteUserId());
							addToValueStack("remoteUserId", origUserId);
							info = dao.getAppInfoFromDB(ownerzuid, callbackUrl,
									true);
						} else if (appId != -1) {
							info = dao.getAppInfoFromDB(ownerzuid, appId, true);
						}
						if (info == null) {
							throw new DataAccessException(getText("zc.app.nosuchapp"));
						}
						// A non-global app is shown only to its app users or its owner, compared
						// by the caller's original user id. That case is flagged as a private
						// publish. Anyone else gets the no-such-app exception.
						if (!info.isGlobal()) {
							if (dao.checkIsAppUser(
											getOrigUserId(getRemoteUserId()),
											info.getAppId())
									|| ownerzuid.equals(getOrigUserId(getRemoteUserId()))) {
								info.setPrivatePublish(true);
							} else {
								throw new DataAccessException(getText("zc.app.nosuchapp"));
							}
						}
						// Patch availability is looked up only for private publishes.
						if (info.isPrivatePublish()) {
							Patch patch = Patch.getInstance();
							boolean isPatchAvailable = patch.isPatchAvailable(
									getOrigUserId(getRemoteUserId()),
									info.getAppId());
							info.setPatchAvailable(isPatchAvailable);
						}

						appHeader = info.getAppName(); 
						
						String appTags = info.getTags();
						String appDesc = info.getSimpleDescription();
						
						setKeywords(appTags);
						setMetaDescription(appDesc);
						
						// Called for its side effects on info: it reloads info and may lower the
						// license type to 1. Its result name is ignored.
						showInstallAppConfirmation();
						Map scrShotMap = getScreenShots();			 
						// The first key in the help-doc map becomes the DocId of the preview
						// image, so the map's iteration order decides which screenshot is shown.
						if (!scrShotMap.keySet().isEmpty()) {						
							Object docId = scrShotMap.keySet().toArray()[0];
							addToValueStack("scrShotImgsrc", "/platform/public/displayHelpDoc" + "?ownername="+info.getOwnername()+"&DocId=" + docId);
						}
						Long spaceId;
			            // The value "-100" is handled the same as a missing sharer; the space then
			            // comes from the caller's admin zuid.
			            if(sharedBy != null && !sharedBy.equals("-100")) {
			                spaceId = Long.parseLong(sharedBy);
			            } else {
			                spaceId = SpaceUtil.getSpaceIdForAdminZuid(getRemoteUserId());
			            }
			            addToValueStack("applicationName", info.getAppName());
						// If an app with the same callback url already exists in the target space,
						// the view gets a link to it.
						ApplicationInfo appinfo = dao.getAppInfoFromDB(spaceId, info.getCallbackUrl());
						if(appinfo != null) {
							addToValueStack("redirect_location", AppCreatorUtil.getServerPrefix(request)+"/"+appinfo.getOwnername()+"/"+appinfo.getCallbackUrl()+"#");
						}
								
					} catch (Exception exep) {
						LOGGER.log(Level.SEVERE,"[APPLICATION_INSTALL_CONFIRMATION] Exception in checking published Application Details " + exep.getMessage(), exep);
						addToValueStack("errorMessage", getText("zc.home.nosuchapplicationexists"));
					}

					return "success";
				}
			}
		} catch (Exception  exep) {
			LOGGER.log(Level.SEVERE,"[APPLICATION_INSTALL_CONFIRMATION] Exception in app install confirmation check (Login_User_EmailId) : {0,e}", new Object[] {loginUserEmail});
			LOGGER.log(Level.SEVERE,"[APPLICATION_INSTALL_CONFIRMATION] Exception in app install confirmation check (Login_User_EmailId) : ", exep);
			return "error";
		}
		
	}

	/**
	 * Installs an app for the caller and answers in XML. It finds or creates the target workspace
	 * and checks the create-app permission. It then chooses the target zuid, reloads the app and
	 * checks the app limit. For a type-2 app with no evaluation period and no approved request, it
	 * files a request instead of installing. Otherwise it schedules an install task, and the
	 * client polls that task through isInstallationCompleted.
	 */
	public String install() {
		try {
			String sharedBy=(String)request.getAttribute("sharedBy");
			
			// These attributes hold Boolean objects; the cast unboxes them, and a missing
			// attribute means false.
			boolean liveRedirection=request.getAttribute("liveRedirection")!=null?(boolean)request.getAttribute("liveRedirection"):false;
    		boolean isOrg = request.getAttribute("isOrg") != null ? (boolean)request.getAttribute("isOrg") : false;
    		LOGGER.log(Level.INFO, "INSTALL isOrg *********** " + isOrg+" sharedBy *********** "+sharedBy);
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersByZuid(Long.parseLong(sharedBy));
			
			CreatorUser user = CreatorIAMUtil.getCurrentUser();
			String workspaceName = null;
			// A workspace is created only when the caller has no default workspace and the request
			// URI is one of the space-creation URIs. When spaceId is null and the URI is not in
			// that list, the else branch calls toString on null and the outer catch answers with
			// the install error.
			Long spaceId = SpaceUtil.getDefaultWorkspace(user.getZUID());
			if(spaceId == null && SpaceUtil.SPACE_CREATION_URI.contains(request.getRequestURI())) {
				Boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
				if(isGUser){
					// The domain is the part of the primary email after "@". If that domain is
					// registered as a domain, the user is not treated as a GApps user when the
					// workspace is created.
					String domainName = user.getPrimaryEmail().split("@")[1];
					ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
					if(zcDomain != null && zcDomain.getIsDomain()){
						isGUser = Boolean.FALSE;
					}
				}
				// A null workspace name means creation failed, and spaceId stays null.
				workspaceName = ZohoCreatorUtil.createWorkspace(request, user, isGUser, false);
				if(workspaceName != null) {
					SpaceUtil.insertDefaultWorkspace(user.getZUID(), workspaceName);
					spaceId = SpaceUtil.getDefaultWorkspace(user.getZUID());
				}
			}
			else{
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", spaceId.toString());
				boolean isCreateappPermitted = zohoCreatorBean.isCreateAppPermitted(user.getPrimaryEmail())&&ZohoOneCreatorUtil.canCreateCreatorApplication(user.getZUID(), spaceId);
                LOGGER.log(Level.SEVERE,"Web isCreateappPermitted :: "+isCreateappPermitted+" scopeID :: "+ spaceId);
	            if(!isCreateappPermitted) {
	            	setContent("<error><![CDATA[" + "You do not have permission to install application, Contact Administrator." + "]]></error>");
	     			return "xmlresponse";
	            }
			}
			LOGGER.log(Level.INFO, "INSTALL pUser getIsOrg *********** " + pUser.getIsOrg());
			// A sharer that is not an org but has a default workspace is replaced by that
			// workspace id. The install then targets that workspace, because isOrg now forces
			// userZUID to sharedBy.
			if(!pUser.getIsOrg() ){
				Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(sharedBy);
				if(defaultWorkspace != null){
					sharedBy = String.valueOf(defaultWorkspace);
					isOrg = true;
				}
			}
			boolean withdata = info.isWithData();
			Long userZUID = getRemoteUserId();
			String ticket = getAgenttoken();
			LOGGER.log(Level.INFO, "INSTALL userZUID *********** " + userZUID);
			String portalName=( String ) request.getAttribute("portalName");
			String portalId=( String ) request.getAttribute("portalId" );
			
			// A caller in role "2" who is not the sharer installs into the sharer's account.
			// Example: caller 100, sharedBy 200 gives userZUID 200. The isOrg check below
			// overrides the target in the same way.
			if(userZUID!=null&&(Long.parseLong(sharedBy)!=userZUID.longValue())&&request.isUserInRole("2")){
				userZUID = Long.parseLong(sharedBy);
			}
			LOGGER.log(Level.INFO, "INSTALL isOrg *********** " + isOrg);
			if(isOrg){
				userZUID = Long.parseLong(sharedBy);
			}
			LOGGER.log(Level.INFO, "INSTALL userZUID 1111 *********** " + userZUID);
			ApplicationDao dao = ApplicationDao.getInstance();
			LOGGER.log(Level.INFO, "INSTALL INFO callBackUrl *********** " + info.getCallbackUrl() +" INFO ownerZUID ********** "+ info.getOwnerzuid());
			// The app is reloaded from the owner zuid and callback url bound on the model. From
			// here on, info is the database copy.
			info = dao.getAppInfoFromDB(info.getOwnerzuid(), info
					.getCallbackUrl(), null, null, false, false, false, false, true);
			if(liveRedirection && info != null){
				info.setLiveRedirection(true);
			}
			if (info == null) {
				setContent("<error><![CDATA[" + getText("zc.home.nosuchapplicationexists") + "]]></error>");					
				return "xmlresponse";
			}

			if (userZUID == null) {
				return "error";
			}

			// Here userZUID may be a workspace or sharer id rather than the caller, so this
			// compares the target account with the app's owner.
			if (info.getOwnerzuid().equals(userZUID)) {
				setContent("<error><![CDATA["+getText("zc.app.installedalreadymsg")+"]]></error>");
				return "xmlresponse";
			}

			boolean isRequest = false;
			// The app-count check is skipped only for type-2 apps with a positive evaluation
			// period. With liveRedirection the limit and count are taken for the workspace;
			// otherwise for userZUID.
			if (info.getLicenseType() != 2
					|| info.getEvaluationPeriod() <= 0) {
				long maxNoOfApps = 0;
				String msg=null;					
				if(liveRedirection){
					maxNoOfApps = UpdatePlanImpl.getInstance(String.valueOf(spaceId)).getMaxLimit(Limit.APPS);
					msg = checkForNoOfApps(spaceId, null);
				}
				else{
					maxNoOfApps = UpdatePlanImpl.getInstance(String.valueOf(userZUID)).getMaxLimit(Limit.APPS);
					msg = checkForNoOfApps(userZUID, null);
				}					
				// A non-null result means the limit is reached. It is replaced by a localized text
				// whose first argument is the plan maximum, e.g. a limit of 5 passes {"5", null,
				// null}.
				if (msg != null) {
					String[] args = new String[3];
					args[0] = "" + maxNoOfApps;
					msg = getText("zc.pricing.installappapplimit", args);
					addActionMessage(msg);
					setContent("<upgrade><![CDATA["+msg+"]]></upgrade>");
					return "xmlresponse";
				}
			}
			// A type-2 app with a zero evaluation period needs the owner's approval. An existing
			// status-2 request means approval was given, so the install goes ahead. Otherwise a
			// request is filed, and the owner gets an internal message and a notification mail;
			// the response is then type PAID and no task is scheduled.
			if (info.getLicenseType() == 2
					&& info.getEvaluationPeriod() == 0) {
				DataObject dobj = dao.getInstallationRequest(info.getAppId(),
						userZUID, 2);
				if (!dobj.isEmpty()) {
					// Already Approved
				} else {
					// Yet to approve or request not sent
					dao.requestApp(info, userZUID, ticket, AppCreatorUtil.getServerPrefix(request));
					isRequest = true;
					String ownername = info.getOwnername();
			        String username = Util.getScreenName(userZUID);						
					Long ownerZUID = info.getOwnerzuid();						
					// The internal message takes the link in bracket markup. The mail below gets
					// an HTML anchor to the same page instead.
					String developerZoneUrl="[url="+AppCreatorUtil.getServerPrefix(request)+"/platform/home/showDeveloperZone#apprequests?fullpage=true]Developer Zone[/url]";
					String subject = getText("zc.confirminstall.messagesubject", new String[]{username, info.getAppName()});
					String message = getText("zc.confirminstall.messagecontent", new String[]{subject, developerZoneUrl});
					Util.addMessage(ticket, null, ownername , subject, message);
					String ownerEmailId=AppCreatorUtil.getEmailFromZuid(ownerZUID);
					developerZoneUrl="<a href=\""+AppCreatorUtil.getServerPrefix(request)+"/platform/home/showDeveloperZone#apprequests?fullpage=true\">Developer Zone</a>";
					String mailSubject = getText("zc.confirminstall.mailsubject", new String[]{info.getAppName()});
					StringBuffer mailContent = new StringBuffer();
					mailContent.append(getText("zc.confirminstall.mailcontent", new String[]{ownername, username, info.getAppName(), developerZoneUrl}));						                                                     	                            
					SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY,ownerEmailId,mailSubject,mailContent.toString(),"HTML","Notification",null,"","",false);							
				}
			}
			// -1 means no task was scheduled. It is checked only on the non-request path, where it
			// becomes an exception and the install-error XML.
			Long taskId = -1L;
			LOGGER.log(Level.INFO, "INSTALL isRequest *********** " + isRequest);
			if (!isRequest) { // only when no approval request was raised
				// For this specific owner and callback pair, an extra ticket setup runs before
				// scheduling.
				if ("demoowner".equals(info.getOwnername())
						&& "help-desk".equals(info.getCallbackUrl())) {
					ApiDao.getInstance().initISCTicketForGApps(userZUID,getRemoteUserId(),ticket,AppCreatorUtil.getIPAddress(request));
				}
				ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean");
				// Portal details go onto the task input only when both attributes are present,
				// together with the caller's current ticket.
				if(portalName!=null&&portalId!=null)
				{
					String iamTicket = IAMUtil.getCurrentTicket();
					info.setPortalName(portalName);
					info.setPortalId(portalId);
					info.setIntranetAuthtoken( iamTicket );
				}
				// userZUID may have been swapped for the workspace, so the real logged-in user is
				// kept on info as the login zuid.
				if(isOrg)
				{
					info.setLoginZuid( getRemoteUserId() );
					info.setIsOrg( true );
				}
				LOGGER.log(Level.INFO, "INSTALL liveRedirection *********** " + liveRedirection + "spaceId ********* "+spaceId +"userZUID ********** "+userZUID);
				if(liveRedirection) {
					// With liveRedirection the install goes into the workspace; otherwise into
					// userZUID.
					taskId = application.scheduleInstallAppTask(info, withdata, spaceId, ticket);
				}
				else{
					taskId = application.scheduleInstallAppTask(info, withdata, userZUID, ticket);
				}
			}
			if (isRequest) {
				setContent("<result>SUCCESS</result><type>PAID</type>");
			} else {
				if (taskId == -1L) {
					throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the installApp task.");
				}
				// Example: task 42 for sharer 200 gives <result>SUCCESS</result><type id="42"
				// sharedBy="200">OPEN</type>. The client polls isInstallationCompleted with that
				// id.
				setContent("<result>SUCCESS</result><type id=\"" + taskId + "\" sharedBy=\""+sharedBy+"\">OPEN</type>");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			String msg = getText("zc.app.installerror");
			setContent("<error><![CDATA[" + msg + "]]></error>");
		}
			
		return "xmlresponse";

	}
	
	/**
	 * Page-based counterpart of install that reports through request attributes and nearly always
	 * returns success. The first block resolves the app as installConfirmation does. If the app
	 * already exists in the target space, it returns success with redirect_location and installs
	 * nothing. Otherwise the second block runs the same install steps as install, with errors in
	 * errMessage and limits in upgradeMessage and showUpgradeCont.
	 */
	public String installApplication(){
		String sharedBy=(String)request.getAttribute("sharedBy");
		
		try {
			Long ownerzuid = info.getOwnerzuid();
			String callbackUrl = info.getCallbackUrl();
			String canvasurl = info.getCanvasurl();
			Long appId = info.getAppId();
			ApplicationDao dao = ApplicationDao.getInstance();
			if (canvasurl != null) {
				info = dao.getAppInfoFromDB(canvasurl, true);
				ownerzuid = info.getOwnerzuid();
				callbackUrl = info.getCallbackUrl();
			} else if (callbackUrl != null) {
				Long origUserId = getOrigUserId(getRemoteUserId());
				request.setAttribute("remoteUserId", origUserId);
				info = dao.getAppInfoFromDB(ownerzuid, callbackUrl,
						true);
			} else if (appId != -1) {
				info = dao.getAppInfoFromDB(ownerzuid, appId, true);
			}
			if (info == null) {
				throw new DataAccessException(getText("zc.app.nosuchapp"));
			}
			if (!info.isGlobal()) {
				if (dao.checkIsAppUser(
								getOrigUserId(getRemoteUserId()),
								info.getAppId())
						|| ownerzuid.equals(getOrigUserId(getRemoteUserId()))) {
					info.setPrivatePublish(true);
				} else {
					throw new DataAccessException(getText("zc.app.nosuchapp"));
				}
			}
			if (info.isPrivatePublish()) {
				Patch patch = Patch.getInstance();
				boolean isPatchAvailable = patch.isPatchAvailable(
						getOrigUserId(getRemoteUserId()),
						info.getAppId());
				info.setPatchAvailable(isPatchAvailable);
			}

			appHeader = info.getAppName(); 
			
			String appTags = info.getTags();
			String appDesc = info.getSimpleDescription();
			
			setKeywords(appTags);
			setMetaDescription(appDesc);
			
			// Reloads info and may lower its license type; the result name is not used.
			showInstallAppConfirmation();
			Map scrShotMap = getScreenShots();			 
			if (!scrShotMap.keySet().isEmpty()) {						
				Object docId = scrShotMap.keySet().toArray()[0];
				request.setAttribute("scrShotImgsrc", "/platform/public/displayHelpDoc" + "?ownername="+info.getOwnername()+"&DocId=" + docId);
			}
			Long spaceId;
            if(sharedBy != null && !sharedBy.equals("-100")) {
                spaceId = Long.parseLong(sharedBy);
            } else {
                spaceId = SpaceUtil.getSpaceIdForAdminZuid(getRemoteUserId());
            }
			// A null result means the target space lacks this app, so control falls through to the
			// install block below.
			ApplicationInfo appinfo = dao.getAppInfoFromDB(spaceId, info.getCallbackUrl());
			if(appinfo != null) {
				request.setAttribute("redirect_location", AppCreatorUtil.getServerPrefix(request)+"/"+appinfo.getOwnername()+"/"+appinfo.getCallbackUrl()+"#");
				return "success";
			}
					
		} catch (Exception exep) {
			LOGGER.log(Level.SEVERE,"[GALLERY_INSTALLATION] Exception in checking published Application Details " + exep.getMessage(), exep);
			addActionMessage(getText("zc.home.nosuchapplicationexists"));
			return "error";
		}
		try {
			boolean liveRedirection=request.getAttribute("liveRedirection")!=null?(boolean)request.getAttribute("liveRedirection"):false;
    		boolean isOrg = request.getAttribute("isOrg") != null ? (boolean)request.getAttribute("isOrg") : false;
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			// Without a real sharer, pUser is null. That skips the workspace mapping and the
			// role-based target switch below.
			ZCUsers pUser = sharedBy != null && !sharedBy.equals("-100") ? pMmbi.getZCUsersByZuid(Long.parseLong(sharedBy)) : null;
			
			CreatorUser user = CreatorIAMUtil.getCurrentUser();
			String workspaceName = null;
			Long spaceId;
            // The target space is the sharer if one is given, otherwise the caller's default
            // workspace.
            if(sharedBy != null && !sharedBy.equals("-100")) {
                spaceId = Long.parseLong(sharedBy);
            } else {
                spaceId = SpaceUtil.getDefaultWorkspace(user.getZUID());
            }
            LOGGER.log(Level.SEVERE,"[GALLERY_INSTALLATION_CHECK] Scope ID : " + spaceId);
            // Set early so the view always finds a value, including after the early success
            // returns below.
            request.setAttribute("showUpgradeCont", "false");
			if(spaceId == null && SpaceUtil.SPACE_CREATION_URI.contains(request.getRequestURI())) {
				Boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
				if(isGUser){
					String domainName = user.getPrimaryEmail().split("@")[1];
					ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
					if(zcDomain != null && zcDomain.getIsDomain()){
						isGUser = Boolean.FALSE;
					}
				}
				workspaceName = ZohoCreatorUtil.createWorkspace(request, user, isGUser, false);
				if(workspaceName != null) {
					SpaceUtil.insertDefaultWorkspace(user.getZUID(), workspaceName);
					spaceId = SpaceUtil.getDefaultWorkspace(user.getZUID());
				}
				LOGGER.log(Level.SEVERE,"[GALLERY_INSTALLATION] Space Created for the User ::(ZUID) " + user.getZUID() + " workspaceName :: " + workspaceName);
			} else{
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", spaceId.toString());
				boolean isCreateappPermitted = zohoCreatorBean.isCreateAppPermitted(user.getPrimaryEmail())&&ZohoOneCreatorUtil.canCreateCreatorApplication(user.getZUID(), spaceId);
	            if(!isCreateappPermitted) {
	            	request.setAttribute("errMessage", getText("zc.home.permissiondenied"));
	            	LOGGER.log(Level.SEVERE,"[GALLERY_INSTALLATION] No CreateApp Permission for the User::(ZUID) " + user.getZUID() + " in Scope :: " + spaceId);
	            	return "success";
	            }
			}
			if(pUser != null && !pUser.getIsOrg() ){
				Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(sharedBy);
				if(defaultWorkspace != null){
					sharedBy = String.valueOf(defaultWorkspace);
					isOrg = true;
				}
			}
			boolean withdata = info.isWithData();
			Long userZUID = getRemoteUserId();
			String ticket = getAgenttoken();
			String portalName=( String ) request.getAttribute("portalName");
			String portalId=( String ) request.getAttribute("portalId" );
			
			// The pUser check means a sharer exists, so sharedBy parses as a number here.
			if(userZUID!=null&&pUser!=null&&(Long.parseLong(sharedBy)!=userZUID.longValue())&&request.isUserInRole("2")){
				userZUID = Long.parseLong(sharedBy);
			}
			if(isOrg){
				userZUID = Long.parseLong(sharedBy);
			}
			ApplicationDao dao = ApplicationDao.getInstance();
			// From here the steps match install, except that outcomes go to request attributes and
			// the result is success.
			info = dao.getAppInfoFromDB(info.getOwnerzuid(), info
					.getCallbackUrl(), null, null, false, false, false, false, true);
			if(liveRedirection && info != null){
				info.setLiveRedirection(true);
			}
			if (info == null) {
				request.setAttribute("errMessage", getText("zc.home.nosuchapplicationexists"));
				return "success";
			}

			if (userZUID == null) {
				return "error";
			}

			// Same owner check as in install, reported through errMessage.
			if (info.getOwnerzuid().equals(userZUID)) {
				request.setAttribute("errMessage", getText("zc.app.installedalreadymsg"));
				return "success";
			}

			boolean isRequest = false;
			if (info.getLicenseType() != 2
					|| info.getEvaluationPeriod() <= 0) {
				long maxNoOfApps = 0;
				String msg=null;					
				if(liveRedirection){
					maxNoOfApps = UpdatePlanImpl.getInstance( spaceId+"" ).getMaxLimit(Limit.APPS);
					msg = checkForNoOfApps(spaceId, null);
				}
				else{
					maxNoOfApps = UpdatePlanImpl.getInstance( userZUID+"" ).getMaxLimit(Limit.APPS);
					msg = checkForNoOfApps(userZUID, null);
				}					
				// The view shows the upgrade panel when showUpgradeCont is "true".
				if (msg != null) {
					String[] args = new String[3];
					args[0] = "" + maxNoOfApps;
					msg = getText("zc.pricing.installappapplimit", args);
					addActionMessage(msg);
					request.setAttribute("upgradeMessage", msg);
					request.setAttribute("showUpgradeCont", "true");
					return "success";
				}
			}
			if (info.getLicenseType() == 2
					&& info.getEvaluationPeriod() == 0) {
				DataObject dobj = dao.getInstallationRequest(info.getAppId(),
						userZUID, 2);
				if (!dobj.isEmpty()) {
					// Already Approved
				} else {
					// Yet to approve or request not sent
					dao.requestApp(info, userZUID, ticket, AppCreatorUtil.getServerPrefix(request));
					isRequest = true;
					String ownername = info.getOwnername();
			        String username = Util.getScreenName(userZUID);						
					Long ownerZUID = info.getOwnerzuid();						
					String developerZoneUrl="[url="+AppCreatorUtil.getServerPrefix(request)+"/platform/home/showDeveloperZone#apprequests?fullpage=true]Developer Zone[/url]";
					String subject = getText("zc.confirminstall.messagesubject", new String[]{username, info.getAppName()});
					String message = getText("zc.confirminstall.messagecontent", new String[]{subject, developerZoneUrl});
					Util.addMessage(ticket, null, ownername , subject, message);
					String ownerEmailId=AppCreatorUtil.getEmailFromZuid(ownerZUID);
					developerZoneUrl="<a href=\""+AppCreatorUtil.getServerPrefix(request)+"/platform/home/showDeveloperZone#apprequests?fullpage=true\">Developer Zone</a>";
					String mailSubject = getText("zc.confirminstall.mailsubject", new String[]{info.getAppName()});
					StringBuffer mailContent = new StringBuffer();
					mailContent.append(getText("zc.confirminstall.mailcontent", new String[]{ownername, username, info.getAppName(), developerZoneUrl}));						                                                     	                            
					SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY,ownerEmailId,mailSubject,mailContent.toString(),"HTML","Notification",null,"","",false);							
				}
			}
			Long taskId = -1L;
			if (!isRequest) { // only when no approval request was raised
				if ("demoowner".equals(info.getOwnername())
						&& "help-desk".equals(info.getCallbackUrl())) {
					ApiDao.getInstance().initISCTicketForGApps(userZUID,getRemoteUserId(),ticket,AppCreatorUtil.getIPAddress(request));
				}
				ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean");
				if(portalName!=null&&portalId!=null)
				{
					String iamTicket = IAMUtil.getCurrentTicket();
					info.setPortalName(portalName);
					info.setPortalId(portalId);
					info.setIntranetAuthtoken( iamTicket );
				}
				if(isOrg)
				{
					info.setLoginZuid( getRemoteUserId() );
					info.setIsOrg( true );
				}
				if(liveRedirection) {
					taskId = application.scheduleInstallAppTask(info, withdata, spaceId, ticket);
				}
				else{
					taskId = application.scheduleInstallAppTask(info, withdata, userZUID, ticket);
				}
			}
			if (isRequest) {
				setContent("<result>SUCCESS</result><type>PAID</type>");
			} else {
				if (taskId == -1L) {
					throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the installApp task.");
				}
				// The task id goes to the page as TASK_ID so it can start polling; the XML content
				// is set as well.
				request.setAttribute("TASK_ID", taskId.toString());	
				setContent("<result>SUCCESS</result><type id=\"" + taskId + "\" sharedBy=\""+sharedBy+"\">OPEN</type>");
				
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			String msg = getText("zc.app.installerror");
			// On failure only errMessage is set, and the method still returns success.
			request.setAttribute("errMessage", msg);		
		}
	
		return "success";
	}
	
	/**
	 * Loads requests made by the caller, keyed by the caller's original user id, into the
	 * inherited applications list. Errors are logged and the same view is rendered.
	 */
	public String myAppRequests() {
		try {
			ApplicationDao dao = ApplicationDao.getInstance();
			applications = dao.getMyAppRequests(getOrigUserId(getRemoteUserId()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
		}
		return "appRequests";
	}

	/**
	 * Same as myAppRequests but loads the DAO's pending list for the caller's original user id.
	 */
	public String pendingAppRequests() {
		try {
			ApplicationDao dao = ApplicationDao.getInstance();
			applications = dao.getPendingAppRequests(getOrigUserId(getRemoteUserId()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
		}
		return "appRequests";
	}

	/**
	 * Moves the requester's installation request from status 1 to 2 for the caller's app with the
	 * bound callback url. It then tells the requester one of three outcomes: over the app limit,
	 * install scheduled, or an expired copy reactivated. The request parameter requestedBy holds
	 * the requester's name, and only its first value is used.
	 */
	public String approveAppRequest() {
		try {
			int oldStatus = 1;
			int newStatus = 2;
			String requestedBy = ((String[]) getParam("requestedBy"))[0];
			Long requesterZuid = Util.getZUID(requestedBy);
			ApplicationDao dao = ApplicationDao.getInstance();
			info = dao.getAppInfoFromDB(getOrigUserId(getRemoteUserId()), info
					.getCallbackUrl(), null, null, false, false, false, false, true);
			dao.updateInstallationRequest(info.getAppId(),
					getOrigUserId(getRemoteUserId()), requesterZuid, oldStatus,
					newStatus);

			String subject = "Your request to use "+info.getAppName()+"  has been approved by "+getRemoteUserName();
			String message = subject + ". <br><br>";
			String developerZoneUrl="[url="+AppCreatorUtil.getServerPrefix(request)+"/platform/developer/#apprequests]Developer Zone[/url]";
			// A non-null result means the requester is at the app limit, so nothing is installed
			// and the message points to upgrading.
			if (checkForNoOfApps(requesterZuid, null) != null) {
				message += "Your applications limit has been exceeded, to install this application kindly upgrade to Paid edition or delete some app.";
				message += "<br><br>Click " + developerZoneUrl + " to install this app or to know more info about this application.";
			} else if (!dao.checkAndUpdateExpiredApp(info.getAppId(),getOrigUserId(getRemoteUserId()), requesterZuid)) {
				// Continue the request as it isn't expired
				long taskId = -1;
				try {
					ApplicationBean application = (ApplicationBean) BeanUtil
							.lookup("ApplicationBean");
					// The task is scheduled for the requester with the caller's agent token. A
					// scheduling exception leaves taskId at -1, which only changes the message
					// text.
					taskId = application.scheduleInstallAppTask(info, info
							.isWithData(), requesterZuid, getAgenttoken());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error", e);
				}
				if (taskId != -1) {
					message += "This app will be installed to your account, check out your app listing.";
				}
				else{
					message +="Click "+developerZoneUrl+" for more info.";
				}
			} else {
				// The expired application was reactivated by checkAndUpdateExpiredApp
				message += "And your old application is active now. ";
				message += "Click " + developerZoneUrl + " for more info.";
			}
			Util.addMessage(getAgenttoken(), null, requestedBy, subject, message);
			setContent("<result>SUCCESS</result>");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			// The exception text is XML-escaped before going into the response. A null message
			// comes back as null and is appended as the text "null".
			setContent("<error>" + encodeXml(e.getMessage()) + "</error>");
		}
		return "htmlresponse";
	}
	
	/**
	 * Moves the request from status 1 to 4 and tells the requester it was rejected. This uses the
	 * two-argument app lookup instead of the flag-taking one.
	 */
	public String rejectAppRequest() {
		try {
			int oldStatus = 1;
			int newStatus = 4;
			String requestedBy = ((String[]) getParam("requestedBy"))[0];
			Long requesterZuid = Util.getZUID(requestedBy);
			ApplicationDao dao = ApplicationDao.getInstance();
			info = dao.getAppInfoFromDB(getOrigUserId(getRemoteUserId()), info
					.getCallbackUrl());
			dao.updateInstallationRequest(info.getAppId(),
					getOrigUserId(getRemoteUserId()), requesterZuid, oldStatus,
					newStatus);
			String developerZoneUrl="[url="+AppCreatorUtil.getServerPrefix(request)+"/platform/developer/#apprequests]Developer Zone[/url]";
			String subject = "Your request to use "+info.getAppName()+"  has been rejected by "+getRemoteUserName();
			String message = subject + ". <br><br>Click "+developerZoneUrl+" for more details.";
			Util.addMessage(getAgenttoken(), null, requestedBy,	subject, message);
			setContent("<result>SUCCESS</result>");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			setContent("<error>" + encodeXml(e.getMessage()) + "</error>");
		}
		return "htmlresponse";
	}
	
	/**
	 * Polled by the client with the task id returned by install. sharedBy is mapped to the
	 * sharer's default workspace just as install did, so the lookup uses the same key. If that
	 * mapping throws, the exception is logged and the request's own isOrg is kept.
	 */
	public String isInstallationCompleted() {
		boolean isOrg=request.getAttribute("isOrg")!=null?(boolean)request.getAttribute("isOrg"):false;
		
		String sharedBy=(String)request.getAttribute("sharedBy");
        boolean liveRedirection=request.getAttribute("liveRedirection")!=null?(boolean)request.getAttribute("liveRedirection"):false;
		try {
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersByZuid(Long.parseLong(sharedBy));
			if(!pUser.getIsOrg()) {
				Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(sharedBy);
				if(defaultWorkspace != null) {
					sharedBy = String.valueOf(defaultWorkspace);
					isOrg = true;
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception",e);
		}
		// The id parameter must be present and numeric.
		long taskId = Long.parseLong(((String[]) getParam("id"))[0]);
		ApplicationDao dao = ApplicationDao.getInstance();
		String callbackUrl;
		if(isOrg){
			callbackUrl = dao.getInstalledAppCallbackUrl(Long.valueOf(taskId), sharedBy);
		}
		else{
			callbackUrl = dao.getInstalledAppCallbackUrl(Long.valueOf(taskId));
		}
		boolean isCompleted = false;
		boolean isError = false;
		long newTaskID = -1;
		// A null result means the task is still running, which gives <result>false</result>. An
		// empty string means the task failed. Any other value means the task completed.
		if (callbackUrl != null) {
			if (callbackUrl.length() == 0) {
				isError = true;
			} else {
				isCompleted = true;
				try {
					if(liveRedirection){
						dao.removeDefaultTaskInput(taskId);
					}
					// A numeric value names a follow-up task. Example: "123" gives
					// <result>true</result><newTaskId>123</newTaskId>. A non-numeric callback url
					// throws, newTaskID stays -1, and <callbackUrl> is sent instead. If
					// removeDefaultTaskInput throws first, the callbackUrl form is also sent.
					newTaskID = new Long(callbackUrl);
				} catch (Exception e) {
			
				}
			}
		}
		LOGGER.log(Level.SEVERE, "[APPLICATION_INSTALLATION] Task id is :::: "+taskId+"isOrg is :: " + isOrg +" sharedBy :: "+ sharedBy + " liveRedirection :: " +liveRedirection +" callbackUrl : "+callbackUrl+" newTaskID : " + newTaskID);
		if (isError) {
			setContent("<error>" + getText("zc.app.installerror") + "</error>");
		} else {
			String msg = "<result>" + isCompleted + "</result>";
			
			if(newTaskID != -1){
				msg += "<newTaskId>" + encodeXml(callbackUrl) + "</newTaskId>";
			}
			else
			{
				msg += "<callbackUrl>" + encodeXml(callbackUrl) + "</callbackUrl>";
			}
			setContent(msg);
		}
		
		return "xmlresponse";
	}

	/**
	 * Checks with the caller's zuid as given, not the original user id used elsewhere. Any
	 * exception answers false.
	 */
	public String isPatchAvailable(){
		boolean result = false;
		try{
			Patch patch = Patch.getInstance();
			result = patch.isPatchAvailable(getRemoteUserId(),info.getAppId());
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "exception in isPatchAvailable returning false : ", e);
		}
		setContent("<result>"+result+"</result>");
		return "xmlresponse";
	}
	
	/**
	 * Schedules the production patch, then reads the taskId that applyPatch stored in the
	 * properties map and records it on the app as patchTaskID. The order matters because the
	 * properties are set only inside applyPatch.
	 */
	public String applyPatchToProduction(){
		String returnStr = applyPatch(Patch.PRODUCTION_APP);
		
		//Add patchTaskID Property
		String[] propNames ={"patchTaskID"};
		String[] propValues ={getProperties().get("taskId")+""};
		ApplicationDao dao = ApplicationDao.getInstance();
		try {
			dao.addOrUpdateAppProperties(info.getAppId(),propNames, propValues);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception", e);
		}
		return returnStr;
	}
	
	public String applyPatch(){
		return applyPatch(Patch.INSTALLED_APP);	
	}
	
	public String copyData(){
		return applyPatch(Patch.COPY_APP_DATA);	
	}
	
	
	/**
	 * Works out, per patch type, whether a patch applies. COPY_APP_DATA needs an OLD_APP_INFO row
	 * and takes the callback url from NEW_APP_INFO. INSTALLED_APP needs an existing patch row.
	 * PRODUCTION_APP always applies. When a patch applies, a task is scheduled. Results go into
	 * the properties map, isError marks exceptions, and the result is always success.
	 */
	public String applyPatch(int type) {
		HashMap props = new HashMap();
		props.put("isError", false);
		boolean isPatchAvailable = false;
		Long userzuid = getRemoteUserId();
		Long appId = info.getAppId();
		try {
			Patch patch = Patch.getInstance();
			String callbackUrl = null;
			if (type == Patch.COPY_APP_DATA) {
				DataObject dobj = patch.getOldCallbackUrlDO(userzuid,appId);
				Row appInfoRow = dobj.getRow("OLD_APP_INFO");
				if(appInfoRow!=null){
					Row newAppRow = dobj.getRow("NEW_APP_INFO");
					// The value kept is the one put after the try, which always replaces this
					// entry.
					props.put("isPatchAvailable", true);
					props.put("oldAppName", dobj.getValue("OLD_APP_INFO", "APP_NAME",(Row)null));
					props.put("newAppName",newAppRow.get("APP_NAME"));
					callbackUrl = (String) newAppRow.get("CALLBACK_URL");
					isPatchAvailable = true;
				}
				
			} else if( type == Patch.INSTALLED_APP){
				Row appInfoRow = patch.getAppRowIfPatchExists(userzuid,appId);
				if(appInfoRow!=null){
					callbackUrl = (String) appInfoRow.get("CALLBACK_URL");
					props.put("appName", (String)appInfoRow.get("APP_NAME"));
					isPatchAvailable = true;
				}
			} else if ( type == Patch.PRODUCTION_APP){
				isPatchAvailable = true;
			} 
			if(isPatchAvailable) {
				ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean");
				Long taskId = application.scheduleApplyPatch(getRemoteUserId(),appId,type);
				// A -1 id becomes an exception, so the map then has isError true and no taskId.
				if (taskId == -1) {
					throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the applyPatch task.");
				}
				props.put("taskId", taskId);
				props.put("callbackUrl",callbackUrl);
			}
			
			// type is recorded only when no exception occurred.
			props.put("type",type);
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			props.put("isError", true);
		}
		props.put("isPatchAvailable", isPatchAvailable);
		setProperties(props);
		return "success";
	}
		
	/**
	 * Polls a patch task. A null status reads as RUNNING, an empty status as an error, and any
	 * other status is returned as text.
	 */
	public String isPatchCompleted() {
		long taskId = Long.parseLong(((String[]) getParam("id"))[0]);
		Patch patch = Patch.getInstance();		
		String status = patch.getPatchStatus(taskId);
		boolean isError = false;
		if (status != null) {
			if (status.length() == 0) {
				isError = true;
			}
		} else {
			status = "RUNNING";
		}
		if (isError) {
			setContent("<error></error>");
		} else {
			setContent("<result>" + status + "</result>");
		}
		return "xmlresponse";
	}
	

	/**
	 * Splits the bound mail list on commas and sends one invitation per entry, with a link to the
	 * confirmation page for the caller as owner. Entries are not trimmed. A failing send stops the
	 * loop and returns the error XML, even if earlier mails have already gone out.
	 */
	public String invitePrivateUsers(){
	
		try {
			
				String usermailid=info.getUsermailID();
				Long ownerzuid = getRemoteUserId();
				String ownername = getRemoteUserName();			
				String ownerEmailId=AppCreatorUtil.getEmailFromZuid(ownerzuid);						
			    String[] userMailID =null;
			    userMailID=usermailid.split(",");
			    for(int i=0;i<userMailID.length;i++)
			    {
			    	if(userMailID[i]!=null)
			    	{
				    	String mailSubject = getText("zc.developer.mailsubject");
						StringBuffer mailContent = new StringBuffer();
						mailContent.append(getText("zc.developer.mailcontent", new String[]{ownername, DataModelConstants.CREATORURL+"/platform/home/showConfirmation?ownername="+ownername}));						                                                     	                            
						SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY,userMailID[i],mailSubject,mailContent.toString(),ownerEmailId,null,"HTML","Notification",null,"","",false);							
			    	}
			    }
				setContent("<result>SUCCESS</result>");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error", e);
				String msg = getText("zc.developer.inviteclientserror");
				setContent("<error><![CDATA[" + msg + "]]></error>");
		}
			
		return "xmlresponse";

	}
	
	/**
	 * Asks the DAO to decide the caller's developer status for the given app owner and returns
	 * that status in XML. Only the status "ADD" sends the owner an accepted message. On an
	 * exception nothing is written to the content.
	 */
	public String addDeveloper()
	{
		try {
			Long remoteuserid = getOrigUserId(getRemoteUserId());
			String remoteuser = getRemoteUserName();
			String appownername = info.getDeveloperOwnername();
			Long appownerzuid = info.getDeveloperOwnerzuid();

			String ticket = getAgenttoken();
			String appownermailid = AppCreatorUtil.getEmailFromZuid(appownerzuid);

			AppInstallation appinstall = AppInstallation.getInstance();
			String userstatus = appinstall.isDeveloper(appownerzuid,appownermailid,remoteuserid);
			if(userstatus.equals("ADD"))
			{
				Util.addMessage(ticket,remoteuser,appownername,getText("zc.developer.requestacceptedsubject"),getText("zc.developer.requestacceptedcontent",new String[] { remoteuser }));
			}
			
			setContent("<result>" + userstatus + "</result>");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
		} 
		return "xmlresponse";
	}
}
