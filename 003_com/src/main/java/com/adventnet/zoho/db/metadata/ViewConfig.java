package com.adventnet.zoho.db.metadata;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;

public class ViewConfig {
    public ArrayList virtualCols;

    public long viewId;

    public Object[] viewDet;

    public Map<Long, Object[]> viewColsMap;

    public ArrayList<Object[]> viewCols;

    public String viewColNameMap;

    public int relDateTypeForView;

    public long lastAccessTime;

    public boolean isImmutable;

    public String groupIdToWhichObjectIsShared;

    public static final Object colPropMap = null /*VAL*/;

    public HashMap<Object,ArrayList<Object[]>> colFmtMap;

    public Map<Object, Object[]> allViewColsMap;

    public HashMap<String, Object[]> allViewColLCaseDispNameMap;

    public static final String PARENT_MEA_COL_TYPE = "PARENT_MEA_COL_TYPE";

    public static final String PARENT_DIM_COL_TYPE = "PARENT_DIM_COL_TYPE";

    public ViewConfig createCopy() {
        throw new UnsupportedOperationException("ViewConfig.createCopy not written yet");
    }

    public void createCopy(ReportViewConfig reportViewConfig) {
        throw new UnsupportedOperationException("ViewConfig.createCopy not written yet");
    }

    public List<Long> getAllColIDsOfType(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getAllColIDsOfType not written yet");
    }

    public Set<Long> getAllInvolvedTblObjIds(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getAllInvolvedTblObjIds not written yet");
    }

    public static ViewConfig getClone(ViewConfig vc) {
        throw new UnsupportedOperationException("ViewConfig.getClone not written yet");
    }

    public Map<Long, Object[]> getColDetails() {
        throw new UnsupportedOperationException("ViewConfig.getColDetails not written yet");
    }

    public Object getColIdTabObjIdMap() {
        throw new UnsupportedOperationException("ViewConfig.getColIdTabObjIdMap not written yet");
    }

    public boolean getColMetaDataByColAndTableColName(String name) {
        throw new UnsupportedOperationException("ViewConfig.getColMetaDataByColAndTableColName not written yet");
    }

    public Object[] getColMetaModelByColId(Long id) {
        throw new UnsupportedOperationException("ViewConfig.getColMetaModelByColId not written yet");
    }

    public Object[] getColMetaModelByColName(String name) {
        throw new UnsupportedOperationException("ViewConfig.getColMetaModelByColName not written yet");
    }

    public HashMap getColumnFormatMap(Long id) {
        throw new UnsupportedOperationException("ViewConfig.getColumnFormatMap not written yet");
    }

    public Long[] getCompleteParentViewIds(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getCompleteParentViewIds not written yet");
    }

    public static ViewConfig getConfig(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getConfig not written yet");
    }

    public static ViewConfig getConfig(Long id, Object[] objectArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getConfig not written yet");
    }

    public ArrayList getCriteriaList() {
        throw new UnsupportedOperationException("ViewConfig.getCriteriaList not written yet");
    }

    public CustomFormulaConfig getCustomFormulaConfig(Long id) {
        throw new UnsupportedOperationException("ViewConfig.getCustomFormulaConfig not written yet");
    }

    public Map<Integer,Map<String,Object[]>> getCustomGeoLocationDet() {
        throw new UnsupportedOperationException("ViewConfig.getCustomGeoLocationDet not written yet");
    }

    public long getDBID() {
        throw new UnsupportedOperationException("ViewConfig.getDBID not written yet");
    }

    public Object getDesc() {
        throw new UnsupportedOperationException("ViewConfig.getDesc not written yet");
    }

    public String getDisplayFormula(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getDisplayFormula not written yet");
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException("ViewConfig.getDisplayName not written yet");
    }

    public Object getFieldMetaData(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ViewConfig.getFieldMetaData not written yet");
    }

    public HashMap getFilterCriteria(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getFilterCriteria not written yet");
    }

    public ArrayList<Object[]> getFormulaColumnList() {
        throw new UnsupportedOperationException("ViewConfig.getFormulaColumnList not written yet");
    }

    public ZDBFormulaConfig getFormulaConfig(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getFormulaConfig not written yet");
    }

    public Map getFormulaConfigDet(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getFormulaConfigDet not written yet");
    }

    public Object getFormulaIdVsParentObjId() {
        throw new UnsupportedOperationException("ViewConfig.getFormulaIdVsParentObjId not written yet");
    }

    public Object getGeoColDetbyRole() {
        throw new UnsupportedOperationException("ViewConfig.getGeoColDetbyRole not written yet");
    }

