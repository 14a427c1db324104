/*
 * Scores how far apart the tables behind a parsed query sit in a cluster's join graph, and filters
 * table metadata by the caller's database permissions. Entity arrays are reduced to per-table
 * occurrence counts and merged into one weight map. Table pairs are then measured by a
 * breadth-first search over parent and child links. The pair distances are averaged with those
 * weights into a RelationalInformation that also carries the count of distinct tables. The
 * permission helpers let a database admin or owner through unchanged and otherwise keep only
 * entries whose table ID is in the permitted set.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.raz.dataholder.mapper.EntityInformation;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.datamodel.meta.NLPCluster;
import com.zoho.nlp.raz.datamodel.meta.NLPTable;
import com.zoho.nlp.raz.datamodel.meta.RelationalInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields other than its logger, so each method works only on its arguments and the calls
 * it makes.
 */
@Deprecated
public class ZRNLPDataModelLRUAPI {

	
	private static final Logger LOGGER = Logger.getLogger(ZRNLPDataModelLRUAPI.class.getName());
		
	
	
	/**
	 * Measure the number of joins required to automatically join the tables.
	 */
	private RelationalInformation getRelDistanceAndNumberOfTablesInvolved(EntityInformation[] dimensionEntityInformationArr, EntityInformation[] measureEntityInformationArr, EntityInformation[] criteriaEntityInformationArr, NLPCluster nlpCluster) {

		// The result is a weighted average of join distances, where each pair counts with the sum
		// of its two tables' occurrence counts. For example, a measure once in table A and two
		// dimensions in table B give the map {A:1, B:2}; the pair (A,B) has weight 3, and a
		// distance d yields d*3/3 = d.
		Double distance = 0.0, relDistance;
		/* tableID vs weight object */
		HashMap<Long,Integer> distinctDimensionTableIDWeightMap = getDistinctTableIDs(dimensionEntityInformationArr);
		HashMap<Long,Integer> distinctMeasureTableIDWeightMap =getDistinctTableIDs(measureEntityInformationArr);
		HashMap<Long,Integer> distinctCriteriaTableIDWeightMap = getDistinctTableIDs(criteriaEntityInformationArr);
		// Counts from the three roles are added per table, so a table used as both a dimension and
		// a criterion weighs more than one used once.
		HashMap<Long,Integer> allTabelIDWeightMap = new HashMap<Long,Integer>();
		mergeHashMaps(allTabelIDWeightMap, distinctDimensionTableIDWeightMap);	
		mergeHashMaps(allTabelIDWeightMap, distinctMeasureTableIDWeightMap);	
		mergeHashMaps(allTabelIDWeightMap, distinctCriteriaTableIDWeightMap);	
		Integer numberOfDistinctTablesInvolved = allTabelIDWeightMap.size();		
		// A single table needs no join, so its distance is 0 and no search runs.
		if(numberOfDistinctTablesInvolved == 1){
			relDistance = 0.0;
		}
		else {
			Integer numberOfElements = 0;
			// With measures present, only the paths from each measure table to every other table
			// count; paths between two non-measure tables are ignored.
			if(distinctMeasureTableIDWeightMap.isEmpty() == Boolean.FALSE){
				for(Long measureTableID: distinctMeasureTableIDWeightMap.keySet()){
					for(Long anyTableID : allTabelIDWeightMap.keySet()){
						// The weight is read before the self-pair check and before the unreachable
						// check, but it only reaches the totals for pairs that pass both.
						Integer weight = allTabelIDWeightMap.get(measureTableID) + allTabelIDWeightMap.get(anyTableID);
						if(measureTableID.equals(anyTableID)){
							continue;
						}
						// Tables with no join path are left out of the average.
						Integer pairDistance = getShortestDistanceByBFS(measureTableID, anyTableID, nlpCluster);
						if(pairDistance == null){
							continue;
						}
						distance      += pairDistance * weight;
						numberOfElements += weight;
					}
				}
				relDistance = distance/numberOfElements;
			}
			else {
				// Without measures, every unordered pair is visited once (j starts at i+1), so a
				// pair is not measured in both directions.
				Long[] idArr = allTabelIDWeightMap.keySet().toArray(new Long[numberOfDistinctTablesInvolved]);
				for(int i=0;i<numberOfDistinctTablesInvolved;i++){
					for(int j=i+1;j<numberOfDistinctTablesInvolved;j++){
						Integer weight = allTabelIDWeightMap.get(idArr[i]) + allTabelIDWeightMap.get(idArr[j]);
						Integer pairDistance = getShortestDistanceByBFS(idArr[i], idArr[j], nlpCluster);
						if(pairDistance == null){
							continue;
						}
						// Doubling both the numerator and the denominator cancels out in the
						// division, so the ratio is the same as a single weighting.
						distance      += pairDistance * weight * 2;
						numberOfElements += weight*2;
					}
				}			
				relDistance = distance/numberOfElements;
			}
		}
		
		return new RelationalInformation(relDistance, numberOfDistinctTablesInvolved);
	}

