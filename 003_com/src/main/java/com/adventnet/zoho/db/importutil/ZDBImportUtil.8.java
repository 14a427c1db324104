package com.adventnet.zoho.db.importutil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.LoopbackAddedIPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants
{
    private static Logger logger =  Logger.getLogger(ZDBImportUtil.class.getName());
	
	/**
	 * This method stores FTP details
	 * @param impFTPProps
	 * @throws Exception
	 */
	public static void storeFTPImportDetails(Object[] impFTPProps) throws Exception
	{
        // Expected layout: 0 object id, 1 host, 2 port (must be an Integer), 3 protocol, 4 path, 5
        // SSH auth type. Host, port and path are stored encrypted, with the port as its decimal
        // string.
        SQLQueryAPI.executeUpdate("ZDBSetFTPImportProps", new Object[][]{
				{"OBJID", impFTPProps[0]},
				{"PROTOCOL", impFTPProps[3]},
				{"SSHAUTHENTICATIONTYPE", impFTPProps[5]},
				{"ENCRYPTED_HOSTNAME", EARUtil.encrypt((String)impFTPProps[1])},
				{"ENCRYPTED_PORT", EARUtil.encrypt((Integer)impFTPProps[2]+"")},
				{"ENCRYPTED_FILEPATH", EARUtil.encrypt((String)impFTPProps[4])},
		}, null, true);
	}
    public static void storeWebOAuthImportDetails(Object[] impOAuthProps) throws Exception
    {
        // Expects at least 16 entries. Entries 1, 2, 7 and 8 must be non-null. A null 6 or 9 is
        // stored as SQL NULL, a null 12 or 13 as 0, and a null 14 or 15 is encrypted as an empty
        // string.
        SQLQueryAPI.executeUpdate("ZDBSetOAuthImportProps", new Object[][]{
				{"OBJID", impOAuthProps[0]},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }
	
    public static void updateWebOAuthImportDetailsByWorkbookId(Object[] impOAuthProps, Long workbookId) throws Exception
    {
        // Same layout as storeWebOAuthImportDetails. Entry 0 is ignored, and rows are matched by
        // workbook id.
        SQLQueryAPI.executeUpdate("ZAUpdateOAauthDetailsByWorkBookId", new Object[][]{
				{"WORKBOOKID", workbookId},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }

    public static void updateWebOAuthImportDetailsByAccessDBId(Object[] impOAuthProps, Long accessDBId) throws Exception
    {
        // Same layout as storeWebOAuthImportDetails. Entry 0 is ignored, and rows are matched by
        // access DB id.
        SQLQueryAPI.executeUpdate("ZAUpdateOAauthDetailsByAccessDBId", new Object[][]{
				{"MSACCESSDBID", accessDBId},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }
    
    public static void storeWebHawkImportDetails(Object[] impHawkProps) throws Exception
    {   
         // Entries 1 and 2 must be non-null. They are stored encrypted.
         SQLQueryAPI.executeUpdate("ZASetHawkImportProps", new Object[][]{
            {"OBJID", impHawkProps[0]},
            {"ENCRYPTED_HAWKID", EARUtil.encrypt(impHawkProps[1].toString())},
            {"ENCRYPTED_HAWKKEY", EARUtil.encrypt(impHawkProps[2].toString())},
            {"ALGORITHM", impHawkProps[3]},
         }, null, true);
    }
    
    public static void storeWebAWSImportDetails(Object[] impAWSProps) throws Exception
    {   
        // Entries 1, 2 and 4 must be non-null. A null entry 5 is stored as false.
        SQLQueryAPI.executeUpdate("ZASetAWSImportProps", new Object[][]{
           {"S3CONNECTIONID", impAWSProps[0]},
           {"ENCRYPTED_ACCESSKEY", EARUtil.encrypt(impAWSProps[1].toString())},
           {"ENCRYPTED_SECRETKEY", EARUtil.encrypt(impAWSProps[2].toString())},
           {"AWS_REGION", impAWSProps[3]},
           {"ENCRYPTED_SESSIONTOKEN",EARUtil.encrypt(impAWSProps[4].toString())},
           {"IS_FROM_WEB",impAWSProps[5] == null ? false : impAWSProps[5]},
        }, null, true);
   }
	
    public static Object getConvertedStream(OutputStream sourceStream, String fileName, String fileSuffix) {
        Object resultStream = sourceStream;
        // Binary and archive formats are handed on as an input stream over the buffered bytes,
        // which must be a commons-io ByteArrayOutputStream. Every other format is returned as the
        // given output stream.
        if (fileSuffix.equalsIgnoreCase("XLS") || fileSuffix.equalsIgnoreCase("XLSX") || fileSuffix.equalsIgnoreCase("ACCDB") || fileSuffix.equalsIgnoreCase("MDB") || ZipImportUtil.isZipFile(fileName) || fileSuffix.equalsIgnoreCase("sas7bdat") || fileSuffix.equalsIgnoreCase("sav") || fileSuffix.equalsIgnoreCase("rdata")) {
            byte[] intermediate = ((ByteArrayOutputStream) sourceStream).toByteArray();
            resultStream = new ByteArrayInputStream(intermediate);
        }
        return resultStream;
    }
	
	 static boolean checkForFTPFile(FTPClient ftpClient, String filename, Long zuId, String supMailId, ZDBRequest request) throws IOException
		{
			Boolean fileExists = false;
			// Only the first listed entry's size is checked. An empty or null listing means the
			// file is absent.
			FTPFile[] ftpFile = ftpClient.listFiles(filename);
			if(ftpFile != null && ftpFile.length > 0)
			{
				fileExists = true;
				long size = ftpFile[0].getSize();
				long maxSize = getImpFileSizeForUser(zuId);
				// The size is recorded even when the check below throws. The SFTP variant records
				// it only after the check passes.
				request.setAttribute("TotalDataSize",size);
				if (size > maxSize)
				{
					// The limit is shown in whole megabytes, truncated. A limit of 52428800 bytes
					// gives 50, and 52000000 gives 49.
					long sizeMB = maxSize/1048576;
					throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, sizeMB}, null, null, null);
				}				
				
			}
			
			return fileExists;
		}
	 
	 static boolean checkForSFTPFile(ChannelSftp channelSftp, String filename, Long zuId, String supMailId, ZDBRequest request) throws Exception
	    {
	        // lstat reports a symbolic link itself rather than its target. Directories count as
	        // not found.
	        SftpATTRS fileAttrs = channelSftp.lstat(filename);
	        if(fileAttrs != null && !fileAttrs.isDir())
	        {
	            long size = fileAttrs.getSize();
	            long maxSize = getImpFileSizeForUser(zuId);
	            if (size > maxSize){
	                long sizeMB = maxSize/1048576;
	                throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, sizeMB}, null, null, null);
	            }
	            request.setAttribute("TotalDataSize",size);
	            return true;
	        }
	        return false;

	    }
	 
	 
	 public static void writeOutputStream(OutputStream is,File fileObj) throws IOException
	    {
	        BufferedReader reader=null;
	        BufferedWriter writer=null;
	        try
	        {
	            StringBuffer fileEncoding = new StringBuffer();
	            // The stream must be a commons-io ByteArrayOutputStream, or this cast fails. The
	            // whole content is held in memory.
	            byte[] fileContent=((ByteArrayOutputStream)is).toByteArray();
	            long length=fileContent.length;
	            byte[] bomByte=new byte[4];
	            int bomLen = fileContent.length > 4 ? 4 : fileContent.length;
	            for (int i=0;i<bomLen;++i) {
	                bomByte[i] = fileContent[i];
	            }
                    // empty zip archive (end-of-central-directory signature only)
                    if((bomByte[0] == 0x50) && (bomByte[1] == 0x4B) && (bomByte[2] == 0x05) && (bomByte[3] == 0x06))
                    {
                        throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY,null,null);
                    }
                    // zip archive: extract the first entry as is
                    else if((bomByte[0] == 0x50) && (bomByte[1] == 0x4B) && (bomByte[2] == 0x03) && (bomByte[3] == 0x04))
	            {
	                ZipInputStream zipFileIS = null;
                        ByteArrayInputStream bis=new ByteArrayInputStream(fileContent);
	                zipFileIS = new ZipInputStream(bis);
	                ZipEntry entry;
	                // Only the first entry is extracted, as raw bytes with no charset conversion.
	                // An archive with no entries falls through to the text path below.
	                if ((entry = zipFileIS.getNextEntry()) != null)
	                {
	                    BufferedOutputStream bos = null;
	                    try
	                    {
	                        final byte[] buffer = new byte[1024];
	                        int size;
	                        bos = new BufferedOutputStream(new FileOutputStream(fileObj), buffer.length);
	                        while ((size = zipFileIS.read(buffer)) != -1)
	                        {
	                            bos.write(buffer, 0, size);
	                        }

	                    }
                        finally
                        {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }

                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }
                            if (zipFileIS != null) {
                                try {
                                    zipFileIS.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }
	                    }
                        return;
	                }

	            }
	            // The returned count is the number of leading bytes to skip. The found encoding
	            // goes into fileEncoding, and an empty result falls back to UTF-8. Inputs shorter
	            // than four bytes leave the rest of bomByte as zero.
	            int remBom=getCharacterSet(bomByte,fileEncoding);
                    if(fileEncoding.toString().equals("")){
                        fileEncoding.append("UTF-8");
                    }
	            byte[] bytesToWrite= Arrays.copyOfRange(fileContent, remBom, fileContent.length);
	            
	            writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                    reader=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytesToWrite), fileEncoding.toString()));
	            String curLine;
	            // Lines are rewritten in UTF-8 with "\n" endings whatever the source encoding.
	            // CRLF input becomes LF, and a final newline is always added.
	            while((curLine=reader.readLine())!=null){
	                writer.write(curLine);
	                writer.write("\n");
	            }

	        }
	        finally
	        {   
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
	        }
	    }
	    
	    public static void createPkEliminateDups(String tempTableName, Adapter adapter, String columnNamesForSelect, ArrayList<String> clientCols, String[] matchCols, NewTxnAndSqlLogBinDets ttTxnSqlLogBin, String uniqueCol) throws Exception{
                    StringBuilder sb= new StringBuilder(32);
	            int c=0;
	            // The insert column list and clientColArr keep the same order as clientCols.
	            String[] clientColArr = new String[clientCols.size()];
	            for (String colName : clientCols) {
	                if(c==0){sb.append(colName);}
	                else{sb.append(","+colName);}
	                clientColArr[c]=colName;
	                c++;
	            }
                    
	            StringBuilder uniqueCols=new StringBuilder();
	            c=0;
	            if(matchCols!=null){
	            	for(int i=0; i<matchCols.length; i++){
	            		if(c==0){uniqueCols.append(matchCols[i]);}
			                else if(c<5){uniqueCols.append(","+matchCols[i]);}
			                c++;
		            }
	            }
	            else{uniqueCols=uniqueCols.append("__ZDBID");}
                // Steps run in order: copy the table shape, add the key, optionally add the unique
                // column, then insert. The key must exist before the insert so that repeated keys
                // collide there.
                String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][]{{"TEMPTABLENAME",tempTableName+"_withpk"},{"TABLENAME",tempTableName}}, true);
                // Only the first five match columns form the key. With seven match columns, the
                // last two are skipped. With no match columns, the key falls back to __ZDBID. An
                // empty array yields an empty key list.
                String addPkQry = SQLQueryAPI.getSQLString("ZDBGetADDPKQry", new Object[][]{{"TABLENAME",tempTableName + "_withpk"}, {"UNIQUECOLS",uniqueCols.toString()}}, true);
                SQLQueryAPI.executeUpdateInNewTxn(createQueryForTempTable, adapter, ttTxnSqlLogBin);
	            SQLQueryAPI.executeUpdateInNewTxn(addPkQry, adapter, ttTxnSqlLogBin);
				if((uniqueCol != null) && ZDBGeneralUtil.isPGBuild())
				{
					String addUserPKQry = SQLQueryAPI.getSQLString("ZDBGetADDUKQry", new Object[][]{{"TABLENAME",tempTableName + "_withpk"}, {"COLUMNNAME",uniqueCol}}, true);
                    SQLQueryAPI.executeUpdateInNewTxn(addUserPKQry, adapter, ttTxnSqlLogBin);
				}
                // On PostgreSQL the update side reads the incoming row from EXCLUDED. Otherwise it
                // reads from the source temp table by name.
                String updateStr = ZDBGeneralUtil.isPGBuild() ? ImportDataController.getSQLUPDATEstring(tempTableName + "_withpk", "EXCLUDED", clientColArr) : ImportDataController.getSQLUPDATEstring(tempTableName + "_withpk", tempTableName, clientColArr);

                    String updateQryToRemoveDups = SQLQueryAPI.getSQLString("ZDBUpdQryToIgnoreDups",
                            new Object[][]{{"INSERTTABLE", tempTableName + "_withpk"}, {"INSERTCOLS", sb}, {"SELECTCOLUMNS", columnNamesForSelect}, {"SELECTTABLE", tempTableName}, {"UPDATESTR", updateStr}}, true);
	            SQLQueryAPI.executeUpdateInNewTxn(updateQryToRemoveDups, adapter, ttTxnSqlLogBin);
                // The _withpk copy replaces the original under the original name. Callers keep
                // using tempTableName afterwards.
                QueryUpdaterUtil.renameTableAndDropTable(tempTableName + "_withpk", tempTableName, adapter, ttTxnSqlLogBin);
	            // The commit on PostgreSQL runs on the given adapter after the rename.
	            if(ZDBGeneralUtil.isPGBuild()){
	            	 SQLQueryAPI.executeUpdate("commit",adapter);
	            	}
	    }
		private static boolean isPrivateIPAddress(String ipAddress)throws UnknownHostException
		{
			String LOCALHOST = "localhost";
			String RESOLVEDLOCALHOST = InetAddress.getByName("localhost").getHostAddress();
			// "localhost" is matched after trimming and ignoring case. The resolved loopback
			// address must match exactly.
			if(ipAddress.trim().equalsIgnoreCase(LOCALHOST) || ipAddress.equals(RESOLVEDLOCALHOST)){
				return true;
			}
			// Any other name is resolved through DNS, and only the resolved address is tested for
			// being private.
			InetAddress address = InetAddress.getByName(ipAddress);
			String resolvedIpAddress = address.getHostAddress();
			return LoopbackAddedIPUtil.isPrivateIP(resolvedIpAddress);
		}
		
    public static void checkPrivateIPAndThrowException(String hostName) throws Exception {
        boolean allowPrivIP = Boolean.parseBoolean(ZDBGlobalSettings.get("import.allow.privateIP", "false"));
        // The host is resolved before the setting is read. An unresolvable host therefore throws
        // UnknownHostException even when private IPs are allowed.
        if (isPrivateIPAddress(hostName) && !allowPrivIP) {
            throw new ZDBException(ZDBImportErrorCodes.FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, null, hostName);
        }
    }
    
    public static void checkPrivateIPAndThrowException_WL(String url) throws Exception{
        String hostName = new URL(url).getHost();
        String toLog = "Web Import Host: "+hostName;
        logger.log(Level.INFO, toLog);
        // Whitelisted hosts return before any DNS lookup. The host comes from the URL without its
        // port.
        if(isWhiteListedIP(hostName))
        {
            return;
        }
        boolean allowPrivIP = Boolean.parseBoolean(ZDBGlobalSettings.get("import.allow.privateIP", "false"));
        if(isPrivateIPAddress(hostName) && !allowPrivIP){   
                throw new ZDBException(ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, null, hostName);
        }
    }
    
    public static boolean canUseWrapper(String url) throws Exception{
        String hostName = new URL(url).getHost();
        if(isWhiteListedIP(hostName))
        {       
            logger.log(Level.INFO, "Internal domain whitelisted");
            // For whitelisted hosts the wrapper is used unless the URL may skip it. Other hosts
            // use it only when import.useWrapper.forall is true, which defaults to false.
            return !canSkipWrapperForURL(url);
        }
        else
        {
            boolean canUseWrapperForAllURLs = Boolean.parseBoolean(ZDBGlobalSettings.get("import.useWrapper.forall", "false"));
            String toLog = "Can use Wrapper for external URLs: "+canUseWrapperForAllURLs;
            logger.log(Level.INFO, toLog);
            return canUseWrapperForAllURLs;
        }
    }
    
    private static boolean isWhiteListedIP(String hostName)
    {
        String allowedHosts = ZDBGlobalSettings.get("import.allowed.privateHosts");
        // The setting lists hosts each wrapped in '#', for example "#hostA#hostB#", so "hostA"
        // matches but "host" does not. A '*' anywhere in the setting whitelists every host. A
        // missing setting whitelists none.
        if( (allowedHosts != null) && ((allowedHosts.indexOf("*") != -1) || (allowedHosts.indexOf("#"+hostName+"#") != -1)))
        {       return true;    }
        else
        {   return false;   }
    }
}
