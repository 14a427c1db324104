/*
 * Builds, for one HTTP request, the JSON that lists the columns and operations a chart can be
 * drilled into next. The constructor loads the chart config either from a cache entry keyed by
 * DAOKEY or by parsing the request through a DrillDownModel. It then works out suggested
 * label-axis and colour-axis drill paths, chooses the row being drilled, and grows the set of
 * already-drilled keys. GetDBDetailsAsJSON walks the allowed tables and calls back visitColumn,
 * which filters columns and operations against drillKeySet and the path key lists.
 * markSuggestedDrillCols then ranks the columns on the suggested path, and getTableColJson returns
 * the result.
 */
package com.adventnet.zoho.za.drilldown;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.DynDrill.ZADynDrillColUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.GetDBDetailsAsJSON;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrillFieldsHandler implements DrillDownConstants, GetDBDetailsAsJSON.ColumnVisitor
{
	/**
	 * The final result, assigned only at the end of the constructor, with the table and column
	 * details wrapped under "base".
	 */
	JSONObject tableColJson = null;
	/**
	 * Set only when the config is not found in the cache; stays null for cached requests.
	 */
	DrillDownModel dm = null;
	/**
	 * Working chart config that the constructor edits (dummy criteria rows, deleted category row);
	 * for cached requests it is a clone of the cached object.
	 */
	DataObject data;
	DataObject base;
	DrillDownInfo ddinfo = null;
	ChartContext ctx = null;
	/**
	 * Keys of columns already drilled on, seeded from the cache entry or the model; visitColumn
	 * drops any column or date operation whose key is here.
	 */
	Set<String> drillKeySet = new HashSet<String>();
	/**
	 * Taken from ctx; it maps table ids to table details and is passed to the JSON builder.
	 */
	ZRGraphModel graphModel = null; 
	static final Logger LOGGER = Logger.getLogger(DrillFieldsHandler.class.getName()); 
	public DrillFieldsHandler(HttpServletRequest httpServletrequest) throws Exception
	{
		long start1 = System.currentTimeMillis();
		long start = System.currentTimeMillis();
		LOGGER.log(Level.FINER, " Start of getting Dao From Cache or XML= ");
		ZDBRequest req = new ZDBRequestHttpImpl(httpServletrequest) ;
		System.currentTimeMillis();
		String daoKey = req.getParam("DAOKEY", null);
		Long objID = req.getOptionalLongParam("OBJID");
		List<List> lbldefDrillDet = null ;
		List<List> clrdefDrillDet = null ;
		List<String> lbldrillcheckList = null ;
		List<String> clrdrillcheckList = null ;
		Boolean clrdrilled = false;
		Row basexyCatRow = null, baseclrRow = null;
		
		HashMap<String,Object> drillColDet = new HashMap<String,Object>() ;
		// The cache entry is an array: index 0 is the config, index 1 an optional map holding
		// AxisPath, ClrPath and clrdrilled, and index 2 an optional set of drill keys.
		if(ZDBCacheAPI.getDao(daoKey)!=null) 
		{
			Object[] val = ZDBCacheAPI.getDao(daoKey);
			data = (DataObject) ((DataObject)val[0]).clone() ;
			if(val[1]!=null)
			{
				drillColDet = (HashMap) ((HashMap) val[1]).clone() ;
				// If either path is missing, both are rebuilt: the base category and colour rows
				// come from the saved analysis config for OBJID, and the paths are computed
				// further down once ctx exists.
				if(drillColDet.get("AxisPath")==null || drillColDet.get("ClrPath")==null)
				{
					AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objID, req);
					DataObject analysisdao = avc.getAnalysisDO(req) ; 
					Map<Integer,Row> basevtMap = DrillDownUtil.getViewTypeVsDrillColMap(analysisdao);
					basexyCatRow = DrillDownUtil.getXYCatRow(analysisdao, basevtMap);
					baseclrRow = basevtMap.get(ZAConstants.COLORAXIS);
				}
				else
				{
					lbldefDrillDet = (List) drillColDet.get("AxisPath");
					clrdefDrillDet = (List) drillColDet.get("ClrPath");
				}
				clrdrilled = (Boolean) drillColDet.get("clrdrilled");					
			}
			if(val[2] != null)
			{
				drillKeySet.addAll((Set<String>) val[2]);
			}
		}
		else
		{
			// Uncached path: the paths are built against the model's base context, not against the
			// drill-down config in data.
			base = ZADOParser.getDOfromRequest(req) ;
			dm = new DrillDownModel(req,base) ;
			data = dm.getDrillDownConfig(false);
			drillKeySet = dm.getDrillKeySet();
			ChartContext basectx = dm.basectx;
			Map<Integer,Row> basevtMap = DrillDownUtil.getViewTypeVsDrillColMap(basectx.getZAConfig());
			basexyCatRow = DrillDownUtil.getXYCatRow(basectx.getZAConfig(), basevtMap);
			baseclrRow = basevtMap.get(ZAConstants.COLORAXIS);
			lbldefDrillDet = constructsuggestedDrillCols(basexyCatRow,basectx);
			clrdefDrillDet = constructsuggestedDrillCols(baseclrRow,basectx);
			clrdrilled = dm.colourdrillApplied;
		}
		LOGGER.log(Level.FINER, " Start of getting Dao From Cache or XML= " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		LOGGER.log(Level.FINER, " Start of appending Dummy Criteria and def Drill Path "  );
		ctx = new ChartContext(req,data) ;
		// Only fills paths not already supplied; a null base row yields an empty list.
		lbldefDrillDet = lbldefDrillDet == null ? constructsuggestedDrillCols(basexyCatRow, ctx) :lbldefDrillDet ;
		clrdefDrillDet = clrdefDrillDet == null ? constructsuggestedDrillCols(baseclrRow, ctx) : clrdefDrillDet;
		// Turns each path into "columnId+operation" keys, so a path of n hops gives n+1 keys.
		lbldrillcheckList = convertdrillpathList(lbldefDrillDet);
		clrdrillcheckList = convertdrillpathList(clrdefDrillDet);
		
		LOGGER.log(Level.FINER, " Creating DAO = " + (System.currentTimeMillis() - start));
		Set<Long> tableIds = ctx.involvedTableIds();
		LOGGER.log(Level.FINER, " Creating DAO and getting Involved Tables= " + (System.currentTimeMillis() - start));
		Iterator iterator = tableIds.iterator();
		JSONArray tableObjIds = new JSONArray();
		graphModel = ctx.getGraphModel();
		// Collects element 3 of each involved table's details, as a string, for
		// "involvedTableObjIds".
		while(iterator.hasNext())
		{
			Long tblId = (Long) iterator.next();
			tableObjIds.put(((Long)graphModel.getTabDetById(tblId)[3]).toString());
		}
		LOGGER.log(Level.FINER,  " Time Taken Inv Tables = " + (System.currentTimeMillis() - start ));
		String clickType = req.getParam("CLICKTYPE") ;
		Map<Integer,Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(data);
		LOGGER.log(Level.FINER,  " Time Taken vtMap = " + (System.currentTimeMillis() - start ));
		Row xyCatRow = DrillDownUtil.getXYCatRow(data,vtMap);
		Row clrRow = vtMap.get(ZAConstants.COLORAXIS);
		// A CHARTCLICK drills on the colour row when the chart has one; every other click type,
		// and a chart with no colour row, drills on the category row.
		Row drillRow = clickType.equals("CHARTCLICK") ? clrRow != null ? clrRow : xyCatRow : xyCatRow ;
		String drillRowColId = ((Long)drillRow.get("COLUMN_ID")).toString()+drillRow.get("OPERATION");
		// Empty when there is no category row, so the contains checks on it below never match.
		String xyRowColId = xyCatRow !=null ? ((Long)xyCatRow.get("COLUMN_ID")).toString()+xyCatRow.get("OPERATION") : "";
		List<String> drillpathCols = new ArrayList<String>();
		List<List> defDrillDet = new ArrayList<List>();
		List<String> suggdrillcheckList = new ArrayList<String>();
		// A copy, so the addAll below leaves clrdefDrillDet (which may be the cached colour path) as
		// it was.
		List<List> clrNLblDrillDet = new ArrayList<List>(clrdefDrillDet);
		// Colour-row branch: the drill path comes from the colour keys, or from the label keys
		// when the colour path is empty.
		if(drillRow==clrRow)
		{
			
			drillpathCols = !clrdrillcheckList.isEmpty() ? clrdrillcheckList : lbldrillcheckList;
			clrNLblDrillDet.addAll(lbldefDrillDet);
			// The suggestion is the colour path followed by the label path, or the label path
			// alone when the colour path is empty.
			defDrillDet = clrdefDrillDet.isEmpty() ? lbldefDrillDet : clrNLblDrillDet ;
			// The drill row is marked as drilled here when a colour path exists or no label path
			// exists; otherwise only under the condition below.
			if(!clrdrillcheckList.isEmpty() || lbldrillcheckList.isEmpty())
			{
				drillKeySet.add(DrillDownUtil.generateKey(drillRow));
			}	
			else
			{
				// When the category column lies on the label path, the suggestion keeps the path
				// entries from its position to the end. The key list has one more element than the
				// path, so its size minus one is the path length.
				defDrillDet = lbldrillcheckList.contains(xyRowColId) ? lbldefDrillDet.subList(lbldrillcheckList.indexOf(xyRowColId), lbldrillcheckList.size()-1) : defDrillDet;
				if((xyCatRow != null && clrRow !=null && !xyCatRow.equals(clrRow) && !drillpathCols.contains(drillRowColId)) || clrRow.equals(xyCatRow))
				{ 
					drillKeySet.add(DrillDownUtil.generateKey(drillRow));
				}	
			}	
		}
		else
		{
			// Category-row branch: the drill row is always marked as drilled.
			drillKeySet.add(DrillDownUtil.generateKey(drillRow));
			if(!clrdrilled)
			{
				if(!lbldrillcheckList.isEmpty())
				{
					drillpathCols = lbldrillcheckList;
					defDrillDet = lbldrillcheckList.contains(xyRowColId) ? lbldefDrillDet.subList(lbldrillcheckList.indexOf(xyRowColId), lbldrillcheckList.size()-1) : defDrillDet;
				}
			}
			else
			{
				// After a colour drill, whichever key list holds the drill row's key supplies both
				// the drill path and the suggestion, with the colour list checked first; if
				// neither holds it, both stay empty.
				drillpathCols = clrdrillcheckList.contains(drillRowColId) ? clrdrillcheckList : lbldrillcheckList.contains(drillRowColId) ? lbldrillcheckList : drillpathCols ;
				defDrillDet = clrdrillcheckList.contains(drillRowColId) ? clrdefDrillDet.subList(clrdrillcheckList.indexOf(drillRowColId), clrdrillcheckList.size()-1) : lbldrillcheckList.contains(drillRowColId) ? lbldefDrillDet.subList(lbldrillcheckList.indexOf(drillRowColId), lbldrillcheckList.size()-1) : defDrillDet ;
			}
		}
		// visitColumn uses these keys to tell suggested operations apart from the others.
		suggdrillcheckList = convertdrillpathList(defDrillDet);
		LOGGER.log(Level.FINER,  " Time Taken For  def Drill Path= " + (System.currentTimeMillis() - start ));
		DrillDownUtil.appendDummyDrillCritRows(data,vtMap, clickType,ctx);
		// With both axes present, the category row is removed and the colour row takes its field
		// 7, the value constructsuggestedDrillCols compares with "COLORAXIS". Any dependent geo
		// row of the category row is deleted too.
		if(clrRow != null && xyCatRow !=null )
		{
			data.deleteRow(xyCatRow);
			clrRow.set(7, xyCatRow.get(7));
			DrillDownModel.deleteDepGeoRowIfExists(xyCatRow, ctx, data);
			data.updateRow(clrRow);
		}
		LOGGER.log(Level.FINER,  " Time Taken For  appending Dummy Criteria and def Drill Path= " + (System.currentTimeMillis() - start ));
		start = System.currentTimeMillis();
		
		LOGGER.log(Level.FINER,  " Time Taken For Final JSON Creation Started  ");
		JSONObject json = getTableDetJSON(data,req,drillRow,drillpathCols,tableIds,suggdrillcheckList);
		// Must follow getTableDetJSON, since it reads the "colDet" and "drillColCount" entries
		// that call produced.
		markSuggestedDrillCols(defDrillDet,json);
		json.put("involvedTableObjIds",tableObjIds);
		JSOND3 d3= new JSOND3(); 
		d3.attr("base", json);
		tableColJson = d3.getRoot();		
		LOGGER.log(Level.FINER,  " Time Taken For Final JSON Creation  "+ (System.currentTimeMillis() - start ));
		LOGGER.log(Level.FINER, "Time Taken For Dynamic Drill JSON Processing = "+(System.currentTimeMillis() - start1)) ;	
	}
	
	/**
	 * Returns an empty set when dynamic drill is disabled and null when the util returns none.
	 * visitColumn treats null as no restriction, while any set, even an empty one, limits columns
	 * to those on the drill path or in the set.
	 */
	public static Set<Long> getAllowedDrillColListForUsr(ZDBRequest req) throws Exception
	{
		Set<Long> alloweddynDrillCols = new HashSet<Long>();
		if(ZADynDrillUtil.isDynDrillEnabled(req))
		{
			Object[] sharedColsresult = ZADynDrillColUtil.getDynDrillColsToBeShown(req);
			alloweddynDrillCols = sharedColsresult[0] == null ? null : (Set <Long>) sharedColsresult[0];
		}
		return alloweddynDrillCols;
	}
	
	/**
	 * The allowed tables come from DrillDownUtil. The base table id is element 29 of the first
	 * column metadata of the drill row's field instance. This object is passed in as the column
	 * visitor.
	 */
	private JSONObject getTableDetJSON(DataObject data,ZDBRequest req,Row drillRow, List<String> drillpathCols, Set<Long> invtableIds, List<String> suggdrillcheckList) throws Exception
	{
		Set<Long> allowedTables = new HashSet<Long>();
		allowedTables = DrillDownUtil.getAllowedDrilltbls(data,ctx,drillRow);
		long start = System.currentTimeMillis();
		LOGGER.log(Level.FINER, " Time Taken For  Rel Model Validation and getting Allowed Tables= " + (System.currentTimeMillis() - start) );
		LOGGER.log(Level.FINER, " Time Taken For DynDrill Sharing Code = "+ (System.currentTimeMillis() - start) );
		ZAFieldInstance fieldIns = ctx.getZAFieldInstance(drillRow);
		Long baseTableId = (Long)fieldIns.getColMetaList().get(0)[29];
		JSONObject json  = GetDBDetailsAsJSON.getResponseFromTables(allowedTables,graphModel,req, this,getAllowedDrillColListForUsr(req),drillpathCols,baseTableId,invtableIds,suggdrillcheckList);
		LOGGER.log(Level.FINER,  " Time Taken For Json Code = "+ (System.currentTimeMillis() - start ));
		return json;
	}
	
	/**
	 * Follows the drill chain from a row one hop at a time through ZRSDrillDet and returns each
	 * hop's detail list. Within a list, positions 1 and 4 hold the source column and operation, 2
	 * and 6 the target, 5 the add-on type, and 9 and 10 object ids. Type 1 is used for colour-axis
	 * rows and 0 otherwise.
	 */
	public static List<List> constructsuggestedDrillCols(Row drillRow,ChartContext ctx) throws Exception
	{
		ZDBRequest req = ctx.getZDBRequest();
		DataObject dao = ctx.getZAConfig();
		// The view id from the first ZDBDBObject row is passed to every validity check.
		Row dbObjRow = dao.getFirstRow("ZDBDBObject");
		Object viewId = dbObjRow.get(1);
		List<List> defDrillDet = new ArrayList<List>() ;
		if(drillRow == null)
		{
			return defDrillDet;
		}
		int type = drillRow.get(7).equals("COLORAXIS") ? 1 : 0;
		DrillPath dp = new DrillPath(ctx);
		dp.seperateandsetDimAggFilNodes() ;
		dp.setdelnode(drillRow,type);
		Long drillColId = null;
		String operation = null;
		String aot = null;
		HashSet drillNodes = new HashSet<Long>();
		ZRSDrillDet cdd = new ZRSDrillDet(ctx);
		Set<String> drillpathkeySet = new HashSet<String>();
		List nxtdrillColDet = cdd.getdrillColDet(drillRow);
		// Seeded with the starting row's key so that a chain coming back to it stops.
		String key = DrillDownUtil.generateKey(drillRow);
		drillpathkeySet.add(key);
		// Follow the drill path until it becomes invalid or loops back to a column already visited
		while(nxtdrillColDet != null)
		{
			Long pObjId = (Long) nxtdrillColDet.get(9);
			Long drillColPObjId =  (Long) nxtdrillColDet.get(10);
			// Object ids of every hop so far are collected and handed to isDrillValid.
			drillNodes.add(pObjId);
			if(dp.isDrillValid(drillColPObjId, viewId, drillNodes, req, pObjId, type))
			{
				drillColId = (Long) nxtdrillColDet.get(2);
				operation = (String) nxtdrillColDet.get(6);
				key = drillColId.toString()+operation;
				// For a chain B→C→B, B and C are added and the repeat of B ends the loop, so no
				// column appears twice.
				if(drillpathkeySet.contains(key))
				{
					break;
				}
				else
				{
					drillpathkeySet.add(key);	
				}
				defDrillDet.add(nxtdrillColDet);
				aot = (String)nxtdrillColDet.get(5);
				nxtdrillColDet = cdd.getdrillColDet(drillColId, operation, aot, type);
			}
			else
			{
				break;
			}
		}
		return defDrillDet;
	}
	
	/**
	 * Marks each suggested hop on its column JSON at colDet[field 10][field 2] and skips hops
	 * whose table or column is absent. Columns are ranked 1, 2, … in path order. For date columns
	 * the rank is also written into the matching operation, and the default drill operation is
	 * chosen.
	 */
	private void markSuggestedDrillCols(List<List> defDrillDet, JSONObject json) throws Exception
	{
		JSONObject colDet = null,colTabObj = null, colObj = null;
		Iterator it = defDrillDet.iterator();
		Integer count = new Integer(0);
		// The builder stores the count as a string, so it is parsed here and written back as a
		// string at the end.
		Integer drillcolcount = Integer.parseInt((String)json.get("drillColCount"));
		while(it.hasNext())
		{
			List drillcoldet = (List) it.next();
			String tableid = drillcoldet.get(10).toString();
			String colid = drillcoldet.get(2).toString();
			String operation = (String) drillcoldet.get(6);
			String aot = (String)drillcoldet.get(5);
			colDet = (JSONObject) json.get("colDet");
			if(colDet.has(tableid))
			{
				colTabObj = (JSONObject) colDet.get(tableid);
				if(colTabObj.has(colid))
				{
					colObj = (JSONObject) colTabObj.get(colid);
					// A date hop is skipped when its operation is not in any of the column's
					// listed operation groups.
					if(aot.hashCode()==ZADataConstants.ABSDATECATEGORICAL)
					{
						JSONObject ops = (JSONObject) colObj.get("OPERATIONS");
						boolean oppresent = false;
						Iterator jsonit = ops.keys();
						while(jsonit.hasNext())
						{
							JSONArray chckarr = (JSONArray) ops.get((String) jsonit.next());
							for(int i=0;i<chckarr.length();i++)
							{
								String chckop = chckarr.getString(i);
								if(chckop.equals(operation))
								{
									oppresent =true;
								}
							}
						}
						if(!oppresent)
						{
							continue;
						}
					}
					// A column is ranked only while DefPathRank is still "-1", so a path over
					// three distinct columns gives ranks 1, 2 and 3.
					if(colObj.get("DefPathRank") == "-1")
					{
						count++;
						colObj.put("DefPathRank",count.toString());
						colObj.put("DefDrillCol","true");
					}
					// Non-date columns lower the count on every hop. A date column lowers it once
					// at most, and only when it has no operations off the suggestion, with
					// "marked" preventing a second decrement.
					if(aot.hashCode()!=ZADataConstants.ABSDATECATEGORICAL)
					{
						drillcolcount--;
					}
					else
					{
						if(!(Boolean)colObj.get("otheropspresent") && !(Boolean)colObj.get("marked"))
						{
							drillcolcount--;
							colObj.putOpt("marked",true);
						}
						JSONObject ops = (JSONObject) colObj.get("OPERATIONS");
						String defdrillop = colObj.getString("DefDrillOperation");
						// The ABS group is used when the operation is in the ABS flow, otherwise
						// the REL group.
						JSONArray oparr = DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS").contains(operation) ? (JSONArray) ops.get("ABS") : (JSONArray) ops.get("REL"); 
						List<String> defOpList = DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS").contains(operation) ? DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS") : DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("REL") ;
						int index;
						// If the operation is not found, index ends equal to the array length and
						// the put below appends the entry.
						for(index=0;index<oparr.length();index++)
						{
							String testop = oparr.getString(index);
							if(testop.equals(operation))
							{
								break;
							}
						}
						// The matched operation is replaced by a pair of the operation and the
						// column's current rank.
						JSONArray value = new JSONArray();
						value.put(0,operation);
						value.put(1, count.toString());
						if(DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS").contains(operation))
						{
							// In the ABS flow the new operation becomes the default when the
							// current default is not in that list, "null" included, or sits later
							// in it. A default at position 2 gives way to an operation at position
							// 0.
							if(defOpList.indexOf(defdrillop) == -1 || (defOpList.indexOf(defdrillop) > defOpList.indexOf(operation)))
							{
								colObj.put("DefDrillOperation",operation);
							}	
						}
						else if(defdrillop.equals("null") ||(defOpList.indexOf(defdrillop) != -1) && defOpList.indexOf(defdrillop) > defOpList.indexOf(operation))
						{
							// In the REL flow the default changes when it is still "null", or when
							// it is in the REL list and later than this operation; a default taken
							// from ABS stays.
							colObj.put("DefDrillOperation",operation);
						}
						oparr.put(index,value);
					}
				}
			}
		}
		// "DrillPathDefined" is set only when at least one column was ranked.
		if(count>0)
		{
			json.put("DrillPathDefined", "true");
		}
		json.put("drillColCount", drillcolcount.toString());
		json.put("defdrillColCount",count.toString());
	}

	/**
	 * Returns the JSON assembled by the constructor.
	 */
	JSONObject getTableColJson()
	{
		return tableColJson;
	}
	
	/**
	 * Keys use the same "columnId+operation" form as convertdrillpathList.
	 */
	private boolean checkFordrillColOp(Long colId,String operation, List<String> drillColOp) throws Exception
	{
		String key = colId.toString()+operation;
		return drillColOp.contains(key);
	}
	
	/**
	 * Non-date columns match by column id alone, while date columns match per operation, so one
	 * date column can be drilled again with a different operation.
	 */
	private boolean checkForCyclic(Long colId,String operation,String addOnType) throws Exception
	{
		String key = colId.toString();
		if(addOnType.equals("ABSDATECATEGORICAL"))
		{
			key = colId.toString()+operation;
			return drillKeySet.contains(key);
		}
		else
		{
			return drillKeySet.contains(key);
		}	
	}
	
	/**
	 * Returns the column JSON with its drill options added, or null to leave the column out. Only
	 * view subtypes that have an entry in DEFAULT_ENABLED_OP can pass. Date columns are filtered
	 * per operation, and other columns need a dimensional data type or the GEO_NUM subtype.
	 */
	@Override 
	public JSONObject visitColumn(List colMetaData,ViewConfig vc, JSONObject col, List<String> drillpathCols, Set<Long> allowedDynDrillCols,List<Long> depColdAdded, List<String> suggdrillcheckList) throws Exception 
	{
		Long colId = (Long) colMetaData.get(0) ;
		String dataType = (String) colMetaData.get(3);
		Object [] vcoldet = vc.getViewColDetByColId(colId);
		if(vcoldet == null)
		{
			return null;
		}
		String colSubType = vcoldet[6].toString();
		// A null allowed set means no per-user restriction.
		boolean checkshareduser = allowedDynDrillCols ==  null ? false : true;
		if(DrillDownConstants.DEFAULT_ENABLED_OP.get(colSubType) != null)
		{
			if(colSubType.equals("DATE") || colSubType.equals("DATE_AS_DATE"))
			{
				col.putOpt("marked",false);
				col.putOpt("otheropspresent",false);
				col.put("DefDrillOperation","null");
				JSOND3 d3 = new JSOND3();
				Map<String, List<String>> drillDateFlow = DrillDownConstants.DEFAULT_DATE_DRILL_FLOW ;
				Iterator<String> ite = drillDateFlow.keySet().iterator();
				boolean isAdded = false,isOPadded = false;
				while (ite.hasNext()) 
				{
					String key = ite.next();
					List<String> subOperations = drillDateFlow.get(key);
					JSONArray jsArr = new JSONArray();
					for (String op : subOperations)
					{
						// An operation is kept when it is not already drilled and no restriction
						// applies, or it is on the drill path, or the column is allowed.
						if(!(checkForCyclic(colId, op,"ABSDATECATEGORICAL")) && (!checkshareduser || checkFordrillColOp(colId, op, drillpathCols) || allowedDynDrillCols.contains(colId)))
						{
							// Operations off the suggestion set otheropspresent, and the first
							// such one becomes the column's OPERATION.
							if(!checkFordrillColOp(colId, op, suggdrillcheckList))
							{
								col.putOpt("otheropspresent",true);
								if(!isOPadded)
								{
									col.put("OPERATION",op);
									isOPadded=true;
								}
							}	
							jsArr.put(op);
							isAdded = true;
						}	
					}
					if (jsArr.length() > 0) 
					{
						d3.attr(key,jsArr);
					}
				}
				if(isAdded)
				{
					col.put("OPERATIONS",d3.getRoot());
					return col;
				}	
				else
				{
					return null;
				}
			}
			else
			{
				Integer geoRole = (Integer) colMetaData.get(15) ;
				Long depGeocol = (Long) colMetaData.get(16) ;
				// A geo column with a role and a dependent column gets a combined name; the first
				// gives "location1(ColName,DepName)". The dependent id is recorded so that column
				// is dropped when visited itself.
				if((geoRole != null) && ("GEO_NUM".equals(colSubType)) && (depGeocol != null) )
				{
					if(depColdAdded.contains(colId))
					{
						return null;
					}
					if(allowedDynDrillCols == null || allowedDynDrillCols.contains(depGeocol))
					{
						String dispName = "location" + (depColdAdded.size()+1) + "(" + vc.getViewColDetByColId(colId)[2] + "," + vc.getViewColDetByColId(depGeocol)[2] + ")" ;
						depColdAdded.add(depGeocol);
						col.put("DEP_GEOCOL",depGeocol == null?null:depGeocol.toString());
						col.put("DISP_NAME",dispName);
					}
				}	
				// Same filter as for dates, using the operation at metadata position 2 and the
				// add-on type at position 4.
				if(!(checkForCyclic(colId, (String) colMetaData.get(2),(String) colMetaData.get(4))) && (!checkshareduser || checkFordrillColOp(colId, (String) colMetaData.get(2), drillpathCols) || allowedDynDrillCols.contains(colId)))
				{
					if((dataType.hashCode() == ZADataConstants.DIMENSIONAL) || colSubType.equals("GEO_NUM"))
					{
						// The operation list is looked up in CAT_OPR_JSON by the column's own
						// operation.
						col.put("OPERATIONS",DrillDownConstants.CAT_OPR_JSON.getJSONArray((String)colMetaData.get(2)));
						return col;
					}
				}
			}
		}
		return null;
	}
	
	// Builds "columnId + operation" keys for every source column in the path, plus the final drill target
	public static List<String> convertdrillpathList(List<List> drillpathDet)
	{
		List<String> result = new ArrayList<String>();
		// A null path gives an empty list; hops A→B and B→C yield keys for A, B and C.
		if(drillpathDet == null)
		{
			return result;
		}
		Iterator it = drillpathDet.iterator();
		while(it.hasNext())
		{
			List drillDet = (List) it.next();
			Long colId = (Long) drillDet.get(1);
			String colop = (String) drillDet.get(4);
			result.add(colId.toString()+colop);
			// Only the last hop adds its target, since each earlier target is the next hop's
			// source.
			if(!it.hasNext())
			{
				Long drillColId = (Long) drillDet.get(2);
				String operation = (String) drillDet.get(6);
				result.add(drillColId.toString()+operation);
			}	
		}
		return result;
	}
}
