package com.adventnet.zoho.za.sheet;

/**
 * A pivot cell that holds an average with the count of values behind it, so that averages of
 * several cells can be merged into a total: the sum and count are gathered by append or
 * appendAvgFunc and setAvgFromSum makes the average of them.
 */
public class PivotAvgCell extends ZAPivotCell
{
    public Number count;
    private double sum = 0;
    private long totalCount = 0;

    public PivotAvgCell( Object avg , Object dispVal , String clsId , int grpStatus , Number count , Object[] viewColDet , int opCode )
    {
        super( avg , dispVal , null , null , viewColDet , clsId , grpStatus , opCode );
        this.count = count;
    }

    /** Adds an average cell: its average weighted by its count. */
    public void append( PivotAvgCell cell , Object[] viewColDet )
    {
        Double avg = PivotUtil.toDouble( cell.origValue );
        if( avg == null || cell.count == null )
        {
            return;
        }
        long cnt = cell.count.longValue();
        sum += avg * cnt;
        totalCount += cnt;
    }

    /** Adds a plain cell as one value. */
    public void appendAvgFunc( ZAPivotCell cell , Object[] viewColDet )
    {
        Double val = PivotUtil.toDouble( cell.origValue );
        if( val == null )
        {
            return;
        }
        sum += val;
        totalCount++;
    }

    /** The average of what was added; no value when nothing was. */
    public void setAvgFromSum()
    {
        count = totalCount;
        origValue = totalCount == 0 ? null : Double.valueOf( sum / totalCount );
        dispValue = origValue == null ? "" : origValue;
    }

}
