package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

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
	 * Opens a dashboard's HTML page and its head; the caller writes the styles (getStyles), closes the
	 * head and opens the body.
	 */
	public static void getPrefixRespForDashboardAsHTML(Writer out) throws IOException
	{
		out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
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
		return writeResultIn(req, req == null ? null : req.getParameter("ZOHO_OUTPUT_FORMAT"), namesAndValues);
	}

	private static String writeResultIn(ZDBRequest req, String format, Object... namesAndValues) throws IOException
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
		return writeResultIn(req, responseType, "message", "Sharing has been updated");
	}

	public static String getRespForFavouriteDB(ZDBRequest req, boolean isFavourite, Long dbId, String responseType) throws IOException
	{
		return writeResultIn(req, responseType, "dbid", dbId, "isfavourite", isFavourite);
	}

	public static String getRespForFavouriteView(ZDBRequest req, boolean isFavourite, Long objId, String responseType) throws IOException
	{
		return writeResultIn(req, responseType, "viewid", objId, "isfavourite", isFavourite);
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
		return writeResultIn(req, responseType, "copydbkey", copyDBKey);
	}

	public static String getRespForNLPMapperQA(ZDBRequest req, String json) throws IOException
	{
		// the mapper's answer: a JSON array or object, else its text (empty when no mapper answers)
		return writeJSONResult(req, false, json.trim().startsWith("[") ? new JSONArray(json) : json.trim().startsWith("{") ? new JSONObject(json) : JSONObject.quote(json));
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

	/**
	 * A whole response whose result holds a list: in JSON {listName:[..]}, in XML
	 * {@code <listName><itemName>..</itemName>..</listName>}.
	 */
	private static String writeList(ZDBRequest req, boolean isXML, String listName, String itemName, JSONArray items) throws IOException
	{
		return writeJSONResult(req, isXML, new JSONObject().put(listName, isXML ? (Object) new JSONObject().put(itemName, items) : items));
	}

	private static Object at(Object[] row, int index)
	{
		return row != null && index < row.length && row[index] != null ? row[index] : "";
	}

	/**
	 * The views and aggregate formulas that kept a lookup from being added or removed, as
	 * {name, type} rows and formula names; none when it was done.
	 */
	static JSONObject getLookupDependencyJSON(ArrayList<?> dependencyList, ArrayList<?> dependentFormulaList)
	{
		JSONObject result = new JSONObject();
		if(dependencyList.isEmpty() && dependentFormulaList.isEmpty())
		{
			return result.put("message", "The lookup has been updated");
		}
		JSONArray views = new JSONArray();
		for(Object dependency : dependencyList)
		{
			Object[] view = (Object[]) dependency;
			views.put(new JSONObject().put("viewname", view[0]).put("viewtype", view[1]));
		}
		result.put("message", "The lookup is used by the views and formulas listed");
		result.put("dependentviews", views);
		result.put("dependentformulas", new JSONArray(dependentFormulaList));
		return result;
	}

	public static void getAddOrRemoveLookupJSONResponse(ZDBRequest req, HttpServletResponse response, ArrayList<?> dependencyList, ArrayList<?> dependentFormulaList) throws IOException
	{
		response.getWriter().write(writeJSONResult(req, false, getLookupDependencyJSON(dependencyList, dependentFormulaList)));
	}

	public static void getAddOrRemoveLookupXMLResponse(ZDBRequest req, HttpServletResponse response, ArrayList<?> dependencyList, ArrayList<?> dependentFormulaList) throws IOException
	{
		response.getWriter().write(writeJSONResult(req, true, getLookupDependencyJSON(dependencyList, dependentFormulaList)));
	}

	/**
	 * The ids of the table or view asked for and of its workspace.
	 */
	public static void getInfoResp(ZDBRequest req, Writer out, Long objId, Long dbId) throws IOException
	{
		out.write(writeResult(req, "objid", String.valueOf(objId), "dbid", String.valueOf(dbId)));
	}

	/**
	 * The pivot's metadata (by part: rows, columns, data) as JSON, each entry an array of its
	 * values.
	 */
	public static void getJSONRespForPivotMetaData(Writer out, HashMap<String, ArrayList<String[]>> metaData) throws IOException
	{
		JSONObject result = new JSONObject();
		for(Map.Entry<String, ArrayList<String[]>> e : metaData.entrySet())
		{
			JSONArray entries = new JSONArray();
			for(String[] entry : e.getValue())
			{
				entries.put(new JSONArray(entry));
			}
			result.put(e.getKey(), entries);
		}
		out.write(new JSONObject().put("response", new JSONObject().put("result", result)).toString());
	}

	/**
	 * Rows {database id, name, description} as workspaces.
	 */
	private static JSONArray getDBListArray(List<Object[]> rows)
	{
		JSONArray dbs = new JSONArray();
		for(Object[] row : rows)
		{
			dbs.put(new JSONObject().put("dbid", String.valueOf(row[0])).put("dbname", at(row, 1)).put("description", at(row, 2)));
		}
		return dbs;
	}

	public static void getJSONResponseForSampleDBList(Writer out, ZDBRequest req, ArrayList<Object[]> sampleDBs) throws IOException
	{
		out.write(writeList(req, false, "sampledbs", "sampledb", getDBListArray(sampleDBs)));
	}

	/**
	 * The workspaces that may be created from a template (ZRGetTemplateDBList: id, name,
	 * description).
	 */
	public static void getJSONResponeForTemplateDBSList(Writer out, ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetTemplateDBList");
		ArrayList<Object[]> templates = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		out.write(writeList(req, false, "templatedbs", "templatedb", getDBListArray(templates)));
	}

	/**
	 * View list rows (as ZRAPIViewUtil gives them: [0] id, [1] name, [4] type, [5] description,
	 * [7] created time, [16] last modified time, [19] workspace id) as dashboards, each with the
	 * id of its snapshot where there is one.
	 */
	static JSONArray getDashboardListArray(ArrayList<Object[]> dashboards, Map<String, String> viewIdToSnapShotDFSId)
	{
		JSONArray list = new JSONArray();
		for(Object[] row : dashboards)
		{
			String viewId = String.valueOf(row[0]);
			JSONObject dashboard = new JSONObject().put("viewid", viewId).put("viewname", at(row, 1)).put("viewtype", at(row, 4))
					.put("description", "null".equals(at(row, 5)) ? "" : at(row, 5)).put("createdtime", String.valueOf(at(row, 7)))
					.put("lastmodifiedtime", String.valueOf(at(row, 16))).put("dbid", String.valueOf(at(row, 19)));
			if(viewIdToSnapShotDFSId != null && viewIdToSnapShotDFSId.get(viewId) != null)
			{
				dashboard.put("snapshotid", viewIdToSnapShotDFSId.get(viewId));
			}
			list.put(dashboard);
		}
		return list;
	}

	public static void getJSONResponseForDashboardList(Writer out, ZDBRequest req, ArrayList<Object[]> dashboards, Map<String, String> viewIdToSnapShotDFSId) throws IOException
	{
		out.write(writeList(req, false, "dashboards", "dashboard", getDashboardListArray(dashboards, viewIdToSnapShotDFSId)));
	}

	public static void getXMLResponseForDashboardList(Writer out, ZDBRequest req, ArrayList<Object[]> dashboards, Map<String, String> viewIdToSnapShotDFSId) throws IOException
	{
		out.write(writeList(req, true, "dashboards", "dashboard", getDashboardListArray(dashboards, viewIdToSnapShotDFSId)));
	}

	/**
	 * Recent items [0] id, [1] type, [2] name, [3] workspace id, [4] workspace name, [5] time of
	 * access.
	 */
	static JSONArray getRecentItemsArray(ArrayList<Object[]> recentItems)
	{
		JSONArray list = new JSONArray();
		for(Object[] row : recentItems)
		{
			list.put(new JSONObject().put("viewid", String.valueOf(row[0])).put("viewtype", at(row, 1)).put("viewname", at(row, 2))
					.put("dbid", String.valueOf(at(row, 3))).put("dbname", at(row, 4)).put("accessedtime", String.valueOf(at(row, 5))));
		}
		return list;
	}

	public static void getJSONResponseForRecentItems(Writer out, ZDBRequest req, ArrayList<Object[]> recentItems) throws IOException
	{
		out.write(writeList(req, false, "recentitems", "recentitem", getRecentItemsArray(recentItems)));
	}

	public static void getXMLResponseForRecentItems(Writer out, ZDBRequest req, ArrayList<Object[]> recentItems) throws IOException
	{
		out.write(writeList(req, true, "recentitems", "recentitem", getRecentItemsArray(recentItems)));
	}

	/**
	 * Users [0] e-mail id, [1] active, [2] ZUID and, as the user API gives them, [3] portal id and
	 * [4] role; for a portal admin each user is shown with its portal's name.
	 */
	static JSONArray getUsersArray(ArrayList<Object[]> users, boolean isClientPortalAdmin) throws Exception
	{
		JSONArray list = new JSONArray();
		for(Object[] row : users)
		{
			JSONObject user = new JSONObject().put("emailid", row[0]).put("status", Boolean.TRUE.equals(row[1]) ? "active" : "inactive").put("zuid", String.valueOf(at(row, 2)));
			if(row.length > 4 && row[4] != null)
			{
				user.put("role", String.valueOf(row[4]));
			}
			if(isClientPortalAdmin && row.length > 3 && row[3] instanceof String)
			{
				String domainName = ZDBDomainAPI.getDomainNameFromZAID((String) row[3]);
				user.put("domainname", domainName == null ? "" : domainName);
			}
			list.put(user);
		}
		return list;
	}

	public static void getJSONResponseForGetUsers(Writer out, ZDBRequest req, ArrayList<Object[]> users, boolean isClientPortalAdmin) throws Exception
	{
		out.write(writeList(req, false, "users", "user", getUsersArray(users, isClientPortalAdmin)));
	}

	public static void getXMLResponseForGetUsers(Writer out, ZDBRequest req, ArrayList<Object[]> users, boolean isClientPortalAdmin) throws Exception
	{
		out.write(writeList(req, true, "users", "user", getUsersArray(users, isClientPortalAdmin)));
	}

	/**
	 * The import's summary (rows and columns imported, skipped and with warnings, the table and
	 * the import's id), the columns with their data types (a column left out of the import has
	 * type -2) and the errors reported.
	 */
	static JSONObject getImportJSON(ImportResult ir, ArrayList<String> fieldNames, ArrayList<Long> dataTypes, String importType)
	{
		JSONObject summary = new JSONObject().put("importType", importType).put("totalColumnCount", ir.totCols).put("selectedColumnCount", ir.totCols - ir.skipColCnt)
				.put("totalRowCount", ir.totalRowCnt).put("successRowCount", ir.successRowCnt).put("warnings", ir.warnRowCnt)
				.put("skippedRowCount", ir.skipRowCnt).put("importOperation", ir.operation == null ? "" : ir.operation)
				.put("tableId", ir.objId == null ? "" : String.valueOf(ir.objId)).put("importId", ir.impIdStr == null ? "" : ir.impIdStr);
		JSONArray columns = new JSONArray();
		for(int i = 0; i < fieldNames.size(); i++)
		{
			Long type = i < dataTypes.size() ? dataTypes.get(i) : null;
			boolean skipped = type == null || type == -2L;
			columns.put(new JSONObject().put("columnName", fieldNames.get(i)).put("dataType", skipped ? "" : ZDBUserDefinedTypeAPI.getSubTypeDispName(type)).put("imported", !skipped));
		}
		return new JSONObject().put("importSummary", summary).put("columnDetails", columns).put("importErrors", ir.reportMsg.toString());
	}

	public static void getJSONResponseForImportCSV(Writer out, ImportResult ir, ArrayList<String> fieldNames, ArrayList<Long> dataTypes, String importType) throws IOException
	{
		out.write("\t\"result\":" + getImportJSON(ir, fieldNames, dataTypes, importType).toString());
	}

	/**
	 * The result part of an import's XML answer; an integration's answer also names the workspace
	 * that the import created or used.
	 */
	public static void getXMLResponseForImportCSV(Writer out, ImportResult ir, ArrayList<String> fieldNames, ArrayList<Long> dataTypes, String importType, boolean integrationMode) throws IOException
	{
		JSONObject result = getImportJSON(ir, fieldNames, dataTypes, importType);
		result.put("columnDetails", new JSONObject().put("column", result.getJSONArray("columnDetails")));
		if(integrationMode)
		{
			result.getJSONObject("importSummary").put("dbId", ir.dbId == null ? "" : String.valueOf(ir.dbId)).put("dbName", ir.dbName == null ? "" : ir.dbName);
		}
		out.write("<result>" + org.json.XML.toString(result) + "</result>");
	}

	/**
	 * The share details of a workspace: users with their views and permissions (portal users by
	 * portal for a portal admin), groups and the public and private links.
	 */
	static JSONObject getShareInfoJSON(Long dbId, HashMap<?, ?> userPermInfoMap, HashMap<?, ?> userPermInfoMapForDomain, HashMap<?, ?> groupPermInfoMap, ZDBRequest req, boolean isClientPortalAdmin, List<String> zaIds) throws Exception
	{
		HashMap<String, Object> permInfo = new HashMap<String, Object>();
		permInfo.put("userPermInfo", userPermInfoMap);
		permInfo.put("userPermInfoForDomain", userPermInfoMapForDomain);
		permInfo.put("groupPermInfoMap", groupPermInfoMap);
		return new JSONObject(ZRAPIResponseUtil.getShareInfoResponse(req, dbId, permInfo, isClientPortalAdmin, zaIds)).getJSONObject("data");
	}

	public static String getJSONResponseForShareInfo(Long dbId, HashMap<?, ?> userPermInfoMap, HashMap<?, ?> userPermInfoMapForDomain, HashMap<?, ?> groupPermInfoMap, ZDBRequest req, boolean isClientPortalAdmin, List<String> zaIds) throws Exception
	{
		return writeJSONResult(req, false, getShareInfoJSON(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, req, isClientPortalAdmin, zaIds));
	}

	public static String getXMLResponseForShareInfo(Long dbId, HashMap<?, ?> userPermInfoMap, HashMap<?, ?> userPermInfoMapForDomain, HashMap<?, ?> groupPermInfoMap, ZDBRequest req, boolean isClientPortalAdmin, List<String> zaIds) throws Exception
	{
		return writeJSONResult(req, true, getShareInfoJSON(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, req, isClientPortalAdmin, zaIds));
	}

	/**
	 * A user's resources ([0] rows, [1] query tables, [2] users, [3] workspaces, [5] mail
	 * schedules, [6] reports) with the API units spent.
	 */
	static JSONObject getResourcesJSON(Object[] resourceInfo, Float apiUnits)
	{
		JSONObject result = new JSONObject().put("rows", String.valueOf(at(resourceInfo, 0))).put("querytables", String.valueOf(at(resourceInfo, 1)))
				.put("users", String.valueOf(at(resourceInfo, 2))).put("databases", String.valueOf(at(resourceInfo, 3)))
				.put("mailschedules", String.valueOf(at(resourceInfo, 5))).put("reports", String.valueOf(at(resourceInfo, 6)));
		if(apiUnits != null)
		{
			result.put("apiunits", String.valueOf(apiUnits));
		}
		return result;
	}

	public static void getJSONResponseForUserResources(Writer out, ZDBRequest req, Object[] resourceInfo, Float apiUnits) throws IOException
	{
		out.write(writeJSONResult(req, false, new JSONObject().put("resources", getResourcesJSON(resourceInfo, apiUnits))));
	}

	public static void getXMLResponseForUserResources(Writer out, ZDBRequest req, Object[] resourceInfo, Float apiUnits) throws IOException
	{
		out.write(writeJSONResult(req, true, new JSONObject().put("resources", getResourcesJSON(resourceInfo, apiUnits))));
	}

	public static String getUserInfoRespForXMLQA(ZDBRequest req, Object[] userInfo) throws IOException
	{
		return writeJSONResult(req, true, new JSONObject().put("resources", getResourcesJSON(userInfo, null)));
	}

	/**
	 * The result part of the answer to an automatic report generation: what ZDBAutoGenViews put in
	 * the map (AUTOGENRESULT, the views made…).
	 */
	public static void getResponseForAutoGenReport(Writer out, HashMap<?, ?> result, String format) throws IOException
	{
		JSONObject json = new JSONObject();
		for(Map.Entry<?, ?> e : result.entrySet())
		{
			Object value = e.getValue();
			json.put(String.valueOf(e.getKey()), value instanceof Collection ? new JSONArray((Collection<?>) value) : value instanceof Map ? new JSONObject((Map<?, ?>) value) : String.valueOf(value));
		}
		if("XML".equalsIgnoreCase(format))
		{
			out.write("<result>" + org.json.XML.toString(json) + "</result>");
		}
		else
		{
			out.write("\t\"result\":" + json.toString());
		}
	}

	/**
	 * The answer to a workspace copy: the new workspace's id and name and, for an integration, the
	 * ids of the copied views by the ids of their sources.
	 */
	public static String getResponseForCopyDB(String responseType, ZDBRequest req, boolean isInteg, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		JSONObject result = new JSONObject().put("dbid", String.valueOf(mf.dao.getFirstValue("ZDBDatabase", "ID"))).put("dbname", String.valueOf(mf.dao.getFirstValue("ZDBDatabase", "NAME")));
		if(isInteg)
		{
			JSONObject viewIds = new JSONObject();
			for(Map.Entry<Long, Long> e : mf.oldObjIdVsNewObjIdMap.entrySet())
			{
				viewIds.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			result.put("viewids", viewIds);
		}
		return writeJSONResult(req, "XML".equalsIgnoreCase(responseType), result);
	}

	/**
	 * The answer to the creation of a workspace over a remote database: the workspace and the
	 * tables made.
	 */
	public static void getResponseForCreateRDB(Writer out, ZDBRequest req, String action, JSONArray tables, String dbName, Long dbId) throws IOException
	{
		JSONObject result = new JSONObject().put("dbid", String.valueOf(dbId)).put("dbname", dbName);
		result.put("tables", isXML(req) ? (Object) new JSONObject().put("table", tables) : tables);
		out.write(writeJSONResult(req, isXML(req), result));
	}

	public static String getSetLicenseResp(ZDBRequest req, String desc) throws IOException
	{
		return writeResult(req, "status", "success", "message", desc == null ? "" : desc);
	}

	/**
	 * The account of a user as the store sees it: plan, add-ons, limits, profile and trial.
	 */
	public static String getUserAccountDetailsResp(ZDBRequest req, Long zuId, String emailId, String fullName, String regTime, String plan, String addOns, long allowedRowCount, int allowedUserCount, String profileId, boolean isSharedUser, String trialEndsOn, boolean isTrialActive, String trialPlan, String trialStartsOn) throws IOException
	{
		JSONObject trial = new JSONObject().put("active", isTrialActive).put("plan", trialPlan).put("startson", trialStartsOn).put("endson", trialEndsOn);
		JSONObject account = new JSONObject().put("zuid", String.valueOf(zuId)).put("emailid", emailId).put("fullname", fullName == null ? "" : fullName)
				.put("registeredtime", regTime == null ? "" : regTime).put("plan", plan).put("addons", addOns == null ? "" : addOns)
				.put("allowedrows", String.valueOf(allowedRowCount)).put("allowedusers", String.valueOf(allowedUserCount))
				.put("profileid", profileId == null ? "" : profileId).put("issharedusersonly", isSharedUser).put("trial", trial);
		return writeJSONResult(req, isXML(req), new JSONObject().put("account", account));
	}

	/**
	 * A user's plan: its name, add-ons, rows allowed and used, next billing date and trial
	 * ({ends on, active, trial plan}).
	 */
	public static String getUserPlanResp(ZDBRequest req, String addOns, String plan, long allowedRowCount, long currentRowCount, String billingDate, Object[] trialDetails) throws IOException
	{
		JSONObject details = new JSONObject().put("plan", plan).put("addons", addOns).put("allowedrows", String.valueOf(allowedRowCount))
				.put("usedrows", String.valueOf(currentRowCount)).put("nextbillingdate", billingDate == null ? "" : billingDate)
				.put("trialendson", at(trialDetails, 0)).put("trialactive", Boolean.TRUE.equals(at(trialDetails, 1))).put("trialplan", at(trialDetails, 2));
		return writeJSONResult(req, isXML(req), new JSONObject().put("userplan", details));
	}

	/**
	 * The plan as the store asks for it: {plan, profile id, next billing date, billing period,
	 * trial} and the add-ons by name with their quantities (the extra users as USER).
	 */
	public static String getUserPlanStoreResp(ZDBRequest req, Object[] planDetails, HashMap<String, Integer> addOns) throws IOException
	{
		JSONObject details = new JSONObject().put("plan", at(planDetails, 0)).put("profileid", at(planDetails, 1)).put("nextbillingdate", at(planDetails, 2))
				.put("billingperiod", at(planDetails, 3)).put("istrial", Boolean.TRUE.equals(at(planDetails, 4))).put("addons", new JSONObject(addOns));
		return writeJSONResult(req, isXML(req), new JSONObject().put("userplan", details));
	}

	/**
	 * A user's usage against the plan: limits of ZDBPaymentAPI.getUserPlanAsArray ([1] workspaces,
	 * [2] rows, [3] users, [4] query tables), use of ZRResource.getUserResourcesInfo, the users
	 * shared to ([0] e-mail id) and {scheduled imports, API units spent}.
	 */
	public static String getUserUsage(ZDBRequest req, Object[] planDetails, Object[] usage, ArrayList<Object[]> sharedUsers, Object[] otherFeatures) throws IOException
	{
		JSONObject result = new JSONObject();
		result.put("rows", new JSONObject().put("allowed", String.valueOf(at(planDetails, 2))).put("used", String.valueOf(at(usage, 0))));
		result.put("databases", new JSONObject().put("allowed", String.valueOf(at(planDetails, 1))).put("used", String.valueOf(at(usage, 3))));
		result.put("users", new JSONObject().put("allowed", String.valueOf(at(planDetails, 3))).put("used", String.valueOf(sharedUsers.size())));
		result.put("querytables", new JSONObject().put("allowed", String.valueOf(at(planDetails, 4))).put("used", String.valueOf(at(usage, 1))));
		result.put("reports", String.valueOf(at(usage, 6))).put("mailschedules", String.valueOf(at(usage, 5)));
		result.put("scheduledimports", String.valueOf(at(otherFeatures, 0))).put("apiunits", String.valueOf(at(otherFeatures, 1)));
		JSONArray emails = new JSONArray();
		for(Object[] user : sharedUsers)
		{
			emails.put(user[0]);
		}
		result.put("sharedusers", isXML(req) ? (Object) new JSONObject().put("emailid", emails) : emails);
		return writeJSONResult(req, isXML(req), new JSONObject().put("usage", result));
	}

	/**
	 * A table's columns ([0] id, [1] name, [2] display name, [6] data type, [17] sub type) in XML.
	 */
	public static void getXMLResponseForColDet(Writer out, ArrayList<Object[]> viewCols) throws IOException
	{
		JSONArray columns = new JSONArray();
		for(Object[] col : viewCols)
		{
			JSONObject column = new JSONObject().put("columnid", String.valueOf(col[0])).put("columnname", at(col, 1)).put("displayname", at(col, 2));
			if(col.length > 17 && col[17] instanceof Long)
			{
				column.put("datatype", ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) col[17]));
			}
			columns.put(column);
		}
		out.write(writeJSONResult(null, true, new JSONObject().put("columns", new JSONObject().put("column", columns))));
	}

	/**
	 * The style sheet of an exported view or dashboard page: the grid, the titles and descriptions
	 * of the dashboard's elements and, for PDF, the page.
	 */
	public static String getStyles(String whichView, String exportType, boolean withStyleTag, ZDBRequest req)
	{
		return getStyles(whichView, exportType, withStyleTag, false, req);
	}

	/**
	 * As getStyles; with isInline the page goes in a mail's body, where only simple rules hold.
	 */
	public static String getStyles(String whichView, String exportType, boolean withStyleTag, boolean isInline, ZDBRequest req)
	{
		StringBuilder css = new StringBuilder();
		css.append("body{font-family:Arial,Helvetica,sans-serif;font-size:12px;color:#333;margin:0;padding:10px;}");
		css.append("table.mainTable{border-collapse:collapse;}");
		css.append("table.mainTable td,table.mainTable th{border:1px solid #ccc;padding:4px 6px;}");
		css.append(".hRow td,.hRow th{background:#f2f2f2;font-weight:bold;}");
		css.append(".apititle{font-size:16px;font-weight:bold;padding:4px 0;}");
		css.append(".apidesc{color:#666;padding:2px 0 8px;}");
		css.append(".apiUfLblName,.apiNEWUfLblName{font-weight:bold;padding-right:6px;}");
		css.append(".apiUFValue,.apiNEWUFValue,.apiRAFCombinedCriteria{color:#555;}");
		if("DASHBOARD".equalsIgnoreCase(whichView))
		{
			css.append(".ZDBDSElemPar{display:inline-block;vertical-align:top;margin:5px;}");
			css.append(".ZDBDSElem{border:1px solid #ddd;overflow:hidden;}");
			css.append(".ZDBDSElemTitle{font-size:14px;font-weight:bold;padding:5px;}");
			css.append(".ZDBDSElemDesc{color:#666;padding:0 5px 5px;}");
			css.append(".ZDBDSViewDeleted{color:#999;font-style:italic;padding:20px;text-align:center;}");
			if(!isInline)
			{
				css.append(".dashboardContainer{position:relative;}");
				css.append(".zrchartimg{max-width:100%;}");
			}
		}
		if("PDF".equalsIgnoreCase(exportType))
		{
			css.append("@page{margin:10mm;}");
			css.append(".dashPaperA4.portrait{width:190mm;}.dashPaperA4.landscape{width:277mm;}");
			css.append(".dashPaperLETTER.portrait{width:196mm;}.dashPaperLETTER.landscape{width:259mm;}");
		}
		return withStyleTag ? "<style type=\"text/css\">" + css + "</style>\n" : css.toString();
	}
}
