// Stand-in for the maker's web action framework.
package com.zoho.mickeyclient.action;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/** What the framework knows of the action being run: its Struts mapping and form. */
public class ActionContext
{
	private final ActionMapping mapping;
	private final ActionForm form;

	public ActionContext(ActionMapping mapping, ActionForm form)
	{
		this.mapping = mapping;
		this.form = form;
	}
}
