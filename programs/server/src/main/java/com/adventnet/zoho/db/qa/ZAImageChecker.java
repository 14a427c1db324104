/*
 * Runs QA checks that compare freshly produced outputs (chart images, dashboard layout images, CSV
 * exports, JSON payloads, zip and other export files) against reference copies kept under the qa
 * folder of the service start path. Most checks first call createDirectoryForComparision, which
 * builds six directories from request values. The check then writes or locates the new output in
 * the "new" directory and compares it with the same-named file in the reference directory. In most
 * checks a match deletes the new file, while a mismatch or missing reference throws ZDBException
 * and leaves the new file on disk. JSON checks also record their outcome in
 * TestEngineServlet.JSONSTATUS.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.exportutil.ZDBImageExport;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.sas.container.AppResources;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZAImageChecker  
{
	/**
	 * refDir and refImageDir are built from the same property and suffix, so they name the same
	 * folder. refDir serves the flat reference lookups and generateRefFile, and refImageDir serves
	 * the per-check sub-directories.
	 */
	private static String refDir = AppResources.getProperty("service.startPath")+"/qa/ZAREFIMGDIR";
	public static String refImageDir = AppResources.getProperty("service.startPath")+"/qa/ZAREFIMGDIR";
	/**
	 * Root for newly generated outputs; each check creates its own sub-folders beneath it.
	 */
	public static String newImgOutDir = AppResources.getProperty("service.startPath")+"/qa/ZANEWIMGDIR";
	/**
	 * Root for the diff files that TestCompare writes when a JSON comparison runs.
	 */
	public static String diffJsonDir = AppResources.getProperty("service.startPath")+"/qa/ZADIFFJSONDIR";
	/**
	 * The "{0}" message templates take the assembled mismatch text passed as the single Object[]
	 * argument to ZDBException.
	 */
	public static final ZDBErrorCode REFERENCE_IMAGE_NOT_GIVEN = new ZDBErrorCode(1,"REFERENCE_IMAGE_NOT_GIVEN","zrpt.javaerr.qa.reference_image_not_given",400);
	public static final ZDBErrorCode IMAGE_INFO_MISMATCH = new ZDBErrorCode(2,"IMAGE_INFO_MISMATCH","{0}",500);

	private static final ZDBErrorCode REFERENCE_JSON_NOT_GIVEN = new ZDBErrorCode(8,"JSON_REFERENCE_NOT_GIVEN","zrpt.javaerr.qa.reference_json_not_given",400);
	public static final ZDBErrorCode JSON_INFO_MISMATCH = new ZDBErrorCode(9,"JSON_INFO_MISMATCH","{0}",500);

	/**
	 * Set once initialize has run, so the two base folders are only checked and created on the
	 * first image or CSV generation.
	 */
	private static boolean initialize = false;

	private static void initialize()
	{
		if(!initialize)
		{
			createDir(newImgOutDir);
			createDir(refDir);
			initialize = true;
		}
	}

	/**
	 * mkdir creates only the final folder, so the qa parent must already exist for this folder to
	 * appear.
	 */
	private static void createDir(String dirName)
	{
		File dirToCreate = new File(dirName);
		if(!dirToCreate.exists())
		{
			dirToCreate.mkdir();
		}
	}

	/**
	 * Compares canonical paths, which resolve "..". For example, a base of /s/qa/ZANEWIMGDIR and a
	 * file of /s/qa/ZANEWIMGDIR/../x.png resolve to /s/qa/x.png, which does not start with the
	 * base plus a separator, so an IOException is thrown. The added separator also rejects a
	 * sibling such as ZANEWIMGDIR2 that shares the prefix. A path equal to the base passes.
	 */
	private static void checkInsideDir(String baseDir, File file) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if(!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
		{
			throw new IOException("Invalid file path : " + file.getPath());
		}
	}

	/**
	 * Returns dirName unchanged, without creating it, when subDirName is null. Otherwise it
	 * validates the joined path against dirName, creates any missing levels with mkdirs, and
	 * returns the joined (non-canonical) path.
	 */
	public static String createDir(String dirName , String subDirName) throws Exception
	{
		if(subDirName == null)
		{
			return dirName;
		}
		String dirToCreate = dirName + File.separator + subDirName;
		File dirFile = new File(dirToCreate);
		checkInsideDir(dirName, dirFile);
		if(!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		return dirToCreate;
	}
	
	/**
	 * Like createDir, but returns the joined path in slot 0 and its canonical form in slot 1. When
	 * subDirName is null, slot 0 is dirName and slot 1 stays null.
	 */
	public static String[] createDirAndReturnPath(String dirName , String subDirName) throws Exception
	{
		String dirPath[] = new String[2]; 
		dirPath[0] = dirName;
		
		if(subDirName == null)
		{
			return dirPath;
		}
		String dirToCreate = dirName + File.separator + subDirName;
		File dirFile = new File(dirToCreate);
		checkInsideDir(dirName, dirFile);
		if(!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		
		dirPath[0] = dirToCreate;
		dirPath[1] = dirFile.getCanonicalPath();
		return dirPath;
	}
	/**
	 * Only the last extension is replaced with ".json": "sales.png" becomes "sales.json",
	 * "a.b.csv" becomes "a.b.json", and a name without a dot just gains ".json". Any existing file
	 * is deleted first, and missing parent folders are created.
	 */
	public static void createJsonFile(String jsonData, String fileName , String jsonnewSubDir) throws IOException
	{
		String baseName;
		String extension;

		int delimit = fileName.lastIndexOf('.');
		baseName = delimit == -1 ? fileName : fileName.substring(0,delimit);
		extension = ".json";


		File newFile = new File(jsonnewSubDir + "/" + baseName + extension);
		checkInsideDir(jsonnewSubDir, newFile);
		if(newFile.exists())
		{
			newFile.delete();
		}
		File parent = new File(newFile.getParent());
		if(!parent.exists())
		{
			parent.mkdirs();
		}
		newFile.createNewFile();

		FileWriter fw = new FileWriter(newFile); 

		BufferedWriter bw = new BufferedWriter(fw); 
		try
		{

		bw.write(jsonData.toString()); 

		}
		finally
		{
			// Closing the BufferedWriter also closes the wrapped FileWriter.
			bw.close();
		}
	}
	

	private static File generateImageFile(ZDBRequest zdbRequest,String dir) throws Exception
	{
		// Passing a null image makes the four-argument overload export the chart named by the
		// OBJID parameter.
		return generateImageFile(zdbRequest, dir,zdbRequest.getRequiredParam("FILENAME"),null);		
	}
	
	/**
	 * Builds the PNG in one of two ways. The old layout is fetched over HTTP from the dashboard
	 * design editor page, using the caller's cookie header, and that HTML is turned into an image.
	 * The new layout comes from the cached DashboardViewConfig layout JSON, with titles and
	 * descriptions added. Either image is then written to dir/fileName, replacing any existing
	 * file.
	 */
	private static File generateDashLayoutImageFile(ZDBRequest zdbRequest, String dir ,String fileName,Long objId,boolean isNewDashLayout) throws Exception
	{
		FileOutputStream fos = null;
		BufferedImage bufferedImage = null;
		File newFile = null;
		try {
			if(!isNewDashLayout) {
				ZDBDomainMap dm = zdbRequest.getDomainMap();
				String serverURL = dm.getServerAliasURL(zdbRequest);
				String url = serverURL + zdbRequest.getReportsContextName()+"/ZDBDashboardDesignEditor.cc?OBJID="+objId;
				String cookieStr = zdbRequest.getHeader("cookie");
				HashMap<String , String> params = new HashMap<String,String>();
				params.put("SUBREQUEST", "XMLHTTP");
				params.put("HOLDERWIDTH", "1080");
				params.put("STANDALONE", "true");;
				String dashHTMLSource = ZDBGeneralUtil.getResponseForUrlConnection(url,params,cookieStr);
				bufferedImage =ImageIO.read(MashupImageServlet.getFileFromCustomExportForOldDashLayout(dashHTMLSource, zdbRequest));
			}
			else {
				DashboardViewConfig dvc = (DashboardViewConfig)ZDBCacheAPI.getConfig(objId, zdbRequest);
				JSONObject fullJsonResp   = dvc.getLayoutResponse(zdbRequest, null);
				fullJsonResp  = ZDBDashboardUtils.addTitleAndDescToDashViews(dvc, fullJsonResp, zdbRequest);
				bufferedImage =ImageIO.read(MashupImageServlet.getFileFromCustomExportForNewDashLayout(fullJsonResp, zdbRequest));
			}
			newFile = new File(dir + "/" + fileName );
			checkInsideDir(dir, newFile);
			if(newFile.exists()){
				newFile.delete();
			}
			File parent = new File(newFile.getParent());
			if(!parent.exists())
				parent.mkdirs();
			newFile.createNewFile();
			fos = new FileOutputStream(newFile);
			ImageIO.write(bufferedImage, "png", fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return newFile;
	}
	
	/**
	 * The target path is validated before any export work, so a bad file name fails before the
	 * chart is rendered. A supplied image is written as-is, and only a null image triggers an
	 * export from OBJID with fixed arguments.
	 */
	private static File generateImageFile(ZDBRequest zdbRequest,String dir ,String fileName,BufferedImage bufferedImage) throws Exception
	{	
		initialize();
		checkInsideDir(dir, new File(dir + "/" + fileName));
		FileOutputStream fos = null;
		try
		{
			if(bufferedImage == null){
				Long objId = zdbRequest.getRequiredLongParam("OBJID");
				bufferedImage =ImageIO.read(MashupImageServlet.getFileFromCustomExport(zdbRequest, objId , 600, 500, false, false,false,false,false,null,null,false));
			}
			File newFile=null;
			
			newFile =  new File(dir + "/" + fileName);
			
			if(newFile.exists())
			{
				newFile.delete();
			}
			File parent = new File(newFile.getParent());
			if(!parent.exists())
			{
				parent.mkdirs();
			}
			newFile.createNewFile();
			fos = new FileOutputStream(newFile);
			ImageIO.write(bufferedImage, "png", fos);
			return newFile;
		}
		finally
		{
			if(fos != null)
			{
				fos.close();
			}
		}
	}

	/**
	 * Defaults to plain object comparison rather than array comparison.
	 */
	public static void checkForDiffJSON(String fileName , String jsonnewDir ,String jsonrefDir ,String jsondifDir) throws Exception
	{
		checkForDiffJSON(fileName, jsonnewDir, jsonrefDir, jsondifDir,false);
	}
	
	/**
	 * For a fileName of "chart1.png", this compares jsonnewDir/chart1.json with
	 * jsonrefDir/chart1.json and writes jsonrefDir's diff to jsondifDir/chart1_diff.json. A true
	 * result from TestCompare counts as a mismatch. There are three outcomes: a mismatch sets
	 * JSON_REFERENCE_MISMATCH and throws, a match deletes the new file and sets JSON_PASS, and a
	 * missing reference sets JSON_REFERENCE_NOT_GIVEN and throws REFERENCE_JSON_NOT_GIVEN. The new
	 * file is kept in both failure cases.
	 */
	public static void checkForDiffJSON(String fileName , String jsonnewDir ,String jsonrefDir ,String jsondifDir,Boolean isJsonArrayComparision) throws Exception
	{
	
		TestCompare t = new TestCompare();
		String baseName;
		String extension;

		int delimit = fileName.lastIndexOf('.');
		baseName = delimit == -1 ? fileName : fileName.substring(0,delimit);
		extension = ".json";

	
		File newFile = new File(jsonnewDir + "/" + baseName+extension );
		File refFile = new File(jsonrefDir + "/" + baseName+extension );
		checkInsideDir(jsonnewDir, newFile);
		checkInsideDir(jsonrefDir, refFile);
		checkInsideDir(jsondifDir, new File(jsondifDir + "/" +baseName+"_diff"+extension));

		// Produces text such as "Mismatched for , chart1.png , JSON_REFERENCE_MISMATCH".
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(" , ").append(fileName);
		
		boolean status = false;

		if (refFile.exists()){
			
			if(isJsonArrayComparision)
			{
				status = t.diffCompareForJsonArray(jsonnewDir + "/" + baseName+extension, jsonrefDir + "/" + baseName+extension , jsondifDir + "/" +baseName+"_diff"+extension);
			}
			else
			{
				status = t.diffCompare(jsonnewDir + "/" + baseName+extension, jsonrefDir + "/" + baseName+extension , jsondifDir + "/" +baseName+"_diff"+extension);
			}

			if(status || !refFile.exists()){
				errorMsgBuf.append(" , ").append("JSON_REFERENCE_MISMATCH");
				TestEngineServlet.JSONSTATUS.set("JSON_REFERENCE_MISMATCH");
				throw new ZDBException(JSON_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
			}
			newFile.delete();
			TestEngineServlet.JSONSTATUS.set("JSON_PASS");
			return;
		}
		errorMsgBuf.append(" , ").append("JSON_REFERENCE_NOT_GIVEN");
		TestEngineServlet.JSONSTATUS.set("JSON_REFERENCE_NOT_GIVEN");
		throw new ZDBException(REFERENCE_JSON_NOT_GIVEN, new Object[]{errorMsgBuf.toString()}, null);
	}

	/**
	 * The file name comes from the EXPFILENAME attribute with ".csv" appended, or else from the
	 * FILENAME parameter as-is. ROWIDS and HIDDEN default to true, and only a false value
	 * overrides the export settings. The output holds three sections in a fixed order: first the
	 * writeUFCritToWriter section, then the drill flow, then the grid as CSV. A reference file
	 * must follow the same order to match.
	 */
	private static File generateCSVFile(ZDBRequest zdbRequest,String dir) throws Exception
	{
		initialize();

		FileWriter sw = null ; 
		try
		{
			String fileName = (String)zdbRequest.getAttribute("EXPFILENAME"); 
			if(fileName == null)
			{
				fileName = zdbRequest.getRequiredParam("FILENAME");
			}
			else
			{
				fileName = fileName +'.'+"csv";
			} 

			File newFile=null;
			newFile =  new File(dir + "/" + fileName);
			checkInsideDir(dir, newFile);
			if(newFile.exists())
			{
				newFile.delete();
			}
			newFile.createNewFile();
			sw = new FileWriter(newFile);


			HashMap<Object,String> conf = ZDBExportServlet.getExportSettings(zdbRequest);
			boolean rowIds  = zdbRequest.getBooleanParam("ROWIDS",true);
			if(!rowIds)
			{
				conf.put("ROWIDS","false");
			}
			boolean hidden = zdbRequest.getBooleanParam("HIDDEN",true);
			if(!hidden)
			{
				conf.put("HIDDEN","false");
			}
			ZDBGrid grid = ZDBExportUtil.getGrid(zdbRequest, "CSV");

			ZDBExportServlet.writeUFCritToWriter(sw, conf, zdbRequest);
			ZDBExportServlet.writeDrillFlowToWriter(sw, conf, zdbRequest);
			ZDBExportAPI.exportViewAsCSV(sw, grid, conf, zdbRequest);

			return newFile;
		}
		finally {
			if(sw != null)
			{
				sw.close();
			}
		}
	}

	/**
	 * Writes a reference image straight into the refDir root, named by FILENAME and rendered from
	 * OBJID.
	 */
	public static void generateRefFile(ZDBRequestHttpImpl request) throws Exception
	{
		generateImageFile(request,refDir);
	}

	/**
	 * Looks up the reference under refDir/subdir/fileName. The method returns true on a match and
	 * otherwise throws, so it never returns false.
	 */
	public static boolean checkUserList(File resultFile, String fileName,String subdir) throws Exception
	{
		File refFile = new File(refDir + "/" + subdir +"/"+ fileName);

		boolean status = FileCheck.dataMatches(refFile,resultFile);
		if(status)
		{
			return true;

		}

		StringBuilder errorMsgBuf = new StringBuilder("Mismatched ::  ");
		errorMsgBuf.append(fileName).append(" , ").append("REFERENCE_FILE_MISMATCH");
		throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
	}

	/**
	 * Uses the flat newImgOutDir and refDir roots, ignoring sub-directories. A missing reference
	 * throws after the new image is written, leaving it on disk. A mismatch returns false instead
	 * of throwing and also keeps the new image.
	 */
	public static  boolean checkchartImgIfNoSVG(Long objId,String fileName,ZDBRequest zdbRequest) throws Exception
	{
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		// objId is appended with no space, giving text such as "Mismatched for42 , pie.png".
		errorMsgBuf.append(objId).append(" , ").append(fileName);

		File newFile =generateImageFile(zdbRequest,newImgOutDir);
		File refFile = new File( refDir + "/" + fileName);

		if(!refFile.exists())
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_NOT_GIVEN");
			System.out.println("error msg is"+errorMsgBuf.toString());
			throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}

		boolean status = FileCheck.dataMatches(refFile,newFile);
		if(status){
			newFile.delete();
		}
		return(status);

	}
	
	/**
	 * Returns six paths: 0 is the new output directory, 1 the reference directory, 2 refDir plus
	 * the engine folder (not created), 3 the new JSON directory, 4 the reference JSON directory,
	 * and 5 the JSON diff directory. For example, sub-directory "r1" with a remote database gives
	 * slot 0 as .../ZANEWIMGDIR/clouddb/r1. The JSON directories never include the engine folder.
	 */
	public static String[] createDirectoryForComparision(ZDBRequest zdbRequest) throws Exception
	{
		String newFileDir = null;
		String refFileDir = null;
		String refImgDir = null;
		String newJsonFilDir = null;
		String refJsonFilDir = null;
		String diffJsonFilDir = null;
		String[] directories = new String[6];
			
		String subDir = zdbRequest.getParameter("ZDBQAREFSUBDIR");
		// An absent ISDASHIMGCHECK parameter is treated as false.
		boolean isDashImgCompare = zdbRequest.getOptionalBooleanParam("ISDASHIMGCHECK") != null &&  zdbRequest.getOptionalBooleanParam("ISDASHIMGCHECK"); 
		Long dbId = ZDBImageExport.getDBIdFromObjId(zdbRequest);
		boolean isVWUser = ColDBAdminUtil.isVWUser(ZDBSecurityAPI.getDBOwnerZUID(dbId, zdbRequest), dbId, zdbRequest);
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, zdbRequest);
		String remDir = "";
		
		// The Vectorwise-user test is checked before the remote-database test, so a database that
		// is both gets /CSTORE or /VECTORWISE. /CSTORE is chosen only when COLDB_ENGINE_TYPE
		// equals "CStore" ignoring case.
		if(isVWUser) 
		{
			Object engineName = zdbRequest.getAttribute("COLDB_ENGINE_TYPE");
			if(engineName != null && engineName.toString().equalsIgnoreCase("CStore")){
				remDir =  "/CSTORE";
			}
			else{
				remDir =  "/VECTORWISE";
			}
		}
		else if(isRemoteDB) 
		{
			remDir = "/clouddb";
		}
		
		newFileDir = createDir(newImgOutDir + remDir , subDir);
		refFileDir = createDir(refImageDir + remDir , subDir); 
		refImgDir  = refDir + remDir;
		// The dashboard flag replaces slots 0 and 1 with dashLayout folders, which drop the engine
		// folder chosen above.
		if(isDashImgCompare)
		{
			newFileDir = createDir(newImgOutDir + "/dashLayout" , subDir);
			refFileDir = createDir(refImageDir + "/dashLayout" , subDir); 
		}
		newJsonFilDir = createDir(newImgOutDir +"/JSONDIR",subDir);
		refJsonFilDir = createDir(refImageDir +"/JSONDIR" , subDir);
		diffJsonFilDir =  createDir(diffJsonDir +"/JSONDIR" , subDir);
		
		directories[0] = newFileDir;
		directories[1] = refFileDir;
		directories[2] = refImgDir;
		directories[3] = newJsonFilDir;
		directories[4] = refJsonFilDir;
		directories[5] = diffJsonFilDir;
		
		return directories;		
	}
	/**
	 * Renders the old layout into the reference directory and the new layout into the new
	 * directory under the same name. No comparison is made here, and both PNGs are left on disk.
	 */
	public static void checkIfDashLayoutMatches(Long objId,String fileName,ZDBRequest zdbRequest) throws Exception
	{
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(objId).append(" , ").append(fileName);	
		String[] fileDir = createDirectoryForComparision(zdbRequest);
		generateDashLayoutImageFile(zdbRequest,fileDir[1],fileName,objId,false);
		generateDashLayoutImageFile(zdbRequest,fileDir[0],fileName,objId,true);
	}
	
	/**
	 * First tries an exact data match. Failing that, it asks ZAAlmostSimilarImgChecker, which
	 * reports failure by throwing, and appends that exception's message to the error text.
	 * deleteFile records only the exact match, so an image accepted as merely similar stays on
	 * disk.
	 */
	public static void checkIfChartMatches(Long objId,String fileName,ZDBRequest zdbRequest, BufferedImage bufImg ) throws Exception
	{
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(objId).append(" , ").append(fileName);
		
		String[] fileDir = createDirectoryForComparision(zdbRequest);
		File newFile = generateImageFile(zdbRequest,fileDir[0],fileName,bufImg);
		File refFile = TestEngine.getRefFile(fileDir[1], fileName, errorMsgBuf); 
		boolean status = FileCheck.dataMatches(refFile,newFile);
		String errorMsg = "";
		boolean deleteFile = status;
		if(!status)
		{			
			boolean canDifferSlightly = true;
			if(canDifferSlightly)
			{
				try
				{
					ZAAlmostSimilarImgChecker.checkIfSimilar(newFile, refFile);
					status = true;
				}
				catch(Exception ex)
				{
					errorMsg=ex.getMessage();
				}
			}
		}
		if(!status)
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_MISMATCH").append(",").append(errorMsg);
			throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}
		if(deleteFile)
		{
			newFile.delete();
		}
	}

	/**
	 * The JSON is pretty-printed with an indent of 4 before being written, so the file compared is
	 * the indented form. A null JSON result skips the check silently. A mismatch propagates as
	 * ZDBException.
	 */
	public static void checkJsonMatches(Long objId,String fileName,ZDBRequest req) throws Exception
	{
		
		String[] fileDir = createDirectoryForComparision(req);
		DataObject data = MashupImageServlet.getZAExportDO(req , objId);
		JSONObject jsonData = MashupImageServlet.getJsonData(req,objId , 600, 500,false, false, false, false, false, data,null, null, false, false);	
		if(jsonData != null)
		{
			createJsonFile(jsonData.toString(4),fileName ,fileDir[3] );
			checkForDiffJSON(fileName, fileDir[3], fileDir[4], fileDir[5]);
		}
	}
	
	/**
	 * A ZDBException from the comparison is swallowed, and the JSONSTATUS value it set is returned
	 * instead. Other exceptions, such as a path rejected by checkInsideDir, still propagate. With
	 * null jsonData, whatever JSONSTATUS last held is returned.
	 */
	public static String checkJsonMatches(String jsonData,String fileName,ZDBRequest request) throws Exception
	{
		String[] fileDir = createDirectoryForComparision(request);
		if(jsonData != null)
		{
			createJsonFile(jsonData,fileName ,fileDir[3] );
			try{
				checkForDiffJSON(fileName, fileDir[3], fileDir[4], fileDir[5]);
			}catch(ZDBException e){
				return TestEngineServlet.JSONSTATUS.get();
			}
		}
		return TestEngineServlet.JSONSTATUS.get();
	}
	

	/**
	 * The CSV is regenerated into slot 0, named from EXPFILENAME or FILENAME, and compared against
	 * fileName in slot 1. A mismatch throws and keeps the new file, and the error text uses the
	 * REFERENCE_IMAGE_MISMATCH label.
	 */
	public static void checkIfCSVMatches(Long objId,String fileName,ZDBRequestHttpImpl zdbRequest) throws Exception
	{
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(objId).append(" , ").append(fileName);
		
		String[] fileDir = createDirectoryForComparision(zdbRequest);
		
		File newFile = generateCSVFile(zdbRequest,fileDir[0]);
		File refFile = TestEngine.getRefFile(fileDir[1], fileName, errorMsgBuf);
		boolean status = FileCheck.dataMatches(refFile,newFile,true);
		if(!status)
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_MISMATCH");
			System.out.println("error msg is"+errorMsgBuf.toString());
			throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}
		newFile.delete();
	}

	/**
	 * The new archive is not produced here; it must already exist at slot 0 as fileName.format.
	 * The finally block runs after success or failure. A missing reference throws from there,
	 * which replaces any exception already in flight. If the comparison threw with a non-empty
	 * message, the mismatch branch is skipped and the original exception propagates. On success,
	 * CHECKSUCCEDED is written to the response.
	 */
	public static void checkIfZipMatches(Long objId,String fileName,String format,ZDBRequest zdbRequest,HttpServletResponse resp) throws Exception
	{
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(objId).append(" , ").append(fileName);
		
		String[] fileDir = createDirectoryForComparision(zdbRequest);
		
		File refFile = TestEngine.getRefFile(fileDir[1], fileName+"." +format, errorMsgBuf ,false);

		File newFile =  new File(fileDir[0] + "/" + fileName+"."+format);
		checkInsideDir(fileDir[0], newFile);
		
		boolean status =  false;
		String errorMsg="";

		try
		{
			status = ZDBZipComparer.compareZip(newFile, refFile , fileDir[0], fileDir[1], fileName);
		}catch(Exception ex)
		{
			errorMsg=ex.getMessage();
			errorMsgBuf.append(errorMsg);
			throw ex;
		}finally
		{
			if(!refFile.exists())
			{
				errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_NOT_GIVEN");
				throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
			}

			if(!status && "".equals(errorMsg))
			{
				errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_MISMATCH");
				throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
			}
			if(status)
			{
				newFile.delete();
				resp.getWriter().append("CHECKSUCCEDED");
			}
		}
	}
	
	/**
	 * EXPORTTYPE selects the comparison. PDF, HTML and XLS expect the file already exported at
	 * slot 0, while CSV is regenerated here. QASTREAMCHECK switches to a size-only comparison, and
	 * .xlsx files always use size only. Any other EXPORTTYPE leaves status false, so the method
	 * throws before newFile.delete is reached.
	 */
	public static void checkIfExpFilesMatches(Long objId,String fileName,ZDBRequest zdbRequest,HttpServletResponse resp) throws Exception
	{


		boolean status = false;
		boolean isSchMail = zdbRequest.getBooleanParam("ZDBMAILSCHTST", false);
		File newFile = null;
		StringBuilder errorMsgBuf = new StringBuilder("Mismatched for");
		errorMsgBuf.append(objId).append(" , ").append(fileName);
		String[] fileDir = createDirectoryForComparision(zdbRequest);
		File refFile	= TestEngine.getRefFile(fileDir[1], fileName, errorMsgBuf,false);
		checkInsideDir(fileDir[0], new File(fileDir[0] + "/" + fileName));
		boolean streamEnable = zdbRequest.getBooleanParam("QASTREAMCHECK",false);
		if(zdbRequest.getParameter("EXPORTTYPE").equals("PDF"))
		{   
			newFile = new File(fileDir[0] + "/" + fileName );
			status = !streamEnable ? ZDBQAUtil.PDFFileCheck(refFile,newFile) : FileCheck.fileSizeMatches(refFile, newFile);
		}
		else if(zdbRequest.getParameter("EXPORTTYPE").equals("CSV"))
		{   
			// Every ".csv" occurrence is removed, and generateCSVFile appends one back, so
			// "sales.csv" is regenerated as "sales.csv".
			fileName = fileName.replace(".csv", "");
			zdbRequest.setAttribute("EXPFILENAME", fileName);
			newFile = generateCSVFile(zdbRequest,fileDir[0]);
			status = !streamEnable ? FileCheck.dataMatches(refFile,newFile,true) : FileCheck.fileSizeMatches(refFile, newFile);
		}
		else if(zdbRequest.getParameter("EXPORTTYPE").equals("HTML"))
		{   
			newFile = new File(fileDir[0] + "/" + fileName );
			status = !streamEnable ? FileCheck.dataMatches(refFile,newFile,true) : FileCheck.fileSizeMatches(refFile, newFile);
		}
		else if(zdbRequest.getParameter("EXPORTTYPE").equals("XLS"))
		{ 
			if(fileName.endsWith(".xlsx")){
				newFile = new File(fileDir[0] + "/" + fileName );
				
				status = FileCheck.fileSizeMatches(refFile, newFile);
				
			}else{
				newFile = new File(fileDir[0] + "/" + fileName );
				status =  !streamEnable ? FileCheck.dataMatches(refFile,newFile,true) :FileCheck.fileSizeMatches(refFile, newFile);
			}
		}

		if(!refFile.exists())
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_NOT_GIVEN");
			throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}

		if(!status )
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_MISMATCH");
			throw new ZDBException(IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}
		newFile.delete();
		// Scheduled-mail test requests receive the success text through the output stream, and all
		// others through the writer.
		if(isSchMail)
		{
			resp.getOutputStream().println("CHECKSUCCEDED");
		}
		else
		{
			resp.getWriter().append("CHECKSUCCEDED");
		}
	}
	
	/**
	 * Returns true only for an exact, case-sensitive match of WHICHVIEW against the four names. A
	 * missing parameter yields false.
	 */
	public static Boolean getViewTypeStatus(ZDBRequest req)
	{
		String view_type = req.getParameter("WHICHVIEW");
		String allowedArr[] = {"PIVOT","SUMMARY","DASHBOARD","ANALYSIS"};
		List allowedList  = Arrays.asList(allowedArr);
		if(allowedList.contains(view_type))
		{
			return true;
		}
		else
			return false; 
	}

}
