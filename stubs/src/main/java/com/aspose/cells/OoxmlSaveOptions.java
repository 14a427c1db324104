// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** How a workbook is saved: 6 as an .xlsx workbook, 5 as an older .xls one. */
public class OoxmlSaveOptions
{
	final int saveFormat;

	public OoxmlSaveOptions(int saveFormat)
	{
		this.saveFormat = saveFormat;
	}

	public void setExportCellName(boolean export)
	{
	}
}
