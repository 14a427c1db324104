/*
 * Forwards a workspace address to the datasheet view. The request path, with the reports context
 * removed, is split on "/", and its numbered segments give a workspace id and an optional view id.
 * The public and sample paths forward straight to their own pages. Any other path is rebuilt as a
 * query string of ids, request parameters and flags and forwarded inside the server. The static
 * helpers let other code parse the same path layout.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZRWorkspaceHomeServlet extends HttpServlet 
{

	/**
	 * Indexes into the split path; index 0 holds the empty text before a leading slash, so
	 * "/ws/12/view/34" gives ["", "ws", "12", "view", "34"].
	 */
	private static final int TYPE = 1;
	private static final int WSID = 2;
	private static final int SUBTYPE = 3;
	private static final int VIEWID = 4;
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			ZDBRequest req = new ZDBRequestHttpImpl(request);
			String urlSplit[] = getURLSplit(req);
			// The public and sample workspaces' pages: their views render once they see the new address.
			if(urlSplit.length == 3 && (urlSplit[WSID].equals("public") || urlSplit[WSID].equals("sample")))
			{
				req.setAttribute("ISNEWURL", Boolean.TRUE);
				request.getRequestDispatcher(urlSplit[WSID].equals("public") ? "/ZDBPublicDatabases.cc" : "/ZDBSampleDatabases.cc").forward(request, response);
				return;
			}
			// Throws when segment 2 is missing or not a number; the catch below wraps that in a
			// ServletException.
			Long wsIdAndViewId[] = getDBIDAndObjIdFromURIsplit(urlSplit);
	
			String uriToRedirect = "/ZDBDataSheetView.cc";
			String queryString = "?";
			
			Long wsId = wsIdAndViewId[0];
			Long viewId = wsIdAndViewId[1];
			
			// Long.valueOf never returns null, so once parsing succeeded DBID is always present
			// and leads the query string.
			if(wsId!=null)
			{
				queryString+="DBID="+wsId;
			}
			
			if(viewId!=null)
			{
				queryString+="&"+"OBJID="+viewId;
			}
			
			Enumeration parameterNames = request.getParameterNames();
			while(parameterNames.hasMoreElements())
			{
				String name = parameterNames.nextElement().toString();
				String value = request.getParameter(name);
				// SHOWCOMMENTS becomes a request attribute only when both ids exist; otherwise it
				// is appended like any other parameter, name upper-cased and first value
				// URL-encoded, so ?foo=a b on /ws/5/view/9 yields
				// ?DBID=5&OBJID=9&FOO=a+b&IS_REDIRECTED=true.
				if(wsId!=null && viewId!=null && name.equals("SHOWCOMMENTS"))
				{
					req.setAttribute(name,value);
				}
				else
				{
					queryString+="&"+name.toUpperCase()+"="+URLEncoder.encode(value,"UTF-8");
				}
			}
			queryString+="&IS_REDIRECTED=true";
			if(isOpenInEditMode(urlSplit,viewId,req))
			{
				queryString+="&OPENINEDITMODE=true";
			}
			// Forwarding after the response is committed throws IllegalStateException, so nothing
			// is forwarded then.
			if(!response.isCommitted()){
				RequestDispatcher rd = request.getRequestDispatcher(req.getReportsContextName()+uriToRedirect+queryString);
				rd.forward(request, response);
			}
		}
		catch(Exception ex)
		{
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Only when segment 3 reads "edit", as in /ws/5/edit/9, does it ask ZDBGeneralUtil whether the
	 * object with viewId has an edit mode; shorter paths give false.
	 */
	public static boolean isOpenInEditMode(String urlSplit[],Long viewId,ZDBRequest req) throws Exception
	{
		if(urlSplit.length > 3 && urlSplit[3].equals("edit"))
		{
			return ZDBGeneralUtil.isCurrentObjHasEditMode(viewId,req);
		}
		else
		{
			return false;
		}
	}

	/**
	 * replaceFirst treats the context name as a regular expression and removes its first match;
	 * split drops trailing empty segments, so "/ws/5/" gives three parts, and any exception is
	 * logged and yields an empty array.
	 */
	public static String[] getURLSplit(ZDBRequest req){
		try
		{
			String reqURI=req.getRequestURI();
			String contextName = "";
			if(!"".equals(req.getReportsContextName())){
				contextName = req.getReportsContextName();
				reqURI = reqURI.replaceFirst(contextName, "");
			}

			return reqURI.split("/");
		}
		catch(Exception e)
		{
			Logger.getLogger(ZRWorkspaceHomeServlet.class.getName()).log(Level.SEVERE,"Exception in fetching WSID and VIEWID from URI.");
			return new String[]{};
		}
	}
	
	public static Long[] getDBIDAndObjIdFromURI(ZDBRequest req) throws Exception
	{
		return getDBIDAndObjIdFromURIsplit(getURLSplit(req));
	}
	
	/**
	 * Segment 4 is read only when present, so a path of four or fewer parts gives a null view id;
	 * a missing or non-numeric workspace segment throws.
	 */
	public static Long[] getDBIDAndObjIdFromURIsplit(String urlSplit[]) throws Exception
	{
			Long wsId = null;
			Long viewId = null;
			wsId = (Long.valueOf(urlSplit[WSID]));
			if(urlSplit.length > VIEWID)
			{
				viewId = Long.valueOf(urlSplit[VIEWID]);
			}
			return new Long[]{wsId,viewId};
	}
	
	
	
}
