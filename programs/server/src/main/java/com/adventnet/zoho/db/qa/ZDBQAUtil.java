/*
 * Holds helpers for reference-based QA. The first copies a reader's lines into a file. The second
 * checks two PDFs page by page against their raw page content bytes. The third compares user
 * counts saved in a properties-style file with counts taken from an array. On any difference it
 * writes the new counts to a mismatch folder and throws. The folder paths are built once, when the
 * class loads, from the service.startPath property.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.lowagie.text.pdf.PdfReader;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is used for Reference based QA.
 */
public class ZDBQAUtil
{
    private static final Logger LOGGER = Logger.getLogger(ZDBQAUtil.class.getName());
    /**
     * Resolved once at class load, so later changes to service.startPath are not seen here.
     */
    public static String refFileDir = AppResources.getProperty("service.startPath")+"/qa/ZAREFIMGDIR";
    public static String newFileDir = AppResources.getProperty("service.startPath")+"/qa/ZANEWIMGDIR";
    /**
     * Also thrown by ZDBZipComparer.compareZip when its reference zip is absent.
     */
    public static final ZDBErrorCode REF_FILE_NOT_FOUND = new ZDBErrorCode( 222, "FILE_NOT_FOUND" ,"Reference file is not found", 500);

    /** 
     * Saves the BufferedReader's content in a file.
     */
    public static void saveToFile(BufferedReader is, File newFile) throws Exception
    {
        BufferedWriter bos = null;
        try
        {
            // FileWriter truncates any existing file and writes in the platform default charset.
            bos = new BufferedWriter(new FileWriter(newFile));
            String str = null;
            while((str = is.readLine()) != null)
            {
                bos.write(str);
                // Each line is written with the platform line separator, so CRLF input on Unix
                // becomes LF, and a final unterminated line gains a terminator.
                bos.newLine();
            }
        }
        finally
        {
            // The caller's reader is closed here as well, even when copying fails. Close errors
            // are only logged, so they never replace the exception from the copy loop.
            if(bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception e)
                {
	                LOGGER.log(java.util.logging.Level.SEVERE,"Stack Trace : ",e);
		        }
            }
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
	                LOGGER.log(java.util.logging.Level.SEVERE,"Stack Trace : ",e);
		        }
            }
        }
    }

    /**
     * Check whether the given two PDF files are same based on their page content.
     */
    public static boolean PDFFileCheck(File actualFile,File resultFile) throws Exception
    {
        boolean fileCheck=true;
        PdfReader reader1=null;
        PdfReader reader2=null;
        // Only the reference file is checked up front; a missing result file fails later, inside
        // the PdfReader constructor.
        if(!actualFile.exists()){
            throw new ZDBException(REF_FILE_NOT_FOUND, null, null);

        }
        reader1 = new PdfReader(actualFile.getAbsolutePath());
        reader2 = new PdfReader(resultFile.getAbsolutePath());
        // A differing page count ends the check at once, before any content is read.
        int pages=reader1.getNumberOfPages();
        if(pages!=reader2.getNumberOfPages()){
            return false;
        }
        // PdfReader numbers pages from 1. The compared bytes are the page content streams, so the
        // same visible output encoded differently counts as a difference.
        for(int i=1;i<=pages;i++){
             byte[] b1 = reader1.getPageContent(i);
             byte[] b2 = reader2.getPageContent(i);
             if(!Arrays.equals(b1, b2)){
                 return false;
             }

        }
        // This is reached only when every page's bytes were equal, and fileCheck is still true.
        return fileCheck;
    }

	/** This method used to check the user details in a file.
	 * @param fileName - filename from which we check the user details.
	 * @param userInfo - Object[] which have to check with values in fileName 
	 * @throws Exception
	 */
	public static void checkUserInfoMatches(String fileName, Object[] userInfo) throws Exception
    {
        // The saved values are later cast to String, so the map must hold only String values.
        Map savedInfo = TableInfo.getSavedInfo(fileName, false, null,false,false);
        Map<String, String> newInfo = getNewUserInfoMap(userInfo);

        // Each key seen here is removed from savedInfo, so after the loop savedInfo holds only
        // keys that the new data lacks.
        Iterator<String> it = newInfo.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        boolean mismatchPresent = false;
        while(it.hasNext())
        {
            boolean notEqual = false;

	        String oldValue = null;
	        String newValue = null;

            String prop = it.next();
            Object val = savedInfo.get(prop);
            if(val == null)
            {
                // newValue is not read on this path, so the message reports both values as null.
                notEqual = true;
            }
            else
            {
	            oldValue = (String) val;
	            newValue = newInfo.get(prop);
                if(newValue == null)
                {
                    notEqual = true;
                }
                else
                {
                    if(!oldValue.equals(newValue))
                    {
                        notEqual = true;
                    }
                }
            }
            // This removal changes the map returned by TableInfo.getSavedInfo.
            savedInfo.remove(prop);
            if(notEqual)
            {
                // Messages are joined with no separator between them.
                sb.append("Mismatch in ").append(prop).append(":: New Value = ").append(newValue).append(":: Old Value = ").append(oldValue);
                mismatchPresent = true;
            }
        }
        if(savedInfo.size() > 0)
        {
            Iterator it1 = savedInfo.keySet().iterator();
            while(it1.hasNext())
            {
                String prop = (String) it1.next();
                sb.append("New value not present for key ").append(prop).append(":: Old Value = ").append(savedInfo.get(prop));
                mismatchPresent = true;
            }
        }
        if(mismatchPresent)
        {
            // The new counts are written as escaped key=value lines to
            // <startPath>/qa/MisMatch/projects/<fileName>, replacing any earlier file there,
            // before the exception is thrown.
            String refDir = AppResources.getProperty("service.startPath") + "/qa/MisMatch/projects";
            File refDirFile = new File(refDir);
            if (!refDirFile.exists())
            {
                refDirFile.mkdirs();
            }
            File refFile = new File(refDir + "/" + fileName);
            if(refFile.exists())
            {
                refFile.delete();
            }
            PrintWriter pw = new PrintWriter(new FileOutputStream(refFile));
            Iterator<String> iter = newInfo.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                // HashMap iteration order is unspecified, so line order in the written file can
                // vary.
                String value = newInfo.get(key).toString();

                TableInfo.escapeForProps(key,true,pw);
                pw.append("=");
                TableInfo.escapeForProps(value,false,pw);
                pw.append("\n");
            }
            pw.close();
            throw new ZDBException(ZDBMetaDataErrorCodes.USERINFO_INFO_MISMATCH, new Object[]{sb.toString()}, null);
        }
    }

    /** 
     * Get the new userinformation mapped to new keys.
     */
    public static Map<String,String> getNewUserInfoMap(Object[]  userInfo)
    {
        // userInfo needs at least 7 elements, with indexes 0, 1, 2, 3 and 6 non-null. For example,
        // userInfo[0]=12 gives rowcount=12, and a null element throws NullPointerException.
        Map<String,String>  map = new HashMap<String,String> ();
        map.put("dbcount",userInfo[3].toString());
        map.put("rowcount",userInfo[0].toString());
        map.put("querycount",userInfo[1].toString());
        map.put("usercount", userInfo[2].toString());
        map.put("reportcount",userInfo[6].toString());
        return map;
    }

}
