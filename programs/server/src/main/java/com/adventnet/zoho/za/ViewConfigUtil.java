/*
 * Resolves which table object a report column or formula belongs to, and picks a date column for
 * timeline reports. Column-to-table and formula-to-table maps are kept on the request under the
 * attributes COLIDTABLEIDLIST and FORMULAIDTABLEIDLIST; setColListToReq and
 * checkAndUpdateColIdTableIdMap fill them, and the getTblObjId lookups read them. Maps can also be
 * loaded by running named SQL queries whose rows MapFetcher copies into a map. The timeline path
 * tries strategies in a configured order and stops at the first date column found, drawing
 * candidate tables from the config's rows through fetchInvolvedTableList.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.adventnet.zoho.za.rel.model.ZRColumn;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.adventnet.zoho.za.timeline.ZRTimelineCompDet;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ViewConfigUtil
    {

    	/**
    	 * Runs only for AnalysisViewConfig or DashboardViewConfig; other configs leave the request
    	 * untouched. It merges the config's maps into whatever maps the request already holds,
    	 * then stores the results back so that newly created empty maps are attached to the
    	 * request.
    	 */
    	public static void setColListToReq( ZDBRequest req , ViewConfig vc ) throws Exception          
    	{
    		if( ( vc instanceof AnalysisViewConfig ) || ( vc instanceof DashboardViewConfig ) )
    		{
    			Map<Long, Long> vmfColIdTblIdMap = getColIdTablIdMapFromReq( req );
    			Map<Long, Long> vmfFormulsIdTblIdMap = getFormulaIdTablIdMapFromReq( req );
    			
    			// putAll lets the config win on a shared key: request 5->10 plus config 5->20
    			// gives 5->20.
    			vmfColIdTblIdMap.putAll(vc.getColIdTabObjIdMap());
    			vmfFormulsIdTblIdMap.putAll( vc.getFormulaIdVsParentObjId() );
    			
    			req.setAttribute( "COLIDTABLEIDLIST" , vmfColIdTblIdMap );
    			req.setAttribute( "FORMULAIDTABLEIDLIST" , vmfFormulsIdTblIdMap );
    		}
    	}
    	

    	/**
    	 * Delegates with no formula set and no formula index, so only column ids are gathered.
    	 */
    	public static void processForIds(String tableName, DataObject data, Set colIds, int colIdx) throws Exception {
    		processForIds(tableName, data, colIds, null, colIdx, null);
    	}
    	
    	
    	/**
    	 * Walks every row of tableName and adds the Long at colIdx to colIds. Only when that value
    	 * is null does it read the Long at formulaIdx, which arrives as an Integer typed as
    	 * Object, and add it to formulaIds. Rows with neither id add nothing, and the sets drop
    	 * repeated ids.
    	 */
    	public static void processForIds(String tableName, DataObject data, Set colIds, Set formulaIds, int colIdx, Object formulaIdx) throws Exception {
    		Iterator ite = data.getRows(tableName);
    		while(ite.hasNext()) {
    			Row row = (Row)ite.next();
    			Long colId = (Long)row.get(colIdx);
    			if(colId != null) {
    				colIds.add(colId);
    			}else {
    				if(row.get(((Integer)formulaIdx).intValue()) != null) {
    					Long formulaId = (Long)row.get(((Integer)formulaIdx).intValue());
    					formulaIds.add(formulaId);	
    				}
    			}
    		}
    	}
    	
    	/**
    	 * Builds a new map on each call, from column id to table object id, queried against the
    	 * database of vc. An empty colIds array yields an empty map because the fetch skips the
    	 * query. Calls sharing one vc are serialized by its lock.
    	 */
    	public static Map<Long, Long> getColDetailsData(Long[] colIds, ViewConfig vc) throws Exception {
    		Map<Long, Long> colIdVsTabObjId = null;
    		synchronized (vc) {
    			if(colIdVsTabObjId == null) {
    				colIdVsTabObjId = new HashMap<Long, Long>();		
    				fetchColDetailsData(colIds, colIdVsTabObjId, vc.getDBID());
    			} 
    		}	
    		return colIdVsTabObjId;
    	}
    	
        /**
         * Binds the ids as COLUMNIDS into the named query ZAGetTabObjIdsByColIDs and runs it
         * through an adapter for dbId. MapFetcher(1, 2) then puts result column 1 as the key and
         * column 2 as the value into colIdVsTabId.
         */
        protected  static void  fetchColDetailsData( Long[] colIds ,  Map<Long, Long> colIdVsTabId  , Long dbId  ) throws Exception
        {
       		if(colIds.length > 0) {
    			String sql = SQLQueryAPI.getSQLString("ZAGetTabObjIdsByColIDs" , new Object[][]{{"COLUMNIDS", colIds}});
    			SQLQueryAPI.executeQuery(sql, new MapFetcher(1, 2), colIdVsTabId, new RptSQLAdapter(dbId));
           }
       }
       
       /**
        * Same pattern as fetchColDetailsData, using the query ZAParentObjIdByFormulaIDs with the
        * ids bound as FORMULA_IDS.
        */
       protected  static void  fetchFormulaDetailsData( Long[] formulaIds ,  Map<Long, Long> formulaIdVsParObjId  , Long dbId  ) throws Exception
       {
      		if(formulaIds.length > 0) {
   			    String sql = SQLQueryAPI.getSQLString("ZAParentObjIdByFormulaIDs" , new Object[][]{{"FORMULA_IDS", formulaIds}});
   			    SQLQueryAPI.executeQuery(sql, new MapFetcher(1, 2), formulaIdVsParObjId, new RptSQLAdapter(dbId));
          }
      }
       
       /**
        * Mirror of getColDetailsData for formula ids, returning formula id to parent object id.
        */
       public static Map<Long, Long> getFormulaDetailsData(Long[] formulaIds, ViewConfig vc) throws Exception {
   		Map<Long, Long> formulaIdVsParentObjId = null;
   		synchronized (vc) {
   			if(formulaIdVsParentObjId == null) {
   				formulaIdVsParentObjId = new HashMap<Long, Long>();		
   				fetchFormulaDetailsData(formulaIds, formulaIdVsParentObjId, vc.getDBID());
   			} 
   		}	
   		return formulaIdVsParentObjId;
   	}
      
      /**
       * Result handler that fills the map passed in as the query's extra argument, reading key and
       * value by 1-based JDBC column position. When a key repeats, the later row overwrites the
       * earlier one. Both values are cast to Long, so the query must return them as Long.
       */
      private static class MapFetcher implements SQLQueryAPI.ResultSetHandler
      {
   	   int keyIdx =-1;
   	   int valIdx =-1;
   	   
   	   private MapFetcher(int keyIdx , int valIdx)
   	   {
   		   this.keyIdx = keyIdx;
   		   this.valIdx = valIdx;
   	   }
   	   @Override
   	   public Object handleResult(ResultSet rs , Object map) throws Exception
   	   {
   		   Map<Long, Long> mapData = (Map)map;
   		   while(rs.next())
   		   {
   			   Long key = (Long)rs.getObject(keyIdx);
   			   Long val = (Long)rs.getObject(valIdx);
   			   mapData.put(key,val);   			   
   		   }
   		   return mapData;
   	   }
      }
      
      
      /**
       * Uses the formula map only when the column id is null and a formula id is present. In every
       * other case it uses the column map, including when both ids are null. Example: colId null
       * and formulaId 7 returns the formula map's entry for 7.
       */
      public static Long getTblObjIdForTheRow(Row row , int colIdx , int formulaIdx , ZDBRequest req) throws Exception
      {
    	  Long colId = (Long)(row.get(colIdx));
    	  Long formulaId = (Long)(row.get(formulaIdx));
    	  return colId == null && formulaId != null ? getTblObjIdForFormulaId(formulaId, req) : getTblObjIdForcolId(colId, req);
      }
      
      /**
       * Returns null when the column is unmapped or the request holds no map yet.
       */
      public static Long getTblObjIdForcolId(Long colId , ZDBRequest req) throws Exception
      {
    	  Map<Long, Long> colIdVSTblObjId = getColIdTablIdMapFromReq(req);
    	  return colIdVSTblObjId.get(colId);
      }
      
      public static Long getTblObjIdForFormulaId(Long formulaId , ZDBRequest req) throws Exception
      {
    	  Map<Long, Long> formulsIdVSTblObjId = getFormulaIdTablIdMapFromReq(req);
    	  return formulsIdVSTblObjId.get(formulaId);
      }
      
      
      /**
       * When the attribute is absent it returns a new empty map without storing it, so additions
       * to that map are lost unless the caller sets the attribute again.
       */
      public static Map<Long, Long> getColIdTablIdMapFromReq( ZDBRequest req ) throws Exception
      {
    	  Map<Long, Long> colIdTblIdMap = (Map<Long, Long> )req.getAttribute("COLIDTABLEIDLIST");
    	  colIdTblIdMap = colIdTblIdMap == null ? new HashMap<Long, Long>() : colIdTblIdMap;
    	  return colIdTblIdMap;
      }
      
      public static Map<Long, Long> getFormulaIdTablIdMapFromReq( ZDBRequest req ) 
      {
    	  Map<Long, Long> formulsIdTblIdMap = (Map<Long, Long>) req.getAttribute("FORMULAIDTABLEIDLIST");
    	  formulsIdTblIdMap= formulsIdTblIdMap == null ? new HashMap<Long, Long>() : formulsIdTblIdMap; 
    	  return formulsIdTblIdMap;
      }
      
      /**
       * For view types 2, 3, 4 and 8, it searches the filter tables allowed for the chart context.
       * It returns the object id of the first table whose column details contain colId. Any other
       * type checks only the view itself. The result is null when no table holds the column.
       */
      public static Long getTableIdForColIdFromRelTables(Long viewId , ZDBRequest req , Long colId , DataObject dao , Long dbId , Integer viewType) throws Exception
      {
    	  if(viewType.intValue() == 2  || viewType.intValue() == 3 || viewType.intValue() == 4 || viewType.intValue() == 8)
    	  {
          	 	DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
          	 	ZRGraphModel graphModel = dbConfig.getGraphModel();
          	 	ChartContext ctx = new ChartContext(req,dao);
              	Set<Long> tablesList = ZRRelUtil.getAllowedFilterTable(ctx,dao);
              	Long reqTblId = null;
              	for( Long table : tablesList )
              	{
              		// Element 3 of the graph model's table details is cast to Long and used as the
              		// table's object id for the config lookup.
              		Long tblObjId = (Long) graphModel.getTabDetById(table)[3];
              		ViewConfig tblVc = ZDBCacheAPI.getConfig(tblObjId, req);
              		// A miss resets reqTblId to null, so the loop ends only on a hit; the set's
              		// iteration order decides which table wins when several contain the column.
              		reqTblId = tblVc.getColDetails().containsKey(colId) ? tblObjId : null;
              		if(reqTblId != null) break;					          		
              	}
              	return reqTblId;
    	  }
    	  else 
    	  {
        	  ViewConfig vc = ZDBCacheAPI.getConfig( viewId , req); 
    		  return vc.getColDetails().containsKey(colId) ? viewId : null;	  
          }      	
      }
      
      /**
       * Registers a table only when no column entry already maps to tableObjId. Registering maps
       * every view column and every formula column of that table to it. Because the check looks
       * only at column values, an already registered table is skipped entirely, formulas included.
       * The maps are always stored back, so fresh empty maps get attached as well.
       */
      public static void checkAndUpdateColIdTableIdMap(ZDBRequest req, Long tableObjId) throws Exception {
    	  Map<Long, Long> colIdTblIdMap = getColIdTablIdMapFromReq( req );
    	  Map<Long, Long> formulaIdTblIdMap = getFormulaIdTablIdMapFromReq( req );
    	 
    	  if(!colIdTblIdMap.containsValue(tableObjId)) {
    		ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, req);
    		Iterator<Long> colIter = vc.viewColsMap.keySet().iterator();
    		while(colIter.hasNext()) {
    			colIdTblIdMap.put(colIter.next(), tableObjId);  
    		}
    		Iterator<Long> formulaColIte = vc.getFormulaConfigDet(req).keySet().iterator();
    		while(formulaColIte.hasNext()) {
    			while(formulaColIte.hasNext()) {
    				Long colId = formulaColIte.next();
    				formulaIdTblIdMap.put(colId, tableObjId);	
    			}
    		}
    	 }
    	 req.setAttribute("COLIDTABLEIDLIST", colIdTblIdMap);
    	 req.setAttribute("FORMULAIDTABLEIDLIST", formulaIdTblIdMap);
      }   
      
      /**
       * Tries the strategies in tlColOrder up to position caidx inclusive and within the list
       * size, stopping at the first non-null column. Code 0 searches the config's own date
       * columns, 1 the involved tables, and 2 all related tables; any other code leaves the result
       * null and moves on. Example: order [1, 0, 2] with caidx 1 tries 1 and then 0, and never
       * tries 2.
       */
      public static Object[] getTimelineColumn(ZDBRequest req , ZRTimelineCompDet ztd , DataObject dao  , Long dbId , Integer reportType ) throws Exception
      {
    	  Object[] reqDtCol = null;
    	  JSONArray preferedCols = ztd.getPrefCOls();
    	  List<Integer> tlColOrder = ztd.getTLColOrder();
    	  Integer caidx = ztd.getColAssIdx();

    	  for(int i=0;reqDtCol == null && i <= caidx && i < tlColOrder.size();i++ )
    	  {
    		 Integer ordr = tlColOrder.get(i);
    		 switch(ordr)
    		 {
    		 	case 0 : reqDtCol = getInvolvedDateColumn(req,preferedCols , dao);
 					break;
 					
    		 	case 1 : reqDtCol = getDtColFromtbls(getInvolvedTblObjIds(req, dbId, dao),req,preferedCols);
    		 			break;
    		 
    		 	case 2 : reqDtCol = getDtColFromtbls(getAllRelTblObjIds(req, dbId, dao,reportType),req,preferedCols);
    		 			break;
    		 }
    	  }
    	  return reqDtCol;
      }
      

      /**
       * Considers only ZAViewColInst rows whose value at index 6 is ABSDATECATEGORICAL, and
       * returns null when there are none. With preferred names given, the outer loop runs over the
       * preferences, so the earliest matching preference beats row order. Without a match it falls
       * back to the column of the first date row.
       */
      public static Object[] getInvolvedDateColumn(ZDBRequest req , JSONArray preferedCols , DataObject dao) throws Exception
      {
    	  Object[] viewColumn = null;
    	  
    	  List<Row> dtRows = ZDBDoUtil.getAllRowsWithVal("ZAViewColInst", 6, "ABSDATECATEGORICAL", dao);
    	  if(dtRows.isEmpty())
    	  {
    		  return null;
    	  }
    	  Object[] reqDtCol = null;
    	  boolean isPrefColMatched = false;
    	  if(preferedCols.length() != 0 && !preferedCols.get(0).equals("")) 
    	  {
  			for (int i=0; i<preferedCols.length() && reqDtCol == null; i++) 
  			{
  				for(Row dtRow : dtRows)
  				{
  					// Index 3 is passed as the column-id position and index 17 as the formula-id
  					// position, so the row is resolved to its table through the request maps.
  					Long tblObjId = getTblObjIdForTheRow(dtRow, 3 , 17 , req);
  					ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId,req);
  					viewColumn = tvc.getViewColDetByColId((Long)dtRow.get("COLUMN_ID"));
  					// Element 2 of the column details is the value compared against the preferred
  					// name.
  					if(preferedCols.getString(i).equals(viewColumn[2])) 
    	  			{
    	  				reqDtCol = viewColumn;	
    	  				isPrefColMatched = true;
    	  				break;
    	  			}
  				}
  			}
    	  }
    	  if(!isPrefColMatched)
    	  {
			Row dtRow = dtRows.get(0);
			Long tblObjId = getTblObjIdForTheRow(dtRow,3, 17, req);
			ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId,req);
			viewColumn = tvc.getViewColDetByColId((Long)dtRow.get("COLUMN_ID"));
			reqDtCol = viewColumn;
    	  }
    		  return reqDtCol;	  	  
      }
      
      /**
       * For each preferred name in order, it asks every table's config for a matching date column,
       * and the first hit wins. Example: with preferences ["A", "B"], a table holding A is chosen
       * over an earlier table holding only B. backupDateCols is passed into every call, and its
       * first entry is returned when nothing matched.
       */
      public static Object[] getDtColFromtbls(Set<Long> tblIds , ZDBRequest req , JSONArray preferedCols) throws Exception
      {
    	  Object[] reqDtCol = null;
    	  List<Object[]> backupDateCols = new ArrayList<>();
    	  
    	  for (int i=0; i<preferedCols.length() && reqDtCol == null; i++) 
    	  {
    		// Wraps one preferred name in a single-element array, so each config is checked
    		// against one preference at a time.
    		JSONArray preferedCol = new JSONArray(Arrays.asList(preferedCols.getString(i)));
    		for(Long tblId : tblIds)
    		{
    			ViewConfig vc = ZDBCacheAPI.getConfig(tblId, req);
    			Object[] invCol = vc.getInvolvedDateColumn(req, preferedCol , backupDateCols,false);
    			if(invCol != null) 
    			{
    				reqDtCol = invCol;
    				break;
    			}		
    		  }
    	  }
    	  // With no preferences the loop above never runs, so each table is asked once with the
    	  // empty list.
    	  if(preferedCols.length() == 0) 
 		  {
    		  for(Long tblId : tblIds) 
 			   {				
 				ViewConfig vc = ZDBCacheAPI.getConfig(tblId, req);
 				Object[] invCol =  vc.getInvolvedDateColumn(req, preferedCols , backupDateCols, false);
 				if(invCol != null) 
 				{
 					reqDtCol = invCol;
 					break;
 				}		
 			  }
 		 }
    	  reqDtCol = ((reqDtCol == null) && (backupDateCols.size() > 0)) ? backupDateCols.get(0): reqDtCol;
    	 return reqDtCol;
      }
    
      /**
       * Collects the object ids of tables behind non-expression ZAViewColInst fields, using a name
       * lookup in the relationship model. The set collapses tables that appear more than once.
       */
      public static Set<Long> getInvolvedTblObjIds( ZDBRequest req , Long dbId , DataObject config) throws Exception
      {
    	  Set<Long> tbls = new HashSet<Long>();          	 
    	  ZRRelationshipModel relModel = ZDBCacheAPI.getDBConfig(dbId, req).getRelModel();
       	  List<ZRTable> invTbls = new ArrayList<ZRTable>();
       	  List<ZRTable> meaTableList = new ArrayList<>();
       	  fetchInvolvedTableList(req,dbId,config,invTbls,meaTableList);
       	  for(ZRTable tbl : invTbls)
       	  {
       		   tbls.add((Long)relModel.getTabDetByName(tbl.getTableName())[3]);	   
       	  }
       	  return tbls;
      }
         
      /**
       * For report type 4, it keeps every table in the relationship model that is a child of, or
       * equal to, each measure table; with no measure tables every table passes. For other types
       * it returns the union of the parent-child path tables of each involved table.
       */
      public static Set<Long> getAllRelTblObjIds(ZDBRequest req , Long dbId , DataObject config , Integer reportType) throws Exception
      {
    	  Set<Long> alltblObjIds = new HashSet<>();
    	  ZRRelationshipModel relModel = ZDBCacheAPI.getDBConfig(dbId, req).getRelModel();
          List<ZRTable> invTbls = new ArrayList<ZRTable>();
          List<ZRTable> meaTableList = new ArrayList<>();
          fetchInvolvedTableList(req,dbId,config,invTbls,meaTableList);

          if(reportType.intValue() == 4)
          {
              // keep only tables that are a child of (or equal to) every measure table
              Set<String> relTbls = relModel.getAllTablesList();
              for(String tblnm : relTbls)
              {	                   
            	  Iterator<ZRTable> ite = meaTableList.iterator();
               	  String aggtblName = null;
               	  Boolean isAllowed = true;
               	  while(ite.hasNext() && isAllowed)
	   			  {
	   				ZRTable tbl = ite.next(); 
	   				aggtblName = tbl.getTableName();
	   				// A false result ends the while loop, so one failing measure table excludes
	   				// tblnm.
	   				isAllowed =  relModel.isChild(tblnm,aggtblName) || tblnm.equals(aggtblName) ? true :false;
	   			  }
               	  if(isAllowed)
               	  {
               		  Long tblObjId = (Long) relModel.getTabDetByName(tblnm)[3];
               	      alltblObjIds.add(tblObjId);
               	  }
              }
          }
          else
          {
              Iterator<ZRTable> tblIte = invTbls.iterator();
              while(tblIte.hasNext())
              {
            	 String tblName = tblIte.next().getTableName();
            	 Long tblId = (Long)relModel.getTabDetByName(tblName)[3];
            	 Set<Long> relTbls = AnalysisConfigUtil.getParentChildPathTablesSet(tblId,relModel);
            	 alltblObjIds.addAll(relTbls);
              }
          }
    	  return alltblObjIds;
      }
      
      /**
       * Scans the rows of ZAViewColInst, ZACriteria and ZAVMFilters in config and skips expression
       * fields. The table name is element 1 of the field's first column metadata entry. Measures
       * from any of the three tables go into meaTableList, but only ZAViewColInst rows go into
       * invTbls, and both lists may hold duplicates. The method is static synchronized, so calls
       * are serialized across the whole class.
       */
      private static synchronized void fetchInvolvedTableList(ZDBRequest req, Long dbId,  DataObject config,List<ZRTable> invTbls,List<ZRTable> meaTableList) throws Exception
      {
          ChartContext ctx = new ChartContext(req,config);    	  
          ZDBCacheAPI.getDBConfig(dbId, req).getRelModel();
          String[] tables = new String[]{"ZAViewColInst", "ZACriteria", "ZAVMFilters"};
          for(int i=0,il=tables.length;i<il;i++)
          {
                 if(config.containsTable(tables[i]))
                 {
                       Iterator<Row> ite = config.getRows(tables[i]);
                       while(ite.hasNext())
                       {
                              Row row = ite.next();
                              ZAFieldInstance fieldIns = ctx.getZAFieldInstance(row);
                              if (fieldIns.isExprCol())
                              {
                            	 continue;
                              }
                              String tableName = (String)fieldIns.getColMetaList().get(0)[1];
                              ZRColumn col = new ZRColumn(fieldIns);
                              if(col.isMeasure())
                              {
                            	  meaTableList.add(new ZRTable(tableName));	
                              }
                              if(tables[i].equals("ZAViewColInst"))
                              {
                            	  invTbls.add(new ZRTable(tableName));
                              }
                       }
                 }
           }
        }
        	  
		/**
		 * Matches names case-insensitively against element 1 of each view column and returns
		 * element 0 of the first match. When no column matches it returns 0, so callers must treat
		 * 0 as not found.
		 */
		public static Long getColumnIdFromColumnName(ViewConfig vc, String colName) throws Exception {
			Long colId = 0L;
			for (int i = 0; i < vc.viewCols.size(); i++) {
				if (colName.equalsIgnoreCase(vc.viewCols.get(i)[1].toString())) {
					colId = (Long) vc.viewCols.get(i)[0];
					break;
				}
			}
			return colId;
		}      
    }
