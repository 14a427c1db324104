/*
 * Adapts framework query execution to the reporting database layer. It picks a connection by
 * namespace or build, translates SQLExceptions into the layer's own exception types, and can
 * rewrite SQL for PostgreSQL builds before execution. Callers build an instance through the
 * constructor chain, then chain dteFlag and txnOpt, which return the same object. Conversion is
 * one-shot: setting convNeeded enables it for the next getConvertedSql call only, and that method
 * records whatever SQL it returns for getRecentlyConvertedSql. The time stored through
 * setActualTimeTaken is what the timing log reads back from the adapter.
 */
package com.zoho.reports.integ;

import com.adventnet.persistence.Persistence;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.SlowQueryConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sas.ZDBSQLWarning;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.AbstractAdapter;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.SFWTransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class RptSQLAdapter extends AbstractAdapter implements ZDBSecurityConstants, Adapter, com.zoho.reports.framework.query.Adapter, Serializable
	{
	private static final Logger LOGGER = Logger.getLogger(RptSQLAdapter.class.getName());
	private static final long serialVersionUID	= 1234567890L;

	/**
	 * Passed to the persistence lookup in getConnection. It is null when the instance is built
	 * with the no-argument constructor.
	 */
	final Object nameSpace;
	boolean ignoreDataTruncError				= false;
	public boolean isDataQuery					= false;
	private double actualTimeTaken				= 0.0;
	private String query						= "";
	int queryType;
	public boolean convNeeded					= false;

	public RptSQLAdapter(Object nameSpace, boolean killableQuery, String killMessage, long maxTime, String moduleName)
		{
		super(killableQuery, killMessage, maxTime, moduleName);
		this.nameSpace = nameSpace;
		}

	public RptSQLAdapter(Object nameSpace, boolean killableQuery, String killMessage, String moduleName)
		{
		this(nameSpace, killableQuery, killMessage, SlowQueryConstants.READ_MAXTIME, moduleName);
		}

	public RptSQLAdapter(Object nameSpace)
		{
		// No kill support, a max time of -1 and no module name.
		this(nameSpace, false, null, -1L, null);
		}

	public RptSQLAdapter()
		{
		this(null);
		}

	/**
	 * When set, handleException logs a DataTruncation and returns normally instead of throwing it.
	 */
	public RptSQLAdapter dteFlag(boolean ignoreDataTruncError)
		{
		this.ignoreDataTruncError = ignoreDataTruncError;
		return this;
		}

	public RptSQLAdapter txnOpt(TransactionOption txnOpt)
		{
		this.txnOpt = txnOpt;
		return this;
		}

	public RptSQLAdapter txnOpt(com.zoho.reports.framework.query.TransactionOption txnOpt)
		{
		// Converts the reporting-layer option to the framework's own option and stores it through
		// the other overload.
		return txnOpt(txnOpt.toSFWOption());
		}

	public Object getNameSapce()
		{
		return nameSpace;
		}

	@Override
	public Connection getConnection() throws Exception
		{
		Connection conn;
		// On on-premise builds, data queries go to the connection API from the factory. All other
		// queries, and every query on other builds, use the namespace's persistence connection.
		if (ZDBUtil.IS_ONPREMISE_BUILD && isDataQuery)
			{
			conn = APIFactoryProvider.getZRPgConnectionAPI().getConnection();
			}
		else
			{
			conn = ZDBPersistenceUtil.getZDBPersistence(nameSpace).getConnection();
			}
		return conn;
		}
	private Persistence getPersistenceForConfig() throws Exception
		{
		return ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACE);
		}

	@Override
	public void handleException(SQLException ex, String sql) throws Exception
		{
		// DataTruncation is a subclass of SQLWarning, so it must be tested first; otherwise it
		// would be wrapped as a warning below.
		if (ex instanceof DataTruncation)
			{
			if (ignoreDataTruncError)
				{
				LOGGER.log(Level.INFO, "Skipping DataTruncation Error in executeUpdateInTxn "+ex.getMessage());
				}
			else
				{
				throw ex;
				}
			}
			else if (ex instanceof SQLWarning)
			{
			throw new ZDBSQLWarning(sql, (SQLWarning)ex);
			}
		else
			{
			// Only killable queries map this error-code and SQL-state pair to an exception
			// carrying the kill flag and message. For other queries the exception falls through to
			// the checks below.
			if ((isKillableQry) && (ex.getErrorCode() == 1053 || ex.getErrorCode() == 0) && "08S01".equals(ex.getSQLState()))
				{
				throw new ZDBSQLException(sql, ex, isKillableQry, killMessage);
				}
			// On PG builds, SQL state 22003 becomes the metadata out-of-range error, with an empty
			// message argument.
			if (ZDBGeneralUtil.isPGBuild() && "22003".equals(ex.getSQLState()))
				{
				throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_BIGINT_OUT_OF_RANGE, new Object[]{""}, ex);
				}
			throw new ZDBSQLException(sql, ex, false, null);
			}
		}

	@Override
	public boolean isKillViaMonitor()
		{
		return true;
		}

	@Override
	public TransactionHandler getTransactionHandler()
		{
		return SFWTransactionHandler.getInstance();
		}

	@Override
	public String getConvertedSql(String sql) throws Exception
		{
		// Converts only when the build is PG, convNeeded is set, and the statement does not start
		// with insert in any letter case.
		if (ZDBGeneralUtil.isPGBuild() && convNeeded && !sql.toLowerCase().startsWith("insert"))
			{
			try
				{
				SwisSQLAPI obj = new SwisSQLAPI();
				// The string-to-date UDF option comes from a global setting and is true unless set
				// otherwise.
				obj.setCanUseUDFFunctionsForStrToDate(Boolean.parseBoolean(ZDBGlobalSettings.get("coldb.swis.use.udffunction.strtodate", "true")));
				LOGGER.log(Level.SEVERE,"SQL ::"+sql);
				// Turns each $# marker, with or without a _digits suffix, into a double quote, and
				// each __SEPARATOR__ into ".". For example, $#_1t__SEPARATOR__c$#_1 becomes
				// "t"."c".
				sql = sql.replaceAll("\\$\\#_[0-9]*|\\$\\#","\"").replaceAll("__SEPARATOR__", "\".\"");
				obj.setSQLString(sql);
				sql = obj.convert(4);
				// When the statement orders by __zdbid, every NULLS FIRST in the converted text is
				// removed, not only the one in that ordering.
				if (sql.contains("ORDER BY __zdbid") && sql.contains("NULLS FIRST"))
					{
					LOGGER.log(Level.SEVERE,"Removing NULL constraints from primary key");
					sql = sql.replaceAll("NULLS FIRST", "");
					}
				LOGGER.log(Level.SEVERE,"CONVERTED PGSQL ::"+sql);
				}
			finally
				{
				// Reset in finally so the flag is cleared even when conversion throws. A later
				// call converts only if convNeeded is set again.
				convNeeded = false;
				}
			}
		// Records the returned SQL, converted or not, for getRecentlyConvertedSql.
		query = sql;
		return sql;
		}
	
	@Override
	public ArrayList<Object[]> getFullProcesslist() throws Exception
		{
		String sql = null;
		// PG is checked before on-premise, so a build that is both uses the 9_5 query. All other
		// builds run SHOW FULL PROCESSLIST directly.
		if (ZDBGeneralUtil.isPGBuild())
			{
			sql = SQLQueryAPI.getSQLString("PostgresqlFullProcessList9_5");
			}
		else if (ZDBUtil.IS_ONPREMISE_BUILD)
			{
			sql = SQLQueryAPI.getSQLString("PostgresqlFullProcessList9_6");
			}
		else
			{
			sql = "Show full Processlist";
			}
		return SQLQueryAPI.getAsListOfArray(sql, getMetaActionsAdapter());
		}

	@Override
	public void setActualTimeTaken(double timeTaken)
		{
		// Stored for the log line that OnPremiseUtil.printLog writes using getActualTimeTaken.
		this.actualTimeTaken = timeTaken;
		}

	@Override
	public double getActualTimeTaken()
		{
		return this.actualTimeTaken;
		}

	public String getRecentlyConvertedSql()
		{
		return query;
		}

	}
