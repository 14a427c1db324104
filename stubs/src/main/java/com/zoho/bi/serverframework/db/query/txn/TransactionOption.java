// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query.txn;

public enum TransactionOption
{
	EXISTING_OR_CREATE_TXN, NEW_TXN_SUSPEND_IFEXISTING, NO_TXN_SUSPEND_IFEXISTING, TXN_OPTIONAL, TXN_SHOULD_EXIST
}
