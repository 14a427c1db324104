/*
 * Declares two persistence operations, running a callback inside a transaction and generating a
 * table's unique value into a holder; ZDBPersBeanTxnReq implements both.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

public interface ZDBPersistenceTxnReq {
    public void invokeInTransactionForUser(ZDBPackageAccessUtil.InvokeInsideTransaction invoker, Object callBackData) throws Exception;

    public void generateValue(String tableName, UniqueValueHolder holder) throws Exception;
}
