/*
 * Serves the custom pages of an application: uploading, checking, removing, updating, listing and
 * showing them, each through the AppPages singleton. As an XWork ModelDriven action it exposes the
 * info field as the model, which supplies the owner name, owner id, callback URL and uploaded page
 * file. isPageExists, removePage and updatePage put small XML fragments into the content and
 * return htmlresponse. The other methods return success, redirect or error.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.zoho.platform.dao.AppPages;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.opensymphony.xwork2.ModelDriven;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationPages extends ZohoAction implements ModelDriven<ApplicationInfo>
{
    /**
     * Model object whose owner and callback fields identify the application the page methods work
     * on.
     */
    private ApplicationInfo info = new ApplicationInfo();
    protected static Logger logger = Logger.getLogger(ApplicationPages.class.getName());

    public String uploadPage()
    {        
        // Only the first value of the pageName parameter is used.
        String pageName = ((String[])getParam("pageName"))[0];    
        String ownername=info.getOwnername();
        String callbackUrl=info.getCallbackUrl();
        boolean isPageCreated = false;
        File pageContent=info.getAppPage();
        try
        {
            AppPages pages = AppPages.getInstance();
            // This local info shadows the model field. The model supplies the owner name and
            // callback URL, and createPageInDB receives the fully loaded application record.
            ApplicationInfo info = pages.getAppInfoFromDB(ownername, callbackUrl);
            isPageCreated = pages.createPageInDB(info, pageName,pageContent);
            
            // A false result is treated as a duplicate name. The exception thrown here is caught
            // below, logged and turned into the error result.
            if (!isPageCreated)
            {
                throw new RuntimeException("Page Name already Exists.");
            }
            // On success, redirects back to the customize-page editor of the same owner and app.
            location="/../"+ownername+"/"+callbackUrl+"/customize/edit/customizepage";
            return "redirect";
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error", e);
            return "error";
        }
    }

    public String isPageExists()
    {        
        String pageName = request.getParameter("pageName");        
        // The owner comes from the current space id rather than the model, and the app is loaded
        // with getAppInfo instead of getAppInfoFromDB.
        String ownername=AppCreatorUtil.getZohoSpaceId().toString();   
        String callbackUrl=request.getParameter("callbackUrl");
        if (pageName != null)
        {
            try
            {
                AppPages pages = AppPages.getInstance();
                ApplicationInfo info = pages.getAppInfo(ownername, callbackUrl);
                // With no pageName, or when the page does not exist, the content is left unset, so
                // the response carries no SUCCESS marker.
                if (pages.isPageExists(info, pageName))
                {
                    setContent("<result>SUCCESS</result>");
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Error", e);
                return "error";
            }
            
        }
        return "htmlresponse";
    }

    public String removePage()
    {
        // A non-numeric first pageId value throws NumberFormatException here, outside the try
        // block.
        long pageId = new Long(((String[])getParam("pageId"))[0]);
        String ownername=info.getOwnername();
        try
        {
            AppPages pages= AppPages.getInstance();
            pages.removePageInDB(pageId,ownername);
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error", e);
            // Errors are reported in the content with the exception message, and the method still
            // returns htmlresponse.
            setContent("<error>" + e.getMessage() + "</error>");
        }
        return "htmlresponse";
    }

    public String updatePage()
    {
        Long pageId = new Long(((String[])getParam("pageId"))[0]);
        Long ownerzuid=info.getOwnerzuid();        
        // The new page body is read from the current content before setContent replaces it with
        // the result.
        String pageContent=getContent();
        try
        {
            AppPages pages = AppPages.getInstance();
            // Unlike removePage, the update is keyed by the owner's user id rather than the owner
            // name.
            pages.updatePageInDB(ownerzuid,pageId, pageContent);
            setContent("<result>SUCCESS</result>");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error", e);
            setContent("<error>" + e.getMessage() + "</error>");
        }
        return "htmlresponse";
       
    }

    public String listAllPages()
    {
        HashMap<Long,String> applicationPages = null;
        String ownername=info.getOwnername();
        String callbackUrl=info.getCallbackUrl();
        try
        {
            AppPages page=AppPages.getInstance();
            ApplicationInfo info = page.getAppInfoFromDB(ownername, callbackUrl);
            applicationPages=page.listAllPages(info);
            // Puts the map from page id to name into the applicationPages request attribute for
            // the success view.
            request.setAttribute("applicationPages", applicationPages);
            return "success";
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error", e);
            return "error";
        }
    }
    
    public String showPage()
    {
    	String pageContent = null;
    	Long pageId = new Long(((String[])getParam("pageId"))[0]);
    	try
    	{
    		AppPages page = AppPages.getInstance();
    		// Loads the page body by owner id, owner name and page id; it becomes the content the
    		// success view renders.
    		pageContent=page.getPage(info.getOwnerzuid(), info.getOwnername(), pageId, false);
    		setContent(pageContent);
    		return "success";
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Error", e);
    		return "error";
    	}
    }
    
    
    @Override
    public ApplicationInfo getModel()
    {
        return info;
    }
}
