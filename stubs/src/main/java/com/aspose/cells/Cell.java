// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

public class Cell
{
}
