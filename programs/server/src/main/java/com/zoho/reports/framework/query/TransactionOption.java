package com.zoho.reports.framework.query;

/**
 * How a statement joins the running transaction; each option stands for the server framework's
 * option of the same name.
 */
public enum TransactionOption
{
	EXISTING_OR_CREATE_TXN, NEW_TXN_SUSPEND_IFEXISTING, NO_TXN_SUSPEND_IFEXISTING, TXN_OPTIONAL;

	public com.zoho.bi.serverframework.db.query.txn.TransactionOption toSFWOption()
	{
		return com.zoho.bi.serverframework.db.query.txn.TransactionOption.valueOf(name());
	}
}
