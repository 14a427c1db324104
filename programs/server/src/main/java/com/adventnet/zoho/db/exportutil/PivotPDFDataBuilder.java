/*
 * Builds an iText Table of pivot rows and pages it into a Document as the rows accumulate. Callers
 * supply fonts and theme, alignment and view columns, indent level and width settings before
 * getPivotTableModel. setWidthSettings allocates the width bookkeeping arrays that every cell
 * uses. Each setToCell adds a styled cell to both the table and tempCellList. After each row,
 * checkAndSetPDFNextPage tests whether the table still fits. If it does not, the finished rows go
 * to the document and only the header rows are kept. The row hook then replays the buffered cells
 * of the moved row on the new page.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.za.sheet.PivotDataBuilder;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PivotPDFDataBuilder extends PivotDataBuilder implements SQLQueryColConstants
{
	private Table table = null;
	private ZDBPdfFontUtil.ZDBPdfFontSelector fontSel = null;
	ArrayList<String> alignConfig = null;
	ZDBRequest req = null;
	Map<String,String[]> themeMap = null;
	private BaseFont bf = null;
	private BaseFont boldBf = null;
    /**
     * KPI icon settings, keyed by the id taken from a cell's style id.
     */
    private LinkedHashMap<String, JSONObject> formatPDF = null;
	boolean isCustomFontFamily  = false;
	private boolean isWidthInProportion = false;
	/**
	 * Per-column widths in table column order, counted in characters of the longest value seen.
	 * The array is stored without copying, so the caller's array changes in place.
	 */
	private int widthArray[] = null;
	/**
	 * Widths from before the current row widened them; they are restored if that row moves to the
	 * next page.
	 */
	private int previousWidthArray[] = null;
	private int totalWidth = 0;
	private int indentLevel = 0;
	private int headerWidthArray[] = null;
	private int headerRowSize = 0;
	private PdfWriter writer = null;
	private Document document = null;
	ArrayList<Object[]> viewCols = null;
	/**
	 * Cells of the row being built, kept so the row can be added again after a page break.
	 */
	ArrayList<Cell> tempCellList = new ArrayList<Cell>();

	/**
	 * The latest row's value length for each column, used to widen columns again after widths
	 * reset to the header widths.
	 */
	private int lastRowWidthArray[] = null;


	public PivotPDFDataBuilder(ZDBRequest req, Table table,Document document,PdfWriter writer, JSONObject origData, int groupLevel, String subPos, String grandPos, String rowGrandPos, boolean isCompactPivot, ArrayList<Boolean> showHideSummaryConfig, boolean hideSubTotal, ArrayList<Boolean> isRowSubTotalChkArray, boolean repeatGroupLabel, int valLength, int valRowSubTotalCount)
	{
		super( origData, groupLevel, subPos, grandPos, rowGrandPos, isCompactPivot, showHideSummaryConfig, hideSubTotal, isRowSubTotalChkArray, repeatGroupLabel, valLength, valRowSubTotalCount );

		this.table = table;
		this.req = req;
		this.writer = writer;
		this.document = document;
	}

	public void setThemeAndFontSettings(ZDBPdfFontUtil.ZDBPdfFontSelector fontSel, LinkedHashMap<String, JSONObject> formatPDF, BaseFont bf, BaseFont boldBf, boolean isCustomFontFamily, Map<String,String[]> themeMap)
	{
		this.fontSel = fontSel;
		this.formatPDF = formatPDF;
		this.bf = bf;
		this.boldBf = boldBf;
		this.isCustomFontFamily = isCustomFontFamily;
		this.themeMap = themeMap;

	}

	public void setAlignConfigAndViewCols(ArrayList<String> alignConfig,ArrayList<Object[]> viewCols)
	{
		this.alignConfig = alignConfig;
		this.viewCols = viewCols;
	}

	public void setIndentLevel(int indentLevel)
	{
		this.indentLevel = indentLevel;
	}

	public void setWidthSettings(int[] widthArray, boolean isWidthInProportion,int totalWidth,int[] headerWidthArray, int headerRowSize)
	{

		this.isWidthInProportion = isWidthInProportion;
		this.widthArray = widthArray;
		this.totalWidth = totalWidth;
		this.headerRowSize = headerRowSize;
		this.headerWidthArray = headerWidthArray;
		// The bookkeeping arrays match the length of widthArray. headerWidthArray must be at least
		// as long, since it is copied over widthArray on each page break.
		lastRowWidthArray = new int[widthArray.length];
		previousWidthArray = new int[widthArray.length];
	}






	@Override
	protected void getCompleteRowAsDataArray(JSONArray rowDataArray,boolean isSubTotal, boolean isGrandTotal , int currentGroup ,int parentIndex, boolean noRIdNeeded, boolean isGroupEnd) throws Exception
	{
		// Clearing first leaves tempCellList holding only this row's cells.
		this.flushTempCellList();

		for (int i = (isRTL?rowDataArray.length()-1:0), factor = isRTL?-1:1; i < rowDataArray.length() && i>=0 ;i+=factor)
		{
			this.getDataArray( null, i, "-NA-".equals( rowDataArray.get(i) ) ? null : rowDataArray.getJSONObject( i ), isSubTotal, isGrandTotal, currentGroup, i==0?parentIndex:-1, isGroupEnd );
		}

		if(!isWidthInProportion)
		{
			ZDBPdfExport.setWidth(this.table, isWidthInProportion, this.widthArray,null);
		}
		// Returns true only when this row was cut from the flushed page, so its cells are added
		// again to the table, which now holds only the headers. A row that stayed was already
		// written with the old page.
		if(checkAndSetPDFNextPage())
		{
					for(int j=0;j<tempCellList.size();j++)
					{
						table.addCell(tempCellList.get(j));
					}
					if(!isWidthInProportion)
					{
						this.normalizeLastRowWidth(); //to force widthperc||width to normalize for last row
						ZDBPdfExport.setWidth(this.table, isWidthInProportion, this.widthArray,null);
					}
		}
		this.flushTempCellList();

	}


	@Override
	protected void setToCell(JSONArray cellArray,int index, String originalValue, String formattedValue, String classId, String extraStyle,String styleId, Object hiddenDisplayValue, Integer currentGroup,int parentIndex) throws Exception
	{

		// An empty style id counts as none, so no conditional formatting lookups run.
		styleId = styleId.isEmpty() ? null : styleId;
		Boolean isCellBold = null;
		boolean isCellItalic = false;
		boolean isIconOnly = false;
		String cellAlign = null;
		boolean hasKPI = false;
		String kpiContent = "";
		Font kpiFont = null;
		Integer kpiIconAlign = 1;
		String fontColor = ZDBPdfExport.getFontForClass(classId,themeMap);
		Boolean kpiIconPos = true;
		if(styleId!=null)
		{
			String kpiId = ZACondFormUtil.getRequiredIdFromStyleId(styleId,"KID");
			String condFontColor = ZACondFormUtil.getColor(styleId, 3, req);
			// A conditional font color replaces the theme color for the class only when one is
			// defined.
			fontColor = condFontColor == null ? fontColor : condFontColor;
			isCellBold = ZACondFormUtil.checkCellBold(styleId, req);
			isCellItalic = ZACondFormUtil.checkCellItalic(styleId, req);
			cellAlign = ZACondFormUtil.checkCellAlign(styleId, req);
			isIconOnly = ZACondFormUtil.checkIconOption(styleId,req);
			if(kpiId!=null)
			{
				hasKPI = true;
				JSONObject kpiInfo = formatPDF.get(kpiId);
				kpiContent = PDFConstants.KPICODESPDF.get(kpiInfo.getString("KPIICON"));
				String kpiColor = kpiInfo.getString("ICONCOLOR");
				kpiIconAlign = kpiInfo.getInt("ICONALIGN");
				kpiIconPos = kpiInfo.getBoolean("ICONPLACEMENT");
				BaseFont refFont1 = null;
				String symbolaFont = ZDBExportConstants.PDF_FONT_MAP.get("symbola");
				// Any failure to load the Symbola font from the configured path falls back to
				// Helvetica with WinAnsi encoding.
				try
				{
					refFont1 = BaseFont.createFont(symbolaFont, BaseFont.IDENTITY_H, false);
				}
				catch(Exception e)
				{
					refFont1 = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
				}
				// Color.decode parses the icon color, so it must be a numeric color string; icons
				// are drawn at size 12.
				kpiFont = new Font(refFont1, 12, Font.getStyleValue("plain"), Color.decode(kpiColor));
			}
		}

		Paragraph dataPara = new Paragraph();
		Cell cell = new Cell();
		Chunk dataValue = ZDBPdfExport.getDataValueChunkAndSetInDataparaIfNeeded(dataPara, this.bf, this.boldBf, getDataType(index, currentGroup), formattedValue, this.fontSel, classId, 3, false, fontColor, this.isCustomFontFamily, isCellBold, isCellItalic);
		ZDBPdfExport.insertDataAndKPIorDataAlone(dataPara,dataValue,hasKPI,isIconOnly,kpiContent,kpiFont,kpiIconAlign,kpiIconPos);

		if(isCompact && currentGroup>0 && index == 0){
			if(isRTL){
				// Nested group labels are indented by (10 + 5 × (indentLevel − 1)) × (currentGroup
				// − 1). For example, indentLevel 2 and group 3 give 15 × 2 = 30, while group 1
				// gets no indent. RTL indents from the right.
				dataPara.setIndentationRight((10+(5*(indentLevel-1)))*(currentGroup-1));
			}
			else{
				dataPara.setIndentationLeft((10+(5*(indentLevel-1)))*(currentGroup-1));
			}
		}
		cell.addElement(dataPara);
		ZDBPdfExport.setCellAlignment(cell,hasKPI,isIconOnly,kpiIconAlign,cellAlign,alignConfig.get(index));
		ZDBPdfExport.setClassId(classId,styleId,extraStyle.contains("bottomLine"),null,cell,this.isLastCell(index),"default",this.req,this.themeMap,null,false);
		// Width tracking runs before the cell is added, so previousWidthArray still holds the
		// widths from before this row.
		this.changeWidthOfColumnBasedOValue(index,formattedValue);
		this.table.addCell(cell);
		tempCellList.add(cell);

	}

	private boolean isLastCell(int index)
	{
		// Cells are visited in reverse in RTL, so index 0 is the last cell added for the row.
		return index == (isRTL ? 0 : (this.getTotalColCount()-1));
	}

	private void flushTempCellList()
	{
		tempCellList.clear();

	}


	private String getDataType(int index, Integer currentGroup)
	{
		String dataType = null;
		if(isCompact)
		{
			if(index == 0)
			{

				dataType = (String) (viewCols.get(currentGroup>0 ? currentGroup-1 : 0 )[6]);
			}
			else
			{
				dataType = (String) (viewCols.get(index + groupLevel - 1)[6]);

			}
		}
		else
		{
			dataType = (String) (viewCols.get( index)[6]);
		}
		return dataType;
	}


	private void changeWidthOfColumnBasedOValue(int index, String value)
	{
		if(!isWidthInProportion)
		{
			// In RTL the cells arrive in reverse order, so the index is mirrored to the table
			// column; with 5 columns, index 1 maps to slot 3.
			index = isRTL ? (this.getTotalColCount()-1)-index : index;
			previousWidthArray[index] = widthArray[index];
			// Widths only grow: a 12-character value widens a column of 8 to 12 and leaves a
			// column of 20 alone.
			widthArray[index] = widthArray[index]<value.length() ? value.length() : widthArray[index];
			lastRowWidthArray[index] = value.length();
		}


	}

	private void normalizeLastRowWidth()
	{
		if(!isWidthInProportion)
		{
			for(int i=0 ; i<widthArray.length ; i++)
			{
				// Takes, for each column, the larger of the current width and the latest row's
				// value length.
				widthArray[i] = widthArray[i]>lastRowWidthArray[i] ? widthArray[i] : lastRowWidthArray[i];
			}
		}

	}

	private float [] getWidthInProportion()
	{
		if(!isWidthInProportion)
		{
			return null;
		}

		float widthRatioArray[] = new float[widthArray.length];
		for(int i=0; i<widthArray.length ; i++)
		{

			int curWidth = widthArray[i];
			// A zero or negative width counts as 150 before the ratio is taken.
			curWidth = curWidth>0?curWidth:150;
			// The division is integer, so fractions are dropped before the float store; for
			// example, 150 × 100 / 400 gives 37. A totalWidth of zero throws ArithmeticException.
			widthRatioArray[i] = (curWidth*100)/totalWidth;

		}


		return widthRatioArray;

	}

	private boolean checkAndSetPDFNextPage() throws DocumentException
	{
		boolean isRowRemoved = false;
		this.getTotalDisplayRowCount();
		if(!this.writer.fitsPage(this.table,20))
		{

			int tableSize = this.table.size();
			// The current row is removed only when the table holds more than the header rows plus
			// one row. A single data row that does not fit is written as it is.
			if(tableSize>this.headerRowSize+1)
			{
				this.table.deleteLastRow();
				isRowRemoved = true;
				if(!isWidthInProportion)
				{
					// Restores the widths from before the removed row widened them.
					ZDBPdfExport.setWidth(this.table, isWidthInProportion, this.previousWidthArray,null);
				}
			}
			ZDBPdfExport.changeBorderForLastRow(this.table);
			this.document.add(this.table);
			tableSize = this.table.size();
			// Each deleteLastRow shrinks the table, so this loop runs tableSize − headerRowSize
			// times and leaves only the header rows for the next page.
			for(int s=this.headerRowSize; s<tableSize;s++)
			{
				this.table.deleteLastRow();
			}
			this.document.newPage();
			if(!isWidthInProportion)
			{
				// The new page starts from the header widths, and the row hook then widens columns
				// for the replayed row.
				for(int col=0;col<widthArray.length;col++)
				{
					widthArray[col] = this.headerWidthArray[col];
				}
			}

		}
		return isRowRemoved;

	}



    public void getPivotTableModel() throws Exception
    {
    	// Proportional widths are set once here, while fixed widths are set after every row.
    	if(isWidthInProportion)
    	{
    		ZDBPdfExport.setWidth(this.table, isWidthInProportion, this.widthArray,this.getWidthInProportion());
    	}
    	this.generatePivotModel();
    }



}
