package com.adventnet.zoho.db.api;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.batchimport.OnPremiseBatchImportHandler;
import com.adventnet.zoho.db.batchimport.UploadToolBatchImportHandler;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.clouddb.ZRLocalDBSyncMonitorScheduleTask;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.io.StringWriter;
import java.sql.DataTruncation;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements the constant interfaces so their codes can be used unqualified.
 */
public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

	/**
	 * Imports an uploaded CSV either into a new table (when no table details are found) or into an
	 * existing one. The import is direct or batched, and the result is written as XML or JSON.
	 */
	private void importCSVInTxn(ZDBRequestHttpImpl request, HttpServletResponse response) throws Exception
	{
		boolean creatTab = "true".equalsIgnoreCase( (String)request.getAttribute("CREATETABLE") );
		String importType = ((String)request.getAttribute("ZOHO_IMPORT_TYPE")).toUpperCase();
		// A null result sends the import down the new-table branch.
		Object[] details = getTableDetails(request, !creatTab, true);

		String respFormat = request.getRequiredParam("ZOHO_OUTPUT_FORMAT");
		StringWriter outputResponse = new StringWriter();
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
		boolean integrationMode = (boolean) request.getAttribute("ZOHO_INTEGRATION");
		Long dbId = null, objId = null;

		ArrayList<String> fieldNames = new ArrayList<String>();
		ArrayList<Long> dataTypes = new ArrayList<Long>();

		ArrayList<String> originalFields = new ArrayList<String>();
		ArrayList<Long> originalTypes = new ArrayList<Long>();

		ArrayList<String> dateFormatArr = new ArrayList<String>();
		ImportResult ir = null;

		// Precedence: an explicit ZOHO_ENHANCED_UPLOAD parameter wins; otherwise the user's entry
		// in "zdb.batch.import.userlist" is used unless it is "-1"; otherwise the global
		// "import.as.batches" setting decides.
		boolean isBatchImportImpl = ( request.getParam("ZOHO_ENHANCED_UPLOAD") != null ) ? Boolean.parseBoolean(request.getParam("ZOHO_ENHANCED_UPLOAD")) : ZDBGeneralUtil.getValueInKeyValuePair( zuId, "zdb.batch.import.userlist", ":" ) != "-1" ? Boolean.parseBoolean(ZDBGeneralUtil.getValueInKeyValuePair( zuId, "zdb.batch.import.userlist", ":" )) : Boolean.parseBoolean(ZDBGlobalSettings.get("import.as.batches"));
		if (details == null)
		{
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,request);
			String sql  = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][] {{"DBNAME", request.getAttribute("DBNAME")}, {"OWNER_ZUID", zuId}});
			dbId = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
			request.setAttribute("DBID", dbId);

			ZDBReportExceptionAPI.throwDBNotPresent(dbId, request);
			ZDBSecurityAPI.checkCanImportFile(dbId, request);

			if(!isBatchImportImpl)
			{
				ir = directlyCreateTableFromCSV(request, dbId, fieldNames, dataTypes);
			}

			else
			{
				// A null or "start" import id begins a new batch import from an ImportConfig. Any
				// other value resumes the import it names, reading the file from
				// IMPORTED_FILE_DIR.
				Object impStr = request.getParam("ZOHO_IMPIDSTR") != null? request.getParam("ZOHO_IMPIDSTR") : request.getAttribute("ZOHO_IMPIDSTR");

				if(impStr != null && !impStr.equals("start"))
				{
					// ZOHO_CANCOMMIT defaults to true when absent.
					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
					DataUploadHandler uptimphnd = null;
					if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
					{
						uptimphnd = new OnPremiseBatchImportHandler(impStr, Boolean.valueOf(canCommit));
					}
					else{
						uptimphnd = new UploadToolBatchImportHandler(impStr, Boolean.valueOf(canCommit));
					}
					File file = new File(ZDBImportUtil.IMPORTED_FILE_DIR + request.getAttribute("FILENAME").toString());
					ir = uptimphnd.upload(file);
				}

				else
				{
					ImportConfig ic = new ImportConfig();
					this.setImportConfigAttr(ic, request, fieldNames, dataTypes);

					ArrayList<Boolean> fieldsNullable = new ArrayList<Boolean>();
					// Batch imports into a new table mark every column nullable and allow column
					// types to be upgraded.
					for(int j =0;j<ic.fieldNames.size();j++)
					{
						fieldsNullable.add(Boolean.TRUE);
					}
					ic.fieldnullable = fieldsNullable;
					ic.typeUpgradable = true;

					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");

					DataUploadHandler uptimphnd = null;
					if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
					{
						uptimphnd = new OnPremiseBatchImportHandler(request, true, Boolean.valueOf(canCommit), null, dbId, (String)request.getAttribute("TABLENAME"), null, ic);
					}
					else{
						uptimphnd = new UploadToolBatchImportHandler(request, true, Boolean.valueOf(canCommit), null, dbId, (String)request.getAttribute("TABLENAME"), null, ic);
					}
					File file = new File(ic.impFileDir + request.getAttribute("FILENAME").toString());
					ir = uptimphnd.upload(file);
				}

			}

			// Every branch above assigns ir, so it is non-null here unless a handler returns null.
			objId = ir.objId;
			// Index creation is flagged only for databases created by "zdbintegcreator".
			if( integrationMode && ZDBCacheAPI.getDBConfig( dbId, request ).isCreatedBy("zdbintegcreator") )
			{
				request.setAttribute("ZRC_CREATE_INDEX_ID", objId );
				request.setAttribute("ZRC_CREATE_INDEX", true );
			}	
			request.setAttribute("VWDBID", dbId);
			request.setAttribute("VWOBJID", objId);
		}
		else
		{
			objId = (Long)details[0];
			dbId = (Long)details[3];
			request.setAttribute("DBID", dbId);
			DBConfig dbConf =  ZDBCacheAPI.getDBConfig(dbId, request);
			IPUtil.throwIfUserNotExistInIPRange(dbConf,request);
			String impPermType =  getImportPermissionType(importType);

			// The DDL-lock check runs only for non-batch imports.
			if(!isBatchImportImpl)
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId,request);
			
			// The same start time goes to both the lock and the release call in the finally block,
			// so the release names the same lock entry that was taken.
			String startDateTime = DBLocking.getCurrentDateTimeAsString();
			
			try
			{
				
				DBLocking.ddldmlLockCheckAndLock("DMLORDDL", true, objId, request.getRequiredParam("ZOHO_ACTION"), request, startDateTime);
			
			
				ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
				
			
				// Snapshot tables reject any data modification.
				if(config.isSnapshotTable())
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD, new Object[]{ZDBCacheAPI.getConfig(objId,request).getDisplayName()}, null);
				}
	
				// The system-table check is skipped only when ZOHO_SKIP_SYSTEMTABLE_CHECK is true.
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId , !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), SYSTEM_TABLE_DATA_MOD);
	
				ZDBSecurityAPI.validateIfOperationAllowed(objId, request, impPermType, " " + I18NAPI.getValForRequest(request, "zrpt.java.api.to_import_file"));
				getActualFieldsAndTypesForView(objId, config.viewCols, originalFields, originalTypes, dateFormatArr);

				if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.datatype.logs", "false")))
				{
					RequestLogUtil.addToAddtnlLogParams(request, "ORIG_FIELDS :: "+originalFields.toString() + "ORIG_TYPES :: "+originalTypes.toString()); //No I18N
				}
				request.setAttribute("OBJID", objId);
				request.setAttribute("ZDBEXIMPORTTYPE", importType ); 
				request.setAttribute("VWDBID", dbId);
				request.setAttribute("VWOBJID", objId);
				String existCols = (String)request.getAttribute("ZOHO_MATCHING_COLUMNS");

				// UPDATEADD and DELETEUPDATEADD need ZOHO_MATCHING_COLUMNS as a non-blank,
				// comma-separated list of existing column names.
				if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD"))
				{
					if( (existCols == null) || (existCols.trim().equals("")))
						throw new ZDBException(MATCHING_COL_NOT_FOUND, new Object[]{ importType }, null);
		
	
					// StringTokenizer drops empty tokens and does not trim. "Id,,Name" gives two
					// names, but "Id, Name" gives "Id" and " Name", and the second must match a
					// column name with its leading space.
					StringTokenizer tokenizer = new StringTokenizer(existCols, ",");
					int count = tokenizer.countTokens();
					String[] existColsArr = new String[count];
					int counter = 0;
					while (tokenizer.hasMoreTokens())
					{
						String colName = tokenizer.nextToken();
						boolean colExists = false;
	
						// A matching column is compared case-insensitively against element 2 of
						// each view column entry. Any name with no match aborts the whole import
						// with COLUMN_NOT_PRESENT.
						int j = config.viewCols.size();
						for(int i = 0; i<j; i++)
						{
							Object[] viewCol = (Object[])config.viewCols.get(i);
							String dbColName = (String)viewCol[2];
							if(dbColName.equalsIgnoreCase(colName))
							{
								colExists = true;
								break;
							}
						}
						if(!colExists)
							throw new ZDBException(COLUMN_NOT_PRESENT, new Object[]{colName}, null);
						existColsArr[counter++] = colName;
					}
					request.setAttribute("ZDBEXCOLLIST", existColsArr);
				}
	
	
				ImportConfig ic = new ImportConfig();
	
				// Integration mode on the import config comes from the service that issued the
				// request, separate from the ZOHO_INTEGRATION attribute.
				if( dbId != null && ZDBPaymentCache.isReqFromIntegService( dbId, request ) )
				{
					ic.isIntegMode = true;
				}
	
	
	
				if( integrationMode )
				{
					DataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,request);
					List<Long> delColIds = new ArrayList<Long>();
	
					ArrayList<String> dbColNames = new ArrayList<>();
					StringBuffer debugStr = new StringBuffer();
					boolean changesPresent = isTblDesignModified(request, tableDet, ic, delColIds, dbColNames, debugStr);
	
	
					// Table rebuild path: only in integration mode, only when the design differs
					// from the incoming columns, only for TRUNCATEADD, and only if the user is not
					// in "integration.droptable.skip".
					if(  changesPresent && importType.equalsIgnoreCase("TRUNCATEADD") && !ZDBGlobalSettings.isNewImplmn(zuId, "integration.droptable.skip")) //No I18N
					{
						// Analysis views that use deleted columns get a new modification time
						// first. Both updates share one timestamp so the two tables stay
						// consistent.
						if( delColIds.size() > 0 )
						{
							long modTime = System.currentTimeMillis();
							SQLQueryAPI.executeUpdate("ZDBUpdateModTimeForAnalysisViews",
									new Object[][]{ {"MODTIME", modTime}, { "COLIDS", delColIds.toArray() } }, null, true );
							SQLQueryAPI.executeUpdate( "ZDBUpdateMTimeForAViews_Crit",
									new Object[][]{ {"MODTIME", modTime}, {"COLIDS", delColIds.toArray()} }, null, true );
						}
						SQLQueryAPI.executeUpdate("ZDBDeleteDisableColDet",new Object[][]{{"OBJID",objId}},null,true);
						ic.fieldNames = dbColNames;
						this.setColumnDetailsinImportConfig(ic, config);
	
						// Generated values are filled into the table object before importData
						// reads it.
						DataAccess.fillGeneratedValues(tableDet);
						ir = ImportDataController.importData(request, tableDet, ic, true, null, true );
						ir.dbId = dbId;
						ir.objId = objId;
						ir.importType = importType;
						ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
						ZDBCacheAPI.setDesignModified(objId, request);
						ArrayList colName = request.getAttribute("ZOHO_COLUMNNAME") != null ? (ArrayList)request.getAttribute("ZOHO_COLUMNNAME") : null;
						ArrayList colType = request.getAttribute("ZOHO_COLUMNTYPE") != null ? (ArrayList)request.getAttribute("ZOHO_COLUMNTYPE") : null;
						ArrayList geoRoles = request.getAttribute("ZOHO_GEOROLE") != null ? (ArrayList)request.getAttribute("ZOHO_GEOROLE") : null;
						String logExp = " OBJID :: "+objId+" ORIGINAL FIELDS :: "+originalFields+" ORIGINAL TYPES  :: "+originalTypes+" ZOHO_COLUMNNAME :: "+colName+" ZOHO_COLUMNTYPE :: "+ colType + " ZOHO_GEOROLE :: " +geoRoles+debugStr.toString();
						request.setAttribute("ADDITIONALLOGPARAMS", logExp );
	
						// The exception is only logged, not thrown. It records the column and type
						// details set just above.
						RequestLogUtil.logException(request, new ZDBException(CREATOR_ADDCOL_IN_IMPORT_DEBUG), true);
						if( ZDBCacheAPI.getDBConfig( dbId, request ).isCreatedBy("zdbintegcreator") )
						{
							request.setAttribute("ZRC_CREATE_INDEX_ID", objId );
							request.setAttribute("ZRC_CREATE_INDEX", true );
						}
					}
					else
					{
	
						ir = this.getExistImportReport(request, dbId, details, fieldNames, dataTypes, originalFields, originalTypes, dateFormatArr, ic, config);
					}
				} 
	
	
				else if(isBatchImportImpl)
				{
					Object impStr = request.getParam("ZOHO_IMPIDSTR") != null? request.getParam("ZOHO_IMPIDSTR") : request.getAttribute("ZOHO_IMPIDSTR");
					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
					if(impStr != null && !impStr.equals("start")){
						DataUploadHandler uptimphnd = null;
						if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
						{
							uptimphnd = new OnPremiseBatchImportHandler(impStr, Boolean.valueOf(canCommit));
						}
						else{
							uptimphnd = new UploadToolBatchImportHandler(impStr, Boolean.valueOf(canCommit));
						}
						File file = new File(ZDBImportUtil.IMPORTED_FILE_DIR + request.getAttribute("FILENAME").toString());
						ir = uptimphnd.upload(file);	
					}
					else{
						setImportConfigAttr(ic, request, fieldNames, dataTypes);
						DataUploadHandler uptimphnd = null;
						if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
						{
							uptimphnd = new OnPremiseBatchImportHandler(request, false, Boolean.valueOf(canCommit), objId, dbId, null, null , ic);
							// On-premise batch import into an existing table removes every
							// local-DB sync monitor schedule tied to this table's connection.
							Long connid = (Long) ZRCloudDBAPI.cloudDBTblConnId(objId);
							List instanceIdList = ZDBImportSchedule.getSchIdListFromVarNameAndVal(ZRLocalDBSyncMonitorScheduleTask.LOCALDB_SYNCMONITOR_DETAILS[2], connid);
							if(!instanceIdList.isEmpty())
							{
								for(Object instanceid : instanceIdList)
									ZDBSchedulerUtil.deleteSchedule((Long)instanceid);
							}
						}
						else{
							uptimphnd = new UploadToolBatchImportHandler(request, false, Boolean.valueOf(canCommit), objId, dbId, null, null, ic);
						}
						File file = new File(ic.impFileDir + request.getAttribute("FILENAME").toString());
						ir = uptimphnd.upload(file);
					}

				}
				else
				{
	
					ir = this.getExistImportReport(request, dbId, details, fieldNames, dataTypes, originalFields, originalTypes, dateFormatArr, ic, config);
	
				}
			}
			finally
			{
					// Runs on every exit from the try block, including when taking the lock itself
					// throws, so the DML/DDL lock on objId is always released.
					DBLocking.ddldmlLockCheckAndLock("DMLORDDL", false, objId, request.getRequiredParam("ZOHO_ACTION"), request, startDateTime);
			}
			
		}






		if(!isBatchImportImpl){
			boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
			String onImportError;
			// Defaults to SETCOLUMNEMPTY when ZOHO_ON_IMPORT_ERROR is absent.
			onImportError = onImportError = (request.getParam("ZOHO_ON_IMPORT_ERROR")== null)? "SETCOLUMNEMPTY" : request.getParam("ZOHO_ON_IMPORT_ERROR");
			// An audit row is written only when committing, the import was not aborted, and it did
			// not fail under the ABORT policy.
			if(canCommit && !"aborted".equals(ir.operation) && !(ir.isError && onImportError.equals("ABORT")) && !isBatchImportImpl)
			{
				// Non-TRUNCATEADD audits count success columns as total minus skipped. For
				// example, 10 columns with 2 skipped gives 8.
				if(!importType.equals("TRUNCATEADD"))
				{
					try
					{
						Long importTime=System.currentTimeMillis();
						SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{ { "OBJID",  ir.objId},
							{"IMPORTEDTIME",  importTime},
							{"TOTCOLS",  ir.totCols},
							{"SUCCESSCOLS",  (ir.totCols - ir.skipColCnt) },
							{"TOTROWS",  ir.totalRowCnt},
							{"SUCCESSROWS",  ir.successRowCnt},
							{"WARNROWS",  ir.warnRowCnt},
							{"FAILROWS",  ir.skipRowCnt},
							{"ERRORREPORT",  ir.reportMsg},
							{"IMPORTTIMEEND",  importTime},
							{"IMPORT_STR",  TemplateAPI.NULL_OBJECT},
							{"IMPORTTYPE",  TemplateAPI.NULL_OBJECT},
							{"ZUID",  zuId}}, null);

						logImportSourceIfAny(objId,request);
					}
					catch(DataTruncation e)
					{
						LOGGER.log(Level.INFO, "Data Truncation Error " + e.getMessage());
					}
				}
				else
				{
					try{
						Long importTime=System.currentTimeMillis();
						SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{ { "OBJID",  ir.objId},
							{"IMPORTEDTIME",  importTime},
							{"TOTCOLS",  ir.noOfcolsForNewTruncAddImplmn},
							{"SUCCESSCOLS",  ir.noOfSucColsForNewTruncAddImplmn },
							{"TOTROWS",  ir.noOfSucAndWarnRowsForNewTruncAddImplmn},
							{"SUCCESSROWS",  ir.noOfRowsImpForNewTrunctAddImplmn},
							{"WARNROWS",  ir.warnRowCnt},
							{"FAILROWS",  ir.skipRowCnt},
							{"ERRORREPORT",  ir.reportMsg},
							{"IMPORTTIMEEND",  importTime},
							{"IMPORT_STR",  TemplateAPI.NULL_OBJECT},
							{"IMPORTTYPE",  TemplateAPI.NULL_OBJECT},
							{"ZUID",  zuId}}, null);

						logImportSourceIfAny(objId,request);
					}

					catch(DataTruncation e){
						LOGGER.log(Level.INFO, "Data Truncation Error " + e.getMessage());
					}

				}
			}
		}

		if(!isBatchImportImpl){
			ir.importAPIId = getImportAPIId(importType);

			// A dbId carried on the result takes priority over the one resolved above.
			dbId = ir.dbId != null ? ir.dbId : dbId;

			ir.serviceId = ZDBPaymentAPI.getServiceId( dbId, request );


			// Rows that did get in (success plus warning) are still charged to the user before
			// IMPORT_ABORTED is thrown. No response body is written in that case.
			if( ir.isError )
			{
				ZDBFrequencyAPI.updateUserAPIResourcesInfo( zuId, request.getZUID(), ir.importAPIId, ir.successRowCnt + ir.warnRowCnt, ir.serviceId, true, 0F, request );
				throw new ZDBException(IMPORT_ABORTED, new Object[] {ir.reportMsg.toString()}, null);
			}

			ImportDataController.updateUserResourcesInfo( ir, request );
		}

		// The response is built in a buffer and written only at the end, so a failure while
		// formatting leaves the response body empty.
		if (respFormat.equalsIgnoreCase("XML"))
		{
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request);
			ZDBReportAPIResponse.getXMLResponseForImportCSV(outputResponse, ir, fieldNames, dataTypes, importType,integrationMode);
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse);
		}
		else if(respFormat.equalsIgnoreCase("JSON"))
		{
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request);
			ZDBReportAPIResponse.getJSONResponseForImportCSV(outputResponse, ir, fieldNames, dataTypes, importType);
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request);
		}

		else{
			// The import has already run when an unsupported output format is rejected here.
			ZDBReportExceptionAPI.throwInvalidRespFormat(respFormat, importType);
		}
		
		response.getWriter().write(outputResponse.toString());
	}

}
