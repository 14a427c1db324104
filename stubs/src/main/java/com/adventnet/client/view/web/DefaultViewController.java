// Stand-in for the maker's client view framework.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/** A view's controller; the framework calls these in turn. By default each does nothing. */
public class DefaultViewController
{
	/** Prepares the view's model before it is rendered. */
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
	}

	/** Handles an event posted to the view; null means the response is complete. */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		return null;
	}

	/** The page that renders the view, here the one given. */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		return viewUrl;
	}
}
