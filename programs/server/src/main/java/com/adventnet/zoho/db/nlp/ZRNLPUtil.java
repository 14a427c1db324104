/*
 * Turns a natural-language question into analysis-view DataObjects and a JSON response, and
 * supplies the database, table and column listings and permission lookups that the NLP engine
 * works from. processQueryDetails drives the main path: RAZEngine interprets the text, and
 * ZRNLPGraphEngine turns each of at most five queries into view JSON. ZDBAnalysisViewAPI then
 * builds a DataObject from that JSON, the chosen chart, sort order and axis order are copied back
 * onto the query, and optional insight narration is built from the chart data through
 * extractDataPoints. Each DataObject is serialized and cached under a per-user, per-call key
 * prefix, which getDataObjetFromRedis later parses to check the caller before reloading it. The
 * static axisIdxMap, filled once at class load, fixes the axis order used when query columns are
 * reordered.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.json.Json2DoConverter;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.report.ZDBAnalysisViewAPI;
import com.adventnet.zoho.db.security.ZDBFilterCriteria;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ChartViewController;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.ZASortUtil;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.raz.NLPCoreEngine;
import com.zoho.nlp.raz.RAZResource;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.core.QueryDetails;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.datamodelapi.DataModelAPI;
import com.zoho.nlp.raz.engine.ASEngine;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.insights.ChartData1;
import com.zoho.nlp.raz.insights.ChartDataPoints;
import com.zoho.nlp.raz.insights.GenericArithmeticHelper;
import com.zoho.nlp.raz.insights.GenericBigDecimal;
import com.zoho.nlp.raz.insights.GenericBigInteger;
import com.zoho.nlp.raz.insights.GenericDouble;
import com.zoho.nlp.raz.insights.GenericInt;
import com.zoho.nlp.raz.insights.GenericLong;
import com.zoho.nlp.raz.insights.Insight;
import com.zoho.nlp.raz.insights.Insight2;
import com.zoho.nlp.raz.insights.InsightColumn;
import com.zoho.nlp.raz.insights.InsightFinder;
import com.zoho.nlp.raz.insights.InsightFunction;
import com.zoho.nlp.raz.insights.InsightNarrator;
import com.zoho.nlp.raz.insights.InsightNarratorEngine;
import com.zoho.nlp.raz.insights.InsightsFinder;
import com.zoho.nlp.raz.insights.Numeric;
import com.zoho.nlp.raz.insights.TrendInsightData1;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.interpretation.Function;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narrationEngine.dataHolder.DimensionChartInfoHolder;
import com.zoho.nlp.raz.narrationEngine.dataHolder.MeasureChartInfoHolder;
import com.zoho.nlp.raz.narrationEngine.dataHolder.RAZQueryWithChartInfo;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.Stats;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.stats.raz.RAZStatsUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.utils.JSONUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static apart from one private helper, and the class keeps no instance fields.
 * The only static whose contents change is axisIdxMap, which the static initializer fills once and
 * updateAvlblColumnsInArr then only reads.
 */
public class ZRNLPUtil
{
    /**
     * The logger is named after the analysis-view code rather than this class, so these messages
     * are filed under that logger. getTableIDForTableObjIDs is the one method that logs under this
     * class's own name instead.
     */
    public static final Logger LOGGER = Logger.getLogger("AnalysisViewAPI");

    public static final Integer DIMENSION = 0;
    public static final Integer MEASURE = 1;
    public static final Integer DATE =  2;
    /**
     * Caps the loop index in processQueryDetails rather than the number of reports. With eight
     * interpreted queries only indices 0 to 4 are examined, and a query skipped for having no
     * measure or dimension still uses up one of those five slots.
     */
    public static final Integer MAX_GRAPH_LIMIT = 5;
    /**
     * First segment of every cached unsaved-view key, which has the form
     * NLPUNSAVEDCONFIG_<zuid>_<millis>_<index>. getDataObjetFromRedis splits the key on
     * underscores and compares the first part with this value, so the constant itself must never
     * contain an underscore.
     */
    public static final String NLPUNSAVEDCONFIG  = "NLPUNSAVEDCONFIG";
    public static final String NLP_GRAPHENGINE_TIME  = "REPORTS_GRAPHENGINE";
    public static final String RAZ_STATS = "RAZSTATS";
    public static final int RECENTQUERY_MAX_THRESHOLD = 5;
    /**
     * QUERYSUGGESTION names the suggestion array that get/setSuggestedQueries read and write.
     * QUERY is the text field that getRecentQueries reads from each recent-query object.
     */
    public static final String QUERYSUGGESTION = "querysuggestion";
    public static final String QUERY = "query";
    /**
     * Keys read from insight and chart JSON. INSIGHT_OPERATION and INSIGHT_CHART_OPERATION hold
     * the same text, OPERATION, and SERIES_DATA equals CHART_SERIESDATA. Changing one of a pair
     * therefore does not change the key the other one reads.
     */
    public static final String INSIGHT_DATA = "DATA";
    public static final String INSIGHT_ZAF = "ZAF";
    public static final String INSIGHT_OP1 = "opr1";
    public static final String INSIGHT_OP2 = "opr2";
    public static final String INSIGHT_OP3 = "opr3";
    public static final String INSIGHT_OPERATION = "OPERATION";
    public static final String INSIGHT_LABEL = "LABEL";
    public static final String SERIES_DATA = "seriesdata";
    public static final String INSIGHT_CHART_DATA = "data";
    public static final String INSIGHT_SERIES_NAME = "seriesname";
    public static final String INSIGHT_FILTER_VALUE = "filterValue";
    public static final String INSIGHT_GROUPBY_COLUMNS = "groupByColumns";
    public static final String INSIGHT_METADATA = "metadata";
    public static final String INSIGHT_AXES = "axes";
    public static final String INSIGHT_Y = "y";
    public static final String INSIGHT_AXIS_DETAILS = "axisDetails";
    public static final String INSIGHT_VIEWTYPE = "VIEWTYPE";
    public static final String INSIGHT_VIEWTYPE_YAXIS = "YAXIS";
    public static final String INSIGHT_VIEWTYPE_XAXIS = "XAXIS";
    public static final String INSIGHT_VIEWTYPE_COLORAXIS = "COLORAXIS";
    public static final String INSIGHT_CHARTDATA = "chartdata";
    public static final String INSIGHT_PARENT_OBJ_ID = "PARENT_OBJ_ID";
    public static final String INSIGHT_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String INSIGHT_CHARTMETAINFO = "chartMetaInfo";
    public static final String INSIGHT_CHARTJSON = "chartJSON";
    public static final String INSIGHT_COLUMN_ID = "COLUMN_ID";
    public static final String INSIGHT_CHART_OPERATION = "OPERATION";

    /**
     * Takes the test-data capture flag from RAZUtil's testing mode and turns automation off.
     * Callers of this overload therefore always get the full report-building path rather than the
     * interpretation-only output.
     */
    public static JSONObject processQueryDetails(Long dbId,Long clusterID,Long tabledID,String nlpStr ,HttpServletRequest req,HttpServletResponse resp,Long zuid) throws Exception{
        return processQueryDetails(dbId, clusterID, tabledID, nlpStr, req, resp,RAZUtil.isNLPReportsInTestingMode(),Boolean.FALSE, zuid);
    }

    /**
     * Builds a map of each property listed in RAZConstants.DYNAMIC_APPPROPERTIES that has a global
     * setting, and hands it to RAZResource. A property with no setting is left out of the map
     * rather than sent with a null value.
     */
    public static void updateDynamicRAZPropValues() {
        String[] properties = RAZConstants.DYNAMIC_APPPROPERTIES;
        HashMap<String,String> dynamicPropValues = new HashMap<>();
        for(String prop:properties){
            String val = ZDBGlobalSettings.get(prop);
            if(val != null){
                dynamicPropValues.put(prop, val);
            }
        }
        RAZResource.updateDynamicProp(dynamicPropValues);
    }

