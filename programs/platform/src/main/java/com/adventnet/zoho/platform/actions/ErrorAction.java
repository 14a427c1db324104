/*
 * Routes an error request: with no queued action messages or errors it forwards to an index page
 * chosen by marketplace or remote-user state, otherwise it renders the error page.
 */
package com.adventnet.zoho.platform.actions;

public class ErrorAction extends ZohoAction 
{
	public String execute() throws Exception 
	{
		if(getActionMessages().isEmpty() && getActionErrors().isEmpty())
		{
			if(isMarketplace())
			{
				setNamespace("/buyers");
				setActionName("index");
			}
			else if(getRemoteUserId() == null)
			{
				setNamespace("/public");
				setActionName("index");
				request.setAttribute("tabSelectedIndex", 2);
			}
			else
			{
				setNamespace("/home");
				setActionName("index");
				request.setAttribute("tabSelectedIndex", 1);
			}
			
			return "forward";
		}
		return "errorpage";
	}
}
