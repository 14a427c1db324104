package com.adventnet.zoho.za.sheet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conditional formats of pivot and summary views.
 * <p>
 * A view's rules are ZACondFormat rows (1 id, 2 row, 3 column and 4 data instance of the view)
 * and each rule's conditions are ZAConditionList rows (2 rule id, 5 condition, 6 value, 7 format,
 * 8 KPI icon and 9 text function). Formats, KPI icons and text functions are kept per database and
 * shared by the views: ZAFormatTable (1 FORMATID, 2 background, 3 font colour, 4 DBID, 5 text
 * alignment), ZAKPICondFormat (1 KPIID, 2 icon, 3 icon colour, 4 option, 5 placement, 6 alignment,
 * 7 DBID) and ZATextFuncCondFormat (1 TEXTFUNCID, 2 prefix, 3 replacement, 4 suffix, 5 bold,
 * 6 italic, 7 DBID). ZAPivotFormatCriteria (DBID, MODIFIEDTIME) tells when a database's shared
 * rows last changed; the rows are cached per database until then.
 * <p>
 * A condition is an operator with a value, as the number filters write them: E equal, N not
 * equal, G greater, U greater or equal, L less, I less or equal, B between ("from:to", both ends
 * included), and for text C contains, S starts with, W ends with, and Z empty (no value), Y not
 * empty. A number is compared as a number, a date by its time in milliseconds (the value given as
 * milliseconds or yyyy-MM-dd), anything else as text ignoring case.
 */
public class ZACondFormUtil
{
    static final String COND_FORMAT = "ZACondFormat";
    static final String COND_LIST = "ZAConditionList";
    static final String FORMAT_TABLE = "ZAFormatTable";
    static final String KPI_TABLE = "ZAKPICondFormat";
    static final String TEXTFUNC_TABLE = "ZATextFuncCondFormat";
    static final String MODTIME_TABLE = "ZAPivotFormatCriteria";
    static final String[] STYLE_TABLES = { FORMAT_TABLE , KPI_TABLE , TEXTFUNC_TABLE };
    static final String[] STYLE_ID_COLS = { "FORMATID" , "KPIID" , "TEXTFUNCID" };
    static final int[] STYLE_DBID_IDX = { 4 , 7 , 7 };
    /** The condition list's column that points at each style table. */
    static final int[] COND_LIST_REF_IDX = { 7 , 8 , 9 };
    static final String[] STYLE_PREFIX = { "FID" , "KID" , "TID" };
    static final String[] REQ_ROW_ATTRS = { "ZAFORMATROWS" , "ZAKPIROWS" , "ZATEXTFUNCROWS" };
    static final String[] REQ_QA_ATTRS = { "ZAQAFORMATIDS" , "ZAQAKPIIDS" , "ZAQATEXTFUNCIDS" };

    /** Style rows of a database with the modified time they were read at. */
    static class CachedFormats
    {
        final DataObject rows;
        final long modifiedTime;
        volatile long lastAccessTime = System.currentTimeMillis();

        CachedFormats( DataObject rows , long modifiedTime )
        {
            this.rows = rows;
            this.modifiedTime = modifiedTime;
        }
    }

    static final Map<Long, CachedFormats> CACHE = new ConcurrentHashMap<>();

    private static Persistence persistence()
    {
        return ZDBPersistenceUtil.getPersistence();
    }

    private static Criteria eq( String table , String column , Object value )
    {
        return new Criteria( new Column( table , column ) , value , QueryConstants.EQUAL );
    }

    /** A generated key that is not stored yet stands for itself; a stored one for its value. */
    static Object plain( Object id )
    {
        if( id instanceof UniqueValueHolder )
        {
            Object value = ( ( UniqueValueHolder ) id ).getValue();
            return value == null ? id : value;
        }
        return id;
    }

    static boolean sameId( Object a , Object b )
    {
        Object pa = plain( a ), pb = plain( b );
        if( pa == null || pb == null )
        {
            return pa == pb;
        }
        return pa == pb || pa.toString().equals( pb.toString() );
    }