    /**
     * Interprets nlpStr, builds and caches one view per usable query, and returns JSON with
     * reports, the cache key prefix, the API inputs and optional debug data. A failure during
     * interpretation returns an error-shaped object instead of throwing. A ZDBException while
     * building one query's view is recorded in that query's report, and the loop moves on to the
     * next query.
     */
    public static JSONObject processQueryDetails(Long dbId,Long clusterID,Long tabledID,String nlpStr ,HttpServletRequest req, HttpServletResponse resp,boolean captureTestCaseData,boolean isAutoMation,Long zuid) throws Exception{
        // With automation on, only the interpretation output is returned. None of the view
        // building, caching, stats or history writing below runs.
        if(isAutoMation == true){
            return getRAZTestingOutput(dbId,clusterID,tabledID,nlpStr,req,resp,zuid);
        }
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        // The attribute is set on this request wrapper before the engine is created, so every
        // later call that receives the wrapper sees it from the start.
        request.setAttribute("ISNLPREQUEST", true);
        Long startTime = System.currentTimeMillis();
        RequestLogUtil.addToAddtnlLogParams(request,"INPUT NLP STRING - "+ nlpStr);
        String nerOutputInStringFormat = null;
        String chunkerOutputInStringFormat = null;
        String tokenizerOutput = null;
        // RAZEngine extracts the user's text from nlpStr, which may be a JSON payload (see the
        // isJSONObject check further down). This extracted text, not the raw nlpStr, is what gets
        // stored as a recent query.
        String userQuery = RAZEngine.getUserQuery(nlpStr);
        String[] tokensFromUserQuery = null;
        // The stats map keeps insertion order. It is replaced by the engine's own map when the
        // engine has one, then extended with timings and request facts, and writeRazStats finally
        // reads it by label.
        Map<String,Stats> stats = new LinkedHashMap<String,Stats>();
        String nlpTraceInHTML = null;
        String nlpTimeLogInHTML = null;
        RAZEngine nlpEngine = new RAZEngine(dbId,clusterID,tabledID,req);
        JSONArray prevConvDetails = null;
        RAZQuery[] nlpQueryOutput;
        QueryDetails nlpQueryDetails;
        try {
            // Queries that RAZEngine flags as conversation queries are rejected when the user's
            // email is not enabled for conversation. They are rejected with the zero-output code,
            // so the catch below answers with an empty reports list rather than a stack trace.
            Boolean isConvQuery = RAZEngine.isConversationQuery(nlpStr);
            Boolean isConvNotAllowed = !APIFactoryProvider.getZRGeneralUtil().isNLPConversationEnabledForUser(ZDBSecurityAPI.getEmailId());
            if(isConvQuery && isConvNotAllowed) {
                throw new ZDBException(ZDBMetaDataErrorCodes.NLP_ZERO_QUERY_OUTPUT);
            }
            nlpEngine.interpret(nlpStr);
            nlpQueryOutput= nlpEngine.getQueries();
            nlpQueryDetails = nlpEngine.getQueryDetails();
            // Set here on every successful interpretation and read unconditionally when the tokens
            // string is built. Every path that skips this line returns from the catch before that
            // read is reached.
            tokensFromUserQuery = nlpQueryDetails.getOrgTokens();
            if(nlpEngine.getNLPStats()!= null){
                stats = nlpEngine.getNLPStats();
            }
            nlpTraceInHTML = nlpEngine.getNLPTraceHTML();
            nlpTimeLogInHTML = nlpEngine.getTimeLogHTML();
            prevConvDetails = nlpEngine.getPreviousConversationDetails();
            nerOutputInStringFormat = NLPCoreEngine.getNERInStringFormat(nlpQueryDetails);
            chunkerOutputInStringFormat = NLPCoreEngine.getChunkerInStringFormat(nlpQueryDetails);
            tokenizerOutput = NLPCoreEngine.getTokenizedSentenceFromQueryDetails(nlpQueryDetails);
            // An empty query array is raised as the same zero-output error so that one catch
            // handles it. The check comes after the NER, chunker and tokenizer strings are
            // captured, so those strings still appear in the error response.
            if(nlpQueryOutput.length < 1) {
                throw new ZDBException(ZDBMetaDataErrorCodes.NLP_ZERO_QUERY_OUTPUT);
            }
            // History is stored only when a zuid is passed, zdb.nlp.recent.query.store is true
            // (its default), and the trimmed text is non-empty. invokeNLPModule passes a null
            // zuid. This step sits inside the try, so a failure while storing sends the whole call
            // to the error response below.
            if(zuid != null) {
                boolean storeRecentQueries = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.nlp.recent.query.store", "true"));
                if (storeRecentQueries && userQuery != null) {
                    String trimmedUserQuery = userQuery.trim();
                    if (trimmedUserQuery.length() > 0) {
                        storeNLPStrInDatabase(trimmedUserQuery, dbId, zuid);
                    }
                }
            }
        }
        catch (Exception e) {
            Long endTime = System.currentTimeMillis();
            RequestLogUtil.logException(request, e, true);
            JSONObject outputData = new JSONObject();
            // A zero-output error gives an empty reports array plus the numeric code and the
            // localized message. Any other ZDBException gives an object with no reports key at
            // all. A non-ZDB exception gives one report entry carrying the stack trace and the
            // generic message.
            if(e instanceof ZDBException) {
                ZDBException zdbEx = (ZDBException)e;
                if(zdbEx.errCode == ZDBMetaDataErrorCodes.NLP_ZERO_QUERY_OUTPUT){
                    outputData.put("reports", new JSONArray());
                    ZDBErrorCode err = zdbEx.errCode;
                    outputData.put("ERRORNUMCODE", String.valueOf(err.errorCode));
                    outputData.put("STATUS_MESSAGE", I18NAPI.g(request, err.errorMsgKey));
                }
            }
            else {
                outputData.accumulate("reports", new JSONArray().put(getJsonForCreatedReport(null,null, null,null,e,request,null,"")));
            }
            if(nlpTraceInHTML != null) {
                outputData.accumulate("nlptrace", nlpTraceInHTML);
            }
            if(nlpTimeLogInHTML != null) {
                outputData.accumulate("nlpTimeLogInHTML", nlpTimeLogInHTML);
            }
            // On this path apiInput is the text NLP_QUERY_OUTPUT_NONE wrapped in literal double
            // quotes, whereas the success path puts a JSON array under the same key.
            outputData.accumulate("apiInput","\"NLP_QUERY_OUTPUT_NONE\"");
            outputData.accumulate("nerOutput",nerOutputInStringFormat);
            outputData.accumulate("chunkerOutput",chunkerOutputInStringFormat);
            return outputData;
        }
        DBConfig dc = ZDBCacheAPI.getDBConfig(dbId, request);
        // Every view cached by this call shares this prefix, and each entry is addressed by an
        // index string. The full key, for example NLPUNSAVEDCONFIG_<zuid>_<millis>_0, is what
        // getDataObjetFromRedis parses back. The zuid part always comes from the request, even
        // when the zuid argument differs.
        String redisKeyPrefix = NLPUNSAVEDCONFIG+"_" +String.valueOf(request.getZUID())+"_"+System.currentTimeMillis();
        Map<String, String> redisKeyDaoMap = new HashMap<String, String>();
        JSONArray allReports = new JSONArray();
        JSONArray apiJSONInput = new JSONArray();
        ZDBException exception = null;
        List<RAZQuery> newNLPQueryOutput = new ArrayList<RAZQuery>();
        // Advanced only after createDataObject succeeds, so indices count successful views rather
        // than positions in allReports. If the second of three queries fails, the first and third
        // get keys 0 and 1 while their reports sit at positions 0 and 2.
        Integer indexKey = 0;
        Long startGraphEngineTime = System.currentTimeMillis();
        // Kept for the JSON-input branch near the end, which returns this array as eqt when the
        // autosuggest call is disabled.
        JSONArray eqtJSONArray = nlpQueryDetails.getEnteredQueryJSONArr();
        JSONArray graphOuputArr = new JSONArray();
        // Reassigned for each query only when insights are enabled. Otherwise it stays null and is
        // never read.
        Pair<ChartData1, Insight2> chartData = null;
        for(int i =0; i < nlpQueryOutput.length && i< MAX_GRAPH_LIMIT ; i++){
            StringBuilder insightsNarration = new StringBuilder("");
            String dummyBaseTableName;
            // The table of the first measure is the base table for the view; when there is no
            // measure, the first dimension's table is used. A query with neither is skipped
            // entirely and gets no report, no cache entry and no apiInput element.
            if(nlpQueryOutput[i].getMeasures().length>0){
                dummyBaseTableName = nlpQueryOutput[i].getMeasures()[0].getTableName();
            }
            else if(nlpQueryOutput[i].getDimensions().length>0){
                dummyBaseTableName = nlpQueryOutput[i].getDimensions()[0].getTableName();
            }
            else {
                LOGGER.log(Level.WARNING, "No Dimension or measure identified, This QueryOutput is being skipped!");
                continue;
            }

            // The graph engine returns a three-element array, and the positions are relied on just
            // below. Index 0 is the view-creation JSON, index 1 the report description and index 2
            // the chart-info flags.
            JSONArray output  = ZRNLPGraphEngine.getAPIJSONInputFromQueryDetails(nlpQueryOutput[i],dbId,userQuery,request);
            // Nothing adds to this list in this method, so total_insights is 0 in every report
            // built here.
            List<Pair<Insight,JSONObject>> insightConfigPair = new ArrayList<Pair<Insight,JSONObject>>();
            JSONObject jsonObj = (JSONObject)output.get(0);
            JSONObject reportDesc = (JSONObject)output.get(1);
            JSONObject chartInfo = (JSONObject)output.get(2);
            // A query is kept once it reaches this point, even if view creation fails later. The
            // captured test outputs and the final query count therefore include failed queries,
            // but not skipped ones.
            newNLPQueryOutput.add(nlpQueryOutput[i]);
            Long tblObjId = ZDBAnalysisViewAPI.getTableObjIDFromTableName(dc, dummyBaseTableName);
            Long parentViewId = null;
            ZDBException queryException = null;
            try {
                DataObject dao = ZDBAnalysisViewAPI.createDataObject(jsonObj, request, tblObjId, dbId, request.getZUID(), false, true);
                // Column 2 of the first ZAAnalysisView row is taken as the new view's id and
                // reported as parentobjid. It stays null if this line is not reached.
                parentViewId = (Long) dao.getFirstRow("ZAAnalysisView").get(2);
                try {
                    // When the chart sort-type setting is off, chart choice and sort order are
                    // copied from the DataObject back onto the query, and its columns are
                    // reordered by axis. getChartAndSortType must run first because
                    // reorderColumnsInSet reads the visualization type it stores. Any failure here
                    // is only logged, and the view is still cached.
                    if(!ZDBGlobalSettings.isChartSortTypeEnabled(request)){
                        getChartAndSortType(dao, nlpQueryOutput[i], jsonObj,request);
                        reorderColumnsInSet(dao, nlpQueryOutput[i]);
                    }
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred while adding chart and sort type or while reordering columns" + e.getMessage());
                }
                String redisMapKey = Integer.toString(indexKey++);
                // Chart data comes from ChartViewController and is converted by extractDataPoints
                // into ChartData1 and Insight2. The narration HTML and the trend narration, both
                // built with the default time zone and Locale.US, are then appended. Any failure
                // is logged and leaves the narration empty for this query only.
                if(RAZUtil.findInsights()){
                    try {
                        JSONObject chartDataJSON = ChartViewController.getChartDataAsJSON(request, dbId);
                        chartData = extractDataPoints(chartDataJSON, dbId, req, request);
                        if (chartData != null) {
                            TrendInsightData1 trendAnalysisData = InsightsFinder.getDateInsights(chartData.getFirst());
                            InsightNarratorEngine insightNarrationEngine = new InsightNarratorEngine(chartData.getSecond(), TimeZone.getDefault(), Locale.US);
                            InsightNarrator insightNarrator = insightNarrationEngine.getInsightNarrator();
                            insightsNarration.append(insightNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
                            insightsNarration.append(InsightNarratorEngine.getNarratedTrendInsights(trendAnalysisData, chartData.getFirst().getMeasureColumns(), TimeZone.getDefault(), Locale.US));
                        }
                    }catch (Exception e){
                        LOGGER.log(Level.SEVERE,"Exception occured while finding insights",e);
                    }
                }
                // The DataObject is serialized and staged in redisKeyDaoMap. Nothing reaches the
                // cache until the loop has finished.
                String daoJson = Do2JsonConverter.getJsonString(dao);
                redisKeyDaoMap.put(redisMapKey, daoJson);
                // Runs once per successful query and discards anything already buffered on the
                // response. The response is written by the caller later.
                resp.resetBuffer();
            }
            catch(ZDBException e) {
                LOGGER.log(Level.SEVERE,"Exception Handled"+e.getMessage());
                exception = e;
                queryException = e;
                RequestLogUtil.logException(request, e, true);
            }
            finally {
                // The finally block runs on success and failure alike, so each non-skipped query
                // adds exactly one report and one apiInput element. On failure parentViewId is
                // null, so the report shows -1 together with the error.
                JSONObject resultJSONObject = getJsonForCreatedReport(parentViewId, nlpQueryOutput[i], jsonObj,reportDesc,queryException,request,insightConfigPair, insightsNarration.toString());
                // showChartInfo is copied only when the graph engine supplied a Boolean. A missing
                // key, a null or any other type defaults the flag to true.
                if(chartInfo.has("showChartInfo")) {
                    Object showChartInfoObj = chartInfo.get("showChartInfo");
                    if(showChartInfoObj != null && showChartInfoObj instanceof Boolean) {
                        resultJSONObject.put("showChartInfo",(Boolean) showChartInfoObj);
                    }else {
                        resultJSONObject.put("showChartInfo",Boolean.TRUE);
                    }
                }else {
                    resultJSONObject.put("showChartInfo",Boolean.TRUE);
                }
                allReports.put(resultJSONObject);
                apiJSONInput.put(jsonObj);
            }

        }
        // From here on, nlpQueryOutput holds only non-skipped queries. Its length drives the
        // NO_QUERY_OUTPUT status and the captured queryOutputs list.
        nlpQueryOutput = newNLPQueryOutput.toArray(new RAZQuery[newNLPQueryOutput.size()]);
        // On-premise builds store each serialized view under its full key in the content cache.
        // Other builds put all entries into one hash named by the prefix and set an expiry of 7200
        // through RedisCacheAPI.expire. The hash uses the zuid argument, while
        // getDataObjetFromRedis reads with the request's zuid.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            for(String key : redisKeyDaoMap.keySet()) {
                String fullKey = redisKeyPrefix + "_" + key;
                ZDBContentCacheAPI.addToCache(fullKey,redisKeyDaoMap.get(key));
            }
        }
        else{
            if(redisKeyDaoMap.size() > 0){
                RedisCacheAPI.hmset(zuid, redisKeyPrefix, redisKeyDaoMap);
            }
            RedisCacheAPI.expire(zuid, redisKeyPrefix, 7200);
        }
        Long endTime = System.currentTimeMillis();
        stats.put("GRAPH_ENGINE" ,new LongStats(endTime-startGraphEngineTime));
        // The status is GRAPHENGINE_FAIL if any view creation threw a ZDBException,
        // NO_QUERY_OUTPUT if every examined query was skipped, and PASS otherwise. The last
        // exception seen is kept, but only its presence matters here.
        String outputStatus = (exception != null) ? "GRAPHENGINE_FAIL" : "PASS";
        if(nlpQueryOutput != null && nlpQueryOutput.length == 0) {
            outputStatus = "NO_QUERY_OUTPUT";
        }

