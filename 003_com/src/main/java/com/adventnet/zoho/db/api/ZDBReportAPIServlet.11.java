package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenViews;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisRequestProcessorTask;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants
{
	// oper: 1 - add row, 2 - update rows
	private void updateData(Long objId, int oper, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, String dbName) throws Exception 
	{				
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);	
		ZDBCommonExceptionAPI.checkAndThrowIfNotTable(vc);
		if (oper == 1 && RedisRequestProcessorTask.canProcess(request,vc)) {
			String response = RedisRequestProcessorTask.produce(request,vc);
			resp.getWriter().write(getResponseForRedisRequest(response,responseType));
		}
		else {
			long incrValue = -1;
			try {
				if(oper == 1) {
					incrValue = RedisRequestProcessorTask.ensureAdd(request, vc);
				}
				
		
		ArrayList<String> colNames = new ArrayList<String>();
		LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<Integer, String> sudoFormulaMap = new LinkedHashMap<Integer, String>();			
		Object[] info = new Object[3];
		ZDBDataAPI.getInfoForUpdateData(vc, colNames, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, sudoFormulaMap, info, request);
		String seqGenColName = (String) info[0];
		String colStr = (String) info[1];
		boolean autoNumColPresent = Boolean.valueOf((String) info[2]);
		String dtPattern = request.getParameter("ZOHO_DATE_FORMAT");
		
		Object[] viewDet = vc.viewDet;
		
		HashMap<String,String> colValueMap = new HashMap<String,String>(); //should have columnName and Value						
		
		ArrayList<String> dispColList = new ArrayList<String>(); //should have all display column name
		
		Enumeration enum1 = request.request.getParameterNames();
		while (enum1.hasMoreElements()) {
			String colDispName = enum1.nextElement().toString();
			Object[] viewColumn = (Object[]) vc.allViewColLCaseDispNameMap.get(colDispName.toLowerCase());
			if (viewColumn == null) {
				continue;
			}
			String value = request.getParameter(colDispName);
			
			if (value == null) {
					continue;
			}

			long subType = (Long) viewColumn[17];
			String colName = (String) viewColumn[1];

			if(subType == ZDBUserDefinedTypeAPI.REFCOL && !value.equals("")) {
				Object obj = getFKValue(value, viewColumn);
				if(obj == null) {
					throw new ZDBException( UNKNOWN_LOOKUP_VALUE, new Object[]{ value } ,null);
				}
				colValueMap.put(colName, obj+"");
			}
			else {
				ZDBDataAPI.populateColumnValueMap( colNames, colName, value, vc.viewColNameMap, viewDet, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, seqGenColName, oper, colValueMap, null, dtPattern,request);
			}
			dispColList.add((String) viewColumn[2]); 			
		}
		if(colValueMap.size() == 0) {
			throw new ZDBException(NO_COLUMN_PRESENT,null,null);
		}		
		
		String tableName = (String) viewDet[0];
		String sql = "";
		Long currentUserZUID = request.getZUID();
		String operation = request.getRequiredParam("ZOHO_ACTION"); 
		Long apiId = ZDBPaymentCache.getZDBAPIID(operation);		
		long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, request);
		long serviceId = ZDBPaymentAPI.getServiceId((Long) viewDet[6], request);
		if(oper == 1) {
			boolean needTDMConstruction = autoNumColPresent || (otherFormulaMap != null && !otherFormulaMap.isEmpty());
			ZDBPaymentAPI.isNewRowAllowed(zuId, 1l, true, (Long)viewDet[6], request);
			StringBuilder insValBuff = new StringBuilder();						
			String[] zdbidDet = ZDBDataAPI.generateInsSQL(colNames, colValueMap, insValBuff, vc.viewColNameMap, otherFormulaMap, dynamicFormulaMap, dtPattern,viewDet,request);			
			sql = ZDBDataAPI.getInsertSQL(tableName, colStr, insValBuff);		
			SQLQueryAPI.executeUpdate(sql, null);
			ZRResource.updateTableRowCount(new Long(1), vc.getDBID(), vc.getTableId(), request);
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, currentUserZUID, apiId, 1, serviceId, false, 0f, request);					
			ZDBDataAPI.setQueryTableAsNeedsRefresh(null, (Long) viewDet[5], request, (Long) viewDet[6]);		
			if (sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null) {
				ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);					
			}
			resp.getWriter().write(getResponseForInsert(request, vc, zdbidDet, responseType, objId, needTDMConstruction));
		}
		else if(oper == 2) {	
			if (!RedisRequestProcessorTask.canAllow(String.valueOf(vc.viewDet[6]),String.valueOf(vc.viewDet[4]))) {
				throw new ZDBException(ADD_ROW_REQUEST_STILL_IN_PROGRESS, null, null);
			}
			ArrayList<String> setStrList = new ArrayList<String>();
			ArrayList<Long> modifiedColIds = new ArrayList<Long>();
			ZDBDataAPI.generateSetWhereSQL(colValueMap, seqGenColName, setStrList, otherFormulaMap, dynamicFormulaMap, vc.viewColNameMap, modifiedColIds, sudoFormulaMap);
			ZDBDataAPI.addDervColsForColIds(modifiedColIds);	
			String criteria = ZDBReportAPIUtil.getAPICriteria(objId, request);
			ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
			String[] joinWhereSQL = crit.parseCriteria(criteria, vc, request);			
			sql = ZDBDataAPI.getUpdateSQL(tableName, setStrList.get(0), joinWhereSQL);
			int noOfRowsUpdated = SQLQueryAPI.executeUpdate(sql, null);
			boolean addToPhyLkUpStats = ZDBMetaDataUtil.isParentTableFK(objId);
			if(addToPhyLkUpStats){
				RedisStats.storePhysicalLookupStats("UPDATEROWS", objId.toString(), zuId); 
			}
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, currentUserZUID, apiId, noOfRowsUpdated, serviceId, false, 0f, request);					
			ZDBDataAPI.setQueryTableAsNeedsRefresh(modifiedColIds, (Long)viewDet[5], request, (Long) viewDet[6]);		
			if (sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null) {
				ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);					
			}
			resp.getWriter().write(getResponseForUpdate(responseType, dispColList, criteria, noOfRowsUpdated, request));		
		}		
		} finally {
			if (incrValue != -1) {
				RedisAPI.hincrBy(RedisConstants.GENERAL, "ADDROW_PROCESSING_THREADS_DBID", String.valueOf(vc.viewDet[6]), -1);
			}
		}
	}

	}
	public static String getJoinWhereSQL(String[] joinWhereSQL) {
		String joinSQL = "";
		String whereSQL = "";
		if(joinWhereSQL != null) {
			joinSQL = joinWhereSQL[0] != null ? joinWhereSQL[0] : joinSQL;
			whereSQL = joinWhereSQL[1] !=null ? "WHERE "+joinWhereSQL[1] : whereSQL;
		}
		return joinWhereSQL != null ? (joinSQL + " " + whereSQL) : null;
	}
	
	public static Object getFKValue(String value, Object[] viewColumn) throws Exception {
		String parentTable = (String)viewColumn[8];
		String refColumn = (String)viewColumn[9];
		String pkColumn = (String)viewColumn[7];
		String sql = SQLQueryAPI.getSQLString("ZDBGetFKOrigValue", new Object[][]{{"PK_COLUMN" , pkColumn},{"PARENT_TABLE" , parentTable},{"REF_COLUMN" , refColumn},{ "VALUE" , value}});
		return SQLQueryAPI.getFirstValue(sql, null);
	}
	
	private void handleDelete(ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, Long objId, String dbName, String tableName) throws Exception 
	{									
		ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "DELETE");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);			
		ZDBCommonExceptionAPI.checkAndThrowIfNotTable(vc);
		if (RedisRequestProcessorTask.canAllow(String.valueOf(vc.viewDet[6]),String.valueOf(vc.viewDet[4]))) {
			String criteria = ZDBReportAPIUtil.getAPICriteria(objId, request); 
			ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
			String[] joinWhereSQLArr = crit.parseCriteria(criteria, vc, request);
			Long apiId = ZDBPaymentCache.getZDBAPIID("DELETE");
			long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, request);
			long serviceId = ZDBPaymentAPI.getServiceId( (Long)vc.viewDet[6], request);
			int noOfRowsUpdated = ZDBDataAPI.deleteAllRows(vc, false, null, getJoinWhereSQL(joinWhereSQLArr), request, null);
			boolean addToPhyLkUpStats = ZDBMetaDataUtil.isParentTableFK(objId);
			if(addToPhyLkUpStats){
				RedisStats.storePhysicalLookupStats("DELETEROWS", objId.toString(), zuId); 
			}
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, request.getZUID(), apiId, noOfRowsUpdated, serviceId, false, 0f, request);
			resp.getWriter().write(ZDBReportAPIResponse.getResponseForDelete(responseType, criteria, noOfRowsUpdated, request));
		}
		else {
			throw new ZDBException(ADD_ROW_REQUEST_STILL_IN_PROGRESS, null, null);
		}	
	}	
	
	private String getResponseForInsert(ZDBRequestHttpImpl request, ViewConfig vc, String[] zdbidDet, String responseType, Long objId, boolean needTDMConstruction) throws Exception {
		setSimpleFilter(request, vc, zdbidDet);
		ColDBAdminUtil.setColDBDisableForTheRequest(request);
    ZDBGrid grid;
		grid = grid = ZDBExportUtil.getGridForSpecificViews(request, vc, null, "SHEET", "view", null, objId, responseType);		
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
    
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request);
    
			ZDBExportAPI.exportViewAsXML(outputResponse, grid, getExportSettings(request, vc.viewCols, vc.getDBID()), request, needTDMConstruction);
      
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse);
    
		} else if (responseType.equalsIgnoreCase("JSON")) {
    
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request);
    
			ZDBExportAPI.exportViewAsJSON(outputResponse, grid, getExportSettings(request, vc.viewCols, vc.getDBID()), request, needTDMConstruction);
      
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request);
    
		}
		return  outputResponse.toString();
	}
	
	private String getResponseForUpdate(String responseType, ArrayList<String> dispColList, String criteria, int noOfRowsUpdated, ZDBRequestHttpImpl request) throws Exception {
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
    
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request); //Prefix
    
			ZDBReportAPIResponse.getCriteriaRespForXML(outputResponse, criteria); //Criteria
    
			ZDBReportAPIResponse.getUpdateRespForXML(outputResponse, dispColList, noOfRowsUpdated); //Update - column,row
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse); //Suffix
		} else if (responseType.equalsIgnoreCase("JSON")) {
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request); //Prefix
			boolean isValidJSON = request.getBooleanParam("ZOHO_VALID_JSON", false);
			ZDBReportAPIResponse.getCriteriaRespForJSON(outputResponse, criteria,isValidJSON);
			ZDBReportAPIResponse.getUpdateRespForJSON(outputResponse, dispColList, noOfRowsUpdated);
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request); //suffix
		}
		return outputResponse.toString();
	}
	
	private String getResponseForRedisRequest(String response,String responseType) {
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
			outputResponse.append("<message>" + response + "</message>");   
		} 
		else if (responseType.equalsIgnoreCase("JSON")) {
			outputResponse.append("{\n\"response\":\"" + response + "\"\n}");
		}
		return outputResponse.toString();
	}
	
	private void setSimpleFilter(ZDBRequestHttpImpl request, ViewConfig vc, String[] zdbidDet) {		
		Object[] filterArr = new Object[3];
		filterArr[0] = zdbidDet[0];
		filterArr[2] = "IS";
		filterArr[1] = zdbidDet[1];
		ArrayList filterList = new ArrayList();
		filterList.add(filterArr);
		request.setAttribute("FILTERS", filterList);
	}
	public void autoGenerateReport(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception
	{
		HashMap hm = new HashMap();	
		String source=request.getRequiredParam("ZOHO_SOURCE");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
		if("TABLE".equalsIgnoreCase(source))
		{
			Boolean createAgain=(request.getOptionalBooleanParam("ZOHO_CREATEAGAIN")!=null)?request.getOptionalBooleanParam("ZOHO_CREATEAGAIN"):false;
			Long dbId=(Long)vc.viewDet[ 6 ];
			hm = new HashMap();
			Object sampleViewBol=vc.viewDet[ 19 ];
			if(sampleViewBol!=null && ((Long)sampleViewBol).longValue()==2) //already created 
			{   
				if(createAgain) //already created so if created again
				{
					SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2}, { "OBJID", objId } }, null);
					ZDBCacheAPI.setConfigModified(objId,request);
					new ZDBAutoGenViews().createSampleViews(objId, request, hm);      
				}
				else
				{
					hm.put("AUTOGENRESULT", "CREATEDBEFORE");
					hm.put("OBJID",objId);
				}
			}
			else
			{
				SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2 },{ "OBJID", objId } }, null);
				ZDBCacheAPI.setConfigModified(objId,request);	
				 new ZDBAutoGenViews().createSampleViews(objId, request, hm);
			}

		}
		else if("COLUMN".equalsIgnoreCase(source))
		{
			ArrayList<Object[]> viewCols = vc.viewCols;
			Long colId=null;
			String colName=request.getRequiredParam("ZOHO_COLUMN_NAME");
			for(int j=0;j<viewCols.size();j++)
		    {
				Object[] colDetArr=viewCols.get(j);
		      String colDispName=(String)colDetArr[2];
		      if(colDispName.equalsIgnoreCase(colName))
		      {
		        colId=(Long)colDetArr[0];
		        break;
		      }
		    }
		    if(colId==null)
		    {
		      throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT,new Object[]{colName},null);
		    }
			SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2 },{ "OBJID", objId } }, null);
			ZDBCacheAPI.setConfigModified(objId,request);
			hm=new HashMap();
			new ZDBAutoGenViews().analyzeColumn(colId,objId,request,hm);
		}

		String outputFormat = request.getRequiredParam("ZOHO_OUTPUT_FORMAT");
		if("JSON".equalsIgnoreCase(outputFormat))
		{
			ZDBReportAPIResponse.getPrefixRespForJSON(resp.getWriter(), request);
			ZDBReportAPIResponse.getResponseForAutoGenReport(resp.getWriter(),hm,"JSON");
			ZDBReportAPIResponse.getSuffixRespForJSON(resp.getWriter(), request);
		}
		else if("XML".equalsIgnoreCase(outputFormat))
		{
			ZDBReportAPIResponse.getPrefixRespForXML(resp.getWriter(), request);
			ZDBReportAPIResponse.getResponseForAutoGenReport(resp.getWriter(),hm,"XML");
			ZDBReportAPIResponse.getSuffixRespForXML(resp.getWriter());
		}
	}
}
