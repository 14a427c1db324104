/*
 * Contract for grid components such as SummaryComponent. init takes the chart context and setLimit
 * takes a start index and a fetch length. The other methods expose data, the query and
 * column-position map, data column positions, view columns and their operation codes.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.za.ChartContext;

import java.util.ArrayList;

public interface ZAGridComponent
{
    public void init( ChartContext ctx ) throws Exception;
    public void setLimit( int startIdx, int fetchLength ) throws Exception;
    public void getData() throws Exception;
    public Object[] getQueryAndSelColIndexMap() throws Exception;
    public int[] getDataColPos();
    public ArrayList<Object[]> getViewCols() throws Exception;
    public int[] getVCOpcodes();
}
