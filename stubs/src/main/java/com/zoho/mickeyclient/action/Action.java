// Stand-in for the maker's web action framework.
package com.zoho.mickeyclient.action;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An action of the framework; Struts runs it as its own action, through executeAndGet. */
public abstract class Action extends org.apache.struts.action.Action
{
	public abstract ActionForward executeAndGet(ActionContext context, HttpServletRequest request, HttpServletResponse response) throws Exception;

	@Override
	public org.apache.struts.action.ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return executeAndGet(new ActionContext(mapping, form), request, response);
	}
}
