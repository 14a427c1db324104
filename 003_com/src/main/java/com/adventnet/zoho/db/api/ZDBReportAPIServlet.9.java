package com.adventnet.zoho.db.api;
import com.adventnet.persistence.DataObject;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants,ZDBShareAPIConstants,ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

/**
 * A null dbId selects the general client-portal admin check rather than the per-database one.
 */
private boolean validateForDomainAPIwithoutDB(ZDBRequest request) throws Exception
{
	return validateForDomainAPI(null, request);
}

/**
 * Returns true only for a client-portal admin, or a plugin domain, that names an existing domain
 * it administers. It throws for an unknown domain, a non-admin, or a name sent by anyone else, and
 * returns false when no domain name is given.
 */
private boolean validateForDomainAPI(Long dbId, ZDBRequest request) throws Exception
{
	boolean isDomainAdmin = dbId != null ? ZDBDomainAPI.isClientPortalAdminForDB(dbId, request) : ZDBDomainAPI.isClientPortalAdmin(request);
	String domainName = request.getParam("ZOHO_DOMAINNAME");
	if( isDomainAdmin || request.getDomainMap().isPluginDomain()  )
	{
		if( domainName != null )
		{
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
			if( dm == null )
			{
				throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
			}

			if( ! dm.isAdminUser(request) )
			{
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
			}
			else
			{
				return true;
			}
		}
	}
	else if( domainName != null )
	{
		throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
	}
	return false;
}

private void handleColumnAPIActions(String operation, ZDBRequestHttpImpl request, HttpServletResponse resp, boolean isIntegMode) throws Exception
{
	String responseStr = "";
	if( operation.equalsIgnoreCase("ADDCOLUMN"))
	{	
		Boolean isAddLookupColumn = request.getParam("ZOHO_DATATYPE", "").equals("LOOKUP");
		
		if(isAddLookupColumn){
			addLookupColumn(request, resp);
		}
		else{
			addNewColumn(request, isIntegMode);
		}
		
		
		// A missing ZOHO_ISHIDE counts as false.
		boolean isHide = request.getOptionalBooleanParam("ZOHO_ISHIDE")!=null?request.getOptionalBooleanParam("ZOHO_ISHIDE"):false;
		
		// Hiding runs only after the column is created, so the column already exists in the view.
		if(isHide){
			Long objId = null;
			// In integration mode the object id must come as a request parameter; otherwise it is
			// read from a request attribute.
			if(isIntegMode){
				objId = request.getRequiredLongParam("OBJID");
			}
			else{
				objId = (Long)request.getAttribute("OBJID");
			}

			ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
			String columnNames[] = new String[1];
			columnNames[0] = request.getRequiredParam("ZOHO_COLUMNNAME");
			ZDBReportAPIMetaData.hideOrShowColumns("HIDECOLUMN", request, vc, columnNames);
		}
		
		responseStr ="Column created successfully";
		
		
	}
	else if( operation.equalsIgnoreCase("DELETECOLUMN"))
	{	
		if(isIntegMode){
			DesignViewController.moveColToTrash(request, resp);
			// Returns early, so nothing is written here for this case.
			return;
		}
		deleteColumn(request, isIntegMode);
		responseStr ="Column deleted successfully";
		
	}
	else if( operation.equals("RENAMECOLUMN") )
	{
		renameColumn(request, isIntegMode);
		responseStr ="Column renamed successfully";
	}
	// Any value other than JSON, including none, gives XML. An unmatched operation still writes a
	// response with an empty message.
	if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT")))
	{
		resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(request, responseStr));
	}
	else
	{
		resp.getWriter().write(ZDBReportAPIResponse.getResponseForXML(request, responseStr));
	}
	
}

public static void handleExport(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp, String whichView, Long zuId, String responseType, String dbName, String tableName, Long dbId) throws Exception
{
	ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
	ZADataReqScanner scanner = new ZADataReqScanner();
	// XLS export requires ZOHO_WHATTO, checked against the view type.
	if(responseType.equalsIgnoreCase("XLS")){
		String whatTo = request.getRequiredParam("ZOHO_WHATTO");
		validateWhatToForXLS(whatTo,whichView);
	}
	// Pivot, analysis and summary views are exported through their own grid type
	if(whichView.equalsIgnoreCase( "PIVOT" ) || whichView.equalsIgnoreCase( "ANALYSIS" ) || whichView.equalsIgnoreCase("SUMMARY"))
	{		
		Long parentViewId = (Long)config.viewDet[9];
		DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(request, objId);
		scanner.setDO(dbObj);
		
		String gridType ="";
		if(whichView.equalsIgnoreCase("SUMMARY")){
			gridType ="summarysheet";
		}
		else if(whichView.equalsIgnoreCase("PIVOT")){
			gridType ="pivotsheet";
		}
		else if(whichView.equalsIgnoreCase("ANALYSIS")){
			gridType ="analysissheet";
		}
		// "under" overrides the grid type for all three views; the default is "view".
		if(request.getParam("ZOHO_WHATTO", "view").equalsIgnoreCase("under"))
		{
			gridType="VUDSheet";
		}
		// Parameter order is dbId, objId, parentViewId, gridType.
		Object[] dbsvParams	= {dbId, objId, parentViewId, gridType};
		scanner.setDBSVParams(dbsvParams);
	}
	handleExportWithResp(request, resp, responseType, config, scanner, objId, dbId, tableName, whichView);
}

