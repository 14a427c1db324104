/*
 * Builds the page model for a shared slideshow and holds the static helpers behind it.
 * updateViewModel reads the slide ID, slide key and display options from the request. It resolves
 * the database from the slide, rejects the request unless the owner's plan allows slideshows, and
 * loads the slide's views with a query filtered by both ID and key. Everything is then packed into
 * one JSON string plus request attributes for the view. getDBIDFromSlideID must succeed before any
 * step that needs dbId, and needsLogin repeats that lookup. updateSlideShowViews rewrites a
 * slide's view list.
 */
package com.adventnet.zoho.db.slideshow;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBViewProcessorServlet;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBSlideshow extends DefaultViewController implements ZDBMetaDataConstants
{
	/**
	 * Replaces any requested interval below the minimum; with the default minimum of 10, a request
	 * of 5 becomes 25, not 10.
	 */
	public static final int DEF_INTERVAL = 25;
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		HttpServletRequest request = viewCtx.getRequest();
		ZDBRequest req  		   = new ZDBRequestHttpImpl(request); 
		Long slideId               = req.getRequiredLongParam("SLIDEID");
		String slideKey    	       = req.getRequiredParam("SLIDEKEY");
		int minInterval 		   = getSlideshowMinimumInterval();
		// When INTERVAL is absent, the configured minimum itself is used, so the check further
		// down leaves it unchanged.
		Integer interval           = req.getIntParam("INTERVAL",minInterval);
		boolean autoplay           = req.getBooleanParam("AUTOPLAY",true);
		boolean repeat             = req.getBooleanParam("REPEAT",true);
		boolean includeTitle       = req.getBooleanParam("INCLUDETITLE",false);
		boolean includeDesc        = req.getBooleanParam("INCLUDEDESC",false);
		boolean notLoggedIn        = ZDBSecurityAPI.isPublicUser();
		
		// The database is found from the slide ID alone; the key is only checked by the view query
		// below.
		Long dbId = getDBIDFromSlideID(slideId);
		req.setAttribute("DBID", dbId);
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,req);
		boolean isDBOwnerNotAdmin = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req);
		String reportsContextName = req.getReportsContextName();
		ZDBDomainMap dm = req.getDomainMap();
		boolean showPwdLogo = dm.showPwdLogo(true,dbConf,req);
		
		Long dbOwnerZuid           = ZDBSecurityAPI.getDBOwnerZUID(dbId,req);
		// The permission is looked up against the database owner's account, not the viewer's, so a
		// shared link stops working when the owner's plan lacks slideshows.
		boolean isAllowed          = ZDBPaymentAPI.getSlideShowStatus(dbOwnerZuid, req);
		if(!isAllowed)
		{	
			throw new ZDBException(ZDBMetaDataErrorCodes.SLIDESHOW_NOT_AVAILABLE);
		}
		if(interval < minInterval)
		{
			interval = DEF_INTERVAL;
		}
		
		// Filtering on both ID and key means a wrong key returns no rows and ends in the exception
		// below rather than an empty slideshow.
		String query = SQLQueryAPI.getSQLString("ZDBSlideshow", new Object[][]{{"ID",slideId},{"SLIDEKEY",slideKey}},true);
		ArrayList<Object[]> slideInfo = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(slideId));
		if(slideInfo.isEmpty())
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.SLIDESHOW_NOVIEWS_AVAILABLE);
		}
		
		String name = slideInfo.get(0)[0].toString();
		JSONObject views = new JSONObject();
		Iterator<Object[]> it = slideInfo.iterator();
		int i = 0;
		while(it.hasNext())
		{
			Object[] nextRow = it.next();
			// Each entry is an array of view ID, column 2, column 4 (empty string when null),
			// column 5, and the row's position; column 3 is not copied.
			JSONArray viewInfo = new JSONArray();
			String viewId = nextRow[1].toString();
			viewInfo.put(viewId);
			viewInfo.put(nextRow[2].toString());
			viewInfo.put(nextRow[4] == null ? "" : nextRow[4].toString());
			viewInfo.put(nextRow[5].toString());
			// The position counts rows in query order and rises for every row, so if two rows
			// share a view ID the later one overwrites the earlier one in the map.
			viewInfo.put(i);
			views.put(viewId,viewInfo);
			i++;
		}
		
		JSONObject slideShowInfo = new JSONObject();
		slideShowInfo.put("SLIDEID", slideId.toString());
		slideShowInfo.put("SLIDEKEY",slideKey );
		slideShowInfo.put("INTERVAL", interval );
		slideShowInfo.put("AUTOPLAY", autoplay );
		slideShowInfo.put("REPEAT", repeat );
		slideShowInfo.put("INCLUDETITLE", includeTitle );
		slideShowInfo.put("INCLUDEDESC", includeDesc );
		slideShowInfo.put("VIEWSINFO", views );
		slideShowInfo.put("DBID",dbId.toString() );
		slideShowInfo.put("ISNEWDASHBOARD",ZDBDashboardUtils.isNewDashboardPropEnabled(dbId,req));
		slideShowInfo.put("ISDBOWNERNOTDBADMIN",isDBOwnerNotAdmin );
		slideShowInfo.put("NOTLOGGEDIN",notLoggedIn );
		slideShowInfo.put("MININTERVAL",minInterval );
		slideShowInfo.put("MAPFONT_STATICURL", ZDBGlobalSettings.get("zdb.maps.staticserverurl.font", ""));
		// The flag is true only when the setting is exactly "true"; an unset value gives the empty
		// default and so false.
		slideShowInfo.put("IS_REPORTS_IN_JEST_TESTING_MODE","true".equals(ZDBGlobalSettings.get("jest.testing.enabled","")));
		slideShowInfo.put("CONTENTPATH",ZDBViewProcessorServlet.getContentPath(request));
		slideShowInfo.put("REPORTS_CONTEXT_NAME",reportsContextName);
		slideShowInfo.put("USERLOCALE",I18NAPI.getLocaleInfoAsString(req));
		slideShowInfo.put("ISDBOWNER",ZDBSecurityAPI.isDBOwner(dbId,req));
		slideShowInfo.put("JSPATH",FilesListUtil.getJSPath(req));
		slideShowInfo.put("COMMONTHEMEDIR", FilesListUtil.getThemeDir(req));
		slideShowInfo.put("THEMENFONT", "themes/common/styles/"+FilesListUtil.getFontName(req)+"/");
		slideShowInfo.put("BROWSERTITLE",ZDBUtil.IS_SAS_BUILD ? dm.getExpPgBrowserTxt(req):ZDBDomainAPI.getBrowserText(req));
		//VMF related
		slideShowInfo.put("VMFNEWREQUEST",true);
		slideShowInfo.put("MAPFONT_STATICURL",ZDBGlobalSettings.get("zdb.maps.staticserverurl.font", ""));
		
		
		req.setAttribute("INCLUDETITLE",includeTitle);
		req.setAttribute("INCLUDEDESC",includeDesc);
		req.setAttribute("SHOWPOWEREDBY", showPwdLogo);
		// The whole model reaches the page as one serialized JSON string.
		req.setAttribute("SLIDEINFO",slideShowInfo.toString());
		req.setAttribute("ZDB_MAIN_DBID",dbId);
		req.setAttribute("REMTOOLBAR",false);
		req.setAttribute("ISCLOUDDB",ZRCloudDBAPI.isCloudDB(dbId, req));	
		// The toolbar is hidden unless the request explicitly sets HIDETOOLBAR to false.
		req.setAttribute("HIDETOOLBAR", req.getBooleanParam("HIDETOOLBAR",true));
		// needsLogin re-reads SLIDEID and SLIDEKEY from the request itself and repeats the
		// database lookup.
		req.setAttribute("NEEDSLOGIN",needsLogin(req));
		ZDBDataAPI.setIntegDBDetails(dbId,null,req);		
	}
	
	/** The slideshow shows the views, in this order, in place of those it showed. */
	public static void updateSlideShowViews(ZDBRequest req, final Long dbId, final Long slideId, final String[] viewIds) throws Exception
	{
		// Both updates run inside the callback passed to invokeInNewTransaction, so the delete and
		// the insert belong to the same transaction.
		com.adventnet.persistence.ZDBPackageAccessUtil.invokeInNewTransaction(new com.adventnet.persistence.ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData) throws Exception {
				// The view-to-slide rows are built before anything is deleted, so an error here
				// leaves the existing list untouched.
				Object[][] viewIdVsSlideId = com.adventnet.zoho.db.api.ZDBReportClientAPIUtil.getViewVsSlidesArray(viewIds, slideId.longValue(), dbId);
				// All current views of the slide are removed first; the insert then writes the new
				// ones in the order of viewIds.
				SQLQueryAPI.executeUpdate("ZDBDeleteSlideshowViews", new Object[][] {{"ID", slideId}}, new RptSQLAdapter(dbId));
				SQLQueryAPI.executeUpdate("ZDBAddSlideshowViews", new Object[][] {{"SLIDEVIEWSINFO", viewIdVsSlideId}}, new RptSQLAdapter(dbId));
				return true;
			}
		}, null);
	}

	/**
	 * Returns the first column of the first row as the database ID, or throws
	 * SLIDESHOW_NOT_AVAILABLE when the slide has no row, so it never returns null.
	 */
	public static Long getDBIDFromSlideID(long slideId) throws Exception
	{
		Long dbId = null;
		String query = com.zoho.reports.framework.query.SQLQueryAPI.getSQLString("ZDBGetDBIDFromSlideID", new Object[][]{ 
				{"ID",slideId}
			});		
		ArrayList result= (ArrayList)com.zoho.reports.framework.query.SQLQueryAPI.getAsListOfArray(query,new com.zoho.reports.integ.RptSQLAdapter(slideId));
		if(result.size()>0)
		{
		 dbId = Long.parseLong(((Object[])result.get(0))[0].toString());	
		}else
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.SLIDESHOW_NOT_AVAILABLE);
		}		
		return dbId;
	}
	
	/**
	 * Starts from true and clears the flag only when a slide ID and key are both present, a
	 * permission row matches them, and the domain check passes. An unknown slide ID throws from
	 * getDBIDFromSlideID instead of returning true.
	 */
	public static boolean needsLogin(ZDBRequest req) throws Exception
	{
		Long slideId         = req.getOptionalLongParam("SLIDEID");
		String slideKey    	 = req.getOptionalParameter("SLIDEKEY", 100);
	
		boolean loginNeeded = true;
		if(slideId!=null && slideKey!=null){
			Long dbId = getDBIDFromSlideID(slideId);
			String query = com.zoho.reports.framework.query.SQLQueryAPI.getSQLString("ZDBGetSlideshowPerm", new Object[][]{ 
					{"ID",slideId},
					{"SLIDEKEY",slideKey},
				});
			ArrayList result= (ArrayList)com.zoho.reports.framework.query.SQLQueryAPI.getAsListOfArray(query,new com.zoho.reports.integ.RptSQLAdapter(slideId));
			if(result.size()>0 && dbId != null && (ZDBSecurityAPI.checkIfTrustedDomainForPvtLinkAccess(dbId,req))){
				loginNeeded = false;
			}
		}
		return loginNeeded;
	}
		
	public static int getSlideshowMinimumInterval(){
		// Defaults to 10 when the setting is absent; a non-numeric setting makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(ZDBGlobalSettings.get("slideshow.minimuminterval","10"));
	}
}
