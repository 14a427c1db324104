/*
 * Implements the column-store connection interface for on-premise setups; getConnection returns
 * null for every schema name.
 */
package com.adventnet.zoho.db.onpremise.server.cstore;

import com.adventnet.zoho.db.framework.server.cstore.ZRCStoreConnectionAPI;

import java.sql.Connection;

public class ZROnPremiseCStoreConnectionImpl implements ZRCStoreConnectionAPI{

	@Override
	public Connection getConnection(String schemaName) throws Exception{

		return null;
	}
}
