/*
 * Stores a query result as ZDBRow lists of ZDBCell objects, built column by column from a JDBC
 * ResultSet or a plain Object[] row. createRowData walks viewCols while a separate source
 * position, colPos, moves through the result columns. It needs a separate position because a
 * lookup column uses one extra column for its display value and a colour-formatted column uses two
 * more for its colours. In summary views (operation codes set and not a table chart) it builds
 * pivot cells and collects values as vc_<column instance id> variables. It then evaluates each
 * formula column with Jep. Blanking of group values for export keeps state across rows in
 * groupedValues.
 */
package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.za.drilldown.DrillDownConstants;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.sheet.ZAPivotCell;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.singularsys.jep.Jep;
import com.zoho.reports.framework.query.TableDatasetModel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * this class primarily used to store the datas (result set) of queries.
 *
 */
public class ZDBDataSetModel extends TableDatasetModel implements SQLQueryColConstants ,ZDBDataSetListInterface  {

	/**
	 * When true, createRowData blanks a group column's value if it repeats the value that column
	 * last recorded.
	 */
	public Boolean setGroupedValueNullWhenExport = false;
	
	/**
	 * Keeps the last value per group column id, in the order the columns were first met; that
	 * order decides which inner groups are reset when an outer value changes.
	 */
	private HashMap<Long,Object> groupedValues = new LinkedHashMap<>();
	
	public static final Object NO_VALUE = new Object();

	/**
	 * NO_VALUE marks an inner group that must show again. NULL_VALUE is stored for a null group
	 * value and reads back as null, which never counts as a repeat.
	 */
	public static final Object NULL_VALUE = new Object();
	
    private ArrayList<Object[]> viewCols;

    private int[] vcOpCodes;
    
    /**
     * Only the boolean constructor can set this to false; while it is true, lookup columns read an
     * extra display column.
     */
    private boolean isLookUpData = true ;
    
    /**
     * Summed by addToRowCount across streamed batches; getTotalRowCount returns this sum rather
     * than the number of rows held.
     */
    private int totalStreamingRowCount = 0;
    
    private HashMap<String,Object[]> viewColNameMap = null;
    
    private HashMap colFmtMap;
    
    private ZDBRequest req;

    boolean isTableChart = false;

    /** The formula of each summary formula column, by column position; filled for summary views. */
    protected HashMap<Integer, Jep> vfrmlIndx = new HashMap<Integer, Jep>();

    /** The column instance (ZAViewColInst id) of each summary column, in order, formula columns left out; filled for summary views. */
    protected List<Long> vcolsVsVCInst = new ArrayList<Long>();

    public void setVColsVsVCInst(List<Long> vcInstIds)
    {
        this.vcolsVsVCInst = vcInstIds;
    }

    /** The handler streaming the rows in batches, when there is one. */
    protected LargeDataSetHandler lds;

    public void setZDBReq(ZDBRequest req)
    {
        this.req = req;
    }

    public ZDBRequest getZDBReq()
    {
        return req;
    }

    /** A summary view's rows carry an operation per column (vcOpCodes); a table chart's do not. */
    public boolean isSummaryView()
    {
        return vcOpCodes != null && !isTableChart;
    }

    /**
     * Keeps its own reference so createRowData can read the handler's selected-column map.
     */
    @Override
    public void setLargeDataSetHandler(LargeDataSetHandler handler)
    {
        super.setLargeDataSetHandler(handler);
        this.lds = handler;
    }

    public void setChartTypeAsTableChart( boolean val )
    {
	    this.isTableChart = val;
    }

    /**
     * Creates a new instance of ZDBDataSetModel
     */
    public ZDBDataSetModel(ArrayList<Object[]> viewCols)
    {
        this( viewCols , true );
    }
    
    public ZDBDataSetModel(ArrayList<Object[]> viewCols , HashMap colFmtMap )
    {
	    this.viewCols = viewCols;
	    this.colFmtMap = colFmtMap ;
    }
    
    /**
     * use this to create a model other than lookup data usecase
     * 
     * @param viewCols
     * @param isLookUpData
     */
    public ZDBDataSetModel(ArrayList<Object[]> viewCols , boolean isLookUpData )
    {
        this.viewCols = viewCols;
        this.isLookUpData = isLookUpData ;
    }

