/*
 * Runs the column-store lifecycle for on-premise builds. At create it reads zdb.coldb.mode and the
 * stored node type from COLDBNODE, checks for the customer 108 row and drops old CStore tables,
 * then launches Vectorwise through OS commands. At start it picks one of three branches (CStore,
 * Vectorwise or Postgres), moves data through StartColDBController and starts its controller
 * thread. At destroy it stops Vectorwise and the controller process. Static fields carry state
 * from create into start and destroy, so create must run first.
 */
package com.adventnet.zoho.coldb.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.SystemUtils;

public class COLDBServices implements Service
{
	private static final Logger LOGGER = Logger.getLogger(COLDBServices.class.getName());
	/**
	 * True only when zdb.coldb.mode is "2"; set in create.
	 */
	private static boolean isVectorWiseEnabled;
	/**
	 * Holds what controlVectorWise("ingstart") returned in create. It gates readiness polling and
	 * the ingstop call in destroy.
	 */
	private static boolean isVectorControlled = true;
	/**
	 * Set when Vectorwise is no longer selected but the stored node was vectorwise and the
	 * customer row exists. It makes create still start the engine so start can drop its tables.
	 */
	private static boolean dropVWTables = false;
	/**
	 * Trimmed, lower-cased TYPE read at create, before start switches anything.
	 */
	private static String oldColDBName;
	private static boolean isColDBUser;
	
