// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** How a text (CSV) file is read into a workbook: separator, encoding and a parser per column. */
public class TxtLoadOptions
{
	char separator = ',';
	Encoding encoding = Encoding.getDefault();
	ICustomParser[] parsers = new ICustomParser[0];

	public TxtLoadOptions(int loadFormat)
	{
	}

	public void setSeparator(char separator)
	{
		this.separator = separator;
	}

	public void setEncoding(Encoding encoding)
	{
		this.encoding = encoding;
	}

	/** Values are kept as text unless a column parser turns them into something else. */
	public void setConvertNumericData(boolean convert)
	{
	}

	public void setConvertDateTimeData(boolean convert)
	{
	}

	public void setMemorySetting(int setting)
	{
	}

	public void setPreferredParsers(ICustomParser[] parsers)
	{
		this.parsers = parsers;
	}
}
