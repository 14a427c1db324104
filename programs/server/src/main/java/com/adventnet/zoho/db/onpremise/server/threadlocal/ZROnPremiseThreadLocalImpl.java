/*
 * Thread-local provider that stores no per-thread state. Its setters return null without keeping
 * their arguments, and its id getters return -1. The schema name is fixed to "zreportsdb", while
 * the login name and cluster IP are null.
 */
package com.adventnet.zoho.db.onpremise.server.threadlocal;

import com.adventnet.zoho.db.framework.server.threadlocal.ZRThreadLocalAPI;
import com.zoho.bi.serverframework.common.SFWThreadLocalAPI;

public class ZROnPremiseThreadLocalImpl implements ZRThreadLocalAPI,SFWThreadLocalAPI{
	
	@Override
	public Object getThreadLocal() throws Exception {
		return null;
	}
	
	@Override
	public Object setThreadLocalForGeneratedId(Long id) throws Exception {
		
		return null;
	}

	@Override
	public Object setThreadLocal( Object customerId )
			throws Exception {
		return null;
	}

	@Override
	public Long getDBMasterId() throws Exception {
		// The id getters here and below return -1 regardless of thread or argument.
		return -1l;
	}

	@Override
	public Long getUserId() throws Exception {
		return -1l;
	}

	@Override
	public Long getCustomerId() throws Exception {
		return -1l;
	}

	@Override
	public long getUserIdForGenId(Long id) throws Exception {
		return -1;
	}
	@Override
	public Object setThreadLocalForDomain(String userDomain) throws Exception {
		return null;
	}

  @Override
  public Object setThreadLocal(Long dbMasterId, String schemaName) throws Exception
    {
    return null;
    }

  @Override
  public String getSchemaName() throws Exception
    {
    // Every thread gets the same schema name, whatever was passed to setThreadLocal.
    return "zreportsdb";
    }

  @Override
  public String getLoginName() throws Exception
    {
    return null;
    }
  
   @Override
  public String getClusterIp() throws Exception {
    return null;
  }
}
