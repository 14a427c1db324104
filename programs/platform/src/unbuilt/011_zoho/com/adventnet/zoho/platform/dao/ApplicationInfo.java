/*
 * Holds one application's descriptive, ownership, publishing, review and packaging details as a
 * mutable bean, mostly plain getters and setters over private fields. Some accessors derive values
 * instead. Owner and developer-owner name and zuid fill each other in lazily through Util and
 * cache the result. getSimpleDescription strips markup from the about page, and the date getters
 * turn stored millisecond times into Dates. getOrigUserId and setIsOrg(String) consult the
 * public-user metadata bean. setStatus, setType and setLicenseType store any int without checking
 * it against the constants.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This suppression covers the raw List fields and their accessors.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ApplicationInfo {
	
	// Application status codes; the status field's default of 1 equals PUBLIC. No constant uses 6,
	// so the values run 1 to 5, then 7 and 8.
	public static final int PUBLIC=1;
	public static final int PRIVATE=2;
	public static final int DISABLE=3;
	public static final int UNDER_CONSTRUCTION=4;
	public static final int DELETED=5;
	public static final int UNAPPROVED=7;
	public static final int REJECTED=8;
	
	// Version states count from 0, so they overlap the status codes: VERSION_UNAPPROVED and PUBLIC
	// are both 1, and a value must be read against the right group.
	public static final int VERSION_APPROVED=0;
	public static final int VERSION_UNAPPROVED=1;
	public static final int VERSION_REJECTED=2;
	public static final int VERSION_PRIVATE=3;
	
	public static final String PROP_IS_DATA_COPIED="IS_DATA_COPIED_FROM_OLDAPP";
	public static final String PROP_WITHOUT_SOURCE_OPTION="WITHOUT_SOURCE_OPTION";
	public static final String PROP_PROFILE_ID="PROFILE_ID";
	public static final String PROP_PAYMENT_DURATION="PAYMENT_DURATION";
	public static final String PROP_NEXT_PAYMENT_DATE="NEXT_PAYMENT_DATE";
	

	// Install-request codes, numbered 1 to 4 in the order waiting, approved, completed, rejected.
	public static final int		INSTALL_REQUEST_WAITING = 1;
	public static final int		INSTALL_REQUEST_APPROVED =2;
	public static final int		INSTALL_REQUEST_COMPLETED =3;
	public static final int		INSTALL_REQUEST_REJECTED = 4;
	
	// Several groups share values. NORMAL_APP, WITHOUT_SOURCE, EXTERNAL_SERVICES and
	// CATEGORY_SERVICES are all 0, and APP_IN_EVAL_PERIOD, WITHOUT_SOURCE_ONLY_SCRIPT,
	// EXTERNAL_PRODUCTS and CATEGORY_PRODUCTS are all 1, so a bare int cannot show which group it
	// came from.
	public static final int NORMAL_APP=0;
	public static final int APP_IN_EVAL_PERIOD=1;
	public static final int APP_EVAL_PERIOD_EXPIRED=2;
	public static final int WITH_SOURCE=-1;
	public static final int WITHOUT_SOURCE=0;
	public static final int WITHOUT_SOURCE_ONLY_SCRIPT=1;
	public static final int EXTERNAL_SERVICES=0;
	public static final int EXTERNAL_PRODUCTS=1;
	public static final int CREATOR_APPS=2;
	public static final int PRODUCTS=1000;
	public static final int CATEGORY_SERVICES = 0;
	public static final int CATEGORY_PRODUCTS = 1;
	
	// Both ids start at -1 because a primitive long cannot be null, so -1 means the setter was
	// never called or was given -1.
	private long appId = -1;
	private long webAppId = -1;
	private String appName = null;
	private String supportEmail=null;
	private String callbackUrl=null;
	private int type=2;
	private String websiteUrl=null;
	private String usermailid=null;
	private String canvasurl=null;
	private String zml="Z";
	private String tosurl=null;
	private String helpurl=null;
	private boolean global=false;
	private String ownername=null;
	// Owner name and zuid form a pair: each getter derives its missing half from the other, so
	// setting either one is enough.
	private Long ownerzuid=null;
	private String developerOwnername=null;
	// Paired the same way as the owner fields, through the developer-owner getters.
	private Long developerOwnerzuid=null;
	private int status=1;
	private boolean added=false;
	private File icon=null;
	private File logo=null;
	private File appPage=null;
	private File[] helpDoc=null;
	private String[] helpDocFileName=null;
	private String[] helpDocContentType=null;
	// Boxed so it can stay unset; isInternal reads null as false, and after any setInternal call
	// the field is non-null.
	private Boolean internal = null;
	private String creatorAppName=null;
	private boolean privatePublish=false;
	private boolean patchAvailable=false;
	private boolean liveRedirection=false;
	// Starts as an empty page rather than null, so getSimpleDescription has a string to clean
	// until setAboutPage passes null.
	private String aboutPage="";
	private int count=0;
	private int usage=0;
	private String tags=null;
	private long category=-1;
	private float version=-1;
	private String indexPage=null;
	// Typed Object, so setCreatedTime may store any value. It starts as the construction time in
	// milliseconds, boxed as a Long, and getCreatedDate returns null once it holds anything else.
	private Object createdtime =System.currentTimeMillis();
	// Starts at -1 until setPublishedTime is called.
	private long publishedtime=-1;
	private String reviewer=null;
	private String reviewtitle=null;
	private String reviewcomment=null;
	private List reviews=null;
	private float rating=0;
	private String logoFilePath=null;
	private String iconFilePath=null;
	private boolean withData=false;
	private boolean withSource=true;
	private boolean hideScriptOnly=false;
	private int licenseType=1;
	private List forms=null;
	private List views=null;
	private String price=null;
	private List installedUsers=null;
	private int evaluationPeriod=0;
	private String gappDomain=null;
	private String portalName=null;
	private String portalId=null;
	private String intranetAuthtoken=null;
	private static Logger logger = Logger.getLogger(ApplicationInfo.class.getName());
	
	
	public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getCallbackUrl() {
        return callbackUrl;
    }
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
	public String getUsermailID()
	{
		return usermailid;
	}
	public void setUsermailID(String usermailid)
	{
		this.usermailid=usermailid;
	}
	public String getCanvasurl()
	{
		return canvasurl;
	}
	public void setCanvasurl(String canvasurl)
	{
		this.canvasurl=canvasurl;
	}
	public String getZml() {
        return zml;
    }
    public void setZml(String zml) {
        this.zml = zml;
    }
    public boolean isGlobal() {
        return global;
    }
    public void setGlobal(boolean global) {
        this.global = global;
    }
    public String getSupportEmail() {
        return supportEmail;
    }
    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }
    public String getTosUrl() {
        return tosurl;
    }
    public void setTosUrl(String tosurl) {
        this.tosurl = tosurl;
    }
    public String getHelpUrl() {
        return helpurl;
    }
    public void setHelpUrl(String helpurl) {
        this.helpurl = helpurl;
    }
	public boolean isPrivatePublish() 
	{
		return privatePublish;
	}
	public void setPrivatePublish(boolean privatePublish)
	{
		this.privatePublish=privatePublish;
	}
	public boolean isPatchAvailable() 
	{
		return patchAvailable;
	}
	public void setPatchAvailable(boolean patchAvailable)
	{
		this.patchAvailable=patchAvailable;
	}
	public void setLiveRedirection(boolean liveRedirection)
	{
		this.liveRedirection=liveRedirection;
	}
	public boolean getLiveRedirection()
	{
		return liveRedirection;
	}
	public String getAboutPage() 
	{
		return aboutPage;
	}
	public void setAboutPage(String aboutPage) {
		this.aboutPage = aboutPage;
	}
	// Removes style blocks, then script blocks, then every remaining tag, so that the first two
	// passes drop the element contents along with their tags. For example,
	// "<p>Hi<script>x()</script></p>" becomes "Hi". A block is removed whole only when its content
	// has no '>'; otherwise the last pass strips just its tags and the content stays.
	public String getSimpleDescription() {
		if(aboutPage != null){
		String simpleDescription = aboutPage.replaceAll("<style[^>]*>[^>]*</style>", "");
		simpleDescription = simpleDescription.replaceAll("<script[^>]*>[^>]*</script>", "");
		return simpleDescription.replaceAll("<[^>]*>", "");
		}
		else {
			return aboutPage;
		}
	}
	public String getOwnername()
	{
		// Derives the screen name from the zuid on first use and caches it. If Util.getScreenName
		// throws, the error is swallowed, null is returned, and the next call tries again.
		if(ownername==null && ownerzuid!=null)
		{
			try
			{
				ownername=Util.getScreenName(ownerzuid);
			}
			catch(Exception e){}
		}
		return ownername;
	}
	public void setOwnername(String ownername)
	{
		this.ownername=ownername;
	}
	public Long getOwnerzuid()
	{
		// Mirrors getOwnername: derives the zuid from the name once, caches it, and returns null,
		// to be retried later, when Util.getZUID throws.
		if(ownerzuid==null && ownername!=null)
		{
			try
			{
				ownerzuid=Util.getZUID(ownername);
			}
			catch(Exception e){}
		}
		return ownerzuid;
	}
	// Leaves ownername as it is, so a name cached by an earlier getOwnername call stays until
	// setOwnername replaces it.
	public void setOwnerzuid(Long ownerzuid)
	{
		this.ownerzuid=ownerzuid;
	}
	public String getDeveloperOwnername()
	{
		// Same lazy, cached pairing as the owner getters, applied to the developer owner.
		if(developerOwnername==null && developerOwnerzuid!=null)
		{
			try
			{
				developerOwnername=Util.getScreenName(developerOwnerzuid);
			}
			catch(Exception e){}
		}
		return developerOwnername;
	}
	public void setDeveloperOwnername(String developerOwnername)
	{
		this.developerOwnername=developerOwnername;
	}
	public Long getDeveloperOwnerzuid()
	{
		if(developerOwnerzuid==null && developerOwnername!=null)
		{
			try
			{
				developerOwnerzuid=Util.getZUID(developerOwnername);
			}
			catch(Exception e){}
		}
		return developerOwnerzuid;
	}
	public void setDeveloperOwnerzuid(Long ownerzuid)
	{
		this.developerOwnerzuid=ownerzuid;
	}
	// Maps an id to its user's default workspace and reads no field of this object. The id itself
	// comes back in four cases: no user is found for it as a space id, the user's getIsOrg is
	// true, SpaceUtil finds no default workspace, or any lookup throws, which is logged first.
	public Long getOrigUserId(Long remoteUserId) {
		try {
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersBySpaceId(remoteUserId);
			if (pUser == null || pUser.getIsOrg()) {
				return remoteUserId;
			}
			Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(remoteUserId);
			return defaultWorkspace != null ? defaultWorkspace : remoteUserId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting userid", e);
			return remoteUserId;
		}
	}
	// Calls getOwnername, so printing the object can trigger the lazy screen-name lookup. An app
	// named "Crm" with no owner set prints as "Crm _ null".
	@Override
	public String toString()
	{
		return getAppName()+" _ "+getOwnername();
	}
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public long getWebAppId() {
		return webAppId;
	}
	public void setWebAppId(long webAppId) {
		this.webAppId = webAppId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isAdded() {
		return added;
	}
	public void setIsAdded(boolean added) {
		this.added = added;
	}
	public File getAppPage() {
		return appPage;
	}
	public void setAppPage(File appPage) {
		this.appPage = appPage;
	}
	public File getLogo() {
		return logo;
	}
	public void setLogo(File logo) {
		this.logo = logo;
	}
	public File getIcon() {
		return icon;
	}
	public void setIcon(File icon) {
		this.icon = icon;
	}
	public File[] getHelpDoc() {
		return helpDoc;
	}
	public void setHelpDoc(File[] helpDoc) {
		this.helpDoc = helpDoc;
	}
	public String[] getHelpDocFileName() {
		return helpDocFileName;
	}
	public void setHelpDocFileName(String[] helpDocFileName) {
		this.helpDocFileName = helpDocFileName;
	}
	public String[] getHelpDocContentType() {
		return helpDocContentType;
	}
	public void setHelpDocContentType(String[] helpDocContentType) {
		this.helpDocContentType = helpDocContentType;
	}
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	public boolean isInternal() {
		return internal != null && internal;
	}
	public void setCreatorAppName(String creatorAppName) {
		this.creatorAppName = creatorAppName;
	}
	public String getCreatorAppName() {
		return creatorAppName;
	}
	
	public void setCount(int count)
	{
		this.count=count;
	}
	public int getCount()
	{
		return count;
	}
	public void setUsage(int usage)
	{
		this.usage=usage;
	}
	public int getUsage()
	{
		return usage;
	}
	public void setTags(String tags)
	{
		this.tags=tags;
	}
	public String getTags()
	{
		return tags;
	}
	public void setCategory(long category)
	{
		this.category=category;
	}
	public long getCategory()
	{
		return category;
	}
	public void setCreatedTime(Object createdtime) {
		this.createdtime = createdtime;
	}
	
	public Object getCreatedTime() 
	{
		return createdtime;
	}
	// Only a Long yields a Date; null or any other stored type gives null, since instanceof is
	// false for both. The default construction timestamp is a Long, so it converts.
	public Date getCreatedDate() 
	{
		if(createdtime instanceof Long ==false)
		{
			return null;
		}
		return new Date((Long)createdtime);
	}
	public void setPublishedTime(long publishedtime) {
		this.publishedtime = publishedtime;
	}
	
	public long getPublishedTime() 
	{
		return publishedtime;
	}
	// Converts publishedtime as it is; with the default -1, the result is one millisecond before
	// the epoch.
	public Date getPublishedDate() 
	{
		return new Date(publishedtime);
	}
	public void setIndexPage(String indexPage)
	{
		this.indexPage=indexPage;
	}
	public String getIndexPage()
	{
		return "index";
	}
	public void setReviews(List reviews)
	{
		this.reviews=reviews;
	}
	public List getReviews()
	{
		return reviews;
	}
	public void setReviewer(String reviewer)
	{
		this.reviewer=reviewer;
	}
	public String getReviewer()
	{
		return reviewer;
	}
	public void setReviewTitle(String reviewtitle)
	{
		this.reviewtitle=reviewtitle;
	}
	public String getReviewTitle()
	{
		return reviewtitle;
	}
	public void setReviewComment(String reviewcomment)
	{
		this.reviewcomment=reviewcomment;
	}
	public String getReviewComment()
	{
		return reviewcomment;
	}
	public void setRating(float rating)
	{
		this.rating=rating;
	}
	public float getRating()
	{
		return rating;
	}
	// Math.round on a float rounds half up to an int: 3.5 gives 4, 3.49 gives 3, and the default 0
	// gives 0.
	public int getRoundOfRating()
	{
		return Math.round(rating);
	}
	public String getLogoFilePath()
	{
		return logoFilePath;
	}
	public void setLogoFilePath(String logoFilePath)
	{
		this.logoFilePath=logoFilePath;
	}
	public String getIconFilePath()
	{
		return iconFilePath;
	}
	public void setIconFilePath(String iconFilePath)
	{
		this.iconFilePath=iconFilePath;
	}
	public void setVersion(float version)
	{
		this.version=version;
	}
	public float getVersion()
	{
		return version;
	}
	public void setWithData(boolean withData)
	{
		this.withData=withData;
	}
	public boolean isWithData()
	{
		return withData;
	}
	public void setWithSource(boolean withSource)
	{
		this.withSource=withSource;
	}
	public boolean isWithSource()
	{
		return withSource;
	}
	public void setHideScriptOnly(boolean hideScriptOnly)
	{
		this.hideScriptOnly=hideScriptOnly;
	}
	public boolean isHideScriptOnly()
	{
		return hideScriptOnly;
	}
	public int getLicenseType()
	{
		return licenseType;
	}
	public void setLicenseType(int licenseType)
	{
		this.licenseType=licenseType;
	}
	public void setForms(List forms)
	{
		this.forms=forms;
	}
	public List getForms()
	{
		return forms;
	}
	public void setViews(List views)
	{
		this.views=views;
	}
	public List getViews()
	{
		return views;
	}
	public List getInstalledUsers() {
		return installedUsers;
	}
	public void setInstalledUsers(List installedUsers) {
		this.installedUsers = installedUsers;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public int getEvaluationPeriod() {
		return evaluationPeriod;
	}
	public void setEvaluationPeriod(int evaluationPeriod) {
		this.evaluationPeriod = evaluationPeriod;
	}
	public String getWebsiteUrl() {
		return websiteUrl;
	}
	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}
	public String getGAppDomain() {
		return gappDomain;
	}
	public void setGAppDomain(String gappDomain) {
		this.gappDomain = gappDomain;
	}
	public String getPortalName() {
		return portalName;
	}
	public void setPortalName(String portalName) {
		this.portalName = portalName;
	}
	public String getPortalId() {
		return portalId;
	}
	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}
	public String getIntranetAuthtoken() {
		return intranetAuthtoken;
	}
	public void setIntranetAuthtoken(String intranetAuthtoken) {
		this.intranetAuthtoken = intranetAuthtoken;
	}

	private Long loginZuid = null;
	
	public void setLoginZuid(Long loginZuid) {
		this.loginZuid = loginZuid;
	}
	
	public Long getLoginZuid() {
		return this.loginZuid;
	}
	
	private boolean isOrg = false;
	
	public void setIsOrg(boolean isOrg){
		this.isOrg = isOrg;
	}
	
	// Parses the string as a space id, looks up that user and copies its organisation flag. A
	// non-numeric string makes Long.parseLong throw NumberFormatException before any lookup, while
	// the boolean overload just sets the flag.
	public void setIsOrg(String loginUserZUID) throws Exception{
		PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
		ZCUsers pUser = pMmbi.getZCUsersBySpaceId(Long.parseLong(loginUserZUID));
   	this.isOrg = pUser.getIsOrg();
	}
	
	public boolean getIsOrg(){
		return this.isOrg;
	}


}
