package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants 
{	
  private static Logger logger = Logger.getLogger(ImportDataController.class.getName());
	/**
	 * Builds the import-state array from request attributes: [0] import id string, defaulting to
	 * "start"; [1] can-override, default false; [2] can-commit, default true; [3] is-batch-import,
	 * default false. Attribute values are stored as they are, without conversion to boolean.
	 */
	static Object[] getImportStateAttr(ZDBRequest request)
	{
		Object[] impIdStr_Cor_Cc_isBatchImp = new Object[4];
		impIdStr_Cor_Cc_isBatchImp[0] = request.getAttribute("ZOHO_IMPIDSTR");
		if(impIdStr_Cor_Cc_isBatchImp[0] == null)
		{
			impIdStr_Cor_Cc_isBatchImp[0] = "start";
		}
		impIdStr_Cor_Cc_isBatchImp[1] = request.getAttribute("ZOHO_CANOVERRIDE")==null?false:request.getAttribute("ZOHO_CANOVERRIDE");
		impIdStr_Cor_Cc_isBatchImp[2] = request.getAttribute("ZOHO_CANCOMMIT")==null?true:request.getAttribute("ZOHO_CANCOMMIT");
		impIdStr_Cor_Cc_isBatchImp[3] = request.getAttribute("ZOHO_ISBATCHIMPORT")==null?false:request.getAttribute("ZOHO_ISBATCHIMPORT");
		return impIdStr_Cor_Cc_isBatchImp;
	}
	
	/**
	 * Same layout and defaults as getImportStateAttr, but read from request parameters and unboxed
	 * to primitive booleans.
	 */
	static Object[] getImportStateParams(ZDBRequest request)
	{
		Object[] impIdStr_Cor_Cc_isBatchImp = new Object[4];
		impIdStr_Cor_Cc_isBatchImp[0] = request.getParameter("ZOHO_IMPIDSTR");
		if(impIdStr_Cor_Cc_isBatchImp[0] == null)
		{
			impIdStr_Cor_Cc_isBatchImp[0] = "start";
		}
		impIdStr_Cor_Cc_isBatchImp[1] = request.getOptionalBooleanParam("ZOHO_CANOVERRIDE")==null?false:request.getOptionalBooleanParam("ZOHO_CANOVERRIDE").booleanValue();
		impIdStr_Cor_Cc_isBatchImp[2] = request.getOptionalBooleanParam("ZOHO_CANCOMMIT")==null?true:request.getOptionalBooleanParam("ZOHO_CANCOMMIT").booleanValue();
		impIdStr_Cor_Cc_isBatchImp[3] = request.getOptionalBooleanParam("ZOHO_ISBATCHIMPORT")==null?false:request.getOptionalBooleanParam("ZOHO_ISBATCHIMPORT").booleanValue();
		return impIdStr_Cor_Cc_isBatchImp;
	}
	
	/**
	 * The id "start" begins a new import tagged with the requesting user's name. Any other id
	 * continues the existing import with that id, and canOverRide is ignored.
	 */
	static ImportState startImpOrBatchImp(ZDBRequest request,String impIdStr, Long objID, boolean canOverRide) throws Exception
	{
		if(impIdStr.equals("start"))
		{
			String userTag = getFullNameTag(request);
			return ImportState.startImport(objID,impIdStr,canOverRide,userTag);
		}
		else
		{
			return ImportState.nextImport(objID,impIdStr);	
		}
	}
	
	/**
	 * The request attribute takes precedence over the parameter. When neither is set the import
	 * type is "APPEND".
	 */
	public static String getImportTypeFromReq(ZDBRequest request)
	{
		String importType = (String) request.getAttribute("ZDBEXIMPORTTYPE");
		if (importType == null)
		{
			importType = request.getParameter("ZDBEXIMPORTTYPE");
		}
		if (importType == null)
		{
			importType = "APPEND";
		}
		return importType;
	}
	
	/**
	 * The attribute takes precedence over the parameter. Returns null when neither is set.
	 */
	static String getFileTypeFromReq(ZDBRequest request)
	{
		String fileType = (String) request.getAttribute("FILETYPE");
		if (fileType == null)
		{
			fileType = request.getParameter("FILETYPE");
		}
		return fileType;
	}
	
	/**
	 * Each column is dropped in its own new transaction, and the drop is repeated on the columnar
	 * store. A failure is only logged: the remaining columns are not dropped and nothing is thrown
	 * to the caller.
	 */
	public static void dropTheColumnsOnError(final Long objID, ArrayList<String> newColList, final String tableName )
	{
		try
		{
			if(newColList.size()>0)
			{
        logger.log(Level.INFO," Need to drop the newly added columns :: {0} from the table {1}"
                                                        ,new Object[] {newColList.toString(),tableName});                    
				for(String col:newColList)
				{
					final String dropColQuery = SQLQueryAPI.getSQLString("DropColQuery", new Object[][] { { "TABLENAME", tableName }, { "COLUMN", col } });
					ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							SQLQueryAPI.executeUpdate(dropColQuery, new RptSQLAdapter(objID).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
							CstoreONPremiseIntegUtil.updateCstoreData(dropColQuery, tableName,  new RptSQLAdapter(objID).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
							return true;
						}}, null);
					
				}
        logger.log(Level.INFO," Newly added columns dropped successfully");
			}
		}
		catch(Exception exc)
		{
      logger.log(Level.SEVERE, "Stack Trace : " , exc);
		}
	}
	
	/**
	 * Builds the select list that merges the existing table with the temp table. Example: columns
	 * [__ZDBID, A] with A common gives "IFNULL(e.__ZDBID,t.__ZDBID) __ZDBID,t.A". allColList must
	 * not be empty, because substring(1) on an empty string throws.
	 */
	private static String getSelColStr(String tempTabAlias,String existTabAlias,ArrayList newColList,List commonColList,String[] allColList,ArrayList formulaColList,ArrayList dynamicFormulaList,ArrayList createdDateInvCols) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int size = allColList.length;
		for(int i=0;i<size;i++)
		{
			String colName = allColList[i];
			sb.append(",");
			if(colName.equalsIgnoreCase("__ZDBID"))
			{
				// Keeps the existing row's id and falls back to the temp row's id only when the
				// existing one is null.
				sb.append("IFNULL("+existTabAlias+".__ZDBID,"+tempTabAlias+".__ZDBID) __ZDBID");
			}
			else if(createdDateInvCols.contains(colName))
			{
				// Columns involved in a created-date formula keep their existing value when it is
				// not null.
				sb.append("IFNULL("+existTabAlias+"."+ colName +","+tempTabAlias+"."+ colName +") "+ colName);
			}
			else if(!newColList.contains(colName) && !commonColList.contains(colName) && (!formulaColList.contains(colName)||dynamicFormulaList.contains(colName)))
			{
				sb.append(existTabAlias+"."+colName);
			}
			else
			{
				sb.append(tempTabAlias+"."+colName);
			}
		}
		return sb.toString().substring(1);
	}
	
	/**
	 * Example: objID 5, columns {A,B}, header [A, B] gives
	 * "OBJID=5;ExistingColumnName=A,B;ImportCsvHeader=[A, B]". A null argument leaves its section
	 * empty after the label.
	 */
	private static String generateAddParams(long objID,String [] existCols,List csvHeader)
	{
		StringBuffer params=new StringBuffer();
		params.append("OBJID=");
		params.append(objID);
		params.append(";ExistingColumnName=");
		if(existCols!=null)
		{
			for(int i=0,size=existCols.length;i<size;i++)
			{
				if(i>0)
				{
					params.append(",");
				}
				params.append(existCols[i].toString());
			}
		}
		params.append(";ImportCsvHeader=");
		if(csvHeader != null)
		{
			params.append(csvHeader.toString());
		}
		return params.toString();
	}
	
	/**
	 * Imports the given data into a new table.
	 * @param request
	 * @param ic
	 * @param dbId - Database ID; a new database is created when null
	 * @param enterData - Column header and data as String
	 * @param enterDataBool
	 * @return
	 * @throws Exception
	 */
	public static ImportResult importCSVFile(ZDBRequest request, ImportConfig ic, Object dbId, StringBuilder enterData, boolean enterDataBool) throws Exception 
	{
		DataObject tableDetails = new WritableDataObject();
		boolean createdDB = false; //To check database created while importing data
		Object folderId = null;
		// With no database id, the plan is checked before a database and its default folder are
		// created for this import.
		if(dbId == null)
		{
			ZDBPaymentAPI.isNewDBAllowed(ZDBSecurityAPI.getZUID(), true, request);
			//Create database using the DBName field
			dbId = createDB(request, tableDetails, null);
			folderId = createDefaultFolder(request,dbId,tableDetails);
			createdDB = true;
		}
		else
		{
			//If dbId is available we need to add the report in the requested folder
			request.setAttribute("DBID", dbId);
			folderId = request.getLongParam("FOLDERID", null);
		}
		String tableName = request.getOptionalParameter("TABLENAME", 100);// may be null
		boolean integration = request.getBooleanParam("ZOHO_INTEGRATION", false);
		if(tableName == null)
		{
			tableName = (String) request.getAttribute("TABLENAME");
		}
		String tableDesc = null;
		// A description is read only when the table is added to an existing database.
		if(!createdDB)
			tableDesc = request.getOptionalParameter("DESCRIPTION", 250);
		ArrayList<Integer> invalidCols = new ArrayList<Integer>();
		int sampleViewStatus = ZDBAutoGenUtil.getSampleViewStatus(enterDataBool, request);
		createTableDetails(tableDetails, ic, tableName, dbId, invalidCols, tableDesc,  request, sampleViewStatus);
		if(integration)
		{
			// For integration requests, user-supplied column types override the detected types.
			changeUserSpecifiedDataType(request, ic);
			if(dbId != null && ZDBPaymentCache.isReqFromIntegService((Long) dbId, request))
			{
				ic.isIntegMode = true;
			}
		}
		if(request.getParam("ZOHO_IMPORT_TIMEZONE") != null)
		{
			ic.usrTZone = request.getParam("ZOHO_IMPORT_TIMEZONE");
		}
		ImportResult ir = importData(request, tableDetails, ic, enterData);
		Row r = tableDetails.getFirstRow("ZDBDBObject");
		ir.dbId = (Long) r.get(7);
		ir.objId = (Long) r.get(1);
		ir.tableName = tableName;
		ir.dbName = ZDBMetaDataUtil.getDatabaseNameForId(ir.dbId);
		ir.operation = I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.created");
		ir.newDBCreated = (createdDB ? 1 : 0);
		ir.importType = "NewTableImport";
		if(!ir.isError)
		{
			// An existing database with no FOLDERID gets its view placed in the database's default
			// folder.
			if(folderId == null)
			{
				Object[] ob = ListDBObjectsController.getDefaultFolderInfo(ir.dbId);
				folderId = ob[0];
			}
			else if(folderId instanceof UniqueValueHolder)
			{
				Row fRow = tableDetails.getFirstRow("ZDBFolder");
				folderId = fRow.get(1);
			}
			addViewToFolder(request, folderId, ir.objId);
			// Dynamic formulas and columnar-store registration are added only for a database
			// created in this call, and only when the import succeeded.
			if(createdDB)
			{
				//dynamic formulas are added to the newly created workspace
				long zuId = ZDBSecurityAPI.getZUID();
				ZDBCustomFormula.addDynamicFormulaForVWDB(zuId, ir.dbId, request);
        ColDBAdminUtil.addDBToColStore(zuId,ir.dbId.longValue());
			}
		}
		return ir;
	}
	
	public static Object createDefaultFolder(ZDBRequest req, Object dbId, DataObject dao) throws Exception
	{
		Long zuId = req.getZUID();
		Row r = ZDBMetaDataUtil.createFolder(dbId, I18NAPI.getValForRequest(req, "zpt.data.explorer.tblRpt"), "", ZDBNavigation.DEFAULT_FOLDER_INDEX.intValue(), true, ZDBNavigation.PRIMARY_PARENT_FOLDER_ID, zuId);
		dao.addRow(r);
		// This value may be a placeholder until the row is persisted.
		return r.get(1);//Folder ID
	}
	
	public static void addViewToFolder(ZDBRequest req, Object folderId, Object viewId) throws Exception
	{
		ZDBNavigation.moveTo((Long)viewId, (Long) folderId, req);
	}
	
	/**
	 * Does nothing unless both ZOHO_COLUMNNAME and ZOHO_COLUMNTYPE are sent. The type array is
	 * indexed in step with the name array and must be at least as long.
	 */
	public static void changeUserSpecifiedDataType(ZDBRequest req,ImportConfig ic) 
	{
		ArrayList<String> colName = new ArrayList<String>();
		ArrayList<Long> colType = new ArrayList<Long>();
		ArrayList<Integer> geoRoles = new ArrayList<Integer>();
		String[] colNameArr = req.getParameterValues("ZOHO_COLUMNNAME");
		String[] colTypeArr = req.getParameterValues("ZOHO_COLUMNTYPE");
		String[] geoRoleArr = req.getParameterValues("ZOHO_GEOROLE");
		if(colNameArr == null || colTypeArr == null)
		{
			return;
		}
		for(int i=0; i<colNameArr.length; i++)
		{
			colName.add(colNameArr[i]);
			// DATE becomes DATE_AS_DATE only when both the global setting and the date-as-date
			// flag are enabled.
			String columnType = (colTypeArr[i].equals("DATE") && "true".equals(ZDBGlobalSettings.get("zdb.date.as.date.connector.copy.enable", "false")) && ZDBGeneralUtil.isDateAsDateEnabled()) ? "DATE_AS_DATE" : colTypeArr[i]; 
			Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(columnType);
			colType.add(subType);
			Integer geoRole = null;
			if(subType == GEO || subType == GEO_NUM)
			{
				if(geoRoleArr != null && geoRoleArr.length > i && geoRoleArr[i] != null)
				{
					geoRole = ZDBUserDefinedTypeAPI.GEOENAMEVSMAP.get(geoRoleArr[i]);
				}
				// A geo column without a recognised role fails the whole request.
				if(geoRole == null)
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] {"GEOROLE"}, null);
				}
			}
			geoRoles.add(geoRole);
		}
		for(int i=0; i<ic.fieldNames.size(); i++)
		{
			String fieldName = ic.fieldNames.get(i);
			Long dataType = ic.dataTypes.get(i);
			int index = colName.indexOf(fieldName);
			// Fields whose data type is -2 keep their type. ic.geoDataTypes must be at least as
			// long as ic.fieldNames.
			if(index > -1 && dataType.longValue() != -2L)
			{
				ic.dataTypes.set(i, colType.get(index));
				ic.geoDataTypes.set(i, geoRoles.get(index));
			}
		}
		// The parsed lists replace the raw parameters as attributes and stay index-aligned with
		// each other.
		req.setAttribute("ZOHO_COLUMNNAME", colName);
		req.setAttribute("ZOHO_COLUMNTYPE", colType);
		req.setAttribute("ZOHO_GEOROLE", geoRoles);
	}

	private static String getBaseColumnListAsString(ArrayList baseColInfo, String autoColName, boolean fullNull)
	{
		StringBuilder baseCol = new StringBuilder();
		for (int i=0;i<baseColInfo.size();i++)
                    {
			Object[] colObj = (Object[]) baseColInfo.get(i);
			if (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))
			{
				// With the check enabled, the auto column is left out only when fullNull is set on
				// a PG build. It is matched by colObj[2], while colObj[1] is appended.
				if (!fullNull || !ZDBGeneralUtil.isPGBuild() || !colObj[2].toString().equals(autoColName))
				{
                    baseCol.append(colObj[1].toString()+",");
                }
            }
            else
            {
				baseCol.append(colObj[1].toString()+",");
            }
		}
		// The trailing comma is removed only when baseColInfo has more than one entry.
		if (baseColInfo.size()>1)
		{
                    baseCol.deleteCharAt(baseCol.length()-1);//removing the last ","
		}
		return baseCol.toString();
        }
	
	private static String getBaseColumnListAsString(ArrayList baseColInfo, ArrayList formulColList)
	{
		StringBuilder baseCol = new StringBuilder();
                for (int i=0;i<baseColInfo.size();i++)
                {
			Object[] colObj = (Object[]) baseColInfo.get(i);
				// Formula columns are excluded by matching their colObj[1] name.
				if(!formulColList.contains(colObj[1].toString()))
			{
					baseCol.append(colObj[1].toString()+",");
			}
                }
                if (baseColInfo.size()>1)
                {
					baseCol.deleteCharAt(baseCol.length()-1);//removing the last ","
		}
		return baseCol.toString();
        }
	
	/**
	 * Returns the formula-involved columns of the view whose entry at index 19 is null and that
	 * the client did not send. When names are duplicated, the last entry from getColsInvInFormula
	 * wins.
	 */
	private static ArrayList<Object[]> getInvColsNotInTempTable(Long objId,ArrayList<Object[]> viewCol,ArrayList<String> clientCols) throws Exception
	{
		ArrayList<Object[]> invCols = ZDBDataAPI.getColsInvInFormula(objId);
		HashMap<String,Object[]> invColsMap = new HashMap<String,Object[]>();
		ArrayList<Object[]> invColsToUpdate = new ArrayList<Object[]>();
		for(int k=0;k<invCols.size();k++)
		{
			Object[] invColDet = invCols.get(k);
			invColsMap.put((String)invColDet[1],invColDet);
		}
		for(int i=0;i<viewCol.size();i++)
		{
			Object[] colDet = viewCol.get(i);
			String colName = (String)colDet[1];
			if(colDet[19]==null && !clientCols.contains(colName) && invColsMap.containsKey(colName))
			{
				invColsToUpdate.add(invColsMap.get(colName));
			}
		}
		return invColsToUpdate;
	}
	
	public static Object createDB(ZDBRequest request, DataObject dao, String service) throws Exception
	{
		// The DBNAME parameter takes precedence over the attribute. The service defaults to
		// "zdbintegreports".
		ZDBMetaDataUtil.validateDBName(request.getParam("DBNAME") != null ? request.getParam("DBNAME") : (String)request.getAttribute("DBNAME"), ZDBSecurityAPI.getZUID());
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, request.getParam("DBNAME") != null ? request.getParam("DBNAME") : (String)request.getAttribute("DBNAME"), request.getOptionalParameter("DESCRIPTION", 250), false, service != null ? service : "zdbintegreports", ZDBSecurityAPI.getZUID());
		// When activity logging is set up, the entry is marked as having created a new workspace.
		// AUDITRULEOBJ must be present alongside it.
		if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) request.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule) request.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISNEWWORKSPACE", true);
		}
		return dbId;
	}

	public void validateDateValues(ZDBRequestHttpImpl request, HttpServletResponse res, ImportConfig ic) throws Exception {
		ic.identifyTableSchema(false, null, request);
		String detailsAsXML = request.getRequiredParam("TABLECONFIG");
		Document doc = null;
		try
		{
			// Parse failures are rethrown with the raw XML attached.
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.parse( new InputSource( new StringReader( detailsAsXML ) ) );
		}
		catch(Exception e)
		{
			throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null, e, detailsAsXML);
		}
		Element fields = (Element) doc.getElementsByTagName("Fields").item(0);
		Element types = (Element) doc.getElementsByTagName("FieldType").item(0);
		Element dateformats = (Element) doc.getElementsByTagName("DateFormat").item(0);
		String colName = null;
		String[] dateFormat = new String[ic.fieldCnt];
		// Fields are named F0, F1 and so on. The loop stops at the first missing or empty name,
		// and dateFormat allows at most ic.fieldCnt fields.
		for(int j=0;( colName= fields.getAttribute("F"+j) ) != null && colName.length()>0;j++)
		{
			Long subType =Long.valueOf(types.getAttribute("F"+j));
			dateFormat[j] = dateformats.getAttribute("F_"+j);
			// The response is "true" as soon as one field whose type is not -2 passes validation,
			// and "false" otherwise.
			if(subType.longValue() != -2L)
			{
				if(ic.validateDateValues(j, dateFormat))
				{
					res.getWriter().write("true");
					return;
				}
			}
		}
		res.getWriter().write("false");
	}
}
