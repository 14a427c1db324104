/*
 * Records that a user opened a view as a recent-item row, and hands out values from named sequence
 * generators. addToRecentItems does nothing for new views or in read-only mode. Otherwise it looks
 * up the database details and builds one insert with seven bound columns. In the common-space
 * model it runs that insert against the org namespace, and again against the user's default space
 * when that space differs. In other cases it writes only to the default space.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

public class ZDBMetaUpdatesAPIBean implements Initializable,ZDBMetaUpdatesAPI,SQLQueryColConstants
{
	public void initialize(DataObject beanDO) throws Exception
	{
	}

	public void addToRecentItems(ZDBRequest request, Long viewId, Integer type, String dispName, Long dbId,  Long zuId) throws Exception
	{		
		// Return early so no row is written for a view that is still new, or while the server is
		// read-only.
		if(ViewConfig.isNew(viewId) || ZDBGeneralUtil.READONLYMODE)
		{
			return;
		}
		// Only element 1 of the returned array is used, as the database display name (DBDISPNAME).
		Object obj[] = ZDBMetaDataAPI.getDBDetails(dbId, request);
		String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
		if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
		{
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
			String nameSpace = "";
			// A lookup result of -9753 selects the fixed share-info namespace constant. Any other
			// id is used as its decimal text.
			if(zsoId == -9753L)
			{
				nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
			}
			else
			{
				nameSpace = zsoId.toString();
			}
			// Each insert stamps its own System.currentTimeMillis(), so the two rows can differ
			// slightly in ACCESSEDTIME.
			SQLQueryAPI.executeUpdate("ZDBRecentItemsInsQuery", new Object[][]{{"OBJID",viewId},{"TYPE",type},{"DBID",dbId},{"ACCESSEDTIME",System.currentTimeMillis()},{"OBJDISPLAYNAME",dispName},{"DBDISPNAME",obj[1]},{"USER_ZUID",zuId}}, new RptSQLAdapter(nameSpace),true); 
			// A null default space, or one equal to the org namespace, gets no second insert, so
			// the same namespace never receives two rows from one call.
			if(defaultSpace != null && !nameSpace.equals(defaultSpace)){
				SQLQueryAPI.executeUpdate("ZDBRecentItemsInsQuery", new Object[][]{{"OBJID",viewId},{"TYPE",type},{"DBID",dbId},{"ACCESSEDTIME",System.currentTimeMillis()},{"OBJDISPLAYNAME",dispName},{"DBDISPNAME",obj[1]},{"USER_ZUID",zuId}}, new RptSQLAdapter(defaultSpace),true);
			}
		}
		else
		{
			SQLQueryAPI.executeUpdate("ZDBRecentItemsInsQuery", new Object[][]{{"OBJID",viewId},{"TYPE",type},{"DBID",dbId},{"ACCESSEDTIME",System.currentTimeMillis()},{"OBJDISPLAYNAME",dispName},{"DBDISPNAME",obj[1]},{"USER_ZUID",zuId}}, new RptSQLAdapter(defaultSpace),true);
		}
	}

	public Long getSequenceValue(String generatorName) throws Exception{
		SequenceGenerator gen = ZDBMetaDataUtil.getSequenceGenerator(generatorName);
		// The cast assumes the generator's nextValue() yields a Long.
		return (Long)gen.nextValue();
	}
	
}
