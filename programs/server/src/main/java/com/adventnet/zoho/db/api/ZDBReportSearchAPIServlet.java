/*
 * Answers a report search request with a JSON list of views. It reads the search mode, keyword,
 * paging, ordering and owner filter, then passes them either to ZDBReportSearchAPIUtil.getViewList
 * (views in a database) or to getSharedViewsListForDB (views shared within a database). Each path
 * can also filter by type. The rows are turned into keys/values JSON by
 * ZDBReportSearchAPIResponse. Exceptions are sent through the response constructor's failure path,
 * and a finally block writes a format error if no response was set.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This servlet returns viewList or table /Sharedviews and its relevant details based upon given search condition.
 * <p>
 */
public class ZDBReportSearchAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes,
        ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes , ZDBReportAPIErrorCodes, ZDBShareAPIConstants, ZDBSecurityErrorCodes {
    /**
     * Mode codes handed to the util class, which compares them as plain numbers (3, 4 and 6), so
     * these values must stay in step with those checks.
     */
    public static final int SEARCH_VIEWS = 1;
    public static final int SEARCH_VIEWS_BY_TYPE = 2;
    public static final int SEARCH_VIEWS_IN_DB = 3;
    public static final int SEARCH_VIEWS_IN_DB_BY_TYPE= 4;
    public static final int SEARCH_SHARED_VIEWS= 5;
    public static final int SEARCH_SHARED_VIEWS_BY_TYPE = 6;
    private static final Logger LOGGER = Logger.getLogger(ZDBReportSearchAPIServlet.class.getName());

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ZRSClientAPIRespConstructor curReqClientResp = new ZRSClientAPIRespConstructor();
        try {
            ZDBRequest req = new ZDBRequestHttpImpl(request);
            String search = req.getRequiredParam("ZOHO_SEARCH");
            String searchKey = req.getRequiredParam("ZOHO_KEYWORD");
            // ZOHO_START_INDEX is one-based and becomes a zero-based SQL offset: 21 gives 20,
            // while an absent, zero or negative value gives 0. The required read only runs once
            // the value is known to be positive.
            int startIndex = req.getIntParam("ZOHO_START_INDEX",0) > 0 ? req.getRequiredIntParam("ZOHO_START_INDEX") - 1 : 0;
            // Pages default to 20 rows. CREATEDTIME ordering is later made descending by the util.
            int noOfResults = req.getIntParam("ZOHO_NO_OF_RESULTS",20);
            String orderBy = req.getParam("ZOHO_ORDERBY","CREATEDTIME");
            Long criteriaZuid = req.getLongParam("ZOHO_ZUID", null);
            // Stays null for untyped modes. Typed modes require ZOHO_FILTERBY, which the util maps
            // to a type number, with unknown names becoming 10.
            String filterBy = null;
            Long dbId = null;

            if(search.equalsIgnoreCase("VIEWINDB")){
                dbId = req.getRequiredLongParam("ZOHO_DBID");
                ArrayList<Object[]> viewList = ZDBReportSearchAPIUtil.getViewList(SEARCH_VIEWS_IN_DB, searchKey, dbId, startIndex, noOfResults, orderBy , criteriaZuid , filterBy , req);
                curReqClientResp.success(ZDBReportSearchAPIResponse.getViewListAsJSON(viewList,req),response,request);
            }else if(search.equalsIgnoreCase("VIEWINDBBYTYPE")){
                dbId = req.getRequiredLongParam("ZOHO_DBID");
                filterBy = req.getRequiredParam("ZOHO_FILTERBY");
                ArrayList<Object[]> viewList = ZDBReportSearchAPIUtil.getViewList(SEARCH_VIEWS_IN_DB_BY_TYPE, searchKey, dbId, startIndex, noOfResults, orderBy , criteriaZuid , filterBy , req);
                curReqClientResp.success(ZDBReportSearchAPIResponse.getViewListAsJSON(viewList,req),response,request);
            }else if(search.equalsIgnoreCase("SHAREDVIEW")) {
                dbId = req.getRequiredLongParam("ZOHO_DBID");
                // The raw servlet request is passed because the shared-view lookup builds its own
                // ZDBRequest and reads ZOHO_TABLETYPES from it.
                ArrayList<Object[]> viewList = ZDBReportSearchAPIUtil.getSharedViewsListForDB(SEARCH_SHARED_VIEWS, searchKey, dbId, startIndex, noOfResults, orderBy, criteriaZuid, filterBy, request);
                curReqClientResp.success(ZDBReportSearchAPIResponse.getViewListAsJSON(viewList, req), response, request);
            }else if(search.equalsIgnoreCase("SHAREDVIEWBYTYPE")) {
                dbId = req.getRequiredLongParam("ZOHO_DBID");
                filterBy = req.getRequiredParam("ZOHO_FILTERBY");
                ArrayList<Object[]> viewList = ZDBReportSearchAPIUtil.getSharedViewsListForDB(SEARCH_SHARED_VIEWS_BY_TYPE, searchKey, dbId, startIndex, noOfResults, orderBy, criteriaZuid, filterBy, request);
                curReqClientResp.success(ZDBReportSearchAPIResponse.getViewListAsJSON(viewList, req), response, request);
            }

        } catch(Exception e){
            // The finally block still runs after this return. It writes its error only if
            // responseSet is still false.
            curReqClientResp.failure(e,response, request);
            return;
        } finally {
            // This is hit when ZOHO_SEARCH matches none of the four modes, because then no branch
            // sends a response.
            if(!curReqClientResp.responseSet) {
                curReqClientResp.error(new ZDBException(ZDBCommonErrorCodes.CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED), response, request);
            }
        }
    }
}
