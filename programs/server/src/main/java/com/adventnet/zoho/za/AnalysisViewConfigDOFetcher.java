/*
 * Gathers every configuration table of one analysis view into a single DataObject and hands out
 * per-table slices of it. The viewId constructor loads a base DO, then fetches dozens of related
 * DOs one after another and appends each to fullDO. Several fetches are keyed by ids pulled from
 * column 1 of earlier results (view column instances, criteria, filters, property set, conditional
 * formats, custom formats), so those fetches must keep their order. Other branches depend on the
 * view type read from the base object row, with types 8 and 3 adding tables. The second
 * constructor wraps an already assembled DO instead. The getters then carve one or more tables
 * back out of fullDO.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalysisViewConfigDOFetcher implements ZDBMetaDataConstants {

    private static final Logger LOGGER = Logger.getLogger(AnalysisViewConfigDOFetcher.class.getName());
    /**
     * View type unboxed from column index 5 of the first ZDBDBObject row; 8 adds the widget tables
     * and widget format mappings, 3 adds pivot criteria.
     */
    private int type;
    /**
     * Accumulated DO holding rows from every fetched table; each getter reads from this.
     */
    private DataObject fullDO;
    /**
     * DO with the view's own object rows; from the first constructor it is whatever getZDBBaseDO
     * returns, from the second it holds just the first ZDBDBObject and first ZAAnalysisView rows.
     */
    private DataObject baseDO;

    /**
     * Builds fullDO by querying each table for the view. Each append merges into the same
     * WritableDataObject, so a later fetch can rely only on ids read from the separate DO that an
     * earlier fetch returned, not on fullDO.
     */
    public AnalysisViewConfigDOFetcher(Long viewId) throws Exception {

	baseDO = AnalysisConfigUtil.getZDBBaseDO(viewId);

	// Calling toString on a null base DO raises the NullPointerException, which logs the view id
	// and schema details before being rethrown.
	try {
	    baseDO.toString();
	} catch (NullPointerException ex) {
	    LOGGER.log(Level.INFO, "ERROR VIEWID: {0}", viewId);
	    ZDBGeneralUtil.printCurrentSchemaDetails(false);
	    throw ex;
	}

	fullDO = new WritableDataObject();
	fullDO.append(baseDO);
	type = (int) baseDO.getFirstRow("ZDBDBObject").get(5);

	//Relations
	DataObject relObjDO = AnalysisConfigUtil.getZDBRelObjDO(viewId);
	fullDO.append(relObjDO);

	DataObject relLookUpDO = AnalysisConfigUtil.getZDBRelLookupDO(viewId);
	fullDO.append(relLookUpDO);

	DataObject relLookUpJoinInfoDO = AnalysisConfigUtil.getZDBRelLookupJoinInfoDO(viewId);
	fullDO.append(relLookUpJoinInfoDO);

	DataObject viewRelJoinInfoDO = AnalysisConfigUtil.getZAViewRelJoinInfoDO(viewId);
	fullDO.append(viewRelJoinInfoDO);

	//View Columns
	DataObject vciDo = AnalysisConfigUtil.getViewColInstDetails(viewId);
	fullDO.append(vciDo);

	DataObject strCrDo = AnalysisConfigUtil.getStringCriteriaDetails(viewId);
	fullDO.append(strCrDo);

	// Column 1 values of ZAViewColInst; most later fetches that take vciIds depend on this list,
	// so the column instance fetch has to run first.
	List<Long> vciIds = ZDBDoUtil.getValList(vciDo, "ZAViewColInst", 1);

	DataObject mcDo = AnalysisConfigUtil.getMovingCalcDetails(viewId, vciIds);
	fullDO.append(mcDo);

	DataObject vcInstFuncDo = AnalysisConfigUtil.getViewColInstFuncDetails(viewId, vciIds);
	fullDO.append(vcInstFuncDo);

	DataObject showTotalsAsOper = AnalysisConfigUtil.getShowTotalsAsOpers(viewId, vciIds);
	fullDO.append(showTotalsAsOper);

	DataObject exprDo = AnalysisConfigUtil.getExprFormulaDetails(viewId, vciIds);
	fullDO.append(exprDo);

	DataObject vcipDo = AnalysisConfigUtil.getViewColInstPropDetails(viewId, vciIds);
	fullDO.append(vcipDo);

	DataObject vciGeoDo = AnalysisConfigUtil.getViewColInstGeoDetails(viewId, vciIds);
	fullDO.append(vciGeoDo);
	//View Criteria

	DataObject cclDo = AnalysisConfigUtil.getCriteriaColListDetails(viewId);
	fullDO.append(cclDo);

	// Criteria ids from ZACriteria column 1, used only to load the ranking criteria.
	List<Long> cclIds = ZDBDoUtil.getValList(cclDo, "ZACriteria", 1);

	DataObject rnkcclDo = AnalysisConfigUtil.getRankingCriteriaColListDetails(viewId, cclIds);
	fullDO.append(rnkcclDo);
	
	DataObject legDetDo = AnalysisConfigUtil.getLgndDetListDetails(viewId, vciIds);
	fullDO.append(legDetDo);

	DataObject legRangeDo = AnalysisConfigUtil.getLegndRangeDetails(viewId, vciIds);
	fullDO.append(legRangeDo);

	DataObject chartpropDo = AnalysisConfigUtil.getChartPropDetails(viewId);
	fullDO.append(chartpropDo);

	DataObject themePropDo = AnalysisConfigUtil.getThemePropDetals(viewId);
	fullDO.append(themePropDo);

	DataObject pivotPropDo = AnalysisConfigUtil.getPivotViewPropsDetails(viewId);
	fullDO.append(pivotPropDo);

	//Widget
	if(type == 8) {
		DataObject zawDo = AnalysisConfigUtil.getZAWidgetDetails(viewId);
		fullDO.append(zawDo);
		
		List<Long> widgetIds = ZDBDoUtil.getValList(zawDo, "ZAWidgetConfig", 1);
		
		DataObject zawpDo = AnalysisConfigUtil.getZAWidgetPropDetails(viewId, widgetIds);
		fullDO.append(zawpDo);
		
		DataObject zawlDo = AnalysisConfigUtil.getZAWidgetLayoutDetails(viewId);
		fullDO.append(zawlDo);
		
		DataObject zawkvDo = AnalysisConfigUtil.getZAWidgetKeyValueDetails(viewId);
		fullDO.append(zawkvDo);
	}
	
	
	//View Master Filters
	DataObject vmfDo = AnalysisConfigUtil.getVMFilterCriteriaDetails(viewId);
	fullDO.append(vmfDo);
	
	//path
	DataObject pathDo = AnalysisConfigUtil.getPathDetails(viewId);
	fullDO.append(pathDo);

	// Filter ids come from the ZAVMFilters table fetched above and key the related-criteria fetch.
	List<Long> relIds = ZDBDoUtil.getValList(vmfDo, "ZAVMFilters", 1);
	DataObject vmfRelDo = AnalysisConfigUtil.getVMFilterRelCriteriaDetails(viewId, relIds);
	fullDO.append(vmfRelDo);
	
	//CS
	DataObject zaCSToViewDo = AnalysisConfigUtil.getCSToViewDetails(viewId, vciIds);
	fullDO.append(zaCSToViewDo);
	
	//Range values
	DataObject rangeDo = AnalysisConfigUtil.getRangeDetails(viewId, vciIds);
	fullDO.append(rangeDo);
	
	DataObject propDo = AnalysisConfigUtil.getZDBPropSetDetails(viewId);
	fullDO.append(propDo);
	
	// The seven property detail fetches run only when a property set exists for the view.
	if(propDo.containsTable("ZAPropertySet")) {
	    // Only one property set id is taken from column 1 of ZAPropertySet, so only that set's
	    // details are loaded.
	    Long propSetId = (Long) propDo.getValue("ZAPropertySet", 1, (Row) null);

	    DataObject propInstDo = AnalysisConfigUtil.getZDBPropInstanceDetails(propSetId);
	    fullDO.append(propInstDo);
	    
	    DataObject strPropDo = AnalysisConfigUtil.getZDBStringPropDetails(propSetId);
	    fullDO.append(strPropDo);
	    
	    DataObject doublePropDo = AnalysisConfigUtil.getZDBDoublePropDetails(propSetId);
	    fullDO.append(doublePropDo);
	    
	    DataObject clrPropDo = AnalysisConfigUtil.getZDBColorPropDetails(propSetId);
	    fullDO.append(clrPropDo);
	    
	    DataObject fontPropDo = AnalysisConfigUtil.getZDBFontPropDetails(propSetId);
	    fullDO.append(fontPropDo);
	    
	    DataObject multiValPropDo = AnalysisConfigUtil.getZDBMultiValuePropDetails(propSetId);
	    fullDO.append(multiValPropDo);
	    
	    DataObject tholdPropDo  = AnalysisConfigUtil.getZDBTholdPropDetails(propSetId);
	    fullDO.append(tholdPropDo);
	}
	
	if(type == 3) {
	    DataObject pvcpDo = AnalysisConfigUtil.getPivotCriteriaDetails(viewId);
	    fullDO.append(pvcpDo);
	}

	DataObject zacf = AnalysisConfigUtil.getZACustomFormatDetails(viewId);
	fullDO.append(zacf);

	DataObject condFormatDo = AnalysisConfigUtil.getZACondFormatDetails(viewId, vciIds);
	fullDO.append(condFormatDo);
	// Condition lists are fetched only when conditional format rows exist, keyed by their column 1
	// ids.
	if(condFormatDo.containsTable("ZACondFormat")) {
	    List<Long> condFormIds = ZDBDoUtil.getValList(condFormatDo, "ZACondFormat", 1);
	    DataObject condListDo = AnalysisConfigUtil.getZACondListDetails(viewId, condFormIds);
	    fullDO.append(condListDo);
	}

	DataObject zrAlertDO = AnalysisConfigUtil.getZRAlertDetails(viewId);
	fullDO.append(zrAlertDO);
	ZDBDoUtil.getValList(zrAlertDO, "ZRAlert", 1);

	// Custom format ids come from the zacf DO loaded earlier; type 8 views merge widget and view
	// column mappings into one DO, while other types load view column mappings plus the separate
	// MA mappings.
	List<Long> formatIds = ZDBDoUtil.getValList(zacf, "ZACustomFormat", 1);
	if (type == 8) {
	    DataObject zacfMappings = AnalysisConfigUtil.getZAWCToCFMapperDetails(viewId, formatIds);
	    zacfMappings.append(AnalysisConfigUtil.getZAVCToCFMapperDetails(viewId, formatIds));
	    fullDO.append(zacfMappings);
	} else {
	    DataObject zacfMappings = AnalysisConfigUtil.getZAVCToCFMapperDetails(viewId, formatIds);
	    fullDO.append(zacfMappings);
	    DataObject zacfMAMappings = AnalysisConfigUtil.getZAVCMAToCFMapperDetails(viewId, formatIds);
	    fullDO.append(zacfMAMappings);
	}
    }

    /**
     * Wraps a DO already assembled elsewhere; fullDO holds the same reference rather than a copy,
     * and the type is read from its first ZDBDBObject row, which must exist.
     */
    public AnalysisViewConfigDOFetcher(DataObject fullDo) throws Exception {
	fullDO = fullDo;
	baseDO = new WritableDataObject();
	Row dboRow = fullDO.getFirstRow("ZDBDBObject");
	type = (int) dboRow.get(5);
	baseDO.addRow(dboRow);
	baseDO.addRow(fullDO.getFirstRow("ZAAnalysisView"));
    }

    /**
     * Contents depend on which constructor ran.
     */
    public DataObject getBaseDO() throws Exception {
	return baseDO;
    }

    /**
     * Returns the live DO, so changes made by the caller show up in every later getter.
     */
    public DataObject getFullDO() throws Exception {
	return fullDO;
    }

    /**
     * Returns a clone so that callers can change it without touching this fetcher's fullDO.
     */
    public DataObject getFullDOClone() throws Exception {
		return (DataObject) fullDO.clone();
	}

    /**
     * Each getter below builds its DO from fullDO via AnalysisConfigUtil.getRowsFromDO on the
     * named table.
     */
    public DataObject getRelObjDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBRelatedDBObject");
    }

    public DataObject getRelLookUpDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBRelatedLookup");
    }

    public DataObject getRelLookUpJoinInfoDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBRelatedLookupJoinInfo");
    }

    public DataObject getViewRelJoinInfoDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAViewRelJoinTypeInfo");
    }

    /**
     * Combines the view column instance rows with the ZAComboMultiY rows in one DO.
     */
    public DataObject getViewColInstDO() throws Exception {
	DataObject vciDo = AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAViewColInst");
	vciDo.append(AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAComboMultiY"));
	return vciDo;
    }

    public DataObject getViewColInstFuncDo() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAViewColFunc");
    }

    /**
     * Merges the four path-related tables into one DO.
     */
    public DataObject getPathDO() throws Exception {
	DataObject pathDo = AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBPath");
	pathDo.append(AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBRelationsInPath"));
	pathDo.append(AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBTableRelInfo"));
	pathDo.append(AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBPathRelDateOperation"));
	return pathDo;
    }

    public DataObject getStringCriteriaDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBStringCriteria");
    }

    public DataObject getMovingCalcDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAMovingCalc");
    }

    public DataObject getShowTotalAsDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAShowTotalAsInst");
    }

    public DataObject getViewColExprDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAViewColExpr");
    }

    public DataObject getViewColInstPropDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAVCIProp");
    }

    public DataObject getViewColInstGeoDetDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZRVCGeoDetails");
    }

    public DataObject getCriteriaColsDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZACriteria");
    }

    public DataObject getRankingCriteriaColsDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZACriteriaRankingDetails");
    }
    
    public DataObject getLegendDetailsDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZALegendDetails");
    }

    public DataObject getLegendRangeDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZALegendRange");
    }

    public DataObject getChartPropertyDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAChartProperty");
    }

    public DataObject getThemePropertyDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZDBDBObjectProps");
    }

    public DataObject getPivotViewPropsDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAPivotViewProps");
    }
    
    /**
     * Each widget getter returns null for any type other than 8, matching the constructor, which
     * fetches widget tables only for that type.
     */
    public DataObject getWidgetConfigDO() throws Exception {
    if(type == 8)
        return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAWidgetConfig");
    return null;
    }
    
    public DataObject getWidgetPropertyDO() throws Exception {
	if(type == 8)
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAWidgetProperty");
	return null;
	}
    
    public DataObject getWidgetLayoutDO() throws Exception {
	if(type == 8)
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAWidgetLayout");
	return null;
	}
    
    public DataObject getWidgetKeyValueDO() throws Exception {
	if(type == 8)
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAWidgetKeyValue");
	return null;
	}
    
    public DataObject getVMFilterDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAVMFilters");
    }
    
    public DataObject getVMFilterRelCriteriaDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAVMFiltersRelCriteria");
    }
    
    public DataObject getCSToViewDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZACSToView");
    }
    
    public DataObject getRangeDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZARange");
    }
    
    public DataObject getPropDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAPropertySet");
    }
    
    /**
     * The property instance and typed property getters return null when fullDO has no
     * ZAPropertySet table, since those rows are fetched only after a property set is found.
     */
    public DataObject getPropInstanceDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAPropInstance");
	}
	return null;
    }
    
    public DataObject getStringPropertyDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAStringProp");
	}
	return null;
    }
    
    public DataObject getDoublePropertyDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZADoubleProp");
	}
	return null;
    }
    
    public DataObject getColorPropDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAColorProp");
	}
	return null;
    }
    
    public DataObject getFontPropDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAFontProp");
	}
	return null;
    }
    
    public DataObject getMultiValPropDO() throws Exception {
	if(fullDO.containsTable("ZAPropertySet")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAMultiValueProp");
	}
	return null;
    }
    
    /**
     * Unlike the other property getters, this one does not check for ZAPropertySet first.
     */
    public DataObject getTholdPropDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZATholdInst");
    }
    
    public DataObject getZRAlertDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZRAlert");
    }
    
    /**
     * Pivot criteria exist only for type 3 views; other types get null.
     */
    public DataObject getPivotCriteriaDO() throws Exception {
	if(type == 3) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAPVCritProp");
	}
	return null;
    }
    
    public DataObject getCustomFormatDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZACustomFormat");
    }
    
    public DataObject getCondFormatDO() throws Exception {
	return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZACondFormat");
    }
    
    /**
     * Returns null when there are no conditional format rows, matching the constructor's fetch
     * condition.
     */
    public DataObject getCondListDO() throws Exception {
	if(fullDO.containsTable("ZACondFormat")) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAConditionList");
	}
	return null;
    }
    
    /**
     * For type 8 the widget mapping rows are appended to the view column mappings, matching the
     * single merged DO the constructor builds.
     */
    public DataObject getZACFMappingsDO() throws Exception {
	DataObject zacfMappings = AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAVCToCFMapper");
	if (type == 8) {
	    zacfMappings.append(AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAWCToCFMapper"));
	}
	return zacfMappings;
    }
    
    /**
     * Type 8 gets null here because the constructor loads MA mappings only for other types.
     */
    public DataObject getZAVCMAMappingsDO() throws Exception {
	if (type != 8) {
	    return AnalysisConfigUtil.getRowsFromDO(fullDO, "ZAVCMAToCFMapper");
	}
	return null;
    }
    
    /**
     * Alert ids come from column 1 of ZRAlert across all of fullDO.
     */
    public List<Long> getAllAlertIds() throws Exception {
	return ZDBDoUtil.getValList(fullDO, "ZRAlert", 1);
    }
    
    /**
     * Keys on ALERTID; if two rows share an id, the later row's NAME overwrites the earlier one.
     */
    public Map<Long, String> getAlertIdsVsAlertNameMap() throws Exception {
	Map<Long, String> map = new HashMap<>();
	Iterator<Row> rows = fullDO.getRows("ZRAlert");
	rows.forEachRemaining(row -> map.put((Long)row.get("ALERTID"), (String)row.get("NAME")));
	return map;
    }
}
