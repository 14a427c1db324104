package com.adventnet.zoho.za;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.ZRRelationConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ZAQueryUtil implements ZAConstants,ZDBReportAPIConstants,ZDBCommonErrorCodes,ZRRelationConstants
{
    
	private static Logger logger = Logger.getLogger(ZAQueryUtil.class.getName());

	/*
	 * Returns the model that has information about the columns of the table.
	 */
	
	public static TableModel  getZDBMetaModel(DataObject data,ChartContext ctx) throws Exception
    {
    	
		// A model already built for this context is returned as is, so column metadata read later
		// is not picked up.
		TableModel tm = (TableModel)ctx.getFromContext("402_METAMODEL");

		// return memory data.
		if(tm !=null)
		{
			return tm;
		}
		Long parentID = ctx.getParentViewId();
    	HashMap<Long,Object[]> colMetaData = ctx.getZDBColMetaData();
    	Collection<Object[]> vals = colMetaData.values();
    	Iterator<Object[]> ite = vals.iterator();

    	// collecting meta data for creating the TableModel Instance.
    	
    	List<Object[]> allData = new ArrayList<Object[]>();
    	Object[] dt= null;
    	while(ite.hasNext())
    	{
    		dt = ite.next();
    		allData.add(dt);
    	}

    	ListTM ltm2 = new ListTM(allData);
    		
    	tm = ltm2;
    	
    	int rc = tm.getRowCount();
    	
    	HashMap<Object,Integer> colIDVsRowPos = new HashMap<Object,Integer>();

    	// grouping the columnIds and their corresponding index( # row pos)
    	for(int i=0;i<rc;i++)
    	{
    		// Maps the column id in column 0 to its row position. If an id repeats, the later row
    		// wins.
    		colIDVsRowPos.put(tm.getValueAt(i,0),new Integer(i));
    	}
    	// filling in zdbreq

    	ctx.getZDBRequest().setAttribute("402_METAMODEL"+parentID.toString(), tm);
    	ctx.getZDBRequest().setAttribute("403_COLID"+parentID.toString(),colIDVsRowPos);
    	// adding these values in case the context does not flush.

    	ctx.addInContext("402_METAMODEL", tm);
    	ctx.addInContext("403_COLID", colIDVsRowPos);
    	
		return tm;
    }
	
	/** 
	 * 
	 * Table model backed by a list of rows
	 */
	public static class ListTM extends AbstractTableModel
	{
		private int rc = 0;
		private int cc = 0;
		
		private List<Object[]> data = null;
		
		public ListTM(List<Object[]> data)
		{
			rc = data.size();
			// The list must have at least one row, or this call throws. The column count is taken
			// from the first row only.
			cc = data.get(0).length;
			this.data = data;
		}
		public int getRowCount()
		{
			return rc;
		}

    public int getColumnCount()
		{
			return cc;
		}

    public Object getValueAt(int row,int column)
		{
			return data.get(row)[column];	
		}
	}



	/**
	 * {1} appears twice. With arguments t, a, id, b, fk this gives " inner join t as a on
	 * a.id=b.fk ".
	 */
	public static final MessageFormat JOIN_FORMAT = new MessageFormat(" inner join {0} as {1} on {1}.{2}={3}.{4} ");
	/* Gets the rows sorted in order */
	private static  Set<Row> getSortedViewColInst(DataObject data) throws DataAccessException{
		Comparator orderComparator = new Comparator() {
    		public int compare(Object o1, Object o2) {
    			Integer val1 = (Integer)((Row)o1).get(10);
    			Integer val2 = (Integer)((Row)o2).get(10);
    			return val1.intValue() - val2.intValue();
    		}

    		public boolean equals(Object obj) {return false;}
    	};
        List<Row> nonOrderRows =  new ArrayList<Row>();
        // Rows are ordered by the integer at index 10. Rows sharing an order value are all kept,
        // in the order they were read.
        List<Row> orderedRows = new ArrayList<Row>();
        Iterator iterator = data.getRows("ZAViewColInst");
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			if(row.get(10) ==  null) {
				nonOrderRows.add(row);
				continue;
			}
			orderedRows.add(row);
		}
		// Rows with no order value are appended after the ordered ones and get their order written
		// back into the row. For example, 3 ordered rows and 2 unordered rows give the unordered
		// ones 3 and 4.
		int startPos = orderedRows.size();
		int j = nonOrderRows.size();
		Row row = null;
		for(int i=0;i<j;i++) {
			row = nonOrderRows.get(i);
			row.set(10, new Integer(i+startPos));
			orderedRows.add(row);
		}
		Collections.sort(orderedRows, orderComparator);
        return new LinkedHashSet<Row>(orderedRows);
	}
    
    /**
     * Checks whether the tablecolumn is a string column or not.
     * @param ctx
     * @param r the ZAViewColInst row
     * @param addOnTypeCode the addon code that has been given by the user
     * @return <code>true</code> if it is string column
     * @throws Exception
     */
    public static boolean isString(ChartContext ctx,Row r,int addOnTypeCode,int graphType) throws Exception{
        ZAOperation operationInst = ctx.getZAOperation(r);
        return operationInst.isString(graphType, addOnTypeCode);
    }
    
    /**
     * 
     * @param ctx
     * @return GROUPBY columns idx
     */
    public static int[] getAllGroupedColIDX(ChartContext ctx,boolean unqAggInXOrY){
    	Map<Long,List<Row>>  groupRows = (Map<Long,List<Row>>)ctx.getFromContext(GROUPED_ROWS_INST);
    	List<Row> instanceListByIdx =  (List<Row>)ctx.getFromContext(INST_BY_IDX);
    	// Grouped rows exist only after the query has been built, so calling this earlier throws.
    	if(groupRows == null) {throw new RuntimeException("Query is not generated");}
    	Set resultData = new HashSet();
    	Iterator<List<Row>> iterator = groupRows.values().iterator();
    	List<Row>  rowList = null;
    	Row row = null;
    	while(iterator.hasNext()) {
    		rowList = iterator.next();
    		Iterator<Row> rowIterator = rowList.iterator();
    		while(rowIterator.hasNext()) {
    			row = rowIterator.next();
    			// indexOf gives -1 for a grouped row that is absent from the index list. The set
    			// drops repeated positions.
    			resultData.add(instanceListByIdx.indexOf(row));
    		}
    	}
    	// The order follows HashSet iteration and is not sorted.
    	int[] dest = new int[resultData.size()];
    	Iterator setIterator = resultData.iterator();
    	int counter = 0;
    	while(setIterator.hasNext()){
    		dest[counter++] = (Integer)setIterator.next();
    	}
    	return dest;
    }
    
    private static void addGroupRow(HashMap<Long,List<Row>> groupRows,Row row){
    	// Rows are grouped by the Long at index 3.
    	List<Row> rows = groupRows.get(row.get(3));
		if(rows == null) {
			rows  = new ArrayList<Row>();
			groupRows.put((Long)row.get(3),rows);
		}
		rows.add(row);
    }
    
    static String getTrimmedClause(StringBuffer sbf)
   	{
   		String str = sbf.toString();
   		// Cuts at the last comma and drops everything after it. "a, b," gives "a, b", but "a, b"
   		// gives "a".
   		int index =	str.lastIndexOf(",");
   		if(index != -1)
   		{
   			return str.substring(0,index);
   		}
   		return str;
   	}
    /** Returns the column alias wrapped in the binary format when it is needed
  	 * @param colAlias
  	 * @param vcRow
  	 * @return
  	 */
  	public static String getBinaryFn(String colAlias, Row vcRow)
  	{
  		// hashCode is used as the int value, which holds for Integer and for non-negative Long
  		// values within int range.
  		int opCode = vcRow.get(4).hashCode();
  		String binaryColAlias = colAlias;
  		if(opCode == ZAQueryUtil.GROUPBY)
  		{
  			int addOnTypeCode =  vcRow.get(6).hashCode(); 
  			if(addOnTypeCode == ZAQueryUtil.CATEGORICAL || addOnTypeCode == ZAQueryUtil.STRINGCONTINUOUS){
  				binaryColAlias = ZAQueryFormats.format(ZAQueryFormats.BINARY_FORMAT,new String[][]{{"COLUMN",colAlias}});
  			}
  		}

  		return binaryColAlias;
  		
  	}
    
    public static String getBinaryFn(String colAlias, int opCode,int addOnCode)
      {
          if(opCode == ZAQueryUtil.GROUPBY)
          {
              if(addOnCode == ZAQueryUtil.CATEGORICAL || addOnCode == ZAQueryUtil.STRINGCONTINUOUS){
                  return ZAQueryFormats.format(ZAQueryFormats.BINARY_FORMAT,new String[][]{{"COLUMN",colAlias}});
              }
          }
          return colAlias;
          
      }
    /**
     * Returns the specified format if Binary casting doesn't need to be removed,else it returns the given binary supported format
     * @param req
     * @param defaultFormat
     * @param remBinaryFormat
     * @param dbId
     * @return
     * @throws Exception
     */
    public static Object[] remCastOrBinaryZUID(ZDBRequest req,Object[] defaultFormat,Object[] remBinaryFormat,long dbId) throws Exception{
        boolean noCast = ZAQueryUtil.removeCastAsBinary(req, dbId);
        return noCast ?remBinaryFormat : defaultFormat; 
    }
    
    public static long getAnalyticsQueryTimeOut(long dbId,ZDBRequest req,long defaultTimeOut) {
    	try {
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
			Long ownerZuid = (Long)dbConfig.getDBDetails()[4];
			// Any failure, including a property that is not a number, falls back to the default.
			return Long.parseLong(ZDBUserProps.getUserProp("ANALYTICSQUERYTIMEOUT", req, ownerZuid,defaultTimeOut+""));
		} catch (Exception e) {
			return defaultTimeOut;
		}
    }
    
    public static boolean removeCastAsBinary(ZDBRequest req,Long dbId) throws Exception
	   {
	       Long ownerZUID = (Long) req.getAttribute("ZDB_OWNER_ZU_ID");
	        // Without an owner, the cast is kept.
	        if (ownerZUID == null)
	        {
	            return false;
	        }
	        // Remote databases always drop the binary cast.
	        if(RemoteDBAPI.isRemoteDB(dbId,req)) {
	        	return true;
	        }
	        // The property defaults to "yes", which keeps the cast. Only another value removes it.
	        Boolean val = "yes".equalsIgnoreCase(ZDBUserProps.getUserProp("CASTASBINARY", req, ownerZUID, "yes"));
	        return ! val;
	   }
    public static String getZRTimeOutMsg(ZDBRequest req) throws Exception{
   	 ZDBDomainMap dm = req.getDomainMap();
   	 return "Taking too much time to process, kindly contact "+dm.getSupportMailId(req)+" for further assistance";
    }
	}
