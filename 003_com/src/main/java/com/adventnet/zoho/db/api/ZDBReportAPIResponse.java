package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report API's answers. Every answer is a "response" naming the request's URI and action and
 * holding its result: in XML
 * {@code <response uri=".." action=".."><result>..</result></response>}, in JSON
 * {@code {"response":{"uri":"..","action":"..","result":{..}}}}. Parts written one after another
 * (prefix, criteria, result, suffix) make up the same document.
 */
public class ZDBReportAPIResponse implements ZDBReportAPIConstants
{
	/**
	 * The message as the result of the request.
	 */
	public static String getResponseForJSON(ZDBRequest req, String message) throws IOException
	{
		return getResponseForJSON(req, new JSONObject().put("message", message));
	}

	/**
	 * The map's entries as the result of the request.
	 */
	public static String getResponseForJSON(ZDBRequest req, Map<?, ?> result) throws IOException
	{
		return getResponseForJSON(req, new JSONObject(result));
	}

	private static String getResponseForJSON(ZDBRequest req, JSONObject result) throws IOException
	{
		StringWriter out = new StringWriter();
		getPrefixRespForJSON(out, req);
		out.write("\t\"result\":");
		out.write(result.toString());
		getSuffixRespForJSON(out, req);
		return out.toString();
	}

	public static String getResponseForXML(ZDBRequest req, String message) throws IOException
	{
		StringWriter out = new StringWriter();
		getPrefixRespForXML(out, req);
		out.write("<result><message>");
		out.write(EscapeUtil.escSplCharsAsXML(message));
		out.write("</message></result>");
		getSuffixRespForXML(out);
		return out.toString();
	}

	/**
	 * Opens the XML response; the result follows and getSuffixRespForXML closes it.
	 */
	public static void getPrefixRespForXML(Writer out, ZDBRequest req) throws IOException
	{
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response");
		String uri = getURI(req);
		if(uri != null)
		{
			out.write(" uri=\"" + EscapeUtil.escSplCharsAsXML(uri) + "\"");
		}
		String action = getAction(req);
		if(action != null)
		{
			out.write(" action=\"" + EscapeUtil.escSplCharsAsXML(action) + "\"");
		}
		out.write(">\n");
	}

	public static void getSuffixRespForXML(Writer out) throws IOException
	{
		out.write("\n</response>");
	}

	/**
	 * Opens the JSON response; the members that follow end with a comma but the last, the result,
	 * and getSuffixRespForJSON closes it.
	 */
	public static void getPrefixRespForJSON(Writer out, ZDBRequest req) throws IOException
	{
		out.write("{\n \"response\":{\n");
		String uri = getURI(req);
		if(uri != null)
		{
			out.write("\t\"uri\":" + JSONObject.quote(uri) + ",\n");
		}
		String action = getAction(req);
		if(action != null)
		{
			out.write("\t\"action\":" + JSONObject.quote(action) + ",\n");
		}
	}

	public static void getSuffixRespForJSON(Writer out, ZDBRequest req) throws IOException
	{
		out.write("\n }\n}");
	}

	public static void getPrefixRespForHTML(Writer out, ZDBRequest req, String whichView, String exportType, boolean isGridThemeNoChanged) throws IOException
	{
		out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>");
		out.write(EscapeUtil.escSplCharsAsHTML(whichView));
		out.write("</title>\n</head>\n<body>\n");
	}

	/**
	 * Opens a dashboard's HTML page; the dashboard writes its own styles.
	 */
	public static void getPrefixRespForDashboardAsHTML(Writer out) throws IOException
	{
		out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n</head>\n<body>\n");
	}

	public static void getSuffixRespForHTML(Writer out) throws IOException
	{
		out.write("\n</body>\n</html>");
	}

	public static void getCriteriaRespForXML(Writer out, String criteria) throws IOException
	{
		out.write("<criteria>");
		out.write(criteria == null ? "" : EscapeUtil.escSplCharsAsXML(criteria));
		out.write("</criteria>\n");
	}

