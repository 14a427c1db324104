package com.adventnet.zoho.za;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Small helpers of the charts: values that keep their place on an axis, series of a chart with
 * several measures, tooltips and criteria of data points, colours and colour bands.
 */
public class ZAUtil implements ZAConstants
{
    private static final Logger LOGGER = Logger.getLogger( ZAUtil.class.getName() );

    /**
     * A value of an axis with its position and its label: it sorts by position, shows its label
     * and stands for its source value.
     */
    public static class PosComparable implements Comparable<PosComparable>
    {
        private final int pos;
        private final Object source;
        private final String display;

        public PosComparable( int pos , Object source , String display )
        {
            this.pos = pos;
            this.source = source;
            this.display = display;
        }

        public Object getSource()
        {
            return source;
        }

        /** The value behind the label; a wrapped position value gives its own. */
        public Object getActualValue()
        {
            return source instanceof PosComparable ? ( ( PosComparable ) source ).getActualValue() : source;
        }

        @Override
        public int compareTo( PosComparable o )
        {
            return Integer.compare( pos , o.pos );
        }

        @Override
        public boolean equals( Object o )
        {
            return o instanceof PosComparable && ( ( PosComparable ) o ).pos == pos && Objects.equals( ( ( PosComparable ) o ).source , source );
        }

        @Override
        public int hashCode()
        {
            return 31 * pos + Objects.hashCode( source );
        }

        @Override
        public String toString()
        {
            return display;
        }
    }

    /** A series of a chart by its name and place; equal to any point naming the same series. */
    public static class GraphPoint
    {
        final Object name;
        final int index;

        public GraphPoint( Object name , int index )
        {
            this.name = name;
            this.index = index;
        }

        @Override
        public boolean equals( Object o )
        {
            return o instanceof GraphPoint && ( ( GraphPoint ) o ).index == index && Objects.equals( ( ( GraphPoint ) o ).name , name );
        }

        @Override
        public int hashCode()
        {
            return 31 * index + Objects.hashCode( name );
        }

        @Override
        public String toString()
        {
            return String.valueOf( name );
        }
    }

    /** A series of a chart with several measures: the view column instance it shows. */
    public static class GraphSeries extends GraphPoint
    {
        private final Row vcRow;

        public GraphSeries( Object name , int index , Row vcRow )
        {
            super( name , index );
            this.vcRow = vcRow;
        }

        public Row getVCRow()
        {
            return vcRow;
        }
    }

    /** The colour type (1 discrete, 2 continuous, 3 none) of each colour instance of the chart. */
    public static int[] getClrTypes( ChartContext ctx )
    {
        List<Integer> idxs = new ArrayList<>( ctx.getClrIdxs() );
        int[] types = new int[idxs.size()];
        for( int i = 0; i < types.length; i++ )
        {
            types[i] = ctx.getZAOperation( idxs.get( i ) ).getClrType();
        }
        return types;
    }

    /** The view of the request (OBJID), else its parent (PARENTVIEWID) for a view not saved yet; -1 for none. */
    public static long getObjOrParentID( ZDBRequest request )
    {
        try
        {
            Long objId = request.getOptionalLongParam( "OBJID" );
            if( objId != null && !ViewConfig.isNew( objId ) )
            {
                return objId;
            }
            Long parentId = request.getOptionalLongParam( "PARENTVIEWID" );
            return parentId != null ? parentId : -1;
        }
        catch( Exception e )
        {
            LOGGER.log( Level.FINE , "No view id in the request" , e );
            return -1;
        }
    }

    /** The table type of a view's grid by the parent view's type name: 3 pivot, 4 summary, else 2. */
    public static int getGridType( String parentViewType )
    {
        if( "Pivot".equals( parentViewType ) )
        {
            return 3;
        }
        if( "SummaryView".equals( parentViewType ) )
        {
            return 4;
        }
        return 2;
    }

    /** The label of a category: the null text of the chart for a missing value. */
    public static String getDisplayString( ChartContext ctx , String value , int[] idx )
    {
        if( value == null || value.equals( "--NULL--" ) || value.equals( ctx.getNullValueForData() ) )
        {
            return ctx.getNullValueStr();
        }
        return value;
    }

