package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZDBAnalysisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the pivot view: keys of header values, the criteria strings that name a pivot column
 * ("key-P-value" pairs joined by "-N-", where a key is a view column instance key and a value
 * either a header value or "-V-" and a value instance key), and the column properties that the
 * grid sends with each pivot column.
 */
public class PivotUtil
{
    static final String NPAT = "-N-";
    static final String PPAT = "-P-";
    static final String VALPATSTR = "-V-";
    static final String NONEPATSTR = "-NA-";
    /** Separates the values of a composite key, so that "a"+"bc" and "ab"+"c" differ. */
    static final String KEY_SEP = "\u0001";
    /** The context entry holding each pivot column's added properties, by view column id. */
    static final String ADDON_VCPROP = "ZA_PVT_ADDON_VCPROP";
    static final int ADDON_PROP_COUNT = 5;

    /** One part of a composite key of header values. */
    public static String getTokenizedKey( String value )
    {
        return value + KEY_SEP;
    }

    public static String getTokenizedKey( Object value )
    {
        return getTokenizedKey( String.valueOf( value ) );
    }

    /** A number of a cell value, or null when it is none. */
    static Double toDouble( Object value )
    {
        if( value instanceof Number )
        {
            double d = ( ( Number ) value ).doubleValue();
            return Double.isNaN( d ) ? null : d;
        }
        if( value instanceof String )
        {
            try
            {
                return Double.parseDouble( ( ( String ) value ).trim() );
            }
            catch( NumberFormatException e )
            {
                return null;
            }
        }
        return null;
    }

    /** The key that names an instance in pivot criteria: its reference key for the request. */
    public static String genColCriteria( ChartContext ctx , Row row )
    {
        String key = ZDBAnalysisUtil.generateKey( row );
        if( key == null )
        {
            return null;
        }
        return ZDBAnalysisUtil.getVCIInstRefKey( ctx.getVCInstMapFromRequest() , key );
    }

    /**
     * Sets one added property of a pivot column: 0 the label of its menu, 1 its criteria value,
     * 3 its kind (a summary column), 4 its level (1 for a subtotal).
     */
    public static void setAddOnVCProp( ChartContext ctx , Object viewColId , int propIdx , Object value )
    {
        Map<Object, Object[]> props = getAddOnVCProps( ctx );
        Object[] colProps = props.get( viewColId );
        if( colProps == null )
        {
            colProps = new Object[ADDON_PROP_COUNT];
            props.put( viewColId , colProps );
        }
        colProps[propIdx] = value;
    }

    public static void setAddOnVCProp( ChartContext ctx , Object viewColId , int propIdx , int value )
    {
        setAddOnVCProp( ctx , viewColId , propIdx , ( Object ) Integer.valueOf( value ) );
    }

    /** The added properties of the pivot's columns, by view column id. */
    static Map<Object, Object[]> getAddOnVCProps( ChartContext ctx )
    {
        Map<Object, Object[]> props = ( Map<Object, Object[]> ) ctx.getFromContext( ADDON_VCPROP );
        if( props == null )
        {
            props = new LinkedHashMap<>();
            ctx.addInContext( ADDON_VCPROP , props );
        }
        return props;
    }

    /** The keys and the values of a criteria string, as two lists in order. */
    public static List getSortKeyValList( String criteria )
    {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> vals = new ArrayList<>();
        if( criteria != null )
        {
            for( String pair : criteria.split( NPAT ) )
            {
                if( pair.isEmpty() )
                {
                    continue;
                }
                int idx = pair.indexOf( PPAT );
                keys.add( idx < 0 ? pair : pair.substring( 0 , idx ) );
                vals.add( idx < 0 ? "" : pair.substring( idx + PPAT.length() ) );
            }
        }
        List result = new ArrayList();
        result.add( keys );
        result.add( vals );
        return result;
    }

