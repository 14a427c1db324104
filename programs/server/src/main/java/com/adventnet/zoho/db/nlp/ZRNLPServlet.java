/*
 * Serves natural-language query requests for one database. service resolves the database from the
 * DBID parameter, requires the caller to own it or have it shared unless it is public, and then
 * picks an action from the last path segment of the request URI. Some actions return a string that
 * service writes at the end through writeDataToResponseFromString; the others write straight to
 * the response themselves. Each synonym, default-column and table-configuration change first
 * checks database ownership and then calls refreshNLPDataModel. Query suggestions are merged with
 * the user's recent questions from getRecentQuestions after duplicates are dropped.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.client.util.EscapeUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.nlp.raz.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.raz.datamodel.meta.ColumnDetails;
import com.zoho.nlp.raz.datamodelapi.DataModelAPI;
import com.zoho.nlp.raz.engine.ASEngine;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.querysuggestion.QueryGenerator;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.raz.validation.ReportsAutoSuggestTestCaseAddition;
import com.zoho.nlp.raz.validation.ReportsTestCaseAddition;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLHighPriorityGenerationThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ZRNLPServlet.java Purpose - To handle the NLP (natural language query)
 * requests of a database and write the response
 */
public class ZRNLPServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ZRNLPServlet.class.getName());

	/**
	 * Checks access to the database and dispatches the request to the action
	 * named by the last segment of the request URI.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// Wraps the servlet request so parameters can be read through typed getters with
			// defaults; a missing DBID gives -1 here.
			ZDBRequest req = new ZDBRequestHttpImpl(request);
			Long dbId = req.getLongParam("DBID", -1L);

			// The cached database configuration supplies the details array, and one slot of it is
			// read as the public flag that decides whether the sharing check runs.
			Object[] dbDet =  ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();
			Boolean isPublic = (Boolean) dbDet[8];

			// The caller's email ids are passed to the sharing check together with the user id.
			String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
			// This queueing happens before the access check, so it runs for every request that
			// reaches this point, permitted or not.
			SRLHighPriorityGenerationThread.addDbIdToSRLGenQueue(dbId);

			//Add Component Access check only for non-public database
			if (!isPublic)
			{
				// Access needs ownership or a share; failing both raises NOT_PERMITTED_COMMON,
				// which the outer catch wraps in a ServletException.
				if (!ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req))
				{
					throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() }, null);
				}
			}

			String url = request.getRequestURI();
			// The action is the text after the last slash, so ".../nlp/getSuggestions" gives
			// "getSuggestions", matched case-insensitively below; a URI with no slash gives
			// lastIndexOf -1, so the whole URI becomes the action.
			String action = url.substring(url.lastIndexOf('/') + 1);
			// This is the default type; the JSON actions replace it through setJSONContentType.
			response.setContentType("text/html;charset=UTF-8");
			// DBID is parsed again from the raw parameter without a default; Long.valueOf throws
			// NumberFormatException for a missing or non-numeric value.
			Long dbInLong = Long.valueOf(request.getParameter("DBID"));
			Long tableID = null;
			Long clusterID = null;

			// TABLEID carries a table object id; the graph model maps it to a table id, and that
			// table id is used to look up the cluster. Without TABLEID both stay null and the
			// engines below get null scope.
			if (request.getParameterMap().containsKey("TABLEID"))
			{
				tableID = Long.valueOf(request.getParameter("TABLEID"));
				DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
				ZRGraphModel graphModel = dbConfig.getGraphModel();
				tableID = ZRGraphUtil.getTableIdByTableObjId(graphModel, tableID);
				// The cluster id's int value is widened to long and boxed as a Long.
				clusterID = 0l + ZRGraphUtil.getClusterIdByTableId(graphModel, tableID).intValue();
			}

			LOGGER.log(Level.SEVERE, "[ ZRNLPServlet ] Database ID = "+dbInLong+"[ ZRNLPServlet ] Action = "+action);
			String responseJSON = null;
			if (action != null)
			{
				// Dynamic property values are refreshed once per request, before any action runs.
				ZRNLPUtil.updateDynamicRAZPropValues();

				if(action.equalsIgnoreCase("getdatamodel"))
				{
					// The engine is scoped by database, cluster and table; its JSON string is
					// written by the final call below.
					ASEngine nps = new ASEngine(dbInLong, clusterID, tableID, request);
					responseJSON = nps.getDataModel();
					ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
				}
				else if (action.equalsIgnoreCase("getsuggestions"))
				{
					ASEngine nps = new ASEngine(dbInLong, clusterID, tableID, request);
					String currentQueryJSON = request.getParameter("ZOHO_TOKENS");
					try
					{
						// The current tokens are passed as a raw string; on failure the exception
						// is rethrown, so nothing is written and the outer catch wraps it.
						responseJSON = nps.getSuggestions(currentQueryJSON, false);
						ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
					}
					catch (Exception e)
					{
						responseJSON = null;
						throw e;
					}
				}
				else if(action.equalsIgnoreCase("autosuggestalternatesuggestions"))
				{
					// nothing is done for this action
				}
				else if (action.equalsIgnoreCase("createreport"))
				{
					// createReport writes its own body; responseJSON stays null, so the final
					// write adds nothing.
					createReport(dbId, clusterID, tableID, req, response);
				}
				else if (action.equalsIgnoreCase("querysuggestions"))
				{
					QueryGenerator queryGenerator = QueryGeneratorUtils.getQueryGeneratorInstance(dbInLong, clusterID, tableID, request, null);
					try
					{
						// Recent questions are read first so they can both filter the generated
						// suggestions and be returned under "recentsuggestion".
						JSONArray jsonArray = getRecentQuestions(dbId);
						responseJSON = queryGenerator.getQuerySuggestion();
						JSONObject jsonObj = new JSONObject(responseJSON);
						jsonObj = getDeduplicatedQuerySuggestions(jsonArray, jsonObj);
						jsonObj.put("recentsuggestion", jsonArray);
						responseJSON = jsonObj.toString();
						ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
						
					}
					catch (Exception e) {
						responseJSON = null;
						throw e;
					}
				
				}
				else if (action.equalsIgnoreCase("autosuggestapitest"))
				{
					autoSuggestAPITest(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("addsynonym"))
				{
					addSynonym(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("getallsynonyms"))
				{
					getAllSynonyms(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("deletesynonym"))
				{
					deleteSynonym(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("adddefaultcolumn"))
				{
					addDefaultColumn(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("getalldefaultcolumns"))
				{
					getAllDefaultColumns(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("deletedefaultcolumn"))
				{
					deleteDefaultColumns(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("addfeedback"))
				{
					addFeedback(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("gettabledetailsfordb"))
				{
					getTableDetailsForDB(dbId, req, response, request);
				}
				else if (action.equalsIgnoreCase("nlpaddtestcase"))
				{
					responseJSON = addTestCase(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("gettestcasetags"))
				{
					// Tags are joined with commas, so tags a and b produce "a,b".
					responseJSON = String.join(",", RAZUtil.getTestCaseTags());
				}
				else if (action.equalsIgnoreCase("nlpaddautosuggesttestcase"))
				{
					responseJSON = addAutosuggestTestCase(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("datamodelrefresh"))
				{
					refreshNLPDataModel(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("settableconfiguration"))
				{
					setTableConfiguration(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("getalltableconfigurations"))
				{
					getAllTableConfigurations(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("removetableconfiguration"))
				{
					removeTableConfiguration(dbId, req, response);
				}
				else if (action.equalsIgnoreCase("zrnlpqa"))
				{
					// BASETABLEID is optional, but the output format is required and is validated
					// before the module runs and writes its own response.
					Long baseTableId = req.getOptionalLongParam("BASETABLEID");
					String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
					ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
					ZRNLPUtil.invokeNLPModule(dbId, baseTableId, (ZDBRequestHttpImpl) req, response, responseType);
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "[ ZRNLPServlet ] Action Param is null");
			}
			// Only a non-null responseJSON is written, so actions that wrote directly are not
			// followed by extra output.
			writeDataToResponseFromString(response, responseJSON);
		}
		catch (Exception e)
		{
			// Every failure, including the permission check, is logged and rethrown as a
			// ServletException for the container to handle.
			LOGGER.log(Level.SEVERE, "[ ZRNLPServlet ] Exception while processing the NLP Auto Suggest Request. ", e);
			throw new ServletException(e);
		}
	}

	/**
	 * Runs the ZDBGetNLPHistoryQueries query for the user from the security context and the given
	 * database, in that user's common namespace. Each row becomes an object with "query" (column
	 * 0) and "queryHash" (column 1), in the order the rows come back; no rows give an empty array.
	 */
	public static JSONArray getRecentQuestions(Long dbId) throws Exception{

		JSONArray jsonArray = new JSONArray();
		Long zuid = ZDBSecurityAPI.getZUID();
		String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuid);

		String sql = SQLQueryAPI.getSQLString("ZDBGetNLPHistoryQueries", 
				new Object[][] {
			{"USER_ZUID", zuid}, 
			{"DBID", dbId}
		}, 
		true);

		ArrayList<Object[]> recentNLPQueryList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
		Object[] query;

		for(Iterator<Object[]> iterator = recentNLPQueryList.iterator();iterator.hasNext();){

			query = iterator.next();
			JSONObject curQueryInfo = new JSONObject();
			curQueryInfo.put("query",query[0]);
			curQueryInfo.put("queryHash",query[1]);
			jsonArray.put(curQueryInfo);

		}
		return jsonArray;
	}
	
	/**
	 * Builds a set of recent queries, takes the suggested queries out of the suggestion object,
	 * removes those found in the set, and writes the remaining list back. Any exception is logged
	 * and the input object is returned unchanged, so the action still answers with the
	 * undeduplicated suggestions.
	 */
	public static JSONObject getDeduplicatedQuerySuggestions(JSONArray recentQuestions, JSONObject querySuggestion) {

		JSONObject finalQuerySuggestion = null;
		try
		{
			Set<String> recentQueries = ZRNLPUtil.getRecentQueries(recentQuestions);
			JSONArray suggestedQueries = ZRNLPUtil.getSuggestedQueries(querySuggestion);
			JSONArray finalSuggestedQueries = ZRNLPUtil.removeDuplicateQueries(suggestedQueries, recentQueries);
			finalQuerySuggestion = ZRNLPUtil.setSuggestedQueries(querySuggestion, finalSuggestedQueries);
			
			return finalQuerySuggestion;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE ,"Exception occurred while deduplicating querysuggestions", e);
			return querySuggestion;
		}

	}

	/**
	 * Method to create report based on the natural language query given in
	 * the NLPTEXT parameter
	 * 
	 * @param dbId
	 * @param clusterID
	 * @param tableID
	 * @param req
	 * @param response
	 * @throws Exception
	 */
	private void createReport(Long dbId, Long clusterID, Long tableID, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		// The content type is set before the writer is obtained and written to.
		ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
		String nlpStr = req.getParam("NLPTEXT");
		// The raw servlet request and the caller's ZUID as a Long go to the processing call, whose
		// JSON result is written directly as the body.
		JSONObject processData = ZRNLPUtil.processQueryDetails(dbId, clusterID, tableID, nlpStr, ((ZDBRequestHttpImpl) req).request, response, Long.valueOf(req.getZUID()));
		response.getWriter().write(processData.toString());
	}

	private void autoSuggestAPITest(Long dbid, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		HttpServletRequest request = ((ZDBRequestHttpImpl) req).request;

		int reqType = req.getIntParam("REQTYPE", -1);

		JSONArray selectedColIds = new JSONArray(req.getParam("COLIDS", ""));
		ColumnDetails[] colDetArray = new ColumnDetails[selectedColIds.length()];
		for (int i=0; i<selectedColIds.length(); i++)
		{
			Long colid = Long.parseLong(selectedColIds.getString(i));
		}

		ZRNLPRelModelAPI zrnlprelmodelapi = new ZRNLPRelModelAPI();
		List<ColumnDetails> outputColumns = null;

		long startTime = System.currentTimeMillis();

		long endTime = System.currentTimeMillis();
		long timeTaken = endTime - startTime;

		JSONArray associatedCols = new JSONArray();
		// Each output column becomes one object with its name, id, table name, table id and type,
		// plus the same elapsed time value.
		Iterator<ColumnDetails> colDetIte = outputColumns.iterator();
		while(colDetIte.hasNext())
		{
			ColumnDetails colDet = colDetIte.next();
			JSONObject colObj = new JSONObject();

			colObj.put("colname", colDet.getColumnName());
			colObj.put("colid", colDet.getColumnID());
			colObj.put("tblname", colDet.getTable().getTableName());
			colObj.put("tblid", colDet.getTable().getTableID());
			colObj.put("columnType", colDet.getColumnType());

			colObj.put("time", timeTaken);
			associatedCols.put(colObj);
		}

		response.getWriter().write(associatedCols.toString());
		ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
	}

	private void addSynonym(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		// The ownership check comes first, with a localized message, so a non-owner changes
		// nothing.
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_add_synonym"));

		Long tableObjId = req.getLongParam("TBLOBJID", -1L);
		Long columnId = req.getLongParam("COLID", -1L);
		String synonym = req.getParam("SYNONYM", null);
		boolean isFormulaSynonym = req.getBooleanParam("ISFORMULA", Boolean.FALSE);

		// The synonym is stored lowercased, so "Revenue" is saved as "revenue".
		ZRNLPConfigurationsUtil.addSynonym(dbId, tableObjId, columnId, synonym.toLowerCase(), isFormulaSynonym, req);
		// The data model is marked modified after the change so that later model loads include it.
		refreshNLPDataModel(dbId, req, response);

		response.getWriter().write("Synonym added successfully");
	}

	private void getAllSynonyms(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		// Unlike the change actions, this read has no ownership check beyond the access check in
		// service.
		response.getWriter().write(ZRNLPConfigurationsUtil.getAllSynonyms(dbId, req).toString());
		ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
	}

	private void deleteSynonym(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_delete_synonym"));

		Long colId = req.getLongParam("COLID", -1L);
		Long synId = req.getLongParam("SYNID", -1L);
		String synonym = req.getParam("SYNONYM", null);

		// The synonym is identified by column id, synonym id and its lowercased text.
		ZRNLPConfigurationsUtil.deleteSynonym(dbId, colId, synId, synonym.toLowerCase(), req);
		refreshNLPDataModel(dbId, req, response);

		response.getWriter().write("Synonym deleted successfully");
	}

	/**
	 * Prints the data only when it is non-null, and logs the data and the elapsed milliseconds at
	 * FINEST.
	 */
	private static void writeDataToResponseFromString(HttpServletResponse response, String responseData) throws Exception
	{
		long start = System.currentTimeMillis();
		PrintWriter out = response.getWriter();
		if (responseData != null)
		{
			out.print(responseData);
		}
		LOGGER.log(Level.FINEST, "ZRNLPServlet - Response in the given request. "+responseData);
		LOGGER.log(Level.FINEST, "Total Time taken for writing response via String is ::::{0}", (System.currentTimeMillis() - start));
	}

	private void addDefaultColumn(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_set_defcol"));

		Long tableObjId = req.getLongParam("TBLOBJID", -1L);
		Long columnId = req.getLongParam("COLID", -1L);
		String type = req.getParam("TYPE", null);

		// The type is lowercased before storing, as in the other default-column actions.
		ZRNLPConfigurationsUtil.addDefaultColumn(dbId, tableObjId, columnId, type.toLowerCase(), req);
		refreshNLPDataModel(dbId, req, response);

		response.getWriter().write("Default Column added successfully");
	}

	private void getAllDefaultColumns(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		response.getWriter().write(ZRNLPConfigurationsUtil.getAllDefaultColumns(dbId, req).toString());
		ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
	}

	private void deleteDefaultColumns(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_delete_defcol"));

		Long tableId = req.getLongParam("TBLOBJID", -1L);
		String type = req.getParam("TYPE", null);

		// A default column is removed by table object id and type alone; no column id is read.
		ZRNLPConfigurationsUtil.deleteDefaultColumn(dbId, tableId, type.toLowerCase(), req);
		refreshNLPDataModel(dbId, req, response);

		response.getWriter().write("Default Column deleted successfully");
	}

	private void setTableConfiguration(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_set_defcol"));

		// The table object id comes from TABLEOBJID, whereas the default-column actions read
		// TBLOBJID.
		Long tableObjId = req.getLongParam("TABLEOBJID", -1L);
		String type = req.getParam("TYPE", null);

		ZRNLPConfigurationsUtil.setTableConfiguration(dbId, tableObjId, type.toLowerCase(), req);
		refreshNLPDataModel(dbId, req, response);

		// The success text and the permission message key are the same as for adding a default
		// column.
		response.getWriter().write("Default Column added successfully");
	}

	private void getAllTableConfigurations(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		response.getWriter().write(ZRNLPConfigurationsUtil.getAllTableConfigurations(dbId, req).toString());
		ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
	}

	private void removeTableConfiguration(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_delete_defcol"));

		Long tableId = req.getLongParam("TABLEOBJID", -1L);
		String type = req.getParam("TYPE", null);

		ZRNLPConfigurationsUtil.removeTableConfiguration(dbId, tableId, type, req);
		refreshNLPDataModel(dbId, req, response);

		response.getWriter().write("Default Column deleted successfully");
	}

	private String addTestCase(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		JSONObject testCaseJSON = new JSONObject();
		testCaseJSON.put("testCaseOwner", req.getParam("testCaseOwner"));
		testCaseJSON.put("dbName", req.getParam("dbName"));
		testCaseJSON.put("validOutputs", req.getParam("validOutputs"));
		testCaseJSON.put("nerOutput", req.getParam("nerOutput"));
		testCaseJSON.put("chunkerOutput", req.getParam("chunkerOutput"));
		testCaseJSON.put("selectedtags", req.getParam("selectedtags"));

		// Each query output arrives with dimension, measure and criteria as JSON-encoded strings;
		// they are parsed into arrays and the object is rebuilt with only those three keys, so
		// {"dimension":"[\"Region\"]"} becomes {"dimension":["Region"]}.
		JSONArray queryOutputTmpArr = new JSONArray(req.getParam("queryOutputs"));
		JSONArray queryOutputJSONArr = new JSONArray();

		for(int i = 0; i < queryOutputTmpArr.length(); i++)
		{
			JSONObject queryOutput = queryOutputTmpArr.getJSONObject(i);
			String dimensionAsString = queryOutput.getString("dimension");
			String measureAsString = queryOutput.getString("measure");
			String criteriaAsString = queryOutput.getString("criteria");

			JSONArray dimensionJSONArr = new JSONArray(dimensionAsString);
			JSONArray measureJSONArr = new JSONArray(measureAsString);
			JSONArray criteriaJSONArr = new JSONArray(criteriaAsString);

			queryOutput = new JSONObject();
			queryOutput.put("dimension", dimensionJSONArr);
			queryOutput.put("measure", measureJSONArr);
			queryOutput.put("criteria", criteriaJSONArr);

			queryOutputJSONArr.put(queryOutput);
		}

		testCaseJSON.put("queryOutputs", queryOutputJSONArr);
		JSONArray graphOutputTmpArr = new JSONArray(req.getParam("output"));
		JSONArray graphOutputJSONArr = new JSONArray();

		for(int i = 0; i < graphOutputTmpArr.length(); i++)
		{
			// Graph outputs keep their other keys; only axiscolumns and filters are removed and
			// put back as parsed arrays.
			JSONObject graphOutput = graphOutputTmpArr.getJSONObject(i);

			String axisColsAsString = graphOutput.getString("axiscolumns");
			String filtersAsString = graphOutput.getString("filters");

			graphOutput.remove("axiscolumns");
			graphOutput.remove("filters");

			JSONArray axisColsJSONArr = new JSONArray(axisColsAsString);
			JSONArray filtersJSONArr = new JSONArray(filtersAsString);

			graphOutput.put("axiscolumns", axisColsJSONArr);
			graphOutput.put("filters", filtersJSONArr);

			graphOutputJSONArr.put(graphOutput);

		}

		testCaseJSON.put("output", graphOutputJSONArr);

		// NLPTEXT is stored as a JSON object when it parses as one, otherwise as plain text.
		if(RAZEngine.isJSONObject(req.getParam("NLPTEXT")))
		{
			testCaseJSON.put("NLPTEXT", new JSONObject(req.getParam("NLPTEXT")));
		}
		else
		{
			testCaseJSON.put("NLPTEXT", req.getParam("NLPTEXT"));
		}

		boolean isAdded = ReportsTestCaseAddition.addTestCase(testCaseJSON.toString(), dbId, ((ZDBRequestHttpImpl) req).request);
		// The add result is returned as "true" or "false", and service writes it as the body.
		return isAdded+"";
	}

	private String addAutosuggestTestCase(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	{
		JSONObject testCaseJSON = new JSONObject();

		testCaseJSON.put("testCaseOwner", req.getParam("testCaseOwner"));
		testCaseJSON.put("dbName", req.getParam("dbName"));
		// Both NLPTEXT and the token parameter must be JSON object text; otherwise new JSONObject
		// throws and the request fails with a ServletException.
		testCaseJSON.put("NLPTEXT", new JSONObject(req.getParam("NLPTEXT")));
		testCaseJSON.put("ZOHO_TOKENS", new JSONObject(req.getParam("ZOHO_TOKENS")));

		boolean isAdded = ReportsAutoSuggestTestCaseAddition.addTestCase(testCaseJSON.toString(), dbId, ((ZDBRequestHttpImpl) req).request);

		return isAdded+"";
	}

	 private void addFeedback(Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception
	 {
		 String nlpStr = req.getParam("NLPTEXT");
		 String feedbackType = req.getParam("FEEDBACKTYPE");
		 String feedbackText = req.getParam("FEEDBACK");
		 String feedbackSubj = req.getParam("FEEDBACKSUBJ");

		 // values of the row inserted into the feedback table
		 StringBuilder sb = new StringBuilder();
		 // The values tuple begins with the literal 1 and the current time in milliseconds,
		 // followed by the user's ZUID, email and the database id.
		 sb.append("(").append(1).append(",");
		 sb.append("\"").append(System.currentTimeMillis()).append("\",");
		 sb.append("\"").append(req.getZUID()).append("\",");
		 sb.append("\"").append(req.getEmailId()).append("\",");
		 sb.append("\"").append(dbId).append("\",");
		 // User-supplied text is passed through escSplCharsAsSQL before being embedded; a missing
		 // feedback type becomes SQL null, and the subject and feedback are trimmed.
		 sb.append("\"").append(EscapeUtil.escSplCharsAsSQL(nlpStr)).append("\",");
		 sb.append(feedbackType == null ? "null," : "\"" + EscapeUtil.escSplCharsAsSQL(feedbackType) + "\",");
		 sb.append("\"").append(EscapeUtil.escSplCharsAsSQL(feedbackSubj.trim())).append("\",");
		 sb.append("null,");
		 sb.append("\"").append(EscapeUtil.escSplCharsAsSQL(feedbackText.trim())).append("\")");

		 String qrysStr = SQLQueryAPI.getSQLString("ZDBAddLogsToDB", new Object[][] { 
			 {"TABLENAME", "ZDBNLPFeedback"},
			 {"COLUMNS", ""},
			 {"INSERTVALUES",sb.toString()}
		 });

		 // The insert runs against the error namespace in an existing or new transaction. Nothing
		 // is written to the response, so the body stays empty.
		 SQLQueryAPI.executeUpdate(qrysStr, new RptSQLAdapter(ZDBSecurityConstants.ERRORNAMESPACEZSOID).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
	 }

	 private void getTableDetailsForDB(Long dbId, ZDBRequest req, HttpServletResponse response, HttpServletRequest request) throws Exception
	 {
		 
		 boolean includeColDetails = req.getBooleanParam("INCLUDECOLDET", Boolean.FALSE);
		 ZDBReportClientAPIUtil.setJSONContentType(response, "NLP.txt");
		 // Without INCLUDECOLDET only table details are returned; COLSBYTYPE is read only when
		 // column details are requested, and it chooses grouping by column type or the plain
		 // table-and-column listing.
		 if(!includeColDetails)
		 {
			 response.getWriter().write(ZRNLPUtil.getAllTableDetails(dbId, req, request).toString());
		 }
		 else
		 {
			 boolean colsByType =  req.getBooleanParam("COLSBYTYPE", Boolean.FALSE);
			 if(colsByType)
			 {
				 response.getWriter().write(ZRNLPUtil.getAllTableDetailsByColumnType(dbId, req).toString());
			 }
			 else
			 {
				 response.getWriter().write(ZRNLPUtil.getAllTablesAndColumnsInDB(dbId, req).toString());
			 }
		 }
	 }

	 private void refreshNLPDataModel(Long dbid, ZDBRequest req, HttpServletResponse response) throws Exception
	 {
		 HttpServletRequest request = ((ZDBRequestHttpImpl)req).request;

		 // The data model and the column data are both marked modified for the database, with null
		 // passed where the table would go.
		 DataModelAPI.setDataModelModified(dbid, null, request);
		 ColumnDataAPI.setColumnDataModified(dbid, null, request);
	 }
}
