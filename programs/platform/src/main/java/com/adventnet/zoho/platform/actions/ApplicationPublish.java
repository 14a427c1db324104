/*
 * Answers production-version requests for the application exposed as the XWork model. A request to
 * create a production version is refused with a not-allowed message. The completion check reads
 * the STATUS value of a stored task and reports it as an XML fragment.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.opensymphony.xwork2.ModelDriven;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationPublish extends ZohoAction implements ModelDriven<ApplicationInfo>
{

    private ApplicationInfo info = new ApplicationInfo();
    protected static Logger logger = Logger.getLogger(ApplicationPublish.class.getName());

    @Override
    public ApplicationInfo getModel()
    {
        return info;
    }

    
    public String makeProductionApp()
    {
    	setContent(getText("zc.settings.notallowed"));
    	return "htmlresponse";
    }

    public String isProductionAppCompleted()
    {
        // The task id is parsed from the first id parameter; a non-numeric value throws
        // NumberFormatException before the lookup.
        long taskId = Long.parseLong(((String[]) getParam("id"))[0]);
        ApplicationDao dao = ApplicationDao.getInstance();
        String status = null;
        try
        {
            status = dao.getTaskInputParamValue(taskId, "STATUS");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error", e);
        }
        boolean isCompleted = false;
        boolean isError = false;
        // A null status, whether absent or caused by a logged lookup failure, is reported as an
        // error. Only the exact string 1 counts as completed; any other value yields result false.
        if (status == null)
        {
            isError = true;
        }
        else if (status.equals("1"))
        {
            isCompleted = true;
        }
        if (isError)
        {
            setContent("<error>Problem while creating production version. Please try after some time.</error>");
        }
        else
        {
            String msg = "<result>" + isCompleted + "</result>";
            setContent(msg);
        }
        return "xmlresponse";
    }
}
