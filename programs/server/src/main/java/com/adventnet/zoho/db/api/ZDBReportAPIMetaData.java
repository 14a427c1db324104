package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIFolderUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata answers of the report API: workspaces (catalogs) with their views, the views and
 * folders of a workspace, name and id lookups, view info, and column visibility. The list answers
 * are written between addResponsePrefix and addResponseSuffix, in XML or JSON.
 */
public class ZDBReportAPIMetaData implements ZDBReportAPIErrorCodes, ZDBMetaDataConstants
{
	/** The name of each view type, by its number. */
	static final Map<Integer, String> VIEW_TYPE_NAMES = new HashMap<Integer, String>();

	static
	{
		for(Object name : ZDBALL_TYPE_MAP.keySet())
		{
			VIEW_TYPE_NAMES.put(((Number) ZDBALL_TYPE_MAP.get(name)).intValue(), name.toString());
		}
	}

	static boolean isXML(String format)
	{
		return "XML".equalsIgnoreCase(format);
	}

	static String xml(Object value)
	{
		return EscapeUtil.escSplCharsAsXML(String.valueOf(value == null ? "" : value));
	}

	// ----- response frame -----

	public static void addResponsePrefix(HttpServletResponse response, String format, String uri, String action) throws IOException
	{
		Writer out = response.getWriter();
		if(isXML(format))
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response uri=\"" + xml(uri) + "\" action=\"" + xml(action) + "\">\n<result>");
		}
		else
		{
			out.write("{\n \"response\":{\n\t\"uri\":" + JSONObject.quote(String.valueOf(uri)) + ",\n\t\"action\":" + JSONObject.quote(String.valueOf(action)) + ",\n\t\"result\":");
		}
	}

	public static void addResponseSuffix(HttpServletResponse response, String format, String uri, String action) throws IOException
	{
		response.getWriter().write(isXML(format) ? "</result>\n</response>" : "\n }\n}");
	}

	// ----- lookups -----

	/** The id of the user's workspace of that name; with throwIfAbsent, an unknown name is an error. */
	public static long getDatabaseIDFromName(String dbName, long zuId, ZDBRequest req, boolean throwIfAbsent) throws Exception
	{
		long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		if(dbId == -1 && throwIfAbsent)
		{
			throw new ZDBException(VIEWS_NOT_FOUND, new Object[]{dbName}, null);
		}
		return dbId;
	}

	public static String getDatabaseNameFromID(long dbId, long zuId, ZDBRequest req, boolean throwIfAbsent) throws Exception
	{
		String dbName = ZDBMetaDataUtil.getDatabaseNameForId(dbId);
		if(dbName == null && throwIfAbsent)
		{
			throw new ZDBException(VIEWS_NOT_FOUND, new Object[]{String.valueOf(dbId)}, null);
		}
		return dbName;
	}

	public static boolean isDbExist(String dbName, ZDBRequest req) throws Exception
	{
		return ZDBMetaDataUtil.getDBIDFromZuId(dbName, req.getZUID(), true) != -1;
	}

	public static boolean isViewExist(ZDBRequest req, Long zuId, Long dbId, String viewName) throws Exception
	{
		for(Object[] view : getViews(req, dbId, ZDBALL_TYPE_ARR))
		{
			if(viewName.equalsIgnoreCase(String.valueOf(view[1])))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isColumnExist(ZDBRequest req, Long zuId, Long viewId, String colName) throws Exception
	{
		return findColumn(ZDBCacheAPI.getConfig(viewId, req), colName) != null;
	}

	static Object[] findColumn(ViewConfig vc, String colName)
	{
		Object[] viewCol = vc.viewColNameMap.get(colName);
		if(viewCol == null)
		{
			for(Object[] col : vc.viewCols)
			{
				if(colName.equalsIgnoreCase(String.valueOf(col[1])) || colName.equalsIgnoreCase(String.valueOf(col[2])))
				{
					return col;
				}
			}
		}
		return viewCol;
	}

	/**
	 * {view id, name, type number, type name, description, workspace id, workspace name, parent view
	 * id} of a view the user may read, which must be in the workspace.
	 */
	public static Object[] getViewInfo(ZDBRequest req, Long objId, Long dbId) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		if(vc == null || (dbId != null && !dbId.equals(vc.getDBID())))
		{
			throw new ZDBException(VIEWS_NOT_FOUND, new Object[]{String.valueOf(objId)}, null);
		}
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", "");
		int type = vc.getViewType();
		return new Object[]{objId, vc.getDisplayName(), type, VIEW_TYPE_NAMES.get(type), vc.getDesc(), vc.getDBID(),
				ZDBMetaDataUtil.getDatabaseNameForId(vc.getDBID()), vc.parentViewId};
	}

	// ----- lists -----

	static ArrayList<Object[]> getViews(ZDBRequest req, Long dbId, Integer[] types) throws Exception
	{
		return ZRAPIViewUtil.getViewListForWorkspace(req, dbId, types, null, null, null, null, false, null, null);
	}

	/** Writes a workspace's views: id, name, type and description each. */
	static void writeViews(Writer out, String format, ArrayList<Object[]> views) throws IOException
	{
		if(isXML(format))
		{
			out.write("<views>");
			for(Object[] view : views)
			{
				out.write("<view id=\"" + view[0] + "\" name=\"" + xml(view[1]) + "\" type=\"" + xml(view[4]) + "\" description=\"" + xml(view[5]) + "\" folderid=\"" + view[6] + "\"/>");
			}
			out.write("</views>");
		}
		else
		{
			JSONArray arr = new JSONArray();
			for(Object[] view : views)
			{
				arr.put(new JSONObject().put("viewId", String.valueOf(view[0])).put("viewName", view[1]).put("viewType", view[4])
						.put("viewDesc", view[5] == null ? "" : view[5]).put("folderId", String.valueOf(view[6])));
			}
			out.write(arr.toString());
		}
	}

	/** Writes workspaces (rows of the workspace lists), with their views from level 2 on. */
	static void writeCatalogs(Writer out, String format, ArrayList<Object[]> workspaces, int level, String[] dbNames, ZDBRequest req) throws Exception
	{
		Set<String> names = null;
		if(dbNames != null)
		{
			names = new HashSet<String>();
			for(String name : dbNames)
			{
				names.add(name.toLowerCase());
			}
		}
		JSONArray arr = new JSONArray();
		if(isXML(format))
		{
			out.write("<catalogs>");
		}
		for(Object[] ws : workspaces)
		{
			if(names != null && !names.contains(String.valueOf(ws[0]).toLowerCase()))
			{
				continue;
			}
			Long dbId = (Long) ws[3];
			if(isXML(format))
			{
				out.write("<catalog id=\"" + dbId + "\" name=\"" + xml(ws[0]) + "\" description=\"" + xml(ws[2]) + "\" isdefault=\"" + Long.valueOf(1).equals(ws[1]) + "\">");
				if(level >= 2)
				{
					writeViews(out, format, getViews(req, dbId, ZDBALL_TYPE_ARR));
				}
				out.write("</catalog>");
			}
			else
			{
				JSONObject obj = new JSONObject().put("dbId", String.valueOf(dbId)).put("dbName", ws[0]).put("dbDesc", ws[2] == null ? "" : ws[2])
						.put("isDefault", Long.valueOf(1).equals(ws[1]));
				if(level >= 2)
				{
					java.io.StringWriter views = new java.io.StringWriter();
					writeViews(views, format, getViews(req, dbId, ZDBALL_TYPE_ARR));
					obj.put("views", new JSONArray(views.toString()));
				}
				arr.put(obj);
			}
		}
		out.write(isXML(format) ? "</catalogs>" : arr.toString());
	}

	/** The user's own workspaces. */
	public static void appendCatalogList(HttpServletRequest request, HttpServletResponse response, String format, int level, String[] dbNames) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		writeCatalogs(response.getWriter(), format, ZRAPIWorkspaceUtil.getMyWorkspaceList(req), level, dbNames, req);
	}

	/** The workspaces shared to the current user, those of the custom domain when one is named. */
	public static String getSharedCatalogList(String format, int level, String[] dbNames, String domainName) throws Exception
	{
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), "SHAREDDBLIST", ZDBSecurityAPI.getZUID(), 0L, domainName);
		java.io.StringWriter out = new java.io.StringWriter();
		writeCatalogs(out, format, ZRAPIWorkspaceUtil.getSharedWorkspaceList(req), level, dbNames, req);
		return out.toString();
	}

	public static void appendViewList(HttpServletRequest request, HttpServletResponse response, String format, Long dbId, int level, String[] viewNames, ZDBRequest forUser) throws Exception
	{
		appendViewList(request, response, format, dbId, level, viewNames, forUser, null);
	}

	/** The workspace's views the user (forUser, else the requester) may see, of the types named (all when null). */
	public static void appendViewList(HttpServletRequest request, HttpServletResponse response, String format, Long dbId, int level, String[] viewNames, ZDBRequest forUser, String viewTypes) throws Exception
	{
		ZDBRequest req = forUser != null ? forUser : new ZDBRequestHttpImpl(request);
		Integer[] types = ZDBALL_TYPE_ARR;
		if(viewTypes != null)
		{
			String[] parts = viewTypes.split("\\s*,\\s*");
			types = new Integer[parts.length];
			for(int i = 0; i < parts.length; i++)
			{
				types[i] = Integer.valueOf(parts[i].trim());
			}
		}
		ArrayList<Object[]> views = getViews(req, dbId, types);
		if(viewNames != null)
		{
			List<String> wanted = java.util.Arrays.asList(viewNames);
			views.removeIf(view -> !wanted.contains(String.valueOf(view[1])));
		}
		writeViews(response.getWriter(), format, views);
	}

	static void writeFolders(Writer out, String format, ArrayList<Object[]> folders) throws IOException
	{
		if(isXML(format))
		{
			out.write("<folders>");
			for(Object[] folder : folders)
			{
				out.write("<folder id=\"" + folder[0] + "\" name=\"" + xml(folder[1]) + "\" description=\"" + xml(folder[2]) + "\" isdefault=\"" + folder[4] + "\"/>");
			}
			out.write("</folders>");
		}
		else
		{
			JSONArray arr = new JSONArray();
			for(Object[] folder : folders)
			{
				arr.put(new JSONObject().put("folderId", String.valueOf(folder[0])).put("folderName", folder[1])
						.put("folderDesc", folder[2] == null ? "" : folder[2]).put("isDefault", folder[4]));
			}
			out.write(arr.toString());
		}
	}

	/** All folders of the workspace (for its owner). */
	public static void appendFoldersList(ZDBRequest req, HttpServletResponse response, String format, Long dbId) throws Exception
	{
		writeFolders(response.getWriter(), format, ZRAPIFolderUtil.getAllFolderList(req, dbId));
	}

	/** The folders of the workspace that the requester may see. */
	public static void appendAllowedFoldersList(HttpServletRequest request, HttpServletResponse response, String format, Long dbId) throws Exception
	{
		writeFolders(response.getWriter(), format, ZRAPIFolderUtil.getAllowedFolderList(new ZDBRequestHttpImpl(request), dbId));
	}

	/** DATABASEMETADATA: ZOHO_METADATA names the list, ZOHO_CATALOGLIST (workspaces) or ZOHO_CATALOGINFO (views of ZOHO_DB_NAME). */
	public static void handleMetaDataRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String format = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
		String metadata = req.getRequiredParam("ZOHO_METADATA", new String[]{"ZOHO_CATALOGLIST", "ZOHO_CATALOGINFO"});
		String uri = (String) req.getAttribute("ZDB_REQ_URI");
		addResponsePrefix(response, format, uri, "DATABASEMETADATA");
		if("ZOHO_CATALOGLIST".equals(metadata))
		{
			appendCatalogList(request, response, format, 1, null);
		}
		else
		{
			long dbId = getDatabaseIDFromName(req.getRequiredParam("ZOHO_DB_NAME"), req.getZUID(), req, true);
			if(!ZDBSecurityAPI.isAnyViewSharedInDB(dbId, req))
			{
				throw new ZDBException(VIEWS_NOT_FOUND, new Object[]{req.getParam("ZOHO_DB_NAME")}, null);
			}
			appendViewList(request, response, format, dbId, 2, null, req);
		}
		addResponseSuffix(response, format, uri, "DATABASEMETADATA");
	}

	// ----- columns and users -----

	/** Hides or shows the named columns of the view; a row {name, done} a column. */
	public static ArrayList<Object[]> hideOrShowColumns(String operation, ZDBRequestHttpImpl req, ViewConfig vc, String[] columnNames) throws Exception
	{
		boolean visible = "SHOWCOLUMN".equalsIgnoreCase(operation);
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		boolean changed = false;
		for(String name : columnNames)
		{
			Object[] viewCol = findColumn(vc, name);
			if(viewCol != null)
			{
				viewCol[12] = visible;
				changed = true;
			}
			result.add(new Object[]{name, viewCol != null});
		}
		if(changed)
		{
			vc.saveConfig(false, req);
		}
		return result;
	}

	/** The users a user who administers nothing may list: that user alone, {email, active, zuid, zaid, role}. */
	public static ArrayList<Object[]> getUsers(ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> users = new ArrayList<Object[]>();
		users.add(new Object[]{req.getEmailId(), true, req.getZUID(), req.getZAID(), null});
		return getUsersList(users, req);
	}

	/** Rows {email, active, zuid, zaid, role} as {email, active, zuid, role}. */
	public static ArrayList<Object[]> getUsersList(ArrayList<Object[]> usersList, ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		for(Object[] user : usersList)
		{
			result.add(new Object[]{user[0], user[1], user[2], user[4]});
		}
		return result;
	}
}