    /** Values as stored and as given may differ in type (a Boolean or "true"); null, "" and "null" are alike. */
    static boolean sameValue( Object a , Object b )
    {
        String sa = a == null ? "" : a.toString(), sb = b == null ? "" : b.toString();
        sa = "null".equals( sa ) ? "" : sa;
        sb = "null".equals( sb ) ? "" : sb;
        return sa.equalsIgnoreCase( sb );
    }

    private static Row findById( DataObject dao , String table , Object id ) throws DataAccessException
    {
        if( id == null || dao == null || !dao.containsTable( table ) )
        {
            return null;
        }
        Iterator<Row> it = dao.getRows( table );
        while( it.hasNext() )
        {
            Row r = it.next();
            if( sameId( r.get( 1 ) , id ) )
            {
                return r;
            }
        }
        return null;
    }

    /** The order of a view column instance (its column 10), which the cells' indexes use. */
    static int getInstanceOrder( Row vciRow )
    {
        Object order = vciRow == null ? null : vciRow.get( 10 );
        return order instanceof Number ? ( ( Number ) order ).intValue() : order == null ? -1 : Integer.parseInt( order.toString() );
    }

    /** The order of the view's instance with the given id; -1 for none (a null, or -1, as the callers pass for an unused axis). */
    public static int getIdxFromVci( DataObject dao , Object vciInstId ) throws DataAccessException
    {
        if( vciInstId == null || "-1".equals( plain( vciInstId ).toString() ) )
        {
            return -1;
        }
        Row vci = findById( dao , "ZAViewColInst" , vciInstId );
        return vci == null ? -1 : getInstanceOrder( vci );
    }

    /** Whether some rule is scoped to the cell's row, column and data indexes. */
    public static boolean checkCondApplied( List<String> condList , int rowIDX , int colIDX , int valIDX )
    {
        return condList != null && condList.contains( rowIDX + " " + colIDX + " " + valIDX );
    }

    public static Iterator getCondListFromId( DataObject dao , Object condId ) throws DataAccessException
    {
        List<Row> conds = new ArrayList<>();
        if( dao.containsTable( COND_LIST ) )
        {
            Iterator<Row> it = dao.getRows( COND_LIST );
            while( it.hasNext() )
            {
                Row r = it.next();
                if( sameId( r.get( 2 ) , condId ) )
                {
                    conds.add( r );
                }
            }
        }
        return conds.iterator();
    }

    public static Row getFormatRowFromId( DataObject dao , Object formatId ) throws DataAccessException
    {
        return findById( dao , FORMAT_TABLE , formatId );
    }

    public static Row getKpiRowFromId( DataObject dao , Object kpiId ) throws DataAccessException
    {
        return findById( dao , KPI_TABLE , kpiId );
    }

    public static Row getTextFuncRowFromId( DataObject dao , Object textFuncId ) throws DataAccessException
    {
        return findById( dao , TEXTFUNC_TABLE , textFuncId );
    }

    /**
     * Removes the rules (with their conditions) whose instances the view no longer has: the data
     * instance always, and for a pivot (type 3) a row or column instance that is set. Returns
     * whether any was removed.
     */
    public static boolean deleteInvalidRows( DataObject config , int type ) throws DataAccessException
    {
        if( config == null || !config.containsTable( COND_FORMAT ) )
        {
            return false;
        }
        List<Row> invalid = new ArrayList<>();
        Iterator<Row> it = config.getRows( COND_FORMAT );
        while( it.hasNext() )
        {
            Row rule = it.next();
            boolean valid = getIdxFromVci( config , rule.get( 4 ) ) != -1;
            if( valid && type == 3 )
            {
                valid = ( rule.get( 2 ) == null || getIdxFromVci( config , rule.get( 2 ) ) != -1 )
                        && ( rule.get( 3 ) == null || getIdxFromVci( config , rule.get( 3 ) ) != -1 );
            }
            if( !valid )
            {
                invalid.add( rule );
            }
        }
        for( Row rule : invalid )
        {
            Iterator conds = getCondListFromId( config , rule.get( 1 ) );
            while( conds.hasNext() )
            {
                config.deleteRow( ( Row ) conds.next() );
            }
            config.deleteRow( rule );
        }
        return !invalid.isEmpty();
    }

