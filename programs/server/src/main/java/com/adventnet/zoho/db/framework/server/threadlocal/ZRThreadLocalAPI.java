/*
 * Declares an interface whose setters take a generated ID, a domain string or a result object, and
 * whose getters return master database, user, customer and schema values; every method may throw
 * Exception.
 */
package com.adventnet.zoho.db.framework.server.threadlocal;

public interface ZRThreadLocalAPI {
	
	public Object getThreadLocal() throws Exception;
	public Object setThreadLocalForGeneratedId(Long genId) throws Exception;
	public Object setThreadLocal(Object resultJava) throws Exception;
	public Long getDBMasterId() throws Exception;
	public Long getUserId() throws Exception;
	public Long getCustomerId() throws Exception;
	public long getUserIdForGenId(Long genId) throws Exception;
	public Object setThreadLocalForDomain(String toString) throws Exception;
	public Object setThreadLocal(Long resultJava, String yes) throws Exception;
	public String getSchemaName() throws Exception;
	
}
