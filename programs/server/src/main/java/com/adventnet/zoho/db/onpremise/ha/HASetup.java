/*
 * Sets up primary and standby high availability from both ends. Run from the command line on the
 * standby, it validates its arguments, prepares the standby, then asks the primary over HTTPS to
 * configure itself. Deployed as a servlet on the primary, it answers those requests by action
 * name. The standby sends the primary's statuscheck, optional encryptpassword,
 * validateStandbySetup and configureprimary requests in that order. Static state is shared:
 * serverType decides whether writeReturnValueToFileAndExit records a numeric result, and several
 * helpers catch that writer's throw and call it again, so the first code written is the one that
 * stays.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HASetup extends HttpServlet implements HAConstants{
    
    static final Logger LOGGER = Logger.getLogger(HASetup.class.getName());
	
	/**
	 * Path of the result file under SERVER_HOME/bin, set only in setupHA; on the primary side the
	 * writer throws before ever using it.
	 */
	private static String outputFile;
	/**
	 * -1 means no result recorded yet; the first standby call of writeReturnValueToFileAndExit
	 * replaces it, and every later call then only throws.
	 */
	private static int exitValue = -1;
	/**
	 * Base https URL of the primary, built from arguments 1 and 2 in initializeAndValidate;
	 * configurePrimary's error log reads this field, not its own local URL.
	 */
	private static String urlString = "";
	/**
	 * Connect and request timeouts applied to every TargetURL built by executeURL and
	 * checkHttpUrlConnection.
	 */
	private static int httpConnectTimeOut = 10000;
	private static int httprequestTimeOut = 10000;
	/**
	 * Role marker read by writeReturnValueToFileAndExit and revertFileChangesAndExit; main sets
	 * "slave", and each servlet request resets it to "master".
	 */
	private static String serverType;

    /**
     * Command-line entry on the standby; serverType must be "slave" before setupHA so that
     * failures are written to the output file, not only thrown.
     */
    public static void main(String[] args) throws Exception {

        final HASetup haObj = new HASetup();
		serverType = "slave";
		haObj.setupHA(args);
    }
    
    /**
     * Runs the standby flow in a fixed order: validation and primary checks, local standby setup,
     * then the primary's configuration. A failing step throws out of here after its code is
     * written, so the final write of 0 runs only when every step returned normally.
     */
    public void setupHA(String[] args) throws Exception {
    	LOGGER.log(Level.INFO, "[HA] Configuring High Availability");
		outputFile = SERVER_HOME + File.separator + "bin" + File.separator + "haConfiguration_output.txt";
		AppResources.load(SERVER_HOME + File.separator + "conf" + File.separator + "app.properties");

    		final OPHAConfig ophaConfig = new OPHAConfig();
            initializeAndValidate(args, ophaConfig);
    		configureStandby();
            configurePrimary(ophaConfig);
    		LOGGER.log(Level.INFO, "[HA]--END--");

			writeReturnValueToFileAndExit(outputFile, 0, "Configuration Success");
        
    }


	/**
	 * Parses conf/HA/module-startstop-processors.xml under the server.home property (current
	 * directory if unset) and reports whether any ModuleStartStopProcessor element has a
	 * PROCESSOR_NAME exactly equal to entry. A null entry never matches, and read or parse errors
	 * propagate to the caller.
	 */
	public static boolean isHAEnabled(String entry) throws IOException, SAXException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        File file = Paths.get(System.getProperty("server.home", "."), "conf", "HA", "module-startstop-processors.xml").toFile();
        Document doc = null;
        final DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        doc = docBuilder.parse(file);

        Element root = doc.getDocumentElement();
        NodeList procList = root.getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < procList.getLength(); i++) {
            Element element = (Element)procList.item(i);
            if (element.getAttribute("PROCESSOR_NAME").equals(entry)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
	}
	
	@Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        this.processRequest(request, response);
    }
    
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        this.processRequest(request, response);
    }
    
    /**
     * Primary-side dispatcher for the standby's requests, matched case-insensitively on the action
     * parameter. An unrecognised action writes nothing, and updateHAFileReplicationStatus also
     * returns an empty body. Any exception, such as a missing or non-numeric exitcode, ends in a
     * JSON status of 6, which the standby's getInt or getBoolean treats as failure.
     */
    private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        final String action = request.getParameter("action");
        final JSONObject jsonResp = new JSONObject();
		PrintWriter writer = null;
		try{
			writer = response.getWriter();
			// Marks this JVM as the primary, so writeReturnValueToFileAndExit only throws here and
			// never writes the standby's output file.
			serverType="master";
			if (action == null) {
				// No action: the standby's /ha/statuscheck, which asks only that this primary answers
				writer.print(jsonResp);
			}
			else if (action.equalsIgnoreCase("configureprimary")) {
				final String primaryServerIP = request.getParameter("primaryServerIP");
				final String primaryMachinePassword = request.getParameter("primaryMachinePassword");
				// Ports and the database port are read locally on the primary, not taken from the
				// request.
				final String primaryWebServerPort = getHttpServerPort();
				final String primaryDatabasePort = HAGeneralUtil.getDatabasePort();
				final String primaryMachineUsername;
				final String standbyInstallationDir;

				// On systems other than Linux and macOS the username comes from the standby and
				// the Windows share name is used as the standby install directory; otherwise the
				// primary's own login user and the standby's sent SERVER_HOME are used.
				if(!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC) {
					primaryMachineUsername = request.getParameter("primaryMachineUsername");
					standbyInstallationDir = getWindowsShareName();
				} else {
					primaryMachineUsername = System.getProperty("user.name");
					standbyInstallationDir = request.getParameter("standbyInstallDir");
				}

				final String standbyServerIP = request.getParameter("standbyServerIP");
				final String standbyWebServerPort = request.getParameter("standbyWebServerPort");
				final String standbyDBPort = request.getParameter("standbyDBPort");
				final String standbyMachineUsername = request.getParameter("standbyMachineUsername");
				final String standbyMachinePassword = request.getParameter("standbyMachinePassword");
			    // Order matters: scripts are copied and the master setup run before the standby
			    // details go into the HA files and the info files are saved, and the startup lock
			    // file comes last, so an earlier failure leaves no lock file.
			    copyHAFiles();
			    HASetupUtil.setupHA("master");
			    HASetupUtil.doHAFileChanges("master", primaryServerIP, getWindowsShareName(), standbyServerIP, standbyWebServerPort, standbyDBPort,standbyMachineUsername,standbyMachinePassword,standbyInstallationDir);
	   			// The double-brace block is an anonymous Properties subclass whose initializer
	   			// sets every key; a null parameter makes setProperty throw, which ends in the
	   			// revert and a status of 6.
	   			HAGeneralUtil.writePropertiesToFile(HAConstants.HA_PRIMARY_INFO_FILE, new Properties() { {
	   				setProperty("standbyServerIP", standbyServerIP);
	   				setProperty("primaryServerIP", primaryServerIP);
	                setProperty("primaryMachineUsername", primaryMachineUsername);
	                setProperty("primaryMachinePassword", primaryMachinePassword);
	                setProperty("primaryWebServerPort", primaryWebServerPort);
	                setProperty("primaryDBPort", primaryDatabasePort);
	                setProperty("primaryInstallDir", HAConstants.SERVER_HOME);
	   			}});
	
	            LOGGER.log(Level.INFO, "[HA] Creating DB Info");
	            // The replication password is copied from the primary's database_params.conf into
	            // the HA DB info file.
	            HAGeneralUtil.writePropertiesToFile(HAConstants.HA_DB_INFO_FILE, new Properties() { { setProperty("databaseReplPassword", getReplicationPassword()); }});
                final File file = new File(HAConstants.HA_PRIMARY_STARTUP_LOCKFILE);
                // createNewFile returns false when the lock file already exists; that result is
                // only logged.
                LOGGER.log(Level.SEVERE, "[HA] Creating Lock file for HA Primary First Startup , Exit Code :: {0}", file.createNewFile());
	
	            jsonResp.put("status", true);
	            writer.print(jsonResp);
	        }
	        else if (action.equalsIgnoreCase("updateHAFileReplicationStatus")) {
	            LOGGER.log(Level.INFO, "[HA] update file repl status task called");
	            // Forwards the replication script's result to HATask; exitcode must parse as an
	            // int or the request falls into the catch below.
	            final int exitCode = Integer.parseInt(request.getParameter("exitcode"));
	            final String dirName = request.getParameter("dirname");
	            final String message = request.getParameter("message");
	            final boolean isError = Boolean.parseBoolean(request.getParameter("iserror"));
	            HATask.setFileReplicationStatus(exitCode, isError, dirName, message);
	        }
	        else if(action.equalsIgnoreCase("encryptpassword")){
	        	LOGGER.log(Level.INFO, "[HA] Encrypt String");
	        	// Reverses the standby's encodeString with a URL decode, then collapses each "^^"
	        	// to "^" before encrypting, so "a^^b" is encrypted as "a^b".
	        	String password = request.getParameter("password");
	            password = decodeString(password);
	            password = removeEscapeCharacters(password);
	            jsonResp.put("encryptpassword", CryptoUtil.encrypt(password, 2));
                writer.print(jsonResp);
	        }
	        else if(action.equalsIgnoreCase("validateStandbySetup")){
	        	
	        	String standbyOS = request.getParameter("standbyOS");
				String standbyBuildVersion = request.getParameter("standbyBuildVersion");
				// The primary compares its own OS name and build number with the standby's; the
				// standby's validateStandbySetup treats any status other than 0 as failure.
				jsonResp.put("status", HASetupUtil.validateHASetup(System.getProperty("os.name"), standbyOS, HAGeneralUtil.getProductBuildNumber(), standbyBuildVersion));
	            writer.print(jsonResp);

	        }
	    }
	    catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Error Occurred while configuring PRIMARY SERVER :: {0} " , new Object[] { ex });
            // Only configureprimary reverts. On the primary the revert's own exit write throws and
            // is swallowed because serverType is "master", so control returns here and status 6 is
            // still sent.
            if ("configureprimary".equalsIgnoreCase(action))
            	revertFileChangesAndExit();
	        jsonResp.put("status", 6);
	        if(writer != null)
	        	writer.print(jsonResp);
	    }
        
    }
    
    /**
     * Reads repl.password from conf/database_params.conf under SERVER_HOME; returns null when the
     * key is absent and wraps any read failure in a RuntimeException.
     */
    private static String getReplicationPassword() {
        try {
            final Properties dbParams = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(Paths.get(HAConstants.SERVER_HOME, new String[] { "conf", "database_params.conf" }).toString(), new String[0]))) {
                dbParams.load(in);
            }
            return dbParams.getProperty("repl.password");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Fills ophaConfig from the arguments: 0 standby IP, 1 primary IP, 2 primary HTTPS port, and
	 * on Windows 3 to 6 the standby and primary usernames and passwords. The primary's
	 * reachability is checked first, so an unreachable primary writes 1 and stops. Any exception
	 * lands in the catch, whose write only rethrows when a code is already recorded; a short
	 * argument array, for example, writes 5.
	 */
	public static void initializeAndValidate(String[] args, OPHAConfig ophaConfig){ 
        try{
			ophaConfig.setStandbyServerIP(args[0]);
			ophaConfig.setPrimaryServerIP(args[1]);
			ophaConfig.setPrimaryWebServerPort(args[2]);
			HASetup.urlString = "https://"+ophaConfig.primaryServerIP+":"+ophaConfig.primaryWebServerPort;
			checkHttpUrlConnection(HASetup.urlString+"/ha/statuscheck");
		    if(SystemUtils.IS_OS_WINDOWS){
		        ophaConfig.setStandbyMachineUsername(args[3]);
		        // Passwords are encrypted by the primary and stored as returned; the literal
		        // "dummy" leaves the field unset.
		        if(!"dummy".equals(args[4]))
		        	ophaConfig.setStandbyMachinePassword(getEncryptedPasswordFromPrimary(HASetup.urlString, args[4]));
		    	ophaConfig.setPrimaryMachineUsername(args[5]);
		    	if(!"dummy".equals(args[6]))
		    		ophaConfig.setPrimaryMachinePassword(getEncryptedPasswordFromPrimary(HASetup.urlString, args[6]));
		    }
		    else{
		        ophaConfig.setStandbyMachineUsername(System.getProperty("user.name"));
		    }
			ophaConfig.setServerType("slave");
			ophaConfig.setStandbyDBPort(HAGeneralUtil.getDatabasePort());
			ophaConfig.setStandbyWebServerPort(HASetup.getHttpServerPort());
			ophaConfig.setStandbyBuildVersion(ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER"));
			// The standby info file is written before validation, so it exists even when the
			// primary rejects the setup.
			createStandbyInfoFile(ophaConfig.standbyOS, ophaConfig.standbyBuildVersion);
			validateStandbySetup(ophaConfig.primaryServerIP, ophaConfig.primaryWebServerPort);
		}
		catch(Exception ex){
			LOGGER.log(Level.INFO, "[HA] Problem during HA Initialization :: {0} ", ex.getMessage());
			writeReturnValueToFileAndExit(outputFile, 5, "Exception during HA initialization");
		}

	}


    /**
     * Prepares the standby locally: HA scripts copied, slave setup run, first-startup lock file
     * created. Any exception reverts the file changes, which on the standby writes 5 if nothing
     * was recorded yet and throws, stopping setupHA before configurePrimary.
     */
    public static void configureStandby() {
        try {
            copyHAFiles();
            HASetupUtil.setupHA("slave");
            File file = new File(HA_STANDBY_STARTUP_LOCKFILE);
            LOGGER.log(Level.SEVERE, "[HA] Creating first time lock file in standby server , Exit Code :: {0}", file.createNewFile());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] I/O Exception while configuring STANDBY server {0}", ex.getMessage());
            revertFileChangesAndExit();
        }
    }

    /**
     * Asks the primary's encryptpassword action to encrypt a password, URL-encoded here and
     * decoded there. Returns an empty string when no JSON object comes back; a non-200 reply makes
     * executeURL write 5 and throw.
     */
    public static String getEncryptedPasswordFromPrimary(final String primaryServerURL, final String password) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("action", "encryptpassword");
        params.put("password", encodeString(password));

        final JSONObject jsonObj = executeURL(primaryServerURL+"/ha/setupmaster", params);

		if ( jsonObj != null){
			return jsonObj.getString("encryptpassword");
		}
		return "";
    }
	
    /**
     * Replaces conf/standby_info.properties with a new file holding the given build version and OS
     * name. Failures are only logged, so setup carries on without the file.
     */
    public static void createStandbyInfoFile(final String standbyOS , final String standbyBuildVersion) {
        try {
            LOGGER.log(Level.INFO, "[HA] STANDBY INFO => OSNAME : {0} BUILD NUMBER : {1}", new Object[] { standbyOS, standbyBuildVersion });
            final File file = new File(HAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "standby_info.properties");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            final Properties standbyProps = new Properties();
            standbyProps.put("standby.build.version", standbyBuildVersion);
            standbyProps.put("standby.os.name", standbyOS);
            OPHAUtil.storePropertiesInFile(standbyProps, file);
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Problem while storing primary Info, Exception :: {0}", ex.getMessage());
        }
    }

    /**
     * Sends this standby's build number and OS to the primary's validateStandbySetup action and
     * writes any non-zero status as the result code. That write's throw is caught below, and the
     * second write only rethrows, so a primary reply of 6 leaves 6 in the output file, not the
     * unexpected-error status.
     */
    public static void validateStandbySetup(final String primaryIP , final String primaryWebServerPort) {
        try {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("action", "validateStandbySetup");
            params.put("standbyBuildVersion", HAGeneralUtil.getProductBuildNumber());
            params.put("standbyOS", HAGeneralUtil.getOS());
            final String urlString = "https://" + primaryIP + ":" + primaryWebServerPort + "/ha/setupmaster";
            final int status = executeURL(urlString, params).getInt("status");
            if (status != 0) {
                writeReturnValueToFileAndExit(HASetup.outputFile, status, "VALIDATION FAILED");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[ha] Exception occurred while validating standby server EX : ", ex);
            writeReturnValueToFileAndExit(HASetup.outputFile, HAConstants.HA_VALIDATION_STATUS.HA_UNEXPECTED_ERROR.status, "VALIDATION EXCEPTION");
        }
    }
	
    /**
     * Sends the standby's details to the primary's configureprimary action, with this standby's
     * SERVER_HOME as install directory and the primary username only when this standby is not
     * Linux. The reply's status must be a boolean: the primary's failure value 6 makes getBoolean
     * throw a JSONException, which leads to the revert, while false returns without logging.
     */
    public static void configurePrimary(final OPHAConfig ophaConfig) throws Exception {
        try {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("action", "configureprimary");
            params.put("primaryServerIP", ophaConfig.primaryServerIP);
            if(!SystemUtils.IS_OS_LINUX)
				params.put("primaryMachineUsername", ophaConfig.primaryMachineUsername);
            params.put("primaryMachinePassword", ophaConfig.primaryMachinePassword);
            params.put("standbyServerIP", ophaConfig.standbyServerIP);
            params.put("standbyMachineUsername", ophaConfig.standbyMachineUsername);
            params.put("standbyMachinePassword", ophaConfig.standbyMachinePassword);
            params.put("standbyWebServerPort", ophaConfig.standbyWebServerPort);
            params.put("standbyDBPort", ophaConfig.standbyDBPort);
            params.put("serverType", "master");
            params.put("standbyInstallDir",SERVER_HOME);
            final String urlString = "https://" +ophaConfig.primaryServerIP+ ":" + ophaConfig.primaryWebServerPort + "/ha/setupmaster";
			final boolean status = executeURL(urlString, params).getBoolean("status");
            if (status) {
                LOGGER.log(Level.SEVERE, "[HA] Primary server has been configured");
            }
        }
        catch (Exception ex) {
            // urlString here is the static base URL, since the full request URL is local to the
            // try block.
            LOGGER.log(Level.SEVERE, "[HA] Exception while executing URL :: {0}  ERROR :: {1}" , new Object[] { urlString, ex.getMessage() });
            revertFileChangesAndExit();
        }
    }
    
    /**
     * Issues a GET to url with each entry of params added through addParam, and returns the body
     * parsed as JSON. Any non-200 status writes 5 and throws before the body is read; exceptions
     * from TargetURL itself propagate.
     */
    public static JSONObject executeURL(final String url, final Map<String, String> params) throws Exception {
        LOGGER.log(Level.INFO, "[HA] Executing URL {0}", new Object[] { url });
        final TargetURL method = new TargetURL(url, TargetURL.Method.GET);
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            method.addParam(entry.getKey(), entry.getValue(), true, false, false);
        }
        method.setConnectTimeOut(HASetup.httpConnectTimeOut);
        method.setRequestTimeOut(HASetup.httprequestTimeOut);
        final int status = method.execute(true);
        if (status != 200) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while executing URL  status code :: {0} ", status);
            writeReturnValueToFileAndExit(HASetup.outputFile, 5, "Exception while executing URL");
        }
        return method.getResponseAsJSONObject();
    }
    
    /**
     * Succeeds only on HTTP 200; any other status writes 1 and throws, and that throw is caught
     * below, where the second write rethrows with the exception message because the code is
     * already recorded.
     */
    public static void checkHttpUrlConnection(final String url) {
        try {
            LOGGER.log(Level.INFO, "[HA] Checking whether primary server is running {0}", new Object[] { url });
            final TargetURL method = new TargetURL(url, TargetURL.Method.GET);
            method.setConnectTimeOut(HASetup.httpConnectTimeOut);
            method.setRequestTimeOut(HASetup.httprequestTimeOut);
            final int status = method.execute(true);
            if (status != 200) {
                LOGGER.log(Level.INFO, "[HA] Problem while checking primary server status :: {0} Status Code {1} ", new Object[] { url, status });
                writeReturnValueToFileAndExit(HASetup.outputFile, 1, "Unable to reach primary server");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Exception while accessing URL {0} Exception {1}", new Object[] { url, ex.getMessage() });
            writeReturnValueToFileAndExit(HASetup.outputFile, 1, "Exception while reaching primary server");
        }
    }    
    
    /**
     * Copies the HA tool scripts into SERVER_HOME/bin and the archive, archive cleanup and restore
     * scripts into pgsql/data. The extension is .bat on Windows, .sh on Linux and empty elsewhere,
     * so on macOS extensionless names are copied. Only an IOException is caught; on the primary
     * its write throws and the servlet reverts and answers status 6.
     */
    public static void copyHAFiles() {
        try {
            final String fileExtension = SystemUtils.IS_OS_WINDOWS ? ".bat" : (SystemUtils.IS_OS_LINUX ? ".sh" : "");
            if (SystemUtils.IS_OS_WINDOWS) {
                Util.copyFolder(HAConstants.HA_TOOLS_PATH + File.separator + "bin", HAConstants.SERVER_HOME + File.separator + "bin");
            }
            else {
                // Every file except ReplicateFiles.sh, matched case-insensitively, is copied; the
                // Windows branch copies the whole folder.
                final FileFilter fileFilter = file -> !file.getName().equalsIgnoreCase("ReplicateFiles.sh");
                FileUtils.copyDirectory(new File(HAConstants.HA_TOOLS_PATH + File.separator + "bin"), new File(HAConstants.SERVER_HOME + File.separator + "bin"), fileFilter);
            }
            Util.copyFile(HAConstants.POSTGRES_TOOLS_PATH + File.separator + "bin" + File.separator + "archive" + fileExtension, HAConstants.SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "archive" + fileExtension);
            Util.copyFile(HAConstants.HA_TOOLS_PATH + File.separator + "bin" + File.separator + "ha_archive_cleanup" + fileExtension, HAConstants.SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "ha_archive_cleanup" + fileExtension);
            Util.copyFile(HAConstants.HA_TOOLS_PATH + File.separator + "bin" + File.separator + "ha_restore" + fileExtension, HAConstants.SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "ha_restore" + fileExtension);
        }
        catch (IOException ex) {
            LOGGER.log(Level.INFO, "[HA] I/O Exception while copying HA Files :: {0}", ex.getMessage());
            writeReturnValueToFileAndExit(HASetup.outputFile, 5, "I/O Exception while copying HA files");
        }
    }
    
    /**
     * Reads product.name from conf/install.txt and picks one of two fixed share names by whether
     * it contains the checked text; an IOException gives an empty string.
     */
    public static String getWindowsShareName() {
        try {
            final Properties installTxt = com.zoho.framework.utils.FileUtils.readPropertyFile(new File(Paths.get(HAConstants.SERVER_HOME, new String[] { "conf", "install.txt" }).toString()));
            if (installTxt.getProperty("product.name").contains("ManageEngine")) {
                return "AnalyticsPlus";
            }
            return "Analytics";
        }
        catch (IOException ex) {
            LOGGER.log(Level.INFO, "[HA] IO Exception while getting product name :: {0}", ex.getMessage());
            return "";
        }
    }
    
    /**
     * Removes the HA module entry and replaces the listen_addresses entries in PGSQL_EXT_CONF with
     * empty text, then writes 5. On the standby the write's throw is caught here and rethrown by a
     * second write; on the primary it is only logged, so the method returns normally.
     */
    public static void revertFileChangesAndExit() {
        try {
            HASetupUtil.removeHAEntryFromModuleXML();
            Util.findAndReplaceInFile(HAConstants.PGSQL_EXT_CONF, ".*listen_addresses.*", "");       
            writeReturnValueToFileAndExit(HASetup.outputFile, 5, "revert process");
        }
        catch (Exception ex) {
			LOGGER.log(Level.INFO, "[HA] Problem while reverting HA changes , EX : ", ex);
			if (!"master".equals(serverType))
				writeReturnValueToFileAndExit(HASetup.outputFile, 5, "revert process");
        }
	}
	
    /**
     * Reads reports.https.port from the port properties file, trimmed; a missing key throws a
     * NullPointerException.
     */
    public static String getHttpServerPort() {
        final Properties portProperties = Util.readPropertiesFile(HAConstants.PORTPROPFILEPATH);
        return portProperties.getProperty("reports.https.port").trim();
    }
    
    /**
     * UTF-8 URL encoding, paired with decodeString on the primary, so a space sent as "+" comes
     * back as a space.
     */
    public static String encodeString(final String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
    
    public static String decodeString(final String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
    
    /**
     * Non-overlapping left-to-right replacement: "a^^^^b" becomes "a^^b".
     */
    public static String removeEscapeCharacters(final String value) {
        return value.replace("^^", "^");
    }

	// On the standby, only the first result is written to the output file; any non-success value aborts via exception
	private static void writeReturnValueToFileAndExit(final String filePath, final int value, final String message) {
        if (!serverType.equals("master") && exitValue == -1) {
            HASetup.exitValue = value;
            try {
                final File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter truncates the file, so it holds only this one number.
                try (final BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    writer.write(String.valueOf(value));
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.INFO, "[ha] Exception while writing return value to file: ", ex);
                // The failure message names the path rather than message; exitValue already holds
                // value, so later calls still only throw.
                throw new RuntimeException("Problem while writing return value to file " + filePath);
            }
            // A value of 0 returns normally, which setupHA's final success write depends on.
            if (value != 0) {
                throw new RuntimeException(message);
            }
            return;
        }
        throw new RuntimeException(message);
    }

}
