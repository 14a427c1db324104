/*
 * Generates SRL enumeration data for a database whose tables live in a columnar engine.
 * generateSRLData walks each object in objIdColIdMap. Unchanged objects are copied from the
 * previous SRL table; the rest get batched UNION queries for distinct dimension values and one
 * min/max query over measure columns. hitAndPopulateDataFromAdvEngine streams the distinct values
 * into a per-object CSV that is bulk-loaded, or inserts them directly when storeSRLDataInAdvEngine
 * is set, and queues dimension columns that returned nothing in colIdsToBeQueried, which
 * generateSamplesForNonEnumData later drains with count checks and random samples.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.client.util.EscapeUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("rawtypes")
public class ZDBSRLAdvStoreDataUpdationTask extends ZDBSRLDataUpdationTask 
{
	private static final Logger LOGGER =  Logger.getLogger(ZDBSRLAdvStoreDataUpdationTask.class.getName());
	/**
	 * True unless the request's COLDB_ENGINE_TYPE differs, ignoring case, from the name the
	 * constructor checks; it selects which SQL template family is used for table creation and
	 * sampling.
	 */
	boolean isVW = true;

	/**
	 * Columnar-engine adapter, assigned only in the constructor when advEngine is true; table
	 * creation, engine-side temp copies and count queries all run through it.
	 */
	Adapter adpt;

	/**
	 * When true, values are inserted in the engine by insert-select instead of going through a CSV
	 * file and a load into the SRL table; it starts false.
	 */
	boolean storeSRLDataInAdvEngine = false;

	/**
	 * With advEngine, index 1 of the VW_DETAILS attribute is taken as the node id, which resolves
	 * to the engine host for an adapter bounded by maxTime; without it, adpt stays null.
	 */
	public ZDBSRLAdvStoreDataUpdationTask(Long dbId,Long zuid,ZDBRequest request,boolean advEngine) throws Exception 
	{
		super(dbId, zuid, request);

		if(advEngine)
		{
			Object[] vwDetails = (Object[]) request.getAttribute("VW_DETAILS");
			Integer nodeId = (Integer) vwDetails[1];

			if(!((String)request.getAttribute("COLDB_ENGINE_TYPE")).equalsIgnoreCase("Vectorwise"))
			{
				isVW=false;				
			}

			String vwip = ColDBAdminUtil.getColDBIPfromNodeId(nodeId);
			adpt = ColDBAdminUtil.getColDBAdapter(vwip, null,true,"Processing time for fetching srl data query exceeded the allowed time limit.",maxTime.intValue());
		}		
	}

	@Override
	public void createSRLTableInSameStore() throws Exception 
	{
		// Picks the create template by the engine flag and runs it through adpt, so it depends on
		// the advEngine constructor path.
		String query = (isVW) ? "ZDBCreateSRLTable_primary_pgsql"  : "ZDBCreateSRLTable_primary_cstore";
		String createTblQuery = SQLQueryAPI.getSQLString(query, new Object[][] {{"TABNAME",tableName}},true);
		SQLQueryAPI.executeUpdate(createTblQuery, adpt);
		LOGGER.log(Level.INFO, "SRL empty table created :: {0}", new Object[] {tableName});
	}

	@Override
	public Integer generateSRLData() throws Exception 
	{
		// Global switch checked before any work; returning 0 reports no enumerated rows.
		if (Boolean.parseBoolean(ZDBGlobalSettings.get("srl.vw.process.stop", "false"))) {

			return 0;
		}

		
		Integer enumRowCount = 0;
		request.setAttribute("IS_PREGEN_REQUEST", true);
		// Default batch size is 20 distinct-value subqueries per UNION query.
		Integer maxUnionQueryCount  = Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.max.union.query.count","20"));

		try {
			Iterator it = objIdColIdMap.entrySet().iterator();
			// Eligibility is rechecked before each object, so a user who loses SRL access mid-run
			// stops the loop with the rows counted so far.
			while (it.hasNext() && ZDBSRLUtil.isSRLAllowedForUser(zuid)) 
			{
				HashMap.Entry pair = (HashMap.Entry) it.next();
				Long objId = (Long) pair.getKey();
				
				Long tableStartTime = System.currentTimeMillis();
				// Renewing the per-database lock expiry for every object keeps a long run from
				// outliving the lock; the default is 3600 seconds.
				RedisAPI.expire(RedisConstants.GENERAL, "SRL_PROCESS_THREAD_LOCK_"+dbId, Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.dbid.lock.time", "3600")));
				
				boolean isError = false;
				
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				Long tabId = vc.getTableId();
				Long objIdModTime = objIdDataModTime.get(objId);
				// On a resumed run, an object already written to this same temp table only adds
				// its recorded count and is not queried again.
				if(isAlreadyInProcessingState && objIdTempTableMap.containsKey(objId) && objIdTempTableMap.get(objId).equals(tableName))
				{
					enumRowCount += objIdEnumCountMap.get(objId);
					continue;
				}
				Integer objStartCount = enumRowCount;
				// Objects whose data has not changed since the last SRL table was built reuse
				// their rows from origTableName instead of being queried.
				if (objIdModTime <= lastSRLTabCreatedTime && tempTableNeeded) {
					if(!srlTableSelfUpdate)
					{
						String sql = SQLQueryAPI.getSQLString("ZDBSRLInsertIntoTempTableFromOriginal",new Object[][] {{"TEMPTABNAME",tableName},{"ORIGTABNAME",origTableName},{"TABLEID",tabId}});
						// Copies through the app database unless data is kept in the engine; if
						// SRL is no longer allowed, nothing is copied and this object's count is
						// 0.
						if (ZDBSRLUtil.isSRLAllowedForUser(zuid) && !storeSRLDataInAdvEngine) 
						{
							enumRowCount += SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
						}
						else if(ZDBSRLUtil.isSRLAllowedForUser(zuid))
						{
							enumRowCount += SQLQueryAPI.executeUpdate(sql,adpt);
						}
						// Copied into a final local for the callback; only this object's rows.
						Integer enumCount = enumRowCount - objStartCount;
						ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
							@Override
							public boolean executeCode(Object callBackData) throws Exception 
							{
								updateSRLAuditDetails(objId, false, objIdModTime, tableStartTime,tempTable,enumCount);
								return true;
							}
						}, null);
					}
					ZDBGeneralUtil.sleepFor(50);
					continue;
				}				

				ArrayList<Long> dimColIdsUsedInQuery = new ArrayList<>();
				HashMap<Long, Object[]> dimColMeta = new HashMap<>();				

				// A fresh CSV per object, named with the current millis, is opened in append mode
				// and deleted in the finally block below.
				String fileName = ZohoDBConversion.getFilePathToStoreInAppServer() + File.separator+ "SRL_" +"ADV_ENGINE_"+ dbId + "_" + System.currentTimeMillis() + ".csv";

				FileWriter fileWriter = new FileWriter(fileName, true);
				BufferedWriter bw = new BufferedWriter(fileWriter);
				try
				{	
					LOGGER.log(Level.INFO,"SRL generation started for objid {0}",new Object[] {objId});
					// Stopping between objects returns 0 rather than the running total; the
					// finally block still closes and deletes the file.
					if (Boolean.parseBoolean(ZDBGlobalSettings.get("srl.vw.process.stop.between.objects", "false"))) 
					{

						return 0;
					}

					ArrayList<Long> colIdsWithData = new ArrayList<>();
					ArrayList<Long> colList = (ArrayList< Long>) pair.getValue();	

					String tableNameFromObj = objIdTabNameMap.get(objId);

					// colIdDefnMap maps each requested column id to its SQL expression, which the
					// generated queries select from.
					SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, true, false,request, colList);
					HashMap<Long, String> colIdDefnMap = qc.getColIdDefnMap();

					int counter = 0;

					StringBuilder sb = new StringBuilder();
					if(storeSRLDataInAdvEngine)
					{
						sb.append("insert into " + tableName + " "); 
					}
					StringBuilder sbMea=new StringBuilder();
					sbMea.append("select");

					Iterator itCol = colIdDefnMap.entrySet().iterator();
					// queryHit is reset for every column, so after the loop it reflects only
					// whether the last column triggered a batch.
					boolean queryHit = false, isDimPresent= false;
					while (itCol.hasNext()) 
					{
						boolean isDate = false;
						queryHit = false;  
						HashMap.Entry pair1 = (HashMap.Entry) itCol.next();
						Long colId = (Long) pair1.getKey();

						Object[] viewColArr = vc.getViewColDetByColId(colId);
						// Index 6 of the view column details holds the data type; both date
						// variants are enumerated by year.
						if(((String) viewColArr[6]).equals("DATE") || ((String) viewColArr[6]).equals("DATE_AS_DATE")) 
						{	
							isDate = true;
						}

						Integer colType = colIdColTypeMap.get(colId);
						String colDefn = (String) pair1.getValue();	
						
						// Dates and dimension-or-both columns each add one subquery; only non-date
						// ones go into dimColIdsUsedInQuery, so a date column with no values is
						// never queued for sampling.
						if(isDate || colType.longValue() == ZDBSRLConstants.DIMENSION.longValue() || colType.longValue() == ZDBSRLConstants.BOTH.longValue())
						{
							isDimPresent = true;
							counter++; 
							String col = colDefn;              
							if(isDate)
							{
								col = " YEAR(" + colDefn  + ") ";  
							} 
							else 
							{
								dimColIdsUsedInQuery.add(colId);
							}
							
							// Each subquery returns distinct values as text with the column and
							// table ids, but only when the column has fewer distinct values than
							// the user's enum limit and its longest value is under the item-length
							// limit; otherwise it yields no rows.
							String query = " select distinct cast(" + col + " as char) ," + colId + " ," + tabId + " from " + tableNameFromObj + 
									" where (select count(distinct " +col + " ) from " + tableNameFromObj + " )< " + ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid) +
									" and (select max(length("+col+")) from "+ tableNameFromObj+" )<"+ ZDBSRLUtil.getSRLEnumItemMaxLengthForUser(zuid);

							// The default variant computes the counts once in a derived table and
							// adds disCount and rowCount as columns four and five, which
							// hitAndPopulateDataFromAdvEngine stores as column metadata.
							if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.optimized.adv.engine.query", "true"))) {

								query = " select distinct cast(" + col + " as char) ," + colId + " ," + tabId + ", temp.disCount ,temp.rowCount  from " + tableNameFromObj + 
										", (select count(distinct " +col + " ) disCount , count("+col+") rowCount, max(length("+col+")) maxColLength" + " from " + tableNameFromObj + 
										" ) as temp where temp.disCount < " + ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid) +
										" and temp.maxColLength  <"+ ZDBSRLUtil.getSRLEnumItemMaxLengthForUser(zuid) ;
							}
							if(storeSRLDataInAdvEngine)
							{
								query = adpt.getConvertedSql(query);
							}

							sb.append(query);
							
							// Subqueries are joined with UNION until counter reaches
							// maxUnionQueryCount; with 20, the twentieth is appended without UNION
							// and the batch runs, then the builder and counter start again.
							if(counter<maxUnionQueryCount)
							{
								sb.append(" UNION ");   
							}
							else
							{
								queryHit = true;
								Object[] result = hitAndPopulateDataFromAdvEngine(objId, sb.toString(), colIdsWithData, bw,dimColIdsUsedInQuery,dimColMeta,tabId);

								enumRowCount += ((Integer) result[0]); 
								isError = (isError)?isError:(Boolean) result[1];						
								sb = new StringBuilder();
								if(storeSRLDataInAdvEngine)
								{
									sb.append("insert into " + tableName + " "); 
								}

								counter = 0;
								// Cleared so the tail flush after the loop runs only if later
								// columns append more subqueries.
								isDimPresent = false;
							}
						}

						if(colType.longValue() == ZDBSRLConstants.MEASURE.longValue() || colType.longValue() == ZDBSRLConstants.BOTH.longValue()) 
						{  

							// Non-date measures get plain MIN_/MAX_ aliases; dates are cast to
							// datetime so the handler reads them as timestamps.
							if(!((String)viewColArr[6]).equals("DATE") &&  !((String)viewColArr[6]).equals("DATE_AS_DATE")) 
							{
								sbMea.append(" min(" + colDefn + ") AS 'MIN_" + colId + "' , "+" max(" + colDefn + ") AS 'MAX_" + colId + "' ,");
							}  
							else
							{
								sbMea.append(" cast(min(" + colDefn + ") as datetime) AS 'MIN_" + colId + "' , "+"cast(max(" + colDefn + ") as datetime) AS 'MAX_" + colId +"' ,");
							}
						}
					}                    

					HashMap<Long, Object[]> minMaxVals = new HashMap<>();
					HashMap<Long, Object[]> dateMinMaxVals = new HashMap<>();

					// Runs only when some measure column added aggregates; the trailing comma is
					// then dropped and the from clause appended.
					if(!sbMea.toString().equals("select")){

						sbMea.deleteCharAt(sbMea.length()-1).append(" from " + tableNameFromObj);

						long maxTime = Long.parseLong(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150"));

						try 
						{ 
							resetVWReqAdapterAttr(request);
							ColDBQueryAPI.getResultObject(new Object[] { sbMea.toString() }, new QueryDataFetcher(dbId, objId, 8,request) 
							{
								@Override
								public Object[] fetchData(Object[] args, Adapter adpt) throws Exception 
								{
									SQLQueryAPI.executeQuery(sbMea.toString(), new SQLQueryAPI.ResultSetHandler() 
									{
										@Override
										public Object handleResult(ResultSet rs, Object context) throws Exception 
										{
											ResultSetMetaData rsmd = rs.getMetaData();
											int count = rsmd.getColumnCount();
											boolean isMin = false;
											// Aggregates without grouping give one row, so a
											// single next() positions on it.
											rs.next();

											for(int i = 1 ; i<= count ; i++) 
											{
												String colName = rsmd.getColumnName(i);
												if(colName.startsWith("MIN_"))
												{
													isMin = true;
												}
												else
												{
													isMin = false;
												}

												// Both prefixes are four characters long, so MAX_123
												// yields column id 123.
												Long colId = Long.parseLong(colName.substring(4, colName.length()));     
												int sqlType = rsmd.getColumnType(i);

												if(sqlType==Types.DATE || sqlType == Types.TIMESTAMP || sqlType == Types.TIME || sqlType == Types.TIMESTAMP_WITH_TIMEZONE)
												{	
													Timestamp val = rs.getTimestamp(i);

													// The first alias seen for a column sets both slots;
													// since each column's MIN_ alias precedes its MAX_,
													// the entry ends as {min, max}.
													if(dateMinMaxVals.get(colId) == null)
													{
														Object objArr[] = {val,val};
														dateMinMaxVals.put(colId, objArr);
													}
													else
													{
														if(isMin)
														{
															dateMinMaxVals.get(colId)[0] = val;
														}
														else
														{
															dateMinMaxVals.get(colId)[1] = val;
														}
													}
												}
												else
												{	
													Object val = rs.getObject(i);

													if(minMaxVals.get(colId) == null)
													{
														Object objArr[] = {val,val};
														minMaxVals.put(colId, objArr);
													}
													else
													{
														if(isMin)
														{
															minMaxVals.get(colId)[0] = val;
														}
														else
														{
															minMaxVals.get(colId)[1] = val;
														}
													}
												}
											}
											return true;
										}
									}, null, adpt);
									return null;
								}

							}, new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objId)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime, ZDBSRLDataUpdationTask.class.getName()), 0, maxTime);

						}
						catch(Exception e)
						{
							// SQL state 08S01 is logged as a killed query; either way the failure
							// is only logged and does not set isError.
							if(e instanceof ZDBSQLException && "08S01".equals(((ZDBSQLException)e).getSQLState()))
							{
								LOGGER.log(Level.SEVERE, "SRL query killed for ColStore min max query::" + sbMea.toString() + " for OBJID:: " + objId+" due to the error::", e);
							}
							else
							{
								LOGGER.log(Level.SEVERE, "SRL not calulated in ColStore min max query::" + sbMea.toString() + " for OBJID:: " + objId	+" due to the error::", e);
							}

						}  
					}
					// Runs the last partial batch; deleting from length-7 to length-1 strips "
					// UNION" from the trailing " UNION " and keeps its final space.
					if(!queryHit && isDimPresent)
					{
						if(sb.length()>0)
						{
							sb.delete(sb.length()-7, sb.length()-1);
							Object[] result = hitAndPopulateDataFromAdvEngine(objId, sb.toString(), colIdsWithData, bw,dimColIdsUsedInQuery,dimColMeta,tabId);
							enumRowCount += ((Integer) result[0]); 
							isError = (isError)?isError:(Boolean) result[1];
							queryHit = false;
						}
					}

					// Bulk-loads this object's CSV into the SRL table; in engine mode the batches
					// already inserted the rows.
					if(ZDBSRLUtil.isSRLAllowedForUser(zuid) && !storeSRLDataInAdvEngine)  
					{
						enumRowCount += loadDataIntoSRLTable(fileName,tabId);
					}

					final boolean isErrorFinal = isError;
					Integer enumCount = enumRowCount - objStartCount;
					ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
						
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							
							updateDateColMeta(dateMinMaxVals,dbId);
							updateMeasureColMeta(minMaxVals, dbId);
							
							// Needed flags and the audit row are written only when no batch
							// failed, while min/max metadata is saved regardless.
							if(!isErrorFinal) 
							{
								
								// With checkAllColumns, columns that produced values are flagged
								// as needed for SRL.
								if(checkAllColumns && !colIdsWithData.isEmpty()) 
								{
									String sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateIfSRLNeededFlag", 
											new Object[][] {{"COLIDS",colIdsWithData.toArray()},{"ISNEEDEDFORSRL",true}});
									SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
								}
								
								String sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateSRLNeededFlagVW", 
										new Object[][] {{"OBJID",objId}});		
								
								// When some columns produced values, the template restricted to
								// those ids replaces the object-wide one.
								if(!colIdsWithData.isEmpty()) 
								{
									sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateSRLNeededFlagVWWithCols", 
										new Object[][] {{"OBJID",objId},{"COLIDS",colIdsWithData.toArray()}});	
								}
															
								SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
								updateSRLAuditDetails(objId, isErrorFinal, objIdModTime, tableStartTime,tempTable,enumCount);
							}						
							
							return true;
						}
					}, null);

					// An id in colIdsWithData has a dimColMeta entry when its batch returned the
					// count columns. vals holds {rowCount, distinctCount}; 500 rows with 500
					// distinct values count as unique.
					for(Long colId:colIdsWithData)
					{
						Object[] vals = dimColMeta.get(colId);
						if(vals == null)
						{
							continue;
						}
						Long rowCount = (Long)vals[0];
						Long distinctCount = (Long)vals[1];
						Boolean isUnique = distinctCount.equals(rowCount);
						insertIsUniqueMetaForCol(colId,objId,isUnique,rowCount,distinctCount);
					}

				}
				catch (Exception e) 
				{
					// A failure for one object is logged and the loop moves on to the next object.
					LOGGER.log(Level.SEVERE, "Exception while computing srl data for advanced engine for DBID::" + dbId +" in OBJID::"+objId, e);
					isError = true;
				}
				finally
				{
					try {
						if(bw!=null) {
							bw.close();
						}
						if(fileWriter!=null) {
							fileWriter.close();
						}
					} 
					catch (Exception e) 
					{
						LOGGER.log(Level.SEVERE, "Exception while closing the file writer stream", e);
						// A close failure is rethrown past the delete below and reaches the outer
						// catch, which rethrows it again.
						throw e;
					} 
					new File(fileName).delete();
				}
				
				ZDBGeneralUtil.sleepFor(50);
			}
		}
		catch (Exception e) {

			// Errors outside the per-object handler, such as a config lookup or writer creation,
			// are logged and rethrown.
			LOGGER.log(Level.SEVERE, "Exception while computing srl data for advanced engine for DBID::" + dbId, e);
			throw e;

		} 

		return enumRowCount;
	}    


	/**
	 * Runs one UNION batch and returns {rows inserted, error flag}. In engine mode the batch is an
	 * insert-select and the count is its update count; otherwise rows are streamed into bw and the
	 * count stays 0, because the later CSV load counts them.
	 */
	public Object[] hitAndPopulateDataFromAdvEngine(Long objId,String query,ArrayList<Long> colIdsWithData, BufferedWriter bw, ArrayList<Long> dimColIdsUsedInQuery,HashMap<Long, Object[]> colMeta,Long tableId) throws Exception 
	{
		resetVWReqAdapterAttr(request);
		Integer enumRowCount = 0;
		boolean isError = false;
		Long maxTime =  Long.parseLong(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150"));

		try 
		{
			if(storeSRLDataInAdvEngine) {

				ColDBResultObject resultObject = ColDBQueryAPI.getResultObject(new Object[]{query}, new QueryDataFetcher(dbId, objId,8,request) 
				{
					@Override
					public Object[] fetchData(Object[] args, Adapter adpt) throws Exception 
					{
						int rowCount = SQLQueryAPI.executeUpdate(query, adpt);

						return new Object[] {rowCount};
					}
				}, new RptSQLAdapter(dbId, true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."),maxTime,ZDBSRLDataUpdationTask.class.getName()),0, maxTime);

				enumRowCount = (Integer)((Object[])resultObject.getResultDataObject())[0];	
			}
			else 
			{
				ColDBQueryAPI.getResultObject(new Object[]{query}, new QueryDataFetcher(dbId, objId,8,request) 
				{
					@Override
					public Object[] fetchData(Object[] args, Adapter adpt) throws Exception 
					{
						SQLQueryAPI.executeQueryAndStreamResultWithTimeout(query, new SQLQueryAPI.ResultSetHandler() {
							@Override
							public Object handleResult(ResultSet rs, Object context) throws Exception {
								int count = 0;

								while (rs.next()) {
									String uniqueVal = rs.getString(1);
									Long colId = rs.getLong(2);
									Long tableId = rs.getLong(3);
									// Five columns mean the optimized query ran, so counts are
									// available for colMeta.
									boolean hasCounts = rs.getMetaData().getColumnCount() >= 5;
									Long disCount = hasCounts ? Long.valueOf(rs.getLong(4)) : null;
									Long rowCount = hasCounts ? Long.valueOf(rs.getLong(5)) : null;
									// colIdsWithData is shared across batches and kept free of
									// duplicates.
									if(!colIdsWithData.contains(colId))
									{
										colIdsWithData.add(colId);
									}
									if(hasCounts)
									{
										colMeta.put(colId, new Object[] {rowCount,disCount});
									}
									// Each CSV row holds the quoted, escaped value, then the
									// column id, table id and startTime.
									bw.append("\"" + EscapeUtil.escSplCharsAsSQL(uniqueVal) + "\"");
									bw.append(",");
									bw.append(colId.toString());
									bw.append(",");
									bw.append(tableId.toString());
									bw.append(",");
									bw.append(startTime.toString());
									bw.append("\r\n");									
									// Flushes roughly every thousand rows; the flush after
									// streaming writes out the remainder.
									if (count++ > 1000) {
										bw.flush();
										count = 0;
									}
								}
								return true;
							}
						}, null, adpt,maxTime.intValue());

						bw.flush();
						return null;
					}        	  
				}, new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objId)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime, ZDBSRLDataUpdationTask.class.getName()), 0, maxTime);
			}

			// Dimension columns in the list that have produced no values so far are queued for
			// sampling with isUnique false; the list carries over between batches, so a column may
			// be put again under the same key.
			dimColIdsUsedInQuery.removeAll(colIdsWithData);

			for(Long colId:dimColIdsUsedInQuery)
			{
				colIdsToBeQueried.put(colId, new Object[] {false,objId,objIdTabNameMap.get(objId),colIdColNameMap.get(colId),tableId});
			}
		}
		catch (Exception e) 
		{
			// On any failure the batch counts 0 rows and reports an error, which blocks the flag
			// and audit updates for the object.
			if(e instanceof ZDBSQLException && "08S01".equals(((ZDBSQLException)e).getSQLState()))
			{
				LOGGER.log(Level.SEVERE, "SRL query killed for ColStore::"+query+" for OBJID:: " + objId+" due to the error::", e);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "SRL not calulated in ColStore for the query::"+query+" for OBJID:: " + objId	+" due to the error::", e);
			}
			isError = true;
		}

		return new Object[] {enumRowCount,isError};
	}

	@Override
	public Integer generateSamplesForNonEnumData() throws Exception 
	{

		// Sampling runs only when enum calculation by querying the database is allowed; otherwise
		// no rows are added.
		if(!ZDBSRLUtil.allowEnumCalcByQueryingDB()) 
		{
			return 0;
		}

		Integer enumCount = 0;
		// All queued columns share one CSV, which is loaded once after the loop.
		String fileName = ZohoDBConversion.getFilePathToStoreInAppServer() + File.separator+ "SRL_" +"ADV_ENGINE_"+ dbId + "_" + System.currentTimeMillis() + ".csv";

		FileWriter fileWriter = new FileWriter(fileName, true);
		BufferedWriter bw = new BufferedWriter(fileWriter);
		try 
		{
			Iterator it = colIdsToBeQueried.entrySet().iterator();

			while(it.hasNext()) 
			{
				HashMap.Entry pair = (HashMap.Entry) it.next();
				Long colId = (Long)pair.getKey();
				Object[] meta = (Object[])pair.getValue();
				Boolean isUnique = (Boolean)meta[0];
				Long objId = (Long)meta[1];
				String tableName = (String)meta[2];
				String colName = (String)meta[3];
				Long tabId = (Long)meta[4];
				boolean queryData = true;

				// Count and distinct count decide uniqueness: equal and non-zero means unique, for
				// example 500 and 500; a count of 0 marks the column non-unique and skips
				// sampling.
				String sql = SQLQueryAPI.getSQLString("ZDBGetCountDistinctCountForColumn", new Object[][] {{"COLNAME",colName},{"TABLENAME",tableName}});
				Object[] res = SQLQueryAPI.getFirstResultAsArray(sql,adpt);
				Long count = (Long)res[0];
				Long distinctCount = (Long)res[1];

				if(count == 0 || !count.equals(distinctCount)) 
				{
					isUnique = false;
					if(count==0)
					{
						queryData = false;
					}
				}
				else
				{
					isUnique = true;
				}
				insertIsUniqueMetaForCol(colId,objId,isUnique,count,distinctCount);

				if(queryData) 
				{
					resetVWReqAdapterAttr(request);

					// The sample query's threshold is the user's enum size limit; its rows carry
					// value, column id and table id, with no start time, unlike the enumeration
					// CSV.
					String queryStr = (isVW) ? "ZDBStreamRandomSamplesForSRLVW"  : "ZDBStreamRandomSamplesForSRLCStore";
					String query = SQLQueryAPI.getSQLString(queryStr, new Object[][] {{"COLNAME",colName},{"TABLENAME",tableName},{"SRLTABNAME",this.tableName},{"COLID",colId},{"TABID",tabId},{"THRESHOLD",ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid)}});
					ColDBQueryAPI.getResultObject(new Object[]{query}, new QueryDataFetcher(dbId, objId,8,request) 
					{
						@Override
						public Object[] fetchData(Object[] args, Adapter adpt) throws Exception 
						{
							SQLQueryAPI.executeQueryAndStreamResult(query, new SQLQueryAPI.ResultSetHandler() 
							{

								@Override
								public Object handleResult(ResultSet rs, Object context) throws Exception 
								{
									int count = 0;
									while (rs.next()) 
									{
										String uniqueVal = rs.getString(1);
										Long colId = rs.getLong(2);
										Long tableId = rs.getLong(3);

										bw.append("\"" + EscapeUtil.escSplCharsAsSQL(uniqueVal) + "\"");
										bw.append(",");
										bw.append(colId.toString());
										bw.append(",");
										bw.append(tableId.toString());
										bw.append("\r\n");

										// Flushes about every thousand rows; the flush after
										// streaming writes out the rest.
										if (count++ >= 1000) 
										{
											bw.flush();
											count = 0;
										}
									}
									return true;
								}
							}, null, adpt);

							bw.flush();
							return null;
						}        	  
					}, new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objId)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName()),0, maxTime.intValue());

				}

			}
			// Loads the combined sample file in a new transaction that suspends any current one.
			if(ZDBSRLUtil.isSRLAllowedForUser(zuid) && !storeSRLDataInAdvEngine) 
			{
				String loadDataQuery = SQLQueryAPI.getSQLString("ZDBSRLLoadDataQuery", new Object[][] {{"FILEPATH",fileName},{"TABNAME",this.tableName}},true);

				enumCount += SQLQueryAPI.executeUpdate(loadDataQuery, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			}
		}
		catch (Exception e) 
		{
			// Errors are logged but not rethrown, so the method returns what was loaded, which is
			// 0 if the load did not run.
			LOGGER.log(Level.SEVERE, "Exception while generating samples for lookup detector DBID::" + dbId, e);
		}
		finally
		{
			try {
				if(bw!=null) 
				{
					bw.close();
				}
				if(fileWriter!=null) 
				{
					fileWriter.close();
				}
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE, "Exception while closing the file writer stream", e);
				// A close failure is rethrown before the delete, so the file is left in place in
				// that case.
				throw e;
			} 
			new File(fileName).delete();
		}
		return enumCount;
	}
}
