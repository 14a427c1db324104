/*
 * Collects the sort settings that apply to a chart view: the axis sort, the legend (colour axis)
 * sort and their custom sort IDs. One constructor reads them from the view's DataObject. The other
 * builds a per-category record whose sort index is set afterwards through setters. Callers read
 * the results through getters and can switch legend or custom sorting off with the flag setters.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.components.ZASortDetails;
import com.adventnet.zoho.za.customsort.ZASortConstants;

import java.util.Iterator;

public class ZAChartSortDetails implements ZAUIConstants,ZADataConstants,ZASortConstants
{
    private Row categoryRow;
    private Row sortRow;
    private int sortType;
    /**
     * Stays -1 when no X or Y axis sort property was found; otherwise it is 0 for a dimensional
     * column and 1 for any other.
     */
    private int sortBy = -1;
    private int sortIdx;
    private Long csId = null;      // ID of the custom sort associated with this sort.
    private boolean isCustSortAllowed = false;
    private int legendSrtType;
    private boolean legendSortAllowed =true;             // Flag that distinguishes from the ordinary color legend
    private boolean isLegCustSrtAllowed =true;           // Flag that distinguishes from the custom sort legend
    private Long legCSId = null;        // ID of custom sort associated with the legend (COLORAXIS column)
    public ZASortDetails zaSort = null; // If colorbands / legend exists, the sort details used for it gets stored here

    /**
     * Each ZAVCIProp row points through column 1 at a ZAViewColInst row, whose column 7 decides
     * its role. Colour-axis properties set the legend sort, and X or Y axis properties set the
     * axis sort, with a later row overwriting an earlier one.
     */
    public ZAChartSortDetails(DataObject dao) throws Exception
    {
       boolean parseCustomSort = true;
       boolean parseLegCustSort = true;
       Iterator<Row> itr = dao.getRows("ZAVCIProp");
       while(itr.hasNext())
       {
           Row cpRow = itr.next();
           Row pkRow = new Row("ZAViewColInst");
           pkRow.set(1, cpRow.get(1));
           Row vciRow = dao.getRow("ZAViewColInst", pkRow);
           int vType = vciRow.get(7).hashCode();
           if(vType == COLORAXIS){
               legendSrtType = (Integer)cpRow.get(2);
	           zaSort = new ZASortDetails(vciRow,legendSrtType);
               parseLegCustSort = false;
           } else if( vType == XAXIS || vType == YAXIS)
           {
               sortBy = vciRow.get("DTYPE").hashCode() == DIMENSIONAL ? 0 : 1;
               sortRow = vciRow;
               sortType = (Integer)cpRow.get(2);
               parseCustomSort = false;
           }
       }
       // Custom sort IDs from ZACSToView are taken only when no sort property for the same role
       // was found above. An explicit legend or axis sort therefore overrides a linked custom
       // sort.
       itr = dao.getRows("ZACSToView");
       while(itr.hasNext())
       {
    	   Row csRow = itr.next();
    	   Row pkRow = new Row("ZAViewColInst");
           pkRow.set(1, csRow.get(2));
           Row vciRow = dao.getRow("ZAViewColInst", pkRow);
    	   if( vciRow.get(7).equals("COLORAXIS") ) {
               if( parseLegCustSort )
                   legCSId = (Long)csRow.get(1); // ID
    	   } else if( parseCustomSort ) {
               csId = (Long)csRow.get(1); // ID
           }
       }
   }

    /**
     * Used for a single category. sortRow and csId stay null, legendSrtType stays 0 and both
     * legend flags stay true.
     */
    public ZAChartSortDetails(Row catRow,int sortType,int sortBy)
    {
        this.categoryRow=catRow;
        this.sortType=sortType;
        this.sortBy=sortBy;
    }
    public void setCategoryRow(Row catRow)
    {
        categoryRow=catRow;
    }
    public Row getCategoryRow()
    {
        return categoryRow;
    }
    public void setSortIdx(int sortIdx)
    {
        this.sortIdx=sortIdx;
    }
    public int getSortIdx()
    {
        return sortIdx;
    }
    public void setSortBy(int sortBy)
    {
        this.sortBy=sortBy;
    }
    public int getSortBy()
    {
        return sortBy;
    }
    public int getSortType()
    {
        return sortType;
    }
    
    public Row getSortRow(){
    	return sortRow;
    }

    public int getLegendSortType(){
        return legendSrtType;
    }

    public void setLegendSortAllowed(boolean status){
        legendSortAllowed = status;
    }

    public boolean isLegendSortAllowed(){
        return legendSortAllowed;
    }

    public void setLegendCustSortAllowed(boolean status){
        isLegCustSrtAllowed = status;
    }

    public boolean isLegendCustSortAllowed(){
        return isLegCustSrtAllowed;
    }
    
    /**
     * Turns off both the ordinary and the custom legend sort; only their setters turn them back
     * on.
     */
    public void disableLegendSort(){
        legendSortAllowed = false;
        isLegCustSrtAllowed = false;
    }

    public Long getLegendCustomSortId(){
        return legCSId;
    }

    public Long getCustomSortId(){
        return csId;
    }

    public void setCustSortAllowed(boolean status)
    {
        this.isCustSortAllowed = status;
    }

    public boolean isCustSortAllowed()
    {
        return isCustSortAllowed;
    }
}
