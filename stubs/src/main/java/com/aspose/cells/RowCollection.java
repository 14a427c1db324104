// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** The rows of a sheet that hold cells. */
public class RowCollection
{
	private final Cells cells;

	RowCollection(Cells cells)
	{
		this.cells = cells;
	}

	public Row get(int index)
	{
		return new Row(cells, index);
	}

	public int getCount()
	{
		return cells.getMaxDataRow() + 1;
	}
}