        // These labels are looked up by writeRazStats in the order RAZStatsUtil lists them. A
        // label that is never put leaves an empty field in the stats line instead of shifting the
        // later fields.
        stats.put("TIME_STAMP" ,new LongStats(System.currentTimeMillis()));
        stats.put("ZUID" ,new LongStats(request.getZUID()));
        stats.put("ORGID" ,new LongStats(ZDBUtil.getOrgId()));
        stats.put("DBID" ,new LongStats(dbId));
        stats.put("TIME_TAKEN" ,new LongStats(endTime-startTime));
        stats.put("STATUS" ,new StringStats(outputStatus));
        // Plan Name Log
        Long zsoID = request.getZSOID();
        // The plan name and the permission type are best-effort. A failure is logged and that stat
        // is simply absent, which gives an empty field in the stats line.
        try{
            String planName =  ZDBPaymentAPI.getUserPlanName(ZDBServiceOrgAPI.getSuperAdmin(zsoID),request);
            stats.put("PLAN_NAME" ,new StringStats(planName));
        }
        catch (Exception plan) {
            LOGGER.log(Level.SEVERE,"Exception occured while logging plan name",plan);
        }
        // DB Sharing Status log
        try{
            // The permission type is Super Admin when the owner-but-not-admin check passes, DB
            // Admin when the broader owner check passes, and Shared otherwise. A null from either
            // check counts as false.
            Boolean isDBSuperAdmin=ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, request);
            if(isDBSuperAdmin != null && isDBSuperAdmin == true)
            {
                stats.put("DB_PERMISSION_TYPE" ,new StringStats("Super Admin"));
            }
            else {
                Boolean isDBorWorkSpaceAdmin=ZDBSecurityAPI.isDBOwner(dbId, request);
                if(isDBorWorkSpaceAdmin !=null && isDBorWorkSpaceAdmin==true){
                    stats.put("DB_PERMISSION_TYPE" ,new StringStats("DB Admin"));
                }
                else {
                    stats.put("DB_PERMISSION_TYPE" ,new StringStats("Shared"));
                }
            }
        }
        catch (Exception sharing) {
            LOGGER.log(Level.SEVERE,"Exception occured while logging db permission type",sharing);
        }
        try{
            if(RAZUtil.doUploadRAZStats()){
                writeRazStats(stats);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while pushing stats to Redis",e);
        }
        JSONObject outputData = new JSONObject();
        String userQueryTokens = "";
        // Joins the original tokens with single spaces, and the trim at output time drops the
        // trailing space. For example, tokens sales, by, region become "sales by region".
        for(String currToken:tokensFromUserQuery){
            userQueryTokens += currToken+" ";
        }
        try {
            // Runs only when nlpStr is a JSON object. Either the autosuggest results are merged
            // into the output key by key, or, when that call is disabled and the engine produced
            // an entered-query array, the array is returned as eqt. Any failure here is logged and
            // the remaining keys are still written.
            if (RAZEngine.isJSONObject(nlpStr)) {
                String nlpTraceASHTML = null;
                String nlpTimeLogASHtml = null;
                if (RAZUtil.doAutoSuggestCallAfterCreateReport()) {
                    ASEngine nps = new ASEngine(dbId, clusterID, tabledID, req);
                    String suggestionJSON = nps.getSuggestions(nlpStr, false);
                    nlpTraceASHTML = nps.getNLPTraceHTML();
                    nlpTimeLogASHtml = nps.getTimeLogHTML();
                    JSONObject suggJSON = new JSONObject(suggestionJSON);
                    Iterator<String> keys = suggJSON.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        outputData.put(key, suggJSON.get(key));
                    }
                } else if (eqtJSONArray != null) {
                    outputData.put("eqt", eqtJSONArray);
                    if (nlpTraceASHTML != null) {
                        outputData.accumulate("nlptrace", nlpTraceASHTML);
                    }
                    if (nlpTimeLogASHtml != null) {
                        outputData.accumulate("timelog", nlpTimeLogASHtml);
                    }
                }
            }
            // With org.json, putting a null value removes the key, so qd is absent when the engine
            // returned no previous-conversation details.
            outputData.put("qd", prevConvDetails);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception Handled"+e.getMessage());
        }
        outputData.put("tokens", userQueryTokens.trim());
        // On fresh keys accumulate acts like put. If the autosuggest merge above had already
        // placed one of these keys, accumulate would turn its value into an array.
        outputData.accumulate("reports", allReports);
        outputData.accumulate("rediskey", redisKeyPrefix);
        outputData.accumulate("apiInput",apiJSONInput);
        if(isAutoMation){
            outputData.accumulate("outputs", graphOuputArr);
            outputData.accumulate("nlpTracerJson",nlpEngine.getPerformanceStatsJSON());
        }
        // The NER, chunker and tokenizer strings are included only if at least one query survived.
        // queryOutputs lists each surviving query's JSON, and output repeats the same apiInput
        // array.
        if(captureTestCaseData){
            if(nlpQueryOutput.length > 0 ){
                outputData.accumulate("nerOutput",nerOutputInStringFormat);
                outputData.accumulate("chunkerOutput",chunkerOutputInStringFormat);
                outputData.accumulate("tokenizedSentence",tokenizerOutput);
            }
            JSONArray queryOutputs = new JSONArray();
            for(int i =0 ;i < nlpQueryOutput.length;i++){
                JSONObject queryOutput = nlpQueryOutput[i].getQueryJSON();
                queryOutputs.put(queryOutput);
            }
            outputData.accumulate("queryOutputs",queryOutputs);
            outputData.accumulate("output",apiJSONInput);
        }
        return outputData;
    }

    /**
     * Builds one CSV line with a field for every label from RAZStatsUtil, in that order, and adds
     * it to the set named by the date string plus RAZSTATS. For example, labels A, B and C with
     * only A and C present give "a,,c," and the trailing comma is cut before the newline. With no
     * labels at all, nothing is written and FALSE is returned.
     */
    private static Boolean writeRazStats(Map<String,Stats> statsMap){
        StringBuffer sb = new StringBuffer();
        String[] razStatsLabels = RAZStatsUtil.getStatsLabels();
        for(String razStatsLabel : razStatsLabels){
            if(statsMap.containsKey(razStatsLabel)) {
                Stats stats = statsMap.get(razStatsLabel);
                sb.append(stats.getStatsInStr());
            }
            sb.append(",");
        }
        if(sb.length() > 0) {
            RedisAPI.sadd(RedisConstants.STATS, RedisUtil.dateString + RAZ_STATS, sb.substring(0, sb.length() - 1) + "\n");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Runs only the interpretation step. It returns the NER, chunker and tokenizer strings when
     * any query exists, each query's JSON, an empty apiInput array and the trace JSON. An
     * exception is logged, and whatever keys were added before it are returned, with no stats,
     * caching or history written.
     */
    private static JSONObject getRAZTestingOutput(Long dbId,Long clusterID,Long tabledID,String nlpStr ,HttpServletRequest req,HttpServletResponse resp,Long zuid){
        JSONObject outputData = new JSONObject();
        try {
            RAZEngine nlpEngine = new RAZEngine(dbId, clusterID, tabledID, req);
            nlpEngine.interpret(nlpStr);
            RAZQuery[] nlpQueryOutput = nlpEngine.getQueries();
            QueryDetails nlpQueryDetails = nlpEngine.getQueryDetails();
            String nerOutputInStringFormat = NLPCoreEngine.getNERInStringFormat(nlpQueryDetails);
            String chunkerOutputInStringFormat = NLPCoreEngine.getChunkerInStringFormat(nlpQueryDetails);
            String tokenizerOutput = NLPCoreEngine.getTokenizedSentenceFromQueryDetails(nlpQueryDetails);

            if (nlpQueryOutput.length > 0) {
                outputData.accumulate("nerOutput", nerOutputInStringFormat);
                outputData.accumulate("chunkerOutput", chunkerOutputInStringFormat);
                outputData.accumulate("tokenizedSentence", tokenizerOutput);
            }
            JSONArray queryOutputs = new JSONArray();
            for (int i = 0; i < nlpQueryOutput.length; i++) {
                JSONObject queryOutput = nlpQueryOutput[i].getQueryJSON();
                queryOutputs.put(queryOutput);
            }
            outputData.accumulate("queryOutputs", queryOutputs);
            outputData.accumulate("apiInput", new JSONArray());
            outputData.accumulate("nlpTracerJson",nlpEngine.getNLPTraceJSON());

        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while getting RAZ output",e);
        }
        return outputData;
    }

    /**
     * Runs in a fresh transaction and writes the text, its uppercase hex MD5 hash, the db id, the
     * user and the current time through the ZDBStoreNLPHisQueries SQL template. getBytes uses the
     * platform default charset, so the hash of non-ASCII text depends on that charset.
     */
    public static void storeNLPStrInDatabase(String userQuery, final Long dbId, final Long zuid) throws Exception{
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBack) throws Exception {
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
                RptSQLAdapter adpt = null;
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(userQuery.getBytes());
                byte[] digest = md.digest();
                String md5 = DatatypeConverter.printHexBinary(digest).toUpperCase();
                String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuid);
                String sql = SQLQueryAPI.getSQLString("ZDBStoreNLPHisQueries", new Object[][]{{"DBID", dbId}, {"USER_ZUID", zuid}, {"NLPQUERY", userQuery},{"QUERY_HASH", md5},{"LASTQUERYHITTIME",System.currentTimeMillis()}},true);
                // Under the common-space model the row goes to the org's namespace, or to the
                // share-info namespace when getIfZsoIdExist returns -9753. It is written again to
                // the user's default space when that space is non-null and differs. Otherwise only
                // the default space is written.
                if (ZRDefaultOrgSpaceUtil.isCommonSpaceModel()) {
                    String nameSpace = "";
                    if (zsoId == -9753L) {
                        nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
                    } else {
                        nameSpace = zsoId.toString();
                    }
                    adpt = new RptSQLAdapter(nameSpace);
                    SQLQueryAPI.executeUpdate(sql, adpt);
                    if(defaultSpace != null && !nameSpace.equals(defaultSpace)) {
                        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(defaultSpace));
                    }
                } else {
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(defaultSpace));
                }
                return true;
            }
        }, null);
    }

    /**
     * Builds one report entry with these fields: parentobjid as a string or -1, the query's
     * toString, total_insights, the view JSON only for widget views, and the description or an
     * empty string. It also adds interpretedQuery as an HTML paragraph with the narration
     * appended. get throws if a non-null reportAPIData lacks viewtype.
     */
    private static JSONObject getJsonForCreatedReport(Long parentViewId, RAZQuery nlpQueryOutput, JSONObject reportAPIData, JSONObject reportDesc, Exception e, ZDBRequest request, List<Pair<Insight, JSONObject>> insightsJSONConfig, String insightsNarration) throws Exception {
        JSONObject report = new JSONObject();
        report.accumulate("parentobjid", parentViewId != null ?parentViewId.toString():"-1");
        report.accumulate("nlpqueryoutput", nlpQueryOutput != null ?nlpQueryOutput.toString():"");
        report.accumulate("total_insights",insightsJSONConfig != null ?insightsJSONConfig.size():0);

        if((reportAPIData != null && ("widget").equals(reportAPIData.get("viewtype")))) {
            report.accumulate("reportAPIData", reportAPIData);
        }
        report.accumulate("reportdesc",reportDesc != null ? reportDesc :"");
        if(nlpQueryOutput instanceof RAZQueryWithChartInfo){
            RAZQueryWithChartInfo nlpOutputWithChartInfo = (RAZQueryWithChartInfo)nlpQueryOutput;
            String interpretedQuery = "<p style=\"line-height: 20px;margin: 0;\"> " + nlpOutputWithChartInfo.getInterpretedQuery() + insightsNarration + "</p>";
            report.accumulate("interpretedQuery", nlpOutputWithChartInfo != null ? interpretedQuery : "");
        }else {
            String interpretedQuery = nlpQueryOutput != null ? "<p style=\"line-height: 20px;margin: 0;\"> " + nlpQueryOutput.getInterpretedQuery() + insightsNarration + "</p>" : "";
            report.accumulate("interpretedQuery", interpretedQuery);
        }
        // With an exception, the full stack trace is added as errortrace. A ZDBException's message
        // is localized from its error key and replacement values; any other exception gets the
        // fixed text Internal Server Error.
        if(e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String errorTrace = sw.toString();
            report.accumulate("errortrace", errorTrace);
            if(e instanceof ZDBException) {
                ZDBException zdbexp = (ZDBException)e;
                String errorMsg = I18NAPI.get(request).f(zdbexp.errCode.errorMsgKey, zdbexp.valsToReplace);
                report.accumulate("errormsg", errorMsg);
            }
            else {
                report.accumulate("errormsg", "Internal Server Error");
            }
        }
        return report;
    }


    /**
     * Does its work only when RAZ_LOG_QUERY is true (the default, compared ignoring case). Any
     * exception raised while building the entry is logged and never rethrown to the caller.
     */
    public static void logNLPQuery(Long dbId, String nlpQuery, String nerOutputInStringFormat,String nlpTraceStr, RAZQuery queryObj,Long timeTaken,String fail, ZDBRequest req) {
        try {
            String logRAZQuery = ZDBGlobalSettings.get("RAZ_LOG_QUERY","true");
            if(logRAZQuery.equalsIgnoreCase("true")){
                StringBuilder sb = new StringBuilder();
                sb.append("\"" + System.currentTimeMillis() + "\",");
                sb.append("\"" + req.getZUID()+ "\",");
                sb.append("\"" + req.getEmailId()+ "\",");
                sb.append("\"" + dbId + "\",");
                sb.append("\"" + "\",");
                sb.append("\"" + timeTaken+ "\",");
                sb.append("\"" + ZDBGlobalSettings.get("NLP_MILESTONE", "")+ "\",");
                sb.append("\"" + fail + "\"");
                if(ZDBContentCacheServlet.ISDEVELOPMENTMODE) {
                    String nlpTrace = EscapeUtil.escSplCharsAsSQL(nlpTraceStr);
                    String[] traceCols = new String[3];
                    // In development mode the escaped trace is cut into at most three 64 KB
                    // pieces. A 150 KB trace gives 64, 64 and 22 KB; text beyond 192 KB is left
                    // out of the third piece.
                    for (int i = 0; i < traceCols.length; i++) {
                        if (nlpTrace.length() <= 64 * 1024) {
                            traceCols[i] = nlpTrace;
                            break;
                        }
                        traceCols[i] = nlpTrace.substring(0, 64 * 1024);
                        nlpTrace = nlpTrace.substring(64 * 1024);
                    }
                    for (String col : traceCols) {
                        sb.append(",\"" + "" + "\"");
                    }
                    return;
                }
                if(queryObj != null) {
                    sb.append(",\"" + "" + "\"");
                }
                else {
                    sb.append(",\"" + "\"");
                }
                sb.append(",\"" + "" + "\"");
                sb.append(",\"" + "" + "\"");
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while logging RAZ queries",e);
        }
    }

    public static String[] getDBDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return getDBDetails(false,req,resp);
    }

    /**
     * Returns two JSON strings. Element 0 is an array of db ids as strings, and element 1 maps
     * each id to an object holding its name. Owned databases come first, then, unless
     * limitToOwnedDB is set, shared ones from the share-info namespace. A database in both lists
     * appears twice in the array but once in the map.
     */
    public static String[] getDBDetails(boolean limitToOwnedDB,HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(req);
        String sql = SQLQueryAPI.getSQLString("ZDBListDatabases", null,new Object[][]{{"ZUID",request.getZUID()},{"SCRITERIA","1=1"},{"SERVICECRITERIA","1=1"},{"DOMAINCRITERIA" ,"1=1"}});
        ArrayList<Object[]> dbData =  SQLQueryAPI.getAsListOfArray(sql, null);
        if(!limitToOwnedDB) {
            sql = SQLQueryAPI.getSQLString("ZDBSharedDatabases_old", new Object[][]{{"ZUID", request.getZUID()}, {"DOMAINCRITERIA", "( 1 = 1 )"}, {"SCRITERIA", "(1 = 1)"}, {"SERVICECRITERIA", "(1=1)"}, {"ZAID_CRITERIA", "(1 = 1)"}, {"EMAILIDS", new String[]{request.getEmailId()}}});
            ArrayList<Object[]> sharedDbData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            dbData.addAll(sharedDbData);
        }
        JSONObject out = new JSONObject();
        JSONArray dbidArr = new JSONArray();
        Iterator<Object[]> ite = dbData.iterator();
        while(ite.hasNext()){
            Object[] vals = ite.next();
            Long dbid = (Long)vals[0];
            JSONObject dbDetails = new JSONObject();
            dbidArr.put(dbid.toString());
            dbDetails.put("name", vals[1].toString());
            out.put(dbid.toString(), dbDetails);
        }
        String[] outStringArr = new String[2];
        outStringArr[0] = dbidArr.toString();
        outStringArr[1] = out.toString();
        getOwnedSharedAndPublicDBDetails(req, resp);
        return outStringArr;
    }

    /**
     * Walks every table in the relationship model, keyed by table object id, and lists its view
     * columns (skipping __ZDBID) and its formula columns, each keyed by id with its name. No
     * permission filtering is applied here. The display name is element 2 of the table details,
     * and column rows give the id at 0 and the name at 2.
     */
    public static JSONObject getAllTablesAndColumnsInDB(Long dbId, ZDBRequest req) throws Exception{
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZRRelationshipModel relModel = dbConfig.getRelModel();
        Set<Long> tblObjIdSet = relModel.tabDetByObjId.keySet();
        Iterator<Long> tblIte = tblObjIdSet.iterator();
        JSONObject allTblAndColDet = new JSONObject();
        while(tblIte.hasNext()){
            Long tblObjId = tblIte.next();
            Object[] tabDet = relModel.getTabDetByObjId(tblObjId);
            String tabDispName = (String)tabDet[2];
            JSONObject tblAndColDet = new JSONObject();
            tblAndColDet.put("objid", tblObjId.toString());
            tblAndColDet.put("name", tabDispName);
            ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
            Iterator<Object[]> colIte = vc.viewCols.iterator();
            JSONObject colArray = new JSONObject();
            while(colIte.hasNext()){
                Object[] colDetails = colIte.next();
                JSONObject colDet = new JSONObject();
                String colName = (String) colDetails[2];
                if(colName.equals("__ZDBID")) {
                    continue;
                }
                Long colId = (Long) colDetails[0];
                colDet.put("name",colName);
                colDet.put("colId",colId.toString());
                colArray.put(colId.toString(),colDet);
            }

            JSONObject formulaArray = new JSONObject();
            Iterator<Object[]> formulaIte= vc.getFormulaColumnList().iterator();
            while(formulaIte.hasNext())
            {
                Object[] formulaDet = formulaIte.next();
                JSONObject colDet = new JSONObject();
                Long formulaId = (Long)formulaDet[0];
                colDet.put("name", (String)formulaDet[1]);
                colDet.put("colId",formulaId.toString());
                formulaArray.put(formulaId.toString(), colDet);
            }
            tblAndColDet.put("columns", colArray);
            tblAndColDet.put("formulas",formulaArray);
            allTblAndColDet.put(tblObjId.toString(), tblAndColDet);
        }
        return allTblAndColDet;
    }

    /**
     * The result is stored on the servlet request under PERMITTEDOBJIDS_<dbId>, so later calls in
     * the same request return that same set instance without checking again. Callers that change
     * the returned set therefore change the stored copy. req must be a ZDBRequestHttpImpl because
     * the servlet request is taken from it.
     */
    public static Set<Long> getPermittedObjIDS(Long dbID, ZDBRequest req) throws Exception{
        Long  startTime = System.currentTimeMillis();
        HttpServletRequest request = ((ZDBRequestHttpImpl)req).request;
        Set<Long> permittedObjIDs = new HashSet<Long>();
        Set<Long> permittedObjIDsFromRequest = (Set<Long>)request.getAttribute("PERMITTEDOBJIDS_" + dbID);
        if(permittedObjIDsFromRequest != null){
            permittedObjIDs = permittedObjIDsFromRequest;
        }
        else {
            Boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbID,req);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID, req);
            ZRRelationshipModel relModel = dbConfig.getRelModel();
            Set<Long> tblObjIdSet = relModel.tabDetByObjId.keySet();
            Iterator<Long> tblIte = tblObjIdSet.iterator();
            // DB owners get every table in the relationship model. Other users get the tables that
            // getTableList returns for them, minus tables where they see only a subset of columns
            // or have a non-null first filter criterion, unless za.nlp.exclude.shareColsNFCTables
            // is set to false.
            if(isDBOwner){
                permittedObjIDs.addAll(tblObjIdSet);
            }
            else {
                ArrayList<Object[]> viewDet = ZDBReportClientAPIUtil.getTableList(request, dbID, "dbobj.ID", "ASC", dbConfig.getDBOwnerZuId());
                LOGGER.log(Level.INFO,"getPermittedObjIDS before checking shareCols and filterCriteria");
                for(Object[] objArr : viewDet){
                    Long objId = (Long)objArr[0];
                    if(Boolean.parseBoolean(ZDBGlobalSettings.get("za.nlp.exclude.shareColsNFCTables","true")))
                        {
                        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
                        Set<Long> sharedCols = vc.getUserViewColIds(req, false);
                        if(sharedCols != null && sharedCols.size() > 0){
                            continue;
                        }
                        HashMap<Object,List> filterCriteriaMap = vc.getFilterCriteria(req);
                        List filterCriteriaList = filterCriteriaMap.get(req.getZUID());
                        if(filterCriteriaList != null && filterCriteriaList.size() > 0 && ((ZDBFilterCriteria) filterCriteriaList.get(0)).getCriteria() != null ){
                            continue;
                        }
                    }
                    permittedObjIDs.add(objId);
                }
                LOGGER.log(Level.INFO,"getPermittedObjIDS after checking shareCols and filterCriteria");
            }
        }
        request.setAttribute("PERMITTEDOBJIDS_" + dbID, permittedObjIDs);
        return permittedObjIDs;
    }
    /**
     * Maps each table object id to its graph table id, and equal results collapse in the set. Any
     * failure is logged and the ids gathered so far are returned, so the result can be partial or
     * empty instead of an exception.
     */
    public static Set<Long> getTableIDForTableObjIDs(Long dbID, ZDBRequest req,Set<Long> tableObjIDs){
        Set<Long> tableIDSet=new HashSet<Long>();
        try{
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID, req);
            ZRGraphModel graphModel = dbConfig.getGraphModel();
            for(Long tabOBJID : tableObjIDs){
                tableIDSet.add(ZRGraphUtil.getTableIdByTableObjId(graphModel,tabOBJID));
            }
        }
        catch(Exception ex){
            Logger.getLogger(ZRNLPUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return tableIDSet;
    }
    /**
     * Owners get every relationship-model table with its display name. Other users get the tables
     * from getTableList, with the name at element 1. For non-owners, NOT_PERMITTED_VIEWS is
     * rethrown, while any other ZDBException returns whatever was gathered before it.
     */
    public static JSONObject getAllTableDetails(Long dbId, ZDBRequest req,HttpServletRequest request) throws Exception{
        Boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId,req);
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZRRelationshipModel relModel = dbConfig.getRelModel();
        Set<Long> tblObjIdSet = relModel.tabDetByObjId.keySet();
        Iterator<Long> tblIte = tblObjIdSet.iterator();
        JSONObject allTblAndColDet = new JSONObject();
        if(isDBOwner){
            while(tblIte.hasNext()){
                Long tblObjId = tblIte.next();
                Object[] tabDet = relModel.getTabDetByObjId(tblObjId);
                String tabDispName = (String)tabDet[2];
                JSONObject tblAndColDet = new JSONObject();
                tblAndColDet.put("objid", tblObjId.toString());
                tblAndColDet.put("name", tabDispName);
                allTblAndColDet.put(tblObjId.toString(), tblAndColDet);
            }
        }
        else{
            try {
                ArrayList<Object[]> viewDet = ZDBReportClientAPIUtil.getTableList(request, dbId, "dbobj.ID", "ASC",dbConfig.getDBOwnerZuId());
                for (Object[] objArr : viewDet) {
                    JSONObject tblAndColDet = new JSONObject();
                    tblAndColDet.put("objid",((Long)objArr[0]).toString());
                    tblAndColDet.put("name", (String)objArr[1]);
                    allTblAndColDet.put(((Long) objArr[0]).toString(), tblAndColDet);
                }
            }
            catch (ZDBException e) {
                if(e.errCode.equals(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS)){
                    throw e;
                }
            }
        }
        return allTblAndColDet;
    }

    /**
     * Uses the same table walk as getAllTablesAndColumnsInDB, but groups columns into dimension
     * (text plus low-priority dimension columns), date, measure (numeric) and currency objects,
     * each keyed by column id. A column returned by two of these lookups appears under both.
     */
    public static JSONObject getAllTableDetailsByColumnType(Long dbId, ZDBRequest req) throws Exception{
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZRRelationshipModel relModel = dbConfig.getRelModel();
        Set<Long> tblObjIdSet = relModel.tabDetByObjId.keySet();
        Iterator<Long> tblIte = tblObjIdSet.iterator();
        JSONObject allTblAndColDet = new JSONObject();
        while(tblIte.hasNext()){
            Long tblObjId = tblIte.next();
            Object[] tabDet = relModel.getTabDetByObjId(tblObjId);
            String tabDispName = (String)tabDet[2];
            JSONObject tblAndColDet = new JSONObject();
            tblAndColDet.put("objid", tblObjId.toString());
            tblAndColDet.put("name", tabDispName);
            JSONObject colDetails = new JSONObject();
            Set<MetaDataInformation> dimensionCols = ZRNLPRelModelAPIUtil.getTextColumns(tblObjId, dbId, req);
            dimensionCols.addAll(ZRNLPRelModelAPIUtil.getLowPriorityDimnsionCols(tblObjId, dbId, req));
            Iterator<MetaDataInformation> dimIte= dimensionCols.iterator();
            JSONObject dimColArray = new JSONObject();
            while(dimIte.hasNext()){
                MetaDataInformation col = dimIte.next();
                JSONObject colDet = new JSONObject();
                colDet.put("name",col.getColumnName());
                colDet.put("colId",col.getColumnID().toString());
                dimColArray.put(col.getColumnID().toString(),colDet);
            }
            colDetails.accumulate("dimension",dimColArray);

            Iterator<MetaDataInformation> dateIte = ZRNLPRelModelAPIUtil.getDateColumn(tblObjId, dbId, req).iterator();
            JSONObject dateColArray = new JSONObject();
            while(dateIte.hasNext()){
                MetaDataInformation col = dateIte.next();
                JSONObject colDet = new JSONObject();
                colDet.put("name",col.getColumnName());
                colDet.put("colId",col.getColumnID().toString());
                dateColArray.put(col.getColumnID().toString(),colDet);
            }
            colDetails.accumulate("date",dateColArray);

            Iterator<MetaDataInformation> measureIte = ZRNLPRelModelAPIUtil.getNumericColumns(tblObjId, dbId, req).iterator();
            JSONObject measureColArray = new JSONObject();
            while(measureIte.hasNext()){
                MetaDataInformation col = measureIte.next();
                JSONObject colDet = new JSONObject();
                colDet.put("name",col.getColumnName());
                colDet.put("colId",col.getColumnID().toString());
                measureColArray.put(col.getColumnID().toString(),colDet);
            }
            colDetails.accumulate("measure",measureColArray);

            Iterator<MetaDataInformation> currencyIte = ZRNLPRelModelAPIUtil.getCurrencyColumns(tblObjId, dbId, req).iterator();
            JSONObject currencyColArray = new JSONObject();
            while(currencyIte.hasNext()){
                MetaDataInformation col = currencyIte.next();
                JSONObject colDet = new JSONObject();
                colDet.put("name",col.getColumnName());
                colDet.put("colId",col.getColumnID().toString());
                currencyColArray.put(col.getColumnID().toString(),colDet);
            }
            colDetails.accumulate("currency",currencyColArray);

            tblAndColDet.accumulate("columns",colDetails);
            allTblAndColDet.put(tblObjId.toString(), tblAndColDet);
        }
        return allTblAndColDet;
    }

    public static JSONObject getAllDBDetails(ZDBRequest req) throws Exception{
        return getAllDBDetails(false,req);
    }


    /**
     * colsByType chooses between the per-type column grouping and the flat column listing. This
     * overload always includes shared databases.
     */
    public static JSONObject getAllDBDetails(boolean colsByType, ZDBRequest req) throws Exception{
        return getAllDBDetails(false,colsByType,req);
    }
    /**
     * Parses the id-to-name map from getDBDetails and nests, for each database, its name, its id
     * and the table details. req must be a ZDBRequestHttpImpl, and a null response is passed on.
     * Each database loads its own DBConfig, so the cost grows with the number of databases listed.
     */
    public static JSONObject getAllDBDetails(boolean limitToOwnedDBs, boolean colsByType, ZDBRequest req) throws Exception{
        String[] outStrArr = getDBDetails(limitToOwnedDBs,((ZDBRequestHttpImpl)req).request, null);
        JSONObject dbDet = new JSONObject(outStrArr[1]);
        JSONObject dbDetJson = new JSONObject();
        Iterator ite = dbDet.keys();
        while(ite.hasNext()) {
            String dbIdStr = (String)ite.next();
            Long dbId = Long.parseLong(dbIdStr);
            String dbName = dbDet.getJSONObject(dbIdStr).getString("name");
            JSONObject dbAndTblDet = new JSONObject();
            dbAndTblDet.put("name",dbName);
            dbAndTblDet.put("dbid", dbId.toString());
            dbAndTblDet.put("tables", colsByType ? getAllTableDetailsByColumnType(dbId, req) : getAllTablesAndColumnsInDB(dbId, req));
            dbDetJson.put( dbIdStr, dbAndTblDet);
        }
        return dbDetJson;
    }

    /**
     * Accepts only keys whose first segment is NLPUNSAVEDCONFIG and whose second equals the
     * caller's zuid; any other key raises NOT_PERMITTED_COMMON. For example,
     * NLPUNSAVEDCONFIG_42_<millis>_3 reads field 3 of the hash NLPUNSAVEDCONFIG_42_<millis>, or
     * the whole key on-premise. A missing entry raises VIEW_NOT_PRESENT1. Fewer than four parts or
     * a non-numeric second part throws a runtime exception.
     */
    public static DataObject getDataObjetFromRedis(String key, ZDBRequest req) throws Exception {
        String[] keyContents = key.split("_");
        if(keyContents[0].equals(NLPUNSAVEDCONFIG) && (req.getZUID() == Long.parseLong(keyContents[1]))) {
            StringBuffer hmKey = new StringBuffer();
            hmKey.append(keyContents[0]).append("_");
            hmKey.append(keyContents[1]).append("_");
            hmKey.append(keyContents[2]);
            String fields[] = new String[1];
            fields[0] = keyContents[3];
            String daoString = "";
            if(ZDBUtil.IS_ONPREMISE_BUILD){
                daoString = ZDBContentCacheAPI.getFromCache(key);
            }else {
                daoString = RedisCacheAPI.hget(req.getZUID(), hmKey.toString(), keyContents[3]);
            }
            if (daoString == null) {
                throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
            } else {
                return Json2DoConverter.transformJsonString(daoString, true);
            }
        }
        else{
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_COMMON,new Object[]{ZDBSecurityAPI.getFullName()},null);
        }
    }

    /**
     * Returns a JSON string with owned, shared and public maps of db id to name. Shared here
     * covers every database from the share query, without the owner and viewable-table checks of
     * getSharedDBDetails.
     */
    public static String getOwnedSharedAndPublicDBDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(req);
        JSONObject dbDetailsByType =  new JSONObject();
        dbDetailsByType.accumulate("owned",getOwnedDBDetails(request));
        dbDetailsByType.accumulate("shared",getSharedDBDetailsHomePage(false,request,req));
        dbDetailsByType.accumulate("public",getPublicDBDetails(request));

        return dbDetailsByType.toString();
    }

    /**
     * Lists the databases shared with the user's zuid or email, read from the share-info
     * namespace, and keeps every row as an id-to-name entry.
     */
    public static JSONObject getSharedDBDetailsHomePage(boolean restrictToOwnerDBs, ZDBRequest request,HttpServletRequest req) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBSharedDatabases_old", new Object[][]{{"ZUID", request.getZUID()}, {"DOMAINCRITERIA", "( 1 = 1 )"}, {"SCRITERIA", "(1 = 1)"}, {"SERVICECRITERIA", "(1=1)"}, {"ZAID_CRITERIA", "(1 = 1)"}, {"EMAILIDS", new String[]{request.getEmailId()}}});
        ArrayList<Object[]> sharedDbData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        ArrayList<Object[]> sharedNLPDBData = new ArrayList<Object[]>();
        Iterator<Object[]> dataIte = sharedDbData.iterator();
        while (dataIte.hasNext()) {
            Object[] vals = dataIte.next();
            sharedNLPDBData.add(vals);
        }
        return getDBDetailsAsJSON(sharedNLPDBData);
    }


    /**
     * Pairs the owned databases with shared databases limited to those where the user passes the
     * owner check.
     */
    public static String getOwnedSharedAsOwnerDBDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(req);
        JSONObject dbDetailsByType =  new JSONObject();
        dbDetailsByType.accumulate("owned",getOwnedDBDetails(request));
        dbDetailsByType.accumulate("shared",getSharedDBDetails(true,request));
        return dbDetailsByType.toString();
    }

    /**
     * Unlike getDBDetails, the service criterion comes from
     * getAllowedDBsToListBasedOnCreatedByServices instead of 1=1.
     */
    public static JSONObject getOwnedDBDetails(ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBListDatabases", null,new Object[][]{{"ZUID",request.getZUID()},{"SCRITERIA","1=1"},{"SERVICECRITERIA", ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()},{"DOMAINCRITERIA" ,"1=1"}});
        ArrayList<Object[]> dbData =  SQLQueryAPI.getAsListOfArray(sql, null);
        return getDBDetailsAsJSON(dbData);
    }

    /**
     * A shared database is kept if the user is its owner, or, when restrictToOwnerDBs is false, if
     * at least one of its tables is viewable. An exception for one database is logged and that
     * database is left out, while the rest are still checked.
     */
    public static JSONObject getSharedDBDetails(boolean restrictToOwnerDBs, ZDBRequest request) throws Exception {
        String sql =  SQLQueryAPI.getSQLString("ZDBSharedDatabases_old",new Object[][]{{"ZUID",request.getZUID()},{"DOMAINCRITERIA","( 1 = 1 )"},{"SCRITERIA","(1 = 1)"},{"SERVICECRITERIA", ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()},{"ZAID_CRITERIA","(1 = 1)"},{"EMAILIDS",new String[]{request.getEmailId()}}});

        ArrayList<Object[]> sharedDbData =  SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        ArrayList<Object[]> sharedNLPDBData = new ArrayList<Object[]>();
        Iterator<Object[]> dataIte = sharedDbData.iterator();
        while(dataIte.hasNext()){
            Object[] vals = dataIte.next();
            Long dbid = (Long)vals[0];
            try{
                if(ZDBSecurityAPI.isDBOwner(dbid,request) || (!restrictToOwnerDBs && doesDBContainSharedTables(dbid,request))){
                    sharedNLPDBData.add(vals);
                }
            }
            catch(Exception e) {
                RequestLogUtil.logException(request,e,true);
            }
        }
        return getDBDetailsAsJSON(sharedNLPDBData);
    }

    /**
     * Returns true at the first table, in the relationship model's name order, for which
     * hasViewPermission holds. The object id is element 3 of the details from getTabDetByName.
     */
    private static boolean doesDBContainSharedTables(Long dbId, ZDBRequest req) throws Exception{
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZRRelationshipModel relModel = dbConfig.getRelModel();
        Set<String> tableNames = relModel.getAllTablesList();
        Iterator<String> ite = tableNames.iterator();
        while(ite.hasNext()) {
            String tableName = ite.next();
            Object tabDet[] = relModel.getTabDetByName(tableName);
            Long tblObjId = (Long) tabDet[3];
            if(ZRNLPDataModelAPIUtil.hasViewPermission(tblObjId,dbId,req)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public ids come from the comma-separated nlp.public.db.ids setting and reach the query as
     * strings, with any spaces around the commas kept.
     */
    public static JSONObject getPublicDBDetails(ZDBRequest request) throws Exception{
        String nlpPublicDBIdsStr = ZDBGlobalSettings.get("nlp.public.db.ids", "");
        List nlpPublicDBIds = Arrays.asList(nlpPublicDBIdsStr.split(","));
        String sql =  SQLQueryAPI.getSQLString("ZDBNLPPublicDatabases",new Object[][]{{"DBIDS",nlpPublicDBIds},{"SCRITERIA","(1 = 1)"},{"SERVICECRITERIA","(1=1)"}});
        ArrayList<Object[]> publicDbData =  SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return getDBDetailsAsJSON(publicDbData);
    }

    /**
     * Each row must have a Long id at element 0 and a name at element 1. A repeated id keeps the
     * name from the last row.
     */
    private static JSONObject getDBDetailsAsJSON(ArrayList<Object[]> dbData) throws JSONException {
        JSONObject dbIdDetArr = new JSONObject();
        Iterator<Object[]> ite = dbData.iterator();
        while(ite.hasNext()){
            Object[] vals = ite.next();
            Long dbid = (Long)vals[0];
            JSONObject dbDetails = new JSONObject();
            dbDetails.put("name", vals[1].toString());
            dbIdDetArr.put(dbid.toString(), dbDetails);
        }
        return dbIdDetArr;
    }

    /**
     * Returns null for null input or for any text that Integer.parseInt rejects, since parseInt
     * does not trim. For example, "12" gives 12, while " 12" or "3.5" give null.
     */
    public static Integer getIntegerValue(String value){
        if(value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return null;
            }
        }
        else return null;
    }


    /**
     * Reads the reportType request attribute, which must be set or the equals call throws. The
     * query must be a RAZQueryWithChartInfo to receive the visualization type.
     * setSortTypeBasedOnRankingFilter runs before putSortTypeInCorresColDet, so whatever it
     * changes in the DataObject is in place when the sort types are read.
     */
    private static void getChartAndSortType(DataObject dao, RAZQuery nlpQueryOutput, JSONObject json,ZDBRequest request) throws Exception {
        String reportType = (String)request.getAttribute("reportType");
        // view type codes: 8 widget, 4 summary, 3 pivot, 2 chart
        int viewType = (reportType.equals("widget")) ? 8 : (reportType.equals("summary")) ? 4 :
                (reportType.equals("pivot")) ? 3 : 2;

        ChartContext ctx = ZDBAnalysisUtil.getBestChart(dao, request);
        // A null or empty graph name falls back to the report type text itself. For a chart report
        // that text is "chart", which getCorresVizType maps to UNKNOWN.
        String chartType = ( ctx.getGraphName() != null && !ctx.getGraphName().equals("") ) ? ctx.getGraphName() : reportType;
        String subGraphType = ctx.getSubGraphType();
        VisualizationType vizType = (reportType.equals("widget")) ? VisualizationType.WIDGET : (reportType.equals("summary")) ?
                VisualizationType.SUMMARY : (reportType.equals("pivot")) ? VisualizationType.PIVOT : getCorresVizType(chartType, subGraphType, dao);
        ((RAZQueryWithChartInfo)nlpQueryOutput).setVisualizationTypeAppliedInGraphEngine(vizType);

        setSortTypeBasedOnRankingFilter(ctx, dao, reportType, nlpQueryOutput);

        putSortTypeInCorresColDet(dao, nlpQueryOutput,viewType, request);

    }

    /**
     * Translates the chart's graph and sub-graph names into a VisualizationType. subGraphType must
     * be non-null for PIE, COMBO, LINE, AREA, SAREA, WEB and BUBBLE, and graphType must be
     * non-null. Unlisted graph names give UNKNOWN.
     */
    private static VisualizationType getCorresVizType(String graphType, String subGraphType, DataObject dao) throws DataAccessException {
        switch (graphType) {
            case "PIE":
                switch (subGraphType) {
                    case "RING":
                        return VisualizationType.CHART__RING;
                    case "FUNNEL":
                        return VisualizationType.CHART__FUNNEL;
                    case "DEF":
                        return VisualizationType.CHART__PIE;
                    default:
                        return VisualizationType.CHART__BAR;
                }
            case "BAR":
                return VisualizationType.CHART__BAR;
            case "SBR":
                return VisualizationType.CHART__STACKED_BAR;
            case "COMBO":
                // The last ZAMultiValueProp row whose column 4 is SPLINE or LINE decides between
                // smooth and straight lines. For example, rows LINE then SPLINE give a smooth
                // line, and rows with neither value leave it straight.
                Iterator<Row> comboSubTypeRows = dao.getRows("ZAMultiValueProp");
                boolean isSmoothLine = false;
                while (comboSubTypeRows.hasNext()) {
                    Row multiValRow = comboSubTypeRows.next();
                    String multiVal = (String) multiValRow.get(4);
                    if (multiVal.equals("SPLINE")) {
                        isSmoothLine = true;
                    } else if (multiVal.equals("LINE")) {
                        isSmoothLine = false;
                    }
                }
                switch (subGraphType) {
                    case "BAR":
                        return isSmoothLine ? VisualizationType.CHART__COMBO_BAR_WITH_SMOOTH_LINE : VisualizationType.CHART__COMBO;
                    case "SBR":
                        return isSmoothLine ? VisualizationType.CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE : VisualizationType.CHART__COMBO_STACKED_BAR;
                }
            case "LINE":
                switch (subGraphType) {
                    case "WPOINT":
                        return VisualizationType.CHART__LINE;
                    case "SPLINE":
                        return VisualizationType.CHART__SMOOTH_LINE_WITH_POINTS;
                    case "SPLINEWPOINT":
                        return VisualizationType.CHART__SMOOTH_LINE;
                    case "STEP":
                        return VisualizationType.CHART__STEP;
                    case "DEF":
                        return VisualizationType.CHART__LINE_WITH_POINTS;
                    default:
                        return VisualizationType.CHART__SCATTER;
                }
            case "AREA":
                switch (subGraphType) {
                    case "POINT":
                        return VisualizationType.CHART__AREA_WITH_POINTS;
                    case "SPAREA":
                        return VisualizationType.CHART__SMOOTH_AREA;
                    case "SPAREAWPOINT":
                        return VisualizationType.CHART__SMOOTH_AREA_WITH_POINTS;
                    case "DEF":
                        return VisualizationType.CHART__AREA;
                }
            case "SAREA":
                switch (subGraphType) {
                    case "POINT":
                        return VisualizationType.CHART__STACKED_AREA_WITH_POINTS;
                    case "STSPAREA":
                        return VisualizationType.CHART__STACKED_SMOOTH_AREA;
                    case "STSPAREAWPOINT":
                        return VisualizationType.CHART__STACKED_SMOOTH_AREA_WITH_POINTS;
                    case "DEF":
                        return VisualizationType.CHART__STACKED_AREA;
                }
            case "WEB":
                return subGraphType.equals("DEF") ?  VisualizationType.CHART__WEB : VisualizationType.CHART__WEB_WITHOUT_FILL;
            case "MAPSCATTER":
                return VisualizationType.CHART__MAP_SCATTER;
            case "MAPBUBBLE":
                return VisualizationType.CHART__MAP_BUBBLE;
            case "MAPAREA":
                return VisualizationType.CHART__MAP_FILLED;
            case "SCATTER":
                return VisualizationType.CHART__SCATTER;
            case "TABLE_CHART":
                return VisualizationType.CHART__TABLE;
            case "BUBBLE":
                return subGraphType.equals("DEF") ? VisualizationType.CHART__BUBBLE : VisualizationType.CHART__PACKED_BUBBLE ;
            default:
                return VisualizationType.UNKNOWN;
        }
    }


    /**
     * Does nothing unless the query has a RANKING or RANKING_PCT criterion, and does nothing for
     * widgets. Chart reports need a Row at array position 1 and pass positions 0 and 1 as the
     * domain and value rows. Summary reports need exactly one row in the list at position 4, which
     * becomes the value row, with no domain row. Pivot reports use the array-of-lists form
     * instead.
     */
    private static void setSortTypeBasedOnRankingFilter(ChartContext ctx, DataObject dao, String reportType, RAZQuery razQuery) throws Exception {
            Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(dao);
            Criteria[] criterias = razQuery.getCriteria();
            boolean isRankingFilterAvlbl = false;
            for(Criteria criteria : criterias){
                if(criteria.getCriteriaType() == CriteriaType.RANKING || criteria.getCriteriaType() == CriteriaType.RANKING_PCT){
                    isRankingFilterAvlbl = true;
                    break;
                }
            }
            if(reportType.equals("chart") || reportType.equals("summary")){
                if(!isRankingFilterAvlbl){
                    return;
                }
                Row domainRow = null;
                Row valRow = null;
                if(reportType.equals("chart")) {
                    Row xRow = (Row) dataArray[0];
                    Row yRow = null;
                    if (dataArray[1] instanceof Row) {
                        yRow = (Row) dataArray[1];
                    } else {
                        return;
                    }
                    int xDT = xRow != null ? xRow.get(5).hashCode() : -1;
                    int yDT = yRow != null ? yRow.get(5).hashCode() : -1;
                    if (xDT == ZAConstants.DIMENSIONAL && yDT == ZAConstants.MEASURE) {
                        domainRow = (Row) dataArray[0];
                        valRow = (Row) dataArray[1];
                    } else {
                        domainRow = (Row) dataArray[0];
                        valRow = (Row) dataArray[1];
                    }
                }
                else {
                    if((List)dataArray[4] != null && ((List)dataArray[4]).size() == 1){
                        valRow = (Row)((List)dataArray[4]).get(0);
                    }
                    else{
                        return;
                    }
                }
                ZASortUtil.checkforFilterSort(dao, ctx, domainRow, valRow,true);
            }

            else if(reportType.equals("pivot")){
                if(!isRankingFilterAvlbl) return;
                List<Row>[] dataList = ZDBAnalysisUtil.getDOAsArrayOfList(dao);
                ZASortUtil.addSortCriteriaBasedOnFilter(dao,dataList,ctx);
            }
        }


        /**
         * For each ZAVCIProp row, converts SORTTYPE for the view type, finds the matching
         * ZAViewColInst row, and sets that sort on the query column with the same id. The id is
         * column 3, or FORMULA_ID when column 3 is null. Query columns must be the ChartInfoHolder
         * types, and rows with other data types are ignored.
         */
        private static void putSortTypeInCorresColDet(DataObject dao, RAZQuery nlpQueryOutput, int viewType, ZDBRequest req) throws Exception {
             Iterator<Row> sortRows = dao.getRows("ZAVCIProp");
             while (sortRows.hasNext()) {
                Row sortRow = sortRows.next();
                int sortVal = (int)sortRow.get("SORTTYPE");
                SortType sortType = getCorresSortType(viewType, sortVal);
                String sortCriteria = (String)sortRow.get(3);
                Row vciRow = null;
                // For pivot views, the text before the -P--V- marker in the sort criteria is
                // matched against column 10. For example, "2-P--V-x" looks up "2". If no row
                // matches, the lookup falls back to the row's ID.
                if(viewType == 3 && sortCriteria != null){
                    int startIndex = sortCriteria.indexOf("-P--V-");
                    if(startIndex != -1){
                        String sortedColOrder = sortCriteria.substring(0,startIndex);
                        vciRow = dao.getRow("ZAViewColInst", new com.adventnet.ds.query.Criteria( new Column("ZAViewColInst", 10),(Object)sortedColOrder,0));
                    }
                }
                vciRow = vciRow == null ? dao.getRow("ZAViewColInst", new com.adventnet.ds.query.Criteria( new Column("ZAViewColInst", 1),(Object)sortRow.get("ID") ,0)) : vciRow;
                String dType = (String)vciRow.get(5);
                String id = vciRow.get(3) != null ? vciRow.get(3).toString() : vciRow.get("FORMULA_ID").toString();
                Object[] queryCols = null;
                if (dType.equals("MEASURE")) {
                   queryCols = nlpQueryOutput.getMeasures();
                   for (Object queryCol : queryCols) {
                       MeasureChartInfoHolder measureCol = (MeasureChartInfoHolder) queryCol;
                       if (measureCol.getMetaDataInformation().getColumnID().toString().equals(id)) {
                           measureCol.setSortTypeApplied(sortType);
                           break;
                       }
                   }
                }
                else if(dType.equals("DIMENSIONAL")) {
                    queryCols = nlpQueryOutput.getDimensions();
                    for (Object queryCol : queryCols) {
                        DimensionChartInfoHolder dimensionCol = (DimensionChartInfoHolder) queryCol;
                        if ((dimensionCol.getMetaDataInformation().getColumnID().toString()).equals(id)) {
                            dimensionCol.setSortTypeApplied(sortType);
                            break;
                        }
                    }
                }
             }
        }


    /**
     * Chart views (code 2) encode ascending as 0 and descending as 1, while every other view code
     * uses 1 and 2. Any other value maps to DEFAULT; for example, value 0 on a pivot gives
     * DEFAULT.
     */
    private static SortType getCorresSortType(int viewType, int sortValue){
        if(viewType == 2){
            switch (sortValue){
                case 0 : return SortType.ASCENDING;
                case 1 : return SortType.DESCENDING;
            }
        }
        else{
            switch (sortValue){
                case 1 : return SortType.ASCENDING;
                case 2 : return SortType.DESCENDING;
            }
        }
        return SortType.DEFAULT;
    }


    /**
     * Fixed slot order 0–6 for axis types when columns are grouped. An axis type missing from this
     * map makes updateAvlblColumnsInArr throw while unboxing the null lookup result.
     */
    private static Map<String,Integer> axisIdxMap =  new HashMap<>();
    private static final String CHART_SERIESDATA = "seriesdata";
    private static final String CHART_METADATA = "metadata";

    static{
        axisIdxMap.put("XAXIS", 0);
        axisIdxMap.put("YAXIS", 1);
        axisIdxMap.put("LATLNG", 2);
        axisIdxMap.put("COLORAXIS", 3);
        axisIdxMap.put("TEXTAXIS", 4);
        axisIdxMap.put("SIZEAXIS", 5);
        axisIdxMap.put("GROUP",6);
    }

    /**
     * Each element is parsed as a JSON string, and its query field is collected in order with
     * duplicates dropped. Any failure, including one malformed element, ends the loop and returns
     * what was gathered so far.
     */
    public static Set<String> getRecentQueries(JSONArray jsonArray){
        Set<String> finalRecentQueries = new LinkedHashSet<>();
        Set<String> temprecentQueries;
        try {
            temprecentQueries = (Set<String>) JSONUtils.jsonArrayToStringCollection(jsonArray);
            for (String recentQuery : temprecentQueries) {
                JSONObject jsonObject = new JSONObject(recentQuery);
                finalRecentQueries.add(jsonObject.getString(QUERY));
            }
            return finalRecentQueries;
        }
        catch (Exception e){

        }
        return finalRecentQueries;
    }
    /**
     * Throws JSONException when querysuggestion is absent, and ClassCastException when its value
     * is not an array.
     */
    public static JSONArray getSuggestedQueries(JSONObject jsonObject) throws JSONException{
        return (JSONArray)jsonObject.get(QUERYSUGGESTION);
    }
    public static JSONObject setSuggestedQueries(JSONObject jsonObject, JSONArray jsonArray) throws JSONException{
        jsonObject.put(QUERYSUGGESTION,jsonArray);
        return jsonObject;
    }

    /**
     * Drops suggestions whose trimmed query text equals a trimmed recent query and keeps the rest
     * in their original order. For example, recent " top sales" against suggestions "top sales"
     * and "sales by region" leaves only the second. Each suggestion must have a query string, or
     * getString throws.
     */
    public static JSONArray removeDuplicateQueries(JSONArray suggestedQueries, Set<String> recentQueries) throws JSONException {
        Long startTime = System.currentTimeMillis();
        LinkedHashSet<String>recentQueriesTemp = new LinkedHashSet<>();
        for(String recentQuery : recentQueries){
            if(recentQueriesTemp.size() >= recentQueries.size()) {
                break;
            }
            recentQueriesTemp.add(recentQuery.trim());
        }
        JSONArray deduplicatedJSONArray = new JSONArray();
        for (int i = 0; i < suggestedQueries.length(); i++) {
            JSONObject jsonObject = suggestedQueries.getJSONObject(i);
            String query = jsonObject.getString("query");
            if(!recentQueriesTemp.contains(query.trim())) {
                deduplicatedJSONArray.put(jsonObject);
            }
        }
        Long  endTime = System.currentTimeMillis();
        return deduplicatedJSONArray;
    }

    /**
     * Skipped for table charts and widgets. Otherwise the query's dimensions and measures are
     * rebuilt so that columns follow the axis slot order and, within a slot, the view-column order
     * value; an X-axis dimension comes before a color-axis one. A query column with no matching
     * view-column row is missing from the rebuilt array, whose trailing slot then stays null.
     */
    private static void reorderColumnsInSet(DataObject dao, RAZQuery nlpQueryOutput) throws Exception{
        VisualizationType vizType = ((RAZQueryWithChartInfo)nlpQueryOutput).getVisualizationTypeAppliedInGraphEngine();
        if(vizType.equals(VisualizationType.CHART__TABLE) || vizType.equals(VisualizationType.WIDGET)){
            return;
        }

        Dimension[] dimensionArr = nlpQueryOutput.getDimensions();
        Object[] allAxesDimArr = new Object[7];
        Dimension[] dimensions = new Dimension[dimensionArr.length];
        updateAvlblColumnsInArr(allAxesDimArr, dimensionArr, dao);
        updateInCorresSetArr(dimensions, allAxesDimArr);
        ((RAZQueryWithChartInfo)nlpQueryOutput).addDimensionsWithChartInfo(dimensions);

        Measure[] measureArr = nlpQueryOutput.getMeasures();
        Object[] allAxesMeasureArr = new Object[7];
        Object[] measures = new Measure[measureArr.length];
        updateAvlblColumnsInArr(allAxesMeasureArr, measureArr, dao);
        updateInCorresSetArr(measures, allAxesMeasureArr);
        ((RAZQueryWithChartInfo)nlpQueryOutput).addMeasuresWithChartInfo((Measure[])measures);

    }
    /**
     * Finds the view-column rows by column id, in column 3, or in column 17 for formula columns,
     * where a null formula flag also uses 17. It reads the axis from column 7 and the order from
     * column 10. Each column is inserted at the rank of its order among those seen so far: orders
     * 2 then 0 turn [A] into [B, A]. With equal orders, the later column goes first.
     */
    private static void updateAvlblColumnsInArr(Object[] allAxesArr, com.zoho.nlp.raz.dataholder.Column[] colArr, DataObject dao) throws Exception{
        Object[] axesOrderArr = new Object[7];
        for(com.zoho.nlp.raz.dataholder.Column col : colArr){
            Boolean isFormulaColumn = col instanceof Dimension ? ((DimensionChartInfoHolder)col).isFormulaColumn(): ((MeasureChartInfoHolder)col).isFormulaColumn();
            long colId = (long)col.getMetaDataInformation().getColumnID();
            Iterator<Row> vciRows = (isFormulaColumn != null && isFormulaColumn.equals(Boolean.FALSE)) ? dao.getRows("ZAViewColInst", new com.adventnet.ds.query.Criteria(new Column("ZAViewColInst", 3), (Object) colId, 0)) :
                    dao.getRows("ZAViewColInst", new com.adventnet.ds.query.Criteria(new Column("ZAViewColInst", 17), (Object) colId, 0));
            while(vciRows.hasNext()){
                Row vciRow = vciRows.next();
                String axisType = (String)vciRow.get(7);
                int idx = (int)axisIdxMap.get(axisType);
                allAxesArr[idx] = allAxesArr[idx] == null ? new ArrayList<Object>() : allAxesArr[idx];
                axesOrderArr[idx] = axesOrderArr[idx] == null ? new ArrayList<Integer>() : axesOrderArr[idx];
                Integer order = (Integer)vciRow.get(10);
                ((ArrayList)axesOrderArr[idx]).add(order);
                Collections.sort((ArrayList)axesOrderArr[idx]);
                int orderIdx = ((ArrayList)axesOrderArr[idx]).indexOf((Object)order);
                ((ArrayList)allAxesArr[idx]).add(orderIdx,col);
            }
        }
    }

    /**
     * Flattens the seven axis lists into setAsArr in slot order. setAsArr must be at least as long
     * as the total number of listed columns.
     */
    private static void updateInCorresSetArr(Object[] setAsArr, Object[] allAxesArr){
        int j = 0;
        for(int i = 0; i < allAxesArr.length; i++){
            ArrayList<com.zoho.nlp.raz.dataholder.Column>arrList = (ArrayList<com.zoho.nlp.raz.dataholder.Column>) allAxesArr[i];
            if(arrList != null && arrList.size() > 0){
                for(com.zoho.nlp.raz.dataholder.Column col : arrList){
                    setAsArr[j++] = col;
                }
            }
        }
    }



    /**
     * Maps each InsightFunction to the key of its block in dataJSON: DIFFERENCE_PERCENTAGE maps to
     * DIFFOFPREV, and unlisted functions map to SUM. It returns that block's label and number, or
     * null on any failure.
     */
    private static Pair<String, Numeric> getRawInsightData(JSONObject dataJSON,InsightFunction insightFunction) {
        try {
            switch (insightFunction) {
                case SUM :
                    return getJSONOperation(dataJSON,"SUM");
                case MAXIMUM:
                    return getJSONOperation(dataJSON,"MAX");
                case MINIMUM:
                    return getJSONOperation(dataJSON,"MIN");
                case AVERAGE:
                    return getJSONOperation(dataJSON,"AVG");
                case LATEST:
                    return getJSONOperation(dataJSON,"LATEST");
                case PREVIOUS:
                    return getJSONOperation(dataJSON,"PREVIOUS");
                case DIFFERENCE:
                    return getJSONOperation(dataJSON,"DIFFERENCE");
                case DIFFERENCE_PERCENTAGE:
                    return getJSONOperation(dataJSON,"DIFFOFPREV");
                default:
                    return getJSONOperation(dataJSON,"SUM");
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured",e);
        }
        return null;
    }

    /**
     * Returns null when the block lacks OPERATION. A missing function key makes getJSONObject
     * throw, which is logged and also gives null. A value that getDataValue does not accept yields
     * a pair with a null number.
     */
    private static Pair<String,Numeric> getJSONOperation(JSONObject dataJSON, String function){
        try {
            JSONObject sumJSONObj = dataJSON.getJSONObject(function);
            if (sumJSONObj == null || !sumJSONObj.has(INSIGHT_OPERATION)) {
                return null;
            }
            Object operationObj = sumJSONObj.get(INSIGHT_OPERATION);
            Pair<String, Numeric> pair= new Pair(sumJSONObj.getString(INSIGHT_LABEL), getDataValue(operationObj));
            return pair;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured",e);
        }
        return null;
    }
    /**
     * Copies only metadata and seriesdata into a new object, and leaves absent keys out.
     */
    private JSONObject updateRAZQueryWithChartData(JSONObject dataJSONObj) throws JSONException{
        JSONObject chartDataJSONObj = new JSONObject();
        try {
            if (dataJSONObj.has(INSIGHT_METADATA)) {
                chartDataJSONObj.put(INSIGHT_METADATA, dataJSONObj.get(INSIGHT_METADATA));
            }
            if (dataJSONObj.has(SERIES_DATA)) {
                chartDataJSONObj.put(SERIES_DATA, dataJSONObj.get(SERIES_DATA));
            }
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING,"Some Exception occured in RAZ ",e);
        }
        return chartDataJSONObj;
    }


    /**
     * Turns chart JSON into ChartDataPoints and feeds an InsightFinder. Each axis detail becomes
     * an InsightColumn, resolved to metadata through the graph model and given a function by
     * getRAZFunction. Axes with an unknown operation or no metadata are dropped, and later axes of
     * the same kind replace earlier X or color ones. Returns null for null input or for any
     * exception.
     */
    private static Pair<ChartData1,Insight2> extractDataPoints(JSONObject rawDataPointsJSONObj,Long dbID, HttpServletRequest request,ZDBRequest req) {
        try {
            if (rawDataPointsJSONObj == null) {
                return null;
            }
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID, req);
            ZRGraphModel graphModel = dbConfig.getGraphModel();
            ChartDataPoints chartDataPoints = new ChartDataPoints();
            List<InsightColumn> yAxisColumns = new ArrayList<InsightColumn>();
            InsightColumn xAxisColumn = null;
            InsightColumn colorAxisColumn = null;
            if (rawDataPointsJSONObj.has(INSIGHT_CHARTMETAINFO)) {
                JSONObject chartMetaInfoJSONObj = rawDataPointsJSONObj.getJSONObject(INSIGHT_CHARTMETAINFO);
                if (chartMetaInfoJSONObj.has(INSIGHT_AXIS_DETAILS)) {
                    JSONArray  axisDetailsJSONArray = chartMetaInfoJSONObj.getJSONArray(INSIGHT_AXIS_DETAILS);
                    for(int i = 0; i < axisDetailsJSONArray.length(); i++) {
                        JSONObject axisJSONObj = axisDetailsJSONArray.getJSONObject(i);
                        String viewType = axisJSONObj.getString(INSIGHT_VIEWTYPE);
                        Long colID = Long.valueOf(axisJSONObj.getString(INSIGHT_COLUMN_ID));
                        Long PARENT_OBJ_ID = Long.valueOf(axisJSONObj.getString(INSIGHT_PARENT_OBJ_ID));
                        String operation = axisJSONObj.getString(INSIGHT_CHART_OPERATION);
                        MetaDataInformation metaDataInfo = getMetaDataInformation(dbID, PARENT_OBJ_ID, colID, graphModel,request,req);
                        Function function = getRAZFunction(operation);
                        if(function != null && metaDataInfo != null) {
                            InsightColumn insightDataColumn = new InsightColumn(metaDataInfo, function);
                            if (viewType.equals(INSIGHT_VIEWTYPE_YAXIS)) {
                                yAxisColumns.add(insightDataColumn);
                            } else if (viewType.equals(INSIGHT_VIEWTYPE_XAXIS)) {
                                xAxisColumn = insightDataColumn;
                            } else if (viewType.equals(INSIGHT_VIEWTYPE_COLORAXIS)) {
                                colorAxisColumn = insightDataColumn;
                            }
                        }
                    }
                }
            }
            InsightColumn[]dimColumns=new InsightColumn[0];
            // Dimensions are passed as X then color. A color axis without an X axis gives no
            // dimensions, while its points are still read through the color branch below.
            if(xAxisColumn != null && colorAxisColumn != null){
                dimColumns=new InsightColumn[]{xAxisColumn,colorAxisColumn};
            }else if(xAxisColumn != null){
                dimColumns=new InsightColumn[]{xAxisColumn};
            }
            InsightFinder insightFinder = new InsightFinder(dimColumns,yAxisColumns.toArray(new InsightColumn[yAxisColumns.size()]));
            int totalDimSize = 0;
            if (rawDataPointsJSONObj.has(INSIGHT_CHARTJSON)) {
                JSONObject chartLabelJSONObj = rawDataPointsJSONObj.getJSONObject(INSIGHT_CHARTJSON);
                if(chartLabelJSONObj.has(SERIES_DATA)){
                    JSONObject seriesDataJSONObj = (JSONObject)chartLabelJSONObj.get(SERIES_DATA);
                    JSONArray chartDataJSONArr = seriesDataJSONObj.getJSONArray(INSIGHT_CHARTDATA);
                    Map<Pair<Integer,Integer>,Map<String,Numeric>> measureIndexVSXAxisMeaTotValMap = new HashMap<Pair<Integer,Integer>,Map<String,Numeric>>();
                    // With a color axis, each series is one color value, taken from seriesname or
                    // else filterValue, and all points use measure index 0. Each value is also
                    // summed twice: per X value under (0,0) and per color value under (1,0).
                    // Series that have neither key are skipped.
                    if(colorAxisColumn != null){
                        totalDimSize=2;
                        for(int i=0; i< chartDataJSONArr.length();i++){
                            Integer measureIndex=0;
                            JSONObject chartJSONObj=chartDataJSONArr.getJSONObject(i);
                            String colorValue = null;
                            Boolean hasSeriesName=chartJSONObj.has(INSIGHT_SERIES_NAME);
                            Boolean hasFilterValue=chartJSONObj.has(INSIGHT_FILTER_VALUE);
                            if(hasSeriesName || hasFilterValue) {
                                if(hasSeriesName){
                                    colorValue = chartJSONObj.getString(INSIGHT_SERIES_NAME);
                                }else{
                                    colorValue =chartJSONObj.getString(INSIGHT_FILTER_VALUE);
                                }
                                JSONArray indvDataJSONArr = chartJSONObj.getJSONArray(INSIGHT_CHART_DATA);
                                if(indvDataJSONArr != null) {
                                    for(int k = 0; k < indvDataJSONArr.length();k++) {
                                        JSONArray indvData = indvDataJSONArr.getJSONArray(k);
                                        // Each element of data is either an [x, y] pair or an
                                        // array of such pairs, and the type of its first element
                                        // decides which. y must be numeric to become a Numeric.
                                        Object test = indvData.get(0);
                                        if(test instanceof JSONArray){
                                            for (int z = 0; z < indvData.length(); z++){
                                                JSONArray indvChartData = indvData.getJSONArray(z);
                                                String xAxisValue = indvChartData.getString(0);
                                                Numeric yAxisValue = getDataValue(indvChartData.get(1));
                                                chartDataPoints.addChartDataPoints(xAxisValue, colorValue, new Numeric[]{yAxisValue});
                                                String[] dimValues={xAxisValue,colorValue};
                                                insightFinder.updateInsight(dimValues, yAxisValue, measureIndex);
                                                updateXAxisValMeaVal(xAxisValue,yAxisValue,0,0,measureIndexVSXAxisMeaTotValMap);
                                                updateXAxisValMeaVal(colorValue, yAxisValue, 1, 0, measureIndexVSXAxisMeaTotValMap);
                                            }
                                        }
                                        else {
                                            String xAxisValue = indvData.getString(0);
                                            Numeric yAxisValue = getDataValue(indvData.get(1));
                                            chartDataPoints.addChartDataPoints(xAxisValue, colorValue, new Numeric[]{yAxisValue});
                                            String[] dimValues = {xAxisValue, colorValue};
                                            insightFinder.updateInsight(dimValues, yAxisValue, measureIndex);
                                            updateXAxisValMeaVal(xAxisValue, yAxisValue, 0, 0, measureIndexVSXAxisMeaTotValMap);
                                            updateXAxisValMeaVal(colorValue, yAxisValue, 1, 0, measureIndexVSXAxisMeaTotValMap);
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        // Without a color axis, series index i is treated as measure index i, and
                        // totals per X value are kept under (0,i). For example, series 0 with
                        // points [Jan,5] and [Jan,3] leaves Jan=8 under (0,0).
                        totalDimSize=1;
                        for(int i=0; i< chartDataJSONArr.length(); i++) {
                            Integer measureIndex = i;
                            JSONObject chartJSONObj=chartDataJSONArr.getJSONObject(i);
                            JSONArray indvDataJSONArr = chartJSONObj.getJSONArray(INSIGHT_CHART_DATA);
                            for(int k = 0; k < indvDataJSONArr.length();k++) {
                                JSONArray indvData = indvDataJSONArr.getJSONArray(k);
                                Object test = indvData.get(0);
                                if(test instanceof JSONArray){
                                    for (int z = 0; z < indvData.length(); z++){
                                        JSONArray indvChartData = indvData.getJSONArray(z);
                                        String xAxisValue = indvChartData.getString(0);
                                        Numeric yAxisValue = getDataValue(indvChartData.get(1));
                                        chartDataPoints.addChartDataPoints(xAxisValue, null, new Numeric[]{yAxisValue});
                                        String[] dimValues = {xAxisValue};
                                        insightFinder.updateInsight(dimValues, yAxisValue, i);
                                        updateXAxisValMeaVal(xAxisValue, yAxisValue, 0, measureIndex, measureIndexVSXAxisMeaTotValMap);
                                    }
                                }else {
                                String xAxisValue = indvData.getString(0);
                                Numeric yAxisValue = getDataValue(indvData.get(1));
                                chartDataPoints.addChartDataPoints(xAxisValue, null, new Numeric[]{yAxisValue});
                                String[] dimValues = {xAxisValue};
                                insightFinder.updateInsight(dimValues, yAxisValue, i);
                                updateXAxisValMeaVal(xAxisValue, yAxisValue, 0, measureIndex, measureIndexVSXAxisMeaTotValMap);
                            }
                            }
                        }
                    }
                    // After the raw points, every summed total is fed again as a partial dimension
                    // tuple. For example, the color total East=20 under (1,0) becomes dims ["",
                    // "East"] for measure 0.
                    Iterator iterator=measureIndexVSXAxisMeaTotValMap.entrySet().iterator();
                    while(iterator.hasNext()){
                        Map.Entry<Pair<Integer,Integer>,Map<String,Numeric>> entry=(Map.Entry)iterator.next();
                        Pair<Integer,Integer>dimMeaIndexPair= entry.getKey();
                        Map<String,Numeric> xAxisVSVal=entry.getValue();
                        Iterator valueIterator=xAxisVSVal.entrySet().iterator();
                        while(valueIterator.hasNext()){
                            Map.Entry<String,Numeric>valEntry=(Map.Entry)valueIterator.next();
                            String xAxisVal=valEntry.getKey();
                            Numeric meaVal=valEntry.getValue();
                            String[]dimData=getDimPrimaryData(xAxisVal,dimMeaIndexPair.getFirst(),totalDimSize);
                            insightFinder.updateInsight(dimData,meaVal,dimMeaIndexPair.getSecond());
                        }
                    }
                }
            }
            Insight2 insight=insightFinder.getInsight();
            ChartData1 chartData = new ChartData1(xAxisColumn, colorAxisColumn, yAxisColumns.toArray(new InsightColumn[yAxisColumns.size()]), chartDataPoints);
            return new Pair(chartData,insight);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured",e);
        }
        return null;
    }

    /**
     * Places the value at targetIndex and fills the other slots with empty strings. For example,
     * ("East", 1, 2) gives ["", "East"].
     */
    private static String[] getDimPrimaryData(String xAxisVal, int targetIndex, int totalSize) {
        String[]valArr=new String[totalSize];
        for(int i=0;i<valArr.length;i++){
            if(i==targetIndex)
                valArr[i]=xAxisVal;
            else
                valArr[i]="";
        }
        return valArr;
    }

    /**
     * Adds meaVal into the map for (dimension index, measure index), keyed by dimension value. The
     * first value for a key is stored as given, and later values are added with
     * GenericArithmeticHelper.
     */
    private static void updateXAxisValMeaVal(String dimVal, Numeric meaVal,Integer dimensionIndex,Integer measureIndex,Map<Pair<Integer,Integer>,Map<String,Numeric>> measureIndexVSXAxisMeaValMap){
        GenericArithmeticHelper genericArithmeticHelper=new GenericArithmeticHelper();
        Pair<Integer,Integer> dimMeaPair=new Pair(dimensionIndex,measureIndex);
        if(measureIndexVSXAxisMeaValMap.containsKey(dimMeaPair)){
            Map<String,Numeric> xAxisValVSMeaVal=measureIndexVSXAxisMeaValMap.get(dimMeaPair);
            if(xAxisValVSMeaVal.containsKey(dimVal)){
                Numeric existingVal=xAxisValVSMeaVal.get(dimVal);
                xAxisValVSMeaVal.put(dimVal,genericArithmeticHelper.add(existingVal,meaVal));
            }
            else{
                xAxisValVSMeaVal.put(dimVal,meaVal);
            }
        }
        else{
            Map<String,Numeric>xAxisMeaValMap=new HashMap<String,Numeric>();
            xAxisMeaValMap.put(dimVal,meaVal);
            measureIndexVSXAxisMeaValMap.put(dimMeaPair,xAxisMeaValMap);
        }
    }

    /**
     * Wraps Double, Long, Integer, BigInteger and BigDecimal in the matching Generic type. Null,
     * and any other type such as a String read from JSON, gives null.
     */
    private static Numeric getDataValue(Object value) {
        Object o = null;
        if(value != null) {
            if (value instanceof Double) {
                o = new GenericDouble((double)value);
            } else if (value instanceof Long) {
                o = new GenericLong((long)value);
            } else if (value instanceof Integer) {
                o = new GenericInt((int) value);
            } else if (value instanceof BigInteger){
                o = new GenericBigInteger((BigInteger)value);
            }else if(value instanceof BigDecimal){
                o = new GenericBigDecimal((BigDecimal)value);
            }
        }
        return (Numeric)o;
    }

    /**
     * Resolves the table object id to the graph table id and its cluster id, then asks
     * DataModelAPI for the column's metadata. A null cluster id throws on intValue, and
     * extractDataPoints catches that.
     */
    private static MetaDataInformation getMetaDataInformation(Long dbID, Long tableObjID, Long colID, ZRGraphModel graphModel,HttpServletRequest request,ZDBRequest req) {
        Long tableID = ZRGraphUtil.getTableIdByTableObjId(graphModel,tableObjID);
        Integer clusterId = ZRGraphUtil.getClusterIdByTableId(graphModel,tableID);
        return DataModelAPI.getMetaCandidate(dbID,(long) clusterId.intValue(),tableID,colID,request);
    }

    /**
     * Maps the chart OPERATION text to a RAZ Function; for example, DC gives DISTINCT_COUNT and
     * GROUPBY gives ACTUAL. Null or unlisted text gives null, and extractDataPoints then drops
     * that axis.
     */
    private static Function getRAZFunction(String function) {
        if(function != null){
            switch (function) {
                case "GROUPBY" :
                    return Function.ACTUAL;
                case "SUM" :
                    return Function.SUM;
                case "MAX" :
                    return Function.MAXIMUM;
                case "MIN" :
                    return Function.MINIMUM;
                case "STD" :
                    return Function.STANDARD_DEVIATION;
                case "MEDIAN" :
                    return Function.MEDIAN;
                case "STATS_MODE" :
                    return Function.MODE;
                case "VAR" :
                    return Function.VARIANCE;
                case "COUNT" :
                    return Function.COUNT;
                case "DC" :
                    return Function.DISTINCT_COUNT;
                case "YEAR" :
                    return Function.YEAR;
                case "ABSQUARTER" :
                    return Function.ABS_QUARTER;
                case "ABSMONTH" :
                    return Function.ABS_MONTH;
                case "DATE" :
                    return Function.FULLDATE;
                case "TIMESTAMP" :
                    return Function.DATE_TIME;
                case "QUARTER" :
                    return Function.QUARTER;
                case "MONTH" :
                    return Function.MONTH;
                case "WEEK" :
                    return Function.WEEK;
                case "DAY" :
                    return Function.DAY;
                case "HOUR" :
                    return Function.HOUR;
                case "GEO" :
                    return Function.GEO;
            }
        }
        return null;
    }


    /**
     * Parses the mapper input parameter as JSON, so malformed input throws before anything is
     * written. It then clears the response buffer and writes the QA mapper response for an empty
     * result string.
     */
    public static void invokeNLPMapperModule(Long dbId, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, Long zuId) throws Exception {
        String jsonString = request.request.getParameter("ZOHO_MAPPER_INPUT");
        JSONObject inputJSON = new JSONObject(jsonString);
        String jsonResponse = "" ;
        resp.resetBuffer();
        resp.getWriter().write(ZDBReportAPIResponse.getRespForNLPMapperQA(request, jsonResponse));
    }

    /**
     * With AUTOSUGGEST_API_TESTING true, the autosuggest output for NLPTEXT is written directly.
     * Otherwise processQueryDetails runs with automation on and a null zuid, which takes its
     * interpretation-only path and writes that result as the QA response.
     */
    public static void invokeNLPModule(Long dbId, Long baseTableId, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType) throws Exception {
        Boolean isAutoSuggestAPITesting = Boolean.parseBoolean(request.request.getParameter("AUTOSUGGEST_API_TESTING"));
        String nlpInputQuery = request.request.getParameter("NLPTEXT");
        if(isAutoSuggestAPITesting != null && isAutoSuggestAPITesting != Boolean.FALSE){
            ASEngine asEngine = new ASEngine(dbId,request.request);
            String outputData=asEngine.getSuggestions(nlpInputQuery, true);
            resp.resetBuffer();
            resp.getWriter().write(outputData);
        }
        else{
            Long clusterID = null;
            // baseTableId arrives as a table object id and is replaced by the graph table id
            // before its cluster is looked up. 0L + int widens the cluster id to long before it is
            // boxed.
            if(baseTableId != null){
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
                ZRGraphModel graphModel = dbConfig.getGraphModel();
                baseTableId = ZRGraphUtil.getTableIdByTableObjId(graphModel,baseTableId);
                clusterID = 0L + ZRGraphUtil.getClusterIdByTableId(graphModel,baseTableId);
            }
            JSONObject outputData = ZRNLPUtil.processQueryDetails(dbId, clusterID, baseTableId, nlpInputQuery, request.request, resp, true, true, null);
            resp.resetBuffer();
            resp.getWriter().write(ZDBReportAPIResponse.getRespForNLPQA(request, outputData));
        }
    }
}
