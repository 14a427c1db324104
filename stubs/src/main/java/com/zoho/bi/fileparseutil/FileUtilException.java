// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.fileparseutil;

public class FileUtilException extends Exception
{
	public FileUtilException(String message)
	{
		super(message);
	}

	public FileUtilException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
