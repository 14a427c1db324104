// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** Turns a text value of a loaded file into a cell value. */
public interface ICustomParser
{
	Object parseObject(String value);

	String getFormat();
}
