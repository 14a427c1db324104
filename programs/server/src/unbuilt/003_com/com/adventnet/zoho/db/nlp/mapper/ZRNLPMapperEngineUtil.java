package com.adventnet.zoho.db.nlp.mapper;

import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.nlp.raz.dataholder.core.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.mapper.EntityInformation;
import com.zoho.nlp.raz.dataholder.mapper.MapperCombination;
import com.zoho.nlp.raz.datamodel.meta.ColumnDetails;
import com.zoho.nlp.raz.datamodel.meta.DefaultType;
import com.zoho.nlp.raz.datamodel.meta.TableDetails;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRNLPMapperEngineUtil {
    private static final Logger LOGGER = Logger.getLogger(ZRNLPMapperEngineUtil.class.getName());
    
    public static final int MIN_MAPPER_FULLCOMBINATIONS = 1;           // Mimnimum Full Complete Combinations When Searching Incrementally
    public static final int MIN_MAPPER_PARTIALCOMBINATIONS = 25;       // Mimnimum Partial Complete Combinations When Searching Incrementally
    /**
     * These index the two-slot combination lists: slot 0 holds full combinations, slot 1 partial
     * ones.
     */
    public static final int FULLCOMBINAITON = 0;
    public static final int PARTIALCOMBINAITON = 1;
    
    private static final int RELDISTANCE_FOR_LOW_PRIORITY = 10;
    
    
    /* Constant String Strings used for JSON keys*/
    private static final String DIMENSION = "dimension", MEASURE = "measure", CRITERIA = "criteria";
    private static final String DIMCRITERIA = "criteriadimension";
    private static final String MEACRITERIA = "criteriameasure";   
    
    /**
     * Simple add the second combination to first Combinaiton list
     * @param validReports The involved valid report
     * @param newValidCombinations New Valid Combination
     */
    static void addAllCombinations(List<List<MapperCombination>> validReports,List<List<MapperCombination>> newValidCombinations) {
          // Both lists need at least two slots, or IndexOutOfBoundsException is thrown. Entries
          // are appended, not merged, so duplicates stay.
          validReports.get(FULLCOMBINAITON).addAll(newValidCombinations.get(FULLCOMBINAITON));
          validReports.get(PARTIALCOMBINAITON).addAll(newValidCombinations.get(PARTIALCOMBINAITON));
    }
    
    /**
     * To get the Table Combinaiton in which this range Column is
     * @param aliasVsTblIdListMap Alias vs Table ID list map
     * @param colAliasList Column Alias List
     * @param n Current Index
     * @param tblIdList Iterated Table ID List
     * @param tblCombinationMapByTypeList Iterated Table ID List Map
     */
    public static void getTblCombinationFromCols(Map<String, List<Long>> aliasVsTblIdListMap,List<String> colAliasList,int n,
            List<Long> tblIdList, Map<Set<Long>, List<List<Long>>> tblCombinationMapByTypeList) {
        if(n >= colAliasList.size()) {               // Every alias has a table: record the combination under its table set
            // Duplicate tables collapse in the key, so [2,2] is filed under {2}. The key must not
            // be changed afterwards, because later lookups hash on it.
            Set<Long> tblIdSet = new HashSet<Long>(tblIdList);
            List<List<Long>> tblCombinaitonList = tblCombinationMapByTypeList.get(tblIdSet);
            if(tblCombinaitonList == null) {
                tblCombinaitonList = new ArrayList<List<Long>>();
                tblCombinationMapByTypeList.put(tblIdSet, tblCombinaitonList);
            }
            // tblIdList is a fresh copy per branch, so storing it directly does not share it with
            // another combination.
            tblCombinaitonList.add(tblIdList);
            return;
        }
        // An alias with an empty table list yields no combinations for the whole column list, and
        // an alias missing from the map throws NullPointerException. An empty alias list records
        // one empty combination under the empty set.
        Iterator<Long> tblIte = aliasVsTblIdListMap.get(colAliasList.get(n)).iterator();
        while(tblIte.hasNext()) {
            List<Long> newTblIdList = new ArrayList<Long>(tblIdList);
            newTblIdList.add(tblIte.next());
            getTblCombinationFromCols(aliasVsTblIdListMap, colAliasList,n+1, newTblIdList, tblCombinationMapByTypeList);
       }
    }
    
    public static boolean validate(Set<Long> dimTbls, Set<Long> criDimtbls, Set<Long> meaTbls, 
            ZRGraphModel graphModel, boolean isMultiPathAllowed,ZDBRequest req) throws Exception {
        return ZRRelUtil.validate(dimTbls,criDimtbls,meaTbls,graphModel,isMultiPathAllowed, req);
    }

    /**
     * To get the Relation Distance of related Tables (the closeness in relationship length priority for reports suggestions)
     * @param tblSet Table Set
     * @param graphModel graph model for Distance calculation
     * @return Return the relationship Distance (RelLength)
     */
    public static double getRelDistance(Set<Long> tblSet, ZRGraphModel graphModel) {
        // Sorting happens on this copy, so the caller's set is not reordered.
        List<Long> tableIdList = new ArrayList<Long>(tblSet);
        return getRelDistance(tableIdList, graphModel);
    }
    
    /**
     * To Return Relationship distance from table Id List 
     * @param tableIdList table Id List, sorted in place
     * @param graphModel graph model for Distance calculation
     * @return Return the relationship Distance (RelLength)
     */
    public static double getRelDistance(List<Long> tableIdList, ZRGraphModel graphModel) {
        // A single table has no relationship to walk, so its distance is 0.
        if(tableIdList.size() == 1) {
            return 0;
        }
        // After sorting, only the first and last tables are measured; the tables in between do not
        // enter the result.
        ZRGraphUtil.sortTablesIdList(graphModel,tableIdList);
        return ZRGraphUtil.getRelDistance(tableIdList.get(0),tableIdList.get(tableIdList.size()-1),graphModel);
    }
    
    /**
     * To get Relation distance from table set
     * @param tblSet
     * @param zdbid
     * @param zdbRequest
     * @return Return the relationship Distance (RelLength)
     * @throws Exception
     */
    public static Double getRelDistance(Set<String> tblSet, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest).getGraphModel();
        List<Long> tableIdList = new ArrayList<Long>();
        // Table names are resolved to ids through the same graph model used for the distance.
        for(String tblName : tblSet) {
            tableIdList.add(graphModel.getTableIdFromTblName(tblName));
        }
        return getRelDistance(tableIdList, graphModel);
    }
    
    /**
     * Convert the table set to a string
     * @param set table set
     * @return string formed from the table set
     */
    public static String stringSetToString(Set<Long> set) {
        Iterator<Long> ite = set.iterator();
        StringBuilder sb = new StringBuilder();
        // Each id is followed by " - ", so {3,7} gives "3 - 7 - " in set iteration order. An empty
        // set gives an empty string.
        while(ite.hasNext()) {
            sb.append(ite.next()).append(" - ");
        }
        return sb.toString();
    }
    
    /**
     * QA TESTING
     * Mapper for Web-Client
     * @param dbId DB Id
     * @param jsonData The JSON Object 
     * @param request WebClient Request
     * @param resp
     * @return String JSON array
     * @throws Exception Exception
     */
    public static String getMappedColumnsWrapperQA(Long dbId, JSONObject jsonData, ZDBRequestHttpImpl request,
            HttpServletResponse resp) throws Exception {
        JSONArray dimJArray = (JSONArray)ZDBReportAPIUtil.getJsonValue(jsonData, DIMENSION, false);
        ColumnDetails[][] dimArray = getColumnDetailsArrayFromJSON(dimJArray, dbId, request);
        
        JSONArray meaJArray = (JSONArray)ZDBReportAPIUtil.getJsonValue(jsonData, MEASURE,false);
        ColumnDetails[][] meaArray = getColumnDetailsArrayFromJSON(meaJArray, dbId, request);
        
        JSONArray criDimJArray = (JSONArray)ZDBReportAPIUtil.getJsonValue(jsonData, DIMCRITERIA,false);
        ColumnDetails[][] criDimArray = getColumnDetailsArrayFromJSON(criDimJArray, dbId, request);
        
        JSONArray criMeaJArray = (JSONArray)ZDBReportAPIUtil.getJsonValue(jsonData, MEACRITERIA, false);
        ColumnDetails[][] criMeaArray = getColumnDetailsArrayFromJSON(criMeaJArray, dbId, request);

        long startTime = System.nanoTime();
        ZRNLPMapperClusterSeperator mo = new ZRNLPMapperClusterSeperator(dbId,getQDEntityInfoArr(dimArray),
                getQDEntityInfoArr(meaArray),getQDEntityInfoArr(criDimArray),getQDEntityInfoArr(criMeaArray),
                request);
        List<List<MapperCombination>> possibleReports = mo.getReportCombinations(request.request);
        long endTime = System.nanoTime();
        // Elapsed time is logged in nanoseconds.
        LOGGER.log(Level.INFO, "Mapper Runtime:" +String.valueOf(endTime-startTime) + " ns");
        JSONArray reportArray = new JSONArray();
        // With MIN_MAPPER_FULLCOMBINATIONS at 1, an empty JSON array is returned only when no
        // lists came back at all.
        if(possibleReports == null || (possibleReports.size() < MIN_MAPPER_FULLCOMBINATIONS)) {
            return reportArray.toString();
        }
        // All lists are flattened in order into one array, so the full and partial split is not
        // kept in the output.
        Iterator<List<MapperCombination>> ite = possibleReports.iterator();
        while(ite.hasNext()) {
            Iterator<MapperCombination> combiIte = ite.next().iterator();
            while(combiIte.hasNext()) {
                reportArray.put(getJSONObjectFromCombination(combiIte.next()));
            }
        }
        return reportArray.toString();
    }
    
    /**
     * To get QDEntityInfo[] from ColumnDetails[][]
     * @param columnDetails2DArr
     * @return
     */
    private static QDEntityInfo[] getQDEntityInfoArr(ColumnDetails[][] columnDetails2DArr) {
        List<QDEntityInfo> entityInfoList = new ArrayList<QDEntityInfo>();
        for(ColumnDetails[] columnDetailsArr : columnDetails2DArr) {
            QDEntityInfo entityInfo = new QDEntityInfo();
            entityInfoList.add(entityInfo);
        }
        // The result has one entry per outer group, so its length matches the input.
        return entityInfoList.toArray(new QDEntityInfo[entityInfoList.size()]);
    }
    
    /**
     * To get the mapped column help-JSON-Object from the mapped column combination 
     * @param c the mapped Column combination
     * @return The mapped column help-JSON-Object 
     * @throws Exception
     */
    private static JSONObject getJSONObjectFromCombination(MapperCombination c) throws Exception {
        JSONObject result = new JSONObject();
        EntityInformation dim[] = c.getDimensionEntityInformation();
        EntityInformation mea[] = c.getMeasureEntityInformation();  
        EntityInformation cri[] = c.getCriteriaEntityInformation();
        // Empty sections are left out of the object, while "rellength" is always present.
        if(dim.length > 0){ result.accumulate(DIMENSION, getJSONArrayFromLocArray(dim)); }
        if(mea.length > 0){ result.accumulate(MEASURE, getJSONArrayFromLocArray(mea)); }
        if(cri.length > 0){ result.accumulate(CRITERIA, getJSONArrayFromLocArray(cri)); }
        result.accumulate("rellength", c.getDistance());
        return result;
    }
    
    /**
     * To get JSONArray with one empty JSONObject per EntityInformation
     * @param colDetArr
     * @return
     * @throws Exception 
     */
    private static JSONArray getJSONArrayFromLocArray(EntityInformation[] colDetArr) throws Exception {
        JSONArray colDetJArray = new JSONArray();
        for(int i=0; i<colDetArr.length; i++) {
            JSONObject jsonObject = new JSONObject();
            colDetJArray.put(jsonObject);
        }
        return colDetJArray;
    }
    
    
    /**
     * To get ColumnDetails[][] from JSON Object
     * @param jsonArray
     * @return ColumnDetails array 2D
     * @throws Exception 
     */
    private static ColumnDetails[][] getColumnDetailsArrayFromJSON(JSONArray jsonArray, Long dbId, ZDBRequest req) throws Exception {
        // A null array means no columns of that type and gives a zero-length result.
        if(jsonArray == null) {
            return new ColumnDetails[0][];
        }
        ZRGraphModel relModelGraph = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        ColumnDetails[][] colDet2dArr = new ColumnDetails[jsonArray.length()][];
        for(int i=0;i < jsonArray.length(); i++) {
            // Each element is an array of objects with "colname" and "tablename". org.json
            // getString throws JSONException when either is absent.
            JSONArray col = jsonArray.getJSONArray(i);
            ColumnDetails[] colDetArr = new ColumnDetails[col.length()];
            for(int j=0; j<col.length(); j++) {
                JSONObject colDet = col.getJSONObject(j);
                String colName = colDet.getString("colname");
                String tblDispName = colDet.getString("tablename");
                // The first element returned for the display name is taken as the table name.
                String tableName = (String)relModelGraph.getTabDetByDispName(tblDispName)[0];
                colDetArr[j] = new ColumnDetails(new TableDetails(tblDispName,tableName,null,null,0), colName,
                        null, null, null, DefaultType.NIL, null, null, null, 0, null);
            }
            colDet2dArr[i] = colDetArr;
        }
        return colDet2dArr;
    } 
}
