/*
 * Supplies an Adapter that opens plain JDBC connections from a driver, URL, database name and
 * credentials read once from application properties into static fields. The constructor loads the
 * driver before any connection is requested. Each getConnection call then opens a fresh connection
 * through DriverManager, and the caller must close it. Errors are rethrown unchanged and SQL
 * passes through unconverted. The kill and process-list queries run through this same adapter,
 * because getMetaActionsAdapter returns this.
 */
package com.zoho.reports.framework.query.qa;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.monitor.QueryEnvironment;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.sas.container.AppResources;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DummyAdapter implements Adapter, Serializable
	{
	private static final Logger LOGGER = Logger.getLogger(DummyAdapter.class.getName());
	private static final String URL 			= AppResources.getProperty("com.zoho.reports.framework.query.qa.url");
	private static final String DRIVER 			= AppResources.getProperty("com.zoho.reports.framework.query.qa.driver");
	private static final String USER_NAME 		= AppResources.getProperty("com.zoho.reports.framework.query.qa.username");
	private static final String PASSWORD 		= AppResources.getProperty("com.zoho.reports.framework.query.qa.password");
	private static boolean initialized 			= false;
	private static final String DBNAME 			= AppResources.getProperty("com.zoho.reports.framework.query.qa.dbname");



	/**
	 * Loads the configured driver class so DriverManager can find it. It returns at once when the
	 * initialized flag is set, and a failure to find or instantiate the class propagates out of
	 * the constructor.
	 */
	private static void init() throws Exception
	{
		if (initialized)
			{
			return;
			}
		Class.forName(DRIVER).newInstance();
	}	
	@Override
	public String getModuleName() {
		return null;
	}
	/**
	 * Reported by getTransactionOption and fixed at construction.
	 */
	private final TransactionOption txnOpt;
	public DummyAdapter() throws Exception
		{
		this(TransactionOption.TXN_OPTIONAL);
		}

	public DummyAdapter(TransactionOption txnOpt) throws Exception
		{
		// Loading the driver first makes a missing or bad driver setting fail construction rather
		// than the first query.
		init();
		this.txnOpt = txnOpt;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getConnection()
	 */
	@Override
	public Connection getConnection() throws Exception
		{
		return getConn();
		}
	/**
	 * Query time limit. -1L is the unset value: isKillable is false for it, and getMaxTime returns
	 * it as is.
	 */
	long killTime						= -1L;
	public static Connection getConn() throws Exception
		{
		// URL and DBNAME are joined with no separator, so the URL property must already end with
		// whatever precedes the database name. Every call opens a new connection and hands
		// ownership of it to the caller.
		Connection con = DriverManager.getConnection(URL + DBNAME, USER_NAME, PASSWORD);
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		return con;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#finished()
	 */
	@Override
	public void finished()
		{
			TestSQLQueryAPI.LOGGER.log(Level.FINER," Finished called ");
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#handleException(java.sql.SQLException, java.lang.String)
	 */
	@Override
	public void handleException(SQLException ex, String sql) throws Exception
		{

			// No translation or suppression: the caller receives the original SQLException.
			throw ex;
		
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getTransactionOption()
	 */
	@Override
	public TransactionOption getTransactionOption()
		{
		return txnOpt;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#isKillable()
	 */
	@Override
	public boolean isKillable()
		{
		return killTime != -1L;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getMaxTime()
	 */
	@Override
	public Long getMaxTime()
		{
		return killTime;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#isKillViaMonitor()
	 */
	@Override
	public boolean isKillViaMonitor()
		{
		return false;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getTransactionHandler()
	 */
	@Override
	public TransactionHandler getTransactionHandler()
		{
		// The single INST handler is shared across all instances.
		return DummyQueryTransHandler.INST;
		}

	/**
	 * Kill statements get a separate new connection built from the same settings, since
	 * getConnection opens one per call.
	 */
	public Connection getConnectionForKillQry() throws Exception
		{
		return getConnection();
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getConvertedSql(java.lang.String)
	 */
	@Override
	public String getConvertedSql(String sql) throws Exception
		{
		return sql;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getQueryEnvironment()
	 */
	@Override
	public QueryEnvironment getQueryEnvironment()
		{
		return null;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#setActualTimeTaken(double)
	 */
	@Override
	public void setActualTimeTaken(double timeTaken)
		{

		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getActualTimeTaken()
	 */
	@Override
	public double getActualTimeTaken()
		{
		return 0;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getConnIdQry()
	 */
	@Override
	public String getConnIdQry() throws Exception
		{
		// Returns one row holding the session's connection id, the server host name and the
		// current database, in that column order.
		return "select connection_id(),@@hostname,database()";
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getMetaActionsAdapter()
	 */
	@Override
	public Adapter getMetaActionsAdapter() throws Exception
		{
		// Returning this routes the kill and process-list statements through the same connection
		// settings and error handling.
		return this;
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#killConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public void killConnection(String connId, String hostName) throws Exception
		{
		// connId is appended to the statement text exactly as given.
		String sql = "kill " + connId;
		try
			{
			SQLQueryAPI.execute(sql, getMetaActionsAdapter(), false);
			}
		catch(SQLException se)
			{
			// Error 1094, which the code treats as the id no longer being in the process list, is
			// swallowed silently. Every other SQLException is logged at SEVERE and also not
			// rethrown. Non-SQL exceptions still propagate.
			if (se.getErrorCode() != 1094)
				{
				LOGGER.log(Level.SEVERE, "Stack Trace : ", se);
				}
			//connId doesn't exist in the process list
			}
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getFullProcesslist()
	 */
	@Override
	public ArrayList<Object[]> getFullProcesslist() throws Exception
		{
		String sql = null;
		// Chooses a named query from SQLQueryAPI by build: the PostgreSQL process-list query on PG
		// builds, the generic one otherwise. Each result row comes back as one Object array.
		if (ZDBGeneralUtil.isPGBuild())
			{
			sql = SQLQueryAPI.getSQLString("PostgresqlFullProcessList9_5");
			}
		else
			{
			sql = SQLQueryAPI.getSQLString("ZDBGetFullProcListQry");
			}
		return SQLQueryAPI.getAsListOfArray(sql, getMetaActionsAdapter());
		}

	/**
	 * @see com.zoho.bi.serverframework.db.Adapter#getFetchSize()
	 */
	@Override
	public Integer getFetchSize()
		{
		return Integer.MIN_VALUE;
		}

	}
