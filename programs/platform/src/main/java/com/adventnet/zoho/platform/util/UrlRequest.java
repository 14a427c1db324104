/*
 * Holds the parts of an outgoing HTTP request (URL, method, query string, form fields) along with
 * a user id, agent token and user name, and builds the request data on demand. The three
 * credential values are merged in at call time by getQuerystring (GET only), getPostData and
 * getParameterMap under the keys zuserid, zticket and zname. So set the credentials before calling
 * those getters; later changes show up on the next call.
 */
package com.adventnet.zoho.platform.util;

import HTTPClient.NVPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UrlRequest
{
	private String url = null;
	private String querystring = null;
	/**
	 * Stays null until the first addPostData call. Fields keep insertion order, and duplicate keys
	 * are kept.
	 */
	private ArrayList<NVPair> postdata = null;
	private String httpMethod = "GET";

	private String appContext = null;

	private String userid = null;
	private String agenttoken = null;
	private String username = null;

	private boolean editMode = false;
	private HashMap properties = new HashMap();
	private Map parameterMap = null;

	public UrlRequest(String url)
	{
		this.url = url;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public void addPostData(String key, String value)
	{
		if(postdata == null)
		{
			postdata = new ArrayList<NVPair>(1);
		}
		postdata.add(new NVPair(key, value));
	}

	public String getQuerystring()
	{
		// Credentials are appended only for an exact "GET". Any other method string, including
		// "get", returns the stored query string unchanged.
		if(httpMethod.equals("GET"))
		{
			String tmpQueryString = "zuserid=" + userid + "&zticket=" + agenttoken + "&zname=" + username;

			if(querystring != null)
			{
				// The caller's query comes first. For example, "a=1" becomes "a=1&zuserid=...".
				tmpQueryString = querystring + "&" + tmpQueryString;
			}
			return tmpQueryString;
		}
		else
			return querystring;
	}

	public void setQuerystring(String querystring)
	{
		this.querystring = querystring;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getAppContext()
	{
		return appContext;
	}

	public void setAppContext(String appContext)
	{
		this.appContext = appContext;
	}

	public UrlRequest()
	{

	}

	public NVPair[] getPostData()
	{
		// posted fields followed by the agent's credentials
		int count = (postdata == null) ? 0 : postdata.size();
		// Three extra slots hold the credentials. With two added fields the array has five
		// entries, and the credentials sit at indexes 2 to 4, since i ends equal to count.
		NVPair[] post = new NVPair[count+3];
		int i = 0;
		for(i = 0; i < count; i++)
		{
			post[i] = postdata.get(i);
		}
		post[i] = new NVPair("zticket", agenttoken);
		post[i+1] = new NVPair("zuserid", getUserid());
		post[i+2] = new NVPair("zname", getUsername());
		return post;
	}

	public String toString()
	{
		return "Uri =" + url + "\n" + "Method=" + httpMethod + "\n" + "querysting = " + querystring;
	}

	public String getAgenttoken()
	{
		return agenttoken;
	}

	public void setAgenttoken(String agenttoken)
	{
		this.agenttoken = agenttoken;
	}

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public HashMap getProperties()
	{
		return properties;
	}

	public void setProperties(HashMap properties)
	{
		this.properties = properties;
	}

	public Map getParameterMap()
	{
		if(parameterMap == null)
		{
			parameterMap = new HashMap();
		}
		// Writes into the stored map, so a map given to setParameterMap gains or overwrites these
		// three keys.
		parameterMap.put("zticket", new String[]{agenttoken});
		parameterMap.put("zuserid", new String[]{getUserid()});
		parameterMap.put("zname", new String[]{getUsername()});
		return parameterMap;
	}

	public void setParameterMap(Map parameterMap)
	{
		this.parameterMap = parameterMap;
	}

}