    /** Whether the cell's value meets the condition of a ZAConditionList row. */
    public static boolean checkCondition( Row condList , ZAPivotCell cell , Object condId , DataObject ipData , ZDBRequest req , int weekStartDay )
    {
        String cond = condList.get( 5 ) == null ? "" : condList.get( 5 ).toString().trim();
        String value = condList.get( 6 ) == null ? "" : condList.get( 6 ).toString().trim();
        Object cellVal = cell.origValue;
        if( "--NULL--".equals( cellVal ) || ( cellVal instanceof String && ( ( String ) cellVal ).isEmpty() ) )
        {
            cellVal = null;
        }
        if( cond.isEmpty() )
        {
            return false;
        }
        char op = Character.toUpperCase( cond.charAt( 0 ) );
        if( op == 'Z' )
        {
            return cellVal == null;
        }
        if( op == 'Y' )
        {
            return cellVal != null;
        }
        if( cellVal == null )
        {
            return false;
        }
        if( op == 'C' || op == 'S' || op == 'W' )
        {
            String text = String.valueOf( cellVal ).toLowerCase();
            String part = value.toLowerCase();
            return op == 'C' ? text.contains( part ) : op == 'S' ? text.startsWith( part ) : text.endsWith( part );
        }
        if( op == 'B' )
        {
            int sep = value.indexOf( ':' );
            if( sep < 0 )
            {
                return false;
            }
            return compare( cellVal , value.substring( 0 , sep ).trim() ) >= 0 && compare( cellVal , value.substring( sep + 1 ).trim() ) <= 0;
        }
        int c = compare( cellVal , value );
        switch( op )
        {
            case 'E':
                return c == 0;
            case 'N':
                return c != 0;
            case 'G':
                return c > 0;
            case 'U':
                return c >= 0;
            case 'L':
                return c < 0;
            case 'I':
                return c <= 0;
            default:
                return false;
        }
    }

    /** The cell's value against a condition's value: as numbers, dates or text. */
    static int compare( Object cellVal , String value )
    {
        if( cellVal instanceof Date )
        {
            return Long.compare( ( ( Date ) cellVal ).getTime() , toMillis( value ) );
        }
        Double num = PivotUtil.toDouble( cellVal );
        if( num != null )
        {
            try
            {
                return Double.compare( num , Double.parseDouble( value ) );
            }
            catch( NumberFormatException e )
            {
                // not a number: compared as text below
            }
        }
        return String.valueOf( cellVal ).compareToIgnoreCase( value );
    }

    private static long toMillis( String value )
    {
        try
        {
            return Long.parseLong( value );
        }
        catch( NumberFormatException e )
        {
            return java.sql.Date.valueOf( value ).getTime();
        }
    }

    /** The part of a cell's style id with the given prefix (FID, KID or TID), or null. */
    public static String getRequiredIdFromStyleId( String styleId , String prefix )
    {
        if( styleId == null )
        {
            return null;
        }
        for( String part : styleId.split( " " ) )
        {
            if( part.startsWith( prefix ) && part.length() > prefix.length() )
            {
                return part;
            }
        }
        return null;
    }

    private static Row styleRow( String styleId , int kind , ZDBRequest req )
    {
        String id = getRequiredIdFromStyleId( styleId , STYLE_PREFIX[kind] );
        Map<String, Row> rows = req == null ? null : ( Map<String, Row> ) req.getAttribute( REQ_ROW_ATTRS[kind] );
        return id == null || rows == null ? null : rows.get( id );
    }

    /** A colour of the cell's format: column 2 the background, 3 the font; null without one. */
    public static String getColor( String styleId , int colIdx , ZDBRequest req )
    {
        Row format = styleRow( styleId , 0 , req );
        Object color = format == null ? null : format.get( colIdx );
        return color == null || color.toString().isEmpty() ? null : color.toString();
    }

    public static boolean checkCellBold( String styleId , ZDBRequest req )
    {
        Row tf = styleRow( styleId , 2 , req );
        return tf != null && Boolean.parseBoolean( String.valueOf( tf.get( 5 ) ) );
    }

