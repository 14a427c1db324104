/*
 * Marketplace action that lists, publishes and changes the status of services, products and apps,
 * working on the info object inherited from Developer. Publishing creates or updates a service
 * through AppPublish and then reloads the developer zone. Status changes load the app row by
 * canvas URL and pass the record to ApplicationDao.changeStatus. The list getters fill
 * per-category lists through two query helpers, which turn the searchType, pageNo and limit
 * parameters into a type code, an offset and a page size. Each list field is filled on first use
 * and reused by later calls on the same action instance.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.dao.AppPublish;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.util.Util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Buyers extends Developer
{
    private static final Logger LOGGER = Logger.getLogger(Buyers.class.getName());
    /**
     * Cached result lists; each is null until its getter or query action first fills it.
     */
    private ArrayList<ApplicationInfo> recentSolutions = null;
    private ArrayList<ApplicationInfo> popularSolutions = null;
    private ArrayList<ApplicationInfo> recentServices = null;
    private ArrayList<ApplicationInfo> popularServices = null;
    private ArrayList<ApplicationInfo> externalRecentSolutions = null;
    private ArrayList<ApplicationInfo> creatorPopularSolutions = null;
    private ArrayList<ApplicationInfo> creatorRecentSolutions = null;
    private ArrayList<ApplicationInfo> externalPopularSolutions = null;
    private ArrayList<ApplicationInfo> services = null;

    /**
     * Sets the page title and returns success only when a remote user id is present, failure
     * otherwise.
     */
    public String index()
    {
        setTitle(getText("zc.marketplace.title") + ":" + getText("zc.marketplace.readytouse"));
        if (getRemoteUserId() != null)
        {
            return "success";
        }
        return "failure";
    }

    public String publishService()
    {
        try
        {
            // An appId of -1 marks a new service. The canvas URL, owner and publish time are
            // filled in here, and the record starts unapproved, neither global nor internal.
            if (info.getAppId() == -1L)
            {
                info.setCanvasurl(Util.getUniqueCanvasURL());
                info.setOwnerzuid(getRemoteUserId());
                info.setOwnername(getRemoteUserName());
                info.setPublishedTime(System.currentTimeMillis());
                info.setGlobal(Boolean.FALSE);
                info.setInternal(Boolean.FALSE);
                info.setStatus(ApplicationInfo.UNAPPROVED);
				AppPublish publish = AppPublish.getInstance();
				boolean isAdded = publish.createService(info);
				if (isAdded)
				{
					// The app name is HTML-encoded before it goes into the message text.
					String[] args = new String[]{ "#", IAMEncoder.encodeHTML(info.getAppName()) };
					// Only the two external types add a success message; a service of any other
					// type is created with no message.
					if (info.getType() == ApplicationInfo.EXTERNAL_SERVICES)
					{
						addActionMessage(getText("marketplace.service.create.successmsg", args));
					}
					else if (info.getType() == ApplicationInfo.EXTERNAL_PRODUCTS)
					{
						addActionMessage(getText("marketplace.service.create.productsuccessmsg", args));
					}
				}
				else
				{
					addActionMessage(getText("marketplace.service.create.failuremsg"));
				}
            }
            else
            {
                // Any other appId edits the existing service, and the update is made from the
                // whole submitted info object.
                long appId = info.getAppId();
				AppPublish publish = AppPublish.getInstance();
				boolean isUpdated = publish.updateService(info);
				String[] args = new String[]{ IAMEncoder.encodeHTML(info.getAppName()) };
				if (isUpdated)
				{
					addActionMessage(getText("marketplace.service.edit.sucessmsg", args));
				}
				else
				{
					addActionMessage(getText("marketplace.service.edit.failuremsg", args));
				}
            }
            // The developer zone is reloaded after either branch. An error result there becomes an
            // exception and is reported with the generic publish-problem message.
            String result = showDeveloperZone();
            if (result.equals("error"))
            {
                throw new RuntimeException("Problem in initializing developer zone.");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while publishingApp :", e);
            addActionMessage(getText("zc.app.publish.problemwhilepublish"));
        }
        // The result is showdeveloperzone even after a failure; the outcome is conveyed only
        // through action messages.
        return "showdeveloperzone";
    }

	
	
    public String changeStatus()
    {
    	
        try
        {
            String changeTo = request.getParameter("changeto");
            ApplicationDao dao = ApplicationDao.getInstance();
            // The row is found by the remote user's id and the submitted canvas URL, and info is
            // replaced with the stored record.
            Row appInfoRow = dao.getAppRowUsingCanvasUrl(getRemoteUserId(), info.getCanvasurl());
            info = ApplicationDao.getAppInfo(appInfoRow);
            String successMsg = "";
            // A changeto other than reject or delete keeps the status UNAPPROVED with an empty
            // message. A missing changeto makes equals throw, which is reported through the catch
            // block.
            int status = ApplicationInfo.UNAPPROVED;
            if (changeTo.equals("reject"))
            {
                status = ApplicationInfo.REJECTED;
				if (info.getType() == ApplicationInfo.EXTERNAL_SERVICES)
				{
                    successMsg = getText("marketplace.service.removeservicemsg", new String[] {info.getAppName()});
				}
				else if (info.getType() == ApplicationInfo.EXTERNAL_PRODUCTS)
				{
                    successMsg = getText("marketplace.service.removeproductmsg", new String[] {info.getAppName()});
				}
				else if (info.getType() == ApplicationInfo.CREATOR_APPS)
				{
					successMsg = getText("zc.app.removegallerysuccessmsg", new String[] {info.getAppName()});
				}
				// For a type outside the three checked, the successmsg element is still added, but
				// empty.
				successMsg = "<successmsg>" + successMsg + "</successmsg>";
            }
			else if (changeTo.equals("delete"))
            {
                status = ApplicationInfo.DELETED;
				if (info.getType() == ApplicationInfo.EXTERNAL_SERVICES)
				{
                    successMsg = getText("marketplace.service.removeservicemsg", new String[] {info.getAppName()});
				}
				else if (info.getType() == ApplicationInfo.EXTERNAL_PRODUCTS)
				{
                    successMsg = getText("marketplace.service.removeproductmsg", new String[] {info.getAppName()});
				}
				else if (info.getType() == ApplicationInfo.CREATOR_APPS)
				{
					successMsg = getText("zc.app.removegallerysuccessmsg", new String[] {info.getAppName()});
				}
				successMsg = "<successmsg>" + successMsg + "</successmsg>";
            }
            // Applies the status with FALSE as the flag, where changeStatusInternal passes TRUE.
            dao.changeStatus(info, status, Boolean.FALSE);
            setContent("<result>SUCCESS</result>" + successMsg );
        }
        catch (Exception exp)
        {
			String failureMsg = getText("marketplace.service.removefailuremsg");
            LOGGER.log(Level.SEVERE, "Error while Approve::::: ", exp);
            // The error content carries both the raw exception message and a localized failure
            // message.
            setContent("<error>" + exp.getMessage() + "</error><failuremsg>" + failureMsg + "</failuremsg>");
        }
        return "htmlresponse";
    }

    /**
     * Like changeStatus, but approve also maps to PUBLIC, and the owner id comes from the public
     * app row for the canvas URL rather than from the remote user.
     */
    public String changeStatusInternal()
    {
        try
        {
            String changeTo = request.getParameter("changeto");
            int status = ApplicationInfo.UNAPPROVED;
            if (changeTo.equals("approve"))
            {
                status = ApplicationInfo.PUBLIC;
            }
            else if (changeTo.equals("reject"))
            {
                status = ApplicationInfo.REJECTED;
            }
            else if (changeTo.equals("delete"))
            {
                status = ApplicationInfo.DELETED;
            }
			ApplicationDao dao = ApplicationDao.getInstance();
			Row publicAppInfoRow = dao.getPublicAppRow(info.getCanvasurl());
			Row appInfoRow = dao.getAppRowUsingCanvasUrl((Long) publicAppInfoRow.get("OWNER_ZUID"),info.getCanvasurl());
			info = ApplicationDao.getAppInfo(appInfoRow);
			dao.changeStatus(info, status, Boolean.TRUE);
            setContent("<result>SUCCESS</result>");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Error while Approve::::: ", exp);
            setContent("<error>" + exp.getMessage() + "</error>");
        }
        return "htmlresponse";
    }

    public ArrayList<ApplicationInfo> getServices()
    {
        return services;
    }

    /**
     * Loads services once per instance, filtered by the fetchOnly parameter and the marketplace
     * flag. If the load fails, services stays null and the result is still success, so a later
     * call tries again.
     */
    public String initService()
    {
        if (services == null)
        {
            String status = request.getParameter("fetchOnly");
            try
            {
                ApplicationDao dao = ApplicationDao.getInstance();
                services = dao.getServices(status, isMarketplace());
            }
            catch (Exception exp)
            {
                LOGGER.log(Level.SEVERE, "Error while getServices", exp);
                LOGGER.log(Level.SEVERE, "Exception", exp);
            }
        }
        return "success";
    }

    @Override
    public String showDeveloperZone()
    {
        return super.showDeveloperZone();
    }

    @Override
    public String makeDeveloper()
    {
        return super.makeDeveloper();
    }

    @Override
    public String showMyProfile()
    {
        // Marks the request as the user's own area before the inherited profile handling runs.
        request.setAttribute("isMyArea", true);
        return super.showMyProfile();
    }

    /**
     * Replaces any cached recentSolutions with the list for the requested searchType.
     */
    public String getRecentSerAndProd()
    {
        String searchType = request.getParameter("searchType");
        recentSolutions = getRecentSerAndProd(searchType);
        return "success";
    }
    /**
     * Returns recent apps for one type code. The paging and searchType mapping follow the same
     * steps as getPopularSerAndProd, but the count here covers all owners.
     */
    public ArrayList getRecentSerAndProd(String searchType)
    {
        ArrayList<ApplicationInfo> arr = new ArrayList<ApplicationInfo>();
        // The default 2 is also the code for creator_apps, so a null or unrecognized searchType
        // behaves like creator_apps.
        int type = 2;
        int pageNo = getParam("pageNo") != null ? Integer.parseInt(((String[]) getParam("pageNo"))[0]) : -1;
        int limit = getParam("limit") != null ? Integer.parseInt(((String[]) getParam("limit"))[0]) : 10;
        boolean nolimit = getParam("nolimit") != null ? Boolean.valueOf(((String[]) getParam("nolimit"))[0]) : Boolean.FALSE;
        int startIndex = 0;
        // pageNo counts from 1: pageNo 3 with limit 10 gives startIndex 20. Without pageNo the
        // offset is 0 and the total count is computed as well.
        if (pageNo != -1)
        {
            startIndex = (pageNo - 1) * limit;
        }
        if (searchType != null)
        {
            if (searchType.equalsIgnoreCase("all"))
            {
                type = -1;
            }
            else if (searchType.equalsIgnoreCase("products"))
            {
                type = 1000;
            }
            else if (searchType.equalsIgnoreCase("services"))
            {
                type = 0;
            }
            else if (searchType.equalsIgnoreCase("external_apps"))
            {
                type = 1;
            }
            else if (searchType.equalsIgnoreCase("creator_apps"))
            {
                type = 2;
            }
        }
        ApplicationDao dao = ApplicationDao.getInstance();
        try
        {
            if(pageNo == -1)
            {
                // The total count is stored on info only when no pageNo was given.
                info.setCount(dao.getAppCount(null, -1L, null, type));
            }
            arr = dao.getRecentApps(type, startIndex, limit);
        }
        catch (Exception e)
        {
            // A DAO failure yields an empty list instead of an exception.
            arr = new ArrayList<ApplicationInfo>(1);
            LOGGER.log(Level.SEVERE, "Error", e);
        }
        return arr;
    }

    /**
     * Lazily caches the recent list across all types.
     */
    public ArrayList getRecentSolutions()
    {
        if (recentSolutions == null)
        {
            recentSolutions = getRecentSerAndProd("all");
        }
        return recentSolutions;
    }

    @Override
    public String search()
    {
        // A missing searchType becomes empty, which matches no branch and leaves info's type
        // unchanged before the inherited search runs.
        String searchType = request.getParameter("searchType") != null ? request.getParameter("searchType") : "";
        if (searchType.equalsIgnoreCase("all"))
        {
            info.setType(-1);
        }
        else if (searchType.equalsIgnoreCase("products"))
        {
            info.setType(ApplicationInfo.PRODUCTS);
        }
        else if (searchType.equalsIgnoreCase("external_apps"))
        {
            info.setType(ApplicationInfo.EXTERNAL_PRODUCTS);
        }
        else if (searchType.equalsIgnoreCase("services"))
        {
            info.setType(ApplicationInfo.EXTERNAL_SERVICES);
        }
        else if (searchType.equalsIgnoreCase("creator_apps"))
        {
            info.setType(ApplicationInfo.CREATOR_APPS);
        }
        return super.search();
    }

    public String getPopularSerAndProd()
    {
        String searchType = request.getParameter("searchType");
        popularSolutions = getPopularSerAndProd(searchType);
        return "success";
    }

    /**
     * Returns popular apps, restricted to one owner when info names an owner; in that case
     * searchOwner limits both the count and the list.
     */
    public ArrayList getPopularSerAndProd(String searchType)
    {
        ArrayList<ApplicationInfo> arr = new ArrayList<ApplicationInfo>();
        int type = 2;
        int pageNo = getParam("pageNo") != null ? Integer.parseInt(((String[]) getParam("pageNo"))[0]) : -1;
        int limit = getParam("limit") != null ? Integer.parseInt(((String[]) getParam("limit"))[0]) : 10;
        boolean nolimit = getParam("nolimit") != null ? Boolean.valueOf(((String[]) getParam("nolimit"))[0]) : Boolean.FALSE;
        boolean fromDeveloperZone = getParam("fromDeveloperZone") != null ? Boolean.valueOf(((String[]) getParam("fromDeveloperZone"))[0]) : false;
        int startIndex = 0;
        if (pageNo != -1)
        {
            startIndex = (pageNo - 1) * limit;
        }
        if (searchType != null)
        {
            if (searchType.equalsIgnoreCase("all"))
            {
                type = -1;
            }
            else if (searchType.equalsIgnoreCase("products"))
            {
                type = 1000;
            }
            else if (searchType.equalsIgnoreCase("external_apps"))
            {
                type = 1;
            }
            else if (searchType.equalsIgnoreCase("services"))
            {
                type = 0;
            }
            else if (searchType.equalsIgnoreCase("creator_apps"))
            {
                type = 2;
            }
        }
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            Long searchOwner = null;
            Long zuid = getRemoteUserId();
            // If info's owner id differs from the remote user's id, the id is looked up from the
            // owner name. A null owner id on info throws and ends in the empty-list fallback.
            if(info.getOwnername() != null)
            {
                if(!info.getOwnerzuid().equals(zuid))
                {
                    zuid=Util.getZUID(info.getOwnername());
                }
                searchOwner = zuid;
            }
            if (pageNo == -1)
            {
                int size = dao.getAppCount(null, -1L, searchOwner, type);
                info.setCount(size);
            }
            // With an owner and nolimit=true, the limit becomes the stored count, so one call
            // returns all of that owner's apps. This method sets that count only when pageNo is
            // absent.
            if (info.getOwnername() != null && nolimit)
            {
                limit = info.getCount();
            }
            // The last flag is false only for creator_apps and true for every other searchType,
            // including null.
            if (searchType != null && searchType.equalsIgnoreCase("creator_apps"))
            {
                arr = dao.getPopularApps(null, -1L, searchOwner, type, startIndex, limit,false);
            }
            else
            {
                arr = dao.getPopularApps(null, -1L, searchOwner, type, startIndex, limit,true);
            }
            // updateAppStatus runs only for developer-zone requests where the resolved id still
            // equals info's owner id.
            if(info.getOwnername() != null)
            {
                if (fromDeveloperZone)
                {
                    if(info.getOwnerzuid().equals(zuid))
                    {
                		dao.updateAppStatus(arr);
                    }
                }
            }
        }
        catch (Exception e)
        {
            arr = new ArrayList<ApplicationInfo>(1);
            LOGGER.log(Level.SEVERE, "Error", e);
        }
        return arr;
    }

    /**
     * Each getter below fills its field from one category on first use and returns the cached list
     * afterwards. A failed query caches the empty fallback list, so that query is not retried.
     */
    public ArrayList getExternalPopularSolutions()
    {
        if (externalPopularSolutions == null)
        {
            externalPopularSolutions = getPopularSerAndProd("external_apps");
        }
        return externalPopularSolutions;
    }

    public ArrayList getExternalRecentSolutions()
    {
        if (externalRecentSolutions == null)
        {
            externalRecentSolutions = getRecentSerAndProd("external_apps");
        }
        return externalRecentSolutions;
    }

    public ArrayList getCreatorPopularSolutions()
    {
        if (creatorPopularSolutions == null)
        {
            creatorPopularSolutions = getPopularSerAndProd("creator_apps");
        }
        return creatorPopularSolutions;
    }

    public ArrayList getCreatorRecentSolutions()
    {
        if (creatorRecentSolutions == null)
        {
            creatorRecentSolutions = getRecentSerAndProd("creator_apps");
        }
        return creatorRecentSolutions;
    }

    public ArrayList getPopularSolutions()
    {
        if (popularSolutions == null)
        {
            popularSolutions = getPopularSerAndProd("all");
        }
        return popularSolutions;
    }

    public ArrayList getPopularServices()
    {
        if (popularServices == null)
        {
            popularServices = getPopularSerAndProd("services");
        }
        return popularServices;
    }

    public ArrayList getRecentServices()
    {
        if (recentServices == null)
        {
            recentServices = getRecentSerAndProd("services");
        }
        return recentServices;
    }

    /**
     * With a canvas URL, loads the remote user's app with its version and tag data. Without one,
     * prepares a new entry of type 1 and exposes the ids of the services and products "others"
     * categories as request attributes.
     */
    public String showPublishService()
    {
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            Long ownerzuid = getRemoteUserId();
            String canvasurl = info.getCanvasurl();
            if (canvasurl != null)
            {
                Row appRow = dao.getAppRowUsingCanvasUrl(ownerzuid, canvasurl);
                info = ApplicationDao.getAppInfo(appRow);
                dao.setVersionInfoFromDB(info);
                dao.setTagsFromDB(info);
            }
            else
            {
                info.setType(1);
                request.setAttribute("serviceCategory", dao.getCategoryID("marketplace.category.services.others"));
                request.setAttribute("productCategory", dao.getCategoryID("marketplace.category.products.others"));
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Error in showPublishService:::::::", exp);
            return "error";
        }
        return "success";
    }
}
