package com.adventnet.zoho.za.data;

import java.awt.Paint;
import java.util.List;

/**
 * The data of a chart as the renderer reads it: the colour of each series, the tooltip, the
 * criteria and colours of each point, its text, and the values its link is built from.
 */
public interface ZAChartModel
{
    Paint getNextPaint(int series);

    String getHTMLToolTipvalue(List srcColNames, int x, int y);

    Object getRangeCriteria(int rowPos, int item);

    int[] getClrSet(int rowPos, int item);

    boolean showMap(int x, int y);

    Object getTextValue(int idx, int x, int y);

    int getActualSeries(int series);

    int[] getURLIDX();

    Object getValueForURL(int series, int item, int idx);
}
