// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** A row of a sheet's cells. */
public class Row
{
	private final Cells cells;
	private final int index;

	Row(Cells cells, int index)
	{
		this.cells = cells;
		this.index = index;
	}

	public Cell get(int column)
	{
		return cells.get(index, column);
	}
}
