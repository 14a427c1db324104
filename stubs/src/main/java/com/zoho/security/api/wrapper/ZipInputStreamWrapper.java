// Stand-in for the maker's security library.
package com.zoho.security.api.wrapper;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** Reads the entries of a zip stream. */
public class ZipInputStreamWrapper extends ZipInputStream
{
	public ZipInputStreamWrapper(InputStream in)
	{
		super(in);
	}
}
