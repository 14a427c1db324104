/*
 * Runs test SQL against a remote database whose connection details come from a properties file
 * under the server directory. Both methods read the same keys, suffixed with the database type and
 * service numbers, and connect through ZRCloudDBAPI. They execute the SQL and then close the
 * statement and connection. SQL failures are rethrown as ZDBException with the remote-database QA
 * error code and the failing statement text.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.rdb.RemoteDBErrorCodes;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import com.adventnet.zoho.db.database.DBConnection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;

public class RemoteDBQa extends HttpServlet {

	public static void executeSqlScript(String sqlFile, String dbName, int dbtype, int serviceName, ZDBRequest req)
			throws Exception {

		String connparam_filepath = AppResources.getProperty("server.dir") + "/conf/ZohoDB/remotedb_qa.properties";
		FileReader connparam_reader = new FileReader(connparam_filepath);
		Properties connparam_properties = new Properties();
		try {
			connparam_properties.load(connparam_reader);
		} finally {
			connparam_reader.close();
		}

		// Keys carry the type and service numbers: dbtype 1 with serviceName 2 reads HOSTNAME_1_2.
		// A missing PORT key makes Integer.parseInt throw NumberFormatException.
		String hostName = connparam_properties.getProperty("HOSTNAME_" + dbtype + "_" + serviceName);
		int port = Integer.parseInt(connparam_properties.getProperty("PORT_" + dbtype + "_" + serviceName));
		String userName = connparam_properties.getProperty("USERNAME_" + dbtype + "_" + serviceName);
		String password = connparam_properties.getProperty("PASSWORD_" + dbtype + "_" + serviceName);
		// SID is read only for type 2 and INSTANCE_NAME only for type 1. These two keys have no
		// suffix, so one value serves every service.
		String sid = ((dbtype == 2)
				? connparam_properties.getProperty("SID")
				: null);
		String instanceName = ((dbtype == 1)
				? connparam_properties.getProperty("INSTANCE_NAME")
				: null);
		String delimiter = ";";

		Scanner scanner;
		DBConnection conn;
		Statement currentStatement;
		try {
			// Service 2 reads its scripts from a separate Azure folder, and ".sql" is appended to
			// the given name.
			String sqlscriptsPath = (serviceName == 2 ? "/qa/RemoteDB/Azure/sqlscripts/" : "/qa/RemoteDB/sqlscripts/");
			String sql_filepath = AppResources.getProperty("service.startPath") + sqlscriptsPath + sqlFile + ".sql";

			// A missing script fails here with a "SQL FILE NOT FOUND" ZDBException, before any
			// connection is opened.
			scanner = new Scanner(new File(sql_filepath)).useDelimiter(delimiter);
			currentStatement = null;

		}

		catch (FileNotFoundException e1) {
			e1.printStackTrace();
			String errMSG = "SQL FILE NOT FOUND";
			throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE, new Object[] { errMSG }, null);
		}
		try {
		while (scanner.hasNext()) {

			String token = scanner.next();
			// Text after the last ';' is often only whitespace or a newline, so blank chunks are
			// skipped rather than sent as empty statements.
			if (token.trim().isEmpty()) {
				continue;
			}
			// Scanner strips the delimiter from each token, so it is added back before execution.
			String rawStatement = token + delimiter;

			conn = null;
			try {
				// Each statement opens its own connection. A failing statement stops the script,
				// and the statements before it stay executed.
				conn = ZRCloudDBAPI.getDBConnection(serviceName, dbtype, hostName, sid, instanceName, "", "", "", "",
						port, userName, password, dbName);
				currentStatement = conn.createStatement();

				currentStatement.execute(rawStatement);

			} catch (SQLException e) {
				e.printStackTrace();
				String errMSG = "Statment Executed > " + rawStatement + " ERROR : " + e.toString();
				throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE, new Object[] { errMSG }, null);
			} finally {
				if (currentStatement != null) {
					try {
						currentStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
						throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE, new Object[] { e.toString() },
								null);

					}
				}
				// Cleared so that if the next connection attempt fails, its finally block does not
				// close this already closed statement a second time.
				currentStatement = null;
				if (conn != null) {
					conn.close();
				}

			}
		}
		} finally {
			scanner.close();
		}
	}

	public static void executeAlterTableName(String tableName, String alterName, String dbName, int dbtype,
			int serviceName, ZDBRequest req) throws Exception {

		String connparam_filepath = AppResources.getProperty("server.dir") + "/conf/ZohoDB/remotedb_qa.properties";
		FileReader connparam_reader = new FileReader(connparam_filepath);
		Properties connparam_properties = new Properties();
		try {
			connparam_properties.load(connparam_reader);
		} finally {
			connparam_reader.close();
		}

		String hostName = connparam_properties.getProperty("HOSTNAME_" + dbtype + "_" + serviceName);
		int port = Integer.parseInt(connparam_properties.getProperty("PORT_" + dbtype + "_" + serviceName));
		String userName = connparam_properties.getProperty("USERNAME_" + dbtype + "_" + serviceName);
		String password = connparam_properties.getProperty("PASSWORD_" + dbtype + "_" + serviceName);
		String sid = ((dbtype == 2)
				? connparam_properties.getProperty("SID")
				: null);
		String instanceName = ((dbtype == 1)
				? connparam_properties.getProperty("INSTANCE_NAME")
				: null);
		String statement = "";
		// Service 2 renames with the sp_rename procedure; every other service uses ALTER TABLE ...
		// RENAME TO.
		if (serviceName == 2) {
			statement = "sp_rename " + tableName + "," + alterName;
		} else {

			statement = "ALTER TABLE " + tableName + " RENAME TO " + alterName;
		}

		DBConnection conn = null;
		Statement currentStatement = null;
		try {
			conn = ZRCloudDBAPI.getDBConnection(serviceName, dbtype, hostName, sid, instanceName, "", "", "", "", port,
					userName, password, dbName);
			currentStatement = conn.createStatement();

			currentStatement.execute(statement);

		} catch (SQLException e) {
			e.printStackTrace();
			String errMSG = "Statement : " + statement + " ERROR : " + e.toString();
			throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE, new Object[] { errMSG }, null);

		} finally {
			if (currentStatement != null) {
				try {
					currentStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE, new Object[] { e.toString() }, null);
				}
			}
			currentStatement = null;
			if (conn != null) {
				conn.close();
			}
		}
	}
}