    public static boolean checkCellItalic( String styleId , ZDBRequest req )
    {
        Row tf = styleRow( styleId , 2 , req );
        return tf != null && Boolean.parseBoolean( String.valueOf( tf.get( 6 ) ) );
    }

    public static String checkCellAlign( String styleId , ZDBRequest req )
    {
        Row format = styleRow( styleId , 0 , req );
        Object align = format == null ? null : format.get( 5 );
        return align == null || align.toString().isEmpty() || "null".equals( align ) ? null : align.toString();
    }

    /** Whether the cell's KPI icon stands alone, without its value (option 2). */
    public static boolean checkIconOption( String styleId , ZDBRequest req )
    {
        Row kpi = styleRow( styleId , 1 , req );
        return kpi != null && "2".equals( String.valueOf( kpi.get( 4 ) ) );
    }

    /** The cell's text with the prefix, suffix or replacement text of its format. */
    public static String setPrefixSuffix( ZDBCell cell , String value )
    {
        if( !( cell instanceof ZAPivotCell ) )
        {
            return value;
        }
        ZAPivotCell pc = ( ZAPivotCell ) cell;
        String text = pc.replace != null ? pc.replace : value;
        if( text == null )
        {
            return null;
        }
        if( pc.prefix != null )
        {
            text = pc.prefix + text;
        }
        if( pc.suffix != null )
        {
            text = text + pc.suffix;
        }
        return text;
    }

    // ---- stored rows and their cache ----

    /** When the database's shared format rows last changed; -1 if never. */
    public static long getModifiedTime( Long dbId ) throws Exception
    {
        DataObject dao = persistence().get( MODTIME_TABLE , eq( MODTIME_TABLE , "DBID" , dbId ) );
        if( !dao.containsTable( MODTIME_TABLE ) )
        {
            return -1;
        }
        Object time = dao.getFirstRow( MODTIME_TABLE ).get( "MODIFIEDTIME" );
        return time == null ? -1 : ( ( Number ) time ).longValue();
    }

    /** Records that the database's shared format rows changed, and forgets the cached ones. */
    public static void updateModifiedTime( Long dbId , long time , ZDBRequestHttpImpl req ) throws Exception
    {
        DataObject dao = persistence().get( MODTIME_TABLE , eq( MODTIME_TABLE , "DBID" , dbId ) );
        if( dao.containsTable( MODTIME_TABLE ) )
        {
            Row row = dao.getFirstRow( MODTIME_TABLE );
            row.set( "MODIFIEDTIME" , time );
            dao.updateRow( row );
            persistence().update( dao );
        }
        else
        {
            DataObject add = new WritableDataObject();
            Row row = new Row( MODTIME_TABLE );
            row.set( "DBID" , dbId );
            row.set( "MODIFIEDTIME" , time );
            add.addRow( row );
            persistence().add( add );
        }
        CACHE.remove( dbId );
        if( req != null )
        {
            req.removeAttribute( "ZACF_CHECKED_" + dbId );
        }
    }

    private static DataObject readStyleRows( Long dbId ) throws Exception
    {
        DataObject all = new WritableDataObject();
        for( int i = 0; i < STYLE_TABLES.length; i++ )
        {
            all.append( persistence().get( STYLE_TABLES[i] , eq( STYLE_TABLES[i] , "DBID" , dbId ) ) );
        }
        return all;
    }

    /**
     * The database's format, KPI and text function rows. They are read once and kept until the
     * database's modified time changes; a request checks that time once.
     */
    public static DataObject getAndSetCache( Long dbId , ZDBRequest req ) throws Exception
    {
        if( dbId == null )
        {
            return null;
        }
        CachedFormats cached = CACHE.get( dbId );
        String checkedKey = "ZACF_CHECKED_" + dbId;
        if( cached == null || req == null || req.getAttribute( checkedKey ) == null )
        {
            long modTime = getModifiedTime( dbId );
            if( cached == null || cached.modifiedTime != modTime )
            {
                cached = new CachedFormats( readStyleRows( dbId ) , modTime );
                CACHE.put( dbId , cached );
            }
            if( req != null )
            {
                req.setAttribute( checkedKey , Boolean.TRUE );
            }
        }
        cached.lastAccessTime = System.currentTimeMillis();
        return cached.rows;
    }

