/*
 * Implements both thread-local interfaces with fixed values and no stored state. Every setter
 * ignores its arguments and returns null, the id getters return -1, the schema name is a constant,
 * and the other lookups return null. A set call therefore never changes what a later get returns,
 * and the methods can be called in any order.
 */
package com.adventnet.zoho.db.onpremise.server.threadlocal;

import com.adventnet.zoho.db.framework.server.threadlocal.ZRThreadLocalAPI;
import com.zoho.bi.serverframework.common.SFWThreadLocalAPI;

/**
 * On-premise thread local implementation that only returns default values.
 */
public class ZROnPremiseThreadLocalImpl implements ZRThreadLocalAPI, SFWThreadLocalAPI {

	@Override
	public Object setThreadLocal(Object customerId) throws Exception {
		return null;
	}

	public Object setThreadLocal(Long dbMasterId, String schemaName) throws Exception {
		return null;
	}

	public String getClusterIp() throws Exception {
		return null;
	}

	/**
	 * Always returns the fixed schema name.
	 */
	@Override
	public String getSchemaName() throws Exception {
		return "zreportsdb";
	}

	@Override
	public Long getDBMasterId() throws Exception {
		// Gives -1 rather than null, so callers that unbox this Long get a number.
		return -1L;
	}

	@Override
	public Object getThreadLocal() throws Exception {
		return null;
	}

	@Override
	public Object setThreadLocalForGeneratedId(Long id) throws Exception {
		return null;
	}

	public Long getUserId() throws Exception {
		return -1L;
	}
	
	public Long getCustomerId() throws Exception {
		return -1L;
	}

	/**
	 * Primitive return type, so it cannot be null and always yields -1.
	 */
	public long getUserIdForGenId(Long id) throws Exception {
		return -1L;
	}

	public Object setThreadLocalForDomain(String userDomain) throws Exception {
		return null;
	}

	public String getLoginName() throws Exception {
		return null;
	}
}