    public ZDBDataSetModel(ArrayList<Object[]> viewCols , int[] vcOpCodes )
    {
        this.viewCols = viewCols;
        this.vcOpCodes = vcOpCodes;
    }
    
    /**
     * Adds the given row to the specified index in the data model
     * @param index
     * @param row
     */
    public void addRow(int index , List row)
    {
        tableData.add( index , row );
    }

    public void addRow(int index , ZDBRow row )
    {
        tableData.add( index , row );
    }
    
    public void addRow( ZDBRow row )
    {
        tableData.add( row );
    }
    public void setValueAt(Object value,  int row, int column)
    {
    	ZDBCommonExceptionAPI.checkAndThrowForZDBCell( value );
        super.setValueAt( value , row , column );
    }
    
    public ZDBRow getRowAt( int index )
    {
        return (ZDBRow)tableData.get(index);
    }
    
    public ZDBCell getCellAt( int rowIndex , int columnIndex )
    {
        return (ZDBCell)getValueAt(rowIndex, columnIndex);
    }
	
    public List getRowData(ResultSet rs,int columnCount) throws Exception
    {

        return createRowData( rs , columnCount );
    }
    /**
     * Resets the group-blanking state only when the inherited endIndex is 1; at any other position
     * the earlier rows' values are kept.
     */
    public void setGroupValuesEmpty(){
    	if(endIndex == 1){
    		groupedValues = new LinkedHashMap<>();
    	}
    }
    
    
    /**
     * rs must be a ResultSet, read by 1-based index, or an Object[], read by 0-based index. Take
     * columns A (plain), B (lookup) and C (plain) with no handler: A reads source 1, B reads 2 as
     * its raw value and 3 as its display, and C reads 4.
     */
    public List createRowData(Object rs,int columnCount) throws Exception
    {
    	ResultSetMetaData rsMetaData = null;
    	if(rs instanceof ResultSet)
    	{
    		rsMetaData=((ResultSet)rs).getMetaData();
    	}
    	List rowData = createRow( viewCols.size() );
        java.util.HashMap<String,Object> varValues = new HashMap<String,Object>();
        int summaryColIndex = 0;

	        int colPos = 1 ;
	        for( int i = 0 ; i<viewCols.size() ; i++ )
	        {
	            Object origVal = null;
	            Object[] viewColDet = (viewCols.get(i));
		    List<Integer> selColIndexMap = null;
		    boolean isSelColIndexAvailable = false;
		    Integer selColIndex = null; 
	   	    // Formula columns of a summary view read nothing from the source; they start with a
	   	    // null raw value and are filled after the loop.
	   	    if(!( isSummaryView() && vfrmlIndx.containsKey(i) ) )
                    {
			    selColIndexMap = lds != null ? lds.getSelColIndex() : null;
			    isSelColIndexAvailable = (selColIndexMap != null );
			    // With a streaming handler, its selected-column map translates the position, so
			    // source position 3 reads result column map[2]+1.
			    selColIndex = isSelColIndexAvailable ? (selColIndexMap.get(colPos-1)+1) : colPos ;
			    origVal = (rs instanceof ResultSet)?((ResultSet)rs).getObject(selColIndex):((Object[])rs)[colPos-1];
			    if( isSummaryView()&&rsMetaData!=null  ){
			           int colType = rsMetaData.getColumnType(selColIndex);
			          // In summary views, BINARY, VARBINARY and LONGVARBINARY (-2, -3, -4) are
			          // decoded as UTF-8 text.
			          if( colType == -2 || colType == -3 || colType == -4  ){
			        
				         byte[] b = ((ResultSet)rs).getBytes(selColIndex);
				         origVal = (b!=null)?new String(b,"UTF-8"):null;


			          }
			    }
                    }
		    Object dispVal = ZDBCell.ORIGOBJ_HOLDER;
		    int opCode = -1;	
		    if( vcOpCodes != null )
		    {
			    opCode = vcOpCodes[i];
		    }
		    // Reads a data type from the row's third cell, so that cell must already exist. A null
		    // raw value becomes the default drill-down operation for that type.
		    if( viewColDet[68]!=null ){
			    Long dType = (Long)(((ZDBCell)rowData.get(2)).origValue);
			    if(origVal==null){
			    	origVal = dispVal = DrillDownConstants.DEFAULT_ENABLED_OP.get(DrillDownConstants.TBL_COLTYPE_MAP.get(dType));
			    }
		    }
		    // Writes the raw value into the shared column details at index 59, so after all rows
		    // it holds the last row's value. A non-null value also sets the third cell's display
		    // to the translated geo role name.
		    if(viewColDet[69] != null ){
			    viewColDet[59] =origVal;
			    if(origVal != null){
				ZDBRequest req = getZDBReq();
				dispVal = I18NAPI.g(req,ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(origVal));
				((ZDBCell)rowData.get(2)).dispValue = dispVal;
			    }
		    }
		    // When drill-down details come back, they replace both the raw and the display value;
		    // the parent id comes from viewColDet[30].
		    if( viewColDet[75] != null )
		    {
			    Long parentId = (Long)(viewColDet[30]);
			    Object[] drillDet = DrillDownUtil.formatDrillDownDetails(origVal, rowData, parentId);
			    if(drillDet != null){
				    origVal = drillDet[0];
 			  	    dispVal = drillDet[1].toString(); 
			    }
	   	    }
	            ZDBCell cell = isSummaryView()?new ZAPivotCell( origVal , dispVal , viewCols.get(i),opCode ):new ZDBCell( origVal , dispVal,viewCols.get(i),opCode );
		    if( isLookUpData == true )
		    {
		    	// A lookup column takes the next source column as its display value. For the
		    	// DATATYPE column the display is instead the translated name of the type id in the
		    	// previous column, which needs a ResultSet.
		    	if( viewColDet[9] != null )
			    {
				    colPos++;
				    selColIndex = isSelColIndexAvailable ? (selColIndexMap.get(colPos-1)+1) : colPos ;
				    cell.dispValue =  (rs instanceof ResultSet)?((ResultSet)rs).getObject(selColIndex):((Object[])rs)[colPos-1];
				    if(viewColDet[1].equals("DATATYPE")) {
					    ZDBRequest req = getZDBReq();
					    cell.dispValue = I18NAPI.g(req,ZDBUserDefinedTypeAPI.dataTypeTxtToMsgKeyMap.get(Long.valueOf(((ResultSet)rs).getObject(selColIndex - 1).toString())));
				    }
			    }
		    }
		    // Colour formatting always uses two more source columns, background then font. It
		    // applies them only when fmtRow[3] is true; otherwise both colours stay null.
		    List<Object[]> fmtDetails = colFmtMap != null ? (List)colFmtMap.get(viewColDet[0]) : null;
                    if( fmtDetails != null )
                    {
                        Object[] fmtRow = fmtDetails.get(0);
			colPos++;
			selColIndex = isSelColIndexAvailable ? (selColIndexMap.get(colPos-1)+1) : colPos ;
                        cell.bgColor = ((Boolean)fmtRow[3]==true)?(String)(((rs instanceof ResultSet)?((ResultSet)rs).getObject(selColIndex):((Object[])rs)[colPos-1])):null;
			colPos++;
			selColIndex = isSelColIndexAvailable ? (selColIndexMap.get(colPos-1)+1) : colPos ;
                        cell.fontColor = ((Boolean)fmtRow[3]==true)?(String)(((rs instanceof ResultSet)?((ResultSet)rs).getObject(selColIndex):((Object[])rs)[colPos-1])):null;
                    }
	
		    // A repeated value is blanked in both raw and display, comparing strings
		    // case-insensitively. A new value is recorded, and every group column recorded after
		    // this one is set to NO_VALUE. For example, with rows (X,1), (X,1), (Y,1), the second
		    // row blanks both columns. The third shows Y and, because column 2 was reset, shows 1
		    // again.
		    if(setGroupedValueNullWhenExport && (boolean)viewColDet[16]){
			    if(groupedValues.containsKey((Long)viewColDet[0])){
				    Object groupValue= ((groupedValues.get((Long)viewColDet[0])) == NULL_VALUE) ? null : groupedValues.get((Long)viewColDet[0]);
				    if(groupValue != null && ((groupValue instanceof String && cell.origValue instanceof String) ? ((String)groupValue).equalsIgnoreCase((String)cell.origValue) : groupValue.equals(cell.origValue))){
					    cell.origValue = cell.dispValue = null;
				    }else{
					    groupedValues.put((Long)viewColDet[0], cell.origValue == null ? NULL_VALUE : cell.origValue);
					    Set<Long> keys = groupedValues.keySet();
					    boolean setGroupValueToNoValue = false; 
					    for(Long key : keys){
						    if(key.equals((Long)viewColDet[0])){
							    setGroupValueToNoValue = true;
						    }else if(setGroupValueToNoValue){
							    groupedValues.put(key,NO_VALUE);
						    }
					    }
				    }
			    }else{
				    groupedValues.put((Long)viewColDet[0], cell.origValue == null ? NULL_VALUE : cell.origValue);
			    }
		    }

		    // Each column adds a vc_<id> variable, with the id taken from vcolsVsVCInst at
		    // summaryColIndex. Numbers become doubles and null becomes NULLOBJ. A group column
		    // passes its formatted text, or the hidden display value when that text is empty.
		    if(isSummaryView()){
			    Object value = cell.origValue;
			    if((boolean)viewColDet[16]){
				value = !cell.getFormattedValue().equals("")?cell.getFormattedValue():(cell.hiddenDispValue == null)?"":cell.hiddenDispValue.toString();
			    }
			    Long vcId = vcolsVsVCInst.get(summaryColIndex);
			    if(value instanceof Double){
				    Double val = cell.origValue==null?0.0:(Double)cell.origValue;
				    varValues.put("vc_"+vcId.toString(),val.doubleValue());
			    }else if(value instanceof java.math.BigDecimal){
				    java.math.BigDecimal val =cell.origValue==null?java.math.BigDecimal.ZERO:(java.math.BigDecimal)cell.origValue; 
				    varValues.put("vc_"+vcId.toString(),val.doubleValue());
			    }else if(value instanceof Long){
				    Long val = cell.origValue==null?0:(Long)cell.origValue;
				    varValues.put("vc_"+vcId.toString(),val.doubleValue());
			    }else if(value instanceof Integer){
				    Integer val = value==null?0:(Integer)value;
				    varValues.put("vc_"+vcId,val.doubleValue());
			    }else if(value==null && vcId!=null){
				    varValues.put("vc_"+vcId.toString(),com.adventnet.zoho.za.expr.ZAExprAggrOperation.NULLOBJ);
			    }else if(vcId!= null){
				    varValues.put("vc_"+vcId.toString(),value);
			    }
			    
		    }
		    rowData.add(cell);

		    // Only non-formula columns advance the source position and the index into
		    // vcolsVsVCInst.
		    if( !(isSummaryView()&&vfrmlIndx.containsKey(i)) )
                    {
                       	    colPos++;
			    summaryColIndex++ ;
                    }
		}
		// Second pass: each formula column receives every collected variable and is evaluated, and
		// an IllegalParameterException gives null.
		if(isSummaryView()){
			int i = 0;
			int rowCounter=1;
			while( i<viewCols.size() ){
				if(isSummaryView()&&vfrmlIndx.containsKey(i)){
					Jep jep = vfrmlIndx.get(i);
					String key = null;
					Object varVal = null;
					for ( java.util.Map.Entry<String, Object> entry : varValues.entrySet() ) {
						key = entry.getKey();
						varVal = entry.getValue();
						jep.addVariable(key,varVal);
					}
					Object value = null;
					try{
						value = jep.evaluate();
					}catch(com.singularsys.jep.functions.IllegalParameterException ex) {
						value=null;
					}	

					ZDBCell cell = ((ZDBCell)rowData.get( i ));
					// A NaN result leaves the cell as it was, with a null raw value and the
					// display holder. An infinite result is stored as null; NULLOBJ becomes null,
					// and every other value is stored as is. Each stored value is formatted with
					// the column's operation.
					if(  value instanceof Double ){
						Double s = (Double)value;		
						if(!Double.isNaN( s.doubleValue())){
						        s = Double.isInfinite( s.doubleValue() ) ? null : s;
							cell.origValue =  s ;
				                    	cell.dispValue = ZDBSheetFormat.format( s , cell.viewColDet, cell.opCode, null );
				                    	rowData.set( i , cell );
						}
					}else{
						if(com.adventnet.zoho.za.expr.ZAExprAggrOperation.NULLOBJ.equals(value)){
			        				cell.origValue = null;
				        			cell.dispValue = ZDBSheetFormat.format( cell.origValue , cell.viewColDet, cell.opCode, null );
						}else{
							cell.origValue = value;
				        		        cell.dispValue = ZDBSheetFormat.format( value , cell.viewColDet, cell.opCode, null );
						}
				            rowData.set( i , cell );
					}
				}
				i++;
				rowCounter++;
			}
		}
        return rowData;
    }

