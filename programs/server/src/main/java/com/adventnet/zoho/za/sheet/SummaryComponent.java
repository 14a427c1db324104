/*
 * Builds the column layout and the sort setup for a summary view whose columns are split into
 * group rows and summary rows taken from the view configuration. init takes the configuration from
 * the chart context and lets addSortRowForSummaryView adjust the sort rows. Next,
 * arrangeSumAndGroupRows splits the column rows and publishes the order-by columns and sort types
 * into the context. init then records where each group and summary row sits among the
 * ZAViewColInst rows in selRows, keeps each summary row's function in valFunc and fnCode, and
 * builds the cached viewCols through getViewCols. setLimit delegates to the parent and turns one
 * limit error into a summary-specific one.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.ZASortDetails;
import com.adventnet.zoho.za.components.ZASortUtil;
import com.adventnet.zoho.za.propset.PropertySet;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.adventnet.zoho.za.sheet.summation.ZAFormulaSumGenrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class SummaryComponent extends ChartTableViewComponent implements ZAConstants, ZDBGridConstants, ZAGridComponent
{

    private java.util.logging.Logger logger = java.util.logging.Logger.getLogger(SummaryComponent.class.getName());
    /**
     * Group column rows, read from slot 1 of the cached data array; the list may hold a single row
     * or be empty.
     */
    List<Row> groupList;
    /**
     * Summary column rows, read from slot 4 of the data array; each carries its function string in
     * column 4.
     */
    List<Row> summaryList;
    /**
     * True when at least one summary row has its own sort property; in that case the last group
     * row is left out of sorting.
     */
    private boolean summarySorted;
    boolean grpIsNull = false;
    boolean summaryIsNull = false;
    /**
     * Hash codes of the function strings in valFunc, index-aligned with summaryList.
     */
    int[] fnCode = null;
    boolean hasMultiXVal = false;
    boolean displayGrouping = true;
    public String[] valFunc = null;
    ZAFormulaSumGenrator formulaSumGen = null;
    boolean colSubTotal = false;
    boolean colGrandTotals = false;
    boolean hasSummaryCol;
    int summaryCount = 0;
    /**
     * Text shown for null values; init copies it from the context and it is written into slot 71
     * of every view column.
     */
    public String defNullVal;
    ZACondFormat zaCondForm = null;
    
    public SummaryComponent() throws Exception
    {

    }

    /**
     * Order matters here: addSortRowForSummaryView may change the sort rows before
     * arrangeSumAndGroupRows reads them, and selRows must be filled before getViewCols, because
     * getViewCols looks up fallback labels through selRows.
     */
    @Override
    public void init(ChartContext ctx) throws Exception
    {
        super.ctx = ctx;
        super.ipData = ctx.getZAConfig();
        ctx.updateReportInfo();
        addSortRowForSummaryView(ipData, ctx);
        arrangeSumAndGroupRows();
        int selColSize = ipData.size( "ZAViewColInst" );
        ctx.getZDBRequest();
        PropertySet prop = ctx.getPropertySet();
        // When the group-label property is set, the grouping display is turned off.
        if( prop.zr_show_grpLblRpt )
        {
            this.displayGrouping = false;
        }
        this.defNullVal =  ctx.getNullValueStr();
        // Maps each ZAViewColInst row to its position in the DataObject's iteration order, so
        // group and summary rows can be located by identity.
        Map<Row, Integer> indexMap = new HashMap<Row, Integer>();
        int vciCount = 0;
        Iterator<Row> zaViewRows = ipData.getRows( "ZAViewColInst" );
        while( zaViewRows.hasNext() )
        {
            Row zaRow = zaViewRows.next();
            indexMap.put( zaRow, vciCount++ );
        }
        // selRows holds the group-row positions first, then the summary-row positions; for
        // example, groups at positions 2 and 0 plus a summary at 1 give {2, 0, 1}. A row missing
        // from indexMap fails when null is unboxed, and more group and summary rows than
        // ZAViewColInst rows would overrun the array.
        selRows = new int[selColSize];
        for( int i = 0; i < groupList.size(); i++ )
        {
            Row row = groupList.get( i );
            selRows[i] = indexMap.get( row );
        }
        int groupLen = groupList.size();
        fnCode = new int[summaryList.size()];
        this.valFunc = new String[summaryList.size()];
        for( int i = 0; i < summaryList.size(); i++ )
        {
            Row row = summaryList.get( i );
            selRows[( groupLen + i )] = indexMap.get( row );
            this.valFunc[i] = ((String) row.get( 4 ));
            // The function name is kept as an int code, the same form getViewCols compares against
            // ZADataConstants values.
            fnCode[i] = valFunc[i].hashCode();
        }
        getViewCols();
        formulaSumGen = new ZAFormulaSumGenrator( ctx, false );
    }
    
    /**
     * Reads the stored sort type from the column's ZAVCIProp row and lowers it by one, so a stored
     * 1 becomes 0 and a stored 2 becomes 1; -1 means the column has no sort property row.
     */
    private int getSortType( Row vcRow ) throws Exception
    {
        int sortType = -1;
        DataObject ipConfig = ctx.getZAConfig();
        Row sortRow = ipConfig.getRow( "ZAVCIProp", vcRow);
        if( sortRow != null )
        {
            sortType = (Integer) sortRow.get( 2 ) - 1;
        }
        return sortType;
    }
    
    /**
     * Scans rowList from index start up to, but not including, length. Each row that has a sort
     * type is recorded in rowVsSort, and rows without their own sort type take defVal when defVal
     * is 0 or more. Returns whether any row was recorded; with defVal -1, as used for summary
     * rows, only explicitly sorted rows count.
     */
    private boolean handleSort( List<Row> rowList, HashMap<Row, Integer> rowVsSort, int defVal, int start, int length ) throws Exception
    {
        boolean sorted = false;
        for( int i = start; i < length; i++ )
        {
            Row r = rowList.get( i );
            int st = getSortType( r );
            if( st == -1 && defVal > -1)
            {
                st = defVal;
            }
            if( st > -1 )
            {

                sorted = true;
                rowVsSort.put( r, st );
            }
        }
        return sorted;
    }
 
    /**
     * Filled by both handleSort passes in arrangeSumAndGroupRows, then wrapped in the
     * ZASortDetails placed in the context.
     */
    HashMap<Row, Integer> rowVsSort = new HashMap<Row,Integer>();
    
    /**
     * Splits the configuration's column rows into groupList and summaryList and publishes the sort
     * order into the context under ORDERBY_COL and SORT_TYPE.
     */
    private void arrangeSumAndGroupRows() throws Exception 
    {
        // The array form of the configuration is computed once per context and cached under
        // DATA_ARRAY.
        Object[] dataArray = (Object[]) ctx.getFromContext( DATA_ARRAY );
        if( dataArray == null )
        {
            dataArray = ZDBAnalysisUtil.getDOAsArray( this.ctx.getZAConfig() );
            ctx.addInContext( DATA_ARRAY, dataArray );
        }

        // Slots 1 and 4 may each hold a single Row, a List of rows or null; every case is turned
        // into a list.
        if( dataArray[1] instanceof Row )
        {
            groupList = new ArrayList();
            groupList.add( (Row) dataArray[1] );
        }
        else
        {
            groupList = dataArray[1] == null ? new ArrayList() : (List) dataArray[1];
        }

        if( dataArray[4] instanceof Row )
        {
            summaryList = new ArrayList();
            summaryList.add( (Row) dataArray[4] );
        }
        else 
        {
            summaryList = dataArray[4] ==  null ? new ArrayList() : ( List )dataArray[4];
        }
 
        grpIsNull = groupList.isEmpty();
        summaryIsNull = summaryList.isEmpty();
        this.hasSummaryCol = colSubTotal || colGrandTotals;
   
        // Summary rows enter the sort only when they have their own sort property.
        summarySorted = handleSort ( summaryList, rowVsSort, -1, 0, summaryList.size() );
 
        // When any summary row is sorted, the last group row gets no sort entry and is dropped
        // from the order list. Example: groups A, B, C and summaries S1, S2, where only S2 has a
        // sort property, give rowVsSort entries for A and B (defaulting to 0) and for S2, and an
        // order list A, B, S2.
        int groupLength = summarySorted ? groupList.size() - 1 : groupList.size();
        handleSort ( groupList, rowVsSort, 0, 0, groupLength );
        List<Row> orderList = new ArrayList<Row>();
        orderList.addAll( groupList );
        if( summarySorted && orderList.size() > 0 )
        {
            orderList.remove( orderList.size() - 1 );
        }
        if( summarySorted )
        {
            Iterator<Row> ite = summaryList.iterator();
            while( ite.hasNext() )
            {
                Row r = ite.next();
                if( rowVsSort.containsKey( r ) )
                {
                    orderList.add( r );
                }
            }
        }
        Row[] orderCol = orderList.toArray( new Row[orderList.size()] );
        ctx.addInContext( ORDERBY_COL, orderCol );
        ZASortDetails zaSort = new ZASortDetails( rowVsSort );
        ctx.addInContext( SORT_TYPE,zaSort );
    }
    /**
     * Static, so it can run before groupList and summaryList exist. It does nothing unless
     * sort-on-filter is enabled for the request; otherwise it counts GROUP and YAXIS rows using
     * the view type in column 7.
     */
    public static void addSortRowForSummaryView( DataObject ipData, ChartContext ctx ) throws Exception
    {
        ZDBRequest req = ctx.getZDBRequest();
        if( !ZASortUtil.isSortOnFilterEnabled( req ) )
        {
            return;
        }
        
        Iterator<Row> vciRows = ipData.getRows( "ZAViewColInst" );
        Row valRow = null;
        int valRowCount = 0;
        int domainRowCount = 0;
        while( vciRows.hasNext() )
        {
            Row vciRow = vciRows.next();
            String viewType = (String)vciRow.get( 7 );
            if( viewType.equals( "GROUP" ) )
            {
                valRow = vciRow;
                valRowCount++;
            }
            else
            {
                if( viewType.equals( "YAXIS" ))
                {
                    domainRowCount++;
                }
            }
        }
        // With exactly one GROUP row and at least one YAXIS row, the filter sort check runs on
        // that GROUP row. With several GROUP rows, the sort rows are reset only for a new view
        // whose request sets RESETSORT to true. In any other case nothing changes.
        if( (valRow != null) && (valRowCount == 1) && (domainRowCount >= 1) )
        {
            ZASortUtil.checkforFilterSort( ipData, ctx, null, valRow, false );
        }
        else if( (valRow != null) && (valRowCount > 1) )
        {
            if(  ViewConfig.isNew( ctx.getViewId() ) && ctx.getZDBRequest().getBooleanParam( "RESETSORT", false ) )
            {
                ZASortUtil.resetSortRows( ipData, ctx.getViewType() );
            }
        }
    }
    /**
     * Builds viewCols on the first call and returns the cached list afterwards. Group columns come
     * first, then summary columns, in the same order as selRows and vcOpCodes.
     */
    @Override
    public ArrayList<Object[]> getViewCols() throws Exception
    {
        List displNames = (List) ctx.getFromContext( ZAConstants.SRC_COLNAMES );
        if( this.viewCols == null )
        {
            // vcOpCodes holds the hash code of each row's column 4 string, with group rows first.
            int size = groupList.size() + summaryList.size();
            vcOpCodes = new int[size];
            int colCounter = 0;
            this.viewCols = new ArrayList();
            TableModel metaModel = ZAQueryUtil.getZDBMetaModel( ipData, ctx );
            Map<Object, Integer> colIDVsRowPos = ( Map<Object, Integer> )ctx.getFromContext( "403_COLID" );
            int j = groupList.size();
            for( int i = 0; i < j; i++ )
            {
                Row row = groupList.get( i );
                vcOpCodes[i] = row.get( 4 ).hashCode();
                String displayLabel = (String) row.get( 16 );
                // Without a label in column 16, the source column name at this column's selRows
                // position is used instead.
                if( displayLabel == null )
                {
                    displayLabel = (String) displNames.get(selRows[colCounter]);
                }
                boolean grouped = true;
                // Dates are handled as strings unless column 4 is exactly DATE.
                boolean dateAsString = !row.get( 4 ).equals( "DATE" );
                Object[] viewCol = SheetViewController.getViewColRow( row, metaModel,  colIDVsRowPos, colCounter++, displayLabel, grouped, dateAsString, null, ctx );
                // A sort property row supplies the sort type for slot 14 and, when set, its column
                // 4 value for slot 10; group columns without a sort property row default to 1.
                Row sortRow = ipData.getRow("ZAVCIProp", row);
                if(sortRow != null )
                {
                	int sortType =  (Integer)sortRow.get( 2 );
                	viewCol[14] =  new Integer( sortType );
                	if( sortRow.get( 4 ) != null )
                	{
                		viewCol[10]  =  sortRow.get( 4 );
                	}
                }
                else
                {
                	
                	 viewCol[14] =  new Integer( 1 );
                }
                // The last group column is forced to 0 when summary rows are sorted, matching its
                // removal from the sort order in arrangeSumAndGroupRows.
                if( summarySorted &&  ( i == j-1 ) )
                {
                    viewCol[14] =  new Integer( 0 );
                }
                String addonType = (String) row.get( 6 );
                // Number-typed group columns get Left in slot 31; the type string in column 6 is
                // compared through its hash code.
                if( addonType.hashCode() == ZADataConstants.NUMBER )
                {
                    viewCol[31] =  "Left" ;
                }
                
                String vcColInstKey = PivotUtil.genColCriteria( ctx, row );
                viewCol[1] =  vcColInstKey;
                // Slot 43 is -1 for group columns and the summary index for summary columns.
                viewCol[43] =  new Integer( -1 );
                viewCol[71] =  this.defNullVal;
                ZACustomFormat.updateVCIViewCols( ipData, row, viewCol, "DEFAULT", true, ctx );
                viewCols.add( viewCol );
            }
            
            int grpLength = groupList.size();
            int j1 = summaryList.size();
            for( int i = 0; i < j1 ; i++ )
            {
                Row row = summaryList.get( i );
                vcOpCodes[grpLength + i] = row.get( 4 ).hashCode();
                String displayLabel = (String) row.get( 16 );
                if( displayLabel == null )
                {
                    displayLabel = (String) displNames.get( selRows[colCounter] );
                }
                boolean dateAsString = !row.get( 4 ).equals( "DATE" );
                // Summary columns are built ungrouped and, unlike group columns, get no default
                // sort type when there is no sort property row.
                Object[] viewCol = SheetViewController.getViewColRow( row, metaModel, colIDVsRowPos, colCounter++, displayLabel, false, dateAsString, null, ctx );
                Row sortRow = ipData.getRow( "ZAVCIProp" , row );
                if( sortRow != null )
                {
                    int sortType = (Integer) sortRow.get( 2 );
                    viewCol[14] =  new Integer( sortType );
                    if( sortRow.get( 4 ) != null )
                    {
                        viewCol[10] = sortRow.get( 4 );
                    }
                }
                // Count summaries get Right in slot 31.
                if( this.vcOpCodes[grpLength + i] == ZADataConstants.COUNT )
                {
                	viewCol[31] =  "Right" ;
                }
                String vcColInstKey = PivotUtil.genColCriteria( ctx, row );
                viewCol[1] =  vcColInstKey;
                viewCol[43] =  new Integer( i );
                viewCol[71] =  this.defNullVal;
                ZACustomFormat.updateVCIViewCols( ipData, row, viewCol, "DEFAULT", true, ctx );
                viewCols.add( viewCol );
            }
        }
        return viewCols;
    }
    
    /**
     * Raised by setLimit when the parent reports that limits are unsupported, so the caller sees
     * the summary-view message key instead.
     */
    public static final ZDBErrorCode ZR_SUMMARY_MULTI_PATH_NOT_SUPPORTED = new ZDBErrorCode( 8900, "ZR_LIMIT_IN_MULTI_PATH", "zrpt.javaerr.common.zr_limit_in_summary_view", 400 );

    /**
     * Any other ZDBException from the parent is rethrown unchanged.
     */
    @Override
    public void setLimit(int startIdx, int fetchLength) throws Exception 
    {
        try
        {
            super.setLimit(startIdx, fetchLength);
        }
        catch( ZDBException zde )
        {
            if( zde.errCode == ZRRelationConstants.ZR_ZOHO_LIMIT_NOT_SUPPORTED )
            {
                throw new ZDBException( ZR_SUMMARY_MULTI_PATH_NOT_SUPPORTED, null, null );
            }
            else
            {
                throw zde;                
            }
        }
    }    
}
