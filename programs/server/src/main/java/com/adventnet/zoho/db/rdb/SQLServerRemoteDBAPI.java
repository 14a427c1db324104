package com.adventnet.zoho.db.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

/**
 * A remote SQL Server database: the databases of its server are listed with its own catalogue query.
 */
public class SQLServerRemoteDBAPI extends RemoteDBAPI {

	public SQLServerRemoteDBAPI(Object[] conDet) throws Exception {
		super(conDet);
	}

	@Override
	public List<HashMap<String, Object>> getDatabases() throws Exception {
		try (Connection con = getConnection(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT name FROM sys.databases")) { //No I18N
			return resultSetToArrayList(rs);
		}
	}
}