    /*For to return only visible columns*/
    public static ArrayList<Object[]> getVisibleColumns(ArrayList<Object[]> columns)
    {
        ArrayList<Object[]> visibleCols = new ArrayList<Object[]>();
        for(int j = 0; j < columns.size(); j++){
        String colName = (String)columns.get(j)[1];
        // A column is dropped only when index 12 is false, index 23 is not true, and its name is
        // not __ZDBID in any letter case, so a hidden __zdbid column is still kept.
        if(columns.get(j)[12].equals(false) && !colName.equalsIgnoreCase("__ZDBID") && !columns.get(j)[23].equals(true))
        {
            continue;
        }
        else
            visibleCols.add(columns.get(j));
        }
    return visibleCols;
  }
    
    /**
     * Builds pivot cells directly from an array indexed like viewCols. The raw value is also used
     * as the display for lookup columns, date aggregates and, in a table chart, operations of date
     * type 1 or 2. All other cells keep the holder and are formatted later.
     */
    public List getRowData(Object[] row,int columnCount) throws Exception
    {
        List rowData = createRow( columnCount );
	        for( int i = 0 ; i<viewCols.size() ; i++ )
	        {
	            Object[] viewColDet = (viewCols.get(i));
	            Object origVal = row[ i ];
            	    Object dispVal = ZDBCell.ORIGOBJ_HOLDER;
		    int opCode = -1;	
		    if( vcOpCodes != null )
		    {
			    opCode = vcOpCodes[i];
		    }
	            ZAPivotCell cell = new ZAPivotCell( origVal , dispVal,viewCols.get(i),opCode );
		    ZAOperation opInst = OperationUtil.getZAOperation(opCode);
		    if( viewColDet[ 9 ] != null || opInst.isDtAggregate() || ( isTableChart && (opInst.getDateType() == 1 || opInst.getDateType() == 2 ) ) ) // Date table chart check
		    {
		    	cell.dispValue = row[i];
		    }
		    rowData.add( cell );
		}
        return rowData;
    }

