/*
 * Exports the results of configured database queries to a remote report server from the command
 * line. The caller gets system properties from getSystemProperties, which also puts the jars in
 * lib on the class path, reads the other property files with getPropertiesFromFile, sets the login
 * details with getCommandLineArgs and then calls startUpload. startUpload parses the query XML
 * into InfoFromXML entries, makes queries that target the same or related remote tables depend on
 * earlier ones, and logs in. It then runs each query over JDBC or MongoDB and hands each result to
 * a WriterThread and, outside a test run, an ImportThread. Those threads and the status thread
 * share the static status maps and the error flags that hasNoErrors reads.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.tool.CSVUploader;
import com.adventnet.zoho.client.report.tool.Rebrand;
import com.adventnet.zoho.client.report.tool.SuggestError;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.util.Base64;

/**
 * All state is static, so a single upload run per JVM is assumed, and every helper reads and
 * writes the same maps and flags.
 */
public class AdvancedUploader {

	/**
	 * Server client that establishConnectionToServer stores after login; generateRelatedTablesList
	 * reads it through getRc, so login must come first.
	 */
	private static CSVUploader.StandAloneClient rc;
	/**
	 * Set when ON_ERROR is 0 or missing, or when a property file or the login arguments fail;
	 * together with errorOccurred it makes hasNoErrors return false.
	 */
	public static volatile boolean abortOnError = false;
	/**
	 * Set by every logException call, so any logged error counts, whether or not it ends the run.
	 */
	public static volatile boolean errorOccurred = false;
	/**
	 * Raised on failures that end the run, such as a bad XML file, a failed login, an invalid
	 * database user or an unknown DBTYPE.
	 */
	public static volatile boolean needToExit = false;
	/**
	 * Chosen by getCommandLineArgs and left at 0 (CMDLINE) when no argument form matches; only
	 * AUTHTOKEN makes establishConnectionToServer log in with the password and makes the shutdown
	 * hook delete that session.
	 */
	private static int authType = 0;
	private static final int CMDLINE = 0;
	private static final int CONFFILE = 1;
	private static final int AUTHTOKEN = 2;
	/**
	 * Per-query write and upload status codes; their order matters, since
	 * isWritingProcessOnProgress treats any write status below COMPLETED as still running.
	 */
	public static final int NOT_STARTED = 0;
	public static final int WAITING = 1;
	public static final int IN_PROGRESS = 2;
	public static final int COMPLETED = 3;
	public static final int STOPPED = 4;
	public static final int ERROR = 5;
	/**
	 * Error kinds passed through logException to SuggestError; -1 is passed where none applies.
	 */
	public static final int ERROR_ON_DB = 1;
	public static final int ERROR_ON_UPLOAD = 2;
	public static final int ERROR_ON_PARSE_XML = 3;
	public static Rebrand rebrand = null;
	/**
	 * Maps DBTYPE to a JDBC driver class name and is filled by the constructor; lookups are
	 * case-sensitive, unlike the matching in getConnectionURL, so DBTYPE must equal a key exactly.
	 */
	private static final Properties DRIVER_CLASS = new Properties();
	public static CSVUploader.ErrorLog el = new CSVUploader.ErrorLog();
	/**
	 * Both maps are keyed by query id, starting at 1, and filled by parseXML; being concurrent
	 * maps, they can be read by several threads while the run goes on.
	 */
	public static Map<Integer, UploadInfo> queryIdVsUploadInfoMap = new ConcurrentHashMap<Integer, UploadInfo>();
	public static Map<Integer, InfoFromXML> queryIdVsXMLInfo = new ConcurrentHashMap<Integer, InfoFromXML>();
	public static volatile int noOfWriterThreadsRunning = 0;
	public static volatile int noOfImportThreadsRunning = 0;
	/**
	 * MAX_THREADS is clamped into MIN_ALL_THREADS..MAX_ALL_THREADS by getNormalizedValue; without
	 * the property, noOfThreadsAllowed is DEF_ALL_THREADS.
	 */
	public static final int MIN_ALL_THREADS = 1;
	public static final int DEF_ALL_THREADS = 5;
	public static final int MAX_ALL_THREADS = 10;
	public static int noOfThreadsAllowed;
	public static boolean isTestRun = false;
	/**
	 * Default batch size; a non-zero LINES_TO_SEND replaces it, and parseXML copies it into
	 * queries with no batchsize attribute, so it must be set before parseXML runs.
	 */
	public static int linesToSend = 5000;

	/**
	 * The driver table is static, so each new instance puts the same entries again.
	 */
	public AdvancedUploader() {
	     initDriverClass();
	}
	
	private void initDriverClass(){
	    DRIVER_CLASS.put("mysql", "org.gjt.mm.mysql.Driver");
	    DRIVER_CLASS.put("sqlserver" ,"net.sourceforge.jtds.jdbc.Driver");
	    DRIVER_CLASS.put("sybase" ,"net.sourceforge.jtds.jdbc.Driver");
	    DRIVER_CLASS.put("oracle" ,"oracle.jdbc.driver.OracleDriver");
	    DRIVER_CLASS.put("postgresql" ,"org.postgresql.Driver");
	    DRIVER_CLASS.put("db2" ,"com.ibm.db2.jcc.DB2Driver");
	    DRIVER_CLASS.put("DB2AS400" ,"com.ibm.as400.access.AS400JDBCDriver");
	    DRIVER_CLASS.put("firebird" ,"org.firebirdsql.jdbc.FBDriver");
	    DRIVER_CLASS.put("msaccess" ,"sun.jdbc.odbc.JdbcOdbcDriver");
	    DRIVER_CLASS.put("sqlite" ,"org.sqlite.JDBC");
	    DRIVER_CLASS.put("sqlazure" ,"net.sourceforge.jtds.jdbc.Driver");
	}