    public static int[] getAsIntArray( ArrayList list )
    {
        int[] result = new int[list.size()];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = ( ( Number ) list.get( i ) ).intValue();
        }
        return result;
    }

    /** The place of a value among the colour bands ({from, to} each, in order): below all the first, above all the last. */
    public static int searchIntervalPos( List bands , Number value )
    {
        if( bands == null || bands.isEmpty() || value == null )
        {
            return -1;
        }
        double v = value.doubleValue();
        for( int i = 0; i < bands.size(); i++ )
        {
            double[] band = ( double[] ) bands.get( i );
            if( v <= band[1] )
            {
                return i;
            }
        }
        return bands.size() - 1;
    }

    /** A colour as #RRGGBB. */
    public static String getHashColor( Color color )
    {
        return color == null ? null : String.format( "#%02X%02X%02X" , color.getRed() , color.getGreen() , color.getBlue() );
    }

    /** A value of a data point as the tooltip shows it. */
    public static String preFormatTooltipValue( Object value , ChartContext ctx , int idx )
    {
        if( value == null || value.equals( ctx.getNullValueForData() ) )
        {
            return ctx.getNullValueStr();
        }
        try
        {
            return ZAUIUtil.formatByType( value , ctx , idx );
        }
        catch( Exception e )
        {
            LOGGER.log( Level.FINE , "Tooltip value left unformatted" , e );
            return value.toString();
        }
    }

    /** The tooltip attributes of a data point: its text (quotes escaped unless escaped already) and row. */
    public static String formatTooltipText( String text , boolean isEscaped , int rowPos )
    {
        String t = text == null ? "" : text;
        if( !isEscaped )
        {
            t = t.replace( "&" , "&amp;" ).replace( "\"" , "&quot;" ).replace( "<" , "&lt;" ).replace( ">" , "&gt;" );
        }
        return "rpos=\"" + rowPos + "\"tval=\"" + t + "\"";
    }

    /** A value as a drill criteria holds it: dates by their time, commas escaped, null as the null text. */
    public static String formatCriteriaValue( Object value , String nullValue )
    {
        if( value == null )
        {
            return nullValue;
        }
        String s = value instanceof Date ? String.valueOf( ( ( Date ) value ).getTime() ) : value.toString();
        return s.replace( "\\" , "\\\\" ).replace( "," , "\\," );
    }

    /**
     * count stops from below min to above max on a round step (1, 2, 2.5 or 5 times a power of
     * ten), for a colour band over the values.
     */
    public static List<Double> getStopsForColorBand( ChartContext ctx , double maxVal , double minVal , int count )
    {
        List<Double> stops = new ArrayList<>();
        if( count < 2 || maxVal <= minVal )
        {
            return stops;
        }
        double raw = ( maxVal - minVal ) / ( count - 1 );
        double mag = Math.pow( 10 , Math.floor( Math.log10( raw ) ) );
        double step = mag * 10;
        for( double f : new double[]{ 1 , 2 , 2.5 , 5 , 10 } )
        {
            if( f * mag >= raw )
            {
                step = f * mag;
                break;
            }
        }
        double start = Math.floor( minVal / step ) * step;
        while( start + step * ( count - 1 ) < maxVal )
        {
            step = step * 2;
            start = Math.floor( minVal / step ) * step;
        }
        for( int i = 0; i < count; i++ )
        {
            stops.add( start + i * step );
        }
        return stops;
    }

    /** The chart's enabled view column instances, in the order the query reads them. */
    public static List getAxisRows( ChartContext ctx ) throws Exception
    {
        List<Row> rows = new ArrayList<>();
        Row[] byIndex = ctx.getAllInstanceByIndex();
        if( byIndex != null )
        {
            for( Row r : byIndex )
            {
                rows.add( r );
            }
            return rows;
        }
        Iterator<Row> it = ctx.getZAConfig().getRows( "ZAViewColInst" );
        while( it.hasNext() )
        {
            Row r = it.next();
            if( Boolean.TRUE.equals( r.get( 8 ) ) )
            {
                rows.add( r );
            }
        }
        return rows;
    }

    /** Tells the client whether the chart may be drawn as a butterfly chart. */
    public static void setButterflyStatus( ChartContext ctx , JSONObject chartSelectedEl ) throws Exception
    {
        chartSelectedEl.put( "butterflyAllowed" , ctx.isButterflyChartAllowed() );
    }
}
