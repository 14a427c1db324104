/*
 * Serves as a Struts 2 action that holds one request's state and exposes it through getters to the
 * page that renders the result. The signed-in user's id is resolved by mapping the login id to a
 * space id, and then to a default workspace for users who are not organization users. Application
 * lists, time-zone groupings, service URLs and logo settings are loaded on first access and cached
 * in fields for the life of the instance. Struts calls setServletRequest first, and getters that
 * read the request depend on it having run.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.DateTimeUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.ProjectDao;
import com.adventnet.zoho.platform.util.License;
import com.adventnet.zoho.platform.util.Util;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.util.ValueStack;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;

public class ZohoAction extends ActionSupport implements ServletRequestAware{

	private static final Logger LOGGER = Logger.getLogger(ZohoAction.class.getName());

	/**
	 * Assigned only by setServletRequest; the getters for contacts URL, remote user, time zones,
	 * logo and marketplace dereference it.
	 */
	protected HttpServletRequest request=null;
	protected String appHeader = null;
	protected List applications = null;
	protected List developers = null;
	protected List projects = null;
	protected String location = null;
	private String title=null;
	private String keywords="Online Database, Online Database Application, Data Management Software, Database, Web Database, Build Database, Custom Business Applications, Custom database, Web Form, HTML Form, Web Form Builder, Business Forms, Contact Form, Feedback Form, Surveys, Questionnaires, MS access online, ms access database";
	private String metadesc="Zoho Creator is a free online service to create online database applications on your own with easy drag and drop controls.";
	private String content = null;
	private String agenttoken=null;
	private String requestUri=null;
	private HashMap properties=null;
	private String actionname=null;
	private String namespace=null;
	private String iamServerUrl=null;
	private String contactsServerUrl=null;
	private ApplicationBean appbean=null;
	/**
	 * These three lists and the map below are null until their getters first load them; a failed
	 * load leaves them null, so the next call tries again.
	 */
	private ArrayList<ApplicationInfo> unPublishedApps=null;
	private ArrayList<ApplicationInfo> publishedApps=null;
	private ArrayList<ApplicationInfo> privatePublishedApps=null;
	private HashMap installedApps=null;
	private ProjectDao projectdao = ProjectDao.getInstance();
	private Properties logoProps=null;
	/**
	 * Both are built together by initTimeZones and are non-null only after it has run.
	 */
	private Map<String, Map> timeZones = null;
	private ArrayList<String> gmtList = null;

	/**
	 * Result names that an action can return to pick a configured result.
	 */
	protected static final String HTML_RESPONSE="htmlresponse";
	protected static final String XML_RESPONSE="xmlresponse";
	protected static final String REDIRECT="redirect";
	protected static final String FORWARD = "forward";

	public ZohoAction()
	{
		try
		{
			// Any lookup failure is swallowed, leaving appbean null.
			appbean = (ApplicationBean) BeanUtil.lookup("ApplicationBean","Public");
		}
		catch (Exception e){}
	}

	public String getIAMServerURL()
	{
		// Fetched once per action instance and reused on later calls.
		if(iamServerUrl==null)
		{
			iamServerUrl = IAMProxy.getIAMServerURL();
		}
		return iamServerUrl;
	}
		
	public String getContactsServerURL()
	{
		if(contactsServerUrl == null)
		{
			// Needs setServletRequest to have run; the secure flag of the request is passed on to
			// choose the URL.
			contactsServerUrl = IAMProxy.getContactsServerURL(request.isSecure());
		}
		return contactsServerUrl;
	}

	public String getPhotoURL()
	{
		return getContactsServerURL()+"/file";
	}	
		
		
	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getKeywords() 
	{
		return keywords;
	}

	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}
	
	public String getMetaDescription() 
	{
		return metadesc;
	}
	
	public void setMetaDescription(String desc)  
	{
	    // Newlines become spaces, so "Line one\nLine two" is stored as "Line one Line two"; a null
	    // argument throws NullPointerException.
	    this.metadesc = desc.replaceAll("\n", " ");
	}

	public Long getRemoteUserId()
	{
		Long zuid = null;
		// If parsing fails, null is returned; if the space lookup fails, the unmapped login id is
		// returned, because zuid already holds it.
		try
		{
			zuid =  new Long(AppCreatorUtil.getLoginUserZuid(request));
			zuid = (zuid != null) ? SpaceUtil.getSpaceIdForAdminZuid(zuid) : zuid;
			// A mapped value of -100 is reported as null, the same as having no user.
			return (zuid != null) && (-100 == zuid) ? null : zuid;
		}
		catch(Exception ex)
		{
			LOGGER.log( Level.SEVERE,"Error",ex );
		}
		return zuid;
	}

	public String getRemoteUserName() 
	{
	    String userName = AppCreatorUtil.getLoginUserName(request);
	    // The name "Public" is reported as null, so callers see no signed-in user.
	    return "Public".equals(userName) ? null : userName;
	}

	public String getRemoteUserEmail() 
	{
		String email = AppCreatorUtil.getLoginUserEmail();
		return DataModelConstants.PUBLIC_USER_EMAILID.equals(email) ? null : email;
	}


	public String getAppHeader()
	{
		return appHeader;
	}

	public Map getCategories()
	{
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getCategories();
	}

	public Map getServiceCategories()
	{
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getServiceCategories();
	}

	/**
	 * Fixed list built once per class and shared by every instance through getSearchKeywords.
	 */
	private static List<String> searchKeywords=null;
	static
	{
		String [] keywords = {"asset","track","project","management", "it asset","it asset tracker","it asset management","it asset manager","project manager"};
		searchKeywords = Arrays.asList(keywords);
	}

	public List<String> getSearchKeywords()
	{
		return searchKeywords;
	}

	public Map<Integer,String> getLicenseTypes()
	{
		return License.getLicenseTypes();
	}


	public List getProjectCategories()
	{
		return projectdao.getProjectCategories();
	}

	public List getProjectSubcategories()
	{
		return projectdao.getProjectSubcategories();
	}

	public List getProjectFixedDet()
	{
		return projectdao.getProjectFixedDet();
	}

	public List getProjectDuration()
	{
		return projectdao.getProjectDuration();
	}
	public List getProjectWeek()
	{
		return projectdao.getProjectWeek();
	}
	public List getProjectCountry()
	{
		return projectdao.getProjectCountry();
	}



	public ArrayList getPopularApplications()
	{
		try
		{
			ApplicationDao dao = ApplicationDao.getInstance();
			// Lookup failures are logged, and an empty list is returned so the page still gets a
			// non-null list.
			return dao.getPopularApps(-1,0,5);

		}
		catch(Exception e)
		{
			LOGGER.log( Level.SEVERE,"Error",e );
		}
		return new ArrayList(1);
	}


	public ArrayList getRecentApplications()
	{
		try
		{
			ApplicationDao dao = ApplicationDao.getInstance();
			return dao.getRecentApps(-1,0,5);

		}
		catch(Exception e)
		{
			LOGGER.log( Level.SEVERE,"Error",e );
		}
		return new ArrayList(1);
	}

	public void setServletRequest(HttpServletRequest httpServletRequest)
	{	
		this.request = httpServletRequest;
		// The raw URI is kept, and any agent token from an earlier call is cleared.
		this.requestUri=httpServletRequest.getRequestURI();
		this.agenttoken=null;
	}

	public String getRequestUri()
	{
		if(requestUri!=null)
		{
			// The one-argument decode uses the platform's default charset; "/my%20app+x" reads
			// back as "/my app x", because both "%20" and "+" become spaces.
			return URLDecoder.decode(requestUri);
		}
		return requestUri;

	}

	public void setRequestUri(String req)
	{
		this.requestUri=req;
	}

	public String getAgenttoken()
	{
		return agenttoken;
	}

	public void setAgenttoken(String agenttoken)
	{
		this.agenttoken=agenttoken;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getContent()
	{
		return this.content;
	}

	public HashMap getProperties()
	{
		return properties;
	}
	public void setProperties(HashMap properties)
	{
		this.properties=properties;
	}
	public void setActionName(String actionname)
	{
		this.actionname=actionname;
	}
	public String getActionName()
	{
		return actionname;
	}
	public void setNamespace(String namespace)
	{
		this.namespace=namespace;
	}
	public String getNamespace()
	{
		return namespace;
	}

	public Object getParam(String name)
	{
		ActionContext ctx = ActionContext.getContext();
		// The callers read a parameter as its String values, or null when it is absent.
		org.apache.struts2.dispatcher.Parameter param = ctx.getParameters().get(name);
		return param.isDefined() ? param.getMultipleValues() : null;

	}
	public String getParamValue(String name)
	{
		// Returns only the first value of a parameter that has several values, or null when it is
		// absent.
		return getParam(name)!=null?((String[])getParam(name))[0]:null;
	}

	public void setParam(String name,Object value)
	{
		// Sets the value on the current value stack so that later expressions can read it by name.
		ActionContext ctx = ActionContext.getContext();
			ValueStack vs=ctx.getValueStack();
			vs.set(name, value);

	}

	public ArrayList getUnPublishedApplications()
	{
		if(unPublishedApps==null)
		{
			// The query runs for the workspace from getOrigUserId, not directly for the signed-in
			// id.
			try
			{
				ApplicationDao dao=ApplicationDao.getInstance();
				unPublishedApps=dao.getUnPublishedApplications(getOrigUserId(getRemoteUserId()));
			}
			catch(Exception e)
			{
				LOGGER.log( Level.SEVERE,"Error",e );
			}
		}
		return unPublishedApps;
	}

	public ArrayList getPrivatePublishedApplications()
	{
		// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" gives false. The
		// flag takes effect only on the first load, because the list is cached afterwards.
		boolean nolimit=getParam("nolimit")!=null?Boolean.valueOf(((String[])getParam("nolimit"))[0]).booleanValue():false;
		if(privatePublishedApps==null)
		{
			try
			{
				ApplicationDao dao=ApplicationDao.getInstance();
				privatePublishedApps=dao.getPrivatePublishedApplications(getOrigUserId(getRemoteUserId()),nolimit);
			}
			catch(Exception e)
			{
				LOGGER.log( Level.SEVERE,"Error",e );
			}
		}
		return privatePublishedApps;
	}


	public HashMap getInstalledApplications()
	{
		if(installedApps==null)
		{
			try
			{
				ApplicationDao dao=ApplicationDao.getInstance();
				installedApps=dao.getInstalledApplications(getOrigUserId(getRemoteUserId()));
			}
			catch(Exception e)
			{
				LOGGER.log( Level.SEVERE,"Error",e );
			}
		}
		return installedApps;
	}

	public String getUserTimeZone() 
	{
	    return getUserTimeZone(getRemoteUserId());
	}
	
    public String getUserTimeZone(Long userzuid) 
    {
        // Returned when the user lookup or timezone read throws.
        String userTimeZone = "America/Los_Angeles";
        
        IAMProxy.getInstance();
        try 
        {
            CreatorUser user = CreatorUser.getUserByZuid(userzuid);
            userTimeZone = user.getTimezone();
        }
		catch(Exception e)
		{
			LOGGER.log( Level.SEVERE,"Error",e );
		}
        return userTimeZone;
    }
    
    /**
     * Groups every JVM zone ID by its GMT-difference string. gmtList keeps the offsets in the
     * order they are first met, and each group maps a zone ID to "display name (ID)". With an
     * English locale, "Asia/Kolkata" is stored as "India Standard Time (Asia/Kolkata)".
     */
    public void initTimeZones() 
    {
        // The grouping is built once per instance, so the request locale at that first call
        // decides the display names.
        if(timeZones != null) 
        {
            return;
        }
       
        timeZones = new HashMap<String, Map>();
        gmtList = new ArrayList<String>();
        String[] timeZoneList = TimeZone.getAvailableIDs();
        String timeZoneVal = "";
        TimeZone displayTZone = null;
        String displayTZ = "";
        String gmtDiff = "";
        Map<String, String> groupMap = null;
        for(int i=0;i<timeZoneList.length;i++)  
        {
            timeZoneVal = timeZoneList[i];
            displayTZone = TimeZone.getTimeZone(timeZoneVal);
            displayTZ = displayTZone.getDisplayName(AppCreatorUtil.getLocale(request));
            gmtDiff = DateTimeUtil.getGMTDiffernce(displayTZone);
            // Creates a group only for an offset not seen before, so each offset has exactly one
            // group and one entry in gmtList.
            if(!gmtList.contains(gmtDiff))
            {
                gmtList.add(gmtDiff);
                groupMap = new HashMap<String, String>();
                timeZones.put(gmtDiff,groupMap);
            }
            // Reads the group back so that a zone whose offset was already seen joins the existing
            // group.
            groupMap = (Map<String, String>) timeZones.get(gmtDiff);
            groupMap.put(timeZoneVal, displayTZ + " ("+timeZoneVal+")");
        }
    }

	public ArrayList getGmtList() 
	{
	    initTimeZones();
	    return gmtList;
	}
	
	public Map getTimeZones() 
	{
	    initTimeZones();
	    return timeZones;
	}
	public List getApplications()
	{
		return applications;
	}

	public List getDevelopers()
	{
		return developers;
	}

	public List getProjects()
	{
		return projects;
	}

	public String getLocation()
	{	
		return location;
	}
	
	
	/**
	 * Returns null while the owner's unpublished-app count is under the plan limit or the limit is
	 * -1. With a limit of 5 and 5 apps, a limit message is returned. That message names the
	 * workspace owner unless the owner is the signed-in user.
	 */
	public String checkForNoOfApps(Long wsOwnerZuid,String wsOwner) throws Exception{
		String msg = null;
		String wsOwnerZuidStr=wsOwnerZuid+"";
		int noOfApplications=AppCreatorUtil.getNoOfUnPublishedAppsCount(wsOwnerZuidStr);
		long maxNoOfApps=UpdatePlanImpl.getInstance(wsOwnerZuidStr).getMaxLimit(Limit.APPS);
		if(maxNoOfApps!=-1 && noOfApplications>=maxNoOfApps)
		{
			if(wsOwnerZuid.equals(getRemoteUserId()))
			{
				msg = getText("zc.pricing.createapplimit",new String[]{maxNoOfApps+""});
			}
			else
			{
				msg = getText("zc.pricing.workspace.createapplimit",new String[]{wsOwner,maxNoOfApps+""});
			}
		}
		return msg ;
	}
	public Properties getLogoProps()
	{
		return getLogoProps(getRemoteUserId());
	}
	
	/**
	 * Cached on the first call, so later calls ignore their userzuid and return the same
	 * properties.
	 */
	public Properties getLogoProps(Long userzuid)
	{
		if(logoProps==null)
		{
			String logoImg = BusinessUtil.getRebrandValForKey("homeLogo");
			String logoPath = request.getContextPath()+"/images/"+logoImg;
			String imgUrl="/public/index";
			String imgClass="";
			boolean showFooter=true;
			
			try
			{
				// From here on, the logo links to "/home/index" unless a rebranded image URL
				// replaces it.
				imgUrl="/home/index";
				// If the "tabSelectedIndex" attribute is absent, the cast throws
				// NullPointerException, which is caught and logs the error; the default logo
				// settings are kept.
				if(((Integer)request.getAttribute("tabSelectedIndex")).intValue() == 1)
				{
					String userzuidStr=userzuid+"";
					if(BusinessUtil.isBusinessFeaturesAllowed(userzuidStr))
					{
						Persistence persistence = AppCreatorUtil.getPersistence(userzuidStr);
						SelectQuery selQuery = new SelectQueryImpl(new Table("UserSettings"));
						selQuery.addSelectColumn(new Column("UserSettings", "*"));
						// Reads the settings row with USER_ID -1 from the user's persistence;
						// without that row the default logo stays.
						selQuery.setCriteria(new Criteria(new Column("UserSettings", "USER_ID"), "-1", 1));
						DataObject dobj = persistence.get(selQuery);
						Row row = dobj.getRow("UserSettings");
						if(row!=null)
						{
							String logo = (String)row.get("LOGO");
							// Rebranding applies only when LOGO is non-empty. It swaps in the
							// download path, the rebranding CSS class and any stored IMAGE_URL,
							// and hides the footer.
							if(logo!=null && logo.length()!=0)
							{
							    String username = Util.getScreenName(userzuid);
								logoPath = "/DownloadLogo.do?filepath=/"+row.get("LOGO")+"&sharedBy="+username;
								imgClass="rebrandingLogo";
								imgUrl=row.get("IMAGE_URL")!=null?(String)row.get("IMAGE_URL"):imgUrl;
								showFooter=false;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Error", e);
			}
			// Built even after an exception, so callers always get all four keys.
			logoProps = new Properties();
			logoProps.setProperty("logoPath", logoPath);
			logoProps.setProperty("imgUrl", imgUrl);
			logoProps.setProperty("imgClass", imgClass);
			logoProps.setProperty("showFooter", String.valueOf(showFooter));
		}
		return logoProps;
	}
	
	public HashMap getCountryList()
	{
		return Util.getCountryList();
	}
	
	public boolean isMarketplace()
	{
		// Requires the request attribute "isMarketplace" to be a Boolean; if it is absent, this
		// throws NullPointerException.
		return ((Boolean)request.getAttribute("isMarketplace")).booleanValue();
	}
	
	// Valid organization users keep their own id; everyone else maps to their default workspace if one exists.
	public Long getOrigUserId(Long remoteUserId){	
		try{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersByZuid(remoteUserId);	
			// A null, invalid or non-organization user falls through to the default-workspace
			// lookup.
			if(pUser != null && pUser.isObjectValid() && pUser.getIsOrg()){ 
				return remoteUserId;
			 }
			 else{
			 	Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(remoteUserId);
                // With no default workspace, the id passed in is kept; on an exception, the value
                // held at that point is returned.
                remoteUserId = (defaultWorkspace != null) ? defaultWorkspace : remoteUserId;
			 }
	    }
	    catch(Exception e)
	    {
	    	 LOGGER.log(Level.SEVERE,"Exception",e);	
	    }		
		return remoteUserId;
	}
	
	/**
	 * Works the same as getOrigUserId, starting from getRemoteUserId.
	 */
	public Long getOrigAccUserId(){
		Long remoteUserId = getRemoteUserId();
		try{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersByZuid(remoteUserId);
			if(pUser != null && pUser.isObjectValid() && pUser.getIsOrg()){ 
			return remoteUserId;
			 }
			 else{
			 	Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(remoteUserId);
                remoteUserId = (defaultWorkspace != null) ? defaultWorkspace : remoteUserId;
			 }
	    }
	     catch(Exception e)
	    {
	    	 LOGGER.log(Level.SEVERE,"ERROR",e);	
	    }		
		return remoteUserId;
	}
	
	public String getOrigUserName(Long remoteUserId)
	{
		try{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			ZCUsers pUser = pMmbi.getZCUsersByZuid(remoteUserId);	
			// Only a known non-organization user is mapped to the default workspace's screen name.
			// Organization users, unknown users and failures fall back to getRemoteUserName, which
			// gives null for "Public".
			if ((pUser != null && !pUser.getIsOrg()))
			{ 
			    Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(remoteUserId);
                return (defaultWorkspace != null) ? SpaceUtil.getScreenNameFromZid(defaultWorkspace) : getRemoteUserName();
			 }			 
	    }
	    catch(Exception e)
	    {
	    	 LOGGER.log(Level.SEVERE,"Exception",e);	
	    }
	    return getRemoteUserName();
	}
}