    public Object[] getGeoHrchyDetByColId(Long id) {
        throw new UnsupportedOperationException("ViewConfig.getGeoHrchyDetByColId not written yet");
    }

    public ZRGraphModel getGraphModel(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getGraphModel not written yet");
    }

    public Object[] getInvolvedDateColumn(ZDBRequest request, JSONArray jSONArray, List<Object[]> list, boolean flag) {
        throw new UnsupportedOperationException("ViewConfig.getInvolvedDateColumn not written yet");
    }

    public List<Long> getParentViewIds() {
        throw new UnsupportedOperationException("ViewConfig.getParentViewIds not written yet");
    }

    public HashMap getPermIdDrillColsMap(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getPermIdDrillColsMap not written yet");
    }

    public String getPrivateKey() {
        throw new UnsupportedOperationException("ViewConfig.getPrivateKey not written yet");
    }

    public ZRRelationshipModel getRelationshipData(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getRelationshipData not written yet");
    }

    public int getRelativeDateTypeForColumn(long id) {
        throw new UnsupportedOperationException("ViewConfig.getRelativeDateTypeForColumn not written yet");
    }

    public Object[] getScheduleSet() {
        throw new UnsupportedOperationException("ViewConfig.getScheduleSet not written yet");
    }

    public Object getSharedToSharedByMapForView() {
        throw new UnsupportedOperationException("ViewConfig.getSharedToSharedByMapForView not written yet");
    }

    public Object getTableDispName() {
        throw new UnsupportedOperationException("ViewConfig.getTableDispName not written yet");
    }

    public Long getTableId() {
        throw new UnsupportedOperationException("ViewConfig.getTableId not written yet");
    }

    public String getTableName() {
        throw new UnsupportedOperationException("ViewConfig.getTableName not written yet");
    }

    public Object getURLProps() {
        throw new UnsupportedOperationException("ViewConfig.getURLProps not written yet");
    }

    public Set<Long> getUserViewColIds(ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ViewConfig.getUserViewColIds not written yet");
    }

    public ArrayList<Object[]> getUserViewCols(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getUserViewCols not written yet");
    }

    public boolean getUserVsSharedCols(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getUserVsSharedCols not written yet");
    }

    public Object[] getViewColDetByColId(Long id) {
        throw new UnsupportedOperationException("ViewConfig.getViewColDetByColId not written yet");
    }

    public String getViewProp(String name) {
        throw new UnsupportedOperationException("ViewConfig.getViewProp not written yet");
    }

    public int getViewType() {
        throw new UnsupportedOperationException("ViewConfig.getViewType not written yet");
    }

    public HashMap<Object, Object[]> getVirtualColsMap() {
        throw new UnsupportedOperationException("ViewConfig.getVirtualColsMap not written yet");
    }

    public HashMap getzuidDrillPermsMap(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.getzuidDrillPermsMap not written yet");
    }

    public boolean hasFormulaColumn() {
        throw new UnsupportedOperationException("ViewConfig.hasFormulaColumn not written yet");
    }

    public boolean isAnalysisView() {
        throw new UnsupportedOperationException("ViewConfig.isAnalysisView not written yet");
    }

    public boolean isConfigToBeUpdatedTemporarily(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.isConfigToBeUpdatedTemporarily not written yet");
    }

    public boolean isNew() {
        throw new UnsupportedOperationException("ViewConfig.isNew not written yet");
    }

    public static DataObject isNew(Long id) {
        throw new UnsupportedOperationException("ViewConfig.isNew not written yet");
    }

    public static boolean isNewView(Object obj) {
        throw new UnsupportedOperationException("ViewConfig.isNewView not written yet");
    }

    public boolean isOrgPublic() {
        throw new UnsupportedOperationException("ViewConfig.isOrgPublic not written yet");
    }

    public boolean isPrivateKeyFound() {
        throw new UnsupportedOperationException("ViewConfig.isPrivateKeyFound not written yet");
    }

    public boolean isSnapshotTable() {
        throw new UnsupportedOperationException("ViewConfig.isSnapshotTable not written yet");
    }

    public boolean isViewPublic() {
        throw new UnsupportedOperationException("ViewConfig.isViewPublic not written yet");
    }

    public void saveConfig(boolean flag, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ViewConfig.saveConfig not written yet");
    }

    public void update(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.update not written yet");
    }

    public void updateGeneratedConfigState() {
        throw new UnsupportedOperationException("ViewConfig.updateGeneratedConfigState not written yet");
    }

    public void updateObjDetailsFromRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewConfig.updateObjDetailsFromRequest not written yet");
    }
}