	private String getConnectionURL(Properties dbProperties) {
		String dbType = dbProperties.getProperty("DBTYPE");
		String hostName = dbProperties.getProperty("HOSTNAME");
		String port = dbProperties.getProperty("PORT");
		String dbName = dbProperties.getProperty("DBNAME");

		if (dbType.equalsIgnoreCase("mysql")) {
			return "jdbc:mysql://" + hostName + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
		} else if (dbType.equalsIgnoreCase("sqlserver")) {
			return "jdbc:jtds:sqlserver://" + hostName + ":" + port + "/" + dbName;
		} else if (dbType.equalsIgnoreCase("sybase")) {
			return "jdbc:jtds:sybase://" + hostName + ":" + port + "/" + dbName;
		} else if (dbType.equalsIgnoreCase("oracle")) {
			return "jdbc:oracle:thin:@" + hostName + ":" + port + ":" + dbName;
		} else if (dbType.equalsIgnoreCase("postgresql")) {
			return "jdbc:postgresql://" + hostName + ":" + port + "/" + dbName;
		} else if (dbType.equalsIgnoreCase("db2")) {
			return "jdbc:db2://" + hostName + ":" + port + "/" + dbName;
		} else if (dbType.equalsIgnoreCase("DB2AS400")) {
			// This form takes no port, so PORT is ignored for DB2AS400.
			return "jdbc:as400://" + hostName + "/" + dbName;
		} else if (dbType.equalsIgnoreCase("firebird")) {
			// Firebird addresses a database file, so FIREBIRDFILENAME takes the place of DBNAME.
			String firebirdFilename = dbProperties.getProperty("FIREBIRDFILENAME");
			return "jdbc:firebirdsql://" + hostName + ":" + port + "/" + firebirdFilename;
		} else if (dbType.equalsIgnoreCase("msaccess")) {
			String mdbFileName = dbProperties.getProperty("MDBFILENAME");
			String connURL = "jdbc:odbc:DRIVER=Microsoft Access Driver ";
			// The driver name is chosen by how the file name ends: "sales.mdb" gives "(*.mdb)",
			// "sales.accdb" gives "(*.accdb)", and any other ending gives the form that lists
			// both.
			if (mdbFileName.endsWith("mdb")) {
				connURL = connURL + "(*.mdb)";
			} else if (mdbFileName.endsWith("accdb")) {
				connURL = connURL + "(*.accdb)";
			} else {
				connURL = connURL + "(*.mdb, *.accdb)";
			}
			return connURL + "DBQ=" + mdbFileName + ";" + "UserCommitSync=Yes; " + "Threads=3; " + "SafeTransactions=0; " + "PageTimeout=5; " + "MaxScanRows=8; " + "MaxBufferSize=2048; " + "DriverId=281; ";
		} else if (dbType.equalsIgnoreCase("sqlite")) {
			String sqliteFileName = dbProperties.getProperty("SQLITEFILENAME");
			return "jdbc:sqlite:" + sqliteFileName;
		} else if (dbType.equalsIgnoreCase("sqlazure")) {
			// HOSTNAME here is a server name that gets the cloud domain appended; the port is
			// fixed at 1433 with SSL required, so PORT is ignored.
			return "jdbc:jtds:sqlserver://" + hostName + ".database.windows.net:1433/" + dbName + ";ssl=require";
		}
		return null;
	}

	/**
	 * Copies the launcher's system properties into a fresh set; user.dir is taken from TOOLHOME
	 * rather than the JVM working directory, so lib and the import options file resolve under the
	 * tool home.
	 */
	public Properties getSystemProperties() {
		Properties sysProperties = new Properties();
		sysProperties.setProperty("CONN_PARAMS_FILE", System.getProperty("CONN_PARAMS_FILE"));
		sysProperties.setProperty("IMPORT_OPTIONS_FILE", System.getProperty("IMPORT_OPTIONS_FILE"));
		sysProperties.setProperty("CONFFILE", System.getProperty("CONFFILE"));
		sysProperties.setProperty("TEMP_DIR", System.getProperty("TEMP_DIR"));
		sysProperties.setProperty("TESTRUN", System.getProperty("TESTRUN"));
		sysProperties.setProperty("os.name", System.getProperty("os.name"));
		sysProperties.setProperty("os.version", System.getProperty("os.version"));
		sysProperties.setProperty("os.arch", System.getProperty("os.arch"));
		sysProperties.setProperty("java.version", System.getProperty("java.version"));
		sysProperties.setProperty("user.dir", System.getProperty("TOOLHOME"));

		loadJARsToClasspath(sysProperties);
		return sysProperties;
	}

	/**
	 * Returns the file's entries with trimmed values, or null on any read or parse failure after
	 * setting both error flags so that hasNoErrors turns false. Errors on close are ignored
	 * because the properties are already loaded.
	 */
	public Properties getPropertiesFromFile(String fileName) {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
			properties.load(is);
			properties = trimProperties(properties);
		} catch (Exception ex) {
			AdvancedUploader.errorOccurred = true;
			AdvancedUploader.abortOnError = true;
			String suggestion = "Error occurred while reading the "+ fileName + " file.";
			System.out.println(suggestion);
			logException(ex, suggestion, -1);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
		return properties;
	}

