package com.zoho.reports.integ;

import com.adventnet.zoho.db.data.SlowQueryConstants;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

/**
 * Adapter for the meta data of a resource (an organisation's space, named by its id). The sequence
 * generator id that callers still pass is no longer used.
 */
public class ResourceMetaDataAdapter extends RptSQLAdapter
{
	private static final long serialVersionUID = 1L;

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, boolean ignoreDataTruncError, TransactionOption txnOpt)
	{
		super(resourceId, killableQuery, killMessage, maxTime, moduleName);
		dteFlag(ignoreDataTruncError);
		if (txnOpt != null)
		{
			txnOpt(txnOpt);
		}
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, TransactionOption txnOpt)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, false, txnOpt);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, boolean ignoreDataTruncError)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, ignoreDataTruncError, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, false, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, SlowQueryConstants.READ_MAXTIME, moduleName, false, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, boolean ignoreDataTruncError, TransactionOption txnOpt)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, SlowQueryConstants.READ_MAXTIME, moduleName, ignoreDataTruncError, txnOpt);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, boolean ignoreDataTruncError)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, SlowQueryConstants.READ_MAXTIME, moduleName, ignoreDataTruncError, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, TransactionOption txnOpt)
	{
		this(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, SlowQueryConstants.READ_MAXTIME, moduleName, false, txnOpt);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility)
	{
		this(resourceId, sequenceGenIDForCompatibility, false, null, -1L, null, false, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean ignoreDataTruncError, TransactionOption txnOpt)
	{
		this(resourceId, sequenceGenIDForCompatibility, false, null, -1L, null, ignoreDataTruncError, txnOpt);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean ignoreDataTruncError)
	{
		this(resourceId, sequenceGenIDForCompatibility, false, null, -1L, null, ignoreDataTruncError, null);
	}

	public ResourceMetaDataAdapter(String resourceId, Long sequenceGenIDForCompatibility, TransactionOption txnOpt)
	{
		this(resourceId, sequenceGenIDForCompatibility, false, null, -1L, null, false, txnOpt);
	}
}
