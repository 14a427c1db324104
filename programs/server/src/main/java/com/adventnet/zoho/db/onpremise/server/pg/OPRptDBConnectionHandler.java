/*
 * Report-database connection handler whose handleQueries override ignores its host, query type and
 * query list, so nothing runs.
 */
package com.adventnet.zoho.db.onpremise.server.pg;

import com.zoho.bi.serverframework.db.query.QueryType;
import com.zoho.reports.framework.query.RptDBConnectionHandler;

import java.util.List;

public class OPRptDBConnectionHandler extends RptDBConnectionHandler {

    @Override
    public void handleQueries(String hostName, QueryType queryType, List<String> deletionQueries) {
    }

}
