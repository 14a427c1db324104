/*
 * Struts action that relays page, list, list-item and appointment operations to a remote events
 * service over HTTP POST. Each public action builds an NVPair array, leaves its first two slots
 * empty and fills its own parameters from index 2. It passes the array with a relative path to the
 * private getContent, which fills the first two slots with ticket and API key, posts to events.url
 * plus the path, and returns the body or null. The body is kept in content for the public
 * getContent, and the action returns "success" or "error" by whether a body came back.
 */
package com.adventnet.zoho.platform.actions;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.zoho.platform.util.Util;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAction extends ZohoAction
{
	private String content = null;
	private String id = null;
	private String name = null;
	private String date = null;
	private String time = null;
	private String remindMe = null;
	private String repeat = null;
	/**
	 * Paths are appended directly, e.g. a base ending in "/events/" plus "lists" gives
	 * "/events/lists"; empty if the property is unset.
	 */
	private String mainUrl = System.getProperty("events.url", "");
	private String apiKey = Util.APIKEY;
	/**
	 * Read once when the action is built; getContent asks getAgenttoken again if this is null.
	 */
	private String ticket = this.getAgenttoken();
	private static final Logger LOGGER = Logger.getLogger(EventAction.class.getName());
	
	public String showClosedAppointments()
	{
		// Slots 0 and 1 stay empty here for ticket and apikey, which getContent fills.
		NVPair[] nvpair = new NVPair[3];
		
		nvpair[2] = new NVPair("pageId",this.getId());
		
		this.content = getContent("appointments/closed",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String showAppointments()
	{
		NVPair[] nvpair = new NVPair[3];
		
		nvpair[2] = new NVPair("pageId",this.getId());
		
		this.content = getContent("appointments/open",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String showLists()
	{
		NVPair[] nvpair = new NVPair[3];
		
		nvpair[2] = new NVPair("pageId",this.getId());
		
		this.content = getContent("lists",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String showPages()
	{
		// Only the two reserved slots, so the pages request carries nothing beyond ticket and
		// apikey.
		NVPair[] nvpair = new NVPair[2];
		
		this.content = getContent("pages",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public String getTime()
	{
		return this.time;
	}
	
	public void setTime(String time)
	{
		this.time = time;
	}
	
	public String getRemindMe()
	{
		return this.remindMe;
	}
	
	public void setRemindMe(String remindMe)
	{
		this.remindMe = remindMe;
	}
	
	public String getRepeat()
	{
		return this.repeat;
	}
	
	public void setRepeat(String repeat)
	{
		this.repeat = repeat;
	}
	
	
	/**
	 * Returns the body fetched by the last action method, or null if its request failed.
	 */
	@Override
	public String getContent()
    {
    	return content;
    }

	/**
	 * Returns the body of a POST to mainUrl + s_url, or null when the status is 400 or above or
	 * any exception is logged; nvpair needs at least two slots.
	 */
	private String getContent(String s_url,NVPair[] nvpair)
	{
		try
		{
			nvpair[0] = new NVPair("ticket",ticket);
			nvpair[1] = new NVPair("apikey",apiKey);
			
			if(ticket == null)
			{
				nvpair[0] = new NVPair("ticket",this.getAgenttoken());
			}
			 URL url = new URL(mainUrl+s_url);

			 HTTPConnection con = new HTTPConnection(url);

			 HTTPResponse response = null;
			 
			 // getFile gives the path and query of the URL, posted to the connection's host.
			 response = con.Post(url.getFile(), nvpair);
			 
			 if(response.getStatusCode() >= 400)
			 {
				return null;
			 }

			 // Decoded with the platform default charset.
			 String content = new String ( response.getData() );

			 return content;
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE,"Exception",exp);
			
			return null;
		}
	}
	
	public String deleteAppointment()
	{
		NVPair[] nvpair = new NVPair[2];
		
		// The id goes into the path, e.g. id "42" posts to appointment/delete/42.
		this.content = getContent("appointment/delete/"+ this.getId(),nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}

	public String deleteList()
	{
		NVPair[] nvpair = new NVPair[2];
		
		this.content = getContent("list/delete/"+ this.getId(),nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}

	public String deleteListItem()
	{
		NVPair[] nvpair = new NVPair[2];
		
		this.content = getContent("listitem/delete/"+ this.getId(),nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String deletePage()
	{
		NVPair[] nvpair = new NVPair[2];
		
		this.content = getContent("page/delete/"+ this.getId(),nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String createPage()
	{
		NVPair[] nvpair = new NVPair[3];
		
		nvpair[2] = new NVPair("pageTitle",this.getName());
		
		this.content = getContent("page/add/",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String createList()
	{
		NVPair[] nvpair = new NVPair[4];
		
		nvpair[2] = new NVPair("listName",this.getName());
		nvpair[3] = new NVPair("pageId",this.getId());
		
		this.content = getContent("list/add/",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
	
	public String createListItem()
	{
		NVPair[] nvpair = new NVPair[4];
		
		nvpair[2] = new NVPair("listItem",this.getName());
		nvpair[3] = new NVPair("listId",this.getId());
		
		this.content = getContent("listitem/add/",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}

	public String createAppointment()
	{
		// Six appointment fields fill slots 2 to 7 after the two reserved ones.
		NVPair[] nvpair = new NVPair[8];
		
		nvpair[2] = new NVPair("appTitle",this.getName());
		nvpair[3] = new NVPair("pageId",this.getId());
		nvpair[4] = new NVPair("schDate",this.getDate());
		nvpair[5] = new NVPair("schTime",this.getTime());
		nvpair[6] = new NVPair("remindMe",this.getRemindMe());
		nvpair[7] = new NVPair("repeatInt",this.getRepeat());
				
		this.content = getContent("appointment/add/",nvpair);
		
		if(content != null)
		{
			return "success";
		}
		else
		{
			return "error";
		}
	}
}