	/**
	 * Only values are trimmed, in place; the same object is returned.
	 */
	private Properties trimProperties(Properties properties) {
		Enumeration e = properties.propertyNames();

		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			properties.setProperty(key, properties.getProperty(key).trim());
		}
		return properties;
	}

	/**
	 * Reads three argument forms after the user email in args[0]: "-A token" for a token, a bare
	 * password, and an optional "-D owner" after either. For example "u -A tok -D own" has 5
	 * arguments, so the owner is args[4]; "u pwd -D own" has 4, so it is args[3]. With no
	 * arguments every value must come from the config file. The run exits with code 1 when the
	 * email is blank or both token and password are blank.
	 */
	public void getCommandLineArgs(String[] args, Properties commonProperties) throws Exception {
		if (args.length == 0) {
			authType = CONFFILE;
		} else if (args.length > 0) {
			commonProperties.put("USER_EMAIL_ADDRESS", args[0]);
			if (args.length >= 3 && args[1].equals("-A")) {
				authType = CMDLINE;
				commonProperties.put("AUTHTOKEN", args[2]);
			} else if (args.length == 2 || (args.length == 4 && args[2].equals("-D"))) {
				authType = AUTHTOKEN;
				commonProperties.put("PASSWORD", args[1]);
				String authToken = commonProperties.getProperty("AUTHTOKEN");
				if (authToken != null) {
					// A token from the config file is blanked so that establishConnectionToServer
					// sees no token and logs in with the password.
					commonProperties.put("AUTHTOKEN", "");
				}
			}
			if (args.length >= 4 && (args[3].equals("-D") || args[2].equals("-D"))) {
				commonProperties.put("DBOWNER_EMAIL_ADDRESS", args.length == 5 ? args[4] : args[3]);
			}
		}
		// Because && binds tighter than ||, this reads as: email missing, email blank, or both
		// token and password blank.
		if (commonProperties == null || commonProperties.get("USER_EMAIL_ADDRESS") == null || commonProperties.getProperty("USER_EMAIL_ADDRESS").trim().equalsIgnoreCase("")
				|| (commonProperties.get("AUTHTOKEN") == null || ((String) commonProperties.get("AUTHTOKEN")).trim().equalsIgnoreCase("")) && (commonProperties.get("PASSWORD") == null || ((String) commonProperties.get("PASSWORD")).trim().equalsIgnoreCase(""))) {
			errorOccurred = true;
			AdvancedUploader.abortOnError = true;
			String errorMessage = "Pass the necassary informations in command line or place in upload config file.";
			System.out.println(errorMessage);
			ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, errorMessage);
			quitAbnormally();
		}
		// getImportParams and logException read rebrand, so this has to run before startUpload.
		rebrand = new Rebrand(commonProperties);
	}

	private String getDriverClass(String dbType) {
		return DRIVER_CLASS.getProperty(dbType);
	}

	/**
	 * Adds each file in the tool's lib folder to the system class loader through the reflective
	 * addURL call, so that Class.forName in startUpload finds the JDBC driver. A missing lib
	 * folder makes listFiles return null, and the resulting exception is logged by the catch below
	 * rather than ending the run.
	 */
	private void loadJARsToClasspath(Properties sysProperties) {
		String directory = sysProperties.getProperty("user.dir") + File.separator;
		File[] jars = new File(directory + "lib").listFiles();
		// From Java 9 on the system class loader is no URLClassLoader: the jars of lib go on the class path instead.
		if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
			return;
		}
		try {
			URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			for (int i = 0; i < jars.length; i++) {
				URL url = jars[i].toURI().toURL();
				method.invoke(loader, url);
			}
		} catch (Exception ex) {
			String suggestion = "\nError occurred in loading jar files.";
			logException(ex, suggestion, -1);
		}
	}

	/**
	 * Runs the whole upload in order: error and batch settings, database settings, XML parsing,
	 * duplicate check, login, relation lookup, then the per-query export, waiting for every writer
	 * before closing the database objects. It always returns null; fatal setup errors end the JVM
	 * through System.exit.
	 */
	public String startUpload(Properties sysProperties, Properties commonProperties, Properties dbProperties) throws Exception {
		String commonParamsFile = sysProperties.getProperty("CONFFILE");
		String dbConnectionParamsFile = sysProperties.getProperty("CONN_PARAMS_FILE");
		String xmlFileName = sysProperties.getProperty("user.dir") + File.separator + sysProperties.getProperty("IMPORT_OPTIONS_FILE");
		

		// A missing or non-numeric ON_ERROR parses to 0, so abort mode is the default; any other
		// number lets the run go on after errors.
		int on_error = getAsInteger(commonProperties.getProperty("ON_ERROR"));
		if (on_error == 0) {
			abortOnError = true;
		}
		// A missing, zero or non-numeric LINES_TO_SEND keeps the default 5000.
		int linesToSendConf = getAsInteger(commonProperties.getProperty("LINES_TO_SEND"));
		if (linesToSendConf != 0) {
			linesToSend = linesToSendConf;
		}

		String tmpDriverClass = dbProperties.getProperty("DRIVERCLASSNAME");
		String tmpConURL = dbProperties.getProperty("CONNECTIONURL");
		String conURL = null;
		String driverClass = null;
		String hostName = null;
		String dbUsername = null;
		String dbPassword = null;
		String dbName = null;
		String port = null;
		String dbType = dbProperties.getProperty("DBTYPE");
		// When DRIVERCLASSNAME is given, CONNECTIONURL is used as is and USERNAME and PASSWORD are
		// not read, so the JDBC branch connects with the URL alone and SuggestError is not
		// initialised.
		if (tmpDriverClass != null && !tmpDriverClass.equals("")) {
			driverClass = tmpDriverClass;
			conURL = tmpConURL;
		} else {
			hostName = dbProperties.getProperty("HOSTNAME");
			dbUsername = dbProperties.getProperty("USERNAME");
			dbPassword = dbProperties.getProperty("PASSWORD");
			dbName = dbProperties.getProperty("DBNAME");
			port = dbProperties.getProperty("PORT");
			dbType = dbProperties.getProperty("DBTYPE");
			driverClass = getDriverClass(dbType);
			// MongoDB has no JDBC URL; for any other type a null URL means an unknown DBTYPE and
			// ends the run with code 1.
			if (!dbType.equalsIgnoreCase("mongodb")) {
				conURL = getConnectionURL(dbProperties);
				if (conURL == null) {
					AdvancedUploader.needToExit = true;
					String suggestion = "Please provide necessary database connection parameters.";
					logException(null, suggestion, -1);
					System.exit(1); 
				}
			}
			// A null result from a non-empty stored password is fatal; an empty or missing
			// password passes on as null.
			if ("true".equalsIgnoreCase(commonProperties.getProperty("DB_PASSWORD_ENCRYPTED"))){
				String decryptedPwd = PwdEncryptor.decrypt(dbPassword);
				if (decryptedPwd == null && dbPassword != null && !dbPassword.isEmpty()) {
					AdvancedUploader.needToExit = true;
					logException(null, "Unable to decrypt PASSWORD in " + dbConnectionParamsFile + ". Please check the encrypted value.", -1);
					System.exit(1);
				}
				dbPassword = decryptedPwd;
        	}
			SuggestError.initVar(dbName, hostName, port, commonParamsFile, dbConnectionParamsFile,xmlFileName);
			SuggestError.supportMailId = commonProperties.getProperty("ZOHO_SUPPORT_MAILID");
			SuggestError.mode = "DBCONSOLE";
		}
		// TESTRUN must be present in the system properties; in a test run only writers start and
		// nothing is imported.
		isTestRun = (sysProperties.getProperty("TESTRUN").equalsIgnoreCase("true") ? true : false);
		String maxThreads = commonProperties.getProperty("MAX_THREADS");
		// For example "0" or "abc" gives 1, "25" gives 10 and "7" stays 7.
		noOfThreadsAllowed = maxThreads != null ? getNormalizedValue(maxThreads) : DEF_ALL_THREADS;

		HashMap<String, Object> csvParams = getImportParams(commonProperties);	
		// parseXML fills the shared status maps and reads linesToSend, so it must follow the
		// settings above and precede any thread start.
		List<InfoFromXML> queries = parseXML(xmlFileName,dbType);
		checkForDuplicateTables(queries);
		
		// Returns false only when a password login fails; other errors in it are logged and still
		// give true.
		if (establishConnectionToServer(commonProperties)) {		
			generateRelatedTablesList(queries, commonProperties);
			StatusThread statusReport = new StatusThread();
			// In the MongoDB branch the status thread starts before the user is checked, and any
			// failure stops the remaining queries.
			if (dbType.equalsIgnoreCase("mongodb")) {
				statusReport.start();
				MongoDB mongo = new MongoDB(sysProperties);
				try {
					DB db = mongo.getDB(hostName, port, dbName);
					boolean isValidUser = mongo.userValidate(dbUsername, dbPassword, db);
					if (!isValidUser) {
						AdvancedUploader.needToExit = true;
						throw new RuntimeException("Invalid mongo database name (or) username (or) password.");
					}
					if (queries.size() > 0) {
						for (int i = 0; i < queries.size(); i++) {
							// A fresh MongoDB object per query carries that query's result and
							// date-column flag into its MongoDBUploader, which the threads keep
							// using after the loop moves on.
							mongo = new MongoDB(sysProperties);
							InfoFromXML info = queries.get(i);
							DBCollection dbCollection = null;
							try {
								dbCollection = mongo.getCollection(db, info.getCollectionName());
							} catch (Exception ex) {
								String suggestion = "\nError occurred in establishing connection to database.";
								logException(ex, suggestion, ERROR_ON_DB);
								// Rethrowing ends the loop; the outer catch logs the failure a
								// second time as a database error.
								throw ex;
							}
							try {
								mongo.executeQuery(info, dbCollection, commonProperties.getProperty("SET_EMPTY_FORNULL"));
							} catch (Exception ex) {
								setWriteStatus(info.getId(), AdvancedUploader.ERROR);
								setUploadStatus(info.getId(), AdvancedUploader.STOPPED);
								String suggestion = "\nError in executing your query. Please check the query information.\n" + getInfoFromXMLAsString(info);
								logException(ex, suggestion, -1);
								throw ex;
							}

							// Each query gets its own copy of the shared import parameters, so
							// per-query keys such as matching columns do not carry over to later
							// queries.
							HashMap<String, Object> queryParams = constructCSVParams(new HashMap<String, Object>(csvParams), info, commonProperties, mongo.isColsHasDateType());
							Uploader up = new MongoDBUploader(mongo, queryParams);
							WriterThread writer = new WriterThread(up);
							writer.start();
							if (!isTestRun) {
								ImportThread importer = new ImportThread(up);
								importer.start();
							}
						}
					}
				} catch (Exception ex) {
					AdvancedUploader.needToExit = true;
					logException(ex, null, ERROR_ON_DB);
				} finally {
					// Polls every 2 seconds until every registered query has a write status of
					// COMPLETED or above; unlike the JDBC branch, this wait does not stop when an
					// error is logged.
					while (isWritingProcessOnProgress()) {
						Thread.sleep(2 * 1000L);
					}
					mongo.closeMongoClientObj();
				}
			} else {

				Connection con = null;
				Statement st = null;
				ResultSet rs = null;
				try {
					// The driver class must be loadable from the jars added by
					// loadJARsToClasspath; otherwise the run ends with code 1.
					Class.forName(driverClass);
				} catch (Exception ex) {
					AdvancedUploader.needToExit = true;
					String suggestion = "Driver class is missing. Ensure the required jar file for the current database is placed in lib folder.";
					logException(ex, suggestion, -1);
					System.exit(1); 
				}

				// hasNoErrors is false here only if an earlier error was logged while in abort
				// mode.
				if (queries != null && hasNoErrors()) {	

					statusReport.start();
					try {
						for (int i = 0; i < queries.size(); i++) {
							InfoFromXML info = queries.get(i);
							boolean queryFailed = false;
							try {
								// Each query gets its own connection and statement. msaccess, or
								// an empty username, connects with the URL alone, and any
								// connection failure ends the run at once.
								if (!dbType.equalsIgnoreCase("msaccess") && (dbUsername != null && !dbUsername.equals(""))) {
									con = DriverManager.getConnection(conURL, dbUsername, dbPassword);
								} else {
									con = DriverManager.getConnection(conURL);
								}
							} catch (Exception ex) {
								String suggestion = "\nError occurred in establishing connection to database.";
								logException(ex, suggestion, ERROR_ON_DB);
								 System.exit(1); 
							}
							try {
								// PostgreSQL streams rows only with autocommit off and a fetch
								// size set, and MySQL streams row by row on a forward-only
								// read-only statement with fetch size Integer.MIN_VALUE; both keep
								// a large result from being loaded whole into memory.
								if (dbType.equalsIgnoreCase("postgresql")) {
									con.setAutoCommit(false);
									st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
									st.setFetchSize(1000);
								} else if (dbType.equalsIgnoreCase("mysql")) {
									st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
									st.setFetchSize(Integer.MIN_VALUE);
								} else {
									st = con.createStatement();
								}
								rs = st.executeQuery(info.getQuery());

							} catch (Exception ex) {
								// The failed query is marked finished so the waiting loop in
								// finally does not count it. In continue mode the next query still
								// runs; in abort mode, logException makes hasNoErrors false, so
								// later queries are connected but skipped.
								setWriteStatus(info.getId(), AdvancedUploader.ERROR);
								setUploadStatus(info.getId(), AdvancedUploader.STOPPED);
								String suggestion = "\nError in executing your query. Please check the query information.\n" + getInfoFromXMLAsString(info);
								logException(ex, suggestion, -1);
								queryFailed = true;
							}
							if (!queryFailed && hasNoErrors()) {
								ResultSetMetaData meta = rs.getMetaData();
								int columnCount = meta.getColumnCount();
								// Indexed from 1 to match JDBC column numbers, so slot 0 stays
								// unused; 3 columns give an array of length 4.
								int[] columnType = new int[columnCount + 1];
								boolean colsHasDateType = false;
								for (int j = 1; j <= columnCount; j++) {
									columnType[j] = meta.getColumnType(j);
									// Any DATE or TIMESTAMP column makes constructCSVParams apply
									// the fixed date format for the whole query.
									if (columnType[j] == Types.DATE || columnType[j] == Types.TIMESTAMP) {
										colsHasDateType = true;
									}
								}
								HashMap<String, Object> queryParams = constructCSVParams(new HashMap<String, Object>(csvParams), info, commonProperties, colsHasDateType);
								Uploader up = new SqlUploader(info, queryParams, columnCount, columnType, meta, rs);
								WriterThread writer = new WriterThread(up);
								writer.start();
								if (!isTestRun) {
									ImportThread importer = new ImportThread(up);
									importer.start();
								}
							}
						}
					} catch (Exception ex) {
						AdvancedUploader.needToExit = true;
						logException(ex, null, ERROR_ON_DB);
					} finally {
						// Waits while any writer runs, but gives up as soon as abort mode sees an
						// error, then closes the database objects the variables hold at that
						// point.
						while (isWritingProcessOnProgress() && hasNoErrors()) {
							Thread.sleep(2 * 1000L);
						}
						if (rs != null) {
							rs.close();
						}
						if (st != null) {
							st.close();
						}
						if (con != null) {
							con.close();
						}
					}
				}
			}
		}
		return null;
	}

	// This method checks whether any process inside the WriterThread is still executing
	private boolean isWritingProcessOnProgress() {
		// NOT_STARTED, WAITING and IN_PROGRESS count as running, while STOPPED and ERROR count as
		// finished; an empty map gives false.
		Iterator<Map.Entry<Integer, UploadInfo>> keys = queryIdVsUploadInfoMap.entrySet().iterator();
		while (keys.hasNext()) {
			Map.Entry<Integer, UploadInfo> entry = keys.next();
			if (entry.getValue().getWriteStatus() < AdvancedUploader.COMPLETED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one query's settings to its copy of the import parameters. Matching columns are added
	 * only when non-empty and skiptop only when non-zero. Auto-identify is always forced to false.
	 * Delimiter and quoting default to 0 and 2 unless the config set them. The owner email, when
	 * given, is sent as both user and owner; otherwise the login email fills both. For example,
	 * with no owner and user u, both keys become u.
	 */
	private HashMap<String, Object> constructCSVParams(HashMap<String, Object> csvParams, InfoFromXML info, Properties commonProperties, boolean colsHasDateType) {
		String matchCols = info.getMatchingCols();
		String selCols = info.getSelectCols();
		int skipTop = info.getSkipTop();
		Object customDateFormat = commonProperties.get("ZOHO_DATE_FORMAT");
		if (matchCols != null && !matchCols.equals("")) {
			csvParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
		}
		if (selCols != null) {
			csvParams.put("ZOHO_SELECTED_COLUMNS", selCols);
		}
		if (skipTop != 0) {
			csvParams.put("ZOHO_SKIPTOP", skipTop);
		}
		csvParams.put("ZOHO_AUTO_IDENTIFY", "false");
		if (csvParams.get("ZOHO_DELIMITER") == null) {
			csvParams.put("ZOHO_DELIMITER", 0);
		}
		if (csvParams.get("ZOHO_QUOTED") == null) {
			csvParams.put("ZOHO_QUOTED", 2);
		}
		// Date columns are written in the fixed pattern below, which overrides a configured
		// ZOHO_DATE_FORMAT for that query.
		if (colsHasDateType) {
			csvParams.put("ZOHO_DATE_FORMAT", "dd/MM/yyyy HH:mm:ss");
			colsHasDateType = false;
		} else if (customDateFormat != null) {
			csvParams.put("ZOHO_DATE_FORMAT", customDateFormat.toString());
		}
		String dbOwnerEmail = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");
		String zUserEmail = commonProperties.get("USER_EMAIL_ADDRESS").toString();
		if (dbOwnerEmail != null && (!dbOwnerEmail.equalsIgnoreCase(""))) {
			csvParams.put("USER_EMAIL_ADDRESS", dbOwnerEmail);
			csvParams.put("DBOWNER_EMAIL_ADDRESS", dbOwnerEmail);
		}
		if (dbOwnerEmail == null || dbOwnerEmail.equalsIgnoreCase("")) {
			csvParams.put("USER_EMAIL_ADDRESS", zUserEmail);
			csvParams.put("DBOWNER_EMAIL_ADDRESS", zUserEmail);
		}
		csvParams.put("ZOHO_UPLOADTOOL", "true");
		return csvParams;
	}

	private int getAsInteger(String input) {
		return getAsInteger(input, 0);
	}

	/**
	 * Returns the default for null, blank, non-numeric or out-of-range input; " 12", with its
	 * space, also gives the default, so untrimmed XML attributes must hold bare digits.
	 */
	private int getAsInteger(String input, int defaultValue) {
		try {
			return Integer.parseInt(input);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * For example "0", "-3" or "abc" give 1, "12" gives 10 and "4" stays 4.
	 */
	private int getNormalizedValue(String input) {
		int val = getAsInteger(input);
		return val <= 0 ? MIN_ALL_THREADS : val > MAX_ALL_THREADS ? MAX_ALL_THREADS : val;

	}

	/**
	 * Copies the config entries whose keys begin with the upper-cased product name, renamed
	 * through keyReplaceToZoho, so the server sees its own parameter names. The product's
	 * AUTO_IDENTIFY key is left out, since constructCSVParams always sets that parameter to false.
	 * Returns null after logging on failure.
	 */
	private HashMap<String, Object> getImportParams(Properties commonProperties) {
		try {
			HashMap<String, Object> csvParams = new HashMap<String, Object>();
			String prodName = rebrand.prodName.toUpperCase();
			Iterator ite = commonProperties.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry en = (Map.Entry) ite.next();
				if (((String) en.getKey()).startsWith(prodName)) {
					if (!((String) en.getKey()).equals(prodName + "_AUTO_IDENTIFY")) {
						csvParams.put(rebrand.keyReplaceToZoho((String) en.getKey()), en.getValue());
					}
				}
			}
			return csvParams;
		} catch (Exception ex) {
			String suggestion = "Exception while preparing to send import parameters to the server.";
			logException(ex, suggestion, -1);
		}
		return null;
	}

	/**
	 * Builds one entry per Query element in document order, with ids from 1. For SQL the element
	 * text is the query; for MongoDB the query comes from its Find child. Missing attributes come
	 * back as empty strings, so the numbers parse to 0 and take defaults: batch size becomes
	 * linesToSend, while queue size keeps the InfoFromXML default. Each entry is also registered
	 * in both shared maps. On error the entries read so far are returned and needToExit is raised.
	 */
	private List<InfoFromXML> parseXML(String fileName, String dbType) throws SAXException, IOException, ParserConfigurationException {
		List<InfoFromXML> queries = null;
		try {
			queries = new ArrayList<InfoFromXML>();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver(new DummyEntityResolver());
			Document doc = builder.parse(fileName);
			doc.getDocumentElement().normalize();
			NodeList nl = doc.getElementsByTagName("Query");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				InfoFromXML entry = new InfoFromXML();
				if (!dbType.equalsIgnoreCase("mongodb")) {
					entry.setQuery(node.getTextContent());
				}
				Element element = (Element) node;
				entry.setId(i + 1);
				entry.setDbName(element.getAttribute("dbname"));
				entry.setTableName(element.getAttribute("tablename"));
				entry.setImportType(element.getAttribute("importtype"));
				entry.setMatchingCols(element.getAttribute("matchingcols"));
				entry.setSelectCols(element.getAttribute("selectcols"));
				entry.setSkipTop(getAsInteger(element.getAttribute("skiptop")));
				int bSize = getAsInteger(element.getAttribute("batchsize"));
				if (bSize != 0) {
					entry.setBatchSize(bSize);
				} else {
					entry.setBatchSize(AdvancedUploader.linesToSend);
				}
				int qSize = getAsInteger(element.getAttribute("queuesize"));
				if (qSize != 0) {
					entry.setQueueSize(qSize); 
				}
				String batchImport = element.getAttribute("batchimport");
				if (batchImport.length() != 0) {
					entry.setBatchImport(batchImport);
				}
				if (dbType.equalsIgnoreCase("mongodb")) {
					getInfo(element, entry);
				}
				queries.add(entry);
				UploadInfo stat = new UploadInfo();
				stat.setQueryId(entry.getId());
				stat.setDbName(entry.getDbName());
				stat.setTableName(entry.getTableName());
				AdvancedUploader.queryIdVsUploadInfoMap.put(entry.getId(), stat);
				AdvancedUploader.queryIdVsXMLInfo.put(entry.getId(), entry);
			}
		} catch (Exception ex) {

			String suggestion = "Error occured on reading xml file.";
			AdvancedUploader.needToExit = true;
			logException(ex, suggestion, ERROR_ON_PARSE_XML);
		}
		return queries;
	}

	/**
	 * CollectionName is required: a missing element fails while reading it, and an empty one is
	 * rejected, so either is logged as an XML error. FieldNames, FieldAliasMapping and Find are
	 * optional, and only the first text child of each is read and trimmed.
	 */
	private void getInfo(Element element, InfoFromXML info) {
		try {
			String collectionName = element.getElementsByTagName("CollectionName").item(0).getFirstChild().getNodeValue().trim();
			if (collectionName.equals("")) {
				throw new RuntimeException("Please provide Collection name in xml file");
			}
			info.setCollectionName(collectionName);

			NodeList fieldsNodeList = element.getElementsByTagName("FieldNames");
			if (fieldsNodeList.getLength() != 0) {
				Node fieldNode = fieldsNodeList.item(0).getFirstChild();
				if (fieldNode != null) {
					info.setFields(fieldNode.getNodeValue().trim());
				}
			}

			NodeList aliasNodeList = element.getElementsByTagName("FieldAliasMapping");
			if (aliasNodeList.getLength() != 0) {
				Node aliasNode = aliasNodeList.item(0).getFirstChild();
				if (aliasNode != null) {
					info.setAlias(aliasNode.getNodeValue().trim());
				}

			}
			NodeList findNodeList = element.getElementsByTagName("Find");
			if (findNodeList.getLength() != 0) {
				Node findNode = findNodeList.item(0).getFirstChild();
				if (findNode != null) {
					info.setQuery(findNode.getNodeValue().trim());
				}
			}

		} catch (Exception ex) {

			String suggestion = "Please provide necassary parameters in XML file.";
			AdvancedUploader.needToExit = true;
			logException(ex, suggestion, ERROR_ON_PARSE_XML);
		}
	}

	/**
	 * Builds the server client from the common properties and logs in with the password only when
	 * the password form was chosen and no token is set. It returns false only when that login
	 * fails. It then registers a shutdown hook that runs on every exit, including System.exit from
	 * quitAbnormally, and stores the client for getRc. The hook uses the client built here, which
	 * shadows the static field.
	 */
	private boolean establishConnectionToServer(Properties commonProperties) throws Exception {
		String zUserEmail = commonProperties.getProperty("USER_EMAIL_ADDRESS");
		String zPassword = commonProperties.getProperty("PASSWORD");
		CSVUploader.StandAloneClient rc = new CSVUploader.StandAloneClient(commonProperties);
		rc.isAdvancedTool = true;
		CSVUploader.setConnectionConfig(rc);
		try {
			if (authType == AUTHTOKEN && (rc.getAuthToken() == null || rc.getAuthToken().equalsIgnoreCase(""))) {
				try {
					ZohoReportUploadDataFromDB.logWriter.write("\n" + new Date() + " :: Logging in...");
				
					rc.create(zUserEmail, zPassword, rebrand.getScopeName());
				} catch (Exception ex) {
					logException(ex, null, -1);
					AdvancedUploader.needToExit = true;
					return false;
				}
				ZohoReportUploadDataFromDB.logWriter.write("\n" + new Date() + " :: Logged in successfully...");

			} 
		} catch (Exception ex) {
			AdvancedUploader.needToExit = true;
			String suggestion = "Error occurred in establihing connection to Server.";
			logException(ex, suggestion, -1);

		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					
					ZohoReportUploadDataFromDB.logWriter.flush();
					ZohoReportUploadDataFromDB.logWriter.close();
				} catch (IOException ex) {
				}try {
					// Only a session created by the password login above is deleted; a given token
					// is left as it is.
					if(authType == AUTHTOKEN) rc.delete();
				} catch (Exception ex) {
					logException(ex, null, -1);
				}
			}
		});
		setRc(rc);
		return true;
	}

	public static CSVUploader.StandAloneClient getRc() {
		return rc;
	}

	public static void setRc(CSVUploader.StandAloneClient rc) {
		AdvancedUploader.rc = rc;
	}

	/**
	 * These accessors take ids registered by parseXML, from 1 to the number of Query elements; any
	 * other id finds no UploadInfo and the call throws.
	 */
	public static void setWriteStatus(int queryId, int status) {
		queryIdVsUploadInfoMap.get(queryId).setWriteStatus(status);
	}

	public static int getWriteStatus(int queryId) {
		return queryIdVsUploadInfoMap.get(queryId).getWriteStatus();
	}

	public static void setUploadStatus(int queryId, int status) {
		queryIdVsUploadInfoMap.get(queryId).setUploadStatus(status);
	}

	public static int getUploadStatus(int queryId) {
		return queryIdVsUploadInfoMap.get(queryId).getUploadStatus();
	}

	public static UploadInfo getLogInfo(int queryId) {
		return queryIdVsUploadInfoMap.get(queryId);
	}
	
	/**
	 * Lists each entry as "key :: value" on its own line, in the Properties hash order.
	 */
	public String getInfoFromProperties(Properties properties){
		Set<Object> keys = properties.keySet();
		Iterator<Object> it = keys.iterator();
		String props = "";
		while(it.hasNext()){
			String key = (String)it.next();
			props += key+" :: "+properties.getProperty(key)+"\n";
		}
		return props;
	}
	
	/**
	 * A newline followed by 40 dashes, used as a divider line.
	 */
	public static String getLine(){
		String line ="\n";
		for(int i =0;i<40;i++){
			line += "-";
		}
		return line;
	}
	
	/**
	 * Keys tables as dbName_tableName and makes each later query on a table depend on the most
	 * recent earlier one. For example, queries 1, 2 and 3 all on sales_orders give 2 depending on
	 * 1 and 3 on 2.
	 */
	private void checkForDuplicateTables(List<InfoFromXML> queries){
		Map<String,Integer> uniqueTables = new HashMap<String,Integer>();
		for(int i=0; i<queries.size();i++){
			InfoFromXML info = queries.get(i);
			String tableName = info.getDbName()+"_"+info.getTableName();
			if ((!uniqueTables.isEmpty()) && uniqueTables.containsKey(tableName)) { 
				info.getDependentQueries().add(uniqueTables.get(tableName));
				uniqueTables.put(tableName, info.getId());
			} else {
				uniqueTables.put(tableName,info.getId());
			}
		}
	}
	
	/**
	 * Groups the target tables by remote database, asks the server once per database which tables
	 * relate to them, and prefixes every name with its database. Then for each pair where query i
	 * comes before query j, j depends on i when the two target the same table or when table i's
	 * related set holds table j. A server error or any other failure ends the run with code 1.
	 */
	private void generateRelatedTablesList(List<InfoFromXML> queries, Properties commonProperties)  {
		try {
			Map<String, Set<String>> xmlRequestMap = new HashMap<String, Set<String>>();
			for (int i = 0; i < queries.size(); i++) {
				InfoFromXML info = queries.get(i);
				Set<String> list = xmlRequestMap.get(info.getDbName());
				if (list == null) {
					list = new HashSet<String>();
					xmlRequestMap.put(info.getDbName(), list);
				}
				list.add(info.getTableName());
			}
			Map<String, Set<String>> relTablesMap = new HashMap<String, Set<String>>();
			Iterator<Map.Entry<String, Set<String>>> it = xmlRequestMap.entrySet().iterator();
			String dbOwnerEmailId = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");
			// The database URI is looked up under the owner's account when one was given, matching
			// the email that constructCSVParams sends.
			if (dbOwnerEmailId == null || "".equals(dbOwnerEmailId)) {
				dbOwnerEmailId = commonProperties.getProperty("USER_EMAIL_ADDRESS");
			}
			for (int i = 0; i < xmlRequestMap.size(); i++) {
				Map.Entry<String, Set<String>> entry = it.next();
				String dbName = entry.getKey();
				String dbURI = getRc().getURI(dbOwnerEmailId, dbName);
				Set<String> tableNamesSet = entry.getValue();
				String[] tablesNamesArray = tableNamesSet.toArray(new String[tableNamesSet.size()]);
				Map<String, Set<String>> responseMap = getRc().getRelatedTablesList(dbURI, tablesNamesArray, null);
				Iterator<Map.Entry<String, Set<String>>> ite = responseMap.entrySet().iterator();
				for (int j = 0; j < responseMap.size(); j++) {
					Map.Entry<String, Set<String>> en = ite.next();
					String key = dbName + "_" + en.getKey();
					Set<String> childSet = new HashSet<String>();
					for (String child : en.getValue()) {
						childSet.add(dbName + "_" + child);
					}
					relTablesMap.put(key, childSet);
				}
			}
			for (int i = 0; i < queries.size() - 1; i++) {
				InfoFromXML info1 = queries.get(i);
				String table1 = info1.getDbName() + "_" + info1.getTableName();
				for (int j = i + 1; j < queries.size(); j++) {
					InfoFromXML info2 = queries.get(j);
					String table2 = info2.getDbName() + "_" + info2.getTableName();
					boolean isRelated = isRelated(relTablesMap, table1, table2);
					boolean isDuplicate = table1.equals(table2);
					if (isRelated || isDuplicate) {
						info2.getDependentQueries().add(info1.getId());
					}
				}
			}
		} catch (ServerException ex) {
			AdvancedUploader.needToExit = true;
			logException(ex, "\nServer Exception :: " + ex.getMessage(), ERROR_ON_UPLOAD);
			quitAbnormally();
		} catch (Exception ex) {
			AdvancedUploader.needToExit = true;
			String suggestion = "\nPlease ensure the parameters USER_EMAIL_ADDRESS / AUTHTOKEN / Password are valid.\n";
			suggestion += "Ensure remote database and table names are correct in database_sql_queries.xml file.";
			logException(ex, suggestion, -1);
			quitAbnormally();
		}
	}
	
	/**
	 * Checks one direction only: the related set of table1 must contain table2.
	 */
	private boolean isRelated(Map<String, Set<String>> relTablesMap, String table1, String table2) {
		Set<String> relTables = relTablesMap.get(table1);
		if (relTables != null && relTables.contains(table2)) {
			return true;
		}
		return false;
	}
	
	/**
	 * False only in abort mode after an error; in continue mode it always gives true.
	 */
	public static boolean hasNoErrors(){
		if(AdvancedUploader.abortOnError && AdvancedUploader.errorOccurred){
			return false;
		}else {
			return true;
		}	
	}
	
	/**
	 * Marks the run as failed, then prints the suggestion if one is given or the stack trace if
	 * not, and writes both to the two logs after SuggestError adds its hint. The trace is empty
	 * when ex is null. rebrand must already be set by getCommandLineArgs.
	 */
	public static void logException(Exception ex, String suggestion, int exceptionType) {
		AdvancedUploader.errorOccurred = true;
		StringWriter errorMessage = new StringWriter();
		if (ex != null) {
			ex.printStackTrace(new PrintWriter(errorMessage));
		}
    	String stackTrace = "\n"+rebrand.replaceWithProdName(errorMessage.toString());
		if(suggestion != null){
			System.out.println(suggestion);
			suggestion = "\n" + suggestion ;
			CSVUploader.ErrorLog.LOGGER.log(Level.SEVERE, suggestion);
			ZohoReportUploadDataFromDB.LOGGER.log(Level.SEVERE, suggestion);
		}
		else {
			System.out.println(stackTrace);
		}	
		SuggestError.printAndLogSug(ex, rebrand, el, exceptionType);
		CSVUploader.ErrorLog.LOGGER.log(Level.SEVERE, stackTrace);
		ZohoReportUploadDataFromDB.LOGGER.log(Level.SEVERE, stackTrace);
	}
	
	/**
	 * Formats every field of one query as a labelled block, which is appended to query error
	 * messages.
	 */
	public static String getInfoFromXMLAsString(InfoFromXML info){
		String infoStr = "\n--------------------------\nInfo From XML\n--------------------------\n";
		infoStr +=  "Query ID :: "+info.getId()+"\n";
		infoStr +=  "Target DB Name :: "+info.getDbName()+"\n";
		infoStr +=  "Target table Name :: "+info.getTableName()+"\n";
		infoStr +=  "Import Type :: "+info.getImportType()+"\n";
		infoStr +=  "Matching Cols :: "+info.getMatchingCols()+"\n";
		infoStr +=  "Select Cols :: "+info.getSelectCols()+"\n";
		infoStr +=  "Skip top :: "+info.getSkipTop()+"\n";
		infoStr +=  "Batch Size :: "+info.getBatchSize()+"\n";
		infoStr +=  "BatchImport :: "+info.getBatchImport()+"\n";
		infoStr +=  "Queue Size :: "+info.getQueueSize()+"\n";
		infoStr +=  "Query :: "+info.getQuery()+"\n";
		infoStr +=  "Collection Name :: "+info.getCollectionName()+"\n";
		infoStr +=  "Field Names :: "+info.getFields()+"\n";
		infoStr +=  "Field Alias Mapping :: "+info.getAlias()+"\n";
		infoStr +=  "--------------------------\n";
	
		return infoStr;
	}
	
	/**
	 * Exit code 0; the shutdown hook registered at login still runs.
	 */
	public static void quitNormally() {
        System.exit(0);
  }

	public static void quitAbnormally() {
        System.exit(1);
  }

  /**
   * Encrypts and decrypts the stored database password with AES, using a key made from
   * SECRET_KEY's bytes in the platform charset. The bare "AES" transformation takes the provider's
   * default mode and padding. Output is MIME Base64, which may wrap lines, and decrypt reads that
   * form. Both methods print a message and return null on any failure, such as null input.
   */
  public static class PwdEncryptor {

    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

        public static String encrypt(String str) {
            try {
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
                Cipher ecipher = Cipher.getInstance("AES");
                ecipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] utf8 = str.getBytes("UTF-8");
                byte[] enc = ecipher.doFinal(utf8);
                return Base64.getMimeEncoder().encodeToString(enc);
            } catch (Exception e) {
                System.out.println("Failed in Encryption");
                return null;
            }
        }

        private static String decrypt(String str) {
          try {
              SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
              Cipher dcipher = Cipher.getInstance("AES");
              dcipher.init(Cipher.DECRYPT_MODE, key);
              byte[] dec = Base64.getMimeDecoder().decode(str);
              byte[] utf8 = dcipher.doFinal(dec);
              return new String(utf8, "UTF-8");
          } catch (Exception e) {
              System.out.println("Failed in Decryption");
              return null;
          }
      }
    }
}
