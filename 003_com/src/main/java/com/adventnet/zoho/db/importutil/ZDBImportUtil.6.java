package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.EARUtil;
import com.epam.parso.CSVDataWriter;
import com.epam.parso.SasFileReader;
import com.epam.parso.impl.CSVDataWriterImpl;
import com.epam.parso.impl.SasFileReaderImpl;
import com.zoho.bi.fileparseutil.FileUtilException;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONObject;
import org.json.XML;

/**
 * Static helpers for importing files: converting JSON, XML and SAS input to CSV,
 * building FTP clients and connection properties, and copying those properties onto requests.
 */
public class ZDBImportUtil implements SQLQueryColConstants,ZDBCommonErrorCodes,ZDBImportErrorCodes,ZDBIntegErrorCodes,ZDBIntegConstants
{
	private static Logger logger = Logger.getLogger(ZDBImportUtil.class . getName());

	/**
	 * This method deletes and re-inserts the additional parameters associated with the url user wants to import data from
	 * @param additionalparam
	 * @param objid
	 * @throws Exception
	 */
	public static void setURLProps(List<Object[]> additionalparam,Long objid) throws Exception{
		SQLQueryAPI.executeUpdate("ZDBDelURLProps", new Object[][]{{"OBJID",objid}}, null);
		if(additionalparam!=null)
		{
			for(int i=0;i<additionalparam.size();i++)
			{
				Object[] info = additionalparam.get(i);
				SQLQueryAPI.executeUpdate("ZDBSetURLProps", new Object[][]{{"OBJID",objid},{"PARAMNAME",info[0]},{"TYPE",info[2]},{"URLMETHOD",info[3]},{"DYNAMICPARAMTYPE",Integer.parseInt(info[4].toString())},{"ENCRYPTED_URLPARAMVALUE",EARUtil.encrypt((String)info[1])}}, null,true);
			}
		}
	}
	/*This method is used For JSON, XML files to provide node selection.
	 * since the param are same we are using conditional */
	public static ArrayList fetchAllowedNodes(String jsonFileName, ZDBRequest req,List selCols, String fileType, String filePath) throws Exception
	{
		ArrayList allowedNodes =null;
		try{
			if(allowedNodes==null && !selCols.isEmpty()){
				allowedNodes = FileConversionUtil.getAllowedNodes(jsonFileName, req,selCols,fileType,filePath);
			}
		}catch(FileUtilException ex){
			if(ex.errCode.errorCode == ZDBReportAPIErrorCodes.INVALID_COLUMNS_SELECTED.errorCode)
			{
				throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_COLUMNS_SELECTED,null,null);
			}
		}
		return allowedNodes;
	}


	/**
	 * This method converts JSON to CSV and returns the filename of the generated CSV
	 * @param filePath
	 * @param jsonFileName
	 * @param req
	 * @param retainColNames
	 * @param allowedNodes
	 * @param nodeDispNameMap
	 * @return name of the generated CSV file
	 * @throws Exception
	 * */
	public static String convertJSONToCSV(String filePath, String jsonFileName,
			ZDBRequest req, Boolean retainColNames, List allowedNodes,
			Map nodeDispNameMap) throws Exception {
		Long objId = req.getParam("OBJID") == null ? null : Long.parseLong(req.getParam("OBJID"));
		return convertJSONToCSV(filePath, jsonFileName, req, retainColNames, allowedNodes, nodeDispNameMap, objId);
	}

	public static String convertJSONToCSV(String filePath, String jsonFileName, ZDBRequest req, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, Long objId, List selCols) throws Exception {
		allowedNodes = fetchAllowedNodes(jsonFileName, req, selCols,"JSON",filePath);
		return convertJSONToCSV(filePath, jsonFileName, req, retainColNames, allowedNodes, nodeDispNameMap, objId);
	}
	/**
	 * This method converts JSON to CSV and returns the filename of the generated CSV
	 * @param filePath
	 * @param jsonFileName
	 * @param req
	 * @param retainColNames
	 * @param allowedNodes
	 * @param nodeDispNameMap
	 * @param objId
	 * @return name of the generated CSV file
	 * @throws Exception
	 * */
	public static String convertJSONToCSV(String filePath, String jsonFileName,
			ZDBRequest req, Boolean retainColNames, List allowedNodes,
			Map nodeDispNameMap, Long objId) throws Exception {

		String prodName = req.getDomainMap().getProductName(req);
		String csvFileName = req.getZUID() + "" + System.currentTimeMillis()
		+ ".csv";
		try {
			File out = new File(filePath + csvFileName);
			File input = new File(filePath + jsonFileName);
			Boolean ifTableExists = false;
			if(JSONUtil.checkIfTblExistsAlready(objId, req)){
				ifTableExists=true;
				JSONUtil.checkIfJSONFileSizeExceeds(req, input.length());
			}
			setAllowedCSVFileSize(req, objId);
			Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
			if(fileParsing){
				FileConversionUtil.getCSVFileFromJsonXml(req, "JSON", jsonFileName, csvFileName, retainColNames, allowedNodes, nodeDispNameMap, ifTableExists, filePath);
			}else{
				JSONUtil.generateCSV(input, out, retainColNames, allowedNodes,
						req, nodeDispNameMap, objId, null);
			}
		} catch (ZDBException ze) {//NO I18N
			throw ze;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "ool", exp); //No i18n
			throw new ZDBException(ZDBImportErrorCodes.JSON_PARSER_FAILED, new Object[]{prodName}, exp);//NO I18N
		}
		return csvFileName;
	}

	/**
	 * This method converts a SAS statistical file to CSV
	 * @return csvFileName
	 */
	public static String convertSASToCSV(String filePath, String statFileName, ZDBRequest req) throws Exception{
		String prodName = req.getDomainMap().getProductName(req);
		String fileName = req.getZUID() + "" + System.currentTimeMillis() + ".csv";
		FileWriter fw = new FileWriter(filePath + fileName);
		InputStream is = new FileInputStream(filePath + statFileName);
		try
		{
			SasFileReader sas = new SasFileReaderImpl(is);
			Writer writer = new StringWriter();
			CSVDataWriter csvDataWriter = new CSVDataWriterImpl(writer);
			csvDataWriter.writeColumnNames(sas.getColumns());
			csvDataWriter.writeRowsArray(sas.getColumns(),sas.readAll());
			fw.write(writer.toString());
		}
		catch (ZDBException ze) {//NO I18N
			throw ze;
		}catch (Exception e) {
			logger.log(Level.SEVERE, "ool",e);
			throw new ZDBException(ZDBImportErrorCodes.STATISTICAL_PARSER_FAILED, new Object[]{prodName}, e);
		}
		finally
		{
			if (is!=null){
                try
                {
                    is.close();
                } catch (Exception e)
                {//No i18n
                    logger.log(Level.SEVERE, "Stack Trace : ", e); //No i18n

                }
            }
            if (fw!=null){
                try
                {
                    fw.close();
                } catch (Exception e)
                {//No i18n
                    logger.log(Level.SEVERE, "Stack Trace : ", e); //No i18n

                }
            }
		}

		return fileName;
	}



	private static void setAllowedCSVFileSize(ZDBRequest req) {
		Long objId = req.getParam("OBJID") == null ? null : Long.parseLong(req.getParam("OBJID"));
		setAllowedCSVFileSize(req, objId);
	}

	private static void setAllowedCSVFileSize(ZDBRequest req, Long objId){
		if(objId!=null && objId>0){
			try{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// owner zuid of the view
			Long zuid = (Long) vc.viewDet[11];
			req.setAttribute("XML_JSON_FILECONVERSION_SIZE", ZDBUserProps.getUserProp("xml_json.fileconversion.size", zuid));
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while setting json/xml to csv converted file size for objid: "+objId, e);//No I18N
			}
		}else{
			if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null){
				try{
				Long zuid = (Long) req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
				String toatalsize = ZDBUserProps.getUserProp("xml_json.fileconversion.size", zuid);
				req.setAttribute("XML_JSON_FILECONVERSION_SIZE", toatalsize);
				}catch(Exception e){
					logger.log(Level.INFO,"Exception while setting json/xml to csv converted file size for objid: "+objId, e);//No I18N
				}
			}
		}
	}
	/**
	 *		This method sets the import options on the request
	 * @param req
	 * @throws Exception
	 */
    public static void setImportOptions(ZDBRequest req) throws Exception{
    	req.setAttribute("CANSHOWZDOCSOPT", ZDBIntegrationUtil.canShowZDOCSOpt(req));
    	req.setAttribute("CANSHOWEXTERNALDRIVEOPT", ZDBIntegrationUtil.canShowExternalDriveOpt(req));
    	req.setAttribute("ENABLEGDRIVE", req.getDomainMap().isEnableGDrive());
	}

	/**
	 * Converts XML to CSV
	 * @throws Exception
	 */
	 public static String convertXMLToCSV(String filePath, String xmlFileName, List<String> allowedColumns, ZDBRequest req, Map<String, String> nodeDispNameMap, boolean retColNames, List selCols) throws Exception
	 {
		 allowedColumns = fetchAllowedNodes(xmlFileName, req,selCols,"XML",filePath);
		 return convertXMLToCSV(filePath, xmlFileName, allowedColumns, req, nodeDispNameMap, retColNames);
	 }
	/**
	 * Converts XML to CSV
	 * @throws Exception
	 */
	 public static String convertXMLToCSV(String filePath, String xmlFileName, List<String> allowedColumns, ZDBRequest req, Map<String, String> nodeDispNameMap, boolean retColNames) throws Exception
	 {
		String prodName = req.getDomainMap().getProductName(req);
		String csvFileName = req.getZUID() + "" + System.currentTimeMillis()
		+ ".csv";
		try {
			File out = new File(filePath + csvFileName);
			File input = new File(filePath + xmlFileName);
			JSONObject jsonObj = getJSONObjFromXMLFile(input);
			if(jsonObj == null || jsonObj.length() == 0){
				throw new RuntimeException("Not a proper XML input");
			}
			req.setAttribute("IS_XML_TO_CSV_CONVERSION", true);
			setAllowedCSVFileSize(req);
			Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
			if(fileParsing){
				FileConversionUtil.getCSVFileFromJsonXml(req, "XML", xmlFileName, csvFileName, retColNames, allowedColumns, nodeDispNameMap, false, filePath);
			}else{
				JSONUtil.generateCSV(input, out, retColNames, allowedColumns,
						req, nodeDispNameMap, null, jsonObj);
			}
		} catch (Exception exp) {
			throw new ZDBException(ZDBImportErrorCodes.XML_PARSER_FAILED, new Object[]{prodName}, exp);
		}
		return csvFileName;
	}

	/**
	 * This method converts xml to jsonObj and returns,
	 * <br>will return empty JSONObject if XML doesnot contain any tags or child nodes
	 * @param inputFile
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getJSONObjFromXMLFile(File inputFile)throws Exception
	{
		//Reading XML File String Contents
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		StringBuilder sb = new StringBuilder();
		String str = br.readLine();
		while(str != null)
		{
			sb.append(str);
			str = br.readLine();
		}
		br.close();
		String xmlString = sb.toString().trim();
		return XML.toJSONObject(xmlString);
	}

	/**
	 * Returns csv,xml,json file extension
	 * @param request
	 * @return
	 */
	public static String getFileSubTypeFromReq(ZDBRequest request)
	{
		String fileType = (String)request.getAttribute("ZDBFILESUBTYPE");
		if(fileType == null)
		{
			fileType = request.getParameter("ZDBFILESUBTYPE");
		}
		return fileType;
	}



	public static FTPClient getFTPClient(HashMap properties) throws Exception {
		FTPClient client = null;
		boolean isFTPS = (Boolean) properties.get("ISFTPS");
		boolean isImplicit = (Boolean) properties.get("ISIMPLICIT");
		boolean useProxy = Boolean.parseBoolean(ZDBGlobalSettings.get("import.ftp.useProxy", "false"));
		String proxy= null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		long zuid = (Long) properties.get("ZUID");
		if(useProxy) {
			proxy = ConnectorUtil.ProxySettings.getHost();
			proxyPort = ConnectorUtil.ProxySettings.getPort();
			proxyUser = ConnectorUtil.ProxySettings.getUsername();
			proxyPassword = ConnectorUtil.ProxySettings.getPassword();
		}
		if(isFTPS) {
			boolean sslTrustAll = ZDBGlobalSettings.isNewImplmn(zuid, "import.ftp.ssl.trustAll");
			if(useProxy) {
				if(!sslTrustAll) {
					client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, SSLContext.getDefault());
				} else {
					client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit);
					((FTPSHTTPClient) client).initContext();
				}
			} else {
				if(sslTrustAll) {
					client = new FTPSClient(isImplicit);
				} else {
					client = new FTPSClient(isImplicit,SSLContext.getDefault());
				}
			}
		} else {
			if(useProxy) {
				client = new FTPHTTPClient(proxy, proxyPort, proxyUser, proxyPassword);
			} else {
				client = new FTPClient();
			}
		}
		return client;
	}

	private static String getDecryptedPassword(String encryptedPassword) throws Exception {
		return EARUtil.decrypt(encryptedPassword);
	}

	public static FTPClient getFTPClient(boolean isSecure, boolean isImplicit, boolean useProxy, String proxy, int proxyPort, String proxyUser, String proxyPassword) throws Exception {
		FTPClient client = null;
		if(isSecure) {
			if(useProxy) {
				client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, SSLContext.getDefault());
			} else {
				client =  new FTPSClient(isImplicit, SSLContext.getDefault());
			}
		} else {
			if(useProxy) {
				client = new FTPHTTPClient(proxy, proxyPort, proxyUser, proxyPassword);
			} else {
				client = new FTPClient();
			}
		}
		return client;
	}

	public static FTPClient getFTPClient(boolean isImplicit,boolean useProxy, String proxy, int proxyPort, String proxyUser, String proxyPassword, SSLContext sslContext) throws Exception {
		return useProxy ? new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, sslContext) : new FTPSClient(isImplicit, sslContext);
	}

	public static boolean useFTPClient(HashMap properties) {
		String ftpProtocol = (String) properties.get("FTPPROTOCOL");
		return (!ftpProtocol.equals("sftp") && !ftpProtocol.equals("scp"));
	}

	public static HashMap getProperties(ZDBRequest request,boolean isFromScheduleOrRefetch) throws Exception {
		String path = "";
		String server = "";
		String user = "";
		String pass = "";
		String url = "";
		String ftpProtocol = "";
		boolean isImplicit = false;
		boolean isFTPS = false;
		int port = 21;
		String sftpAuthType=null,addsshKey=null;
		String acceptedFingerprint=request.getParam("SSHFINGERPRINT");
		HashMap properties = new HashMap();
		if(isFromScheduleOrRefetch){
			try {
				server = request.getAttribute("FTPHOST").toString();
				path =request.getAttribute("FTPPATH").toString();
				path = URLDecoder.decode(path, "UTF-8");
				ftpProtocol = (String) request.getAttribute("FTPPROTOCOL");
				boolean[] isFTPSisImplicit = ZDBImportUtil.getFTPSSLMODE(ftpProtocol);
				isFTPS = isFTPSisImplicit[0];
				isImplicit = isFTPSisImplicit[1];
				port = ((Long) request.getAttribute("FTPPORT")).intValue();
				if(ftpProtocol.equals("sftp")){
					sftpAuthType = (String) (request.getAttribute("SFTPAUTHTYPE") != null ? request.getAttribute("SFTPAUTHTYPE") : "PASSWORD");
					addsshKey = request.getParam("ADDSSHKEY");
				}else{
					sftpAuthType = "NONE";
				}
				user = request.getAttribute("FTPUSERNAME") != null ? request.getAttribute("FTPUSERNAME").toString() : null;
				pass =  request.getAttribute("FTPPASSWORD") != null ? request.getAttribute("FTPPASSWORD").toString() :"";
				if(request.getParam("FTPUSERNAME") != null){
					user = request.getParam("FTPUSERNAME");
					request.setAttribute("FTPUSERNAME", user);
				}
				if(request.getParam("FTPPASSWORD") != null){
					pass = request.getParam("FTPPASSWORD");
					request.setAttribute("FTPPASSWORD", pass);
				}
			}catch(Exception e1) {
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_IMPORT, null, e1, e1.getMessage(), url);
			}
		}else{
			try {
				path = (request.getParam("FTPPATH") != null ? request.getParam("FTPPATH") : "");
				path = URLDecoder.decode(path, "UTF-8");
				server = (request.getParam("FTPHOST") != null ? request.getParam("FTPHOST") : "");
				port = Integer.parseInt(request.getParam("FTPPORT") != null ? request.getParam("FTPPORT") : "21");
				ftpProtocol = request.getParam("FTPPROTOCOL");
				boolean[] isFTPSisImplicit = ZDBImportUtil.getFTPSSLMODE(ftpProtocol);
				isFTPS = isFTPSisImplicit[0];
				isImplicit = isFTPSisImplicit[1];
				user = request.getParam("FTPUSERNAME") != null ? request.getParam("FTPUSERNAME") : null;
				pass = request.getParam("FTPPASSWORD") !=null ? request.getParam("FTPPASSWORD") : "";
				if(ftpProtocol.equals("sftp")){
					sftpAuthType = (request.getParam("SFTPAUTHTYPE") != null ? request.getParam("SFTPAUTHTYPE") : "PASSWORD");
					addsshKey = request.getParam("ADDSSHKEY");
					acceptedFingerprint = request.getParam("SSHFINGERPRINT");
				}else{
					sftpAuthType = "NONE";
				}
			} catch(Exception e) {
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_IMPORT, null, e, e.getMessage(), url);
			}
		}
		String ftpProtocolPrefix = ftpProtocol;
		if(ftpProtocolPrefix.equals("ftpes")) {
			ftpProtocolPrefix = "ftps";
		}
		String seperator = "";
		if(!path.startsWith("/")) {
			seperator += "/";
		}
		url = ftpProtocolPrefix+"://" + server +":"+  port + seperator + path;
		properties.put("ZUID", request.getZUID());
		properties.put("FTPPATH", path);
		properties.put("FTPHOST", server);
		properties.put("FTPPORT", port);
		properties.put("FTPUSERNAME", user);
		properties.put("FTPPASSWORD", pass);
		properties.put("ISIMPLICIT", isImplicit);
		properties.put("ISFTPS", isFTPS);
		properties.put("URL", url);
		properties.put("FTPPROTOCOL", ftpProtocol);
		properties.put("ISFTP",true);
		properties.put("SFTPAUTHTYPE",sftpAuthType);
		properties.put("ADDSSHKEY",addsshKey);
		properties.put("SSHFINGERPRINT", acceptedFingerprint);
		return properties;
	}

	public static void setFTPProperties(ZDBRequest request,HashMap properties){
		String ftpProtocol = properties.get("FTPPROTOCOL") != null ? (String) properties.get("FTPPROTOCOL") : null;
		request.setAttribute("ISFTP",true);
		request.setAttribute("ISAUTHENTICATED",true);
		request.setAttribute("FTPPROTOCOL",ftpProtocol);
		request.setAttribute("FTPHOST",properties.get("FTPHOST"));
		request.setAttribute("FTPPORT",Integer.parseInt((String)properties.get("FTPPORT")));
		request.setAttribute("FTPPATH",properties.get("FTPPATH"));
		request.setAttribute("SFTPAUTHTYPE",properties.get("SFTPAUTHTYPE"));
		request.setAttribute("FTPUSERNAME",properties.get("FTPUSERNAME"));
		request.setAttribute("FTPPASSWORD",properties.get("FTPPASSWORD"));
	}
	public static void setProperties(ZDBRequest request,HashMap properties){
		request.setAttribute("URL",properties.get("URL"));
		request.setAttribute("SFTPAUTHTYPE",properties.get("SFTPAUTHTYPE"));
	}

}