    /** Drops the databases' rows that were not used for longer than the limit (milliseconds). */
    public static void clearCache( long cacheTimeLimit )
    {
        long now = System.currentTimeMillis();
        CACHE.values().removeIf( c -> now - c.lastAccessTime > cacheTimeLimit );
    }

    /**
     * Adds the database's stored format rows to a view's config that is being parsed, once per
     * request, so that equal formats are found and shared rather than added again. They come in
     * as stored rows, with nothing to write.
     */
    public static void appendDaoForReusability( DataObject dao , Long dbId , ZDBRequest req ) throws Exception
    {
        String key = "PVT_CF_" + dbId;
        if( req.getAttribute( key ) != null )
        {
            return;
        }
        DataObject stored = getAndSetCache( dbId , req );
        if( stored != null )
        {
            DataObject copy = ( DataObject ) ( ( WritableDataObject ) stored ).clone();
            ( ( WritableDataObject ) copy ).clearOperations();
            dao.append( copy );
        }
        req.setAttribute( key , Boolean.TRUE );
    }

    private static Row reuse( DataObject dao , String table , int[] cols , Object[] values ) throws DataAccessException
    {
        if( dao == null || !dao.containsTable( table ) )
        {
            return null;
        }
        Iterator<Row> it = dao.getRows( table );
        while( it.hasNext() )
        {
            Row r = it.next();
            boolean same = true;
            for( int i = 0; same && i < cols.length; i++ )
            {
                same = sameValue( r.get( cols[i] ) , values[i] );
            }
            if( same )
            {
                return r;
            }
        }
        return null;
    }

    /** A format row of the database equal to the given one, or null. */
    public static Row reuseFormatRow( DataObject dao , Object fontColor , Object bgColor , Object textAlign , Long dbId ) throws DataAccessException
    {
        return reuse( dao , FORMAT_TABLE , new int[]{ 2 , 3 , 4 , 5 } , new Object[]{ bgColor , fontColor , dbId , textAlign } );
    }

    public static Row reuseKpiRow( DataObject dao , Object kpiIcon , Object iconColor , Object iconOption , Object iconPlacement , Object iconAlign ) throws DataAccessException
    {
        return reuse( dao , KPI_TABLE , new int[]{ 2 , 3 , 4 , 5 , 6 } , new Object[]{ kpiIcon , iconColor , iconOption , iconPlacement , iconAlign } );
    }

    public static Row reuseTextFuncRow( DataObject dao , Object prefix , Object replace , Object suffix , Object bold , Object italic ) throws DataAccessException
    {
        return reuse( dao , TEXTFUNC_TABLE , new int[]{ 2 , 3 , 4 , 5 , 6 } , new Object[]{ prefix , replace , suffix , bold , italic } );
    }

    /**
     * Readies a parsed view config for saving: rules without any condition are dropped, and when
     * the database already records a modified time the config's own modified-time row is dropped
     * too; the change is then recorded on that stored row after the save.
     */
    public static void checkAndModifyConfig( WritableDataObject config , ZDBRequestHttpImpl req ) throws Exception
    {
        if( config.containsTable( COND_FORMAT ) )
        {
            List<Row> empty = new ArrayList<>();
            Iterator<Row> it = config.getRows( COND_FORMAT );
            while( it.hasNext() )
            {
                Row rule = it.next();
                if( !getCondListFromId( config , rule.get( 1 ) ).hasNext() )
                {
                    empty.add( rule );
                }
            }
            for( Row rule : empty )
            {
                config.deleteRow( rule );
            }
        }
        if( config.containsTable( MODTIME_TABLE ) )
        {
            List<Row> rows = new ArrayList<>();
            config.getRows( MODTIME_TABLE ).forEachRemaining( rows::add );
            for( Row r : rows )
            {
                if( getModifiedTime( ( Long ) r.get( 1 ) ) != -1 )
                {
                    config.deleteRow( r );
                    req.setAttribute( "CONDFORMCONFIGMOD" , true );
                }
            }
        }
    }

