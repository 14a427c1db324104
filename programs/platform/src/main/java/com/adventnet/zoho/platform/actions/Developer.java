/*
 * Serves the application marketplace pages as an XWork ModelDriven action, so request parameters
 * are bound onto the shared ApplicationInfo model before any action method runs. It covers
 * publishing an app, search and listings, page-app editing, logo, icon and help-document
 * streaming, reviews and ratings, and the developer profile and developer zone. Most methods
 * replace `info` with a record loaded through ApplicationDao, so later getters and the view see
 * the stored data rather than the bound parameters. Stream methods fill `imgstream` and `filename`
 * for the result to read back through getImageStream and getFileName. Several getters load lazily
 * and cache into fields, and the show methods publish page data through setProperties and request
 * attributes.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.dao.AppInstallation;
import com.adventnet.zoho.platform.dao.AppPublish;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.Patch;
import com.adventnet.zoho.platform.util.Util;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ModelDriven;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Action class handling the viewDeveloper page and developerZone page.
 */
public class Developer extends ZohoAction implements ModelDriven<ApplicationInfo>
{    
    /**
     * Shared by every method; it is keyed on ZohoAction's class name, so entries from this action
     * appear under that logger rather than one named after Developer.
     */
    private static final Logger LOGGER = Logger.getLogger(ZohoAction.class.getName());
    /**
     * <code>publicApplications</code> list of public applications created by the 
     * application owner.
     */
    public List publicApplications = null;
    /**
     * Model of this action.
     */
    protected ApplicationInfo info = new ApplicationInfo();
    /**
     * resultType indicator in jsp.
     */
    protected int resultType = -1;
    /**
     * logo/icon image stream.
     */
    private InputStream imgstream = null;
    /**
     * filename to generate the files with proper names.
     */
    private String filename = null;
    
    private Map creatorApps = null;
    /**
     * Lazy cache for getSimilarApplications, loaded once per action instance.
     */
    private List similarApplications = null;
    /**
     * Filled by showMyUsers; getMyUsers returns null until that has run.
     */
    private ArrayList myUsers = null;
    /**
     * Filled by showMyCustomers; getMyCustomers returns null until that has run.
     */
    private ArrayList myCustomers=null;
    /**
     * Lazy cache for getHelpDocs, loaded with the DAO flag false.
     */
    private Map helpDocs = null;
    /**
     * Lazy cache for getScreenShots; it uses the same DAO call as helpDocs, but with the flag
     * true.
     */
    private Map screenShots = null;
    /**
     * Lazy cache for getPopularApplications; an empty list is stored when loading fails.
     */
    private ArrayList<ApplicationInfo> popularApplications=null;
	/**
	 * Lazy cache for getRecentApplications; an empty list is stored when loading fails.
	 */
	private ArrayList<ApplicationInfo> recentApplications = null;
    /**
     * Used to search application.
     */
    protected static final int SEARCH_APP = 1;
    /**
     * Indicates shared application.
     */
    protected static final int SHARED_APP = 2;
    /**
     * Indicates published application.
     */
    protected static final int PUBLISHED_APP = 3;
    /**
     * Indicates unpublished application
     */
    protected static final int UNPUBLISHED_APP = 4;
    
