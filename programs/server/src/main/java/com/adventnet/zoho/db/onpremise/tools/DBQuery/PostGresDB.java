/*
 * Opens JDBC connections using database_params.conf from the ZROP_CONF directory, which is loaded
 * into a static Properties when getInstance first builds the singleton. getConnection reads the
 * url, username, password and drivername entries, tries the password after CryptoUtil decryption
 * and, if that attempt throws for any reason, retries with the stored value as written.
 * executeUpdate opens and closes its own connection on every call, while getCstoreConnection
 * returns an open connection that the caller must close.
 */
package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostGresDB {

    private static Logger logger = Logger.getLogger(PostGresDB.class.getName());
    private static final String ZROPDB = "zreportsdb";
    
    /**
     * Static but filled in the private constructor, so it holds data only once getInstance has
     * succeeded.
     */
    private static Properties zropdbConf;
    private static String dbfile = "database_params.conf";
    private static String zropFile = ZDBUtil.ZROP_CONF + File.separator + dbfile;
    private static PostGresDB dbExec;


    /**
     * Synchronized so concurrent first calls build a single instance; if reading the file throws,
     * dbExec stays null and the next call tries again.
     */
    public static synchronized PostGresDB getInstance() throws IOException {
        if (dbExec == null) {
            dbExec = new PostGresDB();
        }
        return dbExec;
    }
    
    private PostGresDB() throws IOException {
        zropdbConf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(zropFile))) {
            zropdbConf.load(in);
        }
    }
    
    private Connection getConnection( String dbName) throws SQLException {
        
        try {
            // A failure to install the AES-256 implementation is only logged; the connection
            // attempt still goes ahead.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        }catch (Exception e) {
            logger.log(Level.INFO, "Failed to load decrypt instance", e.getMessage());
        }
        String url = zropdbConf.getProperty("url");
        String user = zropdbConf.getProperty("username");
        String pass = zropdbConf.getProperty("password");
        String driver = zropdbConf.getProperty("drivername");
        try {
            Class.forName(driver);
            return DriverManager.getConnection(url, user, CryptoUtil.decrypt(pass));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception thrown while using decrypted password :: {0} || Trying with plain password", e.getMessage());
            // Only a failure in this second attempt reaches the caller, as an SQLException.
            return DriverManager.getConnection(url, user, pass);
        }
    }

    private void close(Statement stmt, Connection conn) {
        try {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Exception: ", e);
        }
    }

    public int executeUpdate(String query, String dbName) throws SQLException, ClassNotFoundException {
        Connection conn = null;
        Statement stmt = null;
        int rowsChanged = 0;
        try {
            conn = getConnection(dbName);
            stmt = conn.createStatement();
            rowsChanged = stmt.executeUpdate(query);
        } finally {
            // Runs on success and failure alike, so neither the statement nor the connection
            // outlives the call.
            close(stmt, conn);
        }
        return rowsChanged;
    }
    
    public Connection getCstoreConnection(String schemaName) throws Exception {
        Connection con = getConnection(ZROPDB);
        con.setSchema(schemaName);
        return con;
    }
    
    public String getDBPort() throws IOException {
        return zropdbConf.getProperty("url").split("://")[1].split(":")[1].split("/")[0];
    }

    /**
     * Returns the password entry exactly as stored, without decrypting it.
     */
    public String getEncryptedPass() throws IOException {
        return zropdbConf.getProperty("password");
    }
    
    public String getDBProp(String key,String defaultValue) {

        return zropdbConf.getProperty(key,defaultValue);
    }
}
