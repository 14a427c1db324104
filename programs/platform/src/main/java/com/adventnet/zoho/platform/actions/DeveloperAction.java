/*
 * Struts action for developer profiles that, as a ModelDriven action, has its request parameters
 * bound onto a DeveloperInfo. searchDeveloper uses that DeveloperInfo's ownername as the search
 * term and fills the inherited developers list for the showSearchedDevelopers view. updateProfile
 * saves it for the signed-in user and reports through setContent.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.zoho.platform.dao.DeveloperDao;
import com.adventnet.zoho.platform.dao.DeveloperInfo;
import com.opensymphony.xwork2.ModelDriven;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeveloperAction extends ZohoAction implements ModelDriven<com.adventnet.zoho.platform.dao.DeveloperInfo>
{
	private DeveloperInfo developerInfo = new DeveloperInfo();

	protected static Logger logger = Logger.getLogger (DeveloperAction.class.getName ());

	public String searchDeveloper()
	{
		String qry = null;
		String ownername = developerInfo.getOwnername();
		if (ownername != null && ownername.length() > 0)
		{
			qry = ownername;
		}
		
		if (qry != null)
		{
			DeveloperDao dao = DeveloperDao.getInstance();
			
			// pageNo is -1 when absent and limit defaults to 10; a non-numeric value throws here,
			// before the try below.
			int pageNo 	= getParam("pageNo") != null ? Integer.parseInt(((String[])getParam("pageNo"))[0]) : -1;
			int limit 	= getParam("limit") != null ? Integer.parseInt(((String[])getParam("limit"))[0]) : 10;
			int startIndex = 0;
			try
			{
				if (pageNo == -1)
				{
					dao.getDevelopersCount(qry);
				}
				else
				{		
					// Pages are 1-based, e.g. pageNo 3 with limit 10 starts at index 20; with no
					// pageNo the search starts at 0.
					startIndex = (pageNo-1)*limit;
				}
				
				if (ownername != null && ownername.length() >0)
				{
					developers = dao.searchDevelopers(qry, startIndex, limit,null);
				}
				else
				{
					developers = dao.getRecentDevelopers(qry, startIndex, limit);
				}
			}
			catch (Exception excp)
			{
				logger.log (Level.SEVERE, "Error", excp);
				// On failure the view still gets an empty list.
				developers = new ArrayList <>();
			}
		}
		
		return "showSearchedDevelopers";
	}
	
	public String updateProfile()
	{
		try
		{
			// Replaces any ZUID bound from the request, so the DAO gets the signed-in user's ZUID.
			developerInfo.setZUID(this.getRemoteUserId());
			DeveloperDao dao = DeveloperDao.getInstance();
			dao.updateProfile(developerInfo);
			this.setContent ("<result>SUCCESS</result>");
		}
		catch (Exception excp)
		{
			logger.log (Level.SEVERE, "Error", excp);
			this.setContent ("<error>" + excp.getMessage ()+ "</error>");
		}
		
		return "htmlresponse";
	}
	
	@Override
	public DeveloperInfo getModel()
	{
		return this.developerInfo;
	}
}
