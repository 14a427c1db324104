/*
 * Holds one grid cell: the raw value read for a column, an optional display value, colours, a CSS
 * class and grouping flags, and turns them into the JSON the grid client renders. A display value
 * identical to ORIGOBJ_HOLDER means the raw value itself is shown. getFormattedValue formats once
 * and caches the text, and generateScript and getAsObject both reuse it. Those two also overwrite
 * origValue with the formatted, hyphen-escaped text unless the column type is URL, so they should
 * run only after the cell's values are final. Column details come in the viewColDet array and are
 * read by fixed index.
 */
package com.adventnet.zoho.db.grid;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBCell extends JSONObject implements JavaScriptConstants , ZDBGridConstants , SQLQueryColConstants , ZDBReportAPIConstants
{
	public Object origValue;
	/**
	 * Holds ORIGOBJ_HOLDER when the cell shows origValue unchanged, and the formatting paths test
	 * for it by identity.
	 */
	public Object dispValue;
	public Object tempOrigVal;
	public Object hiddenDispValue;
	public String formattedValue;
	/**
	 * Filled by the first getFormattedValue call and never cleared, so later changes to origValue,
	 * dispValue or formattedValue leave the formatted text as it was.
	 */
	private String formattedString;
	public Object bgColor;
	public Object fontColor;
	public String classId ;
	/**
	 * Bit flags: 1 marks a group start and 2 a group end. Both can be set at once, giving 3.
	 */
	public int groupStatus = 0;
 	public boolean isHtml = false;
	public Object[] viewColDet;
	public int opCode = -1;
	public static final Object ORIGOBJ_HOLDER = new Object();
	public int groupCount = 0;
	public boolean appendLine = false ;
	public boolean skipCell = false;
	public String styleId = null;

	public ZDBCell( Object origObj , Object dispVal , Object[] viewColDet )
	{
		origValue = origObj;
		dispValue = dispVal;
		this.viewColDet = viewColDet;
	}
	
	public ZDBCell( Object origObj , Object dispVal , Object[] viewColDet , int opCode )
	{
		this( origObj , dispVal , viewColDet );
		this.opCode = opCode;
	}
	
	public ZDBCell( Object origObj , Object dispVal , Object bgColor , Object fontColor , Object[] viewColDet , String clsId , int grpStatus ) 
	{
		this( origObj , dispVal , viewColDet );
		this.groupStatus = grpStatus;
		this.classId = clsId ;
		this.bgColor = bgColor;
		this.fontColor = fontColor;
	}
	
	public ZDBCell( Object origObj , Object dispVal , Object bgColor , Object fontColor , Object[] viewColDet , String clsId , int grpStatus ,int opCode ) 
	{
		this( origObj , dispVal , bgColor , fontColor , viewColDet , clsId , grpStatus );
		this.opCode = opCode;
	}
	

	public ZDBCell( Object origObj , Object dispVal , Object bgColor , Object fontColor , Object hiddenDispValue,  Object[] viewColDet , String clsId , int grpStatus ,int opCode ) 
	{
		this( origObj , dispVal , bgColor , fontColor , viewColDet , clsId , grpStatus , opCode);
		this.hiddenDispValue = hiddenDispValue;
	}
	
	public String getFormattedValue()
	{
		return getFormattedValue(null);
	}
	
	public String getFormattedValue( String exportAs )
	{
		return getFormattedValue(exportAs,null);
	}

	/**
	 * Uses formattedValue as general text when it is set. Otherwise it formats origValue when the
	 * display is the holder, or dispValue when it is not. The exportAs and ctx of the first call
	 * fix the cached text, so a later call with a different exportAs returns the same string.
	 */
	public String getFormattedValue( String exportAs, com.adventnet.zoho.za.ChartContext ctx )
	{
		if( formattedString == null )
		{
			if( formattedValue != null )
			{
				formattedString = ZDBSheetFormat.format(formattedValue,SQLQueryColConstants.GEN_TEXT_COL, ZAConstants.GROUPBY, exportAs, false,ctx );
			}
			else
			{
				Object formatObj = (dispValue == ORIGOBJ_HOLDER)?origValue:dispValue;
				formattedString = ZDBSheetFormat.format( formatObj, viewColDet, opCode , exportAs, false, ctx );
			}
		}
		return formattedString;
	}
	
	public void generateScript( JSONArray respRowArr, com.adventnet.zoho.za.ChartContext ctx , int pos , String[] maxValueArray , boolean isPivotSumGrid )throws Exception
	{
		JSONArray respCellArr = new JSONArray();
		// A cell that shows its raw value, has no CSS class, and whose column type (index 17) is
		// neither RELCOL nor numeric sends only its raw text. A colour object follows only when
		// both colours are set.
		if( dispValue == ORIGOBJ_HOLDER && classId == null && !viewColDet[17].equals(ZDBUserDefinedTypeAPI.RELCOL) && !ZDBMetaDataUtil.isNumericType( (long)(Long)viewColDet[17] ) )
		{
			if( bgColor != null && fontColor != null )
			{
				JSONObject condFmtObj = new JSONObject();
				condFmtObj.put( "BGCOLOR" , (String)bgColor );
				condFmtObj.put( "FONTCOLOR" , (String)fontColor );
				respCellArr.put(( origValue!= null )?origValue.toString():origValue);
				respCellArr.put( condFmtObj );
			}
			else
			{
				respCellArr.put(( origValue!= null )?origValue.toString():origValue);
			}
		}
		else
		{
			// This branch changes the cell it renders: origValue becomes the formatted text, with
			// hyphens replaced when that text matches the raw value.
			Boolean isURL = ((Long)viewColDet[17]).longValue() == ZDBUserDefinedTypeAPI.URL.longValue() ;
			origValue = isURL?origValue:getHypenReplacedVal(getFormattedValue(null,ctx));
			respCellArr.put(( origValue!= null )?origValue.toString():origValue);
			
			if( bgColor != null && fontColor != null )
			{
				JSONObject condFmtObj = new JSONObject();
				condFmtObj.put( "BGCOLOR" , (String)bgColor );
				condFmtObj.put( "FONTCOLOR" , (String)fontColor );
				respCellArr.put( condFmtObj );
			}
			// Takes the cached formatted string and passes it through setPrefixSuffix; the text is
			// HTML-escaped here only when that call changed it.
			String dispVal = getFormattedValue(null,ctx);
			String newDispVal = ZACondFormUtil.setPrefixSuffix(this,dispVal );
			if( dispVal != null && !dispVal.equals(newDispVal) )
			{
				dispVal = EscapeUtil.escSplCharsAsHTML(newDispVal);
			}
			// Non-numeric display text is escaped, except for HTML cells, referred, foreign-key
			// and drill-down columns, and the -NA- value.
			if( !ZDBMetaDataUtil.isNumericType( (long)(Long)viewColDet[17] ) && dispVal != null && !isHtml && !viewColDet[1].equals("REFERREDCOLUMN") && !viewColDet[6].equals("FKCOL") && !viewColDet[1].equals("DRILLDOWN") && !viewColDet[6].equals("DRILLDOWN") && origValue != "-NA-" )
			{
                               dispVal = EscapeUtil.escSplCharsAsHTML(dispVal);
			}
			respCellArr.put( dispVal );
			// For pivot sum grids, keeps the longest display string per position: "12.5" replaces
			// "7" because 4 > 1.
			if(isPivotSumGrid && (maxValueArray[pos] == null ||  maxValueArray[pos].length()<  dispVal.length()) ) {
				maxValueArray[pos] = dispVal ;
			}
			// After the display value come the class name, group status, isHtml flag, group count
			// and, if present, the escaped hidden value. Readers take these by position, and a
			// colour object, when present, sits between the raw and display values.
			if(classId != null )
			{
				String className = classId;
				if( appendLine )
				{
					className = className+" bottomLine";
				}
				if( this.styleId != null )
				{
				 className = className+" "+this.styleId;
				}
				respCellArr.put(className);
				respCellArr.put(String.valueOf(groupStatus));
				respCellArr.put(isHtml?"true":"false");
				respCellArr.put(String.valueOf(groupCount));
				if( hiddenDispValue != null )
				{
					String hiddenValueStr = hiddenDispValue.toString();
					hiddenValueStr = EscapeUtil.escSplCharsAsHTML(hiddenValueStr);
					hiddenValueStr = ZDBSheetFormat.espHTMLDisplayChar(hiddenValueStr)	;
					respCellArr.put(hiddenValueStr);
				}
			}else if(this.styleId != null )
			{
			 respCellArr.put("zdbDataCell "+this.styleId);
			}
		}
		respRowArr.put(respCellArr);
	}
	
	/**
	 * Replaces every '-' with &hyp; only when origValue is a String containing a hyphen that
	 * equals the given text or the JS-escaped hidden value. For example, raw "A-B" shown as "A-B"
	 * gives "A&hyp;B". In every other case, including null or non-String values, origValue is
	 * returned unchanged.
	 */
	public Object getHypenReplacedVal(String dispVal){
		if(origValue!=null && origValue instanceof String){
			String originalVal = origValue.toString();
			String hiddenVal = hiddenDispValue!=null?hiddenDispValue.toString():"";
			hiddenVal = JSUtil.getEscapedString(hiddenVal);
			if(originalVal.contains("-") && (originalVal.equals(dispVal) ||originalVal.equals(hiddenVal))){
				return originalVal.replace("-", "&hyp;");
			}
		}
		return origValue;
	}
	
	public boolean isGroupEnd()
	{
		return ((groupStatus & 2)!=0);
	}
	
	public boolean isGroupStart()
	{
		return ((groupStatus & 1)!=0);
	}

	public void includeGroupStatus( int status )
	{
		groupStatus = groupStatus | status;
	}

	public void excludeGroupStatus( int status )
	{
		groupStatus = groupStatus & ( ~status );
	}
	
	public String toString()
	{
		return (origValue+":"+dispValue+":"+classId+":"+groupStatus+":"+isHtml);
	}

	/**
	 * Fills this same JSONObject with ov (raw text), fv (formatted text with prefix and suffix)
	 * and sv (style id, only when one is set), and returns it.
	 */
	public JSONObject getAsObject( com.adventnet.zoho.za.ChartContext ctx )
	{
		String formatVal = getFormattedValue(null,ctx);
		Boolean isURL = ((Long)viewColDet[17]).longValue() == ZDBUserDefinedTypeAPI.URL.longValue() ;
		origValue = isURL?origValue:getHypenReplacedVal(getFormattedValue(null,ctx));
		String origVal = (origValue!=null)?origValue.toString():null;
		put("ov",origVal);
		
		formatVal = ZACondFormUtil.setPrefixSuffix(this,formatVal);
		
		if( origVal != "-NA-" || ( formatVal != null && !formatVal.isEmpty() ) )
		{
			formatVal = EscapeUtil.escSplCharsAsHTML(formatVal);
		}

		put("fv",formatVal);
		if(this.styleId != null )
		{
			 put("sv",this.styleId);
		}
		return this;
	}
}
