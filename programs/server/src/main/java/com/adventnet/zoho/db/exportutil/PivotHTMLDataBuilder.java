/*
 * Renders a pivot table as HTML by writing rows straight to a Writer, while the row and group
 * layout come from the inherited pivot builder. Callers must call setAlignConfigAndViewCols before
 * getPivotTableModel, which runs the inherited generatePivotModel. Both lists are read for every
 * cell, so a null list fails at the first cell. Each row hook writes a tr, passes each cell entry
 * to the inherited getDataArray and closes the tr. setToCell appends one td holding the encoded
 * text.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.client.util.EscapeUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.za.sheet.PivotDataBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PivotHTMLDataBuilder extends PivotDataBuilder implements SQLQueryColConstants
{
	Writer writer = null;
	ArrayList alignConfig = null;
	private ZDBRequest req = null;
	ArrayList<Object[]> viewCols = null;


	public PivotHTMLDataBuilder(Writer writer, ZDBRequest req,JSONObject data, int groupLevel, String subPos,String grandPos, String rowGrandPos,boolean isCompactPivot, ArrayList<Boolean> showHideSummaryConfig, boolean hideSubTotal, ArrayList<Boolean> isRowSubTotalChkArray, boolean repeatGroupLabel, int valLength, int valRowSubTotalCount)
	{

		super(data,groupLevel,subPos,grandPos,rowGrandPos,isCompactPivot,showHideSummaryConfig,hideSubTotal,isRowSubTotalChkArray,repeatGroupLabel,valLength,valRowSubTotalCount);
		this.writer = writer;
		this.req = req;
	}


	 public void setAlignConfigAndViewCols(ArrayList<String> alignConfig,ArrayList<Object[]> viewCols)
	 {
		 this.alignConfig = alignConfig;
		 this.viewCols = viewCols;
	 }

	@Override
	protected void getCompleteRowAsDataArray(JSONArray rowDataArray,boolean isSubTotal, boolean isGrandTotal , int currentGroup ,int parentIndex, boolean noRIdNeeded, boolean isGroupEnd) throws Exception
	{

		this.writer.append("<tr>");

		// In RTL mode the loop runs from the last entry down to 0; for example, length 3 visits 2,
		// 1, 0. The two-sided bound stops the loop in either direction. parentIndex is passed only
		// for column 0, which is the last cell visited in RTL.
		for (int i = (isRTL?rowDataArray.length()-1:0), factor = isRTL?-1:1; i < rowDataArray.length() && i>=0 ;i+=factor)
		{
			// A "-NA-" placeholder is passed on as a null cell object.
			this.getDataArray( null, i, "-NA-".equals( rowDataArray.get(i) ) ? null : rowDataArray.getJSONObject( i ), isSubTotal, isGrandTotal, currentGroup, i==0?parentIndex:-1, isGroupEnd );
		}
		this.writer.append("</tr>");
	}


	@Override
	protected void setToCell(JSONArray cellArray,int index, String originalValue, String formattedValue, String classId, String extraStyle,String condStyle, Object hiddenDisplayValue, Integer currentGroup ,int parentIndex) throws IOException
	{
        classId = classId+extraStyle;
        classId+=ZDBHTMLExport.getConditionalFormatClass(condStyle, req);

        // Compact layouts indent nested group labels in column 0 by class name; for example, group
        // 3 adds " padLev3". Groups 0 and 1 get no padding class.
        if(isCompact && index == 0 && currentGroup>1){
        	classId += " padLev" + currentGroup;
        }
        // Empty text becomes &nbsp; and skips encoding, because it is already markup.
        if( formattedValue.length() > 0){
            formattedValue = getEncodedFormattedValue(getDataType(index, currentGroup),formattedValue);
        }
        else{
            formattedValue = "&nbsp;";
        }

        this.writer
                .append("<td ")
                .append( "align=\""+alignConfig.get(index)+"\" class=\""+classId+"\" >" )
                .append(formattedValue)
                .append("</td>");

    }


	private String getDataType(int index, Integer currentGroup)
	{
		String dataType = null;
		if(isCompact)
		{
			if(index == 0)
			{

				// Element 6 of a view column entry holds the data type. In compact mode, column 0
				// shows the current group's label, so its type comes from that group's column, and
				// group 0 maps to the first entry.
				dataType = (String) (viewCols.get(currentGroup>0 ? currentGroup-1 : 0 )[6]);
			}
			else
			{
				// Later compact columns sit after the groupLevel group columns that are folded
				// into one; with groupLevel 3, index 1 reads viewCols entry 3.
				dataType = (String) (viewCols.get( index + groupLevel - 1)[6]);
			}
		}
		else
		{
			dataType = (String) (viewCols.get( index)[6]);
		}
		return dataType;
	}


	private String getEncodedFormattedValue(String datatype, String formattedValue)
	{
		// Escaping runs first, so the BR tags added below are not escaped. A null data type fails
		// at the equalsIgnoreCase call.
		formattedValue = EscapeUtil.escSplCharsAsHTML( formattedValue );
        if(datatype.equalsIgnoreCase("MULTI_LINE") || datatype.equalsIgnoreCase("PLAIN")){
            // The backslash in the replacement only escapes '>', so each newline becomes <BR>.
            formattedValue = formattedValue.replaceAll("\\n","<BR\\>");
        }
        else{
            formattedValue = ZDBSheetFormat.espHTMLDisplayChar( formattedValue );
        }
		return formattedValue;
	}

    public void getPivotTableModel() throws Exception
    {
    	this.generatePivotModel();
    }

}
