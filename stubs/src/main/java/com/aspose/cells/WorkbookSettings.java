// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** A workbook's settings. */
public class WorkbookSettings
{
	String password;

	public void setMemorySetting(int setting)
	{
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
