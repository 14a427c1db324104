// Stand-in for the maker's client view framework.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

/** One rendering of a view: its id, the request and the model its controller prepares. */
public class ViewContext
{
	private final String uniqueId;
	private final HttpServletRequest request;
	private Object viewModel;

	public ViewContext(String uniqueId, HttpServletRequest request)
	{
		this.uniqueId = uniqueId;
		this.request = request;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public Object getViewModel()
	{
		return viewModel;
	}

	public void setViewModel(Object viewModel)
	{
		this.viewModel = viewModel;
	}
}
