// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** A sheet's cells, by row and column (both from 0). */
public class Cells
{
	final List<List<Cell>> rows = new ArrayList<>();

	public void setMemorySetting(int setting)
	{
	}

	public Cell get(int row, int column)
	{
		while (rows.size() <= row)
		{
			rows.add(new ArrayList<>());
		}
		List<Cell> cells = rows.get(row);
		while (cells.size() <= column)
		{
			cells.add(new Cell(row, cells.size()));
		}
		return cells.get(column);
	}

	/** The last row that holds a value, or -1 for none. */
	public int getMaxDataRow()
	{
		for (int r = rows.size() - 1; r >= 0; r--)
		{
			for (Cell cell : rows.get(r))
			{
				if (cell.value != null)
				{
					return r;
				}
			}
		}
		return -1;
	}

	public RowCollection getRows()
	{
		return new RowCollection(this);
	}

	/** Copies count rows of source, from sourceRow on, to this sheet from destRow on. */
	public void copyRows(Cells source, int sourceRow, int destRow, int count)
	{
		for (int i = 0; i < count && sourceRow + i < source.rows.size(); i++)
		{
			List<Cell> row = source.rows.get(sourceRow + i);
			for (int c = 0; c < row.size(); c++)
			{
				get(destRow + i, c).value = row.get(c).value;
			}
		}
	}
}