    /**
     * Edits the about page or the tags of one of the current user's apps, chosen by the operation
     * parameter, and answers with a small XML result element.
     */
    public String updateDesc()
    {
    	try
    	{
			// A missing operation parameter leaves this null, so the equals call below throws and
			// the catch writes the Error result.
			String operation = request.getParameter("operation");
			ApplicationDao dao = ApplicationDao.getInstance();
			Long ownerzuid = getRemoteUserId();
	        String canvasUrl = info.getCanvasurl();
	        // The app is found by the current user's id together with the bound canvas URL, so
	        // only an app owned by the caller can be edited here.
	        Long appId = dao.getAppIdUsingCanvasUrl(ownerzuid, canvasUrl);
	        if(appId != null)
	        {
	        	// "0" passes the new text in the description position of dao.update; "1" passes
	        	// the new tags in the last position; every other argument is the same in both
	        	// calls.
	        	if(operation.equals("0"))
	        	{
			        String editAppDesc = request.getParameter("aboutPage");		
					dao.update(ownerzuid, appId,null,null,editAppDesc, -1L, null);
					setContent("<result>SUCCESS</result>");
	        	}
	        	else if(operation.equals("1"))
	        	{
	        		String editAppTags = request.getParameter("appTags");
	        		dao.update(ownerzuid, appId,null,null,null, -1L, editAppTags);
	        		setContent("<result>SUCCESS</result>");
	        	}
	        	else
	        	{
	        		// Any operation value other than "0" or "1" changes nothing and reports Error.
	        		setContent("<result>Error</result>");
	        	}
	        }
	        else
	        {
	        	// No app matched this owner and canvas URL.
	        	setContent("<result>Error</result>");
	        }
    	}
	    catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Some error",e);
			setContent("<result>Error</result>");
		}
		// Every path returns htmlresponse; the outcome is carried only by the XML fragment given
		// to setContent.
		return "htmlresponse";
    }
    
    /**
     * Loads the caller's app by the bound app id, applies the licenseType parameter and, for type
     * 2 only, the price parameter, then saves through updateLicType.
     */
    public String updateLicType()
    {
    	try
    	{
    		ApplicationDao dao = ApplicationDao.getInstance();
    		ApplicationInfo temp = dao.getAppInfoFromDB(getRemoteUserId(),Long.valueOf(info.getAppId()));
    		// A missing or non-numeric licenseType throws here, before anything is changed, and
    		// the catch reports Error.
    		int editLicType = Integer.parseInt(request.getParameter("licenseType"));
    		temp.setLicenseType(editLicType);
    		// The price is read only for license type 2; for any other type the stored price is
    		// left as loaded.
    		if(editLicType==2)
    		{
    			String usdPrice = request.getParameter("price");
    			temp.setPrice(usdPrice);
    		}
    		dao.updateLicType(temp);
    		// This reply uses "Success" in mixed case, while the other methods write "SUCCESS".
    		setContent("<result>Success</result>");
    	}
    	catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Some error",e);
			setContent("<result>Error</result>");
		}
		return "htmlresponse";
    }
    
    /**
     * ModelDriven hook that binds request parameters onto this object; because methods reassign
     * `info`, it returns the current instance rather than the first one.
     */
    public ApplicationInfo getModel() {
        return info;
    }
    
    /**
     * To display the existing logo (or) icon, this method helps to get the corresponding 
     * image stream.
     * @param isLogo 
     */
    private void displayLogoOrIcon(boolean isLogo) {
        Long appid = info.getAppId();
        Long ownerzuid = info.getOwnerzuid();
        ApplicationDao dao = ApplicationDao.getInstance();
        // The canvas URL takes priority; without it the owner zuid and callback URL from the model
        // are used.
        if(appid.longValue() == -1){
            String canvasUrl = info.getCanvasurl();
            String callbackUrl = info.getCallbackUrl();
            try{
                if(canvasUrl!=null){
                    // The canvas URL leads to the actual app row, and its APP_ID column supplies
                    // the id.
                    Row appRow = dao.getActualAppRow(canvasUrl);
                    appid = (Long) appRow.get("APP_ID");
                }
                else{
                    ApplicationInfo tmp = dao.getAppInfoFromDB(ownerzuid,callbackUrl);
                    appid = tmp.getAppId();
                }
            }
            catch(Exception e){
                // A failed lookup is only logged, so the stream call below still runs with the id
                // left at -1.
                LOGGER.log(Level.SEVERE, "Error",e);
            }
        }
        if(isLogo) {
            imgstream = dao.getLogoAsStream(appid);
        }
        else{
            imgstream = dao.getIconAsStream(appid);
        }
        
    }
    
    /**
     * The image itself reaches the response through getImageStream; this method only prepares it.
     */
    public String displayLogo()
    {
        displayLogoOrIcon(true);
        return "success";
    }
    
    public String displayIcon()
    {
        displayLogoOrIcon(false);
        return "success";
    }
    
    /**
     * Streams one help document: the DocId parameter picks the record, and the same DataObject
     * supplies the file path, the download name and the owner zuid.
     */
    public String displayHelpDoc()
    {
		try
		{
			ApplicationDao dao = ApplicationDao.getInstance();
			// getParam yields a String array whose first value is used; a missing or non-numeric
			// DocId throws and ends in the error result.
			Long docId = new Long(((String[])getParam("DocId"))[0]);

			DataObject dobj = dao.getDocDobj(docId);
			Row docRow = dobj.getRow("APPLICATION_DOCUMENTS");
			String filePath = (String)docRow.get("FILE_PATH");
			filename = (String)docRow.get("FILE_NAME");
			// The owner comes from the APPLICATION_INFO row joined into the document DataObject,
			// not from the request.
			Long ownerZuid = (Long)dobj.getRow("APPLICATION_INFO").get("OWNER_ZUID");
			imgstream = dao.getHelpDocAsStream(ownerZuid, docId, filePath);
			return "success";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error",e);
			return "error";
		}
    }
    
    /**
     * Lazily loads the help documents of the app, resolving an unbound id (-1) through the canvas
     * URL first.
     */
    public Map getHelpDocs()
    {
    	if(helpDocs == null)
    	{
	        Long appid = info.getAppId() ;
	        ApplicationDao dao = ApplicationDao.getInstance();
	        if(appid.longValue() == -1)
	        {
	        	try
	        	{
	        		appid = dao.getActualAppId(info.getCanvasurl());
	        	}
	        	catch(Exception e)
	        	{
	        		// On a failed id lookup it returns null without caching, so a later call tries
	        		// again.
	        		return null;
	        	}
	        }
	        helpDocs = dao.getHelpDocs(appid, false);
		}
        return helpDocs;
    }
    
    /**
     * Same loading as getHelpDocs but with the DAO flag true; showAppInfo reads the first key of
     * this map as a document id.
     */
    public Map getScreenShots()
    {
    	if(screenShots == null)
    	{
	        Long appid = info.getAppId() ;
	        ApplicationDao dao = ApplicationDao.getInstance();
	        if(appid.longValue() == -1)
	        {
	        	try
	        	{
	        		appid = dao.getActualAppId(info.getCanvasurl());
	        	}
	        	catch(Exception e)
	        	{
	        		// Returns null without caching when the id cannot be resolved from the canvas
	        		// URL.
	        		return null;
	        	}
	        }
	        screenShots = dao.getHelpDocs(appid, true);
		}
        return screenShots;
    }
    
    public InputStream getImageStream()
    {
    	return imgstream;
    }
    
    public String getFileName()
    {
    	return this.filename;
    }
    
    /**
     * Client zuids bound from the request; publish hands them to AppPublish.create and
     * installAppToClients passes them to the DAO.
     */
    private Long[] myclients=null;
    
    public Long[] getMyclients(){
    	return this.myclients;
    }

    public void setMyclients(Long[] myclients){
    	this.myclients=myclients;
    }

    /**
     * Publish the application to the market place
     */
    public String publish()
    {
        // Creates a marketplace record when none exists yet, or else updates the stored one. It
        // then uploads the media, schedules the publish task for internal apps and re-renders the
        // developer zone.
        try
        {
            LOGGER.log(Level.FINE,"Inside publishApp: appId[" + info.getAppId() + "] ownername["+ getRemoteUserId() + "] callbackUrl["+info.getCallbackUrl()+"]");
            // All ownership checks and lookups below use the id from getOrigUserId, not the raw
            // remote user id.
            Long userzuid = getOrigUserId(getRemoteUserId());
            Long appid = info.getAppId();
            ApplicationDao dao = ApplicationDao.getInstance();
            AppPublish publish = AppPublish.getInstance();
            boolean isUpdated = false ;
            // An id of -1 skips the lookup and forces the create path; the lookup can also return
            // null, which leads to the same path.
            ApplicationInfo tmp = appid.longValue()==-1 ? null : dao.getAppInfoFromDB(userzuid,appid,true);
            if(tmp == null){
                // Creating a record needs a callback URL to find the underlying web app; without
                // one the request fails as an unknown application.
                if(info.getCallbackUrl() == null){
                LOGGER.log(Level.INFO, "CallbackUrl is NULL in publishApp, throwing exception as 'No such application exists ["+appid+"].'");
                    throw new DataAccessException("No such application exists ["+appid+"].");
                }
                // The web app row is looked up by callback URL and the user id as a string, and it
                // supplies the application name.
                Row  webapprow = dao.getWebAppRow(info.getCallbackUrl(), String.valueOf(userzuid));
                    info.setAppName((String)webapprow.get("APPLICATION_NAME"));
                info.setOwnername(getOrigUserName(getRemoteUserId()));
                info.setOwnerzuid(userzuid);
                // If unique canvas URL generation throws, the record is created with this empty
                // string as its canvas URL.
                String canvasUrl = ""; 
                try{
                    canvasUrl = Util.getUniqueCanvasURL();
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.FINE,"Error while generating canvasurl",ex);
                }
                info.setCanvasurl(canvasUrl);
                info.setCreatorAppName(info.getCallbackUrl());
                info.setZml("I");
                info.setInternal(true);
				// A category of -1 means none was chosen, so the app is filed under the others
				// category.
				if(info.getCategory() == -1)
				{
					info.setCategory(dao.getCategoryID("marketplace.category.products.others"));
				}
                info.setPublishedTime(System.currentTimeMillis());
                info.setGlobal(Boolean.FALSE);
				long id = publish.create(myclients,info);
				// A non-positive id from create is treated as failure and aborts the whole publish
				// through the outer catch.
				if(id <=0)
				{
					throw new RuntimeException("Problem while creating application.");
				}
				// From here on appid holds the new record's id, which the app properties update
				// below uses.
				appid = id;
                isUpdated = true;
            }
            // Update path: only the owner may republish, and just the user-editable fields are
            // copied from the bound model onto the stored record.
            if(!isUpdated){
                if(!userzuid.equals(tmp.getOwnerzuid()))
                    throw new DataAccessException("Not authorized user.");
                tmp.setPrivatePublish(info.isPrivatePublish());
                tmp.setAboutPage(info.getAboutPage());
                tmp.setTags(info.getTags());
                tmp.setCategory(info.getCategory());
                tmp.setLogo(info.getLogo());
                tmp.setIcon(info.getIcon());
                tmp.setHelpDoc(info.getHelpDoc());
                tmp.setHelpDocContentType(info.getHelpDocContentType());
                tmp.setHelpDocFileName(info.getHelpDocFileName());
                tmp.setWithData(info.isWithData());
                tmp.setWithSource(info.isWithSource());
                tmp.setHideScriptOnly(info.isHideScriptOnly());
                tmp.setLicenseType(info.getLicenseType());
                tmp.setPrice(info.getPrice());
                tmp.setStatus(info.getStatus());
                tmp.setEvaluationPeriod(info.getEvaluationPeriod());
                // The stored record becomes the model, so every later step (uploads, scheduling,
                // messages) works on the saved data.
                info = tmp;
                info.setGlobal(Boolean.FALSE);
                info.setPublishedTime(System.currentTimeMillis());
                // The logo path is built from the app id; for app 42 it becomes "/42/LOGO.gif".
                if(info.getLogo()!=null && info.getLogo().exists()) info.setLogoFilePath("/"+info.getAppId()+"/LOGO.gif");
                publish.update(info);
            }
            // Each upload has its own try, so a failed logo, icon or help-doc upload is logged and
            // publishing carries on.
            if (info.getLogo() != null && info.getLogo().exists())
            {
                try{
                dao.uploadLogo(info);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Error in uploadLogo",e);
            }
            }
            if (info.getIcon() != null && info.getIcon().exists())
            {
                try{
                dao.uploadIcon(info);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Error in uploadIcon ",e);
            }
            }
            if (info.getHelpDoc() != null)
            {
                try {
					dao.uploadHelpDoc(info);
				}
                catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error in uploadHelpDoc/ScreenShot",e);
				}
            }
            // For internal apps a publish task is scheduled on the target account; that is the
            // owner's getOrigUserId account for private publishing, or the demo account otherwise.
            if(info.isInternal())
                {
                    Long toAccountZuid = info.getOwnerzuid();
                    toAccountZuid = getOrigUserId(toAccountZuid);
                    if(!info.isPrivatePublish()) toAccountZuid = Util.getDemoAccount();
                    String toAccountZuidStr = toAccountZuid+"";
                // The ApplicationBean is looked up for the target account id as a string, and the
                // agent token is passed along to the scheduled task.
                ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean", toAccountZuidStr);
                application.schedulePublishAppTask(info, toAccountZuid,getAgenttoken());
                // Records PUBLISHTOCLIENT as in process against appid, which is the new id on the
                // create path or the requested id on the update path.
                String[] propName = {"PUBLISHTOCLIENT"};
                String[] propValue = {"PUBLISH IN PROCESS"};
                    ApplicationDao appdao = ApplicationDao.getInstance();
                    appdao.addOrUpdateAppProperties(appid, propName, propValue);     
            }
            String args[] = new String[2];            
            // The link and the HTML-encoded app name fill the message placeholders; encoding keeps
            // a name containing markup from being rendered as HTML.
            args[0] = "/public/showAppInfo?canvasurl=" + info.getCanvasurl();
            args[1] = IAMEncoder.encodeHTML(info.getAppName());
            if(info.isPrivatePublish()){
                addActionMessage(getText("zc.app.publish.privatesuccessmsg", args));
            }
            else{
    			addActionMessage(getText("zc.app.publish.successmsg", args));
            }
			// The developer zone data is rebuilt so the result page can be shown directly; its
			// error result also turns publish into an error.
			String result = showDeveloperZone();
			if(result.equals("error")) return "error";
			else if(!isMarketplace()) return "showdeveloperzone";
			else return "shownewdeveloperzone";
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while publishingApp :",e);
			addActionMessage(getText("zc.app.publish.problemwhilepublish"));
            return "error";
        }
    }
    
    /**
     * Search application with the given parameters.
     */
    public String search()
    {
		String result = "searchresults";
		// The marketplace uses its own result, and a missing or "all" searchType clears the type
		// filter to -1.
		if(isMarketplace())
		{
			result = "newsearchresults";
			String searchType = request.getParameter("searchType");
			if(searchType == null || searchType.equalsIgnoreCase("all"))
			{
				info.setType(-1);
			}
		}
        resultType = SEARCH_APP;
        String qry = null;
        String[] fields = null;
        String appname = info.getAppName();        
        String ownername = info.getOwnername();
		appHeader = getText("zc.gallery.header");
        // Empty name and owner strings are turned into null before they reach the DAO.
        if(appname != null && appname.length() == 0)
        {
            info.setAppName(null);
        }
        if(ownername != null && ownername.length() == 0)
        {
            info.setOwnername(null);
        }
        // This tests the local copy taken before that step, so an empty app name still selects the
        // search-results header.
        if(appname != null) {
			appHeader = getText("zc.gallery.searchresults");
        }
        // pageNo defaults to -1 and limit to 10; a non-numeric value throws outside the try and is
        // not caught here.
        int pageNo = this.getParam("pageNo")!=null?Integer.parseInt(((String[])getParam("pageNo"))[0]):-1;
        int limit = this.getParam("limit")!=null?Integer.parseInt(((String[])getParam("limit"))[0]):10;
        int size = 0;
        int startIndex =0;
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            // Only a request without pageNo computes the total count and stores it in the model;
            // it starts at offset 0.
            if(pageNo==-1){
                size = dao.getAppCount(info.getAppName(),info.getCategory(),info.getOwnername(),info.getType());
                info.setCount(size);
            }
            else {
                // Offsets count from page 1: pageNo 3 with limit 10 gives startIndex 20.
                startIndex = (pageNo-1)*limit;
            }
            applications = dao.searchApp(info.getAppName(),info.getCategory(),info.getOwnername(),info.getType(),startIndex,limit);                
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error",e);
            // A failed search shows an empty list instead of an error page.
            applications = new ArrayList();
        }
        String[] fromwebsite = ActionContext.getContext().getParameters().get("website").getMultipleValues();
        // Any value for the website parameter selects the website variant of the results page.
        if(fromwebsite != null && fromwebsite.length>0)
        {
			return "website_searchresults";
        }
        return result;
    }
    
    /**
     * Adds the bound tags to the app named by canvas URL, passing both the actual app id and the
     * public record's APP_ID to AppPublish.
     */
    public String addTags()
    {
    	try
    	{
    		String tags = info.getTags();
    		// Null tags skip the update, yet SUCCESS is still reported.
    		if(tags != null)
    		{
				ApplicationDao dao = ApplicationDao.getInstance();
				AppPublish publish = AppPublish.getInstance();
				Row publicRow = dao.getPublicAppRow(info.getCanvasurl());
				Long appId = dao.getActualAppId(info.getCanvasurl());
				publish.addTags(tags,appId,(Long)publicRow.get("APP_ID"));
			}
    		setContent("<result>SUCCESS</result>");
    	}
    	catch(Exception e)
    	{
            LOGGER.log(Level.SEVERE, "Error",e);
			// The exception message is returned inside the error element.
			setContent("<error>"+e.getMessage()+"</error>");
    	}
    	return "htmlresponse";
    }
    
    
    /**
     * Used to show the publish application page.
     */
    public String showPublish()
    {
        // Prepares the publish form: an existing app is reloaded with its full details, and a new
        // one takes its name from the web app row with the default category.
        try{
            ApplicationDao dao = ApplicationDao.getInstance();
            if(info.getAppId()!=-1){
                // The reload is keyed on the bound owner zuid and callback URL; a null result
                // leaves the bound model in place.
                ApplicationInfo tmp = dao.getAppInfoFromDB(info.getOwnerzuid(), info.getCallbackUrl(),null, null, true, true, true, false, true);
                if(tmp!=null){
                    info = tmp;
                }
            }
            else
            {
                Row webapprow = dao.getWebAppRow(info.getCallbackUrl(), String.valueOf(getRemoteUserId()));
                info.setAppName((String)webapprow.get("APPLICATION_NAME"));
                info.setCategory(dao.getCategoryID("marketplace.category.products.others"));
            }
            // The flag is always reset from the request, and a missing parameter parses as false.
            if(Boolean.parseBoolean(request.getParameter("isPrivatePublish"))) info.setPrivatePublish(true);
            else info.setPrivatePublish(false);
            if(info.isPrivatePublish()){
                // Private publishing lists the active users of the owner's workspace, exposed
                // through setProperties for choosing clients.
                AppInstallation appInstall = AppInstallation.getInstance();
                HashMap activeUsersMap = appInstall.getMyWorkSpaceActiveUsers(info.getOwnerzuid().toString());
                setProperties(activeUsersMap);
            }
        }catch(Exception ex){
             // Errors are only logged; the form is shown with whatever data was gathered.
             LOGGER.log(Level.SEVERE, "Error",ex);
        }
        return "showpublishapp";        
    }
    
    public int getResultType()
    {
        return resultType;
    }

    /**
     * To delete the application.
     */
    public String delete()
    {
        // Deletes one of the caller's apps by callback URL, refusing apps marked global.
        try {
            Long ownerzuid = getRemoteUserId();
            String callbackUrl = info.getCallbackUrl();
            ApplicationDao dao = ApplicationDao.getInstance();
            ApplicationInfo tmp = dao.getAppInfoFromDB(ownerzuid,callbackUrl);
            if(tmp==null) {            
                throw new DataAccessException(getText("zc.app.nosuchapp"));                
            }
            info = tmp ;
            // A global app is a published one, and this check runs before any delete call.
            if(info.isGlobal())
            {
                throw new DataAccessException("Published application cannot be deleted.");
            }
            dao.delete(ownerzuid,callbackUrl);
            // The model is left pointing at no record, so later use of it does not reference the
            // removed app.
            info.setAppId(-1L);
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
			setContent("<error>"+e.getMessage()+"</error>");
        }		
	return "htmlresponse";
    }
    
    /**
     * Customize the application.
     * 
     * @return
     */
    public String customize()
    {
        // Loads the caller's app by callback URL, checks ownership, prepares it for editing with
        // the agent token and redirects into the app editor.
        String callbackurl = info.getCallbackUrl();
        Long userzuid = getRemoteUserId();
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            ApplicationInfo tmp = dao.getAppInfoFromDB(userzuid,callbackurl);
            if(tmp==null) {
                addActionMessage(getText("zc.home.nosuchapplicationexists")); 
                throw new DataAccessException("No such application exists ["+userzuid+"-"+callbackurl+"].");
            }
            if(!userzuid.equals(tmp.getOwnerzuid())) throw new DataAccessException("Not authorized user.");
            info = tmp ;
            dao.customize(info,getAgenttoken());
            // For canvas URL "myapp" the redirect goes to
            // "/platform/apps/myapp/?zc_showEditor=true".
            location = "/platform/apps/"+info.getCanvasurl()+"/?zc_showEditor=true";
            return "redirect";
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            return "error";
        }
    }
    
    /**
     * Creates a page app. If an application with the given canvas url already exists, 
     * adds a field error instead.
     * @return
     */
    public String createPage()
    {
        {
            // Creates a page app owned by the caller, rejecting a canvas URL that any existing app
            // row already uses.
            try {
                ApplicationDao dao = ApplicationDao.getInstance();
                info.setAboutPage("Page App");
                info.setInternal(true);
                // The uniqueness check looks up any app row with this CANVAS_URL, whoever owns it.
                Row row = dao.getAppRow("CANVAS_URL", info.getCanvasurl());
                if(row!=null){
                    addFieldError("canvasurl", "Already a application with this ZohoSpace url exists.");
                    return "error";
                }
                info.setOwnerzuid(getRemoteUserId());
                // Every page app starts with the fixed callback "indexpage", which also serves as
                // its creator app name.
                info.setCallbackUrl("indexpage");
                info.setCreatorAppName(info.getCallbackUrl());
                info.setStatus(1);
                info.setIsAdded(true);
                dao.createPageApp(info);
                // On success the browser is sent to the new app's canvas URL.
                location = "/platform/apps/"+info.getCanvasurl();
                return "redirect";
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error",e);
                return "error";
            }
        }
    }
    
    /**
     * Adds a page to the application being created from page editor. 
     * 
     * @return
     */
    public String addPage()
    {
        // The page name is read before the try, so a missing pageName parameter is not turned into
        // an error element here.
        String pageName = ((String[])getParam("pageName"))[0];
        long appId = info.getAppId();
        // The page body comes from the action's content value, and is stored with the page by
        // createPage.
        String pageContent= getContent();
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            ApplicationInfo tmp = dao.getAppInfoFromDB(getRemoteUserId(), new Long(appId));
            if(tmp==null)
                throw new DataAccessException("No such application exists ["+appId+"].");
            // Only the owner may add pages; others get "Not authorized user." in the error
            // element.
            if(!getRemoteUserId().equals(tmp.getOwnerzuid())) throw new DataAccessException("Not authorized user.");
            info = tmp ;
            dao.createPage(info, pageName, pageContent);
            // The model's callback URL is set to the new page name after the page is created.
            info.setCallbackUrl(pageName);
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    /**
     * Whether the page already exists 
     * @return
     */
    public String isPageExists()
    {
        // Answers YES unless isPageExists(long, String) reports that no page has that name in the
        // app.
        String result = "<result>YES</result>";
        long appId = info.getAppId();
        String pageName = ((String[])getParam("pageName"))[0];
        if(!isPageExists(appId,pageName))
            result = "<result>NO</result>";
        setContent(result);
        return "htmlresponse";
    }

    /**
     * Checks whether the given page app already exists if exists returns true else false. 
     * @param appId The id of the application edited in the page editor.
     * @param pageName The name of the page to be added.
     * @return
     */
    public boolean isPageExists(long appId,String pageName)
    {
        // A null page name and any lookup failure both count as "no page", so the result is true
        // only when APPLICATION_PAGES holds at least one row.
        if(pageName!=null)
        {
        	try
	        {
	            ApplicationDao dao = ApplicationDao.getInstance();
	            DataObject pageDO = dao.getPageInfo(appId, pageName);
	            if(pageDO.size("APPLICATION_PAGES")>0) {
					return true;
	            }
	        }
	        catch(Exception e) {
	            LOGGER.log(Level.SEVERE, "Error",e);
	        }
        }
        return false;
    }
    
    /**
     * Updates the page to the application being edited in page editor.
     *
     * @return the htmlresponse result; the content holds SUCCESS or the error message.
     */
    public String updatePage()
    {
        // The page is found by pageId when one is given, or else by canvas URL, page name and the
        // current user's id.
        String canvasUrl = info.getCanvasurl();
        String pageId = this.getParam("pageId")!=null?(((String[])getParam("pageId"))[0]):null;
        String pageName = this.getParam("pageName")!=null?(((String[])getParam("pageName"))[0]):null;
        
        String newPageName = this.getParam("newPageName")!=null?(((String[])getParam("newPageName"))[0]):null;
        // Only the presence of moveToTrash matters; its value is never read.
        boolean moveToTrash = this.getParam("moveToTrash")!=null;
        String pageContent= getContent();
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            DataObject dobj = null;
            if(pageId!=null && pageId.length()>0) dobj = dao.getAppInfoFromPage(new Long(pageId));
            else dobj = dao.getAppInfoFromPage(canvasUrl,pageName,getRemoteUserId().toString());
            // No APPLICATION_INFO row means the page does not exist, and nothing is changed.
            if(dobj.size("APPLICATION_INFO")==0)
                throw new DataAccessException("No such application page exists");
            info = ApplicationDao.getAppInfo(dobj.getRow("APPLICATION_INFO"));
            // Only the owner of the page's app may change it.
            if(!info.getOwnerzuid().equals(getRemoteUserId())) throw new DataAccessException("Not authorized user.");
            // The id is read back from the stored row, so the rename uses it even when the page
            // was found by name.
            pageId = dobj.getRow("APPLICATION_PAGES").get("PAGE_ID") + "";
            // A new name takes precedence and is refused if that name already exists in the app;
            // without one, the content is written to the file store unless moveToTrash was sent.
            if(newPageName!=null){                
                if(isPageExists(info.getAppId(),newPageName)){
                    throw new DataAccessException("Already a application page with this name exists.");
                }
                dao.renamePage(new Long(pageId), newPageName);
            }
            else if(!moveToTrash)
            {
                dao.createPageInFileStore(info.getOwnerzuid(), (String)dobj.getRow("APPLICATION_PAGES").get("FILEPATH"), pageContent);
            }
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    /**
     * 
     * Used to show the non-code application information. 
     */
	public String showWebAppInfo()
	{
	    // Shows a web app that is not yet a marketplace app, loaded by its web app id.
	    try {
			ApplicationDao dao = ApplicationDao.getInstance();
			// The owner name and web app id are kept before `info` is replaced, then written back
			// onto the loaded record.
			String ownername = info.getOwnername();
			Long webAppId = info.getWebAppId();
			info = dao.getWebAppInfo(info.getWebAppId());
    		if(info==null)
    		{
    			throw new DataAccessException(getText("zc.app.nosuchapp"));
    		}
			info.setAppId(webAppId);
    		info.setOwnername(ownername);
    		info.setOwnerzuid(getRemoteUserId());
            // This only ever turns private publishing on; without the parameter the loaded value
            // is kept.
            if(Boolean.parseBoolean(request.getParameter("isPrivatePublish"))) info.setPrivatePublish(true);
			try
			{
				ApplicationInfo tmp = dao.getAppInfoFromDB(info.getOwnerzuid(),info.getCallbackUrl());
				// When the caller already has an app for this callback URL with a status other
				// than 2, its id replaces the web app id on the model.
				if((tmp!=null) && (tmp.getStatus()!=2))
				{
					info.setAppId(tmp.getAppId());
				}
			}
			catch(Exception e)
			{
                // A failed lookup only keeps the web app id; the page is still shown.
                LOGGER.log(Level.SEVERE, "Error",e);
			}
			appHeader = info.getAppName();
			if(!isMarketplace()) return "showwebappinfo";
		    else return "shownewwebappinfo";
	    }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error",ex);
	        addActionMessage(getText("zc.home.nosuchapplicationexists"));
            return "error";
	    }
	}
	
    /**
     * Used to show the application information to the end user.
     */
    public String showAppInfo()
    {
        // The bound values are kept in locals for the fallback lookups and for the log line in the
        // catch.
        Long ownerzuid = info.getOwnerzuid();
        String callbackUrl = info.getCallbackUrl();
        String canvasurl = info.getCanvasurl();
        Long appId = info.getAppId();
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            // The lookup prefers the canvas URL, then owner plus callback URL, then owner plus app
            // id; with none of these the bound model is kept.
            if(canvasurl != null)
            {
                info = dao.getAppInfoFromDB(canvasurl,true);
                // When the app is found by canvas URL, the owner and callback URL are taken from
                // the stored record.
                ownerzuid = info.getOwnerzuid();
                callbackUrl = info.getCallbackUrl();
            } 
            else if(callbackUrl != null) 
            {
                Long origUserId = getOrigUserId(getRemoteUserId());
                // The caller's getOrigUserId id is exposed to the view only on the callback URL
                // path.
                request.setAttribute("remoteUserId", origUserId);
                info = dao.getAppInfoFromDB(ownerzuid, callbackUrl,true);
            }
            else if(appId.longValue()!=-1)
            {
                info = dao.getAppInfoFromDB(ownerzuid, appId,true);
            }
            if(info == null)
            {
                throw new DataAccessException(getText("zc.app.nosuchapp"));
            }
            // A non-global app is shown only to its users or its owner; anyone else gets the same
            // message as for a missing app.
            if(!info.isGlobal())
            {                    
                if (!dao.checkIsAppUser(getOrigUserId(getRemoteUserId()), info.getAppId()) &&
                    !(ownerzuid.equals(getOrigUserId(getRemoteUserId()))))                    
                      throw new DataAccessException(getText("zc.app.nosuchapp"));
                // Non-global apps are always presented as privately published.
                info.setPrivatePublish(true);
            }
            if(info.isPrivatePublish()){
                Patch patch = Patch.getInstance();
                // Patch availability is checked for the viewing user, and only for privately
                // published apps.
                boolean isPatchAvailable = patch.isPatchAvailable(getOrigUserId(getRemoteUserId()), info.getAppId());
                info.setPatchAvailable(isPatchAvailable);
            }                   
            appHeader = info.getAppName();
            String appTags = info.getTags();
            String appDesc = info.getSimpleDescription();
            String showInstallApp = request.getParameter("showInstallApp");
            String installMarketApp = request.getParameter("installMarketPlaceApp");
            String showScreenShot = request.getParameter("showScreenShot");
            String isFrom = request.getParameter("from");
            String packageId = request.getParameter("packageId");
            String scheduleId = request.getParameter("scheduleId");
            String loginUserEmail = AppCreatorUtil.getLoginUserEmail();
            if(scheduleId != null)
            {
            	request.setAttribute("scheduleId", scheduleId);
            }
            if(packageId != null)
            {
            	request.setAttribute("packageId", packageId);
            }
            request.setAttribute("loginUserEmailId", loginUserEmail);
            request.setAttribute("applicationName", info.getAppName());
            setKeywords(appTags);
            setMetaDescription(appDesc);
            // The marketplace view returns here, before the login redirects and the install
            // handling below.
            if(isMarketplace()) return "shownewappinfo";
            // A visitor with no remote user who arrives from the marketplace link is sent to its
            // login page, named by the callbackUrl request attribute.
            if( (getRemoteUserId() == null) && (isFrom != null) && isFrom.equalsIgnoreCase("zohomarketplace") )
            {
            	String requestAppName = request.getAttribute("callbackUrl").toString();
            	location = "/platform/public/zohomarketplacelogin?applinkname="+requestAppName;
        		return "redirect";	
            }
    		else if( (getRemoteUserId() == null) && (showInstallApp != null) && showInstallApp.equalsIgnoreCase("true") )
    		{        		
    			String screenName = AppCreatorUtil.getScreenNameFromZuid(ownerzuid);
    			// The service URL returns the user to this page with showInstallApp=true, and it
    			// is URL-encoded so its own query string survives inside the login URL.
    			String serviceUrl = "/public/showAppInfo?ownername="+screenName+"&callbackUrl="+callbackUrl+"&showInstallApp=true";
    			location = "/platform/buyers/login?serviceurl=" + URLEncoder.encode(serviceUrl, "UTF-8"); 
            	return "redirect";
            }
            // Called for its side effects: it reloads `info` and may change its license type; its
            // result name is ignored.
            showInstallAppConfirmation();
    		if(showScreenShot != null && showScreenShot.equalsIgnoreCase("true"))
    		{
    			Map scrShotMap = getScreenShots();
    			// The first key of the screenshot map is used as the document id for the preview
    			// image.
    			if(!scrShotMap.keySet().isEmpty())
    			{
    				Object docId = scrShotMap.keySet().toArray()[0];
    				request.setAttribute("scrShotImgsrc", "/platform/public/displayHelpDoc?ownername="+info.getOwnername()+"&DocId="+docId);
    			}
    		}
    		if(installMarketApp != null && installMarketApp.equalsIgnoreCase("true"))
    		{
    			// Installing looks for an app with the same callback URL in the space that this
    			// admin owns; if one exists the user is sent straight to it.
    			Long spaceId = SpaceUtil.getSpaceIdForAdminZuid(getRemoteUserId());
    			ApplicationInfo appinfo = dao.getAppInfoFromDB(spaceId, info.getCallbackUrl());
    			if(appinfo != null)
    			{
    				location = AppCreatorUtil.getServerPrefix(request) + "/" + appinfo.getOwnername() + "/" + appinfo.getCallbackUrl() + "#";
    				return "redirect";
    			}
    			else
    			{
    				// No installed copy exists yet, so the liveRedirection result handles the
    				// install.
    				return "liveRedirection";
    			}
    		}
            showDeveloperInfo();
            // Run for its side effects on the model and properties before the page is rendered;
            // its result name is ignored.
            this.showPublish();
            // The applyPatch parameter is matched against these literal strings, and each one maps
            // to a Patch type.
            if("@com.adventnet.zoho.platform.dao.Patch@COPY_APP_DATA".equals(request.getParameter("applyPatch")))applyPatch(Patch.COPY_APP_DATA);
            else if("@com.adventnet.zoho.platform.dao.Patch@INSTALLED_APP".equals(request.getParameter("applyPatch")))applyPatch(Patch.INSTALLED_APP);
            return "showappinfo";
        }
        catch (Exception e)
        {
            // The log uses the values captured before the lookups, since `info` may be null or
            // replaced by now.
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in showing info (ownerzuid) : " + ownerzuid + " (callbackUrl) : " + callbackUrl + " (canvasurl) " + canvasurl, e);
			addActionMessage( getText("zc.home.nosuchapplicationexists") );
			return "error";
        }
    }
    
    /**
     * Fills the marketplace login page for one of a fixed set of apps, keyed by the applinkname
     * parameter.
     */
    public String zohomarketplacelogin() throws Exception
    {    	    	
    	try 
		{
    		// Maps each app link name to its title, description and logo path; adding an entry
    		// here makes another app available on this login page.
    		JSONObject zohomarketplcobj = new JSONObject("{'order-management' : {'appTitle' : 'Order Management','appDescription' : 'Follow your orders','appLogo' : '/userhome/common/images/order-mgmt.jpg'},'it-asset-tracker' : {'appTitle' : 'IT Asset Tracker','appDescription' : 'Track your technology','appLogo' : '/userhome/common/images/it-assest-mgmt.jpg'},'event-management' : {'appTitle' : 'Event Management','appDescription' : 'Organize your events','appLogo' : '/userhome/common/images/Event-Management.jpg'},'course-planner' : {'appTitle' : 'Course Planner','appDescription' : 'Schedule your courses','appLogo' : '/userhome/common/images/Course-Management.jpg'},'expenses' : {'appTitle' : 'Expenses','appDescription' : 'Watch your expenses','appLogo' : '/userhome/common/images/Expense-Management.jpg'},'volunteer-portal' : {'appTitle' : 'Volunteer Portal','appDescription' : 'Manage your volunteers','appLogo' : '/userhome/common/images/Volunteer-Management.jpg'},'restaurants' : {'appTitle' : 'Restaurants','appDescription' : 'Manage your restaurant','appLogo' : '/userhome/common/images/Hotel-Management.jpg'},'fleet-hub' : {'appTitle' : 'Fleet Hub','appDescription' : 'Track your vehicles','appLogo' : '/userhome/common/images/Fleet-Management.jpg' },'real-estate-management' : {'appTitle' : 'Real Estate Management','appDescription' : 'Sell your properties','appLogo' : '/userhome/common/images/Real-Estate-Management.jpg'},'logistics-management' : {'appTitle' : 'Logistics Management','appDescription' : 'Automate every move','appLogo' : '/userhome/common/images/Logistics-Management.jpg'},'donor-management' : {'appTitle' : 'Donor Management','appDescription' : 'Know your donors','appLogo' : '/userhome/common/images/Donor-Management.jpg'},'generic-application-for-education' : {'appTitle' : 'Education Management','appDescription' : 'Education made manageable','appLogo' : '/userhome/common/images/Education-Management.jpg'}}");
    		String requestAppName = request.getParameter("applinkname").toString();
    		// An unknown or missing link name throws before any attribute is set; the catch logs
    		// it and the page still renders.
    		JSONObject requestAppObj = (JSONObject) zohomarketplcobj.get(requestAppName);
    		request.setAttribute("accountsUrl", PropertiesUtil.ZCProperties.getHttpsServiceUrl("iamurl") + "/");
            request.setAttribute("creatorUrl",DataModelConstants.CREATORURL.replace("http://", "https://"));
        	request.setAttribute("appLogo",requestAppObj.get("appLogo"));
        	request.setAttribute("appTitle",requestAppObj.get("appTitle"));
        	request.setAttribute("appDescription",requestAppObj.get("appDescription"));
        	request.setAttribute("requestAppName", requestAppName);
		}
    	catch(Exception e)
		{
    		LOGGER.log(Level.SEVERE, "Error",e);
		}
    	return "success";    	
    }
    
    public String showInstallAppConfirmation()
    {
    	// Needs a logged-in user and a record loaded by initInfoForConfirmation, which replaces
    	// `info`.
    	if( (getRemoteUserId() == null) || !initInfoForConfirmation())
    	{
    		return "error";
    	}
    	else
    	{
          try {
			ApplicationDao dao = ApplicationDao.getInstance();
			// a paid app is shown as installable when it has an evaluation period or an upgrade request exists
			if(info.getLicenseType()==2)
			{
				// A type-2 app is shown as type 1 when it has an evaluation period, or when
				// getInstallationRequest returns a non-empty result; this only changes the
				// in-memory model for the view.
				if(info.getEvaluationPeriod()>0)
				{
					info.setLicenseType(1);
				}
				else
				{
					DataObject dobj = dao.getInstallationRequest(info.getAppId(), getOrigUserId(getRemoteUserId()), 2);
					if(!dobj.isEmpty())
					{
						info.setLicenseType(1);
					}
				}
			}
			return "showInstallAppConfirmation";
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
			return "error";
		}
    	}
    }
    
    /**
     * Checks whether a patch of the given Patch type applies to the bound app for the current
     * user, schedules it if so, and reports the outcome through setProperties.
     */
    public String applyPatch(int type)
    {
        HashMap props = new HashMap();
        // isError starts false and is switched to true only by the catch.
        props.put("isError", false);
        boolean isPatchAvailable = false;
        Long userzuid = getRemoteUserId();
        Long appId = info.getAppId();
        try
        {
            Patch patch = Patch.getInstance();
            String callbackUrl = null;
            if(type==Patch.COPY_APP_DATA){
                // For copied app data, the patch exists only if an OLD_APP_INFO row is present;
                // the new app's row then supplies its name and callback URL.
                DataObject dobj = patch.getOldCallbackUrlDO(userzuid, appId);
                Row appInfoRow = dobj.getRow("OLD_APP_INFO");
                if(appInfoRow!=null){
                    Row newAppRow = dobj.getRow("NEW_APP_INFO");
                    props.put("isPatchAvailable", true);
                    props.put("oldAppName", dobj.getValue("OLD_APP_INFO", "APP_NAME", (Row)null));
                    props.put("newAppName", newAppRow.get("APP_NAME"));
                    callbackUrl = (String)newAppRow.get("CALLBACK_URL");
                    isPatchAvailable = true;
                }
            }
            else if(type==Patch.INSTALLED_APP){
                // For installed apps, the DAO returns the app row only when a patch exists.
                Row appInfoRow = patch.getAppRowIfPatchExists(userzuid, appId);
                if(appInfoRow!=null){
                    callbackUrl = (String)appInfoRow.get("CALLBACK_URL");
                    props.put("appName", (String)appInfoRow.get("APP_NAME"));
                    isPatchAvailable = true;
                }
            }
            else if(type==Patch.PRODUCTION_APP)
            {
                // Production patches are always treated as available, with no lookup.
                isPatchAvailable = true;
            }
            if(isPatchAvailable){
                ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean");
                Long taskId = application.scheduleApplyPatch(getRemoteUserId(), appId, type);
                // A task id of -1 is treated as a scheduling failure and sent to the catch.
                if(taskId==-1) throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the applyPatch task.");
                props.put("taskId", taskId);
                props.put("callbackUrl", callbackUrl);
            }
            props.put("type", type);
        }catch(Exception ex){
             LOGGER.log(Level.SEVERE, "Error",ex);
             props.put("isError", true);
        }
        // Written after the try so the key is present in every case; a scheduling failure leaves
        // it true alongside isError true.
        props.put("isPatchAvailable", isPatchAvailable);
        this.setProperties(props);
        return "success";
    }
    
	private boolean initInfoForConfirmation()
	{
		try
		{
			ApplicationDao dao = ApplicationDao.getInstance();
			// Replaces the model with the record found by the bound owner zuid and callback URL;
			// on failure `info` may be left null.
			info = dao.getAppInfoFromDB(info.getOwnerzuid(), info.getCallbackUrl(),null, null, false, false, false,true,true);
			if(info == null)
	    	{
				addActionMessage( getText("zc.home.nosuchapplicationexists") );
				return false;
	    	}
			// The owner viewing their own app gets isAdded set, so the view treats it as already
			// added.
			if(info.getOwnerzuid().equals(getRemoteUserId()))
			{
				info.setIsAdded(true);
			}
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
			return false;
		}
		return true;
	}
	 
    public String showMyProfile()
    {
    	// Always shows the caller's own profile, outside the developer zone.
    	info.setOwnerzuid(getRemoteUserId());
		return showDeveloperInfo(false);
    }

	public String showDeveloperInfo()
	{
		// The NiceUrlPatten request attribute must hold a Map; an owner name found in it redirects
		// to the mapped location instead.
		String geturi=request.getParameter("ownername");
		Map niceurlmap = (Map) request.getAttribute("NiceUrlPatten");
		String matchingurl = (String) niceurlmap.get(geturi);
		if(matchingurl!=null)
		{
			location=matchingurl;
		}
		else
		{
			if(info.getOwnerzuid()==null && info.getOwnername()!=null)
			{
				try
				{
					// A numeric owner name is taken as the owner's zuid; any other name leaves the
					// zuid unset.
					info.setOwnerzuid(Long.parseLong(info.getOwnername()));
				}catch(NumberFormatException ne){
					// owner name is not a numeric zuid
				}
			}
			// A user viewing their own profile is redirected to myProfile in the marketplace;
			// otherwise the namespace and action name are switched for the view.
			if(info.getOwnerzuid()!=null && info.getOwnerzuid().equals(getRemoteUserId()))
			{
				if(isMarketplace()) {
					location = "/platform/buyers/myProfile";
					return "redirect";
				}
				setNamespace("/showDeveloperInfo");
				setActionName("shownewdeveloperinfo");
			}
			return showDeveloperInfo(false);
		}
		return "redirect";
	}

    public String showDeveloperInfo(boolean isDeveloperZone)
    {
        try{
            
            HashMap props = new HashMap();
            ApplicationDao dao = ApplicationDao.getInstance();
            // With no owner zuid, the owner is taken from the app named by the bound app id.
            if(info.getOwnerzuid()==null && info.getAppId()!=-1)
            {
            	Long appid = info.getAppId();
            	ApplicationInfo tmp = dao.getAppInfo(appid);
            	if(tmp==null) throw new DataAccessException("No such developer exists ["+appid+"].");
            	info.setOwnerzuid(tmp.getOwnerzuid());
            }
            if(info.getOwnerzuid()==null) throw new DataAccessException("No such developer exists.");
            
            Long zuid = info.getOwnerzuid();
            String ownername = Util.getScreenName(zuid);
            // isOwner compares the profile's zuid with the caller's remote user id, not the
            // getOrigUserId id.
            props.put("isOwner", zuid.equals(getRemoteUserId()));
            props.put("zuid",zuid);
            props.put("ownername",ownername);
		Boolean setProfile = true;
		PublicUserMetaManagerBean publicUserMetaManager = PublicUserMetaManagerBeanImpl.getInstance();
		ZCUsers pUser = publicUserMetaManager.getZCUsersByZuid(zuid);
		// The profile is skipped only when the user record is missing or invalid and the user has
		// no default workspace either.
		if (pUser == null || (pUser!=null && !pUser.isObjectValid())) {
		if(SpaceUtil.getDefaultWorkspace(zuid) == null)
		{
			setProfile = false;
		}
		}
		if(setProfile) {			
			// The same props map is handed to setProfile, so whatever it adds is published by
			// setProperties below; the flag is true only outside the developer zone and for a
			// logged-in viewer.
			dao.setProfile(props,!isDeveloperZone && this.getRemoteUserId()!=null);
		}
            appHeader = getText("zc.developer.userprofile",ownername);
            resultType = SEARCH_APP;
            try
            {
                // Lists up to 100 of this owner's popular apps from offset 0; a failure leaves the
                // list as it was and the profile still renders.
                applications = dao.getPopularApps(null, -1L, zuid, -1, 0 ,100 ,false);
            }catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error",e);
            }
            setProperties(props);
            request.setAttribute("isDeveloperProfile", true);
            if(!isMarketplace()) return "showdeveloperinfo";
            else return "shownewdeveloperinfo";
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error",ex);
	        addActionMessage(getText("zc.developer.nosuchuserexists"));
	        return "error";
	    }
        
    }
    
    public String showSimpleDeveloperInfo()
    {
            // The profile result name is ignored, so this always returns the simple view, even
            // after an error.
            showDeveloperInfo(false);
            return "showsimpledeveloperinfo";
    }

    public String showDeveloperZone()
    {
    	// The developer zone is always the caller's own, loaded through showDeveloperInfo(true).
    	info.setOwnerzuid(getRemoteUserId());
    	String result = showDeveloperInfo(true);
    	if(result.equals("error")) return "error";
    	// This is the map that showDeveloperInfo(boolean) just published, and the flags below are
    	// added to it.
    	HashMap props = this.getProperties();
    	boolean showPublishedApps	= false;
    	boolean showPrivatePublishedApps = false;
        boolean showUnPublishedApps	= false;
        boolean showInstalledApps	= false;
        boolean showAppRequests = false;
		boolean showUnapprovedApps = false;
    	try
    	{
            Long origUserId = getOrigUserId(getRemoteUserId());            
    		ApplicationDao dao = ApplicationDao.getInstance();
            // With no web apps at all, every flag stays false except the app-request check below.
            if (!dao.isWebAppsEmpty()){
                // isDeveloper is not put by this class; a missing value fails on unboxing, and
                // this catch returns error.
                if ((Boolean) props.get("isDeveloper") || dao.getMyCustomers(getOrigUserId(getRemoteUserId())).size()>0) {
                    if(dao.hasPublishedApps(String.valueOf(origUserId)))
                    {
                        showPublishedApps = true;
                    }
    				if(dao.hasPrivatePublishedApps(String.valueOf(origUserId)))
                    {
                        showPrivatePublishedApps = true;
                    }
                    if(dao.hasUnPublishedApps(origUserId))
                    {
                        showUnPublishedApps = true;
                    }

					// In the marketplace the unapproved section is shown whether or not any
					// unapproved apps exist.
					if(dao.hasUnapprovedApps(String.valueOf(origUserId)) || isMarketplace())
					{
						showUnapprovedApps = true;
					}
                }
    
                // Installed apps and pending requests are checked for every user, developer or
                // not.
                if(dao.hasInstalledApps(origUserId))
                {
                    showInstalledApps = true;
                }
    
    			int pendingAppRequestSize = dao.getPendingAppRequests(origUserId).size();
    			if(pendingAppRequestSize>0)
    			{
                    showAppRequests = true;
    			}
            }
            // When no pending requests were found, the user's own requests can still turn the
            // requests section on.
            if(!showAppRequests)
            {
                int myAppRequestsSize = dao.getMyAppRequests(origUserId).size();
                if(myAppRequestsSize>0)
                {
                    showAppRequests = true;
                }
            }
    	}
    	catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
			return "error";
		}
    	props.put("showPublishedApps", showPublishedApps);
		props.put("showPrivatePublishedApps", showPrivatePublishedApps);
		props.put("showUnapprovedApps",showUnapprovedApps);
    	props.put("showUnPublishedApps", showUnPublishedApps);
    	props.put("showInstalledApps", showInstalledApps);
    	props.put("showAppRequests", showAppRequests);
    	// This replaces the owner name set by showDeveloperInfo with the name from
    	// getOrigUserName.
    	props.put("ownername", getOrigUserName(getRemoteUserId()));
    	props.put("zcUrl",DataModelConstants.CREATORURL);
    	this.setProperties(props);
    	try
    	{
    		ApplicationDao dao = ApplicationDao.getInstance();
    		// Developers get the pending requests for their apps as the main list, and others get
    		// their own requests.
    		if(((Boolean)props.get("isDeveloper")))
			{
                applications = dao.getPendingAppRequests(getOrigUserId(getRemoteUserId()));
			}
            else
            {
                applications = dao.getMyAppRequests(getOrigUserId(getRemoteUserId()));
            }
			// Customers and users are loaded into their fields for the zone view; a failure here
			// is only logged.
			showMyCustomers();
			showMyUsers();
    	}
    	catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
		}
		// The fullpage parameter switches to the full-page view, or to the new developer zone in
		// the marketplace.
		if((ActionContext.getContext().getParameters().get("fullpage").isDefined())) 
		{
			 if(isMarketplace()) return "shownewdeveloperzone";
			 else return "showdeveloperzone_fullpage";
		}
    	return "showdeveloperzone";
    }
    
    public String addReviews()
    {
        try
        {    
            String canvasUrl = info.getCanvasurl();
            ApplicationDao dao = ApplicationDao.getInstance();
            // The review is stored against the actual app row behind the canvas URL, using that
            // row's owner.
            Row appRow = dao.getActualAppRow(canvasUrl);
            
            if (appRow == null) throw new DataAccessException(getText("zc.app.nosuchapp"));
            
            long appid = ((Long)appRow.get("APP_ID")).longValue();
    		Long ownerzuid = (Long)appRow.get("OWNER_ZUID");
            Long reviewer_zuid = getRemoteUserId();
            String reviewer = getRemoteUserName();
            String reviewtitle = info.getReviewTitle();
            String reviewcomment = info.getReviewComment();
            // The reviewer id and name come from the logged-in user, and the title and comment
            // from the bound model.
            dao.addReview(appid,ownerzuid,reviewer,reviewer_zuid,reviewtitle,reviewcomment);
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    
    public String reviews()
    {
        // Starts empty, so a failed lookup still renders the page with no reviews.
        ArrayList<HashMap> reviews = new ArrayList<HashMap>();
        
        try
        {
            String canvasUrl = info.getCanvasurl();
            ApplicationDao dao = ApplicationDao.getInstance();
            Row appRow = dao.getActualAppRow(canvasUrl);
            
            if (appRow == null) throw new DataAccessException(getText("zc.app.nosuchapp"));
            long appId = ((Long)appRow.get("APP_ID")).longValue();
            Long ownerzuid = (Long)appRow.get("OWNER_ZUID");
            // The owner is copied onto the model so the view can use it alongside the reviews.
            info.setOwnerzuid(ownerzuid);
            reviews = dao.getReviews(ownerzuid, appId);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
        }
        info.setReviews(reviews);
        return "success";
    }
    
    public List getSimilarApplications()
    {
        // Loaded once per action instance for the bound app id.
        if(similarApplications == null)
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            similarApplications = dao.getSimilarApplications(info.getAppId());
        }
        return similarApplications;
    }
    
    public String rate()
    {
        try
        {
        	// Records the caller's rating on the actual app, then recomputes the average and
        	// writes it, rounded to half steps, to the public record.
        	ApplicationDao dao = ApplicationDao.getInstance();
            String canvasUrl = info.getCanvasurl();
        	DataObject pubDobj = dao.getPublicAppDO(canvasUrl);
            Row pubRow = pubDobj.getRow("APPLICATION_INFO"); 
            // The actual app row is derived from the public row; ratings are saved against both
            // ids.
            Row appRow = dao.getActualAppRow(pubRow);
            
            if (appRow == null) throw new DataAccessException(getText("zc.app.nosuchapp"));
            
            long appId = ((Long)appRow.get("APP_ID")).longValue();
            long pubAppId = ((Long)pubRow.get("APP_ID")).longValue();
            Long ownerzuid = (Long)appRow.get("OWNER_ZUID");
            String ratedBy = getRemoteUserName();
            // The rating is cast to int, so any fractional part is dropped before storing.
            dao.setRating((int)info.getRating(), ratedBy, getRemoteUserId(), ownerzuid, appId, pubAppId);
            ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuid+"");
            float rating = application.getRating(appId);
            float roundValue = new Float(Math.round(rating));
            // Averages snap to half steps: 3.7 rounds to 4 and is within 0.5, giving 4.0; 3.2
            // rounds to 3 and lies above it, giving 3.5; 3.5 rounds to 4 but is not within 0.5, so
            // it stays 3.5.
            if(rating<roundValue){
                if((roundValue-rating)<0.5) rating = roundValue;
            }
            else if(rating>roundValue){
                rating = roundValue+0.5f;
            }
            pubRow.set("AVG_RATING", rating);
            pubDobj.updateRow(pubRow);
            // The updated AVG_RATING is persisted through the "Public" persistence.
            AppCreatorUtil.getPersistence("Public").update(pubDobj);
            setContent("<result>SUCCESS</result>");
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    /**
     * 
     * @return the public applications created by the given owner.
     */
    public List getPublicApps()
    {
        // Loaded once; a failure is only logged and leaves null, so a later call tries again.
        if(publicApplications == null)
       {
            try
            {
                Long ownerZUID = info.getOwnerzuid();
                // The demo account returns an empty list that is not cached.
                if(Util.isDemoAccount(ownerZUID)) return Collections.EMPTY_LIST;
                // Sort column defaults to createdDate and the order to descending.
                String sortBy = this.getParam("sortBy")!=null?(((String[])getParam("sortBy"))[0]):"createdDate";
                boolean isAsc = this.getParam("isAsc")!=null?Boolean.valueOf(((String[])getParam("isAsc"))[0]):false;
                ApplicationDao dao = ApplicationDao.getInstance();
                publicApplications = dao.getPublicApps(ownerZUID,getRemoteUserId(),sortBy,isAsc);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error",e);
            }
        }
        return publicApplications;
    }
    

    public ArrayList getPopularApplications(){
        if(popularApplications ==null){
	            try{
	            // Paging works as in search: no pageNo means offset 0 plus a fresh count, and
	            // pageNo 2 with limit 10 gives offset 10.
	            int pageNo = this.getParam("pageNo")!=null?Integer.parseInt(((String[])getParam("pageNo"))[0]):-1;
	            int limit = this.getParam("limit")!=null?Integer.parseInt(((String[])getParam("limit"))[0]):10;
                boolean nolimit = this.getParam("nolimit")!=null?Boolean.valueOf(((String[])getParam("nolimit"))[0]):false;
                int startIndex =0;
	            if(pageNo!=-1) {
                    startIndex  = (pageNo-1)*limit;
                }
                ApplicationDao dao = ApplicationDao.getInstance();
                // Both branches ask the DAO for type 2.
                int type = 2;
                // An owner name selects that owner's apps, which are queried by the model's owner
                // zuid.
                if(info.getOwnername()!=null){
                    Long zuid = info.getOwnerzuid();
                    if(pageNo==-1){
                        int size = dao.getAppCount(null,-1L,zuid,type);
                        info.setCount(size);
                    }
                    // nolimit fetches as many rows as the model's count; that count is refreshed
                    // only when no pageNo was sent.
                    if(nolimit) limit = info.getCount();
                    popularApplications = dao.getPopularApps(null,-1L,zuid,type,startIndex,limit,false);
                     boolean fromDeveloperZone = this.getParam("fromDeveloperZone")!=null?Boolean.valueOf(((String[])getParam("fromDeveloperZone"))[0]):false;
                     // Only the owner, viewing from the developer zone, gets updateAppStatus run
                     // on the fetched list.
                     if(fromDeveloperZone && info.getOwnerzuid().equals(this.getRemoteUserId())){
                         dao.updateAppStatus(popularApplications);
                     }
                }
                else{
                 if(pageNo==-1){
                     int size = dao.getAppCount(null,-1L,null,type);
                    info.setCount(size);
}
	                // Without an owner name, the overload taking type, offset and limit supplies
	                // the popular apps.
	                popularApplications = dao.getPopularApps(type,startIndex,limit);
                }
            }catch(Exception e){
	                LOGGER.log(Level.SEVERE, "Error",e);
	                popularApplications = new ArrayList();
	            }
        }
        return popularApplications;
    }

    public ArrayList getRecentApplications()
	{
	if(recentApplications ==null)
	{
		try
		{
		int pageNo = this.getParam("pageNo")!=null?Integer.parseInt(((String[])getParam("pageNo"))[0]):-1;
		int limit = this.getParam("limit")!=null?Integer.parseInt(((String[])getParam("limit"))[0]):10;
		int startIndex =0;
		if(pageNo!=-1) {
			startIndex  = (pageNo-1)*limit;
		}
		ApplicationDao dao = ApplicationDao.getInstance();
		// With an owner name, that owner's published applications are listed and paging is
		// ignored; only nolimit is passed.
		if(info.getOwnername()!=null)
		{
			boolean nolimit = this.getParam("nolimit")!=null?Boolean.valueOf(((String[])getParam("nolimit"))[0]):false;
			recentApplications = dao.getPublishedApplications(info.getOwnerzuid(), nolimit);
		}
		else
		{
		int type = 2;
		 if(pageNo==-1){
			 int size = dao.getAppCount(null,-1L,null,type);
			info.setCount(size);
}
// Without an owner name, recent apps of type 2 use the computed offset and limit.
recentApplications = dao.getRecentApps(type,startIndex,limit);
		}
		}catch(Exception e)
		{
		LOGGER.log(Level.SEVERE, "Error",e);
		recentApplications = new ArrayList();
		}
	}
	return recentApplications;
	}

    public String showHomeHelp(){
            try {
                ApplicationDao dao = ApplicationDao.getInstance();
                // Stores the per-user HIDE_HOME_HELP property as "false", and hideHomeHelp stores
                // "true".
                dao.addOrUpdateProperty(this.getRemoteUserId(), "HIDE_HOME_HELP", "false");
                setContent("<result>SUCCESS</result>");
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Error",ex);
                setContent("<error>"+ex.getMessage()+"</error>");
            }
            return "htmlresponse";
        }
    
    public String hideHomeHelp(){
        try {
            ApplicationDao dao = ApplicationDao.getInstance();
            dao.addOrUpdateProperty(this.getRemoteUserId(), "HIDE_HOME_HELP", "true");
            setContent("<result>SUCCESS</result>");
        }catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Error",ex);
                setContent("<error>"+ex.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    /**
     * To upload the application logo .
     * 
     * @return
     * @throws Exception
     */
    public String uploadLogo() throws Exception
    {
        try
        {          
            ApplicationDao dao = ApplicationDao.getInstance();
            // The logo is stored for the caller's app with this canvas URL; the redirect then
            // tells the upload page it succeeded.
            dao.uploadLogo(getRemoteUserId(),info.getCanvasurl(),info.getLogo());
            location = "/platform/jsp/includes/uploadLogo.jsp?success=true&canvasurl="+info.getCanvasurl();
            return "redirect";
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            return "error";
        }
    }
    
    /**
     * Upload the help doc and the screenshots.
     * 
     * @return
     * @throws Exception
     */
    public String uploadHelpDoc() throws Exception
    {
        try
        {          
            ApplicationDao dao = ApplicationDao.getInstance();
            // The owner is forced to the caller before the upload, so a bound owner zuid is never
            // used.
            info.setOwnerzuid(getRemoteUserId());
            dao.uploadHelpDoc(info);
            location = "/platform/public/showAppInfo?canvasurl="+info.getCanvasurl();
            return "redirect";
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            return "error";
        }
    }
    
    /**
     * To delete the help doc and the screen shots
     * 
     * @return
     * @throws Exception
     */
    public String deleteHelpDoc() throws Exception
    {
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            // A missing or non-numeric docId throws inside the try and is reported in the error
            // element.
            dao.deleteHelpDoc(getRemoteUserId(),new Long(((String[])getParam("docId"))[0]));
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }    
        return "htmlresponse";
    }
    
    /**
     * Remove the application from the market place.
     * 
     * @return
     * @throws Exception
     */
    public String removeAppFromGallery() throws Exception
    {
        try{ 
            String canvasUrl = request.getParameter("canvasurl");
            ApplicationDao dao = ApplicationDao.getInstance();
            // The app is loaded by the canvasurl request parameter and removed using the caller's
            // getOrigUserId id.
            info = dao.getAppInfoFromDB(canvasUrl);
            dao.removeFromGallery(getOrigUserId(getRemoteUserId()),info);
            String successMsg = getText("zc.app.removegallerysuccessmsg",new String[]{info.getAppName()});
            setContent("<result>SUCCESS</result><successmsg>"+successMsg+"</successmsg>");
            return "htmlresponse";
        }
        catch (Exception e) {
            String failureMsg = "Problem while removing the application test from marketplace.";
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error><failuremsg>"+failureMsg+"</failuremsg>");
            // Unlike the other XML replies, a failure here returns the error result rather than
            // htmlresponse.
            return "error";
        }    
    }
    
    public Properties getLogoProps(){
        Long userzuid = info.getOwnerzuid();
        // Falls back to the caller when the model has no owner, then delegates to the overload
        // taking a zuid.
        if(userzuid==null) userzuid = getRemoteUserId();
        return this.getLogoProps(userzuid);
    }
	public String showMyUsers() throws Exception
	{
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            // Loaded for the getOrigUserId account; a failure leaves myUsers as it was.
            myUsers = dao.getMyUsers(getOrigUserId(getRemoteUserId()));
        }catch(Exception  ex)
        {
            LOGGER.log(Level.SEVERE, "Error",ex);
        }  
		return "showmyusers";
	}	
	
	public ArrayList getMyUsers() throws Exception
	{
		return myUsers;
	}
    
	public String showMyCustomers() throws Exception
	{
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            // With an id from getOrigUserId that user's customers are loaded, and without one the
            // no-argument DAO call is used.
            if(getOrigUserId(getRemoteUserId()) != null)
            {
                myCustomers = dao.getMyCustomers(getOrigUserId(getRemoteUserId()));
            }
            else
            {
                myCustomers = dao.getMyCustomers();
            }
        }catch(Exception  ex)
        {
            LOGGER.log(Level.SEVERE, "Error",ex);
        }  
		return "showmycustomers";
	}	
	
	public ArrayList getMyCustomers() throws Exception
	{
		return myCustomers;
	}	

    /**
     * To send the application url to friends.
     * 
     * @return
     * @throws Exception
     */
    public String inviteFriends() throws Exception
    {
        try
        {
            // appName is placed into the link as the canvas URL, after the request's scheme and
            // host.
            String appName = ((String[])getParam("appName"))[0];
            String[] toAddresses = ((String[])getParam("toAddresses"));
            String message = this.getParam("message")!=null?((String[])getParam("message"))[0]:null;
            String subject = this.getParam("subject")!=null?((String[])getParam("subject"))[0]:null;
            String appUrl = request.getScheme() + "://" + request.getServerName();
            appUrl += "/public/showAppInfo?canvasurl="+appName;
            // A blank or missing message is replaced by the app link.
            if(message==null || message.trim().length()==0) message = appUrl;
            for(int i=0;i<toAddresses.length;i++){
                if(toAddresses[i].matches(".+@.+\\.[a-z]+")){
                    SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY, toAddresses[i], subject, message, "TEXT","Notification", null, "", "",false);
                    setContent("<result>SUCCESS</result>");
                }
            }
        }catch (Exception e) {        
            LOGGER.log(Level.SEVERE, "Error",e);
            setContent("<error>"+e.getMessage()+"</error>");
        }
        return "htmlresponse";
    }
    
    /**
     * Converts the current user to a developer.
     * 
     * @return
     */
    public String makeDeveloper()
    {
		try{
        	Long ownerZUID = getRemoteUserId();
	        String screenName = getRemoteUserName();
	        ApplicationDao dao = ApplicationDao.getInstance();	        
	        // Marks the caller as a developer, then rebuilds the developer zone so the page shows
	        // the new state.
	        dao.makeDeveloper(ownerZUID,screenName,true);
	        String result = showDeveloperZone();
	        if(result.equals("error")) return "error";
            String[] args =  new String[1];
            // The message links to the caller's profile with editing opened from the developer
            // zone.
            args[0] = "/public/showDeveloperInfo?ownerzuid="+ownerZUID+"&showEditProfile=true&fromDeveloperZone=true";
            addActionMessage(getText("zc.developer.becomedeveloper.successmsg",args));
            String toAddress = AppCreatorUtil.getEmailFromZuid(ownerZUID);
            if(toAddress!=null){
                  String subKey = "zc.signupdevelopermail.subject";
                  String msgKey = "zc.signupdevelopermail.message";
                  String subject = getText(subKey);
                  String message = getText(msgKey);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception", ex);
            addActionMessage(getText("zc.developer.becomedeveloper.errormsg"));
        }
        // The developer zone result is returned even when the conversion failed; only the action
        // message differs.
        return "showdeveloperzone";
    }
    
    public String showClientsToPublish(){
        try{
        ApplicationDao dao = ApplicationDao.getInstance();
            // The client map for the bound app is exposed through setProperties for the client
            // picker.
            HashMap activeUsersMap = dao.getClients(info);
    		this.setProperties(activeUsersMap);
        }catch(Exception ex){
             LOGGER.log(Level.SEVERE, "Error",ex);
        }
        return "success";
    }
    
    public String installAppToClients(){
        try{
            ApplicationDao dao = ApplicationDao.getInstance();
            // Installs the bound app for the selected client zuids using the caller's agent token;
            // a failure answers with an empty error element.
            dao.installAppToClients(this.getMyclients(),this.getAgenttoken(),info.getAppId());
            setContent("<result>SUCCESS</result>"); 
        }catch(Exception ex){
             LOGGER.log(Level.SEVERE, "Error",ex);
			setContent("<error></error>");
        }    
        return "htmlresponse";
    }
}