	/**
	 * Adds map2's counts into map1 in place: a key present in both gets the sum, and a key only in
	 * map2 is copied over. map2 is left unchanged.
	 */
	private void mergeHashMaps(HashMap<Long, Integer> map1, HashMap<Long, Integer> map2) {

		for(Long key : map2.keySet()){
			Integer newValue = map2.get(key);
			if(map1.containsKey(key)){
				newValue += map1.get(key);
			}
			map1.put(key, newValue);
		}
	}

	/**
	 * Maps each entity's table ID to the number of entities from that table. For example, entities
	 * from tables 5, 5 and 9 give {5:2, 9:1}. An empty array gives an empty map.
	 */
	private HashMap<Long, Integer> getDistinctTableIDs(EntityInformation[] entityInformationArr) {

		HashMap<Long, Integer> tableIDWeightMap = new HashMap<Long, Integer>();
		Integer value;
		for(EntityInformation entityInformation : entityInformationArr){
			Long tableID = entityInformation.getMetaDataInformation().getTableID();
			if(tableIDWeightMap.containsKey(tableID)){
				value = tableIDWeightMap.get(tableID) + 1;
			}
			else{
				value = 1;
			}
			tableIDWeightMap.put(tableID, value);
		}
		return tableIDWeightMap;
	}


	/* breadth-first search over parent/child relations; returns null when the tables are not connected */
	private Integer getShortestDistanceByBFS(Long tableID1, Long tableID2, NLPCluster nlpCluster) {

		// Each queue entry pairs (current table, target table) with the number of hops taken so
		// far. The second table of the pair never changes.
		List<Pair<Pair<NLPTable,NLPTable>,Integer>> secondNextSetOfNodesToCheck;
		List<Pair<Pair<NLPTable,NLPTable>,Integer>> nextSetOfNodesToCheck;
		List<NLPTable> allNeighboursOfRelNode1;
		Pair<NLPTable, NLPTable> nodesToCompare;
		Integer curDist, minDist;
		
		NLPTable relNode1 = nlpCluster.getTable(tableID1);
		NLPTable relNode2 = nlpCluster.getTable(tableID2);
		minDist = Integer.MAX_VALUE;
		secondNextSetOfNodesToCheck = new ArrayList<Pair<Pair<NLPTable,NLPTable>,Integer>>();
		// The search starts at the first table with distance 0.
		secondNextSetOfNodesToCheck.add(new Pair<Pair<NLPTable, NLPTable>, Integer>(new Pair<NLPTable, NLPTable>(relNode1, relNode2), 0));
		Set<Long> visitedTableIDs = new HashSet<Long>();
		// Marking the start table as visited stops a neighbour from leading the search back to it.
		visitedTableIDs.add(relNode1.getTableID());
		
		do {
			nextSetOfNodesToCheck = secondNextSetOfNodesToCheck;
			secondNextSetOfNodesToCheck = new ArrayList<Pair<Pair<NLPTable,NLPTable>,Integer>>();
			for(Pair<Pair<NLPTable, NLPTable>, Integer> nextSet :  nextSetOfNodesToCheck){
				nodesToCompare = nextSet.getFirst();
				curDist = nextSet.getSecond();
				// The current table has reached the target. Levels are handled in increasing
				// distance, so the first match is the shortest, and minDist keeps the smallest
				// value seen.
				if(nodesToCompare.getFirst().getTableID().equals(nodesToCompare.getSecond().getTableID())){
					if(minDist > curDist){
						minDist = curDist;
					}
					continue;
				}
				// Once a match is recorded, entries at that distance or beyond are not expanded,
				// which cuts the search short.
				if(curDist < minDist){
					relNode1 = nodesToCompare.getFirst();
					relNode2 = nodesToCompare.getSecond();
					// Only the first table moves and the second stays the target. Each table is
					// queued at most once, at the first level that reaches it.
					allNeighboursOfRelNode1 = getAllNeighbours(relNode1);
					for(NLPTable node : allNeighboursOfRelNode1){
						if(!visitedTableIDs.add(node.getTableID())){
							continue;
						}
						secondNextSetOfNodesToCheck.add(new Pair<Pair<NLPTable, NLPTable>, Integer>(new Pair<NLPTable, NLPTable>(node, relNode2), curDist + 1));
					}
				}
			}				
		} while (secondNextSetOfNodesToCheck.isEmpty() != Boolean.TRUE );
		
		// minDist still at its starting value means no queued table ever matched the target, so
		// the two tables are in separate parts of the graph.
		if(minDist == Integer.MAX_VALUE){	
			return null;
		}
		return minDist;
	}

