// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** A cell: its place (as in "B3") and value. */
public class Cell
{
	private final int row;
	private final int column;
	Object value;

	Cell(int row, int column)
	{
		this.row = row;
		this.column = column;
	}

	public Object getValue()
	{
		return value;
	}

	public String getName()
	{
		StringBuilder letters = new StringBuilder();
		for (int c = column + 1; c > 0; c = (c - 1) / 26)
		{
			letters.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return letters.toString() + (row + 1);
	}
}
