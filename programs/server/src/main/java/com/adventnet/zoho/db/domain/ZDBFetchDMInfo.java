/*
 * Runs as a background thread that polls the shared database for custom domain rows until some
 * come back or the retry limit is used up. It decrypts two values in each row, then hands all rows
 * to ZDBDomainAPI.updateDomainMap, along with the subset whose modification time differs from the
 * times ZDBDomainAPI already holds. After that hand-off the thread ends and does not refresh again
 * on its own.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBFetchDMInfo extends Thread 
{
  private static final Logger LOGGER = Logger.getLogger(ZDBFetchDMInfo.class.getName());

  public ZDBFetchDMInfo(String tName) 
  {
    super(tName);
  }

  public void run() 
  {
    int cnt = 0;
    List<Object[]> originalList = null;
    // Attempts run while cnt goes from 0 through iterCnt inclusive, so the default of 30 allows up
    // to 31 queries, about one second apart.
    int iterCnt = Integer.parseInt(ZDBGlobalSettings.get("zr.dm.iterationCnt", "30"));
    while (true)
    {
      if (cnt <= iterCnt)
      {
        try 
        {
          String sql = SQLQueryAPI.getSQLString("GetCustomDomains");
          originalList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
          if(!originalList.isEmpty())
          {
              List<Object[]> temp = new ArrayList<>();
              for(int i=0;i<originalList.size();i++)
              {
                  Object[] arr = originalList.get(i);
                  // The arrays are changed in place, so originalList and temp hold the same row
                  // objects.
                  arr[6] = EARUtil.decrypt(arr[6]);
                  arr[9] = EARUtil.decrypt(arr[9]);
                  temp.add(arr);
              }
              originalList = temp;
              List<Object[]> modifiedList = getModifiedDomain(originalList);
              ZDBDomainAPI.updateDomainMap(originalList, modifiedList);
              return;
          }
          // An empty result is handled like a failure: wait a second and query again.
          Thread.sleep(1000);
        }
        catch (Exception ex) 
        {                
          ex.printStackTrace();
          LOGGER.log(Level.WARNING, "Initialize - fetching domain failed. May be SAS is not ready for fetching data!! Count: " + cnt, ex);
          // If this pause is interrupted, the interrupt flag is restored and the thread stops
          // without loading any domains.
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
        if(ZDBContentCacheServlet.ISDEVELOPMENTMODE)
            ZDBDomainAPI.updateCurDMVersion();
        LOGGER.log(Level.WARNING, "No domains found in this server. Count : {0}", cnt);
        return;
      }
      cnt++;
    }
  }

  private List<Object[]> getModifiedDomain(List<Object[]> allDMs)
  {
    Map<String, Long> modTime = ZDBDomainAPI.domain_modtime;
    // An empty time map means nothing has been loaded yet, so every domain counts as modified.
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
      // A name missing from the map yields null, which never equals the new time, so new domains
      // are included. Example: with map {a=100}, rows a/100 and b/200 give only b.
      if (!newModTime.equals(oldModTime))
      {
        modifiedDM.add(objArr);
      }
    }
    return modifiedDM;
  }
}
