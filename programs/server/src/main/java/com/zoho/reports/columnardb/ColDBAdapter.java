package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Adapter of a column store node: its connection comes from the node's data source when the
 * server has one for that address, else over JDBC to the PostgreSQL database at the address
 * (settings coldb.database, coldb.user, coldb.password).
 */
public class ColDBAdapter extends RptSQLAdapter
{
	private static final long serialVersionUID = 1L;

	private final String ip;
	private final String dbName;

	public ColDBAdapter(String ip, String dbName, boolean killable, String killMessage, long maxTime)
	{
		super(null, killable, killMessage, maxTime, ColDBAdapter.class.getName());
		this.ip = ip;
		this.dbName = dbName;
		this.isDataQuery = true;
	}

	public String getIP()
	{
		return ip;
	}

	@Override
	public Connection getConnection() throws Exception
	{
		if (APIFactoryProvider.getZRGeneralUtil() instanceof ZROPGeneralUtil)
		{
			Map<String, DataSource> dataSources = ((ZROPGeneralUtil) APIFactoryProvider.getZRGeneralUtil()).getColDBDataSourceMap();
			DataSource ds = dataSources != null ? dataSources.get(ip) : null;
			if (ds != null)
			{
				return ds.getConnection();
			}
		}
		String db = dbName != null ? dbName : ZDBGeneralUtil.getPropFromConfiguration("coldb.database", "coldb");
		return DriverManager.getConnection("jdbc:postgresql://" + ip + "/" + db, ZDBGeneralUtil.getPropFromConfiguration("coldb.user", "postgres"), ZDBGeneralUtil.getPropFromConfiguration("coldb.password", ""));
	}

	@Override
	public String getConvertedSql(String sql) throws Exception
	{
		return sql;
	}

	/** Seconds after which a column store query is killed (setting coldb.query.kill.time). */
	public static int getVWQueryKillTime()
	{
		return Integer.parseInt(ZDBGlobalSettings.get("coldb.query.kill.time", "300"));
	}

	/** The SHA-1 digest of the text in hexadecimal. */
	public static String makeSHA1Hash(String text)
	{
		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
