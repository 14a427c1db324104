package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.ProjectDao;
import com.adventnet.zoho.platform.dao.ProjectInfo;
import com.adventnet.zoho.platform.util.ForumUtil;
import com.adventnet.zoho.platform.util.Util;
import com.opensymphony.xwork2.ModelDriven;
import com.zoho.client.api.ZohoCreatorClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The action class to get application developer requirements
 */
public class ProjectRecuritment extends ZohoAction implements ModelDriven<ProjectInfo>
{
    /**
     * The class -{@link Logger}
     */
    private static final Logger LOGGER = Logger.getLogger(ProjectRecuritment.class.getName());
    /**
     * The model attribute
     */
    private ProjectInfo projectinfo = new ProjectInfo();
    /**
     * The model attribute
     */
    private ApplicationInfo info = new ApplicationInfo();
    /**
     * The list of app installers
     */
    protected List installers = null;
    /**
     * The my requirements list
     */
    private List myRequirements = null;
    /**
     * The all requirements list
     */
    private List allRequirements = null;

    public ProjectInfo getModel()
    {
        return projectinfo;
    }

    /**
     * This method will get the project details from the model and will add or update them in the database.
     * @return  The success page after saving the project details
     */
    public String getProjectDetails() 
    {
        Long ownerZUID = getRemoteUserId();
        request.setAttribute("title", AppCreatorUtil.getMessage(AppCreatorUtil.getLocale(request), "zc.marketplace.title") + ":" + AppCreatorUtil.getMessage(AppCreatorUtil.getLocale(request), "zc.marketplace.readytouse"));

        ProjectDao dao = ProjectDao.getInstance();
        if (projectinfo.getProjecttitle() != null)
        {
            String ticket = null;
            String apiKey = Util.APIKEY;
            try
            {
    			String output = "";
                if(!(projectinfo.getForumTopicId().equalsIgnoreCase("")))
                {
                	output = dao.updateProjectReq(projectinfo, ticket, ownerZUID);
                    getMyOpenRequirements();
                    if (output.equalsIgnoreCase("updatedmypostings"))
                    {
                       addActionMessage(getText("marketplace.project.updatesuccessmessage"));
                       return "mypostings";
                    }
                    else
                    {
                        addActionMessage(getText("marketplace.project.updatefailuremessage"));
                        return "mypostings";
                    }
                }
                output = dao.addProjectReq(projectinfo, ticket, ownerZUID);
                getAllOpenRequirements();
                if (output.equalsIgnoreCase("Success"))
                {
                    addActionMessage(getText("marketplace.project.successmessage"));
                    return "success";
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception", ex);
            }
        }
        if (!(projectinfo.getForumTopicId().equalsIgnoreCase("")))
        {
        	dao.getProjectReqInfo(projectinfo, ownerZUID);
            addActionMessage(getText("marketplace.project.unauthorised"));
            return "failure";
        }
        addActionMessage(getText("marketplace.project.failuremessage"));
        return "failure";
    }
    
    /**
     * This method shows the project statistics page.
     * @return   The success page
     */
    public String getProjectReports()
    {
    	return "success";
    }
    
    /**
     * This method will get installed users of an app. 
     * @return SUCCESS return the success page.
     */
    public String getInstalled_Users()
    {
        ProjectDao dao = ProjectDao.getInstance();
        String own_appid = ((String[]) getParam("appId"))[0];
        installers = dao.getInstalledUsers(own_appid);
        Iterator iter = installers.iterator();
        while (iter.hasNext())
        {
            HashMap map = (HashMap) iter.next();
        }
        return "SUCCESS";
    }

    public List getInstallers()
    {
    	return installers;
    }    
    
    /**
     * This method will send the response to the corresponding developer requirement
     */
    public String sendReqResponse()
    {
        request.setAttribute("title", AppCreatorUtil.getMessage(AppCreatorUtil.getLocale(request), "zc.marketplace.title") + ":" + AppCreatorUtil.getMessage(AppCreatorUtil.getLocale(request), "zc.marketplace.readytouse"));

        String ticket = null;
        try
        {
            String output = ForumUtil.sendResponse(projectinfo, ticket);
            getAllOpenRequirements();
            if (output != null)
            {
                addActionMessage(getText("marketplace.response.successmessage"));
                return "success";
            }
        }
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
        addActionMessage(getText("marketplace.response.failuremessage"));
        return "failure";
    }

    /**
     * This method will update status of the developer requirement record as Closed.
     */
    public void updateReqToClose()
    {
        String ticket = null;
        try
        {
        	ProjectDao proDao = ProjectDao.getInstance();
        	proDao.updateReqToClose(projectinfo,ticket,getRemoteUserName());
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
    }
    
    /**
     * This method will get the watch list of an application category.
     * @return  The success page will return after getting watch lists.
     */
    public String getWatchList()
    {
        String ticket = null;
        try
        {
            String output = ForumUtil.getWatchList(ticket);
            setContent(output);

        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            setContent("Error while getting data from discussions.");
        }
        return "success";
    }

    /**
     * This method will get the search results for the given key in models.
     * @return  The success page will return after getting the searched results.
     */
    public String getSearchResults()
    {
        String ticket = null;
        try
        {
            String output = ForumUtil.getSearchResults(projectinfo, ticket);
            setContent(output);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            setContent("Error while rendering data from discussions.");
        }
        return "success";
    }

    /**
     * This method will get the responses for the requirements given by the user. 
     * @return  The success page will return after getting responses.
     */
    public String getOwnResponseContent()
    {
        try
        {
            String output = ForumUtil.getOwnResponseContent(getAgenttoken(),getRemoteUserId());
            setContent(output);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            setContent("Error while rendering data from discussions.");
        }
        return "success";
    }

    /**
     * This method will update the application requirement status as completed
     * @return  The HTML page with respective message.
     */
    public String updateReqStatus()
    {
        String ticket = null;
        try
        {
        	ProjectDao proDao = ProjectDao.getInstance();
            String output = proDao.updateRequirementStatus(projectinfo, ticket, getRemoteUserName());
            if (output == null || output.equalsIgnoreCase("failure") || output.equalsIgnoreCase("Closed"))
            {
                if (output == null)
                {
                    setContent(getText("marketplace.developer.notexist"));
                    return "htmlresponse";
                }
                else if (output.equalsIgnoreCase("Closed"))
                {
                    setContent(getText("marketplace.project.closesuccessmessage"));
                    return "htmlresponse";
                }

            }
            else
            {
                String[] args={output};
                setContent(getText("marketplace.project.successdevmsg",args));
                return "htmlresponse";
            }

        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
        setContent(getText("marketplace.developer.problem"));
        return "htmlresponse";
    }

    /**
     * This method will update the requirements status as open.
     * @return  The success page will return after updating the status.
     */
    public String updateReqToOpen()
    {
        String ticket = null;
        try
        {
        	ProjectDao proDao = ProjectDao.getInstance();
        	String output = proDao.updateReqToOpen(projectinfo,ticket,getRemoteUserName());
            if (output.equalsIgnoreCase("success"))
            {
                addActionMessage(getText("marketplace.project.opensuccessmessage"));
                return "success";
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
        addActionMessage(getText("marketplace.project.openfailuremessage"));
        return "failure";
    }
    
    /**
     * This method will get the open requirements of the user.
     * @return  The success page after getting all requirements.
     */
    public String getMyOpenRequirements() 
    {
        String ticket = null;
        try
        {
            ZohoCreatorClient zc = Util.getZohoCreatorClient(getRemoteUserName(), ticket);
            try
            {
                zc.setMethod("POST");
                String zcCriteria = "(Status==" +projectinfo.getReqStatus()+")";
                if(projectinfo.getReqStatus() == null)
                	myRequirements = zc.viewRecord("application-request-tracker", "My_Postings", projectinfo.getReqLimit(), projectinfo.getReqStartIndex());
                else
                	myRequirements = zc.viewRecord("application-request-tracker", "My_Postings", zcCriteria, projectinfo.getReqLimit(), projectinfo.getReqStartIndex());
                return "success";
            }
            finally
            {
                Util.deleteAuthtoken(zc.getAuthtoken());
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            return "failure";
        }
    }
    
    /**
     * This method will return the open requirements for the user
     * @return  The requirements list.
     */
    public List getMyRequirements() 
    {
        return myRequirements;
    }
    
    /**
     * This method will get all the open requirements.
     * @return  The success page after getting all the open requirements.
     */
    public String getAllOpenRequirements() 
    {
        String ticket = null;
        try
        {
            ZohoCreatorClient zc = Util.getZohoCreatorClient(getRemoteUserName(), ticket);
            try
            {
                zc.setMethod("POST");
                allRequirements = zc.viewRecord("application-request-tracker", "Application_Request_View", projectinfo.getReqLimit(), projectinfo.getReqStartIndex());
                return "success";
            }
            finally
            {
                Util.deleteAuthtoken(zc.getAuthtoken());
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception", ex);
            return "failure";
        }
    }
    
    public List getAllRequirements() 
    {
        return allRequirements;
    }
}