    public List createRow(int columnCount)
    {
       return new ZDBRow( this , columnCount );
    }
    public void setSortedModel(ArrayList sortedData)
    {
        tableData =sortedData;
    }


    public boolean isAllowedForSummaryCalc(int type) {
        return type == 1;
    }


    public void reInitialize() {
        tableData.clear();
    }
    
    public ArrayList<Object[]> getViewCols(){
    return viewCols;
    }
    
    public void addToRowCount( int count )
    {
	    totalStreamingRowCount = totalStreamingRowCount + count;
    }

    public int getTotalRowCount()
    {
	    return totalStreamingRowCount;
    }
	    
    public void setSubTotalArray(ArrayList<Integer>[] subTotalArray){
    	// Subtotals are not kept: the setter ignores its argument and the getter returns null.
    	return ;
    }
    
    public ArrayList<Integer>[] getSubTotalArray(){
		return null;
	}

	public String getZRTheme()
    {
	return "default";
    }

    /** The type of the view the rows belong to (index of ZDBMetaDataConstants.TYPES, e.g. 4 a summary view); -1 until set. */
    private int gridType = -1;

    public void setViewType(com.adventnet.zoho.db.metadata.ViewConfig vc)
    {
        // A null at viewDet[8] leaves the type at -1.
        this.gridType = vc.viewDet[8] != null ? ((Number) vc.viewDet[8]).intValue() : -1;
    }

    public int getGridType()
    {
        return gridType;
    }

    public LargeDataSetHandler getLargeDataSetHandler()
    {
        return lds;
    }
}