    /** Deletes the database's format, KPI and text function rows that no condition uses any more. */
    public static void deleteUnusedStyleRows( Long dbId , ZDBRequestHttpImpl req ) throws Exception
    {
        boolean deleted = false;
        for( int i = 0; i < STYLE_TABLES.length; i++ )
        {
            DataObject rows = persistence().get( STYLE_TABLES[i] , eq( STYLE_TABLES[i] , "DBID" , dbId ) );
            if( !rows.containsTable( STYLE_TABLES[i] ) )
            {
                continue;
            }
            List<Object> ids = new ArrayList<>();
            rows.getRows( STYLE_TABLES[i] ).forEachRemaining( r -> ids.add( r.get( 1 ) ) );
            String refCol = STYLE_ID_COLS[i];
            int refIdx = COND_LIST_REF_IDX[i];
            DataObject used = persistence().get( COND_LIST , new Criteria( new Column( COND_LIST , refCol ) , ids.toArray() , QueryConstants.IN ) );
            Set<String> usedIds = new HashSet<>();
            if( used.containsTable( COND_LIST ) )
            {
                used.getRows( COND_LIST ).forEachRemaining( r -> usedIds.add( String.valueOf( r.get( refIdx ) ) ) );
            }
            for( Object id : ids )
            {
                if( !usedIds.contains( String.valueOf( id ) ) )
                {
                    persistence().delete( eq( STYLE_TABLES[i] , refCol , id ) );
                    deleted = true;
                }
            }
        }
        if( deleted )
        {
            updateModifiedTime( dbId , System.currentTimeMillis() , req );
        }
    }

    // ---- output ----

    private static JSONObject styleJson( int kind , Row r ) throws Exception
    {
        JSONObject o = new JSONObject();
        if( kind == 0 )
        {
            o.put( "BGCOLOR" , r.get( 2 ) );
            o.put( "FONTCOLOR" , r.get( 3 ) );
            o.put( "TEXTALIGN" , r.get( 5 ) );
        }
        else if( kind == 1 )
        {
            o.put( "KPIICON" , r.get( 2 ) );
            o.put( "ICONCOLOR" , r.get( 3 ) );
            o.put( "ICONOPTION" , r.get( 4 ) );
            o.put( "ICONPLACEMENT" , Boolean.parseBoolean( String.valueOf( r.get( 5 ) ) ) );
            o.put( "ICONALIGN" , r.get( 6 ) == null || "null".equals( String.valueOf( r.get( 6 ) ) ) ? 1 : Integer.parseInt( String.valueOf( r.get( 6 ) ) ) );
        }
        else
        {
            o.put( "TEXTPREFIX" , r.get( 2 ) );
            o.put( "TEXTREPLACEMENT" , r.get( 3 ) );
            o.put( "TEXTSUFFIX" , r.get( 4 ) );
            o.put( "TEXTBOLD" , Boolean.parseBoolean( String.valueOf( r.get( 5 ) ) ) );
            o.put( "TEXTITALIC" , Boolean.parseBoolean( String.valueOf( r.get( 6 ) ) ) );
        }
        return o;
    }

    /** The style rows that the cells of this request use, by style id: FIDx, KIDx, TIDx. */
    private static List<Map<String, Row>> requestRows( ZDBRequest req )
    {
        List<Map<String, Row>> maps = new ArrayList<>();
        for( String attr : REQ_ROW_ATTRS )
        {
            Map<String, Row> m = ( Map<String, Row> ) req.getAttribute( attr );
            maps.add( m == null ? new LinkedHashMap<>() : m );
        }
        return maps;
    }