	/**
	 * The criteria as a member of the JSON response; with isValidJSON quoted as JSON, else escaped
	 * for a JavaScript string.
	 */
	public static void getCriteriaRespForJSON(Writer out, String criteria, boolean isValidJSON) throws IOException
	{
		String value = criteria == null ? "" : criteria;
		out.write("\t\"criteria\":");
		out.write(isValidJSON ? JSONObject.quote(value) : "\"" + EscapeUtil.escSplCharsAsJS(value) + "\"");
		out.write(",\n");
	}

	public static void getUpdateRespForXML(Writer out, ArrayList<String> updatedColumns, int updatedRows) throws IOException
	{
		out.write("<result><updatedColumns>");
		for(String column : updatedColumns)
		{
			out.write("<column>" + EscapeUtil.escSplCharsAsXML(column) + "</column>");
		}
		out.write("</updatedColumns><updatedRows>" + updatedRows + "</updatedRows></result>");
	}

	public static void getUpdateRespForJSON(Writer out, ArrayList<String> updatedColumns, int updatedRows) throws IOException
	{
		JSONObject result = new JSONObject();
		result.put("updatedColumns", new JSONArray(updatedColumns));
		result.put("updatedRows", String.valueOf(updatedRows));
		out.write("\t\"result\":" + result.toString());
	}

	/**
	 * The answer to a deletion of rows: the criteria and the number of rows deleted, in XML or JSON.
	 */
	public static String getResponseForDelete(String responseType, String criteria, int deletedRows, ZDBRequest req) throws IOException
	{
		StringWriter out = new StringWriter();
		if("XML".equalsIgnoreCase(responseType))
		{
			getPrefixRespForXML(out, req);
			getCriteriaRespForXML(out, criteria);
			out.write("<result><deletedrows>" + deletedRows + "</deletedrows></result>");
			getSuffixRespForXML(out);
		}
		else
		{
			getPrefixRespForJSON(out, req);
			getCriteriaRespForJSON(out, criteria, req.getBooleanParam("ZOHO_VALID_JSON", false));
			out.write("\t\"result\":" + new JSONObject().put("deletedrows", String.valueOf(deletedRows)).toString());
			getSuffixRespForJSON(out, req);
		}
		return out.toString();
	}

	public static void getXMLResponseForIsDbExist(Writer out, ZDBRequest req, boolean isDbExist) throws IOException
	{
		writeResult(out, req, true, "isdbexist", isDbExist);
	}

	public static void getJSONResponseForIsDbExist(Writer out, ZDBRequest req, boolean isDbExist) throws IOException
	{
		writeResult(out, req, false, "isdbexist", isDbExist);
	}

	public static void getXMLResponseForIsViewExist(Writer out, ZDBRequest req, boolean isViewExist) throws IOException
	{
		writeResult(out, req, true, "isviewexist", isViewExist);
	}

	public static void getJSONResponseForIsViewExist(Writer out, ZDBRequest req, boolean isViewExist) throws IOException
	{
		writeResult(out, req, false, "isviewexist", isViewExist);
	}

	public static void getXMLResponseForIsColumnExist(Writer out, ZDBRequest req, boolean isColumnExist) throws IOException
	{
		writeResult(out, req, true, "iscolumnexist", isColumnExist);
	}

	public static void getJSONResponseForIsColumnExist(Writer out, ZDBRequest req, boolean isColumnExist) throws IOException
	{
		writeResult(out, req, false, "iscolumnexist", isColumnExist);
	}

	public static void getXMLResponseForGetDFSID(Writer out, ZDBRequest req, String dfsId) throws IOException
	{
		writeResult(out, req, true, "dfsid", dfsId);
	}

	public static void getJSONResponseForGetDFSID(Writer out, ZDBRequest req, String dfsId) throws IOException
	{
		writeResult(out, req, false, "dfsid", dfsId);
	}

