/*
 * Command-line tool that reads rows from a relational database over JDBC, or from MongoDB, writes
 * the result of each configured query to a CSV file in a temp folder and uploads that file to the
 * reporting server through CSVUploader.StandAloneClient. main reads the connection and upload
 * property files, picks a connection URL or a MongoDB handle by DBTYPE and passes everything to
 * parseXMLAndImportData. That method walks the Query elements of the import XML in order, calling
 * getQueryAsCSV or fetchFromMongoDB and then uploadData for each one. Run-wide state lives in
 * static fields (error mode, auth option, date-column and empty-table flags, header map, exit
 * status), and main hands exitStatus to System.exit. setEsmFolderAndUrls and fetchCmdLineArgs must
 * run before parseXMLAndImportData, because it reads the paths, URLs and authOption they set.
 */
package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.BaseClient;
import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ServerException;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

/**
 * Every member is static, so the state of one run is carried between steps by the static fields
 * below rather than by an instance.
 */
public class  ZohoReportUploadDataFromDB extends BaseClient{//No I18N
    
    public static final Logger LOGGER = Logger.getLogger(ZohoReportUploadDataFromDB.class.getName());
    
    /**
     * Holds ON_ERROR from the upload conf once parseXMLAndImportData has parsed it. Each failure
     * handler compares it with needToExit: when they are equal the failure is rethrown and the run
     * stops; otherwise handleError logs it and the loop goes on to the next query. The default of
     * 0 equals needToExit, so without ON_ERROR any failure stops the run.
     */
    private static int throwError = 0;
    /**
     * Reference value for throwError. The shown code only reads it, so it stays 0.
     */
    private static int needToExit = 0;
    /**
     * Built in main from the upload properties. handleError, DefaultStatusHandler and most log
     * lines use it to rewrite product names, so it must be set before any of them runs.
     */
    private static Rebrand rebrand = null;
    /**
     * Starts at AUTH_A_CMDLINE. fetchCmdLineArgs sets it to AUTH_F_FILE when there are no
     * arguments. The login at the start of parseXMLAndImportData and the logout in the shutdown
     * hook run only when it equals AUTH_API.
     */
    private static int authOption = 0;
    private static final int AUTH_A_CMDLINE = 0;
    private static final int AUTH_F_FILE = 1;
    private static final int AUTH_API = 2;
    /**
     * Error log shared by every step of the run. main calls checkAndLogInfo() with no argument
     * just before exiting.
     */
    private static CSVUploader.ErrorLog el = new CSVUploader.ErrorLog();
    /**
     * Set by getQueryAsCSV when any result column is TIMESTAMP or DATE, and always by
     * fetchFromMongoDB. The upload branch reads it to send the CSV date pattern as
     * ZOHO_DATE_FORMAT and then clears it, so the next query starts clear.
     */
    private static boolean colsHasDateType = false;
    /**
     * Set in main before fetchCmdLineArgs and initErrSugVar, both of which put this path into
     * their messages.
     */
    private static String uploadConfFilePath = null;
    /**
     * Value passed to System.exit. It is set to 1 by any handled or fatal error and to 65 by
     * uploadData when rows came back with warnings and nothing had failed yet. A later error
     * overwrites 65 with 1, but 65 never overwrites 1.
     */
    private static int exitStatus = 0;
    /**
     * Maps each Query id to the column aliases parsed by constructCSVHeader. It is filled and read
     * only when isHeaderChangeRequired is true.
     */
    private static HashMap<String, ArrayList> csvHeaderMap = new HashMap<>();
    /**
     * True when INTEGRATED_FROM equals HELPDESK, ignoring case. In that case CSV headers come from
     * csvHeaderMap instead of the JDBC column labels.
     */
    private static boolean isHeaderChangeRequired = false;
    /**
     * Id of the Query element being processed. It is set in the loop before getQueryAsCSV, which
     * uses it as the key into csvHeaderMap.
     */
    private static String moduleId = "";

    /**
     * From -esmfolder. When it is neither empty nor the text "null", the import XML, the temp dir
     * and the upload status log are all taken from ../<folder>/uploadtool instead of the usual
     * places.
     */
    private static String esmFolder = "";
    /**
     * From -reportsurl. When it is non-empty it replaces REPORT_SERVER_URL, both in main and again
     * in parseXMLAndImportData.
     */
    private static String reportServerUrlESM = "";
    /**
     * From -accountsurl. When it is non-empty main puts it in place of IAM_SERVER_URL.
     */
    private static String accountsUrlESM = "";

    /**
     * True until a row is written for the current query. After the CSV is produced, an empty
     * result skips the upload unless the import type is TRUNCATEADD, and the flag is set back to
     * true after each upload attempt.
     */
    private static boolean tableWithoutData = true;
    
