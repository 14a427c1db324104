/*
 * Turns a chart configuration held in a DataObject into a pivot table model, with column-field
 * values spread across the header and row-field values grouped down the side. The constructor
 * calls initialize, which reads the column, row and value instance rows, adds a companion COUNT
 * instance for each AVG value and then calls preparePivotQueries. preparePivotModel sets the sort
 * order, runs the query, re-reads the configuration in initialize-only mode, maps query indexes to
 * roles and indexes the distinct sorted header tuples into xColInfo, where each header key owns a
 * column position. generatePivotModel then folds consecutive query rows that share row-group
 * values into one pivot row, and addRowIns converts each pivot row into cells, adding
 * grand-summary cells. getViewCols, the header models and every cell placement rely on the same
 * xColInfo positions, so indexing must finish before any of them runs.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBAdditionInfoExceptionImpl;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.report.ZDBReportSummary;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartErrorCodes;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.ZASortUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZACSDataComparator;
import com.adventnet.zoho.za.operation.ZACompUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertySet;
import com.adventnet.zoho.za.sheet.summation.ZAFormulaSumGenrator;
import com.zoho.reports.analytics.query.model.ZADataProcessor;
import com.zoho.reports.analytics.query.model.ZADataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class PivotComponent implements ZAConstants, ZDBGridConstants, SheetConstants {

  public static final String PIVOT_NULLSTR = ""; //No I18N
  public static final String PIVOT_HEADER_NULLSTR = "-No Value-"; //No I18N
  /**
   * Text shown for null group and header values; initialize sets it from the context's null-value
   * string.
   */
  public String defNullVal;

  /**
   * Stays null until preparePivotQueries builds it; getPivotModel returns it as it is.
   */
  private PivotTableModel pivotTM = null;
  /**
   * These three flags record whether the column (slot 0), row (slot 1) and value (slot 3) lists
   * from the DataObject were absent.
   */
  boolean xIsNull = false;
  boolean yIsNull = false;
  boolean valIsNull = false;
  /**
   * Set by indexColData when more than one column key exists; addRowIns appends per-row
   * grand-summary cells only when it is true.
   */
  boolean hasMultiXVal = false;
  /**
   * initialize resets the four total flags from hideTotals, and the column-total flags also need
   * value fields.
   */
  boolean colGrandTotals = true;
  boolean rowGrandTotals = true;
  boolean colSubTotal = true;
  boolean rowSubTotal = false;
  int summaryCount = 0;
  boolean displayGrouping = true;


  public String compactHeadingLabel = null;
  /**
   * Companion COUNT instance rows created for AVG values, so that averages can be combined across
   * columns with their counts.
   */
  public List<Row> countList = new ArrayList<Row>();
  public List<Row> valList = new ArrayList<Row>();
  public List<Row> rowList = new ArrayList<Row>();
  public List<Row> colList = new ArrayList<Row>();
  public List<Row> exprList = new ArrayList<Row>();

  /**
   * Maps a value's query column index to its value instance row; filled by
   * calculatePivotGroupIdxes.
   */
  Map<Integer, Row> valIDXVsValRow = new HashMap<Integer, Row>();
  String[] grpLabels = null;

  XColInfo xColInfo = null;

  ChartContext ctx;
  public DataObject ipData;
  public String[] valFunc = null;
  public boolean hasSummaryCol = false;
  /**
   * Instance lists read from ipData, indexed 0 for column fields, 1 for row fields and 3 for value
   * fields.
   */
  private List<Row>[] dataList = null;
  int[] valIDX = null;   //idx of inst to idx in row obj
  int[] vcOpCodes = null;
  int[] fnCode = null;
  int[] showTotalAs = null;
  int[] subTotalCodes = null;
  private int[] xIDX = null;
  private int[] yIDX = null;
  private int[] countIDX = null; //idx of inst to idx in row obj
  /**
   * Indexed by an AVG value's query column index; holds the query column index of its companion
   * COUNT instance.
   */
  private int[] countIdxMapper = null;
  private int[] pvtCountIDX = null; //idx in row to idx in row - for average func
  private String[] xColKeys;
  private String[] valColKeys;
  /**
   * Links each AVG value row to the companion COUNT row made for it, so calculatePivotGroupIdxes
   * can fill countIdxMapper.
   */
  private Map<Row, Row> valVsCountRow = new HashMap<Row, Row>();
  /**
   * Total pivot column count (row fields + header columns + summary columns); set in
   * preparePivotQueries and used to size the per-column code arrays in getViewCols.
   */
  private int pvtColumnCount = -1;
  /**
   * Query-row indexes given to expression value columns; generatePivotModel does not copy values
   * for these indexes.
   */
  private ArrayList<Integer> exprIDX = null;
  /**
   * Keyed by field 1 of an expression value row; holds its display name, expression text, subtype
   * and position in valList.
   */
  public HashMap<Object, Object[]> exprViewColInfo = new HashMap<Object, Object[]>();
  /**
   * One entry per view column: the value position for data and summary columns, or -1 for
   * row-group and value-less header columns.
   */
  public List<Integer> colIdx = new ArrayList<Integer>();
  ZAFormulaSumGenrator formulaSumGen = null;
  public boolean hitQuery = false;
  private List<String> srcName = new ArrayList<String>();
  
  /**
   * Whether row subtotals and row grand totals go before the columns they summarise; both come
   * from the pivot view property rows.
   */
  public boolean isRowSubLeft = false;
  public boolean isRowGrandLeft = false;
  private boolean hideTotals = false;
  public PivotNode pr = null;
  
  /**
   * hideTotals is stored before initialize because initialize derives every total flag from it;
   * the full, query-running mode is used here.
   */
  public PivotComponent(ChartContext ctx, DataObject ipData,boolean hideTotals) throws Exception {
	  this.hideTotals = hideTotals;
	  initialize(ctx, ipData,false);
  }

  /**
   * With initializeOnly true it only re-reads lists, header op codes and properties, skipping
   * expression collection, companion COUNT creation and the queries; preparePivotModel uses that
   * mode after the query has run.
   */
  public void initialize(ChartContext ctx, DataObject ipData ,boolean initializeOnly) throws Exception {
    this.ipData = ipData;
    this.ctx = ctx;
    xColInfo = new XColInfo();
    rowGrandTotals = !hideTotals;
    colGrandTotals = !hideTotals;
    colSubTotal = !hideTotals;
    rowSubTotal = !hideTotals;
    
    isRowSubLeft = isSubTotalPosLeft();
    isRowGrandLeft = isGrandTotalPosLeft();
    HashMap map = new HashMap();
    Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(ipData);
    dataList = ZDBAnalysisUtil.getDOAsArrayOfList(ipData);
    ctx.addInContext(DATA_ARRAY, dataArray);
    // A null list means that field area has no instances; the later branches then skip that area
    // and keep the default empty lists.
    this.xIsNull = dataList[0] == null;
    this.yIsNull = dataList[1] == null;
    this.valIsNull = dataList[3] == null;
    colGrandTotals = colGrandTotals && !this.valIsNull;
    colSubTotal = colSubTotal && !this.valIsNull;
    // Sort criteria from filters and a global custom sort are added to the context before any
    // query is prepared, so the query order includes them.
    ZASortUtil.addSortCriteriaBasedOnFilter(ipData, dataList, ctx);
    ZACustomSortUtil.addCustomSortIfGlobalForPivot(ipData,ctx,dataList[0],dataList[1]);
    List<Row> tempList = dataList[1];
    int idx = 0, size = 0;

    
    if (!valIsNull) {
      valList = dataList[3];
      this.valFunc = new String[valList.size()];
      this.fnCode = new int[valList.size()];
      this.showTotalAs = new int[valList.size()];
      valColKeys = new String[valList.size()];
      for (int i = 0, j = valList.size(); i < j; i++) {
        Row valRow = valList.get(i);
        valColKeys[i] = PivotUtil.genColCriteria(ctx, valRow);
        idx = valList.get(i).get(5).hashCode();
        // A value row with null fields 3 and 17 is handled as an expression column: its
        // ZAViewColExpr row supplies the expression, and it is registered only on a full
        // initialization.
        if((valList.get(i).get(3) == null) && (valList.get(i).get(17) == null) && !initializeOnly) {
        	exprList.add(valList.get(i));
        	Row exprDo = ipData.getRow("ZAViewColExpr", valRow);
        	String dispName = (String)valList.get(i).get(16);
        	String expr = (String)exprDo.get(4);
        	Long subType = (Long)exprDo.get(3);
        	exprViewColInfo.put(valList.get(i).get(1), new Object[] {dispName,expr,subType,i});
        }
        Row showTotalAsRow = ipData.getRow("ZAShowTotalAsInst", valRow);
        this.valFunc[i] = (String) valList.get(i).get(4);
        this.fnCode[i] = valFunc[i].hashCode();
        // With no ZAShowTotalAsInst row, or a null type in it, the value shows its actual total;
        // otherwise the type string's hash code is compared with constants such as AVG later on.
        this.showTotalAs[i] = showTotalAsRow == null || showTotalAsRow.get(4)==null ? ACTUAL :
            ((String) showTotalAsRow.get(4)).hashCode();
        // The companion row copies fields 2, 3, 5 and 6 from the AVG value and is added to ipData
        // so that the query also returns a count for that value.
        if (fnCode[i] == AVG && !initializeOnly) {
          // companion COUNT instance used to compute averages
          Row countRow = new Row("ZAViewColInst");
          countRow.set(7, "GROUP");
          countRow.set(4, "COUNT");
          countRow.set(5, valList.get(i).get(5));
          countRow.set(3, valList.get(i).get(3));
          countRow.set(2, valList.get(i).get(2));
          countRow.set(6, valList.get(i).get(6));

          ipData.addRow(countRow);
          countList.add(countRow);
          valVsCountRow.put(valRow, countRow);
        }
		}
    }

    if (!xIsNull) {
      colList = dataList[0];
      xColInfo.xOpCodes = new int[colList.size()];
      xColInfo.xCsRows = new Row[colList.size()];
      xColInfo.xSortType = new int[colList.size()];
      xColKeys = new String[colList.size()];
      for (int i = 0, j = colList.size(); i < j; i++) {
        Row xRow = colList.get(i);
        Row csId = ipData.getRow("ZACSToView", xRow);
        Row viewPropRow = ipData.getRow("ZAVCIProp", xRow);
        int sortType = 0;
        // A stored sort type v above zero becomes v - 1, and anything else becomes 0; for example
        // 3 gives 2, 1 gives 0 and 0 stays 0.
        if (viewPropRow != null) {
          sortType = (Integer) viewPropRow.get(2) > 0 ? (((Integer) viewPropRow.get(2)) - 1) < 0 ? 0 :
              (((Integer) viewPropRow.get(2))-1) : 0;
        }
        int opCode = ctx.getZAFieldInstance(xRow).getZAOperation().getOpCode();
        // The op code may be changed for custom date settings before ColDataComparator and header
        // formatting use it.
        opCode = ctx.setOpCodeForCustomDateSettings(opCode);
        xColInfo.xOpCodes[i] = opCode;
        xColInfo.xCsRows[i] = csId;
        xColInfo.xSortType[i] = sortType;
        xColKeys[i] = PivotUtil.genColCriteria(ctx, colList.get(i));
      }

    }
    if (!yIsNull) {
      rowList = dataList[1];
    }

    ZDBRequest request = ctx.getZDBRequest();
    PropertySet prop = ctx.getPropertySet();

    if (prop.zr_show_grpLblRpt) {
      this.displayGrouping = false;
    }
    if (!prop.za_pvt_compact_label.isEmpty()) {
      this.compactHeadingLabel = prop.za_pvt_compact_label;
    }
    this.defNullVal = ctx.getNullValueStr();

    // Queries run only on a full initialization and only when at least one of the column, row or
    // value areas has instances.
    if (!initializeOnly && (!(xIsNull) || !(yIsNull) || !(valIsNull))) {
      preparePivotQueries();
    }
  }
  
  public boolean isColSubTotalEnabled() throws Exception{
	  // Column subtotals need both the property at pivot view index 2 being nonzero and at least
	  // one value field.
	  return (checkIfSpecificTotalIsEnabled(2) && !valIsNull);
  }
  
  public boolean isRowSubTotalEnabled() throws Exception{
	  return (checkIfSpecificTotalIsEnabled(3));
  }
  
  public boolean isColGrandTotalEnabled() throws Exception{
	  return (checkIfSpecificTotalIsEnabled(4) && !valIsNull);
  }
  
  public boolean isRowGrandTotalEnabled() throws Exception{
	  return (checkIfSpecificTotalIsEnabled(5));
  }
  
  /**
   * A total counts as enabled when the pivot view property at that index is nonzero.
   */
  private boolean checkIfSpecificTotalIsEnabled(int propPos) throws Exception{
	  return getValueOfParticularPVPIndex(propPos) != 0;
  }
  
  public boolean isSubTotalPosTop() throws Exception{
	  return equatePivotViewPropAndValue(2,2);
  }

  /**
   * Subtotals count as on the left when pivot view property 3 equals 4; initialize caches this in
   * isRowSubLeft.
   */
  public boolean isSubTotalPosLeft() throws Exception{
	  return equatePivotViewPropAndValue(3,4);
  }
  
  public boolean isSubTotalPosTopValid() throws Exception{
	return isSubTotalPosTop() && !valIsNull;
  }
  
  public boolean isGrandTotalPosTop() throws Exception{
	  return equatePivotViewPropAndValue(4,2);
  }
  
  public boolean isGrandTotalPosLeft() throws Exception{
	  return equatePivotViewPropAndValue(5,4);
  }
  
  /**
   * Uses Integer.equals on the stored value, so the property row must hold a non-null value at
   * that index.
   */
  private boolean equatePivotViewPropAndValue(int pos,int valToCheck) throws Exception{
	  return getValueOfParticularPVPIndex(pos).equals(valToCheck);
  }

  public Integer getValueOfParticularPVPIndex(int index) throws Exception{
	  // Reads the column at the given index from the first ZAPivotViewProps row; no criteria are
	  // applied.
	  return (Integer)(ipData.getValue("ZAPivotViewProps", index, (Row) null));
  }
  
  /**
   * Compact view is on when a ZDBDBObjectProps row named compactIndent exists.
   */
  public boolean isCompactView() throws Exception{
	  Criteria c= new Criteria( new Column("ZDBDBObjectProps", 2), "compactIndent", 0 );
      return ipData.getRow("ZDBDBObjectProps", c) != null;
  }
  
  /**
   * Expects the compactIndent row to exist, so callers should check isCompactView first.
   */
  public String getCompactIndentValue() throws Exception{
	  Criteria c= new Criteria( new Column("ZDBDBObjectProps", 2), "compactIndent", 0 );
      return (String)ipData.getRow("ZDBDBObjectProps", c).get("PROPVALUE");
  }

  public ZDBDataSetModel getPivotModel() {
    return this.pivotTM;
  }
  long maxRows = -1;

  /**
   * maxRows is looked up once: the global default for all users is overridden by the PIVOTROWCOUNT
   * property of the database owner. The limit is in cells: for example maxRows 5000 allows 500000
   * cells, so with 20 columns per pivot row the 25001st row fails.
   */
  private void checkRowExceedLimit(int rowCount) throws Exception {
    HashMap<Long, Object[]> zdbColMetaData = this.ctx.getZDBColMetaData();
    if(maxRows == -1){
    long defaulMaxRows = Long.parseLong(ZDBGlobalSettings.get("max.allowed.pvtrows.alluser"));
    Long dbId = (Long) ctx.getZAConfig().getFirstValue("ZDBDBObject", 7);
    DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, ctx.getZDBRequest());
    Long ownerZuid = (Long) dbConfig.getDBDetails()[4];
    maxRows = Long.parseLong(ZDBUserProps.getUserProp("PIVOTROWCOUNT", ctx.getZDBRequest(), ownerZuid, defaulMaxRows+""));
    }
    long numOfCells = rowCount * this.xColInfo.getPivotRowCount();
    long maxNoOfCells = maxRows * 100;
    if (numOfCells > maxNoOfCells) {
      ZDBRequest req = ctx.getZDBRequest();
      ZDBDomainMap dm = req.getDomainMap();
      throw new ZDBException(ZAChartErrorCodes.PIVOT_CELLS_DATA_EXCEED, new Object[]{maxNoOfCells,dm.getProductName(req)}, null);
    }
  }

  /**
   * Orders distinct header tuples level by level, using each column field's operation comparator
   * and sort type, so header columns come out in display order.
   */
  private class ColDataComparator implements Comparator<Object[]> {

    Comparator[] xSorter = null;
    int colLength = 0;

    public ColDataComparator() throws Exception {
      colLength = xColInfo.xOpCodes.length;
      xSorter = new Comparator[colLength];
      for (int i = 0, j = colLength; i < j; i++) {
        ZAOperation opInst = OperationUtil.getZAOperation(xColInfo.xOpCodes[i]);
        // Nulls are compared as the "--NULL--" marker, which is the same marker getXColData and
        // indexColData use for null header values.
        xSorter[i] = opInst.getComparator(14);
        ((ZACompUtil.ZAComparator) xSorter[i]).setNullStrForComp("--NULL--");  //No I18N
        ((ZACompUtil.ZAComparator) xSorter[i]).setSortType(xColInfo.xSortType[i]);
        // Sort type 2, when a ZACSToView row is present, wraps the comparator in a custom-sort
        // comparator built from that row's id.
        if( xColInfo.xSortType[i] == 2 && xColInfo.xCsRows[i] != null){
        	xSorter[i] = new ZACSDataComparator((ZACompUtil.ZAComparator)xSorter[i], (Long)xColInfo.xCsRows[i].get(1), ctx);
        }
      }
    }

    /**
     * Compares level by level and stops at the first level that differs, so outer levels decide
     * the order before inner ones.
     */
    public int compare(Object[] o1, Object[] o2) {
      int cmpData = 0;
      for (int i = 0, j = colLength; i < j; i++) {
        cmpData = xSorter[i].compare(o1[i], o2[i]);
        if (cmpData != 0) {
          break;
        }
      }
      return cmpData;
    }
  }
  /**
   * Per header level, lists of {original value, display value, span, header type, column key}; the
   * dummy lists add the second span as a sixth element.
   */
  List[] xHeaderModel = null;
  List[] xHeaderModeldummy = null;
  List[] allXHeaderModeldummy = null;

  private static final int MAX_COL_COUNT = 100;

  /**
   * data is the sorted list of distinct header tuples, or null when there are no column fields.
   * Each tuple is walked level by level into one LinkedHashMap per level, keyed by the tokenized
   * values of that level and all its ancestors, so the same value under different parents stays
   * distinct. Each new key adds its span to itself and every ancestor. For example, with two
   * values all enabled, East over 2020 and 2021 gets 2 + 2 leaf columns plus its own 2 subtotal
   * columns, a span of 6.
   */
  private void indexColData(List<Object[]> data) throws Exception {
    IdxState idxState = new IdxState();
    LinkedHashMap<String, XColConfig> xListMap = this.xColInfo.xListMap;
    ArrayList<String> xKeyList = this.xColInfo.xKeyList;
    boolean enableSummary = true;

    int listSize = valList.size();
    // Without column fields the summary width stays equal to the number of value fields.
    idxState.baseRowSumSize = listSize;
    ArrayList<LinkedHashMap<String, ColDetails>> allKeys = new ArrayList<LinkedHashMap<String, ColDetails>>();
    if (!xIsNull) {

      enableSummary = false;
      idxState.valLength = valList.size();
      idxState.colCount = colList.size();
      idxState.allXHeaderModel = new ArrayList[idxState.colCount];
      idxState.allXHeaderModel = new ArrayList[idxState.colCount];
      idxState.allXHeaderModelAct = new ArrayList[idxState.colCount];
      idxState.enableCol = new boolean[idxState.colCount];
      idxState.enableVal = new boolean[idxState.valLength];
      idxState.enableValAct = new boolean[idxState.valLength];
      idxState.baseRowSumSize = 0;
      List<Object[]> xViewCols = getXViewColsAndEnableColStatus(idxState);

      // Each leaf header column occupies one slot per value field, or one slot when there are no
      // values.
      idxState.baseSize = valIsNull?1: valList.size();
            // keys list for indexing things
      for (int i = 0; i < idxState.colCount; i++) {
        allKeys.add(new LinkedHashMap());
      }

      if (data != null && data.size() > 0) {

        for (int i = 0; i < idxState.colCount; i++) {
          idxState.allXHeaderModel[i] = new ArrayList<Object[]>();
          idxState.allXHeaderModelAct[i] = new ArrayList<Object[]>();
        }

        // Every value is counted in the subtotal width, while the Act width counts only values
        // flagged in field 18, or the single value when there is only one.
        for (int current = 0; current < idxState.valLength; current++) {
          idxState.enableVal[current] =  true;
          idxState.enableValAct[current] =(boolean)((Boolean)valList.get(current).get(18)) || valList.size() == 1;
          if(idxState.enableVal[current]){
            idxState.baseRowSumSize++;
            enableSummary = true;
          }
          if(idxState.enableValAct[current]){
            idxState.baseRowSumSizeAct++;
          }
        }

        idxState.baseRowSumSize = valIsNull ? 1 : idxState.baseRowSumSize;

        for (int i = 0, j = data.size(); i < j; i++) {

          Object[] row = data.get(i);

          String tempString = "";
          ColDetails prevLevelHeaderCol = null;
          for (int temp = 0; temp < idxState.colCount; temp++) {

            // Null header values become the "--NULL--" marker before keying, and are displayed
            // with defNullVal instead of being formatted.
            Object origVal = (row[temp] == null ? "--NULL--" : row[temp]);  // No i18N
            String dispVal = origVal == ("--NULL--") ? defNullVal : ZDBSheetFormat.format(origVal, xViewCols.get(temp), xColInfo.xOpCodes[temp], null, false, this.ctx);
            tempString += PivotUtil.getTokenizedKey(origVal);

            LinkedHashMap<String, ColDetails> keyCounterMap = allKeys.get(temp);

            ColDetails currentHeaderCol = null;
            boolean isLastCol = (temp == idxState.colCount - 1);
            if (keyCounterMap.containsKey(tempString)) {
              currentHeaderCol = keyCounterMap.get(tempString);
            } else {
              // The counter starts at 1 for leaves and at 0 for parents; a parent gains one per
              // new child below, so it ends as that parent's number of distinct children.
              currentHeaderCol = new ColDetails(origVal, dispVal, (idxState.colCount - 1 == temp) ? 1 : 0, (temp == 0 && idxState.colCount > 2) ? idxState.baseSize + 1 : 2, row,prevLevelHeaderCol);
              keyCounterMap.put(tempString, currentHeaderCol);

              // Leaves and levels with subtotals enabled add to both spans; other levels add
              // nothing to the Act span, so their headers are not widened for hidden subtotal
              // columns.
              if (isLastCol || idxState.enableCol[temp] && isRowSubTotalEnabled()) {
            	  currentHeaderCol.increaseSelfAndPrevDispCounters(isLastCol ? idxState.baseSize : idxState.baseRowSumSizeAct,
                          isLastCol? idxState.baseSize : idxState.baseRowSumSize);
              }else if(!idxState.enableCol[temp] || !isRowSubTotalEnabled()){
            	  currentHeaderCol.increseSelfAndPrevDispCounterAlone(isLastCol ? idxState.baseSize : idxState.baseRowSumSize);
              }
              if(prevLevelHeaderCol!=null){
                prevLevelHeaderCol.increseCounter();
              }
            }
            // The entry just looked up or created becomes the parent for the next level of this
            // tuple.
            prevLevelHeaderCol = keyCounterMap.get(tempString);
          }
        }

        ArrayList<Iterator> iteratorArray = new ArrayList<Iterator>();
        for(int i=0;i<allKeys.size();i++){
          iteratorArray.add(allKeys.get(i).entrySet().iterator());
        }
        // The walk starts at level 0 with all distinct top-level keys; subtotal columns are
        // generated only when summaries are on and rowSubTotal is set.
        generateXListMap(allKeys, iteratorArray, idxState, 0, allKeys.get(0).size(),enableSummary && rowSubTotal);
        hasMultiXVal = xListMap.size() > 1;
        generateSummaryXHeaders(idxState, enableSummary);
      }
    }

    // xKeyList keeps xListMap's insertion order, which is the order of column positions.
    Iterator<String> iterator = xListMap.keySet().iterator();
    Object[] keyArray = xListMap.keySet().toArray();
    String pKey;
    while (iterator.hasNext()) {
      pKey = iterator.next();
      xKeyList.add(pKey);
    }

    // Positions are handed out in sequence, so the width is the last config's start plus its size;
    // for example a last position of 10 with 2 value slots gives 12.
    if (xKeyList.size() > 0) {
      String lastColKey = xKeyList.get(xKeyList.size() - 1);

      XColConfig colConfig = xListMap.get(lastColKey);
      xColInfo.lastColPos = colConfig.pos;
      int baseSize = valIsNull ? 1 : valList.size();
      xColInfo.baseSize = baseSize;
      int multiColSize = colConfig.sumRowBaseSize;
      xColInfo.xColLength = xColInfo.lastColPos + multiColSize;
    }
    xColInfo.valLength = valList.size();
    xColInfo.rowLength = rowList.size();
    xColInfo.summaryLength = idxState.baseRowSumSize;
  }

  /**
   * Builds one formatting descriptor per column field, used to format header display values, and
   * records from field 15 of each column field whether its level has subtotals.
   */
  private List<Object[]> getXViewColsAndEnableColStatus(IdxState idxState) throws Exception{
	  List<Object[]> xViewCols = new ArrayList<Object[]>();
	  TableModel metaModel = ZAQueryUtil.getZDBMetaModel(ipData,ctx);
	  Map<Object,Integer> colIDVsRowPos = (Map<Object,Integer>)ctx.getFromContext("403_COLID");
	  for (int i = 0, j = colList.size(); i < j; i++) {
	        Row xRow = colList.get(i);
	        // Only DATE-grouped fields are formatted as dates; every other grouping is formatted
	        // as a string.
	        boolean dateAsString = !xRow.get(4).equals("DATE");//No I18N
	        Object[] viewCol = SheetViewController.getViewColRow(xRow, metaModel, colIDVsRowPos, i, "dummyXLabel", true, dateAsString,"Dummy",ctx);
	        ZACustomFormat.updateVCIViewCols(this.ipData, xRow, viewCol, "DEFAULT", true, this.ctx);
	        xViewCols.add(viewCol);
	        idxState.enableCol[i] = (boolean)((Boolean)colList.get(i).get(15));
	  }
	  return xViewCols;
  }

  /**
   * Each level's map lists keys in first-seen order over sorted tuples, so a parent's children are
   * contiguous; taking countOfChilds entries from the next level's iterator therefore consumes
   * exactly that parent's children. The recursion is depth-first, and the order in which configs
   * are made sets their column positions.
   */
  private void generateXListMap(ArrayList<LinkedHashMap<String, ColDetails>> allKeys, ArrayList<Iterator> iteratorArray, IdxState idx, int xHeaderLevel, int countOfChilds, boolean enableSummary) throws Exception {
    if (xHeaderLevel < idx.colCount) {
      Iterator currentIterator = iteratorArray.get(xHeaderLevel);
      for (int i = 0; i < countOfChilds; i++) {
        Map.Entry<String, ColDetails> currentObj = (Map.Entry<String, ColDetails>) currentIterator.next();
        String currentKey = currentObj.getKey();
        ColDetails currentColDet = currentObj.getValue();
        idx.xOrigVal = currentColDet.xOrigVal;
        idx.xDispVal = currentColDet.xDispVal;
        boolean isSumRow = (xHeaderLevel != idx.colCount - 1);
        // With summaries off a parent gets no subtotal config, only its header entry after its
        // children.
        if(isSumRow && !enableSummary){
          generateXListMap(allKeys,iteratorArray,idx,xHeaderLevel + 1, currentColDet.counter,enableSummary);
          idx.allXHeaderModel[xHeaderLevel].add(new Object[]{currentColDet.xOrigVal, currentColDet.xDispVal, currentColDet.dispCounterAct, VALID_HEADER,xColKeys[xHeaderLevel]});
        } else {
        	// Steps are 1 recurse into children, 2 create the column config, 3 add the header
        	// entry, 4 add placeholder headers below a subtotal; for left subtotals the order is
        	// 2, 4, 1, 3, so the subtotal columns take positions before the children's.
        	int []normal = new int[]{1,2,3,4};
        	int []left = new int[]{2,4,1,3};
        	int []used = isRowSubLeft ? left : normal;
        	for(int j = 0; j < left.length;j++){
        	  switch(used[j]){
                case 1:
                   generateXListMap(allKeys,iteratorArray,idx,xHeaderLevel + 1, currentColDet.counter, enableSummary);
                  break;
        		case 2:
        		  // A subtotal config is kept out of the visible map when subtotals are off or
        		  // this level's column field disables them; leaves are always visible.
        		  boolean noEntryToXLIstMap = isSumRow && (!isRowSubTotalEnabled() || !idx.enableCol[xHeaderLevel]);
                  genColConfig(idx, currentKey, Arrays.asList(currentColDet.xValues), (xHeaderLevel != idx.colCount - 1), xHeaderLevel, noEntryToXLIstMap,currentColDet.dispCounter);
        		  break;
        		case 3:
        		  idx.allXHeaderModel[xHeaderLevel].add(new Object[]{currentColDet.xOrigVal, currentColDet.xDispVal, currentColDet.dispCounterAct, VALID_HEADER,xColKeys[xHeaderLevel]});
        		  idx.allXHeaderModelAct[xHeaderLevel].add(new Object[]{currentColDet.xOrigVal, currentColDet.xDispVal, currentColDet.dispCounterAct, VALID_HEADER,xColKeys[xHeaderLevel],currentColDet.dispCounter});
        		  break;
        		case 4:
        		  // The placeholder "-NA-" entries fill the deeper header levels under a subtotal
        		  // column so that every level spans the same width.
        		  if (isSumRow && (idx.enableCol[xHeaderLevel] || isRowSubTotalEnabled())) {
                    for (int k = xHeaderLevel + 1; k < idx.colCount; k++) {
                      if(isRowSubTotalEnabled() && idx.enableCol[xHeaderLevel]){
                        idx.allXHeaderModel[k].add(new Object[]{"-NA-", "", idx.baseRowSumSizeAct, DUMMY_HEADER, "-NA-"});
                      }
                      idx.allXHeaderModelAct[k].add(new Object[]{"-NA-", "", idx.baseRowSumSizeAct, DUMMY_HEADER, "-NA-",idx.baseRowSumSize});
                    }
                  }
        		  break;
        		default:
        		  break;
        	  }
        	}
        }
      }
    }
  }

  /**
   * Header levels are copied from the indexing state, dropping the last level when there are no
   * values or only one. When there are several column keys, values, row grand totals and summaries
   * are all on, a summary header is added to each level; only the last level is labelled, with the
   * chart's zr_pvt_sum_label property or "Summary" when no such property is set.
   */
  private void generateSummaryXHeaders(IdxState idxState, boolean enableSummary) throws Exception {
    int xHeaderModelLength = idxState.colCount;
    if (this.valIsNull || valList.size() == 1) {
      xHeaderModelLength--;
    }
    this.xHeaderModel = new ArrayList[xHeaderModelLength];
    this.xHeaderModeldummy = new ArrayList[xHeaderModelLength];
    this.allXHeaderModeldummy = idxState.allXHeaderModelAct;
    for (int i = 0; i < xHeaderModelLength; i++) {
      this.xHeaderModel[i] = idxState.allXHeaderModel[i];
      this.xHeaderModeldummy[i] = idxState.allXHeaderModelAct[i];
    }

    if (this.hasMultiXVal && !this.valIsNull && isRowGrandTotalEnabled() && enableSummary) {
      int summaryLength = idxState.baseRowSumSizeAct;
      for (int i = 0, j = this.xHeaderModel.length; i < j; i++) {
        if ((i + 1) == j) {
            Iterator<Row> ite = this.ipData.getRows("ZAChartProperty");  //No i18n
            String label = "";
            // If several rows carry the label key, the last one read wins.
            while(ite.hasNext()){
            Row r = ite.next();
            String key = r.get(2).toString();
            String val = r.get(3).toString();
                if(key.equals("zr_pvt_sum_label")){
                    label = val;
                }
            }
            if(label.equals("")){
            label = "Summary";
            }
          addHeaderModelForSummary(i, label, summaryLength, VALID_HEADER);
        } else {
          addHeaderModelForSummary(i, "", summaryLength, DUMMY_HEADER);
        }
      }
    }
  }

  /**
   * Left grand totals insert the header at index 0, others append it; the main header model gets
   * it only when more than one visible column key exists, while the dummy model always gets it.
   */
  private void addHeaderModelForSummary(int index,String label,int summaryLength,Integer validOrDummyHeader){
	  if(this.isRowGrandLeft){
		  if (this.xColInfo.xListMapAct.size() > 1) {
			  this.xHeaderModel[index].add(0, new Object[]{"-NA-", label, summaryLength, validOrDummyHeader, "-NA-",summaryLength});
		  }
		  this.xHeaderModeldummy[index].add(0, new Object[]{"-NA-", label, summaryLength, validOrDummyHeader, "-NA-",summaryLength});
	  } else{
		  if (this.xColInfo.xListMapAct.size() > 1) {
		        this.xHeaderModel[index].add(new Object[]{"-NA-", label, summaryLength, validOrDummyHeader, "-NA-",summaryLength});
		  }
		  this.xHeaderModeldummy[index].add(new Object[]{"-NA-", label, summaryLength, validOrDummyHeader, "-NA-",summaryLength});
	  }

  }

  private String getDataValue(Object cell) {
    return cell == null ? "--NULL--" : cell.toString();
  }

  /**
   * Does nothing when row subtotals are off or there are no values. For each level from
   * lastGroupIdx - 1 down to groupEndIdx that enables subtotals, it builds the key from the stored
   * prefix values and adds placeholder headers for the deeper levels, then the subtotal config.
   */
  private void addSummaryColConfig(IdxState idxState, int groupEndIdx) throws Exception {
    if(!this.rowSubTotal || this.valIsNull){
      return;
    }
    if (groupEndIdx > -1 && groupEndIdx < idxState.lastGroupIdx) {
      for (int ins = idxState.lastGroupIdx - 1; ins >= groupEndIdx; ins--) {

        if (!idxState.enableCol[ins]) {
          continue;
        }
        List xValues = new ArrayList();
        StringBuilder keyBr = new StringBuilder();
        for (int sci = 0; sci <= ins; sci++) {
          xValues.add(idxState.oldUniqueVal[sci]);
          keyBr.append(PivotUtil.getTokenizedKey(idxState.oldUniqueVal[sci].toString()));
        }
        for (int dsc = ins + 1; dsc < idxState.colCount; dsc++) {
          if(isRowSubTotalEnabled() && (boolean)((Boolean)colList.get(ins).get(15))){
            idxState.allXHeaderModel[dsc].add(new Object[]{"-NA-", "", idxState.baseRowSumSizeAct, DUMMY_HEADER, "-NA-"});
            idxState.allXHeaderModelAct[dsc].add(new Object[]{"-NA-", "", idxState.baseRowSumSizeAct, DUMMY_HEADER, "-NA-",idxState.baseRowSumSize});
          } else{
            idxState.allXHeaderModelAct[dsc].add(new Object[]{"-NA-", "", idxState.baseRowSumSizeAct, DUMMY_HEADER, "-NA-",idxState.baseRowSumSize});
          }
        }
        idxState.xOrigVal = "";
        idxState.xDispVal = "";
        boolean noEntryToXListMap = !isRowSubTotalEnabled() || !(boolean)((Boolean)colList.get(ins).get(15));
        genColConfig(idxState, keyBr.toString(), xValues, true, ins,noEntryToXListMap);
      }
    }
  }

  private void genColConfig(IdxState idxData, String key, List colValues, boolean sumRow, int sumRowLevel,boolean noEntryToXListMap){
    genColConfig(idxData,key,colValues,sumRow,sumRowLevel,noEntryToXListMap,-1);
  }

  /**
   * Keys must be unique; a repeated key throws. Each config takes the next free position and moves
   * the counter on by one slot per value field, recording in each slot which value it shows.
   */
  private void genColConfig(IdxState idxData, String key, List colValues, boolean sumRow, int sumRowLevel,boolean noEntryToXListMap,int childCounter) {
    if(xColInfo.xListMap.containsKey(key)) {
      throw new RuntimeException("Already present " + key+" : " + idxData.xOrigVal);
    }
    XColConfig colConfig = new XColConfig();
    colConfig.xOrigVal = idxData.xOrigVal;
    colConfig.xDispVal = idxData.xDispVal;
    colConfig.pos = idxData.posCounter;
    colConfig.isRowSubtotal = sumRow;
    int baseSize = sumRow ? idxData.baseRowSumSize : idxData.baseSize;
    XVCData[] vcData = new XVCData[baseSize];
    colConfig.sumRowBaseSize = baseSize;
    colConfig.sumRowLevel = sumRowLevel;
    colConfig.vcData = vcData;
    colConfig.counter = childCounter;
    int i = 0;
    for(int k=0;k<idxData.baseSize;k++){
      vcData[i] = new XVCData();
      vcData[i].valPos = k;
      idxData.posCounter++;
      i++;
    }
    colConfig.cm = new ColDataMap(colValues);
    xColInfo.xListMap.put(key, colConfig);
    // xListMap holds every config, including hidden subtotals, while xListMapAct holds only the
    // visible ones.
    if(!noEntryToXListMap){
        xColInfo.xListMapAct.put(key, colConfig);
    }
  }

  /**
   * Finds the header column start for a query row by rebuilding the key from its column-field
   * values; with no column fields every value starts at offset 0.
   */
  private int getXColIndex(Object[] data) {
    if (xIsNull) {
      return 0;
    }
    String key = generateColKey(data, xIDX);
    return xColInfo.xListMap.get(key).pos;
  }

  /**
   * Nulls become the tokenized "--NULL--" marker, matching the keys built while indexing so that
   * lookups find the same config.
   */
  String generateColKey(List data, int[] xIdxs) {
    StringBuilder keyBuff = new StringBuilder();
    Object val;
    for (int i = 0, j = xIdxs.length; i < j; i++) {
      val = data.get(xIdxs[i]);
      keyBuff.append(val == null ? PivotUtil.getTokenizedKey("--NULL--") : PivotUtil.getTokenizedKey(val.toString()));  //No I18N
    }
    return keyBuff.toString();
  }

  String generateColKey(Object[] data, int[] xIdxs) {
    StringBuilder keyBuff = new StringBuilder();
    Object val;
    for (int i = 0, j = xIdxs.length; i < j; i++) {
      val = data[xIdxs[i]];
      keyBuff.append(val == null ? PivotUtil.getTokenizedKey("--NULL--") : PivotUtil.getTokenizedKey(val.toString()));  //No I18N
    }
    return keyBuff.toString();
  }

  /**
   * Row fields are placed before column fields in the order list; generatePivotModel starts a new
   * pivot row whenever row-group values change, so it relies on rows with equal row-group values
   * arriving together.
   */
  private void addSortOrderInCtx() throws Exception {
    Row[] orderRows = new Row[rowList.size() + colList.size()];
    for (int i = 0, j = rowList.size(); i < j; i++) {
      orderRows[i] = rowList.get(i);
    }
    for (int i = rowList.size(), j = (rowList.size()), k = (rowList.size() + colList.size()); i < k; i++) {
      orderRows[i] = colList.get(i - j);
    }
    ctx.addInContext(ZAConstants.ORDERBY_COL, orderRows);
  }

  /**
   * Sorts each query instance into its role by looking it up in the column, row, value and count
   * lists, recording its query index. For example, with instances Region (column), Product (row),
   * Sales SUM, Price AVG and its COUNT, the results are xIDX {0}, yIDX {1}, valIDX {2, 3},
   * countIDX {4} and countIdxMapper[3] = 4.
   */
  private void calculatePivotGroupIdxes() {
    Row[] instanceByIDX = ctx.getAllInstanceByIndex();
    xIDX = new int[colList.size()];
    yIDX = new int[rowList.size()];
    valIDX = new int[valList.size()];
    countIDX = new int[countList.size()];
    exprIDX = new ArrayList<Integer>(exprList.size());
    Row row;
    int xRowIDX, grpPos, valPos, countPos;
    for (int i = 0, j = instanceByIDX.length; i < j; i++) {
      row = instanceByIDX[i];
      xRowIDX = colList.indexOf(row);
      if (xRowIDX > -1) {
        xIDX[xRowIDX] = i;
      } else {
        grpPos = rowList.indexOf(row);
        if (grpPos > -1) {
          yIDX[grpPos] = i;
        } else {
          valPos = valList.indexOf(row);
          if (valPos > -1) {
            valIDX[valPos] = i;
            valIDXVsValRow.put(i, row);
          } else {
            countPos = countList.indexOf(row);
            if (countPos > -1) {
              countIDX[countPos] = i;
            }
          }
        }
      }
    }
    int k;
    List<String> srcName = (List<String>)ctx.getFromContext(ZAConstants.SRC_COLNAMES);
    // expression columns are placed after all the query instances
    int i = instanceByIDX.length;
    if (exprList.size() > 0) {
      for (Row r : exprList) {
        valPos = valList.indexOf(r);
        if (valPos > -1) {
          k = (i++);
          srcName.add((String) exprViewColInfo.get(r.get(1))[0]);
          exprIDX.add(k);
        }
      }
    }
    ctx.addInContext(ZAConstants.SRC_COLNAMES,srcName);
    this.srcName = srcName;
    //countIdxMapper
    if(countIDX.length > 0){
      // Sized by the last value's query index plus one, and filled only at the query indexes of
      // AVG values.
      countIdxMapper = new int[valIDX[valIDX.length-1]+1];
      Iterator<Row> iterator = valVsCountRow.keySet().iterator();
      while(iterator.hasNext()){
        Row valRow = iterator.next();
        Row countRow = valVsCountRow.get(valRow);
        valPos = valList.indexOf(valRow);
        countPos = countList.indexOf(countRow);
        countIdxMapper[valIDX[valPos]] = countIDX[countPos];
      }
    }
  }

  /**
   * A header wider than 100 columns throws, and the message names the column fields and, with
   * several values, the value labels.
   */
  private void checkColExceed(int colCount) throws Exception{
    if(colCount > MAX_COL_COUNT ){
      HashMap<Long, Object[]> zdbColMetaData = this.ctx.getZDBColMetaData();
      String displName = "";
      for (int i = 0, j = this.colList.size(); i < j; i++) {
        Object[] md = zdbColMetaData.get(colList.get(i).get(3));
        displName += (String)md[4] + ((i < j - 1?",":""));
      }
      String xColDispName = displName;
      if(!this.valIsNull && this.valList.size()>1){
        displName += ((this.colList.size()>0?" * ":""));
        for (int i = 0, j = this.valList.size(); i < j; i++) {
          Row valRow = this.valList.get(i);
          ZAFieldInstance fieldIns = this.ctx.getZAFieldInstance(valRow);
          displName += fieldIns.getDisplayValueForLabel() + ((i < j - 1?",":""));
        }
      }
      ZDBRequest req = this.ctx.getZDBRequest();
      ZDBDomainMap dm = req.getDomainMap();
      throw new ZDBException(ZAChartErrorCodes.PIVOT_COL_DATA_EXCEED, new Object[]{displName,xColDispName,xColDispName,dm.getProductName(req)}, null);
    }
  }

  /**
   * Collects the distinct tuples of column-field values from the query rows, keyed like the header
   * keys. The width check runs after each row, so it fails early: with 3 values, the 34th distinct
   * tuple gives 102 columns and throws. HashMap order is arbitrary, so the tuples are sorted
   * before being returned.
   */
  private List<Object[]> getXColData(List<Object[]> qrData, int[] idx) throws Exception {
    HashMap<String, Object[]> dataIdx = new HashMap<String, Object[]>();
    int idxLen = idx.length;
    int valLength = this.valIsNull?1:valList.size();
    for (int i = 0, il = qrData.size(); i < il; i++) {
      Object[] rowData = qrData.get(i);
      StringBuilder keyBuffer = new StringBuilder();
      Object data[] = new Object[idxLen];
      String code = "";
      for (int j = 0; j < idxLen; j++) {
        data[j] = rowData[idx[j]];
        code = data[j] == null ? "--NULL--" : data[j].toString();//No I18N
        keyBuffer.append(PivotUtil.getTokenizedKey(code));
      }
      dataIdx.put(keyBuffer.toString(), data);
      checkColExceed(dataIdx.size() * valLength);
    }
    List<Object[]> unqData = new ArrayList<Object[]>();
    Iterator<Object[]> ite = dataIdx.values().iterator();
    while (ite.hasNext()) {
      unqData.add(ite.next());
    }
    Collections.sort(unqData, new ColDataComparator());
    return unqData;
  }

  /**
   * The steps run in a fixed order: store the sort order, run the query, re-read the configuration
   * without queries, map indexes, then index the header tuples; index mapping needs the instances
   * and lists that the earlier steps set up.
   */
  private ZADataProvider preparePivotModel() throws Exception{
	addSortOrderInCtx();
	ZADataProcessor.getQueryResult(ctx);
    initialize(ctx, ctx.config,true);
    ZADataProvider dataProvider=ctx.getDataProvider();
    List<Object[]> data=dataProvider.getDataList();
     calculatePivotGroupIdxes();
     System.out.println("QM succcess");
    List<Object[]> ud = null;
    if (!this.xIsNull) {
      ud = getXColData(data, this.xIDX);
    }
    indexColData(ud);
    return dataProvider;
  }

  private void preparePivotQueries() throws Exception {
	ZADataProvider dataProvider =preparePivotModel();
	hitQuery=dataProvider.isProjectionReport();
	HashMap<Row, String> rowVsColAlias = (HashMap<Row, String>)this.ctx.getFromContext(ZAConstants.ROW_ALIAS);
    // A summary column block exists when there are values and either no column fields or more than
    // one column key.
    if (!(this.valIsNull) && (this.xIsNull || !(this.xIsNull) && this.xColInfo.xKeyList.size() > 1)) {
      hasSummaryCol = true;
    }
    // Must be read after indexing, because the total width is cached on its first computation.
    pvtColumnCount = xColInfo.getTotalColLength();
    formulaSumGen = new ZAFormulaSumGenrator(ctx,hitQuery);
    this.pivotTM = generatePivotModel(dataProvider.getDataList());
  }

  /**
   * Header layout shared by indexing, view columns and cell placement: the configs by key, visible
   * configs, key order and the widths of each area.
   */
  public class XColInfo {

    LinkedHashMap<String, XColConfig> xListMap = new LinkedHashMap<String, XColConfig>();
    LinkedHashMap<String, XColConfig> xListMapAct = new LinkedHashMap<String, XColConfig>();
    ArrayList<String> xKeyList = new ArrayList<String>();
    int[] xOpCodes = null;
    int xColLength = 0;
    int lastColPos = -1;
    int baseSize = 0;
    int valLength = 0;
    int summaryLength = 0;
    int rowLength = 0;
    boolean showValueAsSorted = false;
    private int totalColLength = -1;
    int[] xSortType = null;
    Row[] xCsRows = null;

    /**
     * Cached on first call, so all the widths must be set before then; the total is row fields +
     * header columns + summary columns.
     */
    int getTotalColLength() {
      if (totalColLength == -1) {
        totalColLength = rowLength + xColLength + summaryLength;
      }
      return totalColLength;
    }

    /**
     * With header columns the summary cells are appended by addRowIns, so the stored pivot row
     * leaves them out; for example 1 row field, 6 header columns and 2 summaries give 9 total but
     * 7 stored. Without header columns the values sit in the summary slots themselves.
     */
    int getPivotRowCount(){
      if(this.xColLength > 0){
        return (getTotalColLength()-summaryLength);
      } else{
        return getTotalColLength();
      }
    }

    int getTotalColLengthWithoutSum() {
      return (getTotalColLength()-summaryLength);
    }

    Map<Row, Integer> xRowVsIndex = null;

    /**
     * Built lazily from colList, mapping each column-field row to its level.
     */
    Map<Row, Integer> getXRowVsIndex() {
      if (xRowVsIndex == null) {
        xRowVsIndex = new HashMap<Row, Integer>();
        for (int i = 0, il = colList.size(); i < il; i++) {
          xRowVsIndex.put(colList.get(i), i);
        }
      }
      return xRowVsIndex;
    }
  }

  /**
   * One header column group: its start position, the header value, whether it is a subtotal and at
   * which level, its slot count, its child span and the value shown in each slot.
   */
  public static class XColConfig {

    public int pos = -1;
    Object xOrigVal = null;
    String xDispVal = null;
    int type = -1;
    PivotComponent.ColDataMap cm = null;
    boolean isRowSubtotal = false;
    int sumRowLevel = -1;
    int sumRowBaseSize = 0;
    int counter = -1;
    XVCData[] vcData = null;
  }

  class XVCData {

    int valPos = -1;
  }

  public class ColDataMap {

    List values = null;

    ColDataMap(List values) {
      this.values = values;
    }

    /**
     * Returns this config's header value for a column-field row, or null when that row is not a
     * column field or lies deeper than this config's value list, as for subtotals that hold only a
     * prefix.
     */
    public Object getValue(Row keyRow) {
      Map<Row, Integer> map = PivotComponent.this.xColInfo.getXRowVsIndex();
      Integer idx = map.get(keyRow);
      if (idx != null) {
        int intVal = idx.intValue();
        if (this.values.size() > intVal) {
          return this.values.get(intVal);
        }
      }
      return null;
    }
  }

  /**
   * Working state for one indexColData pass: the widths, the position counter, the per-level
   * enable flags and the header lists being built.
   */
  class IdxState {

    Object xOrigVal = null;
    String xDispVal = null;
    Object[] oldUniqueVal = null;
    int posCounter = 0;
    int lastGroupIdx = 0;
    int colCount = 0;
    int baseSize = 0;
    int baseRowSumSize =0;
    int baseRowSumSizeAct =0;
    int valLength = 0;
    boolean[] enableCol = null;
    boolean[] enableVal = null;
    boolean[] enableValAct = null;
    ArrayList[] allXHeaderModel = null;
    ArrayList[] allXHeaderModelAct = null;
  }
  /**
   * One distinct header value at one level: counter counts its distinct children, while
   * dispCounter and dispCounterAct accumulate its header span including or excluding hidden
   * subtotal columns.
   */
  class ColDetails {
    public Object xOrigVal = null;
    String xDispVal = null;
    int counter = 0;
    int dispCounter = 0;
    int dispCounterAct = 0;
    Object[] xValues = null;
    ColDetails prevColDetails = null;

    public ColDetails(Object xOrigVal, String xDispVal, int counter, int dispCounter, Object[] xValues) {
      this(xOrigVal,xDispVal,counter,dispCounter,xValues,null);
    }

    public ColDetails(Object xOrigVal, String xDispVal, int counter, int dispCounter, Object[] xValues,ColDetails prevColDetails) {
      this.xOrigVal = xOrigVal;
      this.xDispVal = xDispVal;
      this.counter = counter;
      // The span counters start at zero whatever is passed, and grow only through the increase
      // methods.
      this.dispCounter = 0;
      this.dispCounterAct = 0;
      this.xValues = xValues;
      this.prevColDetails = prevColDetails;
    }

    public void increseCounter() {
      this.counter = this.counter + 1;
    }

    public void increaseSelfAndPrevDispCounters(int incrementAct,int increment){
      increaseDispCounter(incrementAct,increment);
      increasePrevcolDispCounters(incrementAct,increment);
    }

    public void increseSelfAndPrevDispCounterAlone(int increment){
      increaseSelfAndPrevDispCounters(0,increment);
    }

    private void increaseDispCounter(int incrementAct,int increment){
      dispCounterAct = this.dispCounterAct +incrementAct;
      dispCounter = this.dispCounter +increment;
    }

    /**
     * Recurses to the root first, then adds to each ancestor, so every level above gets the same
     * increment once.
     */
    private void increasePrevcolDispCounters(int incrementAct,int increment){
        if(this.prevColDetails != null){
          this.prevColDetails.increasePrevcolDispCounters(incrementAct,increment);
          this.prevColDetails.increaseDispCounter(incrementAct,increment);
        }
    }
  }

  private ArrayList<Object[]> viewCols = null;

  ZACondFormat zaCondForm = null;

  /**
   * Built once and cached. Row-field columns come first, then per-config data columns with
   * optional grand-summary columns before or after them, or, with no values, one column per header
   * config. It fills vcOpCodes, subTotalCodes and pvtCountIDX at each column's position, and
   * grpLabels must already be set, as generatePivotModel does before calling.
   */
  public ArrayList<Object[]> getViewCols() throws Exception {
    if (this.viewCols == null) {
      pvtCountIDX = new int[pvtColumnCount];
      vcOpCodes = new int[pvtColumnCount];
      subTotalCodes = new int[pvtColumnCount];
      int i = 0, j = 0, opCode = -1, colCounter = 0;
      boolean grouped = true;
      boolean dateAsString = true;
      viewCols = new ArrayList<Object[]>();
      TableModel metaModel = ZAQueryUtil.getZDBMetaModel(this.ipData,this.ctx);

      Map<Object,Integer> colIDVsRowPos = (Map<Object,Integer>)this.ctx.getFromContext("403_COLID");
      for (i = 0, j = rowList.size(); i < j; i++) {
        Row grpRow = null;

        grpRow = rowList.get(i);
        opCode = grpRow.get(4).hashCode();
        vcOpCodes[i] = opCode;

        Row showTotalAsRow = ipData.getRow("ZAShowTotalAsInst", grpRow);
        subTotalCodes[i] = showTotalAsRow == null || showTotalAsRow.get(4)==null ? ACTUAL :
            ((String) showTotalAsRow.get(4)).hashCode();
        // Every row field except the last is marked as grouped.
        grouped = i != j - 1;
        String className = "colHeadL";

        String grpLabel = grpLabels[i];
        // A display label stored in field 16 overrides the source column name.
        String dbLabel = (String)grpRow.get(16);
        if(dbLabel!=null){
          grpLabel = dbLabel;
        }
        dateAsString = !grpRow.get(4).equals("DATE");
        Object[] viewColDet = SheetViewController.getViewColRow(grpRow, metaModel, colIDVsRowPos,
                colCounter++, grpLabel, grouped, dateAsString,className, ctx);

        String vcColInstKey = PivotUtil.genColCriteria(ctx, grpRow);
        viewColDet[1] = vcColInstKey;
        PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 1,vcColInstKey);

        Row viewPropRow = ipData.getRow("ZAVCIProp", grpRow);
        if(viewPropRow != null && viewPropRow.get(4)!=null){
            viewColDet[10] = viewPropRow.get(4);
        }
        
        String addonType = (String)grpRow.get(6);
        int addtypeCode = addonType.hashCode();
        // Number-typed row fields are aligned left, or right in RTL; in RTL any left alignment is
        // then flipped to the right.
        if (addtypeCode == ZADataConstants.NUMBER) {
          viewColDet[31] = ctx.isRTL ? "Right" : "Left";
        }
        if (ctx.isRTL) {
            viewColDet[31] = viewColDet[31].equals("Left") ? "Right" : viewColDet[31]; //No I18N
        }
        this.colIdx.add(-1);

        viewColDet[43] = new Integer(-1);
        viewColDet[70] = false;
        viewColDet[71] = this.defNullVal;
        ZACustomFormat.updateVCIViewCols(this.ipData, grpRow ,viewColDet, "DEFAULT", true, this.ctx);
        viewCols.add(viewColDet);
      }

      int rowLength = rowList.size();
      int valLength = valList.size();
      int colLength = this.xColInfo.xColLength;
      List displNames = this.srcName;
      String className = "colHeadR";
      if (!valIsNull) {
        boolean basedOnMultiVal = valLength > 1;
        Iterator<String> iterator = this.xColInfo.xListMap.keySet().iterator();
        String key;

        if(isRowGrandLeft){
        	colCounter = addRowGrandSummaryViewCols(metaModel,rowLength,colLength,displNames,valLength,colCounter,colIDVsRowPos);
        }

        while (iterator.hasNext()) {
          key = iterator.next();
          XColConfig colConfig = xColInfo.xListMap.get(key);
          // Data columns start after the row fields; slot i of a config maps to the value field
          // recorded in its XVCData.
          int basePos = rowLength + colConfig.pos;
          XVCData[] vcDataArr = colConfig.vcData;
          XVCData vcData;

          for (i = 0, j = vcDataArr.length; i < j; i++) {
            vcData = vcDataArr[i];
            Row row = valList.get(vcData.valPos);
            int pos = (basePos + i);
            vcOpCodes[pos] = fnCode[vcData.valPos];
            Row showTotalAsRow = ipData.getRow("ZAShowTotalAsInst", row);
            subTotalCodes[pos] = showTotalAsRow == null || showTotalAsRow.get(4)==null ? ACTUAL :
                ((String) showTotalAsRow.get(4)).hashCode();
            if (fnCode[vcData.valPos] == AVG) {
              // AVG columns record where their companion count sits in the query row.
              pvtCountIDX[pos] = countIdxMapper[valIDX[vcData.valPos]];
            }

            String valLabel = (String) displNames.get(valIDX[vcData.valPos]);
            // With several values, or for subtotals, the column is labelled with the value name;
            // with one value it takes the header display value.
            String strLabel = valLength > 1 ? valLabel : colConfig.xDispVal;
            if(colConfig.isRowSubtotal){
              strLabel = valLabel;
            }
            String vcKey;
            String val;
            // With one value a column is identified by the last column field's key and its header
            // value, with '-' replaced by "&hyp;"; otherwise by the value's key prefixed with
            // "-V-".
            if (!basedOnMultiVal && !colConfig.isRowSubtotal) {
              vcKey = xColKeys[xColKeys.length-1];
              val = colConfig.xOrigVal.toString();
              val = val.replace("-", "&hyp;");
            } else {
              vcKey = valColKeys[vcData.valPos];
              val = "-V-" + valColKeys[vcData.valPos];
            }
            className = "colHeadR";
            if (basedOnMultiVal || colConfig.isRowSubtotal) {
                String dbLabel = (String)row.get(16);
                if(dbLabel!=null){
                    strLabel = dbLabel;
                }
            }
            Object[] viewColDet = SheetViewController.getViewColRow(row, metaModel, colIDVsRowPos,
                    (colCounter++), strLabel, false, true,className, ctx);
            viewColDet[1] = vcKey;
            int showValueAs = (Integer) row.get(11);
            // percentage based "show value as" options
            if(showValueAs==7 || showValueAs==6 || showValueAs==2 || showValueAs==1 || showValueAs==3 || showValueAs==11 || showValueAs==12){
              viewColDet[17]  = 8L;
              viewColDet[33]=2;
              viewColDet[34]=true;
              viewColDet[36]=true;
              viewColDet[6] = "PERCENT";
            }
            String operation = (String) row.get(4);
            int opHash = operation.hashCode();
            // COUNT columns are aligned right, or left in RTL.
            if (opHash == ZADataConstants.COUNT) {
              viewColDet[31] = ctx.isRTL?"Left":"Right";
            }
            if (ctx.isRTL) {
                viewColDet[31] = viewColDet[31].equals("Right") ? "Left" : viewColDet[31]; //No I18N
            }
            PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 1, val);

            this.colIdx.add(vcData.valPos);
            viewColDet[43] = new Integer(vcData.valPos);
            int colLevel = colConfig.isRowSubtotal ? 1 : 0;

            viewColDet[70] = colConfig.isRowSubtotal;
            if(colConfig.isRowSubtotal){
            	// For subtotal columns this flag combines the subtotal setting, the level's field
            	// 15 and the value's field 18 (or a single value), the same conditions used for
            	// the visible map and the Act span.
            	viewColDet[42] = (isRowSubTotalEnabled() && (boolean)((Boolean)colList.get(colConfig.sumRowLevel).get(15)) && ((boolean)((Boolean)row.get(18)) || valList.size() == 1));
            }
            viewColDet[71] = this.defNullVal;
            PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 4, colLevel);
            ZACustomFormat.updateVCIViewCols(this.ipData, row, viewColDet, "DEFAULT", true, this.ctx);
            viewCols.add(viewColDet);
          }
        }
        if(!isRowGrandLeft){
        	colCounter = addRowGrandSummaryViewCols(metaModel,rowLength,colLength,displNames,valLength,colCounter,colIDVsRowPos);
        }
      } else {
        Object[] xViewColDet = null;
        int xOpCode = -1;
        Iterator<String> iterator = this.xColInfo.xListMap.keySet().iterator();
        String key;

        while (iterator.hasNext()) {
          key = iterator.next();
          XColConfig colConfig = xColInfo.xListMap.get(key);
          int basePos = rowLength + colConfig.pos;
          String strLabel = colConfig.xDispVal;
          Row row = colList.get(0);
          className = "colHeadR";
          // Value-less headers take one column each from the first column field; no column is
          // added when that row's fields 3 and 17 are both null.
          if((row.get(3) != null) || (row.get(17) != null)) {
          Object[] viewColDet = SheetViewController.getViewColRow(row, metaModel, colIDVsRowPos,
                  colCounter++, strLabel, false, true,className, ctx);
          viewColDet[1] = this.xColKeys[this.xColKeys.length-1];
          PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 1, colConfig.xOrigVal.toString().replace("-", "&hyp;"));
          this.colIdx.add(-1);
          viewColDet[43] = new Integer(-1);
          viewColDet[70] = false;
          viewColDet[71] = this.defNullVal;

          this.viewCols.add(viewColDet);
        }

        }

      }

      // Stored column widths are applied by view column index; indexes outside the built list are
      // ignored.
      Map<Integer, Integer> colSizeMap = getZAPVTProp();
      Iterator<Integer> iterator = colSizeMap.keySet().iterator();
      while (iterator.hasNext()) {
        Integer key = iterator.next();
        int colSize = colSizeMap.get(key);
        if (viewCols.size() > key.intValue() && key.intValue() >= 0) {
          viewCols.get(key)[10] = colSize;
        }
      }
    }
    return this.viewCols;
  }

  /**
   * Adds one grand-summary column per value when a summary block exists. Its code arrays are
   * written at row fields + header width + k whichever side the columns are shown on, and the
   * updated column counter is returned for the caller to carry on.
   */
  private int addRowGrandSummaryViewCols(TableModel metaModel,int rowLength,int colLength,List displNames,int valLength,
		  int colCounter,Map<Object,Integer> colIDVsRowPos) throws Exception{
    if (this.hasSummaryCol) {
        boolean displayInHeader = false;
        String className = "colHeadR";
        for (int k = 0,counter = 0; k < valLength; k++) {
        	int pos = (rowLength + colLength + counter);
        	counter++;
          Row showTotalAsRow = ipData.getRow("ZAShowTotalAsInst", valList.get(k));
          vcOpCodes[pos] = fnCode[k];
          subTotalCodes[pos] = showTotalAsRow == null || showTotalAsRow.get(4)==null ? ACTUAL :
              ((String) showTotalAsRow.get(4)).hashCode();
          int valPos = valIDX[k];
          if (fnCode[k] == AVG) {
            pvtCountIDX[pos] = countIdxMapper[valPos];
          }
          String strLabel = displayInHeader ? "" : (String) displNames.get(valPos);
          Row sumRow = valList.get(k);
          String dbLabel = (String)sumRow.get(16);
          if(dbLabel!=null){
            strLabel = dbLabel;
          }
          Object[] viewColDet = SheetViewController.getViewColRow(valList.get(k), metaModel, colIDVsRowPos,(colCounter++), strLabel, false, true, className, ctx);
          String vcKey = displayInHeader ? "-NA-" : valColKeys[k];
          String val = displayInHeader ? "-NA-" : "-V-" + valColKeys[k];
          viewColDet[1] = vcKey;
          String menuDispLabel = (String) displNames.get(valPos);
          PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 0, menuDispLabel);
          PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 1, val);
          PivotUtil.setAddOnVCProp(ctx, viewColDet[0], 3, PVT_SUMMARY_COL);

          this.colIdx.add(k);

          int showValueAs = (Integer)valList.get(k).get(11);
              if(showValueAs==7 || showValueAs==6 || showValueAs==2 || showValueAs==1 || showValueAs==3 || showValueAs==11 || showValueAs==12){
                    viewColDet[17]  = 8L;
                    viewColDet[33]=2;
                    viewColDet[34]=true ; 
                    viewColDet[36]=true;
                    viewColDet[6] = "PERCENT";  
     
              }
              String operation = (String) sumRow.get(4);
              int opHash = operation.hashCode();
              if (opHash == ZADataConstants.COUNT) {
                viewColDet[31] = ctx.isRTL?"Left":"Right";
              }
              if (ctx.isRTL) {
                  viewColDet[31] = viewColDet[31].equals("Right") ? "Left" : viewColDet[31]; //No I18N
              }
          viewColDet[43] = new Integer(k);
          if(colList.size() > 0){
        	  // This flag is set only when column fields exist, from the row grand-total setting,
        	  // more than one visible key and the value's field 18 or a single value.
        	  viewColDet[42] = isRowGrandTotalEnabled() && xColInfo.xListMapAct.size() > 1 && ((boolean)((Boolean)valList.get(k).get(18)) || valList.size()==1);
          }
          viewColDet[70] = false;
          viewColDet[71] = this.defNullVal;
          ZACustomFormat.updateVCIViewCols(this.ipData, sumRow, viewColDet, "DEFAULT", true, this.ctx);
          viewCols.add(viewColDet);
        }
      }
    return colCounter;
  }


  /**
   * Table model wrapping the pivot rows; initialize must be called after the rows are added,
   * because updateModel takes the record count from the current rows.
   */
  class PivotTableModel extends ZDBDataSetModel {

    private String[] grpLabels = null;
    private PivotComponent.XColInfo xColInfo = null;
    private ArrayList<Integer>[] subTotalIndexArray = null ;
    private Object[] columnTypes = null;

    public PivotTableModel(ArrayList<Object[]> viewCols) {
      super(viewCols);
        tableData = new ArrayList<>();
    }

    public void initialize(String[] grpLabels,PivotComponent.XColInfo xColInfo) throws Exception{
      this.xColInfo = xColInfo;
      this.grpLabels = grpLabels;
      this.updateModel();
    }

    @Override
    public void setSubTotalArray(ArrayList<Integer>[] subTotalArray) {
      this.subTotalIndexArray = subTotalArray;
    }

    @Override
    public ArrayList<Integer>[] getSubTotalArray() {
      return this.subTotalIndexArray;
    }

    /**
     * Columns past the row-group labels are typed as Double, the rest as String; a null label
     * falls back to defNullVal.
     */
    public void updateModel() throws Exception {

     ArrayList<Object[]> viewCols = PivotComponent.this.getViewCols();
    int columnCount = viewCols.size();
    int summaryColStartPos = -1;
    if (PivotComponent.this.hasSummaryCol) {
      summaryColStartPos = this.xColInfo.xColLength;
    }
    columnTypes = new Object[columnCount];
    columnNames = new ArrayList<>(columnCount);
    String strLabel = null;
    Class colClass = null;
    columnCount = viewCols.size();
    for (int i = 0; i < columnCount; i++) {
      int column = i;
      Object colLabel = viewCols.get(i)[2];
      colClass = String.class;
    if(column >= this.grpLabels.length) {
        colClass = Double.class;
    }
        strLabel = colLabel == null ? PivotComponent.this.defNullVal :colLabel.toString();
		columnNames.add(strLabel);
        columnTypes[i] = colClass.getName();
    }
    this.endIndex = tableData.size();
    this.totalRecordsCount = (int) this.endIndex;
    }
  }


  /**
   * Walks the query rows in order, starting a new pivot row when the row-group values change and
   * flushing the previous one through addRowIns. Each value lands at row fields + header position
   * + value index. For example, with Product as the row field, East and West as headers and Sales
   * and Units as values, the row (Widget, West, 10, 3) puts 10 in slot 3 and 3 in slot 4 of a
   * 5-slot row.
   */
  private PivotTableModel generatePivotModel(List<Object[]> data) throws Exception {

    this.grpLabels = new String[this.yIDX.length];
    PivotTableModel pivotTM = null;
    int valSize = this.valIDX.length;
    int grpLength = this.yIDX.length;
    Object val;
    this.zaCondForm = new ZACondFormat(this.ctx, 3);
    int xPos;
    Object[] rowData;
    List displNames = (List)ctx.getFromContext(ZAConstants.SRC_COLNAMES);

    for (int i = 0, j = yIDX.length; i < j; i++) {
      this.grpLabels[i] = (String) displNames.get(this.yIDX[i]);
    }

    // grpLabels is filled just above because getViewCols reads it for row-field labels.
    this.viewCols = getViewCols();

    pivotTM = new PivotTableModel(this.viewCols);
    Object[] oldQueryRow = null, pivotRow = null;
    for (int i = 0, il = data.size(); i < il; i++) {
      rowData = data.get(i);
      if (isNewRow(oldQueryRow, rowData)) {
        if (pivotRow != null) {
          addRowIns(pivotTM, pivotRow, hasMultiXVal);
        }
        pivotRow = new Object[this.xColInfo.getPivotRowCount()];
        for (int j1 = 0,jl1 = this.yIDX.length; j1 < jl1; j1++) {
          pivotRow[j1] = rowData[this.yIDX[j1]];
        }
      }

      oldQueryRow = rowData;
      if (!valIsNull) {

        xPos = getXColIndex(rowData);

        for (int j1 = 0; j1 < valSize; j1++) {

          int valAc = this.valIDX[j1];
          val = null;
          // Expression value indexes are skipped, so their slots stay null here.
          if(!this.exprIDX.contains(valAc)){
            val = rowData[valAc];
            if (fnCode[j1] == AVG) {
              int countPos = countIdxMapper[valIDX[j1]];
              Object avgVal = rowData[countPos];
              // AVG slots hold the pair {average, count} so that later summaries can combine
              // averages weighted by their counts.
              val = new Number[]{(Number)val,(Number)avgVal};
            }
            try {
              pivotRow[grpLength + xPos + j1] = val;
            }
            catch (ArrayIndexOutOfBoundsException aie) {
              StringBuilder addInfo = new StringBuilder();
              try {
                addInfo.append("Data :" + ctx.getZAConfig() + "\n");  //No I18N
                addInfo.append(":: xPos:" + xPos + "\n");  //No I18N
                addInfo.append(":: grpLength:" + grpLength + " :: valSize:" + valSize + ":: j: " + j1); //No I18N
                addInfo.append(":: rowData:" + rowData.toString() + "\n");   //No i18N
                addInfo.append(":: xList:").append(xColInfo.xKeyList);  //No I18N
                addInfo.append(":: xIDX:");  //No I18N
                for (int iter = 0; iter < xIDX.length; iter++) {
                  if (iter > 0) {
                    addInfo.append(",");  //No I18N
                  }
                  addInfo.append(xIDX[iter]);
                }
              } catch (Exception e) {
                // the additional info is best effort; the original exception is rethrown below
              }
              throw new ZDBAdditionInfoExceptionImpl(addInfo.toString(), aie);
            }
          }
        }
      }
    }

    // The last group is still pending after the loop, so it is flushed here when at least one row
    // was read.
    if(pivotRow != null){
    addRowIns(pivotTM, pivotRow, hasMultiXVal);
    }
    pivotTM.initialize(grpLabels,xColInfo);
    return pivotTM;
  }

  /**
   * Normal cells are made unless the column's operation or subtotal code is AVG and the value is
   * null or an avg/count pair. A null shows defNullVal in row-group columns and an empty string in
   * data columns; a missing pair becomes an empty pair.
   */
  private ZAPivotCell getDataCell(Object val, int idx, boolean isSummary) throws DataAccessException {
    ZAPivotCell cell;
    Object displVal;
    if((vcOpCodes[idx] != AVG && subTotalCodes[idx] != AVG) || (!(val instanceof Number[]) && val != null)){
      displVal = val == null ? idx < this.grpLabels.length ? defNullVal : "" : val;
      cell = new ZAPivotCell(val, displVal, null, null, this.viewCols.get(idx), "dataCell", 0,
                             vcOpCodes[idx]);
    } else{
      Number[] avgAndCnt = (Number[]) val;
      if(avgAndCnt == null){
        avgAndCnt = new Number[2];
      }
      displVal = avgAndCnt[0] == null ? "" : avgAndCnt[0];
      cell = new PivotAvgCell(avgAndCnt[0], displVal, "dataCell", 0, avgAndCnt[1], this.viewCols.get(idx),
                              vcOpCodes[idx]);
    }
    return cell;
  }

  private List prevRow = null;
  private List pivotRowIns = null;

  /**
   * Converts one pivot row into cells, then appends one grand-summary cell per value, chosen by
   * its total type: combined averages, formula summation for median, mode, aggregate formulas or
   * projection reports, or folding of the column values. It finally adds the row and checks the
   * cell limit.
   */
  private void addRowIns(PivotTableModel pivotTM, Object[] pivotRow, boolean hasMultiXVal) throws Exception {
    int grpLength = grpLabels.length;
    ZAPivotCell cell;
    pivotRowIns = pivotTM.createRow(xColInfo.getTotalColLength());
    int viewColIndex;
    int rowIdx, index, valIndex;
    for (int i = 0, j = pivotRow.length; i < j; i++) {

      Object val = pivotRow[i];
      // With grand totals on the left, data slots are mapped past the summary view columns that
      // precede them.
      viewColIndex = ((isRowGrandLeft && colList.size() > 0 && i >= grpLength && this.hasSummaryCol) ? i + (this.valIDX.length) : i);
      // The last row-group column and all data go through getDataCell; earlier group columns
      // become plain cells, with nulls stored as "--NULL--" and shown as defNullVal.
      if (i >= grpLength - 1) {
        cell = getDataCell(val, viewColIndex,false);
      } else {
        if (val == null && i < grpLength) {
          val = defNullVal;
          cell = new ZAPivotCell("--NULL--", val, this.viewCols.get(viewColIndex),
                                 vcOpCodes[viewColIndex]);
        } else {
          cell = new ZAPivotCell(val, ZDBCell.ORIGOBJ_HOLDER, this.viewCols.get(viewColIndex),
                                 vcOpCodes[viewColIndex]);
        }
      }

      if (i >= grpLength) {
    	rowIdx = yIDX.length > 0 ? yIDX[yIDX.length - 1] : -1;
        index = viewColIndex - grpLength;
        // Each config holds one slot per value in order, so the value index is the data offset
        // modulo the value count; with 2 values, offset 5 is the second value.
        valIndex = valIDX.length>0?index%valIDX.length:-1;
        cell.setIDX(this, index, rowIdx, valIndex);
        zaCondForm.checkFormatCond(cell);
      }
      pivotRowIns.add(cell);
    }

    if (hasMultiXVal && !valIsNull) {
      int counter = 0;
      for (int i = 0,j=valIDX.length; i < j; i++) {
        ZAPivotCell cell1;
        int pos;
        // Left summaries go right after the row fields, at a growing offset; right ones go after
        // the header columns.
        pos = grpLength + (counter)+(isRowGrandLeft ? 0 : xColInfo.xColLength);
        boolean isActual = showTotalAs[i] == ACTUAL;
        if((showTotalAs[i] == AVG) || (showTotalAs[i] == ACTUAL && fnCode[i] == AVG)){
          cell1 = getAvgVal(pivotRowIns, i, this.viewCols.get(pos), pos, isRowGrandLeft ? counter:0);
        } else if((showTotalAs[i] == AGG_FORMULA || showTotalAs[i] == ACTUAL) && (fnCode[i] == ZADataConstants.MEDIAN_OPR ||
            fnCode[i] == ZADataConstants.MODE_OPR || fnCode[i] == AGG_FORMULA || hitQuery)){
          Number num = getAggFormulaSummaryCellVal(pivotRow, i, this.viewCols.get(pos));
          cell1 = getDataCell(num, pos,true);
        } else{
          Object num = getSummaryCellVal(pivotRow, i, this.viewCols.get(pos),isActual);
          cell1 = getDataCell(num, pos,true);
          PivotUtil.calculateDispValue(cell1,this.viewCols.get(pos));
        }

        rowIdx = yIDX.length > 0 ? yIDX[yIDX.length - 1] : -1;

        cell1.setIDX(this, -1, rowIdx, i);
        zaCondForm.checkFormatCond(cell1);
        if(this.isRowGrandLeft){
        	pivotRowIns.add(pos,cell1);
        } else{
        	pivotRowIns.add(cell1);
        }
         counter++;
      }
    }
    pivotTM.addRow(pivotRowIns);
    prevRow = pivotRowIns;
    checkRowExceedLimit(pivotTM.getRowCount());
  }

  /**
   * Returns null when no number could be folded, so that an empty row does not show a zero.
   */
  public Object getSummaryCellVal(Object[] pivotRow, int valPos, Object[] viewColDet,boolean isActual){
    double val = Double.NaN;
    val = getFnVal(pivotRow, valPos, viewColDet, isActual);
    if (Double.isNaN(val)) {
      return null;
    } else {
      return new Double(val);
    }
  }

  public Number getAggFormulaSummaryCellVal(Object[] pivotRow, int valPos, Object[] viewColDet) throws Exception{
    Row valRow = this.valList.get(valPos);
    // A value whose field 11 equals 10 gets no formula summary.
    if(valRow.get(11).equals(10)){
      return null;
    }
    // The formula summation is keyed by each row-field instance mapped to this row's group value.
    int grpLength = this.grpLabels.length;
    Map<Row,Object> rowKeyMap = new HashMap<Row,Object>();
    for (int i = 0; i < grpLength; i++) {
        rowKeyMap.put(this.rowList.get(i), pivotRow[i]);
    }
    return this.formulaSumGen.getRowSummationData().getData(this.valList.get(valPos),rowKeyMap,null);

  }

  /**
   * Starts from the first config's value, then folds in every other non-subtotal column: MAX and
   * MX_DATE keep the largest, MIN and MI_DATE the smallest, and SUM, COUNT and AGG_FORMULA add;
   * other operations keep the starting value. For example, a SUM over East 10, West null and North
   * 5 gives 15. The total type overrides the operation unless it is ACTUAL.
   */
  private double getFnVal(Object[] pivotRow, int valPos, Object[] viewColDet,boolean isActual) {
    int grpLength = grpLabels.length;
    int numcc = grpLength + valPos;
    double initVal = ZDBReportSummary.getDouble(pivotRow[numcc],isActual ? null : viewColDet);
    ArrayList<String> xKeyList = this.xColInfo.xKeyList;
    int pos, oper = showTotalAs[valPos] == ACTUAL ? fnCode[valPos] : showTotalAs[valPos],
            colLength = xKeyList.size();
    double curValue;
    for (int i = 1; i < colLength; i++) {

      String colKey = xKeyList.get(i);
      XColConfig colConfig = this.xColInfo.xListMap.get(colKey);
      if (!colConfig.isRowSubtotal) {
        pos = grpLength + colConfig.pos + valPos;
        Object value = pivotRow[pos];
        if (value != null) {
          curValue = ZDBReportSummary.getDouble(value, isActual ? null : viewColDet);

          if (oper == MAX ||  oper == MX_DATE) {
            if ((initVal < curValue || Double.isNaN(initVal)) && !Double.isNaN(curValue)) {
              initVal = curValue;
            }
          } else if (oper == MIN || oper == MI_DATE) {
            if ((initVal > curValue || Double.isNaN(initVal)) && !Double.isNaN(curValue)) {
              initVal = curValue;
            }
          } else if (oper == SUM || oper == COUNT || oper == AGG_FORMULA) {
            if(Double.isNaN(initVal)) {
              initVal = curValue;
            } else {
              initVal += (curValue);
            }
          }
        }
      }
    }
    return initVal;
  }

  private PivotAvgCell getAvgVal(List pivotRowIns, int valPos, Object[] viewColDet, int pvtIdx,int grandSummaryIdx) {
    PivotAvgCell sumCell =new PivotAvgCell(null, "", "dataCell", 0, null, this.viewCols.get(pvtIdx),
            showTotalAs[valPos]);
    getAvgVal(sumCell,pivotRowIns,valPos,viewColDet, grandSummaryIdx);
    return sumCell;
  }
  
  /**
   * Adds every non-subtotal column of this value into sumCell, merging avg/count cells for actual
   * AVG values and plain cells otherwise, then derives the average. grandSummaryIdx shifts the
   * positions past summary cells already inserted on the left.
   */
  void getAvgVal(PivotAvgCell sumCell,List pivotRowIns, int valPos, Object[] viewColDet,int grandSummaryIdx) {
    int pos, rowLength = this.rowList.size();

    ArrayList<String> xKeyList = this.xColInfo.xKeyList;
    int colLength = xKeyList.size();
    for (int i = 0; i < colLength; i++) {
      String colKey = xKeyList.get(i);
      XColConfig colConfig = this.xColInfo.xListMap.get(colKey);
      if (!colConfig.isRowSubtotal) {
        pos = rowLength + colConfig.pos + valPos + grandSummaryIdx;
        
        if(fnCode[valPos] == AVG &&  showTotalAs[valPos] == ACTUAL){
          PivotAvgCell value = (PivotAvgCell)pivotRowIns.get(pos);
          if (value != null) {
        	sumCell.append(value, viewColDet);
          }
        }else{
        	ZAPivotCell value = (ZAPivotCell)pivotRowIns.get(pos);
            if (value != null) {
              sumCell.appendAvgFunc(value, viewColDet);
            }
        }
      }
    }
    sumCell.setAvgFromSum();
    PivotUtil.calculateDispValue(sumCell,viewColDet);
  }

  /**
   * Compares row-field values from the innermost field outward and treats two nulls as equal; with
   * no row fields every query row folds into one pivot row.
   */
  private boolean isNewRow(Object[] oldRow, Object[] newRow) {
    if (oldRow == null) {
      return true;
    }
    if (this.yIDX.length == 0) {
      return false;
    }
    Object oldVal, newVal;
    for (int i = this.yIDX.length - 1; i >= 0; i--) {
      oldVal = oldRow[this.yIDX[i]];
      newVal = newRow[this.yIDX[i]];
      if (oldVal == null && newVal == null) {
        continue;
      }
      if (oldVal == null || newVal == null) {
        return true;
      }
      if (!oldVal.equals(newVal)) {
        return true;
      }
    }
    return false;
  }
  Object[] sortConfig = null;

  final static String VALPATSTR = "-V-"; //No I18N
  final static String NONEPATSTR = "-NA-";  //No i18N

  /**
   * Built once from the instance lists, header layout, op codes and view columns, so it must be
   * called after the model is built.
   */
  public Object[] getSortConfig() throws Exception {
    if (sortConfig == null) {
      sortConfig = PivotUtil.getSortConfig(ipData,ctx,dataList,xColInfo,vcOpCodes,this.getViewCols());
    }
    return sortConfig;
  }
  Map<Integer, Integer> indexPvtProp = null;

  public Map<Integer, Integer> getZAPVTProp() throws Exception {
    if (indexPvtProp == null) {
      indexPvtProp = PivotUtil.getZAPVTProp(ipData,ctx, dataList, xColInfo);
    }
    return indexPvtProp;
  }

  public int[] getxIDX() throws Exception {
    return xIDX;
  }

  public int[] getyIDX() throws Exception {
    return yIDX;
  }

  /**
   * For each config at the given subtotal level, returns the [start, end] range of columns it
   * covers, keyed by its header key, along with the keys in order. Left subtotals cover pos to pos
   * + child span; right ones run from just after the previous same-level subtotal to their own
   * pos. For example, an East subtotal at 4 with width 2 gives [0, 4], and a later West subtotal
   * at 10 gives [6, 10].
   */
  public List<Object> addColumnSummaryConfig(int level) throws Exception{
      int dupGroupSize=0;
      LinkedHashMap<String, XColConfig> ListMap = this.xColInfo.xListMap;
      ArrayList<String> KeyList = this.xColInfo.xKeyList;
      List<Object> returnValue = new ArrayList<Object>();
      Map<String,int[]> returnPosition = new HashMap<String,int[]>();
      ArrayList<String> returnPositionKey = new ArrayList<String>();
      for(int k=0; k<KeyList.size(); k++){
        XColConfig xColConfig = ListMap.get(KeyList.get(k));
        int flag = xColConfig.sumRowLevel;
        if(level == flag){
          int cellPos = xColConfig.pos;
          int[] indexStartEnd = new int[2];   
          indexStartEnd[0]=isRowSubLeft ? cellPos :dupGroupSize; 
          indexStartEnd[1]=isRowSubLeft ? cellPos+xColConfig.counter : cellPos; 
          indexStartEnd[0]+=isRowGrandLeft ? xColConfig.sumRowBaseSize : 0;
          indexStartEnd[1]+=isRowGrandLeft ? xColConfig.sumRowBaseSize : 0;
          returnPosition.put(KeyList.get(k).toString(), indexStartEnd);
          returnPositionKey.add(KeyList.get(k).toString());
          dupGroupSize = cellPos + (isRowSubLeft ? 0 :xColConfig.sumRowBaseSize);
        }
        // The widths of shallower subtotals count toward the start of the next range.
        if(flag < level){
          dupGroupSize += xColConfig.sumRowBaseSize;
        }
      }
      returnValue.add(returnPosition);
      returnValue.add(returnPositionKey);
      return returnValue;
  }

  /**
   * Falls back to the localized default label when no compact label property was set.
   */
  public String getCompactLabel(ZDBRequest req) {
    String compactLabel = this.compactHeadingLabel;
    if (compactLabel == null) {
      compactLabel = I18NAPI.getValForRequest(req, "zrpt.za.analysis.compact_label");
    }
    return compactLabel;
  }
}
