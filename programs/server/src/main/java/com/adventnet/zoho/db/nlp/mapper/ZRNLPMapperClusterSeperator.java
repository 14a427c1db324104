package com.adventnet.zoho.db.nlp.mapper;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Splits the mapping of a question's entities by cluster (tables joined by relations): each
 * cluster's reports are found by ZRNLPMapperCoreValidator. An entity that names no table may come
 * from any table of the cluster.
 */
public class ZRNLPMapperClusterSeperator {

    private final Long dbId;
    private final QDEntityInfo[] dimensions;
    private final QDEntityInfo[] measures;
    private final QDEntityInfo[] criteriaDimensions;
    private final QDEntityInfo[] criteriaMeasures;
    private final ZDBRequest request;

    public ZRNLPMapperClusterSeperator(Long dbId, QDEntityInfo[] dimensions, QDEntityInfo[] measures, QDEntityInfo[] criteriaDimensions, QDEntityInfo[] criteriaMeasures, ZDBRequest request) {
        this.dbId = dbId;
        this.dimensions = dimensions;
        this.measures = measures;
        this.criteriaDimensions = criteriaDimensions;
        this.criteriaMeasures = criteriaMeasures;
        this.request = request;
    }

    /** The reports of every cluster: the full combinations, then the partial ones (see ZRNLPMapperEngineUtil). */
    public List<List<MapperCombination>> getReportCombinations(HttpServletRequest hsr) throws Exception {
        List<List<MapperCombination>> reports = new ArrayList<>();
        reports.add(new ArrayList<MapperCombination>());
        reports.add(new ArrayList<MapperCombination>());
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, request).getGraphModel();
        for (Integer clusterId : ZRGraphUtil.getClusterIdSet(graphModel)) {
            List<Long> clusterTables = new ArrayList<>(ZRGraphUtil.getTableIdsInCluster(clusterId, graphModel));
            Map<String, List<Long>> aliasVsTblIdListMap = new HashMap<>();
            Map<String, Map<Long, List<RAZEntityInfo>>> aliasVsTblEntityMap = new HashMap<>();
            // The validator reads the types in this order: dimension, measure, criteria measure, criteria dimension.
            Map<String, List<String>> typeVsColAliasListMap = new LinkedHashMap<>();
            addEntities("dimension", dimensions, clusterTables, aliasVsTblIdListMap, aliasVsTblEntityMap, typeVsColAliasListMap); // No I18N
            addEntities("measure", measures, clusterTables, aliasVsTblIdListMap, aliasVsTblEntityMap, typeVsColAliasListMap); // No I18N
            addEntities("criteriameasure", criteriaMeasures, clusterTables, aliasVsTblIdListMap, aliasVsTblEntityMap, typeVsColAliasListMap); // No I18N
            addEntities("criteriadimension", criteriaDimensions, clusterTables, aliasVsTblIdListMap, aliasVsTblEntityMap, typeVsColAliasListMap); // No I18N
            ZRNLPMapperCoreValidator validator = new ZRNLPMapperCoreValidator(dbId, aliasVsTblIdListMap, aliasVsTblEntityMap, typeVsColAliasListMap,
                    dimensions.length == 0, measures.length == 0, criteriaMeasures.length == 0, criteriaDimensions.length == 0);
            reports.get(ZRNLPMapperEngineUtil.FULLCOMBINAITON).addAll(validator.getPossibleReports(request));
        }
        return reports;
    }

    private static void addEntities(String type, QDEntityInfo[] entities, List<Long> clusterTables, Map<String, List<Long>> aliasVsTblIdListMap,
            Map<String, Map<Long, List<RAZEntityInfo>>> aliasVsTblEntityMap, Map<String, List<String>> typeVsColAliasListMap) {
        if (entities.length == 0) {
            return;
        }
        List<String> aliases = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            String alias = type + i;
            Map<Long, List<RAZEntityInfo>> tblEntities = new HashMap<>();
            for (Long tableId : clusterTables) {
                List<RAZEntityInfo> entityInfos = new ArrayList<>();
                entityInfos.add(new RAZEntityInfo());
                tblEntities.put(tableId, entityInfos);
            }
            aliases.add(alias);
            aliasVsTblIdListMap.put(alias, clusterTables);
            aliasVsTblEntityMap.put(alias, tblEntities);
        }
        typeVsColAliasListMap.put(type, aliases);
    }
}