    /**
     * Entry point of the upload tool.
     * The DB connection parameters, import options and upload options are fetched from the respective property files.
     * The import options and upload options are passed on to the server for further operations.
     * @param args
     */
    public static void main(String[] args) throws Exception {
        
        // Working directory with a trailing separator. The lib folder and the CONFFILE path are
        // resolved against it.
        String uploadToolDir = System.getProperty("user.dir")+File.separator;//No I18N
        // CONN_PARAMS_FILE, IMPORT_OPTIONS_FILE and CONFFILE are JVM system properties, not
        // arguments; CONFFILE is taken relative to uploadToolDir.
        String connParamFile = System.getProperty("CONN_PARAMS_FILE");//No I18N
        String impConfFile = System.getProperty("IMPORT_OPTIONS_FILE");//No I18N
        String uploadConfFile = System.getProperty("CONFFILE");//No I18N

        // Must run before the checks below, since it fills esmFolder and the two URL overrides
        // from args.
        setEsmFolderAndUrls(args);

        // The literal text "null" counts as unset too, so passing "-esmfolder null" leaves the
        // default import XML in place.
        if(esmFolder != null && !esmFolder.equals("null") && !esmFolder.equals("")){//No I18N
            impConfFile = ".."+File.separator+esmFolder+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml";      //No I18N
        }
        
        // Resolves the three configuration paths into ExtractDataFromMongoDB.connParamFilePath and
        // impConfFilePath. getConnProps, constructCSVHeader and parseXMLAndImportData read them
        // later, so this call must come first.
        ExtractDataFromMongoDB.initialize(uploadToolDir,connParamFile,impConfFile);

        uploadConfFilePath = uploadToolDir+uploadConfFile;
        // Any read failure comes back as a RuntimeException naming the file. This call sits before
        // the try below, so such a failure leaves main without the error-log handling there.
        Properties impParams = getProps(uploadConfFilePath);

        // A non-empty -accountsurl replaces IAM_SERVER_URL in the loaded properties, so everything
        // built from impParams afterwards sees the override.
        if(!accountsUrlESM.equals("")){//No I18N
            if(impParams.getProperty("IAM_SERVER_URL") != null && !impParams.getProperty("IAM_SERVER_URL").equals("")) {//No I18N
                impParams.remove("IAM_SERVER_URL");//No I18N
            }
            impParams.put("IAM_SERVER_URL",accountsUrlESM);//No I18N
        }

        if(!reportServerUrlESM.equals("")){//No I18N
            if(impParams.getProperty("REPORT_SERVER_URL") != null && !impParams.getProperty("REPORT_SERVER_URL").equals("")) {//No I18N
                impParams.remove("REPORT_SERVER_URL");//No I18N
            }
            impParams.put("REPORT_SERVER_URL",reportServerUrlESM);//No I18N
        }

        // Created after both URL overrides so that Rebrand sees the final property set.
        rebrand = new Rebrand(impParams);
        String tempDir = null;
        tempDir = System.getProperty("TEMP_DIR");
        // With an ESM folder, TEMP_DIR is taken as relative to ../<folder>/uploadtool instead of
        // being used as given.
        if(esmFolder != null && !esmFolder.equals("null") && !esmFolder.equals("")){//No I18N
            tempDir = ".."+File.separator+esmFolder+File.separator+"uploadtool"+File.separator+System.getProperty("TEMP_DIR");//No I18N
        }
        // Only the exact, case-sensitive value "true" turns on a test run, in which CSVs are
        // written but not uploaded.
        boolean isTestRun = "true".equals(System.getProperty("TESTRUN")) ? true : false;//No I18N
        LOGGER.log(Level.INFO," OS : "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));//No I18N//No I18N
        LOGGER.log(Level.INFO," JVM Version : "+System.getProperty("java.version"));
        LOGGER.log(Level.INFO,"TESTRUN :: "+isTestRun+"\n");//No I18N
        if(isTestRun)
        {
            LOGGER.log(Level.INFO,"##################### TEST RUN #######################\n");//No I18N
            LOGGER.log(Level.INFO,rebrand.replaceWithProdName("### Only CSV files will be generated. Upload into Zoho Analytics will not be done ###\n"));//No I18N
        }
        // Connection properties are read with backslash handling meant for Windows paths (see
        // getConnProps).
        Properties props = getConnProps(ExtractDataFromMongoDB.connParamFilePath);
        String dbType = (String) props.get("DBTYPE");//No I18N
        String driverClassName = (String)props.get("DRIVERCLASSNAME");//No I18N
        String connectionUrl = (String)props.get("CONNECTIONURL");//No I18N
        String hostName = (String) props.get("HOSTNAME");//No I18N
        String userName = (String) props.get("USERNAME");//No I18N
        String passWord = (String) props.get("PASSWORD");//No I18N
        String dbName = (String) props.get("DBNAME");//No I18N
        String port = (String) props.get("PORT");//No I18N
        String mdbFileName = (String) props.get("MDBFILENAME");//No I18N
        String sqliteFileName = (String) props.get("SQLITEFILENAME");//No I18N
        String fbFileName = (String) props.get("FIREBIRDFILENAME");//No I18N
        String connectionArguments = (String) props.get("CONNECTIONARGUMENTS");//No I18N
        String isSslRequired = (String)props.get("ISSSLREQUIRED");//No I18N
        // LOAD_JAR defaults to true, so the jars in lib are added unless the property is set to
        // something other than "true".
        boolean loadJar = Boolean.valueOf(System.getProperty("LOAD_JAR", "true"));
        if(loadJar){
            File[] files = new File(uploadToolDir+"lib").listFiles();//No I18N
            loadJARToClassPath(files);
        }
        LOGGER.log(Level.INFO,new Timestamp(System.currentTimeMillis()).toString()+" :: Connection Props are :\n");//No I18N
        LOGGER.log(Level.INFO,"DBTYPE :: "+dbType+"\n");//No I18N
        // Any exception from here to the end of the branch chain is reported below, sets
        // exitStatus to 1, and the process still exits normally through System.exit.
        try{     
            // Must run before parseXMLAndImportData, which reads authOption and the AUTHTOKEN and
            // DBOWNER_EMAIL_ADDRESS values this call may put into impParams.
            fetchCmdLineArgs(args, impParams);
            // csvParams holds only the product-prefixed import options, renamed to ZOHO_ keys. It
            // is shared, and changed, by every query of the run.
            HashMap csvParams = getImportParams(impParams);
            // Passes DB type, host, port and the file paths to SuggestError so that later
            // suggestions can refer to them.
            initErrSugVar(props, csvParams);
            // With DB_PASSWORD_ENCRYPTED=true, PASSWORD must hold the output of
            // PwdEncryptor.encrypt. On any failure decrypt returns null, and a non-empty PASSWORD
            // that cannot be decrypted stops the run.
            if("true".equalsIgnoreCase(impParams.getProperty("DB_PASSWORD_ENCRYPTED"))){
                // An empty PASSWORD decodes to no bytes, and decrypting nothing fails, so decrypt
                // returns null; the check below then lets it through and passWord becomes null.
                String decryptedPwd = PwdEncryptor.decrypt(passWord);
                if(decryptedPwd == null && passWord != null && !passWord.isEmpty()){
                    throw new RuntimeException("Unable to decrypt PASSWORD in "+ExtractDataFromMongoDB.connParamFilePath+". Please check the encrypted value.");//No I18N
                }
                passWord=decryptedPwd;
            }
            // The HELPDESK check ignores case. When it matches, parseXMLAndImportData builds
            // csvHeaderMap before running any query.
            if(impParams.getProperty("INTEGRATED_FROM")!=null && impParams.getProperty("INTEGRATED_FROM").equalsIgnoreCase("HELPDESK")){
                isHeaderChangeRequired= true;
                LOGGER.log(Level.INFO,"\nIs Header Change Required:"+isHeaderChangeRequired+"\n");
            }
            String zUserEmailId = impParams.getProperty("USER_EMAIL_ADDRESS");//No I18N
            LOGGER.log(Level.INFO,"USER_EMAIL_ADDRESS :: "+zUserEmailId+"\n");//No I18N
            LOGGER.log(Level.INFO,"DBOWNER_EMAIL_ADDRESS :: "+impParams.getProperty("DBOWNER_EMAIL_ADDRESS")+"\n");//No I18N
            
            // zPassWord is the account password from the upload conf, not the database password.
            // Here it only chooses the log line; it is passed on for a possible login.
            String zPassWord = impParams.getProperty("PASSWORD","");//No I18N
            if(zPassWord != null && !zPassWord.equals(""))
            {
                LOGGER.log(Level.INFO,"AUTHENTICATION WAY :: PASSWORD\n");//No I18N
            }
            else
            {
                LOGGER.log(Level.INFO,"AUTHENTICATION WAY :: AUTHTOKEN\n");//No I18N
            }
            // Branches are tried in this order: CONNECTIONURL without a driver, an explicit
            // DRIVERCLASSNAME, then DBTYPE-specific builders. A set DRIVERCLASSNAME wins over
            // DBTYPE: for example DBTYPE=mysql with DRIVERCLASSNAME set uses CONNECTIONURL as
            // given and never calls getConnectionURL.
            String connUrl="";
            if(connectionUrl != null && !connectionUrl.equals("") && (driverClassName == null || driverClassName.equals("")))
            {
                // A direct CONNECTIONURL without DRIVERCLASSNAME is paired with the SQL Server
                // driver and used as given. No user name is passed, so credentials must be in the URL or in
                // CONNECTIONARGUMENTS.
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");//No I18N
                connUrl = connectionUrl;
                LOGGER.log(Level.INFO,"DIRECT CONNECTION URL :: {0}",new Object[]{connUrl});//No I18N
                parseXMLAndImportData(dbType,connUrl,null,passWord,tempDir,zUserEmailId,zPassWord,false,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if(driverClassName != null && !driverClassName.equals(""))
            {
                // Requires DBTYPE and CONNECTIONURL as well. A wrong class name ends up as a
                // ClassNotFoundException in main's catch.
                loadDriverClass(dbType, connectionUrl, driverClassName);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connectionUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connectionUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,false,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if("msaccess".equalsIgnoreCase(dbType)){//No I18N
                // The file path is appended to the UCanAccess URL prefix; a missing MDBFILENAME
                // stops the run.
                connUrl = getConnectionURLForAccess(mdbFileName);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,true,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if("sqlite".equalsIgnoreCase(dbType)){//No I18N
                connUrl = getConnectionURLForSQLite(sqliteFileName);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,true,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if("firebird".equalsIgnoreCase(dbType)){//No I18N
                // For firebird, FIREBIRDFILENAME fills the database-name part of the URL built
                // from host and port.
                connUrl = getConnectionURL(dbType,hostName,port,fbFileName);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,false,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if("sqlazure".equalsIgnoreCase(dbType)){//No I18N
                // Only the short server name goes in HOSTNAME; the builder appends the rest of the
                // host and a fixed port.
                connUrl = getConnectionURLForSQLAzure(hostName, dbName);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,false,isTestRun,impParams,csvParams,connectionArguments);
            }
            else if("mongodb".equalsIgnoreCase(dbType)){//No I18N
                // MECHANISM is read only for MongoDB and passed to getDB along with the host, port
                // and credentials.
                String mechanism = (String) props.get("MECHANISM");//No I18N
                LOGGER.log(Level.INFO,"MECHANISM :: "+mechanism+"\n");//No I18N
                DB db = ExtractDataFromMongoDB.getDB(hostName, port, dbName, userName, passWord, mechanism);
                // No JDBC URL is built; the DB handle goes to the 13-argument overload, and conn
                // stays null inside it.
                parseXMLAndImportData(dbType,null, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams,db, csvParams,connectionArguments);
            }
            else
            {
                // Every other DBTYPE goes through the generic builder. ISSSLREQUIRED only affects
                // the SQL Server types there.
                connUrl = getConnectionURL(dbType,hostName,port,dbName,isSslRequired);
                LOGGER.log(Level.INFO,"CONNECTION URL :: "+connUrl+"\n");//No I18N
                parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,false,isTestRun,impParams,csvParams,connectionArguments);
            }
            // Reached only when no exception escaped, so the message is logged only after all
            // queries ran without a fatal error.
            if(!isTestRun)
            {
                LOGGER.log(Level.FINEST,"{0} :: All the queries have been uploaded into Zoho Analytics online workspace!!!\n",new Timestamp(System.currentTimeMillis()).toString());//No I18N
            }
        }
        catch(Exception e)
        {
            exitStatus = 1;
            String cause="";
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
            // ClassNotFoundException arrives here unwrapped from the direct-URL branch,
            // loadDriverClass and getConnectionURL. The SQLite, Access and sqlazure builders wrap
            // theirs in RuntimeException, so those failures take the else branch instead.
            if(e instanceof ClassNotFoundException){//No I18N
                String errMsg = "Error during import. "+"It may occur due to driver class name is specified wrongly or JDBC Driver is missing in "+uploadToolDir+"lib directory."+" Kindly check this and try the upload process."+" For further assistance, refer to the Upload tool help documentation.";//No I18N
                CSVUploader.statsHandler.handleStatus(errMsg);
                el.logError(rebrand.replaceWithProdName(errMsg+"\n"));//No I18N
            }
            else {
                // Both the exception message and its cause's message are shown, because most
                // failures here are RuntimeExceptions wrapping the real error.
                if(e.getCause()!=null){
                    cause = e.getCause().getMessage();
                }
                System.out.println(rebrand.replaceWithProdName("Error !!! \n"+e.getMessage()+"\n"+cause));
                System.out.println("Kindly check the logs for more details!");
                el.logError(rebrand.replaceWithProdName("Error !!! \n"+e.getMessage()+"\n"+cause+"\n\n"));//No I18N
                // SuggestError uses the flags set earlier (errOnParseXML, errOnDBCon, errOnUpload)
                // to choose which hint to print.
                SuggestError.printAndLogSug(e,rebrand,el);
                el.logError(rebrand.replaceWithProdName("More Information :: \n"+CSVUploader.getStackTrace(e)));//No I18N
                LOGGER.log(Level.SEVERE,rebrand.replaceWithProdName(CSVUploader.getStackTrace(e)));
            }
        }
        
        // Runs whether the work succeeded or failed, so the Mongo client is closed before the JVM
        // exits.
        ExtractDataFromMongoDB.closeMongoClientObj();
        el.checkAndLogInfo();
        // System.exit also starts the shutdown hook registered in parseXMLAndImportData.
        System.exit(exitStatus);

    }
    
    private static void loadJARToClassPath(File jars[]) {
        
      try{
        // Adds each file in lib to the system class loader through the protected addURL method.
        // This needs the system loader to be a URLClassLoader, and the lib directory must exist.
        // Setting LOAD_JAR=false skips this step.
        // From Java 9 on the system class loader is no URLClassLoader: the jars of lib go on the class path instead.
        if(!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
            LOGGER.log(Level.INFO,"The jars of lib are not loaded here; put them on the class path.\n");//No I18N
            return;
        }
        URLClassLoader loader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        
        Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});//No I18N
        method.setAccessible(true);
        // Every entry in lib is added, whatever its extension.
        for(int i=0; i<jars.length; i++) {
            URL url = jars[i].toURI().toURL();
            method.invoke(loader, new Object[]{url});
        }
      }catch(Exception e) {
          // Wrapped as unchecked. main calls this before its try, so a failure here stops the tool
          // with a plain stack trace.
          throw new RuntimeException(e);
      }
    }
    
    /**
     * This method is used to get the value of import properties
     * @param fileName
     * @return Properties
     */
    private static Properties getProps(String fileName) throws Exception
    {
        // Loads a properties file and trims every value. Any failure, a missing file included, is
        // rethrown with the file name in the message.
        Properties props = new Properties();
        InputStream is = null;
        try
        {
            is = new FileInputStream(fileName);
            props.load(is);
            props = trimProps(props);
            return props;
        }
        catch(Exception e)
        {
            throw new RuntimeException("Exception in getting parameters from "+fileName+" file...",e);//No I18N
        }
        finally
        {
            if(is != null)
            {
                // A close failure is ignored so that it cannot hide the result or the first
                // exception.
                try { is.close(); } catch(Exception e) { }
            }
        }
    }
    
    /**
     * This method is used to get the connection properties
     * @param fileName
     * @return Properties
     */
    private static Properties getConnProps(String fileName) throws Exception
    {
         // Reads the file line by line and normalises backslashes before Properties.load, which
         // would otherwise treat a single backslash as an escape.
         Properties props = new Properties();
        InputStream is = null;
        Scanner scanner = null;
        try {
            is = new FileInputStream(fileName);
            scanner = new Scanner(is);
            StringBuilder sb = new StringBuilder();
            while (scanner.hasNextLine()) {
                String nextLine = scanner.nextLine();
                // First collapses each doubled backslash to one, so values already written with
                // escapes and values written plainly end up the same.
                String temp = nextLine.replaceAll("\\\\\\\\", "\\\\");//No I18N
                sb.append(temp.replaceAll("\\\\", "\\\\\\\\"));//No I18N
                sb.append("\n");//No I18N
            }
            props.load(new StringReader(sb.toString()));
            props = trimProps(props);
            return props;
        } catch (Exception e) {
            throw new RuntimeException("Exception in getting parameters from " + fileName + " file...", e);//No I18N
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (scanner != null) {
                try {
                    scanner.close();
                } catch (Exception e) {
                }
            }
        }
        
    }
    
    /**
     * This method is used to remove leading and trailing whitespace from each property value
     * @param props
     * @return Properties
     */
    private static Properties trimProps(Properties props) throws Exception
    {
        // Properties.load already strips leading whitespace but keeps trailing spaces. Each value
        // is trimmed and written back through entry.setValue, which updates the same Properties
        // object.
        Iterator it = props.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next(); 
            String entryValue = entry.getValue().toString();
            entryValue = entryValue.trim();
            entry.setValue(entryValue);
        }
        return props;
    }
    
