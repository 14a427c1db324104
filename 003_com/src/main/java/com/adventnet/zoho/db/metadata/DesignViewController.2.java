package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.drilldown.ZRRelDrillDeleter;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignViewController extends TxnViewController implements JavaScriptConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZDBMetaDataErrorCodes
{
    private static Logger logger = Logger.getLogger(DesignViewController.class.getName());
    
	
    
    
    private static Row addNewColumn(Element child,WritableDataObject dao,Row tblRow,int viewIndex,Long curTime,ArrayList alterQuerySpecs,Object viewId, ArrayList<Long> refTableIds,HashMap<String, String> alterQuerySpecs_pgsql ,Boolean createLookup, ArrayList<Long> piiChangeColIds ) throws Exception{
    	Long subType = null;
    	
        String referredColumn=getAttr(child, "REFERREDCOLUMN");
        String dataType=null;
        boolean isEsncryptTable = false;
        if(referredColumn != null)
       {
            // A missing FKCONSTRAINT defaults to 2, which maps to RELCOL. Any other number maps to
            // REFCOL, and a non-numeric value throws NumberFormatException.
            String fkValue=getAttr(child,"FKCONSTRAINT")!=null?getAttr(child,"FKCONSTRAINT"):"2";
         int fkConstraint=Integer.parseInt(fkValue);
         subType = fkConstraint==2?ZDBUserDefinedTypeAPI.RELCOL:ZDBUserDefinedTypeAPI.REFCOL;
        }
        else
        {
           subType = getSubType(child);
        }
    	
    	Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child, "GEOROLE" , "DesignViewController.addNewColumn");
    	
        if (subType == ZDBUserDefinedTypeAPI.RELCOL) {
           String refDetails=getAttr(child, "REFERREDCOLUMN");
           // REFERREDCOLUMN is dot-separated and index 2 is the referred column id. For example,
           // "11.12.13.a.b" looks up column 13. A relation column then takes that column's
           // subtype, so its data type and size follow the referred column.
           String arr[]=refDetails.split("\\.");
           Object[] fkColDetails= ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
           subType = (Long)fkColDetails[2];
        }
        
        dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        
        //Non-pgsql builds store date columns as DATETIME
        if(subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE) && !ZDBGeneralUtil.isPGBuild())
    	{
    		dataType = "DATETIME";
    	}
              
    	String displayColName = child.getAttribute("FIELDNAME");
    	Row colRow = ZDBMetaDataUtil.createColumnDetails(tblRow.get(1),displayColName,dataType,ZDBUserDefinedTypeAPI.getMaxSize(subType),subType);
    	colRow.set(9, getAttr(child, "DEFAULT"));
    	
    	Row zdbColRow = ZDBMetaDataUtil.createZDBColumn(viewId, colRow.get(1),subType,geoRole,true,displayColName);
    	zdbColRow.set(17,Boolean.valueOf("true".equals(getAttr(child,"PII"))));
 	   	
    	colRow.set(8, getAttr(child, "DESCRIPTION")); 
        // AUTO_NUMBER keeps the nullability set by createColumnDetails. Other columns are nullable
        // unless MANDATORY is "true".
        if(!subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)){
        	colRow.set(5, Boolean.valueOf(!("true".equals(getAttr(child, "MANDATORY")))));
        }
        setNLPPropsToZDBColRowIfPresent(child, zdbColRow);
       
        if("true".equals(getAttr(child,"PII"))){
        	HashMap zdbTableRowMap = updateSecureColDetails(dao);
        	Row zdbTableRow = (Row)zdbTableRowMap.get(viewId);
        	// Unboxing throws NullPointerException if the table row has no value at index 4. The
        	// flag is flipped only once, so only the column that first sets it adds the encryption
        	// clause below.
        	boolean alteQueryNotNeeded = (Boolean)zdbTableRow.get(4);
        	if(!alteQueryNotNeeded){
        		isEsncryptTable = true;
        		zdbTableRow.set(4, true);
				dao.updateRow(zdbTableRow);
        	}
        }
        
        // Only one AUTO_NUMBER column is allowed per data object. This lookup runs before the new
        // rows are added, so it never finds the column being created and fails only when another
        // one already exists.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){
              Criteria cr = new Criteria(new Column("ZDBColumn","SUBTYPE"),subType.toString(),0);
              Row r= dao.getRow("ZDBColumn",cr);
              if(r!=null){
                  throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION,null,null);
              }
              
              if(PersistenceInitializer.onSAS()){
   				colRow.set(6,Boolean.valueOf(true)); 
	   		}
          }
          dao.addRow(colRow);
          dao.addRow(zdbColRow);
          Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId,colRow.get(1), viewIndex );
          ZDBMetaDataUtil.setNumericFormat(zdbViewCol,subType);
          // This runs after setNumericFormat, so a format attribute given in the element wins
          // wherever both write the same field.
          setCRMFormat(child,zdbColRow,zdbViewCol,colRow,subType);
          dao.addRow(zdbViewCol);
          // A null spec collection skips SQL generation for that build. PG builds fill the map,
          // others append to the list.
          if(ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql!=null )
          {
			ZDBMetaDataUtil.getAddNewColumnSQLForPgsql(colRow,subType,alterQuerySpecs_pgsql);
          }
          // For non-pgsql build
          if(!ZDBGeneralUtil.isPGBuild() && alterQuerySpecs!=null)
          {
			alterQuerySpecs.add(ZDBMetaDataUtil.getAddNewColumnSQL(colRow,subType));
			if(isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()){
				alterQuerySpecs.add("engine = innodb ENCRYPTION='Y'");
			}
          }
          if(referredColumn != null){
        	  String refDetails=getAttr(child, "REFERREDCOLUMN");
		        String fkValue=getAttr(child,"FKCONSTRAINT")!=null?getAttr(child,"FKCONSTRAINT"):"2";
	         int fkConstraint=Integer.parseInt(fkValue);
	         // Constraint 2 creates no FK constraint here. It only rejects a lookup on a lookup,
	         // rejects cycles and, when asked, records a multi-column lookup. Other values go
	         // through createFKConstraint, and only when createLookup is true.
	         if(fkConstraint == 2 ){
	        	 long dbId =(Long) dao.getRow("ZDBDBObject").get("DBID");
		        	 String arr[]=refDetails.split("\\.");
		        	 Object[] fkColDetails= ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
		        	 int parentType = ((Long)fkColDetails[2]).intValue();
		        	 Integer parentLookupType =  (Integer)fkColDetails[7] ;
		        	  if(parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()){
		              	throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
		              }
	        	 Long parTableId = (Long)fkColDetails[5];
	        	 Long childTableId = null;
	        	 // The table id may still be a UniqueValueHolder rather than a Long, so it is
	        	 // unwrapped before the cycle check.
	        	 if (colRow.get(2) instanceof UniqueValueHolder) {
                        UniqueValueHolder childColId_uvh = (UniqueValueHolder) (colRow.get(2));
                        childTableId = (Long) childColId_uvh.getValue();
                    } else {
                        childTableId = (Long) colRow.get(2);
                    }
		        	 if(ZRRelUtil.isCyclic(dbId,parTableId,childTableId)){
		        		 throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION,null,null);
		        	 }
		        	 
		        	 //MultiColLookups
		        	if(createLookup){
			        	String errmsg = MultiColLookup.addLookUpforNewColumn(dbId,colRow,new Long(arr[2]),dao,(String)tblRow.get(3));
			        	// Any non-null message from addLookUpforNewColumn is reported as
			        	// CYCLIC_RELATION.
			        	if(errmsg!=null){
			        		 throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION,null,null);
			        	}
			        	// zdbColRow was already added above, so this change needs updateRow to
			        	// take effect.
			        	zdbColRow.set(16, Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString()));
			        	RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
						dao.updateRow(zdbColRow);
		        	}
	         }else{
		          if(createLookup) createFKConstraint(dao, colRow, zdbColRow, refDetails, alterQuerySpecs, refTableIds, zdbViewCol , fkConstraint);
		         }
          }
        if("true".equals(getAttr(child,"PII"))){
        	// The column name with "C_" removed must be numeric, e.g. "C_42" gives 42. Otherwise
        	// Long.parseLong throws.
        	String colId =((String) colRow.get(3)).replace("C_", "");
        	piiChangeColIds.add(Long.parseLong(colId));
        }
      // This runs last, so the default is checked against the final subtype after every setter has
      // run.
      checkDefaultVsDataType(subType,colRow);
    	return colRow;
    }
    /**
     * Returns true if any attribute was written. Only decimal, currency, date and plain subtypes
     * are handled, and missing attributes leave the rows unchanged.
     */
    private static boolean setCRMFormat(Element child, Row zdbColRow,Row zdbViewColRow,Row colRow,Long subType) throws Exception{
        boolean isModified = false;
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()){
            String decimalPlace = getAttr(child, "DECIMALPLACE");
            if(decimalPlace!=null){
                zdbViewColRow.set(11,decimalPlace);
                isModified = true;
            }
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()){
            String decimalPlace = getAttr(child, "DECIMALPLACE");
            if(decimalPlace!=null){
                zdbViewColRow.set(11,decimalPlace);
                isModified = true;
            }
            String negSign  = getAttr(child, "NEGATIVESIGN");
            if(negSign!=null){
                  zdbViewColRow.set(14,negSign);
                  isModified = true;
            }
            String curFrmt = getAttr(child, "CURRENCYFORMAT");
            if(curFrmt!=null){
                zdbColRow.set(10,curFrmt);
                isModified = true;
            }
            String thouSep = getAttr(child, "THOUSANDSEPSYMBOL");
            if(thouSep!=null){
                zdbViewColRow.set(17,thouSep);
                isModified = true;
            }
            String decSep = getAttr(child, "DECIMALSEPSYMBOL");
            if(decSep!=null){
                zdbViewColRow.set(18,decSep);
                isModified = true;
            }
            
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()){
            String dateFrmt = getAttr(child, "DATEFORMAT");
            if(dateFrmt!=null){
                  zdbViewColRow.set(15,dateFrmt);
                  isModified = true;
            }
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()){
            String maxSize = getAttr(child, "MAXLENGTHSIZE");
            if(maxSize!=null){
                // A non-numeric MAXLENGTHSIZE throws NumberFormatException.
                colRow.set(10,Integer.parseInt(maxSize));
                isModified = true;
            }
        }
        return isModified;
    }
    private static void createFKConstraint(WritableDataObject dao, Row colRow, Row zdbColRow, String refDetails,
        ArrayList alterQuerySpecs, ArrayList<Long> refTableIds, Row zdbViewCol , int fkConstraint) throws Exception {
        // refDetails needs at least five dot-separated parts, since arr[0] to arr[4] are all read.
        String arr[]    =   refDetails.split("\\.");
        Long refTableId =   new Long(arr[0]);
        Object[] refColDet = (Object[]) ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
        Long refColType = (Long) refColDet[2];
        if(ZDBUserDefinedTypeAPI.REFCOL.equals(refColType)){
          throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
        }
        // Keeps each referred table id once, however many columns point at it.
        if(!refTableIds.contains(refTableId)) {
            refTableIds.add(refTableId);
        }
        ZDBMetaDataUtil.createFKConstraint(dao, colRow, zdbColRow, new Long(arr[0]), new Long(arr[1]), new Long(arr[2]), arr[3], arr[4], alterQuerySpecs, false, null, zdbViewCol , fkConstraint);
    }
	private static void createFKConstraintForExistingCol(WritableDataObject dao,
						Row colRow, Row zdbColRow,
						String refDetails, ArrayList alterQuerySpecs,
						boolean isFKExists, ArrayList alterQueryKeySpecs ,Row zdbViewCol,int fkConstraint)
						throws Exception {
  		
		String arr[] = refDetails.split("\\.");
  		Object[] refColDet = (Object[]) ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
  		Long refColType = (Long) refColDet[2];
  		Integer refColLookupType =  (Integer)refColDet[7];
  		//A lookup on a lookup column is not allowed
  		if(ZDBUserDefinedTypeAPI.REFCOL.equals(refColType) ){
  			throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
  		}
                
  		ZDBMetaDataUtil.createFKConstraintForExistingCol(dao, colRow, zdbColRow, new Long(arr[0]), new Long(arr[1]), new Long(arr[2]), arr[3], arr[4], alterQuerySpecs, isFKExists, alterQueryKeySpecs, zdbViewCol , fkConstraint);		
	}
	public static ActionForward modifyTable(ZDBRequest request,HttpServletResponse response,Long curTime,long tblObjId,Document doc,boolean delDependViews,boolean isInteg) throws Exception {
		return modifyTable(request, response, curTime, tblObjId, doc, delDependViews, isInteg, false);
	}

	/**
	 * One checker is kept per request under this attribute, so every design check in the request
	 * shares its state.
	 */
	public static ZRRelDrillDeleter getDrillDeleter(Long tblObjId, ZDBRequest req) throws Exception {
		String key="ZR_DESIGN_DRILL_CHECKER";
		ZRRelDrillDeleter drillChecker = (ZRRelDrillDeleter) req.getAttribute(key);
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		if (drillChecker == null) {
			drillChecker=new ZRRelDrillDeleter(graphModel, req);
			req.setAttribute(key, drillChecker);
		}
		return drillChecker;
	}
	private static ZRRelDrillDeleter deleteRelationOnDrill(Long colId,Long tblObjId,ZDBRequest req,boolean delDependViews)throws Exception{
		ZRRelDrillDeleter drillChecker=getDrillDeleter(tblObjId, req);
		// The checker is shared within the request, so earlier results are cleared before checking
		// this column.
		drillChecker.resetReference();
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		Long tableId =ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
        Collection<Long> relList = ZRRelationUtil.getRelations(graphModel, tableId, colId);
        // With no relations on the column, nothing is checked and the returned checker has no new
        // reference error.
        if(relList!=null){
        	drillChecker.checkRelDeletion(relList, !delDependViews);
        }
		return drillChecker;
	}
	
	private static String getDrillReference(Long colId,Long tblObjId,ZDBRequest req,boolean delDependViews)throws Exception{
		ZRRelDrillDeleter drillDel=deleteRelationOnDrill(colId, tblObjId, req, delDependViews);
		return drillDel.consumeReferenceError();
	}
	
	/*
	 *Function for checking whether column be made a primary key or not
	 */
	
	public static boolean checkIfColumnCanBePK(String colName, String tableName, Long tableObjId) throws Exception{
		RptSQLAdapter adapter = new RptSQLAdapter(tableObjId);
		
		final String query = SQLQueryAPI.getSQLString("ZDBGetCountDistinctCount",new Object[][]{{"COLNAME",colName},{"TABLE_NAME",tableName}});
	
		final Object[] count = new Object[2];	
		ZDBPackageAccessUtil.invokeInNewTransaction (
	    	 new ZDBPackageAccessUtil.InvokeInsideTransaction() {	
	    		 @Override
	    		 public boolean executeCode( Object callBack )throws Exception{ 
	    			 Object[] c = new Object[3];
	    			 c = SQLQueryAPI.getFirstResultAsArray(query,adapter);
	    			 count[0]=c[0];
		    		 count[1]=c[1];
		    		 return true;
	    		 }
	    	 }, count );
		
		// Both values must be Longs, or the cast throws.
		if(((Long)count[0]).equals((Long)count[1])){
			return true;
		}		
		return false;	
	}
	
	/**
	 * Off SAS, both slots stay null. Only unique columns of the given table with STATUS 1 count.
	 * Slot 0 holds a column of any subtype other than 18, slot 1 one of subtype 18, and a later
	 * match overwrites an earlier one.
	 */
	public static Object[] getUniqueColsInTable(Long tableId,WritableDataObject tableDet) throws Exception{
		Object[] uniqueCols = new Object[2];
		if(PersistenceInitializer.onSAS()){
			Iterator<Row> colDetRowIt = tableDet.getRows("ColumnDetails",new Criteria(new Column("ColumnDetails", "ISUNIQUE"),Boolean.valueOf(true),0));
			while(colDetRowIt.hasNext()){
				Row colDetRow = colDetRowIt.next();
				Long tableIdForCol = (Long)colDetRow.get("TABLE_ID");
				if(tableIdForCol.equals(tableId)){
					Long colId = (Long)colDetRow.get("COLUMN_ID");
					Row r = tableDet.getRow("ZDBColumn",new Criteria(new Column("ZDBColumn","ID"),colId,0));
					Long status = (Long)r.get("STATUS");
					if(status.longValue()==1)
					{
						Long subtype = (Long)r.get("SUBTYPE");
				
						if(subtype.longValue()!=18){
							uniqueCols[0] = (String)colDetRow.get("COLUMN_NAME");
						}
						if(subtype.longValue()==18){
							uniqueCols[1] = (String)colDetRow.get("COLUMN_NAME");
						}
					}						
						
				}
				
				}
			}
		
		return uniqueCols;
	}
	
    /**
     * Each ALTER runs in a new transaction that suspends the current one. The rename and drop
     * happen only if every ALTER and the data load succeed.
     */
    public static void alterTableUsingTempAndUpdateOriginal(String tempTable,String tableName,ArrayList<String> alterQueries,Long tableObjId) throws Exception{ 
        try{
        	for(String alterSQL : alterQueries){
        		DDLApi.executeDDLUpdate(alterSQL,new RptSQLAdapter(tableObjId).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        	}
        	ZDBMetaDataAPI.loadDataFromOneTableToAnother(tableName, tempTable, tableObjId, null);
                } 
        catch(Exception e){
        	try {
        		DDLApi.dropTable(tempTable,true,new RptSQLAdapter(tableObjId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			} catch (Exception ex) {
				logger.log(Level.INFO, "Stack Trace Add pk col : ", ex);
			}
				throw e;
			}
		QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName,null);
	}
       
	public static Object getPsqlConstraintName(String colName, String tableName) throws Exception {
		String selConstQry = SQLQueryAPI.getSQLString("ZDBGetPGConstraintInTable",new Object[][]{{"COLNAME",colName},{"TABLENAME",tableName}},true);
		return SQLQueryAPI.getFirstValue(selConstQry, null);
	}
}
