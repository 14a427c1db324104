/*
 * Starts a ColDB controller process on the port named by the first Connector element of ColDB's
 * server.xml, rewriting that port in the file when it is taken, and afterwards blanks the stored
 * database password in the ColDB property files. run() is the thread body launched by
 * startControllerThread: it probes ports with isAvailable, a localhost connect test, before and
 * after invoking a platform start script. It records the outcome in finalPort and
 * ZDBConstants.isControllerActive, and destroyControllerProcess later reads finalPort to find and
 * kill the process. The remaining static helpers prepare the column store: they drop tables,
 * create extensions, set the coldbnode type, switch the query DB and write connection settings.
 * Every file edit goes through findAndReplaceInFile, a line-by-line literal text replacement.
 */
package com.adventnet.zoho.coldb.service;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.onpremise.tools.DBQuery.PostGresDB;
import com.adventnet.zoho.payments.PaymentsAdminAction;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StartColDBController implements Runnable {

    /**
     * The logger is named after COLDBServices rather than this class, so these messages share that
     * logger's configuration and handlers.
     */
    private static final Logger LOGGER = Logger.getLogger(COLDBServices.class.getName());
    /**
     * Root of the ColDB install, taken from the server.dir system property; every conf and bin
     * path in this class is built from it.
     */
    static String colDBHome = System.getProperty("server.dir") + File.separator + "ColDB";
    /**
     * Seconds to wait after launching the script before probing the port again. The setting is
     * read once when the class loads, falls back to "10", and parseInt throws if it is not an
     * integer.
     */
    private static int controllerWaitTime = Integer.parseInt(ZDBGlobalSettings.get("coldb.portcheck.timeout.in.secs", "10"));
    /**
     * Port the controller is believed to run on. run() first sets it to the port read from
     * server.xml, so it keeps that value even when the start fails; destroyControllerProcess reads
     * it to find the process to kill.
     */
    public static int finalPort;
    /**
     * Both property file paths below are the targets whose password line gets blanked.
     */
    private static String coldb_opPropFilePath = colDBHome + File.separator+"conf"+File.separator+"coldb_op.properties";
    private static String coldb_PropFilePath = colDBHome + File.separator+"conf"+File.separator+"coldb.properties";
    @Override
    public void run() {
        int port = Integer.parseInt(getColDBTomcatPortFromServerXML());
        int oldPort = port;
        finalPort=port;
        // 0 is the sentinel returned for any failure to read server.xml; the password is still
        // blanked before the method gives up.
        if (port == 0) {
            StartColDBController.removePostgresPasswordFromCOLDBPropFile();
            LOGGER.log(Level.INFO, "[COLDB]: Problem Fetching Controller Port from Server.xml");
            return;
        }
        try {
            LOGGER.log(Level.INFO, "[COLDB]: Starting Controller  in Thread");
            // isAvailable returning true means nothing answers on the port, so the script can be
            // started on the configured port without editing server.xml.
            if (isAvailable(port)) {
                LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Port " + port + " is available");
                StartColDBController.invokeColDBScript();
                // The sleep gives the started process time to bind before the second phase probes
                // the port.
                Thread.sleep(controllerWaitTime * 1000L);
            } else {
                LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Port " + port + " is Occupied !! Fetching Another Port");
                // The search starts at 8081 rather than at the configured port; if 8081 and 8082
                // both answer, newPort is 8083.
                int newPort = fetchNextAvailablePort(8081);
                if (newPort != 0) {
                    // server.xml is rewritten before the script runs so that the new process reads
                    // newPort; port is switched afterwards so later checks probe the new value.
                    updateColDBPortInFile(port, newPort);
                    StartColDBController.invokeColDBScript();
                    port = newPort;
                    Thread.sleep(controllerWaitTime * 1000L);
                } else {
                    LOGGER.log(Level.INFO, "[COLDB]: [StartController]: All ports are occupied free some port");
                    port = 0;
                }
            }
            // Second phase: after the wait, a port that is still free means the controller did not
            // bind to it.
            if (port != 0) {
                if (isAvailable(port)) {
                    //  This if block is used to check whether the remapped port is occupied or Not
                    long timeLimit = System.currentTimeMillis() + (1000 * 60 * 2);

                    // Each pass takes the next free port above the current one, rewrites
                    // server.xml from the current port to it, restarts the script, waits and
                    // probes again. For example, if 8081 is still free after the start, the search
                    // begins at 8082; if 8082 is free, the file changes 8081 to 8082 and the loop
                    // retries there. The two-minute limit is checked only at the start of a pass,
                    // so the total time can run over it by one wait.
                    while (isAvailable(port)) {
                        LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Unable to Start Controller on Port " + port + " Trying with Different Port ");
                        if (System.currentTimeMillis() > timeLimit) {
                            LOGGER.log(Level.INFO, "[COLDB]: [StartController]: COLDB Controller Start Timeout Invoked . Exiting the loop");
                            break;
                        }
                        int newPort = fetchNextAvailablePort(port + 1);
                        if (newPort == 0) {
                            LOGGER.log(Level.INFO, "[COLDB]: [StartController]: No Ports are free  !! ");
                            port = 0;
                            break;
                        }
                        updateColDBPortInFile(port, newPort);
                        StartColDBController.invokeColDBScript();//No I18N
                        Thread.sleep(controllerWaitTime * 1000L);
                        port = newPort;
                    }
                    // port 0 means no free port was left; a port that is still free means the last
                    // attempt or the timeout ended the loop without a listener.
                    if (port == 0 || isAvailable(port)) {
                        // Still fetched Port is available Which Means controller not started
                        LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Problem Starting the Controller");
                    } else {
                        if (!isAvailable(port)) {//Checking whether port is occupied or not
                            finalPort=port;
                            // This flag and the one at 111 are the only places that mark the
                            // controller active; the restore step below reads it.
                            ZDBConstants.isControllerActive = true;
                            LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Port " + port + " Occupied Sucessfully - COLDB Started");
                        }
                    }
                } else {
                    // The port became occupied during the wait, which is taken as the controller
                    // having started on it.
                    ZDBConstants.isControllerActive = true;
                    LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Controller Started Successfully on port " + port);
                    finalPort=port;
                }
            }
        } catch (Exception ex) {
            // Any exception, including an interrupt during a sleep, lands here, and control still
            // falls through to the restore and password steps below.
            LOGGER.log(Level.INFO, "[COLDB]: [StartController]: Error while starting controller" + ex.getMessage());
        }
        // If the port was moved but no controller was detected, server.xml is set back to the
        // original value; the search text is the current port because that is what the file now
        // holds.
        if (!ZDBConstants.isControllerActive && oldPort != port && port != 0) {
            // change the port in File to old port if controller not started 
            updateColDBPortInFile(port, oldPort);
        }
        if (port == 0) {
            /**
             * if controller not started successfully smart coldb run and would like to hit controller 
             * default statement generator port 8081 is passed
             */
            updateColDBPortInFile(oldPort, 8081);
        }
        // The password is blanked at the end of every run that gets this far, whether or not the
        // controller started.
        removePostgresPasswordFromCOLDBPropFile();
    }

    /**
     * This method updates the password as null in coldb properties file, if already password present it replaces with null value
     */
    public static void removePostgresPasswordFromCOLDBPropFile() {
        // Both files are loaded only to learn the current password text, which
        // findAndReplaceInFile needs as its search string.
        Properties colDBProp = new Properties();
        Properties colDBOPProp = new Properties();
        try {
            // Both loads share one try, so if the first file fails to load, the second is never
            // read and colDBOPProp stays empty.
            try (FileInputStream colDBIn = new FileInputStream(coldb_PropFilePath)) {
                colDBProp.load(colDBIn);
            }
            try (FileInputStream colDBOPIn = new FileInputStream(coldb_opPropFilePath)) {
                colDBOPProp.load(colDBOPIn);
            }
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "[COLDB]: unable to load COLDB Property file ");
        }
        LOGGER.log(Level.INFO, "[COLDB]: Removing DB Password from coldb property file");
        // The current value is the literal search text in findAndReplaceInFile.
        // Concatenating null writes the literal text "null". If a file failed to load or has no
        // password key, the search text ends in "=null" and matches only a line that is already
        // blanked.
        StartColDBController.findAndReplaceInFile(coldb_opPropFilePath, "zdb.rowstore.jbossDB.password=" + colDBOPProp.getProperty("zdb.rowstore.jbossDB.password"), "zdb.rowstore.jbossDB.password=" + null);
        StartColDBController.findAndReplaceInFile(coldb_PropFilePath, "zdb.rowstore.jbossDB.password=" + colDBProp.getProperty("zdb.rowstore.jbossDB.password"), "zdb.rowstore.jbossDB.password=" + null);
    }

    /**
     * Each call starts a new untracked thread, so the sleeps and retries in run() never block the
     * caller.
     */
    static void startControllerThread() {
        StartColDBController controller = new StartColDBController();
        Thread t1 = new Thread(controller);
        t1.start();
    }

    //COLDB this method should fetch the port from coldb tomcat server xml.
    private static String getColDBTomcatPortFromServerXML() {
        // Any failure is caught here and returns "0": a missing or unparsable file, or no
        // Connector element at all, since item(0) then returns null and the node type check
        // throws.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(colDBHome + File.separator + "conf" + File.separator + "server.xml"));
            doc.getDocumentElement().normalize();
            // Only the first Connector in document order is used; for <Connector port="8081" ...>
            // the result is "8081".
            Node nNode = doc.getElementsByTagName("Connector").item(0);

            String port = "0";
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                port = eElement.getAttribute("port");
            }
            return port;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[COLDB]: "+e.getMessage());
            return "0";
        }
    }

    /**
     * The script is launched without waiting for it and without reading its output; callers learn
     * whether it worked only by probing the port. On systems that are neither Linux, macOS nor
     * Windows nothing is run, and launch errors are only logged.
     */
    private static void invokeColDBScript() {

        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            LOGGER.log(Level.INFO, "[COLDB]: [startController]: Trying to Start Controller On Linux");
            String command = colDBHome + File.separator + "bin" + File.separator + "run_op.sh";
            LOGGER.log(Level.INFO, "[COLDB]: [startController]: Executing command " + command);
            try {
                // bash -c runs the script path as a command string, which starts run_op.sh.
                ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", command);
                builder.start();
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[COLDB]: [startController]: Error while executing command " + command);
            }
        } else if (SystemUtils.IS_OS_WINDOWS) {
            try {
                String command = "powershell.exe -ExecutionPolicy RemoteSigned -File \"" + colDBHome + File.separator + "bin" + File.separator + "run_op.ps1" + "\"";
                LOGGER.log(Level.INFO, "[COLDB]: [startController]: Executing command " + command);
                Runtime.getRuntime().exec(command);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[COLDB]: [startController]: Error while executing powershell command");
            }
        }
    }

    /**
     * Only the values "vectorwise" and "cstore" do anything; any other type is ignored.
     */
    static void dropColDBTables(String colDBType) {
        if (colDBType.equals("vectorwise")) {
            try {
                // The query lists user tables; each name is trimmed and lowercased before the
                // prefix check.
                try (Connection connection = DriverManager.getConnection("jdbc:ingres://127.0.0.1:V97/reports", ZDBGlobalSettings.get("zdb.coldb.vw.username", "vector"), ZDBGlobalSettings.get("zdb.coldb.vw.password", "actian")); ResultSet resultSet = connection.createStatement().executeQuery("SELECT table_name FROM iitables WHERE table_type='T' AND system_use='U'")) {
                    try (Statement statement = connection.createStatement()) {
                        while (resultSet.next()) {
                            String tableName = resultSet.getString(1).trim().toLowerCase();
                            // Only tables whose names start with t_ are dropped, and all of them
                            // go out in one executeBatch call.
                            if (tableName.startsWith("t_")) {
                                statement.addBatch("DROP TABLE " + tableName);
                                LOGGER.log(Level.INFO, "[COLDB]: " + tableName + " added to delete list");
                            }
                        }
                        statement.executeBatch();
                        LOGGER.info("[COLDB]: All user tables in Vectorwise are dropped successfully");
                        LOGGER.info("[COLDB]: Stopping Vectorwise server");
                        // The server is stopped only after the batch succeeds, because an
                        // exception skips straight to the catch.
                        COLDBServices.controlVectorWise("ingstop");
                    }
                }
            } catch (Exception e) {
                LOGGER.info("[COLDB]: Exception while dropping Vectorwise tables " + e.getMessage());
            }
        } else if (colDBType.equals("cstore")) {
            try {
                // CASCADE also drops objects that depend on the extension, which is how the cstore
                // tables are removed.
                SQLQueryAPI.executeUpdate("DROP EXTENSION IF EXISTS cstore_fdw CASCADE", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                LOGGER.info("[COLDB]: Cstore Tables Dropped");
            } catch (Exception e) {
                LOGGER.info("[COLDB]: Error Dropping Cstore tables");
                e.printStackTrace();
            }
        }
    }

    /**
     * Kills whatever process holds finalPort, so it only targets the controller after run() has
     * set that field; before that finalPort is 0.
     */
    static void destroyControllerProcess() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                // Only the first netstat line whose local address ends in the port is used. The PID is its last
                // space-separated field, and the substring keeps the leading space, so a line
                // ending "LISTENING 4321" gives "Taskkill /PID 4321 /T /F". The /T flag also ends
                // child processes.
                Process process = Runtime.getRuntime().exec("cmd /c netstat -ano | findstr " + finalPort);
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = stdInput.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+");
                    // fields[1] is netstat's local-address column. The check is needed because
                    // findstr matches the port anywhere in a line, so a search for 808 also
                    // matches 8081 or a remote address.
                    if (fields.length < 2 || !fields[1].endsWith(":" + finalPort)) {
                        continue;
                    }
                    String command = "cmd /c Taskkill /PID" + line.substring(line.lastIndexOf(" ")) + " /T /F";
                    LOGGER.info("[COLDB]: Executing Controller kill command  " + command);
                    Process killProcess = Runtime.getRuntime().exec(command);
                    // waitFor must finish before exitValue is read, or exitValue throws for a
                    // process that is still running.
                    killProcess.waitFor();
                    if (killProcess.exitValue() == 0) {
                        LOGGER.info("[COLDB]: Controller process kill command executed successfully");
                    } else {
                        LOGGER.info("[COLDB]: Controller process kill command exited with exit value " + killProcess.exitValue());
                    }
                    break;
                }
            } else if (SystemUtils.IS_OS_LINUX) {
                // lsof -ti prints only the PIDs using the port, and kill receives all of them.
                // With no PIDs, kill gets no arguments and exits nonzero, which is logged below.
                // On systems other than Windows and Linux the method does nothing.
                String command = "kill $(lsof -ti :" + finalPort + ")";
                LOGGER.info("[COLDB]: [Linux]: Executing Controller kill command1: " + command);
                Process process = new ProcessBuilder("/bin/bash", "-c", command).start();
                process.waitFor();
                if (process.exitValue() == 0) {
                    LOGGER.info("[COLDB]: Controller process kill command executed successfully");
                } else {
                    LOGGER.info("[COLDB]: Controller process kill command exited with exit value " + process.exitValue());
                }
            }
        } catch (Exception e) {
            LOGGER.info("[COLDB]: Exception while killing controller process running on port " + finalPort + " Exception : " + e.getMessage());
        }
    }
    /**
     * This Method checks port is free or not
     * @param port
     * @return true if port is free
     */

    static boolean isAvailable(int port) {
        // The port is judged by connecting to it: a successful connection means something listens,
        // so the port is occupied. Any IOException, such as a refused connection, counts as free.
        // Only localhost is checked.
        Socket socket = null;
        boolean isAvailable = false; // Return false if port is accessible It means it's occupied.
        try {
            socket = new Socket("localhost", port);
        } catch (IOException ex) {
            isAvailable = true;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    LOGGER.info("[COLDB]: Exception while closing socket for port:   " + port + "  " + ex.getMessage());
                }
            }
        }
        return isAvailable;
    }
    /**
     * This Helper Method fetchs next available port
     * @param port Starting Port from which to look for availability 
     * @return 0 if the starting port is out of range else the first free port from it
     */

    private static int fetchNextAvailablePort(int port) {
        // A start at or above 65536 returns 0, which callers treat as no port found.
        if (port >= 65536) {
            return 0;
        }
        // Ports are probed upward until one does not answer; starting at 8081 with only 8081
        // occupied, the result is 8082. The loop also stops when port reaches 65536.
        while (!isAvailable(port) && port < 65536) {
            port++;
        }
        return port;
    }

    private static void updateColDBPortInFile(int colDBOldPort, int colDBNewPort) {
        LOGGER.log(Level.INFO, "[COLDB]: Going to Replace " + colDBOldPort + " port with " + colDBNewPort);
        // The exact text port="old" is replaced on every line of server.xml, so any other element
        // carrying the same port value changes too.
        findAndReplaceInFile(colDBHome + File.separator + "conf" + File.separator + "server.xml", "port=\"" + colDBOldPort + "\"", "port=\"" + colDBNewPort + "\"");
    }

    /**
     * dbType 1 writes CStore and 2 writes Vectorwise; any other value changes nothing. The UPDATE
     * has no WHERE, so every coldbnode row gets the type.
     */
    static void updateDBTypeInColDBNode(int dbType) {
        try {
            if (dbType == 1) {
                SQLQueryAPI.executeUpdate("UPDATE coldbnode set type='CStore'", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                LOGGER.info("[COLDB]: Successfully Modified type as CStore in COLDBNODE ");
            } else if (dbType == 2) {
                SQLQueryAPI.executeUpdate("UPDATE coldbnode set type='Vectorwise'", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                LOGGER.info("[COLDB]: Successfully Modified type as Vectorwise in COLDBNODE ");
            }

        } catch (Exception ex) {
            LOGGER.info("[COLDB]: Error While Putting Entry into COLDBNODE Table");
        }
    }

    /*
     * This mehtod is used to change the Query DB inside a new transaction
     * @param queryDB Query DB to be changed
     * @param defaultId
     * @param fallbackId
     */
    static void changeDB(int queryDB, String defaultId, String fallbackId) {
        try {
            // The lambda always returns true once changeQueryDB returns, whatever message it
            // gives; only an exception escapes to the catch below.
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = (callBackData) -> {
                String msg;
                msg = PaymentsAdminAction.changeQueryDB(queryDB, defaultId, fallbackId, "1", 108L, 102L, false);
                LOGGER.info("[COLDB]: " + msg);
                return true;
            };
            // The callback runs inside a new transaction, with no callback data passed.
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[COLDB]: Error while changing Query DB" + ex.getMessage());
        }
    }

    static void createUDFExtension() {
        try {
            // IF NOT EXISTS makes repeated calls harmless; any failure is only logged.
            SQLQueryAPI.executeUpdate("CREATE EXTENSION IF NOT EXISTS postgres_udf", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            LOGGER.info("[COLDB]: Postgres UDF Extension Created");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[COLDB]: Error while Creating UDF Extension" + ex.getMessage());
        }
    }

    /*
     * This method Creates Cstore Extension in postgres Database.
     */
    static int createCstoreExtension() {
        // Returns 1 when the extension and server exist afterwards, 0 on any exception.
        try {
            SQLQueryAPI.executeUpdate("CREATE EXTENSION IF NOT EXISTS cstore_fdw", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            LOGGER.info("[COLDB]: CStore Extension Successfully Created");
            // A null first result means no foreign server named cstore_server exists, so the
            // server is created only once and reruns skip it.
            if (SQLQueryAPI.getFirstResultAsArray("select * from pg_catalog.pg_foreign_server where srvname='cstore_server'", new RptSQLAdapter(null)) == null) {
                SQLQueryAPI.executeUpdate("create server cstore_server foreign data wrapper cstore_fdw", new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                LOGGER.info("[COLDB]: CStore Server Created");
            } else {
                LOGGER.info("[COLDB]: CStore Server Already Created");
            }
            return 1;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[COLDB]: Error while Creating Extensions" + ex.getMessage());
            return 0;
        }
    }

    /**
     * Copies the Postgres port and the username and password from database_params.conf into
     * coldb_op.properties. The password written here stays in the file until run() blanks it at
     * its end.
     */
    static void configureCOLDBProperties() {
        Properties colDBProp = new Properties();
        Properties dbParamProp = new Properties();
        String colDBPropertypath=colDBHome+File.separator+"conf"+File.separator+"coldb_op.properties";
        String dbParamPath = System.getProperty("server.dir")+ File.separator +"conf"+File.separator+"database_params.conf";
        try {
            try (FileInputStream colDBIn = new FileInputStream(colDBPropertypath)) {
                colDBProp.load(colDBIn);
            }
            try (FileInputStream dbParamIn = new FileInputStream(dbParamPath)) {
                dbParamProp.load(dbParamIn);
            }
            // updating COLDB PG COnnection Port
            String postgresDBPort = PostGresDB.getInstance().getDBPort();
            // If coldb_op.properties has no port key, getProperty returns null and this equals
            // call throws, so the outer catch skips the username and password updates.
            if (!colDBProp.getProperty("coldb.postgres.conn.port").equals(postgresDBPort)) {
                StartColDBController.findAndReplaceInFile(colDBPropertypath,
                        "coldb.postgres.conn.port=" + colDBProp.getProperty("coldb.postgres.conn.port"),
                        "coldb.postgres.conn.port=" + postgresDBPort);
                LOGGER.log(Level.INFO, "[COLDB]: Successfully Updated COLDB  PG Connection Port");
            } else {
                LOGGER.log(Level.INFO, "[COLDB]: COLDB PG Connection Port already updated");
            }
            // updating postgres username
            StartColDBController.findAndReplaceInFile(colDBPropertypath,
                    "zdb.rowstore.jbossDB.userName=" + colDBProp.getProperty("zdb.rowstore.jbossDB.userName"),
                    "zdb.rowstore.jbossDB.userName=" + dbParamProp.getProperty("username"));

            // updating postgres password
            String password = dbParamProp.getProperty("password");
            String deCryptPass;
            try {
                // If decryption throws, the stored value is used as it is, as plain text.
                deCryptPass = CryptoUtil.decrypt(password);
            } catch (Exception ex) {
                deCryptPass = password;

            }
            // A file already blanked by removePostgresPasswordFromCOLDBPropFile holds the text
            // null as its value, so the search text "...password=null" matches that line and the
            // real password replaces it.
            StartColDBController.findAndReplaceInFile(colDBPropertypath,
                    "zdb.rowstore.jbossDB.password=" + colDBProp.getProperty("zdb.rowstore.jbossDB.password"),
                    "zdb.rowstore.jbossDB.password=" + deCryptPass);
            LOGGER.log(Level.INFO, "[COLDB]: postgres password successfully updated in coldb_op.properties1"); 
    } catch (Exception e) {
            LOGGER.log(Level.INFO, "[COLDB]: Error while Configuring COLDB Properties");
        }
        }

    /**
     * This method is used to replace the value of any occurrence in a file
     * @param fileName
     * @param findKey : The Value to be replace 
     * @param replaceWith : Value to be replaced with
     */
    public static void findAndReplaceInFile(String fileName, String findKey, String replaceWith) {
        // A missing file is logged and left alone; it is never created.
        File file = new File(fileName);
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "[COLDB]: " + fileName + " File Not Found. Hence exiting.");
            return;
        }
        try {
            // The whole file is buffered in memory and then rewritten. Every line is trimmed, so
            // leading and trailing spaces are lost from all lines, and each line ends with a
            // single \n.
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                String line;
                StringBuilder buffer = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    line = line.trim();
                    // Pattern.quote makes findKey match literally, and quoteReplacement keeps any
                    // $ or \ in replaceWith literal. Every occurrence on a line is replaced; for
                    // example, with findKey port="8081", the line <Connector port="8081"
                    // protocol=...> becomes <Connector port="8082" protocol=...>.
                    Pattern pattern = Pattern.compile(Pattern.quote(findKey));
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        line = matcher.replaceAll(Matcher.quoteReplacement(replaceWith));
                    }
                    buffer.append(line).append("\n");
                }
                // The writer is opened only after all lines have been read, because opening the
                // FileWriter empties the file.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                    bufferedWriter.write(buffer.toString());
                    LOGGER.log(Level.INFO, "[COLDB]: Successfully replaced  in file : " + fileName);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[COLDB]: Exception while replacing in file : " + fileName + "\n" + "Exception message is " + ex.getMessage());
        }
    }
    
}