	public static void getXMLResponseForDBIDFromDBName(Writer out, ZDBRequest req, long dbId) throws IOException
	{
		writeResult(out, req, true, "dbid", dbId);
	}

	public static void getJSONResponseForDBIDFromDBName(Writer out, ZDBRequest req, long dbId) throws IOException
	{
		writeResult(out, req, false, "dbid", dbId);
	}

	public static void getXMLResponseForGetDBName(Writer out, ZDBRequest req, String dbName) throws IOException
	{
		writeResult(out, req, true, "dbname", dbName);
	}

	public static void getJSONResponseForGetDBName(Writer out, ZDBRequest req, String dbName) throws IOException
	{
		writeResult(out, req, false, "dbname", dbName);
	}

	public static void getXMLResponseForGetViewName(Writer out, ZDBRequest req, String viewName) throws IOException
	{
		writeResult(out, req, true, "viewname", viewName);
	}

	public static void getJSONResponseForGetViewName(Writer out, ZDBRequest req, String viewName) throws IOException
	{
		writeResult(out, req, false, "viewname", viewName);
	}

	public static void getXMLResponseForEnableDisableDomainDB(Writer out, ZDBRequest req, String message) throws IOException
	{
		writeResult(out, req, true, "message", message);
	}

	public static void getJSONResponseForEnableDisableDomainDB(Writer out, ZDBRequest req, String message) throws IOException
	{
		writeResult(out, req, false, "message", message);
	}

	/**
	 * The whole answer to the creation of an empty workspace.
	 */
	public static void getCreateBlankDBRespForXML(Writer out, Long dbId, String dbName) throws IOException
	{
		writeResult(out, null, true, "dbid", dbId, "dbname", dbName);
	}

	public static void getCreateBlankDBRespForJSON(Writer out, Long dbId, String dbName) throws IOException
	{
		writeResult(out, null, false, "dbid", dbId, "dbname", dbName);
	}

	/**
	 * The result part of the answer to a workspace copy, between prefix and suffix.
	 */
	public static void getCopyDBRespForXML(Writer out, long dbId) throws IOException
	{
		out.write("<result><dbid>" + dbId + "</dbid></result>");
	}

	/**
	 * The answer in the format the request asks for (ZOHO_OUTPUT_FORMAT, JSON when absent).
	 */
	private static String writeResult(ZDBRequest req, Object... namesAndValues) throws IOException
	{
		return writeResult(req, req == null ? null : req.getParameter("ZOHO_OUTPUT_FORMAT"), namesAndValues);
	}

	private static String writeResult(ZDBRequest req, String format, Object... namesAndValues) throws IOException
	{
		StringWriter out = new StringWriter();
		writeResult(out, req, "XML".equalsIgnoreCase(format), namesAndValues);
		return out.toString();
	}

	/**
	 * A whole response whose result is a JSON value (object or array) or, in XML, its elements.
	 */
	private static String writeJSONResult(ZDBRequest req, boolean isXML, Object result) throws IOException
	{
		StringWriter out = new StringWriter();
		if(isXML)
		{
			getPrefixRespForXML(out, req);
			out.write("<result>" + org.json.XML.toString(result instanceof JSONArray ? new JSONObject().put("item", result) : result) + "</result>");
			getSuffixRespForXML(out);
		}
		else
		{
			getPrefixRespForJSON(out, req);
			out.write("\t\"result\":" + result.toString());
			getSuffixRespForJSON(out, req);
		}
		return out.toString();
	}

	private static boolean isXML(ZDBRequest req)
	{
		return "XML".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"));
	}

	public static String getResponseForShare(String responseType, ZDBRequest req) throws IOException
	{
		return writeResult(req, responseType, "message", "Sharing has been updated");
	}

	public static String getRespForFavouriteDB(ZDBRequest req, boolean isFavourite, Long dbId, String responseType) throws IOException
	{
		return writeResult(req, responseType, "dbid", dbId, "isfavourite", isFavourite);
	}

