/*
 * Rewrites the SQL where-clause of a filter criteria after tables or columns have been renamed.
 * getModifiedWhere gives the criteria text to a ZDBReportAPICriteria parser, which calls
 * RenameHandler back for each table and column reference it meets. The handler looks each name up
 * in oldNewMap, ignoring case, and returns the replacement in double quotes. The isTable flag,
 * fixed at construction, decides whether oldNewMap holds table renames (String values) or column
 * renames (String[] values).
 */
package com.adventnet.zoho.db.security.fc;

import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPICriteria;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.security.ZDBFilterCriteria;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBFCRenameUpdater implements ZDBReportAPIConstants
{
    private HashMap oldNewMap = null;
    private ViewConfig vc = null;
    private ZDBRequest req = null;
    private boolean isTable = false;
    public ZDBFCRenameUpdater(HashMap oldNewMap, ViewConfig vc,ZDBRequest req,boolean isTable)
    {
        this.oldNewMap = oldNewMap;
        this.vc = vc;
        this.req = req;
        this.isTable = isTable;
    }
    
    /**
     * Parser callback that returns a two-element array of table name then column name; when no
     * rename matches, the names come back exactly as received, quotes included.
     */
    private class RenameHandler implements ZDBReportAPICriteria.TableAliasFetcher
    {
        @Override
        public String[] getTableColumnDetails(String tableName, String colName) throws Exception
        {
          Logger logger = Logger.getLogger(ZDBFCRenameUpdater.class.getName());
          logger.log(Level.INFO,"stack {0}",(tableName+" : "+colName));
          String oldColumnName = colName;
          String oldTableName = tableName;
          if(isTable)
          {
              if(tableName==null)
              {
                  return new String[]{oldTableName,oldColumnName};
              }
              // Drops the first and last character when the name starts with a backtick or double
              // quote, so `Orders` becomes Orders before the map lookup.
              if(tableName.startsWith("`") || tableName.startsWith("\""))
              {
                  tableName = tableName.substring(1,tableName.length()-1);
              }
              if(ZDBGeneralUtil.containsKeyIgnoreCase(oldNewMap, tableName))
              {
                  
                  tableName = (String) CastingUtil.getValueIgnoreCase(oldNewMap, tableName);
                  // Only the table is replaced in table mode; the column name is passed back
                  // untouched.
                  tableName = "\""+tableName+"\"";
              }
              return new String[]{tableName,oldColumnName};
          }
          else
          {
              if(colName.startsWith("`") || colName.startsWith("\""))
              {
                  colName = colName.substring(1,colName.length()-1);
              }
              if(ZDBGeneralUtil.containsKeyIgnoreCase(oldNewMap, colName))
              {
                  // Element 1 of the mapped array is cut after its first dot, so
                  // {"x","Sales.Amount"} yields Amount; with no dot, indexOf gives -1, the
                  // substring starts at 0 and the whole string stays. The table is then replaced
                  // by vc.viewDet[1], also quoted.
                  String[] newColName = (String[])CastingUtil.getValueIgnoreCase(oldNewMap, colName);
                  colName = newColName[1];
                  colName = colName.substring(colName.indexOf(".")+1);
                  colName = "\""+colName+"\"";
                  tableName = "\""+(String)vc.viewDet[1]+"\"";
                  return new String[]{tableName,colName};
              }
              return new String[]{oldTableName,oldColumnName};
          } 
        }
    }
    
    public String getModifiedWhere(ZDBFilterCriteria criteria) throws Exception
    {
        Logger logger = Logger.getLogger(ZDBFCRenameUpdater.class.getName());
        logger.log(Level.INFO,"stack cr {0}",(criteria.getCriteria()));
        ZDBReportAPICriteria parser = new ZDBReportAPICriteria(new RenameHandler());
        Long dbId = (Long)vc.viewDet[6];
        // viewDet[6] supplies the Long id used to fetch the involved tables' display names, and
        // element 1 of the parser's result is returned as the rewritten clause.
        String[] parsedSQL = parser.parseBaseCriteria(criteria.getCriteria(),criteria.getInvolvedTableDispNames(dbId,req));
        return parsedSQL[1];
    }
}
