/*
 * Fetches SRL column data from the columnar database node named in the request, extending
 * ZDBSRLOptDataUpdationTask. getAdapter reads the node id from VW_DETAILS, records whether the
 * engine is Vectorwise in isVW and returns an adapter for that node's IP. fetchData runs the
 * distinct query through ColDBQueryAPI and streams rows to srlDataFetchHandler, which writes them
 * to the BufferedWriter. Because isVW is set only in getAdapter, the group-concat session settings
 * are applied only when getAdapter has run first for a Vectorwise engine.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBSRLAdvOptDataUpdationTask extends ZDBSRLOptDataUpdationTask{

	private static final Logger LOGGER = Logger.getLogger(ZDBSRLAdvOptDataUpdationTask.class.getName());
	/**
	 * Set by getAdapter and read inside the fetcher in fetchData; it stays false until getAdapter
	 * runs.
	 */
	boolean isVW;
	
	public ZDBSRLAdvOptDataUpdationTask(Long dbId, Long zuid, ZDBRequest request) throws Exception{
		super(dbId,zuid, request);
	}

	@Override
	Adapter getAdapter() throws Exception{
		Object[] vwDetails = (Object[]) request.getAttribute("VW_DETAILS"); //No I18N
		// Expects VW_DETAILS to be an array whose second element is the Integer node id.
		Integer nodeId = (Integer)vwDetails[1];
		
		// Any engine type other than Vectorwise, compared without case, clears isVW.
		if(!( (String)request.getAttribute("COLDB_ENGINE_TYPE") ).equalsIgnoreCase("Vectorwise")) { //No I18N
			isVW=false;
		} else {
			isVW=true;
		}
		String vwip = ColDBAdminUtil.getColDBIPfromNodeId(nodeId);
		// The adapter times out after maxTime and reports the given message.
		return ColDBAdminUtil.getColDBAdapter(vwip,null, true,"Processing time for fetching srl data query exceeded the allowed time limit.",maxTime.intValue()); //No I18N
		
	}
	@Override
	public void createSRLTableInSameStore() throws Exception {
		// Passing true makes the parent create the SRL table in the same store.
		super.createSRLTable(true);
	}
	
	@Override
	public boolean fetchData(Long objid,String query, ArrayList<Long> colIdsWithData,BufferedWriter bw, ArrayList<Long> dimColIdsUsedInQuery, HashMap<Long, Object[]> dimColMeta,Long tabId) throws Exception
	{
		// Returns true when the fetch failed and false on success; exceptions are logged and never
		// rethrown.
		boolean isError=false;
		try
		{	
			ColDBQueryAPI.getResultObject(new Object[]{query},new QueryDataFetcher(dbId,objid,8,request){

				@Override
				public Object[] fetchData(Object[] args, Adapter adpt) throws Exception {


					Integer grpConcatLength = 0;
					grpConcatLength = ZDBSRLUtil.getGroupConcatMaxSizeForUser(ZDBSRLAdvOptDataUpdationTask.this.zuid);
					// Caps the user limit at the Vectorwise maximum; for example, 50000 becomes
					// 32000 while 10000 stays 10000.
					grpConcatLength = grpConcatLength > ZDBSRLConstants.GC_CHAR_LENGTH_MAX_VW ? ZDBSRLConstants.GC_CHAR_LENGTH_MAX_VW : grpConcatLength;
					String preQuery = null;
					String postQuery = null;
					// For other engines both statements stay null, so the query runs without
					// session changes.
					if(isVW)	  	
					{						
						preQuery = SQLQueryAPI.getSQLString("VWSetListAggSessionVal", new Object[][]{{"GCVAL", grpConcatLength}}); //No I18N
						// The post-query restores the default length of 4000 once streaming ends.
						postQuery = SQLQueryAPI.getSQLString("VWSetListAggSessionVal", new Object[][]{{"GCVAL", ZDBSRLConstants.GC_CHAR_LENGTH_DEFAULT}}); //No I18N
					} 

					SQLQueryAPI.setSessionValueStreamAndExecuteQuery(query, preQuery, postQuery, srlDataFetchHandler(colIdsWithData, bw), null, adpt);
					return null;
				}		
			},new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objid)), true,I18NAPI.g(request,"Processing time exceeded the allowed time limit."),maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName()) );
			bw.flush();
		}
		catch(Exception e)
		{
			// Error code 2013 is logged as a killed query; every other error gets the generic
			// message.
			if ((e instanceof ZDBSQLException) && (((ZDBSQLException)e).getErrorCode() == 2013)) {
				LOGGER.log(Level.SEVERE,"SRL query killed for group concat flow - distinct query::" + query + " for OBJID:: "+objid+" due to the error::",e); //No I18N
			} else {
				LOGGER.log(Level.SEVERE,"SRL not calulated for group concat flow - distinct query::" + query + " for OBJID:: "+objid+" due to the error::",e); //No I18N
			}
			isError=true;
		}
		return isError;
	}

	@Override
	String getQuery(String col,Integer counter,Long colId)
	{
		// Yields the distinct values joined by '$$$' only when no value reaches the user's item
		// length limit and the distinct count is below the user's enum limit; otherwise yields
		// null. For example, counter 2 and colId 15 give an alias col2 followed by the literal
		// '15'.
		return "if(count(case when length("+ col+")< "+ZDBSRLUtil.getSRLEnumItemMaxLengthForUser(zuid) +" then null else 1 end)=0 and count(distinct "+col+") < "
		+ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid)+", varchar(group_concat(distinct "+col+" SEPARATOR '$$$'),"+ZDBSRLUtil.getGroupConcatMaxSizeForUser(zuid)+"), null) col"+counter+" ,'"+colId+"' "; //No I18N
	}
}