    /**
     * The criteria with each instance key (and each "-V-" value key) taken through the map; null
     * when a key has no mapping. "-NA-" pairs stay as they are.
     */
    public static String getNewCritStr( String criteria , HashMap map )
    {
        if( criteria == null || criteria.isEmpty() )
        {
            return criteria;
        }
        List keyVal = getSortKeyValList( criteria );
        List<String> keys = ( List<String> ) keyVal.get( 0 );
        List<String> vals = ( List<String> ) keyVal.get( 1 );
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < keys.size(); i++ )
        {
            String key = keys.get( i ), val = vals.get( i );
            if( i > 0 )
            {
                sb.append( NPAT );
            }
            if( NONEPATSTR.equals( key ) )
            {
                sb.append( key ).append( PPAT ).append( val );
                continue;
            }
            Object newKey = map.get( key );
            if( newKey == null )
            {
                return null;
            }
            sb.append( newKey ).append( PPAT );
            if( val.startsWith( VALPATSTR ) )
            {
                Object newVal = map.get( val.substring( VALPATSTR.length() ) );
                if( newVal == null )
                {
                    return null;
                }
                sb.append( VALPATSTR ).append( newVal );
            }
            else
            {
                sb.append( val );
            }
        }
        if( criteria.endsWith( NPAT ) )
        {
            sb.append( NPAT );
        }
        return sb.toString();
    }

    /**
     * Keeps the pairs of rewritten criteria whose keys are instances of the view (values of the
     * map) or "-NA-"; a key named twice keeps its first pair.
     */
    public static String validatePvtCriteria( String criteria , HashMap<String, String> instKeyMap )
    {
        if( criteria == null || criteria.isEmpty() )
        {
            return criteria;
        }
        List keyVal = getSortKeyValList( criteria );
        List<String> keys = ( List<String> ) keyVal.get( 0 );
        List<String> vals = ( List<String> ) keyVal.get( 1 );
        StringBuilder sb = new StringBuilder();
        List<String> seen = new ArrayList<>();
        for( int i = 0; i < keys.size(); i++ )
        {
            String key = keys.get( i );
            boolean known = NONEPATSTR.equals( key ) || instKeyMap.containsValue( key );
            if( !known || ( !NONEPATSTR.equals( key ) && seen.contains( key ) ) )
            {
                continue;
            }
            seen.add( key );
            if( sb.length() > 0 )
            {
                sb.append( NPAT );
            }
            sb.append( key ).append( PPAT ).append( vals.get( i ) );
        }
        if( criteria.endsWith( NPAT ) && sb.length() > 0 )
        {
            sb.append( NPAT );
        }
        return sb.toString();
    }

    /** The indexes in the query's instances of those named by the key; null when none is. */
    public static int[] getCriteriaMatchPos( String key , ChartContext ctx )
    {
        Row[] instances = ctx.getAllInstanceByIndex();
        if( instances == null || key == null )
        {
            return null;
        }
        List<Integer> found = new ArrayList<>();
        for( int i = 0; i < instances.length; i++ )
        {
            if( key.equals( genColCriteria( ctx , instances[i] ) ) )
            {
                found.add( i );
            }
        }
        if( found.isEmpty() )
        {
            return null;
        }
        int[] idxs = new int[found.size()];
        for( int i = 0; i < idxs.length; i++ )
        {
            idxs[i] = found.get( i );
        }
        return idxs;
    }

    /** Whether an instance named by the key shows its value as something else than the value (column 11 not 0). */
    public static boolean getCrContainsCustOpr( String key , ChartContext ctx )
    {
        int[] idxs = getCriteriaMatchPos( key , ctx );
        if( idxs == null )
        {
            return false;
        }
        for( int idx : idxs )
        {
            Object sva = ctx.getAllInstanceByIndex()[idx].get( 11 );
            if( sva != null && ( ( Number ) sva ).intValue() != 0 )
            {
                return true;
            }
        }
        return false;
    }

    /** The display value of a computed total: a count stays a whole number, a missing value shows blank. */
    public static void calculateDispValue( ZAPivotCell cell , Object[] viewColDet )
    {
        Double val = toDouble( cell.origValue );
        if( val == null )
        {
            cell.origValue = null;
            cell.dispValue = "";
            return;
        }
        if( cell.opCode == ZADataConstants.COUNT && val == Math.rint( val ) )
        {
            cell.origValue = val.longValue();
        }
        cell.dispValue = cell.origValue;
    }

    public static void calculateDispValue( PivotAvgCell cell , Object[] viewColDet )
    {
        calculateDispValue( ( ZAPivotCell ) cell , viewColDet );
    }

    /**
     * The saved widths of pivot columns (ZAPVCritProp: 3 criteria, 4 width) by view column index:
     * a column matches when its criteria value ends the saved criteria.
     */
    public static Map<Integer, Integer> getZAPVTProp( DataObject ipData , ChartContext ctx , List<Row>[] dataList , PivotComponent.XColInfo xColInfo ) throws Exception
    {
        Map<Integer, Integer> sizes = new HashMap<>();
        if( !ipData.containsTable( "ZAPVCritProp" ) )
        {
            return sizes;
        }
        Map<Object, Object[]> props = getAddOnVCProps( ctx );
        Iterator<Row> it = ipData.getRows( "ZAPVCritProp" );
        while( it.hasNext() )
        {
            Row r = it.next();
            String crit = ( String ) r.get( 3 );
            Object size = r.get( 4 );
            if( crit == null || size == null )
            {
                continue;
            }
            String last = crit.endsWith( NPAT ) ? crit.substring( 0 , crit.length() - NPAT.length() ) : crit;
            for( Map.Entry<Object, Object[]> e : props.entrySet() )
            {
                Object val = e.getValue()[1];
                if( val != null && last.endsWith( PPAT + val ) && e.getKey() instanceof Number )
                {
                    sizes.put( ( ( Number ) e.getKey() ).intValue() , ( ( Number ) size ).intValue() );
                }
            }
        }
        return sizes;
    }

    /**
     * The sort of the pivot's rows by a value column: {view column index, sort type}, from the
     * ZAVCIProp row (2 sort type, 3 criteria) of the last row instance whose criteria names a
     * column; null when the rows are not sorted by a value.
     */
    public static Object[] getSortConfig( DataObject ipData , ChartContext ctx , List<Row>[] dataList , PivotComponent.XColInfo xColInfo , int[] vcOpCodes , ArrayList<Object[]> viewCols ) throws Exception
    {
        List<Row> rows = dataList[1];
        if( rows == null || rows.isEmpty() || viewCols == null )
        {
            return null;
        }
        Row prop = ipData.getRow( "ZAVCIProp" , rows.get( rows.size() - 1 ) );
        if( prop == null || prop.get( 3 ) == null || prop.get( 2 ) == null )
        {
            return null;
        }
        String crit = ( String ) prop.get( 3 );
        Map<Object, Object[]> props = getAddOnVCProps( ctx );
        for( int i = 0; i < viewCols.size(); i++ )
        {
            Object[] colProps = props.get( viewCols.get( i )[0] );
            if( colProps != null && colProps[1] != null && crit.contains( viewCols.get( i )[1] + PPAT + colProps[1] ) )
            {
                return new Object[]{ i , prop.get( 2 ) };
            }
        }
        return null;
    }

    public static boolean isPivot( long objId , ZDBRequestHttpImpl req ) throws Exception
    {
        ViewConfig vc = ZDBCacheAPI.getConfig( objId , req );
        return vc != null && vc.viewDet != null && vc.viewDet[8] != null && ( ( Number ) vc.viewDet[8] ).intValue() == 3;
    }

    /**
     * The instances of a pivot by axis ("X" the columns, "Y" the rows, "TEXT" the values…), each
     * {instance key, column id, operation, display name}.
     */
    public static HashMap<String, ArrayList<String[]>> getPivotVCIMetaData( long objId , ZDBRequestHttpImpl req ) throws Exception
    {
        HashMap<String, ArrayList<String[]>> meta = new LinkedHashMap<>();
        AnalysisViewConfig vc = ( AnalysisViewConfig ) ZDBCacheAPI.getConfig( objId , req );
        DataObject vciDo = vc.getVCIDo( req );
        if( !vciDo.containsTable( "ZAViewColInst" ) )
        {
            return meta;
        }
        Iterator<Row> it = vciDo.getRows( "ZAViewColInst" );
        while( it.hasNext() )
        {
            Row r = it.next();
            String axis = String.valueOf( r.get( 7 ) );
            ArrayList<String[]> list = meta.get( axis );
            if( list == null )
            {
                list = new ArrayList<>();
                meta.put( axis , list );
            }
            list.add( new String[]{ ZDBAnalysisUtil.generateKey( r ) , String.valueOf( r.get( 3 ) ) , String.valueOf( r.get( 4 ) ) , r.get( 16 ) == null ? null : r.get( 16 ).toString() } );
        }
        return meta;
    }

}
