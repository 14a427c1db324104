package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes,ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants 
{
	public static ArrayList<Object[]> getDependentId(Long dbId, int viewType) throws Exception
	{
		String sql="";
		if(viewType == 0 || viewType == 2)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetParentChildIdDelViewAndZDBGetParentViewForQT", new Object[][]{{"DBID",dbId}});
		}
		else if(viewType == 1)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetParentViewForAnalyisView", new Object[][]{{"DBID",dbId}});
		}
		else if(viewType == 3)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetTabViewParent", new Object[][]{{"DBID",dbId}});
		}
		ArrayList<Object[]> list= SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		return list;
	}
	
	public static ArrayList<Object[]> getAllDeletedViewsType(Long dbId) throws Exception
	{
		String sql="";
		sql= SQLQueryAPI.getSQLString("ZDBGetDelViewTyp", new Object[][]{{"DBID",dbId}});
		ArrayList<Object[]> list= SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		return list;
	}
	public static HashMap<Long, Integer> getObjIdWithType(Long dbId) throws Exception
	{
		ArrayList<Object[]> list = getAllDeletedViewsType(dbId);
		HashMap<Long, Integer> hm=new HashMap<Long, Integer>(); 
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			Integer viewType=(Integer)objects[0];
			Long objIds =(Long)objects[1];
			hm.put(objIds, viewType);
		}
		return hm;
	}
	
	public static HashMap<Integer, Set<Long>> creatingDelViewsMap(Long dbId) throws Exception
	{
		ArrayList<Object[]> list = getAllDeletedViewsType(dbId);
		HashMap<Integer, Set<Long>> delViewsMap= new HashMap<Integer, Set<Long>>();
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			Integer viewType=(Integer)objects[0];
			Long objIds =(Long)objects[1];
			int actualType=0;
			if (viewType==0){
				actualType=0;
			}else if (viewType==3 || viewType==4 || viewType==2){
				actualType=1;
			}else if (viewType==6){
				actualType=2;
			}else if (viewType==1){
				actualType=3;
			}else if (viewType==7){
				actualType=4;
			}
			Set<Long> objIDSet=delViewsMap.get(actualType);
			if (objIDSet==null){
				objIDSet=new HashSet<Long>();
			}
			objIDSet.add(objIds);
			delViewsMap.put(actualType, objIDSet);
		}
		return delViewsMap;
	}
	/**
	 * Maps each child object id to the ids of its parent objects.
	 */
	public static HashMap<Long, Set<Long>> creatingDepMap(Long dbId, int viewType,Set<Long> objIds) throws Exception
	{
		ArrayList<Object[]> list = getDependentId(dbId, viewType);
		HashMap<Long, Set<Long>> depMap= new HashMap<Long, Set<Long>>();
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			Long child=(Long)objects[1];
			Long parent =(Long)objects[0];
			Set<Long> parentSet=depMap.get(child);
			if (parentSet==null){
				parentSet=new HashSet<Long>();
			}
			parentSet.add(parent);
			depMap.put(child, parentSet);
		}
		return depMap;
	}
	public static HashSet<Long> depMethod(Long Id,HashMap<Long, HashSet<Long>> resMap, HashMap<Long, Set<Long>> depMap,HashSet<Long> tableSet)
	{
		tableSet.add(Id);
		if(resMap.containsKey(Id))
		{
			return resMap.get(Id);
		}
		HashSet<Long> resSet=new HashSet<Long>();
		Set tempSet=new HashSet();
		Set<Long> parSet=depMap.get(Id);
		if(parSet!=null){
			for(Long key:parSet){
				if(tableSet.contains(key)){
					continue;
				}
				resSet.add(key);
				tempSet=depMethod(key, resMap,depMap,tableSet);
				if(tempSet!=null){
					resSet.addAll(tempSet);
				}
			}
		}
		resMap.put(Id, resSet);
		return resSet;
	}
	
	public static void computeDependancy(Long dbId,Set<Long> objIds, int viewType,HashMap<Long, HashSet<Long>> resMap) throws Exception
	{
		HashMap<Long, Set<Long>> depMap=creatingDepMap(dbId,viewType,objIds);
		Set ObjIds=depMap.keySet();
		if(objIds!=null)
		{
			for (Iterator itr=objIds.iterator();itr.hasNext(); )
			{
				Long objId=(Long) itr.next();
				depMethod(objId, resMap, depMap, new HashSet<Long>());
			}
		}
	}
	public static HashMap<Long, HashSet<Long>> getAllDependency(Long dbId) throws Exception
	{
		HashMap<Long, HashSet<Long>> res = new HashMap<Long, HashSet<Long>>();
		HashMap<Integer, Set<Long>> delViewsTyps=creatingDelViewsMap(dbId);
		int arr[]={0,2,1,3};
		for (int i=0;i<=3;i++){
			computeDependancy(dbId,delViewsTyps.get(arr[i]),arr[i], res);
		}
		return res;
	}
	/**
	 * Checks and updates the name duplicates for deleted and restored objects
	 */
	public static void checkNameDuplicates(Long dbId, String[] objIds) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql = SQLQueryAPI.getSQLString("ZDBViewNameFetch", new Object[][]{{"DBID",dbId}});
		List undeletedList = SQLQueryAPI.getAsList(sql, 1, null);
		Iterator iterator = undeletedList.iterator();
		List<String> temp = new ArrayList<String>();
		while(iterator.hasNext())
		{
			temp.add(iterator.next().toString().toLowerCase());
		}
		sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][]{{"OBJIDS",objIds}});
		ArrayList<Object[]> deletedList = SQLQueryAPI.getAsListOfArray(sql, adapter);
		iterator = deletedList.iterator();
		while(iterator.hasNext())
		{
			int count = 1;
			boolean mod = false;
			Object[] object = (Object[])iterator.next();
			String newName = String.valueOf(object[0]);
			while(temp.contains(newName.toLowerCase())){
				mod = true;
				newName = object[0] + "("+ count++ +")";
			}
			if(mod){
				sql = SQLQueryAPI.getSQLString("ZDBUpdateViewDispName", new Object[][]{{"OBJID",object[1]},{"DISPLAYNAME",newName}});
				SQLQueryAPI.executeUpdate(sql, adapter);
			}
			temp.add(newName.toLowerCase());
		}
	}
	
	public static void updateFolderDet(String[] objIds,Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		Boolean isDBOwner =ZDBSecurityAPI.isDBOwner(dbId, req);
		if(isDBOwner)
		{
			String sql = SQLQueryAPI.getSQLString("ZDBGetDefFolderForDB", new Object[][]{{"DBID",dbId}});
			Object obj =SQLQueryAPI.getFirstValue(sql, adapter);
			if(obj!=null){
				for (String objId : objIds) 
				{
					sql = SQLQueryAPI.getSQLString("ZAGetFolderIdAndStatus", new Object[][]{{"VIEWID",objId}});
					Object[] folIdStatus = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
					int folStatus;
					if(folIdStatus==null||(folStatus=(Integer)folIdStatus[1])!=1) 
					{
						sql = SQLQueryAPI.getSQLString("ZAUpdateFolderInfo", new Object[][]{{"FOLDERID",obj},{"OBJID",objId}},true);
						SQLQueryAPI.executeUpdate(sql, adapter);
					}
				}
			}
		}
		
	}
	
	//HashMap <Long(parentTableId) , Set<Long> (ColIds)>
	public static HashMap<Long,Set<Long>> createParentIdToColIdMapping(String []colIds,Long dbId) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		Long parentId=null;
		HashMap<Long,Set<Long>> map=new HashMap<Long, Set<Long>>();
		String sql=null;
		Set<Long> temp=null;
		for(String col:colIds)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetColumnParentId", new Object[][]{{"COLID",col}});
			parentId = (Long)SQLQueryAPI.getFirstResultAsArray(sql, adapter)[0];
			
			if(map.containsKey(parentId))
			{
				temp=map.get(parentId);
				temp.add(Long.parseLong(col));
				map.put(parentId, temp);
			}
			else
			{
				temp=new HashSet<Long>();
				temp.add(Long.parseLong(col));
				map.put(parentId, temp);
			}
		}
		return map;
	}
	
	//agg formula
	public static void checkColumnNameChanges_aggFormula(Long formulaId,Long parentObjId, Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql="";
		sql=SQLQueryAPI.getSQLString("ZDBParentAggFormulaColumns", new Object[][]{{"OBJIDS",parentObjId}});
		ArrayList<Object[]> presentColList = SQLQueryAPI.getAsList(sql, 1, adapter);  //to get present columns in view that has to be restored
		Iterator iterator = presentColList.iterator();
		Set<String> presentColNames = new HashSet<String>();        
		while(iterator.hasNext())
		{
			String name = (String)iterator.next();
			presentColNames.add(name.toLowerCase());			
		}
		sql=SQLQueryAPI.getSQLString("ZDBAggFormulaColumnName", new Object[][]{{"FORMULAID",formulaId}});
		String formulaName = (String)SQLQueryAPI.getFirstValue(sql, adapter);
		boolean mod=false;
		Integer count=1;
		String tempFormulaName=formulaName;
		while(presentColNames.contains(tempFormulaName.toLowerCase())) 
		{
			mod=true;
			tempFormulaName = formulaName +count;
			count++;
		}
		if(mod)
		{
			formulaName=tempFormulaName;
			changeAggFormulaColName(formulaId,formulaName,dbId);
		}
	}
	
	//for analysis view
	public static void checkColumnNameChanges(Long colId,Long parentId, Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql="";
		sql=SQLQueryAPI.getSQLString("ZDBParentColumns", new Object[][]{{"TABLEIDS",parentId}});
		ArrayList<Object[]> list=SQLQueryAPI.getAsListOfArray(sql, adapter);
		Iterator iterator = list.iterator();
		sql= SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][]{{"OBJIDS",parentId}});
		String parentName = SQLQueryAPI.getFirstValue(sql, adapter).toString();
		
		sql=SQLQueryAPI.getSQLString("ZDBGetTableIdFromObjectIdForTrash", new Object[][]{{"OBJID",parentId}});
		Long tableId = (Long)SQLQueryAPI.getFirstValue(sql, adapter);
		
		Set<String> presentColNames = new HashSet<String>();        
		Set<Long> colIds = new HashSet<Long>();
		HashMap<Long, String> modColsMap=null;
		HashMap<String,String[]> oldNewColsMap=null;
		HashMap<String,String> oldColToNewCol=null;
		
		while(iterator.hasNext())
		{
			Object[] obj = (Object[])iterator.next();
			presentColNames.add(obj[0].toString().toLowerCase());//present column names are stored in this variable.
		}
		
		sql= SQLQueryAPI.getSQLString("ZDBGetColumnNamesAndId", new Object[][]{{"DELCOLUMNS",colId}});
		list=SQLQueryAPI.getAsListOfArray(sql, adapter);
		iterator = list.iterator();
		while(iterator.hasNext())
		{
			boolean mod=false;
			Integer count=1;
			Object[] obj = (Object[])iterator.next();
			String oldColName=obj[0].toString();
			while(presentColNames.contains(obj[0].toString().toLowerCase())) //if present Col name contains deleted col name, then chck for duplicates in deleted col names
			{
				mod=true;
				obj[0] = obj[0].toString()+count;
				count++;
			}
			if(mod)
			{
				oldColToNewCol = new HashMap<String,String>();
				modColsMap = new HashMap<Long, String>(); //mapping old col id to modified name
				oldNewColsMap = new HashMap<String,String[]>();
				modColsMap.put((Long)obj[1], obj[0].toString());
				oldNewColsMap.put(oldColName, new String[]{parentName,obj[0].toString()});
				oldColToNewCol.put(oldColName,obj[0].toString());
				changeColName((Long)obj[1],parentId,obj[0].toString(),dbId);
				
				updateDerivedDispFormula(modColsMap,tableId,parentId,oldColToNewCol,req);//updating the disp formulas and update cache
				ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(new Long[]{(Long)obj[1]},dbId);
			}
		}
	}
	
	public static void changeAggFormulaColName(Long formulaID,String newName,Long dbId) throws Exception
	{
		Long milliseconds = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBChangeAggFormulaColumnName", new Object[][]{{"FORMULANAME",newName},{"FORMULAID",formulaID},{"LASTMODIFIEDTIME",milliseconds}}, new RptSQLAdapter(dbId));
	}
	
	public static void changeColName(Long colId,Long parentId,String name,Long dbId) throws Exception
	{
		Long milliseconds = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBChangeColumnName", new Object[][]{{"COLNAME",name},{"MODIFIED",milliseconds},{"COLIDS",colId},{"PARENTVIEWID",parentId},{"DBID",dbId}}, new RptSQLAdapter(dbId));
	}
	
	
	public static void updateDerivedDispFormula(HashMap modColsMap,Long tableId,Long tblObjId,HashMap oldColToNewCol,ZDBRequest request) throws Exception
	{
		Set colIds=modColsMap.keySet();
		Iterator it=colIds.iterator();
		StringBuilder refColBuff=null;
		while(it.hasNext())
		{
			Object obj=it.next();
			if(refColBuff==null)
			{
				refColBuff=new StringBuilder();
			}
			else
			{
				refColBuff.append(",");
			}
			refColBuff.append(obj.toString());
		}
		String sql=SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForTrash", new Object[][]{{"REFCOLS",refColBuff.toString()}});
		ArrayList dervFieldRefColList=SQLQueryAPI.getAsListOfArray(sql,null);
		HashMap dervFieldRefColMap=new HashMap();
		for(int i=0;i<dervFieldRefColList.size();i++)
		{
			Object [] arr=(Object[]) dervFieldRefColList.get(i);
			ArrayList list=(ArrayList)dervFieldRefColMap.get(arr[0]);
			if(list==null)
			{
				list=new ArrayList();
				dervFieldRefColMap.put(arr[0],list);
			}
			list.add(arr[1]);
		}
		if(dervFieldRefColMap.size()>0)
		{
			sql=SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsForTrash", new Object[][]{{"TABLEID",tableId}});
			ArrayList list=SQLQueryAPI.getAsListOfArray(sql,null);
			HashMap dervFieldDispFormulaMap=new HashMap();
			for(int i=0;i<list.size();i++)
			{
				Object [] arr=(Object[]) list.get(i);
				dervFieldDispFormulaMap.put(arr[2],arr[3]);
			}
			Set set=dervFieldRefColMap.keySet();
			it=set.iterator();
			StringBuilder dispBuff=new StringBuilder();
			StringBuilder colBuff=null;
			while(it.hasNext())
			{
				Object obj=it.next();
				if(dervFieldDispFormulaMap.containsKey(obj))
				{
					String dispFormula=(String)dervFieldDispFormulaMap.get(obj);
					String newDispFormula=changeDispFormula(dispFormula,modColsMap,tblObjId,oldColToNewCol,request);
					if(newDispFormula!=null)
					{
						dispBuff.append(" when "+obj+" then '"+newDispFormula+"'");
					}
					if(colBuff==null)
					{
						colBuff=new StringBuilder();
					}
					else
					{
						colBuff.append(",");
					}
					colBuff.append(obj.toString());
				}
			}
			if(colBuff!=null&&!dispBuff.equals(""))
			{
				SQLQueryAPI.executeUpdate("ZDBUpdateDispFormula", new Object[][]{{"DISPSTR",dispBuff.toString()},{"COLIDS",colBuff.toString()}},null);
			}
		}                                                                                   
	}
	
	public static String changeDispFormula(String dispFormula,HashMap modColsMap,Long tblObjId,HashMap<String,String> oldColToNewCol,ZDBRequest request) throws Exception
	{
		List<String> linearExprList=ZDBFormulaParserUtil.getParsedExprInString(dispFormula);
		String expression="";
		for(int i=0;i<linearExprList.size();i++)
		{
			String exprElement=linearExprList.get(i);
			String nextElement=null;
			if(i+1<linearExprList.size())
			{
				Object nextObj=linearExprList.get(i+1);
				if(nextObj instanceof String)
				{
					nextElement=(String)nextObj;
				}
			}
			String quote="";
			if( exprElement.toLowerCase().startsWith("\"") && exprElement.toLowerCase().endsWith("\""))
			{
				quote="\"";
			}
			Map<String, String> oldColToNewColMap = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : oldColToNewCol.entrySet()) 
			{				    
			    oldColToNewColMap.put(entry.getKey(), entry.getValue());
			    oldColToNewColMap.put(entry.getKey().toLowerCase(), entry.getValue());
			}
			String colName=ZDBParseUtil.removeEnclosedChars(exprElement.toLowerCase(),"\"");
			// a column reference is renamed unless it is followed by "(" (a function call)
			if((oldColToNewColMap.containsKey(colName)) && (nextElement==null || (nextElement!=null && !nextElement.equals("("))))
			{
				String modStr=oldColToNewColMap.get(colName);
				modStr=escapeQuotedLiteral(modStr);
				expression+=quote+modStr+quote;
			}
			else
			{
				expression+=escapeQuotedLiteral(exprElement);
			}
		}
		return expression;
	}

	private static String escapeQuotedLiteral(String value)
	{
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
