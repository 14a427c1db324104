/*
 * Applies the conditional formatting rules in the configuration's ZACondFormat table to pivot
 * cells. The constructor builds an index key for every rule, removes invalid rows and publishes
 * three maps on the request. checkFormatCondition then matches each cell against every rule's row,
 * column and data indexes and evaluates that rule's conditions. On a hit it sets the cell's style
 * id and text changes and adds the matching format, KPI and text-function rows to those maps. The
 * type field decides whether row and column indexes take part: only type 3 reads them from the
 * rule, while other types use -1.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZACondFormat implements ZADataConstants
{
    private static final Logger LOGGER = Logger.getLogger( ZACondFormat.class.getName() );
    /**
     * These maps are keyed by the generated FID, KID and TID ids. The constructor sets the same
     * map objects as request attributes, so entries added later are visible through the request.
     */
    LinkedHashMap<String, Row> formatRows = new LinkedHashMap<>();
    LinkedHashMap<String, Row> kpiRows = new LinkedHashMap<>();
    LinkedHashMap<String, Row> textFuncRows = new LinkedHashMap<>();
    List<String> condListObj;
    ChartContext ctx;
    int type;
    boolean isCondViewModified = false;
    boolean isQa = false;

    /**
     * condListObj must exist before checkFormatCondition runs; isCondViewModified is added to the
     * request only when deleteInvalidRows reports a change.
     */
    public ZACondFormat(ChartContext ctx, int type ) throws DataAccessException
    {
        this.ctx = ctx;
        this.type = type;
        condListObj = setCondList();
        isCondViewModified = ZACondFormUtil.deleteInvalidRows( ctx.getZAConfig(), this.type );
        ZDBRequest req = ctx.getZDBRequest();
        req.setAttribute( "ZAFORMATROWS", formatRows );
        req.setAttribute( "ZAKPIROWS", kpiRows );
        req.setAttribute( "ZATEXTFUNCROWS", textFuncRows );
        if( isCondViewModified )
        {
            req.setAttribute( "isCondViewModified", isCondViewModified );
        }
    }

    /**
     * Wraps checkFormatCondition so that an exception for one cell is only logged at SEVERE, with
     * its message, and never reaches the caller.
     */
    void checkFormatCond( ZAPivotCell cell  )
    {
        try
        {
            checkFormatCondition( cell );
        }
        catch( Exception e )
        {
            LOGGER.log( Level.SEVERE, e.getMessage() );
        }
    }
    
    /**
     * Returns true for every cell, with or without criteria, so in checkFormatCondition only
     * checkCellScope narrows the rules.
     */
    boolean checkCriteria( Row condFormRow, ZAPivotCell cell ) throws DataAccessException
    {   
        if ( cell.cellCrit == null ) 
        {
            return true;
        }
        return true;
    }
    
    /**
     * Builds one key per rule from its row index, column index and data index joined by spaces;
     * for example, indexes 1, 0 and 2 give "1 0 2". For types other than 3, the row and column
     * parts use the index returned for -1. The list keeps the table's row order.
     */
    public List<String> setCondList() throws DataAccessException
    {
        DataObject dao = ctx.getZAConfig();
        Iterator condRuleIt = dao.getRows( "ZACondFormat" );
        List<String> condList = new ArrayList();
        while( condRuleIt.hasNext() )
        {
            Row condRule = ( Row ) condRuleIt.next();
            Object rowVciInstId = type == 3 ? condRule.get( 2 ) : -1;
            Object colVciInstId = type == 3 ? condRule.get( 3 ) : -1;
            Object dataVciInstId = condRule.get( 4 );
            String condIDX = ZACondFormUtil.getIdxFromVci( dao, rowVciInstId ) + " " + 
                             ZACondFormUtil.getIdxFromVci( dao, colVciInstId ) + " " + 
                             ZACondFormUtil.getIdxFromVci( dao, dataVciInstId );
            condList.add( condIDX );
        }
        return condList;
    }
    
    /**
     * Uses the same index lookup as setCondList, but for a single rule, and accepts the cell only
     * when all three of its indexes equal the rule's.
     */
    boolean checkCellScope( Row condList, ZAPivotCell cell ) throws DataAccessException
    {
        DataObject dao = ctx.getZAConfig();
        Object condDataVci = condList.get( 4 );
        int condValIDX = ZACondFormUtil.getIdxFromVci( dao, condDataVci );
        Object condColVci = type == 3 ? condList.get( 3 ) : -1;
        int condColIDX = ZACondFormUtil.getIdxFromVci( dao, condColVci );
        Object condRowVci = type == 3 ? condList.get( 2 ) : -1;
        int condRowIDX = ZACondFormUtil.getIdxFromVci( dao, condRowVci );        
        if( ( cell.valIDX == condValIDX && cell.colIDX == condColIDX && cell.rowIDX == condRowIDX ) )
        { 
            return true;
        }
        return false;
    }

    /**
     * Sets the cell's style id and its prefix, suffix, replacement and display text from the first
     * holding condition of each rule whose scope covers the cell.
     */
    void checkFormatCondition( ZAPivotCell cell ) throws Exception
    { 
        final DataObject ipData = ctx.getZAConfig();
        if(  ipData == null || cell == null  )
        {           
            return;
        }
        
        // A quick check against the prebuilt keys, so cells that no rule targets skip the per-rule
        // work.
        if( !ZACondFormUtil.checkCondApplied( condListObj, cell.rowIDX, cell.colIDX, cell.valIDX ) )
        {
            return;
        }
        // Cleared first so that a cell matching no condition ends up with no style id.
        cell.styleId = null;
        Iterator condFormIt = ipData.getRows( "ZACondFormat" );
        while( condFormIt.hasNext() )
        {
            Row condFormRow = ( Row ) condFormIt.next();
            Object condId = condFormRow.get( 1 );
            boolean checkValidity = checkCellScope( condFormRow, cell );
            if( !checkValidity || !checkCriteria( condFormRow, cell ) ) 
            {
                continue;
            }
            // Within one rule, the first condition that holds is applied and the rest are skipped
            // by the break. Later rules are still checked, and a later hit overwrites styleId.
            Iterator condListIt = ZACondFormUtil.getCondListFromId( ipData, condId );
            while( condListIt.hasNext() )
            {               
                Row condList = ( Row ) condListIt.next();
                boolean condApplied = ZACondFormUtil.checkCondition( condList, cell, condId, ipData, ctx.getZDBRequest(), ctx.getWeekStartDayPropVal() );
                if( condApplied )
                {   
                    final Object formatId = condList.get( 7 );
                    Row formatRow = ZACondFormUtil.getFormatRowFromId( ipData, formatId );
                    Row kpiRow = ZACondFormUtil.getKpiRowFromId( ipData, condList.get( 8 ) );
                    Row textFuncRow = ZACondFormUtil.getTextFuncRowFromId( ipData, condList.get( 9 ) );
                    // Ids get a prefix and have @ replaced by _; for example, format id 12@3
                    // becomes FID12_3.
                    String fId = ( "FID" + formatId ).replace( "@", "_" );
                    String kId = "";
                    String tId = "";
                    boolean isTextVisible = true;
                    
                    // KPI option 2 blanks the display value and also blocks the replacement text
                    // applied below.
                    if( kpiRow != null && kpiRow.get( 4 ) != null )
                    {
                        kId = ( "KID" + condList.get( 8 ) ).replace( "@", "_" );
                        int kpiOption = Integer.parseInt( kpiRow.get( 4 ) +""  );
                        if ( kpiOption == 2 )
                        {
                            isTextVisible = false;
                            cell.dispValue = "";
                        }
                    }
                    
                    if ( textFuncRow != null )
                    {
                        tId = ( "TID" + condList.get( 9 ) ).replace( "@", "_" );
                        // Columns 2, 3 and 4 hold the prefix, replacement and suffix; a value that
                        // is null or the literal string null is ignored.
                        String textPrefix = (String) textFuncRow.get( 2 );
                        String textReplace = (String) textFuncRow.get( 3 );
                        String textSuffix = (String) textFuncRow.get( 4 );
                        if( ( textReplace != null && !textReplace.equals( "null" ) ) && isTextVisible  )
                        {
                            cell.replace = textReplace;
                        }
                        if( textPrefix != null && !textPrefix.equals( "null" ) )
                        {
                            cell.prefix = textPrefix;
                        }
                        if( textSuffix != null && !textSuffix.equals( "null" ) )
                        {
                            cell.suffix = textSuffix;
                        }
                    }
                    
                    // The style id joins the three ids with spaces and keeps empty parts; for
                    // example, a format with no KPI and no text function gives FID5 followed by
                    // two spaces.
                    cell.styleId = fId +  " " + kId + " " + tId;
                    // Each row is stored under its own id, so cells that share a format reuse one
                    // entry.
                    if( !formatRows.containsKey( cell.styleId ) )
                    {
                        formatRows.put( fId, formatRow );
                    }
                    if( kpiRow != null && !kpiRows.containsKey( cell.styleId ) )
                    {
                        kpiRows.put( kId, kpiRow );
                    }
                    if( textFuncRow != null && !textFuncRows.containsKey( cell.styleId ) )
                    {
                        textFuncRows.put( tId, textFuncRow );
                    }                    
                    break;
                }
            }
        }  
    }
}