	public static String getRespForFavouriteView(ZDBRequest req, boolean isFavourite, Long objId, String responseType) throws IOException
	{
		return writeResult(req, responseType, "viewid", objId, "isfavourite", isFavourite);
	}

	public static String getRespForDBFavourites(ZDBRequest req, ArrayList<?> favourites, String responseType) throws IOException
	{
		JSONArray ids = new JSONArray();
		for(Object favourite : favourites)
		{
			ids.put(String.valueOf(favourite instanceof Object[] ? ((Object[]) favourite)[0] : favourite));
		}
		return writeJSONResult(req, "XML".equalsIgnoreCase(responseType), new JSONObject().put("favourites", ids));
	}

	public static String getResponseForIsSystemTable(ZDBRequest req, Map<String, String> result) throws IOException
	{
		return writeJSONResult(req, isXML(req), new JSONObject(result));
	}

	public static String getJSONRespForConnConfig(ZDBRequest req, Map<String, Object> config, String scheduleTime) throws IOException
	{
		return getResponseForJSON(req, new JSONObject(config).put("scheduletime", scheduleTime));
	}

	public static String getJSONRespForDCIDMap(ZDBRequest req, Map<Long, Long> idMap) throws IOException
	{
		JSONObject result = new JSONObject();
		for(Map.Entry<Long, Long> e : idMap.entrySet())
		{
			result.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		return getResponseForJSON(req, result);
	}

	public static String getXMLResponseForDependentViews(ZDBRequest req, Map<?, ?> dependents) throws IOException
	{
		return writeJSONResult(req, true, new JSONObject(dependents));
	}

	public static String getXMLResponseForAggregateFormulas(ZDBRequest req, Map<?, ?> formulas) throws IOException
	{
		return writeJSONResult(req, true, new JSONObject(formulas));
	}

	public static String getRespForCRMPlus(ZDBRequest req, String result) throws IOException
	{
		return getResponseForJSON(req, result);
	}

	public static String getResponseForCopyDBKey(String responseType, ZDBRequest req, String copyDBKey) throws IOException
	{
		return writeResult(req, responseType, "copydbkey", copyDBKey);
	}

	public static String getRespForNLPMapperQA(ZDBRequest req, String json) throws IOException
	{
		return writeJSONResult(req, false, json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json));
	}

	public static String getRespForNLPQA(ZDBRequest req, JSONObject output) throws IOException
	{
		return writeJSONResult(req, false, output);
	}

	public static String getResponseForAdminTakeOver(ZDBRequest req, Long newDBId) throws IOException
	{
		return writeResult(req, "dbid", newDBId);
	}

	public static String getRespForCreateAnalysisView(ZDBRequest req, Long dbId, Long viewId, boolean isUpdate) throws IOException
	{
		return writeResult(req, "dbid", dbId, "viewid", viewId, "isupdate", isUpdate);
	}

	public static String getResponseForCreateDashboard(ZDBRequest req, JSONObject dashboard) throws IOException
	{
		return writeJSONResult(req, isXML(req), dashboard);
	}

	public static void getResponseForCreateSimilarView(ZDBRequest req, Writer out) throws IOException
	{
		out.write(writeResult(req, "message", "The similar views have been created"));
	}

	/**
	 * Rows {column name, done} of ZDBReportAPIMetaData.hideOrShowColumns.
	 */
	public static void getResponseForHideOrShowColumn(ZDBRequest req, Writer out, ArrayList<Object[]> result) throws IOException
	{
		JSONArray columns = new JSONArray();
		for(Object[] row : result)
		{
			columns.put(new JSONObject().put("columnname", row[0]).put("status", Boolean.TRUE.equals(row[1]) ? "success" : "column not found"));
		}
		out.write(writeJSONResult(req, isXML(req), new JSONObject().put("columns", columns)));
	}

