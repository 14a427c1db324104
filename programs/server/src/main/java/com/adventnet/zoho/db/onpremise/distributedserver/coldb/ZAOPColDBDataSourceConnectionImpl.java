/*
 * Gives the columnar database layer a DataSource that the platform data source manager creates as
 * a non-transactional source from the given connection properties. The creation call is wrapped in
 * CodeBlockExecutor.getWithUncheckedException, which lets getDataSource declare no checked
 * exception.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.framework.server.coldb.ZRColDBDataSourceAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Properties;

import javax.sql.DataSource;

public class ZAOPColDBDataSourceConnectionImpl implements ZRColDBDataSourceAPI {
    @Override
    public DataSource getDataSource(Properties connProps) {
        return CodeBlockExecutor.getWithUncheckedException(() -> PCRdbAPI.INSTANCE().getDataSourceManager().createNonTxnDataSource(connProps));
    }
}
