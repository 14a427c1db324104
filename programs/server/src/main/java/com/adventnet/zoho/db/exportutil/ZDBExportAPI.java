package com.adventnet.zoho.db.exportutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.ZDBImageUploadController;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.CleanableDataSetIterator;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAMetaTypes;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.sheet.ZDBAnalysisGrid;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the constant interfaces only to use their constants unqualified, such as DATA_EMPTY,
 * which the core CSV export throws when CANCELMAILONNODATA is set and no rows were counted.
 */
public class ZDBExportAPI implements SQLQueryColConstants, ZDBMetaDataConstants, ZDBReportAPIConstants, ZDBExportErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(ZDBExportAPI.class.getName());
	/**
	 * Suffix counter for download file names, shared by all requests in the JVM; it is only
	 * incremented under the class lock and wraps to negative values on int overflow.
	 */
	private static volatile int counter = 0;

	/**
	 * Writes the complete database description as XML to a file under the conf directory of
	 * server.dir, named after the database; backslashes in server.dir become forward slashes so
	 * the joined path uses one separator style.
	 */
	public static void storeDBAsXML(Long dbId, HttpServletRequest request) throws Exception{
		DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabase(dbId, new ZDBRequestHttpImpl(request));
		String sysdir = AppResources.getProperty("server.dir").replace("\\","/");
		String fileName = (String) dao.getFirstRow("ZDBDatabase").get("NAME");
		// \W matches any character other than a letter, digit or underscore, so "Sales Q1-2"
		// becomes "Sales_Q1_2"; different names can therefore map to the same file.
		fileName = fileName.replaceAll("\\W", "_");
		fileName = sysdir+"/conf/ZohoUserDB/"+fileName+".xml";
		ZDBFileUtil.writeStringAsFile(fileName,ZDBGeneralUtil.getDOAsString(dao,false, null));
	}

	/**
	 * Streams a zipped backup of the database to the HTTP response. The permission check runs
	 * before any header or byte is written, so a refused caller gets the exception instead of a
	 * partial download.
	 */
	public static void storeDBAsXML(Long dbId, HttpServletRequest request, HttpServletResponse resp, boolean onlyDBAndCurrentOwner,  boolean copyConnectors, String password) throws Exception{

        ZDBRequest req = new ZDBRequestHttpImpl(request);
        if (!ZDBSecurityAPI.isZDBAdminUser() && !ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() },null);
        }

		// Headers are set before the response output stream is fetched and written, because a
		// servlet response can no longer change its headers once the body is committed.
		resp.setContentType("application/x-zip-compressed");
		Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId, req);
		String name = (String) dbDetails[1];
		name = ZDBExportUtil.convertToFileNameFriendly(name);
		// The class lock makes reading and incrementing counter one step, so two downloads started
		// together get different suffixes, e.g. "Sales_4.zip" and "Sales_5.zip"; volatile alone
		// would not make the ++ atomic.
		synchronized(ZDBExportAPI.class){
			name = name + "_"+counter++ + ".zip";
		}
		resp.setHeader("Content-Disposition","attachement;filename=\""+name+"\"");
        // Asks browsers that honour this header to save the file instead of opening it in place.
        resp.setHeader("X-Download-Options","noopen");

		// WITHDATA decides whether table rows are exported; the data dictionary and the referenced
		// DFS files are written either way, and isDCMvment is always false on this path.
		Boolean expDBWithData = req.getRequiredBooleanParam("WITHDATA");
		backupCompleteDatabaseWithoutFormat(dbId, resp.getOutputStream(),req, expDBWithData, onlyDBAndCurrentOwner, copyConnectors, password, false);
	}

	/**
	 * Writes a zip straight into os: one CSV entry per table listed by ZDBListTablesInDB, each
	 * produced from a fully populated grid, followed by the data-dictionary entry.
	 */
	public static void backupCompleteDatabase(Long dbId, OutputStream os, HttpServletRequest request) throws Exception {

		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);

		DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabase(dbId, req);

		ZipOutputStream zos = new ZipOutputStream(os);

		String sql = SQLQueryAPI.getSQLString("ZDBListTablesInDB", new Object[][]{{"DBID", dbId}});
		List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, null);
		backupTablesInDatabase(tables, zos, req);

		// The data dictionary is added last, after every table entry has been written and closed.
		zos.putNextEntry(new ZipEntry("___ZDBDATADICTIONARY.xml"));
		zos.write(ZDBGeneralUtil.getDOAsString(dao, false, null).getBytes("UTF-8"));
		zos.closeEntry();

		// finish writes the zip's central directory without closing os, so the caller keeps
		// ownership of the stream and must close it.
		zos.finish();
	}

    /**
     * Builds the backup in a temporary export directory and only then zips that directory into os,
     * encrypted when a non-empty password is given. Steps run in this order: table CSV files (only
     * when expDBWithData), referenced DFS files, then the data-dictionary XML.
     */
    public static void backupCompleteDatabaseWithoutFormat(Long dbId, OutputStream os, ZDBRequest request, boolean expDBWithData, boolean onlyDBAndCurrentOwner, boolean copyConnectors, String password, boolean isDCMvment) throws Exception {

		// The metadata is fetched before the export directory exists, so a failure here leaves
		// nothing on disk to clean up.
		DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabaseForXML(dbId, request, onlyDBAndCurrentOwner, copyConnectors, isDCMvment);

		File expDBDir = ZDBExportUtil.createExportDBDir(dbId);
		try{
			if(expDBWithData) {
				String sql = SQLQueryAPI.getSQLString("ZDBListTablesAloneInDB", new Object[][]{{"DBID", dbId}});
				List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, null);
				backupTablesInDatabaseWithoutFormat(tables, expDBDir, request);
			}

			writeDFSImagesInOutputStream(request,expDBDir,dao,dbId);

			File ddXMLFile = ZDBFileUtil.createNewFile(expDBDir.getAbsolutePath(), "___ZDBDATADICTIONARY.xml");
			ZDBGeneralUtil.writeDOAsFile(dao, false, null, ddXMLFile);

			// A null password and an empty password both produce a plain, unencrypted zip.
			if(password != null && password.length()!=0)
				ZDBFileUtil.exportZippedFolderWithPassword(os,expDBDir,password);
			else
				ZDBFileUtil.exportZippedFolder(os,expDBDir);
		}finally{
			// The temporary directory is removed whether zipping succeeded or any step above
			// threw.
			ZDBFileUtil.deleteDir(expDBDir);
		}
	}

    /**
     * Follows the same steps as backupCompleteDatabaseWithoutFormat; only the metadata fetch
     * differs, because it also takes copySchedulers and copyPermEntries.
     */
    public static void backupCompleteDatabaseWithoutFormatForQA(Long dbId, OutputStream os, ZDBRequest request, boolean expDBWithData, boolean onlyDBAndCurrentOwner, boolean copyConnectors, String password, boolean isDCMvment, boolean copySchedulers, boolean copyPermEntries) throws Exception {

    	
		DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabaseForXMLForQA(dbId, request, onlyDBAndCurrentOwner, copyConnectors, isDCMvment, copySchedulers, copyPermEntries);
		File expDBDir = ZDBExportUtil.createExportDBDir(dbId);
		try{
			if(expDBWithData) {
				String sql = SQLQueryAPI.getSQLString("ZDBListTablesAloneInDB", new Object[][]{{"DBID", dbId}});
				List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, null);
				backupTablesInDatabaseWithoutFormat(tables, expDBDir, request);
			}

			writeDFSImagesInOutputStream(request,expDBDir,dao,dbId);

			File ddXMLFile = ZDBFileUtil.createNewFile(expDBDir.getAbsolutePath(), "___ZDBDATADICTIONARY.xml");
			ZDBGeneralUtil.writeDOAsFile(dao, false, null, ddXMLFile);

			if(password != null && password.length()!=0)
				ZDBFileUtil.exportZippedFolderWithPassword(os,expDBDir,password);
			else
				ZDBFileUtil.exportZippedFolder(os,expDBDir);
		}finally{
			// Removes the temporary directory on success and on failure alike.
			ZDBFileUtil.deleteDir(expDBDir);
		}
	}
	
	/**
	 * Copies into exportDir every DFS file whose id is referenced from HTML content in the
	 * database metadata, naming each file after its id. Candidate ids are gathered from two HTML
	 * sources first; then the DFS config of all objects in the database is walked and only
	 * referenced ids are downloaded.
	 */
	public static void writeDFSImagesInOutputStream(ZDBRequest req, File exportDir,DataObject dao,Long dbId) throws Exception{

		List<Long> dfsIdsToDownload = new ArrayList<Long>();

		// The HTML is read from each ZRDHTMLContent row's column at index 2.
		Iterator<Row> dHTMLCntIter = dao.getRows("ZRDHTMLContent", (Row)null);
		while(dHTMLCntIter.hasNext()){
			Row dshConfig = dHTMLCntIter.next();
			String htmlContent = (String)(dshConfig.get(2));
			// ZDBImageUploadController.split cuts the HTML into pieces, and only odd positions (1,
			// 3, 5 ...) are treated as ids, so for pieces [a, b, c, d] only b and d are parsed.
			// Pieces that are not numbers are skipped silently.
			String[] content = ZDBImageUploadController.split(htmlContent);
			for(int i=0, j=content.length;i<j;i++){
				if(i%2 != 0){
					String dfsStr = content[i];
					try{
						Long dfsId = Long.parseLong(dfsStr);
						dfsIdsToDownload.add(dfsId);
					}catch(NumberFormatException nfe){}
				}
			}
		}

		// Only the ZDBDashboardConfig rows matched by this Criteria, which tests column 14 against
		// "HTML", are scanned; their HTML comes from column 15.
		Criteria cr = new Criteria(new Column("ZDBDashboardConfig", 14), "HTML", 0);
		Iterator<Row> dshCnfgIter = dao.getRows("ZDBDashboardConfig", cr);
		while(dshCnfgIter.hasNext()){
			Row dshConfig = dshCnfgIter.next();
			String htmlContent = (String)(dshConfig.get(15));
			String[] content = ZDBImageUploadController.split(htmlContent);
			for(int i=0, j=content.length;i<j;i++){
				if(i%2 != 0){
					String dfsStr = content[i];
					try{
						Long dfsId = Long.parseLong(dfsStr);
						dfsIdsToDownload.add(dfsId);
					}catch(NumberFormatException nfe){}
				}
			}
		}

		// Each config row supplies, in order, the DFS id, a user id, a block id, a file path and
		// two encryption flags, and they are handed to DFSUtil.readFromDFS as they are.
		List<Object[]> dfsFileConfigList =  DFSUtil.getDFSConfigForAllObjsInDB(dbId); 	 

		HashSet<Long> dfsIds = new HashSet<Long>();

		for(Object[] dfsConfig : dfsFileConfigList){
			Long dfsId = (Long)dfsConfig[0];

			// Skips ids that no HTML referenced and ids already written. dfsIds stops the same id
			// in several config rows from rewriting the same file. dfsIdsToDownload is a list, so
			// each lookup scans it.
			if(!dfsIdsToDownload.contains(dfsId) || dfsIds.contains(dfsId))
				continue;
			dfsIds.add(dfsId);

			Long zuId = (Long)dfsConfig[1];
			String blockId	= (String)dfsConfig[2];
			String filePath	= (String)dfsConfig[3];
			Boolean isEncrypted   = (Boolean)dfsConfig[4];
			Boolean isFileEncryption = (Boolean)dfsConfig[5];
			// The file name is the id plus the type DFSUtil derives from the path, e.g. id 42 with
			// type png gives "42.png".
			String fileName = dfsId+"."+DFSUtil.getFileType(filePath);
			
			FileOutputStream out = null;
			try{
				File fileToWrite = ZDBFileUtil.createNewFile(exportDir.getAbsolutePath(), fileName); 
				out = new FileOutputStream(fileToWrite);
				DFSUtil.readFromDFS(out, zuId, filePath, blockId, isEncrypted, isFileEncryption);
			}
			finally
			{
				// Closing is attempted even when the read fails. A close error is only logged, so
				// a read exception still propagates, and a close error on its own does not stop
				// the export.
				try
				{
					if(out != null)
					{
						out.close();
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
		}
	}

	/**
	 * Writes one CSV entry per table into zos through a single shared writer. Each entry needs
	 * this order: open the entry, write, flush the buffered writer, close the entry; otherwise
	 * buffered characters would land in the next entry or be lost. The writer is never closed,
	 * because closing it would close zos.
	 */
	public static void backupTablesInDatabase(List<Object[]> tables,ZipOutputStream zos, ZDBRequestHttpImpl req) throws Exception {
		// OutputStreamWriter without a charset encodes the CSV text in the platform default
		// encoding.
		Writer out = new BufferedWriter(new OutputStreamWriter(zos));
		for (int i=0,j=tables.size(); i<j; i++) {
			Long viewId = (Long) tables.get(i)[0];
			String name = (String) tables.get(i)[1];
			// The entry name is the file-name-friendly table name plus ".csv"; ZipOutputStream
			// rejects a repeated entry name with a ZipException.
			name = ZDBExportUtil.convertToFileNameFriendly(name);
			name = name + ".csv";
			zos.putNextEntry(new ZipEntry(name));
			exportTableAsCSV(viewId, req.request, out);
			out.flush();
			zos.closeEntry();
		}
	}

	/**
	 * Writes each table's raw rows as CSV files into exportDir. Each list row holds the view id,
	 * the table name and the owner user id at positions 0, 1 and 2. The first failing table stops
	 * the loop, and its exception reaches the caller.
	 */
	public static void backupTablesInDatabaseWithoutFormat(List<Object[]> tables,File exportDir, ZDBRequest req) throws Exception {
		for (int i=0,j=tables.size(); i<j; i++) {
			try{
				Long viewId = (Long) tables.get(i)[0];
				String name = (String) tables.get(i)[1];
				name = ZDBExportUtil.convertToFileNameFriendly(name);
				Long dbOwnerZuId = (Long) tables.get(i)[2];
				boolean useSlave = ZDBUtil.IS_ONPREMISE_BUILD ? false : Boolean.valueOf(ZDBGlobalSettings.get("use.backup.slave", "true"));
				useSlave = false;
				// The rows-per-batch limit comes from global settings, default 300000, and is read
				// again for each table; a non-integer setting makes parseInt throw and aborts the
				// backup.
				int batchLimit = Integer.parseInt(ZDBGlobalSettings.get("zrpt.export.db.batchlimit", "300000"));
				exportRawDataOfViewAsCSV(viewId, req, exportDir.getCanonicalPath(), name, dbOwnerZuId, useSlave, true,batchLimit);
			}catch(Exception ex){
				throw ex;
			}
		}
	}

	/**
	 * Writes each query table's SQL text to "<friendly name>.sql" in dirName and returns how many
	 * queries were listed; exportRawDataofDBToDFS uses that count to decide whether to zip and
	 * upload the directory.
	 */
	public static int backupQueryTablesInDatabase(Long dbId, String dirName, ZDBRequest request) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBListQueriesInQueryTablesInDB", new Object[][]{{"DBID", dbId}});
		List<Object[]> queries = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i=0,j=queries.size(); i<j; i++) {
			Writer out = null;
			try{
				String name = (String) queries.get(i)[0];
				String query = (String) queries.get(i)[1];
				name = ZDBExportUtil.convertToFileNameFriendly(name);
				name = name + ".sql";

				String fileNameWithAbsPath = dirName+File.separator+name;
				// createNewFile does nothing when the file already exists and FileWriter then
				// truncates it, so two queries whose friendly names match leave only the later
				// query's text. FileWriter writes in the platform default charset.
				File file = new File(fileNameWithAbsPath);
				file.createNewFile();
				out = new BufferedWriter(new FileWriter(file));
				out.write(query);
				out.flush();
			}
			finally
			{
				// The writer is closed per query in finally; a close failure is logged and the
				// loop goes on with the next query.
				if(out != null)
				{
					try
					{
						out.close();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
					}
				}
			}
		}
		// Returns the number of queries listed, not files written; an exception above leaves the
		// method before this point.
		return queries.size();
	}

	/**
	 * Exports one table as CSV from a fully loaded grid, using the default options, which include
	 * row-id columns.
	 */
	public static void exportTableAsCSV(Long viewId, HttpServletRequest request, Writer pw) throws Exception{
		ZDBGrid grid = getGrid(viewId, request);
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		HashMap<Object, String> conf = getDefaultConfig(req);
		exportViewAsCSV(pw, grid, conf, req);
	}

	/**
	 * Builds a table grid for the view and loads its data before returning. The index is set
	 * before populateDataModel so that loading uses it. Callers read realStartIndex, realEndIndex
	 * and tableData from the result.
	 */
	public static ZDBGrid getGrid(Long viewId, HttpServletRequest request) throws Exception{
		
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		ZDBGridRequest gridReq = new ZDBGridRequest(req, null);
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, gridReq);
		ZDBGrid grid = new ZDBTableGrid("dg", "11", vc, gridReq);
		ZDBGridAPI.setGeneralGridParams(grid, gridReq);
		grid.setIndex(-1,-1);
		grid.populateDataModel(false);
		return grid;
	}

	/**
	 * Returns a fresh map on every call, so callers may change it freely. Options: comma fields,
	 * newline rows, double-quote qualifier, header on, hidden and row-id columns on,
	 * filter-criteria and drill-flow preambles off. Both date kinds use a pattern of weekday
	 * abbreviation, day, month abbreviation, two-digit year and 24-hour time. The request argument
	 * is not read.
	 */
	public static HashMap<Object,String> getDefaultConfig(ZDBRequest request){
		HashMap<Object,String> conf = new HashMap<>();
		conf.put("FDELIM", ",");
		conf.put("RDELIM", "\n");
		conf.put("QUALIFIER", "\"");
		conf.put("HEADER", "true");
		conf.put("HIDDEN", "true");
		conf.put("ROWIDS", "true");
		conf.put("SHOWUFCR", "false");
		conf.put("SHOWDRILLFLOW", "false");
		conf.put(ZDBUserDefinedTypeAPI.DATE, "EEE, dd MMM yy HH:mm:ss");
		conf.put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, "EEE, dd MMM yy HH:mm:ss");
		
		return conf;
	}

	/**
	 * Same options as getDefaultConfig except that ROWIDS is false, so isValidColumn leaves out
	 * row-id columns; each call returns a new map.
	 */
	public static HashMap<Object,String> getDefinedConfig(){
		HashMap<Object,String> conf = new HashMap<>();
		conf.put("FDELIM", ",");
		conf.put("RDELIM", "\n");
		conf.put("QUALIFIER", "\"");
		conf.put("HEADER", "true");
		conf.put("HIDDEN", "true");
		conf.put("ROWIDS", "false");
		conf.put("SHOWUFCR", "false");
		conf.put("SHOWDRILLFLOW", "false");
		conf.put(ZDBUserDefinedTypeAPI.DATE, "EEE, dd MMM yy HH:mm:ss");
		conf.put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, "EEE, dd MMM yy HH:mm:ss");
		
		return conf;
	}

	/**
	 * Converts the grid's realStartIndex, which counts from 1, to a 0-based start (1 becomes 0)
	 * and passes realEndIndex unchanged. Columns come from the view config's user-shared columns
	 * for this request. The output is plain CSV, not the XLS variant.
	 */
	public static void exportViewAsCSV(Writer pw, ZDBGrid grid, HashMap<Object,String> conf, ZDBRequest req) throws Exception{
		int startIndex = grid.realStartIndex-1;
		int endIndex = grid.realEndIndex;
		ArrayList<Object[]> userSharedCols = grid.vc.getUserViewCols(req);
		exportViewAsCSV(pw, userSharedCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, conf, false, grid);
	}

	/**
	 * Without a grid, includePiiForSplCase returns false, so PII columns are included only when
	 * conf has PIICOL set to "true". No header levels or frozen-column blanks are printed.
	 */
	public static void exportViewAsCSV(Writer pw, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object,String> conf) throws Exception{
		exportViewAsCSV(pw, viewCols, null, -1, startIndex, endIndex, tableData, conf,false);
	}

	/**
	 * Streams the stored DFS export files of a database, or of one object when objId is given,
	 * into a zip written to out. Each row becomes an entry named by joining its columns 4 and 5,
	 * and its columns 0, 1, 2, 3 and 6 are passed to readFromDFS in that order.
	 */
	public static void exportDataFromDFSforDBID(Long dbId, Long objId,OutputStream out) throws Exception
	{
		String dfsFilesQuery;
		if(objId != null){
			dfsFilesQuery =SQLQueryAPI.getSQLString("ZRGetTablesForExportRawDataForObjID", new Object[][]{{"DBID", dbId},{"OBJID", objId}});
		}else{
			dfsFilesQuery = SQLQueryAPI.getSQLString("ZRGetTablesForExportRawData", new Object[][]{{"DBID", dbId}});
		}
		ArrayList<Object[]> fileDetails = SQLQueryAPI.getAsListOfArray(dfsFilesQuery, null);		
		ZipOutputStream zos = null;		
		try
		{
			zos = new ZipOutputStream(out);
			for(int i=0;i<fileDetails.size();i++)
			{
				try
				{
					ZipEntry file = new ZipEntry(((String)fileDetails.get(i)[4])+fileDetails.get(i)[5].toString());
					zos.putNextEntry(file); 
					DFSUtil.readFromDFS(zos, (Long)fileDetails.get(i)[0], (String)fileDetails.get(i)[1], (String)fileDetails.get(i)[2], (Boolean)fileDetails.get(i)[3], (Boolean)fileDetails.get(i)[6], Boolean.TRUE);
					zos.flush();
				}
				finally
				{
					// The entry is closed even when the read fails, before the exception leaves
					// the loop.
					zos.closeEntry();					
				}
			}
		}
		finally
		{
			// close, unlike finish, also closes out, so the caller cannot write to that stream
			// after this returns.
			if(zos != null)
			{
				zos.close();				
			}
		}
	}

	/**
	 * Task details for the backup scheduler: the task name, the task class and the EXPORTALL_DBID
	 * key; addSchdeuleForDB hands them to updateSchedule.
	 */
	public static final String EXPORTALL_DBID = "EXPORTALL_DBID";
	public static final String[] EXPORTALL_SCHEDULE_TASK_DETAILS = new String[]{"ZDBBackupScheduleTask", "com.adventnet.zoho.db.backup.ZDBBackupScheduleTask", EXPORTALL_DBID};

	/**
	 * Prefixes for per-database DFS keys; the database id is appended, e.g. id 12 gives
	 * "EXPORT_ALL_DATA_QUERIES_12".
	 */
	public static final String EXPORT_ALL_DATA_QUERIES = "EXPORT_ALL_DATA_QUERIES_";
	public static final String EXPORT_ALL_DATA_DB_BY_BACKUP = "EXPORT_ALL_DATA_DB_BY_BACKUP_";
	public static final String EXPORTTYPE = "EXPORTTYPE";

	public static final String TYPE_EXPORT_NONE = "TYPE_EXPORT_NONE";

	
	public static final String TYPE_EXPORT_DFS = "TYPE_EXPORT_DFS";
	
	
	public static final String TYPE_EXPORT_BACKUP = "TYPE_EXPORT_BACKUP";

	/**
	 * Link parts joined by the link builders, e.g. the export path followed by
	 * "DBID=5&OBJID=7&FILENUMBER=1" for file 1 of object 7 in database 5.
	 */
	public static final String EXPORT_URL = "/ExportAllData.fexp?";
	public static final String BACKUP_URL = "/BackupExport.bkpexp?";
	public static final String DBID_PARAM = "DBID=";
	public static final String OBJID_PARAM = "&OBJID=";
	public static final String FILENUMBER_PARAM = "&FILENUMBER=";
	public static final String FILETYPE_PARAM = "&FILETYPE=";

	/**
	 * Values stored under EXPORT_TYPE_DB_PROP by updateExportTypeForDB and read back by
	 * getExportTypeOfDB, which treats a missing value as EXPORTTYPE_NONE.
	 */
	public static final int EXPORTTYPE_NONE = 0;
	public static final int EXPORTTYPE_BACKUP = 1;
	public static final int EXPORTTYPE_DFS = 2;
	
	public static final String EXPORT_TYPE_DB_PROP = "export.type.of.export.all.data.for.db";

	/**
	 * Fixed DFS key for the miscellaneous-files archive; unlike the two keys below, it carries no
	 * database id.
	 */
	public static String getStringForEADDFSFiles()
	{
		return "EXPORT_ALL_DATA_DFSFILES";
	}

	/**
	 * dbId must not be null, or toString throws.
	 */
	public static String getStringForEADAllQueries(Long dbId)
	{
		return EXPORT_ALL_DATA_QUERIES + dbId.toString();
	}

	public static String getStringForEADForDBByBackup(Long dbId){
		return EXPORT_ALL_DATA_DB_BY_BACKUP + dbId.toString();
	}

	/**
	 * Uploads file under the backup key of dbId for the owner in the given org; a null zsoId
	 * throws on toString before anything is written.
	 */
	public static void storeExportedDataInDFS(File file, Long dbId,Long dbOwnerId, Long zsoId, String fileSuffix) throws Exception{
		DFSUtil.writeForUsersInNamespace(file, getStringForEADForDBByBackup(dbId),fileSuffix,dbOwnerId,zsoId.toString());
	}

	/**
	 * Stores the export type as a database property. The SQL string is built up front and executed
	 * only inside the callback passed to invokeInNewTransaction, through an adapter for dbId,
	 * which the callback captures.
	 */
	public static void updateExportTypeForDB(Long dbId, int exportType) throws Exception
	{
		final String exportTypeUpdateQry = SQLQueryAPI.getSQLString("ZDBDBPropsAdd", new Object[][]{{"DBID", dbId},{"VALUE", exportType}, {"KEY", EXPORT_TYPE_DB_PROP}});	
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				SQLQueryAPI.executeUpdate(exportTypeUpdateQry, new RptSQLAdapter(dbId));
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}

	/**
	 * Registers or updates the scheduler entry named schedulerName for the database, with the
	 * backup task details, from inside a callback passed to invokeInNewTransaction.
	 */
	public static void addSchdeuleForDB(final String dbId, final Long zuId, final String schedulerName) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				APIFactoryProvider.getSchedulerUtil().updateSchedule(dbId, schedulerName, EXPORTALL_SCHEDULE_TASK_DETAILS, zuId);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}

	
	/**
	 * Builds a JSON map of download links for every database of the user, grouped by export type.
	 * TYPE_EXPORT_NONE maps a db id to "". TYPE_EXPORT_BACKUP maps a db id to one export link.
	 * TYPE_EXPORT_DFS maps a db id to an object of object id to link array, plus a "QUERY" link
	 * when a queries archive exists.
	 */
	public static JSONObject getExportLinksAsJsonObject(Long zuId, ZDBRequest req) throws Exception{

		
		JSONObject jobj = new JSONObject();
		jobj.put(TYPE_EXPORT_NONE, new JSONObject());
		jobj.put(TYPE_EXPORT_BACKUP, new JSONObject());
		jobj.put(TYPE_EXPORT_DFS, new JSONObject());
		
		String dbIdsQuery = SQLQueryAPI.getSQLString("ZDBGetDBIDSForTheUser", new Object[][]{{"ZUID", zuId},{"SERVICELIST",ZDBMetaDataAPI.integServiceList()}});
		
		// The database ids are read through an adapter for the user's org.
		ArrayList dbIds = SQLQueryAPI.getAsList(dbIdsQuery, 1, new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()));

		String exportUrl = req.getDomainMap().getServerURL(req) + EXPORT_URL;

		for(int i=0;i<dbIds.size();i++){
			Long dbId = (Long)dbIds.get(i);
			Integer exportType = getExportTypeOfDB(dbId);
			// exportType is an Integer and the constant is autoboxed, so equals compares values; a
			// type other than the three known ones adds no entry.
			if(exportType.equals(EXPORTTYPE_NONE)){
				((JSONObject)jobj.get(TYPE_EXPORT_NONE)).put(dbId.toString(), "");
			}else if(exportType.equals(EXPORTTYPE_BACKUP)){
				((JSONObject)jobj.get(TYPE_EXPORT_BACKUP)).put(dbId.toString(), exportUrl+DBID_PARAM+dbId);
			}else if(exportType.equals(EXPORTTYPE_DFS)) {
				// One array per object id collects a link for each file number; rows for object 7
				// with file numbers 1 and 2 give the array under "7" two links.
				JSONObject objects = new JSONObject();
				String dfsFilesQuery = SQLQueryAPI.getSQLString("ZRGetTablesForExportRawData", new Object[][]{{"DBID", dbId}});
				ArrayList<Object[]> fileDetails = SQLQueryAPI.getAsListOfArray(dfsFilesQuery, null);		
				for(int j=0;j<fileDetails.size();j++){
					// The object id and file number come from row positions 7 and 5; the cast
					// expects the file number column to be read as an Integer.
					Long objId = (Long)fileDetails.get(j)[7];
					Integer fileNumber = (Integer)fileDetails.get(j)[5];
					if(!objects.has(objId.toString())){
						objects.put(objId.toString(), new JSONArray());
					}
					((JSONArray)objects.get(objId.toString())).put(exportUrl+DBID_PARAM+dbId+OBJID_PARAM+objId+FILENUMBER_PARAM+fileNumber);
				}
				((JSONObject)jobj.get(TYPE_EXPORT_DFS)).put(dbId.toString(), objects);

				// objects was already put into the result above, so a QUERY link added to it here
				// still appears in the returned JSON.
				String dfsDetailsQry = SQLQueryAPI.getSQLString("ZRGetDetailsForExportFromBackupOfDB", new Object[][]{{"KEY", getStringForEADAllQueries(dbId)}});
				Object[] dfsDetails = SQLQueryAPI.getFirstResultAsArray(dfsDetailsQry,new RptSQLAdapter(dbId));
				if(dfsDetails != null){
					objects.put("QUERY", exportUrl+DBID_PARAM+dbId+FILETYPE_PARAM+"QUERY");
				}
			}
		}
		return jobj;
	}

	/**
	 * All link text is built by the ZRExportAllDataLinksGeneration SQL from the substituted server
	 * URL, parameter pieces, property key, type values and DFS key prefixes; the result set comes
	 * back as an HTML table.
	 */
	public static String getExportAllDataAsHtml(ZDBRequest req, Long zuId) throws Exception
	{	

		String exportUrl = req.getDomainMap().getServerURL(req) + EXPORT_URL;
		String linkFetchQuery = SQLQueryAPI.getSQLString("ZRExportAllDataLinksGeneration", new Object[][]{ {"SERVERURL", exportUrl}, {"DBIDSTR", DBID_PARAM},{"OBJIDSTR", OBJID_PARAM},{"FILENUMBERSTR", FILENUMBER_PARAM},{"FILETYPESTR", FILETYPE_PARAM},{"ZUID", zuId},{"PROPKEY", EXPORT_TYPE_DB_PROP},{"EXPORTTYPE_BACKUP", EXPORTTYPE_BACKUP},{"EXPORTTYPE_DFS", EXPORTTYPE_DFS},{"EADDFSFILESKEY", getStringForEADDFSFiles()},{"EXPORT_ALL_DATA_QUERIES", EXPORT_ALL_DATA_QUERIES},{"EXPORT_ALL_DATA_DB_BY_BACKUP", EXPORT_ALL_DATA_DB_BY_BACKUP}});
		return SQLQueryAPI.getResultAsHtmlTable(linkFetchQuery, new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()),1);
	}

	/**
	 * Like getExportAllDataAsHtml, but for the backup data files of one object, with links built
	 * on BACKUP_URL.
	 */
	public static String getBackupDataFilesExportLinks(ZDBRequest req, Long dbId, Long objID) throws Exception{

		String exportUrl = req.getDomainMap().getServerURL(req) + BACKUP_URL;
		String linkFetchQuery = SQLQueryAPI.getSQLString("ZRGetBackupDataFileLinks", new Object[][]{{"SERVERURL", exportUrl}, {"DBIDSTR", DBID_PARAM}, {"OBJIDSTR", OBJID_PARAM}, {"FILENUMBERSTR", FILENUMBER_PARAM}, {"DBID", dbId}, {"OBJID", objID}});
		return SQLQueryAPI.getResultAsHtmlTable(linkFetchQuery, new RptSQLAdapter(dbId));
	}

	/**
	 * Zips into out every DFS file listed for the user found at position 4 of the database
	 * details, naming each entry by joining the row's columns 0 and 5. The stream is finished, not
	 * closed, so out stays open.
	 */
	public static void getDFSFilesOFUserAsZip(OutputStream out, Long dbId, ZDBRequest req) throws Exception
	{
		Object[] dbDet = ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();		
		ArrayList<Object[]> dfsFiles = getDFSFilesForEADForUser((Long)dbDet[4]);		
		ZipOutputStream zos = null;
		try
		{
			zos = new ZipOutputStream(out);
			for(int i=0;i<dfsFiles.size();i++)
			{
				// putNextEntry closes any entry still open, so only the last entry needs the
				// explicit closeEntry below.
				ZipEntry file = new ZipEntry(dfsFiles.get(i )[0].toString() + dfsFiles.get(i)[5].toString());
				zos.putNextEntry(file);		
				DFSUtil.readFromDFS(zos, (Long)dbDet[4], dfsFiles.get(i)[2].toString(), dfsFiles.get(i)[1].toString(), (Boolean)dfsFiles.get(i)[3], (Boolean)dfsFiles.get(i)[4], Boolean.TRUE);
			}
		}
		finally
		{
			zos.closeEntry();
			zos.finish();
		}
	}

	/**
	 * Runs the listing query for the user through an adapter for the user's org id.
	 */
	public static ArrayList<Object[]> getDFSFilesForEADForUser(Long zuId) throws Exception 
	{
		return SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetDFSFilesOfUserForEAD", new Object[][]{{"ZUID", zuId}}),new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()));
	}

	/**
	 * Handles one database per call: the first id the query returns. When there is one, it records
	 * an export request and schedules a one-time task with a delay argument of 300000 ms (five
	 * minutes); when there is none, it exports the user's miscellaneous DFS files at once.
	 */
	public static void exportAllDataForUser(Long zuId) throws Exception
	{
		String dbIdsQuery = SQLQueryAPI.getSQLString("ZDBGetDBIDSForTheUserForExportAllData", new Object[][]{{"ZUID", zuId},{"SERVICELIST",ZDBMetaDataAPI.integServiceList()}});
		Object dbId = SQLQueryAPI.getFirstValue(dbIdsQuery,new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()));
		if(dbId != null){
			ZDBMetaDataAPI.insertExportRequestForDB(zuId, Long.parseLong(dbId.toString()));
			long millisecs = 300000;
			String schedulerName = APIFactoryProvider.getSchedulerUtil().getOneTimeSchedulerName(millisecs);
			addSchdeuleForDB(dbId.toString(),zuId, schedulerName);
		}else{
			exportMiscFilesOfUserToDFS(zuId);//Export Misc DFS files
		}
	}

	/**
	 * Exports every table of the database into DFS as CSV files, then archives the database's
	 * query-table SQL texts. It returns at once unless an export-all request row exists for the
	 * database; that row's id tags each table's files.
	 */
	public static void exportRawDataofDBToDFS(Long dbId, ZDBRequest req, Long dbOwnerId) throws Exception
	{
		Object[] exportDetails = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetExportAllDataReqDetailsForUser", new Object[][]{{"DBID", dbId}}),null);	
		if(exportDetails == null){
			return;
		}
		Long exportReqId = Long.parseLong(exportDetails[0].toString());
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerId);
		String sql = SQLQueryAPI.getSQLString("ZDBListTablesAloneInDBForExportAllData", new Object[][]{{"DBID", dbId}});
		List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i =0;i<tables.size();i++){
			// Each table goes through exportRawDataofViewToDFS as a live view, not a backup table,
			// with an adapter for the owner's org.
			exportRawDataofViewToDFS(dbId,(Long)tables.get(i)[0], req,dbOwnerId, zsoId,Boolean.FALSE,new RptSQLAdapter(zsoId.toString()),exportReqId);
		}
		// The work directory is BACKUP_FILE_DIR followed directly by "DB_<dbId>_<millis>" with no
		// separator inserted; the timestamp keeps repeated runs apart.
		String fileName = "DB_"+dbId+"_"+System.currentTimeMillis();
		ZDBFileUtil.createDirIfNotExists(ZDBBackupConstants.BACKUP_FILE_DIR);
		String dirName = ZDBBackupConstants.BACKUP_FILE_DIR + fileName;
		File dir = ZDBFileUtil.createDirIfNotExists(dirName);
		int queryTableCount = backupQueryTablesInDatabase(dbId,dirName,req);
		// Zips and uploads only when at least one query was listed; the directory is removed
		// either way, and the zip beside it is deleted after upload.
		if(queryTableCount > 0){
			File dfsFileForQueries = ZDBFileUtil.zipTheFilesExistInDir(dir,dirName+".zip",true);
			DFSUtil.writeForUsersInNamespace(dfsFileForQueries, getStringForEADAllQueries(dbId), "zip",dbOwnerId,zsoId.toString());
			dfsFileForQueries.delete();
		}
		ZDBFileUtil.deleteDir(dir);
	}

	/**
	 * Copies the user's listed DFS files into a temporary directory as "file1", "file2" ... plus
	 * each row's column 5, zips the directory, uploads the zip under the EXPORT_ALL_DATA_DFSFILES
	 * key, and deletes both. Nothing happens when the listing is empty.
	 */
	public static void exportMiscFilesOfUserToDFS(Long dbOwnerId) throws Exception
	{
		ArrayList<Object[]> dfsDetails = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetAllDFSFilesForExportAllData", new Object[][]{{"ZUID", dbOwnerId}}),new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

		if(dfsDetails.size() >0){
			String fileName = "Misc_Files_"+dbOwnerId+"_"+System.currentTimeMillis();
			ZDBFileUtil.createDirIfNotExists(ZDBBackupConstants.BACKUP_FILE_DIR);
			String dirName = ZDBBackupConstants.BACKUP_FILE_DIR + fileName;
			File dir = ZDBFileUtil.createDirIfNotExists(dirName);

			for(int i=0;i<dfsDetails.size();i++){
				OutputStream out = null;
				try{
					// The 1-based counter keeps names unique, e.g. the second row with column 5
					// ".png" becomes "file2.png".
					String fileNameWithAbsPath = dirName+File.separator+"file" + (i + 1) + dfsDetails.get(i)[5].toString();
					File file = new File(fileNameWithAbsPath);
					file.createNewFile();
					out = new FileOutputStream(file);
					// Row values pass through toString, so the query may return them as strings or
					// numbers; parseBoolean yields true only for "true" in any letter case and
					// false for anything else.
					DFSUtil.readFromDFS(out, Long.valueOf(Long.parseLong(dfsDetails.get(i)[0].toString())), dfsDetails.get(i)[1].toString(), dfsDetails.get(i)[2].toString(), Boolean.valueOf(Boolean.parseBoolean(dfsDetails.get(i)[3].toString())), Boolean.valueOf(Boolean.parseBoolean(dfsDetails.get(i)[4].toString())), false);

				}finally
				{
					try
					{
						if(out != null){
							out.close();
						}					
					}
					catch(Exception ex)
					{
						LOGGER.log(Level.SEVERE, "Stack trace:", ex);
					}
				}
			}

			File fileToUploadInDFS = ZDBFileUtil.zipTheFilesExistInDir(dir,dirName+".zip",true);
			// Uploaded for the user's org under a key without a database id, so there is one such
			// archive per user.
			DFSUtil.writeForUsersInNamespace(fileToUploadInDFS, getStringForEADDFSFiles(), "zip",dbOwnerId ,ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerId).toString());
			if(dir != null){
			ZDBFileUtil.deleteDir(dir);
			}
			fileToUploadInDFS.delete();	
		}
	}

	/**
	 * Holds the result set and the column to display name mapping while the raw data of a table
	 * is written to CSV files in batches.
	 */
	public static class RawDataExporter{
		/**
		 * The same exporter instance is passed to every writeForExportAllDataInNamespace call of
		 * one export, so this result set and the flags below carry from one file to the next.
		 */
		public ResultSet rs;
		/**
		 * Maps result column labels to display names, taken from the backup column details or from
		 * the view's query context.
		 */
		public Map<String, String> viewColsAndDispColMap;
		/**
		 * Starts false; the handler in exportRawDataofViewToDFS sets it true after the first file
		 * call, so every later call sees true.
		 */
		public boolean firstFileWritten;

		public RawDataExporter(ResultSet rs, Map<String, String> viewColsAndDispColMap, boolean firstFileWritten){
			this.rs = rs;
			this.viewColsAndDispColMap = viewColsAndDispColMap;
			this.firstFileWritten = firstFileWritten;
		}
	}

	/**Exports the data from the table and uploads it to DFS. 
	 * @param objID view id or backup table's id.
	 * @param isForDataBackupRestoration true if data is being exported from backup tables.
	 * @param req request object <br> 
	 * @throws Exception
	 */
	public static void exportRawDataofViewToDFS(long dbId, long objID, ZDBRequest req, Long dbOwnerId, Long zsoId, boolean isForDataBackupRestoration, Adapter connAdpt,Long backRestoreReqId) throws Exception{
		// Chooses the SQL and column map from one of two sources, then streams the result into
		// numbered CSV files in DFS.
		String sql = null;
		Map<String, String> viewColsAndDispColMap = null;
		// Backup restoration: column rows give name, display name, subtype and table name at
		// positions 0 to 3; the table name is taken from the first row.
		if(isForDataBackupRestoration){
			ArrayList<Object[]> columnDetails = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetColumnsDetailsForBackupRestore", new Object[][]{{"ID",objID}}),connAdpt);
			StringBuffer sb = new StringBuffer();
			viewColsAndDispColMap = new HashMap<String, String>();
			// A backup table with no columns has nothing to select, so the method logs and returns
			// without writing any file.
			if(columnDetails.size() <= 0){
				LOGGER.log(Level.INFO, "The requested backup table does not have any columns in it");
				return;
			}
			for(int i=0;i<columnDetails.size();i++){
				String columnName = (String)columnDetails.get(i)[0];
				Integer subType = Integer.parseInt(columnDetails.get(i)[2].toString());
				viewColsAndDispColMap.put(columnName, (String)columnDetails.get(i)[1]);
				String columnExpression = ZDBDataAPI.preProcessSelectCol(columnName, subType, Boolean.TRUE, ZAMetaTypes.DATE_AS_DATE.equals(subType));
				// Each column becomes "<expression> as `name`," and the trailing comma is cut
				// below; for columns a and b the list reads "exprA as `a`,exprB as `b`".
				sb.append(columnExpression).append(" as `").append(columnName).append("`,");
			}
			sql = SQLQueryAPI.getSQLString("ZDBFetchData_1", new Object[][]{{"COLLIST", sb.toString().substring(0, sb.toString().length()-1)},{"TABLENAME", (String)columnDetails.get(0)[3]}});
		}else{
			getDefinedConfig();
			// Live view: the SQL and the display-name map come from the view's query context; an
			// empty select clause means there are no columns to export and ends the method.
			ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
			String internalTableName = (String)vc.viewDet[0];
			SQLQueryContext qc = ZDBDataAPI.getSQLForView(internalTableName, vc, true, true, req);
			if(qc.getSelColClause().length() == 0){
				return;
			}
			sql = qc.getSQLQuery(null, false);
			viewColsAndDispColMap = qc.viewColsAndDispColMap;
		}

		final Map<String, String> finalViewColsMap = viewColsAndDispColMap; // final copy used by the handler below
		// Writes numbered files 1, 2, 3 ... for as long as each call reports rows left; the call
		// that returns false is the last, so calls returning true, true, false use file numbers 1
		// to 3.
		SQLQueryAPI.ResultSetHandler rsh = (rs, callBackData) -> {
			boolean rowsAvailableInRS = true;
			RawDataExporter rawDataExp = new RawDataExporter(rs, finalViewColsMap, false);
			int i = 1;
			do{
				rowsAvailableInRS = DFSUtil.writeForExportAllDataInNamespace(rawDataExp, "csv", dbId, dbOwnerId,objID,i, zsoId.toString(),backRestoreReqId, isForDataBackupRestoration);//Creating CSV file 					
				if(i == 1){
					rawDataExp.firstFileWritten = true;
				}
				i++;
			}while(rowsAvailableInRS);
			return null;
		};

		ArrayList<Long> list = new ArrayList<>();
		list.add(objID);
		// convNeeded is set only when the adapter is an RptSQLAdapter; any other adapter is used
		// as given.
		if(connAdpt instanceof RptSQLAdapter){
			((RptSQLAdapter)connAdpt).convNeeded = true;
		}
		SQLQueryAPI.executeQueryAndStreamResult(sql, rsh, null, connAdpt);
	}

	/**
	 * A missing property yields EXPORTTYPE_NONE; a stored value is parsed from its string form,
	 * and a non-numeric value throws NumberFormatException.
	 */
	public static Integer getExportTypeOfDB(Long dbId) throws Exception
	{
		String exportTypeQry = SQLQueryAPI.getSQLString("ZDBDBPropsPropValForKey", new Object[][]{{"DBID", dbId},{"PROPKEY", EXPORT_TYPE_DB_PROP}});
		Object exportType = SQLQueryAPI.getFirstValue(exportTypeQry, null);
		return (exportType == null) ? EXPORTTYPE_NONE : Integer.parseInt(exportType.toString());
	}

	/**
	 * Writes a view's raw rows as CSV files into directory under fileName through a CSVFileHandler
	 * with pagination and batchLimit, with display names as the header. Returns without writing
	 * when the view has no select columns.
	 */
	public static void exportRawDataOfViewAsCSV(long objId, ZDBRequest req, String directory,String fileName, Long dbOwnerZuId, boolean useSlave, boolean hasPagination, int batchLimit) throws Exception{

		getDefinedConfig();
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Object dbId = vc.viewDet[6];
		String internalTableName = (String)vc.viewDet[0];
		SQLQueryContext qc = ZDBDataAPI.getSQLForView(internalTableName, vc, true, true, req);

		if(qc.getSelColClause().length() == 0){
			return;
		}
		final String sql = qc.getSQLQuery(null, false);
		final Map<String, String> viewColdispColMap = qc.viewColsAndDispColMap;
		DefaultRSHandlers.CSVFileHandler rsh = new DefaultRSHandlers.CSVFileHandler(directory,fileName,true,hasPagination,batchLimit){
			// Replaces the header row: each result column label is looked up in the view's
			// display-name map, e.g. a label mapped to "Revenue" prints "Revenue". A label without
			// a mapping throws before any data row is written.
			public Object handleResultSetMetaData(ResultSetMetaData rsmd, Object callBackObj) throws Exception {
				int colCount = rsmd.getColumnCount();
				for(int i=1;i<=colCount;i++){
					String colName = rsmd.getColumnLabel(i);
					String dispColName = viewColdispColMap.get(colName);
					if(dispColName == null){
						throw new RuntimeException("DispColName shouldn't be null for colName : "+colName);
					}
					csvPrinter.print(dispColName);
				}
				csvPrinter.println();
				return null;
			}
		};
		ArrayList<Long> list = new ArrayList<>();
		list.add(objId);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerZuId);
		// A slave adapter is used only when useSlave is true and the build is not PG; otherwise
		// the query runs through an adapter for the owner's org. The one-element list names the
		// view for the slave lookup.
		Adapter connAdpt = (useSlave && !ZDBGeneralUtil.isPGBuild()) ? ZDBSQLSlaveQueryAPI.checkAndGetAdapterWithoutKillTime(list, dbOwnerZuId) : new RptSQLAdapter(zsoId.toString());
		if(connAdpt instanceof RptSQLAdapter){
			((RptSQLAdapter)connAdpt).convNeeded = true;
		}
		SQLQueryAPI.executeQueryAndStreamResult(sql, rsh, null, connAdpt);	
	}

    
	/**
	 * Loads all rows of the view into a data set model and writes them as CSV with
	 * getDefinedConfig options and no header levels; the start of -1 is clamped to 0 by the core
	 * exporter, and the end is the loaded row count.
	 */
	public static void exportViewAsCSVWithDefaultParams(Writer pw, long objId, ZDBRequest req) throws Exception{

       
		HashMap<Object,String> conf = getDefinedConfig();
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Object dbId = vc.viewDet[6];
		String internalTableName = (String)vc.viewDet[0];
		SQLQueryContext qc = ZDBDataAPI.getSQLForView(internalTableName, vc, req);
		String sql = qc.getSQLQuery(null, false);
		HashMap colFmtMap = vc.getColumnFormatMap((Long)vc.viewDet[5]);
		ZDBDataSetModel tdm = ZDBDataAPI.getDataForSQL(objId, sql, (Long) dbId,null, qc, vc.viewCols, -1, -1, false, true, false, colFmtMap, req, true);
		int endIndex = tdm.getRowCount();
		exportViewAsCSV(pw, vc.viewCols, -1, endIndex, tdm, conf);
	}
	
	/**
	 * Writes an audit-log view as CSV with limit as the end index, then flushes and closes out, so
	 * the caller cannot write to it afterwards.
	 */
	public static void exportViewAsCSVWithDefaultParamsAuditLogTable(long objId,Writer out,ZDBRequest req,int limit) throws Exception{

		HashMap<Object,String> conf = getDefinedConfig();
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId = (Long)vc.viewDet[6];
		String internalTableName = (String)vc.viewDet[0];
		// The attribute is set before getSQLForView so that the SQL built for this request sees
		// it.
		req.setAttribute("staticSortingForAuditLogExport", true);
		SQLQueryContext qc = ZDBDataAPI.getSQLForView(internalTableName, vc, req);		
		HashMap colFmtMap = vc.getColumnFormatMap((Long)vc.viewDet[5]);
		String sql = qc.getSQLQuery(null, false);
		ZDBDataSetModel tdm = ZDBDataAPI.getDataForSQL(objId, sql, dbId,null, qc, vc.viewCols, 1, 10, false, false, false, colFmtMap, req, false);
		exportViewAsCSV(out, vc.viewCols, -1, limit, tdm, conf);
		out.flush();
		out.close();
	}


	/**
	 * Builds a printer whose defaults are comma, double quote and '#'. FDELIM and QUALIFIER
	 * override only with their first character, so FDELIM "\t;" gives a tab delimiter; null or
	 * empty values keep the defaults. RDELIM is used whole as the line separator.
	 */
	public static CSVPrinter getCSVPrinter(Writer pw, HashMap<Object, String> conf)
	{		 
		CSVPrinter writer = new CSVPrinter(pw);
		writer.setNewLine((String)conf.get("RDELIM"));

		CSVStrategy strategy = new CSVStrategy(',', '"', '#'); //No I18N
		String fieldSeparator =(String) conf.get("FDELIM");
		if(fieldSeparator != null && fieldSeparator.length() != 0){
			strategy.setDelimiter(fieldSeparator.charAt(0));
		}

		String qualifier = (String)conf.get("QUALIFIER");
		if(qualifier != null && qualifier.length() != 0){
			strategy.setEncapsulator(qualifier.charAt(0));
		}
		writer.setStrategy(strategy);
		return writer;
	}

	/**
	 * Creates a printer as getCSVPrinter does, prints the header rows when HEADER is "true", and
	 * returns the printer so that data rows follow the headers. The streaming exporter calls this
	 * once per output file.
	 */
	public static CSVPrinter getCSVPrinterWithHeaderStuff(Writer pw, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, HashMap<Object, String> conf, ZDBGrid grid){

		// This dummy request is used only to look up table display names for duplicate column
		// names.
		ZDBRequest req = ZDBRequest.getDummyRequest("EXPORT_TAB_DISPLAYNAME","dummymailId@mail.example",null,-4L);
		CSVPrinter writer = new CSVPrinter(pw);
		writer.setNewLine((String)conf.get("RDELIM"));

		CSVStrategy strategy = new CSVStrategy(',', '"', '#'); //No I18N
		String fieldSeparator =(String) conf.get("FDELIM");
		if(fieldSeparator != null && fieldSeparator.length() != 0){
			strategy.setDelimiter(fieldSeparator.charAt(0));
		}

		String qualifier = (String)conf.get("QUALIFIER");
		if(qualifier != null && qualifier.length() != 0){
			strategy.setEncapsulator(qualifier.charAt(0));
		}
		writer.setStrategy(strategy);

		// A missing WHATTO means "view"; the comparison below is case-sensitive, so "VIEW" takes
		// the other branch.
		String whatToExport = (String) conf.get("WHATTO") == null ? "view" : (String) conf.get("WHATTO");
		boolean headPresent = Boolean.valueOf((String)conf.get("HEADER"));
		boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
		boolean includePiiSplCase = ZDBExportAPI.includePiiForSplCase(grid, grid != null ? grid.req : null);
		// includePii is true when the special case applies and otherwise follows PIICOL, where a
		// missing PIICOL gives false. grid.req is null only when grid is null, and
		// includePiiForSplCase answers that case with false before reading it.
		boolean includePii = includePiiSplCase ? includePiiSplCase : Boolean.valueOf((String)conf.get("PIICOL"));
		// SELECTEDCOLUMNS is split on commas and matched against the string form of each column's
		// id at position 0; "11,12" keeps only those ids, and a missing key means no selection
		// filter.
		String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;    	

		if(headPresent){
			ArrayList<String> duplicateColNames = new ArrayList<String>();
			ZDBGeneralUtil.findDuplicateColNamesInViewCols(duplicateColNames,viewCols);
			if(whatToExport.equals("view")){
				// For each header level, freezeIDX+1 empty cells come first, then each label
				// repeated over its span; freezeIDX 0 with Q1 spanning 2 and Q2 spanning 1 prints
				// "", Q1, Q1, Q2.
				if(xHeaderModel != null){
					for(int i=0; i<xHeaderModel.length; i++){
						String label = "";
						if(freezeIDX > -1){ 
							for(int j=0; j<=freezeIDX; j++){ 
								writer.print(""); 
							} 
						} 
						for(int k=0, l=xHeaderModel[i].size(); k<l; k++){ 
							Object[] data = xHeaderModel[i].get(k); 
							label = (String)data[1]; 
							int colSpan = ((Integer)data[2]).intValue(); 
							for(int m=1; m<=colSpan; m++){ 
								writer.print(label); 
							} 
						} 
						writer.println();
					}
				}
				// The last header row lists the name at position 2 of every column that
				// isValidColumn keeps, in view order.
				for(int i=0,j=viewCols.size();i<j;i++){ 
					if(isValidColumn(viewCols, i, includeHidden, includeRowIDs,whatToExport, colArray, includePii)){
						String val = (String)(viewCols.get(i)[2]);
						Long objId = (Long)(viewCols.get(i)[30]);
						if((whatToExport.equalsIgnoreCase("under") || whatToExport.equalsIgnoreCase("data")) && duplicateColNames.contains(val)){
							String tabName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId,req);
							if(!tabName.equals("")){
								tabName = " ("+ tabName +") ";
							}
							else{
								tabName = "";
							}
							val += tabName;
						}
						writer.print(val); 
					}
				}
				writer.println();
			}
			else{
				if(xHeaderModel != null){
					// Non-view exports with header levels print the merged headers that
					// ZDBExportUtil computes from the same filter arguments, instead of one row
					// per level.
					String[] result = ZDBExportUtil.getMergedHeaders(xHeaderModel,viewCols,freezeIDX,includeHidden,includeRowIDs,whatToExport, colArray, includePii);
					for(int i=0, j=result.length; i<j; i++){
						writer.print(result[i]);
					}
					writer.println();
				}
				else{
					for(int i=0,j=viewCols.size();i<j;i++){
						if(isValidColumn(viewCols, i, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){
							String val = (String)(viewCols.get(i)[2]);
							Long objId = (Long)(viewCols.get(i)[30]);
							// In "under" or "data" exports, a name found in duplicateColNames gets
							// its table's display name appended, e.g. "Amount" from table Orders
							// becomes "Amount (Orders) " with the surrounding spaces; an empty
							// display name leaves the name as is.
							if((whatToExport.equalsIgnoreCase("under") || whatToExport.equalsIgnoreCase("data")) && duplicateColNames.contains(val)){
								String tabName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId,req);
								if(!tabName.equals("")){
									tabName = " ("+ tabName +") ";
								}
								else{
									tabName = "";
								}
								val += tabName;
							}
							writer.print(val); 
						}
					}
					writer.println();
				}
			}
		}
		return writer;
	} 

	/**
	 * Streams a large data set into a series of temporary CSV files and returns them in creation
	 * order. Each file gets the filter and drill-flow preambles, the header rows and at most
	 * maxRowLimitPerFile data rows. With a limit of 1000 and 2500 rows, files start at rows 0,
	 * 1000 and 2000 and hold 1000, 1000 and 500 rows. A limit of 0 makes the modulus below throw
	 * ArithmeticException.
	 */
	public static ArrayList<File> exportViewAsCSVFilesViaStreaming(final ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, final int maxRowLimitPerFile, final ZDBDataSetModel tableData, final HashMap<Object, String> conf, final ZDBRequest req, final ZDBGrid grid) throws Exception, IOException{
		// Only models with a large data set handler are accepted; any other model throws at once.
		if(!(tableData.getLargeDataSetHandler() != null)){
			throw new RuntimeException("Support only streaming");
		}
		final String whatToExport = (String) conf.get("WHATTO") == null ? "view" : (String) conf.get("WHATTO");
		final boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		final boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
	    boolean includePiiSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
	    boolean includePii = includePiiSplCase ? includePiiSplCase : Boolean.valueOf((String)conf.get("PIICOL")); 
	    final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;

		int startIndex = 0;
		int endIndex = -1;

		final ArrayList<File> filesList = new ArrayList<File>();

		if (grid != null) {
			grid.tableData.setViewType(grid.vc);
		}

		// State carried across batches: totalRowsWritten decides where files break, pw and writer
		// point at the current file, and ex keeps a file-creation failure for cleanup to rethrow.
		CleanableDataSetIterator cdsi = new CleanableDataSetIterator() {

			int totalRowsWritten = 0;
			FileWriter pw = null;
			CSVPrinter writer = null;
			Exception ex = null;
			// Creates the next temp file and returns its writer. The finally flushes and closes
			// pw, which at that moment still holds the previous file's writer, because the caller
			// assigns the new writer only after this returns; on the first call pw is null.
			public FileWriter createFileAndReturnWriter(){
				try{	
					File f = ZDBFileUtil.createTempFile("Export", ".csv", ZDBExportUtil.EXPORT_DIR+"/");
					filesList.add(f);
					FileWriter fw = new FileWriter(f);
					ZDBExportServlet.writeUFCritToWriter(fw, conf, req);
					ZDBExportServlet.writeDrillFlowToWriter(fw, conf, req);
					return fw;
				}
				catch(Exception e){
					// The failure is stored and null returned, so the checked exception does not
					// escape iterate; cleanup rethrows it later.
					ex = e;
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
					return null;
				}
				finally{
					flushPw();
					closePw();
				}
			}      
			public void flushPw() {
				if (pw != null) {
					try {
						pw.flush();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
					}
				}
			}

			public void closePw() {
				if (pw != null) {
					try {
						pw.close();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
					}
				}
			}

			// Writes one batch of rows and starts a new file whenever totalRowsWritten reaches a
			// multiple of maxRowLimitPerFile.
			@Override
			public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
				try {
					ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
					// For summary views, the previous batch's last row is inserted at position 0
					// before updateTableModel. Both bounds then move up by one, so the loop still
					// covers this batch's own rows, which shifted down one place.
					if(grid != null && grid.tableData.isSummaryView()) {
						try {
							if(grid.streamedExpLastRow != null) {
								grid.tableData.addRow(0, grid.streamedExpLastRow);
								startIndex++;
								endIndex++;
							}
							grid.updateTableModel();
						}
						catch(Exception e) {
							LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
						}
					}
					for(int i = startIndex; i < endIndex; i++) {
						if(totalRowsWritten % maxRowLimitPerFile == 0){
							pw = createFileAndReturnWriter();
							writer = ZDBExportAPI.getCSVPrinterWithHeaderStuff(pw, viewCols, xHeaderModel, freezeIDX, conf, grid);
						}
						ZDBRow r = tableData.getRowAt(i);
						int len = viewCols.size();
						for(int j=0;j<len;j++){
							if(ZDBExportAPI.isValidColumn(viewCols, j, includeHidden, includeRowIDs,whatToExport, colArray, includePii)){
								Object[] column = (Object[])viewCols.get(j);
								ZDBCell curCell = r.getCell(j); 
								Boolean isAutoInUnitFormat = (column[57] != null && ((String)column[57]).equalsIgnoreCase("A"));
                                Boolean isHebrew = (column[27] != null && ((String)column[27]).equalsIgnoreCase("iw;IL;"));
								
								// ORIGOBJ_HOLDER in dispValue means the original object stands in
								// for the display value; a null value exports as an empty string.
								Object cellValue = curCell.dispValue == ZDBCell.ORIGOBJ_HOLDER ? curCell.origValue : curCell.dispValue;
	
								String convValue = cellValue != null ? cellValue.toString() : "";
								
								String datatype = (String) curCell.viewColDet[6];
	                            ZAOperation opInst = OperationUtil.getZAOperation(curCell.opCode, column);
								// Only these types, the flags read into isAutoInUnitFormat and
								// isHebrew, and operations whose date type is 1 or 2 get CSV
								// formatting; other cells keep their raw string form.
								if(datatype.equalsIgnoreCase("DATE") || datatype.equalsIgnoreCase("DATE_AS_DATE") || datatype.equalsIgnoreCase("PLAIN") || datatype.equalsIgnoreCase("PERCENT") || datatype.equalsIgnoreCase("BOOLEAN") || isAutoInUnitFormat || isHebrew || (opInst != null && (opInst.getDateType() == 1 || opInst.getDateType() == 2)))
								{
									convValue = curCell.getFormattedValue("CSV", ctx);
	                            }
	                            
								boolean isText = datatype.equalsIgnoreCase("MULTI_LINE") ||datatype.equalsIgnoreCase("PLAIN") || datatype.equalsIgnoreCase("URL");
								// Multi-line, plain and URL text longer than 32000 characters is
								// cut to its first 32000.
								convValue = (isText && convValue.length() > 32000) ?convValue.substring(0, 32000) : convValue;
								writer.print(convValue);
							}
						}
						writer.println();
						totalRowsWritten++;
					}
					// Saves the batch's last row for the next batch; the earlier shift is undone
					// so that addToRowCount gets the batch's original end.
					if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1) {
						if(grid.streamedExpLastRow != null) {
							endIndex--;
						}
						grid.streamedExpLastRow = grid.tableData.getRowAt(grid.tableData.getRowCount()-1);
					}
					tableData.addToRowCount(endIndex);
				}
				finally
				{
					// Runs after every batch: clears entry 74 of each view column when
					// thread-local formatters are enabled, and flushes the current file so that
					// written rows reach disk even if a later batch fails.
					if(ZDBSheetFormat.canUseThreadLocalFormatters.get().booleanValue()){
						Iterator<Object[]> viewColIte = viewCols.iterator();
						while(viewColIte.hasNext()) {
							viewColIte.next()[74] = null;
						}
					}
					flushPw();
				}
			}

			@Override
			public void cleanup() throws Exception {
				// Closes the last file, which no later createFileAndReturnWriter call would close,
				// then rethrows any stored file-creation failure.
				flushPw();
				closePw();
				if(ex != null){
					throw ex;
				}
			}
		};

		try {
			// cleanup runs even when the iteration throws; an exception from cleanup then replaces
			// the iteration's exception.
			tableData.iterateInBatches(cdsi, startIndex, endIndex);
		} finally {
			if (cdsi != null) {
				cdsi.cleanup();
			}
		}
		return filesList;
	}

	/**
	 * Core CSV writer for a data set model: it builds the printer from conf, writes the header
	 * rows, then writes every kept row batch by batch through iterateInBatches. With ISRTL "true",
	 * both header labels and cells run from the last column to the first.
	 */
	public static void exportViewAsCSV(final Writer pw, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, final ZDBDataSetModel tableData, HashMap<Object, String> conf, boolean isXLSExport, final ZDBGrid grid) throws Exception{

		// The dummy request serves the display-name lookups and is also the request passed to
		// includePiiForSplCase.
		final ZDBRequest req = ZDBRequest.getDummyRequest("EXPORT_TAB_DISPLAYNAME","dummymailId@mail.example",null,-4L);
		CSVPrinter writer = new CSVPrinter(pw);
		writer.setNewLine((String)conf.get("RDELIM"));

		CSVStrategy strategy = new CSVStrategy(',', '"', '#'); //No I18N
		String fieldSeparator =(String) conf.get("FDELIM");
		if(fieldSeparator != null && fieldSeparator.length() != 0){
			strategy.setDelimiter(fieldSeparator.charAt(0));
		}

		String qualifier = (String)conf.get("QUALIFIER");
		if(qualifier != null && qualifier.length() != 0){
			strategy.setEncapsulator(qualifier.charAt(0));
		}
		writer.setStrategy(strategy);

		String whatToExport = (String) conf.get("WHATTO") == null ? "view" : (String) conf.get("WHATTO");
		boolean headPresent = Boolean.valueOf((String)conf.get("HEADER"));
		// CANCELMAILONNODATA "true" makes the method throw DATA_EMPTY at the end when the model
		// counts no rows; the headers have already been written to pw by then.
		boolean suppressEmail = Boolean.valueOf((String)conf.get("CANCELMAILONNODATA"));
		final boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		final boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
		boolean includePiiSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
		final boolean includePii = includePiiSplCase ? includePiiSplCase : Boolean.valueOf((String)conf.get("PIICOL")); 
		final boolean isRTL = Boolean.valueOf((String)conf.get("ISRTL"));
		final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;

		if(headPresent){
			ArrayList<String> duplicateColNames = new ArrayList<String>();
			ZDBGeneralUtil.findDuplicateColNamesInViewCols(duplicateColNames,viewCols);
			if(whatToExport.equals("view")){
				if(xHeaderModel != null){
					for(int i=0; i<xHeaderModel.length; i++){
						String label = "";
						// RTL prints each header level's labels from the last entry to the first,
						// before the frozen-column blanks; left-to-right prints the blanks first,
						// then the labels in order.
						if(isRTL) {
							for(int k=xHeaderModel[i].size()-1; k>=0; k--){ 
								Object[] data = xHeaderModel[i].get(k); 
								label = (String)data[1]; 
								int colSpan = ((Integer)data[2]).intValue(); 
								for(int m=1; m<=colSpan; m++){ 
									writer.print(label); 
								} 
							}
						}
						if(freezeIDX > -1){ 
							for(int j=0; j<=freezeIDX; j++){ 
								writer.print(""); 
							} 
						}
						if(!isRTL) {
							for(int k=0, l=xHeaderModel[i].size(); k<l; k++){ 
								Object[] data = xHeaderModel[i].get(k); 
								label = (String)data[1]; 
								int colSpan = ((Integer)data[2]).intValue(); 
								for(int m=1; m<=colSpan; m++){ 
									writer.print(label); 
								} 
							}
						}
						writer.println();
					}
				}
				// One loop serves both directions: RTL starts at size-1 and steps by -1 until it
				// drops below 0, otherwise it starts at 0 and steps by +1 until size; for 3
				// columns RTL visits 2, 1, 0.
				for(int i = isRTL ? viewCols.size()-1 : 0, j = isRTL ? -1 : 1, e = 0; i >=e && i<viewCols.size() ; i+=j){ 
					if(isValidColumn(viewCols, i, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){

						String val = (String)(viewCols.get(i)[2]);
						Long objId = (Long)(viewCols.get(i)[30]);
						if((whatToExport.equalsIgnoreCase("under") || whatToExport.equalsIgnoreCase("data")) && duplicateColNames.contains(val)){
							String tabName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId,req);
							if(!tabName.equals("")){
								tabName = " ("+ tabName +") ";
							}
							else{
								tabName = "";
							}
							val += tabName;	
						}
						writer.print(val); 
					}
				}
				writer.println();
			}
			else{
				if(xHeaderModel != null){
					String[] result = ZDBExportUtil.getMergedHeaders(xHeaderModel,viewCols,freezeIDX,includeHidden,includeRowIDs,whatToExport, colArray, includePii);
					for(int i=0, j=result.length; i<j; i++){
						writer.print(result[i]); 
					}
					writer.println();
				}
				else{
					for(int i = isRTL ? viewCols.size()-1 : 0, j = isRTL ? -1 : 1, e = 0; i >=e && i < viewCols.size() ; i+=j){
						if(isValidColumn(viewCols, i, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){

							String val = (String)(viewCols.get(i)[2]);
							Long objId = (Long)(viewCols.get(i)[30]);
							if((whatToExport.equalsIgnoreCase("under") || whatToExport.equalsIgnoreCase("data")) && duplicateColNames.contains(val)){
								String tabName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId,req);
								if(!tabName.equals("")){
									tabName = " ("+ tabName +") ";
								}
								else{
									tabName = "";
								}
								val += tabName;	
							}
							writer.print(val); 
						}
					}
					writer.println();
				}
			}
		}

		if (grid != null) {
			grid.tableData.setViewType(grid.vc);
		}

		// A negative start, such as the -1 passed by the overloads, becomes 0; endIndex is passed
		// on unchanged.
		if(startIndex < 0){
			startIndex = 0;
		}

		try {
			tableData.iterateInBatches(new DataSetIterator() {
				@Override
				public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
					ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
					if(grid != null && grid.tableData.isSummaryView()) {
						try {
							if(grid.streamedExpLastRow != null) {
								grid.tableData.addRow(0, grid.streamedExpLastRow);
								startIndex++;
								endIndex++;
							}
							grid.updateTableModel();
						}
						catch(Exception e) {
							LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
						}
					}
					for(int i = startIndex, j = endIndex; i < j; i++) {
						ZDBRow r = tableData.getRowAt(i);
						// Rows rejected by isValidRow or flagged skipRow are left out entirely,
						// with no empty line.
						if(isValidRow(r, whatToExport, colArray) && !r.skipRow) {
							for(int x = isRTL ? viewCols.size()-1 : 0, y = isRTL ? -1 : 1, z = 0; x >= z && x < viewCols.size(); x+=y){
								if(isValidColumn(viewCols, x, includeHidden, includeRowIDs,whatToExport, colArray, includePii)){
									Object[] column = (Object[])viewCols.get(x);
									ZDBCell curCell = r.getCell(x); 
									Boolean isAutoInUnitFormat = (column[57] != null && ((String)column[57]).equalsIgnoreCase("A"));
									Boolean isHebrew = (column[27] != null && ((String)column[27]).equalsIgnoreCase("iw;IL;"));
								
									String convValue = null;
									// The XLS variant keeps the raw value unless the type, the
									// flags or a date operation call for CSV formatting, and it
									// cuts long text; plain CSV formats every cell and never
									// truncates.
									if(isXLSExport) {
										Object cellValue = curCell.dispValue == ZDBCell.ORIGOBJ_HOLDER ? curCell.origValue : curCell.dispValue;
										convValue = cellValue != null ? cellValue.toString() : "";
										String datatype = column[6].toString();
	                                    ZAOperation opInst = OperationUtil.getZAOperation(curCell.opCode, column);
										if(datatype.equalsIgnoreCase("DATE") || datatype.equalsIgnoreCase("DATE_AS_DATE") || datatype.equalsIgnoreCase("PLAIN") || datatype.equalsIgnoreCase("PERCENT") || datatype.equalsIgnoreCase("BOOLEAN") || isAutoInUnitFormat || isHebrew || (opInst != null && (opInst.getDateType() == 1 || opInst.getDateType() == 2)))
											convValue = curCell.getFormattedValue("CSV", ctx);
									} else {
										convValue = curCell.getFormattedValue("CSV", ctx);
									}
									String datatype = (String) curCell.viewColDet[6];
									boolean isText = datatype.equalsIgnoreCase("MULTI_LINE") ||datatype.equalsIgnoreCase("PLAIN") || datatype.equalsIgnoreCase("URL");
									convValue = (isXLSExport && isText && convValue.length() > 32000) ? convValue.substring(0, 32000) : convValue;
									writer.print(convValue); 
								}
							}
							writer.println();
						}
					}
					// For a summary view with rows, the batch's last row is kept for the next
					// batch and the row count is not increased; other models add endIndex to their
					// count.
					if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1) {
						grid.streamedExpLastRow = grid.tableData.getRowAt(grid.tableData.getRowCount()-1);
					}
					else {
						tableData.addToRowCount(endIndex);
					}
				}
			}, startIndex, endIndex);
		} finally {
			if(ZDBSheetFormat.canUseThreadLocalFormatters.get().booleanValue()){
				Iterator<Object[]> viewColIte = viewCols.iterator();
				while(viewColIte.hasNext()) {
					viewColIte.next()[74] = null;
				}
			}
		}
		// The empty check runs after the iteration, so it sees the counts the batches added.
		if(suppressEmail && tableData.getRowCount() == 0){
			throw new ZDBException(DATA_EMPTY,null,null);
		}
	}

	public static void exportViewAsCSV(Writer pw, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf, boolean isXLSExport) throws Exception{
		exportViewAsCSV(pw, viewCols, xHeaderModel, freezeIDX, startIndex, endIndex, tableData, conf, isXLSExport, null);
	}

	/**
	 * Same index conversion as the grid CSV export, but the columns here are all view columns of
	 * grid.vc, not the user-shared ones.
	 */
	public static void exportViewAsXML(Writer writer, ZDBGrid grid, HashMap<Object, String> conf, ZDBRequest req, boolean isTDM) throws Exception{
		int startIndex = grid.realStartIndex-1;
		int endIndex = grid.realEndIndex;
		exportViewAsXML(writer, grid.vc.viewCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, conf, req, isTDM, grid);
	}
	
	public static void exportViewAsXML(Writer writer, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf,ZDBRequest req) throws Exception
	{
		exportViewAsXML(writer, viewCols, null, -1, startIndex, endIndex, tableData, conf, req, false, null);
	}

	public static void exportViewAsXML(Writer writer, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf,ZDBRequest req,boolean isTDM) throws Exception{
		exportViewAsXML(writer, viewCols, null, -1, startIndex, endIndex, tableData, conf, req, isTDM, null);
	}

	/**
	 * Writes <result><rows> with one <row> per kept data row and one <column name=...> per kept
	 * column. Header names come from the merged headers and are consumed in order, so their count
	 * and order must match the columns isValidColumn keeps with the same arguments. WHATTO has no
	 * "view" default here; a missing value stays null.
	 */
	private static void exportViewAsXML(Writer writer, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[],int freezeIDX,int startIndex, int endIndex, final ZDBDataSetModel tableData, HashMap<Object, String> conf,final ZDBRequest req, boolean needTDMConstruction, final ZDBGrid grid) throws Exception{
		boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
		final boolean includePiiForSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
		final boolean includePii = includePiiForSplCase ? includePiiForSplCase : Boolean.valueOf((String)conf.get("PIICOL")); 
		final String whatToExport = (String) conf.get("WHATTO");
		final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;
		final String[] mergedHeaders = ZDBExportUtil.getMergedHeaders(xHeaderModel,viewCols,freezeIDX,includeHidden,includeRowIDs,whatToExport, colArray, includePii);
		if(startIndex < 0){
			startIndex = 0;
		}
		writer.write("<result>\n");
		writer.write("<rows>\n");
		// Without a data set, one row is written from column metadata. Each column takes the first
		// merged header equal to its name ignoring case, its value is formatted from the column
		// details, and an empty value falls back to the column's position 13.
		if(!needTDMConstruction){
			writer.write("<row>\n");
			for(int viewColCount=0;viewColCount<viewCols.size();viewColCount++){
				Object[] viewColDet = (Object[])viewCols.get(viewColCount);
				for(int i=0,j=mergedHeaders.length; i<j; i++){
					String colName = mergedHeaders[i];
					if(viewColDet[2].toString().equalsIgnoreCase(colName)){
						writer.write("<column name=\""+EscapeUtil.escSplCharsAsXML(colName)+"\">");
						String formatedValue = ZDBGeneralUtil.formatCellObjWithoutTDMconstruction(viewColDet, colName, "XML", req);
						if("".equals(formatedValue) && viewColDet[13] != null){
							formatedValue = (String)viewColDet[13];
						}
						writer.write(formatedValue);
						writer.write("</column>");
						writer.write("\n");
						break;
					}
				}
			}
			writer.write("</row>\n");
			writer.write("</rows>\n");
			writer.write("</result>\n");
		}else{
			try{
				if (grid != null) {
					grid.tableData.setViewType(grid.vc);
				}
				tableData.iterateInBatches(new DataSetIterator() {
					@Override
					public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
						ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
						if(grid != null && grid.tableData.isSummaryView()) {
							try {
								if(grid.streamedExpLastRow != null) {
									grid.tableData.addRow(0, grid.streamedExpLastRow);
									startIndex++;
									endIndex++;
								}
								grid.updateTableModel();
							}
							catch(Exception e) {
								LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
							}
						}
						for(int i = startIndex, j = endIndex; i < j; i++) {
							try{
								ZDBRow r = tableData.getRowAt(i);
								if(!r.skipRow) {
									writer.write("<row>\n");
									int headerCounter = 0;
									for(int x = 0, y = viewCols.size(); x < y; x++){
										if(isValidColumn(viewCols, x, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){
											ZDBCell curCell = r.getCell(x); 
											// Cell values are written as getFormattedValue returns
											// them for XML; only the column name is escaped here.
											String convValue = curCell.getFormattedValue("XML", ctx);
											String colName = mergedHeaders[headerCounter++];
											writer.write("<column name=\""+EscapeUtil.escSplCharsAsXML(colName)+"\">");
											writer.write(convValue);
											writer.write("</column>");
											writer.write("\n");
										}
									}
									writer.write("</row>\n");
								}
							}
							catch(Exception e){
								// iterate cannot throw checked exceptions, so write failures are
								// wrapped and end the iteration.
								throw new RuntimeException(e);
							}
						}
						if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1) {
							grid.streamedExpLastRow = grid.tableData.getRowAt(grid.tableData.getRowCount()-1);
						}
						tableData.addToRowCount(endIndex);
					}
				}, startIndex, endIndex);

				writer.write("</rows>\n");
				writer.write("</result>\n");
			}
			finally { 
				if(ZDBSheetFormat.canUseThreadLocalFormatters.get().booleanValue()){
					Iterator<Object[]> viewColObjIte = viewCols.iterator();
					while(viewColObjIte.hasNext()) {
						viewColObjIte.next()[74] = null;
					}
				}
			}
		}
	}

	/**
	 * Same index conversion as the grid CSV export; needTDMConstruction false writes one metadata
	 * row instead of data rows.
	 */
	public static void exportViewAsJSON(Writer writer, ZDBGrid grid, HashMap<Object, String> conf, ZDBRequest req, boolean needTDMConstruction) throws Exception{
		int startIndex = grid.realStartIndex-1;
		int endIndex = grid.realEndIndex;
		exportViewAsJSON(writer, grid.vc.viewCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, conf, req, needTDMConstruction, grid);
	}
	
        /**
         * Key-value JSON export over all view columns of the grid, using the grid's index range.
         */
        public static void exportViewAsJsonKeyValFormat(Writer writer, ZDBGrid grid, HashMap<Object, String> conf, ZDBRequest req) throws Exception{
                int startIndex = grid.realStartIndex-1;
                int endIndex = grid.realEndIndex;
                exportViewAsJsonKeyValFormat(writer, grid.vc.viewCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, conf, req,grid);
        }

	public static void exportViewAsJSON(Writer writer, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf, ZDBRequest req) throws Exception{
		exportViewAsJSON(writer, viewCols, null, -1, startIndex, endIndex, tableData, conf, req, false, null);
	}

  public static void exportViewAsJSON(Writer writer, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf, ZDBRequest req, boolean isTDM) throws Exception{
		exportViewAsJSON(writer, viewCols, null, -1, startIndex, endIndex, tableData, conf, req, isTDM, null);
	}
        
        public static void exportViewAsJsonKeyValFormat(Writer writer, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf, ZDBRequest req) throws Exception{
		exportViewAsJsonKeyValFormat(writer, viewCols, null, -1, startIndex, endIndex, tableData, conf, req, null);
	}

	/**
	 * Writes a fragment, not a full document: "result": { "column_order": [...], "rows": [[...],
	 * ...] }, so the caller supplies the surrounding braces. With headers A and B and two rows, it
	 * yields column_order ["A","B"] and rows ["1","x"] and ["2","y"], each cell quoted as a
	 * string.
	 */
	private static void exportViewAsJSON(Writer writer, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, final ZDBDataSetModel tableData, HashMap<Object, String> conf,final ZDBRequest req, boolean needTDMConstruction, final ZDBGrid grid) throws Exception{
		// When the request's valid-JSON flag is true, headers use JSON escaping and cells use the
		// VALID_JSON format; otherwise headers use JS escaping and cells the JSON format.
		Boolean needValidJSON = req.getBooleanParam("ZOHO_VALID_JSON", false);
		final String exportAs = needValidJSON ? "VALID_JSON" : "JSON";
		boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
		final boolean includePiiForSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
		final boolean includePii = includePiiForSplCase ? includePiiForSplCase : Boolean.valueOf((String)conf.get("PIICOL")); 
		final String whatToExport = (String) conf.get("WHATTO");
		final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;
		final String[] mergedHeaders = ZDBExportUtil.getMergedHeaders(xHeaderModel,viewCols,freezeIDX,includeHidden,includeRowIDs,whatToExport, colArray, includePii);
		if(startIndex < 0){
			startIndex = 0;
		}
		writer.write("\t\t\"result\":\n\t\t{\n");
		writer.write("\t\t\t\"column_order\":");
		writer.write("[");
		boolean isFirst = true;
		for(int i=0,j=mergedHeaders.length; i<j; i++){
			if(!isFirst){
				writer.write(",");
			}
			String colName = needValidJSON ? EscapeUtil.escSplCharsAsJSON(mergedHeaders[i]) : EscapeUtil.escSplCharsAsJS(mergedHeaders[i]);
			writer.write("\""+colName+"\"");
			isFirst = false;
		}
		writer.write("],");
		writer.write("\n");
		writer.write("\t\t\t\t"+"\"rows\":");
		writer.write("[\n\t\t\t\t\t");
		if(!needTDMConstruction){
			writer.write("[");
			boolean isFirst1 = true;	    	
			for(int viewColCount=0;viewColCount<viewCols.size();viewColCount++){
				Object[] viewColDet = (Object[])viewCols.get(viewColCount);
				for(int i=0,j=mergedHeaders.length; i<j; i++){
					String colName = mergedHeaders[i];
					if(viewColDet[2].toString().equalsIgnoreCase(colName)){
						if(!isFirst1){
							writer.write(",");
						}
						colName = needValidJSON ? EscapeUtil.escSplCharsAsJSON(colName) : EscapeUtil.escSplCharsAsJS(colName);
						String formatedValue = ZDBGeneralUtil.formatCellObjWithoutTDMconstruction(viewColDet, colName, exportAs, req);
						if("".equals(formatedValue) && viewColDet[13] != null){
							formatedValue = (String)viewColDet[13];
						}
						writer.write("\""+formatedValue+"\"");
						isFirst1 = false;
						break;
					}
				}
			}
			writer.write("]");  
		}
		else{
			try{
				if (grid != null) {
					grid.tableData.setViewType(grid.vc);
				}
				tableData.iterateInBatches(new DataSetIterator() {
					boolean isFirst = true;
					@Override
					public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
						try
						{
							ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
							isFirst = true;
							if(grid != null && grid.tableData.isSummaryView()) {
								try {
									if(grid.streamedExpLastRow != null) {
										grid.tableData.addRow(0, grid.streamedExpLastRow);
										startIndex++;
										endIndex++;
									}
									grid.updateTableModel();
								}
								catch(Exception e) {
									LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
								}
							}
							for(int i = startIndex, j = endIndex; i < j; i++) {
								ZDBRow r = tableData.getRowAt(i);
								if(!r.skipRow) {
									// isFirst resets for every batch, and the first row of a batch
									// gets a leading comma only when the model's actual start
									// index is above 0, so rows of later batches keep their
									// separators.
									if(!isFirst || tableData.getActualStartIndex() > 0){
										writer.write(",\n\t\t\t\t\t");
									}
									isFirst = false;
									writer.write("[");
									boolean isCommaNeeded = false;
									for(int x = 0, y = viewCols.size(); x < y; x++){
										if(isValidColumn(viewCols, x, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){
											ZDBCell curCell = r.getCell(x); 
											String convValue = curCell.getFormattedValue(exportAs, ctx);
											if(isCommaNeeded){
												writer.write(",");
											}
											isCommaNeeded = true;
											writer.write("\""+convValue+"\"");
										}
									}
									writer.write("]");
								}
							}
						}
						catch(Exception e){
							throw new RuntimeException(e);
						}
						if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1) {
							grid.streamedExpLastRow = grid.tableData.getRowAt(grid.tableData.getRowCount()-1);
						}
						tableData.addToRowCount(endIndex);
					}
				}, startIndex, endIndex);
			} 
			finally { 
				if(ZDBSheetFormat.canUseThreadLocalFormatters.get().booleanValue()){
					Iterator<Object[]> viewColIte = viewCols.iterator();
					while(viewColIte.hasNext()) {
						viewColIte.next()[74] = null;
					}
				}
			}
		}
		// Closes the rows array and the result object.
		writer.write("\n\t\t\t\t\t"); 
		writer.write("]\n"); 
		writer.write("\t\t}\n"); 
	}
	
	
        /**
         * Decides whether column i is exported. A column with a value at position 3 is kept at
         * once when includeRowIDs is true. Otherwise only column 0 or a column whose position 42
         * flag is true can pass. Then each check below can exclude it: position 23 true unless
         * whatto is "data"; a false position 12 unless hidden columns are included or it is
         * selected; a true position 62 unless PII is included or it is selected; a non-empty
         * selection that leaves it out.
         */
        public static boolean isValidColumn(ArrayList<Object[]> viewCols, int i, boolean includeHidden, boolean includeRowIDs, String whatto, String[] selectedCol, boolean includePiiCol){
		boolean tobeListed = ((Boolean)viewCols.get(i)[42]).booleanValue();
		// Selection matches the string form of the id at position 0; with selectedCol ["7"], a
		// hidden column with id 7 is kept even when includeHidden is false, while id 8 is dropped.
		ArrayList selectColList = new ArrayList(Arrays.asList(selectedCol));
		String colId = viewCols.get(i)[0].toString();
		if(viewCols.get(i)[3] != null && includeRowIDs){
			return true;
		}
		else if(i == 0 || tobeListed){
			if(viewCols.get(i)[23] != null  && ((Boolean)viewCols.get(i)[23]) && !"data".equals(whatto)){
				return false;
			}
			else if(viewCols.get(i)[3] == null || includeRowIDs){
				if(!includeHidden && (viewCols.get(i)[12] != null && !((Boolean)viewCols.get(i)[12]).booleanValue()) && ! selectColList.contains(colId)){
					return false;
				}
				if(!includePiiCol && (viewCols.get(i)[62] != null && ((Boolean)viewCols.get(i)[62]).booleanValue()) &&  !selectColList.contains(colId))
				{
					return false;
				}
				if(selectedCol.length> 0 && !selectColList.contains(colId))
				{
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Type 3 rows marked as PII data are dropped unless their column id is selected, whatever
	 * whatto is. For "data" exports every type 2 or 3 row is dropped; all other rows pass.
	 */
	public static boolean isValidRow(ZDBRow r, String whatto, String[] colArray)
	{
		ArrayList selectColList = new ArrayList(Arrays.asList(colArray));
		if(r.type == 3 && r.isPiiData && !selectColList.contains(r.colId.toString())) {
			return false;
		}
		if(!"data".equals(whatto)) {
			return true;
		}
		else if (r.type == 2 || r.type == 3) {
			return false;
		}
		return true;
	}

    /**
     * zip4j settings for password zips: AES encryption with 256-bit keys, with the file data
     * supplied as an external stream.
     */
    public static ZipParameters setZipParams(String password) throws Exception
    {
        ZipParameters settings= new ZipParameters();
        settings.setCompressionMethod(8);
        settings.setCompressionLevel(1);
        settings.setEncryptFiles(true);
        settings.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        settings.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
    	settings.setPassword(password);
        settings.setSourceExternalStream(true);
        return settings;
    }
    
    /**
     * Creates "<zipFileName>.zip" holding file under the entry "<zipFileName><fileExtn>", e.g.
     * "report" and ".csv" give report.zip containing report.csv; then deletes the source file
     * without checking the result of delete.
     */
    public static File zipFileWithPassword(String zipFileName, File file, String password, String fileExtn) throws Exception
    {
    	File zip = new File(zipFileName+".zip");
    	ZipFile zf = new ZipFile(zip);
    	ZipParameters params = setZipParams(password);
    	params.setFileNameInZip(zipFileName+fileExtn);
    	zf.addFile(file, params);
    	file.delete();
    	return zip;
    }
    
    /**
     * PII columns may be shown only to the database owner.
     */
    public static boolean canShowPIICol(Long dbId, ZDBRequest req) throws Exception
    {
    	return ZDBSecurityAPI.isDBOwner(dbId, req);
    }
    
    /**
     * Returns true when the requester is not the database owner or the grid is not a table grid;
     * callers treat true as including PII whatever PIICOL says. A null grid gives false. A table
     * grid has view type 0, 1 or 6, or the request's ZAGRIDTYPE is "VUDSheet". Any exception
     * becomes a RuntimeException with a fixed message.
     */
    public static boolean includePiiForSplCase(ZDBGrid grid, ZDBRequest req){
    	try{
			if(grid == null) {
				return false;
			}
    		ViewConfig config = grid.vc;
    		Object viewType = config.viewDet != null ? config.viewDet[8] : null;
    		// The database id comes from position 6 of the view details, or from the grid
    		// request's DBID parameter when that is absent; ZAGRIDTYPE and the owner check use
    		// req.
    		Long dbId =  config.viewDet != null ? (Long)config.viewDet[6] : null;
    		if(dbId == null){
    			dbId = grid.req.getOptionalLongParam("DBID");	
    		}
    		String gridType = req.getParam("ZAGRIDTYPE");
    		gridType = gridType != null ? gridType : "";
    		boolean isTableGrid = viewType != null && (((Integer)viewType).intValue() == 0  || ((Integer)viewType).intValue() == 1 || ((Integer)viewType).intValue() == 6 || gridType.equals("VUDSheet"));
    		return !ZDBSecurityAPI.isDBOwner(dbId, req) || !isTableGrid; 
    	}
    	catch(Exception e)
    	{
    		throw new RuntimeException("Exception while checking personal data check for special cases");
    	}
    }
    
    /**
     * Writes {"data": [ {"h1":"v1", ...}, ... ]} with one object per row in range; unlike
     * exportViewAsJSON, it does not check skipRow. Keys are taken from the merged headers in order
     * for each kept column, restarting at the first header for every row.
     */
    private static void exportViewAsJsonKeyValFormat(Writer writer, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[],int freezeIDX,int startIndex, int endIndex, final ZDBDataSetModel tableData, HashMap<Object, String> conf,final ZDBRequest req, final ZDBGrid grid) throws Exception{        
                Boolean needValidJSON = req.getBooleanParam("ZOHO_VALID_JSON", false);
		final String exportAs = needValidJSON ? "VALID_JSON" : "JSON";
		boolean includeHidden =Boolean.valueOf((String)conf.get("HIDDEN"));
		boolean includeRowIDs = Boolean.valueOf((String)conf.get("ROWIDS"));
		final boolean includePiiForSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
                final boolean includePii = includePiiForSplCase ? includePiiForSplCase : Boolean.valueOf((String)conf.get("PIICOL")); 
		final String whatToExport = (String) conf.get("WHATTO");
                final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? (String.valueOf(conf.get("SELECTEDCOLUMNS"))).split(",") : new String[0] ;
                final String[] mergedHeaders = ZDBExportUtil.getMergedHeaders(xHeaderModel,viewCols,freezeIDX,includeHidden,includeRowIDs,whatToExport, colArray, includePii);
		if(startIndex < 0){
			startIndex = 0;
		}
                writer.write("{\n");
                writer.write("\t"+"\"data\":  [\n");                
                try{
				if (grid != null) {
					grid.tableData.setViewType(grid.vc);
				}
				tableData.iterateInBatches(new DataSetIterator() {
					boolean isFirst = true;
					@Override
					public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
						try
						{		
                                                        
							ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
							isFirst = true;
							if(grid != null && grid.tableData.isSummaryView()) {
								try {
									if(grid.streamedExpLastRow != null) {
										grid.tableData.addRow(0, grid.streamedExpLastRow);
										startIndex++;
										endIndex++;
									}
									grid.updateTableModel();
								}
								catch(Exception e) {
									LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
								}
							}
							for(int i = startIndex, j = endIndex; i < j; i++) {
								ZDBRow r = tableData.getRowAt(i);
									// Same comma rule as exportViewAsJSON: the first row of a
									// batch is preceded by a comma only when the model's actual
									// start index is above 0.
									if(!isFirst || tableData.getActualStartIndex() > 0){
										writer.write(",\n");
									}
									isFirst = false;
									writer.write("\t\t{");
									boolean isCommaNeeded = false;
                                                                        int curHeaderCount = 0;
									for(int x = 0, y = viewCols.size(); x < y; x++){
										if(isValidColumn(viewCols, x, includeHidden, includeRowIDs,whatToExport,colArray, includePii)){
                                                                                        String colName = needValidJSON ? EscapeUtil.escSplCharsAsJSON(mergedHeaders[curHeaderCount]) : EscapeUtil.escSplCharsAsJS(mergedHeaders[curHeaderCount]);
                                                                                        curHeaderCount++;
											ZDBCell curCell = r.getCell(x); 
											String convValue = curCell.getFormattedValue(exportAs, ctx);
											if(isCommaNeeded){
												writer.write(",");
											}
                                                                                        isCommaNeeded = true;
                                                                                        writer.write("\""+colName+"\":");
											writer.write("\""+convValue+"\"");
										}
									}
									writer.write("}");
								}							
						}
						catch(Exception e){
							throw new RuntimeException(e);
						}
						if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1) {
							grid.streamedExpLastRow = grid.tableData.getRowAt(grid.tableData.getRowCount()-1);
						}
						tableData.addToRowCount(endIndex);
					}
				}, startIndex, endIndex);
			} 
			finally { 
				if(ZDBSheetFormat.canUseThreadLocalFormatters.get().booleanValue()){
					Iterator<Object[]> viewColIte = viewCols.iterator();
					while(viewColIte.hasNext()) {
						viewColIte.next()[74] = null;
					}
				}
			}
              // Closes the data array and the outer object.
              writer.write("\n\t]");
		writer.write("\n}"); 
	}
       
}
