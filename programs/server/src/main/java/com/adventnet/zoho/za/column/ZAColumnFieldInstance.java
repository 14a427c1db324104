/*
 * Wraps one table column as a field instance for an operation within a chart context, and serves
 * its view-column row, column details and metadata on request. The constructor loads the
 * view-column row for the operation's own op code. getViewCol(int) loads and caches rows for other
 * mapped op codes. setWindowFnProp rewrites the stored row for certain window function codes, and
 * getViewCol(int) applies the same rewrite to rows it loads afterwards. Column details and
 * metadata are fetched lazily from the cached view config into one-element lists, which the other
 * getters read at index 0.
 */
package com.adventnet.zoho.za.column;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAOperationUtil;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZAColumnFieldInstance implements ZAFieldInstance,SQLQueryColConstants
{
	private ZAOperation opInst = null;
	private Object[] viewCol = null;
	private Long colId = null;
	private Long tblObjId = null;
	private ChartContext ctx = null;
	private WindowFnProp wfp;
	/**
	 * Holds view-column rows keyed by op codes other than the operation's own, filled only by
	 * getViewCol(int).
	 */
	private Map<Integer,Object[]> vcByOpCode = new HashMap<Integer,Object[]>();
	/**
	 * Starts empty and receives exactly one table the first time getTablesList runs.
	 */
	private List<ZRTable> tablesList = new ArrayList<ZRTable>(1);
	/**
	 * Built on the first call to getTableObjIdList and reused after that.
	 */
	private List<Long> tableObjIdList = null;

	public ZAColumnFieldInstance(ZAOperation opInst, Long colId,ChartContext ctx,Long tblObjId)throws Exception
	{
		this.opInst = opInst ;
		// This row matches opInst's own op code; getViewCol(int) returns it for that code.
		viewCol = ZAUIUtil.getViewColRow(colId,opInst.getOpCode(),ctx);
		this.colId = colId;
		this.tblObjId = tblObjId;
		this.ctx = ctx;
	}

    /**
     * Stays null unless the five-argument constructor is used.
     */
    private Long referenceRowId = null ;

    public ZAColumnFieldInstance(ZAOperation opInst, Long colId,ChartContext ctx,Long tblObjId,Long referenceRowId)throws Exception{
        this(opInst, colId, ctx, tblObjId);
        this.referenceRowId = referenceRowId ;
    }

	public ZAOperation getZAOperation()
	{
		return opInst;
	}

	public Object[] getViewCol(int opCode)throws Exception
	{
		// Only an op code that differs from the operation's own and is a key in
		// OPERATION_VS_TYPE_MAP gets a separately loaded row; every other code returns viewCol.
		if(this.opInst.getOpCode() != opCode && ZADataConstants.OPERATION_VS_TYPE_MAP.containsKey(opCode)){
			Object[] vc = vcByOpCode.get(opCode);
			if(vc == null){
				vc = ZAUIUtil.getViewColRow(colId,opCode,ctx);
				if(wfp != null){
					// Uses the function code of the stored property itself, not of its innermost
					// secondary property as setWindowFnProp does.
					int funCode = wfp.getFunCode();
					// window functions whose result is shown as a percentage
					if(funCode == 6 || funCode == 7 || funCode == 1 || funCode == 2 || funCode == 3 || funCode == 9 || funCode == 11 || funCode == 12){
						// Cloning the array makes the writes below land on a copy, so the array
						// getViewColRow returned is not changed.
						vc = vc.clone();
						vc[17] = 8L;
						vc[33] =2;
						vc[34] =true;
						vc[36] =true;
						vc[6] = "PERCENT";
					}
				}
				// Stored whether or not it was rewritten, so a repeat call with the same code
				// skips both the lookup and the rewrite.
				vcByOpCode.put(opCode,vc);
			}
			return vc;
		}
		return viewCol;
	}

	public Object[] getViewCol()
	{
		return viewCol;
	}

	ArrayList<Object[]> colDetails = null;

	public List<Object[]> getColDetails()throws Exception
	{
		if(colDetails == null)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,ctx.getZDBRequest());
			colDetails = new ArrayList<Object[]>(1);
			// The list always holds exactly one entry, the detail for colId, so the getters below
			// read element 0.
			colDetails.add( vc.getColDetails().get(colId));
		}
		return colDetails;
	}

	public String getDisplayName()throws Exception
	{
		return (String)getColDetails().get(0)[3];
	}

	private List<Object[]> colMetaList = null;

	public List<Object[]> getColMetaList()throws Exception
	{
		if(colMetaList == null)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,ctx.getZDBRequest());
			colMetaList = new ArrayList<Object[]>(1);
			colMetaList.add(vc.getColMetaModelByColId(colId));
		}
		return colMetaList;
	}

	public Long getId()
	{
		return colId;
	}

	public Long getReferenceRowId()
	{
		return referenceRowId;
	}

	public int getFieldType()
	{
		// Every instance reports the same constant type, 100.
		return 100;
	}

	public String getDisplayValueForLabel()throws Exception
	{
		return ZAOperationUtil.getDisplayStringForLbl((String)getColMetaList().get(0)[4],opInst.getPersistedOperation(),ctx.getZDBRequest());
	}

	public String getDisplayOperation(String operation)
	{
		return ZAOperationUtil.getI18NDisplayOp(operation,ctx.getZDBRequest());
	}

	public String getDisplayColName() throws Exception{
		return (String)getColDetails().get(0)[3];
	}


	public void setWindowFnProp(WindowFnProp wfp){
		this.wfp = wfp;
		if(wfp != null){
			// Walks to the last property in the chain. For a chain A to B to C, C's code decides
			// the rewrite, while this.wfp still holds A.
			while(wfp.getSecondaryWindowFnProp() != null){
				wfp = wfp.getSecondaryWindowFnProp();
			}
			int funCode = wfp.getFunCode();
			// window functions whose result is shown as a percentage
			if(funCode == 6 || funCode == 7 || funCode == 1 || funCode == 2 || funCode == 3 ||  funCode == 9 || funCode == 11 || funCode == 12){
				// Rewrites a copy of the row loaded at construction. A second call that qualifies
				// copies and writes the already rewritten row again.
				viewCol = viewCol.clone();
				viewCol[17] = 8L;
				viewCol[33] =2;
				viewCol[34] =true;
				viewCol[36] =true;
				viewCol[6] = "PERCENT";
			}
		}
	}

	public WindowFnProp getWindowFnProp(){
		return this.wfp;
	}

	public Long getTableObjId(){
		return tblObjId;
	}

	public  boolean isStatFuncCol(){
		return false;
	}

	public List<ZRTable> getTablesList()throws Exception
	{
		// Later calls return the same list without reading the metadata again.
		if(!tablesList.isEmpty()) return tablesList;
		tablesList.add(new ZRTable((String)getColMetaList().get(0)[1]));
		return tablesList;
	}

	public boolean isCusJoinAggFormula(){
		return false;
	}
	public Integer getGeoRole(Row row)throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, ctx.getZDBRequest());
		Object[] colDet = vc.getViewColDetByColId(colId);
		if(ZRMapUtil.isColGeo(colDet)){
			return ZRMapUtil.getGeoRole(vc,colId);
		}else{
			// Used when the column itself is not geographic. The role then comes from a
			// ZRVCGeoDetails row matched on row.get(1), and null means no such row exists.
			Row geoDet = ZDBDoUtil.getFirstRow("ZRVCGeoDetails",1,row.get(1),ctx.getZAConfig());
			if(geoDet==null){
				return null;
			}else{
				return (Integer)geoDet.get(2);
			}

		}
	}
	/**
	 * Collects distinct, non-null table ids from index 9 of each detail row. If getColDetails
	 * throws, the field stays null, and the next call tries again.
	 */
	public List<Long> getTableObjIdList(){
		if(tableObjIdList == null){
			try{
				if(getColDetails() != null){
					tableObjIdList = new ArrayList<Long>();
					for(Object[] columnDetail : colDetails){
						if(columnDetail[9] != null){
							long tableObjId = (Long)columnDetail[9];
							if(!tableObjIdList.contains(tableObjId)){
								tableObjIdList.add(tableObjId);
							}
						}
					}
				}
			}catch(Exception e){}
		}
		return tableObjIdList;
	}
    public boolean isMeasure() {
    	return this.getZAOperation().isAggregate();
    }

	public String getTableName()throws Exception
	{
		ZRRelationshipModel relModel = ctx.getRelModel();
		return (String)relModel.getTabDetByObjId(this.getTableObjId())[0];
	}

	public ZDBRequest getZDBRequest()
	{
		return ctx.getZDBRequest();
	}

	public String getOperation()
	{
		return this.getZAOperation().getOperation();
	}
	public Set<Long> getColId()throws Exception
	{
		// Because the metadata list has one row, the set holds a single id taken from index 0.
		Set<Long> colIds = new HashSet<Long>();
		List<Object[]> metaDataLst = getColMetaList();
		for(Object[] colData : metaDataLst)
		{
			colIds.add((Long)colData[0]);
		}
		return colIds;
	}

	public List<Long> getProcessingTableSet()throws Exception
	{
		// Wraps the single table id found at metadata index 29 in a one-element list.
		Long tableId = (Long)getColMetaList().get(0)[29];
		List<Long> tblSet = new ArrayList<Long>();
		tblSet.add(tableId);
		return tblSet;
	}

	/**
	* Indicates whether this ZAFieldInstance is an
	* expression based column.
	* @return true if it is a expression column or false
	* 		  otherwise
	*/
	public boolean isExprCol()
	{
		return false;
	}
}