	/**
	 * The view info of ZDBReportAPIMetaData.getViewInfo.
	 */
	static JSONObject getViewInfoJSON(Long dbId, Object[] viewInfo)
	{
		return new JSONObject().put("viewid", String.valueOf(viewInfo[0])).put("viewname", viewInfo[1]).put("viewtype", viewInfo[3])
				.put("viewdesc", viewInfo[4] == null ? "" : viewInfo[4]).put("dbid", String.valueOf(dbId)).put("dbname", viewInfo[6])
				.put("parentviewid", viewInfo[7] == null ? "" : String.valueOf(viewInfo[7]));
	}

	public static void getXMLResponseForGetViewInfo(Writer out, ZDBRequest req, Long dbId, Object[] viewInfo) throws IOException
	{
		out.write(writeJSONResult(req, true, getViewInfoJSON(dbId, viewInfo)));
	}

	public static void getJSONResponseForGetViewInfo(Writer out, ZDBRequest req, Long dbId, Object[] viewInfo) throws IOException
	{
		out.write(writeJSONResult(req, false, getViewInfoJSON(dbId, viewInfo)));
	}

	public static void getResponseForAddFormulaColumn(Writer out, ZDBRequest req, String action) throws IOException
	{
		out.write(writeResult(req, "message", "The formula column has been added"));
	}

	public static void duplicateTableResponse(ZDBRequest req, Writer out, Long srcViewId, Long newViewId, boolean isIntegMode) throws IOException
	{
		out.write(writeResult(req, "srcviewid", srcViewId, "viewid", newViewId));
	}

	public static void getCopyFormulaResponse(ZDBRequest req, Writer out, String action, Map<String, Long> formulas) throws IOException
	{
		out.write(writeJSONResult(req, isXML(req), new JSONObject().put("formulas", new JSONObject(formulas))));
	}

	/**
	 * The copied views, source id to copy id; with dependents, every copy, else the first.
	 */
	public static void getCopyReportResponse(ZDBRequest req, Writer out, String action, Map<Long, Long> copiedViewIds, boolean withDependents) throws IOException
	{
		JSONArray views = new JSONArray();
		for(Map.Entry<Long, Long> e : copiedViewIds.entrySet())
		{
			views.put(new JSONObject().put("srcviewid", String.valueOf(e.getKey())).put("viewid", String.valueOf(e.getValue())));
			if(!withDependents)
			{
				break;
			}
		}
		out.write(writeJSONResult(req, isXML(req), new JSONObject().put("views", views)));
	}

	public static void getResponseForEmbedEditorURL(ZDBRequest req, Writer out, String name, String url) throws IOException
	{
		out.write(writeResult(req, name.toLowerCase(), url));
	}

	public static void getXMLResponseForUpdateCloudDBConnection(Writer out, ZDBRequest req, JSONObject config) throws IOException
	{
		out.write(writeJSONResult(req, true, config));
	}

	public static void getJSONResponseForUpdateCloudDBConnection(Writer out, ZDBRequest req, JSONObject config) throws IOException
	{
		out.write(writeJSONResult(req, false, config));
	}

	public static String getJSONResponseForMyWorkspaceList(ZDBRequest req, String action, ArrayList<Object[]> workspaces) throws Exception
	{
		return writeJSONResult(req, false, com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil.getWorkspaceListArray(req, workspaces));
	}

	public static String getJSONResponseForSharedWorkspaceList(ZDBRequest req, String action, ArrayList<Object[]> workspaces) throws Exception
	{
		return writeJSONResult(req, false, com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil.getWorkspaceListArray(req, workspaces));
	}

	/**
	 * The ids of the views deleted with the one asked for, when they are to be shown.
	 */
	static JSONObject getDeleteViewJSON(ArrayList<?> deletedIds, Boolean showDeletedViews)
	{
		JSONObject result = new JSONObject().put("message", "The view has been deleted");
		if(Boolean.TRUE.equals(showDeletedViews))
		{
			JSONArray ids = new JSONArray();
			for(Object id : deletedIds)
			{
				ids.put(String.valueOf(id));
			}
			result.put("deletedviews", ids);
		}
		return result;
	}

