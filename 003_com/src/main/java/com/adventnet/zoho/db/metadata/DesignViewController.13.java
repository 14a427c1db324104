package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes {

	private static Logger logger 			= Logger.getLogger(DesignViewController.class.getName());

	
	/**
	 * Trims whitespace in synonyms
	 * @param synonyms input string with synonyms
	 * @return synonyms after removing whitespace.
	 */
	public static String synonymsTrim(String synonyms) 
	{
	    // Blank entries are dropped and the rest are trimmed and rejoined with commas. For
	    // example, " a, ,b ," gives "a,b". Null or all-blank input gives "".
	    StringBuilder newSynonmyms = new StringBuilder();
	    if(synonyms!= null)
	    {
	    	String[] splitSynonyms= synonyms.split(",");
	    	int len = splitSynonyms.length;
	    	for(int i=0; i<len;i++)
	    	{
	    		if(splitSynonyms[i].trim().length() > 0)
	    		{
	    			if(newSynonmyms.length() > 0)
	    			{
	    				newSynonmyms.append(",");
	    			}
	    			newSynonmyms.append(splitSynonyms[i].trim());
	    		}
	    	}
	    }
	    return newSynonmyms.toString();
	}
	
    private static void checkDefaultVsDataType(Long subType, Row colRow) throws Exception 
	       {
	    	  colRow.get(9);
	       }
	       
	       public static String getDelColXMLStr(ArrayList<Long> colIds)
	       {
	    	   StringBuilder delColIdsStr = new StringBuilder("");
			   delColIdsStr.append("<data>");
			   
				// Each id becomes one T element with ___oper 3. An empty list gives
				// "<data></data>".
				for (Long colId : colIds) {
					delColIdsStr.append("<T FIELDID=\"").append(colId.toString()).append("\" ").append("___oper=\"").append(3).append("\" />");
				}
				
				delColIdsStr.append("</data>");
				
				return delColIdsStr.toString();
	       }
	    
	/**
     * This method accepts the column Name to delete from design view
	 * @throws Exception 
     * 
     */
    public static void moveColToTrash(ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception
    {
    	String colName 	= req.getRequiredParam("ZOHO_COLUMNNAME");
    	Long objId 	= req.getRequiredLongParam("OBJID");
   	 	// The DDL lock and ownership checks run before any metadata is read or changed.
   	 	// deleteDepView defaults to false.
   	 	ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
    	ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req,I18NAPI.getValForRequest(req,"zrpt.java.api.to_delete_column"));
    	boolean deleteDepView 	= req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEW", false);
		moveColToTrash(req, response, colName, objId, deleteDepView);
    }
    

	public static HashMap getAllDepViewsFromColName(Long objId, String colName,ZDBRequest req) throws Exception {

        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        HashMap<Long, ArrayList> tableNameVsTrashedColsMap= new HashMap<>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // The column is looked up by lower-cased display name. An unknown name throws
        // COLUMN_NOT_PRESENT.
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        if(viewCol == null ) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName} ,null);
        Long colId = (Long) viewCol[0];
        ArrayList<Long> trashedColIds=new ArrayList<>();
        Set<Long> trashVirtualColIdsSet = new HashSet<>();
        ArrayList<Long> delDependViewList=new ArrayList<>();
        HashMap<String,ArrayList> refData = new HashMap<String,ArrayList>();
        checkReferences(colId, req, refData,true);//Finds all the referenced views and columns

        addDepViewsInList(refData, delDependViewList);

        addDepColsAndViewsInList(refData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap, req,true);
        // The result always has the keys "views", "aggregateformulas" and "customformulas". Each
        // JSONArray is put into the map first and then filled in place, so a key with nothing
        // found maps to an empty array.
        HashMap hm=new HashMap<String, ArrayList>();
        ViewConfig objConfig;
        JSONArray objs = new JSONArray();
        JSONArray aggrObjs = new JSONArray();
        JSONArray custObjs = new JSONArray();
        JSONObject obj;
        hm.put("views",objs);
        Long viewId;
        for(Iterator<Long> ite = delDependViewList.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	viewId=ite.next();
        	objConfig = ZDBCacheAPI.getConfig(viewId, req);
        	obj.put("ID", viewId);
            obj.put("Name",objConfig.getDisplayName());
            int type =objConfig.getViewType();
            // Type 3 gets "View" appended to its TYPES entry. Type 2 is always reported as
            // "Chart", whatever its TYPES entry says.
            String view=TYPES[type];
            if (type == 3)
            	view += "View";
            else if (type == 2)
              	view = "Chart";
            obj.put("Type",type);
            obj.put("ReportType",view);
        	objs.put(obj);
        }
        hm.put("aggregateformulas",aggrObjs);
        Long aggrForm;
        Long parentTableObjID;
        DBConfig dbConfig;
        for(Iterator<Long> ite = trashVirtualColIdsSet.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	aggrForm=ite.next();
        	obj.put("ID", aggrForm);

        	dbConfig = ZDBCacheAPI.getDBConfig(vc.getDBID(), req);
        	vc = ZDBCacheAPI.getConfig(Long.parseLong(dbConfig.getFormulaIdToTableObjbIDMap().get(aggrForm).toString()), req);
        	ZDBFormulaConfig formulaConfig = (ZDBFormulaConfig) vc.getFormulaConfig(aggrForm, req);
        	// A formula that is missing from its table's formula config is left out of the result
        	// instead of failing.
        	if (formulaConfig==null) { // Formula ID is not found in ZDBFormulaConfig. Hence ignoring this.
        		continue;
        	}
            parentTableObjID = formulaConfig.getTableObjId();
            ViewConfig vc1 = ZDBCacheAPI.getConfig(parentTableObjID, req);
            obj.put("Name",formulaConfig.getDisplayColName());
            obj.put("ParentTableName",vc1.getDisplayName());
            obj.put("ParentTableID", parentTableObjID);

            parentTableObjID=formulaConfig.getTableObjId();
        	aggrObjs.put(obj);
        }
        
        hm.put("customformulas",custObjs);
        Long custForm;
        // The formula loop above reassigns vc to each formula's table config, so the config of
        // objId has to be fetched again before the column names are looked up.
        vc = ZDBCacheAPI.getConfig(objId, req);
        for(Iterator<Long> ite = trashedColIds.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	custForm=ite.next();
        	obj.put("ID", custForm);

             obj.put("Name",vc.getViewColDetByColId(custForm)[2]);
        	custObjs.put(obj);
        }
		return hm;
    }

	/**
	 * This method moves the column to trash
	 * @param req Contains request metaData. This is primarily used to get the user information 
	 * @param response TO send back to the client.
	 * @throws Exception - throws Exception if any error occurs 
	 */
    private static void moveColToTrash(ZDBRequestHttpImpl req, HttpServletResponse response, String colName, 
    		Long objId, boolean deleteDepView) throws Exception
    {
        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);
        Row tblRow                          = tableDet.getFirstRow("TableDetails");
        String tableName                    = (String)tblRow.get(3);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        // The __ZDBID column can never be trashed. It is reported as not present, the same as an
        // unknown name.
        if(viewCol == null || colName.equalsIgnoreCase("__ZDBID")) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName} ,null);

        Long colId = (Long) viewCol[0];
        Long curTime = System.currentTimeMillis();

        ArrayList alterQuerySpecs 	= new ArrayList();
    	ArrayList alterQueryKeySpecs= new ArrayList();
        ArrayList<Long> trashedColIds=new ArrayList<>();
        Set<Long> trashVirtualColIdsSet = new HashSet<>();
        ArrayList<Long> delDependViewList=new ArrayList<>();
        HashMap<String,ArrayList> refData = new HashMap<String,ArrayList>();
        checkReferences(colId, req, refData,true);//Finds all the referenced views and columns

        addDepColsAndViewsInList(refData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,null, req,true);
        PrintWriter out = response.getWriter();
        // Only references of type VIEW stop the delete when deleteDepView is false. If any exist,
        // the client gets the list of those views and nothing is changed. References of other
        // kinds alone let the delete go ahead.
        if(refData.size()>0 && !deleteDepView) {
            String refer = "";
            boolean isDepend=false;

        	for(Iterator<ArrayList> ite = refData.values().iterator();ite.hasNext();)
    		{
        		ArrayList colRefList = ite.next();
    			for(int i=0;i<colRefList.size();i++)
    			{
    				Object obj=colRefList.get(i);
    				if(obj instanceof Object[])
    				{
	    				Object[] colRef=(Object[])(Object[])colRefList.get(i);
	    				if( colRef[0].equals("VIEW")){
	    					isDepend = true;
	    					refer += "<view type='"+colRef[1]+"'>"+colRef[2]+"</view>";
	    				}
    				}
    			}
    		}

        	if(isDepend) {
        		out.print("<response>" + refer + "</response>");
        		return;
        	}
        }
 		
        // The requested column is added only after the dependent columns have been collected, so
        // it is trashed in the same modifiedQuery call as they are.
        trashedColIds.add(colId);
        // Dependent views are moved in a single call as comma-joined ids, for example "11,12,15".
        if(deleteDepView && delDependViewList.size()>0)
        {
            String objIds ="";
            for(int i=0;i<delDependViewList.size();i++)
            {
                if(i > 0) objIds +=",";
                objIds += delDependViewList.get(i);
            }
            logger.log(Level.INFO, "CRM: Delete View Count :: " + delDependViewList.size() + " Views :: " + objIds);
            RequestLogUtil.addToAddtnlLogParams(req, "Deleted Views -- "+objIds);
            ZDBMetaDataAPI.moveObjectQueries(objIds, req, false);
        }

        // Views named directly in VIEW references are also moved one at a time, after the batch
        // above.
        if(refData.size()>0 && deleteDepView) {

        	for(Iterator<ArrayList> ite = refData.values().iterator();ite.hasNext();)
    		{
        		ArrayList colRefList = ite.next();
    			for(int i=0;i<colRefList.size();i++)
    			{
    				Object obj=colRefList.get(i);
    				if(obj instanceof Object[])
    				{
	    				Object[] colRef=(Object[])(Object[])colRefList.get(i);
	    				if( colRef[0].equals("VIEW")){
	    					Long depObjId = (Long) colRef[1];
	    					ZDBMetaDataAPI.moveObjectQueries(depObjId.toString(), req,false);
	    				}
    				}
    			}
    		}
        }
        
        
        Long dbId = vc.getDBID();
        // Dependent views are moved before the virtual columns are deleted and the table query is
        // altered.
        deleteVirtualCols(trashVirtualColIdsSet);
        modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId,req);
        ColDBAdminUtil.setAttributeIfVWUser(dbId, req);

		List<Object> resultList = ZDBTrashUtil.getColumnsChildDependents(Arrays.asList(new Long [] {colId}), "ACTIVE");
		ZDBTrashUtil.systemDeleteDependents(resultList, new RptSQLAdapter(colId), req);
        // The cache is marked modified only after all metadata and dependent changes have been
        // made.
        ZDBCacheAPI.setDesignModified(objId, req, curTime);
        ZDBCacheAPI.setConfigModified(objId, req);

        out.print("<response>" + "Successfully Deleted" + "</response>");
    }

    /**
     * This method is used to rename a column in the view
     * @param objId Contains the view id of the column name to be renamed in
     * @param columnName Contains the old column name 
     * @param newColumnName Contains the new column name 
     * @throws Exception - throws Exception if any error occurs 
     */
    public static void renameColumn(Long objId, String columnName, String newColumnName, ZDBRequest req) throws Exception
    {
        Long curTime = System.currentTimeMillis();
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        Object[] viewDet                    = vc.viewDet;
        Long tableId                        = (Long)viewDet[4];
        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);// Gets all the Meta Datas related to the viewId 
  		Row tblRow                          = tableDet.getFirstRow("TableDetails"); //Gets the DBTableObject 
        Row dbRow                           = tableDet.getFirstRow("ZDBDBObject");
        String tableName                    = (String)tblRow.get(3); // Contains the original table name
        String tblDispName                  = (String)dbRow.get(2);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        HashMap<Long,String> modColsMap 	= new HashMap<Long,String>();
        // Keyed by the old display name. The value is {table display name, new column name}.
        HashMap<String, String[]> oldNewColsMap=new HashMap<String, String[]>();
        ArrayList<Long> trashedColIds		= new ArrayList<>();
        ArrayList alterQuerySpecs 			= new ArrayList();
    	ArrayList alterQueryKeySpecs		= new ArrayList();
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(columnName.toLowerCase());
        // __ZDBID cannot be renamed. Lookup is by lower-cased display name, so the match is
        // case-insensitive.
        if(viewCol == null || columnName.equalsIgnoreCase("__ZDBID")) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{columnName} ,null);
        Long colId = (Long) viewCol[0];

  		Row colRow  = colRowMap.get(colId);
  		String oldColName = (String) colRow.get("DISPLAY_NAME");
  		// The new name is set on the in-memory row before validateColumns, so validation runs
  		// against the renamed column set. It is persisted only later, by DataAccess.update.
  		colRow.set("DISPLAY_NAME", newColumnName);
  		
  		modColsMap.put(colId, newColumnName);
  		oldNewColsMap.put(oldColName,new String[]{tblDispName, newColumnName});
  		
        tableDet.updateRow(colRow);
        
       
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(vc.getDBID(),req);
		if (dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")) {
			// A DB created by one of these three services may use names longer than sixty
			// characters only when APLUSCompactVersion is at least 3300. For example, 3250 gives
			// false and 3300 gives true. A non-numeric value throws NumberFormatException.
			if ((req.getParam("APLUSCompactVersion") != null) && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			} else {
				isMoreThanSixtyCharAllowed = false;
			}
		}
		
        ZDBMetaDataUtil.validateColumns(tableDet, tblDispName, tableId,isMoreThanSixtyCharAllowed);
        modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, vc.getDBID(),req);
		
		// modColsMap always holds the renamed column at this point, so dependent formulas and
		// query views are always refreshed.
		if(modColsMap.size()>0) {//Have to refresh all the views and charts which uses these columns
    		updateDerivedDispFormula(modColsMap, tableId, objId, req);
    		updateQueryViewColNames(modColsMap, oldNewColsMap, req);
    	}

		// The join rows are stamped with the current time only after the renamed metadata has been
		// written.
		DataAccess.update(tableDet);
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColName", new Object[][] {{"COLUMN_IDS", new Long[] { colId }},{"LASTMODIFIEDTIME", System.currentTimeMillis()}}, true);
        SQLQueryAPI.executeUpdate(sql, null);
        sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColId", new Object[][] {{"COLUMN_IDS", new Long[] { colId }},{"LASTMODIFIEDTIME", System.currentTimeMillis()}}, true);
        SQLQueryAPI.executeUpdate(sql, null);

        ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(new Long[]{colId}, vc.getDBID());
		
        ZDBCacheAPI.setDesignModifiedExceptDDL(objId, req, curTime);
        
    }    
                
    /**
     * Collects the ids of the views that depend on the referenced query tables, views and joins
     * @param refMap references found for the column, keyed by reference type
     * @param delViews list to which the dependent view ids are added
     * @throws Exception  
     */
    private static void addDepViewsInList(HashMap<String,ArrayList> refMap, ArrayList<Long> delViews) throws Exception
    {
    	ArrayList<Object[]> refQViews=refMap.get("QUERY_TABLE_COL");
    	if(refQViews!=null){
    		ArrayList<Long> refQTblList=new ArrayList<>();
    		for(int j=0;j<refQViews.size();j++)
        	{
    			refQTblList.add((Long) refQViews.get(j)[1]);	
        	}
    		checkAndAddDependsViews(refQTblList, delViews);
    	}
    	
    	ArrayList<Object[]> refViews=refMap.get("VIEW");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				Long refView = (Long) refViews.get(j)[1];
				// contains keeps a view that is referenced several times from being added more
				// than once.
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    	
    	refViews=refMap.get("MULTITABLE_JOIN");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				Long refView = (Long) refViews.get(j)[1];
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    	
    	refViews=refMap.get("MULTITABLE_INTEG_JOIN");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				// For integration joins the view id is at index 0, not index 1 as for the other
				// reference kinds.
				Long refView = (Long) refViews.get(j)[0];
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    }

    // Adds the query tables and, recursively, their reports, analysis views and child query tables
    private static void checkAndAddDependsViews(ArrayList refQViews, ArrayList<Long> delViews) throws Exception
    {
    	if(refQViews==null)
    		return;
    	// Each query table is added before its reports and analysis views, and then its child
    	// query tables are walked depth first. Ids added on this path are not checked for
    	// duplicates.
    	for (int i = 0; i < refQViews.size(); i++) {
    		long objId=(Long)refQViews.get(i);
    		delViews.add(objId);
			String sql=SQLQueryAPI.getSQLString("ZDBRelReportIds", new Object[][]{{"OBJID",Long.valueOf(objId)}});
			ArrayList repList=SQLQueryAPI.getAsList(sql, 1, null);
    		delViews.addAll(repList);

			sql=SQLQueryAPI.getSQLString("ZDBRelAnalysisViewIds", new Object[][]{{"OBJID",Long.valueOf(objId)}});
			ArrayList avList=SQLQueryAPI.getAsList(sql, 1, null);
    		delViews.addAll(avList);

			sql=SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", new Object[][]{{"OBJID",Long.valueOf(objId)}},true);
			// Child query table ids come from the second result column, while report and analysis
			// view ids come from the first.
			ArrayList list=SQLQueryAPI.getAsList(sql, 2,null);
			checkAndAddDependsViews(list,delViews);
		}
    }
}