private void handleSQLExport(String sql, ZDBRequestHttpImpl request, HttpServletResponse resp, String whichView, String responseType, String dbName, Long dbId) throws Exception {
	ZohoDBConversion conv = new ZohoDBConversion(request, dbId);
	conv.genViewCols = true;
	boolean metadata = request.getBooleanParam( "ZOHO_METADATA", false );
	if(metadata) {
		conv.isMetaDataNeeded = true;
	}
	conv.setIsNewAliasNamePropEnabled(true);
	SelectQueryStatement sqlStmt = conv.getConvertedSelectQuery(dbId, sql, -1L);
	long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
	Long allowedNumRowsForUser = ZohoDBConversion.getQryTblRowLimitForUser(zuId);
	// The per-user row limit must be applied before the statement is read back, so that convSQL
	// carries the limit clause.
	conv.checkAndAppendLimitClause(allowedNumRowsForUser);
	sqlStmt = conv.getZohodbSelectQuery();
	String convSQL = sqlStmt.toString();
	ZDBDataSetModel tdm = new ZDBDataSetModel(conv.viewCols);
	try
	{
		// XLS and metadata output load the whole result into tdm; every other type streams the
		// rows instead.
		if( responseType.equalsIgnoreCase("XLS")|| metadata ){
			ColDBQueryAPI.getResultObject(new Object[]{tdm, convSQL}, new QueryDataFetcher((long) dbId, request) {
				@Override
				public Object fetchData(Object[] args, Adapter adpt) throws Exception {
					ZDBDataSetModel tdm = (ZDBDataSetModel) args[0];
					String convSQL = (String) args[1];
					SQLQueryAPI.updateDataSetModel(tdm, convSQL, null, adpt);
					return null;
				}
			}, SQLQueryAPI.getAdapter(dbId, true, conv.getTimeExceedErrorMessage(), MonitorSlowQueries.CLOUD_SQL_EXPORT_MAX_TIME.longValue(), ZDBReportAPIServlet.class.getName(), request));
		}
		else {
			ColDBQueryAPI.processStreamingExportLargeDataSetHandler(request, tdm, dbId, conv.getDependentTablesObjList(), convSQL, null, 1, true, conv.getTimeExceedErrorMessage() , true);
		}
	}
	catch(ZDBSQLException zse) {
		// Query errors are re-raised by the converter against the SQL as the caller sent it, not
		// the converted form.
		conv.throwSqlException(zse, sql);
	}
	if(metadata) {
		conv.executeMetaSelectQry( conv.getSelectQueryMetadata() );
		List list = conv.selQueryResultSetMetadata;
		List dateList = conv.dateSelectColumnsList;
		for(int i=0; i< dateList.size(); i++) {
			// dateList holds 1-based column positions, so a value of 3 marks list entry 2; that
			// column's type slot becomes TIMESTAMP.
			Object[] arr = (Object[])(Object[]) list.get( ( (Integer) dateList.get(i) ).intValue() - 1);
			arr[1] = java.sql.Types.TIMESTAMP;
		}
		ZDBRow dTypeRow = new ZDBRow(tdm, conv.viewCols.size());
		for( int j=0; j< list.size(); j++ ) {
			Object[] arr = (Object[]) (Object[]) list.get( j );
			ZDBCell cell = getCell(conv.viewCols, j, (Object) arr[1]);
			dTypeRow.add(cell);
		}
		// Metadata rows go above the data in a fixed order: data types at 0, table names at 1,
		// subtypes at 2, subtype ids at 3.
		addRowInDataModel( tdm, 0, dTypeRow );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.selTableList, 1 );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.subTypeList, 2 );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.subTypeIdList, 3 );
	}
	// Rows 0 to getRowCount() are exported, so any metadata rows added above are included.
	handleExportWithResp( request, resp, responseType, null, null, null, dbId, "", whichView, true, conv.viewCols, tdm, 0, tdm.getRowCount());
}


private void createAndAddRowInDataModel( ArrayList<Object[]> viewCols, ZDBDataSetModel tdm, ArrayList<String> list, int index)
{
	// An empty list adds no row at all.
	if(list.size() <= 0) {
		return;
	}
	ZDBRow row = new ZDBRow(tdm, viewCols.size());
	for( int k=0; k< list.size(); k++)
	{
		String value = (String) list.get( k );
		ZDBCell cell = getCell(viewCols, k, value);
		row.add(cell);
	}
	addRowInDataModel(tdm, index, row);
}

private ZDBCell getCell( ArrayList<Object[]> viewCols,int j, Object value){
	// The descriptor is cloned so that setting slot 17 to PLAIN changes only this cell, not the
	// shared entry in viewCols.
	Object[] clonedArr = (Object[]) ((Object[]) (Object[]) viewCols.get( j )).clone();
	clonedArr[17] = ZDBUserDefinedTypeAPI.PLAIN;
	ZDBCell cell = new ZDBCell(value, value, clonedArr);
	return cell;
}

private void addRowInDataModel(ZDBDataSetModel tdm, int index, ZDBRow row) {
	// An empty model takes the row by plain append, so the index is ignored then.
	if(tdm.getRowCount() > 0) {
		tdm.addRow(index, row);
	}
	else {
		tdm.addRow(row);
	}
}

private static void handleExportWithResp(ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, ViewConfig config, ZADataReqScanner scanner, Long objId, Long dbId, String tableName, String whichView) throws Exception {
	// Defaults for a view export: no column list or model, and -1 for both row bounds.
	handleExportWithResp(request, resp, responseType, config, scanner, objId, dbId, tableName, whichView, false, null, null, -1, -1);
}
}