	public static void getJSONResponseForDeleteView(Writer out, ZDBRequest req, ArrayList<?> deletedIds, Boolean showDeletedViews) throws IOException
	{
		out.write(writeJSONResult(req, false, getDeleteViewJSON(deletedIds, showDeletedViews)));
	}

	public static void getXMLResponseForDeleteView(Writer out, ZDBRequest req, ArrayList<?> deletedIds, Boolean showDeletedViews) throws IOException
	{
		out.write(writeJSONResult(req, true, getDeleteViewJSON(deletedIds, showDeletedViews)));
	}

	static JSONObject getRemoveUsersJSON(List<?> deleted, List<?> notDeleted)
	{
		return new JSONObject().put("removedusers", new JSONArray(deleted)).put("notremovedusers", new JSONArray(notDeleted));
	}

	public static String getJSONResponseForRemoveUsers(List<?> deleted, List<?> notDeleted, boolean isOrgUsers, ZDBRequest req) throws IOException
	{
		return writeJSONResult(req, false, getRemoveUsersJSON(deleted, notDeleted));
	}

	public static String getXMLResponseForRemoveUsers(List<?> deleted, List<?> notDeleted, boolean isOrgUsers, ZDBRequest req) throws IOException
	{
		return writeJSONResult(req, true, getRemoveUsersJSON(deleted, notDeleted));
	}

	/**
	 * The tables related to each table asked for.
	 */
	public static String getResponseForRelatedTablesInXML(Map<String, ArrayList<String>> relatedTables, List<String> tables, ZDBRequest req) throws IOException
	{
		StringWriter out = new StringWriter();
		getPrefixRespForXML(out, req);
		out.write("<result><tables>");
		for(String table : tables)
		{
			out.write("<table name=\"" + EscapeUtil.escSplCharsAsXML(table) + "\">");
			ArrayList<String> related = relatedTables.get(table);
			if(related != null)
			{
				for(String rel : related)
				{
					out.write("<relatedtable>" + EscapeUtil.escSplCharsAsXML(rel) + "</relatedtable>");
				}
			}
			out.write("</table>");
		}
		out.write("</tables></result>");
		getSuffixRespForXML(out);
		return out.toString();
	}

	/**
	 * A whole response whose result holds the given name and value pairs.
	 */
	private static void writeResult(Writer out, ZDBRequest req, boolean isXML, Object... namesAndValues) throws IOException
	{
		if(isXML)
		{
			getPrefixRespForXML(out, req);
			out.write("<result>");
			for(int i = 0; i < namesAndValues.length; i += 2)
			{
				out.write("<" + namesAndValues[i] + ">" + EscapeUtil.escSplCharsAsXML(String.valueOf(namesAndValues[i + 1])) + "</" + namesAndValues[i] + ">");
			}
			out.write("</result>");
			getSuffixRespForXML(out);
		}
		else
		{
			JSONObject result = new JSONObject();
			for(int i = 0; i < namesAndValues.length; i += 2)
			{
				result.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			getPrefixRespForJSON(out, req);
			out.write("\t\"result\":" + result.toString());
			getSuffixRespForJSON(out, req);
		}
	}

	private static String getURI(ZDBRequest req)
	{
		if(req == null)
		{
			return null;
		}
		Object uri = req.getAttribute("ZDB_REQ_URI");
		return uri != null ? uri.toString() : req.getRequestURI();
	}

	private static String getAction(ZDBRequest req)
	{
		if(req == null)
		{
			return null;
		}
		String action = req.getParameter("ZOHO_ACTION");
		return action == null || action.trim().length() == 0 ? null : action.toUpperCase();
	}
}