    /** The style rows that a view's conditions use, by style id, from the database's stored rows. */
    private static List<Map<String, Row>> configRows( DataObject dbObj , ZDBRequest req ) throws Exception
    {
        List<Map<String, Row>> maps = new ArrayList<>();
        for( int i = 0; i < STYLE_TABLES.length; i++ )
        {
            maps.add( new LinkedHashMap<>() );
        }
        if( dbObj == null || !dbObj.containsTable( COND_LIST ) )
        {
            return maps;
        }
        DataObject stored = dbObj.containsTable( "ZDBDBObject" ) ? getAndSetCache( ( Long ) dbObj.getFirstRow( "ZDBDBObject" ).get( 7 ) , req ) : null;
        Iterator<Row> conds = dbObj.getRows( COND_LIST );
        while( conds.hasNext() )
        {
            Row cond = conds.next();
            for( int i = 0; i < STYLE_TABLES.length; i++ )
            {
                Object id = cond.get( COND_LIST_REF_IDX[i] );
                Row r = findById( dbObj , STYLE_TABLES[i] , id );
                r = r == null ? findById( stored , STYLE_TABLES[i] , id ) : r;
                if( r != null )
                {
                    maps.get( i ).put( ( STYLE_PREFIX[i] + plain( id ) ).replace( "@" , "_" ) , r );
                }
            }
        }
        return maps;
    }

    private static void putJson( List<Map<String, Row>> maps , LinkedHashMap<String, JSONObject> formatMap ) throws Exception
    {
        for( int i = 0; i < maps.size(); i++ )
        {
            for( Map.Entry<String, Row> e : maps.get( i ).entrySet() )
            {
                if( e.getValue() != null )
                {
                    formatMap.put( e.getKey() , styleJson( i , e.getValue() ) );
                }
            }
        }
    }

    /** Puts the formats that this request's cells use into the PDF export's map, by style id. */
    public static void addFormatRowsToPDFMap( ZDBRequest req , LinkedHashMap<String, JSONObject> formatMap ) throws Exception
    {
        putJson( requestRows( req ) , formatMap );
    }

    /** Puts the formats that a view's conditions use into the PDF export's map, by style id. */
    public static void addFormatRowsToPDFMapFromDO( DataObject dbObj , ZDBRequest req , LinkedHashMap<String, JSONObject> formatMap ) throws Exception
    {
        putJson( configRows( dbObj , req ) , formatMap );
    }

    /**
     * For QA exports the style ids, which differ from run to run, are numbered in the order the
     * cells use them (FID1, FID2…); the maps from real to QA id go on the request.
     */
    public static void addQaFormatRowsToRequest( ZDBRequest req , boolean isQA )
    {
        if( !isQA )
        {
            return;
        }
        List<Map<String, Row>> maps = requestRows( req );
        for( int i = 0; i < maps.size(); i++ )
        {
            LinkedHashMap<String, String> qaIds = new LinkedHashMap<>();
            int n = 1;
            for( String id : maps.get( i ).keySet() )
            {
                qaIds.put( id , STYLE_PREFIX[i] + ( n++ ) );
            }
            req.setAttribute( REQ_QA_ATTRS[i] , qaIds );
        }
    }

    private static String css( List<Map<String, Row>> maps , ZDBRequest req , boolean isQA )
    {
        StringBuilder sb = new StringBuilder( "<style type=\"text/css\">" );
        for( int i = 0; i < maps.size(); i++ )
        {
            Map<String, String> qaIds = isQA ? ( Map<String, String> ) req.getAttribute( REQ_QA_ATTRS[i] ) : null;
            for( Map.Entry<String, Row> e : maps.get( i ).entrySet() )
            {
                Row r = e.getValue();
                String cls = qaIds != null && qaIds.get( e.getKey() ) != null ? qaIds.get( e.getKey() ) : e.getKey();
                if( r == null )
                {
                    continue;
                }
                StringBuilder rule = new StringBuilder();
                if( i == 0 )
                {
                    appendColor( rule , "background-color" , r.get( 2 ) );
                    appendColor( rule , "color" , r.get( 3 ) );
                    String align = r.get( 5 ) == null ? null : r.get( 5 ).toString();
                    if( align != null && !align.isEmpty() && !"null".equals( align ) )
                    {
                        rule.append( "text-align:" ).append( align ).append( ';' );
                    }
                    sb.append( '.' ).append( cls ).append( '{' ).append( rule ).append( '}' );
                }
                else if( i == 1 )
                {
                    appendColor( rule , "color" , r.get( 3 ) );
                    rule.append( "float:" ).append( Boolean.parseBoolean( String.valueOf( r.get( 5 ) ) ) ? "left" : "right" ).append( ';' );
                    sb.append( '.' ).append( cls ).append( ":before{" ).append( rule ).append( '}' );
                }
                else
                {
                    if( Boolean.parseBoolean( String.valueOf( r.get( 5 ) ) ) )
                    {
                        rule.append( "font-weight:bold;" );
                    }
                    if( Boolean.parseBoolean( String.valueOf( r.get( 6 ) ) ) )
                    {
                        rule.append( "font-style:italic;" );
                    }
                    sb.append( '.' ).append( cls ).append( '{' ).append( rule ).append( '}' );
                }
            }
        }
        return sb.append( "</style>" ).toString();
    }

