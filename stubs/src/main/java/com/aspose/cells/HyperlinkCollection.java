// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** A sheet's links, each on a cell (named as "B3"). */
public class HyperlinkCollection
{
	final List<String[]> links = new ArrayList<>();

	public int add(String cellName, int rows, int columns, String address)
	{
		links.add(new String[] {cellName, address});
		return links.size() - 1;
	}
}