	/**
	 * Parents come first and then children, so the search treats relations as undirected links.
	 */
	private List<NLPTable> getAllNeighbours(NLPTable relNode) {
		
		List<NLPTable> neighbourNodes = new ArrayList<NLPTable>();
		neighbourNodes.addAll(relNode.getParentTables());
		neighbourNodes.addAll(relNode.getChildTables());
		return neighbourNodes;
	}
	
	/**
	 * Turns the object IDs the request's user may access into table IDs for the given database.
	 */
	private Set<Long> getPermittedTables(Long dbID, HttpServletRequest request) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		return ZRNLPUtil.getTableIDForTableObjIDs(dbID, req, ZRNLPUtil.getPermittedObjIDS(dbID, req));
	}
	
	
	/**
	 * An admin or owner gets the very same array back. Anyone else gets a new array of the entries
	 * whose table ID is permitted, in the input order, which may be empty.
	 */
	private MetaDataInformation[] getPermittedMetaInfo(Long dbID, HttpServletRequest request, MetaDataInformation[] metaDataInformationArr) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner(dbID, req)){
			return metaDataInformationArr;
		}
		else{
			List<MetaDataInformation> permittedMetaDataInformationList = new ArrayList<MetaDataInformation>();
			Set<Long> permittedTableIDs = this.getPermittedTables(dbID, request);
			for(MetaDataInformation mdi: metaDataInformationArr)
			{
				if(permittedTableIDs.contains(mdi.getTableID()))
				{
					permittedMetaDataInformationList.add(mdi);
				}
			}
			return (MetaDataInformation[]) permittedMetaDataInformationList.toArray(new MetaDataInformation[permittedMetaDataInformationList.size()]);
		}
	}
	
	/**
	 * Gives the same admin-or-owner answer as getPermittedMetaInfo, but for one table ID instead
	 * of an array.
	 */
	private Boolean isPermissionAvailable(Long dbID, Long tableID, HttpServletRequest request) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner(dbID, req))
		{
			return true;
		}
		else
		{
			Set<Long> permittedTableIDs = ZRNLPUtil.getTableIDForTableObjIDs(dbID, req, ZRNLPUtil.getPermittedObjIDS(dbID, req));
			return permittedTableIDs.contains(tableID);
		}
	}
	
	/**
	 * Keeps input order. An empty permitted set gives an empty array.
	 */
	private MetaDataInformation[] getPermittedMetaDataInfoArr(MetaDataInformation[] metaDataInfoArr, Set<Long> permittedTableIDs)
	{
		List<MetaDataInformation> permittedMetaDataInfoList = new ArrayList<MetaDataInformation>();
		for(MetaDataInformation metaDataInfo : metaDataInfoArr)
		{
			Long tableID = metaDataInfo.getTableID();
			if(permittedTableIDs.contains(tableID))
			{
				permittedMetaDataInfoList.add(metaDataInfo);
			}
		}
		return (MetaDataInformation[]) permittedMetaDataInfoList.toArray(new MetaDataInformation[permittedMetaDataInfoList.size()]);
	}
	
	/**
	 * Every column type in the input stays in the result, even when filtering leaves its array
	 * empty.
	 */
	private Map<ColumnType, MetaDataInformation[]> getPermittedMetaDataInfoArrForColumnType(Map<ColumnType, List<MetaDataInformation>> columnTypeVSMetaDataInfoList, Set<Long> permittedTableIDS)
	{
		Map<ColumnType, MetaDataInformation[]> columnTypeVSPermittedMetaDataInfoArr = new HashMap<ColumnType, MetaDataInformation[]>();
		
		Iterator iterator = columnTypeVSMetaDataInfoList.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<ColumnType, List<MetaDataInformation>> entry = (Map.Entry<ColumnType, List<MetaDataInformation>>) iterator.next();
			ColumnType columnType = entry.getKey();
			List<MetaDataInformation> metaDataInfoList = entry.getValue();
			MetaDataInformation[] premittedMetaDataInfoArr = this.getPermittedMetaDataInfoArr((MetaDataInformation[]) metaDataInfoList.toArray(new MetaDataInformation[metaDataInfoList.size()]), permittedTableIDS);
			columnTypeVSPermittedMetaDataInfoArr.put(columnType, premittedMetaDataInfoArr);
		}
		
		return columnTypeVSPermittedMetaDataInfoArr;
	}
}
