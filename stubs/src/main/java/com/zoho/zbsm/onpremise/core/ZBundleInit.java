// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.onpremise.core;

import com.zoho.zbsm.onpremise.handlers.ZBundleHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** Registers the product's bundle handler and describes the setup to the admin panel's client. */
public class ZBundleInit
{
	private static volatile ZBundleHandler handler;

	public static void initialize(Class<? extends ZBundleHandler> handlerClass) throws ZBundleException
	{
		try
		{
			handler = handlerClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new ZBundleException("Cannot create the bundle handler " + handlerClass.getName(), e);
		}
	}

	private static ZBundleHandler getHandler() throws ZBundleException
	{
		if (handler == null)
		{
			throw new ZBundleException("No bundle handler is initialized");
		}
		return handler;
	}

	/** The licence, the setup details and whether the app is registered with a bundle. */
	public static JSONObject getMetaJsonForClient(HttpServletRequest request) throws ZBundleException
	{
		ZBundleHandler h = getHandler();
		JSONObject meta = new JSONObject();
		meta.put("license_id", h.getLicenseID());
		meta.put("setup_details", h.getOnpremSetupDetails());
		meta.put("registered", h.getRegisterAppInfo() != null);
		meta.put("server_url", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath());
		return meta;
	}
}
