/*
 * Checks a newly produced zip against a stored reference zip. compare resolves both zip paths
 * under the reference and new roots, adding a VECTORWISE level for VW users and rejecting paths
 * that escape a root. It then stores the request in a thread-local and calls compareZip.
 * compareZip extracts both zips, pairs entries by position and compares them: images by
 * similarity, other files by data. On success it removes the extracted folders and the new zip.
 * The five-argument compareZip keys entries by a name prefix, rewrites image names inside the HTML
 * files to those keys, then compares the files byte by byte and returns a boolean.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.http.RequestUtil;

public class ZDBZipComparer
{
	private static final Logger LOGGER = Logger.getLogger(ZDBZipComparer.class.getName());
	public static String refFileLocation = AppResources.getProperty("service.startPath")+"/qa/ZAREFIMGDIR";
	public static String newFileLocation = AppResources.getProperty("service.startPath")+"/qa/ZANEWIMGDIR";
	/**
	 * The message pattern is just "{0}", so the first argument is the whole text shown.
	 */
	public static final ZDBErrorCode ZIP_MISMATCH = new ZDBErrorCode( 1002, "ZIP_MISMATCH" ,"{0}", 500);
	/**
	 * Set by compare and read by compareZip(File, File, StringBuilder) and getFiles, so those use
	 * the subfolder and file name of the request being compared on the current thread. While it
	 * is not set, getFiles extracts with no subfolder.
	 */
	private static final ThreadLocal<ZDBRequest> CURRENT_REQ = new ThreadLocal<ZDBRequest>();
	private static ZDBRequest zdbRequest;

	/**
	 * outFile is the base name without ".zip". On success the response gets "CHECKSUCCEDED". Any
	 * failure is rethrown as ZIP_MISMATCH, carrying the collected messages and the new zip's path.
	 */
	public static void compare(ZDBRequest req,HttpServletResponse response,String outFile) throws Exception
	{
		Long dbId=req.getOptionalLongParam("DBID");
		boolean isVWUser=false;
		if(dbId!=null){
			// The VW check runs only when a DBID parameter is present; otherwise the plain layout
			// is used.
			isVWUser=ColDBAdminUtil.isVWUser(ZDBSecurityAPI.getDBOwnerZUID(dbId,req),dbId,req);
		}
		String refFileName = outFile;
		StringBuilder errorMsgBuf=new StringBuilder("");
		String refFileDir=null;
		File refFile=null;
		File newFile=null;
		if(isVWUser){
			refFileDir = ZAImageChecker.createDir(refFileLocation+"/VECTORWISE/", req.getParameter("ZDBQAREFSUBDIR"));
			// fileInside throws IOException if the canonical path leaves the root, for example
			// when ZDBQAREFSUBDIR is "../x".
			refFile = fileInside(refFileLocation, refFileDir+"/"+refFileName+".zip");
			newFile = fileInside(newFileLocation, newFileLocation+"/VECTORWISE/"+req.getParameter("ZDBQAREFSUBDIR")+"/"+refFileName+".zip");
		}else{
			refFileDir = ZAImageChecker.createDir(refFileLocation, req.getParameter("ZDBQAREFSUBDIR"));
			refFile = fileInside(refFileLocation, refFileDir+"/"+refFileName+".zip");
			newFile = fileInside(newFileLocation, newFileLocation+"/"+req.getParameter("ZDBQAREFSUBDIR")+"/"+refFileName+".zip");
		}
		// This must be set before compareZip, which reads the subfolder from it. It is removed in
		// finally so a pooled thread does not carry the request into a later call.
		CURRENT_REQ.set(req);
        try{
			compareZip(newFile,refFile,errorMsgBuf);
			response.getOutputStream().println("CHECKSUCCEDED");
		}catch(Exception ex){
			// The original exception is dropped here; errorMsgBuf may be empty if the failure came
			// before anything was appended.
			throw new ZDBException(ZIP_MISMATCH,new Object[]{errorMsgBuf.toString()+" in Check the files at " + newFile.getAbsolutePath()},null);
		}finally{
			CURRENT_REQ.remove();
		}
	}

	/**
	 * CURRENT_REQ must be set, because its request is dereferenced on success. Cleanup uses the
	 * request's REFFILENAME rather than the names of the zips passed in.
	 */
	public static void compareZip(File resultZip,File refZip,StringBuilder errorMsgBuf) throws Exception
	{
		if(!refZip.exists()){
			errorMsgBuf.append("Reference file ").append(refZip.getName()).append(" is not found");
			throw new ZDBException(ZDBQAUtil.REF_FILE_NOT_FOUND, null, null);
		}
		List resultFiles = getFiles(resultZip,newFileLocation);
		List refFiles = getFiles(refZip,refFileLocation);
		// The file counts must match before pairing, since compareLists walks both lists in
		// parallel.
		if(resultFiles.size()!=refFiles.size()){
			errorMsgBuf.append("No.of files in the new Zip ").append(resultZip).append(" are not matching with the reference zip ").append(refZip);
			throw new ZDBException(ZIP_MISMATCH,new Object[]{errorMsgBuf.toString()},null);
		}
		List diffList = new ArrayList();
		boolean st = compareLists(resultFiles,refFiles,diffList,errorMsgBuf);
		ZDBRequest zdbreq = CURRENT_REQ.get();

		if(st){
			// deleteDir removes only direct children. The reference zip itself is kept, while the
			// new zip is deleted.
			deleteDir(fileInside(newFileLocation, newFileLocation+"/"+zdbreq.getParameter("ZDBQAREFSUBDIR")+"/"+zdbreq.getParameter("REFFILENAME")));
			deleteDir(fileInside(refFileLocation, refFileLocation+"/"+zdbreq.getParameter("ZDBQAREFSUBDIR")+"/"+zdbreq.getParameter("REFFILENAME")));
			fileInside(newFileLocation, newFileLocation+"/"+zdbreq.getParameter("ZDBQAREFSUBDIR")+"/"+zdbreq.getParameter("REFFILENAME")+".zip").delete();
			return;
		}else{
			throw new ZDBException(ZIP_MISMATCH,new Object[]{errorMsgBuf.toString()},null);
		}
	}

	/**
	 * The separator appended to the base stops a sibling such as ZAREFIMGDIRX from passing as
	 * inside ZAREFIMGDIR, and it also rejects the base itself. The returned File keeps the path as
	 * given, not the canonical one.
	 */
	private static File fileInside(String baseDir, String path) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		File file = new File(path);
		if(!file.getCanonicalPath().startsWith(basePath + File.separator)){
			throw new IOException("Path is outside of the directory " + baseDir + ": " + path);
		}
		return file;
	}

	/**
	 * Returns the extracted non-directory entries in zip order. Entries are listed from a stream,
	 * while their bytes are copied through the ZipFile.
	 */
	public static List getFiles(File zipFile,String filePath) throws Exception
	{
		ArrayList list = new ArrayList();
		ZipFile zip = null;
		String newDir= null;
		String folderName=null;
		ZipEntry entry=null;
		zip = new ZipFile(zipFile);
		File file = new File(zip.getName());
		file.mkdir();
		ZipInputStreamWrapper zis = null;
		try{
		ZDBRequest zdbreq = CURRENT_REQ.get();
		if(zdbreq!=null){
			folderName = zdbreq.getParameter("ZDBQAREFSUBDIR");
		}
		if(folderName==null){
			folderName="";
		}
		// The target is filePath/<subfolder>/<zip name up to ".zip">; for example, report.zip with
		// subfolder t1 goes to filePath/t1/report. A name without ".zip" makes substring throw.
		// Element 1 of the returned array is the prefix each canonical destination must start
		// with.
		String[] newDirPath =ZAImageChecker.createDirAndReturnPath(filePath, folderName+"/"+file.getName().substring(0,file.getName().indexOf(".zip")));
		newDir = newDirPath[0];
		zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
		while( (entry = zis.getNextEntry()) != null){
			String name = entry.getName();
			if(!entry.isDirectory()){
				File newFile = new File(newDir+File.separator+name);
				String canonicalDestinationFile = newFile.getCanonicalPath();
				// Rejects entries such as "../evil.txt" whose canonical destination falls outside
				// the target folder.
				if (!canonicalDestinationFile.startsWith(newDirPath[1])) 
				{
					throw new Exception("Entry is outside of the target directory: " +name);
				}
				list.add(newFile);
				// unzip logs its failures instead of throwing, so the file is listed even if
				// extraction failed.
				unzip(zip,entry,newDir,newDirPath[1]);
			}else{
				File dir = new File(newDir+"/"+name);
				// mkdir creates only one level, so it depends on parent entries having come first.
				dir.mkdir();
			}
		}
		}finally{
			zip.close();
			if(zis!=null){
				zis.close();
			}
		}
		return list;
	}

	/**
	 * Copies one byte at a time through buffered streams and repeats the canonical-path check. Any
	 * error is logged and swallowed, and close failures are ignored.
	 */
	public static void unzip(ZipFile zf,ZipEntry ze,String target,String canonPath)
	{  
		BufferedInputStream is = null;
		BufferedOutputStream dest = null;
		try
		{
			is = new BufferedInputStream(zf.getInputStream(ze));
			int count;
			String name=ze.getName();
			File zipFile = new File(target+"/"+name);
			if(!zipFile.getCanonicalPath().startsWith(canonPath)){
				throw new ZDBException(ZIP_MISMATCH,new Object[]{"Directory to unzip the zip file is not the specified directory"},null);
			}
			dest = new BufferedOutputStream(new FileOutputStream(zipFile));
			while((count = is.read()) >= 0)
			{
				dest.write(count);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(java.util.logging.Level.SEVERE,"Stack Trace : ",e);
		}
		finally
		{
			try
			{
				is.close();
				dest.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
		}
	}

	/**
	 * Each result file is paired with the first unused reference file, so pairing follows zip
	 * order; for example, result [a,b] against reference [b,a] throws. Used slots are set to null,
	 * which changes both lists.
	 */
	private static boolean compareLists(List resultFiles,List refFiles,List diffFiles,StringBuilder errorMsgBuf)  throws Exception{
		boolean stat=true;
		File resultFile = null;
		File refFile = null;
		for(int i=0; i < resultFiles.size(); i++)
		{
			resultFile = (File)resultFiles.get(i);
			int j=0;
			while(j < refFiles.size())
			{
				refFile = (File)refFiles.get(j);
				if(refFile == null){
					j++;
					continue;
				}
				if(!resultFile.getName().equals(refFile.getName())){
					errorMsgBuf.append("File names mismatched inside the zip.");
					throw new ZDBException(ZIP_MISMATCH,new Object[]{errorMsgBuf.toString()},null);
				}
				boolean status = fileDiff(resultFile,refFile,true,errorMsgBuf);
				if(!status){
					stat = false;
					diffFiles.add(resultFile);
				}
				refFiles.set(j, null);
				resultFiles.set(i, null);
				break;
			}
		}
		return stat;
	}

	/**
	 * Image extensions go through the similarity check, and a failure there is recorded and
	 * returns false. Other files that differ throw at once with the collected message.
	 */
	private static boolean fileDiff(File newFile,File refFile,boolean status,StringBuilder errorMsgBuf) throws Exception
	{
        boolean st = false;
        if(newFile.getName().endsWith(".png") || newFile.getName().endsWith(".jpg") || newFile.getName().endsWith(".jpeg")){
            try{
                ZAAlmostSimilarImgChecker.checkIfSimilar(newFile,refFile);
                st=true;
            }catch(Exception ex){
                st=false;
				errorMsgBuf.append(" , ").append("REFERENCE_ZIP_MISMATCH").append(",").append(ex.getMessage()).append(" Check [[[ ").append(newFile.getName()).append(" ]]]").append("\n");
            }
        }else{
			st=FileCheck.dataMatches(newFile,refFile,false);
			if(st == false)
			{
				errorMsgBuf.append(" , newFile "+ newFile +" is different than the referance file "+ refFile);
				throw new ZDBException(ZIP_MISMATCH,new Object[]{errorMsgBuf.toString()},null);
			}
        }
		return st;
	}

	/**
	 * Only direct children are deleted; a non-empty subdirectory survives, and then the final
	 * delete of dir leaves it in place.
	 */
	public static void deleteDir(File dir)
	{
		if(dir.exists()){
			File[] files = dir.listFiles();
			if(files.length>0){
				for(int i=0; i<files.length; i++) {
					files[i].delete();
				}
			}
			dir.delete();

		}
	}

	public static boolean compareZip(File newZip,File refZip, String newFileDir, String refFileDir, String fileName) throws Exception
    {
		StringBuilder errorMsgBuf=new StringBuilder("");

		// getFiles appends the request's subfolder, if set, and the zip's base name below these
		// paths, so deleting them later removes everything extracted.
		String newDirPath = newFileDir+"/"+fileName;
		String refDirPath = refFileDir+"/"+fileName;
		List newFiles = getFiles(newZip,newDirPath);
		List refFiles = getFiles(refZip,refDirPath);
		// Returns early on a count mismatch; the messages built in errorMsgBuf are never returned
		// to the caller.
		if(newFiles.size()!=refFiles.size()){
			return false;
		}

		List diffList = new ArrayList();
		HashMap hmRef = new HashMap();
		HashMap hmRes = new HashMap();	
		removeRandomNumFromFileName(newFiles,refFiles, hmRef, hmRes);

		boolean st_ne = compareListsNew(diffList,errorMsgBuf, hmRef, hmRes);

		FileUtils.deleteQuietly(new File(newDirPath));
		FileUtils.deleteQuietly(new File(refDirPath));
		return st_ne;
	}


	/**
	 * Keys: names containing ".html" use the full name. Other names use the second "_" part, so
	 * "Chart_3_88.png" gives "3". Names starting "Image" use the text before "_reports" or the
	 * first two parts, so "Image_5_reports_7.png" gives "Image_5". A name with no "_" throws, and
	 * a duplicate key keeps the later file.
	 */
	public static void removeRandomNumFromFileName(List resultFiles,List refFiles, HashMap hmRef, HashMap hmRes) throws Exception{

		File resultFile = null;
		File refFile = null;
		// HTML files are keyed by full name, other files by the part of the name before the random suffix
		for(int i=0; i < resultFiles.size(); i++)
		{
			resultFile = (File)resultFiles.get(i);
			if(resultFile.getName().contains(".html")){
				hmRes.put(resultFile.getName(), resultFile);
			}else{
				String nameSplit[] = resultFile.getName().split("_");
				String orgFile = nameSplit[0];
				String index = nameSplit[1];
				if(orgFile.equals("Image")){
					int reportsIndex = resultFile.getName().indexOf("_reports");
					if(reportsIndex > -1){
						index = resultFile.getName().substring(0,reportsIndex);
					}else{
						index = nameSplit[0]+"_"+nameSplit[1];
					}
				}
				hmRes.put( index, resultFile);
			}
		}

		for(int i=0; i < refFiles.size(); i++)
		{
			 refFile = (File)refFiles.get(i);
			if(refFile.getName().contains(".html")){
				hmRef.put(refFile.getName(), refFile);
			}else{
				String nameSplit[] = refFile.getName().split("_");
				String orgFile = nameSplit[0];
				String index = nameSplit[1];
				if(orgFile.equals("Image")){
					int reportsIndex = refFile.getName().indexOf("_reports");
					if(reportsIndex > -1){
						index = refFile.getName().substring(0,reportsIndex);
					}else{
						index = nameSplit[0]+"_"+nameSplit[1];
					}
				}
				hmRef.put( index, refFile);
			}
		}
		// This runs after both maps are built, so each HTML file refers to the same keys that its
		// own map uses.
		replaceImgFileNameInHTMLFile(resultFiles,refFiles, hmRef,hmRes);
	}

	/**
	 * Only reference keys are walked, so extra result keys go unreported. flag is reset on each
	 * pass, so every size difference is recorded.
	 */
	private static boolean compareListsNew(List diffFiles,StringBuilder errorMsgBuf, HashMap hmRef, HashMap hmRes) throws Exception{
		boolean stat=true;
		boolean flag = false;
		for(Object entry:hmRef.entrySet()){
			String Key = (String) ((Map.Entry)entry).getKey();
			File refFile=(File)hmRef.get(Key);
			File resFile = (File)hmRes.get(Key);
			flag = false;
			if(resFile == null){
				errorMsgBuf.append("Result File Doesn't Exist : \n Result File : "+refFile.getName()+" Size:"+refFile.length());
				stat=false;
				continue;
			}
			if(resFile.length() == refFile.length()){
				boolean status = fileDiff(resFile,refFile);
				if(!status){
					diffFiles.add(resFile);
					errorMsgBuf.append("File Differs : \n Reference File : "+refFile.getName()+" \n New File : "+resFile.getName());
					stat=false;
				}
				flag = true;
			}else{
				if(!flag){
				errorMsgBuf.append("File Size Differs : \n Result File : "+resFile.getName()+" Size:"+resFile.length());
				stat=false;
				}
			}
		}
		return stat;
	}

	/**
	 * Only names ending in ".html" are rewritten, while the key rules match ".html" anywhere in
	 * the name.
	 */
	public static void replaceImgFileNameInHTMLFile(List resultFiles, List refFiles, HashMap hmRef, HashMap hmRes) throws Exception{

		File resultFile = null;
		File refFile = null;
		for(int i=0; i < resultFiles.size(); i++)
		{
			resultFile = (File)resultFiles.get(i);
			if(resultFile.getName().endsWith(".html")){
				replaceStringNew(resultFile, hmRes);
			}
		}

		for(int i=0; i < refFiles.size(); i++)
		{
			 refFile = (File)refFiles.get(i);
			if(refFile.getName().endsWith(".html")){
				replaceStringNew(refFile, hmRef);
			}
		}
	}

	/**
	 * The length check avoids reading both files when sizes differ. Any read error is logged and
	 * counted as a difference.
	 */
	private static boolean fileDiff(File actualFile,File resultFile) throws Exception{
		try
		{
			if(actualFile.length()!=resultFile.length())
			{
				return false;
			}
			if ( Arrays.equals(getAsByteArr(actualFile.getPath()),getAsByteArr(resultFile.getPath())))
			{
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE,"Stack Trace : ",e);
			return false;
		}
	}

	/**
	 * The file is rebuilt with CRLF after every line. Each file name is used as a regex, so its
	 * "." matches any character, and each key as the replacement text. For example,
	 * "Chart_3_88.png" becomes "3".
	 */
	public static void replaceStringNew(File file, HashMap hm) throws Exception
	{
		String fileName=file.getCanonicalPath();
    	String normalizedFileName = RequestUtil.normalize(fileName);
		BufferedReader reader = new BufferedReader(new FileReader(normalizedFileName));
		String line = "", oldtext = "";
		while((line = reader.readLine()) != null)
		{
			oldtext += line + "\r\n";
		}
		reader.close();

		Iterator ite = hm.entrySet().iterator();
		while(ite.hasNext())
		{
			Map.Entry ent = (Map.Entry)ite.next();
			oldtext = oldtext.replaceAll(((File)ent.getValue()).getName(),(String)ent.getKey());
		}

		FileWriter writer = new FileWriter(normalizedFileName);
		writer.write(oldtext);
		writer.close();
	}

	public static byte [] getAsByteArr(String fileName) throws IOException
	{
		RandomAccessFile rd = new RandomAccessFile(fileName,"r");
		try
		{
			// The length is cast to int, so a file over 2 GB gives a wrong or negative size and
			// fails.
			byte [] arr = new byte[ (int ) rd.length()];
			rd.readFully(arr);
			return arr;
		}	
		finally
		{
			rd.close();
		}	
	}
}