    /**
     * Loading of driver class
     * @param dbType
     * @param connectionUrl
     * @param driverClassName
     * @throws Exception 
     */
    private static void loadDriverClass(String dbType, String connectionUrl, String driverClassName) throws Exception {
        // DBTYPE and CONNECTIONURL are both required with an explicit driver, because the URL is
        // used exactly as given.
        if(dbType == null || dbType.equals("")){
            throw new RuntimeException("Please specify DBTYPE in "+ExtractDataFromMongoDB.connParamFilePath+"\n");//No I18N
        }
        if(connectionUrl == null || connectionUrl.equals("")){
            throw new RuntimeException("Please specify CONNECTIONURL in "+ExtractDataFromMongoDB.connParamFilePath+".\n");//No I18N
        }
        // Loading the class runs the driver's static setup, which registers it with DriverManager.
        // An unknown name throws ClassNotFoundException, which main turns into the lib-folder
        // hint.
        Class.forName(driverClassName);
    }

    /**
     * This method is used to get the connection url for SQLAzure DB
     * @param hostName
     * @param dbName
     * @return String
     */
    private static String getConnectionURLForSQLAzure(String hostName, String dbName) throws Exception{
        String connUrl = null;
        try{
            if(hostName == null || hostName.equals("") || dbName == null || dbName.equals("")){//No I18N
                LOGGER.log(Level.INFO,"Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");//No I18N
                throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath);//No I18N
            }
            Class.forName("net.sourceforge.jtds.jdbc.Driver");//No I18N
            connUrl="jdbc:jtds:sqlserver://"+hostName+".database.windows.net:1433/"+dbName+";ssl=require";//No I18N
            return connUrl;
        }catch(Exception e){
            // The validation error thrown above is caught here too, so it ends up as the cause of
            // this wrapper.
            throw new RuntimeException("Exception occured while getting the connection url for SQLAzure DB.",e);//No I18N
        }
    }
    
    /**
     * This method is used to get the connection url for SQLite DB
     * @param sqliteFileName
     * @return String
     */
    private static String getConnectionURLForSQLite(String sqliteFileName) throws Exception{
        // The path is used verbatim after jdbc:sqlite:, so data/app.db gives
        // jdbc:sqlite:data/app.db.
        String connUrl = null;
        try{
            if(sqliteFileName == null || sqliteFileName.equals("")){//No I18N
                System.out.println(".db file is not specified. Please specify the .db filepath in "+ExtractDataFromMongoDB.connParamFilePath+" file, if the database type is SQLite.");//No I18N
                LOGGER.log(Level.INFO,"Database type is SQLite. But .db file not specified.\n");//No I18N
                throw new RuntimeException("db file missing");//No I18N
            }
            Class.forName("org.sqlite.JDBC");//No I18N
            connUrl = "jdbc:sqlite:"+sqliteFileName;//No I18N
            return connUrl;
        }catch(Exception e){
            throw new RuntimeException("Exception occured while getting the connection url for SQLite DB.",e);//No I18N
        }
    }
    
    /**
     * This method is used to get the connection url for MS Access DB
     * @param mdbFileName
     * @return String
     */
    private static String getConnectionURLForAccess(String mdbFileName) throws Exception{
        String connUrl = null;
        try{
            if(mdbFileName == null || mdbFileName.equals("")){//No I18N
                System.out.println(".mdb or .accdb file is not specified. Please specify the .mdb or .accdb filepath in "+ExtractDataFromMongoDB.connParamFilePath+" file, if the database type is MS Access.");//No I18N
                LOGGER.log(Level.INFO,"Database type is MS Access. But .mdb or .accdb file not specified.\n");//No I18N
                throw new RuntimeException("mdb/accdb file missing");//No I18N
            }
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");//No I18N
            connUrl = "jdbc:ucanaccess://"+mdbFileName;
            return connUrl;
        }catch(Exception e){
            throw new RuntimeException("Exception occured while getting the connection url for MS Access DB.",e);//No I18N
        }
    }
    /**
     * This method is used to construct the DB connection url
     * @param dbType
     * @param hostName
     * @param port
     * @param dbName
     * @return String
     */
    private static String getConnectionURL(String dbType,String hostName,String port,String dbName) throws Exception{
        // Builds a URL without the SSL option; main uses it for firebird.
        return getConnectionURL(dbType, hostName, port, dbName, null);
    }

    /**
     * Loads the driver for DBTYPE, matched case-insensitively, and builds its URL. Type, host,
     * port and database name are all required, even for DB2AS400, whose URL has no port. An
     * unknown type throws the same message as a missing parameter.
     */
    private static String getConnectionURL(String dbType,String hostName,String port,String dbName, String isSslRequired) throws Exception
    {
        String connUrl="";
        if(dbType == null || dbType.equals("") || hostName == null || hostName.equals("") || port == null || port.equals("") || dbName == null || dbName.equals(""))
        {
            LOGGER.log(Level.INFO,"Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");
            throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".");//No I18N
        }
        if("mysql".equalsIgnoreCase(dbType))
        {
            Class.forName("org.gjt.mm.mysql.Driver");//NO OUTPUTSAFE
            connUrl = "jdbc:mysql://"+hostName+":"+port+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8";//No I18N
        }
        else if("sqlserver".equalsIgnoreCase(dbType) || "sql server".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType))//No I18N
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");//No I18N
            connUrl = "jdbc:sqlserver://"+hostName+":"+port+";DatabaseName="+dbName;//No I18N
            // Unlike most flags in this tool, ISSSLREQUIRED must be exactly the lower-case "true".
            if(isSslRequired != null && isSslRequired.equals("true")) {//No I18N
                connUrl = connUrl+";ssl=require";//No I18N
            }
            // The fixed driver options always follow the optional ssl part.
            connUrl = connUrl + ";charset=utf-8;Tds=8.0;PrepareSql=3;XaEmulation=false;loginTimeout=5;socketTimeout=1200000";//No I18N
        }
        else if("sybase".equalsIgnoreCase(dbType))
        {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");//No I18N
            connUrl = "jdbc:jtds:sybase://"+hostName+":"+port+"/"+dbName;//No I18N
        }
        else if("oracle".equalsIgnoreCase(dbType))
        {
            Class.forName("oracle.jdbc.driver.OracleDriver");//NO OUTPUTSAFE
            connUrl = "jdbc:oracle:thin:@//"+hostName+":"+port+"/"+dbName;//NO OUTPUTSAFE//No I18N
        }
        else if("postgresql".equalsIgnoreCase(dbType))
        {
            Class.forName("org.postgresql.Driver");//NO OUTPUTSAFE
            connUrl = "jdbc:postgresql://"+hostName+":"+port+"/"+dbName;//NO OUTPUTSAFE//No I18N
        }
        else if("db2".equalsIgnoreCase(dbType)){//No I18N
            Class.forName("com.ibm.db2.jcc.DB2Driver");//NO OUTPUTSAFE
            connUrl = "jdbc:db2://"+hostName+":"+port+"/"+dbName;//NO OUTPUTSAFE//No I18N
        }
        else if("DB2AS400".equalsIgnoreCase(dbType)){//No I18N
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");//NO OUTPUTSAFE
            // The AS400 URL is built from host and database only; the required port is ignored.
            connUrl = "jdbc:as400://"+hostName+"/"+dbName;//NO OUTPUTSAFE//No I18N
        }
        else if("firebird".equalsIgnoreCase(dbType)){//No I18N
            Class.forName("org.firebirdsql.jdbc.FBDriver");//NO OUTPUTSAFE
            connUrl = "jdbc:firebirdsql://"+hostName+":"+port+"/"+dbName;//NO OUTPUTSAFE//No I18N
        }
        else
        {
               LOGGER.log(Level.INFO,"Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");
               throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath);//No I18N
        }
        return connUrl;
    }
    

    /**
     * This method is used to execute the query and write its result as CSV
     * @param conn
     * @param stmt
     * @param query
     * @param fw
     * @param impParams
     * @param tableName
     * @param nodeAsStr
     * @return boolean
     */
    private static boolean getQueryAsCSV(Connection conn, Statement stmt, String query, Writer fw, Properties impParams, String tableName, String nodeAsStr) throws Exception {
        // Runs one SQL query and streams its rows into fw as CSV. It returns true when the query
        // failed and the failure was handled rather than rethrown, so the caller skips the upload.
        // The caller owns and closes fw and stmt; only the ResultSet is closed here.
        boolean skipQuery = false;
        ResultSet rs = null;
        CSVPrinter writer = new CSVPrinter(fw);
        // Fields are separated by commas and quoted with double quotes.
        CSVStrategy strategy = new CSVStrategy(',', '"', '#');
        writer.setStrategy(strategy);

        // Text written for a null VARCHAR, CLOB or other value: the word null by default, or an
        // empty field when SET_EMPTY_FORNULL is true. Null DATE and TIMESTAMP values are always
        // written as empty fields.
        String emptyForNull = "null";//No I18N
        String setEmptyForNull = (String) impParams.get("SET_EMPTY_FORNULL");//No I18N

        // Defaults to true, so unless it is set to false, line breaks inside values are replaced
        // with spaces and every CSV record stays on one line.
        String setSpaceForNewLine = impParams.getProperty("SET_SPACE_FOR_NEWLINE", "true");//No I18N
        boolean spaceForNewLine = Boolean.parseBoolean(setSpaceForNewLine);

        if ("true".equalsIgnoreCase(setEmptyForNull)) {//No I18N
            emptyForNull = "";//No I18N
        }
        try {
            rs = stmt.executeQuery(query);
            LOGGER.log(Level.INFO,"\n Inside ESM Portal {0}", esmFolder);
            LOGGER.log(Level.INFO,"\n" + new Timestamp(System.currentTimeMillis()) + " :: Query Executed... Generating CSV File...\n");//No I18N
            System.out.println("Generating CSV File...");
            ResultSetMetaData metaData = rs.getMetaData();

            int colCount = metaData.getColumnCount();
            // Sized colCount+1 so the 1-based JDBC column index can be used directly; slot 0 is
            // never read.
            Integer colTypes[] = new Integer[colCount+1];
            int intVal = 0;
            ArrayList<String> colNamesForHeader = null;
            if(isHeaderChangeRequired)
            {
                // moduleId must already hold this query's id. constructCSVHeader stores a list,
                // possibly empty, for every Query id.
                colNamesForHeader = csvHeaderMap.get(moduleId);
            }
            // Write column names
            for (int c = 1; c <= colCount; c++) {
                String colName = metaData.getColumnLabel(c);
                if(isHeaderChangeRequired)
                {
                    // Header aliases are matched by position. If the query has fewer parsed
                    // aliases than result columns, get throws, and the catch below treats that as
                    // a failed query.
                    colName = colNamesForHeader.get(c-1);
                }
                colTypes[c] = metaData.getColumnType(c);//No I18N
                intVal = colTypes[c];
                // Sets a flag that this method never clears. It stays set until the upload branch
                // of the caller consumes it.
                if (intVal == Types.TIMESTAMP || intVal == Types.DATE) {
                    colsHasDateType = true;
                }
                writer.print(colName);
            }
            writer.println();
            // One pattern serves both DATE and TIMESTAMP columns, and it must match the
            // ZOHO_DATE_FORMAT the caller sends when colsHasDateType is set.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");//No I18N
            while (rs.next()) {
                // A single row is enough to mark the result as non-empty for the caller's
                // skip-upload check.
                tableWithoutData = false;
                for (int i = 1; i <= colCount; i++) {
                    int type = colTypes[i];
                    // Only VARCHAR takes this path. CHAR, NVARCHAR, LONGVARCHAR and numbers go
                    // through the getObject branch below, which applies the same null and newline
                    // rules.
                    if (type == Types.VARCHAR) {//No I18N
                        String s = rs.getString(i);//No I18N
                        if (s == null) {
                            s = emptyForNull;
                        }
                        if (spaceForNewLine) {
                            s = s.replaceAll("\r", " ").replaceAll("\n", " ");//No I18N//No I18N
                        }
                        writer.print(s);
                    } else if (type == Types.TIMESTAMP) {//No I18N
                        Timestamp t = rs.getTimestamp(i);
                        String formattedDate = t == null ? "" : df.format(t);//No I18N
                        writer.print(formattedDate);//No I18N
                    } else if (type == Types.DATE) {//No I18N
                        Date t = rs.getDate(i);
                        String formattedDate = t == null ? "" : df.format(t);//No I18N
                        writer.print(formattedDate);//No I18N
                    } else if (type == Types.CLOB) {//No I18N
                        Clob clob = rs.getClob(i);
                        if (clob == null) {
                            writer.print(emptyForNull);
                        } else {
                            BufferedReader br = null;
                            try {
                                Reader read = clob.getCharacterStream();
                                br = new BufferedReader(read);
                                String line = null;
                                StringBuilder sb = new StringBuilder();
                                // readLine drops the line terminators, so the CLOB's lines are
                                // joined with a space when SET_SPACE_FOR_NEWLINE is on and with a
                                // newline otherwise.
                                boolean firstLine = true;
                                while ((line = br.readLine()) != null) {
                                    if (spaceForNewLine) {
                                        line = line.replaceAll("\r", " ").replaceAll("\n", " ");//No I18N//No I18N
                                    }
                                    if (!firstLine) {
                                        sb.append(spaceForNewLine ? " " : "\n");//No I18N
                                    }
                                    firstLine = false;
                                    sb.append(line);
                                }
                                writer.print(sb.toString());
                            } finally {
                                if (br != null) {
                                    br.close();
                                }
                            }
                        }
                    } else {
                        // toString gives the value's own text, so for example a DECIMAL of 12.50
                        // is written as 12.50 and a BOOLEAN as true.
                        Object obj = rs.getObject(i);
                        String objAsStr = obj == null ? emptyForNull : obj.toString();
                        if (spaceForNewLine) {
                            objAsStr = objAsStr.replaceAll("\r", " ").replaceAll("\n", " ");//No I18N//No I18N
                        }
                        writer.print(objAsStr);
                    }
                }
                writer.println();
            }
        } 
        catch (Exception e) 
        {
            // Runs for any error, header mismatches included. It either rethrows, which stops the
            // whole run, or calls handleError and returns true so that the caller rolls back and
            // records code 6002. Rows written before the error remain in fw.
            LOGGER.log(Level.INFO,"Exception in fetching data from db server\n");
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
            el.logError("Query Node :: "+nodeAsStr+"\n");//No I18N
            if(throwError == needToExit)
            {
                throw new RuntimeException("Exception in fetching data from db server for query \n"+query, e);//No I18N
            }
            handleError(e.getMessage(),e);
            skipQuery = true;
        }
        finally 
        {
            try 
            {
                if (rs != null) {
                    rs.close();
                }
            } 
            catch (Exception e) {
                // ignore
            }
        }
        // Printed even when the query failed and was handled.
        System.out.println("CSV file generated...\n");
        return skipQuery;
    }

    /**
     * Creates a document builder that does not resolve external entities or DTDs
     */
    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
    {
        // Both parses of the import XML, in constructCSVHeader and in parseXMLAndImportData, use
        // this builder.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);//No I18N
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//No I18N
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//No I18N
        return factory.newDocumentBuilder();
    }

    /**
     * For each Query element, collects the double-quoted aliases that follow the text AS. For
     * example SELECT a AS "Ticket Id", b AS "Subject" splits on quotes into SELECT a AS , Ticket
     * Id, , b AS , Subject, which gives the list [Ticket Id, Subject]. The alias must follow
     * exactly " AS " in upper case. Elements without a tablename attribute get an empty list.
     */
    public static void constructCSVHeader()
    {
        LOGGER.log(Level.INFO,"Inside Constructing CSV Header\n");
        try {
            DocumentBuilder docBuilder = createDocumentBuilder();
            Document doc = docBuilder.parse(new File(ExtractDataFromMongoDB.impConfFilePath));
            NodeList workList = doc.getElementsByTagName("Query");
            for (int i=0; i<workList.getLength(); i++){
            ArrayList<String> Header= new ArrayList<>();
            // A Query without an id attribute makes getNamedItem return null, and the resulting
            // exception is wrapped below.
            String moduleName = workList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            if(workList.item(i).getAttributes().getNamedItem("tablename")!=null)
            {
                NodeList tables = workList.item(i).getChildNodes();
                // Only the first child node is read, so the SQL text must come first inside the
                // Query element.
                String query = tables.item(0).getNodeValue();
                StringTokenizer st = new StringTokenizer(query,"\"");
                while(st.hasMoreTokens())
                {
                    String temp = st.nextToken();
                    // The hasMoreTokens check keeps an " AS " at the very end of the query from
                    // pulling in a missing alias.
                    if(st.hasMoreTokens()&&temp.endsWith(" AS "))
                    {
                        Header.add(st.nextToken());
                    }
                }
            }
              csvHeaderMap.put(moduleName,Header);
            }
            LOGGER.log(Level.INFO,"Constructing CSV Header finished\n");
        } catch (ParserConfigurationException e) {
           throw new RuntimeException("Exception occured while constructing the CSV header.", e);//No I18N
        } catch (IOException e) {
            throw new RuntimeException("Exception occured while constructing the CSV header.", e);//No I18N
        }
        catch(Exception e)
        {
            throw new RuntimeException("Exception occured while constructing the CSV header.", e);//No I18N
        }
    }
    /**
     * JDBC path: the same as the full overload, with no MongoDB handle.
     */
    private static void parseXMLAndImportData(String dbType,String connUrl,String userName,String passWord,String tempDir,String zUserEmailId,String zPassWord,boolean isAccessDB,boolean isTestRun,Properties impParams,HashMap csvParams,String connectionArguments) throws Exception
    {
        parseXMLAndImportData(dbType,connUrl,userName,passWord,tempDir,zUserEmailId,zPassWord,isAccessDB,isTestRun,impParams,null,csvParams,connectionArguments);
    }
    
    /**
     * This method invokes the query execution and upload CSV file to server
     * @param dbType
     * @param connUrl
     * @param userName
     * @param passWord
     * @param tempDir
     * @param zUserEmailId
     * @param zPassWord
     * @param isAccessDB
     * @param isTestRun
     * @param impParams
     * @param db
     * @param csvParams
     * @param connectionArguments
     * @throws Exception 
     */
    private static void parseXMLAndImportData(String dbType,String connUrl,String userName,String passWord,String tempDir,String zUserEmailId,String zPassWord,boolean isAccessDB,boolean isTestRun,Properties impParams,DB db,HashMap csvParams,String connectionArguments) throws Exception
    {
        if(isTestRun)
        {
            LOGGER.log(Level.INFO,"Execute process started \n");//No I18N
        }
        else
        {
            LOGGER.log(Level.INFO,"Execute and Upload process started \n");//No I18N
        }        
        NodeList impConfigNodes = null;
        String logFileName = null;
        try
        {
            // The import XML is parsed once here; any parse failure sets errOnParseXML so the
            // later hint points at this file.
            DocumentBuilder docBuilder = createDocumentBuilder();
            Document doc = docBuilder.parse(new File(ExtractDataFromMongoDB.impConfFilePath));
            Element rootEl=doc.getDocumentElement();
            // The status log is written to uploadstatus/uploadstatus.xml under the working
            // directory by default. An ESM folder moves it, and otherwise a non-empty logfile
            // attribute on the root element replaces it; the ESM folder wins over the attribute.
            logFileName=System.getProperty("user.dir")+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";//No I18N//No I18N
            if(esmFolder != null && !esmFolder.equals("null") && !esmFolder.equals("")) {//No I18N
                logFileName=System.getProperty("user.dir")+File.separator+".."+File.separator+esmFolder+File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";//No I18N//No I18N
            }
            else if(rootEl.hasAttribute("logfile") && !rootEl.getAttribute("logfile").equals(""))//No I18N
            {
                logFileName=rootEl.getAttribute("logfile");//No I18N
            }
            // getElementsByTagName returns every descendant named Query in document order, so
            // nested ones are counted and run as well.
            impConfigNodes=rootEl.getElementsByTagName("Query");//No I18N
        }
        catch(Exception e1)
        {
            SuggestError.errOnParseXML = true;
            throw new RuntimeException("Exception occured while parsing the import options XML.", e1);//No I18N
        }
        LOGGER.log(Level.INFO,"TOTAL NUMBER OF QUERIES :: "+impConfigNodes.getLength());
        LOGGER.log(Level.INFO,"\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n\n");

        String throwErrorFromConf = (String)impParams.get("ON_ERROR");//No I18N
        // ON_ERROR must be an integer when present; a non-numeric value throws here and main
        // reports it.
        throwError = throwErrorFromConf != null ? Integer.parseInt(throwErrorFromConf) : throwError;
        
        // A non-empty AUTHTOKEN selects the single-argument client; otherwise the two-argument
        // form is built from the same properties.
        CSVUploader.StandAloneClient rc = (impParams.getProperty("AUTHTOKEN") != null && !(impParams.getProperty("AUTHTOKEN").equals("")))? new CSVUploader.StandAloneClient(impParams) : new CSVUploader.StandAloneClient(impParams, true);//No I18N
        CSVUploader.setConnectionConfig(rc);
        DefaultStatusHandler statusHandler = new DefaultStatusHandler();//No I18N
        // Set before any upload, because uploadData and main's catch report progress through
        // CSVUploader.statsHandler.
        CSVUploader.statsHandler = statusHandler;
        // Login happens only for AUTH_API and only when the client has no token yet; a failure
        // marks errOnUpload and stops the run with the email in the message.
        if ((authOption == AUTH_API) && ((rc.getAuthToken() == null) || (rc.getAuthToken().equalsIgnoreCase("")))) {//No I18N
            System.out.println("Logging in...");//No I18N
            LOGGER.log(Level.INFO,"Logging in...\n");//No I18N
            try {
                rc.create(zUserEmailId, zPassWord, rebrand.getScopeName());
            } catch (Exception e) {
                SuggestError.errOnUpload = true;
                throw new RuntimeException("Login User Email Address :: " + zUserEmailId, e);
            }
            System.out.println("Logged in successfully...");
            LOGGER.log(Level.INFO,"Logged in successfully...\n\n");
        }
        // Final copy so the anonymous shutdown hook can refer to the client.
        final CSVUploader.StandAloneClient rcf = rc;
        // The hook runs when main calls System.exit, and it logs out only for AUTH_API. Each call
        // of this method registers one more hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    if (authOption == AUTH_API) {
                        rcf.delete();
                        statusHandler.handleStatus("Logged Out successfully");//No I18N
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        });
        String reportServerURL = (String) impParams.get("REPORT_SERVER_URL");//No I18N
        if(reportServerUrlESM != null && !reportServerUrlESM.equals("null") && !reportServerUrlESM.equals("")) {
            reportServerURL = reportServerUrlESM;
        }
        // LINES_TO_SEND must be present and numeric; otherwise parseInt throws before any query
        // runs.
        int linesToSend=Integer.parseInt((String)impParams.get("LINES_TO_SEND"));//No I18N
        String dbOwnerEmailId = (String)impParams.get("DBOWNER_EMAIL_ADDRESS");//No I18N
        boolean logUploadStatus = false;
        Object logStatusObj = impParams.get("LOG_UPLOAD_STATUS");//No I18N
        if(logStatusObj != null)
        {
            String logUploadStatusStr = (String)logStatusObj;
            logUploadStatus = "true".equalsIgnoreCase(logUploadStatusStr) ? true : false;
        }
        // After these two checks both variables hold the same address: the DB owner when
        // DBOWNER_EMAIL_ADDRESS is set, otherwise the user. That address builds the table URIs and
        // is the key for the sleep-time lookup.
        if(dbOwnerEmailId != null && !dbOwnerEmailId.equalsIgnoreCase(""))
        {
            zUserEmailId = dbOwnerEmailId;
        }
        if(dbOwnerEmailId == null || dbOwnerEmailId.equalsIgnoreCase(""))
        {
            dbOwnerEmailId = zUserEmailId;
        }
        // INTEGRATED_ZA and INTEGRATED_AP, when present, must be JSON objects keyed by email
        // address; invalid JSON throws here.
        JSONObject integrated_ZA=impParams.get("INTEGRATED_ZA")!=null?new JSONObject((String)impParams.get("INTEGRATED_ZA")):null;
        JSONObject integrated_AP=impParams.get("INTEGRATED_AP")!=null?new JSONObject((String)impParams.get("INTEGRATED_AP")):null;
        String sleepTime = (String)impParams.get("SLEEP_TIME_PER_API");
        // Seconds per API call, 1.0 when SLEEP_TIME_PER_API is absent.
        double sleepTimePerAPI=sleepTime!=null?Double.parseDouble(sleepTime):1.0;

        // For example DBTYPE mysql gives DBMS_mysql.
        csvParams.put("_IMPORT_SOURCE","DBMS_"+dbType);//No I18N
        // Both configured values are kept before the loop, because the loop overwrites these keys
        // in the shared csvParams for each query.
        String customDateFormat = (String)csvParams.get("ZOHO_DATE_FORMAT");
        String confMatchCols = (String)csvParams.get("ZOHO_MATCHING_COLUMNS");//No I18N
        Connection conn = null;
        try
        {
            // Every type except mongodb gets one JDBC connection for all queries; for mongodb conn
            // stays null.
            if(!"mongodb".equalsIgnoreCase(dbType))
            {
                Properties conInfo = null;
                // CONNECTIONARGUMENTS holds key:value pairs joined by ##. For example
                // user:sa##encrypt:true gives the properties user=sa and encrypt=true. Only the
                // text between the first and second colon is kept as the value, and a pair without
                // a colon throws, which is reported as a connection error.
                if(connectionArguments != null && !connectionArguments.isEmpty()) {
                    conInfo = new Properties();
                    String[] connArgArr = connectionArguments.split("##");//No I18N
                    for(String connArgItr : connArgArr) {
                        String[] connArgKeyVal = connArgItr.split(":");//No I18N
                        conInfo.put(connArgKeyVal[0], connArgKeyVal[1]);
                    }
                }
                // When connection arguments are given, USERNAME and PASSWORD are not passed
                // separately, so they must be among the arguments if the driver needs them.
                if((userName != null && !userName.isEmpty()) || conInfo != null) {
                    if(conInfo != null) {
                        conn = DriverManager.getConnection(connUrl,conInfo);
                    }
                    else {
                        conn = DriverManager.getConnection(connUrl,userName,passWord);
                    }
                }
                else {
                    conn = DriverManager.getConnection(connUrl);
                }
            }
        }
        catch(Exception e2)
        {
            // Marks the failure as a connection problem so that SuggestError's hint points at the
            // connection file.
            SuggestError.errOnDBCon = true;
            LOGGER.log(Level.INFO,"Exception occured while establishing connection to the database server\n");
            throw new RuntimeException("Exception occured while establishing connection to the database server"+"\n"+"Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+" file correctly.",e2);//No I18N            
        }
        
        String fileName=null;
        String errMsg;
        String tableName = null;
        boolean skipQuery = false;
        HashMap<String,String[]> uploadLogMap = new HashMap<>();
        try
        {
            // Headers are built before the loop, because getQueryAsCSV looks them up for every
            // query.
            if(isHeaderChangeRequired)
            {
                constructCSVHeader();
            }
            // Clears old CSV files from the temp folder. A missing folder makes listFiles return
            // null, and that failure is only logged; the per-query call to createDirIfNeeded
            // creates the folder later.
            try {
                File tempDirectory = new File(tempDir);
                File[] tempDirFiles = tempDirectory.listFiles();
                LOGGER.log(Level.INFO,"Going to delete files inside the temp folder");
                for (File file : tempDirFiles) {
                    file.delete();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Unable to delete files inside the temp folder", e);
            }
            LOGGER.log(Level.INFO,"Putting initial sleep of 1 minute");
            // A fixed one-minute pause before the first query, made even in a test run.
            Thread.sleep(60 * 1000);
            // Computed once and used between batches of every upload in this run.
            long sleepTimeBetweenAPIs=getSleepTimeBetweenAPIs(integrated_ZA,integrated_AP,sleepTimePerAPI,zUserEmailId);
            for(int i=0;i<impConfigNodes.getLength();i++)
            {
                Statement stmt = null;
                Node node = impConfigNodes.item(i);
                Element impConfigEl = (Element) node;
                Element queryElement = impConfigEl;
                // Slots are status, error code and message; this array becomes the status-log
                // entry for the query.
                String[] uploadLog = new String[3];
                String uploadId = null;
                // DOM getAttribute returns an empty string for a missing attribute, so Query
                // elements without an id all share the key "" in uploadLogMap and overwrite each
                // other's entries.
                Object uploadIdObj = impConfigEl.getAttribute("id");//No I18N
                if(uploadIdObj!= null)
                {
                    uploadId = (String)uploadIdObj;
                }
                try 
                {
                    
                    // For MySQL a forward-only, read-only statement with fetch size
                    // Integer.MIN_VALUE makes the driver stream rows one at a time instead of
                    // loading the whole result into memory.
                    if (dbType.equalsIgnoreCase("mysql")) {//No I18N
                        stmt = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
                        stmt.setFetchSize(Integer.MIN_VALUE);
                    } else if (dbType.equalsIgnoreCase("postgresql")) {//No I18N
                        // The PostgreSQL driver uses a cursor for fetch size only with autocommit
                        // off; rows then arrive 1000 at a time. This is why a failed query is
                        // followed by a rollback below.
                        conn.setAutoCommit(false);
                        stmt = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
                        stmt.setFetchSize(1000);
                    } else {
                        stmt = conn.createStatement();
                    }
                    String nodeAsStr = nodeToString(node);
                    String dbNameFromXML = impConfigEl.getAttribute("workspacename");//No I18N
                    String tableNameFromXML = impConfigEl.getAttribute("tablename");//No I18N

                    moduleId = impConfigEl.getAttribute("id");//No I18N
                    // The workspace is found through the chain workspacename,
                    // zohoreports_workspace, dbname, and the table through tablename,
                    // zohoreports_tablename. Missing attributes read as empty, so the first
                    // non-empty one wins.
                    String dbName = (dbNameFromXML != null && !(dbNameFromXML.equalsIgnoreCase(""))) ? dbNameFromXML : impConfigEl.getAttribute("zohoreports_workspace");//No I18N
                    if(dbName == null || dbName.isEmpty()) {
                        dbName = impConfigEl.getAttribute("dbname");//No I18N
                    }
                    tableName = (tableNameFromXML != null && !(tableNameFromXML.equalsIgnoreCase(""))) ? tableNameFromXML : impConfigEl.getAttribute("zohoreports_tablename");//No I18N
                    String importType = impConfigEl.getAttribute("importtype");//No I18N
                    String matchCols = impConfigEl.getAttribute("matchingcols");//No I18N
                    String skipTop = impConfigEl.getAttribute("skiptop");//No I18N
                    String selCols = impConfigEl.getAttribute("selectcols");//No I18N
                    // uploadData compares this with "false" ignoring case; any other value, empty
                    // included, uses batch import.
                    String batchImport = impConfigEl.getAttribute("batchimport");//No I18N
                    // Files are numbered by position in the XML, so the third Query writes
                    // tempDir/queryOutput_3.csv, and a file left from an earlier run with the same
                    // number is overwritten.
                    fileName = tempDir+"/queryOutput_"+(i+1)+".csv";//No I18N
                    createDirIfNeeded(fileName);
                    LOGGER.log(Level.INFO,rebrand.replaceWithProdName(":::::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::::::\n\n"));//No I18N
                    LOGGER.log(Level.INFO,rebrand.replaceWithProdName("Zoho Analytics Workspace Name :: "+dbName+"\n"));//No I18N
                    LOGGER.log(Level.INFO,rebrand.replaceWithProdName("Zoho Analytics Table Name :: "+tableName+"\n"));//No I18N
                    LOGGER.log(Level.INFO,"Import Type :: "+importType+"\n");//No I18N
                    LOGGER.log(Level.INFO,"Matching Columns :: "+matchCols+"\n");//No I18N
                    LOGGER.log(Level.INFO,"Skip Top :: "+skipTop+"\n");//No I18N
                    LOGGER.log(Level.INFO,"Selected Columns :: "+selCols+"\n");//No I18N
                    File file = new File(fileName);
                    LOGGER.log(Level.INFO,"\n Inside ESM Portal {0}", esmFolder);
                    System.out.println("\nExecuting query #"+(i+1)+"\n");//No I18N
                    System.out.println(rebrand.replaceWithProdName("Zoho Analytics Workspace Name = "+dbName));//No I18N
                    System.out.println(rebrand.replaceWithProdName("Zoho Analytics Table Name = "+tableName+"\n"));//No I18N
                    LOGGER.log(Level.INFO,"\n"+new Timestamp(System.currentTimeMillis()).toString()+" :: Executing query #"+(i+1)+"...\n");//No I18N
                    LOGGER.log(Level.FINEST,"Query Node :: \n"+nodeAsStr+"\n");//No I18N
                    Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");//No I18N

                    if("mongodb".equalsIgnoreCase(dbType))//No I18N
                    {
                        // MongoDB path: the collection, fields and filter come from child elements
                        // of the Query element instead of its text.
                        skipQuery = fetchFromMongoDB(impConfigEl, db, fw, impParams, nodeAsStr);
                    }
                    else
                    {
                        String query = null;
                        Node queryNode = queryElement.getFirstChild();
                        
                        // The SQL must be the first child node, and surrounding whitespace is
                        // trimmed before the empty check.
                        query = queryNode.getNodeValue().trim();
                        if(query == null || query.equals(""))
                        {
                            throw new RuntimeException("Please specify query in the database_sql_queries.xml file ");//No I18N
                        }
                        LOGGER.log(Level.INFO,"Query to be exectuted on local database :: \n"+query+"\n");//No I18N
                        skipQuery = getQueryAsCSV(conn, stmt, query, fw, impParams, tableName, nodeAsStr);
                    }
                    fw.close();
                    // A handled query failure rolls back an open PostgreSQL transaction, records
                    // code 6002 for this id and moves on without uploading.
                    if(skipQuery) {
                        if(conn != null && !conn.getAutoCommit()) {
                            conn.rollback();
                        }
                        uploadLog[0] = "failed";//No I18N
                        uploadLog[1] = "6002";//No I18N
                        uploadLog[2] = "Problem in executing query in HelpDesk Database. Please check upload tool error logs";//No I18N
                        uploadLogMap.put(uploadId, uploadLog);
                        continue;
                    }
                    LOGGER.log(Level.INFO,"\n{0} :: CSV File Generated - {1}\n",new Object[]{new Timestamp(System.currentTimeMillis()).toString(),file.getName()});//No I18N
                    // A test run keeps the CSV but stores no uploadLog entry for the query.
                    if(isTestRun)
                    {
                       LOGGER.log(Level.INFO,"This is a TESTRUN. So, skipping the upload process.\n");//No I18N
                    }
                    else
                    {
                        // csvParams is shared by all queries, so a key set here stays for later
                        // queries unless it is overwritten. Matching columns fall back to the
                        // configured value when this query names none.
                        if(matchCols != null && !(matchCols.equals("")))//No I18N
                        {
                            csvParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
                        }
                        else if(confMatchCols != null)
                        {
                            csvParams.put("ZOHO_MATCHING_COLUMNS", confMatchCols);
                        }
                        else
                        {
                            csvParams.remove("ZOHO_MATCHING_COLUMNS");
                        }
                        // Since getAttribute gives an empty string for a missing attribute,
                        // ZOHO_SELECTED_COLUMNS and ZOHO_SKIPTOP are put for every query, empty
                        // when the attribute is absent.
                        if(selCols != null)
                        {
                            csvParams.put("ZOHO_SELECTED_COLUMNS", selCols);
                        }
                        if(skipTop != null)
                        {
                            csvParams.put("ZOHO_SKIPTOP", skipTop);
                        }
                        // Auto-identify is always off; getImportParams also drops any configured
                        // AUTO_IDENTIFY key.
                        csvParams.put("ZOHO_AUTO_IDENTIFY", "false");//No I18N
                        // Integer defaults for delimiter and quoting are added only when the
                        // upload conf supplied none.
                        if(csvParams.get("ZOHO_DELIMITER") == null)//No I18N
                        {
                            csvParams.put("ZOHO_DELIMITER",0);//No I18N
                        }
                        if(csvParams.get("ZOHO_QUOTED") == null)//No I18N
                        {
                            csvParams.put("ZOHO_QUOTED",2);//No I18N
                        }
                        // The CSV date pattern is sent when the result had a date column, and the
                        // flag is reset. Otherwise the configured format is used; if there is
                        // none, whatever an earlier query left in the shared csvParams is sent.
                        if(colsHasDateType)
                        {
                            csvParams.put("ZOHO_DATE_FORMAT", "dd/MM/yyyy HH:mm:ss");//No I18N
                            colsHasDateType = false;
                        }
                        else if(customDateFormat != null)
                        {
                            csvParams.put("ZOHO_DATE_FORMAT", customDateFormat);//No I18N
                        }
                        csvParams.put("ZOHO_UPLOADTOOL","true");//No I18N
                        try 
                        {
                            // An empty result is recorded as success without an upload call.
                            // TRUNCATEADD still uploads the header-only file. An import type that
                            // is missing reads as empty and so does not equal TRUNCATEADD.
                            if(tableWithoutData && !importType.equalsIgnoreCase("TRUNCATEADD")){
                                uploadLog[0] = "success";//No I18N
                                uploadLog[1] = "";//No I18N
                                uploadLog[2] = "";//No I18N
                                LOGGER.log(Level.INFO,"Skipping the upload process as table has no data\n");
                            }
                            else{
                                int queryNumber = i+1;
                                LOGGER.log(Level.INFO,"Uploading Query #{0} data into Zoho Analytics...",new Object[]{queryNumber});
                                LOGGER.log(Level.INFO,"{0}  :: Upload started for Query #{1} data into Zoho Analytics...\n",new Object[]{new Timestamp(System.currentTimeMillis()).toString(),queryNumber});
                                // uploadData fills uploadLog with success or the server's error
                                // code and message.
                                uploadData(rc,reportServerURL,zUserEmailId,dbName,tableName,importType,fileName,csvParams,linesToSend,batchImport,nodeAsStr,uploadLog,sleepTimeBetweenAPIs);
                                LOGGER.log(Level.INFO,"{0}  :: Upload completed for Query #{1}\n",new Object[]{new Timestamp(System.currentTimeMillis()).toString(),queryNumber});//No I18N
                                LOGGER.log(Level.INFO,"=========================================================\n");//No I18N
                            }
                            uploadLogMap.put(uploadId, uploadLog);
                        } 
                        catch (NullPointerException npe)
                        {
                            exitStatus = 1;
                            LOGGER.log(Level.INFO,""+new Timestamp(System.currentTimeMillis()).toString()+" :: \n");//No I18N
                            LOGGER.log(Level.INFO,"Please check whether the file is empty.\n");
                            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
                            el.logError("Please check whether the file is empty.\n");//No I18N
                            el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//No I18N
                            System.out.println("The query result cannot be uploaded since the result set is empty!\n");//No I18N
                        }
                        catch(Exception e) 
                        {
                            errMsg = e.getMessage();
                            LOGGER.log(Level.INFO,""+new Timestamp(System.currentTimeMillis()).toString()+" :: \n");//No I18N
                            SuggestError.errOnUpload = true;
                            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
                            // With the default error mode the run stops here; otherwise the error
                            // is logged through handleError and no uploadLog entry is stored.
                            if(throwError == needToExit)
                            {
                                throw new RuntimeException("Exception occured while uploading data: "+errMsg, e);//No I18N
                            }
                            handleError(errMsg, e);
                        }
                        // Reset for the next query. Only this upload branch does it.
                        tableWithoutData = true;
                    }
                }
                catch(Exception e)
                {
                    // Any error that escapes the steps above records code 100001 for this id,
                    // replacing an earlier entry under the same id, and is rethrown, so the
                    // remaining queries do not run.
                    uploadLog[0] = "failed";//No I18N
                    uploadLog[1] = "100001";//No I18N
                    uploadLog[2] = "Unexpeced Error while uploading data. Please check whether all the configurations are proper. \nTrace:\n"+e.getMessage();//No I18N
                    uploadLogMap.put(uploadId, uploadLog);
                    throw e;
                }
                finally
                {
                    // Statements are per query; the connection stays open for the next one.
                    try {if (stmt != null) stmt.close();} catch (Exception e){// ignored
                    }
                }
            }
        }
        catch(Exception e3)
        {
            LOGGER.log(Level.INFO,"Exception occured while executing queries and uploading data\n");
            throw new RuntimeException("Exception occured while executing queries and uploading data",e3);//No I18N
        }
        finally 
        {
            // Runs after success or failure. The connection is closed first, and then the status
            // log is written when LOG_UPLOAD_STATUS is true.
            try {if (conn != null) conn.close();} catch (Exception e){// ignored
            }
            if(logUploadStatus)
            {
                try {
                    // Fewer entries than Query elements occur when a query stopped before storing
                    // its entry, when handled errors skipped storing, in a test run, or when ids
                    // repeat. In those cases a summary failure is stored under the key "0".
                    if(impConfigNodes.getLength() > uploadLogMap.size())
                    {
                        String[] uploadLog = new String[3];
                        uploadLog[0] = "failed";//No I18N
                        uploadLog[1] = "11111";//No I18N
                        uploadLog[2] = "Unknown error occured while uploading the data, not every table got uploaded. Please check upload tool error logs";//No I18N
                        
                        uploadLogMap.put("0", uploadLog);
                    }
                    logUploadStatus(uploadLogMap, logFileName); //Upload status logging
                }
                catch(Exception e1)
                {
                    LOGGER.log(Level.INFO, "Error in logging upload status logs!");
                }
            }
        }
    } 

    
    /**
     * Milliseconds to wait between API calls. If the email is a key in INTEGRATED_ZA (checked
     * first) or INTEGRATED_AP, its JSON array length multiplies the per-call time; for example 3
     * entries at 1.5 s give 4500. Otherwise the result is just the per-call time, 1000 for the
     * default 1.0. A bad JSON value is logged, and the plain per-call time is returned.
     */
    private static long getSleepTimeBetweenAPIs(JSONObject integrated_ZA,JSONObject integrated_AP,double sleepTime,String userName){
        try {
            if (integrated_ZA != null && integrated_ZA.has(userName)) {
                return (long) (new JSONArray(integrated_ZA.get(userName).toString()).length() * sleepTime * 1000);
            } else if (integrated_AP != null && integrated_AP.has(userName)) {
                return (long) (new JSONArray(integrated_AP.get(userName).toString()).length() * sleepTime * 1000);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in setting sleep time.Error is :: {0}",e.getMessage());
        }
        return (long) (sleepTime * 1000);
    }
    
    /**********************************************************************
     * Writes the upload status of each query to the given XML log file, replacing any earlier file.
     */
    private static void logUploadStatus(HashMap<String, String[]> uploadLogsMap , String logFileName) throws Exception
    {
        // Without a path the log goes to upload.log in the working directory. Any earlier file is
        // deleted, and missing parent folders are created before writing.
        logFileName=(logFileName==null)?"upload.log":logFileName;//No I18N
        File f = new File(logFileName);
        f.delete();
        String parent=f.getParent();
        if(parent!=null)
        {
            File parentFile=new File(parent);
            if(!parentFile.exists())
            {
                System.err.println(parent+" not present. Trying to create one");//No I18N
                parentFile.mkdirs();
            }
        }
        Writer out =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFileName), "UTF-8"));//No I18N//No I18N
        try
        {
            StringBuilder logs = new StringBuilder("");//No I18N
            // Entries follow HashMap iteration order, not the order of the queries. For example
            // one entry gives <upload id="q1" status="success" errorcode="" cause=""/>.
            Iterator itr = uploadLogsMap.keySet().iterator();
            
            logs.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");//No I18N
            logs.append("<result>").append("\n");//No I18N
            while(itr.hasNext())
            {
                String uploadId = (String) itr.next();
                String[] uploadLog = uploadLogsMap.get(uploadId);
                
                logs.append("\t<upload id=\"").append(escapeXmlAttr(uploadId)).append("\" ").append("status=\"").append(escapeXmlAttr(uploadLog[0])).append("\" ").append("errorcode=\"").append(escapeXmlAttr(uploadLog[1])).append("\" ").append("cause=\"").append(escapeXmlAttr(uploadLog[2])).append("\"").append("/>\n");//No I18N
            }
            logs.append("</result>");//No I18N
            out.write(logs.toString(), 0, (logs.toString()).length());
        }
        finally
        {
            try 
            {
                out.close();
            } 
            catch(Exception e) {} 
        }   
    }

    /**
     * Escapes a value for use inside a double-quoted XML attribute
     */
    private static String escapeXmlAttr(String value)
    {
        // Null passes through, and StringBuilder.append then writes the text null.
        if(value == null)
        {
            return null;
        }
        // & is replaced first so the entities added next are not escaped again. For example
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");//No I18N
    }

    /**
     * This is used to fetch the options available in the upload configuration file and to be sent to the server along with upload data
     * @param params
     * @return HashMap
     */
    private static HashMap getImportParams(Properties params) throws Exception
    {
       try 
        {
            // Copies every property whose key starts with the upper-cased product name, except the
            // AUTO_IDENTIFY one, renaming each with keyReplaceToZoho. For example
            // <PROD>_DATE_FORMAT is copied, while USER_EMAIL_ADDRESS and <PROD>_AUTO_IDENTIFY are
            // not. The prefix match is case-sensitive, so the keys must be in upper case.
            HashMap csvParams = new HashMap();
            String prodName = rebrand.prodName.toUpperCase();
            Iterator ite = params.entrySet().iterator();
            while(ite.hasNext())
            {
                Map.Entry en = (Map.Entry) ite.next();
                if(((String) en.getKey()).startsWith(prodName) && !((String) en.getKey()).equals(prodName+"_AUTO_IDENTIFY"))//No I18N
                {
                    csvParams.put(rebrand.keyReplaceToZoho((String) en.getKey()), en.getValue());
                }
            }
            return csvParams;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"Exception while preparing to send import parameters to the server\n");
            throw new RuntimeException("Exception while preparing to send import parameters to the server",e);//No I18N
        }
    }
    
    /**
     * This is used to upload CSV file to server with the respective options
     * @param rc
     * @param reportServerURL
     * @param dbOwnerEmailId
     * @param dbName
     * @param tableName
     * @param importType
     * @param file
     * @param csvParams
     * @param linesToSend
     * @param batchImport
     * @param nodeAsStr
     * @param uploadLogs
     * @param sleepTimeBetweenAPIs
     */
    private static void uploadData(CSVUploader.StandAloneClient rc,String reportServerURL,String dbOwnerEmailId,
            String dbName,String tableName,String importType,String file,HashMap csvParams,
            int linesToSend,String batchImport,String nodeAsStr,String[] uploadLogs, Long sleepTimeBetweenAPIs) throws Exception {

        // The table URI is built from the owner's email, the workspace and the table name of this
        // query.
        String tableURI = rc.getURI(dbOwnerEmailId, dbName, tableName);
        try {
            ImportResult ir = null;
            // Exactly "false", ignoring case, sends the file in one call; any other value sends it
            // in batches of linesToSend lines, waiting sleepTimeBetweenAPIs between calls.
            if(batchImport.equalsIgnoreCase("false")) {
                ir = rc.importData(tableURI, importType, new File(file).getAbsoluteFile(), csvParams, true);
            } else {
                ir = rc.importDataInBatches(tableURI, importType, new File(file).getAbsoluteFile(), csvParams, linesToSend,sleepTimeBetweenAPIs);
            }

            // Rows with warnings are written to the error log and set exitStatus to 65, but only
            // if no earlier error already set it to 1. The query is still recorded as a success.
            if (ir != null) {
                long warningCount = ir.getRowsWithWarningsCount();
                if (warningCount > 0) {
                    el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
                    el.logError("Query Node :: " + nodeAsStr + "\n");//No I18N
                    el.logError("Import Error Occurred :: \n" + ir.getImportErrors());//No I18N
                    el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//No I18N
                    if(exitStatus == 0) {
                        exitStatus = 65;
                    }
                }
                CSVUploader.statsHandler.handleStatus("Successfully uploaded(Total Lines: " + ir.getSuccessRowCount() + ", Warning Count: " + ir.getRowsWithWarningsCount() + ")");
            }
            uploadLogs[0] = "success";//No I18N
            uploadLogs[1] = "";//No I18N
            uploadLogs[2] = "";//No I18N
        } 
        catch (ServerException se) 
        {
            // For code 10001 the server message is extended with the table and workspace names.
            // Either way the code and message go into the status-log entry before the error mode
            // decides between stopping and continuing.
            int err_Code = se.getErrorCode();
            String err_msg = rebrand.replaceWithProdName(se.getMessage());
            if(err_Code == 10001){                
                err_msg = "\nSorry, you cannot upload data now into this table (\"" + tableName +"\").\n\n"+ err_msg + ". Please try again after some time or contact the Reporting Workspace (\""+dbName+"\") Administrator.";//No I18N
            }
            uploadLogs[0] = "failed";//No I18N
            uploadLogs[1] = ""+err_Code;//No I18N
            uploadLogs[2] = err_msg;//No I18N
            LOGGER.log(Level.INFO,"Error Occured in uploadData. Error Code: "+err_Code+", Error Message: "+err_msg);//No I18N
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
            el.logError("Query Node :: "+nodeAsStr+"\n");//No I18N
            if(throwError == needToExit)
            {
                throw new RuntimeException(err_msg, se);
            }
            handleError(err_msg, se);
        }
    }

    /**
     * Scans args from index 1, because index 0 is the user email, taking the argument after each
     * flag as its value. Unknown arguments, including the authentication flags, are ignored here.
     */
    private static void setEsmFolderAndUrls(String [] args) throws Exception {
        for(int i=1;i<args.length;i++) {
            switch(args[i]) {
                case "-esmfolder":
                    esmFolder = args[i+1];
                    break;
                case "-reportsurl":
                    reportServerUrlESM = args[i+1];
                    break;
                case "-accountsurl":
                    accountsUrlESM = args[i+1];
                    break;
            }
        }
    }
     
     /**
      * This method is used to fetch the command line arguments
      * @param args
     * @param impParams
      */
     private static void fetchCmdLineArgs(String [] args, Properties impParams) throws Exception
     {
   
         // With no arguments, credentials come from the upload conf and authOption becomes
         // AUTH_F_FILE. Otherwise args[0] is the user email, and each flag is followed by its
         // value. For example user -CID id -CSECRET s -TOKEN t puts CLIENT_ID, CLIENT_SECRET and
         // REFRESH_TOKEN into impParams, replacing values from the file. Without -CID, authOption
         // keeps its default.
         if(args.length == 0)
         {
            authOption = AUTH_F_FILE;
         }
         else if(args.length > 0)
         {
            // Arg 1
            impParams.put("USER_EMAIL_ADDRESS", args[0]);//No I18N
            for(int i=1;i<args.length;i++) {
               switch(args[i]) {
                  case "-CID":
                     authOption = AUTH_A_CMDLINE;
                     impParams.put("CLIENT_ID",args[i+1]);//No I18N
                     break;
                  case "-CSECRET":
                     impParams.put("CLIENT_SECRET",args[i+1]);//No I18N
                     break;
                  case "-TOKEN":
                     impParams.put("REFRESH_TOKEN",args[i+1]);//No I18N
                     break;
                  case "-D":
                	 impParams.put("DBOWNER_EMAIL_ADDRESS",args[i+1]);//No I18N
                     break;
                  case "-A":
                	 impParams.put("AUTHTOKEN",args[i+1]);//No I18N
                  default:
                     break;
               }
            }
         }
         if (impParams == null) {
            throw new Exception("Not found USER_EMAIL_ADDRESS or AUTHTOKEN values or OAUTH 2.0 authentication parameters"+",\nEither set the values in the " + uploadConfFilePath + " file OR " + "Pass them as command line arguments");//No I18N
         }
     }
     
    /**
     * This method is used to create a directory if the directory is not present
     * @param fileName
     */
     private static void createDirIfNeeded(String fileName) throws Exception //No OUTPUTSAFE
     {
        // The temp path always contains a folder part, so getParentFile is not null, and missing
        // folders are created before the CSV is opened.
        File f = new File(fileName);
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }        
     }

     /**
      * Serialises a Query element without an XML declaration, for the query-node lines in the
      * logs.
      */
     private static String nodeToString(Node node) throws Exception {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer();
        StringWriter buffer = new StringWriter();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");//No I18N
        transformer.transform(new DOMSource(node), new StreamResult(buffer));
        return buffer.toString();
     }
     
     /**
      * Reads the owner email, falling back to the user email, from the map it receives (main
      * passes csvParams). The support address is read as ZOHO_SUPPORT_MAILID, the renamed form
      * produced by getImportParams.
      */
     private static void initErrSugVar(Properties props, HashMap impParams) throws Exception
     {
         String dbOwnerEmailId = (String)impParams.get("DBOWNER_EMAIL_ADDRESS");//No I18N
         if(dbOwnerEmailId == null || dbOwnerEmailId.equalsIgnoreCase(""))
         {
             dbOwnerEmailId = (String)impParams.get("USER_EMAIL_ADDRESS");//No I18N
         }
         SuggestError.mode = "DBCONSOLE";//No I18N
         SuggestError.initVar((String)props.get("DBTYPE"), (String)props.get("HOSTNAME"), (String)props.get("PORT"), uploadConfFilePath, ExtractDataFromMongoDB.connParamFilePath, ExtractDataFromMongoDB.impConfFilePath, dbOwnerEmailId);//No I18N
         SuggestError.supportMailId = (String) impParams.get("ZOHO_SUPPORT_MAILID");//No I18N
     }
    
    /**
     * To handle unexpected errors
     * @param err_msg
     * @param th
     */
     private static void handleError(String err_msg,Throwable th)
     {
        // Used only in continue mode: it never throws. It sets exitStatus to 1 and reports the
        // message, a suggestion and the stack trace to the console, the error log and LOGGER.
        exitStatus = 1;
        System.out.println("Error is :: "+err_msg);//No I18N
        LOGGER.log(Level.INFO,"Error is :: "+err_msg);//No I18N
        el.logError("Error is :: "+err_msg+"\n");//No I18N
        SuggestError.printAndLogSug(th,rebrand,el);
        System.out.println("Kindly check the logs for more details");//No I18N
        el.logError(rebrand.replaceWithProdName("More Information :: "+CSVUploader.getStackTrace(th)));//No I18N
        el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//No I18N
        LOGGER.log(Level.INFO,"More Information ::\n"+rebrand.replaceWithProdName(CSVUploader.getStackTrace(th)));//No I18N
        LOGGER.log(Level.INFO,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//No I18N
     }

     /**
      * Reads the MongoDB settings of one Query element and streams the matching documents into fw.
      * CollectionName is required; FieldNames, FieldAliasMapping and Find are optional, and only
      * the first of each is read. It returns false on success and true after a handled failure,
      * mirroring getQueryAsCSV.
      */
     private static boolean fetchFromMongoDB(Element impConfigEl, DB db, Writer fw, Properties impParams, String nodeAsStr)
     {
         String collectionName = null;
         String findQuery = null;
         String commaSepFields = null;
         String fieldAliasMapping = null;
         Boolean extractDateFromObjectId = false;
         String extractedDateColumnName = null;
         try
         {

             // Boolean.valueOf yields true only for "true" ignoring case, so a missing attribute,
             // read as empty, means false. When true, a column name for the extracted date is
             // required.
             extractDateFromObjectId = Boolean.valueOf(impConfigEl.getAttribute("extractdatefromobjectid"));//No I18N
             extractedDateColumnName = impConfigEl.getAttribute("extracteddatecolumnname");
             if(extractDateFromObjectId && (extractedDateColumnName == null || extractedDateColumnName.equals("")))
             {
                 throw new RuntimeException("Please provide the Extracted date column name in "+ExtractDataFromMongoDB.impConfFilePath);
             }

             // A missing CollectionName element or an empty one throws a NullPointerException with
             // no message, which the catch turns into the generic parameters message.
             collectionName = ((impConfigEl.getElementsByTagName("CollectionName").item(0).getFirstChild().getNodeValue()).trim());//No I18N
             if(collectionName.equals(""))
             {
                 throw new RuntimeException("Please provide Collection Name in "+ExtractDataFromMongoDB.impConfFilePath);//No I18N
             }
             NodeList fieldsNodeList = impConfigEl.getElementsByTagName("FieldNames");//No I18N
             if(fieldsNodeList.getLength() != 0)
             {
                 Node fieldsNode = fieldsNodeList.item(0).getFirstChild();
                 if(fieldsNode != null)
                 {
                     commaSepFields = ((fieldsNode).getNodeValue()).trim();
                 }
             }

             NodeList fieldsMapNodeList = impConfigEl.getElementsByTagName("FieldAliasMapping");//No I18N
             if(fieldsMapNodeList.getLength() != 0)
             {
                 Node fieldAliasNode = fieldsMapNodeList.item(0).getFirstChild();
                 if(fieldAliasNode != null)
                 {
                     fieldAliasMapping = ((fieldAliasNode).getNodeValue()).trim();
                 }
             }

             NodeList findNodeList = impConfigEl.getElementsByTagName("Find");//No I18N
             if(findNodeList.getLength() != 0)
             {
                 Node findNode = findNodeList.item(0).getFirstChild();
                 if(findNode != null)
                 {
                     findQuery = ((findNode).getNodeValue()).trim();
                 }
             }
             LOGGER.log(Level.INFO,"Collection Name :: "+collectionName+"\n");
             LOGGER.log(Level.INFO,"Query to be exectuted on local database :: "+findQuery+"\n");
             DBCollection dbCollection = ExtractDataFromMongoDB.getCollection(db, collectionName);
             // As for a SQL query, tableWithoutData is cleared once a document is written.
             tableWithoutData = !ExtractDataFromMongoDB.getQueryAsCSV(dbCollection, findQuery, commaSepFields, fieldAliasMapping, fw, impParams, nodeAsStr, extractDateFromObjectId, extractedDateColumnName);
             // Set for every MongoDB query, so the CSV date pattern is always sent with these
             // uploads.
             colsHasDateType = true;
             return false;
         }
         catch(Exception e)
         {
             el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");//No I18N
             el.logError("Query Node :: "+nodeAsStr+"\n");//No I18N
             String errMsg = e.getMessage();
             // Exceptions without a message, such as those from missing elements, get a message
             // pointing at the import XML before being rethrown or handled.
             if(errMsg == null)
             {
                 errMsg = "Please provide necessary parameters in "+ExtractDataFromMongoDB.impConfFilePath+"\n";
                 if(throwError == needToExit)
                 {
                     LOGGER.log(Level.INFO,errMsg);
                     throw new RuntimeException(errMsg);//No I18N
                 }
             }
             else
             {
                 if(throwError == needToExit)
                 {
                     LOGGER.log(Level.INFO,errMsg);
                     throw new RuntimeException(errMsg, e);//No I18N
                 }
             }
             handleError(errMsg, e);
             return true;
         }
     }

    public static class DefaultStatusHandler implements CSVUploader.StatusHandler {

        @Override
        public void handleStatus(String message) {
            // Every status message is rebranded and goes both to the console and to LOGGER.
            System.out.println(rebrand.replaceWithProdName(message));
            LOGGER.log(Level.INFO,rebrand.replaceWithProdName(message+"\n"));
        }
    }
    
    /**
     * Symmetric encryption of the DB password. encrypt output is the value expected in PASSWORD
     * when DB_PASSWORD_ENCRYPTED=true. The plain "AES" transformation uses the provider's default
     * mode and padding, so both methods must run on the same provider setup.
     */
    public static class PwdEncryptor{
        
        private static final String SECRET_KEY = "CHANGE_ME_16BYTE";//No I18N
        
        public static String encrypt(String text){
            try{
            // The key bytes come from SECRET_KEY in the platform charset, and their length must be
            // a valid AES key size; encrypt and decrypt must use the same bytes.
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(),"AES");//No I18N
            Cipher ecipher = Cipher.getInstance("AES");//No I18N
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] utf8 = text.getBytes("UTF-8");//No I18N
            byte[] enc = ecipher.doFinal(utf8);
            // The MIME encoder wraps long output into lines, and the MIME decoder in decrypt skips
            // those line breaks, so the text round-trips.
            return Base64.getMimeEncoder().encodeToString(enc);
            }catch(Exception e){
                System.out.println("Failed in Encryption");//No I18N
            }
            return null; 
        }

        /**
         * Any failure, including a null input or text that is not valid Base64 or ciphertext,
         * prints a message and returns null; main decides whether that null stops the run.
         */
        private static String decrypt(String encoded){
            try{
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(),"AES");//No I18N
                Cipher dcipher = Cipher.getInstance("AES");//No I18N
                dcipher.init(Cipher.DECRYPT_MODE, key);
                byte[] dec = Base64.getMimeDecoder().decode(encoded);
                byte[] utf8 = dcipher.doFinal(dec);
                return new String(utf8, "UTF-8");//No I18N
            }catch(Exception e){
                System.out.println("Failed in Decryption");//No I18N
            }
            return null;
        }
    } 
}