	/**
	 * Runs an Ingres command such as ingstart or ingstop for both the engine and the management
	 * server. It returns false when neither flag is set, on a non on-premise build, on an OS other
	 * than Linux or Windows, or on any exception.
	 */
	static boolean controlVectorWise(String command)
	{
		if ((isVectorWiseEnabled || dropVWTables) && ZDBUtil.IS_ONPREMISE_BUILD)
		{
			try
			{
				if (SystemUtils.IS_OS_LINUX)
				{
					// Command : /bin/bash -c ". <server.dir>/ingres/ingenv.sh; ingstart; ingstart -mgmtsvr"
					new ProcessBuilder("/bin/bash", "-c", ". " + System.getProperty("server.dir") + File.separator + "ingres" + File.separator + "ingenv.sh; " + command + "; " + command + " -mgmtsvr").start();
				}
				else if (SystemUtils.IS_OS_WINDOWS)
				{
					// On Windows the current account decides whether commands run directly or are
					// elevated through PowerShell.
					Process whoami = Runtime.getRuntime().exec("whoami");
					String user;
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(whoami.getInputStream())))
					{
						user = reader.readLine().split("\\\\")[1].toLowerCase();
					}
					finally
					{
						whoami.getErrorStream().close();
						whoami.getOutputStream().close();
					}
					if (user.equals("system") || user.equals("administrator"))
					{
						// A stop is waited on, and the management server is stopped only when the
						// service stop exits with 0. A start is not waited on.
						if (command.toLowerCase().endsWith("stop"))
						{
							Process process = Runtime.getRuntime().exec(command + " -service");
							if (process.waitFor() == 0)
							{
								process = Runtime.getRuntime().exec(command + " -mgmtsvr");
								process.waitFor();
								LOGGER.log(Level.INFO, "[COLDB]: Vectorwise stopped successfully");
							}
							else
							{
								LOGGER.log(Level.INFO, "[COLDB]: Failed to stop Vectorwise");
							}
						}
						else
						{
							Runtime.getRuntime().exec(command + " -service");
						}
					}
					else
					{
						// Start-Process with -Verb RunAs asks for elevation, and -Wait makes
						// waitFor cover the elevated command.
						Process process = Runtime.getRuntime().exec("powershell.exe -Command \"Start-Process " + command + " -ArgumentList \"-service\" -WindowStyle Hidden -Verb RunAs -Wait\"");
						if (command.toLowerCase().endsWith("stop"))
						{
							if (process.waitFor() == 0)
							{
								process = Runtime.getRuntime().exec("powershell.exe -Command \"Start-Process " + command + " -ArgumentList \"-mgmtsvr\" -WindowStyle Hidden -Verb RunAs -Wait\"");
								if (process.waitFor() == 0)
								{
									LOGGER.log(Level.INFO, "[COLDB]: Vectorwise stopped successfully");
									return true;
								}
							}
						}
					}
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "[COLDB]: Exception while running " + command + "\n" + e.getMessage());
				return false;
			}
		}
		else
		{
			return false;
		}
		// Any path reaching here returns true, whatever the exit codes were.
		return true;
	}
	
	/**
	 * Retries a connection every 10 seconds until the deadline from zdb.coldb.vw.timeout (seconds,
	 * default 90), so the default gives about ten attempts. It returns false at once when starting
	 * Vectorwise did not succeed.
	 */
	private boolean isVectorWiseReady() throws Exception
	{
		if (isVectorControlled)
		{
			long timeLimit = System.currentTimeMillis() + (Integer.parseInt(ZDBGlobalSettings.get("zdb.coldb.vw.timeout", "90")) * 1000);
			while (System.currentTimeMillis() <= timeLimit)
			{
				if (isVWConnectionEstablished())
				{
					return true;
				}
				else
				{
					Thread.sleep(10 * 1000);
					LOGGER.log(Level.INFO, "[COLDB]: Trying to create Vectorwise connection again ...");
				}
			}
			LOGGER.log(Level.INFO, "[COLDB]: Failed to create Vectorwise connection\nVectorwise is either not started or ready");
		}
		return false;
	}
	
	/**
	 * A successful query on the local Ingres "reports" database counts as readiness; any failure,
	 * including bad credentials, yields false.
	 */
	private boolean isVWConnectionEstablished()
	{
		try (Connection con = DriverManager.getConnection("jdbc:ingres://127.0.0.1:V97/reports", ZDBGlobalSettings.get("zdb.coldb.vw.username", "vector"), ZDBGlobalSettings.get("zdb.coldb.vw.password", "actian"));
			ResultSet resultSet = con.createStatement().executeQuery("select id from instance"))
		{
			// The result of next() is not checked; getRow logs 1 when a row came back and 0
			// otherwise.
			resultSet.next();
			LOGGER.log(Level.INFO, "[COLDB]: select id from instance returned " + resultSet.getRow());
			LOGGER.log(Level.INFO, "[COLDB]: Vectorwise is making connection ...");
			con.close();
			return true;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.INFO, "[COLDB]: Unable to get Vectorwise connection");
		}
		return false;
	}

	@Override
	public void create(DataObject serviceDO)
	{
		try
		{
			isVectorWiseEnabled = "2".equals(ZDBGlobalSettings.get("zdb.coldb.mode", "0"));
			Object nodeType = SQLQueryAPI.getFirstValue("SELECT TYPE FROM COLDBNODE", new RptSQLAdapter());
			// With no COLDBNODE row, node 1 is inserted as Postgres so later steps always have a
			// type.
			if (nodeType == null)
			{
				// A new installation: this machine is the column store's first node, on PostgreSQL until a column engine is chosen.
				nodeType = "Postgres";
				SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("COLDBAddNode", new Object[][]{{"NODEID", 1L}, {"IPADDRESS", "127.0.0.1"}, {"TYPE", nodeType}}), new RptSQLAdapter(null));
			}
			oldColDBName = nodeType.toString().trim().toLowerCase();
			// A non-null row for customer 108 decides whether the data-moving and table-dropping
			// steps below and in start run.
			isColDBUser = SQLQueryAPI.getFirstResultAsArray("SELECT * FROM COLDBCUSTOMER where customer_zuid=108", new RptSQLAdapter(null)) != null;
			dropVWTables = !isVectorWiseEnabled && oldColDBName.equals("vectorwise") && isColDBUser;

			//Drop CStore tables
			if (!"1".equals(ZDBGlobalSettings.get("zdb.coldb.mode", "0")) && oldColDBName.equals("cstore") && isColDBUser)
			{
				LOGGER.log(Level.INFO, "[COLDB]: Trying to drop CStore tables");
				StartColDBController.dropColDBTables("cstore");
			}
			// This must follow the dropVWTables assignment, which controlVectorWise reads.
			isVectorControlled = controlVectorWise("ingstart");
		}
		catch (Exception e)
		{
			// On failure the fields keep whatever values were set before the exception.
			e.printStackTrace();
		}
	}

	@Override
	public void start()
	{
		try
		{
			if (ZDBUtil.IS_ONPREMISE_BUILD)
			{
				// The UDF extension is created only on Linux and Mac, before any branch.
				if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)
				{
					LOGGER.log(Level.INFO, "[COLDB]: Creating Postgres UDF Extension");
					StartColDBController.createUDFExtension();
				}

				LOGGER.log(Level.INFO, "[COLDB]: Starting ColDB Services");

				// isCStoreSupported runs only when mode is "1", since it can rewrite
				// app.properties and create the extension.
				if ("1".equals(ZDBGlobalSettings.get("zdb.coldb.mode", "0")) && isCStoreSupported())
				{
					//Switch from VW to CSTORE
					LOGGER.log(Level.INFO, "[COLDB]: CStore User");

					LOGGER.log(Level.INFO, "[COLDB]: Starting CStore Controller");
					StartColDBController.findAndReplaceInFile(StartColDBController.colDBHome + File.separator + "conf" + File.separator + "logging_op.properties", "com.zoho.logs.logclient.logger.ApplicationLogHandler.serviceName=Vectorwise", "com.zoho.logs.logclient.logger.ApplicationLogHandler.serviceName=CStore");

					// Data leaving Vectorwise first goes back to Postgres, then on to CStore.
					if (isColDBUser && oldColDBName.equals("vectorwise"))
					{
						LOGGER.log(Level.INFO, "[COLDB]: Switching from Vectorwise to Postgres");
						StartColDBController.changeDB(0, "0", "0");
					}

					StartColDBController.updateDBTypeInColDBNode(1);

					LOGGER.log(Level.INFO, "[COLDB]: Switching to CStore");
					StartColDBController.changeDB(1, "1", "2");

					StartColDBController.configureCOLDBProperties();
					StartColDBController.startControllerThread();
				}
				else if (isVectorWiseEnabled)
				// Switch from CSTORE to VW
				{
					if (isColDBUser && oldColDBName.equals("cstore"))
					{
						LOGGER.log(Level.INFO, "[COLDB]: Switching from CStore to Postgres");
						StartColDBController.changeDB(0, "0", "0");
					}

					// The node type is recorded before readiness is known; if Vectorwise never
					// answers, neither the switch nor the controller thread happens.
					StartColDBController.updateDBTypeInColDBNode(2);

					if (isVectorWiseReady())
					{
						LOGGER.log(Level.INFO, "[COLDB]: Switching to Vectorwise");
						StartColDBController.changeDB(2, "1", "2");

						LOGGER.log(Level.INFO, "[COLDB]: Starting Vectorwise Controller");
						StartColDBController.findAndReplaceInFile(StartColDBController.colDBHome + File.separator + "conf" + File.separator + "logging_op.properties", "com.zoho.logs.logclient.logger.ApplicationLogHandler.serviceName=CStore", "com.zoho.logs.logclient.logger.ApplicationLogHandler.serviceName=Vectorwise");
						StartColDBController.configureCOLDBProperties();
						StartColDBController.startControllerThread();
					}
				}
				else
				// Switch to Postgres
				{
					LOGGER.log(Level.INFO, "[COLDB]: Starting Postgres");
					if (isColDBUser)
					{
						StartColDBController.changeDB(0, "0", "0");
					}
				}
				
				// This runs after whichever branch ran; when Vectorwise is disabled, create
				// started the engine only so this drop can reach it.
				if (dropVWTables && isVectorWiseReady())
				{
					LOGGER.log(Level.INFO, "[COLDB]: Trying to drop Vectorwise tables");
					StartColDBController.dropColDBTables("vectorwise");
				}
			}
		}
		catch (Exception ex)
		{
			// Only the message is logged; steps after the failing one are skipped.
			LOGGER.log(Level.INFO, ex.getMessage());
		}
	}

	/**
	 * Off Linux and Mac, it rewrites mode 1 to 0 in app.properties so later starts skip CStore.
	 * Otherwise support depends on createCstoreExtension returning 1.
	 */
	private static boolean isCStoreSupported()
	{
		if (!SystemUtils.IS_OS_MAC && !SystemUtils.IS_OS_LINUX)
		{
			LOGGER.log(Level.INFO, "[COLDB]: Cannot provide CStore support other than linux and mac Going to change coldb.mode to 0");
			StartColDBController.findAndReplaceInFile(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "app.properties", "zdb.coldb.mode=1", "zdb.coldb.mode=0");
			return false;
		}
		if (StartColDBController.createCstoreExtension() == 1)
		{
			return true;
		}
		LOGGER.log(Level.INFO, "[COLDB]: Unable to Create CStore Extension, Cannot Provide CStore Support");
		return false;
	}

	/**
	 * Shutdown work is done in destroy instead.
	 */
	@Override
	public void stop()
	{
	}

	@Override
	public void destroy()
	{
		LOGGER.log(Level.INFO, "[COLDB]: Stopping Controller");
		// ingstop is sent only if ingstart reported success in create.
		if (isVectorControlled)
		{
			LOGGER.log(Level.INFO, "[COLDB]: Stopping Vectorwise server");
			controlVectorWise("ingstop");
		}
		if (ZDBConstants.isControllerActive || isVWConnectionEstablished())
		{
			// The controller process is destroyed only when its port is reported unavailable, that
			// is, still in use.
			if (!StartColDBController.isAvailable(StartColDBController.finalPort))
			{
				StartColDBController.destroyControllerProcess();
			}
			else
			{
				LOGGER.log(Level.INFO, "[COLDB]: Controller Port " + StartColDBController.finalPort + " is not occupied");
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "[COLDB]: CStore or Vectorwise is not Active to stop the controller");
		}
	}
}
