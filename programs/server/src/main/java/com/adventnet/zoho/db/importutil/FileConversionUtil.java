/*
 * Converts uploaded import files into CSV through the shared file-parse library, then queues the
 * result for scheduled deletion. JSON and XML input go through getCSVFileFromJsonXml, which
 * applies column, line and size limits and stores the node list on the request under NODELIST.
 * Spreadsheet and HTML input go through getCSVFileFromXlsHtml, which picks a converter from the
 * file type, the Drive format and the integration subtype held on the request. getAllowedNodes
 * reads the node list from the input before conversion. Library FileUtilException codes for known
 * limits and for missing or empty files become ZDBException, and other library errors are rethrown
 * unchanged.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.bi.fileparseutil.FileParseUtil;
import com.zoho.bi.fileparseutil.FileParserExternalAPI;
import com.zoho.bi.fileparseutil.FileUtilException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FileConversionUtil
{
    public static void getCSVFileFromJsonXml(ZDBRequest request, String fileType, String inputFileName, String outputFileName,Boolean retainColNames, List allowedNodes, Map nodeDispNameMap,Boolean ifTableExists,String filePath) throws Exception
    {
        // The global "max.allowed.cols" setting takes precedence over the user's limit
        int maxColumns = ZDBImportUtil.getImportMaxColCountForUser(request, 1000);
        // When the global setting is absent, the user's limit is parsed back, so a user limit of
        // 500 yields 500.
        int maxColumnCount = Integer.parseInt(ZDBGlobalSettings.get("max.allowed.cols", Integer.toString(maxColumns)));

        // No default is supplied, so the setting must exist and be numeric, or Long.parseLong
        // throws NumberFormatException before any conversion starts.
        Long maxAllowedLines = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
        
        try
        {
            long allowedSize = JSONUtil.getAllowedSizeForJSONImport(request);
            
            boolean isXML = fileType.equals("XML");
            // A null list is replaced with an empty one, so neither the converter nor the NODELIST
            // attribute below receives null.
            allowedNodes = allowedNodes != null ? allowedNodes : new ArrayList();
            File outputFile;
            // Only the exact string JSON selects the JSON converter; every other type, not just
            // XML, goes to the XML converter, and isXML is true only for the exact string XML.
            if("JSON".equals(fileType)){
                outputFile = FileParseUtil.convertJSONToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, ifTableExists, maxAllowedLines, inputFileName, outputFileName, filePath);
            }
            else{
                outputFile = FileParseUtil.convertXMLToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, ifTableExists, maxAllowedLines, inputFileName, outputFileName, filePath);
            }
            
            // The same list object that was passed to the converter is published on the request
            // for later steps.
            request.setAttribute("NODELIST", allowedNodes);
            // The CSV file is not returned to the caller; here it is only queued for scheduled
            // deletion.
            ZDBFileUtil.deleteFileInScheduler(outputFile, 1);
        }
        catch(FileUtilException err)
        {
            // Column overflow is rethrown with the limit in force, the count reported by the
            // library and the support mail id; line overflow passes the line limit and the word
            // more in place of a count.
            if(err.errCode.errorCode == ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE.errorCode){
                throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxColumnCount, err.count, request.getDomainMap().getSupportMailId(request)}, null);
            }
            else if(err.errCode.errorCode == ZDBImportErrorCodes.FILE_EXCEEDS_IMPORT_LINES.errorCode){
                throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_IMPORT_LINES, new Object[]{maxAllowedLines, "more", request.getDomainMap().getSupportMailId(request)}, null);
            }
            else{
                // Other library errors propagate unchanged, and so do other exception types, since
                // only FileUtilException is caught.
                throw err;
            }       
        }
    }
    
    public static File getCSVFileFromXlsHtml(ZDBRequest req, String inputFileName, int tableNo,String fileType,boolean isPermDir,String pathForOutputFile) throws Exception
    {
       File csvFile = null;
        try{
            boolean isFromGDrive = false;
            String gDrive_Format = ""; 
            String fileSubtype = "";
            // Each optional input falls back to false or an empty string, so a request with none
            // of them set is routed by fileType alone.
            if(req.getAttribute("ISFROMGDRIVE") != null){
                isFromGDrive = (Boolean)req.getAttribute("ISFROMGDRIVE");
            }
            
            if(req.getAttribute("ZDBGDRIVEFORMAT") != null){
                gDrive_Format = (String)req.getAttribute("ZDBGDRIVEFORMAT");
            }
            
            if(req.getParameter("ZDBFILESUBTYPE") != null){
                fileSubtype = req.getParameter("ZDBFILESUBTYPE");
            }
            
            boolean considerHiddenRows = true,  considerHiddenCols = true;
            String zuId = ZDBSecurityAPI.getZUID().toString();

            // A ZUID of -1 is dropped, so the name is just the timestamp; otherwise ZUID 12345 at
            // millisecond 500 gives the name 12345500.
            if(zuId.equals("-1")) {
                zuId = "";
            }

            String outputFileName = (zuId+""+System.currentTimeMillis());
            // HTML is checked first, so a Drive file whose format contains HTM is converted as
            // HTML even when fileType names a spreadsheet.
            if(fileType.equalsIgnoreCase("HTML") || (isFromGDrive && gDrive_Format.toUpperCase().contains("HTM")) 
                    || (ZDBIntegrationUtil.isIntegFile(fileType) && "HTML".equals(fileSubtype)))
            {
                csvFile = FileParseUtil.convertHTMLToCSV(inputFileName, tableNo, outputFileName, pathForOutputFile);
            }
            else if((fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("GSHEET") || fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE") || fileType.equalsIgnoreCase("XLSX")) || 
                    (ZDBIntegrationUtil.isIntegFile(fileType) && ("XLS".equals(fileSubtype) || "XLSX".equals(fileSubtype))))
            {
                String newStreamForLicense = ZDBImportConstants.ASPOSE_LICENSE_PATH;

                // Hidden rows and columns are included unless these attributes turn them off; the
                // HTML branch ignores both.
                if(req.getAttribute("IMPORTHIDDENROWS") != null){
                    considerHiddenRows = (Boolean)req.getAttribute("IMPORTHIDDENROWS");
                }

                if(req.getAttribute("IMPORTHIDDENCOLS") != null){
                    considerHiddenCols = (Boolean)req.getAttribute("IMPORTHIDDENCOLS");
                }
                csvFile = FileParseUtil.convertXLSToCSV(inputFileName, tableNo, considerHiddenRows, considerHiddenCols, outputFileName, pathForOutputFile, newStreamForLicense); 
            }
            // When no branch matches, csvFile stays null, that null is passed to the deletion
            // helper, and the method returns null.
            fileDeletionScheduler(isPermDir,csvFile);
        }
        catch(FileUtilException err)
        {
            // A missing file keeps the library exception as the cause; an empty file is reported
            // without one.
            if(err.errCode.errorCode == ZDBImportErrorCodes.FILE_NOT_FOUND.errorCode)
            {
                throw new ZDBException(ZDBImportErrorCodes.FILE_NOT_FOUND, null, err);
            }
            else if(err.errCode.errorCode == ZDBImportErrorCodes.FILE_EMPTY.errorCode)
            {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
            else
            {
                throw err;
            }
        }
        return csvFile;
    }
   
   /**
    * For a permanent directory, deletePermanentFileThread is called, which takes no file argument;
    * other output is queued for deletion one file at a time.
    */
   private static void fileDeletionScheduler(boolean isPermDir, File csvFile)
   {
       
        if(isPermDir){
              ZDBFileUtil.deletePermanentFileThread();
        }else{
              ZDBFileUtil.deleteFileInScheduler(csvFile, 1);
        }
   }
   
     public static ArrayList<String> getAllowedNodes(String fileName, ZDBRequest request, List selCols, String fileType, String filePath) throws Exception {
         // The path is built by plain concatenation, so filePath must end with a separator.
         File inputFile = new File ( filePath + fileName );
         // JSON input is passed with a null object for the library to read itself; any other type
         // is first parsed from XML into a JSONObject.
         JSONObject jsonObj = (fileType.equalsIgnoreCase("JSON")) ? null : FileParserExternalAPI.getJSONObjFromXMLFile(inputFile);
         // Unlike the conversion method, this limit ignores the global max.allowed.cols setting,
         // so node selection and conversion can cap columns differently.
         int maxColumnCount = ZDBImportUtil.getImportMaxColCountForUser(request,1000);
         return FileParserExternalAPI.getAllowedNodes(inputFile, selCols, jsonObj, maxColumnCount);
     }
}
