// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** A workbook's sheets. */
public class WorksheetCollection
{
	final List<Worksheet> sheets = new ArrayList<>();

	public Worksheet get(int index)
	{
		return sheets.get(index);
	}

	/** Adds an empty sheet; gives its index. */
	public int add()
	{
		sheets.add(new Worksheet());
		return sheets.size() - 1;
	}

	public int getCount()
	{
		return sheets.size();
	}
}
