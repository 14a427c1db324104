/*
 * Background thread that polls for plugin domain rows, retrying about once a second up to the
 * limit read from zr.plugin.dm.iterationCnt. Once rows arrive, it decrypts one value in each row
 * and passes all rows, plus the changed ones, to ZDBDomainAPI.updatePluginDomainMap. It then
 * exits; if no rows appear within the limit, it only logs a warning.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBFetchPluginDMInfo extends Thread 
{
  private static final Logger LOGGER = Logger.getLogger(ZDBFetchPluginDMInfo.class.getName());

  public ZDBFetchPluginDMInfo(String tName) 
  {
    super(tName);
  }

  public void run() 
  {
    int cnt = 0;
    List<Object[]> originalList = null;
    // The loop runs for cnt 0 through iterCnt inclusive, so the default 30 means at most 31
    // attempts.
    int iterCnt = Integer.parseInt(ZDBGlobalSettings.get("zr.plugin.dm.iterationCnt", "30"));
    while (true)
    {
      if (cnt <= iterCnt)
      {
        try 
        {
          String sql = SQLQueryAPI.getSQLString("GetPluginDomains");
          originalList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
          if(!originalList.isEmpty())
          {
              List<Object[]> temp = new ArrayList<>();
              for(int i=0;i<originalList.size();i++)
              {
                  Object[] arr = originalList.get(i);
                  arr[9] = EARUtil.decrypt(arr[9]);
                  temp.add(arr);
              }
              originalList = temp;
              List<Object[]> modifiedList = getModifiedDomain(originalList);
              ZDBDomainAPI.updatePluginDomainMap(originalList, modifiedList);
              return;
          }
          // No rows yet, so the thread pauses and retries instead of finishing.
          Thread.sleep(1000);
        }
        catch (Exception e)                
        {                                                  
          LOGGER.log(Level.WARNING, "Fetching plugin domain failed. May be SAS is not ready for fetching data!! Count: " + cnt, e);
          // An interrupt during this pause restores the interrupt flag and ends the thread with
          // nothing loaded.
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ie)
          {
            Thread.currentThread().interrupt();
            return;
          }
        }     
      }
      else
      {
        LOGGER.log(Level.WARNING, "No domains found in this server. Count : {0}", cnt);
        return;
      }
      cnt++;
    }
  }

  private List<Object[]> getModifiedDomain(List<Object[]> allDMs)
  {
    Map<String, Long> modTime = ZDBDomainAPI.plugin_domain_modtime;
    // An empty plugin_domain_modtime means there was no earlier load, so all rows are reported as
    // changed.
    if (modTime.isEmpty())
    {
      return allDMs;
    }
    List<Object[]> modifiedDM = new ArrayList<>();
    for (int i = 0; i < allDMs.size(); i++)
    {
      Object[] objArr = allDMs.get(i);
      String dmName = (String)objArr[1];
      Long newModTime = (Long)objArr[7];
      Long oldModTime = modTime.get(dmName);
      // A row counts as changed when its column-7 time differs from the stored time for its
      // column-1 name, or when that name is not stored at all.
      if (!newModTime.equals(oldModTime))
      {
        modifiedDM.add(objArr);
      }
    }
    return modifiedDM;
  }
  
}
