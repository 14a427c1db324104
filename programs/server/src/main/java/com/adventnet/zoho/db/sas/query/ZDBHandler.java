package com.adventnet.zoho.db.sas.query;

import com.zoho.reports.framework.query.Adapter;

/**
 * Handles table updates through the given adapter.
 *
 */
public interface ZDBHandler
{ 
   /**
    * Implementations may throw any exception, and it passes to the caller.
    */
   public void handleTableUpdates(Adapter rptSlaveAdp)throws Exception;
}
