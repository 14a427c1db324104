// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** A note on a cell. */
public class Comment
{
	final String cellName;
	String note;

	Comment(String cellName)
	{
		this.cellName = cellName;
	}

	public void setNote(String note)
	{
		this.note = note;
	}
}
