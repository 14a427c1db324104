// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.io.InputStream;

/** The library's licence. The stand-in holds no licence key and refuses every licence file. */
public class License
{
	public void setLicense(InputStream licence)
	{
		throw new IllegalStateException("The spreadsheet library's licence is refused: no licence is available");
	}
}
