package com.adventnet.zoho.db.snapshot;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.ZASheetViewConfig;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.JSONObject;

/**
 * This class handles snapshot creation, restore, etc.,
 */
public class ZRSnapshot implements ZRSnapshotConstants, ZDBReportAPIConstants,ZDBExportConstants,ZDBMetaDataConstants,ZRSnapshotErrorCodes
{
	private static final Logger LOGGER = Logger.getLogger(ZRSnapshot.class.getName());

	long snapshotId;

	public long srcObjId;

	long targetObjId;

	long dbId;

	long startTime;

	public Object[] snapshotDets;

	List<Long> viewColInstIds = null;
	
	/**
	 * Empty constructor
	 * */
	public ZRSnapshot(){
		
	}

	/**
	 * Make an instance of this class for snapshot utility purposes
	 * 
	 * @param snapshotId
	 * @throws Exception
	 */
	public ZRSnapshot(long snapshotId) throws Exception
	{
		this.snapshotId = snapshotId;
		snapshotDets = ZRSnapshotUtil.getSnapshotDetails(snapshotId);
		this.dbId = (Long) snapshotDets[3];
		this.srcObjId = (Long) snapshotDets[4];
		this.targetObjId = (Long) snapshotDets[5];
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * This method creates entry in ZRSnapshot inside zdbmeta, this creates the table required for the snapshot and returns the json containing the config of the snapshot
	 * 
	 * @param req
	 * @param dbId
	 * @param srcObjId
	 * @param dispName
	 * @param desc
	 * @param schTime
	 * @param schTimeZone
	 * @param retOpt
	 * @param snapShotsToRetain
	 * @param addNewCol
	 * @param delMissingCol
	 * @return
	 * @throws Exception
	 */
	public JSONObject createSnapshot(final ZDBRequest req, final long dbId, long srcObjId, final String dispName, final String desc, final String schTime, final String schTimeZone, final String retOpt, final int snapShotsToRetain, final int addNewCol, final int delMissingCol) throws Exception
	{
		this.dbId = dbId;
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		ZRSnapshotUtil.checkIfUserCanCreateSnapshot(req, dbConf.getDBOwnerZuId(), 1, dbId);
		// The id is taken before the table is built because the download paths, the schedules and
		// the log lines are all keyed by it.
		snapshotId = ZDBMetaDataUtil.getNextSeqGenValue("ZRSnapshot.ID");
		this.srcObjId = srcObjId;

		checkIfSrcIsValid(req); // checking whether the views is valid for the
								// snapshot or not

		createSnapshotTable(req, dispName, desc);

		// The table is created in its own earlier transaction. This one inserts the snapshot row
		// and both schedules together.
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRSnapshotUtil.insSnapshotInfo(snapshotId, dbId, srcObjId, targetObjId, dispName, desc, schTime, retOpt, snapShotsToRetain, addNewCol, delMissingCol, req.getZUID());
				addCreationSch(req); // adds a scheduler which will perform the one timme operation
				addSnapshotSch(req, false, schTime,schTimeZone);
				
				ZRResource.updateSnapshotSchCount(dbConf.getDBOwnerZuId());
				ZDBCacheAPI.setDBConfigModified(dbId);
				return true;
			}
		}, null);
		

		// snapshotDets is empty for an instance made with the empty constructor, and
		// getSnapshotConfig reads it, so it is loaded after the insert.
		snapshotDets = ZRSnapshotUtil.getSnapshotDetails(snapshotId);// fetching the details again to refresh
		JSONObject config = getSnapshotConfig(req);
		config.put("message", "Snapshot created successfully");

		return config;

	}

	/**
	 * This method creates download dir, performs export, populate data and updates tableprops and metadata. Exceptions are handled.
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void processSnapshot(ZDBRequest req) throws Exception
	{

		try{
			// Loading the source config first makes a deleted source fail before any file work.
			// handleException reports VIEW_NOT_PRESENT as a deleted source.
			ZDBCacheAPI.getConfig(srcObjId, req);
			
			// Leftover files from an earlier interrupted run are removed first, so they cannot be
			// imported into this run.
			deleteAllDownloadedFiles();
			
			// Checked again at run time because the source may have gained column-shelf columns
			// since creation.
			checkIfSrcHasValidColumns(req);
			
			createDownloadDir();
			
			exportData(req);		
		 
			Object[] dets = populateData(req,true);
			
			updateSIDAndSDateInTable(req,true);

			ZRSnapshotUtil.updRunStatusAndLastExeTime(snapshotId, 1, startTime, 0); // 1 denotes run status success

			// In the import result, index 2 is the imported column count and index 1 is the row
			// count, which is the order this audit call expects.
			ZRSnapshotUtil.insSnapshotAudit(snapshotId, 1, (Integer) dets[2], (Integer) dets[1], "-No Error-", startTime, System.currentTimeMillis());

			changeSchStatus(true);
			sendCreationSuccessMail(req);
		}catch(Exception ex){
			handleException(req, ex);
			// On creation, empty source data still counts as a successful creation. The execution
			// schedule is enabled and the success mail is sent.
			if(ex instanceof ZDBException && ((ZDBException)ex).isInstanceOf(ZDBExportErrorCodes.DATA_EMPTY))//handles DATA_EMPTY exception
			{
				changeSchStatus(true);
				sendCreationSuccessMail(req);
			}
		}finally{
			deleteAllDownloadedFiles();
			// The one-time creation schedule is removed whatever the outcome, so creation is never
			// retried on its own.
			removeCreationSch();
		}
	}

	/**
	 * This method creates the table for the snapshot and sets its id as the target object id
	 * 
	 * @param req
	 * @param dispName
	 * @param desc
	 * @throws Exception
	 */
	private void createSnapshotTable(final ZDBRequest req, String dispName, String desc) throws Exception
	{
		final JSONObject tableTemplate = ZRSnapshotUtil.getSnapshotTableTemplate(dispName, desc,null);		
		final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		req.setAttribute("ZUID", dbConfig.getDBOwnerZuId() + "");
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				targetObjId = ZDBReportAPIServlet.createTable(dbConfig.getDBName(), tableTemplate.toString(), req);
				
				// The new snapshot table starts with a row count of 0 for resource accounting.
				ZRResource.updateTableRowCount(0L, dbId, ZDBCacheAPI.getConfig(targetObjId, req).getTableId() , req, true);
				return true;
			}
		}, null);

		LOGGER.log(Level.INFO, "Snapshot table created for srcObjId: {0}, dbId: {1} --> snapshotId: {2} and targetObjId: {3}", new Object[] { srcObjId, dbId, snapshotId, targetObjId });
	}

	/**
	 * This method verifies whether the given source id for the snapshot is valid
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void checkIfSrcIsValid(ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(srcObjId, req);
		int type = vc.getViewType();
		// Only view types 2, 3 and 4 can be snapshotted.
		if (!(type == 2 || type == 3 || type == 4))
		{
			throw new ZDBException(SNAPSHOT_NOT_SUPPORTED_VIEWTYPE, new Object[] { vc.getDisplayName() }, null, "SourceObjId: " + vc.viewId);
		}

		checkIfSrcHasValidColumns(req);
	}

	/**
	 * This method checks whether the given source id for the snapshot has valid columns for the snapshot 
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void checkIfSrcHasValidColumns(ZDBRequest req) throws Exception {
		AnalysisViewConfig vc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(srcObjId, req);
		// The column-shelf check applies only to view type 3. Any view column instance on XAXIS
		// rejects the source.
		if (vc.getViewType() != ZDBMetaDataConstants.TYPE_PIVOT)
		{
			return;
		}
		DataObject vciDo = vc.getVCIDo(req);
		Iterator<Row> ite = vciDo.getRows("ZAViewColInst");
		while (ite.hasNext()) {
			Row vci = ite.next();
			String colType = (String) vci.get(7);
			if (colType.equals("XAXIS"))
			{
				throw new ZDBException(SNAPSHOT_COLUMNS_IN_COLUMN_SHELF, new Object[]{vc.getDisplayName()}, null, "SourceObjId: " + vc.viewId);
			}
		}
	}

	/**
	 * This method exports data to the snapshot download directory and splits it into smaller files
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void exportData(ZDBRequest req) throws Exception
	{
		LOGGER.log(Level.INFO, "Snapshot export started for snapshotId: {0} and sourceObjId: {1}",	new Object[] { snapshotId, srcObjId });
		
        AnalysisViewConfig vc = (AnalysisViewConfig)ZDBCacheAPI.getConfig(srcObjId,req);
        ZADataReqScanner scanner =  new ZADataReqScanner();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()), req);
        String sql = SQLQueryAPI.getSQLString("ZDBGetParentIdForObj", new Object[][]{{"OBJID",srcObjId}});
        Long parentViewId = (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(zsoId.toString()));
        DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req,srcObjId);
        scanner.setDO(dbObj);
        String whichView = ZRSnapshotUtil.VIEW_TYPE[vc.getViewType()];
        String gridType = "";
        if(whichView.equalsIgnoreCase("SUMMARY")){
            gridType = "summarysheet";
        }
        else if(whichView.equalsIgnoreCase("PIVOT")) {
            gridType = "pivotsheet";
        }
        else if(whichView.equalsIgnoreCase("ANALYSIS")) {
            gridType = "analysissheet";
        }
        Object[] dbsvParams = new Object[]{dbId,srcObjId,parentViewId,gridType};
        scanner.setDBSVParams(dbsvParams);

		req.setAttribute("CURRENTEMAILID", req.getEmailId()); // ChartEntity
																// ce.init(req)
																// needs this
																// parameter
		req.setAttribute("ISSNAPSHOT", true); // using this in
												// getDefaultExportConfig
		req.setAttribute("APPLYDEFAULTUF", true); // using this in
													// updateConfigUFAttrs
													// method
		req.setAttribute("__ISCOLDBEMAILSCHEDULER", true);

		/**
		 * Prepared the required params like config info,and getting the required
		 * grid object As we are getting the grid object for the analysis view
		 * which requires the scanner object(CURRENTchartMap,CHARTMAP...etc
		 * have happened in Scanner) and the pServ,has happened in
		 * updateConfigUFDets method(ChartEntity ce.init(req) method calls this
		 * method,so we are setting the required attributes as parameters)
		 */
		ZDBGrid grid = ZDBExportUtil.getGridForSpecificViews(req,vc, scanner,whichView,"data",null,srcObjId,"CSV");
		ChartContext ctx = ((ZASheetViewConfig) grid.vc).ctx;
		// Values are exported unformatted. Display formatting is carried to the target through the
		// import config built in handleFormat.
		ctx.needFormat=false;
		
		final File dir = getDownloadDir();
		File newFile;
		if(ZDBUtil.IS_ONPREMISE_BUILD) {
			newFile = File.createTempFile("Temp_"+snapshotId, ".csv", dir);
		}
		else{
			newFile = File.createTempFile(snapshotId + "_", ".csv", dir);
		}

		try (BufferedWriter fw = new BufferedWriter(new FileWriter(newFile))) {
			ZDBExportAPI.exportViewAsCSV(fw, grid, ZRSnapshotUtil.getDefaultExportConfig(req,whichView),req);
			LOGGER.log(Level.INFO, "Snapshot export completed for snapshotId: {0} and sourceObjId: {1}",	new Object[] { snapshotId, srcObjId });
		} catch (Exception ex)
		{
			// Any export failure becomes SNAPSHOT_EXPORT_FAILED, which has its own error report
			// and failure mail.
			throw new ZDBException(SNAPSHOT_EXPORT_FAILED, null, ex, "Snapshot Id: " + snapshotId);
		}

		/**
		 * we have to process the column headers of the downloaded csv file to
		 * ensure it matches with the target metadata sequence. this enable us to
		 * directly upload to the databse table, so we are processing the column
		 * headers. Which includes 1. Arrage the csv file headers in same order
		 * of target table header sequence 2. If any headers are missing/changed
		 * in the present source,then we have to update the zdb_meta's respective
		 * columndetails table and table properties , considering the enabled
		 * options namely add newcolumn,delete missingcolumn.
		 */
		viewColInstIds = getViewColInstIds(req);
		
		boolean isVCIdHeadersCountDiff = ZRSnapshotUtil.compareVCIdsAndColHeadersCount(newFile,dir.getAbsolutePath(),viewColInstIds); // If more headers are found in the exported file, then inorder to store the config or formatting details we are adding the default column viewcolinstance ids and permissions/reports right side structure have to set separately , marked the viewcolinstanceid as -1 in temporary list , later we are updating the list
		
		boolean isForecastEnabled = ctx.getDataProvider() != null ? ctx.getDataProvider().hasForecast() : false; // if foreecast is enabled, then skipping reordering of the single value chart exported columns
		alterViewColInstIds(req,isVCIdHeadersCountDiff,viewColInstIds,isForecastEnabled);
		
		
		// This is the column mapping stored by earlier runs. It is empty on the first run.
		HashMap<Long, Object[]> viewColInstVsColDetsMap = ZRSnapshotUtil.getSnapshotColMapping(snapshotId);
		
		ZRSnapshotUtil.splitLargeToSmallFiles(req,targetObjId,newFile,dir.getAbsolutePath(),viewColInstIds,viewColInstVsColDetsMap);

		LOGGER.log(Level.INFO, "Snapshot export files split completed for snapshotId: {0} and sourceObjId: {1}",	new Object[] { snapshotId, srcObjId });
	}

	/**
	 * This method is used to alter viewcolinstanceIds(marks as -1 for the newly exported column header) for single value chart, if it have more than one measure column, in order to to maintain proper naming convention and mapping in excel
	 * @param req
	 * @param isVCIdHeadersCountDiff
	 * @param viewColInstIds
	 * @param forecastEnabled boolean
	 * @throws Exception
	 */
	private void alterViewColInstIds(ZDBRequest req,boolean isVCIdHeadersCountDiff,List<Long> viewColInstIds,boolean forecastEnabled) throws Exception{
		// The list is changed only when the exported header count differed from the number of view
		// column instances.
		if(!isVCIdHeadersCountDiff){
			return;
		}
		// With forecast enabled the extra exported column is taken as the last one, so -1 is
		// appended and no single value chart check is done.
		if(forecastEnabled){
			viewColInstIds.add(-1l);
			return;
		}
		
		Object[] singleValChartDets = checkIfSingleValueChart(req);
		// For a single value chart, the position of the extra column depends on its shelf. A
		// measure on XAXIS puts it after the known column, and anything else puts it before.
		if((Boolean)singleValChartDets[0]){
			String axis = (String)singleValChartDets[1];
			if(axis.equals("XAXIS")){ // for measures axis as x axis will occur as sencond column in csv, so adding 
				viewColInstIds.add(-1l);
			}else{ // for dimensions axis as x axis will occur as first column in csv, so we have to add -1 as first element
				// Inserting at index 0 shifts every other id right by one. This keeps list
				// position equal to exported column position.
				viewColInstIds.add(0,-1l);
			}
		}else{
			viewColInstIds.add(-1l);
		}		
	}
	


	/**
	 * This method zips the files present in the download directory and writes the zip to DFS
	 * 
	 * @param req
	 * @throws Exception
	 */
	private void writeFileInDFS(final ZDBRequest req) throws Exception
	{
		LOGGER.log(Level.INFO, "Snapshot export files zip stored in DFS - begins for snapshotId: {0}", new Object[] { snapshotId });
		// The zip is written to DFS and its config row recorded in the same transaction.
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							File file = ZDBFileUtil.zipTheFilesExistInDir(getDownloadDir(), getDFSZipDir().getAbsolutePath() + "/backup.zip", false);
							Long dfsId = DFSUtil.writeTempFileForViewInNamespaceWithOrgIDEncryption(file, "zip", targetObjId, dbId, ZDBCacheAPI.getDBConfig(dbId, req).getDBOwnerZuId());
							DataObject dao = DataAccess.constructDataObject();
							Row r = new Row("ZRSnapshotDFSConfig");
							long dfsConfId = ZDBMetaDataUtil.getNextSeqGenValue("ZRSnapshotDFSConfig.ID");
							r.set(1, dfsConfId);
							r.set(2, snapshotId);
							r.set(3, dfsId);
							r.set(4, startTime); // updates created time
							dao.addRow(r);
							DataAccess.add(dao);
							return true;
						}, null);
		LOGGER.log(Level.INFO, "Snapshot export files zip stored in DFS - ends for snapshotId: {0}", new Object[] { snapshotId });
	}

	/**
	 * This method imports the exported files into the snapshot table
	 * 
	 * @param req
	 * @throws Exception
	 */
	public Object[] populateData(ZDBRequest req,boolean isFirstImp) throws Exception
	{

		File dir = getDownloadDir();

		File[] filesList = dir.listFiles();
		// An empty directory means the export produced no data. handleException treats DATA_EMPTY
		// as success and does not count it as a failure.
		if (filesList == null || filesList.length == 0) {
			throw new ZDBException(ZDBExportErrorCodes.DATA_EMPTY, null, null, "Empty records for Snapshot Id: " + snapshotId); //we are changing the dat_empty condition in snapshot is it is to be treated as success
		}
		BufferedReader br = null;
		CSVParser csv = null;

		// The first file is opened only to read its header line. The import works from the file
		// names in the directory.
		File firstFile = dir.listFiles()[0];
		Object[] impDets = null;
		try
		{
			br = new BufferedReader(new FileReader(firstFile));
			csv = new CSVParser(br, CSVStrategy.DEFAULT_STRATEGY);
			csv.getLine(); // just reading the first line as header

			ImportConfig ic = new ImportConfig();
			
			LOGGER.log(Level.INFO, "Snapshot import started for snapshotId: {0}", new Object[] { snapshotId });
			impDets = existImportFileInNewTxn(req, getDownloadDir().getAbsolutePath() + File.separator, dir.list(), ic,isFirstImp);
			LOGGER.log(Level.INFO, "Snapshot import completed for snapshotId: {0}", new Object[] { snapshotId });
				
			
			List<String> finalFieldNames = ic.fieldNames; 
			processColHeaders(viewColInstIds, finalFieldNames, req);

		} finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return impDets;
	}
	

	/**
	 * This method updates the snapshot id and ts in old or current record of snapshot table, while snapshot execution
	 * @param req
	 * @throws Exception
	 */
	public void updateSIDAndSDateInTable(final ZDBRequest req,final boolean isFirstTime) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
		
		final String sIDCol = (String)ConnectorUtil.getZDBColumnDet("Snapshot ID",vc.viewCols,1);
		final String sDateCol = (String)ConnectorUtil.getZDBColumnDet("Snapshot Date",vc.viewCols,1);
		
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRSnapshotUtil.updSIDAndSDateInSnapshotTable(vc.getTableName(),sIDCol,sDateCol,isFirstTime);
				return true;
			}
		}, null);
			
	}

	/**
	 * This method handles the column headers for snapshot while execution. For each column header (viewColInstId), the column id of the target table is looked up.
	 * 	1. If a mapping for that column id already exists, its mapping id and viewColInstId are kept
	 * 	2. Otherwise a new mapping is created with the current viewColInstId
	 *
	 * 
	 * @param viewColInstIds
	 * @param finalFieldNames
	 * @param req
	 * @throws Exception
	 */
	public void processColHeaders(List<Long> viewColInstIds, List<String> finalFieldNames, ZDBRequest req) throws Exception {
		HashMap<Long, Object[]> colIdvsColMapping = ZRSnapshotUtil.getSnapshotColIdvsColMapping(snapshotId); 
		ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);

		ArrayList<Object[]> allColMapping = new ArrayList<Object[]>();
		for (int i = 0; i < viewColInstIds.size(); i++) {
			Long viewColInstId = viewColInstIds.get(i);
			// The first two import fields are the Snapshot ID and Snapshot Date columns, so list
			// entry i maps to field i + 2. For example, viewColInstIds index 0 is matched against
			// finalFieldNames index 2.
			Long columnId = (Long) ConnectorUtil.getZDBColumnDet(finalFieldNames.get(i + 2), vc.viewCols, 0);
				
			Object[] colMapping = new Object[4]; // colMapId,snapshotId,viewColInstId,columnId
			
			// A target column that already has a mapping keeps its old mapping id and its old
			// viewColInstId. This keeps the mapping stable across runs when the source reports a
			// different instance id for the same column.
			if(colIdvsColMapping.containsKey(columnId)){
				
				Object[] mapping = colIdvsColMapping.get(columnId);
				
				colMapping[0] = (Long) mapping[0];
				colMapping[1] = snapshotId;
				colMapping[2] = (Long) mapping[1];
				colMapping[3] = columnId;
			}else{
				// Columns seen for the first time get a fresh mapping id. Columns added for extra
				// export headers keep -1 as their viewColInstId.
				colMapping[0] = ZDBMetaDataUtil.getNextSeqGenValue("ZRSnapshotColumnMapping.ID");
				colMapping[1] = snapshotId;
				colMapping[2] = viewColInstId;
				colMapping[3] = columnId;
			}
			
			allColMapping.add(colMapping);
		}

		ZRSnapshotUtil.insSnapshotColMapping(snapshotId, allColMapping);
	}

	/**
	 * This method returns the viewCOlinst id, sorted by the dimension first and measures next , used for maintaining original order of the columns
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public List<Long> getViewColInstIds(ZDBRequest req) throws Exception
	{
		AnalysisViewConfig vc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(srcObjId, req);
		DataObject vciDo = vc.getVCIDo(req);
		List<Long> orderedVCIds = new ArrayList<Long>();
		List<Long> measureVCIds = new ArrayList<Long>();
		Iterator<Row> ite = vciDo.getRows("ZAViewColInst");
		while (ite.hasNext()) {
			Row vci = ite.next();
			Long viewColInstId = (Long) vci.get(1);
			String dType = (String) vci.get(5);
			// View type 2 keeps the stored row order. Other types put dimensional columns first
			// and measures after, to match the exported column order.
			if(vc.getViewType() == ZDBMetaDataConstants.TYPE_ANALYSISVIEW){
				orderedVCIds.add(viewColInstId);
			}else{
				if (dType.equals("DIMENSIONAL")) {
					orderedVCIds.add(viewColInstId);
				} else {
					measureVCIds.add(viewColInstId);
				}
			}
			
		}
		orderedVCIds.addAll(measureVCIds);
		return orderedVCIds;
	}

	/**
	 * This method helps us to identify if the view is single value chart or not 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public Object[] checkIfSingleValueChart(ZDBRequest req) throws Exception
	{
		AnalysisViewConfig vc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(srcObjId, req);
		// Only view type 2 with at most one view column instance counts as a single value chart.
		// arr[1] then holds that column's shelf value.
		if (vc.getViewType() != ZDBMetaDataConstants.TYPE_ANALYSISVIEW)
		{
			return new Object[] { false, null };
		}

		DataObject vciDo = vc.getVCIDo(req);
		if (vciDo.size("ZAViewColInst") > 1)
		{
			return new Object[] { false, null };
		}

		Object[] arr = new Object[2];
		arr[0] = true;
		Iterator<Row> ite = vciDo.getRows("ZAViewColInst");
		while (ite.hasNext()) {
			Row vci = ite.next();
			String colType = (String) vci.get(7);
			arr[1] = colType;
		}

		return arr;
	}

	/**
	 * This method returns the data types of view columns of the source view, based on this we are differentiating the default column datatypes and source column datatypes 
	 * @param req
	 * @param identifiedDatatypes
	 * @return
	 * @throws Exception
	 */
	public List<Long> getBaseColDatatypes(ZDBRequest req, List<Long> identifiedDatatypes) throws Exception {
		Persistence persistence = ZDBPersistenceUtil.getPersistence();
		ArrayList<Long> baseColDatatypes = new ArrayList<Long>();
		Long subType = -1l;
		for (int i = 0; i < viewColInstIds.size(); i++) {
			Long viewColInstId = viewColInstIds.get(i);
			
			// A -1 entry has no ZAViewColInst row, so the type the import detected is used as its
			// base type.
			if(viewColInstId == -1l){
				baseColDatatypes.add(identifiedDatatypes.get(i + 2));
			}else{
				Criteria viewColInstCrit=new Criteria(new Column("ZAViewColInst" , 1),viewColInstId,0);
				DataObject viewColInstDO=persistence.get("ZAViewColInst",viewColInstCrit);
				Row vcIdRow = viewColInstDO.getFirstRow("ZAViewColInst");
				String operation = (String) vcIdRow.get(4);
				if (operation.equals("AGG_FORMULA")) {
					Long formulaId = (Long) vcIdRow.get(17);
					Criteria formulaCrit=new Criteria(new Column("ZDBFormulaColumn" , 1),formulaId,0);
					DataObject formulaDO=persistence.get("ZDBFormulaColumn",formulaCrit);
					Row zdbFormulaColRow = formulaDO.getFirstRow("ZDBFormulaColumn");
					subType = (Long) zdbFormulaColRow.get(3);
				} else if (operation.equals("VIEWFORMULA")){
					Criteria viewFormulaCrit=new Criteria(new Column("ZAViewColExpr" , 2),viewColInstId,0);
					DataObject viewFormulaDO=persistence.get("ZAViewColExpr",viewFormulaCrit);
					Iterator<Row> viewFormulaRows = viewFormulaDO.getRows("ZAViewColExpr");
					subType = (Long)viewFormulaRows.next().get(3);
				} else{
					Long columnId = (Long)vcIdRow.get(3);
					Criteria zdbColCrit=new Criteria(new Column("ZDBColumn" , 1),columnId,0);
					DataObject zdbColumnDO=persistence.get("ZDBColumn",zdbColCrit);
					Row zdbColRow = zdbColumnDO.getFirstRow("ZDBColumn");
					subType = (Long)zdbColRow.get(4);
				}
				baseColDatatypes.add(subType);
			}
		}
		return baseColDatatypes;
	}

	/**
	 * This method updates the source snapshot records to past data
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void executeSnapshot(ZDBRequest req) throws Exception
	{
		boolean runClaimed = false;
		try{
			ZDBCacheAPI.getConfig(srcObjId, req);
			
			// This check allows run status 3, which runSnapshotNow sets, so the queued run-now job
			// can proceed. Status 4 marks this run as in progress.
			checkNThrowIfAnotherRunInProgress();
			runClaimed = true;
			
			deleteAllDownloadedFiles();
			
			checkIfSrcHasValidColumns(req);
			ZRSnapshotUtil.updRunStatus(snapshotId, 4); // modinterim as 4		
			
			createDownloadDir();
			
			exportData(req);
			
			Object[] dets = populateData(req,false); 
			
			updateSIDAndSDateInTable(req, false);
			// Retention cleanup runs after the new rows are stamped, so the rows just imported are
			// counted under the current Snapshot ID and date.
			doSnapshotCleanupByDate(req);

			ZRSnapshotUtil.updRunStatusAndLastExeTime(snapshotId, 1, startTime, 0); // 1 denotes run status success

			ZRSnapshotUtil.insSnapshotAudit(snapshotId, 1, (Integer) dets[2], (Integer) dets[1], "-No Error-", startTime, System.currentTimeMillis());
		}catch(Exception ex){
			handleException(req, ex);
		}finally{
			if(runClaimed){
				deleteAllDownloadedFiles();
			}
		}
	}

	/**
	 * This method keeps the entries in table upto the value snapshotsToRetain
	 * @param req
	 * @throws Exception
	 */
	private void handleCleanup(ZDBRequest req) throws Exception
	{
		int retainSnapshots = (Integer) snapshotDets[9]; 
		
		// A value of -1 keeps every snapshot.
		if (retainSnapshots == -1)
		{
			return;
		}
		
		ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
		String sIDCol = (String) ConnectorUtil.getZDBColumnDet("Snapshot ID", vc.viewCols, 1);
		long maxSnapshotCnt = ZRSnapshotUtil.getMaxSID(vc.getTableName(), sIDCol);
		
		// For example, a maximum Snapshot ID of 10 with 3 to retain removes records up to ID 7. A
		// value of zero or below means there is nothing to remove.
		final long toRemoveUpto = maxSnapshotCnt - retainSnapshots;
		if (toRemoveUpto <= 0)
		{
			return;
		}
		
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							ZRSnapshotUtil.removeOldSnapshotRecords("Snapshot ID", req, vc, toRemoveUpto);
							LOGGER.log(Level.INFO, "Snapshot cleanup completed for snapshotId: {0}, deleted upto: {1}", new Object[] {snapshotId, toRemoveUpto});
							return true;
						}, null);
	}

	/**
	 * This method removes entries of the snapshot based on date configurations choosen by user
	 * @param req
	 * @throws Exception
	 */
	public void doSnapshotCleanupByDate(ZDBRequest req) throws Exception {
			
			int retainSnapshots = (Integer) snapshotDets[9]; 		
			String retOpt = snapshotDets[19] != null ? (String) snapshotDets[19] : "";	
			// "all" or 0 keeps every record. "latest" prunes by Snapshot ID count, and every other
			// option prunes by date.
			if (retOpt.equals("all") || retainSnapshots == 0) 
			{
				return;
			} else if (retOpt.equals("latest")) {
				handleCleanup(req);
			} else {				
				ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
				final String sDateColName = (String) ConnectorUtil.getZDBColumnDet("Snapshot Date", vc.viewCols, 1);
				User iamUser = IAMProxy.getInstance().getUserAPI().getUser(getDBOwnerZUID());
				TimeZone tz = TimeZone.getTimeZone(iamUser.getTimezone());
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(tz);
				// A negative count is a number of days, used with its sign as is. For example, -30
				// and ("days", 30) both move the cutoff back 30 days, and 3 months moves it back
				// three months.
				if(retOpt.equals("days") || retainSnapshots < 0){
					cal.add(Calendar.DATE, retainSnapshots < 0 ? retainSnapshots : retainSnapshots * -1); 
				}else{					
					cal.add(Calendar.MONTH, retainSnapshots*-1);					
				}			
				
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
				df.setTimeZone(tz);
				// The cutoff is a yyyy-MM-dd day computed from now in the DB owner's timezone.
				// Rows dated before it are the ones passed for deletion.
				final String timeStr = df.format(cal.getTime());
				
				ZDBPackageAccessUtil.invokeInTransaction(callback -> {
									ZRSnapshotUtil.delRecordsUpdRowCount(snapshotId, dbId, vc, req, false, sDateColName,  timeStr); 
									return true;
								}, null);			
			}
	}

	/**
	 * This method deletes the snapshot, deletes its target view if needed and removes its schedulers
	 * 
	 * @param req
	 * @return ids of the deleted objects
	 * @throws Exception
	 */
	public Set<Long> deleteSnapshot(final ZDBRequest req, final boolean viewDelNeeded) throws Exception
	{
		final Set<Long> delObjSet = new HashSet<Long>();
		// Deleting the target view and removing the schedules share one transaction. DELETEDOBJS
		// collects the dependent objects deleted with the view.
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							if(viewDelNeeded)
							{
								ZDBMetaDataAPI.deleteView(targetObjId, true, req, true, false,false);
								Set<Long> curDelObjSet = (Set<Long>)req.getAttribute("DELETEDOBJS");
								if(curDelObjSet != null)
								{
									delObjSet.addAll(curDelObjSet);
								}
								delObjSet.add(targetObjId);
							}
							deleteDBProcess(0, req.getZUID());
							
							LOGGER.log(Level.INFO, "Snapshot dependent reports deleted for SnapshotId: {0}, TargetObjId: {1}, Reports: {2}", new Object[] { snapshotId,targetObjId,delObjSet });
							
							return true;
						}, null);
		return delObjSet;
	}
	
	/**
	 * Callers pass status 0 on delete and 4 on disconnect. Both the creation schedule and the
	 * execution schedule are removed.
	 */
	public void deleteDBProcess(int status, long zuId) throws Exception{
		ZRSnapshotUtil.updStatusAndLastModTime(snapshotId, status);
		ZRSnapshotUtil.updModUserZUID(snapshotId, zuId);
		
		removeCreationSch();
		removeSnapshotSch();
		
	}

	/**
	 * This method cleanup the records from the source table and schedules the snapshot to run immediately after it
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void cleanupAllSnapshotRecords(final ZDBRequest req) throws Exception
	{
		checkNThrowIfSnapshotNotLive();
		checkNThrowIfAnotherRunInProgressForRunNow();
		
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
							String sIDCol = (String) ConnectorUtil.getZDBColumnDet("Snapshot ID", vc.viewCols, 1);
							long maxId = ZRSnapshotUtil.getMaxSID(vc.getTableName(), sIDCol);
							// Passing the maximum Snapshot ID as the limit clears all records
							// before the immediate run.
							ZRSnapshotUtil.removeOldSnapshotRecords("Snapshot ID", req, vc, maxId); 
							
							LOGGER.log(Level.INFO, "Snapshot all records cleanup completed for snapshotId: {0}", new Object[] { snapshotId });
							return true;
						}, null);
		// snapshotDets is not reloaded, so the checks inside runSnapshotNow see the same status as
		// the checks above.
		runSnapshotNow(req);
	}

	/**
	 * This method update the configuration of the snapshot given by user . And it adds the sch if the status is enabled
	 * 
	 * @param req
	 * @param dbId
	 * @param dispName
	 * @param desc
	 * @param schTime
	 * @param schTimeZone
	 * @param retOpt
	 * @param snapShotsToRetain
	 * @param addNewCol
	 * @param delMissingCol
	 * @return
	 * @throws Exception
	 */
	public JSONObject updateSnapshot(final ZDBRequest req, final long dbId, final String dispName, final String desc, final String schTime, final String schTimeZone, final String retOpt, final int snapShotsToRetain, final int addNewCol, final int delMissingCol) throws Exception
	{
		checkNThrowIfAnotherRunInProgressForRunNow();

		//Checking if Snapshot table is deleted.
		ZDBCacheAPI.getConfig(targetObjId, req);
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							// The stored name and description are compared before updSnapshotInfo
							// overwrites them, so rename runs only on a real change.
							if (!((String) snapshotDets[1]).equals(dispName) || !((String) snapshotDets[2]).equals(desc))
							{
								MetaDataAction.renameObject(targetObjId, dispName, desc, System.currentTimeMillis(), req, false);  //rename the target table if the name and desc is different
							}
							ZRSnapshotUtil.updSnapshotInfo(snapshotId, dbId, srcObjId, dispName, desc, schTime, retOpt, snapShotsToRetain, addNewCol, delMissingCol, req.getZUID());
							Integer status = (Integer) snapshotDets[6];
							// Only an enabled snapshot (status 1) gets its schedule re-added. A
							// dormant snapshot stays without one.
							if (status == 1)
							{
								addSnapshotSch(req, true, schTime,schTimeZone);
							}		
							return true;
						}, null);
		
		snapshotDets = ZRSnapshotUtil.getSnapshotDetails(snapshotId);
		JSONObject config = getSnapshotConfig(req);
		config.put("message", "Snapshot Config updated successfully");

		return config;

	}

	/**
	 * This method deactivate the snapshot scheduler, and updates the status to 2, dormant
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void deActivateSnapshot(ZDBRequest req) throws Exception
	{
		ZRSnapshotUtil.updStatusAndLastModTime(snapshotId, 2);
		ZRSnapshotUtil.updModUserZUID(snapshotId, req.getZUID());
		removeSnapshotSch();
	}

	/**
	 * This method activates the snapshot ,updates the status to 1 and adds the sch with the db owner's timezone
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void activateSnapshot(ZDBRequest req) throws Exception
	{
		ZRSnapshotUtil.updStatusAndLastModTime(snapshotId, 1);
		ZRSnapshotUtil.updModUserZUID(snapshotId, req.getZUID());
		User iamUser = IAMProxy.getInstance().getUserAPI().getUser(getDBOwnerZUID());
		// The stored schedule time is reused, while the timezone comes from the DB owner's profile
		// rather than the one given at creation.
		addSnapshotSch(req, true, (String) snapshotDets[8],iamUser.getTimezone());
	}

	/**
	 * This method constructs a JSONObject containing the detailed configuration of the snapshot and returns to the UI.
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public JSONObject getSnapshotConfig(ZDBRequest req) throws Exception
	{
		ViewConfig sourceVC = ZDBCacheAPI.getConfig(srcObjId, req);
		JSONObject resp = new JSONObject();
		resp.put("snapshotid", snapshotId + "");
		resp.put("dispname", (String) snapshotDets[1]);
		resp.put("desc", (String) snapshotDets[2]);
		resp.put("dbId", dbId + "");

		resp.put("sourceobjid", srcObjId + "");

		resp.put("sourceobjname", sourceVC.getDisplayName());

		resp.put("viewtype", sourceVC.getViewType());
		resp.put("viewtype_str", ZDBMetaDataConstants.TYPES[sourceVC.getViewType()]);
		resp.put("viewtype_dispname", ZDBMetaDataConstants.TYPE_DISPLAY_NAMES[sourceVC.getViewType()]);

		resp.put("targetobjid", targetObjId + "");
		resp.put("targetobjname", ZDBCacheAPI.getConfig(targetObjId, req).getDisplayName());

		int status = (Integer) snapshotDets[6];
		int runStatus = (Integer) snapshotDets[7];
		resp.put("status", status);

		resp.put("runstatus", runStatus);
		resp.put("runstatus_str", ZRSnapshotUtil.getRunStatusStr(runStatus, req));

		resp.put("schtime", (String) snapshotDets[8]);

		String schTZ = getSchTimeZone(req);
		// GMT is used when no schedule timezone is stored.
		String schTimeZone = schTZ != null ? schTZ : "GMT";

		Object[] scheduleType = getExeSchDetails();
		
		final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a z");
		formatter.setTimeZone(TimeZone.getTimeZone(schTimeZone));
		// Status 0 shows schedule details even while the schedule is administratively off.
		boolean showSchedulerDets = isScheduleEnabled() || runStatus == 0; 
		String schType =  (scheduleType != null && showSchedulerDets) ? ZDBImportSchedule.getSchedulerName(scheduleType, req, ConnectorUtil.getDisplayTimeZone(schTimeZone)) : I18NAPI.getValForRequest(req,"zrpt.common.pricing.backup.js.not_sch"); // "Not available" 
		resp.put("schtype",  schType);
		resp.put("sch_timezone", ConnectorUtil.getTimeZoneObject(schTimeZone));
		resp.put("is_sch_enabled", showSchedulerDets);
		
		// next sch time
		final Long nextSchTimeInMillis = getNextSchTime(req);
		resp.put("nextschtime", (showSchedulerDets && nextSchTimeInMillis != null) ? formatter.format(new Date(nextSchTimeInMillis)) : I18NAPI.getValForRequest(req,"zrpt.common.pricing.backup.js.not_sch")); 

		resp.put("snapshots_to_retain", getRetentionPeriod());
		resp.put("addnewcolumn", (Integer) snapshotDets[10]);
		resp.put("deletemissingcol", (Integer) snapshotDets[11]);
		
		Long createdTime = (Long) snapshotDets[12];
		Long lastModTime = (Long) snapshotDets[13];
		Long lastExeTime = (Long) snapshotDets[14];

		String createdTimeStr = formatter.format(new Date(createdTime));
		String lastModTimeStr = formatter.format(new Date(lastModTime));
		String lastExeTimeStr = formatter.format(new Date(lastExeTime));
		
		resp.put("createdtime", createdTimeStr);
		resp.put("lastmodtime", lastModTimeStr);
		resp.put("lastexetime", lastExeTimeStr);
		Long objOwner = (Long) snapshotDets[16];
		Long dbOwner = (Long) snapshotDets[17];
		Long modifiedBy = (Long) snapshotDets[15];
		resp.put("objowner_zuid", objOwner);
		resp.put("dbowner_zuid", dbOwner);
		resp.put("modifiedby_zuid", modifiedBy);

		resp.put("objowner_name", ZDBZIDUtil.getFullName(objOwner));
		resp.put("dbowner_name", ZDBZIDUtil.getFullName(dbOwner));
		resp.put("modifiedby_name", ZDBZIDUtil.getFullName(modifiedBy));

		resp.put("objowner_email", ZDBZIDUtil.getEmailIdFromZUID(objOwner));
		resp.put("dbowner_email", ZDBZIDUtil.getEmailIdFromZUID(dbOwner));
		resp.put("modifiedby_email", ZDBZIDUtil.getEmailIdFromZUID(modifiedBy));

		return resp;
	}

	private String getRetentionPeriod(){
		int retainSnapshots = (Integer) snapshotDets[9]; // snapshotsToRetain Option
		String retOpt = snapshotDets[19]!= null ? (String)snapshotDets[19] : "";
		// This must mirror the branches in doSnapshotCleanupByDate. For example, -15 gives
		// "15_days", ("latest", 5) gives "5_latest" and ("months", 2) gives "2_months".
		if(retOpt.equals("all") || retainSnapshots == 0){
			return "0_all"; 
		}else if(retOpt.equals("days") || retainSnapshots < 0){		
			retainSnapshots = retainSnapshots < 0 ? retainSnapshots * -1 : retainSnapshots;
			return retainSnapshots+"_days"; 
		}else if(retOpt.equals("latest")){
			return  retainSnapshots+"_latest"; 
		}else{
			return  retainSnapshots+"_months"; 
		}
	}
	
	/**
	 * This method returns the db owner associated to this snapshot
	 * 
	 * @return
	 */
	public long getDBOwnerZUID()
	{
		return (Long) snapshotDets[17];
	}

	/**
	 * This method returns the disp name of the snapshot
	 * 
	 * @return
	 */
	public String getSnapshotDispName()
	{
		return (String) snapshotDets[1];
	}

	/**
	 * This method returns the num of failures of the snapshot
	 * 
	 * @return
	 */
	public int getFailureCount()
	{
		return (Integer) snapshotDets[18];
	}

	/**
	 * This method returns the dbid of the snapshot
	 * 
	 * @return
	 */
	public long getDBId()
	{
		return dbId;
	}

	/**
	 * This method performs restore of snapshot table and then updates the snapshot status
	 * @param req 
	 * 
	 * @throws Exception
	 */
	public void restoreSnapshot(ZDBRequest req) throws Exception
	{
		ZRSnapshotUtil.restoreSnapshotTable(req, this.dbId, this.targetObjId);//calls the restore of snapshot data to db method
		
		restoreDBProcess(req);//updates the snapshot status and modified user
		
	}
	
	/**
	 * This method updates the status and modified user after restore
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void restoreDBProcess(ZDBRequest req) throws Exception
	{
		ZRSnapshotUtil.updStatusAndLastModTime(snapshotId, 2); // changed to
																// dormant
		ZRSnapshotUtil.updModUserZUID(snapshotId, req.getZUID());
		LOGGER.log(Level.INFO, "Snapshot restored : {0}", new Object[] { snapshotId });
	}
	

	/**
	 * This method returns the download dir
	 * 
	 * @return
	 * @throws Exception
	 */
	public File getDownloadDir() throws Exception
	{
		// Each snapshot has its own directory, keyed by id, so separate snapshots never share
		// export files.
		return new File(SNAPSHOT_FILE_DIR + snapshotId);
	}

	/**
	 * This method returns the dfs zip dir
	 * 
	 * @return
	 * @throws Exception
	 */
	public File getDFSZipDir() throws Exception
	{
		return new File(SNAPSHOT_ZIP_DIR + snapshotId);
	}

	/**
	 * This method deletes all snapshot files present
	 * 
	 * @throws Exception
	 */
	public void deleteAllDownloadedFiles() throws Exception
	{
		ZDBFileUtil.deleteDir(getDownloadDir());
		ZDBFileUtil.deleteDir(getDFSZipDir());
	}

	/**
	 * This method creates all required directories for snapshot
	 * 
	 * @throws Exception
	 */
	public void createDownloadDir() throws Exception {
		ZDBFileUtil.createDirIfNotExists(getDownloadDir().getAbsolutePath());
		ZDBFileUtil.createDirIfNotExists(getDFSZipDir().getAbsolutePath());
	}

	/**
	 * This method add a schedule for snapshot creation. It is a one time operation.This method is called while new snapshot creation.
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void addCreationSch(ZDBRequest req) throws Exception
	{
		final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		HashMap<String, String[]> addtnlParamsMap = new HashMap<String, String[]>();

		// 60000 ms is one minute.
		final long oneMin = 60000L;
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(oneMin);

		addtnlParamsMap.put("ZUID", new String[] { dbConfig.getDBOwnerZuId() + "", Long.class.getName() });
		ZDBSchedulerUtil.updateScheduleWithAddtnlParams(snapshotId + "", Long.class.getName(), schedulerName, SNAPSHOT_CREATE_SCH_DETAILS, true, null, addtnlParamsMap, false, null,
				ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * This method removes the sch of snapshot creation. This method is called after snapshot creation process.
	 * 
	 * @throws Exception
	 */
	public void removeCreationSch() throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(snapshotId + "", Long.class.getName(), "none", SNAPSHOT_CREATE_SCH_DETAILS, true, null, ZDBZIDUtil.getZUIDFromDBId(dbId, null), null, true,
				ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * This method adds the snaphot execution scheduler
	 * 
	 * @param req
	 * @param status
	 * @param schTime
	 * @param schTimeZone
	 * @throws Exception
	 */
	public void addSnapshotSch(ZDBRequest req, boolean status, String schTime,String schTimeZone) throws Exception
	{
		final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		HashMap<String, String[]> addtnlParamsMap = new HashMap<String, String[]>();

		addtnlParamsMap.put("ZUID", new String[] { dbConfig.getDBOwnerZuId() + "", Long.class.getName() });
		ZDBSchedulerUtil.updateScheduleWithAddtnlParams(snapshotId + "", Long.class.getName(), schTime, SNAPSHOT_EXE_SCH_DETAILS, status, null, addtnlParamsMap, false, schTimeZone,
				ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * This method removes the snapshot execution scheduler
	 * 
	 * @throws Exception
	 */
	public void removeSnapshotSch() throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(snapshotId + "", Long.class.getName(), "none", SNAPSHOT_EXE_SCH_DETAILS, true, null, ZDBZIDUtil.getZUIDFromDBId(dbId, null), null, true,
				ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * This method runs the snapshot immediately, as before starting first it will check the snapshot is under enabled state and go through the running process
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void runSnapshotNow(final ZDBRequest req) throws Exception
	{
		checkNThrowIfSnapshotNotLive();
		checkNThrowIfAnotherRunInProgressForRunNow();

		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							final long oneMins = 60000L;
							String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(oneMins);
							final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
							HashMap<String, String[]> addtnlParamsMap = new HashMap<String, String[]>();

							addtnlParamsMap.put("ZUID", new String[] { dbConfig.getDBOwnerZuId() + "", Long.class.getName() });
							ZDBSchedulerUtil.updateScheduleWithAddtnlParams(snapshotId + "", Long.class.getName(), schedulerName, SNAPSHOT_RUNNOW_SCH_DETAILS, true, null, addtnlParamsMap, false, null,
									ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);

							// Status 3 marks a queued run-now job, so further run-now, update or
							// disconnect requests are refused until it moves on.
							ZRSnapshotUtil.updRunStatus(snapshotId, 3);
							
							LOGGER.log(Level.INFO, "Snapshot run now process scheduled for snapshotId: {0}", new Object[] { snapshotId });

							return true;
						}, null);
	}

	/**
	 * This method disconnects the snapshot from the source. Which removes table properties(zdb.system.table,false) and moves to disconnect status(4)
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void disconnectSnapshot(final ZDBRequest req) throws Exception
	{

		checkNThrowIfAnotherRunInProgressForRunNow();
		ZDBPackageAccessUtil.invokeInTransaction(callback -> {
							// Marking the table non-system and setting status 4 detaches it. The
							// snapshot schedule count is then recalculated for the owner.
							AdminAction.addViewProps("zdb.system.table", "false", targetObjId, req);
							deleteDBProcess(4, req.getZUID());
							DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
							ZRResource.updateSnapshotSchCount(dbConf.getDBOwnerZuId());
							ZDBCacheAPI.setConfigModified(targetObjId, req);
							// The DB config cache is reset only when resource limits apply to this
							// database.
							if(ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId))
							{
								ZDBCacheAPI.setDBConfigModified(dbId);
							}
							return true;
						}, null);
		LOGGER.log(Level.INFO, "Snapshot is disconnected: {0}", new Object[] { snapshotId });
	}

	/**
	 * This method checks if any other process is running, if then throws error code
	 * @throws SNAPSHOT_ANOTHER_RUN_INPROGRESS
	 */
	public void checkNThrowIfAnotherRunInProgressForRunNow()
	{
		int runStatus = (Integer) snapshotDets[7];//snapshot run status, is it success, failure,processing etc
		// Status 3 is also refused here. A run-now, update or disconnect is not allowed while a
		// run-now job is already queued.
		if(runStatus ==0 || runStatus == 4 || runStatus == 3)
		{
			throw new ZDBException(SNAPSHOT_ANOTHER_RUN_INPROGRESS, null, null, snapshotId);
		}
	}
	
	/**
	 * This method checks if any other process is running, if then throws error code
	 * @throws SNAPSHOT_ANOTHER_RUN_INPROGRESS
	 */
	public void checkNThrowIfAnotherRunInProgress()
	{
		int runStatus = (Integer) snapshotDets[7];
		// Unlike the run-now check, this one lets status 3 through, because the run started by
		// runSnapshotNow checks itself with this method.
		if(runStatus ==0 || runStatus == 4 )
		{
			throw new ZDBException(SNAPSHOT_ANOTHER_RUN_INPROGRESS, null, null, snapshotId);
		}
	}

	/**
	 * This method checks the snapshot is live
	 * 
	 * @throws SNAPSHOT_RUN_NOW_NOT_ALLOWED
	 */
	public void checkNThrowIfSnapshotNotLive()
	{
		if ((Integer) snapshotDets[6] != 1) // 1 denotes enabled.
		{
			throw new ZDBException(SNAPSHOT_RUN_NOW_NOT_ALLOWED, null, null, snapshotId);
		}
	}

	/**
	 * This method enables/disables the snapshot sch
	 * 
	 * @param status
	 * @throws Exception
	 */
	public void changeSchStatus(boolean status) throws Exception
	{
		ConnectorUtil.changeSchedulerStatus(snapshotId, SNAPSHOT_EXE_SCH_DETAILS[2], status);
	}

	/**
	 * This method checks whether the snapshot sch is enabled or not
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isScheduleEnabled() throws Exception
	{
		Long instanceId = ZDBSchedulerUtil.getInstanceId(snapshotId, snapshotId + "", SNAPSHOT_EXE_SCH_DETAILS[2]);
		return instanceId != null && ZDBSchedulerUtil.getAdminStatus(instanceId);
	}

	/**
	 * This method returns the sch details of the snapshot
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object[] getExeSchDetails() throws Exception
	{
		return ZDBImportSchedule.getScheduleType(snapshotId, SNAPSHOT_EXE_SCH_DETAILS[2]);
	}

	/**
	 * This method returns the sch timezone of the snapshot
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public String getSchTimeZone(ZDBRequest req) throws Exception
	{
		return ZDBImportSchedule.getScheduleTimeZone(snapshotId, SNAPSHOT_EXE_SCH_DETAILS[2]);
	}

	/**
	 * This method returns the next sch time
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public Long getNextSchTime(ZDBRequest req) throws Exception
	{
		int runStatus = (Integer) snapshotDets[7];
		String schVarName = SNAPSHOT_EXE_SCH_DETAILS[2];

		Long instanceId = ZDBSchedulerUtil.getInstanceId(snapshotId, snapshotId + "", schVarName);
		Long nextSchduleTime = null;
		if (instanceId != null)
		{
			// The next time is reported only when the schedule is on or the run status is 0.
			// Otherwise it is null and shown as not scheduled.
			nextSchduleTime = (ZDBSchedulerUtil.getAdminStatus(instanceId) || runStatus == 0) ? ZDBSchedulerUtil.getNextScheduleTimeInMillis(schVarName, snapshotId + "", req) : null;
		}
		return nextSchduleTime;
	}

	public Object[] existImportFileInNewTxn(final ZDBRequest req, final String fileDir, final String[] impFileArr, final ImportConfig ic, final boolean isFirstImp) throws Exception{
	
		// For an empty file list this returns the same shape as a normal result (flag, rows,
		// columns), so callers can read indexes 1 and 2.
		if(impFileArr.length <= 0){
			return new Object[] {false,0,0};
		}
		
		req.setAttribute("OBJID", targetObjId);
		req.setAttribute("FILENAME", impFileArr[0]);
		// The first import after creation truncates the target before adding rows. Later runs
		// append, so earlier snapshot rows stay in the table.
		req.setAttribute("ZDBEXIMPORTTYPE", (isFirstImp ? "TRUNCATEADD" : "APPEND") );

		
		ic.impFileDir = fileDir;
		ic.initializeForFileUploaded(req);
		ic.identifyTableSchema(true, null, req);
		ic.typeUpgradable = true;
		ic.headerPresent = true;
		ic.onImError = 2;
		ic.delimChar = ',';
		ic.quoteChar = '"';
		ic.setColumnSize();
		
		
		ic.useSlave = true;
		ic.isCRMInteg = true;
		final boolean[] isFirstTime = new boolean[]{true};
		final ArrayList<Object> newColInfoList = new ArrayList<Object>();
		// Index 1 accumulates successful rows over all files. Index 2 is overwritten per file with
		// the imported column count.
		final Object[] callBackData = new Object[] {isFirstTime[0], 0, 0}; // first file flag, rows count, imported cols count
		
		// Types must be reconciled before the format config and before the subtypes are restored.
		// All of this runs before the first file is imported.
		List<Long> baseColDatatypes = getBaseColDatatypes(req, ic.dataTypes);
		updateDatatypesIfNeeded(req,baseColDatatypes,ic.dataTypes,ic.geoDataTypes);
		handleFormat(req,ic);
		
		ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
		final long dbId = vc.getDBID();
		
		ArrayList<String> originalFields=new ArrayList<String>();
		ArrayList<Long> originalTypes=new ArrayList<Long>();
		ArrayList<String> dateFormatArr = new ArrayList<String>();
		ZDBReportAPIServlet.getActualFieldsAndTypesForView(targetObjId, vc.viewCols, originalFields, originalTypes,dateFormatArr);
		// The target's existing field types are put back into the import config, so each run
		// imports into the current column types.
		ZDBReportAPIServlet.restoreSubTypesToOriginal(ic,originalFields,originalTypes,dateFormatArr,false);
		
		final boolean applyFormat = ZRSnapshotUtil.applyFormat(getDBOwnerZUID());

		try{
			for (int k = 0; k < impFileArr.length; k++)
			{
				req.setAttribute("FILENAME", impFileArr[k]);
				
				// Each file is imported in its own transaction. A throw inside it reaches the
				// catch below, which undoes this run's rows.
				ZDBPackageAccessUtil.invokeInTransaction(callback -> {
									boolean isFirstFile = (Boolean) callBackData[0];
									
									ic.initializeForFileUploaded(req);
									// Format settings are sent only with the first file, and only
									// when applyFormat allows it for the DB owner.
									ic.updateCRMFormat = (applyFormat && isFirstFile);
									ImportResult impRes = ImportDataController.existImportCSVFile(req, ic, dbId);
									if(isFirstFile)
									{
										newColInfoList.add(impRes.newColInfo);
									}
									// New-column info is taken from the first file only, since
									// columns are added when the first file is imported.
									ArrayList<String> newCols = (ArrayList<String>)((Object[]) newColInfoList.get(0))[0];
									if(newCols != null && newCols.size() > 0)
									{
										RequestLogUtil.addToAddtnlLogParams(req, "New Columns for OBJID  " + targetObjId + " is:" + newCols);
									}

									if(impRes.isError)
									{
										// An import error becomes IMPORT_DATA_PROBLEM, which
										// starts the cleanup in the catch below.
										throw new ZDBException(ConnectorErrorCodes.IMPORT_DATA_PROBLEM, new Object[]{ZDBDomainAPI.defInst.getSupportMailId(req)}, null, impRes.reportMsg.toString());
									}

									long curTime = System.currentTimeMillis();
									ZDBImportUtil.updateImportAudit(ic, impRes, targetObjId, curTime, curTime, req.getZUID());
									ImportDataController.updateUserResourcesInfo(impRes, req);
									ZDBCacheAPI.setConfigModified(targetObjId, req);
									
									int totalRows = (int)callBackData[1];
									callBackData[1] = (int) (totalRows + impRes.successRowCnt);
									callBackData[2] = (int) (impRes.totCols - impRes.skipColCnt);
									return true;
								}, callBackData);
				isFirstTime[0] = false;
				callBackData[0] = isFirstTime[0];
			}
			return callBackData;
		}catch(ZDBException ex){
			// Cleanup runs in its own transaction. It removes this run's rows by Snapshot ID and
			// drops the columns the first file added.
			try{
				ZDBPackageAccessUtil.invokeInTransaction(callback -> {
									String sIDCol = (String)ConnectorUtil.getZDBColumnDet("Snapshot ID",vc.viewCols,1);
									ZRSnapshotUtil.removeNewRowsOnImpError(req, vc, sIDCol);
									ZDBCacheAPI.setDataModified(targetObjId, req);

									if(newColInfoList != null && newColInfoList.size() > 0)
									{
										Object[] newColInfo = (Object[])newColInfoList.get(0);
										ArrayList<String> newColList = (ArrayList<String>)newColInfo[0];
										String zdbOrigTableName = (String)newColInfo[1];
										
										ImportDataController.dropTheColumnsOnError(targetObjId, newColList, zdbOrigTableName);
										
										ConnectorUtil.deleteColumnDetailsEntryAlone(newColList, targetObjId, req);
									}
									return true;
								}, null);
			}catch (Exception e1) {
				RequestLogUtil.logException(req, e1, false);
			}
			throw ex;
		}
	}
	
	/**
	 * This method updates the datatypes if any mismatches are happening ie., if the basecol datatype date and the identifiedDatatype currency
	 * @param req
	 * @param baseColDatatypes
	 * @param identifiedDatatypes
	 * @param geoDataTypes
	 * @throws Exception
	 */
	private void updateDatatypesIfNeeded(ZDBRequest req,List<Long> baseColDatatypes,List<Long> identifiedDatatypes,List<Integer> geoDataTypes) throws Exception{
			
		

		for (int i = 0; i < baseColDatatypes.size(); i++) { // sub type not matched with base col's sub type
			Long baseColType = baseColDatatypes.get(i);
			// identifiedDatatypes has the two snapshot columns at positions 0 and 1, so base type
			// i lines up with identified type i + 2.
			Long idfdDatatype = identifiedDatatypes.get(i + 2); //Skipping ID and Date columns
									
			// date->currency is converted to date->plaintext
			if ((baseColType.equals(ZDBUserDefinedTypeAPI.DATE) || baseColType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && (idfdDatatype.equals(ZDBUserDefinedTypeAPI.CURRENCY))) {
				identifiedDatatypes.set(i + 2, PLAINTEXT);
			}
		}
		
		// Any identified types past base size + 2 belong to no source column. For example, with 3
		// base types and 6 identified types, position 5 is set to -2.
		if(identifiedDatatypes.size() > baseColDatatypes.size()+2) //identifiedDataType size will be greater than baseColDatatypes if Snapshot ID and Snapshot Date cols have different datatypes .
		{
			for (int i = baseColDatatypes.size() + 2; i < identifiedDatatypes.size(); i++) //skipping Snapshot ID and Snapshot Date cols
			{
				identifiedDatatypes.set(i, -2l);
			}
		}
		
		HashMap<Long, Object[]> viewColInstVsColNameMap = ZRSnapshotUtil.getSnapshotColMapping(snapshotId);
		
		// With no stored column mapping, the target has no earlier column types to compare
		// against, so only the adjustments above apply.
		if(viewColInstVsColNameMap == null || viewColInstVsColNameMap.isEmpty()){ // snapshot first execution
			return;
		}
		
		ViewConfig vc = ZDBCacheAPI.getConfig(targetObjId, req);
		Map<Long, Object[]> viewColsMap = vc.viewColsMap;		
		
		StringBuilder modColXml = new StringBuilder(); // updating col
		final boolean colModified[] = new boolean[] { false }; // if this is true, execute moodcol process
			
		for(int i = 0;i<viewColInstIds.size();i++){
			Long vcId = viewColInstIds.get(i);
			if(viewColInstVsColNameMap.containsKey(vcId)){ 
				Long columnId = (Long) viewColInstVsColNameMap.get(vcId)[2];
				
				Object[] colDet = viewColsMap.get(columnId);
				Long oldDatatype = (Long) colDet[17] ;
				Long newDatatype = identifiedDatatypes.get(i + 2);

				// A column's type is changed only when the new type differs and is listed as
				// compatible with the old type. Any other difference leaves the column as it is.
				if (!oldDatatype.equals(newDatatype) && ZRSnapshotUtil.COMPATIBLE_DATATYPES.containsKey(oldDatatype) && Arrays.asList(ZRSnapshotUtil.COMPATIBLE_DATATYPES.get(oldDatatype)).contains(
						newDatatype)) { // old and new datatype doesn't match and the newdatatype need to be one compatible to the old one
					colModified[0] = true; // one of the column needs to first modify
					modColXml.append("<T " + "FIELDID=\"").append(columnId).append("\" " + "DATATYPE=\"").append(EscapeUtil.escSplCharsAsXML(newDatatype)).append("\" ___oper=\"").append(2).append(
							"\" />");
				}
			}
		}
		

		// All type changes gathered above are applied together in one modify-column call, inside a
		// single transaction.
		if (colModified[0]) { // doing modColProcess
			ZDBPackageAccessUtil.invokeInTransaction(callback -> {
								ZRSnapshotUtil.doModColProcess(req, targetObjId, modColXml);
								return true;
							}, null);
		}
		return ;
	}

	/**
	 * This method, update the format of columns in snapshotColumns when many columns like __ZANALYSIS_ and actualheader had been added to exported file
	 * @param req
	 * @param ic
	 */
	public void handleFormat(ZDBRequest req,ImportConfig ic) throws Exception
	{

		Persistence persistence = ZDBPersistenceUtil.getPersistence();
		AnalysisViewConfig vc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(srcObjId, req);
		DataObject dataObj = vc.getAnalysisDO(req);

		String dateFormat = null;
		int decimalPlaces = 2;
		String units = null;
		Boolean showCurSymbol = true;
		String currencyFormat = "en;US;";
		int thouSeparator = 0;
		boolean showNegSign = true;
		
		// ImportConfig.crmConfig is filled by appending, so the default columns must be added
		// before the loop. That keeps list position equal to column position.
		addCRMConfForDefaultCols(ic);
		
		for (int i = 0; i < viewColInstIds.size(); i++) {
			Long vcId = viewColInstIds.get(i);
			
			// Extra exported columns get the default format, at the same i + 2 offset that skips
			// the snapshot columns.
			if(vcId.longValue() == -1){
				addDefCRMConfig(ic,i + 2);
			}else{
				Criteria viewColInstCrit=new Criteria(new Column("ZAViewColInst" , 1),vcId,0);
				DataObject viewColInstDO=persistence.get("ZAViewColInst",viewColInstCrit);
				Row vcIdRow = viewColInstDO.getFirstRow("ZAViewColInst");
				
				Row zaCFRow = ZACustomFormat.getVCIZACFRow(dataObj, vcIdRow, null, true);
			
				String operation = (String) vcIdRow.get(4);
				
				if (operation.equals("AGG_FORMULA")) {
					Long formulaId = (Long) vcIdRow.get(17);
					Criteria formulaCrit=new Criteria(new Column("ZDBFormatColumn" , 1),formulaId,0);
					DataObject formulaDO=persistence.get("ZDBFormatColumn",formulaCrit);
					Row zdbFormatColRow = formulaDO.getFirstRow("ZDBFormatColumn");
					dateFormat = (String) zdbFormatColRow.get(15);
					decimalPlaces = Integer.parseInt(zdbFormatColRow.get(11).toString());
					units = (String) zdbFormatColRow.get(20);
					showCurSymbol = Boolean.valueOf(zdbFormatColRow.get(13).toString());
					currencyFormat = (String) zdbFormatColRow.get(19);
					thouSeparator = Integer.parseInt(zdbFormatColRow.get(17).toString());
					showNegSign = Boolean.parseBoolean(zdbFormatColRow.get(14).toString());
				}else if (operation.equals("VIEWFORMULA")){ 
					//default format config						
				}else{
					Long columnId = (Long)vcIdRow.get(3);
					Criteria zdbColCrit=new Criteria(new Column("ZDBColumn" , 1),columnId,0);
					DataObject zdbColumnDO=persistence.get("ZDBColumn",zdbColCrit);
					Row zdbColRow = zdbColumnDO.getFirstRow("ZDBColumn");
					Criteria zdbViewColCrit=new Criteria(new Column("ZDBViewColumn" , 2),columnId,0);
					DataObject zdbViewColumnDO=persistence.get("ZDBViewColumn",zdbViewColCrit);
					Row zdbViewColRow = zdbViewColumnDO.getFirstRow("ZDBViewColumn");
					dateFormat = (String) zdbViewColRow.get(15);
					decimalPlaces = Integer.parseInt(zdbViewColRow.get(11).toString());
					units = (String) zdbViewColRow.get(20);
					showCurSymbol = Boolean.valueOf(zdbViewColRow.get(13).toString());
					currencyFormat = (String) zdbColRow.get(10);
					thouSeparator = Integer.parseInt(zdbViewColRow.get(17).toString());
					showNegSign = Boolean.parseBoolean(zdbViewColRow.get(14).toString());
				}
				
				// A custom format row on the view column instance overrides the column or formula
				// format found above.
				if(zaCFRow != null){
					dateFormat = (String) zaCFRow.get(8);
					decimalPlaces = Integer.parseInt(zaCFRow.get(4).toString());
					units = (String) zaCFRow.get(13); 
					showCurSymbol = Boolean.valueOf(String.valueOf(zaCFRow.get(6)));
					/*------only VIEWFORMULA op is handled by customformat, and others are ignored-----*/
					if(operation.equals("VIEWFORMULA")){
						currencyFormat = (String) zaCFRow.get(12);
					}
					thouSeparator = Integer.parseInt(zaCFRow.get(10).toString());
					showNegSign = Boolean.parseBoolean(String.valueOf(zaCFRow.get(7)));
				}
									
				// The CSV date format comes from the format detected for this column. If none was
				// detected, the import's general date format is used.
				Object[] crmConfigArr = getCRMConfig(ic.dateFormatArr.get(i+2) != null ? ic.dateFormatArr.get(i+2) :ic.dateFormat ,dateFormat,decimalPlaces,units,showNegSign);
				
				ic.crmConfig.add(crmConfigArr);
				ic.showCurrencySymbol.add(showCurSymbol);
				// the shared default array is copied, as its separator is overwritten below
				String[] currencyCountry = ic.currencyCountry.get(i+2) != null ? ic.currencyCountry.get(i+2) : ZDBSheetFormat.DEFAULT_CURRENCY_INFO.clone();
				currencyCountry[1] = thouSeparator+"";
				ic.currencyCountry.set(i+2, currencyCountry);
			}
			
		}
		
	}
	
	/**
	 * This method add formatting config for the appended default cols of table (Snapshot ID ,Snapshot Date)
	 * @param ic
	 */
	public void addCRMConfForDefaultCols(ImportConfig ic){
		// Adds one default config per snapshot default column, at positions 0 upward, before any
		// source column.
		for (int i = 0; i < ZRSnapshotUtil.SNAPSHOT_DEF_COLDETS.size(); i++)
		{
			addDefCRMConfig(ic,i);
		}
	}
	
	/**
	 * This method adds default format to the appeneded columns, ie., Snapshot ID , Snapshot Date
	 * @param ic
	 * @param pos
	 */
	public void addDefCRMConfig(ImportConfig ic , int pos){
		
		// The same pattern is used as both CSV and display format, with 2 decimals, no units and a
		// visible negative sign.
		Object[] crmConfigArr = getCRMConfig("dd MMM yyyy HH:mm:ss", "dd MMM yyyy HH:mm:ss", 2, null, true);
		
		ic.crmConfig.add(crmConfigArr);
		ic.showCurrencySymbol.add(true);
		String[] currencyCountry = ic.currencyCountry.get(pos) != null ? ic.currencyCountry.get(pos) : ZDBSheetFormat.DEFAULT_CURRENCY_INFO;
		ic.currencyCountry.set(pos, currencyCountry);
	}
	
	/**
	 * This method constructs the crm config of the snapshot column which want to put while import
	 * @param csvDateFrmt
	 * @param dispDateFrmt
	 * @param decimalPlaces
	 * @param units
	 * @param showNegSign
	 * @return
	 */
	public Object[] getCRMConfig(String csvDateFrmt , String dispDateFrmt , int decimalPlaces , String units , boolean showNegSign){
		// The array layout is: CSV date format, display date format, decimals, negative sign,
		// bold, wrap, units. A null units value is stored as "None".
		Object[] crmConfigArr = new Object[7];
		crmConfigArr[0] = csvDateFrmt;
		crmConfigArr[1] = dispDateFrmt;
		crmConfigArr[2] = decimalPlaces;
		crmConfigArr[3] = showNegSign;
		crmConfigArr[4] = false; // bold
		crmConfigArr[5] = true; // font wrap
		crmConfigArr[6] = (units == null) ? "None" : units;
		return crmConfigArr;
	}
	
	/**
	 * This method handles the exceptions by changing the status and calling error mail method
	 * 
	 * @param req
	 * @param ex
	 * @throws Exception
	 */
	private void handleException(ZDBRequest req, Exception ex) throws Exception{
		int runStatus = 2;
		String errorReport = "-No Error-";
		if (ex instanceof ZDBException)
		{
			ZDBException zdbEx = (ZDBException) ex;
			if (zdbEx.isInstanceOf(ZDBExportErrorCodes.DATA_EMPTY))
			{
				runStatus = 1; // this is changed from failure to success
			} else if (zdbEx.isInstanceOf(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_ROWCOUNT))
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.rowcount_exceed");// "Rowcount exceeded for the user plan";
			} else if (zdbEx.isInstanceOf(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT))
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.source_deleted");// "Source Deleted" ;
			} else if (zdbEx.isInstanceOf(SNAPSHOT_COLUMNS_IN_COLUMN_SHELF))
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.pivot_cols");// "Pivot table has columns added";
			} else if (zdbEx.isInstanceOf(SNAPSHOT_EXPORT_FAILED))
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.export_failed");//"Export failed due to unexpected error, contact support for details.";
			} else if (zdbEx.isInstanceOf(SNAPSHOT_ANOTHER_RUN_INPROGRESS))
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.another_run_inprogress");// "Another instance is in progress";
			} else
			{
				errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.unexp_err");//"Unexpected error occured";
			}
		} else
		{
			errorReport = I18NAPI.getValForRequest(req,"zrpt.common.snapshot.errorrep.unexp_err");//"Unexpected error occured";
		}
		// The failure count grows only when the run status is 2. A DATA_EMPTY outcome becomes
		// status 1 above, so an empty source never counts toward disabling the schedule.
		int newFailureCount = (runStatus == 2) ? getFailureCount() + 1 : getFailureCount(); 
		
		ZRSnapshotUtil.updRunStatusAndLastExeTime(snapshotId, runStatus, startTime, newFailureCount);
		
		ZRSnapshotUtil.insSnapshotAudit(snapshotId, runStatus, 0, 0, errorReport, startTime, System.currentTimeMillis());
		
		// Once the failure count reaches the configured maximum, the execution schedule is
		// switched off. It stays off until changeSchStatus(true) or addSnapshotSch turns it on
		// again.
		if(newFailureCount >= ZRSnapshotUtil.getMaxFailureCount(req)){
			changeSchStatus(false);
		}
		// This is called for every outcome. sendFailureMailToUser itself returns without mailing
		// for SNAPSHOT_ANOTHER_RUN_INPROGRESS and DATA_EMPTY.
		sendFailureMailToUser(req, ex);
		RequestLogUtil.logException(req, ex, true);
	}

	/**
	 * This method sends the successful mail to the user on creation of snapshot
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void sendCreationSuccessMail(ZDBRequest req) throws Exception
	{
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		String targetObjURL = ZRSnapshotUtil.getDBObjURL(req, dbId, targetObjId);
		// The success mail goes to the object owner, while the failure mails go to the request's
		// email id.
		String emailId = ZDBZIDUtil.getEmailIdFromZUID((Long) snapshotDets[16]); // object owner emailId

		ConnectorUtil.sendMailForIntegUsers("SNAPSHOT_SUCCESS_MAIL", emailId, req, "", ZDBDomainAPI.getProductName(req), getSnapshotDispName(), dbConfig.getDBName(), targetObjURL,
				ZRSnapshotUtil.getHelpLink(req), ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req));
	}

	/**
	 * This method sends the failure mail to the user on failure of the snapshot run
	 * 
	 * @param req
	 * @param ex
	 * @throws Exception
	 */
	public void sendFailureMailToUser(ZDBRequest req, Exception ex) throws Exception
	{
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		String dateString = ConnectorUtil.getTimeInStr(System.currentTimeMillis());

		if (ex instanceof ZDBException && (((ZDBException) ex).isInstanceOf(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_ROWCOUNT) || ((ZDBException) ex).isInstanceOf(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT)
				||((ZDBException) ex).isInstanceOf(SNAPSHOT_EXPORT_FAILED) || ((ZDBException) ex).isInstanceOf(SNAPSHOT_ANOTHER_RUN_INPROGRESS) || ((ZDBException) ex).isInstanceOf(ZDBExportErrorCodes.DATA_EMPTY)))
		{
			if (((ZDBException) ex).isInstanceOf(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_ROWCOUNT))
			{
				ZDBException rowContEx = (ZDBException) ex;
				// The row limit for the mail is the first replacement value of the row-count
				// exception.
				Long rowLimit = (Long) rowContEx.valsToReplace[0];
				ConnectorUtil.sendMailForIntegUsers("SNAPSHOT_ROWCOUNT_EXCEEDED_MAIL", req.getEmailId(), req, "", ZDBDomainAPI.getProductName(req), getSnapshotDispName(),
						dbConfig.getDBName(), ZDBCacheAPI.getConfig(srcObjId, req).getDisplayName(), dateString, rowLimit, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req));
			} else if (((ZDBException) ex).isInstanceOf(SNAPSHOT_EXPORT_FAILED))
			{
				ConnectorUtil.sendMailForIntegUsers("SNAPSHOT_EXPORT_FAILURE_MAIL", req.getEmailId(), req, "", ZDBDomainAPI.getProductName(req), getSnapshotDispName(), dbConfig.getDBName(), ZDBCacheAPI
						.getConfig(srcObjId, req).getDisplayName(), dateString, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req));
			}else if (((ZDBException) ex).isInstanceOf(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT))
			{
				// With the source deleted, the execution schedule is removed so no further runs
				// fail the same way.
				removeSnapshotSch();
				ConnectorUtil.sendMailForIntegUsers("SNAPSHOT_VIEW_NOT_PRESENT_MAIL", req.getEmailId(), req, "", ZDBDomainAPI.getProductName(req), getSnapshotDispName(), dbConfig.getDBName(),
						"", dateString, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req));
			} else if (((ZDBException) ex).isInstanceOf(SNAPSHOT_ANOTHER_RUN_INPROGRESS))
			{
				// No mail is sent for an overlapping run or for empty data.
				return;
			} else if (((ZDBException) ex).isInstanceOf(ZDBExportErrorCodes.DATA_EMPTY))
			{
				return;
			}
		} else
		{
			ConnectorUtil.sendMailForIntegUsers("SNAPSHOT_EXE_FAILURE_MAIL", req.getEmailId(), req, "", ZDBDomainAPI.getProductName(req), getSnapshotDispName(), dbConfig.getDBName(), ZDBCacheAPI.getConfig(
					srcObjId, req).getDisplayName(), dateString, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req));
		}
	}
}
