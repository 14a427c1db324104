/*
 * Implements ZDBPersistenceTxnReq by forwarding each call unchanged to the matching static method
 * of ZDBPackageAccessUtil, and meets Initializable with an initialize that does nothing, so the
 * bean needs no setup before use.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

public class ZDBPersBeanTxnReq implements Initializable, ZDBPersistenceTxnReq {
    public void initialize(DataObject beanDO) throws Exception {

    }

    public void invokeInTransactionForUser(ZDBPackageAccessUtil.InvokeInsideTransaction invoker, Object callBackData) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(invoker, callBackData);
    }

    public void generateValue(String tableName, UniqueValueHolder holder) throws Exception {
        ZDBPackageAccessUtil.generateValue(tableName, holder);
    }
}
