package com.zoho.reports.integ;

import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

/**
 * Adapters for the meta data and the user data of a resource; with no resource named, the
 * server's shared space (ZDBSecurityConstants.SHAREINFONAMESPACEZSOID).
 */
public class AdapterUtil
{
	public static ResourceMetaDataAdapter getResourceMetaDataAdapter()
	{
		return getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
	}

	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(String resourceId)
	{
		return new ResourceMetaDataAdapter(resourceId, null);
	}

	/** The id that follows the resource (callers pass the object's id) is the unused sequence generator id. */
	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility)
	{
		return new ResourceMetaDataAdapter(resourceId, sequenceGenIDForCompatibility);
	}

	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(TransactionOption txnOpt)
	{
		return getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, txnOpt);
	}

	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(String resourceId, TransactionOption txnOpt)
	{
		return new ResourceMetaDataAdapter(resourceId, null, txnOpt);
	}

	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(boolean ignoreDataTruncError, TransactionOption txnOpt)
	{
		return getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, ignoreDataTruncError, txnOpt);
	}

	public static ResourceMetaDataAdapter getResourceMetaDataAdapter(String resourceId, boolean ignoreDataTruncError, TransactionOption txnOpt)
	{
		return new ResourceMetaDataAdapter(resourceId, null, ignoreDataTruncError, txnOpt);
	}

	/** Adapter for the data tables of a database of the resource: a data query. */
	public static ResourceMetaDataAdapter getResourceUserDataAdapter(String resourceId, Long dbId)
	{
		ResourceMetaDataAdapter adapter = new ResourceMetaDataAdapter(resourceId, dbId);
		adapter.isDataQuery = true;
		return adapter;
	}
}