    private static void appendColor( StringBuilder rule , String property , Object color )
    {
        String c = color == null ? null : color.toString();
        if( c != null && c.matches( "#?[0-9A-Fa-f]{3,8}" ) )
        {
            rule.append( property ).append( ':' ).append( c.startsWith( "#" ) ? c : "#" + c ).append( ';' );
        }
    }

    /** Writes the style sheet of the formats that this request's cells use. */
    public static void addFormatRowsToWriter( ZDBRequest req , Writer writer , boolean isQA ) throws Exception
    {
        writer.write( css( requestRows( req ) , req , isQA ) );
    }

    /** The style sheet of the formats that a view's conditions use. */
    public static String addFormatRowsToWriterFromDO( DataObject dbObj , ZDBRequest req , boolean isQA ) throws Exception
    {
        return css( configRows( dbObj , req ) , req , isQA );
    }

    /**
     * Adds the view's rules to the grid's reply as "condFormats": per rule its row, column and
     * data instance keys and its conditions, each with the format, KPI icon and text function.
     */
    public static void getCondFormats( DataObject config , HashMap<String, String> vcInstMap , JSONObject jsonResp , ZDBRequest req ) throws Exception
    {
        JSONArray rules = new JSONArray();
        if( config != null && config.containsTable( COND_FORMAT ) )
        {
            List<Map<String, Row>> maps = configRows( config , req );
            Iterator<Row> it = config.getRows( COND_FORMAT );
            while( it.hasNext() )
            {
                Row rule = it.next();
                JSONObject r = new JSONObject();
                r.put( "rv" , instKey( config , rule.get( 2 ) , vcInstMap ) );
                r.put( "cv" , instKey( config , rule.get( 3 ) , vcInstMap ) );
                r.put( "dv" , instKey( config , rule.get( 4 ) , vcInstMap ) );
                JSONArray conds = new JSONArray();
                Iterator cit = getCondListFromId( config , rule.get( 1 ) );
                while( cit.hasNext() )
                {
                    Row cond = ( Row ) cit.next();
                    JSONObject c = new JSONObject();
                    c.put( "cond" , cond.get( 5 ) );
                    c.put( "fv" , cond.get( 6 ) );
                    String[] keys = { "fmt" , "kpi" , "tf" };
                    for( int i = 0; i < STYLE_TABLES.length; i++ )
                    {
                        Object id = cond.get( COND_LIST_REF_IDX[i] );
                        Row styleRow = id == null ? null : maps.get( i ).get( ( STYLE_PREFIX[i] + plain( id ) ).replace( "@" , "_" ) );
                        if( styleRow != null )
                        {
                            c.put( keys[i] , styleJson( i , styleRow ) );
                        }
                    }
                    conds.put( c );
                }
                r.put( "conds" , conds );
                rules.put( r );
            }
        }
        jsonResp.put( "condFormats" , rules );
    }

    private static String instKey( DataObject config , Object vciId , HashMap<String, String> vcInstMap ) throws DataAccessException
    {
        int order = getIdxFromVci( config , vciId );
        if( order == -1 )
        {
            return "null";
        }
        String key = vcInstMap == null ? null : vcInstMap.get( String.valueOf( order ) );
        return key == null ? String.valueOf( order ) : key;
    }

}
