// Stand-in for the maker's usage tracking tools.
package com.me.tools.upload;

/** The tracking server's answer to an upload. */
public class Response
{
	private final String responseString;

	public Response(String responseString)
	{
		this.responseString = responseString;
	}

	public String getResponseString()
	{
		return responseString;
	}
}
