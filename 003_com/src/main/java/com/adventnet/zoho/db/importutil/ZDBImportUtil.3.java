package com.adventnet.zoho.db.importutil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.security.api.wrapper.URLWrapper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes,
		ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants {
	private static Logger logger = Logger.getLogger(ZDBImportUtil.class
			.getName());
	/**
	 * Read once at class load. File names are appended directly after the trailing slash.
	 */
	public static final String IMPORTED_FILE_DIR = AppResources.getProperty("service.startPath")
			+ "/importeddata/";
	  /**
     * To convert the HTML/XLS data to CSV and return the CSV file name
     * @param req ZDBRequest
     * @param file
     * @param tableNo
     * @param fileType
     * @param isPermDir
     * @param pathForOutputFile
     * @return the CSV file name
     * @throws Exception
     */
    public static String getCSVFileName(ZDBRequest req,String file, 
    		int tableNo, String fileType, boolean isPermDir, String pathForOutputFile) throws Exception {
		// The setting defaults to "true". While it is on, conversion is handed to
		// FileConversionUtil and the rest of this method is skipped.
		Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
		if (fileParsing) {
			File tempFileName = FileConversionUtil.getCSVFileFromXlsHtml(req, file, tableNo, fileType, isPermDir, pathForOutputFile);
			return tempFileName.getName();
		}
		StringBuffer reqHTMLData = null;
        String reqData = null;
        File tempFile = null;
        // ISFROMGDRIVE must be present as a Boolean, because it is unboxed here. ZDBGDRIVEFORMAT
        // is read only when ISFROMGDRIVE is true, thanks to short-circuit evaluation.
        boolean isFromGDrive = (Boolean) req.getAttribute("ISFROMGDRIVE");
        String gDrive_Format = (String) req.getAttribute("ZDBGDRIVEFORMAT");
        String fileSubtype = req.getParameter("ZDBFILESUBTYPE");
        if (fileType.equalsIgnoreCase("HTML") || (isFromGDrive && gDrive_Format.toUpperCase().contains("HTM"))
        		|| (ZDBIntegrationUtil.isIntegFile(fileType) && "HTML".equals(fileSubtype))) {
        	 reqHTMLData = ZDBHTMLImportUtil.getHtmlPageData(file, tableNo);
             reqData = reqHTMLData.toString();
        }
        else if (fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("GSHEET")
        		|| fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE") 
        		|| fileType.equalsIgnoreCase("XLSX") || (ZDBIntegrationUtil.isIntegFile(fileType)
        		&& ("XLS".equals(fileSubtype) || "XLSX".equals(fileSubtype)))) {
        	boolean importHiddenRows = (Boolean) req.getAttribute("IMPORTHIDDENROWS");
        	boolean importHiddenCols = (Boolean) req.getAttribute("IMPORTHIDDENCOLS");
             reqData = ZDBHTMLImportUtil.getXLSXSheetAsCSVString(file,tableNo, importHiddenRows, importHiddenCols);
        }
        // reqData is set only by the two branches above.
        ByteArrayInputStream bas = new ByteArrayInputStream(reqData.getBytes());
        String zuId = ZDBSecurityAPI.getZUID().toString();
        // A ZUID of -1 contributes nothing to the name. For example, ZUID 42 and time 1000 give
        // "421000", while ZUID -1 gives "1000".
        if (zuId.equals("-1"))
        {
        	zuId = "";
        }
        String compFileName = zuId + System.currentTimeMillis();
        tempFile = saveToFile(bas, compFileName, "csv", isPermDir);
        // Only the bare name is returned, not the full path.
        return tempFile.getName();
    }
   /**
    * Converts the given html/xls file to CSV and returns the request parameters along with
    * the CSV file name for further reference
    * @param request
    * @return hm
    * @throws Exception
    */
    public static HashMap createFileForXLSHTML(HttpServletRequest request) 
    throws Exception {
        HashMap hm = new HashMap();
        Enumeration enumer = request.getParameterNames();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            hm.put(key, request.getParameter(key));
        }
        // ZDBTABLENO must be present and numeric. Otherwise parsing throws.
        int tblNo = Integer.parseInt(hm.get("ZDBTABLENO").toString());
        String file = request.getParameter("FILE");
        // The bare name is validated before the import directory is prepended.
        ZDBImportUtil.checkIfValidFileName(file);
        file = IMPORTED_FILE_DIR + file;
        String fileType = request.getParameter("FILETYPE");
        String tempPath = IMPORTED_FILE_DIR;
        hm.put("FILENAME", getCSVFileName(new ZDBRequestHttpImpl(request), file, tblNo, fileType, false, tempPath));
        return hm;
    }

    /**
     * To mark if the date format entered by the user is a valid date format or not
     * @param dateFormat
     * @return true if the date format is valid
     */
    public static boolean isValidDateFormat(String dateFormat) {
  	  	// Any digit in the pattern rejects it before conversion. For example, "dd-MM-yy1" is
  	  	// rejected.
  	  	if(dateFormat.matches("^.*[0-9].*$"))
  	  	{
	    	return false;//not valid format;
	    }
  	  	dateFormat = ZDBUserDefinedTypeAPI.getJavaDateFormat(dateFormat);
	    dateFormat = ZDBDataTypeUtil.getValueForDateValidation(dateFormat);
	    // A millisecond format is accepted without building a SimpleDateFormat.
	    if(dateFormat.equalsIgnoreCase("MILLI")){
	       return true;
	    }
      	SimpleDateFormat sdf;
      	try{    
      		sdf = new SimpleDateFormat(dateFormat);
      	}catch(IllegalArgumentException iae){
          return false;
      	}
      	// A format that parses its own pattern text is treated as invalid
      	try{
      		sdf.parse(dateFormat);
      		return false;
      	}catch(Exception e){
        	return true;
      	}
      	
    }

    public static void setDateFormatValidatation(HttpServletRequest req, 
            HttpServletResponse res) throws Exception {

        res.setContentType("text/plain; charset=UTF-8");
        String formatStr = req.getParameter("DATEFORMAT");
        req.setAttribute("ADDITIONALLOGPARAMS", formatStr);
        // Null and empty input answer false before isValidDateFormat, which would not accept null.
        if(formatStr == null || formatStr.equals("") || !isValidDateFormat(formatStr)) {
        	res.getWriter().write("false");
        }
        else {
        	res.getWriter().write("true");
        }
        
    }

    /**
     * To get file name
     * @param fileObj
     * @param fileSuffix
     * @return tempFile
     * @throws Exception
     */
    public static File getFileName(Object fileObj, String fileName, String filePrefix,
            String fileSuffix, boolean isPermanDir, Long zuId, String mailId) throws Exception {
    	return getFileName(fileObj, fileName, filePrefix, fileSuffix, isPermanDir, zuId, mailId, null);
    }
    
    public static File getFileName(Object fileObj, String fileName, String filePrefix, String fileSuffix, boolean isPermanDir, Long zuId, String mailId, String contentType) throws Exception {
        File tempFile = null;
        if(fileName == null) {
            // A null name is reported as an internal server error.
            throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, null, fileName);
        }
        // Google sheets and team drive files are always saved with the XLSX suffix.
        if (fileSuffix.equals("GSHEET") || fileSuffix.equals("GOOGLE_TEAMDRIVE")) {
            fileSuffix = "XLSX";
        }
        // A file is treated as a zip when its name says so or its content type contains
        // application/zip. A null content type leaves only the name check.
        if (ZipImportUtil.isZipFile(fileName) || (contentType != null && contentType.toLowerCase().contains("application/zip"))) {
            logger.log(Level.SEVERE, "zip file --- user is {0}", zuId);
            tempFile = ZipImportUtil.getCSVFileFromZip(fileObj, isPermanDir, filePrefix, fileSuffix, zuId, mailId);
        }
        else {
            tempFile = saveToFile(fileObj, filePrefix, fileSuffix, isPermanDir);
        }
        return tempFile;
    }
    
    /** Method to check whether the url belongs to gadgets or not
     * 
     * @param url
     * @return boolean value
     */

    public static boolean isGadgetsURL(String url) {
        try {
            // Any failure, such as a malformed URL, answers false. Hosts are compared as exact,
            // case-sensitive strings.
            URL urlObj = new URL(url); 
            URL gadgetsUrlObj = new URL(ZRGAUtil.getGadgetsUrl()); 
            if (urlObj.getHost().equals(gadgetsUrlObj.getHost())) { 
                return true;
            }
            // On-premise builds also accept localhost.
            if (ZDBUtil.IS_ONPREMISE_BUILD && urlObj.getHost().equals("localhost")) {
                return true; 
            }else { 
                return false; 
            }
            

        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Method to store the data from the web to the server
     * @param request
     * @param url
     * @param isPermanStore
     * @param objId
     * @param fileType
     * @param fileNamePrefix
     * @param isFromSchedule
     * @return
     * @throws Exception
     */
    
    public static String storeWebFileInServer(ZDBRequest request, String url, boolean isPermanStore, Long objId,
            String fileType, String fileNamePrefix, boolean isFromSchedule, boolean isFromGDrive, String gDrive_Format) throws Exception {
        InputStream is = null;
        HttpMethodBase urlMeth = null;
        String contentType = null;
        URLWrapper wrapper = null;
        try {
            Long zuId = (Long) request.getZUID();
            // On-premise builds accept a path relative to the gadgets URL. The prefixed URL then
            // passes isGadgetsURL in the Google branches.
            if(ZDBUtil.IS_ONPREMISE_BUILD && url.startsWith("/")) {
                url = ZRGAUtil.getGadgetsUrl() + url;
            }
            if (fileType.equalsIgnoreCase("GSHEET")) {
                // The private-IP check is skipped only for URLs on the gadgets host.
                if (!isGadgetsURL(url)) {
                    checkPrivateIPAndThrowException_WL(url);
                }
                HttpClient client = new HttpClient();
                // Passing true makes the manager close each connection after use. Both timeouts
                // are 300000 ms, which is 5 minutes.
                HttpConnectionManager con = new SimpleHttpConnectionManager(true);
                con.getParams().setConnectionTimeout(1000 * 60 * 5);
                con.getParams().setSoTimeout(1000 * 60 * 5);
                client.setHttpConnectionManager(con);
                // GSHEET is fetched with POST, while GOOGLE_TEAMDRIVE below uses GET.
                urlMeth = new PostMethod(url);
                if(request instanceof ZDBRequestHttpImpl){
                    // The caller's address is forwarded only when the request is backed by a
                    // servlet request.
                    urlMeth.setRequestHeader("REMOTE_USER_IP", ((ZDBRequestHttpImpl)request).request.getRemoteAddr());
                }
                ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                is = ZDBGoogleIntegAPI.getGSheetStream(urlMeth, client);
                // From here on, a Drive file is typed by its Drive format, and that type becomes
                // the suffix passed to getFileName.
                fileType = isFromGDrive ? gDrive_Format : fileType;
                is = checkAndGetCountingStream(is, request);
            }
            else if (fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE")) {
                if (!isGadgetsURL(url)) {
                    checkPrivateIPAndThrowException_WL(url);
                }
                HttpClient client = new HttpClient();
                HttpConnectionManager con = new SimpleHttpConnectionManager(true);
                con.getParams().setConnectionTimeout(1000 * 60 * 5);
                con.getParams().setSoTimeout(1000 * 60 * 5);
                client.setHttpConnectionManager(con);
                urlMeth = new GetMethod(url);
                if(request instanceof ZDBRequestHttpImpl){
                    urlMeth.setRequestHeader("REMOTE_USER_IP", ((ZDBRequestHttpImpl)request).request.getRemoteAddr());
                }
                if (isFromSchedule) {
                    // A scheduled fetch with no ticket in the URL authenticates with a one-hour
                    // OAuth token. The view owner's ZUID is used when present, otherwise the
                    // request's ZUID.
                    if (!url.contains("&ticket=")) {
                        long zuid = (request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)? (Long) request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") : (Long) request.getZUID();
                        String accessToken = ConnectorUtil.getOneHourValidOAuthTokenByScope(request, zuid, "ZohoGadgets", ZDBGlobalSettings.get("teamdrive.client.id"), "google.drive.ALL");
                        urlMeth.setRequestHeader("Authorization", "Zoho-oauthtoken " + accessToken);
                    }
                }
                ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                is = ZDBGoogleIntegAPI.getGSheetStream(urlMeth, client);
                fileType = isFromGDrive ? gDrive_Format : fileType;
                is = checkAndGetCountingStream(is, request);
            }
            else {
                try {
                    // A generic URL is always checked for a private IP before any connection is
                    // opened.
                    checkPrivateIPAndThrowException_WL(url);
                    boolean useWrapper = canUseWrapper(url);
                    URLConnection conn = setParamInfo(request, url, isFromSchedule, null, useWrapper);
                    setConnectionTimeout(url, conn, request);
                    ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                    if (conn instanceof HttpURLConnection) { 
                        // Scheduled runs supply AUTHTYPE as an Integer attribute. Interactive runs
                        // read the parameter, which defaults to 0. Only 3 triggers a token
                        // refresh, 1 is required for Basic and 4 for Digest.
                        int authType = request.getAttribute("AUTHTYPE") != null ? (Integer) request.getAttribute("AUTHTYPE") :
                                Integer.parseInt(request.getParam("AUTHTYPE", "0"));
                        if (isFromSchedule && authType == 3) {
                            Long expiry = Long.parseLong(request.getAttribute("EXPIRY").toString());
                            Date expTime = new Date(expiry);
                            Date curTime = new Date(System.currentTimeMillis());
                            // An expiry of 0 means no known expiry, so no refresh is attempted.
                            if (expiry != 0 && curTime.after(expTime)) {
                                logger.log(Level.INFO,"Access Token Expired :: "+objId);
                                String refreshTok = (String) request.getAttribute("REFRESHTOKEN");
                                String refreshTokURL = (String) request.getAttribute("REFRESHTOKENURL");
                                if (!refreshTokURL.isEmpty() && !refreshTok.isEmpty()) {
                                    String clientID = request.getAttribute("CLIENTID").toString();
                                    String clientSec = request.getAttribute("CLIENTSECRET").toString();
                                    String scope = request.getAttribute("SCOPE") != null ? request.getAttribute("SCOPE").toString() : "";
                                    int clientAuthType = request.getAttribute("CLIENTAUTHTYPE") != null ? 
                                            Integer.parseInt(request.getAttribute("CLIENTAUTHTYPE").toString()) : 0;
                                    JSONObject newTokenJson = ZRWebOAuthUtil.refreshToken(clientID, clientSec, scope, refreshTok, refreshTokURL, clientAuthType);
                                    String newAccessToken = newTokenJson.getString("access_token");
                                    // When the refresh response has no refresh_token, the existing
                                    // one is kept.
                                    String newRefreshToken = newTokenJson.has("refresh_token") ? newTokenJson.getString("refresh_token") : refreshTok;
                                    // An empty expires_in is stored as 0, which turns off the
                                    // expiry check on later scheduled runs.
                                    Long newExpiry = newTokenJson.getString("expires_in").toString().isEmpty() ? 0 : Long.parseLong(newTokenJson.getString("expires_in").toString());
                                    request.setAttribute("ACCESSTOKEN", newAccessToken);
                                    conn = setParamInfo(request, url, isFromSchedule, null, false);
                                    setConnectionTimeout(url, conn, request);
                                    logger.log(Level.INFO,"Access Token Refreshed :: "+objId);

                                    // The token update runs inside a transaction. The anonymous
                                    // class captures request, objId and the new token values, so
                                    // none of them may be reassigned in this method. url is
                                    // reassigned and could not be used here.
                                    ZDBPackageAccessUtil.invokeInTransaction(
                                           new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                                        @Override
                                        public boolean executeCode(Object callBackData) throws Exception {
                                              updateAccessToken(request, objId, newAccessToken, newRefreshToken, newExpiry);
                                              return true;
                                          }

                                    }, request);
                                }
                                else {
                                    logger.log(Level.INFO,"No refresh token or/and refresh token url found :: "+ objId);
                                }
                            }
                        }
                        // Without the wrapper, redirects are not followed automatically, so the
                        // 301/302 branch below can run the private-IP check on the target. Only
                        // one hop is followed: a second redirect ends in
                        // NON_200_STATUS_CODE_ERROR.
                        if (!useWrapper) {
                            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                        }
                        int code = ((HttpURLConnection) conn).getResponseCode();
                        if (code == 200) {
                            // Do nothing
                        } else if (code == 301 || code == 302) {
                            // The Location header is resolved against the original url, and the
                            // result gets its own private-IP check before any connection is made
                            // to it.
                            String redirectURL = getRedirectURL(conn.getHeaderField("Location"), url);
                            checkPrivateIPAndThrowException_WL(redirectURL);
                            useWrapper = canUseWrapper(redirectURL);
                            conn = setParamInfo(request, redirectURL, isFromSchedule, null, useWrapper);
                            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                            setConnectionTimeout(redirectURL, conn, request);
                            code = ((HttpURLConnection) conn).getResponseCode();
                            if (code != 200) {
                                throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                            }
                        }
                        else if (code == 401) {
                            String authHeader = ((HttpURLConnection) conn).getHeaderField("WWW-Authenticate");
                            if (authHeader == null) {
                                throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                            }
                            // This is set as soon as the server sends a challenge, before the
                            // credentials have been checked.
                            request.setAttribute("ISAUTHENTICATED", true);
                            String username = null;
                            String password = null;
                            // Scheduled runs take stored credentials from attributes. Interactive
                            // runs take them from request parameters.
                            if (isFromSchedule) {
                                username = request.getAttribute("USERNAME") != null ? request.getAttribute("USERNAME").toString() : null;
                                password = request.getAttribute("PASSWORD") != null ? request.getAttribute("PASSWORD").toString() : null;
                            }
                            else {
                                username = (String) request.getParam("USERNAME");
                                password = (String) request.getParam("PASSWORD");
                            }
                            // The scheme is matched by prefix, and only these two spellings are
                            // recognised.
                            if (authHeader.startsWith("Basic") || authHeader.startsWith("BASIC")) {
                                if (username == null || password == null || authType != 1) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS, new Object[]{code}, null, url);
                                }
                                // For example, username "a" and password "b" encode "a:b" to
                                // "YTpi", giving the header "Basic YTpi". The bytes come from the
                                // platform default charset.
                                byte[] encodedbytes = Base64.encodeBase64((username + ":" + password).getBytes());
                                String encodedstring = new String(encodedbytes);
                                String authorizationHeader = "Basic "+ encodedstring;
                                // The retry goes to the original url, not a redirect target.
                                conn = setParamInfo(request, url, isFromSchedule, authorizationHeader, useWrapper);
                                setConnectionTimeout(url, conn, request);
                                code = ((HttpURLConnection) conn).getResponseCode();
                                if (code != 200) {
                                    if (code == 401) {
                                        throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL, new Object[]{code}, null, url);
                                    }
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            } else if (authHeader.startsWith("Digest") || authHeader.startsWith("DIGEST")) {
                                if (username == null || password == null || authType != 4) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS_DIGEST, new Object[]{code}, null, url);
                                }
                                // The digest header is built from the method and path of the
                                // connection that got the 401. getPath excludes any query string.
                                URL reqURL = ((HttpURLConnection) conn).getURL();
                                String urlMethod = ((HttpURLConnection) conn).getRequestMethod();
                                String urlPath = reqURL.getPath();
                                String digestAuthHeader = ZAWebAuthenticationUtil.getDigestAuthHeader(username, password, authHeader, urlMethod, urlPath);
                                conn = setParamInfo(request, url, isFromSchedule, digestAuthHeader, useWrapper);
                                setConnectionTimeout(url, conn, request);
                                code = ((HttpURLConnection) conn).getResponseCode();
                                if (code != 200) {
                                    if (code == 401) {
                                        throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL_DIGEST, new Object[]{code}, null, url);
                                    }
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            }
                        }
                        else {
                            throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                        }
                    }
                    // The content size is checked before the body stream is opened.
                    checkAndThrowContentSizeException(conn, request);
                    is = conn.getInputStream();
                    contentType = conn.getContentType();
                    // Only generic web URLs are flagged as web feed imports, never the Google
                    // sources.
                    request.setAttribute("ZR_IS_WEB_FEED_IMPORT", "true");
                    is = checkAndGetCountingStream(is, request);
                }
                catch (MalformedURLException mex) {
                    // Invalid URL entered
                    throw new ZDBException(ZDBImportErrorCodes.INVALID_URL, null, mex, url);
                } catch (UnknownHostException e) {
                    // Couldn't connect to the URL
                    throw new ZDBException( ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, url);
                } catch (FileNotFoundException e) {
                    // URL points to non-existent location
                    throw new ZDBException(ZDBImportErrorCodes.RESOURCE_NOT_FOUND, null, e, url);
                } catch (SocketTimeoutException e) {
                    // A connection timeout occurred
                    throw new ZDBException(ZDBImportErrorCodes.URL_CONNECTION_TIMEOUT, null, e, url);
                }catch (IOException e) {
                    // URL returned an internal error
                    throw new ZDBException(ZDBImportErrorCodes.URL_THROW_500_ERROR, null, e, url);
                }catch (ZDBException e) {
                    throw e;
                } catch (Exception e) {
                    // Unknown Error
                    throw new ZDBException(ZDBImportErrorCodes.URL_UNKNOWN_ERROR, null, e, url);
                }
            }
            // A ZUID of -2 is replaced by the customer's ZUID, but only when an object id is
            // given.
            if (objId != null && zuId.equals(-2L)) {
                zuId = getCustomerZuId(objId);
            }
            ZDBDomainMap dm = request.getDomainMap();
            // The URL doubles as the file name, so zip detection in getFileName sees the URL's
            // name unless the content type says zip. contentType stays null in the Google
            // branches.
            File storedFile = getFileName(is, url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), contentType);
            checkTempFileValidation(storedFile, (Long)zuId, true, url, dm.getSupportMailId(request));   
            return storedFile.getName();
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            // The stream and the HTTP method are released on every path. Errors raised while
            // closing are ignored so they cannot hide the original exception.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            if (urlMeth != null ) {
                try {
                    urlMeth.releaseConnection();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }
}
