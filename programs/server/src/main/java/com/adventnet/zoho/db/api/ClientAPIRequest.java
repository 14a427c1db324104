package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A client API request together with its response, so that the servlet can tell whether the
 * handler already sent the response itself.
 */
public class ClientAPIRequest extends ZDBRequestHttpImpl
{
	private final HttpServletResponse response;

	public ClientAPIRequest(HttpServletRequest request, HttpServletResponse response)
	{
		super(request);
		this.response = response;
	}

	public boolean isResponseWritten()
	{
		return response.isCommitted();
	}
}
