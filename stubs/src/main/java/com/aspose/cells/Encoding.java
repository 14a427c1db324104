// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.nio.charset.Charset;

/** A text encoding. */
public class Encoding
{
	private final Charset charset;

	private Encoding(Charset charset)
	{
		this.charset = charset;
	}

	public static Encoding getDefault()
	{
		return new Encoding(Charset.defaultCharset());
	}

	Charset getCharset()
	{
		return charset;
	}
}
