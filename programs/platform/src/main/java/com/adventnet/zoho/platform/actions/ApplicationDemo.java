/*
 * Handles a request to open the demo of a published application. It resolves the owner's user id
 * from the owner name and loads the application by owner and callback URL. It then either
 * redirects to the demo path or builds a property map for a waiting page. The setters supply
 * ownername, callbackUrl and rawText, which must be set before execute runs. The chosen message
 * ends up in appContent, which is read through getAppContent.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.util.Util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDemo extends ZohoAction
{

    private static final Logger LOGGER = Logger.getLogger(ApplicationDemo.class.getName());
    private String callbackUrl = null;
    private String ownername = null;
    private Long ownerzuid = null;
    private long version=-1;
	/**
	 * When true, execute writes appContent as the response body through setContent and returns
	 * htmlresponse instead of success.
	 */
	private boolean rawText = false;

    public String getOwnername()
    {
        return ownername;
    }

    /**
     * Resolves the user id lazily from ownername on the first call and caches it. If ownername is
     * null or the lookup throws, the exception is logged and null is returned, and a later call
     * tries the lookup again.
     */
    public Long getOwnerzuid()
    {
        if(ownerzuid == null && ownername!=null)
        {
            try
            {
                ownerzuid=Util.getZUID(ownername);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception", e);
            }
        }
        return ownerzuid;
    }

    public void setOwnername(String ownername)
    {
        this.ownername = ownername;
    }

    public String getCallbackUrl()
    {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl)
    {
        this.callbackUrl = callbackUrl;
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion(long version)
    {
        this.version = version;
    }


    public boolean isRawText() {
		return rawText;
	}

	public void setRawText(boolean rawText) {
		this.rawText = rawText;
	}

	public String execute()
    {
        try
        {
            ApplicationDao dao = ApplicationDao.getInstance();
            ApplicationInfo origInfo = dao.getAppInfoFromDB(getOwnerzuid()+"", callbackUrl, true);
            // Only a global application has a demo here, so an app that is missing or not global
            // gets the nosuchapp message.
            if(origInfo == null || !origInfo.isGlobal())
            {
                appContent = getText("zc.app.nosuchapp");
            }
            else
            {
                // The demo copy is looked up with the original app's owner id, not the resolved
                // one; a null result means the demo is not published yet.
                ApplicationInfo info = dao.getDemoAppInfo(origInfo.getOwnerzuid(), callbackUrl, -1.0F);
                if(info!=null)
                {
                    // For example, ownername o1, callbackUrl crm and demo owner d1 give
                    // /demo/o1/crm/d1/. A demotype of x is then appended straight after the
                    // trailing slash as demotype=x.
                    location = "/demo/" + ownername +"/"+ callbackUrl +"/"+ info.getOwnername() +"/";
                    String demotype = getParamValue("demotype");
                    if(demotype!=null)
                    {
                        location +="demotype="+demotype;
                    }
                    return "redirect";
                }
                else
                {                
                    appContent = getText("zc.demo.publishinprogress");
                    // Fills the properties the waiting view reads, mostly copied from the original
                    // app's metadata.
                    HashMap properties = new HashMap();
                    properties.put("waiting", "true");
                    properties.put("demo", "true");
                    properties.put("appId", origInfo.getAppId());
                    properties.put("appName", origInfo.getAppName());
                    properties.put("internal", origInfo.isInternal());
                    properties.put("aboutPage", origInfo.getAboutPage());
                    properties.put("global", origInfo.isGlobal());
                    properties.put("ownername", ownername);
                    properties.put("canvasurl", origInfo.getCanvasurl());
                    properties.put("callbackUrl", callbackUrl);
                    properties.put("tags", origInfo.getTags());
                    properties.put("count", origInfo.getCount());
                    properties.put("rating", origInfo.getRating());
                    properties.put("withData", origInfo.isWithData());
                    // The isGlobal check always holds in this branch. The install flag is
                    // therefore set whenever the viewer is not the app owner.
                    if (origInfo.isGlobal() && !origInfo.getOwnerzuid().equals(getRemoteUserId())) {
                        properties.put("install", "true");
                    }
                    setProperties(properties);
                }
            }
			// The redirect case has already returned, so this point is reached only with the
			// nosuchapp or publish-in-progress message.
			if(!rawText) {
				return "success";
			}
			setContent(appContent);
			return "htmlresponse";

        }
        catch (Exception e)
        {
            // Any exception from the lookups falls back to the nosuchapp message and the success
            // result, even when rawText is true.
            LOGGER.log(Level.SEVERE, "Exception", e);
            appContent = getText("zc.app.nosuchapp");
        }
        return "success";
    }

    /**
     * Localized message for the view; it stays null when execute redirects.
     */
    private String appContent = null;

    public String getAppContent()
    {
        return appContent;
    }

}
