package com.adventnet.zoho.za;

/**
 * The size of a chart and of its plot: a legend at the side takes a fifth of the width (200 px at
 * most), one at the top or bottom a sixth of the height (80 px at most); AUTO puts it at the
 * right.
 */
public class ChartDimension
{
    static final int MAX_SIDE_LEGEND_WIDTH = 200;
    static final int MAX_TOP_LEGEND_HEIGHT = 80;

    private final ChartContext ctx;
    private int width;
    private int height;
    private String legendPos = "AUTO";
    private boolean hasLegend = true;
    private int legendWidth;
    private int legendHeight;

    public ChartDimension( ChartContext ctx )
    {
        this.ctx = ctx;
    }

    public void setDimensions( int width , int height , String legendPos )
    {
        this.width = width;
        this.height = height;
        this.legendPos = legendPos == null ? "AUTO" : legendPos.toUpperCase();
        calcSpace();
    }

    public void setHasLegend( boolean hasLegend )
    {
        this.hasLegend = hasLegend;
        calcSpace();
    }

    /** The chart has a legend when it has colours or several measures and the legend is not hidden. */
    public void calcLegendDimension()
    {
        boolean colours = ctx.getFirstClrIdx() != -1 || ctx.isMultipleY();
        hasLegend = colours && ctx.getLegendInfo() != null && !legendPos.equals( "NONE" ) && !legendPos.equals( "HIDE" );
        calcSpace();
    }

    private void calcSpace()
    {
        legendWidth = 0;
        legendHeight = 0;
        if( !hasLegend )
        {
            return;
        }
        if( legendPos.startsWith( "TOP" ) || legendPos.startsWith( "BOTTOM" ) )
        {
            legendHeight = Math.min( height / 6 , MAX_TOP_LEGEND_HEIGHT );
        }
        else
        {
            legendWidth = Math.min( width / 5 , MAX_SIDE_LEGEND_WIDTH );
        }
    }

    /** The width left for the plot. */
    public int getChartWidth()
    {
        return Math.max( width - legendWidth , 0 );
    }

    /** The height left for the plot. */
    public int getChartHeight()
    {
        return Math.max( height - legendHeight , 0 );
    }
}
