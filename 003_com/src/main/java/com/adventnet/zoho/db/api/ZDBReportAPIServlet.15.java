package com.adventnet.zoho.db.api;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes,
ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants,
ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants
{

	private static void renameColumn(ZDBRequest req, boolean isInteg) throws Exception
	{
		Long objId = null;
		if (isInteg)
		{
			objId = req.getRequiredLongParam("OBJID");
		}
		else
		{
			objId = (Long) req.getAttribute("OBJID");
		}
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_rename_column"));

		boolean skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);

		if(!skipSysTable)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			if (vc.isSnapshotTable()) throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[] { vc.getDisplayName() }, null);
			DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION);
		}

		String colName = req.getRequiredParam("OLDCOLUMNNAME");
		String newColName = req.getRequiredParam("NEWCOLUMNNAME");
		DesignViewController.renameColumn(objId, colName, newColName, req);
	}

	private static void getDependentViewsList(ZDBRequest req, HttpServletResponse response) throws Exception
	{
		List tbl_objIds = Arrays.asList(req.getRequiredLongParamValues("TABLEID"));
		List<Object> resultList = ZDBTrashUtil.getTablesChildDependents(tbl_objIds,"ACTIVE", true, null, true, req);
		String dependentViewsList = StringUtils.join(((Set)resultList.get(0)).toArray(),",");
		((HttpServletResponse)response).getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, dependentViewsList));
	}
	
	private static void moveToTrash(ZDBRequest req) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_view"));
		HashMap to_ret = new HashMap();
		boolean delViewDep = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS",false);
		boolean skipSysTableCheck = req.getOptionalBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK") == null ? false: req.getOptionalBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK");
		ZDBMetaDataAPI.deleteView(objId,delViewDep, req, skipSysTableCheck, false, false);
		
	}
	
	private static void deleteQAView(ZDBRequest req) throws Exception
	{
		Object[] details = getTableDetails(req, true, false);
		Long objId = (Long) details[0];
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_view"));
		HashMap to_ret = new HashMap();
		boolean delViewDep = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS",false);
		boolean skipSysTableCheck = req.getOptionalBooleanParam("ZOHO_SKIP_SYS_TABLE_CHECK") == null ? false: req.getOptionalBooleanParam("ZOHO_SKIP_SYS_TABLE_CHECK");
		ZDBMetaDataAPI.deleteView(objId,delViewDep, req, skipSysTableCheck, false, false);
	}
	
	/**
	 * Deletes the named view of the given database.
	 * @throws Exception
	 */
	public static void deleteView(String dbName,String viewName,Boolean viewDependency,ZDBRequest req) throws Exception
	{
		Long zuId = req.getZUID();
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, "DELETEVIEW");
		Object[] objId = getTableDetails(req, true, false, zuId, dbName, viewName);
		
		Boolean skipSystemTableCheck = false;
		if(isSDPService(req, dbId))
		{
			skipSystemTableCheck = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
		}
		
		ZDBMetaDataAPI.deleteView((Long)objId[0], viewDependency, req, skipSystemTableCheck, true, false);
	}
	
	public static Long createTable(String dbName, String jsonString, ZDBRequest req) throws Exception {
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
		JSONObject jsonobj = new JSONObject(jsonString);
		String displayName = null;
		try {
			displayName = jsonobj.getString("TABLENAME");
		} catch (Exception ex) {
			throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "TABLENAME" }, null);
		}
		String tableDescription = jsonobj.has("TABLEDESCRIPTION") ? jsonobj.getString("TABLEDESCRIPTION") : "";
		Boolean isSystemTable = jsonobj.optBoolean("SYSTEMTABLE", false);
		String folderName = jsonobj.optString("FOLDERNAME", null);
		req.setAttribute("DISPLAYNAME", displayName);
		req.setAttribute("DESCRIPTION", tableDescription);
		Long curTime = System.currentTimeMillis();
		WritableDataObject dao = new WritableDataObject();
		Long folderId = req.getOptionalLongParam("FOLDERID");
		if (folderId == null && folderName != null) {
			folderId = getFolderIdFromFolderName(dbId, folderName);
		}
		Row tblRow = ZDBMetaDataUtil.addNewTableDetails(dao, dbId, (String) req.getAttribute("DISPLAYNAME"), (String) req
				.getAttribute("DESCRIPTION"), 0, curTime, req.getEmailId(), 0, folderId,
				3, ZDBSecurityAPI.getZUID(), req);
		Row dbRow = dao.getRow("ZDBDBObject");
		Object viewId = dao.getFirstValue("ZDBView", 1);
		int viewIndex = 1;
		ArrayList<Long> refTableIds = new ArrayList<Long>();
		String[] columnNames = new String[jsonobj.getJSONArray("COLUMNS").length()];
		int columnLength = 0;
		for (int i=0; i<jsonobj.getJSONArray("COLUMNS").length(); i++) {
			JSONObject obj = (JSONObject) jsonobj.getJSONArray("COLUMNS").getJSONObject(i);		
			ArrayList alterQuerySpecs = new ArrayList();
			addNewColumn(obj, dao, tblRow, viewIndex++, alterQuerySpecs, viewId, refTableIds, dbId);
			String isHide = obj.optString("ISHIDE", "false");
			if(isHide.equalsIgnoreCase("true"))
			{
				columnNames[columnLength] = obj.getString("COLUMNNAME");
				columnLength++;
			}
		}
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		if (dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp"))
		{
			if (req.getParam("APLUSCompactVersion") != null && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			}
			else isMoreThanSixtyCharAllowed = false;
		}
		ZDBMetaDataUtil.validateTable(dao, true, isMoreThanSixtyCharAllowed);
		DataAccess.fillGeneratedValues(dao);
		DataObject daoClone = (DataObject) dao.clone();
		for (int i = 0; i < refTableIds.size(); i++) {
			Long objId = ZDBMetaDataUtil.getObjIdForTableId(refTableIds.get(i));
			if (objId != null) {
				daoClone.append(ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req));
			}
		}
		Boolean excludeResource = req.getBooleanParam("ZOHO_EXCLUDE_RESOURCE",false);
		if (isSDPService(req, dbId) && excludeResource)
		{
			dbRow.set(23, excludeResource);
		}
		Long tableID = (Long) dao.getFirstValue("TableDetails", 1);
		dao.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, 0L));
		DDLSQLGenarator.createTable(null, dao, daoClone);
		DataAccess.add(dao);
		if (isSystemTable) {
		    Long objId = ZDBMetaDataUtil.getObjIdForTableId(tableID);
		    AdminAction.addViewProps("zdb.system.table", "true", objId, req);
		}
		ZDBCacheAPI.setDBConfigAndDDLModified(dbId, req);
		Long objId = (Long) dao.getFirstValue("ZDBDBObject", 1);
		if (columnLength >0) {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);   
			ZDBReportAPIMetaData.hideOrShowColumns("HIDECOLUMN", (ZDBRequestHttpImpl)req, vc, columnNames);
		}
		return objId;
	}
	
	public static Long getFolderIdFromFolderName(Long dbId, String folderName) throws Exception
	{
			return (Long) SQLQueryAPI.getFirstValue("ZDBGetFolderInDB", new Object[][]{ {"DBID", dbId}, {"FOLDERNAME", folderName} }, new RptSQLAdapter(dbId));
	}
	
	private static String getDataType(JSONObject child) throws Exception {	
		if (!child.has("DATATYPE")) {
			return "PLAIN";
		}
	    String value = getAttr(child, "DATATYPE");
		return (value!=null ? value : "PLAIN");
	}
	
	private static String getAttr(JSONObject obj, String key) throws Exception {
		if (key.equals("DEFAULT") && !obj.has(key)) {
			return null;
		}
		if (key.equals("DESCRIPTION") && !obj.has(key)) {
			return "";
		}
		if (key.equals("MANDATORY") && !obj.has(key)) {
			return "false";
		}
		String value = obj.getString(key);
		if (value.equalsIgnoreCase("yes") && key.equals("MANDATORY")) {
			value = "true";
			return value;
		}
	    if (value.equals("null")) {
	        return null;
	    }
		return value;
	}
	
	private static HashMap<String, Long> getReferredColumn(String tableName, String columnName, Long dbId) throws Exception {
		String[] colname = { "__ZDBID", columnName };
		String sql = SQLQueryAPI.getSQLString("ZDBColId", new Object[][] { { "TABLENAME", tableName }, { "COLNAME", colname }, { "DBID", dbId }} );
		List referedColDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		HashMap<String, Long> referedColDetail = new HashMap<String, Long>();
		Object[] coldetails = (Object[])referedColDetails.get(0);
		referedColDetail.put("PKFORREFEREDTABLE", (Long) coldetails[0]);
		referedColDetail.put("REFEREDTABLEID", (Long) coldetails[1]);
		coldetails = (Object[])referedColDetails.get(1);
		referedColDetail.put("REFERREDCOLUMNID", (Long) coldetails[0]);
		return referedColDetail;
	}
	
	private static Row addNewColumn(JSONObject child, WritableDataObject dao, Row tblRow, int viewIndex, ArrayList alterQuerySpecs,
			Object viewId, ArrayList<Long> refTableIds, Long dbId) throws Exception {
		Long subType = null;
		String referredColumn = null;

		if (child.get("DATATYPE") != null && child.get("DATATYPE").equals("AUTO_NUMBER") && child.has("DEFAULT") && child.get("DEFAULT") != null
				&& !child.get("DEFAULT").equals(null) && !child.get("DEFAULT").equals("null")){
			throw new ZDBException(ZDBMetaDataErrorCodes.DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN, null, null);
		}
		if (child.has("LOOKUPCOLUMN") && getAttr(child.getJSONObject("LOOKUPCOLUMN"), "TABLENAME") != null) {
			referredColumn = getAttr(child.getJSONObject("LOOKUPCOLUMN"), "TABLENAME") + "####" + getAttr(child.getJSONObject("LOOKUPCOLUMN"), "COLUMNNAME");
		}
		HashMap<String, Long> referredColumnDetails = new HashMap<String, Long>();
		String dataType = null;
		if (referredColumn != null) {
			subType = ZDBUserDefinedTypeAPI.RELCOL;
		}
		else {
			try
			{
				dataType = getDataType(child);
                dataType = (ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.createtableapi.date.as.date.enable", "true")) && dataType.equalsIgnoreCase("DATE")) ? "DATE_AS_DATE" : dataType;
				subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(dataType);
			}
			catch(NullPointerException e)
			{
				throw new ZDBException(INVALID_DATATYPE, new Object[]{dataType}, null);
			}
		}
		if (subType == ZDBUserDefinedTypeAPI.RELCOL) {
			String[] arr = referredColumn.split("####");
			referredColumnDetails = getReferredColumn(arr[0], arr[1], dbId);
			Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(referredColumnDetails.get("REFERREDCOLUMNID"));
			subType = (Long) fkColDetails[2];
		}
		String columnName = null;
		try {
			columnName = (String) child.get("COLUMNNAME");
		} catch (Exception ex) {
			throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "COLUMNNAME" }, null);
		}
		Integer geoRole = null;
        if (subType.equals(ZDBMetaDataConstants.GEO) || subType.equals(ZDBReportAPIUtil.GEO_NUM))
        {
        	try
			{
				geoRole = (Integer) child.get("GEOROLE");
			}
			catch (Exception ex)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "GEOROLE" }, null);
			}
        }
		
		dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		Row colRow = ZDBMetaDataUtil.createColumnDetails(tblRow.get(1), (String) child.get("COLUMNNAME"), dataType, ZDBUserDefinedTypeAPI.getMaxSize(subType), subType);
		colRow.set(9, getAttr(child, "DEFAULT"));
		Row zdbColRow = ZDBMetaDataUtil.createZDBColumn(viewId, colRow.get(1), subType, geoRole, true, columnName);
		colRow.set(8, getAttr(child, "DESCRIPTION"));
		colRow.set(5, Boolean.valueOf(!"true".equals(getAttr(child, "MANDATORY")))); //No i18n
		if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            colRow.set(6, Boolean.valueOf(true));
        }
		dao.addRow(colRow);
		dao.addRow(zdbColRow);
		Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId, colRow.get(1), viewIndex);
		ZDBMetaDataUtil.setNumericFormat(zdbViewCol, subType);
		dao.addRow(zdbViewCol);
		if (alterQuerySpecs != null) {
			alterQuerySpecs.add(ZDBMetaDataUtil.getAddNewColumnSQL(colRow, subType));
		}
		if (referredColumn != null) {
			String[] arr = referredColumn.split("####");
			referredColumnDetails = getReferredColumn(arr[0], arr[1], dbId);
			Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(referredColumnDetails.get("REFERREDCOLUMNID"));
			int parentType = ((Long)fkColDetails[2]).intValue();
			Integer parentLookupType = (Integer) fkColDetails[7];
			if (parentType == ZDBUserDefinedTypeAPI.RELCOL.longValue() || parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()
					|| (parentLookupType != null && (parentLookupType.longValue() == ZDBUserDefinedTypeAPI.RELCOL.longValue() || parentLookupType.longValue() == ZDBUserDefinedTypeAPI.REFCOL.longValue()))) {
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[] { colRow.get(11) }, null);
			}
			String errmsg = MultiColLookup.addLookUpforNewColumn(dbId, colRow, new Long(referredColumnDetails.get("REFERREDCOLUMNID").longValue()), dao, (String)tblRow.get(3));
			if (errmsg != null) {
				throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION, null, null);
			}
			else {
				zdbColRow.set(16, Integer.valueOf(Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString())));
                RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
            }
			dao.updateRow(zdbColRow);
		}
		checkDefaultVsDataType(subType, colRow);
		return colRow;
	}	
}
